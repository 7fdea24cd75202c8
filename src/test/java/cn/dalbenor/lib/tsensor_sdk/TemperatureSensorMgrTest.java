/*
 * Feeds temperature sensor data through a simulated peripheral and checks each decoded reading,
 * first from advertisements and then from notifications of a connected sensor. setUp starts the
 * library and clears and reinitialises TemperatureSensorMgr. It registers a handler that collects
 * readings and not-scanned addresses, then waits for scanning. The advert and bytes helpers build
 * raw payloads. assertReading compares every field of one reading, using small tolerances for the
 * floats.
 */
package cn.dalbenor.lib.tsensor_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.TestPeripheral;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TemperatureSensorMgrTest {
    static final String MAC = "7E:00:00:00:00:01";
    final List<TemperatureSensorData> data = Collections.synchronizedList(new ArrayList<>());
    final List<String> gone = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        TestPeripheral.startLibrary();
        TemperatureSensorMgr._receiver = null;
        TemperatureSensorMgr.init();
        TemperatureSensorMgr.ListenTSensorEvent(new OnTemperatureSensorEventHandler() {
            public void onSensorData(TemperatureSensorData d) { data.add(d); }
            public void onSensorNotScannedAnymore(String mac) { gone.add(mac); }
        }, true);
        TestPeripheral.awaitScanning();
    }

    @After
    public void tearDown() throws Exception {
        TestPeripheral.reset();
    }

    /** Flags, then the service data structure. */
    static byte[] advert(int... serviceData) {
        // A flags structure comes first (length 2, type 1 for Flags, value 6), and the service
        // data bytes follow unchanged.
        byte[] r = new byte[3 + serviceData.length];
        r[0] = 2;
        r[1] = 1;
        r[2] = 6;
        // Each value is cut to its low eight bits, so 0xC4 and 0xFF are stored as the signed bytes
        // -60 and -1.
        for (int i = 0; i < serviceData.length; i++) r[3 + i] = (byte) serviceData[i];
        return r;
    }

    static byte[] bytes(int... values) {
        byte[] r = new byte[values.length];
        for (int i = 0; i < values.length; i++) r[i] = (byte) values[i];
        return r;
    }

    /**
     * The expected readings use -9999 for fields a layout does not carry: humidity for layout 0,
     * and pressure and altitude for layout 1.
     */
    static void assertReading(TemperatureSensorData d, String version, float t, float p, float a, float h, int battery) {
        assertEquals(version, d.sensorVersion);
        assertEquals(t, d.temperature, 0.01);
        assertEquals(p, d.pressure, 0.01);
        assertEquals(a, d.altitude, 0.01);
        assertEquals(h, d.humidity, 0.1);
        assertEquals(battery, d.battery);
    }

    @Test
    public void scanLayoutsAreDecoded() throws Exception {
        // temperature 25.00, pressure 1013.25, altitude -3.84, battery 90
        TestPeripheral.advertise(MAC, "T-Sensor", -60, advert(0x0D, 0x16, 0x05, 0x18,
                0x00, 0x09, 0xC4, 0x01, 0x8B, 0xCD, 0x0F, 0xFE, 0x80, 90));
        // Same layout byte 0 as the first advert, but one byte longer (length 0x0E = 14 against
        // 0x0D = 13). It decodes as V106 instead of V104.
        TestPeripheral.advertise(MAC, "T-Sensor", -61, advert(0x0E, 0x16, 0x05, 0x18, 0x00,
                0x0F, 0xFF, 0x38, 0x01, 0x8B, 0xCD, 0x00, 0x00, 0x64, 80));
        TestPeripheral.advertise(MAC, "T-Sensor", -62, advert(0x0B, 0x16, 0x05, 0x18, 0x01,
                0x66, 0x66, 0x00, 0x80, 0x00, 0x00, 70));
        TestPeripheral.advertise("7E:00:00:00:00:02", "Other", -60, advert(0x0B, 0x16, 0x05, 0x18, 0x01,
                0x66, 0x66, 0x00, 0x80, 0x00, 0x00, 70));
        // Service data of no known layout is dropped.
        TestPeripheral.advertise(MAC, "T-Sensor", -63, advert(0x0B, 0x16, 0x05, 0x18, 0x09,
                0x66, 0x66, 0x00, 0x80, 0x00, 0x00, 70));

        // Only three of the five adverts yield readings: neither the one from the other address
        // named Other nor the one with layout byte 9 produces data.
        assertEquals(3, data.size());
        assertReading(data.get(0), "JW1407V015_TSensorV104", 25f, 1013.25f, -3.84f, -9999f, 90);
        assertReading(data.get(1), "JW1407V015_TSensorV106", -2f, 1013.25f, 1f, -9999f, 80);
        assertReading(data.get(2), "JW1407V016_TSensorV107", 25f, -9999f, -9999f, 50f, 70);
        assertEquals(MAC, data.get(2).mac);
        assertEquals("T-Sensor", data.get(2).name);
        assertEquals(-62, data.get(2).rssi);
        // calculateValue_PTA is also called directly: the bytes 0x0F, 0xFF, 0xFF give -0.01.
        assertEquals(-0.01f, TemperatureSensorMgr.calculateValue_PTA((byte) 0x0F, (byte) 0xFF, (byte) 0xFF), 1e-6);

        // A not-scanned timeout of 100, with no advert following, lets the event for MAC fire
        // within the wait.
        BT.setBeaconNotScannedTimeoutTimeLength(100);
        TestPeripheral.await("not scanned", () -> gone.contains(MAC));
    }

    @Test
    public void connectedSensorDataIsDecoded() throws Exception {
        BluetoothDevice device = TestPeripheral.advertise(MAC, "T-Sensor", -60, TestPeripheral.flagsOnly());
        TemperatureSensorMgr.setNeedConnect(MAC, true);
        TestPeripheral.advertise(MAC, "T-Sensor", -60, TestPeripheral.flagsOnly());
        BluetoothGatt gatt = TestPeripheral.acceptConnection(device, 1);
        TestPeripheral.await("connected", () -> BT.isBeaconConnected(MAC));
        // Readings from before the connection are dropped, so the count below covers only the
        // notifications.
        data.clear();

        // A notification starts with 'M', 'D' and the layout byte, then carries the same fields as
        // the matching advert, with battery last.
        TestPeripheral.notify(gatt, bytes('M', 'D', 0, 0x00, 0x09, 0xC4, 0x01, 0x8B, 0xCD, 0x00, 0x00, 0x64, 55));
        TestPeripheral.notify(gatt, bytes('M', 'D', 1, 0x66, 0x66, 0x00, 0x80, 0x00, 0x00, 44));
        // A second byte other than 'D' yields no reading, which leaves two.
        TestPeripheral.notify(gatt, bytes('M', 'X', 1, 0x66, 0x66, 0x00, 0x80, 0x00, 0x00, 44));

        assertEquals(2, data.size());
        assertReading(data.get(0), "JW1407V015_TSensorV106", 25f, 1013.25f, 1f, -9999f, 55);
        assertReading(data.get(1), "JW1407V016_TSensorV107", 25f, -9999f, -9999f, 50f, 44);
        // The layout 1 reading that arrives over the connection carries a date.
        assertTrue(data.get(1).date != null);
    }
}
