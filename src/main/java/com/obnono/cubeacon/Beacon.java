/*
 * Parses one iBeacon reading out of a raw BLE advertisement and holds it as an immutable value.
 * Cubeacon's scan callback calls fromScanRecord for every advertisement heard and keys its
 * per-period readings by toString, so it keeps one entry per UUID, major and minor.
 * CBRegion.matches and Utility.computeAccuracy then read the getters.
 */
package com.obnono.cubeacon;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * One reading of an iBeacon: its identity, the received signal strength and the measured power
 * (the RSSI it advertises at 1 m).
 */
class Beacon {

    private static final int APPLE_COMPANY_ID = 0x004C;
    private static final int IBEACON_TYPE = 0x0215;

    private final String proximityUUID;
    private final int major;
    private final int minor;
    private final int rssi;
    private final int measuredPower;

    Beacon(String proximityUUID, int major, int minor, int rssi, int measuredPower) {
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
        this.rssi = rssi;
        this.measuredPower = measuredPower;
    }

    /**
     * Reads the advertisement's structures for an iBeacon's manufacturer data: company 0x004C,
     * type 0x02 0x15, a 16-byte proximity UUID, major, minor and one signed byte of measured
     * power. Returns null when the advertisement holds none.
     */
    static Beacon fromScanRecord(byte[] scanRecord, int rssi) {
        ByteBuffer record = ByteBuffer.wrap(scanRecord);
        while (record.remaining() > 1) {
            int length = record.get() & 0xff;
            // A zero length ends the structures, and a length running past the record means the
            // record is cut short; either way no more structures are read.
            if (length == 0 || length > record.remaining()) {
                break;
            }
            // The slice starts after the length byte, so it covers the type byte and the data. The
            // record moves past the structure before any field is read, so a structure that
            // doesn't match is skipped whole.
            ByteBuffer structure = record.slice();
            structure.limit(length);
            record.position(record.position() + length);
            // 26 bytes is the whole iBeacon layout: type 1, company 2, type 2, UUID 16, major 2,
            // minor 2, power 1. The company ID is sent little-endian and ByteBuffer reads
            // big-endian, hence the swap: bytes 0x4C 0x00 read as 0x4C00 and swap to 0x004C.
            if (length >= 26 && (structure.get() & 0xff) == 0xff
                    && Short.reverseBytes(structure.getShort()) == APPLE_COMPANY_ID
                    && structure.getShort() == IBEACON_TYPE) {
                UUID uuid = new UUID(structure.getLong(), structure.getLong());
                // The mask keeps major and minor in 0..65535, so bytes 0xFF 0xFF give 65535 rather
                // than -1.
                int major = structure.getShort() & 0xffff;
                int minor = structure.getShort() & 0xffff;
                // The power byte stays signed, so 0xC5 gives -59. The first matching structure
                // wins.
                return new Beacon(uuid.toString(), major, minor, rssi, structure.get());
            }
        }
        return null;
    }

    String getProximityUUID() {
        return proximityUUID;
    }

    int getMajor() {
        return major;
    }

    int getMinor() {
        return minor;
    }

    int getRssi() {
        return rssi;
    }

    int getMeasuredPower() {
        return measuredPower;
    }

    @Override
    public String toString() {
        // UUID.toString writes lowercase hex, so this key, and CBRegion's equals test, match only
        // lowercase UUIDs.
        return String.format("%s-%d-%d", proximityUUID, major, minor);
    }
}
