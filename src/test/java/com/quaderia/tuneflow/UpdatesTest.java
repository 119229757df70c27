/*
 * Drives the app's OTA update flow against the /ota/ route of StandInServer, which serves whatever
 * folder the RELEASE_DIR system property names. Each test launches the app through Harness, writes
 * a release with publish, and starts a check through the update manager or the JavaScript bridge.
 * It then waits with Harness.waitFor until the page, a toast or the installer session shows the
 * outcome. The @After hook clears the property, so a later test starts with no release and the
 * server answers 404.
 */
package com.quaderia.tuneflow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInstaller;
import android.webkit.WebResourceResponse;

import com.quaderia.tuneflow.stubs.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowToast;

/** Section F: update checks, update info and the native update against the stand-in's /ota/. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    /**
     * The bytes written as the release's APK file; the installer test compares the session's
     * contents with exactly these bytes.
     */
    private static final byte[] APK = "stand-in apk 2.0.0".getBytes(StandardCharsets.UTF_8);

    /**
     * The property is JVM-wide, so without this a release published by one test would still be
     * served to the next one.
     */
    @After public void noRelease() { System.clearProperty(StandInServer.RELEASE_DIR); }

    /** Points the stand-in at a new release folder: version.json and web files as name, content pairs. */
    private static File publish(String versionJson, String... webFiles) throws Exception {
        File dir = Files.createTempDirectory("release").toFile();
        new File(dir, "web").mkdirs();
        // webFiles alternates name and content, so i steps by two; an odd count would index past
        // the end and throw.
        for (int i = 0; i < webFiles.length; i += 2) {
            Files.write(new File(dir, "web/" + webFiles[i]).toPath(), webFiles[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        Files.write(new File(dir, "version.json").toPath(), versionJson.getBytes(StandardCharsets.UTF_8));
        // The server is pointed at the folder only after every file in it has been written.
        System.setProperty(StandInServer.RELEASE_DIR, dir.getPath());
        return dir;
    }

    /** A release folder: web version 101 with two files, native version 200 with its APK. */
    private static void publishRelease() throws Exception {
        File dir = publish("{\"version_code\":101,\"version_name\":\"1.0.1\","
                + "\"files\":[\"index.html\",\"app.js\"],\"native_version_code\":200,\"native_version_name\":\"2.0.0\","
                + "\"apk_url\":\"app-2.0.0.apk\"}", "index.html", "<html>OTA 101</html>", "app.js", "var ota = 101;");
        // The APK sits beside version.json under the name in apk_url, so /ota/app-2.0.0.apk
        // resolves to it.
        Files.write(new File(dir, "app-2.0.0.apk").toPath(), APK);
    }

    @Test public void silentCheckAppliesWebFilesReloadsThePageAndAnnouncesTheNativeUpdate() throws Exception {
        Harness app = Harness.launch();
        OTAUpdateManager ota = app.engine.getOtaManager();
        publishRelease();
        ShadowToast.reset();
        // false is the silent mode; the zero toast count asserted below is what this test checks
        // for it.
        ota.checkForUpdateAsync(false);
        // Waits until the recorded scripts include the call that tells the page about native
        // version 200, named 2.0.0.
        app.await(js -> js.stream().anyMatch(s -> s.contains("window.onNativeUpdateAvailable(200, \"2.0.0\")")));
        // The new index.html is loaded into the WebView as data, so the last loadDataWithBaseURL
        // call shows which page is live.
        Harness.waitFor(() -> shadowOf(app.webView).getLastLoadDataWithBaseURL().data.equals("<html>OTA 101</html>"));
        assertEquals(0, ShadowToast.shownToastCount());

        WebResourceResponse js = shadowOf(app.webView).getWebViewClient().shouldInterceptRequest(app.webView, MainActivityTest.request("https://com.quaderia.tuneflow/app.js"));
        assertEquals("application/javascript", js.getMimeType());
        assertEquals("var ota = 101;", new String(js.getData().readAllBytes(), StandardCharsets.UTF_8));
        assertTrue(new File(app.activity.getDataDir(), "shared_prefs/tuneflow_ota_prefs.xml").isFile());
        // The prefs file really exists, yet a relative name climbing out of the OTA folder must
        // not count as an OTA file.
        assertFalse(ota.hasOtaFile("../../shared_prefs/tuneflow_ota_prefs.xml"));

        // getOtaInfo returns JSON text; after the check it reports web 1.0.1 and the pending
        // native 2.0.0.
        JSONObject info = new JSONObject(app.bridge.getOtaInfo());
        assertEquals(101, info.getInt("version_code"));
        assertEquals("1.0.1", info.getString("version_name"));
        assertTrue(info.getBoolean("native_update_available"));
        assertEquals("2.0.0", info.getString("native_update_version_name"));

        // The next update replaces this one: a file it no longer lists is no longer served.
        publish("{\"version_code\":102,\"files\":[\"index.html\"]}", "index.html", "<html>OTA 102</html>");
        ota.checkForUpdateAsync(false);
        Harness.waitFor(() -> shadowOf(app.webView).getLastLoadDataWithBaseURL().data.equals("<html>OTA 102</html>"));
        assertFalse(ota.hasOtaFile("app.js"));
    }

    @Test public void userInitiatedCheckSaysWhenNothingOrOnlyTheAppIsNewOrTheServerFails() throws Exception {
        Harness app = Harness.launch();
        JSONObject info = new JSONObject(app.bridge.getOtaInfo());
        assertEquals(100, info.getInt("version_code"));
        assertEquals("1.0.0", info.getString("version_name"));
        assertEquals("https://media-server.example/ota/", info.getString("server_url"));
        assertFalse(info.getBoolean("native_update_available"));

        ShadowToast.reset();
        // No release folder is set yet, so /ota/ answers 404 and the user-initiated check must
        // report failure in a toast.
        app.bridge.checkForOtaUpdate();
        Harness.waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("업데이트 확인 실패"));

        // Same version_code as installed (100) and no native version: the toast says up to date
        // and no OTA index.html is stored, so loadIndexHtml gives null.
        publish("{\"version_code\":100,\"files\":[]}");
        ShadowToast.reset();
        app.bridge.checkForOtaUpdate();
        Harness.waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("최신 버전입니다.", ShadowToast.getTextOfLatestToast());
        assertNull(app.engine.getOtaManager().loadIndexHtml());

        // Web still at 100 but native 200 listed: the toast names only the app update, with its
        // version name.
        publish("{\"version_code\":100,\"files\":[],\"native_version_code\":200,\"native_version_name\":\"2.0.0\"}");
        ShadowToast.reset();
        app.bridge.checkForOtaUpdate();
        Harness.waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("앱 업데이트가 있습니다 (v2.0.0)", ShadowToast.getTextOfLatestToast());
    }

    /** Keeps what the app writes into an installer session. */
    @Implements(PackageInstaller.Session.class)
    public static class RecordingSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Static because Robolectric creates the shadow instance itself; the test reads the bytes
         * through the class.
         */
        static final ByteArrayOutputStream written = new ByteArrayOutputStream();

        @Implementation @Override
        protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) {
            // Each openWrite starts over, so written holds only what the last opened stream
            // received.
            written.reset();
            return written;
        }
    }

    /**
     * Registers the recording shadow for this test only.
     */
    @Config(shadows = RecordingSession.class)
    @Test public void nativeUpdateWritesTheApkIntoAnInstallerSession() throws Exception {
        Harness app = Harness.launch();
        ShadowToast.reset();
        // With no release published and no check run, the app has no native update to install and
        // says so in a toast.
        app.bridge.applyNativeUpdate();
        Harness.waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("설치할 앱 업데이트가 없습니다.", ShadowToast.getTextOfLatestToast());

        publishRelease();
        app.engine.getOtaManager().checkForUpdateAsync(false);
        ShadowToast.reset();
        app.bridge.applyNativeUpdate();
        // Waits until a toast with exactly the install text has been shown.
        Harness.waitFor(() -> ShadowToast.showedToast("앱 업데이트를 설치합니다."));
        // One installer session is opened, and it receives the APK bytes served from
        // /ota/app-2.0.0.apk unchanged.
        assertEquals(1, app.activity.getPackageManager().getPackageInstaller().getAllSessions().size());
        assertArrayEquals(APK, RecordingSession.written.toByteArray());
    }
}
