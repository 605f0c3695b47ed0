package com.ixdaren.mobileehr.model.realm;

import com.ixdaren.mobileehr.model.ManagedObject;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

import io.realm.RealmObject;

/**
 * One log line kept in Realm until UploadMLogsC has sent it, under the session token it was
 * logged with (null before login; filled in later). Its JSON form is both the upload row and
 * the "MLogs" entry of a pending-data file.
 */
public class MLog extends RealmObject {

    private Date date;
    private String sessionToken;
    private String level;
    private String subType;
    private String tag;
    private String message;

    public MLog() {
    }

    public MLog(JSONObject json) throws JSONException {
        date = ManagedObject.date(json, "date");
        sessionToken = ManagedObject.str(json, "sessionToken");
        level = ManagedObject.str(json, "level");
        subType = ManagedObject.str(json, "subType");
        tag = ManagedObject.str(json, "tag");
        message = ManagedObject.str(json, "message");
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("date", ManagedObject.dateToJSON(date));
        json.put("sessionToken", sessionToken);
        json.put("level", level);
        json.put("subType", subType);
        json.put("tag", tag);
        json.put("message", message);
        return json;
    }

    public void setDate(Date date) { this.date = date; }

    public String getSessionToken() { return sessionToken; }
    public void setSessionToken(String sessionToken) { this.sessionToken = sessionToken; }

    public void setLevel(String level) { this.level = level; }

    public void setSubType(String subType) { this.subType = subType; }

    public void setTag(String tag) { this.tag = tag; }

    public void setMessage(String message) { this.message = message; }
}
