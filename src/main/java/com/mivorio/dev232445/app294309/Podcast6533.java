/*
 * Shows a podcast episode list backed by a Playlist, plays tracks through a bound AudioService and
 * downloads them through a bound AudioCacheService. Creating the activity either asks the playlist
 * manager service to load a saved playlist or builds one from resource arrays. Loaded or expanded
 * lists come back by broadcast to PlaylistManagerReceiver, which installs the list, syncs it into
 * the audio service and rebinds the list adapter. onStart binds both services and registers four
 * receivers, and onStop unbinds and unregisters them all. The fields playlist, audioService and
 * cacheService are shared by the activity and its receivers, and any of them may be null when a
 * callback runs.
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
import java.util.Date;
import android.content.BroadcastReceiver;

/**
 * Registered as the click listener for the transport buttons and the repeat indicator; onClick
 * dispatches on the view id, and the list rows are handled separately by onListItemClick and the
 * context menu.
 */
public class Podcast6533 extends SherlockListActivity implements View.OnClickListener {
    /**
     * -1 means the theme is not resolved yet; onCreate fills it from ThemeHelper only while it is
     * still -1, and it feeds the action bar theme and the theme name used as fallback share text.
     */
    int themeIndex = -1;
    /**
     * Track info values are written to the saved-state bundle and read back in onCreate so the
     * track info dialog keeps its content across recreation; onPrepareDialog hides any row whose
     * value is null or empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The metadata lookup started by onPrepareDialog; onDestroy cancels it with interruption, and
     * it is cleared when an asset cannot be opened.
     */
    TrackInfoTask currentTask;
    /**
     * Started by startCacheRefresh after the cache service reports its data file loaded; onStop
     * cancels it and drops the reference.
     */
    PlaylistRefreshTask2 cacheTask;
    
    /**
     * Null until onCreate builds a list or PlaylistManagerReceiver installs a loaded or expanded
     * one, which replaces the whole object rather than editing it.
     */
    Playlist playlist;
    /**
     * Every use checks for null first because the service may not be bound yet, and onDestroy
     * clears it.
     */
    AudioService audioService;
    private PlayMode sourceType = PlayMode.STREAM;
    /**
     * One toast is reused so quick repeat-mode changes replace the shown text instead of queueing
     * a new toast per tap.
     */
    private Toast statusToast = null;

    AudioCacheService cacheService;
    CacheStore playlistListener;
    
    /**
     * audioServiceBinding is set before bindService is called so bindAudioService and playTrack do
     * not bind twice while a connection is pending; onStop resets both flags after unbinding.
     */
    boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * These capability flags gate context menu groups 1 to 3; while false, choosing those groups
     * does nothing.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * shareItemEnabled adds Share to each row's context menu; shareActionEnabled decides whether
     * the options menu keeps its share action provider or removes the item.
     */
    private boolean shareItemEnabled = true;
    private boolean shareActionEnabled = false;
    
    /**
     * These views are looked up by id on first use; onStop and playTrack null some of them so the
     * next call finds the view again.
     */
    TextView timeCurrentText;
    private TextView trackTitleText;
    SeekBar seekBar;
    private ImageView artImage;
    
    /**
     * Kept so the status line survives recreation: onSaveInstanceState stores it and onCreate
     * passes it back to setStatusText.
     */
    private String statusText;
    boolean cacheServiceBound;
    private boolean cacheServiceBinding;

    /**
     * Posts work to the main thread so runnables from onPrepareDialog run after the dialog
     * preparation has returned.
     */
    private final Handler uiHandler = new Handler();
    private ServiceConnection audioConnection = new PlaylistServiceConnection7(this);
    private ServiceConnection cacheConnection = new CacheServiceConnectionPodcast(this);
    private ProgressSpinner callbackWrapper = new ProgressSpinner(new BlinkRunnable2(this));
    Runnable updateRunnable = new ProgressRunnable(this);
    /**
     * Each receiver field is non-null exactly while registered: onStart creates and registers only
     * when null, and onStop unregisters and nulls it, so a second onStart cannot register a
     * receiver twice.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Inflated once when the track info dialog is first created and reused for every later show,
     * since onCreateDialog runs once per managed dialog id.
     */
    private View trackInfoView;

    boolean showingTrackInfo;
    boolean expandOnResume = false;
    /**
     * Set true when the activity hands over its non-configuration instance and reset on every
     * pause.
     */
    private boolean retainingConfig;
    /**
     * List scroll state carried from onRestoreInstanceState to onResume, where it is applied once
     * and cleared.
     */
    private Parcelable listState;
    /**
     * Added to every adapter position to turn it into a playlist index, both when building and
     * when handling context menus and row clicks.
     */
    private int listOffset;

