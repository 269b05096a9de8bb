/*
 * Stand-in for the Amazon Appstore SDK (billing), written from what this app calls; the served
 * 3.0.3 jar lacks the modify-subscription API. See PurchasingService.
 */
package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.Set;

/**
 * Holds a product-data answer: products keyed by SKU and the SKUs reported unavailable; its user
 * data is always null here.
 */
public final class ProductDataResponse extends Response<ProductDataResponse.RequestStatus> {
    public enum RequestStatus {
        SUCCESSFUL, FAILED, NOT_SUPPORTED
    }

    private final Map<String, Product> productData;
    private final Set<String> unavailableSkus;

    public ProductDataResponse(RequestId requestId, RequestStatus requestStatus, Map<String, Product> productData, Set<String> unavailableSkus) {
        super(requestId, requestStatus, null);
        this.productData = productData;
        this.unavailableSkus = unavailableSkus;
    }

    public Map<String, Product> getProductData() {
        return productData;
    }

    public Set<String> getUnavailableSkus() {
        return unavailableSkus;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        return super.toJSON().put("products", productData.keySet()).put("unavailableSkus", unavailableSkus);
    }
}
