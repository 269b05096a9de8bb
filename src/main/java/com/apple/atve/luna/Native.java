/*
 * Declares static native methods whose arguments carry ints, strings, booleans, a Surface, touch
 * points, capability objects and callback objects. Integer code tables and single-bit flag sets
 * sit next to them, along with three plain data classes of public fields. getCdmMode is the only
 * method with a Java body. Calling any native method before a loaded native library provides it
 * throws UnsatisfiedLinkError.
 */
package com.apple.atve.luna;

import android.view.Surface;

import androidx.annotation.Keep;

import com.apple.atve.generic.LunaControlMessage;

import app.core.DeviceTraits;

@Keep
public class Native {

    /**
     * Sequential codes 0 to 4; each is a whole value, not a bit, so two cannot be combined in one
     * int.
     */
    public static final int LUNA_EVENT_WINDOW_MINIMIZED = 0;
    public static final int LUNA_EVENT_WINDOW_MAXIMIZED = 1;
    public static final int LUNA_EVENT_ACTIVITY_STOP = 2;
    public static final int LUNA_EVENT_ACTIVITY_DESTROY = 3;
    public static final int LUNA_EVENT_WINDOW_UNFOCUSED = 4;

    public static final int FRAME_RESULT_NO_ROOT = 0;
    public static final int FRAME_RESULT_FRAME_DRAWN = 1;
    public static final int FRAME_RESULT_FRAME_NO_CHANGE = 2;
    public static final int FRAME_RESULT_APP_TERMINATED = 3;

    /**
     * Numeric order differs from declaration order: INTERNAL is 1 though listed last, and the HDCP
     * levels are 3, 4 and 5, so type >= DISPLAY_TYPE_HDCP_1_4 selects only 1.4 and 2.2.
     */
    public static final int DISPLAY_TYPE_UNKNOWN = -1; // An unknown type.
    public static final int DISPLAY_TYPE_NONE = 0; // The display is not currently connected.
    public static final int DISPLAY_TYPE_CLEAR = 2; // The display is connected and not encrypted.
    public static final int DISPLAY_TYPE_HDCP_1_0 = 3; // The display is connected and encrypted with HDCP 1.0.
    public static final int DISPLAY_TYPE_HDCP_1_4 = 4; // The display is connected and encrypted with HDCP 1.4.
    public static final int DISPLAY_TYPE_HDCP_2_2 = 5; // The display is connected and encrypted with HDCP 2.2.
    public static final int DISPLAY_TYPE_INTERNAL = 1; // The display is internal.

    // Cap flags
    public static final int DISPLAY_CAP_FLAGS_NONE = 0x00000000;
    public static final int DISPLAY_CAP_FLAGS_SUPPORTS_VIDEO_HDR10 = 0x00000001; // The display supports HDR10.
    public static final int DISPLAY_CAP_FLAGS_SUPPORTS_VIDEO_DOLBY_VISION = 0x00000002; // The display supports DolbyVision.
    public static final int DISPLAY_CAP_FLAGS_SUPPORTS_VIDEO_HDR10_PLUS = 0x00000004; // The display supports HDR10+.
    public static final int DISPLAY_CAP_FLAGS_SUPPORTS_AUDIO_AC3 = 0x00000020; // The display supports AC3 audio
    public static final int DISPLAY_CAP_FLAGS_SUPPORTS_AUDIO_EAC3 = 0x00000040; // The display supports EAC3 audio
    public static final int DISPLAY_CAP_FLAGS_SUPPORTS_AUDIO_EAC3_JOC = 0x00000080; // The display supports EAC3 JOC audio
    /**
     * 0x20 | 0x40 | 0x80 = 0xE0; flags & this mask is non-zero when any audio flag is set, and the
     * video bits 0x1 to 0x4 fall outside it.
     */
    public static final int DISPLAY_CAP_MASK_SUPPORTS_AUDIO = DISPLAY_CAP_FLAGS_SUPPORTS_AUDIO_AC3 | DISPLAY_CAP_FLAGS_SUPPORTS_AUDIO_EAC3 | DISPLAY_CAP_FLAGS_SUPPORTS_AUDIO_EAC3_JOC;


