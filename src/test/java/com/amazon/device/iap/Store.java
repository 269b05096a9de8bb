/*
 * Test helpers that seed and clear the static catalogue, receipts, fulfilment results and
 * reported-receipt count held by PurchasingService. That state is static, so reset is needed
 * between tests.
 */
package com.amazon.device.iap;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.Receipt;

/**
 * Test code only: what the billing stand-in holds, and a customer who has paid.
 */
public final class Store {
    public static void reset() {
        PurchasingService.catalogue.clear();
        PurchasingService.receipts.clear();
        PurchasingService.fulfilments.clear();
        PurchasingService.receiptsReported = 0;
    }

    public static void addProduct(Product product) {
        // Products are keyed by SKU, so adding one with an existing SKU replaces the earlier
        // product.
        PurchasingService.catalogue.put(product.getSku(), product);
    }

    public static void addReceipt(Receipt receipt) {
        PurchasingService.receipts.add(receipt);
    }

    public static FulfillmentResult fulfilment(String receiptId) {
        return PurchasingService.fulfilments.get(receiptId);
    }
}
