package com.ixdaren.mobileehr.tasks;

import android.app.IntentService;
import android.content.SharedPreferences;
import android.text.TextUtils;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.common.MWLogger;
import com.ixdaren.mobileehr.communications.WebServiceUtil;
import com.ixdaren.mobileehr.dataaccess.ManagedObjectContext;
import com.ixdaren.mobileehr.dataaccess.Store;
import com.ixdaren.mobileehr.dto.FileToUpload;
import com.ixdaren.mobileehr.dto.IntRef;
import com.ixdaren.mobileehr.utilities.FileUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.URLHelper;
import java.io.File;
import java.util.List;
import org.json.JSONObject;

/**
 * A service that runs as a background task.  Useful for running
 * potentially long running tasks without interfering with the
 * responsiveness of a user interface.
 */
public class BackgroundTaskRunner extends IntentService {

    private static final String TAG = LogUtil.makeTag(BackgroundTaskRunner.class);

    /**
     * Upload pending files, transactions, MLogs and, optionally, the transaction log.
     *
     * @param task
     * @param sessionToken
     * @param uploadTransactionLog
     */
    private void uploadToServer(Task task, String sessionToken, boolean uploadTransactionLog) {
        MWLogger logger = WebServiceUtil.getLogger();
        logger.logDebug(MWLogSubType.Background, TAG, "uploadToServer()");
        // The task is dropped when its session token no longer matches the app's current one.
        if (shouldCancelTask(task, sessionToken, App.getSessionToken(), "uploadToServer()")) {
            return;
        }

        uploadFilesToServer();

        // The same IntRef goes through performSubTask into buildRequestBodyForTask. Whatever value
        // it holds afterwards is the count passed to clearTransactionObjects.
        IntRef transactionCount = new IntRef(ManagedObjectContext.getTransactionObjectsCount());
        if (performSubTask(Task.getTask(Task.Name.UPLOAD_TRANSACTIONS), task, sessionToken, transactionCount, false)) {
            logger.logDebug(MWLogSubType.Background, TAG, "uploadToServer(): clearTransactionObjects(" + transactionCount + ")");
            // Transactions are cleared only when the server accepted them. On failure they stay
            // for the next run.
            ManagedObjectContext.clearTransactionObjects(transactionCount);

            // prefix the log with the overall result
            IntRef mLogsCount = new IntRef(LogUtil.getMLogsCount());
            // MLogs and the transaction log are attempted only after the transactions succeeded.
            if (mLogsCount.getInt() > 0) {
                if (uploadMLogsSubtask(task, sessionToken, mLogsCount)) {
                    // Inserting at index 0 makes the overall result the first text of the log.
                    logger.insert(0, "Succeeded - ");
                } else {
                    logger.insert(0, "Failed - ");
                }
            } else {
                logger.insert(0, "Succeeded - No Mlogs - ");
            }

            if (uploadTransactionLog) {
                // The result is ignored. A failed transaction-log upload does not change the
                // prefix already written or the task outcome.
                uploadTransactionLogSubtask(task, sessionToken);
            }
        } else {
            // A transaction failure skips MLogs entirely, hence "No Mlogs" even when some are
            // pending.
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
        MWLogger logger = WebServiceUtil.getLogger();
        try {
            logger.logDebug(MWLogSubType.Background, TAG, "performSubTask(): subTask=" + subTask.getName());
            ProgressHandler progressHandler = new ProgressHandler(subTask.getProgressIntentAction(), count.getInt());
            progressHandler.updateProgress(0, "", "");
            progressHandler.updateProgressTitle(subTask.getProgressTitle());

            JSONObject requestBody = WebServiceUtil.buildRequestBodyForTask(subTask, sessionToken, count);
            String response = WebServiceUtil.callWebServiceViaPOSTWithRetries(subTask.getServiceOperation(), requestBody,
                    WebServiceUtil.getLogger());
            if (TextUtils.isEmpty(response)) {
                throw new MEHRException("empty response from " + subTask.getServiceOperation());
            }
            // The server can report errors in a normal response body. A body starting with "Error
            // :" is treated as a failure.
            if (response.startsWith("Error :")) {
                throw new MEHRException("error response from " + subTask.getServiceOperation() + " - " + response);
            }

            if (saveNewServerGetTime) {
                // The response is parsed as JSON only here. A non-JSON body then fails the subtask
                // even though the server accepted it.
                String newServerGetTime = new JSONObject(response).optString("newGetTime");
                if (!TextUtils.isEmpty(newServerGetTime)) {
                    // commit() writes synchronously, so the value is stored before the next
                    // subtask runs.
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

    private boolean uploadTransactionLogSubtask(Task task, String sessionToken) {
        Task logTask = Task.getTask(Task.Name.UPLOAD_TRANSACTION_LOG);
        MWLogger logger = WebServiceUtil.getLogger();
        try {
            // The progress maximum is fixed at 5 for this step.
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
        MWLogger logger = WebServiceUtil.getLogger();
        // prefs stays null if the failure happens before Store.getStore(), and taskFailed then
        // receives null.
        SharedPreferences prefs = null;
        try {
            logger.logDebug(MWLogSubType.Background, TAG, "uploadDataTask(): start - Task = " + task.getName());

            if (shouldCancelTask(task, sessionToken, App.getSessionToken(), "uploadDataTask()")) {
                return;
            }

            // if session is expired then create a new one
            prefs = Store.getStore();
            // From here on the renewed token is used. uploadToServer checks it again against
            // App.getSessionToken().
            sessionToken = renewTaskSessionIfExpired(task, sessionToken, prefs);

            // upload files, transactions, MLogs and the transaction log
            uploadToServer(task, sessionToken, true);

            // Success
            this.taskSucceeded(task, prefs, sessionToken);
        } catch (Exception err) {
            String errMessage = "Error performing task " + task.getName() + " - " + err.getMessage();
            logger.logException(TAG, "uploadDataTask(): " + errMessage, err);
            taskFailed(task, prefs, sessionToken, errMessage);
        }
    }

    private void uploadFilesToServer() {
        MWLogger logger = WebServiceUtil.getLogger();
        logger.logDebug(MWLogSubType.Background, TAG,
                "uploadFilesToServer(): FilesToBeUploaded = " + ManagedObjectContext.getFilesToBeUploadedCount());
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
                // Lower-cased so that ".PDF" also maps to dataBlob.
                if (fileToUpload.filename.toLowerCase().endsWith(".pdf")) {
                    fieldName = "dataBlob";
                } else {
                    fieldName = "thumbNailImage";
                }
            }

            if (TextUtils.isEmpty(fileToUpload.filename)) {
                logger.logError(TAG,
                        "uploadFilesToServer(): Error - filename is empty for " + fileToUpload.className
                        + " object, uniqueID = " + fileToUpload.uniqueID);
                continue;
            }

            File file = FileUtil.getFileByFilename(fileToUpload.filename);
            if (!file.exists()) {
                logger.logError(TAG,
                        "uploadFilesToServer(): Error - file does not exist at " + file.getPath() + " for "
                        + fileToUpload.className + " object");
                continue;
            }

            // try up to 3 times, 2 seconds apart
            int attempts = 0;
            // Three attempts at most. The sleep runs after every failure, including the third, so
            // a file that never uploads costs about 6 seconds. An interrupted sleep still counts
            // as an attempt.
            while (true) {
                try {
                    String url = WebServiceUtil.verifyAssetUploaded(file, fileToUpload, fieldName);
                    // Client photos are always uploaded, even when the verify call finds a
                    // matching asset. The verify call still runs first for them.
                    if (TextUtils.isEmpty(url) || fieldName.equals("clientPhoto")) {
                        logger.logInfo(MWLogSubType.WebServiceSummary, TAG,
                                "uploadFilesToServer(): current asset (filename + file size) not found on server, so uploading it");
                        url = WebServiceUtil.uploadDataFile(file, fileToUpload, fieldName);
                    }
                    // Only the base names are compared, so a server copy with a different
                    // extension does not warn. A mismatch is only logged and still counts as done.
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
                        Thread.sleep(2000L);
                    } catch (InterruptedException interrupted) {
                        logger.logWarning(TAG,
                                "uploadFilesToServer(): Thread interrupted - " + interrupted.getMessage() + " - ignored");
                    }
                    if (++attempts >= 3) {
                        break;
                    }
                }
            }
        }
        // The count is the size of the copy taken at the start. It includes entries skipped by the
        // checks above and files that failed all three attempts.
        ManagedObjectContext.clearFilesToBeUploaded(filesToUpload.size());
    }

    /**
     * Standalone task that only uploads the MLogs.
     *
     * @param task
     * @param sessionToken
     */
    private void uploadMLogsTask(Task task, String sessionToken) {
        MWLogger logger = WebServiceUtil.getLogger();
        SharedPreferences prefs = null;
        try {
            logger.logDebug(MWLogSubType.Background, TAG, "uploadMLogsTask(): start");
            prefs = Store.getStore();
            IntRef mLogsCount = new IntRef(LogUtil.getMLogsCount());
            if (mLogsCount.getInt() > 0) {
                // A false result is only logged. taskSucceeded still runs, and only an exception
                // marks this task as failed.
                if (uploadMLogsSubtask(task, sessionToken, mLogsCount)) {
                    logger.logDebug(MWLogSubType.Background, TAG, "uploadMLogsTask(): uploaded " + mLogsCount + " MLogs");
                } else {
                    logger.logWarning(TAG, "uploadMLogsTask(): Warning - failed to upload MLogs");
                }
            } else {
                logger.logDebug(MWLogSubType.Background, TAG, "uploadMLogsTask(): nothing to upload");
            }
            taskSucceeded(task, prefs, sessionToken);
        } catch (Exception err) {
            String errMessage = "Error uploading MLogs in standalone task '" + task.getName() + "' - " + err.getMessage();
            logger.logException(TAG, "uploadMLogsTask(): " + errMessage, err);
            taskFailed(task, prefs, sessionToken, errMessage);
        }
    }

    private enum FileCategory {
        CLIENT_FILES,
        DOCUMENT_TEMPLATES
    }
}
