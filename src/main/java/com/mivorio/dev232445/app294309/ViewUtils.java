/*
 * Swaps a view for a newly inflated layout at the same position in its parent.
 */
package com.mivorio.dev232445.app294309;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class ViewUtils {
	/**
	 * Returns the new view, or null when the original is null or no inflater is available; the
	 * original's parent must be a ViewGroup.
	 */
	public static View replaceView(View original, int newLayout) {
		if (original != null) {
			LayoutInflater inflater = (LayoutInflater) original.getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			if (inflater != null) {
				final ViewGroup parent = (ViewGroup) original.getParent();
				final int index = parent.indexOfChild(original);
				parent.removeView(original);
				
				// With attachToRoot false the view gets the parent's layout params without being
				// added, so addView can place it at the old index.
				final View replacement = inflater.inflate(newLayout, parent, false);
				parent.addView(replacement, index);
				
				return replacement;
			}
		}
		
		return null;
	}
}
