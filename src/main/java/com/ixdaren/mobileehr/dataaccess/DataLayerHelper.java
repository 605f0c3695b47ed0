package com.ixdaren.mobileehr.dataaccess;

import android.content.SharedPreferences;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.Log;

import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.HandlesError;
import com.ixdaren.mobileehr.common.HandlesProgress;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.common.MWLogger;
import com.ixdaren.mobileehr.communications.Broadcaster;
import com.ixdaren.mobileehr.communications.WebServiceUtil;
import com.ixdaren.mobileehr.components.SecurityUtil;
import com.ixdaren.mobileehr.dto.FileDataEntity;
import com.ixdaren.mobileehr.dto.FileToUpload;
import com.ixdaren.mobileehr.dto.TransactionEntry;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.Clients;
import com.ixdaren.mobileehr.model.MWActionType;
import com.ixdaren.mobileehr.model.MWClientStatus;
import com.ixdaren.mobileehr.model.MWClientType;
import com.ixdaren.mobileehr.model.MWFileSource;
import com.ixdaren.mobileehr.model.ManagedObject;
import com.ixdaren.mobileehr.model.Question;
import com.ixdaren.mobileehr.model.QuestionGroup;
import com.ixdaren.mobileehr.model.realm.ChatAttachment;
import com.ixdaren.mobileehr.model.realm.ChatMessage;
import com.ixdaren.mobileehr.model.realm.ClientInfo;
import com.ixdaren.mobileehr.model.realm.MLog;
import com.ixdaren.mobileehr.model.realm.SessionCredentials;
import com.ixdaren.mobileehr.tasks.BackgroundTaskRunner;
import com.ixdaren.mobileehr.tasks.ProgressHandler;
import com.ixdaren.mobileehr.tasks.Task;
import com.ixdaren.mobileehr.utilities.Bool;
import com.ixdaren.mobileehr.utilities.DateTimeUtil;
import com.ixdaren.mobileehr.utilities.FileUtil;
import com.ixdaren.mobileehr.utilities.GroupUtil;
import com.ixdaren.mobileehr.utilities.JSONUtil;
import com.ixdaren.mobileehr.utilities.JavaUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.ManagedObjectUtil;
import com.ixdaren.mobileehr.utilities.PasswordGenerator;
import com.ixdaren.mobileehr.utilities.QuestionUtility;
import com.ixdaren.mobileehr.utilities.SoundUtil;
import com.ixdaren.mobileehr.utilities.URLHelper;
import com.ixdaren.mobileehr.utilities.Util;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Utility type routines for moving data to and from the server and for manipulating core data records.
 */
public class DataLayerHelper {

    /**
     * The tag prefixes every log line written by this class.
     */
    private static final String TAG = LogUtil.makeTag(DataLayerHelper.class);

    /**
     * Create a new client and associated new record in practice core data store.
     *
     * @param clientType the mobile type of the client (doula, lc, maia)
     * @param groupName  name of the question group holding the record number question
     * @return return the new client
     */
    public static Clients createNewClient(MWClientType clientType, String groupName) {
        WebServiceUtil.getLogger().logDebug(TAG, "createNewClient(): clientType=" + clientType + ", groupName=" + groupName);

        Clients newClient = new Clients();
        newClient.uniqueID = generateUniqueID();

        AnswerGroup userAnswerGroup = QuestionUtility.createAnswerGroup("Users", null);
        userAnswerGroup.clientID = newClient.uniqueID;

        // create record number answer for new client and also create nb record number answer
        String recordNumber = setRecordNumber(userAnswerGroup, groupName);
        setNewbornRecordNumber(userAnswerGroup);

        newClient.active = true;
        newClient.createdDate = new Date();
        newClient.lastUpdated = newClient.createdDate;
        newClient.setClientType(clientType);
        newClient.userObj = userAnswerGroup;
        newClient.user = userAnswerGroup.uniqueID;
        newClient.setRecordNumber(recordNumber);

        // A doula client is always flagged pregnant without a pregnancy answer. Only the Maia case
        // with primary care hidden also creates the "are you pregnant?" answer.
        if (clientType == MWClientType.MWClientTypeDoula) {
            // for doula, set client as pregnant
            newClient.setIsPregnant(true);
        } else if (App.IsMaia && clientType == MWClientType.MWClientTypeUnspecified && App.HidePrimaryCare) {
            // if hiding primary care field, then initialize the pregnancy answer immediately
            setIsPregnant(newClient, userAnswerGroup);
        }

        // The back-reference is set last, after all child groups and answers hang off
        // userAnswerGroup.
        userAnswerGroup.clientObj = newClient;
        return newClient;
    }

    // Initializes the IsPregnant client and pregnancy answer
    private static void setIsPregnant(Clients client, AnswerGroup userAnswerGroup) {
        final Boolean isPregant = true;  // new client is pregnant
        client.setIsPregnant(isPregant);

        // add pregnancy answer
        AnswerGroup currentPregnancyGroup = QuestionUtility.createAnswerGroup("currentPregnancy", userAnswerGroup);
        Question areYouPregnantQuestion = QuestionUtility.getQuestionByName("are you pregnant?", "currentPregnancy");
        Answer pregnantAnswer = QuestionUtility.createNewAnswer(areYouPregnantQuestion, currentPregnancyGroup);
        pregnantAnswer.setYesNo(isPregant);
    }

    // Initializes the nb record number for a new client
    private static void setNewbornRecordNumber(AnswerGroup userAnswerGroup) {

        final String nbQuestionName = "newbornRecordNumber";
        final String nbGroupName = GroupUtil.getNewbornGroupName();

        setRecordNumber(userAnswerGroup, nbQuestionName, nbGroupName);
    }

    // Initializes the record number for a new client
    private static String setRecordNumber(AnswerGroup userAnswerGroup, String groupName) {

        final String questionName = "record number";
        return setRecordNumber(userAnswerGroup, questionName, groupName);
    }

