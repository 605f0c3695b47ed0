package com.ixdaren.mobileehr.model;

/**
 * The action of a sync transaction. The ids are the protocol's actionType numbers.
 */
public enum MWActionType
{
    MWActionTypeInsert(1),
    MWActionTypeUpdate(2),
    MWActionTypeDelete(3),
    MWActionTypeRefresh(4);

    private final int _id;

    MWActionType(int id)
    {
        _id = id;
    }

    public int getId()
    {
        return _id;
    }
}
