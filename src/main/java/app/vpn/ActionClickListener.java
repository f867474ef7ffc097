package app.vpn;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.appcompat.widget.l3_2;

import com.google.android.material.behavior.SwipeDismissBehavior;
import com.velnerix.ancvpn.R;
import com.velnerix.vpn.AppConfig;
import com.velnerix.vpn.Callback;
import com.velnerix.vpn.ChooseServer;
import com.velnerix.vpn.ConnectionRetryTask;
import com.velnerix.vpn.LoginActivity;
import com.velnerix.vpn.MessageRunnable;
import com.velnerix.vpn.ResponseCallback;
import com.velnerix.vpn.ServerItem;
import com.velnerix.vpn.ServerListAdapter;
import com.velnerix.vpn.SplashScreenActivity;
import com.velnerix.vpn.Utils;
import com.velnerix.vpn.updater.UpdateActivity;

import common.RecordSupport;
import core.CoreController;
import events.Listener;
import factory.ObjectFactory;
import http.HttpBody;
import http.HttpCallback;
import http.HttpResponse;
import http.SourceBody;
import netutil.NetUtils;
import network.IpRange;
import pool.ConnectionPoolCore;
import state.CoreState;
import stream.ByteSource;
import tasks.TaskScheduler;
import util.AppUtils;
import util.ReflectionUtils;

import dev.dev7.lib.v2ray.services.V2rayVPNService;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import libv2ray.V2RayVPNServiceSupportsSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One class serves many callback roles. The kind field picks the role, and payload holds the
 * object that role works on. Each method casts payload to the type its role expects, so calling a
 * method meant for another kind fails with ClassCastException.
 */
public final class ActionClickListener implements ObjectFactory, l3_2, HttpCallback, Callback, ResponseCallback, Listener, V2RayVPNServiceSupportsSet {
    public int kind;
    public Object payload;

    /**
     * Kind 20 gets a pool with a minutes unit and kind 21 an empty LinkedHashSet. Every other kind
     * gets an empty TreeSet, which selectByFlag and mergeAndCollect read as IpRange elements.
     */
    public ActionClickListener(int kind) {
        this.kind = kind;
        if (kind != 20) {
            if (kind != 21) {
                this.payload = new TreeSet();
            } else {
                this.payload = new LinkedHashSet();
            }
        } else {
            this.payload = new ConnectionPoolCore(TaskScheduler.INSTANCE, TimeUnit.MINUTES);
        }
    }

    /**
     * The payload is taken as given, with no check that it fits the kind.
     */
    public ActionClickListener(int kind, Object obj) {
        this.kind = kind;
        this.payload = obj;
    }

    /**
     * Kind 1 leaves payload null. Both alpha distances are clamped to [0, 1], so 0.1 and 0.6 pass
     * through unchanged.
     */
    public ActionClickListener(SwipeDismissBehavior swipeDismissBehavior) {
        this.kind = 1;
        swipeDismissBehavior.alphaStartSwipeDistance = Math.min(Math.max(0.0F, 0.1F), 1.0F);
        swipeDismissBehavior.alphaEndSwipeDistance = Math.min(Math.max(0.0F, 0.6F), 1.0F);
        swipeDismissBehavior.swipeDirection = 0;
    }

    public ActionClickListener(Field field) {
        this.kind = 2;
        // A null field fails here rather than later in toString.
        Objects.requireNonNull(field);
        this.payload = field;
    }

    public ActionClickListener(TimeUnit timeUnit) {
        this.kind = 20;
        this.payload = new ConnectionPoolCore(TaskScheduler.INSTANCE, timeUnit);
    }

    public ActionClickListener(ConnectionPoolCore pool) {
        this.kind = 20;
        this.payload = pool;
    }

    /**
     * Used as an assertion in mergeAndCollect; it throws IllegalStateException with no message.
     */
    public static void checkTrue(boolean condition) {
        if (!condition) {
            throw new IllegalStateException();
        }
    }

    @Override
    public final void onResponse(HttpResponse response) throws IOException {
        boolean successful;
        int code = response.code;
        if (200 <= code && code < 300) {
            successful = true;
        } else {
            successful = false;
        }
        ResponseCallback responseCallback = (ResponseCallback) this.payload;
        if (!successful) {
            responseCallback.onFailure(new IOException("Unexpected code " + response));
            return;
        }
        HttpBody body = response.body;
        // The body is assumed to be a SourceBody.
        ByteSource source = ((SourceBody) body).source;
        String text;
        // The source is closed on both paths. If reading throws, the error is rethrown after
        // closing and onMessage is never called.
        try {
            text = source.readString(NetUtils.detectCharset(source, body.charset()));
        } catch (Throwable error) {
            AppUtils.closeFinally(source, error);
            throw error;
        }
        AppUtils.closeFinally(source, (Throwable) null);
        responseCallback.onMessage(text);
    }

