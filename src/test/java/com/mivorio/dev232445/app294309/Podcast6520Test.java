package com.mivorio.dev232445.app294309;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The jobs of podcast 6520's screens, run as the program joins them: the list screen and the
 * episode screen over the real services, with the stand-in host on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast6520Test {

    private ScreenServices services;

    @Before
    public void setUp() throws Exception {
        PodcastHost.start(PodcastHost.DEFAULT_PORT);
        services = new ScreenServices();
    }

    @After
    public void tearDown() {
        services.close();
        PodcastHost.stop();
    }

    private Podcast6520 openList() throws Exception {
        final ActivityController<Podcast6520> controller = Robolectric.buildActivity(Podcast6520.class).setup();
        services.run();
        return controller.get();
    }

    private static String rowTitle(final Podcast6520 screen, final int row) {
        final ListView list = screen.getListView();
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void listOpensWithTitleAndExpandedEpisodes() throws Exception {
        final Podcast6520 screen = openList();
        assertEquals("Podcast 6520", screen.getSupportActionBar().getTitle());
        final ListAdapter adapter = screen.getListAdapter();
        assertNotNull(adapter);
        for (int row = 0; row < adapter.getCount(); row++) {
            System.out.println(row + ": " + rowTitle(screen, row));
        }
        assertTrue(adapter.getCount() > 3);
    }
}
