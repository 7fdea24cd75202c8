/*
 * Unit checks for the pieces scanning and connecting rest on: the pending write queue's cursor
 * bookkeeping, the Beacons map, UUID normalising, iBeacon filter bounds and equality, and how
 * ScanStateTask charges scan time. Most tests build the objects directly. The last one assembles a
 * BeaconScanner and ScanStateTask by hand and steps the task with run() instead of letting its
 * timer drive it.
 */
package cn.dalbenor.lib.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/** The rules BLE scanning and connecting rest on: write queue, beacon map, UUIDs, iBeacon filter bounds, scan time. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothRulesTest {
    @Test
    public void pendingWriteQueueKeepsItsCursorOnRemove() {
        PendingWriteQueue queue = new PendingWriteQueue();
        // enqueueText stores UTF-8 bytes, so "é" becomes two bytes.
        queue.enqueueText("aa:01", "é");
        queue.enqueue("AA:02", new byte[]{1});
        queue.enqueue("AA:03", new byte[]{2});
        assertArrayEquals("é".getBytes(StandardCharsets.UTF_8), queue.get(0).data);
        // Addresses match regardless of case: "aa:01" is found as "AA:01".
        assertTrue(queue.hasAddress("AA:01"));
        assertFalse(queue.hasAddress("AA:09"));

        queue.cursor = 2;
        // Removing an entry before the cursor shifts it down, from 2 to 1. Removing the entry at
        // the cursor leaves it at 1, and out-of-range indexes are ignored.
        queue.removeAt(0);
        assertEquals(1, queue.cursor);
        queue.removeAt(1);
        assertEquals(1, queue.cursor);
        queue.removeAt(5);
        queue.removeAt(-1);
        assertEquals(1, queue.size());
        assertEquals("AA:02", queue.get(0).address);
        // get returns null for any index outside the queue.
        assertNull(queue.get(1));
        assertNull(queue.get(-1));
    }

    @Test
    public void beaconsMapOperations() {
        Beacons beacons = new Beacons();
        Beacon a = beacons.get_createNewInstanceIfNotExist("A");
        // A second call returns the same instance instead of a new one.
        assertSame(a, beacons.get_createNewInstanceIfNotExist("A"));
        Beacon b = new Beacon("B");
        beacons.add_or_update(b);
        // The status changes after the beacon is added, and getBeacons still sees it, so the map
        // holds the instance itself.
        b.updateConnectStatus_raiseEventIfChanged(BeaconConnectStatus.Connected);
        assertEquals(2, beacons.count());
        assertTrue(beacons.contains("B"));
        assertNull(beacons.get(null));
        assertSame(beacons.get(beacons.getIndex("B")), b);
        assertEquals(-1, beacons.getIndex("C"));
        assertNull(beacons.get(2));
        assertEquals(1, beacons.getBeacons(BeaconConnectStatus.Connected).size());

        // getAll hands back a separate list; clearing it leaves the map at two.
        beacons.getAll().clear();
        assertEquals(2, beacons.size());
        // A new beacon starts Disconnected, so A is removed while the connected B stays.
        beacons.removeBeacons(BeaconConnectStatus.Disconnected);
        assertFalse(beacons.contains("A"));
        assertSame(b, beacons.remove("B"));
        assertEquals(0, beacons.size());
    }

    @Test
    public void uuidHelperIgnoresSeparatorsAndCase() {
        String dashed = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
        // formatShort strips dashes and lowercases.
        assertEquals("e2c56db5dffb48d2b060d0f5a71096e0", UUIDHelper.formatShort(dashed));
        // formatNormal also drops spaces, dots and commas.
        assertEquals(UUIDHelper.formatShort(dashed), UUIDHelper.formatNormal("e2c56db5 dffb.48d2,b060d0f5a71096e0"));
        assertTrue(UUIDHelper.equalUUID(dashed, "e2c56db5dffb48d2b060d0f5a71096e0"));
        assertFalse(UUIDHelper.equalUUID(dashed, "e2c56db5dffb48d2b060d0f5a71096e1"));
        // Two nulls are not equal.
        assertFalse(UUIDHelper.equalUUID(null, null));
        // Strings too short to be a UUID, and empty ones, give null.
        assertNull(UUIDHelper.formatShort("e2c56db5"));
        assertNull(UUIDHelper.formatNormal(""));
        assertFalse(UUIDHelper.isValidUUID("e2c56db5"));
        assertTrue(UUIDHelper.isValidUUID(dashed));
    }

    @Test
    public void iBeaconFilterBoundsAreInclusiveAndMinusOneIsUnchecked() {
        Beacon beacon = new Beacon("A");
        beacon._uuid = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";
        beacon._major = 10;
        beacon._minor = 20;
        iBeaconFilter filter = new iBeaconFilter();
        // A filter with nothing set matches any beacon but never null.
        assertTrue(filter.match(beacon));
        assertFalse(filter.match(null));

        filter._majorMin = 10;
        filter._majorMax = 10;
        filter._minorMin = 20;
        filter._minorMax = 20;
        // Bounds are inclusive; setting a bound to -1 stops it being checked.
        assertTrue(filter.match(beacon));
        filter._minorMax = 19;
        assertFalse(filter.match(beacon));
        filter._minorMax = -1;
        filter._majorMin = 11;
        assertFalse(filter.match(beacon));

        iBeaconFilter byUuid = new iBeaconFilter();
        // The filter's uuid is compared without regard to dashes or case.
        byUuid._uuid = "E2C56DB5DFFB48D2B060D0F5A71096E0";
        assertTrue(byUuid.match(beacon));
        byUuid._uuid = "E2C56DB5DFFB48D2B060D0F5A71096E1";
        assertFalse(byUuid.match(beacon));
        assertEquals(byUuid, new iBeaconFilter(byUuid));

        // Without a uuid, filters compare by their bounds alone.
        iBeaconFilter byMajor = new iBeaconFilter();
        byMajor._majorMin = 1;
        byMajor._majorMax = 10;
        iBeaconFilter byMinor = new iBeaconFilter();
        byMinor._minorMin = 5;
        byMinor._minorMax = 5;
        assertNotEquals(byMajor, byMinor);
        assertEquals(byMinor, new iBeaconFilter(byMinor));
        assertNotEquals(byMajor, byUuid);
    }

    @Test
    public void remainingScanTimeRules() throws Exception {
        TestPeripheral.startLibrary();
        BeaconScanner scanner = new BeaconScanner();
        // Stops the beacons' not-scanned timer so nothing runs in the background, and links the
        // write queue back to the scanner.
        scanner.beacons.notScannedTimer.cancel();
        scanner.writeQueue = new PendingWriteQueue();
        scanner.writeQueue.setController(scanner);
        ScanStateTask task = new ScanStateTask();
        task.controller = scanner;

        // A finished window charges one window plus one interval, clamped at 0.
        task.setState(ScanStateTask.TimerAction.Scan_ReadRssi, false);
        task.remainingScanMs = 5000;
        task.stateElapsedMs = task.scanWindowMs;
        // The charge is at least 5000 ms here, so the remaining time clamps to 0, and the task
        // moves to the interval state.
        task.run();
        assertEquals(0, task.remainingScanMs);
        assertEquals(ScanStateTask.TimerAction.ScanInterval_ReadRssi, task.state);

        // -1 is unlimited and is never charged.
        task.setState(ScanStateTask.TimerAction.Scan_ReadRssi, false);
        task.remainingScanMs = -1;
        task.stateElapsedMs = task.scanWindowMs;
        task.run();
        assertEquals(-1, task.remainingScanMs);

        // Setting 0 while scanning goes back to ready at once.
        task.setState(ScanStateTask.TimerAction.ScanInterval_ReadRssi, false);
        // Setting 0 during the interval moves straight to the ready state.
        task.setRemainingScanMs(0);
        assertEquals(ScanStateTask.TimerAction.BluetoothReady_ReadRssi_AppendScanTimeIfPendingConnectOrSendTask, task.state);
        task.setRemainingScanMs(0);
        // startScan resets the elapsed time and enters the scan state even with no time left.
        task.startScan();
        assertEquals(0, task.stateElapsedMs);
        assertEquals(ScanStateTask.TimerAction.Scan_ReadRssi, task.state);
    }
}
