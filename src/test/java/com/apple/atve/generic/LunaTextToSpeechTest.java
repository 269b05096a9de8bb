/*
 * Checks that LunaTextToSpeech speaks only while accessibility is enabled, sending each utterance
 * as an accessibility announcement and reporting its start and end to the engine.
 */
package com.apple.atve.generic;

import android.content.Context;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import support.Trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LunaTextToSpeechTest {
    @Test
    public void speechGoesOutAsAnnouncementsOnlyWithAccessibilityOn() {
        Context context = RuntimeEnvironment.getApplication();
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        LunaTextToSpeech tts = new LunaTextToSpeech(context, "com.apple.atve.amazon.appletv");
        Trace trace = Trace.start();

        // With accessibility off, androidSay returns 0, and neither it nor androidCancel reaches
        // the trace.
        assertEquals(0, tts.androidSay("not heard"));
        tts.androidCancel();
        assertTrue(trace.lines().isEmpty());

        shadowOf(manager).setEnabled(true);
        // Ids count from 1 once enabled, since the refused call used none; each utterance gives a
        // started line followed at once by its ended line.
        assertEquals(1, tts.androidSay("Hello"));
        assertEquals(2, tts.androidSay("World"));
        tts.androidCancel();

        assertEquals(List.of("ttsUtteranceStarted 1", "ttsUtteranceEnded 1", "ttsUtteranceStarted 2", "ttsUtteranceEnded 2"),
                trace.lines());
        List<AccessibilityEvent> events = shadowOf(manager).getSentAccessibilityEvents();
        AccessibilityEvent last = events.get(events.size() - 1);
        // The last event the manager sent announces the latest text.
        assertEquals(AccessibilityEvent.TYPE_ANNOUNCEMENT, last.getEventType());
        assertEquals("World", last.getText().get(0).toString());
    }
}
