package com.ixdaren.mobileehr.tasks;

import android.app.IntentService;
import android.content.SharedPreferences;
import android.os.StrictMode;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.common.MWFileType;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.common.MWLogger;
import com.ixdaren.mobileehr.communications.WebServiceUtil;
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.dataaccess.ManagedObjectContext;
import com.ixdaren.mobileehr.dataaccess.Store;
import com.ixdaren.mobileehr.dto.BoolRef;
import com.ixdaren.mobileehr.dto.IntRef;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.utilities.Bool;
import com.ixdaren.mobileehr.utilities.DateTimeUtil;
import com.ixdaren.mobileehr.utilities.DocumentUtil;
import com.ixdaren.mobileehr.utilities.FileUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.QuestionUtility;
import com.ixdaren.mobileehr.utilities.UIHelper;
import com.ixdaren.mobileehr.utilities.URLHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;

public class BackgroundTaskRunner extends IntentService {

    private static final String TAG = LogUtil.makeTag(BackgroundTaskRunner.class);

    private enum FileCategory {
        CLIENT_FILES,
        DOCUMENT_TEMPLATES
    }


    /**
     * Downloads the image and PDF files for every answer in the groups selected by fileCategory,
     * advancing progress by one per attempted file. If the session changes, the practice data is
     * deleted and no summary is logged.
     */
    private void getFilesFromServerImpl(Task task, String sessionToken, FileCategory fileCategory, ProgressHandler handler) {
        MWLogger logger = WebServiceUtil.getLogger();
        handler.ProgressIntentAction = task.getProgressIntentAction();
        handler.updateProgressTitle(task.getProgressTitle());

        int imagesRetrieved = 0;
        int imagesFailed = 0;
        Boolean isImage = false;
        boolean cancel = false;
        for (AnswerGroup answerGroup : App.AnswerGroups) {
            if (fileCategory == FileCategory.CLIENT_FILES){
                // A null isClientLevel counts as false, so that group is skipped.
                if (Bool.isNullOrFalse(answerGroup.questionGroupObj.isClientLevel)) {
                    continue;
                }

            } else if (fileCategory == FileCategory.DOCUMENT_TEMPLATES){
                // Document templates come only from the "Document Templates" group whose answer
                // group is named "Standard Documents". A null name is skipped.
                if (!answerGroup.questionGroupObj.groupName.equals("Document Templates") || answerGroup.getName() == null || !answerGroup.getName().equals("Standard Documents")){
                    continue;
                }

            } else {
                throw new MEHRException("Unsupported FileCategory '" + fileCategory.name() + "'");
            }

            for (Answer answer : answerGroup.answers) {
                // Answers without a question are logged and skipped without touching progress.
                if (answer.questionObj == null) {
                    String sGroup = (answerGroup.questionGroupObj != null ? ", GroupName='" + answerGroup.questionGroupObj.groupName + "'" : "");
                    logger.logError(TAG, "getFilesFromServerImpl(): Error - questionObj is null for AnswerID=" + answer.uniqueID + ", AnswerGroupID=" + answerGroup.uniqueID + sGroup);

                } else if (Bool.isTrue(answer.questionObj.hasPhoto) || answerHasThumbnailImage(answer)) {
                    isImage = getImageFileForAnswer(answer, sessionToken, handler);
                    // Null means there was nothing to download. It is neither counted nor
                    // reported, and no cancel check runs for it.
                    if (isImage != null) {
                        if (isImage) ++imagesRetrieved;
                        else ++imagesFailed;

                        // Once any file has failed, the progress text switches to the
                        // retrieved-and-failed form for the rest of the run.
                        if (imagesFailed > 0) {
                            handler.updateProgress(handler.ProgressValue + 1, String.format(App.AppContext.getString(R.string.progress_files_retrieved_or_failed), imagesRetrieved, imagesFailed), null);
                        } else {
                            handler.updateProgress(handler.ProgressValue + 1, String.format(App.AppContext.getString(R.string.progress_files_retrieved), imagesRetrieved), null);
                        }

                        // Cancels when the task's session token no longer matches the app's
                        // current one. The break leaves only the answer loop; the check below
                        // leaves the group loop.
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

            if (cancel) {
                // clear the practice data from memory, and exit.
                break;
            }
        }

        // Checked once more even without a break, so a session change during the last download
        // still discards the practice data.
        cancel = cancel || shouldCancelTask(task, sessionToken, App.getSessionToken(), "getFilesFromServerImpl()");
        if (cancel) {
            DataLayerHelper.deletePracticeData();
            return;
        }

        String sFailed = (imagesFailed > 0 ? ", " + imagesFailed + " failed" : "");
        logger.logDebug(MWLogSubType.Background, TAG, "getFilesFromServerImpl(): " + imagesRetrieved + " files retrieved from server" + sFailed + ".");
    }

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
     * Returns null when there is nothing to fetch or the URL is unusable, false when the filename
     * is unknown or the download failed, and true when the file was retrieved. Logging
     * dereferences answer.questionObj and its questionGroupObj, so both must be non-null.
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
        if (fileType == MWFileType.IMAGE) {
            fileUrl = QuestionUtility.getImageURLForAnswer(answer);
            if (TextUtils.isEmpty(fileUrl)) {
                return null;
            }

            fileUrl = URLHelper.fixImageURL(fileUrl);
            if (!URLHelper.containsURL(fileUrl)) {
                logger.logError(TAG, "getFileForAnswer(): Invalid imageURL for answerID " + answer.uniqueID + " of QuestionID " + answer.question +
                        ", questionName '" + answer.questionObj.questionName + "', questionGroup '" + answer.questionObj.questionGroupObj.groupName +
                        "'!  Image file not downloaded.  ImageUrl=" + fileUrl);
                return null;
            }

        } else if (fileType == MWFileType.PDF) {
            // A PDF with no data blob, or one that refers to GetEmailAttachment, is skipped as
            // nothing to fetch.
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

        filename = URLHelper.getFilenameFromURL(fileUrl);
        if (TextUtils.isEmpty(filename)) {
            logger.logError(TAG, "Error - Could not determine " + fileType + " filename for AnswerID " + answer.uniqueID + " of QuestionID " + answer.question +
                    ", questionName '" + answer.questionObj.questionName + "', questionGroup '" + answer.questionObj.questionGroupObj.groupName +
                    "'!  " + fileType + " not downloaded.");
            return false;
        }

        logger.logDebug(MWLogSubType.Background, TAG, "getFileForAnswer(): Retrieving " + filename + " for question '" + answer.questionObj.questionName + "', group '" + answer.questionObj.questionGroupObj.groupName + "', AnswerID " + answer.uniqueID + ", AnswerGroupID " + answer.answerGroup);

        // add the token to the url if it isn't there yet
        if (!fileUrl.toLowerCase().contains("token=")) {
            fileUrl = fileUrl + "&token=" + sessionToken;
        }

        boolean fileRetrieved = FileUtil.getFileFromURLWithRetries(fileUrl, filename, fileType, sessionToken, progressTracker);
        if (!fileRetrieved) {
            logger.logWarning(TAG, "getFileForAnswer(): failed to retrieve " + filename + " for question '" + answer.questionObj.questionName + "', group '" + answer.questionObj.questionGroupObj.groupName + "'");
        }

        return fileRetrieved;
    }


    /**
     * Downloads the current client's photo; there must be a current client. No token is appended
     * to this URL. Every failure is only logged.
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
     * Returns whether a usable payers file is available: true when the download succeeded or no
     * download was needed, false when it was needed and failed.
     */
    private boolean loadPayersSubtask(String sessionToken, ProgressHandler progressTracker) throws IOException {
        try {
            if (App.LogToConsole) Log.d(TAG, "loadPayersSubtask()");

            Task getTask = Task.getTask(Task.Name.GET_PAYERS_FILE);
            File payersFile = FileUtil.getFileForTask(getTask);
            boolean exists = payersFile.exists();
            boolean payersFileReady = true;

            // Re-downloads only when the file is missing or was last modified at least 24 hours
            // ago. A file saved 23 hours ago is reused as it is.
            if (!exists || (payersFile.lastModified() <= DateTimeUtil.addDays(new Date(), -1).getTime())) {  // only if file is missing or older than 1 day
                progressTracker.incrementProgressValueBy(10);
                progressTracker.updateProgressTitle(getTask.getProgressTitle());

                String filename = payersFile.getName();
                payersFileReady = FileUtil.getFileFromURLWithRetries(URLHelper.getPayersFileURL(), filename, MWFileType.TEXT, sessionToken, progressTracker);
                if (payersFileReady) {
                    if (App.LogToConsole) {
                        float elapsedSeconds = (float) (SystemClock.uptimeMillis() - progressTracker.Start) / 1000.0f;
                        Log.d(TAG, "loadPayersSubtask(): Payers file downloaded & saved in " + elapsedSeconds + " seconds.");
                    }

                    // Emptying the in-memory list after a fresh download makes the isEmpty check
                    // below reload payers from the new file.
                    App.Payers.clear();
                }

            } else {
                if (App.LogToConsole) Log.d(TAG, "loadPayersSubtask(): Payers file is not older than 1 day - skipped download of new file");
            }

            // If the download failed, the current App.Payers is kept. If a recent file exists but
            // the list is empty, the payers are loaded from that file without downloading.
            if (payersFileReady && App.Payers.isEmpty()) {
                if (App.LogToConsole) Log.d(TAG, "loadPayersSubtask(): Loading payers from file.");

                // inflate a list item view to get its padding for the dropdown width
                StrictMode.ThreadPolicy originalThreadPolicy = StrictMode.getThreadPolicy();
                // Inflating a layout reads resources on this background thread, so StrictMode is
                // relaxed around the inflate. The thread policy is put back right after.
                StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
                StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
                LayoutInflater inflater = LayoutInflater.from(App.AppContext);
                View autoCompleteListItem = inflater.inflate(R.layout.autocomplete_list_item, null);
                StrictMode.setThreadPolicy(originalThreadPolicy);
                int leftPadding = autoCompleteListItem.getPaddingLeft();
                int rightPadding = autoCompleteListItem.getPaddingRight();

                long startTime = SystemClock.uptimeMillis();
                FileReader fileReader = null;
                BufferedReader bufferedReader = null;
                try {
                    fileReader = new FileReader(payersFile);
                    bufferedReader = new BufferedReader(fileReader);
                    String payerName;
                    while ((payerName = bufferedReader.readLine()) != null) {
                        // Duplicate lines are skipped, so each payer is added and measured once.
                        if (App.Payers.contains(payerName)) {
                            continue;
                        }

                        App.Payers.add(payerName);
                        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
                        // Preferred width is the text width at 14.0f plus the list item's
                        // horizontal padding. For example, 180 px of text with 16 px on each side
                        // gives 212.
                        int nameWidth = UIHelper.getTextWidthInPixels(payerName, 14.0f) + leftPadding + rightPadding;
                        StrictMode.setThreadPolicy(originalThreadPolicy);

                        // Keeps the widest payer seen, so this value only grows here.
                        if (App.PayerDropdownPreferredWidth < nameWidth) {
                            App.PayerDropdownPreferredWidth = nameWidth;
                        }
                    }

                    float elapsedSeconds = (float) (SystemClock.uptimeMillis() - startTime) / 1000.0f;
                    if (App.LogToConsole) Log.d(TAG, "loadPayersSubtask(): Loaded " + App.Payers.size() + " payers into App.Payers in " + elapsedSeconds + " seconds.");

                } finally {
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

            return payersFileReady;

        } catch (Throwable throwable) {
            // Every throwable, including the IOException from closing the readers, leaves through
            // rethrow$.
            throw rethrow$(throwable);
        }
    }


    /**
     * Cancellation is checked before the store is opened. If an exception is thrown before
     * Store.getStore returns, taskFailed receives a null store.
     */
    private void createClientDocuments(Task task, String sessionToken) {
        SharedPreferences store = null;
        try {
            if (App.LogToConsole) Log.d(TAG, "createClientDocuments(): start - Task = " + task.getName());

            boolean cancel = shouldCancelTask(task, sessionToken, App.getSessionToken(), "createClientDocuments()");
            if (cancel) {
                return;
            }

            store = Store.getStore();

            // refresh the token if it's expired - otherwise this is our session token
            sessionToken = renewTaskSessionIfExpired(task, sessionToken, store);

            DocumentUtil.createClientDocuments(new ProgressHandler(task.getProgressIntentAction(), 20));

            // if we got here, the task succeeded
            taskSucceeded(task, store, sessionToken);

        } catch (Exception e) {
            String errorMessage = "Error performing task " + task.getName() + " - " + e.getMessage();
            LogUtil.logException(TAG, "createClientDocuments(): " + errorMessage, e);
            taskFailed(task, store, sessionToken, errorMessage);
        }
    }


    /**
     * Cancellation is checked before and after the sync. A cancel after normalSyncImpl returns
     * without reporting either success or failure.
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

            String errorMessage = normalSyncImpl(task, sessionToken, store);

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


    private String normalSyncImpl(Task task, String sessionToken, SharedPreferences store) {
        MWLogger logger = WebServiceUtil.getLogger();

        // The transaction count is captured before the sync. The same ref goes to the upload
        // subtask and then to clearTransactionObjects, so objects queued after this point are not
        // cleared by this run.
        IntRef localTransactionObjectCountRef = new IntRef(ManagedObjectContext.getTransactionObjectsCount());
        int localTransactionCount = localTransactionObjectCountRef.getInt();
        boolean transactionsToUpload = localTransactionCount > 0;
        boolean activity = ManagedObjectContext.hasSignificantTransactions();

        // call GetTransactions with the upload flag and the last server get time
        String newServerGetTime = store.getString("NewServerGetTime", "0");
        // Upload flag, then last server get time. With pending transactions and no stored time
        // this is "/1/0"; with none pending and a stored "12345" it is "/0/12345".
        String uriSuffix = "/" + (transactionsToUpload ? "1" : "0") + "/" + newServerGetTime;

        Task getTransactionsTask = Task.getTask(Task.Name.GET_TRANSACTIONS);

        String errorString = callWebServiceForTaskWithRetries(getTransactionsTask, sessionToken, uriSuffix, null);
        boolean success = true;
        // A cancel here ends the sync before any local data is loaded, uploaded or saved.
        boolean cancel = shouldCancelTask(task, sessionToken, App.getSessionToken(), "normalSyncImpl()");
        if (cancel) {
            return null;
        } else if (errorString != null) {
            success = false;
        }

        BoolRef practiceDataChanged = new BoolRef(false);
        BoolRef clientDataChanged = new BoolRef(false);

        if (success) {
            success = loadTransactionsFromFile(sessionToken, store, practiceDataChanged, clientDataChanged);
        }

        // File upload runs only after transactions load, and its result does not affect success.
        if (success) {
            uploadFilesToServer();
        }

        if (success && transactionsToUpload) {
            success = performSubTask(Task.getTask(Task.Name.UPLOAD_TRANSACTIONS), task, sessionToken, localTransactionObjectCountRef, true);
            if (success) {
                logger.logDebug(MWLogSubType.Background, TAG, "normalSyncImpl(): clearTransactionObjects(" + localTransactionObjectCountRef + ")");
                ManagedObjectContext.clearTransactionObjects(localTransactionObjectCountRef);
            }
        }

        // Mobile logs are uploaded whether or not the earlier steps succeeded.
        uploadMLogsSubtask(task, sessionToken, null);

        if (success) {
            // With no current client, an empty session token means logout and anything else means
            // the client was deleted. Either way the save is skipped and success is left
            // unchanged.
            if (App.CurrentClient == null) {
                if (TextUtils.isEmpty(App.getSessionToken())) {
                    logger.logDebug(MWLogSubType.Background, TAG, "normalSyncImpl(): Client logged out so practice data file will not be refreshed.");

                } else {
                    logger.logDebug(MWLogSubType.Background, TAG, "normalSyncImpl(): Client was deleted so practice data will not be saved to file.");
                }

            } else if (practiceDataChanged.getBool()) {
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
                success = DataLayerHelper.saveClientDataToFile(Task.getTask(Task.Name.SAVE_CLIENT_DATA), store, null);

            } else {
                logger.logDebug(MWLogSubType.Background, TAG, "normalSyncImpl(): No client data changes from server, so client data file did not need to be refreshed.");
            }
        }

        if (success) {
            // The prefix goes at the start of the logged text, so the "GetT is busy" search sees
            // everything logged during this sync.
            logger.insert(0, "Succeeded - ");

        } else if (logger.indexOf("GetT is busy") > -1) {
            logger.insert(0, "Failed - Busy ");
        } else {
            logger.insert(0, "Failed - ");
        }

        // The transaction log upload always runs. Its failure sets an error only when
        // GetTransactions reported none, so the earlier message is kept.
        boolean logSuccess = uploadTransactionLogSubtask(task, sessionToken);
        if (!logSuccess && errorString == null) {
            errorString = "Error - NormalSync Failed";
        }

        return errorString;
    }

}
