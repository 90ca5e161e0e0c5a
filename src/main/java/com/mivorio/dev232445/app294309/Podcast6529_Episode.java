/*
 * Shows one episode of a playlist with play and pause controls, a seek bar, a status line and
 * download, cancel and delete actions. onStart reads the playlist from the launching intent and
 * shows the chosen track. It then binds AudioService and AudioCacheService and registers three
 * broadcast receivers; onStop saves the cache, unbinds both services and unregisters the
 * receivers. The shared state is playlist, trackIndex and the two service references: showTrack
 * and refreshPlaybackUi redraw from it, and each receiver acts only on broadcasts whose URI
 * matches getCurrentUri. Playback commands reach AudioService as intents carrying TRACK_INDEX,
 * PLAYER_TYPE 2 and SEEK_TO, while the cache service stores a position and state per URI that
 * refreshProgress and getCacheStateOr read back.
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

/**
 * audioService and audioCacheService stay null until their connections are bound, and onStop sets
 * them back to null, so every method and receiver here checks them before use and often falls back
 * to sending an intent instead.
 */
public class Podcast6529_Episode extends SherlockActivity {

	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	boolean seeking;
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * audioServiceBinding is set as soon as bindService is called, so a repeated onStart does not
	 * bind a second time before the first binding is reported; onStop clears both flags together.
	 */
	private boolean audioServiceBinding;
	boolean audioServiceBound;
	AudioService audioService;
	private boolean cacheServiceBinding;
	boolean cacheServiceBound;
	AudioCacheService audioCacheService;
	Playlist playlist;

	/**
	 * -1 means the theme index has not been looked up yet; onCreate fills it from ThemeHelper, and
	 * a value below zero makes the action bar show app_name instead of a theme name.
	 */
	int titleId = -1;
	/**
	 * Index into playlist of the track on screen, or -1 when none is shown; showTrack changes it
	 * only when the playlist has an item at the requested index, and onSaveInstanceState stores it
	 * under the key "Track".
	 */
	int trackIndex = -1;

	/**
	 * While false, onCreateOptionsMenu removes the share item instead of building the share text
	 * and intent.
	 */
	private boolean shareEnabled = false;

	TextView currentTimeText;
	private TextView totalTimeText;
    private ImageView artView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private TextView statusText;
	ProgressBar downloadProgress;

	// play mode to use for "Play" item
	PlayMode streamMode = PlayMode.STREAM;

	// seekbar changes
	SeekBar seekBar;
	
	// message handling
	final Handler handler = new Handler();

	/**
	 * updatePlayPauseButtons swaps the buttons container's click listener between these two
	 * listeners according to whether this track is playing.
	 */
	private Podcast6529EpisodeOptionListener playClickListener = new Podcast6529EpisodeOptionListener(this, (byte) 0);
	private Podcast6529EpisodePlayListener pauseClickListener = new Podcast6529EpisodePlayListener(this, (byte) 0);

	private ServiceConnection audioServiceConnection = new Podcast6529EpisodeConnection(this);
	private ServiceConnection cacheServiceConnection = new Podcast6529EpisodeCacheConnection(this);

	private ProgressSpinner bufferingAnimation = new ProgressSpinner(new Podcast6529EpisodeBlinkTask(this));

