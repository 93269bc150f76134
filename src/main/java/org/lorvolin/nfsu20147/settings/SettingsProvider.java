/*
 * Exposes the app's nfsu2_game SharedPreferences to same-app callers through ContentProvider.call,
 * under a single lock. The "snapshot" method returns every stored value encoded by
 * Prefs.mapToBundle. The "commit" method decodes a batch of writes, removals and a clear flag and
 * applies them in one Editor commit. The row-based ContentProvider operations all throw.
 */
package org.lorvolin.nfsu20147.settings;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class SettingsProvider extends ContentProvider {
    public SharedPreferences preferences;
    public final Object preferenceLock = new Object();

    @Override
    public boolean onCreate() {
        if (getContext() == null) {
            throw new IllegalStateException("Missing settings context");
        }

        preferences = getContext()
                .getSharedPreferences("nfsu2_game", Context.MODE_PRIVATE);
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Serves only callers running under this app's own uid; any other uid gets a
        // SecurityException.
        if (Binder.getCallingUid() != Process.myUid()) {
            throw new SecurityException("Private app settings");
        }

        // Serializes snapshots and commits within this provider, so a snapshot never interleaves
        // with a commit's checking and editing.
        synchronized (preferenceLock) {
            final Bundle result = new Bundle();
            // Every result that is returned carries protocol 1, whichever method ran.
            result.putInt("protocol", 1);
            if ("snapshot".equals(method)) {
                result.putBundle("values", Prefs.mapToBundle(preferences.getAll()));
                return result;
            }
            if (!"commit".equals(method)) {
                throw new IllegalArgumentException("Unknown settings operation");
            }
            if (extras == null) {
                throw new IllegalArgumentException("Missing settings edit");
            }

            // All inputs are checked before the editor is created, so a malformed request throws
            // without changing any stored value. "writes" must be present even when empty, because
            // a missing Bundle makes bundleToMap throw.
            final LinkedHashMap<String, Object> writes =
                    Prefs.bundleToMap(extras.getBundle("writes"));
            final ArrayList<String> removals = extras.getStringArrayList("removals");
            if (removals == null) {
                throw new IllegalArgumentException("Missing settings removals");
            }
            for (String key : removals) {
                Prefs.checkKey(key);
            }
            // Must be an actual Boolean; a missing key gives null and is rejected rather than
            // treated as false.
            final Object clear = extras.get("clear");
            if (!(clear instanceof Boolean)) {
                throw new IllegalArgumentException("Invalid clear flag");
            }

            final SharedPreferences.Editor editor = preferences.edit();
            // SharedPreferences applies clear before the edit's other changes, and a put after a
            // remove of the same key replaces it in the pending edit, so writes win over both
            // removals and clear.
            if ((Boolean) clear) {
                editor.clear();
            }
            for (String key : removals) {
                editor.remove(key);
            }
            for (Map.Entry<String, Object> entry : writes.entrySet()) {
                final String key = entry.getKey();
                final Object value = entry.getValue();
                if (value instanceof String) {
                    editor.putString(key, (String) value);
                } else if (value instanceof Integer) {
                    editor.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    editor.putLong(key, (Long) value);
                } else if (value instanceof Float) {
                    editor.putFloat(key, (Float) value);
                } else if (value instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) value);
                } else if (value instanceof Set) {
                    editor.putStringSet(key, (Set) value);
                } else {
                    throw new IllegalArgumentException("Unsupported settings value");
                }
            }

            // Reports whether the synchronous commit reached storage; a false result is still
            // returned rather than thrown.
            result.putBoolean("saved", editor.commit());
            return result;
        }
    }

    @Override
    public Cursor query(
            Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder) {
        throw new UnsupportedOperationException("Use settings call");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Use settings call");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Use settings call");
    }

    @Override
    public int update(
            Uri uri,
            ContentValues values,
            String selection,
            String[] selectionArgs) {
        throw new UnsupportedOperationException("Use settings call");
    }
}
