/*
 * Turns HDMI and settings broadcasts into audio capability flags for the display caps controller,
 * and forwards renderer state events to the app's dispatcher. Encodings come from the
 * surround-sound settings or from the HDMI intent. The Atmos bit comes only from the
 * audio_platform_capabilities JSON setting, which a content observer watches and
 * refreshAudioCapabilities writes into the default output mode. An optional DisplayModeSwitcher is
 * enabled and disabled along with the receiver and is handed each new display size and rate; while
 * it has a switch pending, it can cause HDMI intents to be dropped. The receiver also records when
 * the AirPlay engine reports that it is in the foreground.
 */
package app.amazon.audio;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import com.apple.atve.amazon.appletv.AmazonDeviceProperties;
import com.apple.atve.amazon.appletv.App;
import com.apple.atve.generic.LunaDeviceProperties;
import com.apple.atve.luna.Native;

import app.luna.LunaRenderer;
import device.DisplayCapsController;
import device.HdmiBroadcastReceiver;
import logging.Logger;

import org.json.JSONObject;

/**
 * Amazon HDMI receiver: reports the supported audio encodings (including Atmos)
 * and drives the display mode switcher.
 */

public class AmazonBroadcastReceiver extends HdmiBroadcastReceiver
{
    /**
     * Set to true only when an AirPlay state-change broadcast reports the foreground state;
     * volatile so a read on another thread sees that write.
     */
    private volatile boolean airplayInForeground = false;
    private DisplayModeSwitcher displayModeSwitcher = null;

