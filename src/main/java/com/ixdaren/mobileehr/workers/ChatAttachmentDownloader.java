/*
 * Downloads chat attachment files for one client as a WorkManager worker, taking work items from
 * an app-wide list that other code can also fill and that is guarded by a shared lock. doWork
 * reads the client ID from a work tag and the session token from the input data, then opens a
 * Realm instance. It refills the shared list from the database, at most 20 rows at a time,
 * whenever the list is empty. It then takes items off the front one by one, downloads each file
 * that is missing on disk, and records attempt counts and completion dates in Realm. Between steps
 * it stops when the OS has stopped it or the current client has changed, and after 300 seconds it
 * enqueues a fresh worker and ends; getForegroundInfo supplies a low-priority notification.
 */
package com.ixdaren.mobileehr.workers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.MWFileType;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.common.MWLogger;
import com.ixdaren.mobileehr.dto.ChatAttachmentDownloadItem;
import com.ixdaren.mobileehr.model.realm.ChatAttachment;
import com.ixdaren.mobileehr.utilities.ChatUtil;
import com.ixdaren.mobileehr.utilities.FileUtil;
import com.ixdaren.mobileehr.utilities.JavaUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.SoundUtil;
import com.ixdaren.mobileehr.utilities.URLHelper;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.Set;

public class ChatAttachmentDownloader extends Worker {
    public final static String UniqueNameForWorkRequests = "ChatAttachmentDownloader";
    private static final String TAG = LogUtil.makeTag(ChatAttachmentDownloader.class);

    private final MWLogger _logger;
    /**
     * Set from the work tag in doWork and compared with App.getClientUniqueID() by
     * shouldCancelChatAttachmentDownloader; it stays null until the tag is parsed.
     */
    private Long _clientUniqueID = null;
    /**
     * Opened in doWork on the worker thread and closed in its finally block; the list-filling
     * helper calls refresh on it, so that helper must only run after the instance is opened.
     */
    private Realm _realm = null;

    public ChatAttachmentDownloader(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        this._logger = new MWLogger(false);
    }

