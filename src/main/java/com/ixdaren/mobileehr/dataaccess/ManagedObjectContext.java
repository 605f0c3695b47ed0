/*
 * Holds process-wide pending work in static lists: files to upload, managed objects recorded as
 * inserted, updated or deleted, and transaction entries, each group behind its own lock object.
 * Callers append entries, take copied snapshots to send, and afterwards clear by count, which
 * drops only the oldest entries so that ones appended in between stay queued. The entity methods
 * detach answers, answer groups, questions and question groups from their parents and children,
 * and for an existing client they record deleted answers and answer groups in the deleted-objects
 * list.
 */
package com.ixdaren.mobileehr.dataaccess;

import android.text.TextUtils;

import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.communications.WebServiceUtil;
import com.ixdaren.mobileehr.dto.FileToUpload;
import com.ixdaren.mobileehr.dto.IntRef;
import com.ixdaren.mobileehr.dto.TransactionEntry;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.MWActionType;
import com.ixdaren.mobileehr.model.ManagedObject;
import com.ixdaren.mobileehr.model.Question;
import com.ixdaren.mobileehr.model.QuestionGroup;
import com.ixdaren.mobileehr.utilities.FileUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// Represents an active set of data model objects.

public class ManagedObjectContext
{
    /**
     * Log tag built from this class and used by the warnings below.
     */
    private static final String TAG = LogUtil.makeTag(ManagedObjectContext.class);
    /**
     * Three separate locks let the file, changed-object and transaction lists be used
     * concurrently; no method here holds more than one of them at a time.
     */
    private static final Object _filesToBeUploaded_lock = new Object();
    private static final Object _changedObjects_lock = new Object();
    private static final Object _transactionObjects_lock = new Object();

    /**
     * The list fields are not final because the count-based clears replace them with a new list
     * holding the surviving tail, so every access has to go through the matching lock.
     */
    private static List<FileToUpload> _filesToBeUploaded = new ArrayList();

    /**
     * The inserted, updated and deleted lists share _changedObjects_lock, so hasChanges and the
     * three-count clear see all three lists in one consistent state.
     */
    private static List<ManagedObject> _insertedObjects = new ArrayList();
    private static List<ManagedObject> _updatedObjects = new ArrayList();
    private static List<ManagedObject> _deletedObjects = new ArrayList();

    private static List<TransactionEntry> _transactionObjects = new ArrayList();


    // ** Start of services for FileUtil functions **
    public static void addFileToBeUploaded(FileToUpload fileToUpload)
    {
        synchronized (_filesToBeUploaded_lock) {
            _filesToBeUploaded.add(fileToUpload);
        }
    }

    public static void clearFilesToBeUploaded()
    {
        synchronized (_filesToBeUploaded_lock) {
            _filesToBeUploaded.clear();
        }
    }

    /**
     * Drops the first fileCount entries, the ones a caller saw in an earlier
     * getFilesToBeUploadedCopy, and keeps anything added since. With five queued and fileCount 3,
     * the entries at indexes 3 and 4 survive in a new list. A count above the size is logged and
     * treated as the size, and the count is expected to be zero or more.
     */
    public static void clearFilesToBeUploaded(int fileCount)
    {
        synchronized (_filesToBeUploaded_lock)
        {
            if (fileCount > _filesToBeUploaded.size())
            {
                WebServiceUtil.getLogger().logWarning(TAG, "clearFilesToBeUploaded(): WARNING - clearFilesToBeUploaded() called with fileCount > _filesToBeUploaded.size()");
                fileCount = _filesToBeUploaded.size();
            }

            if (fileCount == _filesToBeUploaded.size())
                _filesToBeUploaded.clear();
            else
            {
                // Copies the tail into a fresh list sized to fit and swaps the field, rather than
                // removing from the front one entry at a time.
                List<FileToUpload> temp = new ArrayList<>(_filesToBeUploaded.size() - fileCount);
                for (int i=fileCount; i < _filesToBeUploaded.size(); i++)
                    temp.add(_filesToBeUploaded.get(i));

                _filesToBeUploaded = temp;
            }
        }
    }

