/*
 * Tracks the game's launcher activity through process-wide lifecycle callbacks and schedules
 * update-related tasks on the main thread when it resumes. A resume records the activity in
 * currentActivity and posts delayed tasks through show. A pause, stop or destroy clears that
 * record, so a paused game activity fails canPresent. acceptUpdate posts a response for
 * presentation, and deliverPendingUpdate hands a parked pendingResponse to UpdatePresenter at most
 * once. isNewer compares dotted numeric versions that parseVersion reads.
 */
package org.lorvolin.nfsu20147;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;

import org.lorvolin.nfsu20147.internal.PresentTask;
import org.lorvolin.nfsu20147.internal.DelayedCheck;
import org.lorvolin.nfsu20147.internal.ShowPrompt;
import org.lorvolin.nfsu20147.internal.UpdatePresenter;
import org.json.JSONObject;

public final class Entry extends Application implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "AV-NFSU20147";

    private static final String GAME_ACTIVITY =
            "com.nfsu2.androidevolved.LauncherActivity";

    /**
     * Nothing in this add-on writes this field; isReady only reads it.
     */
    public static volatile boolean ready;

    /**
     * Held weakly so tracking does not keep the activity alive; the field is replaced rather than
     * cleared, and get() yields null when nothing is tracked.
     */
    public static WeakReference<Activity> currentActivity =
            new WeakReference<>(null);

    public static JSONObject pendingResponse;
    public static boolean delivered;

    /**
     * Latches on the first show call, so ShowPrompt is posted once per process while the other two
     * tasks are posted on every resume.
     */
    public static boolean delayScheduled;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
    }

    public static boolean isReady() {
        return ready;
    }

    /**
     * Uses reference identity with the tracked activity, so another instance of the same class, or
     * one that is finishing or destroyed, is refused.
     */
    public static boolean canPresent(Activity activity) {
        boolean gameActivity = activity != null
                && GAME_ACTIVITY.equals(activity.getClass().getName());

        return gameActivity
                && currentActivity.get() == activity
                && !activity.isFinishing()
                && !activity.isDestroyed();
    }

    public static void show(Activity activity) {
        if (activity == null || !GAME_ACTIVITY.equals(activity.getClass().getName())) {
            return;
        }

        currentActivity = new WeakReference<>(activity);
        final Handler handler = new Handler(Looper.getMainLooper());
        // With equal delays the tasks run in posting order: DelayedCheck first, then ShowPrompt
        // when it was posted, then PresentTask.
        handler.postDelayed(new DelayedCheck(), 700L);

        if (!delayScheduled) {
            delayScheduled = true;
            handler.postDelayed(new ShowPrompt(activity), 700L);
        }

        handler.postDelayed(new PresentTask(activity, 1), 700L);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity != null && GAME_ACTIVITY.equals(activity.getClass().getName())) {
            show(activity);
        }
    }

    public static void acceptUpdate(Context context, JSONObject response) {
        if (response == null) {
            return;
        }

        new Handler(Looper.getMainLooper()).post(new PresentTask(response, 0));
    }

    public static void deliverPendingUpdate() {
        Activity activity = currentActivity.get();
        if (pendingResponse == null || delivered || !canPresent(activity)) {
            return;
        }

        JSONObject response = pendingResponse;
        // Taken out of the field before presenting; the catch puts it back so a later call can
        // retry.
        pendingResponse = null;

        try {
            UpdatePresenter.presentReady(activity, response);
            delivered = true;
            Log.i(TAG, "update response delivered");
        } catch (RuntimeException error) {
            pendingResponse = response;
            Log.w(TAG, "Update presentation deferred", error);
        }
    }

    /** Returns true when candidate is a higher dotted numeric version than installed. */
    public static boolean isNewer(String installed, String candidate) {
        final long[] left = parseVersion(installed);
        final long[] right = parseVersion(candidate);
        if (left == null || right == null) {
            return false;
        }

        // Missing trailing parts count as zero: installed 1.2 against candidate 1.2.1 compares 0
        // with 1 at index 2 and returns true, while 1.2 against 1.2.0 finds no difference and
        // returns false.
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            final long currentPart = i < left.length ? left[i] : 0L;
            final long candidatePart = i < right.length ? right[i] : 0L;
            if (currentPart != candidatePart) {
                return candidatePart > currentPart;
            }
        }

        return false;
    }

    /** Parses a dotted numeric version, or returns null when it is malformed. */
    public static long[] parseVersion(String value) {
        if (value == null || value.length() > 256) {
            return null;
        }

        final String trimmed = value.trim();
        if (trimmed.length() == 0) {
            return null;
        }

        // A limit of -1 keeps trailing empty parts, so "1.2." yields an empty last part that is
        // rejected below.
        final String[] parts = trimmed.split("\\.", -1);
        if (parts.length > 32) {
            return null;
        }

        final long[] result = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            final String part = parts[i];
            // Eighteen digits stay below Long.MAX_VALUE (999999999999999999 fits), so the
            // accumulation cannot overflow.
            if (part.length() == 0 || part.length() > 18) {
                return null;
            }

            long number = 0L;
            for (int index = 0; index < part.length(); index++) {
                final char symbol = part.charAt(index);
                // Only ASCII digits pass; a sign or a space inside a part makes the result null,
                // while leading zeros are accepted, so "01" parses as 1.
                if (symbol < '0' || symbol > '9') {
                    return null;
                }
                number = number * 10L + symbol - '0';
            }

            result[i] = number;
        }

        return result;
    }

    public static void clearActivity(Activity activity) {
        // Compares before clearing so a late callback from an old instance leaves a newer tracked
        // activity in place.
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<>(null);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle state) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        clearActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        clearActivity(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        clearActivity(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }
}
