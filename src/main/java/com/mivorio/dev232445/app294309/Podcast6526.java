/*
 * Runs a podcast episode list screen. It shows the episodes of one playlist, lets the user play,
 * pause, stop, rewind, stream, download or share them, and reflects playback and download
 * progress. The playlist is built straight from string-array resources, or, when those resources
 * describe an expandable list, a playlist manager service loads, expands and saves it as a JSON
 * file and answers with broadcasts. onStart binds the audio and cache services and registers four
 * broadcast receivers, and onStop undoes all of it, so audioService and cacheService can be null
 * at any moment and are checked before use. Playback commands go to the audio service as
 * started-service intents carrying a track index, and the receivers update the list, seek bar and
 * status text as state changes arrive.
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

/**
 * Extends SherlockListActivity for the list and action bar, and acts as the click listener whose
 * onClick handles the transport, shuffle and repeat buttons by view id.
 */
public class Podcast6526 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_INITIAL_PROGRESS = 0;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Main-thread handler that onPrepareDialog uses to post its error and reset runnables, so they
     * run after the dialog callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * Context-menu group ids. onCreateContextMenu adds each entry with one of these as its group
     * and the list row as its item id, and onContextItemSelected switches on the group to choose
     * the action.
     */
    private static final int MENU_SET_RINGTONE = 1;
    private static final int MENU_SET_NOTIFICATION = 2;
    private static final int MENU_SET_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_GET_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE_DOWNLOAD = 19;
    /**
     * Connection callbacks for the audio and cache services. bindAudioService, playItem and
     * onStart bind with these objects, and onStop unbinds with the same ones, which unbindService
     * requires.
     */
    private ServiceConnection audioConnection = new PlaylistServiceConnection4(this);
    private ServiceConnection cacheConnection = new CacheServiceConnection5(this);
    private ProgressSpinner progressSpinner = new ProgressSpinner(new PodcastVisibilityBlinker(this));
    /**
     * Theme index, where -1 means not resolved yet. onCreate replaces it with
     * ThemeHelper.getThemeId before theming the action bar.
     */
    int appIndex = -1;
    SeekBar seekBar;
    TextView currentTimeText;
    AudioService audioService;
    Playlist playlist;
    Runnable refreshRunnable = new ProgressPoller(this);
    /**
     * Track-info dialog state. showingTrackInfo and the strings below fill DIALOG_TRACK_INFO in
     * onPrepareDialog, and they are written to and read back from the saved instance state so the
     * dialog content survives recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track-info scroll view. onSaveInstanceState captures it only while
     * the dialog is showing.
     */
    int trackInfoScrollY;
    boolean cacheServiceBound;
    AudioCacheService cacheService;
    CacheStore cacheStore;
    /**
     * Item whose track info is being fetched. It is set before
     * showDialog(DIALOG_GETTING_TRACK_INFO), saved as GettingTrackInfo, and cleared in onDestroy
     * or when opening an asset fails.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task. onDestroy cancels it so the fetch does not outlive the screen.
     */
    TrackInfoTask infoTask;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu shows the spinner once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it from the expandable test,
     * and saved state carries it across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources describe a playlist that the manager service must load and
     * expand. It decides whether onStop saves the playlist and whether onRestart notifies the
     * tracker.
     */
    private boolean playlistExpandable;
    private View trackInfoView;
    private TextView trackTitleText;
    private ImageView backgroundImage;
    private PlayMode playMode = PlayMode.STREAM;
    private Toast toast = null;
    /**
     * audioServiceBinding is raised when a bind is requested and cleared only in onStop.
     * bindAudioService skips binding while either flag is set, so no second bind is issued while
     * one is pending or done.
     */
    boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private boolean cacheServiceBinding;
    /**
     * Gates that onContextItemSelected and onCreateContextMenu check before the sound-setting and
     * share actions.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    /**
     * Whether the options menu keeps the share item with its ShareActionProvider. When false,
     * onCreateOptionsMenu removes the item.
     */
    private boolean showShare = false;
    PlaylistLoadTask refreshTask;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean retainingInstance;
    /**
     * List scroll state. onSaveInstanceState saves it, onRestoreInstanceState reads it back, and
     * onResume applies it once.
     */
    private Parcelable listState;
    /**
     * Offset added to list row positions to turn them into playlist indexes. For example, row 3
     * with offset 0 is track 3, and with offset 2 it is track 5.
     */
    private int listOffset;
    /**
     * Last text put in the track title view. It is saved as StatusText so onCreate can show it
     * again.
     */
    private String statusText;
    boolean expandRequested = false;

    /**
     * Formats a millisecond position for the current-time label updated by the audio receiver.
     */
    private static String formatPosition(int position) {
        return FormatUtils.formatDurationMillis(position);
    }

    /**
     * Builds share text for one item. With a title, the text is listening_to, the title, an
     * optional parenthesised list of artist, album and date joined by commas, then the URI.
     * Without a title it is listening_to and the URI. With neither, or with a null item, it is
     * empty, so callers can fall back to the app name. Example: title Ep1, artist A, no album or
     * date, URI u gives "listening_to Ep1 (A) u".
     */
    private String describeItem(AudioItem item) {
        String title = "";
        if (item != null) {
            String listeningTo = getString(R.string.listening_to);
            String itemTitle = item.getTitle();
            if (itemTitle != null && itemTitle.length() > 0) {
                title = listeningTo + " " + itemTitle;
                String artist = item.getArtist();
                String album = item.getAlbum();
                String date = item.getDate();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                // The parentheses open only when at least one part exists, and each branch adds ",
                // " only after a part already written, so no leading comma appears. Example: album
                // B and a date, with no artist, gives "(B, date)".
                if (hasArtist || hasAlbum || hasDate) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) title += ", " + album;
                        // DateParser parses the stored date string, and DateUtils reformats it as
                        // a localized abbreviated date.
                        if (hasDate)
                            title += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    } else if (hasAlbum) {
                        title += album;
                        if (hasDate)
                            title += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    } else {
                        if (hasDate)
                            title += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    title += ")";
                }
                // title always starts with the listening_to text at this point, so the test always
                // passes and a space always separates the details from the URI.
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.getUri();
            } else {
                String audioUri = item.getUri();
                if (audioUri != null && audioUri.length() > 0) {
                    title = listeningTo + " " + item.getUri();
                }
            }
        }
        return title;
    }

    /**
     * Asks SetRingtoneService to install playlist item position as a ringtone, notification or
     * alarm sound. It passes the item, the playlist folder and the type as extras, and the
     * service's RINGTONE_SET or ERROR broadcast goes to SetRingtoneReceiver. Each failed
     * precondition shows a toast instead: no mounted external storage, no playlist, an invalid
     * index or a live stream.
     */
    private void setAsSound(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) item = playlist.getItem(position);
                if (item != null) {
                    // Live streams are refused, and the message names the requested sound type.
                    if (item.getTrackType().isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // Ringtones are refused only when a TelephonyManager exists and reports
                        // PHONE_TYPE_NONE; a missing manager counts as a phone device. Example: a
                        // device without a phone radio can still set a notification or alarm
                        // sound, but asking for TYPE_RINGTONE shows the Wi-Fi toast.
                        boolean isMobileNetwork = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                        if (isMobileNetwork || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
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
            // getSoundTypeName throws on an unknown type, so ringtoneType must be one of the three
            // RingtoneManager types even on this error path.
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates the PlaylistAdapter on first use. After that it only swaps in the current playlist
     * and cache service, so the ListView keeps the same adapter object. It then restores the
     * scroll position that savePreferences stored, defaulting to row 0 at offset 0. A null view
     * skips everything, including the scroll restore.
     */
    private void updateListAdapter(ListView view) {
        if (view != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, cacheService, R.layout.podcast_list_row_podcast6526));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    // A null cacheService leaves the adapter's earlier status source in place;
                    // onStop clears that source explicitly.
                    if (cacheService != null) adapter.setStatusSource(cacheService);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                int top = preferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist, and stores its enum name under
     * REPEAT_MODE in the shared preferences file that onClick and PlaylistManagerReceiver read
     * back, so the mode survives playlist reloads. A null or empty message shows no toast.
     * Otherwise one Toast object is reused, so quick repeated taps replace its text rather than
     * queueing new toasts.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.setRepeatMode(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the next read of REPEAT_MODE, such as the next
                // tap on the repeat button, sees the new value.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toastMessage != null && toastMessage.length() > 0) {
                if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * Stores the text first, so it is saved with the instance state even when the title view is
     * missing. The view lookup is cached, and onStop and playItem reset it to null.
     */
    private void showStatusText(String text) {
        statusText = text;
        if (trackTitleText == null) trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and a file exists at the
     * cache path the service gives for that URI.
     */
    boolean hasCachedFile(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Starts playback of playlist index position. It marks the index current, hands the playlist
     * to the service and sends the play action with TRACK_INDEX. When the cache holds a stored
     * position of zero or more, it also sends SEEK_TO so playback resumes there. Nothing is sent
     * if the service is not bound. The adapter must already be set, because the item is read
     * through getListAdapter.
     */
    private void playItem(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);
        AudioItem item = (AudioItem) getListAdapter().getItem(position);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.prepare();
                audioService.setAutoPlay(true);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", position);
                if (cacheService != null) {
                    int seekTo = cacheService.getInt(item.getUri());
                    // Negative stored values add no SEEK_TO extra. Zero is passed through and
                    // starts the track from the beginning.
                    if (seekTo >= 0) {
                        intent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", seekTo);
                    }
                }
                startService(intent);
                // Forgets the cached title view so the next showStatusText looks it up again.
                trackTitleText = null;
                // Binding with the same play intent keeps this screen connected to the service it
                // just started. audioServiceBinding stops bindAudioService from issuing a
                // duplicate bind.
                if (!audioServiceBound) {
                    audioServiceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    // Carries the service's current track and state over to a newly delivered playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist. When the service already holds
        // this screen's playlist object, the index carry-over is skipped and only the playback
        // state is copied before the handover.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                if (oldPlaylist != playlist) {
                    // If the service holds a playlist that does not match the new one, the method
                    // returns without touching the service.
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int currentTrackIndex = oldPlaylist.getCurrentIndex();
                    // The old index is trusted only if the item at that index is the one the
                    // service is playing. Otherwise the playing item is looked up in the new
                    // playlist, first as an item and then by URI. Example: the old index is 4, but
                    // the service plays the item now at 6 in the new list, so indexOf yields 6 and
                    // the new playlist's current index becomes 6.
                    if (currentTrackIndex == -1
                            || !AudioItem.isSameItem(oldPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(audioItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(audioItem.getUri());
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index of -1, or one beyond the new list, leaves the new playlist's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // Copies the service's state so the new playlist reports the same playback state
                // as the service.
                newPlaylist.setPlaybackState(audioService.getState());
            }
            // Once the early return is passed, the service ends up holding the new playlist, even
            // when it held none before, and is prepared with it.
            audioService.setPlaylist(newPlaylist);
            audioService.prepare();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string for toasts. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String result;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * Asks the playlist manager service to expand a playlist and save the result to the JSON file.
     * The playlist is built with this screen's name, MANUAL expand mode, play order, repeat OFF
     * and the episode item class, and the resource ids of the track files, titles, descriptions
     * and types arrays go with it. The answer arrives in PlaylistManagerReceiver as
     * PLAYLIST_EXPANDED or ERROR, which hide the spinner started here. If the builder returns
     * null, the user gets a toast and the list is redrawn from the current playlist.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev232445.app294309.Podcast6526.PlaylistManager.action.EXPAND", null, this, Podcast6526_PlaylistManager.class);
        Playlist playlistForEditing = new PlaylistBuilder(this).setName("Podcast6526/podcast_playlist_294309_232445_6526").setExpandMode(ExpandMode.MANUAL).setPlayOrder(getPlayOrder()).setRepeatMode(RepeatMode.OFF).setItemClass("com.mivorio.dev232445.app294309.Podcast6526_Episode").build();
        if (playlistForEditing != null) {
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST", playlistForEditing);
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast6526_track_files);
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast6526_track_titles);
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast6526_track_descriptions);
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast6526_track_types);
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", "Podcast6526_playlist.json");
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        } else {
            Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }

    /**
     * Yields PlayOrder.SEQUENTIAL, which is the order given to every playlist this screen builds
     * or receives from the manager.
     */
    final PlayOrder getPlayOrder() {
        PlayOrder order = PlayOrder.SEQUENTIAL;
        if (order == null) {
            if (playlist != null) {
                order = playlist.getPlayOrder();
            } else if (audioService != null) {
                order = audioService.getPlayOrder();
            } else {
                order = PlayOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Records the first visible row and its pixel offset, so updateListAdapter can restore the
     * scroll with setSelectionFromTop. It also records the playlist state name and current index.
     * An empty list has no child 0, so the offset falls back to 0. Example: row 12 scrolled 40 px
     * above the top stores listIndex 12 and listTop -40.
     */
    private void savePreferences() {
        int listIndex = getListView().getFirstVisiblePosition();
        View itemView = getListView().getChildAt(0);
        int listTop = itemView == null ? 0 : itemView.getTop();
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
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

    /**
     * Finds and caches the current-time label on first use, then sets its text. A layout without
     * the label is skipped without error.
     */
    final void showCurrentTime(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * True when the service is bound and holds a playlist matching this screen's. onClick uses it
     * to choose between service commands and local index moves, and the audio receiver drops
     * broadcasts when it is false.
     */
    final boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Builds the plain-text share intent. An active service supplies its now-playing text, unless
     * that text is the no_track placeholder, followed by the current item's URI. Otherwise
     * describeItem describes the playlist's current item. If both give nothing, the text is
     * listening_to plus the theme's app name, so the shared text is never empty.
     */
    private Intent createShareIntent() {
        String text = "";
        if (audioService != null && audioService.isActive()) {
            String trackTitle = audioService.getNowPlayingText();
            if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                text = getString(R.string.listening_to) + " " + trackTitle;
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
                if (text.length() > 0) text += " ";
                text += item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            text = describeItem(playlist.getCurrentItem());
        }
        if (text.length() == 0) {
            String appName = ThemeHelper.getThemeName(this, appIndex);
            text = getString(R.string.listening_to) + " " + appName;
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        return shareIntent;
    }

    /**
     * Shows the indeterminate spinner in the refresh action when the menu exists. Before
     * onCreateOptionsMenu runs, it only sets the flag, and the menu applies the spinner later.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears both the spinner and the pending flag, so a spinner requested before the menu existed
     * does not appear afterwards.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Starts a new PlaylistLoadTask on each call. The field keeps only the latest task, which is
     * the one onStop cancels.
     */
    final void startRefreshTask() {
        refreshTask = new PlaylistLoadTask(this);
        if (refreshTask != null) {
            refreshTask.execute(new Void[0]);
        }
    }

    /**
     * Sends the current playlist to the manager service to be written to the same JSON file that
     * LOAD reads.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev232445.app294309.Podcast6526.PlaylistManager.action.SAVE", null, this, Podcast6526_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", "Podcast6526_playlist.json");
        intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST", playlist);
        startService(intent);
    }

    /**
     * Binds to the audio service with the START action unless a bind is already done or pending.
     * BIND_AUTO_CREATE creates the service if it is not running.
     */
    final void bindAudioService() {
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent bindIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Lets the activity tracker see the back press before the default handling finishes the
     * activity.
     */
    @Override
    public void onBackPressed() {
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play hands the playlist to the service and starts
     * its current index, or index 0 when there is no playlist. Prev and next go to the service
     * only when it is playing this playlist; otherwise they move the local current index and
     * redraw the list, so the highlighted row changes without sound.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.prepare();
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                        playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
                        startService(playIntent);
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    if (isPlaylistPlaying()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlaylistPlaying()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.advance(ExpandMode.MANUAL);
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle_box: {
                    PlayOrder newPlayOrder;
                    if (getPlayOrder() == PlayOrder.SEQUENTIAL) {
                        newPlayOrder = PlayOrder.SHUFFLE;
                    } else {
                        newPlayOrder = PlayOrder.SEQUENTIAL;
                    }
                    break;
                }
                case R.id.indicator_repeat_box: {
                    // The repeat button cycles the mode stored in preferences: OFF to ONE_TRACK,
                    // ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF. It defaults to OFF when
                    // nothing is stored. A stored name that is not a RepeatMode makes valueOf
                    // throw.
                    RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
                    switch (repeatMode) {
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
    }

    /**
     * Item ids carry the list row and group ids carry the action, as set in onCreateContextMenu.
     * listOffset turns the row into a playlist index before the switch; for example, row 2 with
     * offset 0 acts on track 2. Items with id -1, and items from an unknown group, go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();
        if (itemId != -1) {
            itemId += listOffset;
            switch (item.getGroupId()) {
                case MENU_SET_RINGTONE:
                    if (canSetRingtone) {
                        setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case MENU_SET_NOTIFICATION:
                    if (canSetNotification) {
                        setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case MENU_SET_ALARM:
                    if (canSetAlarm) {
                        setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case MENU_SHARE:
                    if (canShare) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String text = describeItem(audioItem);
                                if (text.length() == 0) {
                                    String appName = ThemeHelper.getThemeName(this, appIndex);
                                    text = getString(R.string.listening_to) + " " + appName;
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Both track types take the same path here. onPrepareDialog later picks the fetch
                // task from the track type of pendingItem.
                case MENU_GET_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioItem.getTrackType().isLiveStream()) {
                                pendingItem = audioItem;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            } else {
                                pendingItem = audioItem;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    }
                    break;
                case MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Downloads are skipped for items that are not downloadable and for
                            // live streams. With the cache service bound, the download is
                            // requested directly. Otherwise a DOWNLOAD intent starts the service.
                            // The cache receiver starts playback when a DOWNLOADED or
                            // ALREADY_IN_CACHE broadcast carries AUTOPLAY true.
                            if (audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
                                if (cacheService != null) {
                                    // The third argument is true only for download-and-play,
                                    // matching the AUTOPLAY extra of the fallback intent.
                                    cacheService.download(audioItem.getUri(), false, true);
                                } else {
                                    Intent bindIntent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                                    bindIntent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", audioItem.getUri());
                                    bindIntent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", true);
                                    startService(bindIntent);
                                }
                            }
                        }
                    }
                    break;
                case MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.getUri(), false, false);
                                } else {
                                    Intent bindIntent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                                    bindIntent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", audioItem.getUri());
                                    bindIntent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
                                    startService(bindIntent);
                                }
                            }
                        }
                    }
                    break;
                case MENU_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                // Streaming and playing share playItem, which resumes from any stored position.
                case MENU_STREAM:
                    playItem(itemId);
                    break;
                case MENU_PLAY:
                    playItem(itemId);
                    break;
                case MENU_PAUSE:
                    // Pause and stop act only on the row that is current in the playlist the
                    // service is playing; other rows are ignored.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.prepare();
                        audioService.setAutoPlay(true);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case MENU_STOP:
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.prepare();
                        audioService.setAutoPlay(true);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case MENU_REWIND:
                    // Rewind stores 0 as the row's resume position. If the row is the one the
                    // service is playing, it also seeks the player to 0. Without a cache service,
                    // only the playing row is rewound. The list is redrawn whenever something
                    // changed.
                    if (audioService != null && playlist != null) {
                        boolean shouldRefresh = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.prepare();
                            audioService.setAutoPlay(true);
                            audioService.seekTo(0);
                            if (cacheService != null) cacheService.putInt(playlist.getUri(itemId), 0);
                            shouldRefresh = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.putInt(playlist.getUri(itemId), 0);
                                shouldRefresh = true;
                            }
                        }
                        if (shouldRefresh) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletes the cached file directly when the cache service is bound, and otherwise
                // through a DELETE intent. The cache receiver shows a toast when a DELETED
                // broadcast names a URI in this playlist.
                case MENU_DELETE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.getUri());
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this, AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", audioItem.getUri());
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the themed list screen and decides where the playlist comes from. Saved state
     * restores the track-info and refresh flags. If the manager is already loading, only the flags
     * and spinner are restored. Otherwise an expandable list is requested from the manager through
     * LOAD, and a fixed list is built directly from the resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        if (appIndex == -1) {
            appIndex = ThemeHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ThemeHelper.setHomeEnabled(actionBar, false);
            ThemeHelper.applyActionBarTheme(actionBar, appIndex);
        }
        ListView view = getListView();
        // Long-pressing a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(view);

        View frostingView = findViewById(R.id.background_frosting);
        // Tints the frosting layer over the background with a fixed translucent colour.
        if (frostingView != null) frostingView.setBackgroundColor(0x7F333333);
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch, or an open info dialog, counts as getting track info, which sets
            // the load's maximum age to 0 below.
            gettingTrackInfo = pendingItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) showStatusText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // While the manager is still loading, no second LOAD is sent. A fresh start recomputes the
        // expandable flag, and a restored one keeps the saved value.
        if (Podcast6526_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast6526_track_types, R.array.Podcast6526_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast6526_PlaylistManager.isExpanding(this)) showRefreshProgress();
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast6526_track_types, R.array.Podcast6526_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours, passed as MAX_AGE_MILLISECS. It drops to 0 while track
                // info is being fetched or shown.
                long maxAgeMillisecs = 86400000L;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillisecs = 0L;
                }
                Intent loadIntent = new Intent("com.mivorio.dev232445.app294309.Podcast6526.PlaylistManager.action.LOAD", null, this, Podcast6526_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", "Podcast6526_playlist.json");
                loadIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
                startService(loadIntent);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays, so
                // there is no LOAD round trip, and needRefreshAction stays as restored or false.
                playlist = new PlaylistBuilder(this).setName("Podcast6526/podcast_playlist_294309_232445_6526").setResources(this, R.array.Podcast6526_track_files, R.array.Podcast6526_track_titles, R.array.Podcast6526_track_descriptions, R.array.Podcast6526_track_types).setExpandMode(ExpandMode.MANUAL).setPlayOrder(getPlayOrder()).setRepeatMode(RepeatMode.OFF).setItemClass("com.mivorio.dev232445.app294309.Podcast6526_Episode").build();
                updateListAdapter(view);
            }
        }
        // The hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        AnalyticsHelper.init(this);
    }

    /**
     * Builds the long-press menu for one row. Each entry's group is the action and its item id is
     * the raw row position, which onContextItemSelected offsets again. Rows that are ready to play
     * get play, pause, stop, rewind and delete entries according to playback state. Other rows get
     * download, cancel and stream entries according to cache state. While the cache service is
     * unbound, only the header and share are added.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View itemView, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, itemView, menuInfo);
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        AudioItem item = null;
        int position = adapterMenuInfo.position + listOffset;
        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                // A null item, an item that is not downloadable, a local file and an already
                // cached file all count as ready to play.
                if (item == null || !item.isDownloadable() || item.isLocalFile() || cacheService.isLoaded(item.getUri())) {
                    // isPlayable means this row is current in the playlist the service holds, so
                    // pause, stop and rewind act on the player. For other rows, rewind depends on
                    // the stored resume position.
                    boolean isPlayable = audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    PlaybackState state = playlist.getState();
                    // Example: the current row with state Paused gets Play, Stop and, if the
                    // position is past 0, Rewind. With state Playing it gets Pause and Stop, and
                    // no Play.
                    if (!isPlayable || state != PlaybackState.Playing) {
                        menu.add(MENU_PLAY, adapterMenuInfo.position, 0, R.string.podcast_context_menu_play);
                    }
                    if (isPlayable) {
                        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
                            menu.add(MENU_PAUSE, adapterMenuInfo.position, 0, R.string.podcast_context_menu_pause);
                        }
                        if (state != PlaybackState.Stopped) {
                            menu.add(MENU_STOP, adapterMenuInfo.position, 0, R.string.podcast_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_REWIND, adapterMenuInfo.position, 0, R.string.podcast_context_menu_rewind);
                        }
                    } else {
                        if (cacheService.getInt(item.getUri()) > 0) {
                            menu.add(MENU_REWIND, adapterMenuInfo.position, 0, R.string.podcast_context_menu_rewind);
                        }
                    }
                    if (item != null && cacheService.isLoaded(item.getUri())) {
                        menu.add(MENU_DELETE_DOWNLOAD, adapterMenuInfo.position, 0, R.string.podcast_context_menu_delete);
                    }
                } else {
                    String itemUri = item.getUri();

                    boolean canDownload = false;
                    if (cacheService != null) {
                        CacheState state = cacheService.getState(itemUri);
                        // Download is offered only when the file is not queued, downloading,
                        // downloaded or playing. Download-and-play is also hidden while the item
                        // is streaming.
                        canDownload = (state != CacheState.QUEUED && state != CacheState.DOWNLOADING
                                && state != CacheState.DOWNLOADED && state != CacheState.PLAYING);
                    }
                    if (canDownload) {
                        if (cacheService.getState(item.getUri()) != CacheState.STREAMING) {
                            menu.add(MENU_DOWNLOAD_AND_PLAY, adapterMenuInfo.position, 0, R.string.podcast_context_menu_download_and_play);
                        }
                        menu.add(MENU_DOWNLOAD, adapterMenuInfo.position, 0, R.string.podcast_context_menu_download);
                    }
                    boolean canCancelDownload = cacheService != null && cacheService.getState(itemUri) == CacheState.DOWNLOADING;
                    if (canCancelDownload) {
                        menu.add(MENU_CANCEL_DOWNLOAD, adapterMenuInfo.position, 0, R.string.podcast_context_menu_cancel_download);
                    }

                    // Stream is hidden while streaming, downloading, downloaded or playing, so a
                    // queued item can still be streamed.
                    boolean canStream = false;
                    if (cacheService != null) {
                        CacheState streamState = cacheService.getState(itemUri);
                        canStream = streamState != CacheState.STREAMING
                                && streamState != CacheState.DOWNLOADING
                                && streamState != CacheState.DOWNLOADED
                                && streamState != CacheState.PLAYING;
                    }
                    if (canStream) {
                        menu.add(MENU_STREAM, adapterMenuInfo.position, 0, R.string.podcast_context_menu_stream);
                    }
                    boolean isPlayable = audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    // For rows that are not yet cached, pause and stop depend on the service's own
                    // isPlaying and isPaused rather than on the playlist state.
                    if (isPlayable && audioService.isPlaying()) {
                        menu.add(MENU_PAUSE, adapterMenuInfo.position, 0, R.string.podcast_context_menu_pause);
                    }
                    if (isPlayable && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MENU_STOP, adapterMenuInfo.position, 0, R.string.podcast_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_REWIND, adapterMenuInfo.position, 0, R.string.podcast_context_menu_rewind);
                        }
                    } else {
                        if (cacheService.getInt(item.getUri()) > 0) {
                            menu.add(MENU_REWIND, adapterMenuInfo.position, 0, R.string.podcast_context_menu_rewind);
                        }
                    }
                }
            }
            // Share is added for every valid row, whether or not the cache service is bound.
            if (canShare) {
                menu.add(MENU_SHARE, adapterMenuInfo.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Creates each managed dialog once; onPrepareDialog fills its content before every showing.
     * The track-info view is kept in trackInfoView for that purpose. The OK, cancel and
     * progress-cancel listeners are separate classes that receive this activity.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_INITIAL_PROGRESS:
                dialog = DialogFactory.create(this);
                break;
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(R.string.ok, new DialogOkListener2(this))
                        .setOnCancelListener(new CancelFlagResetListener(this)).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DownloadCancelListener(this));
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Inflates the options menu, applies the theme, and keeps or removes the share and refresh
     * items. Keeping the refresh item stores it in refreshMenuItem, so a spinner requested earlier
     * and recorded in startProgressWhenReady can now be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShare) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                ShareActionProvider provider = (ShareActionProvider) shareMenuItem.getActionProvider();
                // The provider keeps its own history file. Its intent is built once here, so it
                // describes the track as it was when the menu was created.
                provider.setHistoryFileName("share_history.xml");
                provider.setIntent(createShareIntent());
            }
        } else {
            menu.removeItem(R.id.share);
        }

        ThemeHelper.applyMenuTheme(inflater, menu, true);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels any metadata fetch, drops the pending item and the service reference, and clears
     * both drawables of the background image, so the image view no longer holds them.
     */
    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        super.onDestroy();
        AudioService service = audioService;
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Opens the episode screen for the tapped row, passing the playlist index and the whole
     * playlist. CLEAR_TOP reuses an episode screen already in the task by closing the activities
     * above it.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int trackIndex = position + listOffset;
        if (trackIndex >= 0) {
            Intent intent = new Intent(this, Podcast6526_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", trackIndex);
            intent.putExtra("PLAYLIST", playlist);
            startActivity(intent);
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Handles this screen's menu items first, then lets ThemeHelper try, then the superclass.
     * Refresh saves the scroll position before expanding, so updateListAdapter can restore it when
     * the expanded playlist arrives. The repeat items count as handled only when there is a
     * playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                startActivity(createShareIntent());
                handled = true;
                break;
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                // the play order is fixed, so the shuffle items are left unhandled
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            case R.id.repeat_mode_off:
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
            // The episode screen opens only when this playlist is in the service and has a current
            // index; otherwise a toast says none is available. The item is handled in both cases.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean currentPlaylistIsPlaying = playlist.matches(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (!currentPlaylistIsPlaying || trackIndex == -1) {
                        Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, Podcast6526_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        intent.putExtra("PLAYLIST", playlist);
                        startActivity(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
        }
        if (!handled && ThemeHelper.handleMenuItem(this, item)) {
            handled = true;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Saves the list scroll and playback index each time the screen leaves the foreground, and
     * resets retainingInstance.
     */
    @Override
    protected void onPause() {
        ActivityTracker.pauseSession();
        ActivityTracker.onPause(this);
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    /**
     * Fills the dialogs before each showing. In the track-info dialog, the artist, album, year,
     * stream and description sections each have a heading, a rule and a text, shown together when
     * the value is non-empty and hidden otherwise; the title falls back to no_title. For the fetch
     * dialog, it starts one task for pendingItem, chosen by track type, and the task's displayer
     * receives the result.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                // Title
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.no_title));
                    }
                }
                // Artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                // Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                // Shoutcast information
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                // Description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted, so it runs after the dialog has laid out the
                        // description text.
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new ScrollToPositionRunnable(this, scrollView));
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            AudioItem item = pendingItem;
            if (item != null) {
                // Live streams are queried remotely by URI. Bundled assets are opened from the
                // app's assets, under the playlist folder when there is one. Other items are read
                // by URI. Example: folder podcasts and URI ep1.mp3 open the asset
                // podcasts/ep1.mp3.
                if (item.getTrackType().isLiveStream()) {
                    pendingItem = item;
                    StreamInfoDisplayer displayer = new StreamInfoDisplayer(this, item);
                    RemoteTrackInfoTask streamTask = new RemoteTrackInfoTask(displayer);
                    infoTask = streamTask;
                    streamTask.execute(new String[]{item.getUri()});
                } else {
                    pendingItem = item;
                    TrackInfoDisplayer displayer = new TrackInfoDisplayer(this, item);
                    if (item.isAsset()) {
                        MetadataTask assetTask = new MetadataTask(displayer);
                        infoTask = assetTask;
                        try {
                            String filename = item.getUri();
                            String playlistFolder = (playlist != null ? playlist.getFolder() : null);
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                filename = playlistFolder + "/" + filename;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the task and pendingItem are cleared,
                            // so saved state does not record the fetch. The resetter is posted to
                            // run after this callback.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) handler.post(new PlaybackInfoResetter(this, item));
                        }
                    } else {
                        MetadataLoadTask loadTask = new MetadataLoadTask(displayer);
                        infoTask = loadTask;
                        loadTask.execute(new String[]{item.getUri()});
                    }
                }
            } else {
                // With no pending item to fetch, an error notifier is posted instead of starting a
                // task.
                if (handler != null) handler.post(new TrackInfoErrorNotifier(this));
            }
        }
    }

    /**
     * Shows the go-to-current-track item only when this playlist is in the service and has a
     * current index, which is the same test onOptionsItemSelected applies when the item is chosen.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result;
        MenuItem gotoCurrentTrackMenuItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackMenuItem != null) {
            if (playlist != null && audioService != null) {
                boolean currentPlaylistIsPlaying = playlist.matches(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                gotoCurrentTrackMenuItem.setVisible(currentPlaylistIsPlaying && trackIndex != -1);
            } else {
                gotoCurrentTrackMenuItem.setVisible(false);
            }
        }
        result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) ActivityTracker.onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Only the list scroll state is read here; onCreate reads the other saved keys.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list state is applied once and then cleared, so later resumes keep the user's own
        // scroll.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; the next
        // onPause resets the flag.
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate and onRestoreInstanceState read back. The dialog's scroll
     * offset is written only while the dialog shows; otherwise no TrackInfoScrollY key is stored,
     * and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Reads the default play mode and binds the audio and cache services unless bound or
        // pending. Each receiver is registered only if its field is null, so a second onStart
        // without onStop does not register it twice. onStop unregisters the receivers and nulls
        // the fields, which lets the next onStart register them again.
        super.onStart();
        ActivityTracker.onStart();
        ActionBar actionBar = getSupportActionBar();
        ThemeHelper.applyActionBarTheme(actionBar, appIndex);
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        bindAudioService();
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent bindIntent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(bindIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, filter);
            }
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev232445.app294309.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev232445.app294309.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.Podcast6526.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev232445.app294309.Podcast6526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev232445.app294309.Podcast6526.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev232445.app294309.Podcast6526.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev232445.app294309.Podcast6526.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless a save is already running, cancels the refresh task,
        // unbinds both services, unregisters all receivers and drops the cached views. The
        // adapter's status source is cleared before the cache service is unbound, so the adapter
        // does not keep the service after unbinding.
        super.onStop();
        if (playlistExpandable) {
            if (!Podcast6526_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }
        // Clearing both the bound and binding flags lets bindAudioService bind again in the next
        // onStart.
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        if (adapter != null) adapter.setStatusSource((CacheStore) null);
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }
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
        trackTitleText = null;
        seekBar = null;
        hideRefreshProgress();
        ActivityTracker.onStop();
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }

    /**
     * Reacts to cache service broadcasts. Status changes redraw the list. A finished or already
     * cached download with AUTOPLAY starts that track. Deleting a playlist file shows a toast.
     * Loading the Podcast6526 cache file starts the refresh task.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                BaseAdapter adapter = (BaseAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    int autoPlayIndex = -1;
                    if (playlist != null) {
                        autoPlayIndex = playlist.indexOfUri(fromUri);
                    }
                    // Only URIs found in this playlist are acted on. Autoplay sends PLAY with the
                    // found index, then binds so the screen stays connected to the service.
                    // Example: a download of the URI at index 5 with AUTOPLAY true starts track 5.
                    if (autoPlayIndex != -1) {
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
                        if (autoplay) {
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.prepare();
                                audioService.setAutoPlay(true);
                            }
                            Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, Podcast6526.this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", autoPlayIndex);
                            playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
                            startService(playIntent);
                            bindAudioService();
                        }
                    }
                }
            } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast6526.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
                // Only a load of this screen's own cache file triggers a refresh and redraw; other
                // file names are ignored.
                if (filename != null && filename.equals("Podcast6526_cache.dat")) {
                    startRefreshTask();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * The broadcast receiver for
     * service state broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this screen's playlist, so playback
            // of another list does not change this screen.
            if (isPlaylistPlaying()) {
                if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek bar is null after onStop, which also skips the update of the time
                    // label.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        showCurrentTime(formatPosition(position));
                    }
                } else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
                    if (errorMessage != null) showStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the manager service's answers to LOAD, SAVE and EXPAND requests. A loaded or
     * expanded playlist replaces the field, takes the stored repeat mode and this screen's play
     * order, is synced into the service, shown, and the menu is rebuilt. A playlist that could not
     * be loaded is expanded instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev232445.app294309.Podcast6526.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it tests whether the service holds
                // nothing or a match of the previous list. Only then does the service get the new
                // list again below, after syncServicePlaylist may already have handed it over.
                boolean startNewPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().matches(playlist));
                // A REPEAT_MODE value that is not a RepeatMode name makes valueOf throw here.
                RepeatMode repeatMode = RepeatMode.valueOf(context.getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
                PlayOrder playOrder = getPlayOrder();
                Playlist loadedPlaylist = (Playlist) intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Loaded playlists are reset to the saved repeat mode and to this screen's play order,
                    // whatever the file stored.
                    playlist.setRepeatMode(repeatMode);
                    playlist.setPlayOrder(playOrder);
                    syncServicePlaylist(playlist);
                    updateListAdapter(getListView());
                    // Only a loaded playlist is saved straight back; expandPlaylist already asked
                    // the manager to save after expanding.
                    savePlaylist();
                    if (startNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.prepare();
                    }
                    // Rebuilds the options menu, so the refresh and go-to-track items reflect the
                    // new playlist.
                    invalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev232445.app294309.Podcast6526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev232445.app294309.Podcast6526.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean startNewPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = RepeatMode.valueOf(context.getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
                PlayOrder playOrder = getPlayOrder();
                Playlist expandedPlaylist = (Playlist) intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setPlayOrder(playOrder);
                    syncServicePlaylist(playlist);
                    updateListAdapter(getListView());
                    if (startNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.prepare();
                    }
                    invalidateOptionsMenu();
                }
                // The spinner is hidden even when the broadcast carried no playlist.
                hideRefreshProgress();
            } else if ("com.mivorio.dev232445.app294309.Podcast6526.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only ERROR_EXPANDING stops the spinner. Other statuses, and an ERROR without
                    // a status, leave the screen unchanged. A status that is not a LoadState name
                    // makes valueOf throw.
                    LoadState status = LoadState.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // ringtone results are not reported to the user
            String action = intent.getAction();
        }
    }
}