    @NonNull
    @Override
    public Result doWork() {

        try {
            // uptimeMillis does not advance during deep sleep, so the 300-second checks below
            // measure only time the device was awake.
            long startTime = SystemClock.uptimeMillis();

            _logger.logDebug(MWLogSubType.Chat, TAG, "doWork(): started");

            // fetch the client unique ID from the tags
            Set<String> tags = this.getTags();
            for (String tag : tags) {
                if (tag != null && tag.startsWith("ClientUniqueID")) {
                    // "ClientUniqueID" is 14 characters long, so substring(14) keeps what follows
                    // it, e.g. the tag "ClientUniqueID42" yields "42", which parses to 42.
                    String sClientUniqueID = tag.substring(14);
                    _clientUniqueID = JavaUtil.tryParseLong(sClientUniqueID);
                    // The first matching tag decides the result; if it does not parse, the work
                    // fails at once and no other tag is tried.
                    if (_clientUniqueID == null) {
                        _logger.logWarning(TAG, "doWork(): Warning - Unable to parse clientUniqueID from '" + sClientUniqueID + "' - operation stopped");
                        return Result.failure();
                    }
                    break;
                }
            }
            if (_clientUniqueID == null) {
                _logger.logWarning(TAG, "doWork(): Warning - Unable to obtain clientUniqueID from tags - operation stopped");
                return Result.failure();
            }

            // fetch the Session token from the input data
            String sessionToken = getInputData().getString("SessionToken");
            // The token is needed to build every download URL, so without it nothing can be
            // fetched.
            if (sessionToken == null) {
                _logger.logWarning(TAG, "doWork(): Warning - Unable to obtain sessionToken from inputData - operation stopped");
                return Result.failure();
            }

            // Check to see if this worker should self-terminate
            if (shouldCancelChatAttachmentDownloader()) {
                return Result.success();
            }

            // Get this thread's instance of the Realm database
            _realm = Realm.getDefaultInstance();

            // Keep downloading in a loop until no files are left to download
            int listCount = populateChatAttachmentDownloadListIfEmpty();
            if (listCount == 0) {
                _logger.logDebug(MWLogSubType.Chat, TAG, "doWork(): nothing to download");
                return Result.success(); // no files to download
            }

            // initial retry delay after a failed download
            int nextDelaySeconds = 1;

            ChatAttachmentDownloadItem item = null;
            // Outer loop: drain the list, then refill it; the loop ends once a refill finds no
            // matching rows.
            while (listCount > 0) {
                // Check to see if this worker should self-terminate
                if (shouldCancelChatAttachmentDownloader()) {
                    return Result.success();
                }

                _logger.logDebug(MWLogSubType.Chat, TAG, "doWork()Downloading the next " + listCount + " ChatAttachment files..");

                // extract and process the next item
                item = extractNextChatAttachmentToDownload();
                while (item != null) {
                    try {
                        ChatAttachment chatAttachment = ChatUtil.getChatAttachment(item.MessageUniqueID, item.AttachmentNum, _realm, _logger);
                        // A missing row drops the item; it is not put back on the list.
                        if (chatAttachment == null) {
                            _logger.logError(TAG, "doWork(): Error - ChatAttachment row not found for MessageUniqueID=" + item.MessageUniqueID +
                                    ", AttachmentNum=" + item.AttachmentNum + " - item skipped");

                            // process next message
                            item = extractNextChatAttachmentToDownload();
                        } else {
                            String filename = chatAttachment.getInternalFilename();
                            File file = FileUtil.getFileByFilename(filename);

                            // Only files absent on disk are downloaded; existing files are handled
                            // in the else branch below.
                            if(!file.exists()) {
                                // update the attempt counter
                                _realm.beginTransaction();
                                // The attempt is committed before the download starts, so even a
                                // run that dies mid-download counts it; once the count reaches 5
                                // the refill query no longer selects the row.
                                chatAttachment.setFileDownloadAttempts((short) (chatAttachment.getFileDownloadAttempts() + 1));
                                _realm.commitTransaction();

                                // generate the URL used to retrieve this ChatAttachment
                                String url = String.format("%s/GetChatAttachment.ashx?file=%s&SessionToken=%s", URLHelper.getBaseURL(), filename, sessionToken);

                                // download the ChatAttachment file image
                                _logger.logDebug(MWLogSubType.Chat, TAG, "doWork(): Downloading ChatAttachment file " + filename + " via POST request via URL: "
                                        + url.replace("SessionToken=" + sessionToken, "SessionToken=***"));
                                // The returned flag alone decides between the success and the
                                // backoff branch.
                                boolean success = FileUtil.getFileFromURLWithRetries(url, filename, MWFileType.IMAGE, sessionToken);

                                if (success) {
                                    _logger.logDebug(MWLogSubType.Chat, TAG, "doWork(): ChatAttachment data size: " + file.length() + " bytes.");

                                    // reduce the retry delay
                                    if(nextDelaySeconds > 1) {
                                        nextDelaySeconds--;
                                    }

                                    // mark item as completed
                                    _realm.beginTransaction();
                                    // A non-null download date drops the row from the refill
                                    // query, which requires this field to be null.
                                    chatAttachment.setDateFileDownloadedToThisDevice(new Date());
                                    _realm.commitTransaction();

                                    // Check to see if this worker should self-terminate
                                    if (shouldCancelChatAttachmentDownloader()) {
                                        return Result.success();
                                    }

                                    // Check if we are near the 5 minute mark
                                    float executionTimeSeconds = (SystemClock.uptimeMillis() - startTime) / 1000.0f;
                                    // Past 300 seconds a replacement worker is enqueued; items
                                    // still in the shared list stay there, and the new worker
                                    // drains them before it queries Realm again.
                                    if (executionTimeSeconds > 300.0f) {
                                        _logger.logDebug(MWLogSubType.Chat, TAG, "doWork(): Past 5 minute mark.  Stopping this worker and enqueueing a new one.");
                                        ChatUtil.startBackgroundChatAttachmentDownloader(_logger);
                                        return Result.success();
                                    }

                                    // process next message
                                    item = extractNextChatAttachmentToDownload();
                                } else {
                                    _logger.logInfo(TAG, "doWork(): Failed to download ChatAttachment file " + filename + ".");

                                    // wait before continuing, with a longer delay after each failure
                                    Log.d(TAG, "doWork(): thread sleeping for " + nextDelaySeconds + " second(s)...");
                                    // The sleep is cut into one-second slices so a stop or a
                                    // client change ends the wait early; this break only leaves
                                    // the sleep loop.
                                    for (int i = 0; i < nextDelaySeconds; i++) {
                                        Thread.sleep(1000);
                                        if (shouldCancelChatAttachmentDownloader()) {
                                            break;
                                        }
                                    }
                                    Log.d(TAG, "doWork(): thread woke up");
                                    // increase sleep delay up to 60 seconds
                                    if (nextDelaySeconds < 60) {
                                        // Starting from 1, six straight failures give waits of 1,
                                        // 2, 4, 8, 16 and 32 seconds; the delay then becomes 64
                                        // and stops growing because 64 is not below 60.
                                        nextDelaySeconds = nextDelaySeconds * 2;
                                    }

                                    // Check to see if this worker should self-terminate
                                    if (shouldCancelChatAttachmentDownloader()) {
                                        // Leaves the item loop; the check after it then returns
                                        // success. The failed item has already been taken off the
                                        // list, so it comes back only through a later refill from
                                        // Realm.
                                        break;
                                    }

                                    // Check if we are near the 5 minute mark
                                    long totalExecutionMillis = SystemClock.uptimeMillis() - startTime;
                                    float executionTimeSeconds = totalExecutionMillis / 1000.0f;
                                    if (executionTimeSeconds > 300.0f) {
                                        _logger.logDebug(MWLogSubType.Chat, TAG, "doWork(): Past 5 minute mark.  Stopping this worker and enqueueing a new one.");
                                        ChatUtil.startBackgroundChatAttachmentDownloader(_logger);
                                        return Result.success();
                                    }

                                    // process next message
                                    item = extractNextChatAttachmentToDownload();
                                }
                            } else {
                                _logger.logDebug(MWLogSubType.Chat, TAG, "doWork(): ChatAttachment file " + filename + " is already downloaded - skipped");

                                // The file is on disk but the row was never marked, so the date is
                                // set now to keep the refill query from picking it again.
                                if (chatAttachment.getDateFileDownloadedToThisDevice() == null) {
                                    _realm.beginTransaction();
                                    chatAttachment.setDateFileDownloadedToThisDevice(new Date());
                                    _realm.commitTransaction();
                                } else {
                                    _logger.logWarning(TAG, "doWork(): Warning - ChatAttachment file already exists and DateFileDownloadedToThisDevice " +
                                            "already populated, so how did item get into list? - filename=" + filename);
                                }

                                // process next message
                                item = extractNextChatAttachmentToDownload();
                            }
                        }
                    } finally {
                        // If a setter or commit throws, any open write transaction is cancelled so
                        // the Realm is not left mid-write before the next item or the close.
                        if (_realm.isInTransaction()) {
                            _realm.cancelTransaction();
                        }
                    }
                }

                // check if we should continue
                if (!shouldCancelChatAttachmentDownloader()) {
                    // Refilling only when no cancel is due avoids a Realm query a stopped worker
                    // would never use.
                    listCount = populateChatAttachmentDownloadListIfEmpty();
                } else {
                    return Result.success();
                }
            }

            // all done
            return Result.success();
        } catch (Exception ex) {
            // Any exception fails the whole run; items already taken from the list are gone from
            // it, but their Realm rows still decide whether a later refill picks them up.
            _logger.logException(TAG, "doWork(): Error - " + ex.getMessage(), ex);
            return Result.failure();
        } finally {
            // clean up before ending this thread
            if (_realm != null && !_realm.isClosed()) {
                _realm.close();
            }
        }
    }

