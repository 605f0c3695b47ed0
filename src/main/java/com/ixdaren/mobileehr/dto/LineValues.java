package com.ixdaren.mobileehr.dto;

/**
 * The layout cursor of QuestionHelper while it places question controls row by row.
 */
public class LineValues
{
    public float x;
    public int column;
    public int hadDoubleRow;
    public float labelSize;
    public float controlHeight;
    public float controlWidth;
    public float currentRowHeight;
    public float doubleRowHeight;
    public float doubleRowWidth;
    public float buffer;
    public boolean hasAdvancedToNextLine;
}
