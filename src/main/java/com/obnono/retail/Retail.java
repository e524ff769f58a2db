package com.obnono.retail;

import android.app.Application;

import com.obnono.cubeacon.CBApp;

/**
 * Runs before any activity, so CBApp is set up before MainActivity gets beacon callbacks.
 */
public class Retail extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialize the SDK and enable its debug logging
        CBApp.setup(this);
        CBApp.enableDebugLogging();
    }
}
