/*
 * Collects the device's decoder capabilities and routes key input and text-to-speech between
 * Android and the native layer. reportDecoderCaps walks every platform decoder and uses the
 * profile, level and software-decoder helpers to build one Native.DecoderCaps, then hands it to
 * Native.mediaDecoderCapsChanged. onKeyDown and onKeyUp send most keys to dispatchNativeKey and
 * leave the rest to the framework. Subclasses must set deviceProperties and iapManager before
 * reportDecoderCaps or cleanup run. cleanup tears down receivers, native registrations and the
 * shared background thread, then ends the process.
 */
package app.core;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import com.apple.atve.generic.LunaDeviceProperties;
import com.apple.atve.generic.LunaTextToSpeech;
import com.apple.atve.iap.IapManagerInterface;
import com.apple.atve.luna.Native;

import app.luna.LunaRenderer;
import logging.Logger;

abstract public class LunaActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Stays null until startTextToSpeech runs; stopTextToSpeech and onPause check for null, so
     * calling them before it is harmless.
     */
    protected LunaTextToSpeech textToSpeech = null;
    /**
     * Never assigned in this class; getDeviceProperties returns null until a subclass sets it, and
     * cleanup dereferences it unconditionally.
     */
    protected LunaDeviceProperties deviceProperties;
    /**
     * Never assigned here; cleanup calls shutdown on it, so it must be set before cleanup runs.
     */
    protected IapManagerInterface iapManager;

    /**
     * Logs each profile/level pair in hex for diagnostics only; it does not affect the reported
     * capabilities.
     */
    private void logProfileLevels(MediaCodecInfo.CodecCapabilities codecCaps, String format) {
        for( MediaCodecInfo.CodecProfileLevel p_l : codecCaps.profileLevels) {
            Logger.info("caps", String.format("%s support profile %X, level %X", format, p_l.profile, p_l.level));
        }
    }

    /**
     * Returns true as soon as one advertised entry meets or exceeds both targets. With a target
     * level of 0, as every caller passes, only the profile value decides. An empty profileLevels
     * array gives false.
     */
    private boolean supportsProfileLevel(MediaCodecInfo.CodecCapabilities codecCaps, int target_profile, int target_level) {
        for( MediaCodecInfo.CodecProfileLevel p_l : codecCaps.profileLevels) {
            if(p_l.profile >= target_profile && p_l.level >= target_level)
                return true;
        }
        return false;
    }

    /**
     * Needs an exact profile match, unlike supportsProfileLevel's at-least comparison; any level
     * is accepted.
     */
    private boolean hasProfile(MediaCodecInfo.CodecCapabilities codecCaps, int target_profile) {
        for( MediaCodecInfo.CodecProfileLevel p_l : codecCaps.profileLevels) {
            if(p_l.profile == target_profile)
                return true;
        }
        return false;
    }

    private static boolean is_software_only_codec(MediaCodecInfo codecInfo)
    {
        return codecInfo.isSoftwareOnly();
    }

    /**
     * Decides whether a decoder counts as software, which keeps it out of the AVC and HEVC
     * maximum-resolution tracking in reportDecoderCaps.
     */
    private static boolean is_software_decoder(MediaCodecInfo codecInfo, String format) {
        // From Android Q the platform reports this directly, so the name rules below only apply on
        // older releases.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return is_software_only_codec(codecInfo);
        }

        // Before Q, every audio decoder counts as software, whatever its name.
        if (format.startsWith("audio")) {
            return true;
        }

        // Lowercasing makes the prefix checks case-insensitive, so "OMX.google.h264.decoder"
        // matches "omx.google.". "OMX.qcom.video.decoder.avc" matches none of the software rules
        // and reaches the omx./c2. check, which returns false.
        String codecName = codecInfo.getName().toLowerCase();
        if (codecName.startsWith("arc.")) {
            return false;
        }
        if (codecName.startsWith("omx.google.")
                || codecName.startsWith("omx.ffmpeg.")) {
            return true;
        }
        if (codecName.startsWith("omx.sec.")
                && codecName.contains(".sw.")) {
            return true;
        }
        if (codecName.equals("omx.qcom.video.decoder.hevcswvdec")) {
            return true;
        }
        if (codecName.startsWith("c2.android.")
                || codecName.startsWith("c2.google.")) {
            return true;
        }
        if(codecName.startsWith("omx.") || codecName.startsWith("c2.")) {
            // any other omx./c2. codec is treated as hardware accelerated
            return false;
        }
        // A name with none of the known prefixes, for example a vendor name not starting with omx.
        // or c2., counts as software.
        return true;
    }

    public LunaDeviceProperties getDeviceProperties() {
        return deviceProperties;
    }

    /**
     * Tells the text-to-speech engine about the press or release first, then sends the key code
     * and its Unicode character to the native input. Returning true marks the event as consumed,
     * so the framework never sees forwarded keys.
     */
    protected boolean dispatchNativeKey(int keyCode, KeyEvent event, boolean pressed) {
        Logger.info("InputKey", "onNativeKey: " + keyCode + " keyevent: " + event);
        Native.ttsEngineKeyEvent(pressed);
        Native.keyInput(keyCode,event.getUnicodeChar(),pressed);
        return true;
    }

    protected void startTextToSpeech() {
        // Creates a new engine on each call and registers it with the native layer, replacing any
        // earlier registration.
        textToSpeech = new LunaTextToSpeech(this,
                this.getApplication().getApplicationContext().getPackageName());
        Native.registerTextToSpeech(textToSpeech);
    }

    /**
     * Only acts if an engine was started. It drops the Java reference and unregisters the native
     * side by registering null.
     */
    protected void stopTextToSpeech() {
        if (textToSpeech != null) {
            textToSpeech = null;
            Native.registerTextToSpeech(null);
        }
    }

    /**
     * Starts from zeroed sizes and flags and copies the bitrate, frame-rate and buffer limits from
     * the device properties. It then ORs in a flag for each supported type and keeps the largest
     * hardware AVC and HEVC resolutions. Duplicate decoders for one type only set the same bit
     * again.
     */
    protected void reportDecoderCaps(LunaDeviceProperties deviceProperties) {
        // REGULAR_CODECS limits the list to codecs usable under normal conditions, leaving out
        // tunneled-only or other special variants.
        MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        MediaCodecInfo[] codecInfoList = codecList.getCodecInfos();
        Native.DecoderCaps decoderCaps = new Native.DecoderCaps();
        decoderCaps.flags = 0;
        decoderCaps.avcMaxWidth = 0;
        decoderCaps.avcMaxHeight = 0;
        decoderCaps.hevcMaxWidth = 0;
        decoderCaps.hevcMaxHeight = 0;
        decoderCaps.videoBitrateLimitAvg = deviceProperties.getVideoBitrateLimitAvg();
        decoderCaps.videoBitrateLimitPeak = deviceProperties.getVideoBitrateLimitPeak();
        decoderCaps.highestPlayableFrameRate = deviceProperties.getHighestPlayableFrameRate();
        decoderCaps.maxVideoBuffer = deviceProperties.getMaxVideoBuffer();
        decoderCaps.maxSampleSize = 0;
        Logger.info("caps", "Supported codecs:");
        for(MediaCodecInfo codecInfo : codecInfoList) {
            // Only decoders matter here; encoders advertise the same MIME types and would
            // otherwise set decode flags.
            if (codecInfo.isEncoder()) {
                continue;
            }
            // Each supported type matches at most one branch. Unrecognised types are ignored, so a
            // decoder with none of these types changes nothing.
            for (String mimeType : codecInfo.getSupportedTypes()) {
                // QUIRK_DISABLE_HEVC turns off both the HEVC and the Dolby Vision branch.
                if (mimeType.equalsIgnoreCase("video/hevc") && !deviceProperties.hasQuirk(LunaDeviceProperties.QUIRK_DISABLE_HEVC)) {
                    MediaCodecInfo.CodecCapabilities codecCaps = codecInfo.getCapabilitiesForType("video/hevc");
                    logProfileLevels(codecCaps, "video/hevc");
                    // Level 0 means any level passes, so this checks only that some profile value
                    // reaches Main10.
                    if(!supportsProfileLevel(codecCaps, MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10, 0)) {
                        // this IS a hard requirement
                        Logger.info("caps", codecCaps.getMimeType() + " NOT supported");
                    } else {
                        // requires at least the HEVC Main10 profile
                        decoderCaps.flags |= Native.DECODER_CAP_FLAGS_SUPPORTS_VIDEO_HEVC;
                        MediaCodecInfo.VideoCapabilities videoCaps = codecCaps.getVideoCapabilities();
                        int maxWidth = videoCaps.getSupportedWidths().getUpper();
                        int maxHeight = videoCaps.getSupportedHeights().getUpper();
                        Logger.info("caps", codecCaps.getMimeType() + " raw Supported (" + maxWidth + "x" + maxHeight + "), HEVC Max (" + decoderCaps.hevcMaxWidth + "x" + decoderCaps.hevcMaxHeight + ")");
                        // Compares by area, not width and height separately. Software decoders
                        // never count, so if every HEVC decoder is software the reported maximum
                        // stays 0x0. A hardware 4096x2176 decoder replaces an earlier 3840x2160
                        // one because 8912896 > 8294400.
                        if (!is_software_decoder(codecInfo, mimeType) &&(maxWidth * maxHeight) > (decoderCaps.hevcMaxWidth * decoderCaps.hevcMaxHeight)) {
                            decoderCaps.hevcMaxWidth = maxWidth;
                            decoderCaps.hevcMaxHeight = maxHeight;
                        }
                        if (maxWidth >= 3840 && maxHeight >= 2160) {
                            // decoder has 4k support
                            decoderCaps.maxSampleSize = 4800000;
                        }
                        Logger.info("caps", codecCaps.getMimeType() + " supported (" + maxWidth + "x" + maxHeight + ")");
                    }
                    // The HDR10+ and HDR10 checks run whether or not the Main10 check above
                    // passed.
                    if(supportsProfileLevel(codecCaps, MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10Plus, 0)) {
                        Logger.info("caps", "HEVC HDR10+ supported");
                        decoderCaps.flags |= Native.DECODER_CAP_FLAGS_SUPPORTS_VIDEO_HDR10_PLUS;
                    }
                    if(supportsProfileLevel(codecCaps, MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10, 0)) {
                        Logger.info("caps", "HEVC HDR10 supported");
                        decoderCaps.flags |= Native.DECODER_CAP_FLAGS_SUPPORTS_VIDEO_HDR10;
                    }
                } else if (mimeType.equalsIgnoreCase("video/dolby-vision") && !deviceProperties.hasQuirk(LunaDeviceProperties.QUIRK_DISABLE_DOLBY_VISION) && !deviceProperties.hasQuirk(LunaDeviceProperties.QUIRK_DISABLE_HEVC)) {
                    MediaCodecInfo.CodecCapabilities codecCaps = codecInfo.getCapabilitiesForType("video/dolby-vision");
                    logProfileLevels(codecCaps, "video/dolby-vision");
                    MediaCodecInfo.VideoCapabilities videoCaps = codecCaps.getVideoCapabilities();
                    int maxWidth = videoCaps.getSupportedWidths().getUpper();
                    int maxHeight = videoCaps.getSupportedHeights().getUpper();
                    // maxSampleSize is set from the size alone, regardless of the DvheStn profile check
                    // below.
                    if (maxWidth >= 3840 && maxHeight >= 2160) {
                        // decoder has 4k support
                        decoderCaps.maxSampleSize = 4800000;
                    }
                    // Dolby Vision support needs the DvheStn profile exactly; the flag is
                    // independent of the HEVC flag set elsewhere.
                    if(!hasProfile(codecCaps, MediaCodecInfo.CodecProfileLevel.DolbyVisionProfileDvheStn)) {
                        Logger.info("caps", codecCaps.getMimeType() + " NOT supported");
                    } else {
                        decoderCaps.flags |= Native.DECODER_CAP_FLAGS_SUPPORTS_VIDEO_DOLBY_VISION;
                        Logger.info("caps", codecCaps.getMimeType() + " supported");
                    }
                } else if (mimeType.equalsIgnoreCase("video/avc")) {
                    MediaCodecInfo.CodecCapabilities codecCaps = codecInfo.getCapabilitiesForType("video/avc");
                    MediaCodecInfo.VideoCapabilities videoCaps = codecCaps.getVideoCapabilities();
                    int maxWidth = videoCaps.getSupportedWidths().getUpper();
                    int maxHeight = videoCaps.getSupportedHeights().getUpper();
                    // AVC is capped at 1920x1080
                    if (!is_software_decoder(codecInfo, mimeType) && (maxWidth * maxHeight) > (decoderCaps.avcMaxWidth * decoderCaps.avcMaxHeight)) {
                        // The area test uses the raw size while the stored values are capped. A
                        // hardware 3840x2160 decoder is stored as 1920x1080. A later 2048x1152
                        // decoder then passes the test (2359296 > 2073600) but stores 1920x1080
                        // again.
                        decoderCaps.avcMaxWidth = Math.min(maxWidth, 1920);
                        decoderCaps.avcMaxHeight = Math.min(maxHeight, 1080);
                        // maxSampleSize is left alone, so a 4K HEVC or Dolby Vision decoder seen
                        // earlier keeps its value.
                    }
                    // The AVC flag is set for software decoders too; only the size tracking above
                    // excludes them.
                    decoderCaps.flags |= Native.DECODER_CAP_FLAGS_SUPPORTS_VIDEO_AVC;
                    Logger.info("caps", codecCaps.getMimeType() + " supported (" + maxWidth + "x" + maxHeight + ")");
                }
                else if (mimeType.equalsIgnoreCase("audio/mp4a-latm")) {
                    // Audio flags accept software decoders as well; the AC3 and EAC3 quirks can
                    // suppress AC3 and both EAC3 types.
                    decoderCaps.flags |= Native.DECODER_CAP_FLAGS_SUPPORTS_AUDIO_AAC;
                }
                else if (mimeType.equalsIgnoreCase("audio/ac3")) {
                    if (!deviceProperties.hasQuirk(LunaDeviceProperties.QUIRK_DISABLE_AC3_DECODING)) {
                        decoderCaps.flags |= Native.DECODER_CAP_FLAGS_SUPPORTS_AUDIO_AC3;
                    }
                }
                else if (mimeType.equalsIgnoreCase("audio/eac3")) {
                    if (!deviceProperties.hasQuirk(LunaDeviceProperties.QUIRK_DISABLE_EAC3_DECODING)) {
                        decoderCaps.flags |= Native.DECODER_CAP_FLAGS_SUPPORTS_AUDIO_EAC3;
                        Logger.info("caps", "EAC3 codecName: " + codecInfo.getName());
                    }
                }
                else if (mimeType.equalsIgnoreCase("audio/eac3-joc")) {
                    if (!deviceProperties.hasQuirk(LunaDeviceProperties.QUIRK_DISABLE_EAC3_DECODING)) {
                        decoderCaps.flags |= Native.DECODER_CAP_FLAGS_SUPPORTS_AUDIO_EAC3_JOC;
                    }
                }

            }
        }
        // Each flag mask is printed as its integer bit value, or 0 when the type is unsupported.
        Logger.info("caps", String.format("MaxDecodeSize: - AVC: %s (%dx%d) HEVC: %s (%dx%d)", decoderCaps.flags & Native.DECODER_CAP_FLAGS_SUPPORTS_VIDEO_AVC, decoderCaps.avcMaxWidth, decoderCaps.avcMaxHeight, decoderCaps.flags & Native.DECODER_CAP_FLAGS_SUPPORTS_VIDEO_HEVC, decoderCaps.hevcMaxWidth, decoderCaps.hevcMaxHeight));

        // With this quirk the sample size comes only from the largest decodable size, overriding
        // the 4800000 set for 4K decoders. Width and height each take their own maximum, so AVC
        // 1920x1080 with HEVC 3840x2160 gives 3840x2160.
        if (deviceProperties.hasQuirk(Native.QUIRK_DO_NOT_SET_AMEDIAFORMAT_KEY_MAX_INPUT_SIZE)) {
            // derive the max sample size from the largest decodable frame
            decoderCaps.maxSampleSize = computeMaxSampleSize(Math.max(decoderCaps.avcMaxWidth, decoderCaps.hevcMaxWidth), Math.max(decoderCaps.avcMaxHeight, decoderCaps.hevcMaxHeight));
        }

        // Sends the capabilities to the native layer once, after every decoder has been examined.
        Native.mediaDecoderCapsChanged(decoderCaps);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        System.out.println("onConfigurationChanged - screen: " + configuration.screenWidthDp + "x" + configuration.screenHeightDp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.info("InputKey", "keydown: " + keyCode + " keyevent: " + event );
        // Excluded keys go to the superclass so the system handles them; all others reach the
        // native input.
        if(!isForwardedKey(keyCode)) {
            return super.onKeyDown(keyCode, event);
        } else {
            return dispatchNativeKey(keyCode, event, true);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Logger.info("InputKey", "keyup: " + keyCode + " keyevent: " + event);
        if(!isForwardedKey(keyCode)) {
            return super.onKeyUp(keyCode, event);
        } else {
            return dispatchNativeKey(keyCode, event, false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops any speech in progress when the activity leaves the foreground; the engine stays
        // registered for resume.
        if (textToSpeech != null) {
            textToSpeech.androidCancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onTrimMemory(int level)
    {
        Logger.warn("Lifecycle", "onTrimMemory Called with level: " + level);
        super.onTrimMemory(level);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // The flags are reapplied each time focus returns, so the system bars are hidden again
        // after anything that revealed them.
        if(hasFocus)
        {
            // hide the system bars in immersive mode
            getWindow().getDecorView().setSystemUiVisibility(
                    android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                            | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
    }

    /**
     * Teardown order: drop receivers and native registrations, report the destroyed state, stop
     * in-app purchases, drain and join the background thread, then kill the process.
     * deviceProperties and iapManager must be non-null here.
     */
    protected void cleanup() {
        Logger.info("Lifecycle", "cleanup");
        if (deviceProperties.hasBuiltinDisplay()) {
            deviceProperties.unregisterVolumeChangedReceiver();
        }
        if (LunaApplication.getInstance().receiver != null) {
            // Only unregisters when a receiver was stored; the field itself is left unchanged.
            unregisterReceiver(LunaApplication.getInstance().receiver);
        }
        Native.registerDeviceProperties(null);
        LunaApplication.getInstance().eventDispatcher.handleStateEvent(LunaRenderer.StateEvent.STATE_EVENT_ACTIVITY_DESTROYED);
        iapManager.shutdown();
        // quitSafely lets messages already due finish before the looper stops, and join blocks
        // until the thread ends, so no background work runs while the process is being killed.
        LunaApplication.getBackgroundThread().quitSafely();
        try {
            LunaApplication.getBackgroundThread().join();
        } catch (Exception e) {
            Logger.error("Lifecycle", "Exception recevied while joining background thread", e);
        }
        Logger.info("Lifecycle", "We are done. Calling  killProcess !!!!");
        // Ends the whole process rather than just finishing the activity, so nothing after this
        // line runs.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Rounds each dimension up to whole 16x16 blocks, assumes 3 bytes per pixel, and divides by
     * twice the buffer count. For 1280x720: 80x45 = 3600 blocks, under 1920x1080 so 2 buffers,
     * 3600*768 = 2764800 / 4 = 691200. For 3840x2160: 32400 blocks, 4 buffers, 24883200 / 8 =
     * 3110400. A 0x0 input gives 0.
     */
    protected int computeMaxSampleSize(int maxWidth, int maxHeight) {
        // This compute the total requested framebuffer size
        int decodeWidth = ((maxWidth + 15) / 16) * 16;
        int decodeHeight = ((maxHeight + 15) / 16) * 16;
        int numBlocks = (decodeWidth / 16) * (decodeHeight / 16);
        int numBlockDemands = 2;
        // The rounded size is compared, so 1920x1080 itself (padded to 1920x1088, 8160 blocks,
        // 2088960 pixels) takes the larger count: 8160*768 / 8 = 783360.
        if (numBlocks * 16 * 16 > 1920 * 1080) {
            // > 1920x1080 wants twice as many buffers
            numBlockDemands <<= 1;
        }
        int framebufferSize = numBlocks * 3 * 256;

        // Maximum Sample Size
        return framebufferSize / (numBlockDemands * 2);
    }

    // keys handled by the system instead of being forwarded to the native layer
    protected boolean isForwardedKey(int keyCode) {
        // Returns false for exactly these seven codes and true for every other key.
        return keyCode != KeyEvent.KEYCODE_VOLUME_UP
                && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
                && keyCode != KeyEvent.KEYCODE_HEADSETHOOK
                && keyCode != KeyEvent.KEYCODE_VOLUME_MUTE
                && keyCode != KeyEvent.KEYCODE_TV
                && keyCode != KeyEvent.KEYCODE_MEDIA_NEXT
                && keyCode != KeyEvent.KEYCODE_MEDIA_PREVIOUS;
    }
}
