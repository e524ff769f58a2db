/*
 * Holds the process-wide beacon state and connects the scanner's callbacks to a single
 * BeaconListener. setup builds the instance, which owns the scanner, its monitoring regions and
 * the catch-all ranging region. setBeaconListener then runs scanBeacons, which loads the stored
 * beacon JSON into lookup maps and installs the ranging and monitoring listeners. Ranging keeps
 * track of the nearest known beacon and reports changes, range and proximity zone. startService,
 * onActivityResult and connectService then decide whether to signal foreground or background to
 * the listener. Most statics are reset or replaced on each scan, and the static fields are shared
 * by every caller.
 */
package com.obnono.cubeacon;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class CBApp {

    /**
     * Created once in the constructor and used by the start, scan and destroy methods.
     */
    final Cubeacon cubeacon;
    final ArrayList<CBRegion> regionMonitoring;
    final CBRegion regionRanging;
    private static CBApp app = null;
    /**
     * beacons, beaconMaps and detectedBeacon are rebuilt from scratch on each scanBeacons call.
     */
    static ArrayList<CBBeacon> beacons;
    /**
     * Keyed by CBBeacon.toString(), "uuid-major-minor", the same format the ranging callback
     * builds from a sighted Beacon, so a sighting can be matched to a stored beacon.
     */
    static HashMap<String, CBBeacon> beaconMaps;
    static HashMap<String, BeaconDetected> detectedBeacon;
    static Context context = null;
    static Activity activity;
    static Foreground.Listener listener = null;
    static CBConstant.BeaconListener beaconListener = null;
    /**
     * The last beacon reported through onChange, or null before the first sighting and after an
     * empty scan.
     */
    private CBBeacon nearestBeacon = null;
    static String lastMessageError = "";
    static boolean ENABLE_DOWNLOAD_IMAGE = false;

    /**
     * Returns null until setup has run, and most static methods here dereference it.
     */
    static CBApp getInstance() {
        return app;
    }

    /**
     * Returns null until setup has run, even though context is a static field.
     */
    public static Context getAppContext() {
        return app == null ? null : CBApp.context;
    }

    /**
     * Each call replaces the instance, including its scanner and regions.
     */
    public static synchronized void setup(Context appContext) {

        app = new CBApp(appContext);
    }

    public static void enableDebugLogging() {
        CBAppLogger.enableDebugLogging(true);
    }

    public static String getSDKVersion() {
        return "1.3.2";
    }

    public static void refreshBeaconInBackground(Context context, CBConstant.RefreshCallback callback) {
        refreshBeaconInBackground(callback);
    }

    static void refreshBeaconInBackground(CBConstant.RefreshCallback callback) {
        new CBRefreshBeacons(callback).execute();
    }

    /**
     * The context is cast to Activity, so a plain Context that is not an Activity throws
     * ClassCastException.
     */
    static void setBeaconListener(Context context, CBConstant.BeaconListener listener) {
        activity = (Activity) context;
        CBApp.beaconListener = Preconditions.checkNotNull(listener, "Beacon listener cannot be null");
        CBAppLogger.i("Set beacon listener");
        if (CBApp.beaconListener != null) {
            scanBeacons();
        }
    }

    /**
     * With an empty store this starts a background refresh whose callback runs scanBeacons again
     * on success. Meanwhile this call goes on with no beacons, so no monitoring regions are set
     * until the refresh finishes.
     */
    static void scanBeacons() {
        ArrayList<String> listBeacons = CBPreferenceManager.getBeaconList();
        CBBeacon cbBeacon;
        beacons = new ArrayList<>();
        beaconMaps = new HashMap<>();
        detectedBeacon = new HashMap<>();
        for (String strBeacon : listBeacons) {
            CBAppLogger.d("List of beacon: " + strBeacon);
            // An entry that is not valid JSON is logged and skipped, and the other entries still
            // load.
            try {
                JSONObject jsonBeacon = new JSONObject(strBeacon);
                cbBeacon = new CBBeacon(jsonBeacon);
                BeaconDetected bd = new BeaconDetected();
                beacons.add(cbBeacon);
                beaconMaps.put(cbBeacon.toString(), cbBeacon);
                // Keyed by the beacon's id field, not by the uuid-major-minor key used in
                // beaconMaps.
                detectedBeacon.put(cbBeacon.cbId, bd);
            } catch (JSONException err) {
                CBAppLogger.e(err.getMessage());
            }
        }
        if (beacons.isEmpty()) {
            CBConstant.RefreshCallback callback = new CBConstant.RefreshCallback() {
                @Override
                public void onRefreshCompleted(Exception err) {
                    if (err == null) {
                        scanBeacons();
                    } else {
                        CBAppLogger.e("Download data failed, error message: " + err.getMessage());
                    }

                }
            };
            refreshBeaconInBackground(callback);
        }
        // One region per stored beacon, replacing those of an earlier call.
        CBApp.getInstance().regionMonitoring.clear();
        for (CBBeacon beacon : beacons) {
            CBApp.getInstance().regionMonitoring.add(new CBRegion(beacon.getBeaconID(), beacon.getProximityUUID(), beacon.getMajor(), beacon.getMinor()));
        }
        rangingRegion();
        monitoringRegion();
    }

    private static void rangingRegion() {
        // Ranging scans for one second with no pause between scans.
        getInstance().cubeacon.setForegroundScanPeriod(TimeUnit.SECONDS.toMillis(1), 0);
        getInstance().cubeacon.setRangingListener(new Cubeacon.RangingListener() {
            @Override
            public void onBeaconsDiscovered(CBRegion region, List<Beacon> beacons) {
                CBBeacon oldBeacon;
                if (beacons.size() > 0) {
                    Beacon topBeacon = beacons.get(0);
                    String beaconDesc = String.format("%s-%d-%d", topBeacon.getProximityUUID(), topBeacon.getMajor(), topBeacon.getMinor());
                    CBBeacon currentBeacon = beaconMaps.get(beaconDesc);
                    if (currentBeacon != null) {
                        // An RSSI of 0 gives no range, so the listener gets a null range and the
                        // nearest beacon stays as it was.
                        if (topBeacon.getRssi() == 0) {
                            beaconListener.onUpdateRange(null);
                            return;
                        }
                        // This is set before the comparison below, so when the nearest entry is
                        // this same CBBeacon the comparison sees the same Beacon object and only
                        // the range is updated.
                        currentBeacon.clBeacon = topBeacon;
                        // On the first sighting, or the first after an empty scan, the old beacon
                        // passed to onChange is null.
                        if (getInstance().nearestBeacon == null) {
                            beaconListener.onChange(null, currentBeacon);
                            updateRange(currentBeacon);
                            getInstance().nearestBeacon = currentBeacon;
                            String changeEvent = String.format("old:NaN, current:%s, path:none->%s, agent:%s", currentBeacon.getBeaconID(), currentBeacon.getName(), CBConstant._OSAgent);
                            CBAppLogger.d(changeEvent);

                        } else {
                            if (topBeacon.equals(getInstance().nearestBeacon.getClBeacon())) {
                                updateRange(currentBeacon);
                            } else {
                                oldBeacon = getInstance().nearestBeacon;
                                if (oldBeacon != null && currentBeacon != null) {
                                    CBAppLogger.d("On change nearest beacon");
                                    beaconListener.onChange(oldBeacon, currentBeacon);
                                    updateRange(currentBeacon);
                                    getInstance().nearestBeacon = currentBeacon;
                                    String changeEvent = String.format("old:%s, current:%s, path:%s->%s, agent:%s", oldBeacon.getBeaconID(), currentBeacon.getBeaconID(),
                                            oldBeacon.getName(), currentBeacon.getName(), CBConstant._OSAgent);
                                    CBAppLogger.d(changeEvent);
                                }
                            }
                        }
                    }
                } else {
                    // An empty scan clears the nearest beacon, so the next sighting fires onChange
                    // with a null old beacon again.
                    beaconListener.onEmpty();
                    CBApp.emptyNearestBeacon();

                    beaconListener.onUpdateRange(null);
                }
            }
        });
    }

    /**
     * Reports the beacon's range and fires the hook of its proximity zone, none for UNKNOWN.
     */
    private static void updateRange(CBBeacon beacon) {
        // For example, an accuracy of 1.3 m is reported through onUpdateRange and then falls in
        // NEAR, so onNear fires. A negative accuracy maps to UNKNOWN, which fires no zone hook.
        double meters = Utility.computeAccuracy(beacon.getClBeacon());
        beaconListener.onUpdateRange(meters);
        switch (CBConstant.Proximity.fromAccuracy(meters)) {
            case IMMEDIATE:
                beaconListener.onImmediate(beacon);
                break;
            case NEAR:
                beaconListener.onNear(beacon);
                break;
            case FAR:
                beaconListener.onFar(beacon);
                break;
        }
    }

    private static void monitoringRegion() {
        // Uses the same one-second scan period as ranging, here for background scans.
        getInstance().cubeacon.setBackgroundScanPeriod(TimeUnit.SECONDS.toMillis(1), 0);
        getInstance().cubeacon.setMonitoringListener(new Cubeacon.MonitoringListener() {
            @Override
            public void onEnteredRegion(CBBeacon beacon) {
                if (beacon != null) {
                    //Call function delegate
                    beaconListener.onEnter(beacon);
                    CBAppLogger.d("Beacon " + beacon.getBeaconID() + " entered region");
                }
            }

            @Override
            public void onExitedRegion(CBBeacon beacon, long timeInterval) {
                if (beacon != null) {
                    //Call function delegate
                    beaconListener.onExit(beacon, (timeInterval / 1000));
                    CBAppLogger.d("Beacon " + beacon.getBeaconID() + " exited region, interval time: " + (timeInterval / 1000) + " seconds");
                }
            }
        });
    }

    /**
     * Uses the foreground/background listener built in the constructor. If Foreground reports
     * neither state, nothing is called.
     */
    private static void connectService() {
        if (Foreground.isForeground()) {
            listener.onBecameForeground();
        } else if (Foreground.isBackground()) {
            listener.onBecameBackground();
        }
    }

    static void createService(Activity activity) {
        CBAppLogger.i("Preparing for ranging and monitoring service");
        Foreground.get().addListener(listener);
    }

    /**
     * Without BLE only a toast is shown. If Bluetooth is off, the system enable dialog opens and
     * connectService waits for onActivityResult.
     */
    static void startService(Activity activity) {

        if (!getInstance().cubeacon.hasBluetoothLE()) {
            Toast.makeText(activity, "Your device does not have Bluetooth Low Energy", Toast.LENGTH_LONG).show();
        } else {

            if (!getInstance().cubeacon.isBluetoothEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                activity.startActivityForResult(enableBtIntent, CBConstant.REQUEST_ENABLE_BT);
            } else {
                connectService();
            }
            CBAppLogger.i("Cubeacon service started");
        }
    }

    public static void exitSDK(Activity activity) {
        destroyService(activity);
        activity.finish();
    }

    static void destroyService(Activity activity) {
        CBAppLogger.i("Destroy ranging and monitoring service");
        getInstance().cubeacon.disconnect();
        Foreground.get().removeListener(listener);
    }

    /**
     * Only the result of the request sent with REQUEST_ENABLE_BT is handled. Any other request
     * code is ignored.
     */
    static void onActivityResult(int requestCode, int resultCode, Intent data) {
        CBAppLogger.i("onActivityResult");
        if (requestCode == CBConstant.REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                connectService();

            } else {
                Toast.makeText(context, "Bluetooth not enabled", Toast.LENGTH_LONG).show();
            }
        }
    }

    static void emptyNearestBeacon() {
        if (app != null)
            getInstance().nearestBeacon = null;
    }

    /**
     * Sets the static context first, because the preference and foreground helpers read
     * CBApp.context.
     */
    private CBApp(Context context) {
        CBAppLogger.i("Cubeacon app initialization");
        CBApp.context = context;
        listener = CBAppLogic.initBackgroundOrForegroundChecker(CBApp.context);
        cubeacon = new Cubeacon(context);
        regionMonitoring = new ArrayList<>();
        // The ranging region has a fixed id and null UUID, major and minor.
        regionRanging = new CBRegion(CBConstant._uniqueRegionRanging, null, null, null);
    }

}
