package callbacks;

import android.app.Activity;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.velnerix.vpn.MainActivity;

/**
 * Activity result callback: kind 4 is MainActivity's VPN consent, which goes on connecting once
 * it is granted; kind 5 is registered by the splash, which never launches it.
 */
public final class ActivityCallback implements ActivityResultCallback<ActivityResult> {
    public final int kind;
    public final Object target;

    public ActivityCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onActivityResult(ActivityResult result) {
        // Only a granted consent of kind 4 connects; a cancelled dialog and every kind 5 result do
        // nothing. For kind 4, target must be a MainActivity.
        if (kind == 4 && result.getResultCode() == Activity.RESULT_OK) {
            ((MainActivity) target).startConnecting();
        }
    }
}
