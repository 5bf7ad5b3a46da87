/*
 * Fills a NotificationBuilder from the keys of a push message Bundle. Missing values fall back to
 * PushStorage defaults and then to the application's own icon and name. configure must be called
 * first, because it stores the builder and bundle in fields and loads PushStorage, and every apply
 * step reads those fields. Large icons and banners given as URLs are downloaded synchronously, so
 * configure has to run off the main thread.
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

import com.eltenix.core.utils.IOUtils;
import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.push.compat.support.app.notification.BannerStyle;
import com.eltenix.push.compat.support.app.notification.NotificationBuilder;
import com.eltenix.push.compat.support.app.notification.TextStyle;
import com.eltenix.push.logic.PushStorage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NotificationConfigurator {
    private NotificationBuilder builder;
    private Context context;
    private Bundle bundle;
    private PushStorage pushStorage;

    public NotificationConfigurator(Context context) {
        this.context = context;
    }

    public void configure(NotificationBuilder builder, Bundle bundle) {
        this.bundle = bundle;
        this.builder = builder;
        // Reloaded on each configure call, so the icon defaults reflect the latest saved
        // PushStorage.
        pushStorage = IOUtils.loadStorage(context, PushStorage.class, PushStorage.NAME, false);
        // Order matters only in that each step reads this.bundle and this.builder set above.
        applyIcon();
        applyLargeIcon();
        setAutoCancel(true);
        applyTitle();
        applyContentText();
        applySound();
        applyStyle();
        applyLed();
    }

    private void applyLed() {
        String color = bundle.getString("color");
        if(color != null) {
            try {
                String onMsValue = bundle.getString("_onMs");
                String offMsValue = bundle.getString("_offMs");

                int on, off, col;

                // Both durations default to 1000 ms. A non-numeric value throws, and the empty
                // catch then skips the lights entirely.
                on = onMsValue == null ? 1000 : Integer.parseInt(onMsValue);
                off = offMsValue == null ? 1000 : Integer.parseInt(offMsValue);
                // Hex RGB color made fully opaque
                col = 0xff000000 | Integer.parseInt(color, 16);

                // Example: color "00ff00" parses to 0x0000ff00, and OR with 0xff000000 gives
                // 0xff00ff00, which is opaque green.
                builder.setLights(col, on, off);
            } catch (Exception e) {

            }
        }
    }

    private void applyIcon() {
        int iconId = 0;
        String icon = bundle.getString("icon");
        if(icon != null) {
            // A name with no matching drawable resolves to 0 and falls through to the app icon
            // below.
            iconId = resolveIconId(context.getPackageName(), icon);
        } else {
            // Without an "icon" key the stored default is used; 0 means none was stored.
            iconId = pushStorage.getSmallIcon();
        }

        if (iconId == 0) {
            iconId = resolveIconId(context.getPackageName(), null);
        }

        builder.setSmallIcon(iconId);
    }

    public void applyLargeIcon () {
        String largeIconString = bundle.getString("_largeIcon");

        // Without "_largeIcon", only a non-zero stored default is applied; otherwise no large icon
        // is set.
        if (largeIconString == null) {
            if (pushStorage.getLargeIcon() != 0) {
                int iconId = pushStorage.getLargeIcon();
                builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iconId));
            }
            return;
        }

        Bitmap icon;
        // Any string containing an http or https scheme is fetched; anything else is treated as a
        // drawable name.
        if (largeIconString.contains("http://") || largeIconString.contains("https://")) {
            icon = downloadBitmap(largeIconString);
        } else {
            icon = loadDrawableBitmap(largeIconString);
        }

        // A null bitmap, from a failed download or an unresolved name, is replaced by the app
        // icon.
        if (icon == null) {
            icon = loadDrawableBitmap(null);
        }
        builder.setLargeIcon(icon);
    }

    public void setAutoCancel(boolean autoCancel) {
        builder.setAutoCancel(autoCancel);
    }

    public void applySound() {
        // The default notification sound is always applied; the bundle cannot change it.
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        builder.setSound(defaultSoundUri);
    }

    public void applyContentText() {
        builder.setContentText(bundle.getString("alert"));
    }

    public void applyTitle() {
        String title = bundle.getString("title");
        // Falls back to the app_name string. If that lookup throws, the title stays null.
        if(title == null) {
            try {
                Resources appR = context.getResources();
                title = appR.getText(appR.getIdentifier("app_name", "string",
                        context.getPackageName())).toString();
            } catch (Exception ignored) {
            }
        }
        builder.setContentTitle(title);
    }

    public void applyStyle() {
        String bannerPath = bundle.getString("_banner");
        if (bannerPath != null) {
            // No scheme check is made here, and a failed download passes a null banner to
            // BannerStyle.
            Bitmap banner = downloadBitmap(bannerPath);
            BannerStyle style = new BannerStyle()
                    .setBanner(banner).setText(bundle.getString("alert"));
            builder.setStyle(style);
        } else {
            // Both styles carry the same "alert" text that applyContentText sets.
            TextStyle style = new TextStyle().setText(bundle.getString("alert"));
            builder.setStyle(style);
        }
    }

    private Bitmap loadDrawableBitmap(String drawable) {

        String pkg = context.getPackageName();

        int id = resolveIconId(pkg, drawable);

        return BitmapFactory.decodeResource(context.getResources(), id);
    }

    // A null drawable name means the application's own icon
    private int resolveIconId(String pkg, String drawable) {
        int res = 0;
        if (drawable != null) {
            // getIdentifier returns 0 when no drawable with that name exists.
            res = context.getResources().getIdentifier(drawable, "drawable", pkg);
        } else {
            try {
                PackageManager pM = context.getPackageManager();
                ApplicationInfo info = pM.getApplicationInfo(pkg, 0);
                // If getApplicationInfo throws, res stays 0.
                res = info.icon;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    private Bitmap downloadBitmap(String imagePath) {
        CoreLog.d("PushSdk", "Try to load '" + imagePath + "'");
        try {
            URL url = new URL(imagePath);
            Bitmap myBitmap;
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            // Error HTTP statuses make getInputStream throw an IOException, which leads to the
            // null return below.
            try (InputStream input = connection.getInputStream()) {
                myBitmap = BitmapFactory.decodeStream(input);
            } finally {
                // The connection is released whether or not decoding succeeds.
                connection.disconnect();
            }
            return myBitmap;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Returned for a malformed URL or any I/O failure.
        return null;
    }
}
