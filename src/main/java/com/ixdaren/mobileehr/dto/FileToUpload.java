package com.ixdaren.mobileehr.dto;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A local file (photo or PDF) waiting to be uploaded for a model object: className is the object's class
 * simple name ("Answer" or "Clients").
 */
public class FileToUpload
{
    public String filename;
    public String className;
    public long uniqueID;

    public FileToUpload(String filename, String className, long uniqueID)
    {
        this.filename = filename;
        this.className = className;
        this.uniqueID = uniqueID;
    }

    public FileToUpload(FileToUpload source)
    {
        this(source.filename, source.className, source.uniqueID);
    }

    public FileToUpload(JSONObject json) throws JSONException
    {
        this(json.getString("filename"), json.getString("className"), json.getLong("uniqueID"));
    }

    public JSONObject toJSONObject() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("filename", filename);
        json.put("className", className);
        json.put("uniqueID", uniqueID);
        return json;
    }
}
