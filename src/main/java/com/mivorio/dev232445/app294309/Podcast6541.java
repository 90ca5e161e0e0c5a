/*
 * Presents a podcast playlist as a list screen and drives playback, downloading, sharing, ringtone
 * requests and track-information dialogs through background services. onCreate either asks the
 * playlist manager service to load a saved, expandable playlist or builds a fixed one from array
 * resources. A loaded or expanded playlist arrives as a broadcast, which stores it, hands it to
 * the audio service through syncServicePlaylist and rebinds the list adapter. onStart binds the
 * audio and cache services and registers four receivers; onStop saves an expandable playlist,
 * unbinds both services and unregisters the receivers, so broadcasts reach this screen only
 * between those two calls. The scroll position and repeat mode persist in shared preferences, and
 * track-information state travels through the saved instance bundle.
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

/**
 * Acts as its own click listener: onClick switches on the view ids of the play, pause, stop,
 * previous, next, shuffle and repeat controls. List rows go to onListItemClick, and long presses
 * go to the context menu registered in onCreate.
 */
public class Podcast6541 extends SherlockListActivity implements View.OnClickListener {
    /**
     * ARGB colour for the frosting view behind the list: alpha 0x7F (127 of 255, about half
     * opacity) over the grey 0x333333.
     */
    private static final int BG_COLOR = 0x7F333333;
    /**
     * One day in milliseconds. onCreate sends it as the maximum age with the playlist load
     * request, except while track information is showing or being restored, when it sends 0
     * instead.
     */
    private static final long NEVER_EXPANSION_MAX_AGE = DateUtils.DAY_IN_MILLIS;
    /**
     * Shared preferences file that holds the repeat mode. setRepeatMode writes it, and the repeat
     * control and the playlist receiver read it back.
     */
    private static final String PLAYER_PREFS_FILENAME = "com.mivorio.dev232445.app294309.SoundBoardActivity";
    /**
     * Intent extra keys shared with the audio and cache services. The nested receivers read the
     * same keys as literal strings, so a change here has to be repeated there.
     */
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev232445.app294309.extra.TRACK_INDEX";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev232445.app294309.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev232445.app294309.extra.AUTOPLAY";
    private static final String EXTRA_SEEK_TO = "com.mivorio.dev232445.app294309.extra.SEEK_TO";
    /**
     * Key for the playlist handed to the episode screen. Unlike the other keys, it has no package
     * prefix.
     */
    private static final String EXTRA_PLAYLIST = "PLAYLIST";
    /**
     * Extras read by SetRingtoneService: the chosen item, the playlist's folder and the
     * RingtoneManager type.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev232445.app294309.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev232445.app294309.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_TYPE";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev232445.app294309.extra.PLAYER_TYPE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys for the bundle written in onSaveInstanceState and read in onCreate and
     * onRestoreInstanceState. The GettingTrackInfo key holds the item whose information was being
     * fetched, not a flag.
     */
    private static final String INSTANCE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String INSTANCE_LIST_STATE = "listState";
    private static final String INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String INSTANCE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String INSTANCE_START_PROGRESS_WHEN_ACTION_BAR_READY = "StartProgressWhenActionReady";
    private static final String INSTANCE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String INSTANCE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String INSTANCE_STATUS_TEXT = "StatusText";
    /**
     * -1 marks the theme as not yet resolved. onCreate replaces it with ThemeHelper's id, which
     * then drives action bar theming and the theme-name fallback in shared text.
     */
    int themeId = -1;
    /**
     * Refresh menu item. It is null before the menu exists and whenever onCreateOptionsMenu
     * removes the refresh action, and showRefreshProgress checks it before swapping in a spinner.
     */
    private MenuItem refreshItem;
    private View trackInfoView;
    /**
     * Overwritten in onStart from PodcastPreferences' default play mode. STREAM is only the value
     * before the first start.
     */
    private PlayMode sourceType = PlayMode.STREAM;
    /**
     * One Toast is kept and reused by setRepeatMode, so several presses of the repeat control
     * replace the visible text instead of queueing one toast per press.
     */
    private Toast toast = null;
    private ImageView artView;
    /**
     * Last text given to the track title view. It is kept even when the view can't be found and is
     * saved in the bundle so onCreate can show it again after recreation.
     */
    private String statusText;
    private TextView trackTitleView;
    /**
     * List view state taken from the bundle in onRestoreInstanceState. It is applied once in
     * onResume and then set back to null, so later resumes don't reapply an old scroll state.
     */
    private Parcelable listState;
    AudioService audioService;
    /**
     * The bound and binding flags together keep startAudioService and playTrack from calling
     * bindService twice. binding is set before the call, and onStop clears both after unbinding.
     */
    boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * Feature switches. onContextItemSelected checks the first three before acting, shareEnabled
     * adds the per-row share entry, and shareMenuEnabled decides whether the action bar keeps its
     * share item.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = false;
    boolean extraFlag = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted from onPrepareDialog
     * run on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    private ServiceConnection audioServiceConnection = new StreamPlaybackServiceConnection(this);
    /**
     * Receiver fields double as registration markers: onStart registers only when a field is null,
     * and onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Bound cache service. Besides download, delete and saved-position calls, it is handed to the
     * list adapter as its source of download status.
     */
    AudioCacheService audioCacheService;
    /**
     * Same bound and binding pattern as the audio service, guarded in onStart and cleared in
     * onStop.
     */
    boolean audioCacheBound;
    private boolean audioCacheBinding;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private ServiceConnection audioCacheConnection = new StreamCacheServiceConnection2(this);
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheStore listCallback;
    /**
     * Current playlist. It is null until onCreate builds it from resources or the playlist
     * manager's LOADED or EXPANDED broadcast delivers one, so most callers check it for null
     * first.
     */
    Playlist playlist;
    CacheStore statusSource;
    /**
     * Task started when this podcast's cache file is reported loaded. onStop cancels it and drops
     * the reference.
     */
    CacheStatusTask2 cacheLoadTask;
    Runnable pendingRunnable = new PodcastProgressUpdater4(this);
    /**
     * onStop sets this to null, and the position broadcast updates it only while it is non-null.
     */
    SeekBar progressBar;
    /**
     * Looked up on first use by setTimeCurrentText and kept for later position updates.
     */
    TextView timeCurrentView;
    /**
     * Track-information dialog state. The flag says the result dialog is showing, and the strings
     * hold the fetched fields that onPrepareDialog displays. All of them are written to the bundle
     * and read back in onCreate so the dialog survives recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched. It is set before the progress dialog is shown, and
     * a non-null value in the bundle tells onCreate a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * Vertical scroll offset of the description area. It is captured in onSaveInstanceState only
     * while the dialog shows and is reapplied after the description text is laid out.
     */
    int trackInfoScrollY;
    /**
     * Running information task. onDestroy cancels it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_QUERYING_PROVIDER = 0;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Context menu group ids. onCreateContextMenu puts the action in the group id and the list row
     * position in the item id, and onContextItemSelected switches on the group to pick the action.
     */
    private static final int ITEM_GROUP_RINGTONE = 1;
    private static final int ITEM_GROUP_NOTIFICATION = 2;
    private static final int ITEM_GROUP_SHARE = 4;
    private static final int ITEM_GROUP_ALARM = 3;
    private static final int ITEM_GROUP_TRACK_INFO = 6;
    private static final int ITEM_GROUP_PLAY = 15;
    private static final int ITEM_GROUP_PAUSE = 16;
    private static final int ITEM_GROUP_STOP = 17;
    private static final int ITEM_GROUP_REWIND = 18;
    private static final int ITEM_GROUP_DELETE = 19;
    private static final int ITEM_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int ITEM_GROUP_DOWNLOAD = 12;
    private static final int ITEM_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int ITEM_GROUP_STREAM = 14;
    /**
     * Set when the platform asks for a non-configuration instance and reset in onPause.
     */
    private boolean configurationRetained;
    /**
     * Whether the options menu keeps its refresh item. It is set when the playlist is expandable,
     * and it is saved and restored with the bundle.
     */
    private boolean refreshActionNeeded;
    /**
     * True when a spinner was requested before the refresh item existed. onCreateOptionsMenu
     * starts the spinner later, and the flag survives recreation through the bundle.
     */
    private boolean progressPending;
    /**
     * Chooses between loading an expandable playlist through the playlist manager and building a
     * fixed one from resources. It also gates saving in onStop and the tracker call in onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * Added to every list position to get the playlist index. Example: with an offset of 0, row 3
     * is playlist index 3.
     */
    private int playlistOffset;

