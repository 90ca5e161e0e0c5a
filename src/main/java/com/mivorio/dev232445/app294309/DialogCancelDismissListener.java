/*
 * When the dialog is cancelled, clears the podcast's showingTrackInfo flag, the same flag the OK
 * button clears, so a cancelled dialog counts as closed.
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class DialogCancelDismissListener implements DialogInterface.OnCancelListener {

    final Podcast6521 podcast;

    DialogCancelDismissListener(Podcast6521 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        podcast.showingTrackInfo = false;
    }
}
