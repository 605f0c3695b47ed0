package com.ixdaren.mobileehr.model;

/**
 * The kind of client. The ids are the values of the "clientType" key in the client's JSON.
 */
public enum MWClientType
{
    MWClientTypeUnspecified(0),
    MWClientTypeGeneral(1),
    MWClientTypeHealthCare(2),
    MWClientTypePregnancy(3),
    MWClientTypeDoula(4),
    MWClientTypeLactation(5);

    private final int _id;

    MWClientType(int id)
    {
        _id = id;
    }

    public int getId()
    {
        return _id;
    }

    /**
     * The type with this id, or null for null or an unknown id.
     */
    public static MWClientType fromId(Integer id)
    {
        if (id != null) {
            for (MWClientType type : values()) {
                if (type._id == id)
                    return type;
            }
        }
        return null;
    }
}
