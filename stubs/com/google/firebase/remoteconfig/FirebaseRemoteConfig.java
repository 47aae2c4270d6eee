// Stand-in for Firebase Remote Config's FirebaseRemoteConfig (com.google.firebase.remoteconfig), which is not available here.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for Firebase Remote Config. The console is a local properties file: fetch() reads the
 * file named by the system property "firebase.remoteconfig.file" (no property or no file: the
 * fetch succeeds with no values), activateFetched() makes those values active, and getString
 * gives the active value, else the default from setDefaults, else "". Calls are logged under
 * the tag "FirebaseRemoteConfig".
 */
public class FirebaseRemoteConfig {
    private static final String TAG = "FirebaseRemoteConfig";
    /** System property naming the properties file that plays the console. */
    public static final String FILE_PROPERTY = "firebase.remoteconfig.file";

    private static FirebaseRemoteConfig sInstance;

    private final Map<String, String> mDefaults = new HashMap<>();
    private Map<String, String> mActive = new HashMap<>();
    private Map<String, String> mFetched;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseRemoteConfig();
        }
        return sInstance;
    }

    /**
     * Reads the defaults from an XML resource of the form
     * &lt;defaultsMap&gt;&lt;entry&gt;&lt;key&gt;..&lt;/key&gt;&lt;value&gt;..&lt;/value&gt;&lt;/entry&gt;&lt;/defaultsMap&gt;,
     * with the context kept by FirebaseApp.initializeApp.
     */
    public synchronized void setDefaults(int xmlResId) {
        final XmlResourceParser parser = FirebaseApp.getInstance().getApplicationContext()
                .getResources().getXml(xmlResId);
        try {
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "key".equals(parser.getName())) {
                    key = parser.nextText();
                } else if (event == XmlPullParser.START_TAG && "value".equals(parser.getName())) {
                    value = parser.nextText();
                } else if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName())) {
                    mDefaults.put(key, value == null ? "" : value);
                    key = null;
                    value = null;
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("bad remote-config defaults xml", e);
        } finally {
            parser.close();
        }
        Log.i(TAG, "setDefaults " + mDefaults);
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        Log.i(TAG, "setConfigSettings(developerMode=" + settings.isDeveloperModeEnabled() + ")");
    }

    /** Reads the properties file now; cacheExpirationSeconds is only logged. */
    public synchronized Task<Void> fetch(long cacheExpirationSeconds) {
        final String path = System.getProperty(FILE_PROPERTY);
        final Map<String, String> fetched = new HashMap<>();
        if (path != null && new File(path).isFile()) {
            final Properties properties = new Properties();
            try (InputStream in = new FileInputStream(path)) {
                properties.load(in);
            } catch (IOException e) {
                Log.i(TAG, "fetch(" + cacheExpirationSeconds + ") failed: " + e);
                return Task.forException(e);
            }
            for (String name : properties.stringPropertyNames()) {
                fetched.put(name, properties.getProperty(name));
            }
        }
        mFetched = fetched;
        Log.i(TAG, "fetch(" + cacheExpirationSeconds + ") from " + path + ": " + fetched);
        return Task.forResult(null);
    }

    /** Makes the last fetched values active; false when nothing was fetched since. */
    public synchronized boolean activateFetched() {
        if (mFetched == null) {
            Log.i(TAG, "activateFetched: nothing fetched");
            return false;
        }
        mActive = mFetched;
        mFetched = null;
        Log.i(TAG, "activateFetched " + mActive);
        return true;
    }

    public synchronized String getString(String key) {
        String value = mActive.get(key);
        if (value == null) {
            value = mDefaults.get(key);
        }
        if (value == null) {
            value = "";
        }
        Log.i(TAG, "getString(" + key + ") = " + value);
        return value;
    }
}
