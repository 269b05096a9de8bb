package app.core;

import config.DeviceConfig;

/**
 * Compares DeviceConfig values with the fixed enum codes, not ordinals, so reordering constants is
 * harmless, but changing a code changes which devices match.
 */
abstract public class DeviceTraits {
    private enum Vendor {

        AMAZON(0),
        SONY(1),
        ANDROIDTV(2);

        private final int code;

        Vendor(int code) {
            this.code = code;
        }

        static int getCode(Vendor vendor) {
            return vendor.code;
        }
    }

    private enum BuildVariant {

        RELEASE(0),
        INTERNAL(1),
        LEGACY(2);

        private final int code;

        BuildVariant(int code) {
            this.code = code;
        }

        static int getCode(BuildVariant variant) {
            return variant.code;
        }
    }

    // Detect if we're running an Amazon device.
    public static boolean isAmazonDevice() {
        return DeviceConfig.vendor.intValue() == Vendor.getCode(Vendor.AMAZON);
    }

    // Detect internal builds
    public static boolean isInternalBuild() {
        return DeviceConfig.buildVariant.intValue() == BuildVariant.getCode(BuildVariant.INTERNAL);
    }

    // Detect Sony devices
    public static boolean isSonyDevice() {
        return DeviceConfig.vendor.intValue() == Vendor.getCode(Vendor.SONY);
    }

    // Devices whose HDMI output takes a fixed list of audio encodings instead of the plug
    // intent's
    public static boolean usesFixedAudioEncodings() {
        return isSonyDevice();
    }
}
