/*
 * Stand-in for the Amazon Appstore SDK's LicensingService. There is no licence server here, so
 * every licence check is answered NOT_LICENSED, later on the main looper.
 */
package com.amazon.device.drm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.drm.model.LicenseResponse;

public final class LicensingService {
    private LicensingService() {
    }

    public static void verifyLicense(Context context, LicensingListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onLicenseCommandResponse(
                new LicenseResponse(LicenseResponse.RequestStatus.NOT_LICENSED)));
    }

    /**
     * No store is installed, so the SDK runs in its sandbox mode.
     */
    public static String getAppstoreSDKMode() {
        return "SANDBOX";
    }
}
