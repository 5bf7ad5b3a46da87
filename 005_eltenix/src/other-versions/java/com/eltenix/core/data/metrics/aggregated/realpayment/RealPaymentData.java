/*
 * Holds one in-app payment record: an order id and a currency code passed through
 * TextEncoder.encode with "UTF-8", the price as given, a creation time from
 * DeviceUtils.getCurrentUnixTime, and a map of extra key/value parameters. RealPaymentMetric
 * groups these records and reads them through the getters when it builds JSON.
 */
package com.eltenix.core.data.metrics.aggregated.realpayment;

import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.encoding.TextEncoder;
import com.eltenix.core.utils.log.CoreLog;

import java.io.Serializable;
import java.util.HashMap;

public final class RealPaymentData implements Serializable {

    private String paymentId;
    private float inAppPrice;
    private String inAppCurrencyISOCode;
    private long timestamp;
    private HashMap<String, Object> recordParameters;

    public RealPaymentData(String paymentId, float inAppPrice, String inAppCurrencyISOCode) {
        // Any exception from encoding or the clock is logged and swallowed. Fields assigned after
        // the failing step keep their defaults, and that includes a null parameter map.
        try {
            this.paymentId = TextEncoder.encode(paymentId, "UTF-8");
            this.inAppPrice = inAppPrice;
            this.inAppCurrencyISOCode = TextEncoder.encode(inAppCurrencyISOCode, "UTF-8");
            timestamp = DeviceUtils.getCurrentUnixTime();
            recordParameters = new HashMap<>();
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

    public void addRecordParameter(final String key, final Object value) {
        // The map is recreated lazily here and in getRecordParameters because the constructor can
        // leave it null.
        if (recordParameters == null) {
            recordParameters = new HashMap<>();
        }
        recordParameters.put(key, value);
    }

    public HashMap<String, Object> getRecordParameters() {
        if (recordParameters == null) {
            recordParameters = new HashMap<>();
        }
        return recordParameters;
    }
}
