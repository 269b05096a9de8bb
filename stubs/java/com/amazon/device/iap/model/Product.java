/*
 * Stand-in for the Amazon Appstore SDK (billing), written from what this app calls; the served
 * 3.0.3 jar lacks the modify-subscription API. See PurchasingService.
 */
package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class Product {
    private final String sku;
    private final ProductType productType;
    private final String title;
    private final String price;

    public Product(String sku, ProductType productType, String title, String price) {
        this.sku = sku;
        this.productType = productType;
        this.title = title;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public JSONObject toJSON() throws JSONException {
        return new JSONObject().put("sku", sku).put("productType", productType).put("title", title).put("price", price);
    }
}
