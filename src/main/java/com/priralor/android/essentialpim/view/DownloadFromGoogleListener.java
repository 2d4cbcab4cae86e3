/*
 * Callback pair: one call when a download starts, one when it stops, carrying the resulting Uri.
 */
package com.priralor.android.essentialpim.view;

import android.net.Uri;

public interface DownloadFromGoogleListener {
    public void onStopDownload(Uri resultPath);
    public void onStartDownLoad();
}
