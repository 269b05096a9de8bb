/*
 * Keeps the audio-passthrough part of the display capabilities current on the device, and records
 * when another app's player UI comes to the foreground. The constructor watches a global
 * audio-capabilities setting and recomputes the Atmos bit whenever it changes, and once at
 * startup. HDMI plug events reach getAudioCapabilitesHdmi, which builds a bitmask in which bit 5
 * is AC-3, bit 6 is EAC-3 and bit 7 is Atmos. onAudioCapsChange and getAudioCapabilitesHdmi both
 * rely on isAtmosPassthroughSupported to decide bit 7.
 */
package com.apple.atve.amazon.appletv;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import com.apple.atve.device.BaseBroadcastReceiver;
import com.apple.atve.device.DisplayCapabilities;
import android.util.Log;
import com.apple.atve.luna.LunaRenderer;

import org.json.JSONObject;

public class AmazonBroadcastReceiver extends BaseBroadcastReceiver
{
    private final static String TAG = "AmazonBroadcastReceiver";

    /**
     * Volatile because onReceive writes it on the broadcast thread while other threads may read it
     * through the getter.
     */
    private volatile boolean mIsAnotherAppUsingFairplay = false;

    private static final String AMAZON_AUDIO_PLATFORM_CAPABILITIES = "audio_platform_capabilities";

    private static final String AMAZON_EXTRA_WEBENGINE_STATE = "AmazonEngineState";
    private static final String AMAZON_FOREGROUND = "foreground";

    public static final String AMAZON_ACTION_STATE_CHANGE = "amazon.intent.action.ap.STATE_CHANGE";

    public AmazonBroadcastReceiver(AmazonDeviceProperties deviceProps, Context context, AmazonChangeDisplayCaps displayCaps)
    {
        super(deviceProps, context, displayCaps);
        Uri audio_platform_capabilities_uri = Settings.Global.getUriFor(AMAZON_AUDIO_PLATFORM_CAPABILITIES);
        // The Handler is bound to the constructing thread's Looper, so onChange runs on that
        // thread.
        ContentObserver co = new ContentObserver(new Handler())
        {
            @Override
            public void onChange(boolean selfChange)
            {
                super.onChange(selfChange);
                onAudioCapsChange();
            }
        };
        context.getContentResolver().registerContentObserver(audio_platform_capabilities_uri, false, co);
        //check for current capabilities on app startup
        onAudioCapsChange();
    }

    /**
     * Recomputes only bit 7 of the DEFAULT route's caps and keeps bits 5 and 6, e.g. 0x60 with
     * Atmos enabled becomes 0xE0, and 0xE0 with Atmos disabled becomes 0x60. Writing the result
     * back lets the caps object push it if DEFAULT is the selected route.
     */
    public void onAudioCapsChange() {
        int caps = mDisplayCaps.getAudioCaps(DisplayCapabilities.AudioTypes.DEFAULT) & ~(1 << 7);
        if (isAtmosPassthroughSupported()) {
            caps |= (1 << 7);
        }
        mDisplayCaps.setAudioCaps(DisplayCapabilities.AudioTypes.DEFAULT, caps);
    }

    public boolean getIsAnotherAppUsingFairplay()
    {
       return mIsAnotherAppUsingFairplay;
    }

    public void setIsAnotherAppUsingFairplay(boolean using)
    {
        mIsAnotherAppUsingFairplay = using;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        super.onReceive(context, intent);
        String action = intent.getAction();
        Log.d(TAG, action);
        // Only ever sets the flag to true; clearing it is left to setIsAnotherAppUsingFairplay.
        if (AMAZON_ACTION_STATE_CHANGE.equals(action)) {
            Log.d(TAG, "AMAZON_ACTION_STATE_CHANGE");
            String foreground = intent.getStringExtra(AMAZON_EXTRA_WEBENGINE_STATE);

            if(AMAZON_FOREGROUND.equals(foreground)){
                Log.d(TAG, "AIRPLAY UI in foreground");
                mIsAnotherAppUsingFairplay = true;
            }
        }
    }

    @Override
    protected void dispatchRendererEvent(LunaRenderer.StateEvent stateEvent)
    {
        Log.d(TAG, "dispatchRendererEvent " + stateEvent);
        App.getApplication().renderer.onStateEvent(stateEvent);
    }

