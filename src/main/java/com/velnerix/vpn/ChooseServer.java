/*
 * Shows the servers of the currently chosen service in a vertical list built from the cached
 * server data. The service's JSON array is read from the Services object, and each entry becomes a
 * ServerItem. The list goes to ServerListAdapter in mode 0, together with a ServerPickHost that is
 * given the selected service. The search view gets an ActionClickListener, and the list scrolls to
 * the position saved under server_pos.
 */
package com.velnerix.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnerix.ancvpn.R;

import androidx.appcompat.app.AppCompatActivity;

import app.vpn.ActionClickListener;
import util.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseServer extends AppCompatActivity {

    public static final int DEFAULT_VALUE = 0;
    public ArrayList serverList;
    public ServerListAdapter adapter;
    public TextView notFoundView;

    @Override
    public final void attachBaseContext(Context base) {
        // Wraps the base context in the locale chosen in AppConfig; a null base is passed to super
        // unchanged.
        super.attachBaseContext(base != null ? AppUtils.wrapWithLocale(base, AppConfig.getInstance(base).isLanguageFa()) : base);

    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_server);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(ChooseServer.this, RecyclerView.VERTICAL, false));

        SearchView filterRow = findViewById(R.id.filter_rows);
        notFoundView = findViewById(R.id.notfound);

        SharedPreferences prefs = AppConfig.getInstance(ChooseServer.this).configPrefs;
        // Falls back to the first row when no position has been saved.
        int savedPosition = prefs.getInt("server_pos", 0);

        filterRow.setOnQueryTextListener(new ActionClickListener(5, this));

        serverList = new ArrayList();
        JSONObject services;

        try {
            services =  AppConfig.getInstance(ChooseServer.this).getServerDataCache().getJSONObject("Services");
            // The V2ray service is stored under the P2P key; every other service name is used as
            // its own key.
            JSONArray servers = services.getJSONArray(AppConfig.getInstance(ChooseServer.this).getCurrentService().equals("V2ray") ? "P2P" : AppConfig.getInstance(ChooseServer.this).getCurrentService());


            // Cisco and Static IP entries give their endpoint in Address and all others in
            // ProfileUrl; that one field becomes the item's fourth argument.
            String property = "ProfileUrl";
            if (AppConfig.getInstance(ChooseServer.this).getCurrentService().equals("Cisco") || AppConfig.getInstance(ChooseServer.this).getCurrentService().equals("Static IP")) {
                property = "Address";
            }

            String selectedService = AppConfig.getInstance(ChooseServer.this).getCurrentService();

            for(int i = 0; i < servers.length(); ++i) {
                JSONObject jsonObject = servers.getJSONObject(i);

                // An entry without FingerPrint gets the literal value random.
                String fingerPrint = jsonObject.optString("FingerPrint" , "random");
                String cdn = jsonObject.optString("cdn" , "");
                // A missing cdn and a cdn stored as the text null both end up as an empty string.
                if (cdn.equals("null")) {
                    cdn = "";
                }
                // getString throws when ServerName, Flag or the chosen endpoint field is missing;
                // control then jumps to the empty catch, and no adapter is set on the list.
                serverList.add(new ServerItem(jsonObject.getString("ServerName"), jsonObject.getString("Flag"), cdn, jsonObject.getString(property), fingerPrint));

            }

            adapter = new ServerListAdapter(this, serverList, new ServerPickHost(this, selectedService), 0);
            recyclerView.setAdapter(adapter);

            recyclerView.scrollToPosition(savedPosition);

        } catch (JSONException e) {

        }


    }

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
        finish();
        // Plays the reverse slide, so the screen leaves toward the right.
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
    }
}
