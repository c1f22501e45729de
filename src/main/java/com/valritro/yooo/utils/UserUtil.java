/*
 * Stores the user id in the private "user" preferences file, fetched through the application on
 * each call.
 */
package com.valritro.yooo.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.valritro.yooo.YoooApplication;
import com.valritro.yooo.bean.Constant;

/**
 * The signed-in user's id, kept on the device. Set after login/register, cleared on logout.
 */
public class UserUtil {

    private static SharedPreferences prefs() {
        return YoooApplication.getInstance().getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    /**
     * -1 when nobody is signed in.
     */
    public static int getUserId() {
        return prefs().getInt(Constant.KEY_USER_ID, -1);
    }

    public static void setUserId(int userId) {
        // apply writes in the background, but the new value reads back at once.
        prefs().edit().putInt(Constant.KEY_USER_ID, userId).apply();
    }

    public static void clear() {
        // Wipes the whole user file rather than removing only the id key.
        prefs().edit().clear().apply();
    }
}
