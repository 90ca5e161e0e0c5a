/*
 * Callbacks for losing audio focus, with a flag, and for regaining it.
 */
package com.mivorio.dev232445.app294309;

public interface AudioFocusCallback {
     void onFocusLost(boolean temporaryLoss);

     void onFocusGained();

}
