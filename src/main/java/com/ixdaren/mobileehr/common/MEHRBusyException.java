package com.ixdaren.mobileehr.common;

/**
 * Thrown when the web service reports that it is busy, so the caller can retry the request later.
 */
public class MEHRBusyException extends MEHRException
{
    public MEHRBusyException(String message)
    {
        super(message);
    }
}
