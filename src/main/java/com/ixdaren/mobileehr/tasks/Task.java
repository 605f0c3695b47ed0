/*
 * Defines every background task the app can run and keeps each task's run status in the
 * "MobileEHRStore" shared preferences. getTask builds one Task per Name on first request and
 * caches it. Each Task holds its start, progress and completed intent actions, a private lock, the
 * preference keys for its status and error, an optional service operation and base filename, a
 * progress title and a once-per-session flag. getTaskForAction turns any of a task's three actions
 * back into that task by prefix matching. The static status helpers read and rewrite a
 * "status,token" value under the task's lock, and a stored status counts for a session only when
 * its token matches. App.AppContext must be set before the first lookup, because building a task
 * reads its title from string resources.
 */
package com.ixdaren.mobileehr.tasks;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.utilities.LogUtil;

import java.util.HashMap;

/** Stores tasks metadata and methods for managing them

 */
public class Task
{
    private static final String TAG = LogUtil.makeTag(Task.class);

    /**
     * Holds the action strings for every task. Each task has a base action plus progress and
     * completed variants made by adding a suffix, so all three start with the base action.
     * getTaskForAction depends on that shared prefix to map any of the three back to the same
     * task.
     */
    public static class IntentAction
    {
        // Intent actions for Intents
        public static final String LOAD_DATA = "com.ixdaren.mobileehr.intentAction.LOAD_DATA";
        /**
         * Built by string concatenation when the class initializes, so the value is the base
         * action followed by "_PROGRESS". Keep the same suffix pattern when adding a task; a
         * variant that does not start with its base action is not resolved to its task by
         * getTaskForAction.
         */
        public static final String LOAD_DATA_PROGRESS = IntentAction.LOAD_DATA + "_PROGRESS";
        public static final String LOAD_DATA_COMPLETED = IntentAction.LOAD_DATA + "_COMPLETED";

        /**
         * GET_QUESTION_OBJECTS and LOAD_QUESTION_OBJECTS differ from their first word on. Neither
         * string starts with the other, so the prefix tests never confuse the two tasks.
         */
        public static final String GET_QUESTION_OBJECTS = "com.ixdaren.mobileehr.intentAction.GET_QUESTION_OBJECTS";
        public static final String GET_QUESTION_OBJECTS_PROGRESS = IntentAction.GET_QUESTION_OBJECTS + "_PROGRESS";
        public static final String GET_QUESTION_OBJECTS_COMPLETED = IntentAction.GET_QUESTION_OBJECTS + "_COMPLETED";

        public static final String LOAD_QUESTION_OBJECTS = "com.ixdaren.mobileehr.intentAction.LOAD_QUESTION_OBJECTS";
        public static final String LOAD_QUESTION_OBJECTS_PROGRESS = IntentAction.LOAD_QUESTION_OBJECTS + "_PROGRESS";
        public static final String LOAD_QUESTION_OBJECTS_COMPLETED = IntentAction.LOAD_QUESTION_OBJECTS + "_COMPLETED";

        public static final String SAVE_PRACTICE_DATA = "com.ixdaren.mobileehr.intentAction.SAVE_PRACTICE_DATA";
        public static final String SAVE_PRACTICE_DATA_PROGRESS = IntentAction.SAVE_PRACTICE_DATA + "_PROGRESS";
        public static final String SAVE_PRACTICE_DATA_COMPLETED = IntentAction.SAVE_PRACTICE_DATA + "_COMPLETED";

        public static final String LOAD_OR_CREATE_NEW_CLIENT = "com.ixdaren.mobileehr.intentAction.LOAD_OR_CREATE_NEW_CLIENT";
        public static final String LOAD_OR_CREATE_NEW_CLIENT_PROGRESS = IntentAction.LOAD_OR_CREATE_NEW_CLIENT + "_PROGRESS";
        public static final String LOAD_OR_CREATE_NEW_CLIENT_COMPLETED = IntentAction.LOAD_OR_CREATE_NEW_CLIENT + "_COMPLETED";

        public static final String GET_CLIENT_DATA = "com.ixdaren.mobileehr.intentAction.GET_CLIENT_DATA";
        public static final String GET_CLIENT_DATA_PROGRESS = IntentAction.GET_CLIENT_DATA + "_PROGRESS";
        public static final String GET_CLIENT_DATA_COMPLETED = IntentAction.GET_CLIENT_DATA + "_COMPLETED";

        public static final String LOAD_CLIENT_DATA = "com.ixdaren.mobileehr.intentAction.LOAD_CLIENT_DATA";
        public static final String LOAD_CLIENT_DATA_PROGRESS = IntentAction.LOAD_CLIENT_DATA + "_PROGRESS";
        public static final String LOAD_CLIENT_DATA_COMPLETED = IntentAction.LOAD_CLIENT_DATA + "_COMPLETED";

        public static final String SAVE_CLIENT_DATA = "com.ixdaren.mobileehr.intentAction.SAVE_CLIENT_DATA";
        public static final String SAVE_CLIENT_DATA_PROGRESS = IntentAction.SAVE_CLIENT_DATA + "_PROGRESS";
        public static final String SAVE_CLIENT_DATA_COMPLETED = IntentAction.SAVE_CLIENT_DATA + "_COMPLETED";

        public static final String LOAD_FROM_PRACTICE_FILES = "com.ixdaren.mobileehr.intentAction.LOAD_FROM_PRACTICE_FILES";
        public static final String LOAD_FROM_PRACTICE_FILES_PROGRESS = IntentAction.LOAD_FROM_PRACTICE_FILES + "_PROGRESS";
        public static final String LOAD_FROM_PRACTICE_FILES_COMPLETED = IntentAction.LOAD_FROM_PRACTICE_FILES + "_COMPLETED";

        /**
         * GET_CLIENT_FILES and GET_CLIENT_DATA share "GET_CLIENT_" but then split on "F" against
         * "D". Prefix matching still sends each action, and its progress and completed forms, to
         * its own task.
         */
        public static final String GET_CLIENT_FILES = "com.ixdaren.mobileehr.intentAction.GET_CLIENT_FILES";
        public static final String GET_CLIENT_FILES_PROGRESS = IntentAction.GET_CLIENT_FILES + "_PROGRESS";
        public static final String GET_CLIENT_FILES_COMPLETED = IntentAction.GET_CLIENT_FILES + "_COMPLETED";

        public static final String GET_DOCUMENT_TEMPLATE_FILES = "com.ixdaren.mobileehr.intentAction.GET_DOCUMENT_TEMPLATE_FILES";
        public static final String GET_DOCUMENT_TEMPLATE_FILES_PROGRESS = IntentAction.GET_DOCUMENT_TEMPLATE_FILES + "_PROGRESS";
        public static final String GET_DOCUMENT_TEMPLATE_FILES_COMPLETED = IntentAction.GET_DOCUMENT_TEMPLATE_FILES + "_COMPLETED";

        public static final String GET_PAYERS_FILE = "com.ixdaren.mobileehr.intentAction.GET_PAYERS_FILE";
        public static final String GET_PAYERS_FILE_PROGRESS = IntentAction.GET_PAYERS_FILE + "_PROGRESS";
        public static final String GET_PAYERS_FILE_COMPLETED = IntentAction.GET_PAYERS_FILE + "_COMPLETED";

