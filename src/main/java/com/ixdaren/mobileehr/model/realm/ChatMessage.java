/*
 * Stores one chat message as a Realm row keyed by uniqueID, with its sender, text, urgency and the
 * dates that track delivery and reading. Urgency is kept as a plain int taken from
 * UrgencyEnum.getValue and defaults to NORMAL's 0. Attachments are not stored on the message: each
 * ChatAttachment points here through its chatMessage field, and Realm fills chatAttachments with
 * those rows as a backlink.
 */
package com.ixdaren.mobileehr.model.realm;

import java.util.Date;

import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;

/**
 * One chat message, sent from this device or received from the practice. The uniqueID is made by
 * the device that wrote the message. The dates mark its progress: send pressed, received by the
 * server (null while unsynced), send failed, read by its recipient, and the server's receipt of
 * that read date.
 */
public class ChatMessage extends RealmObject {

    /**
     * Realm stores the int from getValue, not the enum, so 0 and 1 are what persist. Changing
     * those numbers would reinterpret rows already stored.
     */
    public enum UrgencyEnum {
        NORMAL(0),
        URGENT(1);

        private final int _value;

        UrgencyEnum(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }
    }

    /**
     * As the primary key, no two rows can share a uniqueID. Inserting a duplicate fails with
     * copyToRealm and overwrites the existing row with copyToRealmOrUpdate.
     */
    @PrimaryKey
    private long uniqueID;
    private long clientUniqueID;
    private String messageText;
    private boolean isFromClient;
    /**
     * setUrgency accepts any int, so a stored value may match no UrgencyEnum constant, and code
     * mapping it back must allow for that.
     */
    private int urgency = UrgencyEnum.NORMAL.getValue();
    private Date dateSendWasPressed;
    private Date dateReceivedByServer;
    private Date dateReceivedByThisDevice;
    private Date dateSendFailed;
    private Date dateReadByRecipient;
    private Date dateServerReceivedReadReceipt;
    private String sessionToken;
    private int flags;
    /**
     * Boxed, unlike the other ids, so it can be null, and unboxing it into a long then throws
     * NullPointerException.
     */
    private Long senderID;
    private String senderName;

    /** The attachments whose chatMessage link points at this message (null on a detached copy). */
    @LinkingObjects("chatMessage")
    private final RealmResults<ChatAttachment> chatAttachments = null;

    public long getUniqueID() { return uniqueID; }
    public void setUniqueID(long uniqueID) { this.uniqueID = uniqueID; }

    public long getClientUniqueID() { return clientUniqueID; }
    public void setClientUniqueID(long clientUniqueID) { this.clientUniqueID = clientUniqueID; }

    public String getMessageText() { return messageText; }
    public void setMessageText(String messageText) { this.messageText = messageText; }

    public boolean isFromClient() { return isFromClient; }
    public void setFromClient(boolean fromClient) { isFromClient = fromClient; }

    public int getUrgency() { return urgency; }
    public void setUrgency(int urgency) { this.urgency = urgency; }

    public Date getDateSendWasPressed() { return dateSendWasPressed; }
    public void setDateSendWasPressed(Date dateSendWasPressed) { this.dateSendWasPressed = dateSendWasPressed; }

    public Date getDateReceivedByServer() { return dateReceivedByServer; }
    public void setDateReceivedByServer(Date dateReceivedByServer) { this.dateReceivedByServer = dateReceivedByServer; }

    public Date getDateReceivedByThisDevice() { return dateReceivedByThisDevice; }
    public void setDateReceivedByThisDevice(Date dateReceivedByThisDevice) { this.dateReceivedByThisDevice = dateReceivedByThisDevice; }

    public Date getDateSendFailed() { return dateSendFailed; }
    public void setDateSendFailed(Date dateSendFailed) { this.dateSendFailed = dateSendFailed; }

    public Date getDateReadByRecipient() { return dateReadByRecipient; }
    public void setDateReadByRecipient(Date dateReadByRecipient) { this.dateReadByRecipient = dateReadByRecipient; }

    public Date getDateServerReceivedReadReceipt() { return dateServerReceivedReadReceipt; }
    public void setDateServerReceivedReadReceipt(Date dateServerReceivedReadReceipt) { this.dateServerReceivedReadReceipt = dateServerReceivedReadReceipt; }

    public String getSessionToken() { return sessionToken; }
    public void setSessionToken(String sessionToken) { this.sessionToken = sessionToken; }

    public int getFlags() { return flags; }
    public void setFlags(int flags) { this.flags = flags; }

    public Long getSenderID() { return senderID; }
    public void setSenderID(Long senderID) { this.senderID = senderID; }

    public String getSenderName() { return senderName; }
    public void setSenderName(String senderName) { this.senderName = senderName; }

    /**
     * There is no setter. To add an attachment, set that ChatAttachment's chatMessage to this
     * message; on a managed message these results then update to include it.
     */
    public RealmResults<ChatAttachment> getChatAttachments() { return chatAttachments; }
}
