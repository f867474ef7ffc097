/*
 * Runs a VPN session whose handshake and packet forwarding are done in native code, with this
 * class supplying settings, the tunnel interface and lifecycle handling. A START_SERVICE intent
 * stores the server address, credentials and fingerprint list, ends any earlier session, starts a
 * countdown timer and a worker thread, and puts the service in the foreground. startVpnConnection
 * asks native code for a TLS session using one of four client profiles, reads a session cookie
 * from the reply and fetches a text config. It then builds a tunnel from that config's address,
 * netmask, MTU and DNS entries and hands the tunnel's descriptor to native code. The shared flags
 * stopped and connected are read and written by the start path, the connect sequence and
 * stopAllProcesses, which runs on STOP_SERVICE, on any exception while connecting, when native
 * code logs "disconnected", and on revoke.
 */
package com.velnerix.vpn.mapproto;

import app.tasks.DelayedRunnable;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.annotation.Keep;

import com.velnerix.ancvpn.R;
import com.velnerix.vpn.AppConfig;
import com.velnerix.vpn.GlobalLogHub;
import com.velnerix.vpn.MainActivity;
import com.velnerix.vpn.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import notification.NotificationHelper;

public class MapVpnService extends VpnService {
   public static final int REQUEST_CODE = 0;
   public ParcelFileDescriptor tunInterface;
   public String serverAddress;
   public String fingerprint;
   public String username;
   public String password;
   /**
    * Reset to 443 on every start, and replaced only when the stored address carries a ":port"
    * suffix.
    */
   public int port = 443;
   public final ServiceBinder binder = new ServiceBinder(this);
   public long connectTime = 0L;
   /**
    * Cleared on START_SERVICE and set by teardown; the connect sequence and broadcastConnected
    * both check it, so a stop that lands mid-connect leaves no tunnel and no "connected" notice.
    */
   public boolean stopped = false;
   public CountDownTimer countdownTimer;
   public Thread vpnThread;
   /**
    * Becomes true only after the tunnel is established and its descriptor has been passed to
    * native code.
    */
   public boolean connected = false;

   public MapVpnService() {
      new Handler();
   }

   static {
      // The native methods declared below are bound from this library, loaded once when the class
      // is initialised.
      System.loadLibrary("myssl2");
   }

