/*
 * Reports offline exactly when ScreenUtils.isLargeScreen returns false; no network state is read.
 */
package com.mivorio.dev232445.app294309;

import android.content.Context;

public final class Connectivity
{
    public static boolean isOffline(final Context context) {
        return !ScreenUtils.isLargeScreen(context);
    }
}
