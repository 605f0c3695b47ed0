/*
 * Stores one chat-message attachment as a Realm row: private fields with plain getters and
 * setters, which Realm persists by field name. The row points at its message through chatMessage,
 * and ChatMessage reads the reverse side through its @LinkingObjects("chatMessage") results.
 * messageUniqueID and attachmentNum repeat the identity as plain values. With no @PrimaryKey,
 * Realm does not stop two rows from sharing that pair.
 */
package com.ixdaren.mobileehr.model.realm;

import java.util.Date;

import io.realm.RealmObject;

/**
 * One file attached to a chat message, identified by the message's uniqueID and its attachment
 * number. The file itself is kept under internalFilename; uploads and downloads are counted so a
 * file that keeps failing is given up after 5 attempts. isSynced is false until the server has
 * this row's latest values.
 */
public class ChatAttachment extends RealmObject {

    /**
     * Kept as a plain value next to the chatMessage link, so it can be queried or sent without
     * following the link.
     */
    private long messageUniqueID;
    private short attachmentNum;
    private String originalFilename;
    private String internalFilename;
    private String thumbnailFilename;
    private String title;
    private Date dateCreated;
    private Date dateFileUploadedToServer;
    private Date dateFileDownloadedToThisDevice;
    /**
     * The attempt counters are short, so they hold at most 32767. The setters store any value
     * given and do not enforce the limit of 5 themselves.
     */
    private short fileUploadAttempts;
    private short fileDownloadAttempts;
    private boolean isSynced;
    private ChatMessage chatMessage;

    public long getMessageUniqueID() { return messageUniqueID; }
    public void setMessageUniqueID(long messageUniqueID) { this.messageUniqueID = messageUniqueID; }

    public short getAttachmentNum() { return attachmentNum; }
    public void setAttachmentNum(short attachmentNum) { this.attachmentNum = attachmentNum; }

    public String getOriginalFilename() { return originalFilename; }
    public void setOriginalFilename(String originalFilename) { this.originalFilename = originalFilename; }

    public String getInternalFilename() { return internalFilename; }
    public void setInternalFilename(String internalFilename) { this.internalFilename = internalFilename; }

    public String getThumbnailFilename() { return thumbnailFilename; }
    public void setThumbnailFilename(String thumbnailFilename) { this.thumbnailFilename = thumbnailFilename; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public Date getDateCreated() { return dateCreated; }
    public void setDateCreated(Date dateCreated) { this.dateCreated = dateCreated; }

    public Date getDateFileUploadedToServer() { return dateFileUploadedToServer; }
    public void setDateFileUploadedToServer(Date dateFileUploadedToServer) { this.dateFileUploadedToServer = dateFileUploadedToServer; }

    public Date getDateFileDownloadedToThisDevice() { return dateFileDownloadedToThisDevice; }
    public void setDateFileDownloadedToThisDevice(Date dateFileDownloadedToThisDevice) { this.dateFileDownloadedToThisDevice = dateFileDownloadedToThisDevice; }

    public short getFileUploadAttempts() { return fileUploadAttempts; }
    public void setFileUploadAttempts(short fileUploadAttempts) { this.fileUploadAttempts = fileUploadAttempts; }

    public short getFileDownloadAttempts() { return fileDownloadAttempts; }
    public void setFileDownloadAttempts(short fileDownloadAttempts) { this.fileDownloadAttempts = fileDownloadAttempts; }

    /**
     * Realm queries can filter on isSynced by its field name, even though this class has no getter
     * for it.
     */
    public void setIsSynced(boolean isSynced) { this.isSynced = isSynced; }

    public ChatMessage getChatMessage() { return chatMessage; }
    public void setChatMessage(ChatMessage chatMessage) { this.chatMessage = chatMessage; }
}
