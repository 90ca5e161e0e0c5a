/*
 * Shows one episode of a Playlist and lets the user play, pause, stream, download, cancel or
 * delete it. onStart binds AudioService for playback and AudioCacheService for downloads and
 * stored positions, and registers three broadcast receivers; onStop saves the cache, unbinds and
 * unregisters, so both services and receivers are live only between those two calls. loadTrack
 * fills the views for one playlist index, and startPlayback chooses between playing a local or
 * cached file, streaming, or starting a download. Seek positions are stored in the cache under
 * each track URI, so progress is restored when an episode is shown again. Views are looked up
 * lazily and kept in fields.
 */
package com.mivorio.dev232445.app294309;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.Date;
import android.content.BroadcastReceiver;

public class Podcast6525_Episode extends SherlockActivity {
	/**
	 * Posts the delayed status refresh that follows a DELETED cache broadcast.
	 */
	final Handler handler = new Handler();

	/**
	 * The options menu items below are captured in onCreateOptionsMenu and stay null until then,
	 * which is why every visibility update checks them first.
	 */
	private MenuItem gotoTrackItem = null;
	private MenuItem downloadItem = null;
	private MenuItem cancelDownloadItem = null;
	private MenuItem deleteItem = null;
	private ImageButton playButton = null;
	private ImageButton pauseButton = null;
	private View buttonsLayout = null;
	/**
	 * Each receiver is non-null exactly while it is registered: onStart creates and registers it,
	 * and onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver stateReceiver = null;
	private FileDownloaderReceiver downloaderReceiver = null;
	private AudioCacheServiceReceiver cacheReceiver = null;
	/**
	 * Package-visible so the receivers can look it up lazily and show or hide the download bar.
	 */
	ProgressBar downloadProgress = null;
	private TextView statusText = null;
	/**
	 * Cleared in onStop so a later access finds the view again; read it through getSeekBar when it
	 * may be null.
	 */
	SeekBar seekBar = null;
	private ImageView backgroundImage = null;
	TextView currentTimeText = null;
	private TextView totalTimeText = null;

	/**
	 * -1 means the theme index has not been looked up yet; onCreate fills it once.
	 */
	int themeIndex = -1;
	/**
	 * Arrives as a Parcelable extra named "PLAYLIST", from onStart or onNewIntent.
	 */
	Playlist playlist = null;
	/**
	 * Index of the episode on screen, or -1 before any track is loaded; it is saved under "Track"
	 * across recreation.
	 */
	int currentTrack = -1;

	/**
	 * While false, onCreateOptionsMenu removes the share item instead of building share text.
	 */
	private boolean shareEnabled = false;

	/**
	 * Non-null only while bound; onStop sets it back to null, so callers check it before each use.
	 */
	AudioService audioService = null;
	boolean serviceBound = false;
	/**
	 * Set before bindService so onStart does not issue a second bind request while one is already
	 * pending; onStop clears it with serviceBound.
	 */
	private boolean serviceBinding = false;

	/**
	 * Same binding rules as audioService: null outside the bound period, with cacheBinding
	 * guarding against duplicate bind requests.
	 */
	AudioCacheService audioCache = null;
	boolean cacheBound = false;
	private boolean cacheBinding = false;

	/**
	 * Default until onStart reads the preferred mode; STREAM lets startPlayback stream uncached
	 * tracks instead of downloading them.
	 */
	PlayMode playMode = PlayMode.STREAM;
	boolean hasPendingStart;

	/**
	 * updatePlayButtons puts playListener on the buttons layout while nothing plays and
	 * pauseListener while playing, so a tap on the layout toggles playback.
	 */
	private ToggleClickListener playListener = new ToggleClickListener(this, (byte) 0);
	private PlayClickListener3 pauseListener = new PlayClickListener3(this, (byte) 0);
	private ServiceConnection audioConnection = new AudioServiceConnection5(this);
	private ServiceConnection cacheConnection = new AudioCacheConnection(this);
	/**
	 * Runs through SpinnerTicker; startSpinner and stopSpinner drive it when playback pauses and
	 * resumes.
	 */
	private ProgressSpinner spinner = new ProgressSpinner(new SpinnerTicker(this));

	/**
	 * updateSeekBar posts this on the seek bar one second later whenever the service reports that
	 * it is playing.
	 */
	Runnable positionUpdater = new EpisodeProgressUpdater3(this);

	public Podcast6525_Episode()
	{
		super();
	}

