/*
 * Synchronizes chat data between the local Realm database and the SyncChatMessages web service,
 * one pass per intent, on an IntentService worker thread. A pass first uploads pending attachment
 * files. It then gathers unsynced outgoing messages, attachment changes and unsent read receipts,
 * and posts them in one request with up to three attempts. On success it writes the server's
 * messages, read dates, attachment changes and provider chat settings back to Realm, marks the
 * sent rows as synced and queues another sync. All helpers share the `_realm` instance that
 * `syncChatMessages` opens and closes, and the static flags `_firstRun` and `_hadSyncChatError`
 * widen the outgoing queries after a re-login or a failed call. The session token is rechecked at
 * several points, so a logout or re-login cancels the pass.
 */
package com.ixdaren.mobileehr.communications;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.app.ChatActivity;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.common.MWLogger;
import com.ixdaren.mobileehr.dto.ChatAttachmentDTO;
import com.ixdaren.mobileehr.dto.ChatMessageDTO;
import com.ixdaren.mobileehr.dto.MessageReadDTO;
import com.ixdaren.mobileehr.model.MWMessageFlags;
import com.ixdaren.mobileehr.model.realm.ChatAttachment;
import com.ixdaren.mobileehr.model.realm.ChatInfo;
import com.ixdaren.mobileehr.model.realm.ChatMessage;
import com.ixdaren.mobileehr.model.realm.ChatSettings;
import com.ixdaren.mobileehr.utilities.ChatUtil;
import com.ixdaren.mobileehr.utilities.DateTimeUtil;
import com.ixdaren.mobileehr.utilities.DeviceUtil;
import com.ixdaren.mobileehr.utilities.FileUtil;
import com.ixdaren.mobileehr.utilities.JSONUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.SoundUtil;
import com.google.common.util.concurrent.ListenableFuture;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebService chat synching
 */
public class ChatSyncService extends IntentService {

    /**
     * Used both as the log tag and, through WORKER_THREAD_NAME, as the name of the IntentService
     * worker thread.
     */
    private static final String TAG = LogUtil.makeTag(ChatSyncService.class);
    private static final String WORKER_THREAD_NAME = TAG;
    /**
     * Static, so it lasts across intents for the life of the process. It is set back to true on an
     * automatic re-login and cleared only when a pass reaches the end of the success or failure
     * branch. While it is true, getNewMessagesFromClient looks back 24 hours across all sessions
     * and getReadMessagesFromClient drops its session filter.
     */
    public static boolean _firstRun = true; // first time this service has been run in this Android app instance
    /**
     * Set when the server call fails and reset just before each call. While it is true, the
     * early-exit shortcut in syncChatMessages is bypassed and the outgoing queries widen as they
     * do on a first run.
     */
    private static boolean _hadSyncChatError;

    /**
     * Opened at the start of syncChatMessages and closed and nulled in its finally block. Every
     * helper below reads or writes through it, so they may only run inside that window, on the
     * worker thread that opened it.
     */
    private Realm _realm = null;
    /**
     * Created lazily on the first sync and then reused by every later intent this service instance
     * handles; onHandleIntent logs through LogUtil instead because this may still be null there.
     */
    private MWLogger _logger = null;
    /**
     * Values stored in ChatInfo's sync status; this class itself writes only SUCCEEDED and FAILED.
     */
    public static class Status {
        public static final String NOT_RUN = "not run";
        public static final String RUNNING = "running";
        public static final String SUCCEEDED = "succeeded";
        public static final String FAILED = "failed";
    }
    /**
     * The only action onHandleIntent acts on; any other action is logged as unrecognized and
     * dropped.
     */
    public static class IntentAction {
        public static final String SYNC_CHAT_MESSAGES = "com.ixdaren.mobileehr.chatsyncservice.intentAction.SYNC_CHAT_MESSAGES";
    }

    /**
     * IntentService queues incoming intents and handles them one at a time on a single worker
     * thread, so two sync passes of this service never overlap.
     */
    public ChatSyncService() {
        super(WORKER_THREAD_NAME);
    }

