/*
 * Robolectric tests of start-up, the screen and the playback engine, most starting from
 * Harness.launch so the activity, engine, bridge and recorded scripts are ready. Helpers fetch the
 * current engine WebView's client, fake the page finishing at the app's base URL and pick out the
 * scripts that deliver commands through __nativeDispatch. The tests cover WebView placement and
 * progress, permissions and settings, the battery request, search and widget intents, back
 * routing, resume timing and update checks, the command queue, asset serving, renderer rebuilds
 * and teardown.
 */
package com.quaderia.tuneflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

/** Section A: app start, screen, engine. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Read from the engine's current WebView, so after a rebuild it is the new view's client.
     */
    private static WebViewClient client(Harness app) {
        return shadowOf(app.engine.getWebView()).getWebViewClient();
    }

    private static void pageFinished(Harness app) {
        // Page finished is one of the events that releases queued commands; drain then runs what
        // it posted.
        client(app).onPageFinished(app.engine.getWebView(), "https://com.quaderia.tuneflow/");
        app.drain();
    }

    private static List<String> dispatched(Harness app) {
        // Keeps only scripts that delivered an engine command to the page.
        return app.js.stream().filter(s -> s.contains("__nativeDispatch")).collect(Collectors.toList());
    }

    // A1
    @Test public void launchShowsTheEngineWebViewWithThePageAndAsksForTheBatteryExemption() {
        Harness app = Harness.launch();
        ViewGroup container = app.activity.findViewById(R.id.root_container);
        assertSame(app.webView, app.activity.getWebView());
        // The engine's WebView must be the activity's and be hosted in the root container.
        assertSame(container, app.webView.getParent());
        assertEquals("https://com.quaderia.tuneflow/", shadowOf(app.webView).getLastLoadDataWithBaseURL().baseUrl);
        // The page is loaded as data under the app's base URL, with the dispatch function in its
        // HTML.
        assertTrue(shadowOf(app.webView).getLastLoadDataWithBaseURL().data.contains("window.__nativeDispatch = function"));
        // The first activity the launch started must be the battery exemption request.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, app.launchIntents.get(0).getAction());

        ProgressBar progress = app.activity.findViewById(R.id.progressBar);
        // Progress below 100 shows the bar with that value; 100 hides it.
        shadowOf(app.webView).getWebChromeClient().onProgressChanged(app.webView, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        shadowOf(app.webView).getWebChromeClient().onProgressChanged(app.webView, 100);
        assertEquals(View.GONE, progress.getVisibility());
    }

    /**
     * Fake request that records what was granted, or the word "denied".
     */
    private static PermissionRequest permissionRequest(List<String> answers, String... resources) {
        return new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://com.quaderia.tuneflow/"); }
            @Override public String[] getResources() { return resources; }
            @Override public void grant(String[] granted) { answers.addAll(Arrays.asList(granted)); }
            @Override public void deny() { answers.add("denied"); }
        };
    }

    @Test public void thePageGetsNoCameraMicrophonePlainHttpOrRemoteDebugging() {
        Harness app = Harness.launch();
        assertEquals(Boolean.FALSE, RecordingWebView.contentsDebugging);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, app.webView.getSettings().getMixedContentMode());
        List<String> answers = new ArrayList<>();
        WebChromeClient chrome = shadowOf(app.webView).getWebChromeClient();
        // A request mixing camera, microphone and protected media must be granted protected media
        // only; a microphone-only request must be denied outright.
        chrome.onPermissionRequest(permissionRequest(answers, PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID));
        chrome.onPermissionRequest(permissionRequest(answers, PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        app.drain();
        assertEquals(List.of(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID, "denied"), answers);
    }

    @Test public void noBatteryExemptionRequestWhenAlreadyExempt() {
        Context context = RuntimeEnvironment.getApplication();
        // Marked exempt before launch, so the launch must start no activity.
        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(context.getPackageName(), true);
        assertTrue(Harness.launch().launchIntents.isEmpty());
    }

    // A2
    @Test public void searchIntentWaitsForThePageOnAColdStartAndRunsAtOnceLater() {
        // Launches without Harness, so the statics are reset here by hand.
        AppState.reset();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("search_query", "it's 밤편지");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView webView = activity.getWebView();
        ShadowLooper.idleMainLooper();
        // On a cold start nothing is evaluated until the page has finished.
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://com.quaderia.tuneflow/");
        // The apostrophe arrives escaped as \' inside the single-quoted script string.
        assertEquals("if (window.quickSearch) { window.quickSearch('it\\'s 밤편지'); }", shadowOf(webView).getLastEvaluatedJavascript());

        // Once the page is ready, a new search intent runs at once.
        activity.onNewIntent(new Intent().putExtra("search_query", "라일락"));
        assertEquals("if (window.quickSearch) { window.quickSearch('라일락'); }", shadowOf(webView).getLastEvaluatedJavascript());
    }

    // A3
    @Test public void widgetIntentBecomesAnEngineCommand() {
        Harness app = Harness.launch();
        app.activity.onNewIntent(new Intent(TuneFlowWidgetBase.ACTION_NEXT));
        pageFinished(app);
        // The widget's next action must reach the page as NEXT and mark playback as buffering.
        assertTrue(dispatched(app).get(0).contains("(\"NEXT\","));
        assertTrue(MediaNotificationService.isBuffering);
    }

    // A4
    @Test public void backGoesToThePageWhileItHasSomethingToCloseElseTheTaskMovesBack() {
        Harness app = Harness.launch();
        // While search is open, back goes to the page's handler and the task stays in front.
        app.bridge.notifySearchState(true);
        app.activity.onBackPressed();
        app.drain();
        assertEquals("if (window.handleBackPress) { window.handleBackPress(); }", shadowOf(app.webView).getLastEvaluatedJavascript());
        assertFalse(shadowOf(app.activity).isTaskMovedToBack());
        app.bridge.notifySearchState(false);
        // With nothing open, back moves the task to the back.
        app.activity.onBackPressed();
        assertTrue(shadowOf(app.activity).isTaskMovedToBack());
    }

    // A5
    @Test public void resumeTellsThePageAfter650msAndChecksForUpdatesAtMostEveryFiveMinutes() throws Exception {
        Harness app = Harness.launch();
        // A one-element array so the anonymous subclass can count calls.
        int[] checks = {0};
        java.lang.reflect.Field ota = PlaybackEngine.class.getDeclaredField("otaManager");
        ota.setAccessible(true);
        // Replaces the engine's private manager with one that only counts checks, so no network is
        // used.
        ota.set(app.engine, new OTAUpdateManager(app.activity) {
            @Override public void checkForUpdateAsync(boolean userInitiated) { checks[0]++; }
        });
        // Advancing 650 ms delivers the launch's delayed resume script once.
        ShadowLooper.idleMainLooper(650, java.util.concurrent.TimeUnit.MILLISECONDS);
        String resume = "if (window.handleAppResume) { window.handleAppResume(); }";
        assertEquals(1, app.js.stream().filter(resume::equals).count());
        app.controller.pause().resume();
        // After pause and resume, 649 ms is too early and the 650th millisecond brings the second
        // script.
        ShadowLooper.idleMainLooper(649, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(1, app.js.stream().filter(resume::equals).count());
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(2, app.js.stream().filter(resume::equals).count());
        // The launch's own check ran on the replaced manager, so the counter sees none within five
        // minutes.
        assertEquals("checked on launch, not again within five minutes", 0, checks[0]);

        java.lang.reflect.Field last = MainActivity.class.getDeclaredField("lastResumeOtaCheckTime");
        last.setAccessible(true);
        // Backdating the last check by five minutes and one millisecond puts it past the limit;
        // the count is checked without idling, so the check starts during resume.
        last.setLong(app.activity, System.currentTimeMillis() - Duration.ofMinutes(5).toMillis() - 1);
        app.controller.pause().resume();
        assertEquals(1, checks[0]);
    }

    // A6
    @Test public void commandsQueueUntilThePageIsReadyKeepingOnlyTheNewestPlayPause() {
        Harness app = Harness.launch();
        // Before the engine is ready, PAUSE supersedes the earlier PLAY while LIKE and PLAY_MIX
        // keep their order and extras become JSON.
        app.engine.dispatch("PLAY", null);
        app.engine.dispatch("LIKE", null);
        app.engine.dispatch("PAUSE", null);
        Bundle extras = new Bundle();
        extras.putInt("mix_index", 2);
        app.engine.dispatch("PLAY_MIX", extras);
        app.drain();
        assertTrue(dispatched(app).isEmpty());
        // Engine ready flushes the queue as three commands.
        app.bridge.notifyEngineReady();
        app.drain();
        List<String> sent = dispatched(app);
        assertEquals(3, sent.size());
        assertTrue(sent.get(0).contains("(\"LIKE\",{})"));
        assertTrue(sent.get(1).contains("(\"PAUSE\",{})"));
        assertTrue(sent.get(2).contains("(\"PLAY_MIX\",{\"mix_index\":2})"));
        app.engine.dispatch("NEXT", null);
        // Once ready, a command is evaluated at once without draining.
        assertTrue(shadowOf(app.webView).getLastEvaluatedJavascript().contains("(\"NEXT\",{})"));
    }

    @Test public void theQueueKeepsTheEightNewestCommands() {
        Harness app = Harness.launch();
        // Ten commands with n from 0 to 9; the queue holds eight and drops the oldest, so n=2 to
        // n=9 remain.
        for (int i = 0; i < 10; i++) {
            Bundle extras = new Bundle();
            extras.putInt("n", i);
            app.engine.dispatch("NEXT", extras);
        }
        // Here page finished, not engine ready, flushes the queue.
        pageFinished(app);
        List<String> sent = dispatched(app);
        assertEquals(8, sent.size());
        assertTrue(sent.get(0).contains("{\"n\":2}"));
        assertTrue(sent.get(7).contains("{\"n\":9}"));
    }

    // A7
    @Test public void pageFilesAreServedFromTheAssetsWithTheirMimeType() throws Exception {
        Harness app = Harness.launch();
        // The base URL is served from the assets as HTML that mentions the bridge.
        WebResourceResponse page = client(app).shouldInterceptRequest(app.webView, request("https://com.quaderia.tuneflow/"));
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("AndroidBridge"));
        // A missing asset and a foreign host both give null, leaving the request to the WebView.
        assertNull(client(app).shouldInterceptRequest(app.webView, request("https://com.quaderia.tuneflow/missing.css")));
        assertNull(client(app).shouldInterceptRequest(app.webView, request("https://example.org/index.html")));
    }

    /**
     * Minimal GET request for the main frame with no headers.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    // A8
    @Test public void aGoneRendererIsRebuiltInTheSameParentAndPlaybackResumes() {
        Harness app = Harness.launch();
        // Marked playing, so the rebuild must resume playback.
        MediaNotificationService.isPlaying = true;
        WebView old = app.engine.getWebView();
        ViewGroup container = app.activity.findViewById(R.id.root_container);
        // True tells the WebView the app handled the lost renderer.
        assertTrue(client(app).onRenderProcessGone(old, null));
        app.drain();
        WebView rebuilt = app.engine.getWebView();
        assertNotSame(old, rebuilt);
        assertSame(container, rebuilt.getParent());
        // The old view leaves the container, playback shows as buffering, and PLAY is sent once
        // the new page finishes.
        assertNull(old.getParent());
        assertTrue(MediaNotificationService.isBuffering);
        client(app).onPageFinished(rebuilt, "https://com.quaderia.tuneflow/");
        assertTrue(shadowOf(rebuilt).getLastEvaluatedJavascript().contains("(\"PLAY\","));
    }

    @Test public void afterSixRebuildsInAnHourPlaybackIsMarkedLost() {
        Harness app = Harness.launch();
        // Six rebuilds in a row must all succeed within the hour.
        for (int i = 0; i < 6; i++) {
            client(app).onRenderProcessGone(app.engine.getWebView(), null);
            app.drain();
        }
        WebView sixth = app.engine.getWebView();
        MediaNotificationService.isBuffering = true;
        // The seventh loss gets no rebuild: the same view stays and buffering clears, marking
        // playback lost.
        client(app).onRenderProcessGone(sixth, null);
        app.drain();
        assertSame(sixth, app.engine.getWebView());
        assertFalse(MediaNotificationService.isBuffering);
    }

    // A9
    @Test public void destroyDetachesTheWebViewAndReleasesTheWakeLockWhenIdle() {
        Harness app = Harness.launch();
        // Holds the lock so destroy can be seen releasing it.
        app.bridge.setWakeLock(true);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // Full teardown must detach the WebView, release the idle lock and clear the activity
        // instance.
        app.controller.pause().stop().destroy();
        assertNull(app.webView.getParent());
        assertFalse(lock.isHeld());
        assertNull(MainActivity.getInstance());
    }
}
