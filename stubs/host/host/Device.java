/*
 * The device that the host plays, as far as Robolectric lacks it: the AndroidKeyStore (see
 * keystore.AndroidKeyStoreProvider), the DRM service's HDCP level (see DeviceMediaDrm) and a
 * display that reports HDR10.
 */
package host;

import android.view.Display;

import keystore.AndroidKeyStoreProvider;

import org.robolectric.shadows.ShadowDisplay;

import static org.robolectric.Shadows.shadowOf;

public final class Device {
    private Device() {
    }

    public static void setUp() {
        AndroidKeyStoreProvider.install();
        shadowOf(ShadowDisplay.getDefaultDisplay()).setDisplayHdrCapabilities(Display.DEFAULT_DISPLAY,
                500f, 300f, 0.5f, Display.HdrCapabilities.HDR_TYPE_HDR10);
    }
}
