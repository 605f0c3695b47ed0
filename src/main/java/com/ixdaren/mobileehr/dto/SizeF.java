package com.ixdaren.mobileehr.dto;

/**
 * A size in dip with mutable fields (unlike android.util.SizeF).
 */
public class SizeF
{
    public float width;
    public float height;

    public SizeF()
    {
    }

    public SizeF(float width, float height)
    {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString()
    {
        return "SizeF(" + width + ", " + height + ")";
    }
}
