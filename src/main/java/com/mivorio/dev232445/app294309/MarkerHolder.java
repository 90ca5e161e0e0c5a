/*
 * Shared HiddenConstructorMarker instance built through its byte constructor.
 */
package com.mivorio.dev232445.app294309;

final class MarkerHolder {

    public static final HiddenConstructorMarker instance = new HiddenConstructorMarker((byte) 0);
}