	/**
	 * Finds the seek bar on first use and after onStop has cleared the field; returns null if the
	 * layout has no such view.
	 */
	final SeekBar getSeekBar()
	{
		if (this.seekBar == null)
		{
			this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * Returns the cache state for uri, or dflt when no cache is bound or the cache reports NONE.
	 * For example, with a bound cache that reports DOWNLOADED, resolveState(uri, PLAYING) gives
	 * DOWNLOADED, so the status names the stored copy; with NONE it gives PLAYING.
	 */
	final CacheState resolveState(String uri, CacheState dflt)
	{
		CacheState cs = dflt;

		if (this.audioCache != null)
		{
			cs = this.audioCache.getState(uri);
		}

		if (cs == CacheState.NONE)
		{
			cs = dflt;
		}

		return cs;
	}

	/**
	 * Shows the item at index: title, position in the list, relative date, description, cache
	 * status, duration and stored progress, then aligns the buttons, spinner and status with the
	 * bound service. Nothing changes, and currentTrack keeps its old value, when there is no
	 * playlist or no item at index.
	 */
	void loadTrack(int index)
	{
		if (this.playlist != null)
		{
			AudioItem item = this.playlist.getItem(index);
			if (item != null)
			{
				// Set before the helpers below run, because getCurrentUri and the status and menu
				// updates all read currentTrack.
				this.currentTrack = index;

				String name = item.getTitle();
				String contents = item.getDescription();
				String artists = "";
				String updateDate = "";

				if (item.getDate() != null &&
						item.getDate().length() > 0)
				{
					// Parsed dates become an abbreviated relative span rounded to minutes against
					// the present time; a date string the parser rejects is shown as it is.
					Date dt = DateParser.parse(item.getDate());

					Date now = new Date();
					if (dt != null)
					{
						updateDate = DateUtils.getRelativeTimeSpanString(dt.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
					}
					else
					{
						updateDate = item.getDate();
					}
				}

				TextView txt = null;

				txt = (TextView)this.findViewById(R.id.title_text);
				if (txt != null)
				{
					txt.setText(name);
				}

				txt = (TextView)this.findViewById(R.id.track_text);
				String trackText = "";
				if (this.currentTrack != -1 &&
						this.playlist != null)
				{
					// Shows the 1-based position: index 2 of a 10-item playlist passes 3 and 10 to
					// the x_of_y string.
					trackText = getString(R.string.x_of_y, this.currentTrack + 1, playlist.size());
					if (txt != null)
					{
						txt.setText(trackText);
						txt.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (txt != null)
					{
						txt.setVisibility(View.GONE);
					}
				}

				txt = (TextView)this.findViewById(R.id.date_text);
				if (updateDate != null &&
						updateDate.length() > 0)
				{
					if (txt != null)
					{
						txt.setText(updateDate);
						txt.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (txt != null)
					{
						txt.setVisibility(View.GONE);
					}
				}

				txt = (TextView)this.findViewById(R.id.description_text);
				if (txt != null)
				{
					if (contents != null)
					{
						txt.setText(contents);
					}
					else
					{
						// A null description shows the no_description text, while an empty one is
						// shown as empty.
						txt.setText(getString(R.string.no_description));
					}
				}

				TextView hdr = (TextView)this.findViewById(R.id.artist_heading);
				View hdrLine = (View)this.findViewById(R.id.artist_line);
				TextView content = (TextView)this.findViewById(R.id.artist_text);
				if (artists.length() > 0)
				{
					if (hdr != null)
					{
						hdr.setVisibility(View.VISIBLE);
					}
					if (hdrLine != null)
					{
						hdrLine.setVisibility(View.VISIBLE);
					}
					if (content != null)
					{
						content.setText(artists);
						content.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (hdr != null)
					{
						hdr.setVisibility(View.GONE);
					}
					if (hdrLine != null)
					{
						hdrLine.setVisibility(View.GONE);
					}
					if (content != null)
					{
						content.setVisibility(View.GONE);
					}
				}

				// Sets the status from the cache first; if the service is bound, the block below
				// overwrites it with the playback state.
				this.updateCacheState(item.getUri());

				if (item.getDuration() > 0)
				{
					// The item duration is in seconds while seek positions are in milliseconds, so
					// 90 seconds gives a seek bar maximum of 90000.
					this.setTotalTimeText(FormatUtils.formatDuration(item.getDuration()));
					if (this.getSeekBar() != null)
					{
						SeekBar bar = (SeekBar)this.getSeekBar();
						bar.setMax(item.getDuration() * 1000);
					}
				}
				// Restores the stored position for this URI, or resets the bar to 0:00 when none
				// is stored.
				this.updateProgressFromCache(item.getUri());

				this.updateGotoItem();
				this.updateMenuItems();

				if (this.audioService != null)
				{
					this.updatePlayButtons(this.audioService.isPlaying());

					PlaybackState state = this.audioService.getState();
					// Mirrors AudioServiceReceiver's STATE_CHANGED handling so that a freshly
					// loaded track shows the same state a broadcast would set.
					if (state == PlaybackState.Playing)
					{
						this.updateSeekBar();
						this.stopSpinner();
						// While playing, a cache state such as DOWNLOADED or STREAMING is shown
						// instead of the plain PLAYING label.
						this.setStatus(this.resolveState(this.getCurrentUri(), CacheState.PLAYING));
					}
					else if (state == PlaybackState.Paused)
					{
						this.startSpinner();
						this.setStatus(CacheState.PAUSED);
					}
					else if (state == PlaybackState.Stopped)
					{
						this.resetProgress();
						this.stopSpinner();
						this.setStatus(this.resolveState(this.getCurrentUri(), CacheState.STOPPED));
					}
					else if (state == PlaybackState.Preparing)
					{
						this.stopSpinner();
						if (this.playlist != null)
						{
							AudioItem track = this.playlist.getItem(this.currentTrack);
							// Shows "buffering" only when the audio must come over the network:
							// the track is downloadable and there is either no cache bound or no
							// stored copy.
							if (track != null &&
									track.isDownloadable() &&
									(this.audioCache == null ||
									!this.audioCache.isLoaded(track.getUri())))
							{
								this.setStatusText(getString(R.string.buffering));
							}
						}
					}
				}

				String bottomBarText = "Podcast (" + ThemeHelper.getThemeName(this, this.themeIndex) + ")";
			}
		}
	}

	/**
	 * Starts the service so playback does not depend on this activity's binding, then binds if not
	 * yet bound. If it is already bound, the seek bar is refreshed at once.
	 */
	void startAudioService(Intent intent)
	{
		this.startService(intent);

		if (!this.serviceBound)
		{
			this.serviceBinding = true;

			this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			this.updateSeekBar();
		}
	}

	/**
	 * Adds an item only when its id is not yet in the menu, so repeated calls never create
	 * duplicates.
	 */
	private static void addMenuItem(ContextMenu menu, int itemID, int titleID)
	{
		if (menu.findItem(itemID) == null)
		{
			menu.add(Menu.NONE, itemID, Menu.NONE, titleID);
		}
	}

	/**
	 * STOPPED and READY blank the status line; every other state shows its own label.
	 */
	void setStatus(CacheState cs)
	{
		if (this.statusText == null)
		{
			this.statusText = (TextView)this.findViewById(R.id.status_text);
		}

		if (this.statusText != null)
		{
			if (cs == CacheState.STOPPED ||
					cs == CacheState.READY)
			{
				this.statusText.setText("");
			}
			else
			{
				this.statusText.setText(cs.getLabel(this));
			}
		}
	}

	/**
	 * Plays the current track in one of three ways. Local files and assets play directly.
	 * Downloadable tracks that are not live streams play from the cache when loaded; otherwise
	 * they stream when pm is STREAM, or start a download when the cache allows one. In any other
	 * case, such as a live stream or a remote track that cannot be downloaded, this method sends
	 * no play request. Nothing happens when currentTrack is not a valid playlist index.
	 */
	void startPlayback(PlayMode pm)
	{
		if (this.playlist != null &&
				this.playlist.isValidIndex(this.currentTrack))
		{
			if (this.audioService != null)
			{
				// The service gets the playlist and is prepared with autoplay before the PLAY
				// intent is sent, so the TRACK_INDEX extra refers to this playlist.
				this.audioService.setPlaylist(this.playlist);
				this.audioService.prepare();
				this.audioService.setAutoPlay(true);
			}

			AudioItem track = this.playlist.getItem(this.currentTrack);
			if (track != null)
			{
				if (track.isLocalFile() ||
					track.isAsset())
				{
					Intent svc = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
					svc.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", this.currentTrack);
					svc.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);

					// The seek bar progress is sent as the start position in milliseconds and also
					// written to the cache, so the same point is restored if the episode is shown
					// again.
					int position = this.getSeekPosition();
					svc.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", position);
					if (this.audioCache != null)
					{
						this.audioCache.putInt(track.getUri(), position);
					}

					this.setStatus(CacheState.PLAYING);

					this.startAudioService(svc);
				}
				else if (!track.getTrackType().isLiveStream() &&
						track.isDownloadable())
				{
					if (this.audioCache != null)
					{
						if (this.audioCache.isLoaded(track.getUri()))
						{
							Intent svc = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
							svc.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", this.currentTrack);
							svc.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);

							int position = this.getSeekPosition();
							svc.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", position);
							this.audioCache.putInt(track.getUri(), position);

							// Shows STREAMING when the service is already streaming this same URI,
							// and PLAYING otherwise.
							if (this.audioService != null &&
									this.isCurrentUri(this.audioService.getCurrentItem().getUri()) &&
									this.audioService.isStreaming())
							{
								this.setStatus(CacheState.STREAMING);
							}
							else
							{
								this.setStatus(CacheState.PLAYING);
							}

							this.startAudioService(svc);
						}
						else
						{
							// Stream track if it's not cached, if PlayMode is PlayMode.STREAM.
							if (pm == PlayMode.STREAM)
							{
								Intent svc = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
								svc.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", this.currentTrack);
								svc.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);

								int position = this.getSeekPosition();
								svc.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", position);
								this.audioCache.putInt(track.getUri(), position);

								// This is the reverse of the cached case: PLAYING only when the
								// service already plays this URI from the cache, and STREAMING
								// otherwise.
								if (this.audioService != null &&
										this.isCurrentUri(this.audioService.getCurrentItem().getUri()) &&
										this.audioService.isPlayingFromCache())
								{
									this.setStatus(CacheState.PLAYING);
								}
								else
								{
									this.setStatus(CacheState.STREAMING);
								}

								this.startAudioService(svc);
							}
							else if (this.isDownloadable(track.getUri()))
							{
								String uri = track.getUri();
								if (uri != null &&
										uri.length() > 0)
								{
									if (StorageUtils.isExternalStorageAvailable())
									{
										// The current position is stored before the download
										// starts, so playback after the download resumes from the
										// same point.
										this.audioCache.putInt(track.getUri(), this.getSeekPosition());
										// The two flags passed here match the "download and play"
										// context action in onContextItemSelected.
										if (!this.audioCache.download(uri, false, true))
										{
											Toast.makeText(this, "Error: unable start download.", Toast.LENGTH_LONG).show();
										}
									}
									else
									{
										Toast.makeText(this, "Error: external storage not available (no SD card).", Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
					else
					{
						Toast.makeText(this, "Error: unable to access cache.", Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Shows exactly one of the play and pause buttons and points the buttons layout's click
	 * listener at the matching action.
	 */
	void updatePlayButtons(boolean isPlaying)
	{
		if (this.playButton == null)
		{
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if (this.buttonsLayout == null)
		{
			this.buttonsLayout = this.findViewById(R.id.buttons);
		}

		if (this.buttonsLayout != null)
		{
			this.buttonsLayout.setOnClickListener(isPlaying ? this.pauseListener : this.playListener);
		}

		if (this.playButton != null)
		{
			this.playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (this.pauseButton != null)
		{
			this.pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * False when no cache is bound. Otherwise true unless the URI is queued, downloading,
	 * downloaded or playing, so NONE, ERROR or CANCELLED allow a new download.
	 */
	private boolean isDownloadable(String uri)
	{
		boolean ok = false;

		if (this.audioCache != null)
		{
			CacheState state = this.audioCache.getState(uri);
			ok = (state != CacheState.QUEUED &&
					state != CacheState.DOWNLOADING &&
					state != CacheState.DOWNLOADED &&
					state != CacheState.PLAYING);
		}

		return ok;
	}

	/**
	 * True whenever the bound service holds a playlist matching this one, whatever its track index
	 * or playback state.
	 */
	private boolean isCurrentTrackPlaying()
	{
		return this.audioService != null &&
				this.playlist != null &&
				this.playlist.matches(this.audioService.getPlaylist());
	}

	/**
	 * True only for QUEUED or DOWNLOADING, and false when no cache is bound.
	 */
	private boolean isDownloading(String uri)
	{
		boolean ok = false;

		if (this.audioCache != null)
		{
			CacheState state = this.audioCache.getState(uri);
			ok = (state == CacheState.QUEUED ||
					state == CacheState.DOWNLOADING);
		}

		return ok;
	}

	/**
	 * Stricter than isCurrentTrackPlaying: the service must also be on the displayed track. It is
	 * false when no service is bound, which protects the audioService calls that follow it in
	 * onCreateContextMenu.
	 */
	private boolean isCurrentTrackActive()
	{
		return this.audioService != null &&
				this.playlist != null &&
				this.playlist.matches(this.audioService.getPlaylist()) &&
				this.audioService.getTrackIndex() == this.currentTrack;
	}

	/**
	 * A null or empty uri never matches, so the "" that getCurrentUri returns without a track
	 * never counts as current.
	 */
	final boolean isCurrentUri(String uri)
	{
		return uri != null && uri.length() > 0 && uri.equals(this.getCurrentUri());
	}

	/**
	 * Acts only when the service is on the displayed track of this playlist. The cache records
	 * PAUSED before the PAUSE intent goes out, so status lookups see the pause even before the
	 * service broadcasts it.
	 */
	final void pausePlayback()
	{
		if (this.audioService != null &&
				this.playlist != null &&
				(this.playlist.matches(this.audioService.getPlaylist()) &&
				this.audioService.getTrackIndex() == this.currentTrack))
		{
			if (this.audioCache != null)
			{
				this.audioCache.putState(this.getCurrentUri(), CacheState.PAUSED);
			}

			Intent svc = new Intent("com.mivorio.dev232445.app294309.audio.action.PAUSE", null, this, AudioService.class);
			this.startService(svc);
		}
	}

	final void setStatusText(String text)
	{
		if (this.statusText == null)
		{
			this.statusText = (TextView)this.findViewById(R.id.status_text);
		}
		if (this.statusText != null)
		{
			this.statusText.setText(text);
		}
	}

	/**
	 * Progress in milliseconds, or 0 when the seek bar cannot be found.
	 */
	private int getSeekPosition()
	{
		int position = 0;

		if (this.getSeekBar() != null)
		{
			position = this.seekBar.getProgress();
		}

		return position;
	}

	/**
	 * Does nothing when no cache is bound, so the previous status text stays on screen.
	 */
	final void updateCacheState(String uri)
	{
		if (this.audioCache != null)
		{
			CacheState state = this.audioCache.getState(uri);
			this.setStatus(state);
		}
	}

	/**
	 * Returns "" without a playlist or when the playlist has no item at currentTrack.
	 */
	final String getCurrentUri()
	{
		AudioItem item = this.playlist != null ? this.playlist.getItem(this.currentTrack) : null;
		return item != null ? item.getUri() : "";
	}

	/**
	 * Positions of 0 or less reset the bar and time text to the start.
	 */
	final void updateProgressFromCache(String uri)
	{
		if (this.audioCache != null)
		{
			int pos = this.audioCache.getInt(uri);
			if (pos > 0)
			{
				if (this.getSeekBar() != null)
				{
					this.seekBar.setProgress(pos);
					this.setCurrentTimeText(FormatUtils.formatDurationMillis(pos));
				}
			}
			else
			{
				this.resetProgress();
			}
		}
	}

	/**
	 * The goto item is shown when the service plays this playlist and the playlist's current index
	 * differs from the track on screen. For example, with the service on index 4 while index 2 is
	 * shown, it becomes visible. The menu is rebuilt only when visibility actually changes.
	 */
	final void updateGotoItem()
	{
		if (this.gotoTrackItem != null)
		{
			boolean oldVisible = this.gotoTrackItem.isVisible();
			boolean visible = (this.audioService != null &&
					this.currentTrack != -1 &&
					this.isCurrentTrackPlaying() &&
					!(this.playlist != null &&
					this.playlist.getCurrentIndex() == this.currentTrack));

			if (oldVisible != visible)
			{
				this.gotoTrackItem.setVisible(visible);
				this.invalidateOptionsMenu();
			}
		}
	}

	private void setTotalTimeText(String text)
	{
		if (this.totalTimeText == null)
		{
			this.totalTimeText = (TextView)this.findViewById(R.id.time_total);
		}
		if (this.totalTimeText != null)
		{
			this.totalTimeText.setText(text);
		}
	}

	/**
	 * Recomputes download, cancel and delete visibility from the cache and rebuilds the menu only
	 * if at least one item changed. With no cache or no playlist, all three are hidden.
	 */
	final void updateMenuItems()
	{
		boolean changed = false;

		if (this.audioCache != null &&
				this.playlist != null)
		{
			String uri = this.getCurrentUri();
			AudioItem track = this.playlist.getItem(this.currentTrack);

			// Download and cancel only make sense for a downloadable track without a stored copy;
			// delete requires the opposite.
			boolean menuVisible = (track != null && track.isDownloadable() && !this.audioCache.isLoaded(uri));

			if (this.downloadItem != null)
			{
				boolean oldVisible = this.downloadItem.isVisible();
				boolean newVisible = menuVisible && this.isDownloadable(uri);

				if (oldVisible != newVisible)
				{
					this.downloadItem.setVisible(newVisible);
					changed = true;
				}
			}

			if (this.cancelDownloadItem != null)
			{
				boolean oldVisible = this.cancelDownloadItem.isVisible();
				// Visible only while the cache reports DOWNLOADING, not QUEUED.
				boolean newVisible = (menuVisible && this.audioCache != null && this.audioCache.getState(uri) == CacheState.DOWNLOADING);

				if (oldVisible != newVisible)
				{
					this.cancelDownloadItem.setVisible(newVisible);
					changed = true;
				}
			}

			if (this.deleteItem != null)
			{
				boolean oldVisible = this.deleteItem.isVisible();
				boolean newVisible = track != null && track.isDownloadable() && this.audioCache.isLoaded(this.getCurrentUri());

				if (oldVisible != newVisible)
				{
					this.deleteItem.setVisible(newVisible);
					changed = true;
				}
			}
		}
		else
		{
			if (this.downloadItem != null &&
					this.downloadItem.isVisible())
			{
				this.downloadItem.setVisible(false);
				changed = true;
			}

			if (this.cancelDownloadItem != null &&
					this.cancelDownloadItem.isVisible())
			{
				this.cancelDownloadItem.setVisible(false);
				changed = true;
			}

			if (this.deleteItem != null &&
					this.deleteItem.isVisible())
			{
				this.deleteItem.setVisible(false);
				changed = true;
			}
		}

		if (changed)
		{
			this.invalidateOptionsMenu();
		}
	}

	final void setCurrentTimeText(String text)
	{
		if (this.currentTimeText == null)
		{
			this.currentTimeText = (TextView)this.findViewById(R.id.time_current);
		}
		if (this.currentTimeText != null)
		{
			this.currentTimeText.setText(text);
		}
	}

	final void resetProgress()
	{
		if (this.seekBar == null)
		{
			this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null)
		{
			this.seekBar.setProgress(0);
		}
		this.setCurrentTimeText("0:00");
	}

	/**
	 * Always re-finds the seek bar, then syncs it with the service when the service is prepared on
	 * the displayed track: maximum, position, time texts and a one-second position update while
	 * playing. In every other case it restores the position stored in the cache. A new seek
	 * listener is installed on each call.
	 */
	final void updateSeekBar()
	{
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (this.seekBar != null &&
				this.audioService != null)
		{
			boolean sameTrack = false;

			if (this.playlist != null &&
					this.playlist.matches(this.audioService.getPlaylist()) &&
					audioService.getTrackIndex() == currentTrack)
			{
				sameTrack = true;
			}

			if (this.audioService.isPrepared() &&
					sameTrack)
			{
				// Here the maximum is the service's duration in milliseconds, replacing the
				// duration-based value loadTrack set.
				seekBar.setMax(this.audioService.getDuration());

				int pos = this.audioService.getPosition();
				if (pos > 0)
				{
					this.seekBar.setProgress(pos);
					this.setCurrentTimeText(FormatUtils.formatDurationMillis(pos));
				}
				else
				{
					this.seekBar.setProgress(0);
					this.setCurrentTimeText("0:00");
				}

				int dur = this.audioService.getDuration();
				if (dur > 0)
				{
					this.setTotalTimeText(FormatUtils.formatDurationMillis(dur));
				}
				else
				{
					this.setTotalTimeText("0:00");
				}

				if (this.audioService.isPlaying())
				{
					this.seekBar.postDelayed(this.positionUpdater, 1000);
				}
			}
			else
			{
				AudioItem track = (this.playlist != null) ? this.playlist.getItem(this.currentTrack) : null;

				if (this.audioCache != null &&
						track != null)
				{
					int pos = this.audioCache.getInt(track.getUri());
					if (pos > 0)
					{
						this.seekBar.setProgress(pos);
						this.setCurrentTimeText(FormatUtils.formatDurationMillis(pos));
					}
					else
					{
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}
				}
				else
				{
					// Without a cache or a track, only the bar is reset and the time text keeps
					// whatever it showed.
					this.seekBar.setProgress(0);
				}
			}
			seekBar.setOnSeekBarChangeListener(new Episode6525SeekListener(this));

			// The pause button appears only when the service is playing and is on this track;
			// playback of another track shows play.
			this.updatePlayButtons(!this.audioService.isPlaying() ? false : sameTrack);
		}
	}

	final void startSpinner()
	{
		if (this.spinner != null)
		{
			this.spinner.start();
		}
	}

	/**
	 * Makes the current time text visible again. Does nothing until currentTimeText has been
	 * looked up by setCurrentTimeText.
	 */
	final void stopSpinner()
	{
		if (this.spinner != null &&
			this.currentTimeText != null)
		{
			this.spinner.stop();
			this.currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed()
	{
		// Reports to the tracker and finishes the activity directly.
		ActivityTracker.onBackPressed(this);
		super.finish();
	}

	/**
	 * Handles the ids 11 to 19 that onCreateContextMenu adds. When no cache is bound, download and
	 * delete go to AudioCacheService as intents instead of direct calls.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
		// 11 downloads with autoplay, so the DOWNLOADED broadcast then starts playback; 12
		// downloads without it.
		case 11:
			if (this.audioCache != null)
			{
				this.audioCache.download(this.getCurrentUri(), false, true);
			}
			else
			{
				Intent svc = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
				svc.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", this.getCurrentUri());
				svc.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", true);

				this.startService(svc);
			}
			break;

		case 12:
			if (this.audioCache != null)
			{
				this.audioCache.download(this.getCurrentUri(), false, false);
			}
			else
			{
				Intent svc = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
				svc.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", this.getCurrentUri());
				svc.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);

				this.startService(svc);
			}
			break;

		case 13:
			if (this.audioCache != null)
			{
				this.audioCache.cancelDownload(this.getCurrentUri());
			}
			break;

		case 19:
			if (this.audioCache != null)
			{
				this.audioCache.deleteItem(this.getCurrentUri());
			}
			else
			{
				Intent svc = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this, AudioCacheService.class);
				svc.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", this.getCurrentUri());

				this.startService(svc);
			}
			break;

		case 14:
			this.startPlayback(PlayMode.STREAM);
			break;

		case 15:
			// 14 always streams, while 15 uses the preferred play mode, which may download first.
			this.startPlayback(this.playMode);
			break;

		case 16:
			if (this.isCurrentTrackActive())
			{
				this.pausePlayback();
			}
			break;

		case 17:
			if (this.isCurrentTrackPlaying())
			{
				Intent svc = new Intent("com.mivorio.dev232445.app294309.audio.action.STOP", null, this, AudioService.class);
				this.startService(svc);
			}
			break;

		// Rewind seeks the service to 0 and clears the stored position of the playlist's current
		// item. The seek bar is reset only when the service is on the displayed track.
		case 18:
			if (this.isCurrentTrackPlaying())
			{
				this.audioService.seekTo(0);
				if (this.audioCache != null && this.playlist != null)
				{
					AudioItem track = this.playlist.getCurrentItem();
					if (track != null)
					{
						this.audioCache.putInt(track.getUri(), 0);
					}
				}
				if (this.getSeekBar() != null &&
						this.isCurrentTrackActive())
				{
					this.seekBar.setProgress(0);
					this.setCurrentTimeText("0:00");
				}
			}
			break;

		default:
			handled = super.onContextItemSelected(item);
			break;
		}

		return handled;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Views and context menus are set up here. Track loading also happens in onStart, which
		// runs after onCreate and fills playlist from the intent when it is still null.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.podcast_episode_podcast6525);

		if (this.playButton == null)
		{
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			// The play button, the pause button and the buttons layout all open the same context
			// menu built in onCreateContextMenu.
			playButton.setOnClickListener(this.playListener);

			registerForContextMenu(this.playButton);
		}

		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
		{
			pauseButton.setOnClickListener(this.pauseListener);

			registerForContextMenu(this.pauseButton);
		}

		if (this.buttonsLayout == null)
		{
			this.buttonsLayout = this.findViewById(R.id.buttons);
		}
		if (this.buttonsLayout != null)
		{
			registerForContextMenu(this.buttonsLayout);
		}

		// The theme index is read once from the theme helper; a negative result makes the action
		// bar fall back to the app name.
		if (this.themeIndex == -1)
		{
			this.themeIndex = ThemeHelper.getThemeIndex(this, "com.mivorio.dev232445.app294309.Podcast6525");
		}

		ActionBar ab = this.getSupportActionBar();
		if (ab != null)
		{
			ThemeHelper.setHomeEnabled(ab, true);

			if (this.themeIndex >= 0)
			{
				String title = ThemeHelper.getThemeName(this, themeIndex);
				ThemeHelper.setTitle(ab, title);
			}
			else
			{
				ThemeHelper.setTitle(ab, this.getString(R.string.app_name));
			}
		}

		View view = this.findViewById(R.id.background_frosting);
		if (view != null)
		{
			// An ARGB colour with alpha 0x7F, a roughly half-transparent grey over the background.
			view.setBackgroundColor(0x7F333333);
		}

		if (savedInstanceState != null)
		{
			// Restores the index saved in onSaveInstanceState; loading is attempted here only if a
			// playlist is already present.
			this.currentTrack = savedInstanceState.getInt("Track");

			if (this.playlist != null)
			{
				if (this.currentTrack != -1)
				{
					this.loadTrack(this.currentTrack);
				}
			}
		}

		// Only load from Intent if not loaded from savedInstanceState.
		if (this.playlist != null &&
				this.currentTrack == -1)
		{
			Intent intent = this.getIntent();
			if (intent != null)
			{
				// The Intent supplies both the index and the playlist under "TRACK_INDEX" and
				// "PLAYLIST".
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				this.playlist = intent.getParcelableExtra("PLAYLIST");

				this.loadTrack(trackIndex);
			}
		}

		ActivityTracker.onCreate(this);

		// Hardware volume keys adjust the music stream while this screen is shown.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Builds the context menu from the current state. A downloadable track without a stored copy
	 * offers download, cancel and stream options; any other track offers play. Pause, stop, rewind
	 * and delete are added as they apply. Item ids are handled in onContextItemSelected. Nothing
	 * but the header is added when no cache or no playlist is present.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, android.view.View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu != null)
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (this.audioCache != null && this.playlist != null)
			{
				AudioItem track = this.playlist.getItem(this.currentTrack);

				if (track != null &&
						track.isDownloadable() &&
						!this.audioCache.isLoaded(this.getCurrentUri()))
				{
					if (this.isDownloadable(this.getCurrentUri()))
					{
						addMenuItem(menu, 11, R.string.podcast_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.podcast_context_menu_download);
					}

					if (this.isDownloading(this.getCurrentUri()))
					{
						addMenuItem(menu, 13, R.string.podcast_context_menu_cancel_download);
					}

					String uri = this.getCurrentUri();

					// Stream is offered only when the URI is not already streaming, downloading,
					// downloaded, playing or paused.
					boolean canStream = false;
					if (this.audioCache != null)
					{
						CacheState state = this.audioCache.getState(uri);
						canStream = (state != CacheState.STREAMING &&
								state != CacheState.DOWNLOADING &&
								state != CacheState.DOWNLOADED &&
								state != CacheState.PLAYING &&
								state != CacheState.PAUSED);
					}

					if (canStream)
					{
						addMenuItem(menu, 14, R.string.podcast_context_menu_stream);
					}

					if (this.isCurrentTrackActive() &&
							this.audioService.isPlaying())
					{
						// Pause needs the service on this track and playing; stop also accepts
						// paused.
						addMenuItem(menu, 16, R.string.podcast_context_menu_pause);
					}

					if (this.isCurrentTrackActive() &&
							(this.audioService.isPlaying() ||
							this.audioService.isPaused()))
					{
						addMenuItem(menu, 17, R.string.podcast_context_menu_stop);
					}
				}
				else
				{
					if (this.audioService != null)
					{
						if (!(this.isCurrentTrackActive() &&
								this.audioService.isPlaying()))
						{
							addMenuItem(menu, 15, R.string.podcast_context_menu_play);
						}

						if (this.isCurrentTrackActive() &&
								this.audioService.isPlaying())
						{
							addMenuItem(menu, 16, R.string.podcast_context_menu_pause);
						}

						if (this.isCurrentTrackActive() &&
								(this.audioService.isPlaying() ||
								this.audioService.isPaused()))
						{
							addMenuItem(menu, 17, R.string.podcast_context_menu_stop);
						}
					}
					else
					{
						// With no service bound, isCurrentTrackActive is false, so play is always
						// added and audioService is never dereferenced here.
						if (!(this.isCurrentTrackActive() &&
								this.audioService.isPlaying()))
						{
							addMenuItem(menu, 15, R.string.podcast_context_menu_play);
						}
					}
				}

				// Rewind appears only once there is progress to go back from.
				if (this.seekBar != null &&
						this.seekBar.getProgress() > 0)
				{
					addMenuItem(menu, 18, R.string.podcast_context_menu_rewind);
				}

				if (this.audioCache.isLoaded(this.getCurrentUri()))
				{
					addMenuItem(menu, 19, R.string.podcast_context_menu_delete);
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
		// Dialog 0 is built by DialogFactory; other ids go to the superclass.
		case 0:
			dialog = DialogFactory.create(this);
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// References are kept so updateMenuItems and onPrepareOptionsMenu can change visibility
		// later.
		this.gotoTrackItem = menu.findItem(R.id.goto_current_track);
		this.downloadItem = menu.findItem(R.id.download);
		this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
		this.deleteItem = menu.findItem(R.id.delete);
		if (shareEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				ShareActionProvider sp = (ShareActionProvider)item.getActionProvider();
				sp.setHistoryFileName("share_history.xml");

				// Share text is the listening_to string, the title, an optional parenthesis and
				// the URI, such as "<listening_to> <title> (<artist>, <album>, <date>) <uri>".
				// Empty parts are left out, so with only a date the parenthesis holds just the
				// formatted date without a comma. A date the parser rejects is omitted.
				String shareText = "";
				String title = getString(R.string.listening_to);
				if (this.playlist != null)
				{
					AudioItem track = this.playlist.getItem(this.currentTrack);
					if (track != null)
					{
						title += " " + track.getTitle();

						String artist = track.getArtist();
						String by = track.getAlbum();
						String date = track.getDate();

						boolean real = artist != null &&
							artist.length() > 0;
						boolean produced = by != null &&
							by.length() > 0;
						boolean timed = date != null &&
							date.length() > 0;
						if (real || produced || timed)
						{
							title += " (";
							if (real)
							{
								title += artist;
								if (produced)
								{
									title += ", " + by;
								}
								if (timed)
								{
									Date parsed = DateParser.parse(date);
									if (parsed != null)
									{
										title += ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (produced)
							{
								title += by;
								if (timed)
								{
									Date parsed = DateParser.parse(date);
									if (parsed != null)
									{
										title += ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (timed)
							{
								Date parsed = DateParser.parse(date);
								if (parsed != null)
								{
									title += DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}

							title += ")";
						}

						shareText = title + " " + track.getUri();
					}
				}
				else
				{
					// Without a playlist, the activity title is shared in place of a track.
					shareText = title + " " + this.getTitle().toString();
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

				sp.setIntent(shareIntent);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		ThemeHelper.applyMenuTheme(inflater, menu, true);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()
	{
		ActivityTracker.onDestroy(this);

		super.onDestroy();

		// Drops the background image's drawables so they are no longer held by the view.
		if (this.backgroundImage != null)
		{
			this.backgroundImage.setImageDrawable(null);
			this.backgroundImage.setBackgroundDrawable(null);
			this.backgroundImage = null;
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// A new Intent replaces the playlist only when it carries one, and loads a track only when
		// it gives an index other than -1.
		if (intent != null)
		{
			this.setIntent(intent);

			Playlist pl = intent.getParcelableExtra("PLAYLIST");
			if (pl != null)
			{
				this.playlist = pl;
			}

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
			{
				this.loadTrack(trackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
		// The options menu repeats several context menu actions; download here never autoplays.
		case R.id.preferences:
			startActivity(new Intent(this, com.mivorio.dev232445.app294309.PodcastPreferences.class));
			break;

		case R.id.download:
			if (this.audioCache != null)
			{
				this.audioCache.download(this.getCurrentUri(), false, false);
			}
			else
			{
				Intent svc = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
				svc.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", this.getCurrentUri());
				svc.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);

				this.startService(svc);
			}
			break;

		case R.id.cancel_download:
			if (this.audioCache != null)
			{
				this.audioCache.cancelDownload(this.getCurrentUri());
			}
			break;

		case R.id.stop:
			if (this.isCurrentTrackPlaying())
			{
				Intent svc = new Intent("com.mivorio.dev232445.app294309.audio.action.STOP", null, this, AudioService.class);
				this.startService(svc);
			}
			break;

		case R.id.rewind:
			if (this.isCurrentTrackPlaying())
			{
				this.audioService.seekTo(0);
				if (this.audioCache != null && this.playlist != null)
				{
					AudioItem track = this.playlist.getCurrentItem();
					if (track != null)
					{
						this.audioCache.putInt(track.getUri(), 0);
					}
				}
				if (this.getSeekBar() != null &&
						this.isCurrentTrackActive())
				{
					this.seekBar.setProgress(0);
					this.setCurrentTimeText("0:00");
				}
			}
			break;

		case R.id.goto_current_track:
			if (this.playlist != null)
			{
				// This local shadows the field; loadTrack sets the field itself when it succeeds.
				int currentTrack = this.playlist.getCurrentIndex();
				if (currentTrack != -1)
				{
					this.loadTrack(currentTrack);
				}
				else
				{
					Toast.makeText(this, R.string.error_no_current_track, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.delete:
			if (this.audioCache != null)
			{
				this.audioCache.deleteItem(this.getCurrentUri());
			}
			else
			{
				Intent svc = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this, AudioCacheService.class);
				svc.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", this.getCurrentUri());

				this.startService(svc);
			}
			break;

		default:
			if (!ThemeHelper.handleMenuItem(this, item) &&
					!super.onOptionsItemSelected(item))
			{
				handled = false;
			}
			break;
		}

		return handled;
	}

	@Override
	protected void onPause()
	{
		ActivityTracker.pauseSession();
		ActivityTracker.onPause(this);
		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		switch (id)
		{
		default:
			super.onPrepareDialog(id, dialog);
			break;
		}
	}

	/**
	 * Recomputes all item visibility each time the menu is shown, using the same rules as
	 * updateGotoItem and updateMenuItems, except that cancel also shows while the download is
	 * QUEUED.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (this.gotoTrackItem != null)
		{
			if (this.playlist != null &&
					this.audioService != null)
			{
				boolean playingPlaylist = this.playlist.matches(this.audioService.getPlaylist());
				int currentTrack = this.playlist.getCurrentIndex();

				this.gotoTrackItem.setVisible(
						playingPlaylist &&
								(currentTrack != -1 &&
										currentTrack != this.currentTrack));
			}
			else
			{
				this.gotoTrackItem.setVisible(false);
			}
		}

		if (this.audioCache != null &&
				this.playlist != null)
		{
			String uri = this.getCurrentUri();
			AudioItem track = this.playlist.getItem(this.currentTrack);

			boolean menuVisible = (track != null && track.isDownloadable() && !this.audioCache.isLoaded(uri));

			if (this.downloadItem != null)
			{
				this.downloadItem.setVisible(menuVisible && this.isDownloadable(uri));
			}

			if (this.cancelDownloadItem != null)
			{
				this.cancelDownloadItem.setVisible(menuVisible && this.isDownloading(uri));
			}

			if (this.deleteItem != null)
			{
				this.deleteItem.setVisible(track != null && track.isDownloadable() && this.audioCache.isLoaded(this.getCurrentUri()));
			}
		}
		else
		{
			if (this.downloadItem != null)
			{
				this.downloadItem.setVisible(false);
			}

			if (this.cancelDownloadItem != null)
			{
				this.cancelDownloadItem.setVisible(false);
			}

			if (this.deleteItem != null)
			{
				this.deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		ActivityTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Read back under the same key in onCreate.
		savedInstanceState.putInt("Track", this.currentTrack);
	}

	/**
	 * Loads the playlist from the intent if needed and shows the restored or requested track, then
	 * reads the play mode. It binds both services unless bound or binding, registers the receivers
	 * that are not registered, and finally syncs the seek bar. Without a bound service yet,
	 * updateSeekBar does nothing at this point.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		ActivityTracker.onStart();

		if (this.playlist == null)
		{
			this.playlist = getIntent().getParcelableExtra("PLAYLIST");
		}

		if (this.playlist != null)
		{
			// A currentTrack restored from saved state takes precedence over the intent's
			// TRACK_INDEX.
			if (this.currentTrack != -1)
			{
				this.loadTrack(this.currentTrack);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
					{
						this.loadTrack(trackIndex);
					}
				}
			}
		}

		this.playMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!this.serviceBound &&
				!this.serviceBinding)
		{
			this.serviceBinding = true;

			// Binding alone, without startService, lets the service stop once unbound;
			// startAudioService starts it explicitly when playback begins.
			Intent svc = new Intent("com.mivorio.dev232445.app294309.audio.action.START", null, this, AudioService.class);
			svc.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
			this.bindService(svc, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!this.cacheBound &&
				!this.cacheBinding)
		{
			this.cacheBinding = true;

			Intent svc = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.START", null, this, AudioCacheService.class);
			this.bindService(svc, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.stateReceiver == null)
		{
			// Playback broadcasts: state, now-playing text, position, track change and errors, all
			// with the default category.
			IntentFilter filterState = new IntentFilter("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED");
			filterState.addAction("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filterState.addAction("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED");
			filterState.addAction("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED");
			filterState.addAction("com.mivorio.dev232445.app294309.broadcast.ERROR");
			filterState.addCategory(Intent.CATEGORY_DEFAULT);

			this.stateReceiver = new AudioServiceReceiver(this);
			if (this.stateReceiver != null)
			{
				this.registerReceiver(this.stateReceiver, filterState);
			}
		}

		if (this.downloaderReceiver == null)
		{
			// Raw download broadcasts: progress, completion, cancellation and errors.
			IntentFilter filterDownloader = new IntentFilter("com.mivorio.dev232445.app294309.FileDownloader.broadcast.DOWNLOADED");
			filterDownloader.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS");
			filterDownloader.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED");
			filterDownloader.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR");
			filterDownloader.addCategory(Intent.CATEGORY_DEFAULT);

			this.downloaderReceiver = new FileDownloaderReceiver(this);
			if (this.downloaderReceiver != null)
			{
				this.registerReceiver(this.downloaderReceiver, filterDownloader);
			}
		}

		if (this.cacheReceiver == null)
		{
			// Cache broadcasts: load of the cache file, download start and end, status changes,
			// deletion, cancellation and errors.
			IntentFilter filterCache = new IntentFilter("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED");
			filterCache.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE");
			filterCache.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE");
			filterCache.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED");
			filterCache.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED");
			filterCache.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR");
			filterCache.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED");
			filterCache.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING");
			filterCache.addCategory(Intent.CATEGORY_DEFAULT);

			this.cacheReceiver = new AudioCacheServiceReceiver(this);
			if (this.cacheReceiver != null)
			{
				this.registerReceiver(this.cacheReceiver, filterCache);
			}
		}

		this.updateSeekBar();
	}

	/**
	 * Saves the cache to "Podcast6525_cache.dat", through the bound cache or a SAVE_CACHE intent.
	 * It then unbinds both services and unregisters all receivers, so no callback reaches this
	 * activity while it is stopped. The cached status and seek bar views are cleared and found
	 * again on the next use.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (this.audioCache != null)
		{
			this.audioCache.saveCache("Podcast6525_cache.dat");
		}
		else
		{
			Intent svc = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.SAVE_CACHE", null, this, AudioCacheService.class);
			svc.putExtra("com.mivorio.dev232445.app294309.extra.FILENAME", "Podcast6525_cache.dat");
			this.startService(svc);
		}

		if (this.serviceBound)
		{
			this.unbindService(audioConnection);
			this.serviceBound = false;
			this.serviceBinding = false;

			this.audioService = null;
		}
		if (this.cacheBound)
		{
			this.unbindService(cacheConnection);
			this.cacheBound = false;
			this.cacheBinding = false;

			this.audioCache = null;
		}
		if (stateReceiver != null)
		{
			unregisterReceiver(stateReceiver);
			stateReceiver = null;
		}
		if (this.downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (this.cacheReceiver != null)
		{
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		this.statusText = null;
		this.seekBar = null;

		ActivityTracker.onStop();
	}

	/**
	 * Updates the screen from cache broadcasts. Apart from LOADED, which checks the cache file
	 * name, each action is ignored unless its FROM_URI or FILE extra equals the displayed track's
	 * URI.
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		final Podcast6525_Episode episode;

		public AudioCacheServiceReceiver(Podcast6525_Episode episode)
		{
			super();

			this.episode = episode;
		}

		/**
		 * Returns null for a missing or unknown state name, so a STATUS_CHANGE with such a name is
		 * ignored rather than throwing.
		 */
		private static CacheState parseState(String name)
		{
			if (name == null)
			{
				return null;
			}
			try
			{
				return CacheState.valueOf(name);
			}
			catch (IllegalArgumentException e)
			{
				return null;
			}
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// LOADED matters only for this screen's cache file, the name onStop saves under.
			if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
				if (fileName != null &&
						fileName.equals("Podcast6525_cache.dat"))
				{
					this.episode.updateMenuItems();
				}
			}
			else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (uri != null &&
						uri.length() > 0 &&
						uri.equals(this.episode.getCurrentUri()))
				{
					this.episode.updateMenuItems();
				}
			}
			else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (uri != null &&
						uri.length() > 0 &&
						uri.equals(this.episode.getCurrentUri()))
				{
					if (this.episode.downloadProgress == null)
					{
						this.episode.downloadProgress = (ProgressBar)this.episode.findViewById(R.id.download_progress);
					}
					if (this.episode.downloadProgress != null)
					{
						this.episode.downloadProgress.setVisibility(View.GONE);
					}
	
					this.episode.updateMenuItems();

					// With autoplay, the finished download starts playback at once; otherwise the
					// status becomes DOWNLOADED.
					boolean autoStart = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
					if (autoStart)
					{
						Intent svc = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this.episode, AudioService.class);

						this.episode.setStatus(CacheState.PLAYING);
						if (uri != null && this.episode.audioCache != null && this.episode.playlist != null)
						{
							// -1 means no service is bound, or it is on another track; the state is
							// then stored without a position.
							int currentTrackPos = this.episode.audioService != null && this.episode.audioService.isPrepared() && uri.equals(this.episode.audioService.getCurrentUrl()) ? this.episode.audioService.getPosition() : -1;
							if (currentTrackPos != -1)
							{
								this.episode.audioCache.putItemWithState(uri, currentTrackPos, CacheState.PLAYING);
							}
							else
							{
								this.episode.audioCache.putState(uri, CacheState.PLAYING);
							}
						}

						svc.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", this.episode.currentTrack);
						svc.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);

						// The service receives the playlist and autoplay before the PLAY intent,
						// as in startPlayback.
						if (this.episode.audioService != null)
						{
							this.episode.audioService.setPlaylist(this.episode.playlist);
							this.episode.audioService.prepare();
							this.episode.audioService.setAutoPlay(true);
						}
						this.episode.startAudioService(svc);
					}
					else
					{
						this.episode.setStatus(CacheState.DOWNLOADED);
						if (uri != null && this.episode.audioCache != null && this.episode.playlist != null)
						{
							// The same position rule as the autoplay branch, stored with
							// DOWNLOADED.
							int currentTrackPos = this.episode.audioService != null && this.episode.audioService.isPrepared() && uri.equals(this.episode.audioService.getCurrentUrl()) ? this.episode.audioService.getPosition() : -1;
							if (currentTrackPos != -1)
							{
								this.episode.audioCache.putItemWithState(uri, currentTrackPos, CacheState.DOWNLOADED);
							}
							else
							{
								this.episode.audioCache.putState(uri, CacheState.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (uri != null &&
						uri.length() > 0 &&
						uri.equals(this.episode.getCurrentUri()))
				{
					this.episode.setStatusText(context.getString(R.string.status_deleted));
					if (this.episode.handler != null)
					{
						// After 4.5 seconds the deleted notice is replaced by a
						// ReceiverStateRefresher run.
						this.episode.handler.postDelayed(new ReceiverStateRefresher(this), 4500L);
					}

					Toast.makeText(this.episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (uri != null &&
						uri.length() > 0 &&
						uri.equals(this.episode.getCurrentUri()))
				{
					this.episode.setStatus(CacheState.CANCELLED);

					this.episode.updateMenuItems();
				}
			}
			else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (uri != null &&
						uri.length() > 0 &&
						uri.equals(this.episode.getCurrentUri()))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						// A service message is shown verbatim after "Error: "; without one, the
						// ERROR label is shown.
						this.episode.setStatusText("Error: " + errorMessage);
					}
					else
					{
						this.episode.setStatus(CacheState.ERROR);
					}

					this.episode.updateMenuItems();
				}
			}
			else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String file = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
				if (file != null &&
						file.length() > 0 &&
						file.equals(this.episode.getCurrentUri()))
				{
					String status = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATUS");
					CacheState state = parseState(status);
					if (state != null)
					{
						this.episode.setStatus(state);

						this.episode.updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Updates the screen from playback broadcasts sent by AudioService.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver
	{
		final Podcast6525_Episode episode;

		public AudioServiceReceiver(Podcast6525_Episode episode)
		{
			super();

			this.episode = episode;
		}

		/**
		 * Returns null for a missing or unknown state name, which makes STATE_CHANGED return
		 * without changes.
		 */
		private static PlaybackState parseState(String name)
		{
			if (name == null)
			{
				return null;
			}
			try
			{
				return PlaybackState.valueOf(name);
			}
			catch (IllegalArgumentException e)
			{
				return null;
			}
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev232445.app294309.extra.CURRENT_ITEM");
				// The state is applied only for player type 2, with a playlist present, when the
				// broadcast item is the playlist's current item and that index is the track on
				// screen. Any other broadcast resets progress, shows the play button and stops the
				// spinner.
				if (playerType == 2 &&
						this.episode.playlist != null &&
						currentItem != null &&
						this.episode.playlist.getCurrentIndex() == this.episode.currentTrack &&
						currentItem.isSameAs(this.episode.playlist.getCurrentItem()))
				{
					PlaybackState state = parseState(stateName);
					if (state == null)
					{
						return;
					}
					this.episode.updatePlayButtons(state == PlaybackState.Playing);
					if (state == PlaybackState.Playing)
					{
						this.episode.updateSeekBar();
						this.episode.stopSpinner();
						this.episode.setStatus(this.episode.resolveState(this.episode.getCurrentUri(), CacheState.PLAYING));
					}
					else if (state == PlaybackState.Paused)
					{
						this.episode.startSpinner();
						this.episode.setStatus(CacheState.PAUSED);
					}
					else if (state == PlaybackState.Stopped)
					{
						this.episode.resetProgress();
						this.episode.stopSpinner();
						this.episode.setStatus(this.episode.resolveState(this.episode.getCurrentUri(), CacheState.STOPPED));
					}
					else if (state == PlaybackState.Preparing)
					{
						this.episode.stopSpinner();
						if (this.episode.playlist != null)
						{
							AudioItem track = this.episode.playlist.getItem(this.episode.currentTrack);
							if (track != null &&
									track.isDownloadable() &&
									(this.episode.audioCache == null ||
									!this.episode.audioCache.isLoaded(track.getUri())))
							{
								this.episode.setStatusText(this.episode.getString(R.string.buffering));
							}
						}
					}

					// Once playing, the goto item is refreshed, since the playlist's current index
					// may have moved.
					if (state == PlaybackState.Playing)
					{
						this.episode.updateGotoItem();
					}
				}
				else
				{
					this.episode.resetProgress();
					this.episode.updatePlayButtons(false);
					this.episode.stopSpinner();
				}
			}
			else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action))
			{
				String file = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
				// Positions for other URIs are ignored; isCurrentUri also rejects null or empty
				// file names.
				if (this.episode.isCurrentUri(file))
				{
					// The position is in milliseconds, as formatDurationMillis shows; a missing
					// extra counts as 0.
					int pos = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
					if (this.episode.getSeekBar() != null)
					{
						this.episode.seekBar.setProgress(pos);
						this.episode.setCurrentTimeText(FormatUtils.formatDurationMillis(pos));
					}

					// Store the seek position in the audio cache.
					if (this.episode.audioCache != null)
					{
						this.episode.audioCache.putInt(file, pos);
					}
				}
			}
			else if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Nothing to update for the now playing text.
			}
			else if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action))
			{
				int trackIndex = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", -1);

				// Follows the service to a new index only when it is playing this playlist and the
				// index differs from the one shown.
				if (trackIndex != this.episode.currentTrack && this.episode.isCurrentTrackPlaying())
				{
					this.episode.loadTrack(trackIndex);
				}
			}
			else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action))
			{
				// Errors are shown only while bound.
				if (this.episode.audioService != null)
				{
					this.episode.setStatus(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Shows raw download progress, cancellation and errors for the displayed track's URI.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver
	{
		final Podcast6525_Episode episode;

		public FileDownloaderReceiver(Podcast6525_Episode episode)
		{
			super();

			this.episode = episode;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (uri != null &&
						uri.length() > 0 &&
						uri.equals(this.episode.getCurrentUri()))
				{
					long progress = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.TOTAL_BYTES", 0);
					// With a known total the bar gets max and progress. For example, 5,000,000 of
					// 20,000,000 bytes keeps it visible at a quarter, and it hides once progress
					// reaches the total. A total of 0 shows only the byte count in the "%.1f %s"
					// format.
					if (total > 0)
					{
						this.episode.setStatusText("Downloading " + FormatUtils.formatSizeWithTotal(progress, total, this.episode.getString(R.string.progress_size_format_string)));

						int intProgress = FormatUtils.toInt(progress);
						int intTotal = FormatUtils.toInt(total);

						if (this.episode.downloadProgress == null)
						{
							this.episode.downloadProgress = (ProgressBar)this.episode.findViewById(R.id.download_progress);
						}
						if (this.episode.downloadProgress != null)
						{
							this.episode.downloadProgress.setMax(intTotal);
							this.episode.downloadProgress.setProgress(intProgress);
							this.episode.downloadProgress.setVisibility(intProgress < intTotal ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						this.episode.setStatusText("Downloading " + FormatUtils.formatSize(progress, "%.1f %s"));
					}
	
					// The menu is refreshed on each progress event, so cancel and download items
					// follow the cache state during the download.
					this.episode.updateMenuItems();
				}
			}
			else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (uri != null
						&& uri.length() > 0 &&
						uri.equals(this.episode.getCurrentUri()))
				{
					// Status and menu are updated as in the cache receiver's CANCELLED branch;
					// this branch also hides the download bar.
					this.episode.setStatus(CacheState.CANCELLED);

					if (this.episode.downloadProgress == null)
					{
						this.episode.downloadProgress = (ProgressBar)this.episode.findViewById(R.id.download_progress);
					}
					if (this.episode.downloadProgress != null)
					{
						this.episode.downloadProgress.setVisibility(View.GONE);
					}
				
					this.episode.updateMenuItems();
				}
			}
			else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (uri != null
						&& uri.length() > 0 &&
						uri.equals(this.episode.getCurrentUri()))
				{
					// An error message is shown after "Error: " when present, otherwise the ERROR
					// label; in both cases the download bar is hidden.
					String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						this.episode.setStatusText("Error: " + errorMessage);
					}
					else
					{
						this.episode.setStatus(CacheState.ERROR);
					}

					if (this.episode.downloadProgress == null)
					{
						this.episode.downloadProgress = (ProgressBar)this.episode.findViewById(R.id.download_progress);
					}
					if (this.episode.downloadProgress != null)
					{
						this.episode.downloadProgress.setVisibility(View.GONE);
					}
				
					this.episode.updateMenuItems();
				}
			}
		}
	}
}
