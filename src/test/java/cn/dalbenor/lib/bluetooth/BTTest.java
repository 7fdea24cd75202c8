/*
 * Exercises the BT facade as an app does, against Robolectric's Bluetooth shadows driven by
 * TestPeripheral. setUp initialises the library with the adapter off and waits for a scan; each
 * test then advertises, connects, writes, notifies or reads RSSI, and checks the lines the Events
 * recorder logs. BT state is static and outlives a test, so tearDown resets it. Tests that need a
 * link go through connect(), which advertises each wanted device and accepts the library's
 * connection attempt. Most checks wait with TestPeripheral.await because the library works on its
 * own timer threads and posts events to the main looper.
 */
package cn.dalbenor.lib.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothStatusCodes;
import android.Manifest;
import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The BT front end as an app uses it: scan, filter, connect, send and receive, RSSI. */
@RunWith(RobolectricTestRunner.class)
public class BTTest {
    static final String MAC = "C0:00:00:00:00:01";
    /**
     * 32 hex digits with no dashes, because TestPeripheral.iBeacon parses it two characters at a
     * time.
     */
    static final String UUID = "E2C56DB5DFFB48D2B060D0F5A71096E0";
    final TestPeripheral.Events events = new TestPeripheral.Events();

    @Before
    public void setUp() throws Exception {
        // The README example, from an adapter that is off: the library turns it on, then scans.
        TestPeripheral.startLibrary();
        TestPeripheral.adapter().disable();
        BT.init(5000, 10000);
        BT.listenBeaconEvent(events, true);
        // -1 scans with no time limit; ScanStateTask never charges it.
        BT.setScanTimeLength(-1L);
        TestPeripheral.awaitScanning();
        // init must have switched the adapter back on before the scan could start.
        assertTrue(TestPeripheral.adapter().isEnabled());
    }

    @After
    public void tearDown() throws Exception {
        TestPeripheral.reset();
    }

    @Test
    public void scanRaisesEventsOnTheMainThreadThroughRssiAndNameFilters() throws Exception {
        // With this threshold the -70 advertisement passes and the -81 one is dropped.
        BT.setScanFilter_rssi(-80);
        BT.addScanFilter_beaconNameEqual("Tag");
        TestPeripheral.advertise(MAC, "Tag", -70, TestPeripheral.flagsOnly());
        TestPeripheral.advertise("C0:00:00:00:00:02", "Tag", -81, TestPeripheral.flagsOnly());
        // Dropped by the name filter despite the strongest signal.
        TestPeripheral.advertise("C0:00:00:00:00:03", "Other", -60, TestPeripheral.flagsOnly());
        assertEquals(Collections.singletonList("scan " + MAC + " true"), events.matching("scan"));
        // Events prefixes anything delivered off the main looper with "off main thread: ", so an
        // empty result means every event arrived on the main thread.
        assertTrue(events.matching("off main").isEmpty());

        // With a 100 ms timeout, a beacon that stops advertising is soon reported with isScanned
        // false.
        BT.setBeaconNotScannedTimeoutTimeLength(100);
        TestPeripheral.await("not scanned", () -> events.matching("scan " + MAC + " false").size() > 0);
    }

    @Test
    public void iBeaconFiltersKeepOnlyMatchingAdvertisements() throws Exception {
        iBeaconFilter filter = new iBeaconFilter();
        filter._uuid = UUID;
        // The major range is inclusive, so major 5 passes and major 6 fails. A flags-only record
        // has no iBeacon data and is dropped too.
        filter._majorMin = 1;
        filter._majorMax = 5;
        BT.addScanFilter_beaconFilter(filter);
        TestPeripheral.advertise("C0:00:00:00:00:01", "A", -60, TestPeripheral.iBeacon(UUID, 5, 1, -59));
        TestPeripheral.advertise("C0:00:00:00:00:02", "B", -60, TestPeripheral.iBeacon(UUID, 6, 1, -59));
        TestPeripheral.advertise("C0:00:00:00:00:03", "C", -60, TestPeripheral.flagsOnly());
        assertEquals(Collections.singletonList("scan C0:00:00:00:00:01 true"), events.matching("scan"));

        // Removing by a copy works, so filters are matched by value. B is then reported, and
        // clearBeaconScanFilter drops the re-added filter so C is reported as well: A, B and C
        // make three scan events.
        BT.removeScanFilter_beaconFilter(new iBeaconFilter(filter));
        TestPeripheral.advertise("C0:00:00:00:00:02", "B", -60, TestPeripheral.iBeacon(UUID, 6, 1, -59));
        BT.addScanFilter_beaconFilter(filter);
        BT.clearBeaconScanFilter();
        TestPeripheral.advertise("C0:00:00:00:00:03", "C", -60, TestPeripheral.flagsOnly());
        assertEquals(3, events.matching("scan").size());
    }