    /**
     * Validates in a fixed order: null intent, null action, empty session token, then a token that
     * is no longer current. Each failed check logs and returns without syncing. Only after these
     * checks is the session renewed, so a stale queued request never triggers a renewal. Every
     * exception is caught and logged so that one bad request does not stop the worker.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        try {
            if (intent == null) {
                LogUtil.logInformation(MWLogSubType.Chat, TAG, "onHandleIntent(): intent param is null - ignored");
                return; // can't do anything without an intent
            }

            if (intent.getAction() == null) {
                LogUtil.logError(TAG, "onHandleIntent(): Error - action is null");
                return; // can't do anything without an action
            }

            // The caller must put the session token that was current when the request was queued
            // into this extra.
            String intentSessionToken = intent.getStringExtra("com.ixdaren.mobileehr.IntentExtra.SESSION_TOKEN");
            if (TextUtils.isEmpty(intentSessionToken)) {
                LogUtil.logError(TAG, "onHandleIntent(): Error - intentSessionToken is empty - intent with action " + intent.getAction() + " will not be run");
                return; // can't do anything without a session token
            }

            // check if intent's sessionToken is current (user may have done re-login while this intent request was in the queue)
            if (!intentSessionToken.equals(App.getSessionToken())) {
                LogUtil.logWarning(TAG, "onHandleIntent(): Warning - intentSessionToken does not match current sessionToken - request ignored for action " + intent.getAction());
                return;
            }

            // renew session if needed
            String newSessionToken = WebServiceUtil.renewSessionIfExpired(intentSessionToken);
            // If the renewal returned a different token, the user was re-logged in automatically.
            // For example, token A renewed to B gives true, and A renewed to A gives false.
            boolean wasAutomaticallyRelogged = !intentSessionToken.equals(newSessionToken);

            LogUtil.logInformation(MWLogSubType.Chat, TAG, "onHandleIntent(): action = " + intent.getAction());

            // The action was already checked for null above, so calling equals on it here is safe.
            if (intent.getAction().equals(IntentAction.SYNC_CHAT_MESSAGES)) {
                    // After an automatic re-login, messages and receipts may still be stamped with
                    // the old token, so it is passed on for the session filters. The first-run
                    // flag is raised so the next query looks back 24 hours.
                    if (wasAutomaticallyRelogged) {
                        _firstRun = true;
                        syncChatMessages(newSessionToken, intentSessionToken);
                    } else {
                        // A null previous token tells the query helpers to match only the current
                        // session token.
                        syncChatMessages(newSessionToken, null);
                    }
            }

            else {
                LogUtil.logError(TAG, "onHandleIntent(): Error - unrecognized action '" + intent.getAction() + "' - intent ignored");
            }
        }
        catch (Exception e) {
            // Swallowed after logging, so the IntentService keeps taking later intents.
            LogUtil.logException(TAG, "onHandleIntent(): Error handling intent request - " + e.getMessage(), e);
        }
    }

    /**
     * Runs one full pass. The order is: check ChatInfo, cancel check, SyncNeeded shortcut, stamp
     * SyncLastRan, upload files, gather outgoing data, cancel check, server call, then apply the
     * results on success or mark the batch failed otherwise. The inner finally always releases the
     * Realm instance, and the outer catch logs any exception, including a JSONException from
     * parsing, without setting a status.
     */
    private void syncChatMessages(String sessionToken, String prevSessionToken) {

        try {
            if(_logger == null) {
                _logger = new MWLogger(false);
            }

            _logger.logDebug(MWLogSubType.Chat, TAG, "syncChatMessages(): started", true);

            // A Realm instance is tied to the thread that obtains it; this one is used only on the
            // worker thread and is closed in the finally below.
            _realm = Realm.getDefaultInstance();

            try {
                ChatInfo chatInfo = ChatUtil.getChatInfo(_realm);
                if (chatInfo == null) {
                    // Thrown into the outer catch; the finally still closes the Realm instance
                    // first.
                    throw new MEHRException("ChatInfo object does not exist in realm db");
                }

                // First cancel check, made before anything is written, so a logged-out user's pass
                // leaves ChatInfo untouched.
                if (shouldCancelChatSync(sessionToken, App.getSessionToken(), "syncChatMessages()" )) {
                    return;
                }

                // if the already-saved SyncNeeded value is older than the LastRan value, then no new chats have occurred on the device
                if (!_hadSyncChatError && chatInfo.getSyncLastRan() != null && (chatInfo.getSyncNeeded() == null || chatInfo.getSyncNeeded().compareTo(chatInfo.getSyncLastRan()) <= 0)) {
                    // This is reached only when the last pass did not fail and a pass has run
                    // before. For example, with SyncLastRan at 10:00 and SyncNeeded at 9:59 (or
                    // null), compareTo gives a value of 0 or less, so the status is set to
                    // succeeded without any network call.
                    _realm.beginTransaction();
                    chatInfo.setSyncStatus(Status.SUCCEEDED);
                    _realm.commitTransaction();
                    _logger.logDebug(MWLogSubType.Chat, TAG, "syncChatMessages(): SyncNeeded not updated since last sync - ending successfully without syncing or re-submitting", true);
                    // Returning here still runs the finally block, which closes the Realm
                    // instance.
                    return; // we don't need to bother making WebService call b/c SyncNeeded was not updated b/c there are no unsynced messages
                }

                // note that we're starting so that a brand-new SyncNeeded value enqueued during sync will have precedence
                _realm.beginTransaction();
                // Stamped before any data is gathered. A SyncNeeded set while this pass runs is
                // then later than this stamp, which makes the next pass do real work instead of
                // taking the shortcut.
                chatInfo.setSyncLastRan(new Date());
                _realm.commitTransaction();


                // Runs before the attachment changes are gathered. It leaves every attempted row
                // with isSynced false, so getChatAttachmentsFromApp reports the new upload dates
                // and attempt counts in this same request.
                uploadChatAttachmentFiles(sessionToken);
                // The outgoing message list is gathered before the attachments because
                // getChatAttachmentsFromApp uses it to decide which attachments of unsynced
                // messages to include.
                List<ChatMessageDTO> newMessagesFromClient = getNewMessagesFromClient(prevSessionToken);
                List<ChatAttachmentDTO> chatAttachmentChangesFromApp = getChatAttachmentsFromApp(newMessagesFromClient);
                List<MessageReadDTO> readMessagesFromClient = getReadMessagesFromClient(prevSessionToken);

                // Second cancel check, made after local gathering and before the network call,
                // which can take up to three timeouts.
                if (shouldCancelChatSync(sessionToken, App.getSessionToken(), "syncChatMessages()" )) {
                    return;
                }

                // These three output lists are filled only by a successful attempt, because a
                // failed attempt returns before parsing. They therefore stay empty unless success
                // is true.
                List<ChatMessageDTO> newMessagesFromServer = new ArrayList<ChatMessageDTO>();
                List<MessageReadDTO> readMessagesFromServer = new ArrayList<MessageReadDTO>();
                List<ChatAttachmentDTO> chatAttachmentChangesFromServer = new ArrayList<ChatAttachmentDTO>();
                // Cleared before the call and set again only in the failure branch below.
                _hadSyncChatError = false;

                boolean success = callSyncChatMessagesWithRetries(newMessagesFromClient, readMessagesFromClient, chatAttachmentChangesFromApp, newMessagesFromServer, readMessagesFromServer, chatAttachmentChangesFromServer, sessionToken);

                if(success) {
                    _logger.logDebug(MWLogSubType.Chat, TAG,
                            "syncChatMessages(): newMessagesFromServer=" + newMessagesFromServer.size() + ", readMessagesFromServer=" + readMessagesFromServer.size() + ", chatAttachmentChangesFromServer=" + chatAttachmentChangesFromServer.size()
                            ,true);

                    // Attachment rows are saved before the messages because saveNewMessages links
                    // each new message to the attachment rows already stored under its unique ID.
                    saveChatAttachmentChanges(chatAttachmentChangesFromServer, sessionToken);
                    saveNewMessages(newMessagesFromServer);
                    // The list of updated received messages is collected into a throwaway list
                    // here; its contents are not used.
                    updateReadMessages(readMessagesFromServer, new ArrayList<MessageReadDTO>());
                    // Uses the list gathered before the call, so messages composed while the
                    // request was in flight keep a null dateReceivedByServer and go out in the
                    // next pass.
                    updateDateReceivedByServerInMessages(newMessagesFromClient);
                    updateIsSyncedInChatAttachments(chatAttachmentChangesFromApp);
                    updateDateServerReceivedReadReceipt(readMessagesFromClient);
                    // A JSONException here skips the notification, the SUCCEEDED status and the
                    // follow-up sync, but the messages saved above stay committed.
                    getChatSettingsOfProviders(sessionToken);
                    // Runs after the saves because it reads each new message's row back from Realm
                    // to check whether it is unread.
                    notifyUserOfNewChat(newMessagesFromServer);

                    _realm.beginTransaction();
                    chatInfo.setSyncStatus(Status.SUCCEEDED);
                    _realm.commitTransaction();

                    // Queues another pass only while the session is unchanged. If nothing new has
                    // been recorded by then, that pass ends at the SyncNeeded shortcut.
                    if (!shouldCancelChatSync(sessionToken, App.getSessionToken(), "syncChatMessages()" )) {
                        startChatSyncAgain(sessionToken);
                    }
                }
                else {
                    _hadSyncChatError = true;
                    // Failed messages get a send-failed date. Later normal passes then exclude
                    // them, but a first-run or after-error pass picks them up again if they were
                    // sent within the last 24 hours.
                    updateDateSendFailedInMessages(newMessagesFromClient);

                    _realm.beginTransaction();
                    chatInfo.setSyncStatus(Status.FAILED);
                    _realm.commitTransaction();
                }
                // Not reached on a cancel or early return, so the first-run behaviour lasts until
                // a pass gets through the server call.
                _firstRun = false;

                _logger.logDebug(MWLogSubType.Chat, TAG, "syncChatMessages(): finished", true);
            }
            finally {
                // If an exception interrupted a write, the open transaction is rolled back here so
                // its partial changes are not kept when the instance closes.
                if (_realm.isInTransaction()) {
                    _realm.cancelTransaction();
                }
                _realm.close();
                // Nulled so the field never holds a closed instance between intents.
                _realm = null;
            }
        }
        catch (Exception e) {
            _logger.logException(TAG, "syncChatMessages(): Error syncing chat data - " + e.getMessage(), e, false, true);
        }
    }

    /**
     * Delegates the scheduling to ChatUtil, using the same token this pass ran with.
     */
    private void startChatSyncAgain(String sessionToken) {
        _logger.logAll(MWLogSubType.Chat, TAG, "startChatSyncAgain()", true);
        ChatUtil.startChatSync(sessionToken);
    }

    /**
     * Returns true when the current token is empty (logged out) or differs from the token the pass
     * started with. For example, a pass started with token A after the user re-logs in as B
     * returns true and logs a session-change warning. Every caller passes App.getSessionToken() as
     * the token to compare.
     */
    private boolean shouldCancelChatSync(String chatSyncSessionToken, String compareSessionToken, String caller) {

        if (TextUtils.isEmpty(compareSessionToken)) { // user logged off
            _logger.logWarning(TAG, caller + ": Warning - cancelling chat sync because user logged out", true);
            return true;
        }

        // if sessionToken being checked does not match the sessionToken when the chat thread was started, then go ahead and cancel this chat thread
        // because a re-login happened and the chat thread was rescheduled
        if (!chatSyncSessionToken.equals(compareSessionToken)) {
            // Only the short message goes to the logger; the console line below is added only when
            // console logging is enabled.
            String shortMessage = caller + ": Warning - cancelling chat sync because session changed";
            _logger.logWarning(TAG, shortMessage, true);

            if (App.LogToConsole) {
                Log.d(TAG, caller + ":   chatSyncSessionToken differs from compareSessionToken");
            }
            return true;
        }

        return false;
    }

