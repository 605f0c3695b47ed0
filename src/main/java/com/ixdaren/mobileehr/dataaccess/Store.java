/*
 * Names the keys kept in one app-private SharedPreferences file and opens that file. Most
 * constants are complete keys, and each background task gets a pair of keys, one for status and
 * one for error. Constants ending in BASE_KEY are prefixes that get a suffix appended, as
 * buildFingerprintLoginAssociationKey does with the stored installation ID.
 */
package com.ixdaren.mobileehr.dataaccess;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixdaren.mobileehr.app.App;

/**
 * Only static members; nothing here holds state, and all values live in the preferences file.
 */
public class Store
{
	/**
	 * File name passed to getSharedPreferences; changing it would open a different, empty file,
	 * and values stored under the old name would no longer be read.
	 */
	public static final String STORE_NAME = "MobileEHRStore"; 
	
	// general types

	public static final String ANSWER_COUNT = "AnswerCount";
	public static final String ANSWER_GROUP_COUNT = "AnswerGroupCount";
	public static final String CLIENT_DATA_OBJECT_COUNT = "ClientDataObjectCount";
	public static final String COLOR_THEME_NAME = "ColorThemeName";
	public static final String INSTALLATION_ID = "InstallationID";
	public static final String NEW_SERVER_GET_TIME = "NewServerGetTime";
	public static final String QUESTION_COUNT = "QuestionCount";
	public static final String QUESTION_GROUP_COUNT = "QuestionGroupCount";
	public static final String LAST_LOGIN_EMAIL = "LastLoginEmail";
	public static final String LAST_LOGIN_PRACTICE_NAME = "LastLoginPracticeName";
	public static final String LOGIN_PRACTICE_NAMES = "LoginPracticeNames";
    /**
     * Prefix only; the full key appends the value stored under INSTALLATION_ID, as built by
     * buildFingerprintLoginAssociationKey.
     */
    public static final String FINGERPRINT_LOGIN_ASSOCIATION_BASE_KEY = "FingerprintLoginAssociation_";
    public static final String FINGERPRINT_LOGIN_ASSOCIATION_VALUE_DELIMITER = "∫∫";
    public static final String DECLINED_FINGERPRINT_LOGIN_ASSOCIATION_VALUE = "Declined";
    /**
     * Like the other BASE_KEY constants, this is only a prefix, and a suffix is appended to form
     * the actual key.
     */
    public static final String NEXT_LOGIN_ACTIVITY_BASE_KEY = "NextLoginActivity_";
    public static final String CHAT_NOTIFICATION_SOUND_ID_BASE_KEY = "ChatNotificationSoundId_";
    public static final String CHAT_NOTICE_CHANNEL_ID_SUFFIX_KEY = "ChatNoticeChannelIDSuffixKey";
    public static final String CURRENT_TAB_NAME_BASE_KEY = "CurrentTabName_";

	// Async task load cycle status keys
	public static final String LOAD_DATA_TASK_STATUS = "LoadDataFromServer-TaskStatus";
	/**
	 * Paired with LOAD_DATA_TASK_STATUS; every task key below follows the same pattern, a task
	 * name followed by "-TaskStatus" or "-TaskError", so the two keys for one task differ only in
	 * that ending.
	 */
	public static final String LOAD_DATA_TASK_ERROR = "LoadDataFromServer-TaskError";
	public static final String GET_PAYERS_FILE_TASK_STATUS = "GetPayersFile-TaskStatus";
	public static final String GET_PAYERS_FILE_TASK_ERROR = "GetPayersFile-TaskError";

