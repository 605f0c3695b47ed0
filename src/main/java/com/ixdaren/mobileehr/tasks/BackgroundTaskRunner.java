package com.ixdaren.mobileehr.tasks;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.StrictMode;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.common.MWLogger;
import com.ixdaren.mobileehr.communications.WebServiceUtil;
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.dataaccess.Store;
import com.ixdaren.mobileehr.utilities.CalendarUtil;
import com.ixdaren.mobileehr.utilities.ChatUtil;
import com.ixdaren.mobileehr.utilities.DateTimeUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import java.util.Date;

public class BackgroundTaskRunner extends IntentService
{
    private final static String TAG = LogUtil.makeTag(BackgroundTaskRunner.class);
    private final static String WORKER_THREAD_NAME = TAG; // The worker thread is named after the log tag

    private final float LOAD_FACTOR;
    private final int QUESTION_GROUPS_INITIAL_CAP_DEFAULT;
    private final int QUESTIONS_INITIAL_CAP_DEFAULT;
    private final int ANSWER_GROUPS_INITIAL_CAP_DEFAULT;
    private final int ANSWERS_INITIAL_CAP_DEFAULT;

    private static void broadcastSuccessfulTaskCompletion(String completedIntentAction, String taskSessionToken)
    {
        broadcastTaskCompletionStatus(completedIntentAction, true, taskSessionToken, null);
    }

    /**
     * Every completion broadcast carries TASK_SUCCEEDED and SESSION_TOKEN, so receivers can ignore
     * results from another session.
     */
    private static void broadcastTaskCompletionStatus(String completedIntentAction, boolean succeeded,
                                                      String taskSessionToken, String errorText)
    {
        Intent broadcastIntent = new Intent(completedIntentAction);
        broadcastIntent.putExtra("com.ixdaren.mobileehr.IntentExtra.TASK_SUCCEEDED", succeeded);
        broadcastIntent.putExtra("com.ixdaren.mobileehr.IntentExtra.SESSION_TOKEN", taskSessionToken);
        // ERROR_TEXT is added only when there is text, so receivers must handle the extra being
        // absent.
        if (errorText != null)
        {
            broadcastIntent.putExtra("com.ixdaren.mobileehr.IntentExtra.ERROR_TEXT", errorText);
        }
        // The broadcast is local, so only receivers in this process get the completion status.
        LocalBroadcastManager.getInstance(App.AppContext).sendBroadcast(broadcastIntent);
    }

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
     * Records the task as running in the store, then starts this service with the task's action,
     * session token and optional unique id. If the task is already running in this session, the
     * request is ignored. If a run-once task already succeeded in this session, a success
     * broadcast is sent immediately.
     */
    public static void submitTask(Task task, Long taskUniqueId)
    {
        String methodName = "submitTask(" + task.getName() + ")";
        LogUtil.logInformation(MWLogSubType.Background, TAG, methodName + ": start");

        // Allow disk access on the calling thread while the task status is read and written
        StrictMode.ThreadPolicy originalPolicy = StrictMode.allowThreadDiskReads();
        StrictMode.allowThreadDiskWrites();

        boolean previousTaskSucceeded = false;
        String succeededTaskSessionToken;

        SharedPreferences store = App.AppContext.getSharedPreferences("MobileEHRStore", Context.MODE_PRIVATE);
        String sessionToken = App.getSessionToken();
        // The read, check and write of the task status happen under the task's status lock, so two
        // callers cannot both see a non-running status and both start the task.
        // renewTaskSessionIfExpired takes the same lock before rewriting the entry.
        synchronized (task.getStatusLock())
        {
            // Get task status, caller's session token and caller info
            String[] taskStatus = store.getString(task.getStatusStoreKey(), "not run,null").split(",");

            String status = taskStatus[0];
            String taskSessionToken = taskStatus[1];
            succeededTaskSessionToken = taskSessionToken;
            String taskCaller = taskStatus.length > 2 ? taskStatus[2] : null;

            // Determine if the current session is the same as that of the task
            boolean sessionsAreSame = taskSessionToken.equals(sessionToken);

            // If task is already running in the current session, don't run it again
            if (status.equals("running") && sessionsAreSame)
            {
                String callerExtra = (taskCaller == null) ? "" : (" for " + taskCaller);
                LogUtil.logWarning(TAG, methodName + ": A " + task.getName().toString() + " task is already in progress" +
                    callerExtra + ".  Ignoring this request.");
                return;
            }
            // If task completed successfully in the current session and is to be run only once per session, set a flag
            // to prevent it from running again
            else if (status.equals("succeeded") && sessionsAreSame && task.getRunOnlyOncePerSession())
            {
                previousTaskSucceeded = true;
            }
            // Make an entry in the Task Status store to indicate that the task is running
            else
            {
                // commit() writes synchronously, which is why disk writes are allowed above. The
                // "running" entry is therefore on disk before the service is started. This write
                // drops any caller field that was stored before.
                store.edit().putString(task.getStatusStoreKey(), "running," + sessionToken)
                        .commit();
            }
        }
        StrictMode.setThreadPolicy(originalPolicy);

        // The broadcast reuses the stored token, which matches the current session because
        // sessionsAreSame was true.
        if (previousTaskSucceeded)
        {
            LogUtil.logInformation(MWLogSubType.Background, TAG, methodName + ": Previous task already succeeded in this session.  Sending broadcast of successful task.");
            BackgroundTaskRunner.broadcastSuccessfulTaskCompletion(task.getCompletedIntentAction(), succeededTaskSessionToken);
        }
        else
        {
            Intent taskIntent = new Intent(App.AppContext, BackgroundTaskRunner.class);
            taskIntent.setAction(task.getIntentAction());
            taskIntent.putExtra("com.ixdaren.mobileehr.IntentExtra.SESSION_TOKEN", sessionToken);
            if (taskUniqueId != null)
            {
                taskIntent.putExtra("com.ixdaren.mobileehr.IntentExtra.UNIQUE_ID", taskUniqueId);
            }

            // startService returns null when the service cannot be found.
            if (App.AppContext.startService(taskIntent) == null)
            {
                throw new MEHRException("Error starting " + taskIntent.getComponent() + " with action " + taskIntent.getAction());
            }
        }
    }

