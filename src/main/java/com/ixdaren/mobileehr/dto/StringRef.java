package com.ixdaren.mobileehr.dto;

/**
 * A mutable String (may be null) that a method can set for its caller.
 */
public class StringRef
{
    private String _value;

    public StringRef()
    {
    }

    public StringRef(String value)
    {
        _value = value;
    }

    public String getString()
    {
        return _value;
    }

    public void setString(String value)
    {
        _value = value;
    }

    @Override
    public String toString()
    {
        return _value;
    }
}
