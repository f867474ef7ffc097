package com.velnerix.vpn;

import android.widget.Toast;

/**
 * Runnable with two modes: 0 toasts the value, any other mode sends a login payload built from the
 * value.
 */
public final class MessageRunnable implements Runnable {

    public final Object target;
    public final int value;
    public final int mode;

    public MessageRunnable(int x, int type, Object target) {
        this.mode = type;
        this.target = target;
        this.value = x;
    }

    @Override
    public void run() {
        int i = value;
        Object target = this.target;
        switch (mode) {
            default:
                SplashScreenActivity activity = (SplashScreenActivity) target;
                String message = Utils.buildLoginPayload(activity, i);
                com.velnerix.vpn.DialogHelper.sendRequest(activity, message, new app.vpn.ActionClickListener(14, this));
                break;
            case 0:
                // Appending an empty string turns the int into text so the string overload of
                // makeText is used.
                Toast.makeText(((StatusReceiver) target).activity, i + "", Toast.LENGTH_SHORT).show();
                break;
        }
    }

}
