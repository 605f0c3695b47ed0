/*
 * Holds the string names of two color themes as shared constants.
 */
package com.ixdaren.mobileehr.app;

public final class ColorThemeName {
    public static final String AppTheme = "AppTheme";
    public static final String BlueTheme = "BlueTheme";
}
