/*
 * Shows one episode of a playlist and drives its playback and offline caching through two bound
 * services: an audio player service and an audio cache service. onStart binds both services and
 * registers three broadcast receivers, and onStop releases them all, so every service call here
 * has to allow for a null reference while binding is still pending. The shown track is selected by
 * trackIndex, which showTrack sets and which getCurrentItemUrl reads; menus, status text, the seek
 * bar and the receivers all compare incoming URLs against that URL. User actions call the cache
 * service directly when it is bound, or else start it with an intent. Service broadcasts come back
 * through the nested receivers into the update methods.
 */
package com.mivorio.dev232445.app294309;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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
import android.content.Context;

/**
 * Activity for a single episode screen; the nested receiver classes and helper listeners reach
 * into its package-private fields and final methods, so those members form its shared state.
 */
public class Podcast6531_Episode extends SherlockActivity {
	/**
	 * Theme index resolved in onCreate; -1 means not yet looked up, and any negative value after
	 * lookup makes the action bar fall back to the app name.
	 */
	int podcastId = -1;

	/**
	 * Set from the "PLAYLIST" parcelable of the launching or newest intent; it stays null until
	 * onStart or onNewIntent reads it, so every user checks for null.
	 */
	Playlist playlist;
	/**
	 * Index of the shown track, -1 while none is shown; only showTrack changes it, after the item
	 * lookup succeeds, and it is saved under "Track" across recreation.
	 */
	int trackIndex = -1;
	/**
	 * Menu items cached by onCreateOptionsMenu so that updateMenuItems and
	 * updateGotoItemVisibility can toggle them later; all four are null before the options menu
	 * exists.
	 */
	private MenuItem goToCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Package-private so the receivers can drive the download bar, seek bar and elapsed time label
	 * directly.
	 */
	ProgressBar downloadProgress;
	SeekBar seekBar;
	TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageView frostingView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	boolean seekBarTracking;
	
	/**
	 * When false, onCreateOptionsMenu removes the share entry instead of building the share text.
	 */
	private boolean shareEnabled = false;
	
	/**
	 * Starts as STREAM and is replaced by the stored preference in each onStart; context item 15
	 * passes it to playTrack.
	 */
	PlayMode playMode = PlayMode.STREAM;

	/**
	 * Used by the cache receiver to schedule a delayed follow-up after a delete.
	 */
	final Handler handler = new Handler();

	/**
	 * updatePlayPauseButtons swaps these two listeners onto the buttons container to match the
	 * playback state.
	 */
	private EpisodeDownloadClickListener playClickListener = new EpisodeDownloadClickListener(this, (byte) 0);
	private EpisodePlayClickListener5 pauseClickListener = new EpisodePlayClickListener5(this, (byte) 0);

	/**
	 * The bound and binding flags guard binding: onStart binds only when both are false, and
	 * onStop clears both after unbinding.
	 */
	boolean audioServiceBound;
	private boolean audioServiceBinding;
	private ServiceConnection audioServiceConnection = new EpisodeServiceConnection4(this);
	/**
	 * Null until the connection delivers the service and again after onStop, so most callers test
	 * it first.
	 */
	AudioService audioService;

	boolean audioCacheBound;
	private boolean audioCacheBinding;
	private ServiceConnection audioCacheConnection = new EpisodeCacheConnection4(this);
	AudioCacheService audioCacheService;

	/**
	 * Started and stopped through startBufferingAnimation and stopBufferingAnimation.
	 */
	private ProgressSpinner bufferingIndicator = new ProgressSpinner(
			new EpisodeBlinkRunnable4(this));

