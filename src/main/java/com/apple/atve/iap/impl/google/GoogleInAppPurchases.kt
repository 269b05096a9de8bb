/*
 * Wraps the Google Play Billing client to connect to the billing service, query subscription
 * product details, choose an offer token, and launch purchase or subscription-replacement flows.
 * It also reads the user's billing country. initialize builds a single BillingClient and starts
 * its connection, with this object receiving both the connection callbacks and the purchase
 * callbacks. The connection callbacks publish the latest response code into
 * purchasingServiceConnectionStatus. Product lookups go through getProductDataAsync, which
 * purchase and modifyPurchase turn into a suspending call on a private coroutine scope before
 * calling launchBillingFlow. Most public methods dereference billingClient with !!, so initialize
 * must run first, and shutdown ends the connection and cancels the scope.
 */
package com.apple.atve.iap.impl.google

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.annotation.Keep
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.GetBillingConfigParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.apple.atve.iap.IAPUserData
import com.apple.atve.iap.PurchaseReceipt
import options.ProductRequestOptions
import options.PurchaseOptions
import options.PurchaseUpdatesOptions
import options.UserDataOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.util.UUID
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * The class implements both the purchase-update and the connection-state listener interfaces, so
 * the same object is passed to setListener and to startConnection. Keep stops shrinking tools from
 * removing or renaming it.
 */
@Keep
class GoogleInAppPurchases private constructor() : PurchasesUpdatedListener, BillingClientStateListener {

    companion object {
        private const val TAG = "GoogleIAPManager"
        private var instance: GoogleInAppPurchases? = null
    }

    /**
     * Created on the first initialize call and reused after that. Every method that dereferences
     * it with !! throws NullPointerException if initialize has not run.
     */
    private var billingClient: BillingClient? = null
    private var billingClientStatusListener: PurchaseOptions? = null
    private var purchaseUpdatesResponseListener: PurchaseUpdatesOptions? = null

    /**
     * SupervisorJob stops one failing purchase coroutine from cancelling its siblings. With no
     * dispatcher given, launched coroutines run on Dispatchers.Default. After shutdown cancels
     * this scope, new launches do not run their bodies.
     */
    private val scope = CoroutineScope(SupervisorJob())

    /**
     * Each purchase or modifyPurchase call overwrites this with a fresh UUID and returns it to the
     * caller as the request handle.
     */
    private var purchaseRequestId = ""

    /**
     * A single instance shared across getUserDataAsync calls. Its location is updated on each
     * successful billing-config result, and the same object is handed to the listener.
     */
    private var iapUserData = IAPUserData()

    /**
     * Holds -99 until the first connection callback. After that it holds the setup
     * BillingResponseCode or SERVICE_DISCONNECTED, so collectors can wait for OK before calling
     * methods that need a ready client.
     */
    val purchasingServiceConnectionStatus: MutableStateFlow<Int> = MutableStateFlow(-99)

    /**
     * Builds the billing client and starts connecting it right away, with no purchase options.
     */
    private constructor(context: Context) : this() {
        initialize(context, null)
    }

    /**
     * Adapts the product-data listener to a coroutine continuation, resuming with the
     * ProductDetails of the first product. It resumes with null if the list is empty or its first
     * entry is not a GoogleProduct. A continuation can be resumed only once, so each instance
     * serves exactly one request.
     */
    class ProductDataCallback(private val continuation: Continuation<ProductDetails?>) : ProductRequestOptions {

        override fun onProductDataReceived(requestId: String, responseCode: Int,
                                           unavailableProductCodes: Array<String>,
                                           products: List<*>) {
            val googleProduct = products.getOrNull(0) as? GoogleProduct
            continuation.resume(googleProduct?.productDetails)
        }
    }