    /**
     * Builds share text for one item: the listening_to string, the title, then an optional
     * parenthesised artist, album and date, then the uri. Example: title "Ep 1", artist "Ann",
     * empty album, a date string, uri u gives "<listening_to> Ep 1 (Ann, <short date>) u". With no
     * title it is "<listening_to> u", and with neither title nor uri, or a null item, it returns
     * an empty string so callers can substitute fallback text.
     */
    private String describeItem(AudioItem item) {
        String desc = "";

        if(item != null) {
            String listeningTo = getString(R.string.listening_to);
            String title = item.getTitle();

            if(title != null && title.length() > 0) {
                desc = listeningTo +
                    " " +
                    title;
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getDate();
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if(hasArtist || hasAlbum || hasYear) {
                    desc += " (";

                    if(hasArtist) {
                        desc += artist;

                        if(hasAlbum) {
                            desc += ", " + album;
                        }

                        if(hasYear) {
                            // The date field holds a date string, which is parsed and shown as an
                            // abbreviated date rather than a bare year.
                            Date yearDate = DateParser.parse(year);
                            desc += ", " + DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if(hasAlbum) {
                        desc += album;

                        if(hasYear) {
                            Date yearDate = DateParser.parse(year);
                            desc += ", " + DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if(hasYear) {
                        Date yearDate = DateParser.parse(year);
                        desc += DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    desc += ")";
                }

                // desc already holds the title here, so a single space always separates the
                // details from the uri.
                if(desc.length() > 0) {
                    desc += " ";
                }

                desc += item.getUri();
            } else {
                String uri = item.getUri();

                if(uri != null && uri.length() > 0) {
                    desc = listeningTo + " " + item.getUri();
                }
            }
        }

        return desc;
    }

    /**
     * Hands one playlist item to SetRingtoneService as a ringtone, notification or alarm sound;
     * the outcome comes back as a broadcast. It needs mounted external storage, an attached
     * playlist, a valid index and a track that is not a live stream, and shows a toast for each
     * unmet condition. soundTypeName throws IllegalArgumentException for any type other than the
     * three RingtoneManager constants, which also reaches the toast branches.
     */
    private void setAsSound(int index, int soundType) {
        String state = Environment.getExternalStorageState();
        
        if(Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            
            if(playlist != null) {
                if(playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                
                if(item != null) {
                    if(item.getTrackType().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        // With no TelephonyManager the device is treated as having a phone radio,
                        // so ringtone requests are still sent; only a reported PHONE_TYPE_NONE
                        // blocks the ringtone type, while notification and alarm sounds are always
                        // allowed.
                        boolean isGsm = true;
                        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                        
                        if(manager != null) {
                            isGsm = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                        }
                        
                        if(isGsm || soundType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The item, the playlist folder and the sound type travel as extras so
                            // the service can locate the file without access to this activity.
                            intent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_TYPE", soundType);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }            

    /**
     * Creates the PlaylistAdapter on first call and afterwards reuses it, swapping in the current
     * playlist; the status source is only replaced when the cache service is bound, since onStop
     * sets it to null. It then restores the scroll position saved by savePosition, so a list
     * rebuilt after loading or expanding reopens where the user left it, defaulting to the top row
     * with offset 0.
     */
    void bindListAdapter(ListView listView) {
        if(listView != null) {
            if(getListAdapter() == null) {
                PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, playlist, cacheService, R.layout.podcast_list_row_podcast6533);
                setListAdapter(playlistAdapter);
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)getListAdapter();
                if(playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                    if(cacheService != null) {
                        playlistAdapter.setStatusSource(cacheService);
                    }
                }
            }
            
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            
            if(prefs != null) {
                int lastPosition = prefs.getInt("listIndex", 0);
                int lastOffset = prefs.getInt("listTop", 0);
                ListView list = getListView();

                // Applied after every rebinding, not only the first, because a loaded or expanded
                // playlist arrives by broadcast well after onCreate.
                list.setSelectionFromTop(lastPosition, lastOffset);
            }
        }
    }
    
    /**
     * Applies the repeat mode to the service and the local playlist and persists its enum name
     * under REPEAT_MODE in the shared preferences file that onClick and PlaylistManagerReceiver
     * read back, so the file name and key must match in all three places. The toast appears only
     * for non-empty text; the options menu passes null to change the mode silently.
     */
    private void setRepeatMode(RepeatMode repeatMode, String statusText) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        
        if(playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
  
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", Context.MODE_PRIVATE);
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        
        if(statusText != null && statusText.length() > 0) {
            if(statusText != null && statusText.length() > 0) {
                if(statusToast == null) {
                    statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                
                if(statusToast != null) {
                    statusToast.setText(statusText);
                    statusToast.show();
                }
            }
        }
    }

    /**
     * Stores the text so onSaveInstanceState can keep it, then shows it in the track_title view,
     * looking the view up again when playTrack or onStop cleared the cached reference.
     */
    void setStatusText(String strResId) {
        statusText = strResId;
        
        if(trackTitleText == null) {
            trackTitleText = (TextView)findViewById(R.id.track_title);
        }
        
        if(trackTitleText != null) {
            trackTitleText.setText(strResId);
        }
    }

    // True if the cache service has a downloaded file for this URI.
    boolean isCachedFileAvailable(String uri) {
        // A non-empty uri is required, and the check is made on disk at the path the cache service
        // maps the uri to.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Makes the index current in the playlist first, then installs the playlist in the service,
     * prepares it with autoplay on and sends the play action with the track index. The item is
     * read from the list adapter, so the adapter must already be set. If the service is not bound
     * yet the same intent is also used to bind it.
     */
    private void playTrack(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }
        
        AudioItem item = (AudioItem)getListAdapter().getItem(index);

        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.prepare();
            audioService.setAutoPlay(true);
            
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            
            playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", index);
            
            if(cacheService != null) {
                // The cache service keeps a resume position per uri; any value of 0 or more is
                // forwarded, so a position reset to 0 by Rewind still sends SEEK_TO 0, while a
                // negative value sends none.
                int seekTo = cacheService.getInt(item.getUri());

                if(seekTo >= 0) {
                    playIntent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", seekTo);
                }
            }
            
            startService(playIntent);
            // Cleared so the next setStatusText call finds the title view again.
            trackTitleText = null;
            
            if(!audioServiceBound) {
                audioServiceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Installs newList in the audio service, carrying over the service's current track and
     * playback state when the service holds a different but matching list object. Without a
     * service list, newList is installed with no state copied; a non-matching list leaves the
     * service untouched.
     */
    void syncPlaylist(Playlist newList) {
        if(audioService != null && newList != null) {
            Playlist realList = audioService.getPlaylist();
            
            if(realList != null) {
                
                // If we're using different lists then we have some syncing to do.
                if(realList != playlist) {
                    // Only the same playlist can be synced.
                    if(!realList.matches(newList)) {
                        return;
                    }

                    // Find the service's current track within the new list.
                    int curIndex = realList.getCurrentIndex();

                    // The service list's current index is trusted only if it still points at the
                    // item the service is playing; otherwise the item is searched in the new list,
                    // first as an item and then by uri. Example: service index 3 but the playing
                    // episode sits at 5 in the reloaded list, so indexOf yields 5 and newList's
                    // current index becomes 5; if both searches miss, curIndex stays -1 and the
                    // current index is not set.
                    if(curIndex == -1 || !AudioItem.isSameItem(realList.getItem(curIndex), audioService.getCurrentItem())) {
                        AudioItem realItem = audioService.getCurrentItem();
                        
                        if(realItem != null) {
                            curIndex = newList.indexOf(realItem);
                            
                            if(curIndex == -1) {
                                curIndex = newList.indexOfUri(realItem.getUri());
                            }
                        } else {
                            curIndex = -1;
                        }
                    }
                    
                    if(newList.isValidIndex(curIndex)) {
                        newList.setCurrentIndex(curIndex);
                    }
                }
                
                // Copied so rows and menus built from the local playlist reflect whether the
                // service is playing, paused or stopped.
                newList.setPlaybackState(audioService.getState());
            }
            
            audioService.setPlaylist(newList);
            audioService.prepare();
        }
    }

    /**
     * Maps a RingtoneManager sound type to its display string for toast messages.
     */
    private String soundTypeName(int type) {
        String name = "";
        
        switch(type) {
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
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        
        return name;
    }

    /**
     * Builds an empty list with the same name, expand mode, play order, repeat mode and item class
     * as the one built in onCreate and sends it, with the resource array ids, to the playlist
     * manager to be expanded and saved to the JSON file. The spinner shown here is hidden by
     * PlaylistManagerReceiver on PLAYLIST_EXPANDED or an ERROR_EXPANDING status. If the builder
     * yields null, a toast is shown and the existing playlist is rebound instead.
     */
    final void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev232445.app294309.Podcast6533.PlaylistManager.action.EXPAND", null, this, Podcast6533_PlaylistManager.class);
        Playlist tmpList = new PlaylistBuilder(this)
                .setName("Podcast6533/podcast_playlist_294309_232445_6533")
                .setExpandMode(ExpandMode.MANUAL)
                .setPlayOrder(playOrder())
                .setRepeatMode(RepeatMode.OFF)
                .setItemClass("com.mivorio.dev232445.app294309.Podcast6533_Episode")
                .build();
        
        if(tmpList != null) {
            expandIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST", tmpList);
            expandIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast6533_track_files);
            expandIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast6533_track_titles);
            expandIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast6533_track_descriptions);
            expandIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast6533_track_types);
            expandIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", "Podcast6533_playlist.json");
            expandIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(expandIntent);
            showRefreshProgress();
        } else {
            Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
            bindListAdapter(getListView());
        }
    }
    
    /**
     * Supplies the play order for every list built here and for lists installed by
     * PlaylistManagerReceiver.
     */
    final PlayOrder playOrder() {
        PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        
        if(playOrder == null) {
            if(playlist != null) {
                playOrder = playlist.getPlayOrder();
            } else if(audioService != null) {
                playOrder = audioService.getPlayOrder();
            } else {
                playOrder = PlayOrder.SEQUENTIAL;
            }
        }
        
        return playOrder;
    }

    /**
     * Saves the first visible row and its top pixel offset to the activity's private preferences,
     * plus the playback state and current track when a playlist exists. Example: row 7 scrolled 20
     * pixels above the top stores listIndex 7 and listTop -20; an empty list stores offset 0.
     * Called on every pause and before a refresh so bindListAdapter can restore the position.
     */
    private void savePosition() {
        int index = getListView().getFirstVisiblePosition();
        View topView = getListView().getChildAt(0);
        int offset = topView == null ? 0 : topView.getTop();
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        
        if(pref != null) {
            SharedPreferences.Editor prefsEditor = pref.edit();
            
            if(prefsEditor != null) {
                prefsEditor.putInt("listIndex", index);
                prefsEditor.putInt("listTop", offset);
                
                if(playlist != null) {
                    PlaybackState state = playlist.getState();
    
                    // getState is used without a null check, so the playlist is expected to always
                    // report a state.
                    prefsEditor.putString("playerState", state.name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                
                prefsEditor.commit();
            }
        }
    }

    /**
     * Looks up the time_current view on first use and ignores the call while the layout has no
     * such view.
     */
    void setTimeCurrentText(String text) {
        if(timeCurrentText == null) {
            timeCurrentText = (TextView)findViewById(R.id.time_current);
        }
        
        if(timeCurrentText != null) {
            timeCurrentText.setText(text);
        }
    }

    /**
     * Decides whether prev, next and service broadcasts apply to this screen: only when the
     * service is bound and holds a list matching this one.
     */
    final boolean isPlayingPlaylist() {
        // Is the audio service playing this playlist?
        return audioService != null && 
            playlist != null && 
            playlist.matches(audioService.getPlaylist());
    }
    
    /**
     * Chooses share text in priority order: the active service's now-playing text, unless it is
     * the no_track string, followed by the current item's uri; otherwise a description of the
     * playlist's current item; otherwise the listening_to string and the theme name. Example:
     * service active with now-playing "Ep 2" and item uri u gives "<listening_to> Ep 2 u"; if the
     * text equals no_track the message is just u.
     */
    private Intent buildShareIntent() {
        String message = "";
        
        if(audioService != null && audioService.isActive()) {
            String title = audioService.getNowPlayingText();
            
            if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                message = getString(R.string.listening_to) + " " + title;
            }
            
            AudioItem item = audioService.getCurrentItem();
            
            if(item != null) {
                if(message.length() > 0) {
                    message += " ";
                }
                
                message += item.getUri();
            }
        } else if(playlist != null && playlist.getCurrentIndex() != -1) {
            message = describeItem(playlist.getCurrentItem());
        }
        
        if(message.length() == 0) {
            String theme = ThemeHelper.getThemeName(this, themeIndex);
            
            message = getString(R.string.listening_to) + " " + theme;
        }
        
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        
        return shareIntent;
    }

    /**
     * refreshInProgress records that the spinner was requested before the options menu existed;
     * onCreateOptionsMenu applies it once refreshItem is found, and it is saved under
     * StartProgressWhenActionReady. needRefreshAction decides whether the refresh item stays in
     * the menu.
     */
    private MenuItem refreshItem;
    private boolean refreshInProgress;
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    
    /**
     * If the refresh item exists, the spinner is shown at once; otherwise the request is deferred
     * through refreshInProgress until onCreateOptionsMenu runs.
     */
    private void showRefreshProgress() {
        if(refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Clears both the visible spinner and any deferred request, so a later menu creation does not
     * show a stale spinner.
     */
    final void hideRefreshProgress() {
        if(refreshItem != null) {
            refreshItem.setActionView(null);
        }
        
        refreshInProgress = false;
    }

    /**
     * Creates a fresh task on each call, replacing the field, so onStop cancels only the most
     * recent one.
     */
    void startCacheRefresh() {
        cacheTask = new PlaylistRefreshTask2(this);
        
        if(cacheTask != null) {
            cacheTask.execute();
        }
    }

    /**
     * Asks the playlist manager to write the current playlist to the JSON file; the PLAYLIST_SAVED
     * reply does not trigger any action in PlaylistManagerReceiver.
     */
    final void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev232445.app294309.Podcast6533.PlaylistManager.action.SAVE", null, this, Podcast6533_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", "Podcast6533_playlist.json");
        saveIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST", playlist);
        startService(saveIntent);
    }
    
    /**
     * Binds with the service's START action; the flags stop a second bind while one is bound or
     * pending, and BIND_AUTO_CREATE creates the service if it is not running.
     */
    final void bindAudioService() {
        if(!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent audioIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.START", null, this, AudioService.class);
            
            audioIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // The tracker is told before super.onBackPressed finishes the activity.
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Play resumes the playlist's current index, or 0 without a playlist; pause and stop just send
     * the service's actions. Prev and next go to the service only when it is playing this list;
     * otherwise only the local current index moves and the rows are redrawn to show the new
     * selection, with no sound.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int vid = view.getId();
            
            if(vid == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.prepare();
                    
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                }
            } else if(vid == R.id.pause) {
                if(audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if(vid == R.id.stop) {
                if(audioService != null) {
                    Intent offIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(offIntent);
                }
            } else if(vid == R.id.prev) {
                if(isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if(playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(vid == R.id.next) {
                if(isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if(playlist != null) {
                    playlist.advance(ExpandMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(vid == R.id.indicator_shuffle_box) {
                if(playOrder() == PlayOrder.SEQUENTIAL) {
                    PlayOrder playOrder = PlayOrder.SHUFFLE;
                } else {
                    PlayOrder playOrder = PlayOrder.SEQUENTIAL;
                }
            } else if(vid == R.id.indicator_repeat_box) {
                // The cycle starts from the persisted mode, not the playlist's; valueOf throws
                // IllegalArgumentException if the stored string is not a RepeatMode name. Example:
                // stored ONE_TRACK becomes ALL_TRACKS with the toast "Repeating all songs."
                RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
                switch(repeatMode) {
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
     * onCreateContextMenu adds each entry with the action as its group id and the row position as
     * its item id, so here the item id plus listOffset gives the playlist index. Example:
     * long-pressing row 4 with offset 0 and choosing Download arrives as group 12, item 4, so pos
     * is 4. An item id of -1, or an unknown group, is passed to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean retVal = true;
        boolean needsSave = false;
        int itemNumber = item.getItemId();

        if(itemNumber != -1) {
            int pos = itemNumber + listOffset;
            int itemId = item.getGroupId();

            switch(itemId) {
            case 1:
                if(canSetRingtone)
                    setAsSound(pos, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if(canSetNotification)
                    setAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if(canSetAlarm)
                    setAsSound(pos, RingtoneManager.TYPE_ALARM);
                break;

            // Shares the chosen row's description rather than the now-playing track, falling back
            // to the theme name when the item yields no text.
            case 4: {
                    if(shareItemEnabled) {
                        Intent intent = null;

                        if(playlist != null) {
                            AudioItem itemSelected = playlist.getItem(pos);

                            if(itemSelected != null) {
                                String message = describeItem(itemSelected);
                                
                                if(message.length() == 0) {
                                    String theme = ThemeHelper.getThemeName(this, themeIndex);
                                    
                                    message = getString(R.string.listening_to) + " " + theme;
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(intent != null) {
                            startActivity(intent);
                        }
                    }
                }

                break;

            // Stores the item and shows the progress dialog; onPrepareDialog for that dialog
            // starts the actual metadata lookup using pendingItem.
            case 6: {
                    if(playlist != null) {
                        AudioItem itemSelected = playlist.getItem(pos);

                        if(itemSelected != null) {
                            itemSelected.getTrackType().isLiveStream();
                            pendingItem = itemSelected;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }

                break;

            // Download and play: downloadable, non-live items only. The bound service is called
            // directly; otherwise the request goes by intent with AUTOPLAY true, and
            // AudioCacheServiceReceiver starts playback when the download broadcast carries that
            // flag.
            case 11: {
                    AudioItem itemSelected = null;

                    if(playlist != null) {
                        itemSelected = playlist.getItem(pos);

                        if(itemSelected != null && itemSelected.isDownloadable() && !itemSelected.getTrackType().isLiveStream()) {
                            if(cacheService != null) {
                                cacheService.download(itemSelected.getUri(), false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", itemSelected.getUri());
                                downloadIntent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                        }
                    }
                }

                break;

            // Same as group 11 but without autoplay, so the file is only cached.
            case 12: {
                    AudioItem itemSelected = null;

                    if(playlist != null) {
                        itemSelected = playlist.getItem(pos);

                        if(itemSelected != null && itemSelected.isDownloadable() && !itemSelected.getTrackType().isLiveStream()) {
                            if(cacheService != null) {
                                cacheService.download(itemSelected.getUri(), false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", itemSelected.getUri());
                                downloadIntent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }

                break;

            // Cancelling needs the bound cache service; unlike downloading, there is no intent
            // fallback when it is unbound.
            case 13: {
                    AudioItem itemSelected = null;

                    if(playlist != null && cacheService != null) {
                        itemSelected = playlist.getItem(pos);

                        if(itemSelected != null) {
                            cacheService.cancelDownload(itemSelected.getUri());
                        }
                    }
                }

                break;

            // Stream and Play both start the track through playTrack, which also forwards any
            // stored resume position.
            case 14:
                playTrack(pos);
                break;

            case 15:
                playTrack(pos);
                break;
                
            // Pause acts only when the service holds this list and the chosen row is its current
            // track, so a stale menu cannot pause a different track.
            case 16: {
                if(audioService != null && playlist != null) {
                    boolean sameList = playlist.matches(audioService.getPlaylist());
                    boolean sameTrack = playlist.isCurrentIndex(pos);
                    
                    if(sameList && sameTrack) {
                        audioService.prepare();
                        audioService.setAutoPlay(true);
                        
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
            }
                break;

            case 17: {
                if(audioService != null && playlist != null) {
                    boolean sameList = playlist.matches(audioService.getPlaylist());
                    boolean sameTrack = playlist.isCurrentIndex(pos);
                    
                    if(sameList && sameTrack) {
                        audioService.prepare();
                        audioService.setAutoPlay(true);
                        
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
            }
                break;

            // On the current track the service seeks to 0 and the stored resume position is reset;
            // on any other track only the stored position is reset, so its next playTrack sends
            // SEEK_TO 0. Either way the rows are redrawn so the resume indicator updates.
            case 18: {
                if(audioService != null && playlist != null) {
                    boolean sameList = playlist.matches(audioService.getPlaylist());
                    boolean sameTrack = playlist.isCurrentIndex(pos);
                    
                    if(sameList && sameTrack) {
                        audioService.prepare();
                        audioService.setAutoPlay(true);
                        audioService.seekTo(0);
                        if(cacheService != null) {
                            cacheService.putInt(playlist.getUri(pos), 0);
                        }
                        needsSave = true;
                    } else if(cacheService != null) {
                        cacheService.putInt(playlist.getUri(pos), 0);
                        needsSave = true;
                    }
                    
                    if(needsSave) {
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
    
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
                break;

            // Deletes the cached file, directly through the bound service or by a DELETE intent;
            // the DELETED broadcast then shows a toast if the uri belongs to this list.
            case 19: {
                    AudioItem itemSelected = null;

                    if(playlist != null) {
                        itemSelected = playlist.getItem(pos);

                        if(itemSelected != null) {
                            if(cacheService != null) {
                                cacheService.deleteItem(itemSelected.getUri());
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this, AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", itemSelected.getUri());
                                startService(deleteIntent);
                            }
                        }
                    }
                }

                break;

            default:
                retVal = super.onContextItemSelected(item);
                break;
            }
        } else {
            retVal = super.onContextItemSelected(item);
        }

        return retVal;
    }

    /**
     * Restores saved state, then obtains a playlist. If the manager is not already loading, an
     * expandable list is requested from the manager by LOAD, while a fixed list is built straight
     * from the resource arrays and bound. If a load is already running, for example after
     * rotation, no second request is sent; the expandable flags are recomputed only on a fresh
     * start, and the spinner is shown again if an expansion is in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean gettingInfo = false;

        setContentView(R.layout.audio_list);
        
        // Resolved only while unset, so the lookup happens once per instance.
        if(themeIndex == -1) {
            themeIndex = ThemeHelper.getThemeId(this);
        }

        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null) {
            ThemeHelper.setHomeEnabled(actionBar, false);
            ThemeHelper.applyActionBarTheme(actionBar, themeIndex);
        }

        final ListView listView = getListView();

        registerForContextMenu(listView);
        View frosting = findViewById(R.id.background_frosting);
        
        if(frosting != null) {
            frosting.setBackgroundColor(0x7f333333);
        }
        
        // A pending lookup or an open info dialog counts as getting info, which later forces the
        // playlist load to use a maximum age of 0.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            gettingInfo = showingTrackInfo;
            
            if(pendingItem != null) {
                gettingInfo = true;
            }
            
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            
            if(statusText != null) {
                setStatusText(statusText);
            }

            // These flags are restored before the options menu exists, so a saved pending spinner
            // is reapplied when the menu is created.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // While the manager is loading, its PLAYLIST_LOADED broadcast will deliver the list, so
        // this instance waits for it instead of building its own.
        if(!Podcast6533_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast6533_track_types, R.array.Podcast6533_track_files);
            
            if(playlistExpandable) {
                needRefreshAction = true;

                Intent loadIntent = new Intent("com.mivorio.dev232445.app294309.Podcast6533.PlaylistManager.action.LOAD", null, this, Podcast6533_PlaylistManager.class);
                long maxAge = 86400000;   // 24 hours, in milliseconds
                
                // With the info dialog involved, 0 is passed as the maximum age instead of the
                // default.
                if(showingTrackInfo || gettingInfo) {
                    maxAge = 0;
                }

                loadIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", "Podcast6533_playlist.json");
                loadIntent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // A fixed list is built in place, so no broadcast round trip is needed before the
                // adapter is bound.
                playlist = new PlaylistBuilder(this)
                    .setName("Podcast6533/podcast_playlist_294309_232445_6533")
                    .setResources(
                        this,
                        R.array.Podcast6533_track_files,
                                R.array.Podcast6533_track_titles,
                                R.array.Podcast6533_track_descriptions,
                        R.array.Podcast6533_track_types)
                    .setExpandMode(ExpandMode.MANUAL)
                    .setPlayOrder(playOrder())
                    .setRepeatMode(RepeatMode.OFF)
                    .setItemClass("com.mivorio.dev232445.app294309.Podcast6533_Episode")
                    .build();
                bindListAdapter(listView);
            }
        } else {
            if(savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Podcast6533_track_types,
                            R.array.Podcast6533_track_files);
            }
            
            if(Podcast6533_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys control the music stream while this screen is visible, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityTracker.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));

        AnalyticsHelper.init(this);
    }

    /**
     * Builds the row's menu from its cache and playback state. Remote downloadable items not yet
     * in the cache get download, cancel, stream, pause, stop and rewind entries; other items get
     * play, pause, stop, rewind and delete. An index outside the playlist adds nothing, and
     * without a bound cache service only Share is added. Entries carry info.position as their id,
     * not itemIndex, because onContextItemSelected adds listOffset itself.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        
        int itemIndex = info.position + listOffset;
        
        if(playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            
            if(item != null) {
                menu.setHeaderTitle(item.getTitle());
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            if(cacheService != null) {
                if(item != null && item.isDownloadable() && !item.isLocalFile() && !cacheService.isLoaded(item.getUri())) {
                    String uri = item.getUri();
                    boolean okToDownload = false;
    
                    if(cacheService != null) {
                        CacheState cacheState = cacheService.getState(uri);
                        
                        // Downloading is offered only when the uri is not queued, downloading,
                        // downloaded or playing; Download and play is also hidden while the uri is
                        // streaming.
                        okToDownload = (cacheState != CacheState.QUEUED &&
                                cacheState != CacheState.DOWNLOADING &&
                                cacheState != CacheState.DOWNLOADED &&
                                cacheState != CacheState.PLAYING);
                    }
    
                    if(okToDownload) {
                        if(cacheService.getState(item.getUri()) != CacheState.STREAMING) {
                            menu.add(11, info.position, ContextMenu.NONE, R.string.podcast_context_menu_download_and_play);
                        }
    
                        menu.add(12, info.position, ContextMenu.NONE, R.string.podcast_context_menu_download);
                    }
    
                    // Cancel download only shows when we're actually downloading.
                    boolean okToCancel = false;
                    
                    if(cacheService != null) {
                        okToCancel = cacheService.getState(item.getUri()) == CacheState.DOWNLOADING;
                    }
                    
                    if(okToCancel) {
                        menu.add(13, info.position, ContextMenu.NONE, R.string.podcast_context_menu_cancel_download);
                    }
    
                    // Streaming works if it hasn't already been downloaded,
                    // and if we're not already playing it.
                    boolean okToStream = false;
    
                    if(cacheService != null) {
                        CacheState cacheState = cacheService.getState(item.getUri());
                        
                        // Streaming is offered when the uri is not already streaming, downloading,
                        // downloaded or playing.
                        okToStream = (cacheState != CacheState.STREAMING &&
                                cacheState != CacheState.DOWNLOADING &&
                                cacheState != CacheState.DOWNLOADED &&
                                cacheState != CacheState.PLAYING);
                    }
    
                    if(okToStream) {
                        menu.add(14, info.position, ContextMenu.NONE, R.string.podcast_context_menu_stream);
                    }
    
                    // We can pause if we're actively playing this item of our list.
                    boolean okToPause = (audioService != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemIndex));
    
                    // okToPause only says the service's current track is this row; the actual
                    // playing state decides between pause and stop.
                    if(okToPause && audioService.isPlaying()) {
                        menu.add(16, info.position, ContextMenu.NONE, R.string.podcast_context_menu_pause);
                    }
    
                    // We can stop if we're playing, or if we're paused on this item.
                    if(okToPause && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, info.position, ContextMenu.NONE, R.string.podcast_context_menu_stop);
                        
                        // Rewind appears for the current track only when the service position is
                        // past 0, and for other tracks when a stored resume position above 0
                        // exists.
                        if(audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, info.position, ContextMenu.NONE, R.string.podcast_context_menu_rewind);
                        }
                    } else if(cacheService.getInt(item.getUri()) > 0) {
                        menu.add(18, info.position, ContextMenu.NONE, R.string.podcast_context_menu_rewind);
                    }
                } else {
                    // We can play if we're not already playing this track.
                    boolean okToPlay = (audioService != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemIndex));
                    PlaybackState state = playlist.getState();
    
                    if(!okToPlay || !(state == PlaybackState.Playing)) {
                        menu.add(15, info.position, ContextMenu.NONE, R.string.podcast_context_menu_play);
                    }
    
                    if(okToPlay) {
                        // Pause is offered while playing or still preparing, and Stop in any state
                        // but Stopped.
                        if(state == PlaybackState.Playing || state == PlaybackState.Preparing) {
                            menu.add(16, info.position, ContextMenu.NONE, R.string.podcast_context_menu_pause);
                        }
        
                        if(state != PlaybackState.Stopped) {
                            menu.add(17, info.position, ContextMenu.NONE, R.string.podcast_context_menu_stop);
                        }
        
                        if(audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, info.position, ContextMenu.NONE, R.string.podcast_context_menu_rewind);
                        }
                    } else if(cacheService.getInt(item.getUri()) > 0) {
                        menu.add(18, info.position, ContextMenu.NONE, R.string.podcast_context_menu_rewind);
                    }

                    // Delete appears only for items whose file is loaded in the cache.
                    if(item != null && cacheService.isLoaded(item.getUri())) {
                        menu.add(19, info.position, ContextMenu.NONE, R.string.podcast_context_menu_delete);
                    }
                }
            }
            
            if(shareItemEnabled) {
                menu.add(4, info.position, ContextMenu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    private static final int DIALOG_ABOUT = 0;
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * The item whose metadata is being fetched; it survives recreation as the GettingTrackInfo
     * parcelable and is read by onPrepareDialog.
     */
    AudioItem pendingItem;
    /**
     * Vertical scroll of the track info dialog, saved in onSaveInstanceState and reapplied when
     * the description is shown.
     */
    int trackInfoScrollY;

    /**
     * Managed dialogs are created once per id and reused; content that changes per show is filled
     * in onPrepareDialog, not here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
            case DIALOG_ABOUT:
                dialog = DialogFactory.create(this);
                break;
            
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(R.string.ok, new DialogClickListener(this))
                    .setOnCancelListener(new DismissListener(this))
                    .create();
            }

            break;

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new CancelListener(this));
            }

            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Keeps the share action provider only when shareActionEnabled, with a fresh share intent. The
     * refresh item is kept and remembered only when needRefreshAction; refreshItem must be
     * assigned before showRefreshProgress so that a deferred spinner request is applied to it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if(shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            // Attach the share history and the share intent.
            if(shareItem != null) {
                ShareActionProvider actionProvider = (ShareActionProvider)shareItem.getActionProvider();
                actionProvider.setHistoryFileName("share_history.xml");

                actionProvider.setIntent(buildShareIntent());
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Apply the current theme to the menu.
        ThemeHelper.applyMenuTheme(inflater, menu, true);
        
        if(needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            
            if(refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
         
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels any running metadata lookup and drops references to the service and artwork;
     * unbinding and unregistering already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        super.onDestroy();
        AudioService service = audioService;

        if(currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        
        pendingItem = null;

        audioService = null;

        if(artImage != null) {
            artImage.setImageDrawable(null);
            artImage.setBackgroundDrawable(null);
            artImage = null;
        }
    }
    
    /**
     * Opens the episode screen for the clicked row with its playlist index and the playlist
     * itself; FLAG_ACTIVITY_CLEAR_TOP reuses an episode screen already in the task and closes
     * those above it.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) 
    {
        int index = listOffset + position;
        if(index >= 0)
        {
            Intent ai = new Intent(this, Podcast6533_Episode.class);
            ai.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ai.putExtra("TRACK_INDEX", index);
            ai.putExtra("PLAYLIST", (Parcelable)playlist);
            startActivity(ai);
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Refresh saves the scroll position before expanding so bindListAdapter can restore it when
     * the expanded list arrives. Repeat items count as handled only when a playlist exists, and
     * anything unhandled is offered to ThemeHelper and then to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        
        switch(item.getItemId()) {
            case R.id.preferences:
                Intent prefsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefsIntent);
                handled = true;
                break;
                
            case R.id.stop:
                if(audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.refresh:
                savePosition();
                expandPlaylist();
                handled = true;
                break;
                
            case R.id.share:
                startActivity(buildShareIntent());
                handled = true;
                break;
                
            case R.id.shuffle_mode_on: {
                PlayOrder playOrder = PlayOrder.SHUFFLE;
            }
                break;

            case R.id.shuffle_mode_off: {
                PlayOrder playOrder = PlayOrder.SEQUENTIAL;
            }
                break;
                
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
                
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
                
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
                
            case R.id.goto_current_track: {
                handled = true;
                
                // Uses the same condition as onPrepareOptionsMenu, so the toast appears only if
                // state changed after the menu was prepared.
                if(playlist != null && audioService != null) {
                    boolean isSameList = playlist.matches(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    
                    if(isSameList && currentIndex != -1) {
                        Intent ai = new Intent(this, Podcast6533_Episode.class);
                        ai.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        ai.putExtra("TRACK_INDEX", currentIndex);
                        ai.putExtra("PLAYLIST", (Parcelable)playlist);
                        startActivity(ai);
                    } else {
                        Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
                }
            }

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
        // Saving on every pause keeps the scroll position and player state current even if the
        // process is ended while in the background.
        savePosition();

        retainingConfig = false;
    }

    /**
     * For the track info dialog, each optional row shows its heading, divider and text only when
     * its value is non-empty, and the title falls back to no_title. For the progress dialog, the
     * metadata lookup for pendingItem starts here, so it runs each time the dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case DIALOG_TRACK_INFO:
                if(showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if(titleText != null) {
                        if(trackTitle != null && trackTitle.length() > 0) {
                            titleText.setText(trackTitle);
                        } else {
                            titleText.setText(getString(R.string.no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if(trackArtist != null && trackArtist.length() > 0) {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if(artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if(artistText != null) {
                            artistText.setText(trackArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if(artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if(artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if(trackAlbum != null && trackAlbum.length() > 0) {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if(albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if(albumText != null) {
                            albumText.setText(trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if(albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if(albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if(trackYear != null && trackYear.length() > 0) {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if(yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if(yearText != null) {
                            yearText.setText(trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if(yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if(yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if(trackShoutcast != null && trackShoutcast.length() > 0) {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if(shoutcastText != null) {
                            shoutcastText.setText(trackShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if(shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    
                    if(trackDescription != null && trackDescription.length() > 0) {
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if(descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            
                            if(scrollView != null) {
                                // Posting defers the scroll until the dialog has laid out the new
                                // description text.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if(descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
                
            case DIALOG_GETTING_TRACK_INFO:
                if(pendingItem != null) {
                    // Live streams are queried remotely by uri; other items are read from an app
                    // asset file descriptor or loaded from their uri.
                    if(pendingItem.getTrackType().isLiveStream()) {
                        AudioItem tmpItem = pendingItem;
                        pendingItem = tmpItem;

                        StreamInfoCallbackImpl callback = new StreamInfoCallbackImpl(this, tmpItem);
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        currentTask = remoteTask;
                        remoteTask.execute(tmpItem.getUri());
                    } else {
                        AudioItem tmpItem = pendingItem;
                        pendingItem = tmpItem;
                        
                        TrackInfoCallbackImpl callback = new TrackInfoCallbackImpl(this, tmpItem);
                        
                        if(tmpItem.isAsset()) {
                            MetadataTask metadataTask = new MetadataTask(callback);
                            currentTask = metadataTask;
                            try {
                                String name = tmpItem.getUri();
                                // An asset path is the playlist folder plus the item uri when a
                                // folder is set. Example: folder "audio" and uri "ep1.mp3" open
                                // "audio/ep1.mp3"; an empty folder opens "ep1.mp3" as is.
                                String folder = playlist.getFolder();
                                
                                if(folder != null && !"".equals(folder)) {
                                    name = folder + "/" + name;
                                }
                                
                                metadataTask.execute(getAssets().openFd(name));
                            } catch(IOException e) {
                                // When the asset cannot be opened, the task and pending item are
                                // cleared and InfoUpdateRunnable is posted for the item.
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if(uiHandler != null) {
                                    uiHandler.post(new InfoUpdateRunnable(this, tmpItem));
                                }
                            }
                        } else {
                            MetadataLoadTask loadTask = new MetadataLoadTask(callback);
                            currentTask = loadTask;
                            loadTask.execute(tmpItem.getUri());
                        }
                    }
                } else {
                    // Without a pending item there is nothing to look up, and ToastRunnable is
                    // posted instead.
                    if(uiHandler != null) {
                        uiHandler.post(new ToastRunnable(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Go to current track is visible only when the service holds a matching list and that list has
     * a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);

        if(gotoCurrentTrack != null) {
            boolean isSameList = false;
            int currentIndex = -1;
            
            if(playlist != null && audioService != null) {
                isSameList = playlist.matches(audioService.getPlaylist());
                currentIndex = playlist.getCurrentIndex();
                gotoCurrentTrack.setVisible(isSameList && currentIndex != -1);
            } else {
                gotoCurrentTrack.setVisible(false);
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if(playlistExpandable) {
            ActivityTracker.onRestart();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        if(listState != null) {
            // Applied here, once the list view exists, then cleared so later resumes do not jump
            // back to an old position.
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        
        ActivityTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainNonConfigurationInstance();
    }

    /**
     * The keys written here must match those read in onCreate and onRestoreInstanceState. The
     * dialog scroll position is refreshed only while the info dialog is showing; otherwise the
     * last known value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if(pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services if not already bound or binding, then registers receivers
     * for cache, playback, ringtone and playlist-manager broadcasts. Each filter lists the exact
     * actions its receiver compares against, so a new broadcast action must be added both here and
     * in the receiver.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onStart();
        
        ActionBar actionBar = getSupportActionBar();
        ThemeHelper.applyActionBarTheme(actionBar, themeIndex);
        // The default play mode is reread on every start, so a change made in PodcastPreferences
        // takes effect on return.
        sourceType = PodcastPreferences.getDefaultPlayMode(this);
        bindAudioService();
        if(!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent cacheIntent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if(cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver(this);
            if(cacheReceiver != null) {
                registerReceiver(cacheReceiver, filter);
            }
        }
        
        if(audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev232445.app294309.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver(this);
            if(audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        
        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev232445.app294309.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver(this);
            if(ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.Podcast6533.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev232445.app294309.Podcast6533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev232445.app294309.Podcast6533.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev232445.app294309.Podcast6533.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev232445.app294309.Podcast6533.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver(this);
            if(playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache
     * refresh, unbinds both services and unregisters every receiver, resetting the binding flags
     * so onStart binds again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(playlistExpandable && !Podcast6533_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
        if(audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        
        PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
        if(adapter != null) {
            // The adapter's status source is cleared before the cache service is unbound, so the
            // adapter holds no reference to it while unbound.
            adapter.setStatusSource((CacheStore)null);
        }
        
        if(cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }

        if(cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if(audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if(playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        trackTitleText = null;
        seekBar = null;
        // Clears the spinner and any deferred request, so a restart shows no spinner unless
        // onCreate finds an expansion still running.
        hideRefreshProgress();
        ActivityTracker.onStop();
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }

	/**
	 * STATUS_CHANGE redraws the rows. DOWNLOADED and ALREADY_IN_CACHE start playback when the uri
	 * is in this playlist and the broadcast carries AUTOPLAY true. DELETED shows a toast for uris
	 * in this list, and LOADED for the named cache file starts a cache refresh and redraws.
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
	    final Podcast6533 podcast;

	    public AudioCacheServiceReceiver(Podcast6533 podcast) {
	        super();
	        this.podcast = podcast;
	    }

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
	            BaseAdapter adapter = (BaseAdapter)this.podcast.getListAdapter();
	            if(adapter != null) {
	                adapter.notifyDataSetChanged();
	            }
	        } else if(!"com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
	            if("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
	                String downloadedUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	                if(downloadedUri != null && downloadedUri.length() > 0 && this.podcast.playlist != null && this.podcast.playlist.indexOfUri(downloadedUri) != -1) {
	                    Toast.makeText(this.podcast, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
	                }
	            } else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
	                String fileName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
	                if(fileName != null && fileName.equals("Podcast6533_cache.dat")) {
	                    this.podcast.startCacheRefresh();
	                    BaseAdapter adapter = (BaseAdapter)this.podcast.getListAdapter();
	                    if(adapter != null) {
	                        adapter.notifyDataSetChanged();
	                    }
	                }
	            } else if(!"com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action) && "com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {
	            }
	        } else {
	            String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	            if(fromUri != null && fromUri.length() > 0) {
	                // indexOfUri gives -1 for uris not in this list, which skips autoplay.
	                int downloadIndex = this.podcast.playlist != null ? this.podcast.playlist.indexOfUri(fromUri) : -1;
	                if(downloadIndex != -1 && intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false)) {
	                    if(this.podcast.audioService != null) {
	                        this.podcast.audioService.setPlaylist(this.podcast.playlist);
	                        this.podcast.audioService.prepare();
	                        this.podcast.audioService.setAutoPlay(true);
	                    }
	                    // The play action string is spelled out rather than asked of the service,
	                    // so playback starts even when the service is not bound; bindAudioService
	                    // afterwards reconnects this screen.
	                    Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this.podcast, AudioService.class);
	                    playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", downloadIndex);
	                    playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
	                    this.podcast.startService(playIntent);
	                    this.podcast.bindAudioService();
	                }
	            }
	        }
	    }
	}

	/**
	 * Every broadcast is ignored unless the service is playing this playlist, so events from
	 * another list never change this screen. STATE_CHANGED redraws the rows, POSITION_CHANGED
	 * moves the seek bar and time text, and ERROR shows the message as status text.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
	    final Podcast6533 podcast;

	    public AudioServiceReceiver(Podcast6533 podcast) {
	        super();
	        this.podcast = podcast;
	    }

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if(this.podcast.isPlayingPlaylist()) {
	            if("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
	                intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
	                intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
	                BaseAdapter adapter = (BaseAdapter)this.podcast.getListAdapter();
	                if(adapter != null) {
	                    adapter.notifyDataSetChanged();
	                }
	            } else if("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
	                if(this.podcast.seekBar != null) {
	                    int newPosition = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
	                    this.podcast.seekBar.setProgress(newPosition);
	                    // The position is formatted as a duration in milliseconds; the update is
	                    // skipped entirely while no seek bar is attached.
	                    this.podcast.setTimeCurrentText(FormatUtils.formatDurationMillis(newPosition));
	                }
	            } else if("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	            } else if(!"com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
	                String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
	                if(errorMessage != null) {
	                    this.podcast.setStatusText(errorMessage);
	                }
	            }
	        }
	    }
	}

	/**
	 * PLAYLIST_LOADED and PLAYLIST_EXPANDED install the delivered list with the persisted repeat
	 * mode and current play order, sync it into the service, rebind the adapter and refresh the
	 * menu. PLAYLIST_NOT_LOADED falls back to expanding from resources, and an ERROR with status
	 * ERROR_EXPANDING hides the spinner.
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver {
	    final Podcast6533 podcast;

	    public PlaylistManagerReceiver(Podcast6533 podcast) {
	        super();
	        this.podcast = podcast;
	    }

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        boolean replaceService = false;
	        String action = intent.getAction();
	        Playlist newList;
	        if("com.mivorio.dev232445.app294309.Podcast6533.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	            // The service is compared with the old playlist before it is replaced; it takes
	            // the new list only if it had none or was playing this one, so another screen's
	            // playback is left alone.
	            if(this.podcast.audioService != null && (this.podcast.audioService.getPlaylist() == null || this.podcast.audioService.getPlaylist().matches(this.podcast.playlist))) {
	                replaceService = true;
	            }
	            RepeatMode mode = RepeatMode.valueOf(context.getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
	            PlayOrder playOrder = this.podcast.playOrder();
	            newList = (Playlist)intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
	            if(newList != null) {
	                this.podcast.playlist = newList;
	                this.podcast.playlist.setRepeatMode(mode);
	                this.podcast.playlist.setPlayOrder(playOrder);
	                this.podcast.syncPlaylist(this.podcast.playlist);
	                this.podcast.bindListAdapter(this.podcast.getListView());
	                // A loaded list is saved back at once; an expanded list is not, since the
	                // expand request already asked the manager to save after expanding.
	                this.podcast.savePlaylist();
	                if(replaceService) {
	                    this.podcast.audioService.setPlaylist(this.podcast.playlist);
	                    this.podcast.audioService.prepare();
	                }
	                this.podcast.invalidateOptionsMenu();
	            }
	        } else if("com.mivorio.dev232445.app294309.Podcast6533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	            this.podcast.expandPlaylist();
	        } else if("com.mivorio.dev232445.app294309.Podcast6533.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	            if(this.podcast.audioService != null && (this.podcast.audioService.getPlaylist() == null || this.podcast.audioService.getPlaylist().matches(this.podcast.playlist))) {
	                replaceService = true;
	            }
	            RepeatMode mode = RepeatMode.valueOf(context.getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
	            PlayOrder playOrder = this.podcast.playOrder();
	            newList = (Playlist)intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
	            if(newList != null) {
	                this.podcast.playlist = newList;
	                this.podcast.playlist.setRepeatMode(mode);
	                this.podcast.playlist.setPlayOrder(playOrder);
	                this.podcast.syncPlaylist(this.podcast.playlist);
	                this.podcast.bindListAdapter(this.podcast.getListView());
	                if(replaceService) {
	                    this.podcast.audioService.setPlaylist(this.podcast.playlist);
	                    this.podcast.audioService.prepare();
	                }
	                this.podcast.invalidateOptionsMenu();
	            }
	            // Hidden even when no list was delivered, so a failed expansion never leaves the
	            // spinner running.
	            this.podcast.hideRefreshProgress();
	        } else if(!"com.mivorio.dev232445.app294309.Podcast6533.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev232445.app294309.Podcast6533.PlaylistManager.broadcast.ERROR".equals(action)) {
	            String errorCode = intent.getStringExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS");
	            if(errorCode != null) {
	                // valueOf throws IllegalArgumentException for a status string that is not a
	                // LoadState name.
	                LoadState loadState = LoadState.valueOf(errorCode);
	                switch(loadState) {
	                    case ERROR_EXPANDING: {
	                        this.podcast.hideRefreshProgress();
	                    }
	                    break;

	                default:
	                    break;
	                }
	            }
	        }
	    }
	}

	public static class SetRingtoneReceiver extends BroadcastReceiver {
	    final Podcast6533 podcast;

	    public SetRingtoneReceiver(Podcast6533 podcast) {
	        super();
	        this.podcast = podcast;
	    }

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if(!"com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_SET".equals(action) && "com.mivorio.dev232445.app294309.SetRingtoneService.ERROR".equals(action)) {
	        }
	    }
	}
}
