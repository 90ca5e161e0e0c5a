/*
 * Button handler that clears showingTrackInfo on any click, whatever button index i it receives.
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class DialogDismissListener implements DialogInterface.OnClickListener {

    final Podcast6523 podcast;

    DialogDismissListener(Podcast6523 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        podcast.showingTrackInfo = false;
    }
}
