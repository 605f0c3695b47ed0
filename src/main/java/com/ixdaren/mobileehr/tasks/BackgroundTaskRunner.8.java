package com.ixdaren.mobileehr.tasks;

import android.app.IntentService;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.common.MWLogger;
import com.ixdaren.mobileehr.communications.WebServiceUtil;
import com.ixdaren.mobileehr.dataaccess.ManagedObjectContext;
import com.ixdaren.mobileehr.dataaccess.Store;
import com.ixdaren.mobileehr.dto.BoolRef;
import com.ixdaren.mobileehr.dto.StringRef;
import com.ixdaren.mobileehr.dto.TransactionEntry;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.Question;
import com.ixdaren.mobileehr.model.QuestionGroup;
import com.ixdaren.mobileehr.utilities.Bool;
import com.ixdaren.mobileehr.utilities.FileUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An IntentService that runs background sync tasks for the current client and reports progress
 * through ProgressHandler.
 */
public class BackgroundTaskRunner extends IntentService {
    private static final String TAG = LogUtil.makeTag(BackgroundTaskRunner.class);

    /**
     * Runs one normal sync against the shared store. It never throws: on failure the returned
     * string is the error message, so callers get a message either way.
     */
    private String normalSyncSubtask(String session) {
        Task task = Task.getTask(Task.Name.NORMAL_SYNC);

        MWLogger logger = WebServiceUtil.getLogger();

        try {

            logger.logDebug(MWLogSubType.Background, TAG, "normalSyncSubtask(): start - Task = " + task.getName());

            String subTaskMessage = normalSyncImpl(task, session, Store.getStore());
            return subTaskMessage;

        } catch (Exception ex) {

            String errorMsg = "Error performing task " + task.getName() + " from session " + session + " - " + ex.getMessage();

            logger.logException(TAG, "normalSyncSubtask(): " + errorMsg, ex);

            return errorMsg;

        }
    }

