/*
 * Drives ElteNix.init directly. With a full key pair it fetches config first, then sends startup
 * events and a custom event; with an empty secret it sends nothing and leaves the user id empty.
 */
package com.eltenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eltenix.core.ElteNix;
import com.eltenix.stub.AnalyticsServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ElteNixInitTest extends SdkTestBase {

    @Test
    public void initFetchesConfigAndSendsStartupMetricsWithCustomEvent() throws Exception {
        // Calls init directly instead of initSdk, so the app key checked below is the one passed
        // here.
        ElteNix.init(context, "app-key", "secret-key");
        ElteNix.customEvent("level_started");
        ElteNix.sendBufferedEvents();
        awaitEvents("ce", 1);

        // The config fetch is the first request the server sees, ahead of any event upload.
        AnalyticsServer.Received config = server.requests().get(0);
        assertEquals("get_worker_server_url_v3", config.query.get("f"));
        assertEquals("app-key", config.query.get("id"));
        assertEquals("1.14.9", new JSONObject(config.body).getString("sdkVersion"));
        for (String code : new String[]{"ai", "di", "ui", "ss"})
            assertTrue(code, server.events(code).size() > 0);
        assertEquals("level_started", server.events("ce").get(0).getString("name"));
    }

    @Test
    public void initWithEmptySecretIsRefusedAndSendsNothing() throws Exception {
        ElteNix.init(context, "app-key", "");
        ElteNix.customEvent("level_started");
        ElteNix.sendBufferedEvents();
        // Nothing can be awaited when nothing should arrive, so a fixed 300 ms pause gives any
        // background upload time to show up before the empty check.
        Thread.sleep(300);

        assertTrue(server.requests().isEmpty());
        assertEquals("", ElteNix.getUserId());
    }
}
