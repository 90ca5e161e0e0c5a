/*
 * Shows one podcast's episode list and turns user actions into Intents for background services:
 * play, pause, stop, skip, download, delete, ringtone and share. The Playlist comes from resource
 * arrays or from Podcast6529_PlaylistManager, and a PlaylistAdapter draws it. onStart binds
 * AudioService and AudioCacheService and registers four broadcast receivers. onStop saves an
 * expandable playlist, unbinds both services and unregisters the receivers, so the service fields
 * can be null between those calls and every handler checks them. Results come back as broadcasts
 * that swap in a new playlist, redraw rows, move the seek bar or autoplay a finished download.
 * Track-info dialogs 2 and 3 share the trackInfo fields, which survive recreation through the
 * saved-state bundle.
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
 * Implements View.OnClickListener so the transport controls (play, pause, stop, previous, next,
 * shuffle box and repeat box) all land in onClick, which tells them apart by view id.
 */
public class Podcast6529 extends SherlockListActivity implements View.OnClickListener {
    /**
     * True while the track-info dialog (id 2) should show its contents. onCreate restores it from
     * the bundle, onPrepareDialog fills the dialog only when it is set, and onSaveInstanceState
     * captures the dialog's scroll offset only in that case.
     */
    boolean showingTrackInfo;
    /**
     * Last text given to setTrackTitle. It is saved as StatusText, so onCreate can put the same
     * title line back after recreation.
     */
    private String statusText;
    /**
     * Metadata shown in the track-info dialog. For artist, album, year, shoutcast and description,
     * a null or empty value hides that section's heading, divider and text; an empty title shows a
     * placeholder. All six are saved and restored by key across recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is read from the view only while
     * the dialog is showing and restored with a default of 0.
     */
    int trackInfoScrollY;
    /**
     * Item whose track info is being fetched. onPrepareDialog for dialog 3 starts the lookup for
     * it. If it survives into the saved bundle, onCreate asks for the playlist with a maximum age
     * of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * List shown on screen. It is null until onCreate builds it from resources or
     * PlaylistManagerReceiver installs a loaded or expanded one, so most handlers test it before
     * use.
     */
    Playlist playlist;
    CacheStore statusSource;
    /**
     * retainingConfiguration is set when an instance is retained and cleared in onPause.
     * needRefreshAction decides whether the refresh menu item is kept. progressPending remembers a
     * spinner request made before that item existed. playlistExpandable records whether the track
     * resources need expansion and gates saving in onStop.
     */
    private boolean retainingConfiguration, needRefreshAction, progressPending, playlistExpandable;
    /**
     * -1 means not yet resolved. onCreate fills it from ThemeHelper, and the share text falls back
     * to the theme's name when no track text exists.
     */
    int themeIndex = -1;

    /**
     * Added to adapter positions to turn them into playlist indexes in the context-menu and
     * list-click handlers. It is never reassigned in this class, so with 0 a row position equals
     * the playlist index.
     */
    private int listOffset;
    /**
     * Default play mode, reloaded from PodcastPreferences on every onStart so a preference change
     * applies when the screen returns.
     */
    private PlayMode playbackMode = PlayMode.STREAM;
    /**
     * List scroll state taken from the bundle in onRestoreInstanceState. onResume applies it once
     * and clears it, so a later resume without recreation keeps the current position.
     */
    private Parcelable listState;
    /**
     * One Toast reused by setRepeatMode. It is created on first use and only its text changes
     * afterwards, so repeated taps on the repeat box update a single toast.
     */
    private Toast toast = null;
    /**
     * Content view of the track-info dialog, inflated once in onCreateDialog(2). onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Refresh action item, set by onCreateOptionsMenu only when needRefreshAction holds and nulled
     * otherwise. showProgress and hideProgress swap its action view for the spinner and back.
     */
    private MenuItem refreshMenuItem;
    /**
     * Elapsed-time label, looked up lazily by setCurrentTime and AudioServiceReceiver and cached
     * after the first successful lookup.
     */
    TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Progress bar updated from POSITION_CHANGED broadcasts. onStop clears it, and position
     * broadcasts change nothing while it is null.
     */
    SeekBar seekBar;

    /**
     * Bound player service. Every use is guarded by a null check because binding is asynchronous
     * and onDestroy sets the field to null.
     */
    AudioService audioService;
    /**
     * serviceBinding is raised before bindService is called and serviceBound is checked before
     * unbinding. Together they keep onStart, playTrack and the download autoplay path from binding
     * twice, and onStop resets both.
     */
    boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Bound cache service, used for download state, resume positions and file paths. Without it,
     * context-menu actions fall back to starting the service with an Intent.
     */
    AudioCacheService audioCacheService;
    /**
     * Cache-service counterparts of the player binding flags. They are set and cleared in onStart
     * and onStop in the same pattern.
     */
    private boolean cacheServiceBinding;
    boolean cacheServiceBound;
    /**
     * Background refresh started by startCacheRefresh or the cache LOADED broadcast. onStop
     * cancels it so it does not outlive the visible screen.
     */
    CacheRefreshTask2 cacheLoadTask;
    /**
     * Metadata lookup started for dialog 3. It is cancelled with interruption in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Gates for the context-menu actions. Only share starts enabled. shareActionVisible decides
     * whether onCreateOptionsMenu keeps the share provider item or removes it.
     */
    private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false, shareAllowed = true, shareActionVisible = false;
    boolean pendingUpdate = false;

    /**
     * Created while the activity is constructed on the UI thread, so runnables posted to it (error
     * toasts, info fallbacks) run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * onDestroy clears both of this view's drawables and drops the reference.
     */
    private ImageView backgroundImage;

    private ServiceConnection audioServiceConnection = new Podcast6529ServiceConnection(this);

    private ServiceConnection cacheServiceConnection = new Podcast6529CacheConnection(this);

    private ProgressSpinner updateScheduler = new ProgressSpinner(new Podcast6529BlinkTask(this));

    Runnable updateRunnable = new Podcast6529ProgressUpdater(this);