    /**
     * Loads the downloaded transaction file into the local store, applying deletes, then inserts,
     * then updates. It returns true only if every step finished without a counted error or an
     * exception. practiceChanged and clientChanged are only ever set to true, never reset, so the
     * caller must initialise them. CurrentClient must be non-null.
     */
    private boolean loadTransactionsFromFile(String session, SharedPreferences preferences, BoolRef practiceChanged, BoolRef clientChanged) {

        Task task = Task.getTask(Task.Name.LOAD_TRANSACTIONS);

        MWLogger logger = WebServiceUtil.getLogger();

        File file = null;

        try {
            logger.logDebug(MWLogSubType.Background, TAG, "loadTransactionsFromFile(): start");

            if (App.CurrentClient == null)
                throw new MEHRException("CurrentClient is null");

            // Update the progress dialog
            ProgressHandler handler = new ProgressHandler(task.getProgressIntentAction(), 100);
            handler.updateProgressTitle(task.getProgressTitle());

            // Get the file for this task
            file = FileUtil.getFileForTask(task);

            // The decoded results go into a file of the same name in the cache directory
            File temp = new File(App.AppContext.getCacheDir(), file.getName());
            // A leftover temp file from an earlier run is removed before decoding writes a new one
            // with the same name.
            FileUtil.deleteTempFile(temp);

            // Decode and decompress the "<operation>Result" data into the temp file
            FileUtil.decodeAndDecompressResultData(file, temp, task.getServiceOperation() + "Result", handler, true);

            // Initialize the lists of TransactionEntry objects, which will be used
            // for the deletes, inserts, and updates
            List<TransactionEntry> inserts = new ArrayList<>();
            List<TransactionEntry> deletes = new ArrayList<>();
            List<TransactionEntry> updates = new ArrayList<>();

            StringRef newGetTime = new StringRef();

            int errors = 0;
            BoolRef reloadNeeded = new BoolRef(false);

            // From here on, error messages and cleanup refer to the temp file
            file = temp;

            int recordsSaved = readTransactionsFile(temp, task, handler, deletes, inserts, updates, newGetTime);
            // With no records, the processing below is skipped, but the server time may still be
            // stored.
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
                Map<Long, Question> questionMap = new HashMap<>();

                try {
                    // Process the transaction entries in order, first the deletes, then the inserts,
                    // and finally the updates.
                    errors += loadDeleteTransactions(deletes, handler, practiceChanged, clientChanged, reloadNeeded);
                    // Inserted Question and QuestionGroup objects are collected in the maps by ID
                    // so that their references can be linked after all passes.
                    errors += loadInsertTransactions(inserts, handler, insertedAnswerGroups, insertedAnswers, questionGroupMap, questionMap, reloadNeeded);
                    // Updates receive insertedAnswers as well, so they see the answers added by
                    // the insert pass.
                    errors += loadUpdateTransactions(updates, handler, updatedAnswers, insertedAnswers, photoChanged, reloadNeeded);

                    // Tie the new Questions, QuestionGroups, AnswerGroups and Answers to the
                    // objects that they reference.
                    handler.updateProgressTitle("Updating Question references");
                    // Questions and QuestionGroups are linked before AnswerGroups and Answers. The
                    // change checks below read answer.questionObj.questionGroupObj, which must
                    // already be resolved. Linking runs only after all three passes, so an answer
                    // can refer to a question inserted in the same batch.
                    updateQuestionReferences(questionMap);

                    handler.updateProgressTitle("Updating QuestionGroup references");
                    updateQuestionGroupReferences(questionGroupMap);

                    handler.updateProgressTitle("Updating AnswerGroup references");
                    logger.logDebug(MWLogSubType.Background, TAG, "loadTransactionsFromFile(): Updating AnswerGroup references");
                    // Missing AnswerGroup or Answer references are only logged as warnings. Unlike
                    // the null checks below, they do not add to errors and do not make the load
                    // fail.
                    int missingReferences = 0;
                    for (AnswerGroup answerGroup : insertedAnswerGroups) {
                        // Each call returns how many references for that group could not be
                        // resolved.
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

                    // Any new Question or QuestionGroup counts as a practice data change, whatever
                    // group it belongs to.
                    if ((questionMap.size() > 0) || (questionGroupMap.size() > 0)) {
                        practiceChanged.setBool(true);
                    }
                    for (AnswerGroup answerGroup : insertedAnswerGroups) {
                        if (answerGroup.questionGroupObj == null) {
                            logger.logError(TAG, "loadTransactionsFromFile(): Error - questionGroupObj is null for AnswerGroupID=" + answerGroup.uniqueID + ", QuestionGroupID=" + answerGroup.questionGroup);
                            errors++;
                        } else {
                            // groupName must be non-null here. A null makes equals() throw, and
                            // the catch below then returns false for the whole load.
                            if (Bool.isTrue(answerGroup.questionGroupObj.isClientLevel) || answerGroup.questionGroupObj.groupName.equals("Users"))
                                clientChanged.setBool(true);
                            else
                                practiceChanged.setBool(true);

                            // If both flags have now been set to true, no need to continue looping through the answerGroups array
                            if (practiceChanged.getBool() && clientChanged.getBool())
                                break;
                        }
                    }
                    // This pass is skipped, or stops early, once both flags are set. So it does
                    // not check every answer. The file retrieval loops below check questionObj
                    // again for every inserted and updated answer.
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
                    // Files are fetched only for answers whose question resolved. An unresolved
                    // one adds to errors and is skipped rather than stopping the loop.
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

                        // A data blob that references GetEmailAttachment is not fetched as a PDF.
                        // Only other non-empty blobs are.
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

                    // The client photo is fetched only when an update flagged it, not for inserts.
                    if (photoChanged.getBool())
                        getClientPhotoFile(session, handler);

                    // Any error fails the load even though the database changes above have already
                    // been made. The temp file is not deleted on this path, and NewServerGetTime
                    // is not stored.
                    if (errors > 0) {
                        logger.logDebug(MWLogSubType.Background, TAG, "loadTransactionsFromFile(): errors = " + errors);
                        return false;
                    }

                } catch (Exception ex) {
                    logger.logException(TAG, "loadTransactionsFromFile(): Error processing transactions : " + ex.getMessage(), ex);
                    return false;
                }

            }

            // Store the newGetTime value if we've processed all of the transaction objects
            if (ManagedObjectContext.getTransactionObjectsCount() == 0) {
                if (!TextUtils.isEmpty(newGetTime.getString())) {
                    // commit() writes synchronously, so the stored time is on disk before this
                    // method returns.
                    preferences.edit().putString("NewServerGetTime", newGetTime.getString()).commit();
                    logger.logDebug(MWLogSubType.Background, TAG, "loadTransactionsFromFile(): Stored NewServerGetTime " + newGetTime.getString());
                }
            }

            // A pending reload only replaces NOTHING. Any other after-save action already queued
            // is left unchanged.
            if ((App.ActionAfterSave == App.AfterSaveAction.NOTHING) && (reloadNeeded.getBool()))
                App.ActionAfterSave = App.AfterSaveAction.RELOAD_PAGE;

            // The transaction entries were loaded, so the temp file is no longer needed
            FileUtil.deleteTempFile(file);

            return true;

        } catch (Exception ex) {

            // file is null if the failure happened before getFileForTask returned. After the
            // reassignment above it names the temp file.
            String errorMsg = "loadTransactionsFromFile(): Error loading data from " + task.getName() + " file '" + (file == null ? "null" : file.getName()) + "' - " + ex.getMessage();

            logger.logException(TAG, errorMsg, ex);

            return false;
        }
    }

