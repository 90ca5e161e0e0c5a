/*
 * Shows one episode of a playlist and lets the user play, stream, download, delete or rewind it,
 * backed by a bound AudioService for playback and a bound AudioCacheService for cached files,
 * saved positions and per-URI cache states. The playlist and trackIndex fields pick the shown
 * episode, and loadTrack fills the views from them and then syncs status, seek bar, menus and
 * buttons with whatever the services report. onStart reads the playlist, binds both services,
 * registers three broadcast receivers and refreshes the seek bar; onStop saves the cache, unbinds,
 * unregisters and clears the service references, so most methods check for a null service. The
 * nested receivers call back into package-visible members to update the screen, and they act only
 * on broadcasts whose URI equals getCurrentUri(). Playback starts by sending PLAY intents through
 * startAudioService; download, delete and save requests go to the cache service directly, or as
 * intents when it is not bound.
 */
package com.mivorio.dev232445.app294309;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.Date;
import android.content.BroadcastReceiver;

/**
 * Activity for a single episode; both service references may be null at any time, notably before a
 * connection completes and after onStop clears them, so each use is guarded.
 */
public class Podcast6530_Episode extends SherlockActivity {

    /**
     * Context menu item ids that onCreateContextMenu adds and onContextItemSelected switches on;
     * they must stay distinct for the switch to compile.
     */
    private static final int CONTEXT_STREAM = 14;
    private static final int CONTEXT_PLAY = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_REWIND = 18;
    private static final int CONTEXT_DELETE = 19;
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;

    /**
     * Theme index looked up in onCreate while still -1; a value below 0 makes the action bar fall
     * back to the app name.
     */
    int podcastIndex = -1;
    /**
     * Shown playlist, read from the PLAYLIST intent extra in onStart when null and replaced by
     * onNewIntent when a new intent carries one.
     */
    Playlist playlist;
    /**
     * -1 until loadTrack succeeds; loadTrack assigns it only after the item lookup returns
     * non-null, and it is saved and restored under the "Track" key.
     */
    int trackIndex = -1;

    /**
     * Private and only initialised here, so onCreateOptionsMenu takes the branch that removes the
     * share item.
     */
    private boolean shareEnabled = false;

    /**
     * Mode used by the CONTEXT_PLAY menu item; replaced in onStart from
     * PodcastPreferences.getDefaultPlayMode.
     */
    PlayMode playMode = PlayMode.STREAM;

    /**
     * Bound service references and their flags; the Binding flags mark a bindService call in
     * flight so a second onStart does not bind again, and onStop resets both flags and the
     * reference together.
     */
    AudioService audioService;
    AudioCacheService cacheService;
    boolean audioBound;
    boolean cacheBound;
    private boolean audioBinding;
    private boolean cacheBinding;

    /**
     * Used by AudioCacheServiceReceiver to post a delayed runnable after a delete broadcast.
     */
    final Handler handler = new Handler();
    SeekBar seekBar;
    TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageView frostingImage;
    boolean playStateChanged;
    /**
     * Each receiver is non-null exactly while registered: created and registered in onStart,
     * unregistered and set to null in onStop.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Cached from onCreateOptionsMenu; null until the options menu exists, so the visibility
     * updaters skip them until then.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Play and pause click handlers; updatePlayPauseButtons puts one of them on the buttons area
     * depending on the play state.
     */
    private ActionClickListener2 playClickListener = new ActionClickListener2(this);
    private PlayClickListener5 pauseClickListener = new PlayClickListener5(this);

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Download progress bar, looked up lazily by the receivers the first time a download broadcast
     * for this track arrives.
     */
    ProgressBar downloadProgress;

    /**
     * Connection callbacks built with this activity; passed to bindService in onStart and
     * startAudioService and to unbindService in onStop.
     */
    private ServiceConnection audioConnection = new AudioServiceConnection6(this);
    private ServiceConnection cacheConnection = new AudioCacheServiceConnection2(this);

    /**
     * Indicator driven by a BlinkRunnable; started and stopped only through startProgressIndicator
     * and stopProgressIndicator.
     */
    private ProgressSpinner progressIndicator = new ProgressSpinner(new BlinkRunnable(this));


