package com.ixrovo.android;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.ixrovo.android";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "finalUser";
    public static final int VERSION_CODE = 202;
    public static final String VERSION_NAME = "1.4";
}
