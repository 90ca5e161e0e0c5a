/*
 * Runs a podcast episode list screen. It builds or loads a playlist, shows it in a list, and
 * forwards play, pause, download, ringtone, share and track-info requests to background services,
 * using intents and bound service references. onStart binds the audio and cache services and
 * registers four broadcast receivers. onStop saves the playlist, unbinds and unregisters, so the
 * service fields are usable only between those two callbacks. Loading and expanding the playlist
 * happen in a separate manager service. Its results come back as broadcasts that replace the
 * playlist field, resync it with the audio service and rebuild the list adapter.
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
import android.graphics.Color;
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
 * The list activity is also the click listener for its transport controls, and onClick picks the
 * action by view id. It keeps bound service references, UI caches and several flags that only make
 * sense in the order the lifecycle callbacks set and clear them.
 */
public class Podcast6536 extends SherlockListActivity implements View.OnClickListener {

	// Declare class level vars

	int accentColor = -1;
	/**
	 * Null until onCreate builds it or PlaylistManagerReceiver delivers one. The object is
	 * replaced as a whole on each load or expand, so the list adapter and the audio service must
	 * be pointed at the new one each time, which restoreListAdapter and syncPlaylistWithService
	 * do.
	 */
	Playlist playlist;
	/**
	 * Overwritten from preferences in every onStart, so the initial STREAM value only lasts until
	 * the screen first becomes visible.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	CacheStore playlistObserver;
	/**
	 * One Toast is kept and reused, so repeated repeat-mode taps replace the text shown instead of
	 * queueing a new toast per tap.
	 */
	private Toast toast = null;
    /**
     * POSITION_CHANGED broadcasts update this bar only while it is non-null, and onStop clears it.
     */
    SeekBar progressBar;
    /**
     * Looked up lazily by setCurrentTime and by AudioServiceReceiver the first time a time string
     * must be shown.
     */
    TextView currentTimeView;
    /**
     * A cached view lookup. playTrack and onStop null it, so the next setTrackTitle finds the view
     * again in the current layout.
     */
    private TextView trackTitleView;
    private ImageView frostingView;

    /**
     * Used throughout for direct calls to the playback service. Every use first checks it for
     * null, because it is only set while a binding is live and onDestroy clears it.
     */
    AudioService audioService;
    /**
     * serviceBound is true while the binding is held. serviceBinding marks a bind request still in
     * flight, so startAudioService and playTrack do not issue a second bind before the connection
     * reports. onStop resets both after unbinding.
     */
    boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gives per-URI download state, cache paths and stored resume positions. When it is null,
     * download and delete actions fall back to sending intents to the cache service.
     */
    AudioCacheService audioCacheService;
    /**
     * These two flags follow the same bound and in-flight pattern as the audio service flags, and
     * apply to the cache service binding made in onStart.
     */
    boolean audioCacheBound;
    private boolean audioCacheBinding;

    /**
     * Feature switches checked both when building the context menu and when handling its items.
     * The ringtone, notification and alarm groups act only when their flag is true. shareEnabled
     * adds the per-track Share item, and shareMenuEnabled keeps the Share action in the options
     * menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = false;

    /**
     * Decides whether the options menu keeps its Refresh item. It is true exactly when the
     * playlist is expandable, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resource arrays describe a playlist that the manager service has to
     * expand. It controls loading in onCreate and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Records a request to show the refresh spinner made before the options menu existed.
     * onCreateOptionsMenu honours it once refreshMenuItem is found.
     */
    private boolean progressWhenReady;
    /**
     * Null whenever the menu has not been created or Refresh was removed, and spinner calls check
     * for that.
     */
    private MenuItem refreshMenuItem;

    /**
     * List scroll state read in onRestoreInstanceState. onResume applies it once and then clears
     * it, so a later resume does not jump back.
     */
    private Parcelable listState;
    /**
     * Added to every adapter position to get a playlist index, in onCreateContextMenu, in
     * onContextItemSelected and in onListItemClick. All three must agree on it.
     */
    private int playlistOffset;

	boolean infoDialogShown = false;

    /**
     * Created while the activity is constructed, on the main thread. onPrepareDialog uses it to
     * post runnables so they run after the dialog callback has returned.
     */
    private final Handler handler = new Handler();

    /**
     * Connection objects hold this activity and are passed to bindService and unbindService. The
     * same instance must be used for both calls.
     */
    private ServiceConnection audioServiceConnection = new PlaylistServiceConnection9(this);

    private ServiceConnection audioCacheConnection = new CacheServiceConnection10(this);

    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheServiceReceiver audioCacheReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private ProgressSpinner cacheHelper = new ProgressSpinner(new BlinkIndicatorRunnable(this));

    /**
     * Started when the cache service reports that this screen's cache file has loaded. onStop
     * cancels it.
     */
    PlaylistRefreshTask4 cacheLoadTask;

    Runnable updateRunnable = new PlaylistProgressRunnable(this);

    /**
     * Dialog id passed to onCreateDialog. It must stay distinct from the track-info ids 2 and 3.
     */
    private static final int DIALOG_ABOUT = 0;

    // Track info

    static final int DIALOG_TRACK_INFO = 2;

    /**
     * The running metadata lookup started in onPrepareDialog. onDestroy cancels it with
     * interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose details are being fetched. It is saved in the instance bundle, so after
     * recreation the progress dialog's prepare step starts the lookup again. While it is set,
     * onCreate also asks for a playlist with maximum age 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Saved and restored so onSaveInstanceState knows whether to record the info dialog's scroll
     * position and onPrepareDialog knows whether to fill its rows.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's ScrollView. It is captured on save and read back in
     * onCreate with a default of 0.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Field values shown by the track info dialog. A null or empty value hides that row's heading,
     * divider line and text, and all of them survive recreation through the bundle.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoTitle;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Id of the indeterminate progress dialog. Its onPrepareDialog branch is what actually starts
     * the track info lookup.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * A copy of the last title text. It is kept so the text can be saved and shown again after
     * recreation, even if the view was missing when it was set.
     */
    private String statusText;

    // Saved instance state

    private boolean retainingInstance;

    // Private helpers

