/*
 * Builds and posts a push notification off the main thread. The task takes a Context and the
 * message Bundle as its two parameters, in that order. NotificationConfigurator fills in the
 * content, then a content intent is attached that opens the app's launch activity with the push
 * data as extras, and the notification is posted.
 */
package com.eltenix.push.tasks;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;

import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.push.compat.support.app.notification.NotificationBuilder;
import com.eltenix.push.logic.notification.NotificationConfigurator;

public class NotificationTask extends AsyncTask<Object, Void, Notification> {
    protected Notification showNotification(Object... params) {
        // params[0] must be a Context and params[1] a Bundle; any other types throw
        // ClassCastException.
        Context context = (Context) params[0];
        Bundle bundle = (Bundle) params[1];
        CoreLog.d("PushSdk", "Bundle: " + bundle.toString());
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        PackageManager pm = context.getPackageManager();
        Intent activityIntent;
        if (pm != null) {
            activityIntent = pm.getLaunchIntentForPackage(context.getPackageName());
            // An app with no launcher activity gets no notification.
            if (activityIntent == null) {
                return null;
            }
        } else {
            return null;
        }

        // Used both as notification id and pending intent request code
        int uniqueId = (int) (System.currentTimeMillis() & 0xfffffff);

        // If the launch activity is already in the task, the activities above it are cleared and
        // the existing instance receives the intent.
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activityIntent.putExtras(bundle);
        // A distinct request code per push keeps FLAG_UPDATE_CURRENT from overwriting the extras
        // of another notification's pending intent. The mask keeps the low 28 bits of the time, so
        // the value is non-negative and fits in an int.
        PendingIntent contentIntent = PendingIntent.getActivity(context, uniqueId, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationBuilder builder = new NotificationBuilder(context);
        NotificationConfigurator notificationResource = new NotificationConfigurator(context);
        notificationResource.configure(builder, bundle);
        builder.setContentIntent(contentIntent);
        // Each push is posted under a new id, so notifications stack instead of replacing one
        // another.
        mNotificationManager.notify(uniqueId, builder.build());
        // The result is always null and is not used afterwards.
        return null;
    }

    @Override
    protected Notification doInBackground(Object... params) {
        return showNotification(params);
    }
}
