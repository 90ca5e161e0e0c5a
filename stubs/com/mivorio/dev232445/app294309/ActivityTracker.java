/*
 * Every hook here is a static method with an empty body, so screens may call them in any order and
 * nothing happens.
 */
package com.mivorio.dev232445.app294309;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the lifecycle hooks of an ad and analytics SDK, which can't be had here. Each
 * screen reports its lifecycle to it, and a list screen hands it the layout
 * (R.id.contentLayout) where the SDK places its banner. This stand-in shows no ad and sends
 * nothing.
 */
public final class ActivityTracker {

    private ActivityTracker() {
    }

    /** A list screen is created; the banner would go into bannerLayout. */
    public static void onCreate(final Activity activity, final LinearLayout bannerLayout) {
    }

    /** An episode screen is created (it has no banner). */
    public static void onCreate(final Activity activity) {
    }

    public static void onStart() {
    }

    public static void onRestart() {
    }

    public static void onResume(final Activity activity) {
    }

    /** The session pauses; called first in onPause, before onPause(activity). */
    public static void pauseSession() {
    }

    public static void onPause(final Activity activity) {
    }

    public static void onStop() {
    }

    public static void onDestroy(final Activity activity) {
    }

    public static void onBackPressed(final Activity activity) {
    }
}
