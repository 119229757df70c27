/*
 * Gives a WebView page access to native services: OTA update hooks, track and ringtone downloads,
 * lyrics lookup, global audio effects, media-session and widget updates, back-button routing
 * state, and a music catalog search built on the YouTube and YouTube Music web endpoints. Search
 * calls go from searchMusicAsync or searchMusic into executeUniversalMusicSearch, which tries an
 * artist discography, then a program or compilation album search, then plain paged video search.
 * Asynchronous results return to the page as JavaScript callbacks posted to the main thread.
 * Shared state is a 50-entry LRU response cache, a resolved-source cache, volatile request tokens
 * for cancellation, and a mirror of the page's modal and tab state. Results reach the page only
 * after setWebView has been called.
 */
package com.quaderia.tuneflow;

import android.content.Context;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.os.PowerManager;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public class NativeBridge {
    /**
     * Log tag used by every log call in this class, so filtering on it shows all bridge activity.
     */
    private static final String TAG = "TuneFlowBridge";
    /**
     * Used for system services, toasts, the content resolver, shared preferences and activity
     * launches; every launch here adds FLAG_ACTIVITY_NEW_TASK, which a non-Activity context
     * requires.
     */
    private final Context context;
    /**
     * Created once in the constructor and never replaced; stays null when no PowerManager is
     * available, in which case setWakeLock does nothing.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Target of evaluateJavascript in notifySearchResult and dispatchResolvedSource; while it is
     * null those methods deliver nothing, and the result is not kept for later.
     */
    private WebView webView;
    /**
     * Null until setOtaManager runs; each OTA entry point checks it and falls back to a toast or
     * to fixed default version info.
     */
    private OTAUpdateManager otaManager;
    
    // Latest-request-wins search cancellation tokens
    private volatile String latestSuggestionRequest = "";
    /**
     * Each holds the requestId most recently given to searchMusicAsync for its kind, so a
     * suggestion request only cancels older suggestions and a full search only cancels older full
     * searches. A running job compares its own id against the current value at each checkpoint.
     */
    private volatile String latestSearchRequest = "";
    
    // Thread pools for parallel catalog expansion
    private final java.util.concurrent.ExecutorService searchExecutor = java.util.concurrent.Executors.newFixedThreadPool(4);
    /**
     * Runs one fetchSingleReleaseTracks task per release. A search job on searchExecutor blocks on
     * these futures, so keeping the release work in a separate pool stops search jobs from waiting
     * on tasks that need their own threads.
     */
    private final java.util.concurrent.ExecutorService albumExecutor = java.util.concurrent.Executors.newFixedThreadPool(8);
    /**
     * Bound to the main looper; every toast shown from a worker thread, every activity launch from
     * a download, and every evaluateJavascript call is posted through it.
     */
    private final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    
    // Bounded LRU response cache (50 entries to prevent unbounded memory growth)
    private final java.util.Map<String, String> catalogCache = java.util.Collections.synchronizedMap(
        new java.util.LinkedHashMap<String, String>(50, 0.75f, true) {
            // The LinkedHashMap is built with access order (third argument true), so every get
            // moves its key to the end; removeEldestEntry then drops the key used longest ago as
            // soon as a put raises the size to 51. Keys are the lowercased query, with a
            // "suggest:" prefix for suggestion requests; values are JSON object strings.
            @Override
            protected boolean removeEldestEntry(java.util.Map.Entry<String, String> eldest) {
                // Example: once 50 queries are cached, searching a 51st new query evicts whichever
                // of the 50 was read or written least recently.
                return size() > 50;
            }
        }
    );

    // Modal/navigation state mirror - synced from the page via bridge calls
    private final java.util.concurrent.atomic.AtomicInteger openModalCount = new java.util.concurrent.atomic.AtomicInteger(0);
    /**
     * Together with openModalCount above, mirrors what the page last reported; openModalCount is
     * raised once per open notice and lowered once per close notice, never below zero. These are
     * written on the bridge thread and read by canHandleBack on another thread, hence the atomic
     * and volatile fields.
     */
    private volatile boolean inSearchResults = false;
    /**
     * Starts as "home"; canHandleBack treats any other exact value as a sub-view that should
     * consume the back press.
     */
    private volatile String currentNavTab = "home";

    /**
     * The four effects are created together by initAudioEffects on the first setAudioEffect call;
     * any effect whose constructor throws stays null, and every use below checks for null.
     */
    private BassBoost bassBoost;
    private Virtualizer virtualizer;
    private Equalizer equalizer;
    private PresetReverb presetReverb;
    /**
     * Name most recently passed to setAudioEffect, stored before the effect is applied, so
     * getAudioEffect reports it even when applying it threw.
     */
    private String currentEqPreset = "normal";

    /**
     * Only creates the wake lock; acquiring and releasing is left to setWakeLock, normally through
     * updateMediaSession.
     */
    public NativeBridge(Context context) {
        this.context = context;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // PARTIAL_WAKE_LOCK keeps the CPU running with the screen off, which playback needs;
            // the tag string only names the lock in system diagnostics.
            this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TuneFlow:MusicPlaybackLock");
        }
    }

    /**
     * Must be called once the page's WebView exists; searches and source resolutions that finish
     * earlier are dropped rather than queued.
     */
    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    public void setOtaManager(OTAUpdateManager otaManager) {
        this.otaManager = otaManager;
    }

    /**
     * Passes straight through to AudioInterruptionMonitor with this bridge's context and returns
     * its answer unchanged.
     */
    @android.webkit.JavascriptInterface
    public boolean isAudioInterrupted() {
        return AudioInterruptionMonitor.isInterrupted(context);
    }

    /**
     * Starts the manager's asynchronous check with its flag set to true and returns at once;
     * without a manager it only shows a toast.
     */
    @android.webkit.JavascriptInterface
    public void checkForOtaUpdate() {
        if (otaManager != null) {
            otaManager.checkForUpdateAsync(true);
        } else {
            showToast("업데이트 매니저가 준비되지 않았습니다.");
        }
    }

    /**
     * Returns a JSON string describing the local build and any pending native update. Without a
     * manager it reports fixed defaults (version code 100, name "1.0.0", empty server URL) and
     * leaves out the native_update keys, so the page must treat them as optional. A JSON error is
     * swallowed and whatever was put so far is returned.
     */
    @android.webkit.JavascriptInterface
    public String getOtaInfo() {
        org.json.JSONObject info = new org.json.JSONObject();
        try {
            if (otaManager != null) {
                info.put("version_code", otaManager.getLocalVersionCode());
                info.put("version_name", otaManager.getLocalVersionName());
                info.put("server_url", otaManager.getServerUrl());
                info.put("native_update_available", otaManager.hasNativeUpdate());
                info.put("native_update_version_code", otaManager.getNativeUpdateVersionCode());
                info.put("native_update_version_name", otaManager.getNativeUpdateVersionName());
            } else {
                info.put("version_code", 100);
                info.put("version_name", "1.0.0");
                info.put("server_url", "");
            }
        } catch (Exception e) {}
        return info.toString();
    }

    /**
     * Ignores the url argument and only shows a toast; the server the manager uses cannot be
     * changed from the page.
     */
    @android.webkit.JavascriptInterface
    public void setOtaServerUrl(String url) {
        showToast("업데이트 서버는 모든 사용자에게 동일하게 고정되어 있습니다.");
    }

    /**
     * Hands the whole download and install to the manager's asynchronous method; without a manager
     * it only shows a toast.
     */
    @android.webkit.JavascriptInterface
    public void applyNativeUpdate() {
        if (otaManager != null) {
            otaManager.downloadAndInstallNativeUpdateAsync();
        } else {
            showToast("업데이트 매니저가 준비되지 않았습니다.");
        }
    }

    /**
     * Validates the id on the calling bridge thread, then does the rest on the main thread and
     * returns at once. The transfer runs in the system DownloadManager, so this method never
     * touches the network and reports only that the download was queued, not whether it finished.
     */
    @android.webkit.JavascriptInterface
    public void downloadTrack(String videoId, String title, String artist, String coverUrl) {
        if (videoId == null || videoId.trim().isEmpty()) {
            showToast("다운로드할 수 없는 곡입니다 (유효한 음원 ID 없음)");
            return;
        }

        // Null or blank title and artist fall back to fixed placeholder text, so neither the file
        // name nor the URL parameters are ever built from null.
        String safeTitle = (title != null && !title.trim().isEmpty()) ? title.trim() : "Track";
        String safeArtist = (artist != null && !artist.trim().isEmpty()) ? artist.trim() : "SEAYA";

        // JavascriptInterface methods are called on a WebView background thread; posting moves
        // DownloadManager access and the toasts onto the main thread.
        mainHandler.post(() -> {
            try {
                // Replaces each of / : * ? " < > | with an underscore so the name is valid in
                // shared storage. Example: artist "AC/DC", title "Who?" gives "AC_DC - Who_". The
                // name always keeps the " - " separator, so after trim it still contains at least
                // a hyphen.
                String fileName = (safeArtist + " - " + safeTitle).replaceAll("[\\/:*?\"<>|]", "_").trim();
                if (fileName.isEmpty()) fileName = "SEAYA_" + videoId;
                fileName = fileName + ".m4a";

                // Every parameter is URL-encoded as UTF-8, so titles with spaces, ampersands or
                // Korean text reach the server intact; DownloadManager fetches this URL itself.
                String downloadUrl = "https://media-server.example/api/download_track"
                        + "?v=" + java.net.URLEncoder.encode(videoId, "UTF-8")
                        + "&title=" + java.net.URLEncoder.encode(safeTitle, "UTF-8")
                        + "&artist=" + java.net.URLEncoder.encode(safeArtist, "UTF-8");

                android.app.DownloadManager dm = (android.app.DownloadManager) context.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
                if (dm != null) {
                    android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(android.net.Uri.parse(downloadUrl));
                    request.setTitle(safeTitle + " - " + safeArtist);
                    request.setDescription("SEAYA 음악 다운로드");
                    request.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // Saves into the public Downloads directory under the sanitized name; this
                    // call throws if that directory cannot be used, which the catch below turns
                    // into a failure toast.
                    request.setDestinationInExternalPublicDir(android.os.Environment.DIRECTORY_DOWNLOADS, fileName);
                    request.setMimeType("audio/mp4");

                    // Before Android 10 a DownloadManager file must be flagged to be picked up by
                    // the media scanner; the call is deprecated from Q on, so it is made only on
                    // older releases.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                        request.allowScanningByMediaScanner();
                    }

                    // The returned id is only logged; nothing here tracks completion, and the
                    // notification set above is the only sign the download finished.
                    long downloadId = dm.enqueue(request);
                    android.util.Log.i(TAG, "Download enqueued with ID: " + downloadId + " for: " + fileName);
                    showToast("다운로드를 시작합니다:\n" + safeTitle + " (다운로드 폴더에 저장)");
                } else {
                    showToast("다운로드 관리자를 사용할 수 없습니다.");
                }
            } catch (Exception e) {
                // Catches encoding errors from URLEncoder and any exception from DownloadManager
                // setup or enqueue, and shows the exception message to the user.
                android.util.Log.e(TAG, "downloadTrack error", e);
                showToast("다운로드 실패: " + e.getMessage());
            }
        });
    }

    /**
     * Like downloadTrack, but asks the server for a clip from startSec to endSec with optional
     * fades, and when DownloadManager is unavailable it opens the same URL in a viewer app instead
     * of giving up.
     */
    @android.webkit.JavascriptInterface
    public void downloadRingtone(String videoId, String title, String artist, String coverUrl, double startSec, double endSec, boolean fadeIn, boolean fadeOut) {
        if (videoId == null || videoId.trim().isEmpty()) {
            showToast("벨소리를 생성할 수 없는 곡입니다 (유효한 음원 ID 없음)");
            return;
        }

        String safeTitle = (title != null && !title.trim().isEmpty()) ? title.trim() : "Track";
        String safeArtist = (artist != null && !artist.trim().isEmpty()) ? artist.trim() : "SEAYA";

        mainHandler.post(() -> {
            try {
                // Doubles are appended with Java's default formatting and fades as 1 or 0.
                // Example: startSec 30, endSec 60.5, fadeIn true, fadeOut false gives
                // "&start=30.0&end=60.5&fade_in=1&fade_out=0".
                String downloadUrl = "https://media-server.example/api/download_ringtone"
                        + "?v=" + java.net.URLEncoder.encode(videoId, "UTF-8")
                        + "&title=" + java.net.URLEncoder.encode(safeTitle, "UTF-8")
                        + "&artist=" + java.net.URLEncoder.encode(safeArtist, "UTF-8")
                        + "&start=" + startSec
                        + "&end=" + endSec
                        + "&fade_in=" + (fadeIn ? "1" : "0")
                        + "&fade_out=" + (fadeOut ? "1" : "0");

                // Same sanitizing as downloadTrack, with a Korean suffix added before sanitizing
                // so the clip does not share a file name with a full-track download of the same
                // song.
                String fileName = (safeArtist + " - " + safeTitle + " (벨소리)").replaceAll("[\\/:*?\"<>|]", "_").trim();
                if (fileName.isEmpty()) fileName = "SEAYA_Ringtone_" + videoId;
                fileName = fileName + ".m4a";

                android.app.DownloadManager dm = (android.app.DownloadManager) context.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
                if (dm != null) {
                    android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(android.net.Uri.parse(downloadUrl));
                    request.setTitle(safeTitle + " (벨소리)");
                    request.setDescription("SEAYA 고음질 벨소리 다운로드");
                    request.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(android.os.Environment.DIRECTORY_DOWNLOADS, fileName);
                    request.setMimeType("audio/mp4");

                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                        request.allowScanningByMediaScanner();
                    }

                    dm.enqueue(request);
                    showToast("🔔 벨소리 다운로드를 시작합니다: " + fileName);
                } else {
                    // Fallback when DownloadManager is missing: an ACTION_VIEW intent lets
                    // whichever app handles the URL fetch it. startActivity throws if no app can
                    // handle it, and the catch below reports that.
                    android.content.Intent browserIntent = new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(downloadUrl));
                    browserIntent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(browserIntent);
                }
            } catch (Exception e) {
                android.util.Log.e(TAG, "downloadRingtone error", e);
                showToast("벨소리 다운로드 실패: " + e.getMessage());
            }
        });
    }

    /**
     * Downloads a ringtone clip itself and makes it the default phone ringtone. The permission
     * check and first toast run on the main thread; the HTTP download, storage write, MediaStore
     * insert and ringtone change run on a new background thread, and every later toast is posted
     * back to the main thread.
     */
    @android.webkit.JavascriptInterface
    public void setAsSystemRingtone(String videoId, String title, String artist, double startSec, double endSec, boolean fadeIn, boolean fadeOut) {
        if (videoId == null || videoId.trim().isEmpty()) {
            showToast("벨소리를 생성할 수 없는 곡입니다 (유효한 음원 ID 없음)");
            return;
        }

        String safeTitle = (title != null && !title.trim().isEmpty()) ? title.trim() : "Track";
        String safeArtist = (artist != null && !artist.trim().isEmpty()) ? artist.trim() : "SEAYA";

        mainHandler.post(() -> {
            // From Android 6 on, setActualDefaultRingtoneUri needs the user-granted "modify system
            // settings" permission; Settings.System.canWrite reports whether it has been granted.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (!android.provider.Settings.System.canWrite(context)) {
                    showToast("🔔 벨소리 자동 지정을 위해 '시스템 설정 수정' 권한을 허용해 주세요.");
                    try {
                        // Opens this app's own page of the write-settings screen, selected by the
                        // "package:" URI, so the user can grant the permission directly.
                        android.content.Intent intent = new android.content.Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(android.net.Uri.parse("package:" + context.getPackageName()));
                        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } catch (Exception e) {
                        android.util.Log.e(TAG, "Cannot launch WRITE_SETTINGS intent", e);
                    }
                    // Stops without downloading; nothing resumes after the permission is granted,
                    // so the page must call this method again.
                    return;
                }
            }

            showToast("🔔 [ " + safeTitle + " ] 벨소리를 다운로드하여 시스템 벨소리로 즉시 설정 중...");

            // A plain thread instead of the search pools, so a slow ringtone download does not
            // hold a search thread; network I/O cannot run on the main thread.
            new Thread(() -> {
                try {
                    String fileName = (safeArtist + " - " + safeTitle).replaceAll("[\\/:*?\"<>|]", "_").trim();
                    if (fileName.isEmpty()) fileName = "SEAYA_Ringtone_" + videoId;
                    fileName = fileName + ".m4a";

                    // Built exactly like downloadRingtone's URL, so the server returns the same
                    // clip for the same arguments.
                    String downloadUrl = "https://media-server.example/api/download_ringtone"
                            + "?v=" + java.net.URLEncoder.encode(videoId, "UTF-8")
                            + "&title=" + java.net.URLEncoder.encode(safeTitle, "UTF-8")
                            + "&artist=" + java.net.URLEncoder.encode(safeArtist, "UTF-8")
                            + "&start=" + startSec
                            + "&end=" + endSec
                            + "&fade_in=" + (fadeIn ? "1" : "0")
                            + "&fade_out=" + (fadeOut ? "1" : "0");

                    java.net.URL url = new java.net.URL(downloadUrl);
                    java.net.HttpURLConnection connection = (java.net.HttpURLConnection) url.openConnection();
                    // Connect may take up to 15 s and each read up to 30 s; a timeout throws into
                    // the catch below and becomes an error toast.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(30000);
                    connection.connect();

                    if (connection.getResponseCode() != java.net.HttpURLConnection.HTTP_OK) {
                        // getResponseCode returns the already received status a second time; it is
                        // copied into a local because the lambda can only capture an effectively
                        // final variable.
                        int responseCode = connection.getResponseCode();
                        mainHandler.post(() -> showToast("벨소리 다운로드 실패 (서버 응답 오류: " + responseCode + ")"));
                        return;
                    }

                    // Exactly one of the two branches below sets these; only savedUri matters
                    // after the branches, and null there means registration failed.
                    java.io.File ringtoneFile = null;
                    android.net.Uri savedUri = null;

                    // Before Android 10: write a real file into the public Ringtones directory and
                    // register its path in MediaStore through the DATA column, which scoped
                    // storage no longer supports.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                        java.io.File downloadDir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_RINGTONES);
                        // The result of mkdirs is not checked; if the directory still does not
                        // exist, the FileOutputStream below throws and the outer catch reports it.
                        if (!downloadDir.exists()) {
                            downloadDir.mkdirs();
                        }
                        ringtoneFile = new java.io.File(downloadDir, fileName);

                        // Copies the response body in 8 KB chunks; try-with-resources closes both
                        // streams even when a read or write throws partway.
                        try (java.io.InputStream is = connection.getInputStream();
                             java.io.FileOutputStream fos = new java.io.FileOutputStream(ringtoneFile)) {
                            byte[] buffer = new byte[8192];
                            int bytesRead;
                            while ((bytesRead = is.read(buffer)) != -1) {
                                fos.write(buffer, 0, bytesRead);
                            }
                        }

                        // Flags the entry as a ringtone only, so it shows in the ringtone picker
                        // but not in notification, alarm or music lists.
                        android.content.ContentValues values = new android.content.ContentValues();
                        values.put(android.provider.MediaStore.MediaColumns.DATA, ringtoneFile.getAbsolutePath());
                        values.put(android.provider.MediaStore.MediaColumns.TITLE, safeTitle + " (벨소리)");
                        values.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "audio/mp4");
                        values.put(android.provider.MediaStore.MediaColumns.ARTIST, safeArtist);
                        values.put(android.provider.MediaStore.Audio.Media.IS_RINGTONE, true);
                        values.put(android.provider.MediaStore.Audio.Media.IS_NOTIFICATION, false);
                        values.put(android.provider.MediaStore.Audio.Media.IS_ALARM, false);
                        values.put(android.provider.MediaStore.Audio.Media.IS_MUSIC, false);

                        // Picks the MediaStore audio collection that matches the file's storage
                        // location.
                        android.net.Uri uri = android.provider.MediaStore.Audio.Media.getContentUriForPath(ringtoneFile.getAbsolutePath());
                        try {
                            // Removes any earlier MediaStore row for the same absolute path, so
                            // running this again for the same song replaces the old entry instead
                            // of colliding with it on insert. oldUri is computed the same way as
                            // uri; failures are ignored.
                            @SuppressWarnings("deprecation")
                            android.net.Uri oldUri = android.provider.MediaStore.Audio.Media.getContentUriForPath(ringtoneFile.getAbsolutePath());
                            context.getContentResolver().delete(oldUri, android.provider.MediaStore.MediaColumns.DATA + "=?", new String[]{ringtoneFile.getAbsolutePath()});
                        } catch (Exception ignore) {}
                        // insert may return null; the file URI fallback below still gives
                        // setActualDefaultRingtoneUri something to point at.
                        savedUri = context.getContentResolver().insert(uri, values);
                        if (savedUri == null) {
                            savedUri = android.net.Uri.fromFile(ringtoneFile);
                        }
                    } else {
                        // Android 10 and later: scoped storage allows no direct path, so the row
                        // is inserted first under RELATIVE_PATH Ringtones and the bytes are
                        // written through the content resolver into the URI it returns.
                        android.content.ContentValues values = new android.content.ContentValues();
                        values.put(android.provider.MediaStore.Audio.Media.DISPLAY_NAME, fileName);
                        values.put(android.provider.MediaStore.Audio.Media.TITLE, safeTitle + " (벨소리)");
                        values.put(android.provider.MediaStore.Audio.Media.MIME_TYPE, "audio/mp4");
                        values.put(android.provider.MediaStore.Audio.Media.ARTIST, safeArtist);
                        values.put(android.provider.MediaStore.Audio.Media.RELATIVE_PATH, android.os.Environment.DIRECTORY_RINGTONES);
                        values.put(android.provider.MediaStore.Audio.Media.IS_RINGTONE, true);
                        values.put(android.provider.MediaStore.Audio.Media.IS_NOTIFICATION, false);
                        values.put(android.provider.MediaStore.Audio.Media.IS_ALARM, false);
                        values.put(android.provider.MediaStore.Audio.Media.IS_MUSIC, false);
                        // IS_PENDING 1 hides the item from other apps while bytes are still being
                        // written; it is cleared after the copy.
                        values.put(android.provider.MediaStore.Audio.Media.IS_PENDING, 1);

                        // VOLUME_EXTERNAL_PRIMARY is the primary shared volume, where
                        // RELATIVE_PATH above places the file.
                        android.net.Uri collection = android.provider.MediaStore.Audio.Media.getContentUri(android.provider.MediaStore.VOLUME_EXTERNAL_PRIMARY);
                        // Deletes a previous entry with the same display name so repeat runs do
                        // not pile up numbered copies; any failure, such as a row this app may not
                        // change, is ignored.
                        try {
                            context.getContentResolver().delete(collection, android.provider.MediaStore.Audio.Media.DISPLAY_NAME + "=?", new String[]{fileName});
                        } catch (Exception ignore) {}
                        // If insert returns null no bytes are read, savedUri stays null and the
                        // failure toast below is shown.
                        savedUri = context.getContentResolver().insert(collection, values);
                        if (savedUri != null) {
                            try (java.io.InputStream is = connection.getInputStream();
                                 java.io.OutputStream os = context.getContentResolver().openOutputStream(savedUri)) {
                                byte[] buffer = new byte[8192];
                                int bytesRead;
                                while ((bytesRead = is.read(buffer)) != -1) {
                                    os.write(buffer, 0, bytesRead);
                                }
                            }
                            // Reuses the same ContentValues with only IS_PENDING 0, so the update
                            // changes nothing else about the row.
                            values.clear();
                            values.put(android.provider.MediaStore.Audio.Media.IS_PENDING, 0);
                            context.getContentResolver().update(savedUri, values, null, null);
                        }
                    }

                    // Writes the system default ringtone setting; this needs the write-settings
                    // permission checked at the start of the method.
                    if (savedUri != null) {
                        android.media.RingtoneManager.setActualDefaultRingtoneUri(context, android.media.RingtoneManager.TYPE_RINGTONE, savedUri);

                        // Toasts must be shown from a thread with a Looper, so every result
                        // message from this worker goes through mainHandler.
                        mainHandler.post(() -> showToast("🎉 [ " + safeTitle + " ] 휴대폰 기본 벨소리로 설정 완료되었습니다!"));
                    } else {
                        mainHandler.post(() -> showToast("벨소리 등록에 실패했습니다. 다시 시도해 주세요."));
                    }
                } catch (Exception e) {
                    // Any failure in download, file write or MediaStore work ends here; a file
                    // already partly written is left in place.
                    android.util.Log.e(TAG, "setAsSystemRingtone error", e);
                    mainHandler.post(() -> showToast("벨소리 설정 오류: " + e.getMessage()));
                }
            }).start();
        });
    }

    /**
     * Runs synchronously on the calling bridge thread: one search request on the Netease cloud
     * music API for up to six songs, then one lyric request per candidate until one passes every
     * filter. Returns a JSON string with trackName, artistName, lyric and isSynced, or null when
     * nothing qualifies or any error occurs, so null covers both cases.
     */
    @android.webkit.JavascriptInterface
    public String fetchNeteaseLyrics(String title) {
        // Null or blank titles return null without any network access.
        if (title == null || title.trim().isEmpty()) return null;
        try {
            String querySafe = title.trim();
            // [가-힣] is the Hangul syllable block; a Korean query only accepts lyrics that also
            // contain Hangul, checked near the end of the loop.
            boolean requiresKorean = querySafe.matches(".*[가-힣].*");
            
            // limit=6 matches the six-candidate cap of the loop below; offset=0 always asks for
            // the first page.
            String searchUrlStr = "https://music.163.com/api/cloudsearch/pc?s="
                    + java.net.URLEncoder.encode(querySafe, "UTF-8") + "&type=1&offset=0&limit=6";
            
            java.net.URL url = new java.net.URL(searchUrlStr);
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)");
            conn.setRequestProperty("Referer", "https://music.163.com/");
            // Short timeouts, 3.5 s connect and 4 s read, because the page waits on this call;
            // each lyric request below uses 3 s and 3.5 s.
            conn.setConnectTimeout(3500);
            conn.setReadTimeout(4000);

            // Any status other than 200 skips all parsing and returns null.
            if (conn.getResponseCode() == java.net.HttpURLConnection.HTTP_OK) {
                StringBuilder sb = new StringBuilder();
                try (java.io.BufferedReader br = new java.io.BufferedReader(
                        new java.io.InputStreamReader(conn.getInputStream(), java.nio.charset.StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                }
                // optJSONObject and optJSONArray return null for missing keys instead of throwing,
                // so a response without result or songs ends with null instead of an exception.
                org.json.JSONObject root = new org.json.JSONObject(sb.toString());
                org.json.JSONObject resultObj = root.optJSONObject("result");
                org.json.JSONArray songs = resultObj != null ? resultObj.optJSONArray("songs") : null;

                if (songs != null && songs.length() > 0) {
                    // Try each candidate until one yields usable synced lyrics
                    for (int i = 0; i < Math.min(6, songs.length()); i++) {
                        // Candidates are tried in search ranking order; the first one whose lyrics
                        // pass every check below is returned.
                        org.json.JSONObject song = songs.getJSONObject(i);
                        long songId = song.optLong("id");
                        String trackName = song.optString("name", "");
                        String lower = trackName.toLowerCase();
                        
                        // Instrumental-looking tracks are skipped unless the query itself mentions
                        // "inst". Example: query "Spring Day" skips a candidate named "Spring Day
                        // (Inst.)", while query "Spring Day inst" keeps it.
                        if (!querySafe.toLowerCase().contains("inst")) {
                            if (lower.contains("(inst") || lower.contains("inst.") ||
                                lower.contains("instrumental") || lower.contains("(mr") ||
                                trackName.contains("伴奏")) {
                                continue;
                            }
                        }
                        
                        // Artist is the first entry of the candidate's artist array, or empty text
                        // when the array is missing or empty.
                        org.json.JSONArray artists = song.optJSONArray("ar");
                        String artistName = (artists != null && artists.length() > 0) ? artists.getJSONObject(0).optString("name") : "";
                        
                        // One lyric request per candidate; its query parameters are passed as
                        // shown.
                        String lyricApiStr = "https://music.163.com/api/song/lyric?os=pc&id=" + songId + "&lv=-1&kv=-1&tv=-1";
                        java.net.URL lyricUrl = new java.net.URL(lyricApiStr);
                        java.net.HttpURLConnection lyricConn = (java.net.HttpURLConnection) lyricUrl.openConnection();
                        lyricConn.setRequestProperty("User-Agent", "Mozilla/5.0");
                        lyricConn.setRequestProperty("Referer", "https://music.163.com/");
                        lyricConn.setConnectTimeout(3000);
                        lyricConn.setReadTimeout(3500);

                        // A non-200 lyric response just moves on to the next candidate.
                        if (lyricConn.getResponseCode() == java.net.HttpURLConnection.HTTP_OK) {
                            StringBuilder lyricJson = new StringBuilder();
                            try (java.io.BufferedReader lyricReader = new java.io.BufferedReader(
                                    new java.io.InputStreamReader(lyricConn.getInputStream(), java.nio.charset.StandardCharsets.UTF_8))) {
                                String lyricLine;
                                while ((lyricLine = lyricReader.readLine()) != null) {
                                    lyricJson.append(lyricLine);
                                }
                            }
                            org.json.JSONObject lyricRoot = new org.json.JSONObject(lyricJson.toString());
                            org.json.JSONObject lrcObj = lyricRoot.optJSONObject("lrc");
                            String lrcText = lrcObj != null ? lrcObj.optString("lyric") : "";

                            // Rejects missing or tiny lyric bodies: the trimmed text must be
                            // longer than 30 characters.
                            if (lrcText != null && lrcText.trim().length() > 30) {
                                // Lyrics containing this fixed Chinese marker text are rejected
                                // outright.
                                if (!lrcText.contains("纯音乐")) {
                                    // Splits on LF or CRLF so lyrics from either line-ending style
                                    // count the same.
                                    String[] lines = lrcText.split("\r?\n");
                                    int syncedLines = 0;
                                    for (String line : lines) {
                                        // Counts lines with a [m:ss or [mm:ss timestamp anywhere
                                        // in them. Example: "[03:05.10]text" counts, while a tag
                                        // line such as "[ti:Title]" does not because "ti" is not
                                        // digits.
                                        if (line.matches(".*\\[\\d{1,2}:\\d{2}.*")) {
                                            syncedLines++;
                                        }
                                    }
                                    
                                    // At least four timed lines are required, so plain text with a
                                    // stray timestamp is not reported as synced.
                                    if (syncedLines >= 4) {
                                        // The (?s) flag lets . match newlines, which the
                                        // multi-line lyric needs; the query check above has no
                                        // flag because a trimmed title is normally a single line.
                                        if (!requiresKorean || lrcText.matches("(?s).*[가-힣].*")) {
                                            org.json.JSONObject finalObj = new org.json.JSONObject();
                                            finalObj.put("trackName", trackName);
                                            finalObj.put("artistName", artistName);
                                            finalObj.put("lyric", lrcText);
                                            finalObj.put("isSynced", true);
                                            // isSynced is always true here because only lyrics
                                            // that passed the timestamp count get this far.
                                            return finalObj.toString();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Timeouts, malformed JSON and I/O errors are only logged as warnings, and the method
            // returns null.
            android.util.Log.w(TAG, "fetchNeteaseLyrics error: " + e.getMessage());
        }
        return null;
    }

    /**
     * Reloads the app content through the playback engine, or reloads the
     * WebView directly when no engine exists.
     */
    @android.webkit.JavascriptInterface
    public void reloadApp() {
        // Runs on the main thread because WebView methods must be called there; the engine is
        // looked up when the posted task runs, not when reloadApp is called.
        mainHandler.post(() -> {
            PlaybackEngine engine = PlaybackEngine.peek();
            if (engine != null) {
                engine.loadAppContent();
            } else if (webView != null) {
                webView.reload();
            }
        });
    }

    /**
     * Returns true if any active playback on the device uses a media, game,
     * unknown or voice-communication audio usage.
     */
    @android.webkit.JavascriptInterface
    public boolean isOtherAudioActive() {
        // Returns the answer synchronously to the page. It does not filter the active
        // configurations by owning app, so players of any app count, and any exception, including
        // a missing AudioManager, reads as false.
        try {
            android.media.AudioManager am = (android.media.AudioManager) context.getSystemService(android.content.Context.AUDIO_SERVICE);
            if (am == null) return false;
            // getActivePlaybackConfigurations exists only from Android 8.0; older releases use the
            // coarser isMusicActive below.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                java.util.List<android.media.AudioPlaybackConfiguration> configs = am.getActivePlaybackConfigurations();
                for (android.media.AudioPlaybackConfiguration config : configs) {
                    android.media.AudioAttributes attrs = config.getAudioAttributes();
                    // Null attributes count as USAGE_UNKNOWN, so such a player counts as other
                    // audio.
                    int usage = attrs != null ? attrs.getUsage() : android.media.AudioAttributes.USAGE_UNKNOWN;
                    // Count media, games, unknown and voice-call usages as "other audio"
                    if (usage == android.media.AudioAttributes.USAGE_MEDIA
                            || usage == android.media.AudioAttributes.USAGE_GAME
                            || usage == android.media.AudioAttributes.USAGE_UNKNOWN
                            || usage == android.media.AudioAttributes.USAGE_VOICE_COMMUNICATION) {
                        return true;
                    }
                }
                return false;
            } else {
                // On releases before 8.0 only the music stream is checked, so game or voice-call
                // audio is not detected there.
                return am.isMusicActive();
            }
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Tells the playback engine the page has finished loading, passing the method name as the
     * source label; if no engine exists the call does nothing.
     */
    @android.webkit.JavascriptInterface
    public void notifyEngineReady() {
        PlaybackEngine engine = PlaybackEngine.peek();
        if (engine != null) {
            engine.markPageReady("notifyEngineReady");
        }
    }

    /**
     * Called from the page whenever a modal opens or closes so the hardware back
     * button can be routed to the page instead of navigating away.
     */
    @android.webkit.JavascriptInterface
    public void notifyModalState(boolean isOpen) {
        // Counts opens and closes instead of storing a flag, so nested modals need one close each.
        // Example: open, open, close, close, close gives 1, 2, 1, 0, 0.
        if (isOpen) {
            openModalCount.incrementAndGet();
        } else {
            // updateAndGet applies the clamp atomically, so an extra close never drives the count
            // below zero even when calls race.
            openModalCount.updateAndGet(v -> Math.max(0, v - 1));
        }
    }

    /**
     * Called from the page when entering or leaving a search results view.
     */
    @android.webkit.JavascriptInterface
    public void notifySearchState(boolean inResults) {
        // Unlike the modal counter this is a plain flag, so only the last report counts.
        inSearchResults = inResults;
    }

    /**
     * Called from the page when the user switches bottom-nav tabs so native can decide
     * whether back should navigate to Home first.
     */
    @android.webkit.JavascriptInterface
    public void notifyNavTab(String tab) {
        // A null tab is stored as "home". The comparison in canHandleBack is exact and
        // case-sensitive, so "Home" counts as a non-home tab.
        currentNavTab = tab == null ? "home" : tab;
    }

    /**
     * Returns true if the page has an open modal or active sub-view that should
     * consume the back press before Android navigates backward.
     */
    public boolean canHandleBack() {
        // Not exposed to JavaScript; native back handling calls it, and any single condition is
        // enough for the page to take the back press.
        return openModalCount.get() > 0 || inSearchResults || !"home".equals(currentNavTab);
    }

    /**
     * Also callable from the page; uses LENGTH_SHORT and the bridge context, and the native
     * methods here call it both directly and through mainHandler.
     */
    @android.webkit.JavascriptInterface
    public void showToast(String message) {
        android.widget.Toast.makeText(context, message, android.widget.Toast.LENGTH_SHORT).show();
    }

    /**
     * The isHeld checks make repeated calls with the same value no-ops, so there is never more
     * than one acquire outstanding and one release always frees the lock. The timeout is 12 × 60 ×
     * 60 × 1000 = 43,200,000 ms; after it expires the lock is released automatically and the next
     * call with true acquires it again.
     */
    @android.webkit.JavascriptInterface
    public void setWakeLock(boolean lock) {
        try {
            if (wakeLock != null) {
                if (lock && !wakeLock.isHeld()) {
                    wakeLock.acquire(12 * 60 * 60 * 1000L); // 12 hours timeout
                    android.util.Log.d(TAG, "WakeLock acquired");
                } else if (!lock && wakeLock.isHeld()) {
                    wakeLock.release();
                    android.util.Log.d(TAG, "WakeLock released");
                }
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "WakeLock error", e);
        }
    }

    /**
     * Audio session 0 attaches each effect to the global output mix rather than to one player, and
     * priority 0 is the normal priority. Each effect is built in its own try so a device lacking
     * one still gets the others, and each is enabled right away.
     */
    private void initAudioEffects() {
        try {
            bassBoost = new BassBoost(0, 0);
            bassBoost.setEnabled(true);
        } catch (Exception e) {
            android.util.Log.w(TAG, "BassBoost init: " + e.getMessage());
        }

        try {
            virtualizer = new Virtualizer(0, 0);
            virtualizer.setEnabled(true);
        } catch (Exception e) {
            android.util.Log.w(TAG, "Virtualizer init: " + e.getMessage());
        }

        try {
            equalizer = new Equalizer(0, 0);
            equalizer.setEnabled(true);
        } catch (Exception e) {
            android.util.Log.w(TAG, "Equalizer init: " + e.getMessage());
        }

        try {
            presetReverb = new PresetReverb(0, 0);
            presetReverb.setEnabled(true);
        } catch (Exception e) {
            android.util.Log.w(TAG, "PresetReverb init: " + e.getMessage());
        }
    }

    /**
     * Applies one named preset to the global effects. Strengths range from 0 to 1000, equalizer
     * band levels are in millibels and getCenterFreq reports milliHertz. Unknown names, including
     * null, apply the neutral normal preset. Any exception is logged and stops the preset partway.
     */
    @android.webkit.JavascriptInterface
    public void setAudioEffect(String preset) {
        // presetReverb is not part of this check, and if all three listed effects failed to
        // construct, initialization is attempted again on every call.
        if (bassBoost == null && virtualizer == null && equalizer == null) {
            initAudioEffects();
        }
        
        if (preset == null) preset = "normal";
        // Stored before any effect is touched; getAudioEffect returns this name even if applying
        // it fails below.
        currentEqPreset = preset;

        try {
            switch (preset) {
                // Maximum bass boost with light virtualization and reverb off. Equalizer bands are
                // not touched here, so levels left by an earlier preset stay in effect.
                case "bass_boost":
                    if (bassBoost != null && bassBoost.getStrengthSupported()) {
                        bassBoost.setEnabled(true);
                        bassBoost.setStrength((short) 1000); // max 1000
                    }
                    if (virtualizer != null && virtualizer.getStrengthSupported()) {
                        virtualizer.setEnabled(true);
                        virtualizer.setStrength((short) 300);
                    }
                    if (presetReverb != null) presetReverb.setPreset(PresetReverb.PRESET_NONE);
                    break;

                // Raises only bands whose center lies between 1,000,000 and 4,000,000 mHz (1–4
                // kHz) by 600 mB (6 dB) and flattens all others. Example: for bands centered at 60
                // Hz, 230 Hz, 910 Hz, 3.6 kHz and 14 kHz, only the 3.6 kHz band is raised.
                case "vocal":
                    if (bassBoost != null && bassBoost.getStrengthSupported()) bassBoost.setStrength((short) 0);
                    if (virtualizer != null && virtualizer.getStrengthSupported()) virtualizer.setStrength((short) 200);
                    if (equalizer != null) {
                        short bands = equalizer.getNumberOfBands();
                        for (short i = 0; i < bands; i++) {
                            int centerFreq = equalizer.getCenterFreq(i);
                            if (centerFreq >= 1000000 && centerFreq <= 4000000) {
                                equalizer.setBandLevel(i, (short) 600);
                            } else {
                                equalizer.setBandLevel(i, (short) 0);
                            }
                        }
                    }
                    if (presetReverb != null) presetReverb.setPreset(PresetReverb.PRESET_NONE);
                    break;

                // Moderate bass (400), strong virtualization (800) and large-hall reverb; the
                // equalizer keeps whatever levels it had.
                case "concert":
                    if (bassBoost != null && bassBoost.getStrengthSupported()) bassBoost.setStrength((short) 400);
                    if (virtualizer != null && virtualizer.getStrengthSupported()) {
                        virtualizer.setEnabled(true);
                        virtualizer.setStrength((short) 800);
                    }
                    if (presetReverb != null) {
                        presetReverb.setEnabled(true);
                        presetReverb.setPreset(PresetReverb.PRESET_LARGEHALL);
                    }
                    break;

                // Bass 700, maximum virtualization and medium-hall reverb; the equalizer is left
                // unchanged.
                case "spatial_8d":
                    if (bassBoost != null && bassBoost.getStrengthSupported()) bassBoost.setStrength((short) 700);
                    if (virtualizer != null && virtualizer.getStrengthSupported()) {
                        virtualizer.setEnabled(true);
                        virtualizer.setStrength((short) 1000);
                    }
                    if (presetReverb != null) {
                        presetReverb.setEnabled(true);
                        presetReverb.setPreset(PresetReverb.PRESET_MEDIUMHALL);
                    }
                    break;

                // Both key-up variants share this code, and the "2" suffix doubles every amount.
                // Example for key_up_2: virtualizer 300, bands at or above 2 kHz get +900 mB,
                // bands at or below 250 Hz get −500 mB, and the rest 0. A level outside the
                // device's band range makes setBandLevel throw, and the remaining bands keep their
                // old levels.
                case "karaoke_key_up_1":
                case "karaoke_key_up_2":
                    // Approximates a higher key by boosting high frequencies and cutting lows
                    int multiplier = preset.endsWith("2") ? 2 : 1;
                    if (bassBoost != null && bassBoost.getStrengthSupported()) bassBoost.setStrength((short) 0);
                    if (virtualizer != null && virtualizer.getStrengthSupported()) virtualizer.setStrength((short) (150 * multiplier));
                    if (presetReverb != null) presetReverb.setPreset(PresetReverb.PRESET_NONE);
                    if (equalizer != null) {
                        short bands = equalizer.getNumberOfBands();
                        for (short i = 0; i < bands; i++) {
                            int centerFreq = equalizer.getCenterFreq(i);
                            // 2,000,000 mHz is 2 kHz and 250,000 mHz is 250 Hz; bands between them
                            // are reset to 0 so an earlier preset's boost does not linger.
                            if (centerFreq >= 2000000) {
                                equalizer.setBandLevel(i, (short) (450 * multiplier));
                            } else if (centerFreq <= 250000) {
                                equalizer.setBandLevel(i, (short) (-250 * multiplier));
                            } else {
                                equalizer.setBandLevel(i, (short) 0);
                            }
                        }
                    }
                    break;

                // Mirror of key up: the "2" suffix doubles the amounts. Example for key_down_2:
                // bass boost 400, virtualizer 0, bands at or below 600 Hz get +900 mB, bands at or
                // above 4 kHz get −600 mB, and the rest 0.
                case "karaoke_key_down_1":
                case "karaoke_key_down_2":
                    // Approximates a lower key by increasing low frequencies and attenuating high ranges
                    int downMultiplier = preset.endsWith("2") ? 2 : 1;
                    if (bassBoost != null && bassBoost.getStrengthSupported()) bassBoost.setStrength((short) (200 * downMultiplier));
                    if (virtualizer != null && virtualizer.getStrengthSupported()) virtualizer.setStrength((short) 0);
                    if (presetReverb != null) presetReverb.setPreset(PresetReverb.PRESET_NONE);
                    if (equalizer != null) {
                        short bands = equalizer.getNumberOfBands();
                        for (short i = 0; i < bands; i++) {
                            int centerFreq = equalizer.getCenterFreq(i);
                            if (centerFreq <= 600000) {
                                equalizer.setBandLevel(i, (short) (450 * downMultiplier));
                            } else if (centerFreq >= 4000000) {
                                equalizer.setBandLevel(i, (short) (-300 * downMultiplier));
                            } else {
                                equalizer.setBandLevel(i, (short) 0);
                            }
                        }
                    }
                    break;

                // Leaves every effect enabled but neutral: zero strengths, no reverb and all bands
                // flat, which also clears changes the other presets left on the equalizer.
                case "normal":
                default:
                    if (bassBoost != null && bassBoost.getStrengthSupported()) bassBoost.setStrength((short) 0);
                    if (virtualizer != null && virtualizer.getStrengthSupported()) virtualizer.setStrength((short) 0);
                    if (presetReverb != null) presetReverb.setPreset(PresetReverb.PRESET_NONE);
                    if (equalizer != null) {
                        short bands = equalizer.getNumberOfBands();
                        for (short i = 0; i < bands; i++) {
                            equalizer.setBandLevel(i, (short) 0);
                        }
                    }
                    break;
            }
            android.util.Log.d(TAG, "Audio effect applied: " + preset);
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error applying audio effect: " + e.getMessage());
        }
    }

    /**
     * Reports the last requested name, not a reading taken from the effect objects.
     */
    @android.webkit.JavascriptInterface
    public String getAudioEffect() {
        return currentEqPreset != null ? currentEqPreset : "normal";
    }

    /**
     * The WebView bridge picks an overload by argument count, so each arity here is a separate
     * entry point. This 3-argument form passes no cover, no flags, repeat mode 0 and a fixed guest
     * profile label to the 8-argument overload.
     */
    @android.webkit.JavascriptInterface
    public void updateMediaSession(String videoId, String title, boolean isPlaying) {
        updateMediaSession(videoId, title, isPlaying, null, false, false, 0, "게스트");
    }

    @android.webkit.JavascriptInterface
    public void updateMediaSession(String videoId, String title, boolean isPlaying, String coverUrl) {
        // Goes straight to the 10-argument form with isBuffering false and empty mixData.
        updateMediaSession(videoId, title, isPlaying, false, coverUrl, false, false, 0, "게스트", "");
    }

    /**
     * Full form that every other overload ends in. The wake lock is held whenever the player is
     * playing or buffering and released otherwise, then all values go to
     * MediaNotificationService.updatePlaybackState. Exceptions are logged so a bad update never
     * reaches the page.
     */
    @android.webkit.JavascriptInterface
    public void updateMediaSession(String videoId, String title, boolean isPlaying, boolean isBuffering, String coverUrl, boolean isFlac, boolean isShuffle, int repeatMode, String activeProfile, String mixData) {
        try {
            // Keep CPU awake during playback or buffering
            if (isPlaying || isBuffering) {
                setWakeLock(true);
            } else {
                setWakeLock(false);
            }

            MediaNotificationService.updatePlaybackState(context, videoId, title, isPlaying, isBuffering, coverUrl, isFlac, isShuffle, repeatMode, activeProfile, mixData);
        } catch (Exception e) {
            android.util.Log.e(TAG, "updateMediaSession error", e);
        }
    }

    /**
     * 8-argument form: not buffering, empty mixData.
     */
    @android.webkit.JavascriptInterface
    public void updateMediaSession(String videoId, String title, boolean isPlaying, String coverUrl, boolean isFlac, boolean isShuffle, int repeatMode, String activeProfile) {
        updateMediaSession(videoId, title, isPlaying, false, coverUrl, isFlac, isShuffle, repeatMode, activeProfile, "");
    }

    /**
     * 9-argument form: carries mixData but reports isBuffering false.
     */
    @android.webkit.JavascriptInterface
    public void updateMediaSession(String videoId, String title, boolean isPlaying, String coverUrl, boolean isFlac, boolean isShuffle, int repeatMode, String activeProfile, String mixData) {
        updateMediaSession(videoId, title, isPlaying, false, coverUrl, isFlac, isShuffle, repeatMode, activeProfile, mixData);
    }

    /**
     * Delegates storage to MediaNotificationService; failures are only logged.
     */
    @android.webkit.JavascriptInterface
    public void saveLastPlayedTrack(String profileId, String videoId, String title) {
        try {
            MediaNotificationService.saveLastPlayedTrack(context, profileId, videoId, title);
        } catch (Exception e) {
            android.util.Log.e(TAG, "saveLastPlayedTrack error", e);
        }
    }

    /**
     * Rebuilds the last played state for a profile from the same preferences file as a JSON string
     * with track_id, title, position, duration and a nested track object. It first reads the
     * per-profile JSON entry, then the flat pref_last_* keys, and returns an empty string, not
     * JSON, when neither has both an id and a title.
     */
    @android.webkit.JavascriptInterface
    public String getLastPlayedTrackState(String profileId) {
        try {
            android.content.SharedPreferences sp = context.getSharedPreferences("tuneflow_playback_prefs", android.content.Context.MODE_PRIVATE);
            // Null or blank profile ids map to "guest", so the guest key is shared by every call
            // without a profile.
            String safeProfile = profileId == null || profileId.trim().isEmpty() ? "guest" : profileId.trim();
            String trackJson = sp.getString("last_track_profile_" + safeProfile, "");
            if (trackJson != null && !trackJson.isEmpty()) {
                org.json.JSONObject stateObj = new org.json.JSONObject(trackJson);
                // Accepts either "track_id" or the older "id" field; an entry with neither, or
                // with no title, falls through to the flat keys.
                String stateId = stateObj.optString("track_id", stateObj.optString("id", ""));
                String stateTitle = stateObj.optString("title", "");
                if (!stateTitle.isEmpty() && !stateId.isEmpty()) {
                    // A missing or non-positive position is filled from the per-profile float,
                    // then the global float, then 0. Example: stored position 0, no per-profile
                    // float, global 73.5 gives position 73.5.
                    if (stateObj.optDouble("position", 0.0) <= 0.0) {
                        stateObj.put("position", sp.getFloat("pref_last_position_" + safeProfile, sp.getFloat("pref_last_position", 0f)));
                    }
                    if (stateObj.optDouble("duration", 0.0) <= 0.0) {
                        stateObj.put("duration", sp.getFloat("pref_last_duration_" + safeProfile, sp.getFloat("pref_last_duration", 0f)));
                    }
                    // Adds the nested track object only when absent, so a stored one is returned
                    // unchanged.
                    if (!stateObj.has("track")) {
                        org.json.JSONObject trackObj = new org.json.JSONObject();
                        trackObj.put("id", stateId);
                        trackObj.put("title", stateTitle);
                        trackObj.put("artist", stateObj.optString("artist", ""));
                        trackObj.put("cover", stateObj.optString("cover", ""));
                        stateObj.put("track", trackObj);
                    }
                    return stateObj.toString();
                }
            }

            // Fallback to the flat pref_last_* keys.
            String title = sp.getString("pref_last_title", "");
            // Reached when the per-profile JSON is missing, empty or incomplete; these flat keys
            // are not per profile, so any profile without its own entry sees the same track.
            String videoId = sp.getString("pref_last_track_id", "");
            if (!title.isEmpty() && !videoId.isEmpty()) {
                org.json.JSONObject track = new org.json.JSONObject();
                track.put("id", videoId);
                track.put("title", title);
                track.put("artist", sp.getString("pref_last_artist", ""));
                track.put("cover", sp.getString("pref_last_cover", ""));
                org.json.JSONObject fallbackObj = new org.json.JSONObject();
                fallbackObj.put("track_id", videoId);
                fallbackObj.put("title", title);
                fallbackObj.put("artist", track.optString("artist", ""));
                fallbackObj.put("cover", track.optString("cover", ""));
                // Position and duration use the same per-profile then global lookup as the JSON
                // path above.
                fallbackObj.put("position", sp.getFloat("pref_last_position_" + safeProfile, sp.getFloat("pref_last_position", 0f)));
                fallbackObj.put("duration", sp.getFloat("pref_last_duration_" + safeProfile, sp.getFloat("pref_last_duration", 0f)));
                fallbackObj.put("track", track);
                return fallbackObj.toString();
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "getLastPlayedTrackState error", e);
        }
        // An empty string, not "null" or "{}", tells the page there is nothing to restore; a parse
        // error also ends here.
        return "";
    }

    /**
     * Delegates to MediaNotificationService; failures are only logged.
     */
    @android.webkit.JavascriptInterface
    public void updateWidgetMixData(String profileName, String mixData) {
        try {
            MediaNotificationService.updateMixData(context, profileName, mixData);
        } catch (Exception e) {
            android.util.Log.e(TAG, "updateWidgetMixData error", e);
        }
    }

    /**
     * Reads the profile name from TuneFlowWidgetBase at call time, so the data goes to whichever
     * profile the widget shows right now.
     */
    @android.webkit.JavascriptInterface
    public void updateWidgetMix(String mixData) {
        // Uses the widget's current profile
        updateWidgetMixData(TuneFlowWidgetBase.currentProfileName, mixData);
    }

    @android.webkit.JavascriptInterface
    public void shareTrack(String title, String artist, String videoId) {
        try {
            // The chooser must be started from the main thread; FLAG_ACTIVITY_NEW_TASK lets it
            // start from the bridge's context.
            mainHandler.post(() -> {
                try {
                    android.content.Intent shareIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    // The share text is "[TuneFlow] title - artist" on one line and a short video
                    // link on the next; null arguments appear as the text "null".
                    String link = "https://youtu.be/" + videoId;
                    String shareText = "[TuneFlow] " + title + " - " + artist + "\n" + link;
                    shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title + " - " + artist);
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                    
                    android.content.Intent chooser = android.content.Intent.createChooser(shareIntent, "음악 공유하기");
                    chooser.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(chooser);
                } catch (Exception ex) {
                    android.util.Log.e(TAG, "shareTrack error", ex);
                }
            });
        } catch (Exception e) {
            android.util.Log.e(TAG, "shareTrack wrapper error", e);
        }
    }

    // ─── Catalog Expander Helpers ──────────────────────────────────────────────

    private boolean isGarbageOrNonMusic(String title) {
        // Rejects a related-mix entry when its lowercased title contains any fixed keyword, or
        // when it is null or blank. Matching is by substring, so "#shorts" rejects "My Song
        // #Shorts", and a short keyword also matches inside longer words.
        if (title == null || title.trim().isEmpty()) return true;
        String t = title.toLowerCase();
        String[] garbage = {"모음", "플레이리스트", "은인", "임종", "드라마", "쇼츠", "#shorts", "1시간", "연속듣기", "full album", "광고없는", "bgm", "playlist", "듣기"};
        for (String kw : garbage) if (t.contains(kw)) return true;
        return false;
    }

    /**
     * Returns the part before the first " - " as the artist when it is 1–24 characters after
     * trimming, cleaned by cleanArtistName. Example: "IU - Love wins all" gives "IU". Otherwise it
     * returns the fallback artist, or a fixed Korean placeholder when that is null or empty.
     */
    private String parseArtistFromTitle(String title, String fallbackArtist) {
        if (title == null) return fallbackArtist != null ? fallbackArtist : "가요 명곡";
        if (title.contains(" - ")) {
            String[] parts = title.split(" - ", 2);
            if (parts[0].trim().length() > 0 && parts[0].trim().length() < 25) {
                return cleanArtistName(parts[0].trim());
            }
        }
        return (fallbackArtist != null && !fallbackArtist.isEmpty()) ? fallbackArtist : "가요 명곡";
    }

    /**
     * Runs synchronously: one POST to the YouTube watch-next endpoint for the given video, keeping
     * up to 25 music-looking suggestions from either of two item shapes. If fewer than 5 survive,
     * it tops up from searchMusic. Returns a JSON array string that is never null, "[]" at worst.
     */
    @android.webkit.JavascriptInterface
    public String getRelatedMix(String videoId, String title, String artist) {
        org.json.JSONArray tracks = new org.json.JSONArray();
        // A null or empty videoId skips the request and goes straight to the searchMusic fallback.
        if (videoId != null && !videoId.isEmpty()) {
            try {
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL("https://www.youtube.com/youtubei/v1/next").openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0.0.0 Safari/537.36");
                conn.setDoOutput(true);
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(9000);

                org.json.JSONObject root = new org.json.JSONObject();
                org.json.JSONObject requestContext = new org.json.JSONObject();
                org.json.JSONObject client = new org.json.JSONObject();
                client.put("clientName", "WEB");
                // Client name, version, language ko and region KR are sent as fixed values; the
                // language also decides the marker words that the channel extraction below looks
                // for.
                client.put("clientVersion", "2.20240101.00.00");
                client.put("hl", "ko");
                client.put("gl", "KR");
                requestContext.put("client", client);
                root.put("context", requestContext);
                root.put("videoId", videoId);

                byte[] postBytes = root.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
                try (java.io.OutputStream os = conn.getOutputStream()) {
                    os.write(postBytes);
                }

                // Any other status leaves tracks empty, and the fallback below fills it.
                if (conn.getResponseCode() == java.net.HttpURLConnection.HTTP_OK) {
                    StringBuilder sb = new StringBuilder();
                    try (java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(conn.getInputStream(), java.nio.charset.StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                        }
                    }
                    org.json.JSONObject resp = new org.json.JSONObject(sb.toString());
                    org.json.JSONObject contents = resp.optJSONObject("contents");
                    if (contents != null) {
                        org.json.JSONObject twoCol = contents.optJSONObject("twoColumnWatchNextResults");
                        if (twoCol != null) {
                            org.json.JSONObject secondary = twoCol.optJSONObject("secondaryResults");
                            if (secondary != null) {
                                org.json.JSONObject inner = secondary.optJSONObject("secondaryResults");
                                // Suggestions can sit either one level deeper under a second
                                // secondaryResults object or directly in the first one; both
                                // shapes are accepted.
                                org.json.JSONArray items = inner != null ? inner.optJSONArray("results") : secondary.optJSONArray("results");
                                if (items != null) {
                                    // Stops scanning as soon as 25 tracks are collected, even if
                                    // more items remain.
                                    for (int i = 0; i < items.length() && tracks.length() < 25; i++) {
                                        org.json.JSONObject item = items.getJSONObject(i);
                                        // Newer item shape: id from contentId, title from
                                        // lockupMetadataViewModel, and the channel from the
                                        // metadata rows.
                                        org.json.JSONObject lockup = item.optJSONObject("lockupViewModel");
                                        if (lockup != null) {
                                            String id = lockup.optString("contentId");
                                            org.json.JSONObject metadataObj = lockup.optJSONObject("metadata");
                                            if (metadataObj != null) {
                                                org.json.JSONObject lockupMeta = metadataObj.optJSONObject("lockupMetadataViewModel");
                                                if (lockupMeta != null) {
                                                    org.json.JSONObject titleObj = lockupMeta.optJSONObject("title");
                                                    String itemTitle = titleObj != null ? titleObj.optString("content") : "";
                                                    org.json.JSONArray rows = lockupMeta.optJSONArray("metadataRows");
                                                    String chan = "";
                                                    if (rows != null && rows.length() > 0) {
                                                        for (int r = 0; r < rows.length(); r++) {
                                                            org.json.JSONObject rowModel = rows.getJSONObject(r).optJSONObject("metadataRowViewModel");
                                                            if (rowModel != null) {
                                                                org.json.JSONArray parts = rowModel.optJSONArray("metadataParts");
                                                                if (parts != null && parts.length() > 0) {
                                                                    for (int p = 0; p < parts.length(); p++) {
                                                                        org.json.JSONObject textObj = parts.getJSONObject(p).optJSONObject("text");
                                                                        if (textObj != null) {
                                                                            String c = textObj.optString("content");
                                                                            // Keeps the first non-empty metadata text containing
                                                                            // neither Korean marker word; since one marker is a
                                                                            // single syllable, any text containing it is
                                                                            // skipped.
                                                                            if (!c.isEmpty() && chan.isEmpty() && !c.contains("조회수") && !c.contains("전")) {
                                                                                chan = c;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                    // Items with no id, no title or a title rejected by
                                                    // isGarbageOrNonMusic are dropped.
                                                    if (!id.isEmpty() && !itemTitle.isEmpty() && !isGarbageOrNonMusic(itemTitle)) {
                                                        org.json.JSONObject trackObj = new org.json.JSONObject();
                                                        trackObj.put("id", id);
                                                        trackObj.put("title", cleanMusicTitle(itemTitle));
                                                        trackObj.put("artist", chan.isEmpty() ? parseArtistFromTitle(itemTitle, artist) : cleanArtistName(chan));
                                                        // This item shape gives no length here, so a fixed
                                                        // "3:40" is reported; the cover is always built from
                                                        // the video id.
                                                        trackObj.put("duration", "3:40");
                                                        trackObj.put("cover", "https://i.ytimg.com/vi/" + id + "/hqdefault.jpg");
                                                        tracks.put(trackObj);
                                                    }
                                                }
                                            }
                                        }
                                        // Older item shape, checked independently of the lockup
                                        // branch; title comes from simpleText or the first run,
                                        // channel from the first byline run.
                                        org.json.JSONObject compact = item.optJSONObject("compactVideoRenderer");
                                        if (compact != null) {
                                            String id = compact.optString("videoId");
                                            String itemTitle = "";
                                            org.json.JSONObject itemTitleObj = compact.optJSONObject("title");
                                            if (itemTitleObj != null) {
                                                itemTitle = itemTitleObj.optString("simpleText");
                                                if (itemTitle.isEmpty()) {
                                                    org.json.JSONArray runs = itemTitleObj.optJSONArray("runs");
                                                    if (runs != null && runs.length() > 0) itemTitle = runs.getJSONObject(0).optString("text");
                                                }
                                            }
                                            String chan = "";
                                            org.json.JSONObject byline = compact.optJSONObject("shortBylineText");
                                            if (byline != null) {
                                                org.json.JSONArray runs = byline.optJSONArray("runs");
                                                if (runs != null && runs.length() > 0) chan = runs.getJSONObject(0).optString("text");
                                            }
                                            org.json.JSONObject lengthObj = compact.optJSONObject("lengthText");
                                            // Uses the item's lengthText when present, otherwise a
                                            // fixed "3:30".
                                            String dur = lengthObj != null ? lengthObj.optString("simpleText", "3:30") : "3:30";
                                            if (!id.isEmpty() && !itemTitle.isEmpty() && !isGarbageOrNonMusic(itemTitle)) {
                                                org.json.JSONObject trackObj = new org.json.JSONObject();
                                                trackObj.put("id", id);
                                                trackObj.put("title", cleanMusicTitle(itemTitle));
                                                trackObj.put("artist", chan.isEmpty() ? parseArtistFromTitle(itemTitle, artist) : cleanArtistName(chan));
                                                trackObj.put("duration", dur);
                                                trackObj.put("cover", "https://i.ytimg.com/vi/" + id + "/hqdefault.jpg");
                                                tracks.put(trackObj);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                android.util.Log.e(TAG, "getRelatedMix error: " + e.getMessage(), e);
            }
        }

        // Fewer than five related tracks triggers a search for the artist, or for the title when
        // there is no artist, each with a fixed Korean suffix, capped at 25 in total. Its entries
        // keep searchMusic's field set, not the fields built above.
        if (tracks.length() < 5) {
            try {
                String query = (artist != null && !artist.isEmpty()) ? artist + " 인기곡" : title + " 노래";
                String rawJson = searchMusic(query);
                org.json.JSONArray backupArray = new org.json.JSONArray(rawJson);
                for (int i = 0; i < backupArray.length() && tracks.length() < 25; i++) {
                    tracks.put(backupArray.getJSONObject(i));
                }
            } catch (Exception ex) {}
        }

        return tracks.toString();
    }

    /**
     * Empty or null artist returns "[]" without searching; otherwise the same synchronous path and
     * shared cache as searchMusic.
     */
    @android.webkit.JavascriptInterface
    public String getArtistTracks(String artist) {
        if (artist == null || artist.isEmpty()) return "[]";
        return searchMusic(artist);
    }

    @android.webkit.JavascriptInterface
    public String getAlbumTracks(String albumTitle, String artist) {
        // A null artist is left out of the query; the album title is appended as given.
        String query = (artist != null ? artist + " " : "") + albumTitle;
        return searchMusic(query);
    }

    // ─────────────────────────────────────────────────────────────────────────

    @android.webkit.JavascriptInterface
    public void cancelSearchRequests() {
        // Emptying both tokens makes every running job whose requestId is non-empty fail its next
        // isCancelled check; HTTP requests already in progress still run to completion or timeout.
        this.latestSuggestionRequest = "";
        this.latestSearchRequest = "";
    }

    /**
     * Searches without blocking the page. Results arrive through window.onNativeSearchResults,
     * possibly several times for one requestId: once per page for suggestions, twice for full
     * searches (instant result, then merged). A cache hit is delivered once. requestId values
     * starting with "suggest:" select the suggestion path.
     */
    @android.webkit.JavascriptInterface
    public void searchMusicAsync(String query, String requestId) {
        // An empty query answers at once and leaves the tokens alone, so earlier jobs keep
        // running.
        if (query == null || query.trim().isEmpty()) {
            notifySearchResult(requestId, "{\"type\":\"empty\",\"tracks\":[]}");
            return;
        }
        final String safeQuery = query.trim();
        final boolean isSuggestionRequest = requestId != null && requestId.startsWith("suggest:");

        // Register the latest request token to enforce latest-request-wins
        if (isSuggestionRequest) {
            // Registering the token before the cache check means even a cached answer cancels
            // older jobs of the same kind.
            this.latestSuggestionRequest = requestId;
        } else {
            this.latestSearchRequest = requestId;
        }

        // Example: requestId "suggest:7" with query " BTS " gives key "suggest:bts"; a full search
        // for "BTS" gives "bts", the same key searchMusic uses.
        final String cacheKey = (isSuggestionRequest ? "suggest:" : "") + safeQuery.toLowerCase();
        // containsKey followed by get on the synchronized map also refreshes the entry's position
        // in the LRU order.
        if (catalogCache.containsKey(cacheKey)) {
            android.util.Log.d(TAG, "Serving query from LRU cache: " + safeQuery);
            notifySearchResult(requestId, catalogCache.get(cacheKey));
            return;
        }

        // Four threads serve all queued searches; a job that starts after a newer request of its
        // kind was registered returns at its first check without sending anything.
        searchExecutor.execute(() -> {
            try {
                // Check cancellation tokens before starting expensive work
                java.util.function.BooleanSupplier isCancelled = () -> {
                    // The volatile field is read on each check, so a token set on the bridge
                    // thread is seen by this worker on its next check.
                    String latest = isSuggestionRequest ? latestSuggestionRequest : latestSearchRequest;
                    return !requestId.equals(latest);
                };

                // Checked before any network work so superseded jobs waiting in the queue exit
                // cheaply.
                if (isCancelled.getAsBoolean()) return;

                if (isSuggestionRequest) {
                    // Suggestions use only paged YouTube search; the callback sends a snapshot to
                    // the page after each page, and the final result is sent as well.
                    org.json.JSONObject finalResult = executeExpandedYoutubeSearch(
                        safeQuery,
                        liveResult -> notifySearchResult(requestId, liveResult.toString()),
                        isCancelled
                    );

                    // A cancelled job neither caches nor sends anything more.
                    if (isCancelled.getAsBoolean()) return;
                    // Results marked partial_failure are not cached, so the next identical query
                    // runs the search again instead of reusing an incomplete list.
                    if (!finalResult.optBoolean("partial_failure")) {
                        catalogCache.put(cacheKey, finalResult.toString());
                    }
                } else {
                    // 1. Run the instant Artist/Catalog discovery search
                    String resultStr = executeUniversalMusicSearch(safeQuery);
                    // The instant result is either an artist_catalog or a track_list object; both
                    // carry a tracks array.
                    org.json.JSONObject resultObj = new org.json.JSONObject(resultStr);

                    if (isCancelled.getAsBoolean()) return;
                    // First delivery: the page shows the instant result while the paged search
                    // below runs.
                    notifySearchResult(requestId, resultObj.toString());

                    // 2. Fetch an up-to-100-track YouTube pagination fallback list in background
                    org.json.JSONObject youtubePagedResult = executeExpandedYoutubeSearch(
                        safeQuery,
                        null,
                        isCancelled
                    );

                    // The paged search can take up to eight requests; this check drops its result
                    // if a newer search came in meanwhile.
                    if (isCancelled.getAsBoolean()) return;

                    // 3. Merge the YouTube results into the instant search results (deduplicate by track ID)
                    org.json.JSONArray primaryTracks = resultObj.optJSONArray("tracks");
                    // An instant result without a tracks array starts from an empty list so the
                    // merge still works.
                    if (primaryTracks == null) primaryTracks = new org.json.JSONArray();

                    // Merge keeps every instant track in order and appends only unseen YouTube
                    // ids. Example: instant A, B and YouTube B, C, D give A, B, C, D. Catalog
                    // tracks with synthetic catalog_ ids never match a YouTube id, so the same
                    // song can appear twice.
                    java.util.Set<String> seenIds = new java.util.HashSet<>();
                    for (int i = 0; i < primaryTracks.length(); i++) {
                        seenIds.add(primaryTracks.getJSONObject(i).optString("id"));
                    }

                    org.json.JSONArray youtubeTracks = youtubePagedResult.getJSONArray("tracks");
                    for (int i = 0; i < youtubeTracks.length(); i++) {
                        org.json.JSONObject track = youtubeTracks.getJSONObject(i);
                        String tid = track.optString("id");
                        if (!seenIds.contains(tid)) {
                            seenIds.add(tid);
                            primaryTracks.put(track);
                        }
                    }

                    // Write merged tracks back into resultObj
                    resultObj.put("tracks", primaryTracks);
                    // Tells the page this is the merged second delivery and not the instant one.
                    resultObj.put("expanded_search", true);
                    
                    // Sync artist statistics count
                    if (resultObj.optJSONObject("artist") != null) {
                        // The artist's trackCount now counts the added YouTube tracks too, while
                        // albumCount and singleCount stay as computed.
                        resultObj.getJSONObject("artist").put("trackCount", primaryTracks.length());
                    }

                    // 4. Store merged result in cache and report back to webview
                    if (!youtubePagedResult.optBoolean("partial_failure")) {
                        // Overwrites the cache entry with the merged result under the key
                        // searchMusic also reads, so a later searchMusic call returns these merged
                        // tracks.
                        catalogCache.put(cacheKey, resultObj.toString());
                    }
                    notifySearchResult(requestId, resultObj.toString());
                }
            } catch (Exception ex) {
                android.util.Log.e(TAG, "searchMusicAsync execution error for: " + safeQuery, ex);
                // An error sends an empty result under this requestId even if a newer request has
                // superseded it.
                notifySearchResult(requestId, "{\"type\":\"empty\",\"tracks\":[]}");
            }
        });
    }

    /**
     * Delivers a result to the page on the main thread, which evaluateJavascript requires. The
     * JSON is Base64-encoded with NO_WRAP so quotes, backslashes and line breaks cannot break the
     * JavaScript string literal; the page must decode the Base64 as UTF-8.
     */
    private void notifySearchResult(String requestId, String json) {
        mainHandler.post(() -> {
            // Checked inside the posted task, so a WebView supplied after posting but before it
            // runs still receives the result.
            if (webView != null) {
                try {
                    String b64 = android.util.Base64.encodeToString(json.getBytes(java.nio.charset.StandardCharsets.UTF_8), android.util.Base64.NO_WRAP);
                    // Escape the request id before embedding it in a JS string literal
                    String safeId = requestId == null ? null : requestId.replace("\\", "\\\\").replace("'", "\\'");
                    // The existence check means a result that arrives before the page defines the
                    // handler is ignored instead of raising a script error; a null requestId
                    // reaches the page as the text null.
                    String js = "if (window.onNativeSearchResults) { window.onNativeSearchResults('" + safeId + "', '" + b64 + "'); }";
                    webView.evaluateJavascript(js, null);
                } catch (Exception e) {
                    android.util.Log.e(TAG, "notifySearchResult eval error", e);
                }
            }
        });
    }

    /**
     * Synchronous search for the page. Returns only the tracks array of
     * executeUniversalMusicSearch as a JSON string, and "[]" for empty input or any failure. It
     * shares the cache with full searchMusicAsync requests.
     */
    @android.webkit.JavascriptInterface
    public String searchMusic(String query) {
        if (query == null || query.trim().isEmpty()) return "[]";
        final String cleanQuery = query.trim();
        // Lowercased with no prefix, the same key searchMusicAsync uses for full searches, so the
        // cache serves both.
        final String cacheKey = cleanQuery.toLowerCase();

        // Check LRU cache first
        if (catalogCache.containsKey(cacheKey)) {
            try {
                org.json.JSONObject cached = new org.json.JSONObject(catalogCache.get(cacheKey));
                // The cache holds whole result objects; only the tracks array is returned.
                // Example: a cached artist_catalog returns just its tracks and drops artist and
                // releases. An unparsable entry falls through to a fresh search.
                return cached.optJSONArray("tracks") != null ? cached.optJSONArray("tracks").toString() : "[]";
            } catch (Exception e) {}
        }

        try {
            String jsonStr = executeUniversalMusicSearch(cleanQuery);
            org.json.JSONObject obj = new org.json.JSONObject(jsonStr);
            org.json.JSONArray tracks = obj.optJSONArray("tracks");
            // Caches the raw instant result when it holds tracks, which a later searchMusicAsync
            // for the same query serves without merging YouTube pages.
            if (tracks != null && tracks.length() > 0) catalogCache.put(cacheKey, jsonStr);
            if (tracks != null) {
                return tracks.toString();
            }
        } catch (Exception e) {}
        return "[]";
    }

    /**
     * Maps "title artist", trimmed and lowercased, to the 11-character video id picked for it.
     * There is no size limit; entries leave only through invalidateResolvedSource. A
     * ConcurrentHashMap because search-pool threads write while bridge calls read.
     */
    private final java.util.concurrent.ConcurrentHashMap<String, String> resolvedSourceCache = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Lets the page drop a cached id that failed to play, so the next resolve call searches again.
     */
    @android.webkit.JavascriptInterface
    public void invalidateResolvedSource(String title, String artist) {
        if (title == null) return;
        // Must produce the same key as resolvePlaybackSource. Example: "Hype Boy" and "NewJeans"
        // give "hype boy newjeans".
        String key = (title + " " + (artist == null ? "" : artist)).trim().toLowerCase();
        resolvedSourceCache.remove(key);
    }

    /**
     * Synchronous lookup of a playable video id: returns a cached id at once, otherwise tries four
     * queries in order and returns the first 11-character id found. Each query may make two HTTP
     * requests because of the supplement in executeYoutubeSearchInternal. Returns an empty string
     * when all fail.
     */
    @android.webkit.JavascriptInterface
    public String resolvePlaybackSource(String title, String artist) {
        if (title == null || title.isEmpty()) return "";
        String safeArtist = artist == null ? "" : artist.trim();
        // The artist is trimmed before joining and the whole key is trimmed again, so a blank
        // artist gives a key of just the title.
        final String cacheKey = (title + " " + safeArtist).trim().toLowerCase();

        String cached = resolvedSourceCache.get(cacheKey);
        if (cached != null && !cached.isEmpty()) {
            return cached;
        }

        // Run quick queries for direct streamable YouTube content
        String[] searchQueries = {
            title + " " + safeArtist + " Official Audio",
            title + " " + safeArtist + " 음원",
            title + " " + safeArtist + " Topic",
            title + " " + safeArtist
        };

        // Queries go from most specific to bare title and artist; the first query yielding a valid
        // id wins, and later ones never run.
        for (String q : searchQueries) {
            try {
                org.json.JSONArray results = executeYoutubeSearchInternal(q);
                if (results != null && results.length() > 0) {
                    for (int i = 0; i < results.length(); i++) {
                        org.json.JSONObject track = results.getJSONObject(i);
                        String vId = track.optString("id", "");
                        // YouTube video ids are 11 characters long; anything else, including
                        // synthetic catalog ids, is skipped.
                        if (!vId.isEmpty() && vId.length() == 11) {
                            resolvedSourceCache.put(cacheKey, vId);
                            return vId;
                        }
                    }
                }
            } catch (Exception e) {
                android.util.Log.e(TAG, "resolvePlaybackSource error: " + e.getMessage());
            }
        }
        return "";
    }

    /**
     * Same as the exclusion variant with no exclusions, so the cache may answer at once.
     */
    @android.webkit.JavascriptInterface
    public void resolvePlaybackSourceAsync(String title, String artist, String requestKey) {
        resolvePlaybackSourceWithExclusionsAsync(title, artist, requestKey, "");
    }

    /**
     * Asynchronous resolution for the page. Collects up to five distinct video ids not in
     * excludedCsv from five queries and calls window.onPlaybackSourceResolved with the top id and
     * the candidate list. Returns without any callback when title or requestKey is null.
     */
    @android.webkit.JavascriptInterface
    public void resolvePlaybackSourceWithExclusionsAsync(String title, String artist, String requestKey, String excludedCsv) {
        if (title == null || requestKey == null) return;
        String safeArtist = artist == null ? "" : artist.trim();
        final String cacheKey = (title + " " + safeArtist).trim().toLowerCase();

        java.util.Set<String> excludedIds = new java.util.HashSet<>();
        if (excludedCsv != null && !excludedCsv.isEmpty()) {
            // Comma-separated ids are trimmed and empties dropped. Example: "abc, def,,ghi" gives
            // {abc, def, ghi}.
            String[] ids = excludedCsv.split(",");
            for (String id : ids) {
                if (!id.trim().isEmpty()) {
                    excludedIds.add(id.trim());
                }
            }
        }

        // If no exclusions are provided, try returning from cache instantly
        if (excludedIds.isEmpty()) {
            // With exclusions the cache is skipped, because the cached id may be the very one the
            // page is asking to avoid.
            String cached = resolvedSourceCache.get(cacheKey);
            if (cached != null && !cached.isEmpty()) {
                org.json.JSONArray fallbackArr = new org.json.JSONArray();
                fallbackArr.put(cached);
                dispatchResolvedSource(requestKey, cached, fallbackArr.toString());
                return;
            }
        }

        // The search runs on the shared four-thread search pool, so it queues behind running
        // searches.
        searchExecutor.submit(() -> {
            java.util.List<String> validSourceIds = new java.util.ArrayList<>();
            // Seeded with the exclusions so excluded ids and ids repeated across queries are both
            // skipped.
            java.util.Set<String> localSeen = new java.util.HashSet<>(excludedIds);
            
            String[] queries = {
                title + " " + safeArtist + " Official Audio",
                title + " " + safeArtist + " 음원",
                title + " " + safeArtist + " Topic",
                title + " " + safeArtist + " 노래",
                title + " " + safeArtist
            };

            for (String q : queries) {
                // Once five candidates are found the remaining queries are not sent.
                if (validSourceIds.size() >= 5) break;
                try {
                    org.json.JSONArray results = executeYoutubeSearchInternal(q);
                    if (results != null && results.length() > 0) {
                        for (int i = 0; i < results.length(); i++) {
                            org.json.JSONObject track = results.getJSONObject(i);
                            String vId = track.optString("id", "");
                            if (!vId.isEmpty() && vId.length() == 11 && !localSeen.contains(vId)) {
                                localSeen.add(vId);
                                validSourceIds.add(vId);
                                if (validSourceIds.size() >= 5) break;
                            }
                        }
                    }
                } catch (Exception e) {
                    android.util.Log.e(TAG, "resolvePlaybackSourceAsync error: " + e.getMessage());
                }
            }

            if (!validSourceIds.isEmpty()) {
                // Cache the top ranked result
                String topId = validSourceIds.get(0);
                // Overwrites the cached id with the top fresh candidate, so after a retry with
                // exclusions the cache points at the replacement.
                resolvedSourceCache.put(cacheKey, topId);
                dispatchResolvedSource(requestKey, topId, new org.json.JSONArray(validSourceIds).toString());
            } else {
                // Always calls back, with an empty id and "[]", so the page is told nothing was
                // found instead of waiting.
                dispatchResolvedSource(requestKey, "", "[]");
            }
        });
    }

    /**
     * Sends one resolution result to the page; it is dropped when no WebView is set when called.
     * Every argument must be non-null: the replace calls would throw inside the posted task.
     */
    private void dispatchResolvedSource(String requestKey, String videoId, String jsonCandidates) {
        if (webView != null) {
            mainHandler.post(() -> {
                // Backslashes are escaped before single quotes; in the other order the backslash
                // added in front of each quote would be doubled. The candidate list is passed as
                // JSON text that the page has to parse itself.
                String safeKey = requestKey.replace("\\", "\\\\").replace("'", "\\'");
                String safeVideoId = videoId.replace("\\", "\\\\").replace("'", "\\'");
                String safeJson = jsonCandidates.replace("\\", "\\\\").replace("'", "\\'");
                String js = "if (window.onPlaybackSourceResolved) { window.onPlaybackSourceResolved('" + safeKey + "', '" + safeVideoId + "', '" + safeJson + "'); }";
                webView.evaluateJavascript(js, null);
            });
        }
    }

    // ─── Universal Artist Discovery Engine ───────────────────────────────────

    public String executeUniversalMusicSearch(String query) {
        try {
            // Tries three strategies in order and returns the first that yields something: an
            // artist entity with its whole discography, then album search for a program or
            // compilation title, then plain YouTube track search. Every path returns a JSON string
            // with type, query and tracks. It is synchronous and can issue dozens of requests, one
            // per release.
            ArtistEntity artist = resolveArtistEntity(query);
            if (artist != null) {
                android.util.Log.i(TAG, "[ARTIST RESOLVED] " + artist.name + " (" + artist.artistId + ")");
                
                // 1. Fetch full discography
                List<ReleaseInfo> releases = fetchArtistReleases(artist.artistId);
                // Each release browse below runs on albumExecutor; slow releases can be cut off by
                // the 10-second waits in fetchAllReleaseTracksParallel.
                android.util.Log.i(TAG, "[RELEASES FOUND] " + releases.size() + " releases for " + artist.name);
                
                // 2. Extract ALL tracks in parallel across all releases
                List<TrackInfo> allTracks = fetchAllReleaseTracksParallel(releases, artist.name);
                // Raw count before duplicates across releases, such as a single also on an album,
                // are merged.
                android.util.Log.i(TAG, "[RAW TRACKS EXTRACTED] " + allTracks.size() + " tracks from releases");
                
                // 3. Deduplicate canonicalization
                List<TrackInfo> deduped = deduplicateTracks(allTracks);
                // Tracks keep the order in which release fetches finished, which varies from run
                // to run; the sort below reorders only the releases array.
                android.util.Log.i(TAG, "[CANONICAL DEDUPED] " + deduped.size() + " unique tracks for " + artist.name);
                
                // 4. Sort release albums (latest → oldest)
                releases.sort((r1, r2) -> {
                    // Release recency priority (latest releases first)
                    int cmp = Integer.compare(r2.yearInt, r1.yearInt);
                    // Newest year first, with unknown year 0 last; ties fall back to release id so
                    // equal years always come out in the same order.
                    if (cmp != 0) return cmp;
                    return r1.id.compareTo(r2.id);
                });
                
                // Count albums vs singles
                int albumCount = 0;
                // Only type "album" counts as an album; single, single_ep, ep, ost, compilation
                // and other are all counted as singles.
                int singleCount = 0;
                for (ReleaseInfo r : releases) {
                    if ("album".equalsIgnoreCase(r.type)) {
                        albumCount++;
                    } else {
                        singleCount++;
                    }
                }
                
                // Output shape shared with the program branch below: type, query, an artist
                // summary, releases and tracks.
                org.json.JSONObject resultObj = new org.json.JSONObject();
                resultObj.put("type", "artist_catalog");
                resultObj.put("query", query);
                
                // Build Artist object
                org.json.JSONObject artistObj = new org.json.JSONObject();
                artistObj.put("id", artist.artistId);
                artistObj.put("name", artist.name);
                artistObj.put("thumbnail", artist.thumbnail);
                artistObj.put("albumCount", albumCount);
                artistObj.put("singleCount", singleCount);
                // Counts tracks after deduplication; a full searchMusicAsync later replaces it
                // with the merged count.
                artistObj.put("trackCount", deduped.size());
                resultObj.put("artist", artistObj);
                
                // Build Releases array
                org.json.JSONArray rel_arr = new org.json.JSONArray();
                for (ReleaseInfo r : releases) {
                    org.json.JSONObject o = new org.json.JSONObject();
                    o.put("id", r.id);
                    o.put("title", r.title);
                    o.put("year", r.year);
                    o.put("yearInt", r.yearInt);
                    o.put("type", r.type);
                    o.put("cover", r.cover);
                    rel_arr.put(o);
                }
                resultObj.put("releases", rel_arr);
                
                // Build canonical Tracks array
                org.json.JSONArray tracks_arr = new org.json.JSONArray();
                // Tracks without a video id keep their catalog_ placeholder id with
                // has_direct_playback false, which is how the page can tell them apart.
                for (TrackInfo t : deduped) {
                    org.json.JSONObject o = new org.json.JSONObject();
                    o.put("id", t.id);
                    o.put("title", t.title);
                    o.put("artist", t.artist);
                    o.put("album", t.album);
                    o.put("duration", t.duration);
                    o.put("cover", t.cover);
                    o.put("has_direct_playback", t.hasDirectPlayback);
                    o.put("trackNumber", t.trackNumber);
                    o.put("releaseId", t.releaseId);
                    o.put("releaseYear", t.releaseYear);
                    o.put("releaseYearInt", t.releaseYearInt);
                    o.put("releaseType", t.releaseType);
                    tracks_arr.put(o);
                }
                resultObj.put("tracks", tracks_arr);
                
                // An artist whose releases yield no tracks falls through to the searches below.
                if (!deduped.isEmpty()) return resultObj.toString();
            }
            
            // Program/compilation title disambiguation (e.g. 전국노래자랑, 나는가수다)
            List<ReleaseInfo> programAlbums = fetchAlbumsForQuery(query);
            // Reached when resolveArtistEntity found nothing or the artist's releases gave no
            // tracks.
            if (programAlbums != null && !programAlbums.isEmpty()) {
                // Matching ignores whitespace and case and works in both directions. Example:
                // query "Top Gun" becomes "topgun", which matches the album "Top Gun: Maverick"
                // because "topgun:maverick" contains it.
                String normalizedQuery = query.replaceAll("\\s+", "").toLowerCase();
                List<ReleaseInfo> matchingPrograms = new ArrayList<>();
                for (ReleaseInfo rel : programAlbums) {
                    String normalizedRelTitle = rel.title.replaceAll("\\s+", "").toLowerCase();
                    if (normalizedRelTitle.contains(normalizedQuery) || normalizedQuery.contains(normalizedRelTitle)) {
                        matchingPrograms.add(rel);
                    }
                }
                
                // If no album title matches the query, fall back to the first eight album results
                if (matchingPrograms.isEmpty()) {
                    // No title matched, so up to the first eight album results in search order are
                    // used instead.
                    for (int i = 0; i < Math.min(8, programAlbums.size()); i++) {
                        matchingPrograms.add(programAlbums.get(i));
                    }
                }
                
                if (!matchingPrograms.isEmpty()) {
                    // Sort newest first
                    matchingPrograms.sort((r1, r2) -> {
                        int cmp = Integer.compare(r2.yearInt, r1.yearInt);
                        if (cmp != 0) return cmp;
                        return r1.id.compareTo(r2.id);
                    });
                    
                    android.util.Log.i(TAG, "[PROGRAM/COMPILATION RESOLVED] " + query + " (" + matchingPrograms.size() + " albums)");
                    
                    // The query text is passed as the artist name, so tracks with no second column
                    // report the query as their artist.
                    List<TrackInfo> allProgramTracks = fetchAllReleaseTracksParallel(matchingPrograms, query);
                    List<TrackInfo> deduped = deduplicateTracks(allProgramTracks);
                    
                    // If every matched album yields no tracks, this branch gives up and the plain
                    // track search below runs.
                    if (!deduped.isEmpty()) {
                        org.json.JSONObject resultObj = new org.json.JSONObject();
                        resultObj.put("type", "artist_catalog");
                        resultObj.put("query", query);
                        
                        // Build Artist object representing the program/compilation
                        org.json.JSONObject artistObj = new org.json.JSONObject();
                        // Synthetic id built from the raw query, since a program has no artist id.
                        artistObj.put("id", "prog_" + query);
                        artistObj.put("name", query);
                        // Thumbnail of the newest matched album after sorting.
                        artistObj.put("thumbnail", matchingPrograms.get(0).cover);
                        artistObj.put("albumCount", matchingPrograms.size());
                        // All matched releases are albums here, so singleCount is always 0 and
                        // albumCount is the number of matched releases.
                        artistObj.put("singleCount", 0);
                        artistObj.put("trackCount", deduped.size());
                        artistObj.put("isProgram", true);
                        resultObj.put("artist", artistObj);
                        
                        // Build Releases array
                        org.json.JSONArray rel_arr = new org.json.JSONArray();
                        for (ReleaseInfo r : matchingPrograms) {
                            org.json.JSONObject o = new org.json.JSONObject();
                            o.put("id", r.id);
                            o.put("title", r.title);
                            o.put("year", r.year);
                            o.put("yearInt", r.yearInt);
                            o.put("type", r.type);
                            o.put("cover", r.cover);
                            rel_arr.put(o);
                        }
                        resultObj.put("releases", rel_arr);
                        
                        // Build canonical Tracks array
                        org.json.JSONArray tracks_arr = new org.json.JSONArray();
                        for (TrackInfo t : deduped) {
                            org.json.JSONObject o = new org.json.JSONObject();
                            o.put("id", t.id);
                            o.put("title", t.title);
                            o.put("artist", t.artist);
                            o.put("album", t.album);
                            o.put("duration", t.duration);
                            o.put("cover", t.cover);
                            o.put("has_direct_playback", t.hasDirectPlayback);
                            o.put("trackNumber", t.trackNumber);
                            o.put("releaseId", t.releaseId);
                            o.put("releaseYear", t.releaseYear);
                            o.put("releaseYearInt", t.releaseYearInt);
                            o.put("releaseType", t.releaseType);
                            tracks_arr.put(o);
                        }
                        resultObj.put("tracks", tracks_arr);
                        
                        return resultObj.toString();
                    }
                }
            }
        } catch (Exception e) {
            // Any exception in either discovery branch is logged and handled as "nothing found",
            // falling through to the plain search.
            android.util.Log.e(TAG, "executeUniversalMusicSearch error during catalog discovery: " + e.getMessage(), e);
        }
        
        // Fallback to standard track search if artist catalog discovery finds nothing
        android.util.Log.i(TAG, "[FALLBACK TRACK SEARCH] Querying universal tracks for: " + query);
        // Plain fallback: one YouTube search page, supplemented when short, returned as a
        // track_list.
        org.json.JSONArray youtubeResults = executeYoutubeSearchInternal(query);
        org.json.JSONObject obj = new org.json.JSONObject();
        try {
            obj.put("type", "track_list");
            obj.put("query", query);
            obj.put("tracks", youtubeResults);
        } catch (Exception ignore) {}
        return obj.toString();
    }

    /**
     * Returns the first four-digit year from 1900 to 2099 that stands on its own as a word, or 0
     * when there is none. Example: "Album • 2019" gives 2019; "20190" gives 0 because the digits
     * are not bounded.
     */
    private static int parseYearInt(String yearStr) {
        if (yearStr == null || yearStr.isEmpty()) return 0;
        java.util.regex.Matcher yearMatcher = java.util.regex.Pattern.compile("\\b(19\\d\\d|20\\d\\d)\\b").matcher(yearStr);
        if (yearMatcher.find()) {
            try {
                return Integer.parseInt(yearMatcher.group(1));
            } catch (Exception ignore) {}
        }
        return 0;
    }

    /**
     * Artist found by resolveArtistEntity: artistId is the YouTube Music browse id used for the
     * discography request, and thumbnail is the last thumbnail URL in the result, or empty.
     */
    private static class ArtistEntity {
        String artistId;
        String name;
        String thumbnail;

        ArtistEntity(String artistId, String name, String thumbnail) {
            this.artistId = artistId;
            this.name = name;
            this.thumbnail = thumbnail;
        }
    }

    /**
     * One album or single: id is an album browse id starting with MPREb_, and yearInt is 0 when no
     * year is known, which places such releases last in the newest-first sorts.
     */
    private static class ReleaseInfo {
        String id;
        String title;
        String year;
        int yearInt;
        String type; // "album", "single_ep", "single", "ep", "ost", "compilation", "other"
        String cover;

        /**
         * Derives yearInt from the year text with parseYearInt.
         */
        ReleaseInfo(String id, String title, String year, String type, String cover) {
            this.id = id;
            this.title = title;
            this.year = year;
            this.yearInt = parseYearInt(year);
            this.type = type;
            this.cover = cover;
        }

        /**
         * Takes a year number the caller already parsed, as the search and browse parsers do.
         */
        ReleaseInfo(String id, String title, String year, int yearInt, String type, String cover) {
            this.id = id;
            this.title = title;
            this.year = year;
            this.yearInt = yearInt;
            this.type = type;
            this.cover = cover;
        }
    }

    /**
     * One catalog track. id is a YouTube video id when playable, else a catalog_ placeholder; the
     * release fields copy the source release so the page can group tracks by release.
     */
    private static class TrackInfo {
        String id;
        String title;
        String artist;
        String album;
        String duration;
        String cover;
        /**
         * True exactly when id is a real video id; deduplicateTracks prefers tracks with this set.
         */
        boolean hasDirectPlayback;
        int trackNumber;
        String releaseId;
        String releaseYear;
        int releaseYearInt;
        String releaseType;

        /**
         * Short form for tracks with no release context: track number 1, empty release id and
         * year, year 0, type "album".
         */
        TrackInfo(String id, String title, String artist, String album, String duration, String cover, boolean hasDirectPlayback) {
            this.id = id;
            this.title = title;
            this.artist = artist;
            this.album = album;
            this.duration = duration;
            this.cover = cover;
            this.hasDirectPlayback = hasDirectPlayback;
            this.trackNumber = 1;
            this.releaseId = "";
            this.releaseYear = "";
            this.releaseYearInt = 0;
            this.releaseType = "album";
        }

        TrackInfo(String id, String title, String artist, String album, String duration, String cover, boolean hasDirectPlayback, int trackNumber, String releaseId, String releaseYear, int releaseYearInt, String releaseType) {
            this.id = id;
            this.title = title;
            this.artist = artist;
            this.album = album;
            this.duration = duration;
            this.cover = cover;
            this.hasDirectPlayback = hasDirectPlayback;
            this.trackNumber = trackNumber;
            this.releaseId = releaseId;
            this.releaseYear = releaseYear;
            this.releaseYearInt = releaseYearInt;
            this.releaseType = releaseType;
        }
    }

    /**
     * POSTs payloadBody to the named YouTube Music internal endpoint with a fixed web client
     * context and returns the parsed JSON, or null on any non-200 status or exception. Every
     * caller treats null as "no data".
     */
    private org.json.JSONObject callYtmEndpoint(String endpoint, org.json.JSONObject payloadBody) {
        try {
            java.net.URL url = new java.net.URL("https://music.youtube.com/youtubei/v1/" + endpoint);
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0.0.0 Safari/537.36");
            conn.setDoOutput(true);
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(12000);

            // Inject WEB_REMIX client context
            org.json.JSONObject requestContext = new org.json.JSONObject();
            // Fixed client name and version, with language ko and region KR; the parsers below
            // match Korean as well as English labels in the responses.
            org.json.JSONObject client = new org.json.JSONObject();
            client.put("clientName", "WEB_REMIX");
            client.put("clientVersion", "1.20240101.01.00");
            client.put("hl", "ko");
            client.put("gl", "KR");
            requestContext.put("client", client);
            // Adds the context to the caller's own object, so the same payload object passed twice
            // would carry the context already.
            payloadBody.put("context", requestContext);

            byte[] reqBytes = payloadBody.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
            try (java.io.OutputStream os = conn.getOutputStream()) {
                os.write(reqBytes);
            }

            if (conn.getResponseCode() == java.net.HttpURLConnection.HTTP_OK) {
                StringBuilder sb = new StringBuilder();
                try (java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(conn.getInputStream(), java.nio.charset.StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                }
                return new org.json.JSONObject(sb.toString());
            }
        } catch (Exception e) {
            android.util.Log.w(TAG, "callYtmEndpoint error (" + endpoint + "): " + e.getMessage());
        }
        return null;
    }

    // Search for a precise artist entity directly
    private ArtistEntity resolveArtistEntity(String query) {
        // Looks through the first search tab for an artist, first in card shelves (the top-result
        // card), then in list rows. The first entry whose subtitle mentions an artist in Korean or
        // English, or whose browse id starts with "UC", wins; otherwise null. Any missing level in
        // the response returns null.
        try {
            org.json.JSONObject payload = new org.json.JSONObject();
            payload.put("query", query);
            org.json.JSONObject searchResp = callYtmEndpoint("search", payload);
            if (searchResp == null) return null;

            org.json.JSONObject contents = searchResp.optJSONObject("contents");
            if (contents == null) return null;

            org.json.JSONObject tabbedResults = contents.optJSONObject("tabbedSearchResultsRenderer");
            if (tabbedResults == null) return null;
            
            org.json.JSONArray tabs = tabbedResults.optJSONArray("tabs");
            if (tabs == null || tabs.length() == 0) return null;
            
            org.json.JSONObject tab = tabs.getJSONObject(0).optJSONObject("tabRenderer");
            if (tab == null) return null;
            
            org.json.JSONObject tabContent = tab.optJSONObject("content");
            if (tabContent == null) return null;
            
            org.json.JSONObject sectionListRenderer = tabContent.optJSONObject("sectionListRenderer");
            if (sectionListRenderer == null) return null;
            
            org.json.JSONArray section_arr = sectionListRenderer.optJSONArray("contents");
            if (section_arr == null) return null;

            // Scan sections for a musicCardShelfRenderer that describes an artist
            for (int i = 0; i < section_arr.length(); i++) {
                org.json.JSONObject shelf = section_arr.getJSONObject(i).optJSONObject("musicCardShelfRenderer");
                if (shelf == null) continue;

                org.json.JSONObject title_wrap = shelf.optJSONObject("title");
                // Cards without a title run are skipped; the card's name and browse id both come
                // from its first title run.
                if (title_wrap == null || title_wrap.optJSONArray("runs") == null || title_wrap.optJSONArray("runs").length() <= 0) continue;
                String cardTitle = title_wrap.optJSONArray("runs").getJSONObject(0).optString("text", "");

                // Extract navigation browseEndpoint browseId
                org.json.JSONObject endpoint = title_wrap.optJSONArray("runs").getJSONObject(0).optJSONObject("navigationEndpoint");
                if (endpoint == null) continue;
                org.json.JSONObject browseEndpoint = endpoint.optJSONObject("browseEndpoint");
                if (browseEndpoint == null) continue;
                // A card without a browse id gives "", which still qualifies by subtitle and then
                // yields an artist with an empty id.
                String browseId = browseEndpoint.optString("browseId", "");

                // Verify Artist Entity type
                org.json.JSONObject subtitleObj = shelf.optJSONObject("subtitle");
                String subtitleStr = "";
                if (subtitleObj != null && subtitleObj.optJSONArray("runs") != null && subtitleObj.optJSONArray("runs").length() > 0) {
                    subtitleStr = subtitleObj.optJSONArray("runs").getJSONObject(0).optString("text", "");
                }

                org.json.JSONObject thumbnailWrap = shelf.optJSONObject("thumbnail");
                String thumbnailUrl = "";
                if (thumbnailWrap != null) {
                    org.json.JSONObject musThumbnail = thumbnailWrap.optJSONObject("musicThumbnailRenderer");
                    if (musThumbnail != null && musThumbnail.optJSONObject("thumbnail") != null) {
                        org.json.JSONArray thumbs = musThumbnail.optJSONObject("thumbnail").optJSONArray("thumbnails");
                        if (thumbs != null && thumbs.length() > 0) {
                            // Takes the last entry of the thumbnail list.
                            thumbnailUrl = thumbs.getJSONObject(thumbs.length() - 1).optString("url", "");
                        }
                    }
                }

                // If subtitle reads "아티스트" or "가수", or browseId is a Channel ID (UC...), return as artist
                if (subtitleStr.contains("아티스트") || subtitleStr.contains("가수") || subtitleStr.toLowerCase().contains("artist") || browseId.startsWith("UC")) {
                    // Example: a card with subtitle "Artist" and browse id "UCabc" returns an
                    // ArtistEntity with id "UCabc". A "UC" browse id qualifies even without a
                    // matching subtitle.
                    return new ArtistEntity(browseId, cardTitle, thumbnailUrl);
                }
            }

            // If no musicCardShelf artist is found, check musicShelfRenderer rows
            for (int i = 0; i < section_arr.length(); i++) {
                // Second pass over ordinary result rows, used only when no card shelf qualified.
                org.json.JSONObject shelf = section_arr.getJSONObject(i).optJSONObject("musicShelfRenderer");
                if (shelf == null) continue;
                org.json.JSONArray rows = shelf.optJSONArray("contents");
                if (rows == null) continue;

                for (int r = 0; r < rows.length(); r++) {
                    org.json.JSONObject row = rows.getJSONObject(r).optJSONObject("musicResponsiveListItemRenderer");
                    if (row == null) continue;

                    org.json.JSONArray columns = row.optJSONArray("flexColumns");
                    if (columns == null || columns.length() <= 0) continue;

                    // The row name and browse id come from the first run of the first flex column;
                    // rows whose first run has no browse endpoint are skipped.
                    org.json.JSONObject column0 = columns.getJSONObject(0).optJSONObject("musicResponsiveListItemFlexColumnRenderer");
                    if (column0 == null || column0.optJSONObject("text") == null) continue;
                    org.json.JSONArray textRuns = column0.optJSONObject("text").optJSONArray("runs");
                    if (textRuns == null || textRuns.length() <= 0) continue;
                    
                    String rowTitle = textRuns.getJSONObject(0).optString("text", "");
                    org.json.JSONObject nav = textRuns.getJSONObject(0).optJSONObject("navigationEndpoint");
                    if (nav == null) continue;
                    org.json.JSONObject browseEp = nav.optJSONObject("browseEndpoint");
                    if (browseEp == null) continue;
                    String browseId = browseEp.optString("browseId", "");

                    // Check subtitle
                    String subtitleText = "";
                    if (columns.length() > 1) {
                        org.json.JSONObject column1 = columns.getJSONObject(1).optJSONObject("musicResponsiveListItemFlexColumnRenderer");
                        if (column1 != null && column1.optJSONObject("text") != null) {
                            org.json.JSONArray subRuns = column1.optJSONObject("text").optJSONArray("runs");
                            if (subRuns != null) {
                                // All subtitle runs are joined with spaces so the keyword check
                                // sees the whole subtitle. Example: runs "Artist", " • ", "1M
                                // subscribers" join to one string containing "artist".
                                StringBuilder sb = new StringBuilder();
                                for (int k = 0; k < subRuns.length(); k++) {
                                    sb.append(subRuns.getJSONObject(k).optString("text", "")).append(" ");
                                }
                                subtitleText = sb.toString();
                            }
                        }
                    }

                    String thumbUrl = "";
                    org.json.JSONObject thumbnailWrap = row.optJSONObject("thumbnail");
                    if (thumbnailWrap != null) {
                        org.json.JSONObject musicThumb = thumbnailWrap.optJSONObject("musicThumbnailRenderer");
                        if (musicThumb != null && musicThumb.optJSONObject("thumbnail") != null) {
                            org.json.JSONArray thumbs = musicThumb.optJSONObject("thumbnail").optJSONArray("thumbnails");
                            if (thumbs != null && thumbs.length() > 0) {
                                thumbUrl = thumbs.getJSONObject(thumbs.length() - 1).optString("url", "");
                            }
                        }
                    }

                    if (subtitleText.contains("아티스트") || subtitleText.contains("가수") || subtitleText.toLowerCase().contains("artist") || browseId.startsWith("UC")) {
                        return new ArtistEntity(browseId, rowTitle, thumbUrl);
                    }
                }
            }
        } catch (Exception e) {
            android.util.Log.w(TAG, "resolveArtistEntity error: " + e.getMessage());
        }
        return null;
    }

    // Helper for Program / Compilation Titles (e.g. 전국노래자랑)
    private List<ReleaseInfo> fetchAlbumsForQuery(String query) {
        // Returns album releases (browse ids starting with MPREb_) in search order with duplicates
        // removed; on any failure it returns whatever was collected so far, never null.
        List<ReleaseInfo> matchedAlbums = new ArrayList<>();
        try {
            org.json.JSONObject payload = new org.json.JSONObject();
            payload.put("query", query);
            // Search filter params; only album browse ids (MPREb_) are kept below
            payload.put("params", "EgWKAQIYAWoOEAkQChAQEAQQBRAVEBE%3D"); 
            
            org.json.JSONObject searchResp = callYtmEndpoint("search", payload);
            if (searchResp == null) return matchedAlbums;
            
            org.json.JSONObject contents = searchResp.optJSONObject("contents");
            if (contents == null) return matchedAlbums;
            
            org.json.JSONObject tabbedResults = contents.optJSONObject("tabbedSearchResultsRenderer");
            if (tabbedResults == null) return matchedAlbums;
            
            org.json.JSONArray tabs = tabbedResults.optJSONArray("tabs");
            if (tabs == null || tabs.length() == 0) return matchedAlbums;
            
            org.json.JSONObject tab = tabs.getJSONObject(0).optJSONObject("tabRenderer");
            if (tab == null) return matchedAlbums;
            
            org.json.JSONObject tabContent = tab.optJSONObject("content");
            if (tabContent == null) return matchedAlbums;
            
            org.json.JSONObject sectionListRenderer = tabContent.optJSONObject("sectionListRenderer");
            if (sectionListRenderer == null) return matchedAlbums;
            
            org.json.JSONArray section_arr = sectionListRenderer.optJSONArray("contents");
            if (section_arr == null) return matchedAlbums;
            
            java.util.Set<String> seenIds = new java.util.HashSet<>();
            
            for (int s = 0; s < section_arr.length(); s++) {
                org.json.JSONObject shelf = section_arr.getJSONObject(s).optJSONObject("musicShelfRenderer");
                if (shelf == null) continue;
                org.json.JSONArray rows = shelf.optJSONArray("contents");
                if (rows == null) continue;
                
                for (int r = 0; r < rows.length(); r++) {
                    org.json.JSONObject row = rows.getJSONObject(r).optJSONObject("musicResponsiveListItemRenderer");
                    if (row == null) continue;
                    
                    org.json.JSONObject nav = row.optJSONObject("navigationEndpoint");
                    // Unlike resolveArtistEntity, the browse id comes from the row's own
                    // navigation endpoint, not from a title run.
                    String browseId = "";
                    if (nav != null && nav.optJSONObject("browseEndpoint") != null) {
                        browseId = nav.optJSONObject("browseEndpoint").optString("browseId", "");
                    }
                    
                    org.json.JSONArray columns = row.optJSONArray("flexColumns");
                    String title = "";
                    if (columns != null && columns.length() > 0) {
                        org.json.JSONObject column0 = columns.getJSONObject(0).optJSONObject("musicResponsiveListItemFlexColumnRenderer");
                        if (column0 != null && column0.optJSONObject("text") != null) {
                            org.json.JSONArray runs = column0.optJSONObject("text").optJSONArray("runs");
                            if (runs != null && runs.length() > 0) {
                                title = runs.getJSONObject(0).optString("text", "");
                            }
                        }
                    }
                    
                    String year = "";
                    int yearInt = 0;
                    // The year comes from the second flex column; every run is checked and a later
                    // run with a year overrides an earlier one.
                    if (columns != null && columns.length() > 1) {
                        org.json.JSONObject column1 = columns.getJSONObject(1).optJSONObject("musicResponsiveListItemFlexColumnRenderer");
                        if (column1 != null && column1.optJSONObject("text") != null) {
                            org.json.JSONArray runs = column1.optJSONObject("text").optJSONArray("runs");
                            if (runs != null) {
                                for (int x = 0; x < runs.length(); x++) {
                                    String runText = runs.getJSONObject(x).optString("text", "");
                                    int parsedYear = parseYearInt(runText);
                                    if (parsedYear > 0) {
                                        year = String.valueOf(parsedYear);
                                        yearInt = parsedYear;
                                    }
                                }
                            }
                        }
                    }
                    
                    // Fixed fallback cover used when a row has no thumbnail.
                    String cover = "https://i.ytimg.com/vi/w_k39JRSTtw/hqdefault.jpg";
                    org.json.JSONObject thumbnailWrap = row.optJSONObject("thumbnail");
                    if (thumbnailWrap != null) {
                        org.json.JSONObject musicThumb = thumbnailWrap.optJSONObject("musicThumbnailRenderer");
                        if (musicThumb != null && musicThumb.optJSONObject("thumbnail") != null) {
                            org.json.JSONArray thumbs = musicThumb.optJSONObject("thumbnail").optJSONArray("thumbnails");
                            if (thumbs != null && thumbs.length() > 0) {
                                cover = thumbs.getJSONObject(thumbs.length() - 1).optString("url", cover);
                            }
                        }
                    }
                    
                    // Rows without an album browse id, such as songs or playlists, are skipped
                    // even when their titles match.
                    if (!browseId.isEmpty() && browseId.startsWith("MPREb_") && !seenIds.contains(browseId)) {
                        seenIds.add(browseId);
                        matchedAlbums.add(new ReleaseInfo(browseId, title, year, yearInt, "album", cover));
                    }
                }
            }
        } catch (Exception e) {
            android.util.Log.w(TAG, "fetchAlbumsForQuery error: " + e.getMessage());
        }
        return matchedAlbums;
    }

    // List all releases of the artist discography
    private List<ReleaseInfo> fetchArtistReleases(String artistId) {
        // Browses the artist page and turns each album-like section into ReleaseInfo entries. When
        // a section has a "more" button it fetches the full grid; otherwise it reads the visible
        // carousel. Returns the list built so far on any error, never null.
        List<ReleaseInfo> releaseList = new ArrayList<>();
        // Shared by all sections so a release listed in both an album and a singles section keeps
        // the type from the section read first.
        java.util.Set<String> seenIds = new java.util.HashSet<>();

        try {
            org.json.JSONObject browseReq = new org.json.JSONObject();
            browseReq.put("browseId", artistId);
            org.json.JSONObject response = callYtmEndpoint("browse", browseReq);
            if (response == null) return releaseList;

            org.json.JSONObject contents = response.optJSONObject("contents");
            if (contents == null) return releaseList;

            // Artist pages use the single-column layout; any other layout gives an empty list.
            org.json.JSONObject singleColWrap = contents.optJSONObject("singleColumnBrowseResultsRenderer");
            if (singleColWrap == null) return releaseList;
            
            org.json.JSONArray tabs = singleColWrap.optJSONArray("tabs");
            if (tabs == null || tabs.length() == 0) return releaseList;
            
            org.json.JSONObject tab = tabs.getJSONObject(0).optJSONObject("tabRenderer");
            if (tab == null) return releaseList;
            
            org.json.JSONObject tabContent = tab.optJSONObject("content");
            if (tabContent == null) return releaseList;
            
            org.json.JSONObject sectionListRenderer = tabContent.optJSONObject("sectionListRenderer");
            if (sectionListRenderer == null) return releaseList;
            
            org.json.JSONArray section_arr = sectionListRenderer.optJSONArray("contents");
            if (section_arr == null) return releaseList;

            for (int s = 0; s < section_arr.length(); s++) {
                org.json.JSONObject sectionWrap = section_arr.getJSONObject(s);
                // Sections come as musicCarouselShelfRenderer, or musicShelfRenderer otherwise
                org.json.JSONObject carouselShelf = sectionWrap.optJSONObject("musicCarouselShelfRenderer");
                // Section titles come from the carousel header or, for plain shelves, from the
                // shelf's own title.
                if (carouselShelf == null) {
                    carouselShelf = sectionWrap.optJSONObject("musicShelfRenderer");
                }
                if (carouselShelf == null) continue;

                // Parse header, or grab the title based on carousel/shelf shape
                org.json.JSONObject header = carouselShelf.optJSONObject("header");
                String sectionTitle = "";
                if (header != null) {
                    org.json.JSONObject headerRenderer = header.optJSONObject("musicCarouselShelfBasicHeaderRenderer");
                    if (headerRenderer != null && headerRenderer.optJSONObject("title") != null) {
                        org.json.JSONArray tr = headerRenderer.optJSONObject("title").optJSONArray("runs");
                        if (tr != null && tr.length() > 0) {
                            sectionTitle = tr.getJSONObject(0).optString("text", "");
                        }
                    }
                }
                if (sectionTitle.isEmpty() && carouselShelf.optJSONObject("title") != null) {
                    org.json.JSONArray tr = carouselShelf.optJSONObject("title").optJSONArray("runs");
                    if (tr != null && tr.length() > 0) {
                        sectionTitle = tr.getJSONObject(0).optString("text", "");
                    }
                }

                // Extract "More" button browseId and params to retrieve the full release grid
                String moreBrowseId = "";
                // The more button's browse id and optional params identify the full release grid
                // for this section.
                String moreParams = "";
                if (header != null) {
                    org.json.JSONObject headerRenderer = header.optJSONObject("musicCarouselShelfBasicHeaderRenderer");
                    if (headerRenderer != null && headerRenderer.optJSONObject("moreContentButton") != null) {
                        org.json.JSONObject moreBtn = headerRenderer.optJSONObject("moreContentButton");
                        org.json.JSONObject buttonRenderer = moreBtn.optJSONObject("buttonRenderer");
                        if (buttonRenderer != null && buttonRenderer.optJSONObject("navigationEndpoint") != null) {
                            org.json.JSONObject navEnd = buttonRenderer.optJSONObject("navigationEndpoint");
                            org.json.JSONObject browseEnd = navEnd.optJSONObject("browseEndpoint");
                            if (browseEnd != null) {
                                moreBrowseId = browseEnd.optString("browseId", "");
                                moreParams = browseEnd.optString("params", "");
                            }
                        }
                    }
                }

                // Sections are classified by title in Korean or English. "ep" is matched as a
                // substring of the lowercased title, so any title containing those two letters
                // counts as singles/EP. Example: "Albums" gives album; "Singles & EPs" gives
                // single_ep. A section matching both is treated as album.
                boolean isAlbumSection = sectionTitle.contains("앨범") || sectionTitle.toLowerCase().contains("album");
                boolean isSingleEpSection = sectionTitle.contains("싱글") || sectionTitle.toLowerCase().contains("single") || sectionTitle.toLowerCase().contains("ep");
                
                // If moreBrowseId is available, and it is an album or single_ep section, fetch the full grid!
                if (!moreBrowseId.isEmpty() && (isAlbumSection || isSingleEpSection)) {
                    // Sections with a more button but no album or singles title, such as videos,
                    // skip this and fall to the carousel parse.
                    try {
                        org.json.JSONObject moreReq = new org.json.JSONObject();
                        moreReq.put("browseId", moreBrowseId);
                        if (!moreParams.isEmpty()) {
                            moreReq.put("params", moreParams);
                        }
                        org.json.JSONObject moreResponse = callYtmEndpoint("browse", moreReq);
                        if (moreResponse != null) {
                            org.json.JSONObject moreContents = moreResponse.optJSONObject("contents");
                            if (moreContents != null && moreContents.optJSONObject("singleColumnBrowseResultsRenderer") != null) {
                                org.json.JSONArray moreTabs = moreContents.optJSONObject("singleColumnBrowseResultsRenderer").optJSONArray("tabs");
                                if (moreTabs != null && moreTabs.length() > 0) {
                                    org.json.JSONObject moreTab = moreTabs.getJSONObject(0).optJSONObject("tabRenderer");
                                    if (moreTab != null && moreTab.optJSONObject("content") != null) {
                                        org.json.JSONObject moreTabContent = moreTab.optJSONObject("content");
                                        org.json.JSONObject moreSectionList = moreTabContent.optJSONObject("sectionListRenderer");
                                        if (moreSectionList != null && moreSectionList.optJSONArray("contents") != null && moreSectionList.optJSONArray("contents").length() > 0) {
                                            // Only the first section of the grid page is read.
                                            org.json.JSONObject moreGridWrap = moreSectionList.optJSONArray("contents").getJSONObject(0);
                                            org.json.JSONObject moreGrid = moreGridWrap.optJSONObject("gridRenderer");
                                            if (moreGrid != null) {
                                                org.json.JSONArray gridItems = moreGrid.optJSONArray("items");
                                                if (gridItems != null) {
                                                    for (int t = 0; t < gridItems.length(); t++) {
                                                        org.json.JSONObject item = gridItems.getJSONObject(t).optJSONObject("musicTwoRowItemRenderer");
                                                        if (item == null) continue;
                                                        // This is only the default type; parseAndAddRelease
                                                        // may refine it from each item's subtitle.
                                                        String releaseType = isAlbumSection ? "album" : "single_ep";
                                                        parseAndAddRelease(item, releaseType, seenIds, releaseList);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        android.util.Log.w(TAG, "Failed to fetch release grid: " + ex.getMessage());
                    }
                    // Skips the carousel even when the grid request failed or was empty, so such a
                    // section contributes no releases.
                    continue; // We've parsed releases from the grid response — move to next section!
                }

                // Fallback: parse standard top carousel releases
                org.json.JSONArray carouselItems = carouselShelf.optJSONArray("contents");
                if (carouselItems == null) continue;

                for (int c = 0; c < carouselItems.length(); c++) {
                    org.json.JSONObject item = carouselItems.getJSONObject(c).optJSONObject("musicTwoRowItemRenderer");
                    if (item == null) continue;

                    // Carousel items in unclassified sections are kept with type "other" unless
                    // their subtitle says more.
                    String type = "other";
                    if (isAlbumSection) {
                        type = "album";
                    } else if (isSingleEpSection) {
                        type = "single_ep";
                    }
                    parseAndAddRelease(item, type, seenIds, releaseList);
                }
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "fetchArtistReleases error: " + e.getMessage(), e);
        }
        return releaseList;
    }

    /**
     * Parses one grid or carousel item and appends a ReleaseInfo when it has an unseen MPREb_
     * browse id. Subtitle runs refine the type and year; per-item exceptions are swallowed so one
     * malformed item does not stop the section.
     */
    private void parseAndAddRelease(org.json.JSONObject item, String defaultType, java.util.Set<String> seenReleaseIds, List<ReleaseInfo> releaseList) {
        try {
            org.json.JSONObject titleObj = item.optJSONObject("title");
            String relTitle = "";
            String relId = "";
            if (titleObj != null && titleObj.optJSONArray("runs") != null && titleObj.optJSONArray("runs").length() > 0) {
                relTitle = titleObj.optJSONArray("runs").getJSONObject(0).optString("text", "");
                org.json.JSONObject nav = titleObj.optJSONArray("runs").getJSONObject(0).optJSONObject("navigationEndpoint");
                if (nav != null) {
                    org.json.JSONObject browseEp = nav.optJSONObject("browseEndpoint");
                    if (browseEp != null) relId = browseEp.optString("browseId", "");
                }
            }

            org.json.JSONObject subtitleObj = item.optJSONObject("subtitle");
            String relYear = "";
            int relYearInt = 0;
            String relType = defaultType;
            if (subtitleObj != null && subtitleObj.optJSONArray("runs") != null) {
                org.json.JSONArray runs = subtitleObj.optJSONArray("runs");
                for (int s = 0; s < runs.length(); s++) {
                    String runText = runs.getJSONObject(s).optString("text", "").trim();
                    // Bullet separators and empty runs are skipped.
                    if (runText.isEmpty() || runText.equals("•")) continue;

                    // Any run can set the year; a later run with a year overrides an earlier one.
                    int parsedYear = parseYearInt(runText);
                    if (parsedYear > 0) {
                        relYear = String.valueOf(parsedYear);
                        relYearInt = parsedYear;
                    }
                    
                    String lowerRun = runText.toLowerCase();
                    // Checked in this order and per run, so a later run can override an earlier
                    // type. "ep" is a substring test and wins within a run. Example: runs
                    // "Single", "•", "2021" give type single and year 2021.
                    if (lowerRun.contains("ep")) {
                        relType = "ep";
                    } else if (lowerRun.contains("싱글") || lowerRun.contains("single")) {
                        relType = "single";
                    } else if (lowerRun.contains("정규") || lowerRun.contains("앨범") || lowerRun.contains("album")) {
                        relType = "album";
                    } else if (lowerRun.contains("ost") || lowerRun.contains("soundtrack") || lowerRun.contains("사운드트랙")) {
                        relType = "ost";
                    } else if (lowerRun.contains("컴필레이션") || lowerRun.contains("compilation") || lowerRun.contains("베스트") || lowerRun.contains("best")) {
                        relType = "compilation";
                    }
                }
            }

            String relCover = "";
            org.json.JSONObject thumbnailObj = item.optJSONObject("thumbnailRenderer");
            if (thumbnailObj != null) {
                org.json.JSONObject musicThumb = thumbnailObj.optJSONObject("musicThumbnailRenderer");
                if (musicThumb != null && musicThumb.optJSONObject("thumbnail") != null) {
                    org.json.JSONArray thumbs = musicThumb.optJSONObject("thumbnail").optJSONArray("thumbnails");
                    if (thumbs != null && thumbs.length() > 0) {
                        relCover = thumbs.getJSONObject(thumbs.length() - 1).optString("url", "");
                    }
                }
            }

            // Ids not starting with MPREb_ are dropped, and duplicates keep the first occurrence.
            if (!relId.isEmpty() && relId.startsWith("MPREb_") && !seenReleaseIds.contains(relId)) {
                seenReleaseIds.add(relId);
                releaseList.add(new ReleaseInfo(relId, relTitle, relYear, relYearInt, relType, relCover));
            }
        } catch (Exception ignore) {}
    }

    // Parallel track collector
    private List<TrackInfo> fetchAllReleaseTracksParallel(List<ReleaseInfo> releases, String artistName) {
        // Copy-on-write list because up to eight worker threads append to it at once.
        List<TrackInfo> globalList = new java.util.concurrent.CopyOnWriteArrayList<>();
        List<java.util.concurrent.Future<?>> futures = new ArrayList<>();

        for (ReleaseInfo release : releases) {
            // One task per release; a release whose fetch fails simply adds nothing.
            futures.add(albumExecutor.submit(() -> {
                List<TrackInfo> albumTracks = fetchSingleReleaseTracks(release, artistName);
                globalList.addAll(albumTracks);
            }));
        }

        for (java.util.concurrent.Future<?> f : futures) {
            try {
                // Waits up to 10 s on each future in turn, so with several slow releases the total
                // wait can exceed 10 s. Timeouts and task failures are ignored, and the caller
                // gets whatever finished.
                f.get(10, java.util.concurrent.TimeUnit.SECONDS);
            } catch (Exception ignore) {}
        }

        // The copy is taken now; tracks appended later by timed-out tasks do not appear in the
        // returned list.
        return new ArrayList<>(globalList);
    }

    /**
     * Browses one release and returns a TrackInfo for every titled row in its track shelves, with
     * the release's title, cover, id, year and type attached. Any error returns the tracks parsed
     * so far.
     */
    private List<TrackInfo> fetchSingleReleaseTracks(ReleaseInfo release, String artistName) {
        List<TrackInfo> trackList = new ArrayList<>();
        String relId = release.id;
        String relTitle = release.title;
        String relCover = release.cover;

        try {
            // Browse the release to parse its exact tracks
            org.json.JSONObject browseReq = new org.json.JSONObject();
            browseReq.put("browseId", relId);
            org.json.JSONObject response = callYtmEndpoint("browse", browseReq);
            if (response == null) return trackList;

            // Extract album track shelf
            org.json.JSONObject contents = response.optJSONObject("contents");
            if (contents == null) return trackList;

            org.json.JSONArray shelfContents = null;
            // Attempt extraction under twoColumnBrowseResultsRenderer
            org.json.JSONObject twoColumn = contents.optJSONObject("twoColumnBrowseResultsRenderer");
            // Album pages come in either a two-column layout, with tracks under secondaryContents,
            // or a single-column layout under the first tab; both are tried.
            if (twoColumn != null && twoColumn.optJSONObject("secondaryContents") != null) {
                org.json.JSONObject secondSection = twoColumn.optJSONObject("secondaryContents").optJSONObject("sectionListRenderer");
                if (secondSection != null) {
                    shelfContents = secondSection.optJSONArray("contents");
                }
            }
            if (shelfContents == null && contents.optJSONObject("singleColumnBrowseResultsRenderer") != null) {
                org.json.JSONArray tabs = contents.optJSONObject("singleColumnBrowseResultsRenderer").optJSONArray("tabs");
                if (tabs != null && tabs.length() > 0) {
                    org.json.JSONObject tab = tabs.getJSONObject(0).optJSONObject("tabRenderer");
                    if (tab != null && tab.optJSONObject("content") != null) {
                        org.json.JSONObject sList = tab.optJSONObject("content").optJSONObject("sectionListRenderer");
                        if (sList != null) shelfContents = sList.optJSONArray("contents");
                    }
                }
            }

            // No recognizable shelf list means no tracks.
            if (shelfContents == null) return trackList;

            for (int i = 0; i < shelfContents.length(); i++) {
                org.json.JSONObject content = shelfContents.getJSONObject(i);
                org.json.JSONObject shelf = content.optJSONObject("musicShelfRenderer");
                if (shelf == null) continue;

                org.json.JSONArray tracks = shelf.optJSONArray("contents");
                if (tracks == null) continue;

                for (int t = 0; t < tracks.length(); t++) {
                    // Only musicResponsiveListItemRenderer rows are read; other entries are
                    // skipped but still count in the row index t.
                    org.json.JSONObject track = tracks.getJSONObject(t).optJSONObject("musicResponsiveListItemRenderer");
                    if (track == null) continue;

                    // Track Title
                    org.json.JSONArray flexColumns = track.optJSONArray("flexColumns");
                    String trackTitle = "";
                    if (flexColumns != null && flexColumns.length() > 0) {
                        org.json.JSONObject col0 = flexColumns.getJSONObject(0).optJSONObject("musicResponsiveListItemFlexColumnRenderer");
                        if (col0 != null && col0.optJSONObject("text") != null) {
                            org.json.JSONArray runs = col0.optJSONObject("text").optJSONArray("runs");
                            if (runs != null && runs.length() > 0) {
                                trackTitle = runs.getJSONObject(0).optString("text", "");
                            }
                        }
                    }

                    // Track duration
                    String duration = "3:30";
                    // A row without a fixed duration column keeps the fixed "3:30".
                    org.json.JSONArray fixedColumns = track.optJSONArray("fixedColumns");
                    if (fixedColumns != null && fixedColumns.length() > 0) {
                        org.json.JSONObject fCol0 = fixedColumns.getJSONObject(0).optJSONObject("musicResponsiveListItemFixedColumnRenderer");
                        if (fCol0 != null && fCol0.optJSONObject("text") != null) {
                            org.json.JSONArray runs = fCol0.optJSONObject("text").optJSONArray("runs");
                            if (runs != null && runs.length() > 0) {
                                duration = runs.getJSONObject(0).optString("text", "3:30");
                            }
                        }
                    }

                    // Extract videoId with strict paths and fallback regex
                    String videoId = "";
                    // The video id is looked up in four places in turn: playlistItemData, the
                    // overlay play button, the title run's watch endpoint, and finally a regex
                    // over the whole serialized row.
                    org.json.JSONObject playlistItemData = track.optJSONObject("playlistItemData");
                    if (playlistItemData != null) {
                        videoId = playlistItemData.optString("videoId", "");
                    }
                    
                    if (videoId.isEmpty() && track.optJSONObject("overlay") != null) {
                        org.json.JSONObject overlay = track.optJSONObject("overlay").optJSONObject("musicItemThumbnailOverlayRenderer");
                        if (overlay != null && overlay.optJSONObject("content") != null) {
                            org.json.JSONObject playBtn = overlay.optJSONObject("content").optJSONObject("musicPlayButtonRenderer");
                            if (playBtn != null && playBtn.optJSONObject("playNavigationEndpoint") != null) {
                                org.json.JSONObject watchEnd = playBtn.optJSONObject("playNavigationEndpoint").optJSONObject("watchEndpoint");
                                if (watchEnd != null) {
                                    videoId = watchEnd.optString("videoId", "");
                                }
                            }
                        }
                    }
                    
                    if (videoId.isEmpty() && flexColumns != null && flexColumns.length() > 0) {
                        org.json.JSONObject col0 = flexColumns.getJSONObject(0).optJSONObject("musicResponsiveListItemFlexColumnRenderer");
                        if (col0 != null && col0.optJSONObject("text") != null) {
                            org.json.JSONArray runs = col0.optJSONObject("text").optJSONArray("runs");
                            if (runs != null && runs.length() > 0) {
                                org.json.JSONObject run0 = runs.getJSONObject(0);
                                org.json.JSONObject navEnd = run0.optJSONObject("navigationEndpoint");
                                if (navEnd != null) {
                                    org.json.JSONObject watchEnd = navEnd.optJSONObject("watchEndpoint");
                                    if (watchEnd != null) {
                                        videoId = watchEnd.optString("videoId", "");
                                    }
                                }
                            }
                        }
                    }
                    
                    if (videoId.isEmpty()) {
                        // The last resort takes the first 11-character id following a "videoId"
                        // key anywhere in the row's JSON text. Example: "videoId":"abcdefghijk"
                        // gives abcdefghijk.
                        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"videoId\":\\s*\"([a-zA-Z0-9_-]{11})\"").matcher(track.toString());
                        if (m.find()) {
                            videoId = m.group(1);
                        }
                    }

                    // Rows without a title are dropped even if they have a video id.
                    if (!trackTitle.isEmpty()) {
                        // Try obtaining custom track-specific artist overrides
                        String trackArtist = artistName;
                        // The second flex column's first run overrides the artist unless it is
                        // empty or "Various Artists", compared ignoring case.
                        if (flexColumns != null && flexColumns.length() > 1) {
                            org.json.JSONObject col1 = flexColumns.getJSONObject(1).optJSONObject("musicResponsiveListItemFlexColumnRenderer");
                            if (col1 != null && col1.optJSONObject("text") != null) {
                                org.json.JSONArray runs = col1.optJSONObject("text").optJSONArray("runs");
                                if (runs != null && runs.length() > 0) {
                                    String overArtist = runs.getJSONObject(0).optString("text", "");
                                    if (!overArtist.isEmpty() && !overArtist.equalsIgnoreCase("Various Artists")) {
                                        trackArtist = overArtist;
                                    }
                                }
                            }
                        }

                        // Counts from the row index within the current shelf, so skipped rows
                        // still use up a number, and numbering restarts for each shelf.
                        int trackNum = t + 1;
                        boolean playbackReady = !videoId.isEmpty();
                        // Unplayable rows get a stable placeholder id. Example: release "MPREb_x",
                        // row index 3 gives "catalog_MPREb_x_3".
                        String finalId = playbackReady ? videoId : "catalog_" + relId + "_" + t;
                        // Cover order: release cover, else the video's thumbnail, else empty.
                        String finalCover = (relCover != null && !relCover.isEmpty()) ? relCover : (playbackReady ? "https://i.ytimg.com/vi/" + videoId + "/hqdefault.jpg" : "");
                        
                        trackList.add(new TrackInfo(finalId, trackTitle, trackArtist, relTitle, duration, finalCover, playbackReady, trackNum, release.id, release.year, release.yearInt, release.type));
                    }
                }
            }
        } catch (Exception e) {
            android.util.Log.w(TAG, "fetchSingleReleaseTracks error (" + relId + "): " + e.getMessage());
        }
        return trackList;
    }

    private List<TrackInfo> deduplicateTracks(List<TrackInfo> allTracks) {
        // Collapses tracks whose normalized titles match, keeping separate entries for live, remix
        // and similar versions. Output keeps the position of each key's first occurrence; a later
        // playable copy replaces an unplayable one in place. The artist is not part of the key, so
        // same-titled songs by different artists merge.
        List<TrackInfo> dedupedList = new ArrayList<>();
        java.util.Map<String, TrackInfo> canonicalMap = new java.util.HashMap<>();

        for (TrackInfo track : allTracks) {
            // Use punctuation-stripped lowercase core title, preserving specific live/remix notes
            String normalizedTitle = normalizeTitle(track.title);
            // Tested on the original title, because normalizeTitle strips bracketed text such as
            // "[Remix]".
            boolean isDistinctVer = isDistinctVersion(track.title);
            // Example: "Love (feat. X)" and "LOVE" both give the key "love|false"; "Love (Live)"
            // gives "love live|true".
            String canonicalKey = normalizedTitle + "|" + isDistinctVer;
            
            if (!canonicalMap.containsKey(canonicalKey)) {
                canonicalMap.put(canonicalKey, track);
                dedupedList.add(track);
            } else {
                // If we collide with an existing key, prefer the videoId-enabled version
                TrackInfo existing = canonicalMap.get(canonicalKey);
                // Only an unplayable-to-playable swap replaces the kept track; otherwise the first
                // one stays.
                if (!existing.hasDirectPlayback && track.hasDirectPlayback) {
                    canonicalMap.put(canonicalKey, track);
                    // Swap them in the ordered list too
                    int index = dedupedList.indexOf(existing);
                    if (index >= 0) {
                        dedupedList.set(index, track);
                    }
                }
            }
        }
        return dedupedList;
    }

    private String normalizeTitle(String title) {
        if (title == null) return "";
        String t = title;
        // Remove (feat. ...) & (with ...) segments
        t = t.replaceAll("(?i)\\(feat\\.[^)]*\\)", "");
        // Only parentheses that begin with "with" are removed; feat. segments are removed on the
        // line before.
        t = t.replaceAll("(?i)\\(with[^)]*\\)", "");
        // Remove brackets [] & punctuation
        t = t.replaceAll("\\[[^\\]]*\\]", "");
        // Parentheses, hyphens, underscores, commas, periods, exclamation and question marks
        // become spaces before whitespace is collapsed. Example: "Butter (feat. Megan) [Remix]"
        // becomes "butter".
        t = t.replaceAll("[\\(\\)\\-\\_\\,\\.\\!\\?]", " ");
        // Lowercase and trim multiple spaces
        t = t.toLowerCase().replaceAll("\\s+", " ").trim();
        return t;
    }

    /**
     * Plain substring tests on the lowercased title, so a word like "Alive" counts as live. The
     * Korean entries mark the same kinds of versions.
     */
    private boolean isDistinctVersion(String title) {
        if (title == null) return false;
        String t = title.toLowerCase();
        return t.contains("live") || t.contains("remix") || t.contains("acoustic") || 
               t.contains("inst.") || t.contains("instrumental") || t.contains("piano ver") || 
               t.contains("orchestra ver") || t.contains("demo") || t.contains("라이브") || 
               t.contains("리믹스") || t.contains("어쿠스틱") || t.contains("반주");
    }

    /**
     * One search page, plus a second query with a fixed Korean suffix when the first returns fewer
     * than five tracks. Supplement tracks with ids already present are skipped, and the first
     * query's order is kept.
     */
    private org.json.JSONArray executeYoutubeSearchInternal(String query) {
        org.json.JSONArray tracks = executeSingleYoutubeQuery(query);
        // If we get a very low quantity, supplement with results for the query plus "노래"
        if (tracks.length() < 5) {
            org.json.JSONArray supplement = executeSingleYoutubeQuery(query + " 노래");
            java.util.Set<String> seen = new java.util.HashSet<>();
            for (int i = 0; i < tracks.length(); i++) {
                org.json.JSONObject obj = tracks.optJSONObject(i);
                if (obj != null) seen.add(obj.optString("id"));
            }
            for (int i = 0; i < supplement.length(); i++) {
                org.json.JSONObject obj = supplement.optJSONObject(i);
                if (obj != null && !seen.contains(obj.optString("id"))) {
                    seen.add(obj.optString("id"));
                    tracks.put(obj);
                }
            }
        }
        return tracks;
    }

    private org.json.JSONArray executeSingleYoutubeQuery(String query) {
        // Only the first page's tracks; success and continuation are ignored, so a failed request
        // looks like an empty result.
        return requestYoutubeSearchPage(query, "").tracks;
    }

    /**
     * Result of one search request: tracks found, the continuation token for the next page or
     * empty, and success, which is true only when a 200 response was parsed without error.
     */
    private static class YoutubeSearchPage {
        final org.json.JSONArray tracks = new org.json.JSONArray();
        String continuation = "";
        boolean success = false;
    }

    /**
     * POSTs one YouTube web search request. With an empty continuation it sends the query;
     * otherwise it sends only the token, and the server continues the earlier search. The
     * connection is always closed in finally. An exception during parsing can leave some tracks
     * with success false.
     */
    private YoutubeSearchPage requestYoutubeSearchPage(String query, String continuation) {
        java.net.HttpURLConnection conn = null;
        YoutubeSearchPage page = new YoutubeSearchPage();
        try {
            java.net.URL url = new java.net.URL("https://www.youtube.com/youtubei/v1/search");
            conn = (java.net.HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0.0.0 Safari/537.36");
            conn.setDoOutput(true);
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(9000);

            org.json.JSONObject root = new org.json.JSONObject();
            org.json.JSONObject requestContext = new org.json.JSONObject();
            org.json.JSONObject client = new org.json.JSONObject();
            client.put("clientName", "WEB");
            client.put("clientVersion", "2.20240101.00.00");
            client.put("hl", "ko");
            client.put("gl", "KR");
            requestContext.put("client", client);
            root.put("context", requestContext);
            // A continuation request carries no query; the token alone identifies the search.
            if (continuation.isEmpty()) root.put("query", query);
            else root.put("continuation", continuation);

            byte[] reqBytes = root.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
            try (java.io.OutputStream os = conn.getOutputStream()) {
                os.write(reqBytes);
            }

            if (conn.getResponseCode() == java.net.HttpURLConnection.HTTP_OK) {
                StringBuilder sb = new StringBuilder();
                try (java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(conn.getInputStream(), java.nio.charset.StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line);
                }
                org.json.JSONObject resp = new org.json.JSONObject(sb.toString());
                // First pages hold results under contents, and continuation pages under
                // onResponseReceivedCommands or onResponseReceivedActions; all three are walked so
                // one method serves both.
                collectYoutubeSearchItems(resp.optJSONObject("contents"), page);
                collectYoutubeSearchItems(resp.optJSONArray("onResponseReceivedCommands"), page);
                collectYoutubeSearchItems(resp.optJSONArray("onResponseReceivedActions"), page);
                page.success = true;
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "YouTube search page failed: " + e.getMessage(), e);
        } finally {
            if (conn != null) conn.disconnect();
        }
        return page;
    }

    private void collectYoutubeSearchItems(Object node, YoutubeSearchPage page) throws Exception {
        // Walks the whole response tree, handling arrays and objects and ignoring other values.
        if (node instanceof org.json.JSONArray) {
            org.json.JSONArray array = (org.json.JSONArray) node;
            for (int i = 0; i < array.length(); i++) collectYoutubeSearchItems(array.opt(i), page);
            return;
        }
        if (!(node instanceof org.json.JSONObject)) return;

        org.json.JSONObject object = (org.json.JSONObject) node;
        org.json.JSONObject video = object.optJSONObject("videoRenderer");
        // A videoRenderer is a leaf: it is parsed and its children are not searched further.
        if (video != null) {
            appendYoutubeSearchVideo(video, page);
            return;
        }

        org.json.JSONObject continuationItem = object.optJSONObject("continuationItemRenderer");
        // The token from the last continuation item found wins, which is the token
        // executeExpandedYoutubeSearch sends next.
        if (continuationItem != null) {
            org.json.JSONObject endpoint = continuationItem.optJSONObject("continuationEndpoint");
            org.json.JSONObject token = endpoint == null ? null : endpoint.optJSONObject("continuationCommand");
            if (token != null) page.continuation = token.optString("token", "");
            return;
        }

        // Any other object is searched key by key, so results are found wherever they sit in the
        // tree.
        java.util.Iterator<String> keys = object.keys();
        while (keys.hasNext()) collectYoutubeSearchItems(object.opt(keys.next()), page);
    }

    /**
     * Turns one video result into a track object; entries failing isValidSingleTrack or missing an
     * id or title are dropped.
     */
    private void appendYoutubeSearchVideo(org.json.JSONObject video, YoutubeSearchPage page) throws Exception {
        String videoId = video.optString("videoId");
        String title = "";
        org.json.JSONObject titleObj = video.optJSONObject("title");
        if (titleObj != null && titleObj.optJSONArray("runs") != null && titleObj.optJSONArray("runs").length() > 0) {
            // The title is the first title run only.
            title = titleObj.optJSONArray("runs").getJSONObject(0).optString("text");
        }

        String duration = "3:30";
        org.json.JSONObject lengthObj = video.optJSONObject("lengthText");
        if (lengthObj != null) duration = lengthObj.optString("simpleText", "3:30");
        // The duration and keyword filter runs before the artist and thumbnail are read, so
        // rejected videos cost no more parsing.
        if (!isValidSingleTrack(title, duration)) return;

        String artist = "";
        org.json.JSONObject ownerObj = video.optJSONObject("ownerText");
        if (ownerObj != null && ownerObj.optJSONArray("runs") != null && ownerObj.optJSONArray("runs").length() > 0) {
            artist = ownerObj.optJSONArray("runs").getJSONObject(0).optString("text");
        }

        // Starts with the standard thumbnail URL for the id and switches to the last listed
        // thumbnail when one exists.
        String cover = "https://i.ytimg.com/vi/" + videoId + "/hqdefault.jpg";
        org.json.JSONObject thumbObj = video.optJSONObject("thumbnail");
        if (thumbObj != null && thumbObj.optJSONArray("thumbnails") != null) {
            org.json.JSONArray thumbs = thumbObj.optJSONArray("thumbnails");
            if (thumbs.length() > 0) {
                cover = thumbs.getJSONObject(thumbs.length() - 1).optString("url", cover);
            }
        }

        if (videoId.isEmpty() || title.isEmpty()) return;
        // A "Artist - Title" video title overrides the channel name as artist.
        String[] parsed = parseTitleAndArtist(title, artist);
        org.json.JSONObject track = new org.json.JSONObject();
        track.put("id", videoId);
        track.put("title", parsed[0]);
        track.put("artist", parsed[1]);
        track.put("duration", duration);
        track.put("cover", cover);
        track.put("has_direct_playback", true);
        page.tracks.put(track);
    }

    /**
     * Pages through YouTube search for up to 8 pages or 100 unique tracks. It stops early on
     * cancellation, a failed page, no new continuation token, or a token seen before. With a sink,
     * it sends a snapshot after every page and then the final result unless cancelled.
     */
    private org.json.JSONObject executeExpandedYoutubeSearch(
            String query,
            java.util.function.Consumer<org.json.JSONObject> snapshotSink,
            java.util.function.BooleanSupplier isCancelled
    ) throws Exception {
        org.json.JSONArray merged = new org.json.JSONArray();
        java.util.Set<String> seen = new java.util.HashSet<>();
        // Tokens already used; a repeated token ends paging so a server repeating itself cannot
        // cause a loop.
        java.util.Set<String> continuations = new java.util.HashSet<>();
        String continuation = "";
        boolean partialFailure = false;

        // Example: pages of 20 new tracks each reach 100 after five pages and stop; with only 10
        // per page, all eight pages are requested.
        for (int pageIndex = 0; pageIndex < 8 && merged.length() < 100 && !isCancelled.getAsBoolean(); pageIndex++) {
            YoutubeSearchPage page = requestYoutubeSearchPage(query, continuation);
            // A result arriving after cancellation is discarded without a snapshot.
            if (isCancelled.getAsBoolean()) break;
            // A failed page keeps the tracks from earlier pages but marks the result
            // partial_failure, which keeps it out of the cache.
            if (!page.success) {
                partialFailure = true;
                break;
            }

            for (int i = 0; i < page.tracks.length() && merged.length() < 100; i++) {
                org.json.JSONObject track = page.tracks.getJSONObject(i);
                // Set.add returns false for an id already seen, so duplicates across pages are
                // skipped.
                if (seen.add(track.optString("id"))) merged.put(track);
            }

            continuation = page.continuation;
            // loading_more is false on the page that will be the last, so the page can hide its
            // spinner with that snapshot.
            boolean hasMore = !continuation.isEmpty()
                    && continuations.add(continuation)
                    && pageIndex < 7
                    && merged.length() < 100;
            // The snapshot wraps the same growing array, so the sink must use it at once; the
            // suggestion callback serializes it immediately.
            if (snapshotSink != null) {
                snapshotSink.accept(new org.json.JSONObject()
                        .put("type", "track_list")
                        .put("tracks", merged)
                        .put("loading_more", hasMore));
            }
            if (!hasMore) break;
        }

        // The final object always has loading_more false and carries partial_failure;
        // searchMusicAsync uses that flag to decide on caching.
        org.json.JSONObject finalResult = new org.json.JSONObject()
                .put("type", "track_list")
                .put("tracks", merged)
                .put("loading_more", false)
                .put("partial_failure", partialFailure);
        if (snapshotSink != null && !isCancelled.getAsBoolean()) {
            snapshotSink.accept(finalResult);
        }
        return finalResult;
    }

    /**
     * Accepts a video only when its length is between 40 and 560 seconds and its lowercased title
     * contains no compilation keyword. Three-part durations such as "1:02:03" are rejected; a
     * one-part value such as "LIVE" skips the length check.
     */
    private boolean isValidSingleTrack(String title, String durationText) {
        if (durationText == null || durationText.isEmpty()) return false;
        String[] parts = durationText.split(":");
        if (parts.length > 2) return false;
        if (parts.length == 2) {
            try {
                int minutes = Integer.parseInt(parts[0].trim());
                int seconds = Integer.parseInt(parts[1].trim());
                int totalSeconds = minutes * 60 + seconds;
                // Example: "0:39" is 39 s and rejected; "0:40" is accepted; "9:21" is 561 s and
                // rejected; "9:20" is 560 s and accepted.
                if (totalSeconds < 40 || totalSeconds > 560) return false;
            } catch (Exception ex) {
                return false;
            }
        }

        // Keywords in Korean and English mark playlists, medleys, long compilations and charts.
        String lower = title.toLowerCase();
        return !(lower.contains("모음") || lower.contains("연속") ||
                lower.contains("플레이리스트") || lower.contains("playlist") ||
                lower.contains("메들리") || lower.contains("medley") ||
                lower.contains("1시간") || lower.contains("2시간") ||
                lower.contains("3시간") || lower.contains("전곡듣기") ||
                lower.contains("전곡 듣기") || lower.contains("full album") ||
                lower.contains("top 100") || lower.contains("top 50") ||
                lower.contains("bgm") || lower.contains("모아듣기") ||
                lower.contains("몰아듣기") || lower.contains("노래모음") ||
                lower.contains("모음집") || lower.contains("모음zip") ||
                lower.contains("추천 모음"));
    }

    /**
     * Removes bracketed tags such as [MV] or (Official Audio) and pipe suffixes from a video
     * title, removes "Topic" and "Official" from the channel name, then splits "Artist - Title" or
     * "Artist – Title" when both sides are non-empty. Example: "IU - Blueming [MV]" by "IU
     * Official" gives title "Blueming", artist "IU".
     */
    private String[] parseTitleAndArtist(String rawTitle, String rawArtist) {
        String cleanTitle = rawTitle;
        // Only tags filling the whole bracket pair are removed; "[MV Teaser]" stays because the
        // pattern must end at the closing bracket.
        cleanTitle = cleanTitle.replaceAll("(?i)\\[(official\\s*(mv|music\\s*video|audio|video)?|mv|가사|lyrics|m/v|스페셜\\s*클립|remastered|live|라이브|full\\s*ver\\.?|hd)\\]", "");
        cleanTitle = cleanTitle.replaceAll("(?i)\\((official\\s*(mv|music\\s*video|audio|video)?|mv|가사|lyrics|m/v|스페셜\\s*클립|remastered|live|라이브|full\\s*ver\\.?|hd)\\)", "");
        // Removes everything from a pipe followed by a broadcast or audio label to the end.
        // Example: "Song | KBS KPOP Stage" gives "Song".
        cleanTitle = cleanTitle.replaceAll("(?i)\\|\\s*(kpop|mbckpop|kbs\\s*kpop|sbs\\s*kpop|special\\s*clip|official\\s*audio).*", "");
        cleanTitle = cleanTitle.trim();

        // Null channel names get a fixed placeholder artist.
        String cleanArtist = rawArtist != null ? rawArtist : "TuneFlow Artist";
        cleanArtist = cleanArtist.replaceAll("(?i)\\s*-\\s*Topic", "");
        cleanArtist = cleanArtist.replaceAll("(?i)\\s*Official", "").trim();

        // The hyphen form with spaces is tried first; the en dash form is tried only when no " - "
        // appears.
        if (cleanTitle.contains(" - ")) {
            String[] parts = cleanTitle.split(" - ", 2);
            if (parts.length == 2 && !parts[0].trim().isEmpty() && !parts[1].trim().isEmpty()) {
                cleanArtist = parts[0].trim();
                cleanTitle = parts[1].trim();
            }
        } else if (cleanTitle.contains(" – ")) {
            String[] parts = cleanTitle.split(" – ", 2);
            if (parts.length == 2 && !parts[0].trim().isEmpty() && !parts[1].trim().isEmpty()) {
                cleanArtist = parts[0].trim();
                cleanTitle = parts[1].trim();
            }
        }

        // A title split or cleaning that leaves the artist empty falls back to the placeholder.
        if (cleanArtist == null || cleanArtist.isEmpty()) {
            cleanArtist = "TuneFlow Artist";
        }
        // If cleaning removed the whole title, as for "[MV]", the raw title is used instead.
        if (cleanTitle == null || cleanTitle.isEmpty()) {
            cleanTitle = rawTitle;
        }

        return new String[]{cleanTitle, cleanArtist};
    }

    private String cleanMusicTitle(String rawTitle) {
        if (rawTitle == null) return "";
        // Only the title half is kept, so "A - B" still returns "B".
        return parseTitleAndArtist(rawTitle, "TuneFlow Artist")[0];
    }

    private String cleanArtistName(String rawArtist) {
        if (rawArtist == null || rawArtist.isEmpty()) return "TuneFlow Artist";
        // Passes a dummy title without " - " so only the artist cleaning applies. Example: "IU
        // Official" gives "IU".
        return parseTitleAndArtist("Song", rawArtist)[1];
    }
}
