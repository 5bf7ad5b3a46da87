/*
 * Checks the cheat-detection calls against a stub analytics server and the app's private files.
 * Payment checks post the receipt, signature and key to the server, which answers with a numeric
 * status that the SDK turns into a VerifyStatus. Time checks start from a launch time stored in
 * the private file "timed", compare the device clock with a server clock shifted by a chosen
 * offset, and report a TimeStatus. Each test runs initSdk before calling into ElteNixCheat, and
 * the callback variants are awaited until their status has arrived once.
 */
package com.eltenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.eltenix.cheat.ElteNixCheat;
import com.eltenix.cheat.consts.TimeStatus;
import com.eltenix.cheat.consts.VerifyStatus;
import com.eltenix.stub.AnalyticsServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CheatTest extends SdkTestBase {

    @Test
    public void paymentCheckPostsTheReceiptAndReportsTheServersStatus() throws Exception {
        initSdk();
        List<VerifyStatus> statuses = new ArrayList<>();
        // The callback overload reports later, so the status is collected into a list and awaited
        // rather than returned.
        ElteNixCheat.verifyPayment("receipt-1", "signature-1", "key-1", statuses::add);
        await(() -> statuses.size() == 1);
        // With the stub's default receipt status the verdict is Invalid.
        assertEquals(VerifyStatus.Invalid, statuses.get(0));

        // The request is found by its "f" query parameter; the app key travels in the query and
        // the receipt fields in a JSON body.
        AnalyticsServer.Received check = last("check_receipt_v2");
        assertEquals("app-key", check.query.get("id"));
        JSONObject payload = new JSONObject(check.body);
        assertEquals("receipt-1", payload.getString("receipt"));
        assertEquals("signature-1", payload.getString("signature"));
        assertEquals("key-1", payload.getString("publicKey"));

        server.receiptStatus = 0;
        // The synchronous overload returns the verdict directly: status 0 gives Valid, 2 gives
        // ServerError and 7 gives InternalError.
        assertEquals(VerifyStatus.Valid, ElteNixCheat.verifyPayment("receipt-2", "signature-2", "key-1"));
        server.receiptStatus = 2;
        assertEquals(VerifyStatus.ServerError, ElteNixCheat.verifyPayment("receipt-3", "signature-3", "key-1"));
        server.receiptStatus = 7;
        assertEquals(VerifyStatus.InternalError, ElteNixCheat.verifyPayment("receipt-4", "signature-4", "key-1"));
    }

    @Test
    public void timeInStepWithTheServerIsValid() throws Exception {
        // The launch time is in epoch seconds, three days back: 3 * 86400 = 259200 seconds before
        // now.
        long firstLaunch = System.currentTimeMillis() / 1000 - 3 * 86400;
        // Mode 0 is Context.MODE_PRIVATE; the time is written as decimal text, the same form that
        // is parsed back below.
        try (FileOutputStream out = context.openFileOutput("timed", 0)) {
            out.write(String.valueOf(firstLaunch).getBytes());
        }
        assertEquals(TimeStatus.Valid, verifyTimeWithServerClockMovedBy(0));
        // The check stores the time it ran at, for the next check to compare with.
        assertTrue(Long.parseLong(new String(Files.readAllBytes(context.getFileStreamPath("timed").toPath()))) > firstLaunch);
    }

    @Test
    public void serverClockAheadOfTheDeviceMeansTheDeviceWasRewound() throws Exception {
        // An offset of 2 * 3600 = 7200 seconds puts the server two hours ahead of the device.
        assertEquals(TimeStatus.Rewind, verifyTimeWithServerClockMovedBy(2 * 3600));
    }

    @Test
    public void serverClockBehindTheDeviceMeansTheDeviceWasMovedForward() throws Exception {
        // A server 7200 seconds behind the device reads as the device clock having been moved
        // forward.
        assertEquals(TimeStatus.Forward, verifyTimeWithServerClockMovedBy(-2 * 3600));
    }

    @Test
    public void installSourceIsTheInstallerThePackageManagerNames() throws Exception {
        initSdk();
        // Until an installer is set on the package manager, the reported source is null.
        assertNull(ElteNixCheat.getInstallSource());
        context.getPackageManager().setInstallerPackageName(context.getPackageName(), "com.android.vending");
        assertEquals("com.android.vending", ElteNixCheat.getInstallSource());
    }

    /**
     * The offset is set before initSdk so the server clock is already shifted when the SDK first
     * talks to it; the single status from the callback is returned.
     */
    private TimeStatus verifyTimeWithServerClockMovedBy(long seconds) throws Exception {
        server.clockOffsetSeconds = seconds;
        initSdk();
        List<TimeStatus> statuses = new ArrayList<>();
        ElteNixCheat.verifyTime(statuses::add);
        await(() -> statuses.size() == 1);
        return statuses.get(0);
    }

    /**
     * Scans from the newest request backwards so the latest call to the function wins, and fails
     * the test with an AssertionError when none matches.
     */
    private AnalyticsServer.Received last(String function) {
        List<AnalyticsServer.Received> requests = server.requests();
        for (int i = requests.size() - 1; i >= 0; i--)
            if (function.equals(requests.get(i).query.get("f"))) return requests.get(i);
        throw new AssertionError("no " + function);
    }
}
