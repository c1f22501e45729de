// Stand-in for PushAgent of the Umeng push SDK (the served versions lack setDebugMode): no push service exists here.
package com.umeng.message;

import android.content.Context;

public class PushAgent {
    private static final PushAgent INSTANCE = new PushAgent();

    public static PushAgent getInstance(Context context) {
        return INSTANCE;
    }

    public void setDebugMode(boolean debugMode) {
        // nothing to log: no push service runs here
    }
}
