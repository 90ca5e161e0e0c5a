/*
 * Sets PREPARED on the owning MediaPlayerWrapper when MediaPlayer finishes preparing, then passes
 * the event to the user prepared listener if one is set.
 */
package com.mivorio.dev232445.app294309;

import android.media.MediaPlayer;

final class PreparedListenerAdapter implements MediaPlayer.OnPreparedListener {
	final MediaPlayerWrapper owner;
	PreparedListenerAdapter(MediaPlayerWrapper owner) {
		this.owner = owner;
	}
	
	@Override
	public final void onPrepared(MediaPlayer wrappedPlayer) {
		owner.setState(PlayerState.PREPARED);
		if(owner.userPreparedListener != null) {
			owner.userPreparedListener.onPrepared(wrappedPlayer);
		}
	}
}
