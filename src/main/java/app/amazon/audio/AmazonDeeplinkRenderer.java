/*
 * Treats a deep-link intent as continue-watching only when its extras carry a contentDiscoveryType
 * whose whole value matches "browse"; missing extras or a missing key give false.
 */
package app.amazon.audio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.luna.LunaRenderer;
import logging.Logger;

public class AmazonDeeplinkRenderer extends LunaRenderer {

    public AmazonDeeplinkRenderer(Context appCtx) {
        super(appCtx);
    }

    @Override
    public boolean isContinueWatching(Intent intent) {
        String discoverType;
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return false;
        }
        discoverType = bundle.getString("contentDiscoveryType");
        if (discoverType == null) {
            return false;
        }
        Logger.info("AmazonLunaRenderer", "Amazon Deeplink :" +" discoverType ("+discoverType+")");
        return discoverType.matches("browse");
    }
}
