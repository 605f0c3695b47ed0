package com.ixdaren.mobileehr.dto;

import com.ixdaren.mobileehr.model.MWFileSource;

/**
 * One document (e.g. a standard template) shown on the Documents tab.
 */
public class FileDataEntity
{
    public String fileName;
    public String categoryKey;
    public String answerGroupName;
    public String documentGroup;
    public String documentCategory;
    public int fileSize;
    public String pdfThumbNail;
    /** The id of the AnswerGroup holding the document. */
    public long uniqueID;
    public MWFileSource fileSource;
}
