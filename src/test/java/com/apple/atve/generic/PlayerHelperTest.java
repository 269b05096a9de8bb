/*
 * Checks that PlayerHelper carries out the engine's audio calls on one AudioTrack, follows audio
 * focus changes, names decoders from the codec list and forwards display mode requests. helper
 * builds it over an AmazonBroadcastReceiver whose onDisplayCapsChanged records each request as
 * width x height @ rate before passing it on. Device.setUp runs before each activity is built.
 */
package com.apple.atve.generic;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.SurfaceView;

import com.apple.atve.amazon.appletv.AmazonDeviceProperties;

import app.amazon.audio.AmazonBroadcastReceiver;
import device.DisplayCapsController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import host.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerHelperTest {
    private final List<String> modeRequests = new ArrayList<>();

    private PlayerHelper helper(Activity activity) {
        AmazonDeviceProperties properties = new AmazonDeviceProperties(activity);
        AmazonBroadcastReceiver receiver = new AmazonBroadcastReceiver(properties, activity,
                new DisplayCapsController(activity, properties, true)) {
            @Override
            public void onDisplayCapsChanged(int width, int height, float rate) {
                modeRequests.add(width + "x" + height + "@" + rate);
                super.onDisplayCapsChanged(width, height, rate);
            }
        };
        return PlayerHelper.getInstance(new SurfaceView(activity), activity, receiver);
    }

    @Test
    public void theEnginesAudioCallsDriveOneAudioTrack() {
        Device.setUp();
        Activity activity = Robolectric.setupActivity(Activity.class);
        PlayerHelper helper = helper(activity);

        // The expected play states follow the track's lifecycle: stopped after setup, playing
        // after play, still playing after flush, paused after pause.
        assertTrue(helper.audioSetup("audio/mp4a-latm", 48000, 2, 1f));
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, helper.getAudioTrackPlayState());
        // Writing 4096 bytes from offset 0 of an 8192-byte direct buffer returns 4096, the count
        // written.
        assertEquals(4096, helper.audioWriteBuffer(ByteBuffer.allocateDirect(8192), 0, 4096));
        helper.audioPlay(1.0);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, helper.getAudioTrackPlayState());
        helper.audioSetVolume(0.5f);
        helper.audioFlush();
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, helper.getAudioTrackPlayState());
        helper.audioPause(2.0);
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, helper.getAudioTrackPlayState());
        assertEquals(0, helper.audioGetLevelInMs());

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The focus listener is taken from the last focus request the shadow recorded, so the test
        // can send changes as the system would.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(helper.hasAudioFocus());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // A transient loss also clears focus, and a later gain restores it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(helper.hasAudioFocus());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(helper.hasAudioFocus());

        helper.audioTeardown();
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, helper.getAudioTrackPlayState());
        // After teardown the track is stopped, and a write returns -6 rather than a byte count.
        assertEquals(-6, helper.audioWriteBuffer(ByteBuffer.allocateDirect(16), 0, 16));
    }

    @Test
    public void codecNamesAndDisplayModeRequestsAnswerTheEngine() {
        Device.setUp();
        // Registers one AC-3 decoder for audio/ac3 at 48000 Hz and 6 channels, with no profile
        // levels, in Robolectric's codec list.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.vendor.ac3.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat("audio/ac3", 48000, 6))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).build()).build());
        PlayerHelper helper = helper(Robolectric.setupActivity(Activity.class));

        assertEquals("c2.vendor.ac3.decoder", helper.getAudioCodecName("audio/ac3", -1));
        // Types with no registered decoder, here opus audio and AV1 video, give an empty string.
        assertEquals("", helper.getAudioCodecName("audio/opus", -1));
        assertEquals("", helper.getVideoCodecName("video/av01", -1, 1920, 1080));

        helper.setPreferredDisplayMode(1920, 1080, 23.976f);
        assertEquals(List.of("1920x1080@23.976"), modeRequests);
        // After the request, the helper does not report a mode switch in progress.
        assertFalse(helper.isSwitchingDisplayMode());
    }
}
