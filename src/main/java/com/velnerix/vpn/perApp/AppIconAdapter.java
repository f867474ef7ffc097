/*
 * Feeds a grid with one square ImageView per drawable in the icon list, reusing a recycled view
 * when it is already an ImageView; an item's id is its position.
 */
package com.velnerix.vpn.perApp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Icons of the apps kept out of the VPN, for the drawer's grid.
 */
public final class AppIconAdapter extends BaseAdapter {

    public final Context context;
    public final ArrayList<Drawable> icons;

    public AppIconAdapter(Context context, ArrayList<Drawable> icons) {
        this.context = context;
        this.icons = icons;
    }

    @Override
    public final int getCount() {
        return icons.size();
    }

    @Override
    public final Object getItem(int position) {
        return icons.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view of any other type is dropped and a fresh ImageView made.
        ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
        // 32 dp in pixels, rounded: at density 2.0 each cell is 64 by 64 pixels.
        int size = Math.round(32 * context.getResources().getDisplayMetrics().density);
        imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
        imageView.setImageDrawable(icons.get(position));
        return imageView;
    }
}
