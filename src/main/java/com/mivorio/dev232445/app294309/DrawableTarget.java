package com.mivorio.dev232445.app294309;

import android.graphics.drawable.Drawable;

/**
 * A target for a drawable.
 */
public interface DrawableTarget {

    /**
     * The given drawable has been loaded.
     *
     * @param drawable drawable that was loaded
     */
    public void onDrawableLoaded(Drawable drawable);
}
