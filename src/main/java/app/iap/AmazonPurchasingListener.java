/*
 * Handles the store's purchasing callbacks and forwards each result to the native interface. Every
 * handler works the same way: log the response as JSON, take its data only when the status is
 * SUCCESSFUL, convert user data and receipts through the AmazonIapManager, then call the native
 * interface once. Purchase replies and purchase-update replies both go to
 * onPurchaseUpdatesResponse, each with its own status mapping. Product-data and user-data replies
 * send the enum ordinal instead of a mapped code. Product data is sent as one JSON string keyed by
 * SKU.
 */
package app.iap;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.apple.atve.amazon.appletv.iap.AmazonIapManager;
import com.apple.atve.iap.IAPUserData;
import com.apple.atve.iap.IapNativeInterface;
import com.apple.atve.iap.PurchaseReceipt;

import logging.Logger;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AmazonPurchasingListener implements PurchasingListener {
    private final AmazonIapManager iapManager;
    private final IapNativeInterface nativeInterface;

    public AmazonPurchasingListener(AmazonIapManager amazonIapManager, IapNativeInterface nativeInterface) {
        Logger.debug("IAPAmazon", "Created AmazonPurchasingListener");
        iapManager = amazonIapManager;
        this.nativeInterface = nativeInterface;
    }

    /**
     * ALREADY_PURCHASED maps to 3, and any unlisted status maps to 10000.
     */
    private int purchaseStatusCode(PurchaseResponse.RequestStatus requestStatus) {
        Logger.info("IAPAmazon", "getPurchaseRequestStatus for " + requestStatus);
        switch (requestStatus) {
            case ALREADY_PURCHASED:     // 3
                return 3;
            case SUCCESSFUL:            // 0
                return 0;
            case FAILED:                // 1
                return 1;
            case INVALID_SKU:           // 2
                return 2;
            case NOT_SUPPORTED:         // 4
                return 4;
            default:
                break;
        }
        // unknown status
        return 10000;
    }

    /**
     * This mapping differs from purchaseStatusCode: NOT_SUPPORTED gives 2 here but 4 there, so the
     * same integer means different statuses depending on which handler sent it.
     */
    private int purchaseUpdatesStatusCode(PurchaseUpdatesResponse.RequestStatus requestStatus) {
        Logger.info("IAPAmazon", "getPurchaseUpdatesRequestStatus for " + requestStatus);
        switch (requestStatus) {
            case NOT_SUPPORTED:
                return 2;
            case FAILED:
                return 1;
            case SUCCESSFUL:
                return 0;
            default:
                break;
        }
        // unknown status
        return 10000;
    }

    /**
     * Builds one JSON object from the raw map by casting each key to String and each value to
     * Product. For example, a map with one SKU "a" gives {"a": <that product's JSON>}, and a null
     * map gives "{}".
     */
    String productsToJson(Map map) throws JSONException {
        JSONObject json = new JSONObject();
        if (map != null) {
            Iterator it = map.keySet().iterator();
            while (it.hasNext()) {
                String sku = (String) it.next();
                json.put(sku, ((Product) map.get(sku)).toJSON());
            }
        }
        return json.toString();
    }

    public void onProductDataResponse(ProductDataResponse productDataResponse) {
        try {
            Logger.verbose("IAPAmazon", "onProductDataResponse: " + productDataResponse.toJSON());
        } catch (JSONException e) {
            Logger.error("IAPAmazon", "Exception received while obtaining JSON for onProductDataResponse", e);
        }
        ProductDataResponse.RequestStatus requestStatus = productDataResponse.getRequestStatus();
        // These empty defaults are what the native side receives when the request did not succeed.
        String productMapStr = "";
        String[] unavailableSkusFlat = new String[0];
        if (requestStatus == ProductDataResponse.RequestStatus.SUCCESSFUL) {
            Map<String, Product> productData = productDataResponse.getProductData();
            // Each pass rebuilds the whole map string, so the final value does not depend on the
            // number of passes. If the product map is empty, the loop never runs and productMapStr
            // stays empty, not "{}".
            for (Map.Entry<String, Product> productEntry : productData.entrySet()) {
                try {
                    Logger.verbose("IAPAmazon", "Key: " + productEntry.getKey() + " Product: " + productEntry.getValue().toJSON());
                    productMapStr = productsToJson(productDataResponse.getProductData());
                    Logger.verbose("IAPAmazon", "productMapStr");
                } catch (JSONException e) {
                    Logger.error("IAPAmazon", "Error in getProductData", e);
                }
            }
            Set<String> unavailableSkus = productDataResponse.getUnavailableSkus();
            // Passing an array of the exact size lets toArray fill it in place.
            unavailableSkusFlat = unavailableSkus.toArray(new String[unavailableSkus.size()]);
        } else {
            Logger.warn("IAPAmazon", "onProductDataResponse: RequestStatus (" + requestStatus + ")");
        }
        // The ordinal is sent, so the native side depends on the declaration order of the store's
        // RequestStatus enum.
        nativeInterface.onProductDataResponse(productDataResponse.getRequestId().toString(), productDataResponse.getRequestStatus().ordinal(), unavailableSkusFlat, productMapStr);
    }

    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        try {
            Logger.verbose("IAPAmazon", "onPurchaseResponse: " + purchaseResponse.toJSON());
        } catch (JSONException e) {
            Logger.error("IAPAmazon", "Exception received while obtaining JSON for onPurchaseResponse", e);
        }
        PurchaseResponse.RequestStatus requestStatus = purchaseResponse.getRequestStatus();
        IAPUserData userData = iapManager.getUserData(purchaseResponse.getUserData());
        // This stays null unless the purchase succeeded and carried a receipt.
        PurchaseReceipt receiptData = null;

        if (requestStatus == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            Receipt receipt = purchaseResponse.getReceipt();
            if (receipt != null) {
                receiptData = iapManager.getPurchaseReceipt(receipt);
            }
        } else {
            Logger.warn("IAPAmazon", "onPurchaseResponse: RequestStatus (" + requestStatus + ")");
        }
        // The receipt is always wrapped in a one-element array, so on failure the native side gets
        // [null]. This differs from the empty array that the purchase-updates handler sends.
        nativeInterface.onPurchaseUpdatesResponse(purchaseResponse.getRequestId().toString(), purchaseStatusCode(purchaseResponse.getRequestStatus()), userData, new PurchaseReceipt[]{receiptData});
    }

    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        try {
            Logger.verbose("IAPAmazon", "onPurchaseUpdatesResponse: " + purchaseUpdatesResponse.toJSON());
        } catch (JSONException e) {
            Logger.error("IAPAmazon", "Exception received while obtaining JSON for onProductDataResponse", e);
        }

        PurchaseUpdatesResponse.RequestStatus requestStatus = purchaseUpdatesResponse.getRequestStatus();
        IAPUserData userData = iapManager.getUserData(purchaseUpdatesResponse.getUserData());
        PurchaseReceipt[] receiptsData = new PurchaseReceipt[0];
        if (requestStatus == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            List<Receipt> receipts = purchaseUpdatesResponse.getReceipts();
            Logger.warn("IAPAmazon", "Number of receipts received from AppStoreSDK: " + receipts.size());
            // One slot per receipt, filled in list order through i.
            receiptsData = new PurchaseReceipt[receipts.size()];
            int i = 0;
            for (Receipt receipt : receipts) {
                Logger.verbose("IAPAmazon", "Receipt received " + receipt.toJSON());
                receiptsData[i++] = iapManager.getPurchaseReceipt(receipt);
            }
        } else {
            Logger.warn("IAPAmazon", "onPurchaseUpdatesResponse: RequestStatus (" + requestStatus + ")");
        }
        nativeInterface.onPurchaseUpdatesResponse(purchaseUpdatesResponse.getRequestId().toString(), purchaseUpdatesStatusCode(purchaseUpdatesResponse.getRequestStatus()), userData, receiptsData);
    }

    public void onUserDataResponse(final UserDataResponse userDataResponse) {
        try {
            Logger.verbose("IAPAmazon", "onUserDataResponse: " + userDataResponse.toJSON());
        } catch (JSONException e) {
            Logger.error("IAPAmazon", "Exception received while obtaining JSON for onUserDataResponse", e);
        }
        IAPUserData userData;
        // A failed request sends a freshly constructed IAPUserData and does not convert the
        // response's user data.
        if (userDataResponse.getRequestStatus() != UserDataResponse.RequestStatus.SUCCESSFUL) {
            Logger.warn("IAPAmazon", "IAPUserData Request Failed");
            userData = new IAPUserData();
        } else {
            userData = iapManager.getUserData(userDataResponse.getUserData());
        }
        // As with product data, the raw enum ordinal is sent as the status.
        nativeInterface.onUserDataResponse(userDataResponse.getRequestId().toString(), userDataResponse.getRequestStatus().ordinal(), userData);
    }
}
