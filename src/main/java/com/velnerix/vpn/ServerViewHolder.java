/*
 * Holds the name text, flag image and clickable container of one item_servers row, looked up once
 * when the holder is created so that each bind reuses them.
 */
package com.velnerix.vpn;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnerix.ancvpn.R;

public final class ServerViewHolder extends RecyclerView.ViewHolder {
    public final TextView nameView;
    public final ImageView flagView;
    /**
     * The adapter sets the row's click listener on this container, not on the whole item view.
     */
    public final LinearLayout containerView;

    public ServerViewHolder(View view) {
        super(view);
        this.nameView = view.findViewById(R.id.server_item_name);
        this.flagView = view.findViewById(R.id.server_item_flag);
        this.containerView = view.findViewById(R.id.server_container);
    }
}
