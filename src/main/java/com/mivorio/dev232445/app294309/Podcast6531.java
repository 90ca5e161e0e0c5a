/*
 * Shows one podcast's episode list and routes user actions to background services. Playback goes
 * to AudioService, downloads and saved positions to AudioCacheService, playlist loading, expanding
 * and saving to Podcast6531_PlaylistManager, and sound setting to SetRingtoneService. Requests
 * leave as service intents or as direct calls on bound services. Results return as broadcasts to
 * the four nested receivers, which replace the playlist, redraw the list or move the seek bar.
 * onStart binds the services and registers the receivers, and onStop saves the playlist, unbinds
 * and unregisters. Scroll position, repeat mode and track info dialog state persist through
 * preferences and the saved-instance bundle.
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
 * The list adapter is a PlaylistAdapter over playlist. A row position plus playlistOffset gives
 * the playlist index that every click, context menu and share path uses.
 */
public class Podcast6531 extends SherlockListActivity implements View.OnClickListener {

    /**
     * Content view of the track info dialog (id 2), inflated in onCreateDialog. onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset, and both skip that work while it
     * is null.
     */
    private View trackInfoView;

    /**
     * Task started when the cache service reports that this podcast's cache file was loaded; it is
     * kept here so onStop can cancel it.
     */
    CacheCleanupTask2 loadTask;
    /**
     * -1 means the theme is not resolved yet. onCreate reads the theme id once, and the value then
     * selects action bar styling and the theme name used in fallback share text.
     */
    int themeIndex = -1;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and is carried across recreation in the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True when a refresh spinner was requested before the options menu existed, so
     * onCreateOptionsMenu starts it then. It is saved in the bundle so the request outlives a
     * recreation.
     */
    private boolean progressActive;
    private boolean configurationChanging;
    /**
     * Added to list row positions to form playlist indexes in every row handler.
     */
    private int playlistOffset;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayMode playbackMode = PlayMode.STREAM;
    private final Handler mainHandler = new Handler();
    Runnable scrollRestorer = new PlaybackProgressRunnable(this);
    TextView timeCurrentView;
    /**
     * Created on first need in setRepeatMode and then reused, so each repeat change sets the text
     * of one toast instead of making a new one.
     */
    private Toast toast = null;
    /**
     * The bound and binding flags together keep startAudioService from binding twice. onStop
     * clears both after unbinding so the next onStart binds again.
     */
    boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * These flags gate context menu and options menu features. The ringtone, notification and
     * alarm handlers do nothing while their flag is false, and shareActionEnabled chooses between
     * a share action provider and removing the share item.
     */
    private boolean notificationMenuEnabled = false;
    private boolean shareActionEnabled = false;
    /**
     * Same bound and binding pair for the cache service: set up in onStart, cleared in onStop.
     */
    boolean audioCacheBound;
    private boolean audioCacheBinding;
    CacheStore listListener;
    private boolean ringtoneMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private ImageView frostingView;
    /**
     * List scroll state taken from the bundle in onRestoreInstanceState, applied once in onResume
     * and then cleared.
     */
    private Parcelable listState;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand
     * rather than one built directly. In that case onStop saves the playlist to file and onRestart
     * notifies ActivityTracker.
     */
    private boolean playlistExpandable;
    /**
     * Whether the track info dialog is up. It is saved in the bundle, and a restored true value
     * changes the age limit onCreate sends with the load request.
     */
    boolean showingTrackInfo;
    boolean exportEnabled = false;
    private String statusText;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item. showRefreshing defers the spinner
     * while it is null, and hideRefreshing only clears the deferral.
     */
    private MenuItem refreshMenuItem;


    /**
     * The list's data. It is replaced whole when the playlist manager broadcasts a loaded or
     * expanded playlist, and it can be null until then.
     */
    Playlist playlist;
    /**
     * Bound service instances, null while unbound. Every use checks them first, and cache actions
     * fall back to start-service intents when the cache service is null.
     */
    AudioCacheService audioCacheService;
    AudioService audioService;


    /**
     * Connection objects passed to bindService. The same instance must later be given to
     * unbindService in onStop.
     */
    private ServiceConnection audioCacheConnection = new CacheServiceConnection7(this);

    private ProgressSpinner cacheListener = new ProgressSpinner(new ToggleVisibilityRunnable(this));

    private ServiceConnection audioServiceConnection = new PlaylistServiceConnection6(this);

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;


    private AudioCacheServiceReceiver audioCacheReceiver;


    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Item whose metadata the progress dialog (id 3) is fetching. The track info context action
     * sets it and onPrepareDialog consumes it. It is saved in the bundle so a recreated activity
     * knows a fetch was under way, and onDestroy clears it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata task, kept so onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Metadata fields shown by the track info dialog. A null or empty field hides its whole
     * section, and all of them are saved to and restored from the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog body. It is captured in onSaveInstanceState and reapplied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Lazy lookup cache. playTrack and onStop clear it so showTrackTitle finds the view again.
     */
    private TextView trackTitleView;
    /**
     * Cleared in onStop; position broadcasts are ignored while it is null.
     */
    SeekBar seekBar;