    /**
     * Returns true when WorkManager has stopped this worker or when the app has a client ID that
     * differs from the one in the tag; a null client ID in the app never causes a stop.
     */
    private boolean shouldCancelChatAttachmentDownloader() {
        if (this.isStopped()) {
            // stop this as instructed to do so by the OS
            return true;
        }

        // Check if this background worker should stop because the current client differs from the one it was started for
        if (App.getClientUniqueID() != null && !App.getClientUniqueID().equals(_clientUniqueID)) {
            // stop this as it was started for a different client
            return true;
        }

        return false;
    }

    /**
     * Fills the shared list from Realm only when it is empty and returns its size afterwards,
     * which is 0 when no row matches.
     */
    private int populateChatAttachmentDownloadListIfEmpty() {
        _logger.logDebug(MWLogSubType.Chat, TAG, "populateChatAttachmentDownloadListIfEmpty(): started");

        // Only populate this list if it is currently empty
        synchronized (App.ListOfChatAttachmentsToDownload_Lock) {
            if (App.ListOfChatAttachmentsToDownload.size() > 0) {
                _logger.logDebug(MWLogSubType.Chat, TAG, "populateChatAttachmentDownloadListIfEmpty(): List already has " +
                        App.ListOfChatAttachmentsToDownload.size() + " items - no action taken");

                return App.ListOfChatAttachmentsToDownload.size();
            }

            // refresh the realm database
            _realm.refresh();

            // retrieve any un-downloaded ChatAttachment files
            RealmResults<ChatAttachment> results = _realm.where(ChatAttachment.class)
                    .isNotNull("dateFileUploadedToServer")
                    .and()
                    .isNull("dateFileDownloadedToThisDevice")
                    .and()
                    .lessThan("fileDownloadAttempts", (short)5)
                    .sort("dateCreated", Sort.DESCENDING)
                    .findAll();


            // copy the results to a local list in the format we need
            for (ChatAttachment row: results) {
                // The query already excludes such rows; this re-check skips any row whose date is
                // set anyway and logs it.
                if (row.getDateFileDownloadedToThisDevice() != null) {
                    // this should not happen
                    String dateCompletedStr = DateFormat.getDateTimeInstance().format(row.getDateFileDownloadedToThisDevice());
                    _logger.logWarning(TAG, "populateChatAttachmentDownloadListIfEmpty(): Warning - Realm out of sync - " +
                            "DateFileDownloadedToThisDevice=" + dateCompletedStr + " instead of null - InternalFilename=" + row.getInternalFilename());

                    // skip this item
                    continue;
                }

                ChatAttachmentDownloadItem item = new ChatAttachmentDownloadItem();
                item.MessageUniqueID = row.getMessageUniqueID();
                item.AttachmentNum = row.getAttachmentNum();
                // Priority and SortDate are filled in, but the list is consumed from its front, so
                // they do not affect order here.
                item.Priority = 500;
                item.SortDate = row.getDateCreated();
                App.ListOfChatAttachmentsToDownload.add(item);

                // do not fetch all files in a single run
                if (App.ListOfChatAttachmentsToDownload.size() >= 20) {
                    break;
                }
            }

            if (App.ListOfChatAttachmentsToDownload.size() == 0) {
                _logger.logDebug(MWLogSubType.Chat, TAG, "populateChatAttachmentDownloadListIfEmpty(): No ChatAttachment files " +
                        "need to be downloaded - list remains empty");
            } else {
                _logger.logDebug(MWLogSubType.Chat, TAG, "populateChatAttachmentDownloadListIfEmpty(): Added " +
                        App.ListOfChatAttachmentsToDownload.size() + " items to list.");
            }

            return App.ListOfChatAttachmentsToDownload.size();
        }
    }

