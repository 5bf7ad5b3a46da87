/*
 * Static entry point that forwards each call to the CheatVerifier singleton, so callers never hold
 * an instance. The two verifyPayment overloads differ only in delivery: one reports the status to
 * a listener, the other blocks and returns it.
 */
package com.eltenix.cheat;

import com.eltenix.cheat.consts.VerifyStatus;
import com.eltenix.cheat.listener.OnTimeVerifyListener;
import com.eltenix.cheat.listener.OnVerifyListener;

public final class ElteNixCheat {
    public static void verifyPayment(String receipt, String signature, String publicKey, OnVerifyListener onVerifyListener) {
        CheatVerifier.getInstance().verifyPaymentAsync(receipt, signature, publicKey,onVerifyListener);
    }

    public static VerifyStatus verifyPayment(String receipt, String signature, String publicKey) {
        return CheatVerifier.getInstance().verifyPayment(receipt, signature, publicKey);
    }

    public static void verifyTime(OnTimeVerifyListener onTimeVerifyListener) {
        CheatVerifier.getInstance().verifyTime(onTimeVerifyListener);
    }

    /**
     * @return package name of the app that installed this application, or null if the SDK is not initialized
     */
    public static String getInstallSource() {
        return CheatVerifier.getInstance().getInstallerPackage();
    }
}
