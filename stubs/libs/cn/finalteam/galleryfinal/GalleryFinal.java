// Stand-in for GalleryFinal of the cn.finalteam galleryfinal library (not served by any registry): keeps the
// configuration and opens PhotoSelectActivity, which hands the checked photos to the callback.
package cn.finalteam.galleryfinal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import cn.finalteam.galleryfinal.model.PhotoInfo;

public class GalleryFinal {

    public interface OnHanlderResultCallback {
        void onHanlderSuccess(int reqeustCode, List<PhotoInfo> resultList);

        void onHanlderFailure(int requestCode, String errorMsg);
    }

    static CoreConfig sCoreConfig;
    static FunctionConfig sFunctionConfig;
    static OnHanlderResultCallback sCallback;
    static int sRequestCode;

    public static void init(CoreConfig coreConfig) {
        sCoreConfig = coreConfig;
    }

    /** Opens the picker allowing up to config's maximum; a maximum below 1 answers onHanlderFailure at once. */
    public static void openGalleryMuti(int requestCode, FunctionConfig config, OnHanlderResultCallback callback) {
        if (config == null) {
            config = sCoreConfig.mFunctionConfig;
        }
        if (config.mMaxSize <= 0) {
            if (callback != null) {
                callback.onHanlderFailure(requestCode, "已达到最多可选数量");
            }
            return;
        }
        sRequestCode = requestCode;
        sFunctionConfig = config;
        sCallback = callback;
        Context context = sCoreConfig.mContext;
        Intent intent = new Intent(context, PhotoSelectActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        if (sCoreConfig.mNoAnimcation && context instanceof Activity) {
            ((Activity) context).overridePendingTransition(0, 0);
        }
    }
}
