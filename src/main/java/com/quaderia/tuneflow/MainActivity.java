/*
 * Activity that hosts the shared playback engine's WebView and routes search and widget intents
 * into it. onCreate colours the system bars, loads saved media state, attaches to the engine
 * (which calls back with load progress and WebView replacements), refreshes widgets, handles the
 * launch intent once, checks for an update and asks for a battery-optimization exemption. Search
 * queries become quickSearch calls on the page; widget actions are forwarded as service commands.
 * Back goes to the page when the bridge says it can take it; otherwise the task moves to the
 * background. onDestroy detaches and drops the wake lock only when nothing is playing or
 * buffering.
 */
package com.quaderia.tuneflow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class MainActivity extends Activity implements PlaybackEngine.HostListener {
    private static final String TAG = "MainActivity";
    private PlaybackEngine engine;
    private ProgressBar progressBar;
    private ViewGroup container;
    /**
     * Set in onCreate and cleared in onDestroy only if it still points to this activity, so an
     * older instance's destroy leaves a newer one's reference intact.
     */
    private static MainActivity sInstance;
    /**
     * Time of the last resume-triggered update check; starting at 0 makes the first onResume
     * always check.
     */
    private long lastResumeOtaCheckTime = 0;

    /** Returns the currently created activity, or null. */
    public static MainActivity getInstance() { return sInstance; }

    public WebView getWebView() {
        // Falls back to the engine's static WebView when this activity has no engine yet.
        return engine != null ? engine.getWebView() : PlaybackEngine.peekWebView();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        
        // Keep status and navigation bars visible with an opaque background
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.parseColor("#0B0E14"));
        window.setNavigationBarColor(Color.parseColor("#0B0E14"));
        
        setContentView(R.layout.activity_main);
        container = findViewById(R.id.root_container);
        progressBar = findViewById(R.id.progressBar);
        MediaNotificationService.ensureStateLoaded(this);
        // The engine comes from the application context; this activity reaches it only through
        // attach and leaves through detach in onDestroy.
        engine = PlaybackEngine.get(getApplicationContext());
        engine.attach(container, this);
        TuneFlowWidgetBase.updateAllWidgets(this);
        
        // Fill in missing widget artwork in the background
        TuneFlowWidgetBase.fetchMissingBitmapsAsync(this);
        // A recreated activity has run its intent already.
        if (savedInstanceState == null) {
            handleSearchIntent(getIntent());
            handleWidgetIntent(getIntent());
        }
        
        // Silent background update-check on launch
        if (engine.getOtaManager() != null) {
            engine.getOtaManager().checkForUpdateAsync(false);
        }
        
        requestBatteryOptimizationExemption();
    }

    /**
     * Asks the user to exempt this app from battery optimization, unless it is
     * already exempt ({@link PowerManager#isIgnoringBatteryOptimizations}).
     */
    @SuppressLint("BatteryLife")
    private void requestBatteryOptimizationExemption() {
        // isIgnoringBatteryOptimizations and the request action exist from Android 6 (M) on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm == null) return;
            if (pm.isIgnoringBatteryOptimizations(getPackageName())) return; // already exempt
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            // startActivity throws if no activity handles the action; the catch below logs it.
            startActivity(intent);
            Log.i(TAG, "Requested IGNORE_BATTERY_OPTIMIZATIONS");
        } catch (Exception e) {
            Log.w(TAG, "requestBatteryOptimizationExemption error: " + e.getMessage());
        }
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Updates the stored intent so later getIntent calls see this one and not the launch
        // intent.
        setIntent(intent);
        handleSearchIntent(intent);
        handleWidgetIntent(intent);
    }

    private void handleSearchIntent(Intent intent) {
        if (intent == null) return;
        if (intent.hasExtra("search_query")) {
            String query = intent.getStringExtra("search_query");
            // Blank queries such as "   " are ignored, as is any query arriving before the engine
            // exists.
            if (query != null && !query.trim().isEmpty() && engine != null) {
                // Escape for a single-quoted JS string literal
                String safe = query.replace("\\", "\\\\").replace("'", "\\'")
                        .replace("\n", "\\n").replace("\r", "\\r");
                // Example: the query it's becomes window.quickSearch('it\'s'), so the quote cannot
                // end the literal early.
                String js = "if (window.quickSearch) { window.quickSearch('" + safe + "'); }";
                engine.evaluateWhenReady(js);
            }
        }
    }

    private void handleWidgetIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        // Only actions with the widget prefix are forwarded, with their extras passed on
        // unchanged.
        if (action != null && action.startsWith("com.quaderia.tuneflow.WIDGET_")) {
            MediaNotificationService.sendCommand(this, action, intent.getExtras());
        }
    }

    @Override public void onBackPressed() {
        NativeBridge bridge = engine != null ? engine.getBridge() : null;
        if (bridge != null && bridge.canHandleBack()) {
            engine.evaluate("if (window.handleBackPress) { window.handleBackPress(); }");
        } else {
            // moveTaskToBack(true) sends the task to the background instead of finishing the
            // activity.
            moveTaskToBack(true);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        if (engine != null) {
            // The page's handleAppResume hook, if defined, runs 650 ms after resume, posted on the
            // container.
            container.postDelayed(() -> engine.evaluate("if (window.handleAppResume) { window.handleAppResume(); }"), 650);
        }
        
        // Check for updates on resume at most every five minutes
        long now = System.currentTimeMillis();
        // 5 * 60 * 1000 = 300000 ms; a resume 200 s after the last check is skipped, one 301 s
        // after triggers a check.
        if (now - lastResumeOtaCheckTime > 5 * 60 * 1000) {
            lastResumeOtaCheckTime = now;
            if (engine != null && engine.getOtaManager() != null) {
                engine.getOtaManager().checkForUpdateAsync(false);
            }
        }
    }

    /** Reloads the app content. */
    public void reloadAppFromBridge() { if (engine != null) engine.loadAppContent(); }

    @Override public void onEngineProgress(int percent) {
        if (progressBar == null) return;
        // Values below 100 show the bar with that progress; 100 or more hides it.
        if (percent < 100) { progressBar.setVisibility(View.VISIBLE); progressBar.setProgress(percent); }
        else progressBar.setVisibility(View.GONE);
    }

    @Override public void onEngineWebViewReplaced(KeepAliveWebView oldView, KeepAliveWebView newView) {
        if (container == null || newView == null) return;
        // The old view is removed only if it sits in this container.
        if (oldView != null && oldView.getParent() == container) container.removeView(oldView);
        // Insert the new WebView beneath the container's other children.
        if (newView.getParent() != container) {
            // A view can have only one parent, so the new WebView is taken out of any other parent
            // before addView.
            if (newView.getParent() instanceof ViewGroup) ((ViewGroup) newView.getParent()).removeView(newView);
            container.addView(newView, 0, new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override protected void onDestroy() {
        if (sInstance == this) sInstance = null;
        if (engine != null) {
            engine.detach(this);
            NativeBridge bridge = engine.getBridge();
            // The wake lock stays held while the service reports playing or buffering.
            if (bridge != null && !MediaNotificationService.isPlaying && !MediaNotificationService.isBuffering) {
                bridge.setWakeLock(false);
            }
        }
        super.onDestroy();
    }
}
