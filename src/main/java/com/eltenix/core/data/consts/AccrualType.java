package com.eltenix.core.data.consts;

/**
 * How the user got in-game currency.
 */
public enum AccrualType {
    Earned,
    Purchased
}
