/*
 * Shows the login form and the social link buttons, and hands a login press to LoginClickListener
 * along with the username and password fields. onCreate wires LinkClickListener with indices 0 to
 * 5 to the link views. It posts an ActionRunnable to the form once the form is laid out, slides
 * the form up, and runs RevealRunnable on the social buttons 700 ms later.
 */
package com.velnerix.ancvpn;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ui.RevealRunnable;

public class LoginActivity extends base.BaseActivity {

    public static final int defaultFlag = 0;
    public Button loginButton;
    public RelativeLayout loginForm;
    public RelativeLayout formContainer;
    public String pendingPassword;
    public String pendingUsername;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        EditText usernameField = (EditText) findViewById(R.id.textUserName);
        EditText passwordField = (EditText) findViewById(R.id.textPassword);
        TextView forgetPassword = (TextView) findViewById(R.id.forgetpassword);
        TextView buyLink = (TextView) findViewById(R.id.buyaccount);
        RelativeLayout instagramView = (RelativeLayout) findViewById(R.id.instagram_holder);
        RelativeLayout telegramView = (RelativeLayout) findViewById(R.id.telegram_holder);
        RelativeLayout youtubeView = (RelativeLayout) findViewById(R.id.youtube_holder);
        RelativeLayout websiteView = (RelativeLayout) findViewById(R.id.website_holder);
        loginForm = (RelativeLayout) findViewById(R.id.login_form);

        // The index picks the link. The order is Instagram 2, YouTube 3, website 4 and Telegram 5,
        // which differs from the order in which the views are found.
        forgetPassword.setOnClickListener(new LinkClickListener(this,this,0));
        buyLink.setOnClickListener(new LinkClickListener(this,this,1));
        instagramView.setOnClickListener(new LinkClickListener(this,this,2));
        youtubeView.setOnClickListener(new LinkClickListener(this,this,3));
        websiteView.setOnClickListener(new LinkClickListener(this,this,4));
        telegramView.setOnClickListener(new LinkClickListener(this,this,5));

        // Posting to the view delays the task until the form has been attached and laid out,
        // rather than running it inside onCreate.
        loginForm.post(new tasks.ActionRunnable(15, this));

        Animation slideUpAnimation = AnimationUtils.loadAnimation(this,R.anim.slide_up_800 );
        loginForm.setAnimation(slideUpAnimation);

        // The 700 ms delay starts while the form's 800 ms slide-up is still running, so the two
        // animations overlap briefly.
        new Handler().postDelayed(
                new RevealRunnable(this, instagramView, telegramView, youtubeView, websiteView, 1),700);
        loginButton =findViewById(R.id.btnLogin);
        loginButton.setOnClickListener(new LoginClickListener(this,usernameField,passwordField));

    }

    public static void animateLayoutIn(LoginActivity activity, RelativeLayout layout, int acOrIr) {
        // acOrIr is the delay in milliseconds before the posted task runs with the given layout.
        new Handler().postDelayed(new androidx.appcompat.widget.j_2(activity, 7, layout), acOrIr);
    }

    @Override
    public void attachBaseContext(Context newBase) {
        if (newBase!=null)
            newBase = helpers.ContextHelper.wrapLocale(newBase,
                    AppConfig.getInstance(newBase).isLanguageFa());

        super.attachBaseContext(newBase);
    }
}
