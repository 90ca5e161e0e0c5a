/*
 * Resets showingTrackInfo when its dialog is cancelled, as DismissClickListener3 does on a button
 * click, undoing the flag set before showDialog(2).
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class DismissCancelListener3 implements DialogInterface.OnCancelListener {
    private final Podcast6540 podcast;
    
    DismissCancelListener3(Podcast6540 _podcast)
    {
        podcast = _podcast;
    }
    
    @Override
    public final void onCancel(DialogInterface dialog)
    {
        podcast.showingTrackInfo = false;
    }
}
