/*
 * Checks the share action of PodcastPreferences' episode options menu against two fake share
 * targets registered for a plain-text send intent. Each test inflates the menu to get a fresh
 * ShareActionProvider tied to its own history file, so no test sees another's choices. Menus are
 * built by asking the provider to fill a new submenu. History files are written and read off the
 * main thread, so the tests poll the file or the menu order while idling the main looper, which
 * runs whatever that work posts back.
 */
package com.mivorio.dev232445.app294309;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuItemImpl;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.SubMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The share action of the screens' options menus: the ShareActionProvider that the menu
 * inflates lists the targets for a text intent, shares with the one picked and keeps the
 * choice in its history file, which ranks the targets.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareActionProviderTest {

    /**
     * Created anew before each test; its files directory holds the history files.
     */
    private PodcastPreferences screen;
    private Intent text;

    @Before
    public void setUp() {
        screen = Robolectric.setupActivity(PodcastPreferences.class);
        text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Listening to");
        // Mail is registered before Chat, which is the order the targets show while no history
        // ranks them.
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(text, target("org.mail", "Mail"));
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(text, target("org.chat", "Chat"));
    }

    private static ResolveInfo target(final String pkg, final String label) {
        final ResolveInfo info = new ResolveInfo();
        info.nonLocalizedLabel = label;
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Send";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = pkg;
        return info;
    }

    /**
     * Each call inflates a new menu and returns a new provider instance reading the named history
     * file.
     */
    private ShareActionProvider provider(final String historyFile) {
        final MenuBuilder menu = new MenuBuilder(screen);
        new MenuInflater(screen).inflate(R.menu.podcast_episode_options_menu, menu);
        final ShareActionProvider provider = (ShareActionProvider) menu.findItem(R.id.share).getActionProvider();
        provider.setHistoryFileName(historyFile);
        provider.setIntent(text);
        return provider;
    }

    private SubMenu shareMenu(final ShareActionProvider provider) {
        // A new submenu per call, so entries from an earlier call never pile up.
        final SubMenu sub = new MenuBuilder(screen).addSubMenu("share");
        provider.onPrepareSubMenu(sub);
        return sub;
    }

    /** Waits for the history thread, then runs what it handed to the main thread. */
    private static String awaitFile(final File file, final String content) throws Exception {
        // Up to 250 rounds of 20 ms, about five seconds; each round idles the main looper first,
        // so work posted back from the history thread runs before the file is checked.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (file.exists()) {
                final String s = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                if (s.contains(content)) {
                    return s;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError(file + " never held " + content);
    }

    /** The share menu lists the targets; picking one shares the text with it and records it. */
    @Test
    public void pickedTargetIsSharedAndRecorded() throws Exception {
        final SubMenu sub = shareMenu(provider("share_history_pick.xml"));
        assertEquals(2, sub.size());
        assertEquals("Mail", sub.getItem(0).getTitle().toString());
        assertEquals("Chat", sub.getItem(1).getTitle().toString());

        // Index 1 is Chat; invoke returns true once the item is handled.
        assertTrue(((MenuItemImpl) sub.getItem(1)).invoke());
        final Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals("org.chat.Send", shared.getComponent().getClassName());
        assertEquals("Listening to", shared.getStringExtra(Intent.EXTRA_TEXT));

        // A record names its target as package/class, here org.chat/org.chat.Send.
        final String history = awaitFile(new File(screen.getFilesDir(), "share_history_pick.xml"), "org.chat/org.chat.Send");
        assertTrue(history.contains("<historical-records>"));
        // A new provider reading the same file now puts Chat ahead of Mail.
        assertEquals("the last choice ranks first", "Chat", shareMenu(provider("share_history_pick.xml")).getItem(0).getTitle().toString());
    }

    /** A history file written before is read back and ranks its target first. */
    @Test
    public void historyFileRanksTheTargets() throws Exception {
        final File file = new File(screen.getFilesDir(), "share_history_read.xml");
        // Written before the provider is created, so the file exists when the provider loads it.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><historical-records>"
                    + "<historical-record activity=\"org.chat/org.chat.Send\" time=\"1\" weight=\"1.0\" />"
                    + "</historical-records>").getBytes(StandardCharsets.UTF_8));
        }
        final ShareActionProvider provider = provider("share_history_read.xml");
        // Polls until Chat leads or about five seconds pass, since the file is read off the main
        // thread.
        for (int i = 0; i < 250 && !"Chat".equals(shareMenu(provider).getItem(0).getTitle().toString()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Chat", shareMenu(provider).getItem(0).getTitle().toString());
    }

    /** The action view in the bar shows the top target as its button; pressing it shares. */
    @Test
    public void actionViewSharesWithTheTopTarget() throws Exception {
        final ActivityChooserView view = (ActivityChooserView) provider("share_history_view.xml").onCreateActionView();
        // With an empty history Mail is the top target, so the button offers it.
        assertEquals(View.VISIBLE, view.defaultActivityButton.getVisibility());
        assertEquals("Share with Mail", view.defaultActivityButton.getContentDescription().toString());

        assertTrue(view.defaultActivityButton.performClick());
        assertEquals("org.mail.Send", shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Waits for the record so the write ends within this test.
        awaitFile(new File(screen.getFilesDir(), "share_history_view.xml"), "org.mail/org.mail.Send");
    }
}
