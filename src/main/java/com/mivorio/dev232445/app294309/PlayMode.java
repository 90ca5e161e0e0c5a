/*
 * Two constants that the episode screens hold in their playMode field and pass to startPlayback.
 */
package com.mivorio.dev232445.app294309;

/**
 * How an episode is played by default: the values of DEFAULT_PLAY_MODE in podcast_prefs.
 */
public enum PlayMode {
    STREAM, DOWNLOAD
}