    /**
     * Single bits: video codecs at 0x1 and 0x2, audio at 0x10 to 0x80, HDR at 0x400 to 0x1000.
     * AVC, HEVC, AAC and EAC3 together give 0x53. The decoder's audio bits for AC3, EAC3 and EAC3
     * JOC match the display ones, but its HDR bits do not.
     */
    public static final int DECODER_CAP_FLAGS_SUPPORTS_NONE = 0x00000000;
    public static final int DECODER_CAP_FLAGS_SUPPORTS_VIDEO_AVC = 0x00000001;
    public static final int DECODER_CAP_FLAGS_SUPPORTS_VIDEO_HEVC = 0x00000002;
    public static final int DECODER_CAP_FLAGS_SUPPORTS_VIDEO_HDR10 = 0x00000400;
    public static final int DECODER_CAP_FLAGS_SUPPORTS_VIDEO_DOLBY_VISION = 0x00000800;
    public static final int DECODER_CAP_FLAGS_SUPPORTS_VIDEO_HDR10_PLUS = 0x00001000;
    public static final int DECODER_CAP_FLAGS_SUPPORTS_AUDIO_AAC = 0x00000010;
    public static final int DECODER_CAP_FLAGS_SUPPORTS_AUDIO_AC3 = 0x00000020;
    public static final int DECODER_CAP_FLAGS_SUPPORTS_AUDIO_EAC3 = 0x00000040;
    public static final int DECODER_CAP_FLAGS_SUPPORTS_AUDIO_EAC3_JOC = 0x00000080; // The decoder supports EAC3 JOC audio

    public static final int PROFILE_ANY = -1;

    public static final int DEVICE_MEMORY_GROUP_LOW = 0;
    public static final int DEVICE_MEMORY_GROUP_MEDIUM = 1;

    /**
     * Each profile is its own bit, so profiles 5 and 8 together are 0x20 | 0x100 = 0x120.
     */
    public static final int DOLBY_VISION_PROFILE_4 = 0x10;
    public static final int DOLBY_VISION_PROFILE_5 = 0x20;
    public static final int DOLBY_VISION_PROFILE_7 = 0x80;
    public static final int DOLBY_VISION_PROFILE_8 = 0x100;
    public static final int DOLBY_VISION_PROFILE_9 = 0x200;

    /**
     * UNKNOWN is -1, so a zero state means NOT_PLAYING rather than unknown.
     */
    public static final int PLAYER_STATE_UNKNOWN = -1;
    public static final int PLAYER_STATE_NOT_PLAYING = 0;
    public static final int PLAYER_STATE_PRE_PLAYING = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_SEEKING = 3;
    public static final int PLAYER_STATE_ERROR = 4;

    /**
     * Single high bits for DeviceProfile.quirks, combined with OR. For example, the aspect-ratio
     * and zero-max quirks together are 0x44000000. A bit at 0x80000000 would make the int
     * negative.
     */
    public static final int QUIRK_FLAG_NONE = 0x00000000;
    /**
     * The six quirks occupy bits 0x02000000 to 0x40000000, declared out of numeric order; none
     * overlap.
     */
    public static final int QUIRK_DISABLE_ASPECT_RATIO_CHANGES = 0x04000000;
    public static final int QUIRK_DO_NOT_SET_AMEDIAFORMAT_KEY_MAX_INPUT_SIZE = 0x02000000;
    public static final int QUIRK_USE_HIGHER_PLAYER_MAX_BUFFER_LENGTH_SECS = 0x08000000;
    public static final int QUIRK_USE_CODECS_SUPPORTING_MAX_DISPLAY_RESOLUTIONS = 0x10000000;
    public static final int QUIRK_SET_ZERO_TO_MAX_WIDTH_HEIGHT = 0x40000000;
    public static final int QUIRK_DISABLE_DECODE_VIA_AUDIOTRACK = 0x20000000;

