/*
 * Shows a list of podcast episodes, keeps it in step with a background playback service and a
 * download cache service, and offers per-row actions through a context menu. The playlist comes
 * from one of two places. It is either built at once from resource arrays, or requested from
 * Podcast6530_PlaylistManager as a LOAD or EXPAND and delivered later by broadcast to
 * PlaylistManagerReceiver. onStart binds both services and registers four receivers; onStop saves,
 * unbinds and unregisters them in the reverse pairing, so every lifecycle path must keep those
 * pairs balanced. Service-facing fields are null until the matching connection completes. Every
 * caller therefore checks them before use.
 */
package com.mivorio.dev232445.app294309;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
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
 * Also acts as the click listener for the transport buttons. The nested static receivers reach
 * back into the package-private fields declared here, so those fields are part of how the
 * receivers work, not just internal state.
 */
public class Podcast6530 extends SherlockListActivity implements
    View.OnClickListener {
  /**
   * Kept in fields because unbindService must be given the same ServiceConnection instance that
   * was passed to bindService. onStop relies on that when it unbinds.
   */
  private ServiceConnection audioServiceConnection = new Podcast6530Connection(this);
  private ServiceConnection audioCacheConnection = new Podcast6530CacheConnection(this);
  /**
   * Each receiver field is null exactly while its receiver is unregistered. onStart only creates
   * and registers one when the field is null, and onStop unregisters and nulls it, so a receiver
   * is never registered twice or unregistered without being registered.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private ProgressSpinner stateListener = new ProgressSpinner(new Podcast6530BlinkTask(this));
  Runnable updateRunnable = new Podcast6530ProgressUpdater(this);
  private AudioCacheServiceReceiver audioCacheReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Filled by onRestoreInstanceState and consumed once in onResume, then cleared. A later resume
   * without a new restore therefore does not jump the list back to an old position.
   */
  private Parcelable listState;
  /**
   * Created by AudioCacheServiceReceiver when the cache file finishes loading. onStop cancels it
   * and drops the reference, so a task never outlives the visible period that started it.
   */
  CacheStatusTask cacheLoadTask;
  /**
   * Re-read from PodcastPreferences on every onStart, so a change made in the preferences screen
   * takes effect when the user returns here.
   */
  private PlayMode preferenceMode = PlayMode.STREAM;
  private Toast toast = null;
  /**
   * Decided in onCreate from the track type and file arrays, or restored from the saved bundle.
   * When true, the playlist is loaded or expanded through the playlist manager, saved in onStop,
   * and reported to ActivityTracker on restart.
   */
  private boolean playlistExpandable;
  /**
   * Null until onCreateOptionsMenu finds the refresh item. It is also null when that item has been
   * removed, so show and hide calls fall back to the flag instead of touching a missing item.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a request to show the refresh spinner that arrived before the options menu existed.
   * onCreateOptionsMenu replays it. It is also saved in the bundle so the request survives
   * recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the refresh item stays in the options menu. It is set only for expandable playlists,
   * because only those can be refreshed through the playlist manager.
   */
  private boolean needRefreshAction;

  /**
   * The current theme color, -1 until it is read in onCreate.
   */
  public int themeColor = -1;

  /**
   * True while the activity is being recreated for a configuration change.
   */
  private boolean configChanging;

  /***************************************************
   * Variables for track info dialog
   ***************************************************/
  /**
   * When true, the track info dialog view is visible.
   */
  boolean showingTrackInfo;
  /** The title shown in the track info dialog. */
  String trackInfoTitle;
  /** The album shown in the track info dialog. */
  String trackInfoAlbum;
  /** The artist shown in the track info dialog. */
  String trackInfoArtist;
  /** The year shown in the track info dialog. */
  String trackInfoYear;
  /** The shoutcast info shown in the track info dialog. */
  String trackInfoShoutcast;
  /** The description shown in the track info dialog. */
  String trackInfoDescription;
  /** The item for which we are currently getting track info. */
  AudioItem pendingTrackInfoItem;
  /** This is the current track info Task for configuration changes. */
  TrackInfoTask trackInfoTask;
  /** The layout for the track info dialog. */
  private View trackInfoView;
  /** If track info dialog was showing and user scrolled, current scroll pos is stored. */
  int trackInfoScrollY;

  /***************************************************
   * Variables for context menu and related
   ***************************************************/
  /** When true, an item may be set as ringtone. */
  private boolean setRingtoneEnabled = false;
  /** When true, an item may be set as notification sound. */
  private boolean setNotificationEnabled = false;
  /** When true, an item may be set as alarm sound. */
  private boolean setAlarmEnabled = false;
  /** When true, shows the Share menu item. */
  private boolean shareEnabled = true;
  /** When true, we can use share action provider. */
  private boolean shareProviderEnabled = false;
  boolean trackInfoLoading = false;
  /** The handler through which delayed tasks go to the event queue. */
  private final Handler handler = new Handler();
  /** The playlist on which this activity is based. */
  Playlist playlist;
  /**
   * The title of the currently playing track so that we can show it in case the user goes away and
   * then comes back to the activity.
   */
  private String statusText;
  /** The play progress bar for the current track. */
  SeekBar progressBar;
  /** Text view indicating current play time for current track. */
  TextView timeCurrentView;
  CacheStore trackChangeListener;
  /** The view that displays the current track title. */
  private TextView trackTitleView;
  /**
   * Its drawables are detached in onDestroy so the images are not held after the activity is gone.
   */
  private ImageView backgroundView;
  /** Offset added to list positions to get playlist indexes. */
  private int playlistOffset;
  /**
   * True if we've already bound the service, we bind on start and release on stop of this activity,
   * so this will most often be true.
   */
  boolean serviceBound = false;
  /**
   * Set to true when we call bindService.
   */
  private boolean bindingStarted = false;
  /**
   * True if we've bound the audio cache service, false otherwise.
   */
  boolean audioCacheBound;
  /** True if we are currently binding the audio cache service. */
  private boolean audioCacheBinding;
  /** Interface to the AudioService via its binder, only available after binding completes. */
  AudioService audioService;
  /** Interface to the cache service via its binder. */
  AudioCacheService audioCacheService;

  /**
   * Builds the "listening to" text used for sharing a single item. A null item gives an empty
   * string. An item with a title gives the prefix, the title, an optional parenthesised detail
   * part and then the item address. An item without a title gives the prefix and the address, or
   * an empty string if the address is also empty. Callers treat an empty result as a signal to
   * fall back to the theme name.
   */
  private String describeItem(AudioItem item) {
    String message = "";
    if (item != null) {
      String titlePrefix = getString(R.string.listening_to);
      String title = item.getTitle();
      if (title != null && title.length() > 0) {
        String result = titlePrefix + " " + title;
        String artist = item.getArtist();
        String album = item.getAlbum();
        String year = item.getDate();

        // Each detail counts as present only when it is non-null and non-empty, so blank metadata
        // fields never produce stray separators.
        boolean showArtist = (artist != null && artist.length() > 0);
        boolean showAlbum = (album != null && album.length() > 0);
        boolean showYear = (year != null && year.length() > 0);
        // The comma separator is only placed between fields that are present. For example, artist
        // "A" with year present and no album gives " (A, <short date>)". Album alone gives " (B)",
        // and no details at all skips the parentheses entirely.
        if (showArtist || showAlbum || showYear) {
          result += " (";
          if (showArtist) {
            result += artist;
            if (showAlbum) {
              result += ", " + album;
            }
            if (showYear) {
              // The stored date string goes through DateParser and is shown as an abbreviated
              // date. The text depends on the device locale, not on the raw stored form.
              result += ", "
                  + DateUtils.formatDateTime(this, DateParser.parse(year)
                      .getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          } else if (showAlbum) {
            result += album;
            if (showYear) {
              result += ", "
                  + DateUtils.formatDateTime(this, DateParser.parse(year)
                      .getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          } else if (showYear) {
            result += DateUtils.formatDateTime(this, DateParser.parse(year)
                .getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
          }
          result += ")";
        }
        // The result always holds at least the prefix at this point, so a single space always
        // separates the description from the address that follows.
        if (result.length() > 0) {
          result += " ";
        }
        result += item.getUri();
        message = result;
      } else {
        // With no title the address stands in for it. An empty or null address leaves the message
        // empty, so the caller's fallback text is used.
        title = item.getUri();
        String result = "";
        if (title != null && title.length() > 0) {
          result = titlePrefix + " " + item.getUri();
        }
        message = result;
      }
    }
    return message;
  }

  /**
   * Checks its preconditions in a fixed order: external storage mounted, playlist attached, index
   * valid, item not a live stream, and the phone capability for the ringtone type. Each failed
   * check shows a long toast naming the problem. When every check passes, the work is handed to
   * SetRingtoneService with the item, the playlist folder and the type. The service's outcome
   * arrives later as a broadcast handled by SetRingtoneReceiver. ringtoneType must be one of the
   * three RingtoneManager types, or ringtoneTypeName throws.
   */
  private void setItemAsRingtone(int index, int ringtoneType) {
    boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(Environment
        .getExternalStorageState());
    if (hasExternalStorage) {
      if (playlist != null) {
        AudioItem item = null;
        // An invalid index leaves the item null, which reaches the "could not get selected item"
        // toast rather than an exception.
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        }
        if (item != null) {
          if (item.getTrackType()
              .isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG)
                .show();
          } else {
            // Assumes a phone is present unless TelephonyManager explicitly reports
            // PHONE_TYPE_NONE. A device where the manager is unavailable is treated as a phone.
            boolean hasCellPhone = true;
            TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
              if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasCellPhone = false;
              }
            }
            // Devices without a phone radio may still set notification and alarm sounds. Only the
            // ringtone type is refused on them.
            if (hasCellPhone || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.AUDIO_FOLDER",
                  playlist.getFolder());
              intent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_TYPE",
                  ringtoneType);
              startService(intent);
            } else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                  .show();
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
              .show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG)
            .show();
      }
    } else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
          Toast.LENGTH_LONG)
          .show();
    }
  }

  /**
   * Creates the PlaylistAdapter the first time. On later calls it keeps the existing adapter and
   * swaps in the current playlist, and the cache service as status source when one is bound.
   * Either way it then scrolls to the position saved by saveListPosition. Because the scroll
   * restore runs on every call, each playlist load or expansion returns the list to the last saved
   * position. A null list argument skips everything.
   */
  void bindListAdapter(ListView list) {
    if (list != null) {
      if (this.getListAdapter() == null) {
        PlaylistAdapter adapter;
        adapter = new PlaylistAdapter(this, playlist, audioCacheService,
            R.layout.podcast_list_row_podcast6530);
        this.setListAdapter(adapter);
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) this.getListAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
          // The status source is only replaced when the cache service is bound. onStop sets it to
          // null, and it stays null until a later call finds the service again.
          if (audioCacheService != null) {
            adapter.setStatusSource(audioCacheService);
          }
        }
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        // Defaults of 0 and 0 put the list at its first row with no offset when no position has
        // been saved yet.
        int idx = prefs.getInt("listIndex", 0);
        int top = prefs.getInt("listTop", 0);
        ListView listView = this.getListView();
        listView.setSelectionFromTop(idx, top);
      }
    }
  }

  /**
   * Applies the mode to the service and the playlist when each is present, then persists it under
   * REPEAT_MODE in the shared preferences file. onClick and PlaylistManagerReceiver read the mode
   * back from that file, so the file is the source of truth across recreations. commit writes
   * synchronously before the toast is shown. A null or empty message, as the options-menu path
   * passes, shows no toast.
   */
  private void setRepeatMode(RepeatMode mode, String statusMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.setRepeatMode(mode);
    }
    SharedPreferences prefs = this.getSharedPreferences(
        "com.mivorio.dev232445.app294309.SoundBoardActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (statusMessage != null && statusMessage.length() > 0) {
      if (statusMessage != null && statusMessage.length() > 0) {
        // One Toast instance is created lazily and reused, so repeated taps on the repeat
        // indicator replace its text instead of queuing several toasts.
        if (toast == null) {
          toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
          toast.setText(statusMessage);
          toast.show();
        }
      }
    }
  }

  /**
   * Stores the text in statusText so onSaveInstanceState can carry it across recreation. The view
   * is looked up lazily and cached. onStop and playTrack clear the cached view so the next call
   * finds it again in the current layout.
   */
  void setTrackTitle(String title) {
    this.statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Same lazy lookup as setTrackTitle. A layout without the time view makes the call a no-op
   * instead of failing.
   */
  final void setCurrentTime(String text) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  /**
   * Returns true when the cache service has a file for the given address on disk.
   */
  boolean isDownloaded(String uri) {
    // False whenever the cache service is not bound or the address is null or empty. Otherwise it
    // asks the cache service where that address would be stored and checks whether a file exists
    // at that path.
    return audioCacheService != null && uri != null && uri.length() > 0
        && new File(audioCacheService.getPath(uri)).exists();
  }

  /**
   * Marks the index as current in the playlist and hands the whole playlist to the service. It
   * then starts the service with the service's own play action and the track index. Nothing is
   * started if the adapter has no item there or the service is not yet bound; in that case only
   * the current index changes.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    AudioItem item = (AudioItem) this.getListAdapter()
        .getItem(index);
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.prepare();
        audioService.setAutoPlay(true);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", index);
        if (audioCacheService != null) {
          // The cache service keeps a per-address resume position. A value of zero or more is
          // passed as a seek target, so playback continues where it left off. The rewind action
          // writes 0 here to force a fresh start.
          int seekTo = audioCacheService.getInt(item.getUri());
          if (seekTo >= 0) {
            intent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", seekTo);
          }
        }
        startService(intent);
        // Forces setTrackTitle to look the title view up again on its next use.
        trackTitleView = null;
        // A bind is only issued when no connection exists yet. bindingStarted is raised first so
        // startAudioService does not issue a second bind while this one is pending.
        if (!serviceBound) {
          bindingStarted = true;
          bindService(intent, audioServiceConnection, Service.BIND_AUTO_CREATE);
        }
      }
    }
  }

  /**
   * Hands the given playlist to the audio service. When the service already holds another playlist
   * with the same id, the track the service is on is kept as current track.
   */
  void mergeServicePlaylist(Playlist loaded) {
    // Does nothing unless both the service and the loaded playlist exist. When the service holds a
    // different playlist object that does not match the loaded one, it returns early, and the
    // service keeps its own playlist untouched. When the service holds this activity's own
    // playlist object, the index lookup is skipped and only the state is copied.
    if (audioService != null && loaded != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        if (servicePlaylist != playlist) {
          if (!servicePlaylist.matches(loaded)) {
            return;
          }
          // Trusts the service playlist's index only while it still points at the item the service
          // reports as current. Otherwise it searches the loaded playlist, first by indexOf, then
          // by address. For example, if the current episode moved from index 3 to 5 in the
          // reloaded list, the address search finds 5 and that becomes current.
          int currentTrack = servicePlaylist.getCurrentIndex();
          if (currentTrack == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(currentTrack),
              audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              currentTrack = loaded.indexOf(item);
              if (currentTrack == -1) {
                currentTrack = loaded.indexOfUri(item.getUri());
              }
            } else {
              currentTrack = -1;
            }
          }
          // An index that is -1 or out of range leaves the loaded playlist's own current index
          // unchanged.
          if (loaded.isValidIndex(currentTrack)) {
            loaded.setCurrentIndex(currentTrack);
          }
        }
        // The playback state is copied whenever the service had a playlist, so row indicators
        // reflect real playback right after a reload.
        loaded.setPlaybackState(audioService.getState());
      }
      audioService.setPlaylist(loaded);
      audioService.prepare();
    }
  }

  /**********************************************************************************************
   * START MENU HELPERS
   **********************************************************************************************/

  private String ringtoneTypeName(int ringtoneType) {
    // Maps a RingtoneManager type to the localized name used in toasts. Any other value throws
    // IllegalArgumentException, so callers must pass one of the three constants.
    String name;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_ALARM:
        name = getString(R.string.alarm_sound);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        name = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_RINGTONE:
        name = getString(R.string.ringtone);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return name;
  }

  /**********************************************************************************************
   * END MENU HELPERS
   **********************************************************************************************/

  /**********************************************************************************************
   * START STATE HANDLING
   **********************************************************************************************/
  /**
   * Returns the play order to use.
   */
  final PlayOrder getPlayOrder() {
    // Callers use this order when building or expanding playlists, and when a loaded playlist
    // arrives from the playlist manager.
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
   * Saves the list position and the playlist state to the preferences.
   */
  private void saveListPosition() {
    // Saves the first visible row and the pixel offset of its top edge. The offset is negative
    // when that row is partly scrolled off. For example, row 12 scrolled up by 30 pixels is stored
    // as 12 and -30, and bindListAdapter passes them back to setSelectionFromTop. An empty list
    // has no child, so the offset falls back to 0.
    int pos = getListView().getFirstVisiblePosition();
    View v = getListView().getChildAt(0);
    int offset = (v == null) ? 0 : v.getTop();
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt("listIndex", pos);
        editor.putInt("listTop", offset);
        // The playback state name and current track are only written when a playlist exists, so
        // earlier values stay in place otherwise.
        if (playlist != null) {
          editor.putString("playerState", playlist.getState()
              .name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  final boolean isPlayingPlaylist() {
    // True only when the service is bound, a playlist is attached and the two playlists match.
    // Previous and next commands, and every broadcast in AudioServiceReceiver, are gated on this.
    // Playback of some other playlist therefore never drives this screen.
    return (audioService != null && playlist != null && playlist
        .matches(audioService.getPlaylist()));
  }

  /**
   * Builds an intent to share information about the currently selected or playing media item.
   * 
   * @return the ACTION_SEND intent with the text to share
   */
  private Intent buildShareIntent() {
    // Prefers live data from an active service: its now-playing text, unless empty or equal to the
    // "no track" string, followed by the current item's address. Without an active service it
    // describes the playlist's current item. If both yield nothing, it falls back to "listening
    // to" plus the theme name. The result is therefore never empty.
    String result = "";
    if (audioService != null && audioService.isActive()) {
      String titlePrefix = getString(R.string.listening_to);
      String trackInfoTitle = audioService.getNowPlayingText();
      if (trackInfoTitle != null && trackInfoTitle.length() > 0
          && !trackInfoTitle.equals(getString(R.string.no_track))) {
        result = titlePrefix + " " + trackInfoTitle;
      }
      AudioItem item = audioService.getCurrentItem();
      if (item != null) {
        if (result.length() > 0) {
          result += " ";
        }
        result += item.getUri();
      }
    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
      AudioItem item = playlist.getCurrentItem();
      result = describeItem(item);
    }
    if (result.length() == 0) {
      String themeName = ThemeHelper.getThemeName(this, themeColor);
      result = (getString(R.string.listening_to) + " " + themeName);
    }
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_TEXT, result);

    return intent;
  }

  private void showRefreshProgress() {
    // When the refresh item exists, its action view is replaced by an indeterminate progress
    // layout. Otherwise the request is remembered and onCreateOptionsMenu applies it once the item
    // exists.
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  final void hideRefreshProgress() {
    // Clears the pending flag as well as the action view, so a spinner requested before the menu
    // existed is not shown later by mistake.
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(null);
    }
    startProgressWhenReady = false;
  }

  /**
   * Saves the playlist we are working with so that the state is not lost if the activity is
   * destroyed and then recreated after task is killed.
   */
  final void savePlaylist() {
    // The request is asynchronous. The playlist manager writes the playlist under the same file
    // name that onCreate's LOAD and expandPlaylist's EXPAND use, and later broadcasts
    // PLAYLIST_SAVED.
    Intent intent = new Intent(
        "com.mivorio.dev232445.app294309.Podcast6530.PlaylistManager.action.SAVE", null, this,
        Podcast6530_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME",
        "Podcast6530_playlist.json");
    intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST", playlist);
    startService(intent);
  }

  /**
   * Registers a receiver for broadcasts sent from within this app.
   */
  private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    // From API 33, registering with RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from
    // this app. Earlier levels have no such flag and use the plain overload.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(receiver, filter);
    }
  }

  /**
   * Starts the audio service.
   */
  final void startAudioService() {
    // Binds with BIND_AUTO_CREATE, which creates the service if needed. The two flags prevent a
    // second bind while one is pending or active. onStop resets both after unbinding, so the next
    // onStart binds again.
    if (!serviceBound && !bindingStarted) {
      bindingStarted = true;
      Intent intent = new Intent("com.mivorio.dev232445.app294309.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
      bindService(intent, audioServiceConnection, Service.BIND_AUTO_CREATE);
    }
  }

  /**********************************************************************************************
   * END STATE HANDLING
   **********************************************************************************************/

  /*
   * (non-Javadoc)
   * 
   * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.app.Activity#onBackPressed()
   */
  @Override
  public void onBackPressed() {
    // The tracker is told before super, because the default back handling finishes the activity.
    ActivityTracker.onBackPressed(this);
    super.onBackPressed();
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * android.view.View.OnClickListener#onClick(android.view.View)
   */
  @Override
  public void onClick(View v) {
    // Handles the transport and indicator buttons. Play, pause and stop only act when the service
    // is bound, and always send the service its own action strings. Play hands over the playlist
    // and starts from its current index, or 0 without a playlist. Previous and next go to the
    // service only when it is playing this playlist. Otherwise they just move the playlist's
    // cursor and refresh the rows, without starting playback.
    if (v != null) {
      switch (v.getId()) {
        case R.id.play:
          if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.prepare();
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
            intent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX",
                playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
            startService(intent);
          }
          break;
        case R.id.pause:
          if (audioService != null) {
            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                audioService.getClass());
            startService(intent);
          }
          break;
        case R.id.stop:
          if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null, this,
                audioService.getClass());
            startService(intent);
          }
          break;
        case R.id.prev:
          if (isPlayingPlaylist()) {
            Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                audioService.getClass());
            startService(intent);
          } else {
            if (playlist != null) {
              playlist.previous();
              BaseAdapter adapter = (BaseAdapter) getListAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                  .show();
            }
          }
          break;
        case R.id.next:
          if (isPlayingPlaylist()) {
            Intent intent = new Intent(audioService.getNextAction(), null, this,
                audioService.getClass());
            startService(intent);
          } else {
            if (playlist != null) {
              playlist.advance(ExpandMode.MANUAL);
              BaseAdapter adapter = (BaseAdapter) getListAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                  .show();
            }
          }
          break;
        case R.id.indicator_shuffle_box:
          PlayOrder order = getPlayOrder();
          if (order == PlayOrder.SEQUENTIAL) {
            order = PlayOrder.SHUFFLE;
          } else {
            order = PlayOrder.SEQUENTIAL;
          }
          break;
        case R.id.indicator_repeat_box:
          // The current mode is read from the shared preferences file that setRepeatMode writes,
          // not from the playlist, so the cycle continues correctly after recreation. The cycle is
          // OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. valueOf throws if the stored
          // string is not a RepeatMode name.
          RepeatMode repeat = RepeatMode.valueOf(getSharedPreferences(
              "com.mivorio.dev232445.app294309.SoundBoardActivity", MODE_PRIVATE)
              .getString("REPEAT_MODE", RepeatMode.OFF.name()));
          switch (repeat) {
            case OFF:
              repeat = RepeatMode.ONE_TRACK;
              setRepeatMode(repeat, "Repeating current song.");
              break;
            case ONE_TRACK:
              repeat = RepeatMode.ALL_TRACKS;
              setRepeatMode(repeat, "Repeating all songs.");
              break;
            case ALL_TRACKS:
              repeat = RepeatMode.OFF;
              setRepeatMode(repeat, "Repeat is off.");
              break;
            default:
              break;
          }
          break;
        default:
          break;
      }
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
   */
  @Override
  public boolean onContextItemSelected(android.view.MenuItem item) {
    // Dispatches on the group id chosen in onCreateContextMenu: 1 to 3 set a sound type, 4 shares,
    // 6 shows track info, 11 downloads and plays, 12 downloads, 13 cancels, 14 streams, 15 plays,
    // 16 pauses, 17 stops, 18 rewinds, 19 deletes. Groups that this class does not recognise, and
    // items with id -1, go to super. The handled groups return true even when their action is
    // skipped because a flag or a precondition is missing.
    boolean result = false;
    int index = item.getItemId();
    if (index != -1) {
      // Menu item ids carry the raw list position. Adding playlistOffset turns that into a
      // playlist index, mirroring the subtraction-free add in onCreateContextMenu.
      index = index + playlistOffset;
      int groupId = item.getGroupId();
      switch (groupId) {
        case 1:
          if (setRingtoneEnabled) {
            setItemAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
          }
          result = true;
          break;
        case 2:
          if (setNotificationEnabled) {
            setItemAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
          }
          result = true;
          break;
        case 3:
          if (setAlarmEnabled) {
            setItemAsRingtone(index, RingtoneManager.TYPE_ALARM);
          }
          result = true;
          break;
        case 4:
          if (shareEnabled) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem ai = playlist.getItem(index);
              if (ai != null) {
                // Uses the same wording and the same theme-name fallback as buildShareIntent, but
                // for the pressed row instead of the current track.
                String result2 = describeItem(ai);
                if (result2.length() == 0) {
                  String themeName = ThemeHelper.getThemeName(this, themeColor);
                  result2 = (getString(R.string.listening_to) + " " + themeName);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, result2);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG)
                  .show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          result = true;
          break;
        case 6:
          if (playlist != null) {
            AudioItem ai = playlist.getItem(index);
            if (ai != null) {
              ai.getTrackType().isLiveStream();
              // The pending item must be set before showDialog(3), because onPrepareDialog for
              // that id reads it to pick and start the metadata task.
              pendingTrackInfoItem = ai;
              showDialog(3);
            }
          }
          result = true;
          break;
        case 11:
          if (playlist != null) {
            AudioItem ai = playlist.getItem(index);
            if (ai != null && ai.isDownloadable() && !ai.getTrackType()
                .isLiveStream()) {
              // With the cache service bound, the download is requested directly. Otherwise the
              // cache service is started with a DOWNLOAD intent carrying the address and the
              // autoplay flag. AudioCacheServiceReceiver later checks that autoplay flag on the
              // DOWNLOADED or ALREADY_IN_CACHE broadcast and starts playback.
              if (audioCacheService != null) {
                audioCacheService.download(
                    ai.getUri(), false, true);
              } else {
                Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD",
                    null, this, AudioCacheService.class);
                intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", ai.getUri());
                intent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", true);
                startService(intent);
              }
            }
          }
          result = true;
          break;
        case 12:
          if (playlist != null) {
            AudioItem ai = playlist.getItem(index);
            if (ai != null && ai.isDownloadable() && !ai.getTrackType()
                .isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.download(
                    ai.getUri(), false, false);
              } else {
                Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD",
                    null, this, AudioCacheService.class);
                intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", ai.getUri());
                intent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          result = true;
          break;
        case 13:
          // Cancelling needs the bound cache service, because there is no intent fallback for it.
          if (playlist != null && audioCacheService != null) {
            AudioItem ai = playlist.getItem(index);
            if (ai != null) {
              audioCacheService.cancelDownload(
                  ai.getUri());
            }
          }
          result = true;
          break;
        case 14:
          // Streaming and playing share playTrack. The cache service decides whether the address
          // is played from disk or from the network.
          playTrack(index);
          result = true;
          break;
        case 15:
          playTrack(index);
          result = true;
          break;
        case 16:
          if (audioService != null && playlist != null) {
            // Pause and stop only act when this playlist is the one the service holds and the
            // pressed row is its current track. They never affect another episode's playback.
            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
              audioService.prepare();
              audioService.setAutoPlay(true);
              Intent intent = new Intent(audioService.getPauseAction(), null, this,
                  audioService.getClass());
              startService(intent);
            }
          }
          result = true;
          break;
        case 17:
          if (audioService != null && playlist != null) {
            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
              audioService.prepare();
              audioService.setAutoPlay(true);
              Intent intent = new Intent(audioService.getStopAction(), null, this,
                  audioService.getClass());
              startService(intent);
            }
          }
          result = true;
          break;
        case 18:
          if (audioService != null && playlist != null) {
            boolean needsUpdate = false;
            // For the track now playing, it seeks to 0 and also clears the stored resume position.
            // For any other row, it only clears the stored position, so the next playTrack starts
            // from the beginning. Rows are refreshed only when something was changed.
            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
              needsUpdate = true;
              audioService.prepare();
              audioService.setAutoPlay(true);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.putInt(
                    playlist.getUri(index),
                    0);
              }
            } else {
              if (audioCacheService != null) {
                audioCacheService.putInt(
                    playlist.getUri(index),
                    0);
                needsUpdate = true;
              }
            }
            if (needsUpdate) {
              BaseAdapter adapter = (BaseAdapter) getListAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          result = true;
          break;
        case 19:
          if (playlist != null) {
            AudioItem ai = playlist.getItem(index);
            if (ai != null) {
              // With the cache bound, the item is deleted directly. Otherwise a DELETE intent
              // starts the cache service. AudioCacheServiceReceiver toasts on the resulting
              // DELETED broadcast when the address is in this playlist.
              if (audioCacheService != null) {
                audioCacheService.deleteItem(ai.getUri());
              } else {
                Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE",
                    null, this, AudioCacheService.class);
                intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", ai.getUri());
                startService(intent);
              }
            }
          }
          result = true;
          break;
        default:
          return super.onContextItemSelected(item);
      }
    } else {
      result = super.onContextItemSelected(item);
    }
    return result;
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.app.Activity#onCreate(android.os.Bundle)
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Sets up the theme and the list, restores the bundle, and then picks the playlist source.
    // When the playlist manager is not already loading, an expandable playlist is requested with
    // LOAD, while a fixed one is built at once from the resource arrays and bound. When a load is
    // already running, as after recreation, no new request is sent. The flags are only recomputed
    // if the bundle did not supply them, and the spinner is shown if an expansion is in progress.
    super.onCreate(savedInstanceState);
    setContentView(R.layout.audio_list);
    if (themeColor == -1) {
      themeColor = ThemeHelper.getThemeId(this);
    }
    ActionBar ab = getSupportActionBar();
    if (ab != null) {
      ThemeHelper.setHomeEnabled(ab, false);
      ThemeHelper.applyActionBarTheme(ab, themeColor);
    }
    boolean playlistChecked = false;
    boolean showingTempTrackInfo = false;
    ListView list = getListView();
    // Long presses on list rows open the menu built in onCreateContextMenu.
    registerForContextMenu(list);
    View frosting = findViewById(R.id.background_frosting);
    if (frosting != null) {
      frosting.setBackgroundColor(2134061875);
    }
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A non-null pending item means a metadata fetch was running when the activity was
      // recreated. That affects the cache age chosen below.
      if (pendingTrackInfoItem != null) {
        showingTempTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoDescription = savedInstanceState
          .getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      // Marks the expandable flag as already known from the bundle, so the loading branch does not
      // recompute it.
      playlistChecked = true;
    }
    if (!Podcast6530_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Podcast6530_track_types,
          R.array.Podcast6530_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // 24 × 60 × 60 × 1000 = 86,400,000 ms, so a saved playlist up to one day old is accepted.
        // The age is set to 0 when a track info dialog, finished or pending, was being shown.
        long maxAge = 24L * 60L * 60L * 1000L;
        if (showingTrackInfo || showingTempTrackInfo) {
          maxAge = 0L;
        }
        Intent intent = new Intent(
            "com.mivorio.dev232445.app294309.Podcast6530.PlaylistManager.action.LOAD", null, this,
            Podcast6530_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME",
            "Podcast6530_playlist.json");
        intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAge);
        startService(intent);
      } else {
        // Fixed playlists are assembled synchronously from the four parallel resource arrays, with
        // manual expansion and repeat off, and bound immediately. No broadcast is involved.
        playlist = (new PlaylistBuilder(this))
            .setName("Podcast6530/podcast_playlist_294309_232445_6530")
            .setResources(
                this,
                R.array.Podcast6530_track_files,
                R.array.Podcast6530_track_titles,
                R.array.Podcast6530_track_descriptions,
                R.array.Podcast6530_track_types)
            .setExpandMode(ExpandMode.MANUAL)
            .setPlayOrder(getPlayOrder())
            .setRepeatMode(RepeatMode.OFF)
            .setItemClass(
                "com.mivorio.dev232445.app294309.Podcast6530_Episode")
            .build();
        bindListAdapter(list);
      }
    } else {
      if (!playlistChecked) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Podcast6530_track_types,
            R.array.Podcast6530_track_files);
        // Without a bundle, the refresh item is offered exactly when the playlist is expandable.
        needRefreshAction = playlistExpandable;
      }
      if (Podcast6530_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }
    // Volume keys adjust the music stream while this activity is in front, even when nothing is
    // playing.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    ActivityTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

    AnalyticsHelper.init(this);
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * android.app.Activity#onCreateContextMenu(android.view.ContextMenu, android.view.View,
   * android.view.ContextMenu.ContextMenuInfo)
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    // Builds the menu for the pressed row. Items use the raw list position as id and a group id
    // that names the action. When the cache service is not bound, only the header and Share are
    // offered. A downloadable remote item that is not in the cache gets download, cancel and
    // stream options based on its CacheState. Cached or local items get play, pause, stop, rewind
    // and delete options based on the playlist's playback state.
    super.onCreateContextMenu(menu, v, menuInfo);
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    int index = info.position;
    index += playlistOffset;
    // Invalid indexes get no menu items and no header, so an empty menu results.
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.getTitle());
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      boolean playingPlaylist;
      PlaybackState playbackState;
      if (audioCacheService != null) {
        if (item != null
            && item.isDownloadable()
            && !item.isLocalFile()
            && !audioCacheService.isLoaded(item.getUri())) {
          // the item is not in the cache, so give download options
          if (audioCacheService != null) {
            // Download options are hidden once the item is queued, downloading, downloaded or
            // playing. Download-and-play is also hidden while the item is streaming, leaving only
            // a plain download.
            boolean showDownloadMenu = true;
            playlistBinding: {
              String address = item.getUri();
              CacheState state = audioCacheService.getState(address);
              if (state == CacheState.QUEUED
                  || state == CacheState.DOWNLOADING
                  || state == CacheState.DOWNLOADED
                  || state == CacheState.PLAYING) {
                showDownloadMenu = false;
              }
            }
            if (showDownloadMenu) {
              if (audioCacheService.getState(
                  item.getUri()) != CacheState.STREAMING) {
                menu.add(11, info.position, 0,
                    R.string.podcast_context_menu_download_and_play);
              }
              menu.add(12, info.position, 0, R.string.podcast_context_menu_download);
            }
            // Cancel is offered only while a download is actually in progress.
            boolean showCancelMenu = false;
            playlistBinding: {
              String address = item.getUri();
              if (audioCacheService != null) {
                CacheState state = audioCacheService.getState(address);
                showCancelMenu = (state == CacheState.DOWNLOADING);
              }
            }
            if (showCancelMenu) {
              menu.add(13, info.position, 0, R.string.podcast_context_menu_cancel_download);
            }
          }
          // Stream is offered unless the item is already streaming, downloading, downloaded or
          // playing.
          boolean showStreamMenu = false;
          playlistBinding: {
            String address = item.getUri();
            if (audioCacheService != null) {
              CacheState state = audioCacheService.getState(address);
              showStreamMenu = (state != CacheState.STREAMING
                  && state != CacheState.DOWNLOADING
                  && state != CacheState.DOWNLOADED && state != CacheState.PLAYING);
            }
          }
          if (showStreamMenu) {
            menu.add(14, info.position, 0, R.string.podcast_context_menu_stream);
          }
          playingPlaylist = (audioService != null && playlist.matches(audioService
              .getPlaylist()));
          boolean showThisTrack = (playingPlaylist && playlist.isCurrentIndex(index));
          // Pause appears only when the service is playing this row. Stop appears when it is
          // playing or paused, and rewind appears with stop when the playback position is past 0.
          // For a row that is not current, rewind appears instead when a stored resume position
          // exists.
          if (showThisTrack && audioService.isPlaying()) {
            menu.add(16, info.position, 0, R.string.podcast_context_menu_pause);
          }
          if (showThisTrack
              && (audioService.isPlaying() || audioService.isPaused())) {
            menu.add(17, info.position, 0, R.string.podcast_context_menu_stop);
            if (audioService != null && audioService.getPosition() > 0) {
              menu.add(18, info.position, 0, R.string.podcast_context_menu_rewind);
            }
          } else if (audioCacheService.getInt(item.getUri()) > 0) {
            // we are not playing, but we have a seek position, so
            // offer the option to start from beginning
            menu.add(18, info.position, 0, R.string.podcast_context_menu_rewind);
          }
        } else {
          playingPlaylist = (audioService != null && playlist.matches(audioService
              .getPlaylist()));
          boolean showThisTrack = (playingPlaylist && playlist.isCurrentIndex(index));
          // Uses the playlist's own state, which mergeServicePlaylist copies from the service,
          // rather than asking the service directly.
          playbackState = playlist.getState();
          // Play is offered on every row except the current one while it is playing.
          if (!showThisTrack
              || playbackState != PlaybackState.Playing) {
            menu.add(15, info.position, 0, R.string.podcast_context_menu_play);
          }
          // For the current row, pause follows Playing or Preparing, stop follows any state but
          // Stopped, and rewind needs a position past 0. Other rows get rewind when a stored
          // resume position exists.
          if (showThisTrack) {
            if (playbackState == PlaybackState.Playing
                || playbackState == PlaybackState.Preparing) {
              menu.add(16, info.position, 0, R.string.podcast_context_menu_pause);
            }
            if (playbackState != PlaybackState.Stopped) {
              menu.add(17, info.position, 0, R.string.podcast_context_menu_stop);
            }
            if (audioService != null && audioService.getPosition() > 0) {
              menu.add(18, info.position, 0, R.string.podcast_context_menu_rewind);
            }
          } else if (audioCacheService.getInt(item.getUri()) > 0) {
            // we are not playing, but we have a seek position, so
            // offer the option to start from beginning
            menu.add(18, info.position, 0, R.string.podcast_context_menu_rewind);
          }
          // Delete is offered only for items the cache reports as loaded.
          if (item != null && audioCacheService.isLoaded(item.getUri())) {
            menu.add(19, info.position, 0, R.string.podcast_context_menu_delete);
          }
        }
      }
      // Share is added for every valid row, regardless of the cache service.
      if (shareEnabled) {
        menu.add(4, info.position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.app.Activity#onCreateDialog(int)
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    // These are managed dialogs. onCreateDialog runs once per id, and onPrepareDialog runs on
    // every show. Id 0 comes from DialogFactory, 2 is the track info dialog, and 3 is the
    // indeterminate progress shown while metadata is fetched. Other ids go to super.
    Dialog dialog;
    switch (id) {
      case 0:
        dialog = DialogFactory.create(this);
        break;
      case 2:
        LayoutInflater inflater = LayoutInflater.from(this);
        // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
        // onSaveInstanceState reads its scroll position.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = (new AlertDialog.Builder(this))
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(R.string.ok,
                new DismissClickListener(this))
            .setOnCancelListener(
                new DismissCancelListener(this))
            .create();
        break;
      case 3:
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        // Cancelling the progress dialog goes through CancelLoadListener, which receives this
        // activity.
        progress.setOnCancelListener(new CancelLoadListener(
            this));
        dialog = progress;
        break;
      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The share action provider is kept only when enabled. It is given the current share intent
    // and a history file, and otherwise the share item is removed. The refresh item is kept only
    // when needRefreshAction is set, and any spinner request made before the menu existed is
    // applied here.
    MenuInflater inflater = getSupportMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);
    if (shareProviderEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
        provider.setHistoryFileName("share_history.xml");
        Intent intent = buildShareIntent();
        provider.setIntent(intent);
      }
    } else {
      menu.removeItem(R.id.share);
    }
    ThemeHelper.applyMenuTheme(inflater, menu, true);
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshProgress();
      }
    } else {
      // The field is cleared together with removing the item, so show and hide never touch a menu
      // item that is no longer in the menu.
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menu);
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.app.Activity#onDestroy()
   */
  @Override
  protected void onDestroy() {

    // Cancels a running metadata task with interruption and drops the pending item, so no callback
    // can act on a destroyed activity. It also releases the service reference and the background
    // view's drawables.
    ActivityTracker.onDestroy(this);
    super.onDestroy();
    AudioService service = audioService;

    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;
    if (backgroundView != null) {
      backgroundView.setImageDrawable(null);
      backgroundView.setBackgroundDrawable(null);
      backgroundView = null;
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int,
   * long)
   */
  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    // Opens the episode screen with the playlist index and the whole playlist.
    // FLAG_ACTIVITY_CLEAR_TOP reuses an episode activity already in the task and removes those
    // above it. A negative index after the offset is applied opens nothing.
    int index = position;
    index += playlistOffset;
    if (index >= 0) {
      Intent intent = new Intent(
          this,
          Podcast6530_Episode.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("TRACK_INDEX", index);
      intent.putExtra("PLAYLIST", playlist);
      startActivity(intent);
    }
    super.onListItemClick(l, v, position, id);
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Options that this class handles set result to true. Anything else is offered to ThemeHelper
    // first and then to super. The repeat options only count as handled when a playlist exists,
    // and unlike the repeat indicator they show no toast.
    boolean result = false;
    switch (item.getItemId()) {
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService
              .getClass());
          startService(intent);
        }
        result = true;
        break;
      case R.id.preferences:
        startActivity(new Intent(this, PodcastPreferences.class));
        result = true;
        break;
      case R.id.refresh:
        // The scroll position is saved first, so that bindListAdapter returns to it when
        // PLAYLIST_EXPANDED arrives with the new playlist.
        saveListPosition();
        expandPlaylist();
        result = true;
        break;
      case R.id.share:
        Intent intent = buildShareIntent();
        startActivity(intent);
        result = true;
        break;
      case R.id.shuffle_mode_on:
        PlayOrder order = PlayOrder.SHUFFLE;
        break;
      case R.id.shuffle_mode_off:
        order = PlayOrder.SEQUENTIAL;
        break;

      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
          result = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          result = true;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          result = true;
        }
        break;
      }
      case R.id.goto_current_track: {
        // Only offered as a jump when the service is playing this playlist and it has a current
        // index. Otherwise a toast explains that no current track is available.
        boolean playingPlaylist = (playlist != null && audioService != null && playlist
            .matches(audioService.getPlaylist()));
        int index = (playlist != null) ? playlist.getCurrentIndex() : -1;
        if (playingPlaylist && index != -1) {
          Intent showCurrent = new Intent(this,
              Podcast6530_Episode.class);
          showCurrent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          showCurrent.putExtra("TRACK_INDEX", index);
          showCurrent.putExtra("PLAYLIST", playlist);
          startActivity(showCurrent);
        } else {
          Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG)
              .show();
        }
        result = true;
        break;
      }
    }
    if (!result) {
      if (ThemeHelper.handleMenuItem(this, item)) {
        result = true;
      } else if (!result) {
        result = super.onOptionsItemSelected(item);
      }
    }
    return result;
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.app.ListActivity#onPause()
   */
  @Override
  protected void onPause() {
    // The list position is saved on every pause, so a later bindListAdapter call always has a
    // recent position. configChanging is reset here after onRetainNonConfigurationInstance has set
    // it.
    ActivityTracker.pauseSession();
    ActivityTracker.onPause(this);
    super.onPause();
    saveListPosition();
    configChanging = false;
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    // For id 2, each field is filled from the stored trackInfo strings. For id 3, the metadata
    // fetch for pendingTrackInfoItem is started. Because onPrepareDialog runs on every show, a new
    // task is started each time the progress dialog appears.
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      // For artist, album, year, shoutcast and description, the heading, divider and text are
      // shown together when the value is non-empty and hidden with GONE otherwise. Absent fields
      // therefore take no space. A missing title shows the "no title" string instead.
      if (showingTrackInfo) {
        if (trackInfoView != null) {
          TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (title != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              title.setText(trackInfoTitle);
            } else {
              title.setText(getString(R.string.no_title));
            }
          }
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artist != null) {
              artist.setText(trackInfoArtist);
              artist.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artist != null) {
              artist.setVisibility(View.GONE);
            }
          }
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (album != null) {
              album.setText(trackInfoAlbum);
              album.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (album != null) {
              album.setVisibility(View.GONE);
            }
          }
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (year != null) {
              year.setText(trackInfoYear);
              year.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (year != null) {
              year.setVisibility(View.GONE);
            }
          }
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcast = (TextView) trackInfoView
              .findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcast != null) {
              shoutcast.setText(trackInfoShoutcast);
              shoutcast.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcast != null) {
              shoutcast.setVisibility(View.GONE);
            }
          }
          View descriptionHeading = trackInfoView
              .findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView description = (TextView) trackInfoView
              .findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (description != null) {
              description.setText(trackInfoDescription);
              description.setVisibility(View.VISIBLE);
              ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scroll != null) {
                // Posted rather than run directly, so it executes after this method returns and
                // the scroll view has had a chance to lay out the new description text.
                scroll.post(new ScrollToPositionRunnable2(this, scroll));
              }
            }
          } else {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (description != null) {
              description.setVisibility(View.GONE);
            }
          }
        }
      }
    } else if (id == 3) {
      AudioItem item = pendingTrackInfoItem;
      if (item != null) {
        // Live streams are queried remotely by address. Assets are read through a file descriptor.
        // Other items are loaded by path. Each task is stored in trackInfoTask so onDestroy can
        // cancel it.
        if (item.getTrackType()
            .isLiveStream()) {
          pendingTrackInfoItem = item;
          Podcast6530InfoCallback callback = new Podcast6530InfoCallback(this,
              item);
          RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
          trackInfoTask = task;
          String address = item.getUri();
          task.execute(address);
        } else {
          pendingTrackInfoItem = item;
          PodcastTrackInfoCallback callback = new PodcastTrackInfoCallback(this,
              item);
          if (item.isAsset()) {
            MetadataTask task = new MetadataTask(callback);
            trackInfoTask = task;
            try {
              String path = item.getUri();
              String folder = (playlist != null ? playlist.getFolder() : null);
              // A non-empty playlist folder is joined in front of the asset name. For example,
              // folder "audio" and address "ep1.mp3" open "audio/ep1.mp3". A null or empty folder
              // opens the address as it is.
              if (folder != null && !"".equals(folder)) {
                path = folder + "/" + path;
              }
              AssetFileDescriptor fd = getAssets().openFd(path);
              task.execute(fd);
            } catch (IOException ioe) {
              ioe.printStackTrace();
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              if (handler != null) {
                handler.post(new ShowTrackInfoTask(this, item));
              }
            }
          } else {
            MetadataLoadTask task = new MetadataLoadTask(callback);
            trackInfoTask = task;
            String path = item.getUri();
            task.execute(path);
          }
        }
      } else {
        // With no pending item, for example after the bundle carried none, an error runnable is
        // posted instead of starting any task.
        if (handler != null) {
          handler.post(new ShowTrackInfoErrorRunnable(this));
        }
      }
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The "go to current track" item is visible only when the service is playing this playlist and
    // it has a current index. This is the same test onOptionsItemSelected repeats before acting.
    MenuItem item = menu.findItem(R.id.goto_current_track);
    if (item != null) {
      if (playlist != null && audioService != null) {
        boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
        int index = playlist.getCurrentIndex();
        item.setVisible(playingPlaylist && index != -1);
      } else {
        item.setVisible(false);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.app.Activity#onRestart()
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists report a restart to ActivityTracker.
    if (playlistExpandable) {
      ActivityTracker.onRestart();
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
   */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // Only stored here. Applying it waits for onResume, after the list has its adapter.
    listState = savedInstanceState.getParcelable("listState");
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.app.Activity#onResume()
   */
  @Override
  protected void onResume() {
    super.onResume();
    if (listState != null) {
      getListView().onRestoreInstanceState(listState);
      listState = null;
    }
    ActivityTracker.onResume(this);
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.app.Activity#onRetainNonConfigurationInstance()
   */
  @Override
  public Object onRetainNonConfigurationInstance() {
    // Marks that the activity is being recreated for a configuration change and returns whatever
    // super returns. onPause clears the flag again.
    configChanging = true;
    return super.onRetainNonConfigurationInstance();
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Writes the keys that onCreate and onRestoreInstanceState read back. The pending item is only
    // written when present, so a missing key means no fetch was running. The dialog scroll offset
    // is captured only while the track info view is showing and has its scroll view.
    super.onSaveInstanceState(outState);
    listState = getListView().onSaveInstanceState();
    outState.putParcelable("listState", listState);
    if (pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View scroll = trackInfoView.findViewById(R.id.scrollview);
        if (scroll != null) {
          trackInfoScrollY = scroll.getScrollY();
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
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.app.Activity#onStart()
   */
  @Override
  protected void onStart() {
    // Binds the audio service through startAudioService and the cache service behind its own
    // flags, and registers the four receivers. Each registration happens only when its field is
    // null, so repeated starts without a stop do not double-register. All filters add
    // CATEGORY_DEFAULT.
    super.onStart();
    ActivityTracker.onStart();
    ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeColor);
    preferenceMode = PodcastPreferences.getDefaultPlayMode(this);
    startAudioService();
    // audioCacheBinding stays true from this bind request until onStop unbinds. That prevents a
    // second bind request before the connection reports back.
    if (!audioCacheBound && !audioCacheBinding) {
      audioCacheBinding = true;
      bindService(new Intent(
          "com.mivorio.dev232445.app294309.AudioCache.action.START", null, this,
          AudioCacheService.class),
          audioCacheConnection, Service.BIND_AUTO_CREATE);
    }
    if (audioCacheReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED");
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
      IntentFilter filter = new IntentFilter(
          "com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED");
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
      IntentFilter filter = new IntentFilter(
          "com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev232445.app294309.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver(this);
      if (setRingtoneReceiver != null) {
        registerAppReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.mivorio.dev232445.app294309.Podcast6530.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction(
          "com.mivorio.dev232445.app294309.Podcast6530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(
          "com.mivorio.dev232445.app294309.Podcast6530.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction(
          "com.mivorio.dev232445.app294309.Podcast6530.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction(
          "com.mivorio.dev232445.app294309.Podcast6530.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver(this);
      if (playlistManagerReceiver != null) {
        registerAppReceiver(playlistManagerReceiver, filter);
      }
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.app.Activity#onStop()
   */
  @Override
  protected void onStop() {
    super.onStop();
    // Expandable playlists are saved unless a save is already in progress. That keeps this save
    // from piling onto the one PlaylistManagerReceiver may have just requested.
    if (playlistExpandable) {
      if (!Podcast6530_PlaylistManager.isSaving(this)) {
        savePlaylist();
      }
    }
    if (cacheLoadTask != null) {
      cacheLoadTask.cancel(true);
      cacheLoadTask = null;
    }
    // The flags are reset only after unbinding, so the next onStart sees a clean state and binds
    // again.
    if (serviceBound) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindingStarted = false;
    }
    // The adapter's status source is dropped before the cache service is unbound, so rows stop
    // querying a service this activity no longer holds.
    PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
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
    // Cached views are dropped so the lazy lookups in setTrackTitle and the receivers find fresh
    // ones. The spinner and its pending request are cleared too.
    trackTitleView = null;
    progressBar = null;
    hideRefreshProgress();
    ActivityTracker.onStop();
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.app.Activity#onUserLeaveHint()
   */
  @Override
  protected void onUserLeaveHint() {
    AudioService service = audioService;
  }

  /**
   * Asks the playlist manager to expand the playlist from the track resources and save it.
   */
  final void expandPlaylist() {
    // Builds an empty playlist template with the same name, expansion mode, play order, repeat
    // mode and item class as onCreate's fixed build. It sends the template to the playlist manager
    // together with the four resource array ids and the file name, asking it to save after
    // expanding. The result comes back as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING;
    // both hide the spinner started here.
    Intent intent = new Intent(
        "com.mivorio.dev232445.app294309.Podcast6530.PlaylistManager.action.EXPAND", null, this,
        Podcast6530_PlaylistManager.class);
    Playlist p = new PlaylistBuilder(this)
        .setName("Podcast6530/podcast_playlist_294309_232445_6530")
        .setExpandMode(ExpandMode.MANUAL)
        .setPlayOrder(getPlayOrder())
        .setRepeatMode(RepeatMode.OFF)
        .setItemClass(
            "com.mivorio.dev232445.app294309.Podcast6530_Episode")
        .build();
    if (p != null) {
      intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST", p);
      intent.putExtra(
          "com.mivorio.dev232445.app294309.PlaylistManager.extra.FILES_RES_ID",
          R.array.Podcast6530_track_files);
      intent.putExtra(
          "com.mivorio.dev232445.app294309.PlaylistManager.extra.TITLES_RES_ID",
          R.array.Podcast6530_track_titles);
      intent.putExtra(
          "com.mivorio.dev232445.app294309.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
          R.array.Podcast6530_track_descriptions);
      intent.putExtra(
          "com.mivorio.dev232445.app294309.PlaylistManager.extra.TRACK_TYPES_RES_ID",
          R.array.Podcast6530_track_types);
      intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME",
          "Podcast6530_playlist.json");
      intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
          true);
      startService(intent);
      showRefreshProgress();
    } else {
      // If the builder returns nothing, the list is rebound to whatever playlist is already
      // attached, so the screen still shows something.
      Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG)
          .show();
      bindListAdapter(getListView());
    }
  }

	/**
	 * Static with an explicit activity reference, so each instance belongs to the activity whose
	 * onStart created it. It reacts to cache broadcasts: status changes refresh rows, finished or
	 * already cached downloads may start playback, deletions of this playlist's items are toasted,
	 * and loading of this screen's cache file starts a CacheStatusTask.
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {

	  final Podcast6530 activity;

	  public AudioCacheServiceReceiver(Podcast6530 an_activity) {
	    super();
	    activity = an_activity;
	  }

	  @Override
	  public void onReceive(Context context, Intent intent) {
	    AudioCacheServiceReceiver self = this;
	    Podcast6530 activity = self.activity;
	    String action = intent.getAction();
	    if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
	      BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
	      if (adapter != null) {
	        adapter.notifyDataSetChanged();
	      }
	    } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED"
	        .equals(action) ||
	        "com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
	      // autoplay the downloaded item if that was requested
	      String address = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	      // Autoplay only happens for an address found in this activity's playlist with the
	      // AUTOPLAY extra set. Downloads of other addresses, or those requested without autoplay,
	      // are ignored.
	      if (address != null && address.length() > 0) {
	        int index = -1;
	        if (activity.playlist != null) {
	          index = activity.playlist.indexOfUri(address);
	        }
	        if (index != -1) {
	          boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY",
	              false);
	          if (autoPlay) {
	            if (activity.audioService != null) {
	              activity.audioService.setPlaylist(activity.playlist);
	              activity.audioService.prepare();
	              activity.audioService.setAutoPlay(true);
	            }
	            // Playback is started through an explicit PLAY intent, so it works even before the
	            // service connection exists. The playlist is handed over first only when the
	            // service is already bound.
	            Intent svcIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null,
	                activity, AudioService.class);
	            svcIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", index);
	            svcIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
	            activity.startService(svcIntent);
	            // Makes sure a binding exists or is in progress. The call does nothing if one is
	            // already active or pending.
	            activity.startAudioService();
	          }
	        }
	      }
	    } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
	      String address = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	      if (address != null && address.length() > 0) {
	        if (activity.playlist != null) {
	          int index = activity.playlist.indexOfUri(address);
	          if (index != -1) {
	            String msg = context.getString(R.string.downloaded_file_deleted);
	            Toast.makeText(activity, msg, Toast.LENGTH_LONG)
	                .show();
	          }
	        }
	      }
	    } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
	      String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
	      // Reacts only to the cache file named here, so loads of other cache files leave this
	      // screen alone. The new task is stored on the activity so onStop can cancel it.
	      if (filename != null && filename.equals("Podcast6530_cache.dat")) {
	        // we finished loading the cache, so update status
	        activity.cacheLoadTask = new CacheStatusTask(activity);
	        if (activity.cacheLoadTask != null) {
	          activity.cacheLoadTask.execute();
	        }
	        BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
	        if (adapter != null) {
	          adapter.notifyDataSetChanged();
	        }
	      }
	    } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {
	      // no action taken
	    } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {
	      // no action taken
	    }
	  }
	}

	/**
	 * Every broadcast is ignored unless isPlayingPlaylist is true. Playback of another playlist
	 * therefore never updates this screen. State changes refresh the rows, position changes move
	 * the seek bar and the time text, and errors show their message in the title area.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {

	  final Podcast6530 activity;

	  public AudioServiceReceiver(Podcast6530 an_activity) {
	    super();
	    activity = an_activity;
	  }

	  @Override
	  public void onReceive(Context context, Intent intent) {
	    AudioServiceReceiver self = this;
	    Podcast6530 activity = self.activity;
	    String action = intent.getAction();
	    if (activity.isPlayingPlaylist()) {
	      if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
	        String stateName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
	        int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
	        BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
	        if (adapter != null) {
	          adapter.notifyDataSetChanged();
	        }
	      } else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
	        // Nothing is updated while progressBar is null, which it is after onStop. The position
	        // is treated as milliseconds, as FormatUtils.formatDurationMillis expects, and the
	        // same value is used as the bar's progress.
	        SeekBar progressBar = activity.progressBar;
	        if (progressBar != null) {
	          int pos = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
	          progressBar.setProgress(pos);
	          if (activity.timeCurrentView == null) {
	            activity.timeCurrentView = (TextView) activity.findViewById(R.id.time_current);
	          }
	          if (activity.timeCurrentView != null) {
	            String posText = FormatUtils.formatDurationMillis(pos);
	            activity.timeCurrentView.setText(posText);
	          }
	        }
	      } else if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	      } else if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
	      } else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
	        // some sort of playback error occurred
	        String msg = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
	        if (msg != null) {
	          activity.setTrackTitle(msg);
	        }
	      }
	    }
	  }
	}

	/**
	 * Applies playlists delivered by the playlist manager. PLAYLIST_LOADED and PLAYLIST_EXPANDED
	 * replace the activity's playlist, apply the stored repeat mode and the play order, merge with
	 * the service, rebind the list and refresh the options menu. PLAYLIST_NOT_LOADED falls back to
	 * expanding from resources.
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver {

	  final Podcast6530 activity;

	  public PlaylistManagerReceiver(Podcast6530 an_activity) {
	    super();
	    activity = an_activity;
	  }

	  @Override
	  public void onReceive(Context context, Intent intent) {
	    PlaylistManagerReceiver self = this;
	    Podcast6530 activity = self.activity;
	    String action = intent.getAction();
	    if ("com.mivorio.dev232445.app294309.Podcast6530.PlaylistManager.broadcast.PLAYLIST_LOADED"
	        .equals(action)) {
	      // Computed before the playlist is replaced, so the comparison is against the playlist
	      // that was on screen. It is true when the service is bound and has no playlist yet, or
	      // holds one matching the old one.
	      boolean playingPlaylist = (activity.audioService != null && (activity.audioService
	          .getPlaylist() == null || activity.audioService
	          .getPlaylist().matches(activity.playlist)));
	      RepeatMode mode;
	      PlayOrder order;
	      // The repeat mode comes from the same shared preferences file setRepeatMode writes.
	      // valueOf throws if the stored value is not a RepeatMode name.
	      mode = RepeatMode.valueOf(context.getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
	      order = activity.getPlayOrder();
	      Playlist p = (Playlist) intent
	          .getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
	      if (p != null) {
	        activity.playlist = p;
	        activity.playlist.setRepeatMode(mode);
	        activity.playlist.setPlayOrder(order);
	        activity.mergeServicePlaylist(activity.playlist);
	        activity.bindListAdapter(activity.getListView());
	        // save the loaded playlist right away
	        activity.savePlaylist();
	        if (playingPlaylist) {
	          // the service was playing, so we need to start it up
	          // with the new playlist
	          activity.audioService.setPlaylist(activity.playlist);
	          activity.audioService.prepare();
	        }
	        // Rebuilding the menu lets onPrepareOptionsMenu re-evaluate "go to current track"
	        // against the new playlist.
	        activity.invalidateOptionsMenu();
	      }
	    } else if ("com.mivorio.dev232445.app294309.Podcast6530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
	        .equals(action)) {
	      // When no usable saved playlist arrives, the activity asks for an expansion from the
	      // resource arrays instead, which also shows the refresh spinner.
	      activity.expandPlaylist();
	    } else if ("com.mivorio.dev232445.app294309.Podcast6530.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
	        .equals(action)) {
	      boolean playingPlaylist = (activity.audioService != null && (activity.audioService
	          .getPlaylist() == null || activity.audioService
	          .getPlaylist().matches(activity.playlist)));
	      RepeatMode mode;
	      PlayOrder order;
	      mode = RepeatMode.valueOf(context.getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
	      order = activity.getPlayOrder();

	      Playlist p = (Playlist) intent
	          .getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
	      if (p != null) {
	        activity.playlist = p;
	        activity.playlist.setRepeatMode(mode);
	        activity.playlist.setPlayOrder(order);
	        activity.mergeServicePlaylist(activity.playlist);
	        // There is no savePlaylist here, because expandPlaylist already asked the manager to
	        // save after expanding.
	        activity.bindListAdapter(activity.getListView());
	        if (playingPlaylist) {
	          // the service was playing, so we need to start it up
	          // with the new playlist
	          activity.audioService.setPlaylist(activity.playlist);
	          activity.audioService.prepare();
	        }
	        activity.invalidateOptionsMenu();
	      }
	      // Hidden even when no playlist came with the broadcast, so the spinner never stays on
	      // after an expansion finishes.
	      activity.hideRefreshProgress();
	    } else if ("com.mivorio.dev232445.app294309.Podcast6530.PlaylistManager.broadcast.PLAYLIST_SAVED"
	        .equals(action)) {
	    } else if ("com.mivorio.dev232445.app294309.Podcast6530.PlaylistManager.broadcast.ERROR"
	        .equals(action)) {
	      String msg = intent.getStringExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS");
	      if (msg != null) {
	        // The status string is parsed as a LoadState, and valueOf throws on an unknown name.
	        // Only ERROR_EXPANDING has an effect here: it hides the spinner that expandPlaylist
	        // showed.
	        LoadState status = LoadState.valueOf(msg);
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
	 * Keeps the activity reference like the other receivers. It is registered in onStart and
	 * unregistered in onStop under the same null-field pairing.
	 */
	public static class SetRingtoneReceiver extends BroadcastReceiver {

	  final Podcast6530 activity;

	  public SetRingtoneReceiver(Podcast6530 an_activity) {
	    super();
	    activity = an_activity;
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
