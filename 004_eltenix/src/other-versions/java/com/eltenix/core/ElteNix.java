package com.eltenix.core;

import android.content.Context;

import com.eltenix.core.identity.device.OdinUtils;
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
 * Main entry point of the analytics SDK.
 */

public final class ElteNix {

    /**
     * Initializes the SDK.
     *
     * @param ctx          Application context
     * @param appKey       App key of the application.
     * @param secretKey    Secret key of the application.
     */
    public static void init(Context ctx, String appKey, String secretKey) {
        // Every public method here delegates to the single SDKClient instance; this call hands it
        // the context and keys.
        SDKClient.getInstance().initialize(ctx, appKey, secretKey);
    }


    /**
     * Sets log level. You can select appropriate level from enum {@link LogLevel}
     * @param level LogLevel
     */
    public static void setLogLevel(LogLevel level) {
        // The level is set on CoreLog directly and does not go through SDKClient.
        CoreLog.setLogLevel(level);
    }

    /**
     * Starts the user's session.
     */
    public static void startSession() {
        SDKClient.getInstance().startSession();
    }

    /**
     * Notification of the end of the user's session.
     */
    public static void endSession() {
        SDKClient.getInstance().endSession();
    }

    /**
     * Method sends to server data, saved on local storage.
     */
    public static void sendBufferedEvents() {
        SDKClient.getInstance().sendBufferedEvents();
    }

    //**********GENERAL METRICS:**********

    /**
     * Custom event without parameters (allows to track any custom event inside the app)
     *
     * @param eventName Event name.
     */
    public static void customEvent(String eventName) {
        // Passes null params, so this is the same as calling customEvent(eventName, null).
        SDKClient.getInstance().customEvent(eventName, null);
    }

    /**
     * <p>
     * This method sets start progression event.
     *
     * @param eventName Event name.
     * @param eventParams will be associated with the target progression event
     */
    public static void startProgressionEvent(String eventName, ProgressionEventParams eventParams) {
        // Marks the start of a progression event; endProgressionEvent with the same name is its
        // counterpart.
        SDKClient.getInstance().startProgressionEvent(eventName, eventParams);
    }

    /**
     * <p>
     * This method sets end progression event.
     *
     * @param eventName Event name.
     * @param eventParams will be associated with the target progression event
     */
    public static void endProgressionEvent(String eventName, ProgressionEventParams eventParams) {
        SDKClient.getInstance().endProgressionEvent(eventName, eventParams);
    }

    /**
     * Custom event with parameters
     *
     * @param eventName Event name.
     * @param params    Event custom params.
     */
    public static void customEvent(String eventName, final CustomEventParams params) {
        SDKClient.getInstance().customEvent(eventName, params);
    }

    /**
     * Send information about purchase, made in the application.
     *
     * @param purchaseID       purchase ID.
     * @param purchaseType     type of purchase.
     * @param purchaseAmount   number of purchases.
     * @param purchasePrice    the cost of the purchase.
     * @param purchaseCurrency currency name.
     */
    public static void inAppPurchase(String purchaseID, String purchaseType, int purchaseAmount, int purchasePrice, String purchaseCurrency) {
        // Forwards to inGamePurchase, which takes one price in one currency.
        SDKClient.getInstance().inGamePurchase(purchaseID, purchaseType, purchaseAmount, purchasePrice, purchaseCurrency);
    }

    /**
     * Send information about purchase, made in the application.
     *
     * @param purchaseID       purchase ID.
     * @param purchaseType     type of purchase.
     * @param purchaseAmount   number of purchases.
     * @param resources the cost of the purchase, by currency.
     */
    public static void inAppPurchase(String purchaseID, String purchaseType, int purchaseAmount, HashMap<String, Integer> resources) {
        // In this overload the price is a map from currency name to amount, so one purchase can
        // cost several currencies.
        SDKClient.getInstance().inGamePurchase(purchaseID, purchaseType, purchaseAmount, resources);
    }

