/*
 * Shows a podcast episode list and drives playback, downloads, sharing and tone setting for it
 * through two bound services and several started services. The playlist is built from string-array
 * resources, or, when the resources mark it expandable, loaded and expanded by a playlist manager
 * service that answers with broadcasts. onStart binds the playback and cache services and
 * registers four broadcast receivers, and onStop undoes each of those steps. The nested receivers
 * write back into the activity's package-private fields, such as playlist, audioService and
 * progressSeekBar. Track info is fetched by a background task that starts when the progress dialog
 * is prepared, and its results are kept in fields so they survive recreation.
 */
package com.mivorio.dev232445.app294309;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.IOException;
import android.content.BroadcastReceiver;

/**
 * Also handles the transport buttons through onClick. The list row position plus listOffset is the
 * playlist index used by every list and context-menu handler.
 */
public class Podcast6523 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
	 */
	static final private int ABOUT_DIALOG = 0;
	static final private int TRACK_INFO_DIALOG = 2;
	static final private int GETTING_INFO_DIALOG = 3;

	/**
	 * The same connection instances must be passed to both bindService and unbindService, so they
	 * are created once per activity and never replaced.
	 */
	private ServiceConnection playbackConnection =
		new PlaylistAudioServiceConnection(this);
	private ServiceConnection cacheConnection = 
			new PlaylistCacheServiceConnection(this);

    /**
     * -1 means the theme is not resolved yet; onCreate replaces it with ThemeHelper.getThemeId
     * only on that value.
     */
    int themeId = -1;
	/**
	 * onStart overwrites this from PodcastPreferences on every start.
	 */
	private PlayMode playbackSource = PlayMode.STREAM;

	/**
	 * Decides whether onCreate asks the playlist manager to load a saved file and whether onStop
	 * saves the playlist back. It is also stored in the saved-state bundle.
	 */
	private boolean playlistExpandable;

	private ProgressSpinner eventHub = new ProgressSpinner(new PlaylistBlinkTask(this));
	boolean trackInfoLoading = false;
	private View trackInfoView = null;

	/**
	 * Set in onRetainNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configRetained;

	/**
	 * These flags gate the context-menu actions. canShare also decides whether the share item is
	 * added to the menu, and showShareAction decides whether the action bar keeps its share item.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = true;
	private boolean showShareAction = false;
	/**
	 * Added to adapter positions and menu item ids to turn them into playlist indices. At 0,
	 * position 4 means track 4.
	 */
	private int listOffset;
	/**
	 * refreshMenuItem exists only after onCreateOptionsMenu. A progress request made before then
	 * is remembered in progressPending and applied when the menu is built.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressPending;
	/**
	 * Track-info dialog state. It is written to the bundle in onSaveInstanceState and read back in
	 * onCreate, so the dialog content survives recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackInfoItem;
	int trackInfoScrollY;
	/**
	 * Kept so onDestroy can cancel a running metadata lookup.
	 */
	TrackInfoTask trackInfoTask;
	AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Each bound flag has a matching binding flag. This stops a second bindService call while a
	 * connection is already pending, and onStop clears both flags after unbinding.
	 */
	boolean audioCacheBound;
	private boolean audioCacheBinding;
	private Toast toast = null;
	/**
	 * Holds the list view state from onRestoreInstanceState until onResume applies it once and
	 * clears it.
	 */
	private Parcelable listState;
	Playlist playlist;
    CacheStore adapterListener;
	/**
	 * Keeps the refresh item in the options menu. It is true whenever the playlist is expandable.
	 */
	private boolean needRefreshAction;
	TextView timeCurrentView;

	boolean serviceBound = false;
	private boolean serviceBinding = false;
	boolean debugMode = false;
	SeekBar progressSeekBar;
	private ImageView backgroundView;
	private TextView trackTitleView;
	private String statusText;
	/**
	 * Cache refresh task started by refreshCache; onStop cancels it.
	 */
	CacheRefreshTask loadTask;
	/**
	 * The handler is created while the activity is constructed on the main thread, so its posted
	 * runnables run on the UI thread.
	 */
	private final Handler handler = new Handler();
	Runnable scrollRunnable = new PlaylistProgressUpdater(this);

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			final int viewId = v.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
			        audioService.prepare();
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
					startService(intent);
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				} 
			} else if (viewId == R.id.prev) {
				// When the service is already playing this playlist, previous and next go to the
				// service. Otherwise only the local current index moves, and the adapter is
				// redrawn so the highlighted row follows it.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, 
							this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, 
							this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(ExpandMode.MANUAL);
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle_box) {
				PlayOrder newOrder = getOrderMode() == PlayOrder.SEQUENTIAL ? PlayOrder.SHUFFLE : PlayOrder.SEQUENTIAL;
			} else if (viewId == R.id.indicator_repeat_box) {
				// The repeat box cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. The
				// current mode is read from the same preferences file and key that setRepeatMode
				// writes. RepeatMode.valueOf throws IllegalArgumentException if the stored text is
				// not a constant name.
				RepeatMode currentMode = RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
				switch (currentMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, "Repeating current song.");
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, "Repeating all songs.");
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, "Repeat is off.");
					break;
				default:
					break;
				}
			}

		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int viewOrderId = item.getItemId();
		if (viewOrderId == -1)
		{
			return super.onContextItemSelected(item);
		}

		// Set order ID to position in adapter.
		final int trackIndex = viewOrderId + listOffset;
		switch(item.getGroupId()) {

		case 1:
			// Set selected item as ringtone
			if (canSetRingtone) {
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			return true;
		case 2:
			if (canSetNotification) {
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			return true;
		case 3:
			if (canSetAlarm) {
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
			}
			return true;
		case 4:
			// describeTrack returns an empty string when the item has neither a title nor a URI.
			// In that case the share text falls back to listening_to plus the theme's display
			// name.
			if (canShare) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String message = describeTrack(audioItem);
						if (message.length() == 0) {
							String displayName =
									ThemeHelper.getThemeName(this, themeId);
							message = getString(R.string.listening_to) + " " + displayName;
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, message);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
				}
			}
			return true;
		case 6:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					// The item is stored first, because onPrepareDialog for GETTING_INFO_DIALOG
					// reads pendingTrackInfoItem to choose and start the lookup task.
					boolean isLive = audioItem.getTrackType().isLiveStream();
					pendingTrackInfoItem = audioItem;
					showDialog(GETTING_INFO_DIALOG);
				}
			}

			return true;
		case 11:
			if (playlist != null) {
				final AudioItem download = playlist.getItem(
						trackIndex);
				// Groups 11 and 12 differ only in autoplay: true for download-and-play, false for
				// plain download. A bound cache service is called directly. Otherwise the same
				// request goes as a started-service intent, so the download still happens before
				// binding completes. Live streams and non-downloadable items are ignored.
				if (download != null &&
                   download.isDownloadable() &&
                   !download.getTrackType().isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(download.getUri(), false, true);
					} else {
						Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null,
								  this, AudioCacheService.class);
				   		intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", download.getUri());
				   		intent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", true);
				   		startService(intent);
					}
				}
			}

			return true;

		case 12:
			if (playlist != null) {
				final AudioItem download = playlist.getItem(
						trackIndex);
				if (download != null &&
                   download.isDownloadable() &&
                   !download.getTrackType().isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(download.getUri(), false, false);
					} else {
						Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null,
								  this, AudioCacheService.class);

						intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", download.getUri());
						intent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}

			return true;
			
		case 13:
			if (playlist != null) {
				// Cancel has no intent fallback, so it does nothing while the cache service is
				// unbound.
				if (audioCacheService != null) {
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
			}

			return true;
			
		case 14:
			// Groups 14 (stream) and 15 (play) both go through playTrack, which resumes from the
			// position the cache service saved for that URI.
			playTrack(trackIndex);
			return true;

		case 15:
			playTrack(trackIndex);
			return true;
			
	    case 16:
		{
			// Pause and stop act only when the service is on this playlist and the chosen row is
			// its current track. For any other row the menu item is accepted but has no effect.
			if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()))
			{
				if (playlist.isCurrentIndex(trackIndex))
				{
		            audioService.prepare();
					audioService.setAutoPlay(true);
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
	    }
	        return true;

	    case 17:
		{
			if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()))
			{
				if (playlist.isCurrentIndex(trackIndex))
				{
		            audioService.prepare();
					audioService.setAutoPlay(true);
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
	    }
	        return true;
	    case 18:
	    {
			// Rewind on the current track seeks the service to 0 and clears the position saved
			// under the track's URI. For any other track it only clears that saved position. The
			// adapter is redrawn in both cases so the shown position updates.
			if (audioService != null && playlist != null)
			{
				boolean usePlayService = false;
				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					usePlayService = true;
					audioService.prepare();
					audioService.setAutoPlay(true);
				    audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.putInt(playlist.getUri(trackIndex), 0);
					}
				}
				else if (audioCacheService != null)
				{
					audioCacheService.putInt(playlist.getUri(trackIndex), 0);
					usePlayService = true;
				}
				
				if (usePlayService) {
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
	    }
	        return true;
	    case 19:
	    {
			if (playlist != null) {
				final AudioItem download = playlist.getItem(
						trackIndex);
				if (download != null) {
					// Deletes the cached copy. While the cache service is unbound, the same
					// request goes out as a started-service DELETE intent.
					if (audioCacheService != null) {
						audioCacheService.deleteItem(download.getUri());
					} else {
						Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null,
								this, AudioCacheService.class);
						intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", download.getUri());
						startService(intent);
					}
				}
			}
	    }
	        return true;
	    }
	    return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		if (themeId == -1) {
			themeId = ThemeHelper.getThemeId(this);
		}

		{
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				ThemeHelper.setHomeEnabled(actionBar, false);
				ThemeHelper.applyActionBarTheme(actionBar, themeId);
			}
		}

		ListView listView = this.getListView();

		registerForContextMenu(listView);

		View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null) {
			// ARGB colour with alpha 0x7F, so the frosting layer is about half transparent over
			// the background.
			frostingView.setBackgroundColor(0x7F333333);
		}
			
		boolean showTrackInfo = false;
		// Restore state if it was saved
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// Track info counts as showing if the dialog was open or a lookup was still pending
			// when the state was saved.
			showTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription"); 
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Restores the last status or error text into the title view straight away, before
				// any service broadcast arrives.
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
        boolean isLoading = Podcast6523_PlaylistManager.isLoading(this);
		// No load is running. An expandable playlist is requested from the manager, and its result
		// arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. Otherwise the playlist is
		// built synchronously from the four resource arrays and shown immediately.
		if (!isLoading) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast6523_track_types,
					R.array.Podcast6523_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = 0;
				if (!(showingTrackInfo || showTrackInfo))
				{
					// 24 * 60 * 60 * 1000 = 86,400,000 ms is sent as MAX_AGE_MILLISECS. When track
					// info was showing or pending, 0 is sent instead.
					maxAge = 24 * 60 * 60 * 1000;
				}
				Intent intent = new Intent("com.mivorio.dev232445.app294309.Podcast6523.PlaylistManager.action.LOAD", null, this, Podcast6523_PlaylistManager.class);
				intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", "Podcast6523_playlist.json");
				intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(intent);
			} else {
				final PlaylistBuilder builder = new PlaylistBuilder(this);
				playlist = builder.setName("Podcast6523/podcast_playlist_294309_232445_6523").setResources(this, R.array.Podcast6523_track_files,
						R.array.Podcast6523_track_titles,
						R.array.Podcast6523_track_descriptions,
						R.array.Podcast6523_track_types).setExpandMode(ExpandMode.MANUAL)
						.setPlayOrder(getOrderMode()).setRepeatMode(RepeatMode.OFF).setItemClass("com.mivorio.dev232445.app294309.Podcast6523_Episode").build();
				refreshList(listView);
			}
		} else {
			// A load started by an earlier instance is still running, so no second request is
			// sent. The flags are recomputed only on a fresh start, because a restored bundle
			// already carries them.
			if (savedInstanceState == null) {
    			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast6523_track_types,
    					R.array.Podcast6523_track_files);
    			needRefreshAction = playlistExpandable;
			}

			// We're already expanding - show the progress bar
			if (Podcast6523_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is visible.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		ActivityTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
		
		AnalyticsHelper.init(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

		int clickPos = info.position;
		int viewOrderId = info.position;
		final int trackIndex = viewOrderId + listOffset;
		
		// Rows whose index is outside the playlist get no header and no items at all.
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

      if (audioCacheService != null) {

        if (audioItem != null && audioItem.isDownloadable() && !audioItem.isLocalFile() && !audioCacheService.isLoaded(audioItem.getUri())) {
          final String url = audioItem.getUri();

          final CacheState state = audioCacheService.getState(url);
          // Download is offered only when the cache state is not queued, downloading, downloaded
          // or playing. Download-and-play is further hidden while the file is streaming.
          boolean canDownload = (state != CacheState.QUEUED && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING);

          if (canDownload) {
            if (audioCacheService.getState(audioItem.getUri()) != CacheState.STREAMING) {
              menu.add(11, clickPos, 0, R.string.podcast_context_menu_download_and_play);
            }
            menu.add(12, clickPos, 0, R.string.podcast_context_menu_download);
          }

          boolean canCancel = audioCacheService.getState(url) == CacheState.DOWNLOADING;
          if (canCancel) {
            menu.add(13, clickPos, 0, R.string.podcast_context_menu_cancel_download);
          }

          final CacheState streamState = audioCacheService.getState(url);
          // Stream is offered unless the file is already streaming, downloading, downloaded or
          // playing.
          boolean canStream = (streamState != CacheState.STREAMING && streamState != CacheState.DOWNLOADING && streamState != CacheState.DOWNLOADED && streamState != CacheState.PLAYING);
          if (canStream) {
            menu.add(14, clickPos, 0, R.string.podcast_context_menu_stream);
          }

          // True only when the service plays this playlist and the row is its current track.
          // audioService is known to be non-null whenever this is true.
          boolean withinPlaylist = (audioService != null && playlist.matches(audioService.getPlaylist())) &&
          playlist.isCurrentIndex(trackIndex);
          if (withinPlaylist && audioService.isPlaying()) {
            menu.add(16, clickPos, 0, R.string.podcast_context_menu_pause);
          }
          // Rewind appears while the service's position is past 0. For a row that is not active,
          // it appears when a position above 0 is saved for the URI in the cache service.
          if (withinPlaylist && (audioService.isPlaying() || audioService.isPaused())) {
            menu.add(17, clickPos, 0, R.string.podcast_context_menu_stop);
            if (audioService != null && audioService.getPosition() > 0) {
              menu.add(18, clickPos, 0, R.string.podcast_context_menu_rewind);
            }
          } else if (audioCacheService.getInt(audioItem.getUri()) > 0) {
            menu.add(18, clickPos, 0, R.string.podcast_context_menu_rewind);
          }
        } else {
          boolean withinPlaylist = (audioService != null && playlist.matches(audioService.getPlaylist())) &&
          playlist.isCurrentIndex(trackIndex);
          PlaybackState state = playlist.getState();

          // Play is hidden only when this row is the current track of this playlist and the state
          // is Playing.
          boolean trackSelectedAndPlaying = withinPlaylist && state == PlaybackState.Playing;
          if (!trackSelectedAndPlaying) {
            menu.add(15, clickPos, 0, R.string.podcast_context_menu_play);
          }
          if (withinPlaylist) {
            if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
              menu.add(16, clickPos, 0, R.string.podcast_context_menu_pause);
            }
            // Stop appears for every state of the current track except Stopped, including Paused
            // and Preparing.
            if (state != PlaybackState.Stopped) {
              menu.add(17, clickPos, 0, R.string.podcast_context_menu_stop);
            }

            if (audioService != null && audioService.getPosition() > 0) {
              menu.add(18, clickPos, 0, R.string.podcast_context_menu_rewind);
            }
          } else if (audioCacheService.getInt(audioItem.getUri()) > 0) {
            menu.add(18, clickPos, 0, R.string.podcast_context_menu_rewind);
          }

          if (audioItem != null && audioCacheService.isLoaded(audioItem.getUri())) {
            menu.add(19, clickPos, 0, R.string.podcast_context_menu_delete);
          }

        }
      }

		// Share is added for any valid row, whether or not the cache service is bound.
		if (canShare) {
			menu.add(4, clickPos, 0, R.string.audio_context_menu_share);
		}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case ABOUT_DIALOG:
			dialog = DialogFactory.create(this);
			break;

		case TRACK_INFO_DIALOG:
			
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = (new AlertDialog.Builder(this))
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(R.string.ok, new DialogDismissListener(this))
			.setOnCancelListener(new DialogCancelListener2(this))
			.create();
			break;

		case GETTING_INFO_DIALOG: {
			final ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog goes to LoadCancelListener, which is built with this
			// activity.
			progressDialog.setOnCancelListener(new LoadCancelListener(this));
			break; }

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (showShareAction)
		{
			// Initialize the share action provider.
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider provider =
						(ShareActionProvider)shareItem.getActionProvider();
				// The cast assumes the share item was inflated with a ShareActionProvider; a
				// different provider type would throw ClassCastException.
				provider.setHistoryFileName("share_history.xml");
				provider.setIntent(buildShareIntent());
			}
		}
		else
		{
			// Remove share item.
			menu.removeItem(R.id.share);
		}

		ThemeHelper.applyMenuTheme(inflater, menu, true);

		if (needRefreshAction)
		{
			// Button for manually forcing expansion
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		}
		else
		{
			// Remove button for manually forcing expansion when unnecessary.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();

        AudioService audioService = this.audioService;

		// Make sure there aren't any long-running tasks.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		
		this.audioService = null;
		
		if (backgroundView != null) {
			backgroundView.setImageDrawable(null);
			backgroundView.setBackgroundDrawable(null);
			backgroundView = null;
		}
	}

	@Override
	protected void onListItemClick(ListView view, View v, int position,
			long id) {
		int viewOrderId = position;
		final int trackIndex = viewOrderId + listOffset;
		
		if (trackIndex >= 0) {
		  Intent intent = new Intent(this, Podcast6523_Episode.class);
		  intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		  intent.putExtra("TRACK_INDEX", trackIndex);
		  intent.putExtra("PLAYLIST", playlist);
		  startActivity(intent);
		}

		super.onListItemClick(view, v, position, id);
 	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean menuItemHandled = false;
		switch (item.getItemId()) {
		// Takes place when the user clicks the Stop button.
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, 
						this, audioService.getClass());
				startService(intent);
			}
			menuItemHandled = true;
			break;

		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			menuItemHandled = true;
			break;

		case R.id.refresh:
			// The scroll position is saved before expanding, because the expanded result goes
			// through refreshList, which restores the position from those same preferences.
			saveListState();
			expandPlaylist();
			menuItemHandled = true;
			break;

		case R.id.share:
			startActivity(buildShareIntent());
			menuItemHandled = true;
			break;

		// The shuffle items leave menuItemHandled false, so they are passed on to ThemeHelper and
		// the superclass.
		case R.id.shuffle_mode_on:
		{
			PlayOrder newOrder = PlayOrder.SHUFFLE;
			break;
		}

		case R.id.shuffle_mode_off:
		{
			PlayOrder newOrder = PlayOrder.SEQUENTIAL;
			break;
		}

		case R.id.repeat_mode_off:
			// Repeat items are handled only when a playlist exists. setRepeatMode is given a null
			// description, so no toast is shown for them.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				menuItemHandled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				menuItemHandled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				menuItemHandled = true;
			}
			break;

		case R.id.goto_current_track:
			// Opens the episode screen only when the service plays this playlist and it has a
			// current track (index not -1). In every other case a toast is shown, and the item
			// still counts as handled.
			if (playlist != null && audioService != null) {
				boolean withinPlaylist = playlist.matches(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (withinPlaylist && currentTrack != -1) {
					Intent intent = new Intent(this, Podcast6523_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentTrack);
					intent.putExtra("PLAYLIST", playlist);
					startActivity(intent);
				} else {
					Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
			}
			menuItemHandled = true;
			break;
		}

		return menuItemHandled
				|| ThemeHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		ActivityTracker.pauseSession();
		ActivityTracker.onPause(this);
		super.onPause();
		saveListState();
		configRetained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
         if (id == TRACK_INFO_DIALOG) {			
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					} else {
						tv.setText(getString(R.string.no_title));
					}
				}

				View vh = trackInfoView.findViewById(R.id.artist_heading);
				View vl = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (vh != null) {
						vh.setVisibility(View.VISIBLE);
					}

					if (vl != null) {
						vl.setVisibility(View.VISIBLE);
					}

					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (vh != null) {
						vh.setVisibility(View.GONE);
					}

					if (vl != null) {
						vl.setVisibility(View.GONE);
					}

					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}

				vh = trackInfoView.findViewById(R.id.album_heading);
				vl = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (vh != null) {
						vh.setVisibility(View.VISIBLE);
					}

					if (vl != null) {
						vl.setVisibility(View.VISIBLE);
					}

					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (vh != null) {
						vh.setVisibility(View.GONE);
					}

					if (vl != null) {
						vl.setVisibility(View.GONE);
					}

					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}

				vh = trackInfoView.findViewById(R.id.year_heading);
				vl = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (vh != null) {
						vh.setVisibility(View.VISIBLE);
					}

					if (vl != null) {
						vl.setVisibility(View.VISIBLE);
					}

					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (vh != null) {
						vh.setVisibility(View.GONE);
					}

					if (vl != null) {
						vl.setVisibility(View.GONE);
					}

					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}

				vh = trackInfoView.findViewById(R.id.shoutcast_heading);
				vl = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (vh != null) {
						vh.setVisibility(View.VISIBLE);
					}

					if (vl != null) {
						vl.setVisibility(View.VISIBLE);
					}

					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}			
				} else {
					if (vh != null) {
						vh.setVisibility(View.GONE);
					}

					if (vl != null) {
						vl.setVisibility(View.GONE);
					}

					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}

				vh = trackInfoView.findViewById(R.id.description_heading);
				vl = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (vh != null) {
						vh.setVisibility(View.VISIBLE);
					}

					if (vl != null) {
						vl.setVisibility(View.VISIBLE);
					}

					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scroller != null) {
							// Posting defers the scroll restore until the UI queue runs it, after
							// the description text has been set on the view.
							scroller.post(new ScrollToPositionTask(this, scroller));
						}
					}
				} else {
					if (vh != null) {
						vh.setVisibility(View.GONE);
					}

					if (vl != null) {
						vl.setVisibility(View.GONE);
					}

					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == GETTING_INFO_DIALOG) {
			AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// Live streams are looked up remotely by URI. Assets are read through an asset
				// file descriptor, other items by URI. Each task is stored in trackInfoTask so
				// onDestroy can cancel it.
				if (item.getTrackType().isLiveStream()) {
					pendingTrackInfoItem = item;
					StreamInfoCallback2 callback = new StreamInfoCallback2(this, item);
					RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
					trackInfoTask = task;
					task.execute(new String[] { item.getUri() });
				}
				else
				{
					// Local/Remote track - get the audio info.
					pendingTrackInfoItem = item;
					PlaylistTrackInfoCallback callback = new PlaylistTrackInfoCallback(this, item);
					if (item.isAsset()) {
						MetadataTask task = new MetadataTask(callback);
						trackInfoTask = task;
						try {
							String fileName = item.getUri();
							String folder = playlist.getFolder();
							// A playlist folder is put in front of the asset name. For example,
							// folder "pods" and URI "ep1.mp3" open "pods/ep1.mp3", while an empty
							// or null folder opens "ep1.mp3".
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new PlaylistStreamInfoTask(this, item));
							}
						}
					} else {
						MetadataLoadTask task = new MetadataLoadTask(callback);
						trackInfoTask = task;
						task.execute(new String[] { item.getUri() });
					}
				}
			} else {
				// The dialog was shown with no pending item, for example after restoration, so an
				// error toast is posted.
				if (handler != null) {
					handler.post(new ToastTrackInfoError(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Show "go to current track" only when this playlist has a current track.
		MenuItem goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		if (goToCurrentTrackItem != null)
		{
			boolean canExpand = false;
			// The item stays hidden unless both the playlist and the service exist.
			if (playlist != null && audioService != null)
			{
				boolean withinPlaylist = playlist.matches(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				canExpand = withinPlaylist && currentTrack != -1;
				goToCurrentTrackItem.setVisible(canExpand);
			} else {
				goToCurrentTrackItem.setVisible(false);
			}

		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// ActivityTracker.onRestart is called only for expandable playlists.
		if (playlistExpandable) {
			ActivityTracker.onRestart();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle map) {
		// The list view state is held until onResume applies it.
		super.onRestoreInstanceState(map);
		
		listState = map.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
		ActivityTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		configRetained = true;

		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
	    
	    if (pendingTrackInfoItem != null) {
	    	outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
	    }

	    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	    if (showingTrackInfo && trackInfoView != null) {
	    	View scroller = trackInfoView.findViewById(R.id.scrollview);
	    	if (scroller != null) {
	    		trackInfoScrollY = scroller.getScrollY();

	    		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
	    	}
	    }

	    outState.putString("TrackInfoTitle", trackInfoTitle);
	    outState.putString("TrackInfoAlbum", trackInfoAlbum);
	    outState.putString("TrackInfoArtist", trackInfoArtist);
	    outState.putString("TrackInfoYear", trackInfoYear);
	    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
	    outState.putString("TrackInfoDescription", trackInfoDescription);

	    outState.putBoolean("StartProgressWhenActionReady", progressPending);
	    outState.putBoolean("NeedRefreshAction", needRefreshAction);
	    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	    outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		ActivityTracker.onStart();

		ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);

		// Get the default play mode preference.
		playbackSource = PodcastPreferences.getDefaultPlayMode(this);

		// Use this to start and trigger a service
		bindPlaybackService();

		// The cache service is bound with its START action and BIND_AUTO_CREATE, so binding also
		// creates it if needed.
		if (!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding = true;
			
			// Use this to start and trigger a service
			Intent i = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(i, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver(this);
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, filter);
			}
		}
		
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev232445.app294309.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.Podcast6523.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev232445.app294309.Podcast6523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev232445.app294309.Podcast6523.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev232445.app294309.Podcast6523.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev232445.app294309.Podcast6523.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Podcast6523_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		  
		// Disconnect from the audio service
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		PlaylistAdapter adapterTemp = (PlaylistAdapter) getListAdapter();
		if (adapterTemp != null) {
			adapterTemp.setStatusSource((CacheStore) null);
		}

		if (audioCacheBound) {
			unbindService(cacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
		}
		  
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		  
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		  
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		progressSeekBar = null;
		hideRefreshProgress();

		ActivityTracker.onStop();
	}

	@Override
	protected void onUserLeaveHint() {
        AudioService audioService = this.audioService;
	}

	/**
	 * Builds "listening_to Title (Artist, Album, date) URI", leaving out empty parts and joining
	 * the rest with ", ". For example, title "Ep 1" with only an album "Show" gives "listening_to
	 * Ep 1 (Show) URI". With no title the result is "listening_to URI", and with neither title nor
	 * URI it is the empty string.
	 */
	private String describeTrack(AudioItem audioItem) {
    	String message = "";
    	if (audioItem != null) {
    		String listeningTo = getString(R.string.listening_to);
    		String trackTitle = audioItem.getTitle();
    		if (trackTitle != null && trackTitle.length() > 0) {
    			message = listeningTo + " " + trackTitle;

    			String artist = audioItem.getArtist();
    			String album = audioItem.getAlbum();
    			String year = audioItem.getDate();
    			boolean hasArtist = artist != null && artist.length() > 0;
    			boolean hasAlbum = album != null && album.length() > 0;
    			boolean hasYear = year != null && year.length() > 0;

    			if (hasArtist || hasAlbum || hasYear) {
    				message += " (";
    				if (hasArtist) {
    					message += artist;
    					if (hasAlbum) {
    						message += ", " + album;
    					}

    					if (hasYear)
    					{
    						// The date string is parsed by DateParser and shown as an abbreviated
    						// date in the device's locale.
    						message += ", " + DateUtils.formatDateTime(this,
    								DateParser.parse(year).getTime(),
    								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
    					}

    				} else if (hasAlbum) {
    					message += album;
    					if (hasYear)
    					{
    						message += ", " + DateUtils.formatDateTime(this,
    								DateParser.parse(year).getTime(),
    								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
    					}
    				} else if (hasYear) {
    					message += DateUtils.formatDateTime(this,
    							DateParser.parse(year).getTime(),
    							DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
    				}

    				message += ")";
    			}

    			if (message.length() > 0) {
    				message += " ";
    			}
    			message += audioItem.getUri();
    		} else {
    			String url = audioItem.getUri();
    			if (url != null && url.length() > 0) {
    				message = listeningTo + " " + audioItem.getUri();
    			}
    		}
    	}

    	return message;
    }

	/**
	 * Always returns a non-null ACTION_SEND intent. An active service supplies its now-playing
	 * text (unless it equals no_track) followed by the current item's URI. Otherwise the
	 * playlist's current track is described. If both give nothing, the text falls back to
	 * listening_to plus the theme name.
	 */
	private Intent buildShareIntent() {
		Intent intent = null;
		String message = "";
        final AudioService audioService = this.audioService;
		if (audioService != null && audioService.isActive()) {
			String displayName = audioService.getNowPlayingText();
			if (displayName != null && displayName.length() > 0 &&
					!displayName.equals(getString(R.string.no_track))) {
				message = getString(R.string.listening_to) + " " +
						displayName;
			}

			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null) {
				if (message.length() > 0) {
					message += " ";
				}

				message += audioItem.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			message = describeTrack(playlist.getCurrentItem());
		}

		if (message.length() == 0) {
			String displayName =
					ThemeHelper.getThemeName(this, themeId);
			message = getString(R.string.listening_to) + " " + displayName;
		}

		intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, message);

		return intent;
	}

	/**
	 * Without a menu item yet, the request is only remembered in progressPending. That flag is
	 * saved across recreation and applied by onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Clears both the spinner and any remembered request, so a later menu build does not show it
	 * again.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * Moves the playlist to the track, then hands the playlist to the service with autoplay on
	 * before sending the play intent. SEEK_TO carries the position the cache service saved for the
	 * URI, and it is sent only when that value is 0 or more. If the service is not bound yet, the
	 * same intent is used to bind it.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		// Reads the item through the list adapter, so the adapter must already be set when a play
		// menu item is chosen.
		AudioItem audioItem = (AudioItem) getListAdapter().getItem(trackIndex);
		if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
	        audioService.prepare();
			
			audioService.setAutoPlay(true);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, 
					this, audioService.getClass()); 
			intent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
			if (audioCacheService != null) {
				int position = audioCacheService.getInt(audioItem.getUri());
				if (position >= 0) {
					intent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", position);
				}
			}
			startService(intent);

			// Cleared so the next setTrackTitle looks the view up again.
			trackTitleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * True only when the service is bound, a playlist exists and the service's playlist matches
	 * it. Callers use this to choose between sending service actions and changing only the local
	 * index.
	 */
	final boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist());
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and a file exists at the
	 * cache path the service gives for it.
	 */
	boolean isFileCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * The task is kept in loadTask so onStop can cancel it.
	 */
	void refreshCache() {
		loadTask = new CacheRefreshTask(this);
		if (loadTask != null) {
			loadTask.execute(new Void[0]);
		}
	}

	/**
	 * Sends the whole playlist as a parcelable extra. The file name is the one used by the LOAD
	 * and EXPAND requests, so a later load reads this file.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev232445.app294309.Podcast6523.PlaylistManager.action.SAVE", null, this, Podcast6523_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", "Podcast6523_playlist.json");
		intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST", playlist);
		startService(intent);
	}

	/**
	 * Binding with BIND_AUTO_CREATE also creates the playback service if needed. serviceBinding
	 * stays set until onStop clears it.
	 */
	final void bindPlaybackService() {
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev232445.app294309.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	/**
	 * Applies the mode to the service and to the playlist, and stores its name under REPEAT_MODE.
	 * onClick and the playlist manager receiver read that key back. commit writes synchronously. A
	 * single toast is reused, so quick repeated taps replace its text instead of stacking several
	 * toasts.
	 */
	private void setRepeatMode(RepeatMode mode, String description) {
        AudioService audioService = this.audioService;
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		final SharedPreferences preferences = getSharedPreferences(
				"com.mivorio.dev232445.app294309.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
        // Show action in toast if description not empty.
		if (description != null && description.length() > 0) {
			if (description != null && description.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(description);
					toast.show();
				}            
			}
		}
	}

	/**
	 * Only the three RingtoneManager types have names here; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return this.getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return this.getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return this.getString(R.string.alarm_sound);
		}

		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, and for the ringtone type a device with phone capability. Each failure shows its own
	 * toast. When all pass, the item, playlist folder and type go to SetRingtoneService, whose
	 * reply goes to SetRingtoneReceiver.
	 */
	private void setRingtone(int trackIndex, int type) {
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
	            if (audioItem != null) {
	            	if (audioItem.getTrackType().isLiveStream()) {
	            		Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();	            		
	            	} else {
		            	TelephonyManager telephonyManager =
		            	       (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	            	   // The device counts as a phone unless a TelephonyManager exists and reports
	            	   // PHONE_TYPE_NONE. Only the ringtone type is refused on such devices.
	            	   boolean isPhone = !(telephonyManager != null
	            			   && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
	            	   if (!isPhone && type == RingtoneManager.TYPE_RINGTONE) {
	            		   Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	            	   } else {
	            		   Intent intent = new Intent(this, SetRingtoneService.class);
	       				   intent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.AUDIO_ITEM", audioItem);
	       				   intent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
	       				intent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_TYPE", type);
	       				this.startService(intent);
	            	   }
	            	}
	            } else {
	               Toast.makeText(this, R.string.error_could_not_get_selected_item,
	            		   Toast.LENGTH_LONG).show();
	            }
			} else {
				Toast.makeText(this, R.string.error_no_attached_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The first call creates the adapter with the current cache service, which may still be null.
	 * Later calls swap in the new playlist, and the status source when the service is bound. The
	 * scroll position saved by saveListState is then restored; with nothing saved it is index 0,
	 * offset 0, the top of the list.
	 */
	final void refreshList(ListView listView) {
		if (listView != null) {
            if (getListAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(
						this, playlist, audioCacheService, R.layout.podcast_list_row_podcast6523);
				setListAdapter(adapter);
            }
            else
            {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						adapter.setStatusSource(audioCacheService);
					}
				}
            }
			
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				// Restore the saved scroll position.
				int listIndex = preferences.getInt("listIndex", 0);
				int listTop = preferences.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
		}
	}

	/**
	 * Builds an empty playlist carrying only the name and settings, and sends it with the four
	 * resource-array ids so the manager can fill it. SAVE_AFTER_EXPANDING means the
	 * PLAYLIST_EXPANDED handler does not save it again. The spinner shows until that broadcast or
	 * an ERROR_EXPANDING status hides it.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev232445.app294309.Podcast6523.PlaylistManager.action.EXPAND", null, this, Podcast6523_PlaylistManager.class);
		Playlist construct =
				new PlaylistBuilder(this).setName("Podcast6523/podcast_playlist_294309_232445_6523").setExpandMode(ExpandMode.MANUAL).setPlayOrder(getOrderMode())
				.setRepeatMode(RepeatMode.OFF).setItemClass("com.mivorio.dev232445.app294309.Podcast6523_Episode").build();
		if (construct != null)
		{
			intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST",
					construct);
			intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast6523_track_files);
			intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast6523_track_titles);
			intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast6523_track_descriptions);
    		intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast6523_track_types);
			intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", "Podcast6523_playlist.json");
			intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, "Unable to expand playlist.",
					Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	/**
	 * Stores the first visible row and its top edge in pixels. For example, row 5 scrolled 20 px
	 * above the list gives listIndex 5 and listTop -20, which setSelectionFromTop later restores
	 * exactly. The playlist's state name and current index are stored too.
	 */
	private void saveListState() {
		final ListView listView = getListView();
		final int listIndex = listView.getFirstVisiblePosition();
		View firstView = listView.getChildAt(0);
		final int listTop = (firstView == null ? 0 : firstView.getTop());

		final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);

				if (playlist != null) {
					editor.putString("playerState", playlist.getState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * The local starts as SEQUENTIAL, so that value is returned. The fallbacks to the playlist's
	 * or the service's order run only when order is null.
	 */
	final PlayOrder getOrderMode() {
		PlayOrder order = PlayOrder.SEQUENTIAL;
		if (order == null) {
			if (playlist != null) {
				order = playlist.getPlayOrder();
			} else if (audioService != null) {
				order = audioService.getPlayOrder();
			} else {
				order = PlayOrder.SEQUENTIAL;
			}
		}

		return order;
	}

	/**
	 * The view is looked up once and cached; onStop leaves this field alone.
	 */
	void setCurrentTime(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current); 
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Hands a new playlist to the service while keeping the service's current track. If the
	 * service's old list does not match the new one, nothing is handed over. Otherwise the old
	 * current index is used, or the service's current item is found in the new list by item and
	 * then by URI. The index is applied only if it is valid, the service's playback state is
	 * copied, and the list is set and prepared.
	 */
	void bindPlaylist(Playlist list) {
		if (audioService != null && list != null) {
			final Playlist oldList = audioService.getPlaylist(); 
			if (oldList != null) {
				// If they are already the same, do not rebind.
				if (oldList != playlist) {
					// Only propagate the track index when the service plays from the new list.
					if (!(oldList.matches(list))) {
						return;
					}

					int trackIndex = oldList.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.isSameItem(oldList.getItem(trackIndex), audioService.getCurrentItem())) { 
						// Find the track the service is playing in the new list.
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							trackIndex = list.indexOf(audioItem);
							if (trackIndex == -1)
							{
								// Try to get the track by the same URI.
								trackIndex = list.indexOfUri(audioItem.getUri());
							}
						} else {
							trackIndex = -1;
						}
					}
					if (list.isValidIndex(trackIndex)) { 
						list.setCurrentIndex(trackIndex);
					}
				}
				
				// Either the lists are equal or the selected track has been propagated to the new list.
				list.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(list);
			audioService.prepare();
		}
	}

	/**
	 * Keeps the text in statusText so it is saved in the bundle and restored by onCreate even
	 * while the view is missing.
	 */
	void setTrackTitle(String message) {
		statusText = message;
		
    	if (trackTitleView == null) {
    		trackTitleView = (TextView) findViewById(R.id.track_title);
    	}
		if (trackTitleView != null) {
			trackTitleView.setText(message);
		}
	}

	/**
	 * Broadcast receiver for updates from the audio cache service.
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
		final Podcast6523 activity; 

		public AudioCacheServiceReceiver(Podcast6523 activity) {
			this.activity = activity;
		}
	
		/**
		 * STATUS_CHANGE redraws the rows. DOWNLOADED or ALREADY_IN_CACHE for a URI in this
		 * playlist starts playback only when the AUTOPLAY extra is true. DELETED shows a toast for
		 * a track in this playlist, and LOADED for this activity's cache file refreshes the cache
		 * and redraws. CANCELLED and ERROR have no effect.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				BaseAdapter adapter = ((BaseAdapter)activity.getListAdapter());
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");

				if (fileUri != null && fileUri.length() > 0) {
					int trackIndex = -1;
					if (activity.playlist != null) {
						trackIndex = activity.playlist.indexOfUri(fileUri);
					}
					// The downloaded track is in this playlist, so it may need to be played.
					if (trackIndex != -1) {
						// Autoplay it if requested.
						if (intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false))
						{
							if (activity.audioService != null) {
					            activity.audioService.setPlaylist(activity.playlist);
					            activity.audioService.prepare();
				            	activity.audioService.setAutoPlay(true);
							} 
						
							// The play request is sent even when the service is unbound, and
							// bindPlaybackService then connects the activity to it. The same
							// PLAYER_TYPE value as the other play requests is used.
							Intent pintent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, activity, AudioService.class);
							pintent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
							pintent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
							activity.startService(pintent);
							activity.bindPlaybackService();
						}
					}
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0) {
					if (activity.playlist != null) {
						int trackIndex = activity.playlist.indexOfUri(fileUri);
						if (trackIndex != -1) {
							Toast.makeText(activity, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if (!"com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action) &&
					!"com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {
				if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
					String fileName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
					if (fileName != null && fileName.equals("Podcast6523_cache.dat")) {
						activity.refreshCache();
						final BaseAdapter adapter = ((BaseAdapter) activity.getListAdapter());
						if (adapter != null) {
							// This triggers a GetView on the visible items of the list.
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Broadcast receiver for updates from the audio service.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
		final Podcast6523 activity; 

		public AudioServiceReceiver(Podcast6523 activity) {
			this.activity = activity;			}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (activity.isPlayingThisPlaylist()) {
				if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action))
				{
					String state = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
					int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
					BaseAdapter adapter = ((BaseAdapter)activity.getListAdapter());
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) 
				{
					// progressSeekBar is set to null in onStop, so position updates are dropped
					// while the activity is stopped.
					if (activity.progressSeekBar != null) {
						int seekPosition = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
						activity.progressSeekBar.setProgress(seekPosition);
						activity.setCurrentTime(FormatUtils.formatDurationMillis(seekPosition));
					}
				} else if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) 
				{
					// Nothing to update for a new now-playing text.
				} else if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) 
				{
					// Nothing to update for a track change.
				} else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) 
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						activity.setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Broadcast receiver for updates from the playlist manager (usually a service).
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver {
		final Podcast6523 activity; 

		public PlaylistManagerReceiver(Podcast6523 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev232445.app294309.Podcast6523.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean startedFromThis = (activity.audioService != null && (activity.audioService.getPlaylist() == null ||
						activity.audioService.getPlaylist().matches(activity.playlist)));

				RepeatMode repeatModeUsed = RepeatMode.valueOf(context.getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));

				PlayOrder playOrderUsed = activity.getOrderMode();

				Playlist loadedPlaylist = (Playlist) intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST"); 
				if (loadedPlaylist != null) {
					// Replace the existing playlist with the loaded one.
					activity.playlist = loadedPlaylist;
				
			        // Start with the current repeat mode, play order.
			        activity.playlist.setRepeatMode(repeatModeUsed);
			        activity.playlist.setPlayOrder(playOrderUsed);

					activity.bindPlaylist(activity.playlist);

					// Refresh the adapter list
					activity.refreshList(activity.getListView());

					// Save the loaded playlist.
					activity.savePlaylist();
				
					if (startedFromThis) {
			            activity.audioService.setPlaylist(activity.playlist);
			            activity.audioService.prepare();
					}
					activity.invalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev232445.app294309.Podcast6523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist, expand it.
				activity.expandPlaylist();
			} else if ("com.mivorio.dev232445.app294309.Podcast6523.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean startedFromThis = (activity.audioService != null && (activity.audioService.getPlaylist() == null ||
						activity.audioService.getPlaylist().matches(activity.playlist)));

				RepeatMode repeatModeUsed = RepeatMode.valueOf(context.getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));

				PlayOrder playOrderUsed = activity.getOrderMode();

				Playlist expandedPlaylist = (Playlist) intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST"); 
				if (expandedPlaylist != null) {
					// Replace the existing playlist with the expanded version.
					activity.playlist = expandedPlaylist;
				
					// Set repeat mode, play order
					activity.playlist.setRepeatMode(repeatModeUsed);
			        activity.playlist.setPlayOrder(playOrderUsed);

					activity.bindPlaylist(activity.playlist);

					// Refresh the adapter list
					activity.refreshList(activity.getListView());
				
					if (startedFromThis) {
			            activity.audioService.setPlaylist(activity.playlist);
			            activity.audioService.prepare();
					}
					activity.invalidateOptionsMenu();
				}

				// Runs even when the broadcast carried no playlist, so the spinner never stays up
				// after an expand finishes.
				activity.hideRefreshProgress();
			} else if ("com.mivorio.dev232445.app294309.Podcast6523.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once the playlist is saved.
			} else if ("com.mivorio.dev232445.app294309.Podcast6523.PlaylistManager.broadcast.ERROR".equals(action)) 
			{
				String status = intent.getStringExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS");
				if (status != null) {
					// LoadState.valueOf throws IllegalArgumentException for a status that is not a
					// constant name. Only ERROR_EXPANDING changes anything here: it stops the
					// spinner.
					LoadState state = LoadState.valueOf(status);
					switch (state)
					{
					case ERROR_EXPANDING:
						activity.hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Broadcast receiver for updates from the ringtone service.
	 */
	public static class SetRingtoneReceiver extends BroadcastReceiver {
		final Podcast6523 activity; 

			public SetRingtoneReceiver(Podcast6523 activity) {
				this.activity = activity;
			}
	
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if ("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_SET".equals(action)) {
					// Nothing to do once the ringtone is set.
				} else if ("com.mivorio.dev232445.app294309.SetRingtoneService.ERROR".equals(action)) 
				{
					// Errors are not shown here.
				}
			}
		}
}
