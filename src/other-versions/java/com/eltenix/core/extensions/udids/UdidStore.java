/*
 * Returns a persistent identifier string: it reads a locally stored file first, then the
 * same-named file under other installed apps' data directories, and finally generates a random
 * UUID, saving whichever value was found or made so later calls read it locally.
 */
package com.eltenix.core.extensions.udids;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.eltenix.core.utils.IOUtils;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class UdidStore {

    /**
     * Returns the stored value unchanged when the local file yields a non-null string; otherwise
     * the lookup result or new UUID is written before returning.
     */
    public static String loadOrCreateUdid(Context context) {
        String udid = null;
        String STORE_FOR_UDID_NAME = "store_for_udid";
        File file = context.getFileStreamPath(STORE_FOR_UDID_NAME);
        if (file.exists()) {
            udid = IOUtils.loadString(file);
        }
        if (udid == null) {
            udid = loadFromOtherApps(context, STORE_FOR_UDID_NAME);
            if (udid == null) {
                udid = UUID.randomUUID().toString();
            }
            IOUtils.saveString(context, STORE_FOR_UDID_NAME, udid);
        }
        return udid;
    }


    // Looks for the same file at the same relative path in the data dirs of installed apps;
    // the finally block reads whichever file was chosen last if it exists.
    private static String loadFromOtherApps(Context context, String fileName) {
        File file = context.getFileStreamPath(fileName);
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo current = null;
            try {
                current = pm.getApplicationInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            String currentPath = file.getCanonicalPath();
            // The prefix check guards the substring; e.g. a path
            // /data/data/pkg/files/store_for_udid with dataDir /data/data/pkg gives
            // /files/store_for_udid to try under each app.
            if (current != null && currentPath.startsWith(current.dataDir)) {
                String relativePath = currentPath.substring(current.dataDir.length());
                for (ApplicationInfo app : pm.getInstalledApplications(0)) {
                    File tempFile = new File(app.dataDir, relativePath);
                    if (tempFile.exists()) {
                        file = tempFile;
                        // The first installed app holding the file wins.
                        break;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // A return here also replaces the catch's null when the chosen file exists.
            if (file.exists()) return IOUtils.loadString(file);
        }
        return null;
    }
}
