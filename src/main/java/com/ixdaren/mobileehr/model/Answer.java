/*
 * Holds one answer's values and links, stored as flat JSON through ManagedObject. Each value
 * setter goes through changeTo, so it marks the answer changed only when the value really differs,
 * while every constructor reads through readJSON and sets no flag. question and answerGroup are
 * ids read from JSON. questionObj and answerGroupObj are set by no method here and are never
 * written out. compareTo relies on questionObj, so answers sort by question only once those links
 * are filled in.
 */
package com.ixdaren.mobileehr.model;

import android.util.JsonReader;

import com.ixdaren.mobileehr.dto.TransactionEntry;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Date;

/**
 * One answer to a question, held in an AnswerGroup. Sorted in form order (see compareTo).
 */
public class Answer extends ManagedObject implements Comparable<Answer>
{
    public Long clientID;

    /** The Question's id, and the Question once resolved. */
    public Long question;
    public Question questionObj;

    /** The owning AnswerGroup's id, and the group once resolved. */
    public Long answerGroup;
    public AnswerGroup answerGroupObj;

    /**
     * Each value is a wrapper, so null means that kind of answer is absent: an absent key reads as
     * null and a null value is left out on write.
     */
    private String comment;
    private String comboSelection;
    private Boolean yesNo;
    private Integer number;
    private Double doubleNumber;
    private Date dateTime;
    private String thumbNailImage;
    private String dataBlob;
    private Boolean flag;
    private String flagLabel;

    public Answer()
    {
    }

    /**
     * uniqueID and createdDate come from the entry first, and the data's own keys override them.
     * Empty data leaves every other field null, and bad data throws MEHRException.
     */
    public Answer(TransactionEntry entry)
    {
        readFrom(entry);
    }

    /**
     * Consumes exactly one object from the stream; a JSON error is rethrown as IOException.
     */
    public Answer(JsonReader reader) throws IOException
    {
        readFrom(reader);
    }

    public Answer(JSONObject json) throws JSONException
    {
        readJSON(json);
    }

    public String getComment() { return comment; }
    /**
     * Setting "x" over "x" leaves changed as it was; setting null over "x" sets it.
     */
    public void setComment(String value) { comment = changeTo(comment, value); }

    public String getComboSelection() { return comboSelection; }
    public void setComboSelection(String value) { comboSelection = changeTo(comboSelection, value); }

    public Boolean getYesNo() { return yesNo; }
    public void setYesNo(Boolean value) { yesNo = changeTo(yesNo, value); }

    public Integer getNumber() { return number; }
    public void setNumber(Integer value) { number = changeTo(number, value); }

    public Double getDoubleNumber() { return doubleNumber; }
    public void setDoubleNumber(Double value) { doubleNumber = changeTo(doubleNumber, value); }

    public Date getDateTime() { return dateTime; }
    public void setDateTime(Date value) { dateTime = changeTo(dateTime, value); }

    /** The URL of the answer's image. */
    public String getThumbNailImage() { return thumbNailImage; }
    public void setThumbNailImage(String value) { thumbNailImage = changeTo(thumbNailImage, value); }

    /** The URL of the answer's PDF. */
    public String getDataBlob() { return dataBlob; }
    public void setDataBlob(String value) { dataBlob = changeTo(dataBlob, value); }

    /**
     * flag and flagLabel have no setters, so they change only when JSON is read.
     */
    public Boolean getFlag() { return flag; }

    public String getFlagLabel() { return flagLabel; }

    /**
     * Form order: by question (its sortOrder, then id; answers without a resolved question last), then by
     * createdDate (null first), then uniqueID.
     */
    @Override
    public int compareTo(Answer other)
    {
        // A reference comparison: if both answers hold the same Question, or both hold none, the
        // question step is skipped.
        if (questionObj != other.questionObj) {
            // An answer whose question is not resolved sorts after any answer whose question is.
            if (questionObj == null) return 1;
            if (other.questionObj == null) return -1;
            int result = questionObj.compareTo(other.questionObj);
            if (result != 0) return result;
        }
        // Two distinct Date objects with the same time reach compareTo, get 0, and fall through to
        // uniqueID.
        if (createdDate != other.createdDate) {
            if (createdDate == null) return -1;
            if (other.createdDate == null) return 1;
            int result = createdDate.compareTo(other.createdDate);
            if (result != 0) return result;
        }
        // The final tie-break keeps the order total: two answers to one question created in the
        // same ms, with ids 5 and 9, sort as 5 then 9.
        return Long.compare(uniqueID, other.uniqueID);
    }

    @Override
    public JSONObject toJSONObject() throws JSONException
    {
        JSONObject json = new JSONObject();
        // putCommon writes uniqueID and createdDate; the null fields that follow drop out of the
        // object.
        putCommon(json);
        json.put("clientID", clientID);
        json.put("question", question);
        json.put("answerGroup", answerGroup);
        json.put("comment", comment);
        json.put("comboSelection", comboSelection);
        json.put("yesNo", yesNo);
        json.put("number", number);
        json.put("doubleNumber", doubleNumber);
        json.put("dateTime", dateToJSON(dateTime));
        json.put("thumbNailImage", thumbNailImage);
        json.put("dataBlob", dataBlob);
        json.put("flag", flag);
        json.put("flagLabel", flagLabel);
        return json;
    }

    @Override
    protected void readJSON(JSONObject json) throws JSONException
    {
        // readCommon keeps the current uniqueID and createdDate when their keys are absent, which
        // lets values taken from a transaction entry survive.
        readCommon(json);
        clientID = lng(json, "clientID");
        question = lng(json, "question");
        answerGroup = lng(json, "answerGroup");
        comment = str(json, "comment");
        comboSelection = str(json, "comboSelection");
        yesNo = bool(json, "yesNo");
        number = integer(json, "number");
        doubleNumber = dbl(json, "doubleNumber");
        dateTime = date(json, "dateTime");
        thumbNailImage = str(json, "thumbNailImage");
        dataBlob = str(json, "dataBlob");
        flag = bool(json, "flag");
        // flagLabel is read like the other strings: null when the key is missing or JSON null.
        flagLabel = str(json, "flagLabel");
    }
}
