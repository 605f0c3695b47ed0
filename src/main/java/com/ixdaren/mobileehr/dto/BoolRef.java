package com.ixdaren.mobileehr.dto;

/**
 * A mutable boolean that a method can set for its caller.
 */
public class BoolRef
{
    private boolean _value;

    public BoolRef(boolean value)
    {
        _value = value;
    }

    public boolean getBool()
    {
        return _value;
    }

    public void setBool(boolean value)
    {
        _value = value;
    }

    @Override
    public String toString()
    {
        return Boolean.toString(_value);
    }
}
