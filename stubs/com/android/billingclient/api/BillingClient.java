// Stand-in for the Play Billing client. It answers as Play does for a user who does not buy:
// the connection is set up, a product query returns the asked products, and the purchase flow
// ends in onPurchasesUpdated with USER_CANCELED. Every answer comes on the main thread after the
// call returns. Only a test may make the flow answer otherwise, with setTestPurchaseResponse.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
    }

    private static int purchaseResponse = BillingResponseCode.USER_CANCELED;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesListener;

    private BillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    /**
     * For tests only: the response code that the next purchase flows end with (OK = paid).
     * A test that sets it resets it to USER_CANCELED when done.
     */
    public static void setTestPurchaseResponse(int responseCode) {
        purchaseResponse = responseCode;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params,
            final SkuDetailsResponseListener listener) {
        final List<SkuDetails> skuDetailsList = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            skuDetailsList.add(new SkuDetails(sku, params.getSkuType()));
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), skuDetailsList);
            }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final int response = purchaseResponse;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A cancelled flow has no purchases; no purchase records are kept by this stand-in.
                purchasesListener.onPurchasesUpdated(new BillingResult(response),
                        response == BillingResponseCode.OK ? Collections.emptyList() : null);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
