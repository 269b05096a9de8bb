/*
 * Makes the base activity, which keeps the window full screen whenever it regains focus, sends
 * each key press either to the system or to the native layer, and lets other code inject media key
 * presses. onKeyDown and onKeyUp ask handleKeyCode whether to take a key; keys it accepts go
 * through onNativeKeyEvent to Native. A speech object registered with Native is held in a field
 * that subclasses set with registerTextToSpeech and clear with unregisterTextToSpeech, and onPause
 * cancels it while it is set.
 */
package com.apple.atve.lifecycle;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.apple.atve.generic.LunaTextToSpeech;
import android.util.Log;
import com.apple.atve.luna.Native;

public class BaseActivity extends AppCompatActivity {

    /**
     * Null until registerTextToSpeech runs and null again after unregisterTextToSpeech, so each
     * use checks for null first.
     */
    protected LunaTextToSpeech mlunaTextToSpeech = null;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    protected void onDestroy () {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Skipped when no speech object is registered.
        if(   mlunaTextToSpeech     != null) {
            mlunaTextToSpeech.androidCancel();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();


    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        System.out.println("onConfigurationChanged" + " - screen: " + newConfig.screenWidthDp
                + "x" + newConfig.screenHeightDp);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The flags are applied again each time focus returns, not only once at startup.
        if (hasFocus) {
            View decorView = getWindow().getDecorView();

            // Together these hide the status and navigation bars and lay content out beneath them;
            // sticky immersive lets a swipe show the bars for a short time.
            int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Tells the speech engine the press direction before the key reaches Native.keyInput, and
     * always returns true, so every key that gets here counts as consumed.
     */
    protected boolean onNativeKeyEvent(int nativeKeyCode, KeyEvent keyEvent, boolean isDownEvent) {
        Log.d("InputKey", "onNativeKey: " + nativeKeyCode + " keyevent: " + keyEvent);
        Native.ttsEngineKeyEvent(isDownEvent);


        // getUnicodeChar gives 0 for keys that have no character, such as media keys.
        Native.keyInput(nativeKeyCode, keyEvent.getUnicodeChar(), isDownEvent);

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        Log.d("InputKey", "keydown: " + keyCode + " keyevent: " + keyEvent);
        // Keys that handleKeyCode rejects get the default handling, so volume and similar keys
        // behave as usual.
        if (!handleKeyCode(keyCode)) {
            return super.onKeyDown(keyCode, keyEvent);
        }
        return onNativeKeyEvent(keyCode, keyEvent, true);
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        Log.d("InputKey", "keyup: " + keyCode + " keyevent: " + keyEvent);
        if (!handleKeyCode(keyCode)) {
            return super.onKeyUp(keyCode, keyEvent);
        }
        return onNativeKeyEvent(keyCode, keyEvent, false);
    }

    /**
     * Sends a down and then an up through the same path as a real key, so the native layer sees a
     * full press; media pause is not excluded by handleKeyCode, so it reaches Native.
     */
    public void injectPauseEvent() {
        onKeyDown(KeyEvent.KEYCODE_MEDIA_PAUSE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        onKeyUp(KeyEvent.KEYCODE_MEDIA_PAUSE, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE));
    }

    public void injectPlayEvent() {
        onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        onKeyUp(KeyEvent.KEYCODE_MEDIA_PLAY, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY));
    }


    public void injectStopEvent() {
        onKeyDown(KeyEvent.KEYCODE_MEDIA_STOP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
        onKeyUp(KeyEvent.KEYCODE_MEDIA_STOP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_STOP));
    }



    /**
     * Builds a new speech object with the application's package name and hands it to Native;
     * calling this again replaces the earlier object.
     */
    protected void registerTextToSpeech() {

        mlunaTextToSpeech = new LunaTextToSpeech(this, getApplication ().getApplicationContext().getPackageName());

        Native.registerTextToSpeech (mlunaTextToSpeech);

    }

    protected void unregisterTextToSpeech() {

        // Native is cleared only when a speech object was registered.
        if (mlunaTextToSpeech != null) {
            mlunaTextToSpeech = null;
            Native.registerTextToSpeech (null);
        }

    }

    /**
     * Returns false for the seven listed keys and true for every other key; for example,
     * KEYCODE_MEDIA_PLAY gives true and goes to Native, while KEYCODE_VOLUME_UP gives false.
     */
    protected boolean handleKeyCode(int keyCode) {
        // Volume, headset, TV and track-skip keys are left to the system
        return keyCode != KeyEvent.KEYCODE_VOLUME_DOWN &&
               keyCode != KeyEvent.KEYCODE_VOLUME_UP &&
               keyCode != KeyEvent.KEYCODE_VOLUME_MUTE &&
               keyCode != KeyEvent.KEYCODE_HEADSETHOOK &&
               keyCode != KeyEvent.KEYCODE_TV &&
               keyCode != KeyEvent.KEYCODE_MEDIA_NEXT &&
               keyCode != KeyEvent.KEYCODE_MEDIA_PREVIOUS;
    }
}