    /**
     * Attempts each candidate file in turn and never stops early on a failure. A successful upload
     * stamps the upload date and toggles the message's change-switch flag. Every attempt,
     * successful or not, increments the attempt count and clears isSynced, so the row's new state
     * is sent with this pass's attachment changes.
     */
    private void uploadChatAttachmentFiles(String sessionToken) {
        _logger.logDebug(MWLogSubType.Chat, TAG, "uploadChatAttachmentFiles(): started", true);

        List<ChatAttachment> chatAttachmentFilesToUpload = getChatAttachmentFilesToUpload();

        // Returns before any Realm write when there are no candidates.
        if (chatAttachmentFilesToUpload.size() == 0) {
            _logger.logDebug(MWLogSubType.Chat, TAG, "uploadChatAttachmentFiles(): finished - nothing to upload.", true);
            return;
        }

        int failedUploadCount = 0;
        int successfulUploadCount = 0;
        boolean uploadFile;

        for (ChatAttachment attachment : chatAttachmentFilesToUpload) {
            uploadFile = WebServiceUtil.uploadChatAttachmentFile(attachment, sessionToken, _logger);

            if (uploadFile) {
                ChatMessage chatMessage = attachment.getChatMessage();

                _realm.beginTransaction();
                attachment.setDateFileUploadedToServer(new Date());
                // XOR flips only the change-switch bit, so each successful upload inverts it: set
                // becomes clear and clear becomes set.
                chatMessage.setFlags(chatMessage.getFlags() ^ MWMessageFlags.ChangeSwitch.getId()); // toggle the change switch flag
                _realm.commitTransaction();
                successfulUploadCount++;
            }
            else {
                failedUploadCount++;
            }
            // The count is incremented after both outcomes. Together with the query's limit of
            // fewer than 5 attempts, a file is tried at most five times in all.
            short fileUploadAttempts = (short) (attachment.getFileUploadAttempts() + 1);  // increment attempts

            _realm.beginTransaction();
            attachment.setFileUploadAttempts(fileUploadAttempts);
            // Clearing isSynced makes getChatAttachmentsFromApp include this row in the same pass.
            attachment.setIsSynced(false);
            _realm.commitTransaction();
        }

        // The counts always add up to the list size, so in practice this branch is chosen whenever
        // at least one upload failed.
        if (failedUploadCount > 0 || successfulUploadCount != chatAttachmentFilesToUpload.size()) {
            _logger.logInfo(TAG, "uploadChatAttachmentFiles(): failed = " + failedUploadCount + ", succeeded = " + successfulUploadCount + ", out of " + chatAttachmentFilesToUpload.size() + " total" ,true);
        }
        else {
            _logger.logDebug(MWLogSubType.Chat, TAG, "uploadChatAttachmentFiles(): finished - " + successfulUploadCount + " files uploaded", true);
        }
    }

    /**
     * Selects attachments never uploaded and tried fewer than 5 times, oldest first. It repairs
     * missing links to their message, then drops rows whose message cannot be found, attachments
     * of received messages, and rows whose file is missing on this device. The result holds
     * managed rows, so it is valid only while _realm stays open.
     */
    private List<ChatAttachment> getChatAttachmentFilesToUpload() {

        _logger.logDebug(MWLogSubType.Chat, TAG, "getChatAttachmentFilesToUpload(): started", true);

        RealmResults<ChatAttachment> chatAttachmentRows = _realm.where(ChatAttachment.class)
                .isNull("dateFileUploadedToServer").and()   // uploadDate == null means it has not been uploaded yet
                .lessThan("fileUploadAttempts", 5)
                .sort("dateCreated")
                .findAll();
        List<ChatAttachment> chatAttachmentFiles = new ArrayList<ChatAttachment>(chatAttachmentRows.size());

        for (ChatAttachment chatAttachment : chatAttachmentRows) {
            ChatMessage chatMessage = chatAttachment.getChatMessage();
            if (chatMessage == null) {
                _logger.logWarning(TAG, "getChatAttachmentFilesToUpload(): Warning - Orphaned ChatAttachment row - not linked to its ChatMessage row - MessageUniqueID=" + chatAttachment.getMessageUniqueID() + ", AttachmentNum=" + chatAttachment.getAttachmentNum(), true);
                // Falls back to looking up the parent message by the unique ID stored on the
                // attachment row.
                chatMessage = _realm.where(ChatMessage.class)
                        .equalTo("uniqueID", chatAttachment.getMessageUniqueID())
                        .findFirst();
                if (chatMessage == null ) {
                    _logger.logError(TAG, "getChatAttachmentFilesToUpload(): Error - ChatMessage does not exist for UniqueID=" + chatAttachment.getMessageUniqueID() + " - skipped", true);
                    continue;
                }

                // don't need to do this again next time b/c the relationship has been set up
                _realm.beginTransaction();
                // This write happens while iterating the query results; it only sets the link and
                // changes no field the query filters on.
                chatAttachment.setChatMessage(chatMessage);
                _realm.commitTransaction();
            }

            if(ChatUtil.isReceivedMessage(chatMessage)) {
                // prevent uploading chat attachments received from server
                continue;
            }

            // A missing file is skipped without counting an attempt, so the row is checked again
            // on every pass.
            File file = FileUtil.getFileByFilename(chatAttachment.getInternalFilename());
            if (!file.exists()) {
                _logger.logDebug(MWLogSubType.Chat, TAG, "getChatAttachmentFilesToUpload(): Chat attachment file " + chatAttachment.getInternalFilename() + " does not exist on this device - skipped", true);
                continue; // don't attempt upload if the file does not exist
            }

            chatAttachmentFiles.add(chatAttachment);
        }
        return chatAttachmentFiles;
    }

    /**
     * Selects messages not yet confirmed by the server, sorted by send time. On a first run or
     * after an error it takes any such message sent in the last 24 hours, whatever its session or
     * failure state. Otherwise it takes only messages with no failure date whose session is the
     * current one, or the previous one after a re-login. For example, at 12:00 on a first run a
     * message sent at 09:00 the same day is included even if it failed earlier, while one sent 25
     * hours ago is not.
     */
    private List<ChatMessageDTO> getNewMessagesFromClient(String prevSessionToken) {
        _logger.logDebug(MWLogSubType.Chat, TAG, "getNewMessagesFromClient(): started", true);
        RealmQuery<ChatMessage> query = _realm.where(ChatMessage.class)
                .isNull("dateReceivedByServer") // a null value for dateReceivedByServer denotes we still need to sync the message
               ;

        if (_firstRun || _hadSyncChatError) {
            _logger.logDebug(MWLogSubType.Chat, TAG, "getNewMessagesFromClient(): First run.  Checking for recent, unsent messages.", true);
            // 24 hours back from now.
            Date yesterday = DateTimeUtil.addHours(new Date(), -24);    // in case there are unsent messages left from yesterday
            query.greaterThan("dateSendWasPressed", yesterday);
        }
        else { // 2nd+ run
            // Only normal passes exclude failed sends; the wider first-run query above resends
            // them.
            query.isNull("dateSendFailed");
            if (prevSessionToken == null) {
                query.equalTo("sessionToken", App.getSessionToken());
            }
            else {
                query
                    .beginGroup()
                    .equalTo("sessionToken", App.getSessionToken())
                    .or()
                    .equalTo("sessionToken", prevSessionToken)
                    .endGroup();
            }
        }

        // Oldest first, so the server receives the messages in the order the user sent them.
        RealmResults<ChatMessage> messageRows = query.sort("dateSendWasPressed").findAll();

        List<ChatMessageDTO> chatMessages = new ArrayList<ChatMessageDTO>(messageRows.size());
        for(ChatMessage message : messageRows) {
            chatMessages.add(new ChatMessageDTO(message));
        }
        _logger.logDebug(MWLogSubType.Chat, TAG, "getNewMessagesFromClient(): finished - newMessages: " + chatMessages.size(), true);
        return chatMessages;
    }

