/*
 * Reads the channel name from the manifest's application meta-data. A failed package lookup throws
 * NameNotFoundException to the caller.
 */
package com.valritro.yooo.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class AppUtils {

    /**
     * The UMENG_CHANNEL meta-data of the manifest.
     */
    public static String getAppChannel(Context context) throws PackageManager.NameNotFoundException {
        ApplicationInfo info = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        // Null when the key is absent.
        return info.metaData.getString("UMENG_CHANNEL");
    }
}
