/*
 * Filters beacon readings for Cubeacon's ranging list and its monitoring checks. The UUID compares
 * as an exact string, so case matters. Major and minor unbox and compare as numbers, so equal
 * values outside the Integer cache still match.
 */
package com.obnono.cubeacon;

/**
 * A set of beacons by proximity UUID, major and minor. A null field matches every beacon.
 */
class CBRegion {

    final String identifier;
    final String proximityUUID;
    final Integer major;
    final Integer minor;

    CBRegion(String identifier, String proximityUUID, Integer major, Integer minor) {
        this.identifier = identifier;
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
    }

    boolean matches(Beacon beacon) {
        return (proximityUUID == null || proximityUUID.equals(beacon.getProximityUUID()))
                && (major == null || major == beacon.getMajor())
                && (minor == null || minor == beacon.getMinor());
    }
}
