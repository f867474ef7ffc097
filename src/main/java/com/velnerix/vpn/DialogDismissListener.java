package com.velnerix.vpn;

import android.content.DialogInterface;

public final class DialogDismissListener implements android.content.DialogInterface.OnDismissListener {

    private final DismissCallback action;

    public DialogDismissListener(DismissCallback c) {
        action = c;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        action.onComplete();
    }
}
