/*
 * Handles Amazon's subscription-modification callback by converting the returned receipts through
 * AmazonIapManager and reporting them to IapNativeInterface. The result goes out through the
 * native purchase-updates callback, so the native layer receives a modification in the same shape
 * as a purchase-updates result. The status is mapped by this class's own table.
 */
package com.apple.atve.amazon.appletv.iap;

import com.amazon.device.iap.model.ModifySubscriptionResponse;
import com.amazon.device.iap.model.Receipt;
import com.apple.atve.iap.IAPUserData;
import com.apple.atve.iap.IapNativeInterface;
import com.apple.atve.iap.PurchaseReceipt;
import android.util.Log;

import java.util.List;

import org.json.JSONException;

public class ModifySubscriptionListener implements com.amazon.device.iap.ModifySubscriptionListener {

    public ModifySubscriptionListener(AmazonIapManager iapManager, IapNativeInterface iapNativeInterface) {
        this.iapManager = iapManager;
        this.iapNativeInterface = iapNativeInterface;
    }

    @Override
    public void onModifySubscriptionResponse(ModifySubscriptionResponse response) {
        PurchaseReceipt[] receiptArray = {};
        try {
            Log.i("IAPAmazon", "onPurchaseResponse: " + response.toJSON());
        } catch (JSONException e1) {
            Log.e("IAPAmazon", "Exception received while obtaining JSON for onPurchaseResponse", e1);
        }

        // User data is converted before the status is checked and is sent whatever the outcome.
        IAPUserData userData = iapManager.getUserData(response.getUserData());

        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                final List<Receipt> receipts = response.getReceipts();
                // Receipts are converted in list order into an array of the same size; for any
                // other status the empty array from above is sent.
                receiptArray = new PurchaseReceipt[receipts.size()];
                int index = 0;
                for (final Receipt receipt : receipts) {
                    Log.i("IAPAmazon", "Receipt: " + receipt.toJSON());
                    receiptArray[index++] = iapManager.getPurchaseReceipt(receipt);
                }
                break;
            default:
                Log.e("IAPAmazon", "onModifySubscriptionResponse: RequestStatus (" + response.getRequestStatus() + ")");
        }

        iapNativeInterface.onPurchaseUpdatesResponse(
                response.getRequestId().toString(),
                getPurchaseUpdatesRequestStatus(response.getRequestStatus()),
                userData,
                receiptArray);
    }

    // Maps the Amazon status to the status code expected by the native layer.
    private int getPurchaseUpdatesRequestStatus(ModifySubscriptionResponse.RequestStatus status) {
        Log.v("IAPAmazon", "getPurchaseUpdatesRequestStatus for " + status);

        // This table uses ModifySubscriptionResponse statuses: INVALID_REQUEST yields 5,
        // INVALID_SKU yields 2 as in the purchase mapping, and unlisted values yield 10000.
        switch (status) {
            case SUCCESSFUL:
                return 0;
            case FAILED:
                return 1;
            case INVALID_REQUEST:
                return 5;
            case NOT_SUPPORTED:
                return 4;
            case INVALID_SKU:
                return 2;
            default:
                return 10000;
        }
    }

    private final AmazonIapManager iapManager;
    private final IapNativeInterface iapNativeInterface;
}
