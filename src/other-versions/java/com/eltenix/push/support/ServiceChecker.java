/*
 * Reports whether this app's manifest declares DTDInstanceIDListenerService, by asking the package
 * manager to resolve an explicit intent for it. NotificationTask uses the answer to choose how a
 * notification click is delivered.
 */
package com.eltenix.push.support;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.eltenix.push.logic.DTDInstanceIDListenerService;

import java.util.List;

public class ServiceChecker {


    public static boolean isInstanceIdServiceAvailable(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent checkIntent = new Intent(context, DTDInstanceIDListenerService.class);
        final List<ResolveInfo> resolveInfos = packageManager.queryIntentServices(checkIntent,
                0x00010000); //PackageManager.MATCH_DEFAULT_ONLY.
        // True when at least one service matches, meaning the service is declared in the app.
        return resolveInfos.size() > 0;
    }
}
