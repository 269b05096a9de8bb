/*
 * Stand-in for the Amazon Appstore SDK (billing), written from what this app calls; the served
 * 3.0.3 jar lacks the modify-subscription API. See PurchasingService.
 */
package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseResponse extends Response<PurchaseResponse.RequestStatus> {
    public enum RequestStatus {
        SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED
    }

    private final Receipt receipt;

    public PurchaseResponse(RequestId requestId, RequestStatus requestStatus, UserData userData, Receipt receipt) {
        super(requestId, requestStatus, userData);
        this.receipt = receipt;
    }

    public Receipt getReceipt() {
        return receipt;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        return super.toJSON().put("receipt", receipt == null ? null : receipt.toJSON());
    }
}