   /**
    * Blocking connect sequence whose results are side effects on service. An empty config string
    * returns quietly with nothing built, while any exception logs the error, posts the
    * cannot-connect message and tears down.
    */
   public static void startVpnConnection(MapVpnService service) {
      try {
         Log.d("MarshVPN_service", "runVpnConnection: " + service.serverAddress);
         String[] parts;
         if (service.serverAddress.contains(":")) {
            parts = service.serverAddress.split(":");
            service.serverAddress = parts[0];
            service.port = Integer.parseInt(parts[1]);
         }

         String confTxt = service.fetchServerConfig(service.port, service.serverAddress);
         if (!confTxt.isEmpty()) {
            // Only entries 0 and 1 are read below, so a config with fewer than two MA-DNS lines
            // throws and ends in teardown.
            ArrayList<String> dnsServers = parseDnsServers(confTxt);
            ConnectionConfig config = new ConnectionConfig(service, confTxt);
            NetworkAddress vpnAddress = new NetworkAddress(config.address, 0, config.netmask);
            Log.d("MarshVPN_service", "ip/netmask: " + vpnAddress.address + ":" + vpnAddress.prefixLength);
            Log.d("MarshVPN_service", "dns: " + dnsServers.get(0) + "/" + dnsServers.get(1));
            int sockfd = service.getSocketFd();
            // -1 is the value getSocketFd returns for no socket. A stop during the fetch has
            // already torn down, so no tunnel is made after it.
            if (sockfd != -1 && !service.stopped) {
               Log.d("MarshVPN_service", "runVpnConnection: sockfd: " + sockfd);
               // protect keeps the native socket's own traffic to the server out of the tunnel
               // about to be created; without it those packets would loop back into the VPN.
               service.protect(sockfd);
               VpnService.Builder builder = service.new Builder();
               builder.setSession("MAPService");
               builder.setConfigureIntent(service.getMainActivityIntent());
               builder.addAddress(vpnAddress.address, vpnAddress.prefixLength);
               builder.addRoute("0.0.0.0", 0);
               builder.addDnsServer(dnsServers.get(0));
               builder.addDnsServer(dnsServers.get(1));
               if (AppConfig.getInstance(service).isConfigPerApp()) {
                  Iterator iterator = AppConfig.getInstance(service).getDisallowedApps().iterator();

                  while(iterator.hasNext()) {
                     String app = (String)iterator.next();
                     // An app that is no longer installed is skipped; the others are still excluded.
                     try {
                        builder.addDisallowedApplication(app);
                     } catch (PackageManager.NameNotFoundException e) {
                     }
                  }
               }

               // The MTU arrives as text from the config; a non-numeric value throws and triggers
               // teardown.
               builder.setMtu(Integer.parseInt(config.mtu));
               if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                  VpnNotificationHelper.configureBuilder(builder);
               }

               // establish returns null when the app is not prepared as the VPN, and the getFd
               // call then throws into the catch below.
               service.tunInterface = builder.establish();
               int fd = service.tunInterface.getFd();
               // Native code receives the tunnel descriptor before data handling starts; connected
               // is broadcast and set only after both.
               service.useVPNFileDescriptor(fd);
               service.startVpnDataHandling();
               service.broadcastConnected();
               service.connected = true;
            }
         }
      } catch (Exception e) {
         GlobalLogHub.getInstance().dispatchLog(service.getString(R.string.error_cant_connect));
         Log.d("MarshVPN_service", "IOException: " + e);
         service.stopAllProcesses();
      }

   }

   public static ArrayList<String> parseDnsServers(String configString) {
      ArrayList<String> dnsServers = new ArrayList();
      String regex = "MA-DNS: (\\d+\\.\\d+\\.\\d+\\.\\d+)";
      Pattern pattern = Pattern.compile(regex);
      Matcher matcher = pattern.matcher(configString);

      while(matcher.find()) {
         String dnsServer = matcher.group(1);
         dnsServers.add(dnsServer);
      }

      return dnsServers;
   }

   /**
    * fetchServerConfig treats a returned 0 as failure.
    */
   public synchronized native long initSSLContext(int agentType);

   /**
    * The returned text is scanned for the midc cookie; null or empty counts as failure.
    */
   public native String createSSLSocket(long sslContext, String host, int port, String user, String password);

   public native void initiateLogging();

   public native int getSocketFd();

   /**
    * cookie is null when the handshake reply carried no midc cookie.
    */
   public native String getConfigFromServer(String host, int port, String cookie);

   public native void startVpnDataHandling();

   public native void stopVPN();

   public native void useVPNFileDescriptor(int fd);

   // Picks a TLS fingerprint from the comma-separated list (or a random one) and fetches the server config.
   public final String fetchServerConfig(int port, String serverAddress) {
      this.initiateLogging();
      String userAgent = this.fingerprint;
      Log.d("MarshVPN_service", "getRandomUserAgent: " + userAgent);
      int userAgentValue;
      // A lone "random", or a list that splits to nothing such as ",,,", becomes the literal
      // "random". A null fingerprint throws here and is caught by startVpnConnection.
      if (userAgent.split(",").length == 0 || userAgent.split(",").length == 1 && userAgent.split(",")[0].equals("random")) {
         userAgent = "random";
      }

      // The reference comparison holds because every path to "random" goes through the assignment
      // of the literal above.
      if (userAgent == "random") {
         Random random = new Random();
         int[] values = UserAgentUtil.values(4);
         userAgentValue = values[random.nextInt(values.length)];
         userAgentValue = UserAgentUtil.ordinal(userAgentValue);
      } else {
         // Each listed name has an equal chance, so a two-name list gives each one half; any
         // unrecognised name, including a blank entry, maps to 3.
         String selectedUserAgent = userAgent.split(",")[(new Random()).nextInt(userAgent.split(",").length)];
         switch(selectedUserAgent) {
         case "chrome_desktop":
            userAgentValue = 0;
            break;
         case "chrome_android":
            userAgentValue = 1;
            break;
         case "safari":
            userAgentValue = 2;
            break;
         default:
            userAgentValue = 3;
         }
      }

      Log.d("MarshVPN_service", "getRandomUserAgent val: " + userAgentValue);
      // The chosen profile goes out on the app broadcast with type "agent"; for a value outside 0
      // to 3 no "value" extra is added, but the broadcast is still sent.
      Intent intent = new Intent("marshvpn_broadcast");
      intent.putExtra("type", "agent");
      String agentName;
      if (userAgentValue == 0) {
         agentName = "AGENT_CHROME_DESKTOP";
         intent.putExtra("value", agentName);
      } else if (userAgentValue == 1) {
         agentName = "AGENT_CHROME_ANDROID";
         intent.putExtra("value", agentName);
      } else if (userAgentValue == 2) {
         agentName = "AGENT_SAFARI";
         intent.putExtra("value", agentName);
      } else if (userAgentValue == 3) {
         agentName = "AGENT_CLAVISTER";
         intent.putExtra("value", agentName);
      }

      this.sendBroadcast(intent);
      String midc = null;
      // A 0 context ends the fetch with "", which startVpnConnection treats as nothing to connect.
      long ssl = this.initSSLContext(userAgentValue);
      if (ssl == 0L) {
         Log.d("MarshVPN_service", "createSecureSocket2: empty 0");
         return "";
      } else {
         String info = this.createSSLSocket(ssl, serverAddress, port, this.username, this.password);
         if (info == null) {
            Log.d("MarshVPN_service", "createSecureSocket2: empty 1");
            return "";
         } else if (!info.isEmpty()) {
            // Captures the cookie value up to the first ';', e.g. "Set-Cookie: midc=abc123;
            // Path=/" gives "abc123"; when absent, the config request goes ahead with a null
            // cookie.
            String regex = "Set-Cookie: midc=([^;]+)";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(info);
            if (matcher.find()) {
               midc = matcher.group(1);
            }

            return this.getConfigFromServer(serverAddress, port, midc);
         } else {
            Log.d("MarshVPN_service", "createSecureSocket2: empty 2");
            return "";
         }
      }
   }

   /**
    * startTime carries the connectTime set in onStartCommand.
    */
   public final void broadcastConnected() {
      if (!this.stopped) {
         Intent intent = new Intent("marshvpn_broadcast");
         intent.putExtra("type", "connected");
         intent.putExtra("startTime", this.connectTime);
         this.sendBroadcast(intent);
      }
   }

   @SuppressLint({"UnspecifiedImmutableFlag"})
   @Keep
   private PendingIntent getMainActivityIntent() {
      Intent intent = new Intent(this.getBaseContext(), MainActivity.class);
      intent.setAction("android.intent.action.MAIN");
      intent.addCategory("android.intent.category.LAUNCHER");
      // Set as the configure intent, so the system VPN settings entry opens the launcher activity.
      return PendingIntent.getActivity(this, REQUEST_CODE, intent, PendingIntent.FLAG_IMMUTABLE);
   }

   /**
    * Every line is logged, but only the exact text "disconnected" tears the session down.
    */
   public void onLog(String text) {
      Log.d("sslutils_onlog", "onLog: " + text);
      if (text.equals("disconnected")) {
         this.stopAllProcesses();
      }

   }

   /**
    * Each step has its own try so a failure in one still lets the rest run. Native forwarding is
    * stopped and the flags set before the tunnel is closed, so a connect still in progress sees
    * stopped.
    */
   public final void stopAllProcesses() {
      Log.d("MarshVPN_service", "stopAllProcess: stop...");
      this.stopVPN();
      this.connectTime = 0L;
      this.stopped = true;
      this.connected = false;

      try {
         if (this.tunInterface != null) {
            this.tunInterface.close();
            this.tunInterface = null;
         }
      } catch (Exception e) {
      }

      try {
         if (this.countdownTimer != null) {
            this.countdownTimer.cancel();
            this.countdownTimer = null;
         }
      } catch (Exception e) {
      }

      try {
         this.stopVPN();
         if (this.vpnThread != null) {
            this.vpnThread.interrupt();
            this.vpnThread = null;
         }
      } catch (Exception e) {
      }

      try {
         // true also removes the ongoing notification.
         this.stopForeground(true);
      } catch (Exception e) {
      }

      try {
         this.stopSelf();
      } catch (Exception e) {
         Log.d("MarshVPN_service", "stopAllProcess: stop kon error: " + e);
      }

   }

   @Override
   public final IBinder onBind(Intent intent) {
      Log.d("MarshVPN_service", "bind: ok");
      return this.binder;
   }

   @Override
   public final boolean onUnbind(Intent intent) {
      Log.d("MarshVPN_service", "onUnbind: ok");
      return super.onUnbind(intent);
   }

   @Override
   public final void onCreate() {
      super.onCreate();
   }

   @Override
   public final int onStartCommand(Intent intent, int flags, int startId) {
      // No intent means there is no address or credentials to connect with, so the service marks
      // itself stopped and ends.
      if (intent == null) {
         Log.e("MarshVPN_service", "MapVPNService started with null intent");
         this.stopped = true;
         this.connected = false;
         this.stopSelf();
         // The system does not restart the service after it is killed.
         return START_NOT_STICKY;
      } else {
         if ("STOP_SERVICE".equals(intent.getAction())) {
            this.stopAllProcesses();
         } else if ("START_SERVICE".equals(intent.getAction())) {
            // State, port and credentials are reset so nothing from a previous session carries
            // over; stopVPN and interrupting the old worker end that session first.
            this.stopped = false;
            this.connected = false;
            this.serverAddress = intent.getStringExtra("address");
            this.port = 443;
            this.username = intent.getStringExtra("username");
            this.password = intent.getStringExtra("password");
            this.fingerprint = intent.getStringExtra("fingerprint");
            this.stopVPN();
            if (this.vpnThread != null) {
               this.vpnThread.interrupt();
               this.vpnThread = null;
            }

            try {
               if (this.countdownTimer != null) {
                  this.countdownTimer.cancel();
                  this.countdownTimer = null;
               }
            } catch (Exception e) {
            }

            // A fresh timer and worker replace any earlier ones; stopAllProcesses cancels and
            // interrupts them.
            this.countdownTimer = (new VpnCountdownTimer(this, this)).start();
            this.vpnThread = new Thread(new DelayedRunnable(21, this), "VPNThread");
            this.vpnThread.start();
            NotificationChannel channel = null;
            Notification notification;
            // From Android O a notification channel must exist before the foreground notification
            // is posted.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
               channel = NotificationHelper.createNotificationChannel();
               NotificationManager notificationManager = this.getSystemService(NotificationManager.class);
               if (notificationManager != null) {
                  notificationManager.createNotificationChannel(channel);
               }
            }

            Intent launchIntent = this.getPackageManager().getLaunchIntentForPackage(this.getApplicationContext().getPackageName());
            if (launchIntent != null) {
               launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }

            PendingIntent pending = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder builder;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
               builder = NotificationHelper.createNotificationBuilder(this);
            } else {
               builder = new Notification.Builder(this);
            }

            builder.setContentText(this.getString(R.string.vpn_notif_connected)).setSmallIcon(R.drawable.baseline_key_24).setContentIntent(pending).setOngoing(true);
            notification = builder.build();

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
               VpnNotificationHelper.startForegroundCompat(this, notification);
            } else {
               this.startForeground(1234, notification);
            }

            // Recorded after the worker starts; broadcastConnected later sends this value as
            // startTime.
            this.connectTime = Utils.currentUnixTime();
         }

         // START_NOT_STICKY for every action, so a killed session is not resumed without a new
         // start.
         return START_NOT_STICKY;
      }
   }

   @Override
   public final void onDestroy() {
      Log.d("MarshVPN_service", "onDestroy: calling");
      super.onDestroy();
   }

   @Override
   public final void onRevoke() {
      // The system calls onRevoke when VPN permission is withdrawn or another VPN takes over, and
      // the session is torn down the same way as a user stop.
      this.stopAllProcesses();
   }

}
