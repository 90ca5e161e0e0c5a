/*
 * Resets showingTrackInfo on any button click, whatever its id, undoing the flag the track info
 * callbacks set before showDialog(2).
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class DismissClickListener3 implements DialogInterface.OnClickListener {
    private final Podcast6540 podcast;
    
    DismissClickListener3(Podcast6540 _podcast)
    {
        podcast = _podcast;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int id) {
        podcast.showingTrackInfo = false;
    }
}