    public BackgroundTaskRunner()
    {
        // IntentService handles intents one at a time on this single worker thread, so queued
        // tasks never run concurrently within this service.
        super(WORKER_THREAD_NAME);

        LOAD_FACTOR = 0.75f;
        QUESTION_GROUPS_INITIAL_CAP_DEFAULT = 150;
        QUESTIONS_INITIAL_CAP_DEFAULT = 5000;
        ANSWER_GROUPS_INITIAL_CAP_DEFAULT = 1000;
        ANSWERS_INITIAL_CAP_DEFAULT = 5000;
    }

    @Override
    protected void onHandleIntent(Intent taskIntent)
    {
        try
        {
            // With no intent there is no action or token to act on, so nothing is run.
            if (taskIntent == null)
            {
                LogUtil.logInformation(MWLogSubType.Background, TAG, "onHandleIntent(): intent param is null - no task will be run");
                return;
            }

            String action = taskIntent.getAction();
            if (action == null)
            {
                LogUtil.logError(TAG, "onHandleIntent(): Error - action is null");
                return;
            }

            String taskSessionToken = taskIntent.getStringExtra("com.ixdaren.mobileehr.IntentExtra.SESSION_TOKEN");
            // Both null and "" are rejected. Without a token the session check below has nothing
            // to compare.
            if (TextUtils.isEmpty(taskSessionToken))
            {
                LogUtil.logError(TAG, "onHandleIntent(): Error - taskSessionToken is empty - task with action "
                    + taskIntent.getAction() + " will not be run");
                return;
            }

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
                long uniqueId = taskIntent.getLongExtra("com.ixdaren.mobileehr.IntentExtra.UNIQUE_ID", -1L);

                // -1 is the default for a missing UNIQUE_ID, so a real id of -1 cannot be told
                // apart from an absent one and would not be run.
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
            LogUtil.logException(TAG, "onHandleIntent(): Error handling background task request - " + e.getMessage(), e);
        }
    }

