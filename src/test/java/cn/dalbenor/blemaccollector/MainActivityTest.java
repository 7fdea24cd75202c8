/*
 * Drives MainActivity through its own views while TestPeripheral plays fake BLE advertisements.
 * Setup grants the scan, connect and location permissions, gives the shadow media player a clip
 * for the ding sound, and records every player created, so each newly counted device can be
 * matched to one ding. The tests cover the name filter, the counting and the Mac.txt export.
 */
package cn.dalbenor.blemaccollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.MediaPlayer;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import cn.dalbenor.lib.bluetooth.TestPeripheral;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    final List<MediaPlayer> dings = new ArrayList<>();
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestPeripheral.reset();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Registers a 200 ms duration with no preparation delay for the ding resource, so that a
        // player for it can be created and started under the shadow.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.ding),
                new ShadowMediaPlayer.MediaInfo(200, 0));
        // Set before the activity is built, so no player created during setup escapes the list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> dings.add(player));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        TestPeripheral.reset();
    }

    void scan(String prefix) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.et_name)).setText(prefix);
        activity.findViewById(R.id.bn_scan).performClick();
        // Waits until TestPeripheral reports that scanning has begun before any advertisement is
        // sent.
        TestPeripheral.awaitScanning();
    }

    String count() {
        return ((TextView) activity.findViewById(R.id.tv_total_count)).getText().toString();
    }

    @Test
    public void scanCountsEachMatchingNameOnceWithADing() throws Exception {
        scan("ble");
        TestPeripheral.advertise("AA:00:00:00:00:01", "BLE-One", -60, TestPeripheral.flagsOnly());
        TestPeripheral.advertise("AA:00:00:00:00:02", "ble_two", -70, TestPeripheral.flagsOnly());
        TestPeripheral.advertise("AA:00:00:00:00:01", "BLE-One", -61, TestPeripheral.flagsOnly());
        TestPeripheral.advertise("AA:00:00:00:00:03", "Other-BLE", -60, TestPeripheral.flagsOnly());
        TestPeripheral.advertise("AA:00:00:00:00:04", null, -60, TestPeripheral.flagsOnly());

        // Two, because only names that start with the prefix in any letter case count, the repeat
        // of :01 is not counted again, and both the null name and Other-BLE are skipped.
        assertEquals("2", count());
        assertEquals(2, dings.size());
        for (MediaPlayer ding : dings) {
            assertTrue(ding.isPlaying());
        }

        // A second click is expected to reset the count text, which then carries a suffix, unlike
        // the bare number shown during the scan.
        activity.findViewById(R.id.bn_scan).performClick();
        assertEquals("0个", count());
    }

    @Test
    public void copyWritesTheAddressesToMacTxt() throws Exception {
        File macTxt = new File(activity.getExternalFilesDir(null), "Mac.txt");
        activity.findViewById(R.id.bn_copy).performClick();
        // Before any scan, the export still writes Mac.txt, and it is empty.
        assertEquals("", new String(Files.readAllBytes(macTxt.toPath()), StandardCharsets.UTF_8));

        scan("");
        TestPeripheral.advertise("AA:00:00:00:00:01", "One", -60, TestPeripheral.flagsOnly());
        TestPeripheral.advertise("AA:00:00:00:00:02", "Two", -60, TestPeripheral.flagsOnly());
        activity.findViewById(R.id.bn_copy).performClick();
        // Addresses are joined with a comma and a space, in the order first seen; the empty prefix
        // matched both names.
        assertEquals("AA:00:00:00:00:01, AA:00:00:00:00:02",
                new String(Files.readAllBytes(macTxt.toPath()), StandardCharsets.UTF_8));
    }
}
