/*
 * Runs the one-time purchase that removes ads. initPurchase creates a billing client and connects
 * it. On a successful connection, it queries the product's details and opens the billing screen
 * with the first result. The purchase listener then records the ad-removal flag and notifies the
 * callback. setPurchaseCallback must be called before a purchase result arrives, because the
 * callback is invoked without a null check. The callback only ever receives true; other outcomes
 * are logged or dropped.
 */
package com.app.studio.voicerecord.utils;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class BillingHelper {

    private BillingClient billingClient ;
    private PurchasesUpdatedListener purchasesListener;
    private PurchaseListener purchaseCallback;

    public interface PurchaseListener{
        void onPurchaseResult(boolean success);
    }

    //Launch Purchase Flow if connection is success and purchase is remove ads
    private void launchPurchaseFlow(Activity activity){
        // Reached only through the setup callback after a client exists, but the check is made
        // anyway.
        if (billingClient == null) {
            Log.d("BillingClient", "Error");
            return;
        }
        // Query the sku details of the remove ads product
        List<String> skuList = new ArrayList<>();
        skuList.add("remove_ads");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        // Queries a single product id of the in-app (one-time) type.
        params.setSkusList(skuList).setType("inapp");

        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List skuDetailsList) {
                // Process the result.
                Log.d("CheckRespondCode",""+billingResult.getResponseCode());
                // 0 = OK
                if (billingResult.getResponseCode() == 0
                        && skuDetailsList != null && !skuDetailsList.isEmpty()){
                    // Only the first returned product is used; one id was queried, so one result
                    // is expected.
                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().
                            setSkuDetails((SkuDetails) skuDetailsList.get(0)).
                            build();
                    billingClient.launchBillingFlow(activity,billingFlowParams);
                }
            }
        });

    }

    //Init billing flow
    public void initPurchase(Activity activity){
        Log.d("initPurchase","start");
        purchasesListener = new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
                        Log.d("onPurchasesUpdated",""+billingResult.getResponseCode());
                        // 0 = OK, 7 = item already owned
                        if (billingResult.getResponseCode() == 0
                                || billingResult.getResponseCode() == 7){
                            // Code 7 also counts as success, so a user who already owns the
                            // product has ads removed again on this device, for example after a
                            // reinstall.
                            AdsPreferences.setAdsRemoved(activity);
                            purchaseCallback.onPurchaseResult(true);
                        }
                    }
                };


        // Each initPurchase call builds a new client and starts a new connection, replacing the
        // previous reference.
        billingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesListener)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The purchase flow starts only after a successful setup; any other setup result
                // ends the attempt with no callback.
                if (billingResult.getResponseCode() == 0) {
                    launchPurchaseFlow(activity);
                    // The BillingClient is ready.
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect is only logged. No reconnect is attempted, so initPurchase must be
                // called again.
                Log.d("billingClient","onBillingServiceDisconnected");
            }
        });
    }

    public void setPurchaseCallback(PurchaseListener purchaseCallback) {
        this.purchaseCallback = purchaseCallback;
    }
}
