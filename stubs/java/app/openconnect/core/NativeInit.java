// Stand-in for the OpenConnect engine's native init and profile store; it also holds the V2Ray stand-in's config.
package app.openconnect.core;

import android.content.Context;

import java.util.HashMap;

import dev.dev7.lib.v2ray.V2rayConfig;

public final class NativeInit {
    public static Context appContext;
    public static final HashMap<String, Profile> profiles = new HashMap<>();
    public static final V2rayConfig v2rayConfig = new V2rayConfig();

    public static void init(Context context) {
        appContext = context;
    }

    // "address" for index 0, then "address (1)", "address (2)"...
    public static String buildProfileName(int index, String address) {
        return index == 0 ? address : address + " (" + index + ")";
    }

    public static Profile findProfileByName(String name) {
        for (Profile profile : profiles.values()) {
            if (profile.name.equals(name)) {
                return profile;
            }
        }
        return null;
    }
}
