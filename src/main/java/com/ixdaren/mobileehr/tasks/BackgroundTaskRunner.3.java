package com.ixdaren.mobileehr.tasks;

import android.app.IntentService;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.common.MWLogger;
import com.ixdaren.mobileehr.communications.WebServiceUtil;
import com.ixdaren.mobileehr.dataaccess.Store;
import com.ixdaren.mobileehr.dto.BoolRef;
import com.ixdaren.mobileehr.dto.TransactionEntry;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.Clients;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONException;

public class BackgroundTaskRunner extends IntentService
{
	private static final String TAG = LogUtil.makeTag(BackgroundTaskRunner.class);

	/**
	 * Runs the question-object load and reports the outcome as a boolean instead of throwing. Any
	 * exception is logged with the response file's name and turns into false, so the caller only
	 * learns whether the load succeeded.
	 */
	private boolean loadQuestionObjectsSubtask(String sessionToken, ProgressHandler progress)
	{
		Task curTask = Task.getTask(Task.Name.LOAD_QUESTION_OBJECTS);
	MWLogger logger = WebServiceUtil.getLogger(); 
	try
	{
		logger.logDebug(MWLogSubType.Background, TAG, "loadQuestionObjectsSubtask(): start - Subtask " + curTask.getName());
		loadQuestionObjects(curTask, sessionToken, Store.getStore(), progress);
		return true;
	}
	catch(Exception ex)
	{
		String msg = "Error loading data from QuestionObjects file '" + FileUtil.getFileForTask(curTask).getName() + "' - " + ex.getMessage();
				logger.logException(TAG, "loadQuestionObjectsSubtask(): " + msg, ex);
        return false;
    }
}
    /**
     * Parses the task's response file into QuestionGroups, Questions, AnswerGroups and Answers,
     * then links them to each other. App.QuestionGroups and App.AnswerGroups are replaced with new
     * collections, so any earlier contents are dropped.
     */
    private void loadQuestionObjects(Task dataTask, String sessionToken, SharedPreferences settings, ProgressHandler progress) throws IOException, JSONException 
{
		JsonReader reader = null;
		int i=0, objNum=0, nextObjNum; 
		int objectsIgnored=0, objectsExisting=0;
		TransactionEntry curObj;
		String propName;
		HashMap<Long, QuestionGroup> questionGroups;
		HashMap<Long, Question> questions;
		ArrayList<AnswerGroup> answerGroups;
		ArrayList<Answer> answers;
		BoolRef refFoundExisting = new BoolRef(false);
				MWLogger logger = WebServiceUtil.getLogger();
	    try
			{
			// The four counts saved at the end of the previous load are used as initial
			// capacities. Before the first load they default to 150, 5000, 1000 and 5000.
			i = settings.getInt("QuestionGroupCount", 150);
			App.QuestionGroups = new HashMap<Long, QuestionGroup>(i, 0.75F);
			i = settings.getInt("QuestionCount", 5000);
			questions = new HashMap<Long, Question>(i, 0.75F);
			i = settings.getInt("AnswerGroupCount", 1000);
			App.AnswerGroups = new ArrayList<AnswerGroup>(i);
			i = settings.getInt("AnswerCount", 5000);
			answers = new ArrayList<Answer>(i);

				File responseFile = FileUtil.getFileForTask(dataTask);
				logger.logDebug(MWLogSubType.Background, TAG, "loadQuestionObjects(): Loading data from " + responseFile.getName() + " file at " + responseFile.getPath());
				// The decoded JSON goes to a cache file with the same name as the response file.
				// It is deleted first so the decode always writes a fresh copy.
				File tmpFile = new File(App.AppContext.getCacheDir(), responseFile.getName());       
				FileUtil.deleteTempFile(tmpFile);
				FileUtil.decodeAndDecompressResultData(responseFile, tmpFile, dataTask.getServiceOperation() + "Result", progress, true);
                reader = new JsonReader(new InputStreamReader(new FileInputStream(tmpFile), "UTF-8"));
				    reader.beginObject();
						propName = reader.nextName();
						// Other top-level properties are skipped until "<operation>Result" is
						// found. If that property is absent, nextName() throws at the end of the
						// object rather than looping forever.
						while (!propName.equals(dataTask.getServiceOperation() + "Result"))
						{
							logger.logDebug(MWLogSubType.Background, TAG ,"loadQuestionObjects(): Skipping property '" + propName + "', looking for property '" + (dataTask.getServiceOperation() + "Result") + "'");
							reader.skipValue();
							propName = reader.nextName();
						}
					questionGroups = new HashMap<Long, QuestionGroup>();
					answerGroups = new ArrayList<AnswerGroup>();

					refFoundExisting.setBool(false);
						objNum = objectsIgnored = objectsExisting = 0;
						progress.Checkpoint = SystemClock.uptimeMillis();
						// The result property must hold an array. A null, object or scalar value
						// fails the load with MEHRException.
						if (reader.peek() != JsonToken.BEGIN_ARRAY)
							throw new MEHRException(propName + " property contains no data in file " + tmpFile.getName());
						reader.beginArray();
					    while (reader.hasNext()) {
						// Only entries that are not ignored advance the object number
						nextObjNum = objNum + 1;
						// An ignored or duplicate entry does not advance objNum, so the next entry
						// is read with the same number. For example, if entry 3 is ignored, the
						// following entry is also read as number 3.
						curObj = JSONUtil.readTransactionEntry(reader, nextObjNum);
							if (this.parseTransactionEntry(curObj, questionGroups, questions, answerGroups, answers, null, refFoundExisting))
								objectsIgnored ++;
							else
								objNum = nextObjNum;
							if (refFoundExisting.getBool())
								objectsExisting ++;
							// Checkpoint starts at the current time, so the first entry reports
							// progress at once. After that, progress is reported at most every 700
							// ms.
							if (SystemClock.uptimeMillis() >= progress.Checkpoint)
							{    // Only update the progress every 700 ms
								progress.updateProgressLoadedOrIgnored(objNum, objectsIgnored);
								progress.Checkpoint = SystemClock.uptimeMillis() + 700L;
							}
					    }
					    reader.endArray();
						// Cancelling here returns before the counts are saved and before any
						// references are linked. App.QuestionGroups and App.AnswerGroups already
						// hold the parsed objects at that point.
						if (this.shouldCancelTask(dataTask, sessionToken, App.getSessionToken(), "loadQuestionObjects()"))
							return;
						progress.updateProgressLoadedOrIgnored(objNum, objectsIgnored);								

					// Now, update loaded data
						String msg = "";
						if (objectsIgnored > 0)	msg = ", ignored " + objectsIgnored + " of which " + objectsExisting + " already existed";
                        logger.logDebug(MWLogSubType.Background, TAG, "loadQuestionObjects(): Found " + objNum + " objects" + msg + ", parsed " + (App.QuestionGroups.size()+questions.size()+App.AnswerGroups.size()+answers.size()));
						logger.logDebug(MWLogSubType.Background, TAG, "loadQuestionObjects():   " + App.QuestionGroups.size() + " QuestionGroups, " + questions.size() + " Questions, " + App.AnswerGroups.size() + " AnswerGroups, and " + answers.size() + " Answers parsed.");

						// commit() writes synchronously. The saved sizes become the capacity hints
						// for the next load.
						settings.edit()
				    		.putInt("QuestionGroupCount", App.QuestionGroups.size())
				    		.putInt("QuestionCount", questions.size())
                            .putInt("AnswerGroupCount", App.AnswerGroups.size())
                            .putInt("AnswerCount", answers.size())
                            .commit();

						progress.updateProgressDetail("");
					// First, Questions
                        progress.updateProgressTitle("Updating Question References");
						// Questions are linked first because this sets question.questionGroupObj.
						// Answer linking later reads questionObj.questionGroupObj.groupName.
						updateQuestionReferences(questions);
					// Second, QuestionGroups
                        progress.updateProgressTitle("Updating QuestionGroup References");
						updateQuestionGroupReferences(questionGroups);						
					// Third, AnswerGroups
                        progress.updateProgressTitle("Updating AnswerGroup references");
                        logger.logDebug(MWLogSubType.Background, TAG, "loadQuestionObjects(): Updating references in " + answerGroups.size() + " AnswerGroup objects");
						// The error count returned for each AnswerGroup is discarded here.
						for(AnswerGroup ag : answerGroups)
					    	updateAnswerGroupReferences(ag);
					// Fourth, Answers
                        progress.updateProgressTitle("Updating Answer references");
                        logger.logDebug(MWLogSubType.Background, TAG, "loadQuestionObjects(): Updating references in " + answers.size() + " Answer objects");
						for(Answer ans : answers)
					    	updateAnswerReferences(ans);
                        // This is reached only after every reference pass has finished without
                        // throwing.
                        App.setPracticeID(QuestionUtility.getPracticeID());
                }
                catch(Throwable ex)
				{
                throw ex;
                }
            finally
			{
            // A failure to close is logged and swallowed. That way it cannot replace an exception
            // already thrown by the load.
            if (reader != null)
				try { reader.close(); } catch(Exception ex) { String msg = "loadQuestionObjects(): Error closing JsonReader - " + ex.getMessage(); logger.logException(TAG, msg, ex); }
            }
		}
    /**
     * Adds one transaction entry to the matching collection, chosen by its objectName code. It
     * returns true when the entry was ignored or already present, and refFoundExisting tells those
     * two cases apart. A code whose collection argument is null counts as ignored. Here clients is
     * always null, so "3" entries are ignored.
     */
    private boolean parseTransactionEntry(TransactionEntry obj, Map<Long, QuestionGroup> questionGroups, Map<Long, Question> questions, List<AnswerGroup> answerGroups, List<Answer> answers, List<Clients> clients, BoolRef refFoundExisting)
	{
		MWLogger logger = WebServiceUtil.getLogger();
        boolean ignored = false;
        try
        {
        	refFoundExisting.setBool(false);
        	if (obj.objectName.equals("7") && questionGroups != null)
            {	// QuestionGroup
        		// Duplicates are checked against App.QuestionGroups, which was emptied at the
        		// start of this load. So only repeats within the same file are found.
        		if (App.QuestionGroups.containsKey(obj.uniqueID))
        			refFoundExisting.setBool(true);
        		else
        		{
        			QuestionGroup questionGroup = new QuestionGroup(obj);
        			// A group with no name is never stored. It is logged with its JSON and counted
        			// as ignored.
        			if (!TextUtils.isEmpty(questionGroup.groupName))
        			{
                    App.QuestionGroups.put(questionGroup.uniqueID, questionGroup);
                    questionGroups.put(questionGroup.uniqueID, questionGroup);
        			}
        			else
        			{
								logger.logError(TAG, "parseTransactionEntry(): Warning - QuestionGroup ignored due to invalid or missing data - UniqueID=" + questionGroup.uniqueID + ", groupName=" + questionGroup.groupName + ", questionGroup.toJSON()=" + questionGroup.toJSON() + ", entry.toJSON()=" + obj.toJSONObject().toString());
	        			ignored = true;
	        		}
        		}

        	}
        	else if (obj.objectName.equals("8") && questions != null)
        	{	// Question
        		if (!questions.containsKey(obj.uniqueID))
        		{
        			Question question = new Question(obj);
        			// A null style is normalised to an empty string.
        			if (question.style == null)
        				question.style = "";
                    questions.put(question.uniqueID, question);
        		}
        		else
        			refFoundExisting.setBool(true);
        	}
        	else if (obj.objectName.equals("2") && answerGroups != null)
        	{	// AnswerGroup
        		if (QuestionUtility.getAnswerGroupByID(obj.uniqueID) == null)
        		{
        			AnswerGroup answerGroup = new AnswerGroup(obj);
        			App.AnswerGroups.add(answerGroup);
	                answerGroups.add(answerGroup);
        		}
        		else
        			refFoundExisting.setBool(true);
        	}
        	else if (obj.objectName.equals("1") && answers != null)
        	{	// Answer
        		if (QuestionUtility.getAnswerByID(obj.uniqueID) == null)
        		{
        			Answer answer = new Answer(obj);
	                answers.add(answer);
        		}
        		else
        			refFoundExisting.setBool(true);
        		
        	}
        	else if (obj.objectName.equals("3") && clients != null)
	    	{	// Client
	    		Clients client = new Clients(obj);
	    		clients.add(client);
	    	}
        	else 
        	{
	            ignored = true;
        	}
	
        }
        catch(Exception ex)
        {
            // Any failure is wrapped with the entry's ID and objectName. The caller then aborts
            // the whole load.
            String msg = "Error processing object " + obj.uniqueID + ", objectName=" + obj.objectName + " - " + ex.getMessage();
            throw new MEHRException(msg, ex);
        }
        return ignored || refFoundExisting.getBool();
    }

