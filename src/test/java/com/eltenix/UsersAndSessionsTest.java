/*
 * Runs the SDK end to end against the local analytics server that SdkTestBase starts and clears
 * before each test. Each test drives the public ElteNix calls and Robolectric activity lifecycles,
 * then polls server.events or server.requests until the expected metric codes arrive, and checks
 * the decoded batch bodies and query values. restartSdk in the middle of a test makes the next
 * init behave like a new process that reads the files the earlier run saved. batchWith and
 * crossUids read the requests the server recorded.
 */
package com.eltenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.Settings;

import com.eltenix.core.ElteNix;
import com.eltenix.core.data.consts.Gender;
import com.eltenix.core.data.metrics.aggregated.progression.params.LocationEventParams;
import com.eltenix.core.logic.DataStorage;
import com.eltenix.core.logic.MetricsStorage;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.logic.UsersStorages;
import com.eltenix.core.utils.IOUtils;
import com.eltenix.core.utils.profile.AgeCalculator;
import com.eltenix.core.logic.people.People;
import com.eltenix.core.utils.ue4.CurrencyAccrualWrapper;
import com.eltenix.core.utils.ue4.ReferrerWrapper;
import com.eltenix.core.utils.ue4.ResourcesMapContainer;
import com.eltenix.core.utils.ue4.StringMapContainer;
import com.eltenix.core.data.metrics.aggregated.events.CustomEventParams;
import com.eltenix.stub.AnalyticsServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UsersAndSessionsTest extends SdkTestBase {

    @Test
    public void activityStopEndsTheSessionAndANewOneStartsOnlyAfterTheTimeout() throws Exception {
        // A two-second session timeout lets the test pass it with a short sleep later, while an
        // immediate return stays inside it.
        server.config.put("sessionTimeout", 2);
        initSdk();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // At least one second passes before the stop, so the "ue" event's length checked below can
        // be at least 1.
        Thread.sleep(1100);
        activity.pause().stop();
        awaitEvents("ue", 1);
        assertTrue(server.events("ue").get(0).getLong("length") >= 1);
        // Stopping the activity writes the users' storage to this file.
        assertTrue(context.getFileStreamPath("UsersStorages").exists());

        // Coming back before the timeout continues the same session, so the "ce" batch arrives
        // while there is still only one "ss".
        activity.restart().resume();
        ElteNix.customEvent("back within the timeout");
        ElteNix.sendBufferedEvents();
        awaitEvents("ce", 1);
        assertEquals(1, server.events("ss").size());

        activity.pause().stop();
        // 2100 ms exceeds the 2-second timeout, so the restart that follows opens a second
        // session.
        Thread.sleep(2100);
        activity.restart();
        awaitEvents("ss", 2);
    }

    @Test
    public void reEnablingTrackingRegistersTheActivityTrackerOnce() throws Exception {
        initSdk();
        ElteNix.setTrackingAvailability(false);
        ElteNix.setTrackingAvailability(true);
        // Each enabling requests the worker config, so a count of 2 means initSdk's request and
        // the re-enabling's request have both been answered.
        await(() -> server.requests().stream().filter(r -> "get_worker_server_url_v3".equals(r.query.get("f"))).count() == 2);
        Thread.sleep(1100);
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        awaitEvents("ue", 1);
        // The extra wait gives a second activity tracker time to send its own "ue", which the
        // count of exactly one rules out.
        Thread.sleep(300);

        assertEquals(1, server.events("ue").size());
    }

    @Test
    public void usersKeepTheirOwnIdsAndBatchesCarryThem() throws Exception {
        // Set before init, so the first "ui" event already carries this cross id.
        ElteNix.setUserId("alice");
        initSdk();
        assertEquals("alice", ElteNix.getUserId());
        assertEquals("alice", server.events("ui").get(0).getString("crossUid"));

        ElteNix.setUserId("bob");
        ElteNix.customEvent("bob event");
        ElteNix.sendBufferedEvents();
        awaitEvents("ce", 1);
        assertEquals("bob", ElteNix.getUserId());
        AnalyticsServer.Received bobBatch = batchWith("ce");
        assertEquals("bob", bobBatch.query.get("cuid"));
        // The "uid" query value stays the SDK's device UUID while "cuid" follows the current user.
        assertEquals(SDKClient.getInstance().getUUID(), bobBatch.query.get("uid"));

        ElteNix.replaceUserId("bob", "robert");
        // replaceUserId takes effect only after work the test does not wait for directly, so it
        // polls for a "ui" event naming the new id.
        await(() -> crossUids().contains("robert"));
        assertEquals("robert", ElteNix.getUserId());
        ElteNix.customEvent("robert event");
        ElteNix.sendBufferedEvents();
        awaitEvents("ce", 2);
        AnalyticsServer.Received robertBatch = batchWith("ce");
        assertEquals("robert", robertBatch.query.get("cuid"));
        // The batch after a replacement names the previous id in "pcuid".
        assertEquals("bob", robertBatch.query.get("pcuid"));
    }

    @Test
    public void disabledTrackingSendsItsStatusThenNothingAlsoAfterARestart() throws Exception {
        initSdk();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        ElteNix.setTrackingAvailability(false);
        awaitEvents("ts", 1);
        assertFalse(server.events("ts").get(0).getBoolean("isTrackingAllowed"));
        ElteNix.customEvent("hidden");
        ElteNix.sendBufferedEvents();
        activity.pause().stop();
        // Snapshot of the request count after tracking was turned off; nothing below may add a
        // request.
        int requests = server.requests().size();

        // The restarted SDK has to find the disabled state in what the first run saved.
        restartSdk();
        ElteNix.init(context, "app-key", "secret-key");
        ElteNix.customEvent("hidden again");
        ElteNix.sendBufferedEvents();
        // The sleep and an await that holds at once run the main looper, so queued sends get their
        // chance before the count is compared.
        Thread.sleep(500);
        await(() -> true);
        assertEquals(requests, server.requests().size());
        assertTrue(server.events("ce").isEmpty());
    }

    @Test
    public void reEnabledTrackingSendsItsStatusAndEventsAgain() throws Exception {
        initSdk();
        ElteNix.setTrackingAvailability(false);
        ElteNix.customEvent("hidden");
        ElteNix.setTrackingAvailability(true);
        // Only this event, logged after tracking came back, is expected at the server; "hidden"
        // must not arrive.
        ElteNix.customEvent("shown");
        ElteNix.sendBufferedEvents();
        awaitEvents("ce", 1);

        List<JSONObject> statuses = server.events("ts");
        // The latest tracking status must be the re-enabled one.
        assertTrue(statuses.get(statuses.size() - 1).getBoolean("isTrackingAllowed"));
        assertEquals(1, server.events("ce").size());
        assertEquals("shown", server.events("ce").get(0).getString("name"));
    }

    @Test
    public void activePlayerProfileGoesOutAsOnePeopleMetricAndReadsBack() throws Exception {
        initSdk();
        People player = ElteNix.getActivePlayer();
        player.setName("Ann");
        player.setEmail("ann@example.com");
        player.setPhone("+100");
        player.setPhoto("http://photo");
        player.setAge(30);
        player.setGender(Gender.Female);
        player.setCheater(true);
        player.setUserData("rank", "gold");
        player.append("items", "sword");
        player.union("tags", Arrays.asList("a", "b"));
        // A union adds only values not yet present: a,b then b,c gives a,b,c.
        player.union("tags", Arrays.asList("b", "c"));
        player.increment("score", 5);
        // Increments add up: 5 + 2 is sent as 7.
        player.increment("score", 2);
        // Unsetting a key, like the null value put below, is sent as the "[eltenix_null]" value
        // the assertions expect.
        player.unsetUserData("rank");
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("club", null);
        values.put("city", "Oslo");
        player.setUserData(values);
        ElteNix.sendBufferedEvents();
        // Everything set above is expected to travel as a single "pl" metric.
        awaitEvents("pl", 1);

        assertEquals("Ann", player.getName());
        assertEquals("ann@example.com", player.getEmail());
        assertEquals("+100", player.getPhone());
        assertEquals("http://photo", player.getPhoto());
        assertEquals(30, player.getAge());
        assertEquals(Gender.Female, player.getGender());
        assertTrue(player.isCheater());
        List<JSONObject> people = server.events("pl");
        assertEquals(1, people.size());
        JSONObject data = people.get(0).getJSONObject("data");
        assertEquals("Ann", data.getString("name"));
        // Gender.Female is sent as the number 2.
        assertEquals(2, data.getInt("gender"));
        assertEquals(7, data.getInt("score"));
        assertEquals("sword", data.getJSONArray("items").getString(0));
        assertEquals("[\"a\",\"b\",\"c\"]", data.getJSONArray("tags").toString());
        assertEquals("[eltenix_null]", data.getString("rank"));
        assertEquals("[eltenix_null]", data.getString("club"));
        assertEquals("Oslo", data.getString("city"));

        // Clearing the user data empties the name but, as asserted below, leaves the cheater flag
        // set.
        player.clearUserData();
        ElteNix.sendBufferedEvents();
        awaitEvents("pl", 2);
        assertEquals("", player.getName());
        assertTrue(player.isCheater());
    }

    @Test
    public void anAgeCountsFromTheBirthdayAlsoWhenBornInALeapYear() {
        Calendar today = Calendar.getInstance();
        // The birthday is today's month and day in 2000, a leap year, so the age is exactly the
        // years since: today 03/15/2025 gives "03/15/2000" and 25.
        String birthday = String.format(Locale.US, "%02d/%02d/2000", today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
        assertEquals(today.get(Calendar.YEAR) - 2000, new AgeCalculator().getAgeFromString(birthday));
    }

    @Test
    public void idsAndVersion() throws Exception {
        // The key name is ANDROID_ID from Settings.Secure, written through Settings.System.
        Settings.System.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        initSdk();
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        StringBuilder hex = new StringBuilder();
        // The expected id is the lowercase hex SHA-1 of the id's ISO-8859-1 bytes, two hex digits
        // per byte, 40 characters.
        for (byte b : sha1.digest("a1b2c3".getBytes("ISO-8859-1"))) hex.append(String.format("%02x", b));
        assertEquals(hex.toString(), ElteNix.getOdin1());
        assertEquals("1.14.9", ElteNix.getSdkVersion());

        String uuid = ElteNix.getUUID();
        assertNotNull(uuid);
        restartSdk();
        ElteNix.init(context, "app-key", "secret-key");
        // The UUID is saved on the device, so the restarted SDK returns the same one.
        assertEquals(uuid, ElteNix.getUUID());
    }

    @Test
    public void unrealHelpersHandTheirValuesToTheSdk() throws Exception {
        initSdk();
        ReferrerWrapper referrer = new ReferrerWrapper();
        referrer.addProperty("Source", "store");
        // A key the wrapper does not know is expected to be dropped; "Source" becomes the
        // "publisher" checked below.
        referrer.addProperty("unknown", "dropped");
        ElteNix.referrer(referrer.getMap());
        ElteNix.levelUp(2);
        // The test expects ordinal 1 to give the accrual type that the final check finds under
        // "bought".
        ElteNix.currencyAccrual("gold", 9, CurrencyAccrualWrapper.getTypeFromOrdinal(1));
        ResourcesMapContainer resources = new ResourcesMapContainer();
        resources.put("gold", 4);
        resources.put("dust", 0.5f);
        LocationEventParams params = new LocationEventParams();
        params.setSpent(resources.getResources());
        ElteNix.startProgressionEvent("cave", params);
        ElteNix.endProgressionEvent("cave", new LocationEventParams());
        StringMapContainer strings = new StringMapContainer();
        strings.put("hero", "knight");
        CustomEventParams eventParams = new CustomEventParams();
        for (Map.Entry<String, String> entry : strings.getResources().entrySet())
            eventParams.putString(entry.getKey(), entry.getValue());
        ElteNix.customEvent("chosen", eventParams);
        ElteNix.levelUp(3);
        ElteNix.sendBufferedEvents();
        awaitEvents("pe", 1);
        awaitEvents("ce", 1);

        assertEquals("store", server.events("rf").get(0).getString("publisher"));
        assertEquals(4, server.events("pe").get(0).getJSONObject("spent").getInt("gold"));
        // A custom event's string parameter is found at entries[0].p.t1.string.
        assertEquals("knight", server.events("ce").get(0).getJSONArray("entries").getJSONObject(0)
                .getJSONObject("p").getJSONObject("t1").getJSONObject("string").getString("hero"));
        // The accrual may come in any batch, so every batch is searched until level "3" shows 9
        // gold bought.
        await(() -> {
            for (JSONObject batch : server.batches())
                if (batch.has("3") && batch.getJSONObject("3").has("bought"))
                    return batch.getJSONObject("3").getJSONObject("bought").getInt("gold") == 9;
            return false;
        });
    }

    @Test
    public void storagesOfTheOlderSdkAreMovedIntoTheUsersStorageAndTheirEventIsSent() throws Exception {
        // A run of this SDK leaves the user's two storages as the older SDK kept them, in their own files.
        ElteNix.setUserId("hero");
        // Set before init, so the event below is kept under level "3", where the migrated batch is
        // checked.
        ElteNix.setCurrentLevel(3);
        initSdk();
        ElteNix.customEvent("before_update");
        UsersStorages storages = SDKClient.getInstance().getUsersStorages();
        Field field = UsersStorages.class.getDeclaredField("metricsStorages");
        field.setAccessible(true);
        // The metrics storage of user "hero" is read from the private map by reflection.
        MetricsStorage metrics = ((Map<String, MetricsStorage>) field.get(storages)).get("hero");
        // The storage is saved only once the custom event is in it.
        await(() -> metrics.size() > 0);
        IOUtils.saveStorage(context, storages.getDataStorage(), DataStorage.NAME);
        IOUtils.saveStorage(context, metrics, MetricsStorage.NAME);
        // With the new combined file gone, the restarted SDK finds only the two separate files.
        context.deleteFile(UsersStorages.NAME);

        restartSdk();
        // The updated app names its user at start, as it did with the older SDK.
        ElteNix.setUserId("hero");
        ElteNix.init(context, "app-key", "secret-key");
        awaitEvents("ce", 1);
        assertEquals("before_update", server.events("ce").get(0).getString("name"));
        AnalyticsServer.Received batch = batchWith("ce");
        assertEquals("hero", batch.query.get("cuid"));
        assertTrue(new JSONObject(batch.body).getJSONObject("3").getJSONObject("events").has("ce"));
        // After the move, neither separate file is left.
        assertFalse(context.getFileStreamPath(DataStorage.NAME).exists());
        assertFalse(context.getFileStreamPath(MetricsStorage.NAME).exists());
    }

    @Test
    public void crashHandlerSavesTheStoragesBeforeHandingTheCrashOn() throws Exception {
        List<Throwable> handedOn = new ArrayList<>();
        // Set before initSdk, so the crash handler the SDK installs hands crashes on to this list.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.add(error));
        initSdk();
        // Deleting the file first means its presence afterwards can only come from the crash
        // handling.
        context.deleteFile("UsersStorages");

        RuntimeException crash = new RuntimeException("boom");
        // This is the SDK's handler, called directly in place of a real thread crash.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertTrue(context.getFileStreamPath("UsersStorages").exists());
        // The same exception is handed on exactly once.
        assertEquals(Arrays.asList(crash), handedOn);
    }

    /**
     * Searches newest first and matches the quoted code anywhere in a /core body, so it returns
     * the latest such batch.
     */
    private AnalyticsServer.Received batchWith(String code) throws Exception {
        List<AnalyticsServer.Received> requests = server.requests();
        for (int i = requests.size() - 1; i >= 0; i--)
            if (requests.get(i).path.startsWith("/core") && requests.get(i).body.contains("\"" + code + "\""))
                return requests.get(i);
        throw new AssertionError("no batch with " + code);
    }

    private List<String> crossUids() throws Exception {
        List<String> ids = new ArrayList<>();
        // A "ui" event without "crossUid" adds an empty string.
        for (JSONObject ui : server.events("ui")) ids.add(ui.optString("crossUid"));
        return ids;
    }
}
