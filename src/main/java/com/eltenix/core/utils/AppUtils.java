/*
 * Reads the app's own package metadata through PackageManager. The version lookups swallow every
 * failure and return a default, while the installer lookup passes through whatever PackageManager
 * gives.
 */
package com.eltenix.core.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppUtils {

    /**
     * Returns an empty string when the package info cannot be read.
     */
    public static String getAppVersion(Context context) {
        String version = "";
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            version = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        } catch (Exception e) {
        }
        return version;
    }

    /**
     * Returns 0 when the package info cannot be read; this reads the integer versionCode field of
     * PackageInfo.
     */
    public static int getCodeVersion(Context context) {
        int version = 0;
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            version = packInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        } catch (Exception e) {
        }
        return version;
    }

    /**
     * The package of the store that installed the app, or null when none is known.
     */
    public static String getInstallationSource(Context context) {
        PackageManager pm = context.getPackageManager();
        return pm.getInstallerPackageName(context.getPackageName());
    }
}
