/*
 * Shows a podcast episode list backed by a Playlist and drives playback, downloads, track-info
 * lookups and ringtone setting through services it binds or starts. onCreate either asks the
 * playlist manager service to load a saved JSON playlist, when the track resources are expandable,
 * or builds one straight from resource arrays. The manager answers by broadcast, and
 * PlaylistManagerReceiver installs the playlist through attachPlaylist and refreshList. onStart
 * binds AudioService and AudioCacheService and registers four receivers, and onStop undoes all of
 * it. Context-menu group ids link onCreateContextMenu to onContextItemSelected, and dialog ids 2
 * and 3 link the track-info tasks to onCreateDialog and onPrepareDialog.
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
import android.content.Context;

/**
 * View clicks are routed by view id in onClick, so the transport buttons and the shuffle and
 * repeat indicator boxes all share one handler.
 */
public class Podcast6540 extends SherlockListActivity implements View.OnClickListener {
    /**
     * ListView state parcel. It is captured in onSaveInstanceState, read back in
     * onRestoreInstanceState, and applied once in onResume, which then clears it so a later resume
     * does not jump the list back.
     */
    private Parcelable listState;
    /**
     * Added to each adapter position to get a playlist index in the context menu and list-click
     * handlers. Nothing in this class assigns it, so it stays 0 and positions map one to one onto
     * playlist indexes.
     */
    private int listOffset;
    /**
     * Found lazily by setTrackTitle. playTrack and onStop set it back to null, so the next call
     * looks the view up again in the current layout.
     */
    private TextView trackTitleView;
    private ImageView backgroundView;
    /**
     * Set true in onRetainNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingConfig;
    /**
     * Created by startCacheSync whenever the cache service reports that this screen's cache file
     * has loaded. onStop cancels it and clears it.
     */
    CacheSyncTask3 cacheTask;
    CacheStore playlistLoader;
    private ProgressSpinner loadCallbacks = new ProgressSpinner(new BlinkRunnable6(this));
    /**
     * The refresh action item. onCreateOptionsMenu holds it only while needRefreshAction is true;
     * otherwise it is null and showRefreshProgress just records a pending request.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the playlist comes from the playlist manager, so the options menu keeps its
     * refresh item. It is saved under "NeedRefreshAction".
     */
    private boolean needRefreshAction;
    /**
     * True when a progress spinner was requested before the refresh menu item existed.
     * onCreateOptionsMenu replays it, and it is saved under "StartProgressWhenActionReady" so the
     * request survives recreation.
     */
    private boolean refreshInProgress;
    /**
     * Whether the track resources describe a playlist the manager can load and expand. It decides
     * the load path in onCreate, saving in onStop, and tracking in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Data behind the list. PlaylistManagerReceiver replaces it with each loaded or expanded copy,
     * so code should not keep its own reference across broadcasts.
     */
    Playlist playlist;
    /**
     * Default play mode, read again from PodcastPreferences on each onStart so a change made on
     * the preferences screen applies when the user returns.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * One Toast kept for repeat-mode messages, so quick repeated taps replace the text in place
     * instead of queuing several toasts.
     */
    private Toast toast = null;

    /**
     * serviceBound and serviceBinding together stop bindService being called twice: binding is set
     * before the bind call, and onStop resets both after unbinding.
     */
    boolean serviceBound = false;
    private boolean serviceBinding = false;
    AudioService audioService;
    /**
     * These flags gate context-menu groups 1 to 3 in onContextItemSelected. Only shareMenuEnabled
     * starts true, so among these actions only sharing runs unless a flag is changed.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the options menu instead of
     * wiring a ShareActionProvider.
     */
    private boolean shareActionEnabled = false;
    private ServiceConnection audioConnection = new PlaybackServiceConnection3(this);

    /**
     * Item whose details are being fetched for the track-info dialog. It is saved as
     * "GettingTrackInfo", so after recreation onCreate knows a fetch was pending and asks for a
     * fresh playlist load with zero max age.
     */
    boolean trackInfoRequested = false;
    AudioItem trackInfoItem;
    /**
     * Running metadata fetch started in onPrepareDialog for dialog 3. onDestroy cancels it with
     * interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while dialog 2 is showing results. onPrepareDialog fills the view only when this is
     * set, and onSaveInstanceState records the description scroll only then.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * These five strings fill dialog 2 in onPrepareDialog. They are saved one by one in
     * onSaveInstanceState and read back in onCreate, so the dialog can be redrawn after rotation
     * without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description area in dialog 2. It is captured in onSaveInstanceState
     * and applied by the runnable that onPrepareDialog posts to the ScrollView.
     */
    int trackInfoScrollY;
    /**
     * Last text passed to setTrackTitle, including service error messages. It is saved as
     * "StatusText" so onCreate can show it again.
     */
    private String statusText;

    /**
     * Binding state for AudioCacheService, mirroring the audio service pair: audioCacheBinding
     * blocks a second bind in onStart, and onStop resets both flags after unbinding.
     */
    private ServiceConnection audioCacheConnection = new CacheServiceConnection12(this);
    AudioCacheService audioCacheService;
    boolean audioCacheBound;
    private boolean audioCacheBinding;
    /**
     * Each receiver is created and registered in onStart only if its field is null. onStop
     * unregisters it and sets the field back to null, so every start and stop cycle registers
     * exactly once.
     */
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Seek bar moved by POSITION_CHANGED broadcasts. onStop sets it to null, so
     * AudioServiceReceiver skips updates until it is set again.
     */
    SeekBar progressBar;
    TextView currentTimeView;

    /**
     * Created when the activity is constructed, so it posts to the main thread. onPrepareDialog
     * uses it to defer failure handling until the current dialog preparation has returned.
     */
    private final Handler handler = new Handler();
    Runnable pendingRunnable = new ProgressUpdateRunnable4(this);

