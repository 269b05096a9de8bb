/*
 * Receives the Amazon in-app purchasing callbacks and forwards each result to IapNativeInterface,
 * using AmazonIapManager to turn Amazon model objects into IAPUserData and PurchaseReceipt values.
 * Every callback follows the same path: log the response as JSON, check the request status, build
 * the payload only on SUCCESSFUL, then call the matching native method with the request id as a
 * string. User-data and product-data statuses reach the native layer as enum ordinals. Purchase
 * and purchase-update statuses go through the private mapping methods below.
 */
package com.apple.atve.amazon.appletv.iap;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.apple.atve.iap.IAPUserData;
import com.apple.atve.iap.IapNativeInterface;
import com.apple.atve.iap.PurchaseReceipt;
import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AmazonPurchasingListener implements PurchasingListener {

    public AmazonPurchasingListener(
            AmazonIapManager iapManager, IapNativeInterface iapNativeInterface) {
        Log.d("IAPAmazon", "Created AmazonPurchasingListener");

        this.iapManager = iapManager;
        this.iapNativeInterface = iapNativeInterface;
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        IAPUserData userData;
        try {
            Log.i("IAPAmazon", "onUserDataResponse: " + response.toJSON());
        } catch (JSONException e1) {
            Log.e("IAPAmazon", "Exception received while obtaining JSON for onUserDataResponse", e1);
        }

        // Any status other than SUCCESSFUL still reaches the native layer, but with an IAPUserData
        // from the no-argument constructor instead of converted user data.
        if (response.getRequestStatus() != UserDataResponse.RequestStatus.SUCCESSFUL) {
            Log.e("IAPAmazon", "IAPUserData Request Failed");
            userData = new IAPUserData();
        } else {
            userData = iapManager.getUserData(response.getUserData());
        }

        // The status is sent as its enum ordinal, so its number follows the declaration order of
        // UserDataResponse.RequestStatus.
        iapNativeInterface.onUserDataResponse(
                response.getRequestId().toString(),
                response.getRequestStatus().ordinal(),
                userData);
    }

    @Override
    public void onProductDataResponse(final ProductDataResponse response) {
        // These defaults are sent unchanged when the request did not succeed: an empty SKU array,
        // and an empty string rather than a JSON object.
        String[] failedSkus = new String[]{};
        String productsJson = "";

        try {
            Log.i("IAPAmazon", "onProductDataResponse: " + response.toJSON());
        } catch (JSONException e1) {
            Log.e("IAPAmazon", "Exception received while obtaining JSON for onProductDataResponse", e1);
        }

        ProductDataResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                final Map<String, Product> products = response.getProductData();
                // When the product map is empty the loop body never runs, so productsJson stays
                // empty and failedSkus stays an empty array even if unavailable SKUs were
                // reported.
                for(final Map.Entry<String, Product> product : products.entrySet()) {
                    try {
                        Log.i("IAPAmazon", "Key: " + product.getKey() + " Product: " + product.getValue().toJSON());
                        // Serializes the whole map, not just this entry, so after any successful
                        // iteration productsJson holds every product; a JSONException leaves the
                        // previous value in place.
                        productsJson = getJsonStringForProductMap(products);
                        Log.i("IAPAmazon", "productMapStr");
                    } catch (JSONException e) {
                        Log.e("IAPAmazon", "Error in getProductData", e);
                    }
                    final Set<String> unavailableSkus = response.getUnavailableSkus();
                    failedSkus = unavailableSkus.toArray(new String[unavailableSkus.size()]);
                }
                break;
            default:
                Log.e("IAPAmazon", "onProductDataResponse: RequestStatus (" + status + ")");
                break;
        }
        iapNativeInterface.onProductDataResponse(
                response.getRequestId().toString(),
                response.getRequestStatus().ordinal(),
                failedSkus,
                productsJson);
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        PurchaseReceipt[] receiptArray = {};
        try {
            Log.i("IAPAmazon", "onPurchaseUpdatesResponse: " + response.toJSON());
        } catch (JSONException e1) {
            Log.e("IAPAmazon", "Exception received while obtaining JSON for onProductDataResponse", e1);
        }

        PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
        // User data is converted before the status is checked, so it is sent on failure as well as
        // on success.
        IAPUserData userData = iapManager.getUserData(response.getUserData());
        switch (status)
        {
            case SUCCESSFUL:
                final List<Receipt> receipts = response.getReceipts();
                // The array is sized to the receipt list and filled in list order, so element i
                // matches receipt i of the response; on any other status the empty array above is
                // sent.
                receiptArray = new PurchaseReceipt[receipts.size()];
                int index = 0;
                for (final Receipt receipt : receipts) {
                    Log.i("IAPAmazon", "Receipt: " + receipt.toJSON());
                    receiptArray[index++] = iapManager.getPurchaseReceipt(receipt);
                }
                break;
            default:
                Log.e("IAPAmazon", "onPurchaseUpdatesResponse: RequestStatus (" + status + ")");
                break;
        }
        iapNativeInterface.onPurchaseUpdatesResponse(response.getRequestId().toString(),
                getPurchaseUpdatesRequestStatus(response.getRequestStatus()),
                userData,
                receiptArray);
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response){
        // Stays null unless the status is SUCCESSFUL and Amazon supplied a receipt, and in those
        // cases null is what the native side receives.
        PurchaseReceipt purchaseReceipt = null;

        try {
            Log.i("IAPAmazon", "onPurchaseResponse: " + response.toJSON());
        } catch (JSONException e1) {
            Log.e("IAPAmazon", "Exception received while obtaining JSON for onPurchaseResponse", e1);
        }

        PurchaseResponse.RequestStatus status = response.getRequestStatus();
        IAPUserData userData = iapManager.getUserData(response.getUserData());
        switch (status) {
            case SUCCESSFUL:
                final Receipt purchaseReceiptTemp = response.getReceipt();
                if (purchaseReceiptTemp != null) {
                    purchaseReceipt = iapManager.getPurchaseReceipt(purchaseReceiptTemp);
                }
                break;
            default:
                Log.e("IAPAmazon", "onPurchaseResponse: RequestStatus (" + status + ")");
                break;
        }
        iapNativeInterface.onPurchaseResponse(response.getRequestId().toString(),
                getPurchaseRequestStatus(response.getRequestStatus()),
                userData,
                purchaseReceipt);
    }

    // Maps the Amazon status to the status code expected by the native layer.
    private int getPurchaseRequestStatus(PurchaseResponse.RequestStatus status) {
        Log.v("IAPAmazon", "getPurchaseRequestStatus for " + status);

        // The codes are not in enum order: ALREADY_PURCHASED yields 3 while INVALID_SKU yields 2,
        // and any unlisted status yields 10000.
        switch (status) {
            case SUCCESSFUL:
                return 0;
            case FAILED:
                return 1;
            case ALREADY_PURCHASED:
                return 3;
            case INVALID_SKU:
                return 2;
            case NOT_SUPPORTED:
                return 4;
            default:
                return 10000;
        }
    }

    // Maps the Amazon status to the status code expected by the native layer.
    private int getPurchaseUpdatesRequestStatus(PurchaseUpdatesResponse.RequestStatus status) {
        Log.v("IAPAmazon", "getPurchaseUpdatesRequestStatus for " + status);

        // Here NOT_SUPPORTED yields 2, while the purchase mapping gives it 4; unlisted statuses
        // yield 10000.
        switch (status) {
            case SUCCESSFUL:
                return 0;
            case FAILED:
                return 1;
            case NOT_SUPPORTED:
                return 2;
            default:
                return 10000;
        }
    }

    /**
     * Builds one JSON object keyed by the map's keys, with each Product's own toJSON output as the
     * value; a null map gives the string {}. Any JSONException from a product propagates to the
     * caller.
     */
    String getJsonStringForProductMap(Map<String, Product> map)
            throws JSONException
    {
        JSONObject jo = new JSONObject();
        if (map != null) {
            JSONObject tmp_jo = null;
            for (final String key: map.keySet()) {
                Product value = null;
                value = (Product) map.get(key);
                tmp_jo = value.toJSON();
                jo.put(key, tmp_jo);
            }
        }
        return jo.toString();
    }

    private final AmazonIapManager iapManager;
    private final IapNativeInterface iapNativeInterface;
}
