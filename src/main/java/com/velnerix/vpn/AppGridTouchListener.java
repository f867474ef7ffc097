package com.velnerix.vpn;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touches on the drawer's icon grid stay with the grid: the drawer does not take them as a swipe.
 */
public final class AppGridTouchListener implements View.OnTouchListener {

    public final MainActivity activity;

    public AppGridTouchListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // Asked again on every touch, because the parent clears the request when a gesture ends.
        // Returning false still lets the grid handle the touch.
        activity.drawerLayout.requestDisallowInterceptTouchEvent(true);
        return false;
    }
}
