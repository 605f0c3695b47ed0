package com.ixdaren.mobileehr.model;

/**
 * The client's gender and pregnancy state, which decide the chart's tabs.
 */
public enum MWClientStatus
{
    MWClientStatusMale,
    MWClientStatusFemale,
    MWClientStatusFemalePregnant,
    MWClientStatusChild
}
