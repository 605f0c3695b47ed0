package com.ixdaren.mobileehr.model;

/**
 * Bits of a chat message's flags field.
 */
public enum MWMessageFlags
{
    ChangeSwitch(1),
    WasCreatedInChatTrackerVersion(2);

    private final int _id;

    MWMessageFlags(int id)
    {
        _id = id;
    }

    public int getId()
    {
        return _id;
    }
}
