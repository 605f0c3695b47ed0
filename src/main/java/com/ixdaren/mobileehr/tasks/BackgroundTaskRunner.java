/*
 * Runs the app's long data tasks on an IntentService worker thread: full load or refresh of
 * practice and client data, normal transaction sync, uploads of files, transactions and MLogs,
 * client document creation and PDF flattening. submitTask records each task's state as
 * "state,sessionToken" in shared preferences under the task's status lock and then starts the
 * service; onHandleIntent checks the intent's session token before dispatching on its action. The
 * loaders stream JSON from downloaded or saved files into the shared App collections
 * (QuestionGroups, AnswerGroups, CurrentClient, Payers) and then link objects by ID, while
 * ManagedObjectContext holds pending local transactions and files to upload. Long tasks call
 * shouldCancelTask between stages, so a logout or a new session stops the work. Each task ends in
 * taskSucceeded or taskFailed, which rewrite the status entry and send a local broadcast.
 */
package com.ixdaren.mobileehr.tasks;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.StrictMode;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.MEHRBusyException;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.common.MWFileType;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.common.MWLogger;
import com.ixdaren.mobileehr.communications.WebServiceUtil;
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.dataaccess.ManagedObjectContext;
import com.ixdaren.mobileehr.dataaccess.Store;
import com.ixdaren.mobileehr.dto.BoolRef;
import com.ixdaren.mobileehr.dto.FileToUpload;
import com.ixdaren.mobileehr.dto.IntRef;
import com.ixdaren.mobileehr.dto.StringRef;
import com.ixdaren.mobileehr.dto.TransactionEntry;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.Clients;
import com.ixdaren.mobileehr.model.MWActionType;
import com.ixdaren.mobileehr.model.MWClientType;
import com.ixdaren.mobileehr.model.Question;
import com.ixdaren.mobileehr.model.QuestionGroup;
import com.ixdaren.mobileehr.model.realm.MLog;
import com.ixdaren.mobileehr.utilities.Bool;
import com.ixdaren.mobileehr.utilities.CalendarUtil;
import com.ixdaren.mobileehr.utilities.ChatUtil;
import com.ixdaren.mobileehr.utilities.DateTimeUtil;
import com.ixdaren.mobileehr.utilities.DeviceUtil;
import com.ixdaren.mobileehr.utilities.DocumentUtil;
import com.ixdaren.mobileehr.utilities.FileUtil;
import com.ixdaren.mobileehr.utilities.JSONUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.PDFUtil;
import com.ixdaren.mobileehr.utilities.QuestionUtility;
import com.ixdaren.mobileehr.utilities.UIHelper;
import com.ixdaren.mobileehr.utilities.URLHelper;

import io.realm.Realm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs web-service tasks in the background. Each task's status is kept in shared preferences as
 * "state,sessionToken" and reported by broadcast.
 *
 * Runs the background tasks; the code here rebuilds the practice and client data in App from the
 * saved JSON data files.
 *
 * An IntentService that runs background sync tasks for the current client and reports progress
 * through ProgressHandler.
 *
 * IntentService that runs background tasks off the main thread. The methods here read downloaded
 * transaction entries, apply their deletes, inserts and updates to the local store, reload pending
 * upload data from disk and flatten PDFs.
 *
 * A service that runs as a background task.  Useful for running
 * potentially long running tasks without interfering with the
 * responsiveness of a user interface.
 */
public class BackgroundTaskRunner extends IntentService
{
    private final static String TAG = LogUtil.makeTag(BackgroundTaskRunner.class);
    private final static String WORKER_THREAD_NAME = TAG; // The worker thread is named after the log tag

    /**
     * Collection sizing values assigned once in the constructor: a 0.75 load factor and initial
     * capacities of 150, 5000, 1000 and 5000, the same numbers the loaders below use as defaults
     * for the stored count preferences.
     */
    private final float LOAD_FACTOR;
    private final int QUESTION_GROUPS_INITIAL_CAP_DEFAULT;
    private final int QUESTIONS_INITIAL_CAP_DEFAULT;
    private final int ANSWER_GROUPS_INITIAL_CAP_DEFAULT;
    private final int ANSWERS_INITIAL_CAP_DEFAULT;

    /**
     * Reports success with no error text, so receivers get TASK_SUCCEEDED true and the session
     * token only.
     */
    private static void broadcastSuccessfulTaskCompletion(String completedIntentAction, String taskSessionToken)
    {
        broadcastTaskCompletionStatus(completedIntentAction, true, taskSessionToken, null);
    }

    /**
     * Sends the outcome of a task to in-process receivers; the broadcast action is the task's
     * completed action, so each listener filters by task.
     */
    private static void broadcastTaskCompletionStatus(String completedIntentAction, boolean succeeded,
                                                      String taskSessionToken, String errorText)
    {
        // The intent's action is the task's completed action, the value receivers register for.
        Intent broadcastIntent = new Intent(completedIntentAction);
        broadcastIntent.putExtra("com.ixdaren.mobileehr.IntentExtra.TASK_SUCCEEDED", succeeded);
        broadcastIntent.putExtra("com.ixdaren.mobileehr.IntentExtra.SESSION_TOKEN", taskSessionToken);
        // The error extra is added only when text is given, so a receiver reading it on a success
        // broadcast gets null.
        if (errorText != null)
        {
            broadcastIntent.putExtra("com.ixdaren.mobileehr.IntentExtra.ERROR_TEXT", errorText);
        }
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        LocalBroadcastManager.getInstance(App.AppContext).sendBroadcast(broadcastIntent);
    }

    /**
     * Looks up the Task for the name and submits it without a unique ID.
     */
    public static void submitTask(Task.Name taskName)
    {
        Task task = Task.getTask(taskName);
        submitTask(task, null);
    }

    public static void submitTask(Task task)
    {
        submitTask(task, null);
    }

    /**
     * Starts a task unless its stored status forbids it. Example with current session "S": a
     * stored "running,S" drops the request; "succeeded,S" for a run-once-per-session task
     * broadcasts success again without starting the service; any other state, a different token,
     * or no entry writes "running,S" and starts the service.
     */
    public static void submitTask(Task task, Long taskUniqueId)
    {
        String methodName = "submitTask(" + task.getName() + ")";
        LogUtil.logInformation(MWLogSubType.Background, TAG, methodName + ": start");

        // Allow disk access on the calling thread while the task status is read and written
        StrictMode.ThreadPolicy originalPolicy = StrictMode.allowThreadDiskReads();
        // The policy returned by this second call is not kept; originalPolicy, saved from the read
        // call, is what both exits below restore.
        StrictMode.allowThreadDiskWrites();

        boolean previousTaskSucceeded = false;
        String succeededTaskSessionToken;

        // Task status entries live in this private preferences file, keyed by each task's status
        // store key.
        SharedPreferences store = App.AppContext.getSharedPreferences("MobileEHRStore", Context.MODE_PRIVATE);
        String sessionToken = App.getSessionToken();
        // The status is read and written while holding the task's status lock, which
        // taskSucceeded, taskFailed and renewTaskSessionIfExpired also take, so the
        // read-then-write does not interleave with their updates.
        synchronized (task.getStatusLock())
        {
            // Get task status, caller's session token and caller info
            String[] taskStatus = store.getString(task.getStatusStoreKey(), "not run,null").split(",");

            // Field 0 is the state ("running", "succeeded", "failed" or the default "not run") and
            // field 1 the session token; with no entry the default supplies the text "null" as the
            // token.
            String status = taskStatus[0];
            String taskSessionToken = taskStatus[1];
            succeededTaskSessionToken = taskSessionToken;
            // An optional third field only feeds the log message below; the entries written in
            // this class have two fields, so it is null for them.
            String taskCaller = taskStatus.length > 2 ? taskStatus[2] : null;

            // Determine if the current session is the same as that of the task
            boolean sessionsAreSame = taskSessionToken.equals(sessionToken);

            // If task is already running in the current session, don't run it again
            if (status.equals("running") && sessionsAreSame)
            {
                // Builds " for <caller>" only when a caller was stored, otherwise an empty suffix.
                String callerExtra = (taskCaller == null) ? "" : (" for " + taskCaller);
                LogUtil.logWarning(TAG, methodName + ": A " + task.getName().toString() + " task is already in progress" +
                    callerExtra + ".  Ignoring this request.");
                // This early return skips the restore after the synchronized block, so the thread
                // policy is put back here.
                StrictMode.setThreadPolicy(originalPolicy);
                return;
            }
            // If task completed successfully in the current session and is to be run only once per session, set a flag
            // to prevent it from running again
            else if (status.equals("succeeded") && sessionsAreSame && task.getRunOnlyOncePerSession())
            {
                // The broadcast for this case is sent after the lock is released, below.
                previousTaskSucceeded = true;
            }
            // Make an entry in the Task Status store to indicate that the task is running
            else
            {
                // commit writes synchronously, so the "running" entry is stored before the lock is
                // released and before the service is started.
                store.edit().putString(task.getStatusStoreKey(), "running," + sessionToken)
                        .commit();
            }
        }
        StrictMode.setThreadPolicy(originalPolicy);

        // succeededTaskSessionToken equals the current session here, because this branch needs
        // sessionsAreSame.
        if (previousTaskSucceeded)
        {
            LogUtil.logInformation(MWLogSubType.Background, TAG, methodName + ": Previous task already succeeded in this session.  Sending broadcast of successful task.");
            BackgroundTaskRunner.broadcastSuccessfulTaskCompletion(task.getCompletedIntentAction(), succeededTaskSessionToken);
        }
        else
        {
            // An explicit intent for this service; its action selects the task in onHandleIntent,
            // and the session token extra is checked there against the session at run time.
            Intent taskIntent = new Intent(App.AppContext, BackgroundTaskRunner.class);
            taskIntent.setAction(task.getIntentAction());
            taskIntent.putExtra("com.ixdaren.mobileehr.IntentExtra.SESSION_TOKEN", sessionToken);
            // Only FLATTEN_PDF reads this extra; when it is absent, onHandleIntent sees the
            // default -1 and does not run that task.
            if (taskUniqueId != null)
            {
                taskIntent.putExtra("com.ixdaren.mobileehr.IntentExtra.UNIQUE_ID", taskUniqueId);
            }

            // startService returns null when the service cannot be found; the exception then
            // reaches the caller of submitTask.
            if (App.AppContext.startService(taskIntent) == null)
            {
                throw new MEHRException("Error starting " + taskIntent.getComponent() + " with action " + taskIntent.getAction());
            }
        }
    }

    /**
     * IntentService handles queued intents one at a time, in order, on a single worker thread
     * named after the log tag, so tasks submitted here never run in parallel with each other.
     */
    public BackgroundTaskRunner()
    {
        // IntentService's constructor takes the name of its worker thread.
        super(WORKER_THREAD_NAME);

        // Fixed sizing constants; see the field declarations.
        LOAD_FACTOR = 0.75f;
        QUESTION_GROUPS_INITIAL_CAP_DEFAULT = 150;
        QUESTIONS_INITIAL_CAP_DEFAULT = 5000;
        ANSWER_GROUPS_INITIAL_CAP_DEFAULT = 1000;
        ANSWERS_INITIAL_CAP_DEFAULT = 5000;
    }

    /**
     * Runs on the worker thread for each queued intent. Requests are dropped, with a log entry,
     * when the intent or action is null, the session token extra is empty, or the token differs
     * from the current session; otherwise the action picks one task method. Any exception is
     * logged and swallowed so the service keeps handling later intents.
     */
    @Override
    protected void onHandleIntent(Intent taskIntent)
    {
        try
        {
            if (taskIntent == null)
            {
                LogUtil.logInformation(MWLogSubType.Background, TAG, "onHandleIntent(): intent param is null - no task will be run");
                return;
            }

            // A null action cannot be matched to any task.
            String action = taskIntent.getAction();
            if (action == null)
            {
                LogUtil.logError(TAG, "onHandleIntent(): Error - action is null");
                return;
            }

            // submitTask always adds this extra; an intent without it is not run.
            String taskSessionToken = taskIntent.getStringExtra("com.ixdaren.mobileehr.IntentExtra.SESSION_TOKEN");
            if (TextUtils.isEmpty(taskSessionToken))
            {
                LogUtil.logError(TAG, "onHandleIntent(): Error - taskSessionToken is empty - task with action "
                    + taskIntent.getAction() + " will not be run");
                return;
            }

            // Example: a sync queued with token "A" that runs after a new login has produced token
            // "B" is ignored. UPLOAD_MLOGS runs anyway, so logs written under an earlier session
            // still get sent.
            String currentSessionToken = App.getSessionToken();
            // Upload mlogs requests are exempt from the session check
            if (!taskSessionToken.equals(currentSessionToken) &&
                    !taskIntent.getAction().equals("com.ixdaren.mobileehr.intentAction.UPLOAD_MLOGS"))
            {
                LogUtil.logWarning(TAG, "onHandleIntent(): Warning - taskSessionToken does not match current sessionToken - " +
                        "task request ignored for action " + taskIntent.getAction() + ", taskSessionToken " + taskSessionToken);
                return;
            }

            LogUtil.logInformation(MWLogSubType.Background, TAG, "onHandleIntent(): action = " + taskIntent.getAction() +
                ", taskSessionToken = " + taskSessionToken);

            // Perform the requested service
            if (taskIntent.getAction().equals("com.ixdaren.mobileehr.intentAction.LOAD_DATA"))
            {
                // loadDataTask looks up its own Task; the other branches pass theirs in.
                loadDataTask(taskSessionToken);
            }
            else if (taskIntent.getAction().equals("com.ixdaren.mobileehr.intentAction.CREATE_CLIENT_DOCUMENTS"))
            {
                Task task = Task.getTask(Task.Name.CREATE_CLIENT_DOCUMENTS);
                createClientDocuments(task, taskSessionToken);
            }
            else if (taskIntent.getAction().equals("com.ixdaren.mobileehr.intentAction.FLATTEN_PDF"))
            {
                Task task = Task.getTask(Task.Name.FLATTEN_PDF);
                // getLongExtra returns the default -1 when submitTask was given no unique ID.
                long uniqueId = taskIntent.getLongExtra("com.ixdaren.mobileehr.IntentExtra.UNIQUE_ID", -1L);

                // -1 is the getLongExtra default, so it stands for no ID supplied.
                if (uniqueId == -1l)
                {
                    LogUtil.logError(TAG, "onHandleIntent(): Error - uniqueID is empty - task with action "
                            + taskIntent.getAction() + " will not be run");
                }
                else
                {
                    flattenPDF(task, taskSessionToken, uniqueId);
                }
            }
            else if (taskIntent.getAction().equals("com.ixdaren.mobileehr.intentAction.NORMAL_SYNC"))
            {
                normalSyncTask(taskSessionToken);
            }
            else if (taskIntent.getAction().equals("com.ixdaren.mobileehr.intentAction.UPLOAD_DATA"))
            {
                Task task = Task.getTask(Task.Name.UPLOAD_DATA);
                uploadDataTask(task, taskSessionToken);
            }
            else if (taskIntent.getAction().equals("com.ixdaren.mobileehr.intentAction.UPLOAD_MLOGS"))
            {
                Task task = Task.getTask(Task.Name.UPLOAD_MLOGS);
                uploadMLogsTask(task, taskSessionToken);
            }
            else
            {
                LogUtil.logError(TAG, "onHandleIntent(): Error - unrecognized action '" + taskIntent.getAction() +
                    "' - no task will be run");
            }
        }
        catch (Exception e)
        {
            // Only logs; writing the failed status and broadcasting are left to each task method's
            // own catch block.
            LogUtil.logException(TAG, "onHandleIntent(): Error handling background task request - " + e.getMessage(), e);
        }
    }

    /**
     * Full load for the current session. For an existing client it first tries a local path: load
     * pending data, validate and read the saved practice files, restore app state, load payers and
     * run a normal sync; if all succeed and calendar data is present, the task succeeds there.
     * Otherwise the practice data is deleted and a full refresh follows: download and parse
     * question objects, store the server get time, then either load or create a new client, or
     * download, parse and save client data and files, and finally fetch document templates and
     * payers. Each step runs only if the one before succeeded, and a cancel check follows every
     * step.
     */
    private void loadDataTask(String originalTaskSessionToken)
    {
        Task task = Task.getTask(Task.Name.LOAD_DATA);
        MWLogger logger = WebServiceUtil.getLogger();
        SharedPreferences store = null;
        // Replaced by the renewed token below, so the status writes and the catch block use the
        // token the task actually ran with.
        String taskSessionToken = originalTaskSessionToken;
        try
        {
            logger.logDebug(MWLogSubType.Background, TAG, "loadDataTask(): start - " + "Task = " + task.getName());
            store = Store.getStore();

            // Renewal happens before the first cancel check, so later checks compare the possibly
            // renewed token with App.getSessionToken().
            taskSessionToken = renewTaskSessionIfExpired(task, taskSessionToken, store);
            if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()"))
            {
                return;
            }

            // Shared by all steps below, which move it forward in increments of 5 or 10 towards
            // the maximum of 100.
            ProgressHandler progress = new ProgressHandler(task.getProgressIntentAction(), 100);
            progress.updateProgressTitle(task.getProgressTitle());

            //Try Normal Sync
            if (App.isExistingClient())
            {
                // Each loadSucceeded step below runs only if the one before it succeeded, but the
                // cancel check after it runs either way.
                boolean loadSucceeded = loadPendingDataFromFileSubtask(progress);
                if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()"))
                {
                    return;
                }

                if (loadSucceeded)
                {
                    // The saved practice files are read only after they pass validation.
                    loadSucceeded = DataLayerHelper.validatePracticeFiles();
                }
                if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()"))
                {
                    return;
                }

                if (loadSucceeded)
                {
                    // Reads the saved practice and client files into App's collections.
                    loadSucceeded = loadFromPracticeFilesSubtask(taskSessionToken, progress);
                }
                if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()"))
                {
                    return;
                }

                if (loadSucceeded)
                {
                    // loadAppState has no result, so it does not change loadSucceeded.
                    loadAppState();
                }
                if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()"))
                {
                    return;
                }

                if (loadSucceeded)
                {
                    // Loads the payers list, downloading the file when it is a day old or missing.
                    loadSucceeded = loadPayersSubtask(taskSessionToken, progress);
                }
                if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()"))
                {
                    return;
                }

                if (loadSucceeded)
                {
                    // normalSyncSubtask returns null on success and error text otherwise.
                    loadSucceeded = normalSyncSubtask(taskSessionToken) == null;
                    if (loadSucceeded)
                    {
                        logger.logDebug(TAG, "loadDataTask(): Ending Normal Sync");
                    }
                    if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()"))
                    {
                        return;
                    }
                }

                // Missing calendar data forces the full refresh even when every local step
                // succeeded.
                if (!loadSucceeded || CalendarUtil.isMissingCalendarData())
                {
                    logger.logWarning(TAG, "loadDataTask(): Clearing practice data and will attempt full refresh since an error occurred.");
                    // Progress from here on is broadcast under the load task's progress action
                    // again.
                    progress.ProgressIntentAction = task.getProgressIntentAction();
                    progress.incrementProgressValueBy(5);
                    // The saved practice data and the chat history in Realm are removed so the
                    // full refresh starts from an empty state.
                    DataLayerHelper.deletePracticeData();
                    DataLayerHelper.deleteChatHistoryFromRealm();
                }
                else
                {
                    // The local path finished, so the download steps below are skipped.
                    taskSucceeded(task, store, taskSessionToken);
                    return;
                }
            }

            // Clients that are not existing ones reach this point directly, as do existing ones
            // whose local load failed.
            progress.incrementProgressValueBy(10);
            // Taken before the question objects are downloaded; once they are parsed it is stored
            // as NewServerGetTime, the value normalSyncImpl later sends to GetTransactions.
            Date newServerGetTime = new Date();
            // Returns null on success, otherwise text that taskFailed records if the run ends
            // here.
            String errorText = getQuestionObjectsSubtask(taskSessionToken, progress);

            if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()"))
            {
                return;
            }

            progress.incrementProgressValueBy(10);
            boolean loadSucceeded = errorText == null;
            if (loadSucceeded)
            {
                loadSucceeded = loadQuestionObjectsSubtask(taskSessionToken, progress);
            }

            if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()"))
            {
                return;
            }

            if (loadSucceeded)
            {
                progress.incrementProgressValueBy(10);
                // Stored as ticks via apply, which writes in the background, unlike the commit
                // calls used for task status.
                String newServerGetTimeVal = String.valueOf(DateTimeUtil.toTicks(newServerGetTime));
                store.edit().putString("NewServerGetTime", newServerGetTimeVal).apply();
                logger.logDebug(MWLogSubType.Background, TAG,"loadDataTask(): Stored NewServerGetTime " + newServerGetTimeVal);

                // New clients skip the client download; their data comes from the pending
                // new-client file or a freshly created client.
                if (App.isNewClient())
                {
                    loadSucceeded = loadOrCreateNewClientSubtask(taskSessionToken, progress);
                    if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()"))
                    {
                        return;
                    }
                }
                else
                {
                    // Only the two download calls set errorText; if a later boolean step fails,
                    // errorText is still null and that is what taskFailed records.
                    errorText = getClientDataSubtask(taskSessionToken, progress);
                    if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()"))
                    {
                        return;
                    }

                    loadSucceeded = errorText == null;
                    if (loadSucceeded)
                    {
                        loadSucceeded = loadClientDataSubtask(taskSessionToken, progress);
                    }
                    if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()"))
                    {
                        return;
                    }

                    if (loadSucceeded)
                    {
                        // The parsed data is saved to the practice and client files before the
                        // client files are downloaded.
                        loadSucceeded = savePracticeDataSubtask(progress);
                    }
                    if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()"))
                    {
                        return;
                    }

                    if (loadSucceeded)
                    {
                        loadSucceeded = saveClientDataSubtask(progress);
                    }
                    if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()"))
                    {
                        return;
                    }

                    if (loadSucceeded)
                    {
                        // Downloads image and PDF files referenced by client-level answer groups.
                        loadSucceeded = getClientFilesSubtask(taskSessionToken, progress);
                    }
                    if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()"))
                    {
                        return;
                    }
                    if (loadSucceeded)
                    {
                        loadAppState();
                    }
                    if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()"))
                    {
                        return;
                    }
                }
            }

            if (loadSucceeded)
            {
                // Both the new-client and the existing-client paths fetch the document templates.
                loadSucceeded = getDocumentTemplateFilesSubtask(taskSessionToken, progress);
            }
            if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()"))
            {
                return;
            }

            if (loadSucceeded)
            {
                loadSucceeded = loadPayersSubtask(taskSessionToken, progress);
            }
            if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()"))
            {
                return;
            }

            // ChatUtil.chatSyncNeeded runs only when the whole refresh succeeded, before the
            // status is set.
            if (loadSucceeded)
            {
                ChatUtil.chatSyncNeeded();
                taskSucceeded(task, store, taskSessionToken);

            }
            else
            {
                // errorText holds the last download error, or null when a later step failed.
                taskFailed(task, store, taskSessionToken, errorText);
            }

        }
        catch (Exception e)
        {
            // store may still be null if the exception came before Store.getStore returned;
            // taskFailed then skips the status write but still broadcasts.
            String errorText = "Error performing full refresh from server for session " + taskSessionToken + " - " + e.getMessage();
            logger.logException(TAG, "loadDataTask(): " + errorText, e);
            taskFailed(task, store, taskSessionToken, errorText);
        }
    }

    /**
     * Renews the session if WebServiceUtil reports it expired and returns the token to use from
     * then on. When the token changes, the status entry keeps its state but takes the new token,
     * e.g. "running,A" becomes "running,B", so the token check in taskSucceeded and taskFailed
     * still matches. Null arguments throw IllegalArgumentException, and a missing status entry
     * throws MEHRException.
     */
    private String renewTaskSessionIfExpired(Task task, String originalTaskSessionToken, SharedPreferences store)
    {
        if (task == null)
        {
            throw new IllegalArgumentException("task argument is null");
        }
        else if (originalTaskSessionToken == null)
        {
            throw new IllegalArgumentException("originalTaskSessionToken argument is null");
        }
        else if (store == null)
        {
            throw new IllegalArgumentException("store argument is null");
        }

        // Equals the original token when no renewal was needed.
        String currentTaskSessionToken = WebServiceUtil.renewSessionIfExpired(originalTaskSessionToken);
        // Nothing in the store changes when the token is still the same.
        if (!originalTaskSessionToken.equals(currentTaskSessionToken))
        {
            // Only synchronize this section if the session has changed
            synchronized (task.getStatusLock())
            {
                // Get task status
                String taskStatus = store.getString(task.getStatusStoreKey(), "not found,null").split(",")[0];

                // Without an entry, taskSucceeded and taskFailed would read an empty token and
                // treat the task as cancelled.
                if (taskStatus.equals("not found"))
                {
                    throw new MEHRException("Error in renewTaskSessionIfExpired() - No Task Status entry in store for " +
                        "task '" + task.getName() + "', store key=" + task.getStatusStoreKey());
                }

                // Store the new session token for the task.
                store.edit().putString(task.getStatusStoreKey(), taskStatus + "," + currentTaskSessionToken).commit();
            }
        }
        return currentTaskSessionToken;
    }

    /**
     * Runs the GET_QUESTION_OBJECTS download and turns any exception into error text, so the
     * caller only has to test for null.
     */
    private String getQuestionObjectsSubtask(String taskSessionToken, ProgressHandler progress)
    {
        Task task = Task.getTask(Task.Name.GET_QUESTION_OBJECTS);
        MWLogger logger = WebServiceUtil.getLogger();
        try
        {
            logger.logDebug(MWLogSubType.Background, TAG, "getQuestionObjectsSubtask(): start - " + "Subtask = " + task.getName() +
                ", ServiceOperation = " + task.getServiceOperation());
            return getQuestionObjects(task, taskSessionToken, progress);
        }
        catch (Exception e)
        {
            String errorMsg = "Error getting Question Objects from server for session " + taskSessionToken + " - " + e.getMessage();
            logger.logException(TAG, "getQuestionObjectsSubtask(): " + errorMsg, e);
            return errorMsg;
        }
    }

