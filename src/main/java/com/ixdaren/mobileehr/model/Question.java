/*
 * Holds one question row of a form definition and converts it to and from JSON. toJSONObject
 * writes the common ManagedObject fields through putCommon, then each scalar and id field under a
 * key equal to its name. readJSON reads the same keys back through readCommon and the lng, str,
 * bool, integer and flt helpers, so one rebuilds what the other wrote. Only the id fields travel
 * in JSON: the ...Obj references and the three child lists are never read or written here, and
 * copyLists gives this object its own list instances. compareTo orders questions by sortOrder,
 * then by uniqueID.
 */
package com.ixdaren.mobileehr.model;

import android.util.JsonReader;

import com.ixdaren.mobileehr.dto.TransactionEntry;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A question of a QuestionGroup, with its layout settings. Sorted by sortOrder (null counts as 0), then
 * uniqueID. Boxed fields are null when the data does not set them.
 */
public class Question extends ManagedObject implements Comparable<Question>
{
    /**
     * Id of the owning group as carried in JSON. questionGroupObj beside it is the resolved
     * object, which neither readJSON nor toJSONObject sets, so it stays null unless assigned
     * elsewhere; the same holds for each Long id and its ...Obj partner below.
     */
    public Long questionGroup;
    public QuestionGroup questionGroupObj;
    public Long secondaryQuestionGroup;
    public QuestionGroup secondaryQuestionGroupObj;
    public Long parentQuestion;
    public Question parentQuestionObj;
    public Long parentQuestion2;
    public Question parentQuestion2Obj;
    public Long parentPrintQuestion;
    public Question parentPrintQuestionObj;

    /** Questions whose parentQuestion, parentQuestion2 or parentPrintQuestion is this one. */
    public List<Question> childQuestions = new ArrayList<>();
    public List<Question> childQuestions2 = new ArrayList<>();
    public List<Question> printQuestions = new ArrayList<>();

    public String questionName;
    public String text;
    public String textInViewMode;
    public String style;
    public String defaultValue;
    public String waterMark;
    public String comboOptions;
    public String segmentedControlValues;
    public String allowedCharacters;
    public String imageName;
    public String saveToLocation;
    public String confirmQuestionName;
    public String viewModeParentAnswer;
    public String parentQuestionAnswer;
    public String parentQuestion2Answer;
    public String childAnswerGroup;
    /**
     * Flags are boxed, so null (not set in the data) is a third state. Writing if (isRequired)
     * unboxes it and throws NullPointerException when it is null.
     */
    public Boolean hasCombo;
    public Boolean hasCommentBox;
    public Boolean hasDataBlob;
    public Boolean hasDateTime;
    public Boolean hasPhoto;
    public Boolean hasTextBox;
    public Boolean hasYesNo;
    public Boolean hideInEditMode;
    public Boolean onlyNewMode;
    public Boolean isButton;
    public Boolean isLabel;
    public Boolean isReadOnly;
    public Boolean isRequired;
    public Boolean isSpacer;
    public Boolean putOnNewLine;
    public Boolean rightJustified;
    public Boolean visibleToClient;
    public Boolean causesCommit;
    public Boolean numberResponse;
    public Boolean numberStepper;
    public Boolean isGridDetailQuestion;
    /**
     * The stepper values are read independently, and this class does not check that stepperMin ≤
     * stepperCurrent ≤ stepperMax or that stepperStep is positive.
     */
    public Integer multiButtonType;
    public Integer columns;
    public Integer maxCharacters;
    public Integer stepperMin;
    public Integer stepperMax;
    public Integer stepperStep;
    public Integer stepperCurrent;
    public Integer textRowCount;
    /**
     * Only this field and uniqueID decide compareTo; null sorts as 0, level with an explicit 0.
     */
    public Integer sortOrder;
    /**
     * These go into JSON as numbers, and org.json's put rejects NaN and infinite values with
     * JSONException, so such a width or height makes toJSONObject throw.
     */
    public Float width;
    public Float height;
    public Float labelWidthInEditMode;
    public Float viewModeWidth;

