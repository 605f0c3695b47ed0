package com.ixdaren.mobileehr.dto;

import com.ixdaren.mobileehr.model.ManagedObject;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * One sync transaction: an insert, update, delete or refresh of a model object (objectName "1" Answer,
 * "2" AnswerGroup, "3" Clients, "7" QuestionGroup, "8" Question) or a "LogMessage" log upload. data holds
 * the object's JSON text (or the log text).
 * <p>
 * Natural order: by object type, question groups first, then questions, answer groups, answers, clients
 * and anything else; entries of one type keep their order when sorted.
 */
public class TransactionEntry implements Comparable<TransactionEntry>
{
    private static final String TYPE_ORDER = "78213";

    public long uniqueID;
    public String objectName;
    public int actionType;
    public Date createdDate;
    public long byID;
    public Long clientID;
    public String details;
    public String data;

    public TransactionEntry()
    {
    }

    public TransactionEntry(TransactionEntry source)
    {
        uniqueID = source.uniqueID;
        objectName = source.objectName;
        actionType = source.actionType;
        createdDate = source.createdDate != null ? new Date(source.createdDate.getTime()) : null;
        byID = source.byID;
        clientID = source.clientID;
        details = source.details;
        data = source.data;
    }

    /**
     * Reads the form toJSONObject writes. data may also be given as a JSON object.
     */
    public TransactionEntry(JSONObject json) throws JSONException
    {
        uniqueID = json.getLong("uniqueID");
        objectName = json.getString("objectName");
        actionType = json.getInt("actionType");
        createdDate = ManagedObject.date(json, "createdDate");
        byID = json.optLong("byID");
        clientID = ManagedObject.lng(json, "clientID");
        details = ManagedObject.str(json, "details");
        data = json.isNull("data") ? null : json.get("data").toString();
    }

    public JSONObject toJSONObject() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("uniqueID", uniqueID);
        json.put("objectName", objectName);
        json.put("actionType", actionType);
        json.put("createdDate", ManagedObject.dateToJSON(createdDate));
        json.put("byID", byID);
        json.put("clientID", clientID);
        json.put("details", details);
        json.put("data", data);
        return json;
    }

    @Override
    public int compareTo(TransactionEntry other)
    {
        return Integer.compare(typeRank(), other.typeRank());
    }

    private int typeRank()
    {
        int rank = objectName != null && objectName.length() == 1 ? TYPE_ORDER.indexOf(objectName) : -1;
        return rank >= 0 ? rank : TYPE_ORDER.length();
    }
}
