// Stand-in for the Play Billing client's PurchasesUpdatedListener (the purchase list is null
// when nothing was bought).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List purchases);
}
