/*
 * Removes dialog 3 on the Podcast6530 screen and shows a long toast saying track info could not be
 * loaded.
 */
package com.mivorio.dev232445.app294309;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
    final Podcast6530 podcast;

    ShowTrackInfoErrorRunnable(Podcast6530 podcast6530) {
        this.podcast = podcast6530;
    }

    public void run() {
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, "Unable to get track info for that item.", 1).show();
    }
}
