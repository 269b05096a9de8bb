/*
 * Adapts a two-argument Kotlin callback to GoogleInAppPurchases.handlePurchaseResult. It captures
 * the purchases object and the product ID at construction. On each invoke it casts the two
 * arguments to e_2 and c_2 and forwards them with null in the second position, so an argument of
 * another type throws ClassCastException.
 */
package com.apple.atve.iap.impl.google;

import com.android.billingclient.api.c_2;
import com.android.billingclient.api.e_2;

import options.UserDataOptions;

import kotlin.jvm.functions.Function2;

public final class PurchaseResultHandler implements Function2 {

    public final GoogleInAppPurchases purchases;
    public final String productId;

    public PurchaseResultHandler(GoogleInAppPurchases purchases, UserDataOptions msg, String productId) {
        this.purchases = purchases;
        this.productId = productId;
    }

    @Override
    public final Object invoke(Object billingResult, Object purchaseList) {
        return GoogleInAppPurchases.handlePurchaseResult(purchases, null, productId, (e_2) billingResult, (c_2) purchaseList);
    }
}
