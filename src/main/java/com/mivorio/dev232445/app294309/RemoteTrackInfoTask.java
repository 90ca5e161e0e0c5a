/*
 * Fetches a stats page over HTTP in the background and returns a StreamInfo on the main thread.
 * doInBackground builds the page url from the stream url and reads the whole response as UTF-8. It
 * takes the text inside the first body element and splits it into seven fields. onPostExecute
 * passes the result to the callback unless the task was cancelled.
 */
package com.mivorio.dev232445.app294309;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks the host of a live stream (params[0], the stream url) for its stream info: the SHOUTCAST
 * stats page 7.html beside the stream, whose body holds one line
 * "currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 * The callback gets StreamInfo.empty() when the page can't be had or read, and nothing once the
 * task is cancelled.
 */
public final class RemoteTrackInfoTask extends AsyncTask<String, Void, StreamInfo> implements TrackInfoTask {

    /**
     * The reluctant group with DOTALL captures the first body across line breaks, and
     * CASE_INSENSITIVE also matches BODY or Body tags.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private StreamInfoCallback callback;

    public RemoteTrackInfoTask(final StreamInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamInfo doInBackground(final String... params) {
        try {
            final String streamUrl = params[0];
            // A slash is added only when missing: a url ending in "/live" gives "/live/7.html",
            // while one already ending in "/" just gets "7.html" appended.
            final URL statsUrl = new URL(streamUrl + (streamUrl.endsWith("/") ? "" : "/") + "7.html");
            final HttpURLConnection connection = (HttpURLConnection) statsUrl.openConnection();
            try {
                final Matcher body = BODY.matcher(read(connection.getInputStream()));
                // A page without a body element falls through to the empty result.
                if (body.find()) {
                    // The song title comes last and may itself hold commas.
                    final String[] fields = body.group(1).trim().split(",", 7);
                    return new StreamInfo(Integer.parseInt(fields[0].trim()),
                            Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
                            Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
                            Integer.parseInt(fields[5].trim()), fields[6].trim());
                }
            } finally {
                connection.disconnect();
            }
        } catch (final IOException e) {
            e.printStackTrace();
        } catch (final RuntimeException e) {
            // A malformed url or stats line (too few fields, a field that is no number).
            e.printStackTrace();
        }
        return StreamInfo.empty();
    }

    /**
     * Reads the stream to its end in 4 KB chunks and closes it even on failure; the bytes are
     * always decoded as UTF-8.
     */
    private static String read(final InputStream in) throws IOException {
        try {
            final ByteArrayOutputStream page = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1;) {
                page.write(buffer, 0, n);
            }
            return new String(page.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onCancelled() {
        // Dropping the callback means no result reaches it once cancelled.
        callback = null;
    }

    @Override
    protected void onPostExecute(final StreamInfo result) {
        if (!isCancelled() && callback != null) {
            callback.onStreamInfo(result);
        }
    }
}
