/*
 * Shows one podcast playlist as a list and lets the user play, pause, stop, rewind, download,
 * delete, share or set episodes as sounds, and view a track's metadata. The playlist comes either
 * from the resource arrays or, when it is expandable, from a playlist manager service that loads
 * or expands it and sends it back by broadcast. Playback goes to a bound AudioService, through
 * direct calls and start intents, and per-episode cache and download state comes from a bound
 * AudioCacheService. onStart binds both services and registers four receivers, and onStop releases
 * them all. List scroll position and repeat mode are kept in shared preferences, and the
 * track-info dialog state is kept in the instance bundle.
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

public class Podcast6525
		extends SherlockListActivity
		implements View.OnClickListener {

	/**
	 * Set in onCreate from the track types and files arrays. It decides whether the playlist goes
	 * through the manager service (load, expand, save in onStop) or is built from resources at
	 * once.
	 */
	private boolean playlistIsExpandable;
	/**
	 * True from onRetainNonConfigurationInstance until the next onPause, which resets it.
	 */
	private boolean configChanging;
	/**
	 * Added to a list position to get the playlist index. The context menu, context item and list
	 * click handlers all use this same conversion.
	 */
	private int playlistOffset;
	/**
	 * Holds the list view's saved state between onRestoreInstanceState and onResume. It is applied
	 * there once and then cleared.
	 */
	private Parcelable listState;
	/**
	 * The refresh action item. It is non-null only after onCreateOptionsMenu has kept it, which
	 * happens only when needRefreshAction is set.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that a refresh spinner was requested before the refresh item existed, so
	 * onCreateOptionsMenu can show it later. It is kept across recreation under
	 * "StartProgressWhenActionReady".
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh item. It is true only for expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * Track-info dialog state. It is restored in onCreate and saved in onSaveInstanceState so the
	 * dialog's content survives recreation. onPrepareDialog fills dialog 2 from these strings only
	 * while showingTrackInfo is true.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	AudioItem trackInfoItem;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	CacheStore stateListener;

	private View trackInfoView;
	/**
	 * The running metadata task started by onPrepareDialog(3). It is kept so onDestroy can cancel
	 * it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Created when the cache service reports its cache file loaded. It is kept so onStop can
	 * cancel it.
	 */
	Podcast6525CacheLoadTask cacheLoadTask;
	Playlist playlist;
	TextView timeView;
	SeekBar progressBar;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	private String statusText;
	AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Bound and bind-requested flags for the cache service. The requested flag stops a second
	 * bindService before the connection reports back, and onStop resets both after unbinding so
	 * the next onStart binds again.
	 */
	boolean audioCacheBound;
	private boolean audioCacheBindRequested;
	AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * -1 means the theme is not resolved yet. onCreate looks it up once and reuses it for the
	 * action bar, the menu and share fallback text.
	 */
	int themeId = -1;
	private PlayMode playbackSource = PlayMode.STREAM;
	/**
	 * One reusable Toast for repeat-mode messages. Repeated taps replace its text instead of
	 * queueing new toasts.
	 */
	private Toast toast = null;
	boolean audioServiceBound = false;
	private boolean audioServiceBindRequested = false;
	/**
	 * Gates for the ringtone, notification, alarm and share context actions. The handler still
	 * reports the item as handled when a gate is closed.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = false;
	boolean trackInfoPending = false;

	/**
	 * Created on the UI thread with the activity, so runnables posted from onPrepareDialog run on
	 * the main thread after the current call returns.
	 */
	private final Handler handler = new Handler();

	private ServiceConnection audioServiceConnection = new AudioServiceConnection4(this);

	private ServiceConnection cacheServiceConnection = new AudioCacheServiceConnection(this);

	private ProgressSpinner callbackHolder = new ProgressSpinner(new ServiceStateCallback(this));

	Runnable refreshRunnable = new StartupRunnable(this);

	/**
	 * Builds the "listening to" line for an item: the title, an optional bracket of artist, album
	 * and formatted date joined by ", ", and then the URI. For example, title "T", artist "A",
	 * album "B", no date and URI "u" give "<listening_to> T (A, B) u". With no title it falls back
	 * to "<listening_to> u". A null item, or one with neither title nor URI, gives "".
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String listeningTo = getString(R.string.listening_to);
			String trackTitle = item.getTitle();
			if (trackTitle == null || trackTitle.length() <= 0) {
				String streamName = item.getUri();
				if (streamName != null && streamName.length() > 0) {
					nowPlaying = listeningTo + " " + item.getUri();
				}
			} else {
				nowPlaying = listeningTo + " " + trackTitle;
				final String trackArtist = item.getArtist();
				final String trackAlbum = item.getAlbum();
				final String trackYear = item.getDate();
				boolean haveArtist = (trackArtist != null && trackArtist.length() > 0);
				boolean haveAlbum = (trackAlbum != null && trackAlbum.length() > 0);
				boolean haveYear = (trackYear != null && trackYear.length() > 0);

				// The bracket is opened only when at least one part exists, so empty "()" never
				// appears. The first present part has no leading comma.
				if (haveArtist || haveAlbum || haveYear) {
					nowPlaying += " (";
					if (haveArtist) {
						nowPlaying += trackArtist;
						if (haveAlbum) {
							nowPlaying += ", " + trackAlbum;
						}
						if (haveYear) {
							nowPlaying += ", " + DateUtils.formatDateTime(
									this, DateParser.parse(trackYear).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else if (haveAlbum) {
						nowPlaying += trackAlbum;
						if (haveYear) {
							nowPlaying += ", " + DateUtils.formatDateTime(
									this, DateParser.parse(trackYear).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else if (haveYear) {
						nowPlaying += DateUtils.formatDateTime(
								this, DateParser.parse(trackYear).getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
					}
					nowPlaying += ")";
				}
				// Always true at this point, because nowPlaying already starts with the
				// listening-to text. So a space always separates the text from the URI.
				if (nowPlaying.length() > 0) {
					nowPlaying += " ";
				}
				nowPlaying += item.getUri();
			}
		}
		return nowPlaying;
	}

	/**
	 * Checks in this order and stops at the first failure, showing a toast: external storage
	 * mounted, playlist attached, index valid and item present, item not a live stream, and a
	 * phone present when the type is a ringtone. The work itself runs in SetRingtoneService, and
	 * its result comes back through SetRingtoneReceiver. ringtoneType must be one of the three
	 * RingtoneManager types, because the error toasts pass it to getRingtoneTypeName, which throws
	 * otherwise.
	 */
	private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
		String sd = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(sd)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		} else {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.getTrackType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// A missing TelephonyManager counts as having a phone. Only
						// PHONE_TYPE_NONE blocks ringtones, and notification and alarm sounds are
						// still allowed on such devices.
						boolean hasPhone = !(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
						if (!hasPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// The service receives the item, the playlist folder (so it can find
							// the file) and the sound type.
							Intent setDefaultRingtoneIntent = new Intent(this, SetRingtoneService.class);
							setDefaultRingtoneIntent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.AUDIO_ITEM", item);
							setDefaultRingtoneIntent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							setDefaultRingtoneIntent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(setDefaultRingtoneIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The service gets this playlist and is prepared before the play intent, so
					// the index in the intent refers to this playlist. With no playlist, index 0
					// is sent.
					audioService.setPlaylist(playlist);
					audioService.prepare();
					Intent playIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
					startService(playIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// When the service is already playing this playlist, the step goes to it by
				// intent. Otherwise only the local current index moves and the list is redrawn to
				// show the new cursor.
				if (isPlayingFromPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingFromPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.advance(ExpandMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				PlayOrder currentOrder = getShuffleMode();
				PlayOrder newOrder = PlayOrder.SEQUENTIAL;
				if (currentOrder == PlayOrder.SEQUENTIAL) {
					newOrder = PlayOrder.SHUFFLE;
				} else {
					newOrder = PlayOrder.SEQUENTIAL;
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. The current mode is read from the
				// shared preferences file that setRepeatMode writes, with OFF as the default.
				// RepeatMode.valueOf throws if the stored name is not a constant; setRepeatMode
				// only ever stores name() values.
				RepeatMode currentMode = RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity",
						Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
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
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist and cache
	 * service. It then restores the scroll position that savePlaybackState stored: "listIndex" is
	 * the first visible row, and "listTop" is its pixel offset. Both default to 0.
	 */
	void refreshPlaylistList(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, cacheService,
						R.layout.podcast_list_row_podcast6525));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					// Only a non-null cache service is set here. onStop clears the status source
					// separately.
					if (cacheService != null) {
						adapter.setStatusSource(cacheService);
					}
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
		}
	}

	/**
	 * Asks the playlist manager to expand the playlist from the four resource arrays. It sends a
	 * playlist that carries only name, modes and item class, and the result comes back as
	 * PLAYLIST_EXPANDED or ERROR. SAVE_AFTER_EXPANDING asks the manager to write the result to the
	 * same JSON file that LOAD reads.
	 */
	final void expandPlaylist() {
		Intent expandPlaylistIntent = new Intent(
				"com.mivorio.dev232445.app294309.Podcast6525.PlaylistManager.action.EXPAND",
				null, this, Podcast6525_PlaylistManager.class);
		ExpandMode expandMode = ExpandMode.MANUAL;
		PlayOrder order = getShuffleMode();
		RepeatMode repeat = RepeatMode.OFF;
		Playlist newPlaylist = new PlaylistBuilder(this)
				.setName("Podcast6525/podcast_playlist_294309_232445_6525")
				.setExpandMode(expandMode)
				.setPlayOrder(order)
				.setRepeatMode(repeat)
				.setItemClass("com.mivorio.dev232445.app294309.Podcast6525_Episode")
				.build();
		if (newPlaylist != null) {
			expandPlaylistIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST", newPlaylist);
			expandPlaylistIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast6525_track_files);
			expandPlaylistIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast6525_track_titles);
			expandPlaylistIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast6525_track_descriptions);
			expandPlaylistIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast6525_track_types);
			expandPlaylistIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", "Podcast6525_playlist.json");
			expandPlaylistIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(expandPlaylistIntent);
			// Starts the refresh spinner. PlaylistManagerReceiver hides it on PLAYLIST_EXPANDED or
			// on ERROR_EXPANDING.
			showRefreshProgress();
		} else {
			int duration = Toast.LENGTH_LONG;
			Toast.makeText(this, "Unable to expand playlist.", duration).show();
			// On failure, the list is redrawn with whatever playlist is already held.
			refreshPlaylistList(getListView());
		}
	}

	/**
	 * Applies the mode to the service and to the local playlist, then persists it under
	 * "REPEAT_MODE". commit() writes synchronously, so the onClick toggle and
	 * PlaylistManagerReceiver read the new value at once. A null or empty message shows no toast,
	 * which the options menu path uses.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0) {
			if (toastMsg != null && toastMsg.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(toastMsg);
					toast.show();
				}
			}
		}
	}

	/**
	 * Keeps the text in statusText so onSaveInstanceState can restore it. The view is looked up
	 * lazily, and playTrackAt and onStop null it to force a fresh lookup.
	 */
	void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	// True when the cache service holds a file on disk for this uri.
	boolean isDownloaded(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * Sets the playlist's current index first, so the playlist handed to the service already
	 * points at the chosen track. It then starts playback by intent with auto-play on.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem item = (AudioItem) getListAdapter().getItem(trackIndex);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.prepare();
				audioService.setAutoPlay(true);
				Intent playIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
				// The cache service stores a resume position per URI. Only a non-negative value is
				// sent as SEEK_TO, so a track rewound to 0 starts from 0.
				if (cacheService != null) {
					int seekTo = cacheService.getInt(item.getUri());
					if (seekTo >= 0) {
						playIntent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", seekTo);
					}
				}
				startService(playIntent);
				trackTitleView = null;
				// Binding with the same play intent lets the activity reach the service that was
				// just started, if it was not yet bound.
				if (!audioServiceBound) {
					audioServiceBindRequested = true;
					bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Gives the localized name for a RingtoneManager type. Any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String typeName = "";
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * The order returned is always PlayOrder.SEQUENTIAL, because the local starts non-null.
	 * expandPlaylist, onCreate and both playlist receivers therefore apply sequential order.
	 */
	final PlayOrder getShuffleMode() {
		PlayOrder playOrder = PlayOrder.SEQUENTIAL;
		if (playOrder == null) {
			if (playlist != null) {
				playOrder = playlist.getPlayOrder();
			} else if (audioService != null) {
				playOrder = audioService.getPlayOrder();
			} else {
				playOrder = PlayOrder.SEQUENTIAL;
			}
		}
		return playOrder;
	}

	/**
	 * Stores the list's scroll position and the playlist's state and current index in this
	 * activity's private preferences. The top child's getTop() is negative when that row is partly
	 * scrolled off, and it is 0 when the list has no children. It is called from onPause and
	 * before a refresh, so refreshPlaylistList can restore the position after the list is rebuilt.
	 */
	private void savePlaybackState() {
		int lastIndex = getListView().getFirstVisiblePosition();

		View topView = getListView().getChildAt(0);
		int lastOffset = (topView == null ? 0 : topView.getTop());
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", lastIndex);
				editor.putInt("listTop", lastOffset);
				if (playlist != null) {
					editor.putString("playerState", playlist.getState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True only when both the service and the playlist exist and the playlist matches the one the
	 * service holds. It decides whether controls go to the service or only move the local cursor.
	 */
	final boolean isPlayingFromPlaylist() {
		boolean isPlayingFromList = false;
		if (audioService != null) {
			if (playlist != null) {
				if (playlist.matches(audioService.getPlaylist())) {
					isPlayingFromList = true;
				}
			}
		}
		return isPlayingFromList;
	}

	/**
	 * Chooses the share text in this order: the active service's now-playing text plus the current
	 * item's URI; else the playlist's current item through buildNowPlayingText; else "listening
	 * to" plus the theme name. A now-playing text equal to the no_track string is ignored.
	 */
	private Intent buildShareIntent() {
		String message = "";
		if (audioService != null && audioService.isActive()) {
			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0) {
				if (!trackTitle.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to) + " " + trackTitle;
				}
			}
			AudioItem nowPlaying = audioService.getCurrentItem();
			if (nowPlaying != null) {
				if (message.length() > 0) {
					message += " ";
				}
				message += nowPlaying.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			AudioItem nowPlaying = playlist.getCurrentItem();
			message = buildNowPlayingText(nowPlaying);
		}
		if (message.length() == 0) {
			String themeName = ThemeHelper.getThemeName(this, themeId);
			message = getString(R.string.listening_to) + " " + themeName;
		}
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, message);
		return sendIntent;
	}

	/**
	 * Shows the spinner in the refresh item if it exists. Otherwise it sets progressPending so
	 * onCreateOptionsMenu shows it once the menu is built.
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
	 * Clears both the spinner and the pending flag, so a spinner requested before the menu existed
	 * is not shown later either.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * Asks the manager to write the current playlist to the same JSON file that onCreate loads
	 * from.
	 */
	final void savePlaylist() {
		Intent savePlaylistIntent = new Intent(
				"com.mivorio.dev232445.app294309.Podcast6525.PlaylistManager.action.SAVE",
				null, this, Podcast6525_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", "Podcast6525_playlist.json");
		savePlaylistIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST", playlist);
		startService(savePlaylistIntent);
	}

	/**
	 * Binds at most once per start cycle: the requested flag blocks repeats until the connection
	 * is made, and onStop resets both flags. It is called from onStart and after a download
	 * finishes that should auto-play.
	 */
	final void bindAudioService() {
		if (!audioServiceBound && !audioServiceBindRequested) {
			audioServiceBindRequested = true;
			Intent bindIntent = new Intent(
					"com.mivorio.dev232445.app294309.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
			bindService(bindIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		if (itemId != -1) {
			int trackIndex = itemId + playlistOffset;
			int groupId = item.getGroupId();
			Intent intent;
			switch (groupId) {
				case 1:
					if (ringtoneAllowed) {
						setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
					}
					handled = true;
					break;
				case 2:
					if (notificationAllowed) {
						setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
					handled = true;
					break;
				case 3:
					if (alarmAllowed) {
						setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
					}
					handled = true;
					break;
				case 4:
					if (shareAllowed) {
						intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								// Uses the same text as buildNowPlayingText, with the theme-name
								// fallback from buildShareIntent when the item has neither title
								// nor URI.
								String message = buildNowPlayingText(audioItem);

								if (message.length() == 0) {
									String themeName = ThemeHelper.getThemeName(this, themeId);
									message = getString(R.string.listening_to) + " " + themeName;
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
					handled = true;
					break;
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (audioItem.getTrackType().isLiveStream()) {
								// Stores the item and shows progress dialog 3. onPrepareDialog(3)
								// then starts the metadata task for trackInfoItem.
								trackInfoItem = audioItem;
								showDialog(3);
							} else {
								trackInfoItem = audioItem;
								showDialog(3);
							}
						}
					}
					handled = true;
					break;
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							// Only downloadable, non-live items are queued. When the cache service
							// is bound it is called directly; otherwise a DOWNLOAD intent starts
							// the service with the same URI and auto-play flag.
							// AudioCacheServiceReceiver plays the file on DOWNLOADED when the
							// auto-play flag is set.
							if (audioItem.isDownloadable()) {
								if (!audioItem.getTrackType().isLiveStream()) {
									if (cacheService != null) {
										cacheService.download(audioItem.getUri(), false, true);
									} else {
										Intent downloadIntent = new Intent(
												"com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD",
												null, this, AudioCacheService.class);
										downloadIntent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", audioItem.getUri());
										downloadIntent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", true);
										startService(downloadIntent);
									}
								}
							}
						}
					}
					handled = true;
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (audioItem.isDownloadable()) {
								if (!audioItem.getTrackType().isLiveStream()) {
									if (cacheService != null) {
										cacheService.download(audioItem.getUri(), false, false);
									} else {
										Intent downloadIntent = new Intent(
												"com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD",
												null, this, AudioCacheService.class);
										downloadIntent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", audioItem.getUri());
										downloadIntent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
										startService(downloadIntent);
									}
								}
							}
						}
					}
					handled = true;
					break;
				case 13:
					if (playlist != null) {
						if (cacheService != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								cacheService.cancelDownload(audioItem.getUri());
							}
						}
					}
					handled = true;
					break;
				case 14:
					playTrackAt(trackIndex);
					handled = true;
					break;
				case 15:
					playTrackAt(trackIndex);
					handled = true;
					break;
				case 16:
					// Pause and stop act only when the chosen row is the current track of the
					// playlist the service is playing. Otherwise nothing is sent.
					if (audioService != null && playlist != null) {
						boolean updated = false;
						if (playlist.matches(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(trackIndex)) {
								updated = true;
							}
						}
						if (updated) {
							audioService.prepare();
							audioService.setAutoPlay(true);
							Intent pauseIntent = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					handled = true;
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean updated = false;
						if (playlist.matches(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(trackIndex)) {
								updated = true;
							}
						}
						if (updated) {
							audioService.prepare();
							audioService.setAutoPlay(true);
							Intent stopIntent = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					handled = true;
					break;
				case 18:
					if (audioService != null && playlist != null) {
						boolean updated = false;
						if (playlist.matches(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(trackIndex)) {
								updated = true;
							}
						}
						// For the playing track, the service seeks to 0 and the stored resume
						// position is reset. For any other track only the stored position is
						// reset, so the next playTrackAt sends SEEK_TO 0. Either way the list is
						// redrawn to show the change.
						if (updated) {
							audioService.prepare();
							audioService.setAutoPlay(true);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.putInt(playlist.getUri(trackIndex), 0);
							}
							updated = true;
						} else if (cacheService != null) {
							cacheService.putInt(playlist.getUri(trackIndex), 0);
							updated = true;
						}
						if (updated) {
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							// Deletes the cached file directly when the service is bound, or else
							// through a DELETE intent. The DELETED broadcast then triggers a toast
							// if the URI is in this playlist.
							if (cacheService != null) {
								cacheService.deleteItem(audioItem.getUri());
							} else {
								intent = new Intent(
										"com.mivorio.dev232445.app294309.AudioCache.action.DELETE",
										null, this, AudioCacheService.class);
								intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", audioItem.getUri());
								startService(intent);
							}
						}
					}
					handled = true;
					break;
			}
		}
		// Items in handled groups return true even when a gate or null check skipped the action,
		// so they never reach super.
		return (handled ? true : super.onContextItemSelected(item));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		if (themeId == -1) {
			themeId = ThemeHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setHomeEnabled(actionBar, false);
			ThemeHelper.applyActionBarTheme(actionBar, themeId);
		}
		ListView listView = getListView();
		registerForContextMenu(listView);
		View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null) {
			// A grey overlay with alpha 0x7F, about half transparent, drawn over the background.
			frostingView.setBackgroundColor(0x7F333333);
		}
		boolean hasTrackInfo = false;
		// The restored trackInfoItem marks a metadata request that was still running. It forces a
		// fresh load (max age 0) below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				hasTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		if (!Podcast6525_PlaylistManager.isLoading(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast6525_track_types,
					R.array.Podcast6525_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// The saved playlist file may be up to one day old (86400 × 1000 = 86,400,000 ms)
				// before the manager reloads it. It is 0 while a track-info dialog is shown or
				// pending. PLAYLIST_LOADED or PLAYLIST_NOT_LOADED comes back to
				// PlaylistManagerReceiver.
				long maxAgeMillisecs = 0;
				if (!showingTrackInfo) {
					if (!hasTrackInfo) {
						maxAgeMillisecs = 86400 * 1000;
					}
				}
				Intent refreshIntent = new Intent(
						"com.mivorio.dev232445.app294309.Podcast6525.PlaylistManager.action.LOAD",
						null, this, Podcast6525_PlaylistManager.class);
				refreshIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", "Podcast6525_playlist.json");
				refreshIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
				startService(refreshIntent);
			} else {
				// The non-expandable path: the whole list comes from the four resource arrays, so
				// no manager round trip and no refresh action are needed.
				playlist = new PlaylistBuilder(this)
						.setName("Podcast6525/podcast_playlist_294309_232445_6525")
						.setResources(this, R.array.Podcast6525_track_files,
								R.array.Podcast6525_track_titles,
								R.array.Podcast6525_track_descriptions,
								R.array.Podcast6525_track_types)
						.setExpandMode(ExpandMode.MANUAL)
						.setPlayOrder(getShuffleMode())
						.setRepeatMode(RepeatMode.OFF)
						.setItemClass("com.mivorio.dev232445.app294309.Podcast6525_Episode")
						.build();
				refreshPlaylistList(listView);
			}
		} else {
			// When the manager is already working and there is no saved state, the flags are
			// recomputed. With saved state, the values restored above are kept.
			if (savedInstanceState == null) {
				boolean expandable = Playlist.isExpandable(this, R.array.Podcast6525_track_types,
						R.array.Podcast6525_track_files);
				playlistIsExpandable = expandable;
				needRefreshAction = expandable;
			}
			if (Podcast6525_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Lets the hardware volume keys adjust music volume while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
		AnalyticsHelper.init(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position;
		int trackIndex = position + playlistOffset;
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				AudioItem audioItem = null;
				audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.getTitle());
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (cacheService != null) {
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.isLocalFile()
							&& !cacheService.isLoaded(audioItem.getUri())) {
						// Download options appear only when the cache has not queued, downloaded,
						// or started downloading or playing the file. "Download and play" is also
						// left out while the item is streaming.
						boolean notInCache = false;
						String fileName = audioItem.getUri();
						CacheState state;
						if (cacheService != null) {
							state = cacheService.getState(fileName);
							if (state != CacheState.QUEUED
									&& state != CacheState.DOWNLOADING
									&& state != CacheState.DOWNLOADED
									&& state != CacheState.PLAYING) {
								notInCache = true;
							}
						}
						if (notInCache) {
							boolean isStreaming = false;
							if (cacheService != null) {
								state = cacheService.getState(audioItem.getUri());
								if (state == CacheState.STREAMING) {
									isStreaming = true;
								}
							}
							if (!isStreaming) {
								menu.add(11, info.position, 0, R.string.podcast_context_menu_download_and_play);
							}
							menu.add(12, info.position, 0, R.string.podcast_context_menu_download);
						}
						boolean isDownloading = false;
						if (cacheService != null) {
							state = cacheService.getState(audioItem.getUri());
							if (state == CacheState.DOWNLOADING) {
								isDownloading = true;
							}
						}
						if (isDownloading) {
							menu.add(13, info.position, 0, R.string.podcast_context_menu_cancel_download);
						}
						// Streaming is offered only when the file is not already streaming,
						// downloading, downloaded or playing.
						boolean isAvailableForStreaming = false;
						if (cacheService != null) {
							state = cacheService.getState(audioItem.getUri());
							if (state != CacheState.STREAMING
									&& state != CacheState.DOWNLOADING
									&& state != CacheState.DOWNLOADED
									&& state != CacheState.PLAYING) {
								isAvailableForStreaming = true;
							}
						}
						if (isAvailableForStreaming) {
							menu.add(14, info.position, 0, R.string.podcast_context_menu_stream);
						}
						// isCurrent requires the service to be playing this playlist with this row
						// as its current index. The audioService calls below are reached only when
						// isCurrent is true, so they never run with a null service.
						boolean isCurrent = false;
						if (audioService != null) {
							if (playlist.matches(audioService.getPlaylist())) {
								if (playlist.isCurrentIndex(trackIndex)) {
									isCurrent = true;
								}
							}
						}
						if (isCurrent && audioService.isPlaying()) {
							menu.add(16, info.position, 0, R.string.podcast_context_menu_pause);
						}
						// Rewind for the current track appears only when the service position is
						// past 0. For other rows it appears when the cache holds a resume position
						// above 0.
						if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
							menu.add(17, info.position, 0, R.string.podcast_context_menu_stop);
							if (audioService != null && audioService.getPosition() > 0) {
								menu.add(18, info.position, 0, R.string.podcast_context_menu_rewind);
							}
						} else if (cacheService.getInt(audioItem.getUri()) > 0) {
							menu.add(18, info.position, 0, R.string.podcast_context_menu_rewind);
						}
					} else {
						boolean isCurrent = false;
						if (audioService != null) {
							if (playlist.matches(audioService.getPlaylist())) {
								if (playlist.isCurrentIndex(trackIndex)) {
									isCurrent = true;
								}
							}
						}
						PlaybackState state = playlist.getState();

						// Play is offered for every row except the current track while it is
						// Playing. Pause is offered while Playing or Preparing, and stop is
						// offered in any state but Stopped.
						if (!isCurrent || state != PlaybackState.Playing) {
							menu.add(15, info.position, 0, R.string.podcast_context_menu_play);
						}
						if (isCurrent) {
							if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
								menu.add(16, info.position, 0, R.string.podcast_context_menu_pause);
							}
							if (state != PlaybackState.Stopped) {
								menu.add(17, info.position, 0, R.string.podcast_context_menu_stop);
							}
							if (audioService != null && audioService.getPosition() > 0) {
								menu.add(18, info.position, 0, R.string.podcast_context_menu_rewind);
							}
						} else if (cacheService.getInt(audioItem.getUri()) > 0) {
							menu.add(18, info.position, 0, R.string.podcast_context_menu_rewind);
						}
						// Delete appears only when the cache reports the URI as loaded.
						if (audioItem != null && cacheService.isLoaded(audioItem.getUri())) {
							menu.add(19, info.position, 0, R.string.podcast_context_menu_delete);
						}
					}
				}

				if (shareAllowed) {
					menu.add(4, info.position, 0, R.string.audio_context_menu_share);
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
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				View dialogView = inflater.inflate(R.layout.audio_track_info, null);
				trackInfoView = dialogView;
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(dialogView);
				builder.setPositiveButton(R.string.ok, new TrackInfoOkListener(this));
				builder.setOnCancelListener(new TrackInfoCancelListener(this));
				dialog = builder.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new Podcast6525ProgressCancelListener(this));
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (showShareAction) {
			MenuItem actionMenuItem = menu.findItem(R.id.share);
			if (actionMenuItem != null) {
				// The provider gets the share text built at menu creation time.
				ShareActionProvider provider = (ShareActionProvider) actionMenuItem.getActionProvider();
				provider.setHistoryFileName("share_history.xml");
				Intent shareIntent = buildShareIntent();
				provider.setIntent(shareIntent);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		ThemeHelper.applyMenuTheme(menuInflater, menu, true);
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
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
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		this.audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int trackIndex = position + playlistOffset;
		if (trackIndex >= 0) {
			Intent intent = new Intent(this, Podcast6525_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", trackIndex);
			intent.putExtra("PLAYLIST", playlist);
			startActivity(intent);
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean finish = false;
		switch (item.getItemId()) {
			case R.id.shuffle_mode_on:
				PlayOrder newOrder = PlayOrder.SHUFFLE;
				break;
			case R.id.shuffle_mode_off:
				newOrder = PlayOrder.SEQUENTIAL;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					finish = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					finish = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					finish = true;
				}
				break;
			case R.id.goto_current_track:
				if (playlist != null && audioService != null) {
					boolean haveCurrentTrack = playlist.matches(audioService.getPlaylist());
					int current = playlist.getCurrentIndex();
					if (haveCurrentTrack && current != -1) {
						Intent intent = new Intent(this, Podcast6525_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", current);
						intent.putExtra("PLAYLIST", playlist);
						startActivity(intent);
					} else {
						Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
				}
				finish = true;
				break;
			case R.id.preferences:
				Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
				startActivity(preferencesIntent);
				finish = true;
				break;
			case R.id.share:
				Intent shareIntent = buildShareIntent();
				startActivity(shareIntent);
				finish = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
				finish = true;
				break;
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				finish = true;
				break;
		}
		// Items not handled here are offered to ThemeHelper before the default handling.
		return finish || ThemeHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		ActivityTracker.pauseSession();
		ActivityTracker.onPause(this);
		super.onPause();
		savePlaybackState();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleView.setText(trackInfoTitle);
						} else {
							titleView.setText(getString(R.string.no_title));
						}
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so it runs on a later pass of the UI thread, after the
								// new description text is in place.
								scrollView.post(new ScrollToEndRunnable(this, scrollView));
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			if (trackInfoItem != null) {
				AudioItem item = trackInfoItem;
				if (item != null) {
					if (item.getTrackType().isLiveStream()) {
						trackInfoItem = item;
						RemoteInfoCallback callback = new RemoteInfoCallback(
								this, item);
						RemoteTrackInfoTask trackInfo = new RemoteTrackInfoTask(
								callback);
						trackInfoTask = trackInfo;
						trackInfo.execute(new String[]{item.getUri()});
					} else {
						trackInfoItem = item;
						TrackInfoCallback callback = new TrackInfoCallback(
								this, item);
						if (item.isAsset()) {
							MetadataTask metadataTask = new MetadataTask(callback);
							trackInfoTask = metadataTask;
							try {
								String fileName = item.getUri();
								// Assets stored under the playlist folder are opened as
								// "folder/uri". For example, folder "f" and URI "a.mp3" open
								// "f/a.mp3". An empty or null folder uses the URI alone.
								String folder = (playlist != null ? playlist.getFolder() : null);
								if (folder != null && !"".equals(folder)) {
									fileName = folder + "/" + fileName;
								}
								metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new TrackNotFoundRunnable(this, item));
								}
							}
						} else {
							MetadataLoadTask metadataLoadTask = new MetadataLoadTask(callback);
							trackInfoTask = metadataLoadTask;
							metadataLoadTask.execute(new String[]{item.getUri()});
						}
					}
				}
			} else {
				// With no item to look up, NoPlaylistRunnable is posted instead.
				if (handler != null) {
					handler.post(new NoPlaylistRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		if (menuItem != null) {
			if (playlist != null && audioService != null) {
				boolean haveCurrentTrack = playlist.matches(audioService.getPlaylist());
				int current = playlist.getCurrentIndex();
				menuItem.setVisible((haveCurrentTrack && current != -1) ? true : false);
			} else {
				menuItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistIsExpandable) {
			ActivityTracker.onRestart();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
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
		// Android calls this during a configuration change, after onStop and before onDestroy, so
		// the flag marks that teardown.
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		// The item is saved only when a request is pending. On recreation, its presence sets
		// hasTrackInfo in onCreate.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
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
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.onStart();
		ActionBar actionBar = getSupportActionBar();
		ThemeHelper.applyActionBarTheme(actionBar, themeId);
		playbackSource = PodcastPreferences.getDefaultPlayMode(this);
		bindAudioService();
		if (!audioCacheBound) {
			if (!audioCacheBindRequested) {
				audioCacheBindRequested = true;
				Intent bindIntent = new Intent(
						"com.mivorio.dev232445.app294309.AudioCache.action.START", null, this, AudioCacheService.class);
				bindService(bindIntent, cacheServiceConnection, BIND_AUTO_CREATE);
			}
		}
		if (cacheServiceReceiver == null) {
			IntentFilter cacheServiceFilter = new IntentFilter("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED");
			cacheServiceFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE");
			cacheServiceFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheServiceFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED");
			cacheServiceFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED");
			cacheServiceFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED");
			cacheServiceFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR");
			cacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver(this);
			if (cacheServiceReceiver != null) {
				registerReceiver(cacheServiceReceiver, cacheServiceFilter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev232445.app294309.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.mivorio.dev232445.app294309.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, setRingtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev232445.app294309.Podcast6525.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev232445.app294309.Podcast6525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev232445.app294309.Podcast6525.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev232445.app294309.Podcast6525.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev232445.app294309.Podcast6525.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistIsExpandable) {
			if (!Podcast6525_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (cacheLoadTask != null) {
			cacheLoadTask.cancel(true);
			cacheLoadTask = null;
		}
		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBindRequested = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
		if (adapter != null) {
			adapter.setStatusSource((CacheStore) null);
		}
		if (audioCacheBound) {
			unbindService(cacheServiceConnection);
			audioCacheBound = false;
			audioCacheBindRequested = false;
		}
		if (cacheServiceReceiver != null) {
			unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		progressBar = null;
		hideRefreshProgress();
		ActivityTracker.onStop();
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService localAudioService = audioService;
	}

	/**
	 * Reacts to cache service broadcasts: it redraws the list on status changes, starts playback
	 * of a finished download that asked for auto-play, shows a toast when a file from this
	 * playlist is deleted, and starts the cache load task when this playlist's cache file has been
	 * read.
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
	        final Podcast6525 activity;

	        public AudioCacheServiceReceiver(Podcast6525 activity) {
	          this.activity = activity;
	        }

	        @Override
	        public void onReceive(Context context, Intent intent) {
		        String action = intent.getAction();
		        /*
		         * Notify the activity that it needs to refresh the
		         * playlist list.
		         */
		        if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			        BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
			        if (adapter != null)
				        adapter.notifyDataSetChanged();
		        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action)
				        || "com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			        String fileName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			        if (fileName != null && fileName.length() > 0) {
				        // indexOfUri gives -1 when the URI is not in this playlist, so downloads
				        // for other playlists are ignored.
				        int trackIndex = -1;
				        if (activity.playlist != null)
					        trackIndex = activity.playlist.indexOfUri(fileName);
				        if (trackIndex != -1) {
					        /*
					         * If the downloaded file was a track selected for playing by
					         * the user, autoplay it.
					         */
					        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
					        if (autoplay) {
						        if (activity.audioService != null) {
							        activity.audioService.setPlaylist(activity.playlist);
							        activity.audioService.prepare();
							        activity.audioService.setAutoPlay(true);
						        }
						        // The PLAY intent starts the service even when it is not bound.
						        // bindAudioService then connects, and it does nothing if a bind is
						        // already in place or requested.
						        Intent autoplayIntent = new Intent(
								        "com.mivorio.dev232445.app294309.audio.action.PLAY", null, activity, AudioService.class);
						        autoplayIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
						        autoplayIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
						        activity.startService(autoplayIntent);
						        activity.bindAudioService();
					        }
				        }
			        }
		        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
			        String fileName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			        if (fileName != null && fileName.length() > 0) {
				        if (activity.playlist != null) {
					        if (activity.playlist.indexOfUri(fileName) != -1) {
						        Toast
								        .makeText(
										        activity,
										        context.getString(R.string.downloaded_file_deleted),
										        Toast.LENGTH_LONG).show();
					        }
				        }
			        }
		        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
			        String fileName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
			        // Only the cache file named "Podcast6525_cache.dat" belongs to this screen.
			        // The task is stored on the activity so onStop can cancel it.
			        if (fileName != null && fileName.equals("Podcast6525_cache.dat")) {
				        activity.cacheLoadTask = new Podcast6525CacheLoadTask(activity);
				        if (activity.cacheLoadTask != null)
					        activity.cacheLoadTask.execute(new Void[0]);
				        BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				        if (adapter != null)
					        adapter.notifyDataSetChanged();
			        }
		        }
	        }

	    }

	/**
	 * Acts on audio service broadcasts only while the service is playing this activity's playlist.
	 * State changes redraw the list, position updates move the seek bar and time label, and errors
	 * replace the track title with the error text.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
			final Podcast6525 activity;

			public AudioServiceReceiver(Podcast6525 activity) {
				this.activity = activity;
			}

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (activity.isPlayingFromPlaylist()) {
					if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
						intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
						intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
						BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
						// Position updates are dropped while progressBar is null; onStop sets it
						// to null. The time view is looked up lazily and shows the position
						// formatted by FormatUtils.
						if (activity.progressBar != null) {
							int position = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
							activity.progressBar.setProgress(position);
							if (activity.timeView == null)
								activity.timeView = (TextView)activity.findViewById(R.id.time_current);
							if (activity.timeView != null)
								activity.timeView.setText(FormatUtils.formatDurationMillis(position));
						}
					} else if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					} else if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
					} else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
						String errorMessage = intent
								.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
						if (errorMessage != null) {
							activity.setTrackTitle(errorMessage);
						}
					}
				}
			}
		}

	/**
	 * Takes the manager's broadcasts. A loaded or expanded playlist replaces the activity's
	 * playlist, gets the stored repeat mode, and is attached to the audio service unless the
	 * service is playing a different playlist. PLAYLIST_NOT_LOADED falls back to expandPlaylist,
	 * and ERROR_EXPANDING stops the spinner.
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver {
	    final Podcast6525 activity;

	    public PlaylistManagerReceiver(Podcast6525 activity) {
	      this.activity = activity;
	    }

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("com.mivorio.dev232445.app294309.Podcast6525.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	            // autoPlay is worked out against the old playlist, before it is replaced. It is
	            // true when the service has no playlist or holds one matching the old playlist.
	            boolean autoPlay = false;
	            if (activity.audioService != null) {
	                if (activity.audioService.getPlaylist() == null
	                        || activity.audioService.getPlaylist().matches(
	                                activity.playlist))
	                    autoPlay = true;
	            }
	            Playlist loadedPlaylist = null;
	            RepeatMode repeatMode = RepeatMode.valueOf(context.getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
	            PlayOrder playOrder = activity.getShuffleMode();
	            loadedPlaylist = (Playlist)intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
	            if (loadedPlaylist != null) {
	                activity.playlist = loadedPlaylist;
	                activity.playlist.setRepeatMode(repeatMode);
	                activity.playlist.setPlayOrder(playOrder);
	                if (activity.audioService != null && activity.playlist != null) {
	                    // The service keeps its own playlist when it plays a different one.
	                    boolean attach = true;
	                    Playlist existingPlaylist = activity.audioService
	                            .getPlaylist();
	                    // When the service holds a different object that matches the new playlist,
	                    // its current track is carried over. The service's current index is kept
	                    // if the item there equals the service's current item. Otherwise the
	                    // current item is looked up in the new playlist, first with indexOf and
	                    // then by URI. For example, if the service is at index 3 but its current
	                    // item is found at 5 in the new list, the new list's current index becomes
	                    // 5. An index that is not found (-1) leaves the current index unchanged.
	                    if (existingPlaylist != null) {
	                        if (existingPlaylist != activity.playlist) {
	                            if (existingPlaylist.matches(activity.playlist)) {
	                                int lastTrackIndex = existingPlaylist.getCurrentIndex();
	                                if (lastTrackIndex == -1
	                                        || !AudioItem.isSameItem(existingPlaylist
	                                                .getItem(lastTrackIndex),
	                                                activity.audioService
	                                                        .getCurrentItem())) {
	                                    lastTrackIndex = -1;
	                                    AudioItem lastTrack = activity.audioService
	                                            .getCurrentItem();
	                                    if (lastTrack != null) {
	                                        lastTrackIndex = activity.playlist
	                                                .indexOf(lastTrack);
	                                        if (lastTrackIndex == -1)
	                                            lastTrackIndex = activity.playlist
	                                                    .indexOfUri(lastTrack.getUri());
	                                    }
	                                }
	                                if (activity.playlist.isValidIndex(lastTrackIndex)) {
	                                    activity.playlist.setCurrentIndex(lastTrackIndex);
	                                }
	                            } else {
	                                attach = false;
	                            }
	                        }
	                        // The playback state is copied only when the service holds a playlist.
	                        // With no service playlist, the new one is attached with its own
	                        // state.
	                        if (attach) {
	                            PlaybackState state = activity.audioService.getState();
	                            activity.playlist.setPlaybackState(state);
	                        }
	                    }
	                    if (attach) {
	                        activity.audioService.setPlaylist(activity.playlist);
	                        activity.audioService.prepare();
	                    }
	                }
	                activity.refreshPlaylistList(activity.getListView());
	                // A freshly loaded playlist is written back right away. The expand path skips
	                // this because its request already asked the manager to save.
	                activity.savePlaylist();
	                if (autoPlay) {
	                    activity.audioService.setPlaylist(activity.playlist);
	                    activity.audioService.prepare();
	                }
	                // Rebuilds the options menu so the "go to current track" visibility reflects
	                // the new playlist.
	                activity.invalidateOptionsMenu();
	            }
	        } else if ("com.mivorio.dev232445.app294309.Podcast6525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	            // No saved playlist could be loaded, so one is built by expanding the resource
	            // arrays.
	            activity.expandPlaylist();
	        } else if ("com.mivorio.dev232445.app294309.Podcast6525.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	            boolean autoPlay = false;
	            if (activity.audioService != null) {
	                if (activity.audioService.getPlaylist() == null
	                        || activity.audioService.getPlaylist().matches(
	                                activity.playlist))
	                    autoPlay = true;
	            }
	            Playlist loadedPlaylist = null;
	            RepeatMode repeatMode = RepeatMode.valueOf(context.getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
	            PlayOrder playOrder = activity.getShuffleMode();
	            loadedPlaylist = (Playlist)intent
	                    .getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
	            if (loadedPlaylist != null) {
	                activity.playlist = loadedPlaylist;
	                activity.playlist.setRepeatMode(repeatMode);
	                activity.playlist.setPlayOrder(playOrder);
	                if (activity.audioService != null
	                        && activity.playlist != null) {
	                    // The service keeps its own playlist when it plays a different one.
	                    boolean attach = true;
	                    Playlist existingPlaylist = activity.audioService
	                            .getPlaylist();
	                    if (existingPlaylist != null) {
	                        if (existingPlaylist != activity.playlist) {
	                            if (existingPlaylist.matches(activity.playlist)) {
	                                int lastTrackIndex = existingPlaylist
	                                        .getCurrentIndex();
	                                if (lastTrackIndex == -1
	                                        || !AudioItem.isSameItem(existingPlaylist
	                                                .getItem(lastTrackIndex),
	                                                activity.audioService
	                                                        .getCurrentItem())) {
	                                    lastTrackIndex = -1;
	                                    AudioItem lastTrack = activity.audioService
	                                            .getCurrentItem();
	                                    if (lastTrack != null) {
	                                        lastTrackIndex = activity.playlist
	                                                .indexOf(lastTrack);
	                                        if (lastTrackIndex == -1)
	                                            lastTrackIndex = activity.playlist
	                                                    .indexOfUri(lastTrack
	                                                            .getUri());
	                                    }
	                                }
	                                if (activity.playlist
	                                        .isValidIndex(lastTrackIndex)) {
	                                    activity.playlist
	                                            .setCurrentIndex(lastTrackIndex);
	                                }
	                            } else {
	                                attach = false;
	                            }
	                        }
	                        if (attach) {
	                            PlaybackState state = activity.audioService
	                                    .getState();
	                            activity.playlist.setPlaybackState(state);
	                        }
	                    }
	                    if (attach) {
	                        activity.audioService.setPlaylist(activity.playlist);
	                        activity.audioService.prepare();
	                    }
	                }
	                activity.refreshPlaylistList(activity.getListView());
	                if (autoPlay) {
	                    activity.audioService.setPlaylist(activity.playlist);
	                    activity.audioService.prepare();
	                }
	                activity.invalidateOptionsMenu();
	            }
	            // The spinner is hidden even when no playlist came with the broadcast.
	            activity.hideRefreshProgress();
	        } else if ("com.mivorio.dev232445.app294309.Podcast6525.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	        } else if ("com.mivorio.dev232445.app294309.Podcast6525.PlaylistManager.broadcast.ERROR".equals(action)) {
	            String statusString = intent
	                    .getStringExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS");
	            if (statusString != null) {
	                // The status extra must be a LoadState constant name; valueOf throws on any
	                // other string. Only ERROR_EXPANDING affects this screen, by stopping the
	                // refresh spinner.
	                LoadState status = LoadState.valueOf(statusString);
	                switch (status) {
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
	 * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts while the activity is
	 * started.
	 */
	public static class SetRingtoneReceiver extends BroadcastReceiver {
	        final Podcast6525 activity;

	        public SetRingtoneReceiver(Podcast6525 activity) {
	          this.activity = activity;
	        }

	        @Override
	        public void onReceive(Context context, Intent intent) {
		        String action = intent.getAction();
		        if ("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_SET".equals(action)) {
		        } else if ("com.mivorio.dev232445.app294309.SetRingtoneService.ERROR".equals(action)) {
		        }
	        }

	    }
}
