package com.ixdaren.mobileehr.model;

/**
 * Values of Question.multiButtonType. None is 0; the SymptomDetails types, which draw child groups,
 * are above Basic.
 */
public enum MWMultiButtonType
{
    MWMultiButtonTypeNone(0),
    MWMultiButtonTypeBasic(1),
    MWMultiButtonTypeSymptomDetails(2),
    MWMultiButtonTypeSymptomDetailsFamily(3),
    MWMultiButtonTypeSymptomDetailsSimple(4);

    private final int _id;

    MWMultiButtonType(int id)
    {
        _id = id;
    }

    public int getId()
    {
        return _id;
    }
}
