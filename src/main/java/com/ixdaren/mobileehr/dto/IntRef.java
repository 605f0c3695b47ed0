package com.ixdaren.mobileehr.dto;

/**
 * A mutable int that a method can set for its caller.
 */
public class IntRef
{
    private int _value;

    public IntRef(int value)
    {
        _value = value;
    }

    public int getInt()
    {
        return _value;
    }

    public void setInt(int value)
    {
        _value = value;
    }

    @Override
    public String toString()
    {
        return Integer.toString(_value);
    }
}
