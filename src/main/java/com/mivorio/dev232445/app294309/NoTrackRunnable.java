/*
 * Closes progress dialog 3 and tells the user, with a long toast, that no track info could be had
 * for the item.
 */
package com.mivorio.dev232445.app294309;

import android.widget.Toast;

final class NoTrackRunnable implements Runnable {
    final Podcast6542 podcast;

    NoTrackRunnable(Podcast6542 activity) {
        podcast = activity;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, "Unable to get track info for that item.", Toast.LENGTH_LONG).show();
    }
}