    private String buildNowPlayingText(AudioItem item) {

        // Builds "prefix title (artist, album, date) uri", with only the present parts inside the
        // brackets. For example, title "Ep 1", artist "Ann", no album, a date on 3 March, and uri
        // "u" gives "Listening to Ep 1 (Ann, Mar 3) u" in an English locale. It returns "" for a
        // null item, or when both title and URI are empty. Callers then fall back to text built
        // from the theme name.
        String text = "";

        if (item != null) {

            String prefix = getString(R.string.listening_to);

            String title = item.getTitle();

            if (title != null && title.length() > 0) {

                text = prefix + " " + title;

                String artist = item.getArtist();
                boolean haveArtist = artist != null && artist.length() > 0;
                String album = item.getAlbum();
                boolean haveAlbum = album != null && album.length() > 0;
                String date = item.getDate();
                boolean haveDate = date != null && date.length() > 0;

                // The brackets appear only when at least one detail exists. Separators are written
                // only before parts that follow another part, so there is never a leading comma.
                if (haveArtist || haveAlbum || haveDate) {

                    text += " (";

                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += ", " + album;
                        }
                        if (haveDate) {
                            // The date string goes through DateParser and is then shown with an
                            // abbreviated month and no time. The output therefore follows the
                            // device locale rather than the stored format.
                            long millis = DateParser.parse(date).getTime();
                            text += ", " + DateUtils.formatDateTime(this, millis,
                                    DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (haveAlbum) {
                        text += album;
                        if (haveDate) {
                            long millis = DateParser.parse(date).getTime();
                            text += ", " + DateUtils.formatDateTime(this, millis,
                                    DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (haveDate) {
                        long millis = DateParser.parse(date).getTime();
                        text += DateUtils.formatDateTime(this, millis,
                                DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                    }
                    
                    text += ")";
                }

                if (text.length() > 0) {
                    text += " ";
                }

                text += item.getUri();
            }
            else {
                // An untitled item is shared as the prefix plus its URI. With no URI either, the
                // text stays empty.
                String uri = item.getUri();
                if (uri != null && uri.length() > 0) {
                    text = prefix + " " + item.getUri();
                }
            }
        }

        return text;
    }
    
    /**
     * Checks, in order, that external storage is mounted, that a playlist is attached, that the
     * index is valid, that the item is not a live stream and, for TYPE_RINGTONE only, that the
     * device has a phone. Each failure shows its own long toast. On success the item, its playlist
     * folder and the type go to SetRingtoneService, which does the work off this screen.
     */
    private void setRingtone(int trackIndex, int type) {

        String external = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(external)) {

            if (playlist != null) {

                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {

                    if (item.getTrackType().isLiveStream()) {

                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG)
                            .show();
                    }
                    else {

                        TelephonyManager tmgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
                        // This is false only when a TelephonyManager exists and reports
                        // PHONE_TYPE_NONE. A missing manager counts as having a phone, and
                        // notification and alarm sounds are allowed either way.
                        boolean hasPhone = !(tmgr != null && tmgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);

                        if (!hasPhone && type == RingtoneManager.TYPE_RINGTONE) {

                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                .show();
                        }
                        else {

                            // These extra keys must match the names SetRingtoneService reads. The
                            // item travels as a Parcelable, so the service works on its own copy.
                            Intent setIntent = new Intent(this, SetRingtoneService.class);
                            setIntent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.AUDIO_ITEM", item);
                            setIntent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getFolder());
                            setIntent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setIntent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_attached_playlist,
                        Toast.LENGTH_LONG)
                    .show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                .show();
        }
    }
    
    /**
     * The first call creates the adapter. Later calls repoint the existing adapter at the current
     * playlist, because load and expand replace the playlist object. The cache status source is
     * only updated while the cache service is bound. The scroll position saved by
     * savePlaybackState is then restored; with no saved values both default to 0, which puts the
     * first row at the top.
     */
    void restoreListAdapter(ListView listView) {

        if (listView != null) {

            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist,
                        audioCacheService, R.layout.podcast_list_row_podcast6536));
            }
            else {

                PlaylistAdapter adapter =
                    (PlaylistAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setStatusSource(audioCacheService);
                    }
                }
            }
            
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                ListView lv = getListView();
                // setSelectionFromTop puts row listIndex listTop pixels below the list's top edge.
                // A negative value, as saved for a part-scrolled row, leaves it partly hidden just
                // as before.
                lv.setSelectionFromTop(listIndex, listTop);
            }
        }
    }
    
    /**
     * The new mode goes to the service and the playlist, when present, and is stored under
     * REPEAT_MODE as the enum name. onClick and PlaylistManagerReceiver read it back with valueOf,
     * so only name() values may be written there. A null or empty message skips the toast, which
     * the options menu uses to change the mode silently.
     */
    private void setRepeatMode(RepeatMode value, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(value);
        }

        if (playlist != null) {
            playlist.setRepeatMode(value);
        }

