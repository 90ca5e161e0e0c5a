/*
 * Wraps an Android MediaPlayer and mirrors its lifecycle in a PlayerState field. Operations such
 * as start, pause and seekTo record the attempted action, test it with
 * PlayerAction.allowedIn(state) and throw IllegalStateException if it is refused, then call the
 * player and update state. Prepared, completion and error events reach state through the three
 * adapter classes, which then forward them to the user listeners. For a streamed path or URL, a
 * wall-clock estimate built from basePosition and playStartMillis stands in while the player
 * reports position 0. release() ends use of the player; recreate() builds a fresh one and resets
 * the source and clock fields.
 */
package com.mivorio.dev232445.app294309;

import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.IOException;

public final class MediaPlayerWrapper {
	
	/**
	 * Field initializers run before this body, so player and the three internal adapters already
	 * exist when they are attached here.
	 */
	MediaPlayerWrapper() {
		player.setOnPreparedListener(internalPreparedListener);
		player.setOnCompletionListener(internalCompletionListener);
		player.setOnErrorListener(internalErrorListener);
	}
	
	
	PlayerRef playerRef;
	
	private PlaybackCallback playbackCallback;
	private StateCallback stateCallback;
	
	/**
	 * Set together by the setDataSource overloads and cleared by recreate; isStreaming and
	 * isFileSource read dataSource only when the type is PATH_OR_URL.
	 */
	DataSourceType dataSourceType = DataSourceType.NONE;
	String dataSource = "";
	
	MediaPlayer player = new MediaPlayer();
	
	/**
	 * Package-visible so the adapter classes can forward events to them; when one is null, the
	 * event only changes state.
	 */
	MediaPlayer.OnErrorListener userErrorListener;
	MediaPlayer.OnCompletionListener userCompletionListener;
	MediaPlayer.OnPreparedListener userPreparedListener;
	
	private MediaPlayer.OnBufferingUpdateListener userBufferingListener;
	MediaPlayer.OnInfoListener userInfoListener;
	MediaPlayer.OnSeekCompleteListener userSeekCompleteListener;
	private MediaPlayer.OnVideoSizeChangedListener userVideoSizeListener;
	
	/**
	 * Kept as fields so recreate can attach the same adapters to each new MediaPlayer.
	 */
	private MediaPlayer.OnPreparedListener internalPreparedListener = new PreparedListenerAdapter(this);
	private MediaPlayer.OnCompletionListener internalCompletionListener = new CompletionListenerAdapter(this);
	private MediaPlayer.OnErrorListener internalErrorListener = new ErrorListenerAdapter(this);
	
	/**
	 * Volatile, so a write from one thread is seen by reads on any other.
	 */
	volatile PlayerState state = PlayerState.IDLE;
	volatile PlayerAction currentAction = PlayerAction.NONE;
	
	private final boolean isPreparing() {
		return state == PlayerState.PREPARING;
	}
	
	public final void recreate() {
		// A player still in PREPARING is handed to a new thread running PlayerReleaseTask;
		// otherwise it is released here, and a null player left by release() is skipped.
		if(isPreparing()) {
			// Have a background thread take ownership of releasing the old one.
			(new Thread(new PlayerReleaseTask(player))).start();
		}
		else if(player != null) {
			player.release();
		}
		// A new MediaPlayer has no listeners, so the internal adapters and any non-null user
		// listeners are attached again below.
		this.player = new MediaPlayer();
		setState(PlayerState.IDLE);
		currentAction = PlayerAction.NONE;
		if(this.playbackCallback != null) {
			// PlaybackCallback declares no methods to notify.
		}
		dataSourceType = DataSourceType.NONE;
		dataSource = "";
		playStartMillis = 0;
		basePosition = 0;
		player.setOnPreparedListener(internalPreparedListener);
		player.setOnCompletionListener(internalCompletionListener);
		player.setOnErrorListener(internalErrorListener);
		if(userBufferingListener != null) {
			player.setOnBufferingUpdateListener(userBufferingListener);
		}
		if(userInfoListener != null) {
			player.setOnInfoListener(userInfoListener);
		}
		if(userSeekCompleteListener != null) {
			player.setOnSeekCompleteListener(userSeekCompleteListener);
		}
		if(userVideoSizeListener != null) {
			player.setOnVideoSizeChangedListener(userVideoSizeListener);
		}
	}
	
	public final void setVolume(float leftChannel, float rightChannel) {
		setCurrentAction(PlayerAction.SET_VOLUME);
		if(!isActionAllowed(PlayerAction.SET_VOLUME)) {
			throw new IllegalStateException();
		}
		this.player.setVolume(leftChannel, rightChannel);
	}
	
	/**
	 * estimatingPosition is set from isStreaming() for a path or URL, false for a descriptor, and
	 * cleared by getCurrentPosition once a real position appears. basePosition holds the
	 * milliseconds played before the current run; playStartMillis is the wall-clock start of that
	 * run, or 0 when no run is active.
	 */
	boolean estimatingPosition;
	private long basePosition;
	long playStartMillis;
	
