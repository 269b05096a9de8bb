/*
 * Compares the build's PRODUCT_FLAVOR number with fixed codes to tell which of three device
 * flavors the build is for.
 */
package com.apple.atve.lifecycle;

import com.apple.atve.BuildConfig;

public class ProductFlavor {
    public static boolean isAndroidTv() {
        return BuildConfig.PRODUCT_FLAVOR == Flavor.ANDROIDTV.value;
    }

    public static boolean isAmazon() {
        return BuildConfig.PRODUCT_FLAVOR == Flavor.AMAZON.value;
    }

    public static boolean isSony() {
        return BuildConfig.PRODUCT_FLAVOR == Flavor.SONY.value;
    }

    /**
     * A PRODUCT_FLAVOR other than 0, 1 or 2 makes all three checks return false.
     */
    private enum Flavor {
        AMAZON(0),
        SONY(1),
        ANDROIDTV(2);

        private final int value;

        Flavor(int value) {
            this.value = value;
        }


    }
}
