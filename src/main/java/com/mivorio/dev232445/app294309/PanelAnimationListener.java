/*
 * A listener that does nothing: the SlidingPanel passed in is not kept, and all three callbacks
 * are empty.
 */
package com.mivorio.dev232445.app294309;

import android.view.animation.Animation;

/**
 * The animation listener of a SlidingPanel. Nothing in the first commit starts the panel's
 * animation or opens and closes the panel, so its callbacks do nothing.
 */
final class PanelAnimationListener implements Animation.AnimationListener {

    /**
     * The panel argument is discarded, so giving a callback work on the panel needs a field for it
     * first.
     */
    PanelAnimationListener(final SlidingPanel panel) {
    }

    @Override
    public void onAnimationStart(final Animation animation) {
    }

    @Override
    public void onAnimationRepeat(final Animation animation) {
    }

    @Override
    public void onAnimationEnd(final Animation animation) {
    }
}
