package app.tasks;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.ActionMenuPresenter;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.DropDownListView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import app.openconnect.core.KeepAlive;
import app.openconnect.core.OpenVpnService;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;
import com.velnerix.ancvpn.R;
import com.velnerix.vpn.AccountChecker;
import com.velnerix.vpn.AppConfig;
import com.velnerix.vpn.ConnectionWatchdog;
import com.velnerix.vpn.LoginActivity;
import com.velnerix.vpn.LoginClickListener;
import com.velnerix.vpn.LoginRequestCallback;
import com.velnerix.vpn.LoginResultTask;
import com.velnerix.vpn.MainActivity;
import com.velnerix.vpn.OpenConnectServiceCallback;
import com.velnerix.vpn.SplashScreenActivity;
import com.velnerix.vpn.Utils;
import com.velnerix.vpn.VpnKillerService;
import com.velnerix.vpn.mapproto.MapVpnService;
import com.velnerix.vpn.updater.UpdateActivity;

import app.vpn.ActionClickListener;
import async.ResultListener;
import async.ResultTask;
import async.TaskResult;
import compat.ViewAnimationHelper;
import dialogs.DialogHelper;
import drag.DragHelper;
import drawer.DrawerDragCallback;
import drawer.DrawerParams;
import graphics.StatefulDrawable;
import openvpn.ConnectionState;
import openvpn.DeviceStateMonitor;
import openvpn.ServiceRegistry;
import openvpn.TunnelService;
import receivers.ReceiverHolder;
import scroll.AutoScroller;
import scroll.ListScrollHelper;
import scroll.ScrollRamp;
import sheet.SettleTracker;
import support.NotificationHelper;
import support.WarningLog;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

// Runs one of several small tasks, selected by kind, against the given target.
public final class DelayedRunnable implements Runnable {
    public final int kind;
    public final Object target;

