package display;

import android.content.Context;
import android.os.Build;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import display.DisplayModeUtils.DisplayMode;

/**
 * The default display's modes, and the window setting that asks the system for one of them.
 */
public class DisplayInfo {
    private final Display display;

    public DisplayInfo(Context context) {
        display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    private static DisplayMode toMode(Display.Mode mode) {
        return DisplayModeUtils.createMode(mode.getModeId(), mode.getPhysicalWidth(), mode.getPhysicalHeight(), mode.getRefreshRate());
    }

    public DisplayMode getCurrentMode() {
        return toMode(display.getMode());
    }

    public DisplayMode[] getSupportedModes() {
        Display.Mode[] modes = display.getSupportedModes();
        DisplayMode[] result = new DisplayMode[modes.length];
        for (int i = 0; i < modes.length; i++) {
            result[i] = toMode(modes[i]);
        }
        return result;
    }

    /**
     * Sets the window's preferred display mode; the system switches the display to it while the
     * window is shown.
     */
    public void applyMode(Window window, int modeId, boolean minimalPostProcessing) {
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.preferredDisplayModeId = modeId;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            attributes.preferMinimalPostProcessing = minimalPostProcessing;
        }
        window.setAttributes(attributes);
    }
}
