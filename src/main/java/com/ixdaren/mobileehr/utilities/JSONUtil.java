package com.ixdaren.mobileehr.utilities;

import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.dto.TransactionEntry;
import com.ixdaren.mobileehr.model.ManagedObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;

/**
 * Building and reading the app's JSON. Objects of the app's classes (models, TransactionEntry,
 * FileToUpload, chat DTOs, MLog) are written with their own toJSONObject().
 */
public class JSONUtil {

    /**
     * The object's toJSONObject(), or the object itself when it already is a JSONObject.
     */
    private static JSONObject toJSONObject(Object item) throws JSONException {
        if (item instanceof JSONObject) {
            return (JSONObject) item;
        }
        try {
            Method method = item.getClass().getMethod("toJSONObject");
            return (JSONObject) method.invoke(item);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof JSONException) {
                throw (JSONException) cause;
            }
            throw new MEHRException("toJSONObject() failed for " + item.getClass().getSimpleName(), cause);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            throw new MEHRException(item.getClass().getName() + " has no public toJSONObject()", e);
        }
    }

    /**
     * An array of the elements' JSON objects; null elements are left out.
     */
    public static JSONArray convertCollectionToJSONArray(Collection<?> collection) throws JSONException {
        JSONArray array = new JSONArray();
        convertAndAppendCollectionToJSONArray(collection, array);
        return array;
    }

    public static void convertAndAppendCollectionToJSONArray(Collection<?> collection, JSONArray target) throws JSONException {
        if (collection == null) {
            return;
        }
        for (Object item : collection) {
            if (item != null) {
                target.put(toJSONObject(item));
            }
        }
    }

    /**
     * Appends {name: value} to the array. value: a number, string, boolean or JSONArray is stored
     * as it is, a collection as an array of its elements' JSON objects, any other object as its
     * toJSONObject().
     */
    public static void addDataPairToJSONArray(String name, Object value, JSONArray target) throws JSONException {
        Object jsonValue;
        if (value == null || value instanceof Number || value instanceof String || value instanceof Boolean
                || value instanceof JSONArray || value instanceof JSONObject) {
            jsonValue = value;
        } else if (value instanceof Collection) {
            jsonValue = convertCollectionToJSONArray((Collection<?>) value);
        } else {
            jsonValue = toJSONObject(value);
        }
        JSONObject pair = new JSONObject();
        pair.put(name, jsonValue == null ? JSONObject.NULL : jsonValue);
        target.put(pair);
    }

    /**
     * Reads the next property name and fails unless it is the expected one.
     */
    public static void readNextName(JsonReader reader, String expectedName) throws IOException {
        String name = reader.nextName();
        if (!name.equals(expectedName)) {
            throw new MEHRException("Expected property '" + expectedName + "' but found '" + name + "'");
        }
    }

    /**
     * Reads one object of a transaction array (the form TransactionEntry.toJSONObject writes).
     *
     * @param objNum the entry's running number, for the error message
     */
    public static TransactionEntry readTransactionEntry(JsonReader reader, int objNum) throws IOException {
        JSONObject json = ManagedObject.readJSONObject(reader);
        try {
            return new TransactionEntry(json);
        } catch (JSONException e) {
            throw new MEHRException("Invalid transaction entry #" + objNum + " - " + e.getMessage(), e);
        }
    }

    /**
     * A .NET dictionary entry: {"Key": key, "Value": value}; a null value leaves "Value" out.
     */
    public static JSONObject createKeyValueObject(String key, String value) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("Key", key);
        json.put("Value", value);
        return json;
    }

    private static Object getValueFromDotNetJSONDictionary(JSONArray dictionary, String key) {
        if (dictionary == null) {
            return null;
        }
        for (int i = 0; i < dictionary.length(); i++) {
            JSONObject entry = dictionary.optJSONObject(i);
            if (entry != null && key.equals(entry.optString("Key", null))) {
                Object value = entry.opt("Value");
                return value == JSONObject.NULL ? null : value;
            }
        }
        return null;
    }

    /**
     * The date under the key of a .NET dictionary array, in the app's JSON date form ("/Date(ms)/",
     * see ManagedObject.dateFromJSON). Null when the array or the key is missing.
     */
    public static Date getDateFromDotNetJSONDictionary(JSONArray dictionary, String key) {
        return ManagedObject.dateFromJSON(getValueFromDotNetJSONDictionary(dictionary, key));
    }

    /**
     * The boolean under the key of a .NET dictionary array (true or "true"); false when missing.
     */
    public static boolean getBooleanFromDotNetJSONDictionary(JSONArray dictionary, String key) {
        Object value = getValueFromDotNetJSONDictionary(dictionary, key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value instanceof String && Boolean.parseBoolean((String) value);
    }

    /**
     * Streams a downloaded task response and returns its error report, "ErrorMessage=…,
     * ErrorDetails=…", like WebServiceUtil.getErrorReport; null when it has no "errorReport" object
     * with a non-empty ErrorMessage.
     */
    public static String getErrorReportFromJSONFile(File file) throws IOException {
        try (JsonReader reader = new JsonReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("errorReport") && reader.peek() == JsonToken.BEGIN_OBJECT) {
                    JSONObject errorReport = ManagedObject.readJSONObject(reader);
                    String errorMessage = errorReport.isNull("ErrorMessage") ? "" : errorReport.optString("ErrorMessage");
                    if (TextUtils.isEmpty(errorMessage)) {
                        return null;
                    }
                    String errorDetails = errorReport.isNull("ErrorDetails") ? "" : errorReport.optString("ErrorDetails");
                    return "ErrorMessage=" + errorMessage + ", ErrorDetails=" + errorDetails;
                }
                reader.skipValue();
            }
            return null;
        }
    }

    /**
     * The text, or "(null)" for null.
     */
    public static String parenthesizeNullString(String s) {
        return s == null ? "(null)" : s;
    }
}
