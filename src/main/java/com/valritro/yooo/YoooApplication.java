/*
 * Application subclass that stores itself in a static field, so getInstance can hand out the
 * application object, and then starts ShareSDK, Umeng analytics and the Bugly crash reporter.
 * logPrint writes a debug line and the install channel, and prints the stack trace if the package
 * lookup fails.
 */
package com.valritro.yooo;

import android.app.Application;
import android.content.pm.PackageManager;
import android.util.Log;

import cn.sharesdk.framework.ShareSDK;

import com.valritro.yooo.utils.AppUtils;
import com.valritro.yooo.utils.L;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;

public class YoooApplication extends Application {

    private static YoooApplication sApplication;

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line has run.
        sApplication = this;
        ShareSDK.initSDK(this);
        initUmeng();
        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false);
    }

    public static YoooApplication getInstance() {
        return sApplication;
    }

    private void initUmeng() {
        // Umeng debug logging follows the build flag, which is false in this build.
        MobclickAgent.setDebugMode(BuildConfig.DEBUG);
        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
    }


    public void logPrint() {
        boolean isDebug = true;
        Log.d("way", "debug Mode: " + isDebug);
        try {
            L.d("channel : " + AppUtils.getAppChannel(this));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
