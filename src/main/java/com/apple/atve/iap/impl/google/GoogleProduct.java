/*
 * Wraps a billing-library ProductDetails as the app's Product and turns it into JSON. The
 * constructor copies five string attributes, converts the subscription offers and the one-time
 * offer into this package's own model types, and builds a Gson that skips fields marked
 * SkipSerialization. getJson serializes the field values as they are at call time, so changes made
 * through the setters appear in the output. The wrapped ProductDetails and the Gson itself are
 * left out. getId and getProductId read the same productId field.
 */
package com.apple.atve.iap.impl.google;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import androidx.annotation.Keep;

import com.android.billingclient.api.ProductDetails;
import com.apple.atve.iap.Product;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

@Keep
public final class GoogleProduct implements Product {

    @SerializedName("title")
    private String title;

    @SerializedName("productId")
    private String productId;

    @SerializedName("productType")
    private String productType;

    @SerializedName("name")
    private String name;

    @SerializedName("description")
    private String description;

    /**
     * Written under the key subscriptionOfferDetailsList, not the field name; after construction
     * it is a non-null list, empty when the product has no subscription offers.
     */
    @SerializedName("subscriptionOfferDetailsList")
    private List<SubscriptionOfferDetails> subOfferDetails;

    /**
     * Written as oneTimePurchaseOfferDetails; never null after construction, but all three of its
     * values are null when the product has no one-time offer.
     */
    @SerializedName("oneTimePurchaseOfferDetails")
    private OneTimePurchaseOfferDetails otpDetails;

    /**
     * Excluded from JSON by AnnotatedFieldExclusion; both init methods read it, so it must be set
     * before they run.
     */
    @SkipSerialization
    private final ProductDetails productDetails;

    /**
     * Excluded as well, so serializing this object never tries to serialize the Gson instance
     * itself.
     */
    @SkipSerialization
    private final Gson gson;

    public GoogleProduct(ProductDetails productDetails) {
        // Throws through the Kotlin runtime if productDetails is null; each
        // checkNotNullExpressionValue below also throws if the library returns null for that
        // attribute, so construction either fills all five strings or fails.
        Intrinsics.checkNotNullParameter(productDetails, "productDetails");
        this.productDetails = productDetails;
        String title = productDetails.getTitle();
        Intrinsics.checkNotNullExpressionValue(title, "getTitle(...)");
        this.title = title;
        String productId = productDetails.getProductId();
        Intrinsics.checkNotNullExpressionValue(productId, "getProductId(...)");
        this.productId = productId;
        String productType = productDetails.getProductType();
        Intrinsics.checkNotNullExpressionValue(productType, "getProductType(...)");
        this.productType = productType;
        String name = productDetails.getName();
        Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
        this.name = name;
        String description = productDetails.getDescription();
        Intrinsics.checkNotNullExpressionValue(description, "getDescription(...)");
        this.description = description;
        // Both init calls read this.productDetails, which is assigned above; calling them before
        // that assignment would dereference null. Each also stores its own result in the field, so
        // these assignments only repeat that.
        this.subOfferDetails = initSubscriptionOfferDetails();
        this.otpDetails = initOneTimePurchaseOfferDetails();
        // Built per instance with the exclusion strategy; a plain Gson would also try to serialize
        // productDetails and gson.
        Gson gson = new GsonBuilder().setExclusionStrategies(new AnnotatedFieldExclusion()).create();
        Intrinsics.checkNotNullExpressionValue(gson, "create(...)");
        this.gson = gson;
    }

    @Override
    public String getId() {
        return this.productId;
    }

    @Override
    public String getJson() {
        // Reflects over this object's fields at call time, writing the @SerializedName keys and
        // skipping the two SkipSerialization fields.
        String json = this.gson.toJson(this);
        Intrinsics.checkNotNullExpressionValue(json, "toJson(...)");
        return json;
    }


    public final String getDescription() {
        return this.description;
    }

    public final Gson getGson() {
        return this.gson;
    }

    public final String getName() {
        return this.name;
    }

