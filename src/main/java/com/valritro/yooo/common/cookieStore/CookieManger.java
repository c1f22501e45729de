/*
 * Persistent OkHttp cookie jar. Every instance shares one static map and one preferences file, so
 * building a new one reloads the stored cookies and replaces the in-memory set. Responses add or
 * delete entries in both places under the class lock, while requests read only the map. The static
 * clear holds the same class lock and empties both without needing an instance.
 */
package com.valritro.yooo.common.cookieStore;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Cookie jar of the HTTP client, kept in SharedPreferences as well, so the session outlives a
 * restart. CookieUtil clears it.
 */
public class CookieManger implements CookieJar {

    private static final String PREFS_NAME = "cookies";
    /**
     * Keyed by domain|path|name, for example host.test|/|sid. A later cookie with the same three
     * parts replaces the earlier one.
     */
    private static final Map<String, Cookie> sCookies = new HashMap<>();
    private static SharedPreferences sPrefs;

    public CookieManger(Context context) {
        synchronized (CookieManger.class) {
            sPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            sCookies.clear();
            for (Map.Entry<String, ?> entry : sPrefs.getAll().entrySet()) {
                // Keys are domain|path|name, values the cookie's Set-Cookie form.
                String domain = entry.getKey().substring(0, entry.getKey().indexOf('|'));
                // Parsing against a URL built from the stored domain lets OkHttp accept the
                // cookie's domain attribute. An entry that fails to parse is left out of the map
                // but stays in the preferences.
                Cookie cookie = Cookie.parse(HttpUrl.parse("http://" + domain + "/"), (String) entry.getValue());
                if (cookie != null) {
                    sCookies.put(entry.getKey(), cookie);
                }
            }
        }
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        synchronized (CookieManger.class) {
            SharedPreferences.Editor editor = sPrefs.edit();
            for (Cookie cookie : cookies) {
                String key = cookie.domain() + "|" + cookie.path() + "|" + cookie.name();
                // An expiry at or before now is how a server deletes a cookie. OkHttp gives
                // cookies without an expiry a far-future expiresAt, so session cookies are stored
                // too.
                if (cookie.expiresAt() <= System.currentTimeMillis()) {
                    sCookies.remove(key);
                    editor.remove(key);
                } else {
                    sCookies.put(key, cookie);
                    editor.putString(key, cookie.toString());
                }
            }
            editor.apply();
        }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> result = new ArrayList<>();
        synchronized (CookieManger.class) {
            for (Cookie cookie : sCookies.values()) {
                if (cookie.expiresAt() > System.currentTimeMillis() && cookie.matches(url)) {
                    result.add(cookie);
                }
            }
        }
        return result;
    }

    /**
     * Removes every cookie, in memory and on the device.
     */
    public static synchronized void clear(Context context) {
        sCookies.clear();
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
