package com.eltenix.cheat.consts;

/**
 * The server's answer to a receipt check.
 */
public enum VerifyStatus {
    /**
     * Server status 0 to 2 maps here; InternalError covers everything else.
     */
    Valid,
    Invalid,
    ServerError,
    InternalError
}
