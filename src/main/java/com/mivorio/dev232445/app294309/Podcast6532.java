/*
 * An Android list screen that shows the episodes of a bundled podcast playlist and lets the user
 * play, pause, stop, rewind, download, delete, share and inspect them. Playback goes through a
 * bound AudioService and file caching through a bound AudioCacheService. Both are bound in onStart
 * and unbound in onStop, and their instances reach the audioService and audioCacheService fields
 * through the connection objects. The playlist is either built directly from resource arrays, or
 * loaded and expanded by Podcast6532_PlaylistManager, which answers with broadcasts. Four
 * receivers, registered in onStart and unregistered in onStop, turn service broadcasts back into
 * list redraws, playback starts and refresh-spinner changes.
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
 * Implements View.OnClickListener so the transport buttons and the shuffle and repeat indicators
 * in the layout can route their clicks to onClick. The class also acts as the shared state holder
 * that its nested receivers read and write through their activity reference.
 */
public class Podcast6532 extends SherlockListActivity implements View.OnClickListener
{
    // Context menu groups.
    private static final int MENU_RINGTONE = 1;
    /**
     * Context menu group ids. onCreateContextMenu uses the group to mark the action and the item
     * id to carry the row position, so each value must stay distinct for the switch in
     * onContextItemSelected to pick the right action.
     */
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    // Dialogs.
    private static final int DIALOG_INITIALIZING = 0;
    /**
     * Dialog ids passed to showDialog. onCreateDialog builds each dialog once, and onPrepareDialog
     * fills it in every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * -1 means the theme has not been resolved yet. onCreate fills it from ThemeHelper, and the
     * value is then reused for the action bar, the menus and the share fallback text.
     */
    int themeId = -1;
    /**
     * A pending request to show the refresh spinner, set when showRefreshIndicator runs before the
     * refresh menu item exists. onCreateOptionsMenu acts on it. It is saved as
     * "StartProgressWhenActionReady" so the request survives a recreation.
     */
    private boolean refreshIndicatorVisible;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set true whenever the
     * playlist turns out to be expandable, and it is persisted across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource playlist holds entries that the playlist manager must expand. onStop
     * then saves the expanded playlist to a file, and onRestart notifies the tracker.
     */
    private boolean playlistExpandable;

    /**
     * Replaced in onStart with the default play mode from PodcastPreferences, so the STREAM
     * initial value only lasts until the first start.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * Added to a list row position to turn it into a playlist index, both when the context menu is
     * built and when an item from it is handled.
     */
    private int playlistOffset;

    /**
     * A single Toast is reused by setRepeatMode, so quick repeated taps replace the shown text
     * instead of queuing several toasts.
     */
    private Toast toast = null;
    /**
     * The list scroll state taken from the saved bundle. onResume applies it once and then clears
     * it, so a later resume does not jump back.
     */
    private Parcelable listState;

    /**
     * The refresh action item. It is null until onCreateOptionsMenu finds it, and also null when
     * that item was removed. The show and hide spinner methods check it before touching the action
     * view.
     */
    private MenuItem refreshMenuItem;

    /**
     * The track info dialog contents. onSaveInstanceState writes them, onCreate restores them, and
     * onPrepareDialog reads them. Empty or null fields hide their section of the dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True while the track info dialog is meant to be on screen. It is saved across recreation so
     * onCreate can tell whether to restore dialog state.
     */
    boolean showingTrackInfo;
    /**
     * The item whose track info is being fetched. It is saved under "GettingTrackInfo" while not
     * null, so a rotation during the fetch can restart the progress dialog.
     */
    AudioItem pendingTrackItem;
    private View trackInfoView;
    /**
     * Set in onRetainNonConfigurationInstance and cleared again in onPause, so it is true only
     * between a configuration-change retain and the next pause.
     */
    private boolean configurationChanging = false;
    private boolean shareMenuEnabled = true;               // Always allow the Share menu item.
    /**
     * While false, onCreateOptionsMenu removes the share action item instead of wiring a
     * ShareActionProvider to it.
     */
    private boolean shareActionEnabled = false;

    // Audio service
    AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * bindAudioService checks both flags so a second bindService is not issued while one is
     * pending or already bound. onStop clears both after unbinding.
     */
    boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The ringtone, notification and alarm context actions only run their setAsRingtone call when
     * the matching flag is true.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;

    // Cache service
    AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * The cache-service counterpart of the audio binding flags. onStart sets cacheServiceBinding
     * before calling bindService, and onStop resets both after unbinding.
     */
    boolean cacheServiceBound;
    private boolean cacheServiceBinding;

    // Playlist manager
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The playlist shown in the list. onCreate builds it, or the playlist manager receiver
     * replaces it when a load or expand finishes. Many handlers treat null as "no playlist yet"
     * and show a toast or do nothing.
     */
    Playlist playlist;
    /**
     * An EpisodeRefreshTask started when the cache reports that its data file has loaded. onStop
     * cancels it with interruption.
     */
    EpisodeRefreshTask cacheLoadTask;

    boolean listLoaded = false;
    CacheStore listAdapterListener;

    // Player elements
    private final Handler uiHandler = new Handler();

    /**
     * Looked up lazily by setTrackTitle. onStop and playTrack null it so the next update looks the
     * view up again.
     */
    private TextView trackTitleView;            // Currently playing track.
    /**
     * The last title passed to setTrackTitle. It is kept apart from the view so
     * onSaveInstanceState can store it even when the view is missing.
     */
    private String statusText;


    /**
     * Moved by POSITION_CHANGED broadcasts. While it is null those broadcasts update nothing on
     * screen.
     */
    SeekBar progressSeekBar;
    private ImageView albumArtView;

    TextView timeCurrentView;

    /**
     * Connection callbacks for the two services. Binding in onStart and unbinding in onStop must
     * use these same instances.
     */
    private ServiceConnection audioServiceConnection = new PodcastServiceConnection2(this);
    private ServiceConnection cacheServiceConnection = new PodcastCacheConnection2(this);

    private ProgressSpinner cacheListener = new ProgressSpinner(new PodcastBlinkRunnable2(this));

    /**
     * The running metadata fetch for the track info dialog. onDestroy cancels it, and the asset
     * branch of onPrepareDialog clears it when the asset cannot be opened.
     */
    TrackInfoTask trackInfoTask;

    Runnable refreshTask = new PodcastProgressRunnable2(this);

