/*
 * Lists the servers of the currently selected service and scrolls to the saved row. onCreate reads
 * that service's profile array from the servers config and turns each profile into a ServerItem.
 * It then hands the list to a ServerAdapter together with a click handler built for the selected
 * service. The back button slides the screen out, and attachBaseContext applies the stored
 * language.
 */
package com.velnerix.ancvpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.json.JSONObject;

public class ChooseServer extends base.BaseActivity {

    public static final int defaultPosition = 0;
    public TextView notFoundView;
    public ServerAdapter serverAdapter;
    public ArrayList servers;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_server);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(1));

        SearchView searchView = findViewById(R.id.filter_rows);
        notFoundView = findViewById(R.id.notfound);

        SharedPreferences sharedPref = AppConfig.getInstance(this).persistentPrefs;
        // The row saved under "server_pos" in persistent prefs, or 0 when none was stored.
        int rowPosition = sharedPref.getInt("server_pos", defaultPosition);

        searchView.setOnQueryTextListener(new listeners.IndexedListener(5, this));

        servers = new ArrayList<>();
        org.json.JSONArray profiles= new org.json.JSONArray();
        try {
            // The V2ray service keeps its servers under the "P2P" key, so "V2ray" reads
            // Services.P2P while "Cisco" reads Services.Cisco. If the array is missing, onCreate
            // returns with no adapter and the list stays empty.
            profiles = AppConfig.getInstance(this).getServersConfig().getJSONObject("Services").
                    getJSONArray(AppConfig.getInstance(this).getCurrentService().equals("V2ray")?"P2P":AppConfig.getInstance(this).getCurrentService());
        } catch (org.json.JSONException e) {
            return;
        }
        final String selectedService=AppConfig.getInstance(this).getCurrentService();
        // Cisco profiles give the host under "Address", while every other service stores it under
        // "ProfileUrl".
        final String serverKey = AppConfig.getInstance(this).getCurrentService().equals("Cisco")?"Address":"ProfileUrl";
        // A single profile missing ServerName, Flag or the server key throws and skips the rest of
        // this block, so no adapter is set even for profiles already read.
        try{
            for (int i=0;i<profiles.length();i++){
                JSONObject profile = profiles.getJSONObject(i);
                String fingerprint = profile.optString("FingerPrint","random");
                String cdnServer =  profile.optString("cdn","");
                // A literal "null" string is treated the same as a missing cdn entry: an empty
                // string.
                if (cdnServer.equals("null")) cdnServer = "";
                servers.add(new ServerItem(
                        profile.getString("ServerName"),
                        profile.getString("Flag"),
                        cdnServer,
                        profile.getString(serverKey),
                        fingerprint
                ));
            }

            serverAdapter = new ServerAdapter(
                    this,
                    servers,
                    new androidx.appcompat.widget.a0_2(
                            this,
                            selectedService,
                            13
                    )
            );
            recyclerView.setAdapter(serverAdapter);
            recyclerView.e0(rowPosition);
        }catch (org.json.JSONException e){

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
    }

    @Override
    public void attachBaseContext(Context newBase) {
        if (newBase!=null)
            newBase = helpers.ContextHelper.wrapLocale(newBase,
                    AppConfig.getInstance(newBase).isLanguageFa());
        super.attachBaseContext(newBase);
    }
}
