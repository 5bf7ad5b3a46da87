/*
 * Relays the extras of an activity opened by a push tap into the app's launcher activity. When the
 * incoming intent has extras, it builds the launch intent and copies them in. It then saves them
 * for the Unity plugin and into PushStorage when those are enabled, and finally starts the launch
 * activity.
 */
package com.eltenix.push.logic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.eltenix.cheat.AnalyticsTracker;
import com.eltenix.core.utils.IOUtils;
import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.push.unityplugin.PushProxy;

public class PushImplementation {

    /**
     * Does nothing when the starting intent carries no extras.
     */
    public static void onHandle(Activity activity) {

        Intent intent = activity.getIntent();

        Bundle extras = intent.getExtras();
        if (extras != null) {
            PackageManager pm = activity.getPackageManager();
            // Returns null when the package has no launcher activity; then nothing is launched.
            Intent app = pm.getLaunchIntentForPackage(activity.getPackageName());
            if (app == null) return;

            app.putExtras(extras);
            // Reuses the running task's top activity instead of stacking a new one.
            app.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            if (PushProxy.isUnity()) {
                // Unity builds save the full launch intent, with the copied extras, through
                // PushProxy.
                PushProxy.saveExtras(activity.getBaseContext(), app);
            }

            if (AnalyticsTracker.shouldSaveExtras()) {
                Context context = activity.getBaseContext();
                Bundle appExtras = app.getExtras();
                if (appExtras != null) {
                    PushStorage storage = IOUtils.loadStorage(context, PushStorage.class, PushStorage.NAME, false);
                    // This replaces any bundle saved in PushStorage earlier.
                    storage.setSavedBundle(appExtras);
                    IOUtils.saveStorage(context, storage, PushStorage.NAME, false);
                    CoreLog.d("ElteNix", "Saved string: " + appExtras.toString());
                }
            }

            activity.startActivity(app);
        }
    }
}
