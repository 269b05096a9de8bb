/*
 * Receives the store's reply to a subscription change and passes it on to the native layer through
 * its purchase-updates entry point. Only a SUCCESSFUL reply has its receipts read, and each
 * receipt is converted by the manager into a PurchaseReceipt. Any other status sends an empty
 * receipt array. The store status is turned into an integer code, and the user data is converted
 * by the manager whatever the outcome.
 */
package app.iap;

import com.amazon.device.iap.ModifySubscriptionListener;
import com.amazon.device.iap.model.ModifySubscriptionResponse;
import com.amazon.device.iap.model.Receipt;
import com.apple.atve.amazon.appletv.iap.AmazonIapManager;
import com.apple.atve.iap.IAPUserData;
import com.apple.atve.iap.IapNativeInterface;
import com.apple.atve.iap.PurchaseReceipt;

import logging.Logger;

import java.util.List;

import org.json.JSONException;

public class AmazonModifySubscriptionListener implements ModifySubscriptionListener {
    private final AmazonIapManager iapManager;
    private final IapNativeInterface nativeInterface;

    public AmazonModifySubscriptionListener(AmazonIapManager amazonIapManager, IapNativeInterface nativeInterface) {
        iapManager = amazonIapManager;
        this.nativeInterface = nativeInterface;
    }

    /**
     * Turns the store status into the integer the native side expects; these codes match
     * purchaseStatusCode in AmazonPurchasingListener, e.g. INVALID_SKU gives 2 in both, and any
     * status not listed falls through to 10000.
     */
    private int modifySubscriptionStatusCode(ModifySubscriptionResponse.RequestStatus requestStatus) {
        Logger.info("IAPAmazon", "getPurchaseUpdatesRequestStatus for " + requestStatus);
        switch (requestStatus) {
            case SUCCESSFUL:        // 0
                return 0;
            case FAILED:            // 1
                return 1;
            case INVALID_SKU:       // 2
                return 2;
            case NOT_SUPPORTED:     // 4
                return 4;
            case INVALID_REQUEST:   // 5
                return 5;
            default:
                break;
        }
        // unknown status
        return 10000;
    }

    public void onModifySubscriptionResponse(ModifySubscriptionResponse modifySubscriptionResponse) {
        // A failure to build the JSON is only logged, so it never stops the reply from reaching
        // the native layer.
        try {
            Logger.verbose("IAPAmazon", "onPurchaseResponse: " + modifySubscriptionResponse.toJSON());
        } catch (JSONException e) {
            Logger.error("IAPAmazon", "Exception received while obtaining JSON for onPurchaseResponse", e);
        }
        IAPUserData userData = iapManager.getUserData(modifySubscriptionResponse.getUserData());
        ModifySubscriptionResponse.RequestStatus requestStatus = modifySubscriptionResponse.getRequestStatus();
        // Starts empty so that a failed request still forwards a non-null array with zero
        // receipts.
        PurchaseReceipt[] receiptsData = new PurchaseReceipt[0];
        if (requestStatus == ModifySubscriptionResponse.RequestStatus.SUCCESSFUL) {
            List<Receipt> listOfReceipts = modifySubscriptionResponse.getReceipts();
            // Sized to the list so that i runs from 0 to size-1; with two receipts, slots 0 and 1
            // are filled in list order.
            receiptsData = new PurchaseReceipt[listOfReceipts.size()];
            int i = 0;
            for (Receipt receipt : listOfReceipts) {
                Logger.verbose("IAPAmazon", "Receipt: " + receipt.toJSON());
                receiptsData[i++] = iapManager.getPurchaseReceipt(receipt);
            }
        } else {
            Logger.warn("IAPAmazon", "onModifySubscriptionResponse: RequestStatus (" + requestStatus + ")");
        }
        // The status is read again here, which gives the same value as requestStatus above.
        nativeInterface.onPurchaseUpdatesResponse(modifySubscriptionResponse.getRequestId().toString(), modifySubscriptionStatusCode(modifySubscriptionResponse.getRequestStatus()), userData, receiptsData);
    }
}
