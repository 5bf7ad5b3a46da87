/*
 * Callback that receives the TimeStatus result of a clock check.
 */
package com.eltenix.cheat.listener;

import com.eltenix.cheat.consts.TimeStatus;

public interface OnTimeVerifyListener {
    void onVerify(TimeStatus status);
}
