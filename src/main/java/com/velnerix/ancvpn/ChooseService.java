/*
 * Lets the user pick one of four VPN services and shows, for each one, how many servers it has and
 * the flags they cover. onCreate attaches a ServiceClickListener with index 0 to 3 to each service
 * row. For each service key it then builds a summary with buildServiceSummary and renders it with
 * updateServerCount. selectService saves the choice in both preference stores and returns it to
 * the caller as a RESULT_OK intent.
 */
package com.velnerix.ancvpn;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseService extends base.BaseActivity {

    /**
     * Read once in onCreate, and it must be set before buildServiceSummary runs, since that method
     * reads it.
     */
    public JSONObject servicesConfig;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_service);
        getIntent();
        servicesConfig = AppConfig.getInstance(this).getServersConfig();
        final LinearLayout ciscoLayout = findViewById(R.id.choose_service_cisco);
        final LinearLayout openvpnLayout = findViewById(R.id.choose_service_openvpn);
        final LinearLayout v2rayLayout = findViewById(R.id.choose_service_v2ray);
        final LinearLayout mapLayout = findViewById(R.id.choose_service_map);
        ciscoLayout.setOnClickListener(new ServiceClickListener(this, 0));
        openvpnLayout.setOnClickListener(new ServiceClickListener(this, 1));
        v2rayLayout.setOnClickListener(new ServiceClickListener(this, 2));
        mapLayout.setOnClickListener(new ServiceClickListener(this, 3));

        updateServerCount(buildServiceSummary("Cisco"), R.id.cisco_serversList);
        updateServerCount(buildServiceSummary("OpenVpn"), R.id.openvpn_serversList);
        // The V2ray row is filled from the "P2P" key, the same array the server list reads for
        // V2ray.
        updateServerCount(buildServiceSummary("P2P"), R.id.v2ray_serversList);
        updateServerCount(buildServiceSummary("MAP"), R.id.map_serversList);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
    }

    public static void selectService(ChooseService service, String serviceTag) {
        // LAST_SERVICE survives restarts in persistent prefs. current_service lives in the session
        // prefs, which the splash screen clears when no VPN is up.
        AppConfig.getInstance(service).persistentPrefs.edit().putString("LAST_SERVICE", serviceTag).apply();
        AppConfig.getInstance(service).sessionPrefs.edit().putString("current_service", serviceTag).apply();
        Intent intent = new Intent(service, MainActivity.class);
        intent.putExtra("service", serviceTag);
        // The caller receives the service tag in the "service" extra of the result intent.
        service.setResult(RESULT_OK, intent);
        service.finish();
        service.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
    }

    public int dpToPx(int dp) {
        // Rounds to the nearest pixel: with a density of 2.75, 25 dp gives 68.75 and becomes 69
        // px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
    
    /**
     * The container id chooses the count text view. An id that matches none of the four still gets
     * its flag icons, just no count text.
     */
    public void updateServerCount(HashMap serverCount, int i) {
        TextView textView;
        LinearLayout linearLayout = (LinearLayout) findViewById(i);
        if (i == R.id.cisco_serversList) {
            textView = (TextView) findViewById(R.id.choose_service_cisco_count);
        } else if (i == R.id.openvpn_serversList) {
            textView = (TextView) findViewById(R.id.choose_service_openvpn_count);
        } else if (i == R.id.v2ray_serversList) {
            textView = (TextView) findViewById(R.id.choose_service_v2ray_count);
        } else if (i != R.id.map_serversList) {
            textView = null;
        } else {
            textView = (TextView) findViewById(R.id.choose_service_map_count);

        }
        if (textView != null) {
            textView.setText(String.valueOf(serverCount.get("count")));
        }
        int i2 = 0;
        for (String str : (ArrayList<String>) serverCount.get("flags")) {
            ImageView imageView = new ImageView(this);
            imageView.setImageBitmap(Utils.loadAssetBitmap(this, "flags/" + str + ".png"));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dpToPx(25), dpToPx(25));
            // Every icon after the first gets a negative 8 dp left margin, so the 25 dp icons
            // overlap. Three flags span 25 + 17 + 17 = 59 dp.
            if (i2 > 0) {
                layoutParams.setMargins(dpToPx(-8), 0, 0, 0);
            }
            imageView.setLayoutParams(layoutParams);
            linearLayout.addView(imageView);
            i2++;
        }
    }

    /**
     * Returns a map with "count", the number of servers under the key, and "flags", each distinct
     * Flag in first-seen order. For flags IR, DE, IR the count is 3 and the flags are IR, DE. A
     * missing key gives count 0 and no flags. A JSON error keeps whatever flags were gathered
     * before it.
     */
    public HashMap buildServiceSummary(String str) {
        JSONArray jSONArray;
        ArrayList arrayList = new ArrayList();
        HashMap hashMap = new HashMap();
        try {
            JSONObject jSONObject = this.servicesConfig.getJSONObject("Services");
            if (jSONObject.has(str)) {
                jSONArray = jSONObject.getJSONArray(str);
                hashMap.put("count", Integer.valueOf(jSONArray.length()));
                for (int i = 0; i < jSONArray.length(); i++) {
                    JSONObject jSONObject2 = jSONArray.getJSONObject(i);
                    if (!arrayList.contains(jSONObject2.getString("Flag"))) {
                        arrayList.add(jSONObject2.getString("Flag"));
                    }
                }
            } else {
                hashMap.put("count", 0);
            }

        } catch (JSONException e) {
        }
        hashMap.put("flags", arrayList);
        return hashMap;
    }
    @Override
    public void attachBaseContext(Context newBase) {
        if (newBase!=null)
            newBase = helpers.ContextHelper.wrapLocale(newBase,
                    AppConfig.getInstance(newBase).isLanguageFa());

        super.attachBaseContext(newBase);
    }
}
