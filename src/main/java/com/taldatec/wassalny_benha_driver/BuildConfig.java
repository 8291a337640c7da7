package com.taldatec.wassalny_benha_driver;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.taldatec.wassalny_benha_driver";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 41;
    public static final String VERSION_NAME = "5.0";
}
