/*
 * Gives apps an Activity base class that turns beacon events into overridable hook methods. In
 * onCreate it registers a listener with CBApp, and each callback on that listener calls the
 * matching hook. onStart asks CBApp to check Bluetooth and connect. onActivityResult passes on the
 * answer to the Bluetooth enable request. CBApp.setup must already have run, since the lifecycle
 * methods reach CBApp.getInstance().
 */
package com.obnono.cubeacon;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public abstract class CBActivity extends AppCompatActivity {

    /**
     * Every hook is empty by default, so a subclass overrides only the events it needs.
     */
    protected void onImmediateBeacon(CBBeacon immediateBeacon) {

    }

    protected void onNearBeacon(CBBeacon nearBeacon) {

    }

    protected void onFarBeacon(CBBeacon farBeacon) {

    }

    /**
     * secs is whole seconds: CBApp divides the millisecond interval by 1000 with integer division,
     * so 15500 ms arrives as 15.
     */
    protected void onExitedBeacon(CBBeacon exitBeacon, long secs) {

    }

    protected void onEnteredBeacon(CBBeacon enterBeacon) {

    }

    protected void onNearestBeaconChanged(CBBeacon oldBeacon, CBBeacon currentBeacon) {

    }

    protected void onEmptyBeacon() {

    }

    /**
     * meters is null when there is no usable range, for example when the last scan found no
     * beacons or the top beacon had an RSSI of 0.
     */
    protected void onNearestBeaconRange(Double meters) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CBApp.createService(this);
        super.onCreate(savedInstanceState);

        CBAppLogger.v("Cubeacon service created");

        // Setting the listener also makes CBApp load the stored beacons and install the ranging
        // and monitoring listeners.
        CBApp.setBeaconListener(this, new CBConstant.BeaconListener() {
            @Override
            public void onExit(CBBeacon beacon, long secs) {
                onExitedBeacon(beacon, secs);
            }

            @Override
            public void onEnter(CBBeacon beacon) {
                onEnteredBeacon(beacon);
            }

            @Override
            public void onChange(CBBeacon oldBeacon, CBBeacon currentBeacon) {
                onNearestBeaconChanged(oldBeacon, currentBeacon);
            }

            @Override
            public void onEmpty() {
                onEmptyBeacon();
            }

            @Override
            public void onUpdateRange(Double meters) {
                onNearestBeaconRange(meters);
            }

            @Override
            public void onImmediate(CBBeacon proximityZoneBeacon) {
                onImmediateBeacon(proximityZoneBeacon);
            }

            @Override
            public void onNear(CBBeacon proximityZoneBeacon) {
                onNearBeacon(proximityZoneBeacon);
            }

            @Override
            public void onFar(CBBeacon proximityZoneBeacon) {
                onFarBeacon(proximityZoneBeacon);
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        CBApp.startService(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Lets CBApp connect once the user accepts the Bluetooth enable request that startService
        // sent.
        CBApp.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The service is torn down here only when the scanner reports it is not connected.
        if (!CBApp.getInstance().cubeacon.isConnectedToService()) {
            CBApp.destroyService(this);
        }
    }
}
