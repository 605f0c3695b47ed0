package com.ixdaren.mobileehr.common;

/**
 * Implemented by the pregnancy form, which a fetus panel tells when its outcome changed.
 */
public interface HandlesFetusActions
{
    void outcomeChanged();
}
