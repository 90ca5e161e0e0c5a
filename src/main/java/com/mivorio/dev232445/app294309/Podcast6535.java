/*
 * Shows a podcast's episodes in a list and drives playback, downloads and track-info lookups
 * through started and bound services. onCreate either builds the Playlist at once from
 * string-array resources or asks Podcast6535_PlaylistManager to load a saved JSON copy. That
 * result arrives later through PlaylistManagerReceiver, which installs the playlist, reconciles it
 * with the audio service and refreshes the adapter. onStart binds the audio and cache services and
 * registers four receivers, and onStop saves, unbinds and unregisters them, so each bind or
 * register must stay paired with its release. Context-menu groups pick an action on the row at
 * position plus playlistOffset; list position and repeat mode persist in shared preferences.
 */
package com.mivorio.dev232445.app294309;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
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
import android.content.Context;

public class Podcast6535 extends SherlockListActivity
  implements View.OnClickListener {
  /**
   * Main-thread handler that onPrepareDialog uses to post follow-up runnables when a track-info
   * lookup cannot start or has no item.
   */
  private final Handler handler = new Handler();
  /**
   * A single Toast reused by setRepeatMode, so repeated taps on the repeat control replace the
   * message text instead of queueing new toasts.
   */
  private Toast toast = null;
  /**
   * Set by startCacheLoader when the cache reports this podcast's cache file as loaded; onStop
   * cancels it and sets it back to null.
   */
  CacheLoadTask cacheLoader;
  private ServiceConnection audioConnection = new PlaylistAudioConnection(this);
  private ServiceConnection cacheConnection = new PlaylistCacheConnection(this);
  /**
   * Null until the audio connection supplies it; onDestroy nulls it again, and the methods here
   * test it for null before use.
   */
  AudioService audioService;
  /**
   * audioBound and audioBindRequested together stop a second bindService call while a bind is
   * pending or live; onStop clears both after unbinding.
   */
  boolean audioBound = false;
  private boolean audioBindRequested = false;
  AudioCacheService audioCache;
  /**
   * These flags gate context-menu groups 1 to 4 both when the menu is built and when an item is
   * picked; canShare starts true, so the share entry is added for every valid row.
   */
  private boolean canSetRingtone = false;
  private boolean canSetNotification = false;
  private boolean canSetAlarm = false;
  private boolean canShare = true;
  private boolean showShareAction = false;
  /**
   * Cached lookup of the title TextView; playTrack and onStop reset it to null so the next
   * setTrackTitle looks it up again.
   */
  private TextView trackTitleView;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioServiceReceiver audioReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  /**
   * Last text passed to setTrackTitle; it goes into the instance Bundle so a recreated activity
   * can show it again.
   */
  private String statusText;
  boolean cacheBound;
  private boolean cacheBindRequested;
  /**
   * Playlist currently displayed; it is replaced whenever PlaylistManagerReceiver gets a loaded or
   * expanded playlist.
   */
  Playlist playlist;
  /**
   * Added to every adapter position to get a playlist index; the list click handler, the
   * context-menu builder and the menu-item handler all use the same sum.
   */
  private int playlistOffset;
  /**
   * When false, onCreateOptionsMenu removes the refresh item, so showRefreshProgress has no item
   * to show a spinner in.
   */
  private boolean needRefreshAction;
  /**
   * True when the track resources mark the playlist as expandable; it decides between loading from
   * JSON and building from resources, and whether onStop saves.
   */
  private boolean playlistExpandable;
  /**
   * -1 means not yet resolved; onCreate replaces it with the theme id, and it is then used for
   * action-bar theming and the share fallback text.
   */
  int accentColor = -1;
  /**
   * Set to true when a non-configuration instance is requested and back to false on the next
   * onPause.
   */
  private boolean retainingInstance;
  /**
   * The refresh menu item and progressWhenReady form a deferred request: a spinner asked for
   * before the menu exists is recorded in the flag and shown when the menu is built.
   */
  private MenuItem refreshMenuItem;
  private boolean progressWhenReady;
  private ImageView backgroundImage;
  /**
   * ListView state taken from onRestoreInstanceState and held until onResume applies it, then
   * cleared so it is applied only once.
   */
  private Parcelable listState;
  TextView currentTimeView;
  SeekBar seekBar;
  CacheStore playlistListener;
  private View trackInfoView;
  /**
   * The trackInfo fields hold what the track-info dialog shows and whether it is open;
   * onSaveInstanceState and onCreate carry them across recreation.
   */
  boolean showingTrackInfo;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose track info is being fetched; non-null while progress dialog 3 is active, and saved
   * so a recreated activity knows a fetch was under way.
   */
  AudioItem trackInfoItem;
  int trackInfoScrollY;
  /**
   * Running metadata task, kept so onDestroy can cancel it with interruption.
   */
  TrackInfoTask trackInfoTask;
  private ProgressSpinner updateCallbacks = new ProgressSpinner(new PlaylistBlinkRunnable(this));
  Runnable progressRunnable = new PlaylistProgressUpdater2(this);
  boolean trackInfoEnabled = false;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayMode playMode = PlayMode.STREAM;

  /**
   * Turns a millisecond position from a POSITION_CHANGED broadcast into the text shown in the
   * current-time label.
   */
  static String formatPosition(int paramInt)
  {
    return FormatUtils.formatDurationMillis(paramInt);
  }

  /**
   * Builds share text for one item as "<listening_to> Title (Artist, Album, Date) uri", with the
   * parenthesised part and each comma only where the fields exist. For title "Ep 5", artist "Ann",
   * no album and a date, it gives "<listening_to> Ep 5 (Ann, <formatted date>) <uri>". Without a
   * title it falls back to "<listening_to> <uri>", and it returns "" for a null item or when both
   * title and uri are empty, which callers treat as "use the fallback text".
   */
  private String buildTrackDescription(AudioItem paramAudioItem)
  {
    // i is the has-date flag; it starts true and is cleared below when the date is null or empty.
    int i = 1;
    String str1 = "";
    if (paramAudioItem != null)
    {
      String str2 = getString(com.mivorio.dev232445.app294309.R.string.listening_to);
      String str3 = paramAudioItem.getTitle();
      if ((str3 != null) && (str3.length() > 0))
      {
        String str4 = str2 + " " + str3;
        String str5 = paramAudioItem.getArtist();
        String str6 = paramAudioItem.getAlbum();
        String str7 = paramAudioItem.getDate();
        int j;
        if ((str5 != null) && (str5.length() > 0))
          j = 1;
        else
          j = 0;
        int k;
        if ((str6 != null) && (str6.length() > 0))
          k = 1;
        else
          k = 0;
        if ((str7 == null) || (str7.length() <= 0))
          i = 0;
        // Parentheses are added only when at least one of artist, album or date is present, so a
        // title-only item gives "<listening_to> Ep 5 <uri>".
        if ((j != 0) || (k != 0) || (i != 0))
        {
          String str8 = str4 + " (";
          if (j != 0)
          {
            str8 = str8 + str5;
            if (k != 0)
              str8 = str8 + ", " + str6;
            if (i != 0)
              str8 = str8 + ", " + DateUtils.formatDateTime(this, DateParser.parse(str7).getTime(), 524304);
          }
          else if (k != 0)
          {
            str8 = str8 + str6;
            if (i != 0)
              str8 = str8 + ", " + DateUtils.formatDateTime(this, DateParser.parse(str7).getTime(), 524304);
          }
          else if (i != 0)
          {
            str8 = str8 + DateUtils.formatDateTime(this, DateParser.parse(str7).getTime(), 524304);
          }
          str4 = str8 + ")";
        }
        // str4 always holds at least the listening_to text and the title here, so the uri is
        // appended after a single space.
        str1 = (str4.length() > 0 ? str4 + " " : str4) + paramAudioItem.getUri();
      }
      else
      {
        String str9 = paramAudioItem.getUri();
        if ((str9 != null) && (str9.length() > 0))
          str1 = str2 + " " + paramAudioItem.getUri();
      }
    }
    return str1;
  }

  /**
   * Asks SetRingtoneService to install playlist item paramInt1 as the sound of type paramInt2 (1,
   * 2 or 4, the codes soundTypeLabel accepts). External storage must be mounted, a playlist
   * attached, the index valid and the track not a live stream; each failed check shows a long
   * toast naming the problem, and soundTypeLabel supplies the sound name for the storage and
   * live-stream messages. The service works asynchronously and reports back through broadcasts, so
   * nothing here waits for the outcome.
   */
  private void setAsSound(int paramInt1, int paramInt2)
  {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (this.playlist != null)
      {
        AudioItem localAudioItem = null;
        if (this.playlist.isValidIndex(paramInt1))
          localAudioItem = this.playlist.getItem(paramInt1);
        if (localAudioItem != null)
        {
          if (localAudioItem.getTrackType().isLiveStream())
          {
            Object[] arrayOfObject3 = new Object[1];
            arrayOfObject3[0] = soundTypeLabel(paramInt2);
            Toast.makeText(this, getString(com.mivorio.dev232445.app294309.R.string.unable_to_set_live_stream, arrayOfObject3), 1).show();
          }
          else
          {
            // A device whose TelephonyManager reports phone type 0 may not take a ringtone (type
            // 1), but notification and alarm requests still go ahead; a missing TelephonyManager
            // counts as able.
            TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService("phone");
            boolean bool = true;
            if ((localTelephonyManager != null) && (localTelephonyManager.getPhoneType() == 0))
              bool = false;
            if ((!bool) && (paramInt2 == 1))
            {
              Toast.makeText(this, com.mivorio.dev232445.app294309.R.string.unable_to_set_ringtone_on_wifi, 1).show();
            }
            else
            {
              // The item, the playlist folder and the type travel as extras; the folder lets the
              // service resolve relative or asset paths.
              Intent localIntent = new Intent(this, SetRingtoneService.class);
              localIntent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.AUDIO_ITEM", localAudioItem);
              localIntent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
              localIntent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_TYPE", paramInt2);
              startService(localIntent);
            }
          }
        }
        else
          Toast.makeText(this, com.mivorio.dev232445.app294309.R.string.error_could_not_get_selected_item, 1).show();
      }
      else
        Toast.makeText(this, com.mivorio.dev232445.app294309.R.string.error_no_attached_playlist, 1).show();
    }
    else
    {
      Object[] arrayOfObject2 = new Object[1];
      arrayOfObject2[0] = soundTypeLabel(paramInt2);
      Toast.makeText(this, getString(com.mivorio.dev232445.app294309.R.string.unable_to_set_no_external_storage, arrayOfObject2), 1).show();
    }
  }

  /**
   * Creates the PlaylistAdapter on first use, or swaps the current playlist and cache status
   * source into the existing one. Either way it then restores the scroll position that
   * saveListPosition stored ("listIndex", "listTop"), defaulting to row 0 at offset 0. A null
   * ListView makes it do nothing; callers pass getListView().
   */
  private void refreshListAdapter(ListView paramListView)
  {
    if (paramListView != null)
    {
      if (getListAdapter() == null)
      {
        setListAdapter(new PlaylistAdapter(this, this.playlist, this.audioCache, com.mivorio.dev232445.app294309.R.layout.podcast_list_row_podcast6535));
      }
      else
      {
        PlaylistAdapter localAdapter = (PlaylistAdapter)getListAdapter();
        if (localAdapter != null)
        {
          localAdapter.setPlaylist(this.playlist);
          // The status source is swapped only while the cache service is bound, so after onStop
          // cleared it the adapter shows no cache status until a bound cache is available again.
          if (this.audioCache != null)
            localAdapter.setStatusSource(this.audioCache);
        }
      }
      SharedPreferences localSharedPreferences = getPreferences(0);
      if (localSharedPreferences != null)
      {
        int i = localSharedPreferences.getInt("listIndex", 0);
        int j = localSharedPreferences.getInt("listTop", 0);
        // setSelectionFromTop puts the saved row back at the same pixel offset, so the list does
        // not jump after a reload.
        getListView().setSelectionFromTop(i, j);
      }
    }
  }

  /**
   * Static entry point that lets the nested receivers trigger the private adapter refresh.
   */
  static void updateListAdapter(Podcast6535 paramPodcast6535, ListView paramListView)
  {
    paramPodcast6535.refreshListAdapter(paramListView);
  }

  /**
   * Applies a repeat mode to the service and to the playlist, whichever exist, and stores its name
   * under REPEAT_MODE. That preference is the one onClick and PlaylistManagerReceiver read back
   * with RepeatMode.valueOf, so the stored value must stay a RepeatMode.name(). A null or empty
   * message shows nothing, which is how the options-menu path stays silent.
   */
  private void setRepeatMode(RepeatMode paramRepeatMode, String paramString)
  {
    if (this.audioService != null)
      this.audioService.setRepeatMode(paramRepeatMode);
    if (this.playlist != null)
      this.playlist.setRepeatMode(paramRepeatMode);
    SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
        // commit writes synchronously, so the new mode is on disk before a later read in onClick
        // or the receiver.
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0))
    {
      String str = paramString;
      if ((str != null) && (str.length() > 0))
      {
        // The toast is made once with empty text and then only given new text and shown again.
        if (this.toast == null)
          this.toast = Toast.makeText(this, "", 0);
        if (this.toast != null)
        {
          this.toast.setText(str);
          this.toast.show();
        }
      }
    }
  }

  /**
   * Stores the text even when the title view is missing, so it still reaches the saved state and
   * can be replayed after recreation.
   */
  private void setTrackTitle(String paramString)
  {
    this.statusText = paramString;
    if (this.trackTitleView == null)
      this.trackTitleView = ((TextView)findViewById(com.mivorio.dev232445.app294309.R.id.track_title));
    if (this.trackTitleView != null)
      this.trackTitleView.setText(paramString);
  }

  /**
   * Fixed feature switch that returns false; the receivers call it without using the result.
   */
  static boolean isProgressDisplayEnabled()
  {
    return false;
  }

  /**
   * True only when the cache service is bound, the uri is non-empty and a file exists at the path
   * the cache maps that uri to.
   */
  static boolean isFileCached(Podcast6535 paramPodcast6535, String paramString)
  {
    return (paramPodcast6535.audioCache != null) && (paramString != null) && (paramString.length() > 0) && (new File(paramPodcast6535.audioCache.getPath(paramString)).exists());
  }

  /**
   * Marks row paramInt as current, hands the playlist to the service, prepares it with auto-play
   * on, and starts the service's play action for that index. Without a bound service only the
   * playlist index changes. The adapter must already be set, because the item is read from it
   * before the null check.
   */
  private void playTrack(int paramInt)
  {
    if (this.playlist != null)
      this.playlist.setCurrentIndex(paramInt);
    AudioItem localAudioItem = (AudioItem)getListAdapter().getItem(paramInt);
    if ((localAudioItem == null) || (this.audioService == null))
      return;
    this.audioService.setPlaylist(this.playlist);
    this.audioService.prepare();
    this.audioService.setAutoPlay(true);
    Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
    localIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", paramInt);
    if (this.audioCache != null)
    {
      String str = localAudioItem.getUri();
      // The cache's stored int for the uri is the resume position; any value of 0 or more is sent
      // as SEEK_TO, so a track rewound to 0 starts from the beginning instead of where the service
      // last was.
      int i = this.audioCache.getInt(str);
      if (i >= 0)
        localIntent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", i);
    }
    startService(localIntent);
    // Dropping the cached title view forces a fresh lookup the next time a status text is shown.
    this.trackTitleView = null;
    // If the service is not yet bound, the same play intent is used to bind, so playback starts
    // and the connection comes up together.
    if (!this.audioBound)
    {
      this.audioBindRequested = true;
      bindService(localIntent, this.audioConnection, 1);
    }
  }

  /**
   * Reconciles a newly loaded playlist with whatever the audio service holds, then installs it and
   * prepares the service. A service playlist that is a different object but matches the new one
   * passes on its position: its current index is kept while it still points at the service's
   * current item, or else that item is looked up in the new list by indexOf and then by uri. A
   * non-matching service playlist makes the method return without touching the service; with no
   * service playlist the new one is installed directly.
   */
  static void syncServicePlaylist(Podcast6535 paramPodcast6535, Playlist paramPlaylist)
  {
    if ((paramPodcast6535.audioService != null) && (paramPlaylist != null))
    {
      Playlist localPlaylist = paramPodcast6535.audioService.getPlaylist();
      if (localPlaylist != null)
      {
        // When the service already holds the activity's own playlist object, the index sync is
        // skipped and only the playback state is copied.
        if (localPlaylist != paramPodcast6535.playlist)
        {
          if (!localPlaylist.matches(paramPlaylist))
            return;
          int i = localPlaylist.getCurrentIndex();
          // Example: the old list's index 3 no longer holds the playing item, which now sits at 5
          // in the new list; indexOf returns 5, so the new playlist's current index becomes 5.
          if ((i == -1) || (!AudioItem.isSameItem(localPlaylist.getItem(i), paramPodcast6535.audioService.getCurrentItem())))
          {
            AudioItem localAudioItem = paramPodcast6535.audioService.getCurrentItem();
            if (localAudioItem != null)
            {
              i = paramPlaylist.indexOf(localAudioItem);
              if (i == -1)
                i = paramPlaylist.indexOfUri(localAudioItem.getUri());
            }
            else
            {
              i = -1;
            }
          }
          // A -1 from both lookups leaves the new playlist's current index as it was.
          if (paramPlaylist.isValidIndex(i))
            paramPlaylist.setCurrentIndex(i);
        }
        // The service's state is copied so the adapter can show the right playing or paused marker
        // on the synced row.
        paramPlaylist.setPlaybackState(paramPodcast6535.audioService.getState());
      }
      paramPodcast6535.audioService.setPlaylist(paramPlaylist);
      paramPodcast6535.audioService.prepare();
    }
  }

  static boolean isNowPlayingTextEnabled()
  {
    return false;
  }

  /**
   * Maps the sound-type codes used by setAsSound and the context menu to display labels; any other
   * code throws IllegalArgumentException.
   */
  private String soundTypeLabel(int paramInt)
  {
    String str;
    switch (paramInt)
    {
    case 1:
      str = getString(com.mivorio.dev232445.app294309.R.string.ringtone);
      break;
    case 2:
      str = getString(com.mivorio.dev232445.app294309.R.string.notification_sound);
      break;
    case 4:
      str = getString(com.mivorio.dev232445.app294309.R.string.alarm_sound);
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + paramInt);
    }
    return str;
  }

  /**
   * Fixed switch read by the cache receiver as the auto-play value handed to the service.
   */
  static boolean isAutoStartEnabled()
  {
    return true;
  }

  /**
   * Static helpers like this one reset a single field and return the reset value, so a caller can
   * clear and assign in one expression.
   */
  static AudioItem clearTrackInfoItem(Podcast6535 paramPodcast6535)
  {
    paramPodcast6535.trackInfoItem = null;
    return null;
  }

  /**
   * Repeat mode used when no other mode has been chosen.
   */
  static RepeatMode defaultRepeatMode()
  {
    return RepeatMode.OFF;
  }

  static int resetTrackInfoScrollY(Podcast6535 paramPodcast6535)
  {
    paramPodcast6535.trackInfoScrollY = 0;
    return 0;
  }

  static boolean isListHeaderEnabled()
  {
    return false;
  }

  static TrackInfoTask clearTrackInfoTask(Podcast6535 paramPodcast6535)
  {
    paramPodcast6535.trackInfoTask = null;
    return null;
  }

  /**
   * Asks the playlist manager to rebuild the playlist from the track resources. The descriptor
   * carries the same name, expand mode, order, repeat mode and item class as in onCreate, but no
   * item data; the resource ids travel as extras, and the manager is told to save the result to
   * the JSON file. The refresh spinner stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING
   * status arrives.
   */
  final void expandPlaylist()
  {
    Intent localIntent = new Intent("com.mivorio.dev232445.app294309.Podcast6535.PlaylistManager.action.EXPAND", null, this, Podcast6535_PlaylistManager.class);
    Playlist localPlaylist = new PlaylistBuilder(this).setName("Podcast6535/podcast_playlist_294309_232445_6535").setExpandMode(ExpandMode.MANUAL).setPlayOrder(currentShuffleMode()).setRepeatMode(RepeatMode.OFF).setItemClass("com.mivorio.dev232445.app294309.Podcast6535_Episode").build();
    // If the descriptor cannot be built, the current list is shown again and the spinner is never
    // started, so nothing waits on a broadcast that will not come.
    if (localPlaylist == null)
    {
      Toast.makeText(this, "Unable to expand playlist.", 1).show();
      refreshListAdapter(getListView());
      return;
    }
    localIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST", localPlaylist);
    localIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev232445.app294309.R.array.Podcast6535_track_files);
    localIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev232445.app294309.R.array.Podcast6535_track_titles);
    localIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev232445.app294309.R.array.Podcast6535_track_descriptions);
    localIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev232445.app294309.R.array.Podcast6535_track_types);
    localIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", "Podcast6535_playlist.json");
    localIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(localIntent);
    showRefreshProgress();
  }

  /**
   * Returns SEQUENTIAL on every call, so every playlist built or loaded here gets sequential play
   * order.
   */
  final PlayOrder currentShuffleMode()
  {
    PlayOrder localPlayOrder = PlayOrder.SEQUENTIAL;
    if (localPlayOrder == null)
      if (this.playlist != null)
        localPlayOrder = this.playlist.getPlayOrder();
      else if (this.audioService != null)
        localPlayOrder = this.audioService.getPlayOrder();
      else
        localPlayOrder = PlayOrder.SEQUENTIAL;
    return localPlayOrder;
  }

  /**
   * Records the first visible row and its top pixel offset for refreshListAdapter to restore, plus
   * the playlist's state name and current index. An empty list has no child view, so the offset is
   * stored as 0.
   */
  private void saveListPosition()
  {
    int i = getListView().getFirstVisiblePosition();
    View localView = getListView().getChildAt(0);
    int j;
    if (localView == null)
      j = 0;
    else
      j = localView.getTop();
    SharedPreferences localSharedPreferences = getPreferences(0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putInt("listIndex", i);
        localEditor.putInt("listTop", j);
        if (this.playlist != null)
        {
          localEditor.putString("playerState", this.playlist.getState().name());
          localEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
        }
        localEditor.commit();
      }
    }
  }

  static void setCurrentTime(Podcast6535 paramPodcast6535, String paramString)
  {
    if (paramPodcast6535.currentTimeView == null)
      paramPodcast6535.currentTimeView = ((TextView)paramPodcast6535.findViewById(com.mivorio.dev232445.app294309.R.id.time_current));
    if (paramPodcast6535.currentTimeView != null)
      paramPodcast6535.currentTimeView.setText(paramString);
  }

  static void showStatusText(Podcast6535 paramPodcast6535, String paramString)
  {
    paramPodcast6535.setTrackTitle(paramString);
  }

  /**
   * True only when the service's playlist matches the displayed one; prev and next use it to
   * choose between asking the service and moving the local cursor, and AudioServiceReceiver
   * ignores broadcasts while it is false.
   */
  final boolean isPlayingPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist()));
  }

  /**
   * Share text is chosen in priority order: while the service is active, "<listening_to>
   * <now-playing text>" followed by the current item's uri, with the text skipped when empty or
   * equal to no_track. Otherwise it is the description of the playlist's current item, and when
   * both give nothing it is "<listening_to> <theme name>". The result is a plain-text ACTION_SEND
   * intent.
   */
  private Intent buildShareIntent()
  {
    String str1 = "";
    if ((this.audioService != null) && (this.audioService.isActive()))
    {
      String str2 = this.audioService.getNowPlayingText();
      if ((str2 != null) && (str2.length() > 0) && (!str2.equals(getString(com.mivorio.dev232445.app294309.R.string.no_track))))
        str1 = getString(com.mivorio.dev232445.app294309.R.string.listening_to) + " " + str2;
      AudioItem localAudioItem = this.audioService.getCurrentItem();
      if (localAudioItem != null)
      {
        if (str1.length() > 0)
          str1 = str1 + " ";
        str1 = str1 + localAudioItem.getUri();
      }
    }
    else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
    {
      str1 = buildTrackDescription(this.playlist.getCurrentItem());
    }
    if (str1.length() == 0)
    {
      String str3 = ThemeHelper.getThemeName(this, this.accentColor);
      str1 = getString(com.mivorio.dev232445.app294309.R.string.listening_to) + " " + str3;
    }
    Intent localIntent = new Intent("android.intent.action.SEND");
    localIntent.setType("text/plain");
    localIntent.putExtra("android.intent.extra.TEXT", str1);
    return localIntent;
  }

  /**
   * If the refresh item is not there yet, only progressWhenReady is set; onCreateOptionsMenu shows
   * the spinner once the item exists, and the flag is saved so it survives recreation.
   */
  private void showRefreshProgress()
  {
    if (this.refreshMenuItem != null)
    {
      this.refreshMenuItem.setActionView(com.mivorio.dev232445.app294309.R.layout.actionbar_indeterminate_progress);
      this.progressWhenReady = false;
    }
    else
    {
      this.progressWhenReady = true;
    }
  }

  /**
   * Clears the spinner and any pending request, so a menu built later does not show a stale
   * spinner.
   */
  final void hideRefreshProgress()
  {
    if (this.refreshMenuItem != null)
      this.refreshMenuItem.setActionView(null);
    this.progressWhenReady = false;
  }

  /**
   * Starts a fresh CacheLoadTask each time it is called; onStop cancels the task the field holds.
   */
  static void startCacheLoader(Podcast6535 paramPodcast6535)
  {
    paramPodcast6535.cacheLoader = new CacheLoadTask(paramPodcast6535);
    if (paramPodcast6535.cacheLoader != null)
      paramPodcast6535.cacheLoader.execute(new Void[0]);
  }

  /**
   * Hands the current playlist to the manager to write to the same JSON file that onCreate loads
   * from.
   */
  final void savePlaylist()
  {
    Intent localIntent = new Intent("com.mivorio.dev232445.app294309.Podcast6535.PlaylistManager.action.SAVE", null, this, Podcast6535_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", "Podcast6535_playlist.json");
    localIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST", this.playlist);
    startService(localIntent);
  }

  /**
   * Binds to the audio service with its START action at most once per start cycle; onStart and the
   * cache receiver may both call it, and the two flags turn the later calls into no-ops.
   */
  final void bindAudioService()
  {
    if ((!this.audioBound) && (!this.audioBindRequested))
    {
      this.audioBindRequested = true;
      Intent localIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.START", null, this, AudioService.class);
      localIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
      bindService(localIntent, this.audioConnection, 1);
    }
  }

  static CacheStore clearCacheStore(Podcast6535 paramPodcast6535)
  {
    paramPodcast6535.playlistListener = null;
    return null;
  }

  protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    super.onActivityResult(paramInt1, paramInt2, paramIntent);
  }

  /**
   * The tracker is told before the default back handling runs, which may finish the activity.
   */
  public void onBackPressed()
  {
    ActivityTracker.onBackPressed(this);
    super.onBackPressed();
  }

  /**
   * Handles the transport controls by view id. Play gives the service this playlist and starts
   * playback at the current index, or at 0 without a playlist; pause and stop are forwarded only
   * while a service is bound. Prev and next go to the service when it is playing this playlist;
   * otherwise they move the playlist's own cursor and redraw the list, or show error_no_playlist
   * when there is none.
   */
  public void onClick(View paramView)
  {
    if (paramView != null)
    {
      int i = paramView.getId();
      if (i == com.mivorio.dev232445.app294309.R.id.play)
      {
        if (this.audioService != null)
        {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.prepare();
          Intent localIntent4 = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          localIntent4.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          localIntent4.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
          startService(localIntent4);
        }
      }
      else if (i == com.mivorio.dev232445.app294309.R.id.pause)
      {
        if (this.audioService != null)
        {
          Intent localIntent2 = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          startService(localIntent2);
        }
      }
      else if (i == com.mivorio.dev232445.app294309.R.id.stop)
      {
        if (this.audioService != null)
        {
          Intent localIntent3 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          startService(localIntent3);
        }
      }
      else if (i == com.mivorio.dev232445.app294309.R.id.prev)
      {
        if (isPlayingPlaylist())
        {
          Intent localIntent1 = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
          startService(localIntent1);
        }
        else if (this.playlist != null)
        {
          this.playlist.previous();
          BaseAdapter localBaseAdapter2 = (BaseAdapter)getListAdapter();
          if (localBaseAdapter2 != null)
            localBaseAdapter2.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, com.mivorio.dev232445.app294309.R.string.error_no_playlist, 1).show();
        }
      }
      else if (i == com.mivorio.dev232445.app294309.R.id.next)
      {
        if (isPlayingPlaylist())
        {
          Intent localIntent5 = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
          startService(localIntent5);
        }
        else if (this.playlist != null)
        {
          // Moving the local cursor in manual expand mode only changes which row is current;
          // nothing plays until the user starts it.
          this.playlist.advance(ExpandMode.MANUAL);
          BaseAdapter localBaseAdapter1 = (BaseAdapter)getListAdapter();
          if (localBaseAdapter1 != null)
            localBaseAdapter1.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, com.mivorio.dev232445.app294309.R.string.error_no_playlist, 1).show();
        }
      }
      else if (i == com.mivorio.dev232445.app294309.R.id.indicator_shuffle_box)
      {
        if (currentShuffleMode() == PlayOrder.SEQUENTIAL)
        {
          PlayOrder localPlayOrder1 = PlayOrder.SHUFFLE;
        }
        else
        {
          PlayOrder localPlayOrder2 = PlayOrder.SEQUENTIAL;
        }
      }
      else if (i == com.mivorio.dev232445.app294309.R.id.indicator_repeat_box)
      {
        // The cycle is driven by the stored preference, not the playlist: OFF goes to ONE_TRACK,
        // then ALL_TRACKS, then OFF, each with a toast. valueOf throws if the stored text is not a
        // RepeatMode name, and setRepeatMode writes it as name().
        RepeatMode localRepeatMode = RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", 0).getString("REPEAT_MODE", RepeatMode.OFF.name()));
        switch (localRepeatMode)
        {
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

  /**
   * Runs the context-menu action chosen for a row. Each item was added with its group as the
   * action code and the adapter position as its item id, so the item id plus playlistOffset gives
   * the playlist index. Handled groups return true; an id of -1 or an unknown group goes to the
   * default handling.
   */
  public boolean onContextItemSelected(android.view.MenuItem paramMenuItem)
  {
    int i = 0;
    int j = paramMenuItem.getItemId();
    boolean bool;
    if (j != -1)
    {
      int m = j + this.playlistOffset;
      switch (paramMenuItem.getGroupId())
      {
      // Groups 1 to 3 set the track as ringtone (type 1), notification (type 2) or alarm (type 4),
      // each only while its capability flag is on.
      case 1:
        if (this.canSetRingtone)
          setAsSound(m, 1);
        break;
      case 2:
        if (this.canSetNotification)
          setAsSound(m, 2);
        break;
      case 3:
        if (this.canSetAlarm)
          setAsSound(m, 4);
        break;
      // Share builds text for the chosen row rather than the playing track, with the same
      // theme-name fallback as buildShareIntent when the description is empty.
      case 4:
        if (this.canShare)
        {
          Intent localIntent;
          if (this.playlist != null)
          {
            AudioItem localAudioItem = this.playlist.getItem(m);
            if (localAudioItem != null)
            {
              String str = buildTrackDescription(localAudioItem);
              if (str.length() == 0)
              {
                String str2 = ThemeHelper.getThemeName(this, this.accentColor);
                str = getString(com.mivorio.dev232445.app294309.R.string.listening_to) + " " + str2;
              }
              localIntent = new Intent("android.intent.action.SEND");
              localIntent.setType("text/plain");
              localIntent.putExtra("android.intent.extra.TEXT", str);
            }
            else
            {
              Toast.makeText(this, com.mivorio.dev232445.app294309.R.string.error_could_not_get_selected_item, 1).show();
              localIntent = null;
            }
          }
          else
          {
            Toast.makeText(this, com.mivorio.dev232445.app294309.R.string.error_no_attached_playlist, 1).show();
            localIntent = null;
          }
          if (localIntent != null)
            startActivity(localIntent);
        }
        break;
      // Records the item and opens progress dialog 3; the fetch itself starts in onPrepareDialog,
      // which reads trackInfoItem.
      case 6:
        if (this.playlist != null)
        {
          AudioItem localAudioItem2 = this.playlist.getItem(m);
          if (localAudioItem2 != null)
          {
            localAudioItem2.getTrackType().isLiveStream();
            this.trackInfoItem = localAudioItem2;
            showDialog(3);
          }
        }
        break;
      // Download and play: with the cache bound the download is requested directly and the break
      // skips the intent; otherwise the cache service is started with AUTOPLAY true, and its
      // completion broadcast starts playback in AudioCacheServiceReceiver.
      case 11:
        if (this.playlist != null)
        {
          AudioItem localAudioItem3 = this.playlist.getItem(m);
          if ((localAudioItem3 != null) && (localAudioItem3.isDownloadable()) && (!localAudioItem3.getTrackType().isLiveStream()))
          {
            if (this.audioCache != null)
            {
              this.audioCache.download(localAudioItem3.getUri(), false, true);
              break;
            }
            Intent localIntent2 = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
            localIntent2.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", localAudioItem3.getUri());
            localIntent2.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", true);
            startService(localIntent2);
          }
        }
        break;
      // Download only, same routing as above but with AUTOPLAY false, so completion just updates
      // the list.
      case 12:
        if (this.playlist != null)
        {
          AudioItem localAudioItem4 = this.playlist.getItem(m);
          if ((localAudioItem4 != null) && (localAudioItem4.isDownloadable()) && (!localAudioItem4.getTrackType().isLiveStream()))
          {
            if (this.audioCache != null)
            {
              this.audioCache.download(localAudioItem4.getUri(), false, false);
              break;
            }
            Intent localIntent1 = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
            localIntent1.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", localAudioItem4.getUri());
            localIntent1.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
            startService(localIntent1);
          }
        }
        break;
      // Cancelling needs the bound cache, since no intent route exists for it; without one the
      // choice does nothing.
      case 13:
        if ((this.playlist != null) && (this.audioCache != null))
        {
          AudioItem localAudioItem5 = this.playlist.getItem(m);
          if (localAudioItem5 != null)
            this.audioCache.cancelDownload(localAudioItem5.getUri());
        }
        break;
      // Stream and play both go through playTrack, which starts at the stored resume position when
      // the cache has one.
      case 14:
        playTrack(m);
        break;
      case 15:
        playTrack(m);
        break;
      // Pause and stop check again that the row is the service's current track, because playback
      // may have moved since the menu was built.
      case 16:
        if ((this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(m)))
        {
          this.audioService.prepare();
          this.audioService.setAutoPlay(true);
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
        break;
      case 17:
        if ((this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(m)))
        {
          this.audioService.prepare();
          this.audioService.setAutoPlay(true);
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        break;
      // Rewind on the service's current track seeks to 0 and also clears the stored resume
      // position; on any other track only the stored position is reset, so a later playTrack sends
      // SEEK_TO 0. The list redraws only when something changed (i set to 1).
      case 18:
        if ((this.audioService != null) && (this.playlist != null))
        {
          if ((this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(m)))
          {
            this.audioService.prepare();
            this.audioService.setAutoPlay(true);
            this.audioService.seekTo(0);
            if (this.audioCache != null)
              this.audioCache.putInt(this.playlist.getUri(m), 0);
            i = 1;
          }
          else if (this.audioCache != null)
          {
            this.audioCache.putInt(this.playlist.getUri(m), 0);
            i = 1;
          }
          if (i != 0)
          {
            BaseAdapter localBaseAdapter = (BaseAdapter)getListAdapter();
            if (localBaseAdapter != null)
              localBaseAdapter.notifyDataSetChanged();
          }
        }
        break;
      // Delete goes to the bound cache directly, or else to the cache service's DELETE action; the
      // DELETED broadcast then raises the deleted-file toast in AudioCacheServiceReceiver.
      case 19:
        if (this.playlist != null)
        {
          AudioItem localAudioItem1 = this.playlist.getItem(m);
          if (localAudioItem1 != null)
          {
            if (this.audioCache != null)
            {
              this.audioCache.deleteItem(localAudioItem1.getUri());
              break;
            }
            Intent localIntent5 = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this, AudioCacheService.class);
            localIntent5.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", localAudioItem1.getUri());
            startService(localIntent5);
          }
        }
        break;
      default:
        return super.onContextItemSelected(paramMenuItem);
      }
      bool = true;
    }
    else
    {
      bool = super.onContextItemSelected(paramMenuItem);
    }
    return bool;
  }

  /**
   * Sets up layout, theme, context menu and saved dialog state, then chooses where the playlist
   * comes from. If the manager is not already loading, an expandable playlist is requested from
   * the JSON file and arrives through PlaylistManagerReceiver, while a fixed one is built at once
   * from resources and shown. If a load is already running, as after a configuration change, only
   * the flags are set and the spinner is shown when an expansion is in progress.
   */
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    setContentView(com.mivorio.dev232445.app294309.R.layout.audio_list);
    // accentColor is -1 only on the first onCreate of this instance, so the theme id is looked up
    // once.
    if (this.accentColor == -1)
      this.accentColor = ThemeHelper.getThemeId(this);
    ActionBar localActionBar = getSupportActionBar();
    if (localActionBar != null)
    {
      ThemeHelper.setHomeEnabled(localActionBar, false);
      ThemeHelper.applyActionBarTheme(localActionBar, this.accentColor);
    }
    ListView localListView = getListView();
    registerForContextMenu(localListView);
    View localView = findViewById(com.mivorio.dev232445.app294309.R.id.background_frosting);
    if (localView != null)
      localView.setBackgroundColor(2134061875);
    boolean bool1;
    if (paramBundle != null)
    {
      // bool1 is true when the info dialog was showing or a track-info fetch was in progress
      // before recreation.
      boolean bool2 = this.showingTrackInfo = paramBundle.getBoolean("ShowingTrackInfo");
      this.trackInfoItem = ((AudioItem)paramBundle.getParcelable("GettingTrackInfo"));
      bool1 = this.trackInfoItem != null ? true : bool2;
      this.trackInfoTitle = paramBundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = paramBundle.getString("TrackInfoArtist");
      this.trackInfoYear = paramBundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = paramBundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
      this.statusText = paramBundle.getString("StatusText");
      // The saved status text goes back into the title view at once, before any service broadcast
      // arrives.
      if (this.statusText != null)
        setTrackTitle(this.statusText);
      this.progressWhenReady = paramBundle.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = paramBundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      bool1 = false;
    }
    if (!Podcast6535_PlaylistManager.isLoading(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev232445.app294309.R.array.Podcast6535_track_types, com.mivorio.dev232445.app294309.R.array.Podcast6535_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // The maximum cache age sent is 86400000 ms (24 hours) normally, and 0 while the
        // track-info dialog is open or its data is being fetched.
        long l = (!this.showingTrackInfo) && (!bool1) ? 86400000L : 0L;
        Intent localIntent = new Intent("com.mivorio.dev232445.app294309.Podcast6535.PlaylistManager.action.LOAD", null, this, Podcast6535_PlaylistManager.class);
        localIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", "Podcast6535_playlist.json");
        localIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        startService(localIntent);
      }
      else
      {
        this.playlist = new PlaylistBuilder(this).setName("Podcast6535/podcast_playlist_294309_232445_6535").setResources(this, com.mivorio.dev232445.app294309.R.array.Podcast6535_track_files, com.mivorio.dev232445.app294309.R.array.Podcast6535_track_titles, com.mivorio.dev232445.app294309.R.array.Podcast6535_track_descriptions, com.mivorio.dev232445.app294309.R.array.Podcast6535_track_types).setExpandMode(ExpandMode.MANUAL).setPlayOrder(currentShuffleMode()).setRepeatMode(RepeatMode.OFF).setItemClass("com.mivorio.dev232445.app294309.Podcast6535_Episode").build();
        refreshListAdapter(localListView);
      }
    }
    else
    {
      // Without a Bundle the flags are computed from the resources; with one they were already
      // restored above.
      if (paramBundle == null)
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev232445.app294309.R.array.Podcast6535_track_types, com.mivorio.dev232445.app294309.R.array.Podcast6535_track_files);
      if (Podcast6535_PlaylistManager.isExpanding(this))
        showRefreshProgress();
    }
    setVolumeControlStream(3);
    // The tracker gets the content layout so it can attach its views there.
    ActivityTracker.onCreate(this, (LinearLayout)findViewById(com.mivorio.dev232445.app294309.R.id.contentLayout));
    AnalyticsHelper.init(this);
  }

  /**
   * Builds the long-press menu for a row; it stays empty when there is no playlist or the index is
   * invalid. With the cache bound, a downloadable remote file not yet loaded gets download,
   * cancel, stream, pause, stop and rewind entries chosen from its CacheState. Any other item
   * (local, not downloadable or already cached) gets play, pause, stop, rewind and delete chosen
   * from the playlist's playback state. Share is added whenever canShare is set.
   */
  public void onCreateContextMenu(ContextMenu paramContextMenu, View paramView, ContextMenu.ContextMenuInfo paramContextMenuInfo)
  {
    int i = 1;
    super.onCreateContextMenu(paramContextMenu, paramView, paramContextMenuInfo);
    AdapterView.AdapterContextMenuInfo localAdapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo)paramContextMenuInfo;
    int j = localAdapterContextMenuInfo.position;
    int k = this.playlistOffset + j;
    if ((this.playlist == null) || (!this.playlist.isValidIndex(k)))
      return;
    AudioItem localAudioItem = this.playlist.getItem(k);
    if (localAudioItem != null)
      paramContextMenu.setHeaderTitle(localAudioItem.getTitle());
    else
      paramContextMenu.setHeaderTitle(com.mivorio.dev232445.app294309.R.string.audio_context_menu_title);
    if (this.audioCache != null)
    {
      if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.isLocalFile()) && (!this.audioCache.isLoaded(localAudioItem.getUri())))
      {
        String str = localAudioItem.getUri();
        CacheState localCacheState1;
        int m;
        // Download is offered unless the uri is queued, downloading, downloaded or playing;
        // download-and-play is also withheld while it is streaming.
        if ((this.audioCache != null) && ((localCacheState1 = this.audioCache.getState(str)) != CacheState.QUEUED) && (localCacheState1 != CacheState.DOWNLOADING) && (localCacheState1 != CacheState.DOWNLOADED) && (localCacheState1 != CacheState.PLAYING))
          m = 1;
        else
          m = 0;
        if (m != 0)
        {
          if (this.audioCache.getState(localAudioItem.getUri()) != CacheState.STREAMING)
            paramContextMenu.add(11, localAdapterContextMenuInfo.position, 0, com.mivorio.dev232445.app294309.R.string.podcast_context_menu_download_and_play);
          paramContextMenu.add(12, localAdapterContextMenuInfo.position, 0, com.mivorio.dev232445.app294309.R.string.podcast_context_menu_download);
        }
        String str1 = localAudioItem.getUri();
        if ((this.audioCache != null) && (this.audioCache.getState(str1) == CacheState.DOWNLOADING))
          paramContextMenu.add(13, localAdapterContextMenuInfo.position, 0, com.mivorio.dev232445.app294309.R.string.podcast_context_menu_cancel_download);
        String str2 = localAudioItem.getUri();
        CacheState localCacheState2;
        int n;
        // Streaming is offered unless the uri is already streaming, downloading, downloaded or
        // playing.
        if ((this.audioCache != null) && ((localCacheState2 = this.audioCache.getState(str2)) != CacheState.STREAMING) && (localCacheState2 != CacheState.DOWNLOADING) && (localCacheState2 != CacheState.DOWNLOADED) && (localCacheState2 != CacheState.PLAYING))
          n = 1;
        else
          n = 0;
        if (n != 0)
          paramContextMenu.add(14, localAdapterContextMenuInfo.position, 0, com.mivorio.dev232445.app294309.R.string.podcast_context_menu_stream);
        // i stays 1 only when the service holds this playlist and this row is its current track;
        // the playlist is known to be non-null from the earlier index check.
        if ((this.audioService == null) || (!this.playlist.matches(this.audioService.getPlaylist())) || (!this.playlist.isCurrentIndex(k)))
          i = 0;
        if ((i != 0) && (this.audioService.isPlaying()))
          paramContextMenu.add(16, localAdapterContextMenuInfo.position, 0, com.mivorio.dev232445.app294309.R.string.podcast_context_menu_pause);
        if ((i != 0) && ((this.audioService.isPlaying()) || (this.audioService.isPreparing())))
        {
          paramContextMenu.add(17, localAdapterContextMenuInfo.position, 0, com.mivorio.dev232445.app294309.R.string.podcast_context_menu_stop);
          // For the playing row, rewind appears once the service position is past 0; for other
          // rows it appears when a stored resume position above 0 exists.
          if ((this.audioService != null) && (this.audioService.getPosition() > 0))
            paramContextMenu.add(18, localAdapterContextMenuInfo.position, 0, com.mivorio.dev232445.app294309.R.string.podcast_context_menu_rewind);
        }
        else if (this.audioCache.getInt(localAudioItem.getUri()) > 0)
        {
          paramContextMenu.add(18, localAdapterContextMenuInfo.position, 0, com.mivorio.dev232445.app294309.R.string.podcast_context_menu_rewind);
        }
      }
      else
      {
        if ((this.audioService == null) || (!this.playlist.matches(this.audioService.getPlaylist())) || (!this.playlist.isCurrentIndex(k)))
          i = 0;
        // Play is offered unless this row is the service's current track and the playlist state is
        // Playing.
        PlaybackState localPlaybackState = this.playlist.getState();
        if ((i == 0) || (localPlaybackState != PlaybackState.Playing))
          paramContextMenu.add(15, localAdapterContextMenuInfo.position, 0, com.mivorio.dev232445.app294309.R.string.podcast_context_menu_play);
        if (i != 0)
        {
          if ((localPlaybackState == PlaybackState.Playing) || (localPlaybackState == PlaybackState.Preparing))
            paramContextMenu.add(16, localAdapterContextMenuInfo.position, 0, com.mivorio.dev232445.app294309.R.string.podcast_context_menu_pause);
          if (localPlaybackState != PlaybackState.Stopped)
            paramContextMenu.add(17, localAdapterContextMenuInfo.position, 0, com.mivorio.dev232445.app294309.R.string.podcast_context_menu_stop);
          if ((this.audioService != null) && (this.audioService.getPosition() > 0))
            paramContextMenu.add(18, localAdapterContextMenuInfo.position, 0, com.mivorio.dev232445.app294309.R.string.podcast_context_menu_rewind);
        }
        else if (this.audioCache.getInt(localAudioItem.getUri()) > 0)
        {
          paramContextMenu.add(18, localAdapterContextMenuInfo.position, 0, com.mivorio.dev232445.app294309.R.string.podcast_context_menu_rewind);
        }
        // Delete is offered only for items whose file the cache reports as loaded.
        if ((localAudioItem != null) && (this.audioCache.isLoaded(localAudioItem.getUri())))
          paramContextMenu.add(19, localAdapterContextMenuInfo.position, 0, com.mivorio.dev232445.app294309.R.string.podcast_context_menu_delete);
      }
    }
    if (this.canShare)
      paramContextMenu.add(4, localAdapterContextMenuInfo.position, 0, com.mivorio.dev232445.app294309.R.string.audio_context_menu_share);
  }

  /**
   * Creates dialog 0 from DialogFactory, dialog 2 (track info, whose inflated view is kept for
   * filling and for reading its scroll offset) and dialog 3 (indeterminate progress while info is
   * fetched). onPrepareDialog fills 2 and starts the fetch for 3.
   */
  protected Dialog onCreateDialog(int paramInt)
  {
    Dialog localDialog;
    switch (paramInt)
    {
    case 0:
      localDialog = DialogFactory.create(this);
      break;
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev232445.app294309.R.layout.audio_track_info, null);
      localDialog = new AlertDialog.Builder(this).setTitle(com.mivorio.dev232445.app294309.R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(com.mivorio.dev232445.app294309.R.string.ok, new DialogButtonListener(this)).setOnCancelListener(new DialogCancelListener3(this)).create();
      break;
    case 3:
    {
      ProgressDialog localProgressDialog = new ProgressDialog(this);
      localDialog = localProgressDialog;
      localProgressDialog.setMessage(getString(com.mivorio.dev232445.app294309.R.string.getting_track_info));
      localProgressDialog.setIndeterminate(true);
      localProgressDialog.setOnCancelListener(new TaskCancelListener3(this));
      break;
    }
    default:
      localDialog = super.onCreateDialog(paramInt);
      break;
    }
    return localDialog;
  }

  /**
   * Inflates the options menu, attaches a share provider only when showShareAction is set, and
   * keeps the refresh item only when needRefreshAction is set. Keeping the item lets
   * showRefreshProgress swap its action view, and a spinner asked for before the menu existed is
   * shown here.
   */
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    MenuInflater localMenuInflater = getSupportMenuInflater();
    localMenuInflater.inflate(com.mivorio.dev232445.app294309.R.menu.podcast_list_options_menu, paramMenu);
    if (this.showShareAction)
    {
      MenuItem localMenuItem5 = paramMenu.findItem(com.mivorio.dev232445.app294309.R.id.share);
      if (localMenuItem5 != null)
      {
        ShareActionProvider localShareActionProvider = (ShareActionProvider)localMenuItem5.getActionProvider();
        localShareActionProvider.setHistoryFileName("share_history.xml");
        localShareActionProvider.setIntent(buildShareIntent());
      }
    }
    else
    {
      paramMenu.removeItem(com.mivorio.dev232445.app294309.R.id.share);
    }
    ThemeHelper.applyMenuTheme(localMenuInflater, paramMenu, true);
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = paramMenu.findItem(com.mivorio.dev232445.app294309.R.id.refresh);
      if (this.progressWhenReady)
        showRefreshProgress();
    }
    else
    {
      this.refreshMenuItem = null;
      paramMenu.removeItem(com.mivorio.dev232445.app294309.R.id.refresh);
    }
    return super.onCreateOptionsMenu(paramMenu);
  }

  /**
   * Cancels any running info fetch with interruption, drops the service and item references, and
   * detaches both drawables from the background image before releasing the view reference.
   */
  protected void onDestroy()
  {
    ActivityTracker.onDestroy(this);
    super.onDestroy();
    AudioService localAudioService = this.audioService;
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.trackInfoItem = null;
    this.audioService = null;
    if (this.backgroundImage != null)
    {
      this.backgroundImage.setImageDrawable(null);
      this.backgroundImage.setBackgroundDrawable(null);
      this.backgroundImage = null;
    }
  }

  /**
   * Opens the episode screen for the tapped row, passing its playlist index and the whole playlist
   * as extras; negative indexes are ignored.
   */
  protected void onListItemClick(ListView paramListView, View paramView, int paramInt, long paramLong)
  {
    int i = paramInt + this.playlistOffset;
    if (i >= 0)
    {
      Intent localIntent = new Intent(this, Podcast6535_Episode.class);
      localIntent.addFlags(67108864);
      localIntent.putExtra("TRACK_INDEX", i);
      localIntent.putExtra("PLAYLIST", this.playlist);
      startActivity(localIntent);
    }
    super.onListItemClick(paramListView, paramView, paramInt, paramLong);
  }

  /**
   * Handles options items; j is 1 when an item was consumed. Anything not consumed goes to
   * ThemeHelper and then to the default handling. Refresh saves the scroll position before
   * expanding, so the rebuilt list can return to the same row. The repeat-mode items change
   * nothing without a playlist and then fall through to the other handlers.
   */
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    int j;
    switch (paramMenuItem.getItemId())
    {
    case com.mivorio.dev232445.app294309.R.id.stop:
      if (this.audioService != null)
      {
        Intent localIntent5 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        startService(localIntent5);
      }
      j = 1;
      break;
    case com.mivorio.dev232445.app294309.R.id.preferences:
      startActivity(new Intent(this, PodcastPreferences.class));
      j = 1;
      break;
    case com.mivorio.dev232445.app294309.R.id.refresh:
      saveListPosition();
      expandPlaylist();
      j = 1;
      break;
    case com.mivorio.dev232445.app294309.R.id.share:
      startActivity(buildShareIntent());
      j = 1;
      break;
    case com.mivorio.dev232445.app294309.R.id.shuffle_mode_on:
    {
      PlayOrder localPlayOrder1 = PlayOrder.SHUFFLE;
      j = 0;
      break;
    }
    case com.mivorio.dev232445.app294309.R.id.shuffle_mode_off:
    {
      PlayOrder localPlayOrder2 = PlayOrder.SEQUENTIAL;
      j = 0;
      break;
    }
    case com.mivorio.dev232445.app294309.R.id.repeat_mode_off:
      if (this.playlist != null)
      {
        setRepeatMode(RepeatMode.OFF, null);
        j = 1;
        break;
      }
      j = 0;
      break;
    case com.mivorio.dev232445.app294309.R.id.repeat_mode_single:
      if (this.playlist != null)
      {
        setRepeatMode(RepeatMode.ONE_TRACK, null);
        j = 1;
        break;
      }
      j = 0;
      break;
    case com.mivorio.dev232445.app294309.R.id.repeat_mode_all:
      if (this.playlist != null)
      {
        setRepeatMode(RepeatMode.ALL_TRACKS, null);
        j = 1;
        break;
      }
      j = 0;
      break;
    // The current-track screen opens only when the service holds this playlist and it has a
    // current index; otherwise a toast explains that none is available.
    case com.mivorio.dev232445.app294309.R.id.goto_current_track:
      if ((this.playlist != null) && (this.audioService != null))
      {
        boolean bool = this.playlist.matches(this.audioService.getPlaylist());
        int k = this.playlist.getCurrentIndex();
        if ((bool) && (k != -1))
        {
          Intent localIntent2 = new Intent(this, Podcast6535_Episode.class);
          localIntent2.addFlags(67108864);
          localIntent2.putExtra("TRACK_INDEX", k);
          localIntent2.putExtra("PLAYLIST", this.playlist);
          startActivity(localIntent2);
        }
        else
        {
          Toast.makeText(this, com.mivorio.dev232445.app294309.R.string.no_current_track_available, 1).show();
        }
      }
      else
      {
        Toast.makeText(this, com.mivorio.dev232445.app294309.R.string.no_current_track_available, 1).show();
      }
      j = 1;
      break;
    default:
      j = 0;
      break;
    }
    return (j != 0) || (ThemeHelper.handleMenuItem(this, paramMenuItem)) || (super.onOptionsItemSelected(paramMenuItem));
  }

  /**
   * Saving the list position on every pause keeps the row restorable even when the activity is
   * destroyed while in the background.
   */
  protected void onPause()
  {
    ActivityTracker.pauseSession();
    ActivityTracker.onPause(this);
    super.onPause();
    saveListPosition();
    this.retainingInstance = false;
  }

  /**
   * Fills dialog 2 from the trackInfo fields; each optional section (artist, album, year,
   * shoutcast, description) shows its heading, divider and text only when its value is non-empty
   * and hides all three otherwise. The title falls back to no_title. For dialog 3 it starts the
   * lookup for trackInfoItem and keeps the task so onDestroy can cancel it.
   */
  protected void onPrepareDialog(int paramInt, Dialog paramDialog)
  {
    super.onPrepareDialog(paramInt, paramDialog);
    if (paramInt == 2)
    {
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView localTextView1 = (TextView)this.trackInfoView.findViewById(com.mivorio.dev232445.app294309.R.id.title_text);
        if (localTextView1 != null)
        {
          if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
            localTextView1.setText(this.trackInfoTitle);
          else
            localTextView1.setText(getString(com.mivorio.dev232445.app294309.R.string.no_title));
        }
        View localView1 = this.trackInfoView.findViewById(com.mivorio.dev232445.app294309.R.id.artist_heading);
        View localView2 = this.trackInfoView.findViewById(com.mivorio.dev232445.app294309.R.id.artist_line);
        TextView localTextView3 = (TextView)this.trackInfoView.findViewById(com.mivorio.dev232445.app294309.R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (localView1 != null)
            localView1.setVisibility(0);
          if (localView2 != null)
            localView2.setVisibility(0);
          if (localTextView3 != null)
          {
            localTextView3.setText(this.trackInfoArtist);
            localTextView3.setVisibility(0);
          }
        }
        else
        {
          if (localView1 != null)
            localView1.setVisibility(8);
          if (localView2 != null)
            localView2.setVisibility(8);
          if (localTextView3 != null)
            localTextView3.setVisibility(8);
        }
        View localView4 = this.trackInfoView.findViewById(com.mivorio.dev232445.app294309.R.id.album_heading);
        View localView5 = this.trackInfoView.findViewById(com.mivorio.dev232445.app294309.R.id.album_line);
        TextView localTextView6 = (TextView)this.trackInfoView.findViewById(com.mivorio.dev232445.app294309.R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (localView4 != null)
            localView4.setVisibility(0);
          if (localView5 != null)
            localView5.setVisibility(0);
          if (localTextView6 != null)
          {
            localTextView6.setText(this.trackInfoAlbum);
            localTextView6.setVisibility(0);
          }
        }
        else
        {
          if (localView4 != null)
            localView4.setVisibility(8);
          if (localView5 != null)
            localView5.setVisibility(8);
          if (localTextView6 != null)
            localTextView6.setVisibility(8);
        }
        View localView7 = this.trackInfoView.findViewById(com.mivorio.dev232445.app294309.R.id.year_heading);
        View localView8 = this.trackInfoView.findViewById(com.mivorio.dev232445.app294309.R.id.year_line);
        TextView localTextView9 = (TextView)this.trackInfoView.findViewById(com.mivorio.dev232445.app294309.R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (localView7 != null)
            localView7.setVisibility(0);
          if (localView8 != null)
            localView8.setVisibility(0);
          if (localTextView9 != null)
          {
            localTextView9.setText(this.trackInfoYear);
            localTextView9.setVisibility(0);
          }
        }
        else
        {
          if (localView7 != null)
            localView7.setVisibility(8);
          if (localView8 != null)
            localView8.setVisibility(8);
          if (localTextView9 != null)
            localTextView9.setVisibility(8);
        }
        View localView10 = this.trackInfoView.findViewById(com.mivorio.dev232445.app294309.R.id.shoutcast_heading);
        View localView11 = this.trackInfoView.findViewById(com.mivorio.dev232445.app294309.R.id.shoutcast_line);
        TextView localTextView12 = (TextView)this.trackInfoView.findViewById(com.mivorio.dev232445.app294309.R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (localView10 != null)
            localView10.setVisibility(0);
          if (localView11 != null)
            localView11.setVisibility(0);
          if (localTextView12 != null)
          {
            localTextView12.setText(this.trackInfoShoutcast);
            localTextView12.setVisibility(0);
          }
        }
        else
        {
          if (localView10 != null)
            localView10.setVisibility(8);
          if (localView11 != null)
            localView11.setVisibility(8);
          if (localTextView12 != null)
            localTextView12.setVisibility(8);
        }
        View localView13 = this.trackInfoView.findViewById(com.mivorio.dev232445.app294309.R.id.description_heading);
        View localView14 = this.trackInfoView.findViewById(com.mivorio.dev232445.app294309.R.id.description_line);
        TextView localTextView2 = (TextView)this.trackInfoView.findViewById(com.mivorio.dev232445.app294309.R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (localView13 != null)
            localView13.setVisibility(0);
          if (localView14 != null)
            localView14.setVisibility(0);
          if (localTextView2 != null)
          {
            localTextView2.setText(this.trackInfoDescription);
            localTextView2.setVisibility(0);
            ScrollView localScrollView = (ScrollView)this.trackInfoView.findViewById(com.mivorio.dev232445.app294309.R.id.scrollview);
            // The scroll-view runnable is posted rather than run directly, so it runs after the
            // current layout pass that sizes the newly set description text.
            if (localScrollView != null)
              localScrollView.post(new ScrollToPositionRunnable3(this, localScrollView));
          }
        }
        else
        {
          if (localView13 != null)
            localView13.setVisibility(8);
          if (localView14 != null)
            localView14.setVisibility(8);
          if (localTextView2 != null)
            localTextView2.setVisibility(8);
        }
      }
    }
    else if (paramInt == 3)
    {
      AudioItem localAudioItem1 = this.trackInfoItem;
      if (localAudioItem1 != null)
      {
        // Live streams are looked up remotely by uri; other tracks read their own metadata, from
        // an asset file descriptor or from the uri.
        if (localAudioItem1.getTrackType().isLiveStream())
        {
          this.trackInfoItem = localAudioItem1;
          StreamInfoCallback4 localStreamInfoCallback4 = new StreamInfoCallback4(this, localAudioItem1);
          RemoteTrackInfoTask localRemoteTrackInfoTask4 = new RemoteTrackInfoTask(localStreamInfoCallback4);
          this.trackInfoTask = localRemoteTrackInfoTask4;
          String[] arrayOfString1 = new String[1];
          arrayOfString1[0] = localAudioItem1.getUri();
          localRemoteTrackInfoTask4.execute(arrayOfString1);
        }
        else
        {
          this.trackInfoItem = localAudioItem1;
          PlaylistInfoCallback localPlaylistInfoCallback = new PlaylistInfoCallback(this, localAudioItem1);
          if (localAudioItem1.isAsset())
          {
            MetadataTask localMetadataTask = new MetadataTask(localPlaylistInfoCallback);
            this.trackInfoTask = localMetadataTask;
            try
            {
              String str1 = localAudioItem1.getUri();
              String str3 = this.playlist.getFolder();
              // Asset paths are prefixed with the playlist folder when it is non-empty: folder
              // "audio" and uri "ep1.mp3" give "audio/ep1.mp3"; a null or empty folder uses the
              // uri as is.
              String str2 = (str3 != null) && (!"".equals(str3)) ? str3 + "/" + str1 : str1;
              AssetFileDescriptor[] arrayOfAssetFileDescriptor = new AssetFileDescriptor[1];
              arrayOfAssetFileDescriptor[0] = getAssets().openFd(str2);
              localMetadataTask.execute(arrayOfAssetFileDescriptor);
            }
            catch (IOException localIOException)
            {
              // When the asset cannot be opened, the task and item are cleared so nothing counts
              // as still fetching, and a StreamInfoRunnable is posted instead.
              localIOException.printStackTrace();
              this.trackInfoTask = null;
              this.trackInfoItem = null;
              if (this.handler != null)
                this.handler.post(new StreamInfoRunnable(this, localAudioItem1));
            }
          }
          else
          {
            MetadataLoadTask localUrlMetadataTask = new MetadataLoadTask(localPlaylistInfoCallback);
            this.trackInfoTask = localUrlMetadataTask;
            String[] arrayOfString2 = new String[1];
            arrayOfString2[0] = localAudioItem1.getUri();
            localUrlMetadataTask.execute(arrayOfString2);
          }
        }
      }
      else if (this.handler != null)
      {
        // With no item to look up, an UnknownTrackToast is posted instead of starting a task.
        this.handler.post(new UnknownTrackToast(this));
      }
    }
  }

  /**
   * Shows goto_current_track only when the service holds this playlist and it has a current index,
   * the same test its handler applies.
   */
  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {
    MenuItem localMenuItem = paramMenu.findItem(com.mivorio.dev232445.app294309.R.id.goto_current_track);
    if (localMenuItem != null)
    {
      if ((this.playlist != null) && (this.audioService != null))
      {
        boolean bool = this.playlist.matches(this.audioService.getPlaylist());
        int i = this.playlist.getCurrentIndex();
        localMenuItem.setVisible((bool) && (i != -1));
      }
      else
      {
        localMenuItem.setVisible(false);
      }
    }
    return super.onPrepareOptionsMenu(paramMenu);
  }

  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
      ActivityTracker.onRestart();
  }

  /**
   * The list state is only stored here; onResume applies it.
   */
  protected void onRestoreInstanceState(Bundle paramBundle)
  {
    super.onRestoreInstanceState(paramBundle);
    this.listState = paramBundle.getParcelable("listState");
  }

  protected void onResume()
  {
    super.onResume();
    if (this.listState != null)
    {
      getListView().onRestoreInstanceState(this.listState);
      this.listState = null;
    }
    ActivityTracker.onResume(this);
  }

  public Object onRetainNonConfigurationInstance()
  {
    this.retainingInstance = true;
    return super.onRetainNonConfigurationInstance();
  }

  /**
   * Saves the list state and the info-dialog state under the keys onCreate reads back. The
   * dialog's scroll offset is read live from its scroll view only while the dialog is showing;
   * otherwise the previous trackInfoScrollY is not written.
   */
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    this.listState = getListView().onSaveInstanceState();
    paramBundle.putParcelable("listState", this.listState);
    if (this.trackInfoItem != null)
      paramBundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
    paramBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View localView = this.trackInfoView.findViewById(com.mivorio.dev232445.app294309.R.id.scrollview);
      if (localView != null)
      {
        this.trackInfoScrollY = localView.getScrollY();
        paramBundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    paramBundle.putString("TrackInfoTitle", this.trackInfoTitle);
    paramBundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    paramBundle.putString("TrackInfoArtist", this.trackInfoArtist);
    paramBundle.putString("TrackInfoYear", this.trackInfoYear);
    paramBundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    paramBundle.putString("TrackInfoDescription", this.trackInfoDescription);
    paramBundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
    paramBundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
    paramBundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    paramBundle.putString("StatusText", this.statusText);
  }

  /**
   * Rebinds the audio and cache services and registers the cache, audio, ringtone and playlist
   * receivers. Each registration is guarded by a null field that onStop resets, so a start after a
   * stop registers again and repeated starts do not register twice. The play mode and action-bar
   * theme are refreshed on each start.
   */
  protected void onStart()
  {
    super.onStart();
    ActivityTracker.onStart();
    ActionBar localActionBar = getSupportActionBar();
    ThemeHelper.applyActionBarTheme(localActionBar, this.accentColor);
    this.playMode = PodcastPreferences.getDefaultPlayMode(this);
    bindAudioService();
    // The cache bind uses the same two-flag guard as bindAudioService, so only one bind is pending
    // at a time.
    if ((!this.cacheBound) && (!this.cacheBindRequested))
    {
      this.cacheBindRequested = true;
      bindService(new Intent("com.mivorio.dev232445.app294309.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, 1);
    }
    if (this.cacheReceiver == null)
    {
      IntentFilter localIntentFilter3 = new IntentFilter("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED");
      localIntentFilter3.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE");
      localIntentFilter3.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE");
      localIntentFilter3.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED");
      localIntentFilter3.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED");
      localIntentFilter3.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED");
      localIntentFilter3.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR");
      localIntentFilter3.addCategory("android.intent.category.DEFAULT");
      this.cacheReceiver = new AudioCacheServiceReceiver(this);
      if (this.cacheReceiver != null)
        registerReceiver(this.cacheReceiver, localIntentFilter3);
    }
    if (this.audioReceiver == null)
    {
      IntentFilter localIntentFilter2 = new IntentFilter("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED");
      localIntentFilter2.addAction("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED");
      localIntentFilter2.addAction("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED");
      localIntentFilter2.addAction("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED");
      localIntentFilter2.addAction("com.mivorio.dev232445.app294309.broadcast.ERROR");
      localIntentFilter2.addCategory("android.intent.category.DEFAULT");
      this.audioReceiver = new AudioServiceReceiver(this);
      if (this.audioReceiver != null)
        registerReceiver(this.audioReceiver, localIntentFilter2);
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter localIntentFilter1 = new IntentFilter("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_SET");
      localIntentFilter1.addAction("com.mivorio.dev232445.app294309.SetRingtoneService.ERROR");
      localIntentFilter1.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver(this);
      if (this.ringtoneReceiver != null)
        registerReceiver(this.ringtoneReceiver, localIntentFilter1);
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter localIntentFilter = new IntentFilter("com.mivorio.dev232445.app294309.Podcast6535.PlaylistManager.broadcast.PLAYLIST_LOADED");
      localIntentFilter.addAction("com.mivorio.dev232445.app294309.Podcast6535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntentFilter.addAction("com.mivorio.dev232445.app294309.Podcast6535.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntentFilter.addAction("com.mivorio.dev232445.app294309.Podcast6535.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localIntentFilter.addAction("com.mivorio.dev232445.app294309.Podcast6535.PlaylistManager.broadcast.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver(this);
      if (this.playlistReceiver != null)
        registerReceiver(this.playlistReceiver, localIntentFilter);
    }
  }

  /**
   * Releases what onStart acquired. An expandable playlist is saved unless the manager is already
   * saving, the cache loader is cancelled, and the audio service is unbound. The adapter's status
   * source is cleared before the cache service is unbound, so the adapter keeps no reference to an
   * unbound cache. Then the receivers are unregistered and their fields nulled for the next
   * onStart, the cached views are dropped and the spinner hidden.
   */
  protected void onStop()
  {
    super.onStop();
    if ((this.playlistExpandable) && (!Podcast6535_PlaylistManager.isSaving(this)))
      savePlaylist();
    if (this.cacheLoader != null)
    {
      this.cacheLoader.cancel(true);
      this.cacheLoader = null;
    }
    if (this.audioBound)
    {
      unbindService(this.audioConnection);
      this.audioBound = false;
      this.audioBindRequested = false;
    }
    PlaylistAdapter localAdapter = (PlaylistAdapter)getListAdapter();
    if (localAdapter != null)
      localAdapter.setStatusSource((CacheStore)null);
    if (this.cacheBound)
    {
      unbindService(this.cacheConnection);
      this.cacheBound = false;
      this.cacheBindRequested = false;
    }
    if (this.cacheReceiver != null)
    {
      unregisterReceiver(this.cacheReceiver);
      this.cacheReceiver = null;
    }
    if (this.audioReceiver != null)
    {
      unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    this.trackTitleView = null;
    this.seekBar = null;
    hideRefreshProgress();
    ActivityTracker.onStop();
  }

  protected void onUserLeaveHint()
  {
    AudioService localAudioService = this.audioService;
  }

	/**
	 * Turns cache-service broadcasts into list updates and playback. STATUS_CHANGE redraws the
	 * list; DOWNLOADED or ALREADY_IN_CACHE for a uri in this playlist starts playback when the
	 * broadcast carries AUTOPLAY true. DELETED shows a toast for uris in this playlist, and LOADED
	 * for this podcast's cache file starts the cache loader and redraws the list.
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver
	{
	  final Podcast6535 activity;

	  public AudioCacheServiceReceiver(Podcast6535 paramPodcast6535)
	  {
	    this.activity = paramPodcast6535;
	  }

	  public void onReceive(Context paramContext, Intent paramIntent)
	  {
	    Podcast6535.isAutoStartEnabled();
	    String str = paramIntent.getAction();
	    if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(str))
	    {
	      BaseAdapter localBaseAdapter3 = (BaseAdapter)this.activity.getListAdapter();
	      if (localBaseAdapter3 != null)
	        localBaseAdapter3.notifyDataSetChanged();
	    }
	    else if ((!"com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(str)) && (!"com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(str)))
	    {
	      if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(str))
	      {
	        String str2 = paramIntent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	        if ((str2 != null) && (str2.length() > 0) && (this.activity.playlist != null) && (this.activity.playlist.indexOfUri(str2) != -1))
	          Toast.makeText(this.activity, paramContext.getString(R.string.downloaded_file_deleted), 1).show();
	      }
	      else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(str))
	      {
	        String str1 = paramIntent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
	        if ((str1 != null) && (str1.equals("Podcast6535_cache.dat")))
	        {
	          Podcast6535.startCacheLoader(this.activity);
	          BaseAdapter localBaseAdapter2 = (BaseAdapter)this.activity.getListAdapter();
	          if (localBaseAdapter2 != null)
	            localBaseAdapter2.notifyDataSetChanged();
	        }
	      }
	      else if (!"com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(str))
	      {
	        "com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(str);
	      }
	    }
	    else
	    {
	      String str3 = paramIntent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	      if ((str3 != null) && (str3.length() > 0))
	      {
	        int i;
	        if (this.activity.playlist != null)
	          i = this.activity.playlist.indexOfUri(str3);
	        else
	          i = -1;
	        // Example: a DOWNLOADED broadcast for the uri at index 4 carrying AUTOPLAY true starts
	        // the PLAY action at index 4; an unknown uri gives -1 and starts nothing.
	        if ((i != -1) && (paramIntent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false)))
	        {
	          if (this.activity.audioService != null)
	          {
	            this.activity.audioService.setPlaylist(this.activity.playlist);
	            this.activity.audioService.prepare();
	            AudioService localAudioService = this.activity.audioService;
	            localAudioService.setAutoPlay(Podcast6535.isAutoStartEnabled());
	          }
	          Intent localIntent2 = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this.activity, AudioService.class);
	          localIntent2.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", i);
	          localIntent2.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
	          this.activity.startService(localIntent2);
	          // Binding after the start reaches the service even when it was not bound before;
	          // bindAudioService does nothing if a bind is already live or pending.
	          this.activity.bindAudioService();
	        }
	      }
	    }
	  }
	}

	/**
	 * Applies audio-service broadcasts to the list, but only while the service is playing this
	 * playlist, so broadcasts for another playlist never touch this screen. State changes redraw
	 * the list; position updates move the seek bar and time label when the seek bar exists; an
	 * error message replaces the title text.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver
	{
	  final Podcast6535 activity;

	  public AudioServiceReceiver(Podcast6535 paramPodcast6535)
	  {
	    this.activity = paramPodcast6535;
	  }

	  public void onReceive(Context paramContext, Intent paramIntent)
	  {
	    String str = paramIntent.getAction();
	    if (this.activity.isPlayingPlaylist())
	    {
	      if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(str))
	      {
	        paramIntent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
	        paramIntent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
	        BaseAdapter localBaseAdapter2 = (BaseAdapter)this.activity.getListAdapter();
	        if (localBaseAdapter2 != null)
	          localBaseAdapter2.notifyDataSetChanged();
	      }
	      else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(str))
	      {
	        if (this.activity.seekBar != null)
	        {
	          int i3 = paramIntent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
	          // The position is in milliseconds, the unit formatPosition formats, and the same
	          // value sets the seek bar progress.
	          this.activity.seekBar.setProgress(i3);
	          Podcast6535.setCurrentTime(this.activity, Podcast6535.formatPosition(i3));
	        }
	        else
	        {
	          Podcast6535.isProgressDisplayEnabled();
	        }
	      }
	      else if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(str))
	      {
	        Podcast6535.isNowPlayingTextEnabled();
	      }
	      else if ((!"com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(str)) && ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(str)))
	      {
	        String str1 = paramIntent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
	        if (str1 != null)
	          Podcast6535.showStatusText(this.activity, str1);
	      }
	    }
	  }
	}

	/**
	 * Receives playlist-manager results. LOADED and EXPANDED install the parcelled playlist with
	 * the stored repeat mode and the current play order, sync it into the audio service, refresh
	 * the adapter and rebuild the options menu; only LOADED saves it again, since expansion was
	 * asked to save. NOT_LOADED falls back to expanding from resources, and EXPANDED or an
	 * ERROR_EXPANDING status ends the refresh spinner.
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver
	{
	  final Podcast6535 activity;

	  public PlaylistManagerReceiver(Podcast6535 paramPodcast6535)
	  {
	    this.activity = paramPodcast6535;
	  }

	  public void onReceive(Context paramContext, Intent paramIntent)
	  {
	    int i = 0;
	    String str = paramIntent.getAction();
	    if ("com.mivorio.dev232445.app294309.Podcast6535.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(str))
	    {
	      // i is worked out against the old playlist before it is replaced: it is 1 when a service
	      // is bound and idle or already on a matching playlist, and then the new playlist is
	      // handed to the service.
	      if ((this.activity.audioService != null) && ((this.activity.audioService.getPlaylist() == null) || (this.activity.audioService.getPlaylist().matches(this.activity.playlist))))
	        i = 1;
	      RepeatMode localRepeatMode1 = RepeatMode.valueOf(paramContext.getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", 0).getString("REPEAT_MODE", RepeatMode.OFF.name()));
	      PlayOrder localPlayOrder1 = this.activity.currentShuffleMode();
	      Playlist localPlaylist1 = (Playlist)paramIntent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
	      // A broadcast with no playlist extra leaves the current playlist and the list unchanged.
	      if (localPlaylist1 != null)
	      {
	        this.activity.playlist = localPlaylist1;
	        this.activity.playlist.setRepeatMode(localRepeatMode1);
	        this.activity.playlist.setPlayOrder(localPlayOrder1);
	        Podcast6535.syncServicePlaylist(this.activity, this.activity.playlist);
	        Podcast6535.updateListAdapter(this.activity, this.activity.getListView());
	        this.activity.savePlaylist();
	        if (i != 0)
	        {
	          this.activity.audioService.setPlaylist(this.activity.playlist);
	          this.activity.audioService.prepare();
	        }
	        Podcast6535.isListHeaderEnabled();
	        Podcast6535.isProgressDisplayEnabled();
	        Podcast6535.isAutoStartEnabled();
	        this.activity.invalidateOptionsMenu();
	      }
	    }
	    else if ("com.mivorio.dev232445.app294309.Podcast6535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(str))
	    {
	      this.activity.expandPlaylist();
	    }
	    else if ("com.mivorio.dev232445.app294309.Podcast6535.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(str))
	    {
	      if ((this.activity.audioService != null) && ((this.activity.audioService.getPlaylist() == null) || (this.activity.audioService.getPlaylist().matches(this.activity.playlist))))
	        i = 1;
	      RepeatMode localRepeatMode2 = RepeatMode.valueOf(paramContext.getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", 0).getString("REPEAT_MODE", RepeatMode.OFF.name()));
	      PlayOrder localPlayOrder2 = this.activity.currentShuffleMode();
	      Playlist localPlaylist4 = (Playlist)paramIntent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
	      if (localPlaylist4 != null)
	      {
	        this.activity.playlist = localPlaylist4;
	        this.activity.playlist.setRepeatMode(localRepeatMode2);
	        this.activity.playlist.setPlayOrder(localPlayOrder2);
	        Podcast6535.syncServicePlaylist(this.activity, this.activity.playlist);
	        Podcast6535.updateListAdapter(this.activity, this.activity.getListView());
	        if (i != 0)
	        {
	          this.activity.audioService.setPlaylist(this.activity.playlist);
	          this.activity.audioService.prepare();
	        }
	        Podcast6535.isAutoStartEnabled();
	        this.activity.invalidateOptionsMenu();
	      }
	      // The spinner is hidden even when the expanded broadcast carries no playlist, so the
	      // refresh item never stays busy.
	      this.activity.hideRefreshProgress();
	    }
	    else if ((!"com.mivorio.dev232445.app294309.Podcast6535.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(str)) && ("com.mivorio.dev232445.app294309.Podcast6535.PlaylistManager.broadcast.ERROR".equals(str)))
	    {
	      String str1 = paramIntent.getStringExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS");
	      if (str1 != null)
	      {
	        // valueOf throws if the status text is not a LoadState name; only ERROR_EXPANDING
	        // acts, by ending the spinner.
	        LoadState localLoadState = LoadState.valueOf(str1);
	        switch (localLoadState)
	        {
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

	public static class SetRingtoneReceiver extends BroadcastReceiver
	{
	  final Podcast6535 activity;

	  public SetRingtoneReceiver(Podcast6535 paramPodcast6535)
	  {
	    this.activity = paramPodcast6535;
	  }

	  public void onReceive(Context paramContext, Intent paramIntent)
	  {
	    String str = paramIntent.getAction();
	    if (!"com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_SET".equals(str))
	      "com.mivorio.dev232445.app294309.SetRingtoneService.ERROR".equals(str);
	  }
	}
}
