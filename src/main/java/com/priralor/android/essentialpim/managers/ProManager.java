package com.priralor.android.essentialpim.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.priralor.android.essentialpim.R;

import java.util.Collections;
import java.util.List;

/**
 * Keeps the state of the "pro" in-app product. The state is what Google Play billing last reported
 * and is kept in epim_preference, so isPro() is false until a purchase of "pro" is reported.
 */
public class ProManager {
    private static final String PREF_IS_PRO = "epim_pref_key_is_pro";
    private static final String PREF_PRO_PRICE = "epim_pref_key_pro_price";
    private static final String SKU_PRO = "pro";

    private static ProManager instance;

    private final Context context;
    private final SharedPreferences preferences;
    private BillingClient billingClient;

    private ProManager(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
    }

    /**
     * The first call also asks billing for the current purchases.
     */
    public static synchronized ProManager getInstanse(Context context) {
        if (instance == null) {
            instance = new ProManager(context.getApplicationContext());
            instance.updateData();
        }
        return instance;
    }

    /**
     * Asks billing again, if the manager was created.
     */
    public static synchronized void updateIfExist() {
        if (instance != null) {
            instance.updateData();
        }
    }

    public boolean isPro() {
        return preferences.getBoolean(PREF_IS_PRO, false);
    }

    /**
     * The price billing last reported for "pro", or the default text.
     */
    public String getPrice() {
        return preferences.getString(PREF_PRO_PRICE, context.getString(R.string.upgrade_price));
    }

    /**
     * A promo code could only be checked against a key, and the app holds none: every code is
     * refused.
     */
    public boolean enterPromoCode(String code, String product) {
        return false;
    }

    /**
     * Connects to billing and stores whether a purchase of "pro" exists and the product's price.
     * When billing cannot be reached, the stored state stays.
     */
    public synchronized void updateData() {
        if (billingClient != null) {
            return;
        }
        final BillingClient client = BillingClient.newBuilder(context)
                .setListener((billingResult, purchases) -> { })
                .enablePendingPurchases()
                .build();
        billingClient = client;
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    finish(client);
                    return;
                }
                client.queryPurchasesAsync(BillingClient.SkuType.INAPP, (result, purchases) -> {
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        preferences.edit().putBoolean(PREF_IS_PRO, hasProPurchase(purchases)).apply();
                    }
                    queryPrice(client);
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                finish(client);
            }
        });
    }

    private void queryPrice(final BillingClient client) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(SKU_PRO))
                .setType(BillingClient.SkuType.INAPP)
                .build();
        client.querySkuDetailsAsync(params, (result, skuDetailsList) -> {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                for (SkuDetails skuDetails : skuDetailsList) {
                    if (SKU_PRO.equals(skuDetails.getSku())) {
                        preferences.edit().putString(PREF_PRO_PRICE, skuDetails.getPrice()).apply();
                    }
                }
            }
            finish(client);
        });
    }

    private static boolean hasProPurchase(List<Purchase> purchases) {
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getSkus().contains(SKU_PRO)
                        && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    return true;
                }
            }
        }
        return false;
    }

    private synchronized void finish(BillingClient client) {
        client.endConnection();
        if (billingClient == client) {
            billingClient = null;
        }
    }
}
