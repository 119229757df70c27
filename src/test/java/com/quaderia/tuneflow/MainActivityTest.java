package com.quaderia.tuneflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before public void resetApp() { AppState.reset(); }

    @Test public void launchShowsTheEngineWebViewWithThePage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup container = activity.findViewById(R.id.root_container);
        WebView webView = activity.getWebView();
        assertSame(PlaybackEngine.peek().getWebView(), webView);
        assertSame(container, webView.getParent());
        ShadowWebView.LoadDataWithBaseURL load = shadowOf(webView).getLastLoadDataWithBaseURL();
        assertNotNull(load);
        assertEquals("https://com.quaderia.tuneflow/", load.baseUrl);
        assertTrue(load.data.contains("__nativeDispatch"));
        assertNotNull(activity.findViewById(R.id.progressBar));
    }
}
