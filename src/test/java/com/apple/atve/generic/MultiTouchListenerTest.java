/*
 * Checks that MultiTouchListener reports to the engine, for each touch event, the pointers still
 * down, with a flag that is true here only for ACTION_CANCEL.
 */
package com.apple.atve.generic;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import support.Trace;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MultiTouchListenerTest {
    /**
     * Builds a MotionEvent from flat x,y pairs: event(ACTION_DOWN, 10, 20) gives one pointer with
     * id 0 at (10, 20). Each pointer's id equals its index, and its pressure is 1.
     */
    private static MotionEvent event(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1f;
        }
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    @Test
    public void everyPointerThatIsDownReachesTheEngine() {
        MultiTouchListener listener = new MultiTouchListener();
        View view = new View(RuntimeEnvironment.getApplication());
        Trace trace = Trace.start();

        listener.onTouch(view, event(MotionEvent.ACTION_DOWN, 10, 20));
        // Shifting 1 by ACTION_POINTER_INDEX_SHIFT marks pointer index 1 as the one going down or
        // up.
        listener.onTouch(view, event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 20, 300, 400));
        listener.onTouch(view, event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 20, 300, 400));
        listener.onTouch(view, event(MotionEvent.ACTION_UP, 12, 22));
        listener.onTouch(view, event(MotionEvent.ACTION_CANCEL, 12, 22));

        // The POINTER_UP event still carries both pointers, yet only id 0 is reported. UP and
        // CANCEL report none, even though their events carry one pointer at (12, 22).
        assertEquals(List.of(
                "multiTouchInput false [{id=0,x=10.0,y=20.0,pressure=1.0}]",
                "multiTouchInput false [{id=0,x=10.0,y=20.0,pressure=1.0},{id=1,x=300.0,y=400.0,pressure=1.0}]",
                "multiTouchInput false [{id=0,x=10.0,y=20.0,pressure=1.0}]",
                "multiTouchInput false []",
                "multiTouchInput true []"), trace.calls("multiTouchInput"));
    }
}
