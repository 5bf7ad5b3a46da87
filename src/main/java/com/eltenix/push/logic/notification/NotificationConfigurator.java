/*
 * Fills a NotificationCompat.Builder from a PushMessage and the icon defaults in PushStorage.
 * configure stores the message, builder and storage in fields that every apply step reads, so it
 * must run before any of them, then applies each aspect in a set order. Large icons and big
 * pictures may be downloaded over HTTP, with the big picture checked against a CRC32 hex string.
 * Action buttons become broadcast PendingIntents to PushClickReceiver carrying the serialized
 * message and the button id.
 */
package com.eltenix.push.logic.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.push.data.PushMessage;
import com.eltenix.push.helper.ResourceResolver;
import com.eltenix.push.helper.StreamUtils;
import com.eltenix.push.logic.PushClickReceiver;
import com.eltenix.push.logic.PushStorage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;
import java.util.zip.CRC32;

public class NotificationConfigurator {

    private Context context;
    private PushMessage pushMessage;
    private NotificationCompat.Builder builder;
    private PushStorage storage;

    public NotificationConfigurator(Context context) {
        this.context = context;
    }

    private void applyGroup() {
        String group = pushMessage.getGroup();
        // Groups are only set from API 20 up and only when the message names one.
        if (group != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            builder.setGroup(group);
        }
    }