	/**
	 * Links each question to its parent print question, parent questions and question groups, and
	 * appends it to the matching child list on that object. A parent ID that is not among the
	 * loaded questions or groups leaves the link null without any error.
	 */
	private void updateQuestionReferences(Map<Long,Question> questions)
	{
		WebServiceUtil.getLogger().logDebug(MWLogSubType.Background, TAG, "updateQuestionReferences(): Updating references in " + questions.size() + " Question objects");
    for (Question q : questions.values())
    {
        if (q.parentPrintQuestion != null && questions.containsKey(q.parentPrintQuestion))
		{
			q.parentPrintQuestionObj = questions.get(q.parentPrintQuestion);
			if (q.parentPrintQuestionObj != null)
				q.parentPrintQuestionObj.printQuestions.add(q);
			else
				throw new MEHRException("question.parentPrintQuestionObj is null for QuestionID=" + q.uniqueID);
		}
        if (q.parentQuestion != null && questions.containsKey(q.parentQuestion))
		{
        	q.parentQuestionObj = questions.get(q.parentQuestion);
			if (q.parentQuestionObj != null)
				q.parentQuestionObj.childQuestions.add(q);
			else
				throw new MEHRException("question.parentQuestionObj is null for QuestionID=" + q.uniqueID);
		}
        if (q.parentQuestion2 != null && questions.containsKey(q.parentQuestion2))
		{
        	q.parentQuestion2Obj = questions.get(q.parentQuestion2);
			if (q.parentQuestion2Obj != null)
				q.parentQuestion2Obj.childQuestions2.add(q);
			else
				throw new MEHRException("question.parentQuestion2Obj is null for QuestionID=" + q.uniqueID);
		}
        if (q.questionGroup != null && App.QuestionGroups.containsKey(q.questionGroup))
		{
        	q.questionGroupObj = App.QuestionGroups.get(q.questionGroup);
			if (q.questionGroupObj != null)
				q.questionGroupObj.questions.add(q);
			else
				throw new MEHRException("question.questionGroupObj is null for QuestionID=" + q.uniqueID);
		}
        if (q.secondaryQuestionGroup != null && App.QuestionGroups.containsKey(q.secondaryQuestionGroup))
		{
        	q.secondaryQuestionGroupObj = App.QuestionGroups.get(q.secondaryQuestionGroup);
			if (q.secondaryQuestionGroupObj != null)
				q.secondaryQuestionGroupObj.secondaryQuestions.add(q);
			else
				throw new MEHRException("question.secondaryQuestionGroupObj is null for QuestionID=" + q.uniqueID);
		}
    }
}
		
