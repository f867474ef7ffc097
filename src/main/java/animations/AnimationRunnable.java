package animations;

import android.widget.RelativeLayout;

import com.velnerix.vpn.LoginActivity;

/**
 * Reveals the login screen's link layouts in turn, each one a step later than the one before.
 */
public final class AnimationRunnable implements Runnable {
    public final LoginActivity activity;
    public final RelativeLayout[] layouts;
    public final int kind;

    public AnimationRunnable(LoginActivity activity, RelativeLayout first, RelativeLayout second, RelativeLayout third, RelativeLayout fourth, int kind) {
        this.activity = activity;
        this.layouts = new RelativeLayout[]{first, second, third, fourth};
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Layout i is shown i * 150 ms after this runs: 0, 150, 300 and 450 ms, so the fourth
        // appears 450 ms in.
        for (int i = 0; i < layouts.length; i++) {
            LoginActivity.showLayoutDelayed(activity, layouts[i], i * 150);
        }
    }
}
