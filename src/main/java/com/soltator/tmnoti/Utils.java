package com.soltator.tmnoti;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers of the notice library: logging, preferences, JSON, image files and intents.
 */
public final class Utils {
    private static final String TAG = "TmNoti";
    private static final String SP_NAME = "tmnoti";
    private static final String IMG_FOLDER = "tmnoti_img";

    private Utils() {
    }

    /**
     * Logs only while TmNotiImpl.logSwitch() is on. caller is the calling object or its class;
     * its simple name prefixes the message.
     */
    public static void debug(Object caller, String msg) {
        if (TmNotiImpl.logSwitch()) {
            Log.d(TAG, callerName(caller) + ": " + msg);
        }
    }

    public static void info(Object caller, String msg) {
        if (TmNotiImpl.logSwitch()) {
            Log.i(TAG, callerName(caller) + ": " + msg);
        }
    }

    private static String callerName(Object caller) {
        final Class<?> c = caller instanceof Class ? (Class<?>) caller : caller.getClass();
        return c.getSimpleName();
    }

    public static boolean hasValue(String s) {
        return !TextUtils.isEmpty(s);
    }

    /**
     * The library's own preferences file, apart from the app's.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Null for null or text that is not a JSON object.
     */
    public static JSONObject parseJsonString(String s) {
        if (s == null) {
            return null;
        }
        try {
            return new JSONObject(s);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Reads the whole stream as UTF-8 and closes it.
     */
    public static String readStringFromInputStream(InputStream in) throws IOException {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            final StringBuilder sb = new StringBuilder();
            final char[] buffer = new char[4096];
            int n;
            while ((n = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, n);
            }
            return sb.toString();
        }
    }

    /**
     * True for an http or https URL.
     */
    public static boolean isValidatedUrl(String url) {
        return URLUtil.isNetworkUrl(url);
    }

    /**
     * The folder downloaded images live in, created if missing.
     */
    public static File getTmNotiImgFolder(Context context) {
        final File folder = new File(context.getFilesDir(), IMG_FOLDER);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    /**
     * The local file of an image URL: the MD5 of the URL plus the URL's extension, so the same
     * URL always maps to the same file.
     */
    public static File convertImageUrlToLocalFile(File folder, String url) {
        String name;
        try {
            final byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            name = String.format(Locale.US, "%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            name = String.valueOf(url.hashCode());
        }
        final String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (hasValue(extension)) {
            name += "." + extension;
        }
        return new File(folder, name);
    }

    /**
     * Downloads url into its local file. The data goes to a temporary file first and is renamed
     * at the end, so a broken download never looks like a present file. Throws on a non-200
     * answer or an I/O error.
     */
    public static void fetchAndSaveFile(File folder, String url) throws Exception {
        final File file = convertImageUrlToLocalFile(folder, url);
        final File tmpFile = new File(folder, file.getName() + ".tmp");
        folder.mkdirs();
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(20));
            connection.setReadTimeout((int) TimeUnit.SECONDS.toMillis(20));
            final int responseCode = connection.getResponseCode();
            if (HttpURLConnection.HTTP_OK != responseCode) {
                throw new IOException("Download failed: http response code " + responseCode + " " + url);
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(tmpFile)) {
                final byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            if (!tmpFile.renameTo(file)) {
                throw new IOException("Cannot rename " + tmpFile + " to " + file);
            }
        } finally {
            connection.disconnect();
            tmpFile.delete();
        }
    }

    /**
     * Turns a config colour ("FF0000", "#ff0000", "0xFF0000") into the "#RRGGBB" or "#AARRGGBB"
     * form Color.parseColor accepts. Anything else, such as a colour name, is returned trimmed.
     */
    public static String normalizeColor(String color) {
        if (color == null) {
            return null;
        }
        String c = color.trim();
        if (c.startsWith("#")) {
            return c;
        }
        if (c.startsWith("0x") || c.startsWith("0X")) {
            c = c.substring(2);
        }
        if ((c.length() == 6 || c.length() == 8) && c.matches("[0-9a-fA-F]+")) {
            return "#" + c;
        }
        return c;
    }

    /**
     * A notice's intent string: an http(s) or market link gives ACTION_VIEW on it, the name of an
     * existing class gives an intent for that component. Null when empty or neither.
     */
    public static Intent parseIntent(Context context, String intentString) {
        if (!hasValue(intentString)) {
            return null;
        }
        final Uri uri = Uri.parse(intentString);
        if (isValidatedUrl(intentString) || "market".equalsIgnoreCase(uri.getScheme())) {
            return new Intent(Intent.ACTION_VIEW, uri);
        }
        try {
            Class.forName(intentString);
            return new Intent().setClassName(context, intentString);
        } catch (ClassNotFoundException e) {
            debug(Utils.class, "Not a link or class: " + intentString);
            return null;
        }
    }

    /**
     * Starts the activity; a failure is reported, not thrown.
     */
    public static void startActivity(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (Throwable e) {
            TmNotiImpl.handleException(e);
        }
    }

    /**
     * The Play Store link of a package.
     */
    public static String googlePlayMarket(String packageName) {
        return "market://details?id=" + packageName;
    }
}
