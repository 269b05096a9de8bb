/*
 * Answers every purchasing request without a store. Each asynchronous call returns a new random
 * UUID as its request id and, one second later on the background looper, reports a fixed empty
 * response for that id to native code. User data and product data requests report status 2, while
 * purchase, modify and update requests report status 4 with no receipts. Overloads that take
 * options or an activity call the shorter form and ignore the extras, and the lifecycle and
 * management methods do nothing.
 */
package com.apple.atve.iap;

import service.PurchasingServiceStatus;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import androidx.annotation.Keep;

import options.ProductRequestOptions;
import options.PurchaseOptions;
import options.PurchaseUpdatesOptions;
import options.UserDataOptions;

import app.core.LunaActivity;
import app.core.LunaApplication;

import logging.Logger;

import java.util.UUID;

@Keep
public class IapNotAvailableHandler implements IapManagerInterface {
    public static final String TAG = "IapNotAvailableHandler";
    private final IapNativeInterface mIapNativeInterface;
    /**
     * Posts responses on the application's background looper, so they arrive after the request id
     * has been returned.
     */
    private final Handler mBackgroundHandler = new Handler(LunaApplication.getBackgroundLooper());

    public IapNotAvailableHandler () {
        Logger.info(TAG, "IapNotAvailableHandler created");
        // Registers this object with native code through the bridge's constructor as soon as it is
        // built.
        mIapNativeInterface = new IapNativeInterface(this);
    }

    @Override
    public void initialize(LunaActivity activity) {
    }

    public void initialize(Context context, PurchaseOptions options) {
    }

    public String getUserDataAsync(){
        String requestId;

        Logger.info(TAG, "getUserDataAsync called");
        requestId = UUID.randomUUID().toString();
        // Delayed by 1000 ms; the caller already holds requestId and can match the response to it.
        mBackgroundHandler.postDelayed(() -> {
                IAPUserData userData = new IAPUserData();
                mIapNativeInterface.onUserDataResponse(requestId, 2, userData);
            }, 1000);

        return requestId;
    }

    public String getUserDataAsync(UserDataOptions options){
        return getUserDataAsync();
    }

    public String getProductDataAsync(String[] productSKUs){
        String requestId;

        Logger.info(TAG, "getProductDataAsync called");
        requestId = UUID.randomUUID().toString();
        mBackgroundHandler.postDelayed(() -> {
                // Replies with a single SKU "none" whatever SKUs were requested, along with a
                // fixed serialized string.
                String[] replySkus = {"none"};
                String serializedProductData = "\"emptyJson\":\"\"";
                mIapNativeInterface.onProductDataResponse(requestId, 2, replySkus, serializedProductData);
            }, 1000);

        return requestId;
    }

    public String getProductDataAsync(String[] productSKUs, ProductRequestOptions options){
        return getProductDataAsync(productSKUs);
    }

    // Manage Purchases Methods
    public void managePurchases(String productSKU){
    }

    public void managePurchases(String productSKU, Activity activity){
    }

    public String getPurchaseUpdatesAsync(int quantity) {
        return sendPurchaseUpdatesResponse();
    }

    public String getPurchaseUpdatesAsync(int quantity, PurchaseUpdatesOptions options) {
        return getPurchaseUpdatesAsync(quantity);
    }

    public String purchase(int offerType, String offerId, String quantity) {
        Logger.info(TAG, "purchase called");
        return sendPurchaseUpdatesResponse();
    }

    public String purchase(int offerType, String offerId, String quantity, Activity activity, PurchaseUpdatesOptions options) {
        return purchase(offerType, offerId, quantity);
    }

    public String modifyPurchase(int offerType, String offerId, String quantity, int mode) {
        Logger.info(TAG, "modifyPurchase called");
        return sendPurchaseUpdatesResponse();
    }

    public String modifyPurchase(int offerType, String offerId, String quantity, int mode, Activity activity, PurchaseUpdatesOptions options) {
        return modifyPurchase(offerType, offerId, quantity, mode);
    }

    public void acknowledgePurchase(String productSKU, int purchaseToken) {
    }

    public PurchasingServiceStatus getPurchasingServiceConnectionStatus() {
        // Returns null rather than a status object, so callers must check the result before using
        // it.
        return null;
    }

    /**
     * Shared by purchase, modify and update requests, so all three get the same empty receipt
     * array.
     */
    private String sendPurchaseUpdatesResponse() {
        String requestId;

        requestId = UUID.randomUUID().toString();
        mBackgroundHandler.postDelayed(() -> {
                IAPUserData userData = new IAPUserData();
                PurchaseReceipt[] receipts = {};
                mIapNativeInterface.onPurchaseUpdatesResponse(requestId, 4, userData, receipts);
            }, 1000);

        return requestId;
    }

    @Override
    public void shutdown() {
    }
}
