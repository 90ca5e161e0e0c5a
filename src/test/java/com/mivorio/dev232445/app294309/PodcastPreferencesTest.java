/*
 * Runs the podcast preferences screen under Robolectric and checks that the play mode chosen in
 * its list preference is what the static getter reads back, and that the preference's summary
 * follows the choice.
 */
package com.mivorio.dev232445.app294309;

import static org.junit.Assert.assertEquals;

import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    /** Choosing a play mode on the screen is what getDefaultPlayMode gives; the summary shows it. */
    @Test
    public void chosenPlayModeIsTheDefault() {
        final PodcastPreferences screen = Robolectric.setupActivity(PodcastPreferences.class);
        final ListPreference mode = (ListPreference) screen.findPreference("DEFAULT_PLAY_MODE");
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(screen));
        assertEquals("Stream", mode.getSummary());

        // Sets the second entry value as a user's pick would; the asserts below expect it to map
        // to DOWNLOAD and the summary to change to that entry at once.
        mode.setValue(mode.getEntryValues()[1].toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));
        assertEquals("Download first", mode.getSummary());
    }
}