    //setRingTone
    private void setAsRingtone(int position, int ringtoneType) {
        // If external storage could not be accessed then we cannot set a ringtone.
        String state = Environment.getExternalStorageState();
        // getRingtoneTypeName throws for any type other than the three RingtoneManager types, so
        // an unknown type fails while building a toast message and never reaches the service.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The request is checked in order: storage mounted, playlist attached, row in range, not a
        // live stream, and a phone radio when a ringtone is wanted. Each failure ends with its own
        // toast, and only a request that passes them all starts SetRingtoneService.
        if (playlist != null) {
            // An out-of-range position gives null rather than an exception, which leads to the
            // could-not-get-item toast below.
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
                // Inform the user it is not possible to set streams as ringtones.
                if (item.getTrackType().isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                } else {
                    TelephonyManager tele = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    // Defaults to cellular so a missing TelephonyManager does not block the
                    // request. Only PHONE_TYPE_NONE marks the device as having no phone radio.
                    boolean onCellularNetwork = true;
                    if (tele != null) {
                        switch (tele.getPhoneType()) {
                            case TelephonyManager.PHONE_TYPE_NONE:
                                onCellularNetwork = false;
                                break;
                        }
                    }

                    // Only the ringtone type is refused on devices without a phone; notification
                    // and alarm sounds go ahead.
                    if (!onCellularNetwork && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist folder and the type.
                        // SetRingtoneReceiver is registered for the RINGTONE_SET and ERROR
                        // actions.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(EXTRA_AUDIO_ITEM, item);
                        intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.getFolder());
                        intent.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_attached_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The first call creates a PlaylistAdapter with the current playlist and cache service; later
     * calls reuse the adapter and swap in the playlist. After binding, it restores the scroll
     * position that saveListPosition stored, defaulting to the first row at offset 0.
     */
    void bindListAdapter(ListView selectTrackView) {
        // set up the data adapter for the list
		if (selectTrackView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, audioCacheService, R.layout.podcast_list_row_podcast6541));
			} else {
				PlaylistAdapter adapter = ((PlaylistAdapter) getListAdapter());
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					// A null cache service leaves the adapter's earlier status source in place.
					// onStop sets the source to null before unbinding, and this call restores it
					// once the cache service is bound again.
					if (audioCacheService != null) {
						// Ensure adapter knows where to get download status from.
						adapter.setStatusSource(audioCacheService);
					}
				}
			}
			
			// Restore the scroll position saved in the preferences: the first visible item and its offset from the top.
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				// Example: stored values of listIndex 5 and listTop -40 place row 5 with its top
				// 40 pixels above the list's top edge, as it was when saved.
				int firstVisiblePosition = settings.getInt("listIndex", 0);
				int offsetY = settings.getInt("listTop", 0);
				ListView listView = getListView();
				listView.setSelectionFromTop(firstVisiblePosition, offsetY);
			}
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Whether the cached file for the given URL exists on disk.
    boolean isCached(String url) {
        // Needs a bound cache service and a non-empty URL. The service maps the URL to a file
        // path, and only the file's presence on disk decides the result.
        return (audioCacheService != null) && (url != null) && (url.length() > 0)
                && new File(audioCacheService.getPath(url)).exists();
    }

    // Hands a newly loaded playlist to the service, keeping the track that is currently playing.
    void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens unless both the service and the new playlist exist. When the service has
        // no playlist yet, the new one is handed over without copying any index or state.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldServicePlaylist = audioService.getPlaylist();
            if (oldServicePlaylist != null) {
                // The service's current track is carried over only when its playlist is not the
                // same object as this.playlist. If the service holds a playlist that
                // matches neither, the service is left untouched and the method returns early.
                if (oldServicePlaylist != playlist) {
                    if (!oldServicePlaylist.matches(newPlaylist)) {
                        // The service is playing another playlist.
                        return;
                    }
                    // The index positions will hopefully be the same, but it is worth checking.
                    int oldIndex = oldServicePlaylist.getCurrentIndex();
                    // The old index is trusted only while the old playlist's item at that index is
                    // still the service's current item. Example: index 2 still holds the playing
                    // item, so the new playlist gets index 2. Otherwise the playing item is
                    // searched in the new playlist and, if found at 3, index 3 is used.
                    if (oldIndex == -1 || !AudioItem.isSameItem(oldServicePlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
                        // Look the item up again, first as an item and then by its URL.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            oldIndex = newPlaylist.indexOf(currentItem);
                            if (oldIndex == -1) {
                                oldIndex = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            // With no current item in the service there is nothing to look up, so
                            // -1 leaves the new playlist's own index untouched below.
                            oldIndex = -1;
                        }
                    }
                    // isValidIndex rejects -1 and any index past the new playlist's end, so a
                    // track missing from the new list keeps the index the new playlist came with.
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                // The service's playback state is copied whenever the service had any playlist,
                // including the case where it held this screen's own playlist object.
                newPlaylist.setPlaybackState(audioService.getState());
            }
            // Reached both for an empty service playlist and for a matching one. The early return
            // above is the only path that leaves the service untouched.
            audioService.setPlaylist(newPlaylist);
            audioService.prepare();
        }
    }

    //set the state how a song will come up after shuffle to sequential or flipping the state again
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

