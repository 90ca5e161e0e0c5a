/*
 * Shows one episode of a podcast playlist and controls its playback and offline copy. `playlist`
 * and `trackIndex` pick the episode. `playTrack` fills the title, date, description and position
 * views and then mirrors the cache and player state into the status text, seek bar and buttons.
 * `onStart` binds `AudioService` and `AudioCacheService` and registers three broadcast receivers,
 * and `onStop` undoes all of it. Until a binding arrives, both service fields are null, so most
 * actions either fall back to sending an intent or do nothing. Each receiver acts only on
 * broadcasts whose URI equals `getCurrentFile()`, so events for other episodes leave this screen
 * unchanged.
 */
package com.mivorio.dev232445.app294309;

import android.app.Dialog;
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
import android.content.Context;

/**
 * Most fields are package-private rather than private, so the connection, click-listener,
 * seek-listener and updater objects built with this activity can read and write them. The view
 * fields are looked up lazily and may stay null when the layout lacks the view. Every user checks
 * them first.
 */
public class Podcast6542_Episode extends SherlockActivity {
   /**
    * Item ids for the long-press context menu built in onCreateContextMenu. They only need to
    * differ from each other; onContextItemSelected switches on them and passes any other id to the
    * superclass.
    */
   private static final int CONTEXT_PLAY = 15;
   private static final int CONTEXT_PAUSE = 16;
   private static final int CONTEXT_STOP = 17;
   private static final int CONTEXT_REWIND = 18;
   private static final int CONTEXT_STREAM = 14;
   private static final int CONTEXT_DOWNLOAD = 12;
   private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
   private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
   private static final int CONTEXT_DELETE = 19;
   /**
    * Options-menu items captured in onCreateOptionsMenu. They stay null until the menu has been
    * created, which is why updateMenuItems, updateControls and onPrepareOptionsMenu test each one
    * before changing its visibility.
    */
   private MenuItem gotoCurrentTrackItem;
   private MenuItem downloadItem;
   private MenuItem cancelDownloadItem;
   private MenuItem deleteItem;
   private ImageButton playButton;
   /**
    * updatePlayPauseButtons puts either this listener or the pause one on the whole buttons
    * layout, so a tap anywhere on it follows the current play state.
    */
   private Episode6542PlayClickListener playClickListener = new Episode6542PlayClickListener(this, (byte) 0);
   private ImageButton pauseButton;
   private PauseClickListener5 pauseClickListener = new PauseClickListener5(this, (byte) 0);
   private View buttonsLayout;
   private ImageView frostingImage;
   /**
    * -1 means the theme has not been looked up yet. onCreate resolves it once, and a negative
    * result makes the action bar use the app name instead of a theme name.
    */
   int themeId = -1;
   private boolean shareEnabled = false;
   /**
    * -1 means no episode is shown. playTrack changes it only after the playlist returns an item
    * for the new index. It is saved under "Track" in onSaveInstanceState and read back in
    * onCreate.
    */
   int trackIndex = -1;
   Playlist playlist;
   private TextView statusText;
   ProgressBar downloadProgress;
   /**
    * Set just before bindService so that onStart and startPlaybackService do not bind a second
    * time while the connection is still pending. onStop clears it together with serviceBound.
    */
   private boolean bindPending;
   private ServiceConnection audioServiceConnection = new Episode6542AudioServiceConnection(this);
   AudioService audioService;
   /**
    * Read here to decide whether a bind is needed, and reset to false by onStop after unbinding.
    */
   boolean serviceBound;
   private AudioServiceReceiver audioServiceReceiver;
   private FileDownloaderReceiver fileDownloaderReceiver;
   private AudioCacheServiceReceiver audioCacheReceiver;
   boolean isPlaying;
   private ServiceConnection cacheServiceConnection = new Episode6542CacheServiceConnection(this);
   AudioCacheService audioCacheService;
   boolean cacheBound;
   /**
    * Plays the same role for the cache service binding as bindPending does for the audio service.
    */
   private boolean cacheBindPending;
   SeekBar seekBar;
   TextView currentTimeText;
   private TextView totalTimeText;
   /**
    * Starts as STREAM, and onStart replaces it with the stored preference each time. The play
    * context action passes it to startPlayback, while the stream action always forces STREAM.
    */
   PlayMode playMode = PlayMode.STREAM;
   /**
    * Created on the activity's thread, so tasks posted to it, such as the delayed reset after a
    * delete, run on the UI thread.
    */
   final Handler mainHandler = new Handler();

   /**
    * Looks the view up on first use. onStop nulls seekBar, so the next call after a restart
    * fetches the view again. Callers test the return value and then use the field directly.
    */
   final SeekBar getSeekBar() {
      if (seekBar == null) {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }
      return seekBar;
   }

   /**
    * The cache state wins unless it is NONE or no cache service is bound. For example, with
    * defaultValue PLAYING, a cached state of DOWNLOADED is shown as DOWNLOADED, while NONE, or an
    * unbound cache, yields PLAYING.
    */
   final CacheState resolveStatus(final String file, final CacheState defaultValue) {
      CacheState status = audioCacheService != null ? audioCacheService.getState(file) : CacheState.NONE;
      return status == CacheState.NONE ? defaultValue : status;
   }

