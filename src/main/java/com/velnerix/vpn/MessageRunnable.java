/*
 * Runs one of two actions, chosen by mode. Mode 0 shows value as a short toast on the activity of
 * a StatusReceiver target. Any other mode builds a login payload from value for a
 * SplashScreenActivity target and sends it through DialogHelper. The target is cast without a
 * check, so its type must match the mode.
 */
package com.velnerix.vpn;

import android.widget.Toast;
import app.vpn.ActionClickListener;
import dialog.DialogHelper;

public final class MessageRunnable implements Runnable {

    public final Object target;
    public final int value;
    public final int mode;

    public MessageRunnable(int value, int mode, Object target) {
        this.mode = mode;
        this.target = target;
        this.value = value;
    }

    @Override
    public void run() {
        switch (mode) {
            default:
                SplashScreenActivity activity = (SplashScreenActivity) target;
                String message = Utils.buildLoginPayload(activity, value);
                DialogHelper.sendRequest(activity, message, new ActionClickListener(14, this));
                break;
            case 0:
                // value + "" turns the int into text, so the Toast overload that reads an int as a
                // string resource id is not called.
                Toast.makeText(((StatusReceiver) target).activity, value + "", Toast.LENGTH_SHORT).show();
                break;
        }
    }

}