    /**
     * Runs the full data load for a session. It ends in taskSucceeded or taskFailed unless the
     * session changes, in which case it returns early without either.
     */
    private void loadDataTask(String originalTaskSessionToken)
    {
        Task task = Task.getTask(Task.Name.LOAD_DATA);
        MWLogger logger = WebServiceUtil.getLogger();
        SharedPreferences store = null;
        String taskSessionToken = originalTaskSessionToken;
        try
        {
            logger.logDebug(MWLogSubType.Background, TAG, "loadDataTask(): start - " + "Task = " + task.getName());
            store = Store.getStore();

            // The session may be renewed here, and every later step and status write uses the
            // renewed token. Each shouldCancelTask check compares it with the app's current
            // session, so a session change stops the load between steps rather than in the middle
            // of one.
            taskSessionToken = renewTaskSessionIfExpired(task, taskSessionToken, store);
            if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()"))
            {
                return;
            }

            // Progress runs to a maximum of 100. The increments below are fixed steps toward that
            // total.
            ProgressHandler progress = new ProgressHandler(task.getProgressIntentAction(), 100);
            progress.updateProgressTitle(task.getProgressTitle());

            //Try Normal Sync
            if (App.isExistingClient())
            {
                boolean loadSucceeded = loadPendingDataFromFileSubtask(progress);
                if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()"))
                {
                    return;
                }

                if (loadSucceeded)
                {
                    loadSucceeded = DataLayerHelper.validatePracticeFiles();
                }
                if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()"))
                {
                    return;
                }

                if (loadSucceeded)
                {
                    loadSucceeded = loadFromPracticeFilesSubtask(taskSessionToken, progress);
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

                if (loadSucceeded)
                {
                    loadSucceeded = loadPayersSubtask(taskSessionToken, progress);
                }
                if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()"))
                {
                    return;
                }

                if (loadSucceeded)
                {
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

                if (!loadSucceeded || CalendarUtil.isMissingCalendarData())
                {
                    logger.logWarning(TAG, "loadDataTask(): Clearing practice data and will attempt full refresh since an error occurred.");
                    progress.ProgressIntentAction = task.getProgressIntentAction();
                    progress.incrementProgressValueBy(5);
                    DataLayerHelper.deletePracticeData();
                    DataLayerHelper.deleteChatHistoryFromRealm();
                }
                else
                {
                    taskSucceeded(task, store, taskSessionToken);
                    return;
                }
            }

            progress.incrementProgressValueBy(10);
            // The server time is taken before the question objects are requested. It is stored
            // only after they have loaded successfully, so a failed load leaves the previous value
            // in place.
            Date newServerGetTime = new Date();
            String errorText = getQuestionObjectsSubtask(taskSessionToken, progress);

            if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()"))
            {
                return;
            }

            progress.incrementProgressValueBy(10);
            // errorText is set only by the get subtasks. When a load or save step returns false,
            // errorText is still null when it reaches taskFailed.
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
                String newServerGetTimeVal = String.valueOf(DateTimeUtil.toTicks(newServerGetTime));
                // apply() writes asynchronously, unlike the commit() used for task status.
                store.edit().putString("NewServerGetTime", newServerGetTimeVal).apply();
                logger.logDebug(MWLogSubType.Background, TAG,"loadDataTask(): Stored NewServerGetTime " + newServerGetTimeVal);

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

            if (loadSucceeded)
            {
                ChatUtil.chatSyncNeeded();
                taskSucceeded(task, store, taskSessionToken);

            }
            else
            {
                taskFailed(task, store, taskSessionToken, errorText);
            }

        }
        catch (Exception e)
        {
            String errorText = "Error performing full refresh from server for session " + taskSessionToken + " - " + e.getMessage();
            logger.logException(TAG, "loadDataTask(): " + errorText, e);
            taskFailed(task, store, taskSessionToken, errorText);
        }
    }

    /**
     * Returns the token the task should use from here on. The result equals the original unless
     * WebServiceUtil renewed an expired session.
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

        String currentTaskSessionToken = WebServiceUtil.renewSessionIfExpired(originalTaskSessionToken);
        // The lock and the store write happen only when the token actually changed.
        if (!originalTaskSessionToken.equals(currentTaskSessionToken))
        {
            // Only synchronize this section if the session has changed
            synchronized (task.getStatusLock())
            {
                // Get task status
                String taskStatus = store.getString(task.getStatusStoreKey(), "not found,null").split(",")[0];

                // A missing entry means the task was never registered through submitTask. Throwing
                // here stops a status from being recorded for a task that was never started.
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
     * Returns null on success and an error message on failure. Exceptions become the message, so
     * callers test for null rather than catching.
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
        // The app name is URL-encoded and sent as a single path segment prefixed with "/".
        String internalAppName = "/" + WebServiceUtil.encode(getString(R.string.internal_app_name));
        return callWebServiceForTaskWithRetries(task, taskSessionToken, internalAppName, progress);
    }

    private String getClientData(Task task, String taskSessionToken, ProgressHandler progress)
    {
        // Unlike the app name, the client id is appended without encoding.
        String clientID = "/" + App.getClientUniqueID();
        return callWebServiceForTaskWithRetries(task, taskSessionToken, clientID, progress);
    }

    /**
     * Uses the same contract as getQuestionObjectsSubtask: null on success, otherwise error text.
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

}
