/*
 * Records every script the app hands to WebView.evaluateJavascript, in arrival order, and still
 * passes each one on to Robolectric's own WebView shadow; the static
 * setWebContentsDebuggingEnabled replacement only stores the flag.
 */
package com.quaderia.tuneflow;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView, keeping every script the app evaluates (set in robolectric.properties). */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /**
     * Copy-on-write, so a test can iterate the list while another thread appends to it, without a
     * ConcurrentModificationException.
     */
    static final List<String> scripts = new CopyOnWriteArrayList<>();
    /** The last value the app gave WebView.setWebContentsDebuggingEnabled. */
    static Boolean contentsDebugging;

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        contentsDebugging = enabled;
    }

    @Implementation @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }
}
