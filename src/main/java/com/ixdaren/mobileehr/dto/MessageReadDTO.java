/*
 * Pairs a message id with its read time, built from a stored ChatMessage or from incoming JSON and
 * written back with the same two keys. A null read time leaves its key out and reads back as null.
 */
package com.ixdaren.mobileehr.dto;

import com.ixdaren.mobileehr.model.ManagedObject;
import com.ixdaren.mobileehr.model.realm.ChatMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * A read receipt: when the recipient read a chat message. The JSON keys are the field names.
 */
public class MessageReadDTO
{
    public long UniqueID;
    public Date DateReadByRecipient;

    public MessageReadDTO(ChatMessage message)
    {
        UniqueID = message.getUniqueID();
        DateReadByRecipient = message.getDateReadByRecipient();
    }

    public MessageReadDTO(JSONObject json) throws JSONException
    {
        // getLong throws JSONException when UniqueID is missing.
        UniqueID = json.getLong("UniqueID");
        DateReadByRecipient = ManagedObject.date(json, "DateReadByRecipient");
    }

    public JSONObject toJSONObject() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("UniqueID", UniqueID);
        json.put("DateReadByRecipient", ManagedObject.dateToJSON(DateReadByRecipient));
        return json;
    }
}
