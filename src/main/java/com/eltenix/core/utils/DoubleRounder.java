/*
 * Rounds a double to a given number of decimal places, e.g. round(1.2345, 2): 123.45 rounds to
 * 123, giving 1.23; negative places throw.
 */
package com.eltenix.core.utils;

public class DoubleRounder {
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }
}
