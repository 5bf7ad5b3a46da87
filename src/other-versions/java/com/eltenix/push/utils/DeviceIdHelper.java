package com.eltenix.push.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Helps to save and retrieve the push registration id
 */
public class DeviceIdHelper
{
    private static final String TAG = DeviceIdHelper.class.getSimpleName();

    /**
     *  Will persist current registration id.
     * @param c Context in which Shared Preferences will be accessed
     * @param regId Registration Id to persist
     */
    public static void saveRegistrationId(Context c, String regId)
    {
        final SharedPreferences prefs = getPreferences(c);
        int appVersion = getAppVersion(c);
        SharedPreferences.Editor editor = prefs.edit();
        // A null regId throws here. Surrounding whitespace is removed before storing.
        editor.putString("registration_id", regId.trim());
        // The version code is stored with the id so that getRegistrationId can reject ids saved by
        // a different app version.
        editor.putInt("appVersion", appVersion);
        editor.apply();
    }

    /**
     * @param c Context in which Shared Preferences will be accessed
     * @return Current registration id
     */
    public static String getRegistrationId(Context c)
    {
        final SharedPreferences prefs = getPreferences(c);
        String registrationId = prefs.getString("registration_id","");
        if (registrationId.isEmpty()){
            // no registration id is present
            registrationId = "";
        } else {
            // check for app version
            int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
            int currentVersion = getAppVersion(c);
            // A stale id is reported as "" but stays in the preferences.
            if (registeredVersion != currentVersion)
            {
                // app version changed
                registrationId = "";
            }
        }
        return registrationId;
    }

    /**
     * Gets {@link SharedPreferences} instance used by application.
     * @param c Context to create SharedPreferences
     */
    private static SharedPreferences getPreferences(Context c){
        // Uses a preferences file named after the package, shared with anything else using that
        // name.
        return c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * @param c Context to get PackageManager
     * @return App version code
     */
    private static int getAppVersion(Context c){
        try
        {
            PackageInfo packageInfo = c.getPackageManager()
                .getPackageInfo(c.getPackageName(), 0);
            return packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Converts the checked exception into an unchecked one, so both saveRegistrationId and
            // getRegistrationId can throw.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

}
