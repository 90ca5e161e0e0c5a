/*
 * Receives a MediaPlayer completion event for a MediaPlayerWrapper. It sets the wrapper's state to
 * PLAYBACK_COMPLETED first, then passes the event on to the wrapper's user completion listener if
 * one is set.
 */
package com.mivorio.dev232445.app294309;

import android.media.MediaPlayer;

final class CompletionListenerAdapter implements MediaPlayer.OnCompletionListener {
	final MediaPlayerWrapper owner;
	CompletionListenerAdapter(MediaPlayerWrapper owner) {
		this.owner = owner;
	}
	
	@Override
	public final void onCompletion(MediaPlayer wrappedPlayer) {
		owner.setState(PlayerState.PLAYBACK_COMPLETED);
		if(owner.userCompletionListener != null) {
			owner.userCompletionListener.onCompletion(wrappedPlayer);
		}
	}
}
