/*
 * Runs the same push flows through the Kotlin module's DTDMessaging singleton: tokens, posting,
 * the allowed switch, taps and opens handed in by intent. Unlike the Java test, receive reads the
 * notification back at once. tap collects every activity a tap starts and runs PushActivity by
 * hand so its work takes place. Reports reach the stub server only after sendBufferedEvents, which
 * sent() calls on every poll so waiting also flushes.
 */
package com.eltenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.eltenix.core.ElteNix;
import com.eltenix.push.PushActivity;
import com.eltenix.push.external.DTDActionButton;
import com.eltenix.push.external.DTDMessaging;
import com.eltenix.push.external.DTDPushListener;
import com.eltenix.push.external.DTDPushMessage;
import com.eltenix.push.internal.logic.DTDFcmMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class KotlinPushTest extends SdkTestBase {

    /** Records what the messaging module tells the app. */
    static class Listener implements DTDPushListener {
        /**
         * Each list grows in arrival order; opened and buttons grow together, with a null button
         * for a body tap.
         */
        final List<String> tokens = new ArrayList<>();
        final List<String> errors = new ArrayList<>();
        final List<Map<String, String>> received = new ArrayList<>();
        final List<DTDPushMessage> opened = new ArrayList<>();
        final List<DTDActionButton> buttons = new ArrayList<>();

        public void onPushServiceRegistrationSuccessful(String token) { tokens.add(token); }
        public void onPushServiceRegistrationFailed(String error) { errors.add(error); }
        public void onPushNotificationReceived(Map<String, String> message) { received.add(message); }
        public void onPushNotificationOpened(DTDPushMessage message, DTDActionButton button) { opened.add(message); buttons.add(button); }
    }

    private final Listener listener = new Listener();
    /**
     * DTDMessaging is one shared INSTANCE, so every test drives the same object.
     */
    private final DTDMessaging messaging = DTDMessaging.INSTANCE;

    /**
     * The listener is set after initialize, and the test waits for the token before
     * startPushService, after which the "pt" upload checked below takes place.
     */
    private void startMessaging() throws Exception {
        installPlayServices();
        initSdk();
        messaging.initialize(context);
        messaging.setPushListener(listener);
        await(() -> listener.tokens.size() == 1);
        messaging.startPushService();
    }

    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification receive(Map<String, String> data) {
        // There is no wait: the message is handled within onMessageReceived, and a null return
        // means nothing was posted under that "_k" id.
        Robolectric.setupService(DTDFcmMessagingService.class).onMessageReceived(new RemoteMessage(data));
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

    /** Sends a notification's intent; activities it starts (on SDK 35 PushActivity last) are run. */
    private List<Intent> tap(PendingIntent pendingIntent) throws Exception {
        pendingIntent.send();
        // Idling runs whatever the PendingIntent queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> started = new ArrayList<>();
        // Robolectric hands back the most recently started activity first, so inserting each one
        // at index 0 leaves the list in start order.
        Intent next;
        while ((next = shadowOf((Application) context).getNextStartedActivity()) != null) started.add(0, next);
        // Only intents aimed at PushActivity are built and set up; the null check passes over
        // implicit intents with no component.
        for (Intent intent : new ArrayList<>(started))
            if (PushActivity.class.getName().equals(intent.getComponent() == null ? null : intent.getComponent().getClassName()))
                Robolectric.buildActivity(PushActivity.class, intent).setup();
        // A second idle and drain pick up the activities PushActivity started, appended at the
        // end.
        shadowOf(Looper.getMainLooper()).idle();
        while ((next = shadowOf((Application) context).getNextStartedActivity()) != null) started.add(next);
        return started;
    }

    /**
     * Flushing first means each call inside await both uploads buffered events and reads what has
     * arrived.
     */
    private List<JSONObject> sent(String code) throws Exception {
        ElteNix.sendBufferedEvents();
        return server.events(code);
    }

    @Test
    public void initializeStoresTheTokenAndStartPushServiceSendsIt() throws Exception {
        startMessaging();
        String token = listener.tokens.get(0);
        assertEquals(token, messaging.getToken());
        // The token is also kept in the SharedPreferences file named after the package, under
        // "registration_id".
        assertEquals(token, context.getSharedPreferences(context.getPackageName(), 0).getString("registration_id", null));
        await(() -> sent("pt").size() >= 1);
        assertEquals(token, server.events("pt").get(0).getString("token"));
    }

    @Test
    public void disallowedPushesAreStoredSentAgainAndShowNothing() throws Exception {
        startMessaging();
        await(() -> sent("pt").size() >= 1);
        // The count is taken after the first token upload, so the extra upload below can be traced
        // to the change.
        int tokensSent = server.events("pt").size();
        // Disallowing is persisted as "pushNotificationsAllowed" and leads to one more token
        // upload.
        messaging.setPushNotificationsAllowed(false);
        assertFalse(messaging.getPushNotificationsAllowed());
        assertFalse(context.getSharedPreferences(context.getPackageName(), 0).getBoolean("pushNotificationsAllowed", true));
        await(() -> sent("pt").size() == tokensSent + 1);
        // While pushes are disallowed the message is handled but nothing is posted, so receive
        // returns null.
        assertNull(receive(message("11", "title", "Hidden away")));

        messaging.setPushNotificationsAllowed(true);
        assertTrue(messaging.getPushNotificationsAllowed());
        assertNotNull(receive(message("12", "title", "Shown")));
    }

    @Test
    public void aLateListenerGetsTheTokenAndTheLastReceivedAndOpenedPushes() throws Exception {
        installPlayServices();
        initSdk();
        messaging.initialize(context);
        // With no listener set, the test waits until getToken has a token.
        await(() -> messaging.getToken() != null);
        Notification early = receive(message("21", "title", "Early", "gift", "coins"));
        tap(early.contentIntent);

        // Setting the listener late replays the token, the last received data and the last open at
        // once.
        messaging.setPushListener(listener);
        assertEquals(messaging.getToken(), listener.tokens.get(0));
        assertEquals("coins", listener.received.get(0).get("gift"));
        assertEquals(21, listener.opened.get(0).getSystemId());
    }

    @Test
    public void aMessageIsPostedWithItsContentReportedAndToldToTheListener() throws Exception {
        startMessaging();
        Notification first = receive(message("31", "title", "Sale", "alert", "Half price", "sound", "default",
                "_channel_id", "offers", "_interactive", "{\"buttons\":[{\"id\":\"buy\",\"text\":\"Buy\",\"_u\":\"shop.example\"}]}"));
        // "_channel_id" chooses the channel, which is created under that id.
        assertEquals("offers", first.getChannelId());
        assertNotNull(notifications().getNotificationChannel("offers"));
        assertEquals("Sale", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price", first.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Buy", first.actions[0].title.toString());
        // With no custom icons set, a small icon resource and a large icon are still filled in.
        assertTrue(first.getSmallIcon().getResId() != 0);
        assertNotNull(first.getLargeIcon());

        // processPushNotification posts at once and tells the listener, so the notification can be
        // read straight after.
        messaging.processPushNotification(context, new RemoteMessage(message("32", "title", "Direct", "level", "3")));
        Notification second = shadowOf(notifications()).getNotification(32);
        // The message has no sound, so it lands on the mute channel.
        assertEquals("_eltenix_mute", second.getChannelId());
        assertEquals(2, listener.received.size());
        assertEquals("3", listener.received.get(1).get("level"));
        await(() -> sent("pr").size() == 2);
        assertEquals(31, server.events("pr").get(0).getInt("pushId"));

        // An app that declares no meta-data still gets its notifications.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = null;
        assertNotNull(receive(message("33", "title", "No defaults")));
    }

    @Test
    public void tapsReportTheOpenedPushRunItsActionOnceAndCancel() throws Exception {
        startMessaging();
        Notification older = receive(message("41", "title", "Older", "_u", "example.com/older"));
        Notification newer = receive(message("42", "title", "Newer",
                "_interactive", "{\"buttons\":[{\"id\":\"later\",\"text\":\"Later\",\"activationMode\":\"background\"}]}"));

        // tap returns every started intent; a single VIEW shows that the "_u" action ran once.
        List<Intent> started = tap(older.contentIntent);
        assertEquals(1, listener.opened.size());
        assertEquals(41, listener.opened.get(0).getSystemId());
        assertNull(listener.buttons.get(0));
        int views = 0;
        for (Intent intent : started) if (Intent.ACTION_VIEW.equals(intent.getAction())) views++;
        assertEquals(1, views);
        assertNull(shadowOf(notifications()).getNotification(41));

        // A button with background activation is still reported with its id and cancels
        // notification 42.
        tap(newer.actions[0].actionIntent);
        assertEquals(2, listener.opened.size());
        assertEquals("later", listener.buttons.get(1).getId());
        assertNull(shadowOf(notifications()).getNotification(42));

        await(() -> sent("po").size() == 2);
        assertEquals(41, server.events("po").get(0).getInt("pushId"));
        assertEquals("later", server.events("po").get(1).getString("button"));
    }

    @Test
    public void aSecondOpenOfAPushIsSkippedUnlessItComesFromTheApi() throws Exception {
        startMessaging();
        // The intent is kept in a variable so the test can check afterwards that handling removed
        // the bundle extra from it.
        Intent open = new Intent().putExtra("com.eltenix.android.MESSAGE_BUNDLE", new HashMap<>(message("51", "title", "Once")));
        messaging.setIntent(open);
        // A second open of 51 comes in a fresh intent and is skipped.
        messaging.setIntent(new Intent().putExtra("com.eltenix.android.MESSAGE_BUNDLE", new HashMap<>(message("51", "title", "Once"))));
        HashMap<String, String> api = new HashMap<>(message("52", "title", "Api", "_api", "true"));
        // The "_api" message 52 is opened twice, first from button "b1" and then from the body;
        // both count, so 1 + 2 = 3 opens.
        messaging.setIntent(new Intent().putExtra("com.eltenix.android.MESSAGE_BUNDLE", api)
                .putExtra("com.eltenix.android.BUTTON_ID", "b1"));
        messaging.setIntent(new Intent().putExtra("com.eltenix.android.MESSAGE_BUNDLE", new HashMap<>(api)));

        assertFalse(open.hasExtra("com.eltenix.android.MESSAGE_BUNDLE"));
        assertEquals(3, listener.opened.size());
        await(() -> sent("po").size() == 3);
        assertEquals(51, server.events("po").get(0).getInt("pushId"));
        // The second report is the first open of 52, which carries its button id.
        assertEquals("b1", server.events("po").get(1).getString("button"));
    }

    @Test
    public void pushesBeforeAnalyticsIsUpAreQueuedAndSentOnceItIs() throws Exception {
        installPlayServices();
        // The receipt and the open both happen before initSdk, so nothing can be sent yet.
        messaging.processPushNotification(context, new RemoteMessage(message("61", "title", "Cold start")));
        messaging.setIntent(new Intent().putExtra("com.eltenix.android.MESSAGE_BUNDLE", new HashMap<>(message("61", "title", "Cold start"))));

        initSdk();
        // Once analytics is up and the push service has started, the queued receipt and open go
        // out as one "pr" and one "po".
        messaging.startPushService();
        await(() -> sent("po").size() == 1 && server.events("pr").size() == 1);
        assertEquals(61, server.events("pr").get(0).getInt("pushId"));
        assertEquals(61, server.events("po").get(0).getInt("pushId"));
    }

    @Test
    public void aNewTokenIsStoredSentAndToldToTheListener() throws Exception {
        startMessaging();
        // The new token is visible right away, before any wait.
        Robolectric.setupService(DTDFcmMessagingService.class).onNewToken("fcm:renewed");

        assertEquals("fcm:renewed", messaging.getToken());
        assertEquals("fcm:renewed", listener.tokens.get(1));
        // Polls with a flush until an uploaded "pt" carries the renewed token, since earlier
        // uploads hold the first one.
        await(() -> {
            for (JSONObject token : sent("pt")) if ("fcm:renewed".equals(token.getString("token"))) return true;
            return false;
        });
    }
}
