/*
 * Cancel listener that clears the activity's showingTrackInfo flag, as DialogOkListener2 does when
 * the dialog's button is pressed.
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class CancelFlagResetListener implements DialogInterface.OnCancelListener {
    final Podcast6526 activity;

    CancelFlagResetListener(Podcast6526 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
