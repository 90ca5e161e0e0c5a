package com.mivorio.dev232445.app294309;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.time.Duration;

/**
 * Does for the screens' tests what the system does for the app and Robolectric leaves out:
 * bound services are the real ones (robolectric.bindRealServices), and the intents the app
 * starts services with reach them: the bound AudioService and AudioCacheService get them in
 * onStartCommand, the IntentServices (playlist managers, downloader, cache loader and saver,
 * ringtone) in onHandleIntent. The external storage is mounted; every media source plays for
 * LENGTH ms.
 */
final class ScreenServices {

    static final int LENGTH = 30000;

    private final Application app = RuntimeEnvironment.getApplication();

    ScreenServices() {
        System.setProperty("robolectric.bindRealServices", "true");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
    }

    void close() {
        System.clearProperty("robolectric.bindRealServices");
    }

    /** The running instance of a bound service (the one the screens are bound to). */
    <T extends Service> T bound(final Class<T> type) {
        final Service[] found = new Service[1];
        app.bindService(new Intent(app, type), new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName name, final IBinder binder) {
                found[0] = ((ServiceBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(final ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        idle();
        return type.cast(found[0]);
    }

    /** Hands every started intent to its service, until none is left. */
    void run() throws Exception {
        idle();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            final Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                final IntentService service = (IntentService) Robolectric
                        .buildService(type.asSubclass(IntentService.class), intent).create().get();
                final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else if (intent.getAction() != null) {
                // Robolectric lists the intents of bindService among the started ones too; the
                // bound services are bound without an action (or with START, which they ignore).
                bound(type.asSubclass(Service.class)).onStartCommand(intent, 0, 1);
            }
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void elapse(final long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