    private void applyBadge() {
        int badge = pushMessage.getBadgeCount();
        // A negative badge count skips the number and icon type entirely; zero is still applied.
        if (badge >= 0) {
            builder.setNumber(badge);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setBadgeIconType(pushMessage.getBadgeIconType());
            }
        }
    }

    private void applyVibration() {
        if (pushMessage.isVibrationEnabled()) {
            // Pattern is delay 0, vibrate 100 ms, pause 0, vibrate 100 ms, so two pulses run
            // together as about 200 ms.
            builder.setVibrate(new long[]{0, 100, 0, 100});
        } else {
            // A single zero delay with no vibrate segment gives no vibration.
            builder.setVibrate(new long[]{0L});
        }
    }

    private void applyColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String colorValue = pushMessage.getColor();
            if (colorValue != null) {
                try {
                    // hex RGB from the message, forced fully opaque
                    int color = Integer.parseInt(colorValue, 16) | 0xFF000000;
                    // For "ff0000" the parse gives 0x00FF0000 and the OR 0xFFFF0000; input that
                    // isn't hex throws and the color is left unset. Because this runs after
                    // applySmallIcon, it overrides the stored small-icon color.
                    builder.setColor(color);
                } catch (Exception e) {}
            }
        }
    }

    private void applyPriority() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            String priority = pushMessage.getPriority();
            // Anything other than "high", including null, gives default priority.
            if (priority != null && priority.equalsIgnoreCase("high")) {
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            } else {
                builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            }
        }
    }

    private void addActions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // A random base plus the button index gives each PendingIntent its own request code;
            // intents that differ only in extras count as equal, so a shared code would let
            // FLAG_UPDATE_CURRENT overwrite an earlier button's extras. Int overflow simply wraps.
            int requestCodeBias = new Random().nextInt();
            int code = 0;
            for (ActionButton actionButton : pushMessage.getActions()) {
                Intent intent = new Intent();
                intent.setPackage(context.getPackageName());
                intent.setAction(PushClickReceiver.ACTION_CLICK);
                intent.putExtra("com.eltenix.android.MESSAGE_BUNDLE", pushMessage);
                intent.putExtra("com.eltenix.android.BUTTON_ID", actionButton.getId());

                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                        context, requestCodeBias + code, intent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                int resIcon = ResourceResolver.getResourceId(context, "drawable", actionButton.getIcon());
                String text = actionButton.getText();

                // Below API 23 the plain addAction overload is used; from 23 up an Action is built
                // first.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    builder.addAction(resIcon, text, pendingIntent);
                } else {
                    NotificationCompat.Action action
                            = new NotificationCompat.Action.Builder(resIcon, text, pendingIntent).build();
                    builder.addAction(action);
                }

                code++;
            }
        }
    }

    private void applyLights() {
        int lightColor = pushMessage.getLed();
        // A LED color of 0 means no lights are set.
        if (lightColor != 0) {
            builder.setLights(lightColor, pushMessage.getLedOnMs(), pushMessage.getLedOffMs());
        }
    }

    private void applySmallIcon() {
        builder.setSmallIcon(pushMessage.getIcon(context, storage.getSmallIcon()));
        int smallIconColor = storage.getSmallIconColor();
        if (smallIconColor != 0) {
            builder.setColor(smallIconColor);
        }
    }

    private void applyLargeIcon() {
        String largeIconUrl = pushMessage.getLargeIcon();
        // Without a URL in the message, the stored default large icon is used if it is non-zero;
        // otherwise no large icon is set.
        if (largeIconUrl == null) {
            if (storage.getLargeIcon() != 0) {
                int largeIcon = storage.getLargeIcon();
                builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon));
            }
            return;
        }

        // Anything containing an http or https scheme is downloaded with no checksum; any other
        // string is treated as a drawable resource name.
        Bitmap bitmap = largeIconUrl.contains("http://") || largeIconUrl.contains("https://")
                ? downloadBitmap(largeIconUrl, "")
                : loadDrawableBitmap(largeIconUrl);

        if (bitmap == null) {
            // A failed download or lookup falls back to loadDrawableBitmap with a null name.
            bitmap = loadDrawableBitmap(null);
        }

        builder.setLargeIcon(bitmap);
    }

    private void applyAutoCancel(boolean autoCancel) {
        builder.setAutoCancel(autoCancel);
    }

    private void applySound() {
        Uri sound = pushMessage.getSound(context);
        builder.setSound(sound);
    }

    private void applyContentText() {
        builder.setContentText(pushMessage.getBody());
    }

    private void applyContentTitle() {
        builder.setContentTitle(pushMessage.getTitle(context));
    }

    private void applyBigPicture() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            String bigPictureUrl = pushMessage.getBigPicture();
            if (bigPictureUrl != null) {
                // If the download fails or the checksum differs, no style is set at all, not even
                // the big text style.
                Bitmap bigPicture = downloadBitmap(bigPictureUrl, pushMessage.getBigPictureHash());
                if (bigPicture != null) {
                    builder.setStyle(new NotificationCompat.BigPictureStyle()
                            .bigPicture(bigPicture).setSummaryText(pushMessage.getBody()));
                }
            } else {
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(pushMessage.getBody()));
            }
        }
    }

    private Bitmap loadDrawableBitmap(String name) {
        return BitmapFactory.decodeResource(context.getResources(),
                ResourceResolver.getResourceId(context, "drawable", name));
    }

    /**
     * Returns null on any network or decode error, or on a mismatch with the given checksum.
     */
    private Bitmap downloadBitmap(String url, String hash) {
        CoreLog.d("ElteNix", "Try to load '" + url + "'");

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoInput(true);
            // Network I/O happens on the calling thread; on the main thread Android throws, which
            // the catch turns into null.
            connection.connect();

            InputStream input = connection.getInputStream();

            byte[] data = StreamUtils.readStreamToBytes(input);
            input.close();
            if (data == null) {
                return null;
            }

            // An empty hash skips verification; the large icon path always passes "" here.
            if (hash.equals("")) {
                return BitmapFactory.decodeByteArray(data, 0, data.length);
            }

            // The hash must be lowercase hex without leading zeros to match, as Long.toHexString
            // produces.
            if (computeCrc(data).equals(hash)) {
                return BitmapFactory.decodeByteArray(data, 0, data.length);
            } else {
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private String computeCrc(byte[] data) {
        // E.g. a CRC value of 0x0000ABCD becomes "abcd".
        CRC32 crc = new CRC32();
        crc.update(data);
        return Long.toHexString(crc.getValue());
    }

    public void configure(NotificationCompat.Builder builder, PushMessage pushMessage, PushStorage pushStorage) {
        this.pushMessage = pushMessage;
        this.builder = builder;
        this.storage = pushStorage;

        // Auto-cancel is set here and again by applyAutoCancel; both set true.
        builder.setAutoCancel(true);

        // Order matters: applyColor comes after applySmallIcon so a message color wins over the
        // stored icon color, and applyBigPicture replaces no style set earlier.
        applySmallIcon();
        applyLargeIcon();
        applyAutoCancel(true);
        applyContentTitle();
        applyContentText();
        applySound();
        applyBigPicture();
        applyLights();
        addActions();
        applyPriority();
        applyColor();
        applyVibration();
        applyBadge();
        applyGroup();
    }
}
