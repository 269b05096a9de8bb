/*
 * Declares sixteen no-argument queries plus getSystemProperty, which takes a property name; the
 * results are booleans, strings and ints. Because the engine calls them by name, renaming any of
 * them would break those calls.
 */
package com.apple.atve.luna;

/**
 * Instances are passed to Native.registerDeviceProperties; the engine calls these by name.
 */
public interface DevicePropertiesInterface {
    boolean getAudioMutedStatus();
    String getCaptionLanguage();
    boolean getCaptionStatus();
    String getDeviceCountry();
    int getDeviceMemoryGroup();
    String getFirmwareVersion();
    int getHighestPlayableFrameRate();
    int getMaxVideoBuffer();
    String getModelFamily();
    String getModelName();
    String getOsInfoValue();
    String getSystemLocale();
    String getSystemProperty(String propertyName);
    String getVendorBrand();
    int getVideoBitrateLimitAvg();
    int getVideoBitrateLimitPeak();
    boolean isMagnifyEnabled();
}
