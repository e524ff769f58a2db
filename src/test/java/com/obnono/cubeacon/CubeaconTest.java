/*
 * Robolectric tests that watch the scanner through Recording, a CBActivity that writes each hook
 * call into an event list. PlayedBeacons.hear hands an advertisement to the app's LE scan
 * callback. second() moves the main looper's clock on by one second, so the scan period due then
 * ends and reports what was heard. Each test then compares the events. The stored beacons under
 * the UUID with majors 1 and 2 appear in the events as baju and cafe.
 */
package com.obnono.cubeacon;

import static com.obnono.cubeacon.RetailTest.UUID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.obnono.retail.PlayedBeacons;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The scanner's rules, as a CBActivity subclass hears them.
 */
@RunWith(RobolectricTestRunner.class)
public class CubeaconTest {

    public static class Recording extends CBActivity {
        final List<String> events = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
        }

        @Override
        protected void onNearestBeaconChanged(CBBeacon oldBeacon, CBBeacon currentBeacon) {
            events.add("changed " + currentBeacon.getBeaconID());
        }

        @Override
        protected void onNearestBeaconRange(Double meters) {
            events.add(meters == null ? "range null" : String.format("range %.2f", meters));
        }

        @Override
        protected void onImmediateBeacon(CBBeacon beacon) {
            events.add("immediate " + beacon.getBeaconID());
        }

        @Override
        protected void onNearBeacon(CBBeacon beacon) {
            events.add("near " + beacon.getBeaconID());
        }

        @Override
        protected void onFarBeacon(CBBeacon beacon) {
            events.add("far " + beacon.getBeaconID());
        }

        @Override
        protected void onEmptyBeacon() {
            events.add("empty");
        }

        @Override
        protected void onEnteredBeacon(CBBeacon beacon) {
            events.add("entered " + beacon.getBeaconID());
        }

        @Override
        protected void onExitedBeacon(CBBeacon beacon, long secs) {
            events.add("exited " + beacon.getBeaconID() + " after " + secs + " s");
        }
    }

    private ActivityController<Recording> controller;
    private List<String> events;

    @Before
    public void startWithStoredBeacons() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Without both of these the scan is not started, as RetailTest shows.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        CBRefreshBeacons.refreshBeacon();
        controller = Robolectric.buildActivity(Recording.class).setup();
        events = controller.get().events;
    }

    private void second() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void rangeInMetresFiresTheHookOfItsZone() {
        PlayedBeacons.hear(UUID, 1, 1, -50, -59);
        second();
        PlayedBeacons.hear(UUID, 1, 1, -61, -59);
        second();
        PlayedBeacons.hear(UUID, 1, 1, -79, -59);
        second();
        // With measured power -59 these RSSIs give 0.35 m, 1.26 m and 10.00 m, and each fires a
        // different zone hook. An RSSI of 0 makes the distance unknown, which is reported as null
        // with no zone hook.
        PlayedBeacons.hear(UUID, 1, 1, 0, -59);
        second();

        // Monitoring also records an entry for baju; it is removed so only ranging events are
        // compared. changed comes only once because the nearest beacon stays the same.
        events.remove("entered baju");
        assertEquals(List.of("changed baju", "range 0.35", "immediate baju", "range 1.26", "near baju",
                "range 10.00", "far baju", "range null"), events);
    }

    @Test
    public void onlyIBeaconAdvertisementsOfStoredBeaconsAreHeard() {
        // Manufacturer data from company 0x0059 rather than Apple's, so Beacon.fromScanRecord
        // skips it.
        PlayedBeacons.hear(new byte[]{2, 0x01, 0x06, 26, (byte) 0xff, 0x59, 0x00, 0x02, 0x15, 1, 2, 3, 4, 5, 6, 7, 8, 9,
                10, 11, 12, 13, 14, 15, 16, 0, 1, 0, 1, -59}, -50);
        // A structure that is not manufacturer data at all.
        PlayedBeacons.hear(new byte[]{3, 0x03, (byte) 0xaa, (byte) 0xfe}, -50);
        second();
        // Major 2 is stored as cafe; major 9 is not stored, though it is louder. Only cafe's entry
        // follows.
        PlayedBeacons.hear(UUID, 2, 1, -50, -59);
        PlayedBeacons.hear(UUID, 9, 1, -40, -59);
        second();

        assertEquals(List.of("empty", "range null", "entered cafe"), events);
    }

    @Test
    public void entersOnceAndExitsAfterTheSilence() {
        for (int i = 0; i < 3; i++) {
            PlayedBeacons.hear(UUID, 2, 1, -60, -59);
            second();
        }
        // The first reading enters at the end of second 1, and the last is heard at second 3.
        // Fourteen silent seconds keep cafe entered, and the fifteenth brings the exit, 2 s after
        // entry.
        for (int i = 0; i < 14; i++) {
            second();
        }
        assertTrue(events.contains("entered cafe") && !events.toString().contains("exited"));

        second();
        events.removeIf(event -> !event.startsWith("entered") && !event.startsWith("exited"));
        assertEquals(List.of("entered cafe", "exited cafe after 2 s"), events);
    }

    @Test
    public void inTheBackgroundOnlyMonitoringGoesOn() {
        // Stopping the only activity fires onBecameBackground, which scans again with a null
        // ranging region, so the reading yields only the monitoring entry.
        controller.pause().stop();
        PlayedBeacons.hear(UUID, 1, 1, -60, -59);
        second();
        assertEquals(List.of("entered baju"), events);

        // Starting again fires onBecameForeground. Baju is still entered, so the next event is a
        // ranging change, not a second entry.
        controller.start().resume();
        PlayedBeacons.hear(UUID, 1, 1, -60, -59);
        second();
        assertEquals("changed baju", events.get(1));
    }
}