        public static final String CREATE_CLIENT_DOCUMENTS = "com.ixdaren.mobileehr.intentAction.CREATE_CLIENT_DOCUMENTS";
        public static final String CREATE_CLIENT_DOCUMENTS_PROGRESS = IntentAction.CREATE_CLIENT_DOCUMENTS + "_PROGRESS";
        public static final String CREATE_CLIENT_DOCUMENTS_COMPLETED = IntentAction.CREATE_CLIENT_DOCUMENTS + "_COMPLETED";

        public static final String FLATTEN_PDF = "com.ixdaren.mobileehr.intentAction.FLATTEN_PDF";
        public static final String FLATTEN_PDF_PROGRESS = IntentAction.FLATTEN_PDF + "_PROGRESS";
        public static final String FLATTEN_PDF_COMPLETED = IntentAction.FLATTEN_PDF + "_COMPLETED";

        public static final String NORMAL_SYNC = "com.ixdaren.mobileehr.intentAction.NORMAL_SYNC";
        public static final String NORMAL_SYNC_PROGRESS = IntentAction.NORMAL_SYNC + "_PROGRESS";
        public static final String NORMAL_SYNC_COMPLETED = IntentAction.NORMAL_SYNC + "_COMPLETED";

        public static final String GET_TRANSACTIONS = "com.ixdaren.mobileehr.intentAction.GET_TRANSACTIONS";
        public static final String GET_TRANSACTIONS_PROGRESS = IntentAction.GET_TRANSACTIONS + "_PROGRESS";
        public static final String GET_TRANSACTIONS_COMPLETED = IntentAction.GET_TRANSACTIONS + "_COMPLETED";

        public static final String LOAD_TRANSACTIONS = "com.ixdaren.mobileehr.intentAction.LOAD_TRANSACTIONS";
        public static final String LOAD_TRANSACTIONS_PROGRESS = IntentAction.LOAD_TRANSACTIONS + "_PROGRESS";
        public static final String LOAD_TRANSACTIONS_COMPLETED = IntentAction.LOAD_TRANSACTIONS + "_COMPLETED";

        public static final String UPLOAD_PENDING_DATA = "com.ixdaren.mobileehr.intentAction.UPLOAD_PENDING_DATA";
        public static final String UPLOAD_PENDING_DATA_PROGRESS = IntentAction.UPLOAD_PENDING_DATA + "_PROGRESS";
        public static final String UPLOAD_PENDING_DATA_COMPLETED = IntentAction.UPLOAD_PENDING_DATA + "_COMPLETED";

        /**
         * UPLOAD_DATA and UPLOAD_PENDING_DATA split right after "UPLOAD_" ("D" against "P").
         * Neither action starts with the other, so their order in getTaskForAction's chain does
         * not matter.
         */
        public static final String UPLOAD_DATA = "com.ixdaren.mobileehr.intentAction.UPLOAD_DATA";
        public static final String UPLOAD_DATA_PROGRESS = IntentAction.UPLOAD_DATA + "_PROGRESS";
        public static final String UPLOAD_DATA_COMPLETED = IntentAction.UPLOAD_DATA + "_COMPLETED";

        /**
         * After "UPLOAD_TRANSACTION", this base continues with "S" and UPLOAD_TRANSACTION_LOG
         * continues with "_", so neither action string starts with the other. A new base action
         * that begins with this exact string would be caught by this task's branch in
         * getTaskForAction, because that branch is tested earlier.
         */
        public static final String UPLOAD_TRANSACTIONS = "com.ixdaren.mobileehr.intentAction.UPLOAD_TRANSACTIONS";
        public static final String UPLOAD_TRANSACTIONS_PROGRESS = IntentAction.UPLOAD_TRANSACTIONS + "_PROGRESS";
        public static final String UPLOAD_TRANSACTIONS_COMPLETED = IntentAction.UPLOAD_TRANSACTIONS + "_COMPLETED";

        public static final String UPLOAD_MLOGS = "com.ixdaren.mobileehr.intentAction.UPLOAD_MLOGS";
        public static final String UPLOAD_MLOGS_PROGRESS = IntentAction.UPLOAD_MLOGS + "_PROGRESS";
        public static final String UPLOAD_MLOGS_COMPLETED = IntentAction.UPLOAD_MLOGS + "_COMPLETED";

        public static final String UPLOAD_TRANSACTION_LOG = "com.ixdaren.mobileehr.intentAction.UPLOAD_TRANSACTION_LOG";
        public static final String UPLOAD_TRANSACTION_LOG_PROGRESS = IntentAction.UPLOAD_TRANSACTION_LOG + "_PROGRESS";
        public static final String UPLOAD_TRANSACTION_LOG_COMPLETED = IntentAction.UPLOAD_TRANSACTION_LOG + "_COMPLETED";
    }

    /**
     * Keys for extras carried on task intents. Each key has the same qualified package-style
     * prefix, so it does not share a name with short, unqualified extra keys.
     */
    public static class IntentExtra
    {
        /**
         * Key for a session token extra. The token half of each stored status value is compared
         * against such a token in isRunning, hasRunThisSession and
         * clearStatusIfCompletedThisSession.
         */
        public static final String SESSION_TOKEN = "com.ixdaren.mobileehr.IntentExtra.SESSION_TOKEN";
        public static final String ERROR_TEXT = "com.ixdaren.mobileehr.IntentExtra.ERROR_TEXT";
        /**
         * Key for a task's success flag. ERROR_TEXT sits beside it for the failure text, and
         * getDefaultErrorText supplies a per-task wording.
         */
        public static final String TASK_SUCCEEDED = "com.ixdaren.mobileehr.IntentExtra.TASK_SUCCEEDED";

        /**
         * Progress extras: a title, two detail lines, an error, and a maximum and a current value.
         * PROGRESS_MAX and PROGRESS_VALUE describe one quantity, so they belong together.
         */
        public static final String PROGRESS_TITLE = "com.ixdaren.mobileehr.IntentExtra.PROGRESS_TITLE";
        public static final String PROGRESS_DETAIL = "com.ixdaren.mobileehr.IntentExtra.PROGRESS_DETAIL";
        public static final String PROGRESS_DETAIL_2ND_LINE = "com.ixdaren.mobileehr.IntentExtra.PROGRESS_DETAIL_2ND_LINE";
        public static final String PROGRESS_MAX = "com.ixdaren.mobileehr.IntentExtra.PROGRESS_MAX";
        public static final String PROGRESS_VALUE = "com.ixdaren.mobileehr.IntentExtra.PROGRESS_VALUE";
        public static final String PROGRESS_ERROR = "com.ixdaren.mobileehr.IntentExtra.PROGRESS_ERROR";
        public static final String UNIQUE_ID = "com.ixdaren.mobileehr.IntentExtra.UNIQUE_ID";
    }

