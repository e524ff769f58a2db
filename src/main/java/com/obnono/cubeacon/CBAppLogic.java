/*
 * Builds the Foreground listener that moves the Cubeacon scanner between two modes as the app's
 * activities start and stop. In the foreground it scans both regions at the foreground scan
 * period. In the background it only monitors, and Cubeacon picks the background period because the
 * ranging region is null.
 */
package com.obnono.cubeacon;

import android.app.Application;
import android.content.Context;

class CBAppLogic {

    /**
     * Sets Foreground going for the application and returns the listener that runs the beacon
     * service: in the foreground it ranges and monitors at the foreground scan period, in the
     * background it only monitors, at the background scan period. The listener reads the CBApp
     * instance when it fires, since it is created while that instance is being built.
     */
    static Foreground.Listener initBackgroundOrForegroundChecker(Context context) {
        // The returned listener is not registered here; it fires only once a caller adds it to the
        // Foreground instance.
        Foreground.init((Application) context.getApplicationContext());
        return new Foreground.Listener() {
            @Override
            public void onBecameForeground() {
                CBApp app = CBApp.getInstance();
                // Only where CBApp.startService connects: a device with Bluetooth LE, turned on.
                if (app.cubeacon.hasBluetoothLE() && app.cubeacon.isBluetoothEnabled()) {
                    CBAppLogger.i("App in foreground: ranging and monitoring");
                    app.cubeacon.startScan(app.regionRanging, app.regionMonitoring);
                }
            }

            @Override
            public void onBecameBackground() {
                CBApp app = CBApp.getInstance();
                // Only a connected service goes on monitoring; a background app connects nothing.
                if (app.cubeacon.isConnectedToService()) {
                    CBAppLogger.i("App in background: monitoring only");
                    app.cubeacon.startScan(null, app.regionMonitoring);
                }
            }
        };
    }
}