    /**
     * Returns the same object as getOtpDetails, exposed under the name the Product interface
     * requires.
     */
    @Override
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return this.otpDetails;
    }

    public final OneTimePurchaseOfferDetails getOtpDetails() {
        return this.otpDetails;
    }

    public final ProductDetails getProductDetails() {
        return this.productDetails;
    }

    public final String getProductId() {
        return this.productId;
    }

    public final String getProductType() {
        return this.productType;
    }

    public final List<SubscriptionOfferDetails> getSubOfferDetails() {
        return this.subOfferDetails;
    }

    /**
     * Returns the same list as getSubOfferDetails, exposed under the overriding name.
     */
    @Override
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetailsList() {
        return this.subOfferDetails;
    }

    public final String getTitle() {
        return this.title;
    }

    /**
     * Fetches the one-time offer once for each value. When the offer is absent, all three values
     * stay null but an object is still built, so a subscription product yields (null, null, null).
     * The micros amount is boxed to Long so that null can mark absence.
     */
    public final OneTimePurchaseOfferDetails initOneTimePurchaseOfferDetails() {
        Long priceAmountMicros = null;
        String priceCurrencyCode = null;
        ProductDetails.OneTimePurchaseOfferDetails priceOffer = this.productDetails.getOneTimePurchaseOfferDetails();
        String formattedPrice = priceOffer != null ? priceOffer.getFormattedPrice() : null;
        ProductDetails.OneTimePurchaseOfferDetails amountOffer = this.productDetails.getOneTimePurchaseOfferDetails();
        if (amountOffer != null) {
            priceAmountMicros = Long.valueOf(amountOffer.getPriceAmountMicros());
        }
        ProductDetails.OneTimePurchaseOfferDetails currencyOffer = this.productDetails.getOneTimePurchaseOfferDetails();
        if (currencyOffer != null) {
            priceCurrencyCode = currencyOffer.getPriceCurrencyCode();
        }
        // Assigns the field as well as returning it, so a later call rebuilds otpDetails from
        // productDetails and replaces anything set through setOtpDetails.
        this.otpDetails = new OneTimePurchaseOfferDetails(formattedPrice, priceAmountMicros, priceCurrencyCode);
        return this.otpDetails;
    }

    public final List<SubscriptionOfferDetails> initSubscriptionOfferDetails() {
        // Resets the field to an empty list first, so a repeated call rebuilds the list instead of
        // appending to it, and the early return below yields an empty, non-null list.
        this.subOfferDetails = new ArrayList();
        List offerDetailsList = this.productDetails.getSubscriptionOfferDetails();
        // Products that are not subscriptions have no subscription offers.
        if (offerDetailsList == null) {
            return this.subOfferDetails;
        }
        // Offers are copied in the order the billing library lists them.
        for (ProductDetails.SubscriptionOfferDetails offerDetails : (List<ProductDetails.SubscriptionOfferDetails>) offerDetailsList) {
            List pricingPhases = new ArrayList();
            // Each offer's phases are converted in list order, keeping billing cycle count,
            // period, formatted price, micros, currency and recurrence mode unchanged.
            for (ProductDetails.PricingPhase phase : offerDetails.getPricingPhases().getPricingPhaseList()) {
                int billingCycleCount = phase.getBillingCycleCount();
                String billingPeriod = phase.getBillingPeriod();
                Intrinsics.checkNotNullExpressionValue(billingPeriod, "getBillingPeriod(...)");
                String formattedPrice = phase.getFormattedPrice();
                Intrinsics.checkNotNullExpressionValue(formattedPrice, "getFormattedPrice(...)");
                long priceAmountMicros = phase.getPriceAmountMicros();
                String priceCurrencyCode = phase.getPriceCurrencyCode();
                Intrinsics.checkNotNullExpressionValue(priceCurrencyCode, "getPriceCurrencyCode(...)");
                int recurrenceMode = phase.getRecurrenceMode();
                // CollectionsKt.plus returns a new list with the element appended, so
                // pricingPhases is replaced on every phase. An offer with two phases ends with a
                // two-element list; an offer with none keeps the empty ArrayList.
                pricingPhases = CollectionsKt.plus(pricingPhases, new PricingPhase(billingCycleCount, billingPeriod, formattedPrice, priceAmountMicros, priceCurrencyCode, recurrenceMode));
            }
            ProductDetails.InstallmentPlanDetails commitmentPlan = offerDetails.getInstallmentPlanDetails();
            Integer subsequentPaymentsCount = null;
            // Both installment counts are null when the offer has no installment plan, yet an
            // InstallmentPlanDetails is still created for every offer.
            Integer commitmentPaymentsCount = commitmentPlan != null ? Integer.valueOf(commitmentPlan.getInstallmentPlanCommitmentPaymentsCount()) : null;
            ProductDetails.InstallmentPlanDetails subsequentPlan = offerDetails.getInstallmentPlanDetails();
            if (subsequentPlan != null) {
                subsequentPaymentsCount = subsequentPlan.getSubsequentInstallmentPlanCommitmentPaymentsCount();
            }
            InstallmentPlanDetails installmentPlanDetails = new InstallmentPlanDetails(commitmentPaymentsCount, subsequentPaymentsCount);
            List<SubscriptionOfferDetails> currentOffers = this.subOfferDetails;
            String basePlanId = offerDetails.getBasePlanId();
            Intrinsics.checkNotNullExpressionValue(basePlanId, "getBasePlanId(...)");
            String offerId = offerDetails.getOfferId();
            // offerId gets no null check, so a null offer ID is passed on to
            // SubscriptionOfferDetails as is.
            List offerTags = offerDetails.getOfferTags();
            Intrinsics.checkNotNullExpressionValue(offerTags, "getOfferTags(...)");
            String offerToken = offerDetails.getOfferToken();
            Intrinsics.checkNotNullExpressionValue(offerToken, "getOfferToken(...)");
            // plus again builds a new list, so after the loop subOfferDetails is the last list
            // built, not the ArrayList from the start; with three offers it holds three entries in
            // order.
            this.subOfferDetails = CollectionsKt.plus(currentOffers, new SubscriptionOfferDetails(basePlanId, installmentPlanDetails, offerId, offerTags, offerToken, pricingPhases));
        }
        return this.subOfferDetails;
    }

    public final void setDescription(String description) {
        // Each setter rejects null through the Kotlin runtime check, which keeps the non-null
        // state the constructor set up; the new value appears in the next getJson.
        Intrinsics.checkNotNullParameter(description, "<set-?>");
        this.description = description;
    }

    public final void setName(String name) {
        Intrinsics.checkNotNullParameter(name, "<set-?>");
        this.name = name;
    }

    public final void setOtpDetails(OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails) {
        Intrinsics.checkNotNullParameter(oneTimePurchaseOfferDetails, "<set-?>");
        this.otpDetails = oneTimePurchaseOfferDetails;
    }

    public final void setProductId(String productId) {
        Intrinsics.checkNotNullParameter(productId, "<set-?>");
        this.productId = productId;
    }

    public final void setProductType(String productType) {
        Intrinsics.checkNotNullParameter(productType, "<set-?>");
        this.productType = productType;
    }

    public final void setSubOfferDetails(List<SubscriptionOfferDetails> list) {
        Intrinsics.checkNotNullParameter(list, "<set-?>");
        this.subOfferDetails = list;
    }

    public final void setTitle(String title) {
        Intrinsics.checkNotNullParameter(title, "<set-?>");
        this.title = title;
    }
}
