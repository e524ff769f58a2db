/*
 * Keeps SDK values in the app's default SharedPreferences, which are opened through CBApp.context,
 * so setup must run first. The beacon list is stored as one string: each entry, a JSON text, is
 * joined with a fixed separator when saved and split again when read.
 */
package com.obnono.cubeacon;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

class CBPreferenceManager {

    private interface Key {
        String BEACONS = "beacons";
        String OS = "os";
    }

    static String getOs() {
        return getSharedPreferences().getString(Key.OS, null);
    }

    static void setOs(String os) {
        setString(Key.OS, os);
    }

    static void setBeaconList(ArrayList<String> beaconArray) {
        setStringList(Key.BEACONS, beaconArray);
    }

    /**
     * A missing or empty stored value gives an empty, modifiable list. This is what makes
     * scanBeacons start a refresh.
     */
    static ArrayList<String> getBeaconList() {
        final ArrayList<String> beaconList;
        final String stringBeacon = getSharedPreferences().getString(Key.BEACONS, "");
        if (!TextUtils.isEmpty(stringBeacon)) {
            // Splitting must use the same separator that setStringList joins with, or a saved list
            // reads back wrong.
            final String[] beaconArray = TextUtils.split(stringBeacon, "\u201a\u2017\u201a");
            beaconList = new ArrayList<>(Arrays.asList(beaconArray));
        } else {
            beaconList = new ArrayList<>();
        }
        return beaconList;
    }

    //Private functions

    private static SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(CBApp.context);
    }

    private static void setString(String key, String value) {
        final SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(key, value);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    private static void setStringList(String key, ArrayList<String> array) {
        final SharedPreferences.Editor editor = getSharedPreferences().edit();
        final String[] arrayStringList = array.toArray(new String[array.size()]);
        // An empty list is saved as an empty string, which getBeaconList reads back as no beacons.
        editor.putString(key, TextUtils.join("\u201a\u2017\u201a", arrayStringList));
        editor.apply();
    }

    private static void setBoolean(String key, boolean value) {
        final SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(key, value);
        editor.apply();
    }
}
