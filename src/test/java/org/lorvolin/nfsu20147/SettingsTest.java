package org.lorvolin.nfsu20147;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.nfsu2.androidevolved.LauncherActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorvolin.nfsu20147.settings.NativeSettings;
import org.lorvolin.nfsu20147.settings.Prefs;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application application;
    private SharedPreferences store;

    @Before
    public void resetAddOn() {
        new EntryTest().resetAddOn();
        application = RuntimeEnvironment.getApplication();
        store = application.getSharedPreferences("nfsu2_game", Context.MODE_PRIVATE);
    }

    @Test
    public void settingsReachTheProviderAndReadBack() {
        final SharedPreferences prefs = Prefs.open(application);
        assertTrue(prefs.edit()
                .putString("resolution", "100")
                .putStringSet("cars", Set.of("a", "b"))
                .putInt("laps", 3)
                .putLong("best", 61000L)
                .putFloat("volume", 0.5f)
                .putBoolean("music", true)
                .commit());
        assertEquals("100", store.getString("resolution", null));
        assertEquals(Set.of("a", "b"), store.getStringSet("cars", null));
        assertEquals(Set.of("a", "b"), prefs.getStringSet("cars", null));
        assertEquals(3, prefs.getInt("laps", 0));
        assertEquals(61000L, prefs.getLong("best", 0L));
        assertEquals(0.5f, prefs.getFloat("volume", 0f), 0f);
        assertTrue(prefs.getBoolean("music", false));
        assertEquals("75", prefs.getString("missing", "75"));

        prefs.edit().remove("laps").apply();
        assertFalse(store.contains("laps"));
        assertFalse(prefs.contains("laps"));

        // A clear drops the old values but keeps the writes of the same edit.
        prefs.edit().clear().putString("resolution", "50").commit();
        assertEquals(Map.of("resolution", "50"), prefs.getAll());
    }

    @Test
    public void providerRefusesMalformedAndForeignCalls() {
        store.edit().putString("resolution", "100").commit();
        final ContentResolver resolver = application.getContentResolver();

        final Bundle noClear = new Bundle();
        noClear.putBundle("writes", Prefs.mapToBundle(Map.of("resolution", "50")));
        noClear.putStringArrayList("removals", new ArrayList<>());
        assertThrows(IllegalArgumentException.class,
                () -> resolver.call(Prefs.SETTINGS_URI, "commit", null, noClear));

        final Bundle mistyped = new Bundle(noClear);
        mistyped.putBoolean("clear", true);
        final Bundle laps = Prefs.valueToBundle(3L);
        laps.putString("type", "int");
        mistyped.getBundle("writes").putBundle("laps", laps);
        assertThrows(IllegalArgumentException.class,
                () -> resolver.call(Prefs.SETTINGS_URI, "commit", null, mistyped));
        assertEquals(Map.of("resolution", "100"), store.getAll());

        assertThrows(IllegalArgumentException.class,
                () -> resolver.call(Prefs.SETTINGS_URI, "commit", null, null));
        assertThrows(IllegalArgumentException.class,
                () -> resolver.call(Prefs.SETTINGS_URI, "drop", null, null));
        assertThrows(UnsupportedOperationException.class,
                () -> resolver.query(Prefs.SETTINGS_URI, null, null, null, null));
        assertThrows(UnsupportedOperationException.class,
                () -> resolver.delete(Prefs.SETTINGS_URI, null, null));

        ShadowBinder.setCallingUid(android.os.Process.myUid() + 1);
        assertThrows(SecurityException.class, () -> Prefs.open(application).getAll());
    }

    @Test
    public void unknownResolutionReachesNativeCodeAsDefault() throws Exception {
        final LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Prefs.open(activity).edit().putString("resolution", "1080").commit();
        NativeSettings.ensure(activity);
        assertEquals("75", EntryTest.nativeResolution(activity));
    }

    @Test
    public void failingInitializeNotifiesOncePerProcess() {
        final LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertTrue(new File(activity.getFilesDir(), "resolution").mkdirs());
        NativeSettings.ensure(activity);
        NativeSettings.ensure(activity);
        EntryTest.runTasks();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void pickingAResolutionStoresIt() {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        EntryTest.runTasks();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals("720", store.getString("resolution", null));
    }
}
