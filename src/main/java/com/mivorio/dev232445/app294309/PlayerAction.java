/*
 * Ties each player call to the PlayerState values it may be made in, and allowedIn is the lookup.
 * For example, PREPARE_ASYNC.allowedIn(PREPARED) is false while START.allowedIn(PAUSED) is true.
 * Each constant builds its set once and nothing here changes it afterwards.
 */
package com.mivorio.dev232445.app294309;

import java.util.EnumSet;

/**
 * The MediaPlayer calls that MediaPlayerWrapper makes, each with the player states it is valid in
 * (the MediaPlayer state table). NONE stands for no call yet and is valid in no state.
 */
public enum PlayerAction {
	NONE(EnumSet.noneOf(PlayerState.class)),
	/**
	 * Allowed only from IDLE, so a used player must be reset before it takes a new source.
	 */
	SET_DATA_SOURCE(EnumSet.of(PlayerState.IDLE)),
	/**
	 * STOPPED is listed because a stopped player must be prepared again before START.
	 */
	PREPARE_ASYNC(EnumSet.of(PlayerState.INITIALIZED, PlayerState.STOPPED)),
	START(EnumSet.of(PlayerState.PREPARED, PlayerState.STARTED, PlayerState.PAUSED,
			PlayerState.PLAYBACK_COMPLETED)),
	PAUSE(EnumSet.of(PlayerState.STARTED, PlayerState.PAUSED, PlayerState.PLAYBACK_COMPLETED)),
	STOP(EnumSet.of(PlayerState.PREPARED, PlayerState.STARTED, PlayerState.STOPPED,
			PlayerState.PAUSED, PlayerState.PLAYBACK_COMPLETED)),
	SEEK_TO(EnumSet.of(PlayerState.PREPARED, PlayerState.STARTED, PlayerState.PAUSED,
			PlayerState.PLAYBACK_COMPLETED)),
	IS_PLAYING(EnumSet.of(PlayerState.IDLE, PlayerState.INITIALIZED, PlayerState.PREPARED,
			PlayerState.STARTED, PlayerState.PAUSED, PlayerState.STOPPED,
			PlayerState.PLAYBACK_COMPLETED)),
	GET_CURRENT_POSITION(EnumSet.of(PlayerState.IDLE, PlayerState.INITIALIZED,
			PlayerState.PREPARED, PlayerState.STARTED, PlayerState.PAUSED, PlayerState.STOPPED,
			PlayerState.PLAYBACK_COMPLETED)),
	GET_DURATION(EnumSet.of(PlayerState.PREPARED, PlayerState.STARTED, PlayerState.PAUSED,
			PlayerState.STOPPED, PlayerState.PLAYBACK_COMPLETED)),
	SET_VOLUME(EnumSet.of(PlayerState.IDLE, PlayerState.INITIALIZED, PlayerState.STOPPED,
			PlayerState.PREPARED, PlayerState.STARTED, PlayerState.PAUSED,
			PlayerState.PLAYBACK_COMPLETED)),
	SET_LOOPING(EnumSet.of(PlayerState.IDLE, PlayerState.INITIALIZED, PlayerState.STOPPED,
			PlayerState.PREPARED, PlayerState.STARTED, PlayerState.PAUSED,
			PlayerState.PLAYBACK_COMPLETED)),
	/**
	 * allOf makes RESET and RELEASE pass in every PlayerState value, including any not listed by
	 * the other constants.
	 */
	RESET(EnumSet.allOf(PlayerState.class)),
	RELEASE(EnumSet.allOf(PlayerState.class));

	private final EnumSet<PlayerState> validStates;

	PlayerAction(EnumSet<PlayerState> validStates) {
		this.validStates = validStates;
	}

	/**
	 * False only for NONE, which the wrapper never records as its current action.
	 */
	public boolean isValid() {
		return this != NONE;
	}

	public boolean allowedIn(PlayerState state) {
		// NONE's empty set makes this false in every state, e.g. NONE.allowedIn(IDLE) is false.
		return validStates.contains(state);
	}
}
