/*
 * Serves as a JUnit rule for Robolectric screen tests. The constructor sets the property that
 * makes bindService bind real services, mounts external storage and gives every media source a
 * LENGTH-ms duration. before() can make paused AsyncTasks run inline, then starts PodcastHost, and
 * after() clears the property and stops the host. Each user-action helper performs its action and
 * then calls run(). run() idles the main looper and drains the started-service queue, handing each
 * intent to its service; bound() is how it reaches the live instance of a bound service, and the
 * handed lists record what it dispatched, in order.
 */
package com.mivorio.dev232445.app294309;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockListActivity;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does for the screens' tests what the system does for the app and Robolectric leaves out:
 * bound services are the real ones (robolectric.bindRealServices), and the intents the app
 * starts services with reach them: the bound AudioService and AudioCacheService get them in
 * onStartCommand, the IntentServices (playlist managers, downloader, cache loader and saver,
 * ringtone) in onHandleIntent. The external storage is mounted; every media source plays for
 * LENGTH ms. As a rule of a test class ({@code @Rule}) it runs the stand-in host on its default
 * port around each test. It opens the screens and acts on them as a user would, each time running
 * the services they started (the helpers that only read the screens are in PodcastScreens).
 */
final class ScreenServices extends ExternalResource {

    /**
     * Duration in ms that the media info provider reports for every source, so a prepared
     * MediaPlayer always has a 30000 ms length; the second MediaInfo argument of 0 means no
     * preparation delay.
     */
    static final int LENGTH = 30000;

    /** The actions of the started intents run() took (null for a bind request), in order. */
    final List<String> handedActions = new ArrayList<String>();
    /** The services those intents were for. */
    final List<Class<?>> handedServices = new ArrayList<Class<?>>();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by runningBackgroundTasksAtOnce and read only in before(), so it has to be set when the
     * rule is built, before the test starts.
     */
    private boolean backgroundTasksAtOnce;

    ScreenServices() {
        // Set in the constructor, so it is in place before any screen is built and binds; close()
        // clears it again.
        System.setProperty("robolectric.bindRealServices", "true");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The provider ignores its source argument, so every URL, file or stream gets the same
        // MediaInfo.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
    }

    /** The screens' background tasks (cache sync, track info, file deletion) run where they are started. */
    ScreenServices runningBackgroundTasksAtOnce() {
        // Returns this so the call can be chained onto the constructor inside a test's super(...)
        // call.
        backgroundTasksAtOnce = true;
        return this;
    }

