/*
 * Toggles the current-time text between visible and invisible, using the episode's unusedFlag as
 * the phase, so successive runs alternate.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

final class BlinkVisibilityTask implements Runnable {

    final Podcast6520_Episode episode;

    BlinkVisibilityTask(Podcast6520_Episode episode) {
        this.episode = episode;
    }

    public final void run() {
        // A missing view returns before the flag is flipped.
        if (episode.currentTimeText == null) return;

        if (episode.unusedFlag) {
            episode.currentTimeText.setVisibility(View.VISIBLE);
        } else {
            episode.currentTimeText.setVisibility(View.INVISIBLE);
        }

        episode.unusedFlag = !episode.unusedFlag;
    }
}
