/*
 * Reads everything by name: arrays are looked up from the podcast number, rows are built through
 * the list's own adapter, and menus come from calling the activity's own menu callbacks on fresh
 * builders. Broadcasts and started services are read from Robolectric's shadow of the application.
 * Reading broadcasts leaves them in place. Reading started services takes them off the queue, so
 * startedServices and nextServiceRequest compete for the same intents.
 */
package com.mivorio.dev232445.app294309;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the screens' tests read of a podcast and its screens, and how they pick a row's context
 * menu entries: its arrays, the titles its list should show, the rows, their context menus. The
 * helpers that also run the services the screens start are in ScreenServices.
 */
final class PodcastScreens {

    /**
     * The trailing dot lets class and action names be appended directly, e.g. PKG + "Podcast6520".
     */
    static final String PKG = "com.mivorio.dev232445.app294309.";

    private PodcastScreens() {
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static Class<? extends SherlockListActivity> listScreen(final int podcast) throws ClassNotFoundException {
        // Throws ClassNotFoundException when no such class is built, and ClassCastException from
        // asSubclass when it is not a SherlockListActivity.
        return Class.forName(PKG + "Podcast" + podcast).asSubclass(SherlockListActivity.class);
    }

    /** A track array of the podcast: kind is files, titles, descriptions or types. */
    static String[] array(final int podcast, final String kind) {
        // Podcast 6520 with kind "titles" looks up the array Podcast6520_track_titles; an unknown
        // name gives id 0, which getStringArray rejects with Resources.NotFoundException.
        return app().getResources().getStringArray(
                app().getResources().getIdentifier("Podcast" + podcast + "_track_" + kind, "array", app().getPackageName()));
    }

    /** The first entry of the podcast's arrays of that track type (asset, remote, playlist, stream), or -1. */
    static int firstOfType(final int podcast, final String type) {
        // Only the first match counts; indexOf gives -1 when no entry has that type.
        return Arrays.asList(array(podcast, "types")).indexOf(type);
    }

    /** The arrays' titles, a "playlist" entry replaced by the two episodes its list names. */
    static List<String> expectedTitles(final int podcast) {
        final List<String> titles = new ArrayList<String>();
        final String[] types = array(podcast, "types");
        // The same index i reads types and titles, so the two arrays must be in step. A playlist
        // entry adds two titles: types [asset, playlist, remote] give four titles.
        for (int i = 0; i < types.length; i++) {
            if ("playlist".equals(types[i])) {
                titles.add("Extra 1 of podcast " + podcast);
                titles.add("Extra 2 of podcast " + podcast);
            } else {
                titles.add(array(podcast, "titles")[i]);
            }
        }
        return titles;
    }

    static ListView listView(final Activity list) {
        return (ListView) list.findViewById(android.R.id.list);
    }

    /** The view the list's adapter makes for a row. */
    static View row(final Activity list, final int row) {
        final ListView view = listView(list);
        // Passing null as the convert view makes the adapter build a fresh view on every call, so
        // nothing is reused between rows.
        return view.getAdapter().getView(row, null, view);
    }

    /** The titles the list's rows show. */
    static List<String> rowTitles(final Activity list) {
        final List<String> titles = new ArrayList<String>();
        // The count comes from the adapter, so every row is read, not only the rows laid out on
        // screen.
        for (int i = 0; i < listView(list).getAdapter().getCount(); i++) {
            titles.add(text(row(list, i), R.id.title));
        }
        return titles;
    }

    /** The cache state line of a row. */
    static String status(final Activity list, final int row) {
        return text(row(list, row), R.id.status);
    }

    static String text(final View view, final int id) {
        // Fails with a ClassCastException if the id is not a TextView, and with a
        // NullPointerException if the view has no such id; the two overloads below behave the same
        // way.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String text(final Activity screen, final int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String text(final Dialog dialog, final int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The context menu of a row, as a long press on it builds it. */
    static ContextMenuBuilder contextMenu(final Activity list, final int row) {
        final ContextMenuBuilder menu = new ContextMenuBuilder(list);
        // The row is passed as both position and id, and the target view is null, so the screen's
        // handler gets no row view to read.
        list.onCreateContextMenu(menu, listView(list), new AdapterView.AdapterContextMenuInfo(null, row, row));
        return menu;
    }

    /** The context menu of the episode screen's buttons, as a long press on them builds it. */
    static ContextMenuBuilder episodeContextMenu(final Activity episode) {
        final ContextMenuBuilder menu = new ContextMenuBuilder(episode);
        // The play button stands in for the long-pressed view, and no menu info is passed.
        episode.onCreateContextMenu(menu, episode.findViewById(R.id.play), null);
        return menu;
    }

    /** The options menu as the screen makes it and prepares it each time it opens. */
    static Menu optionsMenu(final Activity screen) {
        final Menu menu = new MenuBuilder(screen);
        // Creating alone would leave items as onCreate made them; preparing afterwards applies the
        // visibility the screen sets each time the menu opens.
        screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        screen.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /** Whether the episode screen's options menu, opened now, offers Delete. */
    static boolean offersDelete(final Activity episode) {
        // Throws a NullPointerException if the menu has no delete item at all.
        return optionsMenu(episode).findItem(R.id.delete).isVisible();
    }

    /** The group ids of the menu's entries (the action each stands for), in order. */
    static List<Integer> groups(final Menu menu) {
        final List<Integer> groups = new ArrayList<Integer>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    static List<Integer> groups(final Activity list, final int row) {
        return groups(contextMenu(list, row));
    }

    /** The titles of a row's context menu entries, in order. */
    static List<String> contextMenuTitles(final Activity list, final int row) {
        final List<String> titles = new ArrayList<String>();
        final Menu menu = contextMenu(list, row);
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /** The menu's entry of that group, or null. */
    static MenuItem entry(final Menu menu, final int group) {
        // Only the first entry of that group is returned, even if several share it.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Picks the entry of this group in the row's context menu; the services it starts are not run. */
    static void pick(final Activity list, final int row, final int group) {
        final MenuItem entry = entry(contextMenu(list, row), group);
        // On failure, the message lists the groups the row does offer; the menu is rebuilt to get
        // them.
        assertNotNull("no entry " + group + " for row " + row + " in " + groups(list, row), entry);
        // The handler must report the entry as handled.
        assertTrue(list.onContextItemSelected(entry));
    }

    /** Picks the entry with this title in the row's context menu; the services it starts are not run. */
    static void pickTitled(final Activity list, final int row, final String title) {
        final Menu menu = contextMenu(list, row);
        for (int i = 0; i < menu.size(); i++) {
            // Titles must match exactly, including case.
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                assertTrue(list.onContextItemSelected(menu.getItem(i)));
                return;
            }
        }
        throw new AssertionError(title + " is not offered for row " + row + ": " + contextMenuTitles(list, row));
    }

    /** An entry (group, row) handed to the screen's context menu handler whether or not its menu offers it. */
    static boolean pickHidden(final Activity list, final int row, final int group) {
        // Builds a one-entry menu whose item id is the row and passes no menu info, so the handler
        // can be tried with entries the real menu would leave out. The result is whatever the
        // handler returns.
        return list.onContextItemSelected(new ContextMenuBuilder(list).add(group, row, 0, "hidden"));
    }

    /**
     * The rule of the download entries: which groups a remote episode's row offers in each cache
     * state while it is not in the cache and does not play (11 download and play, 12 download,
     * 13 cancel download, 14 stream, 4 share).
     */
    static List<Integer> remoteEpisodeEntries(final CacheState state) {
        // Example: DOWNLOADING gives cancel download and share, 13 and 4. Every state not named
        // below falls to the default and offers all four entries.
        switch (state) {
            case QUEUED:
                return Arrays.asList(14, 4);
            case DOWNLOADING:
                return Arrays.asList(13, 4);
            case DOWNLOADED:
            case PLAYING:
                return Arrays.asList(4);
            case STREAMING:
                return Arrays.asList(12, 4);
            default:
                return Arrays.asList(11, 12, 14, 4);
        }
    }

    /** How many broadcasts of this kind (PLAYLIST_EXPANDED, PLAYLIST_LOADED …) the podcast's playlist manager sent. */
    static int managerBroadcasts(final int podcast, final String kind) {
        int count = 0;
        // Counts over every broadcast sent so far in the test, without removing any. For podcast
        // 6520 and kind PLAYLIST_LOADED, the action is PKG +
        // "Podcast6520.PlaylistManager.broadcast.PLAYLIST_LOADED".
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if ((PKG + "Podcast" + podcast + ".PlaylistManager.broadcast." + kind).equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    /** The services started and not yet run, each as "class action", taken from the list of started ones. */
    static List<String> startedServices() {
        final List<String> started = new ArrayList<String>();
        // Drains the queue until it gives null, so a second call returns an empty list. Each
        // intent must name a component.
        for (Intent intent = shadowOf(app()).getNextStartedService(); intent != null;
                intent = shadowOf(app()).getNextStartedService()) {
            started.add(intent.getComponent().getShortClassName() + " " + intent.getAction());
        }
        return started;
    }

    /** The next intent a service was started with, past the bind requests Robolectric lists among them. */
    static Intent nextServiceRequest() {
        Intent intent = shadowOf(app()).getNextStartedService();
        // Intents with no action are skipped. The queue must still hold one with an action, or the
        // null at its end makes getAction throw a NullPointerException.
        while (intent.getAction() == null) {
            intent = shadowOf(app()).getNextStartedService();
        }
        return intent;
    }
}
