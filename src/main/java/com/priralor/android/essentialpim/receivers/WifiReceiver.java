/*
 * Starts or stops WiFiSyncService from broadcasts that carry a NetworkInfo under
 * WifiManager.EXTRA_NETWORK_INFO, and ignores broadcasts without one. A connected state starts the
 * service only when the Wi-Fi auto-sync preference is on and the Wi-Fi link has finished
 * association with an IP address. Any state that is not connected stops the service.
 */
package com.priralor.android.essentialpim.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.services.WiFiSyncService;

public class WifiReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {

        NetworkInfo netInfo = (NetworkInfo)intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (netInfo != null) {
            if (netInfo.isConnected()) {
                // We have network connectivity
                SharedPreferences preferences = context.getSharedPreferences("android_client_preference", Context.MODE_PRIVATE);
                // The flag is read from the "android_client_preference" file, not
                // "epim_preference". It defaults to false, so nothing starts until the user
                // enables it.
                boolean isWifiSyncEnable = preferences.getBoolean(context.getString(R.string.ep_settings_auto_data_sync_wife_key), false);
                if (isWifiSyncEnable) {
                    WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    WifiInfo w = wm.getConnectionInfo();
                    // Connection info must show a completed supplicant handshake and a nonzero
                    // address, because getIpAddress returns 0 while no IPv4 address is assigned.
                    if (w.getSSID() == null || w.getSupplicantState() != SupplicantState.COMPLETED || w.getIpAddress() == 0) return;

                    context.getApplicationContext().startService(new Intent(context.getApplicationContext(), WiFiSyncService.class));
                }
            } else {
                // Not connected to the network
                context.getApplicationContext().stopService(new Intent(context.getApplicationContext(), WiFiSyncService.class));

            }
        }
    }
}
