package com.ixdaren.mobileehr.tasks;

import android.app.IntentService;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.common.MWLogger;
import com.ixdaren.mobileehr.communications.WebServiceUtil;
import com.ixdaren.mobileehr.dataaccess.ManagedObjectContext;
import com.ixdaren.mobileehr.dataaccess.Store;
import com.ixdaren.mobileehr.dto.BoolRef;
import com.ixdaren.mobileehr.dto.FileToUpload;
import com.ixdaren.mobileehr.dto.TransactionEntry;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.MWActionType;
import com.ixdaren.mobileehr.model.Question;
import com.ixdaren.mobileehr.model.QuestionGroup;
import com.ixdaren.mobileehr.utilities.Bool;
import com.ixdaren.mobileehr.utilities.FileUtil;
import com.ixdaren.mobileehr.utilities.JSONUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.PDFUtil;
import com.ixdaren.mobileehr.utilities.QuestionUtility;
import com.ixdaren.mobileehr.utilities.URLHelper;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService that runs background tasks off the main thread. The methods here read downloaded
 * transaction entries, apply their deletes, inserts and updates to the local store, reload pending
 * upload data from disk and flatten PDFs.
 */
public class BackgroundTaskRunner extends IntentService {

    private static final String TAG = LogUtil.makeTag(BackgroundTaskRunner.class);

