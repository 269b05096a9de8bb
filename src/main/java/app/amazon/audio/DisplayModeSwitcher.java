/*
 * Picks a display mode that suits the requested video size and frame rate and applies it to the
 * current activity's window. A new request, enable, or a display change leads to
 * selectAndApplyMode. That method asks findBestMode for a match or falls back to the mode seen at
 * enable, then applyPreferredMode posts the window change to the UI thread. switchingFlag marks a
 * pending switch: it is set from the selection result and cleared either by an HDMI audio replug
 * seen in filterHdmiIntent or by a five-second timeout.
 */
package app.amazon.audio;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.apple.atve.amazon.appletv.App;

import display.DisplayInfo;
import display.DisplayModeUtils;
import display.DisplayModeUtils.DisplayMode;
import logging.Logger;

import java.util.Arrays;

/**
 * Class that control display mode, called from the AmazonBroadcastReceiver.
 */
public class DisplayModeSwitcher implements DisplayManager.DisplayListener {
    private DisplayMode[] displayModes = null;
    private DisplayMode currentMode = null;
    private boolean switchingFlag = false;
    /**
     * Id last requested for the window; refreshDisplayModes reselects whenever the mode on screen
     * differs from it.
     */
    private int preferredModeId = 0;
    private float refreshRate = 0.0f;
    private int requestedWidth = 0;
    private int requestedHeight = 0;
    private boolean enabled = false;
    private final DisplayInfo info;
    /**
     * Captured by enable; it is the minimum size in findBestMode and the fallback id when nothing
     * matches. Before the first enable it is an all-zero mode.
     */
    private DisplayMode lastMode = DisplayModeUtils.createMode(0, 0, 0, 0.0f);
    /**
     * Bound to the main looper, so timeout callbacks run on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public DisplayModeSwitcher() {
        info = new DisplayInfo(App.getAppContext());
        DisplayManager displayManager = (DisplayManager)App.getAppContext().getSystemService(Context.DISPLAY_SERVICE);
        // A null handler makes display callbacks arrive on the calling thread's looper.
        displayManager.registerDisplayListener(this, null);
    }

    private void refreshDisplayModes() {
        DisplayMode mode = info.getCurrentMode();
        DisplayMode modes[] = info.getSupportedModes();
        // A null list drops the stored one, so later selections fall back to the default mode
        // until modes reappear.
        if (modes == null) {
            Logger.warn("display mode", "EMPTY display mode list");
            displayModes = null;
            return;
        }
        boolean modesChanged = displayModes == null;
        if (!modesChanged) {
            // Arrays.equals compares element by element with the modes' equals, so a reordered
            // list also counts as a change.
            modesChanged = !Arrays.equals(displayModes, modes);
        }
        if (modesChanged) {
            Logger.info("display mode", "supported display modes");
            for (DisplayMode supported : modes) {
                Logger.info("display mode", "mode: " + supported.toString());
            }
            displayModes = modes;
        }
        if (mode == null) {
            return;
        }
        Logger.info("display mode", "CHECK Changing display mode from '" + this.currentMode + "'->'" + mode + "'");
        if (this.currentMode == null || !this.currentMode.equals(mode)) {
            Logger.info("display mode", "Changing display mode from '" + (this.currentMode == null ? "null" : this.currentMode.toString()) + "'->'" + mode.toString() + "'");
            this.currentMode = mode;
        }
        if (modesChanged) {
            this.switchingFlag = selectAndApplyMode();
            return;
        }
        // With an unchanged list, a reselect happens only when the mode on screen is not the one
        // last requested.
        if (this.currentMode != null && this.currentMode.getModeId() != this.preferredModeId) {
            this.switchingFlag = selectAndApplyMode();
        }
    }

    private DisplayMode findBestMode() {
        // Neither side may be smaller than the mode captured at enable, so a small video never
        // drops below the starting resolution.
        int musthave_width = Math.max(this.requestedWidth, lastMode.getWidth());
        int musthave_height = Math.max(this.requestedHeight, lastMode.getHeight());
        // Targets are tried in order: the requested rate, then 59.94, then 60. The first target
        // that yields any match wins.
        float[] matches = {this.refreshRate, 59.94f, 60.0f};
        DisplayMode bestMode = null;
        int bestPeriod = 0;
        for (int k = 0; k < 3; k++) {
            float multiplier = matches[k];
            Logger.info("display mode", "Match: " + musthave_width + "x" + musthave_height + "@" + multiplier);
            // Rates that round to 24, such as 23.976, accept only modes at that rate itself
            // (period 1), not multiples of it.
            boolean fullSearch = Math.round(multiplier) == 24.0f;
            for (DisplayMode mode : this.displayModes) {
                // Modes above 61 Hz are skipped, and sizes are first rounded up to a multiple of
                // 64, so a 1920x1080 mode meets a 1088-line minimum.
                if (!(mode.getRefreshRate() > 61.0f || roundUp(mode.getWidth(), 64) < musthave_width || roundUp(mode.getHeight(), 64) < musthave_height)) {
                    float modeRate = mode.getRefreshRate();
                    int period = Math.round(modeRate / multiplier);
                    // period is the number of refreshes per frame, and quality is the relative
                    // error against period times the target. For 25 fps, a 50 Hz mode gives period
                    // 2 and quality 0, while 60 Hz gives 2.4, rounded to 2, with quality 0.2,
                    // which is rejected.
                    float quality = Math.abs(1.0f - ((modeRate / multiplier) / period));
                    Logger.info("display mode", "check mode: " + mode + " quality: " + quality);
                    // A later accepted mode replaces the best when its period is not lower and its
                    // width and height are not smaller, so at equal size 50 Hz replaces 25 Hz.
                    if (!(quality > 0.0005f) && ((fullSearch ? period == 1 : period >= bestPeriod) && (bestMode == null || mode.getWidth() >= bestMode.getWidth()))) {
                        if (bestMode == null || mode.getHeight() >= bestMode.getHeight()) {
                            bestMode = mode;
                            bestPeriod = period;
                        }
                    }
                }
            }
            if (bestMode != null) {
                return bestMode;
            }
        }
        return bestMode;
    }

    private boolean applyPreferredMode(int modeId) {
        int mode_id;

        if (modeId == 0) {
            // Id 0 means nothing matched, so the mode captured at enable is requested again.
            mode_id = lastMode.getModeId();
        } else {
            mode_id = modeId;
        }

        preferredModeId = mode_id;

        // While disabled nothing is applied, and no switch is pending; enable() reselects.
        if (!this.enabled) {
            return false;
        }

        if (currentMode != null && currentMode.getModeId() == mode_id) {
            Logger.info("display mode", "Same mode selected - no need to change preferred mode");
            return false;
        }

        Logger.warn("display mode", "set preferred display mode: " + mode_id);
        // The window change runs on the UI thread; returning true tells the caller a switch is now
        // pending.
        App.getCurrentActivity().runOnUiThread(() -> applyModeToWindow(mode_id));
        return true;
    }

    private void applyModeToWindow(int modeId) {
        // enabled is checked again because disable may run between posting this call and running
        // it.
        if (this.enabled) {
            info.applyMode(App.getCurrentActivity().getWindow(), modeId, false);
            startSwitchTimeout();
        }
    }

    private static int roundUp(int value, int alignment) {
        // Rounds up to a multiple: roundUp(1080, 64) is 1143 / 64 = 17, and 17 times 64 = 1088.
        return ((value + alignment) - 1) / alignment * alignment;
    }

    private void startSwitchTimeout() {
        // Clearing all queued callbacks first leaves at most one timeout pending.
        this.handler.removeCallbacksAndMessages(null);
        this.handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        if (!DisplayModeSwitcher.this.switchingFlag) {
                            return;
                        }
                        Logger.warn("display mode", "Display mode switching timeout");
                        DisplayModeSwitcher.this.switchingFlag = false;
                    }
                },
                5000);
    }

    private synchronized boolean selectAndApplyMode() {
        DisplayMode selected = null;
        // With no requested rate, or no mode list yet, the fallback mode is used. This also keeps
        // findBestMode from dividing by a zero rate.
        if (this.refreshRate > 0.0f && this.displayModes != null) {
            selected = findBestMode();
        }
        int modeId = 0;
        if (selected != null) {
            Logger.info("display mode", "Selected mode: " + selected);
            modeId = selected.getModeId();
        } else {
            Logger.info("display mode", "Selected default mode");
        }
        return applyPreferredMode(modeId);
    }

    public boolean filterHdmiIntent(Intent intent) {
        if (this.switchingFlag) {
            String action = intent.getAction();
            boolean isHdmi = action != null && action.equals(AudioManager.ACTION_HDMI_AUDIO_PLUG);
            // A plug state of 1 ends the switch and cancels its timeout; that intent still passes.
            if (isHdmi && intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, -1) == 1) {
                this.switchingFlag = false;
                this.handler.removeCallbacksAndMessages(null);
            }
            // Any other HDMI audio plug intent during a switch is dropped; non-HDMI intents always
            // pass.
            if (isHdmi && this.switchingFlag) {
                return false;
            }
        }
        return true;
    }

    public boolean isSwitching() {
        return this.switchingFlag;
    }

    public void enable() {
        this.enabled = true;
        currentMode = info.getCurrentMode();
        lastMode = currentMode;
        refreshDisplayModes();
    }

    public void disable() {
        this.enabled = false;
    }


    public void setRequestedMode(int width, int height, float refreshRate) {
        // A repeat of the same size and rate does nothing, so a pending switch and its timeout are
        // kept.
        if (this.requestedWidth == width && this.requestedHeight == height && this.refreshRate == refreshRate) {
            return;
        }
        this.requestedWidth = width;
        this.requestedHeight = height;
        this.refreshRate = refreshRate;
        // Cancels any pending timeout before reselecting; if nothing new is applied, the flag ends
        // up false.
        this.handler.removeCallbacksAndMessages(null);
        this.switchingFlag = selectAndApplyMode();
    }

    @Override
    public void onDisplayAdded(int displayId) {
    }

    @Override
    public void onDisplayChanged(int displayId) {
        // Any display change re-reads the mode list and may trigger a reselect.
        refreshDisplayModes();
    }

    @Override
    public void onDisplayRemoved(int displayId) {
    }
}
