/*
 * Checks the application's start-up and how it reacts to network changes and to errors, on
 * Robolectric against the server that HostTestBase runs. The first test reads the statics App
 * fills when the app is created. It then stores another theme name and calls onCreate again, to
 * see the theme fields follow the store. The second test logs in and opens chat, then steers the
 * connection state through stored settings, connectivity broadcasts and a server-number call,
 * reading the chat input's enabled state and hint. The third raises a handled error, a reported
 * error and an uncaught exception, and looks for each on the server or in the Realm log table.
 */
package com.ixdaren.mobileehr.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.ixdaren.mobileehr.HostTestBase;
import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.common.MWUncaughtExceptionHandler;
import com.ixdaren.mobileehr.communications.WebServiceUtil;
import com.ixdaren.mobileehr.dataaccess.Store;
import com.ixdaren.mobileehr.model.realm.MLog;
import com.ixdaren.mobileehr.utilities.URLHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;

import io.realm.Realm;

public class MobileEHRAppTest extends HostTestBase
{
    @Test
    public void appStartSetsUpHandlerRealmStaticsThemeSoundsAndConnectivity()
    {
        // Robolectric creates the manifest's application and calls its onCreate before each test,
        // so start-up has already run when these fields are read.
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MobileEHRApp);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof MWUncaughtExceptionHandler);
        assertSame(app, App.AppContext);
        assertEquals(app.getFilesDir(), App.FilesDir);
        assertEquals(app.getCacheDir(), App.CacheDir);
        assertEquals("AppTheme", App.ThemeName);
        assertEquals(R.style.AppTheme, App.ThemeResID);
        assertNotNull(App.RingtoneManager);
        // All three actions have to sit in one receiver's IntentFilter: anyMatch tests each filter
        // alone, so three receivers with one action each would not pass.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().map(r -> r.intentFilter).anyMatch((IntentFilter f) ->
                f.hasAction(ConnectivityManager.CONNECTIVITY_ACTION) && f.hasAction("android.net.wifi.STATE_CHANGE")
                        && f.hasAction("android.net.wifi.WIFI_STATE_CHANGED")));
        // An open default instance shows start-up left Realm usable. Try-with-resources closes it
        // again, so the test leaves no instance open.
        try (Realm realm = Realm.getDefaultInstance()) {
            assertFalse(realm.isClosed());
        }

        // The theme name is committed before onCreate is called again, so that call has to pick
        // its theme from the store instead of the default AppTheme.
        Store.getStore().edit().putString("ColorThemeName", "BlueTheme").commit();
        ((MobileEHRApp) app).onCreate();
        assertEquals("BlueTheme", App.ThemeName);
        assertEquals(R.style.BlueTheme, App.ThemeResID);
    }

    @Test
    public void connectivityChangesUpdateTheConnectionStateChatShows() throws Exception
    {
        // The client must be logged in before chat is built, because the chat screen is opened
        // straight after.
        ActivityController<MainActivity> main = logIn("Riverside Midwifery", "anna.baker@example.com", "Spring2025!");
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class).setup();
        EditText input = chat.get().findViewById(R.id.chat_input);
        // Port 0 asks the system for any free port. Closing the socket at the end of the block
        // leaves a port nobody listens on, used below as an address that can't be reached.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The same empty connectivity intent serves both changes. The stored settings are changed
        // before each send to steer what the app finds.
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

        // the internet probe fails: no internet
        Store.getStore().edit().putInt(URLHelper.INTERNET_PROBE_PORT_KEY, closedPort).commit();
        RuntimeEnvironment.getApplication().sendBroadcast(change);
        // A disabled input alone is not enough. The hint must also be the no-internet text, which
        // tells this state apart from the server-unreachable state checked later.
        waitFor("chat to show no internet", () -> !input.isEnabled()
                && chat.get().getString(R.string.chatHint_No_internet_connection).equals(String.valueOf(input.getHint())), 20);
        // the probe answers again (its retry finds it)
        pointAppAt(server.getPort());
        // No broadcast is sent before this wait, so the input has to come back through the app's
        // own later attempt.
        waitFor("chat to be usable again", input::isEnabled, 20);

        // the server can't be reached while the internet can
        Store.getStore().edit().putString(URLHelper.SERVICE_URL_KEY, "https://127.0.0.1:" + closedPort + "/Service.svc/").commit();
        // Only the service URL was changed, and no broadcast precedes the next wait, so this call
        // alone has to lead chat to the server-unreachable hint.
        WebServiceUtil.callGetServerNumber("Riverside Midwifery");
        waitFor("chat to show the server unreachable", () -> !input.isEnabled()
                && chat.get().getString(R.string.chatHint_Server_not_reachable).equals(String.valueOf(input.getHint())), 20);
        pointAppAt(server.getPort());
        // Here, unlike after the probe came back above, a broadcast is sent once the address is
        // restored, to make the app check again.
        RuntimeEnvironment.getApplication().sendBroadcast(change);
        waitFor("chat to be usable again", input::isEnabled, 20);

        // Both screens are taken down to destroy, chat first, in the reverse of the order they
        // were built.
        chat.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    @Test
    public void problemsAreReported() throws Exception
    {
        ActivityController<MainActivity> main = logIn("Riverside Midwifery", "anna.baker@example.com", "Spring2025!");
        // handleError is given a message, the exception, a class name and a method name. The wait
        // below looks only for the exception's text among the uploaded log rows.
        main.get().handleError("Could not save.", new IllegalStateException("disk is full"), "MobileEHRAppTest", "save()");
        // The server's store is polled until some uploaded row holds the exception text, since the
        // upload is not finished when handleError returns.
        waitFor("the app's logs to reach the server",
                () -> server.getStore().getUploadedMLogs().stream().anyMatch(row -> row.contains("disk is full")), 60);

        WebServiceUtil.reportError("Saving failed.", new IllegalStateException("critical fault"));
        // The mail has to hold both the "Critical Exception" marker and the exception's own
        // message.
        waitFor("the support mail", () -> server.getStore().getMails().stream()
                .anyMatch(mail -> mail.contains("Critical Exception") && mail.contains("critical fault")), 30);

        // The exception escapes run() on a thread with no handler of its own, so the JVM passes it
        // to the default handler that the first test checks.
        Thread crashing = new Thread(() -> { throw new IllegalStateException("uncaught fault"); });
        crashing.start();
        // join returns only after the thread has ended, and the uncaught handler runs on that
        // thread before it ends, so its work is done before the Realm is read.
        crashing.join();
        try (Realm realm = Realm.getDefaultInstance()) {
            // refresh moves this instance to the latest version, so rows committed from other
            // threads are visible to the query.
            realm.refresh();
            boolean recorded = false;
            // Only each row's JSON "message" field is searched. With |= one matching row is
            // enough, and the flag never drops back to false.
            for (MLog row : realm.where(MLog.class).findAll()) {
                recorded |= row.toJSONObject().optString("message").contains("uncaught fault");
            }
            assertTrue(recorded);
        }
        main.pause().stop().destroy();
    }
}
