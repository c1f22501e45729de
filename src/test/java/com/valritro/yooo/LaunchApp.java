/*
 * Runs the app once under Robolectric against a local YoooServer, as a manual launcher rather than
 * a check. The server's URLs go into the yooo.server and yooo.upload system properties before any
 * activity is built. The activity comes from the activity property, or from the launcher intent
 * when that property is absent. Its visible texts are printed as an indented tree, and its decor
 * view is drawn into a PNG under target/screenshots. The server is stopped last.
 */
package com.valritro.yooo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valritro.yooo.server.YoooServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a user would: the replacement server on 127.0.0.1, the app pointed at it, and
 * the manifest's launcher activity (or -Dactivity=...) under Robolectric; prints the texts on
 * screen and saves target/screenshots/launch.png. Not a test (surefire's default includes skip
 * it): run with `mvn -q test -Dtest=LaunchApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        // Port 0 lets the server take any free port, so its URLs are only known after start and
        // must be passed on at run time.
        YoooServer server = YoooServer.start(0);
        // Set before buildActivity, so that code reading these properties while the activity
        // starts sees the local server.
        System.setProperty("yooo.server", server.url());
        System.setProperty("yooo.upload", server.uploadHost());
        Context app = RuntimeEnvironment.getApplication();
        String name = System.getProperty("activity");
        // A name starting with a dot is relative to the package: ".activity.HomeActivity" becomes
        // com.valritro.yooo.activity.HomeActivity. Without the property, the component of the
        // manifest's launcher intent names the class.
        Intent intent = name != null
                ? new Intent().setClassName(app, name.startsWith(".") ? app.getPackageName() + name : name)
                : app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() drives the activity through create, start, resume and visible, so its views are
        // laid out and sized before they are dumped and drawn.
        Activity a = Robolectric.buildActivity(cls, intent).setup().get();
        System.out.println("== " + cls.getName() + " (server " + server.url() + ")");
        dump(a.getWindow().getDecorView(), "");
        View root = a.getWindow().getDecorView();
        // Sized to the laid-out decor view; createBitmap throws if either size is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshots", "launch.png");
        // mkdirs creates target/screenshots relative to the working directory when it is missing.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
        server.stop();
    }

    /**
     * Walks depth first and drops a whole subtree as soon as a view is not VISIBLE. Any TextView
     * subclass with non-empty text is printed, indented two spaces per level.
     */
    private static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                dump(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }
}
