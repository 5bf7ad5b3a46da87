/*
 * Holds one real-money payment with no setters: the id and currency code are URL-encoded in UTF-8
 * when it is built, the price is kept as given, and the creation time comes from the device clock.
 */
package com.eltenix.core.data.metrics.aggregated.realpayment;

import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.log.CoreLog;

import java.io.Serializable;
import java.net.URLEncoder;

public final class RealPaymentData implements Serializable {
	private String paymentId;
	private float inAppPrice;
	private String inAppCurrencyISOCode;
	private long timestamp;

	public RealPaymentData(String paymentId, float inAppPrice,
			String inAppCurrencyISOCode) {
		// Every assignment sits inside the try, so if encoding throws (for example on a null id)
		// the exception is only logged and the remaining fields, timestamp included, keep their
		// defaults.
		try {
			this.paymentId = URLEncoder.encode(paymentId, "UTF-8");
			this.inAppPrice = inAppPrice;
			this.inAppCurrencyISOCode = URLEncoder.encode(inAppCurrencyISOCode, "UTF-8");
			this.timestamp = DeviceUtils.getCurrentUnixTime();
		} catch (Exception e) {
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
}
