package com.ixdaren.mobileehr.model;

import android.util.JsonReader;

import com.ixdaren.mobileehr.dto.TransactionEntry;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A filled-in instance of a QuestionGroup: its answers and child answer groups. The client's root
 * group is the "Users" group (Clients.userObj).
 */
public class AnswerGroup extends ManagedObject
{
    public Long clientID;

    /** True for a group created on this device in this session; never persisted. */
    public boolean isNew;

    public Long questionGroup;
    public QuestionGroup questionGroupObj;

    public Long parentAnswerGroup;
    public AnswerGroup parentAnswerGroupObj;

    /** The id of the AnswerGroup that created this one, and that group once resolved. */
    public Long createdBy;
    public AnswerGroup createdByObj;

    /** Set on the client's "Users" group: the client it belongs to. */
    public Clients clientObj;

    public ArrayList<AnswerGroup> answerGroups = new ArrayList<>();
    public List<Answer> answers = new ArrayList<>();

    private String name;
    private String category;
    private Boolean active;

    public AnswerGroup()
    {
    }

    public AnswerGroup(TransactionEntry entry)
    {
        readFrom(entry);
    }

    public AnswerGroup(JsonReader reader) throws IOException
    {
        readFrom(reader);
    }

    public AnswerGroup(JSONObject json) throws JSONException
    {
        readJSON(json);
    }

    /** The displayed name, e.g. "Standard Documents"; may be null. */
    public String getName() { return name; }
    public void setName(String value) { name = changeTo(name, value); }

    public String getCategory() { return category; }

    public Boolean getActive() { return active; }

    @Override
    protected void copyLists()
    {
        answerGroups = new ArrayList<>(answerGroups);
        answers = new ArrayList<>(answers);
    }

    @Override
    public JSONObject toJSONObject() throws JSONException
    {
        JSONObject json = new JSONObject();
        putCommon(json);
        json.put("clientID", clientID);
        json.put("questionGroup", questionGroup);
        json.put("parentAnswerGroup", parentAnswerGroup);
        json.put("createdBy", createdBy);
        json.put("name", name);
        json.put("category", category);
        json.put("active", active);
        return json;
    }

    @Override
    protected void readJSON(JSONObject json) throws JSONException
    {
        readCommon(json);
        clientID = lng(json, "clientID");
        questionGroup = lng(json, "questionGroup");
        parentAnswerGroup = lng(json, "parentAnswerGroup");
        createdBy = lng(json, "createdBy");
        name = str(json, "name");
        category = str(json, "category");
        active = bool(json, "active");
    }
}
