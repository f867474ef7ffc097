/*
 * Runs when a row of the server chooser is picked. It writes the row's title, address and flag
 * under keys prefixed by the host's service name, plus the row position and fingerprint, into the
 * config preferences. It copies the address as the current server into the general preferences,
 * then finishes the chooser with RESULT_OK and an intent carrying the title and flag.
 */
package com.velnerix.vpn;

import android.app.Activity;
import android.content.Intent;

import com.velnerix.ancvpn.R;

/**
 * Stores the tapped server for its service and returns its title and flag to the caller.
 */
public final class ServerPickTask implements Runnable {

    public final int position;
    public final ServerPickHost host;
    public final ServerItem item;

    public ServerPickTask(int position, ServerPickHost host, ServerItem item) {
        this.position = position;
        this.host = host;
        this.item = item;
    }

    @Override
    public final void run() {
        ChooseServer chooseServer = host.activity;
        AppConfig appConfig = AppConfig.getInstance(chooseServer);
        // The service prefix gives each service its own last server (service "X" gives
        // X_LAST_SERVER_TITLE), while server_pos and fingerprint have no prefix and hold only the
        // latest pick of any service.
        appConfig.configPrefs.edit()
                .putString(host.service + "_LAST_SERVER_TITLE", item.name)
                .putString(host.service + "_LAST_SERVER_ADDRESS", item.address)
                .putString(host.service + "_LAST_SERVER_FLAG", item.flag)
                .putInt("server_pos", position)
                .putString("fingerprint", item.fingerprint)
                .apply();
        // A second preferences file gets the same address; both edits use apply, so memory is
        // updated at once and disk later.
        appConfig.prefs.edit().putString("current_server", item.address).apply();

        Intent intent = new Intent();
        intent.putExtra("server_title", item.name);
        intent.putExtra("server_img", item.flag);
        chooseServer.setResult(Activity.RESULT_OK, intent);
        chooseServer.finish();
        // Called after finish so the closing chooser slides out to the right.
        chooseServer.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
    }
}