	public final void seekTo(int position) {
		setCurrentAction(PlayerAction.SEEK_TO);
		if(!isActionAllowed(PlayerAction.SEEK_TO)) {
			throw new IllegalStateException();
		}
		this.player.seekTo(position);
		// Restarts the estimate at the target: seeking to 30000 while STARTED gives basePosition
		// 30000 and a clock starting now; in any other state the clock stays off until start().
		if(estimatingPosition) {
			// Restart position counter.
			basePosition = position;
			playStartMillis = (state == PlayerState.STARTED) ? System.currentTimeMillis() : 0;
		}
	}
	
	/**
	 * The player operations call this before their permission check, so currentAction holds the
	 * attempted action even when the call then throws; an action whose isValid() is false is not
	 * recorded.
	 */
	final void setCurrentAction(PlayerAction action) {
		if(action.isValid()) {
			this.currentAction = action;
		}
		if(this.playbackCallback != null) {
			// PlaybackCallback declares no methods to notify.
		}
	}
	
	final void setState(PlayerState newState) {
		// Only a real change is applied; setting the current state again does nothing.
		if(newState != this.state) {
			if(this.stateCallback != null) {
				// StateCallback declares no methods to notify.
			}
			this.state = newState;
		}
	}
	
	public final void setDataSource(String path) throws IOException {
		setCurrentAction(PlayerAction.SET_DATA_SOURCE);
		// Only IDLE is accepted, and the check runs before the player is touched, so a refused
		// call leaves state unchanged.
		if(state != PlayerState.IDLE) {
			throw new IllegalStateException();
		}
	    // Each failure from the player sets ERROR before the same exception is rethrown to the
	    // caller.
	    try {
			this.player.setDataSource(path);
			dataSourceType = DataSourceType.PATH_OR_URL;
			this.dataSource = path;
			setState(PlayerState.INITIALIZED);
			// Must follow INITIALIZED, because isStreaming requires isInUsableState. That check
			// calls isPlaying, which also records IS_PLAYING as currentAction.
			estimatingPosition = isStreaming();
		}
		catch(IllegalArgumentException ex) {
			// Argument specified was not a valid data source.
			setState(PlayerState.ERROR);
			throw ex;
	    }
	    catch(IllegalStateException ex) {
			setState(PlayerState.ERROR);
	    	throw ex;
	    }
	    catch(IOException ex) {
	    	// Failed to open path or URL.
			setState(PlayerState.ERROR);
	    	throw ex;
	    }
	}
	
