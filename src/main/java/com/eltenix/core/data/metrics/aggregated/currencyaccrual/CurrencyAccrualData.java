/*
 * Holds one accrued amount, the start of the five-minute window it was created in, and how many
 * matching accruals have been merged into it.
 */
package com.eltenix.core.data.metrics.aggregated.currencyaccrual;

import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;

public final class CurrencyAccrualData implements Serializable {
    private static final long serialVersionUID = 0L;

    private long timestamp;
    private float amount;
    private int count;

    /**
     * The timestamp is floored to a multiple of 300,000 ms, so a clock of 1,000,450,000 gives
     * 1,000,200,000; count starts at one.
     */
    public CurrencyAccrualData(float amount) {
        this.amount = amount;
        // Rounded down to a five-minute bucket
        this.timestamp = (300 * 1000) * (DeviceUtils.getCurrentUnixTimeInMillis() / (300 * 1000));
        this.count = 1;
    }

    public float getAmount() {
        return amount;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getCount() {
        return count;
    }

    public void increment() {
        count++;
    }
}
