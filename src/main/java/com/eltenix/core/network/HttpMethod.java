/*
 * Request method a network call can use.
 */
package com.eltenix.core.network;

public enum HttpMethod {
    GET,
    POST
}
