/*
 * Host tests of BackgroundTaskRunner. Tasks are submitted as the app does and watched through
 * three channels: each task's "state,token" status in Store, its local progress and completion
 * broadcasts, and the services Robolectric records as started. record() must be registered before
 * a task runs to catch its broadcasts. Some tests set the session token and expiry by hand to
 * check which session a status belongs to.
 */
package com.ixdaren.mobileehr.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixdaren.mobileehr.HostTestBase;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.app.MainActivity;
import com.ixdaren.mobileehr.dataaccess.Store;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.utilities.ChatUtil;
import com.ixdaren.mobileehr.utilities.DocumentUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import io.realm.Realm;

public class BackgroundTaskRunnerTest extends HostTestBase
{
    /**
     * Extra keys of the completion broadcasts: the success flag, the session token the task ran
     * under, and a failed run's error text.
     */
    private static final String SUCCEEDED = "com.ixdaren.mobileehr.IntentExtra.TASK_SUCCEEDED";
    private static final String TOKEN = "com.ixdaren.mobileehr.IntentExtra.SESSION_TOKEN";
    private static final String ERROR_TEXT = "com.ixdaren.mobileehr.IntentExtra.ERROR_TEXT";

    /** Every local broadcast of the given actions, in order. */
    private static List<Intent> record(String... actions)
    {
        // The receiver fills this list as broadcasts are delivered on the main looper, which is
        // why tests idle the main thread before reading it.
        List<Intent> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(App.AppContext).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) { seen.add(intent); }
        }, filter);
        return seen;
    }

    private static String status(Task.Name name)
    {
        // A task that never wrote a status reads as "not run,null", which does not start with
        // "running", so waiting on it ends at once.
        return Store.getStore().getString(Task.getTask(name).getStatusStoreKey(), "not run,null");
    }

    /** Submits the task as the app does and lets the device run until it has ended. */
    private static String run(Task.Name name, Long uniqueID) throws Exception
    {
        BackgroundTaskRunner.submitTask(Task.getTask(name), uniqueID);
        waitFor(name + " to end", () -> !status(name).startsWith("running"), 60);
        return status(name);
    }

    private static ActivityController<MainActivity> logInAndLoad() throws Exception
    {
        ActivityController<MainActivity> main = logIn("Riverside Midwifery", "anna.baker@example.com", "Spring2025!");
        waitFor("the data to load", () -> !status(Task.Name.LOAD_DATA).startsWith("running"), 60);
        return main;
    }

    /** How many of the services started since the last call run the task (the others are dropped). */
    private static int startedTasks(Task task)
    {
        int count = 0;
        // Each getNextStartedService() call removes one recorded start, so the loop empties the
        // queue; starts of other actions are discarded uncounted, and the next call sees only
        // newer starts.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            count += task.getIntentAction().equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    private static String chatSyncStatus()
    {
        // Opens the default Realm per call and closes it through try-with-resources; the chat sync
        // status lives on the ChatInfo object.
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.refresh();
            return ChatUtil.getChatInfo(realm).getSyncStatus();
        }
    }

    @Test
    public void theTasksRunWithProgressAndCompletionBroadcasts() throws Exception
    {
        Task load = Task.getTask(Task.Name.LOAD_DATA);
        List<Intent> seen = record(load.getProgressIntentAction(), load.getCompletedIntentAction());
        ActivityController<MainActivity> main = logInAndLoad();
        String token = App.getSessionToken();
        assertEquals("succeeded," + token, status(Task.Name.LOAD_DATA));
        // The first broadcast seen is progress and the last is completion, carrying success and
        // the login's token; a missing success extra fails because the default passed is false.
        assertEquals(load.getProgressIntentAction(), seen.get(0).getAction());
        Intent loaded = seen.get(seen.size() - 1);
        assertEquals(load.getCompletedIntentAction(), loaded.getAction());
        assertTrue(loaded.getBooleanExtra(SUCCEEDED, false));
        assertEquals(token, loaded.getStringExtra(TOKEN));

        assertEquals("succeeded," + token, run(Task.Name.NORMAL_SYNC, null));
        assertEquals("succeeded," + token, run(Task.Name.UPLOAD_DATA, null));
        LogUtil.logWarning("BackgroundTaskRunnerTest", "a line for the server");
        assertEquals("succeeded," + token, run(Task.Name.UPLOAD_MLOGS, null));
        assertTrue(server.getStore().getUploadedMLogs().stream().anyMatch(row -> row.contains("a line for the server")));

        assertEquals("succeeded," + token, run(Task.Name.CREATE_CLIENT_DOCUMENTS, null));
        List<AnswerGroup> documents = DocumentUtil.getClientDocuments();
        assertFalse(documents.isEmpty());
        AnswerGroup document = documents.get(0);
        assertFalse(DocumentUtil.isSigned(document));
        // FLATTEN_PDF gets the document's uniqueID as its ID; the same document, unsigned before,
        // counts as signed after.
        assertEquals("succeeded," + token, run(Task.Name.FLATTEN_PDF, document.uniqueID));
        assertTrue(DocumentUtil.isSigned(document));
        main.pause().stop().destroy();
    }

    @Test
    public void aFailedTaskReportsItsErrorText() throws Exception
    {
        ActivityController<MainActivity> main = logInAndLoad();
        Task sync = Task.getTask(Task.Name.NORMAL_SYNC);
        List<Intent> seen = record(sync.getCompletedIntentAction());
        // With the server stopped, the sync fails under the current token and stores text starting
        // with "Error" under its error key. It then broadcasts success false with that same text;
        // the default passed is true, so a missing extra fails.
        server.stop();
        assertEquals("failed," + App.getSessionToken(), run(Task.Name.NORMAL_SYNC, null));
        String errorText = Store.getStore().getString(sync.getErrorStoreKey(), null);
        assertTrue(errorText, errorText.startsWith("Error"));
        idleMain();
        assertFalse(seen.get(0).getBooleanExtra(SUCCEEDED, true));
        assertEquals(errorText, seen.get(0).getStringExtra(ERROR_TEXT));
        main.pause().stop().destroy();
    }

    @Test
    public void taskStatusAndStaleSessionRules() throws Exception
    {
        ActivityController<MainActivity> main = logInAndLoad();
        String token = App.getSessionToken();
        Task load = Task.getTask(Task.Name.LOAD_DATA);
        List<Intent> seen = record(load.getCompletedIntentAction());

        // a run-once task that succeeded in this session is not run again, its success is re-broadcast
        startedTasks(load);
        BackgroundTaskRunner.submitTask(Task.Name.LOAD_DATA);
        // No service is started, yet the earlier success is broadcast again with the same token.
        assertEquals(0, startedTasks(load));
        idleMain();
        assertTrue(seen.get(0).getBooleanExtra(SUCCEEDED, false));
        assertEquals(token, seen.get(0).getStringExtra(TOKEN));

        // a task already running in this session is not started twice
        Task sync = Task.getTask(Task.Name.NORMAL_SYNC);
        BackgroundTaskRunner.submitTask(sync);
        BackgroundTaskRunner.submitTask(sync);
        // The second submit, while the first is still pending, starts nothing.
        assertEquals(1, startedTasks(sync));

        // a task requested by an earlier session is dropped, and its status stays that session's
        Store.getStore().edit().putString(sync.getStatusStoreKey(), "running,old").commit();
        // Runs the service body directly with an intent from session "old"; since the app's token
        // differs, the task is dropped and the hand-written status stays.
        new BackgroundTaskRunner().onHandleIntent(new Intent(sync.getIntentAction()).putExtra(TOKEN, "old"));
        assertEquals("running,old", status(Task.Name.NORMAL_SYNC));
        // the session changed before the task ran: it ends without a status of the new session
        BackgroundTaskRunner.submitTask(sync);
        App.setSessionTokenAndExpireDate("other", new Date(System.currentTimeMillis() + 60000));
        runStartedServices();
        assertEquals("running," + token, status(Task.Name.NORMAL_SYNC));
        App.setSessionTokenAndExpireDate(token, new Date(System.currentTimeMillis() + 60000));
        main.pause().stop().destroy();
    }

    @Test
    public void anExpiredSessionIsRenewedBeforeATaskOrChatSync() throws Exception
    {
        ActivityController<MainActivity> main = logInAndLoad();
        String token = App.getSessionToken();
        // Both sides now treat the session as expired: the server has dropped it and the app's
        // expiry is a second in the past.
        server.getStore().expireSessions();
        App.setSessionExpireDate(new Date(System.currentTimeMillis() - 1000));

        String renewed = run(Task.Name.NORMAL_SYNC, null);
        // The sync succeeds under a new token, so it renewed the session before running.
        assertNotEquals("succeeded," + token, renewed);
        assertEquals("succeeded," + App.getSessionToken(), renewed);
        assertFalse(App.isSessionExpired());

        String chatToken = App.getSessionToken();
        server.getStore().expireSessions();
        App.setSessionExpireDate(new Date(System.currentTimeMillis() - 1000));
        // Chat sync keeps the same rule: once it ends with "succeeded", the session token differs
        // from the one before.
        ChatUtil.chatSyncNeeded();
        waitFor("the chat sync to end", () -> !"running".equals(chatSyncStatus()), 60);
        assertEquals("succeeded", chatSyncStatus());
        assertNotEquals(chatToken, App.getSessionToken());
        main.pause().stop().destroy();
    }
}
