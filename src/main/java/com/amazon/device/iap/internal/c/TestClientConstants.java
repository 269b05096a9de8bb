/*
 * Fixes the names used when exchanging requests and replies with the TestClient, plus one shared
 * date format for date text. Each request kind gets an action string and input, output and status
 * keys. The other keys name fields inside those payloads: request identity, dates, subscription
 * terms and promotions, items, prices and receipts. The class holds only constants and sends or
 * reads nothing itself, so changing a value changes the name that any code using the constant
 * looks up.
 */
package com.amazon.device.iap.internal.c;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Constants used to talk to the TestClient.
 */
public final class TestClientConstants {

    /**
     * These are the input, output and status keys for the modify-subscription action.
     */
    static final String MODIFY_SUBSCRIPTION_INPUT = "modifySubscriptionInput";
    static final String MODIFY_SUBSCRIPTION_OUTPUT = "modifySubscriptionOutput";
    /**
     * The modify-subscription status key is its own name, like PURCHASE_STATUS, rather than the
     * "status" shared by five other groups below.
     */
    static final String MODIFY_SUBSCRIPTION_STATUS = "modifySubscriptionStatus";

    /**
     * These identity keys are package-private, so only code in this package can name them through
     * the constants.
     */
    static final String PACKAGE_NAME = "packageName";
    static final String REQUEST_ID = "requestId";
    static final String TOKEN = "token";

    /**
     * A date and the SKU it belongs to go under separate keys, as with DEFERRED_SKU and
     * DEFERRED_DATE or START_TIME and END_TIME.
     */
    static final String END_TIME = "endTime";
    static final String START_TIME = "startTime";
    static final String PURCHASE_DATE = "purchaseDate";
    static final String CANCEL_DATE = "cancelDate";
    static final String DEFERRED_SKU = "deferredSku";
    static final String DEFERRED_DATE = "deferredDate";
    static final String TERM_SKU = "termSku";

    /**
     * PROMOTION_PRICE and PROMOTION_PRICE_JSON are two distinct keys, as are PRICE and PRICE_JSON
     * further down, so one price can appear in two forms.
     */
    static final String TERM = "term";
    static final String FREE_TRIAL_PERIOD = "freeTrialPeriod";
    static final String PROMOTIONS = "promotions";
    static final String PROMOTION_TYPE = "promotionType";
    static final String PROMOTION_PLANS = "promotionPlans";
    static final String PROMOTION_PRICE = "promotionPrice";
    static final String PROMOTION_PRICE_JSON = "promotionPriceJson";
    static final String PROMOTION_PRICE_PERIOD = "promotionPricePeriod";
    static final String PROMOTION_PRICE_CYCLES = "promotionPriceCycles";

    /**
     * SKU names a single item and SKUS a collection; the two keys differ by one letter.
     */
    static final String ITEM_TYPE = "itemType";
    static final String RESPONSE_TYPE = "responseType";
    static final String SKU = "sku";
    static final String SKUS = "skus";
    /**
     * Two-digit month and day, four-digit year, 24-hour clock with seconds; DATE_FORMAT is built
     * from this pattern.
     */
    static final String DATE_PATTERN = "MM/dd/yyyy HH:mm:ss";
    static final String RECEIPT = "receipt";
    static final String RECEIPT_ID = "receiptId";
    static final String FULFILLMENT_RESULT = "fulfillmentResult";
    static final String RECEIPTS = "receipts";
    static final String USER_ID = "userId";
    static final String MARKETPLACE = "marketplace";
    static final String UNAVAILABLE_SKUS = "unavailableSkus";
    static final String UNFULFILLED_RECEIPTS = "unfulfilledReceipts";
    static final String ITEMS = "items";
    static final String PRICE = "price";
    static final String CURRENCY = "currency";
    static final String VALUE = "value";
    static final String TITLE = "title";
    static final String DESCRIPTION = "description";
    static final String SMALL_ICON_URL = "smallIconUrl";
    static final String COINS_REWARD_AMOUNT = "coinsRewardAmount";
    static final String IS_MORE = "isMore";
    static final String REVOKED_SKUS = "revokedSkus";
    static final String PRICE_JSON = "priceJson";
    static final String SDK_VERSION = "sdkVersion";
    /**
     * Only the keys from here through PRORATION_MODE are public; every other constant in the class
     * is package-private.
     */
    public static final String OFFSET = "offset";
    public static final String IS_PURCHASE_UPDATES = "isPurchaseUpdates";
    public static final String RESET = "reset";
    public static final String FETCH_COUNTRY_CODE = "fetchCountryCode";
    public static final String PRORATION_MODE = "prorationMode";

