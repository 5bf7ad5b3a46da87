/*
 * Fills a NotificationCompatFactory builder from a push extras bundle. build stores the bundle and
 * builder in fields, then calls each private setter in turn, and every setter reads those fields.
 * Missing keys fall back to app defaults: the application icon for icons and the app_name string
 * for the title; every notification also gets the default notification sound. The image keys
 * _largeIcon and _banner accept either an http(s) URL, downloaded synchronously, or a drawable
 * name.
 */
package com.eltenix.push.logic.notification;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.push.support.v4.app.NotificationCompatFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class NotificationBuilder {

    private Context context;
    private Bundle extras;
    private NotificationCompatFactory.NotificationCompatBuilder builder;

    public NotificationBuilder(Context context) {
        this.context = context;
    }

    // Fills the builder with icon, title, text, sound, style and lights taken from the push extras
    public final void build(NotificationCompatFactory.NotificationCompatBuilder builder, Bundle extras) {
        // Each call overwrites both fields, so the instance only holds the last bundle and
        // builder.
        this.extras = extras;
        this.builder = builder;

        setIcon();
        setLargeIcon();
        setAutoCancel();
        setTitle();
        setText();
        setSound();
        setStyleAndTicker();
        setLight();

    }

    /**
     * An icon name that does not resolve (getIdentifier gives 0) falls back to the application
     * icon. If that lookup also fails, 0 is passed.
     */
    private void setIcon() {
        String icon = extras.getString("icon");
        int iconId = 0;

        if (icon != null)
            iconId = getIconResource(context.getPackageName(), icon);

        if (iconId == 0)
            iconId = getIconResource(context.getPackageName(), null);

        builder.setIcon(iconId);
    }

    private void setTitle() {
        String title = extras.getString("title");
        // With no title extra, the app_name string is used. If that lookup throws, title stays
        // null and null is passed on.
        if (title == null) {
            try {
                Resources res = context.getResources();
                int appNameId = res.getIdentifier("app_name", "string", context.getPackageName());
                title = res.getText(appNameId).toString();
            } catch (Exception e) {
            }
        }
        builder.setTitle(title);
    }

    private void setText() {
        // alert may be null. The same value also serves as the big text or the banner summary.
        builder.setText(extras.getString("alert"));
    }

    private void setSound() {
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        builder.setSound(alarmSound);
    }

    private void setLargeIcon() {
        String largeIconName = extras.getString("_largeIcon");
        if (largeIconName != null) {
            Bitmap icon = null;
            if (largeIconName.contains("http://") || largeIconName.contains("https://"))
                icon = downloadBitmap(largeIconName);
            else
                icon = loadLargeIcon(largeIconName);

            // A failed download or an unknown drawable name yields null here, which is replaced by
            // the application icon.
            if (icon == null) {
                icon = loadLargeIcon(null);
            }
            builder.setLargeIcon(icon);
        }
    }

    private void setStyleAndTicker() {
        String bannerURLOrName = extras.getString("_banner");
        if (bannerURLOrName != null) {
            // Values with an http or https scheme are downloaded; any other value is treated as a
            // drawable name. A failure leaves a null picture.
            Bitmap bannerBitmap = bannerURLOrName.contains("http://") || bannerURLOrName.contains("https://")
                    ? downloadBitmap(bannerURLOrName) : loadLargeIcon(bannerURLOrName);
            // With a banner, the alert becomes the big picture's summary. Otherwise it is shown as
            // expandable big text.
            builder.setStyle(new NotificationCompatFactory.BigPictureStyle().setBigPicture(bannerBitmap).setSummaryText(extras.getString("alert")));
        } else {
            builder.setStyle(new NotificationCompatFactory.BigTextStyle().setBigText(extras.getString("alert")));
        }
    }

    private void setLight() {
        String color = extras.getString("color");
        if (color != null) {
            try {
                String onMsValue = extras.getString("_onMs");
                String offMsValue = extras.getString("_offMs");

                // Missing on/off times default to 1000 ms each. A non-numeric value throws, and,
                // as with a bad color, the lights are skipped entirely.
                int onMs = (onMsValue == null ? 1000 : Integer.parseInt(onMsValue));
                int offMs = (offMsValue == null ? 1000 : Integer.parseInt(offMsValue));

                // hex RGB value made fully opaque
                int colorInt = 0xff000000 | Integer.parseInt(color, 16);
                // For color "00ff00", parseInt gives 0x00ff00 and the OR yields 0xff00ff00. An
                // 8-digit value above 7fffffff overflows parseInt and skips the lights.
                builder.setLights(colorInt, onMs, offMs);

            } catch (Exception e) {
            }

        }
    }

    private void setAutoCancel() {
        builder.setAutoCancel(true);
    }

    private Bitmap loadLargeIcon(String originalIconName) {
        String packageName = context.getPackageName();
        // A null name resolves to the application icon. An unknown name gives id 0.
        int iconId = getIconResource(packageName, originalIconName);
        return BitmapFactory.decodeResource(context.getResources(), iconId);

    }

    /**
     * Returns 0 when the drawable name is unknown or the application info lookup fails.
     */
    private int getIconResource(String packageName, String name) {
        if (name != null) {
            Resources resources = context.getResources();
            return resources.getIdentifier(name, "drawable", packageName);
        } else {
            try {
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo ai = packageManager.getApplicationInfo(packageName, 0);
                return ai.icon;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Runs on the calling thread and returns null on any IO error; the stream is closed and the
     * connection disconnected.
     */
    private static Bitmap downloadBitmap(String url) {
        CoreLog.d("ElteNix", "Try to load '" + url + "'");
        try {
            URL bitmapUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) bitmapUrl.openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                // decodeStream returns null for data that is not an image, and callers treat that
                // the same as an IO failure.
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
