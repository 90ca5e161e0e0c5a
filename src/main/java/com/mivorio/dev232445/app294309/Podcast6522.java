/*
 * Shows a podcast episode list and drives playback, downloads, ringtone setting and sharing for it
 * through started and bound services. onStart binds the audio and cache services and registers
 * four broadcast receivers, and onStop saves the playlist, unbinds the services and unregisters
 * the receivers. The playlist is either built from resource arrays in onCreate or loaded or
 * expanded by Podcast6522_PlaylistManager, whose broadcasts replace the activity's playlist, sync
 * it into the audio service and rebind the list adapter. Context-menu entries carry their action
 * in the group id and the row's display position in the item id. Track-info lookups go through
 * dialog 3, whose preparation starts a background task.
 */
package com.mivorio.dev232445.app294309;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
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
import android.content.Context;

//--------------------------------------------------------------------------------------------

/**
 * List of podcast episodes with playback, download and sharing controls.
 */
public class Podcast6522 extends SherlockListActivity implements View.OnClickListener {

    //----------------------------------------------------------------------------------------
    //	Private elements
    //----------------------------------------------------------------------------------------

    private final Handler 				handler = new Handler();

    /**
     * Connection objects are handed to bindService and later to unbindService; the same instance
     * must be used for both calls, which is why they are fields created once per activity.
     */
    private ServiceConnection 			audioConnection = new PlaylistServiceConnection2(this);
    private ServiceConnection 			cacheConnection = new CacheServiceConnection3(this);
    private ProgressSpinner 			eventDispatcher = new ProgressSpinner(new PodcastBlinkRunnable(this));

    /**
     * Each receiver field is non-null only while registered: onStart creates and registers it when
     * null, and onStop unregisters it and sets it back to null, so a start after a stop registers
     * a fresh receiver and none is registered twice.
     */
    private AudioCacheServiceReceiver 	cacheReceiver;
    private AudioServiceReceiver 		audioReceiver;
    private SetRingtoneReceiver 		ringtoneReceiver;
    private PlaylistManagerReceiver 	playlistReceiver;

    /**
     * List scroll state from the saved bundle, held from onRestoreInstanceState until onResume
     * applies it and clears it so it is used once.
     */
    private Parcelable 					listState;
    /**
     * The refresh action item, kept only when onCreateOptionsMenu runs with needRefresh set; while
     * it is null, showRefreshIndicator defers its request through refreshPending.
     */
    private MenuItem					refreshItem;

    private TextView 					trackTitleView;
    private ImageView 					albumArtView;

    /**
     * Last text given to setTrackTitle; saved under StatusText and put back on the title view in
     * onCreate after recreation.
     */
    private String 						statusText;

    /**
     * Default play mode, read again from preferences on every onStart.
     */
    private PlayMode 					streamMode = PlayMode.STREAM;

    /**
     * True when the playlist can be expanded, so the refresh menu item is offered; saved with the
     * instance state because onCreate does not recompute it while a manager load is running after
     * recreation.
     */
    private boolean 					needRefresh;
    /**
     * Set when the spinner was requested before the refresh item existed; onCreateOptionsMenu
     * applies it, and it is saved so the request survives recreation.
     */
    private boolean 					refreshPending;
    private boolean 					playlistExpandable;
    private boolean 					configChanging;
    /**
     * The two bind-requested flags stop a second bindService call while a bind is pending; onStop
     * clears each together with its matching bound flag.
     */
    private boolean 					serviceBindRequested = false;
    private boolean 					cacheBindRequested;
    /**
     * Feature switches: shareActionEnabled controls the action-bar share provider,
     * shareMenuEnabled the share context entry, and the other three gate the ringtone,
     * notification and alarm actions in onContextItemSelected.
     */
    private boolean 					shareActionEnabled = false;
    private boolean 					shareMenuEnabled = true;
    private boolean 					ringtoneEnabled = false;
    private boolean 					alarmEnabled = false;
    private boolean 					notificationEnabled = false;
    /**
     * One toast reused by setRepeatMode, so repeated taps replace its text instead of queueing new
     * toasts.
     */
    private Toast 						toast = null;

    //----------------------------------------------------------------------------------------
    //	Member elements
    //----------------------------------------------------------------------------------------

	AudioService					audioService;
    /**
     * Cache service used for download state, saved start positions and cached file paths; when it
     * is null the download and delete actions fall back to intents sent to AudioCacheService, and
     * the context menu offers only the share entry.
     */
    AudioCacheService               cacheService;

	/**
	 * Updated from POSITION_CHANGED broadcasts only while non-null; onStop sets it to null.
	 */
	SeekBar 						seekBar;
	TextView 						currentTimeView;

	/**
	 * Playlist shown by the list; replaced as a whole when the playlist manager broadcasts a
	 * loaded or expanded playlist.
	 */
	Playlist 						playlist;
    /**
     * Item whose track info is being fetched; set before showDialog(3), saved in the bundle as
     * GettingTrackInfo so the lookup can resume after recreation, and cleared in onDestroy or when
     * an asset cannot be opened.
     */
    AudioItem 						pendingItem;

    /**
     * True while the track-info dialog shows; with the info strings and infoScrollY it is saved
     * and restored so dialog 2 can be refilled in onPrepareDialog.
     */
    boolean 						showingTrackInfo;
    boolean 						pendingFlag = false;
	boolean 						serviceBound = false;
    boolean 						cacheBound;

    int 							infoScrollY;
    String 							infoTitle;
    String 							infoAlbum;
    String 							infoArtist;
    String 							infoYear;
    String 							infoShoutcast;
    String 							infoDescription;
    private View 					infoView;
	/**
	 * -1 means the theme is not yet resolved; onCreate asks ThemeHelper once, and onStart and the
	 * share fallbacks reuse the stored id.
	 */
	int 							theme = -1;
	private int 					listOffset;	// Use this value to adjust index of selected track to convert from display index to playlist index.

    /**
     * Metadata task started by onPrepareDialog for dialog 3; onDestroy cancels it.
     */
    TrackInfoTask 					currentTask;
	/**
	 * Cache sync task started when the cache service reports its data loaded; onStop cancels it.
	 */
	PlaylistCacheSyncTask			infoTask;

    CacheStore adapterListener;

    Runnable                        updateRunnable = new PodcastProgressRunnable(this);

    //----------------------------------------------------------------------------------------
	//	Methods
	//----------------------------------------------------------------------------------------

