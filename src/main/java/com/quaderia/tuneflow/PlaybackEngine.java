package com.quaderia.tuneflow;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Process-singleton playback engine.
 *
 * The WebView running the web player, its bridge and the JS-evaluation
 * queue live here instead of inside an Activity. Activities act as thin
 * hosts: they attach() the engine's WebView into their root view and
 * detach() it again. The engine rebuilds its WebView itself after a
 * renderer crash.
 */
public final class PlaybackEngine {

    private static final String TAG = "PlaybackEngine";
    private static final String BASE_URL = "https://com.quaderia.tuneflow/";

    /** Cap on the queue of JS actions waiting for the page to load. */
    private static final int MAX_PENDING_ACTIONS = 8;

    private static PlaybackEngine sInstance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context app;

    private KeepAliveWebView webView;
    private NativeBridge bridge;
    private OTAUpdateManager otaManager;

    /** Set once the page has loaded; queued actions are flushed then. */
    private volatile boolean pageReady = false;
    private final List<String> pendingJs = new ArrayList<>();
    private final List<Long> rendererRestartTimes = new ArrayList<>();

    private static final int MAX_RENDERER_RESTARTS_PER_HOUR = 6;

    /** Currently attached activity-host. */
    public interface HostListener {
        /** Progress 0..100 from WebView.onProgressChanged. */
        void onEngineProgress(int percent);
        /** Called after the engine recreates the WebView following a renderer
         * crash. The old view has been detached and destroyed; the new view
         * is already loading the app content. */
        void onEngineWebViewReplaced(KeepAliveWebView oldView, KeepAliveWebView newView);
    }

    private HostListener host;

    /** Wall-clock time at which the current WebView was created. */
    private long engineCreatedAt;

    // ─── Singleton ───────────────────────────────────────────────────────

    public static synchronized PlaybackEngine get(Context ctx) {
        if (sInstance == null) sInstance = new PlaybackEngine(ctx.getApplicationContext());
        return sInstance;
    }

    /**
     * Non-blocking peek -- returns null if the engine hasn't been bootstrapped
     * yet, without triggering a WebView build.
     */
    public static PlaybackEngine peek() { return sInstance; }

    /**
     * Convenience accessor that returns only the WebView if available.
     */
    public static WebView peekWebView() {
        PlaybackEngine e = sInstance;
        return e == null ? null : e.webView;
    }

    // ─── Accessors ───────────────────────────────────────────────────────

    public KeepAliveWebView getWebView() { return webView; }
    public NativeBridge getBridge()      { return bridge; }
    public OTAUpdateManager getOtaManager() { return otaManager; }
    public boolean isPageReady()         { return pageReady; }
    public long getUptimeMillis()        { return System.currentTimeMillis() - engineCreatedAt; }

    // ─── Lifecycle ───────────────────────────────────────────────────────

