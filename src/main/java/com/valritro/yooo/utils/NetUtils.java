/*
 * Connectivity check through the application's ConnectivityManager. It is true only when an active
 * network exists and reports connected; no active network gives false.
 */
package com.valritro.yooo.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valritro.yooo.YoooApplication;

public class NetUtils {

    public static boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) YoooApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