    private String describeItem(AudioItem item) {
        // Builds share text as the listening_to string, the title, an optional parenthesised group
        // of artist, album and formatted date in that order, then the URI. Without a title it
        // falls back to the listening_to string plus the URI, and it stays empty for a null item
        // or one with neither title nor URI. For example title Ep 1, artist Ann and no album or
        // date gives the listening_to text, then Ep 1 (Ann), then the URI.
        String description = "";
        if (item != null) {
            String listening = getString(R.string.listening_to);

            String title = item.getTitle();
            if (title != null && title.length() > 0) {
                description = listening + " " + title;
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getDate();
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // A comma is added only after an earlier part, so no leading comma appears when
                // the artist or album is missing.
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        description += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    description += ")";
                }
                // Separates the title text from the URI that follows.
                if (description.length() > 0) {
                    description += " ";
                }
                description += item.getUri();
            } else {
                String streamUrl = item.getUri();
                if (streamUrl != null && streamUrl.length() > 0) {
                    description = listening + " " + item.getUri();
                }
            }
        }
        return description;
    }

    private void setAsRingtone(int position, int type) {
        // Checks run in a fixed order and the first failing one ends the call with a toast:
        // external storage mounted, a playlist present, the position valid, the item not a live
        // stream, and for the phone ringtone type a phone radio present. Only when all pass is
        // SetRingtoneService started with the item, the playlist folder and the type; its results
        // come back as broadcasts to SetRingtoneReceiver.
        String externalState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalState)) {
            AudioItem item = null;
            if (playlist != null) {
                // An invalid position leaves item null and leads to the could-not-get-item toast.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.getTrackType().isLiveStream()) {
                        // ringtoneTypeName throws for any type other than the three
                        // RingtoneManager types, so callers must pass one of them even on this
                        // failure path.
                        String typeName = ringtoneTypeName(type);
                        Toast.makeText(this
                                , getString(R.string.unable_to_set_live_stream, typeName)
                                , Toast.LENGTH_LONG).show();
                    } else {
                        // A device without a phone radio can not use a ringtone.
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                        // A missing TelephonyManager counts as having a phone, so the request
                        // proceeds; notification and alarm sounds are allowed even without a
                        // radio.
                        boolean noPhone = (telephonyManager != null
                                && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
                        if (noPhone && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this
                                    , R.string.unable_to_set_ringtone_on_wifi
                                    , Toast.LENGTH_LONG).show();
                        } else {
                            // Start set ringtone service.
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            serviceIntent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(this
                            , R.string.error_could_not_get_selected_item
                            , Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this
                        , R.string.error_no_attached_playlist
                        , Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = ringtoneTypeName(type);
            // No external storage is available (such as SD card).
            Toast.makeText(this
                    , getString(R.string.unable_to_set_no_external_storage, typeName)
                    , Toast.LENGTH_LONG).show();
        }
    }

    void restoreListState(ListView listView) {
        // Binds the list to the current playlist: the first call creates the PlaylistAdapter with
        // the cache service as it is at that moment, possibly null, and later calls swap in the
        // new playlist and attach the cache service once it is bound. It then scrolls to the
        // position savePlaybackState stored, or to the top when nothing was stored.
        if (listView != null) {
            ListAdapter adapter = getListAdapter();
            if (adapter == null) {
                adapter = new PlaylistAdapter(this, playlist, cacheService, R.layout.podcast_list_row_podcast6522);
                setListAdapter(adapter);
            } else {
                // The adapter is a PlaylistAdapter because this method is the only place in the
                // activity that sets one.
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                    if (cacheService != null) {
                        playlistAdapter.setStatusSource(cacheService);
                    }
                }
            }
            // Restore the saved list scroll position.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int selectedIndex = preferences.getInt("listIndex", 0);
                int listTop = preferences.getInt("listTop", 0);
                // setSelectionFromTop places row listIndex at listTop pixels from the list's top
                // edge; for example 7 and -20 show row 7 with its first 20 pixels scrolled off.
                getListView().setSelectionFromTop(selectedIndex, listTop);
            }
        }
    }

    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        // Applies the mode to the service and the playlist, then stores its name under REPEAT_MODE
        // in the shared preference file that the repeat button and PlaylistManagerReceiver read
        // back, so the stored value drives both the next cycle step and the mode given to loaded
        // playlists.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the new value is in place before any later click
                // or broadcast reads it.
                editor.commit();
            }
        }
        // A null or empty message, as the options menu passes, changes the mode without a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toastMessage != null && toastMessage.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    void setTrackTitle(String trackTitle) {
        // The view is found lazily, and onStop and playTrack drop the reference, so the next call
        // looks it up again against the current layout.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    final void setCurrentTime(String text) {
        // The view is looked up lazily, as the position receiver does.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /** Returns whether the cached file for the given URI exists. */
    boolean hasCachedFile(String uri) {
        // False without a bound cache service or with an empty URI; otherwise the answer is
        // whether a file exists at the path the service maps the URI to, whatever state the
        // service reports for it.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    private void playTrack(int trackIndex) {
        // Sets the playlist's current index first so the list and the service share the chosen
        // track, then hands the playlist to the service and starts its play action with that
        // index.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        ListAdapter listAdapter = getListAdapter();
        // The row is read from the adapter by the same index; with no service bound or no item
        // there, nothing else happens.
        Object selectedObject = listAdapter.getItem(trackIndex);
        AudioItem selectedItem = (AudioItem) selectedObject;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.prepare();
            audioService.setAutoPlay(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
            if (cacheService != null) {
                // A stored start position resumes the episode where it stopped, for example 90000
                // is sent as SEEK_TO 90000; a negative value leaves the extra out.
                int seekPosition = cacheService.getInt(selectedItem.getUri());
                if (seekPosition >= 0) {
                    intent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", seekPosition);
                }
            }
            startService(intent);
            trackTitleView = null;
            // Binding with the play intent attaches the activity to the service it just started;
            // serviceBindRequested keeps bindAudioService from binding a second time while this
            // bind is pending.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /** Hands the given playlist to the audio service, keeping the service's current track. */
    void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens until the audio service is bound. If the service has no playlist, or
        // holds this activity's own playlist object, the new playlist is handed over with its own
        // current index; the playback state is copied only when the service already has a
        // playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (servicePlaylist != playlist) {
                    // A different playlist in the service that does not match the new one is left
                    // there untouched.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only if it still points at the item the
                    // service reports as current; otherwise that item is looked up in the new
                    // playlist, first by identity and then by URI. For example service index -1
                    // with the current item at position 5 of the new list makes 5 the new current
                    // index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // When nothing matches, the new playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.setPlaybackState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.prepare();
        }
    }

    private String ringtoneTypeName(int type) {
        // Maps a RingtoneManager type to the display name used in the failure toasts.
        String typeName;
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

    final void expandPlaylist() {
        // Asks Podcast6522_PlaylistManager to build the full playlist and save it afterwards; the
        // result arrives as a PLAYLIST_EXPANDED broadcast, or as an ERROR broadcast with status
        // ERROR_EXPANDING, and either one hides the spinner started here.
        Intent intent = new Intent(
                "com.mivorio.dev232445.app294309.Podcast6522.PlaylistManager.action.EXPAND"
                , null
                , this, Podcast6522_PlaylistManager.class
        );
        // The builder gets no resource arrays here, only name, modes and item class; the array ids
        // travel separately as extras.
        Playlist playlist = new PlaylistBuilder(this)
                .setName("Podcast6522/podcast_playlist_294309_232445_6522")
                .setExpandMode(ExpandMode.MANUAL)
                .setPlayOrder(getPlaybackOrder())
                .setRepeatMode(RepeatMode.OFF)
                .setItemClass("com.mivorio.dev232445.app294309.Podcast6522_Episode")
                .build();
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST", playlist);
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast6522_track_files);
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast6522_track_titles);
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast6522_track_descriptions);
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast6522_track_types);
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", "Podcast6522_playlist.json");
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshIndicator();
        } else {
            // Without a playlist to send, the list is rebound to the playlist the activity already
            // holds.
            Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
            restoreListState(getListView());
        }
    }

    final PlayOrder getPlaybackOrder() {
        // Supplies the play order given to playlists built in onCreate and expandPlaylist and to
        // playlists delivered by the manager.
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

    private void savePlaybackState() {
        // Save the list scroll position and the playback state.
        int listIndex = getListView().getFirstVisiblePosition();
        // Captures the first visible row and its top offset in pixels, which is negative when that
        // row is partly scrolled off; restoreListState passes both to setSelectionFromTop. The
        // playlist's state name and current index are stored alongside when a playlist exists.
        View listView0 = getListView().getChildAt(0);
        // An empty list has no child 0, so the offset defaults to 0.
        int listTop = (listView0 == null ? 0 : listView0.getTop());

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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

    final boolean isPlaylistActive() {
        // True only when the audio service is bound and holds a playlist that matches this
        // activity's; the transport buttons use it to choose between commanding the service and
        // moving the local selection, and AudioServiceReceiver ignores broadcasts while it is
        // false.
        boolean playlistActive = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            playlistActive = playlist.matches(servicePlaylist);
        }
        return playlistActive;
    }

    private Intent createShareIntent() {
        // Text comes from the first source that yields any: the service's now-playing text plus
        // its current URI while it is active, otherwise the activity playlist's current item
        // through describeItem, otherwise the listening_to string with the theme name.
        String status = "";
        if (audioService != null && audioService.isActive()) {
            String trackTitle = audioService.getNowPlayingText();
            // The no_track placeholder is excluded so the shared text never names it as the track
            // being heard.
            if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                status = getString(R.string.listening_to) + " " + trackTitle;
            }
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
                if (status.length() > 0) {
                    status += " ";
                }
                status += currentItem.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem currentItem = playlist.getCurrentItem();
            status = describeItem(currentItem);
        }
        if (status.length() == 0) {
            String themeName = ThemeHelper.getThemeName(this, theme);
            status = getString(R.string.listening_to) + " " + themeName;
        }

        // Populate the share intent with the current content (to be shared).
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, status);
        return shareIntent;
    }

    private void showRefreshIndicator() {
        // With the menu item present the spinner replaces its icon now; otherwise refreshPending
        // records the request so onCreateOptionsMenu can apply it once the item exists.
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    final void hideRefreshIndicator() {
        // Clearing refreshPending even without a menu item cancels a deferred spinner request.
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        refreshPending = false;
    }

    final void savePlaylist() {
        // Save the expanded playlist.
        Intent intent = new Intent(
                "com.mivorio.dev232445.app294309.Podcast6522.PlaylistManager.action.SAVE"
                , null
                , this, Podcast6522_PlaylistManager.class
        );
        // Writes the activity's current playlist to the same file that onCreate's LOAD request
        // reads.
        intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", "Podcast6522_playlist.json");
        intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST", playlist);
        startService(intent);
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        // From API 33 a receiver can be registered with RECEIVER_NOT_EXPORTED, which keeps
        // broadcasts from other apps from reaching it; older releases lack the flag and use the
        // plain call.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, intentFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }
    }

    final void bindAudioService() {
        // Does nothing while bound or while a bind is pending, so onStart and
        // AudioCacheServiceReceiver can both call it without binding twice. The PLAYER_TYPE extra
        // matches the one the play button and the download receiver send.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev232445.app294309.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
    }

    //----------------------------------------------------------------------------------------
    //	Public methods
    //----------------------------------------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The tracker sees the back press before the default handling finishes the activity.
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
	}

    /** Click handler for onscreen transport controls. */
	@Override
	public void onClick(View view) {
		// Handles the transport buttons and the shuffle and repeat indicators by view id; other
		// ids are ignored.
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// The service is given this activity's playlist before the play intent, so the
					// play button takes over from whatever playlist the service held.
					audioService.setPlaylist(playlist);
					audioService.prepare();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Playback starts at the playlist's current index, or at index 0 when there is
					// no playlist.
					int firstTrack = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", firstTrack);
					intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
					startService(intent);
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				// When the service is playing this playlist the command goes to it; otherwise only
				// the local current index moves and the list is redrawn to show the new selection.
				boolean playlistActive = isPlaylistActive();
				if (playlistActive) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						// Update the visual appearance of the selected row.
						BaseAdapter playlistAdapter = (BaseAdapter) getListAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				// Skip to next track
				boolean playlistActive = isPlaylistActive();
				if (playlistActive) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(ExpandMode.MANUAL);
						// Update the visual appearance of the selected row.
						BaseAdapter playlistAdapter = (BaseAdapter) getListAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle_box) {
				PlayOrder newOrder = (getPlaybackOrder() == PlayOrder.SEQUENTIAL
						? PlayOrder.SHUFFLE
						: PlayOrder.SEQUENTIAL);
			} else if (viewId == R.id.indicator_repeat_box) {
				// The current mode is read from the stored preference and stepped OFF to ONE_TRACK
				// to ALL_TRACKS and back to OFF, with a toast for each step; RepeatMode.valueOf
				// throws IllegalArgumentException if the stored name is not one of its constants.
				RepeatMode newMode = RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
				switch (newMode) {
					case OFF:
						newMode = RepeatMode.ONE_TRACK;
						setRepeatMode(newMode, "Repeating current song.");
						break;
					case ONE_TRACK:
						newMode = RepeatMode.ALL_TRACKS;
						setRepeatMode(newMode, "Repeating all songs.");
						break;
					case ALL_TRACKS:
						newMode = RepeatMode.OFF;
						setRepeatMode(newMode, "Repeat is off.");
						break;
					default:
						break;
				}
			}
		}
	}

    @Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled;
		// Item ids are row display positions set in onCreateContextMenu, and adding listOffset
		// turns them into playlist indexes; the group id selects the action. For example a long
		// press on row 3 with offset 0 followed by the Download entry arrives as group 12, id 3,
		// and downloads playlist item 3.
		int id = item.getItemId();
		// An item without an id is not one of the row entries and goes to the default handling.
		if (id != -1) {
			int position = id;
			position += listOffset;
			int group = item.getGroupId();
			switch (group) {
				case 4:
					if (shareMenuEnabled) {
						// Populate the share intent with the selected track.
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem selected = playlist.getItem(position);
							if (selected != null) {
								String status = describeItem(selected);
								// A selected item with neither title nor URI is shared as the
								// listening_to text with the theme name.
								if (status.length() == 0) {
									String themeName = ThemeHelper.getThemeName(this, theme);
									status = getString(R.string.listening_to) + " " + themeName;
								}
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, status);
							} else {
								Toast.makeText(this
										, R.string.error_could_not_get_selected_item
										, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this
									, R.string.error_no_attached_playlist
									, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case 1:
					if (ringtoneEnabled) {
						// Set selected track as phone ringtone.
						setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case 2:
					if (notificationEnabled) {
						// Set selected track as notification ringtone.
						setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case 3:
					if (alarmEnabled) {
						// Set selected track as alarm ringtone.
						setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					}
					break;
				case 6:
					// Show selected track info window.
					if (playlist != null) {
						AudioItem selected = playlist.getItem(position);
						if (selected != null) {
							selected.getTrackType().isLiveStream();
							// Stored before showDialog(3) because onPrepareDialog for that dialog
							// reads it to start the metadata lookup.
							pendingItem = selected;
							showDialog(3);
						}
					}
					break;

				// Cache menu handling.

                case 15:
                    // Play current selected track.
                    playTrack(position);
                    break;
                // Stream takes the same playTrack path as play.
                case 14:
                    // Stream current selected track.
                    playTrack(position);
                    break;

                case 16:
                    // Pause streaming or playback.
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean activePlaylist = playlist.matches(servicePlaylist);
                        // Pause and stop act only when the row is the current track of this
                        // playlist in the service; on any other row they do nothing.
                        boolean activeTrack = activePlaylist && playlist.isCurrentIndex(position);
                        if (activeTrack) {
                            audioService.prepare();
                            audioService.setAutoPlay(true);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    // Stop current selected track.
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean activePlaylist = playlist.matches(servicePlaylist);
                        boolean activeTrack = activePlaylist && playlist.isCurrentIndex(position);
                        if (activeTrack) {
                            audioService.prepare();
                            audioService.setAutoPlay(true);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18:
                    // Rewind the selected track, even if it is not playing.
                    if (audioService != null && playlist != null) {
                        // updated records whether a start position was reset so the row is
                        // redrawn; with no cache service and an inactive row nothing changes.
                        boolean updated = false;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean activePlaylist = playlist.matches(servicePlaylist);
                        boolean activeTrack = activePlaylist && playlist.isCurrentIndex(position);
                        if (activeTrack) {
                            audioService.prepare();
                            audioService.setAutoPlay(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                // The cached start position is zeroed as well, otherwise a later
                                // playTrack would read it and send it as SEEK_TO, resuming
                                // mid-episode.
                                cacheService.putInt(playlist.getUri(position), 0);
                            }
                            updated = true;
                        } else if (cacheService != null) {
                            // Reset the cached start position of the track.
                            cacheService.putInt(playlist.getUri(position), 0);
                            updated = true;
                        }
                        // Update the visual appearance of the selected row.
                        if (updated) {
                            BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
                            if (baseAdapter != null) {
                                baseAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 11:
                    // Download and play selected track.
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        // Live streams and items not marked downloadable are skipped. With a bound
                        // cache service the download is requested directly; otherwise a DOWNLOAD
                        // intent starts the service, and its AUTOPLAY extra is what
                        // AudioCacheServiceReceiver checks when the finished-download broadcast
                        // arrives.
                        if (selected != null && selected.isDownloadable() && !selected.getTrackType().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selected.getUri(), false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", selected.getUri());
                                intent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 12:
                    // Download selected track.
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        // Same as download-and-play but with autoplay off, so the
                        // finished-download broadcast does not start playback.
                        if (selected != null && selected.isDownloadable() && !selected.getTrackType().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selected.getUri(), false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", selected.getUri());
                                intent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel downloading selected track.
                    if (playlist != null && cacheService != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            cacheService.cancelDownload(selected.getUri());
                        }
                    }
                    break;
                case 19:
                    // Delete selected cached track.
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            // Deleting goes through the bound service when there is one, or else
                            // through a DELETE intent to the cache service.
                            if (cacheService != null) {
                                cacheService.deleteItem(selected.getUri());
                            } else {
                                // Remove track from cache.
                                Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this, AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", selected.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the default result directly without setting handled.
                    return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout is set before any view lookup below.
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_list);

        // Determine the theme.
        if (theme == -1)     theme = ThemeHelper.getThemeId(this);

        // The action bar is themed and its home button disabled before the list is set up.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ThemeHelper.setHomeEnabled(actionBar, false);
            ThemeHelper.applyActionBarTheme(actionBar, theme);
        }

        // Make sure the list is instantiated.
        ListView listView = getListView();

        // Define list view context menu.
        registerForContextMenu(listView);

        // Translucent background behind the list.
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(2134061875);
        }

        // Restore saved instance state.
        boolean isPendingInfo = false;
        // Instance state is read before the playlist decision below, because the saved info flags
        // change the cache max age and the saved expandable flags stand in for recomputing them
        // while a load is running.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            isPendingInfo = (pendingItem != null || showingTrackInfo);
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText =  savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Load or create the playlist.
        if (Podcast6522_PlaylistManager.isLoading(this)) {
            // A load started before recreation is still running, so no new request is sent and its
            // broadcast will deliver the playlist; only on a fresh start are the expandable flags
            // computed here, since no bundle holds them.
            if (savedInstanceState == null) {
                // Update the playlist expandable flag.
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast6522_track_types, R.array.Podcast6522_track_files);
                needRefresh = playlistExpandable;
            }
            // The spinner is shown only if the running job is an expansion.
            boolean playlistLoading = Podcast6522_PlaylistManager.isExpanding(this);
            if (playlistLoading) {
                showRefreshIndicator();
            }
        } else {
            // Playlist.isExpandable decides from the track types and files arrays whether the
            // manager has to build the playlist; in that case the manager is asked to load the
            // saved JSON copy, and a PLAYLIST_NOT_LOADED answer makes PlaylistManagerReceiver call
            // expandPlaylist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast6522_track_types, R.array.Podcast6522_track_files);
            if (playlistExpandable) {
                // Have the playlist manager try to restore a saved playlist.
                needRefresh = true;
                // Only reload if older than 24 hours, unless track info is being shown.
                long cacheMaxAge = (!showingTrackInfo && !isPendingInfo ? 86400000L : 0L);
                Intent intent = new Intent("com.mivorio.dev232445.app294309.Podcast6522.PlaylistManager.action.LOAD", null, this, Podcast6522_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", "Podcast6522_playlist.json");
                intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheMaxAge);
                startService(intent);
            } else {
                // Create playlist from within the activity.
                PlaylistBuilder builder = new PlaylistBuilder(this)
                        .setName("Podcast6522/podcast_playlist_294309_232445_6522")
                        .setResources(this
                                , R.array.Podcast6522_track_files
                                , R.array.Podcast6522_track_titles
                                , R.array.Podcast6522_track_descriptions
                                , R.array.Podcast6522_track_types
                        )
                        .setExpandMode(ExpandMode.MANUAL)
                        .setPlayOrder(getPlaybackOrder())
                        .setRepeatMode(RepeatMode.OFF)
                        .setItemClass("com.mivorio.dev232445.app294309.Podcast6522_Episode");
                // A playlist built from resources is complete at once, so the list is bound
                // immediately without waiting for a broadcast.
                playlist = builder.build();
                restoreListState(listView);
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityTracker.onCreate(this, (LinearLayout) this.findViewById(R.id.contentLayout));
        AnalyticsHelper.init(this);
    }
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
        // The menu info is that of the long-pressed list row, since the list view is the only view
        // registered for a context menu here. Each entry uses its action code as group id and the
        // row's display position as item id, which onContextItemSelected turns back into a
        // playlist index by adding listOffset.
        AdapterView.AdapterContextMenuInfo adapterContext = (AdapterView.AdapterContextMenuInfo) menuInfo;

        int position = adapterContext.position;
        position += listOffset;

        // Rows whose index is not valid get no entries at all, not even share.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                String menuTitle = item.getTitle();
                menu.setHeaderTitle(menuTitle);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                // Items that are downloadable, remote and not yet cached get download, cancel,
                // stream, pause, stop and rewind choices driven by the cache state; every other
                // item gets play, pause, stop, rewind and delete choices driven by the playback
                // state. Without a bound cache service neither group is offered.
                if ((item != null) && item.isDownloadable() && !item.isLocalFile() && !cacheService.isLoaded(item.getUri())) {
                    String trackUri = item.getUri();
                    CacheState cacheState = (cacheService != null
                            ? cacheService.getState(trackUri)
                            : null);
                    // Download is offered unless the track is queued, downloading, downloaded or
                    // playing, and download-and-play also requires that it is not streaming; for
                    // example a STREAMING track offers Download but not Download and play.
                    boolean canDownload = (cacheService != null
                            && cacheState != CacheState.QUEUED
                            && cacheState != CacheState.DOWNLOADING
                            && cacheState != CacheState.DOWNLOADED
                            && cacheState != CacheState.PLAYING);
                    if (canDownload) {
                        if (cacheService.getState(item.getUri()) != CacheState.STREAMING) {
                            menu.add(11, adapterContext.position, Menu.NONE, R.string.podcast_context_menu_download_and_play);
                        }
                        menu.add(12, adapterContext.position, Menu.NONE, R.string.podcast_context_menu_download);
                    }

                    String downloadUri = item.getUri();
                    boolean isDownloading = (cacheService != null
                            && cacheService.getState(downloadUri) == CacheState.DOWNLOADING);
                    if (isDownloading) {
                        menu.add(13, adapterContext.position, Menu.NONE, R.string.podcast_context_menu_cancel_download);
                    }

                    String streamUri = item.getUri();
                    CacheState streamState = (cacheService != null
                            ? cacheService.getState(streamUri)
                            : null);
                    // Stream is offered in the same states as download except that a queued track
                    // can still be streamed and a streaming one cannot.
                    boolean canStream = (cacheService != null
                            && streamState != CacheState.STREAMING
                            && streamState != CacheState.DOWNLOADING
                            && streamState != CacheState.DOWNLOADED
                            && streamState != CacheState.PLAYING);
                    if (canStream) {
                        menu.add(14, adapterContext.position, Menu.NONE, R.string.podcast_context_menu_stream);
                    }

                    // The row is active only if the service holds this playlist and the row is its
                    // current index. Pause needs the service playing, stop and rewind need it
                    // playing or paused, and rewind also needs a position above 0; for inactive
                    // rows rewind appears when the cache holds a start position above 0.
                    boolean playlistActive = (audioService != null)
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (playlistActive && audioService.isPlaying()) {
                        // Show pause menu item.
                        menu.add(16, adapterContext.position, Menu.NONE, R.string.podcast_context_menu_pause);
                    }
                    if (playlistActive && (audioService.isPlaying() || audioService.isPaused())) {
                        // Show stop menu item.
                        menu.add(17, adapterContext.position, Menu.NONE, R.string.podcast_context_menu_stop);
                        // Show rewind menu item.
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, adapterContext.position, Menu.NONE, R.string.podcast_context_menu_rewind);
                        }
                    } else {
                        if (cacheService.getInt(item.getUri()) > 0) {
                            menu.add(18, adapterContext.position, Menu.NONE, R.string.podcast_context_menu_rewind);
                        }
                    }
                } else {
                    // Show play menu item if track is not playing.
                    boolean playlistActive = (audioService != null)
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    // Here the playlist's own state is used: play is hidden only for the active
                    // row while Playing, pause shows while Playing or Preparing, and stop shows in
                    // any state except Stopped.
                    PlaybackState currentState = playlist.getState();
                    if (!playlistActive || currentState != PlaybackState.Playing) {
                        menu.add(15, adapterContext.position, Menu.NONE, R.string.podcast_context_menu_play);
                    }

                    if (playlistActive) {
                        boolean isPlaying = (currentState == PlaybackState.Playing
                                || currentState == PlaybackState.Preparing);
                        if (isPlaying) {
                            menu.add(16, adapterContext.position, Menu.NONE, R.string.podcast_context_menu_pause);
                        }
                        if (currentState != PlaybackState.Stopped) {
                            menu.add(17, adapterContext.position, Menu.NONE, R.string.podcast_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, adapterContext.position, Menu.NONE, R.string.podcast_context_menu_rewind);
                        }
                    } else {
                        if (cacheService.getInt(item.getUri()) > 0) {
                            menu.add(18, adapterContext.position, Menu.NONE, R.string.podcast_context_menu_rewind);
                        }
                    }

                    // Delete is offered only for items the cache reports as loaded.
                    if ((item != null) && cacheService.isLoaded(item.getUri())) {
                        menu.add(19, adapterContext.position, Menu.NONE, R.string.podcast_context_menu_delete);
                    }
                }
            }
            if (shareMenuEnabled) {
                // Add share track menu item.
                menu.add(4, adapterContext.position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialogs are created once per id and reused, and onPrepareDialog fills them on each show.
		// Id 2 is the track-info dialog whose inflated view is kept in infoView for that refill,
		// and id 3 is the indeterminate progress dialog shown while metadata is fetched, with a
		// cancel listener bound to this activity.
		Dialog dialog = null;
		switch (id) {
			case 0:
				dialog = DialogFactory.create(this);
				break;
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				infoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(infoView)
						.setPositiveButton(R.string.ok, new DialogOkListener(this))
						.setOnCancelListener(new DialogCancelListener(this))
						.create();
				}
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				String message = getString(R.string.getting_track_info); 
				progressDialog.setMessage(message);
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new TaskCancelListener(this));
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

		// Add optional share action and set share menu item provider to update the share intent.
		if (shareActionEnabled) {
			com.actionbarsherlock.view.MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				// The provider gets the share text as it stands when the menu is built.
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
				shareActionProvider.setHistoryFileName("share_history.xml");
				shareActionProvider.setIntent(createShareIntent());
			}
		} else {
			// Remove the share menu item if it is not to be shown.
			menu.removeItem(R.id.share);
		}

		ThemeHelper.applyMenuTheme(menuInflater, menu, true);

        // The refresh item is kept only for expandable playlists; its reference lets the spinner
        // be set on it, and a spinner requested earlier is applied now.
        if (needRefresh) {
            refreshItem = (MenuItem) menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshIndicator();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
        ActivityTracker.onDestroy(this);
		super.onDestroy();
		
		AudioService audioService = this.audioService;
		// A running metadata task is cancelled so its result is not delivered after the activity
		// is gone.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		this.audioService = null;
		// The drawables are taken off the album art view so it no longer refers to them after
		// destruction.
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The display position is turned into a playlist index, and a negative result opens
		// nothing. CLEAR_TOP brings an episode activity already in the task to the top, closing
		// any activities above it, instead of stacking another.
		int trackIndex = position + listOffset;
		if (trackIndex >= 0) {
        	// Start episode activity and pass extras.
        	Intent intent = new Intent(this, Podcast6522_Episode.class);
        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	intent.putExtra("TRACK_INDEX", trackIndex);
			intent.putExtra("PLAYLIST", playlist);
        	startActivity(intent);
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items return true; anything left unhandled goes to ThemeHelper and then to the
		// default handler.
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				handled = true;
				break;
			case R.id.refresh:
                // Save the playlist scroll position, then refresh the playlist.
                savePlaybackState();
				expandPlaylist();
                handled = true;
                break;
			case R.id.share:
				startActivity(createShareIntent());
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				PlayOrder order = PlayOrder.SHUFFLE;
				break;
			case R.id.shuffle_mode_off:
				order = PlayOrder.SEQUENTIAL;
				break;
			case R.id.repeat_mode_off:
				// Repeat choices need a playlist; without one they stay unhandled and fall through
				// to the other handlers.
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
				// The episode screen opens only when the service holds this playlist and a current
				// track exists, the same condition under which onPrepareOptionsMenu shows this
				// item.
				if (playlist != null && audioService != null) {
					boolean playlistActive = playlist.matches(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();
					if (playlistActive && currentIndex != -1) {
						// Start episode activity for current track.
						Intent intent = new Intent(this, Podcast6522_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentIndex);
						intent.putExtra("PLAYLIST", playlist);
						startActivity(intent);
					} else {
						Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			default:
				break;
		}
		return handled || ThemeHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
        ActivityTracker.pauseSession();
        ActivityTracker.onPause(this);
		super.onPause();
		
		// The scroll position is stored on every pause so restoreListState can bring it back after
		// a later load or recreation.
		savePlaybackState();

		// Reset device change flag (set by onRetainNonConfigurationInstance).
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is refilled from the info fields on every show, including after recreation;
		// each optional field hides its heading, divider and text when empty rather than showing a
		// blank row.
		if (id == 2) {
			if (showingTrackInfo && infoView != null) {
				TextView title = (TextView) infoView.findViewById(R.id.title_text);
				if (title != null) {
					// A missing title shows the no_title text instead of an empty line.
					if (infoTitle != null && infoTitle.length() > 0) {
						title.setText(infoTitle);
					} else {
						title.setText(getString(R.string.no_title));
					}
				}
				
				View artistHeading = infoView.findViewById(R.id.artist_heading);
				View artistLine = infoView.findViewById(R.id.artist_line);
				TextView artist = (TextView) infoView.findViewById(R.id.artist_text);
				if (infoArtist != null && infoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artist != null) {
						artist.setText(infoArtist);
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
				
				View albumHeading = infoView.findViewById(R.id.album_heading);
				View albumLine = infoView.findViewById(R.id.album_line);
				TextView album = (TextView) infoView.findViewById(R.id.album_text);
				if (infoAlbum != null && infoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (album != null) {
						album.setText(infoAlbum);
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

				View yearHeading = infoView.findViewById(R.id.year_heading);
				View yearLine = infoView.findViewById(R.id.year_line);
				TextView year = (TextView) infoView.findViewById(R.id.year_text);
				if (infoYear != null && infoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (year != null) {
						year.setText(infoYear);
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

				View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView) infoView.findViewById(R.id.shoutcast_text);
				if (infoShoutcast != null && infoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcast != null) {
						shoutcast.setText(infoShoutcast);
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

				View descriptionHeading = infoView.findViewById(R.id.description_heading);
				View descriptionLine = infoView.findViewById(R.id.description_line);
				TextView description = (TextView) infoView.findViewById(R.id.description_text);
				if (infoDescription != null && infoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (description != null) {
						description.setText(infoDescription);
						description.setVisibility(View.VISIBLE);
						
						ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll restore is posted to the scroll view so it runs after
							// this method returns and the new text has been set.
							scrollView.post(new ScrollToRunnable(this, scrollView));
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
		} else if (id == 3) {
			// Dialog 3 starts the lookup that fits the pending item: remote stream metadata for
			// live streams, an asset descriptor for packaged files, and a URI read for everything
			// else. Each task is kept in currentTask so onDestroy can cancel it.
			AudioItem dummy = pendingItem;
			if (dummy != null) {
                if (dummy.getTrackType().isLiveStream()) {
				    // Use AsyncTask to get stream metadata.
                    pendingItem = dummy;

                    StreamInfoLoadCallback callback = new StreamInfoLoadCallback(this, dummy);
                    RemoteTrackInfoTask executor = new RemoteTrackInfoTask(callback);
                    this.currentTask = executor;
                    executor.execute(new String[]{dummy.getUri()});
                } else {
                    pendingItem = dummy;

                    // Use AsyncTask to get file metadata.
                    TrackInfoLoadCallback callback = new TrackInfoLoadCallback(this, dummy);
                    if (dummy.isAsset()) {
                        // Load information from asset filename.
                        MetadataTask executor = new MetadataTask(callback);
                        this.currentTask = executor;

                        try {
                            String filename = dummy.getUri();
                            String baseFolder = (playlist != null ? playlist.getFolder() : null);
                            // Asset paths are relative to the playlist folder; for example folder
                            // podcasts and URI ep1.mp3 open podcasts/ep1.mp3, and an empty or
                            // missing folder uses the URI as it is.
                            if (baseFolder != null && !"".equals(baseFolder)) {
                                // Append track path with base folder name.
                                filename = baseFolder + "/" + filename;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(filename);
                            executor.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new ShowInfoRunnable(this, dummy));
                            }
                        }
                    } else {
                        // Load information from file URI.
                        MetadataLoadTask executor = new MetadataLoadTask(callback);
                        this.currentTask = executor;
                        executor.execute(new String[]{dummy.getUri()});
                    }
                }
			} else {
				// With no pending item the failure runnable is posted instead, again to run after
				// this method returns.
				if (handler != null) {
					handler.post(new UnableToLoadTrackRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each menu display, so the go-to item follows the service's current playlist
        // and index.
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean activePlaylist = playlist.matches(servicePlaylist);
                int currentIndex = playlist.getCurrentIndex();
                boolean visibility = (activePlaylist && currentIndex != -1);
                gotoItem.setVisible(visibility);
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
		// The list state is only stored here; onResume applies it and then clears it.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
        if (listState != null) {
            // Restore the list position (applies if orientation change occurred).
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
		ActivityTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Flag a configuration change; reset in onPause().
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The list state is stored under listState and read back by onRestoreInstanceState.
		listState = getListView().onSaveInstanceState();
		
		savedInstanceState.putParcelable("listState", listState);

		if (pendingItem != null) {
			// Track information was still being retrieved.
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is measured only while the dialog shows; otherwise no offset is
		// written and onCreate falls back to 0.
		if (showingTrackInfo && infoView != null) {
			// Save the position of the track information scroll panel.
			View scrollPanel = infoView.findViewById(R.id.scrollview);
			if (scrollPanel != null) {
				infoScrollY = scrollPanel.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		// Each key here is read back in onCreate under the same name, so the two sets of names
		// must stay in step.
		savedInstanceState.putString("TrackInfoTitle", infoTitle);
		savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
		savedInstanceState.putString("TrackInfoArtist", infoArtist);
		savedInstanceState.putString("TrackInfoYear", infoYear);
		savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", infoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
	}

    /** Called when the Activity is made visible. */
	@Override
	protected void onStart() {
		super.onStart();
		
        ActivityTracker.onStart();

        // Set the theme in case it changed while the activity was stopped.
        ThemeHelper.applyActionBarTheme(getSupportActionBar(), theme);

        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        // Both services are bound on every start and unbound in onStop.
        bindAudioService();

		// The cache bind has its own pending flag with the same role as serviceBindRequested.
		if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(intent, cacheConnection, BIND_AUTO_CREATE);
		}

	    if (cacheReceiver == null) {
	        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE");
	        intentFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE");
	        intentFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED");
	        intentFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED");
	        intentFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        cacheReceiver = new AudioCacheServiceReceiver(this);
	        if (cacheReceiver != null) {
	            registerAppReceiver(cacheReceiver, intentFilter);
	        }
	    }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev232445.app294309.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver(this);
            if (audioReceiver != null) {
                registerAppReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev232445.app294309.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerAppReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev232445.app294309.Podcast6522.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev232445.app294309.Podcast6522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev232445.app294309.Podcast6522.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev232445.app294309.Podcast6522.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev232445.app294309.Podcast6522.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, intentFilter);
            }
        }
    }
	
	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved on stop only when it came from the manager and no save is already
		// running.
		if (playlistExpandable && !Podcast6522_PlaylistManager.isSaving(this)) {
			// Save the latest version of the playlist.
			savePlaylist();
		}

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		// Unbinding clears both the bound and pending flags so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
            serviceBindRequested = false;
		}

		// Detach cache listener.
		PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();
		// The adapter drops the cache service as its status source before the service is unbound,
		// so it holds no reference to it afterwards.
		if (listAdapter != null) {
			listAdapter.setStatusSource((CacheStore) null);
		}

		// Unbind from cache service.
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
            cacheBindRequested = false;
		}
		
		// Unregister broadcast receivers.
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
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

        // View references are dropped and looked up again after the next start.
        trackTitleView = null;

		seekBar = null;

		// Hide the refresh indicator.
		hideRefreshIndicator();

        ActivityTracker.onStop();
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService audioService = this.audioService;
	}

	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
	    /**
	     * Reacts to cache broadcasts: status changes redraw the rows, finished or already-cached
	     * downloads can start playback, deletions show a toast, and a loaded cache starts a sync
	     * task. CANCELLED and ERROR are in the filter but change nothing here.
	     */
	    final Podcast6522 activity;
	    public AudioCacheServiceReceiver(Podcast6522 activity) {
	        super();
	        this.activity = activity;
	    }
		@Override
	    public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
	        if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
	            // Update the play/download/stream icon for a track.
	            BaseAdapter baseAdapter = (BaseAdapter) activity.getListAdapter();
	            if (baseAdapter != null) {
	                baseAdapter.notifyDataSetChanged();
	            }
	        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action)
	            || "com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
	            // Track was downloaded; play it if requested.
	            String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	            // A download starts playback only for a URI in this playlist with AUTOPLAY set;
	            // the service gets this playlist first, and the play intent carries the index
	            // found by URI.
	            if (uri != null && uri.length() > 0) {
	                int index = -1;
	                if (activity.playlist != null) {
	                    index = activity.playlist.indexOfUri(uri);
	                }
	                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
	                if (index != -1 && autoplay) {
	                    if (activity.audioService != null) {
	                        activity.audioService.setPlaylist(activity.playlist);
	                        activity.audioService.prepare();
	                        activity.audioService.setAutoPlay(true);
	                    }

	                    Intent playIntent = new Intent(
	                            "com.mivorio.dev232445.app294309.audio.action.PLAY"
	                            , null
	                            , activity, AudioService.class
	                    );
	                    playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", index); 
	                    playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
	                    activity.startService(playIntent);

	                    // Binds in case the activity is not yet bound; bindAudioService ignores
	                    // the call otherwise.
	                    activity.bindAudioService();
	                }
	            }
	        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
	            String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	            if (uri != null && uri.length() > 0) {
	                int index = -1;
	                if (activity.playlist != null) {
	                    index = activity.playlist.indexOfUri(uri);
	                }
	                // Deletions of URIs outside this playlist are ignored.
	                if (index != -1) {
	                    Toast.makeText(activity, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
	                }
	            }            
	        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
	        	// Sync the playlist with the loaded cache information.
	            String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
	            // Only the cache file named for this podcast starts a sync; the task is stored in
	            // infoTask so onStop can cancel it.
	            boolean isCompatibleCache = (filename != null && filename.equals("Podcast6522_cache.dat"));
	            if (isCompatibleCache) {
	                activity.infoTask = new PlaylistCacheSyncTask(activity);
	                if (activity.infoTask != null) {
	                	activity.infoTask.execute(new Void[0]);
	                }
                
	                // Update the play/download/stream icon for a track.
	                BaseAdapter baseAdapter = (BaseAdapter) activity.getListAdapter();
	                if (baseAdapter != null) {
	                    baseAdapter.notifyDataSetChanged();
	                }
	            }
	        }
	    }
	}

	public static class AudioServiceReceiver extends BroadcastReceiver {
	    /**
	     * Filters audio-service broadcasts through isPlaylistActive, so events about another
	     * playlist change nothing here. NOW_PLAYING_TEXT_CHANGED and TRACK_CHANGED are in the
	     * filter but have no branch.
	     */
	    final Podcast6522 activity;

	    public AudioServiceReceiver(Podcast6522 activity) {
	        super();
	        this.activity = activity;
	    }

		@Override
		public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
	        if (activity.isPlaylistActive()) {
		        if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
		            String stateName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
	                int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
		    		BaseAdapter playlistAdapter = (BaseAdapter) activity.getListAdapter();
		    		if (playlistAdapter != null) {
		    			playlistAdapter.notifyDataSetChanged();
		    		}
	            } else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
	            	// Position updates are shown only while a seek bar is attached; the position
	            	// is in milliseconds and also drives the current-time text.
	            	if (activity.seekBar != null) {
				        int seekPosition = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
	            		activity.seekBar.setProgress(seekPosition);
	                    if (activity.currentTimeView == null) {
	                        activity.currentTimeView = (TextView) activity.findViewById(R.id.time_current);
	                    }
	                    if (activity.currentTimeView != null) {
	                        activity.currentTimeView.setText(FormatUtils.formatDurationMillis(seekPosition));
	                    }
	            	}
	            } else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
	                // An error message replaces the track title and so becomes the saved
	                // StatusText.
	                String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
	                if (errorMessage != null) {
	                    activity.setTrackTitle(errorMessage);
	                }
		        }
	        }
	    }
	}

	public static class PlaylistManagerReceiver extends BroadcastReceiver {
	    /**
	     * Applies the manager's results: a loaded or expanded playlist replaces the activity's, a
	     * failed load starts an expansion, a save needs no action, and an expansion error stops
	     * the spinner.
	     */
	    final Podcast6522 activity;
	    public PlaylistManagerReceiver(Podcast6522 activity) {
	        super();
	        this.activity = activity;
	    }
		@Override
	    public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
	        if ("com.mivorio.dev232445.app294309.Podcast6522.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	            // Computed before the playlist is replaced, so it tells whether the service had no
	            // playlist or was using the old one.
	            boolean playlistActive = (activity.audioService != null
	                    && (activity.audioService.getPlaylist() == null
	                    || activity.audioService.getPlaylist().matches(activity.playlist)));

	            // Loaded playlists always start with the user's repeat mode and the current play order, whatever
	            // was saved in them.
	            RepeatMode repeatMode = RepeatMode.valueOf(context.getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
	            PlayOrder playOrder = activity.getPlaybackOrder();
	            Playlist resultPlaylist = (Playlist) intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
	            if (resultPlaylist != null) {
	                activity.playlist = resultPlaylist;
	                // The playlist takes the stored repeat mode and the play order before it is
	                // synced into the service and bound to the list, so both see the same
	                // settings.
	                activity.playlist.setRepeatMode(repeatMode);
	                activity.playlist.setPlayOrder(playOrder);
	                activity.syncServicePlaylist(activity.playlist);
	                activity.restoreListState(activity.getListView());

	                // The loaded copy is written back to the saved file.
	                activity.savePlaylist();

	                // Hand the new playlist to the service if it was using the old one.
	                if (playlistActive) {
	                    activity.audioService.setPlaylist(activity.playlist);
	                    activity.audioService.prepare();
	                }

	                // The menu is rebuilt so the refresh and go-to items reflect the new playlist.
	                activity.invalidateOptionsMenu();
	            }
	    	} else if ("com.mivorio.dev232445.app294309.Podcast6522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	            activity.expandPlaylist();
	    	} else if ("com.mivorio.dev232445.app294309.Podcast6522.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

	            // Expanded playlist has finished loading.
	            boolean playlistActive = (activity.audioService != null
	                    && (activity.audioService.getPlaylist() == null
	                    || activity.audioService.getPlaylist().matches(activity.playlist)));

	            RepeatMode repeatMode = RepeatMode.valueOf(context.getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
	            PlayOrder playOrder = activity.getPlaybackOrder();
	            Playlist resultPlaylist = (Playlist) intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
	            if (resultPlaylist != null) {
	                activity.playlist = resultPlaylist;
	                activity.playlist.setRepeatMode(repeatMode);
	                activity.playlist.setPlayOrder(playOrder);
	                activity.syncServicePlaylist(activity.playlist);
	                activity.restoreListState(activity.getListView());

	                // Hand the new playlist to the service if it was using the old one.
	                if (playlistActive) {
	                    activity.audioService.setPlaylist(activity.playlist);
	                    activity.audioService.prepare();
	                }

	                activity.invalidateOptionsMenu();
	            }
	            // The spinner stops even if the broadcast carried no playlist.
	            activity.hideRefreshIndicator();
	        } else if (!"com.mivorio.dev232445.app294309.Podcast6522.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
	                && "com.mivorio.dev232445.app294309.Podcast6522.PlaylistManager.broadcast.ERROR".equals(action)) {
	            // Only ERROR reaches here; its status names a LoadState, and only ERROR_EXPANDING
	            // stops the spinner. LoadState.valueOf throws for a name that is not one of its
	            // constants.
	            String stateName = intent.getStringExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS");
	            if (stateName != null) {
	                LoadState loadState = LoadState.valueOf(stateName);
	                switch (loadState) {
	                    case ERROR_EXPANDING:
	                        activity.hideRefreshIndicator();
	                        break;
	                    default:
	                        break;
	                }
	            }
	        }
	    }
	}

	public static class SetRingtoneReceiver extends BroadcastReceiver {
	    /**
	     * Receives the ringtone service's result broadcasts between onStart and onStop.
	     */
	    final Podcast6522 activity;
	    public SetRingtoneReceiver(Podcast6522 activity) {
	        super();
	        this.activity = activity;
	    }

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_SET".equals(action)) {
	            // Nothing to do when the ringtone has been set.
	        } else if ("com.mivorio.dev232445.app294309.SetRingtoneService.ERROR".equals(action)) {
	            // Errors are not reported.
	        }
	    }
	}
}
