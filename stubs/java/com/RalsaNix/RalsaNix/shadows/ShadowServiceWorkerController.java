/*
 * Settings come back null and any client is dropped, unlike Android, which returns settings and
 * keeps the client.
 */
package com.RalsaNix.RalsaNix.shadows;

// Stand-in: Robolectric has no WebView provider, so ServiceWorkerController.getInstance() throws there.
// This shadow hands back a controller that accepts the client Cordova's SystemWebViewClient sets.

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
            }
        };
    }
}
