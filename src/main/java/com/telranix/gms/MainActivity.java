/*
 * Hosts one web portal in a full-screen WebView with pull-to-refresh, and stacks pop-up windows
 * above it as child WebViews. It adds native handling for links, file choosing, the camera,
 * downloads, printing, the status-bar color and offline use. onCreate builds the view tree, then
 * restores the saved state or loads the last remembered page. Client routes each navigation,
 * injects the page script, remembers pages and rewrites the session cookie; Chrome manages
 * windows, file choosers and camera permission; Bridge takes calls from page script. State is
 * shared through the children list (its last entry is the visible view), the showingFallback flag,
 * the online flag and the pending chooser and permission fields that the result callbacks
 * complete.
 */
package com.telranix.gms;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.SystemClock;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

public class MainActivity extends Activity {

    /**
     * Name of the private preferences file, which holds the keys "last_url" (written by
     * rememberPage) and "theme_color" (written by readThemeColor).
     */
    private static final String PREFS = "gms";
    /**
     * Name of the cookie that keepLogin looks for and rewrites with a lasting Max-Age.
     */
    private static final String SESSION_COOKIE = "mms_session";
    /**
     * Script run in each page. The window flag makes a second injection into the same document do
     * nothing, and it exits early when the bridge object is absent. It routes window.print, and
     * print on windows opened through window.open, to the bridge's print method with the document
     * title (or an empty string if reading the title throws).
     */
    private static final String SHIM =
        "(function(){if(window.__goApp)return;window.__goApp=1;"
      + "var B=window.GoAndroid;if(!B)return;"
      + "var T=function(d){try{return (d&&d.title)||document.title||'';}catch(e){return '';}};"
      + "window.print=function(){try{B.print(T(document));}catch(e){}};"
      + "var O=window.open;window.open=function(){var w=O.apply(window,arguments);try{if(w){w.print=function(){try{B.print(T(w.document));}catch(e){}};}}catch(e){}return w;};"
      // Capture-phase click handler: blob:/data: links with a download attribute
      // are read in JS and handed to the bridge as base64.
      + "document.addEventListener('click',function(e){"
      + "var a=e.target&&e.target.closest?e.target.closest('a[download]'):null;"
      + "if(!a)return;var h=a.href||'';"
      + "if(h.indexOf('blob:')!==0&&h.indexOf('data:')!==0)return;"
      + "e.preventDefault();e.stopPropagation();"
      + "var n=a.getAttribute('download')||'download';"
      + "fetch(h).then(function(r){return r.blob();}).then(function(b){"
      + "var f=new FileReader();f.onload=function(){var s=String(f.result);"
      + "B.saveFile(n,b.type||'application/octet-stream',s.substring(s.indexOf(',')+1));};"
      + "f.readAsDataURL(b);}).catch(function(){});"
      + "},true);"
      + "})();";

    /**
     * base is the portal root URL; host is parsed from it once in onCreate and compared against by
     * isInternal, loadStart and rememberPage.
     */
    private String base;
    private String host;
    private SharedPreferences prefs;
    /**
     * True when document-start scripts are supported, so newWebView registers SHIM once per view
     * and injectShim skips re-evaluation. It becomes false for good if a registration throws, and
     * from then on injectShim evaluates SHIM on every page start and finish.
     */
    private boolean docStartScript;

    private SwipeRefreshLayout swipe;
    private WebView main;
    /**
     * Pop-up windows in creation order. Each is also added to stack above swipe, so the last entry
     * is the visible one and is what top() returns.
     */
    private final ArrayList<WebView> children = new ArrayList<>();
    private FrameLayout stack;

    /**
     * Pending web file-chooser request, set in onShowFileChooser and answered then cleared in
     * onActivityResult (or on chooser failure); fileParams keeps its options for openFileChooser.
     */
    private ValueCallback<Uri[]> fileCallback;
    private WebChromeClient.FileChooserParams fileParams;
    /**
     * File URI the camera writes to. It is used as the result only when the returned intent has
     * neither ClipData nor a data URI.
     */
    private Uri cameraUri;
    /**
     * Page camera request held while the runtime CAMERA permission dialog is up;
     * onRequestPermissionsResult grants or denies it.
     */
    private PermissionRequest pendingPagePermission;
    /**
     * Request codes that tell the activity-result and permission callbacks which flow they belong
     * to.
     */
    private static final int REQ_FILE = 11;
    private static final int REQ_CAM_FOR_FILE = 12;
    private static final int REQ_CAM_FOR_PAGE = 13;

