/*
 * Flips timeCurrentText between visible and invisible on each run, with expandOnResume holding the
 * phase, so that repeated posting makes the text blink.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

final class BlinkRunnable2 implements Runnable {

    final Podcast6533 podcast;

    BlinkRunnable2(Podcast6533 component) {
        podcast = component;
    }

    @Override
    public final void run() {
        if (podcast.timeCurrentText != null) {
            if (podcast.expandOnResume) {
                podcast.timeCurrentText.setVisibility(View.VISIBLE);
            } else {
                podcast.timeCurrentText.setVisibility(View.INVISIBLE);
            }
            // The flag is inverted after being applied, so the next run shows the opposite state;
            // with a null view the flag is left alone.
            podcast.expandOnResume = !podcast.expandOnResume;
        }
    }

}
