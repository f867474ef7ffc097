/*
 * Lists each available service with the number of servers it has and the distinct flags among
 * them. Service names come from AppConfig and their server arrays from the cached Services object.
 * Each row is a ServiceInfo holding a map with count and flags keys. The rows go to
 * ServerListAdapter in mode 1, with an ActionClickListener handling taps.
 */
package com.velnerix.vpn;

import android.content.Context;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnerix.ancvpn.R;

import androidx.appcompat.app.AppCompatActivity;

import app.vpn.ActionClickListener;
import util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseService extends AppCompatActivity {

    public static final int DEFAULT_VALUE = 0;

    public JSONObject jsonObject;

    @Override
    public final void attachBaseContext(Context base) {
        super.attachBaseContext(base != null ? AppUtils.wrapWithLocale(base, AppConfig.getInstance(base).isLanguageFa()) : base);

    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_service);


        // Read once into a field; every count below comes from this one snapshot.
        jsonObject = AppConfig.getInstance(ChooseService.this).getServerDataCache();

        RecyclerView recyclerView = findViewById(R.id.serviceRecycleView);
        recyclerView.setLayoutManager(new LinearLayoutManager(ChooseService.this, RecyclerView.VERTICAL, false));


        ArrayList serviceKeys =  AppConfig.getInstance(ChooseService.this).getAvailableServices();

        ArrayList serviceRows = new ArrayList();

        HashMap extrasMap;
        ArrayList flagsList;

        for (int i=0; i <serviceKeys.size() ; i++) {

            String serviceName = (String) serviceKeys.get(i);

            JSONArray jsonArray;

            // New collections for each service, so no flags or count carry over from the previous
            // row.
            flagsList = new ArrayList();
            extrasMap = new HashMap();


            try {
                // Looked up by the service name exactly as AppConfig returns it.
                if (jsonObject.getJSONObject("Services").has(serviceName)) {
                jsonArray =  jsonObject.getJSONObject("Services").getJSONArray(serviceName);

                // The count is the raw array length, with duplicate flags included.
                extrasMap.put("count", jsonArray.length());

                for (int j = 0; j < jsonArray.length(); j++) {
                    JSONObject server = jsonArray.getJSONObject(j);


                    // Keeps flags in first-seen order without repeats: servers flagged DE, DE and
                    // NL give count 3 and flags [DE, NL].
                    if(!flagsList.contains(server.getString("Flag"))) {
                        flagsList.add(server.getString("Flag"));
                    }
                }



                } else {

                    // A service with no entry in Services still gets a row, with count 0 and an
                    // empty flag list.
                    extrasMap.put("count", 0);

                }

            } catch (JSONException e) {

            }

            // Runs after the try, so when a JSON error cuts the scan short the row still gets the
            // flags collected so far; count is absent if the error came before it was set.
            extrasMap.put("flags", flagsList);

            serviceRows.add(new ServiceInfo(serviceName, extrasMap));

        }

        ServerListAdapter adapter = new ServerListAdapter(this, serviceRows, new ActionClickListener(6, this), 1);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
    }
}
