package com.quaderia.tuneflow;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import com.quaderia.tuneflow.stubs.StandInServer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as Android does and plays the page's side: calls the bridge, reads the JS it sends. */
final class Harness {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final PlaybackEngine engine;
    final NativeBridge bridge;
    final WebView webView;
    /** The activities the launch itself started (the battery-optimisation request). */
    final List<Intent> launchIntents = new ArrayList<>();
    /** Every script the app evaluated in the page since launch, in order. */
    final List<String> js = RecordingWebView.scripts;

    private Harness() {
        AppState.reset();
        StandInServer.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        engine = PlaybackEngine.peek();
        bridge = engine.getBridge();
        webView = engine.getWebView();
        drain();
        for (Intent i; (i = shadowOf(activity.getApplication()).getNextStartedActivity()) != null; ) launchIntents.add(i);
    }

    static Harness launch() {
        return new Harness();
    }

    /** Runs the main-thread tasks that are due. */
    void drain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drains until the recorded scripts satisfy done, or fails after ten seconds. */
    List<String> await(Predicate<List<String>> done) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            drain();
            if (done.test(js)) return js;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; scripts so far: " + js);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Waits for a worker thread to finish a condition that needs no main-thread work. */
    static void waitFor(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    private static final Pattern SEARCH_RESULT = Pattern.compile("onNativeSearchResults\\('([^']*)', '([^']*)'\\)");

    /** The search results delivered for requestId, decoded as the page decodes them. */
    List<JSONObject> searchResults(String requestId) {
        List<JSONObject> results = new ArrayList<>();
        for (String script : js) {
            Matcher m = SEARCH_RESULT.matcher(script);
            if (m.find() && m.group(1).equals(requestId)) {
                try {
                    results.add(new JSONObject(new String(Base64.decode(m.group(2), Base64.NO_WRAP), StandardCharsets.UTF_8)));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
        return results;
    }

    int countSearchResults(String requestId) {
        return searchResults(requestId).size();
    }
}