    /**
     * Streams the decoded JSON object from file. Results go into the three lists and newGetTime is
     * set. Returns the record count reported by readResultsFromTransactionFile, which is 0 if the
     * results property holds nothing to load.
     */
    private int readTransactionsFile(File file, Task task, ProgressHandler handler, List<TransactionEntry> deletes, List<TransactionEntry> inserts, List<TransactionEntry> updates, StringRef newGetTime) throws IOException {

        MWLogger logger = WebServiceUtil.getLogger();

        JsonReader reader = null;

        try {
            logger.logDebug(MWLogSubType.Background, TAG, "readTransactionsFile(): Loading data from " + file.getName() + " file, length = " + file.length() + " bytes, path = " + file.getPath());

            // Initialize variables for tracking which portion of the file is being accessed
            boolean pending = true;
            boolean pendingCallbacks = true;
            // This only decides whether a missing newGetTime is worth a warning.
            boolean hasLocalTransactions = (ManagedObjectContext.getTransactionObjectsCount() > 0);

            // Initialize other variables
            int totalCount = 0;

            // Initialize JsonReader with the temporary file
            reader = new JsonReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            reader.beginObject();

            // Read properties until both the results and newGetTime have been seen
            while (pending || pendingCallbacks) {
                String propertyName = reader.nextName();
                if (propertyName.equals(task.getServiceOperation() + "Result")) {

                    // The pending flag is cleared only after the results have loaded. If reading
                    // fails, the exception leaves the loop instead of marking the results as seen.
                    totalCount = readResultsFromTransactionFile(reader, file, propertyName, handler, deletes, inserts, updates, logger);

                    // Set flag only after you have loaded the results
                    pending = false;

                } else if (propertyName.equals("newGetTime")) {

                    // A JSON null is stored as a null string, and the caller then skips saving it.
                    // The warning is logged only when no local transactions are pending, because
                    // in that case the time would otherwise have been stored.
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

                    reader.skipValue();
                }
            }

            return totalCount;

        } finally {

            // A failure to close is logged and swallowed, so it never replaces the result or an
            // exception thrown while reading.
            try {
                if (reader != null)
                    reader.close();
            } catch (Exception ex) {
                logger.logException(TAG, "readTransactionsFile(): Error closing JsonReader - " + ex.getMessage(), ex);
            }
        }
    }

}
