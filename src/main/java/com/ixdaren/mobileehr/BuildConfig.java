package com.ixdaren.mobileehr;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.ixdaren.mobilemidwifeehr";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "Maia";
    public static final int VERSION_CODE = 38;
    public static final String VERSION_NAME = "3.3";
}