	public final void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
		setCurrentAction(PlayerAction.SET_DATA_SOURCE);
		if(state != PlayerState.IDLE) {
			throw new IllegalStateException();
		}
		try {
			this.player.setDataSource(fd, offset, length);
			dataSourceType = DataSourceType.FILE_DESCRIPTOR;
			this.dataSource = "";
			setState(PlayerState.INITIALIZED);
			// A descriptor source is never estimated, so getCurrentPosition reads the player
			// directly.
			estimatingPosition = false;
		}
		catch(IllegalArgumentException | IllegalStateException | IOException ex) {
			setState(PlayerState.ERROR);
			throw ex;
		}
	}
	
	public final void prepareAsync() {
		setCurrentAction(PlayerAction.PREPARE_ASYNC);
		if(!isActionAllowed(PlayerAction.PREPARE_ASYNC)) {
			throw new IllegalStateException();
		}
		// PREPARED follows from the prepared listener.
		setState(PlayerState.PREPARING);
		// State is already PREPARING here, so release() or recreate() during preparation hands the
		// player to a background thread; PreparedListenerAdapter later moves the state to
		// PREPARED.
		this.player.prepareAsync();
	}
	
	public final void start() {
		setCurrentAction(PlayerAction.START);
		if(!isActionAllowed(PlayerAction.START)) {
			throw new IllegalStateException();
		}
		this.player.start();
		// The clock starts only when none is running, so calling start() while already playing
		// keeps the current run; after a pause with basePosition 3500, the estimate goes on from
		// 3500.
		if(estimatingPosition && playStartMillis == 0) {
			// The clock runs again from the base position.
			playStartMillis = System.currentTimeMillis();
		}
		setState(PlayerState.STARTED);
	}
	
	public final void stop() {
		setCurrentAction(PlayerAction.STOP);
		if(!isActionAllowed(PlayerAction.STOP)) {
			throw new IllegalStateException();
		}
		this.player.stop();
		// Stopping discards the estimate entirely, unlike pause, which keeps the elapsed time.
		if(estimatingPosition) {
			playStartMillis = 0; // Not playing, we want no clock ticking.
			basePosition = 0;
		}
		setState(PlayerState.STOPPED);
	}
	
	public final int getDuration() {
		setCurrentAction(PlayerAction.GET_DURATION);
		// Returns 0 instead of throwing when the action is not allowed in the current state.
		return isActionAllowed(PlayerAction.GET_DURATION) ? this.player.getDuration() : 0;
	}
	
	public final void setLooping(boolean loop) {
		setCurrentAction(PlayerAction.SET_LOOPING);
		if(!isActionAllowed(PlayerAction.SET_LOOPING)) {
			throw new IllegalStateException();
		}
		this.player.setLooping(loop);
	}
	
	public final boolean isInUsableState() {
		// STARTED is not listed, so a started player counts as usable only through isPlaying(),
		// which also overwrites currentAction.
		return isPlaying() || isPaused() ||
				(state == PlayerState.INITIALIZED) || (state == PlayerState.PREPARING) ||
				(state == PlayerState.PREPARED) || (state == PlayerState.PLAYBACK_COMPLETED);
	}
	
	public final boolean isActionAllowed(PlayerAction action) {
		return action.allowedIn(state);
	}
	
	public final boolean isStreaming() {
		if(isInUsableState() && dataSourceType == DataSourceType.PATH_OR_URL) {
			String path = dataSource;
			if(path != null) {
				if(	(path.length() > 4 && "http:".equalsIgnoreCase(path.substring(0, 5))) ||
					(path.length() > 5 && "https:".equalsIgnoreCase(path.substring(0, 6))) ||
					(path.length() > 4 && "rtsp:".equalsIgnoreCase(path.substring(0, 5)))) {
					return true;
				}
			}
		}
		return false;
	}
	
	public final boolean isFileSource() {
		if(isInUsableState() && dataSourceType == DataSourceType.PATH_OR_URL) {
			String path = dataSource;
			if(dataSource != null && path.length() > 4 && "file:".equalsIgnoreCase(path.substring(0, 5))) {
				return true;
			}
		}
		return false;
	}

	public final boolean isPlaying() {
		setCurrentAction(PlayerAction.IS_PLAYING);
		// Returns false rather than throwing when IS_PLAYING is not allowed in the current state.
		return (isActionAllowed(PlayerAction.IS_PLAYING)) ? this.player.isPlaying() : false;
	}
	
	public final boolean isPaused() {
		return state == PlayerState.PAUSED;
	}
	
	public final void pause() {
		setCurrentAction(PlayerAction.PAUSE);
	    if(!isActionAllowed(PlayerAction.PAUSE)) {
	    	throw new IllegalStateException();
	    }
		this.player.pause();
		// Folds the running time into basePosition: a run started at wall clock 10000 and paused
		// at 13500 adds 3500, and then the clock stops until start().
		if(estimatingPosition && playStartMillis > 0) {
			basePosition += System.currentTimeMillis() - playStartMillis;
			playStartMillis = 0; // Not playing, we want no clock ticking.
		}
		setState(PlayerState.PAUSED);
	}
	
	public final void reset() {
		setCurrentAction(PlayerAction.RESET);
		// No permission check is made; after the player reset, the clock fields are cleared and
		// the state returns to IDLE.
		this.player.reset();
		if(estimatingPosition) {
			playStartMillis = 0; // Not playing, we want no clock ticking.
			basePosition = 0;
		}
		setState(PlayerState.IDLE);
	}
	
	/**
	 * Releases the wrapped MediaPlayer. While it is still preparing, the release happens on a
	 *   background thread. Afterwards the MediaPlayer reference is set to null.
	 */
    public synchronized final void release() {
    	// Captured before RELEASING is set, because afterwards isPreparing() would be false and
    	// the preparing player would be released inline.
    	final boolean asyncDispose = isPreparing();
		setCurrentAction(PlayerAction.RELEASE);
		setState(PlayerState.RELEASING);
		if(asyncDispose) {
			// Have a background thread take ownership of releasing the old one.
			(new Thread(new PlayerReleaseTask(this.player))).start();
		}
		else {
			this.player.release();
		}
    	setState(PlayerState.RELEASED);
		// recreate() checks for this null before it releases the player.
		this.player = null;
    }
	
	public final int getCurrentPosition() {
		int currentPosition;
		setCurrentAction(PlayerAction.GET_CURRENT_POSITION);
		if(isActionAllowed(PlayerAction.GET_CURRENT_POSITION)) {
			// While estimating, a reported 0 is replaced by basePosition plus the time since
			// playStartMillis. For example, base 3500, clock started at 20000 and now 21000 gives
			// 4500; with no clock running the result is basePosition; with both at zero it is the
			// player's 0.
			if(estimatingPosition) {
				currentPosition = this.player.getCurrentPosition();
				if(currentPosition == 0) {
					// The player reports no position; estimate it from the base position and the play clock.
					if(basePosition > 0 || playStartMillis > 0) {
						currentPosition = (int) ((playStartMillis > 0)
								? (basePosition + (System.currentTimeMillis() - playStartMillis))
								: basePosition);
					}
				}
				else {
					// A real position is available, so stop estimating.
					basePosition = 0;
					playStartMillis = 0;
					estimatingPosition = false;
				}
			}
			else {
				currentPosition = this.player.getCurrentPosition();
			}
		}
		else {
			// The action is not allowed in this state, so 0 is reported instead of throwing.
			currentPosition = 0;
		}
		return currentPosition;
	}
}
