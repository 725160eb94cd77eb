package com.app.studio.voicerecord.utils;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.b_2;
import com.android.billingclient.api.d_2;
import com.android.billingclient.api.e_2;
import com.android.billingclient.api.f_2;
import com.android.billingclient.api.h_2;
import com.android.billingclient.api.i_2;
import com.android.billingclient.api.j_2;

import java.util.ArrayList;
import java.util.List;

public class BillingHelper {

    private b_2 billingClient ;
    private h_2 purchasesListener;
    private PurchaseListener purchaseCallback;

    public interface PurchaseListener{
        void onPurchaseResult(boolean success);
    }

    //Launch Purchase Flow if connection is success and purchase is remove ads
    private void launchPurchaseFlow(Activity activity){
        if (billingClient == null) {
            Log.d("BillingClient", "Error");
            return;
        }
        // Query the sku details of the remove ads product
        List<String> skuList = new ArrayList<>();
        skuList.add("remove_ads");
        i_2.a_2 params = i_2.c();
        params.b(skuList).c("inapp");

        billingClient.c(params.a(), new j_2() {
            @Override
            public void a(f_2 billingResult, List skuDetailsList) {
                // Process the result.
                Log.d("CheckRespondCode",""+billingResult.b());
                // 0 = OK
                if (billingResult.b() == 0
                        && skuDetailsList != null && !skuDetailsList.isEmpty()){
                    e_2 billingFlowParams = e_2.a().
                            b((SkuDetails) skuDetailsList.get(0)).
                            a();
                    billingClient.a(activity,billingFlowParams);
                }
            }
        });

    }

    //Init billing flow
    public void initPurchase(Activity activity){
        Log.d("initPurchase","start");
        purchasesListener = new h_2() {
                    @Override
                    public void a(f_2 billingResult, List purchases) {
                        Log.d("onPurchasesUpdated",""+billingResult.b());
                        // 0 = OK, 7 = item already owned
                        if (billingResult.b() == 0
                                || billingResult.b() == 7){
                            AdsPreferences.setAdsRemoved(activity);
                            purchaseCallback.onPurchaseResult(true);
                        }
                    }
                };


        billingClient = b_2.b(activity)
                .c(purchasesListener)
                .b()
                .a();
        billingClient.d(new d_2() {
            @Override
            public void a(f_2 billingResult) {
                if (billingResult.b() == 0) {
                    launchPurchaseFlow(activity);
                    // The BillingClient is ready.
                }
            }
            @Override
            public void b() {
                Log.d("billingClient","onBillingServiceDisconnected");
            }
        });
    }

    public void setPurchaseCallback(PurchaseListener purchaseCallback) {
        this.purchaseCallback = purchaseCallback;
    }
}
