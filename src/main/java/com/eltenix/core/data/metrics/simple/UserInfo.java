package com.eltenix.core.data.metrics.simple;

import android.content.Context;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.DeviceInfo2;
import com.eltenix.core.utils.log.CoreLog;

import java.util.Locale;

/**
 * Metric represents information about user itself.
 *
 */
public final class UserInfo extends Metric {

    private static final long serialVersionUID = 3534202138558134410L;

    /**
     * Constructor of UserInfo metric.
     *
     * @param ctx Instance of Context object.
     */
    public UserInfo(Context ctx) {
        // Uses the current user udid as crossUid and 0 for registered, so the registered key is
        // left out.
        this(ctx, SDKClient.getInstance().getUserUdid(), 0);
    }

    /**
     * Constructor of UserInfo metric.
     *
     * @param ctx           Instance of Context object.
     * @param crossUid      cross UID
     * @param registered    time in unix milliseconds when user registered
     */
    public UserInfo(Context ctx, String crossUid, long registered) {

        super("User Info", "ui");

        Locale locale = ctx.getResources().getConfiguration().locale;
        // A missing locale is sent as an empty string rather than omitted.
        String lang = locale == null ? "" : locale.toString();
        addParameter("locale", lang);

        // device carrier
        addCarrier(ctx);

        // mccmnc code
        addNetworkOperator(ctx);

        addUserAgent();

        // A null or empty crossUid is omitted.
        if (crossUid != null && !crossUid.equals("")) {
            addParameter("crossUid", crossUid);
        }

        // Only positive registration times are sent.
        if (registered > 0) {
            addParameter("registered", registered);
        }
    }

    /**
     * Save carrier name to this metrics.
     *
     * @param ctx instance of Context object
     */
    private void addCarrier(Context ctx) {
        try {
            String carrier = DeviceInfo2.getNetworkOperatorName(ctx);

            // A null carrier throws here and is logged by the catch; only a non-empty name is
            // added.
            if (!carrier.equals("")) {
                addParameter("carrier", carrier);
            }

        } catch (Exception e) {
            CoreLog.e("ElteNix", String.format("Get carrier name failed, message %s", e.getMessage()), e);
        }
    }


    /**
     * Save network mccmnc code to this metrics.
     *
     * @param ctx instance of Context object
     */
    private void addNetworkOperator(Context ctx){

        try {
            int code = DeviceInfo2.getNetworkOperatorCode(ctx);

            // Zero is treated as no code and left out.
            if (code != 0) {
                addParameter("networkOperator", code);
            }

        } catch (Exception e) {
            CoreLog.e("ElteNix", String.format("Get network operator failed, message %s", e.getMessage()), e);
        }
    }


    /**
     * Save user agent to this metrics.
     */
    private void addUserAgent(){
        try {
            // The property may be null, which is passed through as is.
            addParameter("userAgent", System.getProperty("http.agent"));

        } catch (Exception e) {
            CoreLog.e("ElteNix", String.format("Get user agent failed, message %s", e.getMessage()), e);
        }
    }

}
