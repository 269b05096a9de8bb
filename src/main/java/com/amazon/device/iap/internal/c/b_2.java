package com.amazon.device.iap.internal.c;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Constants used to talk to the TestClient.
 */
public final class b_2 {

    /**
     * These are the input, output and status keys for the modify-subscription action in z.
     */
    static final String A = "modifySubscriptionInput";
    static final String B = "modifySubscriptionOutput";
    static final String C = "modifySubscriptionStatus";

    static final String D = "packageName";
    static final String E = "requestId";
    static final String F = "token";

    static final String G = "endTime";
    static final String H = "startTime";
    static final String I = "purchaseDate";
    static final String J = "cancelDate";
    static final String K = "deferredSku";
    static final String L = "deferredDate";
    static final String M = "termSku";

    static final String N = "term";
    static final String O = "freeTrialPeriod";
    static final String P = "promotions";
    static final String Q = "promotionType";
    static final String R = "promotionPlans";
    static final String S = "promotionPrice";
    static final String T = "promotionPriceJson";
    static final String U = "promotionPricePeriod";
    static final String V = "promotionPriceCycles";

    static final String W = "itemType";
    static final String X = "responseType";
    static final String Y = "sku";
    static final String Z = "skus";
    /**
     * Two-digit month and day, four-digit year, 24-hour clock with seconds; au is built from this
     * pattern.
     */
    static final String a = "MM/dd/yyyy HH:mm:ss";
    static final String aa = "receipt";
    static final String ab = "receiptId";
    static final String ac = "fulfillmentResult";
    static final String ad = "receipts";
    static final String ae = "userId";
    static final String af = "marketplace";
    static final String ag = "unavailableSkus";
    static final String ah = "unfulfilledReceipts";
    static final String ai = "items";
    static final String aj = "price";
    static final String ak = "currency";
    static final String al = "value";
    static final String am = "title";
    static final String an = "description";
    static final String ao = "smallIconUrl";
    static final String ap = "coinsRewardAmount";
    static final String aq = "isMore";
    static final String ar = "revokedSkus";
    static final String as = "priceJson";
    static final String at = "sdkVersion";
    /**
     * These five keys are public, so code outside this package can use them; the other keys are
     * package-private.
     */
    public static final String av = "offset";
    public static final String aw = "isPurchaseUpdates";
    public static final String ax = "reset";
    public static final String ay = "fetchCountryCode";
    public static final String az = "prorationMode";

    /*
     * Purchase Request Action Constants.
     */
    static final String b = "com.amazon.testclient.iap.purchase";
    /**
     * Each action string has an input key, an output key and a status key.
     */
    static final String c = "purchaseInput";
    static final String d = "purchaseOutput";
    static final String e = "purchaseStatus";

    /*
     * User Data Request Action Constants.
     */
    static final String f = "com.amazon.testclient.iap.appUserId";
    static final String g = "userInput";
    static final String h = "userOutput";
    /**
     * This is the same "status" string as the item-data, purchase-updates, fulfilled and
     * response-received groups. Only purchase and modify-subscription have their own status keys.
     */
    static final String i = "status";

    /*
     * Item Data Request Action Constants.
     */
    static final String j = "com.amazon.testclient.iap.itemData";
    static final String k = "itemDataInput";
    static final String l = "itemDataOutput";
    static final String m = "status";

    /*
     * Purchase Updates Request Action Constants.
     */
    static final String n = "com.amazon.testclient.iap.purchaseUpdates";
    static final String o = "purchaseUpdatesInput";
    static final String p = "purchaseUpdatesOutput";
    static final String q = "status";

    /*
     * Purchase Fulfilled Request Action Constants.
     */
    static final String r = "com.amazon.testclient.iap.purchaseFulfilled";
    static final String s = "purchaseFulfilledInput";
    static final String t = "purchaseFulfilledOutput";
    static final String u = "status";

    /*
     * Response Received Request Action Constants.
     */
    static final String v = "com.amazon.testclient.iap.responseReceived";
    static final String w = "responseReceivedInput";
    static final String x = "responseReceivedOutput";
    static final String y = "status";

    /*
     * Modify Subscription Request Action Constants.
     */
    static final String z = "com.amazon.testclient.iap.modifySubscription";

    /**
     * Formats and parses with the pattern in a, using the device's default locale and time zone
     * because neither is set here.
     */
    static final DateFormat au = new SimpleDateFormat(a);
}
