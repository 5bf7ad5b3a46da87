/*
 * Returns a device identifier kept in the file store_for_udid in the app's files directory.
 * loadOrCreateUdid first reads the local file, then looks for the same relative path under each
 * installed app's data directory, and last generates a random UUID. Whatever it finds or creates
 * is written back locally, so later calls return it from the first step.
 */
package com.eltenix.core.udid;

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

    public static String loadOrCreateUdid(Context context)  {
        //  Try to load stored udid from current application storage
        String udid = loadStoredValue(context, "store_for_udid");

        //  If current application storage not contain stored udid, try to restore it from any sibling applications
        if (udid == null) {
            udid = loadFromSiblingApps(context, "store_for_udid");

            //  If no stored UDID exists, generate new and save it to storage
            if (udid == null) {
                udid = UUID.randomUUID().toString();
            }
            // Saving here lets the next call take the local read and skip the sibling search.
            IOUtils.saveString(context, "store_for_udid", udid);
        }

        return udid;
    }

    private static String loadStoredValue(Context context, String filename) {
        File myFile = context.getFileStreamPath(filename);

        if (myFile.exists()) {
            return IOUtils.loadString(myFile);
        }

        return null;
    }

    private static String loadFromSiblingApps(Context context, final String filename) {
        File myFile = context.getFileStreamPath(filename);

        try {
            PackageManager packageManager = context.getPackageManager();

            ApplicationInfo myAppInfo = null;
            try {
                myAppInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            String myFullPath = myFile.getCanonicalPath();

            if (myAppInfo != null && myFullPath.startsWith(myAppInfo.dataDir)) {
                // Example: canonical path /data/data/pkg/files/store_for_udid with dataDir
                // /data/data/pkg gives /files/store_for_udid, which is then joined to each
                // installed app's dataDir.
                String myRelativePath = myFullPath.substring(myAppInfo.dataDir.length());

                List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(0);
                for (ApplicationInfo installedApplication : installedApplications) {
                    File relative = new File(installedApplication.dataDir, myRelativePath);
                    // The first app in list order whose file exists wins. The list also includes
                    // this app itself.
                    if (relative.exists()) {
                        myFile = relative;
                        break;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Reads whichever file myFile points to last, which is this app's own file if no
            // sibling matched. It also runs after an IOException, and its return replaces the null
            // returned there.
            if (myFile.exists()) {
                return IOUtils.loadString(myFile);
            }
        }

        return null;
    }
}