    private PlaybackEngine(Context app) {
        this.app = app;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            createEngine();
        } else {
            // Called from a non-UI thread. Block briefly so the caller
            // sees a usable engine immediately.
            final Object lock = new Object();
            synchronized (lock) {
                main.post(() -> {
                    synchronized (lock) {
                        createEngine();
                        lock.notifyAll();
                    }
                });
                try { lock.wait(4000); } catch (InterruptedException ignored) {}
            }
        }
    }

    // ─── Engine bootstrap ────────────────────────────────────────────────

    private void createEngine() {
        engineCreatedAt = System.currentTimeMillis();
        pageReady = false;

        webView = new KeepAliveWebView(app);

        try { WebView.setWebContentsDebuggingEnabled((app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0); } catch (Throwable ignored) {}

        // The OTA manager is created first so the bridge can be handed it.
        if (otaManager == null) otaManager = new OTAUpdateManager(app);
        otaManager.setWebView(webView);

        if (bridge == null) {
            bridge = new NativeBridge(app);
            bridge.setOtaManager(otaManager);
        }
        bridge.setWebView(webView);

        setupWebView(webView);

        // Keep the view running as if visible, even when no activity shows it.
        webView.reportVisibleToChromium();
        webView.onResume();
        webView.resumeTimers();

        loadAppContent();
        Log.i(TAG, "engine created");
    }

    @SuppressWarnings("deprecation")
    private void setupWebView(KeepAliveWebView wv) {
        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setOffscreenPreRaster(true);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        s.setUserAgentString("Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0.0.0 Mobile Safari/537.36");

        wv.setBackgroundColor(Color.parseColor("#0B0E14"));

        wv.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        wv.addJavascriptInterface(bridge, "AndroidBridge");

        // Keep the renderer at important priority even when the view is not
        // visible. Requires API 26; skipped on older builds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                wv.setRendererPriorityPolicy(
                    WebView.RENDERER_PRIORITY_IMPORTANT, false);
            } catch (Throwable t) {
                Log.w(TAG, "setRendererPriorityPolicy: " + t.getMessage());
            }
        }

        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage msg) {
                Log.d("TuneFlowConsole", msg.message() + " -- From line "
                    + msg.lineNumber() + " of " + msg.sourceId());
                return true;
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Only protected media playback is granted; camera, microphone and the rest are denied.
                main.post(() -> {
                    try {
                        if (Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID)) {
                            request.grant(new String[] { PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID });
                        } else {
                            request.deny();
                        }
                    }
                    catch (Throwable ignored) {}
                });
            }

            @Override
            public void onProgressChanged(WebView v, int progress) {
                HostListener listener = host;
                if (listener != null) listener.onEngineProgress(progress);
            }

            @Override public boolean onJsAlert(WebView v, String u, String m, JsResult r) {
                try { Toast.makeText(app, m, Toast.LENGTH_SHORT).show(); } catch (Throwable ignored) {}
                r.confirm();
                return true;
            }
            @Override public boolean onJsConfirm(WebView v, String u, String m, JsResult r) {
                r.confirm();
                return true;
            }
        });

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                pageReady = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                markPageReady("onPageFinished");
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                if (request.getUrl() != null && request.getUrl().toString().startsWith(BASE_URL)) {
                    String filePath = request.getUrl().getPath();
                    if (filePath != null) {
                        while (filePath.startsWith("/")) filePath = filePath.substring(1);
                        if (filePath.isEmpty()) filePath = "index.html";
                        try {
                            String mimeType = "text/plain";
                            if (filePath.endsWith(".html"))      mimeType = "text/html";
                            else if (filePath.endsWith(".css"))  mimeType = "text/css";
                            else if (filePath.endsWith(".js"))   mimeType = "application/javascript";
                            else if (filePath.endsWith(".json")) mimeType = "application/json";
                            else if (filePath.endsWith(".png"))  mimeType = "image/png";
                            else if (filePath.endsWith(".jpg") || filePath.endsWith(".jpeg")) mimeType = "image/jpeg";
                            else if (filePath.endsWith(".svg"))  mimeType = "image/svg+xml";

                            if (otaManager != null && otaManager.hasOtaFile(filePath)) {
                                return new WebResourceResponse(
                                    mimeType, "UTF-8", otaManager.getOtaStream(filePath));
                            }
                            return new WebResourceResponse(
                                mimeType, "UTF-8", app.getAssets().open(filePath));
                        } catch (Exception ignored) {}
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                HostListener listener = host;
                if (listener != null) listener.onEngineProgress(100);
            }

            /**
             * The WebView renderer process can be killed by the OS or crash.
             * Rebuild the engine, and resume playback if it was active.
             */
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                boolean crashed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && detail != null && detail.didCrash();
                Log.e(TAG, "render process gone (crashed=" + crashed + "); rebuilding engine");
                if (view != webView) return true; // stale view -- ignore
                boolean wasPlaying = MediaNotificationService.isPlaying
                    || MediaNotificationService.isBuffering;
                // Rebuild on the next main-loop tick rather than inside this callback.
                main.post(() -> recreateAfterRendererGone(wasPlaying));
                return true;
            }
        });
    }

    // ─── Content loading ─────────────────────────────────────────────────

    public void loadAppContent() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(this::loadAppContent);
            return;
        }
        pageReady = false;

        try {
            String cachedHtml = otaManager != null ? otaManager.loadIndexHtml() : null;
            String html = (cachedHtml != null && !cachedHtml.isEmpty())
                ? cachedHtml
                : readAssetFile("index.html");
            webView.loadDataWithBaseURL(BASE_URL, html, "text/html", "UTF-8", null);
        } catch (Exception e) {
            Log.e(TAG, "loadAppContent failed, falling back to asset URL", e);
            webView.loadUrl("file:///android_asset/index.html");
        }
    }

    public void markPageReady(String reason) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(() -> markPageReady(reason));
            return;
        }
        if (pageReady) return;
        pageReady = true;
        Log.i(TAG, "page ready via " + reason + ", flushing " + pendingJs.size() + " queued action(s)");
        // Drain in FIFO order.
        List<String> queue = new ArrayList<>(pendingJs);
        pendingJs.clear();
        for (String js : queue) evaluate(js);
    }

    // ─── Action dispatch ─────────────────────────────────────────────────

    public void evaluate(String js) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(() -> evaluate(js));
            return;
        }
        KeepAliveWebView wv = webView;
        if (wv == null) return;
        try { wv.evaluateJavascript(js, null); }
        catch (Throwable t) {
            Log.w(TAG, "evaluateJavascript failed: " + t.getMessage());
        }
    }

    /** Evaluates js now when the page is ready, else queues it like dispatch does. */
    public void evaluateWhenReady(String js) {
        if (pageReady) evaluate(js); else pendingJs.add(js);
    }

    /**
     * Entry point for control actions. Queues the action if the page isn't
     * ready, dispatches it otherwise.
     */
    public void dispatch(final String action, final Bundle extras) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(() -> dispatch(action, extras));
            return;
        }
        String js = buildDispatchJs(action, extras);
        if (pageReady) {
            Log.i(TAG, "[DISPATCH] " + action);
            evaluate(js);
        } else {
            Log.i(TAG, "[DISPATCH-QUEUED] " + action + " (page loading)");
            if ("PLAY".equals(action) || "PAUSE".equals(action)) {
                // Keep only the newest play/pause action.
                for (int i = pendingJs.size() - 1; i >= 0; i--) {
                    String queued = pendingJs.get(i);
                    if (queued.contains("\"PLAY\"") || queued.contains("\"PAUSE\"")) {
                        pendingJs.remove(i);
                    }
                }
            }
            pendingJs.add(js);
            while (pendingJs.size() > MAX_PENDING_ACTIONS) pendingJs.remove(0);
        }
    }

    static String buildDispatchJs(String action, Bundle extras) {
        JSONObject detail = new JSONObject();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object val = extras.get(key);
                if (val == null) continue;
                try {
                    if (val instanceof Boolean || val instanceof Integer
                        || val instanceof Long || val instanceof Float || val instanceof Double
                        || val instanceof String) {
                        detail.put(key, val);
                    } else {
                        detail.put(key, String.valueOf(val));
                    }
                } catch (Exception ignored) {}
            }
        }
        return "(function(a,e){"
            + "if(window.__nativeDispatch){window.__nativeDispatch(a,e);}"
            + "else{(window.__nativePendingActions=window.__nativePendingActions||[]).push([a,e]);}"
            + "})(" + JSONObject.quote(action) + "," + detail.toString() + ");";
    }

    // ─── Host attachment ─────────────────────────────────────────────────

    /**
     * Attach the singleton WebView to a container ViewGroup. The same
     * WebView instance can only have one parent, so it is detached from
     * any previous parent first.
     */
    public void attach(ViewGroup parent, HostListener listener) {
        KeepAliveWebView wv = webView;
        if (wv == null) return;
        detachFromParent(wv);
        parent.addView(wv, 0, new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.host = listener;
    }

    public void detach(HostListener listener) {
        if (this.host == listener) this.host = null;
        KeepAliveWebView wv = webView;
        if (wv != null) detachFromParent(wv);
    }

    private static void detachFromParent(View v) {
        if (v.getParent() instanceof ViewGroup) {
            ((ViewGroup) v.getParent()).removeView(v);
        }
    }

    /**
     * Rebuild the WebView after the renderer process is gone. The new view
     * goes into the same parent container; queued JS actions are dropped;
     * if playback was active, the last track is resumed.
     */
    private void recreateAfterRendererGone(boolean wasPlaying) {
        long now = System.currentTimeMillis();
        for (int i = rendererRestartTimes.size() - 1; i >= 0; i--) {
            if (now - rendererRestartTimes.get(i) > 60L * 60L * 1000L) {
                rendererRestartTimes.remove(i);
            }
        }
        if (rendererRestartTimes.size() >= MAX_RENDERER_RESTARTS_PER_HOUR) {
            Log.e(TAG, "renderer restarted too often; leaving engine stopped");
            pageReady = false;
            MediaNotificationService.markEngineLost(app);
            return;
        }
        rendererRestartTimes.add(now);

        KeepAliveWebView old = webView;
        ViewGroup parent = old != null && old.getParent() instanceof ViewGroup
            ? (ViewGroup) old.getParent() : null;
        if (old != null) {
            detachFromParent(old);
            try { old.forceDestroy(); } catch (Throwable ignored) {}
        }
        // Fresh queue: old JS actions targeted the dead view.
        pendingJs.clear();
        createEngine();

        if (parent != null) {
            parent.addView(webView, 0, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        HostListener listener = host;
        if (listener != null) listener.onEngineWebViewReplaced(old, webView);

        if (wasPlaying) {
            Log.i(TAG, "renderer died during playback; resuming last track");
            MediaNotificationService.resumeAfterEngineRestart(app);
        } else {
            MediaNotificationService.markEngineLost(app);
        }
    }

    // ─── Public hooks ────────────────────────────────────────────────────

    /** Force-reload index.html, dropping queued actions. */
    public void reloadPage() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(this::reloadPage);
            return;
        }
        Log.w(TAG, "reloading page");
        pendingJs.clear();
        loadAppContent();
    }

    // ─── Helpers ────────────────────────────────────────────────────────

    private String readAssetFile(String filename) throws Exception {
        try (InputStream is = app.getAssets().open(filename)) {
            int size = is.available();
            byte[] buffer = new byte[size];
            int read = 0;
            while (read < size) {
                int n = is.read(buffer, read, size - read);
                if (n < 0) break;
                read += n;
            }
            return new String(buffer, 0, read, StandardCharsets.UTF_8);
        }
    }
}