    /**
     * Matches by exact, case-sensitive filename equality against each queued entry; an empty or
     * null name is rejected before the lock is taken.
     */
    static boolean hasFileToBeUploaded(String filenameToFind)
    {
        if(TextUtils.isEmpty(filenameToFind))
            throw new IllegalArgumentException("filename param is empty");

        synchronized(_filesToBeUploaded_lock)
        {
            for (FileToUpload fileToUpload: _filesToBeUploaded)
            {
                if(filenameToFind.equals(fileToUpload.filename))
                    return true;
            }

            return false;
        }
    }

    /**
     * Each entry is copied through the FileToUpload copy constructor, so the caller can read or
     * send the snapshot without holding the lock while others keep appending.
     */
    public static List<FileToUpload> getFilesToBeUploadedCopy()
    {
        synchronized (_filesToBeUploaded_lock)
        {
            List<FileToUpload> ftu = new ArrayList<>(_filesToBeUploaded.size());
            for (FileToUpload fileToUpload: _filesToBeUploaded)
                ftu.add(new FileToUpload(fileToUpload));

            return ftu;
        }
    }

    public static int getFilesToBeUploadedCount()
    {
        synchronized (_filesToBeUploaded_lock) {
            return _filesToBeUploaded.size();
        }
    }
    // ** End of services for FileUtil functions **


    // ** Start of ChangedObjects services **
    static boolean hasChanges()
    {
        // True when any one of the three lists holds at least one object.
        synchronized (_changedObjects_lock) {
            return (_insertedObjects.size() > 0 || _updatedObjects.size() > 0 || _deletedObjects.size() > 0);
        }
    }

    public static void clearChangedObjects()
    {
        synchronized (_changedObjects_lock) {
            _insertedObjects.clear();
            _updatedObjects.clear();
            _deletedObjects.clear();
        }
    }

    /**
     * Holds the lock across all three helpers so the three prefix clears happen together; each
     * count is clamped to its own list size.
     */
    public static void clearChangedObjects(int clearInsertedObjectsCount, int clearUpdatedObjectsCount, int clearDeletedObjectsCount)
    {
        synchronized (_changedObjects_lock) {
            clearInsertedObjects(clearInsertedObjectsCount);
            clearUpdatedObjects(clearUpdatedObjectsCount);
            clearDeletedObjects(clearDeletedObjectsCount);
        }
    }

    // INSERTED OBJECTS
    public static void addInsertedObject(ManagedObject object)
    {
        synchronized (_changedObjects_lock) {
            _insertedObjects.add(object);
        }
    }

    /**
     * Same prefix-drop rule as clearFilesToBeUploaded, but the over-count warning goes to the
     * console only when App.LogToConsole is set. It must only be called while _changedObjects_lock
     * is held, as clearChangedObjects does.
     */
    private static void clearInsertedObjects(int insertedObjectsCount)
    {
        // Assumes the caller has already locked _changedObjects_lock

        if (insertedObjectsCount > _insertedObjects.size())
        {
            if(App.LogToConsole)
                android.util.Log.w(TAG, "clearInsertedObjects(): WARNING - Method called with insertedCount > _insertedObjects.size()");

            insertedObjectsCount = _insertedObjects.size();
        }

        if (insertedObjectsCount == _insertedObjects.size())
            _insertedObjects.clear();
        else
        {
            List<ManagedObject> temp = new ArrayList<>(_insertedObjects.size() - insertedObjectsCount);
            for (int i=insertedObjectsCount; i < _insertedObjects.size(); i++)
                temp.add(_insertedObjects.get(i));

            _insertedObjects = temp;
        }
    }

