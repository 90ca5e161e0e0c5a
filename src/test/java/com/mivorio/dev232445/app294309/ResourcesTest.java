/*
 * Checks that each podcast numbered 6520 to 6542 has a files array of at least three entries, and
 * titles, descriptions and types arrays of the same length. It also pins one known title.
 */
package com.mivorio.dev232445.app294309;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /** Every podcast's four arrays are there, one entry per episode in each, in step. */
    @Test
    public void podcastArraysAreInStep() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // The bounds are inclusive, so 23 podcasts are checked.
        for (int n = 6520; n <= 6542; n++) {
            String[] files = res.getStringArray(res.getIdentifier("Podcast" + n + "_track_files", "array", pkg));
            assertTrue(files.length >= 3);
            for (String key : new String[] {"titles", "descriptions", "types"}) {
                int id = res.getIdentifier("Podcast" + n + "_track_" + key, "array", pkg);
                assertEquals("Podcast" + n + " " + key, files.length, res.getStringArray(id).length);
            }
        }
        // Lengths alone would pass even if titles were mixed up between podcasts; one concrete
        // value ties the array name to its content.
        assertEquals("Welcome to podcast 6520", res.getStringArray(R.array.Podcast6520_track_titles)[0]);
    }
}