	// Async task load cycle status keys
	public static final String LOAD_OR_CREATE_NEW_CLIENT_TASK_STATUS = "LoadOrCreateNewClient-TaskStatus";
	public static final String LOAD_OR_CREATE_NEW_CLIENT_TASK_ERROR = "LoadOrCreateNewClient-TaskError";
	public static final String GET_CLIENT_DATA_TASK_STATUS = "GetClientData-TaskStatus";
	public static final String GET_CLIENT_DATA_TASK_ERROR = "GetClientData-TaskError";
	public static final String GET_CLIENT_FILES_TASK_STATUS = "GetClientFiles-TaskStatus";
	public static final String GET_CLIENT_FILES_TASK_ERROR = "GetClientFiles-TaskError";
	public static final String LOAD_CLIENT_DATA_TASK_STATUS = "LoadClientData-TaskStatus";
	public static final String LOAD_CLIENT_DATA_TASK_ERROR = "LoadClientData-TaskError";
	public static final String SAVE_CLIENT_DATA_TASK_STATUS = "SaveClientToFile-TaskStatus";
	public static final String SAVE_CLIENT_DATA_TASK_ERROR = "SaveClientToFile-TaskError";
	public static final String LOAD_QUESTION_OBJECTS_TASK_STATUS = "LoadQuestionObjects-TaskStatus";
	public static final String LOAD_QUESTION_OBJECTS_TASK_ERROR = "LoadQuestionObjects-TaskError";
	public static final String GET_QUESTION_OBJECTS_TASK_STATUS = "GetQuestionObjects-TaskStatus";
	public static final String GET_QUESTION_OBJECTS_TASK_ERROR = "GetQuestionObjects-TaskError";
	public static final String LOAD_TRANSACTIONS_TASK_STATUS = "LoadTransactions-TaskStatus";
	public static final String LOAD_TRANSACTIONS_TASK_ERROR = "LoadTransactions-TaskError";
	public static final String GET_TRANSACTIONS_TASK_STATUS = "GetTransactions-TaskStatus";
	public static final String GET_TRANSACTIONS_TASK_ERROR = "GetTransactions-TaskError";
	public static final String LOAD_FROM_PRACTICE_FILES_TASK_STATUS = "LoadFromPracticeFiles-TaskStatus";
	public static final String LOAD_FROM_PRACTICE_FILES_TASK_ERROR = "LoadFromPracticeFiles-TaskError";
	public static final String SAVE_PRACTICE_DATA_TASK_STATUS = "SavePracticeData-TaskStatus";
	public static final String SAVE_PRACTICE_DATA_TASK_ERROR = "SavePracticeData-TaskError";
	
	// Async task load cycle status keys
	public static final String NORMAL_SYNC_TASK_STATUS = "NormalSync-TaskStatus";
	public static final String NORMAL_SYNC_TASK_ERROR = "NormalSync-TaskError";
	public static final String UPLOAD_PENDING_DATA_TASK_STATUS = "UploadPendingData-TaskStatus";
	public static final String UPLOAD_PENDING_DATA_TASK_ERROR = "UploadPendingData-TaskError";
	public static final String UPLOAD_TRANSACTION_LOG_TASK_STATUS = "UploadTransactionLog-TaskStatus";
	public static final String UPLOAD_TRANSACTION_LOG_TASK_ERROR = "UploadTransactionLog-TaskError";
	public static final String UPLOAD_DATA_TASK_STATUS = "UploadData-TaskStatus";
	public static final String UPLOAD_DATA_TASK_ERROR = "UploadData-TaskError";
	public static final String UPLOAD_MLOGS_TASK_STATUS = "UploadMLogs-TaskStatus";
	public static final String UPLOAD_MLOGS_TASK_ERROR = "UploadMLogs-TaskError";
	public static final String UPLOAD_TRANSACTIONS_TASK_STATUS = "UploadTransactions-TaskStatus";
	public static final String UPLOAD_TRANSACTIONS_TASK_ERROR = "UploadTransactions-TaskError";
	public static final String FLATTEN_PDF_TASK_STATUS = "FlattenPDF-TaskStatus";
	public static final String FLATTEN_PDF_TASK_ERROR = "FlattenPDF-TaskError";
	public static final String GET_DOCUMENT_TEMPLATE_FILES_TASK_STATUS = "GetDocumentTemplateFiles-TaskStatus";
	public static final String GET_DOCUMENT_TEMPLATE_FILES_TASK_ERROR = "GetDocumentTemplateFiles-TaskError";
	public static final String CREATE_CLIENT_DOCUMENTS_TASK_STATUS = "CreateClientDocuments-TaskStatus";
	public static final String CREATE_CLIENT_DOCUMENTS_TASK_ERROR = "CreateClientDocuments-TaskError";

	
	/**
	 * Opens the preferences file named by STORE_NAME in MODE_PRIVATE, so only this app can read
	 * it. App.AppContext must be set before any call. Every call opens the same named file, so
	 * writes made through one returned handle are visible through another.
	 */
	public static SharedPreferences getStore()
	{
		return(App.AppContext.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE));
	}

    public static String buildFingerprintLoginAssociationKey()
    {
        // If no installation ID has been stored, getString returns null and string concatenation
        // produces the prefix followed by the text "null". Callers then get a fixed key that does
        // not depend on the installation until an ID is saved.
        return (FINGERPRINT_LOGIN_ASSOCIATION_BASE_KEY + getStore().getString(INSTALLATION_ID, null));
    }
}
