package com.mivorio.dev232445.app294309;

import android.view.View;

/**
 * Each run shows or hides blinkView according to blinkVisible and then flips the flag, so repeated
 * runs alternate.
 */
final class PodcastVisibilityBlinker implements Runnable {
    final Podcast6526 activity;

    PodcastVisibilityBlinker(Podcast6526 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if(activity.blinkView != null) {
            if(activity.blinkVisible)
                activity.blinkView.setVisibility(View.VISIBLE);
            else
                activity.blinkView.setVisibility(View.INVISIBLE);
            boolean nextVisible;
            if(!activity.blinkVisible)
                nextVisible = true;
            else
                nextVisible = false;
            activity.blinkVisible = nextVisible;
        }
    }
}
