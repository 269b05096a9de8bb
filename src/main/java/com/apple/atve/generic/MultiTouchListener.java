/*
 * Tracks which touch pointers are down on a view and sends Native.multiTouchInput a snapshot of
 * every tracked pointer's position and pressure. onTouch first updates activePointerIds for the
 * action and then dispatches, so that order decides which pointers each snapshot holds.
 */
package com.apple.atve.generic;

import android.view.MotionEvent;
import android.view.View;

import com.apple.atve.luna.Native;

import java.util.ArrayList;
import java.util.Iterator;

public class MultiTouchListener implements View.OnTouchListener {
    /**
     * Kept free of duplicates and in insertion order, which sets the order of points in each
     * snapshot.
     */
    private ArrayList<Integer> activePointerIds = new ArrayList<>();

    private void dispatchTouchPoints(MotionEvent event, boolean isCanceled) {
        Iterator idsIterator = activePointerIds.iterator();
        Native.TouchPoint[] touchPoints = new Native.TouchPoint[activePointerIds.size()];
        int index = 0;

        while(idsIterator.hasNext()) {
            Integer id = (Integer)idsIterator.next();
            // The index is looked up per event because a pointer's index in a MotionEvent can
            // change while its id stays fixed.
            int pointerIndex = event.findPointerIndex(id);

            touchPoints[index] = new Native.TouchPoint();
            touchPoints[index].id = id;
            touchPoints[index].x = event.getX(pointerIndex);
            touchPoints[index].y = event.getY(pointerIndex);
            touchPoints[index].pressure = event.getPressure(pointerIndex);

            ++index;
        }

        Native.multiTouchInput(isCanceled, touchPoints);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch(event.getActionMasked()) {
            case MotionEvent.ACTION_CANCEL:
                // Cleared before dispatch, so a cancel sends an empty array flagged as canceled.
                activePointerIds.clear();
                dispatchTouchPoints(event, true);
                break;
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                int pointerId = event.getPointerId(event.getActionIndex());
                if (!activePointerIds.contains(pointerId)) {
                    activePointerIds.add(pointerId);
                }

                dispatchTouchPoints(event, false);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                pointerId = event.getPointerId(event.getActionIndex());
                int index = activePointerIds.indexOf(pointerId);
                if (index >= 0) {
                    // Removed before dispatch, so the lifted pointer is absent from this event's
                    // snapshot.
                    activePointerIds.remove(index);
                }

                dispatchTouchPoints(event, false);
                break;
            case MotionEvent.ACTION_UP:
                // Clearing first and then falling through makes the final up send an empty,
                // non-canceled array.
                activePointerIds.clear();
                //$FALL-THROUGH$
            case MotionEvent.ACTION_MOVE:
                dispatchTouchPoints(event, false);
                break;
        }

        // Returning true consumes the event, so later move and up events of the gesture keep
        // arriving.
        return true;
    }
}