   /**
    * Does nothing when there is no playlist or the index has no item, and trackIndex is left
    * unchanged in that case. Otherwise it fills the text views, then refreshes status, duration,
    * saved position, menu items and controls. Last, when the audio service is bound, it applies
    * the same state-to-UI mapping that the audio receiver uses for STATE_CHANGED.
    */
   void playTrack(final int index) {
      if (playlist != null) {
         AudioItem item = playlist.getItem(index);
         if (item != null) {
            trackIndex = index;
            String title = item.getTitle();
            String summary = item.getDescription();
            String dateText = "";
            // An empty or missing date leaves dateText empty, which hides the date view further
            // down. A date the parser cannot read is shown as the raw string. A parsed date
            // becomes an abbreviated span relative to now, at minute resolution.
            if (item.getDate() != null && item.getDate().length() > 0) {
               String publishDate = item.getDate();
               Date date = DateParser.parse(publishDate);
               Date now = new Date();
               if (date != null) {
                  dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
               } else {
                  dateText = publishDate;
               }
            }
            TextView titleText = (TextView) findViewById(R.id.title_text);
            if (titleText != null) {
               titleText.setText(title);
            }
            TextView trackText = (TextView) findViewById(R.id.track_text);
            // The position text is 1-based: index 0 in a 12-item playlist passes 1 and 12 to the
            // x_of_y format.
            if (trackIndex != -1 && playlist != null) {
               String trackPosText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
               if (trackText != null) {
                  trackText.setText(trackPosText);
                  trackText.setVisibility(View.VISIBLE);
               }
            } else {
               if (trackText != null) {
                  trackText.setVisibility(View.GONE);
               }
            }
            TextView dateTextView = (TextView) findViewById(R.id.date_text);
            if (dateText == null || dateText.length() <= 0) {
               if (dateTextView != null) {
                  dateTextView.setVisibility(View.GONE);
               }
            } else {
               if (dateTextView != null) {
                  dateTextView.setText(dateText);
                  dateTextView.setVisibility(View.VISIBLE);
               }
            }
            TextView summaryText = (TextView) findViewById(R.id.description_text);
            if (summaryText != null) {
               if (summary != null) {
                  summaryText.setText(summary);
               } else {
                  summaryText.setText(getString(R.string.no_description));
               }
            }
            // The artist heading, the divider line and the artist text are shown or hidden
            // together, depending only on whether authorName is non-empty.
            TextView authorHeadingText = (TextView) findViewById(R.id.artist_heading);
            View authorLine = findViewById(R.id.artist_line);
            TextView authorText = (TextView) findViewById(R.id.artist_text);
            String authorName = "";
            if (authorName.length() > 0) {
               if (authorHeadingText != null) {
                  authorHeadingText.setVisibility(View.VISIBLE);
               }
               if (authorLine != null) {
                  authorLine.setVisibility(View.VISIBLE);
               }
               if (authorText != null) {
                  authorText.setText(authorName);
                  authorText.setVisibility(View.VISIBLE);
               }
            } else {
               if (authorHeadingText != null) {
                  authorHeadingText.setVisibility(View.GONE);
               }
               if (authorLine != null) {
                  authorLine.setVisibility(View.GONE);
               }
               if (authorText != null) {
                  authorText.setVisibility(View.GONE);
               }
            }
            // The cache state is applied first. If a service is bound, the playback-state branch
            // below may then overwrite the status text.
            updateStatusFor(item.getUri());
            // The item duration is scaled by 1000 here, while seek positions elsewhere are
            // milliseconds, so the code treats it as whole seconds: 90 gives a bar maximum of
            // 90000. A zero or negative duration leaves the total text and the bar maximum as they
            // were.
            if (item.getDuration() > 0) {
               setTotalTimeText(FormatUtils.formatDuration(item.getDuration()));
               if (getSeekBar() != null) {
                  seekBar.setMax(item.getDuration() * 1000);
               }
            }
            // Restores the position saved in the cache for this URI, or resets the bar to zero
            // when none is stored.
            updateProgressFor(item.getUri());
            updateMenuItems();
            updateControls();
            if (audioService != null) {
               updatePlayPauseButtons(audioService.isPlaying());
               PlaybackState curState = audioService.getState();
               // Playing reads the live position and shows the cache-derived status. Paused starts
               // the spinner instead of the time. Stopped zeroes the bar. Preparing only changes
               // the text when buffering is expected.
               if (curState == PlaybackState.Playing) {
                  updateSeekBar();
                  showTimeDisplay();
                  setStatus(resolveStatus(getCurrentFile(), CacheState.PLAYING));
               } else if (curState == PlaybackState.Paused) {
                  startProgressAnimation();
                  setStatus(CacheState.PAUSED);
               } else if (curState == PlaybackState.Stopped) {
                  resetSeekBar();
                  showTimeDisplay();
                  setStatus(resolveStatus(getCurrentFile(), CacheState.STOPPED));
               } else if (curState == PlaybackState.Preparing) {
                  showTimeDisplay();
                  if (playlist != null) {
                     AudioItem chkItem = playlist.getItem(trackIndex);
                     // "Buffering" appears only for downloadable items that are not already loaded
                     // in the cache, or when no cache service is bound to ask.
                     if (chkItem != null && chkItem.isDownloadable() && (audioCacheService == null || !audioCacheService.isLoaded(chkItem.getUri()))) {
                        setStatusText(getString(R.string.buffering));
                     }
                  }
               }
            }
            String pageTitle = "Podcast (" + ThemeHelper.getThemeName(this, themeId) + ")";
         }
      }
   }

   /**
    * The service is started before binding, so it keeps running after onStop unbinds. When the
    * service is already bound, the bar is only re-synced, because the binding callback is not
    * expected to fire again.
    */
   void startPlaybackService(final Intent startIntent) {
      startService(startIntent);
      if (!serviceBound) {
         bindPending = true;
         bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
      } else {
         updateSeekBar();
      }
   }

   /**
    * An id already present in the menu is not added twice, so repeated calls for the same action
    * leave a single entry.
    */
   private static void addMenuItem(final ContextMenu menu, final int id, final int labelId) {
      if (menu.findItem(id) == null) {
         menu.add(Menu.NONE, id, Menu.NONE, labelId);
      }
   }

