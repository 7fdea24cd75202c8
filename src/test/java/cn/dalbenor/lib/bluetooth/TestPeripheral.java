/*
 * Simulates the peripheral side of the library's BLE traffic through Robolectric's Bluetooth
 * shadows. It starts the library, feeds advertisements to every registered scan callback, accepts
 * the library's connectGatt attempts with a UART service, and raises notifications on that
 * service. Each call that fires library callbacks then idles the main looper, so events the
 * library posts there are delivered before the test checks them. Events records each handler
 * callback as one line for prefix matching. reset must run between tests, since BT._bt is static
 * and its timers keep running otherwise.
 */
package cn.dalbenor.lib.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import cn.dalbenor.lib.DalbenorLib;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Test side: plays the peripherals through Robolectric's Bluetooth shadows, and drops the BT
 * singleton (with its timer threads) that Robolectric keeps between tests.
 */
public class TestPeripheral {
    public static void reset() throws Exception {
        // Takes the scanner out of BT first, then stops its two timers so no task from one test
        // runs into the next. scanTimer is private, so it is reached by reflection.
        BeaconScanner scanner = BT._bt;
        BT._bt = null;
        if (scanner != null) {
            scanner.beacons.notScannedTimer.cancel();
            Field field = BeaconScanner.class.getDeclaredField("scanTimer");
            field.setAccessible(true);
            ((ScanStateTask) field.get(scanner)).timer.cancel();
        }
    }

    /** A fresh library on a started activity, with the Bluetooth and location permissions granted. */
    public static Activity startLibrary() throws Exception {
        // Drops any previous singleton before the library is set up again.
        reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DalbenorLib.init("YOUR_DALBENOR_LIB_KEY", activity, activity);
        return activity;
    }

    public static BluetoothAdapter adapter() {
        Context context = RuntimeEnvironment.getApplication();
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Waits, running main-thread tasks, until the condition holds; fails after 10 s. */
    public static void await(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The deadline is 10 s from the first call. An already-true condition returns at once
        // without sleeping.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // The sleep gives the library's timer threads time to work; idling then runs whatever
            // they posted to the main looper.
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
        // Iterates over a copy so a callback that starts or stops a scan does not change the set
        // mid-loop.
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

    /** An iBeacon advertisement: flags, then Apple's manufacturer data. */
    public static byte[] iBeacon(String uuidHex, int major, int minor, int txPower) {
        // 3 flag bytes, one length byte, then 26 bytes: type 0xFF, company ID, 0x02 0x15, 16 UUID
        // bytes, 2 major, 2 minor, 1 tx power.
        byte[] r = new byte[30];
        byte[] head = {2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, r, 0, head.length);
        // uuidHex must be 32 hex digits with no dashes; each pair becomes one byte.
        for (int i = 0; i < 16; i++) {
            r[9 + i] = (byte) Integer.parseInt(uuidHex.substring(2 * i, 2 * i + 2), 16);
        }
        // Major and minor are written big-endian; only their low 16 bits fit.
        r[25] = (byte) (major >> 8);
        r[26] = (byte) major;
        r[27] = (byte) (minor >> 8);
        r[28] = (byte) minor;
        r[29] = (byte) txPower;
        return r;
    }

    /** The UART service the library talks to: tx to write, rx to notify. */
    public static BluetoothGattService uartService() {
        // tx takes writes and rx sends notifications; rx carries a descriptor under commonUuid.
        BluetoothGattService service = new BluetoothGattService(GattUuids.serviceUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(GattUuids.txUuid(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(GattUuids.rxUuid(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        rx.addDescriptor(new BluetoothGattDescriptor(GattUuids.commonUuid(), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        return service;
    }

    /**
     * Waits for the library's n-th connection attempt to the device, marked Connecting once
     * connectGatt returned, then accepts it.
     */
    public static BluetoothGatt acceptConnection(BluetoothDevice device, int n) throws InterruptedException {
        // Waits for both the n-th gatt and the Connecting status, so the accept cannot run before
        // the library has recorded its attempt.
        await("connectGatt #" + n, () -> shadowOf(device).getBluetoothGatts().size() >= n
                && BT.getBeaconConnectStatus(device.getAddress()) == BeaconConnectStatus.Connecting);
        // n counts attempts from 1.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(n - 1);
        // The service is added before the connected callback so the library's service discovery
        // finds it.
        shadowOf(gatt).addDiscoverableService(uartService());
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        return gatt;
    }

    /** The peripheral notifies on its rx characteristic. */
    public static void notify(BluetoothGatt gatt, byte[] value) {
        BluetoothGattCharacteristic rx = gatt.getService(GattUuids.serviceUuid()).getCharacteristic(GattUuids.rxUuid());
        // The value is set on the characteristic first; the changed callback hands over only the
        // characteristic, so the value must be in place.
        rx.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, rx);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records every beacon event as one line, noting any that arrives off the main thread. */
    public static class Events implements OnBeaconEventHandler {
        public final List<String> log = Collections.synchronizedList(new ArrayList<>());

        void add(String line) {
            // Lines raised on any other thread are prefixed, so tests can check that every event
            // reached the main thread.
            log.add(Looper.myLooper() == Looper.getMainLooper() ? line : "off main thread: " + line);
        }

        @Override
        public void onBeaconConnectStatusChanged(String mac, BeaconConnectStatus oldStatus, BeaconConnectStatus newStatus) {
            add("status " + mac + " " + newStatus + " from " + oldStatus);
        }

        @Override
        public void onBeaconRssiChanged(String mac, int oldRssi, int newRssi) {
            add("rssi " + mac + " " + oldRssi + " " + newRssi);
        }

        @Override
        public void onBeaconScanEvent(BeaconScanEvent evt) {
            add("scan " + evt.beaconMac + " " + evt.isScanned);
        }

        @Override
        public void onBeaconData(String mac, byte[] data, String text) {
            add("data " + mac + " " + text);
        }

        @Override
        public void onDataSentToBeacon(String mac, byte[] data, String text) {
            add("sent " + mac + " " + text);
        }

        public List<String> matching(String prefix) {
            List<String> r = new ArrayList<>();
            // Iterating a synchronized list needs its lock held, or a concurrent add could break
            // the loop.
            synchronized (log) {
                for (String line : log) {
                    if (line.startsWith(prefix)) r.add(line);
                }
            }
            return r;
        }
    }
}
