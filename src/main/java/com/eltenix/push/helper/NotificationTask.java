/*
 * Background task that turns one incoming push payload into a posted system notification.
 * doInBackground expects a Context at index 0 and the payload, a Bundle or a String map, at index
 * 1. It builds a PushMessage and reports it to PushManager; hidden messages are then treated as
 * opened at once, and all others get a notification. Notification channels, the icon storage and
 * the click broadcast are prepared before NotificationConfigurator fills the builder. The task
 * always returns null, so onPostExecute receives null.
 */
package com.eltenix.push.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.eltenix.android.R;
import com.eltenix.core.utils.IOUtils;
import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.push.PushManager;
import com.eltenix.push.data.PushMessage;
import com.eltenix.push.logic.PushStorage;
import com.eltenix.push.logic.notification.NotificationConfigurator;

import java.util.HashMap;
import java.util.Map;

public class NotificationTask extends AsyncTask<Object, Void, Notification> {
    private PendingIntent createClickPendingIntent(Context context, Intent intent, int requestCode) {
        // The push id is the request code, so each notification keeps its own PendingIntent and
        // FLAG_UPDATE_CURRENT only replaces the extras of the same push.
        return PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The package restriction limits the broadcast to receivers inside this app, and the action
     * string is what those receivers match on.
     */
    private Intent createClickIntent(Context context) {
        Intent intent = new Intent();
        intent.setPackage(context.getPackageName());
        intent.setAction("com.eltenix.android.push.CLICKED");
        return intent;
    }

    /**
     * Bundle values go through String.valueOf, so a null value becomes the text "null". Any other
     * argument is cast unchecked to a String map and copied.
     */
    private HashMap<String, String> toStringMap(Object values) {
        HashMap<String, String> stringHashMap = new HashMap<>();
        if (values instanceof Bundle) {
            Bundle bundle = (Bundle) values;
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                stringHashMap.put(key, String.valueOf(value));
            }
        } else {
            stringHashMap = new HashMap<>((Map<String, String>) values);
        }
        return stringHashMap;
    }

    /**
     * Zeroes both icon ids in the storage that will configure the notification and, when present,
     * in the manager's own storage, which may be the same object.
     */
    private void clearNotificationIcons(PushStorage storage, PushManager pushManager) {
        storage.setSmallIcon(0);
        storage.setLargeIcon(0);
        if (pushManager.getStorage() != null) {
            pushManager.getStorage().setSmallIcon(0);
            pushManager.getStorage().setLargeIcon(0);
        }
    }

    @Override
    protected Notification doInBackground(Object... objects) {
        Context context = (Context) objects[0];
        HashMap<String, String> stringHashMap = toStringMap(objects[1]);
        PushMessage pushMessage = new PushMessage(stringHashMap);
        int systemId = pushMessage.getSystemId();
        CoreLog.d("DTDPushMessages", "Message: " + pushMessage);
        PushManager pushManager = PushManager.getInstance();
        pushManager.onPushMessageReceived(pushMessage);
        // Hidden messages post no notification and are passed straight to onPushOpened.
        if (pushMessage.isHidden()) {
            pushManager.onPushOpened(context,pushMessage,null);
        } else {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Icons set through ElteNixPushManager live in the manager's storage until it is saved.
            PushStorage pushStorage = pushManager.getStorage() != null ? pushManager.getStorage()
                    : IOUtils.loadStorage(context, PushStorage.class, PushStorage.NAME, false);
            // Stored icons are cleared unless the SDK version last saved by RegistrationPrefs
            // equals "1.14.9", and also when no version was saved yet.
            String savedVersion = RegistrationPrefs.getLastSavedSdkVersion(context);
            if (savedVersion != null) {
                if (!savedVersion.equals("1.14.9")) {
                    clearNotificationIcons(pushStorage, pushManager);
                }
            } else {
                clearNotificationIcons(pushStorage, pushManager);
            }
            if (notificationManager == null) {
                Log.e("ElteNix", "notificationManager is null");
            } else {
                Intent clickIntent = createClickIntent(context);
                if (clickIntent != null) {
                    clickIntent.putExtra("com.eltenix.android.MESSAGE_BUNDLE", pushMessage);
                    NotificationCompat.Builder builder = null;
                    String channel = pushMessage.getChannel();
                    String sound = pushMessage.getSoundName();
                    // On Android O and later the two fallback channels are created lazily, and
                    // only the one this message needs. "_eltenix_mute" has its sound removed for
                    // messages without a sound, while "_eltenix" keeps the default sound.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (sound == null) {
                            NotificationChannel notificationChannel = notificationManager.getNotificationChannel("_eltenix_mute");
                            if (notificationChannel == null) {
                                notificationChannel = new NotificationChannel("_eltenix_mute", context.getString(R.string.default_notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
                                notificationChannel.setSound(null, null);
                                notificationManager.createNotificationChannel(notificationChannel);
                            }
                        } else {
                            NotificationChannel notificationChannel = notificationManager.getNotificationChannel("_eltenix");
                            if (notificationChannel == null) {
                                notificationChannel = new NotificationChannel("_eltenix", context.getString(R.string.default_notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
                                notificationManager.createNotificationChannel(notificationChannel);
                            }
                        }
                    }
                    // A channel named by the message is used only if the app already created it;
                    // otherwise the builder falls back to the mute or sound channel chosen above.
                    // Below O, NotificationCompat ignores the channel id.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && channel != null) {
                        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channel);
                        if (notificationChannel != null) {
                            builder = new NotificationCompat.Builder(context, channel);
                        }
                    }
                    if (builder == null) {
                        if (sound == null) builder = new NotificationCompat.Builder(context, "_eltenix_mute");
                        else builder = new NotificationCompat.Builder(context, "_eltenix");
                    }
                    new NotificationConfigurator(context).configure(builder, pushMessage, pushStorage);
                    builder.setContentIntent(createClickPendingIntent(context, clickIntent, systemId));
                    Notification notification = builder.build();
                    // Added after build, so tapping the notification also dismisses it.
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    // Messages with the same "_k" replace each other's notification, and messages
                    // without a usable "_k" all share id 0.
                    notificationManager.notify(systemId, notification);
                }
            }
        }
        return null;
    }
}
