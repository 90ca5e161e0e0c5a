/*
 * Runs a bound and started Android service that holds an audio cache map and drives three worker
 * services: a downloader that fetches files, a saver that writes the map to a file, and a loader
 * that reads a map back. The CacheStore methods pass straight to the held map and return neutral
 * values once the map is gone. Results from the workers come back as broadcasts to three nested
 * receivers registered in onCreate. Those receivers update item states or swap in the loaded map,
 * then send the service's own AudioCache broadcasts. The fields savingFile, loadingFile,
 * loadedFile and pendingFile order cache switches: playItem saves the current file first, and the
 * saver receiver loads the pending one once that save reports back.
 */
package com.mivorio.dev232445.app294309;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Extends Service to provide a cache that can be manipulated by multiple
 * Activities or Services
 * 
 */
public class AudioCacheService extends Service implements CacheStore {
	/**
	 * Holds the last listener passed to addListener; a second call replaces the first.
	 */
	CacheStateListener listener;
	/**
	 * File name of the load in progress, or empty. loadCache drops a repeat request for this name,
	 * and the loader receiver accepts only results carrying it.
	 */
	String loadingFile;
	/**
	 * File name of the save in progress, or empty. It plays the same role for saveCache and the
	 * saver receiver.
	 */
	String savingFile;
	/**
	 * File the current map came from, empty until a load succeeds; playItem compares keys against
	 * it and onDestroy saves back to it.
	 */
	String loadedFile = "";
	/**
	 * File to load once the running save ends; set by playItem and cleared when its load starts.
	 */
	String pendingFile = "";
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * onDestroy sets this to null and the loader receiver replaces it, so every delegate below
	 * checks it first.
	 */
	CacheStore cache = new AudioCacheMap();
	/**
	 * Set while a save or load worker is running and cleared when its result, cancellation or
	 * error arrives.
	 */
	boolean saving;
	boolean loading;
	private final Handler handler = new Handler();

	@Override
	public final CacheItem getItem(String key) {
		// Each read falls back to a neutral value when no map is held: an empty item, empty
		// string, false, -1 or NONE.
		return cache != null ? cache.getItem(key) : CacheItem.empty();
	}

	@Override
	public final String getDirectory() {
		return cache != null ? cache.getDirectory() : "";
	}
	
	@Override
	public final void addListener(CacheStateListener listener) {
		// Only one listener is kept.
		this.listener = listener;
	}

	@Override
	public final void putInt(String key, int value) {
		// Writes are dropped when no map is held.
		if (cache != null)
			cache.putInt(key, value);
	}

	@Override
	public final void putItemWithState(String key, int value, CacheState state) {
		if (cache != null)
			cache.putItemWithState(key, value, state);
	}

	@Override
	public final void putState(String key, CacheState state) {
		if (cache != null)
			cache.putState(key, state);
	}

	@Override
	public final void putString(String key, String value) {
		if (cache != null)
			cache.putString(key, value);
	}

