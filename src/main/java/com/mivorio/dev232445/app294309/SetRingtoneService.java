/*
 * IntentService handles each request on its worker thread, one at a time. onHandleIntent reads the
 * three extras and opens the audio. It passes the stream to addToMediaStore, which creates and
 * fills the entry, and then sets the returned uri as the default for the type. The broadcast
 * starts as ERROR and switches to RINGTONE_SET only after every step succeeds.
 */
package com.mivorio.dev232445.app294309;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes an episode the default ringtone, notification sound or alarm sound. The list screens'
 * setAsRingtone starts it with the episode ({@link #AUDIO_ITEM}), the playlist folder
 * ({@link #AUDIO_FOLDER}) and a RingtoneManager type ({@link #RINGTONE_TYPE}). The episode's
 * audio (a bundled asset, the downloaded copy in the cache, or the remote file) is copied to the
 * shared storage for that type and added to the media store with the type's flag, and the entry
 * becomes the type's default sound. The result is broadcast as {@link #RINGTONE_SET} or
 * {@link #ERROR}.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Request extra keys: a parcelable AudioItem, the asset folder string and an int ringtone
     * type.
     */
    public static final String AUDIO_ITEM = "com.mivorio.dev232445.app294309.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.mivorio.dev232445.app294309.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Result broadcast actions; both are sent with the default category and no extras.
     */
    public static final String RINGTONE_SET = "com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.mivorio.dev232445.app294309.SetRingtoneService.ERROR";

    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type extra falls back to TYPE_RINGTONE.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The result starts as ERROR, so every caught failure below broadcasts the error action
        // without further steps.
        Intent result = new Intent(ERROR);
        try {
            InputStream in = openAudio(item, folder);
            try {
                Uri uri = addToMediaStore(in, item, type);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result.setAction(RINGTONE_SET);
            } finally {
                // The input stream is closed whether or not the media store work succeeded.
                in.close();
            }
        } catch (IOException | SecurityException e) {
            // SecurityException: from Android 6 the user must first let the app change settings.
            Log.w(TAG, "Could not set " + item.getUri() + " as sound of type " + type, e);
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    /**
     * Opens the episode's audio: an asset is read from the playlist folder of the assets (as the
     * screens open it), a remote episode from its downloaded copy when the cache holds one, else
     * from its URL.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        String uri = item.getUri();
        if (item.isAsset()) {
            // A null or empty folder means the asset sits at the assets root. For example, uri
            // a.mp3 with folder news opens news/a.mp3, and with no folder it opens a.mp3.
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + uri : uri);
        }
        // AudioCacheMap gives the path where a downloaded copy of this uri would live, and whether
        // that file exists decides between reading locally and reading over the network.
        File downloaded = new File(new AudioCacheMap().getLocation(uri));
        return downloaded.exists() ? new FileInputStream(downloaded) : new URL(uri).openStream();
    }

    /**
     * Adds an entry to the media store in the shared folder for the type (Ringtones,
     * Notifications or Alarms), flagged for that type only, and writes the audio into it.
     */
    private Uri addToMediaStore(InputStream in, AudioItem item, int type) throws IOException {
        // The display name is the last path segment of the episode uri, so ".../shows/ep1.mp3"
        // becomes "ep1.mp3"; the MIME type is guessed from that name's extension.
        String name = Uri.parse(item.getUri()).getLastPathSegment();
        // Alarm and notification types get their own folders; every other type value, including
        // TYPE_RINGTONE, goes to Ringtones.
        String folder = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // A type that matches none of the three constants leaves all three flags false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // From Android 10 the media store places the file itself; before, the entry names it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(folder);
            // Creates the public folder when absent, so the DATA path points into an existing
            // directory.
            dir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
        }
        ContentResolver resolver = getContentResolver();
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A null insert result becomes an IOException, so onHandleIntent reports ERROR.
        if (uri == null) {
            throw new IOException("The media store did not add " + name);
        }
        try {
            OutputStream out = resolver.openOutputStream(uri);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // Copies the whole stream into the new entry in 8 KB chunks.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // An entry without its audio would be offered as a silent sound.
            resolver.delete(uri, null, null);
            // The exception is rethrown after the delete, so onHandleIntent still broadcasts
            // ERROR.
            throw e;
        }
        return uri;
    }
}
