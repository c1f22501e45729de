/*
 * Logout helper that delegates to CookieManger's static clear with the application context, so no
 * jar instance is needed.
 */
package com.valritro.yooo.utils;

import com.valritro.yooo.YoooApplication;
import com.valritro.yooo.common.cookieStore.CookieManger;

public class CookieUtil {

    /**
     * Forgets the session: the cookies CookieManger keeps in memory and on the device.
     */
    public static void clearAllCookies() {
        CookieManger.clear(YoooApplication.getInstance());
    }
}
