/*
 * Shows one podcast episode from a playlist and drives its playback, download, cancel and delete
 * through a bound audio service and a bound audio cache service. The screen state lives in
 * trackIndex, playlist, the two service references and their bind flags. showTrack fills the
 * views, and the three nested receivers keep the seek bar, status text, buttons and menu items in
 * step with broadcasts. onStart binds both services and registers the receivers; onStop saves the
 * cache, unbinds and unregisters, so calls elsewhere test audioService and audioCache for null.
 * When the cache is not bound, menu actions send action intents to the cache service with
 * startService instead.
 */
package com.mivorio.dev232445.app294309;

import android.app.Dialog;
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
import android.content.Context;

public class Podcast6520_Episode extends SherlockActivity {
	// ids of the context menu items
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;

	private MenuItem gotoCurrentTrackItem;
	/**
	 * -1 means the theme index has not been looked up yet. onCreate resolves it once per instance,
	 * and a negative result makes the action bar title fall back to the app name.
	 */
	int themeIndex = -1;
	/**
	 * Index of the episode on screen within playlist, -1 when none. showTrack sets it only after
	 * getItem returns a track, and onSaveInstanceState stores it under the key Track so onCreate
	 * can restore it.
	 */
	int trackIndex = -1;
	/**
	 * While false, onCreateOptionsMenu removes the Share item instead of building share text and
	 * an ACTION_SEND intent.
	 */
	private boolean shareEnabled = false;

	/**
	 * These options items are found in onCreateOptionsMenu and stay null until the menu exists,
	 * which is why updateMenuItems, updateGotoMenuItem and onPrepareOptionsMenu test each one
	 * before use.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	boolean unusedFlag;

	/**
	 * Looked up lazily by the receivers; it is shown while a download runs and hidden when one
	 * finishes, fails or is cancelled.
	 */
	ProgressBar downloadProgress;
	TextView currentTimeText;
	private TextView totalTimeText;
	SeekBar seekBar;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private ImageView backgroundImage;

	/**
	 * Starts as STREAM, but onStart replaces it with the preferred mode each time the activity
	 * becomes visible; the context menu Play item passes it to playWithMode.
	 */
	PlayMode playMode = PlayMode.STREAM;

	Playlist playlist;

	AudioCacheService audioCache;

	/**
	 * Bound and pending flags work in pairs. Pending is set before bindService so a repeated
	 * onStart does not bind again while a request is in flight, and onStop clears both together
	 * with the service reference.
	 */
	boolean cacheServiceBound;
	private boolean cacheBindPending;
	AudioService audioService;
	boolean audioServiceBound;
	private boolean audioBindPending;

	/**
	 * Main thread handler that the cache receiver uses to post a delayed state sync task after a
	 * delete.
	 */
	final Handler handler = new Handler();
	/**
	 * updatePlayPauseButtons swaps these two listeners onto the buttons container: the play
	 * listener while stopped, the pause listener while playing.
	 */
	private EpisodeActionListener playClickListener = new EpisodeActionListener(
			this, (byte) 0);
	private EpisodePlayListener pauseClickListener = new EpisodePlayListener(
			this, (byte) 0);
	private ServiceConnection audioConnection = new AudioServiceConnection2(
			this);
	private ServiceConnection cacheConnection = new CacheServiceConnection2(
			this);
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * showProgressIndicator stops this spinner and makes the current time visible;
	 * pauseProgressIndicator starts it.
	 */
	private ProgressSpinner progressIndicator = new ProgressSpinner(
			new BlinkVisibilityTask(this));

	/**
	 * Posted on the seek bar one second later by syncSeekBar, and only while the service is
	 * playing this track.
	 */
	Runnable progressUpdater = new ProgressUpdateTask(this);
	private AudioServiceReceiver audioReceiver;