    /**
     * Each receiver field is non-null exactly while that receiver is registered. onStart creates
     * and registers it only when null, and onStop unregisters and nulls it, so repeated onStart
     * calls never register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Builds share text for one item: the listening-to prefix, the title, an optional
     * parenthesised list of artist, album and abbreviated date, then the URI. For example, title
     * T, artist A, no album and date D give prefix + " T (A, D) " + uri. An item without a title
     * falls back to prefix plus URI. A null item, or one with neither title nor URI, yields an
     * empty string, which callers replace with the theme name.
     */
    private String nowPlayingText(AudioItem item) {
        String message = "";
        if (item != null) {
            String prefix = "", playerName = "";
            prefix = getString(R.string.listening_to);
            playerName = item.getTitle();
            if (playerName != null && playerName.length() > 0) {
                message = prefix + " " + playerName;
                // get album and artist name, if available
                String artist = item.getArtist();
                String album = item.getAlbum();
                String date = item.getDate();
                boolean haveArtist = false, haveAlbum = false, haveDate = false;
                if (artist != null && artist.length() > 0) {
                    haveArtist = true;
                }
                if (album != null && album.length() > 0) {
                    haveAlbum = true;
                }
                if (date != null && date.length() > 0) {
                    haveDate = true;
                }
                // The branches add only the fields that are present and put ", " only between
                // them. For example, album B and date D without an artist become "(B, D)", and a
                // date alone becomes "(D)".
                if (haveArtist || haveAlbum || haveDate) {
                    message += " (";
                    if (haveArtist) {
                        message += artist;
                        if (haveAlbum) {
                            message += ", " + album;
                        }
                        if (haveDate) {
                            // The date string is parsed to a timestamp and printed as a short,
                            // abbreviated date in the device locale. Each of the three branches
                            // formats it the same way.
                            String df = DateUtils.formatDateTime(Podcast6529.this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            message += ", " + df;
                        }
                    } else {
                        if (haveAlbum) {
                            message += album;
                            if (haveDate) {
                                String df = DateUtils.formatDateTime(Podcast6529.this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                message += ", " + df;
                            }
                        } else {
                            if (haveDate) {
                                String df = DateUtils.formatDateTime(Podcast6529.this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                message += df;
                            }
                        }
                    }
                    message += ")";
                }
                if (message.length() > 0) {
                    message += " ";
                }
                message += item.getUri();
            } else {
                String url = item.getUri();
                if (url != null && url.length() > 0) {
                    message = prefix + " " + item.getUri();
                }
            }
        }
        return message;
    }

    /**
     * Checks run in a fixed order: external storage mounted, playlist attached, valid index, not a
     * live stream, and, for the ringtone type only, a telephony radio. Each failure shows its own
     * toast and stops there. Only when all pass is SetRingtoneService started with the item, the
     * playlist folder and the RingtoneManager type. The service reports back through the
     * RINGTONE_SET and ERROR broadcasts that SetRingtoneReceiver is registered for.
     */
    private void setAsRingtone(int position, int type) {
        // verify external storage mounted
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            // external storage is available, continue
            if (playlist != null) {
                // get attached playlist
                AudioItem item = null;
                // An index outside the playlist leaves item null, which leads to the
                // could-not-get-item toast instead of a getItem call.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // live streams can't be used
                    if (item.getTrackType().isLiveStream()) {
                        String typeName = getRingtoneTypeName(type);
                        Toast.makeText(Podcast6529.this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else {
                        // check for wifi only
                        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                        // A missing TelephonyManager counts as having telephony. Only
                        // PHONE_TYPE_NONE marks a device without a radio, and that blocks the
                        // ringtone type while notification and alarm sounds still go through.
                        boolean isOnline = true;
                        if (manager != null) {
                            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                                isOnline = false;
                            }
                        }
                        // without telephony, no ringtone can be set
                        if (!isOnline && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(Podcast6529.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            serviceIntent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(Podcast6529.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Podcast6529.this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getRingtoneTypeName throws for unknown types. The only callers pass the three
            // RingtoneManager constants, so the name lookup succeeds here.
            String typeName = getRingtoneTypeName(type);
            Toast.makeText(Podcast6529.this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates the PlaylistAdapter on the first call. Later calls only hand it the current playlist
     * and, when bound, the cache service. It then restores the scroll position that
     * savePlaylistState stored under listIndex and listTop; with nothing stored, both default to 0
     * and the list opens at the top. A null lv skips all of this.
     */
    void bindListAdapter(ListView lv) {
        if (lv != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, audioCacheService, R.layout.podcast_list_row_podcast6529));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        // A null cache service is not pushed, so the adapter keeps whatever status
                        // source it had until onStop clears it.
                        adapter.setStatusSource(audioCacheService);
                    }
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                ListView lvByFolder = getListView();
                // setSelectionFromTop takes the row index and its pixel offset from the top edge.
                // For example, index 12 with top -30 shows row 12 scrolled 30 pixels upward.
                lvByFolder.setSelectionFromTop(index, top);
            }
        }
    }

    /**
     * Applies the mode to both the bound service and the attached playlist, whichever exist. It
     * then stores the enum name under REPEAT_MODE in the SoundBoardActivity preferences, where
     * onClick and PlaylistManagerReceiver read it back with valueOf. commit writes synchronously,
     * so the stored mode is current before the method returns. A null or empty message skips the
     * toast, which is how the options-menu callers use it.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        // set player to match setting
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        // cache for next playback
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                if (message != null) {
                    if (message.length() > 0) {
                        // notify user, with just sufficient information to make sense
                        if (toast == null) {
                            toast = Toast.makeText(Podcast6529.this, "", Toast.LENGTH_SHORT);
                        }
                        if (toast != null) {
                            toast.setText(message);
                            toast.show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the text in statusText before touching the view, so the title can be restored even
     * when the view is missing. The view is looked up once and cached; playTrack and onStop null
     * it to force a fresh lookup.
     */
    void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Same lazy lookup and caching as setTrackTitle, for the elapsed-time label. A layout without
     * time_current makes the call a no-op.
     */
    final void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // bring the cache entries in line with the playlist and the player, as the LOADED broadcast does
    final void startCacheRefresh() {
        cacheLoadTask = new CacheRefreshTask2(this);
        cacheLoadTask.execute();
    }

    // true if the given uri has been downloaded to the cache
    boolean isDownloaded(String uri) {
        // Checks for a file at the path the cache service maps the URI to, so an entry whose file
        // has been removed reports false. A null or empty URI, or no bound cache service, also
        // gives false.
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
    }

    // hand the loaded playlist to the audio service, keeping its current track
    void adoptPlaylist(Playlist playlist) {
        // When the service already holds a different playlist object, the new one is adopted only
        // if matches() says it is the same list; otherwise the method returns without touching the
        // service. The current index is copied when the service's current item still sits at that
        // index. If not, the item is looked up by identity and then by URI; for example, a reload
        // that moved the playing episode from index 3 to 5 sets index 5. An index that stays -1 or
        // is out of range leaves the new list's index alone.
        if (audioService != null && playlist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                if (activePlaylist != playlist) {
                    if (!activePlaylist.matches(playlist)) {
                        return;
                    }
                    int cri = activePlaylist.getCurrentIndex();
                    boolean needMatch = true;
                    if (cri != -1) {
                        if (AudioItem.isSameItem(activePlaylist.getItem(cri), audioService.getCurrentItem())) {
                            needMatch = false;
                        }
                    }
                    if (needMatch) {
                        int matchIndex = -1;
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            matchIndex = playlist.indexOf(item);
                            if (matchIndex == -1) {
                                matchIndex = playlist.indexOfUri(item.getUri());
                            }
                        }
                        cri = matchIndex;
                    }
                    if (playlist.isValidIndex(cri)) {
                        playlist.setCurrentIndex(cri);
                    }
                }
                // State is copied whenever the service had a playlist, even when the objects are
                // the same. This way rows drawn from the new list show the player's real state.
                playlist.setPlaybackState(audioService.getState());
            }
            // setPlaylist then prepare, the same order used by playTrack, onClick and the autoplay
            // path, whenever the service holds a playlist that changed.
            audioService.setPlaylist(playlist);
            audioService.prepare();
        }
    }

    /**
     * Sets the playlist's current index and pushes the playlist to the service with autoplay on.
     * It then starts the service's play action with TRACK_INDEX and, when the cache holds a resume
     * value of 0 or more, SEEK_TO. Nothing is sent while audioService is null. The title view is
     * dropped so the next setTrackTitle looks it up again, and if the service is not yet bound the
     * same intent is used to bind it.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // get the item being played
        AudioItem item = (AudioItem) getListAdapter().getItem(index);
        if (item != null) {
            if (audioService != null) {
                // play the selected item
                audioService.setPlaylist(playlist);
                audioService.prepare();
                audioService.setAutoPlay(true);
                // create intent
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Podcast6529.this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", index);
                // get parameters needed for seek to cached position
                if (audioCacheService != null) {
                    // Only resume values of 0 or more are added as SEEK_TO; a negative result adds
                    // no seek extra.
                    int seekTo = audioCacheService.getInt(item.getUri());
                    if (seekTo >= 0) {
                        serviceIntent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", seekTo);
                    }
                }
                startService(serviceIntent);
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Maps the three RingtoneManager type constants to their display names for error toasts; any
     * other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return name;
    }

    /**
     * Builds a playlist shell (same name, item class and manual expansion as onCreate, but without
     * setResources). It asks Podcast6529_PlaylistManager to fill it from the four track resource
     * arrays and save it to Podcast6529_playlist.json. The spinner then stays until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches PlaylistManagerReceiver. If the
     * builder returns null, a toast appears and the existing list is rebound.
     */
    final void expandPlaylist() {
        // expand the list
        Intent serviceIntent = new Intent("com.mivorio.dev232445.app294309.Podcast6529.PlaylistManager.action.EXPAND", null, Podcast6529.this, Podcast6529_PlaylistManager.class);
        PlaylistBuilder pb = new PlaylistBuilder(this);

        // Repeat starts OFF in the shell. PlaylistManagerReceiver applies the stored repeat mode
        // and the shuffle order once the expanded list arrives.
        Playlist newPlaylist = pb.setName("Podcast6529/podcast_playlist_294309_232445_6529").setExpandMode(ExpandMode.MANUAL).setPlayOrder(getShuffleMode()).setRepeatMode(RepeatMode.OFF).setItemClass("com.mivorio.dev232445.app294309.Podcast6529_Episode").build();
        if (newPlaylist != null) {
            serviceIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST", newPlaylist);
            serviceIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast6529_track_files);
            serviceIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast6529_track_titles);
            serviceIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast6529_track_descriptions);
            serviceIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast6529_track_types);
            serviceIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", "Podcast6529_playlist.json");
            // SAVE_AFTER_EXPANDING is why the EXPANDED branch of PlaylistManagerReceiver does not
            // call savePlaylist, unlike the LOADED branch.
            serviceIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(serviceIntent);
            showProgress();
        } else {
            Toast.makeText(Podcast6529.this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
            // show existing list
            ListView lv = getListView();
            bindListAdapter(lv);
        }
    }

    final PlayOrder getShuffleMode() {
        PlayOrder mode = PlayOrder.SEQUENTIAL;
        // if a playlist is attached, use the setting from the playlist
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getPlayOrder();
            } else if (audioService != null) {
                mode = audioService.getPlayOrder();
            } else {
                mode = PlayOrder.SEQUENTIAL;
            }
        }
        // return mode
        return mode;
    }

