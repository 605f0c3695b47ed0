package com.ixdaren.mobileehr.utilities;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.common.MWLogger;
import com.ixdaren.mobileehr.communications.ChatSyncService;
import com.ixdaren.mobileehr.components.ChatIconDrawable;
import com.ixdaren.mobileehr.dto.ChatMessageDTO;
import com.ixdaren.mobileehr.model.realm.ChatAttachment;
import com.ixdaren.mobileehr.model.realm.ChatInfo;
import com.ixdaren.mobileehr.model.realm.ChatMessage;
import com.ixdaren.mobileehr.workers.ChatAttachmentDownloader;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Contains miscellaneous chat related methods
 */
public final class ChatUtil {

    private static final String TAG = LogUtil.makeTag(ChatUtil.class);

    //region ---- //// Creation ////----

    // Creates the single ChatInfo row if it is not in the realm db yet
    public static void createChatInfoInRealmIfNotExists() {
        // The lookup runs inside the write transaction, so the null check and the insert happen
        // under the same write lock and against the latest committed data.
        Realm realm = Realm.getDefaultInstance();

        try {
            realm.beginTransaction();

            ChatInfo chatInfo = getChatInfo(realm);
            if (chatInfo == null) {
                ChatInfo newChatInfo = new ChatInfo();
                // copyToRealm returns the managed copy, and later setters must go to that copy
                // because changes to newChatInfo would not be saved.
                chatInfo = realm.copyToRealm(newChatInfo);

                // Any status other than "running" lets chatSyncNeeded start a sync, so a freshly
                // created row triggers one on the first request.
                chatInfo.setSyncStatus("not run");
            }
            realm.commitTransaction();
        }
        finally {
            // If anything throws before the commit, the open transaction is rolled back here
            // before the Realm is closed.
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            realm.close();
        }
    }

    /**
     * The single ChatInfo row is looked up by id 1, and the result is null if it has not been
     * created yet. The object returned stays valid only while the caller's realm is open.
     */
    public static ChatInfo getChatInfo(Realm realm) {
        return realm.where(ChatInfo.class).equalTo("id", 1).findFirst();
    }

    /**
     * Retrieves a ChatMessage with the specified uniqueID, or null if not found
     */
    public static ChatMessage getMessageByID(long uniqueID, Realm realm) {
        return realm.where(ChatMessage.class).equalTo("uniqueID", uniqueID).findFirst();
    }

    /**
     * Returns true if a message exists with the given uniqueID
     */
    public static boolean messageExists(long uniqueID, Realm realm) {
        return realm.where(ChatMessage.class).equalTo("uniqueID", uniqueID).count() > 0;
    }

    /**
     * Returns the first row matching both the message and the attachment number, or null.
     * Duplicate rows are logged and not removed.
     */
    public static ChatAttachment getChatAttachment(long messageUniqueID, short attachmentNum, Realm realm, MWLogger logger) {
        RealmQuery<ChatAttachment> realmQuery = realm.where(ChatAttachment.class)
                .equalTo("messageUniqueID", messageUniqueID)
                .and()
                .equalTo("attachmentNum", attachmentNum);

        RealmResults<ChatAttachment> results;
        if (Util.isMainThread()) {
            results = realmQuery.findAllAsync(); // if main thread, must use async to return data
            results.load(); // blocks until the async query has loaded
        }
        else {
            results = realmQuery.findAll(); // if not main thread, must use sync to return data
        }

        if (results.size() == 0) {
            return null;
        }
        else {
            if (results.size() > 1) {
                logger.logWarning(TAG, "getChatAttachment(): Warning - Found multiple ChatAttachment rows for messageUniqueID=" + messageUniqueID + ", attachmentNum=" + attachmentNum + " - returning 1st of " + results.size());
            }
            return results.first();
        }
    }

    /**
     * Results are ordered by attachmentNum, ascending. They belong to the caller's realm, so they
     * stay readable until the caller closes it.
     */
    public static RealmResults<ChatAttachment> getChatAttachmentsForMessageUniqueID(long messageUniqueID, Realm realm) {
        RealmQuery<ChatAttachment> realmQuery = realm.where(ChatAttachment.class)
                .equalTo("messageUniqueID", messageUniqueID)
                .sort("attachmentNum");

        RealmResults<ChatAttachment> results;
        if (Util.isMainThread()) {
            results = realmQuery.findAllAsync(); // if main thread, must use async to return data
        }
        else {
            results = realmQuery.findAll(); // if not main thread, must use sync to return data
        }

        return results;
    }