    /**
     * Builds a snapshot by calling createDeepCopy on each queued object, passing the object as its
     * own argument. The order matches the queue, so the count taken from the snapshot can be
     * passed to clearChangedObjects.
     */
    public static List<ManagedObject> getInsertedObjectsCopy()
    {
        synchronized (_changedObjects_lock) {
            List<ManagedObject> mo = new ArrayList<>(_insertedObjects.size());

            for (ManagedObject object : _insertedObjects)
                mo.add(object.createDeepCopy(object));

            return mo;
        }
    }

    // UPDATED OBJECTS
    public static void addUpdatedObject(ManagedObject object)
    {
        synchronized (_changedObjects_lock) {
            _updatedObjects.add(object);
        }
    }

    /**
     * Same prefix rule for the updated list; the caller must hold _changedObjects_lock.
     */
    private static void clearUpdatedObjects(int updatedObjectsCount)
    {
        // Assumes the caller has already locked _changedObjects_lock

        if (updatedObjectsCount > _updatedObjects.size())
        {
            if(App.LogToConsole)
                android.util.Log.w(TAG, "clearUpdatedObjects(): WARNING - Method called with updatedCount > _updatedObjects.size()");

            updatedObjectsCount = _updatedObjects.size();
        }

        if (updatedObjectsCount == _updatedObjects.size())
            _updatedObjects.clear();
        else
        {
            List<ManagedObject> temp = new ArrayList<>(_updatedObjects.size() - updatedObjectsCount);
            for (int i=updatedObjectsCount; i < _updatedObjects.size(); i++)
                temp.add(_updatedObjects.get(i));

            _updatedObjects = temp;
        }
    }

    public static List<ManagedObject> getUpdatedObjectsCopy()
    {
        synchronized (_changedObjects_lock) {
            List<ManagedObject> mo = new ArrayList<>(_updatedObjects.size());

            for (ManagedObject object : _updatedObjects)
                mo.add(object.createDeepCopy(object));

            return mo;
        }
    }

    // DELETED OBJECTS
    public static void addDeletedObject(ManagedObject object)
    {
        synchronized (_changedObjects_lock) {
            _deletedObjects.add(object);
        }
    }

    /**
     * Same prefix rule for the deleted list; the caller must hold _changedObjects_lock.
     */
    private static void clearDeletedObjects(int deletedObjectsCount)
    {
        // Assumes the caller has already locked _changedObjects_lock

        if (deletedObjectsCount > _deletedObjects.size())
        {
            if(App.LogToConsole)
                android.util.Log.w(TAG, "clearDeletedObjects(): WARNING - Method called with deletedCount > _deletedObjects.size()");

            deletedObjectsCount = _deletedObjects.size();
        }

        if (deletedObjectsCount == _deletedObjects.size())
            _deletedObjects.clear();
        else
        {
            List<ManagedObject> temp = new ArrayList<>(_deletedObjects.size() - deletedObjectsCount);
            for (int i=deletedObjectsCount; i < _deletedObjects.size(); i++)
                temp.add(_deletedObjects.get(i));

            _deletedObjects = temp;
        }
    }

    public static List<ManagedObject> getDeletedObjectsCopy()
    {
        synchronized (_changedObjects_lock) {
            List<ManagedObject> mo = new ArrayList<>(_deletedObjects.size());

            for (ManagedObject object : _deletedObjects)
                mo.add(object.createDeepCopy(object));

            return mo;
        }
    }
    // ** End of ChangedObjects services **


    // ** Start of TransactionObjects services **
    public static void addTransactionObject(TransactionEntry te)
    {
        synchronized (_transactionObjects_lock) {
            _transactionObjects.add(te);
        }
    }

    public static void clearTransactionObjects()
    {
        synchronized (_transactionObjects_lock) {
            _transactionObjects.clear();
        }
    }

    /**
     * Unwraps the IntRef and clears that many of the oldest transaction entries.
     */
    public static void clearTransactionObjects(IntRef recordCount)
    {
        clearTransactionObjects(recordCount.getInt());
    }