    /**
     * Lazy lookup; onStop clears the field, so the first call after a restart finds the view
     * again. Callers test the return value and then use the seekBar field directly.
     */
    final SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);

        return seekBar;
    }

    /**
     * Prefers the cache's own state and falls back to defaultState only when that state is NONE or
     * no cache service is bound. Example: while playing, a cache state of DOWNLOADED is shown as
     * DOWNLOADED, whereas NONE is shown as PLAYING.
     */
    final CacheState resolveStatus(String uri, CacheState defaultState) {

        CacheState state = cacheService != null ? cacheService.getState(uri) : CacheState.NONE;
        if (state == CacheState.NONE)
            return defaultState;
        else
            return state;
    }


    /**
     * Fills every view for the item at index, then syncs status, seek bar, menus and buttons with
     * the services. With no playlist or no item at that index it returns before touching anything,
     * leaving trackIndex as it was.
     */
    void loadTrack(int index) {
        // Load a track.

        if (playlist == null)
            return;

        AudioItem ai = playlist.getItem(index);
        if (ai == null)
            return;

        // Track found.
        trackIndex = index;

        String description = ai.getTitle();
        String extendedText = ai.getDescription();

        // The date shows as a relative span from now at minute resolution; if DateParser cannot
        // parse it, the raw string is shown instead, and an absent or empty date hides the view.
        String dateStr = "";
        if (ai.getDate() != null && ai.getDate().length() > 0) {
            Date date = DateParser.parse(ai.getDate());

            Date now = new Date();
            if (date != null)
                dateStr = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE)
                    .toString();
            else
                dateStr = ai.getDate();
        }

        // Starts empty and is not reassigned below, so the artist block takes the branch that
        // hides the heading, divider and text.
        String artist = "";

        // Every lookup tolerates a layout that lacks the view, so each setText or setVisibility
        // call is guarded.
        TextView textView = (TextView)findViewById(R.id.title_text);
        if (textView != null) textView.setText(description);

        textView = (TextView)findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // The position is shown 1-based: trackIndex 2 in a 10-item playlist fills the x_of_y
            // string with 3 and 10.
            String across = getString(R.string.x_of_y, Integer.valueOf(trackIndex + 1), Integer.valueOf(playlist.size()));
            if (textView != null) {
                textView.setText(across);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (textView != null) textView.setVisibility(View.GONE);
        }

        textView = (TextView)findViewById(R.id.date_text);
        if (dateStr != null && dateStr.length() > 0) {
            if (textView != null) {
                textView.setText(dateStr);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (textView != null) textView.setVisibility(View.GONE);
        }

        textView = (TextView)findViewById(R.id.description_text);
        if (textView != null) {
            // A null description shows the no_description string; an empty one is shown as it is.
            if (extendedText != null)
                textView.setText(extendedText);
            else
                textView.setText(getString(R.string.no_description));
        }

        TextView heading = (TextView)findViewById(R.id.artist_heading);
        View divider = (View)findViewById(R.id.artist_line);
        TextView content = (TextView)findViewById(R.id.artist_text);
        if (artist != null && artist.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (divider != null) divider.setVisibility(View.VISIBLE);
            if (content != null) { 
                content.setText(artist);
                content.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (divider != null) divider.setVisibility(View.GONE);
            if (content != null) content.setVisibility(View.GONE);
        }

        String uri = ai.getUri();
        // Does nothing when the cache service is not bound, leaving the previous status text.
        updateStatus(uri);

        // A zero duration leaves the total-time text and the seek bar max from the previous track.
        // The duration is multiplied by 1000 to match the millisecond positions formatted with
        // formatDurationMillis elsewhere, so 90 gives a max of 90000.
        if (ai.getDuration() > 0) {
            // Total time.
            String totalTimeStr = FormatUtils.formatDuration(ai.getDuration());
            setTotalTime(totalTimeStr);

            int duration = ai.getDuration();
            if (getSeekBar() != null)
                seekBar.setMax(duration * 1000);
        }
        // Runs after setMax, so the saved position is checked against this track's range rather
        // than being clamped to the previous max.
        updateDownloadProgress(uri);

        updateOptionsMenu();
        updateMenuVisibility();

        // Follows the same per-state branches as AudioServiceReceiver's STATE_CHANGED handler, so
        // a freshly loaded track matches what a broadcast would have shown.
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());
            
            PlaybackState playState = audioService.getState();
            if (playState == PlaybackState.Playing) {
                refreshSeekBar();

                startProgressIndicator();

                setStatus(resolveStatus(getCurrentUri(), CacheState.PLAYING));
            }
            else if (playState == PlaybackState.Paused) {
                stopProgressIndicator();

                setStatus(CacheState.PAUSED);
            }
            else if (playState == PlaybackState.Stopped) {
                resetSeekBar();

                startProgressIndicator();

                setStatus(resolveStatus(getCurrentUri(), CacheState.STOPPED));
            }
            else if (playState == PlaybackState.Preparing) {
                // In Preparing, "buffering" appears only for a downloadable item that the cache
                // has not loaded; without a cache service the status text is left unchanged.
                startProgressIndicator();

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable()) {
                        // Streaming audio.
                        boolean cached = cacheService != null ? cacheService.isLoaded(item.getUri()) : false;
                        if (!cached) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }

        String screenName = "Podcast (" + ThemeHelper.getThemeName(this, podcastIndex) + ")";
    }


    /**
     * Starting before binding keeps the service running after onStop unbinds. When already bound
     * no new connection callback will come, so the seek bar is refreshed right away.
     */
    void startAudioService(Intent i) {
        // Start and attempt to bind to the service.

        startService(i);

        if (!audioBound) {
            // We are not currently bound to service, attempt to bind.
            audioBinding = true;
            // Marks a bind in flight so onStart does not issue a second one before the connection
            // arrives.
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            // We are already bound.
            refreshSeekBar();
        }
    }


    /**
     * Adds the item only when its id is not already in the menu, so each id appears at most once.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int resId) {

        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, resId);
        }
    }


    /**
     * STOPPED and READY clear the text, while every other state shows its own label; the view is
     * looked up lazily because onStop clears the field.
     */
    void setStatus(CacheState state) {
        // Set the status text from the cache state.

        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);

        if (statusText != null) {
            if (state == CacheState.STOPPED || state == CacheState.READY)
                statusText.setText("");
            else
                statusText.setText(state.getLabel(this));
        }
    }


    /**
     * Does nothing without a playlist or with an invalid trackIndex. Local files and assets play
     * at once; remote, non-live, downloadable items play from cache, stream in STREAM mode, or
     * start a download otherwise. Live streams and non-downloadable remote items reach no branch
     * and nothing happens after the service is prepared.
     */
    void startPlayback(PlayMode mode) {
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        // Hands the playlist to the bound service and turns on auto play before the PLAY intent
        // arrives.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.prepare();
            audioService.setAutoPlay(true);
        }

        AudioItem ai = playlist.getItem(trackIndex);
        if (ai == null)
            return;

        // The PLAY intent carries the track index, player type 2 (the only type
        // AudioServiceReceiver accepts) and the seek bar position; that position is also saved
        // under the URI so it survives in the cache.
        if (ai.isLocalFile() || ai.isAsset()) {
            Intent i = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
            i.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
            // Zero when the seek bar is missing, so playback then starts from the beginning.
            int playPosition = getSeekProgress();
            i.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", playPosition);

            if (cacheService != null)
                cacheService.putInt(ai.getUri(), playPosition);
            setStatus(CacheState.PLAYING);

            startAudioService(i);
        }
        else if (!ai.getTrackType().isLiveStream() && ai.isDownloadable()) {
            // Remote file.
            if (cacheService != null) {
                boolean cached = cacheService.isLoaded(ai.getUri());
                if (cached) {
                    // Already cached.
                    Intent i = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
                    i.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
                    i.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
                    int playPosition = getSeekProgress();
                    i.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", playPosition);

                    cacheService.putInt(ai.getUri(), playPosition);
                    // A cached file that the service is already streaming for this URI is labelled
                    // STREAMING; otherwise it is labelled PLAYING.
                    boolean playing = audioService != null ? isCurrentFile(audioService.getCurrentItem().getUri()) &&
                        audioService.isStreaming() : false;
                    if (playing)
                        setStatus(CacheState.STREAMING);
                    else
                        setStatus(CacheState.PLAYING);

                    startAudioService(i);
                }
                else if (mode == PlayMode.STREAM) {
                    // Stream media.
                    Intent i = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
                    i.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
                    i.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
                    int playPosition = getSeekProgress();
                    i.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", playPosition);

                    cacheService.putInt(ai.getUri(), playPosition);

                    // The reverse of the cached case: PLAYING only if the service already plays
                    // this file from cache, otherwise STREAMING.
                    boolean playing = audioService != null ? isCurrentFile(audioService.getCurrentItem().getUri()) &&
                        audioService.isPlayingFromCache() : false;
                    if (playing)
                        setStatus(CacheState.PLAYING);
                    else
                        setStatus(CacheState.STREAMING);

                    startAudioService(i);
                }
                else if (canDownload(ai.getUri())) {
                    // Download the file.
                    String fromFile = ai.getUri();
                    if (fromFile != null && fromFile.length() > 0) {

                        if (StorageUtils.isExternalStorageAvailable()) {
                            // Start downloading.
                            cacheService.putInt(ai.getUri(), getSeekProgress());
                            // Same arguments as the download-and-play context item, so the
                            // finished download is played; a false return only shows a toast.
                            if (!cacheService.download(fromFile, false, true)) {
                                Toast.makeText(this, "Error: unable start download.", Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, "Error: external storage not available (no SD card).", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else {
                // Remote playback needs the cache service even in stream mode, so without it only
                // a toast is shown.
                Toast.makeText(this, "Error: unable to access cache.", Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Shows exactly one of play and pause and points the buttons area at the matching listener.
     * Example: playing true hides play, shows pause, and makes a tap on the area pause.
     */
    void updatePlayPauseButtons(boolean playing) {

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null)
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);

        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }


    /**
     * True for any state other than QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, including
     * CANCELLED and ERROR, so a failed or cancelled download is offered again; false without a
     * cache service.
     */
    private boolean canDownload(String uri) {
        // Determine if the file can be downloaded.

        if (cacheService == null)
            return false;

        CacheState state = cacheService.getState(uri);
        return state != CacheState.QUEUED && state != CacheState.DOWNLOADING
                && state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
    }


    /**
     * Checks only that the service holds a matching playlist, not which track of it is playing.
     */
    private boolean isServicePlayingPlaylist() {
        // Is service playing this playlist?

        return (audioService != null &&
                playlist != null && playlist.matches(audioService.getPlaylist()));
    }


    /**
     * False without a cache service, so the cancel options stay hidden then.
     */
    private boolean isQueuedOrDownloading(String uri) {
        // Determine if the file is queued or downloading.

        if (cacheService == null)
            return false;

        CacheState state = cacheService.getState(uri);
        return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
    }


    /**
     * Adds to isServicePlayingPlaylist the check that the service's track index equals the shown
     * one.
     */
    private boolean isCurrentTrackActive() {

        return (audioService != null &&
                playlist != null && playlist.matches(audioService.getPlaylist()) &&
                audioService.getTrackIndex() == trackIndex);
    }


    /**
     * Null and empty URIs never match, so getCurrentUri's empty fallback cannot make an unrelated
     * broadcast count as this track.
     */
    final boolean isCurrentFile(String uri) {

        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }


    /**
     * Acts only when the shown track is the one the service is on; it records PAUSED in the cache
     * before sending the PAUSE intent, so the stored state is already PAUSED when the service
     * handles it.
     */
    final void pausePlayback() {
        // Pause the audio service.

        boolean isSelected = audioService != null ?
            playlist != null && playlist.matches(audioService.getPlaylist()) &&
            audioService.getTrackIndex() == trackIndex : false;
        if (audioService != null && isSelected) {
            if (cacheService != null)
                cacheService.putState(getCurrentUri(), CacheState.PAUSED);

            Intent i = new Intent("com.mivorio.dev232445.app294309.audio.action.PAUSE", null, this, AudioService.class);
            startService(i);
        }
    }


    /**
     * Sets free text directly, bypassing the STOPPED and READY blanking in setStatus.
     */
    final void setStatusText(String status) {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);

        if (statusText != null) statusText.setText(status);
    }


    private int getSeekProgress() {

        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }


    /**
     * Does nothing when the cache service is not bound.
     */
    final void updateStatus(String uri) {

        if (cacheService != null)
            setStatus(cacheService.getState(uri));
    }


    /**
     * Returns an empty string when there is no playlist or no item at trackIndex; the receivers
     * compare broadcast URIs against this value.
     */
    final String getCurrentUri() {

        AudioItem ai = playlist != null ? playlist.getItem(trackIndex) : null;
        if (ai != null)
            return ai.getUri();
        else
            return "";
    }


    /**
     * Moves the seek bar to the saved position of uri, in milliseconds. A saved value of 0 or less
     * resets the bar to the start.
     */
    final void updateDownloadProgress(String uri) {

        // Without a cache service the seek bar is left exactly as it is.
        if (cacheService == null)
            return;

        int progress = cacheService.getInt(uri);
        if (progress > 0 && getSeekBar() != null) {
            seekBar.setProgress(progress);
            setCurrentTime(FormatUtils.formatDurationMillis(progress));
        } else {
            resetSeekBar();
        }
    }


    /**
     * Shows "go to current track" when the service plays this playlist and the playlist's current
     * index differs from the shown track; the menu is invalidated only when visibility actually
     * changes.
     */
    final void updateOptionsMenu() {

        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();

            boolean visible2 = audioService != null && trackIndex != -1 && isServicePlayingPlaylist() &&
                    (playlist == null || playlist.getCurrentIndex() != trackIndex);

            if (visible != visible2) {
                gotoTrackItem.setVisible(visible2);
                invalidateOptionsMenu();
            }
        }
    }


    private void setTotalTime(String time) {

        if (totalTimeText == null)
            totalTimeText = (TextView)findViewById(R.id.time_total);

        if (totalTimeText != null)
            totalTimeText.setText(time);
    }


    /**
     * Download shows for a downloadable item that is not loaded and that canDownload allows;
     * cancel for an unloaded item in DOWNLOADING; delete for a downloadable item that is loaded.
     * Example: not loaded and DOWNLOADING gives download hidden, cancel shown, delete hidden. The
     * menu is invalidated once, only if something changed.
     */
    final void updateMenuVisibility() {

        boolean changed = false;

        // Without both a cache service and a playlist, all three items are hidden.
        if (cacheService != null && playlist != null) {

            String uri = getCurrentUri();
            AudioItem ai = playlist != null ? playlist.getItem(trackIndex) : null;
            boolean podcastFormat = ai != null ? ai.isDownloadable() : false;
            podcastFormat = podcastFormat && !cacheService.isLoaded(uri);

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean visible2 = podcastFormat && canDownload(uri);
                if (visible != visible2) {
                    downloadItem.setVisible(visible2);
                    changed = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                
                boolean active = cacheService != null ? cacheService.getState(uri) == CacheState.DOWNLOADING : false;

                boolean visible2 = podcastFormat && active;
                if (visible != visible2) {
                    cancelDownloadItem.setVisible(visible2);
                    changed = true;
                }
            }

            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean visible2 = ai != null && ai.isDownloadable() && cacheService.isLoaded(getCurrentUri());
                if (visible != visible2) {
                    deleteItem.setVisible(visible2);
                    changed = true;
                }
            }
        }
        else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        }

        if (changed)
            invalidateOptionsMenu();
    }


    final void setCurrentTime(String time) {

        if (currentTimeText == null)
            currentTimeText = (TextView)findViewById(R.id.time_current);

        if (currentTimeText != null)
            currentTimeText.setText(time);
    }


    /**
     * Leaves the max untouched; only the position and the "0:00" text are reset.
     */
    final void resetSeekBar() {

        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTime("0:00");
    }


    /**
     * Always looks the bar up again instead of using getSeekBar. It uses the service's live
     * position when the service is prepared on this playlist and track, and the cache's saved
     * position otherwise; it returns early when either the bar or the service is missing.
     */
    final void refreshSeekBar() {
        // Show the current play position.

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null)
            return;

        boolean currentPlaylist = playlist != null ? playlist.matches(audioService.getPlaylist()) : false;
        boolean currentTrack = currentPlaylist && audioService.getTrackIndex() == trackIndex;

        if (audioService.isPrepared() && currentTrack) {
            // Current track in the player.
            int max = audioService.getDuration();
            seekBar.setMax(max);

            int progress = audioService.getPosition();
            if (progress > 0) {
                seekBar.setProgress(progress);
                setCurrentTime(FormatUtils.formatDurationMillis(progress));
            }
            else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
            }


            // Total time.
            int totalTime = audioService != null ? audioService.getDuration() : 0;
            if (totalTime > 0)
                setTotalTime(FormatUtils.formatDurationMillis(totalTime));
            else
                setTotalTime("0:00");

            // Schedules progressUpdater one second later, only while the service is playing.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
        else {
            // Saved position from the cache.
            AudioItem ai = playlist != null ? playlist.getItem(trackIndex) : null;
            if (cacheService != null && ai != null) {
                int progress = cacheService.getInt(ai.getUri());
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTime(FormatUtils.formatDurationMillis(progress));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            else {
                // Without a cache service or an item only the position is zeroed; the time text
                // keeps its previous value.
                seekBar.setProgress(0);
            }
        }

        // A new listener is installed on every refresh, replacing the previous one.
        seekBar.setOnSeekBarChangeListener(new ProgressSeekBarListener(this));

        // Shows pause only when the service is playing the shown track, not merely some track.
        updatePlayPauseButtons(audioService.isPlaying() && currentTrack);
    }


    final void stopProgressIndicator() {

        if (progressIndicator != null)
            progressIndicator.stop();
    }


    /**
     * Starts only after currentTimeText has been looked up, which setCurrentTime does; before that
     * the call does nothing.
     */
    final void startProgressIndicator() {

        if (progressIndicator != null && currentTimeText != null) {
            progressIndicator.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Posted by refreshSeekBar one second after a refresh while playing.
     */
    Runnable progressUpdater = new ProgressUpdateRunnable2(this);


    @Override
    public void onBackPressed() {
        // Reports to ActivityTracker before finishing the activity.
        ActivityTracker.onBackPressed(this);
        finish();
    }


    /**
     * Every id handled here returns true, and any other id goes to the superclass. Delete and both
     * download items fall back to intents for AudioCacheService when the service is not bound.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {

        switch(item.getItemId()) {
        case CONTEXT_STREAM:
            // Stream.
            startPlayback(PlayMode.STREAM);
            break;
        case CONTEXT_PLAY:
            // Play with the default mode.
            startPlayback(playMode);
            // Uses the preference-driven playMode, unlike the stream item, which forces STREAM.
            break;
        case CONTEXT_PAUSE:
            // Pause.
            if (isCurrentTrackActive()) {
                // The active-track check is repeated inside pausePlayback, so a pause only reaches
                // the service for the shown track.
                pausePlayback();
            }
            break;
        case CONTEXT_STOP:
            // Stop the playlist.
            if (isServicePlayingPlaylist()) {
                Intent i = new Intent("com.mivorio.dev232445.app294309.audio.action.STOP", null, this, AudioService.class);
                startService(i);
            }
            break;
        case CONTEXT_REWIND:
            if (isServicePlayingPlaylist()) {
                // Resets the saved position of the playlist's current item, which can differ from
                // the shown track; the seek bar is reset only when the shown track is the active
                // one.
                audioService.seekTo(0);

                // Reset the saved position.
                if (cacheService != null && playlist != null) {
                    AudioItem ai = playlist.getCurrentItem();
                    if (ai != null)
                        cacheService.putInt(ai.getUri(), 0);
                }

                if (getSeekBar() != null && isCurrentTrackActive()) {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            break;
        case CONTEXT_DELETE:
            // Delete the item.
            if (cacheService != null) {
                cacheService.deleteItem(getCurrentUri());
            }
            else {
                Intent i = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this, AudioCacheService.class);
                i.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentUri());
                startService(i);
            }
            break;
        // The two download items differ only in the autoplay flag: false here, true for
        // download-and-play, in both the direct call and the intent extra.
        case CONTEXT_DOWNLOAD:
            // Download the file.
            if (cacheService != null) {
                cacheService.download(getCurrentUri(), false, false);
            }
            else {
                Intent i = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                i.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentUri());
                i.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
                startService(i);
            }
            break;
        case CONTEXT_DOWNLOAD_AND_PLAY:
            // Download the file.
            if (cacheService != null) {
                cacheService.download(getCurrentUri(), false, true);
            }
            else {
                Intent i = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                i.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentUri());
                i.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", true);
                startService(i);
            }
            break;
        case CONTEXT_CANCEL_DOWNLOAD:
            // Cancel download.
            if (cacheService != null) {
                cacheService.cancelDownload(getCurrentUri());
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }


    /**
     * Registers the play, pause and buttons views for the context menu, so a long press opens the
     * menu built in onCreateContextMenu. It also resolves the theme index and sets the action bar
     * title.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_episode_podcast6530);

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        if (podcastIndex == -1)
            podcastIndex = ThemeHelper.getThemeIndex(this, "com.mivorio.dev232445.app294309.Podcast6530");

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ThemeHelper.setHomeEnabled(actionBar, true);
            if (podcastIndex >= 0)
                ThemeHelper.setTitle(actionBar, ThemeHelper.getThemeName(this, podcastIndex));
            else
                ThemeHelper.setTitle(actionBar, getString(R.string.app_name));
        }

        // Set the color.
        View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null) {
            // Tints the frosting background with a fixed translucent color.
            frostingView.setBackgroundColor(0x7F333333);
        }

        if (savedInstanceState != null) {
            // Restores the saved track index; onStart loads that index once the playlist has been
            // read from the intent.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null) {
                if (trackIndex != -1) {
                    loadTrack(trackIndex);
                }
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent i = getIntent();
            if (i != null) {
                int playIndex = i.getIntExtra("TRACK_INDEX", -1);
                playlist = i.getParcelableExtra("PLAYLIST");
                // Without a TRACK_INDEX extra this passes -1, which loadTrack ignores unless the
                // playlist returns an item for it.
                loadTrack(playIndex);
            }
        }

        ActivityTracker.onCreate(this);

        // Use the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

    }


    /**
     * The header is always set. Without a cache service or playlist nothing else is added;
     * otherwise the items depend on whether the episode is an unloaded downloadable file or a
     * local or cached one, plus rewind and delete.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);


        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (cacheService == null || playlist == null)
                return;

            AudioItem ai = playlist.getItem(trackIndex);
            boolean podcastFormat = ai != null ? ai.isDownloadable() : false;
            podcastFormat = podcastFormat && !cacheService.isLoaded(getCurrentUri());

            // Downloadable and not yet loaded: offers download or cancel as canDownload and
            // isQueuedOrDownloading allow, stream when no playback or download state is active,
            // and pause and stop for the active track.
            if (podcastFormat) {
                // Streaming or downloading.

                if (canDownload(getCurrentUri())) {
                    addMenuItem(menu, CONTEXT_DOWNLOAD_AND_PLAY, R.string.podcast_context_menu_download_and_play);
                    addMenuItem(menu, CONTEXT_DOWNLOAD, R.string.podcast_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItem(menu, CONTEXT_CANCEL_DOWNLOAD, R.string.podcast_context_menu_cancel_download);
                }

                // Stream.
                CacheState state = cacheService.getState(getCurrentUri());
                // Stream is offered only when the state is none of these five, for example NONE or
                // CANCELLED, since they mean the file is already in use or being fetched.
                boolean streaming = state == CacheState.STREAMING || state == CacheState.DOWNLOADING
                        || state == CacheState.DOWNLOADED || state == CacheState.PLAYING
                        || state == CacheState.PAUSED;
                streaming = !streaming;
                if (streaming) {
                    addMenuItem(menu, CONTEXT_STREAM, R.string.podcast_context_menu_stream);
                }

                // Stop and pause.
                if (isCurrentTrackActive()) {
                    if (audioService != null && audioService.isPlaying())
                        addMenuItem(menu, CONTEXT_PAUSE, R.string.podcast_context_menu_pause);

                    if (audioService != null && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(menu, CONTEXT_STOP, R.string.podcast_context_menu_stop);
                }
            }
            else {
                // Local or cached file.
                if (audioService != null) {
                    // Play appears unless the shown track is the one the service is currently
                    // playing.
                    if (   !isCurrentTrackActive() || ! audioService.isPlaying() )
                        addMenuItem(menu, CONTEXT_PLAY, R.string.podcast_context_menu_play);

                    if (audioService != null && audioService.isPlaying() && isCurrentTrackActive())
                        addMenuItem(menu, CONTEXT_PAUSE, R.string.podcast_context_menu_pause);

                    if (audioService != null && (audioService.isPlaying() || audioService.isPaused()) && isCurrentTrackActive())
                        addMenuItem(menu, CONTEXT_STOP, R.string.podcast_context_menu_stop);
                }
                else {
                    // With no service, isCurrentTrackActive is false, so the condition
                    // short-circuits and Play is always added without calling isPlaying.
                    if (! isCurrentTrackActive() || ! audioService.isPlaying() )
                        addMenuItem(menu, CONTEXT_PLAY, R.string.podcast_context_menu_play);
                }
            }

            // Rewind.
            if (seekBar != null && seekBar.getProgress() > 0)
                addMenuItem(menu, CONTEXT_REWIND, R.string.podcast_context_menu_rewind);

            // Delete.
            if (cacheService != null && cacheService.isLoaded(getCurrentUri())) {
                addMenuItem(menu, CONTEXT_DELETE, R.string.podcast_context_menu_delete);
            }
        }
    }


    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        switch(id) {
        case 0:
            // Dialog id 0 is built by DialogFactory; every other id goes to the superclass.
            dialog = DialogFactory.create(this);
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }


    /**
     * Keeps references to the goto, download, cancel and delete items so the visibility updaters
     * can change them later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // The share text is the listening_to prefix, the title, an optional parenthesised group
        // made from artist, album and the abbreviated date, then a space and the episode URI;
        // without a playlist it uses the activity title.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
                shareProvider.setHistoryFileName("share_history.xml");

                String message = "";
                String messagePrefix = getString(R.string.listening_to);

                String titleString = getTitle().toString();
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai != null) {
                        message = messagePrefix + " " + ai.getTitle();

                        String author = ai.getArtist();
                        String author2 = ai.getAlbum();
                        String dateStr = ai.getDate();
                        boolean showAuthor = author != null && author.length() > 0;
                        boolean showAuthor2 = author2 != null && author2.length() > 0;
                        boolean showDateStr = dateStr != null && dateStr.length() > 0;
                        if (showAuthor || showAuthor2 || showDateStr) {
                            message += " (";

                            if (showAuthor) {
                                message += author;

                                if (showAuthor2)
                                    message += ", " + author2;

                                if (showDateStr) {
                                    Date date = DateParser.parse(dateStr);
                                    if (date != null) {
                                        message += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (showAuthor2) {
                                message += author2;
                                if (showDateStr) {
                                    Date date = DateParser.parse(dateStr);
                                    if (date != null) {
                                        message += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }

                            }

                            if (showDateStr) {
                                Date date = DateParser.parse(dateStr);
                                if (date != null)
                                    message += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }

                            message += ")";
                        }

                        message += " ";
                        message += ai.getUri();
                    }
                }
                else {
                    message = messagePrefix + " " + titleString;
                }

                // The share Intent.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                shareProvider.setIntent(shareIntent);
            }
        }
        else {
            // With sharing off, the share item is removed from the inflated menu.
            menu.removeItem(R.id.share);
        }

        ThemeHelper.applyMenuTheme(inflater, menu, true);

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    protected void onDestroy() {

        // Informs ActivityTracker before the superclass teardown.
        ActivityTracker.onDestroy(this);

        super.onDestroy();

        // Drops the image and background drawables before clearing the field, so the view no
        // longer holds them.
        if (frostingImage != null) {
            frostingImage.setImageDrawable(null);
            frostingImage.setBackgroundDrawable(null);
            frostingImage = null;
        }
    }


    /**
     * setIntent makes later getIntent calls in onStart see the new intent. The playlist is
     * replaced only when the intent carries one, and a track is loaded only when TRACK_INDEX is
     * present.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        if (intent != null) {
            setIntent(intent);

            Playlist list = intent.getParcelableExtra("PLAYLIST");
            if (list != null)
                playlist = list;

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1)
                loadTrack(index);
        }
    }


    /**
     * Handles the action bar items; any item not matched here is offered to ThemeHelper and then
     * to the superclass, and handled items return true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        switch (itemId) {
        case R.id.stop:
            // Stop the service.
            if (isServicePlayingPlaylist()) {
                Intent i = new Intent("com.mivorio.dev232445.app294309.audio.action.STOP", null, this, AudioService.class);
                startService(i);
            }
            break;
        case R.id.preferences:
            startActivity(new Intent(this, PodcastPreferences.class));
            break;
        case R.id.download:
            // Download the file.
            if (cacheService != null) {
                cacheService.download(getCurrentUri(), false, false);
            }
            else {
                Intent i = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                i.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentUri());
                i.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
                startService(i);
            }
            break;
        case R.id.cancel_download:
            // Cancel the download.
            if (cacheService != null) {
                cacheService.cancelDownload(getCurrentUri());
            }
            break;
        case R.id.goto_current_track:
            if (playlist != null) {
                // Jumps to the playlist's current index; -1 or a missing playlist shows an error
                // toast instead.
                int currentIndex = playlist.getCurrentIndex();
                if (currentIndex != -1)
                    loadTrack(currentIndex);
                else
                    Toast.makeText(this, R.string.error_no_current_track, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            break;
        case R.id.rewind:
            // Start over.
            if (isServicePlayingPlaylist()) {
                // Same rewind handling as the context item: seek to 0, clear the saved position of
                // the current item, and reset the bar only for the active track.
                audioService.seekTo(0);

                // Reset the saved position.
                if (cacheService != null && playlist != null) {
                    AudioItem ai = playlist.getCurrentItem();
                    if (ai != null)
                        cacheService.putInt(ai.getUri(), 0);
                }

                if (getSeekBar() != null && isCurrentTrackActive()) {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            break;
        case R.id.delete:
            // Delete the file from cache.
            if (cacheService != null) {
                cacheService.deleteItem(getCurrentUri());
            }
            else {
                Intent i2 = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this, AudioCacheService.class);
                i2.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentUri());
                startService(i2);
            }
            break;
        default:
            // Items not handled here go to ThemeHelper, and only those it declines reach the
            // superclass.
            boolean theme = ThemeHelper.handleMenuItem(this, item);
            if (!theme)
                return super.onOptionsItemSelected(item);
        }
        return true;
    }


    @Override
    protected void onPause() {
        // Ends the tracker session before forwarding the pause.
        ActivityTracker.pauseSession();

        ActivityTracker.onPause(this);

        super.onPause();
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);
    }


    /**
     * Recomputes visibility each time the menu is prepared. Goto shows when the service holds this
     * playlist with a current index other than the shown one: current 4 and shown 2 gives visible,
     * shown 4 gives hidden. Cancel here shows for QUEUED as well as DOWNLOADING.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (gotoTrackItem != null) {
            boolean visible = false;

            if (playlist != null && audioService != null) {
                boolean pl_c = playlist.matches(audioService.getPlaylist());
                int playlist_pi = playlist.getCurrentIndex();
                if (pl_c && playlist_pi != -1)
                    visible = true;

                // Applied after the match test, so a current index equal to the shown track hides
                // the item whatever the service holds.
                if (playlist_pi == trackIndex)
                    visible = false;
            }

            gotoTrackItem.setVisible(visible);
        }

        // Without a cache service or playlist, download, cancel and delete are all hidden.
        if (cacheService != null && playlist != null) {
            String uri = getCurrentUri();

            AudioItem ai = playlist.getItem(trackIndex);
            boolean podcastFormat = ai != null ? ai.isDownloadable() : false;
            podcastFormat = podcastFormat && !cacheService.isLoaded(uri);

            if (downloadItem != null) {
                downloadItem.setVisible(podcastFormat && canDownload(uri));
            }

            if (cancelDownloadItem != null) {
                boolean visible2 = podcastFormat && isQueuedOrDownloading(uri);
                cancelDownloadItem.setVisible(visible2);
            }

            if (deleteItem != null) {
                deleteItem.setVisible(ai != null && ai.isDownloadable() && cacheService.isLoaded(getCurrentUri()));
            }
        }
        else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

    }


    @Override
    protected void onResume() {
        super.onResume();

        ActivityTracker.onResume(this);
    }


    @Override
    public Object onRetainNonConfigurationInstance() {

        return super.onRetainNonConfigurationInstance();
    }


    /**
     * Stores trackIndex under "Track", which onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("Track", trackIndex);
    }
 

    /**
     * The order is: read the playlist, load the saved or intent track, read the play mode, bind
     * both services unless bound or binding, register the receivers, then refresh the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        ActivityTracker.onStart();

        if (playlist == null) {
            playlist = getIntent().getParcelableExtra("PLAYLIST");
        }

        if (playlist != null) {
            if (trackIndex != -1) {
                // A restored index takes priority over the intent's TRACK_INDEX.
                loadTrack(trackIndex);
            }
            else {
                Intent i = getIntent();
                if (i != null) {
                    int playIndex = i.getIntExtra("TRACK_INDEX", -1);
                    if (playIndex != -1)
                        loadTrack(playIndex);
                }
            }
        }

        // Play mode.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the service.
        if (!audioBound && !audioBinding) {
            // Set before bindService, so a repeated onStart before the connection arrives does not
            // bind a second time.
            audioBinding = true;

            // Used only for binding; bindService with BIND_AUTO_CREATE creates the service if
            // needed but does not deliver this intent to onStartCommand.
            Intent i = new Intent("com.mivorio.dev232445.app294309.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;

            Intent i = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(i, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the broadcast receivers.
        if (audioReceiver == null) {
            // These actions match the branches in AudioServiceReceiver.onReceive;
            // NOW_PLAYING_TEXT_CHANGED is received but ignored there.
            IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev232445.app294309.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver(this);
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        // Register the download broadcast receiver.
        if (downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            downloadReceiver = new FileDownloaderReceiver(this);
            if (downloadReceiver != null) {
                registerReceiver(downloadReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            // These actions match the branches in AudioCacheServiceReceiver.onReceive.
            IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver(this);
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, filter);
            }
        }

        // Returns early while the audio service is still null, so a connection that arrives later
        // relies on other calls to show the live position.
        refreshSeekBar();

    }


    /**
     * Saves the cache to the same file name that the LOADED broadcast is matched against, directly
     * or through a SAVE_CACHE intent. It then unbinds both services, unregisters the receivers and
     * clears the cached views so the next onStart starts fresh.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (cacheService != null) {
            cacheService.saveCache("Podcast6530_cache.dat");
        }
        else {
            Intent intent2 = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.SAVE_CACHE", null, this, AudioCacheService.class);
            intent2.putExtra("com.mivorio.dev232445.app294309.extra.FILENAME", "Podcast6530_cache.dat");
            startService(intent2);
        }

        if (audioBound) {
            // Flags and reference are cleared together so onStart binds again and guarded code
            // sees no service.
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloadReceiver != null) {
            // Unregister the download broadcast receiver.
            unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cleared so the lazy lookups find the views again after a restart.
        statusText = null;

        seekBar = null;

        ActivityTracker.onStop();
    }
    

	/**
	 * Reacts to cache broadcasts; apart from LOADED, which matches on file name, each action is
	 * ignored unless its URI equals the shown track's URI.
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
	    final Podcast6530_Episode episode;

	    public AudioCacheServiceReceiver(Podcast6530_Episode episode) {
	        this.episode = episode;
	    }

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
	            String fileName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
	            // Only a load of this activity's cache file, the one onStop saves, refreshes the
	            // menus.
	            if(fileName != null && fileName.equals("Podcast6530_cache.dat"))
	                episode.updateMenuVisibility();
	        } else
	        if("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING".equals(action)) {
	            String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	            if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri()))
	                episode.updateMenuVisibility();
	        } else
	        if("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
	            String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	            if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
	                if(episode.downloadProgress == null)
	                    episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
	                if(episode.downloadProgress != null)
	                    episode.downloadProgress.setVisibility(8);
	                episode.updateMenuVisibility();
	                if(intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false))
	                {
	                    // Prepares the bound service with this playlist and turns on auto play
	                    // before the PLAY intent is sent, as startPlayback does.
	                    if(episode.audioService != null && episode.playlist != null)
	                    {
	                        episode.audioService.setPlaylist(episode.playlist);
	                        episode.audioService.prepare();
	                        episode.audioService.setAutoPlay(true);
	                    }
	                    Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, episode, AudioService.class);
	                    episode.setStatus(CacheState.PLAYING);
	                    if(fromUri != null && episode.cacheService != null && episode.playlist != null)
	                    {
	                        // -1 marks an unknown position because no audio service is on this file. In that
	                        // case only the state is stored and the saved position is left as it was.
	                        int position = -1;
	                        if(episode.audioService != null && episode.audioService.isPrepared() && fromUri.equals(episode.audioService.getCurrentUrl()))
	                            position = episode.audioService.getPosition();
	                        if(position != -1)
	                            episode.cacheService.putItemWithState(fromUri, position, CacheState.PLAYING);
	                        else
	                            episode.cacheService.putState(fromUri, CacheState.PLAYING);
	                    }
	                    playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", episode.trackIndex);
	                    playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
	                    episode.startAudioService(playIntent);
	                } else
	                {
	                    episode.setStatus(CacheState.DOWNLOADED);
	                    if(fromUri != null && episode.cacheService != null && episode.playlist != null)
	                    {
	                        // Same unknown-position rule as the autoplay branch, storing
	                        // DOWNLOADED instead of PLAYING.
	                        int position = -1;
	                        if(episode.audioService != null && episode.audioService.isPrepared() && fromUri.equals(episode.audioService.getCurrentUrl()))
	                            position = episode.audioService.getPosition();
	                        if(position != -1)
	                            episode.cacheService.putItemWithState(fromUri, position, CacheState.DOWNLOADED);
	                        else
	                            episode.cacheService.putState(fromUri, CacheState.DOWNLOADED);
	                    }
	                }
	            }
	        } else
	        if("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
	            String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	            if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
	                // Shows the deleted status, posts a CacheStateRunnable to run 4500 ms later,
	                // and shows a long toast.
	                episode.setStatusText(context.getString(R.string.status_deleted));
	                if(episode.handler != null)
	                    episode.handler.postDelayed(new CacheStateRunnable(this), 4500L);
	                String message = context.getString(R.string.downloaded_file_deleted);
	                Toast.makeText(episode, message, 1).show();
	            }
	        } else
	        if("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {
	            String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	            if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
	                // Marks CANCELLED so canDownload offers the download again when the menus
	                // refresh.
	                episode.setStatus(CacheState.CANCELLED);
	                episode.updateMenuVisibility();
	            }
	        } else
	        if("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {
	            String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	            if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
	                // A non-empty error message is shown verbatim after "Error: "; otherwise the
	                // ERROR state label is shown.
	                String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
	                if(errorMessage != null && errorMessage.length() > 0)
	                    episode.setStatusText((new StringBuilder()).append("Error: ").append(errorMessage).toString());
	                else
	                    episode.setStatus(CacheState.ERROR);
	                episode.updateMenuVisibility();
	            }
	        } else
	        if("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
	            // This action carries the URI in the FILE extra rather than FROM_URI.
	            // CacheState.valueOf throws IllegalArgumentException for a name that is not a
	            // constant.
	            String fileUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
	            if(fileUri != null && fileUri.length() > 0 && fileUri.equals(episode.getCurrentUri())) {
	                String status = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATUS");
	                if(status != null) {
	                    CacheState cacheState = CacheState.valueOf(status);
	                    episode.setStatus(cacheState);
	                    episode.updateMenuVisibility();
	                }
	            }
	        }
	    }
	}

	/**
	 * Reacts to playback broadcasts from AudioService and mirrors the play state into the buttons,
	 * seek bar, status text and menus.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
	    final Podcast6530_Episode episode;

	    public AudioServiceReceiver(Podcast6530_Episode episode) {
	        this.episode = episode;
	    }

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
	            String state = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
	            int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
	            AudioItem audioItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev232445.app294309.extra.CURRENT_ITEM");
	            // A broadcast about another player type, another item, or a playlist whose current
	            // index is not the shown track resets the bar, shows the play button and starts
	            // the indicator.
	            if(playerType != 2 || episode.playlist == null || audioItem == null || episode.playlist.getCurrentIndex() != episode.trackIndex || !audioItem.isSameAs(episode.playlist.getCurrentItem())) {
	                episode.resetSeekBar();
	                episode.updatePlayPauseButtons(false);
	                episode.startProgressIndicator();
	            } else {
	                // Enum.valueOf throws for a missing or unknown state name, so the STATE extra
	                // must be a PlaybackState constant.
	                PlaybackState playbackState = PlaybackState.valueOf(state);
	                episode.updatePlayPauseButtons(playbackState == PlaybackState.Playing);
	                if(playbackState == PlaybackState.Playing) {
	                    episode.refreshSeekBar();
	                    episode.startProgressIndicator();
	                    episode.setStatus(episode.resolveStatus(episode.getCurrentUri(), CacheState.PLAYING));
	                } else
	                if(playbackState == PlaybackState.Paused) {
	                    episode.stopProgressIndicator();
	                    episode.setStatus(CacheState.PAUSED);
	                } else
	                if(playbackState == PlaybackState.Stopped) {
	                    episode.resetSeekBar();
	                    episode.startProgressIndicator();
	                    episode.setStatus(episode.resolveStatus(episode.getCurrentUri(), CacheState.STOPPED));
	                } else
	                if(playbackState == PlaybackState.Preparing) {
	                    episode.startProgressIndicator();
	                    if(episode.playlist != null) {
	                        AudioItem item = episode.playlist.getItem(episode.trackIndex);
	                        // Without a cache service buffering is always shown; with one, only
	                        // when the item is not loaded.
	                        if(item != null && item.isDownloadable())
	                            if(episode.cacheService == null)
	                                episode.setStatusText(episode.getString(R.string.buffering));
	                            else
	                            if(!episode.cacheService.isLoaded(item.getUri()))
	                                episode.setStatusText(episode.getString(R.string.buffering));
	                    }
	                }
	                // The goto item is refreshed only when the service reports Playing.
	                if(PlaybackState.valueOf(state) == PlaybackState.Playing)
	                    episode.updateOptionsMenu();
	            }
	        } else
	        if("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
	            // Moves the bar for the shown file and saves the position in the cache, so the
	            // saved position follows playback.
	            String fileUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
	            if(episode.isCurrentFile(fileUri)) {
	                int position = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
	                if(episode.getSeekBar() != null) {
	                    episode.seekBar.setProgress(position);
	                    episode.setCurrentTime(FormatUtils.formatDurationMillis(position));
	                }
	                if(episode.cacheService != null)
	                    episode.cacheService.putInt(fileUri, position);
	            }
	        } else
	        if(!"com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	            if("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
	                int newIndex = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", -1);
	                // Follows the service to a new track only when it is playing this playlist;
	                // loadTrack ignores an index with no item.
	                if(newIndex != episode.trackIndex && episode.isServicePlayingPlaylist())
	                    episode.loadTrack(newIndex);
	            } else
	            if("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action) && episode.audioService != null)
	                episode.setStatus(CacheState.ERROR);
	        }
	    }
	}

	/**
	 * Reacts to file download broadcasts for the shown track, updating the status text, the
	 * download progress bar and the menus.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {
	    final Podcast6530_Episode episode;
	    public FileDownloaderReceiver(Podcast6530_Episode episode) {
	        this.episode = episode;
	    }

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS".equals(action)) {
	            String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	            if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
	                long progressBytes = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.PROGRESS_BYTES", 0L);
	                long totalBytes = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.TOTAL_BYTES", 0L);
	                // With a known total the bar is sized to it and hidden once progress reaches
	                // total. Example: 3 of 10 MB stays visible, and 10 of 10 hides it. An unknown
	                // total of 0 shows only the downloaded size.
	                if(totalBytes > 0L) {
	                    episode.setStatusText((new StringBuilder()).append("Downloading ").append(FormatUtils.formatSizeWithTotal(progressBytes, totalBytes, episode.getString(R.string.progress_size_format_string))).toString());
	                    int progress = FormatUtils.toInt(progressBytes);
	                    int total = FormatUtils.toInt(totalBytes);
	                    if(episode.downloadProgress == null)
	                        episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
	                    if(episode.downloadProgress != null) {
	                        episode.downloadProgress.setMax(total);
	                        episode.downloadProgress.setProgress(progress);
	                        episode.downloadProgress.setVisibility(progress >= total ? 8 : 0);
	                    }
	                } else {
	                    episode.setStatusText((new StringBuilder()).append("Downloading ").append(FormatUtils.formatSize(progressBytes, "%.1f %s")).toString());
	                }
	                episode.updateMenuVisibility();
	            }
	        } else
	        if("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED".equals(action)) {
	            String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	            if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
	                // Marks CANCELLED and hides the progress bar so the menus offer the download
	                // again.
	                episode.setStatus(CacheState.CANCELLED);
	                if(episode.downloadProgress == null)
	                    episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
	                if(episode.downloadProgress != null)
	                    episode.downloadProgress.setVisibility(8);
	                episode.updateMenuVisibility();
	            }
	        } else
	        if("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR".equals(action)) {
	            String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	            if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
	                // Shows the error message or the ERROR label, then hides the progress bar and
	                // refreshes the menus.
	                String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
	                if(errorMessage != null && errorMessage.length() > 0)
	                    episode.setStatusText((new StringBuilder()).append("Error: ").append(errorMessage).toString());
	                else
	                    episode.setStatus(CacheState.ERROR);
	                if(episode.downloadProgress == null)
	                    episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
	                if(episode.downloadProgress != null)
	                    episode.downloadProgress.setVisibility(8);
	                episode.updateMenuVisibility();
	            }
	        }
	    }

	}
}
