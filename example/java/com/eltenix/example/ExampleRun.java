/*
 * Runs ExampleActivity under Robolectric with the SDK aimed at a local AnalyticsServer, then
 * prints every request that server recorded. After setup, the test pumps the SDK and the main
 * looper until both expected event kinds arrive or ten seconds pass, then stops the server.
 */
package com.eltenix.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.eltenix.core.ElteNix;
import com.eltenix.core.data.consts.NetworkConsts;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.stub.AnalyticsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts ExampleActivity under Robolectric against the stand-in analytics server and prints what
 * the server received.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        AnalyticsServer server = AnalyticsServer.start();
        // Both the main server constant and the client's proxy URL must point at the local server
        // before the activity is built, because setup runs onCreate, which initialises the SDK and
        // sends its events.
        NetworkConsts.MAIN_SERVER = server.url();
        SDKClient.getInstance().setTestProxyUrl(server.url());
        // The shadow application reports INTERNET as granted, so a permission check for it
        // succeeds.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // The device has Play services, so push messaging gets a token.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);

        Robolectric.buildActivity(ExampleActivity.class).setup();
        long end = System.currentTimeMillis() + 10000;
        // Loops until at least one "ce" and one "pt" event have been received; the deadline set
        // just above ends the loop after ten seconds even if neither arrives.
        while ((server.events("ce").isEmpty() || server.events("pt").isEmpty()) && System.currentTimeMillis() < end) {
            ElteNix.sendBufferedEvents();
            // The paused Robolectric main looper runs posted work only when idled, so each pass
            // runs what the SDK posted since the last one.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        System.out.println("== the stand-in analytics server received ==");
        for (AnalyticsServer.Received request : server.requests())
            System.out.println(request.path + " " + request.query + "\n    " + request.body);
        server.stop();
    }
}
