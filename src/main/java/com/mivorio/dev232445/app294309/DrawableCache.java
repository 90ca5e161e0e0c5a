package com.mivorio.dev232445.app294309;

import android.graphics.drawable.Drawable;

/**
 * A cache of drawables keyed by icon index.
 */
public interface DrawableCache {

    /**
     * hasDrawable may be true while getDrawable still returns null.
     */
    public boolean hasDrawable(int iconIndex);

    public void putDrawable(int iconIndex, Drawable drawable);

    public Drawable getDrawable(int iconIndex);
}
