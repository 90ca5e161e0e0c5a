package com.mivorio.dev232445.app294309;

import android.view.View;

/**
 * One blink step. Each run applies pendingFlag to timeCurrentView and then inverts it, so repeated
 * runs alternate between visible and invisible.
 */
final class TimerCallback implements Runnable {

    final Podcast6532_Episode episode;

    TimerCallback(Podcast6532_Episode component) {
        episode = component;
    }

    @Override
    public final void run() {
        if (episode.timeCurrentView != null) {
            if (episode.pendingFlag) {
                episode.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                episode.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            episode.pendingFlag = !episode.pendingFlag;
        }
    }

}
