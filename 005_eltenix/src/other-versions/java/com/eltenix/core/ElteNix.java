package com.eltenix.core;

import android.content.Context;

import com.eltenix.core.data.consts.AccrualType;
import com.eltenix.core.data.consts.ReferralProperty;
import com.eltenix.core.data.consts.SocialNetwork;
import com.eltenix.core.data.metrics.aggregated.events.CustomEventParams;
import com.eltenix.core.data.metrics.aggregated.progression.params.ProgressionEventParams;
import com.eltenix.core.udid.OdinProvider;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.logic.people.People;
import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.core.utils.log.LogLevel;

import java.util.HashMap;

/**
 * Use ElteNix for work with ElteNix Analytics
 *
 */
public final class ElteNix {

    /**
     * Initiates the ElteNix Analytics service with app's project credentials.
     *
     * @param{Context}context An Application context
     * @param{String}appKey is the application key
     * @param{String}secretKey is the application secret key
     */

    public static void init(Context context, String appKey, String secretKey) {
        // Every call in this class goes through SDKClient.getInstance(), so init is expected to
        // run first with an application context before any event method is called.
        SDKClient.getInstance().initialize(context, appKey, secretKey);
    }

    /**
     * If you want to test and see logs of ElteNix functions
     * use this function at first.
     * @param{LogLevel}logLevel
     */

    public static void setLogLevel(LogLevel logLevel) {
        // Only forwards to CoreLog, so it can be called before init to see log output from
        // initialization itself.
        CoreLog.setLogLevel(logLevel);
    }

    /**
     * Forces ElteNix session starts.
     */

    public static void startSession() {
        SDKClient.getInstance().startSession();
    }

    /**
     * Forces ElteNix session stops.
     */

    public static void endSession() {
        SDKClient.getInstance().endSession();
    }

    /**
     * Forces ElteNix SDK send buffered events immediately
     */

    public static void sendBufferedEvents() {
        SDKClient.getInstance().sendBufferedEvents();
    }

    /**
     * Send Custom event .
     * @param{String}eventName is an event name
     */

    public static void customEvent(String eventName) {
        // Passing null params makes this the same as the two-argument overload called without
        // parameters.
        SDKClient.getInstance().customEvent(eventName,null);
    }

    /**
     * Starts a new progression event session
     * @param{String}eventId is an event id,
     * @param{ProgressionEventParams}params - parameters of event
     */

    public static void startProgressionEvent(String eventId, ProgressionEventParams params) {
        // The eventId given here is expected to match the one later passed to endProgressionEvent
        // for the same progression.
        SDKClient.getInstance().startProgressionEvent(eventId, params);
    }


    /**
     * Closes an opened progression event session
     * @param{String}eventId is an event id,
     * @param{ProgressionEventParams}params - parameters of event
     */

    public static void endProgressionEvent(String eventId, ProgressionEventParams params) {
        SDKClient.getInstance().endProgressionEvent(eventId, params);
    }


    /**
     * Send Custom event .
     * @param{String}eventName is an event name
     * @param{CustomEventParams}params - parameters of event
     */

    public static void customEvent(String eventName, CustomEventParams params) {
        SDKClient.getInstance().customEvent(eventName,params);
    }





    /**
     * Records a purchase in the game.
     * @param{String}purchaseId is  in game item code,
     * @param{String}purchaseType is in game item name,
     * @param{int}purchaseAmount is amount of obtained items,
     * @param{int}purchasePrice is in game item price for one item,
     * @param{String}purchaseCurrency is currency's code
     */

    public static void inAppPurchase(String purchaseId, String purchaseType, int purchaseAmount,
                                     int purchasePrice, String purchaseCurrency) {
        // The public name says in-app, but the call goes to inGamePurchase, which records a
        // purchase priced in game currency rather than real money.
        SDKClient.getInstance().inGamePurchase(purchaseId,purchaseType,purchaseAmount,purchasePrice,purchaseCurrency);
    }


    /**
     * Record purchase in the game , paying in game resources.
     * @param{String}purchaseId is in game item code,
     * @param{String}purchaseType is in game item name,
     * @param{int}purchaseAmount is the amount of obtained items
     * @param{HashMap<String,Integer>}resources is resources spent on purchase
     */

    public static void inAppPurchase(String purchaseId, String purchaseType, int purchaseAmount,
                                        HashMap<String,Integer> resources) {
        // Same inGamePurchase target as the priced overload, but the cost is given as a map of
        // resource name to amount spent instead of one price and currency.
        SDKClient.getInstance().inGamePurchase(purchaseId,purchaseType,purchaseAmount,resources);
    }

