/*
 * Exercises the Java push module end to end under Robolectric. Messages are fed to
 * DTDFcmMessagingService as RemoteMessages, and the posted notifications are read back from the
 * shadow NotificationManager. Their PendingIntents are then sent to act out taps. A recording
 * PushListener captures what the SDK tells the app. What the SDK reports is read from the stub
 * server's event lists after a flush with sendBufferedEvents: token uploads arrive as "pt" events,
 * receipts as "pr" and opens as "po", with the push id taken from the "_k" field.
 */
package com.eltenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.eltenix.core.ElteNix;
import com.eltenix.push.ElteNixPushManager;
import com.eltenix.push.PushListener;
import com.eltenix.push.data.PushMessage;
import com.eltenix.push.logic.DTDFcmMessagingService;
import com.eltenix.push.logic.notification.ActionButton;
import com.eltenix.push.unityplugin.PushProxy;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class JavaPushTest extends SdkTestBase {

    /** Records what the SDK tells the app. */
    static class Listener implements PushListener {
        /**
         * Each callback appends to its own list, so index order is arrival order; opened and
         * buttons grow together, with a null button recorded for a tap on the body.
         */
        final List<String> tokens = new ArrayList<>();
        final List<String> errors = new ArrayList<>();
        final List<Map<String, String>> received = new ArrayList<>();
        final List<PushMessage> opened = new ArrayList<>();
        final List<ActionButton> buttons = new ArrayList<>();

        public void onRegisteredForPushNotifications(String token) { tokens.add(token); }
        public void onFailedToRegisteredForPushNotifications(String error) { errors.add(error); }
        public void onPushNotificationsReceived(Map<String, String> data) { received.add(data); }
        public void onPushNotificationOpened(PushMessage message, ActionButton button) { opened.add(message); buttons.add(button); }
    }

    private final Listener listener = new Listener();

    /**
     * Play Services is installed before init so registration can get a token, and the listener is
     * set before init so the token callback reaches it; returns once that one token has arrived.
     */
    private void startPush() throws Exception {
        installPlayServices();
        initSdk();
        ElteNixPushManager.setPushListener(listener);
        ElteNixPushManager.init(new Intent());
        await(() -> listener.tokens.size() == 1);
    }

    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification receive(Map<String, String> data) throws Exception {
        // Posting may happen off the calling thread, so the count is taken first and awaited to
        // grow instead of reading the notification at once.
        int before = shadowOf(notifications()).getAllNotifications().size();
        Robolectric.setupService(DTDFcmMessagingService.class).onMessageReceived(new RemoteMessage(data));
        await(() -> shadowOf(notifications()).getAllNotifications().size() > before);
        // The notification id is the "_k" value parsed as an int, e.g. "101" gives id 101.
        return shadowOf(notifications()).getNotification(Integer.parseInt(data.get("_k")));
    }

    /**
     * Pairs are read as key, value, key, value; an odd count throws ArrayIndexOutOfBoundsException
     * on the last key.
     */
    private static Map<String, String> message(String id, String... pairs) {
        Map<String, String> data = new HashMap<>();
        data.put("_k", id);
        for (int i = 0; i < pairs.length; i += 2) data.put(pairs[i], pairs[i + 1]);
        return data;
    }

    private void tap(PendingIntent intent) throws Exception {
        // Sending the intent only queues work on the main looper; idling it runs the SDK's
        // handling before the test checks the results.
        intent.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void registrationStoresTheTokenTellsTheListenerAndSendsIt() throws Exception {
        startPush();
        String token = listener.tokens.get(0);
        // The token from the Play Services setup carries an "fcm:" prefix and becomes the device
        // id.
        assertTrue(token.startsWith("fcm:"));
        assertEquals(token, ElteNixPushManager.getDeviceId());
        ElteNix.sendBufferedEvents();
        awaitEvents("pt", 1);
        assertEquals(token, server.events("pt").get(0).getString("token"));

        // A renewed token goes through the service's onNewToken, replaces the stored id, reaches
        // the listener as its second token and is sent as a second "pt" event.
        Robolectric.setupService(DTDFcmMessagingService.class).onNewToken("fcm:renewed");
        ElteNix.sendBufferedEvents();
        await(() -> server.events("pt").size() == 2);
        assertEquals("fcm:renewed", ElteNixPushManager.getDeviceId());
        assertEquals("fcm:renewed", listener.tokens.get(1));
    }

    @Test
    public void withoutPlayServicesTheListenerHearsOfTheFailureAndNothingIsSent() throws Exception {
        // Play Services is not installed here, so registration fails.
        initSdk();
        ElteNixPushManager.setPushListener(listener);
        ElteNixPushManager.init(new Intent());
        ElteNix.sendBufferedEvents();
        // The pause and the looper idle let the failure callback and any upload run before the
        // checks.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(1, listener.errors.size());
        assertTrue(listener.tokens.isEmpty());
        assertEquals("", ElteNixPushManager.getDeviceId());
        assertTrue(server.events("pt").isEmpty());
    }

    @Test
    public void aMessageIsPostedWithItsContentReportedAndToldToTheListener() throws Exception {
        startPush();
        Notification plain = receive(message("101", "title", "Sale", "alert", "Half price today", "sound", "default",
                "_group", "offers", "promo", "spring"));
        // With sound "default" the message lands on the "_eltenix" channel, while 102 below, which
        // has no sound, lands on "_eltenix_mute".
        assertEquals("_eltenix", plain.getChannelId());
        assertEquals("Sale", plain.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price today", plain.extras.getString(Notification.EXTRA_TEXT));
        // The alert is also set as big text, so the expanded view shows the same body.
        assertEquals("Half price today", plain.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("offers", plain.getGroup());

        // The "_interactive" JSON holds a buttons array that becomes notification actions in
        // order, so "Go" is action 0.
        Notification buttons = receive(message("102", "title", "Quest", "alert", "Ready?",
                "_interactive", "{\"buttons\":[{\"id\":\"go\",\"text\":\"Go\"},{\"id\":\"later\",\"text\":\"Later\"}]}"));
        assertEquals("_eltenix_mute", buttons.getChannelId());
        assertEquals(2, buttons.actions.length);
        assertEquals("Go", buttons.actions[0].title.toString());

        await(() -> listener.received.size() == 2);
        // The listener gets the raw data map, custom keys such as "promo" included.
        assertEquals("spring", listener.received.get(0).get("promo"));
        ElteNix.sendBufferedEvents();
        await(() -> server.events("pr").size() == 2);
        // The "pr" event's pushId is the "_k" value as a number.
        assertEquals(101, server.events("pr").get(0).getInt("pushId"));

        // The message without "_k" is fed in next to a direct displayPushNotification of 103; the
        // wait for three notifications and the check for 103 show that the id-less one added none.
        Robolectric.setupService(DTDFcmMessagingService.class).onMessageReceived(new RemoteMessage(map("title", "no id")));
        ElteNixPushManager.displayPushNotification(context, new RemoteMessage(message("103", "title", "Direct")));
        await(() -> shadowOf(notifications()).getAllNotifications().size() == 3);
        assertNotNull(shadowOf(notifications()).getNotification(103));
    }

    @Test
    public void aDownloadedLargeIconIsNotCheckedAgainstTheBigPicturesChecksum() throws Exception {
        // Two blank PNGs of 7 and 9 pixels square, so the icon shown can be told apart from the
        // banner by its width.
        byte[] icon = png(7), banner = png(9);
        // Binding port 0 on loopback lets the OS pick a free port, which is read back below to
        // build the URLs.
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/", exchange -> {
            // Paths containing "icon" get the icon bytes; every other path gets the banner.
            byte[] body = exchange.getRequestURI().getPath().contains("icon") ? icon : banner;
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        images.start();
        try {
            startPush();
            // The checksum is the CRC32 of the banner alone, in lowercase hex as Long.toHexString
            // writes it, so the icon's bytes do not match it.
            CRC32 crc = new CRC32();
            crc.update(banner);
            String base = "http://127.0.0.1:" + images.getAddress().getPort();
            Notification shown = receive(message("104", "title", "Art", "_largeIcon", base + "/icon.png",
                    "_banner", base + "/banner.png", "_banner_checksum", Long.toHexString(crc.getValue())));
            // A width of 7 shows that the large icon came from its own download despite the
            // checksum mismatch.
            assertEquals(7, shown.getLargeIcon().loadDrawable(context).getIntrinsicWidth());
        } finally {
            // Stops at once with no grace delay, also when an assertion has failed.
            images.stop(0);
        }
    }

    /**
     * Encodes a size-by-size RGB image, black by default, as PNG bytes.
     */
    private static byte[] png(int size) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test
    public void tappingTheBodyAndAButtonReportsThemRunsTheActionsAndCancels() throws Exception {
        startPush();
        // 201 carries a "_u" URL; 202 carries a share text and one button with its own URL.
        Notification older = receive(message("201", "title", "Older", "_u", "example.com/older"));
        Notification newer = receive(message("202", "title", "Newer", "_s", "share me",
                "_interactive", "{\"buttons\":[{\"id\":\"site\",\"text\":\"Site\",\"_u\":\"https://example.com/b\"}]}"));

        tap(older.contentIntent);
        await(() -> listener.opened.size() == 1);
        assertEquals(201, listener.opened.get(0).getSystemId());
        // A tap on the body reports a null button.
        assertNull(listener.buttons.get(0));
        Intent view = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.com/older", view.getDataString());
        // The tapped notification is cancelled.
        assertNull(shadowOf(notifications()).getNotification(201));

        // A button tap reports the button's id and opens the button's own URL.
        tap(newer.actions[0].actionIntent);
        await(() -> listener.opened.size() == 2);
        assertEquals("site", listener.buttons.get(1).getId());
        assertEquals("https://example.com/b", shadowOf((Application) context).getNextStartedActivity().getDataString());

        ElteNix.sendBufferedEvents();
        await(() -> server.events("po").size() == 2);
        assertEquals(201, server.events("po").get(0).getInt("pushId"));
        // An open from the body carries no "button" field, while an open from a button carries its
        // id.
        assertFalse(server.events("po").get(0).has("button"));
        assertEquals("site", server.events("po").get(1).getString("button"));
    }

    @Test
    public void aShareActionAndADeepLinkRun() throws Exception {
        // A launcher activity with a MAIN/LAUNCHER filter is registered so that the app's launch
        // intent can be started alongside the share.
        ComponentName launcher = new ComponentName(context.getPackageName(), Activity.class.getName());
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, main);
        startPush();

        // A body tap on a "_s" message starts a send intent holding the text, and also the
        // launcher activity.
        tap(receive(message("301", "title", "Share", "_s", "share me")).contentIntent);
        await(() -> listener.opened.size() == 1);
        // Robolectric hands back the most recently started activity first.
        Intent share = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("share me", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Intent.ACTION_MAIN, shadowOf((Application) context).getNextStartedActivity().getAction());

        // A "_d" value is started as the data of the intent.
        tap(receive(message("302", "title", "Link", "_d", "game://shop")).contentIntent);
        await(() -> listener.opened.size() == 2);
        assertEquals("game://shop", shadowOf((Application) context).getNextStartedActivity().getDataString());
    }

    @Test
    public void aRepeatedOpenIsSkippedUnlessTheMessageComesFromTheApi() throws Exception {
        startPush();
        // FCM delivers each message again after its first tap, and the user taps it again.
        for (int i = 0; i < 2; i++) {
            // Each round receives and taps 401, a plain push, and 402, which carries "_api" set to
            // true; a tapped notification is cancelled, so reposting raises the count again.
            tap(receive(message("401", "title", "Once")).contentIntent);
            tap(receive(message("402", "title", "Api", "_api", "true")).contentIntent);
        }
        ElteNix.sendBufferedEvents();
        // Waits for at least three opens, then pauses and flushes again so a late extra open would
        // have arrived before the counting.
        await(() -> server.events("po").size() >= 3);
        Thread.sleep(200);
        ElteNix.sendBufferedEvents();

        int onceOpens = 0, apiOpens = 0;
        for (JSONObject open : server.events("po")) {
            if (open.getInt("pushId") == 401) onceOpens++;
            if (open.getInt("pushId") == 402) apiOpens++;
        }
        // The repeated open of 401 is dropped and both opens of 402 are kept: 1 + 2 = 3 reports.
        assertEquals(1, onceOpens);
        assertEquals(2, apiOpens);
        // The app hears of each reported open, and of no skipped one.
        assertEquals(3, listener.opened.size());
        assertEquals(401, listener.opened.get(0).getSystemId());
    }

    @Test
    public void aHiddenPushPostsNothingAndIsReportedAsOpened() throws Exception {
        startPush();
        // "_h" set to true marks the push as hidden.
        Robolectric.setupService(DTDFcmMessagingService.class).onMessageReceived(new RemoteMessage(message("501", "_h", "true", "secret", "x")));
        // The flush sits inside the poll because the open may be buffered only after an earlier
        // flush has already run.
        await(() -> {
            ElteNix.sendBufferedEvents();
            return server.events("po").size() == 1;
        });

        assertEquals(501, server.events("po").get(0).getInt("pushId"));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        // The hidden push's data still reaches the listener.
        assertEquals("x", listener.received.get(0).get("secret"));
    }

    @Test
    public void aPushOpenedBeforeTheListenerIsSetIsHandedToItOnceWithOneOpenReport() throws Exception {
        installPlayServices();
        initSdk();
        // No listener is set yet when this push is received and opened.
        ElteNixPushManager.init(new Intent());
        Notification early = receive(message("601", "title", "Early"));
        tap(early.contentIntent);
        ElteNix.sendBufferedEvents();
        await(() -> server.events("po").size() == 1);

        // Setting the listener hands over the stored open at once, with no wait.
        ElteNixPushManager.setPushListener(listener);
        assertEquals(1, listener.opened.size());
        assertEquals(601, listener.opened.get(0).getSystemId());

        // A later open handed in by intent is the one reported, and the early one is not again.
        ElteNixPushManager.setIntent(new Intent().putExtra("com.eltenix.android.MESSAGE_BUNDLE",
                new PushMessage(message("602", "title", "Later"))));
        ElteNix.sendBufferedEvents();
        await(() -> server.events("po").size() == 2);
        // The second report is 602, so the early open was not sent again when the listener
        // arrived.
        assertEquals(602, server.events("po").get(1).getInt("pushId"));
        assertEquals(2, listener.opened.size());
        assertEquals(602, listener.opened.get(1).getSystemId());
    }

    @Test
    public void customIconsAreUsedByTheNextNotificationsAlsoAfterATap() throws Exception {
        startPush();
        // Running an activity through setup, pause and stop leads to "last_saved_sdk_version"
        // being written; waiting for it means the stored version is current before the icons are
        // set.
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        await(() -> context.getSharedPreferences(context.getPackageName(), 0).getString("last_saved_sdk_version", null) != null);
        ElteNixPushManager.setCustomSmallIcon(android.R.drawable.ic_dialog_info);
        // The colour is ARGB: 0xFF00FF00 is opaque green.
        ElteNixPushManager.setCustomSmallIconColor(0xFF00FF00);
        ElteNixPushManager.setCustomLargeIcon(android.R.drawable.ic_dialog_alert);

        Notification notification = receive(message("701", "title", "Icons"));
        assertEquals(android.R.drawable.ic_dialog_info, notification.getSmallIcon().getResId());
        assertEquals(0xFF00FF00, notification.color);
        assertNotNull(notification.getLargeIcon());

        // Tap handling must leave the custom icons in place, so the notification after it uses
        // them too.
        tap(notification.contentIntent);
        await(() -> listener.opened.size() == 1);
        Notification next = receive(message("703", "title", "After tap"));
        assertEquals(android.R.drawable.ic_dialog_info, next.getSmallIcon().getResId());
        assertEquals(0xFF00FF00, next.color);
        assertNotNull(next.getLargeIcon());
    }

    @Test
    public void iconsStoredByAnotherSdkVersionAreDropped() throws Exception {
        startPush();
        // commit writes synchronously, so the other version is stored before the icons are set and
        // the next notification is built.
        context.getSharedPreferences(context.getPackageName(), 0).edit().putString("last_saved_sdk_version", "1.9.2").commit();
        ElteNixPushManager.setCustomSmallIcon(android.R.drawable.ic_dialog_info);
        ElteNixPushManager.setCustomLargeIcon(android.R.drawable.ic_dialog_alert);

        Notification notification = receive(message("702", "title", "Old icons"));
        // The check is written as a negated conjunction so that a null small icon also passes.
        assertFalse(notification.getSmallIcon() != null && notification.getSmallIcon().getResId() == android.R.drawable.ic_dialog_info);
        assertNull(notification.getLargeIcon());
    }

    @Test
    public void theUnityProxyHandsTheTokenAndEachMessageToTheUnityObject() throws Exception {
        installPlayServices();
        initSdk();
        // Messages for the Unity object show up as log lines tagged "Unity", in the form
        // "Object.method: payload".
        PushProxy proxy = PushProxy.connect(new Intent());
        proxy.setListenerName("PushReceiver");
        // The first message carries the token and is addressed to the object named by
        // setListenerName.
        await(() -> unityMessages().size() == 1);
        assertTrue(unityMessages().get(0).startsWith("PushReceiver.onRegisteredForPushNotifications: fcm:"));

        receive(message("801", "title", "For Unity", "level", "7"));
        receive(message("802", "title", "Again", "level", "8"));
        await(() -> unityMessages().size() == 3);
        // The payload is the data as JSON with only the custom keys; "_k" and "title" are left
        // out.
        assertEquals("PushReceiver.onPushNotificationsReceived: {\"level\":\"7\"}", unityMessages().get(1));
        assertEquals("PushReceiver.onPushNotificationsReceived: {\"level\":\"8\"}", unityMessages().get(2));

        Intent launch = new Intent().putExtra("_k", "803").putExtra("title", "Saved");
        // The saved extras can be loaded back once; a second load finds nothing.
        PushProxy.saveExtras(context, launch);
        Bundle saved = PushProxy.loadExtras(context);
        assertEquals("803", saved.getString("_k"));
        assertNull(PushProxy.loadExtras(context));
    }

    private List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        // Collects the message text of each Unity-tagged log item in the order ShadowLog returns
        // them.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) messages.add(item.msg);
        return messages;
    }

    /**
     * Builds a one-entry data map, used here for a message with no "_k".
     */
    private static Map<String, String> map(String key, String value) {
        Map<String, String> m = new HashMap<>();
        m.put(key, value);
        return m;
    }
}
