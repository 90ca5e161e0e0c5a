/*
 * Shows the settings screen from podcast_prefs and keeps each list preference's summary equal to
 * its selected entry, setting it on resume and again on each change. getDefaultPlayMode reads the
 * DEFAULT_PLAY_MODE value that this screen edits in the default SharedPreferences.
 */
package com.mivorio.dev232445.app294309;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;

public class PodcastPreferences extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Falls back to STREAM when nothing is stored. The stored value goes to valueOf, so the list's
	 * entry values must be PlayMode names.
	 */
	public static PlayMode getDefaultPlayMode(final Context context) {
        PlayMode defaultPlayMode = PlayMode.STREAM;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            final String csName = prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
            defaultPlayMode = PlayMode.valueOf(csName);
        }
        return defaultPlayMode;
	}
	
	private ListPreference playModePreference = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.podcast_prefs);
		
		final ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ThemeHelper.setHomeEnabled(ab, true);
			ThemeHelper.setTitle(ab, getString(R.string.app_name));
			ab.setHomeButtonEnabled(false);
		}
		// The cast requires the XML to declare DEFAULT_PLAY_MODE as a ListPreference.
		playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Set here because the change listener fires only on later changes, not on the value
		// already stored.
		final CharSequence cs = playModePreference.getEntry();
		final String s = cs.toString();
		playModePreference.setSummary(s);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs != null) {
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		ActivityTracker.onStop();
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
		// Handles any key. Only ListPreference summaries are updated; other preference types are
		// ignored.
		final Preference pref = findPreference(key);
		if (pref instanceof ListPreference) {
			final ListPreference listPref = (ListPreference) pref;
			final CharSequence cs = listPref.getEntry();
			listPref.setSummary(cs);
		}
	}

}
