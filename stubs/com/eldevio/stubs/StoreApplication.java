/*
 * Stand-in for the device's side of the app: the Application Robolectric creates for every test,
 * which first starts the store stand-in (StoreServer) so that ApiClient.SITE points at it.
 */
package com.eldevio.stubs;

import android.app.Application;

import java.io.IOException;

public class StoreApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            StoreServer.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
