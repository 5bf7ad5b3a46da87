/*
 * Maps an integer code to an AccrualType: 1 gives Purchased, while 0 and every other value give
 * Earned.
 */
package com.eltenix.core.utils.ue4;

import com.eltenix.core.data.consts.AccrualType;

public class CurrencyAccrualWrapper {

    public static AccrualType getTypeFromOrdinal(int type) {
        return type == 0 ? AccrualType.Earned : (type == 1 ? AccrualType.Purchased : AccrualType.Earned);
    }
}
