// Stand-in for PlatformDb of mob's ShareSDK (not served by any registry): a platform's sign-in record in
// SharedPreferences; the user id is a random UUID made on the first sign-in and reused, the token is new each time.
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PlatformDb {
    private final SharedPreferences mPrefs;
    private final String mName;

    PlatformDb(Context context, String name) {
        mPrefs = context.getSharedPreferences("sharesdk_platforms", Context.MODE_PRIVATE);
        mName = name;
    }

    public String getUserId() {
        return mPrefs.getString(mName + ".id", null);
    }

    public String getToken() {
        return mPrefs.getString(mName + ".token", null);
    }

    void signIn() {
        SharedPreferences.Editor editor = mPrefs.edit();
        if (getUserId() == null) {
            editor.putString(mName + ".id", UUID.randomUUID().toString());
        }
        // The token is a fresh random UUID in this stub, not an access token issued by the
        // platform as in ShareSDK.
        editor.putString(mName + ".token", UUID.randomUUID().toString()).commit();
    }
}
