/*
 * Stand-in for the device's DRM service as far as the app asks it: the HDCP level of the connected
 * display. Robolectric has no MediaDrm; this shadow answers the level set here, HDCP 2.2 (a TV
 * plugged in) unless the host or a test sets another. robolectric.properties installs it.
 */
package host;

import android.media.MediaDrm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.UUID;

@Implements(MediaDrm.class)
public class DeviceMediaDrm {
    private static volatile int connectedHdcpLevel = MediaDrm.HDCP_V2_2;

    public static void setConnectedHdcpLevel(int level) {
        connectedHdcpLevel = level;
    }

    @Implementation
    protected void __constructor__(UUID uuid) {
    }

    @Implementation
    protected int getConnectedHdcpLevel() {
        return connectedHdcpLevel;
    }

    @Implementation
    protected void close() {
    }

    @Implementation
    protected void release() {
    }
}
