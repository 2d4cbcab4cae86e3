/*
 * Callback contract for backup progress: import and export start and stop notifications, plus
 * change messages.
 */
package com.priralor.android.essentialpim;

import java.io.File;

public interface BackupListener {
    void onChangeApply(String title, String message);
    void onStartImport();
    void onStartExport();
    void onStopImport(File theExportedFile);
    void onStopExport(File theExportedFile);
}
