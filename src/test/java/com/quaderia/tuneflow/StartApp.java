package com.quaderia.tuneflow;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import com.quaderia.tuneflow.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The README's start command: launches MainActivity under Robolectric as Android does and prints
 * what the screen holds, with the stand-in servers of stubs/ running. Not part of the test run
 * (run it with -Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() {
        StandInServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(activity.findViewById(R.id.root_container), "");
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(activity.getWebView()).getLastLoadDataWithBaseURL();
        System.out.println("Page loaded into the WebView: " + page.baseUrl + " ("
                + page.data.getBytes(java.nio.charset.StandardCharsets.UTF_8).length + " bytes, " + page.mimeType + ")");
    }

    private static void print(View v, String indent) {
        System.out.println(indent + v.getClass().getSimpleName()
                + (v.getId() != View.NO_ID ? " #" + v.getResources().getResourceEntryName(v.getId()) : ""));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }
}