    /**
     * Stamps ChatInfo with the time a sync was requested, then starts a sync unless one is already
     * recorded as running for the current session. Throws MEHRException, which is unchecked, when
     * the ChatInfo row does not exist.
     */
    public static void chatSyncNeeded() {
        if (!App.isChatEnabled()) {
            LogUtil.logInformation(MWLogSubType.Chat, TAG, "chatSyncNeeded(): ignoring because chat is not enabled");
            return;
        }

        LogUtil.logInformation(MWLogSubType.Chat, TAG, "chatSyncNeeded()");

        Realm realm = Realm.getDefaultInstance();
        try {
            ChatInfo chatInfo = ChatUtil.getChatInfo(realm);

            realm.beginTransaction();

            if (chatInfo == null) {
                throw new MEHRException("ChatInfo obj does not exist in realm db");
            }

            chatInfo.setSyncNeeded(new Date());

            realm.commitTransaction();

            // A token that differs from the current session counts as not running, as does a null
            // status or any status other than "running". Either case starts a new sync.
            if (chatInfo.getSyncSessionToken() == null || !chatInfo.getSyncSessionToken().equals(App.getSessionToken()) ||
                    chatInfo.getSyncStatus() == null || !chatInfo.getSyncStatus().equals("running")) {
                startChatSync(App.getSessionToken());
            }
            else {
                LogUtil.logInformation(MWLogSubType.Chat, TAG, "chatSyncNeeded(): already running");
            }
        }
        finally {
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            realm.close();
        }
    }

    /**
     * Token and "running" status are committed before the service is started. Every exception,
     * including the missing-row MEHRException, is caught and logged here rather than passed to the
     * caller.
     */
    public static void startChatSync(String sessionToken) {

        LogUtil.logInformation(MWLogSubType.Chat, TAG, "startChatSync()");

        Realm realm = Realm.getDefaultInstance();
        try {
            ChatInfo chatInfo = ChatUtil.getChatInfo(realm);

            realm.beginTransaction();

            if (chatInfo == null) {
                throw new MEHRException("ChatInfo object not found in realm db");
            }

            chatInfo.setSyncSessionToken(sessionToken);
            chatInfo.setSyncStatus("running");

            realm.commitTransaction();

            Intent intent = new Intent(App.AppContext, ChatSyncService.class);
            intent.setAction("com.ixdaren.mobileehr.chatsyncservice.intentAction.SYNC_CHAT_MESSAGES");
            // This is the same value as sessionToken, read back from the managed row.
            intent.putExtra("com.ixdaren.mobileehr.IntentExtra.SESSION_TOKEN", chatInfo.getSyncSessionToken());
            // startService returns null when the target service cannot be found.
            if (App.AppContext.startService(intent) == null) {
                throw new MEHRException("Error starting " + intent.getComponent() + " with action " +
                        intent.getAction());
            }
        }
        catch (IllegalStateException is) {
            // With Android 8+ (ie, API 26+), calling startService() may result in
            // an IllegalStateException; it is only logged as a warning
            LogUtil.logWarning(TAG, "startChatSync(): Warning - Unable to start ChatSyncService - " + is.getMessage());
            resetSyncStatus(realm);
        }
        catch (Exception ex) {
            LogUtil.logException(TAG, "startChatSync(): Error starting ChatSyncService - " + ex.getMessage(), ex);
            resetSyncStatus(realm);
        }
        finally {
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            realm.close();
        }
    }

    //endregion

    // Clears the "running" status so a later chatSyncNeeded call can start a sync again
    private static void resetSyncStatus(Realm realm) {
        try {
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            realm.beginTransaction();
            ChatInfo chatInfo = getChatInfo(realm);
            if (chatInfo != null) {
                chatInfo.setSyncStatus("not run");
            }
            realm.commitTransaction();
        }
        catch (Exception ex) {
            LogUtil.logException(TAG, "resetSyncStatus(): Error - " + ex.getMessage(), ex);
        }
    }