    /*
     * Purchase Request Action Constants.
     */
    static final String PURCHASE_ACTION = "com.amazon.testclient.iap.purchase";
    /**
     * The purchase group has three distinct keys, and its status key is "purchaseStatus", not the
     * shared "status".
     */
    static final String PURCHASE_INPUT = "purchaseInput";
    static final String PURCHASE_OUTPUT = "purchaseOutput";
    static final String PURCHASE_STATUS = "purchaseStatus";

    /*
     * User Data Request Action Constants.
     */
    static final String USER_DATA_ACTION = "com.amazon.testclient.iap.appUserId";
    /**
     * The user-data keys leave out "Data": their values are "userInput" and "userOutput", unlike
     * the item group's "itemDataInput" and "itemDataOutput".
     */
    static final String USER_DATA_INPUT = "userInput";
    static final String USER_DATA_OUTPUT = "userOutput";
    /**
     * USER_DATA_STATUS, ITEM_DATA_STATUS, PURCHASE_UPDATES_STATUS, PURCHASE_FULFILLED_STATUS and
     * RESPONSE_RECEIVED_STATUS all equal "status", so in each of these five groups the status sits
     * under the same key.
     */
    static final String USER_DATA_STATUS = "status";

    /*
     * Item Data Request Action Constants.
     */
    static final String ITEM_DATA_ACTION = "com.amazon.testclient.iap.itemData";
    static final String ITEM_DATA_INPUT = "itemDataInput";
    static final String ITEM_DATA_OUTPUT = "itemDataOutput";
    static final String ITEM_DATA_STATUS = "status";

    /*
     * Purchase Updates Request Action Constants.
     */
    static final String PURCHASE_UPDATES_ACTION = "com.amazon.testclient.iap.purchaseUpdates";
    static final String PURCHASE_UPDATES_INPUT = "purchaseUpdatesInput";
    static final String PURCHASE_UPDATES_OUTPUT = "purchaseUpdatesOutput";
    static final String PURCHASE_UPDATES_STATUS = "status";

    /*
     * Purchase Fulfilled Request Action Constants.
     */
    static final String PURCHASE_FULFILLED_ACTION = "com.amazon.testclient.iap.purchaseFulfilled";
    /**
     * Each action string is one dotted prefix plus the request's name, such as purchaseFulfilled
     * here. The input and output keys are plain camel-case names.
     */
    static final String PURCHASE_FULFILLED_INPUT = "purchaseFulfilledInput";
    static final String PURCHASE_FULFILLED_OUTPUT = "purchaseFulfilledOutput";
    static final String PURCHASE_FULFILLED_STATUS = "status";

    /*
     * Response Received Request Action Constants.
     */
    static final String RESPONSE_RECEIVED_ACTION = "com.amazon.testclient.iap.responseReceived";
    /**
     * With MM and HH in the date pattern, month 3 is written as "03" and two in the afternoon as
     * "14", so every date text has the same fixed width.
     */
    static final String RESPONSE_RECEIVED_INPUT = "responseReceivedInput";
    static final String RESPONSE_RECEIVED_OUTPUT = "responseReceivedOutput";
    static final String RESPONSE_RECEIVED_STATUS = "status";

    /*
     * Modify Subscription Request Action Constants.
     */
    static final String MODIFY_SUBSCRIPTION_ACTION = "com.amazon.testclient.iap.modifySubscription";

    /**
     * Formats and parses with DATE_PATTERN, using the device's default locale and time zone
     * because neither is set here.
     */
    static final DateFormat DATE_FORMAT = new SimpleDateFormat(DATE_PATTERN);
}