   /**
    * STOPPED and READY clear the text rather than showing a label, so an idle or fully available
    * episode shows no status line. Every other state shows its own label.
    */
   void setStatus(final CacheState state) {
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
    * Acts only when trackIndex is valid for the playlist. Local files and assets are played
    * directly. For remote items, live streams and non-downloadable items fall through and nothing
    * starts. Other remote items play from the cache when loaded, stream when the mode is STREAM,
    * or otherwise start a download whose completion broadcast triggers playback.
    */
   void startPlayback(final PlayMode mode) {
      if (playlist != null && playlist.isValidIndex(trackIndex)) {
         // The bound service gets the playlist and auto-play before the PLAY intent arrives, so
         // the track index in the intent refers to this playlist.
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.prepare();
            audioService.setAutoPlay(true);
         }
         AudioItem item = playlist.getItem(trackIndex);
         if (item != null) {
            if (!item.isLocalFile() && !item.isAsset()) {
               if (!item.getTrackType().isLiveStream() && item.isDownloadable()) {
                  if (audioCacheService != null) {
                     // The seek position is written to the cache before the service starts, so the
                     // cache keeps the resume point even if playback fails to begin.
                     if (audioCacheService.isLoaded(item.getUri())) {
                        Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekPosition();
                        playIntent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", seekPosition);
                        audioCacheService.putInt(item.getUri(), seekPosition);
                        // A cached episode is still labelled STREAMING while the service is
                        // streaming the same file. In the streaming branch below, the reverse
                        // check keeps PLAYING when the service is already playing that file from
                        // the cache.
                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
                           setStatus(CacheState.STREAMING);
                        } else {
                           setStatus(CacheState.PLAYING);
                        }
                        startPlaybackService(playIntent);
                     } else if (mode == PlayMode.STREAM) {
                        Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekPosition();
                        playIntent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", seekPosition);
                        audioCacheService.putInt(item.getUri(), seekPosition);
                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isPlayingFromCache()) {
                           setStatus(CacheState.PLAYING);
                        } else {
                           setStatus(CacheState.STREAMING);
                        }
                        startPlaybackService(playIntent);
                     } else if (isDownloadable(item.getUri())) {
                        String fileUri = item.getUri();
                        if (fileUri != null && fileUri.length() > 0) {
                           if (StorageUtils.isExternalStorageAvailable()) {
                              audioCacheService.putInt(item.getUri(), getSeekPosition());
                              if (!audioCacheService.download(fileUri, false, true)) {
                                 Toast.makeText(this, "Error: unable start download.", Toast.LENGTH_LONG).show();
                              }
                           } else {
                              Toast.makeText(this, "Error: external storage not available (no SD card).", Toast.LENGTH_LONG).show();
                           }
                        }
                     }
                  } else {
                     Toast.makeText(this, "Error: unable to access cache.", Toast.LENGTH_LONG).show();
                  }
               }
            } else {
               Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
               playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
               playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
               int seekPosition = getSeekPosition();
               playIntent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", seekPosition);
               if (audioCacheService != null) {
                  audioCacheService.putInt(item.getUri(), seekPosition);
               }
               setStatus(CacheState.PLAYING);
               startPlaybackService(playIntent);
            }
         }
      }
   }

   /**
    * Exactly one of the play and pause buttons is visible at a time. The layout's click listener
    * is switched to match, so tapping the layout pauses while playing and plays otherwise.
    */
   void updatePlayPauseButtons(final boolean playing) {
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (buttonsLayout == null) {
         buttonsLayout = findViewById(R.id.buttons);
      }
      if (buttonsLayout != null) {
         buttonsLayout.setOnClickListener(playing ? pauseClickListener : playClickListener);
      }
      if (playButton != null) {
         playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
      }
      if (pauseButton != null) {
         pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
      }
   }

   /**
    * False without a bound cache service. Otherwise true for every state except QUEUED,
    * DOWNLOADING, DOWNLOADED and PLAYING, so for example NONE, CANCELLED or ERROR allow a new
    * download.
    */
   private boolean isDownloadable(final String file) {
      boolean retVal;
      if (audioCacheService != null) {
         CacheState state = audioCacheService.getState(file);
         retVal = state != CacheState.QUEUED && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
      } else {
         retVal = false;
      }
      return retVal;
   }

   /**
    * True whenever the bound service holds a playlist that matches this one, whatever its track
    * index or whether audio is actually playing. Stop and rewind use it as their guard.
    */
   private boolean isCurrentTrackPlaying() {
      boolean retVal = false;
      if (audioService != null) {
         retVal = playlist != null && playlist.matches(audioService.getPlaylist());
      }
      return retVal;
   }

   /**
    * Used for the cancel entries: true only for QUEUED or DOWNLOADING, and false when no cache
    * service is bound.
    */
   private boolean isQueuedOrDownloading(final String file) {
      boolean retVal;
      if (audioCacheService != null) {
         CacheState state = audioCacheService.getState(file);
         retVal = state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
      } else {
         retVal = false;
      }
      return retVal;
   }

   /**
    * Stricter than isCurrentTrackPlaying: the service's track index must also equal the shown
    * track. It can only be true while audioService is non-null.
    */
   private boolean isCurrentTrackActive() {
      boolean retVal = false;
      if (audioService != null) {
         retVal = playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.getTrackIndex() == trackIndex;
      }
      return retVal;
   }

   /**
    * Null and empty names never match, so when getCurrentFile returns "" because nothing is shown,
    * no broadcast file is treated as current.
    */
   final boolean isCurrentFile(final String file) {
      return file != null && file.length() > 0 && file.equals(getCurrentFile());
   }

   /**
    * Only pauses when the shown episode is the service's active track. The cache is marked PAUSED
    * before the PAUSE intent is sent, so a status lookup made meanwhile already sees PAUSED.
    */
   final void pausePlayback() {
      boolean isActiveTrack = audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist()) && audioService.getTrackIndex() == trackIndex);
      if (isActiveTrack) {
         if (audioCacheService != null) {
            audioCacheService.putState(getCurrentFile(), CacheState.PAUSED);
         }
         startService(new Intent("com.mivorio.dev232445.app294309.audio.action.PAUSE", null, this, AudioService.class));
      }
   }

   final void setStatusText(final String statusString) {
      if (statusText == null) {
         statusText = (TextView) findViewById(R.id.status_text);
      }
      if (statusText != null) {
         statusText.setText(statusString);
      }
   }

   /**
    * Returns the bar position in milliseconds, or 0 when the layout has no seek bar. startPlayback
    * sends this value as SEEK_TO and stores it in the cache.
    */
   private int getSeekPosition() {
      return getSeekBar() != null ? seekBar.getProgress() : 0;
   }

   /**
    * Without a cache service this does nothing and leaves the previous status text in place.
    */
   final void updateStatusFor(final String file) {
      if (audioCacheService != null) {
         CacheState fileState = audioCacheService.getState(file);
         setStatus(fileState);
      }
   }

   /**
    * Returns an empty string when there is no playlist or no item at the track index. isCurrentFile
    * and the receivers' non-empty checks treat that as matching nothing.
    */
   final String getCurrentFile() {
      AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
      return item != null ? item.getUri() : "";
   }

   /**
    * Reads the position saved for the URI in the cache. Without a bound cache service it returns
    * at once and leaves the bar as it is.
    */
   final void updateProgressFor(final String file) {
      if (audioCacheService != null) {
         int oldProgress = audioCacheService.getInt(file);
         // Only a positive saved position moves the bar. Zero or nothing saved resets it.
         if (oldProgress > 0 && getSeekBar() != null) {
            seekBar.setProgress(oldProgress);
            setCurrentTimeText(FormatUtils.formatDurationMillis(oldProgress));
         } else {
            resetSeekBar();
         }
      }
   }

   /**
    * The item should be visible when a service is bound, a track is shown, the playlists match,
    * and the playlist's current index differs from the shown track. The menu is invalidated only
    * when visibility actually flips, and onPrepareOptionsMenu then recomputes it.
    */
   final void updateMenuItems() {
      if (gotoCurrentTrackItem != null) {
         boolean currentVisible = gotoCurrentTrackItem.isVisible();
         boolean newVisible = audioService != null && trackIndex != -1 && (isCurrentTrackPlaying() && (playlist == null || playlist.getCurrentIndex() != trackIndex));
         if (currentVisible != newVisible) {
            gotoCurrentTrackItem.setVisible(newVisible);
            invalidateOptionsMenu();
         }
      }
   }

   private void setTotalTimeText(final String timeString) {
      if (totalTimeText == null) {
         totalTimeText = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeText != null) {
         totalTimeText.setText(timeString);
      }
   }

   /**
    * Download shows for a downloadable item that is not loaded and whose state allows downloading.
    * Cancel shows only while DOWNLOADING. Delete shows once the item is loaded. Without a cache
    * service or playlist, all three are hidden. The menu is invalidated once, and only when
    * something changed.
    */
   final void updateControls() {
      boolean updated = false;
      if (audioCacheService != null && playlist != null) {
         String currentFile = getCurrentFile();
         AudioItem item = playlist.getItem(trackIndex);
         boolean downloadEnabled = item != null && item.isDownloadable() && !audioCacheService.isLoaded(currentFile);
         if (downloadItem != null) {
            boolean currentVisible = downloadItem.isVisible();
            boolean newVisible = downloadEnabled && isDownloadable(currentFile);
            if (currentVisible != newVisible) {
               downloadItem.setVisible(newVisible);
               updated = true;
            }
         }
         if (cancelDownloadItem != null) {
            boolean currentVisible = cancelDownloadItem.isVisible();
            boolean newVisible = downloadEnabled && (audioCacheService != null && audioCacheService.getState(currentFile) == CacheState.DOWNLOADING);
            if (currentVisible != newVisible) {
               cancelDownloadItem.setVisible(newVisible);
               updated = true;
            }
         }
         if (deleteItem != null) {
            boolean currentVisible = deleteItem.isVisible();
            boolean newVisible = item != null && item.isDownloadable() && audioCacheService.isLoaded(getCurrentFile());
            if (currentVisible != newVisible) {
               deleteItem.setVisible(newVisible);
               updated = true;
            }
         }
      } else {
         if (downloadItem != null && downloadItem.isVisible()) {
            downloadItem.setVisible(false);
            updated = true;
         }
         if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
            cancelDownloadItem.setVisible(false);
            updated = true;
         }
         if (deleteItem != null && deleteItem.isVisible()) {
            deleteItem.setVisible(false);
            updated = true;
         }
      }
      if (updated) {
         invalidateOptionsMenu();
      }
   }

   final void setCurrentTimeText(final String timeString) {
      if (currentTimeText == null) {
         currentTimeText = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeText != null) {
         currentTimeText.setText(timeString);
      }
   }

   /**
    * Only the position and time text are reset. The bar maximum keeps its previous value.
    */
   final void resetSeekBar() {
      if (seekBar == null) {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }
      if (seekBar != null) {
         seekBar.setProgress(0);
      }
      setCurrentTimeText("0:00");
   }

   /**
    * The bar is fetched again on every call. With the service prepared on this track, it shows the
    * service's live position and duration in milliseconds. Otherwise it shows the position saved
    * in the cache. The seek listener is installed again and the buttons follow the service's play
    * state. Without a bar or a bound service, nothing changes.
    */
   final void updateSeekBar() {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null && audioService != null) {
         boolean isActiveTrack = playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.getTrackIndex() == trackIndex;
         if (audioService.isPrepared() && isActiveTrack) {
            seekBar.setMax(audioService.getDuration());
            int seek = audioService.getPosition();
            // A position of 0 or below is shown as the literal "0:00" rather than being formatted,
            // and the same holds for the duration below.
            if (seek > 0) {
               seekBar.setProgress(seek);
               setCurrentTimeText(FormatUtils.formatDurationMillis(seek));
            } else {
               seekBar.setProgress(0);
               setCurrentTimeText("0:00");
            }
            int duration = audioService.getDuration();
            if (duration > 0) {
               setTotalTimeText(FormatUtils.formatDurationMillis(duration));
            } else {
               setTotalTimeText("0:00");
            }
            if (audioService.isPlaying()) {
               // The updater is scheduled once, one second later, and only while the service is
               // playing. Any further runs depend on the updater itself.
               seekBar.postDelayed(progressUpdater, 1000);
            }
         } else {
            // When the service is idle or on another track, the position saved in the cache for
            // the shown episode is used. Without a cache service or item the bar is zeroed, but
            // the time text is left as it was.
            AudioItem nowPlaying = playlist != null ? playlist.getItem(trackIndex) : null;
            if (audioCacheService != null && nowPlaying != null) {
               int oldProgress = audioCacheService.getInt(nowPlaying.getUri());
               if (oldProgress > 0) {
                  seekBar.setProgress(oldProgress);
                  setCurrentTimeText(FormatUtils.formatDurationMillis(oldProgress));
               } else {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }
            } else {
               seekBar.setProgress(0);
            }
         }
         seekBar.setOnSeekBarChangeListener(new SeekListener2(this));
         // The pause button appears only when the service is playing and the shown episode is its
         // active track.
         updatePlayPauseButtons(audioService.isPlaying() && isActiveTrack);
      }
   }

   private ProgressSpinner progressAnimator = new ProgressSpinner(new AnimatorCallback(this));

   /**
    * Called when playback pauses. showTimeDisplay stops it again when playback resumes, stops or
    * starts preparing.
    */
   final void startProgressAnimation() {
      if (progressAnimator != null) {
         progressAnimator.start();
      }
   }

   /**
    * Does nothing until setCurrentTimeText has looked up the time view at least once, because this
    * method never fetches currentTimeText itself.
    */
   final void showTimeDisplay() {
      if (progressAnimator != null && currentTimeText != null) {

         progressAnimator.stop();
         currentTimeText.setVisibility(View.VISIBLE);
      }

   }
   
   Runnable progressUpdater = new Episode6542ProgressUpdateTask(this);

   /**
    * The tracker is notified before finish, so it sees the back press while the activity is still
    * running.
    */
   @Override
   public void onBackPressed() {
      ActivityTracker.onBackPressed(this);
      finish();
   }

   /**
    * Returns true for every id handled here. Pause, stop and rewind act only when the service is
    * on this playlist or track. Download and delete fall back to intents when the cache service is
    * unbound, but cancel needs a bound service and is otherwise ignored.
    */
   @Override
   public boolean onContextItemSelected(final android.view.MenuItem item) {
      boolean retVal = true;
      switch (item.getItemId()) {
         case CONTEXT_PLAY:
            startPlayback(playMode);
            break;
         case CONTEXT_PAUSE:
            if (isCurrentTrackActive()) {
               pausePlayback();
            }
            break;
         case CONTEXT_STOP:
            if (isCurrentTrackPlaying()) {
               startService(new Intent("com.mivorio.dev232445.app294309.audio.action.STOP", null, this, AudioService.class));
            }
            break;
         case CONTEXT_STREAM:
            startPlayback(PlayMode.STREAM);
            break;
         case CONTEXT_DOWNLOAD:
            if (audioCacheService != null) {
               audioCacheService.download(getCurrentFile(), false, false);
            } else {
               Intent dlIntent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
               dlIntent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentFile());
               dlIntent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
               startService(dlIntent);
            }
            break;
         case CONTEXT_CANCEL_DOWNLOAD:
            if (audioCacheService != null) {
               audioCacheService.cancelDownload(getCurrentFile());
            }
            break;
         // The service is seeked to zero and a position of 0 is stored for the playlist's current
         // item. The bar is reset only when the shown episode is the service's active track.
         case CONTEXT_REWIND:
            if (isCurrentTrackPlaying()) {
               audioService.seekTo(0);
               if (audioCacheService != null && playlist != null) {
                  AudioItem nowPlaying = playlist.getCurrentItem();
                  if (nowPlaying != null) {
                     audioCacheService.putInt(nowPlaying.getUri(), 0);
                  }
               }
               if (getSeekBar() != null && isCurrentTrackActive()) {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }
            }
            break;
         case CONTEXT_DELETE:
            if (audioCacheService != null) {
               audioCacheService.deleteItem(getCurrentFile());
            } else {
               Intent deleteIntent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this, AudioCacheService.class);
               deleteIntent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentFile());
               startService(deleteIntent);
            }
            break;
         case CONTEXT_DOWNLOAD_AND_PLAY:
            if (audioCacheService != null) {
               audioCacheService.download(getCurrentFile(), false, true);
            } else {
               Intent dlIntent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
               dlIntent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentFile());
               dlIntent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", true);
               startService(dlIntent);
            }
            break;
         default:
            retVal = super.onContextItemSelected(item);
            break;
      }
      return retVal;
   }

   /**
    * Builds the screen: inflates the layout, attaches click listeners, registers the play, pause
    * and buttons views for the long-press menu, and sets the action bar title from the resolved
    * theme. It then picks the track from saved state or from the launching intent.
    */
   @Override
   public void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.podcast_episode_podcast6542);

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
      if (buttonsLayout == null) {
         buttonsLayout = findViewById(R.id.buttons);
      }
      if (buttonsLayout != null) {
         registerForContextMenu(buttonsLayout);
      }
      if (themeId == -1) {
         themeId = ThemeHelper.getThemeIndex(this, "com.mivorio.dev232445.app294309.Podcast6542");
      }
      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null) {
         ThemeHelper.setHomeEnabled(actionBar, true);
         if (themeId >= 0) {
            ThemeHelper.setTitle(actionBar, ThemeHelper.getThemeName(this, themeId));
         } else {
            ThemeHelper.setTitle(actionBar, getString(R.string.app_name));
         }
      }
      // Apply background frosting
      View frostingView = findViewById(R.id.background_frosting);
      if (frostingView != null) {
         frostingView.setBackgroundColor(0x7F333333);
      }

      // getInt returns 0 when the "Track" key is missing, so a bundle without it selects the first
      // item. onStart also calls playTrack when trackIndex is set, so the episode is shown even if
      // the playlist arrives later.
      if (savedInstanceState != null) {
         trackIndex = savedInstanceState.getInt("Track");
         if (playlist != null && trackIndex != -1) {
            playTrack(trackIndex);
         }
      }
      if (playlist != null && trackIndex == -1) {
         Intent intent = getIntent();
         if (intent != null) {
            // The extras read here are "TRACK_INDEX" and "PLAYLIST", the same keys that onStart
            // and onNewIntent use.
            int startTrack = intent.getIntExtra("TRACK_INDEX", -1);
            playlist = intent.getParcelableExtra("PLAYLIST");
            playTrack(startTrack);
         }
      }
      ActivityTracker.onCreate(this);
      // Makes the hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
   }

   /**
    * Items are added only when both a cache service and a playlist are available; otherwise the
    * menu has just its header. For a downloadable episode not yet loaded, it offers download,
    * cancel, stream, pause and stop according to state. For any other episode it offers play,
    * pause and stop. Rewind and delete are checked in both cases.
    */
   @Override
   public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, v, menuInfo);
      if (menu != null) {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
         if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadEnabled = item != null && item.isDownloadable() && !audioCacheService.isLoaded(getCurrentFile());
            if (downloadEnabled) {
               if (isDownloadable(getCurrentFile())) {
                  addMenuItem(menu, CONTEXT_DOWNLOAD_AND_PLAY, R.string.podcast_context_menu_download_and_play);
                  addMenuItem(menu, CONTEXT_DOWNLOAD, R.string.podcast_context_menu_download);
               }
               if (isQueuedOrDownloading(getCurrentFile())) {
                  addMenuItem(menu, CONTEXT_CANCEL_DOWNLOAD, R.string.podcast_context_menu_cancel_download);
               }
               CacheState fileState = audioCacheService != null ? audioCacheService.getState(getCurrentFile()) : null;
               // Stream is left out for any state in which the episode is already streaming,
               // downloading, downloaded, playing or paused.
               if (audioCacheService != null && (fileState != CacheState.STREAMING && fileState != CacheState.DOWNLOADING && fileState != CacheState.DOWNLOADED && fileState != CacheState.PLAYING && fileState != CacheState.PAUSED)) {
                  addMenuItem(menu, CONTEXT_STREAM, R.string.podcast_context_menu_stream);
               }
               // isCurrentTrackActive can only be true with a bound service, so audioService is
               // non-null when isPlaying or isPaused is called after it.
               if (isCurrentTrackActive() && audioService.isPlaying()) {
                  addMenuItem(menu, CONTEXT_PAUSE, R.string.podcast_context_menu_pause);
               }
               if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                  addMenuItem(menu, CONTEXT_STOP, R.string.podcast_context_menu_stop);
               }
            } else {
               if (audioService != null) {
                  if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                     addMenuItem(menu, CONTEXT_PLAY, R.string.podcast_context_menu_play);
                  }
                  if (isCurrentTrackActive() && audioService.isPlaying()) {
                     addMenuItem(menu, CONTEXT_PAUSE, R.string.podcast_context_menu_pause);
                  }
                  if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                     addMenuItem(menu, CONTEXT_STOP, R.string.podcast_context_menu_stop);
                  }
               } else {
                  // With no service bound, isCurrentTrackActive is false, so the condition
                  // short-circuits and play is always offered without touching audioService.
                  if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                     addMenuItem(menu, CONTEXT_PLAY, R.string.podcast_context_menu_play);
                  }
               }
            }
            // Rewind is offered only when the bar has moved past zero. The field is read directly,
            // so nothing is offered after onStop has cleared it and before a lookup fetches it
            // again.
            if (seekBar != null && seekBar.getProgress() > 0) {
               addMenuItem(menu, CONTEXT_REWIND, R.string.podcast_context_menu_rewind);
            }
            if (audioCacheService.isLoaded(getCurrentFile())) {
               addMenuItem(menu, CONTEXT_DELETE, R.string.podcast_context_menu_delete);
            }
         }
      }
   }

   /**
    * Dialog id 0 is built by DialogFactory, and any other id is passed to the superclass.
    */
   @Override
   protected Dialog onCreateDialog(final int id) {
      Dialog retVal;
      switch (id) {
         case 0:
            retVal = DialogFactory.create(this);
            break;
         default:
            retVal = super.onCreateDialog(id);
            break;
      }
      return retVal;
   }

   /**
    * Captures the download, cancel, delete and go-to-current items for the visibility code. It
    * then builds or removes the share action and applies the theme to the inflated menu.
    */
   @Override
   public boolean onCreateOptionsMenu(final Menu menu) {
      MenuInflater inflater = this.getSupportMenuInflater();
      inflater.inflate(R.menu.podcast_episode_options_menu, menu);
      gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
      downloadItem = menu.findItem(R.id.download);
      cancelDownloadItem = menu.findItem(R.id.cancel_download);
      deleteItem = menu.findItem(R.id.delete);
      // The share text is "listening to" plus the title, optional artist, album and date in
      // parentheses, then the item URI. Without a playlist, the activity title is shared instead.
      // When sharing is off, the item is removed.
      if (shareEnabled) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
            shareProvider.setHistoryFileName("share_history.xml");

            String shareString = "";
            String listeningTo = getString(R.string.listening_to);
            String title = getTitle().toString();
            if (playlist != null) {
               AudioItem nowPlaying = playlist.getItem(trackIndex);
               if (nowPlaying != null) {
                  shareString = listeningTo + " " + nowPlaying.getTitle();
                  String author = nowPlaying.getArtist();
                  String owner = nowPlaying.getAlbum();
                  String pubDate = nowPlaying.getDate();
                  boolean hasAuthor = author != null && author.length() > 0;
                  boolean hasOwner = owner != null && owner.length() > 0;
                  boolean hasPubDate = pubDate != null && pubDate.length() > 0;
                  if (hasAuthor || hasOwner || hasPubDate) {
                     shareString += " (";
                     if (hasAuthor) {
                        shareString += author;
                        if (hasOwner) {
                           shareString += ", " + owner;
                        }
                        if (hasPubDate) {
                           Date shareDate = DateParser.parse(pubDate);
                           if (shareDate != null) {
                              shareString += ", " + DateUtils.formatDateTime(Podcast6542_Episode.this, shareDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                           }
                        }
                     } else if (hasOwner) {
                        shareString += owner;
                        if (hasPubDate) {
                           Date shareDate = DateParser.parse(pubDate);
                           if (shareDate != null) {
                              shareString += ", " + DateUtils.formatDateTime(Podcast6542_Episode.this, shareDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                           }
                        }
                     }
                     if (hasPubDate) {
                        Date shareDate = DateParser.parse(pubDate);
                        if (shareDate != null) {
                           shareString += DateUtils.formatDateTime(Podcast6542_Episode.this, shareDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                     }
                     shareString += ")";
                  }
                  shareString += " ";
                  shareString += nowPlaying.getUri();
               }
            } else {
               shareString = listeningTo + " " + title;
            }
            // The provider receives a plain-text SEND intent whose text is fixed when the menu is
            // created.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
            shareProvider.setIntent(shareIntent);
         }
      } else {
         menu.removeItem(R.id.share);
      }
      ThemeHelper.applyMenuTheme(inflater, menu, true);
      return super.onCreateOptionsMenu(menu);
   }

   /**
    * The tracker is told before the superclass tears the activity down.
    */
   @Override
   protected void onDestroy() {
      ActivityTracker.onDestroy(this);
      super.onDestroy();
      if (frostingImage != null) {
         frostingImage.setImageDrawable(null);
         frostingImage.setBackgroundDrawable(null);
         frostingImage = null;
      }
   }

   /**
    * setIntent makes later getIntent calls, such as the playlist lookup in onStart, see the new
    * extras. A missing PLAYLIST extra keeps the current playlist, and a missing TRACK_INDEX leaves
    * the shown episode unchanged.
    */
   @Override
   protected void onNewIntent(final Intent intent) {
      if (intent != null) {
         setIntent(intent);
         Playlist newPlaylist = intent.getParcelableExtra("PLAYLIST");
         if (newPlaylist != null) {
            playlist = newPlaylist;
         }
         int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
         if (newTrackIndex != -1) {
            playTrack(newTrackIndex);
         }
      }
   }

   /**
    * Handles the options-menu actions, which mirror the context-menu ones. Unknown items go to
    * ThemeHelper first and then to the superclass, and the result is true if either handled the
    * item.
    */
   @Override
   public boolean onOptionsItemSelected(final MenuItem item) {
      boolean retVal = true;
      switch (item.getItemId()) {
         case R.id.preferences:
            startActivity(new Intent(this, com.mivorio.dev232445.app294309.PodcastPreferences.class));
            break;
         case R.id.stop:
            if (isCurrentTrackPlaying()) {
               startService(new Intent("com.mivorio.dev232445.app294309.audio.action.STOP", null, this, AudioService.class));
            }
            break;
         case R.id.download:
            if (audioCacheService != null) {
               audioCacheService.download(getCurrentFile(), false, false);
            } else {
               Intent dlIntent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
               dlIntent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentFile());
               dlIntent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
               startService(dlIntent);
            }
            break;
         case R.id.cancel_download:
            if (audioCacheService != null) {
               audioCacheService.cancelDownload(getCurrentFile());
            }
            break;
         // Jumps to the playlist's current index. A toast explains an index of -1 or a missing
         // playlist instead of changing the screen.
         case R.id.goto_current_track:
            if (playlist != null) {
               int idx = playlist.getCurrentIndex();
               if (idx != -1) {
                  playTrack(idx);
               } else {
                  Toast toast = Toast.makeText(this, R.string.error_no_current_track, Toast.LENGTH_LONG);
                  toast.show();
               }
            } else {
               Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
               toast.show();
            }
            break;
         case R.id.rewind:
            if (isCurrentTrackPlaying()) {
               audioService.seekTo(0);
               if (audioCacheService != null && playlist != null) {
                  AudioItem nowPlaying = playlist.getCurrentItem();
                  if (nowPlaying != null) {
                     audioCacheService.putInt(nowPlaying.getUri(), 0);
                  }
               }
               if (getSeekBar() != null && isCurrentTrackActive()) {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }
            }
            break;
         case R.id.delete:
            if (audioCacheService != null) {
               audioCacheService.deleteItem(getCurrentFile());
            } else {
               Intent deleteIntent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this, AudioCacheService.class);
               deleteIntent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentFile());
               startService(deleteIntent);
            }
            break;
         default:
            retVal = ThemeHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
            break;
      }
      return retVal;
   }

   /**
    * The tracker session is paused before the superclass runs its own pause handling.
    */
   @Override
   protected void onPause() {
      ActivityTracker.pauseSession();
      ActivityTracker.onPause(this);
      super.onPause();
   }

   @Override
   protected void onPrepareDialog(final int id, final Dialog dialog) {
      super.onPrepareDialog(id, dialog);
   }

   /**
    * Recomputes visibility every time the menu is prepared. Go-to-current needs matching playlists
    * and a known current index that differs from the shown track. Unlike updateControls, cancel is
    * also shown while the download is only QUEUED.
    */
   @Override
   public boolean onPrepareOptionsMenu(final Menu menu) {
      if (gotoCurrentTrackItem != null) {
         if (playlist != null && audioService != null) {
            boolean newPodcast = playlist.matches(audioService.getPlaylist());
            int currentIndex = playlist.getCurrentIndex();
            boolean newVisible = newPodcast && currentIndex != -1 && currentIndex != trackIndex;
            gotoCurrentTrackItem.setVisible(newVisible);
         } else {
            gotoCurrentTrackItem.setVisible(false);
         }
      }
      if (audioCacheService != null && playlist != null) {
         String currentFile = getCurrentFile();
         AudioItem item = playlist.getItem(trackIndex);
         boolean downloadEnabled = item != null && item.isDownloadable() && !audioCacheService.isLoaded(currentFile);
         if (downloadItem != null) {
            downloadItem.setVisible(downloadEnabled && isDownloadable(currentFile));
         }
         if (cancelDownloadItem != null) {
            cancelDownloadItem.setVisible(downloadEnabled && isQueuedOrDownloading(currentFile));
         }
         if (deleteItem != null) {
            deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isLoaded(getCurrentFile()));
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
   protected void onRestoreInstanceState(final Bundle savedInstanceState) {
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
    * The index is written after the superclass saves its state. onCreate reads it back under the
    * same "Track" key.
    */
   @Override
   public void onSaveInstanceState(final Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putInt("Track", trackIndex);
   }

   /**
    * Loads the playlist from the intent when none is held and shows the requested episode. It then
    * reads the play mode, binds both services and registers the three receivers. bindService
    * returns before the service arrives, so the updateSeekBar call at the end does nothing unless
    * a service is already bound.
    */
   @Override
   protected void onStart() {
      super.onStart();
      ActivityTracker.onStart();
      if (playlist == null) {
         playlist = getIntent().getParcelableExtra("PLAYLIST");
         Playlist chkList = playlist;
      }
      if (playlist != null) {
         if (trackIndex != -1) {
            playTrack(trackIndex);
         } else {
            Intent startIntent = getIntent();
            if (startIntent != null) {
               int startTrack = startIntent.getIntExtra("TRACK_INDEX", -1);
               if (startTrack != -1) {
                  playTrack(startTrack);
               }
            }
         }
      }
      playMode = PodcastPreferences.getDefaultPlayMode(this);
      // Start Audio service
      if (!serviceBound && !bindPending) {
         bindPending = true;
         Intent startIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.START", null, this, AudioService.class);
         startIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
         bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
      }
      if (!cacheBound && !cacheBindPending) {
         cacheBindPending = true;
         Intent startIntent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.START", null, this, AudioCacheService.class);
         bindService(startIntent, cacheServiceConnection, BIND_AUTO_CREATE);
      }
      // Each receiver is created and registered only when its field is null. onStop unregisters
      // and nulls all three, so every onStart registers fresh instances.
      if (audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev232445.app294309.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new AudioServiceReceiver(this);
         if (audioServiceReceiver != null) {
            registerReceiver(audioServiceReceiver, filter);
         }
      }
      if (fileDownloaderReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.FileDownloader.broadcast.DOWNLOADED");
         filter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS");
         filter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED");
         filter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         fileDownloaderReceiver = new FileDownloaderReceiver(this);
         if (fileDownloaderReceiver != null) {
            registerReceiver(fileDownloaderReceiver, filter);
         }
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
         if (audioCacheReceiver != null) {
            registerReceiver(audioCacheReceiver, filter);
         }
      }
      // Syncs the bar with a service bound in an earlier cycle. After a first bind, the connection
      // object is what delivers the service.
      updateSeekBar();
   }

   /**
    * The cache is saved under "Podcast6542_cache.dat", the same name the LOADED handler checks.
    * The services are then unbound and their fields and flags cleared, so later code treats both
    * as absent until onStart binds again.
    */
   @Override
   protected void onStop() {
      super.onStop();
      if (audioCacheService != null) {
         audioCacheService.saveCache("Podcast6542_cache.dat");
      } else {
         Intent saveIntent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.SAVE_CACHE", null, this, AudioCacheService.class);
         saveIntent.putExtra("com.mivorio.dev232445.app294309.extra.FILENAME", "Podcast6542_cache.dat");
         startService(saveIntent);
      }
      if (serviceBound) {
         unbindService(audioServiceConnection);
         serviceBound = false;
         bindPending = false;
         audioService = null;
      }
      if (cacheBound) {
         unbindService(cacheServiceConnection);
         cacheBound = false;
         cacheBindPending = false;
         audioCacheService = null;
      }
      if (audioServiceReceiver != null) {
         unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (fileDownloaderReceiver != null) {
         unregisterReceiver(fileDownloaderReceiver);
         fileDownloaderReceiver = null;
      }
      if (audioCacheReceiver != null) {
         unregisterReceiver(audioCacheReceiver);
         audioCacheReceiver = null;
      }
      // The cached views are cleared so that the next lookups fetch them again with findViewById.
      statusText = null;
      seekBar = null;
      ActivityTracker.onStop();
   }

	/**
	 * Receives the cache service broadcasts. Apart from LOADED, which is matched on the cache file
	 * name, it reacts only when FROM_URI, or FILE for STATUS_CHANGE, equals the shown episode's
	 * URI. It updates the status text and menu items and can start playback after a download.
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
	   public AudioCacheServiceReceiver(Podcast6542_Episode episode) {
	      super();
	      this.episode = episode;
	   }

	   final Podcast6542_Episode episode;

	   @Override
	   public void onReceive(final Context context, final Intent intent) {
	      String action = intent.getAction();
	      // Only a load of this activity's own cache file refreshes the controls, because other
	      // cache files do not affect this episode's menu items.
	      if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
	         String fileName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
	         if (fileName != null && fileName.equals("Podcast6542_cache.dat")) {
	            episode.updateControls();
	         }
	      } else // Handle downloading broadcasts
	         if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING".equals(action)) {
	            String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
	               episode.updateControls();
	            }
	         } else // Handle downloaded broadcasts
	            if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
	               String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	               if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
	                  if (episode.downloadProgress == null) {
	                     episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
	                  }
	                  if (episode.downloadProgress != null) {
	                     episode.downloadProgress.setVisibility(View.GONE);
	                  }
	                  episode.updateControls();
	                  boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
	                  if (autoPlay) {
	                     // The bound service gets the playlist and auto-play before the PLAY
	                     // intent, as in startPlayback. When no service is bound, only the intent
	                     // is sent.
	                     if (episode.audioService != null && episode.playlist != null) {
	                        episode.audioService.setPlaylist(episode.playlist);
	                        episode.audioService.prepare();
	                        episode.audioService.setAutoPlay(true);
	                     }
	                     Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, episode, AudioService.class);
	                     episode.setStatus(CacheState.PLAYING);
	                     if (episode.playlist != null && episode.audioCacheService != null) {
	                        // -1 means no audio service is bound or it is on another track. In that
	                        // case only the state is stored, not a position.
	                        int seek = episode.audioService != null && episode.audioService.isPrepared() && fromUri.equals(episode.audioService.getCurrentUrl()) ? episode.audioService.getPosition() : -1;
	                        if (seek != -1) {
	                           episode.audioCacheService.putItemWithState(fromUri, seek, CacheState.PLAYING);
	                        } else {
	                           episode.audioCacheService.putState(fromUri, CacheState.PLAYING);
	                        }
	                     }
	                     playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", episode.trackIndex);
	                     playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
	                     episode.startPlaybackService(playIntent);
	                  } else {
	                     episode.setStatus(CacheState.DOWNLOADED);
	                     if (episode.playlist != null && episode.audioCacheService != null) {
	                        // A position is stored with the state only when the service is
	                        // prepared on this URL, as in the auto-play branch.
	                        int seek = episode.audioService != null && episode.audioService.isPrepared() && fromUri.equals(episode.audioService.getCurrentUrl()) ? episode.audioService.getPosition() : -1;
	                        if (seek != -1) {
	                           episode.audioCacheService.putItemWithState(fromUri, seek, CacheState.DOWNLOADED);
	                        } else {
	                           episode.audioCacheService.putState(fromUri, CacheState.DOWNLOADED);
	                        }
	                     }
	                  }
	               }
	            } else {
	               // Handle deleted broadcasts
	               if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
	                  String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	                  // The deleted text is set at once, and a DeletedStatusReset is posted to the
	                  // main handler to run 4500 ms later.
	                  if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
	                     episode.setStatusText(context.getString(R.string.status_deleted));
	                     if (episode.mainHandler != null) {
	                        episode.mainHandler.postDelayed(new DeletedStatusReset(this), 4500L);
	                     }
	                     Toast toast = Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);
	                     toast.show();
	                  }
	               } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {
	                  String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	                  if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {

	                     // The controls are refreshed so the download and cancel items match the
	                     // cancelled state.
	                     episode.setStatus(CacheState.CANCELLED);
	                     episode.updateControls();
	                  }
	               } else {

	                  if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {
	                     String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	                     if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
	                        String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
	                        // A non-empty ERROR_MESSAGE extra is shown as "Error: " plus the
	                        // message. Otherwise the generic ERROR label is used.
	                        if (errorMessage != null && errorMessage.length() > 0) {
	                           episode.setStatusText("Error: " + errorMessage);
	                        } else {
	                           episode.setStatus(CacheState.ERROR);
	                        }
	                        episode.updateControls();
	                     }
	                  } else // Handle audio cache service broadcast
	                     if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
	                        String fileName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
	                        if (fileName != null && fileName.length() > 0 && fileName.equals(episode.getCurrentFile())) {
	                           String status = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATUS");
	                           if (status != null) {
	                              // valueOf requires the STATUS extra to be an exact CacheState
	                              // constant name. Any other non-null text throws
	                              // IllegalArgumentException here.
	                              CacheState state = CacheState.valueOf(status);
	                              episode.setStatus(state);
	                              episode.updateControls();
	                           }
	                        }
	                     }
	               }
	            }
	   }
	}

	/**
	 * Receives the audio service broadcasts for state, position, track and error changes, and maps
	 * them onto the episode's buttons, seek bar, status text and menu items.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
	   public AudioServiceReceiver(Podcast6542_Episode episode) {
	      super();
	      this.episode = episode;
	   }

	   final Podcast6542_Episode episode;

	   @Override
	   public void onReceive(final Context context, final Intent intent) {
	      String action = intent.getAction();
	      if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
	         String stateString = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
	         int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);

	         AudioItem nowPlayingItem = intent.getParcelableExtra("com.mivorio.dev232445.app294309.extra.CURRENT_ITEM");
	         // The detailed state mapping runs only for player type 2, the type this activity
	         // sends in its intents. The shown track must also be the playlist's current index,
	         // and the broadcast item must be the playlist's current item. Any other state change
	         // resets the screen to a stopped look.
	         boolean updatePlayPause = playerType == 2 && episode.playlist != null && nowPlayingItem != null && episode.playlist.getCurrentIndex() == episode.trackIndex && nowPlayingItem.isSameAs(episode.playlist.getCurrentItem());
	         if (updatePlayPause) {
	            PlaybackState newState = PlaybackState.valueOf(stateString);
	            episode.updatePlayPauseButtons(newState == PlaybackState.Playing);
	            if (newState == PlaybackState.Playing) {
	               episode.updateSeekBar();
	               episode.showTimeDisplay();
	               episode.setStatus(episode.resolveStatus(episode.getCurrentFile(), CacheState.PLAYING));
	            } else if (newState == PlaybackState.Paused) {
	               episode.startProgressAnimation();
	               episode.setStatus(CacheState.PAUSED);
	            } else if (newState == PlaybackState.Stopped) {
	               episode.resetSeekBar();
	               episode.showTimeDisplay();
	               episode.setStatus(episode.resolveStatus(episode.getCurrentFile(), CacheState.STOPPED));
	            } else if (newState == PlaybackState.Preparing) {
	               episode.showTimeDisplay();
	               if (episode.playlist != null) {
	                  AudioItem chkItem = episode.playlist.getItem(episode.trackIndex);
	                  if (chkItem != null && chkItem.isDownloadable() && (episode.audioCacheService == null || !episode.audioCacheService.isLoaded(chkItem.getUri()))) {
	                     episode.setStatusText(episode.getString(R.string.buffering));
	                  }
	               }
	            }
	            // Only a change to Playing refreshes the go-to-current item; other states leave it
	            // as it was.
	            if (PlaybackState.valueOf(stateString) == PlaybackState.Playing) {
	               episode.updateMenuItems();
	            }
	         } else {
	            episode.resetSeekBar();
	            episode.updatePlayPauseButtons(false);
	            episode.showTimeDisplay();
	         }
	      } else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
	         // Only positions for the shown episode's file are applied. The same value is stored
	         // in the cache, so it becomes the resume point that updateProgressFor and
	         // updateSeekBar later read. A missing SEEK_POSITION extra counts as 0.
	         String fileName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
	         if (episode.isCurrentFile(fileName)) {
	            int seek = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
	            if (episode.getSeekBar() != null) {
	               episode.seekBar.setProgress(seek);
	               episode.setCurrentTimeText(FormatUtils.formatDurationMillis(seek));
	            }
	            if (episode.audioCacheService != null) {
	               episode.audioCacheService.putInt(fileName, seek);
	            }
	         }
	      } else // Handle text changed broadcasts
	         if (!"com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	            // Handle track changed broadcasts
	            if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
	               // The screen follows the service to a new track only when the playlists match
	               // and the index actually changed. NOW_PLAYING_TEXT_CHANGED is excluded above
	               // and has no effect.
	               int newTrack = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", -1);
	               if (newTrack != episode.trackIndex && episode.isCurrentTrackPlaying()) {
	                  episode.playTrack(newTrack);
	               }
	            } else // Handle error broadcasts
	               if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
	                  // The error label is shown only while a service is bound.
	                  if (episode.audioService != null) {
	                     episode.setStatus(CacheState.ERROR);
	                  }
	               }
	         }
	   }
	}

	/**
	 * Receives the file downloader's progress, cancel and error broadcasts for the shown episode.
	 * It updates the status text and the download progress bar, then refreshes the menu items.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {
	   final Podcast6542_Episode episode;

	   public FileDownloaderReceiver(Podcast6542_Episode episode) {
	      super();
	      this.episode = episode;
	   }

	   @Override
	   public void onReceive(final Context context, final Intent intent) {
	      String action = intent.getAction();
	      if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS".equals(action)) {
	         String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	         if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
	            // Update status text
	            long bytesSoFar = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.PROGRESS_BYTES", 0);
	            long bytesTotal = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.TOTAL_BYTES", 0);
	            // With a known total, the text shows bytes so far against the total and the bar
	            // gets both values: 500 of 1000 keeps it visible, while 1000 of 1000 hides it.
	            // With a total of 0 or less, only the byte count is shown, formatted with "%.1f
	            // %s", and the bar is untouched.
	            if (bytesTotal > 0) {
	               episode.setStatusText("Downloading " + FormatUtils.formatSizeWithTotal(bytesSoFar, bytesTotal, episode.getString(R.string.progress_size_format_string)));
	               if (episode.downloadProgress == null) {
	                  episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
	               }
	               if (episode.downloadProgress != null) {
	                  episode.downloadProgress.setMax(FormatUtils.toInt(bytesTotal));
	                  episode.downloadProgress.setProgress(FormatUtils.toInt(bytesSoFar));
	                  episode.downloadProgress.setVisibility(FormatUtils.toInt(bytesSoFar) < FormatUtils.toInt(bytesTotal) ? View.VISIBLE : View.GONE);
	               }
	            } else {
	               episode.setStatusText("Downloading " + FormatUtils.formatSize(bytesSoFar, "%.1f %s"));
	            }
	            episode.updateControls();
	         }
	      } else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED".equals(action)) {
	         String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	         if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
	            // Cancelling hides the progress bar as well as setting the status, so a partial
	            // download no longer shows progress.
	            episode.setStatus(CacheState.CANCELLED);
	            if (episode.downloadProgress == null) {
	               episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
	            }
	            if (episode.downloadProgress != null) {
	               episode.downloadProgress.setVisibility(View.GONE);
	            }
	            episode.updateControls();
	         }
	      } else // Handle error broadcasts
	         if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR".equals(action)) {
	            String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
	               // As in the cache receiver, a non-empty message is shown as "Error: " plus the
	               // message; otherwise the ERROR label is used. The progress bar is hidden in
	               // both cases.
	               String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
	               if (errorMessage != null && errorMessage.length() > 0) {
	                  episode.setStatusText("Error: " + errorMessage);
	               } else {
	                  episode.setStatus(CacheState.ERROR);
	               }
	               if (episode.downloadProgress == null) {
	                  episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
	               }
	               if (episode.downloadProgress != null) {
	                  episode.downloadProgress.setVisibility(View.GONE);
	               }
	               episode.updateControls();
	            }
	         }
	   }
	}
}
