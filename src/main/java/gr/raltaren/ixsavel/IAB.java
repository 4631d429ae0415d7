/*
 * Wraps Google Play Billing for one-time in-app products. init builds the client with a purchase
 * listener and connects. Once setup reports OK, loadPurchasedSkus queries owned purchases,
 * acknowledges any that are unacknowledged, and then calls MainActivity.completeIAB. purchase
 * looks up the details for iapID and launches the billing flow; results arrive in the listener,
 * which records purchased SKUs and calls completeIABPurchase. Both paths add to purchasedSkus,
 * which isPurchased reads, and the activity passed to init must be a MainActivity.
 */
package gr.raltaren.ixsavel;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;

public class IAB
{
    public BillingClient bClient;
    /**
     * Product IDs are built from the package name and the year constants in MainActivity: prodID
     * uses reg_year, and iapID uses IAP_year.
     */
    public String prodID = "gr.raltaren.ixsavel." + MainActivity.reg_year;
    public String iapID = "gr.raltaren.ixsavel." + MainActivity.IAP_year;

    /**
     * This list is filled asynchronously by two callbacks and is never cleared, so a SKU can
     * appear more than once; isPurchased only tests membership.
     */
    public ArrayList<String> purchasedSkus = new ArrayList<>();

    public void init(final Activity activity)
    {
        PurchasesUpdatedListener pl = (billingResult, purchases) -> {
            // Pending or otherwise unfinished purchases are skipped, and completeIABPurchase runs
            // on every update, including a cancelled or failed flow with a null list.
            if (purchases != null) {
                for (Purchase p : purchases) {
                    if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        purchasedSkus.addAll(p.getSkus());
                    }
                }
            }
            ((MainActivity) activity).completeIABPurchase();
        };

        //set up billing client and connect to the billing service
        bClient = BillingClient.newBuilder(activity.getBaseContext()).setListener(pl).enablePendingPurchases().build();
        bClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {  }
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // Owned purchases are loaded, and completeIAB reached, only after a successful
                // connection.
                if(billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    loadPurchasedSkus((MainActivity)activity);
                }
            }
        });
    }

    public void loadPurchasedSkus(final MainActivity activity)
    {
        bClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult, list) -> {
            Log.e("Chack Purchased IAPs","");
            for (Purchase p : list)
            {
                // Only completed purchases count as owned; pending ones are neither recorded nor
                // acknowledged.
                if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;

                purchasedSkus.addAll(p.getSkus());

                //acknowledge if needed
                if (!p.isAcknowledged())
                {
                    // Play Billing refunds purchases that are not acknowledged within a few days,
                    // so each unacknowledged purchase gets its token acknowledged here.
                    AcknowledgePurchaseParams apr = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build();
                    bClient.acknowledgePurchase(apr, new AcknowledgePurchaseResponseListener() {
                                @Override
                                public void onAcknowledgePurchaseResponse(@NonNull BillingResult bresult) {
                                    Log.e("acknowledge completed","");
                                }
                            });
                }

                for(String s:p.getSkus()) Log.e("Purchased IAPs",s);

            }
            // completeIAB runs once per query result, after every purchase in the list has been
            // recorded.
            activity.completeIAB();
        });
    }


    public void purchase(final Activity activity)
    {
        // The billing flow needs a SkuDetails object, so the product is queried first and the flow
        // is launched from the query callback.
        SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
        ArrayList<String> list = new ArrayList<>();
        list.add(iapID);
        Log.e("IAP to be purchased",iapID);
        skuDetailsParamsBuilder.setSkusList(list);
        // INAPP restricts the query to one-time products rather than subscriptions.
        skuDetailsParamsBuilder.setType(BillingClient.SkuType.INAPP);//Purchase one-time products(IAP) and not subscriptions
        bClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(), (billingResult, skuDetailsList) -> {
            // A non-OK query result ends the purchase attempt without a flow or a callback.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
            {
                if(skuDetailsList!=null) {
                    for(SkuDetails skuDetails:skuDetailsList) {
                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                        bClient.launchBillingFlow(activity,billingFlowParams);
                    }
                } else {
                    Log.e("Socrates", "BillingFlowParams returned null");
                }
            }
        });
    }

    /**
     * With iapOnly set, only iapID counts; otherwise either prodID or iapID does. For example, if
     * the list holds only prodID, isPurchased(false) is true and isPurchased(true) is false.
     */
    public Boolean isPurchased(Boolean iapOnly)
    {
        Boolean retVal = false;
        for (String s:purchasedSkus)
        {
            if (!iapOnly && s.equals(prodID)) retVal = true;
            if (s.equals(iapID)) retVal = true;
        }
        return retVal;
    }

}
