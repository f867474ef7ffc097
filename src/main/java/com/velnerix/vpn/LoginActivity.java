/*
 * Builds the login screen. The form slides up, the social links are revealed 700 ms later, and
 * taps on the help and social views go to SupportLinkClickListener, each with its own index. The
 * login button passes the username and password fields to LoginClickListener. showLayoutDelayed
 * lets other code show a layout after a delay through a UiRunnable.
 */
package com.velnerix.vpn;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnerix.ancvpn.R;

import androidx.appcompat.app.AppCompatActivity;
import animations.AnimationRunnable;

import app.tasks.DelayedRunnable;
import util.AppUtils;

public class LoginActivity extends AppCompatActivity {

    public static final int DEFAULT_VALUE = 0;
    public Button loginButton;
    public RelativeLayout loginForm;
    public RelativeLayout customLinks;
    public RelativeLayout loadingOverlay;
    public String username;
    public String password;

    @Override
    public final void attachBaseContext(Context base) {
        super.attachBaseContext(base != null ? AppUtils.wrapWithLocale(base, AppConfig.getInstance(base).isLanguageFa()) : base);

    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        customLinks = findViewById(R.id.customLinks);
        RelativeLayout socialLinks = findViewById(R.id.socialLinks);
        EditText textUserName = findViewById(R.id.textUserName);
        EditText textPassword = findViewById(R.id.textPassword);
        TextView forgetPassword = findViewById(R.id.forgetpassword);
        TextView buyAccount = findViewById(R.id.buyaccount);
        RelativeLayout instagramLayout = findViewById(R.id.instagram_holder);
        RelativeLayout telegramLayout = findViewById(R.id.telegram_holder);
        RelativeLayout youtubeLayout = findViewById(R.id.youtube_holder);
        RelativeLayout webLayout = findViewById(R.id.website_holder);


        loginForm = findViewById(R.id.login_form);

        // Index order: 0 forgot password, 1 buy account, 2 Instagram, 3 YouTube, 4 website, 5
        // Telegram.
        forgetPassword.setOnClickListener(new SupportLinkClickListener(this, LoginActivity.this, 0));
        buyAccount.setOnClickListener(new SupportLinkClickListener(this, LoginActivity.this, 1));
        instagramLayout.setOnClickListener(new SupportLinkClickListener(this, LoginActivity.this, 2));
        youtubeLayout.setOnClickListener(new SupportLinkClickListener(this, LoginActivity.this, 3));
        webLayout.setOnClickListener(new SupportLinkClickListener(this, LoginActivity.this, 4));
        telegramLayout.setOnClickListener(new SupportLinkClickListener(this, LoginActivity.this, 5));


        // Posting to the view queues the task on the main thread, and it runs only once the view
        // is attached, after onCreate has returned.
        loginForm.post(new DelayedRunnable(15,this));

        Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_up_800);
        // setAnimation only attaches the animation; it plays when the form is next drawn, unlike
        // startAnimation, which starts it at once.
        loginForm.setAnimation(anim);


        Runnable revealLinks = new AnimationRunnable(this, instagramLayout, telegramLayout, youtubeLayout, webLayout, 1);


        // A Handler created here uses the main looper, so revealLinks runs on the UI thread 700 ms
        // after this point.
        Handler runHandler = new Handler();
        runHandler.postDelayed(revealLinks, 700);

        loginButton = findViewById(R.id.btnLogin);

        // The listener gets the EditText views rather than their text, so it reads whatever has
        // been typed at the moment of the click.
        loginButton.setOnClickListener(new LoginClickListener(this, textUserName, textPassword));


    }


    /**
     * Creates its own Handler on the calling thread's looper, so it must be called from a thread
     * that has one, such as the main thread; the delay is in milliseconds.
     */
    public static void showLayoutDelayed(LoginActivity activity, RelativeLayout layout, int delayMillis) {
        new Handler().postDelayed(new UiRunnable(activity,7,layout), delayMillis);
    }

}
