package com.apple.atve.generic;

import android.content.Context;
import android.os.Bundle;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import androidx.annotation.Keep;

import com.apple.atve.luna.LunaTextToSpeechInterface;
import com.apple.atve.luna.Native;

/**
 * Speaks by sending accessibility announcement events to the active accessibility service.
 */
@Keep
public class LunaTextToSpeech implements LunaTextToSpeechInterface {

    private AccessibilityManager m_manager;
    private Bundle m_params;
    private int m_utteranceCount = 0;
    private String m_applicationName;

    /**
     * Instantiates a new Luna text to speech.
     *
     * @param context the context
     * @param applicationName the application name
     */
    public LunaTextToSpeech(Context context, String applicationName) {
        m_applicationName = applicationName;
        m_manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        m_params = new Bundle();
        m_params.putString("utteranceId", "com.apple.atve.luna");
    }

    /**
     * Interrupts the accessibility feedback, if accessibility is enabled.
     */
    @Override
    public void androidCancel() {
        // The AccessibilityManager interrupt and send calls throw IllegalStateException when
        // accessibility is disabled, hence the isEnabled checks.
        if (m_manager.isEnabled()) {
            m_manager.interrupt();
        }
    }

    /**
     * Announces the text through the accessibility service.
     *
     * @param text the text
     * @return the id of the latest utterance
     */
    @Override
    public int androidSay(String text) {
        if (m_manager.isEnabled()) {
            // Pre-increment makes ids start at 1. Start and end are reported around the send, not
            // when speech actually finishes.
            Native.ttsUtteranceStarted(++m_utteranceCount);
            AccessibilityEvent event = AccessibilityEvent.obtain();
            event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
            event.setClassName(this.getClass().getName());
            event.setPackageName(m_applicationName);                event.getText().add(text);
            m_manager.sendAccessibilityEvent(event);
            Native.ttsUtteranceEnded(m_utteranceCount);
        }
        // When accessibility is disabled, the last id is returned unchanged, or 0 if nothing was
        // ever announced.
        return m_utteranceCount;
    }
}
