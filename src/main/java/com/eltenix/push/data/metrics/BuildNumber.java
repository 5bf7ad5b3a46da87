/*
 * Empty marker class with no fields or methods; unused warnings are suppressed.
 */
package com.eltenix.push.data.metrics;

@SuppressWarnings("unused")
public class BuildNumber {

}
