/*
 * Runs MainActivity under Robolectric and checks what its WebView does: what it loads at start,
 * how it answers requests for bundled assets and cached files, and how it handles links. start()
 * builds a fresh activity from the real launcher intent. The helpers find its WebView, pass fake
 * requests to the WebView's client and read response bodies. Tests that need a file write it into
 * the app's files dir before making the request.
 */
package com.RalsaNix.RalsaNix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String HOME = "https://html5viewer.androidplatform.net/";

    /** Starts the app from its launcher intent, with the given extras. */
    static MainActivity start(Intent extras) {
        // getLaunchIntentForPackage returns null when the package has no launcher activity, so
        // putExtras below depends on the manifest declaring one.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.RalsaNix.RalsaNix");
        if (extras != null) {
            launch.putExtras(extras);
        }
        // setup() runs the activity through create, start and resume, so the WebView is built and
        // the permission request is made before any test looks.
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    static WebView webView(MainActivity activity) {
        // Returns null if no view has id 100, and every later call on it then throws.
        return activity.findViewById(100);
    }

    static WebResourceResponse request(WebView webView, String url) {
        // The proxy answers only getUrl. Every other method returns null, and a method with a
        // boolean return type throws NullPointerException when null is unboxed, so the client
        // under test may only read the URL.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(
                WebResourceRequest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : null);
        return webView.getWebViewClient().shouldInterceptRequest(webView, request);
    }

    static String read(InputStream in) throws Exception {
        // Reads to the end of the stream and decodes the bytes as UTF-8. The stream is never
        // closed.
        return new String(in.readAllBytes(), "UTF-8");
    }

    @Test
    public void startLoadsTheBundledIndexPage() throws Exception {
        WebView webView = webView(start(null));

        assertTrue(shadowOf(webView).getJavascriptInterface("ViewerInterface") instanceof ViewerInterface);
        assertEquals(100, webView.getSettings().getTextZoom());
        assertEquals(HOME + "index.html", shadowOf(webView).getLastLoadedUrl());
        WebResourceResponse page = request(webView, HOME + "index.html");
        assertEquals("text/html", page.getMimeType());
        // The served body must match the asset www/index.html, which shows that HOME paths map
        // onto the assets' www folder.
        assertEquals(index(), read(page.getData()));
    }

    static String index() throws Exception {
        return read(RuntimeEnvironment.getApplication().getAssets().open("www/index.html"));
    }

    @Test
    public void debugScriptFlagComesFromTheIntent() {
        Intent extras = new Intent();
        // The extra is read as a string. With no extra the flag is false, and only the value
        // "true" turns it on.
        assertFalse(viewer(webView(start(null))).getAddDebugScript());
        extras.putExtra("addDebugScript", "false");
        assertFalse(viewer(webView(start(extras))).getAddDebugScript());
        extras.putExtra("addDebugScript", "true");
        assertTrue(viewer(webView(start(extras))).getAddDebugScript());
    }

    static ViewerInterface viewer(WebView webView) {
        return (ViewerInterface) shadowOf(webView).getJavascriptInterface("ViewerInterface");
    }

    @Test
    public void notificationsAreAskedForOnlyWhenNotGranted() {
        ShadowActivity.PermissionsRequest asked = shadowOf(start(null)).getLastRequestedPermission();
        // The request code 101 is the code MainActivity passed to its permission request.
        assertEquals(101, asked.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);

        // Once the permission is granted, a second fresh activity must make no request, so
        // getLastRequestedPermission stays null.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertNull(shadowOf(start(null)).getLastRequestedPermission());
    }

    @Test
    public void bundledPagesAreServedWithTheirTypeAndOpenOrigin() throws Exception {
        WebView webView = webView(start(null));

        // The query and fragment are stripped before the lookup, so "index.html?v=2#top" still
        // serves index.html.
        WebResourceResponse page = request(webView, HOME + "index.html?v=2#top");
        assertEquals(index(), read(page.getData()));
        assertEquals("*", page.getResponseHeaders().get("Access-Control-Allow-Origin"));
        // A missing asset gives null rather than an error response, which leaves the WebView to
        // load the URL itself.
        assertNull(request(webView, HOME + "missing.html"));

        // An extension with no known type falls back to application/octet-stream.
        assertEquals("application/octet-stream", MainActivity.getMimeType(HOME + "data.unknownext"));
    }

    static void write(String path, String contents) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), path);
        // Creates the missing folders so the write does not fail on a nested path.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), contents.getBytes("UTF-8"));
    }

    @Test
    public void cachedDownloadsAreServedFromTheFilesDirOnly() throws Exception {
        WebView webView = webView(start(null));
        // The URL path HOME + "files/..." maps onto getFilesDir() + "/files/...", so this file is
        // what the request below should serve.
        write("files/cache/general/example.com/data.json", "{\"a\":1}");
        write("secret.txt", "secret");

        WebResourceResponse data = request(webView, HOME + "files/cache/general/example.com/data.json");
        assertEquals("{\"a\":1}", read(data.getData()));
        assertEquals("application/json", data.getMimeType());
        // The path normalizes to secret.txt at the root of the files dir, outside files/cache, so
        // the request must be refused with null.
        assertNull(request(webView, HOME + "files/cache/../../secret.txt"));
    }

    @Test
    public void linksToBundledPagesAreLoadedFromTheApp() throws Exception {
        WebView webView = webView(start(null));

        // A true result means the app handled the link itself, with loadDataWithBaseURL. The base
        // URL HOME + "index.html" keeps relative links resolving against HOME.
        assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(webView, HOME + "index.html"));
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(webView).getLastLoadDataWithBaseURL();
        assertEquals(HOME + "index.html", loaded.baseUrl);
        assertEquals(index(), loaded.data);
        // For a bundled page that does not exist it returns false, which lets the WebView try the
        // load on its own.
        assertFalse(webView.getWebViewClient().shouldOverrideUrlLoading(webView, HOME + "missing.html"));

        // An outside page is not loaded in the app's WebView but handed to the browser
        assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/page.html"));
        Intent browser = shadowOf((MainActivity) webView.getContext()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/page.html", browser.getDataString());
    }
}
