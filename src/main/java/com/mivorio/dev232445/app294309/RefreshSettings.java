/*
 * Reads one boolean from the default shared preferences; it is false when the key was never
 * stored.
 */
package com.mivorio.dev232445.app294309;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The AUTO_REFRESH setting (podcast_prefs): with it on, AudioService asks a live stream's host
 * for the song on air more often.
 */
final class RefreshSettings {

    private RefreshSettings() {
    }

    static boolean isAutoRefreshEnabled(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("AUTO_REFRESH", false);
    }
}
