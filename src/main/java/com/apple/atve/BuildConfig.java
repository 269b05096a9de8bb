package com.apple.atve;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.apple.atve.amazon.appletv";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "amazon";
    public static final int VERSION_CODE = 135200;
    public static final String VERSION_NAME = "13.5.2";
    // Fields from product flavor: amazon
    public static final Integer PRODUCT_FLAVOR = 0;
}
