/*
 * A two-valued switch read by PlaylistBuilder.build and Playlist.advance to tell a step the user
 * asked for from one the code takes by itself.
 */
package com.mivorio.dev232445.app294309;

/**
 * Whether a step is taken on the user's request (MANUAL) or by itself (AUTOMATIC). A playlist
 * built MANUAL keeps its expandable entries until the user has it expanded; AUTOMATIC expands them
 * while building. A MANUAL move to the next track leaves a track that repeats; at the end of a
 * track (AUTOMATIC) it plays again.
 */
public enum ExpandMode {
    MANUAL, AUTOMATIC
}
