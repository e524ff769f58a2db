/*
 * Stand-in for the beacons, a device. It plays a text file that says, second by second, which
 * iBeacons are heard, and what the user presses: each iBeacon's advertisement is built as it sends
 * it and handed to the LE scan callbacks that the app itself registered with Robolectric's
 * Bluetooth adapter; each press goes to the starter.
 */
package com.obnono.retail;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.robolectric.shadows.ShadowLooper;

public class PlayedBeacons {

    /**
     * Hands the advertisement of one iBeacon to every LE scan callback that the app registered.
     */
    public static void hear(String proximityUUID, int major, int minor, int rssi, int measuredPower) {
        UUID uuid = UUID.fromString(proximityUUID);
        byte[] advertisement = ByteBuffer.allocate(30)
                .put(new byte[]{2, 0x01, 0x06, 26, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15})
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) measuredPower).array();
        hear(advertisement, rssi);
    }

    public static void hear(byte[] advertisement, int rssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, advertisement);
        }
    }

    /**
     * Plays the file's lines, "SECOND[-LAST] UUID MAJOR MINOR RSSI MEASURED_POWER" (a line of
     * seconds alone: nothing heard) and "SECOND KEY" (the user presses KEY), to its last second.
     * Each second takes a second of real time, for the app's background work, and one of
     * Robolectric's clock; then afterEachSecond runs.
     */
    public static void play(File file, Consumer<String> press, Runnable afterEachSecond) throws IOException, InterruptedException {
        List<String[]> lines = new ArrayList<>();
        int last = 0;
        for (String line : Files.readAllLines(file.toPath())) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                String[] fields = line.trim().split("\\s+");
                lines.add(fields);
                last = Math.max(last, lastSecond(fields));
            }
        }
        for (int second = 0; second <= last; second++) {
            for (String[] fields : lines) {
                if (fields.length == 6 && firstSecond(fields) <= second && second <= lastSecond(fields)) {
                    hear(fields[1], Integer.parseInt(fields[2]), Integer.parseInt(fields[3]),
                            Integer.parseInt(fields[4]), Integer.parseInt(fields[5]));
                }
                if (fields.length == 2 && firstSecond(fields) == second) {
                    press.accept(fields[1]);
                }
            }
            Thread.sleep(1000);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            afterEachSecond.run();
        }
    }

    private static int firstSecond(String[] fields) {
        return Integer.parseInt(fields[0].split("-")[0]);
    }

    private static int lastSecond(String[] fields) {
        String[] seconds = fields[0].split("-");
        return Integer.parseInt(seconds[seconds.length - 1]);
    }
}