    private String getQuestionObjects(Task task, String taskSessionToken, ProgressHandler progress)
    {
        // Appends "/" plus the URL-encoded internal app name from resources as the last path
        // segment of the request.
        String internalAppName = "/" + WebServiceUtil.encode(getString(R.string.internal_app_name));
        return callWebServiceForTaskWithRetries(task, taskSessionToken, internalAppName, progress);
    }

    private String getClientData(Task task, String taskSessionToken, ProgressHandler progress)
    {
        // Appends "/" plus the current client's unique ID as the last path segment of the request.
        String clientID = "/" + App.getClientUniqueID();
        return callWebServiceForTaskWithRetries(task, taskSessionToken, clientID, progress);
    }

    /**
     * Same pattern for GET_CLIENT_DATA: null on success, error text on any failure.
     */
    private String getClientDataSubtask(String taskSessionToken, ProgressHandler progress)
    {
        Task task = Task.getTask(Task.Name.GET_CLIENT_DATA);
        MWLogger logger = WebServiceUtil.getLogger();
        try
        {
            logger.logDebug(MWLogSubType.Background, TAG, "getClientDataSubtask(): start - " + "Task = " + task.getName() +
                ", ServiceOperation = " + task.getServiceOperation());
            return getClientData(task, taskSessionToken, progress);
        }
        catch (Exception e)
        {
            String errorMsg = "Error getting client data from server for session " + taskSessionToken + " - " + e.getMessage();
            logger.logException(TAG, "getClientDataSubtask(): " + errorMsg, e);
            return errorMsg;
        }
    }

    /**
     * Calls a web service for a background task, retrying on timeouts and busy responses.
     *
     * @param task         The task to be run
     * @param sessionToken The OId of the current session.
     * @param params       Parameter on the end of the URL.
     * @param handler      The progress handler and notifier.
     * @return null on success, otherwise an error message.
     */
    private String callWebServiceForTaskWithRetries(Task task, String sessionToken, String params,
                                                    ProgressHandler handler) {
        // Console logging is only on when App.LogToConsole is set.
        if (App.LogToConsole) Log.d(TAG, "callWebServiceForTaskWithRetries()");
        if (handler != null) {
            handler.updateProgressTitle(task.getProgressTitle());
        }
        // Up to 5 attempts. The wait between attempts starts at 3 seconds and grows by 1 each
        // retry, and the timeout starts at 15000 ms and grows by 15000 only after a timeout.
        // Example: a timeout at 15 s, wait 3 s, a timeout at 30 s, wait 4 s, busy at 45 s, wait 5
        // s, then success with the timeout still at 45 s.
        final int MAX_ATTEMPTS = 5;
        int sleepVal = 3;
        int timeoutVal = 15 * 1000 * 1;
        int attemptNo = 0;
        String result = "";
        boolean interrupted = false;
        boolean busy = false;
        int interruptedCount = 0;
        int busyCount = 0;
        boolean isError = true;
        // Only timeouts and busy replies repeat the call; any other error text sets isError false
        // below and ends the loop, returning that text at once.
        while (isError && attemptNo < MAX_ATTEMPTS) {
            attemptNo++;
            // The larger timeout applies to the next call only when the previous one timed out.
            if (interrupted) {
                timeoutVal += 15 * 1000;
                LogUtil.logInformation(MWLogSubType.WebServiceDetail, TAG,
                        "callWebServiceForTaskWithRetries(): Attempt " + attemptNo + " calling "
                                + task.getServiceOperation() + " from session " + sessionToken
                                + " - timeouts increased to " + timeoutVal + "ms");
                interrupted = false;
            }
            // The busy flag only selects this log line; a busy reply does not lengthen the
            // timeout.
            if (busy) {
                LogUtil.logInformation(MWLogSubType.WebServiceDetail, TAG,
                        "callWebServiceForTaskWithRetries(): Attempt " + attemptNo + " calling "
                                + task.getServiceOperation() + " from session " + sessionToken);
                busy = false;
            }

            // Null means the response was saved; text means an error.
            result = callWebServiceForTask(task, sessionToken, params, timeoutVal, handler);
            isError = false;
            if (result != null) {
                // These prefixes match the texts built in callWebServiceForTask's catch blocks for
                // SocketTimeoutException and MEHRBusyException.
                interrupted = result.startsWith("Timeout");
                busy = result.startsWith("Service is busy");
                isError = interrupted || busy;

                if (isError) {
                    // The counters are raised below this check, so the message counts the earlier
                    // attempts only: five timeouts in a row report 4.
                    if (attemptNo >= MAX_ATTEMPTS) {
                        String msg = "";
                        if (interruptedCount > 0) {
                            msg = "Connection timed out " + interruptedCount + " times"
                                    + (busyCount > 0 ? " & " : "");
                        }
                        if (busyCount > 0) {
                            msg += "Service was busy " + busyCount + " times";
                        }
                        LogUtil.logError(TAG,"callWebServiceForTaskWithRetries()"
                                + ": " + msg + " for request " + task.getServiceOperation()
                                + " from session " + sessionToken + " - download failed.");
                        // Leaves the loop with result still holding the last error text.
                        break;
                    }
                    if (interrupted) {
                        interruptedCount++;
                        LogUtil.logError(TAG, "callWebServiceForTaskWithRetries()"
                                + ": Timeout error on attempt " + attemptNo +
                                " of request " + task.getServiceOperation() +
                                " from session " + sessionToken);
                    } else {
                        busyCount++;
                        LogUtil.logWarning(TAG, "callWebServiceForTaskWithRetries()"
                                + ": Service was busy on attempt " + attemptNo +
                                " of request " + task.getServiceOperation() +
                                " from session " + sessionToken);
                    }

                    // A logout or session change during retries ends the loop and returns the last
                    // error text.
                    if(shouldCancelTask(task, sessionToken, App.getSessionToken(),
                            "callWebServiceForTaskWithRetries()")){
                        break;
                    }

                    LogUtil.logDebug(MWLogSubType.WebServiceDetail, TAG,
                            "callWebServiceForTaskWithRetries()"
                                    + ": Sleeping for " + sleepVal +
                                    " second(s) before retry.");

                    // Sleeping one second at a time lets a cancel be seen within about a second;
                    // the break here only leaves this for loop, and the check after it leaves the
                    // retry loop.
                    for (int i = 0; i < sleepVal; i++) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            LogUtil.logWarning(TAG, "callWebServiceForTaskWithRetries()"
                                    + ": Thread interrupted - " + e.getMessage() +
                                    " - ignored");
                        }
                        if(shouldCancelTask(task, sessionToken, App.getSessionToken(),
                                "callWebServiceForTaskWithRetries()")){
                            break;
                        }
                    }
                    LogUtil.logDebug(MWLogSubType.WebServiceDetail, TAG,
                            "callWebServiceForTaskWithRetries()"
                                    + ": Woke up.");
                    // Also catches a cancel that broke out of the sleep loop early.
                    if(shouldCancelTask(task, sessionToken, App.getSessionToken(),
                            "callWebServiceForTaskWithRetries()")){
                        break;
                    }
                    // Every retry waits one second longer than the previous one, whatever the
                    // reason.
                    sleepVal++;
                }
            }
        }
        // Null on success, otherwise the last error text, including when a cancel cut the retries
        // short.
        return result;
    }

    /**
     * Calls a web service for a background task using parameters to handle progress updates.
     *
     * @param task         The task to be run
     * @param sessionToken The OId of the current session.
     * @param params       Parameter on the end of the URL.
     * @param timeout      Connect and read timeout in milliseconds.
     * @param handler      The progress handler and notifier.
     * @return null on success, otherwise an error message.
     */
    private String callWebServiceForTask(Task task, String sessionToken, String params, int timeout,
                                         ProgressHandler handler) {
        // Sends one GET and saves the body to the task's temp file. The task's final file is
        // replaced only when the body carries no error report, so it holds the last good response.
        // Timeouts and busy replies come back as text with fixed prefixes that
        // callWebServiceForTaskWithRetries looks for; every other failure also comes back as text,
        // and null means success.
        MWLogger logger = WebServiceUtil.getLogger();
        String result = null;
        HttpsURLConnection urlConnection = null;
        try {
            // The URL is the service base URL, the operation, "/", the session token and params,
            // e.g. base + operation + "/" + token + "/" + client ID for the client data call.
            URL url = new URL(URLHelper.getMidwifeServiceURL()
                    + task.getServiceOperation() + "/" + sessionToken + params);
            logger.logDebug(MWLogSubType.WebServiceDetail, TAG, "callWebServiceForTask()"
                    + ": Sending request " + url);
            // The cast requires an HTTPS service URL; any other connection type fails the cast and
            // lands in the generic catch.
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Accept", "application/json; charset=UTF-8");
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // One value serves as both the connect and the read timeout, in milliseconds.
            urlConnection.setConnectTimeout(timeout);
            urlConnection.setReadTimeout(timeout);

            File tempFile = FileUtil.getTempFileForTask(task);
            // Any temp file left from an earlier call is deleted first, so what is checked below
            // comes from this response only.
            FileUtil.deleteTempFile(tempFile);
            File file = FileUtil.getFileForTask(task);

            // normalSyncImpl passes no handler, so a local one with the task's progress action and
            // a maximum of 100 is made.
            if (handler == null)
                handler = new ProgressHandler(task.getProgressIntentAction(),
                        100);
            // Clears any error line left on the progress display by an earlier attempt.
            handler.updateProgressError("");
            logger.logDebug(MWLogSubType.WebServiceDetail, TAG, "callWebServiceForTask()"
                    + ": saving response to temp file " + tempFile.getName()
                    + ", path=" + tempFile.getPath());
            // The response body is streamed into the temp file rather than kept in memory.
            FileUtil.saveResponseToFile(urlConnection, tempFile, handler, sessionToken, true);
            DateFormat dateFormat = DateFormat.getDateTimeInstance();
            logger.logDebug(MWLogSubType.WebServiceDetail, TAG, "callWebServiceForTask()"
                    + ": tempFile.getName()=" + tempFile.getName()
                    + ", exists()=" + tempFile.exists()
                    + ", isFile()=" + tempFile.isFile()
                    + ", length()=" + tempFile.length()
                    + ", lastModified()=" + dateFormat.format(new Date(tempFile.lastModified()))
                    + ", getPath()=" + tempFile.getPath());

            // A cancel after the download returns null, which callers read as success; each shown
            // caller makes its own cancel check right after.
            if(shouldCancelTask(task, sessionToken, App.getSessionToken(),
                    "callWebServiceForTask()")){
                result = null;
            } else {
                // A null report means the saved JSON carries no error report.
                String errorReport = JSONUtil.getErrorReportFromJSONFile(tempFile);
                if (errorReport == null) {
                    // There was no error, so the temp file is the final version.
                    // Delete the old version and rename the temp file
                    logger.logDebug(MWLogSubType.WebServiceDetail, TAG, "callWebServiceForTask()"
                            + ": deleting old " + file.getName() + " file");
                    // The old file is deleted before the rename so the temp file can take its
                    // name.
                    FileUtil.deleteOldFile(file);
                    logger.logDebug(MWLogSubType.WebServiceDetail, TAG, "callWebServiceForTask()"
                            + ": renaming temp file " + tempFile.getName() + " to " + file.getName());
                    // renameTo returns false instead of throwing, so its result is checked.
                    if (tempFile.renameTo(file)) {
                        dateFormat = DateFormat.getDateTimeInstance();
                        logger.logDebug(MWLogSubType.WebServiceDetail, TAG, "callWebServiceForTask()"
                                + ": file.getName()=" + file.getName()
                                + ", exists()=" + file.exists()
                                + ", isFile()=" + file.isFile()
                                + ", length()=" + file.length()
                                + ", lastModified()=" + dateFormat.format(new Date(file.lastModified()))
                                + ", getPath()=" + file.getPath());
                        result = null;
                    } else {
                        // The old file is already gone here, so the task has no response file
                        // until the next good download.
                        throw new MEHRException("Failed to rename temp file to file " + file.getName());
                    }
                } else {
                    // A report containing " is busy " becomes MEHRBusyException so the retry loop
                    // treats it as busy rather than as a final error.
                    if (errorReport.contains(" is busy ")) {
                        throw new MEHRBusyException(errorReport);
                    } else {
                        throw new MEHRException("ErrorReport = " + errorReport);
                    }
                }
            }
        } catch (SocketTimeoutException e) {
            // The "Timeout" prefix is what the retry loop tests for; the device's online state is
            // appended to the text.
            result = "Timeout error calling " + task.getServiceOperation() + " from session "
                    + sessionToken + " - inOnline=" + DeviceUtil.isOnline();
            logger.logException(TAG, "callWebServiceForTask(): " + result, e);
            if (handler != null)
                handler.updateProgressError("Error - Server not responding");
        } catch (MEHRBusyException e) {
            // The "Service is busy" prefix is what the retry loop tests for.
            result = "Service is busy - " + e.getMessage();
            logger.logWarning(TAG, "callWebServiceForTask(): " + result);
        } catch (FileNotFoundException e) {
            result = "Error saving " + task.getServiceOperation() + " response to file - " + e.getMessage();
            logger.logException(TAG, "callWebServiceForTask(): " + result, e);
        } catch (Exception e) {
            // Any other exception, including the MEHRException thrown above for an error report,
            // ends here with the generic text.
            result = "Error calling " + task.getServiceOperation() + " from session "
                    + sessionToken + " - " + e.getMessage() + " - DeviceUtil.isOnline()="
                    + DeviceUtil.isOnline();
            logger.logException(TAG, "callWebServiceForTask(): " + result, e);
            // The connection's error stream is logged too.
            logger.logErrorStreamOfConnection(urlConnection);
        } finally {
            // Runs on every path, including the cancel and error paths.
            if (urlConnection != null) urlConnection.disconnect();
        }
        return result;
    }
    /**
     * Returns true, and logs, when the task should stop: an empty compareSessionToken means the
     * user logged out, and one different from taskSessionToken means the session changed. Example:
     * task token "A" with current token "" is a logout, with "B" a session change, with "A" no
     * cancel. taskSessionToken must not be null, since equals is called on it.
     */
    private boolean shouldCancelTask(Task task, String taskSessionToken, String compareSessionToken,
                                     String method){
        MWLogger logger = WebServiceUtil.getLogger();
        String msg = "";
        if(TextUtils.isEmpty(compareSessionToken)){
            msg = method + ": Warning - cancelling task " + task.getName()
                    + " because user logged out";
            LogUtil.logWarning(TAG, msg);
            logger.logToBuffer(TAG, msg);
            return true;
        }
        // Only reached with a non-empty compareSessionToken.
        if(!taskSessionToken.equals(compareSessionToken)){
            msg = method + ": Warning - cancelling task " + task.getName()
                    + " because session changed";
            LogUtil.logWarning(TAG, msg);
            logger.logToBuffer(TAG, msg);
            if(App.LogToConsole) Log.d(TAG, method + ":   taskSessionToken=" + taskSessionToken +
                    ", compareSessionToken=" + compareSessionToken);
            return true;
        }
        return false;
    }
    /**
     * Handles final actions and broadcasts when a task is completed.
     *
     * @param task         The task.
     * @param prefs        The Shared Preferences used to store saved data.
     * @param sessionToken The OId of the current session.
     */
    private void taskSucceeded(Task task, SharedPreferences prefs, String sessionToken) {
        // Succeeds only if the status entry still holds this task's token: after a resubmit in a
        // new session, or with no entry (read as ""), the method returns without writing or
        // broadcasting. Otherwise it stores "succeeded,token" and removes the stored error text in
        // one commit, then broadcasts outside the lock.
        synchronized (task.getStatusLock()) {
            // Read under the lock, so no other status write holding this lock can happen between
            // this read and the write below.
            String taskSessionToken = getTaskStatusSessionToken(task, prefs);
            if(shouldCancelTask(task, sessionToken, taskSessionToken, "taskSucceeded()")){
                return;
            }

            LogUtil.logInformation(MWLogSubType.Background, TAG, "taskSucceeded(): Updating "
                    + "status of task " + task.getName() + " to succeeded" );
            // remove drops any error text stored by an earlier failed run.
            prefs.edit().putString(task.getStatusStoreKey(), "succeeded," + sessionToken)
                    .remove(task.getErrorStoreKey()).commit();
        }
        LogUtil.logInformation(MWLogSubType.Background, TAG, "taskSucceeded(): Sending "
                + "broadcast to report task " + task.getName() + " succeeded" );
        broadcastSuccessfulTaskCompletion(task.getCompletedIntentAction(), sessionToken);
    }
    /**
     * Returns field 1 of the status entry: "succeeded,abc" gives "abc", and a missing entry, read
     * as the default ",", gives "".
     */
    private String getTaskStatusSessionToken(Task task, SharedPreferences prefs){
        String status = prefs.getString(task.getStatusStoreKey(), ",");
        // Keep trailing empty parts so a missing token yields ""
        String[] arr = status.split(",", -1);
        String sessionToken = arr[1];
        return sessionToken;
    }

    /**
     * Handles final actions and broadcasts when a task fails to complete.
     *
     * @param task         The task.
     * @param prefs        The shared preferences used to store saved data.
     * @param taskSessionToken The OId of the current session.
     * @param errMsg       The error message to be displayed by the caller.
     */
    private void taskFailed(Task task, SharedPreferences prefs, String taskSessionToken,
                            String errMsg) {
        // prefs is null when the failure came before the task got its store; the status write is
        // skipped but the broadcast below still goes out.
        if (prefs != null) {
            synchronized (task.getStatusLock()) {
                // As in taskSucceeded, an entry holding another session's token, or none, ends the
                // method before the write and also before the broadcast.
                String prefsSessionToken = getTaskStatusSessionToken(task, prefs);
                if(shouldCancelTask(task, taskSessionToken, prefsSessionToken, "taskFailed()")){
                    return;
                }

                LogUtil.logInformation(MWLogSubType.Background, TAG,
                        "taskFailed(): Updating status of task "
                                + task.getName() + " to failed");

                // The error text is stored under the task's error key next to the "failed" state,
                // in the same commit.
                prefs.edit().putString(task.getStatusStoreKey(),
                        "failed," + taskSessionToken)
                        .putString(task.getErrorStoreKey(), errMsg).commit();
            }
        }
        LogUtil.logInformation(MWLogSubType.Background, TAG, "taskFailed(): Sending broadcast to "
                + "report task " + task.getName() + " failed.");
        // The error text goes into the broadcast's error extra.
        broadcastTaskCompletionStatus(task.getCompletedIntentAction(), false, taskSessionToken,
                errMsg);
        // A failing MLog upload does not start another MLog upload, so a failure there cannot
        // repeat itself through this path.
        if(task.getName() != Task.Name.UPLOAD_MLOGS) {
            uploadMLogsAfterTaskError(task, taskSessionToken);
        }
    }
    /**
     * Sends pending MLogs after a task failed; exceptions are logged and not rethrown, so
     * taskFailed returns normally from here.
     */
    private void uploadMLogsAfterTaskError(Task failedTask, String taskSessionToken){
        MWLogger logger = WebServiceUtil.getLogger();
        try {
            logger.logWarning(TAG, "uploadMLogsAfterTaskError(): task = " + failedTask.getName());
            uploadMLogsSubtask(failedTask, taskSessionToken, null);
        } catch (Exception e){
            logger.logException(TAG, "uploadMLogsAfterTaskError(): Error uploading MLogs after error in"
                    + " task " + failedTask.getName() + " for taskSessionToken " + taskSessionToken,
                    e);

        }
    }
    /**
     * Uploads MLogs from Realm when there are any. With a null count it reads the current count;
     * with zero it does nothing and still returns true. It returns false only when the upload
     * throws. The progress maximum is the number of logs.
     */
    private boolean uploadMLogsSubtask(Task parentTask, String taskSessionToken, IntRef logCntRef){
        try {
            // A caller may pass the count it already read; null makes the method read it.
            if(logCntRef == null) logCntRef = new IntRef(LogUtil.getMLogsCount());
            if (logCntRef.getInt() > 0) {
                Task task = Task.getTask(Task.Name.UPLOAD_MLOGS);
                ProgressHandler handler = new ProgressHandler(task.getProgressIntentAction(),
                        logCntRef.getInt());
                handler.updateProgress(0, "", "");
                handler.updateProgressTitle(task.getProgressTitle());
                // The same IntRef goes to the upload call.
                WebServiceUtil.uploadMLogsFromRealm(task, taskSessionToken, logCntRef);
            }
        } catch (Exception e) {
            LogUtil.logException(TAG, "uploadMLogsSubtask(): "
                    + "Error uploading MLogs to server for parentTask " + parentTask.getName()
                    + " - " + e.getMessage(), e);
            // Failure reaches the caller only as false.
            return false;
        }
        return true;
    }

	/**
	 * Wraps loadQuestionObjects: true when it returns, false after logging any exception together
	 * with the name of the task's response file.
	 */
	private boolean loadQuestionObjectsSubtask(String sessionToken, ProgressHandler progress)
	{
		Task curTask = Task.getTask(Task.Name.LOAD_QUESTION_OBJECTS);
	MWLogger logger = WebServiceUtil.getLogger(); 
	try
	{
		logger.logDebug(MWLogSubType.Background, TAG, "loadQuestionObjectsSubtask(): start - Subtask " + curTask.getName());
		// The preference store supplies the stored collection counts.
		loadQuestionObjects(curTask, sessionToken, Store.getStore(), progress);
		return true;
	}
	catch(Exception ex)
	{
		String msg = "Error loading data from QuestionObjects file '" + FileUtil.getFileForTask(curTask).getName() + "' - " + ex.getMessage();
				logger.logException(TAG, "loadQuestionObjectsSubtask(): " + msg, ex);
        return false;
    }
}
    /**
     * Rebuilds practice data from the downloaded question objects. App.QuestionGroups and
     * App.AnswerGroups are replaced by new empty collections sized from counts stored by the
     * previous load, and the result file is decoded into a cache file that is streamed entry by
     * entry through parseTransactionEntry. The real counts are then stored for next time, and
     * references are linked in the order questions, question groups, answer groups, answers, after
     * which the practice ID is set.
     */
    private void loadQuestionObjects(Task dataTask, String sessionToken, SharedPreferences settings, ProgressHandler progress) throws IOException, JSONException 
{
		JsonReader reader = null;
		int i=0, objNum=0, nextObjNum; 
		int objectsIgnored=0, objectsExisting=0;
		TransactionEntry curObj;
		String propName;
		HashMap<Long, QuestionGroup> questionGroups;
		HashMap<Long, Question> questions;
		ArrayList<AnswerGroup> answerGroups;
		ArrayList<Answer> answers;
		BoolRef refFoundExisting = new BoolRef(false);
				MWLogger logger = WebServiceUtil.getLogger();
	    try
			{
			// Example: the first load uses 150 as the question group capacity; after a load that
			// found 180 groups, 180 is stored below and used next time.
			i = settings.getInt("QuestionGroupCount", 150);
			// Earlier question groups and answer groups are dropped here; questions and answers
			// only live in the local collections built in this method.
			App.QuestionGroups = new HashMap<Long, QuestionGroup>(i, 0.75F);
			i = settings.getInt("QuestionCount", 5000);
			questions = new HashMap<Long, Question>(i, 0.75F);
			i = settings.getInt("AnswerGroupCount", 1000);
			App.AnswerGroups = new ArrayList<AnswerGroup>(i);
			i = settings.getInt("AnswerCount", 5000);
			answers = new ArrayList<Answer>(i);

				File responseFile = FileUtil.getFileForTask(dataTask);
				logger.logDebug(MWLogSubType.Background, TAG, "loadQuestionObjects(): Loading data from " + responseFile.getName() + " file at " + responseFile.getPath());
				// The decoded copy goes into the app cache directory under the response file's
				// name, after any old copy is deleted.
				File tmpFile = new File(App.AppContext.getCacheDir(), responseFile.getName());       
				FileUtil.deleteTempFile(tmpFile);
				// The same "<operation>Result" name is passed to the decoder and searched for
				// below.
				FileUtil.decodeAndDecompressResultData(responseFile, tmpFile, dataTask.getServiceOperation() + "Result", progress, true);
                reader = new JsonReader(new InputStreamReader(new FileInputStream(tmpFile), "UTF-8"));
				    reader.beginObject();
						propName = reader.nextName();
						// Properties before "<operation>Result" are skipped; if it never appears,
						// nextName fails at the end of the object and the exception propagates.
						while (!propName.equals(dataTask.getServiceOperation() + "Result"))
						{
							logger.logDebug(MWLogSubType.Background, TAG ,"loadQuestionObjects(): Skipping property '" + propName + "', looking for property '" + (dataTask.getServiceOperation() + "Result") + "'");
							reader.skipValue();
							propName = reader.nextName();
						}
					// These hold only the groups added in this run; parseTransactionEntry also
					// adds them to the App collections.
					questionGroups = new HashMap<Long, QuestionGroup>();
					answerGroups = new ArrayList<AnswerGroup>();

					refFoundExisting.setBool(false);
						objNum = objectsIgnored = objectsExisting = 0;
						// Starting the checkpoint at now makes the first entry update the progress
						// at once.
						progress.Checkpoint = SystemClock.uptimeMillis();
						// The result must be a JSON array; anything else, such as null, is
						// rejected with an error naming the cache file.
						if (reader.peek() != JsonToken.BEGIN_ARRAY)
							throw new MEHRException(propName + " property contains no data in file " + tmpFile.getName());
						reader.beginArray();
					    while (reader.hasNext()) {
						// Only entries that are not ignored advance the object number
						nextObjNum = objNum + 1;
						// The entry number passed is the count so far plus one, used by
						// readTransactionEntry.
						curObj = JSONUtil.readTransactionEntry(reader, nextObjNum);
							// True means the entry was ignored or its object already existed.
							// Example: 10 entries with 2 of unknown type and 1 duplicate give
							// objNum 7, objectsIgnored 3, objectsExisting 1.
							if (this.parseTransactionEntry(curObj, questionGroups, questions, answerGroups, answers, null, refFoundExisting))
								objectsIgnored ++;
							else
								objNum = nextObjNum;
							// Counted separately from objectsIgnored, which includes it too.
							if (refFoundExisting.getBool())
								objectsExisting ++;
							if (SystemClock.uptimeMillis() >= progress.Checkpoint)
							{    // Only update the progress every 700 ms
								progress.updateProgressLoadedOrIgnored(objNum, objectsIgnored);
								progress.Checkpoint = SystemClock.uptimeMillis() + 700L;
							}
					    }
					    reader.endArray();
						// A cancel returns normally, before counts are stored and before linking,
						// so the subtask reports success; loadDataTask's own cancel check right
						// after ends the run.
						if (this.shouldCancelTask(dataTask, sessionToken, App.getSessionToken(), "loadQuestionObjects()"))
							return;
						// Final counts, since the throttled updates may have missed the last
						// entries.
						progress.updateProgressLoadedOrIgnored(objNum, objectsIgnored);								

					// Now, update loaded data
						String msg = "";
						if (objectsIgnored > 0)	msg = ", ignored " + objectsIgnored + " of which " + objectsExisting + " already existed";
                        logger.logDebug(MWLogSubType.Background, TAG, "loadQuestionObjects(): Found " + objNum + " objects" + msg + ", parsed " + (App.QuestionGroups.size()+questions.size()+App.AnswerGroups.size()+answers.size()));
						logger.logDebug(MWLogSubType.Background, TAG, "loadQuestionObjects():   " + App.QuestionGroups.size() + " QuestionGroups, " + questions.size() + " Questions, " + App.AnswerGroups.size() + " AnswerGroups, and " + answers.size() + " Answers parsed.");

						// commit writes the counts synchronously; they size the collections on the
						// next call here and in loadFromPracticeFiles.
						settings.edit()
				    		.putInt("QuestionGroupCount", App.QuestionGroups.size())
				    		.putInt("QuestionCount", questions.size())
                            .putInt("AnswerGroupCount", App.AnswerGroups.size())
                            .putInt("AnswerCount", answers.size())
                            .commit();

						progress.updateProgressDetail("");
					// First, Questions
                        progress.updateProgressTitle("Updating Question References");
						// Links questions with each other and with groups in App.QuestionGroups,
						// which holds every group by now.
						updateQuestionReferences(questions);
					// Second, QuestionGroups
                        progress.updateProgressTitle("Updating QuestionGroup References");
						updateQuestionGroupReferences(questionGroups);						
					// Third, AnswerGroups
                        progress.updateProgressTitle("Updating AnswerGroup references");
                        logger.logDebug(MWLogSubType.Background, TAG, "loadQuestionObjects(): Updating references in " + answerGroups.size() + " AnswerGroup objects");
						// Only the answer groups added in this run are linked; the
						// missing-reference count each call returns is not used here.
						for(AnswerGroup ag : answerGroups)
					    	updateAnswerGroupReferences(ag);
					// Fourth, Answers
                        progress.updateProgressTitle("Updating Answer references");
                        logger.logDebug(MWLogSubType.Background, TAG, "loadQuestionObjects(): Updating references in " + answers.size() + " Answer objects");
						for(Answer ans : answers)
					    	updateAnswerReferences(ans);
                        // Set only after all linking is done.
                        App.setPracticeID(QuestionUtility.getPracticeID());
                }
                catch(Throwable ex)
				{
                // Rethrown unchanged; precise rethrow lets this compile with only IOException and
                // JSONException declared, and the finally block still closes the reader.
                throw ex;
                }
            finally
			{
            // A close failure is logged, not thrown, so it cannot hide an exception already in
            // flight.
            if (reader != null)
				try { reader.close(); } catch(Exception ex) { String msg = "loadQuestionObjects(): Error closing JsonReader - " + ex.getMessage(); logger.logException(TAG, msg, ex); }
            }
		}
    /**
     * Adds one transaction entry to the collection for its object type, chosen by objectName: "7"
     * QuestionGroup, "8" Question, "2" AnswerGroup, "1" Answer, "3" Clients. A null collection
     * switches that type off; for example loadClientDataImpl passes null for groups and questions,
     * so those entries count as ignored there. Returns true when the entry was ignored or its
     * object already existed, and refFoundExisting tells the two apart. Any exception is wrapped
     * in MEHRException with the entry's ID and object name.
     */
    private boolean parseTransactionEntry(TransactionEntry obj, Map<Long, QuestionGroup> questionGroups, Map<Long, Question> questions, List<AnswerGroup> answerGroups, List<Answer> answers, List<Clients> clients, BoolRef refFoundExisting)
	{
		MWLogger logger = WebServiceUtil.getLogger();
        boolean ignored = false;
        try
        {
        	// Reset first so a previous entry's value cannot carry over.
        	refFoundExisting.setBool(false);
        	// The null check lets callers switch this type off.
        	if (obj.objectName.equals("7") && questionGroups != null)
            {	// QuestionGroup
        		// Existing groups are looked up in App.QuestionGroups, so groups kept from an
        		// earlier load count as existing.
        		if (App.QuestionGroups.containsKey(obj.uniqueID))
        			refFoundExisting.setBool(true);
        		else
        		{
        			QuestionGroup questionGroup = new QuestionGroup(obj);
        			// A group without a name is logged and ignored and is put in neither map.
        			if (!TextUtils.isEmpty(questionGroup.groupName))
        			{
                    App.QuestionGroups.put(questionGroup.uniqueID, questionGroup);
                    questionGroups.put(questionGroup.uniqueID, questionGroup);
        			}
        			else
        			{
								logger.logError(TAG, "parseTransactionEntry(): Warning - QuestionGroup ignored due to invalid or missing data - UniqueID=" + questionGroup.uniqueID + ", groupName=" + questionGroup.groupName + ", questionGroup.toJSON()=" + questionGroup.toJSON() + ", entry.toJSON()=" + obj.toJSONObject().toString());
	        			ignored = true;
	        		}
        		}

        	}
        	else if (obj.objectName.equals("8") && questions != null)
        	{	// Question
        		// Questions are checked only against the map passed in, not against any global
        		// store.
        		if (!questions.containsKey(obj.uniqueID))
        		{
        			Question question = new Question(obj);
        			// A null style becomes "" before the question is stored.
        			if (question.style == null)
        				question.style = "";
                    questions.put(question.uniqueID, question);
        		}
        		else
        			refFoundExisting.setBool(true);
        	}
        	else if (obj.objectName.equals("2") && answerGroups != null)
        	{	// AnswerGroup
        		// An answer group is new when QuestionUtility finds no group with its ID; new ones
        		// go to App.AnswerGroups and to the caller's list.
        		if (QuestionUtility.getAnswerGroupByID(obj.uniqueID) == null)
        		{
        			AnswerGroup answerGroup = new AnswerGroup(obj);
        			App.AnswerGroups.add(answerGroup);
	                answerGroups.add(answerGroup);
        		}
        		else
        			refFoundExisting.setBool(true);
        	}
        	else if (obj.objectName.equals("1") && answers != null)
        	{	// Answer
        		// New answers only go to the caller's list; updateAnswerReferences later adds each
        		// one to its answer group.
        		if (QuestionUtility.getAnswerByID(obj.uniqueID) == null)
        		{
        			Answer answer = new Answer(obj);
	                answers.add(answer);
        		}
        		else
        			refFoundExisting.setBool(true);
        		
        	}
        	else if (obj.objectName.equals("3") && clients != null)
	    	{	// Client
	    		// Clients are added with no duplicate check; loadClientDataImpl uses the last one.
	    		Clients client = new Clients(obj);
	    		clients.add(client);
	    	}
        	else 
        	{
	            // Unknown object names, and types whose collection is null, end here.
	            ignored = true;
        	}
	
        }
        catch(Exception ex)
        {
            // Wrapping keeps the original exception as the cause.
            String msg = "Error processing object " + obj.uniqueID + ", objectName=" + obj.objectName + " - " + ex.getMessage();
            throw new MEHRException(msg, ex);
        }
        // Existing objects are reported as ignored too.
        return ignored || refFoundExisting.getBool();
    }

	/**
	 * Turns the ID fields of each question into object links and adds the matching back-links:
	 * parent print question to printQuestions, parent to childQuestions, second parent to
	 * childQuestions2, question group to questions, secondary group to secondaryQuestions. Parent
	 * questions are looked up only in the map given, groups in App.QuestionGroups, and IDs not
	 * found are skipped without a log. Back-links are appended without a duplicate check, so each
	 * question goes through here once per load.
	 */
	private void updateQuestionReferences(Map<Long,Question> questions)
	{
		WebServiceUtil.getLogger().logDebug(MWLogSubType.Background, TAG, "updateQuestionReferences(): Updating references in " + questions.size() + " Question objects");
    for (Question q : questions.values())
    {
        // containsKey comes first, so the MEHRException below only happens when the map holds a
        // null value for the key.
        if (q.parentPrintQuestion != null && questions.containsKey(q.parentPrintQuestion))
		{
			q.parentPrintQuestionObj = questions.get(q.parentPrintQuestion);
			if (q.parentPrintQuestionObj != null)
				q.parentPrintQuestionObj.printQuestions.add(q);
			else
				throw new MEHRException("question.parentPrintQuestionObj is null for QuestionID=" + q.uniqueID);
		}
        if (q.parentQuestion != null && questions.containsKey(q.parentQuestion))
		{
        	q.parentQuestionObj = questions.get(q.parentQuestion);
			if (q.parentQuestionObj != null)
				q.parentQuestionObj.childQuestions.add(q);
			else
				throw new MEHRException("question.parentQuestionObj is null for QuestionID=" + q.uniqueID);
		}
        if (q.parentQuestion2 != null && questions.containsKey(q.parentQuestion2))
		{
        	q.parentQuestion2Obj = questions.get(q.parentQuestion2);
			if (q.parentQuestion2Obj != null)
				q.parentQuestion2Obj.childQuestions2.add(q);
			else
				throw new MEHRException("question.parentQuestion2Obj is null for QuestionID=" + q.uniqueID);
		}
        // Groups come from App.QuestionGroups, not from a map passed in.
        if (q.questionGroup != null && App.QuestionGroups.containsKey(q.questionGroup))
		{
        	q.questionGroupObj = App.QuestionGroups.get(q.questionGroup);
			if (q.questionGroupObj != null)
				q.questionGroupObj.questions.add(q);
			else
				throw new MEHRException("question.questionGroupObj is null for QuestionID=" + q.uniqueID);
		}
        if (q.secondaryQuestionGroup != null && App.QuestionGroups.containsKey(q.secondaryQuestionGroup))
		{
        	q.secondaryQuestionGroupObj = App.QuestionGroups.get(q.secondaryQuestionGroup);
			if (q.secondaryQuestionGroupObj != null)
				q.secondaryQuestionGroupObj.secondaryQuestions.add(q);
			else
				throw new MEHRException("question.secondaryQuestionGroupObj is null for QuestionID=" + q.uniqueID);
		}
    }
}
		
	/**
	 * Links each group in the map to its parent in App.QuestionGroups and adds it to the parent's
	 * childQuestionGroups; the contains check keeps the list free of repeats when a group is
	 * linked again.
	 */
	private void updateQuestionGroupReferences(Map<Long,QuestionGroup> questionGroups)
	{
		WebServiceUtil.getLogger().logDebug(MWLogSubType.Background, TAG, "updateQuestionGroupReferences(): Updating references in " + questionGroups.size() + " QuestionGroup objects");
for(QuestionGroup g : questionGroups.values())
{
	// The parent is found in App.QuestionGroups even when it is not in the map passed in.
	if (g.parentQuestionGroup != null && App.QuestionGroups.containsKey(g.parentQuestionGroup))
	{
		g.parentQuestionGroupObj = App.QuestionGroups.get(g.parentQuestionGroup);
		if (g.parentQuestionGroupObj != null)
		{
			if (!g.parentQuestionGroupObj.childQuestionGroups.contains(g))
				g.parentQuestionGroupObj.childQuestionGroups.add(g);
		}
		else
			throw new MEHRException("questionGroup.parentQuestionGroupObj is null for QuestionGroupID=" + g.uniqueID);
	}
}
	}
	
	/**
	 * Links an answer group and, recursively, its child groups, and returns how many links could
	 * not be made: one for a missing question group and one for each answer with no question. A
	 * group already linked to a question group is linked again by that group's name, others by ID.
	 * Parent and creator links are set only when missing, by a linear scan of App.AnswerGroups. A
	 * null group returns 0.
	 */
	private int updateAnswerGroupReferences(AnswerGroup ag)
	{
	int errCount = 0;		
	// Child groups reached through recursion may be null.
	if (ag == null)
		return 0;
	// QuestionGroup
    if (ag.questionGroupObj != null)
		ag.questionGroupObj = QuestionUtility.getQuestionGroup(ag.questionGroupObj.groupName);
    else if (ag.questionGroup != null)
		ag.questionGroupObj = QuestionUtility.getQuestionGroupByID(ag.questionGroup);
    // Counts the group's own missing question group.
    if (ag.questionGroupObj == null) errCount++;
	// Parent AnswerGroup
    if (ag.parentAnswerGroupObj == null && ag.parentAnswerGroup != null)
    {
	for(AnswerGroup g : App.AnswerGroups)
    {
		if (g.uniqueID == ag.parentAnswerGroup)
		{
    		ag.parentAnswerGroupObj = g;
			// A child with the same ID is removed before this group is added, so a reloaded group
			// replaces the old copy instead of appearing twice; e.g. a parent listing child 42
			// from an earlier load gets the new 42 in its place. The iterator's remove avoids a
			// ConcurrentModificationException.
			Iterator<AnswerGroup> agIter = g.answerGroups.iterator();
    			while(agIter.hasNext())
    			{
    				AnswerGroup childAG = agIter.next();
    				if (childAG.uniqueID == ag.uniqueID)
    					agIter.remove();
    	}				
			// Added after the same-ID copy, if any, was removed.
			g.answerGroups.add(ag);
    		break;
    }
    }
    }
	// Who created it
    if (ag.createdByObj == null && ag.createdBy != null)
    {
	// createdBy is resolved against the answer groups, the same way as the parent.
	for(AnswerGroup g : App.AnswerGroups)
	{
	if (g.uniqueID == ag.createdBy)
	{
	ag.createdByObj = g;
        break;
	}
    }
	}
	// Answers		
    if (ag.answers != null)
    for(Answer a : ag.answers)
    {
	// An answer already linked is linked again by question name and group name, so its questionObj
	// must have a questionGroupObj; otherwise it is linked by question ID.
	if (a.questionObj != null)
		a.questionObj = QuestionUtility.getQuestionByName(a.questionObj.questionName, a.questionObj.questionGroupObj.groupName);
	else if (a.question != null)
		a.questionObj = QuestionUtility.getQuestionByID(a.question);
	if (a.questionObj == null)
		errCount++;
    }
    // Child AnswerGroups		
    if (ag.answerGroups != null)
    for(AnswerGroup g : ag.answerGroups)
    {
	// Missing links in child groups add to this group's count.
	errCount += updateAnswerGroupReferences(g);
    }
    return errCount;
}
	
	/**
	 * Links one answer to its question and its answer group and returns 1 when no question was
	 * found, else 0. The group is found by a linear scan of App.AnswerGroups only when not already
	 * linked, and an answer with the same ID is removed from the group's list before this one is
	 * added. A group that cannot be found is logged but not counted. A null answer returns 0.
	 */
	private int updateAnswerReferences(Answer a)
	{
MWLogger logger = WebServiceUtil.getLogger(); 	
int errCount = 0;		
	// Null answers are logged and skipped.
	if (a == null)
	{
			logger.logWarning(TAG, "updateAnswerReferences(): Warning - answer argument is null - skipped");
		return 0;
	}
// Question
	if (a.questionObj != null)
    	a.questionObj = QuestionUtility.getQuestionByName(a.questionObj.questionName, a.questionObj.questionGroupObj.groupName);
	else if (a.question != null)
    	a.questionObj = QuestionUtility.getQuestionByID(a.question);
	if (a.questionObj == null)
	{
		logger.logWarning(TAG, "updateAnswerReferences(): Warning - No Question object found for AnswerID=" + a.uniqueID + ", QuestionID=" + a.question);
        errCount++;
	}
	// Answer Group
    if (a.answerGroupObj == null && a.answerGroup != null)
    {
	// A linear scan, so the cost for each answer grows with App.AnswerGroups.
	for(AnswerGroup g : App.AnswerGroups)
    {
	if (g.uniqueID == a.answerGroup)
	{
            a.answerGroupObj = g;
			// Replaces a same-ID answer, as updateAnswerGroupReferences does for child groups.
			Iterator<Answer> aIter = g.answers.iterator();
			while(aIter.hasNext())
			{
				Answer childA = aIter.next();
				if (childA.uniqueID == a.uniqueID)
					aIter.remove();
	}				
            g.answers.add(a);
		break;
    }
	}
    // Logged only when an answer group ID was given and no group has it.
    if (a.answerGroupObj == null)
    {
			String v1 = "";
			if (a.questionObj != null)
				v1 = ", QuestionName=" + a.questionObj.questionName;
			String v2 = "";
			if (a.questionObj != null && a.questionObj.questionGroupObj != null)
				v2 = ", GroupName=" + a.questionObj.questionGroupObj.groupName;
            logger.logWarning(TAG, "updateAnswerReferences(): Warning - AnswerGroup not found for AnswerID=" + a.uniqueID + ", AnswerGroupID=" + a.answerGroup + v1 + v2);
    }
    }
    // Only a missing question counts; a missing group is only logged above.
    return errCount;
	}
	
