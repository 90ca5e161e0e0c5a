package com.mivorio.dev232445.app294309;

/**
 * A BaseComponent with no functionality.
 */
public final class PlaceholderComponent extends BaseComponent {

}
