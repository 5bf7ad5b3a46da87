/*
 * Reports whether the package manager resolves an explicit intent for
 * DTDInstanceIDListenerService, which shows whether this app declares that service.
 */
package com.eltenix.push.support;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.eltenix.push.logic.DTDInstanceIDListenerService;

import java.util.List;

public class InstanceIdChecker {

    public static boolean hasInstanceIdService(Context ctx) {
        PackageManager packageManager = ctx.getPackageManager();

        Intent intentService = new Intent(ctx, DTDInstanceIDListenerService.class);

        List<ResolveInfo> resolveInfos = packageManager.queryIntentServices(intentService, PackageManager.MATCH_DEFAULT_ONLY);

        // A single resolved service is enough to return true. An empty list returns false.
        if (resolveInfos.size() > 0) {
            return true;
        }

        return false;
    }
}
