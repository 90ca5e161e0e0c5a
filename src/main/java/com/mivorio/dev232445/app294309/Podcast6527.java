/*
 * Shows one podcast's episodes in a list and drives playback, downloads, ringtone setting and a
 * track-info dialog for them. onCreate either builds the playlist from resource arrays or asks
 * Podcast6527_PlaylistManager to load a saved copy, and the manager's broadcasts later replace
 * `playlist` and re-sync it with the audio service. onStart binds AudioService and
 * AudioCacheService and registers four broadcast receivers, and onStop undoes each of those steps
 * with the same connection and receiver objects. Context-menu entries carry the action in their
 * group id and the list position in their item id, which onContextItemSelected turns back into a
 * playlist index by adding `listOffset`. Repeat mode is kept in shared preferences under
 * REPEAT_MODE and is read back as an enum name wherever a playlist is loaded or the repeat box is
 * tapped.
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
 * @class Podcast6527
 *
 * Displays the list of podcast episodes, which are played by the AudioService and
 * downloaded by the AudioCacheService.
 *
 */
public class Podcast6527 extends SherlockListActivity implements View.OnClickListener
{
    // Variables initialized at the beginning.
    Playlist playlist;
    /**
     * Stays -1 until onCreate fills it from ThemeHelper.getThemeId. The index then picks the
     * action-bar theme and the theme name used as fallback share text.
     */
    int selectedIndex = -1;
    /**
     * The STREAM value holds only until the first onStart, which overwrites it with
     * PodcastPreferences.getDefaultPlayMode.
     */
    private PlayMode sourceType = PlayMode.STREAM;
    /**
     * Created lazily by setRepeatMode and reused afterwards, so repeated repeat-mode notices
     * change the text of one Toast object instead of building a new one each time.
     */
    private Toast toast = null;

    // Audio service, its binding state and the enabled context menu options.
    AudioService audioService;
    /**
     * playTrackAt and startAudioService check this flag so they don't call bindService a second
     * time. onStop clears it right after unbindService.
     */
    boolean audioServiceBound = false;
    /**
     * Set just before bindService and cleared in onStop. Together with audioServiceBound it makes
     * startAudioService do nothing while a bind is pending or already done.
     */
    private boolean audioServiceBinding = false;
    /**
     * The ringtone, notification and alarm flags gate the matching handlers in
     * onContextItemSelected. A disabled entry is still reported as handled, so the selection goes
     * nowhere else.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    /**
     * Read twice: onCreateContextMenu adds the share entry (group 4) only when this is true, and
     * onContextItemSelected acts on that group only when it is true.
     */
    private boolean shareMenuEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the action bar, and no share
     * action provider is set up.
     */
    private boolean shareOptionEnabled = false;
    boolean actionPending = false;

    /**
     * Used for cache lookups keyed by URI: cached paths, load state, and integer bookmarks through
     * getInt/putInt. Where it is null, downloads and deletes go out as intents to
     * AudioCacheService instead. Cancel and rewind then have no fallback.
     */
    AudioCacheService audioCacheService;
    /**
     * This flag and audioCacheBinding gate the cache bind in onStart the same way the
     * audio-service flags do. onStop clears both after unbinding.
     */
    boolean audioCacheBound;
    private boolean audioCacheBinding;
    /**
     * Each of these four receivers is created and registered in onStart only while the field is
     * null, then unregistered and set to null in onStop. That keeps each one registered at most
     * once per start/stop cycle.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Built on the thread that constructs the activity. onPrepareDialog posts the info-dialog
     * runnables through it, so they run after dialog preparation has returned.
     */
    private final Handler handler = new Handler();

    // Service connections and helpers.
    private ServiceConnection audioServiceConnection;
    /**
     * Both connections are created once in the constructor. unbindService in onStop must receive
     * the same ServiceConnection object that was passed to bindService.
     */
    private ServiceConnection audioCacheConnection;
    Runnable updateRunnable;
    private ProgressSpinner trackLoader;

    /**
     * Worked out from the track-types and track-files arrays in onCreate and kept in instance
     * state. It decides whether onCreate loads or builds the playlist, whether onStop saves it,
     * and whether onRestart notifies ActivityTracker.
     */
    private boolean playlistIsExpandable;

    // Offset added to list positions to get the playlist index.
    private int listOffset;

    // Cached references to views, and the content of the track info dialog.
    private ImageView backgroundView;
    /**
     * The trackInfo fields hold the contents of the track-info dialog (id 2). onPrepareDialog
     * reads them, and onSaveInstanceState and onCreate carry them across activity recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Taken from the dialog's scroll view in onSaveInstanceState and read back in onCreate,
     * defaulting to 0 (the top).
     */
    int trackInfoScrollY;
    /**
     * AudioServiceReceiver moves this seek bar on POSITION_CHANGED only while it is non-null.
     * onStop sets it to null.
     */
    SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTime and by AudioServiceReceiver, so it is only found once the
     * layout holds a view with that id.
     */
    TextView timeCurrentView;
    /**
     * A cached lookup that playTrackAt and onStop drop. The next setTrackTitle then calls
     * findViewById again instead of writing to a stale view.
     */
    private TextView trackTitleView;
    /**
     * Inflated once when dialog 2 is first created. Because the dialog is reused, onPrepareDialog
     * and onSaveInstanceState read its child views through this field.
     */
    private View trackInfoView;

    /**
     * Set true in onRetainNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingConfiguration;

    // State of the refresh action, saved across configuration changes.
    private boolean needRefreshAction;
    /**
     * Records a request to show refresh progress that arrived before the refresh menu item
     * existed. onCreateOptionsMenu honours it once the item is found, and hideRefreshProgress
     * clears it.
     */
    private boolean startProgressWhenReady;

    /**
     * The last text passed to setTrackTitle. It is saved in instance state and re-applied in
     * onCreate, so an error message survives rotation even when no title view was found.
     */
    private String statusText;

    // Saved values while track info is being retrieved asynchronously.
    AudioItem pendingTrackInfoItem;
    /**
     * True while the track-info dialog shows results. Together with pendingTrackInfoItem it tells
     * onCreate that info work was in progress, which changes the max age used when loading the
     * playlist.
     */
    boolean showingTrackInfo;
    // Reference to async-task, held until onDestroy() to allow cancellation.
    TrackInfoTask trackTask;
    /**
     * Created by AudioCacheServiceReceiver when the cache file has loaded. Kept here so onStop can
     * cancel the task if it is still running.
     */
    CacheSyncTask cacheLoadTask;
    // Action-bar menu item where the indeterminate progress view is shown when refreshing the list.
    private MenuItem refreshMenuItem;
    CacheStore adapterListener;
    // Saved state of the list view, restored in onResume().
    private Parcelable savedListState;

    /**
     * Writes the mode to the bound service (if any), the playlist (if any) and the shared
     * preference REPEAT_MODE, then shows the notice when one is given. The options-menu entries
     * pass null, so they change the mode silently, while the repeat box passes a text.
     */
    private void setRepeatMode(RepeatMode mode, String notice)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.setRepeatMode(mode);

        // The stored value is mode.name(), because the repeat box and PlaylistManagerReceiver
        // parse it back with RepeatMode.valueOf. A renamed constant would make that parse throw
        // IllegalArgumentException for values already saved.
        SharedPreferences appprefs = getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", MODE_PRIVATE);
        if (appprefs != null)
        {
            SharedPreferences.Editor prefeditor = appprefs.edit();
            if (prefeditor != null)
            {
                prefeditor.putString("REPEAT_MODE", mode.name());
                // commit() writes synchronously, so a RepeatMode.valueOf read that follows right
                // after, such as the next tap on the repeat box, already sees the new name.
                prefeditor.commit();
            }
        }

