/*
 * Toggles the episode screen's current time text between visible and invisible on each run, so
 * posting it repeatedly makes the text blink.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

final class EpisodeBlinkRunnable9 implements Runnable {
    private final Podcast6540_Episode episode;
    
	EpisodeBlinkRunnable9(Podcast6540_Episode _episode) 
    {
        episode = _episode;
    }
    
	@Override
    public final void run() {
        if (episode.currentTimeText != null) {
        	if (episode.bound) {
        		episode.currentTimeText.setVisibility(View.VISIBLE);
        	}
        	else {
        		episode.currentTimeText.setVisibility(View.INVISIBLE);
        	}
        	// Here bound holds the visibility the next run will apply, so it is inverted after
        	// each use; a null text view leaves it unchanged.
        	episode.bound = !episode.bound;
        }
    }
    
}
