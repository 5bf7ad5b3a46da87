/*
 * Posts a system notification for a received push payload on a background thread. doInBackground
 * expects a Context and the payload Bundle. It picks the tap target: the push handler activity
 * when Unity or analytics tracking is active, otherwise the app's launch activity. It then has
 * NotificationBuilder fill the compat builder from the payload and posts the result under an id
 * derived from the clock. The task result is always null.
 */
package com.eltenix.push.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;

import com.eltenix.cheat.AnalyticsTracker;
import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.push.logic.PushHandlerActivity;
import com.eltenix.push.logic.notification.NotificationBuilder;
import com.eltenix.push.support.v4.app.NotificationCompatFactory;
import com.eltenix.push.unityplugin.PushProxy;

public final class PushDataSender extends AsyncTask<Object, Void, Notification>
{
    protected Notification doInBackground(Object[] params)
    {
        // params must hold the Context at index 0 and the Bundle at index 1; other types fail the
        // cast.
        Context context = (Context) params[0];
        Bundle bundle = (Bundle) params[1];

        CoreLog.d("ElteNix", "Bundle: " + bundle.toString());

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        PackageManager packageManager = context.getPackageManager();
        if (packageManager != null)
        {
            Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
            // Without a launch activity for this package, no notification is posted.
            if (intent == null)
            {
                return null;
            }

            // Keeps the low 28 bits of the clock so the id is non-negative; for example,
            // 0x18F00000123 gives 0x123 (291). The same value serves as the PendingIntent request
            // code.
            int id = (int) (System.currentTimeMillis() & 0xFFFFFFF);

            PendingIntent contentIntent;
            // In the Unity and analytics cases the tap goes through PushHandlerActivity with the
            // payload as extras; both branches build the same intent.
            if(PushProxy.isUnity())
            {
                intent = new Intent(context, PushHandlerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtras(bundle);
                contentIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            else if(AnalyticsTracker.isEnabled())
            {
                intent = new Intent(context, PushHandlerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtras(bundle);
                contentIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            else {
            	// Otherwise the launch intent itself carries the payload. CLEAR_TOP with
            	// SINGLE_TOP reuses a running top instance instead of stacking a new one.
            	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            	intent.putExtras(bundle);
            	contentIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            NotificationCompatFactory.NotificationCompatBuilder builder = new NotificationCompatFactory.NotificationCompatBuilder(context);
            NotificationBuilder notificationBuilder = new NotificationBuilder(context);

            notificationBuilder.build(builder, bundle);
            // Set after notificationBuilder.build, so it replaces any content intent assigned there.
            builder.setContentIntent(contentIntent);
            // The clock-based id is also the notification id, so a later post with the same id
            // would replace this notification.
            notificationManager.notify(id, builder.build());
        }

        return null;
    }
}
