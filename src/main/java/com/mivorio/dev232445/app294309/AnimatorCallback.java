/*
 * Each run shows or hides the episode's current-time text according to isPlaying and then inverts
 * that flag, so repeated runs alternate the two states; a null text view leaves everything
 * unchanged.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

final class AnimatorCallback implements Runnable {
    final Podcast6542_Episode episode;

    AnimatorCallback(Podcast6542_Episode activity) {
        episode = activity;
    }

    @Override
    public final void run() {
        if(episode.currentTimeText != null) {
            if(episode.isPlaying) {
                episode.currentTimeText.setVisibility(View.VISIBLE);
            } else {
                episode.currentTimeText.setVisibility(View.INVISIBLE);
            }
            episode.isPlaying = !episode.isPlaying;
        }
    }
}
