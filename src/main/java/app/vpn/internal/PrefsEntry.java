/*
 * Preference entry that pairs a key and its SharedPreferences with a fixed string value.
 */
package app.vpn.internal;

import android.content.SharedPreferences;

public final class PrefsEntry extends PrefsEntryBase {
    public final String value;

    public PrefsEntry(SharedPreferences prefs, String key, String value) {
        super(prefs, key);

        this.value = value;
    }
}
