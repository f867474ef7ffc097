/*
 * Works on the screen's adapter in two ways. Typing rebuilds the adapter's shown items from its
 * full app list. Each row's check box adds or removes, in the adapter's selected list, the package
 * name stored as the box's tag.
 */
package com.velnerix.vpn.perApp;

import android.widget.CompoundButton;

import androidx.appcompat.widget.SearchView;

import java.util.ArrayList;

/**
 * PerAppActivity's search box (filters the list by app name) and its rows' check boxes (the choice).
 */
public final class AppSearchListener implements SearchView.OnQueryTextListener, CompoundButton.OnCheckedChangeListener {

    public final PerAppActivity activity;

    public AppSearchListener(PerAppActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onQueryTextSubmit(String query) {
        // Returning false leaves a submit to the default handling, since filtering already happens
        // on each change.
        return false;
    }

    @Override
    public final boolean onQueryTextChange(String query) {
        PerAppAdapter adapter = activity.appAdapter;
        ArrayList filtered = new ArrayList();
        for (Object app : adapter.apps) {
            // A case-insensitive substring match, so an empty query matches every app and clearing
            // the box shows the whole list again.
            if (((PackageAppInfo) app).label.toLowerCase().contains(query.toLowerCase())) {
                filtered.add(app);
            }
        }
        // 0 is View.VISIBLE and 8 View.GONE: the "not found" view shows only when nothing matches.
        activity.notFoundView.setVisibility(filtered.isEmpty() ? 0 : 8);
        adapter.items = filtered;
        adapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        ArrayList selected = activity.appAdapter.selected;
        String packageName = (String) button.getTag();
        // The contains check keeps a package from being added twice when its box is checked again.
        if (isChecked && !selected.contains(packageName)) {
            selected.add(packageName);
        } else if (!isChecked) {
            selected.remove(packageName);
        }
    }
}
