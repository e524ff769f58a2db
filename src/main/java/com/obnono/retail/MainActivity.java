/*
 * Reacts to beacon events delivered by the CBActivity base class. Enter and exit events are only
 * logged. When the nearest beacon changes, its major value picks a promotional drawable: major 1
 * and major 2 each map to an image, and other values are ignored. For a mapped value, any viewer
 * already attached under the fragment's tag is removed, then a new ImageViewerFragment is shown
 * with that image. Pressing back also exits the SDK.
 */
package com.obnono.retail;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;

import com.obnono.cubeacon.CBActivity;
import com.obnono.cubeacon.CBApp;
import com.obnono.cubeacon.CBBeacon;

public class MainActivity extends CBActivity {

    /**
     * The viewer most recently shown; it is replaced on each new promotion.
     */
    private ImageViewerFragment storylineImage;
    /**
     * Nearest beacon whose promotion was last shown. It is compared with equals, so consecutive
     * reports of the same beacon do not reopen the dialog.
     */
    private CBBeacon lastDetectedBeacon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }


    @Override
    protected void onEnteredBeacon(CBBeacon beacon) {
        Log.d(getString(R.string.app_name), String.format("Entering beacon id:%s, uuid:%s, major:%d, minor:%d", beacon.getBeaconID(), beacon.getProximityUUID(), beacon.getMajor(), beacon.getMinor()));
    }

    @Override
    protected void onExitedBeacon(CBBeacon beacon, long timeInterval) {
        Log.d(getString(R.string.app_name), String.format("Exiting beacon id:%s, uuid:%s, major:%d, minor:%d", beacon.getBeaconID(), beacon.getProximityUUID(), beacon.getMajor(), beacon.getMinor()));
    }

    /**
     * Left empty, so this event leaves any open promotion dialog in place.
     */
    @Override
    protected void onEmptyBeacon() {

    }

    @Override
    protected void onNearestBeaconChanged(CBBeacon oldNearest, CBBeacon newNearest) {
        int res;

        Log.d(getString(R.string.app_name),
                String.format("Nearest changing beacon id:%s, uuid:%s, major:%d, minor:%d",
                        newNearest.getBeaconID(),
                        newNearest.getProximityUUID(),
                        newNearest.getMajor(),
                        newNearest.getMinor()));

        // Example: if the nearest beacon goes from a major 1 beacon to a major 3 beacon and back,
        // lastDetectedBeacon still holds the first beacon, so nothing is reshown.
        if(!newNearest.equals(lastDetectedBeacon)) {
            if (newNearest.getMajor() == 1) {
                res = R.drawable.promo_baju;
            }
            else if(newNearest.getMajor() == 2){
                res = R.drawable.promo_cafe;
            }
            else return;

            // Removes the old viewer first, so at most one viewer stays under the shared tag.
            removeFragmentDialog();

            storylineImage = new ImageViewerFragment();
            Bundle args = new Bundle();
            args.putInt(ImageViewerFragment.RESOURCE_IMAGE, res);
            storylineImage.setArguments(args);
            storylineImage.show(getFragmentManager(), ImageViewerFragment.class.getSimpleName());
            // Updated only after a dialog is shown; the early return for unmapped majors leaves it
            // unchanged.
            lastDetectedBeacon = newNearest;
        }

    }

    public void removeFragmentDialog() {

        // The tag is the class's simple name, matching the tag passed to show().
        Fragment prev = getFragmentManager().findFragmentByTag(ImageViewerFragment.class.getSimpleName());
        if (prev != null) {
            getFragmentManager().beginTransaction().remove(prev).commit();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        //Exit from SDK
        CBApp.exitSDK(this);
    }
}
