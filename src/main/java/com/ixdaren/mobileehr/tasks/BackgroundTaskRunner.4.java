package com.ixdaren.mobileehr.tasks;

import android.app.IntentService;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.JsonReader;
import android.util.JsonToken;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.common.MWLogger;
import com.ixdaren.mobileehr.communications.WebServiceUtil;
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.dataaccess.Store;
import com.ixdaren.mobileehr.dto.BoolRef;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.Clients;
import com.ixdaren.mobileehr.utilities.FileUtil;
import com.ixdaren.mobileehr.utilities.JSONUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.json.JSONException;

public class BackgroundTaskRunner extends IntentService {

    private static final String TAG = LogUtil.makeTag(BackgroundTaskRunner.class);
	/***
	 * Loads client data from a file.  This function decodes and decompresses the task file,
	 * deserializes the [task]Result array, performs some sanity checks, and
	 * updates the App.CurrentClient object.
	 * 
	 * @param task The task whose file the data is loaded from
	 */
	private void loadClientDataImpl (Task task, String sessionToken, SharedPreferences prefs, ProgressHandler progressHandler) throws IOException, JSONException {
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
			// This is cleared first, so any failure or cancel leaves no client from an earlier
			// load.
			App.CurrentClient = null;
            int existingAnswerGroupCount;
            // Without a caller's handler, a new one is built from the task's progress action with
            // 100 as its second argument.
            ProgressHandler ph = (progressHandler != null) ? progressHandler : new ProgressHandler(task.getProgressIntentAction(), 100);
            ph.updateProgressTitle(task.getProgressTitle());

            resultFile = FileUtil.getFileForTask(task);
            logger.logDebug(MWLogSubType.Background, TAG, "loadClientDataImpl(): Loading data from " + resultFile.getName() + " file, length = " + resultFile.length() + " bytes, path = " + resultFile.getPath());
            tempFileToLoadFrom = new File(App.AppContext.getCacheDir(), resultFile.getName());
            // Removes any leftover file of the same name before decoding into it.
            FileUtil.deleteTempFile(tempFileToLoadFrom);
            FileUtil.decodeAndDecompressResultData(resultFile, tempFileToLoadFrom, task.getServiceOperation() + "Result", ph, true);

            jsonReader = new JsonReader(new InputStreamReader(new FileInputStream(tempFileToLoadFrom), "UTF-8"));

            jsonReader.beginObject();
            String propertyName = jsonReader.nextName();
            String searchForProperty = task.getServiceOperation() + "Result";
            // Skips every other top-level property until the result array is reached. If the array
            // is absent, nextName() throws once the object ends, and the catch rethrows that.
            while (! propertyName.equals(searchForProperty)) {
                //Skip forward until we find the Result array
                logger.logDebug(MWLogSubType.Background, TAG, "loadClientDataImpl(): Skipping property '" + propertyName + "', looking for property '" + searchForProperty + "'");
                jsonReader.skipValue();
                propertyName = jsonReader.nextName();
            }

            existingAnswerGroupCount = App.AnswerGroups.size();
            BoolRef existedRef = new BoolRef(false);
            boolean existed = false;
            int existingCount = 0;
            ph.Checkpoint = android.os.SystemClock.uptimeMillis();

            // A value that is not an array, such as null, is treated as having no data.
            if ( jsonReader.peek() != JsonToken.BEGIN_ARRAY) {
                throw new MEHRException(propertyName + " property contains no data in file " + tempFileToLoadFrom.getName());
            }
            jsonReader.beginArray();
            while (jsonReader.hasNext()) {
                // The second argument is one more than the objects accepted so far. Once entries
                // are ignored, it no longer matches the array position.
                existed = parseTransactionEntry(JSONUtil.readTransactionEntry(jsonReader, (objCount + 1)), null, null, answerGroups, answers, clients, existedRef);
                if (existed) {
                    ++objIgnoredCount;
                } else {
                    ++objCount;
                }
                // existedRef is tracked apart from the return value, so existingCount counts only
                // ignored entries that already existed.
                if (existedRef.getBool()) {
                    ++existingCount;
                }
                // Progress is reported at most once per 700 ms. Checkpoint starts at the current
                // time, so the first entry reports at once.
                if (android.os.SystemClock.uptimeMillis() >= ph.Checkpoint) {
                    ph.Checkpoint = android.os.SystemClock.uptimeMillis() + 700L;
                    ph.updateProgressLoadedOrIgnored(objCount, objIgnoredCount);
                }
            } //end while jsonReader.hasNext()

            jsonReader.endArray();
            // Cancelling here returns before the count is saved and before references are set.
            // App.CurrentClient stays null, because it was cleared before parsing.
            if (shouldCancelTask(task, sessionToken, App.getSessionToken(), "loadClientDataImpl()")) {
                return;
            }
            ph.updateProgressLoadedOrIgnored(objCount, objIgnoredCount);
            // commit() writes synchronously, so the count is stored before the method goes on.
            prefs.edit().putInt("ClientDataObjectCount", objCount).commit();

			// This now holds how much App.AnswerGroups grew during parsing, not its earlier size.
			// For example, 40 before and 55 after gives 15.
			existingAnswerGroupCount = App.AnswerGroups.size() - existingAnswerGroupCount;
			// The total counts added AnswerGroups plus parsed Answers and Clients. For example, 15
			// + 30 + 1 = 46.
			int totalAnswerGroups = existingAnswerGroupCount + answers.size() + clients.size();
            String ignoredMsg = "";
            if (objIgnoredCount > 0) {
                ignoredMsg = ", ignored " + objIgnoredCount + " of which " + existingCount + " already existed";
            }
            logger.logDebug(MWLogSubType.Background, TAG, "loadClientDataImpl(): Found " + objCount + " objects" + ignoredMsg
                    + ", parsed " + totalAnswerGroups);
            logger.logDebug(MWLogSubType.Background, TAG, "loadClientDataImpl():   " + existingAnswerGroupCount + " AnswerGroups, " + answers.size() + " Answers, and " + clients.size() + " Clients parsed.");
			
			if (clients.size() > 0) {
                // When several Client objects arrive, the last one wins and a warning is logged.
                App.CurrentClient = clients.get(clients.size() - 1);	//The last client is used
                if (clients.size() > 1) {
                    logger.logWarning(TAG, "loadClientDataImpl(): Warning - found more than one Client object - using " + App.CurrentClient.uniqueID);
                }
			}

			//Set the Client's user object
			if (App.CurrentClient != null) {
				// This must run before the sanity checks below, which rely on userObj. If no
				// AnswerGroup matches, userObj keeps its prior value.
				setClientsUserObj(App.CurrentClient);
			}

			//Set all the AnswerGroups' answers and all the Anwsers' fields.
            ph.updateProgressDetail("");
            ph.updateProgressTitle("Updating client data references");
            // References are resolved only after the whole array is read and the user object is
            // set.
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
			if (App.CurrentClient.userObj.answerGroups == null
					|| App.CurrentClient.userObj.answerGroups.size() == 0) {
				throw(new MEHRException(String.format(Locale.US, "Error - client's user object's answerGroups is null.  " +
                        "ClientID %1$d, UserID %2$d, FirstName %3$s, Totals: %4$d objects, %5$d AnswerGroups, %6$d Answers, %7$d Client(s)",
                        App.CurrentClient.uniqueID, App.CurrentClient.userObj.uniqueID, App.CurrentClient.getFirstName(),
                        objCount, existingAnswerGroupCount, answers.size(), clients.size())));
			}
			// Only the first AnswerGroup's answers are checked.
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
            // Change flags are cleared only after every check has passed.
            DataLayerHelper.clearChangeFlags();
		} catch (Throwable ex) {
			//Rethrows the original exception, including undeclared checked ones
            throw rethrow$(ex);
		} finally {
    		// A failure to close is logged rather than thrown, so it cannot replace an exception
    		// already in flight.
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
		for (AnswerGroup answerGroup : App.AnswerGroups) {
			// IDs are compared with ==, and the first matching AnswerGroup is used.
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
        // progressHandler may be null. The title update is then skipped and null is passed on.
        if (progressHandler != null) progressHandler.updateProgressTitle(task.getProgressTitle());
        return DataLayerHelper.savePracticeDataToFile(task, prefs, progressHandler);
    }


    /***
     * A wrapper for the savePracticeData() function which gets called when this function
     * runs as a subtask.
     */
    private boolean savePracticeDataSubtask(ProgressHandler progressHandler) {
        MWLogger logger = WebServiceUtil.getLogger();
        logger.logDebug(MWLogSubType.Background, TAG, "savePracticeDataSubtask()");
        // Failures are logged and reported as false rather than propagated to the calling task.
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
        if (progressHandler != null) progressHandler.updateProgressTitle(task.getProgressTitle());
        return DataLayerHelper.saveClientDataToFile(task, prefs, progressHandler);
    }

    /**
     * Wrapper for saveClientData() used when saving runs as a subtask. It loads the
     * SAVE_CLIENT_DATA task and the shared store itself and turns any exception into false.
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

}
