package com.mivorio.dev232445.app294309;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast, so this must run on the main thread.
 */
final class ToastFailureRunnable implements Runnable {
    private final Podcast6540 podcast;
    
    ToastFailureRunnable(Podcast6540 _podcast)
    {
        podcast = _podcast;
    }
    
    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Toast.makeText(podcast, "Unable to get track info for that item.", Toast.LENGTH_LONG).show();
    }
}
