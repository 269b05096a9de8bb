/*
 * Lifecycle contract for purchase managers: set up with an activity, then shut down.
 */
package com.apple.atve.iap;

import app.core.LunaActivity;

public interface IapManagerInterface {
    public abstract void initialize(LunaActivity activity);
    public abstract void shutdown();
}
