/*
 * Runnable that shows the activity's time text when expandRequested is true and hides it
 * otherwise, then inverts expandRequested, so repeated posting makes the text blink.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

final class PodcastVisibilityBlinker implements Runnable {
    final Podcast6526 activity;

    PodcastVisibilityBlinker(Podcast6526 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if(activity.currentTimeText != null) {
            if(activity.expandRequested)
                activity.currentTimeText.setVisibility(View.VISIBLE);
            else
                activity.currentTimeText.setVisibility(View.INVISIBLE);
            // With a null time text the flag stays as it is.
            boolean nextVisible;
            if(!activity.expandRequested)
                nextVisible = true;
            else
                nextVisible = false;
            activity.expandRequested = nextVisible;
        }
    }
}
