/*
 * Supplies a lasting device identifier kept in a file named store_for_udid. It reads the app's own
 * copy first. If there is none, it looks for a file at the same relative path inside other
 * installed apps' data directories, and it generates a random UUID only when that search finds
 * nothing. Whatever it finds or creates is written to the app's own file, so later calls stop at
 * the first step.
 */
package com.eltenix.cheat.identity;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.eltenix.core.utils.IOUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

public class UdidProvider {
    public static final String TAG = UdidProvider.class.getSimpleName();

    public static String getUdid(Context context) {
        // Step #1: try to load from own storage
        String udid = loadFromOwnFile(context, "store_for_udid");

        // Step #2: if udid was not found - load from storage from another app
        if (udid == null) {
            udid = loadFromOtherApps(context, "store_for_udid");

            // Step #3: if udid was not found - generate it
            if (udid == null) {
                udid = UUID.randomUUID().toString();
            }

            // Step #4: remember udid to own storage
            IOUtils.saveString(context, "store_for_udid", udid);
        }

        return udid;
    }

    /**
     * Returns null when the file is absent; otherwise it returns whatever IOUtils.loadString
     * yields.
     */
    private static String loadFromOwnFile(Context context, String fileName) {
        File currentAppFile = context.getFileStreamPath(fileName);
        if (currentAppFile.exists()) {
            return  IOUtils.loadString(currentAppFile);
        }
        return null;
    }

    private static String loadFromOtherApps(Context context, String fileName) {
        File currentAppFile = context.getFileStreamPath(fileName);
        try {
            ApplicationInfo appInfo = null;
            PackageManager packageManager = context.getPackageManager();
            try {
                appInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            String localFullPath = currentAppFile.getCanonicalPath();

            // The search runs only when the file's canonical path lies under this app's data
            // directory, so that the relative part can be joined onto other apps' directories.
            if (appInfo != null && localFullPath.startsWith(appInfo.dataDir)) {
                // path of the file relative to the app's data directory
                String relativePath = localFullPath.substring(appInfo.dataDir.length());
                List<ApplicationInfo> apps = packageManager.getInstalledApplications(0);

                // The first installed app whose directory shows an existing file at that relative
                // path is chosen.
                for (ApplicationInfo app : apps) {
                    File siblingFile = new File(app.dataDir, relativePath);
                    if (siblingFile.exists()) {
                        currentAppFile = siblingFile;
                        break;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // A return inside finally overrides the catch block's return null, so the file is read
            // whenever it exists. With no match, currentAppFile still points to this app's own
            // path, which was absent in the first step, and the method ends with null.
            if (currentAppFile.exists()) {
                return IOUtils.loadString(currentAppFile);
            }
        }
        return null;
    }
}