	private void updateQuestionGroupReferences(Map<Long,QuestionGroup> questionGroups)
	{
		WebServiceUtil.getLogger().logDebug(MWLogSubType.Background, TAG, "updateQuestionGroupReferences(): Updating references in " + questionGroups.size() + " QuestionGroup objects");
// Links each group to its parent. The contains() check keeps a group from being added to the same
// parent twice.
for(QuestionGroup g : questionGroups.values())
{
	if (g.parentQuestionGroup != null && App.QuestionGroups.containsKey(g.parentQuestionGroup))
	{
		g.parentQuestionGroupObj = App.QuestionGroups.get(g.parentQuestionGroup);
		if (g.parentQuestionGroupObj != null)
		{
			if (!g.parentQuestionGroupObj.childQuestionGroups.contains(g))
				g.parentQuestionGroupObj.childQuestionGroups.add(g);
		}
		else
			throw new MEHRException("questionGroup.parentQuestionGroupObj is null for QuestionGroupID=" + g.uniqueID);
	}
}
	}
	
	/**
	 * Resolves an AnswerGroup's question group, parent, creator and answers' questions, then
	 * recurses into its child groups. It returns the number of question-group and question
	 * references that could not be resolved across the whole subtree. A null group counts as 0.
	 */
	private int updateAnswerGroupReferences(AnswerGroup ag)
	{
	int errCount = 0;		
	if (ag == null)
		return 0;
	// QuestionGroup
    if (ag.questionGroupObj != null)
		ag.questionGroupObj = QuestionUtility.getQuestionGroup(ag.questionGroupObj.groupName);
    else if (ag.questionGroup != null)
		ag.questionGroupObj = QuestionUtility.getQuestionGroupByID(ag.questionGroup);
    if (ag.questionGroupObj == null) errCount++;
	// Parent AnswerGroup
    if (ag.parentAnswerGroupObj == null && ag.parentAnswerGroup != null)
    {
	for(AnswerGroup g : App.AnswerGroups)
    {
		if (g.uniqueID == ag.parentAnswerGroup)
		{
    		ag.parentAnswerGroupObj = g;
			// Any child with the same uniqueID is removed before this group is added. The parent
			// therefore keeps one entry per ID, and that entry is this object.
			Iterator<AnswerGroup> agIter = g.answerGroups.iterator();
    			while(agIter.hasNext())
    			{
    				AnswerGroup childAG = agIter.next();
    				if (childAG.uniqueID == ag.uniqueID)
    					agIter.remove();
    	}				
			g.answerGroups.add(ag);
    		break;
    }
    }
    }
	// Who created it
    if (ag.createdByObj == null && ag.createdBy != null)
    {
	for(AnswerGroup g : App.AnswerGroups)
	{
	if (g.uniqueID == ag.createdBy)
	{
	ag.createdByObj = g;
        break;
	}
    }
	}
	// Answers		
    if (ag.answers != null)
    for(Answer a : ag.answers)
    {
	// If questionObj is set but its questionGroupObj is null, this throws NullPointerException.
	if (a.questionObj != null)
		a.questionObj = QuestionUtility.getQuestionByName(a.questionObj.questionName, a.questionObj.questionGroupObj.groupName);
	else if (a.question != null)
		a.questionObj = QuestionUtility.getQuestionByID(a.question);
	if (a.questionObj == null)
		errCount++;
    }
    // Child AnswerGroups		
    if (ag.answerGroups != null)
    for(AnswerGroup g : ag.answerGroups)
    {
	errCount += updateAnswerGroupReferences(g);
    }
    return errCount;
}
	
