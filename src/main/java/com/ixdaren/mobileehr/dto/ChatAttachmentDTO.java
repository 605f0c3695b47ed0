/*
 * Moves one chat attachment between a stored ChatAttachment, incoming JSON and outgoing JSON. When
 * reading JSON, only MessageUniqueID and AttachmentNum are required; the other keys may be missing
 * or null. toJSONObject writes the same keys, with dates in the "/Date(ms)/" form of
 * ManagedObject.dateToJSON, so its output reads back through the JSON constructor with the same
 * values.
 */
package com.ixdaren.mobileehr.dto;

import com.ixdaren.mobileehr.model.ManagedObject;
import com.ixdaren.mobileehr.model.realm.ChatAttachment;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * A chat attachment as SyncChatMessages sends and receives it, and a draft attachment before sending.
 * The JSON keys are the field names.
 */
public class ChatAttachmentDTO
{
    public long MessageUniqueID;
    public short AttachmentNum;
    public String OriginalFilename;
    public String InternalFilename;
    public String ThumbnailFilename;
    public String Title;
    public Date DateCreated;
    /** Null while the file is not on the server. */
    public Date DateFileUploadedToServer;
    public short FileUploadAttempts;

    /**
     * Every field starts at 0 or null; the caller fills the fields in.
     */
    public ChatAttachmentDTO()
    {
    }

    public ChatAttachmentDTO(ChatAttachment attachment)
    {
        MessageUniqueID = attachment.getMessageUniqueID();
        AttachmentNum = attachment.getAttachmentNum();
        OriginalFilename = attachment.getOriginalFilename();
        InternalFilename = attachment.getInternalFilename();
        ThumbnailFilename = attachment.getThumbnailFilename();
        Title = attachment.getTitle();
        DateCreated = attachment.getDateCreated();
        DateFileUploadedToServer = attachment.getDateFileUploadedToServer();
        FileUploadAttempts = attachment.getFileUploadAttempts();
    }

    public ChatAttachmentDTO(JSONObject json) throws JSONException
    {
        MessageUniqueID = json.getLong("MessageUniqueID");
        // getInt throws when the key is missing, and the short cast wraps values out of range:
        // 40000 becomes -25536.
        AttachmentNum = (short) json.getInt("AttachmentNum");
        // str gives null for a missing key or a JSON null, and getString otherwise.
        OriginalFilename = ManagedObject.str(json, "OriginalFilename");
        InternalFilename = ManagedObject.str(json, "InternalFilename");
        ThumbnailFilename = ManagedObject.str(json, "ThumbnailFilename");
        Title = ManagedObject.str(json, "Title");
        // date gives null for an absent, null or empty value, but malformed text throws
        // MEHRException instead of JSONException.
        DateCreated = ManagedObject.date(json, "DateCreated");
        DateFileUploadedToServer = ManagedObject.date(json, "DateFileUploadedToServer");
        // optInt gives 0 when the key is absent, so a missing count reads as no attempts.
        FileUploadAttempts = (short) json.optInt("FileUploadAttempts");
    }

    public JSONObject toJSONObject() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("MessageUniqueID", MessageUniqueID);
        json.put("AttachmentNum", AttachmentNum);
        json.put("OriginalFilename", OriginalFilename);
        json.put("InternalFilename", InternalFilename);
        json.put("ThumbnailFilename", ThumbnailFilename);
        json.put("Title", Title);
        json.put("DateCreated", ManagedObject.dateToJSON(DateCreated));
        // A null date makes put remove the key, so the key is left out and reads back as null.
        json.put("DateFileUploadedToServer", ManagedObject.dateToJSON(DateFileUploadedToServer));
        json.put("FileUploadAttempts", FileUploadAttempts);
        return json;
    }
}