    /**
     * Selects attachment rows whose isSynced is not true, oldest first, and repairs missing
     * message links as the upload query does. It skips rows whose message has no send date. An
     * attachment of a message the server has already received is always sent. An attachment of an
     * unsynced message is sent only if that message is in this pass's outgoing batch, so the
     * server never gets an attachment before its message.
     */
    private List<ChatAttachmentDTO> getChatAttachmentsFromApp(List<ChatMessageDTO> newMessagesFromClient) {
        _logger.logDebug(MWLogSubType.Chat, TAG, "getChatAttachmentsFromApp(): started", true);
        RealmResults<ChatAttachment> chatAttachmentRows = _realm.where(ChatAttachment.class)
                .notEqualTo("isSynced", true)
                .sort("dateCreated")
                .findAll();
        List<ChatAttachmentDTO> chatAttachmentChanges = new ArrayList<ChatAttachmentDTO>(chatAttachmentRows.size());

        for (ChatAttachment attachment : chatAttachmentRows) {
            ChatMessage chatMessage = attachment.getChatMessage();
            if (chatMessage == null) {
                _logger.logWarning(TAG, "getChatAttachmentsFromApp(): Warning - Orphaned ChatAttachment row - not linked to its ChatMessage row - MessageUniqueID=" + attachment.getMessageUniqueID() + ", AttachmentNum=" + attachment.getAttachmentNum(), true);
                chatMessage = _realm.where(ChatMessage.class)
                        .equalTo("uniqueID", attachment.getMessageUniqueID())
                        .findFirst();

                if (chatMessage == null ) {
                    _logger.logError(TAG, "getChatAttachmentsFromApp(): Error - ChatMessage does not exist for UniqueID=" + attachment.getMessageUniqueID() + " - skipped", true);
                    continue;
                }

                // don't need to do this again next time b/c the relationship has been set up
                _realm.beginTransaction();
                attachment.setChatMessage(chatMessage);
                _realm.commitTransaction();
            }

            // A message without a send date has not been sent, so its attachments are held back.
            if(chatMessage.getDateSendWasPressed() == null) {   // sanity check
                continue;                                       // skip unsent chat message
            }

            if (chatMessage.getDateReceivedByServer() == null) {    // if message is unsynced
                // With no outgoing messages, no unsynced message can be in the batch.
                if (newMessagesFromClient.size() == 0) {
                    continue;
                }
                boolean skip = true;
                // Linear scan of the outgoing batch for each attachment; it stops at the first
                // matching unique ID.
                for (ChatMessageDTO newMsg : newMessagesFromClient) {
                    if (newMsg.UniqueID == chatMessage.getUniqueID()) { // attachment's ChatMessage is among the new messages sent from client
                        skip = false;
                        break;
                    }
                }
                if (skip) {                 // don't send a chat attachment for a message that is not being sent to the server
                    continue;
                }
            }

            chatAttachmentChanges.add(new ChatAttachmentDTO(attachment));
        }
        _logger.logDebug(MWLogSubType.Chat, TAG, "getChatAttachmentsFromApp(): finished - chatAttachmentChanges: " + chatAttachmentChanges.size(), true);
        return chatAttachmentChanges;
    }

    /**
     * Selects received messages (isFromClient false) that are read locally but whose read receipt
     * the server has not yet confirmed. On a first run or after an error it applies no session
     * filter and no age limit. Otherwise it filters by the current session, and also the previous
     * one after a re-login. The results are not sorted.
     */
    private List<MessageReadDTO> getReadMessagesFromClient(String prevSessionToken) {
        _logger.logDebug(MWLogSubType.Chat, TAG, "getReadMessagesFromClient(): started", true);

        if (App.LogToConsole) {
            Log.d(TAG, "getReadMessagesFromClient(): _realm.isAutoRefresh()=" + _realm.isAutoRefresh());
        }

        // received messages that were read but whose read-receipts the server has not received yet
        RealmQuery<ChatMessage> query = _realm.where(ChatMessage.class)
                .equalTo("isFromClient", false)
                .isNull("dateServerReceivedReadReceipt") // a null value for dateServerReceivedReadReceipt denotes we still need to send the read-receipt to the server
                .isNotNull("dateReadByRecipient");

        // This branch only logs; leaving the session filter off is what widens the query.
        if (_firstRun || _hadSyncChatError) {   // include messages from older sessions that haven't had their read-receipts received yet
            _logger.logDebug(MWLogSubType.Chat, TAG, "getReadMessagesFromClient(): First run or recent errors.  Including unsent messages from older sessions whose read-receipts have not yet been received by server.", true);
        } else { // 2nd+ run
            if (prevSessionToken == null) {
                query.equalTo("sessionToken", App.getSessionToken());
            }
            else {
                query
                        .beginGroup()
                        .equalTo("sessionToken", App.getSessionToken())
                        .or()
                        .equalTo("sessionToken", prevSessionToken)
                        .endGroup();
            }
        }

        RealmResults<ChatMessage> messageRows = query.findAll();

        List<MessageReadDTO> messagesRead = new ArrayList<MessageReadDTO>(messageRows.size());
        for(ChatMessage message : messageRows) {
            messagesRead.add(new MessageReadDTO(message));
        }
        _logger.logDebug(MWLogSubType.Chat, TAG, "getReadMessagesFromClient(): finished - readMessages: " + messagesRead.size(), true);
        return messagesRead;
    }

    /**
     * Makes up to three calls with timeouts of 15, 30 and 45 seconds. After a failure it waits 3
     * seconds if the device is online or 10 if not, checking once a second for a cancel. No wait
     * follows the third attempt. A cancel ends the loop early and returns false. A JSONException
     * from parsing is not retried and propagates to the caller.
     */
    private boolean callSyncChatMessagesWithRetries(List<ChatMessageDTO> newMessagesFromClient, List<MessageReadDTO> readMessagesFromClient, List<ChatAttachmentDTO> chatAttachmentChangesFromApp, List<ChatMessageDTO> newMessagesFromServer, List<MessageReadDTO> readMessagesFromServer, List<ChatAttachmentDTO> chatAttachmentChangesFromServer, String sessionToken) throws JSONException {
        _logger.logDebug(MWLogSubType.Chat, TAG, "callSyncChatMessagesWithRetries(): started.  newMessagesFromClient=" + newMessagesFromClient.size() + ", readMessagesFromClient=" + readMessagesFromClient.size() + ", chatAttachmentChangesFromApp=" + chatAttachmentChangesFromApp.size(), true);
        boolean success = false;
        int numAttempts = 0;
        int timeoutMillis = 15000;
        while (numAttempts < 3) { // 3 overall attempts
            numAttempts++;
            success = callSyncChatMessages(newMessagesFromClient, readMessagesFromClient, chatAttachmentChangesFromApp, newMessagesFromServer, readMessagesFromServer, chatAttachmentChangesFromServer, sessionToken, timeoutMillis);
            _logger.logDebug(MWLogSubType.Chat, TAG, "callSyncChatMessagesWithRetries(): - attempt: " + numAttempts + "  ok: " + success, true);

            if (success) {
                break;
            }

            // Diagnostic only: the number of open Realm instances for this configuration is logged
            // after each failed attempt.
            _logger.logDebug(MWLogSubType.Chat, TAG, "callSyncChatMessagesWithRetries(): - Realm.getGlobalInstanceCount()=" + Realm.getGlobalInstanceCount(_realm.getConfiguration()), true);

            // Read before the cancel check, so the connectivity state comes from just after the
            // failed attempt.
            int secondsToSleep = DeviceUtil.isOnline() ? 3 : 10;

            if (shouldCancelChatSync(sessionToken, App.getSessionToken(), "callSyncChatMessagesWithRetries()" )) {
                break;
            }

            // If user still has device online at this point, sleeping for a few seconds may give time for a
            // jittery connection to recover.  If user lost connection to the internet, then we'll wait longer
            // to try again so connection can be regained.

            if (numAttempts < 3) {
                _logger.logDebug(MWLogSubType.Chat, TAG, "callSyncChatMessagesWithRetries(): - chat thread sleeping for " + secondsToSleep + " second(s)...", true);
                // Sleeping in one-second steps lets a logout end the wait within about a second.
                // The break below leaves only this inner loop; the check after it then ends the
                // retries.
                for (int i = 0; i < secondsToSleep; i++) {
                    try {
                        Thread.sleep(1000); // sleep one second at a time so a logout can cancel the wait
                    } catch (InterruptedException e) {
                        _logger.logWarning(TAG, "callSyncChatMessagesWithRetries(): Thread interrupted - " + e.getMessage() + " - ignored", true);
                    }
                    if (shouldCancelChatSync(sessionToken, App.getSessionToken(), "callSyncChatMessagesWithRetries()" )) {
                        break;
                    }
                }
                _logger.logDebug(MWLogSubType.Chat, TAG, "callSyncChatMessagesWithRetries(): - chat thread woke up -- Realm.getGlobalInstanceCount()=" + Realm.getGlobalInstanceCount(_realm.getConfiguration()), true);

                if (shouldCancelChatSync(sessionToken, App.getSessionToken(), "callSyncChatMessagesWithRetries()" )) {
                    break;
                }

                // Increased only when another attempt will follow: 15000 to 30000 for the second
                // attempt and 30000 to 45000 for the third.
                timeoutMillis += 15000;
            }
        }
        _logger.logDebug(MWLogSubType.Chat, TAG, "callSyncChatMessagesWithRetries(): - finished.  ok=" + success, true);
        return success;
    }

