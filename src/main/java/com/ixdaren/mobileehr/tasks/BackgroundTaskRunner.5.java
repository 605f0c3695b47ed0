package com.ixdaren.mobileehr.tasks;

import android.app.IntentService;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.common.MWLogger;
import com.ixdaren.mobileehr.communications.WebServiceUtil;
import com.ixdaren.mobileehr.dataaccess.Store;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.Question;
import com.ixdaren.mobileehr.model.QuestionGroup;
import com.ixdaren.mobileehr.utilities.FileUtil;
import com.ixdaren.mobileehr.utilities.JSONUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.QuestionUtility;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Runs the background tasks; the code here rebuilds the practice and client data in App from the
 * saved JSON data files.
 */
public class BackgroundTaskRunner extends IntentService{
	private static final String TAG = LogUtil.makeTag(BackgroundTaskRunner.class);

	/**
	 * Reads the practice file and then the client file. Each is a JSON array whose first element
	 * is a {"ClientID": n} object, followed by one single-property object per section in a fixed
	 * order. On cancellation it returns quietly with App only partly filled. A missing or empty
	 * file, a ClientID mismatch or incomplete results throw MEHRException.
	 */
	private void loadFromPracticeFiles(Task task, String taskKey, SharedPreferences prefs, ProgressHandler progress) throws IOException{
		final MWLogger logger = WebServiceUtil.getLogger();
		boolean shouldCancel;
		JsonReader json = null;
		
		try{
			progress.updateProgressTitle(task.getProgressTitle());

			File practiceFile = FileUtil.getSavedPracticeDataFile();
			if(!practiceFile.exists()){
				throw new MEHRException("File '" + practiceFile.getName() + "' does not exist!");	
			}
			if(practiceFile.length() == 0){
				throw new MEHRException("File '" + practiceFile.getName() + "' is empty!");		
			}

			json = new JsonReader(new InputStreamReader(new FileInputStream(practiceFile), "UTF-8"));
			json.beginArray();
			
			validateClientIDInDataFile(json, practiceFile);

			// These counts only size the collections below; the defaults apply when the
			// preferences hold no value. For example, a HashMap with capacity 5000 and load factor
			// 0.75 gets an 8192-slot table and resizes after 6144 entries.
			int questionGroupCount = prefs.getInt("QuestionGroupCount", 150);
			int questionCount = prefs.getInt("QuestionCount", 5000);
			int answerGroupCount = prefs.getInt("AnswerGroupCount", 1000);
			int answerCount = prefs.getInt("AnswerCount", 5000);

			// The client is cleared and the App collections are replaced before any section is
			// read. A failed or cancelled load therefore leaves them empty or partial, never
			// holding the previous session's data.
			App.CurrentClient = null;
			App.QuestionGroups = new HashMap<Long, QuestionGroup>(questionGroupCount, (float) 0.75);
			App.AnswerGroups = new ArrayList<AnswerGroup>(answerGroupCount);
			// Questions and answers are held only in these local maps. The answers map is shared
			// by the practice and client answer loaders, so the reference pass below sees both.
			HashMap<Long, Question> questions = new HashMap<Long, Question>(questionCount, (float) 0.75);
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

			// The reader is nulled after closing so the finally block does not close it a second
			// time.
			json.close();
			json = null;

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

				validateClientIDInDataFile(json, clientFile);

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
			
			// Cancellation is not an error. The subtask below still reports true in this case.
			if(shouldCancel){ return; }
			
			progress.updateProgress(progress.ProgressValue+10, this.getString(R.string.task_load_from_practice_files_progress_AnswerGroupReferences), "");

			logger.logDebug(MWLogSubType.Background, TAG, "loadFromPracticeFiles(): Updating references in "+App.AnswerGroups.size()+" AnswerGroup objects");
			int MissingReferences = 0;
			for(AnswerGroup answerGroup : App.AnswerGroups){
				MissingReferences += updateAnswerGroupReferences(answerGroup);
			}
			if(MissingReferences > 0){
				logger.logWarning(TAG, "loadFromPracticeFiles(): Warning - There were "+MissingReferences+" missing references for AnswerGroups for ClientID "+App.getClientUniqueID());
			}
			if(shouldCancelTask(task, taskKey, App.getSessionToken(), "loadFromPracticeFiles()")){ return; }

			progress.updateProgress(progress.ProgressValue+10, this.getString(R.string.task_load_from_practice_files_progress_AnswerReferences), null);

			logger.logDebug(MWLogSubType.Background, TAG, "loadFromPracticeFiles(): Updating references in "+answers.size()+" Answer objects");
			MissingReferences = 0;
			for(Answer answer : answers.values()){
				MissingReferences += updateAnswerReferences(answer);
			}
			if(MissingReferences > 0){
				logger.logWarning(TAG, "loadFromPracticeFiles(): Warning - There were "+MissingReferences+" missing references for Answers for ClientID "+App.getClientUniqueID());
			}

			logger.logDebug(MWLogSubType.Background, TAG, "loadFromPracticeFiles(): Setting PracticeID and CurrentClient.userObj");
			App.setPracticeID(QuestionUtility.getPracticeID());
			setClientsUserObj(App.CurrentClient);
			if(App.CurrentClient.userObj != null){
				App.CurrentClient.userObj.clientObj = App.CurrentClient;
			}

			// These checks run only after the client's user object is linked. Their order lets
			// each one rely on the previous, e.g. get(0) is reached only when answerGroups is
			// non-empty.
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
			// Only a reader left open by an exception or early return is still non-null here. A
			// close failure is logged so it cannot hide the original exception.
			if(json != null){
				try { json.close(); }catch(Exception e){ LogUtil.logException(TAG, "loadFromPracticeFiles(): Error closing JsonReader - "+e.getMessage(), e); }
			}
		}
	}
	
