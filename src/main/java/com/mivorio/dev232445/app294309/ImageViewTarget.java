package com.mivorio.dev232445.app294309;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.lang.ref.SoftReference;

/**
 * Resolves a DrawableTarget back to the ImageView from which the request to
 * load the Drawable originated.
 * <p>Clients must set the appropriate icon tag within the ImageView.
 */
public final class ImageViewTarget implements DrawableTarget {

    /**
     * Soft reference, so a pending load does not keep the view from being collected under memory
     * pressure.
     */
    private final SoftReference viewRef;
    // icon index the view's tag must still hold for the image to be set
    private final int requestTag;

    public ImageViewTarget(final ImageView view, final int tag) {
        super();
        viewRef = new SoftReference(view);
        requestTag = tag;
    }

    @Override
    public void onDrawableLoaded(final Drawable drawable) {
        // make sure we have current reference:
        final ImageView refView = (ImageView) viewRef.get();
        if (refView != null) {
            final Object tag = refView.getTag();
            final String state = new StringBuilder("Loaded tag: ").append(tag).toString();
            // Only an Integer tag equal to requestTag means the view still wants this icon; a
            // reused view with another tag is left untouched.
            if (tag != null && tag instanceof Integer) {
                final Integer reqTag = (Integer) tag;
                if (reqTag.intValue() == requestTag) {
                    final String message = new StringBuilder("setting image: ").append(reqTag)
                            .toString();

                    // Clearing the tag marks the request as served, so a later delivery for the
                    // same index no longer matches.
                    refView.setTag(null);
                    refView.setImageDrawable(drawable);
                }
            }
        }
    }
}
