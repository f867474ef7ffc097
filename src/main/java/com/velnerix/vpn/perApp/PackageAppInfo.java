package com.velnerix.vpn.perApp;

import android.graphics.drawable.Drawable;

/**
 * One installed app as PerAppActivity lists it.
 */
public final class PackageAppInfo {

    /**
     * packageName is the key kept in the adapter's selected list; label is what search matches
     * against.
     */
    public String packageName;
    public String label;
    public Drawable icon;
}