	/**
	 * Returns true on success or cancellation. Returns false on any exception, which is logged and
	 * not rethrown.
	 */
	private boolean loadFromPracticeFilesSubtask(String taskKey, ProgressHandler progress){
		final MWLogger logger = WebServiceUtil.getLogger();
		logger.logDebug(MWLogSubType.Background, TAG, "loadFromPracticeFilesSubtask(): started");
		
		Task task = Task.getTask(Task.Name.LOAD_FROM_PRACTICE_FILES);

		try{
			loadFromPracticeFiles(task, taskKey, Store.getStore(), progress);
			return true;
		}catch(Exception e){
			String message = "Error - "+e.getClass().getSimpleName()+": "+e.getMessage();
			logger.logException(TAG, "loadFromPracticeFilesSubtask(): "+message, e);
			return false;
		}
	}

	/**
	 * The reader must sit on the first array element. This consumes the whole {"ClientID": n}
	 * object, so it fails if that object holds any further property.
	 */
	private void validateClientIDInDataFile(JsonReader json, File file) throws IOException{
		json.beginObject();
		JSONUtil.readNextName(json, "ClientID");
		long clientID = json.nextLong();

		if(clientID != App.getClientUniqueID()){
			throw new MEHRException("ClientID ("+clientID+") from file "+file.getName()+" does not match ClientID ("+App.getClientUniqueID()+") of current session!");	
		}
		json.endObject();
	}

	/**
	 * Duplicate uniqueIDs keep the first group and count the rest as ignored. Returns true when
	 * the task should stop.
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

		// A null or non-array value throws rather than counting as an empty section; an empty
		// array is accepted.
		if(json.peek() != JsonToken.BEGIN_ARRAY){
			throw new MEHRException("QuestionGroups property contains no data in file "+practiceFile.getName());
		}

		json.beginArray();
		while(json.hasNext()){
			QuestionGroup group = new QuestionGroup(json);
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

		// Always shows the final counts, which the throttle above may have skipped.
		progress.updateProgressLoadedOrIgnored2ndLine(loadedCount, ignoredCount);

		String ignoredText = (ignoredCount > 0) ? ", "+ignoredCount+" ignored" : "";
		logger.logDebug(MWLogSubType.Background, TAG, "loadQuestionGroupsFromPracticeDataFile(): QuestionGroups: "+loadedCount+" loaded"+ignoredText+".");

		return shouldCancelTask(task, taskKey, App.getSessionToken(), "loadQuestionGroupsFromPracticeDataFile()");
		
	}

	/**
	 * Returns true when the task should stop. Both cancel checks run before the reference passes,
	 * which touch the whole map.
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
			if(questions.containsKey(question.uniqueID)){
				ignoredCount++;
				logger.logWarning(TAG, "loadQuestionsFromPracticeDataFile(): Duplicate Question "+question.uniqueID+" '"+question.questionName+"', QuestionGroupID "+question.questionGroup+" - ignored.");
			}else{
				questions.put(question.uniqueID, question);
				loadedCount++;
				// Console-only trace for questions with this one name.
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

		// Absolute values, unlike the relative steps elsewhere, so this stage always shows 30 and
		// then 40 whatever came before.
		progress.updateProgress(30, this.getString(R.string.task_load_from_practice_files_progress_Question_References), "");

		// Runs only after the whole Questions array is in the map, and before the QuestionGroup
		// references are updated.
		updateQuestionReferences(questions);

		if(shouldCancelTask(task, taskKey, App.getSessionToken(), "loadQuestionsFromPracticeDataFile()")){ return true; }

		progress.updateProgress(40, this.getString(R.string.task_load_from_practice_files_progress_QuestionGroup_References), null);

		updateQuestionGroupReferences(App.QuestionGroups);

		// No cancel check follows the group references; the caller's next section checks for
		// cancellation.
		return false;
	}

	private boolean loadAnswerGroupsFromPracticeDataFile(JsonReader json, ProgressHandler progress, File practiceFile, Task task, String taskKey) throws IOException{
		String progressTitle = this.getString(R.string.task_load_from_practice_files_progress_PracticeAnswerGroups);
		progress.updateProgress(progress.ProgressValue+10, progressTitle, null);

		MWLogger logger = WebServiceUtil.getLogger();
		logger.logDebug(MWLogSubType.Background, TAG, "loadAnswerGroupsFromPracticeDataFile(): "+progressTitle);

		loadAnswerGroupsFromDataFile(json, progress, practiceFile, "PracticeAnswerGroups");

		return shouldCancelTask(task, taskKey, App.getSessionToken(), "loadAnswerGroupsFromPracticeDataFile()");
	}

	/**
	 * Shared by the practice and client files. collectionName is the property the section object
	 * must start with.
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
	 * Returns true when the task should stop. Answers go into the caller's map, which also
	 * receives the client file's answers later.
	 */
	private boolean loadAnswersFromPracticeDataFile(JsonReader json, ProgressHandler progress, File practiceFile, Task task, String taskKey, HashMap<Long, Answer> answers) throws IOException{
		String progressTitle = this.getString(R.string.task_load_from_practice_files_progress_PracticeAnswers);
		progress.updateProgress(progress.ProgressValue+10, progressTitle, null);

		MWLogger logger = WebServiceUtil.getLogger();
		logger.logDebug(MWLogSubType.Background, TAG, "loadAnswersFromPracticeDataFile(): "+progressTitle);

		loadAnswersFromDataFile(json, progress, practiceFile, "PracticeAnswers", answers);

		return shouldCancelTask(task, taskKey, App.getSessionToken(), "loadAnswersFromPracticeDataFile()");
	}

}
