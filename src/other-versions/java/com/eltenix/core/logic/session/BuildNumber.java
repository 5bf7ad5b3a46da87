/*
 * Declares only a log tag taken from its class name and has no behavior.
 */
package com.eltenix.core.logic.session;

/**
 * @exclude
 */
public class BuildNumber {

    private static final String TAG = BuildNumber.class.getSimpleName();

}
