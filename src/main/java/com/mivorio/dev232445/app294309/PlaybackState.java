/*
 * Playback lifecycle states: stopped, preparing, playing and paused.
 */
package com.mivorio.dev232445.app294309;

enum PlaybackState {
     Stopped,
     Preparing,
     Playing,
     Paused
}
