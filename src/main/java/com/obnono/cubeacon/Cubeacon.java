/*
 * Runs a repeating scan cycle on the main thread's Handler. startOfScanPeriod starts the LE scan
 * and schedules endOfScanPeriod. endOfScanPeriod drains the readings gathered by the scan
 * callback, reports the ranging region's beacons sorted by distance and updates the monitored
 * regions. It then reschedules either itself or, after a pause, startOfScanPeriod. startScan and
 * disconnect cancel both runnables first, so only one chain is ever pending. Whether a ranging
 * region is set decides both the mode and which pair of period settings applies.
 */
package com.obnono.cubeacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The beacon scanner: an LE scan on the default Bluetooth adapter. Each scan period, on the main
 * thread, the iBeacons heard in it go to the ranging listener, nearest first, and the monitored
 * regions are entered or exited.
 */
class Cubeacon {

    interface RangingListener {
        void onBeaconsDiscovered(CBRegion region, List<Beacon> beacons);
    }

    interface MonitoringListener {
        void onEnteredRegion(CBBeacon beacon);

        void onExitedRegion(CBBeacon beacon, long timeInterval);
    }

    private final Context context;
    private final BluetoothAdapter adapter;
    /**
     * Both runnables are posted to the main looper, so the listeners are called on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The latest reading of each beacon heard in the current scan period.
     */
    private final Map<String, Beacon> readings = new LinkedHashMap<>();
    /**
     * Defaults: a 1000 ms foreground period and a 10000 ms background period. A gap of 0 ms
     * between periods means the LE scan never stops between them.
     */
    private long foregroundScanPeriod = TimeUnit.SECONDS.toMillis(1);
    private long foregroundBetweenScanPeriod = 0;
    private long backgroundScanPeriod = TimeUnit.SECONDS.toMillis(10);
    private long backgroundBetweenScanPeriod = 0;
    private RangingListener rangingListener;
    private MonitoringListener monitoringListener;
    private CBRegion rangingRegion = null;
    private List<CBRegion> monitoringRegions = new ArrayList<>();
    private boolean connected = false;

    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Beacon beacon = Beacon.fromScanRecord(scanRecord, rssi);
            if (beacon != null) {
                synchronized (readings) {
                    // A later reading of the same uuid-major-minor in one period replaces the
                    // earlier one, and the LinkedHashMap keeps first-heard order. The lock is
                    // shared with the main-thread drain and with disconnect.
                    readings.put(beacon.toString(), beacon);
                }
            }
        }
    };

    private final Runnable endOfScanPeriod = new Runnable() {
        @Override
        public void run() {
            List<Beacon> heard;
            synchronized (readings) {
                // Copying and clearing under the lock starts the next period empty; the listeners
                // then run without holding the lock.
                heard = new ArrayList<>(readings.values());
                readings.clear();
            }
            // With a non-null ranging region, setRangingListener must have been called first, or
            // this call throws NullPointerException.
            if (rangingRegion != null) {
                rangingListener.onBeaconsDiscovered(rangingRegion, nearestFirst(rangingRegion, heard));
            }
            // Monitoring sees every beacon heard, not only those in the ranging region.
            updateMonitoring(heard);
            long between = rangingRegion != null ? foregroundBetweenScanPeriod : backgroundBetweenScanPeriod;
            // With a pause, the scan stops and restarts once the pause is over. Without one, the
            // scan runs on and only the end of the period is posted again. For example, a 1000 ms
            // period with 500 ms between repeats every 1500 ms and listens for 1000 of them.
            if (between > 0) {
                adapter.stopLeScan(leScanCallback);
                handler.postDelayed(startOfScanPeriod, between);
            } else {
                handler.postDelayed(this, scanPeriod());
            }
        }
    };

    private final Runnable startOfScanPeriod = new Runnable() {
        @Override
        public void run() {
            adapter.startLeScan(leScanCallback);
            // The period length is chosen when a period starts and the pause length when it ends,
            // each from the ranging region set at that moment.
            handler.postDelayed(endOfScanPeriod, scanPeriod());
        }
    };

    Cubeacon(Context context) {
        this.context = context;
        this.adapter = BluetoothAdapter.getDefaultAdapter();
    }

    boolean hasBluetoothLE() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    boolean isBluetoothEnabled() {
        return adapter.isEnabled();
    }

    void setForegroundScanPeriod(long scanPeriodMillis, long betweenScanPeriodMillis) {
        foregroundScanPeriod = scanPeriodMillis;
        foregroundBetweenScanPeriod = betweenScanPeriodMillis;
    }

    void setBackgroundScanPeriod(long scanPeriodMillis, long betweenScanPeriodMillis) {
        backgroundScanPeriod = scanPeriodMillis;
        backgroundBetweenScanPeriod = betweenScanPeriodMillis;
    }

    void setRangingListener(RangingListener listener) {
        rangingListener = listener;
    }

    void setMonitoringListener(MonitoringListener listener) {
        monitoringListener = listener;
    }

    boolean isConnectedToService() {
        return connected;
    }

    /**
     * Connects, or goes on scanning with new regions: ranging the region and monitoring the
     * regions at the foreground scan period, or with a null ranging region only monitoring, at
     * the background scan period. The scan period starts anew.
     */
    void startScan(CBRegion rangingRegion, List<CBRegion> monitoringRegions) {
        this.rangingRegion = rangingRegion;
        this.monitoringRegions = monitoringRegions;
        handler.removeCallbacks(endOfScanPeriod);
        handler.removeCallbacks(startOfScanPeriod);
        // The LE scan restarts too, since it may be stopped between two scan periods.
        adapter.stopLeScan(leScanCallback);
        connected = true;
        // Readings heard before the restart are kept and count in the new first period, which
        // starts at once on this thread.
        startOfScanPeriod.run();
    }

    void disconnect() {
        connected = false;
        handler.removeCallbacks(endOfScanPeriod);
        handler.removeCallbacks(startOfScanPeriod);
        adapter.stopLeScan(leScanCallback);
        synchronized (readings) {
            // Cleared so that a later startScan doesn't report beacons heard before the
            // disconnect.
            readings.clear();
        }
    }

    private long scanPeriod() {
        return rangingRegion != null ? foregroundScanPeriod : backgroundScanPeriod;
    }

    private static List<Beacon> nearestFirst(CBRegion region, List<Beacon> heard) {
        List<Beacon> inRegion = new ArrayList<>();
        for (Beacon beacon : heard) {
            if (region.matches(beacon)) {
                inRegion.add(beacon);
            }
        }
        // Collections.sort is stable, so beacons at equal distance keep their first-heard order.
        // With measured power -59, RSSI -50 sorts before -61: 0.35 m against 1.26 m.
        Collections.sort(inRegion, new Comparator<Beacon>() {
            @Override
            public int compare(Beacon first, Beacon second) {
                return Double.compare(distance(first), distance(second));
            }
        });
        return inRegion;
    }

    /**
     * An unknown distance sorts after every known one.
     */
    private static double distance(Beacon beacon) {
        double accuracy = Utility.computeAccuracy(beacon);
        return accuracy < 0 ? Double.MAX_VALUE : accuracy;
    }

    /**
     * A stored beacon's first reading enters its region; once it has been silent for
     * BEACON_INTERVAL_DETECTED seconds it exits, with the milliseconds it was in range. A region
     * listed twice shares its beacon's state and fires once.
     */
    private void updateMonitoring(List<Beacon> heard) {
        long now = SystemClock.elapsedRealtime();
        for (CBRegion region : monitoringRegions) {
            // A region is handled only if it has a BeaconDetected entry under its identifier and a
            // stored CBBeacon under its uuid-major-minor key. A null major or minor formats as the
            // text null here, so a wildcard region finds a beacon only if one is stored under that
            // key.
            BeaconDetected detected = CBApp.detectedBeacon.get(region.identifier);
            CBBeacon beacon = CBApp.beaconMaps.get(String.format("%s-%d-%d", region.proximityUUID, region.major, region.minor));
            if (detected == null || beacon == null) {
                continue;
            }
            boolean inRange = false;
            for (Beacon reading : heard) {
                // Any reading that matches the region counts, so two beacons in one region keep it
                // entered together.
                inRange |= region.matches(reading);
            }
            if (inRange) {
                if (detected.enteredAt == 0) {
                    detected.enteredAt = now;
                    monitoringListener.onEnteredRegion(beacon);
                }
                detected.lastSeenAt = now;
            } else if (detected.enteredAt != 0
                    && now - detected.lastSeenAt >= TimeUnit.SECONDS.toMillis(CBConstant.BEACON_INTERVAL_DETECTED)) {
                long timeInterval = detected.lastSeenAt - detected.enteredAt;
                // Going back to 0 lets the next reading enter again and fire onEnteredRegion anew.
                detected.enteredAt = 0;
                monitoringListener.onExitedRegion(beacon, timeInterval);
            }
        }
    }
}
