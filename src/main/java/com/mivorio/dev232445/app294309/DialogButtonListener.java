/*
 * Clears the podcast screen's showingTrackInfo flag whenever any button of the dialog is pressed.
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class DialogButtonListener implements DialogInterface.OnClickListener
{
    final Podcast6535 podcast;
    
    DialogButtonListener(final Podcast6535 podcast) {
        this.podcast = podcast;
    }
    
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        this.podcast.showingTrackInfo = false;
    }
}
