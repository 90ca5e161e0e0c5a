/*
 * Abstract banner whose subclasses supply a layout, a stub id and an inflation hook. A banner can
 * be inflated on its own with createView, into a ViewStub in the activity with inflateIntoStub, or
 * added to a container with showAnimated. When the device is offline, showAnimated also schedules
 * a slide-out animation twenty seconds later. canShow gates every path, and onViewInflated lets
 * the subclass bind the new view; the lifecycle hooks do nothing by default.
 */
package com.mivorio.dev232445.app294309;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Encapsulate the GUI state necessary for display and manipulation of a
 * particular banner.
 */
public abstract class BannerView {

    boolean dismissed = false;
    ViewActionListener listener;

    protected abstract int getStubId();

    /**
     * Returns false to suppress display of the view.
     */
    protected abstract boolean canShow();

    /**
     * Returns null when canShow is false, the inflater is null or inflation yields nothing; the
     * view is inflated without a parent, so its layout params come from whoever adds it.
     */
    public View createView(final LayoutInflater inflater) {
        View view = null;
        final int layoutId = getLayoutId();
        if (canShow() && inflater != null) {
            view = inflater.inflate(layoutId, null);
            if (view != null) {
                onViewInflated(view);
            }
        }

        return view;
    }

    protected void onStart(final Activity activity) {
    }

    protected void onStop(final Activity activity) {
    }

    protected void onDestroy(final Activity activity) {
    }

    protected abstract int getLayoutId();

    protected abstract boolean onViewInflated(View createdView);

    /**
     * Returns true only when the stub was inflated on a large screen and onViewInflated accepted
     * the view; otherwise a found stub is set to GONE so it takes no space.
     */
    public boolean inflateIntoStub(final Activity activity) {
        boolean result = false;
        if (canShow() && activity != null) {
            final ViewStub stub = (ViewStub) activity.findViewById(getStubId());

            if (activity != null && stub != null) {
                if (ScreenUtils.isLargeScreen(activity)) {
                    final float density = activity != null ? activity.getResources()
                            .getDisplayMetrics().density : 1.0f; // default to
                                                                 // "no
                                                                 // scaling"
                    final int minHeight = (int) (50.0f * density + 0.5f);

                    stub.setLayoutResource(getLayoutId());
                    // NO_ID leaves the inflated root with the id from its own layout.
                    stub.setInflatedId(ViewStub.NO_ID);
                    final View view = stub.inflate();
                    if (view != null) {
                        if (minHeight > 0) {
                            view.setMinimumHeight(minHeight);
                        }
                        result = onViewInflated(view);
                    }
                }
            }
            if (!result) {
                if (stub != null) {
                    stub.setVisibility(View.GONE);
                }
            }
        }
        return result;
    }

    /**
     * Returns true whenever a view was created and added, whatever the direction or connectivity;
     * a null context or group, or a suppressed view, gives false.
     */
    public boolean showAnimated(final Activity context, final ViewGroup viewGroup,
            final Direction direction) {
        boolean result = false;
        if (context != null && viewGroup != null) {
            final View view2 = createView(context.getLayoutInflater());
            if (view2 != null) {
                viewGroup.addView(view2);

                switch (direction) {
                case UP:
                    // Only when offline: after 20 * 1000 ms the view slides up by its own height
                    // over 500 ms, accelerating, with HideViewAnimationListener attached.
                    if (Connectivity.isOffline(context)) {
                        final Handler animationStarter = new Handler();
                        final TranslateAnimation ani = new TranslateAnimation(
                                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                                -1.0f);
                        ani.setDuration(500);
                        ani.setInterpolator(new AccelerateInterpolator(1.0f));
                        ani.setAnimationListener(new HideViewAnimationListener(view2));
                        // AnimationStarter holds the view weakly and skips a view that is GONE
                        // when the delay ends.
                        animationStarter
                                .postDelayed(new AnimationStarter(view2, ani), 20 * 1000);
                    }
                    break;
                // Same schedule as UP, but translating down by one view height.
                case DOWN:
                    if (Connectivity.isOffline(context)) {
                        final Handler animationStarter = new Handler();
                        final TranslateAnimation ani = new TranslateAnimation(
                                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
                        ani.setDuration(500);
                        ani.setInterpolator(new AccelerateInterpolator(1.0f));
                        ani.setAnimationListener(new HideViewAnimationListener(view2));
                        animationStarter.postDelayed(new AnimationStarter(view2, ani), 20 * 1000);
                        result = true;
                    }
                    break;
                default:
                    break;
                }
                result = true;
            }
        }

        return result;
    }
}