    @Test
    public void initWithoutBluetoothFailsUntilALaterInitFindsIt() throws Exception {
        TestPeripheral.reset();
        ShadowContextImpl context = Shadow.extract(RuntimeEnvironment.getApplication().getBaseContext());
        Object manager = RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        // With no Bluetooth service, init fails, and the second call shows the failure repeats
        // instead of being cached.
        context.setSystemService(Context.BLUETOOTH_SERVICE, null);
        assertFalse(BT.init(5000, 10000));
        assertFalse(BT.init(5000, 10000));
        BT.setScanTimeLength(-1L);

        context.setSystemService(Context.BLUETOOTH_SERVICE, manager);
        // Once the manager is back, a later init succeeds and starts scanning.
        assertTrue(BT.init(5000, 10000));
        BT.setScanTimeLength(-1L);
        // Waits until the library's own scan callback is registered on the adapter.
        TestPeripheral.await("a scan", () -> shadowOf(TestPeripheral.adapter()).getLeScanCallbacks().contains(BT._bt.leScanCallback));
    }

    /** The beacons are found in one scan and connected together; returns their links. */
    List<BluetoothGatt> connect(String... macs) throws Exception {
        List<BluetoothDevice> devices = new ArrayList<>();
        for (String mac : macs) {
            devices.add(TestPeripheral.advertise(mac, "Tag", -60, TestPeripheral.flagsOnly()));
            // Every device is marked as wanted before the extra advertisement below.
            BT.setNeedConnect(mac, true);
        }
        // Advertises the first device once more after every MAC has been marked for connecting.
        TestPeripheral.advertise(macs[0], "Tag", -60, TestPeripheral.flagsOnly());
        List<BluetoothGatt> gatts = new ArrayList<>();
        // Each device's first connection attempt is accepted, in the order given.
        for (BluetoothDevice device : devices) gatts.add(TestPeripheral.acceptConnection(device, 1));
        for (String mac : macs) TestPeripheral.await("connected", () -> BT.isBeaconConnected(mac));
        return gatts;
    }

    @Test
    public void connectReconnectAndDisconnect() throws Exception {
        BluetoothGatt gatt = connect(MAC).get(0);
        TestPeripheral.await("Connected event", () -> events.matching("status " + MAC + " Connected").size() == 1);
        // A connect passes through Connecting; each event names the state it left.
        assertEquals(Arrays.asList("status " + MAC + " Connecting from Disconnected", "status " + MAC + " Connected from Connecting"),
                events.matching("status"));
        assertEquals(BeaconConnectStatus.Connected, BT.getBeaconConnectStatus(MAC));
        assertNotNull(BT.getBeacon(MAC));

        // The link drops while the beacon is still wanted: the library connects it again.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_DISCONNECTED);
        // The reconnect is the library's second connectGatt to this device.
        TestPeripheral.acceptConnection(BT.getBeacon(MAC)._device, 2);
        TestPeripheral.await("connected again", () -> BT.isBeaconConnected(MAC));

        BT.setNeedConnect(MAC, false);
        // Unwanting a beacon sets Disconnected before this call returns, although the events reach
        // the handler later on the main looper.
        assertEquals(BeaconConnectStatus.Disconnected, BT.getBeaconConnectStatus(MAC));
        TestPeripheral.await("Disconnected event", () -> events.matching("status " + MAC + " Disconnected").size() >= 2);
        // Both changes happened before the main thread ran; each event still carries its own.
        List<String> status = events.matching("status");
        assertEquals(Arrays.asList("status " + MAC + " Disconnecting from Connected", "status " + MAC + " Disconnected from Disconnecting"),
                status.subList(status.size() - 2, status.size()));

        BT.setNeedConnect(MAC, true);
        // Wanting it again makes a third attempt.
        TestPeripheral.acceptConnection(BT.getBeacon(MAC)._device, 3);
        TestPeripheral.await("connected a third time", () -> BT.isBeaconConnected(MAC));
        BT.doDisconnectBeaconOnce(MAC);
        // doDisconnectBeaconOnce drops the link before returning.
        assertFalse(BT.isBeaconConnected(MAC));

        BT.removeBeacon(MAC);
        // removeBeacon takes the beacon out of the map entirely.
        assertNull(BT.getBeacon(MAC));
    }

