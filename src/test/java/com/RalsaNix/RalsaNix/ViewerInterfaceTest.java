/*
 * Checks the JavaScript bridge object that MainActivity registers as "ViewerInterface". Before
 * each test a fresh activity is started and the bridge is taken from its WebView. The tests cover
 * how remote URLs map to cache paths and filenames, the bundle version file, named cookies,
 * SHA-512 hex output, the debuggable flag and choosing a Google account. Cached files are written
 * into the files dir first, just as the app's downloads would be.
 */
package com.RalsaNix.RalsaNix;

import static com.RalsaNix.RalsaNix.MainActivityTest.HOME;
import static com.RalsaNix.RalsaNix.MainActivityTest.start;
import static com.RalsaNix.RalsaNix.MainActivityTest.viewer;
import static com.RalsaNix.RalsaNix.MainActivityTest.webView;
import static com.RalsaNix.RalsaNix.MainActivityTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.pm.ApplicationInfo;
import android.webkit.CookieManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewerInterfaceTest {

    private ViewerInterface viewer;

    @Before
    public void startApp() {
        viewer = viewer(webView(start(null)));
    }

    @Test
    public void cacheUrlPointsAtCachedFilesOnly() throws Exception {
        write("files/cache/general/example.com/a.png", "a");
        write("files/cache/img/example.com/b.png", "b");

        // With no category the lookup uses "general", and the returned URL points back under HOME.
        assertEquals(HOME + "files/cache/general/example.com/a.png", viewer.getCacheUrl("https://example.com/a.png"));
        assertEquals(HOME + "files/cache/img/example.com/b.png", viewer.getCacheUrl("https://example.com/b.png", "img"));
        // b.png exists only under "img", so a lookup in the default category finds nothing and
        // gives null.
        assertNull(viewer.getCacheUrl("https://example.com/b.png"));
    }

    @Test
    public void urlFilenameFollowsTheCacheLayout() {
        // The fragment is dropped and the host becomes the first folder.
        assertEquals("example.com/a/b.png", viewer.getUrlFilename("https://example.com/a/b.png#top"));
        // A protocol-relative URL still yields its host. The query is kept, with "?" turned into
        // "__".
        assertEquals("example.com/b.php__x=1", viewer.getUrlFilename("//example.com/b.php?x=1"));
        // For the app's own host, the query and fragment are both dropped instead of being kept.
        assertEquals("html5viewer.androidplatform.net/page.html", viewer.getUrlFilename(HOME + "page.html?x=1#top"));
        // A URL under HOME/files/ gives its path with "files/" removed, and its query is still
        // kept as "__x=1".
        assertEquals("cache/general/a__x=1", viewer.getUrlFilename(HOME + "files/cache/general/a?x=1"));
        String longName = "n".repeat(130);
        // A 130-character segment is split into 120 characters, a "/" and the remaining 10.
        assertEquals("example.com/d/" + "n".repeat(120) + "/" + "n".repeat(10),
                viewer.getUrlFilename("https://example.com/d/" + longName));
    }

    @Test
    public void viewerVersionComesFromTheCacheOrIsEmpty() throws Exception {
        // When no version file exists the result is an empty string, not null.
        assertEquals("", viewer.getViewerVersionInfo());
        write("files/cache/bundle.version.json", "{\"version\":\"1.2\"}");
        assertEquals("{\"version\":\"1.2\"}", viewer.getViewerVersionInfo());
    }

    @Test
    public void cookiesAreSetAndReadByName() {
        viewer.setCookie(HOME, "session", "abc");
        viewer.setCookie(HOME, "lang", "en");

        assertEquals("abc", viewer.getCookie(HOME, "session"));
        assertEquals("en", viewer.getCookie(HOME, "lang"));
        assertNull(viewer.getCookie(HOME, "other"));

        viewer.setCookie(HOME, "query", "a b=c");
        // The value with a space and "=" comes back whole, so only the first "=" separates name
        // from value.
        assertEquals("a b=c", viewer.getCookie(HOME, "query"));
        CookieManager.getInstance().setCookie(HOME, "flag");
        // A cookie set with no "=" has no name to match, so the lookup gives null.
        assertNull(viewer.getCookie(HOME, "flag"));
    }

    @Test
    public void sha512IsLowercaseHex() {
        // The 128 lowercase hex digits are the SHA-512 digest of "abc".
        assertEquals("ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a"
                + "2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f", viewer.sha512("abc"));
    }

    @Test
    public void debugFollowsThePackageFlag() {
        assertFalse(viewer.isDebug());
        // The flag is changed on the package info after the activity has started, and isDebug sees
        // it, so the flag is read on every call.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.RalsaNix.RalsaNix").applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(viewer.isDebug());
    }

    @Test
    public void mainGoogleAccountIsTheFirstEmail() {
        // With no accounts on the device the result is null.
        assertNull(viewer.getMainGoogleAccountEmail());
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(accounts).addAccount(new Account("not an email", "com.google"));
        shadowOf(accounts).addAccount(new Account("other@example.com", "com.other"));
        shadowOf(accounts).addAccount(new Account("user@example.com", "com.google"));

        // Only an account of type "com.google" whose name contains "@" qualifies, so "not an
        // email" and the "com.other" account are skipped.
        assertEquals("user@example.com", viewer.getMainGoogleAccountEmail());
    }
}
