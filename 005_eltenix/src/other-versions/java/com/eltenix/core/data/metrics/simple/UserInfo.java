/*
 * Collects user-level values as metric parameters: locale, carrier, network operator, a root flag,
 * the HTTP user agent, and an optional cross id and registration time.
 */
package com.eltenix.core.data.metrics.simple;

import android.content.Context;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.PhoneInfoUtils;
import com.eltenix.core.utils.RootDetector;

import java.util.Locale;

public final class UserInfo extends Metric {

    private static final long serialVersionUID = 3534202138558134410L;

    public UserInfo(Context context) {
        // Uses the SDKClient user udid as the cross id and 0 as the registration time, so this
        // path never adds "registered".
        this(context, SDKClient.getInstance().getUserUdid(), 0);
    }

    public UserInfo(Context context, String crossUid, long registeredTimestamp) {
        super("User Info", "ui");
        Locale locale = context.getResources().getConfiguration().locale;
        addParameter("locale", locale == null ? "" : locale.toString());
        // Optional values are skipped when they are empty: the carrier on "", the network operator
        // on 0, the cross id on null or "", and the registration time unless it is positive.
        String carrierName = PhoneInfoUtils.getCarrierName(context);
        if (!carrierName.equals("")) {
            addParameter("carrier", carrierName);
        }
        int networkOperator = PhoneInfoUtils.getNetworkOperator(context);
        if (networkOperator != 0)
            addParameter("networkOperator", networkOperator);
        RootDetector rootDetector = new RootDetector();
        if (rootDetector.isRooted()) {
            addParameter("isRooted", 1);
        } else {
            addParameter("isRooted", 0);
        }
        addParameter("userAgent", System.getProperty("http.agent"));
        if (crossUid != null && !crossUid.equals(""))
            addParameter("crossUid", crossUid);
        if (registeredTimestamp > 0)
            addParameter("registered", registeredTimestamp);
    }
}
