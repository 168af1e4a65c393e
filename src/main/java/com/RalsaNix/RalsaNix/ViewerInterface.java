/*
 * Bridge object that MainActivity registers with the WebView, so its @JavascriptInterface methods
 * are callable from page scripts; MainActivity also calls getInternalDomain and getUrlFilename
 * directly. getUrlFilename is the shared mapping from a URL to a relative storage path.
 * getCacheUrl checks for a file under files/cache and returns an internal-domain URL that
 * getUrlFilename maps back to that same file. Other methods read a version file, report the
 * debuggable flag, read and write URL-encoded cookies, hash text with SHA-512 and return account
 * and constant values. The domain and debug flag are static, so every instance shares them.
 */
package com.RalsaNix.RalsaNix;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.util.Patterns;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

public class ViewerInterface {
	private Context appContext;
	private static final String CONST_FOR_SHA512 = "YOUR_API_SECRET";
	private static final String TAG = "ViewerInterface";
	private static final String USER_FOR_SUBSCRIPTION = "iOSdevice";
	/**
	 * Set by the first constructor call and shared by all instances; it is null until then.
	 */
	private static String domain;

	/**
	 * Static, so a value set through MainActivity persists for later instances in the same
	 * process.
	 */
	private static boolean addDebugScript;

	@JavascriptInterface
	public String getPackageName() {
		return appContext.getPackageName();
	}

	@JavascriptInterface
	public String getInternalDomain() {
		return domain;
	}

	@JavascriptInterface
	public boolean getAddDebugScript() {
		return addDebugScript;
	}

	@JavascriptInterface
	public void setAddDebugScript(boolean set) {
		addDebugScript = set;
	}

	public ViewerInterface(Context con) {
		this.appContext = con;

		// Only the first construction assigns the domain; later constructions keep the value
		// already held.
		if (domain == null) {
			domain = "html5viewer.androidplatform.net";
		}
	}

	@JavascriptInterface
	public String getCacheUrl(String url) {
		// Uses general as the cache subdirectory.
		return getCacheUrl(url, "general");
	}

	/**
	 * Create a usable URL to the cached resource.
	 * Method return a URL that contains both protocol and url.
	 * @param url The URL of the resource to look up in the cache.
	 * @param type The cache subdirectory to look in.
	 * @return prefixed url if found or null if not.
	 */
	@JavascriptInterface
	public String getCacheUrl(String url, String type) {
        String filename;

		try {
			Log.d("btdebug_getCacheUrl", url);

			// Look for the resource in the cache directory of the files directory.
			filename = getUrlFilename(url);
            String path = appContext.getFilesDir().toString() + "/files/cache/" + type + "/";
			final File file = new File(path, filename);
			// Containment is checked against the cache root rather than the type directory, so a
			// type naming a nested subdirectory is accepted while .. segments leading out of
			// files/cache are rejected.
			File cacheDir = new File(appContext.getFilesDir().toString() + "/files/cache/");
			if (isInsideDirectory(cacheDir, file) && file.isFile()) {
				Log.d("btdebug_getCacheUrl", "Is File");

				return "https://" + domain + "/files/cache/" + type + "/" + filename;
			}
		} catch (Exception e) {
			Log.d("btdebug_getCacheUrl_exception", e.toString());
			// Ignore and continue
		}

		// Null when the file is missing, lies outside the cache root, or any step throws.
		return null;
	}