    /**
     * The encodingCaps argument is used only as a fallback. It is replaced by a fixed list when
     * external surround sound is on, or by the intent's encodings when the surround flag setting
     * is 0 and an intent exists. Otherwise the caller's array is kept.
     */
    @Override
    protected int getAudioCapabilitesHdmi(Context context, Intent intent, int[] encodingCaps)
    {
        Log.d(TAG, "getAudioCapabilitesHdmi ");
        ContentResolver cr = context.getContentResolver();
        int audioCaps = 0;
        int amazonSurroundFlag = Settings.Global.getInt(cr, "external_surround_sound_enabled", 0);
        int isAmazonSurroundFlag = Settings.Global.getInt(context.getContentResolver(), "use_external_surround_sound_flag", 0);

        Log.d("caps","Build Model is: " + Build.MODEL);
        Log.d("caps","useAmazonSurroundSoundEnabled: " + isAmazonSurroundFlag);
        Log.d("caps","isAmazonSurroundSoundEnabled: " + amazonSurroundFlag);

        // This fixed list makes AC-3 and EAC-3 set bits 5 and 6, unless quirk 4 blocks bit 6. PCM
        // falls to the default branch.
        if (amazonSurroundFlag == 1)
        {
            encodingCaps = new int[] {2, 5, 6}; //PCM, AC-3 and EAC-3
        }
        else if ((isAmazonSurroundFlag == 0) && intent != null)
        {
            encodingCaps = intent.getIntArrayExtra(AudioManager.EXTRA_ENCODINGS);
        }

        Log.d("caps", "Audio encodings supported by HDMI:");
        // A null list gives no format bits, but bit 7 can still be set below.
        if (encodingCaps != null)
        {
            for (int encoding : encodingCaps)
            {
                switch (encoding)
                {
                    case AudioFormat.ENCODING_AC3:
                        Log.d("caps", "\tAC-3");
                        audioCaps |= (1 << 5);
                        break;

                    case AudioFormat.ENCODING_E_AC3:
                        Log.d("caps", "\tEAC-3");
                        if (!mLunaDeviceProperties.hasQuirk(4)) {
                            // devices with this quirk don't advertise EAC-3
                            audioCaps |= (1 << 6);
                        }
                        break;

	            // Without this case, the JOC value would be logged as unknown. It is listed so it
	            // adds no bit.
	            case 18:    //optional EAC-3 android.media.AudioFormat.ENCODING_E_AC3_JOC
			Log.d("caps", "\tEAC-3-JOC (ignored)");
                        break;

                    default:
                        Log.d("caps", "\tUnknown encoding (" + encoding + ")");
                        break;
                }
            }
        }
        // Atmos comes from the platform setting and not from the encodings list, so bit 7 may be
        // set without bit 6. The caps object adds the implied bits later.
        if (isAtmosPassthroughSupported()) {
            audioCaps |= (1 << 7);
        }
        return audioCaps;
    }

    /**
     * Quirk 12 turns Atmos off no matter what the setting holds.
     */
    private boolean isAtmosPassthroughSupported()
    {
        if (mLunaDeviceProperties.hasQuirk(12)) {
            return false;
        }
        final ContentResolver contentResolver = App.getContext().getContentResolver();
        //"audiocaps":{"atmos":{"enabled":true/false}}
        String atmosCap = Settings.Global.getString(contentResolver, AMAZON_AUDIO_PLATFORM_CAPABILITIES);
        boolean enabled = false;
        Log.d("caps", "json: " + atmosCap);
        // If the setting cannot be parsed or lacks any of the three keys, an exception is thrown
        // and logged, and the result stays false.
        try {
            JSONObject jsonObject = new JSONObject(atmosCap);
            enabled = jsonObject.getJSONObject("audiocaps").
                    getJSONObject("atmos").
                    getBoolean("enabled");


        } catch (Exception e) {
            Log.e("caps", "read json exception: " + e.toString());
        }

        if (enabled) {
            Log.i("caps", "Atmos detected");
        } else {
            Log.i("caps", "Atmos NOT detected");
        }
        return enabled;
    }
}
