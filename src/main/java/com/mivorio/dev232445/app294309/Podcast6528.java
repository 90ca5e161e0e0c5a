/*
 * Shows one podcast's episode list and lets the user play, stream, download, rewind, delete and
 * share episodes through AudioService and AudioCacheService. onCreate either builds the playlist
 * from resource arrays or asks Podcast6528_PlaylistManager to load a saved JSON copy. The
 * manager's reply arrives as a broadcast that replaces the playlist field, syncs it into the audio
 * service and reattaches the list adapter. onStart binds both services and registers four
 * broadcast receivers, and onStop saves the playlist, unbinds the services and unregisters the
 * receivers, so the service fields and receivers are set up only between those calls. Context-menu
 * items carry the list row as their item id and an action as their group id, which
 * onContextItemSelected turns back into a playlist index.
 */
package com.mivorio.dev232445.app294309;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Build;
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

/**
 * Implements View.OnClickListener so the transport buttons (play, pause, stop, prev, next, shuffle
 * and repeat boxes) are dispatched by id in onClick.
 */
public class Podcast6528 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * These three flags are read only in onContextItemSelected, where each must be true before
	 * setAsSound runs for its sound type.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;

	/**
	 * canShare gates both adding the per-item share entry in onCreateContextMenu and acting on it;
	 * showShareAction decides whether onCreateOptionsMenu keeps the share action provider or
	 * removes that menu item.
	 */
	private boolean canShare = true;
	private boolean showShareAction = false;

	/**
	 * -1 marks the theme as not yet resolved; onCreate replaces it with ThemeHelper.getThemeId,
	 * and onStart, buildShareIntent and the share context action reuse the resolved value.
	 */
	int themeColor = -1;
	/**
	 * Inflated by onCreateDialog for DIALOG_TRACK_INFO and kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	boolean showingTrackInfo;
	/**
	 * Written from the dialog's scroll view in onSaveInstanceState and read back in onCreate under
	 * the key TrackInfoScrollY, defaulting to 0.
	 */
	int trackInfoScrollY;
	
	/**
	 * Refreshed from PodcastPreferences.getDefaultPlayMode on every onStart, so a preference
	 * change takes effect the next time the activity becomes visible.
	 */
	private PlayMode playbackType = PlayMode.STREAM;
	
	/**
	 * Set true in onRetainNonConfigurationInstance and reset to false at the end of every onPause.
	 */
	private boolean retainingConfig;
	boolean needsListRefresh = false;
	/**
	 * True when the track-type and file resource arrays mark the playlist as expandable; then the
	 * playlist comes from the manager service instead of the resources, onStop saves it to file,
	 * and onRestart notifies ActivityTracker.
	 */
	private boolean playlistExpandable;
	/**
	 * Added to every list position before it is used as a playlist index, both on click and in the
	 * context menu; item ids in the context menu keep the unadjusted position.
	 */
	private int listOffset;
	/**
	 * Carries the ListView's saved state from onRestoreInstanceState or onSaveInstanceState into
	 * onResume, which applies it once and clears it.
	 */
	private Parcelable listState;
	/**
	 * Set only while needRefreshAction holds; showRefreshProgress swaps its action view for an
	 * indeterminate spinner and hideRefreshProgress removes it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show the refresh spinner that arrived before the options menu existed;
	 * onCreateOptionsMenu replays it, and it is saved in the bundle so a restart keeps it.
	 */
	private boolean progressWhenReady;
	private boolean needRefreshAction;
	
	/**
	 * Created once and reused so repeated repeat-mode taps replace the visible message instead of
	 * queuing a new toast each time.
	 */
	private Toast statusToast = null;
	
	/**
	 * Created on the thread that constructs the activity, so Runnables posted from onPrepareDialog
	 * run on that thread after the current dialog setup returns.
	 */
	private final Handler handler = new Handler();
	/**
	 * Shared with the nested receivers and the helper listeners, which may replace it when the
	 * manager delivers a loaded or expanded playlist.
	 */
	Playlist playlist;
	AudioService audioService;
	AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Bound flags say a connection is live; the pending flags are set before bindService returns
	 * so a second call from onStart, playTrack or the cache receiver does not bind twice. onStop
	 * clears both pairs after unbinding.
	 */
	boolean serviceBound = false;
	private boolean bindPending = false;
	boolean audioCacheBound;
	private boolean audioCacheBindPending;
	
	private ServiceConnection audioServiceConnection = new PodcastServiceConnection(this);
	
	/**
	 * Binds only when neither bound nor already binding. BIND_AUTO_CREATE creates AudioService if
	 * it is not running, and the START action with PLAYER_TYPE 2 travels in the binding intent.
	 */
	final void bindPlayerService() {
		if(!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("com.mivorio.dev232445.app294309.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
	}

	private ServiceConnection audioCacheServiceConnection = new PodcastCacheConnection(this);
	
	/**
	 * On first use creates a PlaylistAdapter over the current playlist and cache service;
	 * afterwards swaps the playlist into the existing adapter and, if the cache service is bound,
	 * its status source. A null ListView skips everything, scroll restore included.
	 */
	void restoreListAdapter(ListView lv) {
		if(lv != null) {
			if(getListAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, audioCacheService, R.layout.podcast_list_row_podcast6528);
				setListAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if(adapter != null) {
					adapter.setPlaylist(playlist);
					if(audioCacheService != null) {
						adapter.setStatusSource(audioCacheService);
					}
				}
			}
			// listIndex and listTop are written by saveListPosition; with nothing stored both
			// default to 0 and the list opens at its first row with no offset.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null) {
				int idx = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(idx, top);
			}
		}
	}
	
	/**
	 * Pushes the mode to the bound service and to the playlist, then persists its enum name under
	 * REPEAT_MODE in the SoundBoardActivity preferences, which onClick and PlaylistManagerReceiver
	 * read back. A null or empty status leaves the toast untouched, which is how menu selections
	 * stay silent.
	 */
	private void applyRepeatMode(RepeatMode repeatMode, String status) {
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);		}
		if(playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if(status != null && status.length() > 0) {
			if(statusToast == null) {
				// The toast is made once with empty text, then only its text changes, so the same
				// instance is shown for every later status.
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(statusToast != null) {
				statusToast.setText(status);
				statusToast.show();
			}
		}
	}
	
	/**
	 * Stores the text in statusText so onSaveInstanceState keeps it across recreation. The view is
	 * looked up lazily because onStop and playTrack null the cached reference and the next call
	 * must find it again.
	 */
	void setTrackTitle(String text) {
		statusText = text;
		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	/**
	 * Looks the time view up lazily and caches it; a layout without time_current leaves the call
	 * doing nothing.
	 */
	void setCurrentTimeText(String text) {
		if(currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	/**
	 * True only when the cache service is bound, the URL is non-empty and a file already exists at
	 * the path the cache service maps that URL to.
	 */
	boolean hasCachedFile(String url) {
		return audioCacheService != null && url != null && url.length() > 0 && new File(audioCacheService.getPath(url)).exists();
	}
	
	// Carries the service's current track and state over to the given playlist, then hands it to the service.
	void syncWithService(Playlist newPlaylist) {
		// Nothing happens unless both the service and the new playlist exist; after the checks
		// below the service is handed newPlaylist and prepared, also when the service had no
		// playlist.
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				if(servicePlaylist != playlist) {
					// A service playing some other list is left untouched, so a playlist from the
					// manager cannot hijack unrelated playback.
					if(!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// When the service list has no current index or it no longer points at the
					// service's current item, the item is looked up in newPlaylist, first as an
					// item, then by URI. Example: index -1 and the current item sits at position 4
					// of newPlaylist, so index becomes 4.
					int index = servicePlaylist.getCurrentIndex();
					if(index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if(current != null) {
							index = newPlaylist.indexOf(current);
							if(index == -1) {
								index = newPlaylist.indexOfUri(current.getUri());
							}
						} else {
							index = -1;
						}
					}
					// An index not valid in newPlaylist leaves its own current index as it was
					// instead of pointing at a missing row.
					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied also when the service already holds this activity's
				// playlist object, where the index carry-over above is skipped.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.prepare();
		}
	}
	
	/**
	 * Checks run in order: external storage mounted, a playlist attached, the position valid with
	 * a non-null item, the item not a live stream, and for ringtones a device with a phone radio.
	 * Each failure shows a long toast; otherwise SetRingtoneService receives the item, the
	 * playlist folder and the type, and replies through SetRingtoneReceiver.
	 */
	private void setAsSound(int pos, int type) {
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if(playlist != null) {
				AudioItem item = null;
				if(playlist.isValidIndex(pos)) {
					item = playlist.getItem(pos);
				}
				if(item != null) {
					if(item.getTrackType().isLiveStream()) {
						String toastText = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
					} else {
						boolean hasPhone;
						final TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
						// A missing TelephonyManager counts as having a phone; only
						// PHONE_TYPE_NONE blocks ringtones, while notification and alarm sounds
						// are still allowed.
						if(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) { 
							hasPhone = false; 
						} else { 
							hasPhone = true; 
						}
						if(!hasPhone && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else { 
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.AUDIO_ITEM", (Parcelable)item);
							intent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String toastText = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds "<listening_to> title (album, artist, date) uri", joining only the non-empty parts
	 * with commas and dropping the parentheses when all three are empty. Example: title Ep 1,
	 * artist Ann, no album or date gives "<listening_to> Ep 1 (Ann) uri". Untitled items give the
	 * heading and URI, and a null item or an untitled one without URI gives an empty string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if(item != null) {
			String title = item.getTitle();
			if(title != null && title.length() > 0) {
				nowPlaying = getString(R.string.listening_to);
				nowPlaying += " " + title;
				String album = item.getAlbum();
				String artist = item.getArtist();
				String yearStr = item.getDate();
				int albumLen = album == null ? 0 : album.length();
				int artistLen = artist == null ? 0 : artist.length();
				int yearLen = yearStr == null ? 0 : yearStr.length();
				boolean hasAlbum = albumLen > 0;
				boolean hasArtist = artistLen > 0;
				boolean hasYear = yearLen > 0;
				if(hasAlbum || hasArtist || hasYear) {
					nowPlaying += " (";
					if(hasAlbum) {
						nowPlaying += album;
						if(hasArtist) {
							nowPlaying += ", ";
							nowPlaying += artist;
						}
						if(hasYear) {
							nowPlaying += ", ";
							int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
							// The stored date string goes through DateParser and is then formatted
							// by DateUtils as an abbreviated, locale-dependent date without time.
							nowPlaying += DateUtils.formatDateTime(this, DateParser.parse(yearStr).getTime(), flags);
						}
					} else if(hasArtist) {
						nowPlaying += artist;
						if(hasYear) {
							nowPlaying += ", ";
							int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
							nowPlaying += DateUtils.formatDateTime(this, DateParser.parse(yearStr).getTime(), flags);
						}
					} else if(hasYear) {
						int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
						nowPlaying += DateUtils.formatDateTime(this, DateParser.parse(yearStr).getTime(), flags);
					}
					nowPlaying += ")";
				}
				// At this point the text already holds the heading and title, so a space is added
				// before the URI.
				if(nowPlaying.length()> 0) {
					nowPlaying += " ";
				}
				nowPlaying += item.getUri();
			} else {
				String url = item.getUri();
				if(url != null && url.length() > 0) {
					nowPlaying = getString(R.string.listening_to);
					nowPlaying += " " + item.getUri();
				}
			}
		}
		return nowPlaying;
	}

	/**
	 * Sets the playlist's current index, hands the playlist to the service, prepares it with
	 * autoplay on and sends the PLAY action with the index. Nothing is sent when the adapter has
	 * no item at pos or the service is unbound, though the playlist index is already moved by
	 * then.
	 */
	private void playTrack(int pos) {
		if(playlist != null) {
			playlist.setCurrentIndex(pos);
		}
		AudioItem item = (AudioItem)getListAdapter().getItem(pos);
		if(item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.prepare();
			audioService.setAutoPlay(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", pos);
			if(audioCacheService != null) {
				// The cache service stores a resume position per URI; only values of 0 or more are
				// sent as SEEK_TO, so playback resumes where it was left.
				int seekTo = audioCacheService.getInt(item.getUri());
				if(seekTo >= 0) {
					intent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", seekTo);
				}
			}
			startService(intent);
			// Dropping the cached view makes the next setTrackTitle look it up again.
			trackTitleView = null;
			// If the service is not bound yet, the same PLAY intent is used to bind so later calls
			// can reach it through audioService.
			if(!serviceBound) {
				bindPending = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
	}
	
	/**
	 * Maps the three RingtoneManager types to their display strings for the setAsSound toasts; any
	 * other type throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String text;
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				text = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				text = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				text = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);					
		}
		return text;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * ActivityTracker is told first because super.onBackPressed may finish the activity.
	 */
	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		// themeColor is -1 only until the first resolution, so the theme lookup runs once per
		// instance.
		if(themeColor == -1) {
			themeColor = ThemeHelper.getThemeId(this);
		}
		ActionBar bar = getSupportActionBar();
		if(bar != null) {
			ThemeHelper.setHomeEnabled(bar, false);
			ThemeHelper.applyActionBarTheme(bar, themeColor);
		}
		ListView lv = getListView();
		// Registering the list makes long presses on rows call onCreateContextMenu with an
		// AdapterContextMenuInfo.
		registerForContextMenu(lv);
		View frosting = findViewById(R.id.background_frosting);
		if(frosting != null) {
			frosting.setBackgroundColor(0x7F333333);
		}
		// gotInfo becomes true when a track-info fetch was running at save time, so that item can
		// be fetched again after recreation.
		boolean gotInfo = false;
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(gettingTrackInfoItem != null) {
				gotInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restoring the title text puts the last status or error message back on screen after
			// rotation.
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} 
		// When no load is already running, an expandable playlist is requested from the manager
		// service and arrives later through PlaylistManagerReceiver, which onStart registers; a
		// non-expandable one is built here from the resource arrays and attached at once.
		if(!Podcast6528_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast6528_track_types, R.array.Podcast6528_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;
				// maxAge stays 0 while a track-info dialog or fetch is being restored and takes
				// the larger value otherwise; it is sent to the manager as MAX_AGE_MILLISECS.
				long maxAge = 0;
				if(!showingTrackInfo && !gotInfo) {
					maxAge = 86400000L;
				}
				Intent intent = new Intent("com.mivorio.dev232445.app294309.Podcast6528.PlaylistManager.action.LOAD", null, this, Podcast6528_PlaylistManager.class);
				intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", "Podcast6528_playlist.json");
				intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(intent);
			} else {
				// The playlist name and item class given here are the same ones expandPlaylist
				// uses, keeping the two ways of building the list consistent.
				playlist = new PlaylistBuilder(this).setName("Podcast6528/podcast_playlist_294309_232445_6528")
					.setResources(this, R.array.Podcast6528_track_files, R.array.Podcast6528_track_titles, R.array.Podcast6528_track_descriptions, R.array.Podcast6528_track_types)
					.setExpandMode(ExpandMode.MANUAL)
					.setPlayOrder(getPlayOrder())
					.setRepeatMode(RepeatMode.OFF)
					.setItemClass("com.mivorio.dev232445.app294309.Podcast6528_Episode")
					.build();
				restoreListAdapter(lv);
			}
		} else {
			// With a load already running, flags are recomputed only on a fresh start; after
			// recreation the bundle values are kept, and a running expansion gets its spinner
			// back.
			if(savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast6528_track_types, R.array.Podcast6528_track_files);
			}
			if(Podcast6528_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityTracker.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
		AnalyticsHelper.init(this);
	}
	
	/**
	 * Opens the episode screen for the tapped row, passing the adjusted index and the playlist as
	 * a Parcelable; CLEAR_TOP brings back an existing episode activity instead of stacking
	 * another.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int adjusted = position + listOffset;
		if(adjusted >= 0) {
			Intent intent = new Intent(this, Podcast6528_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", adjusted);
			intent.putExtra("PLAYLIST", (Parcelable)playlist);		
			startActivity(intent);
		}
		super.onListItemClick(l, v, position, id);
	}
	
	/**
	 * Cancels a running track-info task, allowing it to be interrupted, and drops the service,
	 * pending item and art image references so the activity's views and drawables can be collected
	 * after destruction.
	 */
	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		AudioService backup = audioService;
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		if(artImageView != null) {
			artImageView.setImageDrawable(null);
			artImageView.setBackgroundDrawable(null);
			artImageView = null;
		}
	}
	
	/**
	 * Only expandable playlists notify ActivityTracker on restart.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if(playlistExpandable) {
			ActivityTracker.onRestart();
		}
	}
	
	/**
	 * True only when the service is bound and its playlist matches this activity's;
	 * AudioServiceReceiver ignores every broadcast otherwise and onClick uses it to choose between
	 * service and local navigation.
	 */
	final boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}
	
	/**
	 * Clears both the spinner and any deferred request so a later onCreateOptionsMenu does not
	 * show it again.
	 */
	final void hideRefreshProgress() {
		if(refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressWhenReady = false;
	}
	
	/**
	 * The share item gets its intent built from the current playback state when the menu is
	 * created. The refresh item is kept only when needRefreshAction is set, and a spinner request
	 * that came before the menu existed is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if(showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				ShareActionProvider sa = (ShareActionProvider)item.getActionProvider();
				sa.setHistoryFileName("share_history.xml");
				sa.setIntent(buildShareIntent());
			}
		} else {
			menu.removeItem(R.id.share);
		}
		ThemeHelper.applyMenuTheme(inflater, menu, true);
		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Runs before each menu display; goto_current_track is visible only when the service plays
	 * this playlist and it has a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if(item != null) {
			if(playlist != null && audioService != null) {
				boolean isCurrentList = playlist.matches(audioService.getPlaylist());
				int position = playlist.getCurrentIndex();
				item.setVisible(isCurrentList && position != -1);
			} else {
				item.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Text comes from the first source that has any: the active service's now-playing text,
	 * ignoring the no_track placeholder, followed by the current item's URI; then the playlist's
	 * current item; then the heading with the theme's station name.
	 */
	private Intent buildShareIntent() {
		String nowPlaying = "";
		if(audioService != null && audioService.isActive()) {
			nowPlaying = audioService.getNowPlayingText();
			if(nowPlaying == null || nowPlaying.length() == 0 || nowPlaying.equals(getString(R.string.no_track))) {
				nowPlaying = "";
			} else {
				nowPlaying = getString(R.string.listening_to) + " " + nowPlaying;
			}
			AudioItem item = audioService.getCurrentItem();
			if(item != null) {
				if(nowPlaying.length() > 0) {
					nowPlaying += " ";
				}
				nowPlaying += item.getUri();
			}
		} else if(playlist != null && playlist.getCurrentIndex() != -1) {
			nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
		}

		if(nowPlaying.length() == 0) {
			String localStationName = ThemeHelper.getThemeName(this, themeColor);
			nowPlaying = getString(R.string.listening_to) + " " + localStationName;
		}
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
		return share;
	}
	
	/**
	 * When the menu item does not exist yet, the request is stored in progressWhenReady and
	 * onCreateOptionsMenu shows it later.
	 */
	private void showRefreshProgress() {
		if(refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}
	
	/**
	 * Items not handled by the switch are offered to ThemeHelper.handleMenuItem, and only if that
	 * declines as well does the superclass see them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.share:
				Intent share = buildShareIntent();
				startActivity(share);
				break;
			case R.id.refresh:
				// Saving the scroll position first lets restoreListAdapter return to the same row
				// after the expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				break;
			case R.id.goto_current_track:
				if(playlist != null && audioService != null) {
					boolean isCurrentList = playlist.matches(audioService.getPlaylist());
					int position = playlist.getCurrentIndex();
					if(isCurrentList && position != -1) {
						Intent intent = new Intent(this, Podcast6528_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", position);
						intent.putExtra("PLAYLIST", (Parcelable)playlist);		
						startActivity(intent);
					} else {
						Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
				}
				break;
			// These shuffle entries are marked unhandled, so the item goes on to
			// ThemeHelper.handleMenuItem.
			case R.id.shuffle_mode_on:
			{
				PlayOrder playOrder = PlayOrder.SHUFFLE;
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				PlayOrder playOrder = PlayOrder.SEQUENTIAL;
				handled = false;
				break;
			}
			// Repeat entries act only with a playlist attached; without one they are marked
			// unhandled and reach ThemeHelper.
			case R.id.repeat_mode_off:
				if(playlist != null) {
					applyRepeatMode(RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) {
					applyRepeatMode(RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null) {
					applyRepeatMode(RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			// Stop goes through startService with the service's stop action instead of a direct
			// call on the bound instance.
			case R.id.stop:
				if(audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Podcast6528.this, audioService.getClass()));				
				}
				break;
			case R.id.preferences:
				Intent prefs = new Intent(this, PodcastPreferences.class);
				startActivity(prefs);
				break;
			default:
				handled = false;
				break;
		}
		if(!handled) {
			handled = ThemeHelper.handleMenuItem(this, item);
		}
		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * Returns PlayOrder.SEQUENTIAL as the code stands, since order is initialised before the null
	 * check; onCreate, expandPlaylist and PlaylistManagerReceiver take their play order from this
	 * method.
	 */
	final PlayOrder getPlayOrder() {
		PlayOrder order = PlayOrder.SEQUENTIAL;
		if(order == null) {
			if(playlist != null) {
				order = playlist.getPlayOrder();
			} else if(audioService != null) {
				order = audioService.getPlayOrder();
			} else {
				order = PlayOrder.SEQUENTIAL;
			}
		}
		return order;
	}
	
	/**
	 * Sends the manager an empty template playlist with the name, expand mode, order, repeat mode
	 * and item class, plus the resource ids to fill it from, asking it to save after expanding.
	 * The reply is PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING, and both hide the spinner
	 * shown here.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev232445.app294309.Podcast6528.PlaylistManager.action.EXPAND", null, this, Podcast6528_PlaylistManager.class);
		Playlist expandedList = new PlaylistBuilder(this).setName("Podcast6528/podcast_playlist_294309_232445_6528")
			.setExpandMode(ExpandMode.MANUAL)
			.setPlayOrder(getPlayOrder())
			.setRepeatMode(RepeatMode.OFF)
			.setItemClass("com.mivorio.dev232445.app294309.Podcast6528_Episode")
			.build();
		// If the builder yields no playlist, the user is told and the adapter is reattached to the
		// existing list.
		if(expandedList != null) {
			intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST", (Parcelable)expandedList);
			intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast6528_track_files);
			intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast6528_track_titles);
			intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast6528_track_descriptions);
			intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast6528_track_types);
			intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", "Podcast6528_playlist.json");
			intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
			restoreListAdapter(getListView());
		}
	}
	
	/**
	 * On Android 13 and later the flag form marks each receiver not exported, so broadcasts from
	 * other apps do not reach it; older versions use the plain call.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
	
	/**
	 * Sends the current playlist to the manager service to be written as the same JSON file
	 * onCreate asks it to load; a null playlist is sent as is.
	 */
	final void savePlaylistToFile() {
		Intent intent = new Intent("com.mivorio.dev232445.app294309.Podcast6528.PlaylistManager.action.SAVE", null, this, Podcast6528_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", "Podcast6528_playlist.json");
		intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST", (Parcelable)playlist);
		startService(intent);
	}

	/**
	 * Each receiver is created and registered only when its field is null, so a repeated onStart
	 * does not register twice; onStop unregisters each one and nulls the field, which pairs the
	 * two calls.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.onStart();
		ActionBar actionBar = getSupportActionBar();
		ThemeHelper.applyActionBarTheme(actionBar, themeColor);
		// The play mode preference is read on every start so changes made in PodcastPreferences
		// apply on return.
		playbackType = PodcastPreferences.getDefaultPlayMode(this);
		bindPlayerService();
		// The cache service is bound with the same bound and pending guard as the player service.
		if(!audioCacheBound && !audioCacheBindPending) {
			audioCacheBindPending = true;
			Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if(audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver(this);
			if(audioCacheReceiver != null) {
				registerAppReceiver(audioCacheReceiver, filter);
			}
		}	
		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(this);
			if(audioServiceReceiver != null) {
				registerAppReceiver(audioServiceReceiver, filter);
			}
		}
		if(setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev232445.app294309.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver(this);
			if(setRingtoneReceiver != null) {
				registerAppReceiver(setRingtoneReceiver, filter);
			}
		}
		if(playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.Podcast6528.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev232445.app294309.Podcast6528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev232445.app294309.Podcast6528.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev232445.app294309.Podcast6528.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev232445.app294309.Podcast6528.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if(playlistManagerReceiver != null) {
				registerAppReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	/**
	 * Captures the list view's state and the track-info dialog fields; the scroll offset is read
	 * from the dialog only while it is showing, otherwise the last saved value is not rewritten.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if(gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", (Parcelable)gettingTrackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if(sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * The saved list state is applied once and cleared, so a later resume without recreation does
	 * not jump back to an old position.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityTracker.onResume(this);
	}
	
	/**
	 * Called between onStart and onResume, so the list state set here is the one onResume applies.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		listState = inState.getParcelable("listState");
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	/**
	 * Saves the scroll position on every pause so restoreListAdapter can return to it when the
	 * list is rebuilt.
	 */
	@Override
	protected void onPause() {
		ActivityTracker.pauseSession();
		ActivityTracker.onPause(this);
		super.onPause();
		saveListPosition();
		retainingConfig = false;
	}
	
	/**
	 * Stores the first visible row and its top edge in pixels, negative when partly scrolled off.
	 * Example: row 5 pushed 20 px above the top saves listIndex 5 and listTop -20, and
	 * setSelectionFromTop(5, -20) puts it back. The playlist's state name and current index are
	 * stored as well.
	 */
	private void saveListPosition() {
		int idx = getListView().getFirstVisiblePosition();
		View row = getListView().getChildAt(0);
		// An empty list has no child at 0, so the offset defaults to 0.
		int top = row == null ? 0 : row.getTop();
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putInt("listIndex",  idx);
				editor.putInt("listTop",  top);
				if(playlist != null) {
					editor.putString("playerState", playlist.getState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService player = audioService;
	}

	/**
	 * Saves an expandable playlist unless a save is already running, then cancels cache loading,
	 * unbinds both services and unregisters all four receivers. The adapter's status source is
	 * cleared before the cache service is unbound so it no longer reads from that service.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if(playlistExpandable && !Podcast6528_PlaylistManager.isSaving(this)) {
			savePlaylistToFile();
		}
		if(cacheLoadTask != null) {
			cacheLoadTask.cancel(true);
			cacheLoadTask = null;
		}
		if(serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindPending = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
		if(adapter != null) {
			adapter.setStatusSource((CacheStore)null);
		}
		if(audioCacheBound) {
			unbindService(audioCacheServiceConnection);
			audioCacheBound = false;
			audioCacheBindPending = false;
		}
		if(audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if(audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Views cached from the layout are dropped so they are looked up again after the next
		// start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		ActivityTracker.onStop();
	}
	
	/**
	 * Builds the menu for one row only when the adjusted index is valid. With the cache service
	 * bound, a downloadable remote item not yet cached gets download, stream, pause, stop and
	 * rewind choices; any other item gets play, pause, stop, rewind and delete. Each item's id is
	 * the raw list position and its group id names the action.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo minfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int adjusted = minfo.position + listOffset;
		if(playlist != null && playlist.isValidIndex(adjusted)) {
			AudioItem item = playlist.getItem(adjusted);
			if(item != null) {
				menu.setHeaderTitle(item.getTitle());
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(audioCacheService != null) {
				if(item != null && item.isDownloadable() && !item.isLocalFile() && !audioCacheService.isLoaded(item.getUri())) {
					CacheState downloadState = audioCacheService.getState(item.getUri());
					// Downloading is offered only when the URI is not already queued, downloading,
					// downloaded or playing in the cache service.
					boolean canDownload = downloadState != CacheState.QUEUED && downloadState != CacheState.DOWNLOADING && downloadState != CacheState.DOWNLOADED && downloadState != CacheState.PLAYING;
					if(canDownload) {
						// Download-and-play is hidden while the item is streaming, but a plain
						// download is still offered.
						if(audioCacheService.getState(item.getUri()) != CacheState.STREAMING) {
							menu.add(CONTEXT_GROUP_DOWNLOAD_AND_PLAY, minfo.position, 0, R.string.podcast_context_menu_download_and_play);
						}
						menu.add(CONTEXT_GROUP_DOWNLOAD, minfo.position, 0, R.string.podcast_context_menu_download);
					}
					if(audioCacheService != null && audioCacheService.getState(item.getUri()) == CacheState.DOWNLOADING) {
						menu.add(CONTEXT_GROUP_CANCEL_DOWNLOAD, minfo.position, 0, R.string.podcast_context_menu_cancel_download);
					}
					CacheState streamState = audioCacheService.getState(item.getUri());
					// Streaming is offered only when the item is not already streaming,
					// downloading, downloaded or playing.
					if(streamState != CacheState.STREAMING && streamState != CacheState.DOWNLOADING && streamState != CacheState.DOWNLOADED && streamState != CacheState.PLAYING) {
						menu.add(CONTEXT_GROUP_STREAM, minfo.position, 0, R.string.podcast_context_menu_stream);
					}
					// Pause, stop and rewind through the service apply only when the service plays
					// this playlist and this row is its current index.
					boolean currentList = audioService != null && playlist.matches(audioService.getPlaylist());
					boolean canPlay = currentList && playlist.isCurrentIndex(adjusted);
					if(canPlay && audioService.isPlaying()) {
						menu.add(CONTEXT_GROUP_PAUSE, minfo.position, 0, R.string.podcast_context_menu_pause);
					}
					if(canPlay && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(CONTEXT_GROUP_STOP, minfo.position, 0, R.string.podcast_context_menu_stop);
						if(audioService != null && audioService.getPosition() > 0) {
							menu.add(CONTEXT_GROUP_RESET, minfo.position, 0, R.string.podcast_context_menu_rewind);
						}
					} else {
						// For rows that are not playing, rewind appears when the cache service
						// holds a saved position above 0 for the URI.
						int rewind = audioCacheService.getInt(item.getUri());
						if(rewind > 0) {
							menu.add(CONTEXT_GROUP_RESET, minfo.position, 0, R.string.podcast_context_menu_rewind);
						}
					}
				} else {
					// Items that are local, not downloadable or already cached are handled here
					// from the playlist's playback state rather than the cache state.
					boolean currentList = audioService != null && playlist.matches(audioService.getPlaylist());
					boolean canPlay = currentList && playlist.isCurrentIndex(adjusted);
					PlaybackState state = playlist.getState();
					// Play is offered unless this row is the service's current track and the
					// playlist reports Playing.
					if(!canPlay || state != PlaybackState.Playing) {
						menu.add(CONTEXT_GROUP_PLAY, minfo.position, 0, R.string.podcast_context_menu_play);
					}
					if(canPlay) {
						if(state == PlaybackState.Playing || state == PlaybackState.Preparing) {
							menu.add(CONTEXT_GROUP_PAUSE, minfo.position, 0, R.string.podcast_context_menu_pause);
						}
						if(state != PlaybackState.Stopped) {
							menu.add(CONTEXT_GROUP_STOP, minfo.position, 0, R.string.podcast_context_menu_stop);
						}
						if(audioService != null && audioService.getPosition() > 0) {
							menu.add(CONTEXT_GROUP_RESET, minfo.position, 0, R.string.podcast_context_menu_rewind);
						}
					} else {
						int rewind = audioCacheService.getInt(item.getUri());
						if(rewind > 0) {
							menu.add(CONTEXT_GROUP_RESET, minfo.position, 0, R.string.podcast_context_menu_rewind);
						}
					}
					// Delete appears only for items whose file the cache service reports as
					// loaded.
					if(item != null && audioCacheService.isLoaded(item.getUri())) {
						menu.add(CONTEXT_GROUP_DELETE, minfo.position, 0, R.string.podcast_context_menu_delete);
					}
				}
			}
			if(canShare) {
				menu.add(CONTEXT_GROUP_SHARE, minfo.position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Group ids identify the action in onContextItemSelected; the row travels separately as the
	 * item id.
	 */
	private static final int CONTEXT_GROUP_RINGTONE = 1;
	private static final int CONTEXT_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_GROUP_ALARM = 3;
	private static final int CONTEXT_GROUP_SHARE = 4;
	private static final int CONTEXT_GROUP_TRACK_INFO = 6;
	static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
	static final int CONTEXT_GROUP_DOWNLOAD = 12;
	static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
	static final int CONTEXT_GROUP_STREAM = 14;
	static final int CONTEXT_GROUP_PLAY = 15;
	static final int CONTEXT_GROUP_PAUSE = 16;
	static final int CONTEXT_GROUP_STOP = 17;
	static final int CONTEXT_GROUP_RESET = 18;
	static final int CONTEXT_GROUP_DELETE = 19;
	
	/**
	 * The task is kept in cacheLoadTask so onStop can cancel it.
	 */
	void loadCache() {
		cacheLoadTask = new PodcastCacheRefreshTask(this);
		if(cacheLoadTask != null) {
			cacheLoadTask.execute();
		}
	}

	/**
	 * Recovers the playlist index as item id plus listOffset; an id of -1 is left to the
	 * superclass. Stop and pause act only when the row is the service's current track. Unknown
	 * groups return the superclass result directly.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = true;
		int baseIndex = item.getItemId();
		if(baseIndex != -1) {
			int adjusted = baseIndex + listOffset;
			switch(item.getGroupId()) {
				case CONTEXT_GROUP_STOP:
				{
					boolean currentList = audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
					boolean canPlayback = currentList && playlist.isCurrentIndex(adjusted);
					if(audioService != null && canPlayback) {
						audioService.prepare();
						audioService.setAutoPlay(true);
						startService(new Intent(audioService.getStopAction(), null, Podcast6528.this, audioService.getClass()));
					}
				}
				break;
				case CONTEXT_GROUP_PAUSE:
				{
					boolean currentList = audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
					boolean canPlayback = currentList && playlist.isCurrentIndex(adjusted);
					if(audioService != null && canPlayback) {
						audioService.prepare();
						audioService.setAutoPlay(true);
						startService(new Intent(audioService.getPauseAction(), null, Podcast6528.this, audioService.getClass()));
					}
				}
				break;
				case CONTEXT_GROUP_RESET:
					// Rewinding the current track seeks the service to 0; for any row the saved
					// position for its URI is set to 0, so the rewind entry disappears and the
					// adapter is refreshed to show it.
					if(audioService != null && playlist != null) {
						boolean currentList = playlist.matches(audioService.getPlaylist());
						boolean canPlayback = currentList && playlist.isCurrentIndex(adjusted);
						boolean reset = false;
						if(canPlayback) {
							audioService.prepare();
							audioService.setAutoPlay(true);
							audioService.seekTo(0);
							if(audioCacheService != null) {
								audioCacheService.putInt(playlist.getUri(adjusted), 0);
							}
							reset = true;
						} else if(audioCacheService != null) {
							audioCacheService.putInt(playlist.getUri(adjusted), 0);
							reset = true;
						}
						if(reset) {
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Play and stream both go through playTrack; resumed positions from the cache
				// service apply to both.
				case CONTEXT_GROUP_PLAY:
					playTrack(adjusted);
					break;
				case CONTEXT_GROUP_STREAM:
					playTrack(adjusted);
					break;
				// Uses the bound cache service when there is one; otherwise starts
				// AudioCacheService with a DOWNLOAD intent, the URI and AUTOPLAY true. The
				// DOWNLOADED broadcast with AUTOPLAY set then starts playback in
				// AudioCacheServiceReceiver. Live streams are skipped.
				case CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
					if(playlist != null) {
						AudioItem itemToDownload = playlist.getItem(adjusted);
						if(itemToDownload != null && itemToDownload.isDownloadable() && !itemToDownload.getTrackType().isLiveStream()) {
							if(audioCacheService != null) {
								audioCacheService.download(itemToDownload.getUri(), false, true);
							} else {
								Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
								intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", itemToDownload.getUri());
								intent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;
				// Same as download-and-play except the last download argument and the AUTOPLAY
				// extra are false, so the finished download does not start playback.
				case CONTEXT_GROUP_DOWNLOAD:
					if(playlist != null) {
						AudioItem itemToDownload = playlist.getItem(adjusted);
						if(itemToDownload != null && itemToDownload.isDownloadable() && !itemToDownload.getTrackType().isLiveStream()) {
							if(audioCacheService != null) {
								audioCacheService.download(itemToDownload.getUri(), false, false);
							} else {
								Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
								intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", itemToDownload.getUri());
								intent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case CONTEXT_GROUP_CANCEL_DOWNLOAD:
					if(playlist != null && audioCacheService != null) {
						AudioItem itemToDownload = playlist.getItem(adjusted);
						if(itemToDownload != null) {
							audioCacheService.cancelDownload(itemToDownload.getUri());
						}
					}
					break;
				// Deletion goes to the bound service or, if unbound, to a started service with a
				// DELETE intent; the DELETED broadcast then shows a toast for items of this
				// playlist.
				case CONTEXT_GROUP_DELETE:
					if(playlist != null) {
						AudioItem itemToDelete = playlist.getItem(adjusted);
						if(itemToDelete != null) {
							if(audioCacheService != null) {
								audioCacheService.deleteItem(itemToDelete.getUri());
							} else {
								Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this, AudioCacheService.class);
								intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", itemToDelete.getUri());
								startService(intent);
							}
						}
					}
					break;
				case CONTEXT_GROUP_RINGTONE:
					if(canSetRingtone) {
						setAsSound(adjusted, RingtoneManager.TYPE_RINGTONE);						
					}
					break;
				case CONTEXT_GROUP_NOTIFICATION:
					if(canSetNotification) {
						setAsSound(adjusted, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case CONTEXT_GROUP_ALARM:
					if(canSetAlarm) {
						setAsSound(adjusted, RingtoneManager.TYPE_ALARM);
					}
					break;
				// Shares the chosen row's text from buildNowPlayingText, falling back to the theme
				// station name when that text is empty; a missing playlist or item shows an error
				// toast instead.
				case CONTEXT_GROUP_SHARE:
					if(canShare) {
						Intent share = null;
						if(playlist != null) {
							AudioItem shareItem = playlist.getItem(adjusted);
							if(shareItem != null) {
								String nowPlaying = buildNowPlayingText(shareItem);
								if(nowPlaying.length() == 0) {
									String localStationName = ThemeHelper.getThemeName(this, themeColor);
									nowPlaying = getString(R.string.listening_to) + " " + localStationName;
								}
								share = new Intent(Intent.ACTION_SEND);
								share.setType("text/plain");
								share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
						}
						if(share != null) {
							startActivity(share);
						}
					}
					break;
				// Records the item and shows the progress dialog; onPrepareDialog then starts the
				// fetch for gettingTrackInfoItem.
				case CONTEXT_GROUP_TRACK_INFO:
					if(playlist != null) {
						AudioItem infoTarget = playlist.getItem(adjusted);
						if(infoTarget != null) {
							infoTarget.getTrackType().isLiveStream();
							gettingTrackInfoItem = infoTarget;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			};
		} else {
			handled = false;
		}
		return handled || super.onContextItemSelected(item);
	}
	
	/**
	 * Play hands the playlist to the service and starts it at the playlist's current index, or 0
	 * without a playlist. Prev and next go to the service when it plays this playlist; otherwise
	 * they move the local cursor and refresh the rows.
	 */
	@Override
	public void onClick(View v) {
		if(v != null) {
			int id = v.getId();
			if(id == R.id.play) {
				if(audioService != null) {
					// Play clicked
					audioService.setPlaylist(playlist);
					// prepare runs after setPlaylist so the service prepares the list just handed
					// to it.
					audioService.prepare();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
					startService(intent);
				}
			} else if(id == R.id.pause) {
				if(audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, Podcast6528.this, audioService.getClass()));
				}
			} else if(id == R.id.stop) {
				if(audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Podcast6528.this, audioService.getClass()));				
				}
			} else if(id == R.id.prev) {
				if(isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, Podcast6528.this, audioService.getClass()));				
				} else if(playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.next) {
				if(isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, Podcast6528.this, audioService.getClass()));
				} else if(playlist != null) {
					playlist.advance(ExpandMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.indicator_shuffle_box) {
				PlayOrder playOrder = getPlayOrder() == PlayOrder.SEQUENTIAL ? PlayOrder.SHUFFLE : PlayOrder.SEQUENTIAL;
			} else if(id == R.id.indicator_repeat_box) {
				// The repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from
				// the mode stored under REPEAT_MODE and showing a toast for each step.
				RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
				switch(repeatMode) {
					case OFF:
						applyRepeatMode(RepeatMode.ONE_TRACK, "Repeating current song.");
						break;
					case ONE_TRACK:
						applyRepeatMode(RepeatMode.ALL_TRACKS, "Repeating all songs.");
						break;
					case ALL_TRACKS:
						applyRepeatMode(RepeatMode.OFF, "Repeat is off.");
						break;
					default:
						break;
				}
			}
		}
	}
	
	/**
	 * Ids for the managed dialogs shown with showDialog; DIALOG_GETTING_TRACK_INFO is shown from
	 * the track-info context action.
	 */
	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Managed dialogs are created once per id and reused, so per-show content is set in
	 * onPrepareDialog. The track-info view is kept in trackInfoView, and the progress dialog's
	 * cancel listener is a PodcastCancelLoadListener.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			case DIALOG_ABOUT:
				dialog = DialogFactory.create(this);
				break;
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(R.string.ok, new PodcastDismissListener(this))
					.setOnCancelListener(new PodcastCancelResetListener(this));
				dialog = builder.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog pdialog = new ProgressDialog(this);
				dialog = pdialog;
				pdialog.setMessage(getString(R.string.getting_track_info));
				pdialog.setIndeterminate(true);
				pdialog.setOnCancelListener(new PodcastCancelLoadListener(this));
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// For track info, each field hides its heading, divider and text when empty, and a missing
		// title shows no_title. The progress dialog starts the info load: RemoteTrackInfoTask for live
		// items, MetadataTask for assets and MetadataLoadTask otherwise. Each task is kept in
		// trackInfoTask so onDestroy can cancel it.
		super.onPrepareDialog(id, dialog);
		// Fields are filled only when showingTrackInfo is set and the view exists, so a dialog
		// shown without a fetched result keeps its earlier content.
		if(id == DIALOG_TRACK_INFO) {
			if(showingTrackInfo && trackInfoView != null) {
				TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(text != null) {
					if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
						text.setText(trackInfoTitle);
					} else {
						text.setText(getString(R.string.no_title));
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View divider = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(heading != null) heading.setVisibility(View.VISIBLE);
					if(divider != null) divider.setVisibility(View.VISIBLE);
					if(text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) heading.setVisibility(View.GONE);
					if(divider != null) divider.setVisibility(View.GONE);
					if(text != null) text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				divider = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(heading != null) heading.setVisibility(View.VISIBLE);
					if(divider != null) divider.setVisibility(View.VISIBLE);
					if(text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) heading.setVisibility(View.GONE);
					if(divider != null) divider.setVisibility(View.GONE);
					if(text != null) text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				divider = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(heading != null) heading.setVisibility(View.VISIBLE);
					if(divider != null) divider.setVisibility(View.VISIBLE);
					if(text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) heading.setVisibility(View.GONE);
					if(divider != null) divider.setVisibility(View.GONE);
					if(text != null) text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				divider = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(heading != null) heading.setVisibility(View.VISIBLE);
					if(divider != null) divider.setVisibility(View.VISIBLE);
					if(text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) heading.setVisibility(View.GONE);
					if(divider != null) divider.setVisibility(View.GONE);
					if(text != null) text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				divider = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(heading != null) heading.setVisibility(View.VISIBLE);
					if(divider != null) divider.setVisibility(View.VISIBLE);
					if(text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(sv != null) {
							// The scroll task is posted to the scroll view's queue, so it runs
							// after this setup finishes instead of during it.
							sv.post(new PodcastScrollTask(this, sv));
						}
					}
				} else {
					if(heading != null) heading.setVisibility(View.GONE);
					if(divider != null) divider.setVisibility(View.GONE);
					if(text != null) text.setVisibility(View.GONE);
				}
			}
		} else if(id == DIALOG_GETTING_TRACK_INFO) {
			// A null item means nothing to fetch, so an error toast task is posted instead of
			// starting any task.
			AudioItem item = gettingTrackInfoItem;
			if(item != null) {
				if(item.getTrackType().isLiveStream()) {
					gettingTrackInfoItem = item;
					PodcastStatsListener callback = new PodcastStatsListener(this, item);
					RemoteTrackInfoTask infoTask = new RemoteTrackInfoTask(callback);
					trackInfoTask = infoTask;
					infoTask.execute(item.getUri());
				} else {
					gettingTrackInfoItem = item;
					PodcastPlaylistCallback callback = new PodcastPlaylistCallback(this, item);
					if(item.isAsset()) {
						MetadataTask assetTask = new MetadataTask(callback);
						trackInfoTask = assetTask;
						try {
							String fileName = item.getUri();
							String folder = (playlist != null ? playlist.getFolder() : null);
							// Assets are opened relative to the playlist folder when it is
							// non-empty. Example: folder audio and URI ep1.mp3 open audio/ep1.mp3;
							// a null or empty folder opens ep1.mp3.
							String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
							AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
							assetTask.execute(descriptor);
						} catch(IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if(handler != null) {
								handler.post(new PodcastShowInfoTask(this, item));
							}
						}
					} else {
						MetadataLoadTask fileTask = new MetadataLoadTask(callback);
						trackInfoTask = fileTask;
						fileTask.execute(item.getUri());
					}
				}
			} else {
				if(handler != null) {
					handler.post(new PodcastErrorToastTask(this));
				}
			}			
		}
	}
	
	/**
	 * The item whose info is being fetched; onSaveInstanceState stores it so onCreate can mark the
	 * fetch for restarting.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * Holds whichever info task onPrepareDialog started, so onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	CacheStore playlistListener;
	PodcastCacheRefreshTask cacheLoadTask;
	
	/**
	 * The last text passed to setTrackTitle, saved and restored through the bundle under
	 * StatusText.
	 */
	private String statusText;
	
	/**
	 * Values shown by the track-info dialog; each one is saved in the bundle and an empty or null
	 * value hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	private TextView trackTitleView;
	private ImageView artImageView;
	TextView currentTimeView;
	SeekBar seekBar;
	
	private ProgressSpinner seekCallbacks = new ProgressSpinner(new PodcastBlinkTask2(this));
	
	Runnable pendingRunnable = new PodcastProgressUpdater2(this);

	/**
	 * Static with an explicit activity reference; it lives only between onStart and onStop, when
	 * it is registered. Status changes refresh the rows, finished or already-cached downloads
	 * start playback when AUTOPLAY was requested, deletions of this playlist's files show a toast,
	 * and a load of this podcast's cache file triggers loadCache.
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
		final Podcast6528 activity;
	
		public AudioCacheServiceReceiver(Podcast6528 act) {
			activity = act;
		}
	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action) || 
						"com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String urlStr = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if(urlStr != null && urlStr.length() > 0) {
					// URIs not in this playlist are ignored, so downloads started from other
					// screens do not start playback here.
					int idx = activity.playlist != null ? activity.playlist.indexOfUri(urlStr) : -1;
					if(idx != -1) {
						boolean autoplay = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
						if(autoplay) {
							// The service gets this playlist before the PLAY intent is sent, and
							// bindPlayerService runs afterwards so the activity gets a connection
							// if it had none.
							if(activity.audioService != null) {
								activity.audioService.setPlaylist(activity.playlist);
								activity.audioService.prepare();
								activity.audioService.setAutoPlay(true);
							}
							Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, activity, AudioService.class);
							playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", idx);
							playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
							activity.startService(playIntent);
							activity.bindPlayerService();
						}
					}
				}
			} else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
				String urlStr = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if(urlStr != null && urlStr.length() > 0) {
					if(activity.playlist != null) {
						int idx = activity.playlist.indexOfUri(urlStr);
						if(idx != -1) {
							Toast.makeText(activity, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
				// Only the cache file named for this podcast triggers a reload and refresh.
				if(filename != null && filename.equals("Podcast6528_cache.dat")) {
					activity.loadCache();
					BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
					if(adapter!= null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {
			}
		}
	};

	/**
	 * Every action is ignored unless the service plays this activity's playlist. State changes
	 * refresh the rows, position updates move the seek bar and time text, and error messages
	 * replace the track title.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
		final Podcast6528 activity;
	
		public AudioServiceReceiver(Podcast6528 act) {
			activity = act;
		}
	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(activity.isPlayingPlaylist()) {
				if("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
					String stateStr = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
					int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
					BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
					// The seek bar is nulled in onStop, so position updates reach it only while it
					// is attached.
					if(activity.seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
						activity.seekBar.setProgress(position);
						activity.setCurrentTimeText(FormatUtils.formatDurationMillis(position));
					}
				} else if("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				} else if("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
				} else if("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
					String text = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
					if(text != null) {
						activity.setTrackTitle(text);
					}
				}
			}
		}
	};

	/**
	 * Applies playlists loaded or expanded by the manager. The saved repeat mode and the current play
	 * order are applied, state is synced with the service and the adapter is refreshed.
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * The receiver reads and writes the activity's playlist and service fields directly
		 * through this reference.
		 */
		final Podcast6528 activity;
	
		public PlaylistManagerReceiver(Podcast6528 act) {
			activity = act;
		}
	
		/**
		 * samePlaylist compares the service's list with the activity's previous playlist before it
		 * is replaced, and counts a service with no playlist as the same. It stays false without a
		 * bound service, so the direct service calls below run only when one is bound.
		 */
		@Override
		public void onReceive(Context c, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev232445.app294309.Podcast6528.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean samePlaylist = false;
				if(activity.audioService != null) {
					Playlist currentPlaylist = activity.audioService.getPlaylist();
					samePlaylist = (currentPlaylist == null) || currentPlaylist.matches(activity.playlist);
				}
				// The stored name must be a RepeatMode constant, as applyRepeatMode writes it;
				// valueOf throws IllegalArgumentException for any other string.
				RepeatMode repeatMode = RepeatMode.valueOf(c.getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
				PlayOrder playOrder = activity.getPlayOrder();
				Playlist loaded = (Playlist)intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
				if(loaded != null) {
					activity.playlist = loaded;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlayOrder(playOrder);
					activity.syncWithService(activity.playlist);
					activity.restoreListAdapter(activity.getListView());
					// A loaded playlist is written straight back to file; the expanded branch
					// below skips this because expandPlaylist already asked the manager to save
					// after expanding.
					activity.savePlaylistToFile();
					if(samePlaylist) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.prepare();
					}
					// Rebuilding the options menu lets the refresh and current-track items reflect
					// the new playlist.
					activity.invalidateOptionsMenu();
				}
			} else if("com.mivorio.dev232445.app294309.Podcast6528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist could be loaded, the list is expanded from the resource
				// arrays instead.
				activity.expandPlaylist();
			} else if("com.mivorio.dev232445.app294309.Podcast6528.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = false;
				if(activity.audioService != null) {
					Playlist currentPlaylist = activity.audioService.getPlaylist();
					samePlaylist = (currentPlaylist == null) || currentPlaylist.matches(activity.playlist);
				}
				RepeatMode repeatMode = RepeatMode.valueOf(c.getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
				PlayOrder playOrder = activity.getPlayOrder();
				Playlist expanded = (Playlist)intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
				if(expanded != null) {
					activity.playlist = expanded;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlayOrder(playOrder);
					activity.syncWithService(activity.playlist);
					activity.restoreListAdapter(activity.getListView());
					if(samePlaylist) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.prepare();
					}
					activity.invalidateOptionsMenu();
				}
				// The spinner is hidden after an expansion reply even when it carried no playlist.
				activity.hideRefreshProgress();
			} else if("com.mivorio.dev232445.app294309.Podcast6528.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if("com.mivorio.dev232445.app294309.Podcast6528.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS");
				if(statusStr != null) {
					// Only ERROR_EXPANDING hides the spinner; other statuses leave it as it is.
					LoadState status = LoadState.valueOf(statusStr);
					switch(status) {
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
	 * Registered for the RINGTONE_SET and ERROR replies to requests sent by setAsSound; both
	 * actions are matched and no further step follows.
	 */
	public static class SetRingtoneReceiver extends BroadcastReceiver {
		final Podcast6528 activity;
	
		public SetRingtoneReceiver(Podcast6528 act) {
			activity = act;
		}
	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if("com.mivorio.dev232445.app294309.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
}