    @Override
    public final void c(String query) {
        ChooseServer chooseServer = (ChooseServer) this.payload;
        int defaultValue = ChooseServer.DEFAULT_VALUE;
        ArrayList arrayList = new ArrayList();
        Iterator it = ((ArrayList) chooseServer.serverList).iterator();
        while (it.hasNext()) {
            ServerItem serverItem = (ServerItem) it.next();
            if (serverItem.name.toLowerCase().contains(query.toLowerCase())) {
                arrayList.add(serverItem);
            }
        }
        // the "not found" view is shown only when nothing matches
        int visibility = 8;
        if (arrayList.isEmpty()) {
            visibility = 0;
        }
        chooseServer.notFoundView.setVisibility(visibility);
        ServerListAdapter serverListAdapter = chooseServer.adapter;
        serverListAdapter.items = arrayList;
        serverListAdapter.a.b();
    }

    @Override
    public final void onRequestFailure(IOException exception) {
        ((ResponseCallback) this.payload).onFailure(exception);
    }

    @Override
    public final void onEvent() {
    }

    @Override
    public final Object construct() {
        Constructor constructor = (Constructor) this.payload;
        try {
            return constructor.newInstance(new Object[0]);
        } catch (InstantiationException e) {
            throw new RuntimeException("Failed to invoke constructor '" + ReflectionUtils.describeConstructor(constructor) + "' with no args", e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Failed to invoke constructor '" + ReflectionUtils.describeConstructor(constructor) + "' with no args", e.getCause());
        } catch (IllegalAccessException e) {
            RecordSupport recordSupport = ReflectionUtils.recordSupport;
            throw new RuntimeException("Unexpected IllegalAccessException occurred (Gson 2.11.0). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.", e);
        }
    }

    @Override
    public final void onComplete() {
        int kind = this.kind;
        Object target = this.payload;
        switch (kind) {
            case 8:
            case 9:
            case 10:
            case 11:
                break;
            case 12:
                SplashScreenActivity splashScreenActivity = (SplashScreenActivity) target;
                splashScreenActivity.finishAffinity();
                System.exit(0);
                break;
            default:
                SplashScreenActivity ownerActivity = (SplashScreenActivity) ((MessageRunnable) ((ConnectionRetryTask) target).owner.payload).target;
                ownerActivity.finishAffinity();
                System.exit(0);
                return;
        }
    }

    @Override
    public final void onFailure(IOException exception) {
        Log.d("marshal_SplashScreenActivity", "onFailure: " + exception);
        ((SplashScreenActivity) ((MessageRunnable) this.payload).target).runOnUiThread(new ConnectionRetryTask(this, 1));
    }

    @Override
    public final void onMessage(String message) {
    }

    /**
     * Returns a new Vector each call, in TreeSet order. An empty set gives an empty Vector.
     */
    public final Vector selectByFlag(boolean included) {
        Vector vector = new Vector();
        Iterator it = ((TreeSet) this.payload).iterator();
        while (it.hasNext()) {
            IpRange range = (IpRange) it.next();
            if (range.included == included) {
                vector.add(range);
            }
        }
        return vector;
    }

    @Override
    public final void onSuccess(JSONObject response) {
        MessageRunnable messageRunnable = (MessageRunnable) this.payload;
        try {
            JSONObject user = response.getJSONObject("User");
            String status = user.getString("Status");
            JSONObject settings = response.getJSONObject("Settings");
            HashMap hashMap = new HashMap();
            hashMap.put("website", settings.getString("v2_website"));
            hashMap.put("telegram", settings.getString("v2_telegram"));
            hashMap.put("instagram", settings.getString("v2_instagram"));
            hashMap.put("youtube", settings.getString("v2_youtube"));
            hashMap.put("buy_account", settings.getString("v2_buy_account"));
            hashMap.put("forget_password", settings.getString("v2_forget_password"));
            SharedPreferences.Editor edit = ((SplashScreenActivity) ((MessageRunnable) messageRunnable).target).appConfig.configPrefs.edit();
            edit.putString("socials_links", new JSONObject(hashMap).toString());
            edit.apply();
            AppConfig appConfig = ((SplashScreenActivity) ((MessageRunnable) messageRunnable).target).appConfig;
            String whatIsMyIp = settings.optString("WhatIsMyIP", "https://whatismyipaddress.com");
            SharedPreferences.Editor ipEditor = appConfig.prefs.edit();
            ipEditor.putString("whatsmyip", whatIsMyIp);
            ipEditor.apply();
            String reloadTime = settings.optString("v2_reload_time", "0");
            AppConfig messageConfig = ((SplashScreenActivity) ((MessageRunnable) messageRunnable).target).appConfig;
            String globalMessage = settings.optString("global_message", "");
            SharedPreferences.Editor messageEditor = messageConfig.prefs.edit();
            messageEditor.putString("global_message", globalMessage);
            messageEditor.apply();
            // "FirstUse" skips the expiry fields that "OK" stores.
            if (status.equals("OK") || status.equals("FirstUse")) {
                if (status.equals("OK")) {
                    AppConfig expiryConfig = ((SplashScreenActivity) ((MessageRunnable) messageRunnable).target).appConfig;
                    String expiryDate = user.getString("ExpiryDate");
                    SharedPreferences.Editor expiryDateEditor = expiryConfig.prefs.edit();
                    expiryDateEditor.putString("expire_data", expiryDate);
                    expiryDateEditor.apply();
                    AppConfig expireSecConfig = ((SplashScreenActivity) ((MessageRunnable) messageRunnable).target).appConfig;
                    int expireSec = user.getInt("ExpireSec");
                    SharedPreferences.Editor expireSecEditor = expireSecConfig.prefs.edit();
                    expireSecEditor.putInt("expire_sec", expireSec);
                    expireSecEditor.apply();
                    Log.d("marshal_SplashScreenActivity", "onResponse: " + user.getInt("ExpireSec"));
                }
                ((SplashScreenActivity) ((MessageRunnable) messageRunnable).target).appConfig.setServerDataCache(response);
                // A missing "Services" object throws here, after the server cache has already been
                // set.
                Iterator<String> keys = AppConfig.getInstance((SplashScreenActivity) ((MessageRunnable) messageRunnable).target).getServerDataCache().getJSONObject("Services").keys();
                ArrayList arrayList = new ArrayList();
                while (keys.hasNext()) {
                    arrayList.add(keys.next());
                }
                SharedPreferences.Editor servicesEditor = ((SplashScreenActivity) ((MessageRunnable) messageRunnable).target).appConfig.configPrefs.edit();
                servicesEditor.putString("available_services", new JSONArray(arrayList).toString());
                servicesEditor.apply();
                Log.d("marshal_SplashScreenActivity", "onResponse: " + ((SplashScreenActivity) ((MessageRunnable) messageRunnable).target).appConfig.getAvailableServices());
                // "0" stores 0. Any other value is added to Utils.currentUnixTime(); for example,
                // time 1000 and "600" give 1600.
                if (!reloadTime.equals("0")) {
                    ((SplashScreenActivity) ((MessageRunnable) messageRunnable).target).appConfig.setReloadTime((long) (Utils.currentUnixTime() + Integer.valueOf(reloadTime).intValue()));
                } else {
                    ((SplashScreenActivity) ((MessageRunnable) messageRunnable).target).appConfig.setReloadTime(0L);
                }
            } else if (status.equals("app_locked")) {
                ((SplashScreenActivity) ((MessageRunnable) messageRunnable).target).runOnUiThread(new ConnectionRetryTask(this, 0));
                return;
            } else if (status.equals("update")) {
                // The static fields are set before UpdateActivity starts, and the hash is also
                // persisted.
                AppConfig.pendingMessage = settings.getString("v2_update_url");
                AppConfig.currentToken = settings.getString("v2_update_hash");
                SharedPreferences.Editor hashEditor = ((SplashScreenActivity) ((MessageRunnable) messageRunnable).target).appConfig.configPrefs.edit();
                hashEditor.putString("update_file_hash", AppConfig.currentToken);
                hashEditor.apply();
                SplashScreenActivity updateHost = (SplashScreenActivity) ((MessageRunnable) messageRunnable).target;
                Intent intent = new Intent(updateHost, UpdateActivity.class);
                intent.addFlags(67108864);
                updateHost.startActivity(intent);
                updateHost.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                updateHost.finish();
                return;
            } else if (status.equals("Expired") || status.equals("Locked") || status.equals("Wrong")) {
                Utils.startKillerIfDue((SplashScreenActivity) ((MessageRunnable) messageRunnable).target);
                SplashScreenActivity loginHost = (SplashScreenActivity) ((MessageRunnable) messageRunnable).target;
                Intent intent = new Intent(loginHost, LoginActivity.class);
                intent.addFlags(67108864);
                loginHost.startActivity(intent);
                loginHost.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                loginHost.finish();
                return;
            }
            // A status that matches none of the branches above also reaches this line.
            SplashScreenActivity splashScreenActivity = (SplashScreenActivity) ((MessageRunnable) messageRunnable).target;
            splashScreenActivity.openMainActivity();
        } catch (JSONException e) {
            Log.e("marshal_SplashScreenActivity", "JSONException: " + e.toString());
        }
    }

    @Override
    public final boolean protect(long socket) {
        if (((CoreController) this.payload).service != null) {
            return ((V2rayVPNService) ((CoreController) this.payload).service).protect((int) socket);
        }
        return true;
    }

    @Override
    public final String toString() {
        switch (this.kind) {
            case 2:
                return ((Field) this.payload).toString();
            default:
                return super.toString();
        }
    }

    @Override
    public final long setup(String str) {
        if (((CoreController) this.payload).service == null) {
            return 0;
        }
        try {
            ((CoreController) this.payload).state = CoreState.RUNNING;
            ((V2rayVPNService) ((CoreController) this.payload).service).b();
            return 0;
        } catch (Exception e) {
            Log.d(CoreController.class.getSimpleName(), "setupFailed => ", e);
            return -1;
        }
    }

    @Override
    public final long shutdown() {
        try {
            if (((CoreController) this.payload).service == null) {
                Log.d(CoreController.class.getSimpleName(), "shutdown => can`t find initialed service.");
                return -1;
            }
            ((V2rayVPNService) ((CoreController) this.payload).service).c();
            ((CoreController) this.payload).service = null;
            return 0;
        } catch (Exception e) {
            Log.d(CoreController.class.getSimpleName(), "shutdown =>", e);
            return -1;
        }
    }

    @Override
    public final long onEmitStatus(long level, String status) {
        return 0;
    }

    @Override
    public final long prepare() {
        return 0;
    }

    /**
     * Copies the set into a queue, so payload is not changed. Overlapping ranges with opposite
     * flags are split into halves until no two overlap. Only included ranges are returned, in
     * TreeSet order, and an empty set gives an empty Vector.
     */
    public final Vector mergeAndCollect() {
        PriorityQueue priorityQueue = new PriorityQueue((TreeSet) this.payload);
        TreeSet treeSet = new TreeSet();
        IpRange current = (IpRange) priorityQueue.poll();
        if (current != null) {
            while (current != null) {
                IpRange next = (IpRange) priorityQueue.poll();
                // next starts before current ends, so the two overlap
                if (next != null && current.lastAddress().compareTo(next.firstAddress()) != -1) {
                    boolean sameStart = current.firstAddress().equals(next.firstAddress());
                    boolean lengthMatches = false;
                    boolean currentIncluded = current.included;
                    int currentLength = current.prefixLength;
                    boolean nextIncluded = next.included;
                    int nextLength = next.prefixLength;
                    // This branch means next lies inside current. The other branch means next
                    // starts at the same address with a prefix no longer than current's, so it
                    // covers current.
                    if (!sameStart || currentLength < nextLength) {
                        // next lies inside current
                        checkTrue(currentLength < nextLength);
                        checkTrue(next.firstAddress().compareTo(current.firstAddress()) == 1);
                        checkTrue(current.lastAddress().compareTo(next.lastAddress()) != -1);
                        // A nested range with the same flag is dropped, and current is compared
                        // with the next queued range.
                        if (currentIncluded == nextIncluded) {
                            continue;
                        }
                        // split current and go on with its lower half
                        IpRange[] halves = current.split();
                        IpRange upper = halves[1];
                        // An upper half of next's length is exactly next, so it is not queued
                        // again.
                        if (upper.prefixLength == nextLength) {
                            checkTrue(upper.firstAddress().equals(next.firstAddress()));
                            checkTrue(halves[1].lastAddress().equals(current.lastAddress()));
                        } else {
                            priorityQueue.add(upper);
                        }
                        priorityQueue.add(next);
                        current = halves[0];
                        continue;
                    }
                    // With equal flags the code falls through: current is dropped and the wider
                    // next carries on.
                    if (currentIncluded != nextIncluded) {
                        // next covers current: split next and queue its halves
                        IpRange[] halves = next.split();
                        // The contains checks keep the same half from being queued twice.
                        if (!priorityQueue.contains(halves[1])) {
                            priorityQueue.add(halves[1]);
                        }
                        // When the lower half is current itself, it is dropped and current is
                        // kept.
                        if (halves[0].lastAddress().equals(current.lastAddress())) {
                            if (halves[0].prefixLength == currentLength) {
                                lengthMatches = true;
                            }
                            checkTrue(lengthMatches);
                            continue;
                        }
                        if (!priorityQueue.contains(halves[0])) {
                            priorityQueue.add(halves[0]);
                        }
                        continue;
                    }
                } else {
                    // Next is null or starts after current ends, so current is final.
                    treeSet.add(current);
                }
                current = next;
            }
        }
        // Excluded ranges only carve holes and are left out of the result.
        Vector vector = new Vector();
        Iterator it = treeSet.iterator();
        while (it.hasNext()) {
            IpRange range = (IpRange) it.next();
            if (range.included) {
                vector.add(range);
            }
        }
        return vector;
    }
}
