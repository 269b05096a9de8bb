package com.apple.atve.iap;

import androidx.annotation.Keep;

/**
 * The store user handed to the engine; empty when the store gave none.
 */
@Keep
public class IAPUserData {
    private String userId = "";
    private String location = "";

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
