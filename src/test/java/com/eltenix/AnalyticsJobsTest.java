/*
 * Robolectric tests that drive the public ElteNix API and check the JSON that reaches the test
 * server from SdkTestBase. Events are read back by their code ("ce", "pe", "ip", "rp", "rf", and
 * so on) or as whole batches keyed by level. Most tests call sendBufferedEvents to flush and then
 * wait for a count of events, because sending is asynchronous. The nested stub stands in for the
 * Play Store's referrer service so the real Install Referrer client can bind to it.
 */
package com.eltenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.eltenix.core.ElteNix;
import com.eltenix.core.data.consts.AccrualType;
import com.eltenix.core.data.consts.ReferralProperty;
import com.eltenix.core.data.consts.SocialNetwork;
import com.eltenix.core.data.metrics.aggregated.events.CustomEventParams;
import com.eltenix.core.data.metrics.aggregated.progression.params.LocationEventParams;
import com.eltenix.core.logic.UsersStorages;
import com.eltenix.core.utils.log.LogLevel;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsJobsTest extends SdkTestBase {

    /**
     * A string value reaches the server percent-encoded ("main menu" as "main%20menu"), an integer
     * lands in the "double" group, and a date arrives as epoch milliseconds. An event sent without
     * parameters carries no "p" key.
     */
    @Test
    public void customEventsCarryStringNumberAndDateParameters() throws Exception {
        initSdk();
        CustomEventParams params = new CustomEventParams();
        params.putString("screen", "main menu");
        params.putInteger("coins", 12);
        params.putDate("when", new Date(1700000000000L));
        ElteNix.customEvent("opened", params);
        ElteNix.customEvent("closed");
        ElteNix.sendBufferedEvents();
        awaitEvents("ce", 2);

        JSONObject opened = eventNamed("ce", "opened").getJSONArray("entries").getJSONObject(0).getJSONObject("p").getJSONObject("t1");
        assertEquals("main%20menu", opened.getJSONObject("string").getString("screen"));
        assertEquals(12, opened.getJSONObject("double").getInt("coins"));
        assertEquals(1700000000000L, opened.getJSONObject("date").getLong("when"));
        assertFalse(eventNamed("ce", "closed").getJSONArray("entries").getJSONObject(0).has("p"));
    }

    @Test
    public void parametersPastTheServersLimitAreRefused() throws Exception {
        // The limit is set in the server config before initSdk so the SDK already has it when
        // events are built; of the three parameters, a and b are kept and c is refused.
        server.config.put("eventParamsCount", 2);
        initSdk();
        CustomEventParams params = new CustomEventParams();
        params.putString("a", "1");
        params.putLong("b", 2);
        params.putDouble("c", 3);
        ElteNix.customEvent("limited", params);
        ElteNix.sendBufferedEvents();
        awaitEvents("ce", 1);

        JSONObject p = eventNamed("ce", "limited").getJSONArray("entries").getJSONObject(0).getJSONObject("p").getJSONObject("t1");
        assertTrue(p.getJSONObject("string").has("a"));
        assertTrue(p.getJSONObject("double").has("b"));
        assertFalse(p.getJSONObject("double").has("c"));
    }

    /**
     * Of two started progressions only the ended one, dungeon, is sent as "pe", with its start and
     * end parameters merged; forest, still open, shows up in the inProgress list of the next
     * custom event.
     */
    @Test
    public void endedProgressionEventIsSentAndAnOpenOneShowsAsInProgress() throws Exception {
        initSdk();
        LocationEventParams start = new LocationEventParams();
        start.setDifficulty(3);
        start.setSource("map");
        ElteNix.startProgressionEvent("dungeon", start);
        ElteNix.startProgressionEvent("forest", new LocationEventParams());
        LocationEventParams end = new LocationEventParams();
        end.setSuccess(true);
        end.setDuration(42);
        HashMap<String, Number> earned = new HashMap<>();
        earned.put("gold", 5);
        end.setEarned(earned);
        ElteNix.endProgressionEvent("dungeon", end);
        ElteNix.customEvent("between");
        ElteNix.sendBufferedEvents();
        awaitEvents("pe", 1);
        awaitEvents("ce", 1);

        List<JSONObject> progression = server.events("pe");
        assertEquals(1, progression.size());
        JSONObject dungeon = progression.get(0);
        assertEquals("dungeon", dungeon.getString("id"));
        assertEquals(5, dungeon.getJSONObject("earned").getInt("gold"));
        JSONObject params = dungeon.getJSONObject("params");
        assertEquals(3, params.getInt("difficulty"));
        assertEquals("map", params.getString("source"));
        assertTrue(params.getBoolean("success"));
        assertEquals(42, params.getLong("duration"));
        assertEquals("forest", eventNamed("ce", "between").getJSONArray("entries").getJSONObject(0)
                .getJSONArray("inProgress").getString(0));
    }

    @Test
    public void twoProgressionEventsEndedBeforeASendAreBothSent() throws Exception {
        initSdk();
        ElteNix.startProgressionEvent("crypt_run", new LocationEventParams());
        ElteNix.startProgressionEvent("tower_climb", new LocationEventParams());
        ElteNix.endProgressionEvent("crypt_run", new LocationEventParams());
        ElteNix.endProgressionEvent("tower_climb", new LocationEventParams());
        ElteNix.customEvent("after");
        ElteNix.sendBufferedEvents();
        awaitEvents("ce", 1);

        Set<String> ids = new HashSet<>();
        for (JSONObject event : server.events("pe"))
            ids.add(event.getString("id"));
        assertEquals(new HashSet<>(Arrays.asList("crypt_run", "tower_climb")), ids);
    }

    @Test
    public void aProgressionLeftOpenWhenTheAppWasKilledIsNotInProgressAfterTheNextStart() throws Exception {
        initSdk();
        ElteNix.startProgressionEvent("cave", new LocationEventParams());
        // Deleting the users storage first lets the next await prove that stopping the activity
        // wrote it again.
        context.deleteFile(UsersStorages.NAME);
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        await(() -> context.getFileStreamPath(UsersStorages.NAME).exists());

        // After a simulated fresh process, the open "cave" progression must not be listed as
        // inProgress on the next event.
        restartSdk();
        ElteNix.init(context, "app-key", "secret-key");
        ElteNix.customEvent("next_run");
        ElteNix.sendBufferedEvents();
        awaitEvents("ce", 1);
        assertFalse(eventNamed("ce", "next_run").getJSONArray("entries").getJSONObject(0).has("inProgress"));
    }

    @Test
    public void inAppPurchasesAndRealPaymentsAreSentAndARepeatedPaymentIsDropped() throws Exception {
        initSdk();
        ElteNix.inAppPurchase("sword", "weapon", 1, 100, "gold");
        HashMap<String, Integer> prices = new HashMap<>();
        prices.put("gems", 3);
        ElteNix.inAppPurchase("shield", "armor", 2, prices);
        ElteNix.realPayment("tx-1", 1.99f, "pack", "USD");
        // Waiting for the first payment before repeating tx-1 makes the repeat a true duplicate of
        // one already sent; only tx-1 and tx-2 arrive.
        awaitEvents("rp", 1);
        ElteNix.realPayment("tx-1", 1.99f, "pack", "USD");
        ElteNix.realPayment("tx-2", 4.99f, "pack", "EUR");
        awaitEvents("rp", 2);

        List<JSONObject> purchases = server.events("ip");
        assertEquals(2, purchases.size());
        assertEquals("sword", purchases.get(0).getString("purchaseId"));
        assertEquals(100, purchases.get(0).getInt("purchasePrice"));
        assertEquals("gems", purchases.get(1).getString("purchasePriceCurrency"));
        assertEquals(2, purchases.get(1).getInt("purchaseAmount"));
        List<JSONObject> payments = server.events("rp");
        assertEquals("tx-1", payments.get(0).getJSONArray("entries").getJSONObject(0).getString("orderId"));
        assertEquals("tx-2", payments.get(1).getJSONArray("entries").getJSONObject(0).getString("orderId"));
        assertEquals(2, payments.size());
    }

    @Test
    public void currencyAndPurchasesAreSentWithTheNextLevel() throws Exception {
        initSdk();
        HashMap<String, Integer> balance = new HashMap<>();
        balance.put("gold", 100);
        ElteNix.levelUp(2, balance);
        // Accruals and the purchase between levelUp(2) and levelUp(3) are reported with level 3:
        // earned gold 40, bought gems 7, spent gold 30 from the sword's price, and the balance
        // given at level 3, 110.
        ElteNix.currencyAccrual("gold", 40, AccrualType.Earned);
        ElteNix.currencyAccrual("gems", 7, AccrualType.Purchased);
        ElteNix.inAppPurchase("sword", "weapon", 1, 30, "gold");
        balance.put("gold", 110);
        ElteNix.levelUp(3, balance);
        ElteNix.sendBufferedEvents();
        await(() -> levelData("3") != null);

        JSONObject level3 = levelData("3");
        assertEquals(40, level3.getJSONObject("earned").getInt("gold"));
        assertEquals(7, level3.getJSONObject("bought").getInt("gems"));
        assertEquals(30, level3.getJSONObject("spent").getInt("gold"));
        assertEquals(110, level3.getJSONObject("balance").getInt("gold"));

        // After setCurrentLevel(5), the next custom event is filed under batch key "5".
        ElteNix.setCurrentLevel(5);
        ElteNix.customEvent("at five");
        ElteNix.sendBufferedEvents();
        awaitEvents("ce", 1);
        assertTrue(server.batches().get(server.batches().size() - 1).getJSONObject("5").getJSONObject("events").has("ce"));
    }

    @Test
    public void tutorialStepsAndSocialActionsAreSentATutorialStepOnce() throws Exception {
        initSdk();
        // The repeated step 1 is dropped, so two "tr" events arrive with steps 1 and 2. Facebook
        // is sent as "fb", Twitter as "tw", and the post reason is percent-encoded.
        ElteNix.tutorialCompleted(1);
        ElteNix.tutorialCompleted(1);
        ElteNix.tutorialCompleted(2);
        ElteNix.socialNetworkConnect(SocialNetwork.Facebook);
        ElteNix.socialNetworkPost(SocialNetwork.Twitter, "level won");
        ElteNix.sendBufferedEvents();
        awaitEvents("sp", 1);

        List<JSONObject> steps = server.events("tr");
        assertEquals(2, steps.size());
        assertEquals(1, steps.get(0).getInt("step"));
        assertEquals(2, steps.get(1).getInt("step"));
        assertEquals("fb", server.events("sc").get(0).getString("socialNetwork"));
        assertEquals("tw", server.events("sp").get(0).getString("socialNetwork"));
        assertEquals("level%20won", server.events("sp").get(0).getString("postReason"));
    }

    @Test
    public void referralIsSentOnceAndEachValueEncodedOnce() throws Exception {
        initSdk();
        HashMap<ReferralProperty, String> referral = new HashMap<>();
        referral.put(ReferralProperty.RFSource, "ad net");
        referral.put(ReferralProperty.RFCampaign, "spring");
        ElteNix.referrer(referral);
        // Calling referrer twice must still produce a single "rf" event; RFSource maps to
        // publisher and RFCampaign to subcampaign.
        ElteNix.referrer(referral);
        ElteNix.sendBufferedEvents();
        awaitEvents("rf", 1);
        // A later flush gives a second referral event a chance to appear, so the count of 1 shows
        // it was not merely delayed.
        ElteNix.customEvent("after");
        ElteNix.sendBufferedEvents();
        awaitEvents("ce", 1);

        assertEquals(1, server.events("rf").size());
        assertEquals("ad%20net", server.events("rf").get(0).getString("publisher"));
        assertEquals("spring", server.events("rf").get(0).getString("subcampaign"));
    }

    @Test
    public void installReferrerOfThePlayStoreArrivesAsReferral() throws Exception {
        // Installs a fake Play Store package exposing the referrer service and routes its bind
        // intent to StoreReferrerService, so initSdk reads the referrer through the real library.
        PackageManager pm = context.getPackageManager();
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 80837300;
        shadowOf(pm).installPackage(store);
        ComponentName service = new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        shadowOf(pm).addServiceIfNotPresent(service);
        String action = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";
        shadowOf(pm).addIntentFilterForService(service, new IntentFilter(action));
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action).setComponent(service), service, new StoreReferrerService());

        initSdk();
        ElteNix.sendBufferedEvents();
        awaitEvents("rf", 1);

        // utm_source becomes publisher and utm_medium becomes subplacement. The campaign is
        // decoded to "spring sale" when read and encoded once when sent, giving "spring%20sale";
        // gclid has no utm_ prefix and is not sent.
        JSONObject referral = server.events("rf").get(0);
        assertEquals("google-play", referral.getString("publisher"));
        assertEquals("cpc", referral.getString("subplacement"));
        assertEquals("spring%20sale", referral.getString("subcampaign"));
    }

    @Test
    public void sendBufferedEventsSendsPendingEventsNow() throws Exception {
        initSdk();
        ElteNix.customEvent("waiting");
        // Waiting and idling the main looper without a flush shows that a buffered event is not
        // sent on its own within that time.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(server.events("ce").isEmpty());

        ElteNix.sendBufferedEvents();
        awaitEvents("ce", 1);
    }

    @Test
    public void logLevelDebugShowsTheSdkLogAndNoSilencesIt() throws Exception {
        // At Debug, initialisation logs under the tag "ElteNix"; after switching to No and
        // resetting the captured log, a full send logs nothing under that tag.
        ElteNix.setLogLevel(LogLevel.Debug);
        initSdk();
        assertFalse(ShadowLog.getLogsForTag("ElteNix").isEmpty());

        ShadowLog.reset();
        ElteNix.setLogLevel(LogLevel.No);
        ElteNix.customEvent("quiet");
        ElteNix.sendBufferedEvents();
        awaitEvents("ce", 1);
        assertTrue(ShadowLog.getLogsForTag("ElteNix").isEmpty());
    }

    /**
     * Returns the first event with the given code and name, or fails the test.
     */
    private JSONObject eventNamed(String code, String name) throws Exception {
        for (JSONObject event : server.events(code))
            if (name.equals(event.getString("name"))) return event;
        throw new AssertionError("no " + code + " named " + name);
    }

    /**
     * Returns the data of a level from the first batch whose entry for that key holds a timestamp,
     * or null, so await can poll until it arrives.
     */
    private JSONObject levelData(String level) throws Exception {
        for (JSONObject batch : server.batches())
            if (batch.has(level) && batch.getJSONObject(level).has("timestamp")) return batch.getJSONObject(level);
        return null;
    }

    /** The Play Store's install referrer service, as the Install Referrer library binds it. */
    static class StoreReferrerService extends IGetInstallReferrerService.Stub {
        StoreReferrerService() {
            // Registers the stub under the service descriptor so a binder lookup in the same
            // process gets this object back.
            attachInterface(this, "com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
        }

        @Override
        public Bundle c(Bundle request) {
            Bundle answer = new Bundle();
            // Answers every request with a fixed referrer string under "install_referrer",
            // ignoring the request bundle.
            answer.putString("install_referrer", "utm_source=google-play&utm_medium=cpc&utm_campaign=spring%20sale&gclid=x1");
            return answer;
        }
    }
}
