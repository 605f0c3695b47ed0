package com.ixdaren.mobileehr.tasks;

import android.app.IntentService;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.MEHRBusyException;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.common.MWLogger;
import com.ixdaren.mobileehr.communications.WebServiceUtil;
import com.ixdaren.mobileehr.dto.IntRef;
import com.ixdaren.mobileehr.utilities.DeviceUtil;
import com.ixdaren.mobileehr.utilities.FileUtil;
import com.ixdaren.mobileehr.utilities.JSONUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.URLHelper;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

/**
 * Runs web-service tasks in the background. Each task's status is kept in shared preferences as
 * "state,sessionToken" and reported by broadcast.
 */
public class BackgroundTaskRunner extends IntentService {
    private static final String TAG = LogUtil.makeTag(BackgroundTaskRunner.class);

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
        if (App.LogToConsole) Log.d(TAG, "callWebServiceForTaskWithRetries()");
        if (handler != null) {
            handler.updateProgressTitle(task.getProgressTitle());
        }
        final int MAX_ATTEMPTS = 5;
        int sleepVal = 3;
        // 15 000 ms for both the connect and the read timeout.
        int timeoutVal = 15 * 1000 * 1;
        int attemptNo = 0;
        String result = "";
        boolean interrupted = false;
        boolean busy = false;
        int interruptedCount = 0;
        int busyCount = 0;
        boolean isError = true;
        while (isError && attemptNo < MAX_ATTEMPTS) {
            attemptNo++;
            if (interrupted) {
                // The timeout grows by 15 s after each timeout, so attempts run at 15, 30, 45, 60
                // and 75 s if every one times out. Busy replies leave it unchanged.
                timeoutVal += 15 * 1000;
                LogUtil.logInformation(MWLogSubType.WebServiceDetail, TAG,
                        "callWebServiceForTaskWithRetries(): Attempt " + attemptNo + " calling "
                                + task.getServiceOperation() + " from session " + sessionToken
                                + " - timeouts increased to " + timeoutVal + "ms");
                interrupted = false;
            }
            if (busy) {
                LogUtil.logInformation(MWLogSubType.WebServiceDetail, TAG,
                        "callWebServiceForTaskWithRetries(): Attempt " + attemptNo + " calling "
                                + task.getServiceOperation() + " from session " + sessionToken);
                busy = false;
            }

            result = callWebServiceForTask(task, sessionToken, params, timeoutVal, handler);
            isError = false;
            if (result != null) {
                // These prefixes must match the messages built in callWebServiceForTask's timeout
                // and busy handlers; any other non-null result is final and is not retried.
                interrupted = result.startsWith("Timeout");
                busy = result.startsWith("Service is busy");
                isError = interrupted || busy;

                if (isError) {
                    // The counts cover only the failures before this one, because they are
                    // incremented after this check; five timeouts are reported as "timed out 4
                    // times".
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

                    if(shouldCancelTask(task, sessionToken, App.getSessionToken(),
                            "callWebServiceForTaskWithRetries()")){
                        break;
                    }

                    LogUtil.logDebug(MWLogSubType.WebServiceDetail, TAG,
                            "callWebServiceForTaskWithRetries()"
                                    + ": Sleeping for " + sleepVal +
                                    " second(s) before retry.");

                    for (int i = 0; i < sleepVal; i++) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            LogUtil.logWarning(TAG, "callWebServiceForTaskWithRetries()"
                                    + ": Thread interrupted - " + e.getMessage() +
                                    " - ignored");
                        }
                        // This break only leaves the one-second sleep loop; the check after the
                        // loop is what ends the retry loop.
                        if(shouldCancelTask(task, sessionToken, App.getSessionToken(),
                                "callWebServiceForTaskWithRetries()")){
                            break;
                        }
                    }
                    LogUtil.logDebug(MWLogSubType.WebServiceDetail, TAG,
                            "callWebServiceForTaskWithRetries()"
                                    + ": Woke up.");
                    if(shouldCancelTask(task, sessionToken, App.getSessionToken(),
                            "callWebServiceForTaskWithRetries()")){
                        break;
                    }
                    // The pause grows by one second per retry, so at most four pauses run: 3, 4, 5
                    // and 6 s, 18 s in all.
                    sleepVal++;
                }
            }
        }
        // Returns null on success; otherwise the last error, including when the session check
        // stops the retries.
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
        MWLogger logger = WebServiceUtil.getLogger();
        String result = null;
        HttpsURLConnection urlConnection = null;
        try {
            URL url = new URL(URLHelper.getMidwifeServiceURL()
                    + task.getServiceOperation() + "/" + sessionToken + params);
            logger.logDebug(MWLogSubType.WebServiceDetail, TAG, "callWebServiceForTask()"
                    + ": Sending request " + url);
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Accept", "application/json; charset=UTF-8");
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            urlConnection.setConnectTimeout(timeout);
            urlConnection.setReadTimeout(timeout);

            File tempFile = FileUtil.getTempFileForTask(task);
            // The temp file is cleared first so a failed download cannot leave an earlier response
            // to be parsed as this one.
            FileUtil.deleteTempFile(tempFile);
            File file = FileUtil.getFileForTask(task);

            // Gives saveResponseToFile a handler even when the caller passes none.
            if (handler == null)
                handler = new ProgressHandler(task.getProgressIntentAction(),
                        100);
            // Clears any error shown from an earlier attempt before the new download starts.
            handler.updateProgressError("");
            logger.logDebug(MWLogSubType.WebServiceDetail, TAG, "callWebServiceForTask()"
                    + ": saving response to temp file " + tempFile.getName()
                    + ", path=" + tempFile.getPath());
            FileUtil.saveResponseToFile(urlConnection, tempFile, handler, sessionToken, true);
            DateFormat dateFormat = DateFormat.getDateTimeInstance();
            logger.logDebug(MWLogSubType.WebServiceDetail, TAG, "callWebServiceForTask()"
                    + ": tempFile.getName()=" + tempFile.getName()
                    + ", exists()=" + tempFile.exists()
                    + ", isFile()=" + tempFile.isFile()
                    + ", length()=" + tempFile.length()
                    + ", lastModified()=" + dateFormat.format(new Date(tempFile.lastModified()))
                    + ", getPath()=" + tempFile.getPath());

            if(shouldCancelTask(task, sessionToken, App.getSessionToken(),
                    "callWebServiceForTask()")){
                // A cancelled download returns null, the same value as success; the temp file
                // stays and the stored file is left as it was.
                result = null;
            } else {
                // The download goes to the temp file, and the stored file is replaced only if the
                // response holds no error report.
                String errorReport = JSONUtil.getErrorReportFromJSONFile(tempFile);
                if (errorReport == null) {
                    // There was no error, so the temp file is the final version.
                    // Delete the old version and rename the temp file
                    logger.logDebug(MWLogSubType.WebServiceDetail, TAG, "callWebServiceForTask()"
                            + ": deleting old " + file.getName() + " file");
                    // The target is removed first so the rename does not rely on renameTo
                    // replacing an existing file.
                    FileUtil.deleteOldFile(file);
                    logger.logDebug(MWLogSubType.WebServiceDetail, TAG, "callWebServiceForTask()"
                            + ": renaming temp file " + tempFile.getName() + " to " + file.getName());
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
                        throw new MEHRException("Failed to rename temp file to file " + file.getName());
                    }
                } else {
                    // Only a report containing " is busy " becomes a busy result that the caller
                    // retries; every other report ends in the general catch and is final.
                    if (errorReport.contains(" is busy ")) {
                        throw new MEHRBusyException(errorReport);
                    } else {
                        throw new MEHRException("ErrorReport = " + errorReport);
                    }
                }
            }
        } catch (SocketTimeoutException e) {
            result = "Timeout error calling " + task.getServiceOperation() + " from session "
                    + sessionToken + " - inOnline=" + DeviceUtil.isOnline();
            logger.logException(TAG, "callWebServiceForTask(): " + result, e);
            if (handler != null)
                handler.updateProgressError("Error - Server not responding");
        } catch (MEHRBusyException e) {
            result = "Service is busy - " + e.getMessage();
            logger.logWarning(TAG, "callWebServiceForTask(): " + result);
        } catch (FileNotFoundException e) {
            result = "Error saving " + task.getServiceOperation() + " response to file - " + e.getMessage();
            logger.logException(TAG, "callWebServiceForTask(): " + result, e);
        } catch (Exception e) {
            result = "Error calling " + task.getServiceOperation() + " from session "
                    + sessionToken + " - " + e.getMessage() + " - DeviceUtil.isOnline()="
                    + DeviceUtil.isOnline();
            logger.logException(TAG, "callWebServiceForTask(): " + result, e);
            // Only the general case logs the connection's error stream; timeouts and file errors
            // skip it.
            logger.logErrorStreamOfConnection(urlConnection);
        } finally {
            // Runs on every path, including cancel and every thrown error.
            if (urlConnection != null) urlConnection.disconnect();
        }
        return result;
    }
    private boolean shouldCancelTask(Task task, String taskSessionToken, String compareSessionToken,
                                     String method){
        MWLogger logger = WebServiceUtil.getLogger();
        String msg = "";
        // An empty token means the user logged out. A different token means a newer session owns
        // the task. taskSessionToken must not be null, since equals is called on it.
        if(TextUtils.isEmpty(compareSessionToken)){
            msg = method + ": Warning - cancelling task " + task.getName()
                    + " because user logged out";
            LogUtil.logWarning(TAG, msg);
            logger.logToBuffer(TAG, msg);
            return true;
        }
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
        // The status lock makes the token check and the status write one step against other
        // writers of the same task's status.
        synchronized (task.getStatusLock()) {
            String taskSessionToken = getTaskStatusSessionToken(task, prefs);
            if(shouldCancelTask(task, sessionToken, taskSessionToken, "taskSucceeded()")){
                return;
            }

            LogUtil.logInformation(MWLogSubType.Background, TAG, "taskSucceeded(): Updating "
                    + "status of task " + task.getName() + " to succeeded" );
            // commit writes synchronously, so the stored status is in place before the broadcast
            // below is sent.
            prefs.edit().putString(task.getStatusStoreKey(), "succeeded," + sessionToken)
                    .remove(task.getErrorStoreKey()).commit();
        }
        LogUtil.logInformation(MWLogSubType.Background, TAG, "taskSucceeded(): Sending "
                + "broadcast to report task " + task.getName() + " succeeded" );
        // The broadcast is sent outside the lock so receivers are not run while it is held.
        broadcastSuccessfulTaskCompletion(task.getCompletedIntentAction(), sessionToken);
    }
    private String getTaskStatusSessionToken(Task task, SharedPreferences prefs){
        // Status is stored as "state,sessionToken". A missing entry falls back to ",", which
        // yields an empty token, so shouldCancelTask treats it as logged out.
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
        // Without prefs, no status is stored, but the failure is still broadcast and logs are
        // still uploaded.
        if (prefs != null) {
            synchronized (task.getStatusLock()) {
                String prefsSessionToken = getTaskStatusSessionToken(task, prefs);
                // Here the stored token is the comparison side, so an empty stored status cancels
                // the update as a logout.
                if(shouldCancelTask(task, taskSessionToken, prefsSessionToken, "taskFailed()")){
                    return;
                }

                LogUtil.logInformation(MWLogSubType.Background, TAG,
                        "taskFailed(): Updating status of task "
                                + task.getName() + " to failed");

                prefs.edit().putString(task.getStatusStoreKey(),
                        "failed," + taskSessionToken)
                        .putString(task.getErrorStoreKey(), errMsg).commit();
            }
        }
        LogUtil.logInformation(MWLogSubType.Background, TAG, "taskFailed(): Sending broadcast to "
                + "report task " + task.getName() + " failed.");
        broadcastTaskCompletionStatus(task.getCompletedIntentAction(), false, taskSessionToken,
                errMsg);
        // A failed log upload does not start another log upload, which would otherwise repeat on
        // each failure.
        if(task.getName() != Task.Name.UPLOAD_MLOGS) {
            uploadMLogsAfterTaskError(task, taskSessionToken);
        }
    }
    private void uploadMLogsAfterTaskError(Task failedTask, String taskSessionToken){
        MWLogger logger = WebServiceUtil.getLogger();
        try {
            logger.logWarning(TAG, "uploadMLogsAfterTaskError(): task = " + failedTask.getName());
            // Any error from the upload is logged here so it cannot replace the original task
            // failure.
            uploadMLogsSubtask(failedTask, taskSessionToken, null);
        } catch (Exception e){
            logger.logException(TAG, "uploadMLogsAfterTaskError(): Error uploading MLogs after error in"
                    + " task " + failedTask.getName() + " for taskSessionToken " + taskSessionToken,
                    e);

        }
    }
    private boolean uploadMLogsSubtask(Task parentTask, String taskSessionToken, IntRef logCntRef){
        try {
            // A null reference means the caller did not count the logs, so the pending log count
            // is read here.
            if(logCntRef == null) logCntRef = new IntRef(LogUtil.getMLogsCount());
            // With no pending logs nothing is sent, and the method still returns true.
            if (logCntRef.getInt() > 0) {
                Task task = Task.getTask(Task.Name.UPLOAD_MLOGS);
                ProgressHandler handler = new ProgressHandler(task.getProgressIntentAction(),
                        logCntRef.getInt());
                handler.updateProgress(0, "", "");
                handler.updateProgressTitle(task.getProgressTitle());
                WebServiceUtil.uploadMLogsFromRealm(task, taskSessionToken, logCntRef);
            }
        } catch (Exception e) {
            LogUtil.logException(TAG, "uploadMLogsSubtask(): "
                    + "Error uploading MLogs to server for parentTask " + parentTask.getName()
                    + " - " + e.getMessage(), e);
            // Errors are logged and reported only through the false return value.
            return false;
        }
        return true;
    }

}
