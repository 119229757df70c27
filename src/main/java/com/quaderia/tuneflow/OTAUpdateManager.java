/*
 * Checks the update server's version.json on one background thread and acts on two version numbers
 * in it. A newer web version_code downloads every listed file into a staging folder, swaps it in
 * as ota_web, records the code and name in private preferences and reloads the page on the main
 * thread; hasOtaFile, getOtaStream and loadIndexHtml then serve those files. A newer
 * native_version_code is stored in the same preferences and announced to the page by script.
 * downloadAndInstallNativeUpdateAsync later reads it back, downloads the APK and commits it
 * through a PackageInstaller session whose status reaches a receiver registered just before the
 * commit.
 */
package com.quaderia.tuneflow;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Over-the-air updates from the fixed update server: web files of the page (applied under the
 * app's files dir and served in place of the assets) and native APK updates (remembered, then
 * installed through a PackageInstaller session on request).
 */
public class OTAUpdateManager {
    private static final String TAG = "OTAUpdateManager";
    private static final String SERVER_URL = "https://media-server.example/ota/";
    private static final String PREFS_NAME = "tuneflow_ota_prefs";
    /**
     * Action of the broadcast the install session reports to; the intent is made explicit to this
     * package below.
     */
    private static final String ACTION_INSTALL_STATUS = "com.quaderia.tuneflow.NATIVE_INSTALL_STATUS";

    /**
     * The application context, so the manager holds no activity; it serves prefs, files, the
     * package manager, receivers and toasts.
     */
    private final Context context;
    /**
     * One worker thread runs both the update check and the native install, so the two never
     * overlap and run in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set through setWebView; while it is null, checkNativeVersion skips telling the page.
     */
    private WebView webView;

    public OTAUpdateManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    public String getServerUrl() {
        return SERVER_URL;
    }

    /**
     * All update state lives in this file: web_version_code/name, native_version_code/name and
     * apk_url.
     */
    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Folder of the applied web update; applyWebUpdate replaces it as a whole.
     */
    private File otaDir() {
        return new File(context.getFilesDir(), "ota_web");
    }

    // ─── Installed and applied versions ─────────────────────────────────