    /**
     * Drops the first recordCount entries and keeps newer ones. With 4 queued and recordCount 6,
     * it logs both numbers, clamps to 4 and empties the list.
     */
    public static void clearTransactionObjects(int recordCount)
    {
        synchronized (_transactionObjects_lock)
        {
            if (recordCount > _transactionObjects.size())
            {
                WebServiceUtil.getLogger().logWarning(TAG, "clearTransactionObjects(): WARNING - clearTransactionObjects() called with recordCount > _transactionObjects.size() : " + recordCount + " > " + _transactionObjects.size());
                recordCount = _transactionObjects.size();
            }

            if (recordCount == _transactionObjects.size())
                _transactionObjects.clear();
            else
            {
                List<TransactionEntry> temp = new ArrayList<>(_transactionObjects.size() - recordCount);
                for (int i=recordCount; i < _transactionObjects.size(); i++)
                    temp.add(_transactionObjects.get(i));

                _transactionObjects = temp;
            }
        }
    }

    /**
     * Removes one entry with List.remove, so matching uses the entry's equals; when nothing
     * matches, only a warning with its uniqueID is logged.
     */
    public static void clearTransactionObject(TransactionEntry te)
    {
        synchronized (_transactionObjects_lock) {
            if(!_transactionObjects.remove(te))
                WebServiceUtil.getLogger().logWarning(TAG, "clearTransactionObject(): Warning - could not find TransactionEntry " + te.uniqueID + " to remove it from TransactionObjects.");
        }
    }

    /**
     * True only for an entry with the same uniqueID whose actionType equals the delete action's
     * id; entries of other action types for that object are ignored.
     */
    public static boolean hasDeleteTransactionObject(long objUniqueID)
    {
        synchronized (_transactionObjects_lock) {
            for (TransactionEntry te : _transactionObjects) {
                if (te.uniqueID == objUniqueID && te.actionType == MWActionType.MWActionTypeDelete.getId())
                    return true;
            }

            return false;
        }
    }

    public static List<TransactionEntry> getTransactionObjectsCopy()
    {
        // Return a deep (new) copy of _transactionObjects
        synchronized (_transactionObjects_lock)
        {
            List<TransactionEntry> te = new ArrayList<>(_transactionObjects.size());

            for (TransactionEntry transactionEntry : _transactionObjects)
                te.add(new TransactionEntry(transactionEntry));

            return te;
        }
    }

    public static int getTransactionObjectsCount()
    {
        synchronized (_transactionObjects_lock) {
            return _transactionObjects.size();
        }
    }

    /**
     * More than three entries always counts as significant. Otherwise any entry whose objectName
     * is not "LogMessage" makes the result true. Two LogMessage entries give false, one LogMessage
     * plus one other entry gives true, and four LogMessage entries give true through the size
     * check.
     */
    public static boolean hasSignificantTransactions()
    {
        synchronized (_transactionObjects_lock) {
            if (_transactionObjects.size() > 3)
                return true;

            for (int i = 0; i < _transactionObjects.size(); i++)
            {
                if(!_transactionObjects.get(i).objectName.equals("LogMessage"))     // LogMessages are not significant
                    return true;
            }

            return false;
        }
    }
    // ** End of TransactionObjects services **


    // ************************************************************
    // ** Methods for inserting and deleting entities            **
    // **   - these methods modify the App.AnswerGroups list     **
    // **   - and may also edit the App.QuestionGroups list      **
    // ************************************************************

    public static void insertAnswerGroup(AnswerGroup answerGroup)
    {
        // Add the answer group itself
        addInsertedObject(answerGroup);

        // And its answer groups
        if (answerGroup.answerGroups != null)
        {
            // The recursion records each group before its descendants, and records a group's child
            // groups with their whole subtrees before that group's own answers. Null child lists
            // are skipped. Only the inserted list is touched; no model list changes.
            for (AnswerGroup childAG:  answerGroup.answerGroups)
                insertAnswerGroup(childAG);
        }

        // And its answers
        if (answerGroup.answers != null)
        {
            for (Answer childA: answerGroup.answers)
                addInsertedObject(childA);
        }
    }

