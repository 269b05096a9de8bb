/*
 * Loads the luna native library, then initializes Native with its CDM mode.
 */
package com.apple.atve.lifecycle;

import android.app.Application;

import com.apple.atve.luna.Native;

public class BaseApplication extends Application {
    static {
        System.loadLibrary("luna");
        Native.init(Native.getCdmMode());
    }
}
