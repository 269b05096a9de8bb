/*
 * Turns a mode id, pixel size and refresh rate into an immutable value that can only be built
 * through createMode, because the constructor is private. equals and hashCode cover all four
 * fields, so modes from separate queries of the display compare equal when they match. List
 * equality and hash-based sets therefore work on them.
 */
package display;

import java.util.Objects;

/**
 * Display modes as plain values, so lists of them compare with equals.
 */
public abstract class DisplayModeUtils {

    public static DisplayMode createMode(int modeId, int width, int height, float refreshRate) {
        return new DisplayMode(modeId, width, height, refreshRate);
    }

    public static final class DisplayMode {
        private final int modeId;
        private final int width;
        private final int height;
        private final float refreshRate;

        private DisplayMode(int modeId, int width, int height, float refreshRate) {
            this.modeId = modeId;
            this.width = width;
            this.height = height;
            this.refreshRate = refreshRate;
        }

        public int getModeId() {
            return modeId;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public float getRefreshRate() {
            return refreshRate;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof DisplayMode)) {
                return false;
            }
            DisplayMode mode = (DisplayMode) other;
            // Float.compare is used rather than ==, so NaN equals NaN and 0.0 differs from -0.0.
            // This matches the boxed Float that Objects.hash uses in hashCode.
            return modeId == mode.modeId && width == mode.width && height == mode.height
                    && Float.compare(refreshRate, mode.refreshRate) == 0;
        }

        @Override
        public int hashCode() {
            return Objects.hash(modeId, width, height, refreshRate);
        }

        @Override
        public String toString() {
            return "id=" + modeId + " " + width + "x" + height + "@" + refreshRate;
        }
    }
}