    /**
     * Builds one multi-line log entry that lists every subscription offer of the product through
     * logDetails. A product with no subscription offers logs an empty offer string.
     */
    private fun dumpProductDetails(productDetails: ProductDetails) {
        var logSubscriptionOfferDetails = ""

        productDetails.subscriptionOfferDetails?.let { subscriptionOfferDetails ->
            subscriptionOfferDetails.forEach { offerDetails ->
                logSubscriptionOfferDetails += " SubscriptionOfferDetails = " + logDetails(offerDetails) + "\n"
            }
        }
        Log.d(TAG, "dumpProductDetails:  productId " + productDetails +
                ", \nsubscriptionOfferDetails = " + logSubscriptionOfferDetails)
    }

    /**
     * Suspends until the getProductDataAsync callback fires, then returns the first matching
     * ProductDetails or null. If the callback never fires, the caller stays suspended.
     */
    private suspend fun getProductDataSync(productCodes: Array<String>): ProductDetails? {
        return suspendCoroutine { cont ->
            getProductDataAsync(productCodes, ProductDataCallback(cont))
        }
    }

    /**
     * Maps a BillingResponseCode onto the caller's status codes. OK gives 0, FEATURE_NOT_SUPPORTED
     * gives 4, the listed service, user, configuration and network errors give 1, ITEM_UNAVAILABLE
     * gives 2, ITEM_ALREADY_OWNED gives 3, and any other code gives 10000. For example,
     * USER_CANCELED yields 1.
     */
    private fun getPurchaseRequestStatus(iapCode: Int): Int {
        Log.i(TAG, "getPurchaseRequestStatus for $iapCode")
        when (iapCode) {
            BillingResponseCode.OK -> return 0
            BillingResponseCode.FEATURE_NOT_SUPPORTED -> return 4
            BillingResponseCode.SERVICE_TIMEOUT,
            BillingResponseCode.SERVICE_DISCONNECTED,
            BillingResponseCode.USER_CANCELED,
            BillingResponseCode.SERVICE_UNAVAILABLE,
            BillingResponseCode.BILLING_UNAVAILABLE,
            BillingResponseCode.DEVELOPER_ERROR,
            BillingResponseCode.ERROR,
            BillingResponseCode.ITEM_NOT_OWNED,
            BillingResponseCode.NETWORK_ERROR -> return 1
            BillingResponseCode.ITEM_UNAVAILABLE -> return 2
            BillingResponseCode.ITEM_ALREADY_OWNED -> return 3
            else -> return 10000
        }
    }

    /**
     * Queries owned subscriptions and passes the result to handlePurchaseUpdates tagged with
     * callerId, then returns callerId. When the client is not ready, it starts a connection but
     * still sends the query at once without waiting for setup. A null billingClient makes the
     * readiness check throw NullPointerException.
     */
    private fun getPurchaseUpdates(productType: Int, callerId: String = ""): String {
        if (!billingClient?.isReady!!) {
            Log.e(TAG, "querySubscriptionPurchases: BillingClient is not ready")
            billingClient?.startConnection(this)
        }
        // The query product type is fixed to SUBS.
        val params: QueryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(ProductType.SUBS).build()
        billingClient!!.queryPurchasesAsync(params) { billingResult, purchases ->
            Log.d(TAG, "purchaseUpdateListener called for the callerId $callerId")
            handlePurchaseUpdates(billingResult, purchases, callerId)
        }
        return callerId
    }

