/*
 * Fills the stored beacon list in the background from the bundled Beacon.json asset, then reports
 * back on the main thread. doInBackground waits three seconds, then runs refreshBeacon, which
 * loads only while the store is empty, and records any exception. onPostExecute gives that
 * exception, or null, to the callback, and on success CBApp runs its beacon scan again.
 */
package com.obnono.cubeacon;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CBRefreshBeacons extends AsyncTask<Void, Void, Void> {

    /**
     * Shared by all tasks: each refresh clears it, and sets it when it throws.
     */
    static Exception refreshBeaconException = null;
    CBConstant.RefreshCallback callback;

    CBRefreshBeacons(CBConstant.RefreshCallback callback) {
        this.callback = callback;
    }

    /**
     * Lines are joined with no separator. After an IOException, whatever was read so far, possibly
     * nothing, is returned.
     */
    static String readJsonBeacon() {
        CBAppLogger.d("init beacon ");
        InputStream is = null;
        StringBuffer buf = new StringBuffer();
        try {
            is = CBApp.getAppContext().getResources().getAssets().open("Beacon.json");
            BufferedReader bfReader = new BufferedReader(new InputStreamReader(is));
            String str = null;
            if (is != null) {
                while ((str = bfReader.readLine()) != null) {
                    buf.append(str);
                }
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (Throwable e) {
            }
        }
        return buf.toString();
    }

    static void refreshBeacon() throws JSONException, IOException {
        // A list that is already stored is left as it is, so the asset is read only into an empty
        // store.
        if (CBPreferenceManager.getBeaconList().size() == 0) {
            // Text that does not parse as a JSON array makes the constructor throw JSONException,
            // which doInBackground records.
            JSONArray beaconFileArray = new JSONArray(CBRefreshBeacons.readJsonBeacon());
            ArrayList<String> listBeacons = new ArrayList<>();
            for (int i = 0; i < beaconFileArray.length(); i++) {
                JSONObject beaconObj = beaconFileArray.optJSONObject(i);
                // Each array element is stored as its own JSON string, the form scanBeacons parses
                // back into CBBeacon.
                listBeacons.add(beaconObj.toString());
                CBAppLogger.v("Refresh beacon: " + beaconObj.toString());
            }
            CBPreferenceManager.setBeaconList(listBeacons);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Cleared first, so a success reports null even after an earlier task failed.
        refreshBeaconException = null;
        try {
            Thread.sleep(3000);
            refreshBeacon();
        } catch (Exception e) {
            refreshBeaconException = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Runs on the main thread after doInBackground. A null callback means the result is
        // dropped.
        if (callback != null) {
            callback.onRefreshCompleted(refreshBeaconException);
        }
    }
}
