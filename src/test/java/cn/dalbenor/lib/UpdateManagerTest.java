/*
 * Runs UpdateManager's check against a small HTTP server on a free local port, which serves the
 * xml field as version.xml and fixed bytes as app.apk. check() starts a manager for a URL and
 * waits until it shows a dialog or reports that it has finished. The tests cover the notice text,
 * the download into apk_files, a refused apk name, the older XML keys, the Later button, and cases
 * that end without any dialog.
 */
package cn.dalbenor.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;

import cn.dalbenor.lib.bluetooth.TestPeripheral;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The update check against a version XML served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    /**
     * Plain text rather than a real package, so nothing downloaded from it is expected to be
     * installed.
     */
    static final byte[] APK = "not really an apk".getBytes(StandardCharsets.US_ASCII);
    HttpServer server;
    String base;
    /**
     * volatile because each test writes it and the server's own thread reads it.
     */
    volatile String xml;
    Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = TestPeripheral.startLibrary();
        // Port 0 lets the system pick a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/version.xml", exchange -> reply(exchange, xml.getBytes(StandardCharsets.UTF_8)));
        server.createContext("/app.apk", exchange -> reply(exchange, APK));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static void reply(com.sun.net.httpserver.HttpExchange exchange, byte[] body) throws java.io.IOException {
        // Declares the exact body length before writing the body; closing the stream ends the
        // exchange.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    UpdateManager check(String url) throws InterruptedException {
        UpdateManager manager = new UpdateManager(activity, url, activity.getPackageName());
        manager.checkUpdate();
        // Either outcome ends the wait: a notice dialog, or a check that finished without one.
        TestPeripheral.await("a dialog or the end", () -> ShadowAlertDialog.getLatestAlertDialog() != null || manager.IsFinished());
        return manager;
    }

    @Test
    public void updateNowDownloadsTheApkAndInstallsOnlyWhenSignedAlike() throws Exception {
        // Storage is reported as mounted for the download.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        xml = "<update><version_code>4</version_code><version_name>1.0.3</version_name><apk_name>app</apk_name>"
                + "<apk_url>" + base + "/app.apk</apk_url><description_cn>新版</description_cn>"
                + "<description_en>New build</description_en></update>";
        UpdateManager manager = check(base + "/version.xml");
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        // The notice shows the installed and available versions as name(code), then the English
        // description.
        assertEquals("Installed: 1.0.2(3)\nAvailable: 1.0.3(4)\nNew build", shadowOf(notice).getMessage().toString());

        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the progress dialog, with its update_progress view, appear.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(progress.findViewById(R.id.update_progress));
        TestPeripheral.await("download", manager::IsFinished);
        File apk = new File(PathHelper.getSubFolderFullPath("apk_files"), "app.apk");
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        // The bytes are not an apk signed like the app, so no installer activity is expected to
        // start.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aRejectedApkNameFinishesTheDownload() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // An apk_name of ../x would point outside apk_files; the download is expected to end and
        // leave no such file.
        xml = "<update><version_code>4</version_code><apk_name>../x</apk_name><apk_url>" + base + "/app.apk</apk_url></update>";
        UpdateManager manager = check(base + "/version.xml");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestPeripheral.await("the failed download", manager::IsFinished);
        assertFalse(new File(PathHelper.getSubFolderFullPath("apk_files"), "../x.apk").exists());
    }

    @Test
    public void laterFinishesAndTheOlderKeysAreRead() throws Exception {
        // Older key names: version, name and url take the place of version_code, version_name and
        // apk_url.
        xml = "<update><version>5</version><name>2.0</name><url>" + base + "/app.apk</url></update>";
        UpdateManager manager = check(base + "/version.xml");
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(notice).getMessage().toString().contains("Available: 2.0(5)"));
        // While the notice is open the check has not finished; Later ends it.
        assertFalse(manager.IsFinished());
        notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.IsFinished());
    }

    @Test
    public void unreachableOrEqualVersionFinishesWithoutADialog() throws Exception {
        xml = "<update><version_code>3</version_code><version_name>1.0.2</version_name></update>";
        assertTrue(check(base + "/version.xml").IsFinished());
        // An equal version code, 3, and a missing file, which the server answers with 404, both
        // finish with no dialog.
        assertTrue(check(base + "/missing.xml").IsFinished());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // A toast mentioning usesCleartextTraffic is still expected to appear.
        TestPeripheral.await("the cleartext notice", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("usesCleartextTraffic"));
    }
}
