/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stop, rewind, stream,
 * download and delete it, while the playback and caching work is done by a bound audio service and
 * a bound audio cache service. onStart takes the playlist and track index from the launching
 * intent, binds both services and registers three broadcast receivers. onStop saves the cache
 * file, unbinds the services and unregisters the receivers, so the service references are only set
 * between those two calls. Playback and download progress arrive as broadcasts, and each receiver
 * acts only when the event's URL or track matches the shown episode, which is identified by
 * playlist plus currentTrack. loadTrack fills the views and lines up the status, seek bar and
 * buttons with the service state. The options and context menus recompute their visibility from
 * the cache state of the current URL.
 */
package com.mivorio.dev232445.app294309;

import android.app.Dialog;
import android.content.BroadcastReceiver;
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

/**
 * Several fields are package-private rather than private, so the helper objects built with this
 * activity below (click listeners, service connections, spinner callback, position updater) can
 * reach them from the same package. View references are looked up lazily, and some are cleared in
 * onStop to force a fresh lookup.
 */
public class Podcast6532_Episode extends SherlockActivity {
    /**
     * Null until a bind delivers the service and again after onStop. Uses either check it for null
     * or follow a check such as isPlaylistPlaying or isCurrentTrack, which only return true when
     * it is set.
     */
    AudioService audioService;
    /**
     * Bound and binding flags work as a pair: binding is set when bindService is requested, and
     * onStop clears both after unbinding. Together they keep onStart and startAudioIntent from
     * requesting a second bind while one is pending or active.
     */
    boolean audioServiceBound;
    private boolean audioServiceBinding;
    AudioCacheService audioCacheService;
    /**
     * Same bound/binding pairing as for the audio service, guarding the single bind to the cache
     * service made in onStart.
     */
    boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * -1 means the theme index has not been looked up yet; onCreate resolves it once. A negative
     * result makes the action bar title fall back to the app name.
     */
    int themeId = -1;

    /**
     * Zero-based index of the shown episode in playlist, or -1 when none is shown. loadTrack only
     * moves it to an index whose item exists, and onSaveInstanceState stores it under the key
     * Track.
     */
    int currentTrack = -1;

    /**
     * Comes from the PLAYLIST parcelable extra. onNewIntent replaces it only when the new intent
     * carries one, so a track-only intent keeps the current list.
     */
    Playlist playlist;

    private boolean shareEnabled = false;

    boolean pendingFlag;

    /**
     * Decides what startPlayback does with a downloadable episode the cache has not loaded: STREAM
     * plays it over the network, any other value starts a download. onStart overwrites it from the
     * preferences on every start.
     */
    PlayMode playerType = PlayMode.STREAM;

    ProgressBar downloadProgress;

    /**
     * Seek bar units are milliseconds. loadTrack sets the max to the item duration in seconds
     * times 1000, and service position broadcasts and cached positions are written into it
     * unchanged.
     */
    SeekBar progressSeekBar;

    TextView timeCurrentView;

    private TextView timeTotalView;
    private TextView statusText;

    private ImageView albumArtView;

    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Created during construction on the activity's thread, so runnables posted to it, such as the
     * delayed one after a delete, run on the UI thread.
     */
    final Handler uiHandler = new Handler();

    private Episode6532PlayClickListener playClickListener = new Episode6532PlayClickListener(this);

    private PauseClickListener3 pauseClickListener = new PauseClickListener3(this);

    private ServiceConnection audioServiceConnection = new AudioConnection(this);

    private ServiceConnection cacheServiceConnection = new CacheConnection(this);

    private ProgressSpinner bufferingSpinner = new ProgressSpinner(new TimerCallback(this));

    /**
     * refreshPlaybackViews posts this on the seek bar one second ahead, but only while the service
     * is playing the shown track.
     */
    Runnable progressUpdater = new PositionUpdater2(this);

