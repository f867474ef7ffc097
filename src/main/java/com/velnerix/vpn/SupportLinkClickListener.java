/*
 * Opens one of the social links stored in AppConfig, with kind choosing the key: 0
 * forget_password, 1 buy_account, 2 instagram, 3 youtube, 4 website, and any other value telegram.
 * The activity is used to read the links, and the separate context is the one passed to
 * Utils.openUrl.
 */
package com.velnerix.vpn;

import android.content.Context;
import android.view.View;

public final class SupportLinkClickListener implements View.OnClickListener {

    public final int kind;

    public final LoginActivity activity;
    public final Context context;

    @Override
    public final void onClick(View view) {
        String url;
        switch (this.kind) {
            case 0: {
                // The map value is cast to String, so a value of any other type throws
                // ClassCastException, and a missing key passes null on to openUrl.
                url = (String) AppConfig.getInstance(activity).getSocialsLinks().get("forget_password");
                break;
            }

            case 1: {
                url = (String) AppConfig.getInstance(activity).getSocialsLinks().get("buy_account");
                break;
            }

            case 2: {
                url = (String) AppConfig.getInstance(activity).getSocialsLinks().get("instagram");
                break;
            }

            case 3: {
                url = (String) AppConfig.getInstance(activity).getSocialsLinks().get("youtube");
                break;
            }

            case 4: {
                url = (String) AppConfig.getInstance(activity).getSocialsLinks().get("website");
                break;
            }
            default: {
                url = (String) AppConfig.getInstance(activity).getSocialsLinks().get("telegram");
            }
        }
        Utils.openUrl(this.context, url);
    }

    public SupportLinkClickListener(LoginActivity activity, Context context, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.context = context;
    }
}
