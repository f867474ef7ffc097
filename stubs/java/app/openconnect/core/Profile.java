// Stand-in for the OpenConnect engine's VPN profile: a name and a preferences file that holds the server address and the profile's id.
package app.openconnect.core;

import android.content.SharedPreferences;

import java.util.UUID;

public final class Profile {
    public final SharedPreferences prefs;
    public final String name;
    public final UUID uuid;

    public Profile(SharedPreferences prefs, String name) {
        this.prefs = prefs;
        this.name = name;
        String id = prefs.getString("uuid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", id).commit();
        }
        this.uuid = UUID.fromString(id);
    }
}