    /**
     * Synchronously call the web-service.
     * @param newMessagesFromClient
     * @param newMessagesFromServer output
     * @param chatAttachmentChangesFromApp
     * @param chatAttachmentChangesFromServer output
     * @param sessionToken
     * @param timeoutMillis
     * @return true means success, false means error
     * @throws JSONException
     */
    private boolean callSyncChatMessages(List<ChatMessageDTO> newMessagesFromClient, List<MessageReadDTO> readMessagesFromClient, List<ChatAttachmentDTO> chatAttachmentChangesFromApp, List<ChatMessageDTO> newMessagesFromServer, List<MessageReadDTO> readMessagesFromServer, List<ChatAttachmentDTO> chatAttachmentChangesFromServer, String sessionToken, int timeoutMillis) throws JSONException {
        _logger.logDebug(MWLogSubType.Chat, TAG, "callSyncChatMessages(): serviceOperation = SyncChatMessages", true);

        // The request carries the token, the app's internal name and the three outgoing
        // collections serialized as JSON arrays.
        JSONObject inputParameters = new JSONObject();
        inputParameters.put("sessionToken", sessionToken);
        inputParameters.put("appName", App.AppContext.getString(R.string.internal_app_name));
        inputParameters.put("newMessagesFromClient", JSONUtil.convertCollectionToJSONArray(newMessagesFromClient));
        inputParameters.put("readMessagesFromClient", JSONUtil.convertCollectionToJSONArray(readMessagesFromClient));
        inputParameters.put("chatAttachmentChangesFromApp", JSONUtil.convertCollectionToJSONArray(chatAttachmentChangesFromApp));

        String responseBody = WebServiceUtil.callWebServiceViaPOST("SyncChatMessages", inputParameters, _logger, timeoutMillis);
        // A null body or a body starting with "Error :" counts as failure. The method returns
        // before parsing, so the output lists stay unchanged and the caller can retry.
        if (responseBody == null || responseBody.startsWith("Error :")) {
            return false;
        }

        // If the body is not valid JSON, or any of the three arrays below is missing, a
        // JSONException is thrown. It leaves the output lists partly filled and escapes the retry
        // loop.
        JSONObject jsonObject = new JSONObject(responseBody);

        // Each array entry is turned into a DTO by its JSONObject constructor and appended to the
        // caller's output list.
        JSONArray newMessagesFromServerJSON = jsonObject.getJSONArray("newMessagesFromServer");
        for (int i = 0; i < newMessagesFromServerJSON.length(); i++) {
            JSONObject jsonMessage = newMessagesFromServerJSON.getJSONObject(i);
            ChatMessageDTO message = new ChatMessageDTO(jsonMessage);
            newMessagesFromServer.add(message);
        }

        JSONArray readMessagesFromServerJSON = jsonObject.getJSONArray("readMessagesFromServer");
        for (int i = 0; i < readMessagesFromServerJSON.length(); i++) {
            JSONObject jsonObj = readMessagesFromServerJSON.getJSONObject(i);
            MessageReadDTO messageRead = new MessageReadDTO(jsonObj);
            readMessagesFromServer.add(messageRead);
        }

        JSONArray chatAttachmentChangesFromServerJSON = jsonObject.getJSONArray("chatAttachmentChangesFromServer");
        for (int i = 0; i < chatAttachmentChangesFromServerJSON.length(); i++) {
            JSONObject jsonObj = chatAttachmentChangesFromServerJSON.getJSONObject(i);
            ChatAttachmentDTO chatAttachmentChange = new ChatAttachmentDTO(jsonObj);
            chatAttachmentChangesFromServer.add(chatAttachmentChange);
        }

        return true;
    }

    /**
     * Upserts each change by message unique ID and attachment number. An existing row takes the
     * server's upload date and attempt count and is marked synced; its local download marker is
     * cleared if the server reports a newer upload. A missing row is inserted already marked
     * synced. A count check then logs if fewer rows exist than expected, and the background
     * downloader is started unless it is already queued or the session has ended.
     */
    private void saveChatAttachmentChanges(List<ChatAttachmentDTO> chatAttachmentChanges, String sessionToken) {

        long totalChatAttachmentCountAtStart = _realm.where(ChatAttachment.class).count();
        _logger.logDebug(MWLogSubType.Chat, TAG, "saveChatAttachmentChanges(): started - totalChatAttachmentCountAtStart in Realm db: " + totalChatAttachmentCountAtStart + ", chat attachment changes to be saved: " + chatAttachmentChanges.size(), true);
        long updateCount = 0;
        long insertCount = 0;

        // Brings this instance up to date with commits from other threads before the lookups by
        // primary key.
        _realm.refresh(); // get latest from Realm
        for (ChatAttachmentDTO chatAttachmentChange : chatAttachmentChanges) {

            ChatAttachment chatAttachment = ChatUtil.getChatAttachment(chatAttachmentChange.MessageUniqueID, chatAttachmentChange.AttachmentNum, _realm, _logger);  // get by primary key

            if (chatAttachment != null) {
                _realm.beginTransaction();

                    // For example, if the row was downloaded after a 10:00 upload and the server
                    // now reports an upload at 11:00, compareTo is positive, so the download date
                    // and attempt count are cleared and the downloader fetches the file again.
                    if (chatAttachment.getDateFileDownloadedToThisDevice() != null && chatAttachmentChange.DateFileUploadedToServer != null) {
                        if (chatAttachmentChange.DateFileUploadedToServer.compareTo(chatAttachment.getDateFileUploadedToServer()) > 0) {
                            // a later DateFileUploadedToServer from the server means the file was re-uploaded,
                            // so clear the download marker to re-attempt the file download
                            chatAttachment.setDateFileDownloadedToThisDevice(null); // re-attempt download
                            chatAttachment.setFileDownloadAttempts((short) 0);
                        }
                    }

                    // The server's values overwrite the local upload date and attempt count, even
                    // when they are null.
                    chatAttachment.setDateFileUploadedToServer(chatAttachmentChange.DateFileUploadedToServer);
                    chatAttachment.setFileUploadAttempts(chatAttachmentChange.FileUploadAttempts);
                    chatAttachment.setIsSynced(true);
                _realm.commitTransaction();
                updateCount++;
            }
            else {
                _logger.logDebug(MWLogSubType.Chat, TAG, "saveChatAttachmentChanges(): saving MessageUniqueID=" + chatAttachmentChange.MessageUniqueID + ", AttachmentNum=" + chatAttachmentChange.AttachmentNum +
                                                         " in Realm.  DateCreated=" + chatAttachmentChange.DateCreated + ", InternalFilename=" + chatAttachmentChange.InternalFilename, true);
                _realm.beginTransaction();
                    ChatAttachment newChatAttachment = new ChatAttachment();
                    newChatAttachment.setMessageUniqueID(chatAttachmentChange.MessageUniqueID);
                    newChatAttachment.setAttachmentNum(chatAttachmentChange.AttachmentNum);
                    newChatAttachment.setOriginalFilename(chatAttachmentChange.OriginalFilename);
                    newChatAttachment.setInternalFilename(chatAttachmentChange.InternalFilename);
                    newChatAttachment.setThumbnailFilename(chatAttachmentChange.ThumbnailFilename);
                    newChatAttachment.setTitle(chatAttachmentChange.Title);
                    newChatAttachment.setDateCreated(chatAttachmentChange.DateCreated);
                    newChatAttachment.setDateFileUploadedToServer(chatAttachmentChange.DateFileUploadedToServer);
                    newChatAttachment.setFileUploadAttempts(chatAttachmentChange.FileUploadAttempts);
                    newChatAttachment.setIsSynced(true);
                // Inserted without returning a managed object, since the new row is not used again
                // in this method.
                _realm.insert(newChatAttachment);
                _realm.commitTransaction();
                insertCount++;
            }
        }

        // For example, 10 rows at the start and 4 changes of which 1 was an update gives an
        // expected 13 rows. Only a shortfall is logged; a surplus is not checked.
        long expectedTotalChatAttachmentCountAtEnd = totalChatAttachmentCountAtStart + chatAttachmentChanges.size() - updateCount;
        long totalChatAttachmentCountAtEnd = _realm.where(ChatAttachment.class).count();
        // make sure row count in Realm db was increased by number of rows inserted and not the number of rows updated
        if (totalChatAttachmentCountAtEnd < expectedTotalChatAttachmentCountAtEnd) {
            _logger.logError(TAG, "saveChatAttachmentChanges(): Error - totalChatAttachmentCountAtEnd < expectedTotalAtEnd.  totalChatAttachmentCountAtEnd=" + totalChatAttachmentCountAtEnd + ", expectedTotalAtEnd=" + expectedTotalChatAttachmentCountAtEnd, true);
        }

        if (shouldStartChatAttachmentDownloader(sessionToken)) {
            ChatUtil.startBackgroundChatAttachmentDownloader(_logger);
        }

        _logger.logDebug(TAG, "saveChatAttachmentChanges(): finished - totalChatAttachmentCountAtEnd=" + totalChatAttachmentCountAtEnd + ", inserted=" + insertCount + ", updated=" + updateCount, true);
    }