	/**
	 * Resolves an Answer's question and answer group. It returns 1 if no question is found,
	 * otherwise 0. A missing answer group is only logged and not counted.
	 */
	private int updateAnswerReferences(Answer a)
	{
MWLogger logger = WebServiceUtil.getLogger(); 	
int errCount = 0;		
	if (a == null)
	{
			logger.logWarning(TAG, "updateAnswerReferences(): Warning - answer argument is null - skipped");
		return 0;
	}
// Question
	if (a.questionObj != null)
    	a.questionObj = QuestionUtility.getQuestionByName(a.questionObj.questionName, a.questionObj.questionGroupObj.groupName);
	else if (a.question != null)
    	a.questionObj = QuestionUtility.getQuestionByID(a.question);
	if (a.questionObj == null)
	{
		logger.logWarning(TAG, "updateAnswerReferences(): Warning - No Question object found for AnswerID=" + a.uniqueID + ", QuestionID=" + a.question);
        errCount++;
	}
	// Answer Group
    if (a.answerGroupObj == null && a.answerGroup != null)
    {
	for(AnswerGroup g : App.AnswerGroups)
    {
	if (g.uniqueID == a.answerGroup)
	{
            a.answerGroupObj = g;
			// As with AnswerGroups, an older entry with the same uniqueID is replaced by this
			// answer.
			Iterator<Answer> aIter = g.answers.iterator();
			while(aIter.hasNext())
			{
				Answer childA = aIter.next();
				if (childA.uniqueID == a.uniqueID)
					aIter.remove();
	}				
            g.answers.add(a);
		break;
    }
	}
    if (a.answerGroupObj == null)
    {
			String v1 = "";
			if (a.questionObj != null)
				v1 = ", QuestionName=" + a.questionObj.questionName;
			String v2 = "";
			if (a.questionObj != null && a.questionObj.questionGroupObj != null)
				v2 = ", GroupName=" + a.questionObj.questionGroupObj.groupName;
            logger.logWarning(TAG, "updateAnswerReferences(): Warning - AnswerGroup not found for AnswerID=" + a.uniqueID + ", AnswerGroupID=" + a.answerGroup + v1 + v2);
    }
    }
    return errCount;
	}
	
// #region -- Load Client Data Methods --
	private boolean loadClientDataSubtask(String sessionToken, ProgressHandler progress)
	{
		Task curTask = Task.getTask(Task.Name.LOAD_CLIENT_DATA);
		MWLogger logger = WebServiceUtil.getLogger();
		
		try
		{
			logger.logDebug(MWLogSubType.Background, TAG , "loadClientDataSubtask(): start");
			loadClientDataImpl(curTask, sessionToken, Store.getStore(), progress);
			return true;
		}
		catch(Exception ex)
		{
			File responseFile = FileUtil.getFileForTask(curTask);
			String msg = "loadClientDataSubtask(): Error loading data from " + curTask.getName() + " file '" + responseFile.getName() + "' - " + ex.getMessage();
			logger.logException(TAG, msg, ex);
            return false;
        }
	}
	
    

}
