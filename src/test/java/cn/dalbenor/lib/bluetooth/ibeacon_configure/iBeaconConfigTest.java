/*
 * Drives an iBeacon configuration from start to finish against a simulated peripheral, then checks
 * that batch settings survive the cache and expand into a list of params walked by a cursor. The
 * first test starts the library and listens for beacon events. It waits on the "sent" events
 * logged for each written packet, and a PARAMS_SAVED notification from the device completes a run.
 * The simulated peripheral is reset after each test.
 */
package cn.dalbenor.lib.bluetooth.ibeacon_configure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class iBeaconConfigTest {
    static final String MAC = "1B:00:00:00:00:01";
    /**
     * Expected order of the seven packets: the event at each index must begin with "sent", the MAC
     * and the flag at the same index.
     */
    static final List<String> FLAGS = Arrays.asList("NAME+", "UUID1+", "UUID2+", "MAJORMINOR+", "INTERVAL+", "MISCBITS+", "TXPOWER+");

    @After
    public void tearDown() throws Exception {
        // Resets the simulated peripheral so that state from one test does not carry into the
        // next.
        TestPeripheral.reset();
    }

    @Test
    public void configuresTheTargetAndReportsDone() throws Exception {
        TestPeripheral.startLibrary();
        BT.init(5000, 10000);
        TestPeripheral.Events events = new TestPeripheral.Events();
        BT.listenBeaconEvent(events, true);
        List<Boolean> done = new ArrayList<>();
        iBeaconConfig config = new iBeaconConfig();
        // A null task is ignored: _task stays null, and the later check that done holds only one
        // true shows this call reported nothing.
        config.run(null, done::add);
        assertNull(config._task);

        iBeaconConfigTask task = new iBeaconConfigTask();
        task._iBeaconMac = MAC;
        task._params = new iBeaconConfigParam();
        config.run(task, done::add);
        // The run starts a scan for the target, so the advert is only sent once scanning is on and
        // can be picked up.
        TestPeripheral.awaitScanning();
        BluetoothDevice device = TestPeripheral.advertise(MAC, "JWTAG", -60, TestPeripheral.flagsOnly());
        BluetoothGatt gatt = TestPeripheral.acceptConnection(device, 1);
        // One write per entry in FLAGS must go out before the device answers.
        TestPeripheral.await("seven packets", () -> events.matching("sent").size() == 7);
        for (int i = 0; i < 7; i++) {
            assertTrue(events.log.toString(), events.matching("sent").get(i).startsWith("sent " + MAC + " " + FLAGS.get(i)));
        }
        // The device's PARAMS_SAVED notification ends the run: done receives true once, and the
        // target is disconnected afterwards.
        TestPeripheral.notify(gatt, "PARAMS_SAVED".getBytes(StandardCharsets.US_ASCII));
        assertEquals(Arrays.asList(true), done);
        // Done released the target.
        assertFalse(BT.isBeaconConnected(MAC));

        // An already connected target gets the packets at once, and only its own configuration
        // reports done.
        BT.setNeedConnect(MAC, true);
        gatt = TestPeripheral.acceptConnection(device, 2);
        TestPeripheral.await("connected again", () -> BT.isBeaconConnected(MAC));
        // A fresh iBeaconConfig sends to the already connected target without waiting for an
        // advert. done ending as [true, true] shows the first instance did not report a second
        // time.
        new iBeaconConfig().run(task, done::add);
        TestPeripheral.await("seven more", () -> events.matching("sent").size() == 14);
        TestPeripheral.notify(gatt, "PARAMS_SAVED".getBytes(StandardCharsets.US_ASCII));
        assertEquals(Arrays.asList(true, true), done);
    }

    @Test
    public void batchSettingIsCachedAndExpandedIntoParams() {
        Activity context = org.robolectric.Robolectric.buildActivity(Activity.class).get();
        iBeaconConfigParamSetting setting = iBeaconConfigParamSetting.sharedInstance();
        setting._beaconName = "TAG";
        setting._majorMin = 1;
        setting._majorMax = 2;
        setting._minorMin = 5;
        setting._minorMax = 6;
        setting._txPower = -4;
        // The values saved from the shared instance are read back by a separate instance.
        setting.saveToCache(context);
        iBeaconConfigParamSetting loaded = new iBeaconConfigParamSetting();
        loaded.loadFromCache(context);
        assertEquals("TAG", loaded._beaconName);
        assertEquals(6, loaded._minorMax);
        assertEquals(-4, loaded._txPower);

        iBeaconConfigParamList list = new iBeaconConfigParamList();
        assertNull(list.getCurrentParam());
        // Majors 1..2 and minors 5..6 expand to four params, with minor changing fastest: (1,5),
        // (1,6), (2,5), (2,6). The cursor starts on the first.
        list.update(loaded);
        assertEquals(5, list.getCurrentParam()._minor);
        // Moving before the first or past the last param returns false and leaves the cursor in
        // place, so after three steps it rests on (2,6).
        assertFalse(list.moveCursorToPrev());
        assertTrue(list.moveCursorToNext());
        assertTrue(list.moveCursorToNext());
        assertTrue(list.moveCursorToNext());
        assertFalse(list.haveNext());
        assertFalse(list.moveCursorToNext());
        assertEquals(2, list.getCurrentParam()._major);
        assertEquals(6, list.getCurrentParam()._minor);
        assertEquals("TAG", list.getCurrentParam()._beaconName);
        assertTrue(list.moveCursorToPrev());
        assertEquals(5, list.getCurrentParam()._minor);
        // resetCursor goes back to the first param, major 1.
        list.resetCursor();
        assertEquals(1, list.getCurrentParam()._major);
    }
}
