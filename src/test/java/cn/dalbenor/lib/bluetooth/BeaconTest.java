/*
 * Checks Beacon's advertisement parsing. Hand-built records, each a run of length-type-data
 * structures, go through setScanDataAndSplitToItems on a fresh Beacon, and the parsed fields are
 * read back. Both iBeacon and Eddystone frames are covered, along with the raw manufacturer and
 * service data a beacon keeps.
 */
package cn.dalbenor.lib.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** Advertisement parsing in Beacon: iBeacon, Eddystone UID and URL, service and manufacturer data. */
@RunWith(RobolectricTestRunner.class)
public class BeaconTest {
    static Beacon parse(byte[] record) {
        Beacon beacon = new Beacon("C0:00:00:00:00:01");
        beacon.setScanDataAndSplitToItems(record);
        return beacon;
    }

    @Test
    public void iBeaconAndManufacturerData() throws Exception {
        // Major 258 (0x0102) checks byte order; minor 65535 checks that the field is read
        // unsigned.
        Beacon beacon = parse(TestPeripheral.iBeacon("E2C56DB5DFFB48D2B060D0F5A71096E0", 258, 65535, -59));
        assertTrue(beacon._hasIBeaconData);
        assertFalse(beacon._hasEddystoneData);
        assertEquals("e2c56db5-dffb-48d2-b060-d0f5a71096e0", beacon._uuid);
        assertEquals(0x004C, beacon._companyID);
        assertEquals(258, beacon._major);
        assertEquals(65535, beacon._minor);
        // _txPower is private, so it is read by reflection.
        Field txPower = Beacon.class.getDeclaredField("_txPower");
        txPower.setAccessible(true);
        assertEquals(-59, txPower.getInt(beacon));

        byte[] manufacturer = beacon.getManufactureData();
        // The structure's length byte 0x1A (26) covers the type byte plus 25 data bytes, which
        // start with the company ID 0x004C in little-endian order.
        assertEquals(25, manufacturer.length);
        assertArrayEquals(new byte[]{0x4C, 0x00, 0x02, 0x15}, java.util.Arrays.copyOf(manufacturer, 4));
        assertNull(parse(TestPeripheral.flagsOnly()).getManufactureData());
        assertFalse(parse(TestPeripheral.flagsOnly())._hasIBeaconData);
    }

    static byte[] eddystone(int frameLength, byte... frame) {
        // Flags, a service UUID list holding 0xFEAA (little-endian), then the service-data header.
        // frameLength must count the 0x16 type byte, the two UUID bytes and the frame: 21 = 3 +
        // 18, 9 = 3 + 6.
        byte[] head = {2, 1, 6, 3, 3, (byte) 0xAA, (byte) 0xFE, (byte) frameLength, 0x16, (byte) 0xAA, (byte) 0xFE};
        byte[] r = new byte[head.length + frame.length];
        System.arraycopy(head, 0, r, 0, head.length);
        System.arraycopy(frame, 0, r, head.length, frame.length);
        return r;
    }

    @Test
    public void eddystoneUidAndUrlFramesAndServiceData() {
        byte[] uid = new byte[18];
        // Byte 0 is the UID frame type 0x00 and byte 1 the tx power (-20). The 16 bytes after them
        // are 10 of namespace (01 to 0a) and 6 of instance (0b to 10).
        uid[1] = -20;
        for (int i = 0; i < 16; i++) uid[2 + i] = (byte) (i + 1);
        Beacon beacon = parse(eddystone(21, uid));
        assertTrue(beacon._hasEddystoneData);
        assertEquals("0102030405060708090a", beacon._uidNamespace);
        assertEquals("0b0c0d0e0f10", beacon._uidInstance);

        // URL frame 0x10, tx power 0xEB (-21), scheme byte 1 read as "https", then the text "abc".
        byte[] url = {0x10, (byte) 0xEB, 1, 'a', 'b', 'c'};
        beacon = parse(eddystone(9, url));
        assertEquals("abc", beacon._url);
        assertEquals("https", beacon._urlType);
        assertEquals(-21, beacon._appMeasuredRssi);

        byte[] serviceData = beacon.getServiceData();
        // Service data is the whole structure: the length byte 9 plus 9 bytes, with the type 0x16
        // at index 1.
        assertEquals(10, serviceData.length);
        assertEquals(0x16, serviceData[1]);
        assertNull(parse(TestPeripheral.flagsOnly()).getServiceData());
    }
}
