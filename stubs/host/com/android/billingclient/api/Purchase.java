// Stand-in for Play Billing's Purchase: an owned one-time product.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;

public final class Purchase {
    public interface PurchaseState { int PURCHASED = 1; }

    private final String sku;
    private final String token;
    boolean acknowledged;

    Purchase(String sku) {
        this.sku = sku;
        token = "token-" + sku;
    }

    /**
     * Always PURCHASED here; Play Billing can also report PENDING.
     */
    public int getPurchaseState() { return PurchaseState.PURCHASED; }
    public ArrayList<String> getSkus() { return new ArrayList<>(Collections.singletonList(sku)); }
    public boolean isAcknowledged() { return acknowledged; }
    public String getPurchaseToken() { return token; }
}
