/*
 * Estimates a beacon's distance for Cubeacon's sort. Example: measured power -59 and RSSI -79 give
 * 10^((-59+79)/20) = 10 m.
 */
package com.obnono.cubeacon;

class Utility {

    /**
     * Distance in metres by the log-distance path loss model (exponent 2): 1 m where the RSSI
     * equals the measured power, ten times as far for every 20 dB weaker. -1 (unknown) for an
     * RSSI of 0.
     */
    static double computeAccuracy(Beacon beacon) {
        if (beacon.getRssi() == 0) {
            return -1.0;
        }
        return Math.pow(10.0, (beacon.getMeasuredPower() - beacon.getRssi()) / 20.0);
    }
}
