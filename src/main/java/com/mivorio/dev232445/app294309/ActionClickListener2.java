/*
 * Forwards a click on the view it is attached to into the episode screen, starting playback in
 * that screen's current playMode.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

final class ActionClickListener2 implements View.OnClickListener {
    final Podcast6530_Episode episode;

    ActionClickListener2(Podcast6530_Episode podcast6530_Episode) {
        this.episode = podcast6530_Episode;
    }

    public void onClick(View view) {
        this.episode.startPlayback(this.episode.playMode);
    }
}
