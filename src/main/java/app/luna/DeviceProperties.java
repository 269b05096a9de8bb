/*
 * Returns the memory tier from DeviceUtils.getMemoryTier without reading the passed properties.
 */
package app.luna;

import com.apple.atve.luna.DevicePropertiesInterface;

import device.DeviceUtils;

public abstract class DeviceProperties {

	public static int getMemoryGroup(DevicePropertiesInterface properties) {

		return DeviceUtils.getMemoryTier();

	}

}
