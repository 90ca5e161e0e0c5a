/*
 * Callback interface with one general action hook and one per-view click hook.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

public interface ViewActionListener {
    void onAction();

    void onViewClick(View view);
}