    /**
     * True while main shows the inline offline page. While set, refresh calls loadStart instead of
     * reload, back finishes the activity, state is not saved and no page is remembered or themed.
     */
    private boolean showingFallback;
    /**
     * elapsedRealtime of the last print that was accepted, used by Bridge.print to drop repeated
     * calls within 1500 ms.
     */
    private long lastPrint;
    /**
     * Drives the cache mode of every WebView; newWebView reads it so windows created later start
     * in the current mode.
     */
    private volatile boolean online = true;
    private ConnectivityManager.NetworkCallback netCallback;

    /**
     * Opaque ARGB default color for the background, refresh spinner and status bar until a page
     * supplies a theme-color.
     */
    private static final int BRAND = 0xFF85003B;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        base = "https://portal.example";
        host = Uri.parse(base).getHost();
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Checked once; newWebView may later turn it off.
        docStartScript = WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT);
        // Must be set before newWebView so that main's initial cache mode matches the network
        // state.
        online = isOnline();

        // Accept cookies so the web login session is kept
        CookieManager.getInstance().setAcceptCookie(true);

        // The stack background is what shows behind the system bars once the insets padding below
        // is applied.
        stack = new FrameLayout(this);
        stack.setBackgroundColor(BRAND);

        // Pull-to-refresh; the indicator stays until the page finishes loading.
        swipe = new SwipeRefreshLayout(this);
        // applyThemeColor later replaces this with the saved or page color.
        swipe.setColorSchemeColors(BRAND);
        // main is created first so that swipe can host it; child windows go into stack above
        // swipe.
        main = newWebView();
        swipe.addView(main, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // only allow pull-refresh when the page is scrolled to top
        swipe.setOnChildScrollUpCallback((parent, child) -> main.getScrollY() > 0);
        // On the offline page a plain reload would only reload the inline HTML, so loadStart
        // retries the real start URL instead.
        swipe.setOnRefreshListener(() -> {
            if (showingFallback) {
                loadStart();
            } else {
                main.reload();
            }
        });
        stack.addView(swipe, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setContentView(stack);

        // Android 15+: content is edge-to-edge. Pad the stack with system bars
        // + keyboard insets so the web UI text never slides under status/nav bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Padding with system bars, keyboard and cutout insets keeps every child view inside
            // the visible area. Returning CONSUMED stops the views below from applying the same
            // insets again.
            stack.setOnApplyWindowInsetsListener((v, insets) -> {
                Insets b = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.ime()
                        | WindowInsets.Type.displayCutout());
                v.setPadding(b.left, b.top, b.right, b.bottom);
                return WindowInsets.CONSUMED;
            });
        }

        // On API 33+ back gestures come through the dispatcher; onBackPressed covers older
        // releases, and both go to handleBack.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
        }

        // Native status-bar color: start with last saved theme-color, refine per page
        applyThemeColor(prefs.getInt("theme_color", BRAND));
        // Must run after main exists, because a network callback calls setOnline, which touches
        // main's settings.
        watchNetwork();

        // If nothing was saved (or the offline page was showing, whose state is never saved),
        // restore leaves no URL and the check below loads the start page.
        if (savedInstanceState != null) {
            main.restoreState(savedInstanceState);
        }
        if (main.getUrl() == null) {
            loadStart();
        }
    }

    /**
     * Builds one WebView (for main or a pop-up) with the full settings, a bridge bound to that
     * view, the script shim and the shared client, chrome client and download handler.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private WebView newWebView() {
        WebView wv = new WebView(this);
        wv.setBackgroundColor(Color.WHITE);
        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setSupportMultipleWindows(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        // Fixing text zoom at 100 keeps the system font scale from resizing page text.
        s.setTextZoom(100);
        // An https page cannot load http subresources.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Offline tolerance: serve cached copies while offline.
        s.setCacheMode(online ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // Appends a marker to the stock user agent; download() forwards this same string to
        // DownloadManager.
        s.setUserAgentString(s.getUserAgentString() + " GoManagementApp/1.0.0");
        // Third-party cookies are enabled per view, so each new window gets the setting as well.
        CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true);

        // Each view gets its own Bridge holding that view, so saveFile can close the exact window
        // that sent the file.
        wv.addJavascriptInterface(new Bridge(wv), "GoAndroid");
        if (docStartScript) {
            try {
                // The allowed-origin rule is the scheme plus host, so the shim is injected only
                // into frames served from the base host.
                WebViewCompat.addDocumentStartJavaScript(wv, SHIM,
                        Collections.singleton(Uri.parse(base).getScheme() + "://" + host));
            } catch (Exception ignored) {
                docStartScript = false;
            }
        }

        wv.setWebViewClient(new Client());
        wv.setWebChromeClient(new Chrome());
        // Download requests from any view go to download() along with that view, so it can close a
        // window opened only for the download.
        wv.setDownloadListener((url, ua, cd, mime, len) -> download(wv, url, ua, cd, mime));
        return wv;
    }

    /**
     * The view the user sees: the newest child window, or main when none are open.
     */
    private WebView top() {
        return children.isEmpty() ? main : children.get(children.size() - 1);
    }

    /**
     * URIs with no host (for example mailto or data) are external; the host is compared
     * case-insensitively against base's host and one more fixed host.
     */
    private boolean isInternal(Uri uri) {
        String h = uri.getHost();
        if (h == null) return false;
        h = h.toLowerCase(Locale.ROOT);
        return h.equals(host) || h.equals("mirror.example");
    }

    // ---- loading ----------------------------------------------------------

    private void loadStart() {
        // Clearing the flag first lets the next finished page be remembered and themed again.
        showingFallback = false;
        String url = prefs.getString("last_url", null);
        if (url == null) url = base + "/";
        else {
            Uri u = Uri.parse(url);
            if (!"https".equals(u.getScheme()) || !host.equalsIgnoreCase(u.getHost())) {
                url = base + "/";
            }
        }
        main.loadUrl(url);
    }

    // Track last working internal page, skipping session-ish / download / print URLs
    private void rememberPage(String url) {
        // Only https pages on the base host are kept. The query markers are checked on the whole
        // URL, and the path words on the lowercased path, so a path like "/reports/Print" is
        // skipped.
        if (url == null) return;
        Uri u = Uri.parse(url);
        if (!"https".equals(u.getScheme()) || !host.equalsIgnoreCase(u.getHost())) return;
        String p = u.getPath() == null ? "" : u.getPath().toLowerCase(Locale.ROOT);
        if (url.contains("_dm=") || url.contains("apk=")) return;
        if (p.contains("logout") || p.contains("offline") || p.contains("print")
                || p.contains("export") || p.contains("download")) return;
        // apply() writes asynchronously, so a crash right after can lose the last page.
        prefs.edit().putString("last_url", url).apply();
    }

    // Mirror the web login cookie into CookieManager with a 30-day max-age for
    // auto-login on cold start (skip if the server didn't set one).
    private void keepLogin() {
        // getCookie returns a header-style string such as "a=1; mms_session=xyz"; it is split on
        // ';' and each part trimmed to find the session pair.
        CookieManager cm = CookieManager.getInstance();
        String all = cm.getCookie(base);
        if (all == null) return;
        for (String part : all.split(";")) {
            String kv = part.trim();
            if (kv.startsWith(SESSION_COOKIE + "=")) {
                String value = kv.substring(SESSION_COOKIE.length() + 1);
                if (!value.isEmpty()) {
                    // Max-Age 2592000 seconds is 30 × 24 × 3600. The cookie is rewritten with the
                    // same value and flushed so that it survives a process restart.
                    cm.setCookie(base, SESSION_COOKIE + "=" + value
                            + "; Path=/; Max-Age=2592000; Secure; HttpOnly; SameSite=Lax");
                    cm.flush();
                }
                // Stops at the first session pair even when its value is empty, so an empty cookie
                // is left untouched.
                return;
            }
        }
    }

    // ---- theme ------------------------------------------------------------

    private void readThemeColor(WebView wv) {
        // Reads the page's meta theme-color content, or an empty string when there is none.
        String js = "(function(){var m=document.querySelector('meta[name=\"theme-color\"]');"
                + "return m?m.getAttribute('content'):'';})()";
        wv.evaluateJavascript(js, value -> {
            if (value == null) return;
            // evaluateJavascript returns a JSON-encoded result, so a string arrives with quotes,
            // which are stripped here. Only the six-digit #rrggbb form passes: "#fff" or
            // "rgb(...)" are ignored and the current color stays.
            String c = value.replace("\"", "").trim();
            if (!c.matches("#[0-9a-fA-F]{6}")) return;
            int color = Color.parseColor(c);
            // The color is stored only when it changed, to skip needless preference writes, and is
            // applied either way.
            if (color != prefs.getInt("theme_color", BRAND)) {
                prefs.edit().putInt("theme_color", color).apply();
            }
            applyThemeColor(color);
        });
    }

    @SuppressWarnings("deprecation")
    private void applyThemeColor(int color) {
        // On API 35+ the window status-bar color is not set, and the padded stack background
        // showing behind the bars provides the color.
        stack.setBackgroundColor(color);
        swipe.setColorSchemeColors(color);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            getWindow().setStatusBarColor(color);
        }
        // light icons on dark bars and vice versa
        double luma = (0.299 * Color.red(color) + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color)) / 255.0;
        boolean wantDark = luma > 0.6;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController c = getWindow().getInsetsController();
            if (c != null) {
                // The mask limits the change to the light-status-bar bit, leaving other appearance
                // flags as they are.
                c.setSystemBarsAppearance(
                        wantDark ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
            }
        } else {
            View decor = getWindow().getDecorView();
            int f = decor.getSystemUiVisibility();
            // Before API 30 the same choice is made by setting or clearing the legacy
            // light-status-bar flag, keeping the other visibility flags.
            f = wantDark ? (f | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
                         : (f & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            decor.setSystemUiVisibility(f);
        }
    }

    /**
     * Used when document-start scripts are off. Client calls this on page start and on page
     * finish: the early run may land in a document that is not ready, the later one makes sure the
     * shim is installed, and the window flag in SHIM stops it from being installed twice.
     */
    private void injectShim(WebView wv) {
        if (!docStartScript) {
            wv.evaluateJavascript(SHIM, null);
        }
    }
    // ---- error handling ---------------------------------------------------

    private void showFallback() {
        // Stops the refresh spinner and replaces main's content with an inline page whose button
        // calls the bridge's retry method.
        showingFallback = true;
        swipe.setRefreshing(false);
        String html = "<!doctype html><html lang='bn'><head><meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width,initial-scale=1'>"
                + "<style>body{margin:0;font-family:sans-serif;background:#f4f5f8;color:#222;"
                + "display:flex;min-height:100vh;align-items:center;justify-content:center}"
                + ".c{background:#fff;border-radius:16px;padding:28px 22px;margin:20px;"
                + "max-width:360px;text-align:center;box-shadow:0 2px 12px rgba(0,0,0,.08)}"
                + "h1{font-size:19px;color:#85003b;margin:0 0 12px}"
                + "p{font-size:15px;line-height:1.7;margin:0 0 18px;color:#444}"
                + "button{font-size:15px;border:0;border-radius:10px;padding:11px 22px;"
                + "background:#85003b;color:#fff}</style></head><body><div class='c'>"
                + "<h1>Go Management Software</h1>"
                + "<p>\u09a8\u09c7\u099f \u099b\u09be\u09a1\u09bc\u09be \u09ac\u09cd\u09af\u09ac\u09b9\u09be\u09b0\u09c7\u09b0 \u099c\u09a8\u09cd\u09af \u09aa\u09cd\u09b0\u09a5\u09ae\u09ac\u09be\u09b0 \u098f\u0995\u09ac\u09be\u09b0 \u09a8\u09c7\u099f \u099a\u09be\u09b2\u09c1 \u09b0\u09c7\u0996\u09c7 \u0985\u09cd\u09af\u09be\u09aa\u099f\u09bf \u0996\u09c1\u09b2\u09c7 \u09b2\u0997\u0987\u09a8 \u0995\u09b0\u09c1\u09a8\u0964 "
                + "\u098f\u09b0\u09aa\u09b0 \u09a8\u09c7\u099f \u09a8\u09be \u09a5\u09be\u0995\u09b2\u09c7\u0993 \u0985\u09cd\u09af\u09be\u09aa \u0996\u09c1\u09b2\u09ac\u09c7\u0964</p>"
                + "<p>\u09a8\u09c7\u099f \u098f\u09b2\u09c7 \u0985\u09cd\u09af\u09be\u09aa \u09a8\u09bf\u099c\u09c7 \u09a5\u09c7\u0995\u09c7\u0987 \u0996\u09c1\u09b2\u09c7 \u09af\u09be\u09ac\u09c7\u0964</p>"
                + "<button onclick='GoAndroid.retry()'>\u0986\u09ac\u09be\u09b0 \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09c1\u09a8</button>"
                + "</div></body></html>";
        // With a null base URL the page has no http origin, and rememberPage rejects its URL in
        // any case.
        main.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    // ---- external links & intents ----------------------------------------

    private boolean route(WebView wv, Uri uri) {
        // Returns true when the navigation is handled outside the WebView and false to let the
        // WebView load it. For example, an https URL on the base host returns false, while an
        // https URL elsewhere or a "tel:" URL is sent to another app.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        switch (scheme) {
            case "http":
            case "https":
                if (isInternal(uri)) return false;
                openOutside(new Intent(Intent.ACTION_VIEW, uri));
                closeIfEmpty(wv);
                return true;
            case "intent":
                try {
                    // The BROWSABLE category, plus clearing the component and selector, limits the
                    // launch to activities that accept browsable intents, whatever target the URI
                    // names.
                    Intent it = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                    it.addCategory(Intent.CATEGORY_BROWSABLE);
                    it.setComponent(null);
                    it.setSelector(null);
                    try {
                        startActivity(it);
                    } catch (ActivityNotFoundException e) {
                        // When no app handles the intent, the "browser_fallback_url" extra from
                        // the URI, if present, is opened in an outside app instead.
                        String fb = it.getStringExtra("browser_fallback_url");
                        if (fb != null) openOutside(new Intent(Intent.ACTION_VIEW, Uri.parse(fb)));
                    }
                } catch (URISyntaxException ignored) {
                }
                // A URI that fails to parse is still consumed, and a window that was opened only
                // for this link is closed.
                closeIfEmpty(wv);
                return true;
            // These are left to the WebView, the download listener or SHIM's click handler.
            case "blob":
            case "data":
            case "javascript":
            case "about":
                return false;
            default:
                openOutside(new Intent(Intent.ACTION_VIEW, uri));
                closeIfEmpty(wv);
                return true;
        }
    }

    /**
     * Shows a short toast instead of crashing when no installed app can handle the intent.
     */
    private void openOutside(Intent it) {
        try {
            startActivity(it);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this,
                    "\u098f\u099f\u09bf \u0996\u09cb\u09b2\u09be\u09b0 \u09ae\u09a4\u09cb \u0985\u09cd\u09af\u09be\u09aa \u09ab\u09cb\u09a8\u09c7 \u09a8\u09c7\u0987",
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void closeIfEmpty(WebView wv) {
        // main is never closed, and neither is a view that is not a tracked child.
        if (wv == main || !children.contains(wv)) return;
        String u = wv.getUrl();
        // A child with no history and a blank or about: URL was opened only to jump elsewhere or
        // start a download, so nothing would be left to show.
        if (!wv.canGoBack() && (u == null || u.isEmpty() || u.startsWith("about:"))) {
            closeChild(wv);
        }
    }

    private void closeChild(WebView wv) {
        // Removing from the list first makes a second close of the same view (such as back
        // followed by window.close) return without doing anything.
        if (!children.remove(wv)) return;
        stack.removeView(wv);
        wv.stopLoading();
        wv.destroy();
    }

    // ---- file chooser + camera -------------------------------------------

    private boolean hasCamera() {
        // Reflects only the runtime CAMERA permission, not whether the device has a camera.
        return checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean wantsImage(WebChromeClient.FileChooserParams p) {
        String[] t = p.getAcceptTypes();
        if (t == null || t.length == 0) return true;
        boolean image = false, other = false;
        for (String x : t) {
            if (x == null || x.trim().isEmpty()) continue;
            x = x.toLowerCase(Locale.ROOT);
            if (x.startsWith("image") || x.contains(".jpg") || x.contains(".jpeg")
                    || x.contains(".png") || x.contains("*/*")) image = true;
            else other = true;
        }
        return image || !other;
    }

    private void openFileChooser() {
        // Does nothing unless a chooser request is pending, which matters when this runs from a
        // late permission result.
        if (fileCallback == null || fileParams == null) return;
        Intent camera = null;
        if (wantsImage(fileParams) && hasCamera()) {
            try {
                // The capture target is a new temp file in the cache dir's "camera" folder,
                // exposed through the FileProvider authority package name + ".files". Any failure
                // here, including a missing folder, drops the camera option.
                File dir = new File(getCacheDir(), "camera");
                if (!dir.exists() && !dir.mkdirs()) throw new Exception("no camera folder");
                File photo = File.createTempFile("photo_", ".jpg", dir);
                cameraUri = FileProvider.getUriForFile(this,
                        getPackageName() + ".files", photo);
                camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                camera.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception e) {
                camera = null;
                cameraUri = null;
            }
        }
        try {
            // When the page asks for direct capture and a camera intent exists, the camera opens
            // at once; otherwise the system chooser opens with the camera as an extra entry.
            if (fileParams.isCaptureEnabled() && camera != null) {
                startActivityForResult(camera, REQ_FILE);
            } else {
                Intent docs = fileParams.createIntent();
                if (fileParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
                    docs.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                }
                Intent chooser = Intent.createChooser(docs,
                        "\u09ab\u09be\u0987\u09b2 \u09ac\u09be\u099b\u09be\u0987 \u0995\u09b0\u09c1\u09a8");
                if (camera != null) {
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
                }
                startActivityForResult(chooser, REQ_FILE);
            }
        } catch (ActivityNotFoundException e) {
            // The pending callback is answered with null so that the page is not left waiting, and
            // a short toast is shown.
            fileCallback.onReceiveValue(null);
            fileCallback = null;
            Toast.makeText(this,
                    "\u09ab\u09be\u0987\u09b2 \u09ac\u09be\u099b\u09be\u0987 \u0995\u09b0\u09be \u09af\u09be\u099a\u09cd\u099b\u09c7 \u09a8\u09be",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == REQ_FILE && fileCallback != null) {
            Uri[] out = null;
            if (result == RESULT_OK) {
                if (data != null && data.getClipData() != null && data.getClipData().getItemCount() > 0) {
                    out = new Uri[data.getClipData().getItemCount()];
                    for (int i = 0; i < out.length; i++) {
                        out[i] = data.getClipData().getItemAt(i).getUri();
                    }
                } else if (data != null && data.getData() != null) {
                    out = new Uri[]{data.getData()};
                } else if (cameraUri != null) {
                    out = new Uri[]{cameraUri};
                }
            }
            fileCallback.onReceiveValue(out);
            fileCallback = null;
            fileParams = null;
            cameraUri = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] perms, int[] grants) {
        super.onRequestPermissionsResult(request, perms, grants);
        // The chooser opens whether or not the permission was granted; without it, hasCamera makes
        // openFileChooser leave out the camera option.
        if (request == REQ_CAM_FOR_FILE) {
            openFileChooser();
        } else if (request == REQ_CAM_FOR_PAGE && pendingPagePermission != null) {
            if (hasCamera()) {
                // Only video capture is granted, matching what onPermissionRequest accepts.
                pendingPagePermission.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
            } else {
                pendingPagePermission.deny();
            }
            pendingPagePermission = null;
        }
    }

    // ---- downloads --------------------------------------------------------

    private void download(WebView wv, String url, String ua, String cd, String mime) {
        // The file name is guessed from the URL, the Content-Disposition header and the MIME type.
        String name = URLUtil.guessFileName(url, cd, mime);
        if (url.startsWith("blob:")) {
            // A blob: URL can only be read inside the page that created it. It is fetched in that
            // page and the base64 is passed back through saveFile, which closes a window opened
            // only for this download once the file has arrived. jsString quotes every value
            // spliced into the script.
            String js = "fetch(" + jsString(url) + ")"
                    + ".then(function(r){return r.blob();})"
                    + ".then(function(b){var f=new FileReader();"
                    + "f.onload=function(){var s=String(f.result);"
                    + "GoAndroid.saveFile(" + jsString(name) + ",b.type||" + jsString(mime == null ? "" : mime)
                    + ",s.substring(s.indexOf(',')+1));};"
                    + "f.readAsDataURL(b);});";
            wv.evaluateJavascript(js, null);
            return;
        } else if (url.startsWith("data:")) {
            // Only data URLs whose header before the first comma contains ";base64" are decoded
            // and saved, using the guessed name and the listener's MIME type.
            int comma = url.indexOf(',');
            if (comma > 0) {
                String meta = url.substring(0, comma);
                if (meta.contains(";base64")) {
                    byte[] data = Base64.decode(url.substring(comma + 1), Base64.DEFAULT);
                    saveBytes(name, mime, data);
                }
            }
        } else {
            try {
                // DownloadManager makes its own request, so the WebView's cookies and user agent
                // are copied onto it. Any failure, including an unsupported URL, hands the URL to
                // an outside app instead.
                DownloadManager.Request r = new DownloadManager.Request(Uri.parse(url));
                String cookie = CookieManager.getInstance().getCookie(url);
                if (cookie != null) r.addRequestHeader("Cookie", cookie);
                r.addRequestHeader("User-Agent", ua);
                if (mime != null && !mime.isEmpty()) r.setMimeType(mime);
                r.setTitle(name);
                r.setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // On API 29+ the file goes to the shared Downloads folder in a subfolder; older
                // releases use the app's own external Downloads folder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                            "GoManagement/" + name);
                } else {
                    r.setDestinationInExternalFilesDir(this,
                            Environment.DIRECTORY_DOWNLOADS, name);
                }
                ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(r);
                Toast.makeText(this,
                        "\u09a8\u09be\u09ae\u09be\u09a8\u09cb \u09b6\u09c1\u09b0\u09c1 \u09b9\u09af\u09bc\u09c7\u099b\u09c7: " + name,
                        Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                openOutside(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        }
        // Runs for every branch but blob:, so a window opened only to start a download is closed.
        closeIfEmpty(wv);
    }

    private static String jsString(String s) {
        StringBuilder b = new StringBuilder("'");
        for (char c : s.toCharArray()) {
            if (c == '\'' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20 || c == 0x2028 || c == 0x2029) b.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('\'').toString();
    }

    private void saveBytes(String name, String mime, byte[] data) {
        // Characters that are reserved in file names become '_', so "a/b:c.pdf" becomes
        // "a_b_c.pdf"; an empty result becomes "download".
        name = name.replaceAll("[\\\\/:*?\"<>|]", "_");
        if (name.isEmpty()) name = "download";
        if (mime == null || mime.isEmpty()) mime = "application/octet-stream";
        Uri uri;
        try {
            // On API 29+ a MediaStore Downloads row is inserted under Download/ in a subfolder and
            // the bytes are written through its URI. Older releases write into the app's external
            // Downloads folder, replacing any file of the same name, and share it through
            // FileProvider.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues v = new ContentValues();
                v.put(MediaStore.Downloads.DISPLAY_NAME, name);
                v.put(MediaStore.Downloads.MIME_TYPE, mime);
                v.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/GoManagement");
                uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
                if (uri == null) throw new Exception("insert failed");
                try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                    if (os == null) throw new Exception("no stream");
                    os.write(data);
                }
            } else {
                File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                if (dir == null) throw new Exception("no folder");
                File f = new File(dir, name);
                try (FileOutputStream fos = new FileOutputStream(f)) {
                    fos.write(data);
                }
                uri = FileProvider.getUriForFile(this, getPackageName() + ".files", f);
            }
        } catch (Exception e) {
            // Any failure shows a short toast and returns before the open step.
            Toast.makeText(this,
                    "\u09ab\u09be\u0987\u09b2 \u09b0\u09be\u0996\u09be \u09af\u09be\u09af\u09bc\u09a8\u09bf",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this,
                "Download/GoManagement \u09ab\u09cb\u09b2\u09cd\u09a1\u09be\u09b0\u09c7 \u09b0\u09be\u0996\u09be \u09b9\u09af\u09bc\u09c7\u099b\u09c7: " + name,
                Toast.LENGTH_LONG).show();
        // After the saved toast, the file is offered to a viewer with read permission; if no
        // viewer exists, nothing more happens.
        Intent open = new Intent(Intent.ACTION_VIEW);
        open.setDataAndType(uri, mime);
        open.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(open);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    // ---- offline tolerance -----------------------------------------------

    private boolean isOnline() {
        // Online means an active network that claims internet capability; whether that network has
        // actually reached the internet is not checked.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        Network n = cm.getActiveNetwork();
        if (n == null) return false;
        NetworkCapabilities c = cm.getNetworkCapabilities(n);
        return c != null && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    private void watchNetwork() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Network callbacks arrive off the UI thread, so each change is posted with runOnUiThread.
        // onLost re-checks isOnline because another network may still be active.
        netCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                runOnUiThread(() -> setOnline(true));
            }

            @Override
            public void onLost(Network network) {
                runOnUiThread(() -> setOnline(isOnline()));
            }
        };
        try {
            cm.registerDefaultNetworkCallback(netCallback);
        } catch (Exception ignored) {
            // On failure netCallback stays null, and onDestroy then skips unregistering.
            netCallback = null;
        }
    }

    private void setOnline(boolean value) {
        online = value;
        // The cache mode is applied to main and every open child. Coming back online while the
        // offline page is showing reloads the start page automatically.
        int mode = online ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_CACHE_ELSE_NETWORK;
        main.getSettings().setCacheMode(mode);
        for (WebView wv : children) wv.getSettings().setCacheMode(mode);
        if (online && showingFallback) loadStart();
    }

    // ---- navigation -------------------------------------------------------

    private void handleBack() {
        // A child window goes back in its own history or, with none left, is closed. main goes
        // back only when it has history and is not on the offline page; otherwise the activity
        // finishes.
        WebView wv = top();
        if (wv != main) {
            if (wv.canGoBack()) wv.goBack();
            else closeChild(wv);
            return;
        }
        if (!showingFallback && main.canGoBack()) {
            main.goBack();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // The offline page is not saved, so after recreation onCreate finds no URL and calls
        // loadStart.
        if (!showingFallback) main.saveState(out);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the app rewrites the session cookie with its long Max-Age and flushes all
        // cookies to disk.
        keepLogin();
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onDestroy() {
        if (netCallback != null) {
            try {
                ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
                        .unregisterNetworkCallback(netCallback);
            } catch (Exception ignored) {
            }
        }
        // Iterates over a copy, because closeChild removes entries from children.
        for (WebView wv : new ArrayList<>(children)) closeChild(wv);
        main.destroy();
        super.onDestroy();
    }

    // ---- WebViewClient ----------------------------------------------------

    private class Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Every navigation, in main or in a child, goes through route.
            return route(view, request.getUrl());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            injectShim(view);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            injectShim(view);
            // Only main drives the refresh spinner and the remembered page, while theme colors
            // come from whichever view is on top.
            if (view == main) {
                swipe.setRefreshing(false);
                if (!showingFallback) rememberPage(url);
            }
            if (view == top() && !showingFallback) readThemeColor(view);
            // Runs after every page so that a session cookie set at login gets its long Max-Age
            // soon after.
            keepLogin();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                                    WebResourceError error) {
            // Only main-frame failures in main show the offline page; errors in subresources and
            // in child windows are ignored.
            if (view == main && request.isForMainFrame()) {
                showFallback();
            }
        }
    }

    // ---- WebChromeClient --------------------------------------------------

    private class Chrome extends WebChromeClient {
        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean user, Message msg) {
            // The new view is stacked on top and handed back through the transport in msg.
            // Returning true tells the WebView that a window was created; the dialog and
            // user-gesture flags are not used.
            WebView child = newWebView();
            children.add(child);
            stack.addView(child, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            WebView.WebViewTransport transport = (WebView.WebViewTransport) msg.obj;
            transport.setWebView(child);
            msg.sendToTarget();
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            // Called for window.close(); closeChild ignores views that are not tracked.
            closeChild(window);
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                         WebChromeClient.FileChooserParams params) {
            // Any earlier pending request is answered with null before it is replaced. When an
            // image is wanted but CAMERA is not granted, the chooser opens from
            // onRequestPermissionsResult; returning true means the callback will be answered
            // later.
            if (fileCallback != null) fileCallback.onReceiveValue(null);
            fileCallback = callback;
            fileParams = params;
            if (wantsImage(params) && !hasCamera()) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAM_FOR_FILE);
            } else {
                MainActivity.this.openFileChooser();
            }
            return true;
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Requests from non-internal origins, and any request without video capture, are
            // denied. Only video is granted even when audio was requested as well.
            runOnUiThread(() -> {
                if (!isInternal(request.getOrigin())) {
                    request.deny();
                    return;
                }
                boolean video = false;
                for (String r : request.getResources()) {
                    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) video = true;
                }
                if (!video) {
                    request.deny();
                    return;
                }
                if (hasCamera()) {
                    request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                } else {
                    pendingPagePermission = request;
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAM_FOR_PAGE);
                }
            });
        }
    }

    // ---- JS bridge --------------------------------------------------------

    private class Bridge {
        private final WebView view;

        /**
         * Bound to the view this bridge was added to, so saveFile closes the right window.
         */
        Bridge(WebView view) {
            this.view = view;
        }

        @JavascriptInterface
        public boolean isApp() {
            return true;
        }

        @JavascriptInterface
        public void retry() {
            // JavaScript interface methods run on a WebView background thread, so UI work is
            // posted to the main thread.
            runOnUiThread(MainActivity.this::loadStart);
        }

        @JavascriptInterface
        public void print(String title) {
            runOnUiThread(() -> {
                long now = SystemClock.elapsedRealtime();
                // Calls within 1500 ms of the last accepted print are dropped, so a burst of print
                // calls starts only one job.
                if (now - lastPrint < 1500) return;
                lastPrint = now;
                // Prints the top view, not necessarily the view that called; a blank or null title
                // uses a fixed default job name, and any error shows a short toast.
                WebView wv = top();
                String jobName = title == null || title.trim().isEmpty()
                        ? "Go Management Software" : title.trim();
                try {
                    PrintManager pm = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                    pm.print(jobName, wv.createPrintDocumentAdapter(jobName),
                            new PrintAttributes.Builder().build());
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this,
                            "\u09aa\u09cd\u09b0\u09bf\u09a8\u09cd\u099f \u0996\u09cb\u09b2\u09be \u09af\u09be\u09af\u09bc\u09a8\u09bf",
                            Toast.LENGTH_SHORT).show();
                }
            });
        }

        @JavascriptInterface
        public void saveFile(final String name, final String mime, final String b64) {
            final byte[] data;
            try {
                // Decoding happens on the bridge thread before posting; input that fails to decode
                // is dropped silently. The save then runs on the UI thread, followed by closing
                // this bridge's window if it is now an empty child.
                data = Base64.decode(b64, Base64.DEFAULT);
            } catch (Exception e) {
                return;
            }
            runOnUiThread(() -> {
                saveBytes(name == null ? "download" : name, mime, data);
                closeIfEmpty(view);
            });
        }
    }
}
