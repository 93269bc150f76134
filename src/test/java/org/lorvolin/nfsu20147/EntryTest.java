package org.lorvolin.nfsu20147;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.nfsu2.androidevolved.LauncherActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorvolin.nfsu20147.settings.NativeSettings;
import org.lorvolin.nfsu20147.settings.Prefs;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EntryTest {
    @Before
    public void resetAddOn() {
        Entry.currentActivity = new WeakReference<>(null);
        Entry.pendingResponse = null;
        Entry.delivered = false;
        Entry.delayScheduled = false;
        NativeSettings.fallbackPosted = false;
    }

    static void runTasks() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    }

    static String nativeResolution(Activity activity) throws Exception {
        return new String(Files.readAllBytes(new File(activity.getFilesDir(), "resolution").toPath()));
    }

    private static JSONObject update(String version) throws Exception {
        return new JSONObject().put("version", version).put("url", "https://example.org/game.apk");
    }

    @Test
    public void launchTracksGameActivityAndRunsItsTasks() throws Exception {
        ShadowLog.stream = System.out;
        assertTrue(RuntimeEnvironment.getApplication() instanceof Entry);
        Prefs.open(RuntimeEnvironment.getApplication()).edit().putString("resolution", "50").commit();

        final LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertSame(activity, Entry.currentActivity.get());
        runTasks();

        assertEquals("50", nativeResolution(activity));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void lifecycleClearsTrackingAndResumeRepeatsOnlyTheCheck() throws Exception {
        final Entry entry = (Entry) RuntimeEnvironment.getApplication();
        final ActivityController<LauncherActivity> controller =
                Robolectric.buildActivity(LauncherActivity.class).setup();
        final LauncherActivity activity = controller.get();
        runTasks();
        final AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();

        controller.pause();
        assertNull(Entry.currentActivity.get());
        Prefs.open(activity).edit().putString("resolution", "720").commit();
        controller.resume();
        runTasks();
        assertEquals("720", nativeResolution(activity));
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());

        entry.onActivityStopped(activity);
        assertNull(Entry.currentActivity.get());
        Entry.show(activity);
        entry.onActivityDestroyed(activity);
        assertNull(Entry.currentActivity.get());

        // An older instance's callbacks and any other activity leave the tracked one alone.
        final LauncherActivity newer = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        entry.onActivityPaused(activity);
        Robolectric.buildActivity(Activity.class).setup();
        assertSame(newer, Entry.currentActivity.get());
    }

    @Test
    public void updateIsShownOnceOnTheGameActivity() throws Exception {
        final LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        runTasks();

        Entry.acceptUpdate(activity, null);
        assertNull(Entry.pendingResponse);

        Entry.acceptUpdate(activity, update("1.1"));
        runTasks();
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("1.1"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/game.apk", opened.getDataString());

        Entry.acceptUpdate(activity, update("2.0"));
        runTasks();
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void olderUpdateShowsNothing() throws Exception {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        runTasks();
        final AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();

        Entry.acceptUpdate(RuntimeEnvironment.getApplication(), update("1.0"));
        runTasks();
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(Entry.delivered);
    }

    @Test
    public void updateWaitsForTheGameActivity() throws Exception {
        Entry.acceptUpdate(RuntimeEnvironment.getApplication(), update("1.0.1"));
        runTasks();
        assertNotNull(Entry.pendingResponse);
        assertFalse(Entry.delivered);

        Robolectric.buildActivity(LauncherActivity.class).setup();
        runTasks();
        assertNull(Entry.pendingResponse);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("1.0.1"));
    }

    @Test
    public void versionRules() {
        assertTrue(Entry.isNewer("1.9", "1.10"));
        assertFalse(Entry.isNewer("1.10", "1.9"));
        assertFalse(Entry.isNewer("1.2", "1.2.0"));
        assertTrue(Entry.isNewer("1.2", "1.2.1"));
        assertFalse(Entry.isNewer("1.0", "2.x"));

        assertArrayEquals(new long[] {1, 2}, Entry.parseVersion(" 1.2 "));
        assertNull(Entry.parseVersion("1000000000000000000"));
        assertNull(Entry.parseVersion("1.2."));
        assertNull(Entry.parseVersion("1.+2"));
        assertNull(Entry.parseVersion("   "));
        assertNull(Entry.parseVersion("1" + ".0".repeat(32)));
        assertNull(Entry.parseVersion(" ".repeat(255) + "1.0"));
    }
}
