/*
 * Shows a podcast playlist as a list and drives playback, downloads and per-track actions through
 * two bound services and several broadcast receivers. In onCreate the playlist is either built
 * from resource arrays or requested from Podcast6534_PlaylistManager. The manager's load, expand
 * and error results arrive at PlaylistManagerReceiver, which replaces the playlist field and
 * pushes it to the audio service and the list adapter. onStart binds AudioService and
 * AudioCacheService and registers four receivers, and onStop saves the playlist, unbinds and
 * unregisters them, so any code that uses audioService or audioCacheService must allow for null.
 * The list scroll position, the track info dialog fields and the refresh-spinner flags survive
 * restarts through the saved instance state and the activity's preferences.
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

/**
 * The list activity that owns the playlist; as the OnClickListener it routes the transport and
 * mode views by their ids in onClick.
 */
public class Podcast6534 extends SherlockListActivity
        implements View.OnClickListener {

    /**
     * Bundle keys for the track info dialog fields. onSaveInstanceState writes them and onCreate
     * reads them back, so a key changed on only one side loses that field across a configuration
     * change.
     */
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    /**
     * Bundle keys for the pending-spinner, refresh-action and expandability flags. They are saved
     * and restored together with STATUS_TEXT_KEY so that a recreated activity rebuilds the same
     * menu state.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Kept in a field so onStop can cancel the running task and clear the reference.
     */
    PlaylistRefreshTask3 cacheLoadTask;

    /**
     * Item whose details are being fetched. It is set just before showDialog(DIALOG_GETTING_INFO)
     * and read in onPrepareDialog, and it is saved as a parcelable so a recreated activity still
     * knows which item the dialog was for.
     */
    AudioItem pendingTrackItem;

    /**
     * While true, onPrepareDialog fills the track info view and onSaveInstanceState records its
     * scroll offset. After a restore it also makes onCreate request the playlist with a maximum
     * age of 0.
     */
    boolean showingTrackInfo;

    private View trackInfoView;

    /**
     * Texts shown by the track info dialog. A null or empty value hides its heading, divider and
     * text view rather than showing a blank row.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoYear;
    String trackInfoDescription;

    /**
     * Vertical scroll of the dialog's scroll view, captured in onSaveInstanceState and written
     * back in onPrepareDialog, which is where ScrollRunnable2 is posted.
     */
    int trackInfoScrollY;

    private boolean retainingConfig;

    /**
     * List view state taken from the saved bundle in onRestoreInstanceState, applied once in
     * onResume and then cleared, so a normal resume does not jump back.
     */
    private Parcelable listState;

    /**
     * When false, onCreateOptionsMenu removes the refresh item and leaves refreshItem null, so
     * showProgress can only record a pending request. onCreate sets it whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * Decides whether the playlist comes from the manager (load, expand, save in onStop) or is
     * built directly from resource arrays.
     */
    private boolean playlistIsExpandable;

    /**
     * Pending request to show the refresh spinner, used when the menu item does not exist yet.
     * onCreateOptionsMenu honours it once the item is found, and it is saved across recreation.
     */
    private boolean progressShowing;

    /**
     * The refresh menu item, or null when the menu has not been built or has no refresh entry.
     * showProgress and hideProgress put the spinner in and take it out as its action view.
     */
    private MenuItem refreshItem;

    /**
     * Moved by POSITION_CHANGED broadcasts only while it is non-null; onStop nulls it.
     */
    SeekBar progressBar;
    TextView timeCurrentView;

    private ImageView backgroundView;
    private TextView trackTitleView;

    boolean loading = false;

    /**
     * 0xffffffff is the int -1, which onCreate treats as unset and replaces with
     * ThemeHelper.getThemeId.
     */
    int themeColor = 0xffffffff;

    /**
     * The handler is created with the activity on its thread's looper, so the runnables posted
     * from onPrepareDialog run on that thread after the current call returns.
     */
    private final Handler handler = new Handler();

    /**
     * The bound audio service, or null while it is not connected and after onDestroy. Every use
     * checks it first.
     */
    AudioService audioService;

    /**
     * The current playlist. It is null until it is built or loaded, and PlaylistManagerReceiver
     * replaces it wholesale rather than changing it in place.
     */
    Playlist playlist;

    CacheStore playbackCallback;

    AudioCacheService audioCacheService;

    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode on every onStart.
     */
    private PlayMode streamMode = PlayMode.STREAM;
    /**
     * Added to every list position before that position is used as a playlist index, both when the
     * context menu is built and when an item is clicked or chosen.
     */
    private int playlistOffset;
    /**
     * One toast that setRepeatMode creates lazily and reuses, so repeated repeat-mode taps update
     * the same toast.
     */
    private Toast toast = null;

    /**
     * Bound and binding pairs for the two services. A bind is started only when both are false,
     * and onStop unbinds only when the bound flag is true, then clears both.
     */
    boolean audioCacheBound;
    private boolean audioCacheBinding;
    boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Capability switches for the context menu actions. onContextItemSelected checks them before
     * acting on the matching group, and canShare also decides whether onCreateContextMenu adds the
     * share entry.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareAction = false;

    /**
     * Each receiver is non-null exactly while it is registered. onStart creates and registers one
     * only if it is null, and onStop unregisters it and sets it back to null, which prevents a
     * second registration.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The running track info fetch started by onPrepareDialog. onDestroy cancels it, and an asset
     * that fails to open clears it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Starts the background task that reloads the cached data.
     */
    void startCacheLoad() {
        // The task is stored in cacheLoadTask before it runs so onStop can cancel it.
        cacheLoadTask = new PlaylistRefreshTask3(this);
        if (cacheLoadTask != null) {
            cacheLoadTask.execute(new Void[0]);
        }
    }

    /**
     * Checks in turn that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream and that a ringtone has telephony behind it. Only
     * then does it hand the item to SetRingtoneService; every failure ends in a long toast
     * instead. The type must be one of the three RingtoneManager types, since the error messages
     * call getSoundTypeName.
     */
    private void setAsSound(int index, int type) {
        String state = Environment.getExternalStorageState();

        // We can only update the ringtone of an item from a playlist if
        // we can access external storage (usually an SD card).
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item;
                // An out-of-range index takes the same path as a missing item and shows the
                // could-not-get-selected-item toast.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    // A live stream has no fixed file to copy, so it is refused for every sound
                    // type, with the type's name in the message.
                    if (item.getTrackType().isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();

                    } else {
                        // The device counts as a phone unless TelephonyManager is available and
                        // reports PHONE_TYPE_NONE. Only the ringtone type is refused without
                        // telephony; notification and alarm sounds still go ahead.
                        boolean phone = true;
                        final TelephonyManager telephonyManager =
                                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        if (telephonyManager != null) {
                            phone = telephonyManager.getPhoneType() !=
                                    TelephonyManager.PHONE_TYPE_NONE;
                        }
                        if (!phone && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The service receives the item, the playlist folder and the
                            // RingtoneManager type as extras. RINGTONE_SET and ERROR broadcasts
                            // from it match the filter that onStart gives SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(
                                    "com.mivorio.dev232445.app294309.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra(
                                    "com.mivorio.dev232445.app294309.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getFolder());
                            intent.putExtra(
                                    "com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_attached_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string for the toasts. Any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int type) {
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
                throw new IllegalArgumentException("Invalid type: " +
                        type);
        }
        return result;
    }

    /**
     * Builds the share text "prefix title (artist, album, date) id", dropping each missing part
     * together with its comma. For example, title T, artist A, no album and year Y give "prefix T
     * (A, D) id", where D is Y parsed by DateParser and formatted by DateUtils as an abbreviated
     * date. With no title the result is "prefix id", and with neither title nor id it is an empty
     * string, which callers replace with a theme-based fallback.
     */
    private String describeItem(final AudioItem item) {
        String description = "";
        if (item != null) {
            final String prefix = getString(R.string.listening_to);
            final String title = item.getTitle();
            if (title != null && title.length() > 0) {
                description = prefix + " " + title;
                final String artist = item.getArtist();
                final String album = item.getAlbum();
                final String year = item.getDate();
                final boolean haveArtist = artist != null && artist.length() > 0;
                final boolean haveAlbum = album != null && album.length() > 0;
                final boolean haveYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of artist, album or year is
                // present, so a bare title gives "prefix T id" with no empty brackets.
                if (haveArtist || haveAlbum || haveYear) {
                    description += " (";
                    if (haveArtist) {
                        description += artist;
                        if (haveAlbum) {
                            description += ", " + album;
                        }
                        if (haveYear) {
                            // The year string goes through DateParser and is shown as an
                            // abbreviated date in the device locale, not as the raw text.
                            Date date = DateParser.parse(year);
                            description += ", " +
                                    DateUtils.formatDateTime(this,
                                            date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveAlbum) {
                        description += album;
                        if (haveYear) {
                            Date date = DateParser.parse(year);
                            description += ", " +
                                    DateUtils.formatDateTime(this,
                                            date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {    // We have a year
                        Date date = DateParser.parse(year);
                        description += DateUtils.formatDateTime(this,
                                date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_ALL);
                    }
                    description += ")";
                }
                // At this point description already starts with the prefix and the title, so the
                // id is always separated from them by a space.
                if (description.length() > 0) {
                    description += " ";
                }
                description += item.getId();
            } else {
                String id = item.getId();
                if (id != null && id.length() > 0) {
                    description = prefix + " " + item.getId();
                }
            }
        }
        return description;
    }

    /**
     * Creates the adapter on the first call; on later calls it hands the new playlist to the
     * existing adapter, plus the cache service as its status source when that is bound. It then
     * scrolls to the row saveListState stored. For example, listIndex 12 and listTop -30 put row
     * 12 with its top 30 pixels above the top of the list, as it was when saved.
     */
    private void restoreListState(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                PlaylistAdapter adapter =
                        new PlaylistAdapter(this, playlist,
                                audioCacheService,
                                R.layout.podcast_list_row_podcast6534);
                setListAdapter(adapter);
            } else {
                PlaylistAdapter adapter =
                        (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setStatusSource(audioCacheService);
                    }
                }
            }

            // Set the indices
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                ListView list = getListView();
                list.setSelectionFromTop(index, top);
            }
        }
    }

    /**
     * Applies the repeat mode to the service and to the playlist, whichever exist, and stores its
     * enum name under REPEAT_MODE. onClick and PlaylistManagerReceiver read that value back, so it
     * carries over to playlists loaded later. A null or empty message skips the toast.
     */
    private void setRepeatMode(RepeatMode value, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(value);
        }
        if (playlist != null) {
            playlist.setRepeatMode(value);
        }
        SharedPreferences options =
                getSharedPreferences(
                        "com.mivorio.dev232445.app294309.SoundBoardActivity", MODE_PRIVATE);
        if (options != null) {
            SharedPreferences.Editor editor = options.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        value.name());
                // commit writes synchronously, so the REPEAT_MODE value that onClick reads on the
                // next tap is already the new one.
                editor.commit();
            }
        }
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

    /**
     * Group ids for the context menu entries. Each entry's item id holds the list position, so
     * onContextItemSelected reads the action from getGroupId and the row from getItemId.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Ids for the legacy showDialog API, handled in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_ABOUT = 0;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;

    /**
     * The same connection instance that is passed to bindService must later go to unbindService,
     * which is why they are fields and not created per call.
     */
    private ServiceConnection audioConnection = new PlaylistServiceConnection8(this);
    private ServiceConnection cacheConnection = new CacheServiceConnection22(this);

    private ProgressSpinner progressListener =
            new ProgressSpinner(new BlinkRunnable22(this));

    Runnable refreshRunnable = new ProgressUpdateRunnable22(this);

    /**
     * The last text given to setTrackTitle. It is saved under STATUS_TEXT_KEY so onCreate can show
     * it again.
     */
    private String statusText;

    /**
     * Sets the title of the current track.
     * @param   text    The new title.
     */
    private void setTrackTitle(final String text) {
        statusText = text;

        // The view is looked up once and cached. playTrack and onStop reset the cache to null, so
        // the next call looks it up again in the current layout.
        if (trackTitleView == null) {
            trackTitleView =
                    (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Shows the current playback time.
     * @param   text    The formatted time.
     */
    void setCurrentTime(final String text) {
        // Looked up lazily like trackTitleView; if the layout has no such view, the text is
        // dropped silently.
        if (timeCurrentView == null) {
            timeCurrentView =
                    (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Checks whether the cached file for the given uri exists.
     */
    boolean isCachedFileAvailable(final String uri) {
        // Checks whether a file exists at the path the cache service maps the uri to. It returns
        // false without touching the file system when the service is not bound or the uri is null
        // or empty.
        return audioCacheService != null &&
                uri != null &&
                uri.length() > 0 &&
                new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Starts the specified track playing.
     * @param   index   The index of the track to be played.
     */
    private void playTrack(int index) {
        // Moves the playlist cursor to the index and gives the playlist to the service. It then
        // starts the service with a PLAY intent carrying the track index, plus a SEEK_TO extra
        // when the cache holds a saved position of 0 or more for the item. Without a bound service
        // only the cursor moves. Example: a saved position of 0 left by Rewind still produces
        // SEEK_TO 0, so playback starts from the beginning.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final ListAdapter adapter = getListAdapter();
        // The item comes from the adapter that restoreListState set up, so this expects that
        // adapter to exist.
        AudioItem item = (AudioItem) adapter.getItem(index);
        if (item != null) {
            final AudioService service = audioService;
            if (service != null) {
                service.setPlaylist(playlist);
                service.prepare();
                service.setAutoPlay(true);
                Intent intent = new Intent(service.getPlayAction(),
                        null, this, service.getClass());
                intent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", index);
                AudioCacheService cache = audioCacheService;
                if (cache != null) {
                    int position =
                            cache.getInt(item.getId());
                    if (position >= 0) {
                        intent.putExtra(
                                "com.mivorio.dev232445.app294309.extra.SEEK_TO",
                                position);
                    }
                }
                startService(intent);
                // Playback changes which view shows the title, so the cached reference is dropped
                // and looked up again on the next update.
                trackTitleView = null;
                // If the activity is not bound yet, it binds using the same play intent.
                // serviceBinding marks the pending bind, so bindAudioService does not start
                // another.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection,
                            Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the track
     * the service is currently on.
     */
    private void syncPlaylistWithService(final Playlist newPlaylist) {
        // Hands newPlaylist to the service while trying to keep the service on the item it is
        // already on. The service keeps a different playlist when that playlist does not match the
        // new one. Otherwise the current item's index is carried over, or searched for in the new
        // list, before the new list is set and prepared.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                // This compares references: when the service already holds this activity's own
                // playlist object, no index matching is done.
                if (current != playlist) {
                    // The service is on an unrelated playlist, so it is left untouched and
                    // newPlaylist is not handed over.
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The old index is kept only while the item at that index is still the one the
                    // service reports. Otherwise the service's item is looked up in the new list,
                    // first with indexOf and then by its id as a uri. A result of -1 leaves the
                    // new list's cursor unchanged.
                    if (index == -1 ||
                            !AudioItem.isSameItem(current.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.getId());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state onto the new list. This is skipped when the
                // service had no playlist.
                newPlaylist.setPlaybackState(audioService.getState());
            }
            // Also reached when the service had no playlist, in which case it takes the new one
            // unconditionally.
            audioService.setPlaylist(newPlaylist);
            audioService.prepare();
        }
    }

    final PlayOrder getShuffleMode() {
        // The shuffle mode is fixed; the fallbacks only apply when none is set.
        PlayOrder shuffle = PlayOrder.SEQUENTIAL;
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.getPlayOrder();
            } else if (audioService != null) {
                shuffle = audioService.getPlayOrder();
            } else {
                shuffle = PlayOrder.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Records the first visible row and the pixel offset of its top for restoreListState, plus the
     * playlist's state name and current index. When the list has no children, getChildAt(0)
     * returns null and the offset is stored as 0.
     */
    private void saveListState() {
        ListView list = getListView();
        final int index = list.getFirstVisiblePosition();
        View top = list.getChildAt(0);
        final int offset = top == null ? 0 : top.getTop();
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", offset);
                if (playlist != null) {
                    editor.putString("playerState",
                            playlist.getState().name());
                    editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service's playlist matches
     * this one. The receivers and the prev and next buttons use it to choose between driving the
     * service and moving the local cursor.
     */
    final boolean isPlayingPlaylist() {
        boolean result = false;
        AudioService service = audioService;
        Playlist toPlay = playlist;
        if (service != null && toPlay != null) {
            result = toPlay.matches(service.getPlaylist());
        }
        return result;
    }

    /**
     * If the refresh item exists, its action view becomes the indeterminate spinner and the
     * pending flag is cleared. Otherwise the flag is set so onCreateOptionsMenu shows the spinner
     * once the item exists.
     */
    private void showProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(
                    R.layout.actionbar_indeterminate_progress);
            progressShowing = false;
        } else {
            progressShowing = true;
        }
    }

    /**
     * Clears both the spinner and the pending flag, so a request made before the menu was built is
     * cancelled too.
     */
    final void hideProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        progressShowing = false;
    }


    /**
     * Prefers the service's now-playing text plus the current item's id while the service is
     * active. Otherwise it uses describeItem for the playlist's current item, and as a last resort
     * "prefix themeName". Example: an active service reporting text S for an item with id U gives
     * "prefix S U"; if the text equals the no_track string, only U is shared.
     */
    private Intent buildShareIntent() {
        String sharedText = "";
        if (audioService != null && audioService.isActive()) {
            String title = audioService.getNowPlayingText();
            if (title != null &&
                    title.length() > 0 &&
                    !title.equals(getString(R.string.no_track))) {
                sharedText = getString(R.string.listening_to) + " " + title;
            }
            final AudioItem item = audioService.getCurrentItem();
            if (item != null) {
                if (sharedText.length() > 0) {
                    sharedText += " ";
                }
                sharedText += item.getId();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            sharedText = describeItem(playlist.getCurrentItem());
        }
        // Empty text, such as from an idle service with no current item, falls back to the theme
        // name so the share is never blank.
        if (sharedText.length() == 0) {
            String themeName = ThemeHelper.getThemeName(this,
                    themeColor);
            sharedText = getString(R.string.listening_to) +
                    " " + themeName;
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
        return shareIntent;
    }

    /**
     * Asks the playlist manager to write the current playlist to Podcast6534_playlist.json, the
     * same file name that the LOAD and EXPAND requests use.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev232445.app294309.Podcast6534.PlaylistManager.action.SAVE", null,
                Podcast6534.this,
                Podcast6534_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", "Podcast6534_playlist.json");
        intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST", playlist);
        startService(intent);
    }

    /**
     * Checking both flags means repeated calls, from onStart and from an autoplay broadcast, start
     * at most one pending bind.
     */
    final void bindAudioService() {
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev232445.app294309.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Sets up the theme, the context menu and the saved dialog and progress state, then obtains
     * the playlist in one of three ways. An expandable playlist that is not being loaded is
     * requested from the manager. A non-expandable one is built from resource arrays at once.
     * While the manager is busy, only the refresh flags and the spinner are restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // The field starts as 0xffffffff, which equals -1, so on a new instance this always
        // fetches the theme id.
        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeId(this);
        }
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ThemeHelper.setHomeEnabled(actionBar, false);
            ThemeHelper.applyActionBarTheme(actionBar, themeColor);
        }

        ListView listView = getListView();
        // Long presses on rows open the menu that onCreateContextMenu builds.
        registerForContextMenu(listView);

        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(0x7f333333);
        }

        boolean restoredTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(
                    "ShowingTrackInfo");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            // A dialog that was open or still fetching counts as restored track info, which keeps
            // the playlist request below at a maximum age of 0.
            restoredTrackInfo = (pendingTrackItem != null) ||
                    showingTrackInfo;

            trackInfoTitle =
                    savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum =
                    savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist =
                    savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear =
                    savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast =
                    savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription =
                    savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY =
                    savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // Puts the saved status text back into the title view straight away, before any
            // service reports.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The pending spinner flag is restored first, so the showProgress call from
            // onCreateOptionsMenu can honour it.
            progressShowing = savedInstanceState.getBoolean(
                    START_PROGRESS_WHEN_ACTION_READY_KEY);
            needRefreshAction =
                    savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistIsExpandable =
                    savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        // Asks the manager whether a load is already running before deciding whether to start one.
        boolean loading = Podcast6534_PlaylistManager.isLoading(this);
        if (!loading) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Podcast6534_track_types,
                    R.array.Podcast6534_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // 60 × 60 × 24 × 1000 = 86,400,000 ms, one day, sent as the MAX_AGE_MILLISECS of
                // the LOAD request. It stays 0 when a track info dialog was showing or was
                // restored.
                long cacheTimeMillis = 0;
                if (!showingTrackInfo) {
                    if (!restoredTrackInfo) {
                        cacheTimeMillis = 60L * 60L * 24L * 1000L;
                    }
                }
                // The reply arrives as a PlaylistManager broadcast: PLAYLIST_LOADED installs the
                // playlist, and PLAYLIST_NOT_LOADED makes the receiver request an expansion
                // instead.
                Intent intent = new Intent("com.mivorio.dev232445.app294309.Podcast6534.PlaylistManager.action.LOAD",
                        null,
                        Podcast6534.this,
                        Podcast6534_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME",
                        "Podcast6534_playlist.json");
                intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        cacheTimeMillis);
                startService(intent);
            } else {
                // The playlist is not expandable, so build it from the resources
                playlist = new PlaylistBuilder(Podcast6534.this)
                        .setName("Podcast6534/podcast_playlist_294309_232445_6534")
                        .setResources(Podcast6534.this,
                                R.array.Podcast6534_track_files,
                                R.array.Podcast6534_track_titles,
                                R.array.Podcast6534_track_descriptions,
                                R.array.Podcast6534_track_types)
                        .setExpandMode(ExpandMode.MANUAL)
                        .setPlayOrder(getShuffleMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setItemClass("com.mivorio.dev232445.app294309.Podcast6534_Episode")
                        .build();
                // The adapter can only be set up after the resource-built playlist exists.
                restoreListState(listView);
            }
        } else {
            // Only a fresh start recomputes expandability here; a recreated activity keeps the
            // flags it saved.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(
                        this,
                        R.array.Podcast6534_track_types,
                        R.array.Podcast6534_track_files);
                if (playlistIsExpandable) {
                    needRefreshAction = true;
                }
            }
            // An expansion already in progress should show the spinner; before the menu exists
            // this only sets the pending flag.
            if (Podcast6534_PlaylistManager.isExpanding(
                    this)) {
                showProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

        AnalyticsHelper.init(this);
    }

    /**
     * Builds the options menu. The share entry gets a ShareActionProvider fed with
     * buildShareIntent only when showShareAction is set and is removed otherwise. The refresh
     * entry is kept only when needRefreshAction is set, and a pending spinner request is applied
     * to it at this point.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider shareActionProvider =
                        (ShareActionProvider) item.getActionProvider();
                shareActionProvider.setHistoryFileName("share_history.xml");
                shareActionProvider.setIntent(buildShareIntent());
            }
        } else {
            menu.removeItem(R.id.share);
        }

        ThemeHelper.applyMenuTheme(inflater, menu, true);
        // refreshItem is captured here because showProgress and hideProgress need the live item to
        // swap its action view.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressShowing) {
                showProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shows Go to current track only when the service is playing a playlist that matches this
        // one and the playlist has a current index (not -1).
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if (playlist != null &&
                    audioService != null) {
                boolean samePlaylist =
                        playlist.matches(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                item.setVisible(samePlaylist && index != -1);
            } else {
                item.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Opens the episode screen with the whole playlist and the chosen index.
        // FLAG_ACTIVITY_CLEAR_TOP brings back an episode screen already in the task instead of
        // stacking a new one.
        int index = position + playlistOffset;
        if (index >= 0) {
            Intent intent = new Intent(this, Podcast6534_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);
            intent.putExtra("PLAYLIST", playlist);
            startActivity(intent);
        }
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list's own state is saved alongside the preference-based position;
        // onRestoreInstanceState reads it back and onResume applies it.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is only worth saving while the dialog is showing and its view
        // exists.
        if (showingTrackInfo &&
                trackInfoView != null) {
            final View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        // Saving these flags lets onCreate rebuild the refresh menu and spinner without asking the
        // manager again.
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY,
                progressShowing);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistIsExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds both services and registers the four receivers, each only if not already done.
     * Everything set up here is undone in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        ActivityTracker.onStart();

        ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeColor);

        streamMode = PodcastPreferences.getDefaultPlayMode(this);
        bindAudioService();
        // Binds the cache service only when it is neither bound nor binding, so a stop and start
        // cycle does not stack connections.
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent serviceIntent =
                    new Intent("com.mivorio.dev232445.app294309.AudioCache.action.START",
                            null,
                            this,
                            AudioCacheService.class);
            bindService(serviceIntent,
                    cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // The cache receiver listens for download, status, delete, load, cancel and error
        // broadcasts from AudioCacheService.
        if (audioCacheReceiver == null) {
            IntentFilter cacheFilter =
                    new IntentFilter("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction(
                    "com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction(
                    "com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction(
                    "com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED");
            cacheFilter.addAction(
                    "com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction(
                    "com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, cacheFilter);
            }
        }

        // Only broadcasts sent while the activity is between onStart and onStop reach these
        // receivers, since they are unregistered in onStop.
        if (audioReceiver == null) {
            IntentFilter playerFilter =
                    new IntentFilter("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED");
            playerFilter.addAction(
                    "com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.mivorio.dev232445.app294309.broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, playerFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev232445.app294309.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev232445.app294309.Podcast6534.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.dev232445.app294309.Podcast6534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.mivorio.dev232445.app294309.Podcast6534.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivorio.dev232445.app294309.Podcast6534.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev232445.app294309.Podcast6534.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
        final AudioService lastAudioService = audioService;
    }

    /**
     * Handled items set result to true. Anything left false is offered to
     * ThemeHelper.handleMenuItem and then to the superclass, in that order.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Podcast6534.this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                result = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so restoreListState after
                // PLAYLIST_EXPANDED returns to the same row.
                saveListState();
                expandPlaylist();
                result = true;
                break;
            case R.id.share:
                startActivity(buildShareIntent());
                result = true;
                break;
            case R.id.shuffle_mode_on: {
                PlayOrder mode = PlayOrder.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {
                PlayOrder mode = PlayOrder.SEQUENTIAL;
                break;
            }
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one the item falls through to
                // ThemeHelper and the superclass.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.goto_current_track:
                // Navigates only when the service is on a matching playlist that has a current
                // track; every other case gets the same toast and still counts as handled.
                if (playlist != null &&
                        audioService != null) {
                    boolean shouldGoToTrack =
                            playlist.matches(audioService.getPlaylist());
                    final int currentTrackIndex = playlist.getCurrentIndex();
                    if (shouldGoToTrack && currentTrackIndex != -1) {
                        final Intent trackIntent =
                                new Intent(this, Podcast6534_Episode.class);
                        trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        trackIntent.putExtra("TRACK_INDEX",
                                currentTrackIndex);
                        trackIntent.putExtra("PLAYLIST",
                                playlist);
                        startActivity(trackIntent);
                    } else {
                        Toast.makeText(this,
                                R.string.no_current_track_available,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.no_current_track_available,
                            Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            default:
                break;
        }
        return result ||
                ThemeHelper.handleMenuItem(this, item) ||
                super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        ActivityTracker.pauseSession();
        ActivityTracker.onPause(this);
        super.onPause();
        // Saving on every pause keeps listIndex and listTop current for the next restoreListState,
        // even if the process is killed afterwards.
        saveListState();
        retainingConfig = false;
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
        // Only the list state is taken here; the rest of the bundle was already read in onCreate.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied once and then cleared, so a later resume does not move the list back.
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
    protected void onStop() {
        super.onStop();

        // Save the playlist unless the playlist manager is already saving it.
        if (playlistIsExpandable && !Podcast6534_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The cache reload is cancelled with interruption, since its results are not needed after
        // onStop.
        if (cacheLoadTask != null) {
            cacheLoadTask.cancel(true);
            cacheLoadTask = null;
        }

        // The audio service is unbound only if it is bound, and both flags are cleared, so onStart
        // binds afresh.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // The adapter is detached from the cache service before that service is unbound, so the
        // adapter does not keep reading from an unbound service.
        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        if (adapter != null) {
            adapter.setStatusSource((CacheStore) null);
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
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are dropped so nothing refers to them while stopped; they are looked up
        // again or updated only when non-null.
        trackTitleView = null;

        progressBar = null;

        // Clears the spinner and any pending request, since expansion results are no longer
        // received after the receivers are unregistered.
        hideProgress();

        ActivityTracker.onStop();
    }

    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);

        super.onDestroy();
        final AudioService lastAudioService = audioService;

        // A fetch still running at destroy time is cancelled, and the pending item is dropped with
        // it.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        // Clearing both drawables releases the images held by the background view before the
        // reference is dropped.
        if (backgroundView != null) {
            backgroundView.setImageDrawable(null);
            backgroundView.setBackgroundDrawable(null);
            backgroundView = null;
        }
    }

    /**
     * With the legacy showDialog API each id is created once and then reused, so only fixed
     * structure is built here and the contents are filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case DIALOG_ABOUT:
                result = DialogFactory.create(this);
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater =
                        LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info,
                                null);
                result = new AlertDialog.Builder(Podcast6534.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok,
                                new ClickDismissListener2(this))
                        .setOnCancelListener(new CancelDismissListener2(this))
                        .create();
                break;
            case DIALOG_GETTING_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                progress.setMessage(message);
                progress.setIndeterminate(true);
                // Cancelling the progress dialog goes to CancelTaskListener2, which is given this
                // activity.
                progress.setOnCancelListener(new CancelTaskListener2(this));
                result = progress;
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Runs every time a dialog is shown. For the info dialog it copies the trackInfo fields
        // into the view. For the getting-info dialog it starts a fresh fetch for pendingTrackItem
        // each time it appears.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The fields are applied only while showingTrackInfo is set and the view was
                // inflated; otherwise the view keeps its previous contents.
                if (showingTrackInfo &&
                        trackInfoView != null) {
                    TextView titleView =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null &&
                                trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            // A missing title shows the no_title string, so the title row is never
                            // hidden, unlike the other sections.
                            titleView.setText(getString(
                                    R.string.no_title));
                        }
                    }
                    // Each section's heading, divider and text are shown or hidden together,
                    // depending on whether its field is non-empty, so no orphan heading appears.
                    View artistHeading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine =
                            trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null &&
                            trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading =
                            trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView =
                            (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading =
                            trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView =
                            (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null &&
                            trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View scHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View scLine =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView scView =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {
                        if (scHeading != null) {
                            scHeading.setVisibility(View.VISIBLE);
                        }
                        if (scLine != null) {
                            scLine.setVisibility(View.VISIBLE);
                        }
                        if (scView != null) {
                            scView.setText(trackInfoShoutcast);
                            scView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (scHeading != null) {
                            scHeading.setVisibility(View.GONE);
                        }
                        if (scLine != null) {
                            scLine.setVisibility(View.GONE);
                        }
                        if (scView != null) {
                            scView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine =
                            trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The scroll position is posted rather than set directly, so it is
                            // applied after the view has been laid out with its new text.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new ScrollRunnable2(this, scrollView));
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_INFO:
                // Chooses the fetch by item kind. Live streams use RemoteTrackInfoTask on the item
                // id, assets use MetadataTask on an asset file descriptor, and anything else uses
                // MetadataLoadTask on the id. The running task is stored in trackInfoTask.
                AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.getTrackType().isLiveStream()) {
                        pendingTrackItem = item;
                        StreamStatsCallback callback =
                                new StreamStatsCallback(this, item);
                        RemoteTrackInfoTask radioTask =
                                new RemoteTrackInfoTask(callback);
                        trackInfoTask = radioTask;
                        radioTask.execute(new String[]{item.getId()});
                    } else {
                        pendingTrackItem = item;
                        TrackInfoCallback2
                                callback =
                                new TrackInfoCallback2(this, item);
                        if (item.isAsset()) {
                            MetadataTask metadataTask = new MetadataTask(callback);
                            trackInfoTask = metadataTask;
                            try {
                                String asset = item.getId();
                                String folder = (playlist != null ? playlist.getFolder() : null);
                                // An asset inside a playlist folder is opened as folder/id; for
                                // example folder f and id a.mp3 open f/a.mp3. A null or empty
                                // folder opens the id alone.
                                if (folder != null &&
                                        !"".equals(folder)) {
                                    asset = folder + "/" + asset;
                                }
                                metadataTask.execute(
                                        new AssetFileDescriptor[]{getAssets().openFd(asset)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(
                                            new ShowInfoRunnable2(this,
                                                    item));
                                }
                            }
                        } else {
                            MetadataLoadTask loadTask =
                                    new MetadataLoadTask(callback);
                            trackInfoTask = loadTask;
                            loadTask.execute(new String[]{item.getId()});
                        }
                    }
                } else if (handler != null) {
                    handler.post(
                            new ToastRunnable2(this));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result = true;
        // The item id holds the list position, and -1 means the item is not one of these entries,
        // so it goes to the superclass unchanged.
        int selectedIndex = item.getItemId();
        if (selectedIndex != -1) {
            selectedIndex += playlistOffset;
            switch (item.getGroupId()) {
                case CONTEXT_MENU_RINGTONE:
                    if (canSetRingtone) {
                        setAsSound(selectedIndex,
                                RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case CONTEXT_MENU_NOTIFICATION:
                    if (canSetNotification) {
                        setAsSound(selectedIndex,
                                RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case CONTEXT_MENU_ALARM:
                    if (canSetAlarm) {
                        setAsSound(selectedIndex,
                                RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case CONTEXT_MENU_SHARE:
                    if (canShare) {
                        // Shares describeItem's text for the chosen item, or "prefix themeName"
                        // when that text is empty. A missing playlist or item shows an error toast
                        // and starts nothing.
                        Intent intent = null;
                        String sharedText;
                        if (playlist != null) {
                            AudioItem audioItem =
                                    playlist.getItem(selectedIndex);
                            if (audioItem != null) {
                                sharedText = describeItem(audioItem);
                                if (sharedText.length() == 0) {
                                    String themeName =
                                            ThemeHelper.getThemeName(this,
                                                    themeColor);
                                    sharedText = getString(R.string.listening_to) +
                                            " " + themeName;
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_attached_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_INFO:
                    if (playlist != null) {
                        AudioItem audioItem =
                                playlist.getItem(selectedIndex);
                        if (audioItem != null) {
                            audioItem.getTrackType().isLiveStream();
                            // The item is stored before showDialog, because onPrepareDialog reads
                            // pendingTrackItem to start the fetch.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                    break;
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem =
                                playlist.getItem(selectedIndex);
                        // Only downloadable items that are not live streams are queued.
                        if (audioItem != null &&
                                audioItem.isDownloadable() &&
                                !audioItem.getTrackType().isLiveStream()) {
                            // With the cache service bound it is called directly; otherwise a
                            // DOWNLOAD intent starts it. The DOWNLOAD case below passes false
                            // where this one passes true, matching the AUTOPLAY extra of the two
                            // fallback intents.
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        audioItem.getId(),
                                        false,
                                        true);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD",
                                        null, this,
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev232445.app294309.extra.FROM_URI",
                                        audioItem.getId());
                                intent.putExtra(
                                        "com.mivorio.dev232445.app294309.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem =
                                playlist.getItem(selectedIndex);
                        if (audioItem != null &&
                                audioItem.isDownloadable() &&
                                !audioItem.getTrackType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        audioItem.getId(),
                                        false,
                                        false);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD",
                                        null, this,
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev232445.app294309.extra.FROM_URI",
                                        audioItem.getId());
                                intent.putExtra(
                                        "com.mivorio.dev232445.app294309.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service, since there is no intent fallback.
                    if (playlist != null &&
                            audioCacheService != null) {
                        AudioItem audioItem =
                                playlist.getItem(selectedIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(
                                    audioItem.getId());
                        }
                    }
                    break;
                // Stream and Play both go through playTrack, which seeks to any saved position.
                case CONTEXT_MENU_STREAM:
                    playTrack(selectedIndex);
                    break;
                case CONTEXT_MENU_PLAY:
                    playTrack(selectedIndex);
                    break;
                case CONTEXT_MENU_PAUSE:
                    // Pause and Stop act only when the chosen row is the current track of the
                    // playlist the service is playing, so a stale menu on another row does
                    // nothing.
                    if (audioService != null &&
                            playlist != null) {
                        boolean shouldHandle =
                                playlist.matches(
                                        audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(selectedIndex);
                        if (shouldHandle) {
                            audioService.prepare();
                            audioService.setAutoPlay(true);
                            Intent pauseIntent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    Podcast6534.this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case CONTEXT_MENU_STOP:
                    if (audioService != null &&
                            playlist != null) {
                        boolean shouldHandle =
                                playlist.matches(
                                        audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(selectedIndex);
                        if (shouldHandle) {
                            audioService.prepare();
                            audioService.setAutoPlay(true);
                            Intent stopIntent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    Podcast6534.this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // For the service's current track it seeks to 0 and resets the saved position; for
                // any other row it resets only the saved position. In both cases the list is
                // redrawn. Example: a row saved at 90000 is stored as 0, so its next playTrack
                // sends SEEK_TO 0.
                case CONTEXT_MENU_REWIND:
                    if (audioService != null &&
                            playlist != null) {
                        boolean rewound = false;
                        if (playlist.matches(
                                audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(selectedIndex)) {
                            audioService.prepare();
                            audioService.setAutoPlay(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUri(
                                        selectedIndex),
                                        0);
                            }
                            rewound = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.putInt(playlist.getUri(
                                    selectedIndex),
                                    0);
                            rewound = true;
                        }
                        if (rewound) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem =
                                playlist.getItem(selectedIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // A bound cache service deletes the file directly; otherwise a
                                // DELETE intent with the item's uri starts the service.
                                audioCacheService.deleteItem(
                                        audioItem.getId());
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev232445.app294309.AudioCache.action.DELETE",
                                        null,
                                        this,
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev232445.app294309.extra.FROM_URI",
                                        audioItem.getId());
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Builds the per-row actions. Each entry uses an action constant as group and the list
     * position as item id. A downloadable remote item that is not loaded gets download, cancel,
     * stream, pause, stop and rewind entries chosen from its cache state. Everything else gets
     * play, pause, stop, rewind and delete entries chosen from the playlist state.
     */
    @Override
    public void onCreateContextMenu(
            ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The cast holds because the menu is registered for the list view in onCreate. The
        // position is shifted by playlistOffset and checked against the playlist, so an invalid
        // row gets no menu items.
        final int offsetIndex = info.position + playlistOffset;
        if (playlist != null &&
                playlist.isValidIndex(offsetIndex)) {
            AudioItem item = playlist.getItem(offsetIndex);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                // This branch covers only downloadable, non-local items that the cache has not
                // loaded yet.
                if (item != null &&
                        item.isDownloadable() &&
                        !item.isLocalFile() &&
                        !audioCacheService.isLoaded(item.getId())) {
                    boolean canDownload = false;
                    String uri = item.getId();
                    CacheState state;
                    if (audioCacheService != null) {
                        state = audioCacheService.getState(uri);
                        // Download is offered unless the item is queued, downloading, downloaded
                        // or playing. Download-and-play is additionally held back while streaming.
                        canDownload = state != CacheState.QUEUED &&
                                state != CacheState.DOWNLOADING &&
                                state != CacheState.DOWNLOADED &&
                                state != CacheState.PLAYING;
                    }
                    if (canDownload) {
                        if (audioCacheService.getState(item.getId()) != CacheState.STREAMING) {
                            menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY,
                                    info.position, 0,
                                    R.string.podcast_context_menu_download_and_play);
                        }
                        menu.add(CONTEXT_MENU_DOWNLOAD,
                                info.position, 0,
                                R.string.podcast_context_menu_download);
                    }
                    boolean canCancelDownload = false;
                    uri = item.getId();
                    if (audioCacheService != null) {
                        // Cancel appears only while the cache reports the item as downloading.
                        canCancelDownload = audioCacheService.getState(uri) ==
                                CacheState.DOWNLOADING;
                    }
                    if (canCancelDownload) {
                        menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD,
                                info.position, 0,
                                R.string.podcast_context_menu_cancel_download);
                    }
                    boolean canStream = false;
                    uri = item.getId();
                    if (audioCacheService != null) {
                        state = audioCacheService.getState(uri);
                        // Stream is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        canStream = state != CacheState.STREAMING &&
                                state != CacheState.DOWNLOADING &&
                                state != CacheState.DOWNLOADED &&
                                state != CacheState.PLAYING;
                    }
                    if (canStream) {
                        menu.add(CONTEXT_MENU_STREAM,
                                info.position, 0,
                                R.string.podcast_context_menu_stream);
                    }
                    // Pause needs the service to report that it is playing. Stop needs it to be
                    // playing or paused, and Rewind needs a position above 0.
                    boolean isCurrentTrack = audioService != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(offsetIndex);
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(CONTEXT_MENU_PAUSE, info.position, 0,
                                R.string.podcast_context_menu_pause);
                    }
                    if (isCurrentTrack &&
                            (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(CONTEXT_MENU_STOP, info.position, 0,
                                R.string.podcast_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MENU_REWIND,
                                    info.position, 0,
                                    R.string.podcast_context_menu_rewind);
                        }
                    } else if (audioCacheService.getInt(item.getId()) > 0) {
                        menu.add(CONTEXT_MENU_REWIND,
                                info.position, 0,
                                R.string.podcast_context_menu_rewind);
                    }
                } else {
                    // Local, already loaded or non-downloadable items are controlled through the
                    // playlist's PlaybackState rather than the service flags.
                    boolean isCurrentTrack = audioService != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(offsetIndex);
                    PlaybackState state = playlist.getState();
                    // Play is offered unless this row is current and playing, so a paused current
                    // track can be resumed through playTrack.
                    if (!isCurrentTrack || state != PlaybackState.Playing) {
                        menu.add(CONTEXT_MENU_PLAY, info.position, 0,
                                R.string.podcast_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (state == PlaybackState.Playing ||
                                state == PlaybackState.Preparing) {
                            menu.add(CONTEXT_MENU_PAUSE, info.position, 0,
                                    R.string.podcast_context_menu_pause);
                        }
                        if (state != PlaybackState.Stopped) {
                            menu.add(CONTEXT_MENU_STOP, info.position, 0,
                                    R.string.podcast_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MENU_REWIND,
                                    info.position, 0,
                                    R.string.podcast_context_menu_rewind);
                        }
                    } else if (audioCacheService.getInt(item.getId()) > 0) {
                        menu.add(CONTEXT_MENU_REWIND,
                                info.position, 0,
                                R.string.podcast_context_menu_rewind);
                    }
                    // Delete is offered only when the cache reports the file as loaded.
                    if (item != null && audioCacheService.isLoaded(item.getId())) {
                        menu.add(CONTEXT_MENU_DELETE,
                                info.position, 0,
                                R.string.podcast_context_menu_delete);
                    }
                }
            }

            // Share is added for any valid row, independent of the cache service being bound.
            if (canShare) {
                menu.add(CONTEXT_MENU_SHARE,
                        info.position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Asks the playlist manager to expand an empty template playlist from the four resource arrays
     * and save the result afterwards, then shows the spinner. The template uses manual expansion,
     * the shuffle mode from getShuffleMode and repeat off.
     */
    final void expandPlaylist() {
        RepeatMode oldRepeatMode = RepeatMode.OFF;
        PlayOrder oldShuffleMode = getShuffleMode();

        Intent intent = new Intent("com.mivorio.dev232445.app294309.Podcast6534.PlaylistManager.action.EXPAND",
                null,
                Podcast6534.this,
                Podcast6534_PlaylistManager.class);
        // This local variable shadows the field. The playlist field is not changed here and is
        // replaced only when PLAYLIST_EXPANDED arrives.
        Playlist playlist = new PlaylistBuilder(this)
                .setName("Podcast6534/podcast_playlist_294309_232445_6534")
                .setExpandMode(ExpandMode.MANUAL)
                .setPlayOrder(oldShuffleMode)
                .setRepeatMode(oldRepeatMode)
                .setItemClass("com.mivorio.dev232445.app294309.Podcast6534_Episode")
                .build();
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST", playlist);
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Podcast6534_track_files);
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Podcast6534_track_titles);
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Podcast6534_track_descriptions);
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Podcast6534_track_types);
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME",
                    "Podcast6534_playlist.json");
            // SAVE_AFTER_EXPANDING lets the manager persist the result, which is why the EXPANDED
            // branch of the receiver does not call savePlaylist.
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            // The spinner stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop hides
            // it.
            showProgress();
        } else {
            // Fall back to the current list
            Toast.makeText(Podcast6534.this,
                    "Unable to expand playlist.",
                    Toast.LENGTH_LONG).show();
            // If no template can be built, the existing list is restored as it is.
            restoreListState(getListView());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        ActivityTracker.onBackPressed(this);

        super.onBackPressed();
    }

    /**
     * Dispatches on the view id. Play, pause and stop go to the service. Prev and next drive the
     * service when it is playing this playlist and otherwise move the local cursor. The repeat box
     * cycles the stored repeat mode.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the playlist to the service and starts its current index; that
                    // index is 0 only when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.prepare();
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            Podcast6534.this,
                            audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            Podcast6534.this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Podcast6534.this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service is not playing this playlist, only the local cursor moves and
                // the list is redrawn to show it.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            Podcast6534.this,
                            audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent skipIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            Podcast6534.this,
                            audioService.getClass());
                    startService(skipIntent);
                } else if (playlist != null) {
                    // Advancing locally uses ExpandMode.MANUAL, the same mode the playlists here
                    // are built with.
                    playlist.advance(ExpandMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                if (getShuffleMode() == PlayOrder.SEQUENTIAL) {
                    PlayOrder mode = PlayOrder.SHUFFLE;
                } else {
                    PlayOrder mode = PlayOrder.SEQUENTIAL;
                }
            } else if (id == R.id.indicator_repeat_box) {
                // The stored mode cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Each step
                // is stored and announced through setRepeatMode. With nothing stored, the first
                // tap goes from OFF to ONE_TRACK.
                RepeatMode mode = RepeatMode.valueOf(getSharedPreferences(
                        "com.mivorio.dev232445.app294309.SoundBoardActivity", MODE_PRIVATE)
                        .getString("REPEAT_MODE", RepeatMode.OFF.name()));
                switch (mode) {
                    case OFF:
                        mode = RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, "Repeating current song.");
                        break;

                    case ONE_TRACK:
                        mode = RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, "Repeating all songs.");
                        break;

                    case ALL_TRACKS:
                        mode = RepeatMode.OFF;
                        setRepeatMode(mode, "Repeat is off.");
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Keeps the list in step with the cache service. Status changes redraw rows, a finished
     * download with AUTOPLAY starts playback, a delete of one of this playlist's files shows a
     * toast, and loading Podcast6534_cache.dat restarts the cache reload.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final BaseAdapter adapter =
                        (BaseAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(
                    action) ||
                    "com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(
                            action)) {
                final String uri =
                        intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
                // The uri must be non-empty and belong to this playlist; items from other
                // playlists are ignored even with AUTOPLAY set.
                if (uri != null && uri.length() > 0) {
                    final int index;
                    if (playlist != null) {
                        index = playlist.indexOfUri(uri);
                    } else {
                        index = -1;
                    }
                    if (index != -1 &&
                            intent.getBooleanExtra(
                                    "com.mivorio.dev232445.app294309.extra.AUTOPLAY", false)) {
                        // The service gets this playlist before the PLAY intent so the index
                        // refers to the right list. The intent is sent even when the service is
                        // not bound, and bindAudioService then connects to it.
                        if (audioService != null) {
                            audioService.setPlaylist(playlist);
                            audioService.prepare();
                            audioService.setAutoPlay(true);
                        }
                        final Intent playIntent = new Intent(
                                "com.mivorio.dev232445.app294309.audio.action.PLAY", null,
                                Podcast6534.this,
                                AudioService.class);
                        playIntent.putExtra(
                                "com.mivorio.dev232445.app294309.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE",
                                2);
                        startService(playIntent);
                        bindAudioService();
                    }
                }
            } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
                final String uri =
                        intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
                // The toast is shown only for uris that are in the current playlist.
                if (uri != null && uri.length() > 0 &&
                        playlist != null && playlist.indexOfUri(uri) != -1) {
                    String message =
                            context.getString(R.string.downloaded_file_deleted);
                    Toast.makeText(Podcast6534.this, message, Toast.LENGTH_LONG)
                            .show();
                }
            } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
                // Only the load of this screen's cache file matters here; other file names are
                // ignored.
                if (filename != null &&
                        filename.equals("Podcast6534_cache.dat")) {
                    startCacheLoad();
                    BaseAdapter adapter =
                            (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Acts only while the service is playing a playlist matching this one. State changes redraw
     * the list, position changes move the seek bar and time, and errors replace the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
                    final BaseAdapter adapter =
                            (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates need the seek bar, which is null after onStop, and also set
                    // the formatted time from the same millisecond value.
                    if (progressBar != null) {
                        final int seekPosition =
                                intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
                        progressBar.setProgress(seekPosition);
                        setCurrentTime(FormatUtils.formatDurationMillis(seekPosition));
                    }
                } else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
                    final String message = intent.getStringExtra(
                            "com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
                    if (message != null) {
                        // A null error message leaves the title as it was.
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded playlist replaces the field,
     * takes over the stored repeat mode and current shuffle mode, and is synced to the service and
     * the adapter. A playlist that was not loaded triggers an expansion, and an expansion error
     * hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev232445.app294309.Podcast6534.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // shouldStart is decided against the old playlist field before it is replaced. It
                // is true when the service has no playlist or when its playlist matches the one
                // this screen showed.
                boolean shouldStart = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        shouldStart = true;
                    } else if (audioService.getPlaylist().matches(playlist)) {
                        shouldStart = true;
                    }
                }
                // REPEAT_MODE holds an enum name written by setRepeatMode, with OFF as the default
                // when nothing is stored yet.
                RepeatMode oldRepeatMode = RepeatMode.valueOf(context.getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
                PlayOrder oldShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = (Playlist) intent.getParcelableExtra(
                        "com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.setRepeatMode(oldRepeatMode);
                    playlist.setPlayOrder(oldShuffleMode);
                    // Syncing before restoreListState gives the service the new list, with its
                    // current item kept where possible, before the adapter is switched to it.
                    syncPlaylistWithService(playlist);
                    restoreListState(getListView());
                    // A freshly loaded playlist is saved straight back, so the file reflects the
                    // restored repeat and shuffle settings.
                    savePlaylist();
                    if (shouldStart) {
                        audioService.setPlaylist(playlist);
                        audioService.prepare();
                    }
                    // The menu is rebuilt, since Go to current track and the refresh entry depend
                    // on the new playlist.
                    invalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev232445.app294309.Podcast6534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing usable was loaded, so the playlist is rebuilt from resources through an
                // expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev232445.app294309.Podcast6534.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean shouldStart = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        shouldStart = true;
                    } else if (audioService.getPlaylist().matches(playlist)) {
                        shouldStart = true;
                    }
                }
                RepeatMode oldRepeatMode = RepeatMode.valueOf(context.getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
                PlayOrder oldShuffleMode = getShuffleMode();
                Playlist expandedPlaylist =
                        (Playlist) intent.getParcelableExtra(
                                "com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.setRepeatMode(oldRepeatMode);
                    playlist.setPlayOrder(oldShuffleMode);
                    syncPlaylistWithService(playlist);
                    restoreListState(getListView());
                    if (shouldStart) {
                        audioService.setPlaylist(playlist);
                        audioService.prepare();
                    }
                    invalidateOptionsMenu();
                }
                // The spinner is hidden even when the broadcast carries no playlist.
                hideProgress();
            } else if ("com.mivorio.dev232445.app294309.Podcast6534.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status is an enum name, and only ERROR_EXPANDING changes anything: it
                    // hides the spinner started by expandPlaylist.
                    LoadState status = LoadState.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
        }
    }
}
