/*
 * Stand-in for the Amazon Appstore SDK (billing), written from what this app calls; the served
 * 3.0.3 jar lacks the modify-subscription API. See PurchasingService.
 */
package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * Holds one purchase with its cancel, deferred and term details; its JSON form leaves out the
 * deferred date and deferred SKU, and wraps any JSONException in an IllegalStateException.
 */
public final class Receipt {
    private final String receiptId;
    private final String sku;
    private final ProductType productType;
    private final Date purchaseDate;
    private final Date cancelDate;
    private final Date deferredDate;
    private final String deferredSku;
    private final String termSku;

    public Receipt(String receiptId, String sku, ProductType productType, Date purchaseDate, Date cancelDate,
                   Date deferredDate, String deferredSku, String termSku) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.productType = productType;
        this.purchaseDate = purchaseDate;
        this.cancelDate = cancelDate;
        this.deferredDate = deferredDate;
        this.deferredSku = deferredSku;
        this.termSku = termSku;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        return productType;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    public Date getCancelDate() {
        return cancelDate;
    }

    public Date getDeferredDate() {
        return deferredDate;
    }

    public String getDeferredSku() {
        return deferredSku;
    }

    public String getTermSku() {
        return termSku;
    }

    public JSONObject toJSON() {
        try {
            return new JSONObject().put("receiptId", receiptId).put("sku", sku).put("productType", productType)
                    .put("purchaseDate", purchaseDate).put("cancelDate", cancelDate).put("termSku", termSku);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
