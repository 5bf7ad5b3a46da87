/*
 * Records user details for the "User Info" metric: locale, carrier, operator code, HTTP user
 * agent, and optionally a cross-app UID and a registration time.
 */
package com.eltenix.core.data.metrics.simple;

import android.content.Context;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.DeviceInfo2;

import java.util.Locale;

public final class UserInfo extends Metric {
	private static final long serialVersionUID = 3534202138558134410L;
	
	public UserInfo(Context context) {
		// The short form takes the UID from the SDK client and passes 0, so registered is never
		// sent.
		this(context, SDKClient.getInstance().getUserUdid(), 0);
	}
	
	public UserInfo(Context context, String crossUid, long registeredTimeStamp) {
		super("User Info", "ui");
		Locale locale = context.getResources().getConfiguration().locale;
		
		// A null locale is sent as an empty string rather than skipped.
		addParameter("locale", (locale == null ? "" : locale.toString()));
		
		String carrier = DeviceInfo2.getOperatorName(context);
		
		if (!carrier.equals("")) {
			addParameter("carrier", carrier);
		}

		int networkOperator = DeviceInfo2.getOperatorCode(context);
		
		// An operator code of 0 is treated as absent and not sent.
		if (networkOperator != 0) {
			addParameter("networkOperator", networkOperator);
		}
		
		addParameter("userAgent", System.getProperty("http.agent"));
		
		if (crossUid != null && !crossUid.equals("")){
			addParameter("crossUid", crossUid);	
		}
		
		if (registeredTimeStamp > 0){
			addParameter("registered", registeredTimeStamp);
		}
	}
}