    /**
     * Status words stored as the first half of a "status,token" preference value. The readers
     * below compare them with equals against persisted text, so changing a word stops values
     * written before the change from matching. None of these words may contain a comma, because
     * the readers split the stored value on commas.
     */
    public static class Status
    {
        /**
         * Also the first half of the default "not run,null" that the helpers use when a task's key
         * is absent. clearStatusIfCompletedThisSession writes this word back, with the text "null"
         * as the token.
         */
        public static final String NOT_RUN = "not run";
        public static final String RUNNING = "running";
        public static final String SUCCEEDED = "succeeded";
        public static final String FAILED = "failed";
        public static final String NOT_FOUND = "not found";
    }

    /**
     * Base names for files the tasks read or write. getTask gives the get and load tasks for
     * question objects, client data and transactions the same base name, so both tasks in each
     * pair refer to one name.
     */
    private static final String DOWNLOADED_QUESTION_OBJECTS_BASE_FILENAME = "QuestionObjects";
    private static final String DOWNLOADED_CLIENT_DATA_BASE_FILENAME = "ClientData";
    private static final String NEW_CLIENT_DATA_FILENAME = "NewClientData";
    private static final String SAVE_CLIENT_DATA_FILENAME = "SavedClientData";
    private static final String SAVE_PRACTICE_DATA_FILENAME = "SavedPracticeData";
    private static final String DOWNLOADED_TRANSACTIONS_BASE_FILENAME = "DownloadedTransactions";

    // Service operations for tasks.  These are kept here so that Task can store all the info regarding a given task in one location.
    private static final String GET_QUESTION_OBJECTS_SERVICE_OPERATION = "GetQuestionObjects5";
    /**
     * GET_CLIENT_DATA and LOAD_CLIENT_DATA both take this operation. The same pairing happens with
     * the question-object and transaction operations.
     */
    private static final String GET_CLIENT_DATA_SERVICE_OPERATION = "GetClientC";
    private static final String GET_TRANSACTIONS_SERVICE_OPERATION = "GetTransactions4";
    private static final String UPLOAD_MLOGS_SERVICE_OPERATION = "UploadMLogsC";
    /**
     * Holds the same string as UPLOAD_TRANSACTIONS_SERVICE_OPERATION. The two upload tasks name
     * one service operation but keep separate locks, status keys and titles.
     */
    private static final String UPLOAD_TRANSACTION_LOG_SERVICE_OPERATION = "ReceiveTransactions2C";
    private static final String UPLOAD_TRANSACTIONS_SERVICE_OPERATION = "ReceiveTransactions2C";

    // These objects are used when doing "synchronized" work with the shared preferences so that two tasks or actions don't update
    // a shared preference value at the same time.
    private static final Object LoadDataTaskStatusLock = new Object();
    /**
     * One lock per task, given to that task as statusLock. The helpers below synchronize on it
     * while reading or rewriting the task's status key, so read-and-rewrite steps on one task
     * cannot interleave, while different tasks never block each other. These are ordinary Java
     * monitors, so they only order threads in this process.
     */
    private static final Object GetQuestionObjectsTaskStatusLock = new Object();
    private static final Object LoadQuestionObjectsTaskStatusLock = new Object();
    private static final Object SavePracticeDataTaskStatusLock = new Object();
    private static final Object LoadOrCreateNewClientTaskStatusLock = new Object();
    private static final Object GetClientDataTaskStatusLock = new Object();
    private static final Object LoadClientDataTaskStatusLock = new Object();
    private static final Object SaveClientDataTaskStatusLock = new Object();
    private static final Object LoadFromPracticeFilesTaskStatusLock = new Object();
    private static final Object GetClientFilesTaskStatusLock = new Object();
    private static final Object GetDocumentTemplateFilesTaskStatusLock = new Object();
    private static final Object GetPayersFileStatusLock = new Object();
    private static final Object CreateClientDocumentsTaskStatusLock = new Object();
    private static final Object FlattenPdfTaskStatusLock = new Object();
    private static final Object NormalSyncTaskStatusLock = new Object();
    private static final Object GetTransactionsTaskStatusLock = new Object();
    private static final Object LoadTransactionsTaskStatusLock = new Object();
    private static final Object UploadPendingDataTaskStatusLock = new Object();
    private static final Object UploadDataTaskStatusLock = new Object();
    private static final Object UploadTransactionsTaskStatusLock = new Object();
    private static final Object UploadMLogsTaskStatusLock = new Object();
    private static final Object UploadTransactionLogTaskStatusLock = new Object();


    // Constants for all of the tasks that can be run
    public enum Name
    {
        /**
         * Every constant needs its own branch in getTask and a base action tested in
         * getTaskForAction. Looking up a constant that has no branch in getTask throws
         * MEHRException "Unsupported task".
         */
        LOAD_DATA,
        GET_QUESTION_OBJECTS,
        LOAD_QUESTION_OBJECTS,
        SAVE_PRACTICE_DATA,
        LOAD_OR_CREATE_NEW_CLIENT,
        GET_CLIENT_DATA,
        LOAD_CLIENT_DATA,
        SAVE_CLIENT_DATA,
        LOAD_FROM_PRACTICE_FILES,
        GET_CLIENT_FILES,
        GET_DOCUMENT_TEMPLATE_FILES,
        GET_PAYERS_FILE,
        CREATE_CLIENT_DOCUMENTS,
        FLATTEN_PDF,
        NORMAL_SYNC,
        GET_TRANSACTIONS,
        LOAD_TRANSACTIONS,
        UPLOAD_PENDING_DATA,
        UPLOAD_DATA,
        UPLOAD_TRANSACTIONS,
        UPLOAD_MLOGS,
        UPLOAD_TRANSACTION_LOG,
    }

    // The Name of this task
    private Name name;

    // The name of the intent that this task uses (for making Intent.setAction() calls)
    private String intentAction;

    // The name of the progress intent that this task uses (for making Intent.setAction() calls when publishing progress updates)
    private String progressIntentAction;

    // The name of the completed intent that this task uses (for making Intent.setAction() calls when notifying when the task is complete)
    private String completedIntentAction;

    // The lock object to use for synchronizing work associated with this task
    private Object statusLock;

    // The name of the shared preference key containing status information about this task such as whether it is running
    private String statusStoreKey;

    // The name of the shared preference key containing error information if the task failed
    private String errorStoreKey;

    // The name of the service operation corresponding to the code that carries out the work for this task (or null if no asynchronous service call is involved)
    private String serviceOperation = null;

    // The text to use in informational strings when the task failed (and no more specific information is available)
    private String defaultErrorText;

    // The base filename to use for storing objects to or loading objects from files
    private String baseFilename = null;

    // The title to use when showing the progress notification
    private String progressTitle;

    // Whether the task can run only once per login session
    private boolean runOnlyOncePerSession;

    /**
     * Cache of built tasks. Only getTask reads or writes it, and getTask is static synchronized,
     * so all access is serialized on the Task class. Entries are never removed, so each name keeps
     * one instance, and therefore one lock object, for the life of the process.
     */
    private static final HashMap<Name, Task> tasks = new HashMap<Name, Task>(); // Map of Task objects keyed by task name

    // CONSTANT GETTERS

