/*
 * Keeps the ids of the pointers currently down, in the order they landed. After each down, up,
 * move or cancel event it sends the position and pressure of every tracked pointer to
 * Native.multiTouchInput. The cancel flag is true only for ACTION_CANCEL. onTouch always returns
 * true, so the view consumes every touch event.
 */
package com.apple.atve.generic;

import android.view.MotionEvent;
import android.view.View;

import com.apple.atve.luna.Native;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Listener that forwards touch events to the native layer.
 */

public class LunaOnTouchListener implements View.OnTouchListener{

    /**
     * The order of ids here sets the order of points in the array sent to the native layer.
     * Duplicates are kept out on add.
     */
    private ArrayList<Integer> mTouchIds = new ArrayList<>();

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                Integer id = event.getPointerId(event.getActionIndex());
                if (!mTouchIds.contains(id)) {
                    mTouchIds.add(id);
                }

                makeLunaTouchEvent(event, false);
                break;
            case MotionEvent.ACTION_UP:
                // ACTION_UP means the last pointer lifted. Clearing first makes the native call
                // get an empty array.
                mTouchIds.clear();

                makeLunaTouchEvent(event, false);
                break;
            case MotionEvent.ACTION_MOVE:
                makeLunaTouchEvent(event, false);
                break;
            // The lifted pointer is removed before sending, so it is missing from this event's
            // points even though the MotionEvent still holds it.
            case MotionEvent.ACTION_POINTER_UP:
                id = event.getPointerId(event.getActionIndex());
                int idx = mTouchIds.indexOf(id);
                if (0 <= idx) {
                    mTouchIds.remove(idx);
                }

                makeLunaTouchEvent(event, false);
                break;
            case MotionEvent.ACTION_CANCEL:
                mTouchIds.clear();
                makeLunaTouchEvent(event, true);
                break;
        }

        return true;
    }

    private void makeLunaTouchEvent(MotionEvent event, boolean cancel) {

        // One TouchPoint per tracked id. Each id is mapped back to this event's pointer index,
        // because indices can shift between events while ids stay fixed.
        Native.TouchPoint points[] = new Native.TouchPoint[mTouchIds.size()];

        Iterator it = mTouchIds.iterator();

        int index = 0;
        while (it.hasNext()) {
            Integer id = (Integer) it.next();
            int pointIndex = event.findPointerIndex(id);

            points[index] = new Native.TouchPoint();
            points[index].id = id.intValue();
            points[index].x = event.getX(pointIndex);
            points[index].y = event.getY(pointIndex);
            points[index].pressure = event.getPressure(pointIndex);
            index++;
        }

        Native.multiTouchInput(cancel, points);
    }
}
