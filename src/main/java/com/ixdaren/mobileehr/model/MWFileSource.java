package com.ixdaren.mobileehr.model;

/**
 * Where a document shown on the Documents tab comes from.
 */
public enum MWFileSource
{
    MWFileSource_Templates
}
