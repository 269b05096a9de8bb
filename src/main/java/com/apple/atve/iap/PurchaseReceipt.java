/*
 * Collects one receipt's fields through its setters, one setter per field. Nothing in the class
 * reads the fields back, and @Keep stops code shrinking from removing or renaming its members.
 */
package com.apple.atve.iap;

import androidx.annotation.Keep;

/**
 * A store receipt as the engine reads it. Dates are epoch milliseconds, 0 when unset; productType
 * is 0 consumable, 1 entitled, 2 subscription, 10000 unknown.
 */
@Keep
public class PurchaseReceipt {
    private String productCode;
    private String receiptId;
    /**
     * A long field defaults to 0, so a date that is never set already reads as unset.
     */
    private long purchaseDate;
    private int productType;
    private long cancelDate;
    private long deferredDate;
    /**
     * deferredProductCode and termProductCode stay null, not "", until set, unlike IAPUserData's
     * fields, which start as empty strings.
     */
    private String deferredProductCode;
    private String termProductCode;

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public void setReceiptId(String receiptId) {
        this.receiptId = receiptId;
    }

    public void setPurchaseDate(long purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    public void setProductType(int productType) {
        this.productType = productType;
    }

    public void setCancelDate(long cancelDate) {
        this.cancelDate = cancelDate;
    }

    public void setDeferredDate(long deferredDate) {
        this.deferredDate = deferredDate;
    }

    public void setDeferredProductCode(String deferredProductCode) {
        this.deferredProductCode = deferredProductCode;
    }

    public void setTermProductCode(String termProductCode) {
        this.termProductCode = termProductCode;
    }
}
