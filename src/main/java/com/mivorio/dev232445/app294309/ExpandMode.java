package com.mivorio.dev232445.app294309;

/**
 * Who moves a playlist on: the user (MANUAL) or the end of a track (AUTOMATIC). A MANUAL move
 * leaves the current track even when it repeats.
 */
public enum ExpandMode {
    MANUAL, AUTOMATIC
}
