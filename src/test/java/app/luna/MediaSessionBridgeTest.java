/*
 * Checks that media session controls reach the engine through the bridge. Seeks are bounded by the
 * duration in the latest metadata, and skip and caption commands go to the engine. Play and pause
 * become key presses through the activity, and only while the activity is still reachable.
 */
package app.luna;

import android.support.v4.media.session.MediaSessionCompat;

import com.apple.atve.amazon.appletv.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.List;

import host.Device;
import support.Host;
import support.Trace;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MediaSessionBridgeTest {
    private MediaSessionBridge bridge;
    private MediaSessionCompat.Callback controls;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        Host.resetMainActivity();
        bridge = new MediaSessionBridge(Robolectric.buildActivity(MainActivity.class).create().get());
        // The session callback is private, so reflection reads the bridge's session, the compat
        // session's implementation and its getCallback. This lets the test call the controls
        // directly.
        Field session = MediaSessionBridge.class.getDeclaredField("session");
        session.setAccessible(true);
        Field impl = MediaSessionCompat.class.getDeclaredField("mImpl");
        impl.setAccessible(true);
        Object sessionImpl = impl.get(session.get(bridge));
        controls = (MediaSessionCompat.Callback) sessionImpl.getClass().getMethod("getCallback").invoke(sessionImpl);
    }

    @Test
    public void seeksReachTheEngineOnlyWithinTheDuration() {
        Trace trace = Trace.start();
        // Before any metadata there is no duration, and this seek is dropped.
        controls.onSeekTo(1000);
        bridge.updateMediaMetaData("{\"title\":\"Film\",\"duration\":120.7}");
        controls.onSeekTo(60000);
        // The duration 120.7 is read as seconds, so 60000 ms falls within it while 120800 ms lies
        // past the end and is dropped; a negative position is sent as 0.
        controls.onSeekTo(120800);
        controls.onSeekTo(-5);

        assertEquals(List.of("vcSeek 60000", "vcSeek 0"), trace.calls("vcSeek"));
    }

    @Test
    public void transportCommandsReachTheEngineAndTheActivity() throws Exception {
        Trace trace = Trace.start();
        controls.onSkipToNext();
        controls.onSkipToPrevious();
        controls.onSetCaptioningEnabled(true);
        controls.onPlay();
        controls.onPause();

        assertEquals(List.of("vcTrackSkip true", "vcTrackSkip false"), trace.calls("vcTrackSkip"));
        assertEquals(List.of("onCaptionStatusChanged true"), trace.calls("onCaptionStatusChanged"));
        // Play and pause each become a down and up press of Android's media play (126) and media
        // pause (127) keycodes.
        assertEquals(List.of("keyInput 126 0 true", "keyInput 126 0 false", "keyInput 127 0 true", "keyInput 127 0 false"),
                trace.calls("keyInput"));

        // As after the activity was destroyed and collected: play and pause reach no one.
        Field activity = MediaSessionBridge.class.getDeclaredField("activityRef");
        activity.setAccessible(true);
        ((WeakReference<?>) activity.get(bridge)).clear();
        controls.onPlay();
        controls.onPause();
        assertEquals(4, trace.calls("keyInput").size());
    }
}