    @Override
    protected void before() throws Throwable {
        if (backgroundTasksAtOnce) {
            // With Runnable::run as the executor, AsyncTask work runs on the calling thread during
            // execute(), so its results are there as soon as the action that started it returns.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        }
        // Started for every test on DEFAULT_PORT; after() stops it.
        PodcastHost.start(PodcastHost.DEFAULT_PORT);
    }

    @Override
    protected void after() {
        // Clears the system property first, then stops the host.
        close();
        PodcastHost.stop();
    }

    /**
     * Called by after() and callable on its own; clearing a property that is not set just returns
     * null.
     */
    void close() {
        System.clearProperty("robolectric.bindRealServices");
    }

    /** The running instance of a bound service (the one the screens are bound to). */
    <T extends Service> T bound(final Class<T> type) {
        // A one-element array lets the anonymous connection hand the service back; it stays null
        // until the looper delivers onServiceConnected.
        final Service[] found = new Service[1];
        app.bindService(new Intent(app, type), new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName name, final IBinder binder) {
                // Every bound service is expected to return a ServiceBinder; any other binder type
                // fails this cast with ClassCastException.
                found[0] = ((ServiceBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(final ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // onServiceConnected is delivered through the main looper, so idling here is what fills
        // found[0]; without it the method would return null.
        idle();
        // type.cast throws if the binder hands back a service of another class, and passes a null
        // found[0] through as null.
        return type.cast(found[0]);
    }

    /** Hands every started intent to its service, until none is left. */
    void run() throws Exception {
        // Idles first so that intents still queued by pending main-looper callbacks are in the
        // started list before it is read.
        idle();
        // getNextStartedService removes the intent it returns, so the loop ends once the queue is
        // empty, including intents that the handled services start in turn.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            // Every started intent is expected to name an explicit component; for an implicit
            // intent getComponent() would return null here.
            final Class<?> type = Class.forName(intent.getComponent().getClassName());
            handedActions.add(intent.getAction());
            handedServices.add(type);
            // An IntentService is built fresh for each intent and onHandleIntent is called
            // directly on this thread, so its work is done when the call returns.
            if (IntentService.class.isAssignableFrom(type)) {
                final IntentService service = (IntentService) Robolectric
                        .buildService(type.asSubclass(IntentService.class), intent).create().get();
                // onHandleIntent is protected, so it is looked up on IntentService and made
                // accessible; invoking the base declaration still dispatches to the subclass
                // override.
                final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                // An exception thrown inside onHandleIntent arrives wrapped in
                // InvocationTargetException and ends run().
                handle.invoke(service, intent);
            } else if (intent.getAction() != null) {
                // Robolectric lists the intents of bindService among the started ones too; the
                // bound services are bound without an action (or with START, which they ignore).
                bound(type.asSubclass(Service.class)).onStartCommand(intent, 0, 1);
            }
            // Idles after each intent so the broadcasts and callbacks it triggered run, and any
            // services they start join the queue this loop is draining.
            idle();
        }
    }

    /** Runs the services until done holds (work on another thread may take a while), and asserts it. */
    void waitFor(final BooleanSupplier done) throws Exception {
        // Up to 500 rounds of a 10 ms sleep plus run(), at least about five seconds in all,
        // stopping early once done holds; sleeping lets work on other threads progress between
        // rounds.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            run();
        }
        // Checked once more after the loop, so a condition still false after 500 rounds fails the
        // test.
        assertTrue(done.getAsBoolean());
    }

    /** Starts a screen as the launcher would (intent null) or with the intent, then runs the services it started. */
    <T extends Activity> ActivityController<T> start(final Class<T> screen, final Intent intent) throws Exception {
        // setup() takes the screen through create, start, postCreate, resume and visible; run()
        // then hands over the services the screen started in those steps.
        final ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        run();
        return controller;
    }

    <T extends Activity> ActivityController<T> start(final Class<T> screen) throws Exception {
        // Passes a null intent, the launcher case of the two-argument form.
        return start(screen, null);
    }

    /** The list screen of a podcast, as the launcher starts it. */
    ActivityController<? extends SherlockListActivity> startList(final int podcast) throws Exception {
        // PodcastScreens maps the podcast number to its list screen class.
        return start(PodcastScreens.listScreen(podcast));
    }

    SherlockListActivity openList(final int podcast) throws Exception {
        return startList(podcast).get();
    }

    /** The episode screen (the list's own) as a tap on the list's row opens it. */
    ActivityController<? extends SherlockActivity> startEpisode(final Activity list, final int row) throws Exception {
        // The click goes through the ListView's shadow, so the list's own item-click handler sees
        // it as a tap on that row.
        shadowOf(PodcastScreens.listView(list)).performItemClick(row);
        // The tap only records the started activity and does not create it; it is read here and
        // started with its own intent, so extras such as the track index reach the episode screen.
        final Intent intent = shadowOf(list).getNextStartedActivity();
        // Asserts the naming rule the lookup below relies on: the episode class name is the list
        // class name plus _Episode.
        assertEquals(list.getClass().getName() + "_Episode", intent.getComponent().getClassName());
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(SherlockActivity.class), intent);
    }

    SherlockActivity openEpisode(final Activity list, final int row) throws Exception {
        return startEpisode(list, row).get();
    }

    /** Picks the entry of this group in the row's context menu, then runs the services it started. */
    void select(final Activity list, final int row, final int group) throws Exception {
        // pick only triggers the menu handler; run() then hands over whatever service intents the
        // handler started.
        PodcastScreens.pick(list, row, group);
        run();
    }

    /** Picks the entry with this title in the row's context menu, then runs the services it started. */
    void selectTitled(final Activity list, final int row, final String title) throws Exception {
        // As in select, run() hands over the intents the picked entry started.
        PodcastScreens.pickTitled(list, row, title);
        run();
    }

    void selectTitled(final Activity list, final int row, final int titleId) throws Exception {
        // Resolves the string resource through the list screen, so the title matches the text the
        // screen's menu uses.
        selectTitled(list, row, list.getString(titleId));
    }

    /** Taps the screen's view with this id (performClick), then runs the services it started. */
    void tap(final Activity screen, final int id) throws Exception {
        // findViewById returns null for an id that is not in the screen's layout, which ends in a
        // NullPointerException here.
        screen.findViewById(id).performClick();
        run();
    }

    /** An item of the screen's options menu, then runs the services it started. */
    void clickMenuItem(final Activity screen, final int id) throws Exception {
        // Unlike calling shadowOf(screen).clickMenuItem directly, this also runs the services the
        // item started.
        shadowOf(screen).clickMenuItem(id);
        run();
    }

    /**
     * The track info dialog of a row: entry 6 of the screen's context menu handler (the menus do
     * not offer it), once the services have run.
     */
    Dialog trackInfo(final Activity list, final int row) throws Exception {
        // pickHidden's result is asserted, so a handler that does not take entry 6 fails here
        // instead of returning an unrelated or null dialog.
        assertTrue(PodcastScreens.pickHidden(list, row, 6));
        run();
        // getLatestDialog is not tied to this screen: it is whichever dialog was shown last, or
        // null if none was.
        return ShadowDialog.getLatestDialog();
    }

    /** Lets the main looper's clock run on, then runs the services started meanwhile. */
    void elapseAndRun(final long millis) throws Exception {
        // Moves the clock first so delayed work and timers fire, then run() hands over the intents
        // they started.
        elapse(millis);
        run();
    }

    static void idle() {
        // Runs every task that is due now on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void elapse(final long millis) {
        // Moves the main looper's clock forward by millis and runs the tasks due in that span,
        // e.g. elapse(3000) runs anything posted with a delay of up to 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
