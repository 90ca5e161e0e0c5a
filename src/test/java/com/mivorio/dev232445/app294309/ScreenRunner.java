/*
 * Takes the podcast number from a system property, finds the matching activity among the
 * manifest's launcher activities, and prints a message and returns if it is not declared or not
 * built. It then starts the activity through the ScreenServices rule and prints the action bar
 * title and each row's title.
 */
package com.mivorio.dev232445.app294309;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts one podcast screen under Robolectric, as the launcher would, with the stand-in host
 * running (ScreenServices), and prints what it shows: its title and its rows. Not part of the
 * test suite:
 * mvn -B test -Dtest=ScreenRunner -Dpodcast=6520 -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenRunner {

    /**
     * Because it is a rule, ScreenServices wraps the run, and the screen must be started through
     * it so its services are handled.
     */
    @Rule
    public final ScreenServices services = new ScreenServices();

    @Test
    public void run() throws Exception {
        // With no -Dpodcast, Podcast6520 is run.
        final String name = getClass().getPackage().getName() + ".Podcast" + System.getProperty("podcast", "6520");
        Class<? extends Activity> screen = null;
        final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // A screen that exists as a class but is not declared as a launcher activity is never
        // found here.
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.equals(name)) {
                try {
                    screen = Class.forName(name).asSubclass(Activity.class);
                } catch (ClassNotFoundException e) {
                    System.out.println(name + " is in the manifest but not in the build yet.");
                    return;
                }
            }
        }
        if (screen == null) {
            System.out.println(name + " is not a launcher activity of the manifest.");
            return;
        }
        final Activity activity = services.start(screen).get();
        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The cast throws a ClassCastException if the launched screen is not a
        // SherlockListActivity.
        System.out.println("Screen: " + ((SherlockListActivity) activity).getSupportActionBar().getTitle());
        // A screen without a list, or a list without an adapter, prints its title and no rows.
        final ListAdapter adapter = list != null ? list.getAdapter() : null;
        for (int row = 0; adapter != null && row < adapter.getCount(); row++) {
            final TextView title = (TextView) adapter.getView(row, null, list).findViewById(R.id.title);
            // Rows are numbered from 1. A row view with no title view falls back to the adapter's
            // item, printed as text.
            System.out.println("  " + (row + 1) + ". " + (title != null ? title.getText() : adapter.getItem(row)));
        }
    }
}
