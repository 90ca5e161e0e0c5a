/*
 * Binding callback that keeps the audio service's cache-service reference and bound flag in step:
 * both are set on connect and cleared on disconnect.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection implements ServiceConnection {

    final AudioService service;

    AudioServiceConnection(final AudioService serviceIn) {
        super();
        service = serviceIn;
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder binder) {
        // The binder is cast to ServiceBinder, so this connection only suits a service returning
        // that binder type.
        service.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        service.cacheServiceBound = true;
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        service.cacheServiceBound = false;
        service.cacheService = null;
    }
}
