/*
 * Shows one podcast episode from a Playlist and lets the user play, stream, pause, stop, rewind,
 * download, cancel or delete it. The activity binds to AudioService and AudioCacheService in
 * onStart and drops both in onStop, so every method treats audioService and cacheService as
 * possibly null and often falls back to sending an intent to the service instead. loadTrack fills
 * the views for a track index and is the shared refresh point for onStart, onNewIntent, the goto
 * menu item and track-change broadcasts. Three nested receivers, registered in onStart and
 * unregistered in onStop, turn playback, cache and download broadcasts into status text, seek bar,
 * play/pause and menu updates, acting mostly only when a broadcast concerns the shown item.
 * Playback positions and cache states are kept in the cache service keyed by item URI, and the
 * cache is saved to a file in onStop.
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
 * Extends SherlockActivity, so the action bar and options menu use ActionBarSherlock types, while
 * context menu callbacks still receive the platform android.view.MenuItem.
 */
public class Podcast6533_Episode extends SherlockActivity {
    private ImageView artImage;
    /**
     * Null until onStart reads the PLAYLIST extra or onNewIntent supplies one; every method checks
     * it before use.
     */
    Playlist playlist;

    private TextView statusText;
    TextView currentTimeText;
    private TextView totalTimeText;
    SeekBar seekBar;

    ProgressBar downloadProgress;
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set true when a bind of audioConnection is started and reset only in onStop; onStart tests
     * it together with audioBound so it does not start a second bind while one is in flight.
     */
    private boolean audioBinding;
    /**
     * Same role as audioBinding, for the cache service connection.
     */
    private boolean cacheBinding;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    boolean audioBound = false;
    AudioService audioService;
    boolean cacheBound = false;
    AudioCacheService cacheService;
    boolean seeking;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * -1 means not yet looked up; onCreate resolves it once, and a negative result makes the title
     * fall back to app_name.
     */
    int themeIndex = -1;
    /**
     * Index into playlist of the shown episode; -1 means none. Saved under the "Track" key in
     * onSaveInstanceState and read back in onCreate.
     */
    int trackIndex = -1;
    private boolean shareItemEnabled = false;
    /**
     * Replaced from PodcastPreferences on each onStart; play uses it to decide whether a
     * downloadable item that is not cached is streamed or downloaded first.
     */
    PlayMode playMode = PlayMode.STREAM;
    /**
     * Created on the thread that builds the activity, so runnables posted to it by the cache
     * receiver run on that thread.
     */
    final Handler handler = new Handler();
    private ModeClickListener modeClickListener = new ModeClickListener(this, (byte) 0);
    private PlayClickListener6 playClickListener = new PlayClickListener6(this, (byte) 0);
    private MenuItem gotoItem;
    /**
     * The same object must be used for bindService in onStart and startPlayback and for
     * unbindService in onStop.
     */
    private ServiceConnection audioConnection = new AudioServiceConnection7(this);

