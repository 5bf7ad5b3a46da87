/*
 * Looks up an Android resource id of the app by type and name.
 */
package com.eltenix.push.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ResourceResolver {
    public static int getResourceId(Context context, String resourceType, final String resourceName) {
        // getIdentifier returns 0 when no resource of that name and type exists.
        if (resourceName != null)
            return context.getResources().getIdentifier(resourceName, resourceType, context.getPackageName());

        // With no name, a drawable request (in any letter case) falls back to the app's icon; any
        // other type gives 0.
        if (resourceType.equalsIgnoreCase("drawable")) {
            try {
                final PackageManager pm = context.getPackageManager();
                final ApplicationInfo applicationInfo = pm.getApplicationInfo(context.getPackageName(), 0);
                return applicationInfo.icon;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return 0;
    }


}
