/*
 * Marks the owning MediaPlayerWrapper as ERROR, then returns the user error listener's answer, or
 * false when no listener is set. Under MediaPlayer's contract, false leads on to the completion
 * callback.
 */
package com.mivorio.dev232445.app294309;

import android.media.MediaPlayer;

final class ErrorListenerAdapter implements MediaPlayer.OnErrorListener {
	final MediaPlayerWrapper owner;
	ErrorListenerAdapter(MediaPlayerWrapper owner) {
		this.owner = owner;
	}
	
	@Override
	public final boolean onError(MediaPlayer wrappedPlayer, int what, int extra) {
		owner.setState(PlayerState.ERROR);
		boolean handled = false;
		if(owner.userErrorListener != null) {
			handled = owner.userErrorListener.onError(wrappedPlayer, what, extra);
		}
		return handled;
	}
}
