package com.velnerix.vpn;

import android.os.CountDownTimer;
import android.util.Log;

public final class ConnectionTimer extends CountDownTimer {

    public final MainActivity activity;

    public ConnectionTimer(MainActivity mainActivity) {
        // Ticks every second for 824 seconds; onFinish does nothing, so the display stops updating
        // after that.
        super(824000L, 1000L);
        this.activity = mainActivity;
    }

    @Override
    public void onTick(long j) {

        // The text is built before the counters advance, so each tick shows the time before that
        // tick.
        activity.pendingServer = MainActivity.formatTwoDigits(activity, activity.hours) + ":" + MainActivity.formatTwoDigits(activity, activity.minutes) + ":" + MainActivity.formatTwoDigits(activity, activity.seconds);

        // Seconds roll over at 59 and then become 1 in the same tick, so a zero second is never
        // displayed.
        if (activity.seconds == 59) {
            activity.minutes++;
            activity.seconds = 0;
        }

        activity.seconds++;

        if (activity.minutes == 59) {
            activity.minutes = 0;
            activity.hours++;
        }

        Log.d("marshal_mainACtivity", "onTick: " + activity.pendingServer);
        activity.connectionTimeText.setText(activity.pendingServer);
    }

    @Override
    public void onFinish() {
    }

}
