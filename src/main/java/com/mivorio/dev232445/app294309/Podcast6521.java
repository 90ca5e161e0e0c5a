/*
 * Lists a podcast's episodes and drives playback, downloads, sharing, ringtone setting and
 * track-info dialogs for them. The playlist is either built at once from bundled resource arrays
 * or, when expandable, requested from Podcast6521_PlaylistManager; PlaylistManagerReceiver then
 * installs it, hands it to AudioService and refreshes the list adapter. onStart binds AudioService
 * and AudioCacheService and registers four receivers, and onStop saves the playlist, unbinds and
 * unregisters, so between those calls the service fields may be null and every use checks them.
 * Most user actions become intents to the services, while list position and repeat mode live in
 * preferences and track-info state survives in the instance-state bundle.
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
import android.widget.ListAdapter;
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
import java.util.Date;
import android.content.BroadcastReceiver;

public class Podcast6521 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * -1 means the theme has not been looked up yet; onCreate fills it from ThemeHelper. It also
	 * picks the theme name used as fallback share text.
	 */
	int themeId = -1;
	
	/**
	 * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode on every start, so this
	 * initial value only holds before the first onStart.
	 */
	private PlayMode sourceType = PlayMode.STREAM;

	SeekBar seekBar;
	TextView currentTimeView;
	private TextView trackTitleView;
	private ImageView artView;
	/**
	 * Last text passed to setTrackTitle; it is saved as "StatusText" in onSaveInstanceState and
	 * pushed back into the title view by onCreate after a restart.
	 */
	private String statusText;
	
	AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * audioCacheBound and audioCacheBinding together keep onStart from binding the cache service
	 * twice: audioCacheBinding is set before bindService, and onStop clears both only after
	 * unbinding.
	 */
	boolean audioCacheBound;
	private boolean audioCacheBinding;
	AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	Playlist playlist;

	/**
	 * ListView state taken in onSaveInstanceState, read back in onRestoreInstanceState and applied
	 * once in onResume, which then nulls it so later resumes do not jump back.
	 */
	private Parcelable listState;
	/**
	 * Added to adapter row positions to get playlist indices in the context-menu and list-click
	 * handlers; menu items store the raw row, so the offset is added exactly once when an item is
	 * chosen.
	 */
	private int listOffset;
	/**
	 * One toast reused by setRepeatMode, so tapping through repeat modes replaces the text instead
	 * of queueing several toasts.
	 */
	private Toast toast = null;

	CacheStore adapterCallback;

	/**
	 * serviceBound means the AudioService connection is held and must be unbound in onStop;
	 * bindPending stops startAudioService and playTrack from issuing a second bind while one is
	 * outstanding.
	 */
	boolean serviceBound = false;
	private boolean bindPending = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = false;
	boolean expandEnabled = false;
	private boolean playlistExpandable;
	/**
	 * Started when the cache service reports its cache file loaded, and cancelled in onStop so it
	 * does not outlive the visible activity.
	 */
	EpisodeCacheSyncTask cacheTask;
	private final Handler handler = new Handler();
	
	/**
	 * Both connections and the progress and update runnables receive this activity, so they can
	 * set audioService, audioCacheService and the bound flags.
	 */
	private ServiceConnection audioServiceConnection = new PlaylistServiceConnection (this);
	private ServiceConnection audioCacheConnection = new StreamCacheServiceConnection (this);
	private ProgressSpinner cacheCallbacks = new ProgressSpinner (new StreamBlinkTask (this));

	Runnable updateRunnable = new StreamProgressTask (this);
	
	/**
	 * Set true in onRetainNonConfigurationInstance, which runs during a configuration change, and
	 * reset to false in onPause.
	 */
	private boolean configChanging;
	/**
	 * Held only while the options menu includes the refresh item; showProgress and hideProgress
	 * swap its action view for a spinner.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a progress request made before the menu existed; onCreateOptionsMenu replays it
	 * once refreshMenuItem is found, and it is saved across restarts.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True when the playlist can be expanded, which keeps the refresh item in the options menu;
	 * otherwise onCreateOptionsMenu removes it.
	 */
	private boolean needRefreshAction;

	/**
	 * Track-info state: trackInfoItem is the episode being looked up, the strings are the results
	 * shown by onPrepareDialog, and all of them are saved in onSaveInstanceState so the dialog can
	 * be rebuilt after rotation.
	 */
	boolean showingTrackInfo;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	int trackInfoScrollY;

	/**
	 * Builds "<listening_to> title (artist, album, date) uri", leaving out empty parts and the
	 * whole parenthesis when artist, album and date are all empty. Example: title "Ep1", artist
	 * "Ann", no album or date, uri "ep1.mp3" gives "<listening_to> Ep1 (Ann) ep1.mp3". With no
	 * title the result is "<listening_to> uri", and with neither title nor uri it is empty, which
	 * callers replace with the theme name.
	 */
	private String buildNowPlayingText (AudioItem trackInfo) {
		String display = "";
		if (trackInfo != null) {
			String listeningTo = getString(R.string.listening_to);
			String trackTitle = trackInfo.getTitle();
			if (trackTitle != null && trackTitle.length() > 0) {
				display = listeningTo + " " + trackTitle;
				String trackArtist = trackInfo.getArtist();
				String trackAlbum = trackInfo.getAlbum();
				String trackYear = trackInfo.getDate();
				boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
				boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
				boolean hasYear = (trackYear != null && trackYear.length() > 0);
				boolean hasParens = (hasArtist || hasAlbum || hasYear);
				if (hasParens) {
					display += " (";
					if (hasArtist) {
						display += trackArtist;
						if (hasAlbum) {
							display += ", " + trackAlbum;
						}
						if (hasYear) {
							// The year string is parsed by DateParser and shown as an abbreviated
							// date in the device locale, so a bare year and a full date both come
							// out in one style.
							Date date = DateParser.parse(trackYear);
							String placeholder = DateUtils.formatDateTime(this,
									date.getTime(),
									DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							display += ", " + placeholder;
						}
					}
					else if (hasAlbum) {
						display += trackAlbum;
						if (hasYear) {
							Date date = DateParser.parse(trackYear);
							String placeholder = DateUtils.formatDateTime(this,
									date.getTime(),
									DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							display += ", " + placeholder;
						}
					}
					else if (hasYear) {
						Date date = DateParser.parse(trackYear);
						String placeholder = DateUtils.formatDateTime(this,
								date.getTime(),
								DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						display += placeholder;
					}
					display += ")";
				}
				// display already holds the prefix and title here, so the uri is always separated
				// from it by one space.
				if (display.length() > 0) {
					display += " ";
				}
				display += trackInfo.getUri();
			}
			else {
				String streamUri = trackInfo.getUri();
				if (streamUri != null && streamUri.length() > 0) {
					display = listeningTo + " " + trackInfo.getUri();
				}
			}
		}
		
		return display;
	}

	/**
	 * Checks run in order: external storage mounted, a playlist attached, a valid index, not a
	 * live stream, and for TYPE_RINGTONE only, a device with a phone radio. Each failure shows a
	 * toast and stops; on success SetRingtoneService gets the item, playlist folder and type, and
	 * reports back by broadcast to SetRingtoneReceiver.
	 */
	private void setAsRingtone(int position, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					// Live streams have no fixed length to copy into a ringtone file, so they are
					// refused for every ringtone type.
					if (item.getTrackType().isLiveStream()) {
						String msg = this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					}
					else {
						TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// Without a telephony service the device is treated as a phone.
						boolean hasPhone = true;
						if (phone != null) {
							int type = phone.getPhoneType();
							hasPhone = type != TelephonyManager.PHONE_TYPE_NONE;
						}
						// Only a phone ringtone needs telephony; notification and alarm sounds are
						// still allowed on devices without a radio.
						if (!hasPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							String msg = this.getString(R.string.unable_to_set_ringtone_on_wifi);
							Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
						}
						else {
							Intent serviceIntent = new Intent (this, SetRingtoneService.class);
							serviceIntent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							serviceIntent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(serviceIntent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String msg = this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display strings for error toasts. Any other value
	 * throws IllegalArgumentException, so callers must pass only TYPE_RINGTONE, TYPE_NOTIFICATION
	 * or TYPE_ALARM, as onContextItemSelected does.
	 */
	private String getRingtoneTypeName (int ringtoneType) {
		String typeName = null;
		switch (ringtoneType) {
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
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}
	
	/**
	 * The first call creates the PlaylistAdapter; later calls keep it and swap in the current
	 * playlist and, when bound, the cache service as status source. Afterwards the scroll position
	 * stored by saveListPosition ("listIndex", "listTop", both defaulting to 0) is restored, so a
	 * playlist replaced by a load or an expansion keeps the user's place.
	 */
	void updateListAdapter(ListView listView) {
		if (listView != null) {
			ListAdapter listAdapter = getListAdapter();
			if (listAdapter == null) {
				int layoutId = R.layout.podcast_list_row_podcast6521;
				listAdapter = new PlaylistAdapter(this, playlist, audioCacheService, layoutId);
				setListAdapter(listAdapter);
			}
			else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) listAdapter;
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						playlistAdapter.setStatusSource(audioCacheService);
					}
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final int listIndex = prefs.getInt("listIndex", 0);
				final int listTop = prefs.getInt("listTop", 0);
				// The scroll is restored on the activity's own list view, not on the listView
				// argument.
				final ListView list = getListView();
				list.setSelectionFromTop(listIndex, listTop);
			}
		}
	}

	/**
	 * Applies the mode to the bound service and the local playlist, then stores its enum name
	 * under REPEAT_MODE, which the repeat toggle and the playlist receivers read back. A null or
	 * empty message gives a silent change, as the options menu uses.
	 */
	private void setRepeatMode (RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				// commit() writes synchronously, so a repeat-box tap right after reads the new
				// mode.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}
	
	/**
	 * The title view is found lazily and cached; playTrack and onStop null the cache so the next
	 * call looks the view up again.
	 */
	void setTrackTitle(String display) {
		this.statusText = display;
		if (trackTitleView == null) {
			trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(display);
		}
	}

	final void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * True only with a bound cache service, a non-empty uri and an existing file at the path the
	 * service maps that uri to; with the service unbound it answers false even if the file exists.
	 */
	boolean isCachedOnDisk(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * The adapter row at trackIndex must be the playlist item at the same index, since the index
	 * goes to the playlist and the item comes from the adapter. The service receives the playlist,
	 * prepares and is set to auto-play before the play intent is sent, so the track starts once
	 * loaded.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		ListAdapter adapter = this.getListAdapter();
		AudioItem item = (AudioItem) adapter.getItem(trackIndex);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.prepare();
				audioService.setAutoPlay(true);

				Intent playIntent = new Intent (audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
				if (audioCacheService != null) {
					// The cache service stores a resume position per uri; any value of 0 or more
					// is sent as SEEK_TO so playback continues where it stopped, while a negative
					// value leaves the start position alone.
					int progress = audioCacheService.getInt(item.getUri());
					if (progress >= 0) {
						playIntent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", progress);
					}
				}
				startService(playIntent);
				trackTitleView = null;
				// Binding with the play intent itself lets a service that is not yet running be
				// created and bound in one step; bindPending stops startAudioService from binding
				// again meanwhile.
				if (!serviceBound) {
					bindPending = true;
					bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service while keeping whatever track the
	 * service is on. If the service holds a different playlist object that does not match the new
	 * one, the service is left untouched. Otherwise the current index is taken from the service's
	 * playlist, or found again in the new list by item and then by uri, and the service's playback
	 * state is copied before the swap.
	 */
	void attachPlaylistToService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (servicePlaylist != playlist) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					// A stale index is recomputed. Example: the service playlist index is -1 but
					// it plays item X, which sits at 5 in the new list; indexOf gives 5, and if
					// that fails indexOfUri on X's uri is tried.
					if (currentIndex == -1
							|| !AudioItem.isSameItem(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem uri = audioService.getCurrentItem();
						if (uri != null) {
							currentIndex = newPlaylist.indexOf(uri);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(uri.getUri());
							}
						}
						else {
							currentIndex = -1;
						}
					}
					// An index of -1, or one beyond the new list, is not applied, so the new
					// playlist keeps its own current index.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.setPlaybackState(audioService.getState());
			}
			// With no playlist on the service, the new one is attached directly without index
			// matching.
			audioService.setPlaylist(newPlaylist);
			audioService.prepare();
		}
	}
	
	/**
	 * Builds an item-less playlist carrying name, manual expansion, play order, repeat OFF and
	 * item class, and asks the playlist manager to fill it from the resource arrays, save it as
	 * the JSON file and report back. The answer arrives as PLAYLIST_EXPANDED, or ERROR with
	 * ERROR_EXPANDING, in PlaylistManagerReceiver, which ends the spinner started here.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent ("com.mivorio.dev232445.app294309.Podcast6521.PlaylistManager.action.EXPAND", null, this, Podcast6521_PlaylistManager.class);
		RepeatMode repeatMode = RepeatMode.OFF;
		PlayOrder playOrder = getPlaybackOrder();
		Playlist playlist = new PlaylistBuilder(this)
			.setName("Podcast6521/podcast_playlist_294309_232445_6521")
			.setExpandMode(ExpandMode.MANUAL)
			.setPlayOrder(playOrder)
			.setRepeatMode(repeatMode)
			.setItemClass("com.mivorio.dev232445.app294309.Podcast6521_Episode")
			.build();
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST", playlist);
			intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev232445.app294309.R.array.Podcast6521_track_files);
			intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev232445.app294309.R.array.Podcast6521_track_titles);
			intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev232445.app294309.R.array.Podcast6521_track_descriptions);
			intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev232445.app294309.R.array.Podcast6521_track_types);
			intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", "Podcast6521_playlist.json");
			intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showProgress();
		}
		else  {
			Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
			ListView listView = this.getListView();
			updateListAdapter(listView);
		}
	}

	/**
	 * Returns SEQUENTIAL as written; expandPlaylist, onCreate and both playlist receivers pass
	 * this result into every playlist they build or install.
	 */
	final PlayOrder getPlaybackOrder() {
		PlayOrder playOrder = PlayOrder.SEQUENTIAL;
		if (playOrder == null) {
			if (playlist != null) {
				playOrder = playlist.getPlayOrder();
			}
			else if (audioService != null) {
				playOrder = audioService.getPlayOrder();
			}
			else {
				playOrder = PlayOrder.SEQUENTIAL;
			}
		}
		return playOrder;
	}
	
	/**
	 * Stores the first visible row and its top pixel offset, plus the playlist state name and
	 * current index. Example: row 7 scrolled 40 pixels above the top gives listIndex 7 and listTop
	 * -40, which updateListAdapter restores with setSelectionFromTop(7, -40).
	 */
	private void saveListPosition() {
		final ListView list = getListView();
		final int listIndex = list.getFirstVisiblePosition();
		View listTopView = list.getChildAt(0);
		// With no child rows the offset is taken as 0.
		final int listTop = (listTopView == null ? 0 : listTopView.getTop());
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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
	 * True when the service's playlist matches this one by Playlist.matches, not by identity, so
	 * an equal copy received by broadcast still counts; false when the service is unbound or no
	 * playlist is attached.
	 */
	final boolean isPlayingCurrentPlaylist() {
		boolean isPlaying = false;
		if (audioService != null) {
			if (playlist != null) {
				isPlaying = playlist.matches(audioService.getPlaylist());
			}
		}
		return isPlaying;
	}

	/**
	 * Share text comes from the first source that has something: the active service's now-playing
	 * text plus the current uri, then the local playlist's current item through
	 * buildNowPlayingText, and finally "<listening_to> <theme name>". The no_track placeholder
	 * text is never shared.
	 */
	private Intent createShareIntent() {
		String extraText = "";
		AudioItem audioItem = null;
		if (audioService != null && audioService.isActive()) {
			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals (getString (R.string.no_track))) {
				extraText = getString(R.string.listening_to) + " " + trackTitle;
			}
			audioItem = audioService.getCurrentItem();
			if (audioItem != null) {
				if (extraText.length() > 0) {
					extraText += " ";
				}
				extraText += audioItem.getUri();
			}
		}
		else if (playlist != null) {
			audioItem = null;
			if (playlist.getCurrentIndex() != -1) {
				audioItem = playlist.getCurrentItem();
				extraText = buildNowPlayingText(audioItem);
			}
		}
		if (extraText.length() == 0) {
			final String title = ThemeHelper.getThemeName(this, themeId);
			extraText = getString(R.string.listening_to) + " " + title;
		}
		
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, extraText);

		return intent;
	}

	/**
	 * Before the options menu exists there is no item to put the spinner on, so the request is
	 * recorded in startProgressWhenReady and onCreateOptionsMenu shows it later.
	 */
	private void showProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView (R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the pending flag even without a menu item, so a spinner requested earlier is not
	 * shown after the work has finished.
	 */
	final void hideProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView (null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Sends the current playlist to the playlist manager to be written to the JSON file that later
	 * LOAD requests read.
	 */
	final void savePlaylist() {
		Intent saveIntent = new Intent ("com.mivorio.dev232445.app294309.Podcast6521.PlaylistManager.action.SAVE", null, this, Podcast6521_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", "Podcast6521_playlist.json");
		saveIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST", playlist);
		startService (saveIntent);
	}

	/**
	 * Binds only when neither bound nor already binding; bindPending stays set until onStop, so
	 * repeated calls, for example from the download receiver, cause at most one bind per start.
	 */
	final void startAudioService() {
		if (!serviceBound && !bindPending) {
			bindPending = true;
			int playerType = 2;
			Intent intent = new Intent("com.mivorio.dev232445.app294309.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", playerType);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The tracker is told before super, because super.onBackPressed normally finishes the
		// activity.
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View clickedView) {
		if (clickedView != null) {
			final int viewId = clickedView.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.prepare();
					Intent playIntent = new Intent (audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist the play request asks for index 0.
					int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
					startService(playIntent);
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent (audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent (audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent (audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent (audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.advance(ExpandMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle_box) {
				PlayOrder newOrder = (getPlaybackOrder() == PlayOrder.SEQUENTIAL ? PlayOrder.SHUFFLE : PlayOrder.SEQUENTIAL);
			}
			else if (viewId == R.id.indicator_repeat_box) {
				// The next repeat mode comes from the stored preference, not from the playlist,
				// cycling OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing preference
				// counts as OFF.
				SharedPreferences repeatPrefs = getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", MODE_PRIVATE);
				RepeatMode current = RepeatMode.valueOf(repeatPrefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
				switch (current) {
				case OFF:
					setRepeatMode (RepeatMode.ONE_TRACK, "Repeating current song.");
					break;
				case ONE_TRACK:
					setRepeatMode (RepeatMode.ALL_TRACKS, "Repeating all songs.");
					break;
				case ALL_TRACKS:
					setRepeatMode (RepeatMode.OFF, "Repeat is off.");
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		final int groupId = item.getGroupId();
		final int menuIndex = item.getItemId();
		if (menuIndex != -1) {
			int position = menuIndex + listOffset;
			switch (groupId) {
			case 1: // set as ringtone
				handled = true;
				if (ringtoneEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2: // set as notification sound
				handled = true;
				if (notificationEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3: // set as alarm sound
				handled = true;
				if (alarmEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				break;

			case 4: // share
				handled = true;
				if (shareEnabled) {
					AudioItem uri = null;
					Intent intent = null;
					if (playlist != null) {
						uri = playlist.getItem(position);
						if (uri != null) {
							String extraText = buildNowPlayingText(uri);
							if (extraText.length() == 0) {
								final String title = ThemeHelper.getThemeName(this, themeId);
								extraText = getString(R.string.listening_to) + " " + title;
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, extraText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
				
			// Only records the item and shows the progress dialog; onPrepareDialog starts the
			// lookup for trackInfoItem, so the item must be set before showDialog.
			case 6: // track info
				if (playlist != null) {
					final AudioItem uri = playlist.getItem(position);
					if (uri != null) {
						uri.getTrackType().isLiveStream();
						trackInfoItem = uri;
						showDialog (TRACK_INFO_PROGRESS_DIALOG);
					}
				}
				handled = true;
				break;
				
			// Remote, downloadable, non-live items only. A bound cache service is called directly;
			// otherwise a DOWNLOAD intent starts it, and AUTOPLAY true makes
			// AudioCacheServiceReceiver play the track once DOWNLOADED or ALREADY_IN_CACHE
			// arrives.
			case 11: // download and play
				handled = true;
				if (playlist != null) {
					final AudioItem uri = playlist.getItem(position);
					if (uri != null && uri.isDownloadable() && !uri.getTrackType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(uri.getUri(), false, true);
						}
						else {
							Intent intent = new Intent ("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, Podcast6521.this, AudioCacheService.class);
							intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", uri.getUri());
							intent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
				
			// Same as download and play, but with auto-play off the finished download just stays
			// in the cache.
			case 12: // download
				handled = true;
				if (playlist != null) {
					final AudioItem uri = playlist.getItem(position);
					if (uri != null && uri.isDownloadable() && !uri.getTrackType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(uri.getUri(), false, false);
						}
						else {
							Intent intent = new Intent ("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, Podcast6521.this, AudioCacheService.class);
							intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", uri.getUri());
							intent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
				
			// Needs a bound cache service; without one the request is dropped.
			case 13: // cancel download
				handled = true;
				if (playlist != null && audioCacheService != null) {
					final AudioItem uri = playlist.getItem(position);
					if (uri != null) {
						audioCacheService.cancelDownload(uri.getUri());
					}
				}
				break;
				
			// Stream and play share playTrack; the menu shows stream for remote items not in the
			// cache and play for local or cached ones.
			case 14: // stream
				handled = true;
				playTrack(position);
				break;
				
			case 15: // play
				handled = true;
				playTrack(position);
				break;
			
			// Pause and stop act only when the chosen row is the current item of a playlist
			// matching the service's, so choosing them on another row does nothing.
			case 16: // pause
				handled = true;
				if (this.audioService != null) {
					boolean selected = false;
					if (playlist != null && playlist.matches(this.audioService.getPlaylist())) {
						selected = playlist.isCurrentIndex(position);
					}
					if (selected) {
						this.audioService.prepare();
						this.audioService.setAutoPlay(true);
						Intent intent = new Intent (this.audioService.getPauseAction(), null, this, this.audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 17: // stop
				handled = true;
				if (this.audioService != null) {
					boolean selected = false;
					if (playlist != null && playlist.matches(this.audioService.getPlaylist())) {
						selected = playlist.isCurrentIndex(position);
					}
					if (selected) {
						this.audioService.prepare();
						this.audioService.setAutoPlay(true);
						Intent intent = new Intent (this.audioService.getStopAction(), null, this, this.audioService.getClass());
						startService(intent);
					}
				}
				break;

			// Rewinding the playing item seeks the service to 0; with a bound cache service the
			// stored resume position for the row's uri is also reset to 0, so the next playTrack
			// starts from the beginning. Either change redraws the list.
			case 18: // rewind
				handled = true;
				if (this.audioService != null) {
					boolean selected = false;
					if (playlist != null) {
						if (playlist.matches(this.audioService.getPlaylist())) {
							selected = playlist.isCurrentIndex(position);
						}
						if (selected) {
							this.audioService.prepare();
							this.audioService.setAutoPlay(true);
							this.audioService.seekTo(0);
						}
						if (audioCacheService != null) {
							final String itemKey = playlist.getUri(position);
							audioCacheService.putInt(itemKey, 0);
							selected = true;
						}
					}
					if (selected) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// A bound cache service deletes at once; otherwise a DELETE intent starts the service,
			// and the DELETED broadcast later shows a toast.
			case 19: // delete download
				handled = true;
				if (playlist != null) {
					AudioItem uri = playlist.getItem(position);
					if (uri != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(uri.getUri());
						}
						else {
							Intent intent = new Intent ("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, Podcast6521.this, AudioCacheService.class);
							intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", uri.getUri());
							startService(intent);
						}
					}
				}
				break;
			}
		}
		if (!handled) {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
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
		
		View frosting = findViewById (R.id.background_frosting);
		if (frosting != null) {
			frosting.setBackgroundColor(0x7f333333);
		}

		// needsUpdate is set when a track-info dialog was showing or a lookup was running, and
		// then the saved playlist is refetched whatever its age.
		boolean needsUpdate = false;
		if (b != null) {
			showingTrackInfo = b.getBoolean("ShowingTrackInfo");
			if (showingTrackInfo) {
				needsUpdate = true;
			}
			trackInfoItem = (AudioItem) b.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				needsUpdate = true;
			}
			trackInfoTitle = b.getString("TrackInfoTitle");
			trackInfoAlbum = b.getString("TrackInfoAlbum");
			trackInfoArtist = b.getString("TrackInfoArtist");
			trackInfoYear = b.getString("TrackInfoYear");
			trackInfoShoutcast = b.getString("TrackInfoShoutcast");
			trackInfoDescription = b.getString("TrackInfoDescription");
			trackInfoScrollY = b.getInt("TrackInfoScrollY", 0);
			statusText = b.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = b.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = b.getBoolean("NeedRefreshAction");
			playlistExpandable = b.getBoolean("PlaylistIsExpandable");
		}
		
		// If the manager is still loading from an earlier instance, no second LOAD is sent; on a
		// fresh launch only the menu flags are recomputed, and a running expansion gets its
		// spinner back.
		boolean hasCachedPlaylist = Podcast6521_PlaylistManager.isLoading (this);
		if (!hasCachedPlaylist) {
			playlistExpandable = Playlist.isExpandable (this, 
				com.mivorio.dev232445.app294309.R.array.Podcast6521_track_types,
				com.mivorio.dev232445.app294309.R.array.Podcast6521_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 60 * 60 * 24 * 1000 = 86,400,000 ms, so a saved playlist up to one day old is
				// reused, and 0 forces a new one.
				long maxAgeInMillisecs = 60 * 60 * 24 * 1000;
				if (showingTrackInfo || needsUpdate) {
					maxAgeInMillisecs = 0;
				}
				Intent intent = new Intent ("com.mivorio.dev232445.app294309.Podcast6521.PlaylistManager.action.LOAD", null, this, Podcast6521_PlaylistManager.class);
				intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", "Podcast6521_playlist.json");
				intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
				startService(intent);
			}
			else {
				RepeatMode repeatMode = RepeatMode.OFF;
				PlayOrder playOrder = getPlaybackOrder();
				playlist = new PlaylistBuilder(this)
					.setName("Podcast6521/podcast_playlist_294309_232445_6521")
					.setResources(this,
						com.mivorio.dev232445.app294309.R.array.Podcast6521_track_files,
						com.mivorio.dev232445.app294309.R.array.Podcast6521_track_titles,
						com.mivorio.dev232445.app294309.R.array.Podcast6521_track_descriptions,
						com.mivorio.dev232445.app294309.R.array.Podcast6521_track_types)
					.setExpandMode(ExpandMode.MANUAL)
					.setPlayOrder(playOrder)
					.setRepeatMode(repeatMode)
					.setItemClass("com.mivorio.dev232445.app294309.Podcast6521_Episode")
					.build();
				// A resource-built playlist needs no broadcast, so the adapter is filled right
				// away.
				updateListAdapter(listView);
			}
		}
		else {
			if (b == null) {
				playlistExpandable = Playlist.isExpandable (this, 
						com.mivorio.dev232445.app294309.R.array.Podcast6521_track_types,
						com.mivorio.dev232445.app294309.R.array.Podcast6521_track_files);
				needRefreshAction = playlistExpandable;
			}
			boolean hasTask = Podcast6521_PlaylistManager.isExpanding(this);
			if (hasTask) {
				showProgress();
			}
		}
				
		// Volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream (AudioManager.STREAM_MUSIC);

		ActivityTracker.onCreate (this, (LinearLayout) findViewById(R.id.contentLayout));
		
		AnalyticsHelper.init(this);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		final int position = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem uri = playlist.getItem(position);
			if (uri != null) {
				menu.setHeaderTitle(uri.getTitle());
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				// First branch: a remote downloadable item the cache has not loaded. Second
				// branch: local files, cached items and non-downloadable items, which are played
				// directly.
				if (uri != null && uri.isDownloadable() && !uri.isLocalFile() && !audioCacheService.isLoaded (uri.getUri())) {
					final String downloadUri = uri.getUri();
					CacheState state;
					// The state is assigned inside the condition; queued, downloading, downloaded
					// or playing items get no download entries.
					if (audioCacheService != null && ((state = audioCacheService.getState (downloadUri)) == CacheState.QUEUED
							|| state == CacheState.DOWNLOADING
							|| state == CacheState.DOWNLOADED
							|| state == CacheState.PLAYING)) {
						// The item is already downloaded, queued, downloading or playing.
					}
					else {
						state = audioCacheService.getState (uri.getUri());
						// Download-and-play is left out while the item is streaming, but plain
						// download is still offered.
						if (state != CacheState.STREAMING) {
							menu.add(11, info.position, 0,
									R.string.podcast_context_menu_download_and_play);
						}
						menu.add(12, info.position, 0,
								R.string.podcast_context_menu_download);
					}

					final String status = uri.getUri();
					if (audioCacheService != null && audioCacheService.getState (status) == CacheState.DOWNLOADING) {
						menu.add(13, info.position, 0,
								R.string.podcast_context_menu_cancel_download);
					}
					
					final String playUri = uri.getUri();
					CacheState playState;
					if (audioCacheService != null) {
						// Stream is offered only when the item is not already streaming,
						// downloading, downloaded or playing in the cache.
						boolean canPlay = (playState = audioCacheService.getState (playUri)) != CacheState.STREAMING
								&& playState != CacheState.DOWNLOADING
								&& playState != CacheState.DOWNLOADED
								&& playState != CacheState.PLAYING;
						if (canPlay) {
							menu.add(14, info.position, 0,
									R.string.podcast_context_menu_stream);
						}
					}
					
					boolean selected = false;
					if (this.audioService != null && playlist.matches(this.audioService.getPlaylist())) {
						selected = playlist.isCurrentIndex(position);
					}
					// selected is true only when this row is the current item of a playlist
					// matching the service's, so pause and stop never act on a track the service
					// is not handling.
					if (selected && this.audioService.isPlaying()) {
						menu.add(16, info.position, 0,
								R.string.podcast_context_menu_pause);
					}
					if (selected && (this.audioService.isPlaying() || this.audioService.isPaused())) {
						menu.add(17, info.position, 0,
								R.string.podcast_context_menu_stop);
						if (this.audioService != null && this.audioService.getPosition() > 0) {
							menu.add(18, info.position, 0,
									R.string.podcast_context_menu_rewind);
						}
					}
					else if (audioCacheService.getInt(uri.getUri()) > 0) {
						menu.add(18, info.position, 0,
								R.string.podcast_context_menu_rewind);
					}
				}
				else {
					boolean selected = false;
					if (this.audioService != null && playlist.matches(this.audioService.getPlaylist())) {
						selected = playlist.isCurrentIndex(position);
					}
					// In this branch the entries follow the playlist's own playback state: play
					// unless this row is playing, pause while playing or preparing, stop unless
					// stopped.
					PlaybackState playbackState = playlist.getState();
					if (!selected || playbackState != PlaybackState.Playing) {
						menu.add(15, info.position, 0,
								R.string.podcast_context_menu_play);
					}
					if (selected) {
						if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
							menu.add(16, info.position, 0,
									R.string.podcast_context_menu_pause);
						}
						if (playbackState != PlaybackState.Stopped) {
							menu.add(17, info.position, 0,
									R.string.podcast_context_menu_stop);
						}
						if (this.audioService != null) {
							int progress = this.audioService.getPosition();
							if (progress > 0) {
								menu.add(18, info.position, 0,
										R.string.podcast_context_menu_rewind);
							}
						}
					}
					else if (audioCacheService.getInt(uri.getUri()) > 0) {
						menu.add(18, info.position, 0,
								R.string.podcast_context_menu_rewind);
					}
					// Delete is offered only for items the cache has loaded, which in this branch
					// means cached remote items.
					if (uri != null && audioCacheService.isLoaded (uri.getUri())) {
						menu.add(19, info.position, 0,
								R.string.podcast_context_menu_delete);
					}
				}
			}
			if (shareEnabled) {
				menu.add(4, info.position, 0,
						R.string.audio_context_menu_share);
			}
		}
		
		return;
	}

	/**
	 * Dialog ids for showDialog; id 0 is the generic DialogFactory dialog.
	 */
	private final static int TRACK_INFO_DIALOG = 2;
	private final static int TRACK_INFO_PROGRESS_DIALOG = 3;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == 0) {
			dialog = DialogFactory.create (this);
		}
		else if (id == TRACK_INFO_DIALOG) {
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate (R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(R.string.ok, new DialogOkDismissListener (this))
				.setOnCancelListener (new DialogCancelDismissListener(this))
				.create();
		}
		else if (id == TRACK_INFO_PROGRESS_DIALOG) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogCancelTaskListener(this));
		}
		else {
			dialog = super.onCreateDialog (id);
		}
		
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuEnabled) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider)item.getActionProvider();
				shareActionProvider.setHistoryFileName("share_history.xml");
				shareActionProvider.setIntent(createShareIntent());
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		ThemeHelper.applyMenuTheme(inflater, menu, true);
		// The refresh item is kept only for expandable playlists, and a spinner requested before
		// the menu existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		AudioService service = audioService;
		
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		
		audioService = null;

		if (artView != null) {
			artView.setImageDrawable (null);
			// Clearing both drawables frees the bitmaps, which could otherwise stay referenced
			// through the view.
			artView.setBackgroundDrawable(null);
			artView = null;
		}
	}

	@Override
	protected void onListItemClick(ListView listView, View v, int position, long id) {
		final int offsetPosition = position + listOffset;
		if (offsetPosition >= 0) {
			Intent intent = new Intent (this, Podcast6521_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", offsetPosition);
			intent.putExtra("PLAYLIST", playlist);
			startActivity(intent);
		}
		
		super.onListItemClick(listView, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent (audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.preferences:
			Intent intent = new Intent (this, PodcastPreferences.class);
			startActivity(intent);
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved first so updateListAdapter can restore it when the
			// expanded playlist arrives.
			saveListPosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			startActivity (createShareIntent());
			handled = true;
			break;
		case R.id.shuffle_mode_on: {
			PlayOrder newOrder = PlayOrder.SHUFFLE;
			break;
		}
		case R.id.shuffle_mode_off: {
			PlayOrder order = PlayOrder.SEQUENTIAL;
			break;
		}
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode (RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode (RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode (RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			// Same test as onPrepareOptionsMenu: the service must play a matching playlist with a
			// current index other than -1.
			if (playlist != null && audioService != null) {
				final boolean isPlaying = playlist.matches(audioService.getPlaylist());
				final int index = playlist.getCurrentIndex();
				if (isPlaying && index != -1) {
					Intent episodeIntent = new Intent (this, Podcast6521_Episode.class);
					episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					episodeIntent.putExtra("TRACK_INDEX", index);
					episodeIntent.putExtra("PLAYLIST", playlist);
					startActivity(episodeIntent);
				}
				else {
					Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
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
		ActivityTracker.pauseSession();
		ActivityTracker.onPause(this);
		super.onPause();
		// Saving on every pause lets the next updateListAdapter call restore the scroll even after
		// the process has been killed.
		saveListPosition();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView.findViewById (R.id.title_text);
				if (titleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText (trackInfoTitle);
					}
					else {
						titleTextView.setText (getString (R.string.no_title));
					}
				}
				View heading = trackInfoView.findViewById (R.id.artist_heading);
				View verticalLine = trackInfoView.findViewById (R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById (R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (verticalLine != null) {
						verticalLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText (trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (verticalLine != null) {
						verticalLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById (R.id.album_heading);
				verticalLine = trackInfoView.findViewById (R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById (R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (verticalLine != null) {
						verticalLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText (trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (verticalLine != null) {
						verticalLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById (R.id.year_heading);
				verticalLine = trackInfoView.findViewById (R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById (R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (verticalLine != null) {
						verticalLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText (trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (verticalLine != null) {
						verticalLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById (R.id.shoutcast_heading);
				verticalLine = trackInfoView.findViewById (R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById (R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (verticalLine != null) {
						verticalLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText (trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (verticalLine != null) {
						verticalLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById (R.id.description_heading);
				verticalLine = trackInfoView.findViewById (R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById (R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (verticalLine != null) {
						verticalLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText (trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The saved scroll offset is applied in a posted runnable, after the
							// description is laid out; scrolling earlier would be clamped to the
							// unmeasured height.
							scrollView.post(new StreamScrollRestorer (this, scrollView));
						}
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (verticalLine != null) {
						verticalLine.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == TRACK_INFO_PROGRESS_DIALOG) {
			AudioItem uri = trackInfoItem;
			if (uri != null) {
				// Live streams are queried remotely by uri, assets are read by MetadataTask from
				// an asset file descriptor, and other items by MetadataLoadTask from their uri;
				// the task is kept in trackInfoTask so onDestroy can cancel it.
				if (uri.getTrackType().isLiveStream()) {
					trackInfoItem = uri;
					StreamInfoDialogCallback callback = new StreamInfoDialogCallback (this, uri);
					RemoteTrackInfoTask task = new RemoteTrackInfoTask (callback);
					trackInfoTask = task;
					task.execute (uri.getUri());
				}
				else {
					trackInfoItem = uri;
					TrackInfoDialogCallback callback = new TrackInfoDialogCallback (this, uri);
					if (uri.isAsset()) {
						MetadataTask task = new MetadataTask (callback);
						trackInfoTask = task;
						try {
							String fileName = uri.getUri();
							String folder = playlist.getFolder();
							if (folder != null && !"".equals(folder)) {
								// Asset paths are relative to the playlist folder. Example: folder
								// "podcasts" and uri "ep1.mp3" open "podcasts/ep1.mp3".
								fileName = folder + "/" + fileName;
							}
							AssetFileDescriptor fileDescriptor = getAssets().openFd(fileName);
							task.execute(fileDescriptor);
						}
						catch (IOException e1) {
							e1.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post (new StreamInfoResetTask (this, uri));
							}
						}
					}
					else {
						MetadataLoadTask task = new MetadataLoadTask (callback);
						trackInfoTask = task;
						task.execute (uri.getUri());
					}
				}
			}
			else {
				// With no item to look up, the error task is posted to run after the dialog is
				// prepared.
				if (handler != null) {
					handler.post (new TrackInfoErrorTask (this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem currentTrackItem = menu.findItem (R.id.goto_current_track);
		if (currentTrackItem != null) {
			if (playlist != null && audioService != null) {
				final boolean isPlaying = playlist.matches(audioService.getPlaylist());
				final int index = playlist.getCurrentIndex();
				currentTrackItem.setVisible (isPlaying && index != -1);
			}
			else {
				currentTrackItem.setVisible (false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// The tracker is told of restarts only for expandable playlists.
		if (playlistExpandable) {
			ActivityTracker.onRestart();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		listState = state.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			final ListView listView = this.getListView();
			listView.onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance () {
		// Runs during a configuration change before the activity is destroyed, so configChanging
		// is true until the next onPause.
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		listState = this.getListView().onSaveInstanceState();
		state.putParcelable("listState", listState);
		
		if ((trackInfoItem != null)) {
			state.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while the info dialog shows; otherwise the restored
		// value falls back to 0 in onCreate.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		
		state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString ("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.onStart();
		ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);

		sourceType = PodcastPreferences.getDefaultPlayMode(this);

		startAudioService();

		// The cache connection is not ready right after bindService, so menus and adapters built
		// before it arrives treat audioCacheService as null.
		if (!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding = true;
			Intent intent = new Intent ("com.mivorio.dev232445.app294309.AudioCache.action.START", null, Podcast6521.this, AudioCacheService.class);
			bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioCacheReceiver == null) {
			// Cache broadcasts drive list refresh, auto-play after a download, the delete toast
			// and the sync task started when the cache file is loaded.
			IntentFilter filter = new IntentFilter ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver (this);
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, filter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver (this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Receives the ringtone service's RINGTONE_SET and ERROR results.
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter ("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev232445.app294309.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver (this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Playlist manager results are what replace the playlist after LOAD, EXPAND or SAVE
		// requests.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter ("com.mivorio.dev232445.app294309.Podcast6521.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev232445.app294309.Podcast6521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev232445.app294309.Podcast6521.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev232445.app294309.Podcast6521.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev232445.app294309.Podcast6521.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver (this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Podcast6521_PlaylistManager.isSaving (this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			// Detach our existing connection.
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindPending = false;
		}

		PlaylistAdapter playlistAdapter = (PlaylistAdapter) getListAdapter();
		if (playlistAdapter != null) {
			// The adapter's status source is removed before the cache service is unbound, so rows
			// do not read a service that is going away.
			playlistAdapter.setStatusSource(null);
		}
		
		if (audioCacheBound) {
			// Detach our existing connection.
			unbindService(audioCacheConnection);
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

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Views looked up lazily are dropped so they are found again after the next start.
		trackTitleView = null;
		seekBar = null;
		
		hideProgress();

		ActivityTracker.onStop();
	}
	
	
	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}

	/**
	 * Holds the activity passed in onStart; registered for RINGTONE_SET and ERROR.
	 */
	public static class SetRingtoneReceiver extends BroadcastReceiver {
		final Podcast6521 activity;

		public SetRingtoneReceiver(final Podcast6521 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev232445.app294309.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Reacts to cache service broadcasts while the activity is started. STATUS_CHANGE and the
	 * cache-file load redraw the list; a finished or already-cached download plays the track when
	 * AUTOPLAY was requested; a deletion shows a toast only for uris in this playlist.
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
		final Podcast6521 activity;

		public AudioCacheServiceReceiver(final Podcast6521 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final Podcast6521 activity = this.activity;
			final String action = intent.getAction();
			if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					int index = -1;
					if (activity.playlist != null) {
						index = activity.playlist.indexOfUri(url);
					}
					// Uris not in this playlist are ignored, so downloads started from other
					// screens never start playback here.
					if (index != -1) {
						boolean playNow = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
						if (playNow) {
							if (activity.audioService != null) {
								activity.audioService.setPlaylist(activity.playlist);
								activity.audioService.prepare();
								activity.audioService.setAutoPlay(true);
							}
							// The play intent goes straight to AudioService, and startAudioService
							// then binds it if this activity is not yet bound.
							Intent playIntent = new Intent ("com.mivorio.dev232445.app294309.audio.action.PLAY", null, activity, AudioService.class);
							playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
							activity.startService(playIntent);
							activity.startAudioService();
						}
					}
				}
			}
			else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
				final String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					int index = -1;
					if (activity.playlist != null) {
						index = activity.playlist.indexOfUri(url);
					}
					if (index != -1) {
						Toast.makeText(activity, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
				final String type = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
				// Only the cache file with this name starts the sync task, so other cache files
				// loading do not trigger it.
				if (type != null && type.equals ("Podcast6521_cache.dat")) {
					activity.cacheTask = new EpisodeCacheSyncTask(activity);
					if (activity.cacheTask != null) {
						activity.cacheTask.execute();
					}

					BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Nothing to do.
			}
			else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {
				// Nothing to do.
			}
		}
	}

	/**
	 * Every broadcast is ignored unless the service plays a playlist matching this activity's.
	 * State changes redraw the list, position updates move the seek bar and time text, and errors
	 * replace the track title with the error message.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
		final Podcast6521 activity;

		public AudioServiceReceiver(final Podcast6521 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final Podcast6521 activity = this.activity;
			boolean forCurrentPlaylist = activity.isPlayingCurrentPlaylist();
			if (forCurrentPlaylist) {
				if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
					final String stateName = intent.getStringExtra ("com.mivorio.dev232445.app294309.extra.STATE");
					int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
					BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
					if (activity.seekBar != null) {
						// The position is in milliseconds, used both as seek bar progress and as
						// the formatted time text; without a seek bar neither is updated.
						final int seekPosition = intent.getIntExtra ("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
						activity.seekBar.setProgress(seekPosition);
						if (activity.currentTimeView == null) {
							activity.currentTimeView = (TextView) activity.findViewById(R.id.time_current);
						}
						if (activity.currentTimeView != null) {
							activity.currentTimeView.setText(FormatUtils.formatDurationMillis (seekPosition));
						}
					}
				}
				else if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				}
				else if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
					final String messageText = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
					if (messageText != null) {
						activity.setTrackTitle(messageText);
					}
				}
			}
		}
	}

	/**
	 * Installs playlists delivered by the playlist manager. LOADED and EXPANDED both set the
	 * stored repeat mode and the play order, hand the playlist to the service and refresh the
	 * list; NOT_LOADED starts an expansion, and an ERROR with ERROR_EXPANDING ends the spinner.
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver {
		final Podcast6521 activity;

		public PlaylistManagerReceiver(final Podcast6521 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev232445.app294309.Podcast6521.PlaylistManager.broadcast.PLAYLIST_LOADED".equals (action)) {
				// This test runs before activity.playlist is replaced, so it compares the
				// service's playlist with the old one; a service with no playlist also counts.
				boolean audioIsPreparingToPlay = (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist)));
			
				RepeatMode repeatMode = RepeatMode.valueOf(context.getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
				PlayOrder playOrder = activity.getPlaybackOrder();
				Playlist playlist = (Playlist) intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
				if (playlist != null) {
					activity.playlist = playlist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlayOrder(playOrder);
					activity.attachPlaylistToService(activity.playlist);
					activity.updateListAdapter (activity.getListView());
					// A loaded playlist is written back at once with the repeat mode and order
					// just applied.
					activity.savePlaylist();
					if (audioIsPreparingToPlay) {
						// The service is given the new playlist object again and prepared, so it
						// plays the installed copy rather than the one it held.
						activity.audioService.setPlaylist (activity.playlist);
						activity.audioService.prepare();
					}
					// Rebuilding the menu refreshes the share intent and the goto-current-track
					// visibility for the new playlist.
					activity.invalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev232445.app294309.Podcast6521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals (action)) {
				// No saved playlist was usable, so a fresh one is built from the resource arrays.
				activity.expandPlaylist();
			}
			else if ("com.mivorio.dev232445.app294309.Podcast6521.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals (action)) {
				// Same as PLAYLIST_LOADED, but without an explicit save, because expandPlaylist
				// already asked the manager to save after expanding.
				boolean audioIsPreparingToPlay = (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist)));
			
				RepeatMode repeatMode = RepeatMode.valueOf(context.getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
				PlayOrder playOrder = activity.getPlaybackOrder();
				Playlist playlist = (Playlist) intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
				if (playlist != null) {
					activity.playlist = playlist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlayOrder(playOrder);
					activity.attachPlaylistToService(activity.playlist);
					activity.updateListAdapter (activity.getListView());
					if (audioIsPreparingToPlay) {
						activity.audioService.setPlaylist (activity.playlist);
						activity.audioService.prepare();
					}
					activity.invalidateOptionsMenu();
				}
				// The spinner is hidden even when no playlist came back, so a failed expansion
				// does not leave it spinning.
				activity.hideProgress();
			}
			else if ("com.mivorio.dev232445.app294309.Podcast6521.PlaylistManager.broadcast.PLAYLIST_SAVED".equals (action)) {
			}
			else if ("com.mivorio.dev232445.app294309.Podcast6521.PlaylistManager.broadcast.ERROR".equals (action)) {
				String value = intent.getStringExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS");
				if (value != null) {
					// The status extra must name a LoadState constant; valueOf throws for any
					// other string.
					LoadState state = LoadState.valueOf(value);
					switch (state) {
					case ERROR_EXPANDING:
						activity.hideProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}
}
