/*
 * Loads the native settings library and initializes it with the app's files directory and a
 * checked resolution preference. When initialization fails, it posts a FallbackNotifier on the
 * main thread, once per process.
 */
package org.lorvolin.nfsu20147.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.lorvolin.nfsu20147.settings.internal.FallbackNotifier;

public final class NativeSettings {
    public static native boolean initialize(String directory, String resolution);

    public static native int status();

    private static final String TAG = "AV-NFSU2-Settings";

    public static boolean fallbackPosted;

    public static void ensure(Activity activity) {
        boolean initialized = false;
        // Stays -1 when an exception stops initialize from returning; otherwise it holds status()
        // after a false result.
        int diagnostic = -1;

        try {
            System.loadLibrary("av_nfsu2_settings");

            final SharedPreferences preferences =
                    Prefs.open(activity);
            String resolution =
                    preferences.getString("resolution", "75");
            if (!"100".equals(resolution)
                    && !"75".equals(resolution)
                    && !"50".equals(resolution)
                    && !"720".equals(resolution)) {
                // Any stored value outside the four accepted strings, such as "90", is replaced by
                // the default "75" before it reaches native code.
                resolution = "75";
            }

            initialized = initialize(
                    activity.getFilesDir().getAbsolutePath(),
                    resolution);
            if (!initialized) {
                diagnostic = status();
            }
        } catch (RuntimeException | LinkageError error) {
            Log.w(TAG, "Native settings initialization failed: " + error.getClass().getSimpleName());
        }

        if (initialized) {
            Log.i(TAG, "Native settings persistence ready");
            return;
        }

        Log.w(TAG, "Native settings persistence unavailable: " + diagnostic);
        // The flag latches for the process, so repeated failures log each time but notify only
        // once.
        if (!fallbackPosted) {
            fallbackPosted = true;
            new Handler(Looper.getMainLooper()).post(new FallbackNotifier(activity));
        }
    }

}
