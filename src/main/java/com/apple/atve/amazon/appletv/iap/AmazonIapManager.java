/*
 * Forwards in-app purchase requests from the native side to the Appstore SDK's PurchasingService
 * and converts SDK model objects into the app's receipt, user-data and product-type values. The
 * constructor builds one IapNativeInterface and hands it to both listeners, so SDK responses and
 * this manager reach the native side through the same object. initialize registers both listeners
 * and starts license verification. The async methods return only the SDK request id as a string,
 * and results arrive later through the registered listeners. Integer codes from callers are
 * checked and mapped to SDK enums, and invalid codes throw instead of reaching the SDK.
 */
package com.apple.atve.amazon.appletv.iap;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import app.iap.AmazonModifySubscriptionListener;
import app.iap.AmazonPurchasingListener;
import app.core.LunaActivity;

import com.amazon.device.drm.LicensingService;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.ProrationMode;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.apple.atve.iap.IAPUserData;
import com.apple.atve.iap.IapManagerInterface;
import com.apple.atve.iap.IapNativeInterface;
import com.apple.atve.iap.PurchaseReceipt;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

@Keep
public class AmazonIapManager implements IapManagerInterface
{
    /**
     * Tag shared by every log call in this class, so one filter shows all purchase traffic.
     */
    public static final String IAP_TAG = "IAPAmazon";
    private final IapNativeInterface mIapNativeInterface;
    private final AmazonPurchasingListener mPurchasingListener;
    private final AmazonModifySubscriptionListener mModifySubscriptionListener;

    public AmazonIapManager()
    {
        // Created first because both listeners below take it in their constructors.
        mIapNativeInterface = new IapNativeInterface(this);
        mPurchasingListener = new AmazonPurchasingListener(this, mIapNativeInterface);
        mModifySubscriptionListener = new AmazonModifySubscriptionListener(this, mIapNativeInterface);
    }

    /**
     * Maps 0 to IMMEDIATE and 1 to DEFERRED, and throws for anything else. modifyPurchase checks
     * the mode with validPurchaseModificationMode before calling this, so that throw is not
     * reached from there.
     */
    private ProrationMode getProrationMode(int prorationMode)
    {
        ProrationMode prorationModeResult;

        switch (prorationMode) {
            case 0 -> prorationModeResult = ProrationMode.IMMEDIATE;

            case 1 -> prorationModeResult = ProrationMode.DEFERRED;

            default -> throw new RuntimeException("Invalid prorationMode detected");
        }

        return prorationModeResult;
    }

    /**
     * Maps 0 to FULFILLED and 1 to UNAVAILABLE, and throws for 10000. Any other value returns
     * null. acknowledgePurchase only passes 0 or 1.
     */
    private FulfillmentResult getPurchaseResult(int purchaseResult)
    {
        FulfillmentResult purchaseResultValue = null;

        switch (purchaseResult) {
            case 0 -> purchaseResultValue = FulfillmentResult.FULFILLED;

            case 1 -> purchaseResultValue = FulfillmentResult.UNAVAILABLE;

            case 10000 -> throw new RuntimeException("Unknown purchase result received");
        }

        return purchaseResultValue;
    }

    /**
     * Both checks run before anything reaches the SDK. A null or empty receiptId, or a result
     * other than 0 or 1, throws IllegalArgumentException, and notifyFulfillment is not called.
     */
    public void acknowledgePurchase(String receiptId, int purchaseResult)
    {
        if (TextUtils.isEmpty(receiptId)) {
            throw new IllegalArgumentException("Empty receiptId in acknowledgePurchase");
        } else if ((purchaseResult != 1)
                && (purchaseResult != 0)) {
            throw new IllegalArgumentException("Unknown PurchaseResult in acknowledgePurchase");
        }

        Log.e(IAP_TAG, "Acknowledging Receipt:  " + receiptId + " with purchaseResult "
                + purchaseResult);

        PurchasingService.notifyFulfillment(receiptId, getPurchaseResult(purchaseResult));
    }

    /**
     * A null array throws NullPointerException when length is read, and an empty one throws
     * IllegalArgumentException. Codes go through a HashSet, so {"a","a","b"} is requested as the
     * two codes a and b. The returned string is the request id, and the product data arrives later
     * through the registered listener.
     */
    public String getProductDataAsync(String[] productCodesToRetrieve)
    {
        if (productCodesToRetrieve.length == 0) {
            throw new IllegalArgumentException("productCodes cannot be empty ");
        } else {
            Log.d(IAP_TAG, "Getting product data for the productCodes: "
                    + Arrays.toString(productCodesToRetrieve));
            return PurchasingService.getProductData(
                    new HashSet<>(Arrays.asList(productCodesToRetrieve)))
                    .toString();
        }
    }

    /**
     * CONSUMABLE is 0, ENTITLED is 1 and SUBSCRIPTION is 2; any other type gives 10000. A null
     * type throws NullPointerException in the switch. Code 2 is the only product type that
     * purchase and modifyPurchase accept.
     */
    public int getProductType(ProductType type)
    {
        return switch (type) {
            case CONSUMABLE -> 0;
            case ENTITLED -> 1;
            case SUBSCRIPTION -> 2;
            default -> 10000;
        };
    }

