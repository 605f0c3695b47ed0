/*
 * Moves one chat message between a stored ChatMessage, incoming JSON and outgoing JSON. Only
 * UniqueID is required when reading. A missing ClientUniqueID, IsFromClient, Flags or Urgency
 * reads as 0 or false, and a missing string, date or SenderID reads as null. With no empty
 * constructor, each instance starts from a message or from JSON.
 */
package com.ixdaren.mobileehr.dto;

import com.ixdaren.mobileehr.model.ManagedObject;
import com.ixdaren.mobileehr.model.realm.ChatMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * A chat message as SyncChatMessages sends and receives it. The JSON keys are the field names.
 */
public class ChatMessageDTO
{
    public long UniqueID;
    public long ClientUniqueID;
    public String MessageText;
    public boolean IsFromClient;
    public Date DateSendWasPressed;
    public Date DateReceivedByServer;
    public Date DateReadByRecipient;
    /**
     * A bit set whose bits are the MWMessageFlags ids: for example, 3 has both ChangeSwitch and
     * WasCreatedInChatTrackerVersion set.
     */
    public int Flags;
    /**
     * Boxed so that "no sender" stays null rather than 0.
     */
    public Long SenderID;
    public String SenderName;
    public int Urgency;

    public ChatMessageDTO(ChatMessage message)
    {
        UniqueID = message.getUniqueID();
        ClientUniqueID = message.getClientUniqueID();
        MessageText = message.getMessageText();
        IsFromClient = message.isFromClient();
        DateSendWasPressed = message.getDateSendWasPressed();
        DateReceivedByServer = message.getDateReceivedByServer();
        DateReadByRecipient = message.getDateReadByRecipient();
        Flags = message.getFlags();
        SenderID = message.getSenderID();
        SenderName = message.getSenderName();
        Urgency = message.getUrgency();
    }

    public ChatMessageDTO(JSONObject json) throws JSONException
    {
        UniqueID = json.getLong("UniqueID");
        // optLong gives 0 for a missing key, so an absent value and 0 cannot be told apart.
        ClientUniqueID = json.optLong("ClientUniqueID");
        MessageText = ManagedObject.str(json, "MessageText");
        IsFromClient = json.optBoolean("IsFromClient");
        DateSendWasPressed = ManagedObject.date(json, "DateSendWasPressed");
        DateReceivedByServer = ManagedObject.date(json, "DateReceivedByServer");
        DateReadByRecipient = ManagedObject.date(json, "DateReadByRecipient");
        Flags = json.optInt("Flags");
        // lng gives null for a missing or null key, so SenderID keeps its absence.
        SenderID = ManagedObject.lng(json, "SenderID");
        SenderName = ManagedObject.str(json, "SenderName");
        Urgency = json.optInt("Urgency");
    }

    public JSONObject toJSONObject() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("UniqueID", UniqueID);
        json.put("ClientUniqueID", ClientUniqueID);
        json.put("MessageText", MessageText);
        json.put("IsFromClient", IsFromClient);
        // A date of 1000 ms is written as "/Date(1000)/"; a null date leaves the key out.
        json.put("DateSendWasPressed", ManagedObject.dateToJSON(DateSendWasPressed));
        json.put("DateReceivedByServer", ManagedObject.dateToJSON(DateReceivedByServer));
        json.put("DateReadByRecipient", ManagedObject.dateToJSON(DateReadByRecipient));
        json.put("Flags", Flags);
        // A null SenderID removes the key, and reading it back gives null again.
        json.put("SenderID", SenderID);
        json.put("SenderName", SenderName);
        json.put("Urgency", Urgency);
        return json;
    }
}