    public static void deleteAnswer(Answer a)
    {
        // Removes an answer from its answer group
        deleteAnswer(a, false);
    }

    /**
     * Passing removingClientModel as true skips recording, so tearing down the whole client adds
     * nothing to the deleted list. Deletions are also recorded only when App.isExistingClient() is
     * true.
     */
    public static void deleteAnswer(Answer a, boolean removingClientModel)
    {
        // Removes an answer from its answer group
        if (a.answerGroupObj != null)
        {
            // Clearing both sides of the link keeps the group's answers list and the answer's
            // back-reference consistent.
            a.answerGroupObj.answers.remove(a);
            a.answerGroupObj = null;
        }

        // Mark the answer as deleted
        a.deleted = true;

        // Add it to the set of deleted objects
        if(App.isExistingClient() && !removingClientModel)
        {
            if(App.LogToConsole)
                android.util.Log.d(TAG, "deleteAnswer(): Adding answer " + a.uniqueID + " to deletedObjects.");

            addDeletedObject(a);
        }
    }

    public static void deleteAnswerGroup(AnswerGroup answerGroup)
    {
        deleteAnswerGroup(answerGroup, false);
    }

    /**
     * Both child lists are dereferenced without a null check, so they must exist. Children go
     * first and are taken from the end of each list. Each loop ends only because the recursive
     * call or deleteAnswer removes the child from this group's list through the child's
     * back-reference. As a result, descendants reach the deleted list before their parent.
     */
    public static void deleteAnswerGroup(AnswerGroup answerGroup, boolean removingClientModel)
    {
        // Removes an answer group from its parentAnswerGroup
        // And removes answer groups from App.AnswerGroups
        // And its child answers and answer groups

        // For child answer groups and answers, delete them first (delete the children first, then delete the parents)
        while (!(answerGroup.answerGroups.isEmpty()))
            deleteAnswerGroup(answerGroup.answerGroups.get((answerGroup.answerGroups.size() - 1)), removingClientModel);

        while (!(answerGroup.answers.isEmpty()))
            deleteAnswer(answerGroup.answers.get((answerGroup.answers.size() - 1)), removingClientModel);

        // Remove this answerGroup from its parent answer group's set of answerGroups
        if (answerGroup.parentAnswerGroupObj != null)
        {
            answerGroup.parentAnswerGroupObj.answerGroups.remove(answerGroup);
            answerGroup.parentAnswerGroupObj = null;
        }

        // Remove the answer group from App.CurrentClient.userObj
        // WATCH OUT: 'client' may not be set on answerGroup.clientObj!
        if(answerGroup.clientObj != null)
        {
            // The current client's userObj is cleared only when this group is that object and
            // belongs to the current client; a group tied to another client just loses its
            // clientObj link.
            if(App.CurrentClient != null && App.CurrentClient == answerGroup.clientObj)
            {
                if(App.CurrentClient.userObj == answerGroup)
                    App.CurrentClient.userObj = null;
            }

            answerGroup.clientObj = null;
        }

        // Always clear the createdByObj reference
        answerGroup.createdByObj = null;

        // This answer group is no longer in use...deletes the answer group from App.AnswerGroups
        App.AnswerGroups.remove(answerGroup);
        // The deleted flag is set whether or not the group is recorded below.
        answerGroup.deleted = true;

        // Add the answer group to the deleted objects set
        if (App.isExistingClient() && !removingClientModel)
            addDeletedObject(answerGroup);
    }

