/*
 * Opens one of the social links held in settings, with mode picking the key: 0 opens instagram, 1
 * telegram, 2 youtube, and any other mode opens website. The links map is read on each tap.
 */
package com.velnerix.vpn;

import android.content.Context;
import android.view.View;

public final class SocialLinkClickListener implements View.OnClickListener {

    public final MainActivity activity;
    public final Context context;
    public final int mode;

    public SocialLinkClickListener(MainActivity activity, Context context, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        switch (mode) {
            default:
                // The map value is cast to String, so a missing key passes null to openUrl.
                Utils.openUrl(this.context, (String) this.activity.appSettings.getSocialsLinks().get("website"));
                break;
            case 0:
                Utils.openUrl(this.context, (String) this.activity.appSettings.getSocialsLinks().get("instagram"));
                break;
            case 1:
                Utils.openUrl(this.context, (String) this.activity.appSettings.getSocialsLinks().get("telegram"));
                break;
            case 2:
                Utils.openUrl(this.context, (String) this.activity.appSettings.getSocialsLinks().get("youtube"));
                break;
        }
    }
}