	/**
	 * Notifies ActivityTracker and then finishes directly instead of calling the default back
	 * handling.
	 */
	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);

		finish();
	}

	/**
	 * Handles ids 11 to 19, which onCreateContextMenu adds; each matched id reports true, and any
	 * other id goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		// Download and play: when the cache service is unbound, a DOWNLOAD intent with AUTOPLAY
		// true starts it instead. The cache receiver's DOWNLOADED branch reads an AUTOPLAY extra
		// to decide whether to start playback.
		case 11:
			handled = true;
			if (audioCacheService != null) {
				// The third argument is true here and false for id 12, matching the AUTOPLAY extra
				// the fallback intent carries.
				audioCacheService.download(getCurrentItemUrl(), false, true);
			} else {
				Intent service = new Intent(
						"com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
				service.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI",
						getCurrentItemUrl());
				service.putExtra(
						"com.mivorio.dev232445.app294309.extra.AUTOPLAY",
						true);
				startService(service);
			}
			break;
		case 12:
			handled = true;
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentItemUrl(), false, false);
			} else {
				Intent service = new Intent(
						"com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
				service.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI",
						getCurrentItemUrl());
				service.putExtra(
						"com.mivorio.dev232445.app294309.extra.AUTOPLAY",
						false);
				startService(service);
			}
			break;
		// Cancel acts only while the cache service is bound; there is no intent fallback, so it
		// does nothing otherwise.
		case 13:
			handled = true;
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentItemUrl());
			}
			break;
		// Stream forces STREAM regardless of the preference, while id 15 plays with the preferred
		// playMode.
		case 14:
			handled = true;
			playTrack(PlayMode.STREAM);
			break;
		case 15:
			handled = true;
			playTrack(playMode);
			break;
		// Pause only when the service is on this playlist and on the shown track.
		case 16:
			handled = true;
			if (isCurrentTrackActive()) {
				pausePlayback();
			}
			break;
		// Stop is sent whenever the service is on this playlist, even if it plays a different
		// track than the one shown.
		case 17:
			handled = true;
			if (isPlaylistItemActive()) {
				Intent intent = new Intent(
						"com.mivorio.dev232445.app294309.audio.action.STOP", null, this, AudioService.class);
				startService(intent);
			}
			break;
		// Rewind seeks the service to 0 and saves position 0 under the URI of the playlist's
		// current item. The visible bar is reset only when that item is the shown track.
		case 18:
			handled = true;
			if (isPlaylistItemActive()) {
				// audioService is non-null here because isPlaylistItemActive required it.
				audioService.seekTo(0);

				if ((audioCacheService != null) && (playlist != null)) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.putInt(currentItem.getUri(),
								0);
					}
				}

				if ((getSeekBar() != null) && (isCurrentTrackActive())) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;
		// Delete goes straight to the bound cache service, or else through a DELETE intent; as the
		// last case it needs no break.
		case 19:
			handled = true;
			if (audioCacheService != null) {
				audioCacheService.deleteItem(getCurrentItemUrl());
			} else {
				Intent service = new Intent(
						"com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this, AudioCacheService.class);
				service.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI",
						getCurrentItemUrl());
				startService(service);
			}
		}

		if (!handled) {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Wires the buttons and context menus, sets the action bar title from the theme, and restores
	 * the saved track index. The playlist is normally still null here, so onStart does most of the
	 * track display.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.podcast_episode_podcast6531);

		// Views are looked up only when the field is still null, the same pattern
		// updatePlayPauseButtons uses.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Registering lets a long press open the menu built in onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (podcastId == -1) {
			podcastId = ThemeHelper.getThemeIndex(this, "com.mivorio.dev232445.app294309.Podcast6531");
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setHomeEnabled(actionBar, true);
			if (podcastId >= 0) {
				ThemeHelper.setTitle(actionBar,
						ThemeHelper.getThemeName(this, podcastId));
			} else {
				ThemeHelper.setTitle(actionBar, getString(R.string.app_name));
			}
		}

		View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null) {
			frostingView.setBackgroundColor(2134061875);
		}

		// A restored "Track" value is shown at once only if a playlist is already present;
		// otherwise onStart shows it, because trackIndex is no longer -1.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if ((playlist != null) && (trackIndex != -1)) {
				showTrack(trackIndex);
			}
		}
		if ((playlist != null) && (trackIndex == -1)) {
			Intent launchIntent = getIntent();
			if (launchIntent != null) {
				int index = launchIntent.getIntExtra("TRACK_INDEX", -1);
				playlist = (Playlist) launchIntent
						.getParcelableExtra("PLAYLIST");

				showTrack(index);
			}
		}

		ActivityTracker.onCreate(this);

		setVolumeControlStream(3);
	}

	/**
	 * Skips an id already in the menu, so building the menu more than once for a long press, or
	 * for several registered views, adds each entry once.
	 */
	private static void addContextMenuItem(ContextMenu menu, int id, int textId) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, textId);
		}
	}

	/**
	 * Entries appear only when both the cache service and a playlist are present; otherwise the
	 * menu has just its header. Downloadable items not yet cached get download, cancel, stream,
	 * pause and stop choices. Other items get play, pause and stop choices. Rewind and delete are
	 * checked for both.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if ((audioCacheService != null) && (playlist != null)) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				if ((currentItem != null) && (currentItem.isDownloadable())
						&& (!audioCacheService.isLoaded(getCurrentItemUrl()))) {
					// canDownload is false for QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so
					// both download entries hide while a download is pending or done.
					if (canDownload(getCurrentItemUrl())) {
						addContextMenuItem(menu, 11,
								R.string.podcast_context_menu_download_and_play);
						addContextMenuItem(menu, 12,
								R.string.podcast_context_menu_download);
					}

					// Cancel appears only for QUEUED or DOWNLOADING.
					if (isDownloadInProgress(getCurrentItemUrl())) {
						addContextMenuItem(menu, 13,
								R.string.podcast_context_menu_cancel_download);
					}

					String url = getCurrentItemUrl();
					// Stream is offered only outside the five active states; for example a
					// CANCELLED or ERROR state adds it.
					boolean noneOrStopped = false;
					if (audioCacheService != null) {
						CacheState state = audioCacheService.getState(url);
						noneOrStopped = (state != CacheState.STREAMING)
								&& (state != CacheState.DOWNLOADING)
								&& (state != CacheState.DOWNLOADED)
								&& (state != CacheState.PLAYING)
								&& (state != CacheState.PAUSED);
					} else {
						noneOrStopped = false;
					}

					if (noneOrStopped) {
						addContextMenuItem(menu, 14,
								R.string.podcast_context_menu_stream);
					}

					// Pause needs the service to be on this exact track and currently playing.
					if ((isCurrentTrackActive()) && (audioService.isPlaying())) {
						addContextMenuItem(menu, 16,
								R.string.podcast_context_menu_pause);
					}

					// Stop appears when this track is active and either playing or paused.
					if ((isCurrentTrackActive())
							&& ((audioService.isPlaying()) || (audioService
									.isPaused()))) {
						addContextMenuItem(menu, 17,
								R.string.podcast_context_menu_stop);
					}
				} else {
					// This branch covers cached items and items that are not downloadable; play is
					// offered unless this very track is already playing.
					if (audioService != null) {
						if ((!isCurrentTrackActive())
								|| (!audioService.isPlaying())) {
							addContextMenuItem(menu, 15,
									R.string.podcast_context_menu_play);
						}

						if ((isCurrentTrackActive())
								&& (audioService.isPlaying())) {
							addContextMenuItem(menu, 16,
									R.string.podcast_context_menu_pause);
						}

						if ((isCurrentTrackActive())
								&& ((audioService.isPlaying()) || (audioService
										.isPaused()))) {
							addContextMenuItem(menu, 17,
									R.string.podcast_context_menu_stop);
						}
					} else if ((!isCurrentTrackActive())
							|| (!audioService.isPlaying())) {
						addContextMenuItem(menu, 15,
								R.string.podcast_context_menu_play);
					}

				}

				// Rewind is offered only when the bar is past position 0.
				if ((seekBar != null) && (seekBar.getProgress() > 0)) {
					addContextMenuItem(menu, 18,
							R.string.podcast_context_menu_rewind);
				}

				// Delete is offered whenever the cache reports the current URL as loaded.
				if (audioCacheService.isLoaded(getCurrentItemUrl())) {
					addContextMenuItem(menu, 19,
							R.string.podcast_context_menu_delete);
				}
			}
		}
	}

	/**
	 * Dialog id 0 comes from DialogFactory; any other id is left to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 0:
			dialog = DialogFactory.create(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Inflates the menu and caches the four items toggled later. It builds the share text when
	 * sharing is enabled and applies the theme before returning the superclass result.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem shareMenu = menu.findItem(R.id.share);
				
			if (shareMenu != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) shareMenu.getActionProvider();
				shareProvider.setHistoryFileName("share_history.xml");
				
				// The message has the form lead, title, then optional "(artist, album, date)",
				// then the item URI. For example, title "Ep 5" with artist "Ann", no album and a
				// parsable date gives lead + " Ep 5 (Ann, <abbreviated date>) " + uri.
				String message = "";
				String lead = getString(R.string.listening_to);
	
				String title = getTitle().toString();
				// Without a playlist the activity title is used. With a playlist but no item at
				// trackIndex, the message stays empty.
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						message = lead + " " + item.getTitle();
						
						String artist = item.getArtist();
						String album = item.getAlbum();
						String date = item.getDate();
						boolean hasArtist = ((artist != null) && (artist.length() > 0));
						boolean hasAlbum = ((album != null) && (album.length() > 0));
						boolean hasDate = ((date != null) && (date.length() > 0));
						
						if (hasArtist || hasAlbum || hasDate) {
				            message += " (";
				            
			            	if (hasArtist) {
			                	message += artist;
			                	if (hasAlbum) {
									message += ", " + album;
			                	}
			                	if (hasDate) {
					                // A date that DateParser cannot parse is left out of the text.
					                Date dt = DateParser.parse(date);
					                if (dt != null) {
										message += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					                }
			                	}
			            	} else if (hasAlbum) {
			            		message += album;
			            		if (hasDate) {
					                Date dt = DateParser.parse(date);
					                if (dt != null) {
										message += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					                }
			            		}
			            	} else if (hasDate) {
				                Date dt = DateParser.parse(date);
				                if (dt != null) {
				                	message += DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				                }
			                }

			            	message += ")";		                				            	
			            }
						
						message += " " + item.getUri();
					}
				} else {
					message = lead + " " + title;
				}
	
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				
				shareProvider.setIntent(intent);
			}
		} else {
			// With sharing disabled, the share entry is removed from the inflated menu.
			menu.removeItem(R.id.share);
		}

		ThemeHelper.applyMenuTheme(inflater, menu, true);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);

		super.onDestroy();

		// Drops the frosting view's image and background references when the activity is
		// destroyed.
		if (frostingView != null) {
			frostingView.setImageDrawable(null);
			frostingView.setBackgroundDrawable(null);
			frostingView = null;
		}
	}

	/**
	 * Replaces the stored intent so that later getIntent calls in onStart see the new one. A new
	 * intent without a playlist keeps the old one, and the track changes only when TRACK_INDEX is
	 * supplied.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			Playlist loadedPlaylist = intent.getParcelableExtra("PLAYLIST");
			if (loadedPlaylist != null) {
				this.playlist = loadedPlaylist;
			}

			int track = intent.getIntExtra("TRACK_INDEX", -1);
			if (track != -1) {
				showTrack(track);
			}
		}
	}

	/**
	 * Mirrors the context menu actions for the action bar. Ids not handled here go first to
	 * ThemeHelper.handleMenuItem and then to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		// Stop is sent only while the service plays this playlist.
		case R.id.stop:
			handled = true;
			if (isPlaylistItemActive()) {
				Intent intent = new Intent(
						"com.mivorio.dev232445.app294309.audio.action.STOP", null, this, AudioService.class);

				startService(intent);
			}
			break;
		case R.id.preferences:
			handled = true;
			Intent preferencesIntent = new Intent(this,
					PodcastPreferences.class);
			startActivity(preferencesIntent);
			break;
		// Plain download, so the fallback intent carries AUTOPLAY false.
		case R.id.download:
			handled = true;
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentItemUrl(), false, false);
			} else {
				Intent service = new Intent(
						"com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
				service.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI",
						getCurrentItemUrl());
				service.putExtra(
						"com.mivorio.dev232445.app294309.extra.AUTOPLAY",
						false);
				startService(service);
			}
			break;
		// Cancel, like the context version, acts only while the cache service is bound.
		case R.id.cancel_download:
			handled = true;
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentItemUrl());
			}
			break;
		// Jumps to the track the playlist marks as current, with a toast when there is no current
		// track or no playlist.
		case R.id.goto_current_track:
			handled = true;
			if (playlist != null) {
				int trackNumber = playlist.getCurrentIndex();
				if (trackNumber != -1) {
					showTrack(trackNumber);
				} else {
					Toast.makeText(this,
							R.string.error_no_current_track,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			break;
		// Same steps as context item 18: seek the service, zero the saved position of the
		// playlist's current item, and reset the bar only when the shown track is active.
		case R.id.rewind:
			handled = true;
			if (isPlaylistItemActive()) {
				audioService.seekTo(0);

				if ((audioCacheService != null) && (playlist != null)) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.putInt(currentItem.getUri(), 0);
					}
				}

				if ((getSeekBar() != null) && (isCurrentTrackActive())) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;
		case R.id.delete:
			handled = true;
			if (audioCacheService != null) {
				audioCacheService.deleteItem(getCurrentItemUrl());
			} else {
				Intent service = new Intent(
						"com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this, AudioCacheService.class);
				service.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI",
						getCurrentItemUrl());
				startService(service);
			}
		}

		if (!handled) {
			handled = ThemeHelper.handleMenuItem(this, item);
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}

	@Override
	protected void onPause() {
		// Ends the tracker session before the pause callback is reported.
		ActivityTracker.pauseSession();
		ActivityTracker.onPause(this);

		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Sets item visibility each time the menu is prepared. For example, with the service on track
	 * 3 of this playlist and track 1 shown, go-to-current is visible; showing track 3 hides it.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (goToCurrentTrackItem != null) {
			if ((playlist != null) && (audioService != null)) {
				boolean isPlaylistItemActive = playlist
						.matches(audioService.getPlaylist());
				int currentTrackNumber = playlist.getCurrentIndex();

				goToCurrentTrackItem.setVisible((isPlaylistItemActive)
						&& (currentTrackNumber != -1)
						&& (currentTrackNumber != trackIndex));
			} else {
				goToCurrentTrackItem.setVisible(false);
			}
		}

		if ((audioCacheService != null) && (playlist != null)) {
			String url = getCurrentItemUrl();
			AudioItem item = playlist.getItem(trackIndex);
			// The local flag means "downloadable and not cached"; the call canDownload(url)
			// separately checks the cache state, and both must hold for the download entry.
			boolean canDownload = (item != null) && (item.isDownloadable())
					&& (!audioCacheService.isLoaded(url));

			if (downloadItem != null) {
				downloadItem.setVisible(canDownload(url) && canDownload);
			}

			if (cancelDownloadItem != null) {
				// Cancel needs an active QUEUED or DOWNLOADING state plus an item that is still
				// downloadable and not cached.
				cancelDownloadItem
						.setVisible(isDownloadInProgress(url) && canDownload);
			}

			if (deleteItem != null) {
				// Delete shows for downloadable items the cache reports as loaded.
				deleteItem.setVisible(audioCacheService
						.isLoaded(getCurrentItemUrl()) && item != null && item.isDownloadable());
			}
		} else {
			// With no cache service or no playlist, all three cache entries are hidden.
			if (downloadItem != null) {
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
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

	/**
	 * Saves trackIndex under "Track", which onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("Track", trackIndex);
	}

	/**
	 * Loads the playlist, shows the track, reads the play mode, binds both services and registers
	 * receivers, then syncs the seek bar. Binding completes asynchronously, so the final
	 * syncSeekBar call does nothing while audioService is still null.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		ActivityTracker.onStart();

		// The intent read here may be the one installed by onNewIntent.
		if (playlist == null) {
			playlist = (Playlist) getIntent().getParcelableExtra(
					"PLAYLIST");
		}

		if (playlist != null) {
			// A restored trackIndex takes precedence over the TRACK_INDEX extra.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent launchIntent = getIntent();
				if (launchIntent != null) {
					int index = launchIntent.getIntExtra("TRACK_INDEX",
							-1);

					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}

		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// The binding flag is set before bindService so that a second onStart before the
		// connection arrives does not bind again.
		if ((!audioServiceBound) && (!audioServiceBinding)) {
			audioServiceBinding = true;
			Intent intent = new Intent(
					"com.mivorio.dev232445.app294309.audio.action.START", null, this, AudioService.class);
			// Player type 2 is also sent with every PLAY intent, and AudioServiceReceiver ignores
			// state broadcasts with any other type.
			intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);

			bindService(intent, audioServiceConnection, 1);
		}

		if ((!audioCacheBound) && (!audioCacheBinding)) {
			audioCacheBinding = true;
			Intent intent = new Intent(
					"com.mivorio.dev232445.app294309.AudioCache.action.START", null, this, AudioCacheService.class);

			bindService(intent, audioCacheConnection, 1);
		}

		// Receivers are created only when their field is null; onStop unregisters them and nulls
		// the fields, so each start registers each receiver once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev232445.app294309.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			fileDownloaderReceiver = new FileDownloaderReceiver(this);
			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory("android.intent.category.DEFAULT");
			cacheReceiver = new AudioCacheServiceReceiver(this);
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, filter);
			}
		}

		syncSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (audioCacheService != null) {
			// The file name matches the one the cache receiver's LOADED branch checks for; when
			// unbound, a SAVE_CACHE intent carries the same name.
			audioCacheService.saveCache("Podcast6531_cache.dat");
		} else {
			Intent intent = new Intent(
					"com.mivorio.dev232445.app294309.AudioCache.action.SAVE_CACHE", null, this, AudioCacheService.class);
			intent.putExtra("com.mivorio.dev232445.app294309.extra.FILENAME",
					"Podcast6531_cache.dat");
			startService(intent);
		}

		if (audioServiceBound) {
			unbindService(audioServiceConnection);

			audioServiceBound = false;
			audioServiceBinding = false;

			audioService = null;
		}

		if (audioCacheBound) {
			unbindService(audioCacheConnection);

			audioCacheBound = false;
			audioCacheBinding = false;

			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Clearing these fields makes the lazy lookups find the views again after restart.
		statusText = null;
		seekBar = null;

		ActivityTracker.onStop();
	}

	/**
	 * Looks the bar up once and caches it; callers then use the seekBar field directly after this
	 * non-null check.
	 */
	final SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = ((SeekBar) findViewById(R.id.seekbar));
		}

		return seekBar;
	}

	/**
	 * Falls back to the given default when the cache has no entry or is unbound. For example, with
	 * the cache unbound the state is NONE, so a call with PLAYING returns PLAYING.
	 */
	final CacheState resolveCacheState(String url,
			CacheState notInCacheDefault) {
		CacheState state = audioCacheService != null ? audioCacheService
				.getState(url) : CacheState.NONE;
		if (state == CacheState.NONE) {
			state = notInCacheDefault;
		}

		return state;
	}

	/**
	 * Looks up the total-time label lazily and ignores layouts without one.
	 */
	private void setTotalTime(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	final void setCurrentTime(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	/**
	 * STOPPED and READY blank the status line; every other state shows its own label.
	 */
	private void setStatusText(CacheState state) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if ((state != CacheState.STOPPED)
					&& (state != CacheState.READY)) {
				statusText.setText(state.getLabel(this));
			} else {
				statusText.setText("");
			}
		}
	}

	final void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	final void updateStatusText(CacheState state) {
		setStatusText(state);
	}

	/**
	 * Does nothing while the cache is unbound, leaving the previous status text in place.
	 */
	final void updateCacheStatus(String url) {
		if (audioCacheService != null) {
			CacheState state = audioCacheService.getState(url);
			updateStatusText(state);
		}
	}

	/**
	 * Returns 0 when the layout has no seek bar; otherwise the bar's progress, in the same units
	 * that are formatted with formatDurationMillis.
	 */
	private int getSeekPosition() {
		int position = 0;
		if (getSeekBar() != null) {
			position = seekBar.getProgress();
		}
		return position;
	}

	/**
	 * Returns at once without a playlist or a valid index. Otherwise it points the service at the
	 * playlist and enables autoplay. Remote downloadable items that are not live streams then play
	 * from cache if loaded, stream in STREAM mode, or else start a download that autoplays. Local
	 * files and assets play directly. Other remote items get no PLAY intent from this method.
	 */
	final void playTrack(PlayMode mode) {
		if ((playlist == null) || (!playlist.isValidIndex(this.trackIndex))) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
		}

		if (audioService != null) {
			audioService.prepare();
			audioService.setAutoPlay(true);
		}

		AudioItem selectedItem = playlist.getItem(trackIndex);
		if (selectedItem != null) {
			if ((!selectedItem.isLocalFile()) 
					&& (!selectedItem.isAsset())) {
				if ((!selectedItem.getTrackType().isLiveStream())
						&& (selectedItem.isDownloadable())) {
					if (audioCacheService != null) {
						if (audioCacheService.isLoaded(selectedItem.getUri())) // play from cache
						{
							Intent intent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);

							intent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0x2);
							// The bar position becomes the SEEK_TO extra and is also saved in the
							// cache, so the resume point survives even if playback does not start.
							int seekPosition = getSeekPosition();
							intent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", seekPosition);
							audioCacheService.putInt(selectedItem.getUri(), seekPosition);

							// The status is PLAYING unless the service is already streaming this
							// same URL, in which case STREAMING is shown.
							boolean isStopped = true;
							if (audioService != null) {
								if ((isCurrentTrack(audioService.getCurrentItem().getUri())) && (audioService.isStreaming())) {
									isStopped = false;
								}
							} 
							
							if (isStopped) {
								updateStatusText(CacheState.PLAYING);										
							} else {
								updateStatusText(CacheState.STREAMING);									
							}			
							
							startAudioService(intent);
						} else if (mode == PlayMode.STREAM) {
							Intent intent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
							
							intent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0x2);
							int seekPosition = getSeekPosition();
							intent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", seekPosition);
							audioCacheService.putInt(selectedItem.getUri(), seekPosition);
							
							// The mirror case for streaming: STREAMING unless the service is
							// already playing this URL from cache.
							boolean isStopped = true;
							if (audioService != null) {
								if ((isCurrentTrack(audioService.getCurrentItem().getUri())) && (audioService.isPlayingFromCache())) {
									isStopped = false;
								}
							} 
							
							if (isStopped) {
								updateStatusText(CacheState.STREAMING);										
							} else {
								updateStatusText(CacheState.PLAYING);									
							}
							
							startAudioService(intent);
						} else if (canDownload(selectedItem.getUri())) {
							String url = selectedItem.getUri();
							if ((url != null) && (url.length() > 0)) {
								if (StorageUtils.isExternalStorageAvailable()) {
									audioCacheService.putInt(selectedItem.getUri(), getSeekPosition());
									// A false return from download is reported as a failed start.
									if (!audioCacheService.download(url, false, true)) {
										Toast.makeText(this, "Error: unable start download.", Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(this, "Error: external storage not available (no SD card).", Toast.LENGTH_LONG).show();
								}
							}
						}
					} else {
						// Without the cache service, remote downloadable items cannot be routed
						// and only a toast is shown.
						Toast.makeText(this, "Error: unable to access cache.", Toast.LENGTH_LONG).show();
					}
				} 
			} else {
				// Local files and assets skip the cache checks; the position is saved only when
				// the cache service is bound.
				Intent intent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);

				intent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0x2);
				int seekPosition = getSeekPosition();
				intent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", seekPosition);
				if (audioCacheService != null) {
					audioCacheService.putInt(selectedItem.getUri(), seekPosition);
				}

				updateStatusText(CacheState.PLAYING);
				startAudioService(intent);
			} 
		}
	}

	/**
	 * Returns false while the cache is unbound; otherwise false only for QUEUED, DOWNLOADING,
	 * DOWNLOADED and PLAYING.
	 */
	private boolean canDownload(String url) {
		boolean canDownload = false;

		if (audioCacheService != null) {
			CacheState state = audioCacheService.getState(url);
			canDownload = (state != CacheState.QUEUED)
					&& (state != CacheState.DOWNLOADING)
					&& (state != CacheState.DOWNLOADED)
					&& (state != CacheState.PLAYING);
		}

		return canDownload;
	}

	/**
	 * True when the bound service's playlist matches this one according to Playlist.matches,
	 * whichever track it is on.
	 */
	private boolean isPlaylistItemActive() {
		return (audioService != null) && (playlist != null)
				&& (playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Only QUEUED and DOWNLOADING count as in progress; false while unbound.
	 */
	private boolean isDownloadInProgress(String url) {
		boolean inProgress = false;

		if (audioCacheService != null) {
			CacheState state = audioCacheService.getState(url);
			inProgress = (state == CacheState.QUEUED)
					|| (state == CacheState.DOWNLOADING);
		}

		return inProgress;
	}

	/**
	 * Narrows isPlaylistItemActive to the case where the service is also on the shown index.
	 */
	private boolean isCurrentTrackActive() {
		return (audioService != null)
				&& (playlist != null)
				&& (playlist.matches(audioService.getPlaylist()))
				&& (audioService.getTrackIndex() == trackIndex);
	}

	/**
	 * Null or empty URLs never match, so an item without a URL, for which getCurrentItemUrl
	 * returns "", cannot match an empty broadcast extra.
	 */
	final boolean isCurrentTrack(String url) {
		return (url != null) && (url.length() > 0)
				&& (url.equals(getCurrentItemUrl()));
	}

	/**
	 * Returns "" rather than null when there is no playlist or no item at trackIndex.
	 */
	final String getCurrentItemUrl() {
		AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
		return item != null ? item.getUri() : "";
	}

	/**
	 * Restores the bar from the saved position for this URL; it does nothing while the cache is
	 * unbound.
	 */
	final void updateProgressFromCache(String url) {
		if (audioCacheService != null) {
			int cachedTime = audioCacheService.getInt(url);
			// Only a positive saved position moves the bar; 0 resets it to the start.
			if ((cachedTime > 0) && (getSeekBar() != null)) {
				seekBar.setProgress(cachedTime);
				setCurrentTime(FormatUtils.formatDurationMillis(cachedTime));
			} else {
				resetProgress();
			}
		}
	}

	/**
	 * Pauses only when the service is on this playlist and track. The cache state is set to PAUSED
	 * before the PAUSE intent is sent.
	 */
	final void pausePlayback() {
		if ((audioService == null) || (playlist == null)) {
			return;
		}

		boolean isPlaylistItemActive = playlist
				.matches(audioService.getPlaylist());
		boolean isCurrentTrackActive = (isPlaylistItemActive)
				&& (audioService.getTrackIndex() == trackIndex);

		if (isCurrentTrackActive) {
			if (audioCacheService != null) {
				audioCacheService.putState(getCurrentItemUrl(), CacheState.PAUSED);
			}

			Intent intent = new Intent(
					"com.mivorio.dev232445.app294309.audio.action.PAUSE", null, this, AudioService.class);

			startService(intent);
		}
	}

	/**
	 * Recomputes go-to-current visibility and rebuilds the menu only when the value changes. For
	 * example, with the service on this playlist at current index 3 and track 1 shown, it becomes
	 * visible.
	 */
	final void updateGotoItemVisibility() {
		if (goToCurrentTrackItem != null) {
			boolean visible = goToCurrentTrackItem.isVisible();
			boolean newValue = (audioService != null)
					&& (trackIndex != -1)
					&& (isPlaylistItemActive())
					&& ((playlist == null) || (playlist
							.getCurrentIndex() != trackIndex));
			if (visible != newValue) {
				goToCurrentTrackItem.setVisible(newValue);
				invalidateOptionsMenu();
			}
		}
	}

	/**
	 * Applies the same rules as onPrepareOptionsMenu, except that cancel appears only for
	 * DOWNLOADING, not QUEUED. Each change sets a flag, so the menu is invalidated at most once
	 * per call.
	 */
	final void updateMenuItems() {
		boolean invalidate = false;

		if ((audioCacheService != null) && (playlist != null)) {
			String url = getCurrentItemUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean canDownload = (item != null) && (item.isDownloadable())
					&& (!audioCacheService.isLoaded(url));

			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean newValue = (canDownload) && (canDownload(url));

				if (visible != newValue) {
					downloadItem.setVisible(newValue);
					invalidate = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean newValue = (canDownload)
						&& (audioCacheService != null)
						&& (audioCacheService
								.getState(url) == CacheState.DOWNLOADING);

				if (visible != newValue) {
					cancelDownloadItem.setVisible(newValue);
					invalidate = true;
				}
			}

			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean newValue = (item != null) && (item.isDownloadable())
						&& (audioCacheService
								.isLoaded(getCurrentItemUrl()));

				if (visible != newValue) {
					deleteItem.setVisible(newValue);
					invalidate = true;
				}
			}
		} else {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					invalidate = true;
				}
			}

			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					invalidate = true;
				}
			}

			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					invalidate = true;
				}
			}
		}

		if (invalidate) {
			invalidateOptionsMenu();
		}
	}

	/**
	 * While playing, the pause button shows (visibility 0) and the play button is gone (8);
	 * otherwise the reverse. A tap on the buttons container runs the listener that matches.
	 */
	final void updatePlayPauseButtons(boolean playing) {
		if (playButton == null) {
			playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (pauseButton == null) {
			pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener
					: playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? 8 : 0);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? 0 : 8);
		}
	}

	/**
	 * Starts the service with the intent, then binds with the same intent if not yet bound; when
	 * already bound it only refreshes the seek bar.
	 */
	final void startAudioService(Intent intent) {
		startService(intent);

		if (!audioServiceBound) {
			audioServiceBinding = true;

			bindService(intent, audioServiceConnection, 1);
		} else {
			syncSeekBar();
		}
	}

	/**
	 * Zeroes the bar, when one exists, and the elapsed-time label.
	 */
	final void resetProgress() {
		if (seekBar == null) {
			seekBar = ((SeekBar) findViewById(R.id.seekbar));
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Always looks the bar up again. If the service is not prepared or is on another track, the
	 * bar shows the cached position. Otherwise it shows the live position and duration and
	 * schedules positionUpdater one second later while playing. Both paths then install the seek
	 * listener and set the buttons.
	 */
	final void syncSeekBar() {
		seekBar = ((SeekBar) findViewById(R.id.seekbar));

		if ((seekBar != null) && (audioService != null)) {
			boolean isPlaylistItemActive = playlist != null ? playlist
					.matches(audioService.getPlaylist()) : false;
			boolean isCurrentTrackActive = isPlaylistItemActive ? audioService
					.getTrackIndex() == trackIndex : false;

			if (!audioService.isPrepared()
					|| (!isCurrentTrackActive)) {
				AudioItem currentItem = playlist != null ? playlist
						.getItem(trackIndex) : null;

				if ((audioCacheService != null) && (currentItem != null)) {
					int cachedTime = audioCacheService
							.getInt(currentItem.getUri());
					if (cachedTime > 0) {
						seekBar.setProgress(cachedTime);
						setCurrentTime(FormatUtils
								.formatDurationMillis(cachedTime));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					// Without the cache or an item, only the bar is zeroed; the time label keeps
					// its text.
					seekBar.setProgress(0);
				}
			} else {
				// The bar range follows the service duration, in the same units as the live
				// positions.
				seekBar.setMax(audioService.getDuration());

				int audioPosition = audioService.getPosition();
				if (audioPosition > 0) {
					seekBar.setProgress(audioPosition);
					setCurrentTime(FormatUtils
							.formatDurationMillis(audioPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int totalTime = audioService.getDuration();
				if (totalTime > 0) {
					setTotalTime(FormatUtils
							.formatDurationMillis(totalTime));
				} else {
					setTotalTime("0:00");
				}

				if (audioService.isPlaying()) {
					// positionUpdater is queued on the bar's own message queue, 1000 ms ahead.
					seekBar.postDelayed(positionUpdater, 1000L);
				}
			}

			seekBar.setOnSeekBarChangeListener(new EpisodeSeekListener4(this));

			// Pause shows only when the service is playing this very track.
			updatePlayPauseButtons((audioService.isPlaying())
					&& (isCurrentTrackActive));
		}
	}

	final void stopBufferingAnimation() {
		if (bufferingIndicator != null) {
			bufferingIndicator.stop();
		}
	}

	final void startBufferingAnimation() {
		// Does nothing until the elapsed-time label has been looked up; otherwise it also makes
		// that label visible.
		if ((bufferingIndicator != null) && (currentTimeText != null)) {
			bufferingIndicator.start();
			currentTimeText.setVisibility(0);
		}
	}

	/**
	 * Returns without changes when there is no playlist or no item at the index, so trackIndex
	 * keeps its old value. Otherwise it fills the text views, sets the duration and saved
	 * progress, refreshes the menus, and reacts to the service state the same way
	 * updatePlaybackState does.
	 */
	final void showTrack(int trackIndex) {
		if (playlist == null) {
			return;
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}

		this.trackIndex = trackIndex;

		String title = item.getTitle();
		String description = item.getDescription();
		String date = "";

		String artist = "";

		int duration = item.getDuration();

		// Parsed dates become a relative span counted in minutes; a date DateParser cannot read is
		// shown as its raw text.
		if ((item.getDate() != null) && (item.getDate().length() > 0)) {
			Date created = DateParser.parse(item.getDate());
			Date now = new Date();
			if (created != null) {
				date = DateUtils.getRelativeTimeSpanString(created.getTime(),
						now.getTime(), DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE).toString();
			} else {
				date = item.getDate();
			}
		}

		TextView titleText = (TextView) findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(title);
		}

		TextView trackTextView = (TextView) findViewById(R.id.track_text);
		// Shown one-based: index 0 in a 12-item playlist gives the arguments 1 and 12.
		if ((this.trackIndex != -1) && (playlist != null)) {
			String trackText = getString(
					R.string.x_of_y, new Object[] {
							Integer.valueOf(this.trackIndex + 1),
							Integer.valueOf(playlist.size()) });
			if (trackTextView != null) {
				trackTextView.setText(trackText);
				trackTextView.setVisibility(0);
			}
		} else if (trackTextView != null) {
			trackTextView.setVisibility(8);
		}

		TextView pubDateText = (TextView) findViewById(R.id.date_text);
		if ((date != null) && (date.length() > 0)) {
			if (pubDateText != null) {
				pubDateText.setText(date);
				pubDateText.setVisibility(0);
			}
		} else if (pubDateText != null) {
			pubDateText.setVisibility(8);
		}

		TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
		if (descriptionTextView != null) {
			if (description != null) {
				descriptionTextView.setText(description);
			} else {
				descriptionTextView
						.setText(getString(R.string.no_description));
			}
		}

		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		if (artist.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(0);
			}
			if (artistLine != null) {
				artistLine.setVisibility(0);
			}
			if (artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(0);
			}
		} else {
			if (artistHeading != null) {
				artistHeading.setVisibility(8);
			}
			if (artistLine != null) {
				artistLine.setVisibility(8);
			}
			if (artistText != null) {
				artistText.setVisibility(8);
			}
		}

		updateCacheStatus(item.getUri());

		// The duration is multiplied by 1000 so the bar range matches millisecond positions; for
		// example 1800 gives a maximum of 1,800,000.
		if (duration > 0) {
			setTotalTime(FormatUtils.formatDuration(duration));
			if (getSeekBar() != null) {
				seekBar.setMax(duration * 1000);
			}
		}
		// Runs after the maximum is set so that a saved position falls inside the new range.
		updateProgressFromCache(item.getUri());

		updateGotoItemVisibility();
		updateMenuItems();

		if (audioService != null) {
			// Unlike updatePlaybackState, the buttons here follow isPlaying and not the state
			// value.
			updatePlayPauseButtons(audioService.isPlaying());

			PlaybackState state = audioService.getState();
			if (state == PlaybackState.Playing) {
				syncSeekBar();
				startBufferingAnimation();

				CacheState cacheState = resolveCacheState(
						getCurrentItemUrl(), CacheState.PLAYING);
				updateStatusText(cacheState);
			} else if (state == PlaybackState.Paused) {
				stopBufferingAnimation();
				updateStatusText(CacheState.PAUSED);
			} else if (state == PlaybackState.Stopped) {
				resetProgress();
				startBufferingAnimation();

				CacheState cacheState = resolveCacheState(
						getCurrentItemUrl(), CacheState.STOPPED);
				updateStatusText(cacheState);
			} else if (state == PlaybackState.Preparing) {
				startBufferingAnimation();

				if (playlist != null) {
					AudioItem currentItem = playlist
							.getItem(this.trackIndex);
					if ((currentItem != null) && (currentItem.isDownloadable())) {
						boolean cached = (audioCacheService != null)
								&& (audioCacheService.isLoaded(currentItem.getUri()));
						if (!cached) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}

		String track = "Podcast (" + ThemeHelper.getThemeName(this, podcastId) + ")";
	}

	/**
	 * The bar stays visible while progress is below max and hides once they are equal; for example
	 * 50 of 100 shows it and 100 of 100 hides it.
	 */
	final void updateDownloadProgress(int progress, int max) {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			downloadProgress.setVisibility(progress < max ? 0 : 8);
		}
	}

	final void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(8);
		}
	}

	/**
	 * Playing resyncs the bar and shows the cache state, with PLAYING as default. Paused stops the
	 * animation. Stopped resets progress, with STOPPED as default. Preparing shows the buffering
	 * message only for downloadable items that are not cached.
	 */
	final void updatePlaybackState(PlaybackState state) {
		updatePlayPauseButtons(state == PlaybackState.Playing);

		if (state == PlaybackState.Playing) {
			syncSeekBar();
			startBufferingAnimation();

			CacheState cacheState = resolveCacheState(
					getCurrentItemUrl(), CacheState.PLAYING);
			updateStatusText(cacheState);
		} else if (state == PlaybackState.Paused) {
			stopBufferingAnimation();
			updateStatusText(CacheState.PAUSED);
		} else if (state == PlaybackState.Stopped) {
			resetProgress();
			startBufferingAnimation();

			CacheState cacheState = resolveCacheState(
					getCurrentItemUrl(), CacheState.STOPPED);
			updateStatusText(cacheState);
		} else if (state == PlaybackState.Preparing) {
			startBufferingAnimation();

			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				if ((currentItem != null) && (currentItem.isDownloadable())) {
					boolean cached = (audioCacheService != null)
							&& (audioCacheService.isLoaded(currentItem.getUri()));
					if (!cached) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	// Stores the state in the cache, with the player position when one is known
	final void saveCacheState(String url, CacheState state) {
		// Nothing is stored for a null URL, an unbound cache or a missing playlist.
		if ((url != null) && (audioCacheService != null) && (playlist != null)) {
			// -1 when the player service is unbound or on another file. Then only the state is stored
			// and the saved position stays unchanged.
			int position = audioService != null && audioService.isPrepared() && url.equals(audioService.getCurrentUrl()) ? audioService.getPosition() : -1;
			if (position != -1) {
				audioCacheService.putItemWithState(url, position, state);
			} else {
				audioCacheService.putState(url, state);
			}
		}
	}

	/**
	 * Posted by syncSeekBar while the service is playing this track.
	 */
	Runnable positionUpdater = new EpisodeProgressUpdater5(this);

	/**
	 * The three receivers are non-null only between onStart and onStop.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	private FileDownloaderReceiver fileDownloaderReceiver;

	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Static receiver holding an explicit reference to the activity. Apart from LOADED, each
	 * branch acts only when the broadcast URL equals the shown track's URL.
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver
	{
	  final Podcast6531_Episode episode;

	  public AudioCacheServiceReceiver(Podcast6531_Episode episode)
	  {
	    this.episode = episode;
	  }

	  @Override
	  public void onReceive(Context context, Intent intent)
	  {
	    String action = intent.getAction();
	    if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
	      String fileName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
	      // LOADED refreshes the menus only for this screen's cache file, the name saved in
	      // onStop.
	      if ((fileName != null) && (fileName.equals("Podcast6531_cache.dat"))) {
	        episode.updateMenuItems();
	      }
	    } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING".equals(action)) {
	      String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	      if ((url != null) && (url.length() > 0) && (url.equals(episode.getCurrentItemUrl()))) {
	        episode.updateMenuItems();
	      }
	    } else if (("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action)) || ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
	      String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	      if ((url != null) && (url.length() > 0) && (url.equals(episode.getCurrentItemUrl()))) {
	        episode.hideDownloadProgress();

	        episode.updateMenuItems();

	        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
	        if (autoplay) {
	          // The service is pointed at this playlist first, so the TRACK_INDEX in the PLAY
	          // intent refers to it.
	          if ((episode.audioService != null) && (episode.playlist != null)) {
	            episode.audioService.setPlaylist(episode.playlist);
	            episode.audioService.prepare();
	            episode.audioService.setAutoPlay(true);
	          }
	          Intent service = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, episode, AudioService.class);

	          episode.updateStatusText(CacheState.PLAYING);
	          // saveCacheState stores a position only if the service is prepared on this URL;
	          // otherwise it stores only the state.
	          episode.saveCacheState(url, CacheState.PLAYING);

	          service.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", episode.trackIndex);
	          service.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0x2);
	          episode.startAudioService(service);
	        } else {
	          episode.updateStatusText(CacheState.DOWNLOADED);
	          episode.saveCacheState(url, CacheState.DOWNLOADED);
	        }
	      }
	    } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
	      String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	      if ((url != null) && (url.length() > 0) && (url.equals(episode.getCurrentItemUrl()))) {
	        episode.setStatusMessage(context.getString(R.string.status_deleted));

	        if (episode.handler != null) {
	          // Shows the deleted message now and schedules EpisodeCacheStateUpdater to run 4500
	          // ms later.
	          episode.handler.postDelayed(new EpisodeCacheStateUpdater(this), 4500L);
	        }

	        Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
	      }
	    } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {
	      String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	      if ((url != null) && (url.length() > 0) && (url.equals(episode.getCurrentItemUrl()))) {
	        episode.updateStatusText(CacheState.CANCELLED);

	        episode.updateMenuItems();
	      }
	    } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {
	      String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	      if ((url != null) && (url.length() > 0) && (url.equals(episode.getCurrentItemUrl()))) {
	        String msg = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
	        if ((msg != null) && (msg.length() > 0)) {
	          episode.setStatusMessage("Error: " + msg);
	        } else {
	          episode.updateStatusText(CacheState.ERROR);
	        }

	        episode.updateMenuItems();
	      }
	    } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
	      // Status changes carry the URL in FILE rather than FROM_URI, and the status as a
	      // CacheState name; valueOf throws for a name that is not a constant.
	      String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
	      if ((url != null) && (url.length() > 0) && (url.equals(episode.getCurrentItemUrl()))) {
	        String stateText = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATUS");
	        if (stateText != null) {
	          CacheState state = CacheState.valueOf(stateText);

	          episode.updateStatusText(state);

	          episode.updateMenuItems();
	        }

	      }

	    }
	  }
	}

	/**
	 * Static receiver for player broadcasts, reaching into the activity's fields to update the bar
	 * and status.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver
	{
	  final Podcast6531_Episode episode;

	  public AudioServiceReceiver(Podcast6531_Episode episode)
	  {
	    this.episode = episode;
	  }

	  @Override
	  public void onReceive(Context context, Intent intent)
	  {
	    String action = intent.getAction();
	    if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
	      String stateText = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
	      int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
	      AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev232445.app294309.extra.CURRENT_ITEM");
	      // Any mismatch resets the screen to idle: another player type, no playlist or item, a
	      // current index different from the shown one, or a different item. For example, the
	      // service moving to track 4 while track 2 is shown resets it.
	      if ((playerType != 2) || (episode.playlist == null) || (currentItem == null) || (episode.playlist.getCurrentIndex() != episode.trackIndex) || (!currentItem.isSameAs(episode.playlist.getCurrentItem()))) {
	        episode.resetProgress();

	        episode.updatePlayPauseButtons(false);
	        episode.startBufferingAnimation();

	        return;
	      }

	      // Enum.valueOf throws for a missing or unknown state name.
	      PlaybackState state = PlaybackState.valueOf(stateText);

	      episode.updatePlaybackState(state);

	      if (state == PlaybackState.Playing) {
	        episode.updateGotoItemVisibility();
	      }
	    }
	    else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
	      // Position updates for the shown track move the bar and are saved per file; a missing
	      // SEEK_POSITION counts as 0.
	      String file = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
	      if (episode.isCurrentTrack(file)) {
	        int seekPosition = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);

	        if (episode.getSeekBar() != null) {
	          episode.seekBar.setProgress(seekPosition);
	          episode.setCurrentTime(FormatUtils.formatDurationMillis(seekPosition));
	        }
	        if (episode.audioCacheService != null)
	          episode.audioCacheService.putInt(file, seekPosition);
	      }
	    }
	    else {
	      if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        return;
	      }
	      if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
	        // The screen follows the service to a new track only while the service plays this
	        // playlist.
	        int newTrack = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", -1);
	        if ((newTrack != episode.trackIndex) && episode.isPlaylistItemActive())
	          episode.showTrack(newTrack);
	      }
	      else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action))
	      {
	        // Errors update the status only while the player service is bound.
	        if (episode.audioService != null) {
	          episode.updateStatusText(CacheState.ERROR);
	          return;
	        }
	      }
	    }
	  }
	}

	/**
	 * Static receiver for downloader broadcasts, matched by FROM_URI against the shown track.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver
	{
	  final Podcast6531_Episode episode;

	  public FileDownloaderReceiver(Podcast6531_Episode episode)
	  {
	    this.episode = episode;
	  }

	  @Override
	  public void onReceive(Context context, Intent intent)
	  {
	    String action = intent.getAction();
	    if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS".equals(action)) {
	      String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	      if ((url != null) && (url.length() > 0) && (url.equals(episode.getCurrentItemUrl()))) {
	        long progressBytes = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.PROGRESS_BYTES", 0L);
	        long totalBytes = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.TOTAL_BYTES", 0L);

	        // With a known total, the status shows progress of total and the download bar moves. A
	        // total of 0 shows only the bytes so far and leaves the bar alone.
	        if (totalBytes > 0L) {
	          episode.setStatusMessage("Downloading " + FormatUtils.formatSizeWithTotal(progressBytes, totalBytes, episode.getString(R.string.progress_size_format_string)));

	          // The byte counts are turned into ints by FormatUtils.toInt before they reach the
	          // ProgressBar.
	          episode.updateDownloadProgress(FormatUtils.toInt(progressBytes), FormatUtils.toInt(totalBytes));
	        }
	        else {
	          episode.setStatusMessage("Downloading " + FormatUtils.formatSize(progressBytes, "%.1f %s"));
	        }
	        episode.updateMenuItems();
	      }
	    }
	    else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED".equals(action)) {
	      String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	      if ((url != null) && (url.length() > 0) && (url.equals(episode.getCurrentItemUrl()))) {
	        episode.updateStatusText(CacheState.CANCELLED);

	        episode.hideDownloadProgress();

	        episode.updateMenuItems();
	      }
	    } else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR".equals(action)) {
	      String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	      if ((url != null) && (url.length() > 0) && (url.equals(episode.getCurrentItemUrl()))) {
	        // A non-empty error message is shown verbatim after "Error: "; otherwise the generic
	        // ERROR label is used.
	        String message = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
	        if ((message != null) && (message.length() > 0)) {
	          episode.setStatusMessage("Error: " + message);
	        } else {
	          episode.updateStatusText(CacheState.ERROR);
	        }

	        episode.hideDownloadProgress();

	        episode.updateMenuItems();
	      }
	    }
	  }
	}
}
