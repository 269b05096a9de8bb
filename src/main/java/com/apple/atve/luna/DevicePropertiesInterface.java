package com.apple.atve.luna;

/**
 * Declares no methods. Instances are passed to Native.registerDeviceProperties.
 */
public interface DevicePropertiesInterface {

}
