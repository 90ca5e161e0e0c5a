/*
 * Keeps one playback session: a playlist, its current item and index, and a MediaPlayerWrapper
 * made on first play and released on stop or error. Every PlaybackState change is broadcast and
 * mirrored into the playlist. Start commands go to the process*Request methods. Plays and track
 * changes run through playCurrentItem, which saves the old item's position, picks an asset, cached
 * copy or URL, and prepares asynchronously; onPrepared then starts under the audio focus rules. A
 * main-looper ticker broadcasts the position each second while playing. Live streams add a
 * periodic song-on-air lookup that endStream cancels whenever the item changes.
 */
package com.mivorio.dev232445.app294309;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of the playlist it is given through a MediaPlayerWrapper: remote items and
 * live streams are streamed unless the offline cache (AudioCacheService) holds a downloaded copy,
 * bundled assets are read from the app's assets. Screens bind to it (onBind returns a
 * ServiceBinder) and start it with the actions that getPlayAction() and its siblings return; it
 * answers with broadcasts (STATE_CHANGED, POSITION_CHANGED, TRACK_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED, ERROR). SoundboardService extends it and overrides its hooks.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioFocusCallback {

	/**
	 * Extras of the PLAY intent; TRACK_INDEX is also sent with TRACK_CHANGED.
	 */
	static final String EXTRA_TRACK_INDEX = "com.mivorio.dev232445.app294309.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev232445.app294309.extra.PLAYER_TYPE";
	static final String EXTRA_SEEK_TO = "com.mivorio.dev232445.app294309.extra.SEEK_TO";

	static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_ERROR = "com.mivorio.dev232445.app294309.broadcast.ERROR";

	/** Volume while another app holds the focus and lets us play quietly. */
	static final float DUCK_VOLUME = 0.1f;
	/** Milliseconds between two POSITION_CHANGED broadcasts while playing. */
	static final long TICK_INTERVAL = 1000;

	private static final String NOTIFICATION_CHANNEL = "playback";

	/** The playback state the screens see; the wrapper keeps the MediaPlayer's own state. */
	PlaybackState state = PlaybackState.Stopped;
	/** Null until the first item is played and again after a stop. */
	MediaPlayerWrapper player;
	AudioFocusState audioFocus = AudioFocusState.NoFocusNoDuck;
	AudioFocusHelper audioFocusHelper;
	/** The item being played (or last played); AudioItem.empty() before the first. */
	AudioItem currentItem = AudioItem.empty();

	/** The offline cache, bound in onCreate through AudioServiceConnection; null until connected. */
	AudioCacheService cacheService;
	boolean cacheServiceBound;
	private final ServiceConnection cacheConnection = new AudioServiceConnection(this);

	/**
	 * Runs on the main looper, so the ticker, stream lookups and retries all run on the UI thread.
	 */
	final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable ticker = new ServiceTickRunnable(this);

	private Playlist playlist;
	/** Index in the playlist of currentItem; -1 before the first item. */
	private int trackIndex = -1;
	/** The PLAYER_TYPE of the last play request; sent with every state change. */
	private int playerType;
	/** Where to seek once the item is prepared; -1 for none. */
	private int pendingSeek = -1;
	/** Move on to the next item by itself at the end of a track. */
	private boolean autoPlay = true;
	/** Keep the position of each item in the cache and resume from it (stream persistence). */
	private boolean useCache;
	/** Paused for a lost focus rather than by the user: resume when the focus comes back. */
	private boolean resumeOnFocusGain;

	@Override
	public void onCreate() {
		super.onCreate();
		audioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
		// Binding starts the cache service if it is not running; cacheService stays null until the
		// connection fires, so every use of it checks for null.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		// Channels exist from API 26 on; buildNotification uses the same channel id there.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
					getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return new ServiceBinder(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev232445.app294309.audio.action.PLAY".equals(action)) {
				processPlayRequest(intent);
			} else if ("com.mivorio.dev232445.app294309.audio.action.PAUSE".equals(action)) {
				// A pause command counts as the user's, so a later focus gain does not resume it.
				processPauseRequest(true);
			} else if ("com.mivorio.dev232445.app294309.audio.action.SKIP".equals(action)) {
				processSkipRequest();
			} else if ("com.mivorio.dev232445.app294309.audio.action.PREVIOUS".equals(action)) {
				processPreviousRequest();
			} else if ("com.mivorio.dev232445.app294309.audio.action.STOP".equals(action)) {
				processStopRequest();
			} else if ("com.mivorio.dev232445.app294309.audio.action.REWIND".equals(action)) {
				processRewindRequest();
			}
		}
		// START (the bind intent) and unknown actions need nothing more.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// The ticker and the stream work are cancelled before the player is released, so no queued
		// callback runs against a dead service.
		handler.removeCallbacks(ticker);
		endStream();
		if (player != null) {
			player.release();
			player = null;
		}
		unbindService(cacheConnection);
		super.onDestroy();
	}

	public String getPlayAction() {
		return "com.mivorio.dev232445.app294309.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.mivorio.dev232445.app294309.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.mivorio.dev232445.app294309.audio.action.STOP";
	}

	public String getNextAction() {
		return "com.mivorio.dev232445.app294309.audio.action.SKIP";
	}

	public String getPreviousAction() {
		return "com.mivorio.dev232445.app294309.audio.action.PREVIOUS";
	}

	public String getRewindAction() {
		return "com.mivorio.dev232445.app294309.audio.action.REWIND";
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Takes up the playlist set last: the item being played keeps its place (its index in this
	 * playlist becomes the track index) and the playlist gets the playback state, Stopped when it
	 * does not hold that item.
	 */
	public void prepare() {
		if (playlist != null) {
			// Only an active item keeps its place; e.g. the item playing at index 2 of the old
			// list, found at 5 in the new one, gives trackIndex 5. When stopped, trackIndex stays
			// as it was.
			final int index = state != PlaybackState.Stopped ? playlist.indexOf(currentItem) : -1;
			if (index != -1) {
				trackIndex = index;
			}
			playlist.setPlaybackState(index != -1 ? state : PlaybackState.Stopped);
		}
	}

	public void setAutoPlay(final boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public void setUseCache(final boolean useCache) {
		this.useCache = useCache;
	}

	public void setRepeatMode(final RepeatMode mode) {
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
	}

	public PlayOrder getPlayOrder() {
		return playlist != null ? playlist.getPlayOrder() : PlayOrder.SEQUENTIAL;
	}

	public PlaybackState getState() {
		return state;
	}

	/**
	 * The PLAYER_TYPE of the last play request (2 for the podcast screens).
	 */
	public int getStatus() {
		return playerType;
	}

	public int getTrackIndex() {
		return trackIndex;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getCurrentUrl() {
		return currentItem.getUri();
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isPreparing() {
		return state == PlaybackState.Preparing;
	}

	/**
	 * True once the player has the item ready: it then knows its duration and position.
	 */
	public boolean isPrepared() {
		// Other wrapper states, and no player at all, give false.
		return player != null && (player.state == PlayerState.PREPARED || player.state == PlayerState.STARTED
				|| player.state == PlayerState.PAUSED || player.state == PlayerState.PLAYBACK_COMPLETED);
	}

	/**
	 * True while an item is preparing, playing or paused.
	 */
	public boolean isActive() {
		return state != PlaybackState.Stopped;
	}

	public boolean isStreaming() {
		return player != null && player.isStreaming();
	}

	/**
	 * True while the item comes from this device (a bundled asset or a downloaded file) rather
	 * than over the network.
	 */
	public boolean isPlayingFromCache() {
		return isPrepared() && !player.isStreaming();
	}

	public String getNowPlayingText() {
		if (state == PlaybackState.Stopped) {
			return getString(R.string.no_track);
		}
		// An item without a title shows its URI instead.
		return currentItem.getTitle().length() > 0 ? currentItem.getTitle() : currentItem.getUri();
	}

	/**
	 * Milliseconds into the item; 0 while nothing is prepared.
	 */
	public int getPosition() {
		return isPrepared() ? player.getCurrentPosition() : 0;
	}

	/**
	 * Length of the item in milliseconds; 0 while nothing is prepared.
	 */
	public int getDuration() {
		return isPrepared() ? player.getDuration() : 0;
	}

	/**
	 * Moves to the position (milliseconds). An item still preparing starts there.
	 */
	public void seekTo(final int position) {
		if (isPrepared()) {
			player.seekTo(position);
			broadcastPosition();
		} else if (state == PlaybackState.Preparing) {
			// Kept for onPrepared to apply; when stopped, the seek is dropped.
			pendingSeek = position;
		}
	}

	/**
	 * Plays the item at TRACK_INDEX (the playlist's current item without one), starting at SEEK_TO
	 * when given. The item already playing goes on; the item paused resumes.
	 */
	void processPlayRequest(final Intent intent) {
		// Without PLAYER_TYPE the previous type stays.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		if (playlist == null || playlist.size() == 0) {
			onPlaybackError(getString(R.string.error_no_playlist));
			return;
		}
		// -1 means no index was given, so the playlist's current index is used.
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		if (index == -1) {
			index = playlist.getCurrentIndex();
		}
		if (!playlist.isValidIndex(index)) {
			onPlaybackError(getString(R.string.error_no_current_track));
			return;
		}
		// Focus is asked for first. If it is refused, audioFocus stays unfocused, and startPlayer
		// later returns without starting the prepared player.
		requestAudioFocus();
		// The same item means: not stopped, the same index, and the same id and uri as the item
		// loaded.
		final boolean sameItem = state != PlaybackState.Stopped && index == trackIndex
				&& playlist.getItem(index).isSameAs(currentItem);
		// A paused same item resumes without preparing again. A playing or preparing same item
		// matches neither branch and is left alone.
		if (sameItem && state == PlaybackState.Paused) {
			setState(PlaybackState.Playing);
			updateNotification(getNowPlayingText() + " (playing)");
			startPlayer();
		} else if (!sameItem) {
			playlist.setCurrentIndex(index);
			playCurrentItem(intent.getIntExtra(EXTRA_SEEK_TO, -1));
		}
	}

	/**
	 * Pauses playback. userRequest is false when a lost audio focus pauses it: playback then
	 * resumes when the focus comes back.
	 */
	void processPauseRequest(final boolean userRequest) {
		if (state == PlaybackState.Playing) {
			handler.removeCallbacks(ticker);
			// The wrapper decides whether its own state permits pause; the service state turns
			// Paused either way.
			if (player.isActionAllowed(PlayerAction.PAUSE)) {
				player.pause();
			}
			// A user pause clears the flag, so only a focus-loss pause resumes by itself.
			resumeOnFocusGain = !userRequest;
			setState(PlaybackState.Paused);
			// The position is read after pausing, so the saved value is where playback halted.
			saveLastPosition(currentItem.getUri(), getPosition());
			updateNotification(getNowPlayingText() + " (paused)");
			onPlaybackPaused();
		}
	}

	/**
	 * Moves to the next item of the playlist (its play order and repeat mode decide which) and
	 * plays it when something was playing; stops when there is none.
	 */
	void processSkipRequest() {
		if (playlist == null) {
			return;
		}
		if (playlist.advance(ExpandMode.MANUAL)) {
			changeTrack();
		} else {
			processStopRequest();
		}
	}

	/**
	 * Moves to the item before the current one, as processSkipRequest does to the next.
	 */
	void processPreviousRequest() {
		if (playlist == null) {
			return;
		}
		if (playlist.previous()) {
			changeTrack();
		} else {
			processStopRequest();
		}
	}

	/**
	 * Goes back to the start of the item playing or paused.
	 */
	void processRewindRequest() {
		// A preparing player cannot seek, so both the state and isPrepared are checked.
		if ((state == PlaybackState.Playing || state == PlaybackState.Paused) && isPrepared()) {
			player.seekTo(0);
			broadcastPosition();
		}
	}

	void processStopRequest() {
		if (state == PlaybackState.Stopped) {
			return;
		}
		handler.removeCallbacks(ticker);
		endStream();
		// A finished item keeps the 0 that onCompletion saved rather than its end position.
		if (isPrepared() && player.state != PlayerState.PLAYBACK_COMPLETED) {
			saveLastPosition(currentItem.getUri(), getPosition());
		}
		if (player != null) {
			player.release();
			player = null;
		}
		pendingSeek = -1;
		setState(PlaybackState.Stopped);
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(getNotificationId());
		// Focus is given up only while held, and audioFocus changes only if the helper confirms.
		if (audioFocus == AudioFocusState.Focused && audioFocusHelper != null && audioFocusHelper.abandonFocus()) {
			audioFocus = AudioFocusState.NoFocusNoDuck;
		}
		onPlaybackStopped();
		// Ends the started service; bound screens keep it alive until they unbind.
		stopSelf();
	}

	/**
	 * Plays the URL in the intent's data alone, as a playlist of one item; without one, the URL
	 * saved by saveLastUrl.
	 */
	void processUrlRequest(final Intent intent) {
		String url = intent.getDataString();
		if (url == null) {
			url = getPreferences().getString("lastUrl", null);
		}
		if (url == null) {
			onPlaybackError(getString(R.string.error_no_current_track));
			return;
		}
		// A one-item playlist built from single-element arrays, with the URL also as its title,
		// and index 0 current.
		setPlaylist(new PlaylistBuilder(url, getClass().getName()).setTitle(url).setCurrentIndex(0)
				.addTracks(new String[] {url}, new String[] {url}, new String[] {""}, new String[] {"remote"}).build());
		requestAudioFocus();
		playCurrentItem(-1);
	}

	@Override
	public void onPrepared(final MediaPlayer mediaPlayer) {
		setState(PlaybackState.Playing);
		// A pendingSeek of 0 or -1 both start at the beginning, so only positive positions seek.
		if (pendingSeek > 0) {
			player.seekTo(pendingSeek);
		}
		pendingSeek = -1;
		updateNotification(getNowPlayingText() + " (playing)");
		startPlayer();
	}

	/**
	 * At the end of a track the next item plays, as the playlist's repeat mode and play order
	 * choose it; playback stops after the last one.
	 */
	@Override
	public void onCompletion(final MediaPlayer mediaPlayer) {
		handler.removeCallbacks(ticker);
		// A finished item starts from the beginning next time.
		saveLastPosition(currentItem.getUri(), 0);
		onPlaybackCompleted();
		// With autoPlay off, a finished track stops the service even when more items follow.
		if (autoPlay && playlist != null && playlist.advance(ExpandMode.AUTOMATIC)) {
			playCurrentItem(-1);
		} else {
			processStopRequest();
		}
	}

	@Override
	public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
		if (streamConfig != null) {
			// The live stream's host tells whether the stream is offline; StreamErrorCallback
			// reports that or tries the stream once more.
			cancelStreamInfoRequest();
			// Any lookup in flight is cancelled first, so only this one answers.
			streamInfoTask = new RemoteTrackInfoTask(new StreamErrorCallback(this));
			streamInfoTask.execute(streamConfig.getUri());
		} else {
			onPlaybackError(getString(R.string.error_accessing_audio_file));
		}
		// Returning true marks the error handled, so MediaPlayer does not follow it with
		// onCompletion.
		return true;
	}

	@Override
	public void onFocusLost(final boolean temporaryLoss) {
		// A temporary loss allows ducking; a permanent one does not.
		audioFocus = temporaryLoss ? AudioFocusState.NoFocusCanDuck : AudioFocusState.NoFocusNoDuck;
		if (state == PlaybackState.Playing) {
			if (temporaryLoss) {
				// Ducking keeps playing at DUCK_VOLUME; a permanent loss pauses with
				// resumeOnFocusGain set.
				player.setVolume(DUCK_VOLUME, DUCK_VOLUME);
			} else {
				processPauseRequest(false);
			}
		}
	}

	@Override
	public void onFocusGained() {
		audioFocus = AudioFocusState.Focused;
		// Full volume comes back even while paused, when the wrapper allows it.
		if (player != null && player.isActionAllowed(PlayerAction.SET_VOLUME)) {
			player.setVolume(1.0f, 1.0f);
		}
		if (resumeOnFocusGain && state == PlaybackState.Paused) {
			resumeOnFocusGain = false;
			setState(PlaybackState.Playing);
			startPlayer();
		}
	}

	/**
	 * Called every TICK_INTERVAL while playing: tells the screens the position.
	 */
	void tick() {
		if (state == PlaybackState.Playing) {
			broadcastPosition();
			// The ticker reposts itself only while Playing, so any other state ends the loop until
			// startPlayer posts it again.
			handler.postDelayed(ticker, TICK_INTERVAL);
		}
	}

	/**
	 * Starts the prepared player at the volume the audio focus allows; without the focus it
	 * waits for onFocusGained.
	 */
	void startPlayer() {
		if (audioFocus == AudioFocusState.NoFocusNoDuck) {
			return;
		}
		// Under a duckable loss the player starts quiet, at 0.1 instead of 1.0.
		final float volume = audioFocus == AudioFocusState.NoFocusCanDuck ? DUCK_VOLUME : 1.0f;
		player.setVolume(volume, volume);
		// The start is skipped for a player already running, so repeat calls do not restart it.
		if (!player.isPlaying()) {
			player.start();
		}
		onPlaybackStarted();
		// Removing before posting keeps exactly one ticker loop.
		handler.removeCallbacks(ticker);
		handler.post(ticker);
	}

	void setState(final PlaybackState newState) {
		// Every call mirrors the state into the playlist and broadcasts it with the player type
		// and current item, even when the state is unchanged.
		state = newState;
		if (playlist != null) {
			playlist.setPlaybackState(newState);
		}
		final Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra("com.mivorio.dev232445.app294309.extra.STATE", newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		intent.putExtra("com.mivorio.dev232445.app294309.extra.CURRENT_ITEM", currentItem);
		sendBroadcast(intent);
	}

	void requestAudioFocus() {
		if (audioFocus != AudioFocusState.Focused && audioFocusHelper != null
				&& audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
			audioFocus = AudioFocusState.Focused;
		}
	}

	/**
	 * Separate ids keep an error notice from replacing the playback notification;
	 * processStopRequest cancels only the playback one.
	 */
	int getNotificationId() {
		return 3;
	}

	int getErrorNotificationId() {
		return 4;
	}

	/**
	 * Shows the text in the playback notification and tells the screens it changed.
	 */
	void updateNotification(final String text) {
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(getNotificationId(),
				buildNotification(text));
		sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
	}

	protected void onPlaybackStarted() {
	}

	protected void onPlaybackPaused() {
	}

	protected void onPlaybackStopped() {
	}

	protected void onPlaybackCompleted() {
	}

	/**
	 * Remembers the URL last played; processUrlRequest falls back to it.
	 */
	protected void saveLastUrl(final String url) {
		getPreferences().edit().putString("lastUrl", url).apply();
	}

	/**
	 * Keeps the position of the item in the cache, where the screens read it too, when they enable
	 * it.
	 */
	protected void saveLastPosition(final String url, final long position) {
		// Positions are kept only with useCache on and the cache service connected.
		if (useCache && cacheService != null) {
			cacheService.putInt(url, (int) position);
		}
	}

	/**
	 * Plays the playlist's current item from seekTo (milliseconds), or from its kept position when
	 * seekTo is -1.
	 */
	private void playCurrentItem(final int seekTo) {
		handler.removeCallbacks(ticker);
		endStream();
		// The outgoing item's position is saved unless nothing was loaded or it had finished; a
		// finished item already got 0.
		if (state != PlaybackState.Stopped && isPrepared() && player.state != PlayerState.PLAYBACK_COMPLETED) {
			saveLastPosition(currentItem.getUri(), getPosition());
		}
		currentItem = playlist.getCurrentItem();
		trackIndex = playlist.getCurrentIndex();
		// Example: seekTo 5000 starts at 5 s. With seekTo -1, a kept position of 0 starts at the
		// beginning, since onPrepared seeks only positive values.
		pendingSeek = seekTo >= 0 ? seekTo
				: (useCache && cacheService != null ? cacheService.getInt(currentItem.getUri()) : -1);
		final Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
		trackChanged.putExtra(EXTRA_TRACK_INDEX, trackIndex);
		sendBroadcast(trackChanged);
		// Remembered so processUrlRequest can replay it when asked without a URL.
		saveLastUrl(currentItem.getUri());
		// The listeners are set when the wrapper is created; later items call recreate on the same
		// wrapper instead of building a new one.
		if (player == null) {
			player = new MediaPlayerWrapper();
			player.userPreparedListener = this;
			player.userCompletionListener = this;
			player.userErrorListener = this;
		} else {
			player.recreate();
		}
		try {
			if (currentItem.isAsset()) {
				// Asset paths are relative to the playlist folder, as the screens open them.
				final String folder = playlist.getFolder();
				// Example: folder podcasts and uri ep1.mp3 open podcasts/ep1.mp3; with no folder,
				// the uri alone is opened.
				final AssetFileDescriptor asset = getAssets().openFd(folder != null && !"".equals(folder)
						? folder + "/" + currentItem.getUri() : currentItem.getUri());
				player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
				// The asset descriptor is closed once it has been handed to the player.
				asset.close();
			} else {
				// A downloaded copy, when present, is played instead of the network URL.
				final String copy = getCachedCopy(currentItem.getUri());
				player.setDataSource(copy != null ? copy : currentItem.getUri());
			}
			setState(PlaybackState.Preparing);
			updateNotification(getNowPlayingText() + " (loading)");
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			onPlaybackError(getString(R.string.error_accessing_audio_file));
			return;
		}
		// Stream tracking starts only after preparation is under way, so startStream sees the new
		// currentItem.
		if (currentItem.getTrackType() == StreamSource.STREAM) {
			startStream(currentItem.getUri());
		}
	}

	/**
	 * After the playlist moved: plays the new current item when something was playing, else only
	 * tells the screens the track changed.
	 */
	private void changeTrack() {
		// While stopped, only the index and item move and TRACK_CHANGED is sent; nothing is
		// prepared and saveLastUrl is not called.
		if (state != PlaybackState.Stopped) {
			playCurrentItem(-1);
		} else {
			trackIndex = playlist.getCurrentIndex();
			currentItem = playlist.getCurrentItem();
			final Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
			trackChanged.putExtra(EXTRA_TRACK_INDEX, trackIndex);
			sendBroadcast(trackChanged);
		}
	}

	/**
	 * Stops playback and reports the message: ERROR broadcast and error notification.
	 */
	void onPlaybackError(final String message) {
		handler.removeCallbacks(ticker);
		endStream();
		if (player != null) {
			player.release();
			player = null;
		}
		pendingSeek = -1;
		setState(PlaybackState.Stopped);
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(getErrorNotificationId(),
				buildNotification(message));
		final Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}

	/**
	 * The downloaded file of the URL when the cache holds one.
	 */
	private String getCachedCopy(final String url) {
		// Both the cached flag and a file on disk are needed; a flagged entry whose file is gone
		// falls back to streaming.
		if (cacheService != null && cacheService.isLoaded(url)) {
			final String path = cacheService.getString(url);
			if (new File(path).exists()) {
				return path;
			}
		}
		return null;
	}

	private void broadcastPosition() {
		final Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
		intent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", getPosition());
		intent.putExtra("com.mivorio.dev232445.app294309.extra.FILE", currentItem.getUri());
		sendBroadcast(intent);
	}

	private Notification buildNotification(final String text) {
		// From API 26 the builder needs the channel made in onCreate.
		final Notification.Builder builder = Build.VERSION.SDK_INT >= 26
				? new Notification.Builder(this, NOTIFICATION_CHANNEL) : new Notification.Builder(this);
		return builder.setSmallIcon(R.drawable.indicator_playing).setContentTitle(getString(R.string.app_name))
				.setContentText(text).build();
	}

	private SharedPreferences getPreferences() {
		return getSharedPreferences("com.mivorio.dev232445.app294309.AudioService", MODE_PRIVATE);
	}

	/** Milliseconds between two lookups of the song on air of the live stream playing. */
	static final long STREAM_INFO_DELAY = 30000;
	/** The same with the AUTO_REFRESH setting on (RefreshSettings). */
	static final long STREAM_INFO_DELAY_AUTO_REFRESH = 10000;

	/** The live stream being played, as the playlist holds it; null while none plays. */
	AudioItem streamConfig;
	/** Whether the live stream playing has had its one retry after an error. */
	boolean retried;
	/** Prepares the live stream playing again: its one retry (StreamErrorCallback posts it). */
	Runnable retryRunnable;
	/** The stream info lookup running for the live stream playing, if any. */
	private RemoteTrackInfoTask streamInfoTask;
	private final Runnable streamInfoRequest = new Runnable() {
		@Override
		public void run() {
			if (streamConfig != null) {
				streamInfoTask = new RemoteTrackInfoTask(new StreamLookupCallback(AudioService.this));
				streamInfoTask.execute(streamConfig.getUri());
			}
		}
	};

	/**
	 * The live stream at url (the current item, being prepared) starts: it gets one
	 * retry after an error, and its host is asked for the song on air at once and then every
	 * STREAM_INFO_DELAY (StreamLookupCallback).
	 */
	void startStream(final String url) {
		// While streamConfig is set, onError asks the host rather than failing at once, and
		// lookups keep running.
		streamConfig = currentItem;
		retried = false;
		retryRunnable = new PrepareStreamRunnable(this, url);
		scheduleStreamInfoRequest(currentItem.getId(), 0);
	}

	/**
	 * Prepares the player for the live stream at url anew; onPrepared starts it.
	 */
	void prepareStream(final String url) {
		player.recreate();
		try {
			player.setDataSource(url);
			setState(PlaybackState.Preparing);
			// The state was just set to Preparing, so the text reads "(loading)".
			updateNotification(buildNotification());
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			onPlaybackError(getString(R.string.error_accessing_audio_file));
		}
	}

	/**
	 * The live stream is tried once more (retryRunnable prepares it again); an error after that
	 * is reported.
	 */
	void retryPlayback() {
		retried = true;
	}

	/**
	 * Asks the host of the live stream playing for its stream info after delay milliseconds; a
	 * request for an item that is no longer the live stream playing is dropped.
	 */
	void scheduleStreamInfoRequest(final String id, final long delay) {
		// The id check keeps a lookup scheduled for an earlier stream from being posted after the
		// item changed.
		if (streamConfig != null && streamConfig.getId().equals(id)) {
			handler.postDelayed(streamInfoRequest, delay);
		}
	}

	/**
	 * Drops the pending stream info lookup, and the one running, so that none reports.
	 */
	void cancelStreamInfoRequest() {
		handler.removeCallbacks(streamInfoRequest);
		if (streamInfoTask != null) {
			streamInfoTask.cancel(true);
			streamInfoTask = null;
		}
	}

	/**
	 * The text of the playback notification for the item and state now, as the play, pause and
	 * load paths write it.
	 */
	String buildNotification() {
		// Example: a paused item titled Episode 1 gives "Episode 1 (paused)".
		return getNowPlayingText() + (state == PlaybackState.Paused ? " (paused)"
				: state == PlaybackState.Preparing ? " (loading)" : " (playing)");
	}

	/**
	 * Tells the screens, which control playback, the item now playing as it changed (its song on
	 * air): the STATE_CHANGED broadcast with the current item.
	 */
	void updateRemoteControl() {
		// The state does not change; the call is made only for its broadcast and playlist update.
		setState(state);
	}

	/**
	 * Called once ArtworkCallback has the tags of the item playing. Empty here.
	 */
	protected void onTrackDetailsLoaded() {
	}

	/**
	 * Ends the live stream's lookups and its pending retry: another item plays, or none.
	 */
	private void endStream() {
		cancelStreamInfoRequest();
		handler.removeCallbacks(retryRunnable);
		// Cleared last, so later errors are handled as for a normal file.
		streamConfig = null;
	}
}