    /**
     * Records an accrual event of any currency received by user
     *
     * @param{String}currencyName is a currency acronym
     * @param{int}currencyAmount is an amount of currency received
     * @param{AccrualType}accrualType is an AccrualType
     */
    public static void currencyAccrual (String currencyName, int currencyAmount, AccrualType accrualType) {
        // The argument order flips here: SDKClient takes the amount first and the currency name
        // second.
        SDKClient.getInstance().currencyAccrual(currencyAmount,currencyName,accrualType);
    }
    /**
     * Sets user has been completed the Tutorial.
     * @param{int}tutorialStep is a step of tutorial completed
     */

    public static void tutorialCompleted (int tutorialStep) {
        SDKClient.getInstance().tutorialCompleted(tutorialStep);
    }

    /**
     * Sets new value of level.
     * @param{int}level is new level
     */

    public static void levelUp (int level) {
        // A null resources map means the level-up carries no reward resources.
        SDKClient.getInstance().levelUp(level,null);
    }

    /**
     * Sets new value of level.
     * @param{int}level is new level
     * @param{HashMap<String,Integer>}resources is reward resources on levelup
     */

    public static void levelUp (int level, HashMap<String,Integer> resources) {
        SDKClient.getInstance().levelUp(level,resources);
    }


    /**
     * Sets the user level.
     * @param{int}level is new level
     */
    public static void setCurrentLevel(int level) {
        SDKClient.getInstance().setCurrentLevel(level);
    }


    /**
     * Records real money paid paid favorable goods
     * @param{String}paymentId is a transaction or order number
     * @param{float}inAppPrice is price of the goods
     * @param{String}inAppName is name of item paid
     * @param{String}inAppCurrencyISOCode is real currency code
     */

    public static void realPayment(String paymentId, float inAppPrice, String inAppName, String
                                        inAppCurrencyISOCode) {
        // The price is a float, so amounts in real money are carried with float precision.
        SDKClient.getInstance().realPayment(paymentId,inAppPrice,inAppName,inAppCurrencyISOCode);
    }

    /**
     * Records when user logins through a social network
     * @param{SocialNetwork}socialNetwork is a social network he used
     */

    public static void socialNetworkConnect(SocialNetwork socialNetwork) {
        SDKClient.getInstance().socialNetworkConnect(socialNetwork);
    }

    /**
     * Records when user posted a message to social network
     * @param{SocialNetwork}socialNetwork is an application from which post was sent.
     * Must be one of {@link SocialNetwork}
     * @param{String}reason is a reason to post message
     */

    public static void socialNetworkPost(SocialNetwork socialNetwork, String reason) {
        SDKClient.getInstance().socialNetworkPost(socialNetwork,reason);
    }

    /**
     * @param utmData is UTMData of referral
     */

    public static void referrer(HashMap<ReferralProperty,String> utmData) {
        // The map keys may be the predefined ReferralProperty constants or ones built with
        // ReferralProperty.Custom.
        SDKClient.getInstance().referrer(utmData);
    }

    /**
     * Sets the user udid.
     * @param{String}userUdid is user udid
     */

    public static void setUserId(String userUdid) {
        // The public name is userId, but the value is stored as the user udid in SDKClient.
        SDKClient.getInstance().setUserUdid(userUdid);
    }


    /**
     * @return{String}UserId current user id, that set to sdk
     */

    public static String getUserId() {
        return SDKClient.getInstance().getUserUdid();
    }


    /**
     * Replaces an userId for exist game save data
     * @param{String}prevUserId is previous userId
     * @param{String}userId is current userId
     */

    public static void replaceUserId(String prevUserId, String userId) {
        SDKClient.getInstance().replaceUserId(prevUserId,userId);
    }


    /**
     * Returns the current active player users for work with information about someone else
     * @return{People}People class is properties of an active users
     */

    public static People getActivePlayer() {
        return SDKClient.getInstance().getActivePlayer();
    }

    /**
     * Returns an Unique Device Identification (Odin) for given Application
     * @return Odin
     */

    public static String getOdin1()
    {
        // Reads the context held by SDKClient, so it depends on init having stored one.
        return OdinProvider.getOdin(SDKClient.getInstance().getContext());
    }


    /**
     * Returns an Unique Device Identification (UUID)
     * @return UUID
     */

    public static String getUUID()
    {
        return SDKClient.getInstance().getUUID();
    }

    /**
     * Current version of ElteNix SDK
     * @return String version
     */
    @SuppressWarnings("WeakerAccess")
    public static String getSdkVersion()
    {
        // Hard-coded value that is returned as is; it must be edited by hand whenever the SDK
        // version changes.
        return "1.8.1";
    }
}
