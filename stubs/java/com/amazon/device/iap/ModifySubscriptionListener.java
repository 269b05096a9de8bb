/*
 * Stand-in for the Amazon Appstore SDK (billing): see PurchasingService.
 */
package com.amazon.device.iap;

import com.amazon.device.iap.model.ModifySubscriptionResponse;

public interface ModifySubscriptionListener {
    void onModifySubscriptionResponse(ModifySubscriptionResponse response);
}