    /**
     * Send information about in-game purchase in real currency
     *
     * @param inAppID          ID of item
     * @param inAppPrice       cost of item
     * @param inAppName        name of item
     * @param inAppCurrencyISOCode   ISO 4217 Currency Code (example: "USD" - United States dollar)
     */
    public static void realPayment(String inAppID, float inAppPrice, String inAppName, String inAppCurrencyISOCode) {
        // The price is a float in the given ISO 4217 currency, for example 0.99 with "USD".
        SDKClient.getInstance().realPayment(inAppID, inAppPrice, inAppName, inAppCurrencyISOCode);
    }


    /**
     * Sending information about game currency income
     *
     * @param currencyName   in-game currency name
     * @param currencyAmount currency amount
     * @param accrualType    AccrualType enum
     */
    public static void currencyAccrual(String currencyName, int currencyAmount, AccrualType accrualType) {
        // SDKClient takes the amount before the name, so the order here differs from this method's
        // own parameters.
        SDKClient.getInstance().currencyAccrual(currencyAmount, currencyName, accrualType);
    }

    /**
     * Sending information about user's level progress
     *
     * @param level user's level
     */
    public static void levelUp(int level) {
        // Passes no resources, so this is the same as levelUp(level, null).
        SDKClient.getInstance().levelUp(level, null);
    }

    /**
     * Sending information about user's level progress
     *
     * @param level user's level
     * @param resources user's current resources
     */
    public static void levelUp(int level, HashMap<String, Integer> resources) {
        SDKClient.getInstance().levelUp(level, resources);
    }


    /**
     * Sending information about targeted tutorial's stage
     *
     * @param stage user's stage of tutorial
     */

    public static void tutorialCompleted(int stage) {
        SDKClient.getInstance().tutorialCompleted(stage);
    }


    /**
     * Send information about user's current level
     *
     * @param level - current level to be set
     */

    public static void setCurrentLevel(int level) {
        // Sets the current level and does not report a level-up event.
        SDKClient.getInstance().setCurrentLevel(level);
    }

    //**********SOCIAL METRICS:**********

    /**
     * Records social network connect
     * @param socialNetwork Social network
     */
    public static void socialNetworkConnect(SocialNetwork socialNetwork) {
        SDKClient.getInstance().socialNetworkConnect(socialNetwork);
    }

    /**
     * Records social network posting
     * @param socialNetwork Social network
     * @param reason posting reason
     */
    public static void socialNetworkPost(SocialNetwork socialNetwork, String reason) {
        SDKClient.getInstance().socialNetworkPost(socialNetwork, reason);
    }

    //**********Referrer metrics**********

    public static void referrer(HashMap<ReferralProperty, String> data) {
        // The map keys are ReferralProperty values, so only the properties in that enum can be
        // sent.
        SDKClient.getInstance().referrer(data);
    }

    //**********USER_ID metrics:**********

    /**
     * Sets the user identifier, returned by {@link ElteNix#getUserId()}.
     *
     * @param userId ID user.
     */
    public static void setUserId(String userId) {
        // SDKClient stores this as the user udid; getUserId reads the same value back.
        SDKClient.getInstance().setUserUdid(userId);
    }

    /**
     * Method returns the current set user ID.
     */
    public static String getUserId() {
        return SDKClient.getInstance().getUserUdid();
    }

    /**
     * Replaces the user identifier.
     * @param oldUserId Old user Id
     * @param userId New user Id
     */
    public static void replaceUserId(String oldUserId, String userId) {
        // Both the old and the new id are passed so that SDKClient can link them.
        SDKClient.getInstance().replaceUserId(oldUserId, userId);
    }

    /**
     * Method returns People object for working with the active player's profile data.
     */
    public static People getActivePlayer() {
        return SDKClient.getInstance().getActivePlayer();
    }

    //**********Get Some IDs:**********

    /**
     * Returns the ODIN identifier of the device.
     */
    public static String getOdin1() {
        // Uses the context that SDKClient holds, so the value depends on the context passed to
        // init.
        return OdinUtils.getOdin(SDKClient.getInstance().getContext());
    }

    public static String getUUID() {
        return SDKClient.getInstance().getUUID();
    }

    public static String getSdkVersion(){
        // Fixed version string; it must be edited by hand on each release.
        return "1.9.2";
    }
}
