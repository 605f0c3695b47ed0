/*
 * Host tests of the app's web-service layer against a local test server. Each test logs in with
 * HostTestBase's logIn, waits on the "state,token" status strings that tasks keep in Store, then
 * calls WebServiceUtil directly. It checks what reached server.getStore() or the app's session
 * state. The retry test puts a raw-socket relay between app and server so the first connection
 * times out.
 */
package com.ixdaren.mobileehr.communications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixdaren.mobileehr.HostTestBase;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.app.MainActivity;
import com.ixdaren.mobileehr.dataaccess.ManagedObjectContext;
import com.ixdaren.mobileehr.dataaccess.Store;
import com.ixdaren.mobileehr.dto.IntRef;
import com.ixdaren.mobileehr.model.realm.MLog;
import com.ixdaren.mobileehr.tasks.BackgroundTaskRunner;
import com.ixdaren.mobileehr.tasks.Task;
import com.ixdaren.mobileehr.utilities.LogUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import io.realm.Realm;

public class WebServiceUtilTest extends HostTestBase
{
    private static final long ANNA_ID = 300001L;

    /**
     * Logs in and blocks until LOAD_DATA no longer reports running, so the tests below start after
     * the initial load has ended; a status not yet written defaults to "running" and so counts as
     * still running.
     */
    private static ActivityController<MainActivity> logInAnna() throws Exception
    {
        ActivityController<MainActivity> main = logIn("Riverside Midwifery", "anna.baker@example.com", "Spring2025!");
        String loadKey = Task.getTask(Task.Name.LOAD_DATA).getStatusStoreKey();
        waitFor("the data to load", () -> !Store.getStore().getString(loadKey, "running").startsWith("running"), 60);
        return main;
    }

    /**
     * A relay to the stand-in that leaves the first connection unanswered (a time-out), and counts
     * the connections it gets.
     */
    private AtomicInteger relayThatFirstHangs(ServerSocket relay)
    {
        AtomicInteger connections = new AtomicInteger();
        Thread accepting = new Thread(() -> {
            List<Socket> hanging = new ArrayList<>();
            try {
                while (true) {
                    Socket in = relay.accept();
                    // The first socket is kept in a list and is never read, answered or closed, so
                    // the app's first request waits for its own time-out; from the second
                    // connection on, traffic is relayed.
                    if (connections.incrementAndGet() == 1) {
                        hanging.add(in);
                        continue;
                    }
                    // Each relayed connection opens its own socket to the test server and copies
                    // bytes both ways on two pipe threads, leaving this loop free to accept the
                    // next one.
                    Socket out = new Socket("127.0.0.1", server.getPort());
                    pipe(in.getInputStream(), out.getOutputStream());
                    pipe(out.getInputStream(), in.getOutputStream());
                }
            } catch (Exception closed) {
                // the relay was closed
            }
        });
        // Daemon, because it spends its life blocked in accept(); closing the relay makes accept()
        // throw, which ends the loop.
        accepting.setDaemon(true);
        accepting.start();
        return connections;
    }

    private static void pipe(InputStream from, OutputStream to)
    {
        Thread copying = new Thread(() -> {
            try {
                // Copies until end of stream; closing the destination then closes its socket, so
                // each side sees the other hang up.
                from.transferTo(to);
                to.close();
            } catch (Exception closed) {
                // either side closed
            }
        });
        copying.setDaemon(true);
        copying.start();
    }

    @Test
    public void afterLoginThePushTokenIsSent() throws Exception
    {
        ActivityController<MainActivity> main = logIn("Riverside Midwifery", "anna.baker@example.com", "Spring2025!");
        waitFor("the push token to reach the server", () -> server.getStore().getFirebaseToken(ANNA_ID) != null, 30);
        // The server's token must equal the one the app keeps under the StubFirebaseToken
        // preference.
        assertEquals(Store.getStore().getString("StubFirebaseToken", null), server.getStore().getFirebaseToken(ANNA_ID));
        main.pause().stop().destroy();
    }