    /**
     * Among offers that have no tags, picks the token of the offer that has the single cheapest
     * pricing phase, comparing priceAmountMicros across all phases of all such offers. For
     * example, offer A with phases 0 and 9990000 and offer B with one phase of 4990000 gives A,
     * because 0 is lowest. Returns null when productDetails is null, has no subscription offers,
     * or every offer is tagged.
     */
    private fun getUntaggedLowPricedOffer(productDetails: ProductDetails?): String? {
        Log.d(TAG, "getUntaggedLowPricedOffer: productDetails = " + productDetails)
        var offerToken: String? = null
        // Starting at Long.MAX_VALUE means the first real phase price examined replaces it.
        var lowestOfferPrice = java.lang.Long.MAX_VALUE
        productDetails?.let { prodDetails ->
            prodDetails.subscriptionOfferDetails?.let {
                for (offer in it) {
                    if (offer.offerTags.isEmpty()) {
                        Log.d(TAG, "Found an untagged offer: " + offer.offerId)
                        // Keep the token of the offer with the lowest phase price
                        for (phase in offer.pricingPhases.pricingPhaseList) {
                            // The strict comparison keeps the earlier offer when two phases tie on
                            // price.
                            if (lowestOfferPrice > phase.priceAmountMicros) {
                                lowestOfferPrice = phase.priceAmountMicros
                                offerToken = offer.offerToken
                            }
                        }
                    } else {
                        Log.d(TAG, "Ignoring the tagged offer " + offer.offerId)
                    }
                }
            }
        }

        Log.d(TAG, "getUntaggedLowPricedOffer: returning offerToken $offerToken")
        return offerToken
    }