    /**
     * Removes and returns the front item under the shared lock, so each item goes to one caller;
     * null ends the item loop in doWork.
     */
    private ChatAttachmentDownloadItem extractNextChatAttachmentToDownload() {
        synchronized (App.ListOfChatAttachmentsToDownload_Lock) {
            if (App.ListOfChatAttachmentsToDownload.size() > 0) {
                ChatAttachmentDownloadItem item = App.ListOfChatAttachmentsToDownload.get(0);
                App.ListOfChatAttachmentsToDownload.remove(0);
                return item;
            } else {
                // no more items in the list
                return null;
            }
        }
    }

    @NonNull
    @Override
    public ForegroundInfo getForegroundInfo() {
        // build the notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(App.AppContext, "MobileEHR");
        builder.setContentTitle(App.AppContext.getString(R.string.Checking_for_chat_attachments_to_download));
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setAutoCancel(true);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);

        // Notification channels exist only from API 26 (O), so channel setup is limited to those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // fetch the instance of the NotificationManager service
            NotificationManager notificationManager = (NotificationManager) App.AppContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                LogUtil.logError(TAG, "getForegroundInfo(): Error getting NotificationManager instance from system - " + "unable to prepare notification for generating ForegroundInfo.");
                // Without a NotificationManager the default ForegroundInfo from the Worker base
                // class is returned.
                return super.getForegroundInfo();
            }

            // check if the notification channel has been configured yet
            NotificationChannel channel = notificationManager.getNotificationChannel(App.ChatNoticeChannelID);
            if (channel == null) {
                // Configures the chat channel before its ID is set on the builder.
                SoundUtil.configureChatNotificationChannel();
            }

            // finish configuring the notification
            builder.setChannelId(App.ChatNoticeChannelID);
            builder.setCategory(Notification.CATEGORY_PROGRESS);
        }

        // building the notification to trigger on
        Notification notification = builder.build();

        // Notification ID 1 pairs the foreground notification with this worker.
        return new ForegroundInfo(1, notification);
    }
}
