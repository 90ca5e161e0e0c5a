/*
 * Holds the shared state for background icon loading: the drawable cache, a handler for delivering
 * results, a queue of LoadRequests drained by LoaderThread, and weak references to the context and
 * the icon TypedArray. The array comes from R.array.activity_icons. Because the array is only
 * weakly held, the loader thread obtains it again through reloadIcons after it has been collected.
 */
package com.mivorio.dev232445.app294309;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Takes requests from the container and loads the singular Drawable into the
 * target if a Drawable satisfying the requested index is not already
 * cached.
 */
public final class DrawableLoader {

    final DrawableCache cache;
    final Handler handler = new Handler();
    final LoaderThread loaderThread = new LoaderThread(this, (byte) 0);
    WeakReference contextRef = null;
    WeakReference iconsRef = null;
    private int iconArrayId = 0;
    Thread thread = new Thread(loaderThread);
    final ArrayList queue;

    DrawableLoader(final DrawableCache cacheIn, final Context context) {
        super();

        cache = cacheIn;
        queue = new ArrayList();
        iconArrayId = R.array.activity_icons;
        contextRef = new WeakReference(context);
        final Resources res = context.getResources();

        if (res != null) {
            iconsRef = new WeakReference(res.obtainTypedArray(R.array.activity_icons));
        }
    }

    public void recycleIcons() {
        if (iconsRef != null) {
            final TypedArray array = (TypedArray) iconsRef.get();
            if (array != null) {
                array.recycle();
            }
        }
    }

    /**
     * Recycles the current array before obtaining a fresh one from the given resources, so the old
     * one is released first.
     */
    public void reloadIcons(final Resources res) {
        recycleIcons();
        if (res != null) {
            iconsRef = new WeakReference(res.obtainTypedArray(iconArrayId));
        }
    }
}
