/*
 * Test-source android.os.Build exposing only VERSION.SDK_INT. parseInt keeps the field
 * non-constant, so it is read at run time.
 */
package android.os;

/**
 * Seen only by the JVM's own class loader, never by Robolectric's sandbox: RxJava asks that loader
 * for Build.VERSION.SDK_INT, and the SDK jar's class fails there in native code.
 */
public class Build {
    public static class VERSION {
        public static final int SDK_INT = Integer.parseInt("35");
    }
}
