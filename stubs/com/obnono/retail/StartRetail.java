/*
 * Starts the app in Robolectric, its host here, as Android does: Retail from the manifest, then
 * MainActivity created, started and resumed, on a device with Bluetooth LE and Bluetooth as
 * -Dbluetooth says: on (the default), none (no Bluetooth LE), allowed or refused (off, and the
 * user's answer to the enable request). It plays the beacons and the user's presses of the file
 * named by -Dbeacons (PlayedBeacons) and prints what the app does: each toast, request and promo
 * dialog shown; -Drobolectric.logging=stdout prints its log lines.
 */
package com.obnono.retail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartRetail {

    private final Set<Dialog> dialogsSeen = new HashSet<>();
    private int toastsSeen = 0;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        String bluetooth = System.getProperty("bluetooth", "on");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, !bluetooth.equals("none"));
        shadowOf(adapter).setEnabled(bluetooth.equals("on"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity.IntentForResult request = shadowOf(controller.get()).getNextStartedActivityForResult();
        if (request != null) {
            System.out.println("Request: " + request.intent.getAction() + ", " + bluetooth);
            shadowOf(adapter).setEnabled(bluetooth.equals("allowed"));
            shadowOf(controller.get()).receiveResult(request.intent,
                    bluetooth.equals("allowed") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        }
        printShown(app);
        PlayedBeacons.play(new File(System.getProperty("beacons", "stubs/beacons.txt")), key -> press(controller, key),
                () -> printShown(app));
    }

    /**
     * What the user does: home sends the app to the background, open brings it back, close taps
     * the close button of the latest promo, if one was shown, and back presses back.
     */
    private static void press(ActivityController<MainActivity> controller, String key) {
        System.out.println("Pressed: " + key);
        switch (key) {
            case "home":
                // Going home here only pauses and stops the activity; Android also calls
                // onSaveInstanceState when the app goes to the background.
                controller.pause().stop();
                break;
            case "open":
                controller.start().resume();
                break;
            case "close":
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null) {
                    closeButton(dialog.getWindow().getDecorView()).performClick();
                }
                System.out.println("Dialog showing: " + (dialog != null && dialog.isShowing()));
                break;
            case "back":
                controller.get().onBackPressed();
                // The activity is paused, stopped and destroyed after back even if back did not
                // finish it, unlike Android, which destroys it only when it finishes.
                controller.pause().stop().destroy();
                System.out.println("MainActivity finished: " + controller.get().isFinishing());
                break;
        }
    }

    private void printShown(Application app) {
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialogsSeen.add(dialog)) {
                System.out.println("Dialog shown: " + drawableNames(app, dialog.getWindow().getDecorView()));
            }
        }
    }

    /**
     * The names of the app's drawables that the view and its children show.
     */
    public static String drawableNames(Application app, View view) {
        String names = "";
        if (view instanceof ImageView && view.getBackground() != null) {
            int id = shadowOf(view.getBackground()).getCreatedFromResId();
            if (id != 0 && app.getPackageName().equals(app.getResources().getResourcePackageName(id))) {
                names += app.getResources().getResourceEntryName(id);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                names += drawableNames(app, ((ViewGroup) view).getChildAt(i));
            }
        }
        return names;
    }

    /**
     * The clickable image in the view or its children: the promo's close button.
     */
    public static View closeButton(View view) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = closeButton(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof ImageView && view.hasOnClickListeners() ? view : null;
    }
}