    /**
     * Records the first visible row and its pixel offset from the list top, so bindListAdapter can
     * restore the exact scroll. For example, row 12 scrolled 30 pixels up stores listIndex 12 and
     * listTop -30, and an empty list stores top 0. With a playlist attached, it also stores the
     * playback state name and current index. It runs on every pause and before a refresh.
     */
    private void savePlaylistState() {
        ListView lv = getListView();
        int currentListIndex = lv.getFirstVisiblePosition();
        View v = lv.getChildAt(0);
        int currentTop = (v == null) ? 0 : v.getTop();
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", currentListIndex);
                editor.putInt("listTop", currentTop);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only with both a bound service and an attached playlist that matches() the service's
     * playlist. The prev and next buttons use it to decide whether the service or the playlist
     * moves, and AudioServiceReceiver uses it to drop broadcasts about other lists.
     */
    final boolean isCurrentPlaylistActive() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            result = playlist.matches(audioService.getPlaylist());
        }
        return result;
    }

    /**
     * Chooses the text in order. While the service is active, it uses the service's now-playing
     * title (unless it is the no_track placeholder) followed by the current item's URI. Otherwise
     * it uses nowPlayingText for the playlist's current item, and if that is still empty, a
     * listening-to line with the theme name. It returns a plain-text ACTION_SEND intent for the
     * share provider or the share menu item.
     */
    private Intent buildShareIntent() {
        String message = "";
        if (audioService != null && audioService.isActive()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                message = getString(R.string.listening_to) + " " + title;
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
                if (message.length() > 0) {
                    message += " ";
                }
                message += item.getUri();
            }
        } else if (playlist != null) {
            int index = playlist.getCurrentIndex();
            if (index != -1) {
                message = nowPlayingText(playlist.getCurrentItem());
            }
        }
        if (message.length() == 0) {
            // determine theme title
            String theme = ThemeHelper.getThemeName(this, themeIndex);
            message = getString(R.string.listening_to) + " " + theme;

        }
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);

        return shareIntent;
    }

    /**
     * Swaps the refresh item's view for the indeterminate spinner. If the options menu has not
     * been built yet, it only sets progressPending, and onCreateOptionsMenu calls back in once the
     * item exists.
     */
    private void showProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears progressPending even when there is no menu item, so an earlier request cannot bring
     * the spinner back when the menu is built later.
     */
    final void hideProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * Sends the current playlist to the manager to be written to the same JSON file that the LOAD
     * request in onCreate reads. Completion arrives as PLAYLIST_SAVED.
     */
    final void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev232445.app294309.Podcast6529.PlaylistManager.action.SAVE", null, Podcast6529.this, Podcast6529_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", "Podcast6529_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST", playlist);
        startService(serviceIntent);
    }

    /**
     * Binds without a play command, so the service starts idle until a play intent arrives. The
     * two flags make this a no-op while bound or mid-bind, which lets onStart and the download
     * autoplay path both call it. PLAYER_TYPE 2 is the same value the play intents carry.
     */
    final void startAudioService() {
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.START", null, Podcast6529.this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The tracker is notified before super, because super may finish the activity.
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Routes the transport controls by view id. Play hands the playlist to the service and sends
     * the play action with the current index, or 0 without a playlist. Pause and stop send the
     * service's own actions. Prev and next go to the service only when it plays this list;
     * otherwise they move the playlist's index and redraw the rows without starting playback.
     * Every branch that needs the service does nothing while it is null.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // start/resume playback
                if (audioService != null) {
                    // play or resume play as necessary
                    audioService.setPlaylist(playlist);
                    audioService.prepare();
                    // create intent
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Podcast6529.this, audioService.getClass());
                    if (playlist != null) {
                        serviceIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", playlist.getCurrentIndex());
                    } else {
                        serviceIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", 0);
                    }
                    serviceIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
                    startService(serviceIntent);
                }
            } else {
                if (id == R.id.pause) {
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, Podcast6529.this, audioService.getClass()));
                    }
                } else {
                    if (id == R.id.stop) {
                        if (audioService != null) {
                            startService(new Intent(audioService.getStopAction(), null, Podcast6529.this, audioService.getClass()));
                        }
                    } else {
                        if (id == R.id.prev) {
                            // let the service skip back if it plays this playlist
                            if (isCurrentPlaylistActive()) {
                                startService(new Intent(audioService.getPreviousAction(), null, Podcast6529.this, audioService.getClass()));
                            } else {
                                if (playlist != null) {
                                    playlist.previous();
                                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    Toast.makeText(Podcast6529.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            if (id == R.id.next) {
                                if (isCurrentPlaylistActive()) {
                                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                                } else {
                                    if (playlist != null) {
                                        // Advancing with ExpandMode.MANUAL matches the expand mode
                                        // the playlist was built with.
                                        playlist.advance(ExpandMode.MANUAL);
                                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        Toast.makeText(Podcast6529.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } else {
                                if (id == R.id.indicator_shuffle_box) {
                                    if (getShuffleMode() == PlayOrder.SEQUENTIAL) {
                                        PlayOrder mode = PlayOrder.SHUFFLE;
                                    } else {
                                        PlayOrder mode = PlayOrder.SEQUENTIAL;
                                    }
                                } else {
                                    if (id == R.id.indicator_repeat_box) {
                                        // The cycle follows the stored preference rather than the
                                        // playlist: OFF to ONE_TRACK to ALL_TRACKS and back to
                                        // OFF. valueOf throws IllegalArgumentException for a
                                        // stored name that is not a RepeatMode constant, and OFF
                                        // is assumed when nothing is stored.
                                        RepeatMode mode = RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
                                        switch (mode) {
                                            case OFF:
                                                // turn on repeat single
                                                setRepeatMode(RepeatMode.ONE_TRACK, "Repeating current song.");
                                                break;
                                            case ONE_TRACK:
                                                // turn on repeat all
                                                setRepeatMode(RepeatMode.ALL_TRACKS, "Repeating all songs.");
                                                break;
                                            case ALL_TRACKS:
                                                // turn off repeat
                                                setRepeatMode(RepeatMode.OFF, "Repeat is off.");
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The item id holds the row position and the group id holds the action, as onCreateContextMenu
     * adds them; the position plus listOffset gives the playlist index. Groups 1 to 3 set
     * ringtone, notification and alarm sounds, 4 shares, 6 opens track info, 11 and 12 download
     * with or without autoplay, and 13 cancels a download. Groups 14 and 15 play, 16 to 18 pause,
     * stop and rewind, and 19 deletes the cached file. Other groups, and items with id -1, go to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();
        if (index != -1) {
            index += listOffset;
            switch (item.getGroupId()) {
                case 1: {
                    // These groups report handled even when their flag is off, so the superclass
                    // never sees them.
                    if (ringtoneAllowed) {
                        setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    handled = true;
                    break;
                }
                case 2: {
                    if (notificationAllowed) {
                        setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    handled = true;
                    break;
                }
                case 3: {
                    if (alarmAllowed) {
                        setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    }
                    handled = true;
                    break;
                }
                case 4: {
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem compactItem = playlist.getItem(index);
                            if (compactItem != null) {
                                String message = nowPlayingText(compactItem);
                                // The same theme-name fallback as buildShareIntent applies when
                                // the item has neither title nor URI.
                                if (message.length() == 0) {
                                    // determine theme title
                                    String theme = ThemeHelper.getThemeName(this, themeIndex);
                                    message = getString(R.string.listening_to) + " " + theme;

                                }
                                // send intent
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(Podcast6529.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Podcast6529.this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(index);
                        if (infoItem != null) {
                            boolean isStream = infoItem.getTrackType().isLiveStream();

                            // Setting pendingTrackInfoItem before showDialog(3) matters, because
                            // onPrepareDialog reads it to choose and start the lookup task.
                            pendingTrackInfoItem = infoItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem thatItem = playlist.getItem(index);
                        // Downloads are requested only for downloadable items that are not live
                        // streams. Other rows do nothing but still report handled.
                        if (thatItem != null && thatItem.isDownloadable() && !thatItem.getTrackType().isLiveStream()) {
                            if (audioCacheService != null) {
                                // With the cache service bound, the download is requested
                                // directly. Otherwise an Intent starts the service, and
                                // AudioCacheServiceReceiver plays the item if a DOWNLOADED or
                                // ALREADY_IN_CACHE broadcast for its URI carries AUTOPLAY.
                                audioCacheService.download(thatItem.getUri(), false, true);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, Podcast6529.this, AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", ((thatItem.getUri())));
                                serviceIntent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", true);
                                startService(serviceIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem thatItem = playlist.getItem(index);
                        if (thatItem != null && thatItem.isDownloadable() && !thatItem.getTrackType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(thatItem.getUri(), false, false);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, Podcast6529.this, AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", ((thatItem.getUri())));
                                serviceIntent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cancelItem = playlist.getItem(index);
                        if (cancelItem != null) {
                            // Cancelling needs the bound service; without it the action is
                            // silently dropped.
                            audioCacheService.cancelDownload(cancelItem.getUri());
                        }
                    }
                    handled = true;
                    break;
                }
                case 14: {
                    playTrack(index);
                    handled = true;
                    break;
                }
                case 15: {
                    playTrack(index);
                    handled = true;
                    break;
                }
                case 16: {
                    // Pause, stop and rewind act on the player only when this row is the service's
                    // current item in this playlist. For any other row, pause and stop do nothing.
                    if (audioService != null && playlist != null) {
                        boolean isActive = false;
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                isActive = true;
                            }
                        }
                        if (isActive) {
                            audioService.prepare();
                            audioService.setAutoPlay(true);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Podcast6529.this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    handled = true;
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean isActive = false;
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                isActive = true;
                            }
                        }
                        if (isActive) {
                            audioService.prepare();
                            audioService.setAutoPlay(true);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, Podcast6529.this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    handled = true;
                    break;
                }
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean isActive = false;
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                isActive = true;
                            }
                        }
                        boolean needRefresh = false;
                        if (isActive) {
                            audioService.prepare();
                            audioService.setAutoPlay(true);
                            // Rewinding the playing item seeks to 0 and also zeroes the cached
                            // resume value, so a later play does not jump back. For any other row
                            // only the cached value is zeroed, which needs the cache service.
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUri(index), 0);
                            }
                            needRefresh = true;
                        } else {
                            // if a resume position is cached, clear it
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUri(index), 0);
                                needRefresh = true;
                            }
                        }
                        // Redrawing lets the rows reflect the cleared resume value.
                        if (needRefresh) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(index);
                        if (deleteItem != null) {
                            if (audioCacheService != null) {
                                // The cache service reports the removal with a DELETED broadcast,
                                // which toasts when the URI is in this playlist.
                                audioCacheService.deleteItem(deleteItem.getUri());
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, Podcast6529.this, AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", ((deleteItem.getUri())));
                                startService(serviceIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                default: {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // determine theme
        if (themeIndex == -1) {
            // -1 marks an unresolved theme, so a value already set on this instance is kept.
            themeIndex = ThemeHelper.getThemeId(this);
        }

        // set the theme
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ThemeHelper.setHomeEnabled(actionBar, false);
            ThemeHelper.applyActionBarTheme(actionBar, themeIndex);
        }

        ListView lv = getListView();
        registerForContextMenu(lv);

        // set frosting color
        View fv = findViewById(R.id.background_frosting);
        if (fv != null) {
            // ARGB colour with alpha 0x7F out of 0xFF, a roughly half-transparent dark grey over
            // the background.
            fv.setBackgroundColor(0x7F333333);
        }

        boolean needTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                // A pending info item means the dialog must be restored, which also forces the
                // playlist reload below to use a maximum age of 0.
                needTrackInfo = true;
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
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        if (!Podcast6529_PlaylistManager.isLoading(this)) {
            // Expandability is judged from the track types and files resources. A non-expandable
            // list is built synchronously, so the screen has rows before onStart runs.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast6529_track_types, R.array.Podcast6529_track_files);
            if (playlistExpandable) {
                // restore the list
                needRefreshAction = true;
                // 86400000 ms is 24 hours. The value goes to the manager as MAX_AGE_MILLISECS, and
                // 0 is sent instead when track info is being shown or fetched.
                long maxAge = 86400000l;
                if (showingTrackInfo || needTrackInfo) {
                    maxAge = 0l;
                }

                Intent serviceIntent = new Intent("com.mivorio.dev232445.app294309.Podcast6529.PlaylistManager.action.LOAD", null, Podcast6529.this, Podcast6529_PlaylistManager.class);
                serviceIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", "Podcast6529_playlist.json");
                serviceIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(serviceIntent);

            } else {
                // create the playlist
                PlaylistBuilder pb = new PlaylistBuilder(this);
                playlist = pb.setName("Podcast6529/podcast_playlist_294309_232445_6529").setResources(this, R.array.Podcast6529_track_files, R.array.Podcast6529_track_titles, R.array.Podcast6529_track_descriptions, R.array.Podcast6529_track_types).setExpandMode(ExpandMode.MANUAL).setPlayOrder(getShuffleMode()).setRepeatMode(RepeatMode.OFF).setItemClass("com.mivorio.dev232445.app294309.Podcast6529_Episode").build();
                bindListAdapter(lv);
            }
        } else {
            // After recreation the bundle already holds these flags, so they are recomputed only
            // on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast6529_track_types, R.array.Podcast6529_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast6529_PlaylistManager.isExpanding(this)) {
                // An expansion already in progress means the spinner must show again; showProgress
                // defers it until the menu exists.
                showProgress();
            }
        }

        // volume control keys should control music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // register for appropriate callbacks
        ActivityTracker.onCreate(this, ((LinearLayout) findViewById(R.id.contentLayout)));
        // analytics
        AnalyticsHelper.init(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = info.position;
        index += listOffset;
        // get the selected item
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem media = playlist.getItem(index);
                if (media != null) {
                    menu.setHeaderTitle(media.getTitle());
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (audioCacheService != null) {
                    if (media != null && media.isDownloadable() && !media.isLocalFile() && !audioCacheService.isLoaded(media.getUri())) {
                        String fromUri = media.getUri();
                        boolean showMenuItem = true;
                        if (audioCacheService != null) {
                            CacheState state = audioCacheService.getState(fromUri);
                            // Download entries are hidden once the URI is queued, downloading,
                            // downloaded or playing in the cache.
                            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING || state == CacheState.DOWNLOADED || state == CacheState.PLAYING) {
                                showMenuItem = false;
                            }
                        }
                        if (showMenuItem) {
                            // if already streaming, don't allow play to start download
                            boolean isStreaming = false;
                            if (audioCacheService != null) {
                                if (audioCacheService.getState(media.getUri()) == CacheState.STREAMING) {
                                    isStreaming = true;
                                }
                            }
                            if (!isStreaming) {
                                menu.add(11, info.position, 0, R.string.podcast_context_menu_download_and_play);
                            }
                            menu.add(12, info.position, 0, R.string.podcast_context_menu_download);
                        }
                        // show cancel for current download
                        boolean isDownloading = false;
                        String fromUri2 = media.getUri();
                        if (audioCacheService != null) {
                            if (audioCacheService.getState(fromUri2) == CacheState.DOWNLOADING) {
                                isDownloading = true;
                            }
                        }
                        if (isDownloading) {
                            menu.add(13, info.position, 0, R.string.podcast_context_menu_cancel_download);
                        }
                        // show stream only if this item is not already downloaded or in process, and not playing in stream mode
                        String fromUri3 = media.getUri();
                        boolean showStream = true;
                        if (audioCacheService != null) {
                            CacheState state = audioCacheService.getState(fromUri3);
                            // Stream is hidden while the URI is already streaming, downloading,
                            // downloaded or playing.
                            if (state == CacheState.STREAMING || state == CacheState.DOWNLOADING || state == CacheState.DOWNLOADED || state == CacheState.PLAYING) {
                                showStream = false;
                            }
                        }
                        if (showStream) {
                            menu.add(14, info.position, 0, R.string.podcast_context_menu_stream);
                        }
                        // determine whether to show play related items
                        boolean isAudioItem = false;
                        // isAudioItem is true only for the row that is the current index of a
                        // playlist the service is playing.
                        if (audioService != null && playlist.matches(audioService.getPlaylist())) {
                            isAudioItem = playlist.isCurrentIndex(index);
                        }

                        if (isAudioItem) {
                            if (audioService.isPlaying()) {
                                // pause
                                menu.add(16, info.position, 0, R.string.podcast_context_menu_pause);
                            }
                        }
                        // Stop needs the player to be playing or paused. Rewind then depends on
                        // the live player position being past 0; for other rows it depends on a
                        // cached resume value above 0.
                        if (isAudioItem && (audioService.isPlaying() || audioService.isPaused())) {
                            // stop
                            menu.add(17, info.position, 0, R.string.podcast_context_menu_stop);
                            if (audioService != null && audioService.getPosition() > 0) {
                                // rewind
                                menu.add(18, info.position, 0, R.string.podcast_context_menu_rewind);
                            }
                        } else {
                            int lastPosition = audioCacheService.getInt(media.getUri());
                            if (lastPosition > 0) {
                                // rewind
                                menu.add(18, info.position, 0, R.string.podcast_context_menu_rewind);
                            }
                        }
                    } else {
                        // determine whether to show play related items
                        boolean isAudioItem = false;
                        if (audioService != null && playlist.matches(audioService.getPlaylist())) {
                            isAudioItem = playlist.isCurrentIndex(index);
                        }

                        // determine playback state
                        PlaybackState state = playlist.getState();
                        // Play appears on every row except the current one while it is Playing.
                        // Pause also covers Preparing, and stop appears unless the state is
                        // Stopped.
                        if (!isAudioItem || state != PlaybackState.Playing) {
                            // play
                            menu.add(15, info.position, 0, R.string.podcast_context_menu_play);
                        }
                        if (isAudioItem) {
                            boolean isPlaying = (state == PlaybackState.Playing || state == PlaybackState.Preparing);
                            if (isPlaying) {
                                // pause
                                menu.add(16, info.position, 0, R.string.podcast_context_menu_pause);
                            }
                            if (state != PlaybackState.Stopped) {
                                // stop
                                menu.add(17, info.position, 0, R.string.podcast_context_menu_stop);
                            }
                            if (audioService != null && audioService.getPosition() > 0) {
                                // rewind
                                menu.add(18, info.position, 0, R.string.podcast_context_menu_rewind);
                            }
                        } else {
                            int lastPosition = audioCacheService.getInt(media.getUri());
                            if (lastPosition > 0) {
                                // rewind
                                menu.add(18, info.position, 0, R.string.podcast_context_menu_rewind);
                            }
                        }
                        // Delete is offered only when the cache reports the item's file as loaded.
                        if (media != null && audioCacheService.isLoaded(media.getUri())) {
                            // delete
                            menu.add(19, info.position, 0, R.string.podcast_context_menu_delete);
                        }
                    }
                }
                // Share is added whenever the index is valid, independent of the cache service.
                if (shareAllowed) {
                    menu.add(4, info.position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Dialog 0 comes from DialogFactory, 3 is the cancellable indeterminate Getting-track-info
     * spinner, and 2 is the track-info alert built around trackInfoView. The framework calls this
     * once per id and calls onPrepareDialog on every show, so trackInfoView keeps the first
     * inflated view while its contents are refreshed each time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 0: {
                dialog = DialogFactory.create(this);
                break;
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(Podcast6529.this);
                progress.setMessage(Podcast6529.this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new Podcast6529CancelListener(this));
                dialog = progress;
                break;
            }
            case 2: {
                LayoutInflater factory = LayoutInflater.from(Podcast6529.this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(Podcast6529.this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(R.string.ok, new Podcast6529ClickListener(this));
                builder.setOnCancelListener(new Podcast6529DismissListener(this));
                dialog = builder.create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Removes the share item unless shareActionVisible; when it is kept, its ShareActionProvider
     * gets buildShareIntent's current text. The refresh item stays only when needRefreshAction is
     * set, and a spinner requested earlier is applied now that the item exists. Otherwise
     * refreshMenuItem is nulled, so showProgress only records later requests.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // add menu items
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // setup the share action provider
        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
                // A named history file keeps this provider's share-target ranking separate from
                // other providers.
                provider.setHistoryFileName("share_history.xml");
                Intent shareIntent = buildShareIntent();
                provider.setIntent(shareIntent);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // setup switch theme menu
        ThemeHelper.applyMenuTheme(inflater, menu, true);
        // show or hide the refresh action as appropriate
        if (needRefreshAction) {
            // make sure refresh menu item is available
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels any running metadata lookup with interruption, drops the pending item and the
     * service reference, and clears the background image's drawables so the view no longer holds
     * them.
     */
    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        super.onDestroy();

        AudioService releaseAudioService = audioService;

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        // release the background image
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Opens the episode screen for the clicked row, passing the playlist index and the whole
     * playlist. FLAG_ACTIVITY_CLEAR_TOP makes an existing episode screen in the task receive the
     * intent and closes the screens above it.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int index, long id) {
        // show the item detail if possible
        if (index + listOffset >= 0) {
            Intent showDetail = new Intent(Podcast6529.this, Podcast6529_Episode.class);
            showDetail.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            showDetail.putExtra("TRACK_INDEX", index + listOffset);
            showDetail.putExtra("PLAYLIST", playlist);
            startActivity(showDetail);
        }
        super.onListItemClick(l, v, index, id);
    }

    /**
     * Handles stop, preferences, refresh, share, repeat and jump-to-current items. Unhandled ids
     * go first to ThemeHelper for theme switching and then to the superclass. Refresh saves the
     * scroll position before expanding, so the rebound list returns to it. The repeat items act
     * only with a playlist attached, and they pass a null message so no toast appears.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop: {
                // stop playback
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Podcast6529.this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.preferences: {
                // show preferences activity
                Intent prefsIntent = new Intent(Podcast6529.this, PodcastPreferences.class);
                startActivity(prefsIntent);
                handled = true;
                break;
            }
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;
            }
            case R.id.share: {
                // send intent
                startActivity(buildShareIntent());
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                PlayOrder mode = PlayOrder.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {
                PlayOrder mode = PlayOrder.SEQUENTIAL;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    RepeatMode mode = RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    RepeatMode mode = RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    RepeatMode mode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                boolean showToast = true;
                if (playlist != null && audioService != null) {
                    boolean active = playlist.matches(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    // The episode screen opens only when the service plays this list and the list
                    // has a current index; otherwise a toast says there is no current track.
                    // onPrepareOptionsMenu hides this item in the same case.
                    if (active && trackIndex != -1) {
                        // show the item detail
                        Intent showDetail = new Intent(Podcast6529.this, Podcast6529_Episode.class);
                        showDetail.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        showDetail.putExtra("TRACK_INDEX", trackIndex);
                        showDetail.putExtra("PLAYLIST", playlist);
                        startActivity(showDetail);
                        showToast = false;
                    }
                }
                if (showToast) {
                    Toast.makeText(Podcast6529.this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            default: {
                break;
            }
        }
        if (!handled) {
            handled = ThemeHelper.handleMenuItem(this, item);
            if (!handled) {
                handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }

    /**
     * Saves the scroll position on every pause, so bindListAdapter finds it after a reload even
     * when the activity is not recreated, and resets the retain flag.
     */
    @Override
    protected void onPause() {
        ActivityTracker.pauseSession();
        ActivityTracker.onPause(this);
        super.onPause();
        savePlaylistState();
        retainingConfiguration = false;
    }

    /**
     * For dialog 2, copies the trackInfo fields into trackInfoView, showing each section's
     * heading, divider and text only when its value is non-empty. For dialog 3, starts a lookup
     * for pendingTrackInfoItem: a remote stats task for live streams, MetadataTask over an asset
     * file descriptor for bundled assets, and MetadataLoadTask by URI otherwise. The callback
     * built with this activity and the item receives the result. Each task is stored in
     * trackInfoTask so onDestroy can cancel it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.no_title));
                        }
                    }
                    // set artist name if there is one
                    View label = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        // show the label
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // hide the label
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    // set album name if there is one
                    label = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        // show the label
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // hide the label
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    // show year if available
                    label = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        // show the label
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // hide the label
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    // show shoutcast if available
                    label = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        // show the label
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // hide the label
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    // show description if available
                    label = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        // show the label
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // The scroll view is handed to Podcast6529ScrollRunnable through
                                // post, so the runnable runs on the UI thread after the current
                                // message finishes.
                                sv.post(new Podcast6529ScrollRunnable(this, sv));
                            }
                        }
                    } else {
                        // hide the label
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.getTrackType().isLiveStream()) {
                    // show dialog and request remote track info
                    pendingTrackInfoItem = item;
                    PodcastStatsCallback callback = new PodcastStatsCallback(Podcast6529.this, item);
                    RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                    trackInfoTask = task;
                    task.execute(item.getUri());
                } else {
                    pendingTrackInfoItem = item;
                    final Podcast6529InfoCallback callback = new Podcast6529InfoCallback(Podcast6529.this, item);
                    if (item.isAsset()) {
                        // asset track
                        MetadataTask task = new MetadataTask(callback);
                        trackInfoTask = task;
                        try {
                            String fromUri = item.getUri();
                            String folder = playlist.getFolder();
                            // Asset paths are relative to the playlist folder. For example, folder
                            // podcasts and uri ep1.mp3 open podcasts/ep1.mp3, while a null or
                            // empty folder uses the uri as is.
                            if (folder != null && !"".equals(folder)) {
                                fromUri = folder + "/" + fromUri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fromUri);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Podcast6529InfoRunnable(this, item));
                            }
                        }
                    } else {
                        // resource track
                        MetadataLoadTask task = new MetadataLoadTask(callback);
                        trackInfoTask = task;
                        task.execute(item.getUri());
                    }
                }
            } else {
                // With no pending item there is nothing to look up, so Podcast6529ErrorToast is
                // posted instead.
                if (handler != null) {
                    handler.post(new Podcast6529ErrorToast(this));
                }
            }
        }
    }

    /**
     * Shows the jump-to-current item only when the service plays this playlist and it has a
     * current index. Without a playlist or service, the item is hidden.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackItem != null) {
            boolean active = false;
            if (playlist != null && audioService != null) {
                active = playlist.matches(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                active = active && trackIndex != -1;
                gotoCurrentTrackItem.setVisible(active);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        // return result
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The tracker hears about restarts only for expandable playlists.
        if (playlistExpandable) {
            ActivityTracker.onRestart();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The list state is held until onResume, which restores it once the list exists.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            ListView lv = getListView();
            lv.onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause resets the
        // flag on the next pause.
        retainingConfiguration = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the list scroll state, the pending info item, the dialog text and its scroll offset,
     * and the menu and title flags, using the same keys onCreate and onRestoreInstanceState read.
     * The dialog's scroll offset is written only while it is showing; otherwise onCreate reads the
     * default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ListView lv = getListView();
        listState = lv.onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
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
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reapplies the theme and the default play mode, then binds both services and registers the
     * four receivers. Each bind is skipped while bound or binding, and each receiver while its
     * field is non-null, so these calls pair with the unbinds and unregisters in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        ActivityTracker.onStart();

        // switch theme
        ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeIndex);

        // set the default playback mode
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // bind to the audio service
        startAudioService();

        // The cache service is bound with its START action; the bound connection then makes the
        // service available to the adapter and the menus.
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            // bind to the cache service
            Intent serviceIntent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.START", null, Podcast6529.this, AudioCacheService.class);
            bindService(serviceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (cacheServiceReceiver == null) {
            // The cache receiver listens for all seven cache actions, including CANCELLED and
            // ERROR, which it currently handles without effect.
            IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver(this);
            if (cacheServiceReceiver != null) {
                registerReceiver(cacheServiceReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            // These five player actions feed AudioServiceReceiver, which ignores them unless the
            // service is playing this screen's list.
            IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev232445.app294309.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Load, save, expand and error results from the manager for this podcast's playlist
            // all arrive through this one filter.
            IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.Podcast6529.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev232445.app294309.Podcast6529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev232445.app294309.Podcast6529.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev232445.app294309.Podcast6529.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev232445.app294309.Podcast6529.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless a save is already running, cancels
     * the cache refresh, unbinds both services and unregisters every receiver. The flags are reset
     * so the next onStart binds again. The adapter's status source is cleared before the cache
     * service is unbound, so the adapter stops holding that service. Cached views and the spinner
     * are dropped as well.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // save an expandable playlist unless a save is already running
        if (playlistExpandable) {
            if (!Podcast6529_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheLoadTask != null) {
            cacheLoadTask.cancel(true);
            cacheLoadTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        if (adapter != null) {
            adapter.setStatusSource(null);
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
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

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideProgress();

        ActivityTracker.onStop();
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService s = audioService;
    }

	/**
	 * Reacts to cache broadcasts for the activity it was built with. STATUS_CHANGE redraws the
	 * rows. DOWNLOADED or ALREADY_IN_CACHE with AUTOPLAY set plays the playlist index of that URI.
	 * DELETED shows a toast when the URI is in this playlist. LOADED for Podcast6529_cache.dat
	 * starts a CacheRefreshTask2 and redraws.
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {


		public AudioCacheServiceReceiver(Podcast6529 podcast6529) {
			super();
			this.podcast = podcast6529;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final Podcast6529 activity = podcast;
			String action = intent.getAction();
			if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// notify UI that items may have changed
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// check for autoplay
				String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					int index = -1;
					if (activity.playlist != null) {
						index = activity.playlist.indexOfUri(fromUri);
					}
					// A URI that is not in this playlist is ignored, even when AUTOPLAY is set.
					if (index == -1) {
						// if this file is not in the playlist, ignore
					} else {
						boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
						if (autoPlay) {
							// item is in the playlist and autoplay is enabled, play it now
							if (activity.audioService != null) {
								activity.audioService.setPlaylist(activity.playlist);
								activity.audioService.prepare();
								activity.audioService.setAutoPlay(true);
							}
							// The play intent is sent even while the service is unbound.
							// startAudioService then binds, which is a no-op when already bound or
							// binding.
							Intent serviceIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, activity, AudioService.class);
							serviceIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", index);
							serviceIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
							activity.startService(serviceIntent);
							activity.startAudioService();
						}
					}
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
				// check for delete of current item
				String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					int index = -1;
					if (activity.playlist != null) {
						index = activity.playlist.indexOfUri(fromUri);
					}
					if (index != -1) {
						Toast.makeText(activity, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
				// Only this podcast's cache file triggers a refresh; LOADED broadcasts for other
				// files change nothing here.
				if (filename != null && filename.equals("Podcast6529_cache.dat")) {
					activity.cacheLoadTask = new CacheRefreshTask2(activity);
					if (activity.cacheLoadTask != null) {
						activity.cacheLoadTask.execute();
					}
					// notify UI that items may have changed
					BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {

			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {

			}
		}


	/**
	 * Activity whose fields and methods each broadcast updates; fixed at construction.
	 */
	final Podcast6529 podcast;

	}

	/**
	 * Handles player broadcasts, but only while the service plays this screen's playlist, which is
	 * checked for each broadcast through isCurrentPlaylistActive. STATE_CHANGED redraws the rows.
	 * POSITION_CHANGED moves the seek bar and writes the elapsed time. ERROR puts the message in
	 * the title line through setTrackTitle, so the error text is also what gets saved as
	 * StatusText.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {

		public AudioServiceReceiver(Podcast6529 podcast6529) {
			super();
			this.podcast = podcast6529;
		}


		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (podcast.isCurrentPlaylistActive()) {
				if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
					int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
					BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
					if (podcast.seekBar != null) {
						// The position goes to formatDurationMillis, so it is in milliseconds; a
						// missing extra gives 0. The whole update is skipped while seekBar is
						// null.
						int position = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
						podcast.seekBar.setProgress(position);
						String text = FormatUtils.formatDurationMillis(position);
						// Same lazy lookup as setCurrentTime, repeated here because the receiver
						// writes the label directly.
						if (podcast.currentTimeView == null) {
							podcast.currentTimeView = (TextView) podcast.findViewById(R.id.time_current);
						}
						if (podcast.currentTimeView != null) {
							podcast.currentTimeView.setText(text);
						}
					}
				} else if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
					String error = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
					if (error != null) {
						podcast.setTrackTitle(error);
					}
				}
			}
		}


	/**
	 * Activity whose adapter, seek bar and title the player broadcasts update; fixed at
	 * construction.
	 */
	final Podcast6529 podcast;

	}

	/**
	 * Handles results from Podcast6529_PlaylistManager. A loaded or expanded playlist replaces the
	 * activity's list, with the saved repeat mode and the activity's shuffle mode applied. It is then
	 * passed through adoptPlaylist and rebound. A failed load triggers an expansion instead.
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver {

	    public PlaylistManagerReceiver(Podcast6529 podcast6529) {
	        super();
	        podcast = podcast6529;
	    }


	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        // playing is set when the service has no playlist or its playlist matches the one
	        // shown until now. The check runs before podcast.playlist is replaced, so it compares
	        // against the old list.
	        if ("com.mivorio.dev232445.app294309.Podcast6529.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	            // if old audioService is playing, adopt it as the new current
	            boolean playing = false;
	            if (podcast.audioService != null) {
	                Playlist current = podcast.audioService.getPlaylist();
	                if (current == null || current.matches(podcast.playlist)) {
	                    playing = true;
	                }
	            }
	            RepeatMode repeatMode = RepeatMode.valueOf(context.getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
	            PlayOrder shuffleMode = podcast.getShuffleMode();
	            Playlist playlist = (Playlist) intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
	            // A broadcast without a playlist extra leaves the screen unchanged.
	            if (playlist != null) {
	                podcast.playlist = playlist;
	                podcast.playlist.setRepeatMode(repeatMode);
	                podcast.playlist.setPlayOrder(shuffleMode);
	                podcast.adoptPlaylist(podcast.playlist);
	                podcast.bindListAdapter(podcast.getListView());
	                // A loaded list is saved straight back with the repeat and shuffle modes
	                // applied. The expanded branch below relies on SAVE_AFTER_EXPANDING instead.
	                podcast.savePlaylist();
	                // After adoptPlaylist, the service is given the new list again when it had
	                // none or was playing the old list, which covers the case where adoptPlaylist
	                // returned early.
	                if (playing) {
	                    podcast.audioService.setPlaylist(podcast.playlist);
	                    podcast.audioService.prepare();
	                }
	                // invalidateOptionsMenu rebuilds the menu, so onPrepareOptionsMenu reevaluates
	                // the jump-to-current item against the new list.
	                podcast.invalidateOptionsMenu();
	            }
	        } else if ("com.mivorio.dev232445.app294309.Podcast6529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	            // A failed load falls back to expanding from the resource arrays, which also shows
	            // the spinner.
	            podcast.expandPlaylist();
	        } else if ("com.mivorio.dev232445.app294309.Podcast6529.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	            // if old audioService is playing, adopt it as the new current
	            boolean playing = false;
	            if (podcast.audioService != null) {
	                Playlist current = podcast.audioService.getPlaylist();
	                if (current == null || current.matches(podcast.playlist)) {
	                    playing = true;
	                }
	            }
	            RepeatMode repeatMode = RepeatMode.valueOf(context.getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
	            PlayOrder shuffleMode = podcast.getShuffleMode();
	            Playlist playlist = (Playlist) intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
	            if (playlist != null) {
	                podcast.playlist = playlist;
	                podcast.playlist.setRepeatMode(repeatMode);
	                podcast.playlist.setPlayOrder(shuffleMode);
	                podcast.adoptPlaylist(podcast.playlist);
	                podcast.bindListAdapter(podcast.getListView());
	                if (playing) {
	                    podcast.audioService.setPlaylist(podcast.playlist);
	                    podcast.audioService.prepare();
	                }
	                podcast.invalidateOptionsMenu();
	            }
	            // The spinner is hidden whether or not the broadcast carried a playlist.
	            podcast.hideProgress();
	        } else if ("com.mivorio.dev232445.app294309.Podcast6529.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

	        } else if ("com.mivorio.dev232445.app294309.Podcast6529.PlaylistManager.broadcast.ERROR".equals(action)) {
	            String statusText = intent.getStringExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS");
	            if (statusText != null) {
	                // valueOf throws IllegalArgumentException for a status name that LoadState
	                // does not define. Only ERROR_EXPANDING stops the spinner.
	                LoadState status = LoadState.valueOf(statusText);
	                switch (status) {
	                    case ERROR_EXPANDING: {
	                        podcast.hideProgress();
	                        break;
	                    }
	                    default: {
	                        break;
	                    }
	                }
	            }
	        }
	    }


	    final Podcast6529 podcast;
	}

	/**
	 * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService. It is registered in
	 * onStart and unregistered in onStop like the other receivers.
	 */
	public static class SetRingtoneReceiver extends BroadcastReceiver {


		public SetRingtoneReceiver(Podcast6529 podcast6529) {
			super();
			this.podcast = podcast6529;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev232445.app294309.SetRingtoneService.ERROR".equals(action)) {

			}
		}


	/**
	 * Activity this receiver was built for; fixed at construction.
	 */
	final Podcast6529 podcast;


	}
}