    public Name getName() { return name; }
    /**
     * The fields behind these getters are private and assigned only in getTask, before the task is
     * cached. After that first lookup the values do not change.
     */
    public String getIntentAction() { return intentAction; }
    public String getProgressIntentAction() { return progressIntentAction; }
    public String getCompletedIntentAction() { return completedIntentAction; }
    /**
     * The per-task monitor used by isRunning, hasRunThisSession and
     * clearStatusIfCompletedThisSession. Other code touching the same status key must synchronize
     * on this object for those checks to see consistent values.
     */
    public Object getStatusLock() { return statusLock; }
    public String getStatusStoreKey() { return statusStoreKey; }
    public String getErrorStoreKey() { return errorStoreKey; }
    /**
     * Not null just because a task makes no call. SAVE_CLIENT_DATA and LOAD_FROM_PRACTICE_FILES
     * return the text "n/a", so a null test alone does not tell whether a task uses a service
     * operation.
     */
    public String getServiceOperation() { return serviceOperation; }
    public String getDefaultErrorText() { return defaultErrorText; }
    /**
     * May be null. GET_PAYERS_FILE holds a full name with an extension, "Payers.txt", while the
     * other non-null values are bare base names without one.
     */
    public String getBaseFilename() { return baseFilename; }
    public String getProgressTitle() { return progressTitle; }
    /**
     * True for twelve of the 22 tasks. The save tasks, FLATTEN_PDF, NORMAL_SYNC, the transaction
     * get and load tasks, and every upload task except UPLOAD_PENDING_DATA return false.
     * hasRunThisSession reports whether a finished run exists under the current session token,
     * which is what a once-per-session check can test.
     */
    public boolean getRunOnlyOncePerSession() { return runOnlyOncePerSession; }

    // STATIC METHODS

    /** Returns a specific task for a specified intent action
     *
     * @param intentAction - The intent action
     *
     * @return - The specified task
     */
    public static Task getTaskForAction(final String intentAction)
    {
        // Each test is startsWith against a full base action, so the base, its _PROGRESS form and
        // its _COMPLETED form all reach the same task. For example,
        // "...intentAction.FLATTEN_PDF_COMPLETED" fails every earlier test and matches the
        // FLATTEN_PDF branch. Tests run top to bottom and the first match wins, so a base that is
        // a prefix of another must be tested after the longer one. A null argument throws
        // NullPointerException at the first startsWith. An action that matches no base throws
        // MEHRException "Invalid task action".
        if (intentAction.startsWith(IntentAction.LOAD_DATA))
            return Task.getTask(Name.LOAD_DATA);
        else if (intentAction.startsWith(IntentAction.GET_QUESTION_OBJECTS))
            return Task.getTask(Name.GET_QUESTION_OBJECTS);
        else if (intentAction.startsWith(IntentAction.LOAD_QUESTION_OBJECTS))
            return Task.getTask(Name.LOAD_QUESTION_OBJECTS);
        else if (intentAction.startsWith(IntentAction.SAVE_PRACTICE_DATA))
            return Task.getTask(Name.SAVE_PRACTICE_DATA);
        else if (intentAction.startsWith(IntentAction.LOAD_OR_CREATE_NEW_CLIENT))
            return Task.getTask(Name.LOAD_OR_CREATE_NEW_CLIENT);
        else if (intentAction.startsWith(IntentAction.GET_CLIENT_DATA))
            return Task.getTask(Name.GET_CLIENT_DATA);
        else if (intentAction.startsWith(IntentAction.LOAD_CLIENT_DATA))
            return Task.getTask(Name.LOAD_CLIENT_DATA);
        else if (intentAction.startsWith(IntentAction.SAVE_CLIENT_DATA))
            return Task.getTask(Name.SAVE_CLIENT_DATA);
        else if (intentAction.startsWith(IntentAction.LOAD_FROM_PRACTICE_FILES))
            return Task.getTask(Name.LOAD_FROM_PRACTICE_FILES);
        else if (intentAction.startsWith(IntentAction.GET_CLIENT_FILES))
            return Task.getTask(Name.GET_CLIENT_FILES);
        else if (intentAction.startsWith(IntentAction.GET_DOCUMENT_TEMPLATE_FILES))
            return Task.getTask(Name.GET_DOCUMENT_TEMPLATE_FILES);
        else if (intentAction.startsWith(IntentAction.GET_PAYERS_FILE))
            return Task.getTask(Name.GET_PAYERS_FILE);
        else if (intentAction.startsWith(IntentAction.CREATE_CLIENT_DOCUMENTS))
            return Task.getTask(Name.CREATE_CLIENT_DOCUMENTS);
        else if (intentAction.startsWith(IntentAction.FLATTEN_PDF))
            return Task.getTask(Name.FLATTEN_PDF);
        else if (intentAction.startsWith(IntentAction.NORMAL_SYNC))
            return Task.getTask(Name.NORMAL_SYNC);
        else if (intentAction.startsWith(IntentAction.GET_TRANSACTIONS))
            return Task.getTask(Name.GET_TRANSACTIONS);
        else if (intentAction.startsWith(IntentAction.LOAD_TRANSACTIONS))
            return Task.getTask(Name.LOAD_TRANSACTIONS);
        else if (intentAction.startsWith(IntentAction.UPLOAD_PENDING_DATA))
            return Task.getTask(Name.UPLOAD_PENDING_DATA);
        else if (intentAction.startsWith(IntentAction.UPLOAD_DATA))
            return Task.getTask(Name.UPLOAD_DATA);
        else if (intentAction.startsWith(IntentAction.UPLOAD_TRANSACTIONS))
            return Task.getTask(Name.UPLOAD_TRANSACTIONS);
        else if (intentAction.startsWith(IntentAction.UPLOAD_MLOGS))
            return Task.getTask(Name.UPLOAD_MLOGS);
        else if (intentAction.startsWith(IntentAction.UPLOAD_TRANSACTION_LOG))
            return Task.getTask(Name.UPLOAD_TRANSACTION_LOG);
        else
            throw new MEHRException("Invalid task action");
    }

