package config;

/**
 * The device settings of this build, the amazon flavour's release: vendor AMAZON (0) and build
 * variant RELEASE (0), as DeviceTraits codes them.
 */
public abstract class DeviceConfig {
    public static final Integer vendor = 0;
    public static final Integer buildVariant = 0;
}
