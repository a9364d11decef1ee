/*
 * Stand-in for the device WebView's service-worker controller, which Robolectric lacks
 * (ServiceWorkerController.getInstance() throws there). It keeps the client that Capacitor hands it;
 * no service worker runs under Robolectric to call it.
 */
package com.melvivio.pos.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class DeviceServiceWorkerController {
    private static Controller instance;

    @Implementation
    protected static ServiceWorkerController getInstance() {
        if (instance == null) instance = new Controller();
        return instance;
    }

    static class Controller extends ServiceWorkerController {
        ServiceWorkerClient client;

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() { throw new UnsupportedOperationException(); }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) { this.client = client; }
    }
}
