/*
 * Speaks text by posting it as an accessibility announcement, and tells Native that each utterance
 * starts and ends within the same call. A counter numbers the utterances, and cancelling
 * interrupts the accessibility service's speech.
 */
package com.apple.atve.generic;

import android.content.Context;
import android.os.Bundle;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import com.apple.atve.luna.LunaTextToSpeechInterface;
import com.apple.atve.luna.Native;

public class LunaVoiceView implements LunaTextToSpeechInterface {

	private Bundle params;
	private AccessibilityManager manager;
	private String m_applicationName;
	private int utteranceCount = 0;
	
	public LunaVoiceView(Context context, String applicationName)
	{
        manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
		
		m_applicationName = applicationName;

        params = new Bundle();
        params.putString(android.speech.tts.TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "com.apple.atve.luna");
	}
	
	@Override
	public int androidSay(String text)
	{
		// The counter is incremented before the start notice, so the first call reports 1 to both
		// Native callbacks and returns 1.
		utteranceCount++;
		Native.ttsUtteranceStarted(utteranceCount);
		
	    // When accessibility is off, nothing is announced, but the start and end are still
	    // reported.
	    if(manager.isEnabled())
	    {
			final AccessibilityEvent event = AccessibilityEvent.obtain();
			event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
			event.setClassName(getClass().getName());
			event.setPackageName( m_applicationName);
			event.getText().add(text);
			manager.sendAccessibilityEvent(event);
	    }
		Native.ttsUtteranceEnded(utteranceCount);
		
		return utteranceCount;
	}
	
	@Override
	public void androidCancel()
	{
		if(manager.isEnabled())
		{
			manager.interrupt();
		}
	}
}