	private static boolean isInsideDirectory(File base, File file) {
		try {
			String basePath = base.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	@JavascriptInterface
	public String getViewerVersionInfo() {
	    // Stays empty unless files/cache/bundle.version.json exists and reads without error.
	    byte[] result = "".getBytes();
	    
        File filesDir = appContext.getFilesDir();
        File file = new File(filesDir, "files/cache/bundle.version.json");

        try {
            if (file.isFile()) {
                byte[] buff = new byte[(int) file.length()];

                FileInputStream fis = new FileInputStream(file);
                try {
                        fis.read(buff);
                } finally {
                        fis.close();
                }
                
                result = buff;
            }
		} catch (Exception e) {
            // Do nothing, will return an empty string
        }
	         
	    return new String(result);
	}

	/**
	 * This function turns a url into a relative file path for the
	 * directory structure.
	 *
	 * @param url Complete url that must be clean
	 * @return url cleaned
	 */
	@JavascriptInterface
	public String getUrlFilename(String url) {
		String filename = url;

		try {
			String domain = getInternalDomain();

			// we need to clean the url
			// remove protocol, http://, https:// (but keep www.)
			int protocol = url.indexOf("/");

			if (protocol != -1)
				filename = url.substring(protocol);
			else
				filename = url;

			// we take away all the beginning '/'
			while (filename.indexOf("/") == 0) {
				filename = filename.substring(1);
			}

            boolean isInternal = false;
            // For a cache URL, "D/files/cache/general/a.js" loses D plus "/files/" (domain length
            // + 7), leaving "cache/general/a.js".
            if (filename.indexOf(domain + "/files/cache/") == 0) {
                // Cache URL: drop the domain and the "/files/" prefix
                filename = filename.substring(domain.length() + 7);
            } else if ((filename.length() >= domain.length())
			        && (filename.substring(0, domain.length()).equals(domain))) {
			    // Other URLs on the internal domain are flagged so that their query string is
			    // removed below.
			    isInternal = true;
            }

            // drop the fragment
			int fragment = filename.indexOf("#");
			if (fragment != -1) {
				filename = filename.substring(0, fragment);
			}

            if (isInternal) {
                // Don't remove for cache URLs, since they might use query strings for
                // different data.

                // last part is always GET parameters
                int getQuery = filename.indexOf("?");
                // Internal URLs lose everything from the first '?', e.g. D/index.html?x=1 becomes
                // D/index.html; in other URLs any '?' then becomes "__", as in h/api?id=3 becoming
                // h/api__id=3.
                if (getQuery != -1) {
                    filename = filename.substring(0, getQuery);
                }
            }

			// remaining '?' characters are replaced with "__"
			filename = filename.replaceAll("\\?", "__");

			// split long file names into 120-character directory parts
			String pathFilename = filename.substring(filename.lastIndexOf("/") + 1);
			// A filename with no '/' makes lastIndexOf return -1 and this substring throw; the
			// catch then returns the name as processed so far, with '?' already turned into "__".
			String pathDirectory = filename.substring(0, filename.lastIndexOf("/"));

			if (pathFilename.length() > 120) {
				// A '/' is appended after each run of 120 characters, so a 250-character name
				// becomes two 120-character directories and a 10-character file.
				filename = pathDirectory + "/" + pathFilename.replaceAll("(.{120})", "$1/");
			}
		} catch (Exception e) {
			Log.d("btdebug_getUrlFilename_exception", e.toString());
		}

		return filename;
	}

	@JavascriptInterface
	public boolean isDebug() {
		PackageManager pm = appContext.getPackageManager();

		try {
			PackageInfo pi = pm.getPackageInfo(appContext.getPackageName(), 0);
			// True when the installed package is marked debuggable; a failed package lookup counts
			// as not debuggable.
			return (pi.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Reads a cookie value for the given url.
	 */
	@JavascriptInterface
	public String getCookie(String url, String attr) {
		CookieManager mCookieManager = CookieManager.getInstance();

		String cookies = mCookieManager.getCookie(url);

		if (cookies != null) {
			// Splits the cookie string on ';' and each pair on its first '=', so values may
			// themselves contain '='.
			String[] cookiesSplit = cookies.split(";");

			for (String cookie : cookiesSplit) {
				String[] cookieSplit = cookie.split("=", 2);

				try {
					// Names are trimmed and URL-decoded before comparing, e.g. "a%20b=c%3Dd"
					// matches attr "a b" and returns "c=d"; pairs that fail to decode are skipped.
					if (cookieSplit.length == 2 && attr.equals(URLDecoder.decode(cookieSplit[0].trim(), "UTF-8"))) {
						return URLDecoder.decode(cookieSplit[1], "UTF-8");
					}
				} catch (Exception ex) {
					// Not written by setCookie, disregard
				}
			}
		}

		return null;
	}

	/**
	 * Sets a cookie for the given url.
	 */
	@JavascriptInterface
	public void setCookie(String url, String attr, String value) {
		CookieManager mCookieManager = CookieManager.getInstance();
		// Turns on cookie acceptance for the app's WebView cookie store before writing.
		mCookieManager.setAcceptCookie(true);

		try {
			// Name and value are URL-encoded so ';', '=' and spaces cannot split the cookie;
			// getCookie decodes them the same way.
			String encodedCookie = URLEncoder.encode(attr, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");

			// SameSite=None together with Secure lets the cookie be sent on cross-site https
			// requests.
			mCookieManager.setCookie(url, encodedCookie + "; SameSite=None; Secure");
		} catch (UnsupportedEncodingException ex) {
			// Disregard
		}
	}

	/**
	 * Hashes the input using SHA-512.
	 * @param input The input that we want the hash from
	 * @return Returns the SHA-512 hash of the input as a lowercase hex String.
	 */
	@JavascriptInterface
	public String sha512(String input) {
		StringBuilder sb = new StringBuilder();
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-512");
			md.update(input.getBytes("UTF-8"));
			byte[] digest = md.digest();
			for (int i = 0; i < digest.length; i++) {
				// Masks each byte to 0..255 and pads values under 16 with '0', so each byte gives
				// two hex digits and the result is 128 characters; e.g. byte 0x0a becomes "0a".
				int v = digest[i] & 0xff;
				if (v < 16) {
					sb.append('0');
				}
				sb.append(Integer.toString(v, 16));
			}
		} catch (NoSuchAlgorithmException e) {
			return null;
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		return sb.toString();
	}

	/**
	 * Obtain the configured API secret for the app.
	 * @return - CONST_FOR_SHA512 const with the application secret.
	 */
	@JavascriptInterface
	public String getAPISecret() {
		// Returns the class constant unchanged to any page script that calls it.
		return CONST_FOR_SHA512;
	}

	/**
	 * Retrieves the first Google account on the device whose name is an email address.
	 * @return Returns that account's email address, or null if there is none.
	 */
	@JavascriptInterface
	public String getMainGoogleAccountEmail() {
		AccountManager mMgr = AccountManager.get(appContext);
		Account[] googleAccounts = mMgr.getAccountsByType("com.google");
		Pattern emailRegex = Patterns.EMAIL_ADDRESS;
		// Returns the first account, in the order the account manager lists them, whose name
		// matches the platform email pattern; null if none does.
		for(Account acct : googleAccounts){
			if(emailRegex.matcher(acct.name).matches()){
				return acct.name;
			}
		}
		return null;
	}
}
