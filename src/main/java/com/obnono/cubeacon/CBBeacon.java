/*
 * Holds one beacon record parsed from stored JSON: its id, name, UUID, major, minor and display
 * color. clBeacon is attached later by ranging, to the latest sighting that matched the record's
 * uuid-major-minor key.
 */
package com.obnono.cubeacon;

import android.graphics.Color;

import org.json.JSONObject;

public class CBBeacon {
    String cbId;
    String name;
    String proximityUUID;
    int major;
    int minor;
    int color;
    /**
     * Null until ranging matches this record, after which it holds the latest Beacon sighting used
     * for range.
     */
    Beacon clBeacon;

    JSONObject jsonObject;

    CBBeacon() {
    }

    /**
     * Missing keys fall back to optString/optInt defaults. parseColor throws
     * IllegalArgumentException for a color string it cannot parse.
     */
    CBBeacon(JSONObject beacon) {
        this();
        this.cbId = beacon.optString(CBConstant.BEACONS_OBJECT_ID);
        this.name = beacon.optString(CBConstant.BEACONS_NAME);
        this.proximityUUID = beacon.optString(CBConstant.BEACONS_UUID);
        this.major = beacon.optInt(CBConstant.BEACONS_MAJOR);
        this.minor = beacon.optInt(CBConstant.BEACONS_MINOR);
        this.color = Color.parseColor(beacon.optString(CBConstant.BEACONS_COLOR));
        this.jsonObject = beacon;
    }

    public String getBeaconID() {
        return this.cbId;
    }

    public String getName() {
        return this.name;
    }

    public String getProximityUUID() {
        return this.proximityUUID;
    }

    public int getMajor() {
        return this.major;
    }

    public int getMinor() {
        return this.minor;
    }

    public int getColor() {
        return this.color;
    }

    Beacon getClBeacon() {
        return this.clBeacon;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    @Override
    public String toString() {
        return String.format("%s-%d-%d", this.proximityUUID, this.major, this.minor);
    }

}