    /**
     * Returns false when the session is gone or when unique work named ChatAttachmentDownloader,
     * tagged with the current client's ID, is already enqueued or running. Any failure of the
     * WorkManager query, including a timeout, falls through to true.
     */
    private boolean shouldStartChatAttachmentDownloader(String sessionToken) {

        // ensure current user is still logged in
        if (shouldCancelChatSync(sessionToken,App.getSessionToken(), "shouldStartChatAttachmentDownloader()" )) {
            return false;
        }

        WorkManager workManager = WorkManager.getInstance(App.AppContext);
        // Removes the records of finished work before the query.
        workManager.pruneWork(); // prune finished work

        List<String> workNames = Collections.singletonList("ChatAttachmentDownloader");
        List<WorkInfo.State> activeStates =
                Arrays.asList(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING);
        // The tag is built from the client's unique ID, so downloader work queued for another
        // client does not count as active.
        List<String> tags = Collections.singletonList("ClientUniqueID" + App.getClientUniqueID().toString());

        ListenableFuture<List<WorkInfo>> futureWorkInfos = workManager
                .getWorkInfos(WorkQuery.Builder.fromUniqueWorkNames(workNames)
                                             .addStates(activeStates)
                                             .addTags(tags)
                                             .build());

        try {
            // Blocks the worker thread for at most 2 seconds; a timeout lands in the catch below.
            List<WorkInfo> workInfosList = futureWorkInfos.get(2, TimeUnit.SECONDS); // wait no longer than 2 seconds
            if(workInfosList != null && workInfosList.size() > 0) {
                // downloader is already enqueued or running for the current client
                _logger.logInfo(MWLogSubType.Chat, TAG, "shouldStartChatAttachmentDownloader(): ChatAttachmentDownloader is already enqueued or running for current client - no action taken", true);
                return false;
            }

        } catch (Exception e) {
            // After logging, execution falls through to return true.
            LogUtil.logException(TAG, "Error querying for WorkManager in shouldStartChatAttachmentDownloader() - " + e.getMessage(), e, true);
        }

        return true; // enqueue the chat attachment downloader
    }

    /**
     * Inserts each server message whose unique ID is not already in Realm and skips the ones that
     * are. After each insert it links any attachment rows already stored under that ID. Each
     * message is written in its own transaction, so an exception partway through keeps the
     * messages saved before it.
     */
    private void saveNewMessages(List<ChatMessageDTO> newMessagesFromServer) {
        _logger.logDebug(MWLogSubType.Chat, TAG, "saveNewMessages(): started - newMessages: " + newMessagesFromServer.size(), true);

        for (ChatMessageDTO messageDTO : newMessagesFromServer) {
            if (ChatUtil.messageExists(messageDTO.UniqueID, _realm)) {
                _logger.logDebug(MWLogSubType.Chat, TAG, "saveNewMessages(): chat message " + messageDTO.UniqueID + " already in Realm - save skipped - isFromClient=" + messageDTO.IsFromClient + ", dateSendWasPressed=" + messageDTO.DateSendWasPressed, true);
                continue;
            }
            _logger.logDebug(MWLogSubType.Chat, TAG, "saveNewMessages(): saving uniqueID=" + messageDTO.UniqueID + " in Realm.  IsFromClient=" + messageDTO.IsFromClient + ", DateSendWasPressed=" + messageDTO.DateSendWasPressed + ChatUtil.substringOfMessageIfInMMTEST(messageDTO), true);
            _realm.beginTransaction();
                ChatMessage chatMessage = new ChatMessage();
                chatMessage.setUniqueID(messageDTO.UniqueID);
                chatMessage.setClientUniqueID(messageDTO.ClientUniqueID);
                chatMessage.setMessageText(messageDTO.MessageText);
                chatMessage.setFromClient(messageDTO.IsFromClient);
                chatMessage.setDateReadByRecipient(messageDTO.DateReadByRecipient);
                // A message that arrives already read is also treated as having its receipt
                // acknowledged, so getReadMessagesFromClient does not send that receipt back to
                // the server.
                chatMessage.setDateServerReceivedReadReceipt(messageDTO.DateReadByRecipient);   // when we set DateReadByRecipient, set DateServerReceivedReadReceipt to same date
                chatMessage.setDateReceivedByServer(messageDTO.DateReceivedByServer);
                // The device's own time when the message was stored.
                chatMessage.setDateReceivedByThisDevice(new Date());
                chatMessage.setDateSendWasPressed(messageDTO.DateSendWasPressed);
                chatMessage.setFlags(messageDTO.Flags);
                chatMessage.setSenderID(messageDTO.SenderID);
                chatMessage.setSenderName(messageDTO.SenderName);
                // copyToRealm returns the managed copy, which is the object the attachment links
                // below must point to.
                chatMessage = _realm.copyToRealm(chatMessage);
            _realm.commitTransaction();

            // link related attachments to the saved message
            RealmQuery<ChatAttachment> query = _realm.where(ChatAttachment.class).equalTo("messageUniqueID", chatMessage.getUniqueID());
            // Attachment rows saved earlier in this pass by saveChatAttachmentChanges are found
            // here and linked.
            if (query.count() > 0) {
                RealmResults<ChatAttachment> attachmentRows = query.sort("attachmentNum").findAll();
                _logger.logDebug(MWLogSubType.Chat, TAG, "saveNewMessages(): linking uniqueID=" + chatMessage.getUniqueID() + " to " + attachmentRows.size() + " ChatAttachments.", true);
                _realm.beginTransaction();
                    for (ChatAttachment chatAttachment : attachmentRows) {
                        chatAttachment.setChatMessage(chatMessage);
                    }
                _realm.commitTransaction();
            }
        }
        _logger.logDebug(MWLogSubType.Chat, TAG, "saveNewMessages(): finished", true);
    }

    /**
     * Sets a local read date from the server only when the server's date is non-null, the message
     * exists, and no read date is stored yet, so an existing local value always wins. Each
     * received message that is updated is appended to the caller's list.
     */
    private void updateReadMessages(List<MessageReadDTO> readMessages, List<MessageReadDTO> receivedMessagesUpdated) {
        _logger.logDebug(MWLogSubType.Chat, TAG, "updateReadMessages(): started - readMessages: " + readMessages.size(), true);
        _realm.refresh();       // get the latest data from Realm to verify if the message's DateReadByRecipient value is null before setting it.

        for (MessageReadDTO messageRead : readMessages) {
            if (skipIfDateFromServerIsNull(messageRead.DateReadByRecipient, messageRead.UniqueID))
                continue;

            ChatMessage message = ChatUtil.getMessageByID(messageRead.UniqueID, _realm);    // get by primary key
            if (skipIfMessageNotFoundInRealm(message, messageRead.UniqueID))
                continue;

            if (skipIfMessageAlreadyRead(message.getDateReadByRecipient(), messageRead))
                continue;

            _logger.logDebug(MWLogSubType.Chat, TAG, "updateReadMessages(): updating uniqueID=" + message.getUniqueID() + ", dateSendWasPressed=" + message.getDateSendWasPressed() + ", dateReadByRecipient=" + message.getDateReadByRecipient() + ", isFromClient=" + message.isFromClient(), true);
            _realm.beginTransaction();
                message.setDateReadByRecipient(messageRead.DateReadByRecipient);
            _realm.commitTransaction();

            // keep track of which received messages were updated
            if (ChatUtil.isReceivedMessage(message)) {  // sanity check
                receivedMessagesUpdated.add(messageRead);
            }
        }
        _logger.logDebug(MWLogSubType.Chat, TAG, "updateReadMessages(): finished.  receivedMessagesUpdated=" + receivedMessagesUpdated.size(), true);
    }

