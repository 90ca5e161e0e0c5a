/*
 * Closes managed dialog 3 on the Podcast6525 activity and shows a long toast. Both touch the UI,
 * so this must run on the main thread.
 */
package com.mivorio.dev232445.app294309;

import android.widget.Toast;

final class NoPlaylistRunnable implements Runnable {

    final Podcast6525 podcast;

    NoPlaylistRunnable(Podcast6525 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        // No item to look up: the progress dialog is closed and no track info is shown.
        podcast.removeDialog(3);
        Toast.makeText(podcast, "Unable to get track info for that item.", Toast.LENGTH_LONG).show();
    }
}
