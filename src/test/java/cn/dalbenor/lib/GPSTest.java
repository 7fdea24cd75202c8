/*
 * Exercises the GPS singleton against Robolectric's location manager. Each test starts the
 * library, clears the singleton and registers a handler that records every pair of WGS-84 and
 * GCJ-02 fixes; fix() then plays one location through the provider GPS chose. The tests check the
 * GCJ-02 shift, the removal of the handler, a provider enabled only after init, and the toast and
 * permission request when location access is denied.
 */
package cn.dalbenor.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import cn.dalbenor.lib.bluetooth.TestPeripheral;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GPSTest {
    final List<Location[]> fixes = new ArrayList<>();
    final OnGPSEventHandler handler = (wgs84, gcj02) -> fixes.add(new Location[]{wgs84, gcj02});
    Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = TestPeripheral.startLibrary();
        // Clearing the static _instance keeps getInstance from handing back the object an earlier
        // test set up.
        GPS._instance = null;
        GPS.getInstance().ListenEvent(handler, true);
    }

    void fix(double lat, double lon) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Uses the provider GPS chose in init, so the fix arrives where GPS listens.
        Location location = new Location(GPS.getInstance()._bestProvider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Updates were asked for at most once a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // Stamped after the clock has moved on, so each fix is newer than the one before it.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(location);
        // Runs the main looper so the listener callback is delivered before fix returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachFixReachesHandlersAsWgs84AndGcj02() {
        GPS.getInstance().init();
        assertNotNull(GPS.getInstance()._bestProvider);

        fix(39.9, 116.4);
        assertEquals(1, fixes.size());
        assertEquals(39.9, fixes.get(0)[0].getLatitude(), 1e-9);
        double dLat = fixes.get(0)[1].getLatitude() - 39.9;
        double dLon = fixes.get(0)[1].getLongitude() - 116.4;
        // At 39.9, 116.4 the GCJ-02 point is expected north-east of the input, by 0.001 to 0.003
        // degrees of latitude and 0.005 to 0.008 of longitude.
        assertTrue(dLat + " " + dLon, dLat > 0.001 && dLat < 0.003 && dLon > 0.005 && dLon < 0.008);

        fix(48.85, 2.35);
        // At 48.85, 2.35 the GCJ-02 copy is expected to equal the input, because no shift applies
        // there.
        assertEquals(48.85, fixes.get(1)[1].getLatitude(), 1e-9);
        assertEquals(2.35, fixes.get(1)[1].getLongitude(), 1e-9);
        // GetLocationGcj02 is expected to hold the latest converted fix.
        assertEquals(fixes.get(1)[1], GPS.getInstance().GetLocationGcj02());

        GPS.getInstance().ListenEvent(handler, false);
        // With the handler removed, a further fix leaves the list at two.
        fix(39.9, 116.4);
        assertEquals(2, fixes.size());
    }

    @Test
    public void withLocationOffAtStartFixesArriveOnceItIsTurnedOn() {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : manager.getAllProviders()) shadowOf(manager).setProviderEnabled(provider, false);
        GPS.getInstance().init();

        // Enabling only the chosen provider after init is enough for the fix to arrive.
        shadowOf(manager).setProviderEnabled(GPS.getInstance()._bestProvider, true);
        fix(39.9, 116.4);
        assertEquals(1, fixes.size());
        GPS.getInstance().ListenEvent(handler, false);
    }

    @Test
    public void withoutPermissionItToastsThenAsks() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        GPS.getInstance().init();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("location"));

        // The toast comes at once; the permission request follows only after three seconds of
        // main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                request.requestedPermissions);
        assertEquals(GPS.PERMISSION_REQUEST_CODE_CoarseAndFineLocation, request.requestCode);
        GPS.getInstance().ListenEvent(handler, false);
    }
}
