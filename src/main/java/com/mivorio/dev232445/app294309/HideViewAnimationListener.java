/*
 * Acts only in onAnimationEnd. Start and repeat are empty, so a repeating animation hides the view
 * only after its last run.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides the banner view once its slide-out animation (BannerView.showAnimated) has ended.
 */
final class HideViewAnimationListener implements Animation.AnimationListener {

    private final View view;

    HideViewAnimationListener(final View view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(final Animation animation) {
    }

    @Override
    public void onAnimationRepeat(final Animation animation) {
    }

    @Override
    public void onAnimationEnd(final Animation animation) {
        // GONE, not INVISIBLE, so the view also gives up its layout space.
        view.setVisibility(View.GONE);
    }
}
