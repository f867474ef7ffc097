/*
 * Binds installed apps to rows built in code. apps is the full list, items the list shown (the
 * same list until a search replaces it), and selected the checked package names. Each row's check
 * box carries its package name as tag, which lets the one shared listener tell which app a toggle
 * belongs to.
 */
package com.velnerix.vpn.perApp;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * PerAppActivity's list: icon, name and a check box per app; selected holds the checked package names.
 */
public final class PerAppAdapter extends RecyclerView.Adapter<PerAppAdapter.AppViewHolder> {

    public final Context context;
    public final ArrayList apps;
    public List items;
    public final ArrayList selected;
    public final AppSearchListener listener;

    public PerAppAdapter(Context context, ArrayList apps, ArrayList selected, AppSearchListener listener) {
        this.context = context;
        this.apps = apps;
        // Starts as the full list; AppSearchListener swaps in a filtered list while apps stays
        // whole for later searches.
        this.items = apps;
        this.selected = selected;
        this.listener = listener;
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final void onBindViewHolder(AppViewHolder holder, int position) {
        PackageAppInfo app = (PackageAppInfo) items.get(position);
        holder.iconView.setImageDrawable(app.icon);
        holder.labelView.setText(app.label);
        // The listener is removed first: on a recycled row, setChecked would otherwise report the
        // change with the previous app's tag and alter the selection.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(selected.contains(app.packageName));
        // The tag is set before the listener returns, so the next user toggle names this row's
        // app.
        holder.checkBox.setTag(app.packageName);
        holder.checkBox.setOnCheckedChangeListener(listener);
    }

    @Override
    public final AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 40 dp in pixels, rounded (80 px at density 2.0), used for the icon's width and height.
        int size = Math.round(40 * context.getResources().getDisplayMetrics().density);
        LinearLayout row = new LinearLayout(context);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ImageView iconView = new ImageView(context);
        row.addView(iconView, new LinearLayout.LayoutParams(size, size));
        TextView labelView = new TextView(context);
        // Zero width with weight 1 gives the label whatever space the icon and the check box
        // leave.
        row.addView(labelView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        CheckBox checkBox = new CheckBox(context);
        row.addView(checkBox);
        return new AppViewHolder(row, iconView, labelView, checkBox);
    }

    /**
     * Holds the row's three views so binding does not search the row again.
     */
    public static final class AppViewHolder extends RecyclerView.ViewHolder {
        public final ImageView iconView;
        public final TextView labelView;
        public final CheckBox checkBox;

        public AppViewHolder(View row, ImageView iconView, TextView labelView, CheckBox checkBox) {
            super(row);
            this.iconView = iconView;
            this.labelView = labelView;
            this.checkBox = checkBox;
        }
    }
}
