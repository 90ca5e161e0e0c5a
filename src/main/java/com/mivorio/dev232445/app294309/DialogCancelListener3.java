/*
 * Clears the podcast screen's showingTrackInfo flag when the dialog it is attached to is
 * cancelled.
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class DialogCancelListener3 implements DialogInterface.OnCancelListener
{
    final Podcast6535 podcast;
    
    DialogCancelListener3(final Podcast6535 podcast) {
        this.podcast = podcast;
    }
    
    public final void onCancel(final DialogInterface dialogInterface) {
        this.podcast.showingTrackInfo = false;
    }
}
