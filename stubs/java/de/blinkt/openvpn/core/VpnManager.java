// Stand-in for the OpenVPN engine's profile manager: keeps the profiles by id and stores each in the app's files.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public final class VpnManager {
    public static VpnManager instance;
    public final HashMap<String, VpnProfile> profiles = new HashMap<>();

    // Loads the stored profiles the first time.
    public static void load(Context context) {
        if (instance != null) {
            return;
        }
        instance = new VpnManager();
        for (String id : context.getSharedPreferences("VPNList", Context.MODE_PRIVATE).getStringSet("vpnlist", new HashSet<>())) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(context.getFilesDir(), id + ".vp")))) {
                instance.profiles.put(id, (VpnProfile) in.readObject());
            } catch (IOException | ClassNotFoundException e) {
                Log.d("VpnManager", "profile " + id + " unreadable: " + e);
            }
        }
    }

    // Stores the list of profile ids.
    public void saveList(Context context) {
        context.getSharedPreferences("VPNList", Context.MODE_PRIVATE).edit().putStringSet("vpnlist", new HashSet<>(profiles.keySet())).apply();
    }

    public static void save(Context context, VpnProfile profile) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), profile.uuid + ".vp")))) {
            out.writeObject(profile);
        } catch (IOException e) {
            Log.d("VpnManager", "profile not saved: " + e);
        }
    }

    public VpnProfile findByName(String name) {
        for (VpnProfile profile : profiles.values()) {
            if (name.equals(profile.name)) {
                return profile;
            }
        }
        return null;
    }
}
