/*
 * Covers library helpers as a caller would use them: launcher shortcut broadcasts, music volume
 * scaling, the crash handler's log file and chaining, the demo toast for a blank key,
 * PermissionHelper's choice of what to request and which callback to call, and RadarView's sizing,
 * drawing and sweep. Most tests start the library through TestPeripheral first; the radar test
 * hosts the view in a plain activity with native graphics so that its pixels can be read.
 */
package cn.dalbenor.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;

import cn.dalbenor.lib.bluetooth.TestPeripheral;
import cn.dalbenor.lib.util.PermissionHelper;
import cn.dalbenor.lib.view.RadarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Shortcut, volume, crash log, permissions and the radar view, as a caller uses them. */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    @Test
    public void shortcutCreateAndDeleteBroadcastToTheLauncher() throws Exception {
        Activity activity = TestPeripheral.startLibrary();
        Application app = RuntimeEnvironment.getApplication();
        int name = cn.dalbenor.blemaccollector.R.string.app_name;
        // No shortcut is reported before one is created.
        assertFalse(Shortcut.Exist(app, name));

        Shortcut.Create(app, activity, android.R.drawable.sym_def_app_icon, name);
        Shortcut.Delete(app, name);
        // Broadcasts are read back in order: the install from Create, then the uninstall from
        // Delete.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", sent.get(0).getAction());
        assertEquals("BLE Mac Collector", sent.get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent.ShortcutIconResource icon = sent.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        // The icon travels as a resource name in package:type/entry form, and the launch intent
        // targets the calling activity's class.
        assertEquals("android:drawable/sym_def_app_icon", icon.resourceName);
        Intent target = sent.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(activity.getClass().getName(), target.getComponent().getClassName());
        assertEquals("com.android.launcher.action.UNINSTALL_SHORTCUT", sent.get(1).getAction());
        assertEquals("BLE Mac Collector", sent.get(1).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
    }

    @Test
    public void musicVolumeIsAFractionOfTheMaximum() throws Exception {
        TestPeripheral.startLibrary();
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        AudioMgr.init();
        AudioMgr.setMusicVolume(0.5);
        // The expected level is the maximum divided by 2 in integer division: a maximum of 15
        // would give 7.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void crashIsLoggedThenPassedOnAndABlankKeyShowsTheDemoToast() throws Exception {
        Activity activity = TestPeripheral.startLibrary();
        List<Throwable> passedOn = new ArrayList<>();
        // Installed before init, this default handler records every exception that DalbenorLib
        // passes on.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        try {
            // Twice, as a re-created activity does: the crash still reaches the earlier handler.
            DalbenorLib.init("YOUR_DALBENOR_LIB_KEY", activity, activity);
            DalbenorLib.init("YOUR_DALBENOR_LIB_KEY", activity, activity);
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("boom in a thread");
            });
            crashing.start();
            // Waits up to 15 seconds for the thread, and with it the crash handler, to finish.
            crashing.join(15000);
            assertEquals("boom in a thread", passedOn.get(0).getMessage());
        } finally {
            // Reset in finally so that later tests run without this handler.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
        String log = null;
        // Any log file that contains the message is taken; it must begin with the package name,
        // version name and version code, one per line.
        for (File file : new File(PathHelper.getSubFolderFullPath_Logs()).listFiles()) {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            if (text.contains("boom in a thread")) log = text;
        }
        assertTrue(log, log.startsWith("packname:cn.dalbenor.blemaccollector\nversionname:1.0.2\nversioncode:3\n"));

        // A key of a single space counts as blank and brings up the DEMO toast.
        DalbenorLib.init(" ", activity, activity);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("DEMO"));
    }

    @Test
    public void permissionHelperRequestsOnlyWhatIsMissingAndPicksTheCallback() throws Exception {
        Activity activity = TestPeripheral.startLibrary();
        String fine = Manifest.permission.ACCESS_FINE_LOCATION;
        String camera = Manifest.permission.CAMERA;
        String audio = Manifest.permission.RECORD_AUDIO;
        // Fine location is not requested, so it is already granted here; only the two missing
        // permissions are asked for, under the given code 7.
        PermissionHelper.checkAndRequestMorePermissions(new String[]{fine, camera, audio}, 7);
        assertArrayEquals(new String[]{camera, audio}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);

        List<String> calls = new ArrayList<>();
        PermissionHelper.PermissionCheckCallBack callBack = new PermissionHelper.PermissionCheckCallBack() {
            public void onHasPermission() { calls.add("has"); }
            public void onUserHasAlreadyTurnedDown(String... p) { calls.add("down " + Arrays.toString(p)); }
            public void onUserHasAlreadyTurnedDownAndDoNotAsk(String... p) { calls.add("do not ask " + Arrays.toString(p)); }
        };
        PermissionHelper.checkMultiplePermissions(new String[]{fine}, callBack);
        PermissionHelper.checkMultiplePermissions(new String[]{fine, camera, audio}, callBack);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(camera, true);
        PermissionHelper.checkMultiplePermissions(new String[]{fine, camera, audio}, callBack);
        PermissionHelper.onRequestMorePermissionsResult(new String[]{camera, audio}, callBack);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(audio, true);
        PermissionHelper.onRequestMorePermissionsResult(new String[]{camera, audio}, callBack);
        // Trace: fine location alone is granted, giving has; with camera and audio missing and no
        // rationale, the result is do not ask; once camera shows a rationale, the check says down,
        // yet the result handler still says do not ask until audio shows one too.
        assertEquals(Arrays.asList("has",
                "do not ask [" + camera + ", " + audio + "]",
                "down [" + camera + ", " + audio + "]",
                "do not ask [" + camera + ", " + audio + "]",
                "down [" + camera + ", " + audio + "]"), calls);
    }

    static int angle(RadarView radar) throws Exception {
        // Reads the private _currentAngle field by reflection.
        Field field = RadarView.class.getDeclaredField("_currentAngle");
        field.setAccessible(true);
        return field.getInt(radar);
    }

    /** Just above the line right of the centre the sweep ends dark; just below it, it starts light. */
    static void assertSweepCentred(RadarView radar, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        radar.draw(new Canvas(bitmap));
        // For size 317 the samples fall at x 237 and y 155 and 161, with green below 0x90 above
        // the line and over 0xE0 below it.
        assertTrue(Color.green(bitmap.getPixel(size * 3 / 4, size / 2 - 3)) < 0x90);
        assertTrue(Color.green(bitmap.getPixel(size * 3 / 4, size / 2 + 3)) > 0xE0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void radarViewSizesAndSweepsUntilStopped() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RadarView inflated = new RadarView(activity, Robolectric.buildAttributeSet().build());
        // Both specs are 0, which means UNSPECIFIED with size 0, so the view falls back to its
        // default of 317 pixels.
        inflated.measure(0, 0);
        assertEquals(317, inflated.getMeasuredWidth());
        inflated.layout(0, 0, 317, 317);
        assertSweepCentred(inflated, 317);

        RadarView radar = new RadarView(activity);
        radar.setViewSize(120);
        activity.setContentView(radar);
        // The exact 10 pixels is ignored: the size follows setViewSize in dp, rounded to pixels
        // with +0.5, so at density 1.5, 120 dp would be 180.
        radar.measure(View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY), 0);
        int px = (int) (120 * activity.getResources().getDisplayMetrics().density + 0.5f);
        assertEquals(px, radar.getMeasuredWidth());
        assertEquals(px, radar.getMeasuredHeight());

        // Resized once laid out: the next layout takes the new size, and the sweep its centre.
        shadowOf(Looper.getMainLooper()).idle();
        radar.setViewSize(200);
        shadowOf(Looper.getMainLooper()).idle();
        px = (int) (200 * activity.getResources().getDisplayMetrics().density + 0.5f);
        assertEquals(px, radar.getWidth());
        assertSweepCentred(radar, px);

        radar.start();
        // Waits on real time until the sweep angle exceeds 5.
        TestPeripheral.await("a sweep", () -> {
            try {
                return angle(radar) > 5;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        radar.stop();
        // The first sleep and idle let any step already under way land before the angle is read;
        // the second checks that nothing moves after that.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        int stopped = angle(radar);
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(stopped, angle(radar));
    }
}
