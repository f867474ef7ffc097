/*
 * Drives the connection-time display on MainActivity. Each second it formats the activity's hour,
 * minute and second counters into text, advances the counters and shows the text in
 * connectionTimeText.
 */
package com.velnerix.vpn;

import android.os.CountDownTimer;
import android.util.Log;

public final class ConnectionTimer extends CountDownTimer {

    public final MainActivity activity;

    public ConnectionTimer(MainActivity activity) {
        // Ticks every second for 824 seconds; onFinish starts it again, so the display keeps
        // counting.
        super(824000L, 1000L);
        this.activity = activity;
    }

    @Override
    public void onTick(long millisUntilFinished) {

        // The text is built before the increment, so the first tick shows the starting counter
        // values.
        activity.connectionTime = MainActivity.formatTwoDigits(activity, activity.hours) + ":" + MainActivity.formatTwoDigits(activity, activity.minutes) + ":" + MainActivity.formatTwoDigits(activity, activity.seconds);

        activity.seconds++;

        // Seconds roll over to 0 at 60, and minutes likewise.
        if (activity.seconds == 60) {
            activity.minutes++;
            activity.seconds = 0;
        }

        // Hours are never wrapped and keep growing past any bound.
        if (activity.minutes == 60) {
            activity.minutes = 0;
            activity.hours++;
        }

        Log.d("marshal_mainACtivity", "onTick: " + activity.connectionTime);
        activity.connectionTimeText.setText(activity.connectionTime);
    }

    @Override
    public void onFinish() {
        start();
    }

}
