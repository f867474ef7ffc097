/*
 * Feeds a RecyclerView in one of two layouts, chosen by mode. Mode 0 shows ServerItem rows with a
 * name and a flag. Any other mode shows ServiceInfo rows with a name, a server count, a row of
 * overlapping flags and a protocol icon. Each bound row gets a ServerItemClickListener with its
 * position and a mode that leads to the matching branch, so taps go back through items and host.
 * items is untyped, and its elements must match the mode or the casts in binding fail.
 */
package com.velnerix.vpn;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.velnerix.ancvpn.R;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public final class ServerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final Context context;
    /**
     * Holds an ActionClickListener for service rows or a ServerPickHost for server rows; the click
     * listener casts it to one of these by mode.
     */
    public final Object host;
    public List items;

    /**
     * Tracks the highest position animated so far; -1 means none, so position 0 animates on its
     * first bind.
     */
    public int lastAnimatedPosition = -1;
    public final int mode;


    public ServerListAdapter(Context context, List items, Object host, int mode) {
        this.mode = mode;
        this.context = context;
        this.items = items;
        this.host = host;
    }

    @Override
    public int getItemCount() {
        // Both modes count the same list.
        switch (mode) {
            default:
                return items.size();
            case 0:
                return items.size();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        Context context = this.context;

        switch (mode) {
            default:
                ServiceViewHolder serviceViewHolder = (ServiceViewHolder) holder;
                serviceViewHolder.serviceNameView.setText(((ServiceInfo) items.get(position)).name);

                // String.valueOf shows "null" when the count attribute is missing, instead of
                // failing.
                String countText = String.valueOf(((ServiceInfo) items.get(position)).attributes.get("count"));
                serviceViewHolder.serviceCountView.setText(countText);

                // A recycled holder drops the flags of the service it showed before.
                serviceViewHolder.serversListView.removeAllViews();
                int i = 0;
                // Each entry in the flags list names an asset under flags/ ending in .png; if the
                // attribute is missing, this loop throws.
                for (String iso : (ArrayList<String>) ((ServiceInfo) items.get(position)).attributes.get("flags")) {
                    Bitmap bitmap = Utils.loadAssetBitmap(context, "flags/" + iso + ".png");
                    ImageView imageView = new ImageView(context);
                    imageView.setImageBitmap(bitmap);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpToPx(25), dpToPx(25));
                    // Each flag after the first gets a -8dp left margin so the icons overlap; at
                    // density 2.0 each icon is 50px and is shifted 16px left.
                    if (i > 0)
                        params.setMargins(dpToPx(-8), 0, 0, 0);
                    imageView.setLayoutParams(params);
                    serviceViewHolder.serversListView.addView(imageView);
                    i++;
                }

                String iconName;

                // Uses the same name mapping as the click listener, and unknown names show the
                // cisco icon.
                switch (((ServiceInfo) items.get(position)).name) {
                    case "Static IP" -> iconName = "static_ip";
                    case "P2P" -> iconName = "v2ray";
                    case "MAP" -> iconName = "mapproto";
                    case "Cisco" -> iconName = "cisco";
                    case "OpenVpn" -> iconName = "openvpn";
                    default -> iconName = "cisco";
                }

                // getIdentifier returns 0 when no drawable has that name.
                int resID = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
                Drawable icon = ContextCompat.getDrawable(context, resID);
                serviceViewHolder.serviceImageView.setImageDrawable(icon);

                ServerItemClickListener serverItemClickListener = new ServerItemClickListener(this,position,1);
                serviceViewHolder.serviceHolderView.setOnClickListener(serverItemClickListener);
                break;
            case 0:
                ServerViewHolder serverViewHolder = (ServerViewHolder) holder;
                String serverName = ((ServerItem) items.get(position)).name;
                serverViewHolder.nameView.setText(serverName);

                // Animate only rows that appear for the first time
                if (position > lastAnimatedPosition) {
                    Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
                    serverViewHolder.itemView.startAnimation(animation);
                    lastAnimatedPosition = position;
                }

                serverViewHolder.containerView.setOnClickListener(new ServerItemClickListener(this, position, 0));

                Bitmap flagBitmap = Utils.loadAssetBitmap(this.context, "flags/" + ((ServerItem) items.get(position)).flag + ".png");
                serverViewHolder.flagView.setImageBitmap(flagBitmap);
                break;
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder returnedHolder;

        // The view type is ignored, and mode alone decides the layout.
        switch (mode) {
            default:
                returnedHolder = new ServiceViewHolder(LayoutInflater.from(context).inflate(R.layout.service_item, parent, false));
                break;
            case 0:
                returnedHolder = new ServerViewHolder(LayoutInflater.from(context).inflate(R.layout.item_servers, parent, false));
                break;
        }

        return returnedHolder;
    }

    /**
     * Rounds dp times the display density to the nearest pixel; for example, 25dp at density 1.5
     * is 37.5, which rounds to 38.
     */
    public int dpToPx(int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }
}
