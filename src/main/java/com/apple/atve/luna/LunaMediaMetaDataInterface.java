package com.apple.atve.luna;

import androidx.annotation.Keep;

@Keep
public interface LunaMediaMetaDataInterface {

    /**
     * This method updates UI playback info from luna side.
     */
    void updateMediaMetaData(String playbackInfo);

}
