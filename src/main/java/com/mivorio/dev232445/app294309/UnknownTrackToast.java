/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched for the chosen
 * item.
 */
package com.mivorio.dev232445.app294309;

import android.widget.Toast;

final class UnknownTrackToast implements Runnable
{
    final Podcast6535 podcast;
    
    UnknownTrackToast(final Podcast6535 podcast) {
        this.podcast = podcast;
    }
    
    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, "Unable to get track info for that item.", 1).show();
    }
}
