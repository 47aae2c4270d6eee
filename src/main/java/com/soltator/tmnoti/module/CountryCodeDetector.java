/*
 * Keeps one country code, upper-cased, in the library's SharedPreferences. Construction saves the
 * default locale's country straight away. fetchCountryCodeByIp() can later overwrite it with a
 * code read from a JSON response. getCountryCode() returns whichever was saved last.
 */
package com.soltator.tmnoti.module;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.soltator.tmnoti.R;
import com.soltator.tmnoti.Utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

public class CountryCodeDetector {

    private Context mContext;

    public CountryCodeDetector(Context context) {
        mContext = context;
        // Runs on every construction, so a code saved earlier by fetchCountryCodeByIp() is
        // replaced whenever the locale gives a non-empty country.
        setDefaultCountryCode();
    }

    private void setDefaultCountryCode() {
        // Get country code by Locale
        String code = getCountryCodeByLocale();
        // Locale.getCountry() returns an empty string when the locale has no country. In that case
        // the stored value is left as it was.
        if (!TextUtils.isEmpty(code)) {
            save(code);
        }
    }

    private String getCountryCodeBySimOperator() {
        TelephonyManager telephonyManager = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager != null) {
            return telephonyManager.getSimCountryIso();
        }
        return null;
    }

    private String getCountryCodeByLocale() {
        Locale locale = Locale.getDefault();
        return locale.getCountry();
    }

    private void save(String code) {
        SharedPreferences sharedPreferences = Utils.getSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(mContext.getString(R.string.tmnoti_sp_key_country_code), code.toUpperCase());
        editor.apply();
    }

    public String getCountryCode() {
        SharedPreferences sharedPreferences = Utils.getSharedPreferences(mContext);
        // Returns an empty string when nothing has been saved yet.
        return sharedPreferences.getString(mContext.getString(R.string.tmnoti_sp_key_country_code), "");
    }

    /**
     * Blocking network call, which Android refuses on the main thread. Connection, timeout or
     * missing-key failures are thrown to the caller and leave the stored code unchanged. A non-200
     * response returns without saving.
     */
    public void fetchCountryCodeByIp() throws Exception {
        URL url = new URL("http://ip-api.com/json");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(20000);//ms
        connection.setReadTimeout(20000);//ms

        try {
            int responseCode = connection.getResponseCode();
            if (HttpURLConnection.HTTP_OK == responseCode) {
                InputStream inputStream = connection.getInputStream();
                String response = Utils.readStringFromInputStream(inputStream);

                JSONObject jsonObject = new JSONObject(response);
                String countryCode = jsonObject.getString(mContext.getString(R.string.tmnoti_json_key_country_code));
                // Only values of exactly two characters are saved: "us" is stored as "US", while
                // "USA" is ignored.
                if (countryCode != null && countryCode.length() == 2) {
                    save(countryCode);
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
