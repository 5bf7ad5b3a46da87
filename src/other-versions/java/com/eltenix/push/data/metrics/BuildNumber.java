/*
 * Declares only a private tag string set to the class's simple name.
 */
package com.eltenix.push.data.metrics;

public class BuildNumber {

    private static final String TAG = BuildNumber.class.getSimpleName();
}