        // A null or empty notice skips the toast entirely. Only the preference and the mode on the
        // service and playlist change.
        if ((notice != null) && (notice.length() > 0))
        {
            if ((notice != null) && (notice.length() > 0))
            {
                // There is a notification to show this user, post it.
                if (toast == null)
                {
                    // The toast has not been created yet.
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null)
                {
                    // Set the text in the toast, and show it.
                    toast.setText(notice);
                    toast.show();
                }
            }
        }
    }

    /**
     * Runs before onCreate, so every helper below gets a reference to this activity before any
     * lifecycle callback can use it. selectedIndex and sourceType are set again later by onCreate
     * and onStart.
     */
    public Podcast6527()
    {
        // Index used to look up the activity title and theme.
        this.selectedIndex = -1;
        // Play mode, read from the preferences in onStart().
        this.sourceType = PlayMode.STREAM;
        // Toast used to show short notifications.
        this.toast = null;
        // Service connections and helpers.
        this.audioServiceConnection = new PlaylistServiceConnection5(this);
        this.audioCacheConnection = new CacheServiceConnection6(this);
        this.updateRunnable = new ProgressUpdateRunnable(this);
        this.trackLoader = new ProgressSpinner(new StatusBlinkRunnable(this));
    }

    /**
     * Builds the "listening to" text for the specified audio item, made of its title, its
     * artist, album and date where present, and its URI.
     * @param audioItem The audio item to describe.
     * @return Returns the description, or an empty string if there is nothing to describe.
     */
    private String describeTrack(AudioItem audioItem)
    {
        // Stays empty when audioItem is null, or when it has neither a title nor a non-empty URI.
        // Both callers then fall back to the listening_to text plus the theme name.
        String description = "";

        // If there is an audio-item to describe, build a description.
        if (audioItem != null)
        {
            // The listening_to string is the prefix in both branches, titled and untitled, so
            // every non-empty result begins with it.
            final String noDetailsText = getString(R.string.listening_to);

            //noinspection UnnecessaryLocalVariable
            String fullDescription = description;
            String title = audioItem.getTitle();
            boolean hasTitle = ((title != null) && (title.length() > 0));

            // Worked example: title "Ep 3", artist "Ann", no album, date present gives
            // "<listening_to> Ep 3 (Ann, <formatted date>) <uri>". With only an album it is
            // "(<album>, <date>)", and with only a date it is "(<date>)".
            if (hasTitle)
            {
                //noinspection UnnecessaryLocalVariable
                String titleName = title;

                // Start with title.
                description = (noDetailsText + " " + titleName);
                fullDescription = description;

                String artist = audioItem.getArtist();
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                String album = audioItem.getAlbum();
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                String dateStr = audioItem.getDate();
                boolean hasYear = ((dateStr != null) && (dateStr.length() > 0));

                // The parentheses are added only when at least one of artist, album or date is
                // non-empty. A title-only item gives "<listening_to> <title> <uri>".
                if (hasArtist || hasAlbum || hasYear)
                {
                    // Append open parentheses.
                    fullDescription += " (";

                    if (hasArtist)
                    {
                        fullDescription += artist;
                        if (hasAlbum)
                            fullDescription += ", " + album;
                        if (hasYear)
                        {
                            // The date string goes through DateParser.parse, and its millisecond
                            // time is formatted with DateUtils as an abbreviated date in the
                            // device locale. The same formatting is used in all three branches.
                            fullDescription += ", " +
                                    DateUtils.formatDateTime(this, DateParser.parse(dateStr).getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasAlbum)
                    {
                        fullDescription += album;
                        if (hasYear)
                        {
                            fullDescription += ", " +
                                    DateUtils.formatDateTime(this, DateParser.parse(dateStr).getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasYear)
                    {
                        fullDescription += DateUtils.formatDateTime(this,
                                DateParser.parse(dateStr).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    // Append close parentheses.
                    fullDescription += ")";
                }

                // fullDescription always starts with the prefix, a space and the title here, so a
                // single space separates the text before it from the URI.
                if (fullDescription.length() > 0)
                    description = (fullDescription + " ");
                else
                    description = fullDescription;
                description += audioItem.getUri();
            }
            else
            {
                // No title, use the URI instead.
                String songName = audioItem.getUri();
                // Without a title the URI stands in for it. An empty or null URI leaves the
                // description empty.
                if ((songName != null) && (songName.length() > 0))
                    description = (noDetailsText + " " + audioItem.getUri());
            }
        }

        return description;
    }

    /**
     * Checks run in this order: external storage mounted, playlist attached, valid index, item
     * present, not a live stream, device able to take a ringtone. Each failed check ends with a
     * long toast. Passing all of them hands the item, folder and type to SetRingtoneService;
     * results come back as broadcasts to SetRingtoneReceiver.
     */
    private void setAsRingtone(int position, int typeInt)
    {
        // 'position' is the index in the playlist of the item the context-menu action was taken on.
        String state = Environment.getExternalStorageState();

        // Every path of this method, including the storage error message, calls
        // getRingtoneTypeName. An unknown typeInt therefore throws even before storage is checked.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            // Setting the ringtone requires a playlist with the desired audio item.
            if (playlist != null)
            {
                AudioItem audioItem = null;

                // There is a playlist. Extract item.
                if (playlist.isValidIndex(position))
                    audioItem = playlist.getItem(position);

                // A null item, whether from an invalid index or from getItem, gives the "could not
                // get selected item" toast instead of starting the service.
                if (audioItem != null)
                {
                    // Live streams have no file to use as a sound, so any type is refused for
                    // them. The message names the type through getRingtoneTypeName.
                    boolean isStream = audioItem.getTrackType().isLiveStream();

                    if (isStream)
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(typeInt)),
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Check if the device is a phone.
                        TelephonyManager telephonyManager =
                                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE marks
                        // a device without telephony.
                        boolean isPhone = ((telephonyManager == null) ||
                                (telephonyManager.getPhoneType() !=
                                        TelephonyManager.PHONE_TYPE_NONE));

                        // On a device without telephony only TYPE_RINGTONE is refused.
                        // Notification and alarm sounds still go through to the service.
                        if (!isPhone && (typeInt == RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // The playlist folder travels with the item, so the service gets both
                            // the item and the folder it sits in.
                            Intent msgIntent = new Intent(this,
                                    SetRingtoneService.class);
                            msgIntent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.AUDIO_ITEM", audioItem);
                            msgIntent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getFolder());
                            msgIntent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_TYPE", typeInt);
                            startService(msgIntent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(typeInt)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * On the first call it creates the PlaylistAdapter with whatever cache service is bound,
     * possibly null. Later calls keep that adapter and swap in the current playlist. It then
     * restores the scroll position saved by saveListPosition. Called after the playlist is built,
     * loaded or expanded.
     */
    void refreshListAdapter(ListView listView)
    {
        // Only the null check uses the argument; the adapter is set through setListAdapter and the
        // position is restored through getListView().
        if (listView != null)
        {
            // Set the list adapter for the ListView
            if (getListAdapter() == null)
            {
                // PlaylistAdapter receives the playlist, the cache service and the row layout
                // here; after this, setPlaylist and setStatusSource change the adapter's data.
                PlaylistAdapter ada = new PlaylistAdapter(this, playlist,
                        audioCacheService, R.layout.podcast_list_row_podcast6527);
                setListAdapter(ada);
            }
            else
            {
                PlaylistAdapter ada =
                        (PlaylistAdapter) getListAdapter();
                if (ada != null)
                {
                    ada.setPlaylist(playlist);
                    // onStop gives the adapter a null status source. This call puts the cache
                    // service back once it is bound again, and skips the call while it is still
                    // unbound.
                    if (audioCacheService != null)
                        ada.setStatusSource(audioCacheService);
                }
            }

            // Restore the position of the list.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                // Both values default to 0, so a list with no saved position opens at the first
                // row with no offset.
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                // Example: listIndex 5 and listTop -12 put row 5 twelve pixels above the top edge,
                // as it was when saved.
                getListView().setSelectionFromTop(index, top);
            }
        }
    }

    /**
     * statusText is recorded before the view lookup, so the text is still saved and restored in
     * instance state when the layout has no track_title view.
     */
    void setTrackTitle(String title)
    {
        statusText = title;

        // Show the new title in the track title view.
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Same lazy lookup and caching as setTrackTitle, on the time_current view. A layout without
     * that view makes this call do nothing.
     */
    final void setCurrentTime(String text)
    {
        // Show the text in the current time view.
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    // Returns whether the cached file for the specified URI exists.
    boolean hasCachedFile(String uri)
    {
        // Short-circuits in order: no bound cache service, a null URI or an empty URI each give
        // false before any path is built. Otherwise it asks the cache service for the path and
        // checks the file on disk.
        return ((audioCacheService != null) && (uri != null) && (uri.length() > 0) &&
                new File(audioCacheService.getPath(uri)).exists());
    }

    /**
     * Makes the chosen index current, hands the playlist to the service, and sends a play intent
     * carrying the index and any saved bookmark. It then binds if not bound yet. Without a bound
     * service only the playlist's current index changes.
     */
    private void playTrackAt(int orgPosition)
    {
        int position = orgPosition;

        // The current index is set even when no play intent follows below, so the list can still
        // mark the chosen row.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        // Select the track that was long pressed, and play it.
        AudioItem audioItem = (AudioItem) getListAdapter().getItem(position);
        // Both the item and the bound service are needed; otherwise nothing is sent and no binding
        // starts.
        if ((audioItem != null) && (audioService != null))
        {
            // The playlist is given to the service and prepared before the play intent is sent, so
            // the TRACK_INDEX in that intent refers to this playlist.
            audioService.setPlaylist(playlist);
            audioService.prepare();
            audioService.setAutoPlay(true);

            Intent msgIntent;
            // The action and target class come from the bound service object through getPlayAction
            // and getClass, so the intent reaches the same service class that is bound.
            msgIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());

            // Start the track at the selected position in the list.
            msgIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", position);

            if (audioCacheService != null)
            {
                // Resume from any bookmark saved in the cache.
                int bookmark = audioCacheService.getInt(audioItem.getUri());

                // Any non-negative bookmark is sent as SEEK_TO, including 0 written by the rewind
                // action, so playback then starts from the beginning.
                if (bookmark >= 0)
                    msgIntent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", bookmark);
            }

            // startService comes before bindService, so the service is started as well as bound,
            // and unbinding in onStop does not end playback.
            startService(msgIntent);

            // Clear the cached track title view.
            trackTitleView = null;

            // audioServiceBinding is raised before bindService, so startAudioService won't start a
            // second bind while this one is pending.
            if (!audioServiceBound)
            {
                audioServiceBinding = true;

                // Bind to the service.
                bindService(msgIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Maps the three RingtoneManager type constants to display labels used in the error toasts of
     * setAsRingtone. Any other value throws IllegalArgumentException, so callers must pass one of
     * those three.
     */
    private String getRingtoneTypeName(int typeInt)
    {
        String name = null;

        switch (typeInt)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + typeInt);
        }

        return name;
    }

    /**
     * Builds a playlist carrying only name and settings and sends it with the resource-array ids
     * in an EXPAND intent. The playlist manager service does the expanding and saving, and answers
     * with PLAYLIST_EXPANDED or ERROR, which PlaylistManagerReceiver handles. Progress shows at
     * once and is hidden by that receiver.
     */
    final void expandPlaylist()
    {
        // Ask the playlist manager to expand the playlist built from the resources.
        Intent msgIntent = new Intent("com.mivorio.dev232445.app294309.Podcast6527.PlaylistManager.action.EXPAND",
                null, this, Podcast6527_PlaylistManager.class);

        // Name, expand mode, repeat mode and item class match the resource builder in onCreate.
        // Unlike that builder, no resources are set here; the array ids travel as intent extras
        // instead.
        PlaylistBuilder builder = new PlaylistBuilder(this)
                .setName("Podcast6527/podcast_playlist_294309_232445_6527")
                .setExpandMode(ExpandMode.MANUAL)
                .setPlayOrder(getShuffleMode())
                .setRepeatMode(RepeatMode.OFF)
                .setItemClass("com.mivorio.dev232445.app294309.Podcast6527_Episode");

        // A null result ends in a toast and an adapter refresh with the existing playlist; nothing
        // is sent to the manager.
        Playlist list = builder.build();

        if (list != null)
        {
            // Attach playlist to intent, along with the resource ids of the track arrays.
            msgIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST",
                    list);

            // The manager gets the resource ids rather than the loaded arrays; the four arrays are
            // the same ones onCreate passes to setResources.
            msgIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Podcast6527_track_files);
            msgIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Podcast6527_track_titles);
            msgIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Podcast6527_track_descriptions);
            msgIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Podcast6527_track_types);
            // The same file name is used by the LOAD intent in onCreate and by savePlaylist, so
            // expand, load and save all work on one stored playlist.
            msgIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME",
                    "Podcast6527_playlist.json");
            // Because of this flag, the PLAYLIST_EXPANDED handler in PlaylistManagerReceiver
            // doesn't save again, while the PLAYLIST_LOADED handler does.
            msgIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);

            // Send intent to service to expand playlist.
            startService(msgIntent);

            // Show a rotating "progress" icon in place of the refresh button.
            showRefreshProgress();
        }
        else
        {
            // The builder was unable to build the playlist. Show an error.
            Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
            // The error path still refreshes the adapter, so the list shows whatever playlist is
            // already attached and the saved scroll position comes back.
            refreshListAdapter(getListView());
        }
    }

    // Returns the play order used for the playlist.
    final PlayOrder getShuffleMode()
    {
        // The play order applied to every playlist this activity builds, loads or expands. It
        // returns SEQUENTIAL, the value assigned just below.
        PlayOrder mode;

        mode = PlayOrder.SEQUENTIAL;
        if (mode == null)
        {
            if (playlist != null)
            {
                // There is a playlist attached, get the current shuffle mode on it.
                mode = playlist.getPlayOrder();
            }
            else if (audioService != null)
            {
                // No attached playlist, so check the service.
                mode = audioService.getPlayOrder();
            }
            else
            {
                mode = PlayOrder.SEQUENTIAL;
            }
        }

        // Return the current shuffle mode.
        return mode;
    }

    /**
     * Stores the first visible row and its pixel offset in the activity's own preferences
     * (getPreferences), where refreshListAdapter reads them back. When a playlist is attached it
     * also stores its playback state name and current index. Called from onPause and just before a
     * refresh expands the playlist.
     */
    private void saveListPosition()
    {
        // Save the position of the list
        ListView listView = getListView();

        // Get the index and top position (if there is a row, 0 otherwise)
        int index = listView.getFirstVisiblePosition();
        // top is the pixel offset of the first visible row from the list's top edge; it is
        // negative when that row is partly scrolled off.
        int top;
        View row = listView.getChildAt(0);
        // With no child view, such as an empty list, the offset is 0, so restoring it puts the
        // saved index at the very top.
        if (row == null)
            top = 0;
        else
            top = row.getTop();

        // Save the index and top position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // The keys listIndex and listTop must match those read in refreshListAdapter.
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);

                if (playlist != null)
                {
                    // The state is stored by enum name and the index as an int; the shown code
                    // only writes these two keys.
                    editor.putString("playerState",
                            playlist.getState().name());
                    editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                }

                // commit() writes synchronously, so the values are on disk before onPause returns
                // or before expandPlaylist sends its intent.
                editor.commit();
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the playlist matches the
     * service's playlist. AudioServiceReceiver ignores every broadcast unless this holds, and
     * prev/next use it to choose between service actions and moving the local index.
     */
    final boolean isCurrentPlaylistPlaying()
    {
        return ((audioService != null) && (playlist != null) &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Share text comes from one of three sources in order: the bound service's now-playing text
     * plus its current item URI, then the description of the playlist's current item, then the
     * listening_to prefix plus the theme name. The result is a plain-text ACTION_SEND intent.
     */
    private Intent buildShareIntent()
    {
        // Build content of 'share' intent.
        String description = "";
        // Only an active service is asked; its now-playing text is dropped when it equals the
        // no_track placeholder, but the URI is still appended.
        if ((audioService != null) && audioService.isActive())
        {
            String title = audioService.getNowPlayingText();
            // Example: now-playing "Ep 3" and URI u give "<listening_to> Ep 3 u". When the text is
            // the placeholder, the result is just "u".
            if ((title != null) && (title.length() > 0) &&
                    !title.equals(getString(R.string.no_track)))
            {
                // There is a title to include, add it after prefix text.
                description = (getString(R.string.listening_to) + " " + title);
            }
            // The space goes in only when text already exists, so a result holding just the URI
            // has no leading space.
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null)
            {
                if (description.length() > 0)
                    description += " ";
                description += audioItem.getUri();
            }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
        {
            // Reached when no service is active and the playlist has a current item (index not
            // -1). describeTrack returns "" for a null item, which leads to the fallback below.
            AudioItem audioItem = playlist.getCurrentItem();
            description = describeTrack(audioItem);
        }
        // Empty text from either branch falls back to the theme name picked by selectedIndex, so
        // the intent never carries an empty EXTRA_TEXT.
        if (description.length() == 0)
        {
            // No description set, use the activity title.
            String msgTemplate = getString(R.string.listening_to);
            String titleName = ThemeHelper.getThemeName(this, selectedIndex);
            description = msgTemplate + " " + titleName;
        }

        // Build 'share' intent.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, description);

        return sendIntent;
    }

    /**
     * If the refresh item exists its action view becomes an indeterminate spinner. Otherwise the
     * request is stored in startProgressWhenReady and replayed by onCreateOptionsMenu once that
     * item is found.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else
        {
            // This branch runs when onCreate or a receiver asks for progress before the options
            // menu has been created, or when no refresh item was kept.
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the flag in both cases, so a stored request is dropped even when the menu item
     * doesn't exist yet.
     */
    final void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
            refreshMenuItem.setActionView(null);
        startProgressWhenReady = false;
    }

    /**
     * Sends the current playlist and the shared file name to the playlist manager in a SAVE
     * intent. The PLAYLIST_SAVED reply is received but not acted on.
     */
    final void savePlaylist()
    {
        Intent msgIntent = new Intent("com.mivorio.dev232445.app294309.Podcast6527.PlaylistManager.action.SAVE",
                null, this, Podcast6527_PlaylistManager.class);

        // Attach filename and current playlist to the intent, and send it to the
        // asynchronous intent-service.
        msgIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME",
                "Podcast6527_playlist.json");
        msgIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST",
                playlist);

        // Send intent to service to save playlist.
        startService(msgIntent);
    }

    /**
     * Does nothing while a bind is done or pending. Otherwise it binds with the START action and
     * BIND_AUTO_CREATE, which creates the service if it isn't running. Called from onStart and
     * after a download that should autoplay.
     */
    final void startAudioService()
    {
        if (!audioServiceBound && !audioServiceBinding)
        {
            // Binding has not been started yet, start it.
            audioServiceBinding = true;
            Intent msgIntent;
            msgIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.START",
                    null, this, AudioService.class);
            // The PLAYER_TYPE value 2 is the same one sent with play intents from onClick and
            // AudioCacheServiceReceiver.
            msgIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE",
                    2);

            // Bind to the service, creating it if needed.
            bindService(msgIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        // ActivityTracker is told before super.onBackPressed, which may finish the activity.
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            // Each transport button id is matched in turn. Play, pause and stop act only through a
            // bound service and otherwise do nothing without telling the user.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The playlist is handed over and prepared first, so the TRACK_INDEX sent next
                    // is an index into this playlist. Without a playlist, index 0 is sent.
                    audioService.setPlaylist(playlist);
                    audioService.prepare();
                    Intent msgIntent = new Intent(
                            audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int selectIndex;
                    if (playlist != null)
                        selectIndex = playlist.getCurrentIndex();
                    else
                        selectIndex = 0;
                    msgIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", selectIndex);
                    msgIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE",
                            2);
                    startService(msgIntent);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pausePlay = new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pausePlay);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopPlay = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopPlay);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service plays this playlist it moves to the previous track itself.
                // Otherwise only the local current index moves back and the rows are redrawn; no
                // playback starts.
                if (isCurrentPlaylistPlaying())
                {
                    Intent prevPlay = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(prevPlay);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
                    if (baseAdapter != null)
                        baseAdapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isCurrentPlaylistPlaying())
                {
                    Intent nextPlay = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextPlay);
                }
                else if (playlist != null)
                {
                    // The local advance passes ExpandMode.MANUAL, the expand mode both playlist
                    // builders use.
                    playlist.advance(ExpandMode.MANUAL);
                    BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
                    if (baseAdapter != null)
                        baseAdapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle_box)
            {
                PlayOrder currOrder = getShuffleMode();
                PlayOrder newOrder;

                // Cycle through values of PlayOrder.
                if (currOrder == PlayOrder.SEQUENTIAL)
                {
                    newOrder = PlayOrder.SHUFFLE;
                }
                else // (currOrder == PlayOrder.SHUFFLE)
                {
                    newOrder = PlayOrder.SEQUENTIAL;
                }
            }
            else if (id == R.id.indicator_repeat_box)
            {
                // The current mode is read from the REPEAT_MODE preference rather than from the
                // playlist or service, defaulting to OFF. valueOf throws if the stored string is
                // not a RepeatMode name.
                RepeatMode prevMode = RepeatMode.valueOf(getSharedPreferences(
                        "com.mivorio.dev232445.app294309.SoundBoardActivity", MODE_PRIVATE)
                        .getString("REPEAT_MODE", RepeatMode.OFF.name()));
                // The modes cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a short
                // notice through setRepeatMode.
                switch (prevMode)
                {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                "Repeating current song.");
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                "Repeating all songs.");
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                "Repeat is off.");
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        boolean result = false;

        // Use the group-id to determine which menu option was selected.
        int position = item.getItemId();
        // The group id carries the action; the item id carries the list position, as added in
        // onCreateContextMenu. Example: listOffset 0 and a long press on row 3 give playlist index
        // 3.
        int groupId = item.getGroupId();

        // An item id of -1 is handed straight to the superclass with no offset added.
        if (position != -1)
        {
            // The item id is the list position; add the offset to get the playlist index.
            position = (position + listOffset);

            // Each case reports the selection as handled even when its guard fails, so an action
            // that can't run is not passed on to the superclass.
            switch (groupId)
            {
                // Groups 1 to 3 all go through setAsRingtone, which does its own storage, playlist
                // and device checks.
                case 1: // Set as ringtone.
                    if (ringtoneMenuEnabled)
                        setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    result = true;
                    break;
                case 2: // Set as notification sound.
                    if (notificationMenuEnabled)
                        setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    result = true;
                    break;
                case 3: // Set as alarm sound.
                    if (alarmMenuEnabled)
                        setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    result = true;
                    break;
                // Builds the same plain-text intent as buildShareIntent, but from the long-pressed
                // item instead of the current track, with the same theme-name fallback when
                // describeTrack returns "".
                case 4: // Share.
                    if (shareMenuEnabled)
                    {
                        Intent shareIntent = null;
                        // Sharing requires a playlist with the desired audio item.
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null)
                            {
                                // Build content of 'share' intent.
                                String description = describeTrack(audioItem);
                                if (description.length() == 0)
                                {
                                    // No description set, use the activity title.
                                    String msgTemplate = getString(R.string.listening_to);
                                    String titleName = ThemeHelper.getThemeName(this, selectedIndex);
                                    description = msgTemplate + " " + titleName;
                                }

                                // Build 'share' intent.
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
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
                            Toast.makeText(this, R.string.error_no_attached_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    result = true;
                    break;
                case 6: // Track info.
                    if (playlist != null)
                    {
                        // Only the item is stored here. showDialog(3) then leads to
                        // onPrepareDialog, which starts the matching info task, so the task starts
                        // whenever the wait dialog is prepared.
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioItem.getTrackType().isLiveStream();

                            // Remember the item, the track info is retrieved when the dialog is prepared.
                            pendingTrackInfoItem = audioItem;

                            // Show a "wait" dialog.
                            //noinspection deprecation
                            showDialog(3);
                        }
                    }
                    result = true;
                    break;
                // Stream and Play both go through playTrackAt; streaming or playing from the cache
                // is left to the service.
                case 14: // Stream.
                    playTrackAt(position);
                    result = true;
                    break;
                case 15: // Play.
                    // Select the track that was long tapped, and play it.
                    playTrackAt(position);
                    result = true;
                    break;
                // Pause and Stop act only when the service plays this playlist and the pressed row
                // is its current index; otherwise nothing is sent.
                case 16: // Pause.
                    if ((audioService != null) && (playlist != null))
                    {
                        // Pause only if the service is playing this playlist and this track is
                        // the current track.
                        boolean playing = ((playlist.matches(audioService.getPlaylist())) &&
                                (playlist.isCurrentIndex(position)));

                        if (playing)
                        {
                            audioService.prepare();
                            audioService.setAutoPlay(true);

                            Intent pauseIntent = new Intent(
                                    audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    result = true;
                    break;
                case 17: // Stop.
                    if ((audioService != null) && (playlist != null))
                    {
                        // Stop only if the service is playing this playlist and this track is
                        // the current track.
                        boolean playing = ((playlist.matches(audioService.getPlaylist())) &&
                                (playlist.isCurrentIndex(position)));

                        if (playing)
                        {
                            audioService.prepare();
                            audioService.setAutoPlay(true);

                            Intent pauseIntent = new Intent(
                                    audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    result = true;
                    break;
                // On the current track the service seeks to 0 and the cached bookmark is reset to
                // 0. For any other row only the bookmark is reset, and only with a bound cache
                // service. The rows are redrawn when either happened.
                case 18: // Rewind.
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean playing = ((playlist.matches(audioService.getPlaylist())) &&
                                (playlist.isCurrentIndex(position)));
                        boolean changed = false;

                        if (playing)
                        {
                            // Current track, seek to the start and clear its bookmark.
                            audioService.prepare();
                            audioService.setAutoPlay(true);

                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                String ident = playlist.getUri(position);
                                audioCacheService.putInt(ident, 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null)
                        {
                            // Bookmarks are keyed by the playlist URI at that index, the same key
                            // playTrackAt reads with getInt.
                            String ident = playlist.getUri(position);
                            audioCacheService.putInt(ident, 0);
                            changed = true;
                        }
                        if (changed)
                        {
                            // Redraw the list.
                            BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
                            if (baseAdapter != null)
                                baseAdapter.notifyDataSetChanged();
                        }
                    }
                    result = true;
                    break;
                // Only downloadable, non-live items are downloaded. With a bound cache it calls
                // download with true as its last argument; unbound, it sends a DOWNLOAD intent
                // with AUTOPLAY true. AudioCacheServiceReceiver later starts playback when the
                // item is in the cache.
                case 11: // Download and play.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable())
                        {
                            if (!audioItem.getTrackType().isLiveStream())
                            {
                                if (audioCacheService != null)
                                {
                                    // The last argument of download is the only difference from
                                    // the Download group below, where it is false, in step with
                                    // the AUTOPLAY extra of the fallback intents.
                                    audioCacheService.download(audioItem.getUri(),
                                            false, true);
                                }
                                else
                                {
                                    // With no bound cache service the intent starts
                                    // AudioCacheService itself, so downloading doesn't wait for
                                    // the bind to finish.
                                    Intent intent = new Intent(
                                            "com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD",
                                            null, this, AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI",
                                            audioItem.getUri());
                                    intent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    result = true;
                    break;
                // Same checks as Download and Play; only the autoplay value changes, so a finished
                // download is not played.
                case 12: // Download.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable())
                        {
                            if (!audioItem.getTrackType().isLiveStream())
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(audioItem.getUri(),
                                            false, false);
                                }
                                else
                                {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD",
                                            null, this, AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI",
                                            audioItem.getUri());
                                    intent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    result = true;
                    break;
                // Cancelling needs a bound cache service; there is no intent fallback, so nothing
                // happens while it is unbound.
                case 13: // Cancel download.
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioCacheService
                                    .cancelDownload(audioItem.getUri());
                        }
                    }
                    result = true;
                    break;
                // Deletes through the bound cache or a DELETE intent. The DELETED broadcast then
                // makes AudioCacheServiceReceiver show a toast if the URI is in this playlist.
                case 19: // Delete download.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteItem(audioItem.getUri());
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this,
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI",
                                        audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
                // Group ids not listed here, including menus added by the superclass, go to the
                // default handling.
                default:
                    result = super.onContextItemSelected(item);
            }
        }
        else
        {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout is set first, because the list view, background frosting and content layout
        // below are all found in it.
        setContentView(R.layout.audio_list);

        // Get the activity index.
        if (this.selectedIndex == -1)
            this.selectedIndex = ThemeHelper.getThemeId(this);
        // selectedIndex has to be resolved before this, since the action-bar theme depends on it.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            ThemeHelper.setHomeEnabled(actionBar, false);
            ThemeHelper.applyActionBarTheme(actionBar, selectedIndex);
        }

        // Set up the list-view and its context menu, and tint the background.
        ListView listView = getListView();
        // Registering the list is what makes onCreateContextMenu run for long presses on rows.
        registerForContextMenu(listView);
        View frostedGlass = findViewById(R.id.background_frosting);
        if (frostedGlass != null)
        {
            frostedGlass.setBackgroundColor(0x7F333333); // 50%
        }

        // Set if track info was being shown or retrieved.
        boolean needProgress = false;
        // Restores the track-info and refresh state saved by onSaveInstanceState; the keys must
        // match the ones written there.
        if (savedInstanceState != null)
        {
            // Initialize member variables from saved instance state.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A non-null item here means info retrieval was still running when the old instance
            // went away; onPrepareDialog restarts it.
            pendingTrackInfoItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // needProgress is true when the dialog was showing results or info was being fetched.
            // It shortens the playlist max age below.
            needProgress = ((pendingTrackInfoItem != null) || showingTrackInfo);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored text is applied at once through setTrackTitle, which also stores it
            // back into statusText.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // While the manager is busy with an earlier request no new LOAD is sent, and the outcome
        // arrives through PlaylistManagerReceiver.
        if (!Podcast6527_PlaylistManager.isLoading(this))
        {
            // Only load the saved playlist if there is something to expand.
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Podcast6527_track_types, R.array.Podcast6527_track_files);

            // Expandable playlists are loaded from the saved file through the manager; the others
            // are built right here from the resource arrays.
            if (playlistIsExpandable)
            {
                // The refresh action is needed for expandable playlists.
                needRefreshAction = true;

                // Use cached playlist if not showing or retrieving track info and less than 24 hours old.
                boolean isGettingTrackInfo = (showingTrackInfo || (needProgress));
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, a one-day limit on the saved playlist's
                // age. 0 is passed instead while track info was being shown or fetched.
                long maxAge = (isGettingTrackInfo ? 0 : (24 * 60 * 60 * 1000));

                // Ask the playlist manager to load the saved playlist.
                Intent msgIntent = new Intent("com.mivorio.dev232445.app294309.Podcast6527.PlaylistManager.action.LOAD",
                        null, this, Podcast6527_PlaylistManager.class);
                msgIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME",
                        "Podcast6527_playlist.json");
                msgIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);
                // The reply comes as PLAYLIST_LOADED, which installs the playlist, or
                // PLAYLIST_NOT_LOADED, which calls expandPlaylist.
                startService(msgIntent);
            }
            else
            {
                // Build the playlist from the resources.
                PlaylistBuilder builder = new PlaylistBuilder(this)
                        .setName("Podcast6527/podcast_playlist_294309_232445_6527")
                        .setResources(this, R.array.Podcast6527_track_files,
                                R.array.Podcast6527_track_titles,
                                R.array.Podcast6527_track_descriptions,
                                R.array.Podcast6527_track_types)
                        .setExpandMode(ExpandMode.MANUAL)
                        .setPlayOrder(getShuffleMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setItemClass("com.mivorio.dev232445.app294309.Podcast6527_Episode");
                // This build is synchronous, so the adapter can be filled right away, with no
                // broadcast in between.
                playlist = builder.build();

                refreshListAdapter(listView);
            }
        }
        else
        {
            // The playlist-manager is working.
            if (savedInstanceState == null)
            {
                // Only a fresh start has to work this out; a recreated activity has already
                // restored both flags from the saved state above.
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Podcast6527_track_types, R.array.Podcast6527_track_files);

                needRefreshAction = playlistIsExpandable;
            }

            // If the playlist is expanding, show the refresh action progress view.
            if (Podcast6527_PlaylistManager.isExpanding(this))
            {
                // If the busy manager is expanding, the refresh spinner is requested; before the
                // menu exists this just sets startProgressWhenReady.
                showRefreshProgress();
            }
        }

        // Let the hardware volume buttons control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // ActivityTracker gets the content layout view found by id in the layout set above.
        ActivityTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

        AnalyticsHelper.init(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                    View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The cast assumes the menu belongs to the list rows registered in onCreate, whose info is
        // an AdapterContextMenuInfo.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;
        // The offset index is used for every check here, while each added item stores the raw
        // info.position, which onContextItemSelected offsets again.
        position = (position + listOffset);

        // With no playlist or an out-of-range index the menu stays empty; even the share entry is
        // not added.
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
                menu.setHeaderTitle(audioItem.getTitle());
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Without a bound cache service none of the download, playback or delete entries are
            // offered; only share can appear.
            if (audioCacheService != null)
            {
                // The first branch covers downloadable remote items not yet loaded in the cache.
                // Local files and cached items take the second branch.
                if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.isLocalFile() &&
                        !audioCacheService.isLoaded(audioItem.getUri()))
                {
                    // Remote item that is not in the cache.

                    // The "download" items are available unless the item is queued, downloading,
                    // downloaded or playing.
                    String itemUrl = audioItem.getUri();
                    // Download entries show only when the cache state is not QUEUED, DOWNLOADING,
                    // DOWNLOADED or PLAYING, so an item already in progress or done isn't fetched
                    // twice.
                    boolean downloadVisible = false;
                    if (audioCacheService != null)
                    {
                        CacheState status = audioCacheService.getState(itemUrl);
                        if ((status != CacheState.QUEUED) && (status != CacheState.DOWNLOADING) &&
                                (status != CacheState.DOWNLOADED) && (status != CacheState.PLAYING))
                        {
                            downloadVisible = true;
                        }
                    }
                    if (downloadVisible)
                    {
                        // While the item is STREAMING only plain Download is offered, not Download
                        // and Play.
                        if (audioCacheService.getState(audioItem.getUri()) != CacheState.STREAMING)
                            menu.add(11, info.position, 0,
                                    R.string.podcast_context_menu_download_and_play);
                        menu.add(12, info.position, 0,
                                R.string.podcast_context_menu_download);
                    }

                    // The "cancel download" item is available while the item is downloading.
                    String songName = audioItem.getUri();
                    // Cancel shows only in the DOWNLOADING state. A QUEUED item hides the download
                    // entries but gets no cancel entry.
                    boolean isDownloading = ((audioCacheService != null) &&
                            (audioCacheService.getState(songName) == CacheState.DOWNLOADING));
                    if (isDownloading)
                    {
                        menu.add(13, info.position, 0,
                                R.string.podcast_context_menu_cancel_download);
                    }

                    // The "stream" item is available unless the item is streaming, downloading,
                    // downloaded or playing.
                    String urlStr = audioItem.getUri();
                    // Stream is hidden while the item is streaming, downloading, downloaded or
                    // playing.
                    boolean streamSongVisible = false;
                    if (audioCacheService != null)
                    {
                        CacheState soundState = audioCacheService.getState(urlStr);
                        if ((soundState != CacheState.STREAMING) && (soundState != CacheState.DOWNLOADING)
                                && (soundState != CacheState.DOWNLOADED) && (soundState != CacheState.PLAYING))
                        {
                            streamSongVisible = true;
                        }
                    }
                    if (streamSongVisible)
                        menu.add(14, info.position, 0,
                                R.string.podcast_context_menu_stream);

                    // Playback controls are shown if the service plays this playlist and this
                    // item is the current track.
                    boolean showControls = ((audioService != null) &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    // In this branch the service decides: Pause while it is playing, Stop while
                    // playing or paused, and Rewind only when its position is above 0.
                    if (showControls && audioService.isPlaying())
                    {
                        menu.add(16, info.position, 0,
                                R.string.podcast_context_menu_pause);
                    }
                    // For a row that isn't the service's current track, or a stopped one, the else
                    // branch offers Rewind only when the cache holds a bookmark above 0.
                    if (showControls && (audioService.isPlaying() ||
                            audioService.isPaused()))
                    {
                        menu.add(17, info.position, 0,
                                R.string.podcast_context_menu_stop);
                        if ((audioService != null) &&
                                (audioService.getPosition() > 0))
                        {
                            menu.add(18, info.position, 0,
                                    R.string.podcast_context_menu_rewind);
                        }
                    }
                    else
                    {
                        // Allow rewinding if the cache holds a bookmark for the item.
                        if (audioCacheService.getInt(audioItem.getUri()) > 0)
                        {
                            // Bookmarks above 0 come from earlier playback; a bookmark reset to 0
                            // by Rewind hides this entry.
                            menu.add(18, info.position, 0,
                                    R.string.podcast_context_menu_rewind);
                        }
                    }
                }
                else
                {
                    // Local or cached item.
                    boolean showControls = ((audioService != null) &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    // For local or cached items the playlist's own playback state decides, not the
                    // service's isPlaying, unlike the remote branch.
                    PlaybackState state = playlist.getState();

                    // Play is offered unless this row is the service's current track and the
                    // playlist state is Playing.
                    if (!showControls ||
                            (state != PlaybackState.Playing))
                    {
                        menu.add(15, info.position, 0, R.string.podcast_context_menu_play);
                    }

                    // If the audio service is playing this item in the same playlist, the controls are available.
                    if (showControls)
                    {
                        // Pause also shows while Preparing, so playback can be paused before it
                        // starts.
                        if ((state == PlaybackState.Playing) ||
                                (state == PlaybackState.Preparing))
                        {
                            menu.add(16, info.position, 0,
                                    R.string.podcast_context_menu_pause);
                        }

                        // Stop is offered in every state but Stopped, including Paused and
                        // Preparing.
                        if (state != PlaybackState.Stopped)
                        {
                            menu.add(17, info.position, 0,
                                    R.string.podcast_context_menu_stop);
                        }

                        if ((audioService != null) &&
                                (audioService.getPosition() > 0))
                        {
                            menu.add(18, info.position, 0,
                                    R.string.podcast_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getInt(audioItem.getUri()) > 0)
                    {
                        // Allow rewinding if the cache holds a bookmark for the item.
                        menu.add(18, info.position, 0,
                                R.string.podcast_context_menu_rewind);
                    }

                    // Delete appears only for items the cache reports as loaded; this also covers
                    // cached remote items that reach this branch.
                    if ((audioItem != null) && audioCacheService.isLoaded(audioItem.getUri()))
                    {
                        menu.add(19, info.position, 0,
                                R.string.podcast_context_menu_delete);
                    }
                }
            }

            // The share entry is added last and sits outside the cache checks, so it appears even
            // when no cache service is bound.
            if (shareMenuEnabled)
            {
                menu.add(4, info.position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Creates the dialog with the specified id.
     *
     * @param id      ID of the dialog to create.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result;
        ProgressDialog progressDialog;

        // Dialog ids in use: 0 comes from DialogFactory, 3 is the wait dialog shown before info is
        // fetched, and 2 shows the fetched info. Managed dialogs are created once per id and
        // re-prepared on each show, which is why filling in and task starting happen in
        // onPrepareDialog.
        switch (id)
        {
            case 0:
                result = DialogFactory.create(this);
                break;
            case 3:
                // Creates a dialog with a cancellable wait message.
                progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait dialog goes to CancelTaskListener, which gets the activity
                // and so reaches trackTask and pendingTrackInfoItem.
                progressDialog.setOnCancelListener(new CancelTaskListener(Podcast6527.this));
                break;
            case 2:
                // Creates the track info dialog.
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with a null parent because AlertDialog.Builder.setView places it. The
                // reference is kept so every later prepare fills the same views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new ClickDismissListener(Podcast6527.this))
                        .setOnCancelListener(new CancelDismissListener(Podcast6527.this))
                        .create();
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Menu items are built on each (re)creation of the options menu; PlaylistManagerReceiver
        // calls invalidateOptionsMenu after installing a playlist so this runs again.
        MenuInflater inflater = getSupportMenuInflater();

        // Inflate the menu items.
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The share provider's intent is built once here, so its text reflects the playback state
        // at menu creation until the menu is rebuilt.
        if (shareOptionEnabled)
        {
            // Set up the share action provider with its history file and share intent.
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null)
            {
                ShareActionProvider provider =
                        (ShareActionProvider) shareMenu.getActionProvider();
                provider.setHistoryFileName("share_history.xml");
                provider.setIntent(buildShareIntent());
            }
        }
        else
        {
            // Sharing from the options menu is disabled.
            menu.removeItem(R.id.share);
        }

        // ThemeHelper adjusts the inflated menu after the share item has been kept or removed and
        // before refresh is handled.
        ThemeHelper.applyMenuTheme(inflater, menu, true);

        // The refresh item is kept only for expandable playlists. A spinner requested earlier
        // through startProgressWhenReady is applied now that the item exists.
        if (needRefreshAction)
        {
            // Keep a reference to the refresh item, so it can be switched to an indeterminate
            // progress view.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshProgress();
        }
        else
        {
            // Without a refresh action the reference is dropped as well, so later show/hide calls
            // only touch the flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        // ActivityTracker is told before super.onDestroy.
        ActivityTracker.onDestroy(this);

        super.onDestroy();

        AudioService savedAudioService = audioService;

        // Cancel any track task request.
        if (trackTask != null)
        {
            // cancel(true) lets the running info task be interrupted. The pending item is also
            // cleared, so no result is tied to this destroyed instance.
            trackTask.cancel(true);
            trackTask = null;
        }
        pendingTrackInfoItem = null;

        // Set refs to null so that GC can reclaim them.
        audioService = null;
        // Drawables are taken off the background view before the reference is dropped.
        if (backgroundView != null)
        {
            backgroundView.setImageDrawable(null);
            backgroundView.setBackgroundDrawable(null);
            backgroundView = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // Adds listOffset to the clicked list position to get the playlist index; a negative index
        // opens nothing.
        int trackIndex = (position + listOffset);

        if (trackIndex >= 0)
        {
            // Show the episode activity for the selected item.
            final Intent intent = new Intent(this, Podcast6527_Episode.class);
            // FLAG_ACTIVITY_CLEAR_TOP reuses an existing episode activity in the task instead of
            // stacking another copy on top of it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", trackIndex);
            intent.putExtra("PLAYLIST", playlist);
            startActivity(intent);
        }

        // The superclass is called whether or not the episode activity was started.
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item)
    {
        // Items left unhandled here, including both shuffle entries, go on to ThemeHelper and then
        // the superclass at the end.
        boolean handled = false;

        // Handle item selection.
        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopPlay = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopPlay);
                }
                handled = true;
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so refreshListAdapter can restore it when
                // the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;
            // Used when the share item stays a plain menu item; the intent is built fresh at the
            // time of the tap.
            case R.id.share:
                startActivity(buildShareIntent());
                handled = true;
                break;
            case R.id.shuffle_mode_on:
            {
                PlayOrder newOrder = PlayOrder.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                PlayOrder newOrder = PlayOrder.SEQUENTIAL;
                break;
            }
            // Each repeat entry is handled only with a playlist attached. Without one it counts as
            // unhandled and goes on to ThemeHelper.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Uses the same condition as onPrepareOptionsMenu, which hides this item when it would
            // fail. The toasts cover a menu shown before the state changed.
            case R.id.goto_current_track:
                if ((playlist != null) && (audioService != null))
                {
                    boolean playingList = playlist.matches(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    // A current index of -1 means no track is selected, even when the service
                    // plays this playlist.
                    if (playingList && (index != -1))
                    {
                        // Show the episode activity for the current track.
                        final Intent intent = new Intent(this, Podcast6527_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        intent.putExtra("PLAYLIST", playlist);
                        startActivity(intent);
                    }
                    else
                    {
                        // The audio service has no playing track/playlist, show a
                        // Toast explaining this.
                        Toast.makeText(this, R.string.no_current_track_available,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    // The audio service has no playing track/playlist, show a
                    // Toast explaining this.
                    Toast.makeText(this, R.string.no_current_track_available,
                            Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
        }
        // ThemeHelper.handleMenuItem runs first; the superclass sees the item only when
        // ThemeHelper returns false.
        if (!handled)
        {
            // Use the shared and the default menu item handling.
            handled = (ThemeHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item));
        }

        return handled;
    }

    @Override
    protected void onPause()
    {
        // The session pause and tracker notice happen before super.onPause.
        ActivityTracker.pauseSession();
        ActivityTracker.onPause(this);
        super.onPause();

        // Save the list position so it can be restored later.
        saveListPosition();
        // Reset on every pause, so the flag set by onRetainNonConfigurationInstance doesn't carry
        // into a later pause.
        retainingConfiguration = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Dialog 2 is filled from the trackInfo fields; dialog 3 starts the info task for
        // pendingTrackInfoItem.
        super.onPrepareDialog(id, dialog);

        // Because the dialog object is reused, every optional section is set to VISIBLE or GONE
        // here. Fields left out for one track therefore don't show values from an earlier one.
        if (id == 2)
        {
            // Fill in the track info dialog.
            if (showingTrackInfo)
            {
                // Nothing is filled unless showingTrackInfo is set and the view was inflated by
                // onCreateDialog.
                if (trackInfoView != null)
                {
                    String titleName;

                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null)
                    {
                        // The title row is always shown, falling back to the no_title string when
                        // the title is null or empty.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            titleName = trackInfoTitle;
                        else
                            titleName = getString(R.string.no_title);
                        titleTextView.setText(titleName);
                    }

                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Header, separator and text of a section share one visibility, so a section
                    // is shown or hidden as a whole. The same holds for album, year, Shoutcast and
                    // description.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        // There is artist info to show, make visible.
                        if (artistHeader != null)
                            artistHeader.setVisibility(View.VISIBLE);
                        if (artistSeparator != null)
                            artistSeparator.setVisibility(View.VISIBLE);
                        if (artistTextView != null)
                        {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        // There is no artist info to show, hide it.
                        if (artistHeader != null)
                            artistHeader.setVisibility(View.GONE);
                        if (artistSeparator != null)
                            artistSeparator.setVisibility(View.GONE);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }

                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumSeparator = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        // There is album info to show, make visible.
                        if (albumHeader != null)
                            albumHeader.setVisibility(View.VISIBLE);
                        if (albumSeparator != null)
                            albumSeparator.setVisibility(View.VISIBLE);
                        if (albumTextView != null)
                        {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        // There is no album info to show, hide it.
                        if (albumHeader != null)
                            albumHeader.setVisibility(View.GONE);
                        if (albumSeparator != null)
                            albumSeparator.setVisibility(View.GONE);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }

                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearSeparator = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (yearHeader != null)
                            yearHeader.setVisibility(View.VISIBLE);
                        if (yearSeparator != null)
                            yearSeparator.setVisibility(View.VISIBLE);
                        if (yearTextView != null)
                        {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        // There is no year to show, hide it.
                        if (yearHeader != null)
                            yearHeader.setVisibility(View.GONE);
                        if (yearSeparator != null)
                            yearSeparator.setVisibility(View.GONE);
                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }

                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHeader != null)
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        if (shoutcastSeparator != null)
                            shoutcastSeparator.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        // There is no Shoutcast info to show, hide it.
                        if (shoutcastHeader != null)
                            shoutcastHeader.setVisibility(View.GONE);
                        if (shoutcastSeparator != null)
                            shoutcastSeparator.setVisibility(View.GONE);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }

                    View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (descriptionHeader != null)
                            descriptionHeader.setVisibility(View.VISIBLE);
                        if (descriptionSeparator != null)
                            descriptionSeparator.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // Post a runnable to the scroll view to restore its scroll position.
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // Posted so it runs after the scroll view has laid out its new text;
                            // ScrollToRunnable2 receives the activity and the scroll view.
                            if (scrollView != null)
                                scrollView.post(new ScrollToRunnable2(Podcast6527.this, scrollView));
                        }
                    }
                    else
                    {
                        // There is no description to show, hide it.
                        if (descriptionHeader != null)
                            descriptionHeader.setVisibility(View.GONE);
                        if (descriptionSeparator != null)
                            descriptionSeparator.setVisibility(View.GONE);
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // The field is read into a local, so the callbacks and the IOException path work with
            // that item even if the field is cleared meanwhile.
            AudioItem localPendingInfoItem = pendingTrackInfoItem;
            if (localPendingInfoItem != null)
            {
                // Live streams are queried remotely by URI. Assets are read through an
                // AssetFileDescriptor, and other items by their URI as a path. Each task reports
                // to a callback that holds the item.
                boolean isStream = localPendingInfoItem.getTrackType().isLiveStream();

                // Start the track info task matching the type of the item.
                pendingTrackInfoItem = localPendingInfoItem;
                // The task is stored in trackTask before it is executed, so onDestroy can cancel
                // it.
                if (isStream)
                {
                    // Read the stream info. Result will be routed to the 'onTaskComplete' callback.
                    StreamInfoCallback3 onTaskComplete = new StreamInfoCallback3(this,
                            localPendingInfoItem);
                    trackTask = new RemoteTrackInfoTask(onTaskComplete);
                    String url = localPendingInfoItem.getUri();
                    ((RemoteTrackInfoTask) trackTask).execute(url);
                }
                else
                {
                    // Read the file metadata. Result will be routed to the 'onTaskComplete' callback.
                    TrackDetailsCallback onTaskComplete = new TrackDetailsCallback(this,
                            localPendingInfoItem);
                    // Asset items need a file descriptor opened here, on the UI thread, before the
                    // task starts.
                    boolean isResource = localPendingInfoItem.isAsset();
                    if (isResource)
                    {
                        // Load the metadata from the asset.
                        trackTask = new MetadataTask(onTaskComplete);

                        // Build the asset path from the playlist folder and the item path.
                        try
                        {
                            String startFile = localPendingInfoItem.getUri();
                            String folderName = playlist.getFolder();
                            String filename;
                            // Example: folder "audio" and URI "ep1.mp3" give "audio/ep1.mp3". A
                            // null or empty folder leaves the URI as the asset path.
                            if ((folderName == null) || "".equals(folderName))
                                filename = startFile;
                            else
                                filename = (folderName + "/" + startFile);

                            // openFd throws IOException when the asset can't be opened as a file
                            // descriptor, which sends control to the catch below.
                            AssetFileDescriptor afd = getAssets().openFd(
                                    filename);
                            ((MetadataTask) trackTask)
                                    .execute(afd);
                        }
                        catch (IOException e)
                        {
                            // On failure the task and pending item are cleared, and
                            // ShowInfoDialogRunnable is posted with the item instead of running
                            // the metadata task.
                            e.printStackTrace();
                            trackTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null)
                            {
                                // Request a runnable to show an infoView for the localPendingInfoItem.
                                Runnable uiRunnable = new ShowInfoDialogRunnable(this,
                                        localPendingInfoItem);
                                handler.post(uiRunnable);
                            }
                        }
                    }
                    else
                    {
                        // Load the metadata from the path.
                        trackTask = new MetadataLoadTask(onTaskComplete);

                        ((MetadataLoadTask) trackTask)
                                .execute(localPendingInfoItem.getUri());
                    }
                }
            }
            else if (handler != null)
            {
                // Request a runnable to show an infoView indicating an error.
                Runnable uiRunnable = new TrackInfoErrorRunnable(this);
                // Reached with no pending item; the posted TrackInfoErrorRunnable takes the place
                // of starting a task.
                handler.post(uiRunnable);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Visibility is worked out again every time the menu is prepared: it is shown only when
        // the service plays this playlist and the playlist has a current index.
        MenuItem currentItem = menu.findItem(R.id.goto_current_track);
        if (currentItem != null)
        {
            // Show the "current track" item if the audio service plays a track of this playlist.
            if ((playlist != null) && (audioService != null))
            {
                boolean playingList = playlist.matches(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (playingList && (index != -1))
                {
                    currentItem.setVisible(true);
                }
                else
                {
                    currentItem.setVisible(false);
                }
            }
            else
            {
                currentItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // ActivityTracker.onRestart is called only for expandable playlists.
        if (playlistIsExpandable)
        {
            ActivityTracker.onRestart();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        // The list state is only stored here. onResume applies it later, after onStart and any
        // adapter set-up, and only then.
        super.onRestoreInstanceState(state);

        // Save the Parcelable state of the list view.
        savedListState = state.getParcelable("listState");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Restore the list state.
        if (savedListState != null)
        {
            // Cleared after use, so a later resume without new saved state keeps the list where
            // the user left it.
            getListView().onRestoreInstanceState(savedListState);
            savedListState = null;
        }

        ActivityTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // The flag is set and the superclass result returned unchanged; no extra object is
        // retained.
        retainingConfiguration = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Keys written here must match those read in onCreate and onRestoreInstanceState.
        super.onSaveInstanceState(outState);
        // The list state also goes into savedListState, so a resume without recreation restores it
        // too.
        savedListState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", savedListState);

        // Save the item being browsed, along with visibility and content of track info widgets.
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        // The pending item is written only when present; onCreate then reads null for
        // GettingTrackInfo and counts no info work as in progress.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            // Save off the scroll position.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                // The scroll offset is captured only while results are showing; otherwise the last
                // stored trackInfoScrollY is saved as it stands.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Refresh action and playlist state.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        // These flags let a recreated activity skip working out the refresh state again while the
        // manager is still busy.
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        // Every bind and receiver set up here is undone in onStop, so each visible period has its
        // own bindings.
        super.onStart();

        ActivityTracker.onStart();

        // The theme is applied again with the selectedIndex set in onCreate.
        ThemeHelper.applyActionBarTheme(getSupportActionBar(), selectedIndex);

        // Read the play mode from the preferences.
        sourceType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service.
        startAudioService();

        // Bind to the audio cache service.
        if (!audioCacheBound && !audioCacheBinding)
        {
            // Binding has not been started yet, start it.
            audioCacheBinding = true;
            // Follows the same bound/binding pattern as startAudioService, for the cache service.
            Intent msgIntent;
            msgIntent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.START",
                    null, this, AudioCacheService.class);
            // BIND_AUTO_CREATE creates the cache service if it isn't running. The connection
            // supplied here is the one unbound in onStop.
            bindService(msgIntent, audioCacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create and register the audioCacheService message receiver if not created yet.
        if (audioCacheReceiver == null)
        {
            // These actions are the cache broadcasts AudioCacheServiceReceiver tests for; an
            // action missing here is never delivered to it.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver(this);
            if (audioCacheReceiver != null)
                registerReceiver(audioCacheReceiver, intentFilter);
        }

        // Create and register the audioService message receiver if not created yet.
        if (audioServiceReceiver == null)
        {
            // Matches the five audio-service actions AudioServiceReceiver tests for, including the
            // three it ignores.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev232445.app294309.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver(this);
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentFilter);
        }

        // Create and register the ringtoneService message receiver if not created yet.
        if (ringtoneReceiver == null)
        {
            // Registered for both ringtone results so they are received while the activity is
            // started.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev232445.app294309.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver(this);
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, intentFilter);
        }

        // Create and register the playlistService message receiver if not created yet.
        if (playlistReceiver == null)
        {
            // The playlist manager replies with these actions to the LOAD, EXPAND and SAVE intents
            // this activity sends.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev232445.app294309.Podcast6527.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev232445.app294309.Podcast6527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev232445.app294309.Podcast6527.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev232445.app294309.Podcast6527.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev232445.app294309.Podcast6527.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver(this);
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, intentFilter);
        }
    }

    @Override
    protected void onStop()
    {
        // Teardown order: save the playlist, cancel cache sync, unbind the audio service, detach
        // the adapter's status source, unbind the cache, unregister the receivers, then drop views
        // and progress.
        super.onStop();

        // Save the playlist if it is expandable and not already being saved.
        if (playlistIsExpandable &&
                !Podcast6527_PlaylistManager.isSaving(this))
        {
            // Skipped while the manager is already saving, so two saves of the same file don't
            // overlap.
            savePlaylist();
        }

        // Cancel any cacheLoadTask not finished yet.
        if (cacheLoadTask != null)
        {
            // cancel(true) allows the sync task to be interrupted; the reference is dropped either
            // way.
            cacheLoadTask.cancel(true);
            //noinspection UnusedAssignment
            cacheLoadTask = null;
        }

        // Unbind from the audio service if it was bound, and detach the list adapter's status source.
        if (audioServiceBound)
        {
            // Both flags are cleared, so the next onStart binds again.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        // The cast to CacheStore picks the setStatusSource overload that takes a CacheStore.
        PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();
        if (listAdapter != null)
            listAdapter.setStatusSource((CacheStore) null);

        // Unbind from the audio cache service if it was bound.
        if (audioCacheBound)
        {
            // Unbinds with the same connection object that onStart bound.
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
        }

        // Unregister the cache receiver.
        if (audioCacheReceiver != null)
        {
            // Each receiver is set to null after unregistering, so the next onStart creates and
            // registers a fresh one.
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Unregister the audio service receiver.
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the ringtone receiver.
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister the playlist receiver.
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Release cached views.
        trackTitleView = null;
        // The seek bar and title view are dropped along with the layout references.
        // hideRefreshProgress also clears any stored spinner request.
        seekBar = null;
        hideRefreshProgress();

        ActivityTracker.onStop();
    }

    @Override
    protected void onUserLeaveHint()
    {
        AudioService service = audioService;
    }

	/**
	 * Handles the cache service's broadcasts while the activity is started. It redraws rows on
	 * status changes, plays items that arrive in the cache with autoplay set, reports deletions of
	 * this playlist's items, and starts cache sync once this activity's cache file has loaded. It
	 * keeps an explicit activity reference, given by onStart.
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver
	{
	    public AudioCacheServiceReceiver(Podcast6527 activity)
	    {
	        super();
	        this.activity = activity;
	    }
	    /**
	     * Set once by the constructor; every handler reads the activity's fields through it.
	     */
	    final Podcast6527 activity;

	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	        Podcast6527 capturedActivity = activity;
	        String action = intent.getAction();

	        // A status change for any item redraws every row, so the adapter re-reads each row's
	        // cache state.
	        if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action))
	        {
	            // The cache status of an item changed, redraw the list.
	            BaseAdapter baseAdapter = (BaseAdapter) activity.getListAdapter();
	            if (baseAdapter != null)
	            {
	                baseAdapter.notifyDataSetChanged();
	            }
	        }

	        else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action) ||
	                "com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
	        {
	            // Perform action on the receipt of this item in the cache.
	            String path = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	            // The URI must be in this playlist and the AUTOPLAY extra must be true. Downloads
	            // started with autoplay false, or for other playlists, only land in the cache.
	            if ((path != null) && (path.length() > 0))
	            {
	                int index = -1;
	                if (activity.playlist != null)
	                    index = activity.playlist.indexOfUri(path);
	                if ((index != -1) && intent
	                        .getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false))
	                {
	                    // Hand the playlist to the audio service and play the downloaded item.
	                    {
	                        if (activity.audioService != null)
	                        {
	                            activity.audioService.setPlaylist(activity.playlist);
	                            activity.audioService.prepare();
	                            activity.audioService.setAutoPlay(true);
	                        }
	                    }

	                    // The PLAY action string is named directly because audioService may still
	                    // be null here. If so, the intent starts the service without the playlist
	                    // hand-off above.
	                    Intent msgIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY",
	                            null, activity, AudioService.class);
	                    msgIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", index);
	                    msgIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE",
	                            2);
	                    activity.startService(msgIntent);
	                    // Called after startService, so the activity binds to the now-started
	                    // service if it wasn't bound or binding already.
	                    activity.startAudioService();
	                }
	            }
	        }
	        else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action))
	        {
	            // Perform action on the deletion of this item.
	            String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	            // Deletions of URIs outside this playlist are received but get no toast.
	            if ((fromUri != null) && (fromUri.length() > 0))
	            {
	                if ((activity.playlist != null) &&
	                        (activity.playlist.indexOfUri(fromUri) != -1))
	                {
	                    Toast.makeText(activity, context.getString(
	                            R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
	                }
	            }
	        }
	        else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action))
	        {
	            // The cache info file was loaded.
	            String filename = intent.getStringExtra(
	                    "com.mivorio.dev232445.app294309.extra.FILENAME");
	            // Only the LOADED broadcast for this activity's cache file starts the sync task;
	            // other cache files are ignored.
	            if ((filename != null) &&
	                    filename.equals("Podcast6527_cache.dat"))
	            {
	                // Start the cache sync task.
	                activity.cacheLoadTask = new CacheSyncTask(activity);
	                // The task is stored on the activity before it runs, so onStop can cancel it.
	                if (activity.cacheLoadTask != null)
	                    activity.cacheLoadTask.execute();

	                // Redraw the list.
	                BaseAdapter baseAdapter = (BaseAdapter) activity.getListAdapter();
	                if (baseAdapter != null)
	                {
	                    baseAdapter.notifyDataSetChanged();
	                }
	            }
	        }
	        else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action))
	        {
	            // Don't do anything at this time.
	        }
	        else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action))
	        {
	            // Don't do anything at this time.
	        }
	    }
	}

	/**
	 * Handles audio-service broadcasts, but only while isCurrentPlaylistPlaying holds. Broadcasts
	 * about another playlist therefore never redraw or change this list.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver
	{
	    public AudioServiceReceiver(Podcast6527 activity)
	    {
	        super();
	        this.activity = activity;
	    }
	    final Podcast6527 activity;

	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	        String action = intent.getAction();

	        // Only handle messages while the service plays this activity's playlist.
	        if (activity.isCurrentPlaylistPlaying())
	        {
	            // The state and player-type extras are read, and a state change redraws the rows
	            // so they show the new playback state.
	            if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action))
	            {
	                String stateName;
	                int playerType;

	                stateName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
	                playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);

	                // Redraw the list.
	                {
	                    BaseAdapter baseAdapter = (BaseAdapter) activity.getListAdapter();
	                    if (baseAdapter != null)
	                        baseAdapter.notifyDataSetChanged();
	                }
	            }
	            else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED"
	                    .equals(action))
	            {
	                // The position is both the seek bar progress and, through
	                // FormatUtils.formatDurationMillis, the text of time_current; nothing changes
	                // without a seek bar.
	                if (activity.seekBar != null)
	                {
	                    int position = intent.getIntExtra(
	                            "com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
	                    activity.seekBar.setProgress(position);
	                    String timeString = FormatUtils
	                            .formatDurationMillis(position);
	                    if (activity.timeCurrentView == null)
	                    {
	                        activity.timeCurrentView = (TextView) activity
	                                        .findViewById(R.id.time_current);
	                    }
	                    if (activity.timeCurrentView != null)
	                        activity.timeCurrentView.setText(timeString);
	                }
	            }
	            else if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED"
	                    .equals(action))
	            {
	                // Don't do anything at this time.
	            }
	            else if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action))
	            {
	                // Don't do anything at this time.
	            }
	            else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action))
	            {
	                // The error text replaces the title through setTrackTitle, so statusText keeps
	                // it across recreation.
	                String errorMessage = intent
	                        .getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");

	                if (errorMessage != null)
	                    activity.setTrackTitle(errorMessage);
	            }
	        }
	    }
	}

	/**
	 * Installs playlists the manager has loaded or expanded. Each one gets the stored repeat mode
	 * and the current play order, is synced with the audio service's playlist when they match, and
	 * goes into the adapter. PLAYLIST_NOT_LOADED calls expandPlaylist, and ERROR_EXPANDING hides
	 * the refresh spinner.
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver
	{
	    public PlaylistManagerReceiver(Podcast6527 activity)
	    {
	        super();
	        this.activity = activity;
	    }
	    final Podcast6527 activity;

	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	        Podcast6527 capturedActivity = activity;
	        String action = intent.getAction();

	        if ("com.mivorio.dev232445.app294309.Podcast6527.PlaylistManager.broadcast.PLAYLIST_LOADED"
	                .equals(action))
	        {
	            // The playlist was loaded from disk.

	            // Check if the audio service has no playlist or plays this one.
	            boolean playingFromCollection = false;
	            // Worked out against the old activity playlist before it is replaced: true when
	            // the service has no playlist or its playlist matches the old one.
	            if ((activity.audioService != null) &&
	                    ((activity.audioService.getPlaylist() == null) ||
	                            activity.audioService.getPlaylist().matches(activity.playlist)))
	            {
	                playingFromCollection = true;
	            }

	            // The repeat mode comes from the REPEAT_MODE preference written by setRepeatMode;
	            // an unknown stored name makes valueOf throw.
	            RepeatMode repeatMode = RepeatMode.valueOf(context.getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
	            PlayOrder orderMode = activity.getShuffleMode();

	            Playlist loadedPlaylist = (Playlist) intent.getParcelableExtra(
	                    "com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
	            // A broadcast without a playlist extra changes nothing; the list and menu stay as
	            // they are.
	            if (loadedPlaylist != null)
	            {
	                activity.playlist = loadedPlaylist;
	                activity.playlist.setRepeatMode(repeatMode);
	                activity.playlist.setPlayOrder(orderMode);

	                Playlist newList = activity.playlist;
	                // Synchronize the new playlist with the playlist of the audio service.
	                if ((activity.audioService != null) && (newList != null))
	                {
	                    boolean attachList = true;
	                    // With a service playlist present, the new list takes over the service's
	                    // current track and playback state when the two lists match. A list that
	                    // doesn't match is left off the service.
	                    Playlist oldList = activity.audioService.getPlaylist();
	                    if (oldList != null)
	                    {
	                        // When both references are the same object, the index search is
	                        // skipped, but the state copy and hand-off still run.
	                        if (oldList != activity.playlist)
	                        {
	                            if (oldList.matches(newList))
	                            {
	                                // Select the track the audio service is playing in the new list.
	                                int selectIndex = oldList.getCurrentIndex();
	                                // The old index is kept if it still points at the service's
	                                // current item. Otherwise the new list is searched by item,
	                                // then by URI. Example: the service plays the item now at
	                                // index 4, so indexOf returns 4. A failed search gives -1, and
	                                // the index is left alone.
	                                if ((selectIndex == -1) || !AudioItem.isSameItem(oldList.getItem(selectIndex),
	                                        activity.audioService.getCurrentItem()))
	                                {
	                                    AudioItem curMediaItem = activity.audioService.getCurrentItem();
	                                    if (curMediaItem != null)
	                                    {
	                                        selectIndex = newList.indexOf(curMediaItem);
	                                        if (selectIndex == -1)
	                                        {
	                                            String needle = curMediaItem.getUri();
	                                            selectIndex = newList.indexOfUri(needle);
	                                        }
	                                    }
	                                    else
	                                    {
	                                        selectIndex = -1;
	                                    }
	                                }

	                                // Only an index that is valid in the new list is applied.
	                                if (newList.isValidIndex(selectIndex))
	                                    newList.setCurrentIndex(selectIndex);
	                            }
	                            else
	                            {
	                                // Different playlist, leave the audio service alone.
	                                attachList = false;
	                            }
	                        }

	                        // The playback state is copied so the new list's rows show what the
	                        // service is doing.
	                        if (attachList)
	                            newList.setPlaybackState(activity.audioService.getState());
	                    }

	                    if (attachList)
	                    {
	                        // The service gets the new list and prepares it whenever attachList is
	                        // still true here, including when the service had no playlist.
	                        activity.audioService.setPlaylist(newList);
	                        activity.audioService.prepare();
	                    }
	                }

	                // The adapter gets the new playlist and the saved scroll position. After this
	                // the list is sent back to the manager to be saved.
	                activity.refreshListAdapter(activity
	                                .getListView());

	                // Save the playlist to disk.
	                activity.savePlaylist();

	                // Hand the new playlist to the audio service if it had no playlist or played this one.
	                if (playingFromCollection)
	                {
	                    // A second hand-off based on the check made before the playlist was
	                    // replaced; invalidateOptionsMenu then rebuilds share text, refresh and
	                    // goto-current-track state.
	                    activity.audioService
	                            .setPlaylist(activity.playlist);
	                    activity.audioService
	                            .prepare();
	                }

	                // Update all actionbar items.
	                activity.invalidateOptionsMenu();
	            }
	        }
	        else if ("com.mivorio.dev232445.app294309.Podcast6527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
	                .equals(action))
	        {
	            // The playlist was not loaded from disk. Expand the current list.
	            activity.expandPlaylist();
	        }
	        else if ("com.mivorio.dev232445.app294309.Podcast6527.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
	                .equals(action))
	        {
	            // The playlist was expanded.

	            // Check if the audio service has no playlist or plays this one.
	            boolean playingFromCollection = false;
	            // PLAYLIST_EXPANDED runs the same install-and-sync steps as PLAYLIST_LOADED but
	            // doesn't save, because the EXPAND intent asked the manager to save. It then hides
	            // the refresh spinner even when no playlist came with the broadcast.
	            if ((activity.audioService != null) &&
	                    ((activity.audioService.getPlaylist() == null) ||
	                            activity.audioService.getPlaylist().matches(activity.playlist)))
	            {
	                playingFromCollection = true;
	            }

	            RepeatMode repeatMode = RepeatMode.valueOf(context.getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
	            PlayOrder orderMode = activity.getShuffleMode();

	            Playlist loadedPlaylist = (Playlist) intent.getParcelableExtra(
	                    "com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
	            // As with a load, a missing playlist extra leaves the current list as it is.
	            if (loadedPlaylist != null)
	            {
	                activity.playlist = loadedPlaylist;
	                activity.playlist.setRepeatMode(repeatMode);
	                activity.playlist.setPlayOrder(orderMode);

	                Playlist newList = activity.playlist;
	                // Synchronize the new playlist with the playlist of the audio service.
	                if ((activity.audioService != null) && (newList != null))
	                {
	                    boolean attachList = true;
	                    Playlist oldList = activity.audioService.getPlaylist();
	                    if (oldList != null)
	                    {
	                        if (oldList != activity.playlist)
	                        {
	                            // Matching lists take over the service's current track the same
	                            // way as in the load handler: old index, then item, then URI.
	                            if (oldList.matches(newList))
	                            {
	                                // Select the track the audio service is playing in the new list.
	                                int selectIndex = oldList.getCurrentIndex();
	                                if ((selectIndex == -1) || !AudioItem.isSameItem(oldList.getItem(selectIndex),
	                                        activity.audioService.getCurrentItem()))
	                                {
	                                    AudioItem curMediaItem = activity.audioService.getCurrentItem();
	                                    if (curMediaItem != null)
	                                    {
	                                        selectIndex = newList.indexOf(curMediaItem);
	                                        if (selectIndex == -1)
	                                        {
	                                            String needle = curMediaItem.getUri();
	                                            selectIndex = newList.indexOfUri(needle);
	                                        }
	                                    }
	                                    else
	                                    {
	                                        selectIndex = -1;
	                                    }
	                                }

	                                if (newList.isValidIndex(selectIndex))
	                                    newList.setCurrentIndex(selectIndex);
	                            }
	                            else
	                            {
	                                // Different playlist, leave the audio service alone.
	                                attachList = false;
	                            }
	                        }

	                        // Copies the service state into the expanded list only when that list
	                        // is about to be attached.
	                        if (attachList)
	                            newList.setPlaybackState(activity.audioService.getState());
	                    }

	                    if (attachList)
	                    {
	                        activity.audioService.setPlaylist(newList);
	                        activity.audioService.prepare();
	                    }
	                }

	                // The expanded list replaces the adapter's playlist and the saved scroll
	                // position is restored; no save request follows here.
	                activity.refreshListAdapter(activity
	                                .getListView());

	                // Hand the new playlist to the audio service if it had no playlist or played this one.
	                if (playingFromCollection)
	                {
	                    activity.audioService
	                            .setPlaylist(activity.playlist);
	                    activity.audioService
	                            .prepare();
	                }

	                // Update all actionbar items.
	                activity.invalidateOptionsMenu();
	            }

	            // Stop showing the progress view in place of the refresh icon.
	            activity.hideRefreshProgress();
	        }
	        else if ("com.mivorio.dev232445.app294309.Podcast6527.PlaylistManager.broadcast.PLAYLIST_SAVED"
	                .equals(action))
	        {
	            // Don't do anything at this time.
	        }
	        else if ("com.mivorio.dev232445.app294309.Podcast6527.PlaylistManager.broadcast.ERROR"
	                .equals(action))
	        {
	            // There was an error in the playlist manager.
	            String stateName =
	                    intent.getStringExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS");

	            // The STATUS extra is parsed with LoadState.valueOf. A missing status is ignored,
	            // and of all states only ERROR_EXPANDING has an effect, hiding the refresh spinner
	            // started by expandPlaylist.
	            if (stateName != null)
	            {
	                LoadState state = LoadState
	                        .valueOf(stateName);

	                switch (state)
	                {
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
	 * Receives the two results of SetRingtoneService while the activity is started; neither result
	 * changes anything.
	 */
	public static class SetRingtoneReceiver extends BroadcastReceiver
	{
	    public SetRingtoneReceiver(Podcast6527 activity)
	    {
	        super();
	        this.activity = activity;
	    }
	    final Podcast6527 activity;

	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	        String action = intent.getAction();

	        if ("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_SET".equals(action))
	        {
	            // Don't do anything at this time.
	        }
	        else if ("com.mivorio.dev232445.app294309.SetRingtoneService.ERROR".equals(action))
	        {
	            // Don't do anything at this time.
	        }
	    }
	}
}
