/*
 * The static public entry point of the SDK, which keeps no state of its own. Nearly every call is
 * handed straight to the single SDKClient instance, so what a call does depends on what that
 * client holds. There are three exceptions: setLogLevel goes to CoreLog, getOdin1 asks
 * OdinIdProvider using the context the client keeps, and getSdkVersion returns a literal. init is
 * the call that gives the client its context and keys.
 */
package com.eltenix.core;

import android.content.Context;

import com.eltenix.core.identity.OdinIdProvider;
import com.eltenix.core.data.consts.AccrualType;
import com.eltenix.core.data.consts.ReferralProperty;
import com.eltenix.core.data.consts.SocialNetwork;
import com.eltenix.core.data.metrics.aggregated.events.CustomEventParams;
import com.eltenix.core.data.metrics.aggregated.progression.params.ProgressionEventParams;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.logic.people.People;
import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.core.utils.log.LogLevel;

import java.util.HashMap;

/**
 * Common Public Methods
 */
final public class ElteNix {

    public static void init(Context context, String appKey, String secretKey) {
        SDKClient.getInstance().initialize(context, appKey, secretKey);
    }

    public static void setLogLevel(LogLevel logLevel) {
        CoreLog.setLogLevel(logLevel);
    }

    public static void sendBufferedEvents() {
        SDKClient.getInstance().sendBufferedEvents();
    }

    /**
     * Analytic Methods
     */
    public static void customEvent(String eventName) {
        // The one-argument form passes null params, so it behaves the same as
        // customEvent(eventName, null).
        SDKClient.getInstance().customEvent(eventName, null);
    }

    public static void startProgressionEvent(String eventId, ProgressionEventParams params) {
        SDKClient.getInstance().startProgressionEvent(eventId, params);
    }

    public static void endProgressionEvent(String eventId, ProgressionEventParams params) {
        SDKClient.getInstance().endProgressionEvent(eventId, params);
    }

    public static void customEvent(String eventName, CustomEventParams params) {
        SDKClient.getInstance().customEvent(eventName, params);
    }

    public static void inAppPurchase(String purchaseId, String purchaseType, int purchaseAmount, int purchasePrice, String purchaseCurrency) {
        // The public name is inAppPurchase, but it forwards to the client's inGamePurchase. This
        // form reports an amount and an int price in a named currency.
        SDKClient.getInstance().inGamePurchase(purchaseId, purchaseType, purchaseAmount, purchasePrice, purchaseCurrency);
    }

    public static void inAppPurchase(String purchaseId, String purchaseType, int purchaseAmount, HashMap<String, Integer> resources) {
        // This overload reports the purchased resources as a name-to-count map in place of a
        // price.
        SDKClient.getInstance().inGamePurchase(purchaseId, purchaseType, purchaseAmount, resources);
    }


    public static void currencyAccrual(String currencyName, int currencyAmount, AccrualType accrualType) {
        // The argument order is swapped for the client: its signature takes the amount first and
        // the name second.
        SDKClient.getInstance().currencyAccrual(currencyAmount, currencyName, accrualType);
    }

    public static void tutorialCompleted(int tutorialStep) {
        SDKClient.getInstance().tutorialCompleted(tutorialStep);
    }

    public static void levelUp(int level) {
        // Passes null resources, matching levelUp(level, null).
        SDKClient.getInstance().levelUp(level, null);
    }

    public static void levelUp(int level, HashMap<String, Integer> resources) {
        SDKClient.getInstance().levelUp(level, resources);
    }

    public static void setCurrentLevel(int level) {
        SDKClient.getInstance().setCurrentLevel(level);
    }

    public static void realPayment(String paymentId, float inAppPrice, String inAppName, String inAppCurrencyISOCode) {
        // The price is a float here, unlike the int price of inAppPurchase. The currency string is
        // passed on unchanged.
        SDKClient.getInstance().realPayment(paymentId, inAppPrice, inAppName, inAppCurrencyISOCode);
    }

    public static void socialNetworkConnect(SocialNetwork socialNetwork) {
        SDKClient.getInstance().socialNetworkConnect(socialNetwork);
    }

    public static void socialNetworkPost(SocialNetwork socialNetwork, String reason) {
        SDKClient.getInstance().socialNetworkPost(socialNetwork, reason);
    }

    public static void referrer(HashMap<ReferralProperty, String> utmData) {
        SDKClient.getInstance().referrer(utmData);
    }

    public static void setUserId(String userId) {
        SDKClient.getInstance().setUserId(userId);
    }

    public static String getUserId() {
        // The value comes from the client's getUserUdid, not from a field of this class.
        return SDKClient.getInstance().getUserUdid();
    }

    public static void replaceUserId(String prevUserId, String userId) {
        SDKClient.getInstance().replaceUserId(prevUserId, userId);
    }

    public static void setTrackingAvailability(boolean availability) {
        SDKClient.getInstance().setTrackingAvailability(availability);
    }

    public static People getActivePlayer() {
        return SDKClient.getInstance().getActivePlayer();
    }

    public static String getOdin1() {
        // OdinIdProvider computes the value from the Context held by the client, so the result
        // depends on that stored context.
        return OdinIdProvider.getOdinId(SDKClient.getInstance().getContext());
    }

    public static String getUUID() {
        return SDKClient.getInstance().getUUID();
    }

    public static String getSdkVersion() {
        // A hard-coded literal; SdkInfo sends this same value under the key sdkVersion.
        return "1.14.9";
    }
}
