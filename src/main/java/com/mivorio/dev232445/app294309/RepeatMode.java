/*
 * Repeat settings: off, repeat the current track, or repeat all tracks.
 */
package com.mivorio.dev232445.app294309;

enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}
