/*
 * One queued icon load: the index to fetch and the target to receive it; a null target makes
 * delivery skip it.
 */
package com.mivorio.dev232445.app294309;

final class LoadRequest {

    final DrawableLoader owner;
    public int iconIndex;
    public DrawableTarget target;

    private LoadRequest(final DrawableLoader ownerIn) {
        super();
        owner = ownerIn;
    }

    LoadRequest(final DrawableLoader ownerIn, final byte ignored) {
        this(ownerIn);
    }
}
