/*
 * Shows a podcast's episode list and lets the user play, stream, download, cancel, rewind, delete
 * and share episodes through a long-press menu, an options menu and transport buttons. onCreate
 * either builds the playlist at once from resource arrays or, when those arrays mark it
 * expandable, asks the playlist manager service to load a saved JSON playlist; the result arrives
 * later in PlaylistManagerReceiver, which replaces the playlist field and hands it to the audio
 * service. onStart binds the audio and audio cache services and registers four broadcast
 * receivers, and onStop saves, unbinds and unregisters them, so audioService and audioCacheService
 * can be null at many points and most paths test them first. Dialog, spinner and scroll state
 * lives in fields that round-trip through the saved-instance Bundle and private preferences.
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
import android.content.Context;

/**
 * Activity that owns the episode list, the playlist and the links to both services. The nested
 * receivers hold an explicit reference to it and read or write several package-private fields
 * directly (playlist, audioService, seekBar, timeCurrentView, loadCacheTask), so changing the
 * visibility or meaning of those fields affects them too.
 */
public class Podcast6537 extends SherlockListActivity
    implements View.OnClickListener
{
    /**
     * -1 marks the theme as not yet resolved; onCreate fills it once from ThemeHelper. The value
     * themes the action bar and menus and supplies the podcast name used in share text when no
     * track text is available.
     */
    int themeColor = -1;
    Playlist playlist;
    /**
     * Starts as STREAM but onStart overwrites it each time from
     * PodcastPreferences.getDefaultPlayMode, so the initial value only holds before the first
     * onStart.
     */
    private PlayMode playbackType = PlayMode.STREAM;

    /**
     * Set and cleared through the two service connections and by onDestroy; every use in this
     * class tests it for null, because it is absent before binding completes and after the
     * activity is torn down.
     */
    AudioService audioService;
    boolean audioCacheBound;
    /**
     * Set as soon as a cache bind is requested so that a second onStart before the connection
     * arrives does not bind twice; onStop clears it together with audioCacheBound.
     */
    private boolean audioCacheBindRequested;
    AudioCacheService audioCacheService;
    /**
     * One Toast reused by setRepeatMode, so quick repeated taps on the repeat box replace the
     * visible text instead of stacking toasts.
     */
    private Toast toast = null;
    boolean serviceBound = false;
    /**
     * Same role for the audio service as audioCacheBindRequested: bindAudioService and playTrackAt
     * set it, and onStop clears it only when serviceBound was true.
     */
    private boolean  bindingRequested = false;
    /**
     * Each of the three ringtone groups in onContextItemSelected acts only when its flag is true;
     * with a flag false the menu choice is still reported as handled but does nothing.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    /**
     * Controls both whether onCreateContextMenu adds the share entry and whether the share group
     * acts when chosen.
     */
    private boolean canShareEpisode = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the inflated menu instead of
     * wiring a ShareActionProvider.
     */
    private boolean shareActionVisible = false;
    boolean extraFlag = false;
    /**
     * Created with the activity, so its posts run on the thread that created it; onPrepareDialog
     * posts the fallback info dialog and the error toast through it rather than running them
     * inside the dialog callback.
     */
    private final Handler handler = new Handler();
    private TextView trackTitleView;
    SeekBar seekBar;
    TextView timeCurrentView;
    private ImageView backgroundFrosting;
    private String statusText;
    /**
     * Whether the options menu keeps its refresh item; true only for playlists whose resource
     * arrays are expandable, and restored from the Bundle after recreation.
     */
    private boolean needRefreshAction;
    private boolean playlistIsExpandable;
    /**
     * Set only when the refresh item is kept; null means there is no item yet to carry the
     * spinner, which is why showRefreshProgress may defer through refreshProgressPending.
     */
    private MenuItem refreshMenuItem;
    CacheStore adapterListener;
    /**
     * Each connection and the spinner objects take a reference to this activity at construction;
     * they are created once per activity instance and reused for every bind and unbind.
     */
    private ServiceConnection audioServiceConnection = new ListServiceConnection(Podcast6537.this);
    private ServiceConnection audioCacheConnection = new ListCacheConnection(Podcast6537.this);
    private ProgressSpinner callbackHolder = new ProgressSpinner(new ListBlinkTask(this));
    Runnable activityRunnable = new ListProgressUpdater(this);
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Started by AudioCacheServiceReceiver when the cache file is loaded; onStop cancels it and
     * drops the reference so it cannot outlive the visible activity.
     */
    CacheRefreshTask4 loadCacheTask;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets the layout, theme and context menu first, then restores saved dialog and spinner
        // state, and only then decides how the playlist is obtained, because the restored flags
        // change that decision (for example the maxAge passed to a load).
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.audio_list);
        
        // Runs only while the field still holds its -1 start value, so the theme id is looked up
        // once per instance.
        if (themeColor == -1)
        {
            themeColor = ThemeHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            ThemeHelper.setHomeEnabled(actionBar, false);
            ThemeHelper.applyActionBarTheme(actionBar, themeColor);
        }
        ListView listView = getListView();
        // Without this registration a long press on a row would not call onCreateContextMenu, and
        // none of the per-episode actions would be reachable.
        registerForContextMenu(listView);

        View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null)
        {
            frostingView.setBackgroundColor(2134061875);
        }

        // Becomes true when the restored state shows the info dialog open or an info fetch still
        // pending; it then forces a maxAge of 0 for the playlist load below.
        boolean showTrackInfo = false;
        if (savedInstanceState != null)
        {
            // Every restored value mirrors a put in onSaveInstanceState; the keys must stay in
            // step or the value silently falls back to null, false or 0.
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACKINFO);
            pendingTrackInfoItem = savedInstanceState.getParcelable(KEY_TRACKINFO_ITEM);
            showTrackInfo = showingTrackInfo || (pendingTrackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString(KEY_TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACKINFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACKINFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACKINFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // The title view is refreshed only when a status text was saved; a null text leaves
            // whatever the layout shows.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            refreshProgressPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        
        // When the manager is already loading (for example after a rotation during a load), no
        // second load is started; the broadcast from the running load will still reach the
        // receiver registered in onStart.
        if (!Podcast6537_PlaylistManager.isLoading(this))
        {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast6537_track_types, R.array.Podcast6537_track_files);
            if (playlistIsExpandable)
            {
                needRefreshAction = true;
                // The non-zero case is 1440 × 60 × 1000 = 86,400,000 ms; with the track info
                // dialog involved the value sent is 0 instead.
                long maxAge = (showingTrackInfo || showTrackInfo) ? 0 : 1440 * 60 * 1000; // 1 day
                Intent intent = new Intent("com.mivorio.dev232445.app294309.Podcast6537.PlaylistManager.action.LOAD",
                    null,
                    this,
                    Podcast6537_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", "Podcast6537_playlist.json");
                intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                // The playlist is not available after this call; it arrives asynchronously as
                // PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver call
                // expandPlaylist.
                startService(intent);
            }
            else
            {
                // Non-expandable playlists are built synchronously from the four resource arrays,
                // so the adapter can be attached straight away with the play order from
                // getPlayOrder and repeat off.
                playlist = new PlaylistBuilder(this)
                    .setName("Podcast6537/podcast_playlist_294309_232445_6537")
                    .setResources(
                        this, 
                        R.array.Podcast6537_track_files, 
                        R.array.Podcast6537_track_titles,
                        R.array.Podcast6537_track_descriptions,
                        R.array.Podcast6537_track_types)
                    .setExpandMode(ExpandMode.MANUAL)
                    .setPlayOrder(getPlayOrder())
                    .setRepeatMode(RepeatMode.OFF)
                    .setItemClass("com.mivorio.dev232445.app294309.Podcast6537_Episode")
                    .build();
                refreshListAdapter(listView);
            }
        }
        else
        {
            // On a fresh start nothing was restored, so both flags are recomputed from the
            // resource arrays; after recreation the Bundle values read above are kept.
            if (savedInstanceState == null)
            {
                needRefreshAction = Playlist.isExpandable(this, R.array.Podcast6537_track_types, R.array.Podcast6537_track_files);
                playlistIsExpandable = needRefreshAction;
            }
            // Re-shows the refresh spinner for an expansion that is still running; if the menu is
            // not built yet the spinner waits in refreshProgressPending.
            if (Podcast6537_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Lets the hardware volume keys change the music stream while this screen is in front,
        // even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        AnalyticsHelper.init(this);
    }
    
    /**
     * Attaches a PlaylistAdapter the first time and afterwards only swaps in the current playlist,
     * so the list keeps its adapter across loads. The cache service is passed as the adapter's
     * status source; an existing adapter gets it only when it is non-null, so a null here never
     * clears it (onStop clears it explicitly). Scroll position is then restored from preferences.
     */
    void refreshListAdapter(ListView listView)
    {
        if (listView != null)
        {
            if (getListAdapter() == null)
            {
                setListAdapter(new PlaylistAdapter(
                    this, 
                    playlist, 
                    audioCacheService, 
                    R.layout.podcast_list_row_podcast6537));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null)
                    {
                        adapter.setStatusSource(audioCacheService);
                    }
                }
            }
            
            // listIndex and listTop are written by savePlaylistState; when they are absent both
            // default to 0 and the list shows from the top. The restore uses getListView(), not
            // the listView argument.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                ListView list = getListView();
                list.setSelectionFromTop(index, top);
            }
        }
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Each added item uses its group id to name the action and info.position (the raw row
        // position) as its item id; onContextItemSelected adds playlistOffset to that id, so the
        // id must stay the unadjusted position. Example: row 2 with offset 0 yields item id 2 and
        // playlist index 2.
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int index = info.position + playlistOffset;
        if ((playlist != null) && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.getTitle());
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            // All play, download and delete entries depend on a bound cache service; without it
            // only the share entry below can be added.
            if (audioCacheService != null)
            {
                // This branch covers remote, downloadable items that are not yet in the cache; the
                // else branch covers local files, non-downloadable items and items already loaded.
                if ((item != null) && item.isDownloadable() && !item.isLocalFile() && !audioCacheService.isLoaded(item.getUri()))
                {
                    // Download is offered unless the cache reports QUEUED, DOWNLOADING, DOWNLOADED
                    // or PLAYING. Example: a STREAMING item still gets plain download, but the
                    // check below withholds download-and-play for it.
                    boolean download = false;
                    String url = item.getUri();
                    CacheState state = null;
                    if (audioCacheService != null)
                    {
                        state = audioCacheService.getState(url);
                        download = (state != CacheState.QUEUED)
                            && (state != CacheState.DOWNLOADING)
                            && (state != CacheState.DOWNLOADED)
                            && (state != CacheState.PLAYING);
                    }
                    if (download)
                    {
                        if (audioCacheService.getState(item.getUri()) != CacheState.STREAMING)
                        {
                            menu.add(
                                MENU_GROUP_DOWNLOAD_AND_PLAY, 
                                info.position, 
                                0, 
                                R.string.podcast_context_menu_download_and_play);
                        }
                        menu.add(
                            MENU_GROUP_DOWNLOAD, 
                            info.position, 
                            0, 
                            R.string.podcast_context_menu_download);
                    }

                    // Cancel appears only while the cache reports DOWNLOADING; a QUEUED item
                    // cannot be cancelled from this menu.
                    boolean cancelDownload =
                        (audioCacheService != null) && (audioCacheService.getState(url) == CacheState.DOWNLOADING);
                    if (cancelDownload)
                    {
                        menu.add(
                            MENU_GROUP_CANCEL_DOWNLOAD,
                            info.position, 
                            0, 
                            R.string.podcast_context_menu_cancel_download);
                    }
                    
                    // Streaming is offered unless the state is STREAMING, DOWNLOADING, DOWNLOADED
                    // or PLAYING, so a QUEUED item can still be streamed while it waits.
                    boolean stream = false;
                    if (audioCacheService != null)
                    {
                        state = audioCacheService.getState(url);
                        stream = (state != CacheState.STREAMING)
                            && (state != CacheState.DOWNLOADING)
                            && (state != CacheState.DOWNLOADED)
                            && (state != CacheState.PLAYING);
                    }
                    if (stream)
                    {
                        menu.add(
                            MENU_GROUP_STREAM,
                            info.position, 
                            0, 
                            R.string.podcast_context_menu_stream);
                    }
                    
                    // validTrack means the service holds a playlist matching this one and this row
                    // is its current index; only then do pause, stop and position-based rewind
                    // make sense.
                    boolean validPlaylist = (audioService != null) && playlist.matches(audioService.getPlaylist());
                    boolean validTrack = validPlaylist && playlist.isCurrentIndex(index);
                    if (validTrack && audioService.isPlaying())
                    {
                        menu.add(
                            MENU_GROUP_PAUSE,
                            info.position, 
                            0, 
                            R.string.podcast_context_menu_pause);
                    }
                    // Stop is offered while playing or preparing, and rewind only when the service
                    // position is past 0.
                    if (validTrack && (audioService.isPlaying() || audioService.isPreparing()))
                    {
                        menu.add(
                            MENU_GROUP_STOP,
                            info.position, 
                            0, 
                            R.string.podcast_context_menu_stop);
                        if ((audioService != null) && (audioService.getPosition() > 0))
                        {
                            menu.add(
                                MENU_GROUP_REWIND,
                                info.position, 
                                0, 
                                R.string.podcast_context_menu_rewind);
                        }
                    }
                    else
                    {
                        // For any other row, rewind depends on the resume offset the cache service
                        // keeps per URI; playTrackAt sends that offset as SEEK_TO, and the rewind
                        // action resets it to 0.
                        int offset = audioCacheService.getInt(item.getUri());
                        if (offset > 0)
                        {
                            menu.add(
                                MENU_GROUP_REWIND,
                                info.position, 
                                0, 
                                R.string.podcast_context_menu_rewind);
                        }
                    }
                }
                else
                {
                    boolean validPlaylist = (audioService != null) && playlist.matches(audioService.getPlaylist());
                    boolean validTrack = validPlaylist && playlist.isCurrentIndex(index);
                    PlaybackState state = playlist.getState();
                    // Uses the playlist's own playback state rather than asking the service.
                    // Example: the current track with state Paused gets play and stop but no
                    // pause, while any non-current row just gets play.
                    boolean play = !validTrack || (state != PlaybackState.Playing);
                    if (play)
                    {
                        menu.add(
                            MENU_GROUP_PLAY,
                            info.position, 
                            0, 
                            R.string.podcast_context_menu_play);
                    }
                    if (validTrack)
                    {
                        if ((state == PlaybackState.Playing)
                        || (state == PlaybackState.Preparing))
                        {
                            menu.add(
                                MENU_GROUP_PAUSE,
                                info.position, 
                                0, 
                                R.string.podcast_context_menu_pause);
                        }
                        if (state != PlaybackState.Stopped)
                        {
                            menu.add(
                                MENU_GROUP_STOP,
                                info.position, 
                                0, 
                                R.string.podcast_context_menu_stop);
                        }
                        if ((audioService != null) && (audioService.getPosition() > 0))
                        {
                            menu.add(
                                MENU_GROUP_REWIND,
                                info.position, 
                                0, 
                                R.string.podcast_context_menu_rewind);
                        }
                    }
                    else
                    {
                        int offset = audioCacheService.getInt(item.getUri());
                        if (offset > 0)
                        {
                            menu.add(
                                MENU_GROUP_REWIND,
                                info.position, 
                                0, 
                                R.string.podcast_context_menu_rewind);
                        }
                    }
                    // Delete is offered only when the cache service reports the file loaded, so a
                    // local asset that was never cached gets no delete entry.
                    if ((item != null) && audioCacheService.isLoaded(item.getUri()))
                    {
                        menu.add(
                            MENU_GROUP_DELETE,
                            info.position, 
                            0, 
                            R.string.podcast_context_menu_delete);
                    }
                }
            }

            // Share is added for every valid row whenever canShareEpisode holds, whether or not
            // the cache service is bound.
            if (canShareEpisode)
            {
                menu.add(
                    MENU_GROUP_SHARE_EPISODE,
                    info.position, 
                    0, 
                    R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        // Starts true, so any of this class's groups returns true even when its guard fails and
        // nothing happens; only the default case and the -1 id defer to the superclass.
        boolean handled = true;
        
        // The item id is the row position set in onCreateContextMenu; -1 means the item was not
        // created there, so it goes to the superclass untouched.
        int index = item.getItemId();
        if (index != -1)
        {
            index += playlistOffset;
            switch (item.getGroupId())
            {
                case MENU_GROUP_RINGTONE:
                    if (canSetRingtone)
                    {
                        handled = true;
                        setItemAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                    
                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (canSetNotificationSound)
                    {
                        handled = true;
                        setItemAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                    
                case MENU_GROUP_ALARM_SOUND:
                    if (canSetAlarmSound)
                    {
                        handled = true;
                        setItemAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                    
                // Only stores the item and shows the progress dialog; onPrepareDialog for
                // DIALOG_GET_TRACK_INFO reads pendingTrackInfoItem and starts the fetch, so this
                // order must be kept.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null)
                    {
                        AudioItem trackInfoItem = playlist.getItem(index);
                        if (trackInfoItem != null)
                        {
                            trackInfoItem.getTrackType().isLiveStream();
                            pendingTrackInfoItem = trackInfoItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                    
                case MENU_GROUP_PLAY:
                    playTrackAt(index);
                    break;
                    
                case MENU_GROUP_PAUSE:
                    // Acts only when the chosen row is the service's current track of a matching
                    // playlist; pausing any other row would pause a different episode, so the
                    // choice is ignored then.
                    if ((audioService != null) 
                    && (playlist != null) 
                    && playlist.matches(audioService.getPlaylist())
                    && playlist.isCurrentIndex(index))
                    {
                        // The pause request goes through startService with the service's own
                        // action string and class, so the service receives it as a command intent
                        // rather than a direct method call.
                        audioService.prepare();
                        audioService.setAutoPlay(true);
                        Intent intent = new Intent(
                            audioService.getPauseAction(), 
                            null, 
                            this, 
                            audioService.getClass());
                        startService(intent);
                    }
                    break;
                    
                case MENU_GROUP_STOP:
                    if ((audioService != null) 
                    && (playlist != null) 
                    && playlist.matches(audioService.getPlaylist())
                    && playlist.isCurrentIndex(index))
                    {
                        audioService.prepare();
                        audioService.setAutoPlay(true);
                        Intent intent = new Intent(
                            audioService.getStopAction(), 
                            null, 
                            this, 
                            audioService.getClass());
                        startService(intent);
                    }
                    break;
                    
                // When the row is the current track, the service seeks to 0 and the stored offset
                // is reset; otherwise only the stored offset is reset, so the next playTrackAt
                // sends SEEK_TO 0. Either way the adapter is redrawn so the row's progress display
                // updates.
                case MENU_GROUP_REWIND:
                    boolean updated = false;
                    if ((audioService != null) && (playlist != null))
                    {
                        if (playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index))
                        {
                            updated = true;
                            audioService.prepare();
                            audioService.setAutoPlay(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                String uri = playlist.getUri(index);
                                audioCacheService.putInt(uri, 0);
                            }
                        }
                        else if (audioCacheService != null)
                        {
                            String uri = playlist.getUri(index);
                            audioCacheService.putInt(uri, 0);
                            updated = true;
                        }
                        if (updated)
                        {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                    
                case MENU_GROUP_DELETE:
                    if (playlist != null)
                    {
                        AudioItem trackInfoItem = playlist.getItem(index);
                        if (trackInfoItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteItem(trackInfoItem.getUri());
                            }
                            else
                            {
                                Intent intent = new Intent(
                                    "com.mivorio.dev232445.app294309.AudioCache.action.DELETE",
                                    null,
                                    this,
                                    AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", trackInfoItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                    
                case MENU_GROUP_SHARE_EPISODE:
                    // This declaration is in the scope of the whole switch, and the download cases
                    // below assign to the same variable; moving or renaming it here breaks those
                    // cases.
                    Intent intent = null;
                    if (canShareEpisode)
                    {
                        if (playlist != null)
                        {
                            AudioItem trackItem = playlist.getItem(index);
                            if (trackItem != null)
                            {
                                String trackInfo = buildTrackDescription(trackItem);
                                // An empty description (no title and no URI) falls back to the
                                // listening-to text followed by the theme's podcast name, so the
                                // share text is never empty.
                                if (trackInfo.length() == 0)
                                {
                                    String podcastName = ThemeHelper.getThemeName(this, themeColor);
                                    trackInfo = getString(R.string.listening_to)
                                        + " "
                                        + podcastName;
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                            }
                            else
                            {
                                Toast.makeText(
                                    this, 
                                    R.string.error_could_not_get_selected_item, 
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(
                                this, 
                                R.string.error_no_attached_playlist, 
                                Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                            handled = true;
                        }
                    }
                    break;
                    
                // Live streams are excluded because they cannot be downloaded. AUTOPLAY true makes
                // AudioCacheServiceReceiver start playback of this URI when the DOWNLOADED or
                // ALREADY_IN_CACHE broadcast comes back.
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(index);
                        if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.getTrackType().isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                // The two boolean arguments here are false, true, matching the
                                // AUTOPLAY true extra of the intent path; the plain download case
                                // below passes false, false.
                                audioCacheService.download(trackItem.getUri(), false, true);
                            }
                            else
                            {
                                intent = new Intent(
                                    "com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD",
                                    null,
                                    this,
                                    AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", trackItem.getUri());
                                intent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                    
                // Same as download-and-play except autoplay is false, so the finished download
                // only updates the list status.
                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(index);
                        if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.getTrackType().isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(trackItem.getUri(), false, false);
                            }
                            else
                            {
                                intent = new Intent(
                                    "com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD",
                                    null,
                                    this,
                                    AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", trackItem.getUri());
                                intent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                    
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound service; unlike download and delete there is no
                    // intent path when it is unbound.
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null)
                        {
                            audioCacheService.cancelDownload(trackItem.getUri());
                        }
                    }
                    break;
                    
                // Streaming is the same call as play; whether the service streams or uses the
                // cached file is decided by playTrackAt and the service, not here.
                case MENU_GROUP_STREAM:
                    playTrackAt(index);
                    break;
                    
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }
        
        return handled;
    }
    
    /**
     * Checks, in order: external storage mounted, a playlist present, a valid item, not a live
     * stream, and for the phone ringtone type a telephony-capable device. Any failed check ends in
     * a toast; only a full pass starts SetRingtoneService with the item, the playlist folder and
     * the type.
     */
    private void setItemAsRingtone(int index, int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem selectedItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (selectedItem != null)
                {
                    if (selectedItem.getTrackType().isLiveStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(
                            this, 
                            message,
                            Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Can only set the phone ringtone on a non-wifi device
                        TelephonyManager telephonyService = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                        boolean isPhone = (telephonyService != null) && (telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
                        // Example: a device with PHONE_TYPE_NONE asking for TYPE_ALARM passes this
                        // test, while the same device asking for TYPE_RINGTONE gets the toast
                        // below.
                        if (isPhone || (type != RingtoneManager.TYPE_RINGTONE))
                        {
                            Intent intent = new Intent(
                                this,
                                SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(
                                this, 
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item, 
                        Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,
                    R.string.error_no_attached_playlist, 
                    Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(
                R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(type));
            Toast.makeText(
                this, 
                message,
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for toast messages; any other value
     * throws IllegalArgumentException, so callers may pass only those three.
     */
    private String getRingtoneTypeName(int type)
    {
        String typeName;
        switch (type)
        {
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

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // Rows are opened in the episode screen with their playlist index and the playlist as a
        // Parcelable; CLEAR_TOP closes activities above an existing episode screen instance in the
        // task instead of stacking another.
        int index = position + playlistOffset;
        if (index >= 0)
        {
            Intent intent = new Intent(
                this,
                Podcast6537_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);
            intent.putExtra("PLAYLIST", (Parcelable) playlist);
            startActivity(intent);
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Rebuilds the playlist from resources in the manager service. The playlist sent here carries
     * only name and modes, the resource array ids travel as extras, and SAVE_AFTER_EXPANDING asks
     * the manager to write the JSON file itself. Called from the refresh item and on
     * PLAYLIST_NOT_LOADED; the reply is PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
     */
    final void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev232445.app294309.Podcast6537.PlaylistManager.action.EXPAND",
            null,
            this,
            Podcast6537_PlaylistManager.class);
        Playlist p = new PlaylistBuilder(this)
            .setName("Podcast6537/podcast_playlist_294309_232445_6537")
            .setExpandMode(ExpandMode.MANUAL)
            .setPlayOrder(getPlayOrder())
            .setRepeatMode(RepeatMode.OFF)
            .setItemClass("com.mivorio.dev232445.app294309.Podcast6537_Episode")
            .build();
        if (p != null)
        {
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST", p);
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast6537_track_files);
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast6537_track_titles);
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast6537_track_descriptions);
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast6537_track_types);
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", "Podcast6537_playlist.json");
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        }
        else
        {
            // On the failing path the adapter is refreshed with whatever playlist the activity
            // already holds and no spinner is shown.
            Toast.makeText(
                Podcast6537.this, 
                "Unable to expand playlist.", 
                Toast.LENGTH_LONG).show();
            refreshListAdapter(getListView());
        }
    }

    /**
     * Supplies the play order for every playlist built here and for playlists received from the
     * manager; with the value assigned first it returns SEQUENTIAL.
     */
    final PlayOrder getPlayOrder()
    {
        PlayOrder order = PlayOrder.SEQUENTIAL;
        if (order == null)
        {
            if (playlist != null)
            {
                order = playlist.getPlayOrder();
            }
            else if (audioService != null)
            {
                order = audioService.getPlayOrder();
            }
            else
            {
                order = PlayOrder.SEQUENTIAL;
            }
        }
        return order;
    }
    
    /**
     * Stores the text in statusText before touching the view, so onSaveInstanceState keeps it even
     * when the view is missing. The view is found lazily and cached; onStop and playTrackAt clear
     * the cache so the next call looks it up again.
     */
    void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }
    
    /**
     * Same lazy lookup as setTrackTitle, but nothing is stored, so the time text is not carried
     * across recreation.
     */
    final void setCurrentTime(String time)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(time);
        }
    }
    
    /**
     * True only when the cache service is bound, the URL is non-empty and the file at the path the
     * cache service maps that URL to exists on disk; a null or empty URL returns false without
     * consulting the service.
     */
    boolean isCachedFile(String url)
    {
        return (audioCacheService != null)
            && (url != null)
            && (url.length() > 0)
            && new File(audioCacheService.getPath(url)).exists();
    }
    
    // Hands the new playlist to the audio service, keeping the current track when it is the same playlist
    void updateServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing until the service is set and a new playlist is given. When the service
        // holds no playlist, the new one is installed without copying a playback state.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist oldAudioServicePlaylist = audioService.getPlaylist();
            if (oldAudioServicePlaylist != null)
            {
                // If the service already holds this very playlist object, only the playback
                // state is copied below. Otherwise the new playlist is accepted only when it is the
                // same playlist.
                if (oldAudioServicePlaylist != playlist)
                {
                    if (!oldAudioServicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    // Keeps the old current index when it still points at the item the service is
                    // playing; otherwise searches the new playlist first by item, then by URI.
                    // Example: old index -1 and the playing item found only by URI at 4 in the new
                    // list gives setCurrentIndex(4).
                    int trackIndex = oldAudioServicePlaylist.getCurrentIndex();
                    if ((trackIndex == -1) 
                    || !AudioItem.isSameItem(
                        oldAudioServicePlaylist.getItem(trackIndex), 
                        audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1)
                            {
                                trackIndex = newPlaylist.indexOfUri(audioItem.getUri());
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }
                    // A failed search leaves -1, which isValidIndex rejects, so the new playlist
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The received playlist takes the service's playback state.
                newPlaylist.setPlaybackState(audioService.getState());
            }
            // Installing the playlist and calling prepare happen even when the current index could
            // not be carried over.
            audioService.setPlaylist(newPlaylist);
            audioService.prepare();
        }
    }
    
    /**
     * Saves the first visible row and the pixel top of the first child, so refreshListAdapter can
     * restore the exact scroll. Example: row 5 scrolled 30 px up stores listIndex 5 and listTop
     * -30, restored with setSelectionFromTop(5, -30). An empty list stores top 0. The playlist's
     * state name and current index go into the same preferences.
     */
    private void savePlaylistState()
    {
        int scrollIndex = getListView().getFirstVisiblePosition();
        View v =  getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", scrollIndex);
                editor.putInt("listTop", top);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.getState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are on disk before onPause or
                // expandPlaylist continue.
                editor.commit();
            }
        }
    }
    
    /**
     * True whenever the service is set and holds a playlist matching this one, whatever its
     * playback state; the transport buttons and AudioServiceReceiver use it to decide whether the
     * service owns this playlist.
     */
    final boolean isPlaylistPlaying()
    {
        return (audioService != null) 
            && (playlist != null) 
            && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Clears the pending flag as well as the spinner, so a later onCreateOptionsMenu does not
     * bring the spinner back.
     */
    final void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(null);
        }
        refreshProgressPending = false;
    }
    
    /**
     * When the refresh item does not exist yet (the options menu is created after onCreate), the
     * request is remembered and onCreateOptionsMenu replays it; the flag is also saved in the
     * Bundle.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshProgressPending = false;
        }
        else
        {
            refreshProgressPending = true;
        }
    }
    
    /**
     * Asks the manager service to write the current playlist to the JSON file; the PLAYLIST_SAVED
     * reply is ignored. Called from onStop and after every PLAYLIST_LOADED.
     */
    final void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev232445.app294309.Podcast6537.PlaylistManager.action.SAVE",
            null,
            this,
            Podcast6537_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", "Podcast6537_playlist.json");
        intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST", playlist);
        startService(intent);
    }

    final void bindAudioService()
    {
        // Both flags must be false, so calls between the bind request and the connection callback,
        // or while already bound, do nothing. BIND_AUTO_CREATE starts the service if it is not
        // running.
        if (!serviceBound && !bindingRequested)
        {
            bindingRequested = true;
            Intent intent = new Intent(
                "com.mivorio.dev232445.app294309.audio.action.START",
                null,
                this,
                AudioService.class);
            intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The go-to-current-track item is shown only when the service holds a matching playlist
        // that has a current index, matching the checks done when that item is chosen.
        MenuItem goToItem = menu.findItem(R.id.goto_current_track);
        if (goToItem != null)
        {
            boolean valid = false;
            if ((playlist != null) && (audioService != null))
            {
                valid = playlist.matches(audioService.getPlaylist())
                    && (playlist.getCurrentIndex() != -1);
            }
            goToItem.setVisible(valid);
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The ShareActionProvider's intent is built once here, so its text reflects playback when
        // the menu was created, not when the action is used.
        if (shareActionVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                final String HISTORY_FILE_NAME = "share_history.xml";
                ShareActionProvider actionProvider = (ShareActionProvider)shareItem.getActionProvider();
                actionProvider.setHistoryFileName(HISTORY_FILE_NAME);
                actionProvider.setIntent(buildShareIntent());
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        
        // Theming runs after the share item is wired or removed, so ThemeHelper sees the final set
        // of items.
        ThemeHelper.applyMenuTheme(inflater, menu, true);
        
        // refreshMenuItem is captured only when the refresh action is needed; otherwise the item
        // is removed and the reference cleared so spinner calls become no-ops.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        Intent intent;
        
        switch (item.getItemId())
        {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
                
            case R.id.refresh:
                // Scroll state is saved before expanding so that refreshListAdapter, run when the
                // expanded playlist arrives, returns the list to the same position.
                savePlaylistState();
                expandPlaylist();
                break;
            
            case R.id.share:
                startActivity(buildShareIntent());
                break;
                
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(
                        audioService.getStopAction(), 
                        null, 
                        this, 
                        audioService.getClass());
                    startService(stopIntent);
                }
                break;
                
            // The shuffle items leave handled false, so the choice passes on to
            // ThemeHelper.handleMenuItem and then to the superclass.
            case R.id.shuffle_mode_on:
                {
                    PlayOrder order = PlayOrder.SHUFFLE;
                    handled = false;
                }
                break;
                
            case R.id.shuffle_mode_off:
                {
                    PlayOrder order = PlayOrder.SEQUENTIAL;
                    handled = false;
                }
                break;
                
            // Each repeat item is handled only while a playlist exists; setRepeatMode gets no
            // message, so no toast is shown from the menu.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;
                
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;
                
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;
                
            // Re-checks the same conditions as onPrepareOptionsMenu, since the state may have
            // changed after the menu was shown; when they fail a toast says no current track is
            // available.
            case R.id.goto_current_track:
                boolean valid = false;
                if ((playlist != null) && (audioService != null))
                {
                    valid = playlist.matches(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (valid && (trackIndex != -1))
                    {
                        intent = new Intent(
                            this,
                            Podcast6537_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        intent.putExtra("PLAYLIST", (Parcelable) playlist);
                        startActivity(intent);
                    }
                    else
                    {
                        Toast.makeText(
                            Podcast6537.this, 
                            R.string.no_current_track_available, 
                            Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(
                        Podcast6537.this, 
                        R.string.no_current_track_available, 
                        Toast.LENGTH_LONG).show();
                }
                break;
                
            default:
                handled = false;
                break;
        }
        
        // Short-circuit order: this class first, then ThemeHelper, then the superclass, each
        // consulted only when the earlier ones return false.
        return handled || ThemeHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }
    
    /**
     * Builds the text for sharing in priority order: what the active service is playing (its
     * now-playing text, unless it equals the no-track string, followed by the current item's URI),
     * else the playlist's current item through buildTrackDescription, else the listening-to text
     * with the theme's podcast name. Example: now-playing text "Episode 12" gives the listening-to
     * text, "Episode 12", then the URI.
     */
    private Intent buildShareIntent()
    {
        String description = "";
        
        if ((audioService != null) && audioService.isActive())
        {
            String podcastTitle = audioService.getNowPlayingText();
            if ((podcastTitle != null) 
            && (podcastTitle.length() > 0) 
            && !podcastTitle.equals(getString(R.string.no_track)))
            {
                description = getString(R.string.listening_to)
                    + " "
                    + podcastTitle;
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null)
            {
                if (description.length() > 0)
                {
                    description += " ";
                }
                String url = item.getUri();
                description += url;
            }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
        {
            AudioItem currentItem = playlist.getCurrentItem();
            description = buildTrackDescription(currentItem);
        }
        
        if (description.length() == 0)
        {
            String podcastTitle = ThemeHelper.getThemeName(this, themeColor);
            description = getString(R.string.listening_to)
                + " "
                + podcastTitle;
        }
        
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, description);
        return intent;
    }

    /**
     * Produces "listening-to title (artist, album, date) URI", skipping missing parts inside the
     * parentheses and omitting them entirely when all three are empty. Example: title "Pilot",
     * album "S1" and a date give "listening-to Pilot (S1, date) URI". Without a title the result
     * is the listening-to text and the URI; a null item, or no title and no URI, gives an empty
     * string.
     */
    private String buildTrackDescription(AudioItem item)
    {
        String description = "";
        
        if (item != null)
        {
            String listeningTo = getString(R.string.listening_to);
            String title = item.getTitle();
            if ((title != null) && (title.length() > 0))
            {
                description = listeningTo + " " + title;
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getDate();
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear)
                {
                    description += " (";
                    if (hasArtist)
                    {
                        description += artist;
                        if (hasAlbum)
                        {
                            description += ", "
                                + album;
                        }
                        if (hasYear)
                        {
                            // The date string is parsed by DateParser and shown through DateUtils
                            // as an abbreviated date, so it depends on the device locale.
                            description += ", "
                                + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasAlbum)
                    {
                        description += album;
                        if (hasYear)
                        {
                            description += ", "
                                + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasYear)
                    {
                        description += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    description += ")";
                }
                if (description.length() > 0)
                {
                    description += " ";
                }
                description += item.getUri();
            }
            else
            {
                String url = item.getUri();
                if ((url != null) && (url.length() > 0))
                {
                    description = listeningTo + " " + item.getUri();
                }
            }
        }
        
        return description;
    }

    /**
     * position is used both as the playlist index and as the adapter position, so the two must
     * line up. The item's stored resume offset is sent as SEEK_TO when it is 0 or more, and the
     * title view cache is cleared so the next setTrackTitle looks it up again.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = (AudioItem) getListAdapter().getItem(position);
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.prepare();
            audioService.setAutoPlay(true);
            Intent intent = new Intent(
                audioService.getPlayAction(), 
                null, 
                this, 
                audioService.getClass());
            intent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", position);
            if (audioCacheService != null)
            {
                int seekTo = audioCacheService.getInt(item.getUri());
                if (seekTo >= 0)
                {
                    intent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);
            trackTitleView = null; // Force a new lookup of the track title view
            // If the service is not yet bound, the same play intent is reused for binding, and
            // bindingRequested is set so bindAudioService does not bind again.
            if (!serviceBound)
            {
                bindingRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }
    
    /**
     * Applies the mode to the service and the playlist and persists it under REPEAT_MODE in a
     * shared preferences file; the repeat box and PlaylistManagerReceiver read the mode back from
     * that same file, so its name and key must not change. A null or empty message shows nothing.
     */
    private void setRepeatMode(RepeatMode repeat, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null)
        {
            playlist.setRepeatMode(repeat);
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
        {
            if ((message != null) && (message.length() > 0))
            {
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }
    
    @Override
    public void onBackPressed()
    {
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // The list's own scroll state goes into the Bundle under listState; onRestoreInstanceState
        // reads it back and onResume applies it once.
        listState = getListView().onSaveInstanceState ();
        savedInstanceState.putParcelable("listState", listState);
        if (pendingTrackInfoItem != null)
        {
            savedInstanceState.putParcelable(KEY_TRACKINFO_ITEM, pendingTrackInfoItem);
        }
        savedInstanceState.putBoolean(KEY_SHOWING_TRACKINFO, showingTrackInfo);
        // The info dialog's scroll offset is recorded only when the dialog is showing and its view
        // exists; otherwise the Bundle keeps no value and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(KEY_TRACKINFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(KEY_TRACKINFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACKINFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACKINFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACKINFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACKINFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, refreshProgressPending);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Only stashes the parcel; applying it waits for onResume, where the list view is ready,
        // and the field is then cleared so it is applied once.
        listState = savedInstanceState.getParcelable("listState");
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        ActivityTracker.onStart();
        
        ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeColor);
        
        // Reading the play mode on every start picks up changes made in the preferences screen
        // while this activity was stopped.
        playbackType = PodcastPreferences.getDefaultPlayMode(this);

        bindAudioService();
        
        // The cache service is bound with its START action; audioCacheBound is set through the
        // connection and both flags are cleared in onStop.
        if (!audioCacheBound && !audioCacheBindRequested)
        {
            audioCacheBindRequested = true;
            Intent intent = new Intent(
                "com.mivorio.dev232445.app294309.AudioCache.action.START",
                null,
                this,
                AudioCacheService.class);
            bindService(intent, audioCacheConnection, BIND_AUTO_CREATE);
        }
        
        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls it, so every start pairs with exactly one registration per receiver. Each filter
        // lists the actions its receiver handles plus the default category.
        if (audioCacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver(this);
            if (audioCacheReceiver != null)
            {
                registerReceiver(audioCacheReceiver, filter);
            }
        }
        
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev232445.app294309.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver(this);
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev232445.app294309.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.Podcast6537.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev232445.app294309.Podcast6537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev232445.app294309.Podcast6537.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev232445.app294309.Podcast6537.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev232445.app294309.Podcast6537.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }
    
    @Override
    protected void onRestart()
    {
        super.onRestart();
        // The tracker's restart hook runs only for expandable playlists.
        if (playlistIsExpandable)
        {
            ActivityTracker.onRestart();
        }
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // Applies the list state saved in the Bundle once, then drops it so later resumes keep the
        // current scroll.
        if (listState != null)
        {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityTracker.onResume(this);
    }
    
    @Override
    protected void onPause()
    {
        ActivityTracker.pauseSession();
        ActivityTracker.onPause(this);
        super.onPause();
        // Scroll position and playback state are written on every pause, so refreshListAdapter
        // restores them even if the process is killed afterwards.
        savePlaylistState();
        configRetained = false;
    }
    
    private boolean configRetained;
    private Parcelable listState;
    
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark again.
        configRetained = true;
        return super.onRetainNonConfigurationInstance();
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        // Saves expandable playlists unless the manager is already saving, so an earlier save
        // request is not doubled.
        if (playlistIsExpandable && !Podcast6537_PlaylistManager.isSaving(Podcast6537.this))
        {
            savePlaylist();
        }
        
        if (loadCacheTask != null)
        {
            loadCacheTask.cancel(true);
            loadCacheTask = null;
        }
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingRequested = false;
        }
        // The adapter's status source is cleared before the cache service is unbound, so the list
        // no longer queries a service this activity is leaving.
        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        if (adapter != null)
        {
            adapter.setStatusSource(null);
        }
        if (audioCacheBound)
        {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBindRequested = false;
        }
        
        if (audioCacheReceiver != null)
        {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        // Cached view references are dropped so the lookups run again after the next start.
        trackTitleView = null;
        seekBar = null;
        
        // Clears both the spinner and the pending flag; a refresh still running when the activity
        // restarts is shown again only through the isExpanding check in onCreate.
        hideRefreshProgress();
        
        ActivityTracker.onStop();
    }
    
    @Override
    protected void onDestroy()
    {
        ActivityTracker.onDestroy(this);
        super.onDestroy();
        AudioService service = audioService;
        // A fetch still running is cancelled so its callback does not reach a destroyed activity;
        // the pending item and the service reference are dropped with it.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        // Detaching the frosting view's drawables lets them be released together with the
        // destroyed activity.
        if (backgroundFrosting != null)
        {
            backgroundFrosting.setImageDrawable(null);
            backgroundFrosting.setBackgroundDrawable(null);
            backgroundFrosting = null;
        }
    }
    
    @Override
    protected void onUserLeaveHint()
    {
        AudioService service = audioService;
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialogs made here are kept by the activity per id and reused, so per-show content is
        // filled in onPrepareDialog. Id 0 is built by DialogFactory; the track info view is kept
        // in trackInfoView for onPrepareDialog and onSaveInstanceState.
        Dialog dialog;
        switch (id)
        {
            case 0:
                dialog = DialogFactory.create(this);
                break;
                
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog goes through CancelTaskListener4, which receives
                // this activity.
                pd.setOnCancelListener(new CancelTaskListener4(this));
                break;
                
            case DIALOG_SHOW_TRACK_INFO:
            	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(R.string.ok, new DialogClickListener2(this))
                    .setOnCancelListener(new DialogCancelListener4(this))
                    .create();
            	break;
            	
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
    	super.onPrepareDialog(id, dialog);
        if (id == DIALOG_SHOW_TRACK_INFO)
        {
            // Fills the info view only while showingTrackInfo is set and the view exists. Each
            // section (artist, album, year, shoutcast, description) shows its heading, divider and
            // text when its value is non-empty and sets all three to GONE otherwise; the title
            // falls back to the no-title string.
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    {
                        tv.setText(trackInfoTitle);
                    }
                    else
                    {
                        tv.setText(getString(R.string.no_title));
                    }
                }
                
                View tvHeading = trackInfoView.findViewById(R.id.artist_heading);
                View tvLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (tvHeading != null)
                    {
                        tvHeading.setVisibility(View.VISIBLE);
                    }
                    if (tvLine != null)
                    {
                        tvLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (tvHeading != null)
                    {
                        tvHeading.setVisibility(View.GONE);
                    }
                    if (tvLine != null)
                    {
                        tvLine.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
                
                tvHeading = trackInfoView.findViewById(R.id.album_heading);
                tvLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (tvHeading != null)
                    {
                        tvHeading.setVisibility(View.VISIBLE);
                    }
                    if (tvLine != null)
                    {
                        tvLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (tvHeading != null)
                    {
                        tvHeading.setVisibility(View.GONE);
                    }
                    if (tvLine != null)
                    {
                        tvLine.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
                
                tvHeading = trackInfoView.findViewById(R.id.year_heading);
                tvLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (tvHeading != null)
                    {
                        tvHeading.setVisibility(View.VISIBLE);
                    }
                    if (tvLine != null)
                    {
                        tvLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (tvHeading != null)
                    {
                        tvHeading.setVisibility(View.GONE);
                    }
                    if (tvLine != null)
                    {
                        tvLine.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
                
                tvHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                tvLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (tvHeading != null)
                    {
                        tvHeading.setVisibility(View.VISIBLE);
                    }
                    if (tvLine != null)
                    {
                        tvLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (tvHeading != null)
                    {
                        tvHeading.setVisibility(View.GONE);
                    }
                    if (tvLine != null)
                    {
                        tvLine.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
                
                tvHeading = trackInfoView.findViewById(R.id.description_heading);
                tvLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (tvHeading != null)
                    {
                        tvHeading.setVisibility(View.VISIBLE);
                    }
                    if (tvLine != null)
                    {
                        tvLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null)
                        {
                            // The runnable is posted to the scroll view, so it runs after this
                            // method returns and the dialog is laid out.
                            scrollview.post(new ScrollRunnable4(this, scrollview));
                        }
                    }
                }
                else
                {
                    if (tvHeading != null)
                    {
                        tvHeading.setVisibility(View.GONE);
                    }
                    if (tvLine != null)
                    {
                        tvLine.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GET_TRACK_INFO)
        {
            // A live item is fetched with RemoteTrackInfoTask from its URL. An asset is read
            // through an AssetFileDescriptor with MetadataTask. Anything else goes to
            // MetadataLoadTask with its URL. The task is kept in trackInfoTask so onDestroy can
            // cancel it.
            AudioItem item = pendingTrackInfoItem;
            if (item != null)
            {
                if (item.getTrackType().isLiveStream())
                {
                    pendingTrackInfoItem = item;
                    StreamInfoCallback6 callback = new StreamInfoCallback6(this, item);
                    RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                    this.trackInfoTask = task;
                    String url = item.getUri();
                    task.execute(url);
                }
                else
                {
                    pendingTrackInfoItem = item;
                    ListInfoCallback callback = new ListInfoCallback(this, item);
                    if (item.isAsset())
                    {
                        MetadataTask metadataTask = new MetadataTask(callback);
                        this.trackInfoTask = metadataTask;
                        try
                        {
                            String itemUrl = item.getUri();
                            // Asset paths are relative to the playlist folder when it is set.
                            // Example: folder "audio" and URI "ep1.mp3" open "audio/ep1.mp3"; a
                            // null or empty folder opens the URI as is.
                            String folder = playlist.getFolder();
                            if ((folder != null) && !"".equals(folder))
                            {
                                itemUrl = folder + "/" + itemUrl;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(itemUrl);
                            metadataTask.execute(afd);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new InfoDialogRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        MetadataLoadTask task = new MetadataLoadTask(callback);
                        this.trackInfoTask = task;
                        String url = item.getUri();
                        task.execute(url);
                    }
                }
            }
            else
            {
                // With no pending item there is nothing to fetch; an error toast is posted
                // instead.
                if (handler != null)
                {
                    handler.post(new ErrorToastRunnable(this));
                }
            }
        }
    }
    
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            Intent intent;
            // Play hands the service this playlist and asks it to play the playlist's current
            // index, or 0 when there is no playlist, with the same player type extra that
            // bindAudioService uses.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.prepare();
                    intent = new Intent(
                        audioService.getPlayAction(), 
                        null, 
                        this, 
                        audioService.getClass());
                    intent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2); 
                    startService(intent);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    intent = new Intent(
                        audioService.getPauseAction(), 
                        null, 
                        this, 
                        audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    intent = new Intent(
                        audioService.getStopAction(), 
                        null, 
                        this, 
                        audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // Previous and next go to the service when it holds this playlist; otherwise the
                // playlist cursor is moved locally and the list redrawn, and with no playlist at
                // all a toast is shown.
                if (isPlaylistPlaying())
                {
                    intent = new Intent(
                        audioService.getPreviousAction(), 
                        null, 
                        this, 
                        audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlaylistPlaying())
                {
                    intent = new Intent(
                        audioService.getNextAction(), 
                        null, 
                        this, 
                        audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Moved with ExpandMode.MANUAL, the same as a user skip, without involving
                    // the service.
                    playlist.advance(ExpandMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle_box)
            {
                PlayOrder currentOrder = getPlayOrder();
                PlayOrder order = (currentOrder == PlayOrder.SEQUENTIAL) ? PlayOrder.SHUFFLE : PlayOrder.SEQUENTIAL;
            }
            else if (id == R.id.indicator_repeat_box)
            {
                // The current mode is read back from the preferences written by setRepeatMode and
                // cycles OFF to ONE_TRACK to ALL_TRACKS to OFF. The stored text must be a
                // RepeatMode name, because valueOf throws on anything else; a missing value counts
                // as OFF.
                RepeatMode repeat = RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", MODE_PRIVATE)
                    .getString("REPEAT_MODE", RepeatMode.OFF.name()));
                switch (repeat)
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
                }
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    
    /**
     * The running info fetch; set in onPrepareDialog, cleared when opening an asset fails,
     * cancelled in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    int trackInfoScrollY;
    /**
     * Item whose info was requested; set by the context menu, read by onPrepareDialog and saved in
     * the Bundle so a fetch can resume after recreation.
     */
    AudioItem pendingTrackInfoItem;
    private boolean refreshProgressPending;
    /**
     * Inflated once by onCreateDialog and queried by onPrepareDialog and onSaveInstanceState; null
     * until the show dialog is first created.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    /**
     * The info values shown by onPrepareDialog; each one round-trips through the Bundle under its
     * matching key.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    /**
     * Added to list row positions to get playlist indices, in onCreateContextMenu,
     * onContextItemSelected and onListItemClick alike.
     */
    private int playlistOffset;
    
    /**
     * Ids passed to showDialog. They must differ from each other and from 0, which onCreateDialog
     * hands to DialogFactory.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; changing one side without the other
     * loses that value after recreation.
     */
    private static final String KEY_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACKINFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_TRACKINFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_TRACKINFO_ITEM = "GettingTrackInfo";
    private static final String KEY_SHOWING_TRACKINFO = "ShowingTrackInfo";
    /**
     * Context menu group ids; onContextItemSelected switches on them, so all must stay distinct or
     * the switch will not compile.
     */
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DELETE = 19;
    private static final int MENU_GROUP_SHARE_EPISODE = 4;
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;

	/**
	 * Reacts to audio cache broadcasts for the activity that created it; it is registered in
	 * onStart and unregistered in onStop, so it only runs while the activity is started.
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {

		final Podcast6537 activity;
		public AudioCacheServiceReceiver(Podcast6537 activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A status change only redraws the list, so the adapter re-reads cache states for
			// every row.
			if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Finishes a download-and-play: the URI must belong to this playlist and AUTOPLAY
				// must be true. Example: a download requested on the episode at index 7 returns
				// with its URI, indexOfUri gives 7, and the service is told to play index 7, with
				// a bind made if none is in place.
				String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if ((url != null) && (url.length() > 0)) {
					int trackIndex = (activity.playlist != null) ? activity.playlist.indexOfUri(url) : -1;
					if (trackIndex != -1) {
						boolean autoplay = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
						if (autoplay) {
							if (activity.audioService != null) {
								activity.audioService.setPlaylist(activity.playlist);
								activity.audioService.prepare();
								activity.audioService.setAutoPlay(true);
							}
							Intent playIntent = new Intent(
									"com.mivorio.dev232445.app294309.audio.action.PLAY",
									null, 
									activity,
									AudioService.class);
							playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
							activity.startService(playIntent);
							activity.bindAudioService();
						}
					}
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
				// A delete toast is shown only for URIs found in this playlist, so deletions made
				// elsewhere stay silent.
				String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if ((url != null) && (url.length() > 0)) {
					int trackIndex = ((activity.playlist != null) && (url != null)) ? activity.playlist.indexOfUri(url) : -1;
					if (trackIndex != -1) {
						Toast.makeText(activity, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
				// Only the load of this podcast's cache file triggers the refresh task and a
				// redraw; loads of other cache files are ignored.
				if ((filename != null) && filename.equals("Podcast6537_cache.dat")) {
					activity.loadCacheTask = new CacheRefreshTask4(activity);
					if (activity.loadCacheTask != null) {
						activity.loadCacheTask.execute();
					}
					BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {
				// Nothing to do
			}
		}
	}

	/**
	 * Forwards audio service broadcasts to the list, but only while the service holds a playlist
	 * matching this one; every other broadcast is dropped before its action is checked.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {

		final Podcast6537 activity;
		public AudioServiceReceiver(Podcast6537 activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playlistPlaying = activity.isPlaylistPlaying();
			if (!playlistPlaying) {
				return;
			}
			if("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are applied only when seekBar is set; the time text is looked
				// up lazily and shown as a formatted duration of the position in milliseconds.
				if (activity.seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					if (activity.timeCurrentView == null) {
						activity.timeCurrentView = (TextView) activity.findViewById(R.id.time_current);
					}
					if (activity.timeCurrentView != null) {
						activity.timeCurrentView.setText(FormatUtils.formatDurationMillis(position));
					}
				}
			} else if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
				// A service error replaces the track title with the error text, which
				// setTrackTitle also keeps for the Bundle.
				String extra = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
				if (extra != null) {
					activity.setTrackTitle(extra);
				}
			}
		}
	}

	/**
	 * Applies playlists produced by the playlist manager service and keeps the refresh spinner in
	 * step with it.
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver {

		final Podcast6537 activity;
		public PlaylistManagerReceiver(Podcast6537 activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev232445.app294309.Podcast6537.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service's
				// playlist with the old one; moving it below the assignment would change the
				// result.
				boolean restartPlayer = (activity.audioService != null) 
						&& ((activity.audioService.getPlaylist() == null) || activity.audioService.getPlaylist().matches(activity.playlist));

				// The repeat mode comes from the same preferences setRepeatMode writes and the
				// play order from getPlayOrder, so a loaded playlist takes the user's settings
				// rather than those stored in the file.
				RepeatMode repeatMode = RepeatMode.valueOf(context.getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
				PlayOrder playOrder = activity.getPlayOrder();
				Parcelable parcel = intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
				if (parcel != null) {
					activity.playlist = (Playlist) parcel;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlayOrder(playOrder);
					activity.updateServicePlaylist(activity.playlist);
					activity.refreshListAdapter(activity.getListView());
					// A loaded playlist is saved back at once; the expanded case below skips this
					// because SAVE_AFTER_EXPANDING was already sent.
					activity.savePlaylist();
					if (restartPlayer) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.prepare();
					}
					// Rebuilds the options menu so the refresh and go-to-current-track items are
					// recomputed for the new playlist.
					activity.invalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev232445.app294309.Podcast6537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist was available, so it is rebuilt from resources, which also
				// shows the refresh spinner.
				activity.expandPlaylist();
			} else if ("com.mivorio.dev232445.app294309.Podcast6537.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean restartPlayer = (activity.audioService != null) 
						&& ((activity.audioService.getPlaylist() == null) || activity.audioService.getPlaylist().matches(activity.playlist));

				RepeatMode repeatMode = RepeatMode.valueOf(context.getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
				PlayOrder playOrder = activity.getPlayOrder();
				Parcelable parcel = intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
				if (parcel != null) {
					activity.playlist = (Playlist) parcel;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlayOrder(playOrder);
					activity.updateServicePlaylist(activity.playlist);
					activity.refreshListAdapter(activity.getListView());
					if (restartPlayer) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.prepare();
					}
					activity.invalidateOptionsMenu();
				}
				// The spinner is hidden even when the broadcast carried no playlist, so a failed
				// expansion does not leave it spinning.
				activity.hideRefreshProgress();
			} else if ("com.mivorio.dev232445.app294309.Podcast6537.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Don't need to do anything
			} else if ("com.mivorio.dev232445.app294309.Podcast6537.PlaylistManager.broadcast.ERROR".equals(action)) {
				String esString = intent.getStringExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS");
				if (esString != null) {
					// The status text must be a LoadState name or valueOf throws; only
					// ERROR_EXPANDING hides the spinner, and other errors leave it as it is.
					LoadState state = LoadState.valueOf(esString);
					switch (state) {
					case ERROR_EXPANDING:
						activity.hideRefreshProgress();
						break;

					default:
						// Do nothing
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the two results of SetRingtoneService, and takes no action on
	 * either.
	 */
	public static class SetRingtoneReceiver extends BroadcastReceiver {

		final Podcast6537 activity;

		public SetRingtoneReceiver(Podcast6537 activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev232445.app294309.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do
			}
		}
	}
}
