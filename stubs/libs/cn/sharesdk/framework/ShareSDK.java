// Stand-in for ShareSDK of mob's ShareSDK (not served by any registry): no share service exists here; it keeps the
// application context for the platforms' on-device sign-in records.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
    private static Context sContext;

    public static void initSDK(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Platform getPlatform(String name) {
        return new Platform(sContext, name);
    }
}
