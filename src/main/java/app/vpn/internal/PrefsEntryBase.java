/*
 * Immutable base that holds the SharedPreferences instance and the key an entry belongs to;
 * subclasses add the value.
 */
package app.vpn.internal;

import android.content.SharedPreferences;

public abstract class PrefsEntryBase {
    public final SharedPreferences prefs;
    public final String key;

    public PrefsEntryBase(SharedPreferences prefs, String key) {
        this.prefs = prefs;
        this.key = key;
    }
}
