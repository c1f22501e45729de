/*
 * Shows a short toast on the main thread. It runs at once when already there and is otherwise
 * posted through a main-looper handler.
 */
package com.valritro.yooo.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.valritro.yooo.YoooApplication;

/**
 * Short toasts with the application context. Callable from any thread; a null message shows nothing.
 */
public class T {

    /**
     * Bound to the main looper, so it can be created and used from any thread.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    public static void show(final String msg) {
        if (msg == null) {
            return;
        }
        Runnable toast = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(YoooApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            toast.run();
        } else {
            sHandler.post(toast);
        }
    }
}