    /** Returns a specific task
     *
     * @param name - The name of the task to get
     *
     * @return - The specified task
     */
    public static synchronized Task getTask(final Name name)
    {
        // Looked up before the branch, so each branch builds its entry only when the cache has
        // none. Later calls skip construction and return the cached instance, so its fields and
        // lock stay the same object.
        Task task = tasks.get(name);

        // A chain of equality tests on the enum, with one branch per constant. Each branch builds
        // and caches its task on first use. Only a name without a branch reaches the final throw.
        if (name == Name.LOAD_DATA)
        {
            if (task == null)
            {
                // All fields are set after construction and before tasks.put, under the class
                // lock. Another caller of getTask therefore never receives a partly filled task.
                task = new Task();
                task.name = name;
                task.intentAction = IntentAction.LOAD_DATA;
                task.progressIntentAction = IntentAction.LOAD_DATA_PROGRESS;
                task.completedIntentAction = IntentAction.LOAD_DATA_COMPLETED;
                task.statusLock = Task.LoadDataTaskStatusLock;
                // Status and error keys are stored in the MobileEHRStore preferences. Renaming a
                // key leaves the old stored value unread, and the task then reads the "not
                // run,null" default. This key does not follow the enum name, so keys cannot be
                // derived from names.
                task.statusStoreKey = "LoadDataFromServer-TaskStatus";
                task.errorStoreKey = "LoadDataFromServer-TaskError";
                task.serviceOperation = null;
                task.defaultErrorText = "Error - failed to load practice and client data";
                task.baseFilename = null;
                // The title is read from string resources once, when this entry is first built.
                // App.AppContext must therefore be set before the first getTask for any name, and
                // the cached task keeps this text for the rest of the process.
                task.progressTitle = App.AppContext.getString(R.string.task_load_data_progress);
                task.runOnlyOncePerSession = true;

                // Stored so that the next lookup of this name returns this same object and its
                // lock.
                tasks.put(name, task);
            }
        }
        else if (name == Name.GET_QUESTION_OBJECTS)
        {
            if (task == null)
            {
                task = new Task();
                task.name = name;
                task.intentAction = IntentAction.GET_QUESTION_OBJECTS;
                task.progressIntentAction = IntentAction.GET_QUESTION_OBJECTS_PROGRESS;
                task.completedIntentAction = IntentAction.GET_QUESTION_OBJECTS_COMPLETED;
                task.statusLock = Task.GetQuestionObjectsTaskStatusLock;
                task.statusStoreKey = "GetQuestionObjects-TaskStatus";
                task.errorStoreKey = "GetQuestionObjects-TaskError";
                // LOAD_QUESTION_OBJECTS below takes the same service operation and base filename
                // as this task, but has its own lock and status keys. The two statuses are
                // therefore tracked independently.
                task.serviceOperation = Task.GET_QUESTION_OBJECTS_SERVICE_OPERATION;
                task.defaultErrorText = "Error - failed to retrieve QuestionObjects data from server";
                task.baseFilename = Task.DOWNLOADED_QUESTION_OBJECTS_BASE_FILENAME;
                task.progressTitle = App.AppContext.getString(R.string.task_get_question_objects_progress);
                task.runOnlyOncePerSession = true;

                tasks.put(name, task);
            }
        }
        else if (name == Name.LOAD_QUESTION_OBJECTS)
        {
            if (task == null)
            {
                task = new Task();
                task.name = name;
                task.intentAction = IntentAction.LOAD_QUESTION_OBJECTS;
                task.progressIntentAction = IntentAction.LOAD_QUESTION_OBJECTS_PROGRESS;
                task.completedIntentAction = IntentAction.LOAD_QUESTION_OBJECTS_COMPLETED;
                task.statusLock = Task.LoadQuestionObjectsTaskStatusLock;
                task.statusStoreKey = "LoadQuestionObjects-TaskStatus";
                task.errorStoreKey = "LoadQuestionObjects-TaskError";
                task.serviceOperation = Task.GET_QUESTION_OBJECTS_SERVICE_OPERATION;
                task.defaultErrorText = "Error - failed to load QuestionObjects data";
                task.baseFilename = Task.DOWNLOADED_QUESTION_OBJECTS_BASE_FILENAME;
                task.progressTitle = App.AppContext.getString(R.string.task_load_question_objects_progress);
                task.runOnlyOncePerSession = true;

                tasks.put(name, task);
            }
        }
        else if (name == Name.SAVE_PRACTICE_DATA)
        {
            if (task == null)
            {
                task = new Task();
                task.name = name;
                task.intentAction = IntentAction.SAVE_PRACTICE_DATA;
                task.progressIntentAction = IntentAction.SAVE_PRACTICE_DATA_PROGRESS;
                task.completedIntentAction = IntentAction.SAVE_PRACTICE_DATA_COMPLETED;
                task.statusLock = Task.SavePracticeDataTaskStatusLock;
                task.statusStoreKey = "SavePracticeData-TaskStatus";
                task.errorStoreKey = "SavePracticeData-TaskError";
                task.serviceOperation = null;
                task.defaultErrorText = "Error - failed to save practice data to file";
                // One of the fixed save names. SAVE_CLIENT_DATA uses SAVE_CLIENT_DATA_FILENAME the
                // same way.
                task.baseFilename = Task.SAVE_PRACTICE_DATA_FILENAME;
                task.progressTitle = App.AppContext.getString(R.string.task_save_practice_data_progress);
                // Not limited to one run per session, so a finished save from this session does
                // not stand in the way of saving again through this flag.
                task.runOnlyOncePerSession = false;

                tasks.put(name, task);
            }
        }
        else if (name == Name.LOAD_OR_CREATE_NEW_CLIENT)
        {
            if (task == null)
            {
                task = new Task();
                task.name = name;
                task.intentAction = IntentAction.LOAD_OR_CREATE_NEW_CLIENT;
                task.progressIntentAction = IntentAction.LOAD_OR_CREATE_NEW_CLIENT_PROGRESS;
                task.completedIntentAction = IntentAction.LOAD_OR_CREATE_NEW_CLIENT_COMPLETED;
                task.statusLock = Task.LoadOrCreateNewClientTaskStatusLock;
                task.statusStoreKey = "LoadOrCreateNewClient-TaskStatus";
                task.errorStoreKey = "LoadOrCreateNewClient-TaskError";
                // No service operation, though a base filename is set. Together with
                // getServiceOperation returning null, this shows the task makes no named service
                // call.
                task.serviceOperation = null;
                task.defaultErrorText = "Error - failed to load or create new client";
                task.baseFilename = Task.NEW_CLIENT_DATA_FILENAME;
                task.progressTitle = App.AppContext.getString(R.string.task_load_or_create_new_client_progress);
                task.runOnlyOncePerSession = true;

                tasks.put(name, task);
            }
        }
        else if (name == Name.GET_CLIENT_DATA)
        {
            if (task == null)
            {
                task = new Task();
                task.name = name;
                task.intentAction = IntentAction.GET_CLIENT_DATA;
                task.progressIntentAction = IntentAction.GET_CLIENT_DATA_PROGRESS;
                task.completedIntentAction = IntentAction.GET_CLIENT_DATA_COMPLETED;
                task.statusLock = Task.GetClientDataTaskStatusLock;
                task.statusStoreKey = "GetClientData-TaskStatus";
                task.errorStoreKey = "GetClientData-TaskError";
                task.serviceOperation = Task.GET_CLIENT_DATA_SERVICE_OPERATION;
                task.defaultErrorText = "Error - failed to get client data from server";
                task.baseFilename = Task.DOWNLOADED_CLIENT_DATA_BASE_FILENAME;
                task.progressTitle = App.AppContext.getString(R.string.task_get_client_data_progress);
                task.runOnlyOncePerSession = true;

                tasks.put(name, task);
            }
        }
        else if (name == Name.LOAD_CLIENT_DATA)
        {
            if (task == null)
            {
                task = new Task();
                task.name = name;
                task.intentAction = IntentAction.LOAD_CLIENT_DATA;
                task.progressIntentAction = IntentAction.LOAD_CLIENT_DATA_PROGRESS;
                task.completedIntentAction = IntentAction.LOAD_CLIENT_DATA_COMPLETED;
                task.statusLock = Task.LoadClientDataTaskStatusLock;
                task.statusStoreKey = "LoadClientData-TaskStatus";
                task.errorStoreKey = "LoadClientData-TaskError";
                // Same operation and base filename as GET_CLIENT_DATA, but a separate lock and
                // status keys.
                task.serviceOperation = Task.GET_CLIENT_DATA_SERVICE_OPERATION;
                task.defaultErrorText = "Error - failed to load client data";
                task.baseFilename = Task.DOWNLOADED_CLIENT_DATA_BASE_FILENAME;
                task.progressTitle = App.AppContext.getString(R.string.task_load_client_data_progress);
                task.runOnlyOncePerSession = true;

                tasks.put(name, task);
            }
        }
        else if (name == Name.SAVE_CLIENT_DATA)
        {
            if (task == null)
            {
                task = new Task();
                task.name = name;
                task.intentAction = IntentAction.SAVE_CLIENT_DATA;
                task.progressIntentAction = IntentAction.SAVE_CLIENT_DATA_PROGRESS;
                task.completedIntentAction = IntentAction.SAVE_CLIENT_DATA_COMPLETED;
                task.statusLock = Task.SaveClientDataTaskStatusLock;
                // These keys use SaveClientToFile rather than the enum's wording. They are the
                // names already stored in preferences, so keep them as they are when editing this
                // branch.
                task.statusStoreKey = "SaveClientToFile-TaskStatus";
                task.errorStoreKey = "SaveClientToFile-TaskError";
                // Set to the text "n/a" rather than null. Code that tests getServiceOperation()
                // for null treats this task as having an operation.
                task.serviceOperation = "n/a";
                task.defaultErrorText = "Error - failed to save client data to local file";
                task.baseFilename = Task.SAVE_CLIENT_DATA_FILENAME;
                task.progressTitle = App.AppContext.getString(R.string.task_save_client_data_progress);
                task.runOnlyOncePerSession = false;

                tasks.put(name, task);
            }
        }
        else if (name == Name.LOAD_FROM_PRACTICE_FILES)
        {
            if (task == null)
            {
                task = new Task();
                task.name = name;
                task.intentAction = IntentAction.LOAD_FROM_PRACTICE_FILES;
                task.progressIntentAction = IntentAction.LOAD_FROM_PRACTICE_FILES_PROGRESS;
                task.completedIntentAction = IntentAction.LOAD_FROM_PRACTICE_FILES_COMPLETED;
                task.statusLock = Task.LoadFromPracticeFilesTaskStatusLock;
                task.statusStoreKey = "LoadFromPracticeFiles-TaskStatus";
                task.errorStoreKey = "LoadFromPracticeFiles-TaskError";
                // The same "n/a" value as SAVE_CLIENT_DATA, here paired with a null base filename.
                task.serviceOperation = "n/a";
                task.defaultErrorText = "Error - failed to load saved data from practice files";
                task.baseFilename = null;
                task.progressTitle = App.AppContext.getString(R.string.task_load_from_practice_files_progress);
                task.runOnlyOncePerSession = true;

                tasks.put(name, task);
            }
        }
        else if (name == Name.GET_CLIENT_FILES)
        {
            if (task == null)
            {
                task = new Task();
                task.name = name;
                task.intentAction = IntentAction.GET_CLIENT_FILES;
                task.progressIntentAction = IntentAction.GET_CLIENT_FILES_PROGRESS;
                task.completedIntentAction = IntentAction.GET_CLIENT_FILES_COMPLETED;
                task.statusLock = Task.GetClientFilesTaskStatusLock;
                task.statusStoreKey = "GetClientFiles-TaskStatus";
                task.errorStoreKey = "GetClientFiles-TaskError";
                task.serviceOperation = null; // There is no one service operation for this task because multiple types of files are downloaded
                task.defaultErrorText = "Error - failed to retrieve client files from server";
                task.baseFilename = null;
                task.progressTitle = App.AppContext.getString(R.string.task_get_client_files_progress);
                task.runOnlyOncePerSession = true;

                tasks.put(name, task);
            }
        }
        else if (name == Name.GET_DOCUMENT_TEMPLATE_FILES)
        {
            if (task == null)
            {
                task = new Task();
                task.name = name;
                task.intentAction = IntentAction.GET_DOCUMENT_TEMPLATE_FILES;
                task.progressIntentAction = IntentAction.GET_DOCUMENT_TEMPLATE_FILES_PROGRESS;
                task.completedIntentAction = IntentAction.GET_DOCUMENT_TEMPLATE_FILES_COMPLETED;
                task.statusLock = Task.GetDocumentTemplateFilesTaskStatusLock;
                task.statusStoreKey = "GetDocumentTemplateFiles-TaskStatus";
                task.errorStoreKey = "GetDocumentTemplateFiles-TaskError";
                task.serviceOperation = null; // There is no one service operation for this task because multiple types of files are downloaded
                task.defaultErrorText = "Error - failed to retrieve document template files from server";
                task.baseFilename = null;
                task.progressTitle = App.AppContext.getString(R.string.task_get_document_template_files_progress);
                task.runOnlyOncePerSession = true;

                tasks.put(name, task);
            }
        }
        else if (name == Name.GET_PAYERS_FILE)
        {
            if (task == null)
            {
                task = new Task();
                task.name = name;
                task.intentAction = IntentAction.GET_PAYERS_FILE;
                task.progressIntentAction = IntentAction.GET_PAYERS_FILE_PROGRESS;
                task.completedIntentAction = IntentAction.GET_PAYERS_FILE_COMPLETED;
                task.statusLock = Task.GetPayersFileStatusLock;
                task.statusStoreKey = "GetPayersFile-TaskStatus";
                task.errorStoreKey = "GetPayersFile-TaskError";
                task.serviceOperation = null;
                task.defaultErrorText = "Error - failed to retrieve Payers file from server";
                // A full file name with extension, unlike the other base filenames, which have no
                // extension.
                task.baseFilename = "Payers.txt";
                task.progressTitle = App.AppContext.getString(R.string.task_get_payers_file_progress);
                task.runOnlyOncePerSession = true;

                tasks.put(name, task);
            }
        }
        else if (name == Name.CREATE_CLIENT_DOCUMENTS)
        {
            if (task == null)
            {
                task = new Task();
                task.name = name;
                task.intentAction = IntentAction.CREATE_CLIENT_DOCUMENTS;
                task.progressIntentAction = IntentAction.CREATE_CLIENT_DOCUMENTS_PROGRESS;
                task.completedIntentAction = IntentAction.CREATE_CLIENT_DOCUMENTS_COMPLETED;
                task.statusLock = Task.CreateClientDocumentsTaskStatusLock;
                task.statusStoreKey = "CreateClientDocuments-TaskStatus";
                task.errorStoreKey = "CreateClientDocuments-TaskError";
                task.serviceOperation = null;
                task.defaultErrorText = "Error - failed to create client documents from templates";
                task.baseFilename = null;
                task.progressTitle = App.AppContext.getString(R.string.task_create_client_documents_progress);
                task.runOnlyOncePerSession = true;

                tasks.put(name, task);
            }
        }
        else if (name == Name.FLATTEN_PDF)
        {
            if (task == null)
            {
                task = new Task();
                task.name = name;
                task.intentAction = IntentAction.FLATTEN_PDF;
                task.progressIntentAction = IntentAction.FLATTEN_PDF_PROGRESS;
                task.completedIntentAction = IntentAction.FLATTEN_PDF_COMPLETED;
                task.statusLock = Task.FlattenPdfTaskStatusLock;
                task.statusStoreKey = "FlattenPDF-TaskStatus";
                task.errorStoreKey = "FlattenPDF-TaskError";
                task.serviceOperation = null;
                task.defaultErrorText = "Error - failed to flatten PDF";
                task.baseFilename = null;
                task.progressTitle = App.AppContext.getString(R.string.task_flatten_pdf_progress);
                // FLATTEN_PDF, and NORMAL_SYNC below, may run again within a session.
                task.runOnlyOncePerSession = false;

                tasks.put(name, task);
            }
        }
        else if (name == Name.NORMAL_SYNC)
        {
            if (task == null)
            {
                task = new Task();
                task.name = name;
                task.intentAction = IntentAction.NORMAL_SYNC;
                task.progressIntentAction = IntentAction.NORMAL_SYNC_PROGRESS;
                task.completedIntentAction = IntentAction.NORMAL_SYNC_COMPLETED;
                task.statusLock = Task.NormalSyncTaskStatusLock;
                task.statusStoreKey = "NormalSync-TaskStatus";
                task.errorStoreKey = "NormalSync-TaskError";
                task.serviceOperation = null;
                task.defaultErrorText = "Error - failed to sync with server";
                task.baseFilename = null;
                task.progressTitle = App.AppContext.getString(R.string.task_normal_sync_progress);
                task.runOnlyOncePerSession = false;

                tasks.put(name, task);
            }
        }
        else if (name == Name.GET_TRANSACTIONS)
        {
            if (task == null)
            {
                task = new Task();
                task.name = name;
                task.intentAction = IntentAction.GET_TRANSACTIONS;
                task.progressIntentAction = IntentAction.GET_TRANSACTIONS_PROGRESS;
                task.completedIntentAction = IntentAction.GET_TRANSACTIONS_COMPLETED;
                task.statusLock = Task.GetTransactionsTaskStatusLock;
                task.statusStoreKey = "GetTransactions-TaskStatus";
                task.errorStoreKey = "GetTransactions-TaskError";
                // GET_TRANSACTIONS and LOAD_TRANSACTIONS share an operation and a base filename,
                // like the question-object pair. Unlike that pair, both may run more than once per
                // session.
                task.serviceOperation = Task.GET_TRANSACTIONS_SERVICE_OPERATION;
                task.defaultErrorText = "Error - failed to get transactions from server";
                task.baseFilename = Task.DOWNLOADED_TRANSACTIONS_BASE_FILENAME;
                task.progressTitle = App.AppContext.getString(R.string.task_get_transactions_progress);
                task.runOnlyOncePerSession = false;

                tasks.put(name, task);
            }
        }
        else if (name == Name.LOAD_TRANSACTIONS)
        {
            if (task == null)
            {
                task = new Task();
                task.name = name;
                task.intentAction = IntentAction.LOAD_TRANSACTIONS;
                task.progressIntentAction = IntentAction.LOAD_TRANSACTIONS_PROGRESS;
                task.completedIntentAction = IntentAction.LOAD_TRANSACTIONS_COMPLETED;
                task.statusLock = Task.LoadTransactionsTaskStatusLock;
                task.statusStoreKey = "LoadTransactions-TaskStatus";
                task.errorStoreKey = "LoadTransactions-TaskError";
                task.serviceOperation = Task.GET_TRANSACTIONS_SERVICE_OPERATION;
                task.defaultErrorText = "Error - failed to load transactions from file";
                task.baseFilename = Task.DOWNLOADED_TRANSACTIONS_BASE_FILENAME;
                task.progressTitle = App.AppContext.getString(R.string.task_load_transactions_progress);
                task.runOnlyOncePerSession = false;

                tasks.put(name, task);
            }
        }
        else if (name == Name.UPLOAD_PENDING_DATA)
        {
            if (task == null)
            {
                task = new Task();
                task.name = name;
                task.intentAction = IntentAction.UPLOAD_PENDING_DATA;
                task.progressIntentAction = IntentAction.UPLOAD_PENDING_DATA_PROGRESS;
                task.completedIntentAction = IntentAction.UPLOAD_PENDING_DATA_COMPLETED;
                task.statusLock = Task.UploadPendingDataTaskStatusLock;
                task.statusStoreKey = "UploadPendingData-TaskStatus";
                task.errorStoreKey = "UploadPendingData-TaskError";
                task.serviceOperation = null;
                task.defaultErrorText = "Error - failed to upload pending data to server";
                task.baseFilename = null;
                task.progressTitle = App.AppContext.getString(R.string.task_upload_pending_data_progress);
                // The only upload task limited to one run per session. UPLOAD_DATA,
                // UPLOAD_TRANSACTIONS, UPLOAD_MLOGS and UPLOAD_TRANSACTION_LOG may all repeat.
                task.runOnlyOncePerSession = true;

                tasks.put(name, task);
            }
        }
        else if (name == Name.UPLOAD_DATA)
        {
            if (task == null)
            {
                task = new Task();
                task.name = name;
                task.intentAction = IntentAction.UPLOAD_DATA;
                task.progressIntentAction = IntentAction.UPLOAD_DATA_PROGRESS;
                task.completedIntentAction = IntentAction.UPLOAD_DATA_COMPLETED;
                task.statusLock = Task.UploadDataTaskStatusLock;
                task.statusStoreKey = "UploadData-TaskStatus";
                task.errorStoreKey = "UploadData-TaskError";
                task.serviceOperation = null;
                task.defaultErrorText = "Error - failed to upload data to server";
                task.baseFilename = null;
                task.progressTitle = App.AppContext.getString(R.string.task_upload_data_progress);
                task.runOnlyOncePerSession = false;

                tasks.put(name, task);
            }
        }
        else if (name == Name.UPLOAD_TRANSACTIONS)
        {
            if (task == null)
            {
                task = new Task();
                task.name = name;
                task.intentAction = IntentAction.UPLOAD_TRANSACTIONS;
                task.progressIntentAction = IntentAction.UPLOAD_TRANSACTIONS_PROGRESS;
                task.completedIntentAction = IntentAction.UPLOAD_TRANSACTIONS_COMPLETED;
                task.statusLock = Task.UploadTransactionsTaskStatusLock;
                task.statusStoreKey = "UploadTransactions-TaskStatus";
                task.errorStoreKey = "UploadTransactions-TaskError";
                // Resolves to the same operation string that UPLOAD_TRANSACTION_LOG receives
                // further down.
                task.serviceOperation = Task.UPLOAD_TRANSACTIONS_SERVICE_OPERATION;
                task.defaultErrorText = "Error - failed to upload data transactions to server";
                task.baseFilename = null;
                task.progressTitle = App.AppContext.getString(R.string.task_upload_transactions_progress);
                task.runOnlyOncePerSession = false;

                tasks.put(name, task);
            }
        }
        else if (name == Name.UPLOAD_MLOGS)
        {
            if (task == null)
            {
                task = new Task();
                task.name = name;
                task.intentAction = IntentAction.UPLOAD_MLOGS;
                task.progressIntentAction = IntentAction.UPLOAD_MLOGS_PROGRESS;
                task.completedIntentAction = IntentAction.UPLOAD_MLOGS_COMPLETED;
                task.statusLock = Task.UploadMLogsTaskStatusLock;
                task.statusStoreKey = "UploadMLogs-TaskStatus";
                task.errorStoreKey = "UploadMLogs-TaskError";
                task.serviceOperation = Task.UPLOAD_MLOGS_SERVICE_OPERATION;
                task.defaultErrorText = "Error - failed to upload logs to server";
                task.baseFilename = null;
                task.progressTitle = App.AppContext.getString(R.string.task_upload_mlogs_progress);
                task.runOnlyOncePerSession = false;

                tasks.put(name, task);
            }
        }
        else if (name == Name.UPLOAD_TRANSACTION_LOG)
        {
            if (task == null)
            {
                task = new Task();
                task.name = name;
                task.intentAction = IntentAction.UPLOAD_TRANSACTION_LOG;
                task.progressIntentAction = IntentAction.UPLOAD_TRANSACTION_LOG_PROGRESS;
                task.completedIntentAction = IntentAction.UPLOAD_TRANSACTION_LOG_COMPLETED;
                task.statusLock = Task.UploadTransactionLogTaskStatusLock;
                task.statusStoreKey = "UploadTransactionLog-TaskStatus";
                task.errorStoreKey = "UploadTransactionLog-TaskError";
                task.serviceOperation = Task.UPLOAD_TRANSACTION_LOG_SERVICE_OPERATION;
                task.defaultErrorText = "Error - failed to upload data transaction log to server";
                task.baseFilename = null;
                task.progressTitle = App.AppContext.getString(R.string.task_upload_transaction_log_progress);
                task.runOnlyOncePerSession = false;

                tasks.put(name, task);
            }
        }
        else
        {
            // Reached only by a name that has no branch. A null name also fails before reaching
            // here, with NullPointerException from name.name(): HashMap accepts a null key for the
            // lookup, and every equality test above is false.
            throw new MEHRException("Unsupported task - " + name.name());
        }

        // For every supported name this is non-null: either the cached entry or the task just
        // built and stored.
        return task;
    }

