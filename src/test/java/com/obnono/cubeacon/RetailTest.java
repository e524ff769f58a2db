/*
 * Runs the sample Retail application under Robolectric the way Android would start it. Before each
 * test the Bluetooth LE feature and the default adapter are turned on. After each test,
 * finishRefreshes waits for the queued background beacon loads and delivers their results, so
 * stored beacons and preferences are settled before the next test. The tests cover startup, the
 * first-start load of the beacon JSON, error reporting from a refresh, and promo dialogs for the
 * nearest beacon. They also cover the paths without Bluetooth LE, with Bluetooth off, and after
 * Back.
 */
package com.obnono.cubeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;

import com.obnono.retail.MainActivity;
import com.obnono.retail.PlayedBeacons;
import com.obnono.retail.Retail;
import com.obnono.retail.StartRetail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The app as Android runs it: Retail from the manifest, then MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class RetailTest {

    /**
     * Lowercase, matching how Beacon writes parsed UUIDs, so stored beacons and heard ones compare
     * equal.
     */
    static final String UUID = "7bfed11d-7428-4fb7-89e0-a10a3ac89b93";

    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void bluetoothOn() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter).setEnabled(true);
    }

    /**
     * Waits for the queued beacon refreshes and delivers their results. The queue outlives a test,
     * so each test's first-start refresh also ends in that test.
     */
    @After
    public void finishRefreshes() throws InterruptedException {
        CountDownLatch refreshed = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in the order they were submitted, so this
        // countDown runs only after every refresh queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(refreshed::countDown);
        refreshed.await();
        // Idling the main looper then runs the results that the finished tasks posted back to it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsRetailAndTheLayoutUnderAnAppCompatTheme() {
        // setup() takes the activity through create, start and resume; Robolectric first builds
        // the application class named in the manifest.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(app instanceof Retail);
        assertEquals(app, CBApp.getAppContext());
        assertEquals("1.3.2", CBApp.getSDKVersion());
        // One child under the content frame shows that the layout was set.
        assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
        // Cubeacon is CBAppLogger's tag.
        assertFalse(ShadowLog.getLogsForTag("Cubeacon").isEmpty());
    }

    @Test
    public void firstStartLoadsBeaconJsonInTheBackgroundThenScansItsBeacons() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Empty right after setup because the load runs in the background; the beacons appear only
        // once finishRefreshes has run.
        assertTrue(CBApp.beacons.isEmpty());

        finishRefreshes();
        assertEquals(2, CBPreferenceManager.getBeaconList().size());
        assertEquals(2, CBApp.beacons.size());
        // The same uuid-major-minor key that Cubeacon.updateMonitoring builds to find a stored
        // beacon.
        assertNotNull(CBApp.beaconMaps.get(UUID + "-2-1"));
    }

    @Test
    public void aRefreshAfterAFailedOneReportsSuccess() throws Exception {
        List<Exception> reported = new ArrayList<>();
        // System resources hold none of the app's files, so this refresh fails; the second setup
        // puts the real context back.
        CBApp.setup(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return Resources.getSystem(); // holds no Beacon.json
            }
        });
        CBApp.refreshBeaconInBackground(app, reported::add);
        finishRefreshes();
        CBApp.setup(app);
        CBApp.refreshBeaconInBackground(app, reported::add);
        finishRefreshes();

        // The callback gets the exception for the failed refresh and null for the successful one.
        assertTrue(reported.get(0) instanceof JSONException);
        assertNull(reported.get(1));
        assertEquals(2, CBPreferenceManager.getBeaconList().size());
    }

    @Test
    public void nearestBeaconOpensItsPromoOneAtATimeAndCloseDismissesIt() throws Exception {
        CBRefreshBeacons.refreshBeacon();
        Robolectric.buildActivity(MainActivity.class).setup();

        PlayedBeacons.hear(UUID, 1, 1, -60, -59);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Dialog baju = ShadowDialog.getLatestDialog();
        assertEquals("promo_baju", StartRetail.drawableNames(app, baju.getWindow().getDecorView()));
        assertTrue(baju.isShowing());

        // With measured power -59, baju at -75 is about 6.3 m and cafe at -55 about 0.63 m, so
        // cafe becomes the nearest. Its promo opens and baju's closes.
        PlayedBeacons.hear(UUID, 1, 1, -75, -59);
        PlayedBeacons.hear(UUID, 2, 1, -55, -59);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Dialog cafe = ShadowDialog.getLatestDialog();
        assertEquals("promo_cafe", StartRetail.drawableNames(app, cafe.getWindow().getDecorView()));
        assertTrue(cafe.isShowing());
        assertFalse(baju.isShowing());

        PlayedBeacons.hear(UUID, 2, 1, -56, -59);
        // Major 7 is louder but not stored. Over the next two seconds no new dialog opens; only
        // the first of those seconds has readings.
        PlayedBeacons.hear(UUID, 7, 1, -40, -59);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(cafe, ShadowDialog.getLatestDialog());

        StartRetail.closeButton(cafe.getWindow().getDecorView()).performClick();
        assertFalse(cafe.isShowing());
    }

    @Test
    public void withoutBluetoothLeOnlyAToastShowsAtEachStart() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        assertEquals("Your device does not have Bluetooth Low Energy", ShadowToast.getTextOfLatestToast());
        // No LE scan callback is registered, and none after a stop and a start either, since
        // onBecameForeground also checks for Bluetooth LE.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        controller.pause().stop().start().resume();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void bluetoothOffAsksToEnableItThenConnectsOnlyWhenAllowed() {
        shadowOf(adapter).setEnabled(false);
        Activity refused = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent request = shadowOf(refused).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // Cancelling the enable request leaves the scan unstarted and shows a toast.
        shadowOf(refused).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("Bluetooth not enabled", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        Activity allowed = Robolectric.buildActivity(MainActivity.class).setup().get();
        request = shadowOf(allowed).getNextStartedActivityForResult().intent;
        shadowOf(adapter).setEnabled(true); // the system answers OK once Bluetooth is on
        shadowOf(allowed).receiveResult(request, Activity.RESULT_OK, null);
        // Cubeacon reuses one callback object for every restart, so exactly one is registered
        // while it scans.
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
    }

    @Test
    public void backStopsTheScanForGoodAndFinishes() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());

        controller.get().onBackPressed();
        // Stopping fires onBecameBackground, which scans again only while Cubeacon is connected.
        // The empty callback list shows that monitoring did not resume after Back.
        controller.pause().stop();
        assertTrue(controller.get().isFinishing());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }
}
