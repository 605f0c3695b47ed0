package com.ixdaren.mobileehr.common;

/**
 * The area a log message belongs to. Each one pairs with an App.UseVerbose...Logging switch.
 */
public enum MWLogSubType
{
    Activity,
    Background,
    Broadcast,
    Calendar,
    Chat,
    Layout,
    Memory,
    Save,
    Sound,
    Tab,
    WebServiceDetail,
    WebServiceSummary
}