    /** Returns whether the specified task is running
     *
     * @param taskName - The name of the task to check
     * @param token    - The session token for the task
     * @return true if the task is running
     */
    public static boolean isRunning(final Task.Name taskName, final String token)
    {
        // The application-wide context. If it is not set yet, the next line throws before any
        // status is read.
        final Context context = App.AppContext;
        // The same preferences name and private mode as the other two helpers, so all three read
        // one status store.
        final SharedPreferences appStore = context.getSharedPreferences("MobileEHRStore", Context.MODE_PRIVATE);
        // Looking the task up here may build it on first use. Building it also needs
        // App.AppContext, for the title.
        final Task task = Task.getTask(taskName);
        boolean running = false;

        // Holds the task's own lock, so this read cannot interleave with a rewrite made under the
        // same lock, such as the one in clearStatusIfCompletedThisSession.
        synchronized (task.getStatusLock())
        {
            // The stored value has the form "status,token". An absent key gives the default "not
            // run,null", which splits to ["not run", "null"]. Any stored value must contain a
            // comma, because index 1 is read without a length check.
            final String[] statusData = appStore.getString(task.getStatusStoreKey(), "not run,null").split(",");
            final String statusText = statusData[0];
            final String taskToken = statusData[1];
            // Running requires both that the status is "running" and that the stored token equals
            // the one passed in. For example, stored "running,abc" with token "abc" gives true;
            // token "xyz", or stored "succeeded,abc", gives false. A null token gives false,
            // because equals(null) returns false.
            running = (statusText.equals(Task.Status.RUNNING) && taskToken.equals(token));
        }

        // A snapshot taken under the lock; the stored status can change as soon as the lock is
        // released.
        return running;
    }