    /**
     * Does nothing without a current client. Otherwise it deletes the client's user answer group
     * with removingClientModel true, so nothing is added to the deleted list. It then clears
     * App.CurrentClient and removes the downloaded and saved client files and the saved practice
     * file.
     */
    public static void deleteClient()
    {
        if(App.CurrentClient == null)
            return;

        if (App.CurrentClient.userObj != null)
            deleteAnswerGroup(App.CurrentClient.userObj, true);

        App.CurrentClient = null;

        FileUtil.deleteDownloadedClientDataFile();
        FileUtil.deleteSavedClientDataFile();
        FileUtil.deleteSavedPracticeDataFile();
    }

    /**
     * Every link is cleared on both ends: child and child2 questions, the two parents, print
     * questions, the print parent, and the primary and secondary question groups. No App-level
     * collection is changed here.
     */
    public static void deleteQuestion(Question q)
    {
        // Method for detaching a Question from its group, parents and children in the metadata model

        // Detach child questions
        for(int i=(q.childQuestions.size() - 1); i >= 0; i--)
        {
            // Walking from the last index down means that removing index i never shifts an element
            // not yet visited.
            q.childQuestions.get(i).parentQuestionObj = null;
            q.childQuestions.remove(i);
        }

        for(int i=(q.childQuestions2.size() - 1); i >= 0; i--)
        {
            q.childQuestions2.get(i).parentQuestion2Obj = null;
            q.childQuestions2.remove(i);
        }

        if (q.parentQuestionObj != null)
        {
            q.parentQuestionObj.childQuestions.remove(q);
            q.parentQuestionObj = null;
        }

        if (q.parentQuestion2Obj != null)
        {
            q.parentQuestion2Obj.childQuestions2.remove(q);
            q.parentQuestion2Obj = null;
        }

        // Removal goes through the iterator so the list can shrink while it is being walked
        // without a ConcurrentModificationException.
        for (Iterator<Question> iterator = q.printQuestions.iterator(); iterator.hasNext(); )
        {
            Question pq = iterator.next();

            pq.parentPrintQuestionObj = null;
            iterator.remove();
        }

        if (q.parentPrintQuestionObj != null)
        {
            q.parentPrintQuestionObj.printQuestions.remove(q);
            q.parentPrintQuestionObj = null;
        }

        if (q.questionGroupObj != null)
        {
            q.questionGroupObj.questions.remove(q);
            q.questionGroupObj = null;
        }

        if (q.secondaryQuestionGroupObj != null)
        {
            q.secondaryQuestionGroupObj.secondaryQuestions.remove(q);
            q.secondaryQuestionGroupObj = null;
        }
    }

    /**
     * Child question groups and questions are only unlinked, not deleted recursively, so child
     * groups stay in App.QuestionGroups; only qg itself is removed from that map, by its uniqueID.
     */
    public static void deleteQuestionGroup(QuestionGroup qg)
    {
        // Method for removing a QuestionGroup (and its entities) from the metadata model

        // Remove this question group from its parent question group's set of questionGroups
        if (qg.parentQuestionGroupObj != null)
        {
            qg.parentQuestionGroupObj.childQuestionGroups.remove(qg);
            qg.parentQuestionGroupObj = null;
        }

        // Remove child question groups
        for(int i=(qg.childQuestionGroups.size() - 1); i >= 0; i--)
        {
            qg.childQuestionGroups.get(i).parentQuestionGroupObj = null;
            qg.childQuestionGroups.remove(i);
        }

        // Remove associated questions
        // Removing the associated question also removes the question's backreference to the question group
        for(int i=(qg.questions.size() - 1); i >= 0; i--)
        {
            qg.questions.get(i).questionGroupObj = null;
            qg.questions.remove(i);
        }

        for(int i=(qg.secondaryQuestions.size() - 1); i >= 0; i--)
        {
            qg.secondaryQuestions.get(i).secondaryQuestionGroupObj = null;
            qg.secondaryQuestions.remove(i);
        }

        // This question group is no longer in use...removes the question group from the App.QuestionGroups hashmap
        if(App.QuestionGroups.containsKey(qg.uniqueID))
            App.QuestionGroups.remove(qg.uniqueID);
    }

}
