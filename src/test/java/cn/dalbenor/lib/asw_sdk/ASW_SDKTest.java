/*
 * Drives the ASW SDK end to end against a simulated peripheral. Only the stronger of two
 * same-named advertisements registers, startWork connects it, each command's bytes are checked as
 * written to the link, and text notifications from the device come back as module events. The test
 * shares the TestPeripheral event recorder with the BT layer so it can wait for each write to be
 * reported as sent. tearDown drops the library singleton so the next test starts fresh.
 */
package cn.dalbenor.lib.asw_sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.TestPeripheral;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ASW_SDKTest {
    static final String NEAR = "A5:00:00:00:00:01";
    /**
     * Synchronized so the test thread can read it while SDK callbacks append to it.
     */
    final List<String> log = Collections.synchronizedList(new ArrayList<>());
    final TestPeripheral.Events events = new TestPeripheral.Events();
    /**
     * Assigned once the connection is accepted; received() reads the latest written bytes from it,
     * so it must be set before any command is checked.
     */
    BluetoothGatt gatt;

    @After
    public void tearDown() throws Exception {
        TestPeripheral.reset();
    }

    /** Runs a send call and returns the bytes the device received. */
    byte[] received(boolean queued) throws InterruptedException {
        // A false return means the SDK did not queue the command, so no write would ever be
        // reported and the wait below would time out.
        assertTrue(queued);
        // Counts sent events before waiting, so a write reported for an earlier command cannot end
        // this wait; it ends once the count grows.
        int before = events.matching("sent").size();
        TestPeripheral.await("write", () -> events.matching("sent").size() > before);
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    @Test
    public void registerConnectCommandAndListen() throws Exception {
        Activity activity = TestPeripheral.startLibrary();
        ASW_SDK sdk = new ASW_SDK();
        sdk.initModule(activity);
        BT.listenBeaconEvent(events, true);
        sdk.listenModuleEvent(new OnASWSDKEventHandler() {
            public void onDeviceRegistered(String mac) { log.add("registered " + mac); }
            public void onDeviceConnected(String mac) { log.add("connected " + mac); }
            public void onDeviceDisconnected(String mac) { log.add("disconnected " + mac); }
            public void onDeviceRssiChanged(String mac, int rssi) { }
            public void onDeviceVibrating(String mac) { log.add("vibrating " + mac); }
            public void onDeviceTurningOff(String mac) { log.add("turning off " + mac); }
            public void onDeviceFirmwareVersion(String mac, String version) { log.add("version " + mac + " " + version); }
        }, true);

        sdk.startRegisterDevice();
        TestPeripheral.awaitScanning();
        // A weaker advertisement under the same name must not register.
        TestPeripheral.advertise("A5:00:00:00:00:02", "ASnore-W", -60, TestPeripheral.flagsOnly());
        assertTrue(log.isEmpty());
        BluetoothDevice device = TestPeripheral.advertise(NEAR, "ASnore-W", -40, TestPeripheral.flagsOnly());
        assertEquals(Collections.singletonList("registered " + NEAR), log);
        // Before startWork there is no link, so commands are refused.
        assertFalse(sdk.startVibrate(1, 1, 1));

        assertTrue(sdk.startWork());
        gatt = TestPeripheral.acceptConnection(device, 1);
        TestPeripheral.await("connected", () -> log.contains("connected " + NEAR));

        // Each value goes out as two big-endian bytes: 300 = 1*256+44, 1000 = 3*256+232, 500 =
        // 1*256+244.
        assertArrayEquals(new byte[]{1, 44, 3, (byte) 232, 1, (byte) 244}, received(sdk.startVibrate(300, 1000, 500)));
        // Stop is six zero bytes and turn-off a single zero byte, unlike the ASCII version query.
        assertArrayEquals(new byte[6], received(sdk.stopVibrate()));
        assertArrayEquals("Ver=?".getBytes(StandardCharsets.US_ASCII), received(sdk.getDeviceFirmwareVersion()));
        assertArrayEquals(new byte[1], received(sdk.turnOffDeivce()));

        // Each notification is mapped by its text: "V" to vibrating, "Ver=" to a version event
        // carrying the rest of the text, "O" to turning off.
        TestPeripheral.notify(gatt, "V".getBytes(StandardCharsets.US_ASCII));
        TestPeripheral.notify(gatt, "Ver=1.2".getBytes(StandardCharsets.US_ASCII));
        TestPeripheral.notify(gatt, "O".getBytes(StandardCharsets.US_ASCII));
        // The first two entries are the registered and connected lines. Turning off is followed by
        // a disconnect, after which commands are refused.
        assertEquals(Arrays.asList("vibrating " + NEAR, "version " + NEAR + " 1.2", "turning off " + NEAR, "disconnected " + NEAR),
                log.subList(2, log.size()));
        assertFalse(sdk.isDeviceConnected());
        assertFalse(sdk.getDeviceFirmwareVersion());
    }
}
