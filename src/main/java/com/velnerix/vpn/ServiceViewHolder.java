/*
 * Caches the views of one service row for a RecyclerView adapter. Each view is looked up once by
 * id, so binding doesn't repeat findViewById. If the inflated layout lacks an id, that field is
 * null.
 */
package com.velnerix.vpn;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnerix.ancvpn.R;

public final class ServiceViewHolder extends RecyclerView.ViewHolder {

    public final TextView serviceNameView;
    public final TextView serviceCountView;
    public final ImageView serviceImageView;
    public final LinearLayout serversListView;
    public final LinearLayout serviceHolderView;

    public ServiceViewHolder(View view) {
        super(view);

        this.serviceNameView = view.findViewById(R.id.serviceName);
        this.serviceCountView = view.findViewById(R.id.serviceCount);
        this.serviceImageView = view.findViewById(R.id.serviceImage);
        this.serversListView = view.findViewById(R.id.serversList);
        this.serviceHolderView = view.findViewById(R.id.serviceHolder);
    }
}