        SharedPreferences prefs = this.getSharedPreferences(
                "com.mivorio.dev232445.app294309.SoundBoardActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", value.name());
                // commit writes the value synchronously, so the next tap's getString already sees
                // the mode just stored and the cycle advances one step per tap.
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "",
                            Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }
    
    /**
     * statusText is updated before the view lookup, so the text is still saved on recreation even
     * when the layout has no track_title view.
     */
    void setTrackTitle(String text) {

        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(
                    R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    final void setCurrentTime(String text) {

        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and a file already exists at
     * the path the cache service maps that URI to.
     */
    boolean isCachedFileAvailable(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }
    
    /**
     * Marks the index as current first, so the playlist given to the service already points at the
     * requested track. The play intent carries the index and, when the cache holds a resume
     * position of 0 or more, a SEEK_TO extra. The service is then bound if it is not bound yet.
     * Nothing happens when the service is unbound or the adapter has no item.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The adapter is read at trackIndex, which already includes playlistOffset, so adapter
        // positions and playlist indexes line up only while that offset is 0.
        AudioItem item = (AudioItem)getListAdapter().getItem(trackIndex);
        
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.prepare();
            audioService.setAutoPlay(true);
            
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

            playIntent.putExtra(
                    "com.mivorio.dev232445.app294309.extra.TRACK_INDEX",
                    trackIndex);

            if (audioCacheService != null) {
                // Stored resume position in milliseconds, negative when none is recorded. For
                // example 90000 adds SEEK_TO 90000 and playback resumes 90 seconds in, while -1
                // adds nothing. Option 18 stores 0, which still adds SEEK_TO 0.
                int position = audioCacheService.getInt(item.getUri());
                if (position >= 0) {
                    playIntent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", position);
                }
            }

            startService(playIntent);

            trackTitleView = null;
            
            if (serviceBound == false) {
                serviceBinding = true;
                // serviceBinding is set before bindService, so an onStart that arrives before the
                // connection reports will not bind a second time.
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    // Keeps the service's current track when it already plays the same playlist.
    void syncPlaylistWithService(Playlist newPlaylist) {

        // When the service already holds a matching but different playlist object, the new
        // playlist takes over the service's current track. If the service's own index still points
        // at its current item, that index is used. Otherwise the item is searched for by identity
        // and then by URI. For example, a service at index 3 whose item now sits at index 5 leaves
        // the new playlist at 5. When nothing is found the index stays -1, isValidIndex rejects
        // it, and the new playlist keeps its own index. A non-matching service playlist returns
        // early and is left untouched.
        if (audioService != null && newPlaylist != null) {

            Playlist serviceTable = audioService.getPlaylist();
            if (serviceTable != null) {

                // When the service already holds this very object there is no index to translate,
                // but the playback state below is still copied.
                if (serviceTable != playlist) {

                    if (!serviceTable.matches(newPlaylist)) {
                        return;
                    }

                    int serviceTrackIndex = serviceTable.getCurrentIndex();

                    if (serviceTrackIndex == -1 ||
                            !AudioItem.isSameItem(
                                    serviceTable.getItem(serviceTrackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();

                        if (serviceItem != null) {
                            serviceTrackIndex = newPlaylist.indexOf(serviceItem);
                            if (serviceTrackIndex == -1) {
                                serviceTrackIndex = newPlaylist.indexOfUri(serviceItem.getUri());
                            }
                        }
                        else {
                            serviceTrackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(serviceTrackIndex)) {
                        newPlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                }

                // Copying the service state lets the context menu read Playing, Preparing or
                // Stopped from the playlist, without asking the service.
                newPlaylist.setPlaybackState(audioService.getState());
            }

            // Reached also when the service had no playlist, so a freshly loaded playlist becomes
            // the service's playlist here.
            audioService.setPlaylist(newPlaylist);
            audioService.prepare();
        }
    }
    
    /**
     * Maps the three RingtoneManager types to localized names used in toasts. Any other value
     * throws IllegalArgumentException, so callers must pass only those constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {

        String result = null;

        switch (ringtoneType) {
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
            throw new IllegalArgumentException(
                    "Invalid type: " + ringtoneType);
        }

        return result;
    }

    // Package level helpers

    final void expandPlaylist() {

        // Asks the manager service to fill an empty template playlist from the four track resource
        // arrays and then save it to the JSON file. The refresh spinner shows until
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it. If the builder returns null, a
        // toast appears and the adapter is rebuilt around the old playlist.
        Intent intent = new Intent("com.mivorio.dev232445.app294309.Podcast6536.PlaylistManager.action.EXPAND", null,
                this, Podcast6536_PlaylistManager.class);

        // Name, expand mode, repeat mode and item class are the same as in the builder onCreate
        // uses for non-expandable playlists. Repeat mode and play order are overwritten with the
        // user's choices once the result arrives.
        Playlist newPlaylist = new PlaylistBuilder(this)
                .setName("Podcast6536/podcast_playlist_294309_232445_6536")
                .setExpandMode(ExpandMode.MANUAL)
                .setPlayOrder(getPlaylistOrder())
                .setRepeatMode(RepeatMode.OFF)
                .setItemClass("com.mivorio.dev232445.app294309.Podcast6536_Episode")
                .build();
        if (newPlaylist != null) {

            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST", newPlaylist);

            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Podcast6536_track_files);
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Podcast6536_track_titles);
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Podcast6536_track_descriptions);
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Podcast6536_track_types);

            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME",
                    "Podcast6536_playlist.json");
            // Tells the manager to write the expanded playlist itself, which is why the
            // PLAYLIST_EXPANDED handler does not call savePlaylist.
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);

            startService(intent);

            showRefreshProgress();
        }
        else {
            Toast.makeText(this, "Unable to expand playlist.",
                    Toast.LENGTH_LONG)
                .show();
            restoreListAdapter(getListView());
        }
    }

    /**
     * Supplies the play order given to newly built playlists, and to each playlist the manager
     * loads or expands.
     */
    final PlayOrder getPlaylistOrder() {

        PlayOrder result = PlayOrder.SEQUENTIAL;

        if (result == null) {
            if (playlist != null) {
                result = playlist.getPlayOrder();
            }
            else if (audioService != null) {
                result = audioService.getPlayOrder();
            }
            else {
                result = PlayOrder.SEQUENTIAL;
            }
        }

        return result;
    }
    
    /**
     * Records the first visible row and the pixel offset of its top edge, so restoreListAdapter
     * can return to the same scroll spot. For example, row 7 scrolled up by 20 px stores listIndex
     * 7 and listTop -20. The playlist's state name and current index are stored too. It runs on
     * every pause and before a manual refresh.
     */
    private void savePlaybackState() {
        
        ListView listView = getListView();

        int listIndex = listView.getFirstVisiblePosition();

        View v = listView.getChildAt(0);
        // An empty list has no child view, so the offset falls back to 0.
        int listTop = (v == null) ? 0 : v.getTop();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);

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
     * True only when the service is bound and its playlist matches this screen's playlist. Prev
     * and next, and every AudioServiceReceiver update, depend on this test.
     */
    final boolean isPlayingPlaylist() {
        
        boolean result = false;
        
        if (audioService != null && playlist != null) {
            result = playlist.matches(audioService.getPlaylist());
        }
        
        return result;
    }
    
    /**
     * Picks the share text in this order. While the service is active, the text is the prefix and
     * its now-playing text, which is skipped when it equals the no-track string, followed by the
     * current item's URI. Otherwise it is buildNowPlayingText for the playlist's current item. If
     * both give nothing, it is the prefix plus the theme name, so the shared text is never empty.
     */
    private Intent buildShareIntent() {

        String classicText = "";

        if (audioService != null && audioService.isActive()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 &&
                    !title.equals(getString(R.string.no_track))) {
                classicText = getString(R.string.listening_to) + " " + title;
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
                if (classicText.length() > 0) {
                    classicText += " ";
                }
                classicText += item.getUri();
            }
        }
        else {

            if (playlist != null) {
                // An index of -1 means nothing is selected, so there is no item to describe.
                if (playlist.getCurrentIndex() != -1) {
                    AudioItem item = playlist.getCurrentItem();
                    classicText = buildNowPlayingText(item);
                }
            }
        }

        if (classicText.length() == 0) {
            String title = ThemeHelper.getThemeName(this, accentColor);
            classicText = getString(R.string.listening_to) + " " + title;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, classicText);

        return intent;
    }

    /**
     * The spinner replaces the Refresh icon only when the menu item exists. Before the options
     * menu is created, the request is kept in progressWhenReady, which onCreateOptionsMenu and the
     * instance bundle both carry forward.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred request, so a spinner asked for before the menu existed does not
     * appear after the work has finished.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressWhenReady = false;
    }

    /**
     * Sends the current playlist to the manager to be written to the same JSON file that
     * onCreate's LOAD request reads.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev232445.app294309.Podcast6536.PlaylistManager.action.SAVE", null,
                this, Podcast6536_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME",
                "Podcast6536_playlist.json");
        intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST", playlist);
        startService(intent);
    }

    /**
     * Binds only when neither bound nor binding. It does not call startService, so the service
     * this creates lives only as long as some binding holds it. It runs from onStart and after an
     * autoplay download finishes.
     */
    final void startAudioService() {
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent startIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.START", null,
                    Podcast6536.this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);

            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        // ActivityTracker is told before the default handling finishes the activity.
        ActivityTracker.onBackPressed(this);

        super.onBackPressed();
    }

    // OnClick Handler

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id. Play, pause and stop do nothing while the service
        // is unbound, and no message is shown.
        if (v != null) {
            switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.prepare();
                    Intent intent = new Intent(
                            audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current index, which can be -1 when nothing is
                    // selected, and 0 when no playlist exists.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
                    startService(intent);
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // While the service plays this playlist, the service moves to the previous track.
                // Otherwise only the local current index moves back and the list is redrawn, so
                // the next play starts from there.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null && playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null && playlist != null) {
                    // Outside playback, next only moves the local selection, using the MANUAL
                    // expand mode.
                    playlist.advance(ExpandMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle_box:
                {
                    PlayOrder order = getPlaylistOrder() == PlayOrder.SEQUENTIAL
                            ? PlayOrder.SHUFFLE
                            : PlayOrder.SEQUENTIAL;
                }
                break;

            case R.id.indicator_repeat_box:
                // Reads the persisted mode instead of the playlist's, so the cycle OFF, ONE_TRACK,
                // ALL_TRACKS, OFF works even before a playlist exists. valueOf throws on a stored
                // string that is not a constant name, which is why setRepeatMode stores name().
                RepeatMode mode = RepeatMode.valueOf(getSharedPreferences(
                        "com.mivorio.dev232445.app294309.SoundBoardActivity",
                        MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
                switch (mode) {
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
                break;
            }
        }
    }
    
    // Activity overrides start here
    
    // Handle context menu selection
    
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {

        // Each menu item's id is the adapter position and its group id is the action, both set in
        // onCreateContextMenu. An id of -1 or an unknown group is passed to the superclass.
        boolean handled = false;

        int trackIndex = item.getItemId();

        if (trackIndex != -1) {

            handled = true;
            
            // Turns the adapter position back into a playlist index. The offset must match the one
            // used when the menu was built.
            trackIndex += playlistOffset;

            // Group ids match those added in onCreateContextMenu.
            switch (item.getGroupId()) {
            // The ringtone, notification and alarm groups call setRingtone only when their feature
            // flag is set, otherwise the item is silently consumed.
            case 1:
                if (ringtoneEnabled) {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (alarmEnabled) {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            // Shares text for the chosen row, not for the playing track. Empty text is replaced by
            // the theme-name text, as in buildShareIntent.
            case 4:

                if (shareEnabled) {

                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                String title = ThemeHelper
                                        .getThemeName(this, accentColor);
                                text = getString(R.string.listening_to) + " "
                                        + title;
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_attached_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem recording = playlist.getItem(trackIndex);
                    if (recording != null) {
                        recording.getTrackType().isLiveStream();
                        // Only stores the item and opens the progress dialog. onPrepareDialog
                        // starts the lookup, so the same path also works after recreation.
                        pendingTrackInfoItem = recording;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Download and play. With the cache service bound it is called directly. Otherwise the
            // DOWNLOAD intent carries AUTOPLAY true, and AudioCacheServiceReceiver starts playback
            // when DOWNLOADED or ALREADY_IN_CACHE arrives.
            case 11:
                if (playlist != null) {
                    AudioItem row = playlist.getItem(trackIndex);
                    if (row != null && row.isDownloadable() && !row.getTrackType().isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(row.getUri(), false, true);
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null,
                                    this, AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", row.getUri());
                            intent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                }
                break;
            // Download without playback. Live streams and non-downloadable items are ignored.
            case 12:
                if (playlist != null) {
                    AudioItem row = playlist.getItem(trackIndex);
                    if (row != null && row.isDownloadable() && !row.getTrackType().isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(row.getUri(), false, false);
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null,
                                    this, AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", row.getUri());
                            intent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service. Unlike download and delete, there is no
            // intent fallback.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem row = playlist.getItem(trackIndex);
                    if (row != null) {
                        audioCacheService.cancelDownload(row.getUri());
                    }
                }
                break;
            // Stream and Play both go through playTrack. Whether a cached file or the stream is
            // used depends on the services, not on this screen.
            case 14:
                playTrack(trackIndex);
                break;
            case 15:
                playTrack(trackIndex);
                break;
            // Pause acts only when the chosen row is the current track of the service's playlist,
            // and other rows are ignored.
            case 16:
                if (audioService != null && playlist != null) {

                    boolean isCurrent = playlist
                        .matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex);

                    if (isCurrent) {
                        audioService.prepare();
                        audioService.setAutoPlay(true);

                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {

                    boolean isCurrent = playlist
                            .matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex);

                    if (isCurrent) {
                        audioService.prepare();
                        audioService.setAutoPlay(true);

                        Intent stopIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // Rewinding the current track seeks the service to 0 and stores 0 as its resume
            // position. For any other row only the stored position is reset, so the next playTrack
            // sends SEEK_TO 0. The list is redrawn only if something changed, which needs the
            // cache service for the non-current case.
            case 18:
                if (audioService != null && playlist != null) {

                    boolean needRefresh = false;
                    boolean isCurrent = playlist.matches(
                            audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex);

                    if (isCurrent) {
                        audioService.prepare();
                        audioService.setAutoPlay(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.putInt(playlist.getUri(trackIndex),
                                    0);
                        }
                        needRefresh = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.putInt(playlist.getUri(trackIndex), 0);
                        needRefresh = true;
                    }

                    if (needRefresh) {
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete from the cache, either directly or through a DELETE intent. The DELETED
            // broadcast later shows a toast.
            case 19:
                if (playlist != null) {
                    AudioItem row = playlist.getItem(trackIndex);
                    if (row != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(row.getUri());
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null,
                                    this, AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", row.getUri());
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        
        return handled;
    }

    // Create the activity and initialise the UI
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // Configure the action bar

        if (accentColor == -1) {
            // Reads the theme once. A value other than -1, if one ever exists, is kept.
            accentColor = ThemeHelper.getThemeId(this);
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {

            ThemeHelper.setHomeEnabled(actionBar, false);
            ThemeHelper.applyActionBarTheme(actionBar, accentColor);
        }

        // Initialise the list view

        final ListView listView = getListView();
        registerForContextMenu(listView);

        View v = findViewById(R.id.background_frosting);
        if(v!=null) {
            // Alpha 127 of 255 makes the frosting roughly half-transparent dark grey over the
            // background.
            int color = Color.argb(127,51,51,51);
            v.setBackgroundColor(color);
        }

        // Restore state

        if (savedInstanceState != null) {

            // These keys must match the ones written in onSaveInstanceState. A missing key gives
            // false, null or 0.
            showingTrackInfo = savedInstanceState.getBoolean(
                    "ShowingTrackInfo");
            pendingTrackInfoItem = savedInstanceState.getParcelable(
                    "GettingTrackInfo");

            trackInfoTitle = savedInstanceState.getString(
                    "TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString(
                    "TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString(
                    "TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString(
                    "TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString(
                    "TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString(
                    "TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString(
                    "StatusText");
            if (statusText != null) {
                // Shows the saved status text again, since the new layout starts with its default
                // title.
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(
                    "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");

        }
        
        // Restore playlist
        
        if (!Podcast6536_PlaylistManager.isLoading(this)) {

            // While no load is already running, an expandable playlist is requested from the saved
            // JSON file through the manager, and a fixed one is built at once from the resource
            // arrays. If a load is running, its result arrives later as a broadcast.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast6536_track_types,
                    R.array.Podcast6536_track_files);

            if (playlistExpandable) {
                
                needRefreshAction = true;

                // The maximum age given to the manager is 86400000 ms, that is 24 hours. It
                // becomes 0 while track info is showing or pending.
                long ageMax = 86400000L;
                if (showingTrackInfo || pendingTrackInfoItem != null) {
                    ageMax = 0;
                }

                Intent intent = new Intent("com.mivorio.dev232445.app294309.Podcast6536.PlaylistManager.action.LOAD",
                        null, this, Podcast6536_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME",
                        "Podcast6536_playlist.json");
                intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMax);
                startService(intent);
            }
            else {
                playlist = new PlaylistBuilder(this)
                        .setName("Podcast6536/podcast_playlist_294309_232445_6536")
                        .setResources(this,
                            R.array.Podcast6536_track_files,
                            R.array.Podcast6536_track_titles,
                            R.array.Podcast6536_track_descriptions,
                            R.array.Podcast6536_track_types)
                        .setExpandMode(ExpandMode.MANUAL)
                        .setPlayOrder(getPlaylistOrder())
                        .setRepeatMode(RepeatMode.OFF)
                        .setItemClass("com.mivorio.dev232445.app294309.Podcast6536_Episode")
                        .build();
                // A fixed playlist is complete at this point, so the adapter can be set without
                // waiting for a broadcast.
                restoreListAdapter(listView);
            }
        }
        else {

            // The flags restored from the bundle are kept after recreation. They are recomputed
            // only on a fresh start while a load is still running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast6536_track_types,
                        R.array.Podcast6536_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Podcast6536_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Configure volume keys

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Hands the content layout to ActivityTracker after setContentView, so the view already
        // exists.
        ActivityTracker.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
        AnalyticsHelper.init(this);
    }
    
    // Build the context menu appropriate for the currently selected item
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        
        // The cast assumes the menu was opened from the list view registered in onCreate.
        super.onCreateContextMenu(menu, v, menuInfo);
        
        AdapterView.AdapterContextMenuInfo info =
            (AdapterView.AdapterContextMenuInfo)menuInfo;

        int trackIndex = info.position + playlistOffset;

        // An invalid index gets no header and no items, so no menu appears. Items use the raw
        // position as id, and the handler adds the offset back.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            
            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // With the cache service unbound, only Share can be offered, because every other
            // choice needs cache state.
            if (audioCacheService != null) {

                // This branch is for remote downloadable items that are not cached yet, and offers
                // download, cancel, stream and playback actions.
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.isLocalFile()
                        && !audioCacheService.isLoaded(audioItem.getUri())) {

                    String uri = audioItem.getUri();
                    CacheState state = audioCacheService.getState(uri);
                    // Download is allowed in every state except queued, downloading, downloaded or
                    // playing.
                    boolean canDownload = (state != CacheState.QUEUED &&
                            state != CacheState.DOWNLOADING &&
                            state != CacheState.DOWNLOADED &&
                            state != CacheState.PLAYING);

                    if (canDownload) {
                        // Download and play is hidden while the item is streaming, and plain
                        // download is still offered.
                        if (audioCacheService.getState(audioItem.getUri()) != CacheState.STREAMING) {
                            menu.add(11, info.position, 0,
                                    R.string.podcast_context_menu_download_and_play);
                        }
                        menu.add(12, info.position, 0,
                                R.string.podcast_context_menu_download);
                    }

                    uri = audioItem.getUri();
                    boolean isDownloading = audioCacheService.getState(uri) == CacheState.DOWNLOADING;

                    if (isDownloading) {
                        menu.add(13, info.position, 0,
                                R.string.podcast_context_menu_cancel_download);
                    }

                    uri = audioItem.getUri();
                    state = audioCacheService.getState(uri);
                    // Stream is allowed in every state except streaming, downloading, downloaded
                    // or playing.
                    boolean canStream =
                        (state != CacheState.STREAMING &&
                        state != CacheState.DOWNLOADING &&
                        state != CacheState.DOWNLOADED &&
                        state != CacheState.PLAYING);

                    if (canStream) {
                        menu.add(14, info.position, 0,
                                R.string.podcast_context_menu_stream);
                    }

                    // A row is current only when the service plays a matching playlist and this
                    // row is its current index.
                    boolean isCurrent = audioService != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex);

                    if (isCurrent && (audioService.isPlaying())) {
                        menu.add(16, info.position, 0,
                                R.string.podcast_context_menu_pause);
                    }
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, info.position, 0,
                                R.string.podcast_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, info.position, 0,
                                    R.string.podcast_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getInt(audioItem.getUri()) > 0) {
                        menu.add(18, info.position, 0,
                                R.string.podcast_context_menu_rewind);
                    }
                }
                else {

                    // This branch is for cached, local or non-downloadable items. Their options
                    // come from the playlist state, which syncPlaylistWithService copies from the
                    // service.
                    boolean isCurrent = audioService != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex);

                    PlaybackState state = playlist.getState();

                    // Play is offered unless the row is current and playing.
                    if (!isCurrent || state != PlaybackState.Playing) {
                        menu.add(15, info.position, 0,
                                R.string.podcast_context_menu_play);
                    }
                    if (isCurrent) {
                        if (state == PlaybackState.Playing ||
                                state == PlaybackState.Preparing) {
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
                    }
                    else if (audioCacheService.getInt(audioItem.getUri()) > 0) {
                        menu.add(18, info.position, 0,
                                R.string.podcast_context_menu_rewind);
                    }

                    // Delete appears only when the cache holds the item.
                    if (audioItem != null && audioCacheService.isLoaded(audioItem.getUri())) {
                        menu.add(19, info.position, 0,
                                R.string.podcast_context_menu_delete);
                    }
                }
            }

            // Share is offered for any valid row, whether or not the cache service is bound.
            if (shareEnabled) {
                menu.add(4, info.position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    // Helper to create the required dialog

    @Override
    protected Dialog onCreateDialog(int id) {

        // Builds the three dialogs on their first show. Their contents are filled in each time by
        // onPrepareDialog.
        Dialog dialog;

        switch (id) {

        case DIALOG_ABOUT:
            dialog = DialogFactory.create(this);
            break;

        case DIALOG_TRACK_INFO:
            // The inflated view is kept so onPrepareDialog can fill its rows and
            // onSaveInstanceState can read its scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(R.string.ok, new DismissClickListener2(this))
                .setOnCancelListener(new DismissCancelListener2(this))
                .create();

            break;

        case DIALOG_GETTING_TRACK_INFO:
            // Indeterminate progress while the lookup runs. Cancelling it goes to
            // CancelTaskListener3.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(
                    new CancelTaskListener3(this));
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    // Options menu
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getSupportMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share action is added only when the flag allows it. Its intent is built once here,
        // so it reflects the track at the time the menu was created.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider provider = (ShareActionProvider)
                        shareItem.getActionProvider();
                provider.setHistoryFileName("share_history.xml");
                provider.setIntent(buildShareIntent());
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // ThemeHelper restyles the inflated items before the refresh item is looked up.
        ThemeHelper.applyMenuTheme(inflater, menu, true);

        // Capturing refreshMenuItem here is what lets a deferred spinner request finally show.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }
    
    // On Destroy
    
    @Override
    protected void onDestroy() {

        ActivityTracker.onDestroy(this);

        super.onDestroy();

        AudioService audioService = this.audioService;

        // Cancelling with interruption stops a pending lookup from delivering results to a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        // The service binding itself was already released in onStop, so only the field is cleared
        // here.
        this.audioService = null;

        if (frostingView != null) {
            frostingView.setImageDrawable(null);
            frostingView.setBackgroundDrawable(null);
            frostingView = null;
        }
    }

    @Override
    protected void onListItemClick(
            ListView listView, View view, int position, long id) {

        // Opens the episode screen with the playlist index and the playlist. CLEAR_TOP brings back
        // an instance already in the task and drops anything above it.
        int trackIndex = position + playlistOffset;

        if (trackIndex >= 0) {

            Intent intent = new Intent(this, Podcast6536_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intent.putExtra("TRACK_INDEX", trackIndex);
            intent.putExtra("PLAYLIST", playlist);

            startActivity(intent);
        }

        super.onListItemClick(listView, view, position, id);
    }

    // On Options Item Selected

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each handled case sets handled. Unhandled ids go to ThemeHelper and then to the
        // superclass.
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        case R.id.preferences:
            Intent preferencesIntent = new Intent(this,
                    PodcastPreferences.class);
            startActivity(preferencesIntent);
            handled = true;
            break;
        case R.id.refresh:
            // The scroll position is saved first, so the restoreListAdapter that runs after
            // PLAYLIST_EXPANDED puts the list back where it was.
            savePlaybackState();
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
                PlayOrder order = PlayOrder.SHUFFLE;
            }
            break;
        case R.id.shuffle_mode_off:
            {
                PlayOrder order = PlayOrder.SEQUENTIAL;
            }
            break;
        case R.id.repeat_mode_off:
            // Menu-driven repeat changes show no toast, and they count as handled only when a
            // playlist exists.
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

            // Uses the same test as onPrepareOptionsMenu, so the toast appears only if the menu
            // was built before playback changed.
            boolean isCurrentService = false;

            if (playlist != null && audioService != null) {
                isCurrentService = playlist
                        .matches(audioService.getPlaylist());
            }

            int trackIndex = playlist != null ? playlist.getCurrentIndex() : -1;
            if (isCurrentService && trackIndex != -1) {
                Intent intent = new Intent(this, Podcast6536_Episode.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("TRACK_INDEX", trackIndex);
                intent.putExtra("PLAYLIST", playlist);
                startActivity(intent);
            }
            else {
                Toast.makeText(this,
                        R.string.no_current_track_available,
                        Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;
        }

        return handled || ThemeHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }
 
    // On Pause - Save the activity state
    
    @Override
    protected void onPause() {

        // ActivityTracker is notified before the superclass pause. The list position is then
        // persisted on every pause, not only when the activity finishes.
        ActivityTracker.pauseSession();

        ActivityTracker.onPause(this);
       
        super.onPause();
        
        savePlaybackState();
        
        retainingInstance = false;
    }
    
    // Prepare dialogs
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        // Fills each row of the info dialog. Title falls back to the no_title string, and artist,
        // album, year, shoutcast and description hide their heading, line and text when empty.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView text = (TextView)trackInfoView.findViewById(
                        R.id.title_text);
                if (text != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    }
                    else {
                        text.setText(getString(R.string.no_title));
                    }
                }

                View heading = trackInfoView.findViewById(
                        R.id.artist_heading);
                View line = trackInfoView.findViewById(
                        R.id.artist_line);

                text = (TextView)trackInfoView.findViewById(
                        R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {

                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(
                        R.id.album_heading);
                line = trackInfoView.findViewById(
                        R.id.album_line);

                text = (TextView)trackInfoView.findViewById(
                        R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {

                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(
                        R.id.year_heading);
                line = trackInfoView.findViewById(
                        R.id.year_line);

                text = (TextView)trackInfoView.findViewById(
                        R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {

                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {

                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(
                        R.id.shoutcast_heading);
                line = trackInfoView.findViewById(
                        R.id.shoutcast_line);

                text = (TextView)trackInfoView.findViewById(
                        R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {

                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(
                        R.id.description_heading);
                line = trackInfoView.findViewById(
                        R.id.description_line);

                text = (TextView)trackInfoView.findViewById(
                        R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        ScrollView scroller = (ScrollView)trackInfoView.findViewById(
                                R.id.scrollview);
                        if (scroller != null) {
                            // Posted to the scroll view rather than run here, so it runs after the
                            // new description text has been laid out.
                            scroller.post(new ScrollRunnable3(this, scroller));
                        }
                    }
                }
                else {

                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {

            // Chooses the lookup by source. Live streams query the stream URI, assets are read
            // through an asset file descriptor, and any other item is loaded from its URI. Each
            // task reports through the callback built for the item.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.getTrackType().isLiveStream()) {

                    pendingTrackInfoItem = item;

                    StreamInfoCallback callback =
                            new StreamInfoCallback5(this, item);

                    RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                    trackInfoTask = task;
                    task.execute(item.getUri());
                }
                else {

                    pendingTrackInfoItem = item;

                    InfoCallback callback = new InfoCallback(this, item);

                    if (item.isAsset()) {
                        MetadataTask task = new MetadataTask(callback);
                        trackInfoTask = task;

                        try {

                            String path = item.getUri();

                            String basePath = (playlist != null ? playlist.getFolder() : null);
                            // The asset path is relative to the playlist folder. For example,
                            // folder "audio" and URI "ep1.mp3" open "audio/ep1.mp3", while an
                            // empty or null folder opens "ep1.mp3".
                            if (basePath != null && !"".equals(basePath)) {
                                path = basePath + "/" + path;
                            }

                            AssetFileDescriptor descriptor = getAssets().openFd(path);
                            task.execute(descriptor);
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ShowInfoRunnable3(this, item));
                            }
                        }
                    }
                    else {
                        MetadataLoadTask task = new MetadataLoadTask(callback);
                        trackInfoTask = task;
                        task.execute(item.getUri());
                    }
                }
            }
            else {
                // With no pending item, for example after a recreation without one saved,
                // UnableToastRunnable is posted.
                if (handler != null) {
                    handler.post(new UnableToastRunnable(this));
                }

            }
        }
    }

    // On Prepare Options Menu

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Go to current track is visible only when the service plays this playlist and that
        // playlist has a current index. onOptionsItemSelected uses the same test.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {

            boolean isCurrentService = false;

            if (playlist != null && audioService != null) {
                isCurrentService = playlist
                    .matches(audioService.getPlaylist());
            }

            int trackIndex = playlist != null ? playlist.getCurrentIndex() : -1;
            if (isCurrentService && trackIndex != -1) {
                item.setVisible(true);
            }
            else {
                item.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // ActivityTracker.onRestart is called only for expandable playlists.
        if (playlistExpandable) {
            ActivityTracker.onRestart();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

        // Stored here and applied in onResume, after the list has been set up again.
        listState = savedInstanceState.getParcelable("listState");
    }
    
    // On Resume
    
    @Override
    protected void onResume() {
        super.onResume();

        // The saved scroll state is applied once and then cleared, so later resumes keep the
        // user's current scroll.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {

        // Set during a configuration change and cleared again in onPause.
        retainingInstance = true;

        return super.onRetainNonConfigurationInstance();
    }
    
    // On Save - Save the activity state
    
    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Every key written here has a matching read in onCreate or onRestoreInstanceState.
        super.onSaveInstanceState(outState);

        // Save the list state

        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        // Written only when non-null. getParcelable then returns null, which onCreate treats as no
        // pending lookup.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo",
                    pendingTrackInfoItem);
        }

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is taken from the live dialog only while it is showing. Otherwise
        // the key is not written and reads back as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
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

    // On Start
    
    @Override
    protected void onStart() {

        // Binds the services and registers receivers each time the screen becomes visible,
        // mirroring onStop.
        super.onStart();

        ActivityTracker.onStart();

        ThemeHelper.applyActionBarTheme(getSupportActionBar(), accentColor);

        // The preferred play mode is reread here, so a change made in the preferences screen
        // applies on return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        startAudioService();

        // The cache binding uses the same bound and in-flight guard as the audio binding.
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;

            Intent startIntent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.START", null,
                    Podcast6536.this, AudioCacheService.class);

            bindService(startIntent, audioCacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and sets the field back to null, so one registration is held per visible period.
        if (audioCacheReceiver == null) {

            IntentFilter audioCacheFilter = new IntentFilter(
                    "com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED");
            audioCacheFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED");
            audioCacheFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR");
            // These filters require CATEGORY_DEFAULT, so broadcasts sent without that category
            // will not match.
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver(Podcast6536.this);
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, audioCacheFilter);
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

            audioServiceReceiver = new AudioServiceReceiver(Podcast6536.this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev232445.app294309.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver(Podcast6536.this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Load, save, expand and error results from the manager service all arrive through this
        // receiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev232445.app294309.Podcast6536.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev232445.app294309.Podcast6536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev232445.app294309.Podcast6536.PlaylistManager.broadcast.PLAYLIST_SAVED");

            filter.addAction("com.mivorio.dev232445.app294309.Podcast6536.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev232445.app294309.Podcast6536.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver(Podcast6536.this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    // On Stop
    
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written back on every stop, unless the manager is already
        // saving.
        if (playlistExpandable && !Podcast6536_PlaylistManager.isSaving(this)) {
            savePlaylist();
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

        // Detaching the status source keeps the adapter from querying the cache service after it
        // is unbound below.
        PlaylistAdapter adapter =
            (PlaylistAdapter)getListAdapter();
        if (adapter != null) {
            adapter.setStatusSource(null);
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

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The view caches are cleared so the next start looks the views up again.
        trackTitleView = null;
        progressBar = null;

        // No refresh broadcast will arrive while the receivers are unregistered, so any spinner is
        // removed now.
        hideRefreshProgress();

        ActivityTracker.onStop();
    }

    // On User Leave Hint
    
    @Override
    protected void onUserLeaveHint() {

        AudioService audioService = this.audioService;
    }

	/**
	 * Receiver for the cache service's broadcasts, holding the activity it updates. It is
	 * registered in onStart and removed in onStop.
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {

	    final Podcast6536 activity;

	    public AudioCacheServiceReceiver(Podcast6536 a) {
	        activity = a;
	    }

	    @Override
	    public void onReceive(Context context, Intent intent) {

	        final Podcast6536 activity = this.activity;

	        String action = intent.getAction();
	        // A status change only redraws the list, and the rows read the new state from the
	        // adapter's status source.
	        if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
	            BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
	            if (adapter != null) {
	                adapter.notifyDataSetChanged();
	            }
	        }
	        else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action) ||
	                    "com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

	            // The download's URI is looked up in this screen's playlist, and URIs from other
	            // playlists are ignored. Playback starts only when the download request asked for
	            // autoplay.
	            String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	            if (uri != null && uri.length() > 0) {
	                int trackIndex = activity.playlist != null
	                    ? activity.playlist.indexOfUri(uri)
	                    : -1;
	                    if (trackIndex != -1) {
	                        boolean auto = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
	                        if (auto) {
	                            if (activity.audioService != null) {
	                                activity.audioService.setPlaylist(activity.playlist);
	                                activity.audioService.prepare();
	                                activity.audioService.setAutoPlay(true);
	                            }

	                            // The play intent names AudioService.class directly, because
	                            // audioService may be null here. startAudioService then binds, so
	                            // this screen gets a service reference again.
	                            Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null,
	                                    activity, AudioService.class);
	                            playIntent.putExtra(
	                                    "com.mivorio.dev232445.app294309.extra.TRACK_INDEX",
	                                    trackIndex);
	                            playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE",
	                                    2);
	                            activity.startService(playIntent);
	                            activity.startAudioService();
	                        }
	                    }
	            }
	        }
	        else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {

	            // The toast is shown only when the deleted URI belongs to this screen's playlist.
	            String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	            if (uri != null && uri.length() > 0) {
	                int trackIndex = activity.playlist != null
	                        ? activity.playlist.indexOfUri(uri)
	                        : -1;
	                if (trackIndex != -1) {
	                    Toast.makeText(activity, context.getString(R.string.downloaded_file_deleted),
	                            Toast.LENGTH_LONG).show();
	                }
	            }
	        }
	        else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {

	            String filename = intent.getStringExtra(
	                    "com.mivorio.dev232445.app294309.extra.FILENAME");
	            // Only the load of this screen's cache file starts a refresh task. The list is
	            // redrawn at once and the task's results follow later.
	            if (filename != null && filename.equals("Podcast6536_cache.dat")) {
	                activity.cacheLoadTask =
	                        new PlaylistRefreshTask4(activity);
	                if (activity.cacheLoadTask != null) {
	                    activity.cacheLoadTask.execute();
	                }

	                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
	                if (adapter != null) {
	                    adapter.notifyDataSetChanged();
	                }
	            }
	        }
	    }
	}

	/**
	 * Receiver for playback service broadcasts. All of them are ignored while the service is
	 * playing some other playlist.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {

	    final Podcast6536 activity;

	    public AudioServiceReceiver(Podcast6536 a) {
	        activity = a;
	    }

	    @Override
	    public void onReceive(Context context, Intent intent) {

	        String action = intent.getAction();

	        if (activity.isPlayingPlaylist()) {
	            if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
	                intent.getStringExtra(
	                        "com.mivorio.dev232445.app294309.extra.STATE");
	                intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE",
	                        0);

	                // A state change redraws the list so rows show the new playback state.
	                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
	                if (adapter != null) {
	                    adapter.notifyDataSetChanged();
	                }
	            }
	            else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
	                if (activity.progressBar != null) {
	                    // The seek position in milliseconds drives both the bar and the time
	                    // label. For example, 65000 moves the bar to 65000 and the label shows
	                    // formatDurationMillis(65000).
	                    int seekPosition = intent.getIntExtra(
	                            "com.mivorio.dev232445.app294309.extra.SEEK_POSITION",
	                            0);
	                    activity.progressBar.setProgress(seekPosition);

	                    if (activity.currentTimeView == null) {
	                        activity.currentTimeView = (TextView)activity.findViewById(
	                                R.id.time_current);
	                    }
                    
	                    if (activity.currentTimeView != null) {
	                        activity.currentTimeView.setText(FormatUtils.formatDurationMillis(
	                                seekPosition));
	                    }
	                }
	            }
	            else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
	                String message = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
	                if (message != null) {
	                    // Playback error messages take the place of the track title, and
	                    // statusText keeps them for recreation.
	                    activity.setTrackTitle(message);
	                }
	            }
	        }
	    }
	}

	/**
	 * Receiver for the manager service's broadcasts, which turns load and expand results into a
	 * new playlist field, an updated adapter and an updated service.
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver {

	    final Podcast6536 activity;

	    public PlaylistManagerReceiver(Podcast6536 a) {
	        activity = a;
	    }

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("com.mivorio.dev232445.app294309.Podcast6536.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

	            // Worked out before the playlist is replaced. It is true when the service has no
	            // playlist or holds one matching the old playlist, so a service playing another
	            // screen's playlist is not switched over.
	            boolean isCurrentService = activity.audioService != null &&
	                    (activity.audioService.getPlaylist() == null ||
	                    activity.audioService.getPlaylist().matches(
	                            activity.playlist));

	            // The repeat mode comes from the stored preference and the play order from
	            // getPlaylistOrder, because a loaded playlist does not keep the user's current
	            // choices.
	            RepeatMode repeatMode = RepeatMode.valueOf(context.getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
	            PlayOrder playOrder = activity.getPlaylistOrder();

	            Playlist newPlaylist = intent.getParcelableExtra(
	                    "com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
	            if (newPlaylist != null) {

	                activity.playlist = newPlaylist;
	                activity.playlist.setRepeatMode(repeatMode);
	                activity.playlist.setPlayOrder(playOrder);

	                // Syncing runs before the adapter rebuild, so the list already shows the
	                // service's current track.
	                activity.syncPlaylistWithService(activity.playlist);

	                activity.restoreListAdapter(activity.getListView());

	                // The loaded playlist, now with the user's modes applied, is written back to
	                // the JSON file.
	                activity.savePlaylist();

	                if (isCurrentService) {
	                    activity.audioService.setPlaylist(activity.playlist);
	                    activity.audioService.prepare();
	                }

	                // The menu is invalidated so onPrepareOptionsMenu checks the go to current
	                // track condition again for the new playlist.
	                activity.invalidateOptionsMenu();
	            }
	        }
	        else if ("com.mivorio.dev232445.app294309.Podcast6536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
	                .equals(action)) {

	            // A missing or unusable saved playlist leads straight to an expand request, and
	            // that one shows the spinner.
	            activity.expandPlaylist();
	        }
	        else if ("com.mivorio.dev232445.app294309.Podcast6536.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
	                .equals(action)) {

	            // Same steps as PLAYLIST_LOADED, apart from saving, because the expand request
	            // already asked the manager to save.
	            boolean isCurrentService = activity.audioService != null &&
	                    (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(
	                            activity.playlist));

	            RepeatMode repeatMode = RepeatMode.valueOf(context.getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
	            PlayOrder playOrder = activity.getPlaylistOrder();

	            Playlist newPlaylist = intent.getParcelableExtra(
	                    "com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
	            if (newPlaylist != null) {

	                activity.playlist = newPlaylist;
	                activity.playlist.setRepeatMode(repeatMode);
	                activity.playlist.setPlayOrder(playOrder);

	                activity.syncPlaylistWithService(activity.playlist);

	                activity.restoreListAdapter(activity.getListView());

	                if (isCurrentService) {
	                    activity.audioService.setPlaylist(activity.playlist);
	                    activity.audioService.prepare();
	                }

	                activity.invalidateOptionsMenu();
	            }

	            // The spinner is hidden even when no playlist arrived, so a failed expand does not
	            // leave it running.
	            activity.hideRefreshProgress();
	        }
	        else if ("com.mivorio.dev232445.app294309.Podcast6536.PlaylistManager.broadcast.ERROR".equals(action)) {
	            String stateText =
	                intent.getStringExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS");
	            if (stateText != null) {
	                // The status is parsed with LoadState.valueOf. Only ERROR_EXPANDING hides the
	                // spinner, and other errors are ignored.
	                LoadState state = LoadState.valueOf(stateText);
	                switch (state) {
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
	 * Registered from onStart to onStop for the ringtone service's result and error broadcasts.
	 */
	public static class SetRingtoneReceiver extends BroadcastReceiver {

	    final Podcast6536 activity;

	    public SetRingtoneReceiver(Podcast6536 a) {
	        activity = a;
	    }

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        // Ringtone results need no handling in this screen.
	    }
	}
}
