/*
 * Aggregates real-money payments keyed by product name, each product holding a list of
 * RealPaymentData. Each new instance starts with a single payment tagged with the current session
 * ID; addEntry merges other instances into it, addRecordParameter stamps a value on every held
 * payment, and toJSON writes the products with their nested payment entries.
 */
package com.eltenix.core.data.metrics.aggregated.realpayment;

import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.hash.UrlEncoder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RealPaymentMetric extends AggregatedMetric<RealPaymentMetric> {
	private static final long serialVersionUID = 1L;
	/**
	 * Maps each product name, as given, to its payments in arrival order; the names are
	 * URL-encoded only in toJSON.
	 */
	private HashMap<String, CopyOnWriteArrayList<RealPaymentData>> paymentsByName;

	public RealPaymentMetric(String productName, String paymentId, float price, String isoCode) {
		super("Real payment", "rp");
		RealPaymentData rpData = new RealPaymentData(paymentId, price, isoCode);
		rpData.addRecordParameter("sessionId", SDKClient.getInstance().getUsersStorages().getDataStorage().getSessionId());

		paymentsByName = new HashMap<String, CopyOnWriteArrayList<RealPaymentData>>();
		paymentsByName.put(productName, new CopyOnWriteArrayList<RealPaymentData>());
		paymentsByName.get(productName).add(rpData);
	}

	@Override
	public boolean addEntry(RealPaymentMetric newEntry) {
		if (newEntry != null) {
			for (Map.Entry<String, CopyOnWriteArrayList<RealPaymentData>> payments : newEntry.paymentsByName.entrySet()) {
				String productName = payments.getKey();
				if (paymentsByName.get(productName) == null) {
					paymentsByName.put(productName, new CopyOnWriteArrayList<RealPaymentData>());
				}
				paymentsByName.get(productName).addAll(payments.getValue());
			}
		}

		return newEntry != null;
	}

	@Override
	public void addRecordParameter(String name, Object value) {
		for (Map.Entry<String, CopyOnWriteArrayList<RealPaymentData>> item : paymentsByName.entrySet()) {
			for (RealPaymentData data : item.getValue()) {
				data.addRecordParameter(name, value);
			}
		}
	}

	@Override
	public int size() {
		int size = 0;
		for (CopyOnWriteArrayList<RealPaymentData> productPayments : paymentsByName.values()) {
			size += productPayments.size();
		}
		return size;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject parent = new JSONObject();

		try {
			JSONArray productNameEntries = new JSONArray();
			for (Map.Entry<String, CopyOnWriteArrayList<RealPaymentData>> payments : paymentsByName.entrySet()) {
				JSONObject productNameEntry = new JSONObject();
				productNameEntry.put("name", UrlEncoder.encode(payments.getKey(),"UTF-8"));

				JSONArray productNamePayments = new JSONArray();
				for (RealPaymentData data : payments.getValue()) {
					JSONObject productNamePayment = new JSONObject();
					productNamePayment.put("orderId", data.getPaymentId());
					productNamePayment.put("price", data.getInAppPrice());
					productNamePayment.put("currencyCode", data.getInAppCurrencyISOCode());
					productNamePayment.put("timestamp", data.getTimestamp());
					putDataProperties(productNamePayment, data.getRecordParameters());

					productNamePayments.put(productNamePayment);
				}

				productNameEntry.put("entries", productNamePayments);

				productNameEntries.put(productNameEntry);
			}

			parent.put("entries", productNameEntries);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return parent;
	}

}