    /**
     * Fills the scalar and id fields via readFrom. The ...Obj links and child lists keep their
     * defaults, null and empty, because readJSON never assigns them.
     */
    public Question(TransactionEntry entry)
    {
        readFrom(entry);
    }

    /**
     * Same as above but from a streaming JsonReader; an IOException from the reader reaches the
     * caller.
     */
    public Question(JsonReader reader) throws IOException
    {
        readFrom(reader);
    }

    /**
     * Orders by sortOrder, treating null as 0, then by uniqueID. Example: sortOrder 2 against null
     * compares 2 with 0, so the first sorts after. Two with sortOrder 5 fall back to uniqueID, so
     * 10 comes before 12. Comparing with < instead of subtracting keeps values such as
     * Integer.MIN_VALUE against 1 from overflowing into the wrong sign.
     */
    @Override
    public int compareTo(Question other)
    {
        int order = sortOrder != null ? sortOrder : 0;
        int otherOrder = other.sortOrder != null ? other.sortOrder : 0;
        if (order != otherOrder)
            return order < otherOrder ? -1 : 1;

        return Long.compare(uniqueID, other.uniqueID);
    }

    /**
     * Replaces each child list with a new ArrayList holding the same Question objects. Later adds
     * and removes on this object's lists then no longer reach the list instances it held before,
     * while the questions inside stay shared, not copied.
     */
    @Override
    protected void copyLists()
    {
        childQuestions = new ArrayList<>(childQuestions);
        childQuestions2 = new ArrayList<>(childQuestions2);
        printQuestions = new ArrayList<>(printQuestions);
    }

    /**
     * org.json's put drops the key when the value is null, so unset fields are absent from the
     * output rather than written as JSON null. Each key here must match the one readJSON reads for
     * a round trip to work.
     */
    @Override
    public JSONObject toJSONObject() throws JSONException
    {
        JSONObject json = new JSONObject();
        putCommon(json);
        json.put("questionGroup", questionGroup);
        json.put("secondaryQuestionGroup", secondaryQuestionGroup);
        json.put("parentQuestion", parentQuestion);
        json.put("parentQuestion2", parentQuestion2);
        json.put("parentPrintQuestion", parentPrintQuestion);
        json.put("questionName", questionName);
        json.put("text", text);
        json.put("textInViewMode", textInViewMode);
        json.put("style", style);
        json.put("defaultValue", defaultValue);
        json.put("waterMark", waterMark);
        json.put("comboOptions", comboOptions);
        json.put("segmentedControlValues", segmentedControlValues);
        json.put("allowedCharacters", allowedCharacters);
        json.put("imageName", imageName);
        json.put("saveToLocation", saveToLocation);
        json.put("confirmQuestionName", confirmQuestionName);
        json.put("viewModeParentAnswer", viewModeParentAnswer);
        json.put("parentQuestionAnswer", parentQuestionAnswer);
        json.put("parentQuestion2Answer", parentQuestion2Answer);
        json.put("childAnswerGroup", childAnswerGroup);
        json.put("hasCombo", hasCombo);
        json.put("hasCommentBox", hasCommentBox);
        json.put("hasDataBlob", hasDataBlob);
        json.put("hasDateTime", hasDateTime);
        json.put("hasPhoto", hasPhoto);
        json.put("hasTextBox", hasTextBox);
        json.put("hasYesNo", hasYesNo);
        json.put("hideInEditMode", hideInEditMode);
        json.put("onlyNewMode", onlyNewMode);
        json.put("isButton", isButton);
        json.put("isLabel", isLabel);
        json.put("isReadOnly", isReadOnly);
        json.put("isRequired", isRequired);
        json.put("isSpacer", isSpacer);
        json.put("putOnNewLine", putOnNewLine);
        json.put("rightJustified", rightJustified);
        json.put("visibleToClient", visibleToClient);
        json.put("causesCommit", causesCommit);
        json.put("numberResponse", numberResponse);
        json.put("numberStepper", numberStepper);
        json.put("isGridDetailQuestion", isGridDetailQuestion);
        json.put("multiButtonType", multiButtonType);
        json.put("columns", columns);
        json.put("maxCharacters", maxCharacters);
        json.put("stepperMin", stepperMin);
        json.put("stepperMax", stepperMax);
        json.put("stepperStep", stepperStep);
        json.put("stepperCurrent", stepperCurrent);
        json.put("textRowCount", textRowCount);
        json.put("sortOrder", sortOrder);
        json.put("width", width);
        json.put("height", height);
        json.put("labelWidthInEditMode", labelWidthInEditMode);
        json.put("viewModeWidth", viewModeWidth);
        return json;
    }