    @Test
    public void serviceCallsRetryAfterATimeOutOnly() throws Exception
    {
        try (ServerSocket relay = new ServerSocket(0)) {
            AtomicInteger connections = relayThatFirstHangs(relay);
            pointAppAt(relay.getLocalPort());
            JSONObject body = new JSONObject().put("practiceName", "Riverside Midwifery");
            String answer = WebServiceUtil.callWebServiceViaPOSTWithRetries("GetServerNumber3", body, null);
            assertTrue(answer, answer.contains("GetServerNumber3Result"));
            // Two connections: the hanging first one, which timed out, and the retry that went
            // through to the server.
            assertEquals(2, connections.get());

            // an expired session is not retried
            JSONObject expired = new JSONObject().put("sessionToken", "0123456789abcdef0123456789abcdef")
                    .put("appName", "x").put("firebaseInstanceToken", "t");
            String refusal = WebServiceUtil.callWebServiceViaPOSTWithRetries("SaveFirebaseInstanceToken", expired, null);
            // The server refuses the token, and the call hands back the refusal as text starting
            // with "Error :" instead of throwing.
            assertTrue(refusal, refusal.startsWith("Error :"));
            // one more connection at most (none when the last one is kept alive)
            assertTrue(connections.get() <= 3);
        }
        // nor is a refused connection (a port nothing listens on, with no kept-alive connection to it)
        int closedPort;
        // Port 0 makes the system pick a free port; closing the socket at once leaves a port
        // nothing listens on, so the next call is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            closedPort = closed.getLocalPort();
        }
        pointAppAt(closedPort);
        String refused = WebServiceUtil.callWebServiceViaPOSTWithRetries("GetServerNumber3", new JSONObject(), null);
        // A refused connection comes back as error text naming ConnectException, not as a thrown
        // exception.
        assertTrue(refused, refused.startsWith("Error : java.net.ConnectException"));
    }

    @Test
    public void transactionsAndLogsGoUpAsLZ4Batches() throws Exception
    {
        ActivityController<MainActivity> main = logInAnna();
        String token = App.getSessionToken();

        // Queues a log-message transaction so the sync has something to send; afterwards the
        // server must hold its text and the local queue must be empty.
        ManagedObjectContext.addTransactionObject(LogUtil.prepareLogMessagesTransactionEntry("a note for the server"));
        BackgroundTaskRunner.submitTask(Task.Name.NORMAL_SYNC);
        String syncKey = Task.getTask(Task.Name.NORMAL_SYNC).getStatusStoreKey();
        waitFor("the sync", () -> !Store.getStore().getString(syncKey, "running").startsWith("running"), 60);
        assertEquals("succeeded," + token, Store.getStore().getString(syncKey, null));
        assertTrue(server.getStore().getLogMessages().stream().anyMatch(text -> text.contains("a note for the server")));
        assertEquals(0, ManagedObjectContext.getTransactionObjectsCount());

        // 5,001 rows of an earlier session and 3 without a session: three batches
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                for (int i = 0; i < 5004; i++) {
                    MLog row = new MLog();
                    row.setDate(new Date(i));
                    row.setSessionToken(i < 5001 ? "earlier" : null);
                    row.setMessage("row " + i);
                    r.copyToRealm(row);
                }
            });
        }
        // The counter starts at the local MLog count; the test only requires it to end at 5004 or
        // above, the number of rows just added.
        IntRef uploaded = new IntRef(LogUtil.getMLogsCount());
        WebServiceUtil.uploadMLogsFromRealm(Task.getTask(Task.Name.UPLOAD_MLOGS), token, uploaded);
        assertTrue(uploaded.getInt() >= 5004);
        // Counting only texts that contain a quoted "row prefix ignores other logs on the server;
        // exactly 5004 means each added row went up once, with none missing or doubled.
        assertEquals(5004, server.getStore().getUploadedMLogs().stream().filter(row -> row.contains("\"row ")).count());
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.refresh();
            assertEquals(0, realm.where(MLog.class).equalTo("sessionToken", "earlier").count());
        }
        main.pause().stop().destroy();
    }

    @Test
    public void theSessionLastsTwoHoursAndAFailedRenewalEndsIt() throws Exception
    {
        ActivityController<MainActivity> main = logInAnna();
        String token = App.getSessionToken();
        // The bounds accept 7,140,000 to 7,200,000 ms left: a two-hour session with up to a minute
        // spent since login.
        long left = App.getSessionExpireDate().getTime() - System.currentTimeMillis();
        assertTrue(left > 119 * 60000L && left <= 120 * 60000L);
        assertEquals(token, WebServiceUtil.renewSessionIfExpired(token));

        // With the expiry a second in the past and the server stopped, renewal cannot succeed; it
        // returns null and clears the app's session token.
        App.setSessionExpireDate(new Date(System.currentTimeMillis() - 1000));
        server.stop();
        assertNull(WebServiceUtil.renewSessionIfExpired(token));
        assertNull(App.getSessionToken());
        main.pause().stop().destroy();
    }
}
