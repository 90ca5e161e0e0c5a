/*
 * Callback type held by MediaPlayerWrapper; it declares no methods to invoke.
 */
package com.mivorio.dev232445.app294309;

public interface PlaybackCallback {
}