    /**
     * Handles the result of a subscription query. On OK, it converts each Purchase into a
     * PurchaseReceipt keyed by that purchase's first product ID. For ITEM_ALREADY_OWNED,
     * USER_CANCELED and DEVELOPER_ERROR it only logs. Any other response code falls through the
     * when with no action.
     */
    private fun handlePurchaseUpdates(billingResult: BillingResult, purchases: List<Purchase>?, requestId: String) {
        val responseCode = billingResult.responseCode
        val purRequestResponseMsg = billingResult.debugMessage
        Log.d(TAG, "onPurchasesUpdated: $responseCode $purRequestResponseMsg")
        when (responseCode) {
            BillingResponseCode.OK -> {
                // An OK result with a null list is logged here and then skipped by the let below.
                if (purchases == null) {
                    Log.d(TAG, "onPurchasesUpdated: null purchase list")
                }
                purchases?.let {
                    val purchaseList = it.map { purchase ->
                        val productCode = purchase.products[0]
                        val txnId = purchase.e()
                        val receiptId = purchase.a()
                        val txnDate = purchase.purchaseTime
                        val isAutoRenewable = purchase.g()
                        PurchaseReceipt(
                            purchaseReceiptId = receiptId, productCode = productCode,
                            purchaseDate = txnDate, transactionId = txnId,
                            isAutoRenewing = isAutoRenewable)
                    }
                }
            }
            BillingResponseCode.ITEM_ALREADY_OWNED -> {
                Log.i(TAG, "onPurchasesUpdated: The user already owns this item")
            }
            BillingResponseCode.USER_CANCELED -> {
                Log.i(TAG, "onPurchasesUpdated: User canceled the purchase")
            }
            BillingResponseCode.DEVELOPER_ERROR -> {
                Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The product ID must match and the APK you are using " +
                        "must be signed with release keys."
                )
            }
        }
    }

    /**
     * Formats one subscription offer for logs only, showing its tags, token, offer and base plan
     * IDs, and each pricing phase on its own line.
     */
    private fun logDetails(offerDetail: ProductDetails.SubscriptionOfferDetails): String {
        val details = offerDetail
        var pricing = ""
        details.pricingPhases.pricingPhaseList.forEach { phase ->
            pricing += "\nPricingPhase: $phase"
        }

        return "\nSubscriptionOfferDetails(" +
                "offerTags=${details.offerTags}" +
                ", offerToken=" + details.offerToken +
                ", offerId=" + details.offerId +
                ", basePlanId=" + details.basePlanId +
                ", phases=$ phases=$pricing" +
                ", pricingPhaseList=" + "$pricing" +
                ")"
    }

    /**
     * Changes an existing subscription. On the scope, it fetches the new product's details, takes
     * the cheapest untagged offer, and starts a billing flow that replaces currentPurchaseToken
     * using the mapped replacement mode. The flow's return value is only logged, and the actual
     * outcome is delivered to onPurchasesUpdated through the client's listener.
     */
    private fun updatePurchase(productType: Int, productCode: String,
                               currentPurchaseToken: String,
                               modificationType: Int, activity: Activity) {
        scope.launch {
            val prodDetails = getProductDataSync(arrayOf(productCode))
            Log.d(TAG, "Modifying a purchase with productCode $productCode")
            var p: BillingFlowParams.ProductDetailsParams? = null
            prodDetails?.let {
                // offerToken!! throws inside this coroutine when the product has no untagged
                // offer.
                val offerToken = getUntaggedLowPricedOffer(prodDetails)
                p = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(prodDetails)
                    .setOfferToken(offerToken!!).build()
            }

            // Putting the old purchase token and the replacement mode into
            // SubscriptionUpdateParams makes Play treat this flow as a change to an existing
            // subscription rather than a new purchase.
            val params = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(listOf(p))
                .setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldPurchaseToken(currentPurchaseToken)
                    .setSubscriptionReplacementMode(getPurchaseModificationMode(modificationType)).build())
                .build()

            // Launch the billing flow
            val billingResult = billingClient!!.launchBillingFlow(activity, params)
            val responseCode = billingResult.responseCode
            val purRequestResponseMsg = billingResult.debugMessage
            Log.d(TAG, "launchBillingFlow: BillingResponse $responseCode $purRequestResponseMsg")
        }
    }

    /**
     * Translates the caller's modification code 1 to 5 into a ReplacementMode. For example, 3
     * selects CHARGE_PRORATED_PRICE. Any other value, including 0, becomes
     * UNKNOWN_REPLACEMENT_MODE.
     */
    private fun getPurchaseModificationMode(phoneModificationMode: Int): Int {
        return when (phoneModificationMode) {
            1 ->
                BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.DEFERRED
            2 ->
                BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.CHARGE_FULL_PRICE
            3 ->
                BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.CHARGE_PRORATED_PRICE
            4 ->
                BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITHOUT_PRORATION
            5 ->
                BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION
            else ->
                BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.UNKNOWN_REPLACEMENT_MODE
        }
    }

    /**
     * Acknowledges a purchase using its purchase token, which is passed in as purchaseId. The
     * result is only logged.
     */
    fun acknowledgePurchase(purchaseId: String, requestId: Int) {
        Log.d(TAG, "Acknowledging the purchase with receiptId $purchaseId")
        val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseId).build()
        billingClient!!.acknowledgePurchase(params) { billingResult ->
            Log.d(TAG, "acknowledgePurchase: ${billingResult.responseCode} ${billingResult.debugMessage}")
        }
    }

    /**
     * Requests subscription details for every given product ID and reports them to the listener.
     * It returns a fresh UUID that is also passed into the callback, so results can be matched to
     * this call. The PRODUCT_DETAILS feature check only logs, and the query is sent whether or not
     * the feature is supported.
     */
    fun getProductDataAsync(productCodes: Array<String>, listener: ProductRequestOptions): String {
        Log.d(TAG, "getProductDataAsync called with " +
                " the product Codes " + productCodes.contentToString())
        val params1 = QueryProductDetailsParams.newBuilder()
        val billingStatusResult = billingClient!!.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS)
        if (billingStatusResult.responseCode == BillingResponseCode.OK) {
            Log.d(TAG, "productDetails feature is supported on this device ")
        } else {
            Log.d(TAG, "productDetails feature is NOT supported on this device ")
        }
        val productList = mutableListOf<QueryProductDetailsParams.Product>()
        // Every code is requested as SUBS, in input order.
        for (productCode in productCodes) {
            val p = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productCode)
                .setProductType(ProductType.SUBS)
                .build()
            productList.add(p)
        }

        val requestId = UUID.randomUUID().toString()

        // Calling setProductList inside this log string changes the builder. The next statement
        // sets the same list again, so removing the log does not change the request.
        Log.d(TAG, "getProductDataAsync: " + params1.setProductList(productList))
        // Query the product details with the built request
        params1.setProductList(productList).let {
            billingClient!!.queryProductDetailsAsync(it.build()) { billingResult, productDetailsList ->
                Log.d(TAG, "ProductDetailsResponseListener called with: "
                        + billingResult.responseCode + " msg: " + billingResult.debugMessage
                        + ", productDetailsList = " + productDetailsList)
                // unavailableList is always empty. products holds one GoogleProduct per returned
                // ProductDetails, in the order the list was returned.
                val unavailableList = arrayOf<String>()
                val products = mutableListOf<GoogleProduct>()
                productDetailsList.forEach { productDetails ->
                    Log.d(TAG, "productDetails response: $productDetails")
                    Log.d(TAG, "Caching productDetails for the product Id " +
                            productDetails.productId)
                    Log.d(TAG, "productDetails subscription offer details: " +
                            productDetails.subscriptionOfferDetails)
                    dumpProductDetails(productDetails)
                    products.add(GoogleProduct(productDetails))
                }
                // Forwards the raw BillingResponseCode, not the status mapped by
                // getPurchaseRequestStatus.
                listener.onProductDataReceived(requestId, billingResult.responseCode, unavailableList, products)
            }
        }

        return requestId
    }

    /**
     * Returns the new request ID straight away while the subscription query runs. The query's
     * result is handled by handlePurchaseUpdates under that ID.
     */
    fun getPurchaseUpdatesAsync(productType: Int, listener: PurchaseUpdatesOptions): String {
        val requestId = UUID.randomUUID().toString()
        getPurchaseUpdates(productType, requestId)

        return requestId
    }

    /**
     * Reads the billing config to learn the user's country, stores it in iapUserData, and reports
     * status 0 on OK or 1 otherwise, along with the requestId returned here. Throws
     * RuntimeException when the client is not connected, so callers must wait until
     * purchasingServiceConnectionStatus shows OK.
     */
    fun getUserDataAsync(listener: UserDataOptions): String {
        val requestId = UUID.randomUUID().toString()
        Log.d(TAG, "getUserDataAsync: billing client = $billingClient isready = " + billingClient?.isReady)
        if (!billingClient!!.isReady) {
            throw RuntimeException("getUserData called when billing client is not ready")
        } else {
            billingClient!!.getBillingConfigAsync(GetBillingConfigParams.newBuilder().build()) { billingResult, billingConfig ->
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    // billingConfig!! relies on an OK result always carrying a config.
                    Log.d(TAG, "Retrieved Country Code of the User is " + billingConfig!!.countryCode)
                    iapUserData.setLocation(billingConfig.countryCode)
                    listener.onUserDataReceived(requestId, 0, iapUserData)
                } else {
                    Log.e(TAG, "Error querying for userdata " + billingResult.responseCode)
                    // On failure, the listener still receives iapUserData, holding whatever
                    // location an earlier success stored.
                    listener.onUserDataReceived(requestId, 1, iapUserData)
                }
            }
        }

        return requestId
    }

    /**
     * Creates the billing client only on the first call, with this object as the purchases
     * listener and pending purchases enabled. It then starts a connection unless the client is
     * ready or already connecting. Later calls reuse the existing client and ignore the context
     * argument.
     */
    fun initialize(context: Context, purchaseOptions: PurchaseOptions?) {
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build()
        }

        val isServiceReady = billingClient!!.isReady
        Log.d(TAG, "initialize: isReady? $isServiceReady, " +
                "current connectionState = " + billingClient!!.connectionState +
                ", thread = " + Thread.currentThread())

        // Requiring DISCONNECTED avoids a second startConnection while CONNECTING. A client closed
        // by shutdown is not in that state, so it is not reconnected here.
        if (!billingClient!!.isReady &&
                billingClient!!.connectionState == BillingClient.ConnectionState.DISCONNECTED) {
            Log.d(TAG, "BillingClient: Start connection...")
            billingClient!!.startConnection(this)
        } else {
            Log.d(TAG, "initialize: waiting since billingClient!!.isReady = " +
                    billingClient!!.isReady + " current connectionState= " +
                    billingClient!!.connectionState + " ")
        }
    }

    /**
     * Opens the Play Store subscriptions page for this app's package and the given product code
     * through an ACTION_VIEW intent started from the activity. This path does not use the billing
     * client.
     */
    fun managePurchases(productCode: String, activity: Activity) {
        Log.d(TAG, "Not Implemented Yet")
        val packageName = activity.getPackageName()
        val uri = Uri.parse(("https://play.google.com/store/account/subscriptions?" +
                "package=" + packageName) +
                "&sku=" + productCode)
        Log.d(TAG, "deeplinkToPlayStore: using deeplink  $uri")
        val i = Intent(Intent.ACTION_VIEW, uri)
        activity.startActivity(i)
    }

    /**
     * Checks that an activity is present, stores a new request ID, and starts updatePurchase in
     * the background. The ID is returned before the billing flow opens.
     */
    fun modifyPurchase(productType: Int, productCode: String, currentPurchaseToken: String,
                       purchaseModificationMode: Int, activity: Activity?,
                       listener: PurchaseUpdatesOptions): String {
        if (activity == null) {
            throw RuntimeException("Activity is required on Android for modifyPurchase call")
        }
        purchaseRequestId = UUID.randomUUID().toString()

        updatePurchase(productType, productCode, currentPurchaseToken, purchaseModificationMode, activity)

        return purchaseRequestId
    }
    /////////////////////////////////////////////////////////////////////////////////////////
    ///////////// Billing Client Status Listener calls

    override fun onBillingServiceDisconnected() {
        // Records SERVICE_DISCONNECTED for observers. Nothing reconnects from here, but a later
        // initialize or getPurchaseUpdates call starts a new connection.
        Log.i(TAG, "Billing service disconnected. Retry connection?")
        purchasingServiceConnectionStatus.value = BillingResponseCode.SERVICE_DISCONNECTED
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        val responseCode = billingResult.responseCode
        val isReady = billingClient?.isReady
        val debugMessage = billingResult.debugMessage
        Log.i(TAG, "Billing Setup Finished! Result: $responseCode isServiceReady? $isReady," +
                " debugMsg:  $debugMessage")
        // Publishes the raw setup code, so a value of OK tells observers the client is ready for
        // calls that require it.
        purchasingServiceConnectionStatus.value = billingResult.responseCode
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    ///////////// Purchase Updates Listener calls
    override fun onPurchasesUpdated(billingResult: BillingResult, list: List<Purchase>?) {
        // Receives the results of billing flows launched by purchase and updatePurchase. A null
        // list returns early whatever the response code, so error results delivered with a null
        // list are only logged above.
        Log.d(TAG, "onPurchasesUpdated called $billingResult $list, " +
                "purchaseUpdatesResponseListener = " + purchaseUpdatesResponseListener)
        if (list == null) {
            Log.d(TAG, "Received a null purchaseList")
            return
        }
        Log.d(TAG, "onPurchasesUpdated called with " + billingResult.responseCode
                + ", " + list.size + " purchases")

        // Each purchase is mapped to a PurchaseReceipt the same way as in handlePurchaseUpdates,
        // using only its first product ID.
        if (billingResult.responseCode == BillingResponseCode.OK) {
            val purchases =  list.map { purchase ->
                val productCode = purchase.products[0]
                val txnId = purchase.e()
                val receiptId = purchase.a()
                val txnDate = purchase.purchaseTime
                val isAutoRenewable = purchase.g()
                PurchaseReceipt(
                    purchaseReceiptId = receiptId, productCode = productCode,
                    purchaseDate = txnDate, transactionId = txnId, isAutoRenewing = isAutoRenewable)
            }

            val purchaseList = purchases
            Log.e(TAG, "onPurchasesUpdated: mapped to " + purchaseList.toString() + ", size " +
                    purchaseList.size)
        } else {
            Log.e(TAG, "BillingResult: ${billingResult.responseCode}  ${billingResult.debugMessage}")
        }
    }

    /**
     * Starts buying productCode and returns a fresh request ID before the flow launches. Throws
     * RuntimeException for a null activity, and returns without launching when the client is not
     * ready. The coroutine picks the offer whose tags contain offerTag, or the cheapest untagged
     * offer when offerTag is null or empty. It launches the flow only if a token was found.
     */
    fun purchase(productType: Int, productCode: String, offerTag: String?, activity: Activity?,
                 listener: PurchaseUpdatesOptions): String {
        Log.d(TAG, "purchase initiated with productType $productType" +
                ", productCode = $productCode, $offerTag = $offerTag")
        // The ID is assigned before the activity check, so a call that throws still replaces the
        // stored ID.
        purchaseRequestId = UUID.randomUUID().toString()

        if (activity == null) {
            throw RuntimeException("Developer error! Activity cannot be null while calling purchase on Android")
        }
        if (!billingClient!!.isReady) {
            Log.e(TAG, "launchBillingFlow: BillingClient is not ready")
            return purchaseRequestId
        }

        scope.launch {
            val prodDetails = getProductDataSync(arrayOf(productCode))
            Log.d(TAG, "Building BillingFlowParams. " +
                    "productDetails is set as  " + prodDetails)
            var offerToken: String? = null
            Log.d(TAG, "purchase: offerTag = $offerTag prodDetails = $prodDetails")
            if (!offerTag.isNullOrEmpty()) {
                prodDetails?.let {
                    it.subscriptionOfferDetails?.let { offerDetailsList ->
                        for (offerDetails in offerDetailsList) {
                            Log.d(TAG, "offerDetails: " + logDetails(offerDetails))
                            if (offerDetails.offerTags.contains(offerTag)) {
                                offerToken = offerDetails.offerToken
                                Log.d(TAG, "Retrieved offerToken is $offerToken")
                            }
                        }
                    }
                }
            } else {
                offerToken = getUntaggedLowPricedOffer(prodDetails)
                Log.d(TAG, "Untagged Low Priced Offer Token is $offerToken")
            }
            Log.d(TAG, "Trying to initiate purchase with offer for " +
                    "$productCode with offer token as $offerToken")

            // A token can only be found when prodDetails is non-null, so pDetails is non-null
            // whenever this branch runs.
            if (offerToken != null) {
                val pDetails = prodDetails?.let {
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(it)
                        .setOfferToken(offerToken!!)
                        .build()
                }

                val p = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(listOf(pDetails))
                    .build()

                // Launch the billing flow
                val billingResult = billingClient!!.launchBillingFlow(activity, p)
                // This response only says whether the flow could be shown. The purchase outcome
                // arrives later in onPurchasesUpdated.
                val responseCode = billingResult.responseCode
                val purRequestResponseMsg = billingResult.debugMessage
                Log.d(TAG, "launchBillingFlow: BillingResponse $responseCode $purRequestResponseMsg")
            } else {
                Log.d(TAG, "Null offerToken, cannot proceed with purchase.")
            }
        }

        return purchaseRequestId
    }

    /**
     * Ends the connection if the client is ready, then cancels the scope, which stops pending
     * purchase coroutines. The client object is kept. Without initialize having run first, the !!
     * here throws NullPointerException.
     */
    fun shutdown() {
        if (billingClient!!.isReady) {
            Log.e(TAG, "BillingClient can only be used once -- closing connection")
            billingClient!!.endConnection()
        }

        Log.e(TAG, "shutdown: cancelling scope!")
        scope.coroutineContext.cancel()
    }
}
