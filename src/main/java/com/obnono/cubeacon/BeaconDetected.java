/*
 * Per-region entry and last-heard times that Cubeacon.updateMonitoring reads and writes each scan
 * period.
 */
package com.obnono.cubeacon;

/**
 * Monitoring state of one stored beacon: when it entered and when it was last heard, in elapsed
 * realtime milliseconds. enteredAt is 0 while the beacon is out of range.
 */
class BeaconDetected {
    long enteredAt = 0;
    long lastSeenAt = 0;
}