    /**
     * Returns true (skip) when Realm already holds a read date, which keeps the first recorded
     * read time.
     */
    private boolean skipIfMessageAlreadyRead(Date realmValue, MessageReadDTO messageRead) {
        if (realmValue != null) { // keep the value already in Realm
            _logger.logDebug(MWLogSubType.Chat, TAG, "skipIfMessageAlreadyRead(): dateReadByRecipient already has a value in Realm for uniqueID " + messageRead.UniqueID + " - update skipped - value in Realm: " + realmValue + ", value from server: " + messageRead.DateReadByRecipient, true);
            return true;
        }
        return false;
    }

    /**
     * Returns true (skip) when the server sent a read entry without a date.
     */
    private boolean skipIfDateFromServerIsNull(Date dateReadByRecipient, long uniqueID) {
        if (dateReadByRecipient == null) {
            _logger.logDebug(MWLogSubType.Chat, TAG, "skipIfDateFromServerIsNull(): Warning: dateReadByRecipient == null for MessageReadDTO from server with uniqueID " + uniqueID, true);
            return true;
        }

        return false;
    }

    /**
     * Returns true (skip) and logs a warning when no row exists for the ID.
     */
    private boolean skipIfMessageNotFoundInRealm(ChatMessage messageInRealm, long uniqueID) {
        if (messageInRealm == null) {
            _logger.logWarning(TAG, "skipIfMessageNotFoundInRealm(): Warning: chat message not found for uniqueID " + uniqueID, true);
            return true;
        }
        return false;
    }

    /**
     * Stamps the device's current time as the server-received date on each message that was in the
     * outgoing batch. Rows that have disappeared or already have a date are left alone. The null
     * check is repeated per row because another thread may have written it since the batch was
     * gathered.
     */
    private void updateDateReceivedByServerInMessages(List<ChatMessageDTO> newMessagesFromClient) {
        _logger.logDebug(MWLogSubType.Chat, TAG, "updateDateReceivedByServerInMessages(): started - messages to be updated: " + newMessagesFromClient.size(), true);
        // One device-clock timestamp shared by every message updated in this call.
        Date dateReceivedByServer = new Date();     // the exact server timestamp is not critical
        _realm.refresh();       // get latest from Realm

        for (ChatMessageDTO chatMessageDTO : newMessagesFromClient) {   // update all chat messages that existed at the beginning of this sync
            ChatMessage message = ChatUtil.getMessageByID(chatMessageDTO.UniqueID, _realm);    // get by primary key
            if (skipIfMessageNotFoundInRealm(message, chatMessageDTO.UniqueID))
                continue;

            if (skipIfMessageAlreadyReceivedByServer(message.getDateReceivedByServer(), chatMessageDTO.UniqueID))
                continue;

            _logger.logDebug(MWLogSubType.Chat, TAG, "updateDateReceivedByServerInMessages(): updating DateReceivedByServer to " + dateReceivedByServer + " for uniqueID=" + message.getUniqueID() + ", DateSendWasPressed=" + message.getDateSendWasPressed() + ", DateReadByRecipient=" + message.getDateReadByRecipient(), true);
            _realm.beginTransaction();
                message.setDateReceivedByServer(dateReceivedByServer);
            _realm.commitTransaction();
        }
        _logger.logDebug(MWLogSubType.Chat, TAG, "updateDateReceivedByServerInMessages(): finished", true);
    }

    // skip the message update when the message has already been marked as being received by the server
    private boolean skipIfMessageAlreadyReceivedByServer(Date dateWasSynced, long uniqueID) {
        if (dateWasSynced != null) {
            _logger.logDebug(MWLogSubType.Chat, TAG, "skipIfMessageAlreadyReceivedByServer(): Warning: dateReceivedByServer already has a value in Realm for uniqueID " + uniqueID + " - update skipped", true);
            return true;
        }
        return false;
    }

    /**
     * Marks each attachment row that was sent in this pass as synced. A row that can no longer be
     * found is logged as an error and skipped.
     */
    private void updateIsSyncedInChatAttachments(List<ChatAttachmentDTO> chatAttachmentChanges) {
        _logger.logDebug(MWLogSubType.Chat, TAG, "updateIsSyncedInChatAttachments(): started - ChatAttachments to be updated: " + chatAttachmentChanges.size(), true);
        _realm.refresh(); // get latest from Realm
        for (ChatAttachmentDTO chatAttachmentChangeFromApp : chatAttachmentChanges) {
            // get by primary key
            ChatAttachment chatAttachment = ChatUtil.getChatAttachment(chatAttachmentChangeFromApp.MessageUniqueID, chatAttachmentChangeFromApp.AttachmentNum, _realm, _logger);

            if (chatAttachment == null) {
                _logger.logError(TAG, "updateIsSyncedInChatAttachments(): Error: ChatAttachment not found for MessageUniqueID=" + chatAttachmentChangeFromApp.MessageUniqueID + ", AttachmentNum=" + chatAttachmentChangeFromApp.AttachmentNum + " after it was just synced to server.", true);
                continue;
            }

            _realm.beginTransaction();
            chatAttachment.setIsSynced(true);
            _realm.commitTransaction();
        }
        _logger.logDebug(MWLogSubType.Chat, TAG, "updateIsSyncedInChatAttachments(): finished", true);
    }

    /**
     * Records that the server has received each read receipt sent in this pass, using one
     * device-clock timestamp. Rows already stamped, such as messages that arrived already read,
     * are left unchanged.
     */
    private void updateDateServerReceivedReadReceipt(List<MessageReadDTO> readMessagesFromClient) {
        _logger.logDebug(MWLogSubType.Chat, TAG, "updateDateServerReceivedReadReceipt(): started - messages to be updated: " + readMessagesFromClient.size(), true);
        Date dateServerNow = new Date(); // the exact time is not critical
        _realm.refresh(); // get latest from Realm

        for (MessageReadDTO messageDTO : readMessagesFromClient) {
            ChatMessage message = ChatUtil.getMessageByID(messageDTO.UniqueID, _realm);    // get by primary key

            if (skipIfMessageNotFoundInRealm(message, messageDTO.UniqueID))
                continue;

            if (skipIfServerAlreadyReceivedReadReceipt(message.getDateServerReceivedReadReceipt(), messageDTO.UniqueID))
                continue;

            _logger.logDebug(MWLogSubType.Chat, TAG, "updateDateServerReceivedReadReceipt(): updating DateServerReceivedReadReceipt to " + dateServerNow + " for UniqueID=" + message.getUniqueID() + ", DateSendWasPressed=" + message.getDateSendWasPressed() + ", DateReadByRecipient=" + message.getDateReadByRecipient(), true);
            _realm.beginTransaction();
                message.setDateServerReceivedReadReceipt(dateServerNow);
            _realm.commitTransaction();
        }
        _logger.logDebug(MWLogSubType.Chat, TAG, "updateDateServerReceivedReadReceipt(): finished", true);
    }

    /**
     * Returns true (skip) when a receipt-acknowledged date is already stored.
     */
    private boolean skipIfServerAlreadyReceivedReadReceipt(Date dateWasSynced, long uniqueID) {
        if (dateWasSynced != null) {
            _logger.logDebug(MWLogSubType.Chat, TAG, "skipIfServerAlreadyReceivedReadReceipt(): Warning: dateServerReceivedReadReceipt already has a value in Realm for uniqueID " + uniqueID + " - update skipped", true);
            return true;
        }
        return false;
    }

