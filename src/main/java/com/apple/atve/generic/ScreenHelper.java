/*
 * Keeps the screen frame and a copy inset by PADDING on each side, for example 1920x1080 becomes
 * (5,5,1915,1075), to clip rectangles and detect rectangles that are fully off-screen.
 */
package com.apple.atve.generic;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;

final class ScreenHelper {
    final static int PADDING = 5;

    private final Rect m_paddedRect;

    final Rect FRAME_RECT;

    ScreenHelper(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        FRAME_RECT = new Rect(0, 0, dm.widthPixels, dm.heightPixels);
        m_paddedRect = new Rect(FRAME_RECT);
        m_paddedRect.inset(PADDING, PADDING);
    }

    public Rect fitToPaddedScreen(final Rect rect) {
        Rect finalRect = new Rect(rect);
        // When there is no overlap, intersect leaves the copy unchanged and returns the input
        // bounds.
        finalRect.intersect(m_paddedRect);
        return finalRect;
    }

    public boolean isRectCompletelyOffScreen(final Rect rect) {
        return !Rect.intersects(rect, FRAME_RECT);
    }
}
