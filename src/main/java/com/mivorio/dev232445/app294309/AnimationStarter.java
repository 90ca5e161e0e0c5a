/*
 * Runnable that starts a stored animation on a view when it runs, such as after a delay posted to
 * a Handler.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {

    /**
     * Held weakly so a pending post does not keep a discarded view alive; run then does nothing.
     */
    private final WeakReference viewRef;
    private final Animation animation;

    public AnimationStarter(final View view, final Animation animation2) {
        super();
        viewRef = new WeakReference(view);
        animation = animation2;
    }

    public final void run() {
        final View v = (View) viewRef.get();
        final Animation ani = animation;
        if (v != null && ani != null && v.getVisibility() != View.GONE) {
            v.startAnimation(ani);
        }
    }
}