    /** Returns whether the specified task has completed in the session (i.e., since login)
     *
     * @param taskName - The name of the task to check
     *
     * @return true if the task has completed
     */
    public static boolean hasRunThisSession(final Task.Name taskName)
    {
        final Context context = App.AppContext;
        final SharedPreferences appStore = context.getSharedPreferences("MobileEHRStore", Context.MODE_PRIVATE);
        final Task task = Task.getTask(taskName);
        boolean completed = false;
        // Read before taking the lock, then compared inside the lock with the token half of the
        // stored value.
        final String sessionToken = App.getSessionToken();

        synchronized (task.getStatusLock())
        {
            // Same parsing and default as in isRunning, including the requirement that a stored
            // value contain a comma.
            final String[] statusData = appStore.getString(task.getStatusStoreKey(), "not run,null").split(",");
            final String statusText = statusData[0];
            final String taskToken = statusData[1];
            // Completed means a finished status, succeeded or failed, recorded under the current
            // session token; "running" and "not run" give false. For example, stored "failed,T1"
            // with session T1 gives true. After a new login with session T2 the same stored value
            // gives false, so an old session's result needs no reset. A null session token gives
            // false, since equals(null) is false.
            completed = (taskToken.equals(sessionToken) && (statusText.equals(Task.Status.SUCCEEDED) || statusText.equals(Task.Status.FAILED)));
        }

        // A failed run and a succeeded run count the same here. A once-per-session check built on
        // this result will not run a failed task again until the status is cleared or the session
        // token changes.
        return completed;
    }

