// Stand-in for Platform of mob's ShareSDK (not served by any registry): a named platform whose sign-in
// (authorize/showUser) answers onComplete on the main thread with an id kept for it on this device.
package cn.sharesdk.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class Platform {
    public static final int ACTION_AUTHORIZING = 1;
    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;

    private final String mName;
    private final PlatformDb mDb;
    private PlatformActionListener mListener;

    Platform(Context context, String name) {
        mName = name;
        mDb = new PlatformDb(context, name);
    }

    public String getName() {
        return mName;
    }

    public PlatformDb getDb() {
        return mDb;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        mListener = listener;
    }

    public void authorize() {
        signIn(ACTION_AUTHORIZING);
    }

    /**
     * The account argument is ignored in this stub, unlike ShareSDK, where showUser fetches the
     * details of the named user (null meaning the signed-in one) from the platform.
     */
    public void showUser(String account) {
        signIn(ACTION_USER_INFOR);
    }

    /**
     * Sign-in never reaches the platform in this stub and always ends in onComplete with a locally
     * made id, unlike ShareSDK, where authorization goes through the platform and can also end in
     * onError or onCancel.
     */
    private void signIn(final int action) {
        mDb.signIn();
        final HashMap<String, Object> res = new HashMap<>();
        res.put("id", mDb.getUserId());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onComplete(Platform.this, action, res);
                }
            }
        });
    }
}
