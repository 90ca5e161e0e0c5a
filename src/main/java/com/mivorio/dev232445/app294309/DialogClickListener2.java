/*
 * Dialog button handler that clears showingTrackInfo, the flag set just before showDialog(2).
 * Which button was pressed is ignored.
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class DialogClickListener2 implements DialogInterface.OnClickListener {
    final Podcast6537 podcast;

    DialogClickListener2(Podcast6537 podcast6537) {
        this.podcast = podcast6537;
    }

    public final void onClick(DialogInterface dialogInterface, int which) {
        this.podcast.showingTrackInfo = false;
    }
}
