/*
 * Marker type whose only non-private constructor takes an ignored byte.
 */
package com.mivorio.dev232445.app294309;

final public class HiddenConstructorMarker {

    private HiddenConstructorMarker() {

    }

    HiddenConstructorMarker(final byte ignored) {
        this();
    }
}
