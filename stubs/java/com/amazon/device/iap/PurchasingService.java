/*
 * Stand-in for the Amazon Appstore SDK's PurchasingService (billing). The store service is not
 * here, and the served 3.0.3 jar lacks the modify-subscription API that the app calls. This one
 * answers as a store would for a customer who has paid for nothing: every request gets a fresh
 * request id and its answer arrives later on the main looper. User data is this device's user
 * (an id kept in the app's preferences, the marketplace from the device's country); product data
 * lists the catalogue's products and every other SKU as unavailable; a purchase and a subscription
 * change fail; purchase updates list the receipts. The catalogue and the receipts start empty and
 * only code among the tests fills them. Fulfilment results are recorded.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ModifySubscriptionResponse;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProrationMode;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingService {
    static final Map<String, Product> catalogue = new HashMap<>();
    static final List<Receipt> receipts = new ArrayList<>();
    static final Map<String, FulfillmentResult> fulfilments = new HashMap<>();

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static Context appContext;
    private static PurchasingListener purchasingListener;
    private static ModifySubscriptionListener modifyListener;
    static int receiptsReported = 0;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener listener) {
        appContext = context.getApplicationContext();
        purchasingListener = listener;
    }

    public static void registerListener(Context context, ModifySubscriptionListener listener) {
        appContext = context.getApplicationContext();
        modifyListener = listener;
    }

    private static UserData userData() {
        SharedPreferences prefs = appContext.getSharedPreferences("appstore", Context.MODE_PRIVATE);
        String userId = prefs.getString("userId", null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            prefs.edit().putString("userId", userId).apply();
        }
        return new UserData(userId, Locale.getDefault().getCountry());
    }

    public static RequestId getUserData() {
        final RequestId id = new RequestId();
        mainHandler.post(() -> purchasingListener.onUserDataResponse(
                new UserDataResponse(id, UserDataResponse.RequestStatus.SUCCESSFUL, userData())));
        return id;
    }

    public static RequestId getProductData(Set<String> skus) {
        final RequestId id = new RequestId();
        final Map<String, Product> products = new HashMap<>();
        final Set<String> unavailable = new HashSet<>();
        for (String sku : skus) {
            if (catalogue.containsKey(sku)) {
                products.put(sku, catalogue.get(sku));
            } else {
                unavailable.add(sku);
            }
        }
        mainHandler.post(() -> purchasingListener.onProductDataResponse(
                new ProductDataResponse(id, ProductDataResponse.RequestStatus.SUCCESSFUL, products, unavailable)));
        return id;
    }

    public static RequestId purchase(String sku) {
        final RequestId id = new RequestId();
        mainHandler.post(() -> purchasingListener.onPurchaseResponse(
                new PurchaseResponse(id, PurchaseResponse.RequestStatus.FAILED, userData(), null)));
        return id;
    }

    /**
     * reset asks for every receipt; otherwise only those added since the last answer.
     */
    public static RequestId getPurchaseUpdates(boolean reset) {
        final RequestId id = new RequestId();
        final List<Receipt> answer = new ArrayList<>(receipts.subList(reset ? 0 : receiptsReported, receipts.size()));
        receiptsReported = receipts.size();
        mainHandler.post(() -> purchasingListener.onPurchaseUpdatesResponse(
                new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, userData(), answer)));
        return id;
    }

    public static RequestId modifySubscription(String sku, ProrationMode prorationMode) {
        final RequestId id = new RequestId();
        mainHandler.post(() -> modifyListener.onModifySubscriptionResponse(new ModifySubscriptionResponse(id,
                ModifySubscriptionResponse.RequestStatus.FAILED, userData(), Collections.emptyList())));
        return id;
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        fulfilments.put(receiptId, result);
    }
}
