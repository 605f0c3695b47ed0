package com.ixdaren.mobileehr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import com.ixdaren.mobileehr.app.LoginActivity;
import com.ixdaren.mobileehr.app.MainActivity;
import com.ixdaren.mobileehr.dataaccess.Store;
import com.ixdaren.mobileehr.utilities.URLHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import io.realm.Realm;
import stubs.device.AndroidKeyStoreProvider;
import stubs.server.StubCert;
import stubs.server.StubServer;

/**
 * Plays the phone's part for the tests, as the start does: the web-service stand-in on this machine,
 * the settings that point the app at it, the device's Keystore, and a host that runs the services the
 * app starts. The app's HTTPS runs on the JVM's own TLS, as Robolectric's Conscrypt can't carry it.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class HostTestBase
{
    protected StubServer server;

    @Before
    public void startStandIns()
    {
        StubCert.trustStubCertificate();
        server = StubServer.start(0);
        AndroidKeyStoreProvider.install();
        // A device starts the manifest's providers with the app: androidx.startup's starts WorkManager.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.ixdaren.mobileehr.androidx-startup");
        pointAppAt(server.getPort());
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> r.deleteAll());
        }
    }

    @After
    public void stopStandIns()
    {
        server.stop();
    }

    /** The settings a tester gives the app: the service URL and the internet probe, both on this machine. */
    public static void pointAppAt(int port)
    {
        Store.getStore().edit()
                .putString(URLHelper.SERVICE_URL_KEY, "https://127.0.0.1:" + port + "/Service.svc/")
                .putString(URLHelper.INTERNET_PROBE_HOST_KEY, "127.0.0.1")
                .putInt(URLHelper.INTERNET_PROBE_PORT_KEY, port)
                .commit();
    }

    /** Runs the services the app has started, as the device would, until none is left. */
    public static void runStartedServices() throws Exception
    {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Field looperField = IntentService.class.getDeclaredField("mServiceLooper");
        looperField.setAccessible(true);
        for (int started = 0; started < 100; started++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = app.getNextStartedService();
            if (intent == null) {
                return;
            }
            Class<? extends Service> serviceClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = Robolectric.buildService(serviceClass, intent).create().startCommand(0, started).get();
            if (service instanceof IntentService) {
                shadowOf((Looper) looperField.get(service)).idle();
            }
        }
        throw new AssertionError("the app kept starting services");
    }

    /**
     * Lets the device run (main thread, started services, background threads) until the condition
     * holds, or fails after the given seconds.
     */
    public static void waitFor(String what, BooleanSupplier condition, int seconds) throws Exception
    {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            runStartedServices();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Types into a field of the activity, as the user would. */
    public static void type(Activity activity, int viewId, String text)
    {
        ((TextView) activity.findViewById(viewId)).setText(text);
    }

    /**
     * Logs in from the launcher screen as the user would and returns the chart screen that the
     * app opens, once the app has shown its next screen.
     */
    public static ActivityController<MainActivity> logIn(String practice, String email, String password) throws Exception
    {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.practiceName, practice);
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        login.findViewById(R.id.sign_on_button).performClick();
        Intent[] next = new Intent[1];
        waitFor("the chart screen to be started", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null, 30);
        return Robolectric.buildActivity(MainActivity.class, next[0]).setup();
    }

    /** Lets the main thread's queue run, as the device's would between two touches. */
    public static void idleMain()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
