/*
 * Hands a freshly loaded drawable to the request's target on the loader's handler, skipping
 * requests with no target; the drawable is passed directly rather than read back from the cache.
 */
package com.mivorio.dev232445.app294309;

import android.graphics.drawable.Drawable;

final class DeliverLoadedDrawable implements Runnable {

    final LoaderThread loader;
    final LoadRequest request;
    final Drawable drawable;

    DeliverLoadedDrawable(final LoaderThread loaderIn, final LoadRequest requestIn,
            final Drawable drawableIn) {
        super();
        loader = loaderIn;
        request = requestIn;
        drawable = drawableIn;
    }

    @Override
    public void run() {
        if (request.target != null) {
            request.target.onDrawableLoaded(drawable);
        }
    }
}
