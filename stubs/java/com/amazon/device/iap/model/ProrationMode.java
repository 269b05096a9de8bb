/*
 * Stand-in for the Amazon Appstore SDK (billing), written from what this app calls; the served
 * 3.0.3 jar lacks the modify-subscription API. See PurchasingService.
 */
package com.amazon.device.iap.model;

public enum ProrationMode {
    IMMEDIATE, DEFERRED
}
