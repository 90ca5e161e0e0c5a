/*
 * Wraps the system AudioManager for music-stream focus. requestFocus and abandonFocus report
 * whether the system granted the request. Focus changes arriving on this listener are translated
 * into AudioFocusCallback calls.
 */
package com.mivorio.dev232445.app294309;

import android.content.Context;
import android.media.AudioManager;

public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    AudioManager audioManager;
    AudioFocusCallback callback;

    public AudioFocusHelper(final Context context, final AudioFocusCallback audioFocusCallback) {
        super();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        callback = audioFocusCallback;
    }

    public boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
    }

    public boolean requestFocus(final int focus) {
        // The focus argument is passed through as the duration hint, for example
        // AudioManager.AUDIOFOCUS_GAIN; the method returns false whenever the request is not
        // granted.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC, focus);
    }

    @Override
    public void onAudioFocusChange(final int focusChange) {
        if (callback != null) {
            // Only a may-duck loss passes true; transient and permanent losses both pass false,
            // and other codes such as transient gains are ignored.
            switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                callback.onFocusLost(true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                callback.onFocusLost(false);
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                callback.onFocusGained();
                break;
            default:
                break;
            }
        }
    }

}