	/**
	 * Tells clients a download finished, carrying the source URI, the local path and whether
	 * playback should start.
	 */
	final void broadcastDownloaded(String path, String filename,
			boolean playonDownload) {
		Intent intentMessage = new Intent();
		intentMessage
				.setAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED");
		intentMessage.addCategory(Intent.CATEGORY_DEFAULT);
		intentMessage.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", path);
		intentMessage.putExtra("com.mivorio.dev232445.app294309.extra.TO_PATH", filename);
		intentMessage.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY",
				playonDownload);
		sendBroadcast(intentMessage);
	}

	@Override
	public final void putBoolean(String key, boolean value) {
		if (cache != null)
			cache.putBoolean(key, value);
	}

	/**
	 * Downloads a file
	 * 
	 * @param from
	 *            the URL of the file to download
	 * @param overwrite 
	 * 			whether to overwrite an existing file
	 * @param autoplay
	 * 			whether to automatically play the file, once downloaded
	 * @return true if the file is already cached or queued for download,
	 *         false otherwise
	 */
	public final boolean download(String from, boolean overwrite,
			boolean autoplay) {
		// A null or empty source is rejected before any state or storage is touched.
		if (cache == null || from == null || from.length() <= 0)
			return false;
		// Unless overwrite is set, a loaded item whose file still exists is not fetched again: it
		// is marked READY and an ALREADY_IN_CACHE broadcast goes out. If the file has vanished,
		// control falls through to a fresh download.
		if (!overwrite && cache.isLoaded(from)) {
			String to = cache.getString(from);
			boolean found = new File(to).exists();
			if (found) {
				cache.putState(from, CacheState.READY);
				Intent intentMessage = new Intent();
				intentMessage
						.setAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE");
				intentMessage.addCategory(Intent.CATEGORY_DEFAULT);
				intentMessage.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", from);
				intentMessage.putExtra("com.mivorio.dev232445.app294309.extra.TO_PATH", to);
				intentMessage.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY",
						autoplay);
				sendBroadcast(intentMessage);
				return true;
			}
		}
		// Needs external storage; without it the call returns false and leaves the item's state as
		// it was.
		if (!StorageUtils.isExternalStorageAvailable())
			return false;
		// The item is QUEUED before the downloader starts, so cancelDownload can act on it while
		// it waits.
		cache.putState(from, CacheState.QUEUED);
		String dir = cache.getDirectory();
		// The return value of mkdirs is ignored because the call only makes sure the cache
		// directory exists; an existing directory also returns false.
		new File(dir).mkdirs();
		// The destination is stored under the URI key first, so the TO_PATH extra below reads the
		// same path back from the map, and deleteItem later finds it there.
		cache.putString(from, cache.getLocation(from));
		Intent service = new Intent(this, FileDownloader.class);
		service.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", from);
		service.putExtra("com.mivorio.dev232445.app294309.extra.TO_PATH", cache.getString(from));
		service.putExtra("com.mivorio.dev232445.app294309.extra.ACCEPT_HEADER", "audio/*");
		service.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", autoplay);
		service.putExtra("com.mivorio.dev232445.app294309.extra.OVERWRITE", overwrite);
		// text/html is sent to the downloader as an unacceptable type, alongside the audio Accept
		// header.
		ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
		unacceptableMimeTypes.add("text/html");
		service.putStringArrayListExtra("com.mivorio.dev232445.app294309.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		// True means only that the download was queued; the outcome arrives later through
		// FileDownloaderReceiver.
		startService(service);
		return true;
	}

	/**
	 * Sends an ERROR with an empty FILE extra; download errors without a message and failed saves
	 * or loads use it.
	 */
	final void broadcastError() {
		Intent intentMessage = new Intent();
		intentMessage.setAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR");
		intentMessage.addCategory(Intent.CATEGORY_DEFAULT);
		intentMessage.putExtra("com.mivorio.dev232445.app294309.extra.FILE", "");
		sendBroadcast(intentMessage);
	}

	/**
	 * Broadcasts a notification of status change
	 * 
	 * @param path
	 *            the path of the file
	 * @param status
	 *            the status that has been set
	 */
	final void broadcastStatus(String path, CacheState status) {
		// The state travels as its enum name string, so status must not be null.
		Intent intentMessage = new Intent();
		intentMessage
				.setAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE");
		intentMessage.addCategory(Intent.CATEGORY_DEFAULT);
		intentMessage.putExtra("com.mivorio.dev232445.app294309.extra.STATUS", status.name());
		intentMessage.putExtra("com.mivorio.dev232445.app294309.extra.FILE", path);
		sendBroadcast(intentMessage);
	}

	/**
	 * Called by the cache's listener when the state of an item changes
	 */
	final void onCacheStateChanged(String path, CacheState status) {
		broadcastStatus(path, status);
	}

	/**
	 * Tells clients the downloader has begun transferring the given URI to the given path.
	 */
	final void broadcastDownloading(String path, String filename) {
		Intent intentMessage = new Intent();
		intentMessage
				.setAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING");
		intentMessage.addCategory(Intent.CATEGORY_DEFAULT);
		intentMessage.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", path);
		intentMessage.putExtra("com.mivorio.dev232445.app294309.extra.TO_PATH", filename);
		sendBroadcast(intentMessage);
	}

	@Override
	public final boolean contains(String key) {
		return cache != null ? cache.contains(key) : false;
	}

	/**
	 * Announces that a downloaded file was removed, with its URI and local path.
	 */
	final void broadcastDeleted(String path, String filename) {
		Intent intentMessage = new Intent();
		intentMessage
				.setAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED");
		intentMessage.addCategory(Intent.CATEGORY_DEFAULT);
		intentMessage.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", path);
		intentMessage.putExtra("com.mivorio.dev232445.app294309.extra.TO_PATH", filename);
		sendBroadcast(intentMessage);
	}

	@Override
	public final boolean isLoaded(String key) {
		return cache != null ? cache.isLoaded(key) : false;
	}

	@Override
	public final int getInt(String key) {
		return cache != null ? cache.getInt(key) : -1;
	}

	/**
	 * Uses the same ERROR action as broadcastError but adds the message. The key goes in both FILE
	 * and FROM_URI, so listeners that read either extra find it.
	 */
	final void broadcastErrorMessage(String file, String errorMessage) {
		Intent intentMessage = new Intent();
		intentMessage.setAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR");
		intentMessage.addCategory(Intent.CATEGORY_DEFAULT);
		intentMessage.putExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE", errorMessage);
		intentMessage.putExtra("com.mivorio.dev232445.app294309.extra.FILE", file);
		intentMessage.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", file);
		sendBroadcast(intentMessage);
	}

	@Override
	public final CacheState getState(String path) {
		return cache != null ? cache.getState(path) : CacheState.NONE;
	}

	@Override
	public final String getString(String key) {
		return cache != null ? cache.getString(key) : "";
	}

	@Override
	public final String getPath(String key) {
		return cache != null ? cache.getPath(key) : "";
	}

	@Override
	public final String getLocation(String key) {
		return cache != null ? cache.getLocation(key) : "";
	}

	/**
	 * Reports a finished save, keyed by cache file name; the load and cancel broadcasts below use
	 * the same shape.
	 */
	final void broadcastSaved(String filename) {
		Intent intentMessage = new Intent();
		intentMessage.setAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.SAVED");
		intentMessage.addCategory(Intent.CATEGORY_DEFAULT);
		intentMessage
				.putExtra("com.mivorio.dev232445.app294309.extra.FILENAME", filename);
		sendBroadcast(intentMessage);
	}

	final void broadcastLoaded(String filename) {
		Intent intentMessage = new Intent();
		intentMessage
				.setAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED");
		intentMessage.addCategory(Intent.CATEGORY_DEFAULT);
		intentMessage
				.putExtra("com.mivorio.dev232445.app294309.extra.FILENAME", filename);
		sendBroadcast(intentMessage);
	}

	final void broadcastCancelled(String filename) {
		Intent intentMessage = new Intent();
		intentMessage
				.setAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED");
		intentMessage.addCategory(Intent.CATEGORY_DEFAULT);
		intentMessage
				.putExtra("com.mivorio.dev232445.app294309.extra.FILENAME", filename);
		sendBroadcast(intentMessage);
	}

	/**
	 * Reports an error for one file without a message.
	 */
	final void broadcastFileError(String file) {
		Intent intentMessage = new Intent();
		intentMessage.setAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR");
		intentMessage.addCategory(Intent.CATEGORY_DEFAULT);
		intentMessage.putExtra("com.mivorio.dev232445.app294309.extra.FILE", file);
		sendBroadcast(intentMessage);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder that wraps this same instance.
		return new ServiceBinder(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	@Override
	public void onCreate() {
		// Installs a fresh map in place of a missing one or the EMPTY constant, then attaches a
		// forwarder built on this service as its listener.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap();
		cache.addListener(new CacheStateForwarder(this));
		// Create the receiver for downloads
		if (downloaderReceiver == null) {
			// One filter covers the four downloader actions, all in the DEFAULT category that the
			// senders use.
			IntentFilter saveFinishedFilter = new IntentFilter(
					"com.mivorio.dev232445.app294309.FileDownloader.broadcast.DOWNLOADED");
			saveFinishedFilter
					.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.DOWNLOADING");
			saveFinishedFilter
					.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED");
			saveFinishedFilter
					.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR");
			saveFinishedFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, saveFinishedFilter);
			}
		}
		// Create the receiver for saving
		if (saverReceiver == null) {
			IntentFilter saveFinishedFilter = new IntentFilter(
					"com.mivorio.dev232445.app294309.AudioCacheSaver.broadcast.SAVED");
			saveFinishedFilter
					.addAction("com.mivorio.dev232445.app294309.AudioCacheSaver.broadcast.CANCELLED");
			saveFinishedFilter
					.addAction("com.mivorio.dev232445.app294309.AudioCacheSaver.broadcast.ERROR");
			saveFinishedFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, saveFinishedFilter);
				// The flags are reset only when the receiver is newly registered, so a second
				// onCreate on a live instance leaves a running save tracked.
				saving = false;
				savingFile = "";
			}
		}
		// Create the receiver for loading
		if (loaderReceiver == null) {
			IntentFilter saveFinishedFilter = new IntentFilter(
					"com.mivorio.dev232445.app294309.AudioCacheLoader.broadcast.LOADED");
			saveFinishedFilter
					.addAction("com.mivorio.dev232445.app294309.AudioCacheLoader.broadcast.CANCELLED");
			saveFinishedFilter
					.addAction("com.mivorio.dev232445.app294309.AudioCacheLoader.broadcast.ERROR");
			saveFinishedFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, saveFinishedFilter);
				loading = false;
				loadingFile = "";
			}
		}
	}

	/**
	 * From API 33 a runtime receiver can declare whether it is exported; RECEIVER_NOT_EXPORTED
	 * keeps broadcasts from other apps out. Older versions use the two-argument form.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// Remove the receiver for downloads
		if (downloaderReceiver != null) {
			// Receivers are unregistered before the final save below, so this instance does not
			// handle that save's SAVED result.
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		// Remove the receiver for saving
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		// Remove the receiver for loading
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		// Does nothing when no file was loaded, because loadedFile is empty. It must run before
		// cache is cleared, since saveCache returns early on a null map.
		saveCache(loadedFile);
		if (cache != null) {
			// The map is detached from its listener so late state changes no longer reach this
			// destroyed service.
			cache.addListener((CacheStateListener) null);
		}
		cache = null;
	}

	/**
	 * Skips empty names, a missing map, or a save already running for the same file; a save for a
	 * different file can still start. The cast requires the held store to be an AudioCacheMap,
	 * which is what onCreate and the loader receiver install.
	 */
	final void saveCache(String filename) {
		if (filename == null
				|| filename.length() <= 0
				|| cache == null
				|| filename.equals(savingFile))
			return;
		Intent service;
		service = new Intent(this, AudioCacheSaver.class);
		service.putExtra("com.mivorio.dev232445.app294309.extra.AUDIO_CACHE", (AudioCacheMap) cache);
		service.putExtra("com.mivorio.dev232445.app294309.extra.FILENAME", filename);
		saving = true;
		savingFile = filename;
		startService(service);
	}
	
	/**
	 * Uses the same guard as saveCache, keyed on loadingFile. If the started load is the pending
	 * one, clearing pendingFile stops the saver receiver from starting it a second time.
	 */
	final void loadCache(String filename) {
		if (filename == null
				|| filename.length() <= 0
				|| cache == null
				|| filename.equals(loadingFile))
			return;
		Intent service;
		service = new Intent(this, AudioCacheLoader.class);
		service.putExtra("com.mivorio.dev232445.app294309.extra.FILENAME", filename);
		loading = true;
		loadingFile = filename;
		startService(service);
		if (filename.equals(pendingFile))
			pendingFile = "";
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Unknown actions fall through to START_NOT_STICKY without doing anything.
		String action = intent.getAction();
		if (action
				.equals("com.mivorio.dev232445.app294309.AudioCache.action.START")) {
			return START_NOT_STICKY;
		} else if (action
				.equals("com.mivorio.dev232445.app294309.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
			// A missing or empty FILENAME extra falls back to a fixed default cache file name.
			if (filename == null || filename.length() == 0)
				filename = "com.mivorio.dev232445.app294309_cache.dat";
			saveCache(filename);
		} else if (action
				.equals("com.mivorio.dev232445.app294309.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
			if (filename == null || filename.length() == 0)
				filename = "com.mivorio.dev232445.app294309_cache.dat";
			loadCache(filename);
		} else if (action
				.equals("com.mivorio.dev232445.app294309.AudioCache.action.SET_ITEM")) {
			// nothing to do for this action
		} else if (action
				.equals("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD")) {
			String path = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
			// The result is ignored; failure shows only as the absence of later broadcasts.
			download(path, overwrite, autoplay);
		} else if (action
				.equals("com.mivorio.dev232445.app294309.AudioCache.action.DELETE")) {
			String path = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			deleteItem(path);
		}
		return START_NOT_STICKY;
	}

	/**
	 * Switches to the cache stored in the given file, saving the currently
	 * loaded cache first if another one is loaded
	 * 
	 * @param key
	 *            the file name of the cache to switch to
	 */
	public final void playItem(String key) {
		// With nothing loaded, the key is loaded directly. With loadedFile "a" and key "b",
		// pendingFile becomes "b" and "a" is saved; when SAVED for "a" arrives, the saver receiver
		// calls loadCache("b"). With key "a", any pending switch is dropped.
		if (key == null || key.length() <= 0)
			return;
		if (loadedFile == null || loadedFile.length() == 0) {
			loadCache(key);
		} else if (!key.equals(loadedFile)) {
			pendingFile = key;
			saveCache(loadedFile);
		} else {
			pendingFile = "";
		}
	}

	/**
	 * Removes the file from SD card and cache
	 * 
	 * @param path
	 *            the key for the file to delete
	 */
	public final boolean deleteItem(String path) {
		// Returns false when there is no map, the path is empty, storage is missing or the item is
		// not loaded. An item loaded with no stored filename counts as done.
		if (cache == null || path == null || path.length() <= 0)
			return false;
		if (!StorageUtils.isExternalStorageAvailable() || !cache.isLoaded(path))
			return false;
		String filename = cache.getString(path);
		if (filename == null || filename.length() <= 0)
			return true;
		// An existing file is handed to FileDeleteTask, with a DeleteCallback that carries the
		// service, key and path. For a missing file the item's boolean is cleared and its state
		// set to READY at once.
		boolean found = new File(filename).exists();
		if (found) {
			new FileDeleteTask(new DeleteCallback(this, path, filename))
					.execute(filename);
		} else {
			cache.putBoolean(path, false);
			cache.putState(path, CacheState.READY);
		}
		return true;
	}

	/**
	 * Stops the track at the given path from downloading
	 * 
	 * @param path
	 *            the key for the file to download
	 */
	public final void cancelDownload(String path) {
		if (cache == null || path == null || path.length() <= 0)
			return;
		Intent service;
		CacheState state = cache.getState(path);
		// A QUEUED or DOWNLOADING item gets a cancel request sent to the downloader.
		if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
			// The cancel request names FileDownloader explicitly. The item's state changes only
			// when the downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
			service = new Intent(
					"com.mivorio.dev232445.app294309.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
			service.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", path);
			startService(service);
		}
	}

	/**
	 * FileDownloaderReceiver This receiver listens for download broadcasts so
	 * that it can update the state of the item in the cache
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		public FileDownloaderReceiver(AudioCacheService service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Each branch acts only on URIs that are already keys in the current map, so results
			// for other keys are dropped. The first test stands apart from the chain, but the
			// actions differ, so at most one branch runs.
			String action = intent.getAction();
			if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String path = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (path != null
						&& path.length() > 0
						&& service.cache.contains(path)) {
					String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.TO_PATH");
					service.cache.putState(path, CacheState.DOWNLOADING);
					service.broadcastDownloading(path, filename);
				}
			}
			if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String path = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (path != null
						&& path.length() > 0
						&& service.cache.contains(path)) {
					String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.TO_PATH");
					// Sets the key's boolean to true, the counterpart of deleteItem clearing it,
					// and then records DOWNLOADED before telling clients.
					service.cache.putBoolean(path, true);
					service.cache.putState(path, CacheState.DOWNLOADED);
					boolean playonDownload = intent
							.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
					service.broadcastDownloaded(path, filename, playonDownload);
				}
			} else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED"
					.equals(action)) {
				String path = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (path != null
						&& path.length() > 0
						&& service.cache.contains(path)) {
					service.cache.putState(path, CacheState.CANCELLED);
				}
			} else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR".equals(action)) {
				String path = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (path != null
						&& path.length() > 0
						&& service.cache.contains(path)) {
					service.cache.putState(path, CacheState.ERROR);
					String errorMessage = intent
							.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
					// The message variant is used only when the downloader supplied non-empty
					// text.
					if (errorMessage != null && errorMessage.length() > 0) {
						service.broadcastErrorMessage(path, errorMessage);
					} else {
						service.broadcastError();
					}
				}
			}
		}

	}

	/**
	 * AudioCacheSaverReceiver This receiver listens for the results of saving
	 * the cache so that a pending cache can be loaded afterwards
	 */
	public static class AudioCacheSaverReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		public AudioCacheSaverReceiver(AudioCacheService service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Every outcome counts only if its file name matches savingFile, so a result for an
			// earlier save is ignored. SAVED, CANCELLED and ERROR then all reset the flags and
			// start any pending load, so a failed save still lets playItem's switch finish.
			String action = intent.getAction();
			if ("com.mivorio.dev232445.app294309.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent
						.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
				if (filename != null
						&& filename.equals(service.savingFile)) {
					service.broadcastSaved(filename);
					service.saving = false;
					service.savingFile = "";
					if (service.pendingFile != null
							&& service.pendingFile.length() > 0) {
						service.loadCache(service.pendingFile);
						service.pendingFile = "";
					}
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCacheSaver.broadcast.CANCELLED"
					.equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
				if (filename != null
						&& filename.equals(service.savingFile)) {
					service.broadcastCancelled(filename);
					service.saving = false;
					service.savingFile = "";
					if (service.pendingFile != null
							&& service.pendingFile.length() > 0) {
						service.loadCache(service.pendingFile);
						service.pendingFile = "";
					}
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
				if (filename != null
						&& filename.equals(service.savingFile)) {
					service.broadcastError();
					service.saving = false;
					service.savingFile = "";
					if (service.pendingFile != null
							&& service.pendingFile.length() > 0) {
						service.loadCache(service.pendingFile);
						service.pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * AudioCacheLoaderReceiver This receiver listens for the results of loading
	 * the cache so that the service can take over the loaded cache
	 */
	public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		public AudioCacheLoaderReceiver(AudioCacheService service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// On LOADED the map carried in the broadcast replaces the service's map, so a
			// CacheStateReceiverForwarder built on this receiver is attached to it. The previous
			// map and its forwarder fall out of use. CANCELLED and ERROR leave loadedFile and the
			// map unchanged.
			String action = intent.getAction();
			if ("com.mivorio.dev232445.app294309.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent
						.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
				if (filename != null
						&& filename.equals(service.loadingFile)) {
					service.loadedFile = filename;
					service.cache = (AudioCacheMap) intent
							.getParcelableExtra("com.mivorio.dev232445.app294309.extra.AUDIO_CACHE");
					if (filename.equals(service.pendingFile))
						service.pendingFile = "";
					service.cache
							.addListener(new CacheStateReceiverForwarder(this));
					service.broadcastLoaded(filename);
					service.loading = false;
					service.loadingFile = "";
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCacheLoader.broadcast.CANCELLED"
					.equals(action)) {
				String filename = intent
						.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
				if (filename != null
						&& filename.equals(service.loadingFile)) {
					service.broadcastCancelled(filename);
					service.loading = false;
					service.loadingFile = "";
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
				if (filename != null
						&& filename.equals(service.loadingFile)) {
					service.broadcastError();
					service.loading = false;
					service.loadingFile = "";
				}
			}
		}
	}
}