// #region -- Load Client Data Methods --
	private boolean loadClientDataSubtask(String sessionToken, ProgressHandler progress)
	{
		// Wraps loadClientDataImpl: true when it returns, false after logging any exception with
		// the response file's name.
		Task curTask = Task.getTask(Task.Name.LOAD_CLIENT_DATA);
		MWLogger logger = WebServiceUtil.getLogger();
		
		try
		{
			logger.logDebug(MWLogSubType.Background, TAG , "loadClientDataSubtask(): start");
			loadClientDataImpl(curTask, sessionToken, Store.getStore(), progress);
			return true;
		}
		catch(Exception ex)
		{
			File responseFile = FileUtil.getFileForTask(curTask);
			String msg = "loadClientDataSubtask(): Error loading data from " + curTask.getName() + " file '" + responseFile.getName() + "' - " + ex.getMessage();
			logger.logException(TAG, msg, ex);
            return false;
        }
	}

	/***
	 * Loads client data from a file.  This function decodes and decompresses the task file,
	 * deserializes the [task]Result array, performs some sanity checks, and
	 * updates the App.CurrentClient object.
	 * 
	 * @param task The task whose file the data is loaded from
	 */
	private void loadClientDataImpl (Task task, String sessionToken, SharedPreferences prefs, ProgressHandler progressHandler) throws IOException, JSONException {
        // Nulls are passed for the question collections, so only answer groups, answers and
        // clients are taken from the client data; new answer groups are appended to
        // App.AnswerGroups beside the practice groups loaded before.
        MWLogger logger = WebServiceUtil.getLogger();
        int objCount = 0;
        int objIgnoredCount = 0;
	    File resultFile;	//actually sourceFile
        File tempFileToLoadFrom = null;
        JsonReader jsonReader = null;

		try {
            List<AnswerGroup> answerGroups = new ArrayList<>();
            List<Answer> answers = new ArrayList<>();
            List<Clients> clients = new ArrayList<>();
			// Cleared first, so a failed load leaves no client from before; the checks below throw
			// if none was read.
			App.CurrentClient = null;
            int existingAnswerGroupCount;
            // Falls back to a handler with the task's own progress action and a maximum of 100.
            ProgressHandler ph = (progressHandler != null) ? progressHandler : new ProgressHandler(task.getProgressIntentAction(), 100);
            ph.updateProgressTitle(task.getProgressTitle());

            resultFile = FileUtil.getFileForTask(task);
            logger.logDebug(MWLogSubType.Background, TAG, "loadClientDataImpl(): Loading data from " + resultFile.getName() + " file, length = " + resultFile.length() + " bytes, path = " + resultFile.getPath());
            // The decoded copy goes to the cache directory under the response file's name; any old
            // copy is deleted first.
            tempFileToLoadFrom = new File(App.AppContext.getCacheDir(), resultFile.getName());
            FileUtil.deleteTempFile(tempFileToLoadFrom);
            FileUtil.decodeAndDecompressResultData(resultFile, tempFileToLoadFrom, task.getServiceOperation() + "Result", ph, true);

            jsonReader = new JsonReader(new InputStreamReader(new FileInputStream(tempFileToLoadFrom), "UTF-8"));

            jsonReader.beginObject();
            String propertyName = jsonReader.nextName();
            String searchForProperty = task.getServiceOperation() + "Result";
            while (! propertyName.equals(searchForProperty)) {
                //Skip forward until we find the Result array
                logger.logDebug(MWLogSubType.Background, TAG, "loadClientDataImpl(): Skipping property '" + propertyName + "', looking for property '" + searchForProperty + "'");
                jsonReader.skipValue();
                propertyName = jsonReader.nextName();
            }

            // Holds the size before parsing; the subtraction below turns it into the number added.
            // Example: 300 before and 340 after gives 40.
            existingAnswerGroupCount = App.AnswerGroups.size();
            BoolRef existedRef = new BoolRef(false);
            boolean existed = false;
            int existingCount = 0;
            ph.Checkpoint = android.os.SystemClock.uptimeMillis();

            if ( jsonReader.peek() != JsonToken.BEGIN_ARRAY) {
                throw new MEHRException(propertyName + " property contains no data in file " + tempFileToLoadFrom.getName());
            }
            jsonReader.beginArray();
            while (jsonReader.hasNext()) {
                // The entry number given to the reader is objCount plus one.
                existed = parseTransactionEntry(JSONUtil.readTransactionEntry(jsonReader, (objCount + 1)), null, null, answerGroups, answers, clients, existedRef);
                if (existed) {
                    ++objIgnoredCount;
                } else {
                    ++objCount;
                }
                if (existedRef.getBool()) {
                    ++existingCount;
                }
                if (android.os.SystemClock.uptimeMillis() >= ph.Checkpoint) {
                    ph.Checkpoint = android.os.SystemClock.uptimeMillis() + 700L;
                    ph.updateProgressLoadedOrIgnored(objCount, objIgnoredCount);
                }
            } //end while jsonReader.hasNext()

            jsonReader.endArray();
            // A cancel returns before the checks below, and loadClientDataSubtask then reports
            // success.
            if (shouldCancelTask(task, sessionToken, App.getSessionToken(), "loadClientDataImpl()")) {
                return;
            }
            ph.updateProgressLoadedOrIgnored(objCount, objIgnoredCount);
            // Stored with commit.
            prefs.edit().putInt("ClientDataObjectCount", objCount).commit();

			// Now the number of groups added by this file.
			existingAnswerGroupCount = App.AnswerGroups.size() - existingAnswerGroupCount;
			int totalAnswerGroups = existingAnswerGroupCount + answers.size() + clients.size();
            String ignoredMsg = "";
            if (objIgnoredCount > 0) {
                ignoredMsg = ", ignored " + objIgnoredCount + " of which " + existingCount + " already existed";
            }
            logger.logDebug(MWLogSubType.Background, TAG, "loadClientDataImpl(): Found " + objCount + " objects" + ignoredMsg
                    + ", parsed " + totalAnswerGroups);
            logger.logDebug(MWLogSubType.Background, TAG, "loadClientDataImpl():   " + existingAnswerGroupCount + " AnswerGroups, " + answers.size() + " Answers, and " + clients.size() + " Clients parsed.");
			
			// When several client objects arrive, the last one is used; two clients give index 1.
			if (clients.size() > 0) {
                App.CurrentClient = clients.get(clients.size() - 1);	//The last client is used
                if (clients.size() > 1) {
                    logger.logWarning(TAG, "loadClientDataImpl(): Warning - found more than one Client object - using " + App.CurrentClient.uniqueID);
                }
			}

			//Set the Client's user object
			if (App.CurrentClient != null) {
				// Links the client to the answer group whose ID equals its user field, searching
				// all of App.AnswerGroups.
				setClientsUserObj(App.CurrentClient);
			}

			//Set all the AnswerGroups' answers and all the Anwsers' fields.
            ph.updateProgressDetail("");
            ph.updateProgressTitle("Updating client data references");
            // Only the answer groups and answers from this file are linked.
            for (AnswerGroup ag : answerGroups) {
                updateAnswerGroupReferences(ag);
            }
			for (Answer a : answers) {
				updateAnswerReferences(a);
			}
			
			//Perform some sanity checks on the client object that we're loading
            if (App.CurrentClient == null) {
                throw (new MEHRException("CurrentClient is null"));
            }
			if (App.CurrentClient.userObj == null) {
				throw(new MEHRException("client's user object is null"));
			}
			// An empty list fails like a null one.
			if (App.CurrentClient.userObj.answerGroups == null
					|| App.CurrentClient.userObj.answerGroups.size() == 0) {
				throw(new MEHRException(String.format(Locale.US, "Error - client's user object's answerGroups is null.  " +
                        "ClientID %1$d, UserID %2$d, FirstName %3$s, Totals: %4$d objects, %5$d AnswerGroups, %6$d Answers, %7$d Client(s)",
                        App.CurrentClient.uniqueID, App.CurrentClient.userObj.uniqueID, App.CurrentClient.getFirstName(),
                        objCount, existingAnswerGroupCount, answers.size(), clients.size())));
			}
			// Only the first user answer group's answer list is checked.
			if (App.CurrentClient.userObj.answerGroups.get(0).answers == null) {
				throw(new MEHRException("client's user object's answers is null.  " +
						"ClientID " + App.CurrentClient.uniqueID + ", UserID " + App.CurrentClient.userObj.uniqueID + ", " +
						"FirstName " + App.CurrentClient.getFirstName() + ", " +
                        "Totals: " + objCount + " objects, " + existingAnswerGroupCount + " AnswerGroups, " + answers.size() + " Answers, " + clients.size() + " Client(s)"));
			}

			logger.logDebug(MWLogSubType.Background, TAG, "loadClientDataImpl(): Client data loaded successfully.  ClientID " + App.CurrentClient.uniqueID
					+ ", UserID " + App.CurrentClient.userObj.uniqueID + " (" + App.CurrentClient.userObj.answerGroups.size() + " AnswerGroups, "
					+ App.CurrentClient.userObj.answers.size() + " Answers), "
                    + "Totals: " + objCount + " objects, " + existingAnswerGroupCount + " AnswerGroups, " + answers.size() + " Answers, " + clients.size() + " Client(s)");
            // Runs only after every check above has passed.
            DataLayerHelper.clearChangeFlags();
		} catch (Throwable ex) {
			//Rethrows the original exception, including undeclared checked ones
            throw rethrow$(ex);
		} finally {
    		// Closing errors are logged so they do not replace an exception already in flight.
    		if (jsonReader != null) {
    			try {
    				jsonReader.close();
    			} catch (Exception ex) {
    				logger.logException(TAG, "loadClientDataImpl(): Error closing JsonReader - " + ex.getMessage(), ex);
    			}
    		}
        }
	}
	
	/***
	 * Sets the client's user object.
	 * @param client The client whose user object is needed
     */
	private void setClientsUserObj(Clients client) {
		// Takes the first group whose ID equals client.user; if none matches, userObj keeps
		// whatever it held before.
		for (AnswerGroup answerGroup : App.AnswerGroups) {
			if (answerGroup.uniqueID == client.user) {
				client.userObj = answerGroup;
				break;
			}
		}
	}

	//endregion Load Client Data functions
	
	//region Save practice data functions

    /***
     * Starts the process which saves the practice data to a file.
     *
     */
    private boolean savePracticeData(Task task, SharedPreferences prefs, ProgressHandler progressHandler) {
        // Sets the progress title only when a handler is given, then returns the result of
        // DataLayerHelper.savePracticeDataToFile.
        if (progressHandler != null) progressHandler.updateProgressTitle(task.getProgressTitle());
        return DataLayerHelper.savePracticeDataToFile(task, prefs, progressHandler);
    }


    /***
     * A wrapper for the savePracticeData() function which gets called when this function
     * runs as a subtask.
     */
    private boolean savePracticeDataSubtask(ProgressHandler progressHandler) {
        // Returns false instead of throwing, so loadDataTask can treat it like the other boolean
        // steps.
        MWLogger logger = WebServiceUtil.getLogger();
        logger.logDebug(MWLogSubType.Background, TAG, "savePracticeDataSubtask()");
        Task task = Task.getTask(Task.Name.SAVE_PRACTICE_DATA);
        try {
            return savePracticeData(task, Store.getStore(), progressHandler);
        } catch (Exception ex) {
            logger.logException(TAG, "savePracticeDataSubtask(): Error - " + ex.getMessage(), ex);
            return false;
        }
    }

    //endregion
	
	//region Save client data functions

    /***
     * Starts the process which saves the client data to a file.
     *
     */
    private boolean saveClientData(Task task, SharedPreferences prefs, ProgressHandler progressHandler) {
        // Same as savePracticeData, for the client data file.
        if (progressHandler != null) progressHandler.updateProgressTitle(task.getProgressTitle());
        return DataLayerHelper.saveClientDataToFile(task, prefs, progressHandler);
    }

    /**
     * Returns false instead of throwing; exceptions are logged.
     */
    private boolean saveClientDataSubtask(ProgressHandler progressHandler) {
        MWLogger logger = WebServiceUtil.getLogger();
        logger.logDebug(MWLogSubType.Background, TAG, "saveClientDataSubtask()");
        Task task = Task.getTask(Task.Name.SAVE_CLIENT_DATA);
        try {
            return saveClientData(task, Store.getStore(), progressHandler);
        } catch (Exception ex) {
            logger.logException(TAG, "saveClientDataSubtask(): Error - " + ex.getMessage(), ex);
            return false;
        }
    }

    //endregion Save client data functions

	private void loadFromPracticeFiles(Task task, String taskKey, SharedPreferences prefs, ProgressHandler progress) throws IOException{
		// Rebuilds practice and client data from the two files saved earlier. Each file is a JSON
		// array whose first element is {"ClientID": n} for the current client, followed by
		// one-property objects in a fixed order: QuestionGroups, Questions, PracticeAnswerGroups
		// and PracticeAnswers in the practice file; Client, ClientAnswerGroups, ClientAnswers and
		// then optional user preference objects in the client file. One answers map spans both
		// files, so an answer repeated in the client file is ignored. Answer groups and answers
		// are linked at the end, then the client's user object is set and checked. taskKey is the
		// session token used for cancel checks.
		final MWLogger logger = WebServiceUtil.getLogger();
		boolean shouldCancel;
		JsonReader json = null;
		
		try{
			progress.updateProgressTitle(task.getProgressTitle());

			// A missing or empty file throws at once, which fails the subtask and sends
			// loadDataTask to the full refresh.
			File practiceFile = FileUtil.getSavedPracticeDataFile();
			if(!practiceFile.exists()){
				throw new MEHRException("File '" + practiceFile.getName() + "' does not exist!");	
			}
			if(practiceFile.length() == 0){
				throw new MEHRException("File '" + practiceFile.getName() + "' is empty!");		
			}

			// The reader is closed in the finally block if an exception leaves it open.
			json = new JsonReader(new InputStreamReader(new FileInputStream(practiceFile), "UTF-8"));
			json.beginArray();
			
			// A file saved for a different client is rejected here.
			validateClientIDInDataFile(json, practiceFile);

			// The same stored counts, and defaults, as in loadQuestionObjects.
			int questionGroupCount = prefs.getInt("QuestionGroupCount", 150);
			int questionCount = prefs.getInt("QuestionCount", 5000);
			int answerGroupCount = prefs.getInt("AnswerGroupCount", 1000);
			int answerCount = prefs.getInt("AnswerCount", 5000);

			// Earlier client and practice collections are dropped before the files are read.
			App.CurrentClient = null;
			App.QuestionGroups = new HashMap<Long, QuestionGroup>(questionGroupCount, (float) 0.75);
			App.AnswerGroups = new ArrayList<AnswerGroup>(answerGroupCount);
			HashMap<Long, Question> questions = new HashMap<Long, Question>(questionCount, (float) 0.75);
			// Answers live only in this map until updateAnswerReferences adds them to their
			// groups.
			HashMap<Long, Answer> answers = new HashMap<Long, Answer>(answerCount, (float) 0.75);
			
			//Practice file sections are read in a fixed order; each step stops the chain when the task is cancelled.
			shouldCancel = loadQuestionGroupsFromPracticeDataFile(json, progress, practiceFile, task, taskKey);
			if(!shouldCancel){
				shouldCancel = loadQuestionsFromPracticeDataFile(json, progress, practiceFile, task, taskKey, questions);
			}
			if(!shouldCancel){
				shouldCancel = loadAnswerGroupsFromPracticeDataFile(json, progress, practiceFile, task, taskKey);
			}
			if(!shouldCancel){
				shouldCancel = loadAnswersFromPracticeDataFile(json, progress, practiceFile, task, taskKey, answers);
			}

			// Set to null after closing so the finally block does not close it a second time.
			json.close();
			json = null;

			// The client file is opened only when the practice file was read to the end.
			if(!shouldCancel){
				File clientFile = FileUtil.getSavedClientDataFile();
				if(!clientFile.exists()){
					throw new MEHRException("File '" + clientFile.getName() + "' does not exist!");	
				}
				if(clientFile.length() == 0){
					throw new MEHRException("File '" + clientFile.getName() + "' is empty!");		
				}

				json = new JsonReader(new InputStreamReader(new FileInputStream(clientFile), "UTF-8"));
				json.beginArray();

				// Both files must belong to the current client.
				validateClientIDInDataFile(json, clientFile);

				// CurrentClient is replaced by the client read from the file.
				shouldCancel = loadClientFromClientDataFile(json, progress, task, taskKey);
				if(!shouldCancel){
					shouldCancel = loadAnswerGroupsFromClientDataFile(json, progress, clientFile, task, taskKey);
				}
				if(!shouldCancel){
					shouldCancel = loadAnswersFromClientDataFile(json, progress, clientFile, task, taskKey, answers);
				}
				if(!shouldCancel){
					shouldCancel = loadUserPreferencesFromClientDataFile(json, progress, task, taskKey);
				}

				json.close();
				json = null;
			}
			
			// A cancel returns normally, leaving partly filled App collections; the caller's
			// cancel check ends the task.
			if(shouldCancel){ return; }
			
			// Progress moves 10 for each of the two linking stages.
			progress.updateProgress(progress.ProgressValue+10, this.getString(R.string.task_load_from_practice_files_progress_AnswerGroupReferences), "");

			logger.logDebug(MWLogSubType.Background, TAG, "loadFromPracticeFiles(): Updating references in "+App.AnswerGroups.size()+" AnswerGroup objects");
			// Missing references are only logged; the checks at the end decide whether the load
			// fails.
			int MissingReferences = 0;
			for(AnswerGroup answerGroup : App.AnswerGroups){
				MissingReferences += updateAnswerGroupReferences(answerGroup);
			}
			if(MissingReferences > 0){
				logger.logWarning(TAG, "loadFromPracticeFiles(): Warning - There were "+MissingReferences+" missing references for AnswerGroups for ClientID "+App.getClientUniqueID());
			}
			// Checked between linking answer groups and linking answers.
			if(shouldCancelTask(task, taskKey, App.getSessionToken(), "loadFromPracticeFiles()")){ return; }

			progress.updateProgress(progress.ProgressValue+10, this.getString(R.string.task_load_from_practice_files_progress_AnswerReferences), null);

			logger.logDebug(MWLogSubType.Background, TAG, "loadFromPracticeFiles(): Updating references in "+answers.size()+" Answer objects");
			MissingReferences = 0;
			// Covers answers from both files, since they share one map.
			for(Answer answer : answers.values()){
				MissingReferences += updateAnswerReferences(answer);
			}
			if(MissingReferences > 0){
				logger.logWarning(TAG, "loadFromPracticeFiles(): Warning - There were "+MissingReferences+" missing references for Answers for ClientID "+App.getClientUniqueID());
			}

			logger.logDebug(MWLogSubType.Background, TAG, "loadFromPracticeFiles(): Setting PracticeID and CurrentClient.userObj");
			App.setPracticeID(QuestionUtility.getPracticeID());
			// CurrentClient was set by loadClientFromClientDataFile, which has run when no cancel
			// happened.
			setClientsUserObj(App.CurrentClient);
			// The back-link from the user group to the client is set only when a user group was
			// found.
			if(App.CurrentClient.userObj != null){
				App.CurrentClient.userObj.clientObj = App.CurrentClient;
			}

			// No question groups, no user object, no user answer groups or a null answer list on
			// the first of them throws, and the subtask returns false.
			if(App.QuestionGroups.size() == 0){
				throw new MEHRException("No QuestionGroups were loaded");
			}
			if(App.CurrentClient.userObj == null){
				throw new MEHRException("client's user object is null");
			}
			if(App.CurrentClient.userObj.answerGroups == null || App.CurrentClient.userObj.answerGroups.size() == 0){
				String message = String.format(Locale.US, "Error - Client's user object's answerGroups list is null.  ClientID %1$d, UserID %2$d, FirstName %3$s", App.CurrentClient.uniqueID, App.CurrentClient.userObj.uniqueID, App.CurrentClient.getFirstName());
				throw new MEHRException(message);	
			}
			if(App.CurrentClient.userObj.answerGroups.get(0).answers == null){
				throw new MEHRException("Client's user object's answers list is null.  ClientID "+App.CurrentClient.uniqueID+", UserID "+App.CurrentClient.userObj.uniqueID+", FirstName "+App.CurrentClient.getFirstName());	
			}

			logger.logDebug(MWLogSubType.Background, TAG, "loadFromPracticeFiles(): Practice and Client data loaded successfully from practice files.  ClientID "+App.CurrentClient.uniqueID+", UserID "+App.CurrentClient.userObj.uniqueID);
		}finally{
			// Reached with a non-null reader only when an exception left one of the files open.
			if(json != null){
				try { json.close(); }catch(Exception e){ LogUtil.logException(TAG, "loadFromPracticeFiles(): Error closing JsonReader - "+e.getMessage(), e); }
			}
		}
	}
	
	private boolean loadFromPracticeFilesSubtask(String taskKey, ProgressHandler progress){
		final MWLogger logger = WebServiceUtil.getLogger();
		logger.logDebug(MWLogSubType.Background, TAG, "loadFromPracticeFilesSubtask(): started");
		
		Task task = Task.getTask(Task.Name.LOAD_FROM_PRACTICE_FILES);

		try{
			loadFromPracticeFiles(task, taskKey, Store.getStore(), progress);
			return true;
		}catch(Exception e){
			// The message carries the exception's class name as well as its message.
			String message = "Error - "+e.getClass().getSimpleName()+": "+e.getMessage();
			logger.logException(TAG, "loadFromPracticeFilesSubtask(): "+message, e);
			return false;
		}
	}

	/**
	 * Reads the file's leading {"ClientID": n} object and throws when n is not the current
	 * client's ID; endObject throws if the object holds further properties.
	 */
	private void validateClientIDInDataFile(JsonReader json, File file) throws IOException{
		json.beginObject();
		JSONUtil.readNextName(json, "ClientID");
		// Read as a long and compared with the current client's ID.
		long clientID = json.nextLong();

		if(clientID != App.getClientUniqueID()){
			throw new MEHRException("ClientID ("+clientID+") from file "+file.getName()+" does not match ClientID ("+App.getClientUniqueID()+") of current session!");	
		}
		json.endObject();
	}

	/**
	 * Each section is an object with one property holding an array. Groups whose ID is already in
	 * App.QuestionGroups are counted as ignored and not replaced. Returns true when the task
	 * should stop.
	 */
	private boolean loadQuestionGroupsFromPracticeDataFile(JsonReader json, ProgressHandler progress, File practiceFile, Task task, String taskKey) throws IOException{
		final String progressTitle = this.getString(R.string.task_load_from_practice_files_progress_QuestionGroups);
		progress.updateProgress(progress.ProgressValue+5, progressTitle, null);
		
		MWLogger logger = WebServiceUtil.getLogger();
		logger.logDebug(MWLogSubType.Background, TAG, "loadQuestionGroupsFromPracticeDataFile(): "+progressTitle);

		int loadedCount = 0;
		int ignoredCount = 0;

		//JsonReader streams one QuestionGroup at a time instead of loading the 
		//entire serialized collection into memory at once.
		json.beginObject();
		JSONUtil.readNextName(json, "QuestionGroups");

		// An empty section must still be an empty array; null or any other value throws.
		if(json.peek() != JsonToken.BEGIN_ARRAY){
			throw new MEHRException("QuestionGroups property contains no data in file "+practiceFile.getName());
		}

		json.beginArray();
		while(json.hasNext()){
			QuestionGroup group = new QuestionGroup(json);
			// Keeps the first group read for an ID.
			if(App.QuestionGroups.containsKey(group.uniqueID)){
				ignoredCount++;
			}else{
				App.QuestionGroups.put(group.uniqueID, group);
				loadedCount++;
			}
			//refresh the loaded/ignored line at most every 700 ms
			if(SystemClock.uptimeMillis() >= progress.Checkpoint){
				progress.updateProgressLoadedOrIgnored2ndLine(loadedCount, ignoredCount);
				progress.Checkpoint = SystemClock.uptimeMillis() + 700L;
			}
		}
		json.endArray();
		json.endObject();

		// Final counts after the loop, since the throttle may have skipped the last update.
		progress.updateProgressLoadedOrIgnored2ndLine(loadedCount, ignoredCount);

		String ignoredText = (ignoredCount > 0) ? ", "+ignoredCount+" ignored" : "";
		logger.logDebug(MWLogSubType.Background, TAG, "loadQuestionGroupsFromPracticeDataFile(): QuestionGroups: "+loadedCount+" loaded"+ignoredText+".");

		// True means a cancel was seen.
		return shouldCancelTask(task, taskKey, App.getSessionToken(), "loadQuestionGroupsFromPracticeDataFile()");
		
	}

	/**
	 * Reads the Questions section into the map given, keeping the first question for each ID and
	 * logging repeats. It then links questions (progress 30) and every group in App.QuestionGroups
	 * (progress 40). Returns true as soon as a cancel is seen, false when done.
	 */
	private boolean loadQuestionsFromPracticeDataFile(JsonReader json, ProgressHandler progress, File practiceFile, Task task, String taskKey, HashMap<Long, Question> questions) throws IOException{
		String progressTitle = this.getString(R.string.task_load_from_practice_files_progress_Questions);
		progress.updateProgress(progress.ProgressValue+10, progressTitle, "");
		
		MWLogger logger = WebServiceUtil.getLogger();
		logger.logDebug(MWLogSubType.Background, TAG, "loadQuestionsFromPracticeDataFile(): "+progressTitle);

		int loadedCount = 0;
		int ignoredCount = 0;

		 //get Questions
		json.beginObject();
		JSONUtil.readNextName(json, "Questions");

		if(json.peek() != JsonToken.BEGIN_ARRAY){
			throw new MEHRException("Questions property contains no data in file "+practiceFile.getName());
	    }
		//JsonReader streams one Question at a time instead of loading the 
		//entire serialized collection into memory at once.
		json.beginArray();
		while(json.hasNext()){
			Question question = new Question(json);
			// Keeps the first question read for an ID.
			if(questions.containsKey(question.uniqueID)){
				ignoredCount++;
				logger.logWarning(TAG, "loadQuestionsFromPracticeDataFile(): Duplicate Question "+question.uniqueID+" '"+question.questionName+"', QuestionGroupID "+question.questionGroup+" - ignored.");
			}else{
				questions.put(question.uniqueID, question);
				loadedCount++;
				// Extra console logging for one question name, only when console logging is on.
				if(question.questionName.equals("record number") && App.LogToConsole){
					Log.d(TAG, "loadQuestionsFromPracticeDataFile(): Question "+question.uniqueID+" '"+question.questionName+"' loaded.  QuestionGroupID "+question.questionGroup);
				}
			}
			//refresh the loaded/ignored line at most every 700 ms
			if(SystemClock.uptimeMillis() >= progress.Checkpoint){
				progress.updateProgressLoadedOrIgnored2ndLine(loadedCount, ignoredCount);
				progress.Checkpoint = SystemClock.uptimeMillis() + 700L;
			}
		}
		json.endArray();
		json.endObject();
		
		progress.updateProgressLoadedOrIgnored2ndLine(loadedCount, ignoredCount);
		String ignoredText = (ignoredCount > 0) ? ", "+ignoredCount+" ignored" : "";
		logger.logDebug(MWLogSubType.Background, TAG, "loadQuestionsFromPracticeDataFile(): Questions: "+loadedCount+" loaded"+ignoredText+".");

		if(shouldCancelTask(task, taskKey, App.getSessionToken(), "loadQuestionsFromPracticeDataFile()")){ return true; }

		// Absolute values 30 and 40 are set here, unlike the relative steps elsewhere.
		progress.updateProgress(30, this.getString(R.string.task_load_from_practice_files_progress_Question_References), "");

		updateQuestionReferences(questions);

		if(shouldCancelTask(task, taskKey, App.getSessionToken(), "loadQuestionsFromPracticeDataFile()")){ return true; }

		progress.updateProgress(40, this.getString(R.string.task_load_from_practice_files_progress_QuestionGroup_References), null);

		// Links every group in App.QuestionGroups, not just the ones read from this file.
		updateQuestionGroupReferences(App.QuestionGroups);

		// False means not cancelled and the section was fully read.
		return false;
	}

	/**
	 * Reads the PracticeAnswerGroups section through the shared loader; returns true when the task
	 * should stop.
	 */
	private boolean loadAnswerGroupsFromPracticeDataFile(JsonReader json, ProgressHandler progress, File practiceFile, Task task, String taskKey) throws IOException{
		String progressTitle = this.getString(R.string.task_load_from_practice_files_progress_PracticeAnswerGroups);
		progress.updateProgress(progress.ProgressValue+10, progressTitle, null);

		MWLogger logger = WebServiceUtil.getLogger();
		logger.logDebug(MWLogSubType.Background, TAG, "loadAnswerGroupsFromPracticeDataFile(): "+progressTitle);

		loadAnswerGroupsFromDataFile(json, progress, practiceFile, "PracticeAnswerGroups");

		return shouldCancelTask(task, taskKey, App.getSessionToken(), "loadAnswerGroupsFromPracticeDataFile()");
	}

	/**
	 * Shared by the practice and client files; collectionName names the section. Groups already
	 * known to QuestionUtility are counted as ignored, others are appended to App.AnswerGroups.
	 */
	private void loadAnswerGroupsFromDataFile(JsonReader json, ProgressHandler progress, File dataFile, String collectionName) throws IOException{
		MWLogger logger = WebServiceUtil.getLogger();

		int loadedCount = 0;
		int ignoredCount = 0;

		json.beginObject();
		JSONUtil.readNextName(json, collectionName);

		if(json.peek() != JsonToken.BEGIN_ARRAY){
			throw new MEHRException("PracticeAnswerGroups property contains no data in file "+dataFile.getName());
		}

		json.beginArray();
		while(json.hasNext()){
			AnswerGroup group = new AnswerGroup(json);
			//AnswerGroups already present are skipped
			if(QuestionUtility.existsAnswerGroupWithID(group.uniqueID)){
				ignoredCount++;
			}else{
				App.AnswerGroups.add(group);
				loadedCount++;
			}
			//refresh the loaded/ignored line at most every 700 ms
			if(SystemClock.uptimeMillis() >= progress.Checkpoint){
				progress.updateProgressLoadedOrIgnored2ndLine(loadedCount, ignoredCount);
				progress.Checkpoint = SystemClock.uptimeMillis() + 700L;
			}
		}
		json.endArray();
		json.endObject();

		progress.updateProgressLoadedOrIgnored2ndLine(loadedCount, ignoredCount);
		String ignoredText = (ignoredCount > 0) ? ", "+ignoredCount+" ignored" : "";
		logger.logDebug(MWLogSubType.Background, TAG, "loadAnswerGroupsFromDataFile(): PracticeAnswerGroups: "+loadedCount+" loaded"+ignoredText+".");
	}

	/**
	 * Reads the PracticeAnswers section into the shared map; returns true when the task should
	 * stop.
	 */
	private boolean loadAnswersFromPracticeDataFile(JsonReader json, ProgressHandler progress, File practiceFile, Task task, String taskKey, HashMap<Long, Answer> answers) throws IOException{
		String progressTitle = this.getString(R.string.task_load_from_practice_files_progress_PracticeAnswers);
		progress.updateProgress(progress.ProgressValue+10, progressTitle, null);

		MWLogger logger = WebServiceUtil.getLogger();
		logger.logDebug(MWLogSubType.Background, TAG, "loadAnswersFromPracticeDataFile(): "+progressTitle);

		loadAnswersFromDataFile(json, progress, practiceFile, "PracticeAnswers", answers);

		return shouldCancelTask(task, taskKey, App.getSessionToken(), "loadAnswersFromPracticeDataFile()");
	}

    /**
     * Reads one answer section into answersMap, keeping the first answer per ID. The answers are
     * not added to any App collection here; updateAnswerReferences later adds each to its group.
     */
    private void loadAnswersFromDataFile(JsonReader reader, ProgressHandler progressHandler,
                                         File sourceFile, String propertyName,
                                         HashMap<Long,Answer> answersMap)
            throws IOException {
        String funcTag = "loadAnswersFromDataFile()";
        int numAdded = 0, numIgnored = 0;
        MWLogger logger = WebServiceUtil.getLogger();
        reader.beginObject();
        JSONUtil.readNextName(reader, propertyName);
        if (reader.peek() != JsonToken.BEGIN_ARRAY)
        {
            throw new MEHRException("PracticeAnswers property contains no data in file " + sourceFile.getName());
        }
        reader.beginArray();
        while (reader.hasNext()) {
            Answer obj = new Answer(reader);
            // Answers are keyed by their unique ID.
            Long key = obj.uniqueID;
            // Example: an answer with ID 7 in both files is loaded from the practice file and
            // ignored in the client file.
            if (answersMap.containsKey(key)) {
                ++numIgnored;
            } else {
                answersMap.put(key, obj);
                ++numAdded;
            }
            if (SystemClock.uptimeMillis() >= progressHandler.Checkpoint) {
                progressHandler.updateProgressLoadedOrIgnored2ndLine(numAdded, numIgnored);
                progressHandler.Checkpoint = SystemClock.uptimeMillis() + 700L;
            }
        }
        reader.endArray();
        reader.endObject();
        progressHandler.updateProgressLoadedOrIgnored2ndLine(numAdded, numIgnored);
        String ignoredMsg = (numIgnored > 0 ? ", " + numIgnored + " ignored" : "");
        logger.logDebug(MWLogSubType.Background, TAG, funcTag + ": PracticeAnswers" +
                ": " + numAdded + " loaded" + ignoredMsg + ".");
    }

    /**
     * Reads the {"Client": {...}} section into App.CurrentClient; operationStr is the session
     * token used for the cancel check.
     */
    private boolean loadClientFromClientDataFile(JsonReader reader,
                                                 ProgressHandler progressHandler,
                                                 Task task, String operationStr)
            throws IOException {
        String funcTag = "loadClientFromClientDataFile()";

        String progress = getString(R.string.task_load_from_practice_files_progress_Client);
        progressHandler.updateProgress(progressHandler.ProgressValue + 10, progress, null);
        WebServiceUtil.getLogger().logDebug(MWLogSubType.Background, TAG, funcTag + ": " + progress );

        reader.beginObject();
        JSONUtil.readNextName(reader, "Client");
        App.CurrentClient = new Clients(reader);
        reader.endObject();
        return shouldCancelTask(task, operationStr, App.getSessionToken(),
                funcTag);
    }

    /**
     * Reads the ClientAnswerGroups section through the shared loader; returns true when the task
     * should stop.
     */
    private boolean loadAnswerGroupsFromClientDataFile(JsonReader reader,
                                                       ProgressHandler progressHandler,
                                                       File sourceFile,
                                                       Task task,
                                                       String operationStr)
            throws IOException {
        String funcTag = "loadAnswerGroupsFromClientDataFile()";

        String progress = getString(R.string.task_load_from_practice_files_progress_ClientAnswerGroups);
        progressHandler.updateProgress(progressHandler.ProgressValue + 10, progress, null);
        WebServiceUtil.getLogger().logDebug(MWLogSubType.Background, TAG, funcTag + ": " + progress );

        loadAnswerGroupsFromDataFile(reader, progressHandler, sourceFile,
                "ClientAnswerGroups");
        return shouldCancelTask(task, operationStr, App.getSessionToken(),
                funcTag);
    }

    /**
     * Reads the ClientAnswers section into the map that already holds the practice answers.
     */
    private boolean loadAnswersFromClientDataFile(JsonReader reader,
                                                  ProgressHandler progressHandler,
                                                  File sourceFile,
                                                  Task task,
                                                  String operationStr,
                                                  HashMap<Long, Answer> answersMap)
            throws IOException {
        String funcTag = "loadAnswersFromClientDataFile()";

        String progress = getString(R.string.task_load_from_practice_files_progress_ClientAnswers);
        progressHandler.updateProgress(progressHandler.ProgressValue + 10, progress, null);
        WebServiceUtil.getLogger().logDebug(MWLogSubType.Background, TAG, funcTag + ": " + progress );

        loadAnswersFromDataFile(reader, progressHandler, sourceFile,
                "ClientAnswers", answersMap);
        return shouldCancelTask(task, operationStr, App.getSessionToken(),
                funcTag);
    }

    /**
     * Reads the optional trailing preference objects while the next element is an object, stopping
     * at the end of the array. The three known names are read as strings and the values discarded
     * here; unknown names are skipped with a warning. Example: {"CurrentTabName":"x"} is consumed,
     * and {} logs an error and is skipped.
     */
    private boolean loadUserPreferencesFromClientDataFile(JsonReader reader,
                                                          ProgressHandler progressHandler,
                                                          Task task, String operationStr)
            throws IOException {
        String funcTag = "loadUserPreferencesFromClientDataFile()";

        String progress = getString(R.string.task_load_from_practice_files_progress_UserPreferences);
        progressHandler.updateProgress(progressHandler.ProgressValue + 10, progress, null);
        WebServiceUtil.getLogger().logDebug(MWLogSubType.Background, TAG, funcTag + ": " + progress );

        // Stops when the next element is not an object, normally at the end of the client file's
        // array.
        while (reader.peek() == JsonToken.BEGIN_OBJECT) {
            reader.beginObject();
            // An empty object has no name to read, so it is closed and the loop moves on.
            if(reader.peek() == JsonToken.END_OBJECT) {
                LogUtil.logError(TAG, funcTag + ": Error - empty user preference object in client data file");
                reader.endObject();
                continue;
            }
            String name = reader.nextName();
            if (name.equals("CurrentTabName") ||
                    name.equals("NextLoginActivity") ||
                    name.equals("ChatNotificationSoundID")) {
                // nextString requires a string value for these names.
                reader.nextString();
            } else {
                LogUtil.logWarning(TAG, funcTag + ": Warning - Found unexpected user preference " +
                        "named '" + name + "' in client data file - ignored");
                reader.skipValue();
            }
            reader.endObject();
        }

        // True when the task should stop.
        return shouldCancelTask(task, operationStr, App.getSessionToken(),
                funcTag);
    }

    /**
     * Restores the tab name last on screen and, only when chat was the next activity after login
     * and chat is on, asks for a jump to chat after loading; otherwise ActionAfterLogin keeps its
     * value.
     */
    private void loadAppState()
    {
        // Load the name of the tab last on screen.
        App.CurrentTabName = DataLayerHelper.getCurrentTabName();

        // If chat was the next activity to show after login, set a flag to
        // automatically navigate to the chat activity after loading completes.
        String nextLoginActivity = DataLayerHelper.getNextLoginActivity();
        // All three conditions are needed; a null name or another activity leaves the action
        // unchanged.
        if ((nextLoginActivity != null) && (nextLoginActivity.equals("ChatActivity")) && App.isChatEnabled()) {
            App.ActionAfterLogin = App.AfterLoginAction.GOTO_CHAT_ACTIVITY;
        }
    }

    /**
     * Loads pending new Client data if present.
     * If no Client exists afterwards, creates one and saves the pending data to file.
     */
    private void loadOrCreateNewClient(Task task, String operationStr,
                                       ProgressHandler progressHandler) throws IOException, JSONException {

        // Picks the client type and group name from the app flags, then loads pending new-client
        // data if the file exists; if no client exists afterwards, one is created and written out.
        // Change flags are cleared at the end unless the task was cancelled.
        MWLogger logger = WebServiceUtil.getLogger();
        MWClientType clientType = MWClientType.MWClientTypeUnspecified;
        String clientTypeStr;
        // Lactation wins if more than one flag is set, then doula, then healthcare; the last two
        // cases keep MWClientTypeUnspecified and differ only in group name.
        if (App.IsMLC) {
            clientType = MWClientType.MWClientTypeLactation;
            clientTypeStr = "Basic Lactation";
        } else if (App.IsMDoula) {
            clientType = MWClientType.MWClientTypeDoula;
            clientTypeStr = "Basic Doula";
        } else if (App.IsMHealthCare) {
            clientTypeStr = "Basic Healthcare";
        } else {
            clientTypeStr = "Basic Information";
        }

        // Callers may pass no handler; one with the task's progress action is made.
        if (progressHandler == null) {
            progressHandler = new ProgressHandler(task.getProgressIntentAction(), 100);
        }

        // If new client data exists, load it.
        File newClientFile = FileUtil.getNewClientPendingDataFile();
        if (newClientFile.exists()) {
            // A false result only triggers an MLog upload; the method goes on and creates a client
            // if none exists.
            if (!loadNewClientDataFromFile(progressHandler) ) {
                uploadMLogsAfterTaskError(task, operationStr);
            }
        }

        // A cancel returns before a client is created and before the flags are cleared.
        if (shouldCancelTask(task, operationStr, App.getSessionToken(),
                "loadOrCreateNewClient()")) {
            return;
        }

        // A client already set, whether from the file or earlier, is kept.
        if (App.CurrentClient == null) {
            logger.logDebug(MWLogSubType.Background, TAG,
                    "loadOrCreateNewClient(): Creating new client of type " +
                            clientType + ", group '" + clientTypeStr + "'");
            progressHandler.updateProgressTitle(getString(R.string.progress_creating_new_client));

            App.CurrentClient = DataLayerHelper.createNewClient(clientType, clientTypeStr);
            // The new client is written out through FileUtil.savePendingDataToFile right after
            // creation.
            FileUtil.savePendingDataToFile();
        }

        // Runs whether the client was loaded, created or already present.
        DataLayerHelper.clearChangeFlags();
    }

    /**
     * Wraps loadOrCreateNewClient: false after logging any exception, true otherwise, including
     * after a cancel.
     */
    private boolean loadOrCreateNewClientSubtask(String operationStr,
                                                 ProgressHandler progressHandler)
    {
        Task task = Task.getTask(Task.Name.LOAD_OR_CREATE_NEW_CLIENT);
        MWLogger logger = WebServiceUtil.getLogger();
        try {
            loadOrCreateNewClient(task, operationStr, progressHandler);
        } catch(Exception ex) {
            logger.logException(TAG, "loadOrCreateNewClientSubtask(): Error - " + ex.getMessage(), ex);
            return false;
        }
        return true;
    }

    /**
     * Loads client and AnswerGroups from data contained in the "new Client" file.
     */
    private boolean loadNewClientDataFromFile(ProgressHandler progressHandler)
            throws IOException, JSONException
    {
        // Reads the new-client file, which must exist and not be empty, returning false with a
        // warning otherwise. The whole file is read into one JSONObject; the client and answer
        // groups are loaded first, and the transactions and MLogs only if that worked. If either
        // part fails, the file is deleted.
        MWLogger logger = WebServiceUtil.getLogger();
        logger.logDebug(MWLogSubType.Background, TAG,
                "loadNewClientDataFromFile(): Loading new client data from storage");
        progressHandler.updateProgressTitle(getString(R.string.progress_loading_new_client_data));

        File dataFile = FileUtil.getNewClientPendingDataFile();
        logger.logDebug(MWLogSubType.Background, TAG, "loadNewClientDataFromFile(): Loading data from " +
                dataFile.getName() + " file at " + dataFile.getPath());
        // The same existence test as in the caller, returning false with a warning.
        if(!dataFile.exists())
        {
            logger.logWarning(TAG,  "Warning - " + dataFile.getName() +
                    " file does not exist - no data loaded");
            return false;
        }
        else if (dataFile.length() == 0)
        {
            logger.logWarning(TAG,  "Warning - " + dataFile.getName() +
                    " file is empty - no data loaded!  " +
                    "path=" + dataFile.getPath() +
                    ", lastModified=" + new Date(dataFile.lastModified()) +
                    ", length=" + dataFile.length());
            return false;
        } else {
            // A malformed file makes this constructor throw, and the exception passes to
            // loadOrCreateNewClientSubtask before the delete below is reached.
            String jsonContent = FileUtil.getStringFromFile(dataFile);
            JSONObject jsonObj = new JSONObject(jsonContent);
            boolean success = loadNewClientAndAnswerGroupDataFromJSON(jsonObj, progressHandler);
            // Transactions and logs are loaded only when the client part worked.
            if (success)
            {
                success = loadTransactionsAndLogsFromJSON(jsonObj, progressHandler);
            }
            if(!success)
            {
                logger.logError(TAG,  "loadNewClientDataFromFile()" +
                        "ERROR - Failed to load new client data from file " + dataFile.getName());
                try
                {
                    // Removes the file so the next load does not read it again.
                    FileUtil.deleteNewClientPendingDataFile(); // delete corrupt file
                } catch(Exception ex) {
                    logger.logException(TAG,  "ERROR - Failed to delete corrupt new client data file.", ex);
                }
            }

            return success;
        }
    }

    /**
     * Loads a new client and AnswerGroups from the JSONObject parsed from data file.
     */
    private boolean loadNewClientAndAnswerGroupDataFromJSON(JSONObject jsonObj,
                                                            ProgressHandler progressHandler)
    {
        // Loads the client from "Client", answer groups from "ClientAnswerGroups" and answers from
        // "ClientAnswers" (required when groups are present), plus an optional "CurrentTabName".
        // Answer groups are appended to App.AnswerGroups and then every group there is linked, not
        // only the new ones. After the user object is set, missing references for it or a failed
        // check throw. Any exception clears the client, removes client answer groups again and
        // returns false.
        String funcTag = "loadNewClientAndAnswerGroupDataFromJSON";
        MWLogger logger = WebServiceUtil.getLogger();
        try
        {
            // optJSONObject returns null when "Client" is missing or not an object.
            JSONObject clientJSON = jsonObj.optJSONObject("Client");
            if (clientJSON == null) {
                LogUtil.logWarning(TAG, "Warning - JSON data does not contain a client - no data loaded");
                return false;
            }
            int numAnswerGroups = 0, numAnswers = 0, total = 0;
            progressHandler.Checkpoint = SystemClock.uptimeMillis();
            App.CurrentClient = new Clients(clientJSON);
            // optJSONArray returns null when there are no answer groups, and the answers are then
            // not read at all.
            JSONArray answerGroupJSONArray = jsonObj.optJSONArray("ClientAnswerGroups");
            // total counts the client plus every group and answer, for progress and messages.
            total++;    // for client
            if (answerGroupJSONArray != null) {
                // getJSONArray throws if "ClientAnswers" is missing, which the catch turns into a
                // rollback.
                JSONArray answerJSONArray = jsonObj.getJSONArray("ClientAnswers");
                for (int i = 0; i < answerGroupJSONArray.length(); ++i) {
                    JSONObject answerGroupJSON = answerGroupJSONArray.getJSONObject(i);
                    AnswerGroup answerGroup = new AnswerGroup(answerGroupJSON);
                    App.AnswerGroups.add(answerGroup);
                    ++numAnswerGroups;
                    ++total;
                    if (SystemClock.uptimeMillis() >= progressHandler.Checkpoint)
                    {
                        progressHandler.Checkpoint = SystemClock.uptimeMillis() + 700L;
                        progressHandler.updateProgressLoadedOrIgnored(total, 0);
                    }
                }

                // The initial capacity is only a size hint.
                List<Answer> answers = new ArrayList<>(App.AnswerGroups.size());
                for (int i = 0; i < answerJSONArray.length(); ++i) {
                    JSONObject answerJSON = answerJSONArray.getJSONObject(i);
                    Answer answer = new Answer(answerJSON);
                    answers.add(answer);
                    ++total;
                    if (SystemClock.uptimeMillis() >= progressHandler.Checkpoint)
                    {
                        progressHandler.Checkpoint = SystemClock.uptimeMillis() + 700L;
                        progressHandler.updateProgressLoadedOrIgnored(total, 0);
                    }
                }
                progressHandler.updateProgressLoadedOrIgnored(total, 0);
                numAnswers = answers.size();
                progressHandler.updateProgressTitle("Updating client data references");
                // Links every group in App.AnswerGroups, including practice groups linked before.
                for (AnswerGroup answerGroup : App.AnswerGroups) {
                    updateAnswerGroupReferences(answerGroup);
                }
                for (Answer answer : answers) {
                    updateAnswerReferences(answer);
                }
            }
            // optString returns "" when the key is missing, and an empty name leaves
            // App.CurrentTabName as it was.
            String currentTabName = jsonObj.optString("CurrentTabName");
            if (!TextUtils.isEmpty(currentTabName)) {
                App.CurrentTabName = currentTabName;
            }

            // Set the client's User object.
            setClientsUserObj(App.CurrentClient);

            // Link the user object back to the client.
            if (App.CurrentClient.userObj != null)
                App.CurrentClient.userObj.clientObj = App.CurrentClient;

            // Update the user object's AnswerGroup references.
            if (updateAnswerGroupReferences(App.CurrentClient.userObj) > 0) {
                throw new MEHRException("missing AnswerGroup references for userID " + App.CurrentClient.user);
            }

            // updateAnswerGroupReferences returns 0 for a null user object, so that case passes
            // the reference check above and is caught by the checks here.
            if (App.CurrentClient == null) {
                throw new MEHRException("CurrentClient is null");
            }
            if (App.CurrentClient.userObj == null) {
                throw new MEHRException("client's user object is null");
            }
            if (App.CurrentClient.userObj.answerGroups == null ||
                    App.CurrentClient.userObj.answerGroups.size() == 0) {
                String err = String.format(Locale.US, "Error - client's user object's answerGroups " +
                                "list is null.  ClientID %1$d, UserID %2$d, FirstName %3$s, " +
                                "Totals: %4$d objects, %5$d AnswerGroups, %6$d Answers",
                        App.CurrentClient.uniqueID, App.CurrentClient.userObj.uniqueID,
                        App.CurrentClient.getFirstName(),
                        total, numAnswerGroups, numAnswers);
                throw new MEHRException(err);
            }
            if (App.CurrentClient.userObj.answerGroups.get(0).answers == null) {
                throw new MEHRException("client's user object's answers list is null.  ClientID " +
                        App.CurrentClient.uniqueID +
                        ", UserID " + App.CurrentClient.userObj.uniqueID +
                        ", FirstName " + App.CurrentClient.getFirstName() +
                        ", Totals: " + total + " objects, " +
                        numAnswerGroups + " AnswerGroups, " +
                        numAnswers + " Answers, ");
            }

            logger.logDebug(MWLogSubType.Background, TAG, funcTag + "(): Client data loaded " +
                    "successfully.  ClientID " + App.CurrentClient.uniqueID +
                    ", UserID " + App.CurrentClient.userObj.uniqueID +
                    " (" + App.CurrentClient.userObj.answerGroups.size() + " AnswerGroups, " +
                    App.CurrentClient.userObj.answers.size() + " Answers), " +
                    "Totals: " + total + " objects, " +
                    numAnswerGroups + " AnswerGroups, " +
                    numAnswers + " Answers");

        } catch (Exception ex) {
            // Reset any partially loaded client data and report failure.
            logger.logException(TAG, "ERROR - Failed to load Client and AnswerGroup data from JSON.", ex);
            // Rollback: the client is cleared and answer groups that belong to clients are removed
            // again.
            App.CurrentClient = null;
            try {
                // The loop runs backwards so removing index i does not shift the elements still to
                // visit.
                for (int i = App.AnswerGroups.size() - 1; i >= 0; --i) {
                    AnswerGroup answerGroup = App.AnswerGroups.get(i);
                    // Removed are groups with no question group, in the "Users" group, or in a
                    // client-level group; practice groups stay.
                    if ((answerGroup.questionGroupObj == null) ||
                            (answerGroup.questionGroupObj.groupName.equals("Users")) ||
                            Bool.isTrue(answerGroup.questionGroupObj.isClientLevel)) {
                        App.AnswerGroups.remove(i);
                    }
                }
            } catch (Exception ex2) {
                logger.logException(TAG, "ERROR removing client AnswerGroups", ex2);
            }
            return false;
        }
        return true;
    }

    /**
     * Loads TransactionEntry and MLog objects from the JSON data.
     */
    private boolean loadTransactionsAndLogsFromJSON(JSONObject file, ProgressHandler progressHandler)
    {
        // Adds the "transactions" entries to the pending transactions in ManagedObjectContext and
        // inserts the "MLogs" into the default Realm; either array may be missing. Returns false
        // after logging any exception.
        MWLogger logger = WebServiceUtil.getLogger();
        try {
            progressHandler.updateProgressTitle(getString(R.string.progress_loading_new_client_transactions_and_logs));
            progressHandler.Checkpoint = SystemClock.uptimeMillis();
            int total = 0;
            // optJSONArray returns null for a missing key, and that part is skipped.
            JSONArray transactionsJSONArray = file.optJSONArray("transactions");
            JSONArray mlogsJSONArray = file.optJSONArray("MLogs");

            if (transactionsJSONArray != null) {
                for (int i = 0; i < transactionsJSONArray.length(); ++i) {
                    JSONObject transactionJSON = transactionsJSONArray.getJSONObject(i);
                    TransactionEntry transaction = new TransactionEntry(transactionJSON);
                    // Each transaction joins the pending transactions held by
                    // ManagedObjectContext.
                    ManagedObjectContext.addTransactionObject(transaction);
                    total++;
                    if (SystemClock.uptimeMillis() >= progressHandler.Checkpoint)
                    {
                        progressHandler.Checkpoint = SystemClock.uptimeMillis() + 700L;
                        progressHandler.updateProgressLoadedOrIgnored(total, 0);
                    }
                }
            }
            if (mlogsJSONArray != null) {
                // The Realm instance is closed in the finally block on every path.
                Realm realm = Realm.getDefaultInstance();
                try {
                    List<MLog> mLogs = new ArrayList<>(mlogsJSONArray.length());
                    for (int i = 0; i < mlogsJSONArray.length(); ++i) {
                        JSONObject mlogJSON = mlogsJSONArray.getJSONObject(i);
                        MLog mlog = new MLog(mlogJSON);
                        mLogs.add(mlog);
                        total++;
                        if (SystemClock.uptimeMillis() >= progressHandler.Checkpoint)
                        {
                            progressHandler.Checkpoint = SystemClock.uptimeMillis() + 700L;
                            progressHandler.updateProgressLoadedOrIgnored(total, 0);
                        }
                    }
                    // All logs go in one Realm transaction after parsing, so a parse error in the
                    // loop inserts none of them.
                    realm.executeTransaction(r -> r.insert(mLogs));
                } finally {
                    realm.close();
                }
            }
            progressHandler.updateProgressLoadedOrIgnored(total, 0);
        } catch (Exception ex) {
            logger.logException(TAG, "loadTransactionsAndLogsFromJSON(): " +
                    "ERROR - Failed to load transactions " +
                    "and logs from JSON.  " + ex.getMessage(), ex);
            return false;
        }
        return true;
    }

    /**
     * Moves progress by 10, then downloads files for client-level answer groups.
     */
    private boolean getClientFilesSubtask(String operationStr, ProgressHandler progressHandler)
    {
        progressHandler.incrementProgressValueBy(10);
        return getFilesFromServerForSubtask(
                Task.getTask(Task.Name.GET_CLIENT_FILES), operationStr,
                FileCategory.CLIENT_FILES, progressHandler);
    }

    /**
     * Downloads files for the standard document templates.
     */
    private boolean getDocumentTemplateFilesSubtask(String operationStr, ProgressHandler progressHandler)
    {
        return getFilesFromServerForSubtask(
                Task.getTask(Task.Name.GET_DOCUMENT_TEMPLATE_FILES), operationStr,
                FileCategory.DOCUMENT_TEMPLATES, progressHandler);
    }

    /**
     * Selects which answer groups getFilesFromServerImpl scans.
     */
    private enum FileCategory
    {
        CLIENT_FILES,
        DOCUMENT_TEMPLATES
    }

    /**
     * Returns false after logging any exception, true otherwise, including after a cancel.
     */
    private boolean getFilesFromServerForSubtask(
            Task task,
            String operationStr,
            FileCategory fileCategory,
            ProgressHandler progressHandler)
    {
        MWLogger logger = WebServiceUtil.getLogger();
        try
        {
            logger.logDebug(MWLogSubType.Background, TAG,
                    "getFilesFromServerForSubtask(): fileCategory = " + fileCategory.name());
            getFilesFromServerImpl(task, operationStr, fileCategory, progressHandler);
        }
        catch(Exception ex)
        {
            logger.logException(TAG,
                    "getFilesFromServerForSubtask(): Error getting " + fileCategory +
                            " from server - " + ex.getMessage(), ex);
            return false;
        }
        return true;
    }

    /**
     * Scans App.AnswerGroups for the chosen category and downloads each answer's image or PDF.
     * getFileForAnswer returns null when an answer has nothing to fetch, which is not counted;
     * true and false count as retrieved and failed and move progress by 1. A cancel deletes the
     * practice data and returns without throwing.
     */
    private void getFilesFromServerImpl(Task task, String sessionToken, FileCategory fileCategory, ProgressHandler handler) {
        MWLogger logger = WebServiceUtil.getLogger();
        // Progress from here is broadcast under this task's progress action.
        handler.ProgressIntentAction = task.getProgressIntentAction();
        handler.updateProgressTitle(task.getProgressTitle());

        int imagesRetrieved = 0;
        int imagesFailed = 0;
        Boolean isImage = false;
        boolean cancel = false;
        // A linear scan over every answer group on each call.
        for (AnswerGroup answerGroup : App.AnswerGroups) {
            if (fileCategory == FileCategory.CLIENT_FILES){
                // Client files come only from groups flagged as client-level.
                if (answerGroup.questionGroupObj == null || Bool.isNullOrFalse(answerGroup.questionGroupObj.isClientLevel)) {
                    continue;
                }

            } else if (fileCategory == FileCategory.DOCUMENT_TEMPLATES){
                // Templates come only from the "Standard Documents" answer group of the "Document
                // Templates" question group.
                if (answerGroup.questionGroupObj == null || !answerGroup.questionGroupObj.groupName.equals("Document Templates") || answerGroup.getName() == null || !answerGroup.getName().equals("Standard Documents")){
                    continue;
                }

            } else {
                throw new MEHRException("Unsupported FileCategory '" + fileCategory.name() + "'");
            }

            // Answer groups reaching this point are expected to have a non-null answers list.
            for (Answer answer : answerGroup.answers) {
                if (answer.questionObj == null) {
                    String sGroup = (answerGroup.questionGroupObj != null ? ", GroupName='" + answerGroup.questionGroupObj.groupName + "'" : "");
                    logger.logError(TAG, "getFilesFromServerImpl(): Error - questionObj is null for AnswerID=" + answer.uniqueID + ", AnswerGroupID=" + answerGroup.uniqueID + sGroup);

                } else if (Bool.isTrue(answer.questionObj.hasPhoto) || answerHasThumbnailImage(answer)) {
                    // Image checks come first, so an answer that would also qualify as a PDF only
                    // gets its image.
                    isImage = getImageFileForAnswer(answer, sessionToken, handler);
                    if (isImage != null) {
                        if (isImage) ++imagesRetrieved;
                        else ++imagesFailed;

                        // The message with a failed count is used once any download has failed.
                        if (imagesFailed > 0) {
                            handler.updateProgress(handler.ProgressValue + 1, String.format(App.AppContext.getString(R.string.progress_files_retrieved_or_failed), imagesRetrieved, imagesFailed), null);
                        } else {
                            handler.updateProgress(handler.ProgressValue + 1, String.format(App.AppContext.getString(R.string.progress_files_retrieved), imagesRetrieved), null);
                        }

                        cancel = shouldCancelTask(task, sessionToken, App.getSessionToken(), "getFilesFromServerImpl()");
                        if (cancel) {
                            // clear the practice data from memory, and exit.
                            break;
                        }
                    }
                } else if (answer.questionObj.questionName.equals("pdfData") && Bool.isTrue(answer.questionObj.hasDataBlob)) {
                    isImage = getPDFForAnswer(answer, sessionToken, handler);
                    if (isImage != null) {
                        if (isImage) ++imagesRetrieved;
                        else ++imagesFailed;

                        if (imagesFailed > 0) {
                            handler.updateProgress(handler.ProgressValue + 1, String.format(App.AppContext.getString(R.string.progress_files_retrieved_or_failed), imagesRetrieved, imagesFailed), null);
                        } else {
                            handler.updateProgress(handler.ProgressValue + 1, String.format(App.AppContext.getString(R.string.progress_files_retrieved), imagesRetrieved), null);
                        }

                        cancel = shouldCancelTask(task, sessionToken, App.getSessionToken(), "getFilesFromServerImpl()");
                        if (cancel) {
                            // clear the practice data from memory, and exit.
                            break;
                        }
                    }
                }
            }

            // Leaves the outer loop after an inner break.
            if (cancel) {
                // clear the practice data from memory, and exit.
                break;
            }
        }

        // Also catches a logout that came after the last download.
        cancel = cancel || shouldCancelTask(task, sessionToken, App.getSessionToken(), "getFilesFromServerImpl()");
        if (cancel) {
            // With a cancel the practice data is cleared before returning.
            DataLayerHelper.deletePracticeData();
            return;
        }

        String sFailed = (imagesFailed > 0 ? ", " + imagesFailed + " failed" : "");
        logger.logDebug(MWLogSubType.Background, TAG, "getFilesFromServerImpl(): " + imagesRetrieved + " files retrieved from server" + sFailed + ".");
    }

    /**
     * True when the thumbnail URL yields a non-empty image file name.
     */
    private boolean answerHasThumbnailImage(Answer answer) {
        return !TextUtils.isEmpty(URLHelper.getImageFilenameFromURL(answer.getThumbNailImage()));
    }

    private Boolean getImageFileForAnswer(Answer answer, String sessionToken, ProgressHandler progressTracker) {
        return getFileForAnswer(answer, MWFileType.IMAGE, sessionToken, progressTracker);
    }

    private Boolean getPDFForAnswer(Answer answer, String sessionToken, ProgressHandler progressTracker) {
        return getFileForAnswer(answer, MWFileType.PDF, sessionToken, progressTracker);
    }

    /**
     * Downloads one answer's file and returns null when there is nothing to fetch (no or invalid
     * image URL, empty or "GetEmailAttachment" data blob, unsupported type), false when no file
     * name can be derived or the download fails, and true when the file was retrieved.
     * answer.questionObj and its questionGroupObj must be set, since the log lines read them.
     */
    private Boolean getFileForAnswer(Answer answer, MWFileType fileType, String sessionToken, ProgressHandler progressTracker) {
        if (answer == null) {
            throw new IllegalArgumentException("answer is null");
        }

        if (fileType == null) {
            throw new IllegalArgumentException("fileType is null");
        }

        MWLogger logger = WebServiceUtil.getLogger();
        logger.logDebug(MWLogSubType.Background, TAG, "getFileForAnswer(): Getting " + fileType + " file for question '" + answer.questionObj.questionName + "', group '" + answer.questionObj.questionGroupObj.groupName + "', AnswerID " + answer.uniqueID);
        String fileUrl;
        String filename;
        // Image URLs come from QuestionUtility and PDF URLs from the answer's data blob.
        if (fileType == MWFileType.IMAGE) {
            fileUrl = QuestionUtility.getImageURLForAnswer(answer);
            if (TextUtils.isEmpty(fileUrl)) {
                return null;
            }

            // The URL is normalised by URLHelper before it is checked and used.
            fileUrl = URLHelper.fixImageURL(fileUrl);
            if (!URLHelper.containsURL(fileUrl)) {
                logger.logError(TAG, "getFileForAnswer(): Invalid imageURL for answerID " + answer.uniqueID + " of QuestionID " + answer.question +
                        ", questionName '" + answer.questionObj.questionName + "', questionGroup '" + answer.questionObj.questionGroupObj.groupName +
                        "'!  Image file not downloaded.  ImageUrl=" + fileUrl);
                return null;
            }

        } else if (fileType == MWFileType.PDF) {
            // Blobs that reference GetEmailAttachment are not downloaded.
            if (TextUtils .isEmpty(answer.getDataBlob()) || answer.getDataBlob().contains("GetEmailAttachment")) {
                return null;
            }

            fileUrl = URLHelper.fixPDFURLString(answer.getDataBlob());
            if (TextUtils.isEmpty(fileUrl)){
                return null;
            }

        } else {
            logger.logError(TAG, "getFileForAnswer(): Unsupported fileType '" + fileType + "' for answerID " + answer.uniqueID + " of QuestionID " + answer.question +
                    ", questionName '" + answer.questionObj.questionName + "', questionGroup '" + answer.questionObj.questionGroupObj.groupName +
                    "'!  File not downloaded.");
            return null;
        }

        // The file name taken from the URL names the saved file.
        filename = URLHelper.getFilenameFromURL(fileUrl);
        if (TextUtils.isEmpty(filename)) {
            logger.logError(TAG, "Error - Could not determine " + fileType + " filename for AnswerID " + answer.uniqueID + " of QuestionID " + answer.question +
                    ", questionName '" + answer.questionObj.questionName + "', questionGroup '" + answer.questionObj.questionGroupObj.groupName +
                    "'!  " + fileType + " not downloaded.");
            // Counted as a failure by the callers, unlike the null cases.
            return false;
        }

        logger.logDebug(MWLogSubType.Background, TAG, "getFileForAnswer(): Retrieving " + filename + " for question '" + answer.questionObj.questionName + "', group '" + answer.questionObj.questionGroupObj.groupName + "', AnswerID " + answer.uniqueID + ", AnswerGroupID " + answer.answerGroup);

        // add the token to the url if it isn't there yet
        if (!fileUrl.toLowerCase().contains("token=")) {
            // Example: a URL ending "?id=5" becomes "?id=5&token=T"; the check ignores case, so an
            // existing "Token=" is left alone.
            fileUrl = fileUrl + "&token=" + sessionToken;
        }

        // The download call handles its own retries.
        boolean fileRetrieved = FileUtil.getFileFromURLWithRetries(fileUrl, filename, fileType, sessionToken, progressTracker);
        if (!fileRetrieved) {
            logger.logWarning(TAG, "getFileForAnswer(): failed to retrieve " + filename + " for question '" + answer.questionObj.questionName + "', group '" + answer.questionObj.questionGroupObj.groupName + "'");
        }

        return fileRetrieved;
    }


    /**
     * Downloads the current client's photo; an invalid URL, a missing file name or a failed
     * download is logged and the method returns normally. Throws when there is no current client.
     */
    private void getClientPhotoFile(String sessionToken, ProgressHandler progressTracker) {
        if (App.CurrentClient == null) {
            throw new IllegalArgumentException("App.CurrentClient is null");
        }

        MWLogger logger = WebServiceUtil.getLogger();
        logger.logDebug(MWLogSubType.Background, TAG, "getClientPhotoFile(): Getting clientPhoto file for current client " + App.CurrentClient.uniqueID);
        String fileUrl = App.CurrentClient.getClientPhoto();
        fileUrl = URLHelper.fixImageURL(fileUrl);
        if (!URLHelper.containsURL(fileUrl)) {
            logger.logError(TAG, "getClientPhotoFile(): Invalid imageURL for current client's clientPhoto!  Image file not downloaded.  ImageUrl=" + fileUrl);
            return;
        }

        String filename = URLHelper.getFilenameFromURL(fileUrl);
        if (TextUtils.isEmpty(filename)) {
            logger.logError(TAG, "Error - Could not determine clientPhoto filename for current client " + App.CurrentClient.uniqueID + " - File not downloaded.");
            return;
        }

        logger.logDebug(MWLogSubType.Background, TAG, "getClientPhotoFile(): Retrieving " + filename + " for current client " + App.CurrentClient.uniqueID);

        boolean fileRetrieved = FileUtil.getFileFromURLWithRetries(fileUrl, filename, MWFileType.IMAGE, sessionToken, progressTracker);
        if (!fileRetrieved) {
            logger.logWarning(TAG, "getClientPhotoFile(): failed to retrieve " + filename + " for current client " + App.CurrentClient.uniqueID);
        }
    }


    /**
     * Makes sure the payers file is current and App.Payers is filled. The file is downloaded when
     * missing or last changed at least a day ago, e.g. 30 hours old means a new download and 5
     * hours old means reuse, and a good download clears App.Payers. When the list is empty it is
     * read line by line, skipping repeats, and the widest name sets the dropdown width. Returns
     * false when the download fails, even if an older file exists.
     */
    private boolean loadPayersSubtask(String sessionToken, ProgressHandler progressTracker) throws IOException {
        try {
            if (App.LogToConsole) Log.d(TAG, "loadPayersSubtask()");

            Task getTask = Task.getTask(Task.Name.GET_PAYERS_FILE);
            File payersFile = FileUtil.getFileForTask(getTask);
            boolean exists = payersFile.exists();
            // True means the file is ready to read; it becomes the download's result when a
            // download is made.
            boolean payersFileReady = true;

            if (!exists || (payersFile.lastModified() <= DateTimeUtil.addDays(new Date(), -1).getTime())) {  // only if file is missing or older than 1 day
                progressTracker.incrementProgressValueBy(10);
                progressTracker.updateProgressTitle(getTask.getProgressTitle());

                String filename = payersFile.getName();
                // The file is downloaded under the same name as the existing one.
                payersFileReady = FileUtil.getFileFromURLWithRetries(URLHelper.getPayersFileURL(), filename, MWFileType.TEXT, sessionToken, progressTracker);
                if (payersFileReady) {
                    if (App.LogToConsole) {
                        float elapsedSeconds = (float) (SystemClock.uptimeMillis() - progressTracker.Start) / 1000.0f;
                        Log.d(TAG, "loadPayersSubtask(): Payers file downloaded & saved in " + elapsedSeconds + " seconds.");
                    }

                    // Cleared only after a good download, so the list is read again from the new
                    // file.
                    App.Payers.clear();
                }

            } else {
                if (App.LogToConsole) Log.d(TAG, "loadPayersSubtask(): Payers file is not older than 1 day - skipped download of new file");
            }

            // A filled list is kept as it is when no new file was downloaded.
            if (payersFileReady && App.Payers.isEmpty()) {
                if (App.LogToConsole) Log.d(TAG, "loadPayersSubtask(): Loading payers from file.");

                // inflate a list item view to get its padding for the dropdown width
                StrictMode.ThreadPolicy originalThreadPolicy = StrictMode.getThreadPolicy();
                // Both StrictMode policies are relaxed only around the inflate and set back right
                // after.
                StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
                StrictMode.VmPolicy originalVmPolicy = StrictMode.getVmPolicy();
                StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
                LayoutInflater inflater = LayoutInflater.from(App.AppContext);
                // Inflated with no parent only to read its left and right padding.
                View autoCompleteListItem = inflater.inflate(R.layout.autocomplete_list_item, null);
                StrictMode.setThreadPolicy(originalThreadPolicy);
                StrictMode.setVmPolicy(originalVmPolicy);
                int leftPadding = autoCompleteListItem.getPaddingLeft();
                int rightPadding = autoCompleteListItem.getPaddingRight();

                long startTime = SystemClock.uptimeMillis();
                FileReader fileReader = null;
                BufferedReader bufferedReader = null;
                try {
                    fileReader = new FileReader(payersFile);
                    bufferedReader = new BufferedReader(fileReader);
                    String payerName;
                    // One payer name per line.
                    while ((payerName = bufferedReader.readLine()) != null) {
                        // Repeated names are skipped.
                        if (App.Payers.contains(payerName)) {
                            continue;
                        }

                        App.Payers.add(payerName);
                        // Text measuring runs with a relaxed thread policy, restored right after.
                        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
                        // Example: a name measuring 200 px at text size 14 with padding 16 on each
                        // side gives 232.
                        int nameWidth = UIHelper.getTextWidthInPixels(payerName, 14.0f) + leftPadding + rightPadding;
                        StrictMode.setThreadPolicy(originalThreadPolicy);

                        // The preferred width only grows, so it ends as the widest name plus
                        // padding.
                        if (App.PayerDropdownPreferredWidth < nameWidth) {
                            App.PayerDropdownPreferredWidth = nameWidth;
                        }
                    }

                    float elapsedSeconds = (float) (SystemClock.uptimeMillis() - startTime) / 1000.0f;
                    if (App.LogToConsole) Log.d(TAG, "loadPayersSubtask(): Loaded " + App.Payers.size() + " payers into App.Payers in " + elapsedSeconds + " seconds.");

                } finally {
                    // Closes the FileReader and then the BufferedReader that wraps it; a close
                    // error is logged and rethrown.
                    if (fileReader != null) {
                        try {
                            fileReader.close();
                        } catch (IOException e) {
                            LogUtil.logException(TAG, "loadPayersSubtask(): Error closing FileReader - " + e.getMessage(), e);
                            throw e;
                        }
                    }

                    if (bufferedReader != null) {
                        try {
                            bufferedReader.close();
                        } catch (IOException e) {
                            LogUtil.logException(TAG, "loadPayersSubtask(): Error closing BufferedReader - " + e.getMessage(), e);
                            throw e;
                        }
                    }
                }
            }

            // True also when no download was needed.
            return payersFileReady;

        } catch (Throwable throwable) {
            // rethrow$ rethrows the original throwable unchanged, checked or not.
            throw rethrow$(throwable);
        }
    }


    /**
     * Creates the client documents for the current session. The cancel check uses the token from
     * the intent, and the token is renewed before the work. Any exception marks the task failed;
     * store may still be null then.
     */
    private void createClientDocuments(Task task, String sessionToken) {
        SharedPreferences store = null;
        try {
            if (App.LogToConsole) Log.d(TAG, "createClientDocuments(): start - Task = " + task.getName());

            // Checked with the token from the intent, before any renewal.
            boolean cancel = shouldCancelTask(task, sessionToken, App.getSessionToken(), "createClientDocuments()");
            if (cancel) {
                return;
            }

            store = Store.getStore();

            // refresh the token if it's expired - otherwise this is our session token
            sessionToken = renewTaskSessionIfExpired(task, sessionToken, store);

            // The progress handler for document creation has a maximum of 20.
            DocumentUtil.createClientDocuments(new ProgressHandler(task.getProgressIntentAction(), 20));

            // if we got here, the task succeeded
            taskSucceeded(task, store, sessionToken);

        } catch (Exception e) {
            String errorMessage = "Error performing task " + task.getName() + " - " + e.getMessage();
            LogUtil.logException(TAG, "createClientDocuments(): " + errorMessage, e);
            // sessionToken is the renewed one if renewal had finished.
            taskFailed(task, store, sessionToken, errorMessage);
        }
    }


    /**
     * Runs one normal sync as a standalone task: cancel check, store, session renewal,
     * normalSyncImpl, another cancel check, then success when normalSyncImpl returned null and
     * failure with its text otherwise. A cancel returns without a status update or a broadcast.
     */
    private void normalSyncTask(String sessionToken) {
        Task task = Task.getTask(Task.Name.NORMAL_SYNC);
        MWLogger logger = WebServiceUtil.getLogger();
        SharedPreferences store = null;
        try {
            logger.logDebug(MWLogSubType.Background, TAG, "normalSyncTask(): start - Task = " + task.getName());

            boolean cancel = shouldCancelTask(task, sessionToken, App.getSessionToken(), "normalSyncTask()");
            if (cancel) {
                return;
            }

            store = Store.getStore();

            // refresh the token if it's expired - otherwise this is our session token
            sessionToken = renewTaskSessionIfExpired(task, sessionToken, store);

            // Null means success; otherwise the text is stored as the task's error.
            String errorMessage = normalSyncImpl(task, sessionToken, store);

            // A session change during the sync stops the task without a status update.
            cancel = shouldCancelTask(task, sessionToken, App.getSessionToken(), "normalSyncTask()");
            if (cancel) {
                return;
            }

            if (errorMessage == null) {
                taskSucceeded(task, store, sessionToken);
            } else {
                taskFailed(task, store, sessionToken, errorMessage);
            }

        } catch (Exception e) {
            String errorMessage = "Error performing task " + task.getName() + " - " + e.getMessage();
            logger.logException(TAG, "normalSyncTask(): " + errorMessage, e);
            taskFailed(task, store, sessionToken, errorMessage);
        }
    }


    /**
     * One sync round trip. It asks GetTransactions for server changes since NewServerGetTime,
     * applies them with loadTransactionsFromFile, uploads pending files and pending transactions,
     * sends MLogs, saves the practice and client files when they changed, prefixes the logger
     * buffer with the outcome and uploads it as the transaction log. The returned text reflects
     * only the GetTransactions call and the log upload; a failure in the other steps changes only
     * the prefix.
     */
    private String normalSyncImpl(Task task, String sessionToken, SharedPreferences store) {
        MWLogger logger = WebServiceUtil.getLogger();

        // Taken before the download; the same IntRef goes to the upload and to
        // clearTransactionObjects below.
        IntRef localTransactionObjectCountRef = new IntRef(ManagedObjectContext.getTransactionObjectsCount());
        int localTransactionCount = localTransactionObjectCountRef.getInt();
        boolean transactionsToUpload = localTransactionCount > 0;
        // Significant local activity alone makes the client file be saved below.
        boolean activity = ManagedObjectContext.hasSignificantTransactions();

        // call GetTransactions with the upload flag and the last server get time
        String newServerGetTime = store.getString("NewServerGetTime", "0");
        // Example: 3 pending transactions and a stored time of "12345" give "/1/12345"; with none
        // pending and no stored time, "/0/0".
        String uriSuffix = "/" + (transactionsToUpload ? "1" : "0") + "/" + newServerGetTime;

        Task getTransactionsTask = Task.getTask(Task.Name.GET_TRANSACTIONS);

        // No handler is passed, so callWebServiceForTask makes its own.
        String errorString = callWebServiceForTaskWithRetries(getTransactionsTask, sessionToken, uriSuffix, null);
        boolean success = true;
        // A cancel returns null, which callers read as success; their own cancel checks end the
        // task.
        boolean cancel = shouldCancelTask(task, sessionToken, App.getSessionToken(), "normalSyncImpl()");
        if (cancel) {
            return null;
        } else if (errorString != null) {
            success = false;
        }

        BoolRef practiceDataChanged = new BoolRef(false);
        BoolRef clientDataChanged = new BoolRef(false);

        if (success) {
            // Applies the downloaded deletes, inserts and updates and reports which kinds of data
            // changed.
            success = loadTransactionsFromFile(sessionToken, store, practiceDataChanged, clientDataChanged);
        }

        if (success) {
            // Pending files go up after the server changes are applied, and only when that worked.
            uploadFilesToServer();
        }

        // saveNewServerGetTime is true, so the newGetTime in the upload response becomes the
        // stored NewServerGetTime.
        if (success && transactionsToUpload) {
            success = performSubTask(Task.getTask(Task.Name.UPLOAD_TRANSACTIONS), task, sessionToken, localTransactionObjectCountRef, true);
            if (success) {
                logger.logDebug(MWLogSubType.Background, TAG, "normalSyncImpl(): clearTransactionObjects(" + localTransactionObjectCountRef + ")");
                // Receives the same IntRef that was given to the upload request.
                ManagedObjectContext.clearTransactionObjects(localTransactionObjectCountRef);
            }
        }

        // MLogs are sent whether or not the sync so far succeeded.
        uploadMLogsSubtask(task, sessionToken, null);

        if (success) {
            // With no current client, the log tells a logout (empty session token) from a deleted
            // client, and nothing is saved.
            if (App.CurrentClient == null) {
                if (TextUtils.isEmpty(App.getSessionToken())) {
                    logger.logDebug(MWLogSubType.Background, TAG, "normalSyncImpl(): Client logged out so practice data file will not be refreshed.");

                } else {
                    logger.logDebug(MWLogSubType.Background, TAG, "normalSyncImpl(): Client was deleted so practice data will not be saved to file.");
                }

            } else if (practiceDataChanged.getBool()) {
                // A failed save sets success false, which only affects the log prefix.
                success = DataLayerHelper.savePracticeDataToFile(Task.getTask(Task.Name.SAVE_PRACTICE_DATA), store, null);

            } else {
                logger.logDebug(MWLogSubType.Background, TAG, "normalSyncImpl(): No practice data changes from server, so practice data file did not need to be refreshed.");
            }
        }

        if (success) {
            if (App.CurrentClient == null) {
                if (TextUtils.isEmpty(App.getSessionToken())) {
                    logger.logDebug(MWLogSubType.Background, TAG, "normalSyncImpl(): Client logged out so client data file will not be refreshed.");

                } else {
                    logger.logDebug(MWLogSubType.Background, TAG, "normalSyncImpl(): Client was deleted so client data will not be saved to file.");
                }

            } else if (clientDataChanged.getBool() || activity) {
                // Client data is also saved after significant local activity, even with no server
                // change.
                success = DataLayerHelper.saveClientDataToFile(Task.getTask(Task.Name.SAVE_CLIENT_DATA), store, null);

            } else {
                logger.logDebug(MWLogSubType.Background, TAG, "normalSyncImpl(): No client data changes from server, so client data file did not need to be refreshed.");
            }
        }

        // The prefix goes at the front of the logger's buffer, which uploadTransactionLogSubtask
        // then sends.
        if (success) {
            logger.insert(0, "Succeeded - ");

        } else if (logger.indexOf("GetT is busy") > -1) {
            // A buffer containing "GetT is busy" is marked as a busy failure.
            logger.insert(0, "Failed - Busy ");
        } else {
            logger.insert(0, "Failed - ");
        }

        // The log is uploaded on every run, successful or not.
        boolean logSuccess = uploadTransactionLogSubtask(task, sessionToken);
        // A failed log upload becomes the error only when GetTransactions had none.
        if (!logSuccess && errorString == null) {
            errorString = "Error - NormalSync Failed";
        }

        // Null when GetTransactions and the log upload both worked.
        return errorString;
    }

    /**
     * Runs normalSyncImpl as a step of loadDataTask: null on success, error text on failure,
     * including any exception.
     */
    private String normalSyncSubtask(String session) {
        Task task = Task.getTask(Task.Name.NORMAL_SYNC);

        MWLogger logger = WebServiceUtil.getLogger();

        try {

            logger.logDebug(MWLogSubType.Background, TAG, "normalSyncSubtask(): start - Task = " + task.getName());

            String subTaskMessage = normalSyncImpl(task, session, Store.getStore());
            return subTaskMessage;

        } catch (Exception ex) {

            // Exceptions become error text so loadDataTask can test for null.
            String errorMsg = "Error performing task " + task.getName() + " from session " + session + " - " + ex.getMessage();

            logger.logException(TAG, "normalSyncSubtask(): " + errorMsg, ex);

            return errorMsg;

        }
    }

    /**
     * Applies the GetTransactions response to the in-memory data. The file is decoded to a cache
     * copy and split into delete, insert and update lists plus the server's newGetTime; deletes,
     * inserts and updates are then applied in that order, new objects are linked, each change is
     * sorted into practice or client data, and images and PDFs are fetched for new and changed
     * answers. Returns false when there is no current client, a step throws, or any error was
     * counted, and NewServerGetTime is then not stored. practiceChanged and clientChanged are only
     * ever set to true here.
     */
    private boolean loadTransactionsFromFile(String session, SharedPreferences preferences, BoolRef practiceChanged, BoolRef clientChanged) {

        Task task = Task.getTask(Task.Name.LOAD_TRANSACTIONS);

        MWLogger logger = WebServiceUtil.getLogger();

        File file = null;

        try {
            logger.logDebug(MWLogSubType.Background, TAG, "loadTransactionsFromFile(): start");

            // Client deletes and updates compare IDs with App.CurrentClient, so it must exist.
            if (App.CurrentClient == null)
                throw new MEHRException("CurrentClient is null");

            // Update the progress dialog
            ProgressHandler handler = new ProgressHandler(task.getProgressIntentAction(), 100);
            handler.updateProgressTitle(task.getProgressTitle());

            // Get the file for this task
            file = FileUtil.getFileForTask(task);

            // The decoded results go into a file of the same name in the cache directory
            File temp = new File(App.AppContext.getCacheDir(), file.getName());
            // The decoded copy uses the response file's name in the cache directory; an old copy
            // is deleted first.
            FileUtil.deleteTempFile(temp);

            // Decode and decompress the "<operation>Result" data into the temp file
            FileUtil.decodeAndDecompressResultData(file, temp, task.getServiceOperation() + "Result", handler, true);

            // Initialize the lists of TransactionEntry objects, which will be used
            // for the deletes, inserts, and updates
            List<TransactionEntry> inserts = new ArrayList<>();
            List<TransactionEntry> deletes = new ArrayList<>();
            List<TransactionEntry> updates = new ArrayList<>();

            // Filled by readTransactionsFile, and may hold null when the server sent none.
            StringRef newGetTime = new StringRef();

            int errors = 0;
            // Set by any step that changed data, so the page is reloaded after the save.
            BoolRef reloadNeeded = new BoolRef(false);

            // From here on, error messages and cleanup refer to the temp file
            file = temp;

            // Returns the number of kept entries; zero skips applying and linking but still stores
            // the new time below.
            int recordsSaved = readTransactionsFile(temp, task, handler, deletes, inserts, updates, newGetTime);
            // Zero also covers a response with an empty result array.
            if (recordsSaved > 0) {

                logger.logDebug(MWLogSubType.Background, TAG, "loadTransactionsFromFile(): Processing " + recordsSaved + " transactions : " + deletes.size() + " deletes, " + inserts.size() + " inserts, and " + updates.size() + " updates.");

                // Create new collections for tracking the answers and answer groups that result
                // from the inserts and updates.
                List<AnswerGroup> insertedAnswerGroups = new ArrayList<>();
                List<Answer> insertedAnswers = new ArrayList<>();
                List<Answer> updatedAnswers = new ArrayList<>();

                // Set by the updates when the client photo needs to be retrieved
                BoolRef photoChanged = new BoolRef(false);

                // Intialize collections to track new QuestionGroups and Questions, so that we can
                // go back and associate them with the new Answers.
                Map<Long, QuestionGroup> questionGroupMap = new HashMap<>();
                // Only questions and groups inserted here go into these maps, so only they are
                // linked below, and a parent question loaded earlier is not in the map.
                Map<Long, Question> questionMap = new HashMap<>();

                try {
                    // Process the transaction entries in order, first the deletes, then the inserts,
                    // and finally the updates.
                    errors += loadDeleteTransactions(deletes, handler, practiceChanged, clientChanged, reloadNeeded);
                    // Each loader returns the number of entries that threw, and those add to
                    // errors.
                    errors += loadInsertTransactions(inserts, handler, insertedAnswerGroups, insertedAnswers, questionGroupMap, questionMap, reloadNeeded);
                    errors += loadUpdateTransactions(updates, handler, updatedAnswers, insertedAnswers, photoChanged, reloadNeeded);

                    // Tie the new Questions, QuestionGroups, AnswerGroups and Answers to the
                    // objects that they reference.
                    handler.updateProgressTitle("Updating Question references");
                    // Links new questions and groups; updated ones are not linked again.
                    updateQuestionReferences(questionMap);

                    handler.updateProgressTitle("Updating QuestionGroup references");
                    updateQuestionGroupReferences(questionGroupMap);

                    handler.updateProgressTitle("Updating AnswerGroup references");
                    logger.logDebug(MWLogSubType.Background, TAG, "loadTransactionsFromFile(): Updating AnswerGroup references");
                    // Missing links are only logged; they do not add to errors.
                    int missingReferences = 0;
                    for (AnswerGroup answerGroup : insertedAnswerGroups) {
                        missingReferences += updateAnswerGroupReferences(answerGroup);
                    }

                    if (missingReferences > 0) {
                        logger.logWarning(TAG, "loadTransactionsFromFile(): Warning - There were " + missingReferences + " missing references for AnswerGroups for ClientID " + App.getClientUniqueID());
                    }

                    handler.updateProgressTitle("Updating Answer references");
                    logger.logDebug(MWLogSubType.Background, TAG, "loadTransactionsFromFile(): Updating Answer references");
                    missingReferences = 0;
                    for (Answer answer : insertedAnswers) {
                        missingReferences += updateAnswerReferences(answer);
                    }

                    if (missingReferences > 0) {
                        logger.logWarning(TAG, "loadTransactionsFromFile(): Warning - There were " + missingReferences + " missing references for Answers for ClientID " + App.getClientUniqueID());
                    }

                    /*
                     * Check whether the loaded data changed practice data or client data, and set
                     * practiceChanged or clientChanged accordingly. New Questions or QuestionGroups
                     * count as practice data; groups that are client level or named "Users" count
                     * as client data.
                     */
                    logger.logDebug(MWLogSubType.Background, TAG, "loadTransactionsFromFile(): Checking for changes to practice data and/or client data");

                    // Any new question or group counts as a practice change.
                    if ((questionMap.size() > 0) || (questionGroupMap.size() > 0)) {
                        practiceChanged.setBool(true);
                    }
                    // Answer groups in a client-level or "Users" group count as client data, all
                    // others as practice data; a group with no question group is an error.
                    for (AnswerGroup answerGroup : insertedAnswerGroups) {
                        if (answerGroup.questionGroupObj == null) {
                            logger.logError(TAG, "loadTransactionsFromFile(): Error - questionGroupObj is null for AnswerGroupID=" + answerGroup.uniqueID + ", QuestionGroupID=" + answerGroup.questionGroup);
                            errors++;
                        } else {
                            // Once both flags are set, the loop ends early.
                            if (Bool.isTrue(answerGroup.questionGroupObj.isClientLevel) || answerGroup.questionGroupObj.groupName.equals("Users"))
                                clientChanged.setBool(true);
                            else
                                practiceChanged.setBool(true);

                            // If both flags have now been set to true, no need to continue looping through the answerGroups array
                            if (practiceChanged.getBool() && clientChanged.getBool())
                                break;
                        }
                    }
                    // Answers are checked only while one of the flags is still false.
                    if (!practiceChanged.getBool() || !clientChanged.getBool()) {
                        for (Answer answer : insertedAnswers) {
                            if (answer.questionObj == null) {

                                String answerGroupDescription = "";
                                if ((answer.answerGroupObj != null) && (answer.answerGroupObj.questionGroupObj != null))
                                    answerGroupDescription = ", GroupName='" + answer.answerGroupObj.questionGroupObj.groupName + "'";

                                logger.logError(TAG, "loadTransactionsFromFile(): Error - questionObj is null for answer to be inserted - AnswerID=" + answer.uniqueID + ", QuestionID=" + answer.question + ", AnswerGroupID=" + answer.answerGroup + answerGroupDescription);
                                errors++;

                            } else if (answer.questionObj.questionGroupObj == null) {

                                String answerGroupDescription = "";
                                if ((answer.answerGroupObj != null) && (answer.answerGroupObj.questionGroupObj != null))
                                    answerGroupDescription = ", GroupName='" + answer.answerGroupObj.questionGroupObj.groupName + "'";

                                logger.logError(TAG, "loadTransactionsFromFile(): Error - questionObj.questionGroupObj is null for answer to be inserted - AnswerID=" + answer.uniqueID + ", QuestionGroupID=" + answer.questionObj.questionGroup + ", Question='" + answer.questionObj.questionName + "'" + answerGroupDescription);
                                errors++;

                            } else {
                                if (Bool.isTrue(answer.questionObj.questionGroupObj.isClientLevel) || answer.questionObj.questionGroupObj.groupName.equals("Users"))
                                    clientChanged.setBool(true);
                                else
                                    practiceChanged.setBool(true);

                                // If both flags have now been set to true, no need to continue looping through the answers array
                                if (practiceChanged.getBool() && clientChanged.getBool())
                                    break;
                            }
                        }
                    }
                    // Same classification for updated answers, again only while a flag is still
                    // false.
                    if (!practiceChanged.getBool() || !clientChanged.getBool()) {
                        for (Answer answer : updatedAnswers) {
                            if (answer.questionObj == null) {

                                String answerGroupDescription = "";
                                if ((answer.answerGroupObj != null) && (answer.answerGroupObj.questionGroupObj != null))
                                    answerGroupDescription = ", GroupName='" + answer.answerGroupObj.questionGroupObj.groupName + "'";

                                logger.logError(TAG, "loadTransactionsFromFile(): Error - questionObj is null for updated answer - AnswerID=" + answer.uniqueID + ", QuestionID=" + answer.question + ", AnswerGroupID=" + answer.answerGroup + answerGroupDescription);
                                errors++;

                            } else if (answer.questionObj.questionGroupObj == null) {

                                String answerGroupDescription = "";
                                if ((answer.answerGroupObj != null) && (answer.answerGroupObj.questionGroupObj != null))
                                    answerGroupDescription = ", GroupName='" + answer.answerGroupObj.questionGroupObj.groupName + "'";

                                logger.logError(TAG, "loadTransactionsFromFile(): Error - questionObj.questionGroupObj is null for updated answer - AnswerID=" + answer.uniqueID + ", QuestionGroupID=" + answer.questionObj.questionGroup + ", Question='" + answer.questionObj.questionName + "'" + answerGroupDescription);
                                errors++;

                            } else {
                                if (Bool.isTrue(answer.questionObj.questionGroupObj.isClientLevel) || answer.questionObj.questionGroupObj.groupName.equals("Users"))
                                    clientChanged.setBool(true);
                                else
                                    practiceChanged.setBool(true);

                                // If both flags have now been set to true, no need to continue looping through the answers array
                                if (practiceChanged.getBool() && clientChanged.getBool())
                                    break;
                            }
                        }
                    }

                    // Retrieve image and PDF files for the inserted answers
                    handler.updateProgressTitle("Retrieving new files");
                    logger.logDebug(MWLogSubType.Background, TAG, "loadTransactionsFromFile(): Retrieving new files");
                    // Fetches files for new answers, then for updated ones; download failures do
                    // not add to errors, while an answer with no question does.
                    for (Answer answer : insertedAnswers) {
                        if (answer.questionObj == null) {

                            String answerGroupDescription = "";
                            if ((answer.answerGroupObj != null) && (answer.answerGroupObj.questionGroupObj != null))
                                answerGroupDescription = ", GroupName='" + answer.answerGroupObj.questionGroupObj.groupName + "'";

                            logger.logError(TAG, "loadTransactionsFromFile(): Error - questionObj is null for answerToBeInserted - AnswerID=" + answer.uniqueID + ", QuestionID=" + answer.question + ", AnswerGroupID=" + answer.answerGroup + answerGroupDescription);
                            errors++;
                            continue;
                        }

                        if ((Bool.isTrue(answer.questionObj.hasPhoto)) || (answerHasThumbnailImage(answer)))
                            getImageFileForAnswer(answer, session, handler);

                        // The same blob conditions getFileForAnswer uses to skip PDFs are checked
                        // here first.
                        if ((!TextUtils.isEmpty(answer.getDataBlob())) && (!answer.getDataBlob().contains("GetEmailAttachment")))
                            getPDFForAnswer(answer, session, handler);
                    }
                    handler.updateProgressTitle("Retrieving updated files");
                    logger.logDebug(MWLogSubType.Background, TAG, "loadTransactionsFromFile(): Retrieving updated files");
                    for (Answer answer : updatedAnswers) {
                        if (answer.questionObj == null) {

                            String answerGroupDescription = "";
                            if ((answer.answerGroupObj != null) && (answer.answerGroupObj.questionGroupObj != null))
                                answerGroupDescription = ", GroupName='" + answer.answerGroupObj.questionGroupObj.groupName + "'";

                            logger.logError(TAG, "loadTransactionsFromFile(): Error - questionObj is null for updatedAnswer - AnswerID=" + answer.uniqueID + ", QuestionID=" + answer.question + ", AnswerGroupID=" + answer.answerGroup + answerGroupDescription);
                            errors++;
                            continue;
                        }

                        if ((Bool.isTrue(answer.questionObj.hasPhoto)) || (answerHasThumbnailImage(answer)))
                            getImageFileForAnswer(answer, session, handler);

                        if ((!TextUtils.isEmpty(answer.getDataBlob())) && (!answer.getDataBlob().contains("GetEmailAttachment")))
                            getPDFForAnswer(answer, session, handler);
                    }

                    // photoChanged is the flag loadUpdateTransactions passes on as
                    // updatedClientData; performUpdateTransaction sets it from the current
                    // client's updateFromJSONString result.
                    if (photoChanged.getBool())
                        getClientPhotoFile(session, handler);

                    // Returning here skips storing newGetTime and deleting the cache copy, so the
                    // next sync asks the server again from the same stored time.
                    if (errors > 0) {
                        logger.logDebug(MWLogSubType.Background, TAG, "loadTransactionsFromFile(): errors = " + errors);
                        return false;
                    }

                } catch (Exception ex) {
                    // An exception in this block also returns false before newGetTime is stored.
                    logger.logException(TAG, "loadTransactionsFromFile(): Error processing transactions : " + ex.getMessage(), ex);
                    return false;
                }

            }

            // Store the newGetTime value if we've processed all of the transaction objects
            if (ManagedObjectContext.getTransactionObjectsCount() == 0) {
                // Stored only when no local transactions are pending; in normalSyncImpl those are
                // uploaded after this, and that upload's response supplies the time instead. A
                // null or empty time leaves the old value.
                if (!TextUtils.isEmpty(newGetTime.getString())) {
                    preferences.edit().putString("NewServerGetTime", newGetTime.getString()).commit();
                    logger.logDebug(MWLogSubType.Background, TAG, "loadTransactionsFromFile(): Stored NewServerGetTime " + newGetTime.getString());
                }
            }

            // An action already planned, such as LOGOUT after a client delete, is not replaced by
            // RELOAD_PAGE.
            if ((App.ActionAfterSave == App.AfterSaveAction.NOTHING) && (reloadNeeded.getBool()))
                App.ActionAfterSave = App.AfterSaveAction.RELOAD_PAGE;

            // The transaction entries were loaded, so the temp file is no longer needed
            FileUtil.deleteTempFile(file);

            return true;

        } catch (Exception ex) {

            // file is the cache copy once decoding has finished, and the original response file
            // before that.
            String errorMsg = "loadTransactionsFromFile(): Error loading data from " + task.getName() + " file '" + (file == null ? "null" : file.getName()) + "' - " + ex.getMessage();

            logger.logException(TAG, errorMsg, ex);

            return false;
        }
    }

    /**
     * Reads the top-level properties of the decoded response until both "<operation>Result" and
     * "newGetTime" have been seen, in either order, skipping others. If either is missing,
     * nextName fails at the end of the object and the exception reaches loadTransactionsFromFile.
     * Returns the number of entries kept from the result array.
     */
    private int readTransactionsFile(File file, Task task, ProgressHandler handler, List<TransactionEntry> deletes, List<TransactionEntry> inserts, List<TransactionEntry> updates, StringRef newGetTime) throws IOException {

        MWLogger logger = WebServiceUtil.getLogger();

        JsonReader reader = null;

        try {
            logger.logDebug(MWLogSubType.Background, TAG, "readTransactionsFile(): Loading data from " + file.getName() + " file, length = " + file.length() + " bytes, path = " + file.getPath());

            // Initialize variables for tracking which portion of the file is being accessed
            boolean pending = true;
            boolean pendingCallbacks = true;
            // Only decides whether a missing newGetTime is worth a warning; with local
            // transactions pending, the upload supplies the time.
            boolean hasLocalTransactions = (ManagedObjectContext.getTransactionObjectsCount() > 0);

            // Initialize other variables
            int totalCount = 0;

            // Initialize JsonReader with the temporary file
            reader = new JsonReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            // The decoded file holds one JSON object at its top level.
            reader.beginObject();

            // Read properties until both the results and newGetTime have been seen
            while (pending || pendingCallbacks) {
                String propertyName = reader.nextName();
                // The result property name is the operation name plus "Result".
                if (propertyName.equals(task.getServiceOperation() + "Result")) {

                    totalCount = readResultsFromTransactionFile(reader, file, propertyName, handler, deletes, inserts, updates, logger);

                    // Set flag only after you have loaded the results
                    pending = false;

                } else if (propertyName.equals("newGetTime")) {

                    // A JSON null is skipped and recorded as a null time.
                    if (reader.peek() == JsonToken.NULL) {
                        reader.skipValue();
                        newGetTime.setString(null);
                    } else {
                        newGetTime.setString(reader.nextString());
                    }

                    // Display logging data
                    if (newGetTime.getString() != null)
                        logger.logDebug(MWLogSubType.Background, TAG, "readTransactionsFile(): " + task.getServiceOperation() + " returned newGetTime = " + newGetTime);
                    else if (!hasLocalTransactions)
                        logger.logWarning(TAG, "readTransactionsFile(): Warning - newGetTime missing from " + task.getServiceOperation() + " results");

                    // Set flag on the newGetTime variable
                    pendingCallbacks = false;

                } else {

                    // Skip properties that aren't used
                    logger.logDebug(MWLogSubType.Background, TAG, "readTransactionsFile(): Skipping over property '" + propertyName + "'.");

                    // Other properties are skipped whole, nested values included.
                    reader.skipValue();
                }
            }

            // The count excludes skipped entries.
            return totalCount;

        } finally {

            try {
                // Close errors are logged, not thrown.
                if (reader != null)
                    reader.close();
            } catch (Exception ex) {
                logger.logException(TAG, "readTransactionsFile(): Error closing JsonReader - " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Reads the result array and sorts each entry by action into the three lists. Only object
     * names "3", "2", "1", "7" and "8" with a delete, insert or update action are kept; the rest
     * are counted as skipped. Returns the kept count. Example: entries valid, unknown name, valid
     * give 2 kept and 1 skipped, and the reader gets the numbers 1, 2, 2.
     */
    private int readResultsFromTransactionFile(JsonReader jsonReader, File taskFile, String messageTag, ProgressHandler progressHandler,
                                               List<TransactionEntry> deleteTransactions, List<TransactionEntry> insertTransactions, List<TransactionEntry> updateTransactions,
                                               MWLogger logger) throws IOException {
        logger.logDebug(MWLogSubType.Background, TAG, "readResultsFromTransactionFile(): Reading transactions");
        progressHandler.Checkpoint = SystemClock.uptimeMillis();
        int success = 0;
        int skipped = 0;
        String nextItem;
        if (jsonReader.peek() != JsonToken.BEGIN_ARRAY) {
            throw new MEHRException(messageTag + " property contains no data in file " + taskFile.getName());
        }
        jsonReader.beginArray();
        while (jsonReader.hasNext()) {
            // Raised before reading and lowered again for a skipped entry, so it holds the kept
            // count.
            success += 1;
            // The running kept count, including this entry, is the number given to the reader.
            TransactionEntry nextTE = JSONUtil.readTransactionEntry(jsonReader, success);
            if (nextTE.objectName.equals("3")
                    || nextTE.objectName.equals("2")
                    || nextTE.objectName.equals("1")
                    || nextTE.objectName.equals("7")
                    || nextTE.objectName.equals("8")) {
                // Action types are compared with the IDs of MWActionType values.
                if (nextTE.actionType == MWActionType.MWActionTypeDelete.getId()) {
                    deleteTransactions.add(nextTE);
                }
                else if (nextTE.actionType == MWActionType.MWActionTypeInsert.getId()) {
                    insertTransactions.add(nextTE);
                }
                else if (nextTE.actionType == MWActionType.MWActionTypeUpdate.getId()) {
                    updateTransactions.add(nextTE);
                }
                else {
                    // An entry with an unknown action falls through to the progress update below,
                    // unlike one with an unknown name, which continues.
                    success -= 1;
                    skipped += 1;
                    logger.logDebug(MWLogSubType.Background, TAG, "readResultsFromTransactionFile():   Ignored entry " + nextTE.uniqueID
                            + " with actionType " + nextTE.actionType + ", objectName " + nextTE.objectName + ", details: " + nextTE.details);
                }
            }
            else {
                success -= 1;
                skipped += 1;
                logger.logDebug(MWLogSubType.Background, TAG, "readResultsFromTransactionFile():   Ignored entry " + nextTE.uniqueID
                        + " with objectName " + nextTE.objectName + ", actionType " + nextTE.actionType + ", details: " + nextTE.details);
                // Skipped before the progress update.
                continue;
            }
            if (SystemClock.uptimeMillis() >= progressHandler.Checkpoint) {
                progressHandler.Checkpoint = SystemClock.uptimeMillis() + 700L;
                progressHandler.updateProgressLoadedOrIgnored(success, skipped);
            }
        }
        jsonReader.endArray();
        nextItem = skipped > 0 ? ", of which " + skipped + " were ignored" : "";
        // Total downloaded is the kept plus the skipped count.
        logger.logDebug(MWLogSubType.Background, TAG, "readResultsFromTransactionFile(): " + (success + skipped) + " transactions downloaded" + nextItem);
        return success;
    }

    /**
     * Applies delete entries in sorted order. An object with a pending local delete is skipped, an
     * object not found counts as skipped, and an entry that throws is logged and counted in the
     * returned number, which the caller adds to its errors. reloadNeeded is set when at least one
     * delete worked.
     */
    private int loadDeleteTransactions(List<TransactionEntry> transactionList, ProgressHandler progressHandler,
                                       BoolRef deletedPracticeData, BoolRef deletedClientData, BoolRef reloadNeeded) {
        MWLogger logger = WebServiceUtil.getLogger();
        TransactionEntry currentTE;
        boolean resultOK;
        int success = 0;
        int skipped = 0;
        int considered = 0;
        progressHandler.updateProgressTitle(getString(R.string.task_load_transactions_progress_deletes));
        // The progress maximum is the number of delete entries.
        progressHandler.ProgressMax = transactionList.size();
        progressHandler.updateProgressDeleteTransactions(considered, skipped);
        // Sorted by the entries' natural order before being applied.
        Collections.sort(transactionList);
        Iterator<TransactionEntry> iterator = transactionList.iterator();
        while (iterator.hasNext()) {
            currentTE = iterator.next();
            try {
                // A delete for this object is already pending locally, so the server's delete is
                // not applied again.
                if (alreadyDeletedInUploadBatch(currentTE.uniqueID)) {
                    logger.logDebug(MWLogSubType.Background, TAG, "loadDeleteTransactions(): cannot delete : " + currentTE.uniqueID + " is already deleted - " + currentTE.details);
                    skipped = skipped + 1;
                    continue;
                }
                else {
                    resultOK = performDeleteTransaction(currentTE, deletedPracticeData, deletedClientData);
                    if (resultOK) {
                        success = success + 1;
                    }
                    else {
                        logger.logDebug(MWLogSubType.Background, TAG, "loadDeleteTransactions(): obj not found del : " + currentTE.objectName + ", " + currentTE.uniqueID);
                        skipped = skipped + 1;
                    }
                }
                if (SystemClock.uptimeMillis() >= progressHandler.Checkpoint) {
                    progressHandler.updateProgressDeleteTransactions(success, skipped);
                    progressHandler.Checkpoint = SystemClock.uptimeMillis() + 700L;
                }
            } catch (Exception ex) {
                // Only entries that threw add to the returned count.
                considered = considered + 1;
                logger.logException(TAG, "loadDeleteTransactions(): Error processing delete for entry " + currentTE.uniqueID + " : " + ex.getMessage(), ex, true);
                continue;
            }
        }
        // A single working delete is enough to ask for a page reload.
        if (success > 0) {
            reloadNeeded.setBool(true);
        }
        logger.logDebug(MWLogSubType.Background, TAG, "loadDeleteTransactions(): Performed " + success + " Delete transactions, skipped " + skipped
                + ", deletedPracticeData = " + deletedPracticeData + ", deletedClientData = " + deletedClientData + ", reloadNeeded = " + reloadNeeded);
        return considered;
    }

    /**
     * True when ManagedObjectContext holds a delete transaction for this object ID.
     */
    private boolean alreadyDeletedInUploadBatch(long objectID) {
        return ManagedObjectContext.hasDeleteTransactionObject(objectID);
    }

    /**
     * Deletes the object named by the entry and marks whether client or practice data changed.
     * Answer groups and answers in client-level or "Users" groups are client data; questions and
     * groups are practice data. An answer also loses its local image and PDF files. A client is
     * deleted only when it is the current one, with a logout queued for after the save. Returns
     * false when the object is missing or lacks the links needed to classify it; object names
     * other than these five return true.
     */
    private boolean performDeleteTransaction(TransactionEntry deleteEntry, BoolRef deletedPracticeData, BoolRef deletedClientData) {
        MWLogger logger = WebServiceUtil.getLogger();
        AnswerGroup answerGroup;
        boolean resultOK = true;
        if (deleteEntry.objectName.equals("2")) {
            answerGroup = QuestionUtility.getAnswerGroupByID(deleteEntry.uniqueID);
            if (answerGroup != null) {
                // A group that cannot be classified is not deleted.
                if (answerGroup.questionGroupObj == null) {
                    logger.logError(TAG, "performDeleteTransaction(): Error - answerGroup.questionGroupObj is NULL for AnswerGroupID=" + answerGroup.uniqueID);
                    resultOK = false;
                }
                else {
                    if (Bool.isTrue(answerGroup.questionGroupObj.isClientLevel) || answerGroup.questionGroupObj.groupName.equals("Users")) {
                        deletedClientData.setBool(true);
                    }
                    else {
                        deletedPracticeData.setBool(true);
                    }
                    ManagedObjectContext.deleteAnswerGroup(answerGroup, true);
                }
            }
            else {
                resultOK = false;
            }
        }
        else if (deleteEntry.objectName.equals("1")) {
            Answer answer = QuestionUtility.getAnswerByID(deleteEntry.uniqueID);
            if (answer != null) {
                if (answer.questionObj == null) {
                    logger.logError(TAG, "performDeleteTransaction(): Error - answer.questionObj is NULL for AnswerID=" + answer.uniqueID);
                    resultOK = false;
                }
                else {
                    if (answer.questionObj.questionGroupObj == null) {
                        logger.logError(TAG, "performDeleteTransaction(): Error - answer.questionObj.questionGroupObj is NULL for AnswerID=" + answer.uniqueID
                                + ", QuestionName='" + answer.questionObj.questionName + "'");
                        resultOK = false;
                    }
                    else {
                        if (Bool.isTrue(answer.questionObj.questionGroupObj.isClientLevel) || answer.questionObj.questionGroupObj.groupName.equals("Users")) {
                            deletedClientData.setBool(true);
                        }
                        else {
                            deletedPracticeData.setBool(true);
                        }
                        // The files are deleted before the answer itself.
                        deleteImageFileForAnswer(answer);
                        deletePDFFileForAnswer(answer);
                        ManagedObjectContext.deleteAnswer(answer, true);
                    }
                }
            }
            else {
                resultOK = false;
            }
        }
        else if (deleteEntry.objectName.equals("3")) {
            // A delete for any other client is not applied and returns false.
            if (deleteEntry.uniqueID == App.CurrentClient.uniqueID) {
                deletedClientData.setBool(true);
                // Delete the client data now; the logout happens after the save
                ManagedObjectContext.deleteClient();
                // Pending changed objects are cleared along with the client.
                ManagedObjectContext.clearChangedObjects();
                App.ActionAfterSave = App.AfterSaveAction.LOGOUT;
            }
            else {
                resultOK = false;
            }
        }
        else if (deleteEntry.objectName.equals("8")) {
            // Deleting a question or question group always counts as a practice change.
            Question question = QuestionUtility.getQuestionByID(deleteEntry.uniqueID);
            if (question != null) {
                deletedPracticeData.setBool(true);
                ManagedObjectContext.deleteQuestion(question);
            }
            else {
                resultOK = false;
            }
        }
        else if (deleteEntry.objectName.equals("7")) {
            QuestionGroup questionGroup = QuestionUtility.getQuestionGroupByID(deleteEntry.uniqueID);
            if (questionGroup != null) {
                deletedPracticeData.setBool(true);
                ManagedObjectContext.deleteQuestionGroup(questionGroup);
            }
            else {
                resultOK = false;
            }
        }
        return resultOK;
    }

    /**
     * Deletes the local image file only when the answer has an image URL, using the file name from
     * the normalised URL.
     */
    private void deleteImageFileForAnswer(Answer answer) {
        String imageURLString = QuestionUtility.getImageURLForAnswer(answer);
        String imageFilename;
        if (URLHelper.containsURL(imageURLString)) {
            imageFilename = URLHelper.getFilenameFromURL(URLHelper.fixImageURL(imageURLString));
            FileUtil.deleteFileIfExists(imageFilename);
        }
    }

    /**
     * Deletes the local PDF file named by the answer's data blob URL, when there is a blob.
     */
    private void deletePDFFileForAnswer(Answer answer) {
        if (!TextUtils.isEmpty(answer.getDataBlob())) {
            FileUtil.deleteFileIfExists(URLHelper.getFilenameFromURL(URLHelper.fixPDFURLString(answer.getDataBlob())));
        }
    }

    /**
     * Applies insert entries in sorted order through parseTransactionEntry, which adds new
     * question groups and answer groups to the App collections and collects questions, groups,
     * answer groups and answers in the caller's collections for linking. Entries that throw are
     * logged and counted in the returned number.
     */
    private int loadInsertTransactions(List<TransactionEntry> transactionList, ProgressHandler progressHandler,
                                       List<AnswerGroup> parsedAnswerGroups, List<Answer> parsedAnswers,
                                       Map<Long, QuestionGroup> parsedQGsByQuestionGroupID, Map<Long, Question> parsedQsByQuestionID,
                                       BoolRef reloadNeeded) {
        MWLogger logger = WebServiceUtil.getLogger();
        BoolRef objectAlreadyExisted = new BoolRef(false);
        TransactionEntry currentTE;
        boolean resultOK;
        int success = 0;
        int skipped = 0;
        int already = 0;
        int considered = 0;
        progressHandler.updateProgressTitle(getString(R.string.task_load_transactions_progress_inserts));
        // The progress maximum is the number of insert entries.
        progressHandler.ProgressMax = transactionList.size();
        progressHandler.updateProgressInsertTransactions(considered, skipped, already);
        // Sorted with the entries' natural order, as the delete and update lists are.
        Collections.sort(transactionList);
        Iterator<TransactionEntry> iterator = transactionList.iterator();
        while (iterator.hasNext()) {
            currentTE = iterator.next();
            try {
                resultOK = performInsertTransaction(currentTE, parsedAnswerGroups, parsedAnswers, parsedQGsByQuestionGroupID, parsedQsByQuestionID, objectAlreadyExisted);
                if (resultOK) {
                    success = success + 1;
                }
                else {
                    skipped = skipped + 1;
                }
                if (objectAlreadyExisted.getBool()) {
                    already = already + 1;
                }
                if (SystemClock.uptimeMillis() >= progressHandler.Checkpoint) {
                    progressHandler.updateProgressInsertTransactions(success, skipped, already);
                    progressHandler.Checkpoint = SystemClock.uptimeMillis() + 700L;
                }
            } catch (Exception ex) {
                // Only exceptions are counted here.
                considered = considered + 1;
                logger.logException(TAG, "loadInsertTransactions(): Error processing insert for entry " + currentTE.uniqueID + " : " + ex.getMessage(), ex, true);
                continue;
            }
        }
        if (success > 0) {
            reloadNeeded.setBool(true);
        }
        logger.logDebug(MWLogSubType.Background, TAG, "loadInsertTransactions(): Performed " + success + " Insert transactions, skipped " + skipped
                + " of which " + already + " objects already existed.  reloadNeeded = " + reloadNeeded);
        return considered;
    }

    /**
     * Passes null for the client list, so insert entries for clients ("3") are not taken.
     */
    private boolean performInsertTransaction(TransactionEntry insertEntry, List<AnswerGroup> parsedAnswerGroups, List<Answer> parsedAnswers,
                                             Map<Long, QuestionGroup> parsedQGsByQuestionGroupID, Map<Long, Question> parsedQsByQuestionID,
                                             BoolRef objectAlreadyExisted) {
        return parseTransactionEntry(insertEntry, parsedQGsByQuestionGroupID, parsedQsByQuestionID, parsedAnswerGroups, parsedAnswers, null, objectAlreadyExisted);
    }

    /**
     * Applies update entries in sorted order. Objects with a pending local delete are skipped,
     * objects not found count as skipped, and entries that throw are logged and counted in the
     * returned number. reloadNeeded is set when at least one update worked.
     */
    private int loadUpdateTransactions(List<TransactionEntry> transactionList, ProgressHandler progressHandler,
                                       List<Answer> updatedAnswers, List<Answer> cachedAnswers, BoolRef updatedClientData, BoolRef reloadNeeded) {
        MWLogger logger = WebServiceUtil.getLogger();
        TransactionEntry currentTE;
        boolean resultOK;
        int success = 0;
        int skipped = 0;
        int considered = 0;
        progressHandler.updateProgressTitle(getString(R.string.task_load_transactions_progress_updates));
        progressHandler.ProgressMax = transactionList.size();
        progressHandler.updateProgressUpdateTransactions(considered, skipped);
        Collections.sort(transactionList);
        Iterator<TransactionEntry> iterator = transactionList.iterator();
        while (iterator.hasNext()) {
            currentTE = iterator.next();
            try {
                // Same pending-delete rule as for deletes.
                if (alreadyDeletedInUploadBatch(currentTE.uniqueID)) {
                    logger.logDebug(MWLogSubType.Background, TAG, "loadUpdateTransactions(): cannot update : " + currentTE.uniqueID + " is already deleted - " + currentTE.details);
                    skipped = skipped + 1;
                    continue;
                }
                // Runs after the inserts, so cachedAnswers holds the answers inserted in this
                // batch.
                resultOK = performUpdateTransaction(currentTE, updatedAnswers, cachedAnswers, updatedClientData);
                if (resultOK) {
                    success = success + 1;
                }
                else {
                    logger.logDebug(MWLogSubType.Background, TAG, "loadUpdateTransactions(): obj not found upd : " + currentTE.objectName + ", " + currentTE.uniqueID);
                    skipped = skipped + 1;
                }
                if (SystemClock.uptimeMillis() >= progressHandler.Checkpoint) {
                    progressHandler.updateProgressUpdateTransactions(success, skipped);
                    progressHandler.Checkpoint = SystemClock.uptimeMillis() + 700L;
                }
            } catch (Exception ex) {
                considered = considered + 1;
                logger.logException(TAG, "loadUpdateTransactions(): Error processing update for entry " + currentTE.uniqueID + " : " + ex.getMessage(), ex, true);
                continue;
            }
        }
        if (success > 0) {
            reloadNeeded.setBool(true);
        }
        logger.logDebug(MWLogSubType.Background, TAG, "loadUpdateTransactions(): Performed " + success + " Update transactions, skipped " + skipped
                + ", reloadNeeded = " + reloadNeeded);
        return considered;
    }

    /**
     * Updates an existing object in place from the entry's JSON data. Answers are looked up first
     * in cachedAnswers, the answers inserted in this batch and not yet linked to groups, then
     * through QuestionUtility. Changed answers are added to updatedAnswers for change
     * classification and file fetching. A client update applies only to the current client.
     * Returns false when the object is not found.
     */
    private boolean performUpdateTransaction(TransactionEntry updateEntry, List<Answer> updatedAnswers, List<Answer> cachedAnswers, BoolRef updatedClientData) throws JSONException {
        MWLogger logger = WebServiceUtil.getLogger();
        AnswerGroup answerGroup;
        boolean resultOK = true;
        if (updateEntry.objectName.equals("1")) {
            Answer answer = QuestionUtility.getAnswerFromListByID(cachedAnswers, updateEntry.uniqueID);
            if (answer == null) {
                answer = QuestionUtility.getAnswerByID(updateEntry.uniqueID);
            }
            if (answer != null) {
                // The answer is added to updatedAnswers each time it is updated.
                answer.updateFromJSONString(updateEntry.data);
                updatedAnswers.add(answer);
            }
            else {
                resultOK = false;
            }
        }
        else if (updateEntry.objectName.equals("2")) {
            answerGroup = QuestionUtility.getAnswerGroupByID(updateEntry.uniqueID);
            if (answerGroup != null) {
                answerGroup.updateFromJSONString(updateEntry.data);
            }
            else {
                resultOK = false;
            }
        }
        else if (updateEntry.objectName.equals("3")) {
            // Update entries for another client are skipped and return false.
            if (updateEntry.uniqueID == App.CurrentClient.uniqueID) {
                // updatedClientData takes updateFromJSONString's result, so a later client update
                // in the same batch can set it back to false.
                updatedClientData.setBool(App.CurrentClient.updateFromJSONString(updateEntry.data));
            }
            else {
                logger.logDebug(MWLogSubType.Background, TAG, "performUpdateTransaction(): Client update transaction is for different client (" + updateEntry.uniqueID
                        + ") - Current ClientID = " + App.CurrentClient.uniqueID);
                resultOK = false;
            }
        }
        else if (updateEntry.objectName.equals("8")) {
            Question question = QuestionUtility.getQuestionByID(updateEntry.uniqueID);
            if (question != null) {
                question.updateFromJSONString(updateEntry.data);
            }
            else {
                resultOK = false;
            }
        }
        else if (updateEntry.objectName.equals("7")) {
            QuestionGroup questionGroup = QuestionUtility.getQuestionGroupByID(updateEntry.uniqueID);
            if (questionGroup != null) {
                questionGroup.updateFromJSONString(updateEntry.data);
            }
            else {
                resultOK = false;
            }
        }
        return resultOK;
    }

    /**
     * Sets the lastSyncDate answer of the "Practice" group to now, getting or creating the answer
     * first; a missing question or answer is only logged.
     */
    private void updateLastSyncDate() {
        Question lastSyncDateQ = QuestionUtility.getQuestionByName("lastSyncDate", "Practice");
        if (lastSyncDateQ != null) {
            Answer lastSyncDateA = QuestionUtility.getOrCreateAnswerForQuestion(lastSyncDateQ, null);
            if (lastSyncDateA != null) {
                lastSyncDateA.setDateTime(new Date());
            }
            else { LogUtil.logError(TAG, "updateLastSyncDate(): Error - failed to get or create lastSyncDate Answer"); }
        }
        else { LogUtil.logError(TAG, "updateLastSyncDate(): Error - could not locate lastSyncDate Question for group Practice"); }
    }

    /**
     * Returns true when loadPendingDataFromFile finished and false after logging any exception.
     */
    private boolean loadPendingDataFromFileSubtask(ProgressHandler progressHandler) {
        boolean result = false;
        MWLogger logger = WebServiceUtil.getLogger();
        try {
            logger.logDebug(MWLogSubType.Background, TAG, "loadPendingDataFromFileSubtask(): start");
            loadPendingDataFromFile(progressHandler);
            result = true;
        } catch (Exception ex) {
            logger.logException(TAG, "loadPendingDataFromFileSubtask(): Error loading pending data from file - " + ex.getMessage(), ex);
        }
        return result;
    }

    /**
     * Reads pending transactions, MLogs and files to upload from the standard pending file, adds
     * the transactions and files to ManagedObjectContext and hands the MLogs to LogUtil. The file
     * is deleted afterwards, also when it was empty.
     */
    private void loadPendingDataFromFile(ProgressHandler progressHandler) throws JSONException, IOException {
        progressHandler.incrementProgressValueBy(5);
        MWLogger logger = WebServiceUtil.getLogger();
        File pendingDataFile = FileUtil.getStandardPendingDataFile();
        // An empty file is treated like a missing one and only deleted.
        if (pendingDataFile.exists() && pendingDataFile.length() > 0) {
            String content = FileUtil.getStringFromFile(pendingDataFile);
            JSONObject fileData = new JSONObject(content);
            // "transactions" and "FilesToBeUploaded" are required, as getJSONArray throws without
            // them; "MLogs" may be missing.
            JSONArray jsonTransactions = fileData.getJSONArray("transactions");
            for (int i = 0; i < jsonTransactions.length(); i++) {
                JSONObject nextEntry = jsonTransactions.getJSONObject(i);
                TransactionEntry nextTE = new TransactionEntry(nextEntry);
                ManagedObjectContext.addTransactionObject(nextTE);
            }
            // addMLogsFromJSON receives null when "MLogs" is missing.
            LogUtil.addMLogsFromJSON(fileData.optJSONArray("MLogs"));
            JSONArray jsonFiles = fileData.getJSONArray("FilesToBeUploaded");
            for (int i = 0; i < jsonFiles.length(); i++) {
                JSONObject nextEntry = jsonFiles.getJSONObject(i);
                FileToUpload nextFTU = new FileToUpload(nextEntry);
                ManagedObjectContext.addFileToBeUploaded(nextFTU);
            }
        }
        else {
            logger.logDebug(MWLogSubType.Background, TAG, "loadPendingDataFromFile(): nothing to load");
        }
        // Reached only when reading worked, so a file that fails to parse stays on disk.
        if (pendingDataFile.exists()) {
            FileUtil.deleteFile(pendingDataFile);
        }
    }

    /**
     * Flattens a PDF for the ID passed as questionID, which comes from the intent's unique ID. The
     * cancel check runs before any work, no session renewal is done, and any exception marks the
     * task failed.
     */
    private void flattenPDF(Task task, String sessionID, long questionID) {
        SharedPreferences sp = null;
        try {
            LogUtil.logInformation(MWLogSubType.Background, TAG, "flattenPDF(): start - Task = " + task.getName());
            if (shouldCancelTask(task, sessionID, App.getSessionToken(), "flattenPDF()")) { return; }
            sp = Store.getStore();
            // The work is done by PDFUtil for the given ID.
            PDFUtil.flattenPDFViaRewrite(questionID);
            taskSucceeded(task, sp, sessionID);
        } catch (Exception ex) {
            String errorMessage = "Error performing task " + task.getName() + " from session " + sessionID + " - " + ex.getMessage();
            LogUtil.logException(TAG, "flattenPDF(): " + errorMessage, ex);
            taskFailed(task, sp, sessionID, errorMessage);
        }
    }

    /**
     * Upload pending files, transactions, MLogs and, optionally, the transaction log.
     *
     * @param task
     * @param sessionToken
     * @param uploadTransactionLog
     */
    private void uploadToServer(Task task, String sessionToken, boolean uploadTransactionLog) {
        // Uploads pending files, then pending transactions; only when the transactions went up are
        // they cleared, MLogs sent, the logger buffer prefixed and, if asked, the transaction log
        // uploaded. A failed transaction upload only adds the "Failed - No Mlogs - " prefix.
        // Nothing is returned, so the caller reports success unless something throws.
        MWLogger logger = WebServiceUtil.getLogger();
        logger.logDebug(MWLogSubType.Background, TAG, "uploadToServer()");
        // A stale session ends the upload before anything is sent.
        if (shouldCancelTask(task, sessionToken, App.getSessionToken(), "uploadToServer()")) {
            return;
        }

        // Files go up before the transactions.
        uploadFilesToServer();

        // Counted before the upload; the same IntRef goes to the request and to
        // clearTransactionObjects.
        IntRef transactionCount = new IntRef(ManagedObjectContext.getTransactionObjectsCount());
        // saveNewServerGetTime is false here, so the stored NewServerGetTime is left alone.
        if (performSubTask(Task.getTask(Task.Name.UPLOAD_TRANSACTIONS), task, sessionToken, transactionCount, false)) {
            logger.logDebug(MWLogSubType.Background, TAG, "uploadToServer(): clearTransactionObjects(" + transactionCount + ")");
            ManagedObjectContext.clearTransactionObjects(transactionCount);

            // prefix the log with the overall result
            IntRef mLogsCount = new IntRef(LogUtil.getMLogsCount());
            if (mLogsCount.getInt() > 0) {
                if (uploadMLogsSubtask(task, sessionToken, mLogsCount)) {
                    logger.insert(0, "Succeeded - ");
                } else {
                    logger.insert(0, "Failed - ");
                }
            } else {
                logger.insert(0, "Succeeded - No Mlogs - ");
            }

            // Only after a successful transaction upload.
            if (uploadTransactionLog) {
                uploadTransactionLogSubtask(task, sessionToken);
            }
        } else {
            logger.insert(0, "Failed - No Mlogs - ");
        }
    }

    /**
     * Send the request body of a subtask to its web service operation.
     *
     * @param subTask
     * @param parentTask
     * @param sessionToken
     * @param count
     * @param saveNewServerGetTime store the "newGetTime" of the response, if any
     * @return true if the server accepted the request
     */
    private boolean performSubTask(Task subTask, Task parentTask, String sessionToken, IntRef count, boolean saveNewServerGetTime) {
        // POSTs the subtask's request body, built from count, through WebServiceUtil's retrying
        // call. An empty response or one starting with "Error :" throws, and any exception returns
        // false. With saveNewServerGetTime the response is parsed as JSON and its "newGetTime"
        // stored with commit; e.g. {"newGetTime":"X"} stores X, and a missing value is only
        // logged.
        MWLogger logger = WebServiceUtil.getLogger();
        try {
            logger.logDebug(MWLogSubType.Background, TAG, "performSubTask(): subTask=" + subTask.getName());
            // The progress maximum is the number of objects to send.
            ProgressHandler progressHandler = new ProgressHandler(subTask.getProgressIntentAction(), count.getInt());
            progressHandler.updateProgress(0, "", "");
            progressHandler.updateProgressTitle(subTask.getProgressTitle());

            // The request body is built from the subtask, the token and the count.
            JSONObject requestBody = WebServiceUtil.buildRequestBodyForTask(subTask, sessionToken, count);
            String response = WebServiceUtil.callWebServiceViaPOSTWithRetries(subTask.getServiceOperation(), requestBody,
                    WebServiceUtil.getLogger());
            if (TextUtils.isEmpty(response)) {
                throw new MEHRException("empty response from " + subTask.getServiceOperation());
            }
            // Text starting with "Error :" is treated as an error reply.
            if (response.startsWith("Error :")) {
                throw new MEHRException("error response from " + subTask.getServiceOperation() + " - " + response);
            }

            if (saveNewServerGetTime) {
                // A response that is not JSON makes this throw, which returns false.
                String newServerGetTime = new JSONObject(response).optString("newGetTime");
                if (!TextUtils.isEmpty(newServerGetTime)) {
                    Store.getStore().edit().putString("NewServerGetTime", newServerGetTime).commit();
                    logger.logDebug(MWLogSubType.Background, TAG,
                            "performSubTask(): New server get time received from " + subTask.getServiceOperation() + " "
                            + newServerGetTime);
                } else {
                    logger.logDebug(MWLogSubType.Background, TAG,
                            "performSubTask(): New server get time missing from " + subTask.getServiceOperation()
                            + " response.");
                }
            }
            return true;
        } catch (Exception err) {
            logger.logException(TAG,
                    "performSubTask(): Error performing subTask " + subTask.getName() + " for parent task "
                    + parentTask.getName() + " - " + err.getMessage(), err);
            return false;
        }
    }

    /**
     * Uploads the logger's buffer as the transaction log, with a progress maximum of 5; returns
     * false after logging any exception.
     */
    private boolean uploadTransactionLogSubtask(Task task, String sessionToken) {
        Task logTask = Task.getTask(Task.Name.UPLOAD_TRANSACTION_LOG);
        MWLogger logger = WebServiceUtil.getLogger();
        try {
            ProgressHandler progressHandler = new ProgressHandler(logTask.getProgressIntentAction(), 5);
            progressHandler.updateProgress(0, "", "");
            progressHandler.updateProgressTitle(logTask.getProgressTitle());
            WebServiceUtil.uploadLog(sessionToken, logger, progressHandler);
            return true;
        } catch (Exception err) {
            logger.logException(TAG,
                    "uploadTransactionLogSubtask(): Error performing subTask " + logTask.getName() + " for parent task "
                    + task.getName() + " - " + err.getMessage(), err);
            return false;
        }
    }

    /**
     * Run the upload task: renew the session if needed, then upload everything to the server.
     *
     * @param task
     * @param sessionToken
     */
    private void uploadDataTask(Task task, String sessionToken) {
        // Standalone upload task: cancel check, session renewal, then uploadToServer including the
        // transaction log. Success is reported unless something throws, since uploadToServer
        // returns nothing.
        MWLogger logger = WebServiceUtil.getLogger();
        SharedPreferences prefs = null;
        try {
            logger.logDebug(MWLogSubType.Background, TAG, "uploadDataTask(): start - Task = " + task.getName());

            // Checked with the intent's token before the store is read.
            if (shouldCancelTask(task, sessionToken, App.getSessionToken(), "uploadDataTask()")) {
                return;
            }

            // if session is expired then create a new one
            prefs = Store.getStore();
            // Renewed before any upload.
            sessionToken = renewTaskSessionIfExpired(task, sessionToken, prefs);

            // upload files, transactions, MLogs and the transaction log
            uploadToServer(task, sessionToken, true);

            // Success
            this.taskSucceeded(task, prefs, sessionToken);
        } catch (Exception err) {
            String errMessage = "Error performing task " + task.getName() + " - " + err.getMessage();
            logger.logException(TAG, "uploadDataTask(): " + errMessage, err);
            // prefs may be null if the failure came first; taskFailed then skips the status write.
            taskFailed(task, prefs, sessionToken, errMessage);
        }
    }

    /**
     * Uploads each pending file. The server field comes from the owner class: Clients uses
     * clientPhoto; Answer uses dataBlob for names ending in .pdf, in any case, and thumbNailImage
     * otherwise. Other classes, empty names and missing files are logged and skipped. Each file
     * gets up to 3 tries with a 2 second pause after every failure.
     */
    private void uploadFilesToServer() {
        MWLogger logger = WebServiceUtil.getLogger();
        logger.logDebug(MWLogSubType.Background, TAG,
                "uploadFilesToServer(): FilesToBeUploaded = " + ManagedObjectContext.getFilesToBeUploadedCount());
        // Nothing to do when the list is empty.
        if (ManagedObjectContext.getFilesToBeUploadedCount() == 0) {
            return;
        }

        List<FileToUpload> filesToUpload = ManagedObjectContext.getFilesToBeUploadedCopy();
        for (FileToUpload fileToUpload : filesToUpload) {
            // the server field the file belongs to
            String fieldName;
            if (fileToUpload.className.equals("Clients")) {
                fieldName = "clientPhoto";
            } else {
                if (!fileToUpload.className.equals("Answer")) {
                    logger.logError(TAG,
                            "uploadFilesToServer(): Error - Unsupported class in FilesToUpload list: "
                            + fileToUpload.className + ", filename = " + fileToUpload.filename);
                    continue;
                }
                if (fileToUpload.filename.toLowerCase().endsWith(".pdf")) {
                    fieldName = "dataBlob";
                } else {
                    fieldName = "thumbNailImage";
                }
            }

            // Checked after the field choice, before the file lookup.
            if (TextUtils.isEmpty(fileToUpload.filename)) {
                logger.logError(TAG,
                        "uploadFilesToServer(): Error - filename is empty for " + fileToUpload.className
                        + " object, uniqueID = " + fileToUpload.uniqueID);
                continue;
            }

            // The file is looked up by its name.
            File file = FileUtil.getFileByFilename(fileToUpload.filename);
            if (!file.exists()) {
                logger.logError(TAG,
                        "uploadFilesToServer(): Error - file does not exist at " + file.getPath() + " for "
                        + fileToUpload.className + " object");
                continue;
            }

            // try up to 3 times, 2 seconds apart
            int attempts = 0;
            // Ends through break on success or after the third failure.
            while (true) {
                try {
                    String url = WebServiceUtil.verifyAssetUploaded(file, fileToUpload, fieldName);
                    // verifyAssetUploaded returns a URL when the server already has the asset;
                    // otherwise, and always for a client photo, the file is uploaded.
                    if (TextUtils.isEmpty(url) || fieldName.equals("clientPhoto")) {
                        logger.logInfo(MWLogSubType.WebServiceSummary, TAG,
                                "uploadFilesToServer(): current asset (filename + file size) not found on server, so uploading it");
                        url = WebServiceUtil.uploadDataFile(file, fileToUpload, fieldName);
                    }
                    // Names are compared without their extensions, and a difference only logs a
                    // warning.
                    if (!TextUtils.isEmpty(url) && !FileUtil.getFilenameMinusExtension(URLHelper.getFilenameFromURL(url))
                            .equals(FileUtil.getFilenameMinusExtension(fileToUpload.filename))) {
                        logger.logWarning(TAG,
                                "uploadFilesToServer(): WARNING - server returned different filename. \nURL from server: "
                                + url + "  \nfileToUpload: " + fileToUpload.filename);
                    }
                    break;
                } catch (Exception err) {
                    logger.logError(TAG,
                            "uploadFilesToServer(): Error - failed to verify or upload file " + fileToUpload.filename + " - "
                            + err);
                    try {
                        // Two seconds between tries; an interrupt is logged and ignored.
                        Thread.sleep(2000L);
                    } catch (InterruptedException interrupted) {
                        logger.logWarning(TAG,
                                "uploadFilesToServer(): Thread interrupted - " + interrupted.getMessage() + " - ignored");
                    }
                    // The pause comes before this count, so the third failure also waits 2 seconds
                    // before giving up.
                    if (++attempts >= 3) {
                        break;
                    }
                }
            }
        }
        // filesToUpload.size() counts every entry taken above, whether it was uploaded, skipped or
        // failed.
        ManagedObjectContext.clearFilesToBeUploaded(filesToUpload.size());
    }

    /**
     * Standalone task that only uploads the MLogs.
     *
     * @param task
     * @param sessionToken
     */
    private void uploadMLogsTask(Task task, String sessionToken) {
        // Standalone MLog upload; onHandleIntent runs it even when its session is no longer
        // current. It reports success when the upload returned false too; only an exception marks
        // it failed, and taskFailed does not start another MLog upload for this task.
        MWLogger logger = WebServiceUtil.getLogger();
        SharedPreferences prefs = null;
        try {
            logger.logDebug(MWLogSubType.Background, TAG, "uploadMLogsTask(): start");
            prefs = Store.getStore();
            // Read once and passed on, so the subtask does not count again.
            IntRef mLogsCount = new IntRef(LogUtil.getMLogsCount());
            if (mLogsCount.getInt() > 0) {
                if (uploadMLogsSubtask(task, sessionToken, mLogsCount)) {
                    logger.logDebug(MWLogSubType.Background, TAG, "uploadMLogsTask(): uploaded " + mLogsCount + " MLogs");
                } else {
                    logger.logWarning(TAG, "uploadMLogsTask(): Warning - failed to upload MLogs");
                }
            } else {
                logger.logDebug(MWLogSubType.Background, TAG, "uploadMLogsTask(): nothing to upload");
            }
            // Succeeds whatever uploadMLogsSubtask returned.
            taskSucceeded(task, prefs, sessionToken);
        } catch (Exception err) {
            String errMessage = "Error uploading MLogs in standalone task '" + task.getName() + "' - " + err.getMessage();
            logger.logException(TAG, "uploadMLogsTask(): " + errMessage, err);
            // prefs may be null if Store.getStore threw.
            taskFailed(task, prefs, sessionToken, errMessage);
        }
    }

    /**
     * Throws t unchanged while letting the compiler treat it as unchecked: T is inferred as
     * RuntimeException at the call site and the cast is erased. Callers write throw rethrow$(t) so
     * the compiler sees the path end; the method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T
    {
        throw (T) t;
    }
}
