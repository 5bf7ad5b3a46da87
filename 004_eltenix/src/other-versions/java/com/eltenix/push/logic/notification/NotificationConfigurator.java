/*
 * Fills an Android Notification.Builder from a PushMessage. configure stores the message and
 * builder in fields and loads the PushStorage for default icon ids. It then runs a fixed series of
 * apply steps that each read those fields, so configure must run before any of them. Version
 * checks gate color, priority, actions, style and badge icon type. Large icons and big pictures
 * may be downloaded over HTTP on the calling thread.
 */
package com.eltenix.push.logic.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import com.eltenix.core.utils.IOUtils;
import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.push.data.PushMessage;
import com.eltenix.push.logic.PushClickReceiver;
import com.eltenix.push.logic.PushStorage;
import com.eltenix.push.support.ResourceLookup;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Random;

public class NotificationConfigurator {
    private Context context;
    private Notification.Builder builder;
    private PushMessage message;
    private PushStorage storage;

    public NotificationConfigurator(Context context) {
        this.context = context;
    }

    public void configure(Notification.Builder builder, PushMessage message) {
        this.message = message;
        this.builder = builder;
        // Reloaded on every configure call, so changed icon defaults in storage apply to the next
        // notification built.
        storage = IOUtils.loadStorage(context, PushStorage.class, PushStorage.NAME, false);
        builder.setAutoCancel(true);

        applySmallIcon();
        applyLargeIcon();
        applyAutoCancel(true);
        applyContentTitle();
        applyContentText();
        applySound();
        applyStyle();
        applyLights();
        applyActions();
        applyPriority();
        applyColor();
        applyVibration();
        applyBadge();
    }

    private void applyBadge() {
        int badgeCount = message.getBadgeCount();

        // A negative count leaves both number and badge type unset; zero is still applied.
        if (badgeCount >= 0) {
            builder.setNumber(badgeCount);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setBadgeIconType(message.getBadgeIconType());
            }
        }
    }

    private void applyVibration() {
        if (message.isVibrationEnabled()) {
            // Values are alternating off and on durations in ms: no delay, vibrate 100, pause 0,
            // vibrate 100, about 200 ms in all. The single 0 in the else branch gives no
            // vibration.
            builder.setVibrate(new long[]{ 0, 100, 0, 100 });
        } else {
            builder.setVibrate(new long[] {0});
        }
    }

    private void applyColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String color = message.getColor();

            if (color != null) {
                try {
                    // Expects hex RGB without '#' and forces opaque alpha: "ff0000" gives
                    // 0xffff0000. Unparsable or overflowing values such as "ffffffff" throw and
                    // are ignored.
                    int argb = 0xff000000 | Integer.parseInt(color, 16);
                    builder.setColor(argb);
                } catch (Exception e) {}
            }
        }
    }

    private void applyPriority() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            String priority = message.getPriority();

            if (priority != null && priority.equalsIgnoreCase("high")) {
                // 1 and 0 are the values of Notification.PRIORITY_HIGH and PRIORITY_DEFAULT.
                builder.setPriority(1);
            } else {
                builder.setPriority(0);
            }
        }
    }

    private void applyActions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            List<ActionButton> actions = message.getActions();

            int i = 0;
            // Each button's PendingIntent gets its own request code, startNumber + i, so
            // FLAG_UPDATE_CURRENT does not overwrite one button's extras with another's. The
            // random base keeps codes apart across notifications.
            int startNumber = new Random().nextInt();
            for (ActionButton b : actions) {
                Intent clickIntent = new Intent();
                clickIntent.setPackage(context.getPackageName());
                clickIntent.setAction(PushClickReceiver.ACTION_CLICK);
                // The whole message travels in the intent; PushClickReceiver reads it back
                // together with the button id.
                clickIntent.putExtra("com.eltenix.android.MESSAGE_BUNDLE", message);
                clickIntent.putExtra("com.eltenix.android.BUTTON_ID", b.getId());

                PendingIntent intent = PendingIntent.getBroadcast(context,
                        startNumber + (i++),
                        clickIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

                int icon = ResourceLookup.getResourceId(context, "drawable", b.getIcon());
                String text = b.getText();

                // Below API 23 the older addAction(icon, text, intent) form is used; from 23 on,
                // an Action built with Action.Builder is added.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        builder.addAction(icon, text, intent);
                    }
                } else {
                    Notification.Action action = new Notification.Action.Builder(icon, text, intent).build();
                    builder.addAction(action);
                }
            }
        }
    }

    private void applyLights() {
        int led = message.getLed();

        // A zero LED color leaves lights unset.
        if (led != 0) {
            builder.setLights(led, message.getLedOnMs(), message.getLedOffMs());
        }
    }

    private void applySmallIcon() {
        // The stored small icon id is passed to the message's icon lookup.
        builder.setSmallIcon(message.getIcon(context, storage.getSmallIcon()));
    }

    private void applyLargeIcon() {
        String largeIcon = message.getLargeIcon();
        // With no large icon in the message, the stored default is used if non-zero; otherwise no
        // large icon is set.
        if (largeIcon == null) {
            if (storage.getLargeIcon() != 0) {
                int largeIconRes = storage.getLargeIcon();
                builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIconRes));
            }
            return;
        }

        Bitmap bitmap;
        // A value containing an http or https scheme anywhere is downloaded; anything else is
        // looked up as a drawable resource name.
        if (largeIcon.contains("http://") || largeIcon.contains("https://")) {
            bitmap = downloadBitmap(largeIcon);
        } else {
            bitmap = loadLocalBitmap(largeIcon);
        }
        // When the download or lookup gives null, loadLocalBitmap(null) is tried as a fallback.
        if (bitmap == null)
            bitmap = loadLocalBitmap(null);

        builder.setLargeIcon(bitmap);
    }

    private void applyAutoCancel(boolean isCancel) {
        builder.setAutoCancel(isCancel);
    }

    private void applySound() {
        Uri uri = message.getSound(context);
        if (uri != null) {
            builder.setSound(uri);
        }
    }

    private void applyContentText() {
        builder.setContentText(message.getBody());
    }

    private void applyContentTitle() {
        builder.setContentTitle(message.getTitle(context));
    }

    private void applyStyle() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            String bigPictureUrl = message.getBigPicture();
            // The big picture download blocks, and a failed download gives BigPictureStyle a null
            // bitmap; the body becomes the summary. Without a picture the body is shown as big
            // text.
            if (bigPictureUrl != null) {
                Bitmap bitmap;
                bitmap = downloadBitmap(bigPictureUrl);
                builder.setStyle(new Notification.BigPictureStyle().bigPicture(bitmap).setSummaryText(message.getBody()));
            } else {
                builder.setStyle(new Notification.BigTextStyle().bigText(message.getBody()));
            }
        }
    }



    private Bitmap loadLocalBitmap(String id) {
        int resId;
        if (id != null) {
            resId = ResourceLookup.getResourceId(context, "drawable", id);
        } else {
            resId = ResourceLookup.getResourceId(context, "drawable", null);
        }

        // decodeResource returns null when the resource cannot be decoded, which applyLargeIcon
        // checks.
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }

    /**
     * Blocking HTTP GET with default timeouts. It returns null on I/O failure; the stream is
     * closed and the connection disconnected.
     */
    private Bitmap downloadBitmap(String urlString) {
        CoreLog.d("ElteNix","Try to load '"+urlString+"'");
        URL url;
        try {
            url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            // Try-with-resources closes the stream before the finally block disconnects.
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
}
