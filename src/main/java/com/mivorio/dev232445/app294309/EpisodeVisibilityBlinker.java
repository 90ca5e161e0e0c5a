/*
 * Runnable that shows the time text when initialized is true and hides it when it is false, then
 * inverts initialized, so repeated runs make the text blink.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

final class EpisodeVisibilityBlinker implements Runnable {
    final Podcast6526_Episode episode;

    EpisodeVisibilityBlinker(Podcast6526_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void run() {
        if(episode.currentTimeText != null) {
            if(episode.initialized)
                episode.currentTimeText.setVisibility(View.VISIBLE);
            else
                episode.currentTimeText.setVisibility(View.INVISIBLE);
            // This is the negation of initialized. With a null time text the flag is left
            // unchanged.
            boolean nextVisible;
            if(!episode.initialized)
                nextVisible = true;
            else
                nextVisible = false;
            episode.initialized = nextVisible;
        }
    }
}
