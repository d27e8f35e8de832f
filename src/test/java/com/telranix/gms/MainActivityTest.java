/*
 * Drives MainActivity under Robolectric and checks what it does with its WebViews, one behaviour
 * per test: start page, refresh, remembered pages, the session cookie, theme colour, offline
 * handling, links, popups, back, uploads, camera, printing, downloads and the injected page
 * script. Each test first calls start(), which runs the activity through its lifecycle and caches
 * the stack, swipe and main views. Popups appear as further children of the stack. The page's side
 * is played by calling the WebViewClient and WebChromeClient the activity installed, and the
 * GoAndroid bridge through reflection. The "gms" preferences file carries state from one start to
 * the next within a test.
 */
package com.telranix.gms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RoboCookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Every URL the tests treat as inside the portal is built on this https host.
     */
    private static final String START = "https://portal.example/";
    private static final String ORDERS = START + "orders/7";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private FrameLayout stack;
    private SwipeRefreshLayout swipe;
    private WebView main;

    /** FileProvider keeps its roots across tests, while Robolectric gives each test new folders. */
    @Before
    public void forgetFileProviderRoots() {
        // The map is cleared in place, so FileProvider keeps the same object in its field and only
        // loses the roots cached by an earlier test.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    private void start() {
        // setup() drives the activity up to resumed and visible, so the views looked up in show()
        // already exist.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        show();
    }

    /**
     * Must run again after controller.recreate(), because the controller then holds a new activity
     * with new views. The layout it expects is a FrameLayout under android.R.id.content whose
     * first child is the SwipeRefreshLayout holding the main WebView. Popups are added after it at
     * index 1 and up.
     */
    private void show() {
        activity = controller.get();
        stack = (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        swipe = (SwipeRefreshLayout) stack.getChildAt(0);
        main = webViewIn(swipe);
    }

    /**
     * Looks only at direct children and returns the first WebView found, or null if there is none.
     */
    private static WebView webViewIn(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof WebView) return (WebView) v;
        }
        return null;
    }

    /**
     * Mode 0 is MODE_PRIVATE. Tests write "last_url" here before start() to set what the activity
     * resumes to.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("gms", 0);
    }

    /**
     * Only the URL and the main-frame flag vary. Every request is a GET with a user gesture, no
     * redirect and no headers.
     */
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

    private static WebViewClient client(WebView wv) {
        return shadowOf(wv).getWebViewClient();
    }

    private static WebChromeClient chrome(WebView wv) {
        return shadowOf(wv).getWebChromeClient();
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
        assertTrue(main.getSettings().getJavaScriptEnabled());
        assertTrue(main.getSettings().getUserAgentString().endsWith("GoManagementApp/1.0.0"));
        assertEquals(true, bridge(main, "isApp"));
        assertEquals(START, shadowOf(main).getLastLoadedUrl());

        // A 48-pixel top bar and a 24-pixel bottom bar must end up as padding on the stack, so the
        // pages sit between the system bars.
        stack.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 48, 0, 24)).build());
        assertEquals(48, stack.getPaddingTop());
        assertEquals(24, stack.getPaddingBottom());

        // A restored instance keeps its page instead of loading the start page again.
        shadowOf(main).pushEntryToHistory("https://portal.example/orders");
        controller.recreate();
        show();
        assertEquals("https://portal.example/orders", main.getUrl());
    }

    @Test
    public void startUsesOnlyAnHttpsPortalLastUrl() {
        // Each row pairs a saved last_url with the URL the start must load. Only an https URL on
        // the portal host is reused; plain http or another host falls back to START.
        String[][] cases = {
            {"https://portal.example/orders?id=4", "https://portal.example/orders?id=4"},
            {"http://portal.example/orders", START},
            {"https://other.example/orders", START},
        };
        // Each pass builds a fresh activity inside the same test, so the value committed just
        // before it is what that start reads.
        for (String[] c : cases) {
            prefs().edit().putString("last_url", c[0]).commit();
            start();
            assertEquals(c[0], c[1], shadowOf(main).getLastLoadedUrl());
        }
    }

    // ---- 2. Pull to refresh --------------------------------------------------

    @Test
    public void pullToRefreshReloadsOrLoadsTheStartPageFromTheOfflinePage() {
        start();
        // The activity's listener is read from the private mListener field of SwipeRefreshLayout,
        // because the layout offers no getter for it.
        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(swipe, "mListener");
        refresh.onRefresh();
        assertEquals(1, shadowOf(main).getReloadInvocations());
        // Marks the spinner as running so the next line can show that a finished page turns it
        // off.
        swipe.setRefreshing(true);
        client(main).onPageFinished(main, ORDERS);
        assertFalse(swipe.isRefreshing());

        // After a main-frame error the offline page is showing. A refresh then loads the
        // remembered page, ORDERS, saved by the finish above, instead of reloading. So the reload
        // count stays at 1.
        client(main).onReceivedError(main, request(ORDERS, true), null);
        refresh.onRefresh();
        assertEquals(1, shadowOf(main).getReloadInvocations());
        assertEquals(ORDERS, shadowOf(main).getLastLoadedUrl());
    }

    // ---- 3. Resume where the user was ---------------------------------------

    @Test
    public void finishedInternalPagesAreRememberedExceptTheExcludedOnes() {
        start();
        client(main).onPageFinished(main, ORDERS);
        assertEquals(ORDERS, prefs().getString("last_url", null));
        // Pages that must not replace ORDERS: the _dm and apk query flags, logout, offline, print,
        // export and download paths, mirror.example (allowed as a link but never remembered) and
        // plain http.
        String[] excluded = {
            "https://portal.example/list?_dm=1", "https://portal.example/get?apk=2",
            "https://portal.example/LogOut", "https://portal.example/offline",
            "https://portal.example/reports/print/5", "https://portal.example/export",
            "https://portal.example/download/3", "https://mirror.example/orders",
            "http://portal.example/orders/9",
        };
        for (String url : excluded) {
            client(main).onPageFinished(main, url);
            assertEquals(url, ORDERS, prefs().getString("last_url", null));
        }
    }

    // ---- 4. Stay logged in ---------------------------------------------------

    @Test
    public void sessionCookieIsRewrittenWithThirtyDaysOnFinishAndPause() {
        List<String> written = new ArrayList<>();
        // Swaps the cookie manager that the shadow hands out for one that logs every setCookie and
        // still stores the cookie, so the test can see what the activity writes.
        ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager",
                new RoboCookieManager() {
                    @Override
                    public void setCookie(String url, String value) {
                        written.add(url + " " + value);
                        super.setCookie(url, value);
                    }
                });
        start();
        client(main).onPageFinished(main, START);
        // With no session cookie stored yet, a finished page writes nothing.
        assertTrue(written.isEmpty());
        CookieManager.getInstance().setCookie("https://portal.example", "a=1");
        CookieManager.getInstance().setCookie("https://portal.example", "mms_session=xyz");
        // The two writes just above were logged too, so the log is cleared before the calls under
        // test.
        written.clear();
        client(main).onPageFinished(main, START);
        controller.pause();
        // Only mms_session is rewritten, not a=1, once on page finish and once on pause. The
        // Max-Age of 2592000 seconds is 30 × 86400, thirty days.
        String kept = "https://portal.example mms_session=xyz; Path=/; Max-Age=2592000; Secure;"
                + " HttpOnly; SameSite=Lax";
        assertEquals(List.of(kept, kept), written);
    }

    // ---- 5. Theme colour -----------------------------------------------------

    @Test
    public void themeColourOfTheFrontPageIsAppliedAndKeptForTheNextStart() {
        start();
        // The three-digit form is not taken, so the background keeps its built-in colour and
        // nothing is stored.
        answerThemeColour("\"#fff\"");
        assertEquals(0xFF85003B, ((ColorDrawable) stack.getBackground()).getColor());
        assertFalse(prefs().contains("theme_color"));

        // A light colour must turn on the light status bar flag, and the dark #102030 must clear
        // it.
        answerThemeColour("\"#F0F0F0\"");
        assertEquals(0xFFF0F0F0, ((ColorDrawable) stack.getBackground()).getColor());
        assertEquals(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, activity.getWindow()
                .getInsetsController().getSystemBarsAppearance()
                & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        answerThemeColour("\"#102030\"");
        assertEquals(0, activity.getWindow().getInsetsController().getSystemBarsAppearance()
                & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);

        // The second start reads the colour stored by the last accepted answer and paints the
        // stack before any page has loaded.
        start();
        assertEquals(0xFF102030, ((ColorDrawable) stack.getBackground()).getColor());
    }

    /**
     * Finishing START makes the activity evaluate a script that reads the page's theme-color. The
     * callback then gets the JSON-quoted string, just as evaluateJavascript returns it.
     */
    private void answerThemeColour(String json) {
        client(main).onPageFinished(main, START);
        assertTrue(shadowOf(main).getLastEvaluatedJavascript().contains("theme-color"));
        shadowOf(main).getLastEvaluatedJavascriptCallback().onReceiveValue(json);
    }

    // ---- 6. Offline ----------------------------------------------------------

    @Test
    public void mainFrameErrorShowsTheOfflinePageUntilRetryOrNetwork() throws Exception {
        start();
        // A failed sub-resource, here an image, must not bring up the offline page.
        client(main).onReceivedError(main, request(START + "logo.png", false), null);
        assertNull(shadowOf(main).getLastLoadDataWithBaseURL());
        client(main).onReceivedError(main, request(START, true), null);
        assertTrue(shadowOf(main).getLastLoadDataWithBaseURL().data.contains("GoAndroid.retry()"));

        // retry() loads whatever last_url holds at the moment it is called, not the URL that
        // failed.
        prefs().edit().putString("last_url", ORDERS).commit();
        bridge(main, "retry");
        assertEquals(ORDERS, shadowOf(main).getLastLoadedUrl());

        // The activity registers one network callback. The test uses the first one it finds.
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        ConnectivityManager.NetworkCallback callback =
                shadowOf(cm).getNetworkCallbacks().iterator().next();
        // With no active default network, a lost network switches the WebView to reading from the
        // cache first.
        shadowOf(cm).setDefaultNetworkActive(false);
        callback.onLost(ShadowNetwork.newInstance(1));
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, main.getSettings().getCacheMode());
        // The offline page is shown again, so the network coming back loads the newly saved
        // last_url and restores the default cache mode.
        client(main).onReceivedError(main, request(START, true), null);
        prefs().edit().putString("last_url", START + "stock").commit();
        callback.onAvailable(ShadowNetwork.newInstance(1));
        assertEquals(START + "stock", shadowOf(main).getLastLoadedUrl());
        assertEquals(WebSettings.LOAD_DEFAULT, main.getSettings().getCacheMode());

        // On the offline page, back must finish the activity even though main reports history it
        // could go back to.
        client(main).onReceivedError(main, request(START, true), null);
        shadowOf(main).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(0, shadowOf(main).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    // ---- 7. Links ------------------------------------------------------------

    @Test
    public void linksStayInsideOrOpenInAnotherApp() {
        start();
        // These must stay in the WebView: the portal, mirror.example in any letter case, and blob,
        // data, javascript and about URLs.
        for (String inside : new String[]{ORDERS, "https://MIRROR.example/a", "blob:https://portal.example/1",
                "data:text/plain,hi", "javascript:void(0)", "about:blank"}) {
            assertFalse(inside, client(main).shouldOverrideUrlLoading(main, request(inside, true)));
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        // shop.portal.example counts as outside, so a subdomain of the portal host is not treated
        // as the portal. Outside links are handed to an ACTION_VIEW intent with the same data.
        for (String outside : new String[]{"https://shop.portal.example/", "tel:+8801700000000"}) {
            assertTrue(client(main).shouldOverrideUrlLoading(main, request(outside, true)));
            Intent it = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, it.getAction());
            assertEquals(outside, it.getDataString());
        }
        // From here startActivity throws when nothing resolves the intent. The mailto link must
        // then end in a toast rather than a crash.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        client(main).shouldOverrideUrlLoading(main, request("mailto:a@portal.example", true));
        assertNotNull(ShadowToast.getLatestToast());
    }

    @Test
    public void intentLinksStartOnlyBrowsableActivitiesElseTheirFallback() {
        start();
        // An intent: URL naming an explicit component, with a percent-encoded fallback URL.
        String link = "intent://scan/#Intent;scheme=zxing;component=com.other/.Secret;"
                + "S.browser_fallback_url=https%3A%2F%2Fscan.example%2F;end";
        assertTrue(client(main).shouldOverrideUrlLoading(main, request(link, true)));
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The started intent must be browsable and have no component, so the link cannot reach a
        // named activity directly. Its data is rebuilt as the zxing scheme URL.
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(started.getComponent());
        assertEquals("zxing://scan/", started.getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Once nothing resolves the zxing intent, only this fallback, decoded from the link, has
        // an activity to handle it. So it is the one opened.
        Intent fallback = new Intent(Intent.ACTION_VIEW, Uri.parse("https://scan.example/"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.browser";
        browser.activityInfo.name = "com.browser.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(fallback, browser);
        assertTrue(client(main).shouldOverrideUrlLoading(main, request(link, true)));
        assertEquals("https://scan.example/", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    // ---- 8. Popups and 9. Back -----------------------------------------------

    private WebView popup() {
        // Plays a page opening a window: the transport travels inside the message, and the
        // activity must return true and put the new WebView into the transport. The call passes
        // isDialog false and isUserGesture true.
        WebView.WebViewTransport transport = main.new WebViewTransport();
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(chrome(main).onCreateWindow(main, false, true, msg));
        return transport.getWebView();
    }

    @Test
    public void popupsStackWithTheSameSettingsAndCloseWhenDoneOrOnlyLedOutside() {
        start();
        WebView child = popup();
        // The popup is stacked above the swipe layout and gets the same user agent and bridge as
        // main.
        assertSame(child, stack.getChildAt(1));
        assertTrue(child.getSettings().getUserAgentString().endsWith("GoManagementApp/1.0.0"));
        assertNotNull(shadowOf(child).getJavascriptInterface("GoAndroid"));
        chrome(child).onCloseWindow(child);
        assertEquals(1, stack.getChildCount());
        assertTrue(shadowOf(child).wasDestroyCalled());

        // A blank popup, one with no history, closes when its first navigation leads outside. It
        // also closes when it receives a plain download.
        child = popup();
        client(child).shouldOverrideUrlLoading(child, request("https://elsewhere.example/", true));
        assertEquals(1, stack.getChildCount());
        child = popup();
        shadowOf(child).getDownloadListener().onDownloadStart(START + "r.pdf", "UA", null, "application/pdf", 3);
        assertEquals(1, stack.getChildCount());

        // A popup that shows a page of its own stays when a link in it leads outside.
        child = popup();
        // The pushed entry gives the popup a page of its own.
        shadowOf(child).pushEntryToHistory(ORDERS);
        client(child).shouldOverrideUrlLoading(child, request("https://elsewhere.example/", true));
        assertEquals(2, stack.getChildCount());
    }

    @Test
    public void backGoesBackInThePopupClosesItThenMainHistoryThenLeaves() {
        start();
        WebView child = popup();
        // Both views can go back, so the first press must go to the front popup only.
        shadowOf(child).setCanGoBack(true);
        shadowOf(main).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(child).getGoBackInvocations());
        // Once the popup cannot go back, the press closes it and main is not touched. The next
        // press goes back in main, and only when main has no history does a press finish the
        // activity.
        shadowOf(child).setCanGoBack(false);
        activity.onBackPressed();
        assertEquals(1, stack.getChildCount());
        assertEquals(0, shadowOf(main).getGoBackInvocations());
        activity.onBackPressed();
        assertEquals(1, shadowOf(main).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(main).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // ---- 10. Upload and 11. Camera for the page --------------------------------

    private static WebChromeClient.FileChooserParams params(int mode, boolean capture, String... accept) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return accept; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
            }
        };
    }

    /**
     * Checks that the last request asked for the camera alone, sets the shadow's grant state to
     * match, then delivers the result with the request code given: 0 means granted, -1 denied. The
     * tests use 12 for the file chooser and 13 for page capture.
     */
    private void answerCameraPermission(int request, boolean granted) {
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked);
        if (granted) shadowOf(activity).grantPermissions(asked);
        else shadowOf(activity).denyPermissions(asked);
        activity.onRequestPermissionsResult(request, asked, new int[]{granted ? 0 : -1});
    }

    @Test
    public void fileInputOpensTheChooserWithCameraAndHandsThePicksBack() {
        start();
        List<Uri[]> answers = new ArrayList<>();
        chrome(main).onShowFileChooser(main, answers::add,
                params(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, false, "image/*"));
        // An image input asks for the camera first. The chooser opens only after the answer.
        answerCameraPermission(12, true);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent docs = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertTrue(docs.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // The camera intent is offered as the chooser's first extra choice. Its output photo URI
        // comes from the app's FileProvider authority.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals("com.telranix.gms.files", photo.getAuthority());

        // Several picks arrive as ClipData and must be handed back as URIs in the order they were
        // added.
        Intent picked = new Intent();
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://docs/1"));
        clip.addItem(new ClipData.Item(Uri.parse("content://docs/2")));
        picked.setClipData(clip);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[]{Uri.parse("content://docs/1"), Uri.parse("content://docs/2")},
                answers.get(0));
    }

    @Test
    public void chooserResultsAndCameraChoiceFollowTheInputAndPermission() {
        start();
        List<Uri[]> answers = new ArrayList<>();
        // A non-image input asks for no camera; a single pick comes back as one URI.
        chrome(main).onShowFileChooser(main, answers::add, params(0, false, "application/pdf"));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertNull(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://docs/3")));
        assertArrayEquals(new Uri[]{Uri.parse("content://docs/3")}, answers.get(0));

        // Camera denied: the chooser still opens, without the camera; a cancel hands back null.
        chrome(main).onShowFileChooser(main, answers::add, params(0, true, ".png"));
        answerCameraPermission(12, false);
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertNull(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(1));

        // Capture with the camera allowed goes straight to the camera; its shot is handed back.
        shadowOf(activity).grantPermissions(Manifest.permission.CAMERA);
        chrome(main).onShowFileChooser(main, answers::add, params(0, true, "image/jpeg"));
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera returns no data, so the URI handed back is the output URI the activity put in
        // the camera intent.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class)},
                answers.get(2));
    }

    /**
     * Records what the activity does with a page's request: granted holds the resources passed to
     * grant, and denied turns true on deny.
     */
    private static class PageRequest extends PermissionRequest {
        final String origin;
        final String[] resources;
        String[] granted;
        boolean denied;

        PageRequest(String origin, String... resources) {
            this.origin = origin;
            this.resources = resources;
        }

        public Uri getOrigin() { return Uri.parse(origin); }
        public String[] getResources() { return resources; }
        public void grant(String[] r) { granted = r; }
        public void deny() { denied = true; }
    }

    @Test
    public void pageGetsVideoCaptureOnlyFromInsideAndAfterThePermission() {
        start();
        String video = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
        String audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE;
        PageRequest asked = new PageRequest("https://portal.example/", video, audio);
        chrome(main).onPermissionRequest(asked);
        answerCameraPermission(13, true);
        // Only video capture is granted. Audio in the same request is dropped, not refused.
        assertArrayEquals(new String[]{video}, asked.granted);

        // The camera is refused at the system level, so the page's request is denied.
        PageRequest refused = new PageRequest("https://portal.example/", video);
        shadowOf(activity).denyPermissions(Manifest.permission.CAMERA);
        chrome(main).onPermissionRequest(refused);
        answerCameraPermission(13, false);
        assertTrue(refused.denied);

        shadowOf(activity).grantPermissions(Manifest.permission.CAMERA);
        // Even with the camera held, an audio-only request and a request from another origin are
        // denied outright, never granted.
        for (PageRequest denied : new PageRequest[]{new PageRequest("https://portal.example/", audio),
                new PageRequest("https://other.example/", video)}) {
            chrome(main).onPermissionRequest(denied);
            assertTrue(denied.denied);
            assertNull(denied.granted);
        }
    }

    // ---- 12. Print -------------------------------------------------------------

    /** Stands in for the print service, which Robolectric does not have: records the job names. */
    @Implements(PrintManager.class)
    public static class PrintRecorder {
        /**
         * Static and shared by every test using this shadow, so the test clears it before
         * starting.
         */
        static final List<String> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobs.add(name);
            // Returns no PrintJob. The tests check only which names were recorded.
            return null;
        }
    }

    @Test
    @Config(shadows = PrintRecorder.class)
    public void printStartsAJobNamedAfterTheTitleAndDropsRepeats() throws Exception {
        PrintRecorder.jobs.clear();
        start();
        // Moves the clock away from its start so that the first print is not treated as a repeat.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        // The title is trimmed before it names the job.
        bridge(main, "print", " Invoice 7 ");
        ShadowSystemClock.advanceBy(Duration.ofMillis(1400));
        // Coming 1400 ms after the first print, this one counts as a repeat and is dropped.
        bridge(main, "print", "Again");
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        // At 1600 ms it is no longer a repeat, even from a popup. A blank title falls back to "Go
        // Management Software".
        bridge(popup(), "print", "");
        assertEquals(List.of("Invoice 7", "Go Management Software"), PrintRecorder.jobs);
    }

    // ---- 13. Downloads ---------------------------------------------------------

    @Test
    public void webDownloadGoesToTheDownloadManagerWithCookieAndAgent() {
        start();
        CookieManager.getInstance().setCookie("https://portal.example", "mms_session=xyz");
        // The file name comes from the Content-Disposition header rather than the URL path, and
        // the user agent from the listener's argument.
        shadowOf(main).getDownloadListener().onDownloadStart(START + "files/r.pdf", "Agent/1",
                "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        DownloadManager dm = activity.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(dm).getRequestCount());
        ShadowDownloadManager.ShadowRequest r = shadowOf(shadowOf(dm).getRequest(0));
        // The request carries the cookie the CookieManager holds for the URL, so the download is
        // made with the user's session.
        assertTrue(r.getRequestHeaders().contains(Pair.create("Cookie", "mms_session=xyz")));
        assertTrue(r.getRequestHeaders().contains(Pair.create("User-Agent", "Agent/1")));
        assertTrue(r.getDestination().toString().endsWith("/Download/GoManagement/report.pdf"));
    }

    @Test
    public void pageFilesAreSavedUnderCleanNamesAndOpened() throws Exception {
        start();
        // The stream registered for item 1 receives the bytes of the first insert, so the test can
        // read what was written.
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        Uri file = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1);
        resolver.registerOutputStream(file, saved);

        bridge(main, "saveFile", "a/b:c?.pdf", "application/pdf", "aGVsbG8=");
        ContentValues v = resolver.getInsertStatements().get(0).getContentValues();
        // Each of '/', ':' and '?' becomes '_', so "a/b:c?.pdf" is saved as "a_b_c_.pdf" in
        // Download/GoManagement.
        assertEquals("a_b_c_.pdf", v.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("Download/GoManagement", v.getAsString(MediaStore.Downloads.RELATIVE_PATH));
        assertEquals("hello", saved.toString());
        // After saving, the file is opened in a viewer with the MIME type the page gave.
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(file, viewer.getData());
        assertEquals("application/pdf", viewer.getType());

        // Content that is not base64 saves nothing, and neither does a data: URL without
        // ";base64". Only the base64 data: URL below adds a second insert.
        bridge(main, "saveFile", "x.txt", "text/plain", "not base64!");
        shadowOf(main).getDownloadListener().onDownloadStart("data:text/plain,hi", "UA", null, "text/plain", 2);
        assertEquals(1, resolver.getInsertStatements().size());
        shadowOf(main).getDownloadListener().onDownloadStart("data:text/plain;base64,aGk=", "UA", null, "text/plain", 2);
        assertEquals(2, resolver.getInsertStatements().size());

        // A blob: URL can only be read inside the page, so the activity makes the page fetch it
        // and pass it back through saveFile. The apostrophe in the name is backslash-escaped
        // inside the script's quoted string, and the page's own blob type wins over text/csv.
        shadowOf(main).getDownloadListener().onDownloadStart("blob:https://portal.example/9", "UA",
                "attachment; filename=\"it's.csv\"", "text/csv", 2);
        String js = shadowOf(main).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("fetch('blob:https://portal.example/9')"));
        assertTrue(js, js.contains("GoAndroid.saveFile('it\\'s.csv',b.type||'text/csv',"));

        // A blank popup that receives a blob: download stays until the page hands the file back.
        WebView child = popup();
        // Unlike a plain download, a blob: download keeps the blank popup open, because the
        // popup's page still has to fetch the blob.
        shadowOf(child).getDownloadListener().onDownloadStart("blob:https://portal.example/9", "UA", null, "text/csv", 2);
        assertEquals(2, stack.getChildCount());
        bridge(child, "saveFile", "it's.csv", "text/csv", "aGk=");
        assertEquals(3, resolver.getInsertStatements().size());
        // The popup closes once its saveFile has stored the file, the third insert.
        assertEquals(1, stack.getChildCount());
    }

    // ---- 14. Page script -------------------------------------------------------

    @Test
    public void shimIsInjectedOnEveryPageStartAndFinishWithoutDocumentStartScripts() throws Exception {
        start();
        client(main).onPageStarted(main, ORDERS, null);
        // The shim marker must be in the script evaluated when a page starts.
        assertTrue(shadowOf(main).getLastEvaluatedJavascript().contains("window.__goApp=1"));
        // A popup behind the front one reads no theme colour, so the shim is its last script.
        WebView behind = popup();
        popup();
        client(behind).onPageFinished(behind, ORDERS);
        assertTrue(shadowOf(behind).getLastEvaluatedJavascript().contains("window.__goApp=1"));
    }
}
