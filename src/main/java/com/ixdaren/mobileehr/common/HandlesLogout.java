package com.ixdaren.mobileehr.common;

/**
 * Implemented by the screen that can log the user out.
 */
public interface HandlesLogout
{
    void logout();
}
