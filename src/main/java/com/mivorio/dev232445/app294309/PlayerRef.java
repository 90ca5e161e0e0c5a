/*
 * Holds a fixed reference to a single MediaPlayerWrapper instance.
 */
package com.mivorio.dev232445.app294309;

public final class PlayerRef {
	
	final MediaPlayerWrapper player;
	
	public PlayerRef(MediaPlayerWrapper wrappedPlayer) {
		this.player = wrappedPlayer;
	}
}
