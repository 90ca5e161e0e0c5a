/*
 * An Android activity that shows one episode of a playlist that arrives as a parcelable in its
 * intent, with play, pause, seek and download controls. onStart binds AudioService for playback
 * and AudioCacheService for downloads and saved positions, and registers three broadcast
 * receivers; onStop saves the cache and undoes all of it. showTrack fills the views for one index
 * and then brings the buttons, seek bar, status text and menu items in line with the service
 * state. The receivers feed service broadcasts into the same update methods. They share
 * trackIndex, playlist, audioService and audioCache; onStop sets the two service fields back to
 * null, so callers check them before use.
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

public class Podcast6538_Episode extends SherlockActivity {
	/**
	 * Looked up lazily and cached. updatePlayButtons shows exactly one of the two buttons and
	 * points the surrounding buttons view at the matching click listener.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * Looked up lazily by the receivers. It is shown only while a download of the shown track
	 * reports a known total size, and hidden when that download finishes, is cancelled or fails.
	 */
	ProgressBar downloadProgress;

	/**
	 * The progress is in milliseconds. onStop sets this field to null and updateSeekBar reassigns
	 * it, so code that may run after onStop goes through getSeekBar() instead of reading the field
	 * directly.
	 */
	SeekBar seekBar;
	/**
	 * Looks the view up on first use or after onStop cleared the field. It returns null only when
	 * the layout has no seek bar.
	 */
	SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	TextView currentTimeText;
	private TextView totalTimeText;
	/**
	 * The bound cache service. It is null before its connection is set and after onStop. Several
	 * actions then fall back to sending intents to AudioCacheService.
	 */
	AudioCacheService audioCache;
	/**
	 * onStart binds the cache service only when both flags are false, so a bind that is still
	 * pending is not started twice. onStop clears both flags after unbinding.
	 */
	boolean cacheBound;
	private boolean cacheBinding;
	AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	boolean playerBound = false;

	/**
	 * Same pattern as the cache flags. startAudioService also sets audioBinding before it binds.
	 */
	boolean audioBound;
	private boolean audioBinding;

	/**
	 * Captured in onCreateOptionsMenu and null until then, so every method that changes their
	 * visibility checks them first.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * -1 means the theme index has not been looked up yet. A negative result from the lookup makes
	 * onCreate fall back to the app_name title.
	 */
	int appTitleId = -1;
	private ImageView frostingImage;

	private TextView statusText;
	/**
	 * -1 means no track is shown. showTrack changes it only when the playlist has an item at the
	 * new index. onSaveInstanceState stores it under "Track" so it survives recreation.
	 */
	int trackIndex = -1;
	Playlist playlist;
	private boolean shareEnabled = false;

	/**
	 * Overwritten from the preferences on every onStart. Any mode other than STREAM makes
	 * startPlayback download an uncached downloadable item instead of streaming it.
	 */
	PlayMode playMode = PlayMode.STREAM;
	/**
	 * Posts the delayed status refresh that follows a deletion broadcast.
	 */
	final Handler handler = new Handler();

	/**
	 * onCreate attaches these to the play and pause buttons. updatePlayButtons attaches one or the
	 * other to the buttons container, depending on the playing state.
	 */
	private ItemClickListener playClick = new ItemClickListener(this, (byte) 0);
	private PlayClickListener9 pauseClick = new PlayClickListener9(this, (byte) 0);

	/**
	 * Passed to bindService and unbindService for the two services in onStart, startAudioService
	 * and onStop.
	 */
	private ServiceConnection audioConnection = new EpisodePlaybackConnection(this);
	private ServiceConnection cacheConnection = new Episode6538CacheConnection(this);

	/**
	 * startTicker starts this timer while playback is paused. stopTicker stops it and sets the
	 * current-time text back to visible.
	 */
	private ProgressSpinner progressTimer = new ProgressSpinner(new EpisodeBlinkRunnable7(this));
	/**
	 * updateSeekBar posts this on the seek bar 1000 ms after it runs, but only while the service
	 * reports that it is playing.
	 */
	Runnable progressTick = new EpisodeProgressRunnable3(this);

	/**
	 * Prefers the cache's own state for the file and uses defaultStatus only when the cache is
	 * unbound or reports NONE. For example, a cached DOWNLOADED file yields DOWNLOADED even when
	 * PLAYING is passed, while an unknown file yields PLAYING.
	 */
	final CacheState resolveStatus(String file, CacheState defaultStatus) {
		CacheState result = CacheState.NONE;
		if (audioCache != null) {
			result = audioCache.getState(file);
		}
		if (result == CacheState.NONE) {
			result = defaultStatus;
		}
		return result;
	}

	/**
	 * Does nothing when there is no playlist or no item at the index, and trackIndex stays
	 * unchanged in that case. Otherwise it fills the text views, restores the saved progress and
	 * mirrors the service state. Views missing from the layout are skipped one by one.
	 */
	void showTrack(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;
				String title = item.getTitle();
				String description = item.getDescription();
				String date = "";
				// A date that parses is shown relative to now with minute resolution and
				// abbreviated months. Text that does not parse is shown as it is, and an empty or
				// null date hides the date view.
				if (item.getDate() != null && item.getDate().length() > 0) {
					Date parsed = DateParser.parse(item.getDate());
					final Date now = new Date();
					if (parsed != null) {
						date = android.text.format.DateUtils.getRelativeTimeSpanString(parsed.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						date = item.getDate();
					}
				}

				TextView textView = (TextView) findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(title);
				}
				textView = (TextView) findViewById(R.id.track_text);
				String trackStr = "";
				if (trackIndex != -1 && playlist != null) {
					// The position is 1-based, so index 0 in a five-item playlist is formatted
					// with the arguments 1 and 5.
					trackStr = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (textView != null) {
						textView.setText(trackStr);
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
					// A null description shows the no_description string. An empty description is
					// shown as empty text.
					if (description != null) {
						textView.setText(description);
					} else {
						textView.setText(getString(R.string.no_description));
					}
				}
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				textView = (TextView) findViewById(R.id.artist_text);
				String artist = "";

				if ((artist != null && artist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(artist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				// Sets the status text from the cache state of the item's URI. With the cache
				// unbound this does nothing.
				updateStatusFor(item.getUri());

				// The item duration is in seconds and the seek bar in milliseconds. A 90-second
				// item gives the seek bar a maximum of 90000. A zero or negative duration leaves
				// the previous total time and maximum in place.
				if (item.getDuration() > 0) {
					final String totalTime = FormatUtils.formatDuration(item.getDuration());
					setTotalTime(totalTime);
					if (getSeekBar() != null) {
						seekBar.setMax(item.getDuration() * 1000);
					}
				}
				// Runs after setMax, because a ProgressBar clamps the progress to its maximum and
				// a smaller maximum left from the previous track would cut off the restored
				// position.
				restoreProgress(item.getUri());
				updateGotoItem();
				updateDownloadItems();
				// The same state handling as the STATE_CHANGED broadcast, but it reads the state
				// straight from the bound service. Playing refreshes the seek bar, Paused starts
				// the ticker, and Stopped resets the progress.
				if (audioService != null) {
					updatePlayButtons(audioService.isPlaying());
					PlaybackState status = audioService.getState();
					if (status == PlaybackState.Playing) {
						updateSeekBar();
						stopTicker();
						updateStatusText(resolveStatus(getCurrentFile(), CacheState.PLAYING));
					} else if (status == PlaybackState.Paused) {
						startTicker();
						updateStatusText(CacheState.PAUSED);
					} else if (status == PlaybackState.Stopped) {
						resetProgress();
						stopTicker();
						updateStatusText(resolveStatus(getCurrentFile(), CacheState.STOPPED));
					} else if (status == PlaybackState.Preparing) {
						// Buffering is shown only for a downloadable item that is not already in
						// the cache, or when the cache is unbound.
						stopTicker();
						if (playlist != null) {
							AudioItem itemN = playlist.getItem(trackIndex);
							if (itemN != null) {
								final boolean downloadable = itemN.isDownloadable();
								if (downloadable && (audioCache == null || !audioCache.isLoaded(itemN.getUri()))) {
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}
				}

				String screenTitle = "Podcast (" + ThemeHelper.getThemeName(this, appTitleId) + ")";

			}
		}
	}

	/**
	 * startService runs first so the service is started apart from this binding and can outlive
	 * onStop's unbind. The service is bound only when it is not already bound; when it is, the
	 * seek bar is refreshed at once. Setting audioBinding stops onStart from binding a second
	 * time.
	 */
	void startAudioService(Intent intent) {
		startService(intent);
		if (!audioBound) {
			audioBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Context menus are rebuilt on each long press. The findItem check keeps an id from being
	 * added twice when two branches of onCreateContextMenu both offer it.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleRes) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, titleRes);
		}
	}

	/**
	 * STOPPED and READY clear the text rather than showing a label, so an idle track shows no
	 * status.
	 */
	void updateStatusText(CacheState state) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (state == CacheState.STOPPED || state == CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText((state.getLabel(this)));
			}
		}
	}

	/**
	 * Does nothing without a playlist or with an invalid trackIndex. The bound service gets the
	 * playlist, is prepared and has autoplay set before the PLAY intent goes out. Assets and live
	 * streams always play. Remote downloadable items play from the cache when loaded, otherwise
	 * they stream in STREAM mode or are downloaded in any other mode. Local files that are not
	 * assets, and remote items that cannot be downloaded, send nothing here.
	 */
	void startPlayback(PlayMode playMode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.prepare();
				audioService.setAutoPlay(true);
			}
			int seek;
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isAsset() || item.getTrackType().isLiveStream()) {
					Intent intent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
					intent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
					// The seek bar position is sent as SEEK_TO and also saved in the cache, so a
					// later restoreProgress resumes from the same point.
					seek = getSeekPosition();
					intent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", seek);
					if (audioCache != null) {
						audioCache.putInt(item.getUri(), seek);
					}
					updateStatusText(CacheState.PLAYING);
					startAudioService(intent);
				} else if (!item.isLocalFile()) {
					if (item.isDownloadable()) {
						if (audioCache != null) {
							if (audioCache.isLoaded(item.getUri())) {
								Intent intent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
								intent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
								seek = getSeekPosition();
								intent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", seek);
								audioCache.putInt(item.getUri(), seek);
								// The file is cached, but when the service is already streaming
								// this same file the status says STREAMING, because that stream is
								// still in progress.
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
									updateStatusText(CacheState.STREAMING);
								} else {
									updateStatusText(CacheState.PLAYING);
								}
								startAudioService(intent);
							} else {
								if (playMode == PlayMode.STREAM) {
									Intent intent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
									intent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
									intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
									seek = getSeekPosition();
									intent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", seek);
									audioCache.putInt(item.getUri(), seek);
									// The reverse case: the file is not cached, but when the
									// service is already playing this file from the cache the
									// status says PLAYING instead of STREAMING.
									if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isPlayingFromCache()) {
										updateStatusText(CacheState.PLAYING);
									} else {
										updateStatusText(CacheState.STREAMING);
									}
									startAudioService(intent);
								} else {
									// canDownload refuses files that are queued, downloading,
									// downloaded or playing. An empty URI and missing external
									// storage stop the download too; the storage case and a failed
									// start each show a toast. The call matches the one the
									// download-and-play menu action makes.
									if (canDownload(item.getUri())) {
										String uri = item.getUri();
										if (uri != null && uri.length() > 0) {
											if (StorageUtils.isExternalStorageAvailable()) {
												audioCache.putInt(item.getUri(), getSeekPosition());
												boolean result = audioCache.download(uri, false, true);
												if (!result) {
													Toast.makeText(this, "Error: unable start download.", Toast.LENGTH_LONG).show();
												}
											} else {
												Toast.makeText(this, "Error: external storage not available (no SD card).", Toast.LENGTH_LONG).show();
											}
										}
									}
								}
							}
						} else {
							// Reached only for a downloadable remote item while the cache service
							// is unbound. A toast is the only feedback.
							Toast.makeText(this, "Error: unable to access cache.", Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	/**
	 * Each of the three views is looked up once and cached. A view missing from the layout is
	 * skipped.
	 */
	void updatePlayButtons(boolean playing) {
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
			buttonsView.setOnClickListener(playing ? pauseClick : playClick);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns false while the cache is unbound. A file in any other cache state, including NONE,
	 * CANCELLED or ERROR, can be downloaded.
	 */
	private boolean canDownload(String file) {
		boolean result = false;
		if (audioCache != null) {
			CacheState cacheState = audioCache.getState(file);
			if (cacheState != CacheState.QUEUED &&
					cacheState != CacheState.DOWNLOADING &&
					cacheState != CacheState.DOWNLOADED &&
					cacheState != CacheState.PLAYING) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * True when the service's track is the playlist's current index, whichever track this screen
	 * shows. isCurrentTrack adds the check that it is also the shown track.
	 */
	private boolean isCurrentPlaying() {
		return audioService != null && playlist != null && playlist.isCurrentIndex(audioService.getTrackIndex());
	}

	/**
	 * Counts QUEUED as downloading, so the cancel action is also offered before the transfer has
	 * started.
	 */
	private boolean isDownloading(String file) {
		boolean result = false;
		if (audioCache != null) {
			final CacheState status = audioCache.getState(file);
			if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
				result = true;
			}
		}
		return result;
	}

	private boolean isCurrentTrack() {
		return audioService != null && playlist != null && playlist.isCurrentIndex(audioService.getTrackIndex()) && audioService.getTrackIndex() == trackIndex;
	}

	/**
	 * Null and empty strings never match. Because of this, the "" that getCurrentFile returns when
	 * no item is shown never matches anything.
	 */
	final boolean isCurrentFile(final String file) {
		return file != null && file.length() > 0 && file.equals(getCurrentFile());
	}

	/**
	 * Acts only when the shown track is the one the service is playing. The cache records PAUSED
	 * before the PAUSE intent is sent, so a status lookup made in between already sees the pause.
	 */
	final void pausePlayback() {
		if (audioService != null && playlist != null) {
			boolean playingCurrent = playlist.isCurrentIndex(audioService.getTrackIndex()) && audioService.getTrackIndex() == trackIndex;
			if (playingCurrent) {
				if (audioCache != null) {
					audioCache.putState(getCurrentFile(), CacheState.PAUSED);
				}
				Intent intent = new Intent("com.mivorio.dev232445.app294309.audio.action.PAUSE", null, this, AudioService.class);
				startService(intent);
			}
		}
	}

	final void setStatusText(final String text) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}

	/**
	 * Milliseconds from the seek bar, or 0 when the layout has none.
	 */
	private int getSeekPosition() {
		int seek = 0;
		if (getSeekBar() != null) {
			seek = seekBar.getProgress();
		}
		return seek;
	}

	/**
	 * Does nothing while the cache is unbound, so the previous status text stays.
	 */
	final void updateStatusFor(final String uri) {
		if (audioCache != null) {
			updateStatusText(audioCache.getState(uri));
		}
	}

	/**
	 * Returns "" when there is no playlist or no item at the track index.
	 */
	final String getCurrentFile() {
		AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
		return item != null ? item.getUri() : "";
	}

	/**
	 * A saved position of 0, or no saved position, resets the seek bar to the start.
	 */
	final void restoreProgress(String fileUri) {
		// While the cache is unbound the seek bar and time text are left untouched.
		if (audioCache != null) {
			int seek = audioCache.getInt(fileUri);
			if (seek > 0 && getSeekBar() != null) {
				seekBar.setProgress(seek);
				setCurrentTime(FormatUtils.formatDurationMillis(seek));
			} else {
				resetProgress();
			}
		}
	}

	final void updateGotoItem() {
		if (gotoCurrentTrackItem != null) {
			final boolean isVisible = gotoCurrentTrackItem.isVisible();
			// Visible only when the service is bound, a track is shown, the service is on the
			// playlist's current index, and that index is not the shown one. For example, with
			// current index 3 and index 1 shown, the item appears and jumps to 3.
			final boolean visible = (audioService == null || trackIndex == -1 || !isCurrentPlaying() || (playlist != null && playlist.getCurrentIndex() == trackIndex)) ? false : true;
			// The menu is invalidated only when the visibility actually changes, so repeated calls
			// do not keep rebuilding it.
			if (isVisible != visible) {
				gotoCurrentTrackItem.setVisible(visible);
				invalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String time) {
		if(totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if(totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

	final void updateDownloadItems() {
		boolean invalidate = false;
		if (audioCache != null && playlist != null) {
			final String file = getCurrentFile();
			final AudioItem item = playlist.getItem(trackIndex);
			// Offline means downloadable but not yet in the cache. The download and cancel items
			// depend on it; delete needs the opposite, a cached downloadable item.
			final boolean isOffline = item != null && item.isDownloadable() && !audioCache.isLoaded(file);
			if (downloadItem != null) {
				boolean isVisible = downloadItem.isVisible();
				final boolean visible = isOffline && canDownload(file);
				if (isVisible != visible) {
					downloadItem.setVisible(visible);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean isVisible = cancelDownloadItem.isVisible();
				// The cancel item here needs the state DOWNLOADING, so a download that is only
				// QUEUED does not show it from this method.
				final boolean visible = isOffline && (audioCache != null && audioCache.getState(file) == CacheState.DOWNLOADING);
				if (isVisible != visible) {
					cancelDownloadItem.setVisible(visible);
					invalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				final boolean visible = item != null && item.isDownloadable() && audioCache.isLoaded(getCurrentFile());
				if (isVisible != visible) {
					deleteItem.setVisible(visible);
					invalidate = true;
				}
			}
		} else {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					invalidate = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					invalidate = true;
				}
			}
		}
		// All three changes share one invalidation.
		if (invalidate) {
			invalidateOptionsMenu();
		}
	}


	final void setCurrentTime(String currentTime) {
		if(currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeText != null) {
			currentTimeText.setText(currentTime);
		}
	}

	/**
	 * Looks the seek bar up directly, not through getSeekBar. It also works after onStop has
	 * cleared the field.
	 */
	final void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * The view is looked up again on every call. When the service is prepared and on the shown
	 * track, the maximum, progress and total come from the service, and a tick is scheduled while
	 * it plays. In any other case the position saved in the cache is shown. Nothing happens while
	 * the service is unbound.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean playingCurrent = playlist != null && playlist.isCurrentIndex(audioService.getTrackIndex()) && audioService.getTrackIndex() == trackIndex;
			if (audioService.isPrepared() && playingCurrent) {
				seekBar.setMax(audioService.getDuration());
				// Service times are in milliseconds. For example, a position of 65000 is formatted
				// by formatDurationMillis, and 0 or a negative value shows "0:00".
				int p = audioService.getPosition();
				if (p > 0) {
					seekBar.setProgress(p);
					setCurrentTime(FormatUtils.formatDurationMillis(p));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int durationP = audioService.getDuration();
				if (durationP > 0) {
					setTotalTime(FormatUtils.formatDurationMillis(durationP));
				} else {
					setTotalTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressTick, 1000);
				}
			} else {
				AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
				if (audioCache != null && item != null) {
					// A saved position above 0 is shown. Zero or no saved position puts the bar
					// back at the start.
					int p = audioCache.getInt(item.getUri());
					if (p > 0) {
						seekBar.setProgress(p);
						setCurrentTime(FormatUtils.formatDurationMillis(p));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			// The listener is attached again on every refresh, and the play or pause button
			// follows the service state for the shown track only.
			seekBar.setOnSeekBarChangeListener(new EpisodeSeekListener9(this));
			updatePlayButtons(audioService.isPlaying() && playingCurrent);
		}
	}

	final void startTicker() {
		if (progressTimer != null) {
			progressTimer.start();
		}
	}

	final void stopTicker() {
		// Does nothing until the current-time view has been looked up, so the timer keeps running
		// in that case.
		if (progressTimer != null && currentTimeText != null) {
			progressTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		// The tracker is told before finish(), so the activity is closed and not simply sent back.
		ActivityTracker.onBackPressed(this);
		finish();
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case 15:
				startPlayback(playMode);
				break;
			case 14:
				startPlayback(PlayMode.STREAM);
				break;
			case 16:
				if (isCurrentTrack()) {
					// pausePlayback makes the same check again, so the extra test here only skips
					// the call.
					pausePlayback();
				}
				break;
			case 12:
				if (audioCache != null) {
					audioCache.download(getCurrentFile(), false, false);
				} else {
					Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
					intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			case 11:
				if (audioCache != null) {
					audioCache.download(getCurrentFile(), false, true);
				} else {
					Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
					intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", true);
					startService(intent);
				}
				break;
			case 13:
				if (audioCache != null) {
					audioCache.cancelDownload(getCurrentFile());
				}
				break;
			// Rewinds the service to 0 and clears the position saved for the playlist's current
			// item. The seek bar is reset only when the shown track is the one playing.
			case 18:
				if (isCurrentPlaying()) {
					audioService.seekTo(0);
					if (audioCache != null && playlist != null) {
						AudioItem p0 = playlist.getCurrentItem();
						if (p0 != null) {
							audioCache.putInt(p0.getUri(), 0);
						}
					}
					if (getSeekBar() != null) {
						if (isCurrentTrack()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				break;
			case 17:
				// Stops whatever the service plays from this playlist's current index, even when a
				// different track is shown.
				if (isCurrentPlaying()) {
					Intent intent = new Intent("com.mivorio.dev232445.app294309.audio.action.STOP", null, this, AudioService.class);
					startService(intent);
				}
				break;
			case 19:
				if (audioCache != null) {
					audioCache.deleteItem(getCurrentFile());
				} else {
					Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this, AudioCacheService.class);
					intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
				break;
		}
		return handled;
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_episode_podcast6538);

		// Wires the play and pause buttons and the buttons container for clicks and long presses.
		// The long press opens the context menu built in onCreateContextMenu.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(playClick);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClick);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// The theme index is looked up once per instance and decides the action bar title.
		if (this.appTitleId == -1) {
			this.appTitleId = ThemeHelper.getThemeIndex(this, "com.mivorio.dev232445.app294309.Podcast6538");
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setHomeEnabled(actionBar, true);
			if (this.appTitleId >= 0) {
				ThemeHelper.setTitle(actionBar, ThemeHelper.getThemeName(this, this.appTitleId));
			} else {
				ThemeHelper.setTitle(actionBar, getString(R.string.app_name));
			}
		}
		View bgForInlay = findViewById(R.id.background_frosting);
		if(bgForInlay != null) {
			bgForInlay.setBackgroundColor(0x7f333333);
		}

		if (savedInstanceState != null) {
			// Only the index is restored here. onStart shows it once the playlist has been read
			// from the intent.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			final Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				final Playlist pList = intent.getParcelableExtra("PLAYLIST");
				playlist = pList;
				showTrack(index);
			}
		}
		ActivityTracker.onCreate(this);
		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Nothing is added while the cache or the playlist is missing. For a downloadable item not
		// yet in the cache it offers download, cancel and stream options; otherwise it offers
		// play, pause and stop. In both cases it offers rewind when progress is above 0 and delete
		// when the file is cached.
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (audioCache != null && playlist != null) {
				final AudioItem item = playlist.getItem(trackIndex);
				final boolean offline = item != null && item.isDownloadable() && !audioCache.isLoaded(getCurrentFile());
				if (!offline) {
					if (audioService != null) {
						if (!isCurrentTrack() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.podcast_context_menu_play);
						}
					} else {
						// With no service, isCurrentTrack() is false, so play is always added and
						// isPlaying is never reached.
						if (!isCurrentTrack() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.podcast_context_menu_play);
						}
					}
					// isCurrentTrack() is true only with a bound service, so it guards the
					// isPlaying and isActive calls in these conditions.
					if (isCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.podcast_context_menu_pause);
					}
					if (isCurrentTrack() && (audioService.isPlaying() || audioService.isActive())) {
						addMenuItem(menu, 17, R.string.podcast_context_menu_stop);
					}
				} else {
					if (canDownload(getCurrentFile())) {
						addMenuItem(menu, 11, R.string.podcast_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.podcast_context_menu_download);
					}
					if (isDownloading(getCurrentFile())) {
						addMenuItem(menu, 13, R.string.podcast_context_menu_cancel_download);
					}
					boolean show = false;
					String file = getCurrentFile();
					if (audioCache != null) {
						CacheState st = audioCache.getState(file);
						show = true;
						// Stream is offered only when the cache is not already streaming,
						// downloading, holding, playing or pausing this file.
						if (st == CacheState.STREAMING || st == CacheState.DOWNLOADING || st == CacheState.DOWNLOADED || st == CacheState.PLAYING || st == CacheState.PAUSED) {
							show = false;
						}
					}
					if (show) {
						addMenuItem(menu, 14, R.string.podcast_context_menu_stream);
					}
					if (isCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.podcast_context_menu_pause);
					}
					if (isCurrentTrack() && (audioService.isPlaying() || audioService.isActive())) {
						addMenuItem(menu, 17, R.string.podcast_context_menu_stop);
					}
				}
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.podcast_context_menu_rewind);
				}
				// The enclosing check already ensured that audioCache is bound here.
				if (audioCache.isLoaded(getCurrentFile())) {
					addMenuItem(menu, 19, R.string.podcast_context_menu_delete);
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 0:
				// Dialog id 0 comes from DialogFactory, and any other id goes to the superclass.
				dialog = DialogFactory.create(this);
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
				provider.setHistoryFileName("share_history.xml");
				String shareText = "";
				String sTitle = getString(R.string.listening_to);
				String aTitle = getTitle().toString();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						sTitle += " " + item.getTitle();
						String artist = item.getArtist();
						String album = item.getAlbum();
						String date = item.getDate();
						boolean showArtist = artist != null && artist.length() > 0;
						boolean showAlbum = album != null && album.length() > 0;
						boolean showDate = date != null && date.length() > 0;
						// For example, artist "A", no album and a date that parses give " (A,
						// <formatted date>)". A date that fails to parse is left out, and the
						// separator before it goes with it.
						if (showArtist || showAlbum || showDate) {
							sTitle += " (";
							if (showArtist) {
								sTitle += artist;
								if (showAlbum) {
									sTitle += ", " + album;
								}
								if (showDate) {
									Date parsed = DateParser.parse(date);
									if (parsed != null) {
										sTitle += ", " + android.text.format.DateUtils.formatDateTime(this, parsed.getTime(), android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (showAlbum) {
								sTitle += album;
								if (showDate) {
									Date parsed = DateParser.parse(date);
									if (parsed != null) {
										sTitle += ", " + android.text.format.DateUtils.formatDateTime(this, parsed.getTime(), android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (showDate) {
								Date parsed = DateParser.parse(date);
								if (parsed != null) {
									sTitle += android.text.format.DateUtils.formatDateTime(this, parsed.getTime(), android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							sTitle += ")";
						}
						sTitle += " ";
						shareText = sTitle + item.getUri();
					}
				} else {
					shareText = sTitle + " " + aTitle;
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				provider.setIntent(intent);
			}
		} else {
			// Removed here so the share action never appears while sharing is disabled.
			menu.removeItem(R.id.share);
		}
		ThemeHelper.applyMenuTheme(inflater, menu, true);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// The tracker is told before the superclass tears the activity down. The frosting image's
		// drawables are then released.
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		if (frostingImage != null) {
			frostingImage.setImageDrawable(null);
			frostingImage.setBackgroundDrawable(null);
			frostingImage = null;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			// Replacing the stored intent means onStart's later getIntent calls see the new
			// extras. The playlist is kept when the new intent carries none, and the shown track
			// stays when TRACK_INDEX is absent.
			setIntent(intent);
			final Playlist pList = intent.getParcelableExtra("PLAYLIST");
			if (pList != null) {
				playlist = pList;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				showTrack(index);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.download:
				if (audioCache != null) {
					audioCache.download(getCurrentFile(), false, false);
				} else {
					Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
					intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				break;
			case R.id.cancel_download:
				if (audioCache != null) {
					audioCache.cancelDownload(getCurrentFile());
				}
				break;
			case R.id.stop:
				if (isCurrentPlaying()) {
					Intent intent = new Intent("com.mivorio.dev232445.app294309.audio.action.STOP", null, this, AudioService.class);
					startService(intent);
				}
				break;
			case R.id.goto_current_track:
				if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						// Jumps to the playlist's current index, or shows a toast when there is no
						// current index or no playlist.
						showTrack(currentIndex);
					} else {
						Toast.makeText(this, R.string.error_no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.delete:
				if (audioCache != null) {
					audioCache.deleteItem(getCurrentFile());
				} else {
					Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this, AudioCacheService.class);
					intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				break;
			case R.id.rewind:
				if (isCurrentPlaying()) {
					audioService.seekTo(0);
					if (audioCache != null && playlist != null) {
						AudioItem p0 = playlist.getCurrentItem();
						if (p0 != null) {
							audioCache.putInt(p0.getUri(), 0);
						}
					}
					if (getSeekBar() != null) {
						if (isCurrentTrack()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				break;
			default:
				// Unknown items go to ThemeHelper first and then to the superclass. They count as
				// unhandled only when neither handles them.
				if (!ThemeHelper.handleMenuItem(this, item) && !super.onOptionsItemSelected(item)) {
					handled = false;
				}
				break;
		}
		return handled;
	}

	@Override
	protected void onPause() {
		// The session is paused before the tracker sees onPause.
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
		// The visibility is recomputed from scratch each time the menu is prepared, so the menu is
		// correct even when no update call ran since the last state change.
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean playingCurrent = playlist.isCurrentIndex(audioService.getTrackIndex());
				int currentIndex = playlist.getCurrentIndex();
				// Visible when the service is on the playlist's current index and that index
				// exists and differs from the shown track.
				gotoCurrentTrackItem.setVisible(playingCurrent && currentIndex != -1 && currentIndex != trackIndex);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		if (audioCache != null && playlist != null) {
			final String file = getCurrentFile();
			final AudioItem item = playlist.getItem(trackIndex);
			final boolean isOffline = item != null && item.isDownloadable() && !audioCache.isLoaded(file);
			if (downloadItem != null) {
				downloadItem.setVisible(isOffline && canDownload(file));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isOffline && isDownloading(file));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isDownloadable() && audioCache.isLoaded(getCurrentFile()));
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
		super.onSaveInstanceState(outState);
		// Read back in onCreate under the same key.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.onStart();
		if (playlist == null) {
			Intent intent = getIntent();
			playlist = intent.getParcelableExtra("PLAYLIST");
		}
		if (playlist != null) {
			// An index kept from the saved state or from an earlier start wins over the intent's
			// TRACK_INDEX.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				final Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}

		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// The flags keep a bind from being sent again while a previous one is pending or already
		// done. onStop resets them.
		if (!audioBound && !audioBinding) {
			audioBinding = true;
			Intent intent = new Intent("com.mivorio.dev232445.app294309.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}


		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when none exists, and onStop unregisters
		// and clears each one. Start and stop calls therefore stay paired.
		if (audioReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver(this);
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		if (downloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if (downloaderReceiver != null) {
				registerReceiver(downloaderReceiver, filter);
			}
		}
		if (cacheReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver(this);
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, filter);
			}
		}
		updateSeekBar();

	}

	@Override
	protected void onStop() {
		super.onStop();
		if (audioCache != null) {
			// The cache file name must match the one the LOADED broadcast is checked against. When
			// the cache is unbound, saving is requested by intent.
			audioCache.saveCache("Podcast6538_cache.dat");
		} else {
			Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.SAVE_CACHE", null, this, AudioCacheService.class);
			intent.putExtra("com.mivorio.dev232445.app294309.extra.FILENAME", "Podcast6538_cache.dat");
			startService(intent);
		}
		// Unbinding is done before the fields are cleared, and the binding flags are reset so the
		// next onStart binds again.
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
			audioCache = null;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// The cached view references are dropped, so the next lookups find the views again.
		statusText = null;
		seekBar = null;
		ActivityTracker.onStop();
	}

	/**
	 * Reacts to cache broadcasts. All of them except LOADED apply only when their URI or file
	 * extra equals the shown track's file, so events for other episodes are ignored.
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
		final Podcast6538_Episode episode;

		public AudioCacheServiceReceiver(Podcast6538_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
				final String cacheFile = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
				// Only a load of this activity's own cache file, the name onStop saves under,
				// refreshes the menu items.
				if (cacheFile != null && cacheFile.equals("Podcast6538_cache.dat")) {
					episode.updateDownloadItems();
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String downloadUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (downloadUri != null && downloadUri.length() > 0) {
					if (downloadUri.equals(episode.getCurrentFile())) {
						episode.updateDownloadItems();
					}
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String downloadUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (downloadUri != null && downloadUri.length() > 0) {
					if (downloadUri.equals(episode.getCurrentFile())) {
						// A finished or already-cached download hides the progress bar and updates
						// the menu items before any playback starts.
						if (episode.downloadProgress == null) {
							episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
						}
						if (episode.downloadProgress != null) {
							episode.downloadProgress.setVisibility(View.GONE);
						}
						episode.updateDownloadItems();
						// With AUTOPLAY set, playback of the shown track starts as soon as the file is
						// cached. The state is recorded as PLAYING, together with the service position
						// when one is known. -1 means the service is unbound or on another track, so
						// only the state is stored.
						if (intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false)) {
							if (episode.audioService != null && episode.playlist != null) {
								episode.audioService.setPlaylist(episode.playlist);
								episode.audioService.prepare();
								episode.audioService.setAutoPlay(true);
							}
							Intent audioIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, episode, AudioService.class);
							episode.updateStatusText(CacheState.PLAYING);
							if (episode.audioCache != null && episode.playlist != null) {
								int p = -1;
								if (episode.audioService != null && episode.audioService.isPrepared() && downloadUri.equals(episode.audioService.getCurrentUrl())) {
									p = episode.audioService.getPosition();
								}
								if (p != -1) {
									episode.audioCache.putItemWithState(downloadUri, p, CacheState.PLAYING);
								} else {
									episode.audioCache.putState(downloadUri, CacheState.PLAYING);
								}
							}
							audioIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", episode.trackIndex);
							audioIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
							episode.startAudioService(audioIntent);
						} else {
							// Without AUTOPLAY the file is only marked DOWNLOADED, and the service
							// position is kept when the service is prepared on the same URL.
							episode.updateStatusText(CacheState.DOWNLOADED);
							if (episode.audioCache != null && episode.playlist != null) {
								int p = -1;
								if (episode.audioService != null && episode.audioService.isPrepared() && downloadUri.equals(episode.audioService.getCurrentUrl())) {
									p = episode.audioService.getPosition();
								}
								if (p != -1) {
									episode.audioCache.putItemWithState(downloadUri, p, CacheState.DOWNLOADED);
								} else {
									episode.audioCache.putState(downloadUri, CacheState.DOWNLOADED);
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
				final String deletedFile = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (deletedFile != null && deletedFile.length() > 0) {
					if (deletedFile.equals(episode.getCurrentFile())) {
						// The deleted status is shown first. After 4500 ms a PlaybackStateUpdater
						// built from this receiver is run on the activity's handler.
						episode.setStatusText(context.getString(R.string.status_deleted));
						if (episode.handler != null) {
							episode.handler.postDelayed(new PlaybackStateUpdater(this), 4500);
						}
						Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String cancelledDownloadUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (cancelledDownloadUri != null && cancelledDownloadUri.length() > 0) {
					if (cancelledDownloadUri.equals(episode.getCurrentFile())) {
						// A cancelled cache download marks the status CANCELLED and updates the
						// menu items so the download option can come back.
						episode.updateStatusText(CacheState.CANCELLED);
						episode.updateDownloadItems();
					}
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {
				final String downloadUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (downloadUri != null && downloadUri.length() > 0) {
					if (downloadUri.equals(episode.getCurrentFile())) {
						final String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
						// A non-empty error message from the broadcast is shown as text. Otherwise
						// the generic ERROR label is shown.
						if (errorMessage != null && errorMessage.length() > 0) {
							episode.setStatusText("Error: " + errorMessage);
						} else {
							episode.updateStatusText(CacheState.ERROR);
						}
						episode.updateDownloadItems();
					}
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final String statusFile = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
				if (statusFile != null && statusFile.length() > 0) {
					if (statusFile.equals(episode.getCurrentFile())) {
						// STATUS must hold the name of a CacheState constant. Enum valueOf throws
						// on any other name, and a null STATUS is skipped.
						final String statusStr = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATUS");
						if (statusStr != null) {
							final CacheState status = CacheState.valueOf(statusStr);
							episode.updateStatusText(status);
							episode.updateDownloadItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Reacts to playback broadcasts: state changes, position updates, track changes and errors.
	 * The now-playing text broadcast is received but changes nothing.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
		final Podcast6538_Episode episode;

		public AudioServiceReceiver(Podcast6538_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
				final String stateStr = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
				final int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev232445.app294309.extra.CURRENT_ITEM");
				// The state applies only to player type 2, when the playlist's current index is the
				// shown track and the broadcast item matches the playlist's current item. Any other
				// state broadcast puts the screen back to stopped: progress 0, play button, ticker
				// off.
				if (playerType == 2 &&
						episode.playlist != null &&
						currentItem != null &&
						episode.playlist.getCurrentIndex() == episode.trackIndex &&
						currentItem.isSameAs(episode.playlist.getCurrentItem())) {
					// stateStr must be the name of a PlaybackState constant, or valueOf throws.
					PlaybackState status = PlaybackState.valueOf(stateStr);
					episode.updatePlayButtons(status == PlaybackState.Playing);
					if (status == PlaybackState.Playing) {
						episode.updateSeekBar();
						episode.stopTicker();
						episode.updateStatusText(episode.resolveStatus(episode.getCurrentFile(), CacheState.PLAYING));
					} else if (status == PlaybackState.Paused) {
						episode.startTicker();
						episode.updateStatusText(CacheState.PAUSED);
					} else if (status == PlaybackState.Stopped) {
						episode.resetProgress();
						episode.stopTicker();
						episode.updateStatusText(episode.resolveStatus(episode.getCurrentFile(), CacheState.STOPPED));
					} else if (status == PlaybackState.Preparing) {
						episode.stopTicker();
						if (episode.playlist != null) {
							AudioItem itemN = episode.playlist.getItem(episode.trackIndex);
							if (itemN != null) {
								final boolean downloadable = itemN.isDownloadable();
								if (downloadable && (episode.audioCache == null || !episode.audioCache.isLoaded(itemN.getUri()))) {
									episode.setStatusText(episode.getString(R.string.buffering));
								}
							}
						}
					}
					if (PlaybackState.valueOf(stateStr) == PlaybackState.Playing) {
						// Only a Playing state refreshes the go-to-current-track item.
						episode.updateGotoItem();
					}
				} else {
					episode.resetProgress();
					episode.updatePlayButtons(false);
					episode.stopTicker();
				}
			} else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates apply only to the shown file. Each one moves the seek bar and
				// saves the position in the cache, so the track resumes there later.
				final String file = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
				final boolean isCurrentFile = episode.isCurrentFile(file);
				if (isCurrentFile) {
					final int position = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
					if (episode.getSeekBar() != null) {
						episode.seekBar.setProgress(position);
						episode.setCurrentTime(FormatUtils.formatDurationMillis(position));
					}
					if (episode.audioCache != null) {
						episode.audioCache.putInt(file, position);
					}
				}
			} else if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// The now-playing text is not shown on this screen.
			} else if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
				final int newIndex = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", -1);
				// The screen follows the service to a new track only when the index really changed
				// and this playlist matches the one the service holds.
				if (newIndex != episode.trackIndex && episode.audioService != null && episode.playlist != null && episode.playlist.matches(episode.audioService.getPlaylist())) {
					episode.showTrack(newIndex);
				}
			} else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
				// Errors change the status only while the service is bound.
				if (episode.audioService != null) {
					episode.updateStatusText(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Reacts to the file downloader's progress, cancel and error broadcasts, but only for the
	 * shown track's file.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {
		final Podcast6538_Episode episode;

		public FileDownloaderReceiver(Podcast6538_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String downloadUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (downloadUri != null && downloadUri.length() > 0) {
					if (downloadUri.equals(episode.getCurrentFile())) {
						long progress = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.TOTAL_BYTES", 0);
						// With a known total, the progress bar is sized in bytes and stays visible
						// until the progress reaches the total. For example, 500 of 1000 shows
						// half a bar. With a total of 0, only the downloaded size is shown,
						// formatted with "%.1f %s".
						if (total > 0) {
							episode.setStatusText("Downloading " + FormatUtils.formatSizeWithTotal(progress, total, episode.getString(R.string.progress_size_format_string)));
							if (episode.downloadProgress == null) {
								episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
							}
							if (episode.downloadProgress != null) {
								episode.downloadProgress.setMax(FormatUtils.toInt(total));
								episode.downloadProgress.setProgress(FormatUtils.toInt(progress));
								episode.downloadProgress.setVisibility(FormatUtils.toInt(progress) < FormatUtils.toInt(total) ? View.VISIBLE : View.GONE);
							}
						} else {
							episode.setStatusText("Downloading " + FormatUtils.formatSize(progress, "%.1f %s"));
						}
						// The menu items are refreshed on every progress tick so the cancel option
						// shows up once the download is running.
						episode.updateDownloadItems();
					}
				}
			} else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String cancelledDownloadUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (cancelledDownloadUri != null && cancelledDownloadUri.length() > 0) {
					if (cancelledDownloadUri.equals(episode.getCurrentFile())) {
						// A cancelled download hides the progress bar and refreshes the menu items
						// so the download option returns.
						episode.updateStatusText(CacheState.CANCELLED);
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
				final String downloadUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (downloadUri != null && downloadUri.length() > 0) {
					if (downloadUri.equals(episode.getCurrentFile())) {
						final String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
						// Same error text rule as the cache receiver: a non-empty message is
						// shown, otherwise the generic ERROR label. The progress bar is hidden in
						// both cases.
						if (errorMessage != null && errorMessage.length() > 0) {
							episode.setStatusText("Error: " + errorMessage);
						} else {
							episode.updateStatusText(CacheState.ERROR);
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
