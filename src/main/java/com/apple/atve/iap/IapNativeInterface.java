/*
 * Connects a purchase manager with native code. The constructor hands the manager to native code,
 * and the response methods, declared native, deliver each request's result tagged with its request
 * id.
 */
package com.apple.atve.iap;

public class IapNativeInterface {

    native private void registerIapManager(IapManagerInterface iapManagerInterface);
    /**
     * Each response carries the request id returned by the Java call and an integer status.
     */
    native public void onPurchaseUpdatesResponse(String requestId,
                                                 int status,
                                                 IAPUserData userData,
                                                 PurchaseReceipt[] receipts);
    native public void onUserDataResponse(String requestId,
                                          int status,
                                          IAPUserData userData);
    native public void onProductDataResponse(String requestId,
                                             int status,
                                             String[] productSKUs,
                                             String serializedProductData);

    public IapNativeInterface(IapManagerInterface iapManagerInterface) {
        registerIapManager(iapManagerInterface);
    }
}