    /**
     * Attaches a PlaylistAdapter on first use, or hands the existing adapter the current playlist
     * and cache service. It then restores the scroll position saved by savePlaylistState. A null
     * listView skips everything, including the scroll restore.
     */
    void refreshListAdapter (ListView listView){
        if (listView != null){
            if (getListAdapter() == null){
                // audioCacheService may still be null here if the cache service is not bound yet.
                // The else branch later supplies it once the list is refreshed again.
                setListAdapter(new PlaylistAdapter(this, playlist, audioCacheService, R.layout.podcast_list_row_podcast6532));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)getListAdapter();

                if (playlistAdapter != null){
                    playlistAdapter.setPlaylist(playlist);

                    // While the cache service is unbound, the adapter keeps whatever status source
                    // it had before, and that is null after onStop.
                    if (audioCacheService != null){
                        playlistAdapter.setStatusSource(audioCacheService);
                    }
                }
            }

            // Restore the list scroll position.

            SharedPreferences savedState = getPreferences(MODE_PRIVATE);

            // getPreferences is this activity's private preferences. With no saved values both
            // keys fall back to 0, which puts row 0 at the top.
            if (savedState != null){
                int listIndex = savedState.getInt("listIndex", 0);
                int listTop = savedState.getInt("listTop", 0);
                ListView list = getListView();
                // For example, listIndex 5 with listTop -12 scrolls so that row 5 sits 12 pixels
                // above the top edge, which is the same partial scroll savePlaylistState recorded.
                list.setSelectionFromTop(listIndex, listTop);
            }
        }
    }

    /**
     * Only passes the result on to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The tracker is told before super.onBackPressed, which may finish the activity.
     */
    @Override
    public void onBackPressed(){
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Dispatches on the clicked view id. Play, pause and stop need a bound audio service and do
     * nothing silently without one. Previous and next fall back to moving the local playlist
     * cursor.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null){
            int id = v.getId();

            // Hands this playlist to the service and prepares it first, so the play intent's
            // TRACK_INDEX refers to this playlist. The index is 0 when no playlist is loaded. The
            // PLAYER_TYPE value is the same one bindAudioService sends.
            if (id == R.id.play){
                if (audioService != null){
                    audioService.setPlaylist(playlist);
                    audioService.prepare();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
                    startService(intent);
                }
            } else if (id == R.id.pause){
                if (audioService != null){
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop){
                if (audioService != null){
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev){
                // When the service already owns this playlist, the service moves the track so
                // playback follows. Otherwise only the local current index changes, and the list
                // is redrawn to show the new highlight.
                if (isPlaylistCurrent()){
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null){
                        playlist.previous();

                        BaseAdapter baseAdapter = (BaseAdapter)getListAdapter();

                        if (baseAdapter != null){
                            baseAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next){
                if (isPlaylistCurrent()){
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // ExpandMode.MANUAL is the same mode the playlist is built with in onCreate
                    // and expandPlaylist.
                    if (playlist != null){
                        playlist.advance(ExpandMode.MANUAL);

                        BaseAdapter baseAdapter = (BaseAdapter)getListAdapter();

                        if (baseAdapter != null){
                            baseAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle_box){
                PlayOrder newPlayOrder = (getPlaybackOrder() == PlayOrder.SEQUENTIAL) ?
                    PlayOrder.SHUFFLE : PlayOrder.SEQUENTIAL;
            } else if (id == R.id.indicator_repeat_box){
                // Reads the stored repeat mode from the shared preferences file that setRepeatMode
                // writes, then cycles it OFF to ONE_TRACK to ALL_TRACKS to OFF. For example, a
                // stored "ONE_TRACK" becomes ALL_TRACKS and is saved back. valueOf throws
                // IllegalArgumentException if the stored string is not a constant name.
                RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity",
                    MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));

                switch (repeatMode){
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
     * An item id of -1 goes straight to the superclass. Any other id is a row position, which the
     * switch turns into a playlist index and acts on according to the group. Known groups report
     * handled even when their guard skipped the action, while unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item){
        boolean handled = false;
        int index = item.getItemId();

        if (index != -1){
            // For example, a long press on row 3 gives item id 3, and with an offset of 0 that is
            // playlist index 3.
            index += playlistOffset;
            int groupId = item.getGroupId();

            switch (groupId) {
            case MENU_RINGTONE:
                if (ringtoneMenuEnabled){
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MENU_NOTIFICATION:
                if (notificationMenuEnabled){
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MENU_ALARM:
                if (alarmMenuEnabled){
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                }
                break;

            case MENU_SHARE:
                // Builds the share text from the item through describeItem. The text only stays
                // empty when the item has neither a title nor a URI, and then the theme name is
                // used instead.
                if (shareMenuEnabled){
                    AudioItem audioItem;
                    Intent intent = null;

                    if (playlist != null){
                        audioItem = playlist.getItem(index);

                        if (audioItem != null){
                            String text = describeItem(audioItem);

                            if (text.length() == 0) {
                                // Nothing to describe, so use the title.
                                String title = ThemeHelper.getThemeName(this, themeId);
                                text = getString(R.string.listening_to) + " " + title;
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

                    // intent stays null on either error path, so only a successfully built share
                    // text starts the chooser activity.
                    if (intent != null){
                        startActivity(intent);
                    }
                }
                break;

            case MENU_TRACK_INFO:
                if (playlist != null){
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null){
                        // Save this item for use when the track info is ready.

                        audioItem.getTrackType().isLiveStream();
                        // Only the item is stored here. showDialog triggers onPrepareDialog, which
                        // starts the actual fetch and reads pendingTrackItem.
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null){
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null){
                        // Only downloadable, non-live items are queued. With the service bound it
                        // is called directly. Otherwise a DOWNLOAD intent starts the service
                        // unbound, with AUTOPLAY set true, and AudioCacheServiceReceiver reads
                        // that extra on DOWNLOADED to begin playback.
                        if ((audioItem.isDownloadable() == true) && (audioItem.getTrackType().isLiveStream() == false)){
                            if (audioCacheService != null){
                                audioCacheService.download(audioItem.getUri(), false, true);
                            } else {
                                String url = audioItem.getUri();

                                Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", url);
                                intent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

            case MENU_DOWNLOAD:
                if (playlist != null){
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null){
                        // The same as download-and-play, except the intent fallback sends AUTOPLAY
                        // false, so a finished download is not played automatically.
                        if ((audioItem.isDownloadable() == true) && (audioItem.getTrackType().isLiveStream() == false)){
                            if (audioCacheService != null){
                                audioCacheService.download(audioItem.getUri(), false, false);
                            } else {
                                String url = audioItem.getUri();

                                Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", url);
                                intent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

            case MENU_STREAM:
                // Stream and Play share playTrack. Whether audio streams or plays from the cache
                // is left to the services.
                playTrack(index);
                break;

            case MENU_PLAY:
                playTrack(index);
                break;

            case MENU_PAUSE:
                if (audioService != null && playlist != null){
                    // Pause, stop and rewind only act on the row that is the service's current
                    // track in this same playlist. For any other row the menu choice is a no-op.
                    boolean canControl = (playlist.matches(audioService.getPlaylist()) && (playlist.isCurrentIndex(index)));

                    if (canControl){
                        audioService.prepare();
                        audioService.setAutoPlay(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case MENU_STOP:
                if (audioService != null && playlist != null){
                    boolean canControl = (playlist.matches(audioService.getPlaylist()) && (playlist.isCurrentIndex(index)));

                    if (canControl){
                        audioService.prepare();
                        audioService.setAutoPlay(true);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case MENU_REWIND:
                if (audioService != null && playlist != null){
                    boolean canControl = (playlist.matches(audioService.getPlaylist()) && (playlist.isCurrentIndex(index)));
                    boolean rewound = false;

                    // A controllable track is seeked to 0 in the service, and its stored resume
                    // position is also reset. Any other track only gets its stored position reset,
                    // so the next playTrack sends SEEK_TO 0. Without a cache service the
                    // uncontrolled case does nothing and nothing is redrawn.
                    if (canControl){
                        audioService.prepare();
                        audioService.setAutoPlay(true);
                        audioService.seekTo(0);

                        if (audioCacheService != null){
                            audioCacheService.putInt(playlist.getUri(index), 0);
                        }

                        rewound = true;
                    } else if (audioCacheService != null){
                        audioCacheService.putInt(playlist.getUri(index), 0);
                        rewound = true;
                    }

                    if (rewound){
                        BaseAdapter baseAdapter = (BaseAdapter)getListAdapter();

                        if (baseAdapter != null){
                            baseAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case MENU_DELETE:
                if (playlist != null){
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null){
                        // A bound cache service deletes the item directly. Otherwise a DELETE
                        // intent starts the service with the item URI. Either way the DELETED
                        // broadcast later drives the toast.
                        if (audioCacheService != null){
                            audioCacheService.deleteItem(audioItem.getUri());

                        } else {
                            String url = audioItem.getUri();

                            Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this, AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", url);
                            startService(intent);
                        }
                    }
                }
                break;

            case MENU_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service. Unlike download and delete, this
                // action has no intent fallback.
                if (playlist != null && audioCacheService != null){
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null){
                        audioCacheService.cancelDownload(audioItem.getUri());
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Sets the layout and theme, registers the list for context menus, and restores saved dialog
     * and refresh state. It then picks the playlist source: a new LOAD request, the in-flight load
     * of the playlist manager, or a playlist built right away from resources.
     */
    @Override
    public void onCreate(Bundle savedState){
        boolean showTrackInfo = false;
        super.onCreate(savedState);

        setContentView(R.layout.audio_list);

        // Only the first creation resolves the theme, because themeId stays set for the life of
        // this instance.
        if (themeId == -1){
            themeId = ThemeHelper.getThemeId(this);
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null){
            ThemeHelper.setHomeEnabled(actionBar, false);
            ThemeHelper.applyActionBarTheme(actionBar, themeId);
        }

        final ListView listView = getListView();
        registerForContextMenu(listView);


        View background = findViewById(R.id.background_frosting);

        if (background != null){
            background.setBackgroundColor(0x7f333333);
        }

        // A recreated activity restores the track info state here. onPrepareDialog reads these
        // fields back when the dialog is shown again.
        if (savedState != null){
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            pendingTrackItem = savedState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null){
                // The user was waiting for track info when the configuration changed.
                showTrackInfo = true;
            } else {
                showTrackInfo = showingTrackInfo;
            }

            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            String savedTrackTitle = savedState.getString("StatusText");

            if (savedTrackTitle != null){
                setTrackTitle(savedTrackTitle);
            }
            // playlistExpandable may be overwritten below when no load is running, because it is
            // then recomputed from the resources.
            refreshIndicatorVisible = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        // When the playlist manager is already loading, no second LOAD is started, and the result
        // arrives through the registered receiver.
        boolean isLoadingPlaylist = Podcast6532_PlaylistManager.isLoading(this);

        if (!isLoadingPlaylist){
            // Isn't loading the playlist.  Check whether the playlist
            // contains wildcards that must be expanded.
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Podcast6532_track_types, R.array.Podcast6532_track_files);

            if (playlistExpandable){
                // The playlist contains wildcards.  Load the playlist with a maximum age of one day unless
                // track info is being restored.  If the cached copy of the playlist is older than the maximum
                // age, it will be ignored.
                needRefreshAction = true;
                // A track info restore passes 0, so by the age rule above any cached copy is too
                // old. Otherwise the limit is 86400000 ms, which is 24 × 60 × 60 × 1000.
                long maxAge = (showTrackInfo || showingTrackInfo) ?
                    0L : 86400000L;
                // The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. The
                // second one makes PlaylistManagerReceiver call expandPlaylist.
                Intent intent = new Intent("com.mivorio.dev232445.app294309.Podcast6532.PlaylistManager.action.LOAD", null, this, Podcast6532_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", "Podcast6532_playlist.json");
                intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            } else {
                // The playlist is built straight from the four parallel resource arrays of files,
                // titles, descriptions and track types. Repeat starts OFF here, not from the
                // stored preference.
                playlist = new PlaylistBuilder(this)
                    .setName("Podcast6532/podcast_playlist_294309_232445_6532")
                    .setResources(this,
                        R.array.Podcast6532_track_files,
                        R.array.Podcast6532_track_titles,
                        R.array.Podcast6532_track_descriptions,
                        R.array.Podcast6532_track_types)
                    .setExpandMode(ExpandMode.MANUAL)
                    .setPlayOrder(getPlaybackOrder())
                    .setRepeatMode(RepeatMode.OFF)
                    .setItemClass("com.mivorio.dev232445.app294309.Podcast6532_Episode")
                    .build();
                refreshListAdapter(listView);
            }
        } else {
            // A load is already in flight. A fresh start still works out whether the refresh
            // action is needed, while a restore keeps the flags read from the bundle.
            if (savedState == null){
                // Not restored from a saved state, so check whether the playlist can be expanded.
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast6532_track_types, R.array.Podcast6532_track_files);

                if (playlistExpandable){
                   needRefreshAction = true;
                }
            }

            // While the manager is expanding, showRefreshIndicator either shows the spinner now
            // or, before the menu exists, leaves a pending flag for onCreateOptionsMenu.
            if (Podcast6532_PlaylistManager.isExpanding(this)){
                showRefreshIndicator();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout customLayout = (LinearLayout)findViewById(R.id.contentLayout);
        ActivityTracker.onCreate(this, customLayout);

        AnalyticsHelper.init(this);
    }

    /**
     * Builds the per-row menu. Each item uses the row position as its id and the action as its
     * group. The cast assumes the menu comes from the list registered in onCreate. A null playlist
     * or an out-of-range index gives an empty menu with no header.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info)
    {
        super.onCreateContextMenu(menu, v, info);

        AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo)info;
        int index = (adapterInfo.position) + playlistOffset;

        if (playlist != null){
            if (playlist.isValidIndex(index)){
                AudioItem audioItem = playlist.getItem(index);

                if (audioItem != null){
                    menu.setHeaderTitle(audioItem.getTitle());
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Without a bound cache service, no playback or download items are added and only
                // Share can appear.
                if (audioCacheService != null){
                    // This branch covers remote, downloadable items that the cache has not loaded
                    // yet. Every other item takes the else branch, which offers play, playback
                    // control and delete.
                    if ((audioItem != null) &&
                            (audioItem.isDownloadable() == true) &&
                            (audioItem.isLocalFile() == false) &&
                            (audioCacheService.isLoaded(audioItem.getUri()) == false))
                    {
                        // Only show the download menu item if the item can be downloaded and the item has not
                        // been downloaded or isn't being downloaded.
                        String url = audioItem.getUri();
                        CacheState cacheState;

                        // Download is offered unless the item is queued, downloading, downloaded
                        // or playing. For example, a STREAMING item still gets Download, but the
                        // check below leaves out Download-and-play for it.
                        boolean canDownload = (audioCacheService != null &&
                            (cacheState = audioCacheService.getState(url)) != CacheState.QUEUED &&
                            cacheState != CacheState.DOWNLOADING &&
                            cacheState != CacheState.DOWNLOADED &&
                            cacheState != CacheState.PLAYING);

                        if (canDownload){
                            if (audioCacheService.getState(audioItem.getUri()) != CacheState.STREAMING){
                                menu.add(MENU_DOWNLOAD_AND_PLAY, adapterInfo.position, 0, R.string.podcast_context_menu_download_and_play);
                            }

                            menu.add(MENU_DOWNLOAD, adapterInfo.position, 0, R.string.podcast_context_menu_download);
                        }

                        url = audioItem.getUri();
                        boolean canCancelDownload = (audioCacheService != null &&
                            audioCacheService.getState(url) == CacheState.DOWNLOADING);

                        if (canCancelDownload){
                            menu.add(MENU_CANCEL_DOWNLOAD, adapterInfo.position, 0, R.string.podcast_context_menu_cancel_download);
                        }

                        url = audioItem.getUri();

                        // Stream is offered only when the cache state is none of STREAMING,
                        // DOWNLOADING, DOWNLOADED or PLAYING.
                        boolean canStream = (audioCacheService != null &&
                            (cacheState = audioCacheService.getState(url)) != CacheState.STREAMING &&
                            cacheState != CacheState.DOWNLOADING &&
                            cacheState != CacheState.DOWNLOADED &&
                            cacheState != CacheState.PLAYING);

                        if (canStream){
                            menu.add(MENU_STREAM, adapterInfo.position, 0, R.string.podcast_context_menu_stream);
                        }

                        // Playback control only applies when the service holds this same playlist
                        // and the row is its current track.
                        boolean canControl = ((audioService != null) &&
                            ((playlist.matches(audioService.getPlaylist())) &&
                                (playlist.isCurrentIndex(index))));

                        if (canControl && audioService.isPlaying()){
                            menu.add(MENU_PAUSE, adapterInfo.position, 0, R.string.podcast_context_menu_pause);
                        }

                        // Stop is offered while playing or paused, and Rewind only once the
                        // service position is past 0. For other rows, Rewind depends on the resume
                        // position stored in the cache.
                        if (canControl && (audioService.isPlaying() || audioService.isPaused())){
                            menu.add(MENU_STOP, adapterInfo.position, 0, R.string.podcast_context_menu_stop);

                            if ((audioService != null) && audioService.getPosition() > 0){
                                menu.add(MENU_REWIND, adapterInfo.position, 0, R.string.podcast_context_menu_rewind);
                            }
                        } else {
                            int cachePosition = audioCacheService.getInt(audioItem.getUri());

                            if (cachePosition > 0){
                                menu.add(MENU_REWIND, adapterInfo.position, 0, R.string.podcast_context_menu_rewind);
                            }
                        }
                    } else {
                        // The item cannot be downloaded or is already downloaded.  Only
                        // show menu items for playing or deleting the item.
                        boolean canControl = ((audioService != null) &&
                            ((playlist.matches(audioService.getPlaylist())) &&
                                (playlist.isCurrentIndex(index))));

                        // In this branch the playback state comes from the playlist object, not
                        // from the service.
                        PlaybackState playbackState = playlist.getState();

                        // Play is left out only when this row is the controllable current track
                        // and it is already playing.
                        if (!canControl || playbackState != PlaybackState.Playing){
                            // Show the play menu item unless the selected item is currently playing.
                            menu.add(MENU_PLAY, adapterInfo.position, 0, R.string.podcast_context_menu_play);
                        }

                        if (canControl){
                            // Pause is also offered while preparing, so a pending start can be
                            // cancelled.
                            if ((playbackState == PlaybackState.Playing) || (playbackState == PlaybackState.Preparing)){
                                menu.add(MENU_PAUSE, adapterInfo.position, 0, R.string.podcast_context_menu_pause);
                            }

                            if (playbackState != PlaybackState.Stopped){
                                menu.add(MENU_STOP, adapterInfo.position, 0, R.string.podcast_context_menu_stop);
                            }

                            if ((audioService != null) && audioService.getPosition() > 0){
                                menu.add(MENU_REWIND, adapterInfo.position, 0, R.string.podcast_context_menu_rewind);
                            }
                        } else {
                            int cachePosition = audioCacheService.getInt(audioItem.getUri());

                            if (cachePosition > 0){
                                menu.add(MENU_REWIND, adapterInfo.position, 0, R.string.podcast_context_menu_rewind);
                            }
                        }

                        // Delete only appears for items the cache reports as loaded.
                        if (audioItem != null && audioCacheService.isLoaded(audioItem.getUri())){
                            menu.add(MENU_DELETE, adapterInfo.position, 0, R.string.podcast_context_menu_delete);
                        }
                    }
                }

                // shareMenuEnabled starts true and is not changed by any of the handlers here, so
                // every valid row offers Share.
                if (shareMenuEnabled){
                    menu.add(MENU_SHARE, adapterInfo.position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The framework calls this once per id and keeps the dialog. The contents are filled each time
     * by onPrepareDialog. Ids that are not handled here go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        if (id == DIALOG_TRACK_INFO){
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll position.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(R.string.ok, new PodcastOkListener2(this))
                .setOnCancelListener(new PodcastCancelListener2(this))
                .create();
        } else if (id == DIALOG_GETTING_TRACK_INFO){
            // Cancelling the progress dialog goes to a listener that gets the activity, so the
            // running fetch can be stopped.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new PodcastCancelTaskListener2(this));
            dialog = progressDialog;
        } else if (id == DIALOG_INITIALIZING){
            dialog = DialogFactory.create(this);
        } else {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Inflates the options menu, then removes the items that do not apply. Share is dropped while
     * shareActionEnabled is false, and refresh is dropped while needRefreshAction is false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Customize app menu.
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareActionEnabled){
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null){
                final ShareActionProvider provider = (ShareActionProvider)shareItem.getActionProvider();
                provider.setHistoryFileName("share_history.xml");
                provider.setIntent(buildShareIntent());
            }
        } else {
            menu.removeItem(R.id.share);
        }

        ThemeHelper.applyMenuTheme(inflater, menu, true);

        // Bundled playlist.
        if (needRefreshAction){
            // Keeping the item lets the spinner methods set or clear its action view later.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Fulfils a spinner request made before the menu existed, and showRefreshIndicator
            // then clears the pending flag.
            if (refreshIndicatorVisible){
                showRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;

            // Remove the refresh menu item if not loading the bundled playlist.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels any track info fetch with interruption and drops the service and pending-item
     * references. It also clears the album art drawables so the view stops holding its images.
     */
    @Override
    protected void onDestroy()
    {
        ActivityTracker.onDestroy(this);
        super.onDestroy();

        AudioService service = audioService;

        if (trackInfoTask != null){
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        this.audioService = null;

        if (albumArtView != null){
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    /**
     * Opens the episode screen for the tapped row, passing the playlist index and the playlist
     * itself. FLAG_ACTIVITY_CLEAR_TOP reuses an episode screen already on the back stack.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        int startPosition = position + playlistOffset;

        if (startPosition >= 0){
            Intent intent = new Intent(this, Podcast6532_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", startPosition);
            intent.putExtra("PLAYLIST", playlist);

            startActivity(intent);
        }

        super.onListItemClick(l, v, position, id);
    }

    /**
     * Handles the fixed menu ids. Anything left unhandled goes to ThemeHelper first and then to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled = false;

        switch (menuItem.getItemId()){
        case R.id.stop:
            if (audioService != null){
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;

        case R.id.preferences:
            Intent startPreferencesActivity = new Intent(this, PodcastPreferences.class);
            startActivity(startPreferencesActivity);
            handled = true;
            break;

        case R.id.refresh:
            // The scroll position is saved first, because a finished expand calls
            // refreshListAdapter, which restores from those saved values.
            savePlaylistState();
            expandPlaylist();
            handled = true;
            break;

        case R.id.share:
            Intent shareIntent = buildShareIntent();
            startActivity(shareIntent);
            handled = true;
            break;

        case R.id.shuffle_mode_on:
        {
            PlayOrder playOrder = PlayOrder.SHUFFLE;
            break;
        }

        case R.id.shuffle_mode_off:
        {
            PlayOrder playOrder = PlayOrder.SEQUENTIAL;
            break;
        }

        case R.id.repeat_mode_off:
            // The menu repeat choices pass a null message, so setRepeatMode shows no toast for
            // them. They do nothing when no playlist is loaded.
            if (playlist != null){
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null){
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null){
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.goto_current_track:
            // The episode screen opens only when the service holds this playlist and that playlist
            // has a current index. In every other case the user gets a toast.
            if ((playlist != null) && (audioService != null)){
                boolean playlistIsCurrent = playlist.matches(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();

                if (playlistIsCurrent && currentTrackIndex != -1){
                    Intent intent = new Intent(this, Podcast6532_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentTrackIndex);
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
        }

        if (handled == false){
            handled = ThemeHelper.handleMenuItem(this, menuItem) || super.onOptionsItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * Saves the scroll and playback state on every pause, so refreshListAdapter can restore it
     * later. It also ends any configuration-change window opened by
     * onRetainNonConfigurationInstance.
     */
    @Override
    protected void onPause()
    {
        ActivityTracker.pauseSession();
        ActivityTracker.onPause(this);
        super.onPause();

        savePlaylistState();
        configurationChanging = false;
    }

    /**
     * For the info dialog, copies the saved fields into the inflated view. For the progress
     * dialog, starts the fetch that matches the kind of pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO){
            // Without showingTrackInfo or the inflated view, the dialog is shown with whatever it
            // held before.
            if (showingTrackInfo && trackInfoView != null){
                TextView txt;
                View headerView;
                View lineView;

                // Title
                txt = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (txt != null){
                    // A null or empty title shows the no_title text, while every other field hides
                    // its heading, line and text entirely.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0){
                        txt.setText(trackInfoTitle);
                    } else {
                        txt.setText(getString(R.string.no_title));
                    }
                }

                // Artist
                headerView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                txt = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // Artist, album, year, the trackInfoShoutcast field and description all follow one
                // pattern. A non-empty value shows its heading, divider and text, and an empty
                // value sets all three to GONE so no blank section is left.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0){
                    // Show Heading.
                    if (headerView != null){
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null){
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (txt != null){
                        txt.setText(trackInfoArtist);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide Heading.
                    if (headerView != null){
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null){
                        lineView.setVisibility(View.GONE);
                    }

                    if (txt != null){
                        txt.setVisibility(View.GONE);
                    }
                }

                // Album
                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                txt = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0){
                    // Show Heading.
                    if (headerView != null){
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null){
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (txt != null){
                        txt.setText(trackInfoAlbum);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide Heading.
                    if (headerView != null){
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null){
                        lineView.setVisibility(View.GONE);
                    }

                    if (txt != null){
                        txt.setVisibility(View.GONE);
                    }
                }


                // Year
                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                txt = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0){
                    // Show Heading.
                    if (headerView != null){
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null){
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (txt != null){
                        txt.setText(trackInfoYear);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide Heading.
                    if (headerView != null){
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null){
                        lineView.setVisibility(View.GONE);
                    }

                    if (txt != null){
                        txt.setVisibility(View.GONE);
                    }
                }


                // Shoutcast
                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                txt = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0){
                    // Show Heading.
                    if (headerView != null){
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null){
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (txt != null){
                        txt.setText(trackInfoShoutcast);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide Heading.
                    if (headerView != null){
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null){
                        lineView.setVisibility(View.GONE);
                    }

                    if (txt != null){
                        txt.setVisibility(View.GONE);
                    }
                }


                // Description
                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                txt = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0){
                    // Show Heading.
                    if (headerView != null){
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null){
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (txt != null){
                        txt.setText(trackInfoDescription);
                        txt.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the dialog lays out.
                        // Before layout the ScrollView has no content height to scroll within.
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null){
                            scrollView.post(new PodcastScrollRunnable2(this, scrollView));
                        }
                    }
                } else {
                    // Hide Heading.
                    if (headerView != null){
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null){
                        lineView.setVisibility(View.GONE);
                    }

                    if (txt != null){
                        txt.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO){
            AudioItem item = pendingTrackItem;

            if (item != null){
                // Live streams are looked up remotely by URI. Other items read their metadata
                // either from a bundled asset or from their URI.
                if (item.getTrackType().isLiveStream()){
                    pendingTrackItem = item;
                    PodcastStreamInfoCallback2 callback = new PodcastStreamInfoCallback2(this, item);
                    RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                    trackInfoTask = task;
                    task.execute(new String[]{item.getUri()});
                } else {
                    pendingTrackItem = item;
                    PodcastTrackInfoCallback2 listener = new PodcastTrackInfoCallback2(this, item);

                    if (item.isAsset()){
                        MetadataTask task = new MetadataTask(listener);
                        trackInfoTask = task;

                        try {
                            String url = item.getUri();
                            // Asset paths are relative to the playlist folder when it has one. For
                            // example, folder "audio" and URI "a.mp3" open "audio/a.mp3".
                            String assetPath = (playlist != null ? playlist.getFolder() : null);

                            if (assetPath != null && !"".equals(assetPath)){
                                // Add the playlist directory to the current URL.
                                url = assetPath + "/" + url;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(url);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException ioe){
                            // When the asset cannot be opened, the fetch state is cleared and the
                            // fallback runnable is posted to the UI thread.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (uiHandler != null){
                                uiHandler.post(new PodcastStreamInfoRunnable(this, item));
                            }
                        }
                    } else {
                        MetadataLoadTask task = new MetadataLoadTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.getUri()});
                    }
                }
            } else {
                // No pending item, for example when the item was lost, leads to a toast runnable
                // posted to the UI thread.
                if (uiHandler != null){
                    uiHandler.post(new PodcastTrackInfoToast(this));
                }
            }
        }
    }

    /**
     * The goto-current-track item is only visible when the service holds this playlist and that
     * playlist has a current index. It is hidden when either the playlist or the service is
     * missing.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem nextItem;
        boolean handled = false;

        nextItem = menu.findItem(R.id.goto_current_track);

        if (nextItem != null){
            if (playlist != null) {
                if (audioService != null){
                    boolean isPlaylistCurrent = playlist.matches(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();

                    nextItem.setVisible((isPlaylistCurrent) && (currentTrackIndex != -1));

                } else {
                    // Hide this menu item. There is no current service for this activity.
                    nextItem.setVisible(false);
                }
            } else {
                // Hide this menu item. There is no current playlist for this activity.
                nextItem.setVisible(false);
            }
        }

        handled = super.onPrepareOptionsMenu(menu);

        return handled;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists report the restart to the tracker.
        if (playlistExpandable){
            ActivityTracker.onRestart();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Runs after onCreate and onStart but before onResume, so the list state restored in
        // onResume wins over the preference-based restore in refreshListAdapter.
        super.onRestoreInstanceState(savedInstanceState);

        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (listState != null){
            // Restore the list scroll position.
            ListView list = getListView();
            list.onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Marks that a configuration change is in progress. onPause clears the mark again.
        configurationChanging = true;

        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The keys written here mirror the ones onCreate and onRestoreInstanceState read, so a
        // renamed key must be changed in both places.
        super.onSaveInstanceState(outState);

        listState = getListView().onSaveInstanceState();

        outState.putParcelable("listState", listState);

        if (pendingTrackItem != null){
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog scroll position is captured only while the dialog is showing. Otherwise the
        // previous trackInfoScrollY value is not written.
        if (showingTrackInfo && trackInfoView != null){
            // Save the scroll position.
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);

            if (trackInfoScrollView != null){
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshIndicatorVisible);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Applies the theme and play mode, binds both services and registers the four receivers. Each
     * receiver is created only when its field is null, and onStop nulls them, so a stop/start
     * cycle registers each one exactly once.
     */
    @Override
    protected void onStart()
    {
        Intent intent;
        super.onStart();

        ActivityTracker.onStart();

        // Set the action bar theme if necessary.
        ActionBar actionBar = getSupportActionBar();
        ThemeHelper.applyActionBarTheme(actionBar, themeId);

        // Use the set play mode from Preferences.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binding the audio service also creates it if needed, so it runs even when nothing is
        // playing.
        bindAudioService();

        // Attach the cache service.
        if (cacheServiceBound == false && cacheServiceBinding == false){
            // The binding flag is set before bindService, so a second onStart before the
            // connection arrives does not bind again.
            cacheServiceBinding = true;
            intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up the cache service event receiver.
        if (cacheServiceReceiver == null){
            // Cache broadcasts handled by AudioCacheServiceReceiver. An action must be added here
            // for the receiver to see it.
            IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheServiceReceiver = new AudioCacheServiceReceiver(this);

            if (cacheServiceReceiver != null){
                registerReceiver(cacheServiceReceiver, filter);
            }
        }

        // Set up the audio service event receiver.
        if (audioServiceReceiver == null){
            // Audio service broadcasts. The receiver drops all of them unless the service holds
            // this playlist.
            IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev232445.app294309.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver(this);

            if (audioServiceReceiver != null){
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Set up the set ringtone event receiver.
        if (ringtoneReceiver == null){
            // Results from SetRingtoneService after setAsRingtone starts it.
            IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev232445.app294309.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver(this);

            if (ringtoneReceiver != null){
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Set up the playlist manager event receiver.
        if (playlistManagerReceiver == null){
            // Playlist manager results for the LOAD, EXPAND and SAVE requests this activity sends.
            IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.Podcast6532.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev232445.app294309.Podcast6532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev232445.app294309.Podcast6532.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev232445.app294309.Podcast6532.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev232445.app294309.Podcast6532.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver(this);

            if (playlistManagerReceiver != null){
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Saves an expanded playlist unless the manager is already saving, cancels the refresh task,
     * and unbinds both services. It detaches the adapter's status source before the cache is
     * unbound, then unregisters every receiver and hides the spinner.
     */
    @Override
    protected void onStop(){
        super.onStop();

        if (playlistExpandable){
            // Save the playlist since it was expanded.  Don't save the playlist if it
            // is being saved by the playlist manager.
            if (!Podcast6532_PlaylistManager.isSaving(this)){
                savePlaylistFile();
            }
        }

        if (cacheLoadTask != null){
            cacheLoadTask.cancel(true);
            cacheLoadTask = null;
        }

        // Unbind attached services.
        if (audioServiceBound){
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter)getListAdapter();

        if (playlistAdapter != null){
            // Detached here so the adapter stops reading status from the cache service, which is
            // unbound just after.
            playlistAdapter.setStatusSource(null);
        }

        if (cacheServiceBound){
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }

        if (cacheServiceReceiver != null){
            unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null){
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null){
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null){
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The dropped views are looked up again on demand by setTrackTitle and the position
        // handler.
        trackTitleView = null;
        progressSeekBar = null;
        hideRefreshIndicator();
        ActivityTracker.onStop();
    }

    @Override
    protected void onUserLeaveHint(){
        AudioService service = audioService;
    }

    /**
     * Asks the playlist manager to write the current playlist to the shared JSON file. The manager
     * answers with PLAYLIST_SAVED.
     */
    void savePlaylistFile(){
        // Bundled playlist.
        Intent intent = new Intent("com.mivorio.dev232445.app294309.Podcast6532.PlaylistManager.action.SAVE", null, this, Podcast6532_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", "Podcast6532_playlist.json");
        intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST", playlist);
        startService(intent);
    }

    /**
     * Sends a bare playlist plus the resource array ids to the playlist manager, which expands
     * them and saves the result. The spinner stays up until a PLAYLIST_EXPANDED broadcast, or an
     * ERROR with ERROR_EXPANDING, hides it.
     */
    final void expandPlaylist(){
        // Bundled playlist.
        Intent intent = new Intent("com.mivorio.dev232445.app294309.Podcast6532.PlaylistManager.action.EXPAND", null, this, Podcast6532_PlaylistManager.class);

        Playlist newPlaylist = new PlaylistBuilder(this)
            .setName("Podcast6532/podcast_playlist_294309_232445_6532")
            .setExpandMode(ExpandMode.MANUAL)
            .setPlayOrder(getPlaybackOrder())
            .setRepeatMode(RepeatMode.OFF)
            .setItemClass("com.mivorio.dev232445.app294309.Podcast6532_Episode")
            .build();

        if (newPlaylist != null){
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST", newPlaylist);
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast6532_track_files);
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast6532_track_titles);
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast6532_track_descriptions);
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast6532_track_types);
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", "Podcast6532_playlist.json");
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshIndicator();
        } else {
            // If no playlist could be built, the list is refreshed with the existing playlist
            // instead.
            Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
            refreshListAdapter(getListView());
        }
    }

    /**
     * Records the first visible row and its pixel offset so refreshListAdapter can restore the
     * exact scroll. For example, row 7 scrolled 40 px off the top gives listIndex 7 and listTop
     * -40. An empty list gives listTop 0.
     */
    private void savePlaylistState(){
        // Save the list scroll position and the playback state.
        int listIndex = getListView().getFirstVisiblePosition();
        View firstChild = getListView().getChildAt(0);
        int listTop = (firstChild == null) ? 0 : firstChild.getTop();

        SharedPreferences savedState = getPreferences(MODE_PRIVATE);

        if (savedState != null){
            SharedPreferences.Editor editor = savedState.edit();

            if (editor != null){
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);

                // Playback state and current track are stored only while a playlist is loaded.
                if (playlist != null){
                    editor.putString("playerState", playlist.getState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    // Keeps the audio service in step with a newly loaded or expanded playlist.
    void syncServicePlaylist(Playlist newPlaylist){
        // When the service holds a different but matching playlist object, its position carries
        // over to the new one. A non-matching service playlist returns early and is left alone.
        // The same object skips the index work and only syncs the state and the service.
        if (audioService != null && newPlaylist != null){
            Playlist audioPlaylist = audioService.getPlaylist();

            if (audioPlaylist != null){
                if (audioPlaylist != playlist){
                    if (!audioPlaylist.matches(newPlaylist)){
                        return;
                    }

                    // Use the current position from the audio service playlist in the updated playlist.
                    int index = audioPlaylist.getCurrentIndex();

                    // The service playlist's index is trusted only when it still points at the
                    // service's current item. Otherwise the item is looked up in the new playlist,
                    // first by equality and then by URI, and a failed lookup gives -1.
                    if (index == -1 || !AudioItem.isSameItem(audioPlaylist.getItem(index), audioService.getCurrentItem())){
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null){
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1){
                                index = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)){
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.setPlaybackState(audioService.getState());
            }

            // Update the playlist that is currently being observed by the audio service.
            audioService.setPlaylist(newPlaylist);
            audioService.prepare();
        }
    }

    /**
     * Makes the index current, gives the playlist to the service, and starts playback with a
     * resume position taken from the cache. It also binds the service if it is not bound yet.
     * Nothing is sent while the service is null.
     */
    private void playTrack(int index){
        if (playlist != null){
            playlist.setCurrentIndex(index);
        }

        AudioItem item = (AudioItem)getListAdapter().getItem(index);

        if (item != null){
            if (audioService != null){
                audioService.setPlaylist(playlist);
                audioService.prepare();
                audioService.setAutoPlay(true);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", index);

                if (audioCacheService != null){
                    // Seek to the previous position if the audio is cached locally.
                    int seekTo = audioCacheService.getInt(item.getUri());

                    // Stored positions of 0 or more are sent as SEEK_TO. A Rewind that stored 0
                    // therefore restarts the track.
                    if (seekTo >= 0){
                        intent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", seekTo);
                    }
                }

                startService(intent);
                trackTitleView = null;

                // The same play intent is used to bind, so the connection targets the service
                // class that was just started.
                if (!audioServiceBound){
                    audioServiceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, then persists it under REPEAT_MODE in the
     * shared preferences file read by onClick and PlaylistManagerReceiver. A null or empty message
     * skips the toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String repeatString){
        if (audioService != null){
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null){
            playlist.setRepeatMode(repeatMode);
        }

        // Save the repeat mode to the preferences.
        SharedPreferences savedState = getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity",
            MODE_PRIVATE);

        if (savedState != null){
            SharedPreferences.Editor editor = savedState.edit();

            if (editor != null){
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (repeatString != null && repeatString.length() > 0){
            if (repeatString != null && repeatString.length() > 0){
                if (toast == null){
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null){
                    toast.setText(repeatString);
                    toast.show();
                }
            }
        }
    }

    /**
     * Needs mounted external storage, a valid index and a non-live item. It then sends the item,
     * its playlist folder and the type to SetRingtoneService. Each failure shows its own toast
     * instead.
     */
    private void setAsRingtone(int index, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)){
            if (playlist != null){
                AudioItem audioItem = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;

                if (audioItem != null){
                    if (audioItem.getTrackType().isLiveStream() == true){
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager mgr = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
                        // A missing TelephonyManager counts as a phone. A device with
                        // PHONE_TYPE_NONE can still set notification and alarm sounds, but not a
                        // ringtone.
                        boolean isPhone = (mgr == null) || (mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

                        if (isPhone || (ringtoneType != RingtoneManager.TYPE_RINGTONE)){
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }else{
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value. setAsRingtone only passes these three.
     */
    private String getRingtoneTypeName(int ringtoneType){
        String typeName;

        switch (ringtoneType){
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
     * statusText is stored before the view lookup, so the title is saved across recreation even
     * while the view is missing.
     */
    void setTrackTitle(String title){
        statusText = title;

        if (trackTitleView == null){
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null){
            trackTitleView.setText(title);
        }
    }

    final void setCurrentTime(String text){
        if (timeCurrentView == null){
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null){
            timeCurrentView.setText(text);
        }
    }

    final boolean isPlaylistCurrent(){
        // True only when both service and playlist exist and the service's playlist matches this
        // one. Transport commands and audio broadcasts depend on this test.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    // True if the cache holds a downloaded file for the given URL.
    boolean isDownloaded(String url){
        // A null or empty URL returns false without asking the cache. Otherwise the cache path for
        // the URL is checked for an existing file.
        return audioCacheService != null && url != null && url.length() > 0
            && new File(audioCacheService.getPath(url)).exists();
    }

    /**
     * Skips the call while already bound or still binding, so repeated calls from onStart and the
     * receivers cost nothing.
     */
    final void bindAudioService(){
        if (!audioServiceBound && !audioServiceBinding){
            audioServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev232445.app294309.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    final PlayOrder getPlaybackOrder(){
        PlayOrder playOrder = PlayOrder.SEQUENTIAL;

        if (playOrder == null){
            if (playlist != null){
                playOrder = playlist.getPlayOrder();
            } else if (audioService != null){
                playOrder = audioService.getPlayOrder();
            } else {
                playOrder = PlayOrder.SEQUENTIAL;
            }
        }

        return playOrder;
    }

    final void hideRefreshIndicator(){
        // The spinner is removed when the menu item exists, and any pending request is dropped
        // either way.
        if (refreshMenuItem != null){
            refreshMenuItem.setActionView(null);
        }
        refreshIndicatorVisible = false;
    }

    /**
     * Shares the active track as now-playing text plus URI, or otherwise the playlist's current
     * item through describeItem. For example, now playing "Ep 1" with URI U gives the listening_to
     * text, then "Ep 1 U". Now-playing text equal to the no_track string is skipped.
     */
    private Intent buildShareIntent(){
        String text = "";
        AudioItem audioItem;

        if (audioService != null && audioService.isActive()){
            // Share the current track.
            String nowPlayingText = audioService.getNowPlayingText();

            if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))){
                text = getString(R.string.listening_to) + " " + nowPlayingText;
            }

            audioItem = audioService.getCurrentItem();

            if (audioItem != null){
                if (text.length() > 0){
                    text += " ";
                }

                text += audioItem.getUri();
            }
        } else {
            // Share the current track if available.
            if (playlist != null && playlist.getCurrentIndex() != -1){
                text = describeItem(playlist.getCurrentItem());
            }
        }

        // Whenever nothing could be described, the text falls back to the theme name after the
        // listening_to text.
        if (text.length() == 0) {
            // Nothing to describe, so use the title.
            String title = ThemeHelper.getThemeName(this, themeId);
            text = getString(R.string.listening_to) + " " + title;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);

        return intent;
    }

    /**
     * Before the refresh item exists, only the pending flag is set. onCreateOptionsMenu shows the
     * spinner later and clears the flag.
     */
    private void showRefreshIndicator(){
        if (refreshMenuItem != null){
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshIndicatorVisible = false;
        } else {
            refreshIndicatorVisible = true;
        }
    }

    /**
     * Gives the listening_to text, the title, an optional parenthesised album, artist and date,
     * then the URI. For example, title T, album A and artist R give the listening_to text, then "T
     * (A, R) U". Without a title the text is the listening_to text and the URI, or empty when the
     * URI is empty.
     */
    private String describeItem(AudioItem audioItem){
        String txt = "";
        if (audioItem != null){
            String listeningTo = getString(R.string.listening_to);

            String title = audioItem.getTitle();

            if (title != null && title.length() > 0){
                txt = listeningTo + " " + title;

                // Show the album, artist, and/or track date if available.

                String album = audioItem.getAlbum();
                String artist = audioItem.getArtist();
                String date = audioItem.getDate();
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasDate = (date != null && date.length() > 0);

                if (hasAlbum || hasArtist || hasDate){
                    txt += " (";

                    if (hasAlbum){
                        txt += album;

                        if (hasArtist){
                            txt += ", " + artist;
                        }

                        if (hasDate){
                            // The date is parsed by DateParser and shown as an abbreviated month
                            // with the date.
                            txt += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasArtist){
                        txt += artist;

                        if (hasDate){
                            txt += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasDate){
                        txt += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                    }

                    txt += ")";
                }

                if (txt.length() > 0){
                    txt += " ";
                }

                txt += audioItem.getUri();
            } else {
                String url = audioItem.getUri();

                if (url != null && url.length() > 0){
                    txt = listeningTo +  " " + audioItem.getUri();
                }
            }
        }

        return txt;
    }

	/**
	 * Static so it does not capture the activity implicitly. The activity is passed in explicitly
	 * and used for every update.
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
	    final Podcast6532 activity;

	    public AudioCacheServiceReceiver(Podcast6532 activity)
	    {
	        super();
	        this.activity = activity;
	    }

	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	        Podcast6532 act = activity;
	        String action = intent.getAction();

	        // Any status change redraws the list so the rows pick up the new cache state.
	        if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)){
	            BaseAdapter adapter = (BaseAdapter)act.getListAdapter();

	            if (adapter != null){
	                adapter.notifyDataSetChanged();
	            }
	        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)){
	            // A finished or already-cached download plays only when its URI is in this
	            // playlist and AUTOPLAY was set on the request. The explicit PLAY intent works
	            // even when the service is unbound, and bindAudioService then connects to it.
	            String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");

	            if (url != null && url.length() > 0 && act.playlist != null){
	                int itemIndex = act.playlist.indexOfUri(url);

	                if (itemIndex != -1){
	                    boolean playNow = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);

	                    if (playNow){
	                        if (act.audioService != null){
	                            act.audioService.setPlaylist(act.playlist);
	                            act.audioService.prepare();
	                            act.audioService.setAutoPlay(true);
	                        }

	                        Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, act, AudioService.class);
	                        playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", itemIndex);
	                        playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
	                        act.startService(playIntent);
	                        act.bindAudioService();
	                    }
	                }
	            }
	        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)){
	            // The deleted-file toast appears only for URIs that belong to this playlist.
	            String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");

	            if (url != null && url.length() > 0){
	                boolean cached = (act.playlist != null) ? (act.playlist.indexOfUri(url) != -1) : false;

	                if (cached){
	                    Toast.makeText(act, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
	                }
	            }
	        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)){
	            String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");

	            // Only the load of this playlist's cache file starts the refresh task and redraws
	            // the list. Loads of other files are ignored.
	            if (filename != null && filename.equals("Podcast6532_cache.dat")){
	                act.cacheLoadTask = new EpisodeRefreshTask(act);

	                if (act.cacheLoadTask != null){
	                    act.cacheLoadTask.execute(new Void[]{});
	                }

	                BaseAdapter baseAdapter = (BaseAdapter)act.getListAdapter();

	                if (baseAdapter != null){
	                    baseAdapter.notifyDataSetChanged();
	                }
	            }
	        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)){
	            // Nothing to do.
	        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)){
	            // Nothing to do.
	        }
	    }
	}

	public static class AudioServiceReceiver extends BroadcastReceiver {
	    final Podcast6532 activity;

	    public AudioServiceReceiver(Podcast6532 activity)
	    {
	        super();
	        this.activity = activity;
	    }

	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	        Podcast6532 act = activity;
	        String action = intent.getAction();
	        // Every broadcast is dropped unless the service holds this playlist, so another
	        // screen's playback never changes this list.
	        boolean playlistIsCurrent = (activity.isPlaylistCurrent());

	        if (playlistIsCurrent){
	            if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)){
	                String state = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
	                int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
	                BaseAdapter adapter = (BaseAdapter)act.getListAdapter();

	                if (adapter != null){
	                    // State changes only redraw the list. The rows read the current state
	                    // themselves.
	                    adapter.notifyDataSetChanged();
	                }
	            } else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)){
	                int seekPosition;

	                if (act.progressSeekBar != null){
	                    // SEEK_POSITION is in milliseconds, and it is formatted by
	                    // formatDurationMillis for the time label. A missing extra gives 0.
	                    seekPosition = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
	                    act.progressSeekBar.setProgress(seekPosition);
	                    String timeText = FormatUtils.formatDurationMillis(seekPosition);

	                    if (act.timeCurrentView == null){
	                        act.timeCurrentView = (TextView)act.findViewById(R.id.time_current);
	                    }

	                    if (act.timeCurrentView != null){
	                        act.timeCurrentView.setText(timeText);
	                    }
	                }
	            } else if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
	                // Nothing to do.
	            } else if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)){
	                // Nothing to do.
	            } else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)){
	                String message = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");

	                if (message != null){
	                    // A playback error replaces the track title with the service's message.
	                    act.setTrackTitle(message);
	                }
	            }
	        }
	    }
	}

	/**
	 * Installs loaded or expanded playlists, reapplies the stored repeat mode and play order, and
	 * syncs the audio service. A missing cached copy triggers an expand. It also clears the
	 * refresh spinner when expanding ends.
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver {
	    final Podcast6532 activity;

	    public PlaylistManagerReceiver(Podcast6532 activity)
	    {
	        super();
	        this.activity = activity;
	    }


	    @Override
	    public void onReceive(Context context, Intent intent) {
	        Podcast6532 act = activity;
	        String action = intent.getAction();

	        if ("com.mivorio.dev232445.app294309.Podcast6532.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
	            // Bundled playlist.
	            boolean playlistModified = false;

	            // Set modified flag to true if the service has no playlist or already holds this one.
	            if (act.audioService != null){
	                // The check runs before act.playlist is replaced, so matches compares the
	                // service's playlist with the old playlist.
	                if (act.audioService.getPlaylist() == null){
	                    // Playlist has not been played.
	                    playlistModified = true;
	                } else if (act.audioService.getPlaylist().matches(act.playlist)){
	                    // The current playlist is already in the audio service.
	                    playlistModified = true;
	                }
	            }

	            // The stored repeat mode is reapplied because a loaded playlist brings its own
	            // settings.
	            RepeatMode repeatMode = RepeatMode.valueOf(context.getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
	            PlayOrder playOrder = act.getPlaybackOrder();
	            Playlist loadedPlaylist = intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");

	            if (loadedPlaylist != null){
	                act.playlist = loadedPlaylist;
	                act.playlist.setRepeatMode(repeatMode);
	                act.playlist.setPlayOrder(playOrder);

	                // The sync runs before the adapter refresh, so the list shows the carried-over
	                // current index.
	                act.syncServicePlaylist(act.playlist);

	                act.refreshListAdapter(act.getListView());

	                // Writes the freshly loaded playlist back to the JSON file.
	                act.savePlaylistFile();

	                if (playlistModified){
	                    // Set the playlist in the player.
	                    act.audioService.setPlaylist(act.playlist);
	                    act.audioService.prepare();
	                }

	                // Rebuilds the options menu so the goto-current-track visibility reflects the
	                // new playlist.
	                act.invalidateOptionsMenu();
	            }
	        } else if ("com.mivorio.dev232445.app294309.Podcast6532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
	            // Bundled playlist.
	            act.expandPlaylist();
	        } else if ("com.mivorio.dev232445.app294309.Podcast6532.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){
	            // Bundled playlist.
	            boolean playlistModified = false;

	            // Set modified flag to true if the service has no playlist or already holds this one.
	            if (act.audioService != null){
	                if (act.audioService.getPlaylist() == null){
	                    // Playlist has not been played.
	                    playlistModified = true;
	                } else if (act.audioService.getPlaylist().matches(act.playlist)){
	                    // The current playlist is already in the audio service.
	                    playlistModified = true;
	                }
	            }
	            RepeatMode repeatMode = RepeatMode.valueOf(context.getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
	            PlayOrder playOrder = act.getPlaybackOrder();

	            Playlist loadedPlaylist = intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");

	            if (loadedPlaylist != null){
	                // Expanded from wildcards.
	                act.playlist = loadedPlaylist;
	                act.playlist.setRepeatMode(repeatMode);
	                act.playlist.setPlayOrder(playOrder);

	                act.syncServicePlaylist(act.playlist);

	                act.refreshListAdapter(act.getListView());

	                // As in the load case, the service gets the expanded playlist when it had none
	                // or held the old one.
	                if (playlistModified){
	                    // Set the playlist in the player.
	                    act.audioService.setPlaylist(act.playlist);
	                    act.audioService.prepare();
	                }

	                act.invalidateOptionsMenu();
	            }

	            // The spinner is hidden even when the broadcast carried no playlist.
	            act.hideRefreshIndicator();
	        } else if ("com.mivorio.dev232445.app294309.Podcast6532.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)){
	            // Nothing to do.
	        } else if ("com.mivorio.dev232445.app294309.Podcast6532.PlaylistManager.broadcast.ERROR".equals(action)){
	            String status = intent.getStringExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS");

	            if (status != null){
	                // STATUS must be a LoadState constant name, because valueOf throws otherwise.
	                // Only ERROR_EXPANDING has an effect, which is to hide the spinner.
	                LoadState loadState = LoadState.valueOf(status);
	                switch (loadState)
	                {
	                case ERROR_EXPANDING:
	                    act.hideRefreshIndicator();
	                    break;

	                default:
	                    break;
	                }
	            }
	        }
	    }
	}

	/**
	 * Receives the ringtone result broadcasts. Both the success and error branches are empty.
	 */
	public static class SetRingtoneReceiver extends BroadcastReceiver {
	    final Podcast6532 activity;

	    public SetRingtoneReceiver(Podcast6532 activity)
	    {
	        super();
	        this.activity = activity;
	    }

	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	        String action = intent.getAction();

	        if ("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_SET".equals(action)){
	            // Nothing to do.
	        } else if ("com.mivorio.dev232445.app294309.SetRingtoneService.ERROR".equals(action)){
	            // Nothing to do.
	        }
	    }
	}
}