    // Initializes a record number for a new client
    private static String setRecordNumber(AnswerGroup userAnswerGroup, String questionName, String groupName) {

        Question questionRecordNumber = QuestionUtility.getQuestionByName(questionName, groupName);
        AnswerGroup subGroupRecordNumber = QuestionUtility.createAnswerGroup(groupName, userAnswerGroup);

        Question questionPassword = QuestionUtility.getQuestionByName("password", groupName);
        // The password answer is created only when the group defines a "password" question. It is
        // created even when no record number is generated below.
        if (questionPassword != null) {
            Answer answerPassword = QuestionUtility.createNewAnswer(questionPassword, subGroupRecordNumber);
            answerPassword.setComment(PasswordGenerator.Generate(5, 7));
        }

        // If we need to know whether to generate the record number or not, check this answer.
        // If it doesn't exist, then default behavior is to generate a record number.
        final String autoGenerateRecordNumberQuestionName = "auto-generate record number";
        final String autoGenerateRecordNumberGroupName = "Practice";

        Answer autoGenerateRecordNumber = QuestionUtility.getAnswerForQuestionName(autoGenerateRecordNumberQuestionName, null, autoGenerateRecordNumberGroupName);

        // If the practice defines the auto-generate answer and its yes/no is null or false, this
        // returns null. By then the sub-group and any password answer already exist, and
        // createNewClient stores a null record number.
        if (autoGenerateRecordNumber != null) {
            if (autoGenerateRecordNumber.getYesNo() == null || !autoGenerateRecordNumber.getYesNo()) {
                return null;
            }
        }

        // create record number answer
        Answer answer = QuestionUtility.createNewAnswer(questionRecordNumber, subGroupRecordNumber);

        // Set the record number to a random 7 digit number greater than 1 million.
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            if (App.LogToConsole) {
                Log.d(TAG, "setRecordNumber(): Thread interrupted - " + e.getMessage() + " - ignored");
            }
        }
        SecureRandom seedGenerator = new SecureRandom();
        // BigInteger reads these 4 seed bytes as a signed value between -2147483648 and
        // 2147483647.
        byte[] seed = seedGenerator.generateSeed(4); // 4 bytes for seed
        BigInteger bi = new BigInteger(seed);
        long timeStamp = bi.longValue();
        // if we're doing the newborn record number we need to differ by at least one
        if (questionName.equals("newbornRecordNumber")) {
            timeStamp++;
        }
        SecureRandom secureRandom = new SecureRandom();
        secureRandom.setSeed(timeStamp);
        // nextDouble is in [0, 1), so number is in [0, 1000000) and finalValue is in [1000000,
        // 2000000). After the cast the string is always 7 digits, from "1000000" to "1999999".
        double number = secureRandom.nextDouble() * 1000000;
        double finalValue = number + 1000000;
        int iNumber = (int) finalValue;
        String newRecordNumber = "" + (iNumber);
        answer.setComment(newRecordNumber);
        return answer.getComment();
    }

    /**
     * Generate random, unique id based on a time stamp and SecureRandom object.
     */
    public static long generateUniqueID() {

        SecureRandom secureRandom = new SecureRandom();
        byte[] newRandomBytes = new byte[4];
        secureRandom.nextBytes(newRandomBytes);
        // BigInteger reads the 4 bytes as a signed two's-complement number, so randomBits can be
        // negative.
        long randomBits = new BigInteger(newRandomBytes).longValue();

        int RANDOM_ID_BITS = 32; // leverage 32 bits beyond time
        long id = System.currentTimeMillis(); // milliseconds
        id *= 10000; // transform to .1 microseconds
        id += 621355968000000000L; // convert from 1970 epoch to 100ns from 1/1/0001
        // The low 32 bits take the signed random value, which runs from -2147483648 to 2147483647.
        // A negative value borrows from the shifted time bits.
        id = (id << RANDOM_ID_BITS) + randomBits;
        id = Math.abs(id); // making positive number

        // keep the id within 52 bits
        final long MAX_LONG_IN_ST = 4503599627370495L;
        // 4503599627370495 is 2^52 - 1, so the id is always between 0 and 4503599627370495. The
        // mask also clears the sign bit, even in the one case where Math.abs(Long.MIN_VALUE) stays
        // negative.
        id = id & MAX_LONG_IN_ST;

        return id;
    }

    /**
     * Clear all change flags on all managed objects.
     */
    public static void clearChangeFlags() {
        LogUtil.logInformation(MWLogSubType.Save, TAG, "clearChangeFlags()");
        Clients currentClient = App.CurrentClient;

        // Nothing is cleared when there is no current client or user group.
        if (currentClient != null && currentClient.userObj != null) {
            clearAnswerGroupChangeFlags(currentClient.userObj.answerGroups);
            currentClient.deleted = false;
            currentClient.changed = false;
            currentClient.added = false;
        }
    }

    /*
     * Clear changed flags for a set of answer groups and their children
     *
     * @param  answerGroups   child answer groups
     */
    private static void clearAnswerGroupChangeFlags(ArrayList<AnswerGroup> answerGroups) {
        // All levels are cleared recursively, unlike hasChangeFlags, which checks only one level.
        for (AnswerGroup answerGroup : answerGroups) {
            answerGroup.deleted = false;
            answerGroup.changed = false;
            answerGroup.added = false;

            if (answerGroup.answerGroups != null) {
                clearAnswerGroupChangeFlags(answerGroup.answerGroups);
            }

            if (answerGroup.answers != null) {
                for (Answer childAnswer : answerGroup.answers) {
                    childAnswer.deleted = false;
                    childAnswer.changed = false;
                    childAnswer.added = false;
                }
            }
        }
    }

    /**
     * Find how many fetuses.
     *
     * @return the fetus count
     */
    public static int getFetusCount() {
        final String questionName = "are you pregnant?";
        final String groupName = "Lactation Health Details"; // we want this answer group even for doula.
        // An answer of yes to "are you pregnant?" returns 0 before any multiples answer is read.
        Answer fetusAnswer = QuestionUtility.getAnswerForQuestionName(questionName, null, groupName);
        if (fetusAnswer != null && Bool.isTrue(fetusAnswer.getYesNo())) {
            // If she is pregnant, return 0.

            return 0;
        } else {
            fetusAnswer = QuestionUtility.getAnswerForQuestionName("multiples?", null, groupName);
            // With multiples answered yes, the count comes from the combo text. Twins is 2, up to
            // Sextuplets at 6, and blank or unknown text is 1.
            if (fetusAnswer != null && Bool.isTrue(fetusAnswer.getYesNo())) {
                // we have multiples, how many?
                fetusAnswer = QuestionUtility.getAnswerForQuestionName("how many multiples", null, groupName);
                if (fetusAnswer != null && !TextUtils.isEmpty(fetusAnswer.getComboSelection()) && !JavaUtil.isWhitespace(fetusAnswer.getComboSelection())) {
                    if (fetusAnswer.getComboSelection().equals("Twins")) {
                        return 2;
                    } else if (fetusAnswer.getComboSelection().equals("Triplets")) {
                        return 3;
                    } else if (fetusAnswer.getComboSelection().equals("Quadruplets")) {
                        return 4;
                    } else if (fetusAnswer.getComboSelection().equals("Quintuplets")) {
                        return 5;
                    } else if (fetusAnswer.getComboSelection().equals("Sextuplets")) {
                        return 6;
                    } else {
                        return 1;
                    }
                } else {
                    // no count of multiples selected
                    return 1;
                }
            }
        }

        // No multiples answer, or a no answer, means one.
        return 1;
    }

    /**
     * Determine the gender of the client and their pregnancy state.
     *
     * @return the client status
     */
    public static MWClientStatus getClientStatus() {
        Clients client = App.CurrentClient;

        // No client, the doula app and doula clients all count as female pregnant. Lactation
        // clients follow the pregnant flag only.
        if (client == null) {
            return MWClientStatus.MWClientStatusFemalePregnant;
        }

        if (App.IsMDoula) {
            return MWClientStatus.MWClientStatusFemalePregnant;
        }

        if (client.getClientType() == MWClientType.MWClientTypeDoula) {
            return MWClientStatus.MWClientStatusFemalePregnant;
        }

        if (client.getClientType() == MWClientType.MWClientTypeLactation) {
            if (client.getIsPregnant()) {
                return MWClientStatus.MWClientStatusFemalePregnant;
            } else {
                return MWClientStatus.MWClientStatusFemale;
            }
        }

        AnswerGroup basicGroup = null;
        String basicGroupName = GroupUtil.getBasicGroupName();

        if (App.IsMHealthCare || (App.IsMaia && !App.HidePrimaryCare)) {
            String dobQuestionName = "DOB";
            Answer dobAnswer = QuestionUtility.getAnswerForQuestionName(dobQuestionName, basicGroup, basicGroupName);
            if (dobAnswer != null && dobAnswer.getDateTime() != null) {
                // age in years, using milliseconds per 365-day year
                int age = (int) (DateTimeUtil.timeDifference(dobAnswer.getDateTime(), new Date()) / 31536000000L);

                if (age <= 13) {
                    return MWClientStatus.MWClientStatusChild;
                }
            }
        }

        String genderQuestionName = "gender";

        Answer gender = QuestionUtility.getAnswerForQuestionName(genderQuestionName, basicGroup, basicGroupName);

        if (gender == null) {
            // Without a gender answer MHealthCare assumes male. Other apps create a gender answer
            // set to no (female), which becomes a new answer in the data.
            if (App.IsMHealthCare) {
                return MWClientStatus.MWClientStatusMale;
            }

            gender = createGender(basicGroupName);
        }

        if (gender.getYesNo() != null) {
            // A yes answer means male. For a female, a pregnancy, transfer date or delivery date
            // means female pregnant.
            if (gender.getYesNo()) {
                return MWClientStatus.MWClientStatusMale;
            } else {
                if (!client.getIsPregnant() && client.getTransferDate() == null && client.getActualDeliveryDate() == null) {
                    return MWClientStatus.MWClientStatusFemale;
                } else {
                    return MWClientStatus.MWClientStatusFemalePregnant;
                }
            }
        }

        // A gender answer with a null yes/no counts as female pregnant.
        return MWClientStatus.MWClientStatusFemalePregnant;
    }

    /**
     * Create gender answer (for client).
     *
     * @param groupName the question group name
     * @return the new client gender
     */

    private static Answer createGender(String groupName) {
        String genderQuestionName = "gender";

        AnswerGroup basicGroup = null;
        AnswerGroup answerGroupBasic = QuestionUtility.getOrCreateAnswerGroup(groupName, basicGroup);
        Answer gender = QuestionUtility.createAnswerForQuestionName(genderQuestionName, answerGroupBasic);
        // A no answer marks the new gender as female.
        gender.setYesNo(false);
        return gender;
    }

    /**
     * Determine if answer group is newly created.
     *
     * @param answerGroup the answer group
     * @return {@code true} if answer group is newly created
     */
    public static boolean isNew(AnswerGroup answerGroup) {
        // A null group is never new.
        return answerGroup != null && answerGroup.isNew;
    }

    /**
     * Delete answers for given question name.
     *
     * @param questionName the question name
     * @param groupName    the group name
     */
    public static void deleteAnswersForQuestionName(String questionName, String groupName) {
        Question question = QuestionUtility.getQuestionByName(questionName, groupName);
        // The answer is looked up only when the group defines the question.
        if (question != null) {
            Answer answer = QuestionUtility.getAnswerForQuestionName(questionName, null, groupName);
            if (answer != null) {
                ManagedObjectUtil.deleteAnswer(answer);
            }
        }
    }

    /**
     * Save all changed Core Data objects to Transaction records (for a push operation). For an existing client, the
     * client record is also written to the Transaction table with an action of 'refresh'.
     * <p>
     * This method also logs transaction attempts.
     *
     * @throws MEHRException if the save fails
     */
    public static void saveContext() {
        try {
            LogUtil.logInformation(MWLogSubType.Save, TAG, "saveContext(): called");
            if (App.isExistingClient()) {
                // This order matters. Change flags are first turned into inserted, updated and
                // deleted entries, then cleared, so the same edits are not queued again on the
                // next save.
                updateChangeFlags();

                // clear after updating
                DataLayerHelper.clearChangeFlags(); // this ensures that no redundant data gets pushed next time
            }

            // For an existing client, the refresh transaction is queued before any insert, delete
            // or update transaction from this save.
            if (ManagedObjectContext.hasChanges()) {
                // For an existing client, create a refresh transaction record for the client.
                Clients newClient = App.CurrentClient;

                if (newClient != null && App.isExistingClient()) {
                    createClientRefreshTransaction(newClient.uniqueID);
                }

                List<? extends ManagedObject> insertedObjects;
                List<? extends ManagedObject> deletedObjects;
                List<? extends ManagedObject> updatedObjects;

                // Inserts are written first, then deletes, then updates. Copies are taken so the
                // lists stay stable while transactions are created.
                insertedObjects = ManagedObjectContext.getInsertedObjectsCopy();
                LogUtil.logInformation(MWLogSubType.Save, TAG, "saveContext(): creating insert transactions for " + insertedObjects.size() + " insertedObjects");
                createTransactions(MWActionType.MWActionTypeInsert, insertedObjects);

                deletedObjects = ManagedObjectContext.getDeletedObjectsCopy();
                LogUtil.logInformation(MWLogSubType.Save, TAG, "saveContext(): creating delete transactions for " + deletedObjects.size() + " deletedObjects");
                createTransactions(MWActionType.MWActionTypeDelete, deletedObjects);

                updatedObjects = ManagedObjectContext.getUpdatedObjectsCopy();
                LogUtil.logInformation(MWLogSubType.Save, TAG, "saveContext(): creating update transactions for " + updatedObjects.size() + " updatedObjects");
                createTransactions(MWActionType.MWActionTypeUpdate, updatedObjects);

                // The counts passed here are the sizes of the copies taken above.
                ManagedObjectContext.clearChangedObjects(insertedObjects.size(), updatedObjects.size(), deletedObjects.size());
            }
            LogUtil.logInformation(MWLogSubType.Save, TAG, "saveContext(): succeeded");
        } catch (Exception e) {
            String msg = String.format("save context error : %s", e.getMessage());
            LogUtil.logError(TAG, "saveContext(): " + msg);
            // Any failure, including one from the helpers, reaches the caller as MEHRException
            // with the original as cause.
            throw new MEHRException(msg, e);
        }
    }

    /**
     * Initiate save to server, or save pending new client data to a local file.
     *
     * @param showProgressNow    set to {@code true} to save even if a sync ran recently
     * @param progressHandler    the progress handler used to update UI based on progress events
     * @param handlesError       the error handler used to handle errors
     */
    public static void saveImpl(boolean showProgressNow, HandlesProgress progressHandler, HandlesError handlesError) {

        try {
            // A recent sync is skipped unless the caller forces the save. The after-save broadcast
            // is still sent so listeners are not left waiting.
            if (!showProgressNow && App.syncRanRecently()) {
                LogUtil.logInformation(TAG, "saveImpl(): nothing to save");
                // Even though there isn't anything to save, still send the broadcast.
                Broadcaster.sendPerformActionAfterSaveBroadcast();
                return;
            }

            // An existing client or a new client being submitted always goes to the server. An
            // unsubmitted new client is written only to a local file. Any other state just
            // broadcasts.
            if (App.isExistingClient() || App.SubmittingNewClientData) {
                // For an existing client or a new client whose data is being submitted, sync with the server.
                WebServiceUtil.normalSync(progressHandler, handlesError);
            } else {
                if (App.isUnsubmittedNewClient()) {
                    // new client, save data to the file
                    LogUtil.logInformation(TAG, "saving new client data to local file");
                    FileUtil.savePendingDataToFile();

                    Task task = Task.getTask(Task.Name.UPLOAD_MLOGS);
                    // The mlog upload task runs after the file is saved, and its progress title is
                    // shown first.
                    progressHandler.showProgressView(task.getProgressTitle());
                    BackgroundTaskRunner.submitTask(task);
                } else {
                    // Even though there isn't anything to save, still send the broadcast.
                    Broadcaster.sendPerformActionAfterSaveBroadcast();
                }
            }
        } catch (Exception e) {
            // Errors are handed to handlesError and never rethrown.
            handlesError.handleError("An error occurred saving data.", e, TAG, "saveImpl()");
        }
    }

    /**
     * Write practice specific data to a file for use during login (before sync with server).
     *
     * @param task            the task whose files are written
     * @param sharedPrefs     shared preferences holding the record counts
     * @param progressHandler the progress handler, or null to create one for the task
     * @return true if data saved to file
     */
    public static boolean savePracticeDataToFile(Task task, SharedPreferences sharedPrefs, ProgressHandler progressHandler) {
        MWLogger logger = WebServiceUtil.getLogger();
        logger.logDebug(MWLogSubType.Save, TAG, "savePracticeDataToFile(): started");

        // A progress handler made here moves through fixed steps of 10, 30, 50, 70 and 90. A
        // caller's handler instead moves up 3 from its current value at each step.
        final boolean isProgressHandlerParamProvided = progressHandler != null;

        String fileNameForErrorReporting = null;
        try {
            if (!isProgressHandlerParamProvided) {
                progressHandler = new ProgressHandler(task.getProgressIntentAction(), 100);
            }

            // get temp file for the task
            File savedSessionDataFile = FileUtil.getTempFileForTask(task);
            fileNameForErrorReporting = savedSessionDataFile.getName();

            // delete temp file if it exists
            FileUtil.deleteTempFile(savedSessionDataFile);

            StringBuilder preSavePracticeDataLogText = new StringBuilder(); // for reporting on successful save
            JSONArray jsonPracticeDataArray = new JSONArray();

            // client id value
            JSONUtil.addDataPairToJSONArray("ClientID", App.getClientUniqueID(), jsonPracticeDataArray);
            preSavePracticeDataLogText.append("ClientID, ");
            progressHandler.updateProgress(!isProgressHandlerParamProvided ? 10 : progressHandler.ProgressValue + 3, "Preparing QuestionGroups", "");

            // question groups
            logger.logDebug(MWLogSubType.Save, TAG, "savePracticeDataToFile(): Preparing QuestionGroups");
            JSONUtil.addDataPairToJSONArray("QuestionGroups", App.QuestionGroups.values(), jsonPracticeDataArray);
            preSavePracticeDataLogText.append(App.QuestionGroups.size()).append(" QuestionGroups, ");
            progressHandler.updateProgress(!isProgressHandlerParamProvided ? 30 : progressHandler.ProgressValue + 3, "Preparing Questions", "");

            // populate new JSONArray with questions
            logger.logDebug(MWLogSubType.Save, TAG, "savePracticeDataToFile(): Preparing Questions");
            JSONArray jsonQuestionArray = new JSONArray();
            for (QuestionGroup questionGroup : App.QuestionGroups.values()) {
                JSONUtil.convertAndAppendCollectionToJSONArray(questionGroup.questions, jsonQuestionArray);
            }

            // now add the questions to the data array
            JSONUtil.addDataPairToJSONArray("Questions", jsonQuestionArray, jsonPracticeDataArray);
            preSavePracticeDataLogText.append(jsonQuestionArray.length()).append(" Questions, ");

            // save counts
            sharedPrefs.edit().putInt("QuestionGroupCount", App.QuestionGroups.size()).putInt("QuestionCount", jsonQuestionArray.length()).commit();

            progressHandler.updateProgress(!isProgressHandlerParamProvided ? 50 : progressHandler.ProgressValue + 3, "Preparing AnswerGroups & Answers", "");

            logger.logDebug(MWLogSubType.Save, TAG, "savePracticeDataToFile(): " + "Preparing AnswerGroups & Answers");

            // The stored AnswerCount, or three answers per group when none is stored, only sizes
            // the list. It does not limit it.
            int answerCount = sharedPrefs.getInt("AnswerCount", App.AnswerGroups.size() * 3); // size the array using a calculation, if we have an existing value use it
            List<AnswerGroup> modifiedPracticeAnswerGroupArray = new ArrayList<>(App.AnswerGroups.size());
            List<Answer> modifiedPracticeAnswerArray = new ArrayList<>(answerCount);

            for (AnswerGroup answerGroup : App.AnswerGroups) {
                // don't process anything that is not practice related (which would exclude the users record upon which the client record depends)

                if (!answerGroup.questionGroupObj.groupName.equals("Users") && !answerGroup.questionGroupObj.isClientLevel) {
                    modifiedPracticeAnswerGroupArray.add(answerGroup);
                    modifiedPracticeAnswerArray.addAll(answerGroup.answers);
                }
            }

            JSONUtil.addDataPairToJSONArray("PracticeAnswerGroups", modifiedPracticeAnswerGroupArray, jsonPracticeDataArray);
            JSONUtil.addDataPairToJSONArray("PracticeAnswers", modifiedPracticeAnswerArray, jsonPracticeDataArray);

            preSavePracticeDataLogText.append(modifiedPracticeAnswerGroupArray.size()).append(" AnswerGroups, ").append("and ").append(modifiedPracticeAnswerArray.size()).append(" Answers");

            // AnswerCount is reset here to the practice answers only. saveClientDataToFile later
            // adds the client answers on top.
            sharedPrefs.edit().putInt("AnswerGroupCount", App.AnswerGroups.size()).putInt("AnswerCount", modifiedPracticeAnswerArray.size()).commit();

            progressHandler.updateProgress(!isProgressHandlerParamProvided ? 70 : progressHandler.ProgressValue + 3, "Saving to file", "");

            logger.logDebug(TAG, "savePracticeDataToFile(): Saving to practice data file: " + preSavePracticeDataLogText.toString());

            // finally, get the JSONArray string and write to file
            String jsonPracticeDataArrayString = jsonPracticeDataArray.toString();

            // short delay before writing the file
            Thread.sleep(10);

            // write file
            FileUtil.saveStringToFile(jsonPracticeDataArrayString, savedSessionDataFile, progressHandler, false);

            progressHandler.updateProgress(!isProgressHandlerParamProvided ? 90 : progressHandler.ProgressValue + 3, "Finalizing", "");

            // delete the old file and move the new temp file in its place
            File saveSessionDataFile = FileUtil.getFileForTask(task);
            fileNameForErrorReporting = saveSessionDataFile.getName();

            logger.logDebug(MWLogSubType.Save, TAG, "savePracticeDataToFile(): deleting old " + saveSessionDataFile.getName() + " file");
            // The old file is removed before the rename because renameTo does not replace an
            // existing target on every platform.
            FileUtil.deleteOldFile(saveSessionDataFile);

            logger.logDebug(MWLogSubType.Save, TAG, "savePracticeDataToFile(): renaming temp file " + savedSessionDataFile.getName() + " to " + saveSessionDataFile.getName());
            // A failed rename is raised as MEHRException so the catch below logs it and the method
            // returns false.
            if (!savedSessionDataFile.renameTo(saveSessionDataFile)) {
                String msg = "Failed to rename temp file to file " + saveSessionDataFile.getName();
                throw new MEHRException(msg);

            }

            return true;
        } catch (Exception e) {
            // Every failure, including a null progress handler source or a missing question group,
            // ends here and returns false instead of throwing.
            logger.logException(TAG, "savePracticeDataToFile(): Error saving practice data to file '" + fileNameForErrorReporting + "' - " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Write client specific data to a file for use during client switching.
     *
     * @param task            the task whose files are written
     * @param sharedPrefs     shared preferences holding the record counts
     * @param progressHandler the progress handler, or null to create one for the task
     * @return true if client data file saved to file
     */
    public static boolean saveClientDataToFile(Task task, SharedPreferences sharedPrefs, ProgressHandler progressHandler) {
        MWLogger logger = WebServiceUtil.getLogger();
        logger.logDebug(MWLogSubType.Save, TAG, "saveClientDataToFile(): start");

        final boolean isProgressHandlerParamProvided = progressHandler != null;
        String fileNameForErrorReporting = null;
        try {
            if (!isProgressHandlerParamProvided) {
                progressHandler = new ProgressHandler(task.getProgressIntentAction(), 100);
            }

            File savedSessionDataFile = FileUtil.getTempFileForTask(task);
            fileNameForErrorReporting = savedSessionDataFile.getName();

            // delete temp file if it exists
            FileUtil.deleteTempFile(savedSessionDataFile);

            StringBuilder jsonClientDataLogText = new StringBuilder(); // for reporting on successful save
            JSONArray jsonClientDataArray = new JSONArray();

            // client id
            JSONUtil.addDataPairToJSONArray("ClientID", App.getClientUniqueID(), jsonClientDataArray);
            jsonClientDataLogText.append("ClientID, ");
            progressHandler.updateProgress(!isProgressHandlerParamProvided ? 10 : progressHandler.ProgressValue + 3, "Preparing client record", "");

            // client
            logger.logDebug(MWLogSubType.Save, TAG, "saveClientDataToFile(): Preparing client record");
            JSONUtil.addDataPairToJSONArray("Client", App.CurrentClient, jsonClientDataArray);

            jsonClientDataLogText.append("Client, ");

            progressHandler.updateProgress(!isProgressHandlerParamProvided ? 40 : progressHandler.ProgressValue + 3, "Preparing AnswerGroups & Answers", "");
            logger.logDebug(MWLogSubType.Save, TAG, "saveClientDataToFile(): Preparing AnswerGroups & Answers");

            // answer groups and answers
            int answerCount = sharedPrefs.getInt("AnswerCount", App.AnswerGroups.size() * 3); // size the array using a calculation, if we have an existing value use it
            List<AnswerGroup> modifiedClientAnswerGroupArray = new ArrayList<>(App.AnswerGroups.size());
            List<Answer> modifiedClientAnswerArray = new ArrayList<>(answerCount);

            for (AnswerGroup answerGroup : App.AnswerGroups) {
                // only include the users record and client level groups
                if (answerGroup.questionGroupObj.groupName.equals("Users") || answerGroup.questionGroupObj.isClientLevel) {
                    modifiedClientAnswerGroupArray.add(answerGroup);
                    modifiedClientAnswerArray.addAll(answerGroup.answers);
                }
            }

            JSONUtil.addDataPairToJSONArray("ClientAnswerGroups", modifiedClientAnswerGroupArray, jsonClientDataArray);
            JSONUtil.addDataPairToJSONArray("ClientAnswers", modifiedClientAnswerArray, jsonClientDataArray);

            // update any logging we'll want to do after save is complete
            jsonClientDataLogText.append(modifiedClientAnswerGroupArray.size()).append(" AnswerGroups, ").append("and ").append(modifiedClientAnswerArray.size()).append(" Answers");

            // add the client answer count to the answer count saved for the practice data
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            // The client answer count is added to the value read from preferences. That value is
            // the practice count only when savePracticeDataToFile ran first. For example, 900
            // practice answers and 120 client answers store 1020.
            int clientWithPracticeQAndACount = answerCount + modifiedClientAnswerArray.size();
            prefsEditor.putInt("AnswerCount", clientWithPracticeQAndACount).commit();

            progressHandler.updateProgress(!isProgressHandlerParamProvided ? 65 : progressHandler.ProgressValue + 3, "Preparing User Preferences", "");
            logger.logDebug(MWLogSubType.Save, TAG, "saveClientDataToFile(): " + "Preparing User Preferences");

            progressHandler.updateProgress(!isProgressHandlerParamProvided ? 70 : progressHandler.ProgressValue + 3, "Saving to file", "");

            logger.logDebug(TAG, "saveClientDataToFile(): Saving to client data file: " + jsonClientDataLogText.toString());

            // save the live data
            FileUtil.saveStringToFile(jsonClientDataArray.toString(), savedSessionDataFile, progressHandler, false);

            progressHandler.updateProgress(!isProgressHandlerParamProvided ? 90 : progressHandler.ProgressValue + 3, "Finalizing", "");

            // delete the old file and move the temp file in its place
            File saveSessionDataFile = FileUtil.getFileForTask(task);
            fileNameForErrorReporting = saveSessionDataFile.getName();

            logger.logDebug(MWLogSubType.Save, TAG, "saveClientDataToFile(): deleting old " + saveSessionDataFile.getName() + " file");
            FileUtil.deleteOldFile(saveSessionDataFile);

            logger.logDebug(MWLogSubType.Save, TAG, "saveClientDataToFile(): renaming temp file " + savedSessionDataFile.getName() + " to " + saveSessionDataFile.getName());
            if (!savedSessionDataFile.renameTo(saveSessionDataFile)) {
                String msg = "Failed to rename temp file to file " + saveSessionDataFile.getName();
                throw new MEHRException(msg);
            }

            return true;
        } catch (Exception e) {
            logger.logException(TAG, "saveClientDataToFile(): Error saving client data to file '" + fileNameForErrorReporting + "' - " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Determine whether change flags exist for any column value in current client data.
     *
     * @return true if change flags exist
     */
    public static boolean hasChangeFlags() {
        boolean result = false;

        Clients currentClient = App.CurrentClient;

        if (currentClient != null && currentClient.userObj != null) {
            if (currentClient.changed) {
                result = true;
            } else {
                // Only the user group's direct child groups and their direct answers are checked.
                // Deeper nested groups are not.
                for (AnswerGroup answerGroup : currentClient.userObj.answerGroups) {
                    if (answerGroup.added || answerGroup.changed || answerGroup.deleted) {
                        result = true;
                        break;
                    }

                    for (Answer answer : answerGroup.answers) {
                        if (answer.added || answer.changed || answer.deleted) {
                            result = true;
                            // This break leaves only the inner answer loop. The outer loop keeps
                            // going, but result stays true.
                            break;
                        }
                    }
                }
            }
        }

        if (App.LogToConsole) {
            Log.d(TAG, "hasChangeFlags(): " + result);
        }

        return result;
    }

    /**
     * Consolidate changed items from App.CurrentClient into ManagedObjectContext.
     */
    private static void updateChangeFlags() {
        Clients currentClient = App.CurrentClient;
        if (currentClient == null || currentClient.userObj == null) {
            return;
        }

        processAnswerGroups(currentClient.userObj.answerGroups);

        if (currentClient.changed) {
            ManagedObjectContext.addUpdatedObject(currentClient);
        }
    }

    /*
     * Process an array of AnswerGroup objects
     *
     * @param  answerGroups  Array of AnswerGroups
     */
    private static void processAnswerGroups(ArrayList<AnswerGroup> answerGroups) {
        for (AnswerGroup answerGroup : answerGroups) {

            // An object both added and deleted since the last save produces no transaction. It
            // never reached the server.
            if (answerGroup.added && !answerGroup.deleted) {
                ManagedObjectContext.addInsertedObject(answerGroup);
            }

            // An added object is queued as an insert only, even if also marked changed.
            if (!answerGroup.added && answerGroup.changed && !answerGroup.deleted) {
                ManagedObjectContext.addUpdatedObject(answerGroup);
            }

            if (answerGroup.deleted && !answerGroup.added) {
                ManagedObjectContext.addDeletedObject(answerGroup);
            }

            // Flags are cleared before recursing so each group is reported at most once per save.
            answerGroup.deleted = false;
            answerGroup.changed = false;
            answerGroup.added = false;

            if (answerGroup.answerGroups != null) {
                // Child groups are processed after their parent, so a parent insert is queued
                // before its children.
                processAnswerGroups(answerGroup.answerGroups);
            }

            if (answerGroup.answers != null) {
                for (Answer childAnswer : answerGroup.answers) {

                    if (childAnswer.added && !childAnswer.deleted) {
                        ManagedObjectContext.addInsertedObject(childAnswer);
                    }

                    if (!childAnswer.added && childAnswer.changed && !childAnswer.deleted) {
                        ManagedObjectContext.addUpdatedObject(childAnswer);
                    }

                    if (childAnswer.deleted && !childAnswer.added) {
                        if (App.LogToConsole) {
                            Log.d(TAG, "processAnswerGroups(): Adding childAnswer " + childAnswer.uniqueID + " to deletedObjects.");
                        }
                        ManagedObjectContext.addDeletedObject(childAnswer);
                    }

                    childAnswer.deleted = false;
                    childAnswer.changed = false;
                    childAnswer.added = false;
                }
            }
        }
    }

    /**
     * Create a refresh transaction for the client.
     *
     * @param newClientID the client id
     */
    private static void createClientRefreshTransaction(long newClientID) {

        TransactionEntry transactionObject = new TransactionEntry();
        transactionObject.uniqueID = newClientID;
        // "3" is the object code createTransaction uses for Clients. The refresh record carries no
        // clientID, and its createdDate is now rather than the client's.
        transactionObject.objectName = "3";
        transactionObject.actionType = MWActionType.MWActionTypeRefresh.getId();
        transactionObject.createdDate = new Date();

        if (App.CurrentClient != null && App.CurrentClient.userObj != null) {
            transactionObject.byID = App.CurrentClient.userObj.uniqueID;
        }

        ManagedObjectContext.addTransactionObject(transactionObject);
    }

    /**
     * Create insert, delete or update transactions for answers, answer groups, clients, question groups and questions.
     *
     * @param actionType    mobile action -- insert, delete, or update
     * @param coreDataArray Array of core data items.
     */
    private static void createTransactions(MWActionType actionType, List<? extends ManagedObject> coreDataArray) {
        if (coreDataArray != null && coreDataArray.size() > 0) {
            for (ManagedObject managedObj : coreDataArray) {
                // Other ManagedObject types are skipped, so no record is ever made with the "?"
                // code.
                if (managedObj instanceof Answer || managedObj instanceof AnswerGroup || managedObj instanceof Clients || managedObj instanceof QuestionGroup || managedObj instanceof Question) {
                    createTransaction(actionType, managedObj);
                }
            }
        }
    }

    /**
     * For a Core Data transaction that was created locally, this method creates a transaction record that can be pushed
     * to the server.
     *
     * @param actionType  Identifies whether the transaction is insert, delete, update, or refresh
     * @param managedObj Mobile Works core data ManagedObject. (QuestionGroup, Question, Answer, AnswerGroup, Clients)
     */
    private static void createTransaction(MWActionType actionType, ManagedObject managedObj) {
        // Create the transaction record and specify required information.
        String objectName;

        if (managedObj instanceof Answer) {
            Answer answerObj = (Answer) managedObj;
            // answers without a question object are not posted
            if (answerObj.questionObj == null) {
                if (App.LogToConsole) {
                    // The ignored object is only logged when LogToConsole is on.
                    Log.d(TAG, "createTransaction()" + String.format(": ignoring Answer : %d, %d", actionType.getId(), answerObj.uniqueID));
                }
                return;
            }

            // These codes, "1" answer, "2" group, "3" client, "7" question group and "8" question,
            // must stay in step with createTransactionRecord and getDetailsForObject, which branch
            // on the same strings.
            objectName = "1";

        } else if (managedObj instanceof AnswerGroup) {
            AnswerGroup answerGroupObj = (AnswerGroup) managedObj;
            if (answerGroupObj.questionGroupObj == null) {
                if (App.LogToConsole) {
                    Log.d(TAG, "createTransaction()" + String.format(": ignoring AnswerGroup : %d, %d", actionType.getId(), answerGroupObj.uniqueID));
                }
                return;
            }

            objectName = "2";

        } else if (managedObj instanceof Clients) {
            objectName = "3";

        } else if (managedObj instanceof QuestionGroup) {
            objectName = "7";

        } else if (managedObj instanceof Question) {
            objectName = "8";

        } else {
            // An unknown subclass still gets a record, with the "?" code.
            LogUtil.logWarning(TAG, "createTransaction(): WARNING - unexpected ManagedObject subclass: " + managedObj.getClass().getSimpleName());
            objectName = "?";
        }

        createTransactionRecord(managedObj, objectName, actionType);

        if (actionType == MWActionType.MWActionTypeDelete) {
            if (managedObj instanceof Clients) {
                Clients deletedClient = (Clients) managedObj;
                AnswerGroup userAnswerGroup = deletedClient.userObj;
                // if a client is deleted, then we cascade-delete the user answer group and its children
                createTransactionRecord(userAnswerGroup, "2", MWActionType.MWActionTypeDelete);
                deleteAnswerGroup(userAnswerGroup);
            }

            if (managedObj instanceof AnswerGroup) {
                AnswerGroup answerGroup = (AnswerGroup) managedObj;
                // deleteAnswerGroup queues deletes for the descendants only. The group itself was
                // queued just above.
                deleteAnswerGroup(answerGroup);
            }

        } else if (managedObj instanceof Clients) {
            // if client, add the photo to the file upload list
            addToFileUploadListIfApplicable(managedObj, ((Clients) managedObj).getClientPhoto());
        } else if (managedObj instanceof Answer) {
            // if answer, add image or pdf file if there is one to the file upload list
            Answer answer = (Answer) managedObj;
            // && binds tighter than ||. The test is (hasPhoto and no saveToLocation) or (question
            // "fields" with a thumbnail). A PDF blob is checked only when neither holds.
            if (Bool.isTrue(answer.questionObj.hasPhoto) && TextUtils.isEmpty(answer.questionObj.saveToLocation) || (
                            answer.questionObj.questionName.equals("fields") && !TextUtils.isEmpty(answer.getThumbNailImage()))) {

                addToFileUploadListIfApplicable(managedObj, URLHelper.fixImageURL(answer.getThumbNailImage()));
            } else if (Bool.isTrue(answer.questionObj.hasDataBlob)) {
                addToFileUploadListIfApplicable(managedObj, URLHelper.fixPDFURLString(answer.getDataBlob()));
            }
        }
    }

    /**
     * Create a transaction record for a managed object and add it to the ManagedObjectContext.
     *
     * @param managedObj the managed object
     * @param objectName the transaction object type
     * @param actionType the action type
     */
    public static void createTransactionRecord(ManagedObject managedObj, String objectName, MWActionType actionType) {
        // Create the transaction record and specify required information.
        TransactionEntry transactionObject = new TransactionEntry();


        transactionObject.uniqueID = managedObj.uniqueID;
        transactionObject.objectName = objectName;
        transactionObject.actionType = actionType.getId();
        // The record keeps the object's own createdDate, not the time of this save.
        transactionObject.createdDate = managedObj.createdDate;

        if (App.CurrentClient != null && App.CurrentClient.userObj != null) {
            transactionObject.byID = App.CurrentClient.userObj.uniqueID;
        }

        /* The clientID in the transaction record is not set for Client records */
        if (objectName.equals("1")) {
            Answer childAnswer = (Answer) managedObj;
            transactionObject.clientID = childAnswer.clientID;

        } else if (objectName.equals("2")) {
            AnswerGroup answerGroupObj = (AnswerGroup) managedObj;
            transactionObject.clientID = answerGroupObj.clientID;
        }

        transactionObject.details = getDetailsForObject(managedObj, transactionObject.objectName);

        // set the data
        try {
            // A JSONException while building the data is rethrown as MEHRException, which aborts
            // saveContext.
            transactionObject.data = managedObj.toJSONForDataProperty();
        } catch (JSONException e) {
            throw new MEHRException(e.getMessage(), e);
        }

        ManagedObjectContext.addTransactionObject(transactionObject);

        if (App.LogToConsole) {
            Log.d(TAG, "createTransactionRecord()" + String.format(Locale.US, ": createTransactionRecord : %s, %s, %d, %d, %s, %s, %d",
                    transactionObject.details, transactionObject.objectName, transactionObject.uniqueID,
                    transactionObject.actionType, DateTimeUtil.toShortDateString(transactionObject.createdDate),
                    transactionObject.data, transactionObject.byID));
        }
    }

    /**
     * Get descriptive details for the object.
     *
     * @param managedObj the managed object
     * @param objectName the object name
     * @return the details for the object
     */
    private static String getDetailsForObject(ManagedObject managedObj, String objectName) {
        String details;

        try {
            if (objectName.equals("1")) {
                Answer answer = (Answer)managedObj;
                String questionName = JSONUtil.parenthesizeNullString(answer.questionObj.questionName);
                // Details read as group name, then "-", then question name, each passed through
                // parenthesizeNullString.
                details = String.format("%s-%s", JSONUtil.parenthesizeNullString(answer.questionObj.questionGroupObj.groupName),questionName);
            } else {
                if (objectName.equals("2")) {
                    AnswerGroup answerGroup = (AnswerGroup)managedObj;
                    String name = JSONUtil.parenthesizeNullString(answerGroup.getName());
                    details = String.format("%s-%s", JSONUtil.parenthesizeNullString(answerGroup.questionGroupObj.groupName),name);
                } else {
                    if (objectName.equals("3")) {
                        Clients client = (Clients)managedObj;
                        // Client details are first name, then "-", then last name.
                        details = String.format("%s-%s", JSONUtil.parenthesizeNullString(client.getFirstName()),JSONUtil.parenthesizeNullString(client.getLastName()));
                    } else {
                        if (objectName.equals("7")) {
                            QuestionGroup questionGroup = (QuestionGroup) managedObj;
                            details = String.format("%s-%s", JSONUtil.parenthesizeNullString(questionGroup.groupName), JSONUtil.parenthesizeNullString(questionGroup.titleText));
                        } else {
                            if (objectName.equals("8")) {
                                Question question = (Question) managedObj;
                                details = JSONUtil.parenthesizeNullString(question.questionName);
                            } else {
                                // Codes other than the five known ones get a single space as
                                // details.
                                details = " ";
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing question or question group, yields "*error
            // generating*" instead of stopping the transaction.
            String errorMessage = "getDetailsForObject(): Error getting details for object id " + managedObj.uniqueID + ", object type " + objectName;
            LogUtil.logException(TAG, errorMessage, e);
            details = "*error generating*";
        }

        return details;
    }

    /*
     * Add a file to the list of files to be uploaded
     *
     * @param  managedObject Managed object with foreign filename reference
     * @param  urlString     Complete url reference (holds filename reference)
     */
    private static void addToFileUploadListIfApplicable(ManagedObject managedObject, String urlString) {
        if (urlString != null) {
            // Only the file name part of the URL is used to find the local file.
            String filenameToUpload = URLHelper.getFilenameFromURL(urlString);

            File file = FileUtil.getFileByFilename(filenameToUpload);

            String uniqueIDStr = Long.toString(managedObject.uniqueID);

            // A file is queued only when it exists on disk, its URL contains the object's uniqueID
            // as text, and it is not already queued. The first two cases are only logged.
            if (!file.exists()) {
                if (App.LogToConsole) {
                    Log.w(TAG, "addToFileUploadListIfApplicable(): Warning - file " + filenameToUpload + " does not exist - not added to file upload list");
                }
            } else if (!urlString.contains(uniqueIDStr)) {

                // files whose URL doesn't contain the uniqueID are not uploaded
                if (App.LogToConsole) {
                    Log.i(TAG, "addToFileUploadListIfApplicable(): urlString does not contain managedObject.uniqueID " +
                            "so file not added - managedObject.className=" + managedObject.getClass().getSimpleName() + ", " +
                            "uniqueID=" + uniqueIDStr + ", urlString=" + urlString);
                }
            } else if (!ManagedObjectContext.hasFileToBeUploaded(filenameToUpload)) {
                // if it isn't already in the list, add it
                ManagedObjectContext.addFileToBeUploaded(new FileToUpload(filenameToUpload, managedObject.getClass().getSimpleName(), managedObject.uniqueID));
            }
        }
    }

    /**
     * Recursively create delete transactions for all answers and answer groups belonging to an answer group.
     *
     * @param answerGroupObj the answer group to be deleted
     */
    private static void deleteAnswerGroup(AnswerGroup answerGroupObj) {
        // answers and answerGroups must be non-null here. Answers are queued before child groups,
        // and each child group before its own descendants.
        for (Answer answerObj : answerGroupObj.answers) {
            createTransactionRecord(answerObj, "1", MWActionType.MWActionTypeDelete);
        }

        for (AnswerGroup answerChildGroupObj : answerGroupObj.answerGroups) {
            createTransactionRecord(answerChildGroupObj, "2", MWActionType.MWActionTypeDelete);
            deleteAnswerGroup(answerChildGroupObj);
        }
    }

    /**
     * Return the list of standard templates.
     *
     * @return the standard templates
     */
    public static List<FileDataEntity> getStandardTemplates() {

        if (App.LogToConsole) {
            Log.d(TAG, "getStandardTemplates()");
        }

        final String templateGroupName = "Document Templates";
        final String categoryQuestionName = "document category";

        Question categoryQuestion = QuestionUtility.getQuestionByName(categoryQuestionName, templateGroupName);
        // Without the "document category" question no templates can be filtered, so this throws
        // MEHRException.
        if (categoryQuestion == null) {
            throw new MEHRException("Question '" + categoryQuestionName + "' does not exist");
        }

        // The returned list is sorted in place and then filtered again by
        // createStandardTemplateDataEntities.
        List<AnswerGroup> standardTemplateAnswerGroups = getStandardTemplateAnswerGroups(categoryQuestion.questionGroupObj, categoryQuestion);

        Collections.sort(standardTemplateAnswerGroups, new Comparator<AnswerGroup>() {
            @Override
            public int compare(AnswerGroup lhs, AnswerGroup rhs) {
                // A null group or a group with a null name sorts after every named group.
                boolean lhsNameIsNullOrWhiteSpace = (lhs == null || lhs.getName() == null);
                boolean rhsNameIsNullOrWhiteSpace = (rhs == null || rhs.getName() == null);

                if (lhsNameIsNullOrWhiteSpace && rhsNameIsNullOrWhiteSpace) {
                    return 0;
                }

                if (lhsNameIsNullOrWhiteSpace) {
                    return 1;
                }

                if (rhsNameIsNullOrWhiteSpace) {
                    return -1;
                }

                // names are compared in descending order
                int result = rhs.getName().compareTo(lhs.getName());
                if (result != 0) {
                    return result;
                }

                // null categories sort first
                String lhsCategoryName = lhs.getCategory();
                String rhsCategoryName = rhs.getCategory();

                // When names are equal, a null category sorts first and the rest sort ascending.
                if (lhsCategoryName == null && rhsCategoryName == null) {
                    return 0;
                } else if (lhsCategoryName == null) {
                    return -1;
                } else if (rhsCategoryName == null) {
                    return 1;
                }
                return lhsCategoryName.compareTo(rhsCategoryName);
            }
        });

        return createStandardTemplateDataEntities(standardTemplateAnswerGroups);
    }

    /**
     * Get the "Standard Documents" answer groups that are not locked and apply to this application.
     *
     * @param childAnswerGroup the document templates question group
     * @param categoryQuestion the document category question
     * @return the standard template answer groups
     */
    private static List<AnswerGroup> getStandardTemplateAnswerGroups(QuestionGroup childAnswerGroup, Question categoryQuestion) {

        boolean isDoula = App.IsMDoula;
        Question documentLockedQuestion = null;
        // The locked question is looked up only for doula. Other apps never drop a document for
        // being locked at this stage.
        if (isDoula) {
            final String lockedQuestionName = "isLocked";
            final String templatesGroupName = "Document Templates";

            documentLockedQuestion = QuestionUtility.getQuestionByName(lockedQuestionName, templatesGroupName);
        }

        final String standardFormsGroupName = "Standard Documents";

        List<AnswerGroup> answerGroupArray = QuestionUtility.getAnswerGroups(childAnswerGroup, null);
        if (answerGroupArray != null) {
            Iterator<AnswerGroup> i = answerGroupArray.iterator();
            // An iterator is used so groups can be removed while walking the list.
            while (i.hasNext()) {
                AnswerGroup answerGroup = i.next();
                // check to see if this isn't a template group
                if (answerGroup.getName() != null && answerGroup.getName().equals(standardFormsGroupName)) {

                    // make sure that the doc isn't inappropriate for this application
                    boolean isDocumentLocked = false;
                    boolean applicableToPractice = false;
                    for (Answer answer : answerGroup.answers) {
                        if (isDoula && answer.questionObj == documentLockedQuestion && Bool.isTrue(answer.getYesNo())) {
                            isDocumentLocked = true;
                            break;
                        }

                        if (answer.questionObj == categoryQuestion && answer.getComboSelection() != null) {
                            // An app that is neither doula nor MLC accepts any non-null category.
                            if ((App.IsMDoula && answer.getComboSelection().equals("Doula Client")) || (App.IsMLC && answer.getComboSelection().equals("Lactation Client")) || (!App.IsMDoula && !App.IsMLC)) {
                                applicableToPractice = true;

                                // For non-doula apps the scan can stop once applicable. Doula must
                                // keep scanning, since an "isLocked" answer may come later.
                                if (!isDoula) {
                                    break;
                                }
                            }
                        }
                    }

                    // A group with no category answer is never applicable and is removed.
                    if (isDocumentLocked || !applicableToPractice) {
                        // if doc is locked or not applicable to the practice we remove it
                        i.remove();
                    }
                } else // remove it, we don't want any template groups
                {
                    i.remove();
                }
            }
        }

        return answerGroupArray;
    }

    /**
     * Create a File entity for each standard template that is marked as standard and is not locked.
     *
     * @param standardTemplateAnswerGroups the standard template answer groups
     */
    private static List<FileDataEntity> createStandardTemplateDataEntities(List<AnswerGroup> standardTemplateAnswerGroups) {
        // A null list is rejected. An empty list returns an empty result.
        if (standardTemplateAnswerGroups == null) {
            throw new IllegalArgumentException("standardTemplateAnswerGroups is null");
        }

        final String templateGroupName = "Document Templates";
        final String fileNameQuestionName = "fileName";
        final String standardQuestionName = "isStandard";
        final String fileSizeQuestionName = "fileSize";
        final String documentGroupQuestionName = "documentGroup";
        final String documentLockedQuestionName = "isLocked";
        final String documentCategoryQuestionName = "document category";
        final String docThumbnailQuestionName = "pdfThumbNail";

        List<FileDataEntity> standardForms = new ArrayList<>();
        if (standardTemplateAnswerGroups.size() > 0) {
            Question fileNameQuestion = QuestionUtility.getQuestionByName(fileNameQuestionName, templateGroupName);
            Question standardQuestion = QuestionUtility.getQuestionByName(standardQuestionName, templateGroupName);
            Question fileSizeQuestion = QuestionUtility.getQuestionByName(fileSizeQuestionName, templateGroupName);
            Question documentGroupQuestion = QuestionUtility.getQuestionByName(documentGroupQuestionName, templateGroupName);
            Question documentLockedQuestion = QuestionUtility.getQuestionByName(documentLockedQuestionName, templateGroupName);
            Question categoryQuestion = QuestionUtility.getQuestionByName(documentCategoryQuestionName, templateGroupName);
            Question docThumbnailQuestion = QuestionUtility.getQuestionByName(docThumbnailQuestionName, templateGroupName);

            for (AnswerGroup answerGroup : standardTemplateAnswerGroups) {
                Answer answer = QuestionUtility.getAnswerForQuestion(standardQuestion, answerGroup);
                // A group is skipped when its "isStandard" answer is missing, null or false, or
                // when its "isLocked" answer is true.
                if (answer == null || Bool.isNullOrFalse(answer.getYesNo())) {
                    continue;  // skip to the next iteration
                }

                answer = QuestionUtility.getAnswerForQuestion(documentLockedQuestion, answerGroup);
                if (answer != null && Bool.isTrue(answer.getYesNo())) {
                    continue;  // skip to the next iteration
                }

                FileDataEntity formDE = new FileDataEntity();

                answer = QuestionUtility.getAnswerForQuestion(fileNameQuestion, answerGroup);

                // Missing fileName, fileSize or pdfThumbNail answers throw MEHRException and abort
                // the whole list, not just this template.
                if (answer == null) {
                    throw new MEHRException("fileNameAnswer is null for document template AnswerGroup " + answerGroup.uniqueID);
                }

                formDE.fileName = answer.getComment();
                formDE.categoryKey = answerGroup.getCategory();
                formDE.answerGroupName = answerGroup.getName();  // this is the displayed name

                //Optional properties
                answer = QuestionUtility.getAnswerForQuestion(documentGroupQuestion, answerGroup);
                // documentGroup and documentCategory are optional and stay unset when the answer
                // is missing or empty.
                if (answer != null && !TextUtils.isEmpty(answer.getComment())) {
                    formDE.documentGroup = answer.getComment();
                }

                answer = QuestionUtility.getAnswerForQuestion(categoryQuestion, answerGroup);
                if (answer != null && !TextUtils.isEmpty(answer.getComboSelection())) {
                    formDE.documentCategory = answer.getComboSelection();
                }

                // required properties
                answer = QuestionUtility.getAnswerForQuestion(fileSizeQuestion, answerGroup);
                if (answer == null) {
                    throw new MEHRException("fileSizeAnswer is null for document template AnswerGroup " + answerGroup.uniqueID);
                }
                // A null number becomes the default value returned by Util.getValueOrDefault.
                formDE.fileSize = Util.getValueOrDefault(answer.getNumber()); // the number may be null

                answer = QuestionUtility.getAnswerForQuestion(docThumbnailQuestion, answerGroup);
                if (answer == null) {
                    throw new MEHRException("pdfThumbNailAnswer is null for document template AnswerGroup " + answerGroup.uniqueID);
                }
                formDE.pdfThumbNail = answer.getThumbNailImage();

                formDE.uniqueID = answerGroup.uniqueID;
                formDE.fileSource = MWFileSource.MWFileSource_Templates;
                standardForms.add(formDE);
            }
        }

        if (App.LogToConsole) {
            Log.d(TAG, "createStandardTemplateDataEntities(): found " + standardForms.size() + " standard templates");
        }

        return standardForms;
    }

    /**
     * Delete the saved practice and client data files and the practice PDF and image files.
     */
    public static void deletePracticeData() {
        // Practice and client data files are removed together, so validatePracticeFiles fails
        // afterwards.
        FileUtil.deleteSavedPracticeDataFile();
        FileUtil.deleteSavedClientDataFile();
        FileUtil.deletePracticePDFAndImageFiles();
    }

    /**
     * Delete all local files associated with a new client and clear the pending transaction objects.
     */
    public static void deleteNewClientData() {
        FileUtil.deleteNewClientFiles();
        // Pending transactions are dropped along with the new client's files.
        ManagedObjectContext.clearTransactionObjects();
    }

    /**
     * Set the 'last logoff' answer of the current user to now and register it with the ManagedObjectContext.
     */
    public static void updateLastLogoff() {
        if (App.LogToConsole) {
            Log.d(TAG, "updateLastLogoff()");
        }
        String userGroup = "Users";
        String questionName = "last logoff";
        Question lastUpdatedQuestion = QuestionUtility.getQuestionByName(questionName, userGroup);
        // A missing "last logoff" question only logs a warning and skips the update.
        if (lastUpdatedQuestion == null) {
            LogUtil.logWarning(TAG, "updateLastLogoff(): Warning - Question '" + questionName + "' could not be retrieved - updated skipped");
            return;
        }

        Answer lastLogoffAnswer = QuestionUtility.getOrCreateAnswerForQuestion(lastUpdatedQuestion, null);
        if (lastLogoffAnswer != null) {
            lastLogoffAnswer.setDateTime(new Date());
            // A newly created answer must be registered as inserted, an existing one as updated.
            if (lastLogoffAnswer.added) {
                ManagedObjectContext.addInsertedObject(lastLogoffAnswer);
            } else {
                ManagedObjectContext.addUpdatedObject(lastLogoffAnswer);
            }
        } else {
            LogUtil.logError(TAG, "updateLastLogoff(): Error - Could not get or create 'last logoff' Answer");
        }
    }

    /**
     * Get the primary care provider name of the current client.
     *
     * @return the primary care provider name, or null if none
     */
    public static String getPrimaryCareProviderName() {

        if (App.CurrentClient == null) {
            return null;
        }

        // get the question name
        String questionName = getPrimaryCareProviderQuestionName();

        if (questionName == null) {
            return null;
        }

        AnswerGroup userAgroup = App.CurrentClient.userObj;
        AnswerGroup otherInfoAgroup = QuestionUtility.getAnswerGroup(GroupUtil.getOtherInfoGroupName(), userAgroup);
        // A client without an other-info group has no provider name.
        if (otherInfoAgroup == null) {
            return null;
        }
        Answer providerAnswer = QuestionUtility.getAnswerForQuestionName(questionName, otherInfoAgroup, otherInfoAgroup.questionGroupObj.groupName);
        if (providerAnswer != null && !TextUtils.isEmpty(providerAnswer.getComboSelection())) {
            return providerAnswer.getComboSelection();
        }
        return null;
    }

    /**
     * Return the hard-coded Question that stored the primary care provider name.
     * The name that is displayed depends on the mobile customer type (Maia, MLC, etc.).
     *
     * @return the primary care provider question name
     */
    private static String getPrimaryCareProviderQuestionName() {
        // The checks run in this order: MLC or a lactation client under Maia or MHealthCare, then
        // doula, then Maia, then MHealthCare. Any other app returns null.
        if (App.IsMLC || (App.CurrentClient != null && App.CurrentClient.getClientType() == MWClientType.MWClientTypeLactation && (App.IsMaia || App.IsMHealthCare))) {
            return "primary lactation consultant";
        } else if (App.IsMDoula || (App.CurrentClient != null && App.CurrentClient.getClientType() == MWClientType.MWClientTypeDoula)) {
            return "primary doula";
        } else if (App.IsMaia) {
            return "primary midwife";
        } else if (App.IsMHealthCare) {
            return "primary caregiver";
        }
        return null;
    }

    /**
     * Validate that the Practice and Client data files exist, are not empty and include the ClientID.
     *
     * @return {@code true} if data validation passed
     */
    public static boolean validatePracticeFiles() {
        // An empty prefix leaves log messages unprefixed.
        return validatePracticeFiles("");
    }

    /**
     * Validate that the Practice and Client data files exist, are not empty and include the ClientID.
     *
     * @param options prefix for logging
     * @return {@code true} if data validation passed
     */
    public static boolean validatePracticeFiles(String options) {

        MWLogger logger = WebServiceUtil.getLogger();
        logger.logDebug(MWLogSubType.Save, TAG, options + "validatePracticeFiles()");

        File practiceDataFile = FileUtil.getSavedPracticeDataFile();
        File clientDataFile = FileUtil.getSavedClientDataFile();

        boolean validationResult = true;

        // check that one of the files exists
        if (!practiceDataFile.exists() && !clientDataFile.exists()) {
            logger.logDebug(TAG, options + "validatePracticeFiles(): Practice files do not exist on this device.");
            validationResult = false;
        }

        // Ensure that both data files exist, that they are not empty, and contain the ClientID that matches the
        // current session.

        if (validationResult) {
            // Checks run in order: both exist, both are non-empty, then both carry the session
            // ClientID. The first failure skips the rest.
            validationResult = verifyDataFileExists(practiceDataFile, options);
        }

        if (validationResult) {
            validationResult = verifyDataFileExists(clientDataFile, options);
        }

        if (validationResult) {
            validationResult = verifyDataFileIsNotEmpty(practiceDataFile, options);
        }

        if (validationResult) {
            validationResult = verifyDataFileIsNotEmpty(clientDataFile, options);
        }

        if (validationResult) {
            validationResult = verifyClientIDInDataFile(practiceDataFile, options);
        }

        if (validationResult) {
            validationResult = verifyClientIDInDataFile(clientDataFile, options);
        }

        return validationResult;
    }

    /**
     * Ensure data file saved locally exists.
     *
     * @param dataFile the file
     * @param options  prefix for log entries
     * @return {@code true} if file successfully validated as existing
     */
    private static boolean verifyDataFileExists(File dataFile, String options) {
        if (!dataFile.exists()) {
            String msg = options + "verifyDataFileExists(): Error - data file '" + dataFile.getName() + "' is missing";
            WebServiceUtil.getLogger().logError(TAG, msg);
            return false;
        }

        return true;
    }

    /**
     * Ensure data file saved locally has a non-zero file size.
     *
     * @param dataFile the file
     * @param options  prefix for to use when writing to the log
     * @return {@code true} if this data file has a non-zero file size
     */
    private static boolean verifyDataFileIsNotEmpty(File dataFile, String options) {
        // File.length() also returns 0 for a missing file, but existence is checked first.
        if (dataFile.length() == 0) {
            String msg = options + "verifyDataFileIsNotEmpty(): Error - data file '" + dataFile.getName() + "' is empty";
            WebServiceUtil.getLogger().logError(TAG, msg);
            return false;
        }

        return true;
    }

    /**
     * Verify that the ClientID value in the data file matches the current session's ClientID. The data file paramater
     * is parsed until we find the ClientID value, after which we immediately close the Reader object used to parse the
     * file.
     *
     * @param dataFile The Practice or Client data file
     * @param options  extra string text to use for logging messages
     * @return true if the ClientID parse value from the data file matched the current session value
     */
    private static boolean verifyClientIDInDataFile(File dataFile, String options) {
        final String CLIENT_ID_PROPERTY = "ClientID";

        MWLogger logger = WebServiceUtil.getLogger();

        boolean clientIDValidationResult = false;
        JsonReader jsonReader = null;
        try {
            // ClientID is the first name/value pair in the data file
            jsonReader = new JsonReader(new InputStreamReader(new FileInputStream(dataFile), "UTF-8"));
            // The ClientID pair must stay the first element of both saved data files. Only the
            // first name of the first object in the array is read, so any other leading entry
            // fails the check.
            jsonReader.beginArray();
            jsonReader.beginObject();
            if (jsonReader.nextName().equals(CLIENT_ID_PROPERTY)) {
                // retrieve the ClientID value and match against current session's ClientID
                long clientID = jsonReader.nextLong();
                if (clientID != App.getClientUniqueID()) {
                    String msg = options + "verifyClientIDInDataFile(): ClientID (" + clientID + ") in data file does not match ClientID (" + App.getClientUniqueID() + ") of current session.";
                    logger.logWarning(TAG, msg);
                } else {
                    // If the ClientIDs match, we're done parsing the file
                    clientIDValidationResult = true;
                }
            } else {
                String msg = options + "verifyClientIDInDataFile(): " + CLIENT_ID_PROPERTY + " property not found in " + dataFile.getName();
                logger.logError(TAG, msg);
            }
        } catch (Exception e) {
            String msg = options + "verifyClientIDInDataFile(): Error reading " + CLIENT_ID_PROPERTY + " from data file '" + dataFile.getName() + "' - " + e.getMessage();
            // Any parse or I/O failure leaves the result false.
            logger.logException(TAG, msg, e, true);
        } finally {
            // ensure that data file reader is closed, even when there are exceptions
            if (jsonReader != null) {
                try {
                    jsonReader.close();
                } catch (Exception e) {
                    LogUtil.logException(TAG, options + "verifyClientIDInDataFile(): Error closing JsonReader - " + e.getMessage(), e);
                }
            }
        }

        return clientIDValidationResult;
    }

    /**
     * Save the name of the current tab to shared preferences for the current client.
     */
    public static void saveCurrentTabName() {

        try {
            Store.getStore()
                    .edit()
                    .putString("CurrentTabName_" + App.getClientUniqueID(), App.CurrentTabName)
                    .commit();

        } catch (Exception e) {
            LogUtil.logException(TAG, "saveCurrentTabName(): Error - " + e.getMessage(), e);
        }
    }

    /**
     * Saves the activity name to pre-select at the next login of the current client.
     */
    public static void saveNextLoginActivity(String activityName) {

        try {
            // allow disk access on this thread while writing the shared preferences
            StrictMode.ThreadPolicy oldStrictModePolicy = StrictMode.allowThreadDiskReads();
            StrictMode.allowThreadDiskWrites();

            Store.getStore()
                    .edit()
                    .putString("NextLoginActivity_" + App.getClientUniqueID(), activityName)
                    .commit();

            StrictMode.setThreadPolicy(oldStrictModePolicy);
        } catch (Exception e) {
            LogUtil.logException(TAG, "saveNextLoginActivity(): Error - " + e.getMessage(), e);
        }
    }

    /**
     * Save to shared preferences the ChatNoticeChannelIDSuffix value.
     */
    public static void saveChatNoticeChannelIDSuffix() {

        try {
            Store.getStore()
                    .edit()
                    .putInt("ChatNoticeChannelIDSuffixKey", App.ChatNoticeChannelID_Suffix)
                    .commit();

        } catch (Exception e) {
            LogUtil.logException(TAG, "saveChatNoticeChannelIDSuffix(): Error - " + e.getMessage(), e);
        }
    }

    /**
     * Save to shared preferences for the current client the chat notification sound ID value.
     *
     * @param soundID notification sound ID
     */
    public static void saveChatNotificationSoundID(int soundID) {

        try {
            Store.getStore()
                    .edit()
                    .putInt("ChatNotificationSoundId_" + App.getClientUniqueID(), soundID)
                    .commit();

        } catch (Exception e) {
            LogUtil.logException(TAG, "saveChatNotificationSoundID(): Error - " + e.getMessage(), e);
        }
    }

    /**
     * Retrieve the name of the tab that was current when a user was logged off.
     *
     * @return Tab name that was current when user was lodged off; null if an error occurred
     */
    public static String getCurrentTabName() {
        String currentTabName = null;

        try {
            currentTabName = Store.getStore()
                    .getString("CurrentTabName_" + App.getClientUniqueID(), null);
        } catch (Exception e) {
            LogUtil.logException(TAG, "getCurrentTabName(): Error - " + e.getMessage(), e);
        }

        return currentTabName;
    }

    /**
     * Recover activity name, null if not recorded.
     *
     * @return the saved activity name
     */
    public static String getNextLoginActivity() {
        String nextLoginActivityName = null;

        try {
            nextLoginActivityName = Store.getStore()
                    .getString("NextLoginActivity_" + App.getClientUniqueID(), null);

        } catch (Exception e) {
            LogUtil.logException(TAG, "getNextLoginActivity(): Error - " + e.getMessage(), e);
        }

        return nextLoginActivityName;
    }

    /**
     * Read the value for the chat notification sound ID for the current client.
     *
     * @return the chat notification sound ID
     */
    public static int getChatNotificationSoundID() {
        return getChatNotificationSoundID(App.getClientUniqueID());
    }

    /**
     * Read the chat notification sound ID value for the specified client.
     *
     * @param clientUniqueID the Clients.uniqueID primary key value
     * @return the chat notification sound ID, -2 if not set or on error
     */
    public static int getChatNotificationSoundID(Long clientUniqueID) {
        // -2 is returned when the value was never stored or the read failed.
        int soundID = -2;

        try {
            soundID = Store.getStore().getInt("ChatNotificationSoundId_" + clientUniqueID, -2);
        } catch (Exception e) {
            LogUtil.logException(TAG, "getChatNotificationSoundID(): Error - " + e.getMessage(), e);
        }

        return soundID;
    }

    /**
     * Read the value for the chat notification sound ID for the current client and then set this value in SoundUtil.
     */
    public static void setChatNotificationSoundIDForCurrentClient() {
        // The current client's stored ID, or -2 if none, is passed on.
        SoundUtil.setChatNotificationSound(getChatNotificationSoundID());
    }

    /**
     * Disable fingerprint authentication functionality for the current client.
     *
     * @return {@code true} if a fingerprint login preference was removed
     * @throws CertificateException
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     * @throws IOException
     */
    public static boolean clearFingerprintLoginPreference() throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {

        if (App.LogToConsole) {
            Log.d(TAG, "clearFingerprintLoginPreference()");
        }

        // allow disk access on this thread while updating the shared preferences
        StrictMode.ThreadPolicy strictModePolicy = StrictMode.allowThreadDiskReads();

        StrictMode.allowThreadDiskWrites();

        boolean result = false;
        String fingerPrintEnabledPrefKey = Store.buildFingerprintLoginAssociationKey();

        SharedPreferences store = Store.getStore();
        // get saved preference for this client's fingerprint auth
        String fingerPrintEnabledPrefValue = store.getString(fingerPrintEnabledPrefKey, null);
        if (fingerPrintEnabledPrefValue != null) {
            // Remove the preference
            store.edit().remove(fingerPrintEnabledPrefKey).commit();

            if (!fingerPrintEnabledPrefValue.equalsIgnoreCase("Declined")) {
                // delete the Android keystore key used for fingerprint login
                SecurityUtil.deleteFromKeyStore(fingerPrintEnabledPrefKey);
            }

            // True means a preference existed and was removed, whatever its value.
            result = true;
        }

        StrictMode.setThreadPolicy(strictModePolicy);

        return result;
    }

    /**
     * Check the name field and return {@code true} if both names are empty.
     *
     * @return {@code true} if empty name
     */
    public static boolean isMissingClientName() {
        // A null current client counts as missing a name.
        if (App.CurrentClient == null) {
            // This shouldn't happen, log a warning but return true
            LogUtil.logWarning(TAG, "isMissingClientName(): Warning - App.CurrentClient is null");
            return true;
        }

        // The name counts as missing only when both first and last name are empty.
        return TextUtils.isEmpty(App.CurrentClient.getFirstName()) && TextUtils.isEmpty(App.CurrentClient.getLastName());
    }

    // Realm Management

    /**
     * Retrieves the Realm ClientInfo object from the given Realm instance.
     * <p>
     * IMPORTANT:
     * - Call the appropriate close() methods yourself!
     * - Operations on Realm objects must be performed in a transaction. The method below is fine for simple
     * retrievals and checks of values.
     *
     * @return the ClientInfo object
     */
    public static ClientInfo getClientInfo(Realm database) {
        // ClientInfo is kept as a single row with primary key 1. saveClientIDInRealm creates it
        // with the same key.
        return database.where(ClientInfo.class).equalTo("id", 1).findFirst();
    }

    /**
     * Determine whether the ClientID saved in Realm is missing or differs from the current session's ClientID.
     *
     * @return {@code true} if the Realm data belongs to a different client
     */
    public static boolean realmDataHasDifferentClientID() {
        Realm database = Realm.getDefaultInstance();

        try {
            ClientInfo clientInfo = getClientInfo(database);
            // A missing ClientInfo also counts as a different client.
            if (clientInfo != null && clientInfo.getClientID() == App.getClientUniqueID().longValue()) {
                return false;
            }
            return true;
        } finally {
            // The instance is closed on every path, including the early returns.
            database.close();
        }
    }

    /**
     * Delete all chat attachments and chat messages from Realm.
     */
    public static void deleteChatHistoryFromRealm() {
        LogUtil.logInformation(MWLogSubType.Save, TAG, "deleteChatHistoryFromRealm(): Started.");

        Realm database = Realm.getDefaultInstance();

        try {
            database.beginTransaction();
            database.delete(ChatAttachment.class);
            database.delete(ChatMessage.class);
            database.commitTransaction();

            LogUtil.logInformation(MWLogSubType.Save, TAG, "deleteChatHistoryFromRealm(): Completed successfully.");
        } finally {
            // If any step throws before the commit, the open transaction is cancelled so nothing
            // is half-deleted.
            if (database.isInTransaction()) {
                database.cancelTransaction();
            }
            database.close();
        }
    }

    /**
     * Delete all Realm data except MLog records.
     */
    public static void deleteRealmDataExceptMLogs() {
        LogUtil.logInformation(MWLogSubType.Save, TAG, "deleteRealmDataExceptMLogs()");

        Realm database = Realm.getDefaultInstance();

        try {
            database.beginTransaction();
            // The MLogs are copied out of Realm before deleteAll, since managed objects become
            // invalid once deleted.
            final List<MLog> savedMLogs = database.copyFromRealm(database.where(MLog.class).findAll());
            database.deleteAll();

            // Restore saved MLogs
            database.copyToRealm(savedMLogs);
            database.commitTransaction();

            LogUtil.logInformation(MWLogSubType.Save, TAG, "deleteRealmDataExceptMLogs(): Completed successfully.");
        } finally {
            if (database.isInTransaction()) {
                database.cancelTransaction();
            }
            database.close();
        }
    }

    /**
     * Save the current client's ClientID to the ClientInfo in Realm, creating the ClientInfo if needed.
     */
    public static void saveClientIDInRealm() {
        LogUtil.logInformation(MWLogSubType.Save, TAG, "saveClientIDInRealm()");

        Realm database = Realm.getDefaultInstance();

        try {
            database.beginTransaction();
            ClientInfo clientInfo = getClientInfo(database);

            // No ClientInfo object exists, so create it with the "id" primary key value expected by getClientInfo
            if (clientInfo == null) {
                // The primary key must be 1 to match getClientInfo.
                clientInfo = database.createObject(ClientInfo.class, 1);
            }

            // Now save the ClientID currently in use
            clientInfo.setClientID(App.getClientUniqueID());

            if (App.LogToConsole) {
                Log.d(TAG, "saveClientIDInRealm(): clientInfo.dontAskToAllowNotifications=" + clientInfo.dontAskToAllowNotifications());
            }
            database.commitTransaction();
        } finally {
            if (database.isInTransaction()) {
                database.cancelTransaction();
            }
            database.close();
        }
    }

    /**
     * Save the "don't ask again" preference for chat notifications in the Realm ClientInfo.
     *
     * @param dontAskAgain {@code true} to don't ask again
     */
    public static void saveDontAskToAllowNotificationsInRealm(final boolean dontAskAgain) {
        LogUtil.logInformation(MWLogSubType.Save, TAG, "saveDontAskToAllowNotificationsInRealm()");
        Realm database = Realm.getDefaultInstance();

        try {
            // The async transaction runs on a background thread with its own Realm instance, so
            // closing this one in finally does not end it.
            database.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    ClientInfo clientInfo = DataLayerHelper.getClientInfo(realm);
                    // Without a ClientInfo row the preference is not saved. It is only logged.
                    if (clientInfo != null) {
                        LogUtil.logInformation(TAG, "saveDontAskToAllowNotificationsInRealm(): Setting clientInfo.dontAskToAllowNotifications to true for ClientID=" + clientInfo.getClientID());
                        clientInfo.setDontAskToAllowNotifications(dontAskAgain);
                    } else {
                        LogUtil.logError(TAG, "saveDontAskToAllowNotificationsInRealm(): Error - ClientInfo object does not exist in Realm db.");
                    }
                }
            });
        } finally {
            database.close();
        }
    }

    /**
     * Save session credentials for auto re-login after client change or crash.
     *
     * @param practiceName        the practice name
     * @param email               the login e-mail
     * @param password            the login password
     * @param isAutoLoginEnabled  {@code true} when auto-login is enabled
     */
    public static void saveSessionCredentials(String practiceName, String email, String password, boolean isAutoLoginEnabled) {
        LogUtil.logInformation(MWLogSubType.Save, TAG, "saveSessionCredentials()");

        final SessionCredentials sessionCredentials = new SessionCredentials();
        sessionCredentials.setPracticeName(practiceName);
        sessionCredentials.setEmail(email);
        sessionCredentials.setPassword(password);
        sessionCredentials.setIsAutoLoginEnabled(isAutoLoginEnabled);

        // Save to Realm.
        Realm database = Realm.getDefaultInstance();

        try {
            database.beginTransaction();
            // insertOrUpdate replaces any existing credentials with the same primary key, so only
            // one set is kept.
            database.insertOrUpdate(sessionCredentials);
            database.commitTransaction();
        } finally {
            if (database.isInTransaction()) {
                database.cancelTransaction();
            }
            database.close();
        }
    }

    /**
     * Clear the SessionCredentials data. This method deletes the SessionCredentials object from Realm.
     */
    public static void clearSessionCredentials() {
        LogUtil.logInformation(MWLogSubType.Save, TAG, "clearSessionCredentials()");
        Realm database = Realm.getDefaultInstance();

        try {
            database.beginTransaction();
            database.delete(SessionCredentials.class);
            database.commitTransaction();
        } finally {
            if (database.isInTransaction()) {
                database.cancelTransaction();
            }
            database.close();
        }
    }

    /**
     * Get a copy of the SessionCredentials database object.
     *
     * @return the session credentials
     */
    public static SessionCredentials getSessionCredentials() {
        Realm database = Realm.getDefaultInstance();

        try {
            SessionCredentials savedCredentials = getSessionCredentials(database);

            if (savedCredentials == null) {
                return null;
            }

            // A detached copy is returned so the caller can read it after this instance is closed.
            return database.copyFromRealm(savedCredentials);
        } finally {
            database.close();
        }
    }

    /**
     * Retrieve the SessionCredentials Realm database object.
     * <p>
     * IMPORTANT:
     * - Call the appropriate close() methods yourself!
     * - Operations on Realm objects must be performed in a transaction. The method below is fine for simple
     * retrievals and checks of values.
     *
     * @return the session credentials
     */
    public static SessionCredentials getSessionCredentials(Realm database) {
        return database.where(SessionCredentials.class).equalTo("id", 1).findFirst();
    }

    /**
     * Update all MLogs whose SessionToken value is null with the current session token.
     */
    public static void updateSessionTokenInMLogsIfEmpty() {
        LogUtil.logInformation(MWLogSubType.Save, TAG, "updateSessionTokenInMLogsIfEmpty()");

        Realm database = Realm.getDefaultInstance();

        try {
            // On the main thread the update runs async so it does not block the UI. Elsewhere it
            // finishes before this method returns.
            if (Util.isMainThread()) {
                database.executeTransactionAsync(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        updateSessionTokenInMLogsIfEmptyImpl(realm);
                    }
                });
            } else {
                // Execute synchronously when not on the main thread.
                database.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        updateSessionTokenInMLogsIfEmptyImpl(realm);
                    }
                });
            }
        } finally {
            database.close();
        }
    }

    /**
     * Set the current session token on all MLogs without one.
     *
     * @param realm a Realm instance that is in a transaction
     */
    private static void updateSessionTokenInMLogsIfEmptyImpl(Realm realm) {
        if (realm == null) {
            throw new IllegalArgumentException("realm argument is null");
        }

        // Callers must pass a Realm already inside a transaction. Both callers run this inside
        // executeTransaction or executeTransactionAsync.
        if (!realm.isInTransaction()) {
            throw new IllegalArgumentException("realm argument is not in a transaction");
        }

        String sessionToken = App.getSessionToken();
        // An empty or null session token throws, so no MLog is stamped with an empty token.
        if (TextUtils.isEmpty(sessionToken)) {
            throw new MEHRException("No sessionToken");
        }

        // Only MLogs whose sessionToken is null are changed. Ones that already have a token keep
        // it.
        RealmResults<MLog> unpostedMLogs = realm.where(MLog.class)
                .isNull("sessionToken")
                .findAll();
        LogUtil.logDebug(MWLogSubType.Save, TAG, "updateSessionTokenInMLogsIfEmptyImpl(): Updating " + unpostedMLogs.size() + " MLogs with SessionToken");

        for (MLog mLog : unpostedMLogs) {
            mLog.setSessionToken(sessionToken);
        }
    }

    /**
     * Remove the "new server get time" from shared preferences.
     */
    public static void clearNewServerGetTime() {
        // apply writes in the background, unlike the commit calls above.
        Store.getStore()
                .edit()
                .remove("NewServerGetTime")
                .apply();
    }

}