    private int readResultsFromTransactionFile(JsonReader jsonReader, File taskFile, String messageTag, ProgressHandler progressHandler,
                                               List<TransactionEntry> deleteTransactions, List<TransactionEntry> insertTransactions, List<TransactionEntry> updateTransactions,
                                               MWLogger logger) throws IOException {
        logger.logDebug(MWLogSubType.Background, TAG, "readResultsFromTransactionFile(): Reading transactions");
        // Setting the checkpoint to now makes the first accepted entry report progress at once.
        // After that, reports are throttled to at most one every 700 ms.
        progressHandler.Checkpoint = SystemClock.uptimeMillis();
        int success = 0;
        int skipped = 0;
        String nextItem;
        // A missing or non-array value throws. An empty array passes and returns 0 with all three
        // lists unchanged.
        if (jsonReader.peek() != JsonToken.BEGIN_ARRAY) {
            throw new MEHRException(messageTag + " property contains no data in file " + taskFile.getName());
        }
        jsonReader.beginArray();
        while (jsonReader.hasNext()) {
            // The counter is raised before the read so readTransactionEntry receives the running
            // count including this entry. Ignored entries undo the increment, so the returned
            // value counts only entries placed in one of the three lists.
            success += 1;
            TransactionEntry nextTE = JSONUtil.readTransactionEntry(jsonReader, success);
            // Only these five object names are routed. Every perform* method below branches on the
            // same five.
            if (nextTE.objectName.equals("3")
                    || nextTE.objectName.equals("2")
                    || nextTE.objectName.equals("1")
                    || nextTE.objectName.equals("7")
                    || nextTE.objectName.equals("8")) {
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
                    success -= 1;
                    skipped += 1;
                    logger.logDebug(MWLogSubType.Background, TAG, "readResultsFromTransactionFile():   Ignored entry " + nextTE.uniqueID
                            + " with actionType " + nextTE.actionType + ", objectName " + nextTE.objectName + ", details: " + nextTE.details);
                }
            }
            else {
                // An unrecognised objectName skips the progress check below. An unrecognised
                // actionType still reaches it.
                success -= 1;
                skipped += 1;
                logger.logDebug(MWLogSubType.Background, TAG, "readResultsFromTransactionFile():   Ignored entry " + nextTE.uniqueID
                        + " with objectName " + nextTE.objectName + ", actionType " + nextTE.actionType + ", details: " + nextTE.details);
                continue;
            }
            if (SystemClock.uptimeMillis() >= progressHandler.Checkpoint) {
                progressHandler.Checkpoint = SystemClock.uptimeMillis() + 700L;
                progressHandler.updateProgressLoadedOrIgnored(success, skipped);
            }
        }
        jsonReader.endArray();
        nextItem = skipped > 0 ? ", of which " + skipped + " were ignored" : "";
        logger.logDebug(MWLogSubType.Background, TAG, "readResultsFromTransactionFile(): " + (success + skipped) + " transactions downloaded" + nextItem);
        return success;
    }

    private int loadDeleteTransactions(List<TransactionEntry> transactionList, ProgressHandler progressHandler,
                                       BoolRef deletedPracticeData, BoolRef deletedClientData, BoolRef reloadNeeded) {
        MWLogger logger = WebServiceUtil.getLogger();
        TransactionEntry currentTE;
        boolean resultOK;
        int success = 0;
        int skipped = 0;
        int considered = 0;
        progressHandler.updateProgressTitle(getString(R.string.task_load_transactions_progress_deletes));
        progressHandler.ProgressMax = transactionList.size();
        progressHandler.updateProgressDeleteTransactions(considered, skipped);
        // The list is sorted in place by TransactionEntry's natural ordering before any delete is
        // applied, so the caller's list order changes.
        Collections.sort(transactionList);
        Iterator<TransactionEntry> iterator = transactionList.iterator();
        while (iterator.hasNext()) {
            currentTE = iterator.next();
            try {
                // An object already removed by a local delete waiting to upload is counted as
                // skipped and not deleted again.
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
                considered = considered + 1;
                logger.logException(TAG, "loadDeleteTransactions(): Error processing delete for entry " + currentTE.uniqueID + " : " + ex.getMessage(), ex, true);
                continue;
            }
        }
        // reloadNeeded is only ever set to true here, never cleared, so a true value from an
        // earlier phase survives.
        if (success > 0) {
            reloadNeeded.setBool(true);
        }
        logger.logDebug(MWLogSubType.Background, TAG, "loadDeleteTransactions(): Performed " + success + " Delete transactions, skipped " + skipped
                + ", deletedPracticeData = " + deletedPracticeData + ", deletedClientData = " + deletedClientData + ", reloadNeeded = " + reloadNeeded);
        return considered;
    }

    private boolean alreadyDeletedInUploadBatch(long objectID) {
        return ManagedObjectContext.hasDeleteTransactionObject(objectID);
    }

    /**
     * Returns false when the target object, or a parent it needs to classify the data, is missing
     * locally. An objectName outside the five handled leaves the result true.
     */
    private boolean performDeleteTransaction(TransactionEntry deleteEntry, BoolRef deletedPracticeData, BoolRef deletedClientData) {
        MWLogger logger = WebServiceUtil.getLogger();
        AnswerGroup answerGroup;
        boolean resultOK = true;
        if (deleteEntry.objectName.equals("2")) {
            answerGroup = QuestionUtility.getAnswerGroupByID(deleteEntry.uniqueID);
            if (answerGroup != null) {
                if (answerGroup.questionGroupObj == null) {
                    logger.logError(TAG, "performDeleteTransaction(): Error - answerGroup.questionGroupObj is NULL for AnswerGroupID=" + answerGroup.uniqueID);
                    resultOK = false;
                }
                else {
                    // Data counts as client data when its question group is client-level or is
                    // named "Users". All other data counts as practice data.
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
                        // Both file names are derived from the answer's own fields, so the files
                        // are removed before the answer itself is deleted.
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
            // A client delete only applies to the signed-in client. Any other client ID is
            // reported as not found.
            if (deleteEntry.uniqueID == App.CurrentClient.uniqueID) {
                deletedClientData.setBool(true);
                // Delete the client data now; the logout happens after the save
                ManagedObjectContext.deleteClient();
                // Changed objects are discarded after the client is deleted, so no queued change
                // for the deleted client is left waiting for the save.
                ManagedObjectContext.clearChangedObjects();
                App.ActionAfterSave = App.AfterSaveAction.LOGOUT;
            }
            else {
                resultOK = false;
            }
        }
        else if (deleteEntry.objectName.equals("8")) {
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

    private void deleteImageFileForAnswer(Answer answer) {
        String imageURLString = QuestionUtility.getImageURLForAnswer(answer);
        String imageFilename;
        // Answers without a URL in their image value have no local image file to remove.
        if (URLHelper.containsURL(imageURLString)) {
            imageFilename = URLHelper.getFilenameFromURL(URLHelper.fixImageURL(imageURLString));
            FileUtil.deleteFileIfExists(imageFilename);
        }
    }

    private void deletePDFFileForAnswer(Answer answer) {
        // TextUtils.isEmpty covers both null and empty, so answers without a data blob are left
        // alone.
        if (!TextUtils.isEmpty(answer.getDataBlob())) {
            FileUtil.deleteFileIfExists(URLHelper.getFilenameFromURL(URLHelper.fixPDFURLString(answer.getDataBlob())));
        }
    }

    private int loadInsertTransactions(List<TransactionEntry> transactionList, ProgressHandler progressHandler,
                                       List<AnswerGroup> parsedAnswerGroups, List<Answer> parsedAnswers,
                                       Map<Long, QuestionGroup> parsedQGsByQuestionGroupID, Map<Long, Question> parsedQsByQuestionID,
                                       BoolRef reloadNeeded) {
        MWLogger logger = WebServiceUtil.getLogger();
        // One flag is shared by every entry and never reset in this loop, so each insert call must
        // set it for its own entry.
        BoolRef objectAlreadyExisted = new BoolRef(false);
        TransactionEntry currentTE;
        boolean resultOK;
        int success = 0;
        int skipped = 0;
        int already = 0;
        int considered = 0;
        progressHandler.updateProgressTitle(getString(R.string.task_load_transactions_progress_inserts));
        progressHandler.ProgressMax = transactionList.size();
        progressHandler.updateProgressInsertTransactions(considered, skipped, already);
        Collections.sort(transactionList);
        Iterator<TransactionEntry> iterator = transactionList.iterator();
        while (iterator.hasNext()) {
            currentTE = iterator.next();
            try {
                // An exception from the insert lands in the catch below and is counted there, not
                // as success or skipped.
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
                    progressHandler.updateProgressInsertTransactions(skipped, success, already);
                    progressHandler.Checkpoint = SystemClock.uptimeMillis() + 700L;
                }
            } catch (Exception ex) {
                considered = considered + 1;
                logger.logException(TAG, "loadInsertTransactions(): Error processing insert for entry " + currentTE.uniqueID + " : " + ex.getMessage(), ex, true);
                continue;
            }
        }
        if (skipped > 0) {
            reloadNeeded.setBool(true);
        }
        logger.logDebug(MWLogSubType.Background, TAG, "loadInsertTransactions(): Performed " + skipped + " Insert transactions, skipped " + success
                + " of which " + already + " objects already existed.  reloadNeeded = " + reloadNeeded);
        return considered;
    }

    private boolean performInsertTransaction(TransactionEntry insertEntry, List<AnswerGroup> parsedAnswerGroups, List<Answer> parsedAnswers,
                                             Map<Long, QuestionGroup> parsedQGsByQuestionGroupID, Map<Long, Question> parsedQsByQuestionID,
                                             BoolRef objectAlreadyExisted) {
        // Inserts share the same parsing path as other transaction data. The parsed objects are
        // added to the caller's lists and maps.
        return parseTransactionEntry(insertEntry, parsedQGsByQuestionGroupID, parsedQsByQuestionID, parsedAnswerGroups, parsedAnswers, null, objectAlreadyExisted);
    }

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
                // A pending local delete takes precedence, so updates to an object already deleted
                // in the upload batch are skipped.
                if (alreadyDeletedInUploadBatch(currentTE.uniqueID)) {
                    logger.logDebug(MWLogSubType.Background, TAG, "loadUpdateTransactions(): cannot update : " + currentTE.uniqueID + " is already deleted - " + currentTE.details);
                    skipped = skipped + 1;
                    continue;
                }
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
     * A JSONException from any updateFromJSONString call propagates to the caller's per-entry
     * catch.
     */
    private boolean performUpdateTransaction(TransactionEntry updateEntry, List<Answer> updatedAnswers, List<Answer> cachedAnswers, BoolRef updatedClientData) throws JSONException {
        MWLogger logger = WebServiceUtil.getLogger();
        AnswerGroup answerGroup;
        boolean resultOK = true;
        if (updateEntry.objectName.equals("1")) {
            // The caller's cached answers are checked first, so an update applies to that instance
            // instead of a separate copy from the store.
            Answer answer = QuestionUtility.getAnswerFromListByID(cachedAnswers, updateEntry.uniqueID);
            if (answer == null) {
                answer = QuestionUtility.getAnswerByID(updateEntry.uniqueID);
            }
            if (answer != null) {
                answer.updateFromJSONString(updateEntry.data);
                // Each updated answer is appended every time it is updated. Two updates to one
                // answer add it twice.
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
            if (updateEntry.uniqueID == App.CurrentClient.uniqueID) {
                // The flag is assigned, not combined, so a later client update that returns false
                // clears an earlier true.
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

    private void updateLastSyncDate() {
        // The last sync time is stored as an answer to the "lastSyncDate" question in the
        // "Practice" group. Missing pieces are logged, not thrown.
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
     * Any failure is logged and reported as false, so the caller continues instead of receiving an
     * exception.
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

    private void loadPendingDataFromFile(ProgressHandler progressHandler) throws JSONException, IOException {
        progressHandler.incrementProgressValueBy(5);
        MWLogger logger = WebServiceUtil.getLogger();
        File pendingDataFile = FileUtil.getStandardPendingDataFile();
        // A missing or zero-length file is treated as nothing to load. Either way an existing file
        // is deleted at the end.
        if (pendingDataFile.exists() && pendingDataFile.length() > 0) {
            String content = FileUtil.getStringFromFile(pendingDataFile);
            JSONObject fileData = new JSONObject(content);
            // "transactions" and "FilesToBeUploaded" are required, and getJSONArray throws if
            // either is absent. "MLogs" is optional, and optJSONArray yields null for it.
            JSONArray jsonTransactions = fileData.getJSONArray("transactions");
            for (int i = 0; i < jsonTransactions.length(); i++) {
                JSONObject nextEntry = jsonTransactions.getJSONObject(i);
                TransactionEntry nextTE = new TransactionEntry(nextEntry);
                ManagedObjectContext.addTransactionObject(nextTE);
            }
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
        // This is only reached when loading succeeds. If parsing throws, the file stays on disk
        // and the entries added before the failure remain in the context.
        if (pendingDataFile.exists()) {
            FileUtil.deleteFile(pendingDataFile);
        }
    }

    private void flattenPDF(Task task, String sessionID, long questionID) {
        // Stays null if the failure happens before Store.getStore(), so taskFailed can receive a
        // null preferences object.
        SharedPreferences sp = null;
        try {
            LogUtil.logInformation(MWLogSubType.Background, TAG, "flattenPDF(): start - Task = " + task.getName());
            // A cancelled task returns here without reporting success or failure.
            if (shouldCancelTask(task, sessionID, App.getSessionToken(), "flattenPDF()")) { return; }
            sp = Store.getStore();
            PDFUtil.flattenPDFViaRewrite(questionID);
            taskSucceeded(task, sp, sessionID);
        } catch (Exception ex) {
            String errorMessage = "Error performing task " + task.getName() + " from session " + sessionID + " - " + ex.getMessage();
            LogUtil.logException(TAG, "flattenPDF(): " + errorMessage, ex);
            taskFailed(task, sp, sessionID, errorMessage);
        }
    }

}
