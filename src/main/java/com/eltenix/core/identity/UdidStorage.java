/*
 * Returns a lasting device identifier kept in a private file named "store_for_udid". getUdid tries
 * this app's own copy first. Next it looks for a file at the same relative path in the data
 * directories of the other installed apps, and only then makes a random UUID. Whatever it finds is
 * written back to this app's file, so later calls take the first branch.
 */
package com.eltenix.core.identity;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.eltenix.core.utils.IOUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

public class UdidStorage {
    public static String getUdid(Context context) {
        // A null context returns null instead of throwing.
        if (context == null) {
            return null;
        }

        String udid = readStoredValue(context, "store_for_udid");
        if (udid != null) {
            return udid;
        }
        udid = findStoredValueInSiblingApps(context, "store_for_udid");
        if (udid == null) {
            udid = UUID.randomUUID().toString();
        }
        // Saves even when the value came from another app, so it is copied into this app's own
        // file.
        IOUtils.saveString(context, "store_for_udid", udid);
        return udid;
    }

    private static String readStoredValue(Context context, String fileName) {
        File file = context.getFileStreamPath(fileName);
        if (file.exists()) {
            return IOUtils.loadString(file);
        }
        return null;
    }

    // Looks for the same file under the data directories of the other installed apps
    private static String findStoredValueInSiblingApps(Context context, String fileName) {
        // file starts as this app's own path. If no sibling match replaces it, the finally block
        // checks this path again, and getUdid has already found it missing.
        File file = context.getFileStreamPath(fileName);
        try {
            PackageManager packageManager = context.getPackageManager();

            ApplicationInfo appInfo = null;
            try {
                appInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            String canonicalPath = file.getCanonicalPath();
            if (appInfo != null && canonicalPath.startsWith(appInfo.dataDir)) {
                // Strips the data directory prefix. For example, dataDir "/data/data/a.b" and path
                // "/data/data/a.b/files/store_for_udid" give "/files/store_for_udid", which is
                // then appended to each installed app's dataDir.
                final String relativePath = canonicalPath.substring(appInfo.dataDir.length());
                List<ApplicationInfo> packages = packageManager.getInstalledApplications(0);
                if (packages != null) {
                    for (ApplicationInfo installedPackage : packages) {
                        File siblingFile = new File(installedPackage.dataDir, relativePath);
                        if (siblingFile.exists()) {
                            file = siblingFile;
                            // The first existing match wins, in the order getInstalledApplications
                            // returns.
                            break;
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Because this return sits in finally, it also runs after an IOException, and any
            // other exception thrown in the try is discarded in favour of this result.
            if (file.exists()) {
                return IOUtils.loadString(file);
            }
        }

        // Reached only when the chosen file does not exist.
        return null;
    }
}
