/*
 * init ignores its activity and returns at once.
 */
package com.mivorio.dev232445.app294309;

import android.app.Activity;

/**
 * Stand-in for the analytics part of an ad and analytics SDK, which can't be had here. A list
 * screen hands itself to it at the end of onCreate. This stand-in records nothing and sends
 * nothing.
 */
public final class AnalyticsHelper {

    private AnalyticsHelper() {
    }

    public static void init(final Activity activity) {
    }
}
