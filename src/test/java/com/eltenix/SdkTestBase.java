package com.eltenix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.eltenix.core.ElteNix;
import com.eltenix.core.data.consts.NetworkConsts;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.logic.UsersStorages;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.stub.AnalyticsServer;

import org.junit.After;
import org.junit.Before;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Starts the stand-in analytics server, points the SDK at it and clears the SDK's process-wide
 * state, which Robolectric keeps from one test to the next.
 */
public abstract class SdkTestBase {
    protected AnalyticsServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        // Cleared so each test's first getInstance builds a fresh instance; one kept from an
        // earlier test would still hold that test's state.
        for (String singleton : new String[]{"com.eltenix.core.logic.SDKClient", "com.eltenix.push.PushManager",
                "com.eltenix.push.unityplugin.PushProxy", "com.eltenix.cheat.identity.TimeChecker",
                "com.eltenix.push.internal.logic.PushClient"})
            setStatic(Class.forName(singleton), "instance", null);
        setStatic(Class.forName("com.eltenix.core.utils.InstallMarker"), "installId", null);
        DeviceUtils.CurrentAdId = null;
        UsersStorages.sessionNotRun = true;

        context = RuntimeEnvironment.getApplication();
        // The SDK's crash handler hands errors of its background tasks on to this one.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> error.printStackTrace());
        // Android grants the manifest's normal permissions at install; Robolectric leaves that to the test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        server = AnalyticsServer.start();
        // Set only after start, since the port, and so the URL, is known only then; both the
        // constant and the client's proxy URL point at this server.
        NetworkConsts.MAIN_SERVER = server.url();
        SDKClient.getInstance().setTestProxyUrl(server.url());
    }

    /** The device has Google Play services, as the push modules need. */
    protected void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(context.getPackageManager()).installPackage(gms);
    }

    /** Starts the SDK and waits until its first batch (with the session start) has arrived. */
    protected void initSdk() throws Exception {
        ElteNix.init(context, "app-key", "secret-key");
        awaitEvents("ss", 1);
    }

    @After
    public void stopServer() {
        server.stop();
        // Cleared so the handler set for this test, or by a test itself, does not reach the next
        // one.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected void await(Callable<Boolean> condition) throws Exception {
        // Main looper work runs only when the looper is idled, so each pass idles it before
        // checking, then waits 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    protected void awaitEvents(String code, int count) throws Exception {
        // At least count, over every batch so far, so extra events do not fail the wait.
        await(() -> server.events(code).size() >= count);
    }

    /** Starts the SDK again as a new process would, with what it saved on the device. */
    protected void restartSdk() throws Exception {
        // Only these two singletons are cleared and saved files stay, so the next init reads what
        // the earlier run stored; the caller must call init.
        setStatic(SDKClient.class, "instance", null);
        setStatic(Class.forName("com.eltenix.push.PushManager"), "instance", null);
        DeviceUtils.CurrentAdId = null;
        SDKClient.getInstance().setTestProxyUrl(server.url());
    }

    /**
     * Static fields only: the value is set with a null receiver.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