    @SuppressWarnings("deprecation")
    private int getInstalledVersionCode() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // getLongVersionCode exists from API 28; the cast to int keeps its low 32 bits.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (int) info.getLongVersionCode() : info.versionCode;
        } catch (Exception e) {
            // Any lookup failure falls back to 100, which getLocalVersionCode and both native
            // comparisons then use.
            return 100;
        }
    }

    private String getInstalledVersionName() {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name != null ? name : "1.0.0";
        } catch (Exception e) {
            return "1.0.0";
        }
    }

    private boolean hasAppliedUpdate() {
        // Both checks are needed: a recorded code whose folder is gone counts as no update, so
        // versions fall back to the installed package's.
        return prefs().contains("web_version_code") && otaDir().isDirectory();
    }

    public int getLocalVersionCode() {
        // The number a server version_code must beat; on a fresh install it is the package
        // versionCode, so only web updates newer than the APK apply.
        return hasAppliedUpdate() ? prefs().getInt("web_version_code", 0) : getInstalledVersionCode();
    }

    public String getLocalVersionName() {
        return hasAppliedUpdate() ? prefs().getString("web_version_name", "") : getInstalledVersionName();
    }

    public boolean hasNativeUpdate() {
        // The stored record is never cleared, but once the newer APK is installed this comparison
        // turns false by itself.
        return getNativeUpdateVersionCode() > getInstalledVersionCode();
    }

    public int getNativeUpdateVersionCode() {
        // 0 until checkNativeVersion has stored a newer version.
        return prefs().getInt("native_version_code", 0);
    }

    public String getNativeUpdateVersionName() {
        return prefs().getString("native_version_name", "");
    }

    // ─── Applied web files ──────────────────────────────────────────────

    /** The file for a page path inside dir, or null when the path would leave it. */
    private static File resolve(File dir, String path) {
        // Null or empty paths never resolve.
        if (path == null || path.isEmpty()) return null;
        try {
            // Canonicalising collapses '..' and symlinks before the prefix test: with dir
            // /d/ota_web, 'css/a.css' gives /d/ota_web/css/a.css and is returned, while '../x.xml'
            // gives /d/x.xml and yields null. The appended separator also rejects dir itself and a
            // sibling such as /d/ota_web_new.
            File f = new File(dir, path).getCanonicalFile();
            return f.getPath().startsWith(dir.getCanonicalPath() + File.separator) ? f : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** The applied file for a page path, or null when there is none. */
    private File otaFile(String path) {
        // Without an applied update nothing is served, even if files remain in ota_web.
        if (!hasAppliedUpdate()) return null;
        File f = resolve(otaDir(), path);
        // Directories and absent files yield null.
        return f != null && f.isFile() ? f : null;
    }

    public boolean hasOtaFile(String path) {
        return otaFile(path) != null;
    }

    /**
     * The caller owns and must close the stream; an absent file throws rather than returning null,
     * so callers check hasOtaFile first.
     */
    public InputStream getOtaStream(String path) throws IOException {
        File f = otaFile(path);
        if (f == null) throw new IOException("no OTA file: " + path);
        return new FileInputStream(f);
    }

    /** The applied index.html, or null when no web update is applied. */
    public String loadIndexHtml() {
        File f = otaFile("index.html");
        if (f == null) return null;
        // Reads the whole file as UTF-8; a read failure is logged and gives null, the same answer
        // as no update.
        try (InputStream in = new FileInputStream(f)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.w(TAG, "loadIndexHtml: " + e.getMessage());
            return null;
        }
    }

    // ─── Update check ───────────────────────────────────────────────────

    public void checkForUpdateAsync(boolean userInitiated) {
        // Runs on the worker; any network, JSON or file error ends in the catch below.
        executor.execute(() -> {
            try {
                // download throws on every status other than 200, so a failed fetch never reaches
                // the version comparison.
                JSONObject version = new JSONObject(new String(download(SERVER_URL + "version.json"), StandardCharsets.UTF_8));
                // The native check runs first, so a newer native version is stored and announced
                // even when the web update is not newer or fails.
                boolean nativeUpdate = checkNativeVersion(version);
                int code = version.optInt("version_code", 0);
                // With local code 12, version_code 13 applies and reloads; 12, or a missing field
                // read as 0, changes nothing.
                if (code > getLocalVersionCode()) {
                    applyWebUpdate(version);
                    if (userInitiated) toast("업데이트를 적용했습니다 (v" + version.optString("version_name") + ")");
                    // Reloads on background checks too, so the page picks up the new files without
                    // the user asking.
                    reloadPage();
                } else if (userInitiated) {
                    // Only user-started checks report when no web update applied; the toast names
                    // the native version when checkNativeVersion found one.
                    toast(nativeUpdate ? "앱 업데이트가 있습니다 (v" + version.optString("native_version_name") + ")" : "최신 버전입니다.");
                }
            } catch (Exception e) {
                Log.w(TAG, "update check failed: " + e.getMessage());
                // Background failures are only logged.
                if (userInitiated) toast("업데이트 확인 실패: " + e.getMessage());
            }
        });
    }

    private boolean checkNativeVersion(JSONObject version) {
        int nativeCode = version.optInt("native_version_code", 0);
        // A version at or below the installed one, or a missing one read as 0, leaves any earlier
        // record untouched.
        if (nativeCode <= getInstalledVersionCode()) return false;
        String nativeName = version.optString("native_version_name", "");
        // apply() updates the in-memory values at once, so hasNativeUpdate sees the new record
        // straight away.
        prefs().edit()
                .putInt("native_version_code", nativeCode)
                .putString("native_version_name", nativeName)
                .putString("apk_url", version.optString("apk_url", ""))
                .apply();
        // The name goes through JSONObject.quote so quotes in it cannot end the string; the code
        // is an int. The guard skips pages without the handler.
        String js = "if (window.onNativeUpdateAvailable) { window.onNativeUpdateAvailable("
                + nativeCode + ", " + JSONObject.quote(nativeName) + "); }";
        // evaluateJavascript runs on the main thread, and webView is read there at run time.
        mainHandler.post(() -> {
            if (webView != null) webView.evaluateJavascript(js, null);
        });
        return true;
    }

    /** Downloads every listed file into a fresh folder, then puts it in place of the previous update. */
    private void applyWebUpdate(JSONObject version) throws Exception {
        // Staging sits beside ota_web under the same files dir; clearing it first keeps leftovers
        // of an earlier attempt out of this update.
        File staging = new File(context.getFilesDir(), "ota_web_new");
        deleteTree(staging);
        JSONArray files = version.optJSONArray("files");
        for (int i = 0; files != null && i < files.length(); i++) {
            String path = files.getString(i);
            // Every listed path must stay inside staging; one bad path throws before the live
            // folder is touched.
            File target = resolve(staging, path);
            if (target == null) throw new IOException("bad path: " + path);
            // Creates the folders of nested paths such as 'js/app/main.js'.
            target.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(target)) {
                out.write(download(SERVER_URL + "web/" + path));
            }
        }
        // The live folder is removed only after every file has downloaded.
        deleteTree(otaDir());
        if (!staging.renameTo(otaDir())) throw new IOException("cannot move update into place");
        // The version is recorded only after the move, so hasAppliedUpdate reports it only once
        // the files are in place.
        prefs().edit()
                .putInt("web_version_code", version.optInt("version_code"))
                .putString("web_version_name", version.optString("version_name", ""))
                .apply();
        Log.i(TAG, "web update applied: " + version.optInt("version_code"));
    }

    private void reloadPage() {
        // Prefers the running activity; with none, the engine, if one exists, loads its own
        // content.
        mainHandler.post(() -> {
            MainActivity activity = MainActivity.getInstance();
            if (activity != null) {
                activity.reloadAppFromBridge();
            } else {
                PlaybackEngine engine = PlaybackEngine.peek();
                if (engine != null) engine.loadAppContent();
            }
        });
    }

    // ─── Native update ──────────────────────────────────────────────────

    public void downloadAndInstallNativeUpdateAsync() {
        executor.execute(() -> {
            String apkUrl = prefs().getString("apk_url", "");
            // Uses what checkNativeVersion stored; without a newer code or a stored URL there is
            // nothing to install.
            if (!hasNativeUpdate() || apkUrl.isEmpty()) {
                toast("설치할 앱 업데이트가 없습니다.");
                return;
            }
            try {
                // apk_url is resolved against SERVER_URL, so a relative 'app.apk' becomes
                // SERVER_URL plus 'app.apk', while an absolute URL is used as given.
                byte[] apk = download(new URL(new URL(SERVER_URL), apkUrl).toString());
                PackageInstaller installer = context.getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams params =
                        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                int sessionId = installer.createSession(params);
                try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                    // The whole APK is held in memory and written as one entry of its exact
                    // length.
                    try (OutputStream out = session.openWrite("tuneflow.apk", 0, apk.length)) {
                        out.write(apk);
                        // fsync before closing makes sure the bytes are on disk before commit.
                        session.fsync(out);
                    }
                    // Registered before commit so the status broadcast cannot arrive unheard.
                    listenForInstallStatus();
                    Intent status = new Intent(ACTION_INSTALL_STATUS).setPackage(context.getPackageName());
                    // From API 31 a PendingIntent must declare mutability; mutable lets the
                    // installer add its status extras.
                    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
                    // The session id as request code keeps each session's PendingIntent distinct.
                    session.commit(PendingIntent.getBroadcast(context, sessionId, status,
                            flags | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
                }
                // Shown right after commit, before the outcome is known; failures arrive later
                // through the receiver.
                toast("앱 업데이트를 설치합니다.");
            } catch (Exception e) {
                Log.e(TAG, "native update failed", e);
                toast("앱 업데이트 실패: " + e.getMessage());
            }
        });
    }

    /** Shows the system's confirmation screen when the session asks the user. */
    private void listenForInstallStatus() {
        // A new receiver for each install attempt; it unregisters itself on the final status.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // A missing status counts as failure.
                int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                // Waiting for the user is not final: the confirmation screen is started and the
                // receiver stays registered for the real outcome.
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    // NEW_TASK is needed because a receiver context is not an activity.
                    if (confirm != null) c.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return;
                }
                // Every other status is final, so the receiver is removed before reporting.
                c.unregisterReceiver(this);
                if (status != PackageInstaller.STATUS_SUCCESS) {
                    toast("앱 업데이트 설치 실패: " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_INSTALL_STATUS);
        // From API 33 runtime receivers must declare export; not exported keeps other apps from
        // sending this action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    // ─── Helpers ────────────────────────────────────────────────────────

    private void toast(String message) {
        // Posted so the worker thread can toast.
        mainHandler.post(() -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
    }

    /**
     * Blocking GET that holds the whole body in memory, meant for the worker thread.
     */
    private static byte[] download(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Timeouts in milliseconds: 8 s to connect, 15 s between reads.
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(15000);
        try {
            // Any status other than 200, such as 304 or 404, throws with the code and URL.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
            }
            try (InputStream in = conn.getInputStream()) {
                return readAll(in);
            }
        } finally {
            // Disconnects on success and failure alike.
            conn.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies 8 KB chunks until read returns -1 at end of stream.
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void deleteTree(File f) {
        // listFiles gives null for a plain or missing file, so this deletes single files and
        // ignores absent ones.
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        // Runs after the children because a non-empty directory cannot be deleted; a failed delete
        // goes unnoticed.
        f.delete();
    }
}