    /**
     * Builds share text for one item: the listening_to string, the title, a parenthesised list of
     * the non-empty artist, album and formatted date, then the URI. For title T, artist A, album B
     * and no date, the result is the prefix, then T (A, B), a space and the URI. With no title the
     * metadata is skipped and only the prefix and URI remain. A null item, or an item with neither
     * title nor URI, yields the empty string, and callers then substitute theme-based text.
     */
    private String describeItem(final AudioItem item) {
        String result = "";

        if (item != null) {
            String listening = getString(R.string.listening_to);

            final String itemTitle = item.getTitle();
            if (itemTitle != null && itemTitle.length() > 0) {
                listening = listening + " " + itemTitle;

                final String artist = item.getArtist();
                final String album = item.getAlbum();
                final String year = item.getDate();

                final boolean haveArtist = (artist != null && artist.length() > 0);
                final boolean haveAlbum = (album != null && album.length() > 0);
                final boolean haveYear = (year != null && year.length() > 0);

                // The parentheses appear only when at least one part exists, and the parts are
                // joined with commas in artist, album, date order.
                if (haveArtist || haveAlbum || haveYear) {
                    listening += " (";

                    if (haveArtist) {
                        listening += artist;
                        if (haveAlbum) {
                            listening += ", " + album;
                        }
                        if (haveYear) {
                            // getDate returns a string that DateParser turns into a date, shown by
                            // DateUtils as an abbreviated date in the device's locale.
                            listening += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (haveAlbum) {
                        listening += album;
                        if (haveYear) {
                            listening += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (haveYear) {
                        listening += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }

                    listening += ")";
                }

                if (listening.length() > 0) {
                    listening += " ";
                }
                result = listening + item.getUri();
            } else {
                final String itemUrl = item.getUri();
                if (itemUrl != null && itemUrl.length() > 0) {
                    result = listening + " " + item.getUri();
                }
            }
        }

        return result;
    }

    /**
     * Asks the playlist manager service to expand the playlist described by the resource arrays
     * and write it to the named JSON file. The builder supplies only the name, order, repeat mode
     * and item class, and SAVE_AFTER_EXPANDING makes the manager save the result. The answer
     * arrives as a PLAYLIST_EXPANDED or ERROR broadcast in PlaylistManagerReceiver, which also
     * stops the spinner started here.
     */
    final void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev232445.app294309.Podcast6531.PlaylistManager.action.EXPAND", null, Podcast6531.this, Podcast6531_PlaylistManager.class);

        final Playlist _playlist = new PlaylistBuilder(this)
                .setName("Podcast6531/podcast_playlist_294309_232445_6531")
                .setExpandMode(ExpandMode.MANUAL)
                .setPlayOrder(getPlaylistOrder())
                .setRepeatMode(RepeatMode.OFF)
                .setItemClass("com.mivorio.dev232445.app294309.Podcast6531_Episode")
                .build();

        if (_playlist != null) {
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST", _playlist);
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast6531_track_files);
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast6531_track_titles);
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast6531_track_descriptions);
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast6531_track_types);

            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", "Podcast6531_playlist.json");
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            Podcast6531.this.startService(intent);
            showRefreshing();
        } else {
            // Without a playlist spec nothing is sent, so no spinner starts and the list is
            // redrawn from the current playlist.
            Toast.makeText(Podcast6531.this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    final PlayOrder getPlaylistOrder() {
        PlayOrder result = PlayOrder.SEQUENTIAL;

        if (result == null) {
            if (playlist != null) {
                result = playlist.getPlayOrder();
            } else if (audioService != null) {
                result = audioService.getPlayOrder();
            } else {
                result = PlayOrder.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Stores the first visible row and its pixel offset from the list top, so refreshList can
     * return to the exact scroll position with setSelectionFromTop. With an empty list getChildAt
     * returns null and the offset falls back to 0. When a playlist exists, it also records the
     * playlist's state name and current index.
     */
    private void saveListPosition() {
        final int index = getListView().getFirstVisiblePosition();
        final View firstChild = getListView().getChildAt(0);
        final int top = (firstChild == null ? 0 : firstChild.getTop());

        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);

                if (playlist != null) {
                    editor.putString("playerState", playlist.getState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                // commit writes before returning, so a refreshList that runs right after reads the
                // new position.
                editor.commit();
            }
        }
    }

    /**
     * Picks share text in this order. While the service is active, it uses the now-playing text
     * (unless empty or equal to no_track) followed by the current item's URI. Otherwise it uses
     * describeItem of the playlist's current item, and as a last resort listening_to plus the
     * theme name. The result is a plain-text ACTION_SEND intent.
     */
    private Intent buildShareIntent() {
        String text = "";

        if (audioService != null && audioService.isActive()) {
            final String nowPlaying = audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to) + " " + nowPlaying;
            }

            final AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
                if (text.length() > 0) {
                    text = text + " ";
                }
                text = text + currentItem.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            text = describeItem(playlist.getCurrentItem());
        }

        if (text.length() == 0) {
            final String name = ThemeHelper.getThemeName(this, themeIndex);
            text = getString(R.string.listening_to) + " " + name;
        }

        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    /**
     * Replaces the refresh item's icon with an indeterminate progress view and clears any deferred
     * request once the spinner is shown.
     */
    private void showRefreshing() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressActive = false;
        } else {
            // The menu is not ready yet; start the progress once it is.
            progressActive = true;
        }
    }

    /**
     * Restores the refresh icon and drops any deferred request, so a menu created later does not
     * start a spinner.
     */
    final void hideRefreshing() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressActive = false;
    }

