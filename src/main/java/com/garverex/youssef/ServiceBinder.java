/*
 * Binder that gives a bound client the Service object itself, so the client can call the service
 * directly.
 */
package com.garverex.youssef;

import android.app.Service;
import android.os.Binder;

// Services run in the app's own process, so a bound client can take the instance itself.
final class ServiceBinder extends Binder {
    private final Service service;

    ServiceBinder(Service service) {
        this.service = service;
    }

    Service getService() {
        return service;
    }
}
