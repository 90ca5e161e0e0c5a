/*
 * Keeps the service given at construction and returns it unchanged; clients cast the result to the
 * concrete type, as the cache connection does.
 */
package com.mivorio.dev232445.app294309;

import android.app.Service;
import android.os.Binder;

/**
 * The binder a local service returns from onBind: it hands the bound client the service itself.
 */
public class ServiceBinder extends Binder {

    private final Service service;

    public ServiceBinder(final Service service) {
        super();
        this.service = service;
    }

    public Service getService() {
        return service;
    }
}
