/*
 * Keeps the interstitial and rewarded video events URLs under separate keys in one private
 * preferences file. Each getter falls back to the caller's default when nothing has been saved.
 * getGeneralProperties gathers app and device fields into a JSONObject that travels with every
 * batch.
 */
package com.supersonic.mediationsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Saved events URLs, kept in the app's shared preferences, and the general properties read from
 * the context.
 */
public class SupersonicUtils {

    private static final String SHARED_PREFERENCES_NAME = "Mediation_Shared_Preferences";
    private static final String KEY_IS_EVENTS_URL = "default_is_events_url";
    private static final String KEY_RV_EVENTS_URL = "default_rv_events_url";

    public static void saveDefaultISEventsURL(Context context, String eventsUrl) {
        // apply writes to disk asynchronously, but the in-memory value is visible at once to the
        // getters in the same process.
        getPreferences(context).edit().putString(KEY_IS_EVENTS_URL, eventsUrl).apply();
    }

    public static String getDefaultISEventsURL(Context context, String defaultEventsUrl) {
        return getPreferences(context).getString(KEY_IS_EVENTS_URL, defaultEventsUrl);
    }

    public static void saveDefaultRVEventsURL(Context context, String eventsUrl) {
        getPreferences(context).edit().putString(KEY_RV_EVENTS_URL, eventsUrl).apply();
    }

    public static String getDefaultRVEventsURL(Context context, String defaultEventsUrl) {
        return getPreferences(context).getString(KEY_RV_EVENTS_URL, defaultEventsUrl);
    }

    /**
     * Returns the app's package name and version and the device's OS version, model, maker and
     * language.
     */
    public static JSONObject getGeneralProperties(Context context) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("appPackageName", context.getPackageName());
            properties.put("osVersion", Build.VERSION.RELEASE);
            properties.put("deviceModel", Build.MODEL);
            properties.put("deviceOEM", Build.MANUFACTURER);
            properties.put("language", Locale.getDefault().getLanguage());
            // This lookup comes last, so if it throws, the five fields already put are kept and
            // only appVersion is missing.
            properties.put("appVersion", context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (Exception e) {
            // Any failure returns the partly filled object rather than throwing to the caller.
            e.printStackTrace();
        }
        return properties;
    }

    private static SharedPreferences getPreferences(Context context) {
        // Every call opens the same file name, so values saved by one method are read by the
        // others.
        return context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