    /**
     * Stamps one shared send-failed time on every message in the failed batch that still exists.
     * There is no already-set check, so a message that fails again gets the newer time.
     */
    private void updateDateSendFailedInMessages(List<ChatMessageDTO> failedNewMessagesFromClient) {
        _logger.logDebug(MWLogSubType.Chat, TAG, "updateDateSendFailedInMessages(): started - messages to be updated: " + failedNewMessagesFromClient.size(), true);
        Date dateSendNow = new Date();      // the exact time is not critical
        _realm.refresh(); // get latest from Realm

        for (ChatMessageDTO messageDTO : failedNewMessagesFromClient) {
            ChatMessage message = ChatUtil.getMessageByID(messageDTO.UniqueID, _realm);    // get by primary key
            if (skipIfMessageNotFoundInRealm(message, messageDTO.UniqueID))
                continue;
            _logger.logDebug(MWLogSubType.Chat, TAG, "updateDateSendFailedInMessages(): updating DateSendFailed to " + dateSendNow + " for UniqueID=" + message.getUniqueID() + ", DateSendWasPressed=" + message.getDateSendWasPressed() + ", DateReadByRecipient=" + message.getDateReadByRecipient(), true);

            _realm.beginTransaction();
                message.setDateSendFailed(dateSendNow);
            _realm.commitTransaction();
        }
        _logger.logDebug(MWLogSubType.Chat, TAG, "updateDateSendFailedInMessages(): finished", true);
    }

    /**
     * Fetches provider chat settings in a separate call that has its own retries, and returns
     * quietly on a null response. Each entry becomes a ChatSettings object; an invalid time zone
     * is only logged. All entries are written with insertOrUpdate in one transaction, and rows
     * missing from the response are left as they are. A parsing JSONException propagates to
     * syncChatMessages.
     */
    private void getChatSettingsOfProviders(String sessionToken) throws JSONException {
        _logger.logDebug(MWLogSubType.Chat, TAG, "getChatSettingsOfProviders(): started", true);

        JSONObject inputParameters = new JSONObject();
        inputParameters.put("sessionToken", sessionToken);

        String responseBody = WebServiceUtil.callWebServiceViaPOSTWithRetries("GetProviderChatSettings", inputParameters, _logger);

        if (responseBody == null) {
            return;
        }

        List<ChatSettings> chatSettingsOfProviders= new ArrayList<ChatSettings>();

        JSONObject jsonObj = new JSONObject(responseBody);

        JSONArray providerChatSettingsJSON = jsonObj.getJSONArray("providerChatSettings");
        for (int i = 0; i < providerChatSettingsJSON.length(); i++) {
            JSONObject jsonObject = providerChatSettingsJSON.getJSONObject(i);
            ChatSettings settings = new ChatSettings(jsonObject);
            chatSettingsOfProviders.add(settings);

            // A null time zone is not checked; only a non-null ID that fails validation is logged.
            if(settings.getTimeZone() != null && DateTimeUtil.isInvalidTimeZoneID(settings.getTimeZone())) {
                _logger.logWarning(TAG, "getChatSettingsOfProviders(): WARNING - provider " + settings.getUserID() + " has invalid TimeZone ID of '" + settings.getTimeZone() + "' - GMT will be used instead.",true);
            }
        }

        // Verbose logging shows only the first provider's settings.
        if (App.UseVerboseChatLogging) {
            _logger.logDebug(TAG, "getChatSettingsOfProviders(): Found chat settings for " + chatSettingsOfProviders.size() + " provider-users.",true);
            if (chatSettingsOfProviders.size() > 0)
            {
                _logger.logDebug(TAG, "getChatSettingsOfProviders(): 1st: Nighttime Hours From = " + chatSettingsOfProviders.get(0).getNighttimeHoursFrom(),true);
                _logger.logDebug(TAG, "getChatSettingsOfProviders(): 1st: Nighttime Hours To   = " + chatSettingsOfProviders.get(0).getNighttimeHoursTo(),true);
                _logger.logDebug(TAG, "getChatSettingsOfProviders(): 1st: TimeZone = " + chatSettingsOfProviders.get(0).getTimeZone(),true);
            }
        }

        // Skipped for an empty list, so no empty transaction is opened.
        if(chatSettingsOfProviders.size() > 0) {
            _realm.beginTransaction();
                _realm.insertOrUpdate(chatSettingsOfProviders);
            _realm.commitTransaction();
        }

        _logger.logDebug(MWLogSubType.Chat, TAG, "getChatSettingsOfProviders(): finished", true);
    }

    /**
     * Does nothing while the chat screen is active. It collects received messages that have text
     * and still have no local read date; a read date may already have been set earlier in this
     * pass by updateReadMessages. If any remain, it plays a sound and shows a Toast on the main
     * thread.
     */
    private void notifyUserOfNewChat(List<ChatMessageDTO> newMessagesFromServer) {
        _logger.logDebug(MWLogSubType.Chat, TAG, "notifyUserOfNewChat()", true);

        if (ChatActivity.isActive()) {
            _logger.logDebug(MWLogSubType.Chat, TAG, "notifyUserOfNewChat(): ChatActivity is active - skipped", true);
            return;
        }

        final List<ChatMessageDTO> newUnreadMessagesToUser = new ArrayList<ChatMessageDTO>();
        for (ChatMessageDTO m : newMessagesFromServer) {
            if (!m.IsFromClient) { // received message
                ChatMessage messageInRealm = ChatUtil.getMessageByID(m.UniqueID, _realm);
                if (messageInRealm == null) {
                    _logger.logError(TAG, "notifyUserOfNewChat(): Error - expected ChatMessage not found in Realm for ChatMessageID " + m.UniqueID, true);
                    continue;
                }
                // For example, a received message that the server also reported as read in this
                // pass already has a read date and is not announced.
                if (m.MessageText != null && messageInRealm.getDateReadByRecipient() == null) {  // don't include messages without text
                    newUnreadMessagesToUser.add(m);
                }
            }
        }

        if (newUnreadMessagesToUser.size() == 0) {
            _logger.logDebug(MWLogSubType.Chat, TAG, "notifyUserOfNewChat(): No new unread chat messages received for this user - skipped", true);
            return;
        }


        // notify the user on the main thread
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                _logger.logDebug(MWLogSubType.Chat, TAG, "notifyUserOfNewChat()'s Runnable starting on main thread");

                // Checked again because the user may have opened the chat screen between the post
                // and this run.
                if (ChatActivity.isActive()) {
                    _logger.logDebug(MWLogSubType.Chat, TAG, "notifyUserOfNewChat()'s Runnable: ChatActivity is active - skipped");
                    return;
                }

                SoundUtil.playNewUnreadChatSound();

                // display a Toast message
                _logger.logInfo(TAG, "notifyUserOfNewChat(): Notifying user of " + newUnreadMessagesToUser.size() + " new unread chat messages via a Toast.");
                // For example, three unread messages show "3 new chat messages arrived.", while a
                // single one shows up to 160 characters of its text.
                if (newUnreadMessagesToUser.size() > 1) {
                    Toast.makeText(App.AppContext, newUnreadMessagesToUser.size() + " new chat messages arrived.", Toast.LENGTH_LONG).show();
                }
                else {
                    // for a single chat message, show up to 160 characters of its text
                    Toast.makeText(App.AppContext, "New Chat Message:\n" + ChatUtil.substringOfMessage(newUnreadMessagesToUser.get(newUnreadMessagesToUser.size() - 1).MessageText, 160), Toast.LENGTH_LONG).show();
                }
            } // end run()
        };

        // the user may have opened ChatActivity before this runnable runs, so it checks ChatActivity.isActive() again
        Handler handler = new Handler(Looper.getMainLooper());
        // Sound and Toast calls must run on the main thread, so the runnable is posted to the main
        // looper rather than run on this worker thread.
        handler.post(runnable);
    }

    /**
     * Uploads the logs through WebServiceUtil with the given token. An empty token raises an
     * IllegalArgumentException, and that and any upload error are caught and logged, so nothing
     * propagates to the caller.
     */
    private void uploadSyncChatLogs(String intentSessionToken) {

        try {
            _logger.logAll(MWLogSubType.Chat, TAG, "uploadSyncChatLogs()");
            if (TextUtils.isEmpty(intentSessionToken)) {
                throw new IllegalArgumentException("intentSessionToken cannot be empty");
            }

            WebServiceUtil.uploadLog(intentSessionToken, _logger);
        }
        catch (Exception e) {
            LogUtil.logException(TAG, "Error in uploadSyncChatLogs() - " + e.getMessage(), e);
        }
    }
}