    /**
     * Shows the item at trackIndex and syncs status, progress, menus and play buttons with
     * whatever services are bound. With no playlist, or no item at that index, nothing changes and
     * this.trackIndex keeps its old value.
     */
    void loadTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                this.trackIndex = trackIndex;
                String artist;
                String dateString;
                String title = item.getTitle();
                // podcast episodes carry no artist
                artist = "";
                String description = item.getDescription();
                // A missing or empty date hides the date row further down; a date DateParser
                // cannot parse is shown as the raw string.
                if (item.getDate() == null || item.getDate().length() <= 0) {
                    dateString = "";
                } else {
                    Date date = DateParser.parse(item.getDate());
                    Date today = new Date();
                    if (date != null) {
                        // Produces a relative span from now, resolved down to minutes, with
                        // abbreviated units.
                        dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                    } else {
                        dateString = item.getDate();
                    }
                }
                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }
                TextView trackText = (TextView) findViewById(R.id.track_text);
                if (this.trackIndex != -1 && playlist != null) {
                    // x_of_y gets a one-based position: index 0 in a playlist of 12 items passes 1
                    // and 12.
                    String track = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
                    if (trackText != null) {
                        trackText.setText(track);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else if (trackText != null) {
                    trackText.setVisibility(View.GONE);
                }
                TextView dateText = (TextView) findViewById(R.id.date_text);
                if (dateString != null && dateString.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(dateString);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else if (dateText != null) {
                    dateText.setVisibility(View.GONE);
                }
                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A null description shows the no_description string; an empty one is set as
                    // it is.
                    if (description != null) {
                        descriptionText.setText(description);
                    } else {
                        descriptionText.setText(getString(R.string.no_description));
                    }
                }
                // Because artist is set to empty above, the else branch always runs here and the
                // heading, divider line and artist text are hidden.
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                // Status first comes from the cache state; the playback branch further down may
                // overwrite it when the audio service is bound.
                refreshState(item.getUri());
                // A zero or negative item duration leaves total time and seek bar max as they were
                // until updateSeekBar takes them from the service. The max is scaled by 1000
                // because seek bar values are formatted with formatDurationMillis: a duration of
                // 90 gives a max of 90000.
                if (item.getDuration() > 0) {
                    setTotalTime(FormatUtils.formatDuration(item.getDuration()));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.getDuration() * 1000);
                    }
                }
                refreshProgress(item.getUri());
                updateOptionsMenu();
                updateDownloadItems();
                // Maps the service's PlaybackState to buttons, spinner and status the same way the
                // STATE_CHANGED handler in AudioServiceReceiver does, so loading into an ongoing
                // state looks like being told of it.
                if (audioService != null) {
                    setPlayButtons(audioService.isPlaying());
                    PlaybackState state = audioService.getState();
                    if (state == PlaybackState.Playing) {
                        updateSeekBar();
                        startSpinner();
                        // A state recorded in the cache, such as STREAMING, wins over PLAYING;
                        // PLAYING shows only when the cache has nothing for the item.
                        setStatus(resolveState(getCurrentItemId(), CacheState.PLAYING));
                    } else if (state == PlaybackState.Paused) {
                        stopSpinner();
                        setStatus(CacheState.PAUSED);
                    } else if (state == PlaybackState.Stopped) {
                        resetProgress();
                        startSpinner();
                        setStatus(resolveState(getCurrentItemId(), CacheState.STOPPED));
                    } else if (state == PlaybackState.Preparing) {
                        startSpinner();
                        if (playlist != null) {
                            AudioItem playItem = playlist.getItem(this.trackIndex);
                            if (playItem != null) {
                                // Buffering text appears only when the file must come over the
                                // network: downloadable and not in the cache, or no cache service
                                // to ask.
                                if (playItem.isDownloadable() && (cacheService == null || !cacheService.isLoaded(playItem.getUri()))) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }
                String screenName = "Podcast" + " (" + ThemeHelper.getThemeName(this, themeIndex) + ")";
            }
        }
    }

    /**
     * Looks up the seek bar once and keeps it; onStop clears the field so it is found again after
     * a restart.
     */
    final SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Returns the cache's state for id, or def when there is no cache service or the cache reports
     * NONE. Example: an item never cached gives NONE, so resolveState(id, STOPPED) returns
     * STOPPED.
     */
    final CacheState resolveState(String id, CacheState def) {
        CacheState result = CacheState.NONE;
        if (cacheService != null) {
            result = cacheService.getState(id);
        }
        if (result == CacheState.NONE) {
            return def;
        } else {
            return result;
        }
    }

    /**
     * startService delivers the PLAY intent and keeps the service started apart from the binding;
     * a bind follows only if not yet bound. When already bound the seek bar is refreshed here,
     * since this call starts no new connection.
     */
    void startPlayback(Intent intent) {
        startService(intent);
        if (!audioBound) {
            audioBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Adds an item only if none with that id exists, so adding the same id twice leaves one entry.
     */
    private static void addMenuItem(final ContextMenu menu, final int id, final int stringId) {
        if (menu.findItem(id) == null)
            menu.add(Menu.NONE, id, Menu.NONE, stringId);
    }

    /**
     * Looks up the status view lazily. STOPPED and READY clear the text instead of showing a
     * label; every other state shows its own label.
     */
    void setStatus(CacheState status) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            if (status == CacheState.STOPPED || status == CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Starts the shown track by one of three routes: live streams and local files play directly;
     * downloadable items play from the cache if loaded, else stream in STREAM mode or start a
     * download. Nothing happens for an invalid trackIndex, a missing playlist or an item that fits
     * none of the routes.
     */
    void play(PlayMode playMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The service is given this playlist, prepared and set to autoplay before the PLAY
            // intent reaches it.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.prepare();
                audioService.setAutoPlay(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.getTrackType().isLiveStream() || item.isLocalFile()) {
                    Intent intent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
                    // Player type 2 is also what onStart binds with and what AudioServiceReceiver
                    // requires before it reacts to STATE_CHANGED.
                    intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
                    // The seek bar progress is both sent as SEEK_TO and saved in the cache under
                    // the item URI, so a later refreshProgress shows the same point.
                    int seekTo = getSeekPosition();
                    intent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", seekTo);
                    if (cacheService != null) {
                        cacheService.putInt(item.getUri(), seekTo);
                    }
                    setStatus(CacheState.PLAYING);
                    startPlayback(intent);
                } else if (!item.getTrackType().isLiveStream() && item.isDownloadable()) {
                    if (cacheService != null) {
                        if (cacheService.isLoaded(item.getUri())) {
                            Intent intent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            intent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", seekTo);
                            cacheService.putInt(item.getUri(), seekTo);
                            // If the service is already streaming this same item, the status says
                            // STREAMING even though the file is now in the cache.
                            if (audioService != null && isCurrentItem(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
                                setStatus(CacheState.STREAMING);
                            } else {
                                setStatus(CacheState.PLAYING);
                            }
                            startPlayback(intent);
                        } else {
                            // STREAM mode plays from the network; the status says PLAYING instead
                            // of STREAMING only if the service already plays this item from the
                            // cache.
                            if (playMode == PlayMode.STREAM) {
                                Intent intent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekPosition();
                                intent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", seekTo);
                                cacheService.putInt(item.getUri(), seekTo);
                                if (audioService != null && isCurrentItem(audioService.getCurrentItem().getUri()) && audioService.isPlayingFromCache()) {
                                    setStatus(CacheState.PLAYING);
                                } else {
                                    setStatus(CacheState.STREAMING);
                                }
                                startPlayback(intent);
                            } else if (canDownload(item.getUri())) {
                                String url = item.getUri();
                                if (url != null && url.length() > 0) {
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        int seekTo = getSeekPosition();
                                        cacheService.putInt(item.getUri(), seekTo);
                                        // The last argument is true here, the same value the
                                        // download-and-play context item passes and sends as
                                        // AUTOPLAY on its fallback intent.
                                        boolean started = cacheService.download(url, false, true);
                                        if (!started) {
                                            Toast.makeText(this, "Error: unable start download.", Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, "Error: external storage not available (no SD card).", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    } else {
                    	Toast.makeText(this, "Error: unable to access cache.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause. The surrounding buttons view takes the listener of the
     * visible button, playClickListener while playing and modeClickListener otherwise, matching
     * how onCreate wires the two buttons.
     */
    void setPlayButtons(boolean isPlaying) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? playClickListener : modeClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False without a cache service. Otherwise true for every state except QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING, so for example NONE, CANCELLED or ERROR allow a new download.
     */
    private boolean canDownload(String url) {
        boolean result = false;
        if (cacheService != null) {
            CacheState state = cacheService.getState(url);
            if (state != CacheState.QUEUED && state != CacheState.DOWNLOADING &&
                    state != CacheState.DOWNLOADED && state != CacheState.PLAYING) {
                result = true;
            }
        }
        return result;
    }

    /**
     * True when the service's playlist matches this one, whichever track it is on.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * True for QUEUED or DOWNLOADING, the states in which the cancel item is offered; false with
     * no cache service.
     */
    private boolean isQueued(String url) {
        boolean result = false;
        if (cacheService != null) {
            CacheState state = cacheService.getState(url);
            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Adds to isPlayingPlaylist that the service is on the shown track. It does not test that
     * audio is actually playing; callers check isPlaying or isPaused themselves.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()) && audioService.getTrackIndex() == trackIndex;
    }

    /**
     * A null or empty url never matches, since getCurrentItemId returns an empty string when no
     * item is shown.
     */
    final boolean isCurrentItem(String url) {
        return url != null && url.length() > 0 && url.equals(getCurrentItemId());
    }

    /**
     * Acts only when the service is on the shown track of this playlist. The cache state is set to
     * PAUSED first, then the PAUSE action is delivered through startService.
     */
    final void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean isPlaying = playlist.matches(audioService.getPlaylist()) && audioService.getTrackIndex() == trackIndex;
            if (isPlaying) {
                if (cacheService != null)
                    cacheService.putState(getCurrentItemId(), CacheState.PAUSED);
                Intent intent = new Intent("com.mivorio.dev232445.app294309.audio.action.PAUSE", null, this, AudioService.class);
                startService(intent);
            }
        }
    }

    final void setStatusMessage(String message) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Returns 0 when the seek bar cannot be found, so callers then send and save a position of 0.
     */
    private int getSeekPosition() {
        int result = 0;
        if (getSeekBar() != null) {
            result = seekBar.getProgress();
        }
        return result;
    }

    /**
     * Without a cache service the status text is left untouched.
     */
    final void refreshState(String id) {
        if (cacheService != null) {
            CacheState state = cacheService.getState(id);
            setStatus(state);
        }
    }

    /**
     * Falls back to an empty string when there is no playlist or no item at trackIndex; the
     * receivers skip empty URLs before comparing, so this fallback never matches a broadcast.
     */
    final String getCurrentItemId() {
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        return item != null ? item.getUri() : "";
    }

    /**
     * Restores the position saved in the cache for id. A saved 0 resets the seek bar and time
     * to the start.
     */
    final void refreshProgress(String id) {
        // With no bound cache service the seek bar and time label are left unchanged.
        if (cacheService != null) {
            int position = cacheService.getInt(id);
            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTime(FormatUtils.formatDurationMillis(position));
            } else {
                resetProgress();
            }
        }
    }

    /**
     * Shows goto-current-track when the service plays this playlist but the playlist's current
     * index is not the shown track. The menu is invalidated only when visibility actually changes.
     */
    final void updateOptionsMenu() {
        if (gotoItem != null) {
            boolean isVisible = gotoItem.isVisible();
            boolean showIt = this.audioService != null && this.trackIndex != -1;
            showIt = showIt && isPlayingPlaylist() && !(this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex);

            if (isVisible != showIt) {
                gotoItem.setVisible(showIt);
                invalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(text);
    }

    /**
     * Sets download, cancel and delete visibility from the cache state, collecting changes so the
     * menu is invalidated at most once per call. Without a cache service or playlist all three are
     * hidden.
     */
    final void updateDownloadItems() {
        boolean changed = false;
        if (cacheService != null && playlist != null) {
            String itemId = getCurrentItemId();
            AudioItem audioItem = playlist.getItem(trackIndex);
            // isAudioFile means downloadable and not yet loaded: download and cancel apply only to
            // such items, delete only to loaded ones.
            boolean isAudioFile = audioItem != null && audioItem.isDownloadable() && !cacheService.isLoaded(itemId);
            if (downloadItem != null) {
                boolean isEnabled = downloadItem.isVisible();
                boolean enabled = isAudioFile && canDownload(itemId);
                if (isEnabled != enabled) {
                    changed = true;
                    downloadItem.setVisible(enabled);
                }
            }
            if (cancelDownloadItem != null) {
                boolean isEnabled = cancelDownloadItem.isVisible();
                // Here cancel needs the state DOWNLOADING exactly.
                boolean enabled = isAudioFile && cacheService != null &&
                        cacheService.getState(itemId) == CacheState.DOWNLOADING;
                if (isEnabled != enabled) {
                    changed = true;
                    cancelDownloadItem.setVisible(enabled);
                }
            }
            if (deleteItem != null) {
                boolean isEnabled = deleteItem.isVisible();
                boolean enabled = audioItem != null && audioItem.isDownloadable() && cacheService.isLoaded(getCurrentItemId());
                if (isEnabled != enabled) {
                    changed = true;
                    deleteItem.setVisible(enabled);
                }
            }
        } else {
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
        if (changed) {
            invalidateOptionsMenu();
        }
    }

    /**
     * Finds the current-time label lazily; startSpinner does nothing until this lookup has
     * happened.
     */
    final void setCurrentTime(String text) {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(text);
    }

    /**
     * Same lazy lookup as getSeekBar, done on the field directly; the time label is reset to 0:00
     * as well.
     */
    final void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Always looks the seek bar up again. Nothing happens without a seek bar or a bound audio
     * service, which is the state in onStart until the bind completes.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            // Live figures from the service are used only when it is prepared and on the shown
            // track of this playlist; otherwise the position saved in the cache for the shown item
            // is displayed.
            boolean isCurrentTrack = playlist != null && playlist.matches(
                    audioService.getPlaylist()) && audioService.getTrackIndex() == trackIndex;
            if (audioService.isPrepared() && isCurrentTrack) {
                // The max now comes from the service, in the same units as getPosition, replacing
                // the scaled item duration loadTrack set.
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(FormatUtils.formatDurationMillis(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int total = audioService.getDuration();
                if (total > 0) {
                    setTotalTime(FormatUtils.formatDurationMillis(total));
                } else {
                    setTotalTime("0:00");
                }
                // While playing, progressUpdater is posted on the seek bar to run one second
                // later.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem currentItem = null;
                if (playlist != null) {
                    currentItem = playlist.getItem(trackIndex);
                }
                if (cacheService != null && currentItem != null) {
                    int position = cacheService.getInt(currentItem.getUri());
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(FormatUtils.formatDurationMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // A new ProgressChangeListener is attached on each call, replacing the previous one.
            seekBar.setOnSeekBarChangeListener(new ProgressChangeListener(this));
            // Pause shows only when the service is playing and on this track; playback of another
            // track leaves play visible.
            setPlayButtons(audioService.isPlaying() && isCurrentTrack);
        }
    }

    /**
     * Stops the running time: while paused, the time label blinks.
     */
    final void stopSpinner() {
        if (progressSpinner != null)
            progressSpinner.start();
    }

    /**
     * Ends the blinking and shows the time label again. No-op until currentTimeText has been
     * looked up, which setCurrentTime does lazily.
     */
    final void startSpinner() {
        if (progressSpinner != null && currentTimeText != null) {
            progressSpinner.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // ActivityTracker is notified first, then the activity finishes, so back always closes
        // this screen.
        ActivityTracker.onBackPressed(this);
        finish();
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result = true;
        Intent intent;
        // ids of the items added in onCreateContextMenu
        switch (item.getItemId()) {
            // Play uses playMode from preferences, so for an uncached downloadable item it may
            // download instead of stream.
            case 15:
                play(playMode);
                break;
            // Stream forces STREAM whatever the preference says.
            case 14:
                play(PlayMode.STREAM);
                break;
            case 16:
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                break;
            // Stop is sent as a STOP intent through startService, and only while the service is on
            // this playlist.
            case 17:
                if (isPlayingPlaylist()) {
                    intent = new Intent("com.mivorio.dev232445.app294309.audio.action.STOP", null, this, AudioService.class);
                    startService(intent);
                }
                break;
            // Rewind seeks the service to 0 and clears the saved position of the playlist's
            // current item, which may differ from the shown track; the seek bar is reset only when
            // the shown track is the one playing.
            case 18:
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem item1 = playlist.getCurrentItem();
                        if (item1 != null)
                            cacheService.putInt(item1.getUri(), 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            // Download and play: with a bound cache the call is direct, otherwise a DOWNLOAD
            // intent with AUTOPLAY true reaches the cache service. Case 12 does the same with
            // autoplay false.
            case 11:
                if (cacheService != null) {
                    cacheService.download(getCurrentItemId(), false, true);
                } else {
                    intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentItemId());
                    intent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", true);
                    startService(intent);
                }
                break;
            case 12:
                if (cacheService != null) {
                    cacheService.download(getCurrentItemId(), false, false);
                } else {
                    intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentItemId());
                    intent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            // Cancel needs the bound cache; without it this item does nothing.
            case 13:
                if (cacheService != null)
                    cacheService.cancelDownload(getCurrentItemId());
                break;
            // Delete works bound or unbound, the unbound route via a DELETE intent naming the item
            // URI.
            case 19:
                if (cacheService != null)
                    cacheService.deleteItem(getCurrentItemId());
                else {
                    intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this, AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentItemId());
                    startService(intent);
                }
                break;
            default:
                result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_episode_podcast6533);
        // Long presses on play, pause and the buttons area open the menu built in
        // onCreateContextMenu.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(modeClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(playClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        // A negative theme index makes the title fall back to app_name.
        if (themeIndex == -1) {
            themeIndex = ThemeHelper.getThemeIndex(this, "com.mivorio.dev232445.app294309.Podcast6533");
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ThemeHelper.setHomeEnabled(actionBar, true);
            if (themeIndex >= 0) {
                ThemeHelper.setTitle(actionBar, ThemeHelper.getThemeName(this, themeIndex));
            } else {
                ThemeHelper.setTitle(actionBar, this.getString(R.string.app_name));
            }
        }
        View backView = findViewById(R.id.background_frosting);
        if (backView != null) {
            backView.setBackgroundColor(0x7F333333);
        }
        // The saved track index is restored here; onStart loads that track once playlist has been
        // read from the intent.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = intent.getParcelableExtra("PLAYLIST");
                loadTrack(index);
            }
        }
        ActivityTracker.onCreate(this);
        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        boolean ended = false;
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (cacheService != null && playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                // Downloadable items not yet in the cache get download, cancel and stream choices;
                // loaded or non-downloadable items get plain play instead.
                if (item != null && item.isDownloadable() && !cacheService.isLoaded(getCurrentItemId())) {
                    if (canDownload(getCurrentItemId())) {
                        addMenuItem(menu, 11, R.string.podcast_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.podcast_context_menu_download);
                    }
                    if (isQueued(getCurrentItemId())) {
                        addMenuItem(menu, 13, R.string.podcast_context_menu_cancel_download);
                    }
                    String id = getCurrentItemId();
                    CacheState state;
                    if (cacheService != null) {
                        state = cacheService.getState(id);
                        // Stream is offered only when the state is none of those listed, for
                        // example NONE or QUEUED; with STREAMING, DOWNLOADING, DOWNLOADED, PLAYING
                        // or PAUSED it is left out.
                        ended =
                                state != CacheState.STREAMING && state != CacheState.DOWNLOADING &&
                                        state != CacheState.DOWNLOADED && state != CacheState.PLAYING && state != CacheState.PAUSED;
                    }
                    if (ended) {
                        addMenuItem(menu, 14, R.string.podcast_context_menu_stream);
                    }
                    boolean isCurrentTrack = isCurrentTrackPlaying();
                    if (isCurrentTrack && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.podcast_context_menu_pause);
                    }
                    // Stop appears for the shown track whether it is playing or paused.
                    boolean isPlayingPlaylist = isCurrentTrack && (audioService.isPlaying() || audioService.isPaused());
                    if (isPlayingPlaylist) {
                        addMenuItem(menu, 17, R.string.podcast_context_menu_stop);
                    }
                } else {
                    if (audioService != null) {
                        boolean isCurrentTrack = isCurrentTrackPlaying();
                        if (!isCurrentTrack || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.podcast_context_menu_play);
                        }
                        if (isCurrentTrack && audioService.isPlaying()) {
                            addMenuItem(menu, 16, R.string.podcast_context_menu_pause);
                        }
                        boolean isPlayingPlaylist = isCurrentTrack && (audioService.isPlaying() || audioService.isPaused());
                        if (isPlayingPlaylist) {
                            addMenuItem(menu, 17, R.string.podcast_context_menu_stop);
                        }
                    } else {
                        // isCurrentTrackPlaying is false when audioService is null, so the
                        // condition short-circuits before isPlaying is called and play is always
                        // added.
                        boolean isCurrentTrack = isCurrentTrackPlaying();
                        if (!isCurrentTrack || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.podcast_context_menu_play);
                        }
                    }
                }
                // Rewind needs a seek bar already found and progress above zero.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.podcast_context_menu_rewind);
                }
                // Delete is offered for any loaded item, in either branch above.
                if (cacheService.isLoaded(getCurrentItemId())) {
                    addMenuItem(menu, 19, R.string.podcast_context_menu_delete);
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case 0:
                result = DialogFactory.create(this);
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // With sharing off the share item is removed; with it on, a plain-text ACTION_SEND intent
        // is attached to the share provider.
        if (shareItemEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
                shareActionProvider.setHistoryFileName("share_history.xml");
                String shareText = "";
                String prefix = getString(R.string.listening_to);
                String appName = getTitle().toString();
                // Share text is listening_to plus the title, then a parenthesised group built from
                // whichever of artist, album and date are present, then the item URI. Without a
                // playlist it is listening_to plus the activity title; with a playlist but no item
                // at trackIndex it stays empty.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        String title = item.getTitle();
                        shareText = prefix + " " + title;
                        String artistText = item.getArtist();
                        String albumText = item.getAlbum();
                        String releaseDateText = item.getDate();
                        boolean hasArtist = artistText != null && artistText.length() > 0;
                        boolean hasAlbum = albumText != null && albumText.length() > 0;
                        boolean hasReleaseDate = releaseDateText != null && releaseDateText.length() > 0;
                        if (hasArtist || hasAlbum || hasReleaseDate) {
                            shareText += " (";
                            if (hasArtist) {
                                shareText += artistText;
                                if (hasAlbum) {
                                    shareText += ", " + albumText;
                                }
                                if (hasReleaseDate) {
                                    Date dateOfRelease = DateParser.parse(releaseDateText);
                                    if (dateOfRelease != null) {
                                        shareText += ", " + DateUtils.formatDateTime(this, dateOfRelease.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                shareText += albumText;
                                if (hasReleaseDate) {
                                    Date dateOfRelease = DateParser.parse(releaseDateText);
                                    if (dateOfRelease != null) {
                                        shareText += ", " + DateUtils.formatDateTime(this, dateOfRelease.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            if (hasReleaseDate) {
                                Date dateOfRelease = DateParser.parse(releaseDateText);
                                if (dateOfRelease != null) {
                                    shareText += DateUtils.formatDateTime(this, dateOfRelease.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            shareText += ")";
                        }
                        shareText += " ";
                        shareText += item.getUri();
                    }
                } else {
                    shareText = prefix + " " + appName;
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                shareActionProvider.setIntent(shareIntent);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // ThemeHelper restyles the inflated menu before the superclass sees it.
        ThemeHelper.applyMenuTheme(inflater, menu, true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        super.onDestroy();
        if (artImage != null) {
            artImage.setImageDrawable(null);
            artImage.setBackgroundDrawable(null);
            artImage = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            int trackIndex;
            setIntent(intent);
            Playlist newPlaylist = intent.getParcelableExtra("PLAYLIST");
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        boolean result = true;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.preferences:
                Intent preferencesIntent = new Intent(Podcast6533_Episode.this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                break;
            // Jumps the screen to the track the playlist marks current; toasts when there is none
            // or no playlist.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        loadTrack(index);
                    } else {
                        Toast.makeText(this, R.string.error_no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.stop:
                if (isPlayingPlaylist()) {
                    intent = new Intent("com.mivorio.dev232445.app294309.audio.action.STOP", null, this, AudioService.class);
                    startService(intent);
                }
                break;
            case R.id.rewind:
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem item1 = playlist.getCurrentItem();
                        if (item1 != null)
                            cacheService.putInt(item1.getUri(), 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            // The options-menu download passes autoplay false, unlike the context menu's
            // download-and-play.
            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentItemId(), false, false);
                } else {
                    intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentItemId());
                    intent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case R.id.cancel_download:
                if (cacheService != null)
                    cacheService.cancelDownload(getCurrentItemId());
                break;
            case R.id.delete:
                if (cacheService != null)
                    cacheService.deleteItem(getCurrentItemId());
                else {
                    intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this, AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentItemId());
                    startService(intent);
                }
                break;
            default:
                // Unhandled items go to ThemeHelper first, then to the superclass.
                if (!ThemeHelper.handleMenuItem(this, item)) {
                    result = super.onOptionsItemSelected(item);
                } else {
                    result = true;
                }
        }
        return result;
    }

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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoItem != null) {
            int index = -1;
            if (playlist != null && audioService != null) {
                boolean isPlaying = playlist.matches(audioService.getPlaylist());
                index = playlist.getCurrentIndex();
                gotoItem.setVisible(isPlaying && index != -1 && index != trackIndex);
            } else {
                gotoItem.setVisible(false);
            }
        }
        if (cacheService != null && playlist != null) {
            String itemId = getCurrentItemId();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean isAudioFile = audioItem != null && audioItem.isDownloadable() && !cacheService.isLoaded(itemId);
            if (downloadItem != null) {
                downloadItem.setVisible(isAudioFile && canDownload(itemId));
            }
            if (cancelDownloadItem != null) {
                // isQueued accepts QUEUED as well as DOWNLOADING, so a queued item can be
                // cancelled from this menu.
                cancelDownloadItem.setVisible(isAudioFile && isQueued(itemId));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioItem != null && audioItem.isDownloadable() && cacheService.isLoaded(getCurrentItemId()));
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the track index is saved; the playlist is read from the intent again in onStart.
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onStart();
        if (playlist == null) {
            playlist = getIntent().getParcelableExtra("PLAYLIST");
        }
        if (playlist != null) {
            // A track index restored in onCreate or kept from an earlier start wins over the
            // intent's TRACK_INDEX.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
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
        // Read on every start so a preference change made while the screen was stopped takes
        // effect.
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            // Bound with the START action and player type 2, the same type play sends.
            Intent intent = new Intent("com.mivorio.dev232445.app294309.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and clears all three, so each start registers them exactly once.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev232445.app294309.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver(this);
            registerReceiver(audioReceiver, filter);
        }
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            registerReceiver(downloaderReceiver, filter);
        }
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver(this);
            registerReceiver(audioCacheReceiver, filter);
        }
        // bindService completes asynchronously, so audioService may still be null here, in which
        // case updateSeekBar returns without changes.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // If unbound, a SAVE_CACHE intent with the file name asks the service to save instead.
        if (cacheService != null) {
            cacheService.saveCache("Podcast6533_cache.dat");
        } else {
            Intent saveIntent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.SAVE_CACHE", null, this, AudioCacheService.class);
            saveIntent.putExtra("com.mivorio.dev232445.app294309.extra.FILENAME", "Podcast6533_cache.dat");
            startService(saveIntent);
        }
        // Resetting both flags lets the next onStart bind again; the service is nulled so no
        // method uses a stale binding.
        if (audioBound) {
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
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        // statusText and seekBar are cleared so they are looked up again after the next start;
        // other cached views are kept.
        statusText = null;
        seekBar = null;
        ActivityTracker.onStop();
    }

    /**
     * Used by onStart to bind the cache service and by onStop to unbind it.
     */
    private ServiceConnection cacheConnection = new CacheServiceConnection9(this);

    /**
     * Wraps BlinkRunnable3; stopSpinner starts it and startSpinner stops it and shows the time
     * label again.
     */
    private ProgressSpinner progressSpinner = new ProgressSpinner(new BlinkRunnable3(this));

    /**
     * Posted on the seek bar one second after updateSeekBar finds the service playing the shown
     * track.
     */
    Runnable progressUpdater = new ProgressUpdateRunnable3(this);

	/**
	 * Turns cache-service broadcasts into status, progress bar, menu and playback updates. Each
	 * per-item action is ignored unless its URL equals the shown item's id.
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {

	    final Podcast6533_Episode episode;

	    public AudioCacheServiceReceiver(Podcast6533_Episode podcastEpisode) {
	        super();
	        episode = podcastEpisode;
	    }

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
	            String fileName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
	            // Only a load of this screen's cache file, the name saved in onStop, refreshes the
	            // menu items.
	            if (fileName != null && fileName.equals("Podcast6533_cache.dat")) {
	                episode.updateDownloadItems();
	            }
	        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING".equals(action)) {
	            String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	            if (url != null && url.length() > 0) {
	                if (url.equals(episode.getCurrentItemId())) {
	                    episode.updateDownloadItems();
	                }
	            }
	        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
	            String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	            if (url != null && url.length() > 0) {
	                if (url.equals(episode.getCurrentItemId())) {
	                    if (episode.downloadProgress == null) {
	                        episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
	                    }
	                    if (episode.downloadProgress != null) {
	                        episode.downloadProgress.setVisibility(View.GONE);
	                    }
	                    episode.updateDownloadItems();
	                    // AUTOPLAY defaults to false, so a broadcast without the extra only
	                    // records DOWNLOADED.
	                    boolean playAfterDownload = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
	                    if (playAfterDownload) {
	                        if (episode.audioService != null && episode.playlist != null) {
	                            episode.audioService.setPlaylist(episode.playlist);
	                            episode.audioService.prepare();
	                            episode.audioService.setAutoPlay(true);
	                        }
	                        // Status is set to PLAYING before the service answers; a later
	                        // STATE_CHANGED broadcast may replace it.
	                        Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, episode, AudioService.class);
	                        episode.setStatus(CacheState.PLAYING);
	                        if (url != null && episode.cacheService != null && episode.playlist != null) {
	                            // -1 means no audio service, or one on another track. Then only the
	                            // state is written and any position saved earlier is kept.
	                            int position = -1;
	                            if (episode.audioService != null && episode.audioService.isPrepared() && url.equals(episode.audioService.getCurrentUrl())) {
	                                position = episode.audioService.getPosition();
	                            }
	                            if (position != -1) {
	                                episode.cacheService.putItemWithState(url, position, CacheState.PLAYING);
	                            } else {
	                                episode.cacheService.putState(url, CacheState.PLAYING);
	                            }
	                        }
	                        // The PLAY intent carries the shown track index and player type 2.
	                        playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", episode.trackIndex);
	                        playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
	                        episode.startPlayback(playIntent);
	                    } else {
	                        episode.setStatus(CacheState.DOWNLOADED);
	                        if (url != null && episode.cacheService != null && episode.playlist != null) {
	                            // Same position rule as the autoplay branch, recorded with
	                            // DOWNLOADED instead.
	                            int position = -1;
	                            if (episode.audioService != null && episode.audioService.isPrepared() && url.equals(episode.audioService.getCurrentUrl())) {
	                                position = episode.audioService.getPosition();
	                            }
	                            if (position != -1) {
	                                episode.cacheService.putItemWithState(url, position, CacheState.DOWNLOADED);
	                            } else {
	                                episode.cacheService.putState(url, CacheState.DOWNLOADED);
	                            }
	                        }
	                    }
	                }
	            }
	        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
	            String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	            if (url != null && url.length() > 0) {
	                if (url.equals(episode.getCurrentItemId())) {
	                    episode.setStatusMessage(context.getString(R.string.status_deleted));
	                    // StateUpdateRunnable runs 4500 ms later on the activity's handler, so the
	                    // deleted message has at least that long unless another status arrives
	                    // first.
	                    if (episode.handler != null) {
	                        episode.handler.postDelayed(new StateUpdateRunnable(this), 4500);
	                    }
	                    Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
	                }
	            }
	        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {
	            String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	            if (url != null && url.length() > 0) {
	                if (url.equals(episode.getCurrentItemId())) {
	                    episode.setStatus(CacheState.CANCELLED);
	                    episode.updateDownloadItems();
	                }
	            }
	        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {
	            String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	            if (url != null && url.length() > 0) {
	                if (url.equals(episode.getCurrentItemId())) {
	                    String errorString = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
	                    if (errorString != null && errorString.length() > 0) {
	                        episode.setStatusMessage("Error: " + errorString);
	                    } else {
	                        episode.setStatus(CacheState.ERROR);
	                    }
	                    episode.updateDownloadItems();
	                }
	            }
	        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
	            // The item URL arrives in the FILE extra here, not FROM_URI. valueOf needs the
	            // exact name of a CacheState constant and throws IllegalArgumentException
	            // otherwise.
	            String fileName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
	            if (fileName != null && fileName.length() > 0) {
	                if (fileName.equals(episode.getCurrentItemId())) {
	                    String stateString = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATUS");
	                    if (stateString != null) {
	                        CacheState state = CacheState.valueOf(stateString);
	                        episode.setStatus(state);
	                        episode.updateDownloadItems();
	                    }
	                }
	            }
	        }
	    }
	}

	/**
	 * Turns playback broadcasts into play/pause button, seek bar, spinner and status updates.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {

	    final Podcast6533_Episode episode;

	    public AudioServiceReceiver(Podcast6533_Episode podcastEpisode) {
	        super();
	        episode = podcastEpisode;
	    }

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
	            String stateString = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
	            int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
	            AudioItem item = intent.getParcelableExtra("com.mivorio.dev232445.app294309.extra.CURRENT_ITEM");
	            // Acts only for player type 2, when this playlist's current index is the shown
	            // track and the broadcast item is that same current item; otherwise the screen is
	            // reset to a stopped look with the play button.
	            if (playerType == 2 && episode.playlist != null && item != null &&
	                    episode.playlist.getCurrentIndex() == episode.trackIndex && item.isSameAs(episode.playlist.getCurrentItem())) {
	                PlaybackState state = PlaybackState.valueOf(stateString);
	                episode.setPlayButtons(state == PlaybackState.Playing);
	                if (state == PlaybackState.Playing) {
	                    episode.updateSeekBar();
	                    episode.startSpinner();
	                    episode.setStatus(episode.resolveState(episode.getCurrentItemId(), CacheState.PLAYING));
	                } else if (state == PlaybackState.Paused) {
	                    episode.stopSpinner();
	                    episode.setStatus(CacheState.PAUSED);
	                } else if (state == PlaybackState.Stopped) {
	                    episode.resetProgress();
	                    episode.startSpinner();
	                    episode.setStatus(episode.resolveState(episode.getCurrentItemId(), CacheState.STOPPED));
	                } else if (state == PlaybackState.Preparing) {
	                    episode.startSpinner();
	                    if (episode.playlist != null) {
	                        AudioItem playItem = episode.playlist.getItem(episode.trackIndex);
	                        if (playItem != null) {
	                            if (playItem.isDownloadable() && (episode.cacheService == null || !episode.cacheService.isLoaded(playItem.getUri()))) {
	                                episode.setStatusMessage(episode.getString(R.string.buffering));
	                            }
	                        }
	                    }
	                }
	                // Only the Playing state refreshes the goto menu item.
	                if (state == PlaybackState.Playing) {
	                    episode.updateOptionsMenu();
	                }
	            } else {
	                episode.resetProgress();
	                episode.setPlayButtons(false);
	                episode.startSpinner();
	            }
	        } else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
	            // Position updates for the shown item move the seek bar and are stored in the
	            // cache, so refreshProgress later shows the same point.
	            String fileable = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
	            if (episode.isCurrentItem(fileable)) {
	                int position = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
	                if (episode.getSeekBar() != null) {
	                    episode.seekBar.setProgress(position);
	                    episode.setCurrentTime(FormatUtils.formatDurationMillis(position));
	                }
	                if (episode.cacheService != null)
	                    episode.cacheService.putInt(fileable, position);
	            }
	        } else if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	            // nothing to update here
	        } else if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
	            int trackIndex = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", -1);
	            // Follows the service to a new track only while it plays this playlist and the
	            // index differs from the shown one.
	            if (trackIndex != episode.trackIndex && episode.isPlayingPlaylist()) {
	                episode.loadTrack(trackIndex);
	            }
	        } else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
	            // Errors are shown only while bound to the audio service.
	            if (episode.audioService != null) {
	                episode.setStatus(CacheState.ERROR);
	            }
	        }
	    }
	}

	/**
	 * Turns file-downloader broadcasts for the shown item into download status text, the progress
	 * bar and menu updates.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {

	    final Podcast6533_Episode episode;

	    public FileDownloaderReceiver(Podcast6533_Episode podcastEpisode) {
	        super();
	        episode = podcastEpisode;
	    }

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS".equals(action)) {
	            String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	            if (url != null && url.length() > 0) {
	                if (url.equals(episode.getCurrentItemId())) {
	                    // PROGRESS_BYTES and TOTAL_BYTES default to 0; a total of 0 is treated as
	                    // unknown and only the byte count is shown.
	                    long progress = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.PROGRESS_BYTES", 0);
	                    long maxProgress = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.TOTAL_BYTES", 0);
	                    if (maxProgress > 0) {
	                        String template = episode.getString(R.string.progress_size_format_string);
	                        episode.setStatusMessage("Downloading " + FormatUtils.formatSizeWithTotal(progress, maxProgress, template));
	                        if (episode.downloadProgress == null) {
	                            episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
	                        }
	                        if (episode.downloadProgress != null) {
	                            episode.downloadProgress.setMax(FormatUtils.toInt(maxProgress));
	                            episode.downloadProgress.setProgress(FormatUtils.toInt(progress));
	                            // The bar stays visible while bytes remain: 500 of 1000 shows it
	                            // half full, 1000 of 1000 hides it. FormatUtils.toInt converts the
	                            // long counts for the int-based ProgressBar.
	                            episode.downloadProgress.setVisibility(FormatUtils.toInt(progress) < FormatUtils.toInt(maxProgress) ? View.VISIBLE : View.GONE);
	                        }
	                    } else {
	                        episode.setStatusMessage("Downloading " + FormatUtils.formatSize(progress, "%.1f %s"));
	                    }
	                    // Menu visibility is recomputed on every progress broadcast for the shown
	                    // item.
	                    episode.updateDownloadItems();
	                }
	            }
	        } else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED".equals(action)) {
	            String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	            if (url != null && url.length() > 0) {
	                if (url.equals(episode.getCurrentItemId())) {
	                    // A cancelled download hides the progress bar; the error branch below does
	                    // the same after showing its message.
	                    episode.setStatus(CacheState.CANCELLED);
	                    if (episode.downloadProgress == null) {
	                        episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
	                    }
	                    if (episode.downloadProgress != null) {
	                        episode.downloadProgress.setVisibility(View.GONE);
	                    }
	                    episode.updateDownloadItems();
	                }
	            }
	        } else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR".equals(action)) {
	            String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	            if (url != null && url.length() > 0) {
	                if (url.equals(episode.getCurrentItemId())) {
	                    String errorString = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
	                    if (errorString != null && errorString.length() > 0) {
	                        episode.setStatusMessage("Error: " + errorString);
	                    } else {
	                        episode.setStatus(CacheState.ERROR);
	                    }
	                    if (episode.downloadProgress == null) {
	                        episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
	                    }
	                    if (episode.downloadProgress != null) {
	                        episode.downloadProgress.setVisibility(View.GONE);
	                    }
	                    episode.updateDownloadItems();
	                }
	            }
	        }
	    }
	}
}
