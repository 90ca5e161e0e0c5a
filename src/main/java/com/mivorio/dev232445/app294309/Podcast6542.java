/*
 * Shows a podcast's episode list and lets the user play, download, share or inspect each episode
 * through two bound services: an audio player and a download cache. The playlist is either built
 * at once from four resource arrays or, when expandable, loaded and expanded by a PlaylistManager
 * service that answers through broadcasts handled by the nested receivers. onStart binds both
 * services and registers the four receivers, and onStop undoes all of that and saves the playlist.
 * The activity, its receivers and its connection objects share the playlist, audioService and
 * audioCacheService fields, and each reader null-checks them because binds and broadcasts arrive
 * in no fixed order.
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

public class Podcast6542 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Milliseconds in one day: 1000 * 60 * 60 * 24 = 86,400,000, which still fits in an int before
	 * widening to long. onCreate sends it as the maximum age of the saved playlist file, and sends
	 * 0 when the track info dialog was open.
	 */
	private static final long ONE_DAY = 1000 * 60 * 60 * 24;
	
	/**
	 * View inflated for dialog 2. onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll offset, so it is only valid after onCreateDialog(2) has run.
	 */
	private View trackInfoView;
	/**
	 * Track info strings shown by dialog 2. They survive recreation through onSaveInstanceState
	 * and onCreate, and an empty or null value hides that section of the dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Item whose details are being fetched. The context menu sets it before showing dialog 3, and
	 * it is saved under "GettingTrackInfo" so a pending request survives rotation.
	 */
	AudioItem trackInfoItem;
	
	/**
	 * Bound player service, or null before the connection completes and after onDestroy. Code that
	 * dereferences it checks for null first or goes through isPlayingPlaylist, which does.
	 */
	AudioService audioService;
	/**
	 * The same connection is used by bindAudioService and playTrackAt and is released in onStop.
	 */
	private ServiceConnection audioConnection = new PlaylistServiceConnection11(this);
	boolean audioCacheBound;
	/**
	 * Set while a bindService call to the cache is in flight so onStart does not issue a second
	 * one. onStop clears it together with audioCacheBound.
	 */
	private boolean audioCacheBinding;
	AudioCacheService audioCacheService;
	private ServiceConnection audioCacheConnection = new Podcast6542CacheConnection(this);
	private boolean retainingConfig;
	/**
	 * Decides where the playlist comes from: true means load or expand through PlaylistManager and
	 * save it on stop, false means build it directly from resource arrays in onCreate.
	 */
	private boolean playlistExpandable;
	private ProgressSpinner playlistSource = new ProgressSpinner(new PodcastBlinker2(this));
	Runnable scrollRunnable = new PodcastProgressUpdater22(this);
	/**
	 * canShare gates the Share entry of the context menu. shareEnabled gates the share action
	 * provider in the options menu, which is removed while it is false.
	 */
	private boolean canShare = true;
	private boolean shareEnabled = false;
	/**
	 * Set when a track info request is outstanding. The receivers and callbacks that use it are
	 * package-private collaborators.
	 */
	boolean pendingTrackInfo = false;
	private final Handler mainHandler = new Handler();
	private MenuItem refreshMenuItem;
	/**
	 * Whether the options menu keeps its refresh item. It is saved and restored so the menu looks
	 * the same after recreation.
	 */
	private boolean needRefreshAction;
	ExpandPlaylistTask expandTask;
	/**
	 * Remembers a request to show the refresh spinner made before the menu item existed.
	 * onCreateOptionsMenu replays it once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * These flags gate context menu groups 1 to 3, which hand the chosen track to setAsRingtone.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	/**
	 * ListView scroll state captured in onSaveInstanceState and restored in
	 * onRestoreInstanceState. onResume applies it once and then clears it.
	 */
	private Parcelable listState;
	private boolean canSetAlarm = false;
	/**
	 * Added to a list position to get the playlist index in the context menu and in item clicks.
	 * With the default of 0, row 4 maps to track 4.
	 */
	private int groupOffset;
	private TextView trackTitleView;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * Current playlist shown by the adapter. PlaylistManagerReceiver replaces it when a loaded or
	 * expanded copy arrives, so other code must not keep an old reference.
	 */
	Playlist playlist;
	CacheStore cacheStore;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * -1 means the theme id has not been looked up yet. onCreate resolves it once, and it is then
	 * used for the action bar, the menus and the fallback share text.
	 */
	int accentColor = -1;
	TextView timeCurrentView;
	/**
	 * A single Toast is reused so that repeated repeat-mode taps replace the text instead of
	 * queuing a new toast for each tap.
	 */
	private Toast toast = null;
	SeekBar seekBar;
	/**
	 * serviceBound records a live binding. bindRequested blocks a second bindService while one is
	 * pending. onStop resets both after unbinding.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Last text put in the track title view, saved as "StatusText" and shown again in onCreate
	 * after recreation.
	 */
	private String statusText;
	private PlayMode playbackMode = PlayMode.STREAM;
	private ImageView frostingView;
	/**
	 * True while the track info dialog is up. It decides whether onPrepareDialog fills the dialog
	 * and forces a fresh playlist load in onCreate.
	 */
	boolean showingTrackInfo;
	/**
	 * Background task loading metadata for dialog 3. onDestroy cancels it with interruption so it
	 * does not outlive the activity.
	 */
	TrackInfoTask loadTask;

	/**
	 * Builds share text of the form "<listening_to> Title (Artist, Album, Date) URI". For example,
	 * title "Ep 1", artist "Ann", no album and date "2020-01-01" give "<listening_to> Ep 1 (Ann,
	 * <short date>) <uri>". Without a title the result is "<listening_to> <uri>". A null item, or
	 * an item with no title and an empty or null URI, gives "".
	 */
	private String describeTrack(final AudioItem item) {
		String trackDescription = "";
		
		if (item != null) {
			String listeningTo = getString(R.string.listening_to);
			String trackTitle = item.getTitle();
			if (trackTitle != null && trackTitle.length() > 0) {
				trackDescription = listeningTo + " " + trackTitle;
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getDate();
				
				// Each part counts only when it is non-null and non-empty, and the branches below
				// join just the present parts with ", ".
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				
				if (hasArtist || hasAlbum || hasYear) {
					trackDescription += " (";
					
					if (hasArtist) {
						// (Artist, Album, Year)
						trackDescription += artist;
						if (hasAlbum) {
							trackDescription += ", " + album;
						}
						if (hasYear) {
							// The raw date is parsed by DateParser and rendered as a
							// locale-formatted, abbreviated date rather than copied as stored.
							trackDescription += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasAlbum) {
						// (Album, Year)
						trackDescription += album;
						if (hasYear) {
							trackDescription += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasYear) {
						// (Year)
						trackDescription += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					
					trackDescription += ")";
				}

				if (trackDescription.length() > 0) {
					trackDescription += " ";
				}
				// The item's URI always ends the text after a space, so a shared message carries a
				// link even when no metadata is present.
				trackDescription += item.getUri();
			} else {
				trackDescription = item.getUri();
				if (trackDescription != null && trackDescription.length() > 0) {
					trackDescription = listeningTo + " " + item.getUri();
				} else {
					trackDescription = "";
				}
			}
		}

		return trackDescription;
	}
	
	/**
	 * Checks run in order: external storage mounted, playlist attached, index valid, not a live
	 * stream, and, for ringtones only, a phone radio present. Only when all pass does it hand the
	 * item, the playlist folder and the type to SetRingtoneService, which reports back through
	 * broadcasts caught by SetRingtoneReceiver.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		final String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			if (playlist != null) {
				// An out-of-range index becomes null here, so it shows the "could not get selected
				// item" toast instead of throwing.
				final AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (audioItem != null) {
					if (audioItem.getTrackType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
						// A missing TelephonyManager counts as phone-capable. A device whose phone
						// type is NONE can still set notification and alarm sounds, but not a
						// ringtone.
						boolean phoneEnabled = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
						if (!phoneEnabled && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent svc = new Intent(this, SetRingtoneService.class);
							svc.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.AUDIO_ITEM", audioItem);
							svc.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							svc.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(svc);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Creates the adapter on first use. Afterwards it swaps in the current playlist and, once
	 * bound, the cache service as status source. It then scrolls to the position saved by
	 * saveListPosition: for example, listIndex 7 and listTop -30 put row 7 thirty pixels above the
	 * top edge. With nothing saved, both default to 0, which is the top of the list.
	 */
	void refreshListAdapter(final ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				final PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, audioCacheService, R.layout.podcast_list_row_podcast6542);
				setListAdapter(adapter);
			} else {
				final PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					// While the cache service is unbound the adapter keeps its previous status
					// source. onStop sets that source to null.
					if (audioCacheService != null) {
						adapter.setStatusSource(audioCacheService);
					}
				}
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int offset = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				
				getListView().setSelectionFromTop(offset, top);
			}
		}
	}

	/**
	 * Applies the mode to the service and to the playlist, then persists its name in a shared
	 * preferences file that getSavedRepeatMode and the playlist receivers read. The options menu
	 * passes null text to change the mode silently, while the on-screen repeat box passes a
	 * message.
	 */
	private void setRepeatMode(final RepeatMode mode, final String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so a following getSavedRepeatMode already sees the
				// new value.
				ed.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}
	
	/**
	 * Defaults to OFF when nothing has been saved. Enum valueOf throws IllegalArgumentException if
	 * the stored string is not a RepeatMode name.
	 */
	private RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", Context.MODE_PRIVATE);
		return RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}

	/**
	 * The view lookup is cached, and the text is kept in statusText so it can be saved and shown
	 * again after recreation.
	 */
	void setTrackTitle(final String trackDescription) {
		statusText = trackDescription;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackDescription);
		}
	}

	final void setCurrentTime(final String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * True only when the cache service is bound, the URL is non-empty and a file exists at the
	 * path the cache maps that URL to.
	 */
	final boolean isDownloaded(final String url) {
		return audioCacheService != null && url != null && url.length() > 0 && new File(audioCacheService.getPath(url)).exists();
	}
	
	/**
	 * Moves the playlist cursor, gives the playlist to the service and sends it a play intent with
	 * the track index. It resumes from the position the cache stored for that URI, and it binds to
	 * the service if this activity is not bound yet.
	 */
	private void playTrackAt(final int itemIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(itemIndex);
		}
		
		// The adapter row and the playlist index are looked up with the same number, so this
		// relies on the adapter listing playlist items in playlist order.
		AudioItem item = (AudioItem) getListAdapter().getItem(itemIndex);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.prepare();
			audioService.setAutoPlay(true);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass()); 
			intent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", itemIndex);
			if (audioCacheService != null) {
				// A stored position of 0 or more is passed as SEEK_TO, and a negative value adds
				// no extra. After a rewind (group 18) the stored 0 makes playback start from the
				// beginning.
				int offset = audioCacheService.getInt(item.getUri());
				if (offset >= 0) {
					intent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", offset);
				}
			}
			startService(intent);
			
			// Dropping the cached view makes the next setTrackTitle look it up again.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				// Binding with the same play intent reuses the shared connection, and
				// bindRequested keeps bindAudioService from binding a second time.
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	// Hands the freshly loaded playlist to the service, keeping the service's current track if it plays the same list.
	void syncServicePlaylist(final Playlist newPlaylist) {
		// If the service holds a different playlist object that does not match the new one, the
		// method returns early and the service keeps its own list. If it matches, the service's
		// current track is carried over: first by index when that index still holds the playing
		// item, then by item equality, then by URI. For example, if the service plays item X,
		// which sits at index 5 in the new list, the new list's cursor becomes 5.
		if (audioService != null && newPlaylist != null) {
			final Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				if (audioPlaylist != playlist) {
					if (!audioPlaylist.matches(newPlaylist)) {
						return;
					}
					int currentIndex = audioPlaylist.getCurrentIndex();
					// -1 or a stale index means the stored index cannot be trusted, so the playing
					// item is searched for instead.
					if (currentIndex == -1 || !AudioItem.isSameItem(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							currentIndex = -1;
						}
					}
					// When nothing is found (-1), the new playlist keeps whatever cursor it
					// already had.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The playback state follows the service.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			// This handover also runs when the service had no playlist at all.
			audioService.setPlaylist(newPlaylist);
			audioService.prepare();
		}
	}

	/**
	 * Maps a RingtoneManager type to its user-facing label. Every caller in this class passes one
	 * of the three handled constants, and any other value throws IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		String result;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}

	/**
	 * Builds a playlist shell with the name, expand mode, order and item class but no resource
	 * arrays, and asks PlaylistManager to EXPAND it from the four resource array ids. The manager
	 * saves the result to the named file and reports back with PLAYLIST_EXPANDED or an ERROR
	 * status. The spinner shown here is hidden by either of those replies.
	 */
	final void expandPlaylist() {
		final Intent intent1 = new Intent("com.mivorio.dev232445.app294309.Podcast6542.PlaylistManager.action.EXPAND", null, this, Podcast6542_PlaylistManager.class);
		final PlaylistBuilder builder1 = new PlaylistBuilder(this)
				.setName("Podcast6542/podcast_playlist_294309_232445_6542")
				.setExpandMode(ExpandMode.MANUAL)
				.setPlayOrder(getShuffleMode())
				.setRepeatMode(RepeatMode.OFF)
				.setItemClass("com.mivorio.dev232445.app294309.Podcast6542_Episode");
		final Playlist newlist = builder1.build();
		if (newlist != null) {
			intent1.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST", newlist);
			intent1.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast6542_track_files);
			intent1.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast6542_track_titles);
			intent1.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast6542_track_descriptions);
			intent1.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast6542_track_types);
			intent1.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", "Podcast6542_playlist.json");
			intent1.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			
			startService(intent1);
			showRefreshProgress();
		} else {
			Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
			refreshListAdapter(getListView());
		}
	}

	final PlayOrder getShuffleMode() {
		PlayOrder mode = PlayOrder.SEQUENTIAL;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlayOrder();
			} else if (audioService != null) {
				mode = audioService.getPlayOrder();
			} else {
				mode = PlayOrder.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first visible row and its pixel offset, which refreshListAdapter reads back, plus
	 * the playback state name and the current track index. With no rows laid out, the offset falls
	 * back to 0.
	 */
	private void saveListPosition() {
		int offset = getListView().getFirstVisiblePosition();
		View firstChild = getListView().getChildAt(0);
		int top = firstChild == null ? 0 : firstChild.getTop();
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor customEditor = prefs.edit();
			if (customEditor != null) {
				customEditor.putInt("listIndex", offset);
				customEditor.putInt("listTop", top);
				if (playlist != null) {
					customEditor.putString("playerState", playlist.getState().name());
					customEditor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				customEditor.commit();
			}
		}
	}

	/**
	 * Compares with matches rather than identity, so a reloaded copy of the same playlist still
	 * counts as the one being played.
	 */
	final boolean isPlayingPlaylist() {
		boolean result = audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
		return result;
	}

	/**
	 * Share text comes from the first source that yields one. If the service is active, it is the
	 * now-playing text (unless it is the "no track" string) followed by the current item's URI.
	 * Otherwise it is describeTrack of the playlist's current item. If both are empty, it falls
	 * back to "<listening_to> <theme name>".
	 */
	private Intent buildShareIntent() {
		String extraText = "";
		if (audioService != null && audioService.isActive()) {
			final String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
				extraText = getString(R.string.listening_to) + " " + trackTitle;
			}
			
			final AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null) {
				if (extraText.length() > 0) {
					extraText += " ";
				}
				extraText += audioItem.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			extraText = describeTrack(playlist.getCurrentItem());
		}
		if (extraText.length() == 0) {
			final String appTitle = ThemeHelper.getThemeName(this, accentColor);
			extraText = getString(R.string.listening_to) + " " + appTitle;
		}
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, extraText);
		return intent;
	}

	/**
	 * With no refresh menu item yet, the request is only recorded, and onCreateOptionsMenu applies
	 * it once the item exists.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Sends the current playlist to PlaylistManager to be written to the same JSON file that
	 * onCreate loads from. Completion arrives as PLAYLIST_SAVED.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev232445.app294309.Podcast6542.PlaylistManager.action.SAVE", null, this, Podcast6542_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", "Podcast6542_playlist.json");
		intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST", playlist);
		startService(intent);
	}

	private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
		// On API 33 and later a runtime receiver must state its export mode. RECEIVER_NOT_EXPORTED
		// stops broadcasts from other apps from reaching it, and older versions take no flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Both flags must be false, so repeated onStart calls and the download autoplay path bind at
	 * most once until onStop resets them.
	 */
	final void bindAudioService() {
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			final Intent audioIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
	}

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
			final int id = v.getId();
			// Play gives the service this playlist and starts it at the playlist's current index,
			// or at 0 when no playlist is attached.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.prepare();
					
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service is playing this playlist, prev and next are sent to the
				// service. Otherwise only the local cursor moves and the list is redrawn to show
				// the new current row.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					
					final BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(ExpandMode.MANUAL);
					
					final BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				if (getShuffleMode() == PlayOrder.SEQUENTIAL) {
					PlayOrder nextShuffleMode = PlayOrder.SHUFFLE;
				} else {
					PlayOrder nextShuffleMode = PlayOrder.SEQUENTIAL;
				}
			} else if (id == R.id.indicator_repeat_box) {
				// The cycle starts from the saved preference, not from the playlist: OFF goes to
				// ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF, each with a
				// toast.
				RepeatMode nextRepeatMode = getSavedRepeatMode();
				switch (nextRepeatMode) {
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
        boolean handled = false;
        
        int trackIndex = item.getItemId();
        // An item id of -1 cannot be a list position, so such items go straight to the superclass.
        if (trackIndex != -1) {
        	trackIndex += groupOffset;
    		switch (item.getGroupId()) {
	    	case 1:
				if (canSetRingtone) {
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				}
	    		break;
    		case 2:
				if (canSetNotification) {
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
    			break;
    		case 3:
    			if (canSetAlarm) {
    				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
    			}
	    		break;
	    	case 4:
				if (canShare) {
					Intent intent = null;
					// Builds a share intent for the chosen track rather than the playing one, and
					// falls back to the app title when describeTrack yields nothing.
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String trackDescription = describeTrack(audioItem);
							if (trackDescription.length() == 0) {
								String appTitle = ThemeHelper.getThemeName(this, accentColor);
								trackDescription = getString(R.string.listening_to) + " " + appTitle;
							}
							
							final Intent trackIntent = new Intent(Intent.ACTION_SEND);
							trackIntent.setType("text/plain");
							trackIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
							intent = trackIntent;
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
				break;
			case 6:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioItem.getTrackType().isLiveStream();
						// Dialog 3 is the progress dialog. Its onPrepareDialog reads trackInfoItem
						// and starts the matching metadata loader.
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			// Download and play. With the cache service bound the request goes straight to it.
			// Otherwise a DOWNLOAD intent with AUTOPLAY true starts the service, and
			// AudioCacheServiceReceiver starts playback when the DOWNLOADED or ALREADY_IN_CACHE
			// broadcast arrives.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.getUri(), false, true);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", audioItem.getUri());
							downloadIntent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}
					}
				}
				break;
			// Same as group 11 but with AUTOPLAY false, so the file is only cached.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.getUri(), false, false);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", audioItem.getUri());
							downloadIntent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service, and there is no intent fallback here.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			// Groups 14 (stream) and 15 (play) take the same path. Whether the item is read from
			// the cache or streamed is left to the services.
			case 14:
				playTrackAt(trackIndex);
				break;
			case 15:
				playTrackAt(trackIndex);
				break;
			case 16:
				// Pause and stop only act when the chosen row is the service's current track in a
				// matching playlist. For other rows the tap does nothing.
				if (audioService != null && playlist != null) {
					boolean canPause = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (canPause) {
						audioService.prepare();
						audioService.setAutoPlay(true);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean canStop = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (canStop) {
						audioService.prepare();
						audioService.setAutoPlay(true);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18:
				// If the chosen row is the one playing, it seeks to 0 and clears the stored
				// position. Otherwise it only sets the stored position to 0, so the next
				// playTrackAt sends SEEK_TO 0. Either way the list is redrawn so progress shown
				// per row updates.
				if (audioService != null && playlist != null) {
					boolean canRewind = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					boolean didRewind = false;
					if (canRewind) {
						audioService.prepare();
						audioService.setAutoPlay(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.putInt(playlist.getUri(trackIndex), 0);
						}
						didRewind = true;
					} else if (audioCacheService != null) {
						audioCacheService.putInt(playlist.getUri(trackIndex), 0);
						didRewind = true;
					}
					if (didRewind) {
						final BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Deletes the cached file, either directly or by starting the cache service with a
				// DELETE intent. AudioCacheServiceReceiver shows a toast when DELETED arrives for
				// a URI in this playlist.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.getUri());
						} else {
							Intent deleteIntent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this, AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", audioItem.getUri());
							startService(deleteIntent);
						}
					}
				}
				break;
			// Unknown groups return the superclass result directly and skip the handled flag.
			default:
				return super.onContextItemSelected(item);
			}
        	
        	handled = true;
        }
        // handled stays false only when the item id was -1.
        if (!handled) {
        	return super.onContextItemSelected(item);
        }
        return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_list);
		
		// Resolved before the action bar is themed, because the theme id also feeds the menus and
		// share text later.
		if (accentColor == -1) {
			accentColor = ThemeHelper.getThemeId(this);
		}
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setHomeEnabled(actionBar, false);
			ThemeHelper.applyActionBarTheme(actionBar, accentColor);
		}
		ListView listView = getListView();
		// Long-pressing a row now calls onCreateContextMenu with that row's
		// AdapterContextMenuInfo.
		registerForContextMenu(listView);
        
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
        	frosting.setBackgroundColor(0x7f333333);
        }
        
		boolean showTrackInfo = false;
		
		// Restores the track info dialog contents, the status text and the refresh menu flags. A
		// saved trackInfoItem counts as the dialog being shown, even if ShowingTrackInfo was
		// false.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			showTrackInfo = trackInfoItem != null ? true : showingTrackInfo;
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// If PlaylistManager is still working from an earlier instance, no new LOAD is sent and
		// its broadcast will arrive at this instance. Expandability is computed only on a fresh
		// start, because otherwise the restored value is already set. The spinner is shown only
		// while expanding.
		if (Podcast6542_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast6542_track_types, R.array.Podcast6542_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast6542_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast6542_track_types, R.array.Podcast6542_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// With the dialog up the age limit is 0 ms, otherwise 86,400,000 ms. The manager
				// answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
				// expandPlaylist.
				final long maxAge = showingTrackInfo || showTrackInfo ? 0 : ONE_DAY;
				final Intent intent = new Intent("com.mivorio.dev232445.app294309.Podcast6542.PlaylistManager.action.LOAD", null, this, Podcast6542_PlaylistManager.class);
				intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", "Podcast6542_playlist.json");
				intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(intent);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays,
				// and the list is bound at once without any PlaylistManager round trip.
				final PlaylistBuilder builder = new PlaylistBuilder(this)
					.setName("Podcast6542/podcast_playlist_294309_232445_6542")
					.setResources(this,
						R.array.Podcast6542_track_files,
						R.array.Podcast6542_track_titles,
						R.array.Podcast6542_track_descriptions,
						R.array.Podcast6542_track_types)
					.setExpandMode(ExpandMode.MANUAL)
					.setPlayOrder(getShuffleMode())
					.setRepeatMode(RepeatMode.OFF)
					.setItemClass("com.mivorio.dev232445.app294309.Podcast6542_Episode");
				playlist = builder.build();
				refreshListAdapter(listView);
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		ActivityTracker.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
		AnalyticsHelper.init(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		final int position = info.position;
		final int trackIndex = position + groupOffset;
		
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			final AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (audioCacheService != null) {
				if (audioItem == null || !audioItem.isDownloadable() || audioItem.getTrackType().isLiveStream() || audioCacheService.isLoaded(audioItem.getUri())) {
					final boolean isMatch = audioService != null && playlist.matches(audioService.getPlaylist());
					final boolean isPlayable = isMatch && playlist.isCurrentIndex(trackIndex);
					final PlaybackState playbackState = playlist.getState();
					// Play is offered unless this exact row is the service's current track in a
					// matching playlist and is already Playing.
					if (!isPlayable || playbackState != PlaybackState.Playing) {
						menu.add(15, info.position, 0, R.string.podcast_context_menu_play);
					}
					if (isPlayable) {
						// Pause appears while Playing or Preparing, Stop in any state but Stopped,
						// and Rewind once the service position is past 0.
						if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
							menu.add(16, info.position, 0, R.string.podcast_context_menu_pause);
						}
						if (playbackState != PlaybackState.Stopped) {
							menu.add(17, info.position, 0, R.string.podcast_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, info.position, 0, R.string.podcast_context_menu_rewind);
						}
					} else if (audioCacheService.getInt(audioItem.getUri()) > 0) {
						menu.add(18, info.position, 0, R.string.podcast_context_menu_rewind);
					}
					if (audioItem != null) {
						if (audioCacheService.isLoaded(audioItem.getUri())) {
							menu.add(19, info.position, 0, R.string.podcast_context_menu_delete);
						}
					}
				} else {
					String url = audioItem.getUri();
					final CacheState downloadState = audioCacheService.getState(url);
					// Download entries are hidden while the item is QUEUED, DOWNLOADING,
					// DOWNLOADED or PLAYING. "Download and play" is also hidden while STREAMING,
					// and plain download is still offered then.
					final boolean shouldShowDownloadAndPlay = (audioCacheService != null) && 
																(downloadState != CacheState.QUEUED) &&
																(downloadState != CacheState.DOWNLOADING) &&
																(downloadState != CacheState.DOWNLOADED) &&
																(downloadState != CacheState.PLAYING);
					if (shouldShowDownloadAndPlay) {
						if (audioCacheService.getState(audioItem.getUri()) != CacheState.STREAMING) {
							menu.add(11, info.position, 0, R.string.podcast_context_menu_download_and_play);
						}
						menu.add(12, info.position, 0, R.string.podcast_context_menu_download);
					}
					String useUrl = audioItem.getUri();
					// Cancel is offered only during an active download.
					boolean shouldShowCancelDownload = (audioCacheService != null) && 
																(audioCacheService.getState(useUrl) == CacheState.DOWNLOADING);
					if (shouldShowCancelDownload) {
						menu.add(13, info.position, 0, R.string.podcast_context_menu_cancel_download);
					}
					String canUrl = audioItem.getUri();
					final CacheState streamState = audioCacheService.getState(canUrl);
					// Stream is hidden while the item is STREAMING, DOWNLOADING, DOWNLOADED or
					// PLAYING.
					boolean shouldShowStream = (audioCacheService != null) && 
																(streamState != CacheState.STREAMING) &&
																(streamState != CacheState.DOWNLOADING) &&
																(streamState != CacheState.DOWNLOADED) &&
																(streamState != CacheState.PLAYING);
					if (shouldShowStream) {
						menu.add(14, info.position, 0, R.string.podcast_context_menu_stream);
					}
					// In this branch pause and stop follow the service's live isPlaying and
					// isPreparing flags rather than the playlist's stored state.
					final boolean isMatch2 = audioService != null && playlist.matches(audioService.getPlaylist());
					final boolean isPlayable2 = isMatch2 && playlist.isCurrentIndex(trackIndex);
					if (isPlayable2 && audioService.isPlaying()) {
						menu.add(16, info.position, 0, R.string.podcast_context_menu_pause);
					}
					boolean showStop = isPlayable2 && (audioService.isPlaying() || audioService.isPreparing());
					if (showStop) {
						menu.add(17, info.position, 0, R.string.podcast_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, info.position, 0, R.string.podcast_context_menu_rewind);
						}
					} else if (audioCacheService.getInt(audioItem.getUri()) > 0) {
						menu.add(18, info.position, 0, R.string.podcast_context_menu_rewind);
					}
				}
			}
			if (canShare) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog result;
		switch (id) {
		case 0:
			result = DialogFactory.create(this);
			break;
		case 2:
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			result = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(R.string.ok, new TrackInfoOkListener2(this))
				.setOnCancelListener(new TrackInfoCancelListener2(this))
				.create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new ProgressCancelListener(this));
			result = progressDialog;
			break;
		default:
			result = super.onCreateDialog(id);
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		
		// With shareEnabled false the share item is removed, and shares go through the context
		// menu instead.
		if (shareEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				final ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
				shareProvider.setHistoryFileName("share_history.xml");
				shareProvider.setIntent(buildShareIntent());
			}
		} else {
			menu.removeItem(R.id.share);
		}

		ThemeHelper.applyMenuTheme(inflater, menu, true);

		// The refresh item is kept only when needed, so showRefreshProgress can swap in the
		// spinner. A spinner request made before the menu existed is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			// With no item held, later spinner requests are only recorded in
			// startProgressWhenReady.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);

		super.onDestroy();

		final AudioService dyingService = audioService;
		
		// The metadata task is cancelled and cleared so its callback no longer reaches a destroyed
		// activity.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		
		// Clearing both drawables releases the bitmaps held by the frosting view.
		if (frostingView != null) {
			frostingView.setImageDrawable(null);
			frostingView.setBackgroundDrawable(null);
			frostingView = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Opens the episode screen with the playlist and index. FLAG_ACTIVITY_CLEAR_TOP reuses an
		// existing episode screen on the back stack instead of stacking another.
		final int trackIndex = position + groupOffset;
		if (trackIndex >= 0) {
            final Intent intent = new Intent(this, Podcast6542_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", trackIndex);
			intent.putExtra("PLAYLIST", playlist);
			startActivity(intent);
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.preferences:
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			handled = true;
			break;
		case R.id.refresh:
			// The list position is saved before expanding, so refreshListAdapter can scroll back
			// to it when PLAYLIST_EXPANDED rebinds the list.
			saveListPosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			Intent shareIntent = buildShareIntent();
			startActivity(shareIntent);
			handled = true;
			break;
		case R.id.shuffle_mode_on: {
			PlayOrder nextShuffleMode = PlayOrder.SHUFFLE;
			break;
		}
		case R.id.shuffle_mode_off: {
			PlayOrder nextShuffleMode = PlayOrder.SEQUENTIAL;
			break;
		}
		// Repeat items count as handled only when a playlist exists. Otherwise they fall through
		// to ThemeHelper and the superclass.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			// Opens the episode screen for the playing track only when the service plays a
			// playlist matching this one and a current index is set. Otherwise a toast says no
			// track is available.
			final boolean canDisplayCurrentTrack;
			if (playlist != null && audioService != null) {
				canDisplayCurrentTrack = playlist.matches(audioService.getPlaylist());
			} else {
				canDisplayCurrentTrack = false;
			}
			final int currentTrack = canDisplayCurrentTrack ? playlist.getCurrentIndex() : -1;
			if (canDisplayCurrentTrack && currentTrack != -1) {
				Intent intent2 = new Intent(this, Podcast6542_Episode.class);
				intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent2.putExtra("TRACK_INDEX", currentTrack);
				intent2.putExtra("PLAYLIST", playlist);
				startActivity(intent2);
			} else {
				Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
		}
		// Items not handled here go to ThemeHelper first, then to the superclass.
		return handled || ThemeHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		ActivityTracker.pauseSession();
		ActivityTracker.onPause(this);
		
		super.onPause();
		
		// The position is written on every pause, so refreshListAdapter can restore it even if the
		// process is killed later.
		saveListPosition();

		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		case 2:
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistDivider = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) { 
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistDivider != null) {
						artistDivider.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) { 
						artistHeading.setVisibility(View.GONE);
					}
					if (artistDivider != null) {
						artistDivider.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumDivider = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumDivider != null) {
						albumDivider.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumDivider != null) {
						albumDivider.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearDivider = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearDivider != null) {
						yearDivider.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearDivider != null) {
						yearDivider.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastDivider != null) {
						shoutcastDivider.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastDivider != null) {
						shoutcastDivider.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionDivider != null) {
						descriptionDivider.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						
						final ScrollView trackInfoScroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (trackInfoScroller != null) {
							// The scroll runs as a posted runnable so it happens after the dialog
							// has laid out the new text.
							trackInfoScroller.post(new ScrollToBottomRunnable(this, trackInfoScroller));
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionDivider != null) {
						descriptionDivider.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;
		case 3:
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				if (audioItem.getTrackType().isLiveStream()) {
					trackInfoItem = audioItem;
					final StreamInfoCallback9 loadTaskCallback = new StreamInfoCallback9(this, audioItem);
					final RemoteTrackInfoTask loadStreamInfo = new RemoteTrackInfoTask(loadTaskCallback);
					loadTask = loadStreamInfo;
					loadStreamInfo.execute(audioItem.getUri());
				} else {
					trackInfoItem = audioItem;
					final PodcastInfoCallback2 loadTaskCallback = new PodcastInfoCallback2(this, audioItem);
					if (audioItem.isAsset()) {
						final MetadataTask metaTask = new MetadataTask(loadTaskCallback);
						loadTask = metaTask;
						try {
							String filePath = audioItem.getUri();
							// Asset paths are relative to the playlist folder when one is set. For
							// example, folder "audio" and URI "ep1.mp3" open "audio/ep1.mp3",
							// while a null or empty folder opens the URI as is.
							String folderPath = (playlist != null ? playlist.getFolder() : null);
							if (folderPath != null && !"".equals(folderPath)) {
								filePath = folderPath + "/" + filePath;
							}
							AssetFileDescriptor afd = getAssets().openFd(filePath);
							metaTask.execute(afd);
						} catch (IOException ex) {
							ex.printStackTrace();
							// On failure the pending request is cleared and the error is reported
							// through a runnable posted to the main looper instead of inside
							// onPrepareDialog.
							loadTask = null;
							trackInfoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new LoadErrorRunnable(this, audioItem));
							}
						}
					} else {
						final MetadataLoadTask metaTask = new MetadataLoadTask(loadTaskCallback);
						loadTask = metaTask;
						metaTask.execute(audioItem.getUri());
					}
				}
			} else {
				// A null trackInfoItem, such as after a failed restore, is reported through a
				// posted runnable as well.
				if (mainHandler != null) {
					mainHandler.post(new NoTrackRunnable(this));
				}
			}
			break;
		default:
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		if (gotoItem != null) {
			final boolean canDisplayCurrentTrack;
			if (playlist != null && audioService != null) {
				canDisplayCurrentTrack = playlist.matches(audioService.getPlaylist());
			} else {
				canDisplayCurrentTrack = false;
			}
			final int currentTrack = canDisplayCurrentTrack ? playlist.getCurrentIndex() : -1;
			if (canDisplayCurrentTrack && currentTrack != -1) {
				gotoItem.setVisible(true);
			} else {
				gotoItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			ActivityTracker.onRestart();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// Only stored here. onResume applies it after the list has its adapter again.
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
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The list state goes into the bundle, and trackInfoItem only when a request is pending.
		// The dialog scroll offset is read only while the dialog is showing, and every other track
		// info and menu flag is saved unconditionally for onCreate to read back.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
	
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View trackInfoScroller = trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoScroller != null) {
				trackInfoScrollY = trackInfoScroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		ActivityTracker.onStart();

		ThemeHelper.applyActionBarTheme(getSupportActionBar(), accentColor);
		// Reread on every start so a change made in PodcastPreferences applies on return.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		
		bindAudioService();
		// Binds the cache service at most once per start, and audioCacheBinding covers the time
		// before the connection reports back.
		if (!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding = true;
			bindService(new Intent("com.mivorio.dev232445.app294309.AudioCache.action.START", null, this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only if it is null. onStop unregisters it and
		// sets it back to null, so each start/stop cycle registers each receiver once.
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
				registerAppReceiver(audioCacheReceiver, filter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerAppReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev232445.app294309.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerAppReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.Podcast6542.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev232445.app294309.Podcast6542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev232445.app294309.Podcast6542.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev232445.app294309.Podcast6542.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev232445.app294309.Podcast6542.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerAppReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// Saves only expandable playlists, and not while PlaylistManager is itself saving or
		// expanding.
		if (playlistExpandable && !Podcast6542_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (expandTask != null) {
			expandTask.cancel(true);
			expandTask = null;
		}
		
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// The adapter stops using the cache service as a status source before that service is
		// unbound just below.
		final PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
		if (adapter != null) {
			adapter.setStatusSource((CacheStore) null);
		}

		if (audioCacheBound) {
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
		
		// Cached views are dropped so setTrackTitle and the position receiver look them up again
		// after a restart.
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshProgress();
		
		ActivityTracker.onStop();
	}

	@Override
	protected void onUserLeaveHint() {
		final AudioService svc = audioService;
	}

	/**
	 * Turns cache service broadcasts into list updates and actions: STATUS_CHANGE redraws rows.
	 * DOWNLOADED and ALREADY_IN_CACHE with AUTOPLAY start playing that track, DELETED shows a
	 * toast for this playlist's files, and LOADED of this podcast's cache file starts
	 * ExpandPlaylistTask.
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
		final Podcast6542 activity;
	
		public AudioCacheServiceReceiver(Podcast6542 activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final Podcast6542 activity = this.activity;
			final String action = intent.getAction();
			if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// indexOfUri gives -1 for a URI outside this playlist, so downloads started
					// from other screens never autoplay here.
					int trackIndex = this.activity.playlist != null ? this.activity.playlist.indexOfUri(fromUri) : -1;
					if (trackIndex != -1 && intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false)) {
						if (this.activity.audioService != null) {
							this.activity.audioService.setPlaylist(this.activity.playlist);
							this.activity.audioService.prepare();
							this.activity.audioService.setAutoPlay(true);
						}
						Intent startServiceIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this.activity, AudioService.class);
						startServiceIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
						startServiceIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
						this.activity.startService(startServiceIntent);
						// The play intent can start the service before any binding exists.
						// bindAudioService then attaches, or does nothing if a bind is already
						// done or pending.
						this.activity.bindAudioService();
					}
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (this.activity.playlist != null && this.activity.playlist.indexOfUri(fromUri) != -1) {
						Toast.makeText(this.activity, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
				String cacheFileName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
				// Only this podcast's cache file triggers the expand task, so cache loads for
				// other playlists are ignored.
				if (cacheFileName != null && cacheFileName.equals("Podcast6542_cache.dat")) {
					activity.expandTask = new ExpandPlaylistTask(activity);
					if (activity.expandTask != null) {
						activity.expandTask.execute(new Void[0]);
					}
					final BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {
				// ignore
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {
				// ignore
			}
		}
	}

	/**
	 * Handles player broadcasts only while the service plays a playlist matching this one, so
	 * events from other playlists leave the screen unchanged.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
		final Podcast6542 activity;
	
		public AudioServiceReceiver(Podcast6542 activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (this.activity.isPlayingPlaylist()) {
				if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
					int mediaPlayerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
				
					final BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
					// The seek bar and time label update only when a seek bar has been assigned,
					// and the position extra defaults to 0 if missing.
					if (this.activity.seekBar != null) {
						final int seekPosition = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
						this.activity.seekBar.setProgress(seekPosition);
						final String durationText = FormatUtils.formatDurationMillis(seekPosition);
						if (this.activity.timeCurrentView == null) {
							this.activity.timeCurrentView = (TextView)this.activity.findViewById(R.id.time_current);
						}
						if (this.activity.timeCurrentView != null) {
							this.activity.timeCurrentView.setText(durationText);
						}
					}
				} else if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
					final String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						// A player error replaces the track title and becomes the saved status
						// text.
						this.activity.setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Applies PlaylistManager results: a loaded or expanded playlist replaces the current one,
	 * keeping the saved repeat mode and the current play order, and is then synced to the service
	 * and rebound to the list. NOT_LOADED falls back to expanding, and an ERROR with status
	 * ERROR_EXPANDING hides the spinner.
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver {
		final Podcast6542 activity;
	
		public PlaylistManagerReceiver(Podcast6542 activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev232445.app294309.Podcast6542.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old playlist before it is replaced. It is also true when
				// the service has no playlist, so the new list is handed over in that case too.
				boolean wasMatch = this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().matches(this.activity.playlist));
			
				RepeatMode oldRepeatMode = this.activity.getSavedRepeatMode();
				PlayOrder oldShuffleMode = this.activity.getShuffleMode();
			
				Playlist loadedPlaylist = (Playlist)intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
				if (loadedPlaylist != null) {
					this.activity.playlist = loadedPlaylist;
				
					this.activity.playlist.setRepeatMode(oldRepeatMode);
					this.activity.playlist.setPlayOrder(oldShuffleMode);
					this.activity.syncServicePlaylist(this.activity.playlist);
					this.activity.refreshListAdapter(this.activity.getListView());
					// A loaded playlist is saved again at once. The expanded case skips this
					// because its EXPAND request already asked the manager to save after
					// expanding.
					this.activity.savePlaylist();
					if (wasMatch) {
						this.activity.audioService.setPlaylist(this.activity.playlist);
						this.activity.audioService.prepare();
					}

					// Rebuilds the options menu so the goto item's visibility reflects the new
					// playlist.
					this.activity.invalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev232445.app294309.Podcast6542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				this.activity.expandPlaylist();
			} else if ("com.mivorio.dev232445.app294309.Podcast6542.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasMatch = this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().matches(this.activity.playlist));
			
				RepeatMode oldRepeatMode = this.activity.getSavedRepeatMode();
				PlayOrder oldShuffleMode = this.activity.getShuffleMode();
			
				Playlist expandedPlaylist = (Playlist)intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
				if (expandedPlaylist != null) {
					this.activity.playlist = expandedPlaylist;
				
					this.activity.playlist.setRepeatMode(oldRepeatMode);
					this.activity.playlist.setPlayOrder(oldShuffleMode);
					this.activity.syncServicePlaylist(this.activity.playlist);
					this.activity.refreshListAdapter(this.activity.getListView());
					if (wasMatch) {
						this.activity.audioService.setPlaylist(this.activity.playlist);
						this.activity.audioService.prepare();
					}

					this.activity.invalidateOptionsMenu();
				}
				// The spinner is hidden even when the expanded playlist extra is missing, so it
				// cannot stay up after the manager replies.
				this.activity.hideRefreshProgress();
			} else if ("com.mivorio.dev232445.app294309.Podcast6542.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev232445.app294309.Podcast6542.PlaylistManager.broadcast.ERROR".equals(action)) {
				LoadState status;
				String statusString = intent.getStringExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException if the status string is not a
					// LoadState name.
					status = LoadState.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						this.activity.hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the broadcasts SetRingtoneService sends after setAsRingtone starts
	 * it.
	 */
	public static class SetRingtoneReceiver extends BroadcastReceiver {
		final Podcast6542 activity;

		public SetRingtoneReceiver(Podcast6542 activity) {
			super();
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
