/*
 * Holds the client record's fields, with setters that mark the record changed only on a real
 * change, and JSON keyed by the Java field names. user is the "Users" group's id; userObj is set
 * by no method here and is not written out. clientType is stored as the enum and written as its
 * numeric id. updateFromJSONString overrides the base method so that it reports whether the photo
 * URL changed.
 */
package com.ixdaren.mobileehr.model;

import android.util.JsonReader;

import com.ixdaren.mobileehr.dto.TransactionEntry;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Date;
import java.util.Objects;

/**
 * The client record (App.CurrentClient). Its answers hang off userObj, the client's "Users" AnswerGroup.
 */
public class Clients extends ManagedObject
{
    /**
     * Primitive: a missing "active" key reads as false.
     */
    public boolean active;
    public Date lastUpdated;

    /** The id of the client's "Users" AnswerGroup, and that group once resolved. */
    public long user;
    public AnswerGroup userObj;

    private String firstName;
    private String lastName;
    private String clientPhoto;
    private String recordNumber;
    private MWClientType clientType;
    private Boolean isPregnant;
    private Date estimatedDueDate;
    private Date actualDeliveryDate;
    private Date transferDate;

    public Clients()
    {
    }

    public Clients(TransactionEntry entry)
    {
        readFrom(entry);
    }

    public Clients(JsonReader reader) throws IOException
    {
        readFrom(reader);
    }

    public Clients(JSONObject json) throws JSONException
    {
        readJSON(json);
    }

    /*
     * Accessors also reached by name (QuestionUtility.get/setObjectAtLocation, "Clients.<property>").
     */
    public String getFirstName() { return firstName; }
    public void setFirstName(String value) { firstName = changeTo(firstName, value); }

    public String getLastName() { return lastName; }
    public void setLastName(String value) { lastName = changeTo(lastName, value); }

    /** The URL of the client's photo. */
    public String getClientPhoto() { return clientPhoto; }
    public void setClientPhoto(String value) { clientPhoto = changeTo(clientPhoto, value); }

    public String getRecordNumber() { return recordNumber; }
    public void setRecordNumber(String value) { recordNumber = changeTo(recordNumber, value); }

    /** May be null when the record holds no type. */
    public MWClientType getClientType() { return clientType; }
    public void setClientType(MWClientType value) { clientType = changeTo(clientType, value); }

    /** A missing value counts as not pregnant. */
    public boolean getIsPregnant() { return isPregnant != null && isPregnant; }
    /**
     * getIsPregnant reports null and false the same way, but changeTo treats them as different, so
     * setting false over null marks the record changed.
     */
    public void setIsPregnant(Boolean value) { isPregnant = changeTo(isPregnant, value); }

    public Date getEstimatedDueDate() { return estimatedDueDate; }
    public void setEstimatedDueDate(Date value) { estimatedDueDate = changeTo(estimatedDueDate, value); }

    public Date getTransferDate() { return transferDate; }
    public void setTransferDate(Date value) { transferDate = changeTo(transferDate, value); }

    public Date getActualDeliveryDate() { return actualDeliveryDate; }
    public void setActualDeliveryDate(Date value) { actualDeliveryDate = changeTo(actualDeliveryDate, value); }

    /**
     * Applies a server update; returns true when the client photo changed.
     */
    @Override
    public boolean updateFromJSONString(String json) throws JSONException
    {
        // The old URL is taken before readJSON overwrites it.
        String oldPhoto = clientPhoto;
        // readJSON replaces every persisted field, so a key missing from json clears that field to
        // null, 0 or false rather than keeping it. It does not set changed.
        readJSON(new JSONObject(json));
        // Objects.equals handles nulls: null to "a.jpg" returns true, and null to null returns
        // false.
        return !Objects.equals(oldPhoto, clientPhoto);
    }

    @Override
    public JSONObject toJSONObject() throws JSONException
    {
        JSONObject json = new JSONObject();
        putCommon(json);
        json.put("lastUpdated", dateToJSON(lastUpdated));
        json.put("active", active);
        json.put("user", user);
        json.put("firstName", firstName);
        json.put("lastName", lastName);
        json.put("clientPhoto", clientPhoto);
        json.put("recordNumber", recordNumber);
        // MWClientTypePregnancy is written as 3; a null type leaves the key out.
        json.put("clientType", clientType != null ? clientType.getId() : null);
        json.put("isPregnant", isPregnant);
        json.put("estimatedDueDate", dateToJSON(estimatedDueDate));
        json.put("actualDeliveryDate", dateToJSON(actualDeliveryDate));
        json.put("transferDate", dateToJSON(transferDate));
        return json;
    }

    @Override
    protected void readJSON(JSONObject json) throws JSONException
    {
        readCommon(json);
        lastUpdated = date(json, "lastUpdated");
        active = json.optBoolean("active");
        // optLong gives 0 when the key is missing.
        user = json.optLong("user");
        firstName = str(json, "firstName");
        lastName = str(json, "lastName");
        clientPhoto = str(json, "clientPhoto");
        recordNumber = str(json, "recordNumber");
        // A missing key gives null and fromId(null) gives null; an unknown id such as 9 also gives
        // null, so writing the record back leaves the key out.
        clientType = MWClientType.fromId(integer(json, "clientType"));
        // bool keeps a missing value as null, separate from false.
        isPregnant = bool(json, "isPregnant");
        estimatedDueDate = date(json, "estimatedDueDate");
        actualDeliveryDate = date(json, "actualDeliveryDate");
        transferDate = date(json, "transferDate");
    }
}
