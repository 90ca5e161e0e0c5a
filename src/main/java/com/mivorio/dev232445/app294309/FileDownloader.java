/*
 * Handles one request at a time on the IntentService worker thread while cancels arrive on the
 * main thread, and three shared fields link the two. onStartCommand either raises the volatile
 * flag for the URI being downloaded now or parks the URI in a synchronized set. onHandleIntent
 * reads that set when the request comes up. Every extra and every broadcast action is built from
 * the EXTRA and BROADCAST prefixes.
 */
package com.mivorio.dev232445.app294309;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads a file over HTTP into a local path, one request after the other on its worker thread,
 * and broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR. The file is written under
 * a ".part" name and takes its own name only when complete, so a cancelled or failed download
 * leaves nothing behind. FileDownloader.action.CANCEL stops the download of its FROM_URI, or
 * keeps it from starting while it is queued.
 */
public class FileDownloader extends IntentService {
	static final String ACTION_CANCEL = "com.mivorio.dev232445.app294309.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.mivorio.dev232445.app294309.FileDownloader.broadcast.";
	private static final String EXTRA = "com.mivorio.dev232445.app294309.extra.";
	private static final long PROGRESS_INTERVAL_MS = 500;

	/**
	 * Source of the download in progress, or null between downloads. It is written by the worker
	 * and read on the main thread.
	 */
	private volatile String currentUri;
	private volatile boolean cancelled;
	/**
	 * URIs cancelled before their request began; an entry is removed when a request for that URI
	 * starts.
	 */
	private final Set<String> cancelledQueued = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel is seen at once by the download under way; it is queued like any request too,
		// so the service stops only after it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String from = intent.getStringExtra(EXTRA + "FROM_URI");
			// While nothing downloads, currentUri is null and equals fails, so the cancel is
			// parked instead.
			if (from != null && from.equals(currentUri))
				cancelled = true;
			else if (from != null)
				cancelledQueued.add(from);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
			return;
		String from = intent.getStringExtra(EXTRA + "FROM_URI");
		String to = intent.getStringExtra(EXTRA + "TO_PATH");
		boolean autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
		File target = new File(to);
		// Without OVERWRITE, an existing target counts as done: DOWNLOADED is sent with no network
		// access and keeps AUTOPLAY.
		if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
			sendBroadcast(message("DOWNLOADED", from, to).putExtra(EXTRA + "AUTOPLAY", autoplay));
			return;
		}
		currentUri = from;
		// A parked cancel raises the flag now, and after a good response the copy loop stops at
		// its first chunk and sends CANCELLED.
		cancelled = cancelledQueued.remove(from);
		File part = new File(to + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(from).openConnection();
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			String type = connection.getContentType();
			ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// Only the lower-cased media type before any parameters is checked, e.g. "Audio/MPEG;
			// charset=x" becomes "audio/mpeg", so list entries must be lower case.
			if (type != null && refused != null
					&& refused.contains(type.split(";")[0].trim().toLowerCase()))
				throw new IOException("Unacceptable content type: " + type);
			// This is -1 when the server gives no length; it is passed on unchanged as
			// TOTAL_BYTES.
			long total = connection.getContentLengthLong();
			sendBroadcast(message("DOWNLOADING", from, to));
			long bytes = 0;
			long lastProgress = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					// The flag is checked after each read returns, and the chunk just read is
					// dropped.
					if (cancelled)
						break;
					out.write(buffer, 0, n);
					bytes += n;
					long now = System.currentTimeMillis();
					// lastProgress starts at 0, so the first chunk always broadcasts. After a send
					// at t, a chunk at t+200 ms sends nothing and one at t+600 ms sends.
					if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
						lastProgress = now;
						sendProgress(from, to, bytes, total);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (cancelled) {
				part.delete();
				sendBroadcast(message("CANCELLED", from, to));
				return;
			}
			// A final count follows a completed copy, so the last PROGRESS equals the bytes
			// written.
			sendProgress(from, to, bytes, total);
			if (target.exists())
				target.delete();
			if (!part.renameTo(target))
				throw new IOException("Unable to write " + to);
			sendBroadcast(message("DOWNLOADED", from, to).putExtra(EXTRA + "AUTOPLAY", autoplay));
		} catch (IOException e) {
			// Connect, status, type, copy and rename failures all end here; the .part is removed,
			// and e.getMessage, which may be null, becomes ERROR_MESSAGE.
			part.delete();
			sendBroadcast(message("ERROR", from, to).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
		} finally {
			if (connection != null)
				connection.disconnect();
			// Cleared on every exit, so a later cancel for this URI is parked and not matched
			// against a finished download.
			currentUri = null;
		}
	}

	/**
	 * Every event carries FROM_URI and TO_PATH to tie it to its request, and a receiver's filter
	 * must list CATEGORY_DEFAULT to match.
	 */
	private static Intent message(String what, String from, String to) {
		Intent message = new Intent(BROADCAST + what);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra(EXTRA + "FROM_URI", from);
		message.putExtra(EXTRA + "TO_PATH", to);
		return message;
	}

	private void sendProgress(String from, String to, long bytes, long total) {
		sendBroadcast(message("PROGRESS", from, to).putExtra(EXTRA + "PROGRESS_BYTES", bytes)
				.putExtra(EXTRA + "TOTAL_BYTES", total));
	}
}