    /**
     * Looks the seek bar up on first use and caches it. Callers then use progressSeekBar directly
     * after a non-null check. onStop clears the cache so a view from an old layout is not reused.
     */
    final SeekBar getSeekBar() {
        if (progressSeekBar == null) {
            progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return progressSeekBar;
    }

    /**
     * Lets a stored cache state take priority over the playback default. Example: while playing,
     * an episode cached as DOWNLOADED shows the DOWNLOADED label. It shows PLAYING only when the
     * cache service is unbound or reports NONE for the URL.
     */
    final CacheState resolveState(String url, CacheState defaultState) {
        CacheState state;
        if (audioCacheService != null) {
            state = audioCacheService.getState(url);
        } else {
            state = CacheState.NONE;
        }
        if (state == CacheState.NONE) {
            state = defaultState;
        }
        return state;
    }

    /**
     * Shows the episode at the given playlist index. It fills title, position in list, date,
     * description and durations, restores the saved seek position, refreshes the menus, and when
     * the audio service is bound it syncs buttons and status with the service state. It does
     * nothing when there is no playlist or no item at that index, so currentTrack is left
     * unchanged in that case.
     */
    void loadTrack(final int track) {
        Playlist currentPlaylist = playlist;
        if (currentPlaylist != null) {
            AudioItem item = currentPlaylist.getItem(track);
            if (item != null) {
                currentTrack = track;
                String title = item.getTitle();
                String description = item.getDescription();
                // With no date text, the date view is hidden further down.
                String date = "";
                if (item.getDate() != null && item.getDate().length() > 0) {
                    // A parsable date becomes a short relative phrase measured to the minute
                    // against the current time. When DateParser returns null, the raw date text is
                    // shown as it is.
                    Date publicationDate = DateParser.parse(item.getDate());
                    Date now = new Date();
                    if (publicationDate != null) {
                        date = DateUtils.getRelativeTimeSpanString(publicationDate.getTime(),
                                now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                    } else {
                        date = item.getDate();
                    }
                }

                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }
                textView = (TextView) findViewById(R.id.track_text);
                if (currentTrack != -1 && currentPlaylist != null) {
                    // The resource is formatted with a one-based position. Example: track 0 of a
                    // five-item playlist passes 1 and 5.
                    String trackText = getString(R.string.x_of_y, currentTrack + 1,
                            currentPlaylist.size());
                    if (textView != null) {
                        textView.setText(trackText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                textView = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (textView != null) {
                        textView.setText(date);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                textView = (TextView) findViewById(R.id.description_text);
                if (textView != null) {
                    if (description != null) {
                        textView.setText(description);
                    } else {
                        textView.setText(getString(R.string.no_description));
                    }
                }
                // The artist section is always empty for this feed, so it stays hidden
                String author = "";
                TextView labelView = (TextView) findViewById(R.id.artist_heading);
                View labelLine = findViewById(R.id.artist_line);
                textView = (TextView) findViewById(R.id.artist_text);
                if (author.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (labelLine != null) {
                        labelLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(author);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (labelLine != null) {
                        labelLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Sets the status from the cache state first. The service-state block further down
                // overwrites it when the audio service is bound.
                refreshStatus(item.getUri());
                // Durations here are in seconds. Example: 90 gives a total time formatted by
                // formatDuration and a seek bar max of 90000 ms. A duration of 0 or less leaves
                // both as they were.
                if (item.getDuration() > 0) {
                    setTotalTime(FormatUtils.formatDuration(item.getDuration()));
                    if (getSeekBar() != null) {
                        progressSeekBar.setMax(item.getDuration() * 1000);
                    }
                }
                // Restores the position saved for this URL, or resets to 0:00 when none is stored.
                refreshProgress(item.getUri());
                updateGotoMenu();
                updateDownloadMenu();
                // Same state handling as the STATE_CHANGED broadcast, but applied without its
                // track and item checks. In the Paused branch the buffering spinner is started,
                // while Playing, Stopped and Preparing stop it.
                if (audioService != null) {
                    updateControls(audioService.isPlaying());
                    PlaybackState playbackState = audioService.getState();
                    if (playbackState == PlaybackState.Playing) {
                        refreshPlaybackViews();
                        hideBuffering();
                        setStatus(resolveState(getCurrentUrl(), CacheState.PLAYING));
                    } else if (playbackState == PlaybackState.Paused) {
                        showBuffering();
                        setStatus(CacheState.PAUSED);
                    } else if (playbackState == PlaybackState.Stopped) {
                        resetProgress();
                        hideBuffering();
                        setStatus(resolveState(getCurrentUrl(), CacheState.STOPPED));
                    } else if (playbackState == PlaybackState.Preparing) {
                        hideBuffering();
                        // While preparing, "buffering" is only shown for downloadable items the
                        // cache has not loaded. Cached items keep the status set above.
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(currentTrack);
                            if (currentItem != null && currentItem.isDownloadable() &&
                                    (audioCacheService == null || !audioCacheService.isLoaded(currentItem.getUri()))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                }
                String eventName = "Podcast (" + ThemeHelper.getThemeName(this, themeId) + ")";
            }
        }
    }

    /**
     * Follows the audio service's broadcasts. It updates the controls on state changes, moves the
     * seek bar on position updates, follows track changes and shows errors, each only when the
     * event belongs to the shown episode.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
                // A missing player type reads as 0 and so falls into the reset branch below.
                int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev232445.app294309.extra.CURRENT_ITEM");

                // State changes are only applied for player type 2, the type this activity puts in
                // its own play intents. The broadcast item must also be the playlist's current item,
                // and the playlist's current index must equal the shown track. Any other state
                // change resets the views to the stopped look.
                if (playerType == 2 && playlist != null &&
                        currentItem != null) {
                    if (playlist.getCurrentIndex() ==
                            currentTrack &&
                            currentItem.isSameAs(playlist.getCurrentItem())) {
                        PlaybackState playbackState = parsePlaybackState(stateStr);
                        // A missing or unknown state name leaves every view as it is, including
                        // the buttons.
                        if (playbackState == null) {
                            return;
                        }
                        // Shows the pause button only for Playing; every other parsed state shows
                        // play.
                        updateControls(playbackState == PlaybackState.Playing);
                        if (playbackState == PlaybackState.Playing) {
                            refreshPlaybackViews();
                            hideBuffering();
                            setStatus(resolveState(getCurrentUrl(), CacheState.PLAYING));
                        } else if (playbackState == PlaybackState.Paused) {
                            showBuffering();
                            setStatus(CacheState.PAUSED);
                        } else if (playbackState == PlaybackState.Stopped) {
                            resetProgress();
                            hideBuffering();
                            setStatus(resolveState(getCurrentUrl(), CacheState.STOPPED));
                        } else if (playbackState == PlaybackState.Preparing) {
                            hideBuffering();
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(currentTrack);
                                if (item != null && item.isDownloadable() &&
                                        (audioCacheService == null || !audioCacheService.isLoaded(item.getUri()))) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                        // While playing, the go-to-current-track entry may need to change, since
                        // the service's track now matters for it.
                        if (playbackState == PlaybackState.Playing) {
                            updateGotoMenu();
                        }
                    } else {
                        // The broadcast belongs to another track or item, so the shown episode is
                        // drawn as stopped.
                        resetProgress();
                        updateControls(false);
                        hideBuffering();
                    }
                } else {
                    resetProgress();
                    updateControls(false);
                    hideBuffering();
                }
            } else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates use the FILE extra for the URL, and they are ignored for any
                // other episode.
                String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
                if (isCurrentUrl(uri)) {
                    // The position is in milliseconds and goes straight into the seek bar. A
                    // missing extra reads as 0.
                    int position = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        progressSeekBar.setProgress(position);
                        setCurrentTime(FormatUtils.formatDurationMillis(position));
                    }
                    if (audioCacheService != null) {
                        // Saving each reported position lets refreshProgress and
                        // refreshPlaybackViews restore it later, even after the service stops.
                        audioCacheService.putInt(uri, position);
                    }
                }
            } else if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now-playing text changes need no update here
            } else if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
                // A missing index reads as -1. The view only follows the service when the shown
                // index differs and the service's current URL belongs to this playlist, and
                // loadTrack ignores indices that have no item.
                int track = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", -1);
                if (track != currentTrack && isPlaylistPlaying()) {
                    loadTrack(track);
                }
            } else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
                // The error status is only shown while the audio service is bound.
                if (audioService != null) {
                    setStatus(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Shows progress, cancellation and errors from the file downloader for the shown episode. Each
     * event is matched on its FROM_URI extra against the current URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.TOTAL_BYTES", 0);
                    // Both counts are bytes. When the total is known, the status shows progress
                    // against it and the progress bar is sized to it.
                    if (totalBytes > 0) {
                        setStatusText("Downloading " + FormatUtils.formatSizeWithTotal(
                                progressBytes, totalBytes,
                                getString(R.string.progress_size_format_string)));
                        // Converts the long byte counts through FormatUtils.toInt because
                        // ProgressBar takes int values.
                        int progress = FormatUtils.toInt(progressBytes);
                        int total = FormatUtils.toInt(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(progress);
                            // The bar is hidden once progress reaches the total. Example: 512 of
                            // 1024 bytes keeps it visible, and 1024 of 1024 hides it.
                            downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        // With no usable total, only the downloaded size is shown and the progress
                        // bar is left untouched.
                        setStatusText("Downloading " + FormatUtils.formatSize(progressBytes, "%.1f %s"));
                    }
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
                    // After a cancel, the bar is hidden and the menu is refreshed so download can
                    // be offered again.
                    setStatus(CacheState.CANCELLED);
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
                    String error = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
                    // A non-empty message from the downloader is shown as it is; otherwise the
                    // generic ERROR label is shown.
                    if (error != null && error.length() > 0) {
                        setStatusText("Error: " + error);
                    } else {
                        setStatus(CacheState.ERROR);
                    }
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateDownloadMenu();
                }
            }
        }
    }

    /**
     * Handles cache service broadcasts about loading the cache file, downloads, deletes,
     * cancellations, errors and status changes. Autoplay downloads are turned into playback here.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Refers to the outer activity, because inside the receiver this is the receiver; the play
         * intent below needs the activity as its context.
         */
        final Podcast6532_Episode episode = Podcast6532_Episode.this;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
                // Reacts only when the loaded file is the same cache file that onStop saves.
                if (filename != null && filename.equals("Podcast6532_cache.dat")) {
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // The download starting changes which menu entries apply, for example cancel
                // instead of download.
                String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
                    // A finished or already cached download hides the progress bar and refreshes
                    // the menu before the autoplay handling.
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateDownloadMenu();
                    // With autoplay the stored position is kept when the service reports one for
                    // this episode; -1 means it has none, and then only the state is written. The
                    // play intent then targets the shown track.
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // Gives the service this playlist and prepares it with autoplay, as
                        // startPlayback does, before sending the play intent.
                        if (audioService != null && playlist != null) {
                            audioService.setPlaylist(playlist);
                            audioService.prepare();
                            audioService.setAutoPlay(true);
                        }
                        Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, episode, AudioService.class);
                        // Shows PLAYING straight away, before the service has reported a state.
                        setStatus(CacheState.PLAYING);
                        if (uri != null) {
                            if (audioCacheService != null && playlist != null) {
                                int position = -1;
                                if (audioService != null && audioService.isPrepared() && uri.equals(audioService.getCurrentUrl())) {
                                    position = audioService.getPosition();
                                }
                                if (position != -1) {
                                    audioCacheService.putItemWithState(uri, position, CacheState.PLAYING);
                                } else {
                                    audioCacheService.putState(uri, CacheState.PLAYING);
                                }
                            }
                        }
                        playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", currentTrack);
                        playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
                        startAudioIntent(playIntent);
                    } else {
                        // Without autoplay, the episode is only marked DOWNLOADED, keeping the
                        // live position when the service has this URL prepared.
                        setStatus(CacheState.DOWNLOADED);
                        if (uri != null) {
                            if (audioCacheService != null && playlist != null) {
                                int position = -1;
                                if (audioService != null && audioService.isPrepared() && uri.equals(audioService.getCurrentUrl())) {
                                    position = audioService.getPosition();
                                }
                                if (position != -1) {
                                    audioCacheService.putItemWithState(uri, position, CacheState.DOWNLOADED);
                                } else {
                                    audioCacheService.putState(uri, CacheState.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
                    // Shows the deleted status and a toast right away, then posts a runnable built
                    // from this receiver to run 4500 ms later.
                    setStatusText(context.getString(R.string.status_deleted));
                    if (uiHandler != null) {
                        uiHandler.postDelayed(new CacheStateRunnable2(this), 4500);
                    }
                    Toast.makeText(Podcast6532_Episode.this, context.getString(R.string.downloaded_file_deleted),
                        Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
                    setStatus(CacheState.CANCELLED);
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
                    String error = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        setStatusText("Error: " + error);
                    } else {
                        setStatus(CacheState.ERROR);
                    }
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE carries its URL in the FILE extra, not FROM_URI as the other cache
                // broadcasts do.
                String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
                    String status = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATUS");
                    // An unknown or missing status name is ignored, so neither the status nor the
                    // menu changes.
                    CacheState cacheState = parseCacheState(status);
                    if (cacheState != null) {
                        setStatus(cacheState);
                        updateDownloadMenu();
                    }
                }
            }
        }
    }

    /**
     * getCurrentUrl returns an empty string when no episode is shown, and the empty check then
     * keeps any URL from matching.
     */
    final boolean isCurrentUrl(String url) {
        return url != null && url.length() > 0 && url.equals(getCurrentUrl());
    }

    /**
     * Turns a broadcast state name into the enum. Null or a name that is not a constant yields
     * null instead of an exception.
     */
    private static PlaybackState parsePlaybackState(String name) {
        if (name == null) {
            return null;
        }
        try {
            return PlaybackState.valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Same conversion for cache state names, used for STATUS_CHANGE broadcasts.
     */
    private static CacheState parseCacheState(String name) {
        if (name == null) {
            return null;
        }
        try {
            return CacheState.valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Pauses only when the service's current URL belongs to this playlist and its track index is
     * the shown one, so a pause here never stops a different episode.
     */
    final void pausePlayback() {
        if (audioService != null) {
            if (playlist != null && playlist.indexOfUri(audioService.getCurrentUrl()) != -1 && (audioService.getTrackIndex() ==
                    currentTrack)) {
                if (audioCacheService != null) {
                    // Records PAUSED in the cache before sending the pause intent, so the stored
                    // state is already updated when the service's broadcast comes back.
                    audioCacheService.putState(getCurrentUrl(), CacheState.PAUSED);
                }
                Intent pauseIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PAUSE", null, this, AudioService.class);
                startService(pauseIntent);
            }
        }
    }

    /**
     * Looks the status view up on first use; onStop clears it so the next use finds it again.
     */
    final void setStatusText(String status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(status);
        }
    }

    /**
     * Current seek bar position in milliseconds, or 0 when there is no seek bar. It becomes the
     * SEEK_TO offset of play intents.
     */
    private int getSeekProgress() {
        int offset = 0;
        if (getSeekBar() != null) {
            offset = progressSeekBar.getProgress();
        }
        return offset;
    }

    /**
     * True only when the cache service is bound and the URL is not queued, downloading, downloaded
     * or playing. Example: NONE, CANCELLED or ERROR allow a new download. With the cache service
     * unbound it is false.
     */
    private boolean isDownloadable(String url) {
        boolean downloadable = false;
        if (audioCacheService != null) {
            CacheState state = audioCacheService.getState(url);
            downloadable = state != CacheState.QUEUED &&
                    state != CacheState.DOWNLOADING &&
                    state != CacheState.DOWNLOADED &&
                    state != CacheState.PLAYING;
        }
        return downloadable;
    }

    /**
     * True only for QUEUED or DOWNLOADING with the cache service bound; it decides whether cancel
     * is offered.
     */
    private boolean isQueuedOrDownloading(String url) {
        boolean result = false;
        if (audioCacheService != null) {
            CacheState state = audioCacheService.getState(url);
            result = (state == CacheState.QUEUED || state == CacheState.DOWNLOADING);
        }
        return result;
    }

    /**
     * True whenever the service's current URL is found in this playlist, whether or not audio is
     * actually playing. False while either the service or the playlist is missing.
     */
    private boolean isPlaylistPlaying() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            if (playlist.indexOfUri(audioService.getCurrentUrl()) != -1) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Narrows isPlaylistPlaying to the shown track by also comparing the service's track index. A
     * true result implies audioService is set.
     */
    private boolean isCurrentTrack() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            if (playlist.indexOfUri(audioService.getCurrentUrl()) != -1 && audioService.getTrackIndex()
                    == currentTrack) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Starts the shown episode. The parameter shadows the field, so menu entries can force
     * streaming. Local files and live streams play at once. Downloadable items play from the
     * cache, or stream in STREAM mode, or else start a download. Items that fit none of these
     * routes do nothing, and the method returns at once for an invalid index.
     */
    void startPlayback(PlayMode playerType) {
        if (playlist != null && playlist.isValidIndex(currentTrack)) {
            // Hands the playlist to the service and prepares it with autoplay, so the PLAY intent
            // with TRACK_INDEX addresses an item of this list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.prepare();
                audioService.setAutoPlay(true);
            }
            AudioItem item = playlist.getItem(currentTrack);
            if (item != null) {
                // Local and live items skip the cache. They play from the seek bar offset, and
                // that offset is saved as the item's position.
                if (item.isLocalFile() || item.getTrackType().isLiveStream()) {
                    Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", currentTrack);
                    playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
                    int offset = getSeekProgress();
                    playIntent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", offset);
                    if (audioCacheService != null) {
                        audioCacheService.putInt(item.getUri(), offset);
                    }
                    setStatus(CacheState.PLAYING);
                    startAudioIntent(playIntent);
                } else if (!item.getTrackType().isLiveStream() && item.isDownloadable()) {
                    if (audioCacheService != null) {
                        if (audioCacheService.isLoaded(item.getUri())) {
                            Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", currentTrack);
                            playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
                            int offset = getSeekProgress();
                            playIntent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", offset);
                            audioCacheService.putInt(item.getUri(), offset);
                            if (audioService != null &&
                                    isCurrentUrl(audioService.getCurrentItem().getUri()) &&
                                    audioService.isStreaming()) {
                                setStatus(CacheState.STREAMING);
                            } else {
                                setStatus(CacheState.PLAYING);
                            }
                            startAudioIntent(playIntent);
                        } else if (playerType == PlayMode.STREAM) {
                            Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", currentTrack);
                            playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
                            int offset = getSeekProgress();
                            playIntent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", offset);
                            audioCacheService.putInt(item.getUri(), offset);
                            if (audioService != null &&
                                    isCurrentUrl(audioService.getCurrentItem().getUri()) &&
                                    audioService.isPlayingFromCache()) {
                                setStatus(CacheState.PLAYING);
                            } else {
                                setStatus(CacheState.STREAMING);
                            }
                            startAudioIntent(playIntent);
                        } else {
                            // Otherwise the episode is downloaded, with the same download flags as
                            // the download-and-play menu entry. The seek offset is saved first so
                            // it is stored for this URL.
                            if (isDownloadable(item.getUri())) {
                                String uri = item.getUri();
                                if (uri != null && uri.length() > 0) {
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        audioCacheService.putInt(item.getUri(), getSeekProgress());
                                        // A false return from download means no download was
                                        // started, and this is reported as a toast.
                                        if (!audioCacheService.download(uri, false, true)) {
                                            Toast.makeText(this, "Error: unable start download.",
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this,
                                                "Error: external storage not available (no SD card).", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    } else {
                        // Downloadable items need the bound cache service on every route, so with
                        // none bound only a toast is shown.
                        Toast.makeText(this, "Error: unable to access cache.",
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Starts the buffering spinner; the Paused branches of state handling also call it.
     */
    final void showBuffering() {
        if (bufferingSpinner != null) {
            bufferingSpinner.start();
        }
    }

    /**
     * Stops the spinner only once the current-time view has been found by setCurrentTime, and then
     * makes that view visible again.
     */
    final void hideBuffering() {
        if (bufferingSpinner != null && timeCurrentView != null) {
            bufferingSpinner.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows exactly one of play and pause, and points the surrounding button area at the matching
     * listener, so a tap on it pauses while playing and plays otherwise.
     */
    private void updateControls(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * URL of the shown episode, or an empty string when there is no playlist or no item at
     * currentTrack. Receivers compare incoming URLs against this value.
     */
    final String getCurrentUrl() {
        String url = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(currentTrack);
            if (item != null) {
                url = item.getUri();
            }
        }
        return url;
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored the menu item. Go to current track is
     * shown only when a service is bound, a track is shown, the service plays from this playlist
     * and the playlist's current index is a different track. The menu is invalidated only when
     * visibility actually changes.
     */
    final void updateGotoMenu() {
        boolean newVisible = true;
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();
            if (audioService == null || currentTrack == -1 || !isPlaylistPlaying()
                    || (playlist != null && playlist.getCurrentIndex() == currentTrack)) {
                newVisible = false;
            }
            if (visible != newVisible) {
                gotoTrackItem.setVisible(newVisible);
                invalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes download, cancel and delete visibility from the cache state of the current URL.
     * It collects any change in update so that invalidateOptionsMenu runs at most once, and only
     * when something changed.
     */
    final void updateDownloadMenu() {
        boolean update = false;

        if (audioCacheService != null && playlist != null) {
            String url = getCurrentUrl();
            AudioItem item = playlist.getItem(currentTrack);
            // Download and cancel both require a downloadable item the cache has not loaded yet.
            boolean isDownloadable = item != null && item.isDownloadable() && !audioCacheService.isLoaded(url);
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean newVisible = isDownloadable && isDownloadable(url);
                if (visible != newVisible) {
                    update = true;
                    downloadItem.setVisible(newVisible);
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // Cancel is shown here only while the state is DOWNLOADING; onPrepareOptionsMenu
                // also shows it for QUEUED.
                boolean newVisible = isDownloadable && (audioCacheService != null &&
                        audioCacheService.getState(url) == CacheState.DOWNLOADING);
                if (visible != newVisible) {
                    update = true;
                    cancelDownloadItem.setVisible(newVisible);
                }
            }

            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                // Delete is shown only for downloadable items that the cache has loaded.
                boolean newVisible = item != null && item.isDownloadable()
                        && audioCacheService.isLoaded(getCurrentUrl());
                if (visible != newVisible) {
                    update = true;
                    deleteItem.setVisible(newVisible);
                }
            }
        } else {
            // Without a cache service or playlist, none of the three download entries can act, so
            // all are hidden.
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    update = true;
                    downloadItem.setVisible(false);
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    update = true;
                    cancelDownloadItem.setVisible(false);
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    update = true;
                    deleteItem.setVisible(false);
                }
            }
        }
        if (update) {
            invalidateOptionsMenu();
        }
    }

    final void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * STOPPED and READY clear the status text; every other state shows its label from the enum.
     */
    void setStatus(CacheState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (state != CacheState.STOPPED && state != CacheState.READY) {
                statusText.setText(state.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }

    /**
     * Shows the cache state for the URL; with the cache service unbound the status is left
     * unchanged.
     */
    final void refreshStatus(String url) {
        if (audioCacheService != null) {
            CacheState state = audioCacheService.getState(url);
            setStatus(state);
        }
    }

    /**
     * Resets the seek bar to 0 and the clock to 0:00, looking the seek bar up if onStop cleared
     * it.
     */
    final void resetProgress() {
        if (progressSeekBar == null) {
            progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressSeekBar != null) {
            progressSeekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * A stored position of 0 or less is not applied, so the seek bar is reset to the start.
     */
    final void refreshProgress(String url) {
        // Leaves the views alone while the cache service is unbound. Example: a stored 65000 ms
        // moves the seek bar to 65000 and formats the clock from that value.
        if (audioCacheService != null) {
            int progress = audioCacheService.getInt(url);
            if (progress > 0 && getSeekBar() != null) {
                progressSeekBar.setProgress(progress);
                setCurrentTime(FormatUtils.formatDurationMillis(progress));
            } else {
                resetProgress();
            }
        }
    }

    /**
     * Brings the seek bar, clock, total time and buttons in line with the service. It uses live
     * service values when the service has the shown track prepared, and the position saved in the
     * cache otherwise. It returns at once while audioService is null, as on a first start before
     * the bind completes.
     */
    final void refreshPlaybackViews() {
        Playlist thisPlaylist = playlist;
        // Always looks the seek bar up again instead of using the cached reference.
        progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressSeekBar != null && audioService != null) {
            boolean isPlaylistPlaying = false;
            boolean isCurrentTrackPlaying = false;
            isPlaylistPlaying = thisPlaylist != null ? thisPlaylist.indexOfUri(audioService.getCurrentUrl()) != -1 : false;
            isCurrentTrackPlaying = isPlaylistPlaying && audioService.getTrackIndex() ==
                    currentTrack;
            // Live values are used only when the service is prepared and playing from this
            // playlist at the shown index; otherwise another track's position would show.
            if (audioService.isPrepared() && isCurrentTrackPlaying) {
                progressSeekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    progressSeekBar.setProgress(position);
                    setCurrentTime(FormatUtils.formatDurationMillis(position));
                } else {
                    progressSeekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(FormatUtils.formatDurationMillis(duration));
                } else {
                    setTotalTime("0:00");
                }
                // The position updater is scheduled only while playing, so a paused or stopped
                // service gets no periodic updates.
                if (audioService.isPlaying()) {
                    progressSeekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Not the service's track: the saved position is shown and the max is left as
                // loadTrack set it.
                AudioItem item = null;
                if (thisPlaylist != null) {
                    item = thisPlaylist.getItem(currentTrack);
                }
                if (audioCacheService != null && item != null) {
                    int position = audioCacheService.getInt(item.getUri());
                    if (position > 0) {
                        progressSeekBar.setProgress(position);
                        setCurrentTime(FormatUtils.formatDurationMillis(position));
                    } else {
                        progressSeekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    progressSeekBar.setProgress(0);
                }
            }
            // The seek listener is installed again on every call, because the seek bar reference
            // was just looked up again.
            progressSeekBar.setOnSeekBarChangeListener(new SeekListener(this));
            // Shows pause only when the service is playing and the shown track is the one it
            // plays.
            updateControls(audioService.isPlaying() && isCurrentTrackPlaying);
        }
    }

    private void setTotalTime(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Informs ActivityTracker before finishing the activity.
     */
    @Override
    public void onBackPressed() {
        ActivityTracker.onBackPressed(this);
        finish();
    }

    /**
     * Adds an entry only when its id is not yet in the menu, so building the menu twice does not
     * duplicate entries.
     */
    private static void addMenuItem(ContextMenu menu, int id, int labelRes) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, labelRes);
        }
    }

    /**
     * Handles the context menu entries that onCreateContextMenu adds with ids 11 to 19. Unknown
     * ids go to the superclass, whose result is returned.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Play uses the preferred play mode, while 14 forces streaming even when the
            // preference is to download.
            case 15:
                startPlayback(playerType);
                break;
            case 14:
                startPlayback(PlayMode.STREAM);
                break;
            // Downloads without autoplay. With the cache service unbound, the request is sent to
            // it as a DOWNLOAD intent instead.
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUrl(), false, false);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentUrl());
                    downloadIntent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;
            // Cancel only works while the cache service is bound; there is no intent fallback for
            // it.
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                break;
            // Deletes the cached file, falling back to a DELETE intent when the cache service is
            // unbound.
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentUrl());
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this, AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentUrl());
                    startService(deleteIntent);
                }
                break;
            // Downloads with autoplay, so the DOWNLOADED broadcast later starts playback of the
            // shown track.
            case 11:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUrl(), false, true);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentUrl());
                    downloadIntent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", true);
                    startService(downloadIntent);
                }
                break;
            case 18: {
                // Rewind seeks the service to 0 and clears the saved position of the playlist's
                // current item. The seek bar is only reset when the shown track is the one playing.
                if (isPlaylistPlaying()) {
                    // Calling the service without a null check here relies on isPlaylistPlaying
                    // returning true only when audioService is set.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem lastItem = playlist.getCurrentItem();
                        if (lastItem != null) {
                            audioCacheService.putInt(lastItem.getUri(), 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrack()) {
                            progressSeekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
            }
            break;
            // Pause only applies when the shown track is the service's track; pausePlayback checks
            // this again.
            case 16: {
                if (isCurrentTrack()) {
                    pausePlayback();
                }
            }
            break;
            // Stop is sent whenever the service is on any item of this playlist, not only the
            // shown one.
            case 17: {
                if (isPlaylistPlaying()) {
                    Intent stopIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.STOP", null, this, AudioService.class);
                    startService(stopIntent);
                }
            }
            break;
            default:
                result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Inflates the layout, wires play, pause and the button area to listeners and the context
     * menu, sets up theme and action bar title, and restores the shown track index. Playlist
     * loading and service binding happen later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_episode_podcast6532);
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        // Looks the theme index up only once; a value kept from earlier is reused.
        if (themeId == -1) {
            themeId = ThemeHelper.getThemeIndex(this, "com.mivorio.dev232445.app294309.Podcast6532");
        }
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            ThemeHelper.setHomeEnabled(actionbar, true);
            if (themeId >= 0) {
                ThemeHelper.setTitle(actionbar, ThemeHelper.getThemeName(this, themeId));
            } else {
                ThemeHelper.setTitle(actionbar, getString(R.string.app_name));
            }
        }
        View view = findViewById(R.id.background_frosting);
        if (view != null) {
            view.setBackgroundColor(0x7F333333);
        }
        // Restores the shown index saved by onSaveInstanceState; onStart then loads that track
        // because it is no longer -1.
        if (savedInstanceState != null) {
            currentTrack = savedInstanceState.getInt("Track");
            if (playlist != null && currentTrack != -1) {
                loadTrack(currentTrack);
            }
        }
        if (playlist != null && currentTrack == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = intent.getParcelableExtra("PLAYLIST");
                loadTrack(trackIndex);
            }
        }
        // Routes the hardware volume keys to the music stream while this activity is in front.
        ActivityTracker.onCreate(this);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Builds the context menu from the cache and service state of the shown episode. Nothing
     * beyond the title is added while the cache service or the playlist is missing. Entry ids
     * match the cases in onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCacheService != null && playlist != null) {
                AudioItem item = playlist.getItem(currentTrack);
                // Downloadable episodes that are not cached get download, cancel and stream
                // entries instead of a plain play entry.
                if (item != null && item.isDownloadable() && !audioCacheService.isLoaded(getCurrentUrl())) {
                    boolean isDownloadable = isDownloadable(getCurrentUrl());
                    if (isDownloadable) {
                        addMenuItem(menu, 11, R.string.podcast_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.podcast_context_menu_download);
                    }
                    if (isQueuedOrDownloading(getCurrentUrl())) {
                        addMenuItem(menu, 13, R.string.podcast_context_menu_cancel_download);
                    }
                    // Stream is offered only when the URL is not already streaming, downloading,
                    // downloaded, playing or paused.
                    CacheState state = audioCacheService != null ? audioCacheService.getState(getCurrentUrl()) : CacheState.NONE;
                    boolean isStreamable = (audioCacheService != null && state != CacheState.STREAMING
                            && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED
                            && state != CacheState.PLAYING && state != CacheState.PAUSED);
                    if (isStreamable) {
                        addMenuItem(menu, 14, R.string.podcast_context_menu_stream);
                    }
                    // isCurrentTrack is true only with a bound service, so the following isPlaying
                    // call has a service.
                    if (isCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.podcast_context_menu_pause);
                    }
                    if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPreparing())) {
                        addMenuItem(menu, 17, R.string.podcast_context_menu_stop);
                    }
                } else if (audioService != null) {
                    if (!isCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.podcast_context_menu_play);
                    }
                    if (isCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.podcast_context_menu_pause);
                    }
                    if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPreparing())) {
                        addMenuItem(menu, 17, R.string.podcast_context_menu_stop);
                    }
                } else if (!isCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.podcast_context_menu_play);
                }
                // Rewind is only offered once the seek bar is past 0.
                if ((progressSeekBar != null && progressSeekBar.getProgress() > 0)) {
                    addMenuItem(menu, 18, R.string.podcast_context_menu_rewind);
                }

                // The cache service is known to be bound here, because of the outer check.
                if (audioCacheService.isLoaded(getCurrentUrl())) {
                    addMenuItem(menu, 19, R.string.podcast_context_menu_delete);
                }
            }
        }
    }

    /**
     * Dialog id 0 comes from DialogFactory; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 0: {
                return DialogFactory.create(this);
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Inflates the options menu and keeps references to the items that updateGotoMenu,
     * updateDownloadMenu and onPrepareOptionsMenu change later. The share entry is set up only
     * when shareEnabled is true and is removed otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // The share message is the listening-to text and the episode title, then artist, album and
        // date in parentheses where present, then the episode URI. Example: with only an album
        // named Show and a parsable date, it reads "<listening_to> Title (Show, <short date>)
        // <uri>".
        if (shareEnabled) {
            MenuItem actionMenuItem = menu.findItem(R.id.share);
            if (actionMenuItem != null) {
                ShareActionProvider actionProvider = (ShareActionProvider) actionMenuItem.getActionProvider();
                actionProvider.setHistoryFileName("share_history.xml");
                String message = "";
                String simple = getString(R.string.listening_to);
                String shortMessage = getTitle().toString();
                AudioItem shareItem = null;
                if (playlist != null) {
                    shareItem = playlist.getItem(currentTrack);
                    if (shareItem != null) {
                        String msg = simple + " " + shareItem.getTitle();
                        String artist = shareItem.getArtist();
                        String owner = shareItem.getAlbum();
                        String date = shareItem.getDate();
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasOwner = owner != null && owner.length() > 0;
                        boolean hasPubDate = date != null && date.length() > 0;
                        // A date that DateParser cannot parse adds nothing, but the parentheses
                        // are still written.
                        if (hasArtist || hasOwner || hasPubDate) {
                            msg += " (";
                            if (hasArtist) {
                                msg += artist;
                                if (hasOwner) {
                                    msg += ", " + owner;
                                }
                                if (hasPubDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        msg += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasOwner) {
                                msg += owner;
                                if (hasPubDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        msg += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasPubDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    msg += DateUtils.formatDateTime(this, d.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            msg += ")";
                        }
                        msg += " " + shareItem.getUri();
                        message = msg;
                    }
                } else {
                    // With no playlist the message falls back to the activity title; with a
                    // playlist but no item at currentTrack it stays empty.
                    message = simple + " " + shortMessage;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                actionProvider.setIntent(intent);
            }
        } else {
            // Removing the share entry keeps it out of the menu entirely when sharing is off.
            menu.removeItem(R.id.share);
        }
        ThemeHelper.applyMenuTheme(inflater, menu, true);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Clears the album art drawables and the reference after the superclass teardown so the images
     * are no longer held.
     */
    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        super.onDestroy();
        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    /**
     * Stores the new intent so later getIntent calls in onStart see it. A missing TRACK_INDEX (-1)
     * keeps the shown track and only swaps the playlist.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist list = intent.getParcelableExtra("PLAYLIST");
            if (list != null) {
                playlist = list;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }

    /**
     * Handles the options menu: preferences, go to current track, download, cancel, delete, rewind
     * and stop. Unhandled items go to ThemeHelper first and then to the superclass, and false is
     * returned only when neither handles them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
            }
            break;
            // Jumps to the playlist's current index. An index of -1 or a missing playlist gives an
            // error toast instead.
            case R.id.goto_current_track: {
                Playlist thisPlaylist = playlist;
                if (thisPlaylist != null) {
                    int currentIndex = thisPlaylist.getCurrentIndex();
                    if (currentIndex != -1) {
                        loadTrack(currentIndex);
                    } else {
                        Toast.makeText(this, R.string.error_no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            break;
            case R.id.download: {
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUrl(), false, false);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentUrl());
                    downloadIntent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
            }
            break;
            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
            }
            break;
            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentUrl());
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this, AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentUrl());
                    startService(deleteIntent);
                }
            }
            break;
            // Same rewind as context entry 18: the service goes to 0, the saved position of the
            // playlist's current item is cleared, and the seek bar resets only when the shown
            // track is the service's.
            case R.id.rewind: {
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem lastItem = playlist.getCurrentItem();
                        if (lastItem != null) {
                            audioCacheService.putInt(lastItem.getUri(), 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrack()) {
                            progressSeekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
            }
            break;
            case R.id.stop: {
                if (isPlaylistPlaying()) {
                    Intent stopIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.STOP", null, this, AudioService.class);
                    startService(stopIntent);
                }
            }
            break;
            default:
                if (!ThemeHelper.handleMenuItem(this, item)) {
                    if (!super.onOptionsItemSelected(item)) {
                        result = false;
                    }
                }
                break;
        }
        return result;
    }

    /**
     * Notifies ActivityTracker before the superclass onPause.
     */
    @Override
    protected void onPause() {
        ActivityTracker.pauseSession();
        ActivityTracker.onPause(this);
        super.onPause();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }

    /**
     * Sets the menu entries' visibility each time the menu is prepared. Go to current track needs
     * a valid playlist index other than the shown one. Cancel is also shown for queued downloads
     * here.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaylistPlaying = playlist.indexOfUri(audioService.getCurrentUrl()) != -1;
                int currentIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(isPlaylistPlaying && currentIndex != -1 &&
                        currentIndex != currentTrack);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }
        if (audioCacheService != null && playlist != null) {
            String url = getCurrentUrl();
            AudioItem item = playlist.getItem(currentTrack);
            boolean isDownloadable = item != null && item.isDownloadable() && !audioCacheService.isLoaded(url);

            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && isDownloadable(url));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(url));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable()
                        && audioCacheService.isLoaded(getCurrentUrl()));
            }
        } else {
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
     * The saved index is read back in onCreate under the same key.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", currentTrack);
    }

    /**
     * Loads the playlist from the intent if none is held, then shows currentTrack or the intent's
     * TRACK_INDEX. It rereads the play mode preference, binds both services when neither bound nor
     * binding, and registers each receiver once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onStart();
        if (playlist == null) {
            playlist = getIntent().getParcelableExtra("PLAYLIST");
        }

        if (playlist != null) {
            if (currentTrack != -1) {
                loadTrack(currentTrack);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                }
            }
        }

        // Read again on every start so a change made in PodcastPreferences takes effect when the
        // user returns.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The binding flag is set before bindService so another onStart or startAudioIntent does
        // not bind a second time while this one is pending.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent startAudioServiceIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.START", null, this, AudioService.class);
            startAudioServiceIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
            bindService(startAudioServiceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(startIntent, cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and clears the field, so registrations stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev232445.app294309.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                registerReceiver(downloadReceiver, filter);
            }
        }
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                registerReceiver(cacheServiceReceiver, filter);
            }
        }
        // Syncs the playback views; this only has an effect when audioService is already set.
        refreshPlaybackViews();
    }

    /**
     * Saves the cache to the file that the LOADED handler matches, unbinds both services,
     * unregisters the receivers and drops cached views. Without a bound cache service, the save
     * goes out as a SAVE_CACHE intent.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (audioCacheService != null) {
            audioCacheService.saveCache("Podcast6532_cache.dat");
        } else {
            Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.SAVE_CACHE", null, this, AudioCacheService.class);
            intent.putExtra("com.mivorio.dev232445.app294309.extra.FILENAME", "Podcast6532_cache.dat");
            startService(intent);
        }
        // Clearing both flags and the reference lets the next onStart bind again, and makes every
        // later service use see null until then.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        // These views are cleared so they are looked up again after the next start.
        statusText = null;
        progressSeekBar = null;
        ActivityTracker.onStop();
    }

    /**
     * Sends the intent with startService so the service runs on its own, then binds with the same
     * intent if no bind is active yet. When already bound, it refreshes the playback views at
     * once.
     */
    private void startAudioIntent(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            audioServiceBinding = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            refreshPlaybackViews();
        }
    }
}