    public AmazonBroadcastReceiver(LunaDeviceProperties luna, Context context, DisplayCapsController controller) {
        super(luna, context, controller);
        // From API 34 the switcher stays null. Every switcher path below is then skipped:
        // passthrough reports false and mode requests are dropped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            Logger.info("AmazonBroadcastReceiver", "Creating DisplayModeSwitcher");
            displayModeSwitcher = new DisplayModeSwitcher();
        }
        Uri uri = android.provider.Settings.Global.getUriFor("audio_platform_capabilities");
        // A Handler built with no Looper binds to the constructing thread's looper, so this
        // constructor must run on a thread that has one, and onChange runs there.
        ContentObserver contentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange)
            {
                super.onChange(selfChange);
                // While a mode switch is pending the change is not applied; the next change
                // notification or refresh call reads the setting again.
                if (displayModeSwitcher == null || !displayModeSwitcher.isSwitching()) {
                    refreshAudioCapabilities();
                }
            }
        };
        // The false argument limits notifications to this exact URI, not its descendants.
        App.getAppContext().getContentResolver().registerContentObserver(uri, false, contentObserver);
        // Seeds the Atmos bit once at construction, because the observer fires only on later
        // changes.
        refreshAudioCapabilities();
    }

    /**
     * The Atmos pass-through and EAC3 quirks force Atmos off. A missing setting, malformed JSON or
     * missing key throws, is caught, and yields false.
     */
    private boolean atmos_enabled() {
        if (deviceProperties.hasQuirk(AmazonDeviceProperties.QUIRK_DISABLE_ATMOS_PASS_THROUGH
                | LunaDeviceProperties.QUIRK_DISABLE_EAC3_DECODING)) {
            return false;
        }
        boolean enabled = false;
        String audio_platform_capabilities =
                android.provider.Settings.Global.getString(App.getAppContext().getContentResolver(),
                        "audio_platform_capabilities");
        Logger.debug("caps", "json: " + audio_platform_capabilities);
        try {
            JSONObject json = new JSONObject(audio_platform_capabilities);
            enabled = json.getJSONObject("audiocaps").getJSONObject("atmos").getBoolean("enabled");
        } catch (Exception e) {
            Logger.error("caps", "read json exception: " + e.toString());
        }
        if (enabled) {
            Logger.info("caps", "Atmos detected");
        } else {
            Logger.info("caps", "Atmos NOT detected");
        }
        return enabled;
    }

    @Override
    protected void notifyHdmiState (LunaRenderer.StateEvent e){
        Logger.debug("AmazonBroadcastReceiver", "dispatchRendererEvent " + e);
        App.getApp().eventDispatcher.handleStateEvent(e);
    }

    @Override
    protected int chooseAudioEncoding(Context context, Intent intent, int[] encodings) {
        Logger.debug("AmazonBroadcastReceiver", "getAudioCapabilitesHdmi ");
        // Starts empty; each recognised encoding ORs in its own flag, and the Atmos flag is added
        // at the end from the settings JSON.
        int caps = 0;

        int externalSurroundEnabled = Settings.Global.getInt(context.getContentResolver(),
                "external_surround_sound_enabled", 0);
        int useExternalSurroundFlag = Settings.Global.getInt(context.getContentResolver(),
                "use_external_surround_sound_flag", 0);
        Logger.debug("caps", "Build Model is: " + Build.MODEL);
        Logger.debug("caps", "useAmazonSurroundSoundEnabled: " + useExternalSurroundFlag);
        Logger.debug("caps", "isAmazonSurroundSoundEnabled: " + externalSurroundEnabled);
        // External surround sound enabled: report a fixed PCM/AC-3/E-AC-3 list
        if (externalSurroundEnabled == 1) {
            encodings = new int[] {AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_AC3, AudioFormat.ENCODING_E_AC3};
        } else {
            // With surround off, the intent's list replaces the given one only when the flag
            // setting is 0 and an intent exists; otherwise the caller's array is kept, for example
            // when the surround setting is 0 and the flag is 1.
            if (useExternalSurroundFlag == 0) {
                if (intent != null) {
                    // getIntArrayExtra gives null when the extra is absent, and the null check
                    // below then yields no encoding flags.
                    encodings =
                            intent.getIntArrayExtra(AudioManager.EXTRA_ENCODINGS);
                }
            }
        }

        Logger.debug("caps", "Audio encodings supported by HDMI:");
        if (encodings != null) {
            for (int encoding : encodings) {
                switch (encoding) {
                    case AudioFormat.ENCODING_AC3:
                        Logger.debug("caps", "\tAC-3");
                        caps |= Native.DISPLAY_CAP_FLAGS_SUPPORTS_AUDIO_AC3;
                        break;

                    case AudioFormat.ENCODING_E_AC3:
                        Logger.debug("caps", "\tEAC-3");
                        if (!deviceProperties.hasQuirk(LunaDeviceProperties.QUIRK_DISABLE_EAC3_DECODING)) {
                            caps |= Native.DISPLAY_CAP_FLAGS_SUPPORTS_AUDIO_EAC3;
                        }
                        break;

                    // No flag is set here because the JOC bit comes only from atmos_enabled, so a
                    // sink that lists JOC while the setting says otherwise gets no Atmos.
                    case AudioFormat.ENCODING_E_AC3_JOC:
                        Logger.debug("caps", "\tEAC-3-JOC (ignored)");
                        break;

                    default:
                        Logger.debug("caps", "\tUnknown encoding (" + encoding + ")");
                        break;
                }
            }
        }

        if (atmos_enabled()) {
            caps |= Native.DISPLAY_CAP_FLAGS_SUPPORTS_AUDIO_EAC3_JOC;
        }

        return caps;
    }

    @Override
    public boolean isAudioPassthroughSupported() {
        // This is the switcher's pending-switch flag, so it is true only between a mode request
        // and an HDMI replug or the five-second timeout.
        if (displayModeSwitcher != null) {
            return displayModeSwitcher.isSwitching();
        }
        return false;
    }

    @Override
    public void onStarted() {
        super.onStarted();
        if (displayModeSwitcher != null) {
            // enable takes the mode on screen as the size floor and fallback, then reselects for
            // the last request.
            displayModeSwitcher.enable();
        }
    }

    @Override
    public void onStopped() {
        super.onStopped();
        if (displayModeSwitcher != null) {
            // After disable, queued window changes are skipped and new selections apply nothing.
            displayModeSwitcher.disable();
        }
    }

    @Override
    public void onDisplayCapsChanged(int width, int height, float refreshRate) {
        super.onDisplayCapsChanged(width, height, refreshRate);
        // The display-mode quirk blocks mode requests.
        if (!deviceProperties.hasQuirk(LunaDeviceProperties.QUIRK_DISABLE_DISPLAY_MODE_CHANGES)) {
            if (displayModeSwitcher != null) {
                displayModeSwitcher.setRequestedMode(width, height, refreshRate);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // While a switch is pending, the switcher rejects HDMI audio plug intents other than a
        // replug, and the whole intent, including the base class handling, is then dropped.
        if (displayModeSwitcher != null && !displayModeSwitcher.filterHdmiIntent(intent)) {
            return;
        }
        super.onReceive(context, intent);
        final String action = intent.getAction();
        Logger.debug("AmazonBroadcastReceiver", action);
        if ("amazon.intent.action.ap.STATE_CHANGE".equals(action)) {
            Logger.debug("AmazonBroadcastReceiver", "AMAZON_ACTION_STATE_CHANGE");
            String engine_state = intent.getStringExtra("AmazonEngineState");
            if ("foreground".equals(engine_state)) {
                Logger.debug("AmazonBroadcastReceiver", "AIRPLAY UI in foreground");
                airplayInForeground = true;
            }
        }
    }

    public boolean isAirplayForeground() {
        return airplayInForeground;
    }

    public void refreshAudioCapabilities() {
        // The Atmos (EAC3 JOC) bit is cleared first, so a refresh can also turn Atmos off. For
        // example, 0xE0 with Atmos off becomes 0x60.
        final int flags = capsController.getFlagsForMode(DisplayCapsController.OutputMode.DEFAULT) & ~Native.DISPLAY_CAP_FLAGS_SUPPORTS_AUDIO_EAC3_JOC;
        final int new_flags;

        if (atmos_enabled()) {
            new_flags = flags | Native.DISPLAY_CAP_FLAGS_SUPPORTS_AUDIO_EAC3_JOC;
        } else {
            new_flags = flags;
        }

        // Only the DEFAULT output mode is rewritten; the Bluetooth mode's flags are left as they
        // are.
        capsController.setFlagsForMode(DisplayCapsController.OutputMode.DEFAULT, new_flags);
    }
}
