/*
 * Runnable that performs one of two deferred actions when posted. Mode 0 asks the VPN service to
 * stop itself for the start id held in argument. Any other mode smooth-scrolls a fragment's
 * RecyclerView to the argument position.
 */
package app.vpn.internal;

import android.content.ComponentCallbacks;
import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;

import app.openconnect.core.OpenVpnService;

import e1.p0_2;

public final class DeferredAction implements Runnable {
    public final int mode;
    public final ComponentCallbacks target;
    public final int argument;

    public DeferredAction(ComponentCallbacks callbacks, int argument, int mode) {
        this.mode = mode;

        this.target = callbacks;
        this.argument = argument;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        int argument = this.argument;
        ComponentCallbacks target = this.target;
        // Mode 0 stops the VPN service; any other mode smooth-scrolls the fragment's list
        switch (mode) {
            case 0:
                OpenVpnService service = (OpenVpnService) target;
                // stopSelfResult returns false when argument is not the service's most recent
                // start id, so the service keeps running and onSelfStopped is skipped.
                if (!service.stopSelfResult(argument)) {
                    Log.w("sample_openconnect", "not stopping service due to startId mismatch");
                } else {
                    service.onSelfStopped();
                }
                break;
            default:
                RecyclerView recyclerView = ((com.google.android.material.datepicker.l_2) target).e0;
                // No scroll is requested while the RecyclerView's A flag is true.
                if (!recyclerView.A) {
                    p0_2 layoutManager = recyclerView.q;
                    // A missing layout manager is logged instead of thrown, so the posted action
                    // fails quietly.
                    if (layoutManager == null) {
                        Log.e("RecyclerView", "Cannot smooth scroll without a LayoutManager set. Call setLayoutManager with a non-null argument.");
                    } else {
                        layoutManager.x0(recyclerView, argument);
                    }
                }
        }
    }
}
