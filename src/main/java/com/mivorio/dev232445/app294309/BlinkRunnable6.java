package com.mivorio.dev232445.app294309;

import android.view.View;

/**
 * Toggles the current-time label on each run. It never reposts itself, so the caller sets the
 * timing.
 */
final class BlinkRunnable6 implements Runnable {
    private final Podcast6540 podcast;
    
	BlinkRunnable6(Podcast6540 _podcast) 
    {
        podcast = _podcast;
    }
    
	@Override
    public final void run() {
        if (podcast.currentTimeView != null) {
        	if (podcast.trackInfoRequested) {
        		podcast.currentTimeView.setVisibility(View.VISIBLE);
        	}
        	else {
        		podcast.currentTimeView.setVisibility(View.INVISIBLE);
        	}
        	// trackInfoRequested holds the state the next run will apply, so it flips after each use.
        	podcast.trackInfoRequested = !podcast.trackInfoRequested;
        }
    }
    
}