    /**
     * kind selects the branch in run(), and target must have the type that branch casts to, or
     * run() throws ClassCastException. Kind 7 and any other unmatched value run the default
     * branch.
     */
    public DelayedRunnable(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                // Only two exact platform messages are swallowed: a back press after state was
                // saved, and one after the fragment host is gone. Any other exception, including
                // the same type with another message, is rethrown.
                try {
                    BaseActivity.dispatchBackPressed((BaseActivity) this.target);
                    return;
                } catch (IllegalStateException e) {
                    if (!TextUtils.equals(e.getMessage(), "Can not perform this action after onSaveInstanceState")) {
                        throw e;
                    }
                    return;
                } catch (NullPointerException e) {
                    if (!TextUtils.equals(e.getMessage(), "Attempt to invoke virtual method 'android.os.Handler android.app.FragmentHostCallback.getHandler()' on a null object reference")) {
                        throw e;
                    }
                    return;
                }
            case 1:
                StatefulDrawable drawable = (StatefulDrawable) this.target;
                drawable.applyState(true);
                drawable.invalidateSelf();
                return;
            case 2:
                DropDownListView listView = (DropDownListView) this.target;
                listView.mResolveHoverRunnable = null;
                listView.drawableStateChanged();
                return;
            case 3:
                // A toolbar without a menu view or presenter shows nothing and raises no error.
                ActionMenuView actionMenuView = ((Toolbar) this.target).mMenuView;
                if (actionMenuView != null) {
                    ActionMenuPresenter presenter = actionMenuView.mPresenter;
                    if (presenter != null) {
                        presenter.showOverflowMenu();
                        return;
                    }
                    return;
                }
                return;
            case 4:
                AutoScroller scroller = (AutoScroller) this.target;
                // Runs once per animation frame and reposts itself at the end. It stops reposting
                // as soon as animating is cleared.
                if (scroller.animating) {
                    // A reset restarts the ramp from now, with no stop time.
                    if (scroller.needsReset) {
                        scroller.needsReset = false;
                        ScrollRamp resetRamp = scroller.ramp;
                        long currentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis();
                        resetRamp.startTime = currentAnimationTimeMillis;
                        resetRamp.stopTime = -1L;
                        resetRamp.lastTime = currentAnimationTimeMillis;
                        resetRamp.stopValue = 0.5f;
                    }
                    ScrollRamp ramp = scroller.ramp;
                    // Stops once the ramp-down after a stop has fully elapsed, or when the
                    // scroller can no longer scroll.
                    if ((ramp.stopTime > 0 && AnimationUtils.currentAnimationTimeMillis() > ramp.stopTime + ramp.rampDownDuration) || !scroller.shouldAnimate()) {
                        scroller.animating = false;
                        return;
                    }
                    // Action 3 is MotionEvent.ACTION_CANCEL. It is sent once, so the target drops
                    // its own touch handling while auto-scrolling.
                    if (scroller.needsCancel) {
                        scroller.needsCancel = false;
                        long uptimeMillis = SystemClock.uptimeMillis();
                        MotionEvent cancelEvent = MotionEvent.obtain(uptimeMillis, uptimeMillis, 3, 0.0f, 0.0f, 0);
                        scroller.target.onTouchEvent(cancelEvent);
                        cancelEvent.recycle();
                    }
                    // A lastTime of zero means the ramp was never started, so the elapsed time
                    // below would be meaningless.
                    if (ramp.lastTime == 0) {
                        throw new RuntimeException("Cannot compute scroll delta before calling start()");
                    }
                    long now = AnimationUtils.currentAnimationTimeMillis();
                    float value = ramp.valueAt(now);
                    long elapsed = now - ramp.lastTime;
                    ramp.lastTime = now;
                    // 4v(1 - v) peaks at 1 when v is 0.5. Example: v 0.5, 16 ms elapsed and
                    // velocity 0.5 give 8 pixels. The int cast truncates toward zero, so very
                    // small steps scroll nothing.
                    ListScrollHelper.scrollBy(scroller.scrollTarget, (int) ((((((-4.0f) * value) * value) + (4.0f * value)) * ((float) elapsed) * ramp.velocity)));
                    View targetView = scroller.target;
                    ViewAnimationHelper.postOnAnimation(targetView, this);
                    return;
                }
                return;
            case 5:
                ((DragHelper) this.target).setDragState(0);
                return;
            case 6:
                DrawerDragCallback dragCallback = (DrawerDragCallback) this.target;
                int edgeSize = dragCallback.dragHelper.edgeSize;
                // Gravity 3 is Gravity.LEFT and 5 is Gravity.RIGHT.
                boolean leftEdge = dragCallback.gravity == 3;
                DrawerLayout drawerLayout = dragCallback.drawerLayout;
                View drawer;
                int targetLeft;
                if (leftEdge) {
                    drawer = drawerLayout.findDrawerWithGravity(3);
                    // The peek position leaves edgeSize pixels of the drawer on screen. Example:
                    // width 300 and edgeSize 20 give -280 on the left; a layout 1080 wide gives
                    // 1060 on the right.
                    targetLeft = (drawer != null ? -drawer.getWidth() : 0) + edgeSize;
                } else {
                    drawer = drawerLayout.findDrawerWithGravity(5);
                    targetLeft = drawerLayout.getWidth() - edgeSize;
                }
                // Peeks only a drawer that is hidden further than the peek position and whose lock
                // mode is 0, unlocked.
                if (drawer != null && ((leftEdge && drawer.getLeft() < targetLeft) || (!leftEdge && drawer.getLeft() > targetLeft)) && drawerLayout.getDrawerLockMode(drawer) == 0) {
                    DrawerParams drawerParams = (DrawerParams) drawer.getLayoutParams();
                    dragCallback.dragHelper.smoothSlideViewTo(drawer, targetLeft, drawer.getTop());
                    drawerParams.isPeeking = true;
                    drawerLayout.invalidate();
                    // The opposite drawer is closed so only one drawer shows at a time.
                    int otherGravity = dragCallback.gravity == 3 ? 5 : 3;
                    DrawerLayout otherLayout = dragCallback.drawerLayout;
                    View otherDrawer = otherLayout.findDrawerWithGravity(otherGravity);
                    if (otherDrawer != null) {
                        otherLayout.closeDrawer(otherDrawer, true);
                    }
                    // Children get one ACTION_CANCEL; the flag keeps it from being sent again.
                    if (!drawerLayout.mChildrenCanceledTouch) {
                        long cancelTime = SystemClock.uptimeMillis();
                        MotionEvent childCancelEvent = MotionEvent.obtain(cancelTime, cancelTime, 3, 0.0f, 0.0f, 0);
                        int childCount = drawerLayout.getChildCount();
                        for (int childIndex = 0; childIndex < childCount; childIndex++) {
                            drawerLayout.getChildAt(childIndex).dispatchTouchEvent(childCancelEvent);
                        }
                        childCancelEvent.recycle();
                        drawerLayout.mChildrenCanceledTouch = true;
                        return;
                    }
                    return;
                }
                return;
            case 8:
                // Must run on a thread that has a Looper. It ends that thread's message loop.
                Looper.myLooper().quit();
                return;
            case 9:
                Intent intent = new Intent("app.openconnect.VPN_STATUS");
                // The broadcast reaches only receivers that hold ACCESS_NETWORK_STATE.
                intent.putExtra("app.openconnect.connectionState", ((OpenVpnService) this.target).connectionState);
                intent.putExtra("app.openconnect.UUID", ((OpenVpnService) this.target).uuid);
                ((OpenVpnService) this.target).sendBroadcast(intent, "android.permission.ACCESS_NETWORK_STATE");
                ((OpenVpnService) this.target).notifyStatus();
                OpenVpnService openVpnService = (OpenVpnService) this.target;
                // Once connected, start a keep-alive against the server's DNS (or a public fallback).
                if (openVpnService.connectionState == 5 && openVpnService.keepAlive == null) {
                    // Locks on the service while the KeepAlive is built and registered.
                    synchronized (openVpnService) {
                        String dnsServer = "8.8.8.8";
                        int idleTimeout = 1800;
                        try {
                            try {
                                // An empty DNS list silently keeps the fallback. A host that
                                // cannot be resolved, or any other failure, is logged and also
                                // keeps the fallback.
                                String serverDns = openVpnService.ipInfo.DNS.get(0);
                                if (InetAddress.getByName(serverDns) != null) {
                                    dnsServer = serverDns;
                                }
                            } catch (IndexOutOfBoundsException ignored) {
                            }
                        } catch (Exception e) {
                            Log.i("marshal_openconnect", "server DNS IP is bogus, falling back to 8.8.8.8 for KeepAlive", e);
                        }
                        try {
                            int parsedTimeout = Integer.parseInt(openVpnService.ipInfo.CSTPOptions.get("X-CSTP-Idle-Timeout"));
                            // A timeout that is missing, non-numeric or outside 60..7200 seconds
                            // keeps 1800.
                            if (parsedTimeout >= 60 && parsedTimeout <= 7200) {
                                idleTimeout = parsedTimeout;
                            }
                        } catch (Exception ignored) {
                        }
                        // The interval is 40% of the idle timeout, using integer division.
                        // Example: 1800 gives 720 seconds; the bounds give 24 to 2880.
                        int keepAliveInterval = (idleTimeout * 4) / 10;
                        Log.d("marshal_openconnect", "calculated KeepAlive interval: " + keepAliveInterval + " seconds");
                        IntentFilter intentFilter = new IntentFilter("app.openconnect.KEEPALIVE_ALARM");
                        KeepAlive keepAlive = new KeepAlive(keepAliveInterval, dnsServer, openVpnService.deviceMonitor);
                        // The field is set before start(), so later status runs see it and skip
                        // this block.
                        openVpnService.keepAlive = keepAlive;
                        // From API 26 the receiver is registered through NotificationHelper; older
                        // versions register directly.
                        if (Build.VERSION.SDK_INT >= 26) {
                            NotificationHelper.registerReceiver(openVpnService, keepAlive, intentFilter);
                        } else {
                            openVpnService.registerReceiver(keepAlive, intentFilter);
                        }
                        openVpnService.keepAlive.start(openVpnService);
                    }
                    return;
                }
                return;
            case 10:
                // With no result yet there is nothing to deliver, and this run does nothing.
                if (((ResultTask) this.target).result != null) {
                    TaskResult taskResult = ((ResultTask) this.target).result;
                    Object value = taskResult.value;
                    // A non-null value counts as success. Otherwise the stored exception goes to
                    // the failure listeners.
                    if (value != null) {
                        ResultTask successTask = (ResultTask) this.target;
                        synchronized (successTask) {
                            // Listeners are copied first, so a callback can add or remove
                            // listeners without disturbing the loop.
                            Iterator successIterator = new ArrayList(successTask.successListeners).iterator();
                            while (successIterator.hasNext()) {
                                ((ResultListener) successIterator.next()).onResult(value);
                            }
                        }
                        return;
                    }
                    ResultTask failureTask = (ResultTask) this.target;
                    Throwable error = taskResult.exception;
                    synchronized (failureTask) {
                        ArrayList failureListeners = new ArrayList(failureTask.failureListeners);
                        if (failureListeners.isEmpty()) {
                            // With no failure listener, the error is logged once per process. The
                            // message doubles as the key in the shared set.
                            HashSet loggedMessages = WarningLog.loggedMessages;
                            if (!loggedMessages.contains("Lottie encountered an error but no failure listener was added:")) {
                                Log.w("LOTTIE", "Lottie encountered an error but no failure listener was added:", error);
                                loggedMessages.add("Lottie encountered an error but no failure listener was added:");
                            }
                        } else {
                            Iterator failureIterator = failureListeners.iterator();
                            while (failureIterator.hasNext()) {
                                ((ResultListener) failureIterator.next()).onResult(error);
                            }
                        }
                    }
                    return;
                }
                return;
            case 11:
                SettleTracker settleTracker = (SettleTracker) this.target;
                // Cleared first so settleTo can post this runnable again.
                settleTracker.runnablePosted = false;
                DragHelper sheetDragHelper = ((BottomSheetBehavior) settleTracker.behavior).viewDragHelper;
                // Once the drag helper is absent or finished, the target state is committed, but
                // only while the sheet is still in state 2, STATE_SETTLING.
                if (sheetDragHelper == null || !sheetDragHelper.continueSettling()) {
                    BottomSheetBehavior bottomSheetBehavior = (BottomSheetBehavior) settleTracker.behavior;
                    if (bottomSheetBehavior.state == 2) {
                        bottomSheetBehavior.setStateInternal(settleTracker.targetState);
                        return;
                    }
                    return;
                }
                settleTracker.settleTo(settleTracker.targetState);
                return;
            case 12:
                View endIconView = ((TextInputLayout) this.target).endLayout.endIconView;
                endIconView.performClick();
                endIconView.jumpDrawablesToCurrentState();
                return;
            case 13:
                AccountChecker accountChecker = (AccountChecker) this.target;
                int remainingSeconds = accountChecker.remainingSeconds;
                // Counts down 10 seconds every 10 seconds. Example: 25 becomes 15, then 5, then
                // -5, and the next run expires the account. A value of zero or below expires on
                // the first run.
                if (remainingSeconds > 0) {
                    accountChecker.remainingSeconds = remainingSeconds - 10;
                    accountChecker.handler.postDelayed(this, 10000L);
                    return;
                }
                // Expiry is persisted before services are stopped, so it survives the process kill
                // below.
                AppConfig.getInstance(accountChecker).prefs.edit().putBoolean("account_expired", true).apply();
                AppConfig.getInstance(accountChecker).setStart(false);
                Intent killIntent = new Intent(accountChecker, VpnKillerService.class);
                if (Build.VERSION.SDK_INT >= 26) {
                    NotificationHelper.startForegroundService(accountChecker, killIntent);
                } else {
                    accountChecker.startService(killIntent);
                }
                ReceiverHolder.release(accountChecker);
                Intent stopIntent = new Intent(accountChecker, MapVpnService.class);
                stopIntent.setAction("STOP_SERVICE");
                if (Build.VERSION.SDK_INT >= 26) {
                    NotificationHelper.startForegroundService(accountChecker, stopIntent);
                } else {
                    accountChecker.startService(stopIntent);
                }
                if (AppConfig.getInstance(accountChecker).isUserInMain()) {
                    // When the user is in the main screen, the process dies here and the lines
                    // below never run.
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
                accountChecker.stopForeground(true);
                accountChecker.stopSelf();
                return;
            case 14:
                LoginResultTask loginResultTask = (LoginResultTask) this.target;
                // Login is finished after MainActivity starts, so Back does not return to it.
                Intent mainIntent = new Intent((LoginActivity) loginResultTask.owner.activity, MainActivity.class);
                // 67108864 is FLAG_ACTIVITY_CLEAR_TOP, which clears activities above an existing
                // MainActivity.
                mainIntent.addFlags(67108864);
                ((LoginActivity) loginResultTask.owner.activity).startActivity(mainIntent);
                ((LoginActivity) loginResultTask.owner.activity).overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                ((LoginActivity) loginResultTask.owner.activity).finish();
                return;
            case 15:
                LoginActivity loginActivity = (LoginActivity) this.target;
                loginActivity.loadingOverlay = (RelativeLayout) loginActivity.findViewById(R.id.loading_on_form);
                // Uses the form's measured size, so this must run after layout; before layout both
                // measurements are zero.
                loginActivity.loadingOverlay.getLayoutParams().width = Math.round(loginActivity.formContainer.getMeasuredWidth() * loginActivity.getResources().getDisplayMetrics().density);
                loginActivity.loadingOverlay.getLayoutParams().height = Math.round(loginActivity.formContainer.getMeasuredHeight() * loginActivity.getResources().getDisplayMetrics().density);
                return;
            case 16:
                LoginActivity requestingActivity = ((LoginClickListener) this.target).activity;
                DialogHelper.show(requestingActivity, Utils.getStoredValue(requestingActivity, 0), new LoginRequestCallback(requestingActivity, 0));
                return;
            case 17:
                // Any failure during reconnect is logged and swallowed.
                try {
                    ((MainActivity) ((ConnectionWatchdog) this.target).activity).reconnect();
                    return;
                } catch (Exception e) {
                    Log.d("marshal_mainACtivity", "reconnect[" + Thread.currentThread().getId() + "]: reconnecting Error: " + e);
                    Thread.currentThread().isInterrupted();
                    return;
                }
            case 18:
                Toast.makeText(((OpenConnectServiceCallback) this.target).context, "open connect service error !", 0).show();
                return;
            case 19:
                MainActivity mainActivity = (MainActivity) this.target;
                // Stored totals are strings, and a non-numeric value throws NumberFormatException.
                // The display shows the stored total plus this session's counters.
                Long totalUp = Long.valueOf(Long.valueOf(mainActivity.settings.prefs.getString("TRAFFIC_UP", "0")).longValue() + mainActivity.trafficUp);
                Long totalDown = Long.valueOf(Long.valueOf(mainActivity.settings.prefs.getString("TRAFFIC_DOWN", "0")).longValue() + mainActivity.trafficDown);
                mainActivity.downloadView.setText(OpenVpnService.formatBytes(totalDown.longValue()));
                mainActivity.uploadView.setText(OpenVpnService.formatBytes(totalUp.longValue()));
                // Reposts every 5 seconds until it is removed from the handler.
                mainActivity.handler.postDelayed(this, 5000L);
                return;
            case 20:
                SplashScreenActivity splashScreenActivity = (SplashScreenActivity) this.target;
                // 0 is View.VISIBLE. The view must be visible before the slide-up animation
                // starts.
                splashScreenActivity.slideView.setVisibility(0);
                splashScreenActivity.slideView.startAnimation(AnimationUtils.loadAnimation(splashScreenActivity, R.anim.slide_up_800));
                return;
            case 21:
                // A startup failure is only logged.
                try {
                    Log.d("MarshVPN_service", "start Run vpn...");
                    MapVpnService.startVpn((MapVpnService) this.target);
                    return;
                } catch (Exception e) {
                    Log.d("MarshVPN_service", "failure: " + e);
                    return;
                }
            case 22:
                ActionClickListener actionClickListener = (ActionClickListener) this.target;
                // The progress view is hidden (8 is View.GONE) only after the installer call
                // returns.
                UpdateActivity.installUpdate((UpdateActivity) actionClickListener.activity, ((UpdateActivity) actionClickListener.activity).updateFile);
                ((UpdateActivity) actionClickListener.activity).progressView.setVisibility(8);
                ((UpdateActivity) actionClickListener.activity).doneView.setVisibility(0);
                return;
            case 23:
                DeviceStateMonitor stateMonitor = (DeviceStateMonitor) this.target;
                ConnectionState networkState = stateMonitor.networkState;
                ConnectionState pendingDisconnect = ConnectionState.PENDINGDISCONNECT;
                // Acts only while the state is still pending, so any change in between cancels the
                // deferred pause.
                if (networkState == pendingDisconnect) {
                    ConnectionState disconnected = ConnectionState.DISCONNECTED;
                    stateMonitor.networkState = disconnected;
                    // Screen state is cleared only if it was also pending.
                    if (stateMonitor.screenState == pendingDisconnect) {
                        stateMonitor.screenState = disconnected;
                    }
                    stateMonitor.controller.pause(stateMonitor.pauseReason());
                    return;
                }
                return;
            default:
                TunnelService tunnelService = (TunnelService) this.target;
                String port = Integer.toString(9050);
                tunnelService.configureProxy(3, "127.0.0.1", port, false);
                // The registry is created on first use.
                if (ServiceRegistry.instance == null) {
                    ServiceRegistry.instance = new ServiceRegistry();
                }
                ServiceRegistry.instance.register(tunnelService.connection);
                return;
        }
    }
}