	/**
	 * Looks the seek bar up only when the cached reference is null; onStop clears the reference,
	 * so the first call after a restart finds the view again.
	 */
	final SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		
		return seekBar;
	}
	
	/**
	 * Returns the cache service's state for uri, or the fallback o when that state is NONE or when
	 * the cache service is unbound. For example, with no bound cache c becomes NONE and a call
	 * with PLAYING returns PLAYING, while a bound cache reporting STREAMING returns STREAMING.
	 */
	final CacheState getCacheStateOr(final String uri, final CacheState o) {
		CacheState c;
		if (audioCacheService != null) {
			c = audioCacheService.getState(uri);
			
		} else {
			c = CacheState.NONE;
		}
		return c == CacheState.NONE ? o : c;
	}

	/**
	 * Refresh UI, showing a track from the current playlist.
	 * 
	 * @param ti
	 *           Index of the track to show. Should be in current playlist.
	 */
	void showTrack(final int ti) {


		// Without a playlist nothing is redrawn; an index that yields no item leaves trackIndex
		// and the whole view as they were.
		if (playlist != null) {

			// These start empty so that a missing or empty date leaves dateString empty and the
			// date row is hidden below.
			String dateString = "";
			String title = "";
			String artist = "";
			String description = "";
			
			// update loaded track index

			final AudioItem item = playlist.getItem(ti);

			if (item != null) {
				trackIndex = ti;
				
				// title / desc / track
				title = item.getTitle();
				description = item.getDescription();

				// A date that DateParser can parse is shown relative to now at minute resolution;
				// one it cannot parse is shown as the raw string from the item.
				if (item.getDate() != null && item.getDate().length() > 0) {
					final Date date = DateParser.parse(item.getDate());
					final Date today = new Date();
					
					// show "relative" time
					if (date != null) {
						dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
					} else {
						dateString = item.getDate();
					}
				}

				TextView v;
				
				// title
				v = (TextView) findViewById(R.id.title_text);
				if (v != null) {
					v.setText(title);
				}
				
				// track
				v = (TextView) findViewById(R.id.track_text);
				// The position is shown 1-based through the x_of_y string: trackIndex 0 in a
				// playlist of 5 passes the arguments 1 and 5.
				if (trackIndex != -1 && playlist != null) {
					final String trackOf = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (v != null) {
						v.setText(trackOf);
						v.setVisibility(View.VISIBLE);
					}
				} else if (v != null) {
					// hide
					v.setVisibility(View.GONE);				
				}
		
				// date
				v = (TextView) findViewById(R.id.date_text);
				// The date row is visible only when there is date text to show.
				if (dateString != null && dateString.length() > 0) {
					if (v != null) {
						v.setText(dateString);
						v.setVisibility(View.VISIBLE);
					}
				} else if (v != null) {
					// hide
					v.setVisibility(View.GONE);				
				}
				
				// description
				v = (TextView) findViewById(R.id.description_text);
				// A null description is replaced by the no_description string, so the field never
				// keeps the text of the previously shown track.
				if (v != null) {
					if (description != null) {
						v.setText(description);
					} else {
						v.setText(getString(R.string.no_description));
					}
				}

				// author
				TextView tv = (TextView) findViewById(R.id.artist_heading);
				View line = (View) findViewById(R.id.artist_line);
				if (artist != null && artist.length() > 0) {
					v = (TextView) findViewById(R.id.artist_text);
					if (tv != null) {
						tv.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (v != null) {
						v.setText("");
						v.setVisibility(View.VISIBLE);
					}
				} else {
					// hide
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					v = (TextView) findViewById(R.id.artist_text);
					if (v != null) {
						v.setVisibility(View.GONE);
					}
				}

				// DOWNLOAD
				refreshDownloadState(item.getUri());

				// set initial duration
				if (item.getDuration() > 0) {
					// The item's duration is in seconds while the seek bar counts milliseconds, so
					// 1800 s gives a max of 1,800,000, matching the millisecond positions that
					// come from the service and the cache; a duration of 0 or less leaves the
					// previous total and max unchanged.
					this.setTotalTime(FormatUtils.formatDuration(item.getDuration()));
					
					if (getSeekBar() != null) {
						this.seekBar.setMax(item.getDuration() * 1000); // seconds -> millis
					}
				}

				// PROGRESS
				refreshProgress(item.getUri());

				// goto_current_track menu
				updateGotoMenuItem();
				
				// download menu
				updateDownloadMenuItems();
				
				// audio state
				if (audioService != null) {
					// These state branches mirror the STATE_CHANGED handling in
					// AudioServiceReceiver. Keep the two in step.
					updatePlayPauseButtons(audioService.isPlaying());
					
					// Without a bound audio service this block is skipped, and the play and pause
					// buttons keep whatever state they already had.
					final PlaybackState ps = audioService.getState();				

					// When playing, the status shows the cache's own state for this URI, such as
					// STREAMING, and shows PLAYING only when the cache has no state for it or is
					// unbound.
					if (ps == PlaybackState.Playing) {
						refreshPlaybackUi();
						showLoading();
						setStatus(getCacheStateOr(getCurrentUri(), CacheState.PLAYING));
					} else if (ps == PlaybackState.Paused) {
						hideLoading();
						setStatus(CacheState.PAUSED);
					} else if (ps == PlaybackState.Stopped) {
						// A stopped service rewinds the displayed position to 0 and 0:00, while
						// the status again prefers the cache's state and falls back to STOPPED.
						resetProgress();
						showLoading();					
						setStatus(getCacheStateOr(getCurrentUri(), CacheState.STOPPED));
					} else if (ps == PlaybackState.Preparing) {
						// "Buffering" appears only for a downloadable item that the cache has not
						// loaded yet; local or cached items keep the status set earlier in this
						// method.
						showLoading();
						if (playlist != null) {
							final AudioItem i = playlist.getItem(trackIndex);
							if (i != null) {
								if (i.isDownloadable()
								&& (audioCacheService == null || !audioCacheService.isLoaded(i.getUri()))) {
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}
				}
				
				final String pdt = ThemeHelper.getThemeName(this, titleId);
				final String label = "Podcast (" + pdt + ")";
			}
		}
	}
	
	/**
	 * startService is always called before binding, so the service keeps running after onStop
	 * unbinds. The activity binds only if it is not bound yet; when it is already bound, the UI is
	 * refreshed from the service straight away.
	 */
	void startAudioService(final Intent i) {		
		startService(i);
		if (!audioServiceBound) {
			audioServiceBinding = true;
			bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshPlaybackUi();
		}
	}
	
	/**
	 * Adds the item only when no item with that id is in the menu, so a menu built more than once
	 * never shows duplicate entries.
	 */
	private static void addMenuItem(final ContextMenu menu, final int id, final int res) {
		final android.view.MenuItem mi = menu.findItem(id);
		if (mi == null) {
			menu.add(Menu.NONE, id, Menu.NONE, res);
		}
	}
	
	/**
	 * STOPPED and READY clear the status line; every other state shows its label. statusText is
	 * looked up lazily and is reset in onStop.
	 */
	void setStatus(final CacheState s) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (s != CacheState.STOPPED && s != CacheState.READY) {
				statusText.setText(s.getLabel(this));
			} else {
				statusText.setText("");
			}
		}
	}
	
	/**
	 * Picks one of four paths for the shown track. A local file or live stream is played directly.
	 * A downloadable item is played from the cache if loaded, or streamed when mode is STREAM;
	 * otherwise a download with play-on-finish is started if its cache state allows one. Nothing
	 * happens when playlist or trackIndex is invalid.
	 */
	void startPlayback(final PlayMode mode) {		
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			
			// The service gets this playlist and autoplay before the PLAY intent, so the
			// TRACK_INDEX extra refers to the same list the service holds.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.prepare();
				audioService.setAutoPlay(true);
			}
			
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocalFile() || item.getTrackType().isLiveStream()) {
					// start playing
					
					// explicitly tell service which file we want to play
					final Intent si = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
					si.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
					// Player type 2 is the value AudioServiceReceiver filters
					// STATE_CHANGED on; keep them equal.
					si.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
					
					// The seek bar position in milliseconds becomes the start point and is also
					// stored in the cache under the item's URI, so refreshProgress can show it
					// again later.
					int pos = getSeekPosition();
					si.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", pos);
					
					if (audioCacheService != null) {
						audioCacheService.putInt(item.getUri(), pos);
					}
					
					setStatus(CacheState.PLAYING);
					
					startAudioService(si);
					
				} else if (!item.getTrackType().isLiveStream() && item.isDownloadable()) {
					// Every cache-based path below needs the bound cache service; without it only
					// an error toast appears.
					if (audioCacheService != null) {
						// play from cache
						if (audioCacheService.isLoaded(item.getUri())) {
							final Intent si = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
							si.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
							si.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
	
							// set start position
							int pos = getSeekPosition();
							si.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", pos);
							audioCacheService.putInt(item.getUri(), pos);
							
							// When the service is already streaming this same URI, the status
							// stays STREAMING even though the file is now in the cache.
							if (audioService != null && isCurrentUri(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {	
								// keep "Streaming" status
								setStatus(CacheState.STREAMING);
							} else {
								setStatus(CacheState.PLAYING);
							}
							
							startAudioService(si);
						} else if (mode == PlayMode.STREAM) {
							// Stream mode plays from the network even though the file is not in
							// the cache; the status stays PLAYING if the service is already
							// playing this URI from the cache.
							final Intent si = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
							si.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
							si.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
	
							// set start position
							int pos = getSeekPosition();
							si.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", pos);
							audioCacheService.putInt(item.getUri(), pos);
							
							if (audioService != null && isCurrentUri(audioService.getCurrentItem().getUri()) && audioService.isPlayingFromCache()) {
								// keep "Playing" status
								setStatus(CacheState.PLAYING);
							} else {
								setStatus(CacheState.STREAMING);
							}
							
							startAudioService(si);
						} else if (isDownloadable(item.getUri())) {
							// download it, playing when finished
							
							final String u = item.getUri();
							// A null or empty URI cannot be downloaded, so the request is silently
							// dropped.
							if (u != null && u.length() > 0) {
	
								// The start position is stored before the download begins so that
								// playback after the download can resume from the current seek bar
								// value.
								if (StorageUtils.isExternalStorageAvailable()) {
									audioCacheService.putInt(item.getUri(), getSeekPosition());
	
									// PLAY DOWNLOAD
									if (!audioCacheService.download(u, false, true)) {
										// download returns false when the cache service could not
										// start the transfer; the third argument true requests
										// playback once it finishes.
										Toast.makeText(this, "Error: unable start download.", Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(this, "Error: external storage not available (no SD card).", Toast.LENGTH_LONG).show();
								}															
							}
						}
					} else {
						// Reached for a downloadable item when the cache service is not bound.
						Toast.makeText(this, "Error: unable to access cache.", Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Exactly one of the play and pause buttons is visible, and the container's click listener
	 * matches the visible button. Views are looked up only while their cached references are null.
	 */
	void updatePlayPauseButtons(final boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = (View) findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * True for any cache state other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, so an item
	 * that is CANCELLED or in ERROR can be downloaded again; always false while the cache is
	 * unbound.
	 */
	private boolean isDownloadable(final String uri) {
		if (audioCacheService != null) {
			final CacheState c = audioCacheService.getState(uri);
			return (c != CacheState.QUEUED && c != CacheState.DOWNLOADING && c != CacheState.DOWNLOADED && c != CacheState.PLAYING);
		}

		return false;
	}
	
	/**
	 * True only when both the service and a playlist exist and Playlist.matches accepts the
	 * service's playlist.
	 */
	private boolean isServiceOnPlaylist() {
		if (audioService != null && playlist != null) {
			return playlist.matches(audioService.getPlaylist());
		}
		return false;
	}

	/**
	 * False while the cache is unbound, which hides the cancel entry in the context menu.
	 */
	private boolean isQueuedOrDownloading(final String uri) {
		if (audioCacheService != null) {
			final CacheState c = audioCacheService.getState(uri);
			return (c == CacheState.QUEUED || c == CacheState.DOWNLOADING);
		}

		return false;
	}
	
	/**
	 * Checks only that the service holds this playlist and sits on the shown index; it says
	 * nothing about whether audio is playing, so callers test isPlaying or isPaused separately.
	 */
	private boolean isCurrentTrackPlaying() {
		if (audioService != null && playlist != null) {
			return playlist.matches(audioService.getPlaylist())
					&& audioService.getTrackIndex() == this.trackIndex;
		}

		return false;
	}

	/**
	 * A null or empty URI never matches, so the empty string that getCurrentUri returns without a
	 * track cannot match an empty broadcast extra.
	 */
	final boolean isCurrentUri(final String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
	}
	
	/**
	 * Acts only when the service is on the shown track. The cache is marked PAUSED for this URI
	 * first, then the PAUSE command goes to the service as an intent.
	 */
	final void pausePlayback() {
		if (audioService != null && playlist != null) {
			if (playlist.matches(audioService.getPlaylist())
					&& audioService.getTrackIndex() == this.trackIndex) {
				
				
				if (audioCacheService != null) {
					audioCacheService.putState(getCurrentUri(), CacheState.PAUSED);
				}
				
				// send pause command to service
				final Intent pauseIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PAUSE", null, this, AudioService.class);
				startService(pauseIntent);
			}
		}
	}
	
	final void setStatusText(final String status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			statusText.setText(status);
		}		
	}

	/**
	 * Returns 0, the start of the track, when no seek bar can be found.
	 */
	private int getSeekPosition() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	/**
	 * Shows the cache's state for uri; with the cache unbound the status line keeps its previous
	 * text.
	 */
	final void refreshDownloadState(final String uri) {
		
		if (audioCacheService != null) {
			final CacheState cs = audioCacheService.getState(uri);
			setStatus(cs);
		}
	}
	
	/**
	 * Returns "" without a playlist, or when the playlist has no item at trackIndex.
	 */
	final String getCurrentUri() {
		if (playlist != null) {
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.getUri();
			}
		}
		
		return "";
	}
	
	/**
	 * A positive stored position moves the seek bar and the time label to it, for example 90000
	 * shows 1:30 if FormatUtils formats minutes and seconds; nothing changes while the cache is
	 * unbound.
	 */
	final void refreshProgress(final String uri) {
		if (audioCacheService != null) {
			final int pos = audioCacheService.getInt(uri);
			// A stored position of 0 or less resets the seek bar to the start.
			if (pos > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(pos);
					setCurrentTime(FormatUtils.formatDurationMillis(pos));
				}
			} else {
				resetProgress();
			}
		}
	}

	/**
	 * Before onCreateOptionsMenu has stored the item reference this does nothing. The menu is
	 * invalidated only when visibility actually changes, which avoids rebuilding the menu on every
	 * broadcast.
	 */
	final void updateGotoMenuItem() {
		if (gotoCurrentTrackItem != null) {
			final boolean visBefore = gotoCurrentTrackItem.isVisible();
			final boolean visNow = audioService != null && trackIndex != -1 && isServiceOnPlaylist()
						&& (playlist != null && playlist.getCurrentIndex() != trackIndex);
			if (visBefore != visNow) {
				gotoCurrentTrackItem.setVisible(visNow);
				invalidateOptionsMenu();
			}
		}		
	}
	
	private void setTotalTime(final String t) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeText != null) {
			totalTimeText.setText(t);
		}		
	}
	
	/**
	 * Recomputes the visibility of the download, cancel and delete items and invalidates the menu
	 * once if any of them changed; with no cache or no playlist all three are hidden.
	 */
	final void updateDownloadMenuItems() {
		boolean changed = false;			

		if (audioCacheService != null && playlist != null) {
			final String uri = getCurrentUri();
			
			// only show download option for online items not yet in the cache
			final AudioItem item = playlist.getItem(trackIndex);
			// An online item is one that is downloadable and not yet loaded in the cache; download
			// and cancel are offered only for such items.
			final boolean onlineItem = (item != null && item.isDownloadable() && !audioCacheService.isLoaded(uri));				
			
			if (downloadItem != null) {
				final boolean before = downloadItem.isVisible();
				final boolean vis = onlineItem
						&& isDownloadable(uri);

				if (before != vis) {
					downloadItem.setVisible(vis);
					changed = true;
				}
			}
			
			if (cancelDownloadItem != null) {
				final boolean before = cancelDownloadItem.isVisible();
				final boolean vis = onlineItem 
						&& (audioCacheService != null && audioCacheService.getState(uri) == CacheState.DOWNLOADING);

				if (before != vis) {
					cancelDownloadItem.setVisible(vis);
					changed = true;
				}						
			}
			
			// Delete is offered for a downloadable item whose file the cache reports as loaded.
			if (deleteItem != null) {
				final boolean before = deleteItem.isVisible();
				final boolean vis = item != null && item.isDownloadable() 
						&& (audioCacheService.isLoaded(getCurrentUri()));

				if (before != vis) {
					deleteItem.setVisible(vis);
					changed = true;
				}						
			}
			
		} else {
			// Each item is hidden only if it is currently visible, so changed stays false when
			// nothing needs redrawing.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				changed = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				changed = true;
			}
		}
		
		// invalidateOptionsMenu makes the framework call onPrepareOptionsMenu again, which
		// recomputes the same visibilities.
		if (changed) {
			invalidateOptionsMenu();
		}
	}

	/**
	 * The label is looked up lazily; nothing is shown if the layout has no time_current view.
	 */
	final void setCurrentTime(final String t) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeText != null) {
			currentTimeText.setText(t);
		}		
	}

	/**
	 * Sets both the seek bar and the time label back to the start.
	 */
	final void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Always looks the seek bar up again and does nothing until both the seek bar and the audio
	 * service exist. When the service is prepared on this exact track its duration and position
	 * drive the bar; otherwise the position stored in the cache for the track is shown.
	 */
	final void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null) {

			// The track on screen counts as the service's track only when the playlists match and
			// the indexes are equal.
			final boolean isCurTrack = playlist != null && playlist.matches(audioService.getPlaylist())
					&& audioService.getTrackIndex() == this.trackIndex;

			if (audioService.isPrepared() && isCurTrack) {
				// playing this track
				
				seekBar.setMax(audioService.getDuration()); // millis
				
				// The service reports its position and duration in milliseconds, the same unit as
				// the seek bar's max set above.
				final int pos = audioService.getPosition();
								
				if (pos > 0) {
					seekBar.setProgress(pos);
					setCurrentTime(FormatUtils.formatDurationMillis(pos));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				final int dur = audioService.getDuration(); // millis

				if (dur > 0) {
					setTotalTime(FormatUtils.formatDurationMillis(dur));
				} else {
					setTotalTime("0:00");
				}
				
				// progressUpdater is scheduled to run after 1000 ms only while the service is
				// playing, so a paused or stopped track schedules no further updates from here.
				if (audioService.isPlaying()) {
					// continue updating
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// show cached time if any - otherwise set to 0:00
				AudioItem item = null;
				
				// The shown track is not the service's prepared track, so its last stored position
				// from the cache is shown, or 0 when none is stored or the cache is unbound.
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}
								
				if (audioCacheService != null && item != null) {
					int pos = audioCacheService.getInt(item.getUri());

					if (pos > 0) {
						seekBar.setProgress(pos);
						setCurrentTime(FormatUtils.formatDurationMillis(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					// leave as 0
					seekBar.setProgress(0);
				}
			}

			// add change listener
			seekBar.setOnSeekBarChangeListener(new Podcast6529EpisodeSeekListener(this));

			// The pause button is shown only while the service plays this exact track; a playing
			// but different track shows the play button.
			updatePlayPauseButtons(audioService.isPlaying() && isCurTrack);

		}
	}
		
	// create a runnable to update progress
	Runnable progressUpdater = new Podcast6529EpisodeProgressUpdater(this);

	final void hideLoading() {
		if (bufferingAnimation != null) {
			bufferingAnimation.start();
		}
	}

	final void showLoading() {
		if (bufferingAnimation != null) {
			if (currentTimeText != null) {
				bufferingAnimation.stop();
				currentTimeText.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The tracker is notified before finish closes the activity.
	 */
	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);
		finish();
	}

	/**
	 * The ids 11 to 19 match those that onCreateContextMenu adds; every handled id returns true,
	 * and any other id goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(final android.view.MenuItem item) {
		// handle menu options, default to super
		final int itemId = item.getItemId();
		
		switch(itemId) {
			case 15: {
				// play current track
				startPlayback(streamMode);								
				break;
			}
			
			case 11: {
				// download and play
				if (audioCacheService != null) {
					// The third argument true asks for playback when the download finishes,
					// matching the AUTOPLAY extra set to true in the intent used below.
					audioCacheService.download(getCurrentUri(), false, true);
				} else {
					// Without a bound cache, the same request is sent as an intent so that it
					// still reaches AudioCacheService.
					final Intent si = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
					si.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentUri());
					si.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", true);
					startService(si);
				}
				break;
			}
			
			case 12: {
				// download
				if (audioCacheService != null) {
					// Download only, with no playback afterwards, matching AUTOPLAY false in the
					// intent used below.
					audioCacheService.download(getCurrentUri(), false, false);
				} else {
					final Intent si = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
					si.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentUri());
					si.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
					startService(si);
				}
				break;
			}
			
			case 13: {
				// cancel download
				if (audioCacheService != null) {
					// Cancel has no intent fallback, so it does nothing while the cache is
					// unbound.
					audioCacheService.cancelDownload(getCurrentUri());
				}
				break;
			}
			
			case 19: {
				// delete downloaded file
				if (audioCacheService != null) {
					// Deletion goes through the bound cache or, when it is unbound, through a
					// DELETE intent with the URI.
					audioCacheService.deleteItem(getCurrentUri());
				} else {
					final Intent si = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this, AudioCacheService.class);
					si.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentUri());
					startService(si);
				}
				break;
			}
	
			case 14: {
				// stream
				// NOTE: even if downloaded, always force stream
				 
				startPlayback(PlayMode.STREAM);								
				// Passing STREAM here makes startPlayback stream an item that is not yet in the
				// cache instead of downloading it.
				break;
			}
			
			case 16: {
				// pause
				if (isCurrentTrackPlaying()) {
					// pausePlayback checks the playlist and track again, so this test only avoids
					// building the intent needlessly.
					pausePlayback();
				}
				break;
			}
			
			case 17: {
				// stop
				if (isServiceOnPlaylist()) {
					// STOP is sent whenever the service holds this playlist, even if it is on a
					// different track.
					final Intent si = new Intent("com.mivorio.dev232445.app294309.audio.action.STOP", null, this, AudioService.class);
					startService(si);
				}
				break;
			}
			
			case 18: {
				// rewind
				if (isServiceOnPlaylist()) {
					// isServiceOnPlaylist has already shown that audioService is not null. The
					// stored position is reset for the playlist's current item, which need not be
					// the shown track, and the seek bar is reset only when the shown track is the
					// service's track.
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						final AudioItem i = playlist.getCurrentItem();
						if (i != null) {
							audioCacheService.putInt(i.getUri(), 0);
						}
					}
					
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			}
			
			default: {
				return super.onContextItemSelected(item);
			}
		}
		
		return true;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// The view is inflated first, since every findViewById below depends on it.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.podcast_episode_podcast6529);

		// init controls

		// init play button

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Each control registered here opens the context menu built by onCreateContextMenu on
			// a long press.
			registerForContextMenu(playButton);
		}

		// init pause button

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = (View) findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// The theme index is looked up once per activity instance.
		if (titleId == -1) {
			titleId = ThemeHelper.getThemeIndex(this, "com.mivorio.dev232445.app294309.Podcast6529");
		}

		// action bar stuff
		final ActionBar ab = this.getSupportActionBar();
		// Without a support action bar, the title and home settings are skipped.
		if (ab != null) {
			ThemeHelper.setHomeEnabled(ab, true);
			if (titleId >= 0) {
				ThemeHelper.setTitle(ab, ThemeHelper.getThemeName(this, titleId));
			} else {
				ThemeHelper.setTitle(ab, getString(R.string.app_name));
			}
		}
		
		// semi-transparent layer behind the content
		View frostView = (View) findViewById(R.id.background_frosting);
		if (frostView != null) {
			// The value is a packed ARGB colour int as setBackgroundColor expects.
			frostView.setBackgroundColor(2134061875);
		}

		// restore track
		if (savedInstanceState != null) {
			// Restores the track index saved by onSaveInstanceState under "Track".
			trackIndex = savedInstanceState.getInt("Track");

			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			// show details of a particular track in a playlist

			final Intent intent = getIntent();
			if (intent != null) {
				final int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = (Playlist) intent.getParcelableExtra("PLAYLIST");

				showTrack(index);
			}
		}

		// The tracker sees onCreate only after the content and playlist setup above have run.
		ActivityTracker.onCreate(this);
		
        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);		
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		// The menu is built on each long press from the current cache and playback state; without
		// a bound cache or a playlist it shows only the header title.
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu != null) {
			
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			if (audioCacheService != null && playlist != null) {
				// download options only for online items not yet in the cache
				final AudioItem item = playlist.getItem(trackIndex);
				// For online items, download, cancel and stream entries replace the single play
				// entry offered for local or cached items.
				final boolean onlineItem = (item != null && item.isDownloadable() && !audioCacheService.isLoaded(getCurrentUri()));				
					
				if (onlineItem) {
					// Download and download-and-play are both offered only when the cache state
					// permits a new download.
					if (isDownloadable(getCurrentUri())) {
						Podcast6529_Episode.addMenuItem(menu, 11, R.string.podcast_context_menu_download_and_play);
						Podcast6529_Episode.addMenuItem(menu, 12, R.string.podcast_context_menu_download);
					}

					// Cancel appears for QUEUED as well as DOWNLOADING, unlike the menu update in
					// updateDownloadMenuItems, which checks DOWNLOADING only.
					if (isQueuedOrDownloading(getCurrentUri())) {
						Podcast6529_Episode.addMenuItem(menu, 13, R.string.podcast_context_menu_cancel_download);
					}

					// stream, unless already streaming, downloading, downloaded, playing or paused
					final String uri = getCurrentUri();
					// Streaming is offered unless the URI is already streaming, downloading,
					// downloaded, playing or paused; it stays false when the cache is unbound.
					boolean canStream = false;
					if (audioCacheService != null) {
						final CacheState cs = audioCacheService.getState(uri);
						canStream = cs != CacheState.STREAMING && cs != CacheState.DOWNLOADING && cs != CacheState.DOWNLOADED
								&& cs != CacheState.PLAYING && cs != CacheState.PAUSED;
					}

					if (canStream) {
						Podcast6529_Episode.addMenuItem(menu, 14, R.string.podcast_context_menu_stream);
					}
					
					// isCurrentTrackPlaying is true only with a bound service, so audioService is
					// not null when its methods are called here.
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						Podcast6529_Episode.addMenuItem(menu, 16, R.string.podcast_context_menu_pause);					
					}

					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						Podcast6529_Episode.addMenuItem(menu, 17, R.string.podcast_context_menu_stop);					
					}
				} else if (audioService != null) {
					// Play is hidden only while the service is actively playing this exact track.
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						// don't show play if already playing current track
						Podcast6529_Episode.addMenuItem(menu, 15, R.string.podcast_context_menu_play);
					} 
	
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						Podcast6529_Episode.addMenuItem(menu, 16, R.string.podcast_context_menu_pause);
					}
		
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						Podcast6529_Episode.addMenuItem(menu, 17, R.string.podcast_context_menu_stop);
					}
				} else {			
					// With no audio service, isCurrentTrackPlaying is false, so the condition is
					// true by short-circuit and audioService is never dereferenced; play is always
					// added.
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						// don't show play if already playing current track
						Podcast6529_Episode.addMenuItem(menu, 15, R.string.podcast_context_menu_play);
					}
				}

				// Rewind uses the cached seekBar field, which is null after onStop until something
				// looks the view up again, and is offered only past position 0.
				if (seekBar != null && seekBar.getProgress() > 0) {
					Podcast6529_Episode.addMenuItem(menu, 18, R.string.podcast_context_menu_rewind);
				}

				// Delete appears for any item the cache reports as loaded, whether or not it is
				// online.
				if (audioCacheService.isLoaded(getCurrentUri())) {
					Podcast6529_Episode.addMenuItem(menu, 19, R.string.podcast_context_menu_delete);
				}
			}
		}
	}

	/**
	 * Dialog id 0 is built by DialogFactory; every other id is left to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// use DialogFactory to create common dialogs
		Dialog dlg;
		switch(id) {
		case 0:
			dlg = DialogFactory.create(this);
			break;

		default:
			dlg = super.onCreateDialog(id);
		}

		return dlg;
	}

	

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getSupportMenuInflater();

		// The menu must be inflated before the item lookups below, or they would all return null.
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// init menu items for enable/disable when service or playlist changes

		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		
		// These references let updateDownloadMenuItems and onPrepareOptionsMenu toggle the items
		// later; they stay null until the menu is first created.
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// Each optional part of the share text is added only when present. For example, a title
		// "Ep 5", artist "A", no album and no date gives listening_to, then "Ep 5 (A)", then a
		// space and the item URI.
		if (shareEnabled) {
		
			final MenuItem scMenuItem = menu.findItem(R.id.share);
			if (scMenuItem != null) {
				// Share history is recorded in the named file by the action provider.
				final ShareActionProvider sharer = (ShareActionProvider) scMenuItem.getActionProvider();
		
				// share history file
				sharer.setHistoryFileName("share_history.xml");
	
				// build share text, show currently playing episode
				String sharetext = "";
		
				final String listening = getString(R.string.listening_to);
				final String title = this.getTitle().toString();				
				
				// Without a playlist the share text falls back to the activity title; with a
				// playlist but no item at trackIndex it stays empty.
				if (playlist != null) {
					// specify episode, artist (if any), author (if any), date (if any)
					final AudioItem item = playlist.getItem(trackIndex);
		
					if (item != null) {
						sharetext = listening + " " + item.getTitle();
		
						// info from item (if any) - leave blank if not present
						final String artist = item.getArtist();
						final String author = item.getAlbum();
						final String time = item.getDate();
					
						final boolean hasArtist = (artist != null && artist.length() > 0);
						final boolean hasAuthor = (author != null && author.length() > 0);
						final boolean hasTime = (time != null && time.length() > 0);
			
						// The parenthesised part appears only when at least one of artist, album
						// or date is present.
						if (hasArtist || hasAuthor || hasTime) {
							sharetext += " (";
			
							if (hasArtist) {
								sharetext += artist;
								if (hasAuthor) {
									sharetext += ", " + author;
								}
								if (hasTime) {
									final java.util.Date d = DateParser.parse(time);
									if (d != null) {
										sharetext += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAuthor) {
								sharetext += author;
								if (hasTime) {
									final java.util.Date d = DateParser.parse(time);
									if (d != null) {
										sharetext += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
		
							if (hasTime) {
								final java.util.Date d = DateParser.parse(time);
								if (d != null) {
									sharetext += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
		
							sharetext += ")";
						}
		
						// The item's URI is always appended last so that the recipient gets a link
						// to the episode.
						sharetext += " ";
						sharetext += item.getUri();
					}
				} else {
					sharetext = listening + " " + title;
				}
				
				// set the intent
				final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharetext);
				sharer.setIntent(shareIntent);	
		
				// done sharing
			}
		} else {
			// disable sharing - hide menu item
			menu.removeItem(R.id.share);
		}

		// apply theme menu items
		ThemeHelper.applyMenuTheme(inflater, menu, true);

		// The theme items are applied after the share handling, and the superclass result decides
		// whether the menu is shown.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {	
		// The tracker is notified before the superclass tears the activity down.
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		
		// Drawables are released and the reference dropped so that the image view holds no bitmap
		// after destruction.
		if (artView != null) {
			artView.setImageDrawable(null);
			artView.setBackgroundDrawable(null);
			artView = null;
		}		
	}

	/**
	 * The new intent replaces the current one so later getIntent calls see it. The playlist is
	 * replaced only when the intent carries one, and a track is shown only when it supplies an
	 * index.
	 */
	@Override
	protected void onNewIntent(final Intent intent) {
		if (intent != null) {
			this.setIntent(intent);

			final Playlist p = (Playlist) intent.getParcelableExtra("PLAYLIST");
			if (p != null) {
				playlist = p;
			}						

			final int ti = intent.getIntExtra("TRACK_INDEX", -1);
			if (ti != -1) {
				showTrack(ti);
			}
		}
	}

	/**
	 * Mirrors several context-menu actions for the options menu; download and delete fall back to
	 * intents when the cache is unbound, and cancel does nothing then.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.preferences: {
				handled = true;

				startActivity(new Intent(this, PodcastPreferences.class));				

				break;
			}

			case R.id.download: {
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentUri(), false, false);
				} else {
					final Intent si = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
					si.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentUri());
					si.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
					startService(si);
				}

				handled = true;
				break;
			}
			
			case R.id.cancel_download: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
							
				handled = true;
				break;
			}
			
			case R.id.delete: {
				if (audioCacheService != null) {
					audioCacheService.deleteItem(getCurrentUri());
				} else {
					final Intent si = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this, AudioCacheService.class);
					si.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentUri());
					startService(si);
				}
				
				handled = true;
				break;
			}
			
			case R.id.goto_current_track: {
				if (playlist != null) {
					// -1 means the playlist has no current track, which is reported with a toast
					// instead of changing the view.
					final int ti = playlist.getCurrentIndex();
					if (ti != -1) {
						// show the track
						showTrack(ti);
					} else {
						Toast.makeText(this, R.string.error_no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				handled = true;
				break;
			}
			
			case R.id.stop: {
				if (isServiceOnPlaylist()) {
					final Intent si = new Intent("com.mivorio.dev232445.app294309.audio.action.STOP", null, this, AudioService.class);
					startService(si);
				}
				
				handled = true;
				break;				
			}		

			case R.id.rewind: {
				if (isServiceOnPlaylist()) {
					// Same rewind as context item 18: service to 0, stored position for the
					// playlist's current item set to 0, seek bar reset only for the service's own
					// track.
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						final AudioItem i = playlist.getCurrentItem();
						if (i != null) {
							audioCacheService.putInt(i.getUri(), 0);
						}
					}
					
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				
				handled = true;
				break;				
			}		

			// Theme entries get the first chance to handle unknown ids; only if ThemeHelper
			// declines does the superclass see the item.
			default: {
				// apply theme
				if (ThemeHelper.handleMenuItem(this, item)) {
					handled = true;
				} else	{
					handled = super.onOptionsItemSelected(item);
				}
			}
		}

		return handled;

	}

	@Override
	protected void onPause() {
		// The tracker session is paused before the activity's own pause is reported.
		ActivityTracker.pauseSession();
		ActivityTracker.onPause(this);
		
		super.onPause();
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		
		// Unlike updateGotoMenuItem, this also requires a current index other than -1 before
		// showing the go-to item.
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				final boolean isServicePlaying = playlist.matches(audioService.getPlaylist());
				final int ci = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(isServicePlaying && ci != -1 && ci != trackIndex);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}	
		
		// enable/disable download items
		if (audioCacheService != null && playlist != null) {
			// Every visibility is recomputed from scratch each time the menu is prepared, so the
			// result does not depend on the previous state.
			final String uri = getCurrentUri();

			// only show download option for online items not yet in the cache
			final AudioItem item = playlist.getItem(trackIndex);
			final boolean onlineItem = (item != null && item.isDownloadable() && !audioCacheService.isLoaded(uri));
			
			if (downloadItem != null) {
				downloadItem.setVisible(onlineItem && isDownloadable(uri));
			}
			
			if (cancelDownloadItem != null) {
				// Cancel is offered while the download is queued or in progress.
				cancelDownloadItem.setVisible(onlineItem && isQueuedOrDownloading(uri));
			}

			if (deleteItem != null) {
				// Delete is offered only for a downloadable item that is already in the cache.
				deleteItem.setVisible(item != null && item.isDownloadable() && (audioCacheService.isLoaded(getCurrentUri())));
			}
			
		} else {
			// hide
			if (downloadItem != null) {
				// Without a cache or a playlist, none of the download actions can work, so all
				// three are hidden.
				downloadItem.setVisible(false);
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}

			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		ActivityTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only the index is saved; the playlist is not, and onStart takes it again from the
		// intent's PLAYLIST extra.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onStart() {
		// Steps run in order: playlist from the intent, the track shown, the play mode refreshed,
		// both services bound, the receivers registered, then a first UI refresh.
		super.onStart();
		
		ActivityTracker.onStart();

		// The playlist is read once per instance; onNewIntent may replace it later.
		if (playlist == null) {
			final Intent i = getIntent();
			playlist = (Playlist) i.getParcelableExtra("PLAYLIST");
		}

		if (playlist != null) {
			// A saved or already shown index takes priority over the intent's TRACK_INDEX; -1 from
			// the intent shows nothing.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				final Intent intent = getIntent();
				if (intent != null) {
					final int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}

		// use and remember CURRENT setting for play mode
		streamMode = PodcastPreferences.getDefaultPlayMode(this);

		// The bind intent carries PLAYER_TYPE 2, the same value the PLAY intents send and
		// AudioServiceReceiver checks.
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;

            final Intent si = new Intent("com.mivorio.dev232445.app294309.audio.action.START", null, this, AudioService.class);
            si.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
            bindService(si, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;
			final Intent si = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(si, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is created and registered only while its field is null; onStop unregisters
		// it and sets the field back to null, so every start and stop pair registers and
		// unregisters once.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev232445.app294309.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	
			audioReceiver =  new AudioServiceReceiver(this);
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, intentFilter);
			}
		}
		
		// Download progress, cancel and error broadcasts go to FileDownloaderReceiver.
		if (fileDownloaderReceiver == null) {
	        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev232445.app294309.FileDownloader.broadcast.DOWNLOADED");
	
	        intentFilter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS");
	        intentFilter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED");
	        intentFilter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
	        fileDownloaderReceiver = new FileDownloaderReceiver(this);
			if (fileDownloaderReceiver != null) {
		        registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}
		
		// Cache lifecycle broadcasts, from loading through download, deletion and errors, go to
		// AudioCacheServiceReceiver.
		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED");
			
			intentFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR");
			intentFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver(this);
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, intentFilter);
			}
		}
		
		// refreshPlaybackUi does nothing while audioService is still null, which is the case until
		// the binding requested above has been reported.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		// The cache is saved before the services are unbound, because saveCache needs the bound
		// reference.
		super.onStop();

		// save cache immediately
		if (audioCacheService != null) {
			// The file name must match the one AudioCacheServiceReceiver
			// checks for LOADED. Without a bound service, the save goes through an intent.
			audioCacheService.saveCache("Podcast6529_cache.dat");
		} else {
			final Intent i = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.SAVE_CACHE", null, this, AudioCacheService.class);
			i.putExtra("com.mivorio.dev232445.app294309.extra.FILENAME", "Podcast6529_cache.dat");
			startService(i);
		}

		// unbind services
		if (audioServiceBound) {
			// Unbinding does not stop the started service; the references are nulled so that any
			// later call here sees the unbound state and uses the intent fallbacks.
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}
		
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			audioCacheService = null;
		}

		// unregister receivers
		if (audioReceiver != null) {
			// Receivers are unregistered so no broadcast reaches a stopped activity, and nulled so
			// that onStart registers fresh ones.
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// clear cached UI elements
		statusText = null;
		// Cached view references are cleared so that they are looked up again on the next access.
		seekBar = null;
		
		ActivityTracker.onStop();
	}

	/**
	 * Applies cache broadcasts to the activity passed in. LOADED is matched by cache file name;
	 * every other action applies only when its URI equals the activity's current URI, so events
	 * for other episodes are ignored.
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
			final Podcast6529_Episode episode;
		
	        public AudioCacheServiceReceiver(final Podcast6529_Episode activity) {
	            this.episode = activity;
	        }

			@Override
			public void onReceive(final Context context, final Intent intent) {
				final String action = intent.getAction();

				if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
					// see if my cache, and update view
					final String f = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
					// Only the load of this activity's own cache file, the name onStop saves
					// under, triggers a menu update.
					if (f != null && f.equals("Podcast6529_cache.dat")) {
						// update downloaded item state
						episode.updateDownloadMenuItems();				}
				
				} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING".equals(action)) {
					final String u = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
					// A download that starts for the shown track refreshes which download menu
					// items are visible.
					if (u != null && u.length() > 0 && u.equals(episode.getCurrentUri())) {
						// update downloaded item state
						episode.updateDownloadMenuItems();
					}

				} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action)
						|| "com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				
					final String u = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
					// Both a finished download and an item that was already cached end the same
					// way: the progress bar is hidden and the menu is updated.
					if (u != null && u.length() > 0 && u.equals(episode.getCurrentUri())) {

						// hide progress
						if (episode.downloadProgress == null) {
							// The progress bar is looked up lazily and kept in the field that
							// FileDownloaderReceiver also uses.
							episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
						}
						if (episode.downloadProgress != null) {
							episode.downloadProgress.setVisibility(View.GONE);
						}
					
						// update state/icon/menu option
						episode.updateDownloadMenuItems();
					
						// With AUTOPLAY, the finished download starts playing at the shown track. The
						// service position on this file, when known, is stored with state PLAYING.
						if (intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false)) {
							if (episode.audioService != null && episode.playlist != null) {
								episode.audioService.setPlaylist(episode.playlist);
								episode.audioService.prepare();
								episode.audioService.setAutoPlay(true);
							}
	                        final Intent si = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, episode, AudioService.class);
	                        episode.setStatus(CacheState.PLAYING);
						
							// -1 stands for no known position; a position is taken from the
							// service only while it is prepared on this same URL.
							int pos = -1;

							if (u != null && episode.audioCacheService != null && episode.playlist != null) {
								if (episode.audioService != null && episode.audioService.isPrepared() && u.equals(episode.audioService.getCurrentUrl())) {
									// some progress
									pos = episode.audioService.getPosition();
								}
	
	                            // putItemWithState stores the position together with the state;
	                            // otherwise only the state is changed.
	                            if (pos != -1) {
	                            	episode.audioCacheService.putItemWithState(u, pos, CacheState.PLAYING);
	                            } else {
	                            	episode.audioCacheService.putState(u, CacheState.PLAYING);
	                            }

							}

							// tell the service what to play
							si.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", episode.trackIndex);
							si.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
							episode.startAudioService(si);
						} else {
							// Without AUTOPLAY the item is marked DOWNLOADED, with the same
							// position rule as above.
							episode.setStatus(CacheState.DOWNLOADED);
						
							int pos = -1;
						
							if (u != null && episode.audioCacheService != null && episode.playlist != null) {
								if (episode.audioService != null && episode.audioService.isPrepared() && u.equals(episode.audioService.getCurrentUrl())) {
									// some progress
									pos = episode.audioService.getPosition();
								}
	
	                            if (pos != -1) {
	                            	episode.audioCacheService.putItemWithState(u, pos, CacheState.DOWNLOADED);
	                            } else {
	                            	episode.audioCacheService.putState(u, CacheState.DOWNLOADED);
	                            }
							}
						}
					}
				} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
					final String u = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
					// A deletion for the shown track shows the deleted status and a toast.
					if (u != null && u.length() > 0 && u.equals(episode.getCurrentUri())) {
					
						episode.setStatusText(context.getString(R.string.status_deleted));
					
						if (episode.handler != null) {
							// A runnable is scheduled 4500 ms later through the activity's
							// handler.
							episode.handler.postDelayed(new AudioCacheReceiverRunnable(this), 4500);
						}
					
						Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					} 

				} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {
					final String u = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
					if (u != null && u.length() > 0 && u.equals(episode.getCurrentUri())) {
					
						// A cancelled cache download shows CANCELLED and updates the menu items.
						episode.setStatus(CacheState.CANCELLED);
					
						// update download item state and menu option
						episode.updateDownloadMenuItems();
					} 
				
				} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {
					final String u = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
					// The service's error message is shown when one is given; otherwise the
					// generic ERROR label is used.
					if (u != null && u.length() > 0 && u.equals(episode.getCurrentUri())) {

						final String e = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
						if (e != null && e.length() > 0) {
							episode.setStatusText("Error: " + e);
						} else {
							episode.setStatus(CacheState.ERROR);
						}
					
						// update download item state and menu option
						episode.updateDownloadMenuItems();
					}

				
				} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
					// This action names the track with the FILE extra rather than FROM_URI.
					final String u = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
					if (u != null && u.length() > 0 && u.equals(episode.getCurrentUri())) {
					
						final String stateText = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATUS");
						if (stateText != null) {
							// The status extra must be an exact CacheState constant name; a null
							// or unknown name changes nothing.
							CacheState cs;
							try {
								cs = Enum.valueOf(CacheState.class, stateText);
							} catch (IllegalArgumentException ex) {
								cs = null;
							}
						
							if (cs != null) {
								episode.setStatus(cs);
							
								// update download item state and menu option
								episode.updateDownloadMenuItems();
							}
						}
					}
				}
			}
        
	    }

	/**
	 * Applies audio service broadcasts: state changes switch buttons and status, position changes
	 * move the seek bar and store the position, and track changes show the new track.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
        
	        final Podcast6529_Episode episode;

			public AudioServiceReceiver(final Podcast6529_Episode activity) {
	            this.episode = activity;
	        }

			/**
			 * Returns null for a null or unknown name, so none of the state branches in onReceive
			 * match and the play button is shown.
			 */
			private static PlaybackState toPlaybackState(final String name) {
				if (name == null) {
					return null;
				}
				try {
					return PlaybackState.valueOf(name);
				} catch (IllegalArgumentException ex) {
					return null;
				}
			}

			@Override
			public void onReceive(final Context context, final Intent intent) {
				final String action = intent.getAction();

				if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
					// service state changed
					final String state = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
					final int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
					// The state is applied only for player type 2, and only when the playlist's
					// current index is the shown track and the broadcast item is the same item; a
					// missing PLAYER_TYPE reads as 0 and is ignored.
					final AudioItem itemName = (AudioItem) intent.getParcelableExtra("com.mivorio.dev232445.app294309.extra.CURRENT_ITEM");

					// ensure my player type and my track
					if (playerType == 2 && episode.playlist != null && itemName != null && episode.playlist.getCurrentIndex() == episode.trackIndex && itemName.isSameAs(episode.playlist.getCurrentItem())) {
						// change buttons and display status 
						final PlaybackState ps = toPlaybackState(state);
					
						episode.updatePlayPauseButtons(ps == PlaybackState.Playing);
					
						if (ps == PlaybackState.Playing) {
							episode.refreshPlaybackUi();
							episode.showLoading();
							episode.setStatus(episode.getCacheStateOr(episode.getCurrentUri(), CacheState.PLAYING));							
						} else if (ps == PlaybackState.Paused) {
							episode.hideLoading();
							episode.setStatus(CacheState.PAUSED);							
						} else if (ps == PlaybackState.Stopped) {
							episode.resetProgress();
							episode.showLoading();
							episode.setStatus(episode.getCacheStateOr(episode.getCurrentUri(), CacheState.STOPPED));
						} else if (ps == PlaybackState.Preparing) {
							episode.showLoading();
							if (episode.playlist != null) {
								final AudioItem i = episode.playlist.getItem(episode.trackIndex);
								if (i != null) {
									if (i.isDownloadable()
									&& (episode.audioCacheService == null || !episode.audioCacheService.isLoaded(i.getUri()))) {
										episode.setStatusText(episode.getString(R.string.buffering));
									}
								}
							}
						}
					
		                // Entering Playing may change the playlist's current track, so the go-to
		                // item's visibility is checked again.
		                if (ps == PlaybackState.Playing) {
		                	episode.updateGotoMenuItem();  // time to recheck
		                }
					} else {
						// A state change for another player type or track resets the shown
						// position to 0:00 and shows the play button.
						episode.resetProgress();
						episode.updatePlayPauseButtons(false); // update anyway
					
						episode.showLoading();
					}
				
				} else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
					// service play position changed

					final String u = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");

					// Only the shown track's position is applied; a missing SEEK_POSITION reads as
					// 0. The position is stored in the cache so that refreshProgress can restore
					// it later.
					if (episode.isCurrentUri(u)) {

						final int seekPos = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);

						if (episode.getSeekBar() != null) {
							episode.seekBar.setProgress(seekPos);
							episode.setCurrentTime(FormatUtils.formatDurationMillis(seekPos));
						}

						if (episode.audioCacheService != null) {
							episode.audioCacheService.putInt(u, seekPos);
						}
					}

				} else if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// now playing text is not shown

				} else if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
					// The new track is shown only when it differs from the shown one, is a valid
					// index, and the service holds this playlist.
					final int trackIndex = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", -1); 
				
					if (trackIndex != episode.trackIndex && episode.playlist != null && episode.playlist.isValidIndex(trackIndex) && episode.isServiceOnPlaylist()) {
						episode.showTrack(trackIndex);
					}

				} else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
					// Errors are shown only while the audio service is bound.
					if (episode.audioService != null) {
						episode.setStatus(CacheState.ERROR);
					}				
				}
			}
        
	    }

	/**
	 * Applies file download broadcasts for the shown URI: progress text and bar while downloading,
	 * and on cancel or error a status and a hidden bar.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {
	
			final Podcast6529_Episode episode;
		
	        public FileDownloaderReceiver(final Podcast6529_Episode activity) {
	            this.episode = activity;
	        }		

			@Override
			public void onReceive(final Context context, final Intent intent) {
				final String action = intent.getAction();

				if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS".equals(action)) {
					// show progress

					final String u = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
					if (u != null && u.length() > 0 && u.equals(episode.getCurrentUri())) {
						// A missing extra reads as 0; a total of 0 or less switches to a size-only
						// message without touching the bar.
						final long bytes =  intent.getLongExtra("com.mivorio.dev232445.app294309.extra.PROGRESS_BYTES", 0);
						final long total =  intent.getLongExtra("com.mivorio.dev232445.app294309.extra.TOTAL_BYTES", 0);

						if (total > 0) {
							episode.setStatusText("Downloading " + FormatUtils.formatSizeWithTotal(bytes, total, episode.getString(R.string.progress_size_format_string)));
						
							// update progress bar
							if (episode.downloadProgress == null) {
								episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
							}
							if (episode.downloadProgress != null) {
								// With a total of 10,000,000 bytes and 2,500,000 received, the
								// bar's max and progress are set to those counts and the bar stays
								// visible; once the received count reaches the total, the bar is
								// hidden.
								episode.downloadProgress.setMax(FormatUtils.toInt(total));
								episode.downloadProgress.setProgress(FormatUtils.toInt(bytes));
	
								episode.downloadProgress.setVisibility(FormatUtils.toInt(bytes) < FormatUtils.toInt(total) ? View.VISIBLE: View.GONE);
							}
						} else {
							// Without a known total, only the received size is shown, using the
							// format "%.1f %s".
							episode.setStatusText("Downloading " + FormatUtils.formatSize(bytes, "%.1f %s"));
						}
					
						// update downloaded item state
						episode.updateDownloadMenuItems();

					} 

				} else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED".equals(action)) {
					final String u = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
					if (u != null && u.length() > 0 && u.equals(episode.getCurrentUri())) {
					
						// A cancelled file download shows CANCELLED and hides the progress bar.
						episode.setStatus(CacheState.CANCELLED);
					
						// hide progress bar
						if (episode.downloadProgress == null) {
							episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
						}
						if (episode.downloadProgress != null) {
							episode.downloadProgress.setVisibility(View.GONE);
						}
					
						// update download item state and menu option
						episode.updateDownloadMenuItems();
					} 

				
				} else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR".equals(action)) {
					final String u = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
					if (u != null && u.length() > 0 && u.equals(episode.getCurrentUri())) {

						// As in the cache receiver, a non-empty message replaces the generic ERROR
						// label; the progress bar is hidden in both cases.
						final String e = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
						if (e != null && e.length() > 0) {
							episode.setStatusText("Error: " + e);
						} else {
							episode.setStatus(CacheState.ERROR);
						}
	
						// hide progress bar
						if (episode.downloadProgress == null) {
							episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
						}
						if (episode.downloadProgress != null) {
							episode.downloadProgress.setVisibility(View.GONE);
						}
					
						// update download item state and menu option
						episode.updateDownloadMenuItems();
					}
				}
			}
        
	    }
}