    @Test
    public void queuedDataIsWrittenOnceConnectedAndNotificationsArrive() throws Exception {
        // Data for a beacon that is not yet connected is queued and written once the link is up.
        BT.appendDataToSend(MAC, "hello");
        BluetoothGatt gatt = connect(MAC).get(0);
        TestPeripheral.await("sent", () -> events.matching("sent " + MAC + " hello").size() == 1);
        assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), shadowOf(gatt).getLatestWrittenBytes());
        // A successful write removes its entry from the queue.
        assertEquals(0, BT._bt.writeQueue.size());

        // A notification on rx comes back as a data event carrying the decoded text.
        TestPeripheral.notify(gatt, "world".getBytes(StandardCharsets.UTF_8));
        assertEquals(Collections.singletonList("data " + MAC + " world"), events.matching("data"));

        // An entry for an address never connected stays queued until clearSendingBuffer empties
        // the queue.
        BT.appendDataToSend("C0:00:00:00:00:09", new byte[]{1, 2});
        BT.clearSendingBuffer();
        assertEquals(0, BT._bt.writeQueue.size());
    }

    @Test
    public void aWriteThatKeepsFailingStaysQueuedAndTheNextOneGoes() throws Exception {
        BluetoothGatt failing = connect(MAC, "C0:00:00:00:00:02").get(0);
        // Only the first link's writes fail from here on.
        shadowOf(failing).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
        BT.appendDataToSend(MAC, "stuck");
        BT.appendDataToSend("C0:00:00:00:00:02", "next");
        // A stuck entry does not block the second device's write.
        TestPeripheral.await("the next write", () -> events.matching("sent C0:00:00:00:00:02 next").size() == 1);
        // The failing entry is kept for retry instead of being dropped.
        assertEquals(1, BT._bt.writeQueue.size());
        // Emptied so no retries continue into the next test.
        BT.clearSendingBuffer();
    }

    @Test
    public void rssiReadsGoOnOnceTheConnectPermissionIsGrantedAgain() throws Exception {
        BluetoothGatt gatt = connect(MAC).get(0);
        // Connected links' RSSI is read every 50 ms.
        BT.setTimeIntervalForReadingAllConnectedBeaconRssi(50);
        shadowOf(gatt).setRssi(-50);
        // Only links up for over 3 s are read.
        TestPeripheral.await("a read", () -> events.matching("rssi " + MAC + " -60 -50").size() == 1);
        // While BLUETOOTH_CONNECT is withheld for 300 ms, no -50 to -55 change is reported; after
        // the grant, reads pick up the new value.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        Thread.sleep(300);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(gatt).setRssi(-55);
        TestPeripheral.await("a read after the grant", () -> events.matching("rssi " + MAC + " -50 -55").size() == 1);
    }

    @Test
    public void rssiChangesAreReportedAndSmoothed() throws Exception {
        TestPeripheral.advertise(MAC, "Tag", -60, TestPeripheral.flagsOnly());
        // A repeat at the same strength raises no event. The first one reports -255, the value of
        // a beacon not yet heard, to -60, and the third -60 to -70: two events.
        TestPeripheral.advertise(MAC, "Tag", -60, TestPeripheral.flagsOnly());
        TestPeripheral.advertise(MAC, "Tag", -70, TestPeripheral.flagsOnly());
        assertEquals(2, events.matching("rssi " + MAC).size());

        // Strongest first, weighted, rounded to the nearest. All four scans come before the main
        // thread runs, and each event still carries its own change.
        BT.enableRssiSmoother(true, new float[]{0.5f, 0.25f, 0.25f});
        assertTrue(BT.isRssiSmootherEnabled());
        BluetoothDevice device = TestPeripheral.adapter().getRemoteDevice("C0:00:00:00:00:02");
        // Raw readings go straight into the scan callback, so all four are handled before the main
        // looper runs.
        for (int rssi : new int[]{-60, -70, -80, -80}) {
            shadowOf(TestPeripheral.adapter()).getLeScanCallbacks().iterator().next().onLeScan(device, rssi, TestPeripheral.flagsOnly());
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Third reading: 0.5*-60 + 0.25*-70 + 0.25*-80 = -67.5, reported as -67. The fourth keeps
        // only the latest three (-70, -80, -80): 0.5*-70 + 0.25*-80 + 0.25*-80 = -75.
        assertEquals(Arrays.asList("rssi C0:00:00:00:00:02 -255 -60", "rssi C0:00:00:00:00:02 -60 -62",
                "rssi C0:00:00:00:00:02 -62 -67", "rssi C0:00:00:00:00:02 -67 -75"), events.matching("rssi C0:00:00:00:00:02"));
        // The raw value stays unsmoothed: the last reading, -80.
        assertEquals(-80, BT.getBeacon("C0:00:00:00:00:02").getRssiRawValueNow());

        // A weaker signal than the 1 m reference is farther away.
        assertEquals(Math.pow(10, 0.5), BT.calculateDistance(-69, 2f, -59), 1e-9);
        // Grid 0 is strongest and 5 weakest. -70, midway between -100 and -40, falls in 3;
        // readings beyond either end clamp to 0 or 5.
        assertEquals(3, BT.calculateSignalGrid(-100, -40, -70));
        assertEquals(0, BT.calculateSignalGrid(-100, -40, -30));
        assertEquals(5, BT.calculateSignalGrid(-100, -40, -110));
    }
}