    /**
     * Returns null, with a log line, for a null receipt. Otherwise it copies the SKU fields as
     * they are and converts each date to epoch milliseconds with getTime. A null date leaves that
     * field at the PurchaseReceipt default.
     */
    public PurchaseReceipt getPurchaseReceipt(Receipt receipt)
    {
        if (receipt == null) {
            Log.e(IAP_TAG, "Received null receipt in getPurchaseReceipt call ");
            return null;
        }

        PurchaseReceipt purchaseReceipt = new PurchaseReceipt();

        purchaseReceipt.setProductCode(receipt.getSku());
        purchaseReceipt.setReceiptId(receipt.getReceiptId());

        // Set all the properties of the receipt
        Date receiptPurchaseDate = receipt.getPurchaseDate();
        if (receiptPurchaseDate != null) {
            purchaseReceipt.setPurchaseDate(receiptPurchaseDate.getTime());
        }

        purchaseReceipt.setProductType(getProductType(receipt.getProductType()));

        Date receiptCancelDate = receipt.getCancelDate();
        if (receiptCancelDate != null) {
            purchaseReceipt.setCancelDate(receiptCancelDate.getTime());
        }

        Date receiptDeferredDate = receipt.getDeferredDate();
        if (receiptDeferredDate != null) {
            purchaseReceipt.setDeferredDate(receiptDeferredDate.getTime());
        }

        purchaseReceipt.setDeferredProductCode(receipt.getDeferredSku());
        purchaseReceipt.setTermProductCode(receipt.getTermSku());

        return purchaseReceipt;
    }

    public void managePurchases(String currentProductCode)
    {
        /*
            Nothing to do for Amazon, so this is left empty
         */
    }

    /**
     * Code 0 calls getPurchaseUpdates with reset set to true, which asks the SDK for the full
     * purchase history. Code 1 passes false, which asks only for changes since the previous call.
     * Any other code throws before the SDK is called.
     */
    public String getPurchaseUpdatesAsync(int purchaseUpdatesTime)
    {
        boolean resetMode;

        Log.d(IAP_TAG, "Getting purchase Updates with updatesTime as  " + purchaseUpdatesTime);

        switch (purchaseUpdatesTime) {
            case 0 -> resetMode = true;
            case 1 -> resetMode = false;
            default -> throw new IllegalArgumentException(
                    "Unknonw purchaseUpdatesTime in getPurchaseUpdatesAsync");
        }
        return PurchasingService.getPurchaseUpdates(resetMode).toString();
    }

    /**
     * Never returns null. A null userData yields an empty IAPUserData, and the SDK marketplace is
     * stored as the location.
     */
    public IAPUserData getUserData(UserData userData)
    {
        IAPUserData iapUserData = new IAPUserData();

        if (userData != null) {
            iapUserData.setUserId(userData.getUserId());
            iapUserData.setLocation(userData.getMarketplace());
        }

        return iapUserData;
    }

    public String getUserDataAsync()
    {
        return PurchasingService.getUserData().toString();
    }

    @Override
    public void initialize(LunaActivity activity)
    {
        // Both listeners and the license check use the application context, not the activity.
        Context context = activity.getApplicationContext();
        PurchasingService.registerListener(context, mPurchasingListener);
        PurchasingService.registerListener(context, mModifySubscriptionListener);

        // The license response is only logged; nothing here depends on its outcome.
        LicensingService.verifyLicense(context,
                response -> Log.i(IAP_TAG, "onLicenseCommandResponse: " + response.toString()));

        Log.i(IAP_TAG, "Appstore SDK Mode: " + LicensingService.getAppstoreSDKMode());
    }

    /**
     * Checks run in this order: productType must be 2 (subscription), then product must be
     * non-empty, then the mode must be 0 or 1. For example, (2, "sku", token, 1) requests a
     * DEFERRED modification of "sku". offerToken plays no part in the request.
     */
    public String modifyPurchase(int productType, String product, String offerToken,
            int purchaseModificationMode)
    {
        Log.d(IAP_TAG, "modifyPurchase with productCode: " + product + " in mode: "
            + purchaseModificationMode);

        if (productType != 2) {
            throw new IllegalArgumentException(
                    "Unsupported Product Type for Purchase " + productType);
        }

        if (!TextUtils.isEmpty(product)) {
            if (validPurchaseModificationMode(purchaseModificationMode)) {
                return PurchasingService.modifySubscription(product,
                        getProrationMode(purchaseModificationMode)).toString();
            } else {
                throw new IllegalArgumentException(
                        "Invalid purchaseModificationMode in modifyPurchase");
            }
        } else {
            throw new IllegalArgumentException("Invalid product for Purchase");
        }
    }

    @Override
    public void shutdown()
    {
        /* No need for shutting down anything for Amazon sdk */
    }

    /**
     * Accepts only product type 2 and a non-empty product code. It returns the SDK request id, and
     * the purchase result arrives through the purchasing listener.
     */
    public String purchase(int productType, String product, String offerToken)
    {
        Log.d(IAP_TAG, "purchase with productCode: " + product);

        if (productType != 2) {
            throw new IllegalArgumentException(
                    "Unsupported Product Type for Purchase " + productType);
        }

        if (TextUtils.isEmpty(product)) {
            throw new IllegalArgumentException("Invalid product for Purchase");
        }

        return PurchasingService.purchase(product).toString();
    }

    /**
     * Accepts exactly the two codes that getProrationMode maps, so a mode that passes here never
     * reaches its throw.
     */
    private boolean validPurchaseModificationMode(int purchaseModificationMode)
    {
        boolean isValid;
        if (purchaseModificationMode == 0 || purchaseModificationMode == 1) {
            isValid = true;
        } else {
            isValid = false;
        }
        return isValid;
    }
}
