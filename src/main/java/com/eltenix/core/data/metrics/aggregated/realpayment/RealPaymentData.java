/*
 * Holds one in-app payment: order ID and currency code, each URL-encoded as UTF-8, plus price,
 * creation time and a map of extra record parameters. RealPaymentMetric groups these by product
 * and writes them to JSON.
 */
package com.eltenix.core.data.metrics.aggregated.realpayment;

import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.hash.UrlEncoder;
import com.eltenix.core.utils.log.CoreLog;

import java.io.Serializable;
import java.util.HashMap;

public final class RealPaymentData implements Serializable {
	private static final long serialVersionUID = 1L;
	private String paymentId;
	private float inAppPrice;
	private String inAppCurrencyISOCode;
	private long timestamp;
	private HashMap<String, Object> recordParameters;

	public RealPaymentData(String paymentId, float price, String isoCode) {
		try {
			this.paymentId = UrlEncoder.encode(paymentId,"UTF-8");
			this.inAppPrice = price;
			this.inAppCurrencyISOCode = UrlEncoder.encode(isoCode,"UTF-8");
			this.timestamp = DeviceUtils.getCurrentUnixTime();
			this.recordParameters = new HashMap<String, Object>();
		}
		catch (Exception e) {
			CoreLog.e("ElteNix", "", e);
		}
	}

	public String getPaymentId() {
		return paymentId;
	}

	public float getInAppPrice() {
		return inAppPrice;
	}

	public String getInAppCurrencyISOCode() {
		return inAppCurrencyISOCode;
	}

	public long getTimestamp() {
		return timestamp;
	}
	
	/**
	 * Creates the map on demand, covering the null a failed constructor can leave; a repeated key
	 * replaces the earlier value.
	 */
	public void addRecordParameter(String key, Object value) {
		if (recordParameters == null) {
			recordParameters = new HashMap<String, Object>();
		}
		
		recordParameters.put(key, value);
	}
	
	public HashMap<String, Object> getRecordParameters() {
		if (recordParameters == null) {
			recordParameters = new HashMap<String, Object>();
		}
		
		return recordParameters;
	}
}
