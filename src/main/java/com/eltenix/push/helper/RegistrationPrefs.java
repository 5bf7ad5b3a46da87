/*
 * Stores the push registration id and the last SDK version in the app's package-named
 * SharedPreferences. The id is saved together with the app versionCode. getRegistrationId treats
 * the id as missing once that versionCode changes, so an app update calls for a fresh
 * registration.
 */
package com.eltenix.push.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class RegistrationPrefs {
    /**
     * A null id or context is ignored, and the id is trimmed before saving.
     */
    public static void saveRegistrationId(Context context, String registrationId) {
        if (registrationId == null || context == null) {
            return;
        }
        final SharedPreferences prefs = getPrefs(context);
        final int appVersion = getAppVersion(context);

        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", registrationId.trim());
        editor.putInt("appVersion", appVersion);
        editor.apply();
    }

    public static String getRegistrationId(Context context) {
        final SharedPreferences prefs = getPrefs(context);
        String registrationId = prefs.getString("registration_id", "");

        if (registrationId.isEmpty())
            return "";

        // A version that was never saved reads as Integer.MIN_VALUE and is compared like any other
        // value.
        final int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        final int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) return "";

        return registrationId;
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package cannot be found, the error is rethrown unchecked, so both
            // saving and reading the id can throw.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static String getLastSavedSdkVersion(Context context){
        return  context.getSharedPreferences(context.getPackageName(),Context.MODE_PRIVATE)
                .getString("last_saved_sdk_version", null);
    }
    public static void saveLastSdkVersion(Context context){
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
        // NotificationTask compares against this same string to decide whether the stored icons
        // are kept.
        editor.putString("last_saved_sdk_version", "1.14.9");
        editor.apply();
    }

}
