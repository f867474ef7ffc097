// Stand-in for the OpenConnect engine's pending user prompt: asks, in the activity the connector gives, for the login the service was started without.
package app.openconnect.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

public final class UserPrompt {
    public final OpenVpnService service;

    public UserPrompt(OpenVpnService service) {
        this.service = service;
    }

    public void show(Activity activity) {
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        EditText username = new EditText(activity);
        username.setHint("Username");
        EditText password = new EditText(activity);
        password.setHint("Password");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        form.addView(username);
        form.addView(password);
        // This stub always asks for a fixed username and password, whereas the real engine builds
        // its prompt from the fields of the server's login form.
        new AlertDialog.Builder(activity).setTitle("Login").setView(form).setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> service.connect(username.getText().toString(), password.getText().toString()))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> service.stop())
                .show();
    }
}
