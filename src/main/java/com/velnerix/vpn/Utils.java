/*
 * Static helpers shared across screens: hashing, the AES-CBC decoder for AppConfig's encrypted
 * strings, and building the login request and server prompt from the decrypted templates. There
 * are also remaining-time text, network type, asset loading, locale switching and a styled alert
 * dialog. startKillerIfDue ties AppConfig's reload time to VpnKillerService, starting it once the
 * saved time has passed. showAlertDialog is the one instance method; it routes each dismissal to
 * the caller's Callback through DialogDismissListener.
 */
package com.velnerix.vpn;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velnerix.ancvpn.R;
import dialog.DialogHelper;
import notification.NotificationHelper;

import dev.dev7.lib.v2ray.ReceiverHolder;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Utils {

    public static final int startIndex = 0;
    /**
     * Lowercase hex, two characters per byte, so always 32 characters. The text is encoded with
     * the platform default charset, and "0" comes back if MD5 is unavailable.
     */
    public static String md5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(text.getBytes());
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException ex) {
            return "0";
        }
    }

    public static void startKillerIfDue(final SplashScreenActivity activity) {
        // Fires only when a reload time is set (above 0) and the current Unix second is past it.
        // For example, reload 1000 with now at 1001 triggers, but now at 1000 doesn't.
        if(AppConfig.getInstance(activity).getReloadTime() > 0 && Utils.currentUnixTime() > AppConfig.getInstance(activity).getReloadTime()){
            try {
                // Cleared before the service starts, so the stop runs once even if a later step
                // throws. Every exception in this block is swallowed.
                AppConfig.getInstance(activity).setReloadTime(0L);
                AppConfig.getInstance(activity).setStart(false);
                Intent stopVpnIntent = new Intent(activity, VpnKillerService.class);
                // From Android O the service must be started in the foreground, which
                // NotificationHelper handles.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationHelper.startForegroundService(activity,stopVpnIntent);
                } else {
                    activity.startService(stopVpnIntent);
                }
                ReceiverHolder.stop(activity);
            }catch (Exception ignored){}
        }
    }

    public static String getRemainingTime(Context context, String expiryDateString, Boolean devCheck) {
        // Parses in the device's default time zone. An unparseable date gives "0".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date expiryDate;
        Date currentDate = new Date();

        try {
            expiryDate = sdf.parse(expiryDateString);
        } catch (ParseException ignored) {
            return "0";
        }

        long diffInMillies = expiryDate.getTime() - currentDate.getTime();

        if (diffInMillies < 0) {
            return "expired";
        }

        // Whole days, truncated: 29 hours gives 1. With devCheck only this bare count is returned.
        long days = diffInMillies / (1000 * 60 * 60 * 24);
        if(devCheck){
            return String.valueOf(days);
        }
        long remainingMillis = diffInMillies % (1000 * 60 * 60 * 24);

        // Under one day the text switches to whole hours: 5 h 40 min gives "5", and the last hour
        // gives "0".
        if (String.valueOf(days).equals("0")) {
            long hours = remainingMillis / (1000 * 60 * 60);
            return context.getString(R.string.hoursRemaining, String.valueOf(hours));
        } else {
            return context.getString(R.string.daysRemaining, String.valueOf(days));
        }
    }

    public static String aesDecrypt(String base64Input){
        // The decoded bytes are a 16-byte IV, then ciphertext, then a 16-byte AES key at the end.
        // A 48-byte input splits into 16 IV, 16 ciphertext and 16 key bytes. Malformed Base64
        // makes Base64.decode throw, and nothing here catches it.
        byte[] decoded = Base64.decode(base64Input, Base64.DEFAULT);
        // Fewer than 17 bytes can't hold an IV plus anything more, so null is returned and callers
        // must handle it.
        if (decoded.length < 16 + 1) return null;

        byte[] iv = Arrays.copyOfRange(decoded, 0, 16);
        byte[] body = Arrays.copyOfRange(decoded, 16, decoded.length);
        byte[] key = Arrays.copyOfRange(body, body.length - 16, body.length);;
        byte[] ciphertext = Arrays.copyOfRange(body, 0, body.length - 16);

        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            // The IV length is the cipher's block size, 16 for AES.
            IvParameterSpec ivSpec = new IvParameterSpec(iv, 0, cipher.getBlockSize());
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            byte[] plainBytes = cipher.doFinal(ciphertext);
            // The plaintext becomes a String in the platform default charset.
            return new String(plainBytes);
        } catch (NoSuchAlgorithmException |
                 NoSuchPaddingException |
                 InvalidAlgorithmParameterException |
                 InvalidKeyException |
                 IllegalBlockSizeException |
                 BadPaddingException ignored) {
            // A wrong key, bad padding or a bad length yields null instead of an exception.
            return null;
        }
    }

    public static void showServerPrompt(Context context, int serverNumber){
        // serverNumber must be a valid serverHosts index. The prompt's result goes to a
        // LoginRequestCallback for the same server.
        String finalDialog = String.format(aesDecrypt(AppConfig.dialogTemplate), aesDecrypt((String) AppConfig.serverHosts.get(serverNumber)), AppConfig.expectedHash);
        DialogHelper.show(Boolean.TRUE, finalDialog, new LoginRequestCallback(context, serverNumber));

    }

    public static String buildLoginPayload(Context context, int serverNumber) {
        // Stays empty if encoding fails, so the request is still built.
        String deviceInfo = "";
        try {
            // UTF-8 form encoding turns spaces into + and the parentheses into %28 and %29.
            deviceInfo = URLEncoder.encode(
                    Build.MANUFACTURER + "-" + Build.MODEL + " (" + Build.VERSION.RELEASE + ")"
                    , "UTF-8");
        } catch (Exception ignored) {}

        // Arguments follow the order the request template expects. Username, password and device
        // id default to empty strings when never saved.
        return String.format(
                aesDecrypt(AppConfig.requestTemplate),
                aesDecrypt((String) AppConfig.serverHosts.get(serverNumber)),
                AppConfig.getInstance(context).getUsername(),
                AppConfig.getInstance(context).prefs.getString("password", ""),
                AppConfig.getInstance(context).prefs.getString("device_id", ""),
                AppConfig.expectedHash,
                AppConfig.appVersion,
                deviceInfo
        );
    }

    /**
     * Returns null when the asset can't be opened or BitmapFactory can't decode it.
     */
    public static Bitmap loadAssetBitmap(Context context, String assetPath) {
        AssetManager assetManager = context.getResources().getAssets();
        Bitmap bitmap = null;

        try {
            InputStream istr = assetManager.open(assetPath);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    public static String getNetworkType(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            // No active network, or one not yet connected, gives the no-connection text.
            if (networkInfo == null || !networkInfo.isConnected()) {
                return "No Internet Connection";
            }

            int type = networkInfo.getType(); // WiFi, MOBILE, etc.
            int subType = networkInfo.getSubtype(); // 2G, 3G, 4G, 5G...

            if (type == ConnectivityManager.TYPE_WIFI) {
                return "wifi";
            } else if (type == ConnectivityManager.TYPE_MOBILE) {
                switch (subType) {
                    case TelephonyManager.NETWORK_TYPE_GPRS: return "GPRS (2G)";
                    case TelephonyManager.NETWORK_TYPE_EDGE: return "EDGE (2G)";
                    case TelephonyManager.NETWORK_TYPE_UMTS: return "UMTS (3G)";
                    case TelephonyManager.NETWORK_TYPE_HSDPA: return "HSDPA (3G)";
                    case TelephonyManager.NETWORK_TYPE_HSUPA: return "HSUPA (3G)";
                    case TelephonyManager.NETWORK_TYPE_HSPA: return "HSPA (3G)";
                    case TelephonyManager.NETWORK_TYPE_LTE: return "LTE (4G)";
                    case TelephonyManager.NETWORK_TYPE_NR: return "5G"; // requires API 29+
                    case TelephonyManager.NETWORK_TYPE_CDMA: return "CDMA (2G)";
                    case TelephonyManager.NETWORK_TYPE_EVDO_0: return "EVDO 0 (3G)";
                    case TelephonyManager.NETWORK_TYPE_EVDO_A: return "EVDO A (3G)";
                    // Any mobile subtype not listed above falls to "Unknown".
                    default: return "Unknown";
                }
            } else {
                return "Unknown";
            }
        }catch (Exception e){
            // Any failure, such as a null system service, returns "error" instead of throwing.
            return "error";
        }
    }

    // Load the native library that backs amigod()
    static { System.loadLibrary("marshchecker"); }

    // Native check implemented in the marshchecker library
    public static native int amigod();

    // Generate a SHA-256 hash (in hexadecimal format) of the given byte array
    public static String sha256Hex(byte[] data) {
        try {
            // Create an instance of MessageDigest for SHA-256 algorithm
            MessageDigest digest = MessageDigest.getInstance("SHA-256");

            // Compute the hash and get the byte array output
            byte[] hashBytes = digest.digest(data);

            // Use a StringBuilder to convert the byte array into a hexadecimal string (lowercase)
            StringBuilder hex = new StringBuilder();
            for (byte b : hashBytes) {
                hex.append(String.format("%02x", b)); // format each byte as 2-digit hex
            }

            return hex.toString();  // Return the final hex string

        } catch (NoSuchAlgorithmException e) {
            // If SHA-256 is not available, log the error
            Log.e("marshal_sec", "SHA-256 algorithm not available.", e);
            return null;  // Return null in case of failure
        }
    }

    /**
     * Whole seconds since the Unix epoch, the unit reload times are compared in.
     */
    public static long currentUnixTime() {
        return (int)( System.currentTimeMillis() / 1000L);
    }

    public static void openUrl(Context context, String url){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // Throws if no installed app can handle the URL.
        context.startActivity(intent);
    }

    public static void setAppLanguage(Context context, Boolean isFa) {
        String languageCode = isFa ? "fa" : "en";
        Locale locale = new Locale(languageCode);
        // Changes the JVM-wide default locale as well as this context's resources. Text already on
        // screen keeps its language until it is reloaded.
        Locale.setDefault(locale);

        Configuration config = new Configuration();
        config.setLocale(locale);

        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    public final void showAlertDialog(Context context, LinearLayout alertContainer, String type, String headMessage, String bodyMessage, Callback dismissCallback) {
        // Any exception skips the dialog and is swallowed, and dismissCallback is then never
        // called.
        try {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            // Inflated into alertContainer; the views below are looked up in the returned view.
            View dialogView = layoutInflater.inflate(R.layout.alert_dialog, alertContainer);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, R.style.myDialog);

            dialogBuilder.setView(dialogView);

            Dialog alertDialog;
            alertDialog = dialogBuilder.create();

            if (alertDialog.getWindow() != null) {
                alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            ImageView alertIcon = dialogView.findViewById(R.id.alertDialog_icon);
            LinearLayout alertIconHolder = dialogView.findViewById(R.id.iconHolder);
            Button alertCloseButton = dialogView.findViewById(R.id.alertDialog_closebtn);

            // An unknown type keeps the layout's default icon and stays cancelable.
            switch (type) {
                case "error":
                    alertIcon.setImageResource(R.drawable.error);
                    break;

                case "warning":
                    alertIcon.setImageResource(R.drawable.outline_info_24);
                    // Back and outside touches can't cancel it, so only the close button dismisses
                    // it.
                    alertDialog.setCancelable(false);
                    break;

                case "success":
                    alertIcon.setImageResource(R.drawable.done);
                    alertCloseButton.setBackgroundColor(context.getResources().getColor(R.color.green_close));
                    // With the close button hidden and cancelling blocked, the dialog stays until
                    // code dismisses it.
                    alertCloseButton.setVisibility(View.INVISIBLE);
                    alertDialog.setCancelable(false);
                    break;

                case "message":
                    alertIcon.setVisibility(View.INVISIBLE);
                    alertIconHolder.setVisibility(View.INVISIBLE);
                    break;
            }

            alertCloseButton.setText(context.getString(R.string.alert_close_btn));

            TextView headMessageView = dialogView.findViewById(R.id.alertdialog_head_msg);
            headMessageView.setText(headMessage);
            // Message dialogs drop both the heading and the icon, leaving only the body.
            if (type.equals("message")) {
                headMessageView.setVisibility(View.GONE);
            }

            TextView bodyMessageView = dialogView.findViewById(R.id.alertdialog_body_msg);
            bodyMessageView.setText(bodyMessage);

            alertCloseButton.setOnClickListener(view -> alertDialog.dismiss());

            // Runs for every way the dialog closes, including the close button.
            alertDialog.setOnDismissListener(new DialogDismissListener(dismissCallback));

            alertDialog.show();

        } catch (Exception ignored) {
        }
    }


}
