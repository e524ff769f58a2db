/*
 * Starts the app in Robolectric, its host here, as Android does: Retail from the manifest, then
 * MainActivity created, started and resumed, on a device with Bluetooth LE and Bluetooth on. It
 * plays the beacons of the file named by -Dbeacons (PlayedBeacons) and prints what the app does:
 * each toast and each promo dialog shown; -Drobolectric.logging=stdout prints its log lines.
 */
package com.obnono.retail;

import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartRetail {

    private final Set<Dialog> dialogsSeen = new HashSet<>();
    private int toastsSeen = 0;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        PlayedBeacons.play(new File(System.getProperty("beacons", "stubs/beacons.txt")), new Runnable() {
            @Override
            public void run() {
                printShown(app);
            }
        });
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
}
