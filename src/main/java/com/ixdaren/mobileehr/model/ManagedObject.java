package com.ixdaren.mobileehr.model;

import android.text.TextUtils;
import android.util.JsonReader;

import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.dto.TransactionEntry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Date;
import java.util.Objects;

/**
 * Base of the data model objects (Answer, AnswerGroup, Clients, Question, QuestionGroup).
 * <p>
 * Change flags: added, changed and deleted are turned into insert, update and delete transactions by
 * DataLayerHelper.saveContext and then cleared. Value setters set changed only when the value really
 * differs; reading JSON never sets a flag.
 * <p>
 * JSON: one flat object per model object, keyed by the Java field names, used in the saved data files
 * and as TransactionEntry.data. Null values are left out; dates are "/Date(ms)/" strings.
 */
public abstract class ManagedObject implements Cloneable
{
    public long uniqueID;
    public Date createdDate;

    public boolean added;
    public boolean changed;
    public boolean deleted;

    /**
     * Writes the persisted fields (never the resolved links or child lists).
     */
    public abstract JSONObject toJSONObject() throws JSONException;

    /**
     * Sets every persisted field from json, which holds the whole object: an absent or null key gives
     * null (0 / false for primitives). uniqueID and createdDate are only replaced when present.
     */
    protected abstract void readJSON(JSONObject json) throws JSONException;

    public String toJSONForDataProperty() throws JSONException
    {
        return toJSONObject().toString();
    }

    /**
     * Replaces the persisted fields with a transaction's data (the whole object's JSON); links and child
     * lists stay. It does not mark the object changed. Only Clients gives a meaning to the result (its
     * photo changed); the others return false.
     */
    public boolean updateFromJSONString(String json) throws JSONException
    {
        readJSON(new JSONObject(json));
        return false;
    }

    /**
     * Returns a copy of source: value fields and flags copied, links to other objects kept, and each
     * child list copied into a new list, so changing the copy does not change source.
     */
    public ManagedObject createDeepCopy(ManagedObject source)
    {
        try {
            ManagedObject copy = (ManagedObject) source.clone();
            copy.copyLists();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new MEHRException("createDeepCopy(): " + e.getMessage(), e);
        }
    }

    /**
     * Replaces each child list of a fresh clone with a copy.
     */
    protected void copyLists()
    {
    }

    /**
     * Marks the object changed when the new value differs from the old one, and returns the new one.
     */
    protected <T> T changeTo(T oldValue, T newValue)
    {
        if (!Objects.equals(oldValue, newValue))
            changed = true;

        return newValue;
    }

    protected void putCommon(JSONObject json) throws JSONException
    {
        json.put("uniqueID", uniqueID);
        json.put("createdDate", dateToJSON(createdDate));
    }

    protected void readCommon(JSONObject json) throws JSONException
    {
        if (json.has("uniqueID")) uniqueID = json.getLong("uniqueID");
        if (json.has("createdDate")) createdDate = dateFromJSON(json.opt("createdDate"));
    }

    protected void readFrom(JSONObject json)
    {
        try {
            readJSON(json);
        } catch (JSONException e) {
            throw new MEHRException("Invalid " + getClass().getSimpleName() + " JSON - " + e.getMessage(), e);
        }
    }

    /**
     * Reads one JSON object from the reader (beginObject to endObject).
     */
    protected void readFrom(JsonReader reader) throws IOException
    {
        try {
            readJSON(readJSONObject(reader));
        } catch (JSONException e) {
            throw new IOException("Invalid " + getClass().getSimpleName() + " JSON - " + e.getMessage(), e);
        }
    }

    /**
     * Reads the object in entry.data. uniqueID and createdDate come from the entry when data lacks them.
     */
    protected void readFrom(TransactionEntry entry)
    {
        uniqueID = entry.uniqueID;
        createdDate = entry.createdDate;
        if (!TextUtils.isEmpty(entry.data)) {
            try {
                readFrom(new JSONObject(entry.data));
            } catch (JSONException e) {
                throw new MEHRException("Invalid data in transaction " + entry.uniqueID + " - " + e.getMessage(), e);
            }
        }
    }

    // ** JSON helpers, also used by the dto classes **

    /**
     * "/Date(ms)/" for a date, null for null.
     */
    public static String dateToJSON(Date date)
    {
        return date == null ? null : "/Date(" + date.getTime() + ")/";
    }

    /**
     * Reads "/Date(ms)/", "/Date(ms+hhmm)/" (the offset is ignored, ms is UTC) or a number of ms. Null,
     * JSON null and "" give null.
     */
    public static Date dateFromJSON(Object value)
    {
        if (value == null || value == JSONObject.NULL)
            return null;

        if (value instanceof Number)
            return new Date(((Number) value).longValue());

        String text = value.toString().trim();
        if (text.isEmpty())
            return null;

        int start = text.indexOf('(');
        if (start >= 0) {
            int end = start + 1;
            if (end < text.length() && (text.charAt(end) == '-' || text.charAt(end) == '+'))
                end++;
            while (end < text.length() && Character.isDigit(text.charAt(end)))
                end++;
            text = text.substring(start + 1, end);
        }
        try {
            return new Date(Long.parseLong(text));
        } catch (NumberFormatException e) {
            throw new MEHRException("Invalid JSON date '" + value + "'", e);
        }
    }

    public static String str(JSONObject json, String key) throws JSONException
    {
        return json.isNull(key) ? null : json.getString(key);
    }

    public static Long lng(JSONObject json, String key) throws JSONException
    {
        return json.isNull(key) ? null : json.getLong(key);
    }

    public static Integer integer(JSONObject json, String key) throws JSONException
    {
        return json.isNull(key) ? null : json.getInt(key);
    }

    public static Double dbl(JSONObject json, String key) throws JSONException
    {
        return json.isNull(key) ? null : json.getDouble(key);
    }

    public static Float flt(JSONObject json, String key) throws JSONException
    {
        return json.isNull(key) ? null : (float) json.getDouble(key);
    }

    public static Boolean bool(JSONObject json, String key) throws JSONException
    {
        return json.isNull(key) ? null : json.getBoolean(key);
    }

    public static Date date(JSONObject json, String key)
    {
        return dateFromJSON(json.opt(key));
    }

    /**
     * Reads the next JSON object of a streamed file into a JSONObject.
     */
    public static JSONObject readJSONObject(JsonReader reader) throws IOException
    {
        JSONObject json = new JSONObject();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            try {
                json.put(name, readJSONValue(reader));
            } catch (JSONException e) {
                throw new IOException("Invalid value for '" + name + "' - " + e.getMessage(), e);
            }
        }
        reader.endObject();
        return json;
    }

    private static Object readJSONValue(JsonReader reader) throws IOException
    {
        switch (reader.peek()) {
            case NULL:
                reader.nextNull();
                return JSONObject.NULL;
            case BOOLEAN:
                return reader.nextBoolean();
            case NUMBER:
                String number = reader.nextString();
                if (number.contains(".") || number.contains("e") || number.contains("E"))
                    return Double.parseDouble(number);
                return Long.parseLong(number);
            case BEGIN_OBJECT:
                return readJSONObject(reader);
            case BEGIN_ARRAY:
                JSONArray array = new JSONArray();
                reader.beginArray();
                while (reader.hasNext())
                    array.put(readJSONValue(reader));
                reader.endArray();
                return array;
            default:
                return reader.nextString();
        }
    }
}
