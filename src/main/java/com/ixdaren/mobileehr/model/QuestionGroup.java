/*
 * Holds one group of a form definition, with its style settings and links to its parent group,
 * child groups and questions, and converts it to and from JSON. toJSONObject and readJSON pair up
 * key by key over the scalar fields and the parentQuestionGroup id. The object links and lists are
 * left out of both, and copyLists gives the group its own list instances. toJSON wraps
 * toJSONObject for callers that can't handle the checked JSONException.
 */
package com.ixdaren.mobileehr.model;

import android.util.JsonReader;

import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.dto.TransactionEntry;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A group of questions (a form section such as "Users", "Practice" or "Document Templates").
 */
public class QuestionGroup extends ManagedObject
{
    public String groupName;
    public String titleText;
    public String titleTextInEditMode;
    public String editModeStyle;
    public String viewModeStyle;
    /** True for groups holding client data (saved with the client), false for practice data. */
    public Boolean isClientLevel;
    public Boolean hideInViewMode;
    public Float spaceBetweenControls;

    /**
     * Id of the parent group as carried in JSON. parentQuestionGroupObj and childQuestionGroups
     * are the resolved links, which this class never fills.
     */
    public Long parentQuestionGroup;
    public QuestionGroup parentQuestionGroupObj;
    public List<QuestionGroup> childQuestionGroups = new ArrayList<>();

    /** The questions whose questionGroup, or secondaryQuestionGroup, is this group. */
    public List<Question> questions = new ArrayList<>();
    public List<Question> secondaryQuestions = new ArrayList<>();

    public QuestionGroup(TransactionEntry entry)
    {
        readFrom(entry);
    }

    public QuestionGroup(JsonReader reader) throws IOException
    {
        readFrom(reader);
    }

    /**
     * The group's JSON text, for log messages.
     */
    public String toJSON()
    {
        try {
            return toJSONObject().toString();
        } catch (JSONException e) {
            // MEHRException is thrown here without a throws clause, so it is unchecked. The
            // message gets the method name as a prefix, and the JSONException is kept as the
            // cause.
            throw new MEHRException("QuestionGroup.toJSON(): " + e.getMessage(), e);
        }
    }

    @Override
    protected void copyLists()
    {
        // Same shallow copy as Question.copyLists: new list instances holding the same element
        // objects.
        childQuestionGroups = new ArrayList<>(childQuestionGroups);
        questions = new ArrayList<>(questions);
        secondaryQuestions = new ArrayList<>(secondaryQuestions);
    }

    @Override
    public JSONObject toJSONObject() throws JSONException
    {
        JSONObject json = new JSONObject();
        putCommon(json);
        json.put("groupName", groupName);
        json.put("titleText", titleText);
        json.put("titleTextInEditMode", titleTextInEditMode);
        json.put("editModeStyle", editModeStyle);
        json.put("viewModeStyle", viewModeStyle);
        json.put("isClientLevel", isClientLevel);
        json.put("hideInViewMode", hideInViewMode);
        json.put("spaceBetweenControls", spaceBetweenControls);
        json.put("parentQuestionGroup", parentQuestionGroup);
        return json;
    }

    @Override
    protected void readJSON(JSONObject json) throws JSONException
    {
        readCommon(json);
        groupName = str(json, "groupName");
        titleText = str(json, "titleText");
        titleTextInEditMode = str(json, "titleTextInEditMode");
        editModeStyle = str(json, "editModeStyle");
        viewModeStyle = str(json, "viewModeStyle");
        isClientLevel = bool(json, "isClientLevel");
        hideInViewMode = bool(json, "hideInViewMode");
        spaceBetweenControls = flt(json, "spaceBetweenControls");
        parentQuestionGroup = lng(json, "parentQuestionGroup");
    }
}
