/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched for the
 * item.
 */
package com.mivorio.dev232445.app294309;

import android.widget.Toast;

final class ToastRunnable implements Runnable {

    final Podcast6533 podcast;

    ToastRunnable(Podcast6533 component) {
        podcast = component;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        String text = "Unable to get track info for that item.";
        Toast.makeText(podcast, text, Toast.LENGTH_LONG).show();
    }

}
