package com.velnerix.vpn;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Hides the per-app button once its fade-out ends, and gives it back its alpha for the next show.
 */
public final class PerAppButtonHideListener extends AnimatorListenerAdapter {

    public final PerAppToggleListener listener;

    public PerAppButtonHideListener(PerAppToggleListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        listener.button.setVisibility(View.GONE);
        // Alpha goes back to 1 only once the view is GONE, so the reset never shows; the next show
        // starts fully opaque.
        listener.button.setAlpha(1.0f);
    }
}