    /**
     * Assigns every field, so calling it again replaces all earlier values instead of merging.
     * Because boxed fields are null when unset, a key missing from json clears that field.
     */
    @Override
    protected void readJSON(JSONObject json) throws JSONException
    {
        readCommon(json);
        questionGroup = lng(json, "questionGroup");
        secondaryQuestionGroup = lng(json, "secondaryQuestionGroup");
        parentQuestion = lng(json, "parentQuestion");
        parentQuestion2 = lng(json, "parentQuestion2");
        parentPrintQuestion = lng(json, "parentPrintQuestion");
        questionName = str(json, "questionName");
        text = str(json, "text");
        textInViewMode = str(json, "textInViewMode");
        style = str(json, "style");
        defaultValue = str(json, "defaultValue");
        waterMark = str(json, "waterMark");
        comboOptions = str(json, "comboOptions");
        segmentedControlValues = str(json, "segmentedControlValues");
        allowedCharacters = str(json, "allowedCharacters");
        imageName = str(json, "imageName");
        saveToLocation = str(json, "saveToLocation");
        confirmQuestionName = str(json, "confirmQuestionName");
        viewModeParentAnswer = str(json, "viewModeParentAnswer");
        parentQuestionAnswer = str(json, "parentQuestionAnswer");
        parentQuestion2Answer = str(json, "parentQuestion2Answer");
        childAnswerGroup = str(json, "childAnswerGroup");
        hasCombo = bool(json, "hasCombo");
        hasCommentBox = bool(json, "hasCommentBox");
        hasDataBlob = bool(json, "hasDataBlob");
        hasDateTime = bool(json, "hasDateTime");
        hasPhoto = bool(json, "hasPhoto");
        hasTextBox = bool(json, "hasTextBox");
        hasYesNo = bool(json, "hasYesNo");
        hideInEditMode = bool(json, "hideInEditMode");
        onlyNewMode = bool(json, "onlyNewMode");
        isButton = bool(json, "isButton");
        isLabel = bool(json, "isLabel");
        isReadOnly = bool(json, "isReadOnly");
        isRequired = bool(json, "isRequired");
        isSpacer = bool(json, "isSpacer");
        putOnNewLine = bool(json, "putOnNewLine");
        rightJustified = bool(json, "rightJustified");
        visibleToClient = bool(json, "visibleToClient");
        causesCommit = bool(json, "causesCommit");
        numberResponse = bool(json, "numberResponse");
        numberStepper = bool(json, "numberStepper");
        isGridDetailQuestion = bool(json, "isGridDetailQuestion");
        multiButtonType = integer(json, "multiButtonType");
        columns = integer(json, "columns");
        maxCharacters = integer(json, "maxCharacters");
        stepperMin = integer(json, "stepperMin");
        stepperMax = integer(json, "stepperMax");
        stepperStep = integer(json, "stepperStep");
        stepperCurrent = integer(json, "stepperCurrent");
        textRowCount = integer(json, "textRowCount");
        // sortOrder feeds compareTo, so a sorted collection holding this question must be
        // re-sorted after readJSON changes it.
        sortOrder = integer(json, "sortOrder");
        width = flt(json, "width");
        height = flt(json, "height");
        labelWidthInEditMode = flt(json, "labelWidthInEditMode");
        viewModeWidth = flt(json, "viewModeWidth");
    }
}
