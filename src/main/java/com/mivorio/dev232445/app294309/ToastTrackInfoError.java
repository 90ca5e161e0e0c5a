/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be loaded. The
 * podcast screen serves as the toast's Context.
 */
package com.mivorio.dev232445.app294309;

import android.widget.Toast;

final class ToastTrackInfoError implements Runnable{
    final Podcast6523 podcast;


    ToastTrackInfoError(Podcast6523 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Toast.makeText(podcast, "Unable to get track info for that item.", Toast.LENGTH_LONG).show();
    }
}
