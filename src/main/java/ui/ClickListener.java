package ui;

import android.view.View;

import com.velnerix.vpn.SplashScreenActivity;
import com.velnerix.vpn.perApp.PerAppActivity;

/**
 * Click listener of two screens: kind 4 is the splash's kill button, which ends the app; kind 5
 * is PerAppActivity's save, which leaves the screen the way back does (saved, RESULT_OK).
 */
public final class ClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 4:
                ((SplashScreenActivity) target).finishAffinity();
                // Runs after finishAffinity, so the task's activities are finished before the
                // process ends.
                android.os.Process.killProcess(android.os.Process.myPid());
                return;
            // Save goes through onBackPressed, so both exits share one saving path.
            default:
                ((PerAppActivity) target).onBackPressed();
        }
    }
}
