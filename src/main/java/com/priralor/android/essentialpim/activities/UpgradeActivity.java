/*
 * Sells the single in-app item "pro" through the billing library. onStart builds a BillingClient
 * and connects it; once setup succeeds, a stored price is shown, the buy button is disabled, and
 * the store details are queried to show the live price and enable the button. The buy button
 * queries the details again and starts the purchase flow for the first result. Purchase updates
 * arrive through purchasesListener: a purchased "pro" item counts as success at once if
 * acknowledged, and otherwise only after a successful consume. On success the widgets are
 * refreshed, the pro state is updated, and the activity finishes with RESULT_OK.
 */
package com.priralor.android.essentialpim.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.managers.ProManager;
import com.priralor.android.essentialpim.managers.ThemeManager;
import com.priralor.android.essentialpim.managers.WidgetsManager;

import java.util.ArrayList;
import java.util.List;

public class UpgradeActivity extends EpimActivity {

    static final String LOG_TAG = "UpgradeActivity";

    /**
     * Request code for callers that open this screen and wait for its result.
     */
    public static final int REQUEST_UPGRADE = 51;

    static final int BILLING_REQUEST_CODE = 11010;

    private TextView priceView;
    private TextView buyButton;
    private BillingClient billingClient;

    /**
     * Passes every purchase update from the billing client to onPurchasesUpdated.
     */
    private final PurchasesUpdatedListener purchasesListener = (billingResult, purchases) -> {
        UpgradeActivity.this.onPurchasesUpdated(billingResult, purchases);
    };

    private String getEmbeddedValue() {
        return new StringBuilder()
                .append("loXjkwnFsXIBOFUCkIltQfnnK4kQJ")
                .toString();
    }

    public UpgradeActivity() {
        developerPayload = "";
    }

    private String developerPayload;

    private void handleContext(Context context) {
    }

    boolean isOwnPurchase(Purchase p) {
        return p.getDeveloperPayload().equals(developerPayload);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Purchase flow parameters need a SkuDetails object, so "pro" is queried again and the answer
     * is handed to launchPurchaseFlow. Uses the client built in onStart.
     */
    public void onBuyButtonClicked(View v) {
        List<String> skuList = new ArrayList<> ();
        skuList.add("pro");
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList).setType(BillingClient.SkuType.INAPP).build();

        billingClient.querySkuDetailsAsync(params, (result, skuDetails) ->
                UpgradeActivity.this.launchPurchaseFlow(result, skuDetails));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(ThemeManager.getThemeRes());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        // A new client is built on each onStart, with purchasesListener receiving purchase
        // results. enablePendingPurchases is required by the billing library before build.
        billingClient = BillingClient.newBuilder(this)
                .setListener(purchasesListener)
                .enablePendingPurchases()
                .build();

        BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Details are loaded only on an OK setup result. A failed setup or a disconnect
                // leaves the price text and button as the layout defines them.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready.
                    loadSkuDetails();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        };

        billingClient.startConnection(billingClientStateListener);

        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();

                return true;
            }
        }

        // Items other than Up return false without calling the superclass.
        return false;
    }

    private void loadSkuDetails() {
        SharedPreferences sp = getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
        sp.getBoolean("epim_pref_key_is_pro", false);
        // The stored price, or the string resource if none is stored, is shown until the store
        // answers.
        String price = sp.getString("epim_pref_key_pro_price", getString(R.string.upgrade_price));

        priceView = (TextView) findViewById(R.id.edittext_productprice);
        priceView.setText(String.format(getString(R.string.product_price), price));

        buyButton = (Button) findViewById(R.id.button_buy);
        // Stays disabled until onSkuDetailsResponse finds the "pro" item.
        buyButton.setEnabled(false);

        List<String> itemIds = new ArrayList<>();
        itemIds.add("pro");

        SkuDetailsParams.Builder params = SkuDetailsParams
                .newBuilder().setSkusList(itemIds).setType(BillingClient.SkuType.INAPP);

        billingClient.querySkuDetailsAsync(params.build(),
                (billingResult, skuDetailsList) -> {
                    // Process the result.
                    UpgradeActivity.this.onSkuDetailsResponse(billingResult, skuDetailsList);
                });
    }

    /**
     * The raw list is cast item by item to SkuDetails. Only an entry whose sku is "pro" updates
     * the price and enables the button, so a non-OK result or a null list leaves the button
     * disabled.
     */
    private void onSkuDetailsResponse(BillingResult billingResult, List skuDetailsList) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (skuDetailsList != null) {
                for (Object item : skuDetailsList) {
                    SkuDetails skuDetails = (SkuDetails) item;

                    if (skuDetails.getSku().equals("pro")) {
                        priceView.setText(String.format(getString(R.string.product_price), skuDetails.getPrice()));
                        buyButton.setEnabled(true);
                    }
                }
            }
        }
    }

    /**
     * Only "pro" is requested, so the first entry is used. A non-OK result or an empty or null
     * list starts nothing.
     */
    private void launchPurchaseFlow(BillingResult billingResult, List skuDetailsList) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails((SkuDetails) skuDetailsList.get(0))
                        .build();
                // Launch the billing flow
                billingClient.launchBillingFlow(this, flowParams);
            }
        }
    }

    /**
     * Success is reported only when the consume call returns OK.
     */
    private void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            onUpgradeSuccess();
        }
    }

    /**
     * A non-OK result, such as a cancelled purchase, or a null list is ignored. Only entries
     * containing "pro" in the PURCHASED state are handled, so pending purchases are skipped.
     */
    private void onPurchasesUpdated(BillingResult billingResult, List purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (Object object : purchases) {
                Purchase purchase = (Purchase) object;
                if (purchase.getSkus().contains("pro")) {
                    boolean isPurchased = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
                    if (isPurchased) {
                        if (purchase.isAcknowledged()) {
                            onUpgradeSuccess();
                        } else {
                            ConsumeParams consumeParams =
                                    ConsumeParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();

                            billingClient.consumeAsync(consumeParams, (billingResult1, purchaseToken) -> {
                                // Handle the success of the consume operation.
                                UpgradeActivity.this.onConsumeResponse(billingResult1, purchaseToken);
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Disables buying, shows a toast, refreshes the calendar, to-do and note widgets, and updates
     * the pro state. It then finishes with RESULT_OK for the caller.
     */
    private void onUpgradeSuccess() {
        buyButton.setEnabled(false);

        Toast.makeText(getApplicationContext(), R.string.pro_version_activate, Toast.LENGTH_LONG).show();

        // update widgets
        WidgetsManager.updateCalendarWidgets(getApplicationContext());
        WidgetsManager.updateToDoWidgets(getApplicationContext());
        WidgetsManager.updateNoteWidgets(getApplicationContext());
        ProManager.updateIfExist();

        setResult(RESULT_OK, null);

        finish();
    }
}
