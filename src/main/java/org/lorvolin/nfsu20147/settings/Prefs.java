/*
 * Encodes SharedPreferences values into Bundles and back so they can pass through the settings
 * provider's call interface. Each value becomes a nested Bundle holding a type tag and a value,
 * with string sets carried as an ArrayList. mapToBundle applies this per key, and bundleToMap
 * reverses it, rejecting any entry whose tag and value type disagree. open returns a PrefsStore
 * built over the application context when one is available.
 */
package org.lorvolin.nfsu20147.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.lorvolin.nfsu20147.settings.internal.PrefsStore;

public final class Prefs {
    public static final Uri SETTINGS_URI =
            Uri.parse("content://com.nfsu2.androidevolved.settings");

    public static final Object CLIENT_LOCK = new Object();

    public static SharedPreferences open(Context context) {
        if (context == null) {
            throw new NullPointerException("context");
        }

        final Context application = context.getApplicationContext();
        return new PrefsStore(application != null ? application : context);
    }

    public static Bundle valueToBundle(Object value) {
        final Bundle encoded = new Bundle();
        // A null value matches no instanceof test and ends in the unsupported-type exception.
        if (value instanceof String) {
            encoded.putString("type", "string");
            encoded.putString("value", (String) value);
            return encoded;
        }
        if (value instanceof Integer) {
            encoded.putString("type", "int");
            encoded.putInt("value", (Integer) value);
            return encoded;
        }
        if (value instanceof Long) {
            encoded.putString("type", "long");
            encoded.putLong("value", (Long) value);
            return encoded;
        }
        if (value instanceof Float) {
            encoded.putString("type", "float");
            encoded.putFloat("value", (Float) value);
            return encoded;
        }
        if (value instanceof Boolean) {
            encoded.putString("type", "boolean");
            encoded.putBoolean("value", (Boolean) value);
            return encoded;
        }
        if (value instanceof Set) {
            // Every element must be a String; the list takes the set's iteration order.
            final ArrayList<String> items = new ArrayList<>();
            for (Object item : (Set<?>) value) {
                if (!(item instanceof String)) {
                    throw new IllegalArgumentException("Invalid string set");
                }
                items.add((String) item);
            }
            encoded.putString("type", "set");
            encoded.putStringArrayList("value", items);
            return encoded;
        }

        throw new IllegalArgumentException("Unsupported preference type");
    }

    public static LinkedHashMap<String, Object> bundleToMap(Bundle encoded) {
        if (encoded == null) {
            throw new IllegalArgumentException("Missing preference map");
        }

        // Keeps the order in which the Bundle's keySet yields its keys.
        final LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        for (String key : encoded.keySet()) {
            checkKey(key);
            Bundle item = encoded.getBundle(key);
            // Each key must map to a nested Bundle that contains "value"; a bare value at the top
            // level is rejected.
            if (item == null || !item.containsKey("value")) {
                throw new IllegalArgumentException("Missing preference value");
            }

            final String type = item.getString("type");
            final Object value = item.get("value");
            // The tag and the runtime type must agree: a "long" tag holding an Integer fails here,
            // then fails the set test below and throws Invalid preference type.
            final boolean validScalar =
                    ("string".equals(type) && value instanceof String)
                            || ("int".equals(type) && value instanceof Integer)
                            || ("long".equals(type) && value instanceof Long)
                            || ("float".equals(type) && value instanceof Float)
                            || ("boolean".equals(type) && value instanceof Boolean);
            if (validScalar) {
                values.put(key, value);
                continue;
            }
            if (!"set".equals(type) || !(value instanceof ArrayList)) {
                throw new IllegalArgumentException("Invalid preference type");
            }

            // Duplicate strings in the list collapse into one set element.
            final HashSet<String> strings = new HashSet<>();
            for (Object element : (ArrayList<?>) value) {
                if (!(element instanceof String)) {
                    throw new IllegalArgumentException("Invalid string set");
                }
                strings.add((String) element);
            }
            values.put(key, strings);
        }
        return values;
    }

    public static Bundle mapToBundle(Map<String, ?> values) {
        final Bundle encoded = new Bundle();
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            // Checks each key as it encodes, so a map with a null key throws instead of returning
            // a partial Bundle.
            checkKey(entry.getKey());
            encoded.putBundle(entry.getKey(), valueToBundle(entry.getValue()));
        }
        return encoded;
    }

    /**
     * Only null is rejected; an empty key passes.
     */
    public static void checkKey(String key) {
        if (key == null) {
            throw new NullPointerException("preference key");
        }
    }
}
