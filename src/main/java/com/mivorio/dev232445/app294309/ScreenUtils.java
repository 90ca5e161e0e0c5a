/*
 * Decides whether a screen counts as large by comparing its display height in pixels with 500.
 */
package com.mivorio.dev232445.app294309;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public final class ScreenUtils {
	// Treats a missing context as a large screen
	public static boolean isLargeScreen(Context context) {
		DisplayMetrics met = new DisplayMetrics();
		if (context != null) {
			// An activity reads its default display's metrics. Other contexts use their resources'
			// metrics, or keep an empty DisplayMetrics when there are no resources.
			if (context instanceof Activity) {
				((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(met);
			}
			else {
				Resources res = context.getResources();
				met = new DisplayMetrics();
				if (res != null) {
					met = res.getDisplayMetrics();
				}
			}			
		}

		// A height of 480 gives false and 800 gives true, while a null context gives true.
		return (context != null && met != null ? met.heightPixels > 500 : true);
	}
}
