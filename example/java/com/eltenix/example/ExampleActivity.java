package com.eltenix.example;

import android.app.Activity;
import android.os.Bundle;

import com.eltenix.core.ElteNix;
import com.eltenix.core.data.metrics.aggregated.events.CustomEventParams;
import com.eltenix.push.external.DTDMessaging;

/**
 * The smallest app that uses the SDK: it starts analytics and push messaging and reports one
 * custom event.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ElteNix.init(this, "example-app-key", "example-secret-key");
        // Messaging is set up after ElteNix.init, because the push module logs an error and stops
        // when analytics is not yet initialised.
        DTDMessaging.INSTANCE.initialize(this);
        DTDMessaging.INSTANCE.startPushService();

        CustomEventParams params = new CustomEventParams();
        params.putString("screen", "main menu");
        ElteNix.customEvent("example_started", params);
        // Sends the buffered event now instead of waiting for the next scheduled send.
        ElteNix.sendBufferedEvents();
    }
}
