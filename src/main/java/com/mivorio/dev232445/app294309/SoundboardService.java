/*
 * An AudioService subclass that maps the soundboard action strings to the base class request
 * handlers and reports the same strings back through its get-action methods. The hooks for saving
 * the last URL and position, and for playback events, are empty, so nothing is kept between plays.
 * A play request that arrives while already playing first seeks back to the start. The normal
 * notification uses id 1 and the error notification uses id 2.
 */
package com.mivorio.dev232445.app294309;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	
	@Override
	public IBinder onBind(final Intent intent) {
		return new ServiceBinder(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev232445.app294309.soundboard.action.PLAY".equals(action)) {
				processPlayRequest(intent);
			} else if ("com.mivorio.dev232445.app294309.soundboard.action.PAUSE".equals(action)) {
				processPauseRequest(true);
			} else if ("com.mivorio.dev232445.app294309.soundboard.action.SKIP".equals(action)) {
				processSkipRequest();
			} else if ("com.mivorio.dev232445.app294309.soundboard.action.STOP".equals(action)) {
				processStopRequest();
			} else if ("com.mivorio.dev232445.app294309.soundboard.action.REWIND".equals(action)) {
				processRewindRequest();
			} else if ("com.mivorio.dev232445.app294309.soundboard.action.URL".equals(action)) {
				processUrlRequest(intent);
			}
		}
		// START_NOT_STICKY stops the system from recreating the service with a null intent after
		// it has been killed.
		return START_NOT_STICKY;
	}

	@Override
	public void onPrepared(final MediaPlayer mediaPlayer) {
		// The state and the notification are updated before the player starts.
		setState(PlaybackState.Playing);
		updateNotification(getNowPlayingText() + " (playing)");
		startPlayer();
	}

	@Override
	protected final void onPlaybackStopped() {
	}

	@Override
	protected final void onPlaybackCompleted() {
	}
	
	@Override
	final void requestAudioFocus() {
		// Asks only when not already focused. If the helper is null or the request is refused, the
		// audio focus state stays as it was.
		if (audioFocus != AudioFocusState.Focused) {
			if (audioFocusHelper != null && audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
				audioFocus = AudioFocusState.Focused;
			}
		}
	}

	@Override
	protected final void saveLastUrl(final String url) {
	}

	@Override
	final int getNotificationId() {
		return 1;
	}

	@Override
	final void processPlayRequest(Intent intent) {
		// When already playing, a seek to 0 makes a repeated play restart from the beginning
		// before the base class handles the request.
		if (state == PlaybackState.Playing) {
			if (player != null && player.isActionAllowed(PlayerAction.SEEK_TO)) {
				player.seekTo(0);
			}
		}
		super.processPlayRequest(intent);
	}

	@Override
	final int getErrorNotificationId() {
		return 2;
	}

	@Override
	protected final void saveLastPosition(final String url, final long position) {
	}

	@Override
	protected final void onPlaybackStarted() {
	}

	@Override
	protected final void onPlaybackPaused() {
	}

	@Override
	public final String getPlayAction() {
		// Must match the string that onStartCommand checks for PLAY; the same applies to each
		// get-action method below.
		return "com.mivorio.dev232445.app294309.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "com.mivorio.dev232445.app294309.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
		return "com.mivorio.dev232445.app294309.soundboard.action.STOP";
	}

	@Override
	public final String getNextAction() {
		return "com.mivorio.dev232445.app294309.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction() {
		return "com.mivorio.dev232445.app294309.soundboard.action.REWIND";
	}
	
}