    /** Clears the status of completed task (success or failed) so that the task can be run again
     *
     * @param taskName - The task to clear
     */
    public static void clearStatusIfCompletedThisSession(final Task.Name taskName)
    {
        final Context context = App.AppContext;
        final SharedPreferences appStore = context.getSharedPreferences("MobileEHRStore", Context.MODE_PRIVATE);
        final Task task = Task.getTask(taskName);
        // Read outside the lock and used only for the comparison inside it.
        final String sessionToken = App.getSessionToken();

        synchronized (task.getStatusLock())
        {
            // The stored value is parsed exactly as in hasRunThisSession.
            final String[] statusData = appStore.getString(task.getStatusStoreKey(), "not run,null").split(",");
            final String statusText = statusData[0];
            final String taskToken = statusData[1];
            // Repeats hasRunThisSession's test inside the same lock, so the decision to clear and
            // the write both act on one consistent value. A "running" status, or a finished status
            // from another session, is left unchanged.
            if (taskToken.equals(sessionToken) && (statusText.equals(Task.Status.SUCCEEDED) || statusText.equals(Task.Status.FAILED)))
            {
                // Resets the status to the same text as the absent-key default, so later reads
                // treat the task as never run. commit() writes to storage before it returns, so
                // the reset is stored while the lock is still held.
                appStore.edit().putString(task.getStatusStoreKey(), Task.Status.NOT_RUN + "," + "null").commit();
            }
        }
    }
}
