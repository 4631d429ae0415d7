// Stand-in for Play Billing's BillingClient (no Play Store here). It connects, answers every purchase
// flow unpaid (USER_CANCELED), and owns nothing unless a test grants it with grantPurchaseForTest.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class BillingClient {
    public interface BillingResponseCode { int OK = 0; int USER_CANCELED = 1; }
    public interface SkuType { String INAPP = "inapp"; }

    private static final List<Purchase> owned = new ArrayList<>();
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Test hook only (main code never calls it): the account now owns this product, unacknowledged. */
    public static synchronized void grantPurchaseForTest(String sku) {
        owned.add(new Purchase(sku));
    }

    /** Test hook only: the account owns nothing again. */
    public static synchronized void resetPurchasesForTest() {
        owned.clear();
    }

    /** The purchases the account owns now (tests may read it too). */
    public static synchronized List<Purchase> ownedPurchases() {
        return new ArrayList<>(owned);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener l) {
        post(() -> l.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener l) {
        List<Purchase> list = ownedPurchases();
        post(() -> l.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), list));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener l) {
        List<SkuDetails> list = new ArrayList<>();
        // Every id asked for comes back as a product; Play Billing leaves out ids it does not
        // know.
        for (String sku : params.skus) list.add(new SkuDetails(sku));
        post(() -> l.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), list));
    }

    /** The flow opens and the user leaves it without paying. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        synchronized (BillingClient.class) {
            for (Purchase p : owned) if (p.getPurchaseToken().equals(params.purchaseToken)) p.acknowledged = true;
        }
        post(() -> l.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK)));
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }
        public Builder enablePendingPurchases() { return this; }
        /**
         * Play Billing's build throws without a listener or enablePendingPurchases; this one never
         * checks.
         */
        public BillingClient build() { return new BillingClient(listener); }
    }
}
