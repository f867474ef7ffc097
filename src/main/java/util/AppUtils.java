/*
 * Helpers for the screens and the V2Ray files: a context whose resources use the chosen language,
 * the path of an assets folder under the app's files directory, and a copy of a stream into a
 * file.
 */
package util;

import android.content.Context;
import android.content.res.Configuration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * The locale wrapper of the screens and the V2Ray asset folder.
 */
public final class AppUtils {

    // The Farsi setting picks "fa", otherwise "en".
    public static Context wrapWithLocale(Context context, boolean isFa) {
        // Besides the returned context, the process-wide default locale changes too, which affects
        // formatting elsewhere in the app.
        Locale locale = new Locale(isFa ? "fa" : "en");
        Locale.setDefault(locale);
        // A copy of the configuration is changed, so the original context's resources keep their
        // settings.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }

    public static String getUserAssetsPath(Context context) {
        File dir = new File(context.getFilesDir(), "assets");
        // mkdirs does nothing when the folder exists; its result is not checked.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static void copyFile(File target, InputStream stream) throws IOException {
        // Both streams are closed when the copy ends or fails, the caller's input stream included.
        try (InputStream in = stream; FileOutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
