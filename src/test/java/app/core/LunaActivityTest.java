/*
 * Tests how the main activity reports media decoder capabilities and routes remote keys to the
 * engine, under Robolectric with a device host and a call trace. Each test starts from a reset
 * host and main activity. Codecs are registered before the activity is created, so creation sees
 * them, and the engine calls recorded in the trace are then compared.
 */
package app.core;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.KeyEvent;

import com.apple.atve.amazon.appletv.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.util.List;

import host.Device;
import support.Host;
import support.Trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LunaActivityTest {
    @Before
    public void setUp() {
        Device.setUp();
        Host.resetMainActivity();
    }

    /**
     * Builds a codec entry for the shadow codec list. Each given profile gets level 1. A video
     * MIME type gets a video format of the given size with the flexible YUV 4:2:0 colour format,
     * and any other type gets a 48000 Hz two-channel audio format with no colour formats. Names
     * starting with c2.android are marked software-only.
     */
    private static MediaCodecInfo codec(String name, boolean encoder, String mime, int width, int height, int... profiles) {
        MediaCodecInfo.CodecProfileLevel[] levels = new MediaCodecInfo.CodecProfileLevel[profiles.length];
        for (int i = 0; i < profiles.length; i++) {
            levels[i] = new MediaCodecInfo.CodecProfileLevel();
            levels[i].profile = profiles[i];
            levels[i].level = 1;
        }
        MediaFormat format = mime.startsWith("video") ? MediaFormat.createVideoFormat(mime, width, height)
                : MediaFormat.createAudioFormat(mime, 48000, 2);
        return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder).setIsSoftwareOnly(name.startsWith("c2.android"))
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setIsEncoder(encoder)
                        .setColorFormats(mime.startsWith("video") ? new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible} : null).setProfileLevels(levels).build()).build();
    }

    @Test
    public void decoderCapsReportTheHardwareSizesAndTheFormats() {
        // The 4K HEVC decoder comes first: the AVC one after it must not undo its sample size.
        ShadowMediaCodecList.addCodec(codec("c2.vendor.hevc.decoder", false, "video/hevc", 3840, 2160, 2, 0x1000));
        // This AVC decoder reports 4096x2176, yet the expected caps keep the AVC limits at
        // 1920x1080.
        ShadowMediaCodecList.addCodec(codec("c2.vendor.avc.decoder", false, "video/avc", 4096, 2176, 8));
        // Neither the software-only 8K HEVC decoder nor the 8K encoder raises the HEVC limits: the
        // expected caps take 3840x2160 from the vendor decoder.
        ShadowMediaCodecList.addCodec(codec("c2.android.hevc.decoder", false, "video/hevc", 7680, 4320, 1));
        ShadowMediaCodecList.addCodec(codec("c2.vendor.hevc.encoder", true, "video/hevc", 7680, 4320, 2, 0x2000));
        ShadowMediaCodecList.addCodec(codec("c2.android.aac.decoder", false, "audio/mp4a-latm", 0, 0));
        ShadowMediaCodecList.addCodec(codec("c2.vendor.eac3.decoder", false, "audio/eac3", 0, 0));
        Trace trace = Trace.start();

        // Creating the activity sends the caps, and exactly one mediaDecoderCapsChanged call is
        // expected.
        Robolectric.buildActivity(MainActivity.class).create();

        assertEquals(List.of("mediaDecoderCapsChanged {avcMaxWidth=1920,avcMaxHeight=1080,hevcMaxWidth=3840,hevcMaxHeight=2160,"
                + "maxVideoBuffer=0,videoBitrateLimitPeak=18000000,videoBitrateLimitAvg=13000000,maxSampleSize=4800000,"
                + "flags=1107,highestPlayableFrameRate=30}"), trace.calls("mediaDecoderCapsChanged"));
    }

    @Test
    public void keysGoToTheEngineButVolumeStaysWithTheSystem() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        Trace trace = Trace.start();

        // Each handled key produces a ttsEngineKeyEvent call and then keyInput with the keycode,
        // 0, and true for down or false for up; 23 is Android's DPAD_CENTER code.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)));
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER)));
        // Volume keys return false so the system keeps them, and they add no lines to the trace.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // Media next and previous reach the engine as 90 and 89, Android's fast-forward and rewind
        // keycodes.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_NEXT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)));
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_MEDIA_PREVIOUS, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS)));

        assertEquals(List.of("ttsEngineKeyEvent true", "keyInput 23 0 true", "ttsEngineKeyEvent false", "keyInput 23 0 false",
                "ttsEngineKeyEvent true", "keyInput 90 0 true", "ttsEngineKeyEvent false", "keyInput 89 0 false"), trace.lines());
    }
}