    /**
     * Starts at -1 so that onCreate fills it once from ThemeHelper.getThemeId. It is then
     * passed to the theme and app name helpers.
     */
    int currentTrackIndex = -1;

    /**
     * Builds "<listening to> Title (Artist, Album, Date) uri" and leaves out missing parts. For
     * example, title T, artist A, no album, no date and uri U give "<listening to> T (A) U". With
     * no title the result is just the prefix and the uri. With no title and no uri, or a null
     * item, it is empty, and callers then fall back to the app name.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";

        if (item != null) {
            String listeningTo = getString(R.string.listening_to);
            String title = item.getTitle();
            if (title != null && title.length() > 0) {
                text = listeningTo + " " + title;

                String artist = item.getArtist();
                String album = item.getAlbum();
                String date = item.getDate();

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveDate = (date != null && date.length() > 0);

                // The bracket is added only when at least one of artist, album or date is present,
                // so a title-only item produces no empty "()".
                if (haveArtist || haveAlbum || haveDate) {
                    text = text + " (";

                    if (haveArtist) {
                        text = text + artist;
                        if (haveAlbum) {
                            text = text + ", " + album;
                        }

                        if (haveDate) {
                            // The raw date string is parsed by DateParser and then rendered by
                            // DateUtils as an abbreviated, date-only text in the device's locale.
                            long when = DateParser.parse(date).getTime();
                            String dateText = DateUtils.formatDateTime(this, when,
                                    DateUtils.FORMAT_ABBREV_ALL |
                                            DateUtils.FORMAT_SHOW_DATE);
                            text = text + ", " + dateText;
                        }
                    } else if (haveAlbum) {
                        text = text + album;
                        if (haveDate) {
                            long when = DateParser.parse(date).getTime();
                            String dateText = DateUtils.formatDateTime(this, when,
                                    DateUtils.FORMAT_ABBREV_ALL |
                                            DateUtils.FORMAT_SHOW_DATE);
                            text = text + ", " + dateText;
                        }
                    } else if (haveDate) {
                        long when = DateParser.parse(date).getTime();
                        String dateText = DateUtils.formatDateTime(this, when,
                                DateUtils.FORMAT_ABBREV_ALL |
                                        DateUtils.FORMAT_SHOW_DATE);
                        text = text + dateText;
                    }

                    text = text + ")";
                }
                // The text already holds the prefix and title at this point, so this always adds
                // the space that separates the uri.
                if (text.length() > 0) {
                    text = text + " ";
                }
                text = text + item.getUri();
            } else {
                String url = item.getUri();
                if (url != null && url.length() > 0) {
                    text = listeningTo + " " + item.getUri();
                }
            }
        }

        return text;
    }

    /**
     * Checks run in a fixed order, and each failure ends with a toast: external storage mounted,
     * playlist attached, index valid, item not a live stream, and for the ringtone type a phone
     * radio present. Only when all pass is the item, with its playlist folder and type, handed to
     * SetRingtoneService; the outcome comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // An invalid index gives null, which reaches the "could not get selected item"
                // toast below instead of throwing.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.getTrackType().isLiveStream()) {
                        String ringtoneName = getRingtoneLabel(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, ringtoneName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        boolean canSetRingtone = true;

                        // canSetRingtone stays true when no TelephonyManager is available. A phone
                        // type of NONE blocks only TYPE_RINGTONE; notification and alarm sounds
                        // can still be set on such devices.
                        TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
                        if (tm != null) {
                            canSetRingtone = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                        }
                        if (!canSetRingtone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getFolder());
                            intent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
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
            String ringtoneName = getRingtoneLabel(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The first call creates the adapter with the playlist and the cache service, which may still
     * be null. Later calls swap in the new playlist and update the status source only when a cache
     * service is bound. Either way, the scroll position saved by savePlaylistState is then
     * restored.
     */
    void refreshList(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, audioCacheService,
                        R.layout.podcast_list_row_podcast6540));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        playlistAdapter.setStatusSource(audioCacheService);
                    }
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Both keys default to 0, so before any state has been saved the list opens at its
                // top row.
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                // setSelectionFromTop brings back both the row and its pixel offset. For example,
                // index 12 with top -40 shows row 12 scrolled 40 pixels up, as it was when saved.
                getListView().setSelectionFromTop(index, top);
            }
        }
    }

    /**
     * Applies the mode to the bound service and to the playlist, then stores its enum name under
     * REPEAT_MODE. onClick's repeat toggle and PlaylistManagerReceiver read that value back with
     * RepeatMode.valueOf. A null or empty message shows no toast, which is how the options-menu
     * entries change the mode silently.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        // This is a named preferences file, separate from the activity-private getPreferences file
        // that holds scroll and player state.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the next toggle or playlist load reads the new
                // value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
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
     * statusText is set before the view lookup, so the text is still kept for onSaveInstanceState
     * when the view cannot be found.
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

    // True if the cached file for the given url exists on disk
    boolean isCachedFileAvailable(String url) {
        // Returns false with no bound cache service or an empty url. Otherwise it checks whether
        // the file exists at the path the cache service maps the url to.
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getPath(url)).exists();
    }

    void setCurrentTimeText(String message) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(message);
        }
    }

    /**
     * Does something only when the audio service is bound and a playlist is given. If the service
     * holds a different playlist object that does not match this one, the service is left alone.
     * If it matches, the service's current track is located in the new copy so the highlight and
     * index carry over. For example, the service is on index 4 of an old copy and a reloaded copy
     * arrives: lookup by reference fails, lookup by uri finds 4, and the new copy's current index
     * becomes 4.
     */
    void attachPlaylist(Playlist playlist) {
        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    if (servicePlaylist != this.playlist) {
                        if (!servicePlaylist.matches(playlist)) {
                            return;
                        }
                        int index = servicePlaylist.getCurrentIndex();
                        // The service playlist's own index is trusted only if its item is the
                        // service's current item. Otherwise the index is worked out again from
                        // that current item.
                        if (index == -1 ||
                                !AudioItem.isSameItem(servicePlaylist.getItem(index),
                                        audioService.getCurrentItem())) {
                            // Audio service track index is different
                            AudioItem item = audioService.getCurrentItem();
                            index = -1;
                            if (item != null) {
                                // Find current item by reference
                                index = playlist.indexOf(item);
                                if (index == -1) {
                                    // Find current item by url
                                    index = playlist.indexOfUri(item.getUri());
                                }
                            }
                        }
                        // This guard keeps the -1 of a failed lookup from being set as the current
                        // index.
                        if (playlist.isValidIndex(index)) {
                            playlist.setCurrentIndex(index);
                        }
                    }
                    int index = audioService.getTrackIndex();
                    playlist.getUri(index);
                }
                // When the service has no playlist yet, or holds this very object, the code goes
                // straight here and hands over the playlist.
                audioService.setPlaylist(playlist);
                audioService.prepare();
            }
        }
    }

    /**
     * position is already a playlist index here. The track is marked current, the playlist is
     * handed to the service with autoplay, and a play intent carries the index plus any saved
     * resume position from the cache. The adapter must already be set, because the item is read
     * through it.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = (AudioItem) getListAdapter().getItem(position);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.prepare();
            audioService.setAutoPlay(true);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", position);
            if (audioCacheService != null) {
                // The cache stores a per-url playback position, and only values of 0 or more are
                // sent as SEEK_TO. Rewind writes 0 here, so a rewound episode starts from the
                // beginning.
                int seekTo = audioCacheService.getInt(item.getUri());
                if (seekTo >= 0) {
                    intent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);

            trackTitleView = null;

            // The same play intent is used to bind when no binding exists yet, so the activity
            // gets a service reference for the controls and menus.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Only the three RingtoneManager types used by setRingtone are mapped. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneLabel(int ringtoneType) {
        String ringtoneName;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneName;
    }

    /**
     * Sends EXPAND to the playlist manager with a playlist descriptor that has the same name and
     * item class as the built-in one, plus the resource array ids and the file name.
     * SAVE_AFTER_EXPANDING asks the manager to save the result. The reply arrives as
     * PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, and both paths hide the spinner
     * started here.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev232445.app294309.Podcast6540.PlaylistManager.action.EXPAND",
                null, this, Podcast6540_PlaylistManager.class);
        Playlist newPlaylist = new PlaylistBuilder(this)
                .setName("Podcast6540/podcast_playlist_294309_232445_6540")
                .setExpandMode(ExpandMode.MANUAL)
                .setPlayOrder(getPlayOrder())
                .setRepeatMode(RepeatMode.OFF)
                .setItemClass("com.mivorio.dev232445.app294309.Podcast6540_Episode")
                .build();
        // If the builder returns null, no request is sent; the user gets a toast and the current
        // list is redrawn as it is.
        if (newPlaylist != null) {
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST", newPlaylist);
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Podcast6540_track_files);
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Podcast6540_track_titles);
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Podcast6540_track_descriptions);
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Podcast6540_track_types);
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME",
                    "Podcast6540_playlist.json");
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        } else {
            Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
            ListView listView = getListView();
            refreshList(listView);
        }
    }

    final PlayOrder getPlayOrder() {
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
     * Saves the first visible row and its top pixel offset for refreshList to restore. An empty
     * list has no child, so top falls back to 0. The playlist's state name and current index are
     * stored too when a playlist exists.
     */
    private void savePlaylistState() {
        ListView listView = getListView();
        int index = listView.getFirstVisiblePosition();
        View topChild = listView.getChildAt(0);
        int top = topChild == null ? 0 : topChild.getTop();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);

                if (playlist != null) {
                    editor.putString("playerState", playlist.getState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * True when the bound service's playlist matches this screen's playlist, whatever the playback
     * state. prev and next use it to choose between the service and local selection, and
     * AudioServiceReceiver uses it to ignore broadcasts about other playlists.
     */
    final boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Prefers the service's now-playing text when the service is active and the text is not the
     * "no track" placeholder, then adds the current item's uri. Without an active service it
     * describes the playlist's current item. If both give nothing, the text is "<listening to>
     * <app name>", taken from the theme helper.
     */
    private Intent createShareIntent() {
        String text = "";

        if (audioService != null && audioService.isActive()) {
            String trackTitle = audioService.getNowPlayingText();
            if (trackTitle != null && trackTitle.length() > 0 &&
                    !trackTitle.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to) + " " + trackTitle;
            }

            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
                if (text.length() > 0) {
                    text = text + " ";
                }
                text = text + item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            text = buildListeningText(playlist.getCurrentItem());
        }

        if (text.length() == 0) {
            String app = ThemeHelper.getThemeName(this, currentTrackIndex);
            text = getString(R.string.listening_to) + " " + app;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);

        return intent;
    }

    /**
     * If the refresh item exists, its action view becomes an indeterminate progress bar and no
     * request stays pending. Otherwise refreshInProgress records the request, and
     * onCreateOptionsMenu calls this again once the item exists.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Also clears any pending request, so a spinner asked for before the menu was built is not
     * shown later.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshInProgress = false;
    }

    /**
     * The manager is asked to save the current playlist object under the same JSON file name that
     * LOAD and EXPAND use.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev232445.app294309.Podcast6540.PlaylistManager.action.SAVE",
                null, this, Podcast6540_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", "Podcast6540_playlist.json");
        intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST", playlist);
        startService(intent);
    }

    /**
     * Called from onStart and after an autoplay download. The binding flag stops a second
     * bindService while the first is still connecting.
     */
    final void startAudioService() {
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.START",
                    null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * From API 33 the three-argument form is used with RECEIVER_NOT_EXPORTED, so these receivers
     * get only broadcasts sent from within the app. Earlier versions use the plain registration.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * A new task is made for each LOADED broadcast for this screen's cache file. onStop cancels
     * whichever one is current.
     */
    void startCacheSync() {
        cacheTask = new CacheSyncTask3(this);
        if (cacheTask != null) {
            cacheTask.execute();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The tracker is told before the default handling finishes the activity.
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play sends the current playlist to the service and asks it to play the playlist's
            // current index, or 0 when no playlist is attached.
            if (id == R.id.play) {
                // Resume paused playlist or play selected item
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.prepare();
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, prev and next go to the service.
                // Otherwise only the local selection moves and the rows are redrawn, so the
                // highlighted episode changes without starting playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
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
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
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
                PlayOrder playOrder = getPlayOrder();
                if (playOrder == PlayOrder.SEQUENTIAL) {
                    playOrder = PlayOrder.SHUFFLE;
                } else {
                    playOrder = PlayOrder.SEQUENTIAL;
                }
            } else if (id == R.id.indicator_repeat_box) {
                // The current mode is read from the repeat preference, not from the playlist, so
                // the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF continues from the last saved value.
                // RepeatMode.valueOf throws if the stored text is not a constant name;
                // setRepeatMode only ever writes mode.name().
                RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences(
                        "com.mivorio.dev232445.app294309.SoundBoardActivity", MODE_PRIVATE)
                        .getString("REPEAT_MODE", RepeatMode.OFF.name()));
                switch (repeatMode) {
                    case OFF:
                        repeatMode = RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, "Repeating current song.");
                        break;

                    case ONE_TRACK:
                        repeatMode = RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, "Repeating all songs.");
                        break;

                    case ALL_TRACKS:
                        repeatMode = RepeatMode.OFF;
                        setRepeatMode(repeatMode, "Repeat is off.");
                        break;
                }
            }
        }
    }

    /**
     * onCreateContextMenu passes the row position as each entry's item id and the action as its
     * group id, so this method turns item id plus listOffset back into a playlist index and
     * switches on the group. An id of -1, or a group that is not handled here, goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean selected = true;

        int id = item.getItemId();
        if (id != -1) {
            int position = id + listOffset;

            switch (item.getGroupId()) {
                case 1:
                    // Set as ringtone
                    if (ringtoneMenuEnabled) {
                        setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

                case 2:
                    // Set as notification sound
                    if (notificationMenuEnabled) {
                        setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;

                case 3:
                    // Set as alarm sound
                    if (alarmMenuEnabled) {
                        setRingtone(position, RingtoneManager.TYPE_ALARM);
                    }
                    break;

                case 4:
                    // Share track
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        // The shared text is built like createShareIntent's fallback: the item's
                        // listening text, or "<listening to> <app name>" when that is empty.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = buildListeningText(audioItem);
                                if (text.length() == 0) {
                                    String app = ThemeHelper.getThemeName(this, currentTrackIndex);
                                    text = getString(R.string.listening_to) + " " + app;
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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

                // Dialog 3 is the progress dialog. Its onPrepareDialog step starts the fetch for
                // the trackInfoItem stored here, so the item must be set before showDialog is
                // called.
                case 6:
                    // Show track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.getTrackType().isLiveStream();
                            this.trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Live streams and non-downloadable items are skipped. With the cache service
                // bound, the download starts through a direct call; without it, a DOWNLOAD intent
                // starts the service. Group 11 asks for autoplay, and group 12 below does not.
                case 11:
                    // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.getTrackType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.getUri(), false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD",
                                        null, this, AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 12:
                    // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.getTrackType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.getUri(), false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD",
                                        null, this, AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling works only through a bound cache service; no intent fallback is sent.
                case 13:
                    // Cancel download
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.getUri());
                            }
                        }
                    }
                    break;

                // Stream and Play both go through playTrack; the cache service decides whether the
                // item is streamed or played from its downloaded file.
                case 14:
                    // Stream
                    playTrack(position);
                    break;

                case 15:
                    // Play
                    playTrack(position);
                    break;

                // Pause and Stop act only when the service is playing this playlist and the row is
                // its current track. Otherwise the tap does nothing.
                case 16:
                    // Pause
                    if (audioService != null && playlist != null) {
                        Playlist from = audioService.getPlaylist();
                        boolean isSame = playlist.matches(from);
                        boolean isPlayable = isSame && playlist.isCurrentIndex(position);
                        if (isPlayable) {
                            audioService.prepare();
                            audioService.setAutoPlay(true);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    // Stop
                    if (audioService != null && playlist != null) {
                        Playlist from = audioService.getPlaylist();
                        boolean isSame = playlist.matches(from);
                        boolean isPlayable = isSame && playlist.isCurrentIndex(position);
                        if (isPlayable) {
                            audioService.prepare();
                            audioService.setAutoPlay(true);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // For the current track, playback seeks to 0 and the saved position is cleared.
                // For any other row only the cache's saved position is reset to 0, which is the
                // value playTrack later sends as SEEK_TO. Either way the rows are redrawn so the
                // resume marker disappears.
                case 18:
                    // Rewind
                    if (audioService != null && playlist != null) {
                        Playlist from = audioService.getPlaylist();
                        boolean isSame = playlist.matches(from);
                        boolean isPlayable = isSame && playlist.isCurrentIndex(position);
                        boolean changed = false;
                        if (isPlayable) {
                            audioService.prepare();
                            audioService.setAutoPlay(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.putInt(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
                            if (baseAdapter != null) {
                                baseAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // A bound cache service deletes the file directly; otherwise a DELETE intent
                // starts the service. The result arrives as a DELETED broadcast.
                case 19:
                    // Delete downloaded file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.getUri());
                            } else {
                                Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE",
                                        null, this, AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    selected = super.onContextItemSelected(item);
                    break;
            }
        } else {
            selected = super.onContextItemSelected(item);
        }

        return selected;
    }

    /**
     * Order matters: the theme id is read before the action bar is themed, and the saved
     * track-info state is restored before the load decision so a pending or showing dialog changes
     * the reload age. The playlist then comes either from a manager LOAD request, answered later
     * by broadcast, or from the built-in resource arrays right away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // The field starts at -1 on each new instance, so this runs once per creation.
        if (currentTrackIndex == -1) {
            currentTrackIndex = ThemeHelper.getThemeId(this);
        }

        ActionBar a = getSupportActionBar();
        if (a != null) {
            ThemeHelper.setHomeEnabled(a, false);
            ThemeHelper.applyActionBarTheme(a, currentTrackIndex);
        }

        ListView listView = getListView();
        registerForContextMenu(listView);

        View backgroundFrosting = findViewById(R.id.background_frosting);
        if (backgroundFrosting != null) {
            backgroundFrosting.setBackgroundColor(0x7F333333);
        }

        // A restored trackInfoItem means a fetch was under way when the old instance was
        // destroyed.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = trackInfoItem != null;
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

            // These three restored flags are read before the load decision below. When a manager
            // load is already running they keep their restored values, because that branch
            // recomputes them only for a fresh start.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If a manager load is still running from an earlier instance, no second LOAD is sent; its
        // broadcast will reach this instance's receiver once onStart registers it. Until some
        // playlist arrives, the playlist field stays null.
        if (!Podcast6540_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Podcast6540_track_types,
                            R.array.Podcast6540_track_files);
            if (playlistExpandable) {
                // Native playlist from Playlist Manager
                needRefreshAction = true;

                // Reload if the saved playlist is older than one day
                long maxAgeMillis = showingTrackInfo || gettingTrackInfo ? 0L : 86400000L;

                Intent intent = new Intent("com.mivorio.dev232445.app294309.Podcast6540.PlaylistManager.action.LOAD",
                        null, this, Podcast6540_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME",
                        "Podcast6540_playlist.json");
                intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);
                startService(intent);
            } else {
                // Not native playlist, so use built-in
                playlist = new PlaylistBuilder(this)
                        .setName("Podcast6540/podcast_playlist_294309_232445_6540")
                        .setResources(this,
                                R.array.Podcast6540_track_files,
                                R.array.Podcast6540_track_titles,
                                R.array.Podcast6540_track_descriptions,
                                R.array.Podcast6540_track_types)
                        .setExpandMode(ExpandMode.MANUAL)
                        .setPlayOrder(getPlayOrder())
                        .setRepeatMode(RepeatMode.OFF)
                        .setItemClass("com.mivorio.dev232445.app294309.Podcast6540_Episode")
                        .build();
                refreshList(listView);
            }
        } else {
            // For a fresh start during a running load, the expandable flags are worked out here,
            // since no saved state supplied them.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Podcast6540_track_types,
                                R.array.Podcast6540_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The spinner request is recorded now and shown once the options menu exists.
            if (Podcast6540_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        AnalyticsHelper.init(this);
    }

    /**
     * A menu is built only for a valid playlist index. Without a bound cache service only the
     * share entry can appear. A downloadable remote item that is not yet loaded gets download,
     * cancel, stream and transport entries based on its CacheState. Any other item gets play,
     * pause, stop and rewind based on the playlist's PlaybackState, plus delete when it is cached.
     * Each entry uses its action as group id and the row position as item id.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;
        int index = listOffset + position;
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                if (item != null && item.isDownloadable() && !item.isLocalFile()
                        && !audioCacheService.isLoaded(item.getUri())) {
                    // Not in cache, show download options
                    String url = item.getUri();
                    boolean canLoad = false;
                    if (audioCacheService != null) {
                        CacheState state = audioCacheService.getState(url);
                        // Download is offered unless the item is already queued, downloading,
                        // downloaded or playing. For example, a STREAMING item passes this check,
                        // but the next check hides "download and play", so only "download" is
                        // added.
                        canLoad = state != CacheState.QUEUED &&
                                state != CacheState.DOWNLOADING &&
                                state != CacheState.DOWNLOADED &&
                                state != CacheState.PLAYING;
                    }
                    if (canLoad) {
                        if (audioCacheService.getState(item.getUri()) != CacheState.STREAMING) {
                            // Only offer this if not currently streaming
                            menu.add(11, info.position, 0,
                                    R.string.podcast_context_menu_download_and_play);
                        }

                        menu.add(12, info.position, 0,
                                R.string.podcast_context_menu_download);
                    }

                    String downloadUrl = item.getUri();
                    boolean downloading = false;
                    if (audioCacheService != null) {
                        downloading = audioCacheService.getState(downloadUrl) == CacheState.DOWNLOADING;
                    }
                    if (downloading) {
                        menu.add(13, info.position, 0,
                                R.string.podcast_context_menu_cancel_download);
                    }

                    // Common player options
                    String streamUrl = item.getUri();
                    boolean canStream = false;
                    if (audioCacheService != null) {
                        CacheState state = audioCacheService.getState(streamUrl);
                        // Stream is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        canStream = state != CacheState.STREAMING &&
                                state != CacheState.DOWNLOADING &&
                                state != CacheState.DOWNLOADED &&
                                state != CacheState.PLAYING;
                    }
                    if (canStream) {
                        menu.add(14, info.position, 0,
                                R.string.podcast_context_menu_stream);
                    }
                    // The transport entries below need this playlist to be the service's playlist
                    // and this row to be its current index. Without a bound service, sameList is
                    // false.
                    boolean sameList = audioService != null ?
                            playlist.matches(audioService.getPlaylist()) :
                            false;
                    boolean isPlayable = sameList && playlist.isCurrentIndex(index);
                    if (isPlayable && audioService.isPlaying()) {
                        menu.add(16, info.position, 0,
                                R.string.podcast_context_menu_pause);
                    }
                    // Stop appears while the track is playing or paused, and rewind only if the
                    // service reports a position past 0. For rows that are not current, rewind
                    // appears when the cache holds a saved position above 0 for that uri.
                    if (isPlayable && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, info.position, 0,
                                R.string.podcast_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, info.position, 0,
                                    R.string.podcast_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getInt(item.getUri()) > 0) {
                            menu.add(18, info.position, 0,
                                    R.string.podcast_context_menu_rewind);
                        }
                    }
                } else {
                    boolean sameList = audioService != null ?
                            playlist.matches(audioService.getPlaylist()) :
                            false;
                    boolean isPlayable = sameList && playlist.isCurrentIndex(index);
                    PlaybackState state = playlist.getState();
                    // Play is hidden only for the row that is current and playing right now.
                    if (!(isPlayable && state == PlaybackState.Playing)) {
                        menu.add(15, info.position, 0,
                                R.string.podcast_context_menu_play);
                    }
                    if (isPlayable) {
                        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
                            menu.add(16, info.position, 0,
                                    R.string.podcast_context_menu_pause);
                        }

                        if (state != PlaybackState.Stopped) {
                            menu.add(17, info.position, 0,
                                    R.string.podcast_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, info.position, 0,
                                    R.string.podcast_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getInt(item.getUri()) > 0) {
                            menu.add(18, info.position, 0,
                                    R.string.podcast_context_menu_rewind);
                        }
                    }
                    // Delete is offered only when the cache reports the item as loaded.
                    if (item != null && audioCacheService.isLoaded(item.getUri())) {
                        // Only cached items can be deleted
                        menu.add(19, info.position, 0,
                                R.string.podcast_context_menu_delete);
                    }
                }
            }

            // Share is added for every valid row, whichever branch ran above.
            if (shareMenuEnabled) {
                menu.add(4, info.position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dialog 2 inflates the track-info layout and keeps the view in trackInfoView, because
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll. Dialog 3 is an
     * indeterminate progress dialog whose cancel listener is built with a reference to this
     * activity.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = null;
        switch (id) {
            case 0:
                // Error dialog
                d = DialogFactory.create(this);
                break;

            case 2:
                // Track info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                d = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DismissClickListener3(this))
                        .setOnCancelListener(new DismissCancelListener3(this))
                        .create();
                break;

            case 3:
                // Progress dialog while getting track info
                d = new ProgressDialog(this);
                ProgressDialog pd = (ProgressDialog) d;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new CancelTaskListener6(this));
                break;

            default:
                d = super.onCreateDialog(id);
                break;
        }

        return d;
    }

    /**
     * The menu is rebuilt whenever invalidateOptionsMenu runs. The refresh item is kept and held
     * only for manager-backed playlists, and a spinner that was requested before this point is
     * shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // The provider keeps its own share history file, and its intent is created once,
                // when the menu is built.
                ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
                provider.setHistoryFileName("share_history.xml");
                provider.setIntent(createShareIntent());
            }
        } else {
            menu.removeItem(R.id.share);
        }

        ThemeHelper.applyMenuTheme(inflater, menu, true);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The track-info task is cancelled with interruption, and references to the item, the service
     * and the background drawables are dropped once the activity is destroyed.
     */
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

        if (backgroundView != null) {
            backgroundView.setImageDrawable(null);
            backgroundView.setBackgroundDrawable(null);
            backgroundView = null;
        }
    }

    /**
     * Opens the episode screen with the index and the whole playlist as extras.
     * FLAG_ACTIVITY_CLEAR_TOP reuses an episode screen already in the task and removes the screens
     * above it, so episode screens do not pile up.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int index = listOffset + position;
        if (index >= 0) {
            Intent intent = new Intent(this, Podcast6540_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);
            intent.putExtra("PLAYLIST", playlist);
            startActivity(intent);
        }

        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids not handled here, and the shuffle items whose selected stays false, go to
        // ThemeHelper first and then to the superclass.
        boolean selected;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                selected = true;
                break;

            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                selected = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first, so the refreshList call made after
                // PLAYLIST_EXPANDED brings back the same rows.
                savePlaylistState();
                expandPlaylist();
                selected = true;
                break;

            case R.id.share:
                startActivity(createShareIntent());
                selected = true;
                break;

            case R.id.shuffle_mode_on: {
                PlayOrder playOrder = PlayOrder.SHUFFLE;
                selected = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                PlayOrder playOrder = PlayOrder.SEQUENTIAL;
                selected = false;
                break;
            }

            // The three repeat items pass a null message, so they change the mode without a toast.
            // They only report the item as handled while a playlist is attached.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    selected = true;
                } else {
                    selected = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    selected = true;
                } else {
                    selected = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    selected = true;
                } else {
                    selected = false;
                }
                break;

            // Uses the same rule as onPrepareOptionsMenu's visibility check, and still shows a
            // toast if the state has changed since the menu was shown.
            case R.id.goto_current_track:
                // Enabled/disabled by playlist & audio service
                if (playlist != null && audioService != null) {
                    boolean isSame = playlist.matches(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (isSame && index != -1) {
                        Intent intent = new Intent(this, Podcast6540_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        intent.putExtra("PLAYLIST", playlist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
                }
                selected = true;
                break;

            default:
                selected = false;
                break;
        }

        if (!selected) {
            selected = ThemeHelper.handleMenuItem(this, item);
            if (!selected) {
                selected = super.onOptionsItemSelected(item);
            }
        }

        return selected;
    }

    @Override
    protected void onPause() {
        ActivityTracker.pauseSession();
        ActivityTracker.onPause(this);

        super.onPause();
        // The scroll position is saved on every pause, so the next refreshList, even in a new
        // instance, restores where the user was.
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * For dialog 2, the five text fields are shown or hidden by whether their strings are empty.
     * For dialog 3, the right metadata task is started for trackInfoItem. Failures are posted to
     * the handler so they run after this callback returns instead of inside dialog preparation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each field shows its heading, divider and text together, or sets all three to
                // GONE so an empty field takes no space. The title alone never hides and falls
                // back to the no-title text.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // Posting waits until the ScrollView has laid out the new description; a
                        // scroll applied before layout would have no content height to move
                        // within.
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new ScrollToPositionRunnable4(this, scrollView));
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
        } else if (id == 3) {
            if (trackInfoItem != null) {
                final AudioItem audioItem = trackInfoItem;

                // Live streams are queried remotely by uri. Bundled assets are opened as file
                // descriptors, and other items are loaded by uri. Each task reports to a callback
                // bound to this activity and the item.
                boolean isLive = audioItem.getTrackType().isLiveStream();
                if (isLive) {
                    trackInfoItem = audioItem;
                    RemoteTrackInfoTask task = new RemoteTrackInfoTask(new ListenerStreamInfoCallback(this, audioItem));
                    trackInfoTask = task;
                    task.execute(audioItem.getUri());
                } else {
                    trackInfoItem = audioItem;
                    TrackInfoCallback3 callback = new TrackInfoCallback3(this, audioItem);
                    if (audioItem.isAsset()) {
                        MetadataTask task = new MetadataTask(callback);
                        trackInfoTask = task;
                        try {
                            // Asset paths are relative to the playlist folder when there is one.
                            // For example, folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3",
                            // while an empty folder leaves the uri as it is.
                            String url = audioItem.getUri(),
                                    folder = (playlist != null ? playlist.getFolder() : null);
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            task.execute(getAssets().openFd(url));
                        } catch (IOException e) {
                            e.printStackTrace();
                            // The task and item are cleared before the failure runnable is posted,
                            // so a later save does not record a fetch that never started.
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new TrackInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        MetadataLoadTask task = new MetadataLoadTask(callback);
                        trackInfoTask = task;
                        task.execute(audioItem.getUri());
                    }
                }
            } else {
                // Without an item, for example when the progress dialog is restored after
                // recreation with nothing pending, a failure toast is posted.
                if (handler != null) {
                    handler.post(new ToastFailureRunnable(this));
                }
            }
        }
    }

    /**
     * Runs again after every invalidateOptionsMenu call, including the ones the playlist receivers
     * make, so "go to current track" is visible only while the service plays this playlist and it
     * has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Enabled/disabled by playlist & audio service
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            if (playlist != null && audioService != null) {
                boolean isSame = playlist.matches(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                gotoItem.setVisible(isSame && index != -1);
            } else {
                gotoItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // The tracker is told about restarts only for manager-backed playlists.
        if (playlistExpandable) {
            ActivityTracker.onRestart();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Only stored here; onResume applies it after the list has been set up.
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
        // Marks that this teardown is a configuration change; onPause resets the flag.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * The keys written here are the ones onCreate and onRestoreInstanceState read.
     * GettingTrackInfo is written only when an item is set, so its absence means no fetch was
     * pending. The dialog scroll is captured only while dialog 2 is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        ListView listView = getListView();
        listState = listView.onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View contentView = trackInfoView.findViewById(R.id.scrollview);
            if (contentView != null) {
                trackInfoScrollY = contentView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The pending-spinner and refresh flags are saved so that after recreation the menu built
        // in the next onCreateOptionsMenu keeps or drops the refresh item and spinner as before.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services, or skips a bind already pending, and registers each of the four
     * receivers once. onStop releases all of them, so every visible period has its own bindings
     * and registrations. The action bar theme is applied again and the default play mode reread
     * from preferences.
     */
    @Override
    protected void onStart() {
        super.onStart();

        ActivityTracker.onStart();

        ThemeHelper.applyActionBarTheme(getSupportActionBar(), currentTrackIndex);

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        startAudioService();

        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent audioCacheIntent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.START",
                    null, this, AudioCacheService.class);
            bindService(audioCacheIntent, audioCacheConnection, BIND_AUTO_CREATE);
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR");
            // The DEFAULT category is added to each filter, so broadcasts that carry that category
            // still match.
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev232445.app294309.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerAppReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev232445.app294309.Podcast6540.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev232445.app294309.Podcast6540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev232445.app294309.Podcast6540.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev232445.app294309.Podcast6540.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev232445.app294309.Podcast6540.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves a manager-backed playlist unless a save is already running, and cancels the cache
     * sync. It unbinds the audio service, detaches the adapter from the cache service before
     * unbinding it, and unregisters all four receivers. The cached view references are cleared and
     * any spinner is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast6540_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        if (adapter != null) {
            // The adapter stops reading cache status before the cache service is unbound below.
            // The null is cast to CacheStore to pick that overload of setStatusSource.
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
        AudioService audioService = this.audioService;
    }

	/**
	 * Handles AudioCacheService broadcasts for this screen. STATUS_CHANGE redraws the rows.
	 * DOWNLOADED and ALREADY_IN_CACHE start playback when the request asked for autoplay and the
	 * uri is in this playlist. DELETED shows a toast for this playlist's items. LOADED starts a
	 * cache sync for this screen's cache file. The remaining actions change nothing.
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
		final Podcast6540 podcast;

		public AudioCacheServiceReceiver(Podcast6540 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					int index = -1;
					if (podcast.playlist != null) {
						index = podcast.playlist.indexOfUri(url);
					}
					// A uri that is not in the current playlist gives -1, so downloads started
					// from other screens never autoplay here.
					if (index != -1) {
						boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
						if (autoPlay) {
							if (podcast.audioService != null) {
								podcast.audioService.setPlaylist(podcast.playlist);
								podcast.audioService.prepare();
								podcast.audioService.setAutoPlay(true);
							}
							// The PLAY intent is sent even when the service is not yet bound, and
							// startAudioService then binds so the controls get a service
							// reference.
							Intent intent2 = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY",
									null, podcast, AudioService.class);
							intent2.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", index);
							intent2.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
							podcast.startService(intent2);

							podcast.startAudioService();
						}
					}
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (podcast.playlist != null && podcast.playlist.indexOfUri(url) != -1) {
						Toast toast = Toast.makeText(podcast, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);
						toast.show();
					}
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
				// Other screens' cache files also broadcast LOADED; only this screen's file starts
				// a sync and a redraw.
				if (filename != null && filename.equals("Podcast6540_cache.dat")) {
					podcast.startCacheSync();
					BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles AudioService broadcasts only while the service plays this screen's playlist; every
	 * other broadcast is ignored. STATE_CHANGED redraws the rows, POSITION_CHANGED moves the seek
	 * bar and time text, and ERROR puts the message in the track title.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
		final Podcast6540 podcast;

		public AudioServiceReceiver(Podcast6540 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (podcast.isPlayingPlaylist()) {
				if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
					int type = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
					BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
					if (podcast.progressBar != null) {
						// The seek position is used both as the seek bar's progress and, formatted
						// as milliseconds, as the current time text.
						int position = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
						podcast.progressBar.setProgress(position);
						podcast.setCurrentTimeText(FormatUtils.formatDurationMillis(position));
					}
				} else if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
					if (message != null) {
						podcast.setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Handles playlist manager results. LOADED and EXPANDED install the received playlist with saved
	 * repeat and the current play order, hand it to the audio service and redraw. NOT_LOADED starts a
	 * fetch through expandPlaylist.
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver {
		final Podcast6540 podcast;

		public PlaylistManagerReceiver(Podcast6540 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev232445.app294309.Podcast6540.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced, so it compares the service's
				// playlist with the old playlist. It is true when the service has no playlist or
				// holds the old one, and the new copy is then handed to the service below.
				boolean playing = podcast.audioService != null && (podcast.audioService.getPlaylist() == null ||
						podcast.audioService.getPlaylist().matches(podcast.playlist));

				// The repeat mode comes from the shared REPEAT_MODE preference written by
				// setRepeatMode, so a freshly loaded copy keeps the user's last choice.
				RepeatMode repeatMode = RepeatMode.valueOf(context.getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));

				PlayOrder playOrder = podcast.getPlayOrder();

				Playlist playlist = intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
				if (playlist != null) {
					podcast.playlist = playlist;
					podcast.playlist.setRepeatMode(repeatMode);
					podcast.playlist.setPlayOrder(playOrder);
					podcast.attachPlaylist(podcast.playlist);

					podcast.refreshList(podcast.getListView());

					// A loaded playlist is written back right away.
					podcast.savePlaylist();

					if (playing) {
						podcast.audioService.setPlaylist(podcast.playlist);
						podcast.audioService.prepare();
					}

					podcast.invalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev232445.app294309.Podcast6540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to a full expand, which shows the spinner and saves
				// afterwards.
				podcast.expandPlaylist();
			} else if ("com.mivorio.dev232445.app294309.Podcast6540.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playing = podcast.audioService != null && (podcast.audioService.getPlaylist() == null ||
						podcast.audioService.getPlaylist().matches(podcast.playlist));

				RepeatMode repeatMode = RepeatMode.valueOf(context.getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));

				PlayOrder playOrder = podcast.getPlayOrder();

				Playlist playlist = intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
				if (playlist != null) {
					podcast.playlist = playlist;
					podcast.playlist.setRepeatMode(repeatMode);
					podcast.playlist.setPlayOrder(playOrder);
					podcast.attachPlaylist(podcast.playlist);

					podcast.refreshList(podcast.getListView());

					// Unlike the loaded case, no savePlaylist call is made here; the expand
					// request already asked the manager to save after expanding.
					if (playing) {
						podcast.audioService.setPlaylist(podcast.playlist);
						podcast.audioService.prepare();
					}

					podcast.invalidateOptionsMenu();
				}

				// The spinner is hidden whether or not the broadcast carried a playlist.
				podcast.hideRefreshProgress();
			} else if ("com.mivorio.dev232445.app294309.Podcast6540.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev232445.app294309.Podcast6540.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS");
				if (status != null) {
					// LoadState.valueOf throws if the status string is not a constant name. Only
					// ERROR_EXPANDING changes anything, hiding the spinner that expandPlaylist
					// started.
					LoadState state = LoadState.valueOf(status);
					switch (state) {
					case ERROR_EXPANDING:
						podcast.hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public static class SetRingtoneReceiver extends BroadcastReceiver {
		final Podcast6540 podcast;

		public SetRingtoneReceiver(Podcast6540 podcast) {
			this.podcast = podcast;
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
