package com.telranix.gms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Insets;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String START = "https://portal.example/";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private FrameLayout stack;
    private SwipeRefreshLayout swipe;
    private WebView main;

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        stack = (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        swipe = (SwipeRefreshLayout) stack.getChildAt(0);
        main = webViewIn(swipe);
    }

    private static WebView webViewIn(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof WebView) return (WebView) v;
        }
        return null;
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("gms", 0);
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** Calls a method of the GoAndroid object that the app added to the WebView, as the page would. */
    private static Object bridge(WebView wv, String name, Object... args) throws Exception {
        Object b = shadowOf(wv).getJavascriptInterface("GoAndroid");
        for (Method m : b.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(b, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    // ---- 1. Start ----------------------------------------------------------

    @Test
    public void startShowsTheStackAndLoadsTheStartPage() throws Exception {
        start();
        assertTrue(stack.getChildAt(0) instanceof SwipeRefreshLayout);
        assertTrue(main.getSettings().getJavaScriptEnabled());
        assertTrue(main.getSettings().getUserAgentString().endsWith("GoManagementApp/1.0.0"));
        assertEquals(true, bridge(main, "isApp"));
        assertEquals(START, shadowOf(main).getLastLoadedUrl());

        stack.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 48, 0, 24)).build());
        assertEquals(48, stack.getPaddingTop());
        assertEquals(24, stack.getPaddingBottom());

        // A restored instance keeps its page instead of loading the start page again.
        shadowOf(main).pushEntryToHistory("https://portal.example/orders");
        controller.recreate();
        activity = controller.get();
        WebView restored = webViewIn((ViewGroup) ((ViewGroup) ((ViewGroup)
                activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0));
        assertEquals("https://portal.example/orders", restored.getUrl());
    }

    @Test
    public void startUsesOnlyAnHttpsPortalLastUrl() {
        String[][] cases = {
            {"https://portal.example/orders?id=4", "https://portal.example/orders?id=4"},
            {"http://portal.example/orders", START},
            {"https://other.example/orders", START},
        };
        for (String[] c : cases) {
            prefs().edit().putString("last_url", c[0]).commit();
            start();
            assertEquals(c[0], c[1], shadowOf(main).getLastLoadedUrl());
        }
    }
}
