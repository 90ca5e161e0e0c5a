/*
 * Drains the owner's request queue from the front. For each request, it either posts delivery of
 * an already cached drawable or loads the icon from the TypedArray, caches it and posts the loaded
 * drawable to the owner's handler. Targets are therefore called on the handler's thread, not this
 * one. The method returns once the queue is empty.
 */
package com.mivorio.dev232445.app294309;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

final class LoaderThread implements Runnable {

    final DrawableLoader owner;

    private LoaderThread(final DrawableLoader ownerIn) {
        super();
        owner = ownerIn;
    }

    LoaderThread(final DrawableLoader ownerIn, final byte ignored) {
        this(ownerIn);
    }

    @Override
    public void run() {
        synchronized (this) {
            while (owner.queue.size() > 0) {
                final LoadRequest request = (LoadRequest) owner.queue.remove(0);
                if (request != null) {
                    // Loading is needed when the cache lacks the index or holds it but yields
                    // null, as LruDrawableCache does once its context is gone.
                    if (!owner.cache.hasDrawable(request.iconIndex)
                            || owner.cache.getDrawable(request.iconIndex) == null) {
                        Context context = null;

                        if (owner.contextRef != null) {
                            context = (Context) owner.contextRef.get();
                        }
                        TypedArray icons = null;
                        if (owner.iconsRef != null) {
                            icons = (TypedArray) owner.iconsRef.get();
                        }
                        // The icon array is weakly held; if it was collected, it is obtained again
                        // from the context's resources before the request is given up.
                        if (icons == null && context != null) {
                            owner.reloadIcons(context.getResources());
                            if (owner.iconsRef != null) {
                                icons = (TypedArray) owner.iconsRef.get();
                            }
                        }
                        final int minIndex = 0;
                        final int maxIndex = 0x00FFFFFF;
                        if (context != null && icons != null && request != null) {
                            // The index must be from 0 up to, but not including, 0xFFFFFF, and
                            // below the array length; index 7 with 5 icons is dropped with no
                            // delivery.
                            if (request.iconIndex >= minIndex && request.iconIndex < maxIndex) {
                                if (request.iconIndex < icons.length()) {
                                    try {
                                        final Drawable d = icons.getDrawable(request.iconIndex);
                                        if (d != null) {
                                            owner.cache.putDrawable(request.iconIndex, d);

                                            owner.handler.post(new DeliverLoadedDrawable(this,
                                                    request, d));
                                        }
                                    } catch (final Resources.NotFoundException nfe) {
                                        // icons that cannot be loaded are skipped
                                    }
                                }
                            }
                        }
                    } else {
                        owner.handler.post(new DeliverCachedDrawable(this, request));
                    }
                }
            }
        }
    }
}
