/*
 * Gathers constants, enums and callback types used across the SDK: the JSON keys that CBBeacon
 * reads, the Bluetooth request code, the event and campaign names, and the proximity zones with
 * their distance cut-offs. It also defines the listener and callback interfaces that CBApp and
 * CBActivity implement or call, and factories that create configuration errors.
 */
package com.obnono.cubeacon;

import android.graphics.Bitmap;

public class CBConstant {
    enum NotificationEventType {ENTERING, EXITING}

    enum NotificationStateType {BACKGROUND, FOREGROUND, WARNING, ERROR}

    static final long BEACON_INTERVAL_DETECTED = 15;
    /**
     * Request code sent with the Bluetooth enable intent and checked in CBApp.onActivityResult.
     */
    static final int REQUEST_ENABLE_BT = 3649;
    static final String _OSAgent = "Android";
    static final int BEACON_NOT_FOUND = -1;
    /**
     * Id of the catch-all ranging region built in the CBApp constructor.
     */
    static final String _uniqueRegionRanging = "allRegionRanging";
    /**
     * The BEACONS_* values are the JSON keys that CBBeacon(JSONObject) reads from each stored
     * beacon object.
     */
    static final String BEACONS_COLOR = "color";
    static final String BEACONS_NAME = "name";
    static final String BEACONS_UUID = "UUID";
    static final String BEACONS_MAJOR = "major";
    static final String BEACONS_MINOR = "minor";
    static final String BEACONS_OBJECT_ID = "_id";

    interface ImageLoaderCallback {
        void onCompleted(Bitmap bitmap);
    }

    /**
     * Each constant carries the string name used for it as an event.
     */
    enum Session {
        START("OnSessionStart"),
        UPDATE("OnSessionUpdate"),
        STOP("OnSessionStop");

        private String eventSession = null;

        Session(String event) {
            this.eventSession = event;
        }

        String getEventSession() {
            return this.eventSession;
        }
    }

    enum AnalyticEvent {
        ENTER("OnEnter"),
        EXIT("OnExit"),
        STAY("OnStay"),
        CHANGE("OnChangeNearest"),
        USAGE("ApiCallUsage");

        private String event = null;

        AnalyticEvent(String event) {
            this.event = event;
        }

        String getEvent() {
            return this.event;
        }
    }

    enum METHOD {GET, POST}

    public enum CBEventType {
        ENTER, EXIT, IMMEDIATE, NEAR, FAR;

        /**
         * Matching is exact and case-sensitive: "NEAR" gives NEAR, while "near" or null gives
         * null.
         */
        static CBEventType getEventType(String event) {
            for (CBEventType type : CBEventType.values()) {
                if (type.name().equals(event)) {
                    return type;
                }
            }
            return null;
        }

    }

    public enum CBCampaignType {
        IMAGE, VIDEO, HTML, URL;

        /**
         * Works like getEventType: an exact name match, or null when nothing matches.
         */
        static CBCampaignType getCampaignType(String campaign) {
            for (CBCampaignType type : CBCampaignType.values()) {

                if (type.name().equals(campaign)) {
                    return type;
                }
            }
            return null;
        }
    }


    public enum Proximity {

        /**
         * The proximity of the beacon cannot currently be determined.
         */
        UNKNOWN,
        /**
         * Very close to the beacon. Within about 0.5 meters.
         */
        IMMEDIATE,
        /**
         * Within about 2 meters of the beacon.
         */
        NEAR,
        /**
         * More than about 2 meters from the beacon.
         */
        FAR;

        /**
         * Bounds: below 0 is UNKNOWN, 0 up to but not including 0.5 is IMMEDIATE, 0.5 through 2.0
         * inclusive is NEAR, and above 2.0 is FAR. For example, 0.5 gives NEAR and 2.01 gives FAR.
         */
        static Proximity fromAccuracy(double accuracy) {
            if (accuracy < 0.0) return UNKNOWN;
            else if (accuracy < 0.5) return IMMEDIATE;
            else if (accuracy <= 2.0) return NEAR;
            else return FAR;
        }

    }


    /**
     * CBApp calls these on scanner callbacks; CBActivity's implementation forwards each to a
     * protected hook.
     */
    interface BeaconListener {
        void onExit(CBBeacon beacon, long second);

        void onEnter(CBBeacon beacon);

        void onChange(CBBeacon oldBeacon, CBBeacon currentBeacon);

        void onEmpty();

        /**
         * A boxed Double, so null can mean that no range is available.
         */
        void onUpdateRange(Double meters);

        void onImmediate(CBBeacon proximityZoneBeacon);

        void onNear(CBBeacon proximityZoneBeacon);

        void onFar(CBBeacon proximityZoneBeacon);
    }

    abstract static class AsyncCallback {
        void onFailed(Exception err) {
        }

        abstract void onCompleted();
    }

    public interface RefreshCallback {
        /**
         * Gets null on success, or the exception the refresh stored.
         */
        void onRefreshCompleted(Exception exception);
    }

    /**
     * These factories return the exception without throwing it, so the caller must throw it.
     */
    static RuntimeException RECloudStorage() {
        return new RuntimeException("Cloud Storage Setting error! Please check your configuration file!");
    }

    static RuntimeException REInvalidFileSetting(String jsonFile) {
        return new RuntimeException("Invalid " + jsonFile + " file on the classpath. Please download a new configuration file from developer.cubeacon.com");
    }

    static RuntimeException RENoLicenseFileSetting(String jsonFile) {
        return new RuntimeException("No license found. Please verify you have a " + jsonFile + " file on the classpath.");
    }
}
