/*
 * Base for settings objects that read string values from a process-wide PrefsEntry cache, falling
 * back to SharedPreferences. It can also receive an Integer result from another thread. putValue
 * writes only the cache and never the stored preferences. Subclasses supply attach.
 */
package app.vpn.internal;

import android.content.SharedPreferences;

import com.velnerix.vpn.MainActivity;

import java.util.HashMap;

public abstract class SettingsBase {
    // Shared by all instances; values put here take precedence over the stored preferences
    public static final HashMap cache = new HashMap();
    public boolean ready;
    public Object result;
    public final SharedPreferences prefs;

    public SettingsBase(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * Stores the result and wakes waiting threads only when ready is true; otherwise the value is
     * dropped.
     */
    public final void deliver(Integer result) {
        synchronized (this) {
            if (ready) {
                this.result = result;
                notifyAll();
            }
        }
    }

    /**
     * A missing key gives null from the map, and the resulting NullPointerException falls back to
     * prefs with an empty-string default.
     */
    public final String getValue(String key) {
        try {
            return ((PrefsEntry) cache.get(key)).value;
        } catch (ClassCastException | NullPointerException ex) {
            return this.prefs.getString(key, "");
        }
    }

    public final void putValue(String key, String value) {
        cache.put(key, new PrefsEntry(prefs, key, value));
    }

    public abstract void attach(MainActivity activity);
}
