package com.ixdaren.mobileehr.common;

/**
 * The kind of file a download expects; it decides the Accept header of the request.
 */
public enum MWFileType
{
    IMAGE,
    PDF,
    TEXT
}