    public static native void init(int cdmMode);

    public static native int drawFrame();

    public static native void initLuna(String installRoot, int width, int height, int xdpi, int ydpi, int refreshRate, String[] args);

    public static native void vcSeek(int milliseconds);

    public static native void vcTrackSkip(boolean isForwardSkip);

    public static native void ttsUtteranceStarted(int axutteranceId);

    public static native void ttsUtteranceEnded(int axutteranceId);

    public static native void talkBackLongpress();

    public static native void ttsEngineKeyEvent(boolean mapped);

    public static native void ttsEngineError(int error);

    public static native void postLunaEvent(int event);

    public static native void surfaceDimensionsChanged(int width, int height, int xdpi, int ydpi);

    public static native void surfaceRestored();

    public static native void registerAXVirtualViews(AxVirtualViewInterface axvirtualviewinterface);
    public static native void registerDeviceProperties(DevicePropertiesInterface devicePropertiesInterface);
    public static native void registerMediaMetaData(LunaMediaMetaDataInterface lunaMediaMetaDataInterface);
    public static native void registerTextToSpeech(LunaTextToSpeechInterface lunaTextToSpeechInterface);
    public static native void registerControlMessage(LunaControlMessage lunaControlMessageInterface);

    public static native void registerSecureStorage(SecureStorageInterface secureStorageInterface);

    public static native void virtualViewWasFocused(int virtualViewId);

    public static native void sendControlMessageResponse(int id, boolean isSuccess, String response);

    public static native void onCaptionStatusChanged(boolean captionStatus);

    public static native void onCaptionLanguageChanged(String code);

    public static native void onScreenReaderStatusChanged(boolean screenReaderStatus);

    public static native void OnNetworkConnectivityChanged(String networkStatus);

    public static native void onAudioMuteStatusChanged(boolean isMute);

    public static native void deepLink(String url);

    public static native void keyInput(int keyCode, int unicodeChar, boolean pressed);

    /**
     * With varargs, callers pass TouchPoint objects or an array; passing none gives an empty
     * array.
     */
    public static native void multiTouchInput(boolean cancelled, TouchPoint... points);

    public static native void audioOutputChanged(boolean isBluetooth);

    public static native void mediaDecoderCapsChanged(Native.DecoderCaps decoderCaps);
    ////// Media Code //////

    public static native void mediaRegisterVideo(Surface surface, MediaRenderInterface mediaRenderInterface);

    public static native void displayCapsChanged(DisplayCaps displayCaps);

    /**
     * All fields default to zero until set.
     */
    @Keep
    public static class TouchPoint
    {
        public int id;
        public float x, y;
        public float pressure;
    }

    /**
     * The defaults describe no display: zero size and refresh rate, no flags, and
     * DISPLAY_TYPE_NONE. With DISPLAY_CAP_FLAGS bits ORed into flags, HDR10 with AC3 gives 0x21.
     */
    @Keep
    public static class DisplayCaps
    {
        public int displayWidth=0;
        public int displayHeight=0;
        public float refreshRate=0;
        public int flags = 0; // capability flags
        public int displayType = DISPLAY_TYPE_NONE;
    }

    /**
     * All fields default to 0, and a flags value of 0 equals DECODER_CAP_FLAGS_SUPPORTS_NONE;
     * maximum sizes are held separately for AVC and HEVC.
     */
    @Keep
    public static class DecoderCaps
    {
        public int avcMaxWidth;
        public int avcMaxHeight;
        public int hevcMaxWidth;
        public int hevcMaxHeight;
        public int maxVideoBuffer;
        public int videoBitrateLimitPeak;
        public int videoBitrateLimitAvg;
        public int maxSampleSize;
        public int flags; // capability flags
        public int highestPlayableFrameRate;
    }

    /**
     * Has exactly two results, 0 on Amazon devices and 2 otherwise; 1 is never returned.
     */
    public static int getCdmMode()
    {
        if (DeviceTraits.isAmazonDevice()){
            return 0;
        }
        else {
            return 2;
        }
    }
}
