/*
 * Stores icons as Bitmaps in a Picasso LruCache under the decimal string of the index. On read, it
 * wraps them in new BitmapDrawables using the context's resources, so each read returns a separate
 * drawable.
 */
package com.mivorio.dev232445.app294309;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.LruCache;

import java.lang.ref.WeakReference;

/**
 * Implementation of a Drawable cache that is backed by a LruCache.
 */
public final class LruDrawableCache implements DrawableCache {

    private final LruCache lruCache;
    private WeakReference contextRef = null;

    public LruDrawableCache(final Context context) {
        super();
        lruCache = new LruCache(context);
        contextRef = new WeakReference(context);
    }

    public Drawable getDrawable(final int iconIndex) {
        final Bitmap b = lruCache.get(Integer.toString(iconIndex));
        final Context ctx = contextRef != null ? (Context) contextRef.get() : null;
        final Resources res = ctx != null ? ctx.getResources() : null;

        // Returns null when the bitmap is missing, or when the weakly held context is gone even
        // though the bitmap is cached.
        return b != null && res != null ? new BitmapDrawable(res, b) : null;
    }

    public void putDrawable(final int iconIndex, final Drawable drawable) {
        Bitmap b;
        if (drawable instanceof BitmapDrawable) { // optimize to avoid re-render
            final BitmapDrawable bd = (BitmapDrawable) drawable;
            b = bd.getBitmap();
        } else { // ensure intrinsic sizes
            // Other drawables are rendered to an ARGB_8888 bitmap at intrinsic size; sizes of zero
            // or below, such as -1 for no intrinsic size, become 1 so createBitmap gets valid
            // dimensions.
            int w = drawable.getIntrinsicWidth();
            w = w > 0 ? w : 1;
            int h = drawable.getIntrinsicHeight();
            h = h > 0 ? h : 1;
            b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

            final Canvas canvas = new Canvas(b);

            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        if (b != null) {
            lruCache.set(Integer.toString(iconIndex), b);
        }

    }

    /**
     * True only when a bitmap is stored; it does not check that getDrawable can wrap it.
     */
    public boolean hasDrawable(final int iconIndex) {
        final Bitmap b = lruCache.get(Integer.toString(iconIndex));

        return b != null;
    }
}
