/*
 * Applies ThemeHelper to PodcastPreferences' action bar and options menu. One test turns each
 * podcast's class name into a theme index and checks the title that index puts on the bar. The
 * other runs the common menu items through handleMenuItem and checks which are consumed and what
 * they start or close.
 */
package com.mivorio.dev232445.app294309;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuInflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The theme and the common menu of the screens, applied to the action bar and menus of
 * PodcastPreferences.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeHelperTest {

    /**
     * Followed by "Podcast" and a number to form a podcast's fully qualified class name.
     */
    private static final String PACKAGE = "com.mivorio.dev232445.app294309.";

    /** Each podcast's class name gives it its own title; a screen that is no podcast's has no theme. */
    @Test
    public void eachPodcastGetsItsOwnTitleAndActionBar() {
        final PodcastPreferences screen = Robolectric.setupActivity(PodcastPreferences.class);
        final ActionBar bar = screen.getSupportActionBar();
        assertEquals(screen.getString(R.string.app_name), bar.getTitle());
        // The screen starts with its app-name title and the home-as-up display option set.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Covers 23 podcasts, 6520 to 6542 inclusive; each index, once applied, must replace the
        // title with "Podcast" and that number.
        for (int n = 6520; n <= 6542; n++) {
            final int index = ThemeHelper.getThemeIndex(screen, PACKAGE + "Podcast" + n);
            ThemeHelper.applyActionBarTheme(bar, index);
            assertEquals("Podcast " + n, bar.getTitle());
        }
        // PodcastPreferences belongs to no podcast, so getThemeId gives -1.
        assertEquals(-1, ThemeHelper.getThemeId(screen));
    }

    /** The common preferences item opens PodcastPreferences, "up" closes the screen, others pass. */
    @Test
    public void commonMenuItemsAreHandled() {
        final PodcastPreferences screen = Robolectric.setupActivity(PodcastPreferences.class);
        final MenuBuilder menu = new MenuBuilder(screen);
        final MenuInflater inflater = new MenuInflater(screen);
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        ThemeHelper.applyMenuTheme(inflater, menu, true);
        assertTrue(menu.findItem(R.id.preferences).isVisible());

        assertTrue(ThemeHelper.handleMenuItem(screen, menu.findItem(R.id.preferences)));
        final Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), started.getComponent().getClassName());

        // The stop item is not consumed here, and the screen stays open.
        assertFalse(ThemeHelper.handleMenuItem(screen, menu.findItem(R.id.stop)));
        assertFalse(screen.isFinishing());
        // An item with android.R.id.home stands for the up button; handling it finishes the
        // screen.
        assertTrue(ThemeHelper.handleMenuItem(screen, menu.add(0, android.R.id.home, 0, "up")));
        assertTrue(screen.isFinishing());
    }
}
