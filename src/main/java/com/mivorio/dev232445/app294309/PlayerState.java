/*
 * Lifecycle states tracked by MediaPlayerWrapper; RELEASING lasts only inside release().
 */
package com.mivorio.dev232445.app294309;

public enum PlayerState {
	IDLE,
	ERROR,
	INITIALIZED,
	PREPARING, PREPARED, STARTED, STOPPED,
	PLAYBACK_COMPLETED,
	PAUSED,
	RELEASING, RELEASED;
}
