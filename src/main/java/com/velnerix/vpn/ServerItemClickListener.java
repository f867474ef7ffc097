/*
 * Handles taps on rows built by ServerListAdapter, using the mode that the adapter passed in. Mode
 * 0 posts a ServerPickTask for the tapped ServerItem on the host activity's UI thread. Other modes
 * map the tapped ServiceInfo name to a service key, save it in both preference stores, and finish
 * ChooseService with that key as a result extra. The adapter's host and items must be of the types
 * the mode expects, since they are cast without checks.
 */
package com.velnerix.vpn;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.velnerix.ancvpn.R;

import androidx.recyclerview.widget.RecyclerView;

import app.vpn.ActionClickListener;

public final class ServerItemClickListener implements View.OnClickListener {

    /**
     * Holds the position captured when the row was bound; it indexes the adapter's items when the
     * row is tapped.
     */
    public final int position;
    public final RecyclerView.Adapter adapter;
    public final int mode;

    public ServerItemClickListener(RecyclerView.Adapter adapter, int position, int mode) {
        this.mode = mode;
        this.adapter = adapter;
        this.position = position;
    }


    @Override
    public void onClick(View view) {

        Intent intent;

        switch (mode) {
            default:
                ServerListAdapter serverListAdapter = (ServerListAdapter) adapter;
                ActionClickListener actionClickListener = (ActionClickListener) serverListAdapter.host;
                ServiceInfo serviceInfo = (ServiceInfo) serverListAdapter.items.get(position);

                Log.d("ChooseService", "onItemClick: " + serviceInfo);

                String service;

                // Unknown names fall back to Cisco, and P2P is stored as V2ray; for example, a row
                // named MAP stores MAP and a row named Other stores Cisco.
                switch (serviceInfo.name) {
                    case "Static IP" -> service = "Static IP";
                    case "P2P" -> service = "V2ray";
                    case "MAP" -> service = "MAP";
                    case "Cisco" -> service = "Cisco";
                    case "OpenVpn" -> service = "OpenVpn";
                    default -> service = "Cisco";
                }

                // The listener's payload is the ChooseService screen that holds the list.
                ChooseService chooseService = (ChooseService) actionClickListener.payload;

                // The choice is saved in both stores before finishing, so it persists whether or
                // not the caller reads the result.
                AppConfig.getInstance(chooseService).configPrefs.edit().putString("LAST_SERVICE", service).apply();
                AppConfig.getInstance(chooseService).prefs.edit().putString("current_service", service).apply();

                intent = new Intent(chooseService, MainActivity.class);
                intent.putExtra("service", service);

                // Tells the caller that a service was picked and it is in the
                // extra.
                chooseService.setResult(Activity.RESULT_OK, intent);
                chooseService.finish();
                chooseService.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
                break;

            case 0:
                ServerListAdapter listAdapter = (ServerListAdapter) adapter;
                ServerPickHost host = (ServerPickHost) listAdapter.host;
                ServerItem serverItem = (ServerItem) listAdapter.items.get(position);
                // Picking a server is handed to ServerPickTask on the host activity's UI thread.
                host.activity.runOnUiThread(new ServerPickTask(position, host, serverItem));
                break;
        }
    }

}
