/*
 * Ties a podcast to its theme by position. The list screen's fully qualified class name is looked
 * up in activity_names, and that index then selects the title in activity_titles and the colour in
 * activity_colors, so the three arrays must keep the same order and length. The remaining helpers
 * set up the action bar and the shared preferences menu item. handleMenuItem serves the items
 * every screen shares and returns false to leave the rest to the caller.
 */
package com.mivorio.dev232445.app294309;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.Arrays;

/**
 * The theme of each podcast: its index in the arrays activity_names, activity_titles and
 * activity_colors, found from the class name of its list screen; the title and action bar
 * colour of that index; and the menu items that every screen has in common.
 */
public final class ThemeHelper {

    private ThemeHelper() {
    }

    /**
     * The theme index of a list screen: that of its own class name.
     */
    public static int getThemeId(final Activity activity) {
        // getClass() gives the runtime class, so a subclass of a list screen gets -1 unless its
        // own name is listed.
        return getThemeIndex(activity, activity.getClass().getName());
    }

    /**
     * The theme index of the list screen with this class name, or -1 when no entry has it.
     */
    public static int getThemeIndex(final Context context, final String className) {
        // indexOf compares with equals, so the name must match exactly, package included; if an
        // entry is listed twice, the first one wins.
        return Arrays.asList(context.getResources().getStringArray(R.array.activity_names))
                .indexOf(className);
    }

    /**
     * The title of the podcast with this theme index.
     */
    public static String getThemeName(final Context context, final int themeIndex) {
        // An index of -1, or one past the end of the array, throws ArrayIndexOutOfBoundsException,
        // so check getThemeIndex's result before calling this.
        return context.getResources().getStringArray(R.array.activity_titles)[themeIndex];
    }

    /**
     * Shows the home button as "up" (episode screens) or not (list screens).
     */
    public static void setHomeEnabled(final ActionBar actionBar, final boolean enabled) {
        actionBar.setDisplayHomeAsUpEnabled(enabled);
        actionBar.setHomeButtonEnabled(enabled);
    }

    public static void setTitle(final ActionBar actionBar, final String title) {
        actionBar.setTitle(title);
    }

    /**
     * Gives the action bar the title and the colour of the podcast with this theme index.
     */
    public static void applyActionBarTheme(final ActionBar actionBar, final int themeIndex) {
        final Context context = actionBar.getThemedContext();
        actionBar.setTitle(getThemeName(context, themeIndex));
        final TypedArray colors = context.getResources().obtainTypedArray(R.array.activity_colors);
        // When the entry at this index is undefined, the colour falls back to 0, which is fully
        // transparent.
        actionBar.setBackgroundDrawable(new ColorDrawable(colors.getColor(themeIndex, 0)));
        // Recycled only after the colour has been read, because a TypedArray must not be used once
        // recycled.
        colors.recycle();
    }

    /**
     * The common item of the screens' menus (R.id.preferences, inflated with them) is shown or
     * hidden.
     */
    public static void applyMenuTheme(final MenuInflater inflater, final Menu menu,
            final boolean showCommonItems) {
        // findItem returns null when the menu lacks this id, and the call then throws
        // NullPointerException, so every menu given here must contain R.id.preferences.
        menu.findItem(R.id.preferences).setVisible(showCommonItems);
    }

    /**
     * Handles the items every screen has: "up" closes the screen, returning to the one it was
     * opened from, and the preferences item opens PodcastPreferences. Returns false for others.
     */
    public static boolean handleMenuItem(final Activity activity, final MenuItem item) {
        // android.R.id.home is the id the action bar gives its home/up button.
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
            return true;
        }
        if (item.getItemId() == R.id.preferences) {
            activity.startActivity(new Intent(activity, PodcastPreferences.class));
            return true;
        }
        return false;
    }
}
