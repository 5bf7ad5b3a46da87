/*
 * Builds and posts a system notification for one push message on an AsyncTask worker thread. The
 * task expects params[0] to be a Context and params[1] to be a Bundle or a string map, which is
 * copied into a PushMessage. Hidden messages go straight to PushClient.handleMessage and produce
 * no notification; visible ones get a launch intent, a channel on Android O and later, settings
 * from NotificationConfigurator and a content intent. The click is delivered as a broadcast when
 * the instance-id service is not declared, otherwise by opening the app's launch activity. The
 * task's result is always null, since posting happens inside buildNotification.
 */
package com.eltenix.push.support;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.eltenix.android.R;
import com.eltenix.push.PushClient;
import com.eltenix.push.data.PushMessage;
import com.eltenix.push.logic.notification.NotificationConfigurator;

import java.util.HashMap;
import java.util.Map;

public class NotificationTask extends AsyncTask<Object, Void, Notification> {
    @Override
    protected Notification doInBackground(Object... objects) {
        return buildNotification(objects);
    }

    protected Notification buildNotification(Object... params) {
        Context context = (Context) params[0];
        PushMessage msg = new PushMessage(parseParameters(params[1]));

        // True when the app declares no DTDInstanceIDListenerService; that choice selects both the
        // intent kind and the PendingIntent kind below.
        boolean isFCM = !ServiceChecker.isInstanceIdServiceAvailable(context);

        // Used as the id for notify, so a later push with the same "_k" replaces the shown
        // notification.
        int notificationId = msg.getSystemId();
        Log.d("DTDPushMessagess", "Massage: " + msg);

        if (msg.isHidden()) {
            PushClient.getInstance()
                    .handleMessage(context, msg, null);

        } else {
            NotificationManager notificationManager = ((NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE));
            if (notificationManager == null) {
                Log.e("ElteNix", "notificationManager is null");
                return null;
            }

            Intent notificationIntent = createLaunchIntent(context, isFCM);
            // With no launch intent, for example an app without a launcher activity, nothing is
            // posted.
            if (notificationIntent != null) {
                // The whole message travels with the click as a Serializable extra, so the
                // receiver can read it back without the original bundle.
                notificationIntent.putExtra("com.eltenix.android.MESSAGE_BUNDLE", msg);

                String channelId = msg.getChannel();
                // Notification channel
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Makes sure the "_eltenix" fallback channel exists before any builder may
                    // use it.
                    NotificationChannel notificationChannel = notificationManager.getNotificationChannel("_eltenix");
                    if (notificationChannel == null) {
                        notificationChannel = new NotificationChannel(
                                "_eltenix",
                                context.getString(R.string.default_notification_channel_name),
                                NotificationManager.IMPORTANCE_DEFAULT);

                        notificationManager.createNotificationChannel(notificationChannel);
                    }
                }

                Notification.Builder builder;
                // Set notification channel
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // A channel named in the message is used only if the app has already created
                    // it; otherwise "_eltenix" is used.
                    if (channelId != null && notificationManager.getNotificationChannel(channelId) != null) {
                        builder = new Notification.Builder(context, channelId);
                    } else {
                        builder = new Notification.Builder(context, "_eltenix");
                    }

                } else {
                    //noinspection deprecation
                    builder = new Notification.Builder(context);
                }

                NotificationConfigurator notificationResource = new NotificationConfigurator(context);
                // Must run before build, since the configurator applies the message's icon, text,
                // sound and other settings to this builder.
                notificationResource.configure(builder, msg);

                builder.setContentIntent(createContentIntent(context, notificationIntent, isFCM, notificationId));

                Notification notification;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    notification = builder.build();
                } else {
                    //noinspection deprecation
                    notification = builder.getNotification();
                }
                // Makes the notification dismiss itself when tapped.
                notification.flags |= Notification.FLAG_AUTO_CANCEL;

                notificationManager.notify(notificationId, notification);
            }
        }
        return null;
    }

    private PendingIntent createContentIntent(Context context, Intent notificationIntent, boolean broadcast, int requestCode) {
        PendingIntent result;
        if (broadcast) {
            // The notification id is the request code, so each notification keeps its own
            // PendingIntent and FLAG_UPDATE_CURRENT only replaces the extras of the same push.
            result = PendingIntent.getBroadcast(context, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            result = PendingIntent.getActivity(context, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return result;
    }

    private Intent createLaunchIntent(Context context, boolean broadcast) {
        Intent result = null;
        if (broadcast) {
            // The broadcast is limited to the app's own package and carries the CLICKED action.
            result = new Intent();
            result.setPackage(context.getPackageName());
            result.setAction("com.eltenix.android.push.CLICKED");
        } else {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                result = pm.getLaunchIntentForPackage(context.getPackageName());
            }
        }

        return result;
    }

    private HashMap<String, String> parseParameters(Object bundle) {
        HashMap<String, String> result = new HashMap<String, String>();
        if (bundle instanceof Bundle) {
            for (String key : ((Bundle) bundle).keySet()) {
                // Every value, whatever its type, is turned into text with String.valueOf, so a
                // null value becomes the string "null".
                result.put(key, String.valueOf(((Bundle) bundle).get(key)));
            }
        } else {
            // Any non-Bundle argument is copied as a string map; another type fails with a
            // ClassCastException here.
            result = new HashMap<String, String>((Map<String, String>) bundle);
        }
        return result;
    }
}
