package com.ixdaren.mobileehr.common;

/**
 * The app's own unchecked exception: thrown wherever an operation cannot go on, with a message for the
 * log and the user, and optionally the exception that caused it.
 */
public class MEHRException extends RuntimeException
{
    public MEHRException(String message)
    {
        super(message);
    }

    public MEHRException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
