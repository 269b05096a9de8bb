/*
 * Stand-in for the Amazon Appstore SDK (billing), written from what this app calls; the served
 * 3.0.3 jar lacks the modify-subscription API. See PurchasingService.
 */
package com.amazon.device.iap.model;

import java.util.UUID;

public final class RequestId {
    private final String id = UUID.randomUUID().toString();

    @Override
    public String toString() {
        return id;
    }
}
