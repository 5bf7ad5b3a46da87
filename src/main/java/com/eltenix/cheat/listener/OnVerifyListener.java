/*
 * Callback that receives the VerifyStatus result of a receipt check.
 */
package com.eltenix.cheat.listener;

import com.eltenix.cheat.consts.VerifyStatus;

public interface OnVerifyListener {
    void onVerify(VerifyStatus status);
}
