// Stand-in for the OpenVPN engine's profile manager: keeps the profiles by id and stores each in the app's files.
package s3;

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

import q3.VpnProfile;

public final class VpnManager {
    public static VpnManager b;
    public final HashMap<String, VpnProfile> a = new HashMap<>();

    // Loads the stored profiles the first time.
    public static void a(Context context) {
        if (b != null) {
            return;
        }
        b = new VpnManager();
        for (String id : context.getSharedPreferences("VPNList", 0).getStringSet("vpnlist", new HashSet<>())) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(context.getFilesDir(), id + ".vp")))) {
                b.a.put(id, (VpnProfile) in.readObject());
            } catch (IOException | ClassNotFoundException e) {
                Log.d("VpnManager", "profile " + id + " unreadable: " + e);
            }
        }
    }

    // Stores the list of profile ids.
    public void i(Context context) {
        context.getSharedPreferences("VPNList", 0).edit().putStringSet("vpnlist", new HashSet<>(a.keySet())).apply();
    }

    public static void h(Context context, VpnProfile profile) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), profile.o0 + ".vp")))) {
            out.writeObject(profile);
        } catch (IOException e) {
            Log.d("VpnManager", "profile not saved: " + e);
        }
    }

    public VpnProfile d(String name) {
        for (VpnProfile profile : a.values()) {
            if (name.equals(profile.f_3)) {
                return profile;
            }
        }
        return null;
    }
}
