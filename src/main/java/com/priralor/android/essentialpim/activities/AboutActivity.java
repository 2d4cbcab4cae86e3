/*
 * Shows the about screen: the version text, an HTML block of links and changelog, and an upgrade
 * button whose visibility follows the pro state held by ProManager. The pro state reaches the UI
 * in three ways: it is read once in onCreate, re-read on each "data_updated" broadcast, and forced
 * to pro when the upgrade screen returns RESULT_OK. A hidden tap gesture on the version row opens
 * a promo-code dialog whose OK button passes code and product to ProManager and refreshes the
 * widgets on success. The receiver registered in onCreate is removed in onDestroy, so the two
 * calls must stay paired.
 */
package com.priralor.android.essentialpim.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.managers.ProManager;
import com.priralor.android.essentialpim.managers.ThemeManager;
import com.priralor.android.essentialpim.managers.WidgetsManager;

public class AboutActivity extends EpimActivity {
    static final String TAG = AboutActivity.class.getSimpleName();

    private ProManager proManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView because the window reads its
        // theme when its views are first built.
        setTheme(ThemeManager.getThemeRes());
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_about);
        // The up arrow reaches onOptionsItemSelected, which routes it through onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.about_version).setOnClickListener(versionClickListener);

        TextView version = findViewById(R.id.about_version_name);
        PackageManager manager = getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            // The format string is filled with versionName, a space and the bit-value string. When
            // the app is pro, updateProUi(true) below overwrites this text with the pro format. A
            // lookup failure is only printed, and the layout's own text stays.
            version.setText(String.format(getString(R.string.about_version_name), info.versionName+" "+getString(R.string.value_in_bit)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        TextView aboutLinksView = findViewById(R.id.about_links);
        aboutLinksView.setMovementMethod(LinkMovementMethod.getInstance());
        // The links and the changelog are joined by two HTML line breaks and parsed as HTML.
        // LinkMovementMethod makes the resulting anchors respond to taps.
        aboutLinksView.setText(Html.fromHtml(getResources().getString(R.string.about_links)+"<br><br>"+getResources().getString(R.string.text_changelog)));

        // proManager must be assigned before the receiver is registered, because onReceive
        // dereferences it.
        proManager = ProManager.getInstanse(getApplicationContext());
        updateProUi(proManager.isPro());
        registerReceiver(proUpdateReceiver, new IntentFilter("data_updated"));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(proUpdateReceiver);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Each broadcast re-reads the pro flag from ProManager and ignores the intent's contents.
     */
    private BroadcastReceiver proUpdateReceiver  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateProUi(proManager.isPro());
        }
    };

    /**
     * When the app is not pro, the upgrade button is shown and opens UpgradeActivity. When it is
     * pro, the button is hidden and the version line switches to the pro format string, again with
     * the bit-value suffix.
     */
    private void updateProUi(boolean isPro) {
        if (!isPro) {
            Button button = findViewById(R.id.about_upgrade_to_pro);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(this::openUpgrade);
        } else {
            Button button = findViewById(R.id.about_upgrade_to_pro);
            button.setVisibility(View.GONE);

            TextView version = findViewById(R.id.about_version_name);
            PackageManager manager = getPackageManager();
            try {
                PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
                String versionStr = String.format(getString(R.string.about_pro_version_name), info.versionName) + " " + getString(R.string.value_in_bit);
                version.setText(versionStr);
            } catch (Exception e) {
            }
        }
    }

    private void openUpgrade(View view) {
        Intent intent = new Intent(getApplicationContext(), UpgradeActivity.class);
        // Request code 51 must match the check in onActivityResult.
        startActivityForResult(intent, 51);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result carrying code 51 is consumed here. Only RESULT_OK switches the UI to pro,
        // and it does so without asking ProManager. Any other request code goes to super.
        if (requestCode == 51) {
            if (resultCode == RESULT_OK) {
                updateProUi(true);
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back always reports RESULT_OK with no data to the caller, and the up arrow also lands
        // here.
        setResult(RESULT_OK, null);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * These three fields form a sliding window over the last three tap times, from oldest (first)
     * to newest (last), in milliseconds.
     */
    private long firstClickTime = 0;
    private long secondClickTime = 0;
    private long lastClickTime = 0;

    // Three taps within three seconds open the promo code dialog
    private View.OnClickListener versionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each tap shifts the window one place. For taps at 1000, 2000 and 3500 ms, first=1000
            // and last=3500, a gap of 2500 < 3000, so the dialog opens. For taps at 1000, 2000 and
            // 4500 ms the gap is 3500, so it does not. Because the fields start at zero, the first
            // two taps leave first=0 and the gap equals the current clock, so at least three taps
            // are needed.
            firstClickTime = secondClickTime;
            secondClickTime = lastClickTime;
            lastClickTime = System.currentTimeMillis();

            if (lastClickTime-firstClickTime<3000){
                // The window is cleared so that a fourth quick tap cannot reopen the dialog; three
                // fresh taps are required.
                firstClickTime = 0;
                secondClickTime = 0;
                lastClickTime = 0;
                showCodeDialog();
            }
        }
    };

    protected void showCodeDialog(){
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(R.string.title_dialog_promo_code);
        LayoutInflater adbInflater = getLayoutInflater();
        // The layout is inflated with no parent. applyPromoCode later finds its fields through the
        // dialog.
        adb.setView(adbInflater.inflate(R.layout.dialog_promo_code, null));
        adb.setPositiveButton(R.string.button_ok, this::applyPromoCode);
        adb.setNegativeButton(R.string.button_cancel, null);
        adb.create().show();
    }

    /**
     * Reads the code and product fields from the dialog. A false result and any exception thrown
     * by the reads or by enterPromoCode both show the same invalid-code toast. On success, the
     * dialog is cancelled, ProManager data is updated, and the calendar, to-do and note widgets
     * are refreshed before the thank-you toast.
     */
    private void applyPromoCode(DialogInterface dialog, int id) {
        AlertDialog ad = (AlertDialog)dialog;
        EditText eText = ad.findViewById(R.id.et_enter_code);
        String code = eText.getText().toString();
        eText = ad.findViewById(R.id.et_enter_code_product);
        String product = eText.getText().toString();

        try {
            if (proManager.enterPromoCode(code, product)) {
                dialog.cancel();
                proManager.updateData();

                WidgetsManager.updateCalendarWidgets(getApplicationContext());
                WidgetsManager.updateToDoWidgets(getApplicationContext());
                WidgetsManager.updateNoteWidgets(getApplicationContext());

                Toast.makeText(getApplicationContext(), R.string.toast_thanks_for_buying, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), R.string.toast_invalid_code, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.toast_invalid_code, Toast.LENGTH_SHORT).show();
        }
    }

}