	@Override
	public void onBackPressed() {
		// The tracker is told first, then the activity finishes directly instead of running the
		// default back handling.
		ActivityTracker.onBackPressed(this);
		finish();
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// Every listed id returns true even when its guard skips the action; only unknown ids go
		// to the superclass.
		boolean retval = true;
		switch (item.getItemId()) {
			case MENU_PLAY:
				// Uses the preferred mode, so this may play from cache, stream, or start a
				// download that plays when it completes.
				playWithMode(playMode);
				break;
			case MENU_DOWNLOAD:
				if (audioCache != null) {
					// The third argument is the autoplay flag: false here and true for Download
					// and Play below, matching the AUTOPLAY extra sent in the intent fallback.
					audioCache.download(getCurrentUri(), false,
							false);
				} else {
					// no audio cache available: send a download request
					// intent, service should process it when it is started
					Intent fileCache = new Intent(
							"com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
					fileCache.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI",
							getCurrentUri());
					fileCache.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
					startService(fileCache);
				}
				break;
			case MENU_DOWNLOAD_AND_PLAY:
				if (audioCache != null) {
					audioCache.download(getCurrentUri(), false,
							true);
				} else {
					// no audio cache available: send a download request
					// intent, service should process it when it is started
					Intent fileCache = new Intent(
							"com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
					fileCache.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI",
							getCurrentUri());
					fileCache.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", true);
					startService(fileCache);
				}
				break;
			case MENU_STREAM:
				// Streams whatever the preferred mode is.
				playWithMode(PlayMode.STREAM);
				break;
			case MENU_CANCEL_DOWNLOAD:
				if (audioCache != null) {
					audioCache.cancelDownload(getCurrentUri());
				}
				break;
			case MENU_PAUSE:
				if (isCurrentTrackActive()) {
					pausePlayback();
				}
				break;
			case MENU_STOP:
				// Stop is sent as an intent to the service rather than a direct call, and only
				// while the service plays this same playlist.
				if (isPlayingPlaylist()) {
					Intent stopIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.STOP", null, this, AudioService.class);
					startService(stopIntent);
				}
				break;
			case MENU_REWIND:
				if (isPlayingPlaylist()) {
					// audioService is non-null here because isPlayingPlaylist checked it. The
					// saved position of the service's current item is reset to 0 so a later
					// restoreProgress starts at the beginning. The bar itself moves only when the
					// shown track is the one playing.
					audioService.seekTo(0);
					if (audioCache != null && playlist != null) {
						AudioItem track = playlist.getCurrentItem();
						if (track != null) {
							audioCache.putInt(
									track.getUri(), 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			case MENU_DELETE:
				if (audioCache != null) {
					audioCache.deleteItem(getCurrentUri());
				} else {
					// no audio cache available: send a delete request intent,
					// service should process it when it is started up
					Intent cacheIntent = new Intent(
							"com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this, AudioCacheService.class);
					cacheIntent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI",
							getCurrentUri());
					startService(cacheIntent);
				}
				break;
			default:
				retval = super.onContextItemSelected(item);
				break;
		}
		return retval;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_episode_podcast6520);

		if (playButton == null) {
			// Each view is fetched only if not already held; updatePlayPauseButtons repeats the
			// same lazy lookup, so either may run first.
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// A long press on the play button, pause button or buttons area opens the menu built
			// in onCreateContextMenu.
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

		// determine the theme
		if (themeIndex == -1) {
			themeIndex = ThemeHelper
					.getThemeIndex(this, "com.mivorio.dev232445.app294309.Podcast6520");
		}

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ThemeHelper.setHomeEnabled(ab, true);

			if (themeIndex >= 0) {
				ThemeHelper.setTitle(ab, ThemeHelper
						.getThemeName(this, themeIndex));
			} else {
				ThemeHelper.setTitle(ab, getString(R.string.app_name));
			}
		}

		// semi-transparent grey overlay
		View overlay = findViewById(R.id.background_frosting);
		if (overlay != null) {
			overlay.setBackgroundColor(0x7F333333);
		}

		// After a restart the saved track index comes back; showTrack runs here only if a playlist
		// is already set, otherwise onStart shows the track once it has read the playlist from the
		// intent.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		// With a playlist but no saved index, the launch intent supplies both the playlist and
		// TRACK_INDEX; showTrack changes nothing when getItem returns no track for that index.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				Playlist playlist = (Playlist) intent
						.getParcelableExtra("PLAYLIST");
				this.playlist = playlist;
				showTrack(index);
			}
		}

		ActivityTracker.onCreate(this);
		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			// Items are added only when both the cache and a playlist are present; otherwise the
			// menu has just its header title.
			if (audioCache != null && playlist != null) {
				AudioItem track = playlist.getItem(trackIndex);
				// First branch: a downloadable track not yet in the cache can offer download,
				// cancel, stream, pause and stop. The else branch covers cached or
				// non-downloadable tracks and offers play, pause and stop.
				if (track != null && track.isDownloadable()
						&& !audioCache
								.isLoaded(getCurrentUri())) {
					// track is downloadable, not already loaded

					if (isDownloadable(getCurrentUri())) {
						addMenuItem(menu,
								MENU_DOWNLOAD_AND_PLAY,
								R.string.podcast_context_menu_download_and_play);
						addMenuItem(menu, MENU_DOWNLOAD,
								R.string.podcast_context_menu_download);
					}
					if (isDownloading(getCurrentUri())) {
						addMenuItem(menu, MENU_CANCEL_DOWNLOAD,
								R.string.podcast_context_menu_cancel_download);
					}

					String uri = getCurrentUri();
					CacheState status = null;
					// status is assigned inside the condition. Stream shows only when the cache is
					// not streaming, downloading, holding, playing or pausing this URI; a state
					// such as NONE or QUEUED keeps it visible.
					boolean showStream = audioCache != null
							&& (status = audioCache.getState(uri))
								!= CacheState.STREAMING
							&& status != CacheState.DOWNLOADING
							&& status != CacheState.DOWNLOADED
							&& status != CacheState.PLAYING
							&& status != CacheState.PAUSED;
					if (showStream) {
						addMenuItem(menu, MENU_STREAM,
								R.string.podcast_context_menu_stream);
					}

					// isCurrentTrackActive tests audioService for null first, so the isPlaying and
					// isPaused calls after it run only with a bound service.
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, MENU_PAUSE,
								R.string.podcast_context_menu_pause);
					}

					if (isCurrentTrackActive()
							&& (audioService.isPlaying() || audioService
									.isPaused())) {
						addMenuItem(menu, MENU_STOP,
								R.string.podcast_context_menu_stop);
					}
				} else {
					if (audioService != null) {
						if (!isCurrentTrackActive() || !audioService.isPlaying()) {
							addMenuItem(menu, MENU_PLAY,
									R.string.podcast_context_menu_play);
						}

						if (isCurrentTrackActive() && audioService.isPlaying()) {
							addMenuItem(menu, MENU_PAUSE,
									R.string.podcast_context_menu_pause);
						}
						if (isCurrentTrackActive()
								&& (audioService.isPlaying() || audioService
										.isPaused())) {
							addMenuItem(menu, MENU_STOP,
									R.string.podcast_context_menu_stop);
						}
					} else if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItem(menu, MENU_PLAY,
								R.string.podcast_context_menu_play);
					}
				}
				// Rewind is offered whenever the bar is past zero, whichever track the service is
				// on.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, MENU_REWIND,
							R.string.podcast_context_menu_rewind);
				}
				// Delete is offered for any URI the cache reports as loaded, from either branch
				// above.
				if (audioCache.isLoaded(getCurrentUri())) {
					addMenuItem(menu, MENU_DELETE,
							R.string.podcast_context_menu_delete);
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// The items are kept so updateMenuItems and updateGotoMenuItem can change their visibility
		// later.
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) item
						.getActionProvider();
				// The ShareActionProvider keeps its chooser history in this file.
				shareActionProvider.setHistoryFileName("share_history.xml");

				String title = getString(R.string.listening_to);
				String actionMode = getTitle().toString();
				// The text is the listening_to string, the title, an optional parenthesised part
				// of artist, album and short date joined by commas, then a space and the URI.
				// Example: artist A, no album, parsable date gives "<listening_to> Title (A,
				// <date>) <uri>"; with only an unparsable date it becomes "<listening_to> Title ()
				// <uri>". With a playlist but no track at trackIndex the text stays empty.
				String shareText = "";
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						shareText = title + " " + track.getTitle();
						String artist = track.getArtist();
						String album = track.getAlbum();
						String date = track.getDate();

						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasDate = (date != null && date.length() > 0);

						if (hasArtist || hasAlbum || hasDate) {
							shareText += " (";
							if (hasArtist) {
								shareText += artist;
								if (hasAlbum) {
									shareText += ", " + album;
								}
								if (hasDate) {
									// A date that DateParser cannot parse is left out of the text,
									// not shown raw.
									Date d = DateParser.parse(date);
									if (d != null) {
										shareText += ", "
												+ DateUtils
														.formatDateTime(
																this,
																d.getTime(),
																DateUtils.FORMAT_SHOW_DATE
																		| DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								shareText += album;
								if (hasDate) {
									Date d = DateParser.parse(date);
									if (d != null) {
										shareText += ", "
												+ DateUtils
														.formatDateTime(
																this,
																d.getTime(),
																DateUtils.FORMAT_SHOW_DATE
																		| DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								Date d = DateParser.parse(date);
								if (d != null) {
									shareText += DateUtils
											.formatDateTime(
													this,
													d.getTime(),
													DateUtils.FORMAT_SHOW_DATE
															| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							shareText += ")";
						}
						shareText = shareText + " ";
						shareText += track.getUri();
					}
				} else {
					// With no playlist the text is the listening_to string plus the activity
					// title, with no URI.
					shareText = title + " " + actionMode;
				}

				// Populate the shareText Intent for ShareActionProvider
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				shareActionProvider.setIntent(shareIntent);
			}
		} else {
			// hide Share menu item
			menu.removeItem(R.id.share);
		}

		// Theme styling is applied once all items are in place, after Share has been kept or
		// removed.
		ThemeHelper.applyMenuTheme(inflater, menu, true);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();

		// The drawables are cleared so the image view no longer holds them once the activity is
		// gone.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			// setIntent makes later getIntent calls, such as the one in onStart, see this intent.
			// An intent without PLAYLIST keeps the current playlist, and one without TRACK_INDEX
			// keeps the shown track.
			setIntent(intent);
			Playlist playlist = (Playlist) intent.getParcelableExtra("PLAYLIST");
			if (playlist != null) {
				this.playlist = playlist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;

		switch (item.getItemId()) {
			case R.id.download: {
				// Same handling as the context menu download item, with autoplay off.
				if (audioCache != null) {
					audioCache.download(getCurrentUri(), false,
							false);
				} else {
					// no audio cache available: send a download request
					// intent, service should process it when it is started
					Intent fileCache = new Intent(
							"com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
					fileCache.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI",
							getCurrentUri());
					fileCache.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
					startService(fileCache);
				}
			}
				break;
			case R.id.cancel_download:
				if (audioCache != null) {
					audioCache.cancelDownload(getCurrentUri());
				}
				break;
			case R.id.goto_current_track:
				if (playlist != null) {
					// Jumps to the playlist's current index; -1 means nothing is current, and a
					// toast says so.
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1) {
						showTrack(currentTrack);
					} else {
						Toast.makeText(this, R.string.error_no_current_track,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.stop:
				if (isPlayingPlaylist()) {
					Intent stopIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.STOP", null, this, AudioService.class);
					startService(stopIntent);
				}
				break;
			case R.id.rewind:
				// Same reset as the context menu rewind: service to 0, the cached position to 0,
				// and the bar to 0 if this track is playing.
				if (isPlayingPlaylist()) {
					audioService.seekTo(0);
					if (audioCache != null && playlist != null) {
						AudioItem track = playlist.getCurrentItem();
						if (track != null) {
							audioCache.putInt(
									track.getUri(), 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				break;
			case R.id.delete:
				if (audioCache != null) {
					audioCache.deleteItem(getCurrentUri());
				} else {
					// no audio cache available: send a delete request intent,
					// service should process it when it is started up
					Intent cacheIntent = new Intent(
							"com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this, AudioCacheService.class);
					cacheIntent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI",
							getCurrentUri());
					startService(cacheIntent);
				}
				break;
			default:
				// Unhandled ids go to ThemeHelper first and reach the superclass only if it
				// returns false.
				retval = ThemeHelper.handleMenuItem(this, item);
				if (!retval) {
					retval = super.onOptionsItemSelected(item);
				}
				break;
		}
		return retval;
	}

	@Override
	protected void onPause() {
		ActivityTracker.pauseSession();

		ActivityTracker.onPause(this);
		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			// Goto current track shows only when the service holds this same playlist and the
			// playlist's current index is set and differs from the shown track. Example: current 3
			// while showing 1 shows it; current 1 while showing 1 hides it.
			if (playlist != null && audioService != null) {
				boolean currentTrackVisible = playlist.matches(audioService
						.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(currentTrackVisible
						&& currentTrack != -1
						&& currentTrack != trackIndex);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		if (audioCache != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem track = playlist.getItem(trackIndex);
			// Download needs a downloadable, uncached track whose state allows a download; cancel
			// needs it queued or downloading; delete needs it downloadable and cached. Without a
			// cache or a playlist all three are hidden.
			boolean isDownloadable = track != null
					&& track.isDownloadable()
					&& !audioCache.isLoaded(uri);
			if (downloadItem != null) {
				downloadItem.setVisible(isDownloadable
						&& isDownloadable(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isDownloadable
						&& isDownloading(uri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(track != null && track.isDownloadable()
						&& audioCache
								.isLoaded(getCurrentUri()));
			}
		} else {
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
		// Restore the state of any main activity subviews.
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
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onStart() {
		super.onStart();

		ActivityTracker.onStart();

		// The playlist is read from the launch intent only while the field is null; after that the
		// field, which onNewIntent may replace, is kept across stop and start.
		if (playlist == null) {
			playlist = (Playlist) getIntent().getParcelableExtra("PLAYLIST");
		}

		if (playlist != null) {
			// A known trackIndex is redrawn so status and progress are fresh after returning from
			// a stop.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}

		// Read again on each start, so a change made in the preferences screen applies on return.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// bind to the audio service
		if (!audioServiceBound && !audioBindPending) {
			audioBindPending = true;
			Intent startIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.START", null, this, AudioService.class);
			// Player type 2 is the same value the state receiver requires before it reacts to a
			// state broadcast, and every play intent here sends it too.
			startIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE",
					2);
			bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
		}

		// similarly bind to the audio cache...
		if (!cacheServiceBound && !cacheBindPending) {
			cacheBindPending = true;
			bindService(new Intent("com.mivorio.dev232445.app294309.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, BIND_AUTO_CREATE);
		}

		// listen for broadcasts sent by the audio service or the file download
		// service
		if (audioReceiver == null) {
			// register to receive state change notifications
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Receivers are built only when null; onStop unregisters and nulls them, so each
			// registration pairs with one unregistration.
			audioReceiver = new AudioServiceReceiver(this);
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		if (downloadReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev232445.app294309.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloadReceiver = new FileDownloaderReceiver(this);
			if (downloadReceiver != null) {
				registerReceiver(downloadReceiver, filter);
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
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver(this);
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, filter);
			}
		}
		// syncSeekBar acts only when audioService is non-null, so right after a fresh bind request
		// it changes nothing.
		syncSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// save cache
		if (audioCache != null) {
			// The cache is saved on every stop, under the same file name the cache receiver
			// matches in its LOADED broadcast.
			audioCache.saveCache("Podcast6520_cache.dat");
		} else {
			// no audio cache available:
			Intent cacheIntent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.SAVE_CACHE", null, this, AudioCacheService.class);
			cacheIntent.putExtra("com.mivorio.dev232445.app294309.extra.FILENAME",
					"Podcast6520_cache.dat");
			startService(cacheIntent);
		}

		// release the audio service...
		if (audioServiceBound) {
			// The bound flag, the pending flag and the reference are cleared together so the next
			// onStart binds afresh.
			unbindService(audioConnection);
			audioServiceBound = false;
			audioBindPending = false;
			audioService = null;
		}

		// ... and the audio cache
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindPending = false;
			audioCache = null;
		}

		// stop listening for broadcasts
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloadReceiver != null) {
			unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// release these automatic references
		statusText = null;
		seekBar = null;

		ActivityTracker.onStop();
	}

	/**
	 * Acts only when the service is on the shown track. The cache entry is marked PAUSED, then the
	 * pause action goes to the service through startService.
	 */
	final void pausePlayback() {
		if (audioService != null && playlist != null
				&& isCurrentTrackActive()) {
			if (audioCache != null) {
				audioCache.putState(
						getCurrentUri(), CacheState.PAUSED);
			}
			Intent pauseIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PAUSE", null, this, AudioService.class);
			startService(pauseIntent);
		}
	}

	/**
	 * Returns an empty string, never null, when there is no playlist or no track at trackIndex;
	 * isCurrentFile treats an empty URI as matching nothing.
	 */
	final String getCurrentUri() {
		AudioItem track = (playlist != null) ? playlist.getItem(trackIndex)
				: null;
		return (track != null) ? track.getUri() : "";
	}

	/**
	 * Skips an id already in the menu, so the context menu branches may add Play, Pause or Stop
	 * more than once without duplicates.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int textResourceId) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, textResourceId);
		}
	}

	/**
	 * Seek bar progress, or 0 when the layout has no seek bar; playWithMode sends this as SEEK_TO
	 * and stores it in the cache.
	 */
	private int getSeekPosition() {
		return (getSeekBar() != null) ? seekBar.getProgress() : 0;
	}

	/**
	 * Needs a valid trackIndex. A bound service first gets this playlist and is prepared with
	 * autoplay on. Local files and assets play at once. Remote, downloadable, non-live tracks play
	 * from the cache if loaded, stream when mode is STREAM, or else are queued for download with
	 * autoplay, so the cache receiver starts them on DOWNLOADED.
	 */
	void playWithMode(PlayMode mode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.prepare();
				audioService.setAutoPlay(true);
			}
			final AudioItem track = playlist.getItem(trackIndex);
			if (track != null) {
				if (!track.isLocalFile() && !track.isAsset()) {
					if (!track.getTrackType().isLiveStream() && track.isDownloadable()) {
						// play if cached, otherwise stream or download
						// depending on the mode
						if (audioCache != null) {
							if (audioCache.isLoaded(track.getUri())) {
								Intent playIntent = new Intent(
										"com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX",
										trackIndex);
								playIntent
										.putExtra(
												"com.mivorio.dev232445.app294309.extra.PLAYER_TYPE",
												2);
								// The bar position is both sent as SEEK_TO and written to the
								// cache, so playback and a later restoreProgress resume at the
								// same point; a bar at 30000 plays from 30000.
								int seekPosition = getSeekPosition();
								playIntent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO",
										seekPosition);

								audioCache.putInt(track.getUri(),
										seekPosition);
								// The label stays STREAMING if the service is already streaming
								// this same file, otherwise PLAYING; the stream branch below does
								// the reverse with isPlayingFromCache.
								if (audioService != null
										&& isCurrentFile(audioService.getCurrentItem().getUri())
										&& audioService.isStreaming()) {
									updateStatus(CacheState.STREAMING);
								} else {
									updateStatus(CacheState.PLAYING);
								}

								startAudioService(playIntent);
							} else if (mode == PlayMode.STREAM) {
								Intent playIntent = new Intent(
										"com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX",
										trackIndex);
								playIntent
										.putExtra(
												"com.mivorio.dev232445.app294309.extra.PLAYER_TYPE",
												2);
								int seekPosition = getSeekPosition();
								playIntent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO",
										seekPosition);

								audioCache.putInt(track.getUri(),
										seekPosition);
								if (audioService != null
										&& isCurrentFile(audioService.getCurrentItem().getUri())
										&& audioService.isPlayingFromCache()) {
									updateStatus(CacheState.PLAYING);
								} else {
									updateStatus(CacheState.STREAMING);
								}

								startAudioService(playIntent);
							} else if (isDownloadable(track.getUri())) {
								final String uri = track.getUri();
								if (uri != null && uri.length() > 0) {
									if (StorageUtils
											.isExternalStorageAvailable()) {
										audioCache.putInt(track.getUri(),
												getSeekPosition());

										// download or queue up the URI
										if (!audioCache.download(uri, false,
												true)) {
											Toast.makeText(
													this,
													"Error: unable start download.",
													Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(
												this,
												"Error: external storage not available (no SD card).",
												Toast.LENGTH_LONG).show();
									}
								}
							}
						} else {
							Toast.makeText(this, "Error: unable to access cache.",
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					// local files always start playing immediately
					Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX",
							trackIndex);
					playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE",
							2);
					int seekPosition = getSeekPosition();
					playIntent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO",
							seekPosition);

					// With no cache the position is not stored, but playback still starts.
					if (audioCache != null) {
						audioCache.putInt(track.getUri(), seekPosition);
					}
					updateStatus(CacheState.PLAYING);

					startAudioService(playIntent);
				}
			}
		}
	}

	/**
	 * True only when the service holds this same playlist and sits on the shown index; same
	 * playlist with the service on 2 and trackIndex 3 gives false.
	 */
	private boolean isCurrentTrackActive() {
		return (audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist()) && audioService
				.getTrackIndex() == trackIndex);
	}

	/**
	 * Null or empty URIs never match, so a broadcast with a blank URI never matches, even while
	 * getCurrentUri returns an empty string.
	 */
	final boolean isCurrentFile(String uri) {
		return (uri != null && uri.length() > 0 && uri
				.equals(getCurrentUri()));
	}

	/**
	 * Looser than isCurrentTrackActive: any track of this playlist counts.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Does nothing unless getItem returns a track, and only then changes trackIndex. It fills the
	 * title, position, date, description and artist views, then the status, total time and saved
	 * progress from the cache. It then updates the menus and mirrors the service's playback state.
	 */
	void showTrack(int trackIndex) {
		if (playlist != null) {
			AudioItem track = playlist.getItem(trackIndex);
			if (track != null) {
				this.trackIndex = trackIndex;
				String title = track.getTitle();
				String description = track.getDescription();
				String publishDateTime = "";
				if (track.getDate() != null
						&& track.getDate().length() > 0) {
					Date publishDate = DateParser
							.parse(track.getDate());
					Date today = new Date();
					if (publishDate != null) {
						// The date is shown relative to now, abbreviated, to the minute; an
						// unparsable date string is shown as it is.
						CharSequence publishRelative = DateUtils
								.getRelativeTimeSpanString(
										publishDate.getTime(), today.getTime(),
										DateUtils.MINUTE_IN_MILLIS,
										DateUtils.FORMAT_ABBREV_RELATIVE);
						publishDateTime = publishRelative.toString();
					} else {
						publishDateTime = track.getDate();
					}
				}
				TextView titleTextView = (TextView) findViewById(R.id.title_text);
				if (titleTextView != null) {
					titleTextView.setText(title);
				}
				TextView trackTextView = (TextView) findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null) {
					// Shown one-based: index 0 in a list of 5 passes 1 and 5 to x_of_y.
					String trackInfo = getString(R.string.x_of_y,
							(this.trackIndex + 1), playlist.size());
					if (trackTextView != null) {
						trackTextView.setText(trackInfo);
						trackTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackTextView != null) {
						trackTextView.setVisibility(View.GONE);
					}
				}
				TextView dateTextView = (TextView) findViewById(R.id.date_text);
				if (publishDateTime != null && publishDateTime.length() > 0) {
					if (dateTextView != null) {
						dateTextView.setText(publishDateTime);
						dateTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateTextView != null) {
						dateTextView.setVisibility(View.GONE);
					}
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

				String artist = "";
				TextView artistHeadingTextView = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) findViewById(R.id.artist_text);
				if (artist.length() > 0) {
					if (artistHeadingTextView != null) {
						artistHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(artist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingTextView != null) {
						artistHeadingTextView.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				refreshStatus(track.getUri());
				// update total time
				if (track.getDuration() > 0) {
					setTotalTime(FormatUtils.formatDuration(track.getDuration()));
					if (getSeekBar() != null) {
						// The max is the duration times 1000, so the bar counts in the same units
						// as the millisecond positions from the service; a duration of 90 gives a
						// max of 90000.
						seekBar.setMax(track.getDuration() * 1000);
					}
				}
				// update progress bar
				restoreProgress(track.getUri());

				// update regardless
				updateGotoMenuItem();
				updateMenuItems();

				// Mirrors the state branches of AudioServiceReceiver so a newly shown track
				// reflects the service right away.
				if (audioService != null) {
					updatePlayPauseButtons(audioService.isPlaying());

					PlaybackState state = audioService.getState();
					// other updates: status text, progress bar
					if (state == PlaybackState.Playing) {
						syncSeekBar();
						showProgressIndicator();
						updateStatus(resolveStatus(
								getCurrentUri(),
								CacheState.PLAYING));
					} else if (state == PlaybackState.Paused) {
						pauseProgressIndicator();
						updateStatus(CacheState.PAUSED);
					} else if (state == PlaybackState.Stopped) {
						resetProgress();
						showProgressIndicator();
						updateStatus(resolveStatus(
								getCurrentUri(),
								CacheState.STOPPED));
					} else if (state == PlaybackState.Preparing) {
						showProgressIndicator();
						if (playlist != null) {
							track = playlist.getItem(this.trackIndex);
							if (track != null
									&& track.isDownloadable()
									&& (audioCache == null || !audioCache.isLoaded(track
											.getUri()))) {
								// show buffering status
								setStatusText(getString(R.string.buffering));
							}
						}
					}
				}
				String screenName = "Podcast ("
						+ ThemeHelper.getThemeName(this, themeIndex) + ")";
			}
		}
	}

	/**
	 * Prefers the cache's own state and uses fallback only for NONE or when no cache is bound;
	 * DOWNLOADED stays DOWNLOADED while playing, but NONE becomes PLAYING.
	 */
	final CacheState resolveStatus(String uri, CacheState fallback) {
		CacheState state = (audioCache != null) ? audioCache.getState(uri)
				: CacheState.NONE;
		return (state != CacheState.NONE) ? state : fallback;
	}

	/**
	 * Lazy lookup, needed because onStop sets seekBar to null.
	 */
	final SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	final void setCurrentTime(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	final void setStatusText(String text) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}

	/**
	 * startService keeps the service running after unbinding. The bind follows only when not yet
	 * bound; otherwise the bar is synced right away.
	 */
	void startAudioService(Intent service) {
		// make sure the service is started
		startService(service);
		// bind to the service if necessary
		if (!audioServiceBound) {
			audioBindPending = true;
			bindService(service, audioConnection, BIND_AUTO_CREATE);
		} else {
			syncSeekBar();
		}
	}

	/**
	 * Exactly one of play and pause is visible when both exist, and a tap on the buttons area does
	 * the matching action: pause while playing, play otherwise.
	 */
	void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView
					.setOnClickListener((isPlaying) ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/*
	 * Syncs the seek bar and the play/pause buttons with the player state.
	 */
	final void syncSeekBar() {
		// The view is looked up on every call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			// only worry if this is the current track
			boolean isCurrent = playlist != null
					&& playlist.matches(audioService.getPlaylist()) && audioService
							.getTrackIndex() == trackIndex;

			// Live values from the service are used only when it is prepared and on this track;
			// otherwise the position saved in the cache for the URI is shown.
			if (audioService.isPrepared() && isCurrent) {
				// must set max first
				seekBar.setMax(audioService.getDuration());

				// The max is set before the position because a progress bar clamps progress to its
				// current max.
				int position = audioService.getPosition();
				// A position of 0 or less shows 0:00; the same rule applies to the cached position
				// below.
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(FormatUtils.formatDurationMillis(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTime(FormatUtils.formatDurationMillis(duration));
				} else {
					setTotalTime("0:00");
				}

				// The updater is posted only while the service plays, so a paused or stopped track
				// leaves the bar still.
				if (audioService.isPlaying()) {
					// start the progress updater again
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem track = (playlist != null) ? playlist
						.getItem(trackIndex)
						: null;
				if (audioCache != null && track != null) {
					int position = audioCache.getInt(track.getUri());
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(FormatUtils.formatDurationMillis(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					// Without a cache or track only the bar is reset; the time text keeps its old
					// value.
					seekBar.setProgress(0);
				}
			}

			// A new seek listener is attached on every sync.
			seekBar.setOnSeekBarChangeListener(new EpisodeSeekListener(this));

			// Pause shows only while the service plays this very track.
			updatePlayPauseButtons(audioService.isPlaying() && isCurrent);
		}
	}

	final void resetProgress() {
		if (seekBar == null) {
			// get a new reference
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * False with no cache. Otherwise true for any state other than QUEUED, DOWNLOADING, DOWNLOADED
	 * and PLAYING, so NONE, CANCELLED or ERROR allow a new download.
	 */
	private boolean isDownloadable(String uri) {
		boolean retval = false;
		if (this.audioCache != null) {
			CacheState state = this.audioCache.getState(uri);
			retval = (state != CacheState.QUEUED
					&& state != CacheState.DOWNLOADING
					&& state != CacheState.DOWNLOADED && state != CacheState.PLAYING);
		}
		return retval;
	}

	/**
	 * A queued URI counts as downloading, so cancel applies before the transfer starts.
	 */
	private boolean isDownloading(String uri) {
		boolean retval = false;
		if (this.audioCache != null) {
			CacheState state = this.audioCache.getState(uri);
			retval = (state == CacheState.QUEUED || state == CacheState.DOWNLOADING);
		}
		return retval;
	}

	/**
	 * Changes only the items whose visibility differs, and calls invalidateOptionsMenu once at the
	 * end if any changed, which runs onPrepareOptionsMenu again.
	 */
	final void updateMenuItems() {
		boolean changed = false;
		if (audioCache != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem track = playlist.getItem(trackIndex);
			boolean isDownloadable = track != null
					&& track.isDownloadable()
					&& !audioCache.isLoaded(uri);
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean enable = isDownloadable && isDownloadable(uri);
				if (visible != enable) {
					downloadItem.setVisible(enable);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean enable = isDownloadable
						&& this.audioCache.getState(uri) == CacheState.DOWNLOADING;
				if (visible != enable) {
					cancelDownloadItem.setVisible(enable);
					changed = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean show = track != null && track.isDownloadable()
						&& audioCache.isLoaded(getCurrentUri());
				if (visible != show) {
					deleteItem.setVisible(show);
					changed = true;
				}
			}
		} else {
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
		if (changed) {
			invalidateOptionsMenu();
		}
	}

	/**
	 * STOPPED and READY clear the status text; every other state shows its label.
	 */
	void updateStatus(CacheState state) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (state == CacheState.STOPPED
					|| state == CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(state.getLabel(this));
			}
		}
	}

	/**
	 * Without a bound cache the status text keeps its current value.
	 */
	final void refreshStatus(String uri) {
		if (audioCache != null) {
			CacheState state = audioCache.getState(uri);
			updateStatus(state);
		}
	}

	/**
	 * With no cache the bar is left alone; a saved 45000 moves the bar to 45000 and sets the time
	 * text from it.
	 */
	final void restoreProgress(String uri) {
		if (audioCache != null) {
			int position = audioCache.getInt(uri);
			// A saved position of 0 resets the seek bar to the start.
			if (position > 0 && getSeekBar() != null) {
				seekBar.setProgress(position);
				setCurrentTime(FormatUtils.formatDurationMillis(position));
			} else {
				resetProgress();
			}
		}
	}

	/**
	 * Visible when the service plays this playlist and the playlist's current index differs from
	 * the shown one; the menu is invalidated only when that visibility changes.
	 */
	final void updateGotoMenuItem() {
		if (gotoCurrentTrackItem != null) {
			boolean visible = gotoCurrentTrackItem.isVisible();
			boolean go = (audioService != null && trackIndex != -1
					&& isPlayingPlaylist());
			if (go) {
				// isPlayingPlaylist() ensures playlist is not null
				int currentTrack = playlist.getCurrentIndex();
				go = (currentTrack != trackIndex);
			}
			if (visible != go) {
				gotoCurrentTrackItem.setVisible(go);
				invalidateOptionsMenu();
			}
		}
	}

	/**
	 * Needs currentTimeText already looked up; before the first setCurrentTime call this does
	 * nothing.
	 */
	final void showProgressIndicator() {
		if (progressIndicator != null && currentTimeText != null) {
			progressIndicator.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	final void pauseProgressIndicator() {
		if (progressIndicator != null) {
			progressIndicator.start();
		}
	}

	/**
	 * Receiver for broadcasts sent by AudioCacheService
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
	    final Podcast6520_Episode episode;

	    public AudioCacheServiceReceiver(Podcast6520_Episode episode) {
	        super();
	        this.episode = episode;
	    }

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
	            String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
	            // Only a load of this screen's cache file, the one onStop saves, refreshes the
	            // menu.
	            if (filename != null && filename.equals("Podcast6520_cache.dat")) {
	                // refresh information about current track
	                episode.updateMenuItems();
	            }
	        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING".equals(action)) {
	            final String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	            if (fromUri != null && fromUri.length() > 0) {
	                final String from = fromUri;
	                if (from.equals(episode.getCurrentUri())) {
	                    episode.updateMenuItems();
	                }
	            }
	        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action)
	                || "com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
	            final String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	            // Download done or already present: hide the bar, refresh menus, then either start
	            // playback when AUTOPLAY was set or mark the entry DOWNLOADED.
	            if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
	                if (episode.downloadProgress == null) {
	                    episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
	                }
	                if (episode.downloadProgress != null) {
	                    episode.downloadProgress.setVisibility(View.GONE);
	                }
	                episode.updateMenuItems();
	                final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY",
	                        false);
	                if (autoPlay) {
	                    Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, episode, AudioService.class);
	                    episode.updateStatus(CacheState.PLAYING);
	                    if (uri != null && episode.audioCache != null && episode.playlist != null) {
	                        // -1 marks no bound service, or one on another track. In that case only the
	                        // state is stored and the saved position is left as it is.
	                        int seekPosition = -1;
	                        if (episode.audioService != null && episode.audioService.isPrepared() && uri.equals(episode.audioService.getCurrentUrl())) {
	                            seekPosition = episode.audioService.getPosition();
	                        }
	                        if (seekPosition != -1) {
	                            // putItemWithState stores the live position together with the
	                            // state; putState changes only the state and keeps the saved
	                            // position.
	                            episode.audioCache.putItemWithState(uri, seekPosition, CacheState.PLAYING);
	                        } else {
	                            episode.audioCache.putState(uri, CacheState.PLAYING);
	                        }
	                    }
	                    playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", episode.trackIndex);
	                    playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE",
	                            2);
	                    if (episode.audioService != null) {
	                        // The service gets the playlist and is prepared before the play
	                        // intent, as in playWithMode.
	                        episode.audioService.setPlaylist(episode.playlist);
	                        episode.audioService.prepare();
	                        episode.audioService.setAutoPlay(true);
	                    }
	                    episode.startAudioService(playIntent);
	                } else {
	                    episode.updateStatus(CacheState.DOWNLOADED);
	                    if (uri != null && episode.audioCache != null && episode.playlist != null) {
	                        int seekPosition = -1;
	                        if (episode.audioService != null && episode.audioService.isPrepared() && uri.equals(episode.audioService.getCurrentUrl())) {
	                            seekPosition = episode.audioService.getPosition();
	                        }
	                        if (seekPosition != -1) {
	                            episode.audioCache.putItemWithState(uri, seekPosition, CacheState.DOWNLOADED);
	                        } else {
	                            episode.audioCache.putState(uri, CacheState.DOWNLOADED);
	                        }
	                    }
	                }
	            }
	        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
	            // only care if we're looking at the same URI
	            final String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
	                episode.setStatusText(context.getString(R.string.status_deleted));
	                if (episode.handler != null) {
	                    // A sync task is posted to run 4500 ms later, so the deleted text stays
	                    // visible until then.
	                    episode.handler.postDelayed(new PlaybackStateSyncTask(this),
	                            4500L);
	                }

	                Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted),
	                        Toast.LENGTH_LONG).show();
	            }
	        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {
	            final String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	            if (uri != null && uri.length() > 0) {
	                if (uri.equals(episode.getCurrentUri())) {
	                    episode.updateStatus(CacheState.CANCELLED);
	                    episode.updateMenuItems();
	                }
	            }
	        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {
	            final String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	            if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
	                final String errorMessage = intent
	                        .getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
	                if (errorMessage != null && errorMessage.length() > 0) {
	                    episode.setStatusText("Error: " + errorMessage);
	                } else {
	                    episode.updateStatus(CacheState.ERROR);
	                }
	                episode.updateMenuItems();
	            }
	        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
	            // Status broadcasts carry the URI in FILE, not FROM_URI, and the state as a
	            // CacheState enum name.
	            final String file = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
	            if (file != null && file.length() > 0 && file.equals(episode.getCurrentUri())) {
	                final String statusString = intent
	                        .getStringExtra("com.mivorio.dev232445.app294309.extra.STATUS");
	                if (statusString != null) {
	                    final CacheState state = CacheState.valueOf(statusString);
	                    episode.updateStatus(state);
	                    episode.updateMenuItems();
	                }
	            }
	        }
	    }
	}

	/**
	 * Receiver for broadcasts sent by AudioService
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
	    final Podcast6520_Episode episode;

	    public AudioServiceReceiver(Podcast6520_Episode episode) {
	        super();
	        this.episode = episode;
	    }

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        // A state change is applied only when the player type is 2, the playlist's current
	        // index is the shown track, and the broadcast item is that current item; any other
	        // broadcast resets the bar and shows the play button.
	        if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
	            String state = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
	            int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
	            AudioItem track = (AudioItem) intent
	                    .getParcelableExtra("com.mivorio.dev232445.app294309.extra.CURRENT_ITEM");
	            // only handle state changes of the track shown in this activity
	            if (playerType == 2
	                    && episode.playlist != null
	                    && track != null
	                    && episode.playlist.getCurrentIndex() == episode.trackIndex
	                    && track.isSameAs(episode.playlist.getCurrentItem())) {
	                // update button state
	                PlaybackState newState = PlaybackState.valueOf(state);
	                // Pause shows only for the Playing state.
	                episode.updatePlayPauseButtons(newState == PlaybackState.Playing);

	                // other updates: status text, progress bar
	                if (newState == PlaybackState.Playing) {
	                    episode.syncSeekBar();
	                    episode.showProgressIndicator();
	                    episode.updateStatus(episode.resolveStatus(episode.getCurrentUri(),
	                            CacheState.PLAYING));
	                } else if (newState == PlaybackState.Paused) {
	                    episode.pauseProgressIndicator();
	                    episode.updateStatus(CacheState.PAUSED);
	                } else if (newState == PlaybackState.Stopped) {
	                    episode.resetProgress();
	                    episode.showProgressIndicator();
	                    episode.updateStatus(episode.resolveStatus(episode.getCurrentUri(),
	                            CacheState.STOPPED));
	                } else if (newState == PlaybackState.Preparing) {
	                    episode.showProgressIndicator();
	                    if (episode.playlist != null) {
	                        track = episode.playlist.getItem(episode.trackIndex);
	                        if (track != null && track.isDownloadable()
	                                && (episode.audioCache == null || !episode.audioCache.isLoaded(track.getUri()))) {
	                            // show buffering status
	                            episode.setStatusText(episode.getString(R.string.buffering));
	                        }
	                    }
	                }

	                // update menu
	                if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
	                    // The goto item is refreshed only when playback starts.
	                    episode.updateGotoMenuItem();
	                }
	            } else {
	                episode.resetProgress();
	                // set default state
	                episode.updatePlayPauseButtons(false);

	                episode.showProgressIndicator();
	            }
	        } else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
	            final String fileUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
	            // Updates for other files are ignored; a matching one moves the bar and is stored
	            // in the cache, so restoreProgress resumes there later.
	            if (episode.isCurrentFile(fileUri)) {
	                final int seekPosition = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
	                if (episode.getSeekBar() != null) {
	                    episode.seekBar.setProgress(seekPosition);
	                    episode.setCurrentTime(FormatUtils.formatDurationMillis(seekPosition));
	                }
	                if (episode.audioCache != null) {
	                    // remember the seek position, so we can come back to it
	                    episode.audioCache.putInt(fileUri, seekPosition);
	                }
	            }
	        } else if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
	            int newTrackIndex = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", -1);
	            // Follows the service to its new track only while it plays this playlist and the
	            // index differs from the shown one.
	            if (newTrackIndex != episode.trackIndex && episode.isPlayingPlaylist()) {
	                episode.showTrack(newTrackIndex);
	            }
	        } else if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	            // nothing to do
	        } else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
	            // handle errors
	            if (episode.audioService != null) {
	                // The error status shows only while the service is bound, whichever track is
	                // on screen.
	                episode.updateStatus(CacheState.ERROR);
	            }
	        }
	    }
	}

	/**
	 * Receiver for broadcasts sent by the FileDownloaderService
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {
		final Podcast6520_Episode episode;

	    public FileDownloaderReceiver(Podcast6520_Episode episode) {
	        super();
	        this.episode = episode;
	    }

	    @Override
	    public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String originalUri = intent
						.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (originalUri != null && originalUri.length() > 0) {
					final String uri = originalUri;
					if (uri.equals(episode.getCurrentUri())) {
						final long progress = intent.getLongExtra(
								"com.mivorio.dev232445.app294309.extra.PROGRESS_BYTES", 0L);
						final long total = intent.getLongExtra(
								"com.mivorio.dev232445.app294309.extra.TOTAL_BYTES", 0L);
						// With a known total, the text shows progress against the total and the
						// bar stays visible until progress reaches it: 500 of 1000 shows it, 1000
						// of 1000 hides it. A total of 0 shows only the bytes so far.
						if (total > 0) {
							final String progressText = FormatUtils.formatSizeWithTotal(
									progress, total,
									episode.getString(R.string.progress_size_format_string));
							episode.setStatusText("Downloading " + progressText);

							// Byte counts are longs; FormatUtils.toInt converts them before they
							// reach the int-based ProgressBar.
							int progressInt = FormatUtils.toInt(progress);
							int totalInt = FormatUtils.toInt(total);
							if (episode.downloadProgress == null) {
								episode.downloadProgress = (ProgressBar) episode
										.findViewById(R.id.download_progress);
							}
							if (episode.downloadProgress != null) {
								episode.downloadProgress.setMax(totalInt);
								episode.downloadProgress.setProgress(progressInt);
								episode.downloadProgress
										.setVisibility(progressInt < totalInt ? View.VISIBLE
												: View.GONE);
							}
						} else {
							final String size = FormatUtils.formatSize(progress,
									"%.1f %s");
							episode.setStatusText("Downloading " + size);
						}
						episode.updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String uri = intent
						.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(episode.getCurrentUri())) {
						// A cancel shows CANCELLED, hides the bar and refreshes the menus for the
						// shown track.
						episode.updateStatus(CacheState.CANCELLED);
						if (episode.downloadProgress == null) {
							episode.downloadProgress = (ProgressBar) episode
									.findViewById(R.id.download_progress);
						}
						if (episode.downloadProgress != null) {
							episode.downloadProgress.setVisibility(View.GONE);
						}
						episode.updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR".equals(action)) {
				final String uri = intent
						.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(episode.getCurrentUri())) {
						final String errorMessage = intent
								.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
						// A message, when present, replaces the generic ERROR label; either way
						// the bar is hidden and the menus refreshed.
						if (errorMessage != null && errorMessage.length() > 0) {
							episode.setStatusText("Error: " + errorMessage);
						} else {
							episode.updateStatus(CacheState.ERROR);
						}
						if (episode.downloadProgress == null) {
							episode.downloadProgress = (ProgressBar) episode
									.findViewById(R.id.download_progress);
						}
						if (episode.downloadProgress != null) {
							episode.downloadProgress.setVisibility(View.GONE);
						}
						episode.updateMenuItems();
					}
				}
			}
		}
	}
}
