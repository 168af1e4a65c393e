/*
 * Hosts the app's web content in a Cordova WebView under a fixed internal https domain and answers
 * that domain's requests from local storage. onCreate builds a ViewerInterface, exposes it to page
 * scripts, installs a WebView client, then loads index.html from the internal domain. The client's
 * hooks call getCachedContentsBytes, which uses ViewerInterface.getUrlFilename to turn a URL into
 * a relative path. Paths on the internal domain are read from the bundled www assets, and all
 * other paths from files under the app's filesDir/files directory. Anything not found falls back
 * to Cordova's default handling.
 */
package com.RalsaNix.RalsaNix;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class MainActivity extends CordovaActivity {

    /**
     * Assigned in onCreate before the WebView client is installed; the client's hooks and
     * getCachedContentsBytes dereference it, so it must be set first.
     */
    private ViewerInterface viewerInterface;

    /**
     * Called when the activity is first created. Sets up the WebView with the viewer interface,
     * serves bundled and cached resources, and loads the start page.
     * @param savedInstanceState - Bundle that contains previous state or data info.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set up the Cordova web view
        super.init();

        // Only the exact string "true" in the addDebugScript intent extra turns the debug flag on;
        // any other value, or no extras at all, leaves it off.
        String addDebugScript = "false";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Log.d("btdebug_extras", "found!");
            if (extras.containsKey("addDebugScript")) {
                addDebugScript = extras.getString("addDebugScript");
            }
        } else {
            Log.d("btdebug_extras", "not found!");
        }
        Log.d("btdebug_addDebugScript", addDebugScript);

        Context context = getApplicationContext();
        viewerInterface = new ViewerInterface(context);

        if (addDebugScript.equals("true")) {
            Log.d("btdebug_addDebugScript", "setting true");
            viewerInterface.setAddDebugScript(true);
        }

        String domain = viewerInterface.getInternalDomain();

        // appView exists only after init(); the cast assumes Cordova's system WebView engine is
        // the one in use.
        SystemWebViewEngine systemEngine = (SystemWebViewEngine) appView.getEngine();
        WebView webView = (WebView) systemEngine.getView();

        WebSettings webSettings = webView.getSettings();
        // Pins text scaling at 100% so the system font size setting does not resize page text.
        webSettings.setTextZoom(100);

        // Makes the interface's @JavascriptInterface methods callable from page scripts as
        // window.ViewerInterface.
        webView.addJavascriptInterface(viewerInterface, "ViewerInterface");

        // Drops the WebView's own cache, including disk files, before any page is served.
        webView.clearCache(true);
        webView.setWebViewClient(new SystemWebViewClient(systemEngine) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    URL urlUrl = new URL(url);

                    String contents = getCachedContents(url);

                    String baseurl = urlUrl.getProtocol() + "://" + urlUrl.getHost() + urlUrl.getPath();

                    if (contents != null) {
                        // The page is shown as HTML text with the original URL kept as its history
                        // entry; returning true tells the WebView the navigation was handled.
                        view.loadDataWithBaseURL(baseurl, contents, "text/html", "utf-8", url);
                        return true;
                    }
                } catch(Exception e) {
                    // Let app continue if it fails
                }

                // Let Cordova's navigation allow-list decide if nothing found
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();

                try {
                    URL urlUrl = new URL(url);

                    byte[] contents = getCachedContentsBytes(url);

                    if (contents != null) {
						// Every hit is labelled UTF-8 whatever its type; the MIME type comes only
						// from the URL's extension.
						WebResourceResponse returnResponse = new WebResourceResponse(getMimeType(url), "UTF-8", new ByteArrayInputStream(contents));

                        Map<String, String> headers = new HashMap<String, String>();

                        // The wildcard CORS header lets page scripts read these locally served
                        // responses from any origin.
                        headers.put("Access-Control-Allow-Origin", "*");

                        returnResponse.setResponseHeaders(headers);

						return returnResponse;
                    }
				} catch(Exception e) {
                    // Let app continue if it fails
                }

				return super.shouldInterceptRequest(view, request);
            }

            // Older string-based overload; it serves from the same store but adds no CORS header.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                try {
                    URL urlUrl = new URL(url);

                    byte[] contents = getCachedContentsBytes(url);

                    if (contents != null) {
						return new WebResourceResponse(getMimeType(url), "UTF-8", new ByteArrayInputStream(contents));
                    }
				} catch(Exception e) {
                    // Let app continue if it fails
                }

				return super.shouldInterceptRequest(view, url);
            }

        });

        // launchUrl is Cordova's start URL field; pointing it at the internal domain sends the
        // first load through the client above, which serves it from www/index.html in the assets.
        launchUrl = "https://" + domain + "/index.html";

        webView.loadUrl(launchUrl);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            // On API 33 and later notifications need a runtime grant, so the request is made only
            // when it is not already held.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
            }
        }

    }

    /**
     * Retrieve the proper mime type based on the file name and extension.
     * @param url - Complete URL of the resource to be loaded.
     * @return the mime type of the resource requested.
     */
    public static String getMimeType(String url) {
        // Lookup order is the platform MimeTypeMap, then fixed types for js, woff and ttf, then
        // application/octet-stream; e.g. "font.woff" becomes application/x-font-woff if the map
        // lacks it, and "data.xyz" becomes application/octet-stream.
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (type == null) {
                if (extension.equals("js")) {
                    type = "application/javascript";
                } else if (extension.equals("woff")) {
                    type = "application/x-font-woff";
                } else if (extension.equals("ttf")) {
                    type = "application/x-font-ttf";
                }
            }
        }
        if (type == null) {
            type = "application/octet-stream";
        }

        return type;
    }


    /**
     * Fetches the specified URL from the cache, serving it as a String.
     * @param url - The URL of the resource to be fetched.
     * @return the cache contents in String format if the resource is found. Otherwise, return null if not.
     */
    public String getCachedContents(String url) {
        byte[] contents = getCachedContentsBytes(url);
        if (contents == null) {
            return null;
        }

        // Decodes with the platform default charset; use getCachedContentsBytes when raw bytes are
        // needed.
        return new String(contents);
    }

    /**
     * Fetches the specified URL from the bundled assets or the cache, serving it as a byte array.
     * @param url The URL of the resource to be fetched.
     * @return the cache contents in byte format if the resource is found. Otherwise, return null if not.
     */
    public byte[] getCachedContentsBytes(String url) {
        Context context = this.getApplicationContext();

        String filename = viewerInterface.getUrlFilename(url);

        String domain = viewerInterface.getInternalDomain();

        Log.d("btdebug_getCachedContentsBytes_filename", filename);
        byte[] result = null;

        // Internal-domain paths are served only from the APK assets: D/index.html maps to
        // www/index.html, and a miss returns null without checking the files directory.
        if (filename.length() >= domain.length() && filename.substring(0, domain.length()).equals(domain)) {
            String hackfilename = "www/";

            hackfilename += filename.substring(domain.length() + 1);

            try {
                AssetManager mgr = context.getAssets();

                // /android_asset/
                InputStream inputStream = mgr.open(hackfilename);

                int size = inputStream.available();
                byte[] buffer = new byte[size];
                inputStream.read(buffer);
                inputStream.close();

                result = buffer;
            } catch (Exception e) {
                Log.d("btdebug_getCachedContentsBytes_internal_missing", e.toString());
                Log.d("btdebug_getCachedContentsBytes_internal_missing", hackfilename);
            }

            return result;
        }

        // Everything else resolves under filesDir/files/, so cache/general/a.js reads
        // filesDir/files/cache/general/a.js, the same file getCacheUrl checked.
        String path = context.getFilesDir().toString() + "/files/";

        // 11 is the length of "files/cache"; when the filename begins with the domain followed
        // directly by that text, the domain, "files/cache" and one more character are removed.
        if (filename.length() >= domain.length() + 11 && filename.substring(0, domain.length() + 11).equals(domain + "files/cache")) {
            filename = filename.substring(domain.length() + 12);
        }

        Log.d("btdebug_getCachedContentsBytes_path", path);
        File file = new File(path, filename);

        Log.d("btdebug_getCachedContentsBytes", file.getAbsolutePath());
        // The canonical containment check keeps names with .. segments from reading outside
        // filesDir/files/; directories and missing files yield null.
        if (isInsideDirectory(new File(path), file) && file.isFile()) {
            Log.d("btdebug_getCachedContentsBytes", "file exists");
            // The buffer is sized from the file length cast to int; any read failure leaves result
            // null.
            byte[] bbuf = new byte[(int) file.length()];

            try {
                FileInputStream fi = new FileInputStream(file);
                try {
                    fi.read(bbuf);
                } finally {
                    fi.close();
                }
                result = bbuf;
            } catch (Exception e) {
                // Do nothing, will return null
            }
        }

        return result;
    }

    private static boolean isInsideDirectory(File base, File file) {
        try {
            // The trailing separator keeps a sibling such as /data/files2 from matching the base
            // /data/files, and canonical paths resolve .. and symlinks first; an IOException
            // counts as outside.
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

}