    //region ---- //// Utilities ////----

    public static boolean isReceivedMessage(ChatMessage message) {
        return !message.isFromClient();
    }

    public static boolean isReceivedUnreadMessage(ChatMessage message) {
        // Keep this in step with the unread query in initChatIcon, which uses the same two
        // conditions.
        return isReceivedMessage(message) && message.getDateReadByRecipient() == null;
    }

    public static boolean isSentMessage(ChatMessage message) {
        // This is the exact complement of isReceivedMessage.
        return !ChatUtil.isReceivedMessage(message);
    }

    // Used to determine the "undeliverable" status of sent messages
    public static boolean isUndeliveredMessage(ChatMessage chatMessage) {
        // Message is undelivered if it has not been received by the server AND
        //   (the messages dateSendFailed is not null OR
        //    the messages dateSendWasPressed is older than 5 minutes)
        return chatMessage.getDateReceivedByServer() == null && (
                chatMessage.getDateSendFailed() != null ||
                DateTimeUtil.timeDifference(chatMessage.getDateSendWasPressed(), new Date()) > 300000L
                );
    }

    public static String substringOfMessageIfInMMTEST(ChatMessageDTO dto) {
        return substringOfMessageIfInMMTEST(dto.MessageText);
    }
    public static String substringOfMessageIfInMMTEST(ChatMessage message) {
        return substringOfMessageIfInMMTEST(message.getMessageText());
    }
    // Always returns an empty string
    private static String substringOfMessageIfInMMTEST(String messageText) {
        return "";
    }

    /**
     * Example: "Hello world" with truncateAt 5 gives "Hello...", so the result can be 3 characters
     * longer than truncateAt. A null messageText or a negative truncateAt throws.
     */
    public static String substringOfMessage(String messageText, int truncateAt) {
        // Truncates text to the first truncateAt chars, appending "..." when it was cut
        if (messageText.length() > truncateAt) {
            messageText = messageText.substring(0, truncateAt) + "...";
        }
        return messageText;
    }

    public static ChatIconDrawable initChatIcon(Resources resources, Realm realm) {
        return initChatIcon(resources, realm, "");
    }

    public static ChatIconDrawable initChatIcon(Resources resources, Realm realm, String overlayText) {

        ChatIconDrawable chatIcon = new ChatIconDrawable(resources, overlayText);

        // An async query needs a Looper thread. The results fill in later, and the badge listener
        // picks up every change while realm stays open.
        RealmResults<ChatMessage> chatMessages = realm.where(ChatMessage.class)
                .equalTo("isFromClient", false) // received msgs only
                .isNull("dateReadByRecipient") // unread msgs only
                .findAllAsync();
        chatIcon.initBadgeChangeListener(chatMessages);

        return chatIcon;
    }

    //endregion

    //region ChatAttachment methods

    public static void startBackgroundChatAttachmentDownloader(MWLogger logger) {
        logger.logDebug(MWLogSubType.Chat, TAG, "startBackgroundChatAttachmentDownloader()");

        final OneTimeWorkRequest.Builder builder =
                new OneTimeWorkRequest.Builder(ChatAttachmentDownloader.class)
                        .addTag(App.getClientWorkRequestTag())
                        .setInputData(
                                new Data.Builder()
                                        .putString("SessionToken", App.getSessionToken())
                                        .build()
                        )
                        .keepResultsForAtLeast(1, TimeUnit.MILLISECONDS); // just need to keep it long enough to run it
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || Build.VERSION.SDK_INT > 30) {
            // Expedited except on Android 8-11 (ie, SDK versions 26-30)
            builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
        }

        OneTimeWorkRequest downloadChatAttachmentsTask = builder.build();

        // REPLACE cancels any pending or running downloader with this name. Only the newest
        // request runs, carrying the current session token.
        WorkManager.getInstance(App.AppContext)
                .enqueueUniqueWork("ChatAttachmentDownloader", ExistingWorkPolicy.REPLACE, downloadChatAttachmentsTask);
    }

    //endregion
}