    //set repeat mode and show message to the user
    private void setRepeatMode(RepeatMode mode, String msg) {
        //check if service is open then set repeat mode else ignore and move on
        if (audioService != null) {
            // The mode goes to the service and the playlist when they exist, and always to shared
            // preferences. The repeat control and the playlist receivers read the preference, not
            // the playlist, when they next need the mode.
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        SharedPreferences settings = getSharedPreferences(PLAYER_PREFS_FILENAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                // Stored by enum name so RepeatMode.valueOf can read it back. Renaming a
                // RepeatMode constant would make those reads throw IllegalArgumentException for
                // values already saved.
                prefsEditor.putString(PREF_REPEAT_MODE, mode.name());
                prefsEditor.commit();
            }
        }

        // Menu choices pass null and stay silent; only the repeat control passes a message.
        if (msg != null && msg.length() > 0) {
            if (msg != null && msg.length() > 0) {
                if (toast == null) {
                    // Created once with empty text and afterwards only given new text, so rapid
                    // presses update one toast.
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    //the track being played the Title under the pause ui
    void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so onSaveInstanceState still saves
        // the latest title.
        statusText = title;
        // The view lookup is cached. playTrack and onStop set the cache back to null so the next
        // call finds the view again in the current layout.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    // Shows the current playback position.
    void setTimeCurrentText(String text) {
        // Looked up once and kept, because the position broadcast handler calls this on each
        // update it receives.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Each call creates a new task and overwrites the field, and onStop cancels only the task the
     * field refers to. The cache receiver calls this when this podcast's cache file is reported
     * loaded.
     */
    void startCacheLoadTask() {
        cacheLoadTask = new CacheStatusTask2(this);
        if (cacheLoadTask != null) {
            cacheLoadTask.execute();
        }
    }

    /**
     * Makes index the playlist's current track, gives the playlist to the audio service and sends
     * a play request carrying the index. A seek target is added when the cache service has a saved
     * position for the item. Nothing is sent when the adapter returns no item or the service is
     * not connected, although the playlist's current index has already moved.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        int position = index;
        // The index is used unchanged as the adapter position, so adapter rows and playlist
        // indices have to line up. Callers add playlistOffset before calling.
        AudioItem item = (AudioItem)getListAdapter().getItem(position);
        if ((item != null) && (audioService != null)) {
            // Tell the service about it.
            audioService.setPlaylist(playlist);
            audioService.prepare();
            audioService.setAutoPlay(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, position);

            if (audioCacheService != null) {
                int seekPosition = audioCacheService.getInt(item.getUri());
                // Example: a saved 125000 is sent as the seek target, while a negative value adds
                // no seek extra and the service starts without one.
                if (seekPosition >= 0) {
                    intent.putExtra(EXTRA_SEEK_TO, seekPosition);
                }
            }
            startService(intent);
            // Drops the cached title view so the next setTrackTitle looks it up again.
            trackTitleView = null;

            if (!audioServiceBound) {
                audioServiceBinding = true;
                // Binds with the play intent itself. audioServiceBinding is set first so
                // startAudioService won't issue a second bind while this one is pending.
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display strings for the error toasts in
     * setAsRingtone. Any other value throws IllegalArgumentException, so callers must pass one of
     * those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name = null;

        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    /**
     * Asks the playlist manager service to expand the playlist from the four array resources and
     * save the result under the JSON file name, then shows the refresh spinner. The answer arrives
     * as a PLAYLIST_EXPANDED or ERROR broadcast in PlaylistManagerReceiver, which hides the
     * spinner again. Called from the refresh menu item and after a NOT_LOADED reply.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev232445.app294309.Podcast6541.PlaylistManager.action.EXPAND",
                null,
                this,
                Podcast6541_PlaylistManager.class);
        final int resIdFiles = R.array.Podcast6541_track_files;
        final int resIdTitles = R.array.Podcast6541_track_titles;
        final int resIdDescriptions = R.array.Podcast6541_track_descriptions;
        final int resIdTrackTypes = R.array.Podcast6541_track_types;
        final String json = "Podcast6541_playlist.json";
        final boolean saveAfterExpanding = true;

        // A template with a name, modes and item class but no tracks. The service receives it
        // together with the resource ids and the file name, and its name is the same as the one
        // built in onCreate.
        Playlist tempPlaylist = new PlaylistBuilder(this)
                .setName("Podcast6541/" + "podcast_playlist_294309_232445_6541")
                .setExpandMode(ExpandMode.MANUAL)
                .setPlayOrder(getPlayOrder())
                .setRepeatMode(RepeatMode.OFF)
                .setItemClass("com.mivorio.dev232445.app294309" + "." + "Podcast6541_Episode")
                .build();
        if (tempPlaylist != null) {
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST", tempPlaylist);
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILES_RES_ID", resIdFiles);
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.TITLES_RES_ID", resIdTitles);
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.DESCRIPTIONS_RES_ID", resIdDescriptions);
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.TRACK_TYPES_RES_ID", resIdTrackTypes);
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", json);
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.SAVE_AFTER_EXPANDING", saveAfterExpanding);
            startService(intent);
            showRefreshProgress();
        } else {
            // Without a template no request is sent, and the existing playlist is bound again so
            // the list keeps showing it.
            Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
            bindListAdapter(getListView());
        }
    }

    //store the list text and info position from the top of the list
    private void saveListPosition() {
        // Remember the position so it can be restored after the list has loaded. For now, we'll just save it in Preferences.
        final int firstVisiblePosition = getListView().getFirstVisiblePosition();
        // The offset is the top pixel of the first visible child: 0 when the list has no children,
        // negative when the row is partly scrolled off. Example: row 5 scrolled 40 pixels up gives
        // listIndex 5 and listTop -40, which bindListAdapter passes back to setSelectionFromTop.
        final View firstVisibleView = getListView().getChildAt(0);
        int offsetY = 0;
        if (firstVisibleView != null) {
            offsetY = firstVisibleView.getTop();
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putInt("listIndex", firstVisiblePosition);
                prefsEditor.putInt("listTop", offsetY);
                if (playlist != null) {
                    // The playback state is stored by enum name together with the current index,
                    // which may be -1.
                    prefsEditor.putString("playerState", playlist.getState().name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                prefsEditor.commit();
            }
        }
    }

    //if our playlist matches the original playlist return true
    final boolean isPlayingPlaylist() {
        // True only when both the service and the playlist exist and the service's playlist
        // matches this one. Previous and next use it to choose between sending the request to the
        // service and moving the playlist locally, and the audio receiver ignores broadcasts while
        // it is false.
        return (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()));
    }

    //creates the share intent that tells what is being listened to
    private Intent buildShareIntent() {

        // The share text is chosen in three steps. When the service is active, it uses the
        // service's now-playing text and current URI; otherwise it uses describeItem on the
        // playlist's current item. When both give nothing, it uses listening_to followed by the
        // theme name. Example: an active service playing Episode 7 at URI U gives listening_to,
        // then Episode 7, then U, separated by spaces.
        String text = "";
        if ((audioService != null) && audioService.isActive()) {
            // Build the share string from the track info from the  service.
            String trackTitle = audioService.getNowPlayingText();

            // The no_track string counts as no title, so it never appears in shared text; the URI
            // is still appended.
            if ((trackTitle != null) && (trackTitle.length() > 0) &&
                    (!trackTitle.equals(getString(R.string.no_track)))) {
                // Valid name for the current track.
                text = getString(R.string.listening_to) + " " + trackTitle;
            }

            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += currentItem.getUri();
            }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            // Service is not active or bound.
            AudioItem currentItem = playlist.getCurrentItem();
            text = describeItem(currentItem);
        }

        if (text.length() == 0) {
            final String selectedStations = ThemeHelper.getThemeName(this, themeId);
            text = getString(R.string.listening_to) + " " + selectedStations;
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        return sendIntent;
    }

    //constructs text from song info same stuff as used in buildShareIntent
    private String describeItem(AudioItem item) {
        // Builds listening_to and the title, then artist, album and formatted date in parentheses,
        // each only when non-empty and separated by commas, then a space and the URI. Example:
        // title Intro and album Season 2, with no artist or date, gives listening_to Intro (Season
        // 2) and the URI. Without a title the result is listening_to plus the URI, or empty when
        // the URI is empty or the item is null.
        String text = "";
        if (item != null) {
            String listeningTo = getString(R.string.listening_to);
            String title = item.getTitle();
            if (title != null && title.length() > 0) {
                String description = listeningTo + " " + title;

                // Year, Album and/ or Artist.
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getDate();
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            // The date string is parsed by DateParser and rendered by DateUtils as
                            // an abbreviated date, so the wording follows the device locale. The
                            // same steps repeat in the album-only and date-only branches below.
                            long millis = DateParser.parse(year).getTime();
                            int displayFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
                            String dateString = DateUtils.formatDateTime(this, millis, displayFlags);
                            description += ", " + dateString;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            long millis = DateParser.parse(year).getTime();
                            int displayFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
                            String dateString = DateUtils.formatDateTime(this, millis, displayFlags);
                            description += ", " + dateString;
                        }
                    } else if (hasYear) {
                        long millis = DateParser.parse(year).getTime();
                        int displayFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
                        String dateString = DateUtils.formatDateTime(this, millis, displayFlags);
                        description += dateString;
                    }

                    description += ")";
                }

                // Append the URL too...
                if (description.length() > 0) {
                    description += " ";
                }
                text = description + item.getUri();
            } else {
                String url = item.getUri();
                if (url != null && url.length() > 0) {
                    text = listeningTo + " " + item.getUri();
                }
            }
        }

        return text;
    }

    //display download progress in action bar
    private void showRefreshProgress() {
        // When the refresh item exists, its action view becomes an indeterminate spinner. Before
        // the menu exists, the request is kept in progressPending, which onCreateOptionsMenu
        // honours and the bundle preserves.
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    //hide the download progress in the action bar
    final void hideRefreshProgress() {
        // progressPending is cleared even without a menu item, so a menu created afterwards
        // doesn't start a spinner for work that has already finished.
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * Sends the current playlist, which may still be null, and the JSON file name to the playlist
     * manager's SAVE action. Called after each LOADED broadcast and from onStop for expandable
     * playlists.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev232445.app294309.Podcast6541.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast6541_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", "Podcast6541_playlist.json");
        intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST", playlist);
        startService(intent);
    }

    //bind to the audio service unless bound or binding already
    final void startAudioService() {
        // Binds, rather than starts, the audio service with its START action and player type 2.
        // The guard makes repeated calls from onStart and the cache receiver do nothing while a
        // bind is pending or held.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev232445.app294309.audio.action.START", null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 2);

            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
    }

    // Registers a receiver for broadcasts sent within this application.
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED exists only from API 33; on those versions it keeps other apps
        // from delivering broadcasts to these receivers, while earlier versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * ActivityTracker is told before the default back handling finishes the activity.
     */
    @Override
    public void onBackPressed() {
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // A null view is ignored. Play, pause and stop go to the service as start requests using
        // the service's own action names, and do nothing while the service is not connected.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed over and the service prepared before the play request
                    // goes out. Without a playlist index 0 is sent; a playlist with no current
                    // track sends its -1 as it is.
                    audioService.setPlaylist(playlist);
                    audioService.prepare();

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 2);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, the service moves the track. Otherwise
                // only the playlist's current index moves and the list is redrawn to show the new
                // current row, without starting playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // ExpandMode.MANUAL is passed to advance, the same mode the playlist is
                        // built with.
                        playlist.advance(ExpandMode.MANUAL);
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle_box) {
                PlayOrder order = getPlayOrder();
                if (order == PlayOrder.SEQUENTIAL) {
                    order = PlayOrder.SHUFFLE;
                } else {
                    order = PlayOrder.SEQUENTIAL;
                }
            } else if (id == R.id.indicator_repeat_box) {
                // The current mode is read from preferences, defaulting to OFF, and cycles OFF,
                // ONE_TRACK, ALL_TRACKS and back to OFF. Example: a stored ONE_TRACK becomes
                // ALL_TRACKS with the message Repeating all songs. A stored name that isn't a
                // RepeatMode constant makes valueOf throw.
                RepeatMode state = RepeatMode.valueOf(getSharedPreferences(PLAYER_PREFS_FILENAME, MODE_PRIVATE)
                        .getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
                String nextMessage = null;
                switch (state) {
                    case OFF:
                        state = RepeatMode.ONE_TRACK;
                        nextMessage = "Repeating current song.";
                        break;

                    case ONE_TRACK:
                        state = RepeatMode.ALL_TRACKS;
                        nextMessage = "Repeating all songs.";
                        break;

                    case ALL_TRACKS:
                        state = RepeatMode.OFF;
                        nextMessage = "Repeat is off.";
                        break;

                    default:
                        break;
                }
                setRepeatMode(state, nextMessage);
            }
        }
    }

    //context menu
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        // Items carry the action in their group id and the list row in their item id, and the row
        // plus playlistOffset gives the playlist index. An id of -1 is left to the superclass.
        // Handled groups return true, while unknown groups return the superclass's answer
        // directly.
        boolean handled = false;
        int id = menuItem.getItemId();
        if (id == -1) {
            handled = super.onContextItemSelected(menuItem);
        } else {
            int trackIndex = id + playlistOffset;
            switch (menuItem.getGroupId()) {
                case ITEM_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

                case ITEM_GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;

                case ITEM_GROUP_ALARM:
                    if (alarmEnabled) {
                        setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;

                // Sharing a row describes that row's item, not the playing track, with the same
                // theme-name fallback as buildShareIntent when the text is empty.
                case ITEM_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                String text = describeItem(item);
                                if (text.length() == 0) {
                                    final String selectedStations = ThemeHelper.getThemeName(this, themeId);
                                    text = getString(R.string.listening_to) + " " + selectedStations;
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

                // Stores the item and shows the progress dialog. The lookup itself starts in
                // onPrepareDialog for that dialog, which picks a task by the item's kind.
                case ITEM_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            item.getTrackType().isLiveStream();
                            trackInfoItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case ITEM_GROUP_DOWNLOAD_AND_PLAY:
                case ITEM_GROUP_DOWNLOAD: {
                        // Live streams and non-downloadable items are skipped, and only the
                        // download-and-play group sets autoPlay. AudioCacheServiceReceiver starts
                        // playback when a DOWNLOADED or ALREADY_IN_CACHE broadcast has the
                        // autoplay extra set.
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                if (item.isDownloadable() && !item.getTrackType().isLiveStream()) {
                                    boolean autoPlay = (menuItem.getGroupId() == ITEM_GROUP_DOWNLOAD_AND_PLAY);

                                    // Ask the bound cache service directly, otherwise send the request to the service.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(item.getUri(), false, autoPlay);
                                    } else {
                                        Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                                        intent.putExtra(EXTRA_FROM_URI, item.getUri());
                                        intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;

                case ITEM_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; without it, the choice is consumed
                    // and nothing happens.
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                audioCacheService.cancelDownload(item.getUri());
                            }
                        }
                    }
                    break;

                case ITEM_GROUP_STREAM:
                    // Stream and play both call playTrack with the same index.
                    playTrack(trackIndex);
                    break;

                case ITEM_GROUP_PLAY:
                    playTrack(trackIndex);
                    break;

                case ITEM_GROUP_PAUSE: {
                        // Pause and stop apply only when the service plays this playlist and the
                        // chosen row is its current track. The service is prepared and set to
                        // auto-play before the action is sent.
                        boolean current = ((audioService != null) && (playlist != null) &&
                                playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex));

                        if (current && (audioService != null)) {
                            audioService.prepare();
                            audioService.setAutoPlay(true);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case ITEM_GROUP_STOP: {
                        boolean current = ((audioService != null) && (playlist != null) &&
                                playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex));

                        if (current && (audioService != null)) {
                            audioService.prepare();
                            audioService.setAutoPlay(true);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case ITEM_GROUP_REWIND:
                    // For the current track, the service seeks to 0 and the saved position is
                    // cleared. For any other track, only the saved position in the cache service
                    // is set to 0, so its next playTrack starts at the beginning. Without a cache
                    // service, a non-current row isn't rewound and the list isn't redrawn.
                    if ((audioService != null) && (playlist != null)) {
                        boolean current = playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex);
                        boolean rewound = false;

                        if (current) {
                            audioService.prepare();
                            audioService.setAutoPlay(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUri(trackIndex), 0);
                            }
                            rewound = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.putInt(playlist.getUri(trackIndex), 0);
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

                case ITEM_GROUP_DELETE:
                    // Deletes through the bound cache service or, when unbound, by starting it
                    // with the DELETE action. A DELETED broadcast for a URL in this playlist then
                    // shows a toast.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item.getUri());
                            } else {
                                Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this, AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, item.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }

            handled = true;
        }
        return handled;
    }

    /**
     * Sets up the theme and list, restores the bundle, then chooses how the playlist arrives.
     * While the playlist manager is already loading, no request is sent and only the flags and
     * spinner are set up. Otherwise an expandable playlist is requested asynchronously, and a
     * fixed one is built and bound at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // A theme id that is already set is kept; only -1 triggers the lookup.
        if (themeId == -1) {
            themeId = ThemeHelper.getThemeId(this);
        }

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            ThemeHelper.setHomeEnabled(bar, false);
            ThemeHelper.applyActionBarTheme(bar, themeId);
        }

        final ListView selectTrackView = getListView();
        // Long presses on list rows open the menu built in onCreateContextMenu.
        registerForContextMenu(selectTrackView);

        View backgroundFrosting = findViewById(R.id.background_frosting);
        if (backgroundFrosting != null) {
            backgroundFrosting.setBackgroundColor(BG_COLOR);
        }

        boolean restoringTrackInfo = false;
        // Restores the dialog, progress and refresh flags and the status text saved by
        // onSaveInstanceState; the status text is shown straight away.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(INSTANCE_SHOWING_TRACK_INFO);
            trackInfoItem = savedInstanceState.getParcelable(INSTANCE_GETTING_TRACK_INFO);
            // Track info is being shown or fetched.
            restoringTrackInfo = (trackInfoItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(INSTANCE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(INSTANCE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(INSTANCE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(INSTANCE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(INSTANCE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(INSTANCE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(INSTANCE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(INSTANCE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // A spinner requested before the old menu existed carries over, so onCreateOptionsMenu
            // starts it in this instance.
            progressPending = savedInstanceState.getBoolean(INSTANCE_START_PROGRESS_WHEN_ACTION_BAR_READY);
            refreshActionNeeded = savedInstanceState.getBoolean(INSTANCE_NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(INSTANCE_PLAYLIST_IS_EXPANDABLE);
        }
        // Load the saved playlist if it can be expanded, otherwise build it from the resources.
        if (!Podcast6541_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Podcast6541_track_types,
                    R.array.Podcast6541_track_files);
            if (playlistIsExpandable) {
                refreshActionNeeded = true;
                // The reply is a LOADED, NOT_LOADED or ERROR broadcast handled by
                // PlaylistManagerReceiver, which onStart registers after this returns. A
                // NOT_LOADED reply leads to expandPlaylist.
                long maxAgeMillis = (!showingTrackInfo && !restoringTrackInfo) ? NEVER_EXPANSION_MAX_AGE : 0;
                Intent intent = new Intent("com.mivorio.dev232445.app294309.Podcast6541.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Podcast6541_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME",
                        "Podcast6541_playlist.json");
                intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(intent);
            } else {
                // A fixed playlist is built from the four resource arrays and bound immediately,
                // so the list fills before onStart.
                playlist = new PlaylistBuilder(this)
                        .setName("Podcast6541/" + "podcast_playlist_294309_232445_6541")
                        .setResources(this,
                                R.array.Podcast6541_track_files,
                                R.array.Podcast6541_track_titles,
                                R.array.Podcast6541_track_descriptions,
                                R.array.Podcast6541_track_types)
                        .setExpandMode(ExpandMode.MANUAL)
                        .setPlayOrder(getPlayOrder())
                        .setRepeatMode(RepeatMode.OFF)
                        .setItemClass("com.mivorio.dev232445.app294309" + "." + "Podcast6541_Episode")
                        .build();
                bindListAdapter(selectTrackView);
            }
        } else {
            // A fresh start recomputes both flags; a recreated activity keeps the values read from
            // the bundle above.
            if (savedInstanceState == null) {
                playlistIsExpandable = refreshActionNeeded = Playlist.isExpandable(this,
                        R.array.Podcast6541_track_types,
                        R.array.Podcast6541_track_files);
            }
            if (Podcast6541_PlaylistManager.isExpanding(this)) {
                // Show the refresh progress while the playlist is expanding.
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentLayout);
        ActivityTracker.onCreate(this, layout);

        AnalyticsHelper.init(this);
    }

    //create context menu pops up when you press hold object - asks do you want to download or stream
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Item ids store info.position, not the playlist index, because onContextItemSelected adds
        // playlistOffset itself. Without a bound cache service, only the share entry can be added.
        // Downloadable, non-asset items not yet cached get entries chosen by cache state; all
        // other items get entries chosen by playback state.
        super.onCreateContextMenu(menu, view, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = info.position + playlistOffset;

        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.getTitle());
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (audioCacheService != null) {
                    // Covers items not yet in the cache. Loaded files, assets and non-downloadable
                    // items take the else branch.
                    if (item != null && item.isDownloadable() && !item.isAsset()
                            && !audioCacheService.isLoaded(item.getUri())) {
                        boolean avail = false;
                        String url = item.getUri();
                        if (audioCacheService != null) {
                            CacheState state = audioCacheService.getState(url);
                            // Download entries appear only while the cache state is none of
                            // QUEUED, DOWNLOADING, DOWNLOADED and PLAYING. Example: STREAMING
                            // passes, so plain download is offered but download-and-play is left
                            // out below; a null state passes too and offers both.
                            avail = ((state == CacheState.QUEUED) ||
                                    (state == CacheState.DOWNLOADING) ||
                                    (state == CacheState.DOWNLOADED) ||
                                    (state == CacheState.PLAYING)) ? false : true;
                        }

                        if (avail) {
                            if (audioCacheService.getState(item.getUri()) != CacheState.STREAMING) {
                                // Download and play immediately when available.
                                menu.add(ITEM_GROUP_DOWNLOAD_AND_PLAY, info.position, Menu.NONE, R.string.podcast_context_menu_download_and_play);
                            }

                            // Download in the background only.
                            menu.add(ITEM_GROUP_DOWNLOAD, info.position, Menu.NONE, R.string.podcast_context_menu_download);
                        }

                        // Only DOWNLOADING counts as unfinished, so a QUEUED item gets no cancel
                        // entry.
                        if (hasUnfinishedDownload(item)) {
                            // Cancel a download in progress.
                            menu.add(ITEM_GROUP_CANCEL_DOWNLOAD, info.position, Menu.NONE, R.string.podcast_context_menu_cancel_download);
                        }

                        avail = false;
                        url = item.getUri();
                        if (audioCacheService != null) {
                            CacheState state = audioCacheService.getState(url);
                            // Stream is offered unless the state is STREAMING, DOWNLOADING,
                            // DOWNLOADED or PLAYING, so a QUEUED item can still be streamed.
                            avail = ((state == CacheState.STREAMING) ||
                                    (state == CacheState.DOWNLOADING) ||
                                    (state == CacheState.DOWNLOADED)) ||
                                    (state == CacheState.PLAYING) ? false : true;
                        }
                        if (avail) {
                            menu.add(ITEM_GROUP_STREAM, info.position, Menu.NONE, R.string.podcast_context_menu_stream);
                        }

                        // current means the service plays this playlist and this row is its
                        // current track. Pause needs actual playback, while stop also covers a
                        // paused track.
                        boolean current = ((audioService != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                        if (current) {
                            if (audioService.isPlaying()) {
                                menu.add(ITEM_GROUP_PAUSE, info.position, Menu.NONE, R.string.podcast_context_menu_pause);
                            }
                        }

                        if (current && (audioService.isPlaying() || audioService.isPaused())) {
                            menu.add(ITEM_GROUP_STOP, info.position, Menu.NONE, R.string.podcast_context_menu_stop);
                            if (audioService != null) {
                                // Rewind is offered for the current track when the service
                                // position is past 0, and for other tracks when the cache service
                                // holds a saved position above 0.
                                if (audioService.getPosition() > 0) {
                                    menu.add(ITEM_GROUP_REWIND, info.position, Menu.NONE, R.string.podcast_context_menu_rewind);
                                }
                            }
                        } else {
                            if (audioCacheService.getInt(item.getUri()) > 0) {
                                menu.add(ITEM_GROUP_REWIND, info.position, Menu.NONE, R.string.podcast_context_menu_rewind);
                            }
                        }
                    } else {
                        // For these items the choices follow the playlist's state rather than the
                        // service's. Play appears unless this row is current and Playing, pause
                        // while Playing or Preparing, stop unless Stopped, and delete once the
                        // file is in the cache.
                        boolean current = ((audioService != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                        PlaybackState status = playlist.getState();
                        if (!current || (status != PlaybackState.Playing)) {
                            menu.add(ITEM_GROUP_PLAY, info.position, Menu.NONE, R.string.podcast_context_menu_play);
                        }

                        if (current) {
                            if ((status == PlaybackState.Playing) || (status == PlaybackState.Preparing)) {
                                menu.add(ITEM_GROUP_PAUSE, info.position, Menu.NONE, R.string.podcast_context_menu_pause);
                            }

                            if (status != PlaybackState.Stopped) {
                                menu.add(ITEM_GROUP_STOP, info.position, Menu.NONE, R.string.podcast_context_menu_stop);
                            }

                            if (audioService != null) {
                                if (audioService.getPosition() > 0) {
                                    menu.add(ITEM_GROUP_REWIND, info.position, Menu.NONE, R.string.podcast_context_menu_rewind);
                                }
                            }
                        } else {
                            if (audioCacheService.getInt(item.getUri()) > 0) {
                                menu.add(ITEM_GROUP_REWIND, info.position, Menu.NONE, R.string.podcast_context_menu_rewind);
                            }
                        }

                        if (item != null && audioCacheService.isLoaded(item.getUri())) {
                            menu.add(ITEM_GROUP_DELETE, info.position, Menu.NONE, R.string.podcast_context_menu_delete);
                        }
                    }
                }

                // Added for each valid row whenever shareEnabled is set, even without a cache
                // service.
                if (shareEnabled) {
                    menu.add(ITEM_GROUP_SHARE, info.position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    //checks whether the item is being downloaded
    private boolean hasUnfinishedDownload(AudioItem item) {
        // Null items or an unbound cache service give false.
        if ((item != null) && (audioCacheService != null)) {
            CacheState state = audioCacheService.getState(item.getUri());
            return (state == CacheState.DOWNLOADING);
        }
        return false;
    }

    /**
     * The platform's managed dialogs call this once per id and call onPrepareDialog on every
     * showDialog. Construction stays here and the changing content goes there.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_QUERYING_PROVIDER:
                dialog = DialogFactory.create(this);
                break;

            case DIALOG_GETTING_TRACK_INFO:
                {
                    // Indeterminate because the fetch reports no progress; cancelling goes to
                    // PodcastTaskCancelListener.
                    ProgressDialog progress = new ProgressDialog(this);
                    dialog = progress;
                    progress.setMessage(getString(R.string.getting_track_info));
                    progress.setIndeterminate(true);
                    progress.setOnCancelListener(new PodcastTaskCancelListener(this));
                    break;
                }

            case DIALOG_TRACK_INFO:
                {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    // The inflated view is kept in trackInfoView so onPrepareDialog can fill its
                    // fields and onSaveInstanceState can read its scroll position.
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                    dialog = new AlertDialog.Builder(this)
                                    .setTitle(R.string.track_info_dialog_title)
                                    .setView(trackInfoView)
                                    .setPositiveButton(R.string.ok, new PodcastDismissListener2(this))
                                    .setOnCancelListener(new PodcastCancelListener4(this))
                                    .create();
                }
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the menu, configures or removes the share action and keeps a reference to the
     * refresh item only when refreshActionNeeded is set. A spinner requested earlier through
     * showRefreshProgress starts here, because the item didn't exist at the time.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;

        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(com.mivorio.dev232445.app294309.R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider favoriteProvider = (ShareActionProvider) item.getActionProvider();
                // The share intent is built when the menu is created, so it describes what was
                // playing at that moment until the menu is built again.
                favoriteProvider.setHistoryFileName("share_history.xml");
                favoriteProvider.setIntent(buildShareIntent());
            }
        } else {
            menu.removeItem(R.id.share);
        }

        ThemeHelper.applyMenuTheme(inflater, menu, true);

        if (refreshActionNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            // With the refresh item removed, refreshItem has to be null so showRefreshProgress
            // only records the request.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels any track-information fetch with interruption and drops the references to the item,
     * the service and the artwork drawables.
     */
    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        super.onDestroy();
        AudioService oldService = audioService;
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        if (artView != null) {
            artView.setImageDrawable(null);
            artView.setBackgroundDrawable(null);
            artView = null;
        }
    }

    /**
     * Opens the episode screen for the tapped row with its playlist index and the whole playlist.
     * FLAG_ACTIVITY_CLEAR_TOP reuses an episode screen already on the stack and finishes any
     * screens above it. A negative index opens nothing.
     */
    @Override
    protected void onListItemClick(ListView listView, View view, int groupIndex, long id) {
        int trackIndex = groupIndex + playlistOffset;
        if (trackIndex >= 0) {
            Intent intent = new Intent(Podcast6541.this, Podcast6541_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", trackIndex);
            intent.putExtra(EXTRA_PLAYLIST, playlist);
            startActivity(intent);
        }
        super.onListItemClick(listView, view, groupIndex, id);
    }

    /**
     * Handled items return true, and anything else goes to ThemeHelper and then to the superclass.
     * Refresh saves the scroll position first, so the list returns to it when the expanded
     * playlist is rebound.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();
        if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (id == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
            handled = true;
        } else if (id == R.id.refresh) {
            saveListPosition();
            expandPlaylist();
            handled = true;
        } else if (id == R.id.share) {
            startActivity(buildShareIntent());
            handled = true;
        } else if (id == R.id.shuffle_mode_on) {
            PlayOrder order = PlayOrder.SHUFFLE;
        } else if (id == R.id.shuffle_mode_off) {
            PlayOrder order = PlayOrder.SEQUENTIAL;
        } else if (id == R.id.repeat_mode_off) {
            // The repeat items need a playlist and pass no message, so they change the mode
            // silently. Without a playlist, they fall through to ThemeHelper.
            if (playlist != null) {
                final String toastMessage = null;
                setRepeatMode(RepeatMode.OFF, toastMessage);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                final String toastMessage = null;
                setRepeatMode(RepeatMode.ONE_TRACK, toastMessage);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                final String toastMessage = null;
                setRepeatMode(RepeatMode.ALL_TRACKS, toastMessage);
                handled = true;
            }
        }else if (id == R.id.goto_current_track) {
            // Same condition that onPrepareOptionsMenu uses for visibility; a menu that is out of
            // date shows a toast here instead of opening a screen with no current track.
            if ((playlist != null) && (audioService != null)) {
                boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (playingPlaylist && (trackIndex != -1)) {
                    Intent intent = new Intent(Podcast6541.this, Podcast6541_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", trackIndex);
					intent.putExtra(EXTRA_PLAYLIST, playlist);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
            }

            handled = true;
        }

        if (!handled) {
            if (ThemeHelper.handleMenuItem(this, item)) {
                handled = true;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * The scroll position is written on every pause, so the next bindListAdapter call, in this
     * instance or a new one, can restore it.
     */
    @Override
    protected void onPause() {
        ActivityTracker.pauseSession();
        ActivityTracker.onPause(this);

        super.onPause();
        saveListPosition();

        configurationRetained = false;
    }

    /**
     * For the track-information dialog, the fields are filled from the saved strings. The title
     * falls back to no_title, and each other field shows its heading, separator and text only when
     * its string is non-empty; otherwise all three are hidden. For the progress dialog, it starts
     * the information task that matches the item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleTextView = null;
                    titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.no_title));
                        }
                    }

                    TextView artistTextView = null;
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    TextView albumTextView = null;
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    TextView yearTextView = null;
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    TextView shoutcastTextView = null;
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    TextView descriptionTextView = null;
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The saved offset is applied in a posted runnable, which runs after
                            // the scroll view has laid out its new text.
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new ScrollToPositionRunnable5(this, scrollView));
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams use RemoteTrackInfoTask on the URI, assets use MetadataTask on a
            // descriptor opened from the app's assets, and other items use MetadataLoadTask on the
            // URI. Each task reports to a callback holding this activity and the item.
            if (trackInfoItem != null) {
                AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.getTrackType().isLiveStream()) {
                        trackInfoItem = item;
                        StreamInfoCallback8 callback = new StreamInfoCallback8(this, item);
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.getUri());
                    } else {
                        trackInfoItem = item;
                        PodcastInfoCallback callback = new PodcastInfoCallback(this, item);
                        if (item.isAsset()) {
                            boolean objectSet = false;
                            MetadataTask metadataTask = new MetadataTask(callback);
                            trackInfoTask = metadataTask;
                            try {
                                String filename = item.getUri();
                                String folder = playlist.getFolder();
                                // Example: folder audio and file ep1.mp3 give audio/ep1.mp3, while
                                // a null or empty folder leaves ep1.mp3 as it is.
                                String absoluteFilename = (folder == null) || "".equals(folder) ? filename : folder + "/" + filename;
                                AssetFileDescriptor afd = getAssets().openFd(absoluteFilename);
                                metadataTask.execute(afd);
                                objectSet = true;
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                            // If the asset can't be opened, no task runs, the pending item is
                            // cleared and PodcastInfoRunnable is posted for the item.
                            if (!objectSet) {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new PodcastInfoRunnable(this, item));
                                }
                            }
                        } else {
                            MetadataLoadTask loadTask = new MetadataLoadTask(callback);
                            trackInfoTask = loadTask;
                            loadTask.execute(item.getUri());
                        }
                    }
                }
            } else {
                // Without a pending item no task starts, and TrackInfoErrorRunnable3 is posted to
                // the main thread instead.
                if (mainHandler != null) {
                    mainHandler.post(new TrackInfoErrorRunnable3(this));
                }
            }
        }
    }

    /**
     * Runs when the menu is prepared, including after the playlist receiver calls
     * invalidateOptionsMenu, so the item's visibility follows the latest playlist.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            // Only visible when the current track belongs to this playlist.
            if ((playlist != null) && (audioService != null)) {
                boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                item.setVisible(playingPlaylist && (trackIndex != -1));
            } else {
                item.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * ActivityTracker is notified of a restart only for expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            ActivityTracker.onRestart();
        }
    }

    /**
     * Only the list state is taken here, because onCreate already read everything else; onResume
     * applies it.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable(INSTANCE_LIST_STATE);
    }

    /**
     * Applied after onRestoreInstanceState has run and cleared so it is used once.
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

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        configurationRetained = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * The pending item is saved only when non-null, and the scroll offset only while the dialog
     * shows and its view exists; otherwise onCreate reads null and 0. The five text fields, the
     * three flags and the status text are saved every time.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable(INSTANCE_LIST_STATE, listState);

        if (trackInfoItem != null) {
            outState.putParcelable(INSTANCE_GETTING_TRACK_INFO, trackInfoItem);
        }

        outState.putBoolean(INSTANCE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(INSTANCE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(INSTANCE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(INSTANCE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(INSTANCE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(INSTANCE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(INSTANCE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(INSTANCE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(INSTANCE_START_PROGRESS_WHEN_ACTION_BAR_READY, progressPending);
        outState.putBoolean(INSTANCE_NEED_REFRESH_ACTION, refreshActionNeeded);
        outState.putBoolean(INSTANCE_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        outState.putString(INSTANCE_STATUS_TEXT, statusText);
    }

    /**
     * Reapplies the theme, reads the default play mode, binds both services when not already bound
     * or binding, and registers each receiver that isn't registered yet. The null checks pair with
     * onStop, which unregisters the receivers and sets their fields back to null.
     */
    @Override
    protected void onStart() {
        super.onStart();

        ActivityTracker.onStart();

        ActionBar bar = getSupportActionBar();
        ThemeHelper.applyActionBarTheme(bar, themeId);

        sourceType = PodcastPreferences.getDefaultPlayMode(this);

        startAudioService();

        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(intent, audioCacheConnection, BIND_AUTO_CREATE);
        }

        if (audioCacheReceiver == null) {
            // Cache broadcasts: downloads finished or already cached, status changes, deletions,
            // cache loads, cancellations and errors.
            IntentFilter audioCacheIntentFilter = new IntentFilter("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED");
            audioCacheIntentFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheIntentFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheIntentFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED");
            audioCacheIntentFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED");
            audioCacheIntentFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED");
            audioCacheIntentFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR");
            audioCacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver(this);
            if (audioCacheReceiver != null) {
                registerAppReceiver(audioCacheReceiver, audioCacheIntentFilter);
            }
        }

        if (audioServiceReceiver == null) {
            // Audio service broadcasts: state, now-playing text, position, track change and error.
            IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev232445.app294309.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev232445.app294309.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerAppReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (playlistReceiver == null) {
            // Playlist manager replies for this podcast's playlist: loaded, not loaded, saved,
            // expanded and error.
            IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev232445.app294309.Podcast6541.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev232445.app294309.Podcast6541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev232445.app294309.Podcast6541.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.mivorio.dev232445.app294309.Podcast6541.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.mivorio.dev232445.app294309.Podcast6541.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, playlistIntentFilter);
            }
        }
    }

    /**
     * An expandable playlist is saved unless the manager is already saving. The adapter's status
     * source is cleared before the cache service is unbound, so the list stops reading from a
     * service this screen no longer holds. Unbinding and unregistering reset their flags and
     * fields, so onStart binds and registers again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Podcast6541_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheLoadTask != null) {
            cacheLoadTask.cancel(true);
            cacheLoadTask = null;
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

        // Cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        progressBar = null;

        // Also clears progressPending, so no spinner is restored for work whose result broadcast
        // this screen will no longer receive.
        hideRefreshProgress();
        ActivityTracker.onStop();
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService thisService = audioService;
    }

	/**
	 * Static nested receiver that holds the activity explicitly. It redraws rows on status
	 * changes, starts playback for completed downloads that asked for autoplay, reports deletions
	 * of this playlist's files, and starts the cache status task when this podcast's cache file is
	 * loaded.
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
	        final Podcast6541 podcast;

	        public AudioCacheServiceReceiver(Podcast6541 activity) {
	            podcast = activity;
	        }

	        @Override
	        public void onReceive(Context context, Intent intent) {
	            String action = intent.getAction();

	            if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
	                BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
	                if (adapter != null) {
	                    adapter.notifyDataSetChanged();
	                }
	            } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action)) {
	                // See if we are waiting to play the file.
	                String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	                // Autoplay needs a non-empty URL that is in the current playlist, and the
	                // index found by URL becomes the play request's track index. Example: a URL at
	                // index 4 sends PLAY with index 4.
	                if (url != null && url.length() > 0) {
	                    int index = -1;
	                    if (podcast.playlist != null) {
	                        index = podcast.playlist.indexOfUri(url);
	                    }
	                    if (index != -1) {
	                        if (intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false)) {
	                            // A connected service gets the playlist and auto-play before the
	                            // PLAY request. startAudioService then binds the service if no
	                            // binding exists and does nothing if one does.
	                            if (podcast.audioService != null) {
	                                podcast.audioService.setPlaylist(podcast.playlist);
	                                podcast.audioService.prepare();
	                                podcast.audioService.setAutoPlay(true);
	                            }
	                            Intent start = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, podcast, AudioService.class);
	                            start.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", index);
	                            start.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
	                            podcast.startService(start);
	                            podcast.startAudioService();
	                        }
	                    }
	                }
	            } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
	                // Same steps as a finished download, for a file the cache already held.
	                String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	                if (url != null && url.length() > 0) {
	                    int index = -1;
	                    if (podcast.playlist != null) {
	                        index = podcast.playlist.indexOfUri(url);
	                    }
	                    if (index != -1) {
	                        if (intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false)) {
	                            if (podcast.audioService != null) {
	                                podcast.audioService.setPlaylist(podcast.playlist);
	                                podcast.audioService.prepare();
	                                podcast.audioService.setAutoPlay(true);
	                            }

	                            Intent start = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, podcast, AudioService.class);
	                            start.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", index);
	                            start.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
	                            podcast.startService(start);
	                            podcast.startAudioService();
	                        }
	                    }
	                }
	            } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
	                String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	                if (url != null && url.length() > 0) {
	                    if (podcast.playlist != null) {
	                        // Check if item is in playlist.
	                        int index = podcast.playlist.indexOfUri(url);
	                        if (index != -1) {
	                            // The toast appears only for URLs in this playlist; deletions of
	                            // other files are ignored.
	                            Toast.makeText(podcast, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
	                        }
	                    }
	                }
	            } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
	                String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
	                // Only this podcast's cache file triggers the status task and redraw; other
	                // LOADED broadcasts are ignored.
	                if (filename != null && filename.equals("Podcast6541_cache.dat")) {
	                    podcast.startCacheLoadTask();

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
	 * Acts only while the service plays this playlist. State changes redraw the rows, position
	 * changes move the seek bar and time text, and errors put their message in the track title.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
	        final Podcast6541 podcast;

	        public AudioServiceReceiver(Podcast6541 activity) {
	            podcast = activity;
	        }

	        @Override
	        public void onReceive(Context context, Intent intent) {
	            String action = intent.getAction();
	            if (podcast.isPlayingPlaylist()) {
	                if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
	                    final String state = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
	                    int contentType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
	                    BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
	                    if (adapter != null) {
	                        adapter.notifyDataSetChanged();
	                    }
	                } else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
	                    if (podcast.progressBar != null) {
	                        // One millisecond value drives both the seek bar and the formatted
	                        // time text; without a seek bar neither is updated.
	                        int position = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
	                        podcast.progressBar.setProgress(position);
	                        podcast.setTimeCurrentText(FormatUtils.formatDurationMillis(position));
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
	 * LOADED and EXPANDED replace the playlist, restore saved repeat and keep the current play order.
	 * They then sync the service and rebind the list. NOT_LOADED starts an expansion instead.
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver {
	        final Podcast6541 podcast;

	        public PlaylistManagerReceiver(Podcast6541 activity) {
	            podcast = activity;
	        }

	        /**
	         * wasPlaying is computed before the playlist is replaced. It is true when the service
	         * is connected and either has no playlist or holds one matching the old playlist, and
	         * then the service is given the new playlist again after syncing.
	         */
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            String action = intent.getAction();
	            if ("com.mivorio.dev232445.app294309.Podcast6541.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	                boolean wasPlaying = ((podcast.audioService != null) &&
	                        (podcast.audioService.getPlaylist() == null || podcast.audioService.getPlaylist().matches(podcast.playlist)));
	                RepeatMode repeatMode = RepeatMode.valueOf(context.getSharedPreferences(PLAYER_PREFS_FILENAME, Context.MODE_PRIVATE).getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
	                PlayOrder order = podcast.getPlayOrder();
	                Playlist loadedPlaylist = (Playlist) intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");

	                if (loadedPlaylist != null) {
	                    podcast.playlist = loadedPlaylist;
	                    podcast.playlist.setRepeatMode(repeatMode);
	                    podcast.playlist.setPlayOrder(order);
	                    podcast.syncServicePlaylist(podcast.playlist);

	                    podcast.bindListAdapter(podcast.getListView());
	                    // Only the LOADED path saves right away; an expansion request already asks
	                    // the manager to save after expanding.
	                    podcast.savePlaylist();
	                    if (wasPlaying) {
	                        podcast.audioService.setPlaylist(podcast.playlist);
	                        podcast.audioService.prepare();
	                    }
	                    // Rebuilds the options menu so the goto_current_track visibility is
	                    // computed again for the new playlist.
	                    podcast.invalidateOptionsMenu();
	                }
	            } else if ("com.mivorio.dev232445.app294309.Podcast6541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	                podcast.expandPlaylist();
	            } else if ("com.mivorio.dev232445.app294309.Podcast6541.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	                boolean wasPlaying = ((podcast.audioService != null) &&
	                        (podcast.audioService.getPlaylist() == null || podcast.audioService.getPlaylist().matches(podcast.playlist)));
	                RepeatMode repeatMode = RepeatMode.valueOf(context.getSharedPreferences(PLAYER_PREFS_FILENAME, Context.MODE_PRIVATE).getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
	                PlayOrder order = podcast.getPlayOrder();
	                Playlist expandedPlaylist = (Playlist) intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
	                if (expandedPlaylist != null) {
	                    podcast.playlist = expandedPlaylist;
	                    podcast.playlist.setRepeatMode(repeatMode);
	                    podcast.playlist.setPlayOrder(order);
	                    podcast.syncServicePlaylist(podcast.playlist);

	                    podcast.bindListAdapter(podcast.getListView());
	                    if (wasPlaying) {
	                        podcast.audioService.setPlaylist(podcast.playlist);
	                        podcast.audioService.prepare();
	                    }
	                    podcast.invalidateOptionsMenu();
	                }

	                // The spinner is hidden even when the broadcast carries no playlist.
	                podcast.hideRefreshProgress();
	            } else if ("com.mivorio.dev232445.app294309.Podcast6541.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	            } else if ("com.mivorio.dev232445.app294309.Podcast6541.PlaylistManager.broadcast.ERROR".equals(action)) {
	                String statusCode = intent.getStringExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS");
	                if (statusCode != null) {
	                    // LoadState.valueOf throws for a status name it doesn't know. Only
	                    // ERROR_EXPANDING hides the spinner; other error states leave it as it is.
	                    LoadState loadState = LoadState.valueOf(statusCode);
	                    switch (loadState) {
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

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
	 * unregistered in onStop.
	 */
	public static class SetRingtoneReceiver extends BroadcastReceiver {
	        final Podcast6541 podcast;

	        public SetRingtoneReceiver(Podcast6541 activity) {
	            podcast = activity;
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
