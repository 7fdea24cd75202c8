package cn.dalbenor.lib.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Test side: plays the peripherals through Robolectric's Bluetooth shadows, and drops the BT
 * singleton (with its timer threads) that Robolectric keeps between tests.
 */
public class TestPeripheral {
    public static void reset() throws Exception {
        BeaconScanner scanner = BT._bt;
        BT._bt = null;
        if (scanner != null) {
            scanner.beacons.scanTimer.cancel();
            Field field = BeaconScanner.class.getDeclaredField("scanTimer");
            field.setAccessible(true);
            ((ScanStateTask) field.get(scanner)).timer.cancel();
        }
    }

    public static BluetoothAdapter adapter() {
        Context context = RuntimeEnvironment.getApplication();
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Waits, running main-thread tasks, until the condition holds; fails after 10 s. */
    public static void await(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static void awaitScanning() throws InterruptedException {
        await("a scan", () -> !shadowOf(adapter()).getLeScanCallbacks().isEmpty());
    }

    /** One advertisement of the named device to every running scan; main-thread events are delivered. */
    public static BluetoothDevice advertise(String mac, String name, int rssi, byte[] record) {
        BluetoothDevice device = adapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, record);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return device;
    }

    /** An advertisement with only the flags structure. */
    public static byte[] flagsOnly() {
        return new byte[]{2, 1, 6};
    }
}
