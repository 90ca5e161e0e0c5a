/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched for
 * that item.
 */
package com.mivorio.dev232445.app294309;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {
    final Podcast6537 podcast;

    ErrorToastRunnable(Podcast6537 podcast6537) {
        this.podcast = podcast6537;
    }

    public final void run() {
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, "Unable to get track info for that item.", 1).show();
    }
}
