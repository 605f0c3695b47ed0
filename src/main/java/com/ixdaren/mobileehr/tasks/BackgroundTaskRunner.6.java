package com.ixdaren.mobileehr.tasks;

import android.app.IntentService;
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
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.dataaccess.ManagedObjectContext;
import com.ixdaren.mobileehr.dto.TransactionEntry;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.Clients;
import com.ixdaren.mobileehr.model.MWClientType;
import com.ixdaren.mobileehr.model.realm.MLog;
import com.ixdaren.mobileehr.utilities.Bool;
import com.ixdaren.mobileehr.utilities.FileUtil;
import com.ixdaren.mobileehr.utilities.JSONUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;

import io.realm.Realm;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundTaskRunner extends IntentService
{
    private void loadAnswersFromDataFile(JsonReader reader, ProgressHandler progressHandler,
                                         File sourceFile, String propertyName,
                                         HashMap<Long,Answer> answersMap)
            throws IOException {
        String funcTag = "loadAnswersFromDataFile()";
        int numAdded = 0, numIgnored = 0;
        MWLogger logger = WebServiceUtil.getLogger();
        reader.beginObject();
        JSONUtil.readNextName(reader, propertyName);
        // The named property must hold an array, otherwise loading stops with an exception.
        if (reader.peek() != JsonToken.BEGIN_ARRAY)
        {
            throw new MEHRException("PracticeAnswers property contains no data in file " + sourceFile.getName());
        }
        reader.beginArray();
        while (reader.hasNext()) {
            Answer obj = new Answer(reader);
            Long key = obj.uniqueID;
            // Duplicates are matched by uniqueID and the first one seen is kept. The map is passed
            // in by the caller, so an answer already loaded from an earlier file wins over one
            // read here, and the later one is counted as ignored.
            if (answersMap.containsKey(key)) {
                ++numIgnored;
            } else {
                answersMap.put(key, obj);
                ++numAdded;
            }
            // Checkpoint is an uptime deadline, so progress is reported at most about once per 700
            // ms. The update after the loop always reports the final counts.
            if (SystemClock.uptimeMillis() >= progressHandler.Checkpoint) {
                progressHandler.updateProgressLoadedOrIgnored2ndLine(numAdded, numIgnored);
                progressHandler.Checkpoint = SystemClock.uptimeMillis() + 700L;
            }
        }
        reader.endArray();
        // JsonReader.endObject throws unless the array was the object's last member, so the file
        // object may hold only this one property.
        reader.endObject();
        progressHandler.updateProgressLoadedOrIgnored2ndLine(numAdded, numIgnored);
        String ignoredMsg = (numIgnored > 0 ? ", " + numIgnored + " ignored" : "");
        logger.logDebug(MWLogSubType.Background, TAG, funcTag + ": PracticeAnswers" +
                ": " + numAdded + " loaded" + ignoredMsg + ".");
    }

    private boolean loadClientFromClientDataFile(JsonReader reader,
                                                 ProgressHandler progressHandler,
                                                 Task task, String operationStr)
            throws IOException {
        String funcTag = "loadClientFromClientDataFile()";

        String progress = getString(R.string.task_load_from_practice_files_progress_Client);
        // Each client-file section advances progress by 10 before reading.
        progressHandler.updateProgress(progressHandler.ProgressValue + 10, progress, null);
        WebServiceUtil.getLogger().logDebug(MWLogSubType.Background, TAG, funcTag + ": " + progress );

        reader.beginObject();
        JSONUtil.readNextName(reader, "Client");
        // This replaces any client already held in App.CurrentClient.
        App.CurrentClient = new Clients(reader);
        reader.endObject();
        // Returns the cancel check so the caller can stop between sections.
        return shouldCancelTask(task, operationStr, App.getSessionToken(),
                funcTag);
    }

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

    private boolean loadUserPreferencesFromClientDataFile(JsonReader reader,
                                                          ProgressHandler progressHandler,
                                                          Task task, String operationStr)
            throws IOException {
        String funcTag = "loadUserPreferencesFromClientDataFile()";

        String progress = getString(R.string.task_load_from_practice_files_progress_UserPreferences);
        progressHandler.updateProgress(progressHandler.ProgressValue + 10, progress, null);
        WebServiceUtil.getLogger().logDebug(MWLogSubType.Background, TAG, funcTag + ": " + progress );

        // Preferences are a run of single-property objects. The loop stops at the first token that
        // is not an object start.
        while (reader.peek() == JsonToken.BEGIN_OBJECT) {
            reader.beginObject();
            // An empty object is logged and consumed so that the loop can go on to the next one.
            if(reader.peek() == JsonToken.END_OBJECT) {
                LogUtil.logError(TAG, funcTag + ": Error - empty user preference object in client data file");
                reader.endObject();
                continue;
            }
            String name = reader.nextName();
            if (name.equals("CurrentTabName") ||
                    name.equals("NextLoginActivity") ||
                    name.equals("ChatNotificationSoundID")) {
                // Known names must hold a string or number, because nextString throws on any other
                // token. The value is consumed but not kept.
                reader.nextString();
            } else {
                LogUtil.logWarning(TAG, funcTag + ": Warning - Found unexpected user preference " +
                        "named '" + name + "' in client data file - ignored");
                reader.skipValue();
            }
            // Each preference object may hold only one property. A second name before the closing
            // brace makes endObject throw.
            reader.endObject();
        }

        return shouldCancelTask(task, operationStr, App.getSessionToken(),
                funcTag);
    }

    private void loadAppState()
    {
        // Load the name of the tab last on screen.
        App.CurrentTabName = DataLayerHelper.getCurrentTabName();

        // If chat was the next activity to show after login, set a flag to
        // automatically navigate to the chat activity after loading completes.
        String nextLoginActivity = DataLayerHelper.getNextLoginActivity();
        // The null check comes first so equals is never called on null. The chat redirect applies
        // only when chat is enabled.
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

        MWLogger logger = WebServiceUtil.getLogger();
        MWClientType clientType = MWClientType.MWClientTypeUnspecified;
        String clientTypeStr;
        // The flags are checked in order, so IsMLC wins if more than one is set. IsMHealthCare
        // changes only the group name, and the type stays unspecified.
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

        // When the caller passes no handler, one is made with a maximum of 100.
        if (progressHandler == null) {
            progressHandler = new ProgressHandler(task.getProgressIntentAction(), 100);
        }

        // If new client data exists, load it.
        File newClientFile = FileUtil.getNewClientPendingDataFile();
        if (newClientFile.exists()) {
            // A failed load does not stop this method. Logs are uploaded and, since a failed load
            // leaves CurrentClient null, a new client is created below.
            if (!loadNewClientDataFromFile(progressHandler) ) {
                uploadMLogsAfterTaskError(task, operationStr);
            }
        }

        // On cancel this returns before a client is created and before change flags are cleared.
        if (shouldCancelTask(task, operationStr, App.getSessionToken(),
                "loadOrCreateNewClient()")) {
            return;
        }

        if (App.CurrentClient == null) {
            logger.logDebug(MWLogSubType.Background, TAG,
                    "loadOrCreateNewClient(): Creating new client of type " +
                            clientType + ", group '" + clientTypeStr + "'");
            progressHandler.updateProgressTitle(getString(R.string.progress_creating_new_client));

            App.CurrentClient = DataLayerHelper.createNewClient(clientType, clientTypeStr);
            // A newly created client is written to the pending file at once.
            FileUtil.savePendingDataToFile();
        }

        // Runs after either a load or a create, so the loaded or new state starts with no pending
        // changes.
        DataLayerHelper.clearChangeFlags();
    }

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
        MWLogger logger = WebServiceUtil.getLogger();
        logger.logDebug(MWLogSubType.Background, TAG,
                "loadNewClientDataFromFile(): Loading new client data from storage");
        progressHandler.updateProgressTitle(getString(R.string.progress_loading_new_client_data));

        File dataFile = FileUtil.getNewClientPendingDataFile();
        logger.logDebug(MWLogSubType.Background, TAG, "loadNewClientDataFromFile(): Loading data from " +
                dataFile.getName() + " file at " + dataFile.getPath());
        // A missing or zero-length file returns false without being deleted.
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
            String jsonContent = FileUtil.getStringFromFile(dataFile);
            // A JSONException here propagates to the caller, and the file is not deleted in that
            // case.
            JSONObject jsonObj = new JSONObject(jsonContent);
            boolean success = loadNewClientAndAnswerGroupDataFromJSON(jsonObj, progressHandler);
            if (success)
            {
                // Transactions and logs are loaded only after the client loaded successfully.
                success = loadTransactionsAndLogsFromJSON(jsonObj, progressHandler);
            }
            // The file is deleted only when one of the two loaders reports failure.
            if(!success)
            {
                logger.logError(TAG,  "loadNewClientDataFromFile()" +
                        "ERROR - Failed to load new client data from file " + dataFile.getName());
                try
                {
                    // A failed delete is only logged; the result stays false.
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
        String funcTag = "loadNewClientAndAnswerGroupDataFromJSON";
        MWLogger logger = WebServiceUtil.getLogger();
        try
        {
            JSONObject clientJSON = jsonObj.optJSONObject("Client");
            if (clientJSON == null) {
                LogUtil.logWarning(TAG, "Warning - JSON data does not contain a client - no data loaded");
                return false;
            }
            int numAnswerGroups = 0, numAnswers = 0, total = 0;
            // Setting the deadline to now makes the first item trigger a progress update at once.
            progressHandler.Checkpoint = SystemClock.uptimeMillis();
            App.CurrentClient = new Clients(clientJSON);
            JSONArray answerGroupJSONArray = jsonObj.optJSONArray("ClientAnswerGroups");
            // The client counts as one object in total. Example: 1 client, 4 groups and 10 answers
            // give total = 15.
            total++;    // for client
            if (answerGroupJSONArray != null) {
                // When groups are present, ClientAnswers is required. getJSONArray throws if it is
                // missing, and that leads to the rollback below.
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
                // This runs only after both arrays are fully built, so every group and answer
                // exists before any reference is updated.
                for (AnswerGroup answerGroup : App.AnswerGroups) {
                    updateAnswerGroupReferences(answerGroup);
                }
                for (Answer answer : answers) {
                    updateAnswerReferences(answer);
                }
            }
            // optString gives an empty string for a missing key, so the previous tab name is kept
            // in that case.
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

            if (App.CurrentClient == null) {
                throw new MEHRException("CurrentClient is null");
            }
            if (App.CurrentClient.userObj == null) {
                throw new MEHRException("client's user object is null");
            }
            // An empty list is treated the same as null.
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
            // This rolls back a failed load. The client is cleared, and every group in the shared
            // App.AnswerGroups list that has no question group, is in the "Users" group or is
            // client-level is removed, including any that were there before this load.
            App.CurrentClient = null;
            try {
                // Iterating from the end means each removal only shifts indices that have already
                // been visited.
                for (int i = App.AnswerGroups.size() - 1; i >= 0; --i) {
                    AnswerGroup answerGroup = App.AnswerGroups.get(i);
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
        MWLogger logger = WebServiceUtil.getLogger();
        try {
            progressHandler.updateProgressTitle(getString(R.string.progress_loading_new_client_transactions_and_logs));
            progressHandler.Checkpoint = SystemClock.uptimeMillis();
            int total = 0;
            JSONArray transactionsJSONArray = file.optJSONArray("transactions");
            JSONArray mlogsJSONArray = file.optJSONArray("MLogs");

            if (transactionsJSONArray != null) {
                for (int i = 0; i < transactionsJSONArray.length(); ++i) {
                    JSONObject transactionJSON = transactionsJSONArray.getJSONObject(i);
                    TransactionEntry transaction = new TransactionEntry(transactionJSON);
                    // Transactions are added one at a time, so those before a failing entry stay
                    // in the context even though the method returns false.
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
                    // MLogs are inserted in a single Realm transaction. A bad entry part way
                    // through the array means none of them are inserted.
                    realm.executeTransaction(r -> r.insert(mLogs));
                } finally {
                    // The Realm instance is closed even when parsing or the insert throws.
                    realm.close();
                }
            }
            // The count covers transactions and logs together.
            progressHandler.updateProgressLoadedOrIgnored(total, 0);
        } catch (Exception ex) {
            logger.logException(TAG, "loadTransactionsAndLogsFromJSON(): " +
                    "ERROR - Failed to load transactions " +
                    "and logs from JSON.  " + ex.getMessage(), ex);
            return false;
        }
        return true;
    }

    private boolean getClientFilesSubtask(String operationStr, ProgressHandler progressHandler)
    {
        // Only the client-files step adds 10 to progress before fetching. The document-template
        // step does not.
        progressHandler.incrementProgressValueBy(10);
        return getFilesFromServerForSubtask(
                Task.getTask(Task.Name.GET_CLIENT_FILES), operationStr,
                FileCategory.CLIENT_FILES, progressHandler);
    }

    private boolean getDocumentTemplateFilesSubtask(String operationStr, ProgressHandler progressHandler)
    {
        return getFilesFromServerForSubtask(
                Task.getTask(Task.Name.GET_DOCUMENT_TEMPLATE_FILES), operationStr,
                FileCategory.DOCUMENT_TEMPLATES, progressHandler);
    }

    private enum FileCategory
    {
        CLIENT_FILES,
        DOCUMENT_TEMPLATES
    }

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
            // Exceptions are logged and turned into a false result.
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

    private final static String TAG = LogUtil.makeTag(BackgroundTaskRunner.class);
}
