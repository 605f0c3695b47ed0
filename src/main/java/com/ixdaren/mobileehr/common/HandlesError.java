package com.ixdaren.mobileehr.common;

/**
 * Implemented by the screens that show errors and warnings to the user.
 */
public interface HandlesError
{
    /**
     * Logs and shows an error. The exception may be null.
     */
    void handleError(String message, Exception e, String tag, String methodName);

    void showWarning(String message);

    void clearError();
}
