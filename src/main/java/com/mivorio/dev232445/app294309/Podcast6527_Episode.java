/*
 * Shows one episode of a Playlist and lets the user stream, download, play, pause, stop, rewind
 * and delete it, keeping the screen in step with two bound services. onStart reads the Playlist
 * and track index from the launching intent, binds AudioService and AudioCacheService and
 * registers three broadcast receivers. onStop saves the cache file, unbinds and unregisters, so
 * the services and receivers are only live between those two calls. The static receiver classes
 * filter each broadcast by the URL of the shown track and then call the activity's helpers
 * (setStatusText, updateDownloadMenus, syncPlaybackUi) to redraw the status line, seek bar,
 * buttons and option items. startPlayback chooses between direct play, streaming and
 * download-then-play, and seek positions are stored per URL in the cache service so a track
 * resumes where its bar stood.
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

public class Podcast6527_Episode extends SherlockActivity {
	// ids of the context menu entries
	private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_DOWNLOAD = 12;
	private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_STREAM = 14;
	private static final int CONTEXT_PLAY = 15;
	private static final int CONTEXT_PAUSE = 16;
	private static final int CONTEXT_STOP = 17;
	private static final int CONTEXT_REWIND = 18;
	private static final int CONTEXT_DELETE = 19;

	/**
	 * -1 means no value yet. themeIndex is looked up once in onCreate; trackIndex is set by
	 * showTrack only when the playlist has an item at the index, or restored from saved state.
	 */
	int themeIndex = -1;
	int trackIndex = -1;

	/**
	 * Views are looked up lazily and cached. onStop nulls statusText and seekBar, so their next
	 * use finds them again.
	 */
	private TextView statusText;
	TextView timeCurrentView;
	private TextView timeTotalView;
	SeekBar seekBar;
	ProgressBar downloadProgress;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	
	/**
	 * Captured in onCreateOptionsMenu. They stay null until the action bar has built its menu,
	 * which is why every user checks them first.
	 */
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	private boolean shareOptionEnabled = false;
	
	private ImageView backgroundView;
	Playlist playlist;
	/**
	 * A default until onStart replaces it with the user's preference. The Play context entry
	 * passes it to startPlayback to choose between streaming and downloading.
	 */
	PlayMode playMode = PlayMode.STREAM;
	boolean stateFlag;

	/**
	 * Created when the activity is constructed, so posted runnables run on that thread's looper.
	 * The DELETED broadcast uses it for its delayed follow-up.
	 */
	final Handler handler = new Handler();
	
    private FileDownloaderReceiver fileDownloaderReceiver;
    
    /**
     * audioService is only non-null while bound. onStart checks both the bound and binding flags
     * so it never starts a second bind while one is pending, and onStop clears all three.
     */
    AudioService audioService;
    boolean audioServiceBound;
    private boolean audioServiceBinding;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * setControlsPlaying swaps which of these two listeners the buttons area gets, depending on
     * whether this track is playing.
     */
    private ActionClickListener actionListener = new ActionClickListener(this, (byte) 0);
    private PlayClickListener4 playListener = new PlayClickListener4(this, (byte) 0);
    private ServiceConnection audioServiceConnection = new EpisodeServiceConnection2(this);
    
    /**
     * These mirror the audio service fields; the cache service is reached directly when bound, and
     * through intents to AudioCacheService otherwise.
     */
    AudioCacheService audioCacheService;
    boolean audioCacheBound;
    private boolean audioCacheBinding;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private ServiceConnection audioCacheConnection = new EpisodeCacheConnection2(this);
    
    private ProgressSpinner progressSpinner = new ProgressSpinner(new EpisodeBlinkRunnable3(this));
    
    /**
     * syncPlaybackUi posts this to the seek bar one second ahead, and only while the service
     * reports that it is playing this track.
     */
    Runnable progressUpdater = new EpisodeProgressRunnable2(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.podcast_episode_podcast6527);
		
		// go find all controls once and for all
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(actionListener);
			registerForContextMenu(playButton);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(playListener);
			registerForContextMenu(pauseButton);
		}
		if(buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if(buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// A negative theme index makes the action bar fall back to the app name as its title.
		if(themeIndex == -1) {
			themeIndex = ThemeHelper.getThemeIndex(this, "com.mivorio.dev232445.app294309.Podcast6527");
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setHomeEnabled(actionBar, true);
			
			if(themeIndex >= 0) {
				ThemeHelper.setTitle(actionBar, ThemeHelper.getThemeName(this, themeIndex));
			}
			else {
				ThemeHelper.setTitle(actionBar, getString(R.string.app_name));
			}
		}

		View vw = findViewById(R.id.background_frosting);
		if(vw != null) {
			int frostingColor = 0x7F333333;
			vw.setBackgroundColor(frostingColor);
		}
		
		// get current track if present
		if(savedInstanceState != null) {
			// Restores the index written by onSaveInstanceState. onStart shows that index once it
			// has read the playlist from the intent, in preference to the intent's TRACK_INDEX.
			trackIndex = savedInstanceState.getInt("Track");
			
			if(playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		
		// otherwise take the track from the launching intent
		if(playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if(intent != null) {
				int track = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = (Playlist) intent.getParcelableExtra("PLAYLIST");
				showTrack(track);
			}
		}

		ActivityTracker.onCreate(this);
		
	    // While this screen is in front, the hardware volume keys adjust the music stream.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under the same key that onCreate reads back, so a recreated activity reopens on
		// the same track.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return super.onRetainNonConfigurationInstance();
	}
	
	/**
	 * Handles progress, cancel and error broadcasts from the file downloader. Each one is ignored
	 * unless its FROM_URI equals the shown track's URL, so downloads of other episodes never touch
	 * this screen.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {
		final Podcast6527_Episode episode;
		
		public FileDownloaderReceiver(Podcast6527_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUrl())) {
					long progress = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.PROGRESS_BYTES", 0L);
					long total = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.TOTAL_BYTES", 0L);
					// A known total gives the bar a determinate max, and the bar is hidden once
					// the converted progress is no longer below the converted total, so progress
					// equal to total hides it. A total of 0 (size unknown) shows only the byte
					// count and leaves the bar as it was.
					if(total > 0L) {
						episode.setStatusMessage("Downloading " +
								FormatUtils.formatSizeWithTotal(progress, total, episode.getString(R.string.progress_size_format_string)));
						// The progress bar may not have been found yet, so it is looked up on
						// first use by any of the three branches.
						if(episode.downloadProgress == null) {
							episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
						}
						if(episode.downloadProgress != null) {
							episode.downloadProgress.setMax(FormatUtils.toInt(total));
							episode.downloadProgress.setProgress(FormatUtils.toInt(progress));
							episode.downloadProgress.setVisibility((FormatUtils.toInt(progress) < FormatUtils.toInt(total)) ? View.VISIBLE : View.GONE);
						}
					}
					else {
						episode.setStatusMessage("Downloading " + FormatUtils.formatSize(progress, "%.1f %s"));
					}
					
					// Menu visibility follows the cache state, which changes during a download, so
					// it is recomputed on every matching event.
					episode.updateDownloadMenus();
				}
			}
			else if("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUrl())) {
					// A cancelled download shows the CANCELLED label and hides the bar; the menus
					// then offer Download again if canDownload now allows it.
					episode.setStatusText(CacheState.CANCELLED);
					if(episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
					}
					if(episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}
					episode.updateDownloadMenus();
				}
			}
			else if("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUrl())) {
					String message = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
					// An error message carried in the broadcast is shown as is. Without one, the
					// generic ERROR label is shown.
					if(message != null && message.length() > 0) {
						episode.setStatusMessage("Error: " + message);
					}
					else {
						episode.setStatusText(CacheState.ERROR);
					}
					if(episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
					}
					if(episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}
					episode.updateDownloadMenus();
				}
			}
		}
		
	}
	 
	/**
	 * Reacts to cache service broadcasts. LOADED is matched by cache file name, STATUS_CHANGE by
	 * its FILE extra, and all the others by FROM_URI, each compared against the shown track's URL.
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
		final Podcast6527_Episode episode;
		
		public AudioCacheServiceReceiver(Podcast6527_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
				// LOADED names the cache file that was loaded. Only the file that onStop saves to
				// counts, after which the menus are recomputed from the loaded states.
				if(filename != null && filename.equals("Podcast6527_cache.dat")) {
					episode.updateDownloadMenus();
				}
			}
			else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUrl())) {
					episode.updateDownloadMenus();
				}
			}
			else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action) || 
					"com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				
				// DOWNLOADED and ALREADY_IN_CACHE are treated alike: hide the bar, refresh the
				// menus, then either start playback (AUTOPLAY extra) or record DOWNLOADED.
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUrl())) {
					if(episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
					}
					if(episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}
					
					episode.updateDownloadMenus();
					
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
					if(autoplay) {
						// Primes the bound service with this playlist before the PLAY intent
						// below. When the service is unbound, only the intent is sent.
						if(episode.audioService != null && episode.playlist != null) {
							episode.audioService.setPlaylist(episode.playlist);
							episode.audioService.prepare();
							episode.audioService.setAutoPlay(true);
						}
						Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, episode, AudioService.class);
						episode.setStatusText(CacheState.PLAYING);
						
						if(fromUri != null && episode.audioCacheService != null && episode.playlist != null) {
							// The position is stored together with the state only when the service
							// already has this very URL prepared. Otherwise only putState is
							// called.
							int currentPosition = -1;
							if(episode.audioService != null && episode.audioService.isPrepared() && fromUri.equals(episode.audioService.getCurrentUrl())) {
								currentPosition = episode.audioService.getPosition();
							}
							if(currentPosition != -1) {
								episode.audioCacheService.putItemWithState(fromUri, currentPosition, CacheState.PLAYING);
							}
							else {
								episode.audioCacheService.putState(fromUri, CacheState.PLAYING);
							}
						}
						
						playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", episode.trackIndex);
						// Player type 2 is the value AudioServiceReceiver requires before it
						// reacts to STATE_CHANGED, so this screen follows the playback it starts
						// here.
						playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
						
						episode.startAudioService(playIntent);
					}
					else {
						// Without autoplay the file is only marked DOWNLOADED, using the same
						// position-or-state choice as the autoplay branch.
						episode.setStatusText(CacheState.DOWNLOADED);
						if(fromUri != null && episode.audioCacheService != null && episode.playlist != null) {
							int currentPosition = -1;
							if(episode.audioService != null && episode.audioService.isPrepared() && fromUri.equals(episode.audioService.getCurrentUrl())) {
								currentPosition = episode.audioService.getPosition();
							}
							if(currentPosition != -1) {
								episode.audioCacheService.putItemWithState(fromUri, currentPosition, CacheState.DOWNLOADED);
							}
							else {
								episode.audioCacheService.putState(fromUri, CacheState.DOWNLOADED);
							}
						}
					}
				}
			}
			else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUrl())) {	
					episode.setStatusMessage(context.getString(R.string.status_deleted));
					if(episode.handler != null) {
						// CacheReceiverRunnable runs 4.5 seconds later on the activity's handler,
						// and the deleted message stays in the status line until then.
						episode.handler.postDelayed(new CacheReceiverRunnable(this), 4500L);
					}
					Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUrl())) {	
					episode.setStatusText(CacheState.CANCELLED);
					// Download menus are recomputed so Download can reappear after a cancel
					// reported by the cache service.
					episode.updateDownloadMenus();
				}
			}
			else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {	
				String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUrl())) {
					String message = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
					if(message != null && message.length() > 0) {
						episode.setStatusMessage("Error: " + message);
					}
					else {
						episode.setStatusText(CacheState.ERROR);
					}
					
					episode.updateDownloadMenus();
				}
			}
			else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
				if(filename != null && filename.length() > 0 && filename.equals(episode.getCurrentUrl())) {
					String status = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATUS");
					if(status != null) {
						// valueOf needs the exact constant name; an unknown name throws
						// IllegalArgumentException out of onReceive.
						CacheState state = CacheState.valueOf(status);
						episode.setStatusText(state);
						episode.updateDownloadMenus();
					}
				}
			}
		}
	}
	
	/**
	 * Translates audio service broadcasts into seek bar, button and status changes. Only
	 * STATE_CHANGED events for the track shown here drive the controls; for any other track they
	 * are reset.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
		final Podcast6527_Episode episode;
		
		public AudioServiceReceiver(Podcast6527_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
				int audioType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev232445.app294309.extra.CURRENT_ITEM");
				// only react when the playing item is the track shown here
				if(audioType == 2 && episode.playlist != null && currentItem != null &&
						episode.playlist.getCurrentIndex() == episode.trackIndex && currentItem.isSameAs(episode.playlist.getCurrentItem())) {
					// Playing syncs the bar and stops the spinner. Paused starts the spinner,
					// Stopped rewinds the bar to zero, and Preparing shows the buffering text only
					// for a downloadable item not yet in the cache. showTrack applies the same
					// mapping when it opens a track.
					PlaybackState playerState = PlaybackState.valueOf(state);
					episode.setControlsPlaying(playerState == PlaybackState.Playing);
					
					if(playerState == PlaybackState.Playing) {
						episode.syncPlaybackUi();
						episode.hideBuffering();
			        	// A stored cache state wins over the default. For example, if the cache
			        	// records DOWNLOADED for this URL, that label is shown instead of PLAYING.
			        	episode.setStatusText(episode.getStateOrDefault(episode.getCurrentUrl(), CacheState.PLAYING));
					}
					else if(playerState == PlaybackState.Paused) {
						episode.showBuffering();
						episode.setStatusText(CacheState.PAUSED);
					}
					else if(playerState == PlaybackState.Stopped) { 
						episode.resetSeekBar();
						episode.hideBuffering();
			        	episode.setStatusText(episode.getStateOrDefault(episode.getCurrentUrl(), CacheState.STOPPED));
					}
					else if(playerState == PlaybackState.Preparing) {
						episode.hideBuffering();
						if(episode.playlist != null) {
							AudioItem playlistItem = episode.playlist.getItem(episode.trackIndex);
							if(playlistItem != null && playlistItem.isDownloadable() &&
									(episode.audioCacheService == null || !episode.audioCacheService.isLoaded(
											playlistItem.getUri()))) {
								episode.setStatusMessage(episode.getString(R.string.buffering));
							}
						}
					}

					// Only a Playing event can change whether the service sits on another track of
					// this playlist, so the goto item is re-evaluated just then.
					if(PlaybackState.valueOf(state) == PlaybackState.Playing) {
						episode.updateGotoMenu();
					}
				}
				else {
					// resets for other UIs that are not currently playing
					episode.resetSeekBar();
					episode.setControlsPlaying(false);
					episode.hideBuffering();
				}
			}
			else if("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
				// isCurrentTrack rejects null and empty FILE values, so positions for other tracks
				// are ignored.
				if(episode.isCurrentTrack(file)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
					if(episode.getSeekBar() != null) {
						// Positions arrive in milliseconds, the same unit the bar's max uses, and
						// are formatted with formatDurationMillis.
						episode.seekBar.setProgress(seekPosition);
						
						episode.setCurrentTime(FormatUtils.formatDurationMillis(seekPosition));
					}
					if(episode.audioCacheService != null) {
						// Stores the position per URL so that refreshProgress and syncPlaybackUi
						// can restore it after the screen is reopened.
						episode.audioCacheService.putInt(file, seekPosition);
					}
				}
			}
			else if("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
				int trackIndex = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", -1);
				// Follows the service to a new track only when it moved off the shown track and is
				// playing this same playlist. A track change in another playlist leaves the screen
				// alone.
				if(trackIndex != episode.trackIndex && episode.audioService != null && episode.playlist != null && episode.playlist.matches(episode.audioService.getPlaylist())) {
					episode.showTrack(trackIndex);
				}
			}
			else if("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
				// A player error is only shown while bound; a broadcast arriving after onStop has
				// cleared audioService is ignored.
				if(episode.audioService != null) {
					episode.setStatusText(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Falls back when the cache service is unbound or knows nothing of the URL. For example, NONE
	 * with default PLAYING returns PLAYING, while a stored DOWNLOADED returns DOWNLOADED.
	 */
	final CacheState getStateOrDefault(String url, CacheState defState) {
		CacheState state = CacheState.NONE;
		
		if(audioCacheService != null) {
			state = audioCacheService.getState(url);
		}

		return (state == CacheState.NONE) ? defState : state;
	}

	/**
	 * Fills every view for the track at trackIndex1 and only then makes it the current track. An
	 * index with no item leaves both trackIndex and the screen unchanged.
	 */
	void showTrack(int trackIndex1) {
		if(playlist != null) {
			AudioItem item = playlist.getItem(trackIndex1);
			if(item != null) {
				trackIndex = trackIndex1;
			
				String title = item.getTitle();
				String description = item.getDescription();
				
				String releaseDate = "";
				if(item.getDate() != null && item.getDate().length() > 0) {
					Date rfcDate = DateParser.parse(item.getDate());
					Date currentDate = new Date();
					// A parsed date becomes a relative span with minute resolution measured from
					// now. A date that cannot be parsed is shown as its raw string, and an empty
					// date hides the view.
					if(rfcDate != null) {
						releaseDate = DateUtils.getRelativeTimeSpanString(rfcDate.getTime(), 
								currentDate.getTime(), 
								60000, DateUtils.FORMAT_ABBREV_RELATIVE).toString(); 
					}
					else {
						releaseDate = item.getDate();
					}
				}

				TextView view = (TextView)findViewById(R.id.title_text);
				if(view != null) {
					view.setText(title);
				}
				
				if((view = (TextView)findViewById(R.id.track_text)) != null) {
					if(trackIndex != -1 && playlist != null) {
						// The display is 1-based: index 0 of a 12-item playlist passes 1 and 12 to
						// the x_of_y string.
						int trackNo = trackIndex + 1;
						String trackString = getString(R.string.x_of_y, trackNo, playlist.size());
						view.setText(trackString);
						view.setVisibility(View.VISIBLE);
					}
					else {
						view.setVisibility(View.GONE);
					}
				}
				
				if((view = (TextView)findViewById(R.id.date_text)) != null) {
					if(releaseDate != null && releaseDate.length() > 0) {
						view.setText(releaseDate);
						view.setVisibility(View.VISIBLE);
					}
					else {
						view.setVisibility(View.GONE);
					}
				}
				
				if((view = (TextView)findViewById(R.id.description_text)) != null) {
					// A null description shows the no_description text, so the view never keeps
					// the previous track's text.
					if(description != null) {
						view.setText(description);
					}
					else {
						view.setText(getString(R.string.no_description));
					}
				}
				
				boolean hasArtist = false;
				String artist = "";
				if(artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				
				TextView latestEpisodeTitleView = (TextView)findViewById(R.id.artist_heading);
				View latestEpisodeDividerView = findViewById(R.id.artist_line);
				TextView latestEpisodeDescriptionView = (TextView)findViewById(R.id.artist_text); 
				if(hasArtist) {
					if(latestEpisodeTitleView != null) {
						latestEpisodeTitleView.setVisibility(View.VISIBLE);
					}
					if(latestEpisodeDividerView != null) {
						latestEpisodeDividerView.setVisibility(View.VISIBLE);
					}
					if(latestEpisodeDescriptionView != null) {
						latestEpisodeDescriptionView.setText(artist);
						latestEpisodeDescriptionView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(latestEpisodeTitleView != null) {
						latestEpisodeTitleView.setVisibility(View.GONE);
					}
					if(latestEpisodeDividerView != null) {
						latestEpisodeDividerView.setVisibility(View.GONE);
					}
					if(latestEpisodeDescriptionView != null) {
						latestEpisodeDescriptionView.setVisibility(View.GONE);
					}
				}

				// set button states
				refreshCacheState(item.getUri());
				
				int duration = item.getDuration();
				// The item duration is multiplied by 1000 for the bar's max, the same scale as the
				// millisecond positions from the service; for example, 125 gives a max of 125000.
				// A zero or negative duration leaves both the total time and the max untouched.
				if(duration > 0) {
					setTotalTime(FormatUtils.formatDuration(duration));
					if(getSeekBar() != null) {
						seekBar.setMax(item.getDuration() * 1000);
					}
				}
				// Runs after setMax because a SeekBar clamps progress to its max; a stored
				// position beyond the old max would otherwise be cut short.
				refreshProgress(item.getUri());
				
				updateGotoMenu();
				updateDownloadMenus();
				
				// When the service is bound, the buttons and status line are set from its current
				// state, so a track opened mid-playback starts in the right mode.
				if(audioService != null) {
					setControlsPlaying(audioService.isPlaying());
					PlaybackState ps = audioService.getState();
					if(ps == PlaybackState.Playing) {
						syncPlaybackUi();
						hideBuffering();
						setStatusText(getStateOrDefault(getCurrentUrl(), CacheState.PLAYING));
					}
					else if(ps == PlaybackState.Paused) {
						showBuffering();
						setStatusText(CacheState.PAUSED);
					}
					else if(ps == PlaybackState.Stopped) { 
						resetSeekBar();
						hideBuffering();
						setStatusText(getStateOrDefault(getCurrentUrl(), CacheState.STOPPED));
					}
					else if(ps == PlaybackState.Preparing) {
						hideBuffering();
						if(playlist != null) {
							AudioItem playlistItem = playlist.getItem(trackIndex);
							if(playlistItem != null && playlistItem.isDownloadable() &&
									(audioCacheService == null || !audioCacheService.isLoaded(
											playlistItem.getUri()))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
				
				String currentTheme = ThemeHelper.getThemeName(this, themeIndex);
				String pageName = "Podcast (" + currentTheme + ")";
			}
		}
	}

	/**
	 * Starts the shown track by one of three paths. Assets and live streams play directly. A
	 * remote downloadable item plays from the cache when it is loaded, streams in STREAM mode, and
	 * is otherwise queued for download-then-play. Non-asset local files and non-downloadable
	 * remote items fall through without starting anything.
	 */
	void startPlayback(PlayMode playMode) {
		// A null playlist or an index outside it makes the call do nothing.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.prepare();
				audioService.setAutoPlay(true);
			}
			
			AudioItem item = playlist.getItem(trackIndex);
			if(item != null) {
				// Assets and live streams never go through the cache: the PLAY intent carries the
				// bar's position as SEEK_TO.
				if(item.isAsset() || item.getTrackType().isLiveStream()) {
					Intent intent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
					intent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
					int seekPos = getSeekPosition();
					intent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", seekPos);
					
					// The position is stored before playback starts so that the stored resume
					// point matches what was sent to the service.
					if(audioCacheService != null) {
						audioCacheService.putInt(item.getUri(), seekPos);
					}

					setStatusText(CacheState.PLAYING);
					
					startAudioService(intent);
				}
				else {
					if(!item.isLocalFile()) {
						if(item.isDownloadable()) {
							if(audioCacheService != null) {
								if(audioCacheService.isLoaded(item.getUri())) {
									// The file is already cached, so playback starts at once with
									// the bar's position as SEEK_TO.
									Intent intent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
									intent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
									intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
									int currentPosition = getSeekPosition();
									intent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", currentPosition);
									audioCacheService.putInt(item.getUri(), currentPosition);
									
									// only overwrite playing if this is a new item
									if(audioService != null && isCurrentTrack(audioService.getCurrentItem().getUri()) &&
											audioService.isStreaming()) {
										setStatusText(CacheState.STREAMING);
									}
									else {
										setStatusText(CacheState.PLAYING);
									}
									
									startAudioService(intent);
								}
								else { 
									// STREAM mode plays the remote URL without waiting for a
									// download, again starting from the bar's position.
									if(playMode == PlayMode.STREAM) {
										Intent intent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
										intent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
										intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
										int currentPosition = getSeekPosition();
										intent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", currentPosition);
										audioCacheService.putInt(item.getUri(), currentPosition);
										
										// only overwrite streaming if this is a new file
										if(audioService != null && isCurrentTrack(
												audioService.getCurrentItem().getUri()) &&
												audioService.isPlayingFromCache()) {
											setStatusText(CacheState.PLAYING);
										}
										else {
											setStatusText(CacheState.STREAMING);
										}
										
										startAudioService(intent);
									}
									else if(canDownload(item.getUri())) {
										String fromUri = item.getUri();
								        
								        if(fromUri != null && fromUri.length() > 0) {
								        	// The bar's position is stored before the download
								        	// starts, so a later autoplay can resume from it.
								        	if(StorageUtils.isExternalStorageAvailable()) {
												audioCacheService.putInt(item.getUri(), getSeekPosition());
												if(!audioCacheService.download(fromUri, false, true)) {
													Toast.makeText(this, "Error: unable start download.", Toast.LENGTH_LONG).show();
												}
								        	}
								        	else {
								        		Toast.makeText(this, 
												  		"Error: external storage not available (no SD card).", 
												  		Toast.LENGTH_LONG).show();
								        	}
								        }
									}
								}
							}
							else {
								// Remote downloadable items need the bound cache service to decide
								// their path; without it only a toast is shown.
								Toast.makeText(this, "Error: unable to access cache.", Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Always starts the service first so it runs independently of any binding. When already bound,
	 * only the UI is resynced; otherwise a bind with the same intent is begun and the binding flag
	 * is set.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		
		if(audioServiceBound) {
			syncPlaybackUi();
		}
		else {
			audioServiceBinding = true;
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
	}
	
	/**
	 * Skips ids that are already present, so each context entry appears at most once per menu.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int strResId) {
		if(menu.findItem(id) == null) {
			menu.add(android.view.Menu.NONE, id, android.view.Menu.NONE, strResId);
		}
	}
	
	/**
	 * Exactly one of play or pause is visible. The buttons area forwards clicks to the listener
	 * that matches the visible button.
	 */
	private void setControlsPlaying(boolean playing) {
		// ensure views are initialized
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		
		if(buttonsView != null) {
			buttonsView.setOnClickListener(playing ? playListener : actionListener);
		}
		
		if(playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if(pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * The status view is looked up lazily, and any other state is shown through its own label.
	 */
	void setStatusText(CacheState state) {
		if(statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if(statusText != null) {
			// don't show these two states
			if(state == CacheState.STOPPED || state == CacheState.READY) {
				statusText.setText("");
			}
			else {
				statusText.setText(state.getLabel(this));
			}
		}
	}
	
	/**
	 * Free-text variant used for byte counts, error messages and the buffering and deleted texts.
	 */
	final void setStatusMessage(String status) {
		if(statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if(statusText != null) {
			statusText.setText(status);
		}
	}
	
	/**
	 * False while the cache service is unbound. Otherwise true for states such as NONE, CANCELLED
	 * or ERROR, and false for QUEUED, DOWNLOADING, DOWNLOADED and PLAYING.
	 */
	private boolean canDownload(String url) {
		boolean isAvailable = false;
		if(audioCacheService != null) {
			CacheState state = audioCacheService.getState(url);
			isAvailable = (state != CacheState.QUEUED && state != CacheState.DOWNLOADING && 
					state != CacheState.DOWNLOADED && state != CacheState.PLAYING);
		}
		return isAvailable;
	}
	
	/**
	 * True for a download that is waiting or running, which is when Cancel is offered in the
	 * context menu and the options menu.
	 */
	private boolean isQueued(String url) {
		boolean isQueued = false;
		
		if(audioCacheService != null) {
			CacheState state = audioCacheService.getState(url);
			isQueued = (state == CacheState.QUEUED || state == CacheState.DOWNLOADING);
		}
		
		return isQueued;
	}
	
	/**
	 * getCurrentUrl returns an empty string when nothing is shown, and empty or null URLs are
	 * rejected, so an empty URL never counts as current.
	 */
	final boolean isCurrentTrack(String url) {
		return (url != null && url.length() > 0 && url.equals(getCurrentUrl()));
	}
	
	/**
	 * Requires only that the service holds this playlist. For example, with the service on index 4
	 * and the screen on index 2, this is true while isCurrentTrackActive is false, so Stop and
	 * Rewind act but Pause does not.
	 */
	private boolean hasCurrentTrack() {
		return (audioService != null && playlist != null && 
				playlist.matches(audioService.getPlaylist())); 
	}
	
	private boolean isCurrentTrackActive() {
		return (audioService != null && playlist != null && 
				playlist.matches(audioService.getPlaylist()) &&
				audioService.getTrackIndex() == trackIndex);
	}

	/**
	 * The download entries use the bound cache service, or fall back to an intent whose AUTOPLAY
	 * extra matches the call's third argument. Cancel only works while bound.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case CONTEXT_DOWNLOAD_AND_PLAY:
				if(audioCacheService != null) {
					audioCacheService.download(getCurrentUrl(), false, true);
				}
				else {
					Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
			  		intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentUrl());
			  		intent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", true);
			  		startService(intent);
				}
				break;
				
			case CONTEXT_DOWNLOAD:
				if(audioCacheService != null) {
					audioCacheService.download(getCurrentUrl(), false, false);
				}
				else {
					Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
			  		intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentUrl());
			  		intent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
			  		startService(intent);
				}
				break;
					
			case CONTEXT_CANCEL_DOWNLOAD:
				if(audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUrl());
				}
				break;

			case CONTEXT_STREAM:
				startPlayback(PlayMode.STREAM);
				break;

			case CONTEXT_PLAY:
				startPlayback(playMode);
				break;
				
			case CONTEXT_PAUSE:
				// Pause is only sent when the service is on this exact track.
				if(isCurrentTrackActive()) {
					pausePlayback();
				}
				break;
				
			case CONTEXT_STOP:
				if(hasCurrentTrack()) {
					startService(new Intent("com.mivorio.dev232445.app294309.audio.action.STOP", null, this, AudioService.class));
				}
				break;
				
			// Rewinds the service and stores 0 for the playlist's current item, which may differ
			// from the shown track. The bar is reset only when the two are the same.
			case CONTEXT_REWIND:
				if (hasCurrentTrack()) {
					audioService.seekTo(0);
					
					if(audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if(currentItem != null) {
							audioCacheService.putInt(currentItem.getUri(), 0);
						}
					}
					
					if(getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			
			case CONTEXT_DELETE:
				if(audioCacheService != null) {
		  			// Deletion is confirmed by the DELETED broadcast, which updates the status
		  			// line and shows the toast.
		  			audioCacheService.deleteItem(getCurrentUrl());
		  		}
				else {
					Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this, AudioCacheService.class);
			  		intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentUrl());
			  		startService(intent);
				}
				break;

			default:
				result = super.onContextItemSelected(item);
				break;
		}
		
		return result;
	}

	/**
	 * The menu is rebuilt from the cache and service state each time it opens, so the offered
	 * entries always reflect the current download and playback state.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		if(menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if(audioCacheService != null && playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				// This branch covers a downloadable item that is not yet cached: it offers
				// download, cancel, stream, pause and stop depending on state.
				if(item != null && item.isDownloadable() && !audioCacheService.isLoaded(getCurrentUrl())) {
					if(canDownload(getCurrentUrl())) {
						addMenuItem(menu, CONTEXT_DOWNLOAD_AND_PLAY, R.string.podcast_context_menu_download_and_play);
						addMenuItem(menu, CONTEXT_DOWNLOAD, R.string.podcast_context_menu_download);
					}
					if(isQueued(getCurrentUrl())) {
						addMenuItem(menu, CONTEXT_CANCEL_DOWNLOAD, R.string.podcast_context_menu_cancel_download);
					}
					
					String url = getCurrentUrl();
					// Stream is offered only when the cache state is none of STREAMING,
					// DOWNLOADING, DOWNLOADED, PLAYING or PAUSED; for example, QUEUED, NONE or
					// ERROR still allow streaming.
					boolean canStream = false;
					if(audioCacheService != null) {
						CacheState state = audioCacheService.getState(url);
						canStream = (state != CacheState.STREAMING && state != CacheState.DOWNLOADING &&
								state != CacheState.DOWNLOADED && state != CacheState.PLAYING &&
								state != CacheState.PAUSED);
					}
					if(canStream) {
						addMenuItem(menu, CONTEXT_STREAM, R.string.podcast_context_menu_stream);
					}
					if(isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, CONTEXT_PAUSE, R.string.podcast_context_menu_pause);
					}
					if(isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, CONTEXT_STOP, R.string.podcast_context_menu_stop);
					}
				}
				else if(audioService != null) {
					if(!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItem(menu, CONTEXT_PLAY, R.string.podcast_context_menu_play);
					}
					if(isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, CONTEXT_PAUSE, R.string.podcast_context_menu_pause);
					}
					if(isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, CONTEXT_STOP, R.string.podcast_context_menu_stop);
					}
				}
				else if(!isCurrentTrackActive() || !audioService.isPlaying()) {
					addMenuItem(menu, CONTEXT_PLAY, R.string.podcast_context_menu_play);
				}
				
				// Rewind appears only once the bar has moved past zero.
				if(seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, CONTEXT_REWIND, R.string.podcast_context_menu_rewind);
				}
				// Delete is offered whenever the current URL's file is cached, whichever branch
				// ran above.
				if(audioCacheService.isLoaded(getCurrentUrl())) {
					addMenuItem(menu, CONTEXT_DELETE, R.string.podcast_context_menu_delete);
				}
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		ActivityTracker.onStart();
		
		// The intent's playlist is used only when none is held yet, so a playlist set earlier, for
		// example by onNewIntent, is kept.
		if(playlist == null) {
			playlist = getIntent().getParcelableExtra("PLAYLIST");
		}
	
		if(playlist != null) {
			// A restored or previously shown index takes priority over the intent's TRACK_INDEX.
			if(trackIndex != -1) {
				showTrack(trackIndex);
			}
			else {
				Intent intent = getIntent();
				if(intent != null) {
					int track = intent.getIntExtra("TRACK_INDEX", -1);
					if(track != -1) {
						showTrack(track);
					}
				}
			}
		}
		
		// Read on every start so that a change made in PodcastPreferences applies when the user
		// returns.
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// bind the audio and audio cache services
		if(!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			
			Intent intent = new Intent("com.mivorio.dev232445.app294309.audio.action.START", null, this, AudioService.class);
			// Uses the same player type 2 that the receivers and PLAY intents use.
			intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		
		if(!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding = true;
			
	        Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.START", null, this, AudioCacheService.class);
	        bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE);
		}
	      
		// Each receiver is registered once per start. onStop unregisters it and nulls the field,
		// which lets the next onStart register a fresh one.
		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver(this);
			if(audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
	      
		if(fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			fileDownloaderReceiver = new FileDownloaderReceiver(this);
			if(fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		
		if(audioCacheReceiver == null) {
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
			if(audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, filter);
			}
		}

		// Returns without changes while audioService is still null, which is the case right after
		// a fresh bind is requested, because binding completes later.
		syncPlaybackUi();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

	    switch(id) {
			// Dialog id 0 is built by DialogFactory; other ids go to the default handling.
			case 0:
				dialog = DialogFactory.create(this);
				break;
				
			default:
				dialog = super.onCreateDialog(id);
				break;
	    }

	    return dialog;
	}	
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
	    ActivityTracker.onResume(this); 
    }
	
	@Override
	protected void onPause() {
		ActivityTracker.pauseSession();
		ActivityTracker.onPause(this);

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();

		if(backgroundView != null) {
			backgroundView.setImageDrawable(null);
			backgroundView.setBackgroundDrawable(null);
			backgroundView = null;
		}
	}

	/**
	 * Replaces getIntent() so that later reads see the new extras. A missing PLAYLIST keeps the
	 * current playlist, and a missing TRACK_INDEX leaves the shown track.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if(intent != null) {
			setIntent(intent);
			Playlist newPlaylist = (Playlist) intent.getParcelableExtra("PLAYLIST");
			if(newPlaylist != null) {
				playlist = newPlaylist;
			}
			int track = intent.getIntExtra("TRACK_INDEX", -1);
			if(track != -1) {
				showTrack(track);
			}
		}
	}
	
	final void syncPlaybackUi() {
		// The seek bar is looked up again on every call, so a view replaced since the last call is
		// still picked up.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null && audioService != null) {
			boolean isCurrentTrack = (playlist != null && playlist.matches(audioService.getPlaylist()))
					&& 	(audioService.getTrackIndex() == trackIndex);
			
			// Live values are used only when the service is prepared and sits on this playlist at
			// this index. The max is then the service's duration rather than the item's.
			if(audioService.isPrepared() && isCurrentTrack) {
				seekBar.setMax(audioService.getDuration());  // in milliseconds
				
				int currentPosition = audioService.getPosition();
				if(currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(FormatUtils.formatDurationMillis(currentPosition));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				
				int duration = audioService.getDuration();
				if(duration > 0) {
					setTotalTime(FormatUtils.formatDurationMillis(duration));
				}
				else {
					setTotalTime("0:00");
				}
				
				if(audioService.isPlaying()) {
					// progressUpdater is scheduled once here, one second ahead; nothing is
					// scheduled while paused or stopped.
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				// Otherwise the bar shows the position stored for this URL, so a track played
				// earlier reopens at its resume point; a stored value of 0 or below shows "0:00".
				AudioItem playlistItem = null;
				if(playlist != null) {
					playlistItem = playlist.getItem(trackIndex);
				}
				if(audioCacheService != null && playlistItem != null) {
					int currentPosition = audioCacheService.getInt(playlistItem.getUri());
					if(currentPosition > 0) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(FormatUtils.formatDurationMillis(currentPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else {
					seekBar.setProgress(0);
				}
			}
			// The seek listener is installed again on each sync, because the seek bar reference
			// may have just been looked up afresh.
			seekBar.setOnSeekBarChangeListener(new EpisodeSeekBarListener3(this));
			
			// Pause shows only when the service is playing and the track shown is the one being
			// played.
			setControlsPlaying(audioService.isPlaying() && isCurrentTrack);
		}
	}

	/**
	 * Used where a bar may not yet be looked up; callers then read the field directly after a
	 * non-null result.
	 */
	final SeekBar getSeekBar() {
		if(seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * Also resets the time label, even when the layout has no seek bar.
	 */
	final void resetSeekBar() {
		if(seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if(seekBar != null) {
			seekBar.setProgress(0);
		}
		
		setCurrentTime("0:00");
	}
	
	/**
	 * PAUSED is stored for the URL before the PAUSE intent is sent, so the cache already reports
	 * the paused state when the resulting broadcasts arrive.
	 */
	final void pausePlayback() {
		if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) 
				&& audioService.getTrackIndex() == trackIndex) {
			if(audioCacheService != null) {
				audioCacheService.putState(getCurrentUrl(), CacheState.PAUSED);
			}

	  		startService(new Intent("com.mivorio.dev232445.app294309.audio.action.PAUSE", null, this, AudioService.class));
		}
	}

	/**
	 * Besides setting the text, this is where timeCurrentView is first looked up, which
	 * hideBuffering depends on.
	 */
	final void setCurrentTime(String text) {
		if(timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if(timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}
	
	private void setTotalTime(String text) {
		if(timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if(timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	/**
	 * Returns the bar's progress in milliseconds, or 0 when the layout has no seek bar, so
	 * playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		return (getSeekBar() != null) ? seekBar.getProgress() : 0;
	}
	
	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex.
	 */
	final String getCurrentUrl() {
		AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
		return (item != null) ? item.getUri() : "";
	}
	
	final void showBuffering() {
		if(progressSpinner != null) {
			progressSpinner.start();
		}
	}
	
	/**
	 * Stops the spinner only after setCurrentTime has found timeCurrentView; until then the
	 * spinner keeps running.
	 */
	final void hideBuffering() {
		if(progressSpinner != null && timeCurrentView != null) {
			progressSpinner.stop();
	    	timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// These references let updateGotoMenu and updateDownloadMenus toggle items later without
		// searching the menu again.
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if(shareOptionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();
				actionProvider.setHistoryFileName("share_history.xml");
				
				String shareText = "";
				String listeningTo = getString(R.string.listening_to);
				String activityTitle = getTitle().toString();
				if(playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if(item != null) {
						// With both an artist and an album but no date, the text is the
						// listening_to string, the title, then the artist and album in
						// parentheses, followed by the URI.
						String text = listeningTo + " " + item.getTitle();
						String artist = item.getArtist();
						String album = item.getAlbum();
						String date = item.getDate();
						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasDate = (date != null && date.length() > 0);
						
						if(hasArtist || hasAlbum || hasDate) {
							String details = text + " (";
							if(hasArtist) {
								details = details + artist;
								if(hasAlbum) {
									details = details + ", " + album;
								}
								if(hasDate) {
									Date parsedDate = DateParser.parse(date);
									if(parsedDate != null) {
										details = details + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
									}
								}
							}
							else if(hasAlbum) {
								details = details + album;
								if(hasDate) {
									Date parsedDate = DateParser.parse(date);
									if(parsedDate != null) {
										details = details + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
									}
								}
							}
							if(hasDate) {
								Date parsedDate = DateParser.parse(date);
								if(parsedDate != null) {
									details = details + DateUtils.formatDateTime(this, parsedDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
								}
							}
							text = details + ")";
						}
						shareText = text + " " + item.getUri();
					}
				}
				else {
					// Without a playlist, the share text names the activity title instead of a
					// track.
					shareText = listeningTo + " " + activityTitle;
				}
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				actionProvider.setIntent(shareIntent);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		ThemeHelper.applyMenuTheme(inflater, menu, true);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		switch (item.getItemId()) {
			case R.id.stop:
				// Stop is sent whenever the service holds this playlist, even if it is on another
				// track.
				if (hasCurrentTrack()) {
					startService(new Intent("com.mivorio.dev232445.app294309.audio.action.STOP", null, this, AudioService.class));
				}
				break;
							
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				break;
				
			case R.id.download:
				if(audioCacheService != null) {
					audioCacheService.download(getCurrentUrl(), false, false);
				}
				else {
					Intent downloadintent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
					downloadintent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentUrl());
					downloadintent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false); 
					startService(downloadintent);
				}
				break;
				
			case R.id.cancel_download:
				if(audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUrl());
				}
				break;

			// Jumps to the playlist's current index. When there is no current index or no
			// playlist, a toast explains why nothing happens.
			case R.id.goto_current_track:
				if (playlist != null) {
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1) {
						showTrack(currentTrack);
					} else {
						Toast.makeText(
								this,
								R.string.error_no_current_track, 
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				break;
			
			// Same behaviour as the Rewind context entry: the stored position is zeroed for the
			// playlist's current item.
			case R.id.rewind:
				if (hasCurrentTrack()) {
					audioService.seekTo(0);
					
					if(audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if(currentItem != null) {
							audioCacheService.putInt(currentItem.getUri(), 0);
						}
					}
					
					if(getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
				
			case R.id.delete:
				if(audioCacheService != null) {
		  			audioCacheService.deleteItem(getCurrentUrl());
		  		}
				else {
					Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this, AudioCacheService.class);
			  		intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentUrl());
			  		startService(intent);
				}
				break;
			
			default:
				// Items not handled here are offered to ThemeHelper first and then to the
				// superclass.
				result = ThemeHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);  
				break;
		}
		
    	return result;
	}

	/**
	 * Does nothing while the cache service is unbound, leaving whatever status line is already
	 * shown.
	 */
	final void refreshCacheState(String filename) {
		if(audioCacheService != null) {
			setStatusText(audioCacheService.getState(filename));
		}
	}

	/**
	 * A stored position above 0 is shown on the bar and the label; anything else resets both.
	 * Nothing changes while the cache service is unbound.
	 */
	final void refreshProgress(String filename) {
		if(audioCacheService != null) {
			int position = audioCacheService.getInt(filename);
			if(position > 0 && getSeekBar() != null) {
				seekBar.setProgress(position);
				setCurrentTime(FormatUtils.formatDurationMillis(position));
			} else {
				resetSeekBar();
			}
		}
	}
	
	/**
	 * The goto item is visible when the service holds this playlist and its current index differs
	 * from the shown track. The menu is rebuilt only when that visibility actually flips.
	 */
	final void updateGotoMenu() {
		if(gotoCurrentItem != null) {
			boolean currenVisibility = gotoCurrentItem.isVisible();
			boolean newVisibility = (audioService != null && trackIndex != -1 && hasCurrentTrack() &&
				(playlist != null && playlist.getCurrentIndex() != trackIndex));

			if(currenVisibility != newVisibility) {
				gotoCurrentItem.setVisible(newVisibility);
				invalidateOptionsMenu();
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(gotoCurrentItem != null) { 
			if(playlist != null && audioService != null) {
				boolean itemFound = playlist.matches(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				// For example, if the playlist's current index is 3 while index 1 is shown, the
				// goto item is visible; if the current index is 1 or -1, it is hidden.
				gotoCurrentItem.setVisible(itemFound && (currentIndex != -1) && (currentIndex != trackIndex));
			}
			else {
				gotoCurrentItem.setVisible(false);
			}
		}
		
		// Download, cancel and delete require the bound cache service; without it all three are
		// hidden.
		if(audioCacheService != null && playlist != null) {
			String url = getCurrentUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = (item != null && item.isDownloadable() && 
					!audioCacheService.isLoaded(url));
			if(downloadItem != null) {
				downloadItem.setVisible(downloadable && canDownload(url));
			}
			if(cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(downloadable && isQueued(url));
			}
			if(deleteItem != null) {
				deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isLoaded(getCurrentUrl()));
			}
		}
		else {
			if(downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if(cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if(deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Recomputes download, cancel and delete visibility in the same way as onPrepareOptionsMenu,
	 * but invalidates the menu only when an item actually changed.
	 */
	final void updateDownloadMenus() {
		boolean optionsChanged = false;
		
		if(audioCacheService != null && playlist != null) {
			String url = getCurrentUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = (item != null && item.isDownloadable() && 
					!audioCacheService.isLoaded(url));
			if(downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean newVisibility = (downloadable && canDownload(url));
				if(visible != newVisibility) {
					downloadItem.setVisible(newVisibility);
					optionsChanged = true;
				}
			}
			if(cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				// Cancel is kept visible only while the cache reports DOWNLOADING for the URL.
				boolean newVisibility = (downloadable && (audioCacheService != null) &&
						(audioCacheService.getState(url) == CacheState.DOWNLOADING));
				if(visible != newVisibility) {
					cancelDownloadItem.setVisible(newVisibility);
					optionsChanged = true;
				}
			}
			
			if(deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean newVisibility = (item != null && item.isDownloadable() && audioCacheService.isLoaded(getCurrentUrl()));
				if(visible != newVisibility) {
					deleteItem.setVisible(newVisibility);
					optionsChanged = true;
				}
			}
			
		}
		else {
			if(downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				optionsChanged = true;
			}
			if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				optionsChanged = true;
			}
			if(deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				optionsChanged = true;
			}
		}
		
    	if(optionsChanged) {
        	invalidateOptionsMenu();
        }
	}
	
	@Override
	public void onBackPressed() {
		// The activity is finished directly after the tracker is told about the back press.
		ActivityTracker.onBackPressed(this); 
		
        finish();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Saves to the same file name that the LOADED broadcast is matched against. When unbound,
		// the save is requested through an intent instead.
		if(audioCacheService != null) {
			audioCacheService.saveCache("Podcast6527_cache.dat");
		}
		else {
			Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.SAVE_CACHE", null, this, AudioCacheService.class);
			intent.putExtra("com.mivorio.dev232445.app294309.extra.FILENAME", "Podcast6527_cache.dat");
			startService(intent);
		}

		// Each service is unbound only if it was bound. The flags and references are cleared so
		// the next onStart binds again.
		if(audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}
		if(audioCacheBound) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
			audioCacheService = null;
		}
			
		if(audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if(fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		
		if(audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		
		// These two are cleared so they are looked up again from the layout after the next start.
		statusText = null;
		seekBar = null;
		
		ActivityTracker.onStop();
	}

}
