/*
 * Holds one in-game purchase with no setters: the id, type and currency are URL-encoded in UTF-8,
 * the amount and price are kept as given, and the creation time comes from the device clock.
 */
package com.eltenix.core.data.metrics.aggregated.ingamepurchase;

import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.log.CoreLog;

import java.io.Serializable;
import java.net.URLEncoder;

public final class InGamePurchaseData implements Serializable {
	private String purchaseId;
	private String purchaseType;
	private int purchaseAmount;
	private float purchasePrice;
	private String purchasePriceCurrency;
	private long timestamp;

	public InGamePurchaseData(String purchaseId, String purchaseType,
			int purchaseAmount, float purchasePrice, String purchasePriceCurrency) {
		// A failed encoding is only logged, and the fields after the failing one keep their
		// defaults, so a null type leaves the amount at 0, the price at 0.0 and the currency null.
		try {
			this.purchaseId = URLEncoder.encode(purchaseId, "UTF-8");
			this.purchaseType = URLEncoder.encode(purchaseType, "UTF-8");
			this.purchaseAmount = purchaseAmount;
			this.purchasePrice = purchasePrice;
			this.purchasePriceCurrency = URLEncoder.encode(purchasePriceCurrency, "UTF-8");
		} catch (Exception e) {
			CoreLog.e("ElteNix", "", e);
		}
		// Set outside the try, so every record gets a timestamp even when encoding fails.
		this.timestamp = DeviceUtils.getCurrentUnixTime();
	}

	public String getPurchaseId() {
		return purchaseId;
	}

	public String getPurchaseType() {
		return purchaseType;
	}

	public int getPurchaseAmount() {
		return purchaseAmount;
	}

	public float getPurchasePrice() {
		return purchasePrice;
	}

	public String getPurchasePriceCurrency() {
		return purchasePriceCurrency;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
