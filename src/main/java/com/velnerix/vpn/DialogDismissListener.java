/*
 * Adapts a Callback to Android's dismiss listener, calling onComplete on every dismissal however
 * the dialog closes.
 */
package com.velnerix.vpn;

import android.content.DialogInterface;

public final class DialogDismissListener implements android.content.DialogInterface.OnDismissListener {

    private final Callback action;

    public DialogDismissListener(Callback action) {
        this.action = action;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        action.onComplete();
    }
}
