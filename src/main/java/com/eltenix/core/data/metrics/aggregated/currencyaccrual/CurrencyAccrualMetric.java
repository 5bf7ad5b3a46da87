/*
 * Aggregates currency accruals per currency name, each name mapping to a thread-safe list of
 * CurrencyAccrualData buckets. A metric starts with one accrual through its two-argument
 * constructor. addEntry folds another metric into it, merging buckets that share both amount and
 * five-minute timestamp by summing their counts. size counts buckets across all currencies, and
 * toJSON emits one object per currency with its bucket entries.
 */
package com.eltenix.core.data.metrics.aggregated.currencyaccrual;

import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.utils.hash.UrlEncoder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CurrencyAccrualMetric extends AggregatedMetric<CurrencyAccrualMetric> {
    private static final long serialVersionUID = 5L;

    private static final String DEFAULT_TYPE = "ca";
    private static final String DEFAULT_NAME = "Currency Accrual";

    /**
     * Keyed by the raw currency name, which is encoded only in toJSON; only the two-argument
     * constructor creates this map.
     */
    private HashMap<String, CopyOnWriteArrayList<CurrencyAccrualData>> accrualsByCurrency;

    public CurrencyAccrualMetric() { super(DEFAULT_NAME, DEFAULT_TYPE); }

    /**
     * Builds a metric holding a single bucket, with count one, for the given currency.
     */
    public CurrencyAccrualMetric(float currencyAmount, String currencyName) {
        super(DEFAULT_NAME, DEFAULT_TYPE);

        this.accrualsByCurrency = new HashMap<>();
        this.accrualsByCurrency.put(currencyName, new CopyOnWriteArrayList<CurrencyAccrualData>());
        this.accrualsByCurrency.get(currencyName).add(new CurrencyAccrualData(currencyAmount));
    }

    @Override
    public int size() {
        int totalSize = 0;
        for(Map.Entry<String, CopyOnWriteArrayList<CurrencyAccrualData>> entry : accrualsByCurrency.entrySet()) {
            totalSize += entry.getValue().size();
        }
        return totalSize;
    }

    @Override
    public boolean addEntry(CurrencyAccrualMetric metric) {
        // Null input is ignored and reports false; any other metric is merged and reports true.
        if (metric != null) {
            for (Map.Entry<String, CopyOnWriteArrayList<CurrencyAccrualData>> entry : metric.accrualsByCurrency.entrySet()) {
                String currency = entry.getKey();
                // A currency seen for the first time gets a new list holding the other metric's
                // bucket objects themselves, so later increments on them are visible through both
                // metrics.
                if (accrualsByCurrency.get(currency) == null) {
                    accrualsByCurrency.put(currency, new CopyOnWriteArrayList<CurrencyAccrualData>());
                    accrualsByCurrency.get(currency).addAll(entry.getValue());
                }
                else {
                    for (CurrencyAccrualData cad : entry.getValue()) {
                        boolean found = false;
                        for (CurrencyAccrualData saved_cad : accrualsByCurrency.get(currency)) {
                            // Matching needs exact float equality on amount plus the same bucket
                            // timestamp; an incoming count of 3 raises a matching saved count of 1
                            // to 4, and an unmatched bucket is appended as is.
                            if (saved_cad.getAmount() == cad.getAmount() &&
                                    saved_cad.getTimestamp() == cad.getTimestamp()) {
                                // Adds the other entry's count, which is above one when it was
                                // merged before.
                                for (int i = 0; i < cad.getCount(); i++) saved_cad.increment();
                                found = true;
                                break;
                            }
                        }
                        if (!found) accrualsByCurrency.get(currency).add(cad);
                    }
                }
            }
        }
        return metric != null;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            JSONArray currencies = new JSONArray();
            for(Map.Entry<String, CopyOnWriteArrayList<CurrencyAccrualData>> currencyEntry : accrualsByCurrency.entrySet()){
                JSONObject currency = new JSONObject();
                JSONArray entries = new JSONArray();
                // The currency name goes through UrlEncoder with UTF-8 before output.
                currency.put("name", UrlEncoder.encode(currencyEntry.getKey(), "UTF-8"));
                for (CurrencyAccrualData cad : currencyEntry.getValue()) {
                    JSONObject entry = new JSONObject();
                    // The reported amount is the per-accrual amount times count, so amount 2.5
                    // with count 4 gives 10.0.
                    entry.put("amount", cad.getAmount() * cad.getCount());
                    entry.put("timestamp", cad.getTimestamp());
                    entry.put("count", cad.getCount());
                    entries.put(entry);
                }
                currency.put("entries", entries);
                currencies.put(currency);
            }
            // This is the only put on json, so any exception above leaves the returned object
            // empty.
            json.put("entries", currencies);
        }catch (Exception e){ e.printStackTrace();}
        return json;
    }
}
