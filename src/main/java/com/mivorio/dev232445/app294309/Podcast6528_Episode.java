/*
 * Shows one episode of a playlist and lets the user play, pause, stream, rewind, download, cancel
 * or delete it through buttons, a long-press context menu and the options menu. onStart takes the
 * playlist and track index from the intent, loads the track into the views, binds an audio service
 * and a cache service, and registers receivers for audio, downloader and cache broadcasts. onStop
 * saves the cache to "Podcast6528_cache.dat", unbinds both services, unregisters the receivers and
 * drops cached views. The cache service holds a saved position and a CacheState for each episode
 * URI, which playback, menus and receivers read and write. The receivers act only on broadcasts
 * whose URI equals getCurrentFile(), and refresh the buttons, status text, seek bar and menu
 * items.
 */
package com.mivorio.dev232445.app294309;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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
import android.content.Context;

public class Podcast6528_Episode extends SherlockActivity {
    /**
     * Index of the shown episode in playlist, or -1 when none has been loaded. loadTrack changes
     * it only when the playlist has an item at the new index. onSaveInstanceState stores it under
     * "Track" and onCreate reads it back.
     */
    int trackIndex = -1;
    /**
     * audioBound and audioBinding together stop a second bind: onStart and startAudioService bind
     * only when the matching flag is false and set audioBinding first. onStop clears both flags
     * after unbinding.
     */
    boolean audioBound;
    private boolean audioBinding;
    /**
     * Same rule as audioBinding, for the cache service connection made in onStart.
     */
    private boolean cacheBinding;
    /**
     * Null until the connection delivers the service and again after onStop, so methods check it
     * before each use.
     */
    AudioService audioService;
    boolean cacheBound;
    /**
     * Source of per-URI cache states and saved positions in milliseconds. Null before connection
     * and after onStop; callers fall back to service intents or skip the step.
     */
    AudioCacheService cacheService;
    Playlist playlist;
    SeekBar seekBar;
    TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    ProgressBar downloadProgress;
    /**
     * -1 means not looked up yet; onCreate resolves it, and a negative result makes the action bar
     * show the app name instead of a theme name.
     */
    int themeId = -1;
    private MenuItem gotoTrackItem;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of filling its share intent.
     */
    private boolean shareEnabled = false;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ImageView frostingView;
    /**
     * Mode passed to startPlayback by the Play context item; onStart replaces this default with
     * the user's preference.
     */
    PlayMode playbackMode = PlayMode.STREAM;
    /**
     * Used by AudioCacheServiceReceiver to post a delayed task after a deletion; created with the
     * activity so it posts to the thread that created the activity.
     */
    final Handler handler = new Handler();
    /**
     * The two listeners are swapped onto buttonsView by setPlayPauseVisible, so a tap on the
     * button area matches the button shown.
     */
    private EpisodeActionClickListener2 playClickListener = new EpisodeActionClickListener2(this, (byte) 0);
    private EpisodePlayClickListener4 pauseClickListener = new EpisodePlayClickListener4(this, (byte) 0);
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Both connections are handed to bindService in onStart and startAudioService, and to
     * unbindService in onStop.
     */
    private ServiceConnection audioConnection = new EpisodeServiceConnection3(this);
    private ServiceConnection cacheConnection = new EpisodeCacheConnection3(this);
    /**
     * Each receiver is created and registered in onStart only when its field is null, and onStop
     * unregisters it and nulls the field, so one instance is registered per start.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    boolean reloadPending;

    /**
     * Looks the seek bar up lazily. onStop nulls the field, so the next call finds it again.
     * Callers check this result and then use the seekBar field directly.
     */
    final SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return this.seekBar;
    }

    /**
     * Maps the cache's NONE, or no cache service at all, to the caller's default. For example a
     * file the cache reports as NONE with default PLAYING yields PLAYING, while a file reported as
     * DOWNLOADING yields DOWNLOADING.
     */
    final CacheState getCacheState(String file, CacheState defaultState) {
        CacheState state;
        if (this.cacheService != null) {
            state = this.cacheService.getState(file);
        } else {
            state = CacheState.NONE;
        }
        return state == CacheState.NONE ? defaultState : state;
    }

    // Shows the episode at the given index and syncs the controls with the player state.
    void loadTrack(int trackIndex) {
        // Without a playlist, or for an index with no item, nothing is updated and trackIndex
        // keeps its previous value.
        if (this.playlist != null) {
            AudioItem episode = this.playlist.getItem(trackIndex);
            if (episode != null) {
                this.trackIndex = trackIndex;
                String title = episode.getTitle();
                String description = episode.getDescription();
                String pubDate = "";
                // The raw date string is kept if parsing fails; a parsed date becomes a phrase
                // relative to now, with a minimum resolution of 60000 ms (one minute).
                if (episode.getDate() != null && episode.getDate().length() > 0) {
                    pubDate = episode.getDate();
                    Date pubDateParsed = DateParser.parse(pubDate);
                    Date current = new Date();
                    if (pubDateParsed != null) {
                        pubDate = DateUtils.getRelativeTimeSpanString(pubDateParsed.getTime(), current.getTime(), 60000, 262144).toString();
                    }
                }
                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }
                TextView trackView = (TextView) findViewById(R.id.track_text);
                // Builds the "x of y" label with a 1-based position: trackIndex 0 in a 12-item
                // playlist gives the values 1 and 12.
                if (this.trackIndex != -1 && this.playlist != null) {
                    String trackOf = getString(R.string.x_of_y, new Object[]{Integer.valueOf(this.trackIndex + 1), Integer.valueOf(this.playlist.size())});
                    if (trackView != null) {
                        trackView.setText(trackOf);
                        trackView.setVisibility(0);
                    }
                } else if (trackView != null) {
                    trackView.setVisibility(8);
                }
                TextView dateView = (TextView) findViewById(R.id.date_text);
                // An empty date string hides the date view rather than showing a blank line.
                if (pubDate == null || pubDate.length() <= 0) {
                    if (dateView != null) {
                        dateView.setVisibility(8);
                    }
                } else if (dateView != null) {
                    dateView.setText(pubDate);
                    dateView.setVisibility(0);
                }
                TextView descriptionView = (TextView) findViewById(R.id.description_text);
                if (descriptionView != null) {
                    // A null description shows the no_description string instead.
                    if (description != null) {
                        descriptionView.setText(description);
                    } else {
                        descriptionView.setText(getString(R.string.no_description));
                    }
                }
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistView = (TextView) findViewById(R.id.artist_text);
                if ("".length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistView != null) {
                        artistView.setText("");
                        artistView.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(8);
                    }
                }
                // The status comes from the cache state of the episode URI, so a download in
                // progress is shown as soon as the track is loaded.
                refreshStatus(episode.getUri());
                // The seek bar works in milliseconds, so the item duration is multiplied by 1000:
                // a duration of 90 gives a maximum of 90000. A zero or negative duration leaves
                // the total time and maximum unchanged.
                if (episode.getDuration() > 0) {
                    setTotalTime(FormatUtils.formatDuration(episode.getDuration()));
                    if (getSeekBar() != null) {
                        this.seekBar.setMax(episode.getDuration() * 1000);
                    }
                }
                // The position saved in the cache for this URI is applied after the maximum is
                // set, so setProgress is not clipped by an old maximum.
                restoreProgress(episode.getUri());
                updateGotoItem();
                updateMenuItems();
                // Mirrors the STATE_CHANGED handling in AudioServiceReceiver, but reads the state
                // straight from the bound service, so the screen matches the player when a track
                // is loaded after the player has changed state.
                if (this.audioService != null) {
                    setPlayPauseVisible(this.audioService.isPlaying());
                    PlaybackState state = this.audioService.getState();
                    if (state == PlaybackState.Playing) {
                        updateSeekBar();
                        startSpinner();
                        showCacheState(getCacheState(getCurrentFile(), CacheState.PLAYING));
                    } else if (state == PlaybackState.Paused) {
                        stopSpinner();
                        showCacheState(CacheState.PAUSED);
                    } else if (state == PlaybackState.Stopped) {
                        resetProgress();
                        startSpinner();
                        showCacheState(getCacheState(getCurrentFile(), CacheState.STOPPED));
                    } else if (state == PlaybackState.Preparing) {
                        startSpinner();
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(this.trackIndex);
                            // "Buffering" is shown only for a downloadable item that the cache has
                            // not loaded; local files and cached items prepare without that text.
                            if (item != null && item.isDownloadable() && (this.cacheService == null || !this.cacheService.isLoaded(item.getUri()))) {
                                showStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                }
                String analyticsAction = "Podcast";
                analyticsAction = analyticsAction + " (" + ThemeHelper.getThemeName(this, this.themeId) + ")";
            }
        }
    }

    /**
     * Starts the service so it keeps running on its own, then binds with flag 1 (BIND_AUTO_CREATE)
     * if no binding exists. When already bound, only the seek bar is refreshed; otherwise the
     * refresh waits for the connection.
     */
    void startAudioService(Intent intent) {
        startService(intent);
        if (!this.audioBound) {
            this.audioBinding = true;
            bindService(intent, this.audioConnection, 1);
            return;
        }
        updateSeekBar();
    }

    /**
     * Adds an item in group 0 with order 0 unless one with the same ID is already in the menu, so
     * the several branches of onCreateContextMenu cannot add a duplicate.
     */
    private static void addMenuItem(ContextMenu contextMenu, int action, int textResId) {
        boolean exists = contextMenu.findItem(action) != null;
        if (!exists) {
            contextMenu.add(0, action, 0, textResId);
        }
    }

    /**
     * STOPPED and READY clear the status text; every other state shows the label that CacheState
     * supplies for this context.
     */
    void showCacheState(CacheState state) {
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            if (state == CacheState.STOPPED || state == CacheState.READY) {
                this.statusText.setText("");
            } else {
                this.statusText.setText(state.getLabel(this));
            }
        }
    }

    // Plays the current track directly, from the cache, by streaming, or starts a download first.
    void startPlayback(PlayMode playMode) {
        // Does nothing unless the playlist exists and trackIndex is a valid index in it.
        if (this.playlist != null && this.playlist.isValidIndex(this.trackIndex)) {
            // The bound service receives the playlist, is prepared and set to auto-play before the
            // PLAY intent is sent, so the intent's track index refers to the same playlist.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.prepare();
                this.audioService.setAutoPlay(true);
            }
            AudioItem episode = this.playlist.getItem(this.trackIndex);
            if (episode != null) {
                // Local files and assets play without any cache lookup. The seek bar position is
                // sent as SEEK_TO and also saved in the cache: a seek bar at 125000 starts
                // playback at 125000 ms and stores 125000 for the URI.
                if (episode.isLocalFile() || episode.isAsset()) {
                    Intent intent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", this.trackIndex);
                    intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
                    int progress = getSeekProgress();
                    intent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", progress);
                    if (this.cacheService != null) {
                        this.cacheService.putInt(episode.getUri(), progress);
                    }
                    showCacheState(CacheState.PLAYING);
                    startAudioService(intent);
                } else if (!episode.getTrackType().isLiveStream() && episode.isDownloadable()) {
                    if (this.cacheService != null) {
                        Intent playIntent;
                        int progress;
                        // An episode already in the cache plays through the same PLAY intent; the
                        // label reads STREAMING only if the service already holds this file and
                        // reports that it is streaming.
                        if (this.cacheService.isLoaded(episode.getUri())) {
                            playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", this.trackIndex);
                            playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
                            progress = getSeekProgress();
                            playIntent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", progress);
                            this.cacheService.putInt(episode.getUri(), progress);
                            if (this.audioService != null && isCurrentFile(this.audioService.getCurrentItem().getUri()) && this.audioService.isStreaming()) {
                                showCacheState(CacheState.STREAMING);
                            } else {
                                showCacheState(CacheState.PLAYING);
                            }
                            startAudioService(playIntent);
                        } else if (playMode == PlayMode.STREAM) {
                            playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", this.trackIndex);
                            playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
                            progress = getSeekProgress();
                            playIntent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", progress);
                            this.cacheService.putInt(episode.getUri(), progress);
                            if (this.audioService != null && isCurrentFile(this.audioService.getCurrentItem().getUri()) && this.audioService.isPlayingFromCache()) {
                                showCacheState(CacheState.PLAYING);
                            } else {
                                showCacheState(CacheState.STREAMING);
                            }
                            startAudioService(playIntent);
                        } else if (isDownloadable(episode.getUri())) {
                            String uri = episode.getUri();
                            if (uri != null && uri.length() > 0) {
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    // The seek position is saved before the download starts so
                                    // playback of the finished file can resume from it.
                                    this.cacheService.putInt(episode.getUri(), getSeekProgress());
                                    if (!this.cacheService.download(uri, false, true)) {
                                        Toast.makeText(this, "Error: unable start download.", 1).show();
                                    }
                                } else {
                                    Toast.makeText(this, "Error: external storage not available (no SD card).", 1).show();
                                }
                            }
                        }
                    } else {
                        // Remote downloadable episodes need the bound cache service; without it
                        // only an error toast is shown.
                        Toast.makeText(this, "Error: unable to access cache.", 1).show();
                    }
                }
            }
        }
    }

    /**
     * showPause true hides the play button (8 is GONE), shows the pause button and makes a tap on
     * the button area pause; false does the reverse. Buttons are looked up lazily and missing
     * views are skipped.
     */
    void setPlayPauseVisible(boolean showPause) {
        int i = 0;
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            this.buttonsView.setOnClickListener(showPause ? this.pauseClickListener : this.playClickListener);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(showPause ? 8 : 0);
        }
        if (this.pauseButton != null) {
            ImageButton imageButton = this.pauseButton;
            if (!showPause) {
                i = 8;
            }
            imageButton.setVisibility(i);
        }
    }

    /**
     * False without a cache service. True for any cache state other than QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING, including NONE.
     */
    private boolean isDownloadable(String uri) {
        boolean result = false;
        if (this.cacheService != null) {
            CacheState state = this.cacheService.getState(uri);
            if (!(state == CacheState.QUEUED || state == CacheState.DOWNLOADING || state == CacheState.DOWNLOADED || state == CacheState.PLAYING)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * True when the audio service's current URL belongs to this playlist, whatever track is shown
     * and whether or not it is playing.
     */
    private boolean isCurrentPlaying() {
        boolean z = false;
        if (this.audioService != null && this.playlist != null) {
            z = this.playlist.indexOfUri(this.audioService.getCurrentUrl()) != -1;
        }
        return z;
    }

    /**
     * True only for QUEUED or DOWNLOADING; false without a cache service.
     */
    private boolean isDownloading(String uri) {
        boolean result = false;
        if (this.cacheService != null) {
            CacheState state = this.cacheService.getState(uri);
            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Stricter than isCurrentPlaying: the service's track index must also equal the shown track.
     */
    private boolean isCurrentTrackActive() {
        boolean z = false;
        if (this.audioService != null && this.playlist != null && this.playlist.indexOfUri(this.audioService.getCurrentUrl()) != -1 && this.audioService.getTrackIndex() == this.trackIndex) {
            z = true;
        }
        return z;
    }

    /**
     * An empty or null file never matches, so the empty string getCurrentFile returns when no item
     * is shown never counts as a match.
     */
    final boolean isCurrentFile(String file) {
        return file != null && file.length() > 0 && file.equals(getCurrentFile());
    }

    /**
     * Acts only when the shown track is the one in the audio service. The cache state becomes
     * PAUSED before the PAUSE intent is sent, so the stored state is already set when the service
     * reports the change.
     */
    final void pausePlayback() {
        if (this.audioService != null && this.playlist != null) {
            boolean current = this.playlist.indexOfUri(this.audioService.getCurrentUrl()) != -1 && this.audioService.getTrackIndex() == this.trackIndex;
            if (current) {
                if (this.cacheService != null) {
                    this.cacheService.putState(getCurrentFile(), CacheState.PAUSED);
                }
                startService(new Intent("com.mivorio.dev232445.app294309.audio.action.PAUSE", null, this, AudioService.class));
            }
        }
    }

    final void showStatusText(String text) {
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            this.statusText.setText(text);
        }
    }

    /**
     * Returns 0 when no seek bar is found, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        int progress = 0;
        if (getSeekBar() != null) {
            progress = this.seekBar.getProgress();
        }
        return progress;
    }

    /**
     * Without a cache service the status text is left as it was.
     */
    final void refreshStatus(String uri) {
        if (this.cacheService != null) {
            showCacheState(this.cacheService.getState(uri));
        }
    }

    /**
     * Returns an empty string without a playlist or when no item exists at trackIndex.
     */
    final String getCurrentFile() {
        // Broadcast receivers compare incoming URIs against this value to decide whether a
        // broadcast concerns the shown episode.
        if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null) {
                return item.getUri();
            }
        }
        return "";
    }

    /**
     * Restores the saved position in milliseconds. Zero or a missing value resets the seek bar to
     * the start.
     */
    final void restoreProgress(String uri) {
        // Without a cache service nothing changes, not even a reset to zero.
        if (this.cacheService != null) {
            int progress = this.cacheService.getInt(uri);
            if (progress > 0 && getSeekBar() != null) {
                this.seekBar.setProgress(progress);
                setCurrentTime(FormatUtils.formatDurationMillis(progress));
            } else {
                resetProgress();
            }
        }
    }

    /**
     * Shows the "go to current track" item when the service plays from this playlist and the
     * playlist's current index differs from the shown track. For example, current index 3 with
     * track 5 shown makes it visible. The menu is rebuilt only when visibility changes.
     */
    final void updateGotoItem() {
        if (this.gotoTrackItem != null) {
            boolean currentVisible = this.gotoTrackItem.isVisible();
            boolean enable = this.audioService != null && this.trackIndex != -1 && isCurrentPlaying();
            // A null playlist counts as a different track, but enable is already false then
            // because isCurrentPlaying needs the playlist.
            boolean notSameTrack = (this.playlist == null || this.playlist.getCurrentIndex() != this.trackIndex) ? true : false;
            enable = enable && notSameTrack;
            if (currentVisible != enable) {
                this.gotoTrackItem.setVisible(enable);
                invalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String text) {
        if (this.totalTimeText == null) {
            this.totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeText != null) {
            this.totalTimeText.setText(text);
        }
    }

    /**
     * Menu items are null until onCreateOptionsMenu has run, and each is skipped while null. The
     * options menu is invalidated only when some visibility really changes, so frequent download
     * progress broadcasts do not rebuild it each time.
     */
    final void updateMenuItems() {
        boolean download = false;
        boolean invalidate = false;
        if (this.cacheService == null || this.playlist == null) {
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                invalidate = true;
            }
            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                invalidate = true;
            }
        } else {
            String file = getCurrentFile();
            AudioItem episode = this.playlist.getItem(this.trackIndex);
            // downloadable means the item can be downloaded and the cache has not loaded it yet;
            // download and cancel items both require it.
            boolean downloadable = episode != null && episode.isDownloadable() && !this.cacheService.isLoaded(file);
            if (this.downloadItem != null) {
                boolean currentVisible = this.downloadItem.isVisible();
                boolean isVisible = downloadable && isDownloadable(file);
                if (currentVisible != isVisible) {
                    this.downloadItem.setVisible(isVisible);
                    invalidate = true;
                }
            }
            if (this.cancelDownloadItem != null) {
                boolean currentVisible = this.cancelDownloadItem.isVisible();
                // Cancel is shown only while the state is DOWNLOADING; onPrepareOptionsMenu uses
                // isDownloading, which also counts QUEUED.
                boolean isVisible = downloadable && this.cacheService != null && this.cacheService.getState(file) == CacheState.DOWNLOADING;
                if (currentVisible != isVisible) {
                    this.cancelDownloadItem.setVisible(isVisible);
                    invalidate = true;
                }
            }
            if (this.deleteItem != null) {
                boolean currentVisible = this.deleteItem.isVisible();
                // Delete is offered only for a downloadable episode that the cache has loaded.
                if (episode != null && episode.isDownloadable() && this.cacheService.isLoaded(getCurrentFile())) {
                    download = true;
                }
                if (currentVisible != download) {
                    this.deleteItem.setVisible(download);
                    invalidate = true;
                }
            }
        }
        if (invalidate) {
            invalidateOptionsMenu();
        }
    }

    final void setCurrentTime(String text) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(text);
        }
    }

    /**
     * Puts the seek bar at 0 and the elapsed time at "0:00" without touching the saved position in
     * the cache.
     */
    final void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Looks the seek bar up again on every call. Nothing happens until the audio service is
     * connected. When the service is prepared on the shown track, duration and position come from
     * the player; otherwise the saved cache position is shown.
     */
    final void updateSeekBar() {
        boolean enable = false;
        boolean sameTrack = false;
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null && this.audioService != null) {
            boolean isCurrentTrack;
            // The service's URL must belong to this playlist and its track index must equal the
            // shown one before live player values are used.
            if (this.playlist == null || this.playlist.indexOfUri(this.audioService.getCurrentUrl()) == -1) {
                isCurrentTrack = false;
            } else {
                isCurrentTrack = true;
            }
            if (isCurrentTrack && this.audioService.getTrackIndex() == this.trackIndex) {
                sameTrack = true;
            }
            if (this.audioService.isPrepared() && sameTrack) {
                this.seekBar.setMax(this.audioService.getDuration());
                int progress = this.audioService.getPosition();
                // A zero or negative player position shows 0 and "0:00".
                if (progress > 0) {
                    this.seekBar.setProgress(progress);
                    setCurrentTime(FormatUtils.formatDurationMillis(progress));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int total = this.audioService.getDuration();
                if (total > 0) {
                    setTotalTime(FormatUtils.formatDurationMillis(total));
                } else {
                    setTotalTime("0:00");
                }
                // While the player runs, positionUpdater is posted to the seek bar one second
                // later.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.positionUpdater, 1000);
                }
            } else {
                AudioItem item;
                if (this.playlist != null) {
                    item = this.playlist.getItem(this.trackIndex);
                } else {
                    item = null;
                }
                // With no cache service or no item only the bar is reset; the elapsed-time text
                // keeps its previous value.
                if (this.cacheService == null || item == null) {
                    this.seekBar.setProgress(0);
                } else {
                    int progress = this.cacheService.getInt(item.getUri());
                    if (progress > 0) {
                        this.seekBar.setProgress(progress);
                        setCurrentTime(FormatUtils.formatDurationMillis(progress));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
            }
            // A new listener is installed on each call, replacing the previous one.
            this.seekBar.setOnSeekBarChangeListener(new EpisodeSeekBarListener4(this));
            // The pause button shows only when the service is playing the shown track; for any
            // other track the play button shows.
            if (this.audioService.isPlaying() && sameTrack) {
                enable = true;
            }
            setPlayPauseVisible(enable);
        }
    }

    /**
     * The blinking of the elapsed time runs through this object, driven by EpisodeBlinkTask3.
     */
    private ProgressSpinner spinner = new ProgressSpinner(new EpisodeBlinkTask3(this));

    /**
     * While paused, the elapsed time blinks.
     */
    final void stopSpinner() {
        // Called for the Paused state, from loadTrack and from AudioServiceReceiver.
        if (this.spinner != null) {
            this.spinner.start();
        }
    }

    final void startSpinner() {
        // Ends the blinking. Does nothing until the elapsed-time view has been looked up; when it
        // runs, it also makes that view visible.
        if (this.spinner != null && this.currentTimeText != null) {
            this.spinner.stop();
            this.currentTimeText.setVisibility(0);
        }
    }

    /**
     * Posted by updateSeekBar while the shown track is playing.
     */
    Runnable positionUpdater = new EpisodeProgressUpdater4(this);

    @Override
    public void onBackPressed() {
        // The tracker is told before finish() so it sees the back press while the activity is
        // still alive.
        ActivityTracker.onBackPressed(this);
        finish();
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // IDs 11 to 19 match the items added in onCreateContextMenu; any other ID goes to the
        // superclass, and handled IDs return true.
        int itemId = item.getItemId();
        // 11, download and play: uses the bound cache service if present, otherwise sends a
        // DOWNLOAD intent with AUTOPLAY true, which starts the cache service.
        if (itemId == 11) {
            if (this.cacheService != null) {
                this.cacheService.download(getCurrentFile(), false, true);
            } else {
                Intent download = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                download.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentFile());
                download.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", true);
                startService(download);
            }
        } else if (itemId == 12) {
            if (this.cacheService != null) {
                this.cacheService.download(getCurrentFile(), false, false);
            } else {
                Intent download = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                download.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentFile());
                download.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
                startService(download);
            }
        } else if (itemId == 13) {
            // 13, cancel download: needs the bound cache service and does nothing without it.
            if (this.cacheService != null) {
                this.cacheService.cancelDownload(getCurrentFile());
            }
        } else if (itemId == 16) {
            if (isCurrentTrackActive()) {
                pausePlayback();
            }
        } else if (itemId == 15) {
            startPlayback(this.playbackMode);
        } else if (itemId == 14) {
            startPlayback(PlayMode.STREAM);
        } else if (itemId == 17) {
            // 17, stop: the STOP intent is sent whenever the service plays from this playlist,
            // even if another track of it is shown.
            if (isCurrentPlaying()) {
                startService(new Intent("com.mivorio.dev232445.app294309.audio.action.STOP", null, this, AudioService.class));
            }
        } else if (itemId == 18) {
            // 18, rewind: the player seeks to 0 and the saved position of the playlist's current
            // item becomes 0; the seek bar is reset only if that item is also the shown track.
            if (isCurrentPlaying()) {
                this.audioService.seekTo(0);
                if (this.cacheService != null && this.playlist != null) {
                    AudioItem episode = this.playlist.getCurrentItem();
                    if (episode != null) {
                        this.cacheService.putInt(episode.getUri(), 0);
                    }
                }
                if (getSeekBar() != null && isCurrentTrackActive()) {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
        } else if (itemId == 19) {
            // 19, delete: direct call when bound, otherwise a DELETE intent for the cache service.
            if (this.cacheService != null) {
                this.cacheService.deleteItem(getCurrentFile());
            } else {
                Intent delete = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this, AudioCacheService.class);
                delete.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentFile());
                startService(delete);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_episode_podcast6528);
        // Play, pause and the button area are registered for the context menu, so a long press on
        // any of them opens onCreateContextMenu.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            registerForContextMenu(this.playButton);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            registerForContextMenu(this.pauseButton);
        }
        if (this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            registerForContextMenu(this.buttonsView);
        }
        // The theme index is resolved once; a negative result falls back to the app name for the
        // title.
        if (this.themeId == -1) {
            this.themeId = ThemeHelper.getThemeIndex(this, "com.mivorio.dev232445.app294309.Podcast6528");
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ThemeHelper.setHomeEnabled(actionBar, true);
            if (this.themeId >= 0) {
                ThemeHelper.setTitle(actionBar, ThemeHelper.getThemeName(this, this.themeId));
            } else {
                ThemeHelper.setTitle(actionBar, getString(R.string.app_name));
            }
        }
        View backgroundView = findViewById(R.id.background_frosting);
        if (backgroundView != null) {
            backgroundView.setBackgroundColor(2134061875);
        }
        // After recreation the saved index is restored, but the track loads here only if a
        // playlist is already held; otherwise onStart loads it.
        if (savedInstanceState != null) {
            this.trackIndex = savedInstanceState.getInt("Track");
            if (this.playlist != null && this.trackIndex != -1) {
                loadTrack(this.trackIndex);
            }
        }
        // Only when a playlist is already held and no track is set does this take the playlist and
        // index from the intent.
        if (this.playlist != null && this.trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = (Playlist) intent.getParcelableExtra("PLAYLIST");
                loadTrack(trackIndex);
            }
        }
        ActivityTracker.onCreate(this);
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this
        // screen.
        setVolumeControlStream(3);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The menu is rebuilt on each long press from the current cache and player state; nothing
        // but the header is added until both the cache service and a playlist exist.
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (this.cacheService != null && this.playlist != null) {
                AudioItem episode = this.playlist.getItem(this.trackIndex);
                // First branch: a downloadable episode not yet in the cache gets download, cancel,
                // stream, pause and stop items as its states allow; it gets no plain Play item.
                if (episode != null && episode.isDownloadable() && !this.cacheService.isLoaded(getCurrentFile())) {
                    boolean isDownloadable = isDownloadable(getCurrentFile());
                    if (isDownloadable) {
                        addMenuItem(menu, 11, R.string.podcast_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.podcast_context_menu_download);
                    }
                    if (isDownloading(getCurrentFile())) {
                        addMenuItem(menu, 13, R.string.podcast_context_menu_cancel_download);
                    }
                    String file = getCurrentFile();
                    boolean canStream = false;
                    if (this.cacheService != null) {
                        CacheState state = this.cacheService.getState(file);
                        // Streaming is offered unless the file is already STREAMING, DOWNLOADING,
                        // DOWNLOADED, PLAYING or PAUSED in the cache.
                        canStream = (state == CacheState.STREAMING || state == CacheState.DOWNLOADING || state == CacheState.DOWNLOADED || state == CacheState.PLAYING || state == CacheState.PAUSED) ? false : true;
                    }
                    if (canStream) {
                        addMenuItem(menu, 14, R.string.podcast_context_menu_stream);
                    }
                    if (isCurrentTrackActive() && this.audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.podcast_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.podcast_context_menu_stop);
                    }
                } else if (this.audioService != null) {
                    if (!isCurrentTrackActive() || !this.audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.podcast_context_menu_play);
                    }
                    if (isCurrentTrackActive() && this.audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.podcast_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.podcast_context_menu_stop);
                    }
                } else if (!isCurrentTrackActive() || !this.audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.podcast_context_menu_play);
                }
                // Uses the seekBar field directly; after onStop it is null until something looks
                // it up again, and rewind is then not offered.
                if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.podcast_context_menu_rewind);
                }
                // Delete is offered whenever the cache has the file, in any of the branches above.
                if (this.cacheService.isLoaded(getCurrentFile())) {
                    addMenuItem(menu, 19, R.string.podcast_context_menu_delete);
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 0 comes from DialogFactory; other IDs go to the superclass.
        switch (id) {
            case 0:
                return DialogFactory.create(this);
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // The found items are kept in fields so updateMenuItems, updateGotoItem and
        // onPrepareOptionsMenu can change their visibility later.
        this.gotoTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        if (this.shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                String text;
                ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
                provider.setHistoryFileName("share_history.xml");
                text = "";
                String listeningTo = getString(R.string.listening_to);
                String appTitle = getTitle().toString();
                // Share text: listening_to, the title, then artist, feed and parsed date in
                // parentheses, then the URI. With title "Ep 5", artist "Host", feed "Feed" and a
                // date that fails to parse, the text is the listening_to string followed by " Ep 5
                // (Host, Feed) " and the URI.
                if (this.playlist != null) {
                    AudioItem episode = this.playlist.getItem(this.trackIndex);
                    if (episode != null) {
                        listeningTo = listeningTo + " " + episode.getTitle();
                        String artist = episode.getArtist();
                        String feed = episode.getAlbum();
                        String date = episode.getDate();
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasFeed = feed != null && feed.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasArtist || hasFeed || hasDate) {
                            listeningTo = listeningTo + " (";
                            if (hasArtist) {
                                listeningTo = listeningTo + artist;
                                if (hasFeed) {
                                    listeningTo = listeningTo + ", " + feed;
                                }
                                if (hasDate) {
                                    Date pubDateParsed = DateParser.parse(date);
                                    if (pubDateParsed != null) {
                                        listeningTo = listeningTo + ", " + DateUtils.formatDateTime(this, pubDateParsed.getTime(), 524304);
                                    }
                                }
                            } else if (hasFeed) {
                                listeningTo = listeningTo + feed;
                                if (hasDate) {
                                    Date pubDateParsed = DateParser.parse(date);
                                    if (pubDateParsed != null) {
                                        listeningTo = listeningTo + ", " + DateUtils.formatDateTime(this, pubDateParsed.getTime(), 524304);
                                    }
                                }
                            } else if (hasDate) {
                                Date pubDateParsed = DateParser.parse(date);
                                if (pubDateParsed != null) {
                                    listeningTo = listeningTo + DateUtils.formatDateTime(this, pubDateParsed.getTime(), 524304);
                                }
                            }
                            listeningTo = listeningTo + ")";
                        }
                        listeningTo = listeningTo + " ";
                        text = listeningTo + episode.getUri();
                    }
                } else {
                    text = listeningTo + " " + appTitle;
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                provider.setIntent(shareIntent);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Menu theming is applied after inflation and the share setup, so it also covers the items
        // found above.
        ThemeHelper.applyMenuTheme(inflater, menu, true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        super.onDestroy();
        // If set, the frosting view's drawables are detached before the reference is dropped.
        if (this.frostingView != null) {
            this.frostingView.setImageDrawable(null);
            this.frostingView.setBackgroundDrawable(null);
            this.frostingView = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent replaces the stored one, so onStart later reads the same extras. The
        // playlist is replaced only when the extra is present, and the shown track changes only
        // for an index other than -1.
        if (intent != null) {
            setIntent(intent);
            Playlist playlist = (Playlist) intent.getParcelableExtra("PLAYLIST");
            if (playlist != null) {
                this.playlist = playlist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Plain download without auto-play, by direct call or DOWNLOAD intent like context
            // item 12.
            case R.id.download:
                if (this.cacheService != null) {
                    this.cacheService.download(getCurrentFile(), false, false);
                } else {
                    Intent download = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                    download.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentFile());
                    download.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
                    startService(download);
                }
                result = true;
                break;
            case R.id.cancel_download:
                if (this.cacheService != null) {
                    this.cacheService.cancelDownload(getCurrentFile());
                }
                result = true;
                break;
            // Jumps the screen to the playlist's current track; a toast explains a missing
            // playlist or a current index of -1.
            case R.id.goto_current_track:
                if (this.playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                } else {
                    int target = this.playlist.getCurrentIndex();
                    if (target != -1) {
                        loadTrack(target);
                    } else {
                        Toast.makeText(this, R.string.error_no_current_track, 1).show();
                    }
                }
                result = true;
                break;
            // Same steps as the rewind context item (ID 18).
            case R.id.rewind:
                if (isCurrentPlaying()) {
                    this.audioService.seekTo(0);
                    if (this.cacheService != null && this.playlist != null) {
                        AudioItem episode = this.playlist.getCurrentItem();
                        if (episode != null) {
                            this.cacheService.putInt(episode.getUri(), 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                result = true;
                break;
            case R.id.stop:
                if (isCurrentPlaying()) {
                    startService(new Intent("com.mivorio.dev232445.app294309.audio.action.STOP", null, this, AudioService.class));
                }
                result = true;
                break;
            case R.id.delete:
                if (this.cacheService != null) {
                    this.cacheService.deleteItem(getCurrentFile());
                } else {
                    Intent delete = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this, AudioCacheService.class);
                    delete.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentFile());
                    startService(delete);
                }
                result = true;
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                result = true;
                break;
            default:
                // Unhandled items go first to ThemeHelper, then to the superclass if ThemeHelper
                // does not take them.
                result = ThemeHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onPause() {
        // The tracker session is paused before the tracker hears about onPause.
        ActivityTracker.pauseSession();
        ActivityTracker.onPause(this);
        super.onPause();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is shown and sets visibility on every call, unlike
        // updateMenuItems, which changes only differences.
        boolean enabled = false;
        boolean isDownloadable = false;
        if (this.gotoTrackItem != null) {
            if (this.playlist == null || this.audioService == null) {
                this.gotoTrackItem.setVisible(false);
            } else {
                // Go-to is shown when the service's URL is in the playlist, the playlist has a
                // current index, and that index differs from the shown track.
                this.gotoTrackItem.setVisible((this.playlist.indexOfUri(this.audioService.getCurrentUrl()) != -1 && this.playlist.getCurrentIndex() != -1) && this.playlist.getCurrentIndex() != this.trackIndex);
            }
        }
        if (this.cacheService == null || this.playlist == null) {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        } else {
            String file = getCurrentFile();
            AudioItem episode = this.playlist.getItem(this.trackIndex);
            // The download and cancel items both require an item that can be downloaded and is not
            // yet in the cache.
            if (episode != null && episode.isDownloadable() && !this.cacheService.isLoaded(file)) {
                isDownloadable = true;
            }
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(isDownloadable && isDownloadable(file));
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(isDownloadable && isDownloading(file));
            }
            if (this.deleteItem != null) {
                if (episode != null && episode.isDownloadable() && this.cacheService.isLoaded(getCurrentFile())) {
                    enabled = true;
                }
                this.deleteItem.setVisible(enabled);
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate from the same "Track" key after recreation.
        outState.putInt("Track", this.trackIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onStart();
        // The playlist comes from the intent only the first time; later starts keep the one
        // already held, which onNewIntent may have replaced.
        if (this.playlist == null) {
            this.playlist = (Playlist) getIntent().getParcelableExtra("PLAYLIST");
        }
        if (this.playlist != null) {
            // A track index already set, from saved state or an earlier load, wins over the
            // intent's index.
            if (this.trackIndex != -1) {
                loadTrack(this.trackIndex);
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
        // Re-read on each start so a preference change made elsewhere applies when the user
        // returns.
        this.playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        // START with player type 2 binds without playing; the flags stop a second bind while one
        // is pending or active.
        if (!(this.audioBound || this.audioBinding)) {
            this.audioBinding = true;
            Intent start = new Intent("com.mivorio.dev232445.app294309.audio.action.START", null, this, AudioService.class);
            start.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
            bindService(start, this.audioConnection, 1);
        }
        if (!(this.cacheBound || this.cacheBinding)) {
            this.cacheBinding = true;
            bindService(new Intent("com.mivorio.dev232445.app294309.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, 1);
        }
        IntentFilter f;
        // Audio broadcasts: state, now-playing text, position, track and error, all in the DEFAULT
        // category.
        if (this.audioReceiver == null) {
            f = new IntentFilter("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED");
            f.addAction("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED");
            f.addAction("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED");
            f.addAction("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED");
            f.addAction("com.mivorio.dev232445.app294309.broadcast.ERROR");
            f.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver(this);
            if (this.audioReceiver != null) {
                registerReceiver(this.audioReceiver, f);
            }
        }
        // Downloader broadcasts drive the download progress bar and status text.
        if (this.downloaderReceiver == null) {
            f = new IntentFilter("com.mivorio.dev232445.app294309.FileDownloader.broadcast.DOWNLOADED");
            f.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS");
            f.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED");
            f.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR");
            f.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver(this);
            if (this.downloaderReceiver != null) {
                registerReceiver(this.downloaderReceiver, f);
            }
        }
        // Cache broadcasts cover loading of the cache file, download start and end, deletion,
        // cancel, errors and status changes.
        if (this.cacheReceiver == null) {
            f = new IntentFilter("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED");
            f.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE");
            f.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE");
            f.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED");
            f.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED");
            f.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR");
            f.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED");
            f.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING");
            f.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver(this);
            if (this.cacheReceiver != null) {
                registerReceiver(this.cacheReceiver, f);
            }
        }
        // Runs before either service is connected on a first start, so it only looks up the seek
        // bar then; the connection callback is left to fill in live values.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The cache is saved under the same file name that AudioCacheServiceReceiver checks in
        // LOADED broadcasts; without a binding a SAVE_CACHE intent asks the service to do it.
        if (this.cacheService != null) {
            this.cacheService.saveCache("Podcast6528_cache.dat");
        } else {
            Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.SAVE_CACHE", null, this, AudioCacheService.class);
            intent.putExtra("com.mivorio.dev232445.app294309.extra.FILENAME", "Podcast6528_cache.dat");
            startService(intent);
        }
        // Services are unbound and their fields nulled only when bound, so methods stop using them
        // after the activity is stopped.
        if (this.audioBound) {
            unbindService(this.audioConnection);
            this.audioBound = false;
            this.audioBinding = false;
            this.audioService = null;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBinding = false;
            this.cacheService = null;
        }
        if (this.audioReceiver != null) {
            unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.downloaderReceiver != null) {
            unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.cacheReceiver != null) {
            unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again.
        this.statusText = null;
        this.seekBar = null;
        ActivityTracker.onStop();
    }

	/**
	 * Receives cache service broadcasts for the activity and ignores those whose URI or file
	 * differs from the shown episode.
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
	    final Podcast6528_Episode episode;

	    public AudioCacheServiceReceiver(Podcast6528_Episode episode) {
	        super();
	        this.episode = episode;
	    }

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        // LOADED is matched by file name, not URI: only the cache file this activity saves
	        // triggers a menu refresh.
	        if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
	            String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
	            if (filename != null && filename.equals("Podcast6528_cache.dat")) {
	                this.episode.updateMenuItems();
	            }
	        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING".equals(action)) {
	            String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	            if (uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentFile())) {
	                this.episode.updateMenuItems();
	            }
	        } else if (!"com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
	            if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
	                String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	                if (uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentFile())) {
	                    // After a delete the status text shows the deletion and a state sync task
	                    // runs 4500 ms later, with a toast shown at once.
	                    this.episode.showStatusText(context.getString(R.string.status_deleted));
	                    if (this.episode.handler != null) {
	                        this.episode.handler.postDelayed(new EpisodeStateSyncTask(this), 4500);
	                    }
	                    Toast.makeText(this.episode, context.getString(R.string.downloaded_file_deleted), 1).show();
	                }
	            } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {
	                String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	                if (uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentFile())) {
	                    this.episode.showCacheState(CacheState.CANCELLED);
	                    this.episode.updateMenuItems();
	                }
	            } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {
	                String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	                if (uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentFile())) {
	                    String message = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
	                    // An error without a message shows the ERROR state label; otherwise the
	                    // message follows "Error: ".
	                    if (message == null || message.length() <= 0) {
	                        this.episode.showCacheState(CacheState.ERROR);
	                    } else {
	                        this.episode.showStatusText("Error: " + message);
	                    }
	                    this.episode.updateMenuItems();
	                }
	            } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
	                // STATUS_CHANGE names the file in the FILE extra, not FROM_URI. The STATUS
	                // string must name a CacheState constant, since valueOf throws
	                // IllegalArgumentException otherwise.
	                String file = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
	                if (file != null && file.length() > 0 && file.equals(this.episode.getCurrentFile())) {
	                    String status = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATUS");
	                    if (status != null) {
	                        this.episode.showCacheState(CacheState.valueOf(status));
	                        this.episode.updateMenuItems();
	                    }
	                }
	            }
	        } else {
	            // Downloaded or already cached: hide the progress bar, then play or mark as downloaded.
	            String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	            if (uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentFile())) {
	                // The progress bar is looked up lazily and kept in the activity's field.
	                if (this.episode.downloadProgress == null) {
	                    this.episode.downloadProgress = (ProgressBar) this.episode.findViewById(R.id.download_progress);
	                }
	                if (this.episode.downloadProgress != null) {
	                    this.episode.downloadProgress.setVisibility(8);
	                }
	                this.episode.updateMenuItems();
	                // With AUTOPLAY the file starts playing and is marked PLAYING; without it, it is
	                // marked DOWNLOADED. In both cases, with an audio service on this file, the player's
	                // position is stored together with the state. A position of -1 stands for no audio
	                // service on this file, so only the state is changed.
	                if (intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false)) {
	                    if (this.episode.audioService != null && this.episode.playlist != null) {
	                        this.episode.audioService.setPlaylist(this.episode.playlist);
	                        this.episode.audioService.prepare();
	                        this.episode.audioService.setAutoPlay(true);
	                    }
	                    // Unlike startPlayback, this PLAY intent carries no SEEK_TO position.
	                    Intent play = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this.episode, AudioService.class);
	                    this.episode.showCacheState(CacheState.PLAYING);
	                    if (!(uri == null || this.episode.cacheService == null || this.episode.playlist == null)) {
	                        int position;
	                        if (this.episode.audioService != null && this.episode.audioService.isPrepared() && uri.equals(this.episode.audioService.getCurrentUrl())) {
	                            position = this.episode.audioService.getPosition();
	                        } else {
	                            position = -1;
	                        }
	                        if (position != -1) {
	                            this.episode.cacheService.putItemWithState(uri, position, CacheState.PLAYING);
	                        } else {
	                            this.episode.cacheService.putState(uri, CacheState.PLAYING);
	                        }
	                    }
	                    // startAudioService also binds the service if it is not bound yet.
	                    play.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", this.episode.trackIndex);
	                    play.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
	                    this.episode.startAudioService(play);
	                    return;
	                }
	                this.episode.showCacheState(CacheState.DOWNLOADED);
	                if (!(uri == null || this.episode.cacheService == null || this.episode.playlist == null)) {
	                    int position;
	                    if (this.episode.audioService != null && this.episode.audioService.isPrepared() && uri.equals(this.episode.audioService.getCurrentUrl())) {
	                        position = this.episode.audioService.getPosition();
	                    } else {
	                        position = -1;
	                    }
	                    if (position != -1) {
	                        this.episode.cacheService.putItemWithState(uri, position, CacheState.DOWNLOADED);
	                    } else {
	                        this.episode.cacheService.putState(uri, CacheState.DOWNLOADED);
	                    }
	                }
	            }
	        }
	    }
	}

	/**
	 * Receives audio service broadcasts and keeps the play/pause buttons, blinking, status text
	 * and seek bar in step with the player.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
	    final Podcast6528_Episode episode;

	    public AudioServiceReceiver(Podcast6528_Episode episode) {
	        super();
	        this.episode = episode;
	    }

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
	            String state = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
	            int audioType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
	            AudioItem item = (AudioItem) intent.getParcelableExtra("com.mivorio.dev232445.app294309.extra.CURRENT_ITEM");
	            // A state is applied only for player type 2 with a current item. The playlist's
	            // current index must equal the shown track, and the item must match the playlist's
	            // current item. Any other STATE_CHANGED gives the screen a stopped look: position 0 and
	            // the play button.
	            if (audioType == 2 && this.episode.playlist != null && item != null && this.episode.playlist.getCurrentIndex() == this.episode.trackIndex && item.isSameAs(this.episode.playlist.getCurrentItem())) {
	                // The STATE string must name a PlaybackState constant; valueOf throws for any
	                // other value and for null.
	                PlaybackState newState = PlaybackState.valueOf(state);
	                this.episode.setPlayPauseVisible(newState == PlaybackState.Playing);
	                if (newState == PlaybackState.Playing) {
	                    this.episode.updateSeekBar();
	                    this.episode.startSpinner();
	                    this.episode.showCacheState(this.episode.getCacheState(this.episode.getCurrentFile(), CacheState.PLAYING));
	                } else if (newState == PlaybackState.Paused) {
	                    this.episode.stopSpinner();
	                    this.episode.showCacheState(CacheState.PAUSED);
	                } else if (newState == PlaybackState.Stopped) {
	                    this.episode.resetProgress();
	                    this.episode.startSpinner();
	                    this.episode.showCacheState(this.episode.getCacheState(this.episode.getCurrentFile(), CacheState.STOPPED));
	                } else if (newState == PlaybackState.Preparing) {
	                    this.episode.startSpinner();
	                    if (this.episode.playlist != null) {
	                        AudioItem trackItem = this.episode.playlist.getItem(this.episode.trackIndex);
	                        if (trackItem != null && trackItem.isDownloadable() && (this.episode.cacheService == null || !this.episode.cacheService.isLoaded(trackItem.getUri()))) {
	                            this.episode.showStatusText(this.episode.getString(R.string.buffering));
	                        }
	                    }
	                }
	                // Only a Playing state refreshes the go-to-track item; the other states leave
	                // it unchanged.
	                if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
	                    this.episode.updateGotoItem();
	                    return;
	                }
	                return;
	            }
	            // Here the saved cache position is not touched; only the view shows 0.
	            this.episode.resetProgress();
	            this.episode.setPlayPauseVisible(false);
	            this.episode.startSpinner();
	        } else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
	            // Position updates for the shown file move the seek bar and are saved in the
	            // cache: a SEEK_POSITION of 61500 sets the bar to 61500 and stores 61500 for that
	            // file. A missing extra counts as 0.
	            String file = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
	            if (this.episode.isCurrentFile(file)) {
	                int position = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
	                if (this.episode.getSeekBar() != null) {
	                    this.episode.seekBar.setProgress(position);
	                    this.episode.setCurrentTime(FormatUtils.formatDurationMillis(position));
	                }
	                if (this.episode.cacheService != null) {
	                    this.episode.cacheService.putInt(file, position);
	                }
	            }
	        } else if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	            // Ignored.
	        } else {
	            // The screen follows a track change only when the service plays from this playlist
	            // and the new index differs from the shown one.
	            if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
	                int trackIndex = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", -1);
	                if (trackIndex != this.episode.trackIndex && this.episode.isCurrentPlaying()) {
	                    this.episode.loadTrack(trackIndex);
	                }
	            } else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action) && this.episode.audioService != null) {
	                this.episode.showCacheState(CacheState.ERROR);
	            }
	        }
	    }
	}

	/**
	 * Receives download progress broadcasts and turns them into status text and a progress bar for
	 * the shown episode.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {
	    final Podcast6528_Episode episode;

	    public FileDownloaderReceiver(Podcast6528_Episode episode) {
	        super();
	        this.episode = episode;
	    }

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS".equals(action)) {
	            String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	            if (uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentFile())) {
	                long position = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.PROGRESS_BYTES", 0);
	                long total = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.TOTAL_BYTES", 0);
	                // With a known total, the status shows both sizes and the bar shows the
	                // converted position against the converted total; the bar is hidden once the
	                // two are equal.
	                if (total > 0) {
	                    this.episode.showStatusText("Downloading " + FormatUtils.formatSizeWithTotal(position, total, this.episode.getString(R.string.progress_size_format_string)));
	                    int percent = FormatUtils.toInt(position);
	                    int totalPercent = FormatUtils.toInt(total);
	                    if (this.episode.downloadProgress == null) {
	                        this.episode.downloadProgress = (ProgressBar) this.episode.findViewById(R.id.download_progress);
	                    }
	                    if (this.episode.downloadProgress != null) {
	                        this.episode.downloadProgress.setMax(totalPercent);
	                        this.episode.downloadProgress.setProgress(percent);
	                        this.episode.downloadProgress.setVisibility(percent < totalPercent ? 0 : 8);
	                    }
	                } else {
	                    this.episode.showStatusText("Downloading " + FormatUtils.formatSize(position, "%.1f %s"));
	                }
	                this.episode.updateMenuItems();
	            }
	        } else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED".equals(action)) {
	            String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	            if (uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentFile())) {
	                this.episode.showCacheState(CacheState.CANCELLED);
	                if (this.episode.downloadProgress == null) {
	                    this.episode.downloadProgress = (ProgressBar) this.episode.findViewById(R.id.download_progress);
	                }
	                if (this.episode.downloadProgress != null) {
	                    this.episode.downloadProgress.setVisibility(8);
	                }
	                this.episode.updateMenuItems();
	            }
	        } else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR".equals(action)) {
	            String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	            if (uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentFile())) {
	                String message = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
	                if (message == null || message.length() <= 0) {
	                    this.episode.showCacheState(CacheState.ERROR);
	                } else {
	                    this.episode.showStatusText("Error: " + message);
	                }
	                if (this.episode.downloadProgress == null) {
	                    this.episode.downloadProgress = (ProgressBar) this.episode.findViewById(R.id.download_progress);
	                }
	                if (this.episode.downloadProgress != null) {
	                    this.episode.downloadProgress.setVisibility(8);
	                }
	                this.episode.updateMenuItems();
	            }
	        }
	    }
	}
}
