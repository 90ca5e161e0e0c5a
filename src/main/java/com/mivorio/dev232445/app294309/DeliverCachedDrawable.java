/*
 * Delivery run on the loader's handler for a request whose drawable was already cached. It reads
 * the cache again when run, so nothing reaches the target if the entry is gone or the target is
 * null.
 */
package com.mivorio.dev232445.app294309;

import android.graphics.drawable.Drawable;

final class DeliverCachedDrawable implements Runnable {

    final LoaderThread loader;
    final LoadRequest request;

    DeliverCachedDrawable(final LoaderThread loaderIn, final LoadRequest requestIn) {
        super();
        loader = loaderIn;
        request = requestIn;
    }

    @Override
    public void run() {
        if (request.target != null) {
            final Drawable d = loader.owner.cache.getDrawable(request.iconIndex);
            if (d != null) {
                request.target.onDrawableLoaded(d);
            }
        }
    }
}