    /**
     * Hands the current playlist object to the playlist manager, to be written to the same JSON
     * file that LOAD and EXPAND use. Completion comes back as a PLAYLIST_SAVED broadcast.
     */
    final void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev232445.app294309.Podcast6531.PlaylistManager.action.SAVE", null, this, Podcast6531_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", "Podcast6531_playlist.json");
        intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST", playlist);
        startService(intent);
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed. The binding flag stops a second bind while
     * the first is still pending.
     */
    final void startAudioService() {
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;

            final Intent intent = new Intent("com.mivorio.dev232445.app294309.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Attaches newPlaylist to the playback service while keeping the service's place in it. If the
     * service holds a different playlist object that does not match the new one, nothing changes.
     * If it matches, the current index carries over: the attached index is kept while it still
     * points at the service's current item. Otherwise the item is looked up in the new list, first
     * by identity and then by URI. The service's playback state is copied before the list is
     * attached and prepared.
     */
    void updateServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist attachedPlaylist = audioService.getPlaylist();

            if (attachedPlaylist != null) {
                if (attachedPlaylist != playlist) {
                    if (!attachedPlaylist.matches(newPlaylist)) {
                        // The service is playing a different playlist.
                        return;
                    }

                    int index = attachedPlaylist.getCurrentIndex();

                    // Example: the attached index is 3, but the service's current item sits at
                    // index 5 of the new list, so the lookups give 5. With no current item the
                    // index becomes -1, and it is applied only if isValidIndex accepts it.
                    if (index == -1 || !AudioItem.isSameItem(attachedPlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // This runs for any attached playlist, including the activity's own object, so the
                // new list reports the service's current state.
                newPlaylist.setPlaybackState(audioService.getState());
            }

            // Also reached when the service had no playlist; the new list is then attached as it
            // is.
            audioService.setPlaylist(newPlaylist);
            audioService.prepare();
        }
    }

    /**
     * True only when the cache service is bound, the URL is non-empty and the cache's file for
     * that URL exists on disk.
     */
    boolean isDownloaded(final String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getPath(url)).exists();
    }

    /**
     * Starts playback at one index, which serves both the adapter and the playlist. The playlist
     * is attached to the service with auto-play on. A play intent then carries the index and, when
     * available, a saved seek position. If the service was not bound, the same intent is used to
     * bind it.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final AudioItem selectedItem = (AudioItem) getListAdapter().getItem(position);
        if (selectedItem != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.prepare();
            audioService.setAutoPlay(true);

            final Intent intent = new Intent(audioService.getPlayAction(), null, Podcast6531.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", position);

            if (audioCacheService != null) {
                // The saved position is looked up by the item's URI. A negative value leaves
                // SEEK_TO out, so playback starts at the beginning.
                final int seekTo = audioCacheService.getInt(selectedItem.getUri());
                if (seekTo >= 0) {
                    intent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", seekTo);
                }
            }

            Podcast6531.this.startService(intent);
            // Drops the cached title view so the next showTrackTitle looks it up again.
            trackTitleView = null;

            if (!Podcast6531.this.audioServiceBound) {
                audioServiceBinding = true;
                Podcast6531.this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * True when the bound service's playlist matches this activity's playlist. The transport
     * buttons, context actions and AudioServiceReceiver use it to decide whether commands go to
     * the service or only move the local cursor.
     */
    final boolean isPlayingPlaylist() {
        boolean result = false;

        if (audioService != null && playlist != null) {
            result = playlist.matches(audioService.getPlaylist());
        }

        return result;
    }

    /**
     * Creates the PlaylistAdapter on first use. After that it points the adapter at the current
     * playlist and, when bound, at the cache service for per-row status. It then scrolls to the
     * row and pixel offset saved by saveListPosition, defaulting to the top. The listView argument
     * only gates the work; the scroll itself goes through getListView.
     */
    void refreshList(final ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, audioCacheService, R.layout.podcast_list_row_podcast6531));
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setStatusSource(audioCacheService);
                    }
                }
            }

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final int savedIndex = prefs.getInt("listIndex", 0);
                final int savedTop = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(savedIndex, savedTop);
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist and stores its name under REPEAT_MODE.
     * The repeat toggle and PlaylistManagerReceiver read that preference too, so newly loaded
     * playlists pick up the mode. A null or empty message skips the toast; the options menu passes
     * null.
     */
    private void setRepeatMode(final RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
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
     * Shows text on the title line and keeps it in statusText, which onSaveInstanceState stores so
     * onCreate can show it again.
     */
    void showTrackTitle(final String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks up the elapsed-time label once and caches it in timeCurrentView, a field
     * AudioServiceReceiver also fills.
     */
    final void setCurrentTimeText(final String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to the label used in error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String soundTypeName(final int type) {
        final String result;

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            result = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_ALARM:
            result = getString(R.string.alarm_sound);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            result = getString(R.string.notification_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    /**
     * Checks each precondition before asking SetRingtoneService to install the item as a system
     * sound, and shows a toast for the first one that fails. The checks are: external storage
     * mounted, a playlist present, a valid index with an item, and an item that is not a live
     * stream. For ringtones only, a device whose telephony reports no phone type is refused. The
     * service receives the item, the playlist folder and the type, and reports back by broadcast.
     */
    private void setSoundFromItem(final int position, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);

                if (item != null) {
                    if (item.getTrackType().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

                        // A missing TelephonyManager counts as a phone, so only an explicit
                        // PHONE_TYPE_NONE blocks a ringtone.
                        boolean likelyPhone = true;
                        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                            likelyPhone = false;
                        }

                        final boolean mustBePhone = (type == RingtoneManager.TYPE_RINGTONE);
                        if (!likelyPhone && mustBePhone) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_TYPE", type);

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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * ActivityTracker is notified before the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            switch (view.getId()) {
            case R.id.play:
                // Attaches the playlist and sends a play intent for its current index, or index 0
                // when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.prepare();

                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);

                    final int playerType = 2;
                    intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", playerType);


                    Podcast6531.this.startService(intent);
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Podcast6531.this.startService(new Intent(audioService.getPauseAction(), null, Podcast6531.this, audioService.getClass()));
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Podcast6531.this.startService(new Intent(audioService.getStopAction(), null, Podcast6531.this, audioService.getClass()));
                }
                break;

            case R.id.prev:
                // When the service is playing this playlist, the service changes tracks. Otherwise
                // only the local playlist cursor moves, and the list redraws to mark the new
                // current row.
                if (isPlayingPlaylist()) {
                    Podcast6531.this.startService(new Intent(audioService.getPreviousAction(), null, Podcast6531.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    final BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingPlaylist()) {
                    Podcast6531.this.startService(new Intent(audioService.getNextAction(), null, Podcast6531.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(ExpandMode.MANUAL);
                    final BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle_box:
                final PlayOrder oldOrder = getPlaylistOrder();

                final PlayOrder newOrder;

                if (oldOrder == PlayOrder.SEQUENTIAL) {
                    newOrder = PlayOrder.SHUFFLE;
                } else {
                    newOrder = PlayOrder.SEQUENTIAL;
                }

                break;

            case R.id.indicator_repeat_box:
                // Cycles the stored repeat mode from OFF to ONE_TRACK to ALL_TRACKS and back to
                // OFF, starting from OFF when nothing is stored. valueOf throws if the stored
                // string is not a RepeatMode name.
                final RepeatMode mode = RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));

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
                }

                break;
            }
        }
    }

    /**
     * The item id is the adapter position stored by onCreateContextMenu, and the group id selects
     * the action. An id of -1 or an unknown group goes to the superclass; a handled group returns
     * true.
     */
    @Override
    public boolean onContextItemSelected(final android.view.MenuItem item) {
        boolean result;
        final int id = item.getItemId();

        if (id != -1) {

            final int realPosition = id + playlistOffset;

            switch (item.getGroupId()) {
            // Group 15 (play) and group 14 (stream) both start the row through playTrack.
            case 15:
                playTrack(realPosition);
                break;

            case 14:
                playTrack(realPosition);
                break;

            // Pause and stop act only when the row is the service's current track in this
            // playlist, and auto-play is set before the command goes out.
            case 16:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(realPosition)) {
                    audioService.prepare();
                    audioService.setAutoPlay(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(realPosition)) {
                    audioService.prepare();
                    audioService.setAutoPlay(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Rewind. For the service's current track it seeks to 0 and resets the saved position.
            // For any other row it only resets the saved position, which needs the bound cache
            // service. The list redraws only when something was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean rewound = false;

                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(realPosition)) {
                        audioService.prepare();
                        audioService.setAutoPlay(true);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.putInt(playlist.getUri(realPosition), 0);
                        }
                        rewound = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.putInt(playlist.getUri(realPosition), 0);
                        rewound = true;
                    }

                    if (rewound) {
                        final BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Groups 1, 2 and 3 set the row as ringtone, notification or alarm sound, each only
            // while its flag is set.
            case 1:
                if (ringtoneMenuEnabled) {
                    setSoundFromItem(realPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    setSoundFromItem(realPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    setSoundFromItem(realPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            // Delete goes through the bound cache service, or starts it with a DELETE intent when
            // unbound. The resulting DELETED broadcast shows a toast in AudioCacheServiceReceiver.
            case 19:
                if (playlist != null) {
                    final AudioItem deleteItem = playlist.getItem(realPosition);
                    if (deleteItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(deleteItem.getUri());
                        } else {
                            final Intent deleteIntent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, Podcast6531.this, AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", deleteItem.getUri());
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            // Download only; items that are not downloadable or are live streams are skipped.
            case 12:
                if (playlist != null) {
                    final AudioItem dlItem = playlist.getItem(realPosition);

                    if (dlItem != null && dlItem.isDownloadable() && !dlItem.getTrackType().isLiveStream()) {
                        final boolean autoplay = false;
                        if (audioCacheService != null) {
                            audioCacheService.download(dlItem.getUri(), false, autoplay);
                        } else {
                            final Intent downloadIntent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, Podcast6531.this, AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", dlItem.getUri());
                            downloadIntent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", autoplay);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Download and play. The AUTOPLAY flag travels with the download, and
            // AudioCacheServiceReceiver starts playback when the DOWNLOADED or ALREADY_IN_CACHE
            // broadcast carries it back.
            case 11:
                if (playlist != null) {
                    final AudioItem dlItem = playlist.getItem(realPosition);

                    if (dlItem != null && dlItem.isDownloadable() && !dlItem.getTrackType().isLiveStream()) {
                        final boolean autoplay = true;
                        if (audioCacheService != null) {
                            audioCacheService.download(dlItem.getUri(), false, autoplay);
                        } else {
                            final Intent downloadIntent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, Podcast6531.this, AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", dlItem.getUri());
                            downloadIntent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", autoplay);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Cancel works only through a bound cache service.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    final AudioItem item1 = playlist.getItem(realPosition);
                    if (item1 != null) {
                        audioCacheService.cancelDownload(item1.getUri());
                    }
                }
                break;

            // Track info: remembers the item and opens the progress dialog, whose onPrepareDialog
            // starts the metadata fetch.
            case 6:
                if (playlist != null) {
                    final AudioItem item1 = playlist.getItem(realPosition);
                    if (item1 != null) {
                        item1.getTrackType().isLiveStream();
                        pendingTrackInfoItem = item1;
                        showDialog(3);
                    }
                }
                break;

            // Shares one row using describeItem, falling back to listening_to plus the theme name
            // when that returns empty text.
            case 4:
                if (shareMenuEnabled) {
                    Intent share = null;

                    if (playlist != null) {
                        final AudioItem shareItem = playlist.getItem(realPosition);
                        if (shareItem != null) {
                            String text = describeItem(shareItem);
                            if (text.length() == 0) {
                                final String name = ThemeHelper.getThemeName(this, themeIndex);
                                text = getString(R.string.listening_to) + " " + name;
                            }

                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
            }

            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Sets up the list, theme and context menu, restores dialog and status state from the bundle,
     * then obtains the playlist. A playlist whose resource arrays need no expansion is built
     * directly. Otherwise the playlist manager is asked to load the saved file. If the manager is
     * already loading, no new request is made and only the flags and spinner are restored.
     */
    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.audio_list);

        // The theme is resolved only once per instance.
        if (themeIndex == -1) {
            themeIndex = ThemeHelper.getThemeId(this);
        }

        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            ThemeHelper.setHomeEnabled(actionBar, false);
            ThemeHelper.applyActionBarTheme(actionBar, themeIndex);
        }


        final ListView listView = getListView();
        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        final View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null) {
            frostingView.setBackgroundColor(0x7F333333);
        }

        boolean restoringTrackInfoDialog = false;

        if (icicle != null) {
            // A non-null GettingTrackInfo item means a metadata fetch was under way when the
            // previous instance was destroyed.
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");

            pendingTrackInfoItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfoDialog = true;
            }

            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            statusText = icicle.getString("StatusText");

            if (statusText != null) {
                showTrackTitle(statusText);
            }

            // Restores the deferred spinner request, the refresh item flag and the expandable
            // flag, so the options menu matches the state before recreation.
            progressActive = icicle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }

        long maxPlaylistAge;

        if (!Podcast6531_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast6531_track_types,
                    R.array.Podcast6531_track_files);

            // Static playlist: built straight from the four resource arrays and shown at once.
            if (!playlistExpandable) {
                playlist = new PlaylistBuilder(this)
                        .setName("Podcast6531/podcast_playlist_294309_232445_6531")
                        .setResources(this,
                                R.array.Podcast6531_track_files,
                                R.array.Podcast6531_track_titles,
                                R.array.Podcast6531_track_descriptions,
                                R.array.Podcast6531_track_types)
                        .setExpandMode(ExpandMode.MANUAL)
                        .setPlayOrder(getPlaylistOrder())
                        .setRepeatMode(RepeatMode.OFF)
                        .setItemClass("com.mivorio.dev232445.app294309.Podcast6531_Episode")
                        .build();
                refreshList(listView);
            } else {
                // The refresh item is kept. The playlist arrives later as a PLAYLIST_LOADED
                // broadcast, or as PLAYLIST_NOT_LOADED, which triggers an expansion.
                needRefreshAction = true;

                // A restored track info dialog forces a reload from the saved file.
                if (!showingTrackInfo && !restoringTrackInfoDialog) {
                    // 24 * 60 * 60 * 1000 = 86,400,000 ms, the age limit sent to the manager for
                    // the saved file in the normal case.
                    maxPlaylistAge = 24L * 60L * 60L * 1000L;
                } else {
                    maxPlaylistAge = 0L;
                }

                final Intent intent = new Intent("com.mivorio.dev232445.app294309.Podcast6531.PlaylistManager.action.LOAD", null,
                        Podcast6531.this, Podcast6531_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", "Podcast6531_playlist.json");
                intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
                this.startService(intent);
            }
        } else {
            // Only a fresh start computes these flags; after recreation the values restored from
            // the bundle are kept.
            if (icicle == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast6531_track_types,
                        R.array.Podcast6531_track_files);

                needRefreshAction = playlistExpandable;
            }

            // An expansion still running from before needs its spinner shown again.
            if (Podcast6531_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        AnalyticsHelper.init(this);
    }

    /**
     * Builds the row menu from the item's cache and playback state. Every entry stores the adapter
     * position as its item id and the action as its group id, which onContextItemSelected reads
     * back. Without a bound cache service only share is offered, and an index outside the playlist
     * gets no entries.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        final int position = info.position;
        final int realPosition = playlistOffset + position;

        if (playlist != null && playlist.isValidIndex(realPosition)) {
            final AudioItem item = playlist.getItem(realPosition);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                // The first branch covers a remote, downloadable item not yet in the cache:
                // download, stream, cancel, pause, stop and rewind. The other branch covers local,
                // non-downloadable or cached items: play, pause, stop, rewind and delete.
                if (item != null && item.isDownloadable() && !item.isLocalFile() && !audioCacheService.isLoaded(item.getUri())) {
                    boolean canDownload = false;
                    if (audioCacheService != null) {
                        final CacheState state = audioCacheService.getState(item.getUri());
                        // Download is offered unless the item is queued, downloading, downloaded
                        // or playing. Download-and-play is also hidden while the item streams.
                        canDownload = state != CacheState.QUEUED && state != CacheState.DOWNLOADING
                                && state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
                    }

                    if (canDownload) {
                        if (audioCacheService.getState(item.getUri()) != CacheState.STREAMING) {
                            menu.add(11, info.position, 0, R.string.podcast_context_menu_download_and_play);
                        }
                        menu.add(12, info.position, 0, R.string.podcast_context_menu_download);
                    }

                    final boolean downloading = audioCacheService != null
                            && audioCacheService.getState(item.getUri()) == CacheState.DOWNLOADING;
                    if (downloading) {
                        menu.add(13, info.position, 0, R.string.podcast_context_menu_cancel_download);
                    }

                    boolean canStream = false;
                    if (audioCacheService != null) {
                        final CacheState state = audioCacheService.getState(item.getUri());
                        // Stream is offered in the same states as download, except that a queued
                        // item can still stream and a streaming one cannot.
                        canStream = state != CacheState.STREAMING && state != CacheState.DOWNLOADING
                                && state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
                    }

                    if (canStream) {
                        menu.add(14, info.position, 0, R.string.podcast_context_menu_stream);
                    }

                    // The row counts as playing only when the service holds this playlist and the
                    // row is its current index.
                    final boolean itemMatch = (this.audioService != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(realPosition));
                    if (itemMatch && this.audioService.isPlaying()) {
                        menu.add(16, info.position, 0, R.string.podcast_context_menu_pause);
                    }

                    if (itemMatch && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(17, info.position, 0, R.string.podcast_context_menu_stop);

                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, info.position, 0, R.string.podcast_context_menu_rewind);
                        }
                    } else if (audioCacheService.getInt(item.getUri()) > 0) {
                        menu.add(18, info.position, 0, R.string.podcast_context_menu_rewind);
                    }
                } else {
                    final boolean itemMatch = (this.audioService != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(realPosition));
                    final PlaybackState state = playlist.getState();

                    // This branch uses the playlist's own state instead of asking the service.
                    // Play is hidden only while the current row is Playing, pause shows while
                    // Playing or Preparing, and stop shows unless Stopped.
                    if (!itemMatch || state != PlaybackState.Playing) {
                        menu.add(15, info.position, 0, R.string.podcast_context_menu_play);
                    }

                    if (itemMatch) {
                        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
                            menu.add(16, info.position, 0, R.string.podcast_context_menu_pause);
                        }

                        if (state != PlaybackState.Stopped) {
                            menu.add(17, info.position, 0, R.string.podcast_context_menu_stop);
                        }

                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, info.position, 0, R.string.podcast_context_menu_rewind);
                        }
                    } else if (audioCacheService.getInt(item.getUri()) > 0) {
                        menu.add(18, info.position, 0, R.string.podcast_context_menu_rewind);
                    }

                    // Delete is offered only for items present in the cache.
                    if (item != null && audioCacheService.isLoaded(item.getUri())) {
                        menu.add(19, info.position, 0, R.string.podcast_context_menu_delete);
                    }
                }
            }

            if (shareMenuEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dialog 0 comes from DialogFactory, 3 is the cancelable progress dialog shown while metadata
     * loads, and 2 is the track info dialog built around trackInfoView. Each is created once, and
     * onPrepareDialog fills it every time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog result;

        switch (id) {
        case 0:
            result = DialogFactory.create(this);
            break;

        case 3:
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new PodcastCancelTaskListener(this));
            result = progress;
            break;

        case 2:
            final LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            result = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(R.string.ok, new PodcastOkListener(this))
                    .setOnCancelListener(new PodcastCancelListener(this))
                    .create();
            break;

        default:
            result = super.onCreateDialog(id);
            break;
        }

        return result;
    }

    /**
     * Inflates the menu, then trims it. Share becomes an action provider with the current share
     * intent, or is removed. The refresh item is kept only when needRefreshAction is set, and
     * keeping refreshMenuItem lets showRefreshing and hideRefreshing change it later. A request
     * deferred in progressActive is carried out here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareActionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                // The provider keeps its own history file and shares the intent built when the
                // menu was created.
                final ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
                provider.setHistoryFileName("share_history.xml");
                provider.setIntent(buildShareIntent());
            }
        } else {
            menu.removeItem(R.id.share);
        }

        ThemeHelper.applyMenuTheme(inflater, menu, true);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels any metadata task, forgets the pending item, and releases the service reference and
     * the frosting image.
     */
    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        super.onDestroy();

        final AudioService oldService = audioService;
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        if (frostingView != null) {
            frostingView.setImageDrawable(null);
            frostingView.setBackgroundDrawable(null);
            frostingView = null;
        }
    }

    /**
     * Opens the episode screen for the tapped row, passing the playlist index and the playlist.
     * FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing episode screen in the task
     * instead of stacking a new one on top.
     */
    @Override
    protected void onListItemClick(final ListView listView, final View view, final int position, final long id) {
        final int realPosition = position + playlistOffset;

        if (realPosition >= 0) {
            final Intent intent = new Intent(Podcast6531.this, Podcast6531_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", realPosition);
            intent.putExtra("PLAYLIST", playlist);
            startActivity(intent);
        }

        super.onListItemClick(listView, view, position, id);
    }

    /**
     * Refresh saves the scroll position first, so the list can return to it once the expanded
     * playlist is shown. Ids not handled here go to ThemeHelper and then the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            result = true;
            break;

        case R.id.share:
            final Intent intent = buildShareIntent();
            startActivity(intent);
            result = true;
            break;

        case R.id.shuffle_mode_on:
            final PlayOrder order = PlayOrder.SHUFFLE;
            break;

        case R.id.shuffle_mode_off:
            final PlayOrder order2 = PlayOrder.SEQUENTIAL;
            break;

        case R.id.repeat_mode_off:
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

        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, Podcast6531.this, audioService.getClass()));
            }
            result = true;
            break;

        case R.id.goto_current_track:
            // Opens the episode screen for the current track only when the service holds this
            // playlist and it has a current index; otherwise a toast says none is available. The
            // item counts as handled either way.
            if (playlist != null && audioService != null) {
                final boolean sameList = playlist.matches(audioService.getPlaylist());
                final int index = playlist.getCurrentIndex();

                if (sameList && index != -1) {
                    final Intent intent2 = new Intent(Podcast6531.this, Podcast6531_Episode.class);
                    intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent2.putExtra("TRACK_INDEX", index);
                    intent2.putExtra("PLAYLIST", playlist);
                    startActivity(intent2);
                } else {
                    Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
                }

                result = true;
            } else {
                Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
                result = true;
            }
            break;

        case R.id.preferences:
            startActivity(new Intent(this, PodcastPreferences.class));
            result = true;
            break;
        }

        if (!result) {
            result = ThemeHelper.handleMenuItem(this, item);

            if (!result) {
                result = super.onOptionsItemSelected(item);
            }
        }

        return result;
    }

    /**
     * Saves the scroll position whenever the screen leaves the foreground, so refreshList can
     * restore it later.
     */
    @Override
    protected void onPause() {
        ActivityTracker.pauseSession();
        ActivityTracker.onPause(this);
        super.onPause();
        saveListPosition();
        configurationChanging = false;
    }

    /**
     * For the track info dialog, fills each section from the trackInfo fields. For the progress
     * dialog, starts the metadata task that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Artist, album, year, shoutcast and description each have a heading, a rule line and a
        // text view. The three are shown together when the value is non-empty and hidden together
        // otherwise. The title is always shown, with no_title when empty.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView text_view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text_view != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text_view.setText(trackInfoTitle);
                        } else {
                            text_view.setText(getString(R.string.no_title));
                        }
                    }

                    View heading_view = trackInfoView.findViewById(R.id.artist_heading);
                    View line_view = trackInfoView.findViewById(R.id.artist_line);
                    text_view = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                        if (heading_view != null) {
                            heading_view.setVisibility(View.VISIBLE);
                        }

                        if (line_view != null) {
                            line_view.setVisibility(View.VISIBLE);
                        }

                        if (text_view != null) {
                            text_view.setText(trackInfoArtist);
                            text_view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading_view != null) {
                            heading_view.setVisibility(View.GONE);
                        }

                        if (line_view != null) {
                            line_view.setVisibility(View.GONE);
                        }

                        if (text_view != null) {
                            text_view.setVisibility(View.GONE);
                        }
                    }

                    heading_view = trackInfoView.findViewById(R.id.album_heading);
                    line_view = trackInfoView.findViewById(R.id.album_line);
                    text_view = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                        if (heading_view != null) {
                            heading_view.setVisibility(View.VISIBLE);
                        }

                        if (line_view != null) {
                            line_view.setVisibility(View.VISIBLE);
                        }

                        if (text_view != null) {
                            text_view.setText(trackInfoAlbum);
                            text_view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading_view != null) {
                            heading_view.setVisibility(View.GONE);
                        }

                        if (line_view != null) {
                            line_view.setVisibility(View.GONE);
                        }

                        if (text_view != null) {
                            text_view.setVisibility(View.GONE);
                        }
                    }

                    heading_view = trackInfoView.findViewById(R.id.year_heading);
                    line_view = trackInfoView.findViewById(R.id.year_line);
                    text_view = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {

                        if (heading_view != null) {
                            heading_view.setVisibility(View.VISIBLE);
                        }

                        if (line_view != null) {
                            line_view.setVisibility(View.VISIBLE);
                        }

                        if (text_view != null) {
                            text_view.setText(trackInfoYear);
                            text_view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading_view != null) {
                            heading_view.setVisibility(View.GONE);
                        }

                        if (line_view != null) {
                            line_view.setVisibility(View.GONE);
                        }

                        if (text_view != null) {
                            text_view.setVisibility(View.GONE);
                        }
                    }

                    heading_view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line_view = trackInfoView.findViewById(R.id.shoutcast_line);
                    text_view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                        if (heading_view != null) {
                            heading_view.setVisibility(View.VISIBLE);
                        }

                        if (line_view != null) {
                            line_view.setVisibility(View.VISIBLE);
                        }

                        if (text_view != null) {
                            text_view.setText(trackInfoShoutcast);
                            text_view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading_view != null) {
                            heading_view.setVisibility(View.GONE);
                        }

                        if (line_view != null) {
                            line_view.setVisibility(View.GONE);
                        }

                        if (text_view != null) {
                            text_view.setVisibility(View.GONE);
                        }
                    }

                    heading_view = trackInfoView.findViewById(R.id.description_heading);
                    line_view = trackInfoView.findViewById(R.id.description_line);
                    text_view = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                        if (heading_view != null) {
                            heading_view.setVisibility(View.VISIBLE);
                        }

                        if (line_view != null) {
                            line_view.setVisibility(View.VISIBLE);
                        }

                        if (text_view != null) {
                            text_view.setText(trackInfoDescription);
                            text_view.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the saved offset is applied after the new text has
                                // been laid out in the scroll view.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading_view != null) {
                            heading_view.setVisibility(View.GONE);
                        }

                        if (line_view != null) {
                            line_view.setVisibility(View.GONE);
                        }

                        if (text_view != null) {
                            text_view.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams are queried remotely by URI.
                if (item.getTrackType().isLiveStream()) {
                    pendingTrackInfoItem = item;
                    final PodcastStreamInfoCallback callback = new PodcastStreamInfoCallback(this, item);
                    final RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                    trackInfoTask = task;
                    task.execute(item.getUri());
                } else {
                    pendingTrackInfoItem = item;

                    final Podcast6531TrackInfoCallback callback = new Podcast6531TrackInfoCallback(Podcast6531.this, item);

                    // A bundled asset is opened through the asset manager under the playlist
                    // folder, if there is one: for folder f and URI a.mp3 the path is f/a.mp3.
                    // Other items are read by URI with MetadataLoadTask.
                    final boolean isLocal = item.isAsset();

                    if (isLocal) {
                        final MetadataTask task = new MetadataTask(callback);
                        trackInfoTask = task;

                        try {
                            final String url = item.getUri();
                            String assetPath = url;
                            final String folder = playlist.getFolder();
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + url;
                            }

                            final AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
                            task.execute(descriptor);
                        } catch (final IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new ShowTrackInfoTask2(Podcast6531.this, item));
                            }
                        }
                    } else {
                        MetadataLoadTask task = new MetadataLoadTask(callback);
                        trackInfoTask = task;
                        task.execute(item.getUri());
                    }
                }
            } else {
                // With no pending item, an error runnable is posted and no task starts.
                if (mainHandler != null) {
                    mainHandler.post(new ShowTrackInfoErrorRunnable2(Podcast6531.this));
                }
            }
        }
    }

    /**
     * Shows the go-to-current-track item under the same rule its handler checks: the service holds
     * this playlist and it has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        boolean result = false;

        final MenuItem get_current = menu.findItem(R.id.goto_current_track);
        if (get_current != null) {
            if (playlist != null && audioService != null) {
                final boolean sameList = playlist.matches(audioService.getPlaylist());
                final int index = playlist.getCurrentIndex();
                result = (sameList && index != -1);
            }
            get_current.setVisible(result);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // ActivityTracker is told of a restart only for expandable playlists.
        if (playlistExpandable) {
            ActivityTracker.onRestart();
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);
        listState = state.getParcelable("listState");
    }

    /**
     * Applies the list state restored by onRestoreInstanceState once, then clears it so later
     * resumes keep the user's current scroll.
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

    @Override
    public Object onRetainNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Writes every value onCreate reads back: list state, pending metadata item, dialog fields and
     * scroll, spinner and refresh flags, and status text. The dialog scroll is read from the live
     * view only while the dialog is showing; otherwise the last known value is saved.
     */
    @Override
    public void onSaveInstanceState(final Bundle state) {
        super.onSaveInstanceState(state);

        listState = getListView().onSaveInstanceState();
        state.putParcelable("listState", listState);

        if (pendingTrackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View bodyView = trackInfoView.findViewById(R.id.scrollview);
            if (bodyView != null) {
                trackInfoScrollY = bodyView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", progressActive);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Binds the playback and cache services and registers the four receivers. Each step is guarded
     * by its flag or by a null receiver field, so a repeated onStart does not bind or register
     * twice. onStop undoes each step and resets the guards.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onStart();

        ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeIndex);

        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        startAudioService();


        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;

            final Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.START", null, Podcast6531.this, AudioCacheService.class);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioCacheReceiver == null) {
            final IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver(this);
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, cacheFilter);
            }
        }

        if (audioServiceReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED");

            audioFilter.addAction("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev232445.app294309.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev232445.app294309.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev232445.app294309.Podcast6531.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev232445.app294309.Podcast6531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev232445.app294309.Podcast6531.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev232445.app294309.Podcast6531.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev232445.app294309.Podcast6531.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache cleanup
     * task, unbinds both services and unregisters every receiver. The adapter's status source is
     * cleared before the cache service is unbound, so rows stop reading cache state from it.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Podcast6531_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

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

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped and the spinner hidden; the lookups happen again on next use.
        trackTitleView = null;
        seekBar = null;
        hideRefreshing();

        ActivityTracker.onStop();
    }

    @Override
    protected void onUserLeaveHint() {
        final AudioService oldService = audioService;
    }

	/**
	 * Reacts to cache service broadcasts. A status change redraws the list. A finished or already
	 * cached download flagged AUTOPLAY starts that track if its URI is in the playlist. Deleting a
	 * playlist item shows a toast, and loading this podcast's cache file starts CacheCleanupTask2
	 * and redraws.
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
		final Podcast6531 activity;

		public AudioCacheServiceReceiver(final Podcast6531 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			Podcast6531 activity = this.activity;
			final String action = intent.getAction();

			if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
					final String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");

					if (url != null && url.length() > 0) {
						int playlistIndex = -1;

						if (this.activity.playlist != null) {
							playlistIndex = this.activity.playlist.indexOfUri(url);
						}

						// The index comes from the playlist, so a download whose URI is not in the
						// current list never starts playback.
						if (playlistIndex != -1 && intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false)) {
							if (this.activity.audioService != null) {
								this.activity.audioService.setPlaylist(this.activity.playlist);
								this.activity.audioService.prepare();

								final AudioService audioService = this.activity.audioService;
	                            audioService.setAutoPlay(true);
							}

							final Intent audioIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this.activity, AudioService.class);
							audioIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", playlistIndex);

							final int playerType = 2;
							audioIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", playerType);

	                        this.activity.startService(audioIntent);
	                        // Binds the playback service if needed; startAudioService does nothing
	                        // while it is already bound or binding.
	                        this.activity.startAudioService();
						}
					}
				} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
					final String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");

					if (url != null && url.length() > 0 && this.activity.playlist != null && this.activity.playlist.indexOfUri(url) != -1) {
						Toast.makeText(this.activity, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
					final String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");

					// Only this podcast's cache file starts the cleanup task; loads of other files
					// are ignored.
					if (filename != null && filename.equals("Podcast6531_cache.dat")) {
						activity.loadTask = new CacheCleanupTask2(activity);

						if (activity.loadTask != null) {
							activity.loadTask.execute();
						}

						BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {
				} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {
				}
			}
		}
	}

	/**
	 * Ignores every playback broadcast unless the service is playing this activity's playlist.
	 * State changes redraw the list, position changes move the seek bar and set the elapsed-time
	 * label, and error messages replace the title line.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
		final Podcast6531 activity;

		public AudioServiceReceiver(final Podcast6531 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			final boolean hasPlaylist = this.activity.isPlayingPlaylist();

			if (hasPlaylist) {
				if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
					final String state = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
					final int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);

					final BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
					// Position updates are dropped while seekBar is null, as it is after onStop.
					if (this.activity.seekBar != null) {
						final int position = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);

						this.activity.seekBar.setProgress(position);

						if (this.activity.timeCurrentView == null) {
							this.activity.timeCurrentView = (TextView) this.activity.findViewById(R.id.time_current);
						}

						if (this.activity.timeCurrentView != null) {
							// The same position value drives the seek bar and, once formatted, the
							// label.
							this.activity.timeCurrentView.setText(FormatUtils.formatDurationMillis(position));
						}
					}
				} else if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
					final String message = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
					if (message != null) {
						this.activity.showTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Handles playlist manager results. A loaded or expanded playlist replaces the activity's
	 * playlist, takes the stored repeat mode and the current play order, and is reconciled with
	 * the service. It is then shown and the menu is rebuilt. A failed load triggers an expansion,
	 * and an expansion error stops the spinner.
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver {
		final Podcast6531 activity;

		public PlaylistManagerReceiver(final Podcast6531 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev232445.app294309.Podcast6531.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares the service's playlist
				// with the old list. The service is updated afterwards only if it had no playlist
				// or was holding this podcast's list.
				final boolean canUpdateAudioService = this.activity.audioService != null
						&& (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().matches(this.activity.playlist));
				// The repeat mode comes from the stored preference, defaulting to OFF, so a newly
				// loaded list follows the last choice made with the repeat controls.
				final RepeatMode repeatMode = RepeatMode.valueOf(context.getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
				final PlayOrder playOrder = this.activity.getPlaylistOrder();
				final Playlist loadedPlaylist = intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");

				if (loadedPlaylist != null) {
					this.activity.playlist = loadedPlaylist;
					this.activity.playlist.setRepeatMode(repeatMode);
					this.activity.playlist.setPlayOrder(playOrder);

					this.activity.updateServicePlaylist(this.activity.playlist);

					this.activity.refreshList(this.activity.getListView());
					// The loaded list is written back after its repeat mode and order are applied.
					this.activity.savePlaylist();

					if (canUpdateAudioService) {
	                    this.activity.audioService.setPlaylist(this.activity.playlist);
	                    this.activity.audioService.prepare();
					}

					this.activity.invalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev232445.app294309.Podcast6531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so it is expanded from the resources; the manager
				// answers with PLAYLIST_EXPANDED.
				this.activity.expandPlaylist();
			} else if ("com.mivorio.dev232445.app294309.Podcast6531.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean canUpdateAudioService = this.activity.audioService != null
						&& (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().matches(this.activity.playlist));
				final RepeatMode repeatMode = RepeatMode.valueOf(context.getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
				final PlayOrder playOrder = this.activity.getPlaylistOrder();
				final Playlist loadedPlaylist = intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");

				if (loadedPlaylist != null) {
					this.activity.playlist = loadedPlaylist;
					this.activity.playlist.setRepeatMode(repeatMode);
					this.activity.playlist.setPlayOrder(playOrder);

					this.activity.updateServicePlaylist(this.activity.playlist);

					this.activity.refreshList(this.activity.getListView());

					if (canUpdateAudioService) {
	                    this.activity.audioService.setPlaylist(this.activity.playlist);
	                    this.activity.audioService.prepare();
					}

					this.activity.invalidateOptionsMenu();
				}

				// The spinner stops even when the broadcast carries no playlist.
				this.activity.hideRefreshing();
			} else if ("com.mivorio.dev232445.app294309.Podcast6531.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev232445.app294309.Podcast6531.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString = intent.getStringExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					// valueOf throws for a status string that is not a LoadState name; only
					// ERROR_EXPANDING is acted on.
					final LoadState status = LoadState.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						this.activity.hideRefreshing();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's success and error broadcasts, and
	 * unregistered in onStop.
	 */
	public static class SetRingtoneReceiver extends BroadcastReceiver {
		final Podcast6531 activity;

		public SetRingtoneReceiver(final Podcast6531 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev232445.app294309.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
}
