/*
 * Builds the PC sync settings screen and keeps its values in the shared-preferences file
 * PREF_FILE_NAME. onCreatePreferences points the preference manager at that file, then
 * setUpPreferences inflates the screen, attaches this fragment as change listener and fills
 * summaries. onPreferenceChange dispatches on which stored preference changed. The contacts-type
 * choice requires both contacts permissions and a local phone account that has groups or raw
 * contacts. Permission answers come back through onRequestPermissionsResult, which calls
 * onPreferenceChange again. The static showIcon reads a separate preferences file.
 */
package com.priralor.android.epimsync.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.priralor.android.contacts.sync.ContactAccountImportTask;
import com.priralor.android.essentialpim.EPIMApplication;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.services.WiFiSyncService;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.Set;

/**
 * Acts as the single change listener for five preferences and tells them apart by comparing the
 * changed preference against the fields set up in setUpPreferences.
 */
public class PCSyncPreferenceFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {

    /**
     * Name of the shared-preferences file behind this screen; set on the preference manager in
     * onCreatePreferences and also opened directly when the contacts type is saved.
     */
    public static final String PREF_FILE_NAME = "android_client_preference";
    public static final String PREF_LAST_GOOD_IP = "ac_pref_key_last_good_ip";
    public static final String PREF_LAST_GOOD_PORT = "ac_pref__key_last_good_port";
    public static final String PREF_USE_LAST_IP = "ac_pref_key_use_last_ip";
    public static final String PREF_SCAN_TIMEOUT = "ac_pref_key_scan_timeout";
    public static final String PREF_EPIM_WIN_VERSION = "ac_pref_key_win_version";
    /**
     * Second key under which the chosen contacts type is written, alongside the resource key of
     * the list preference.
     */
    public static final String PREF_CONTACTS_TYPE = "ac_pref_key_contacts_type";
    public static final String PREF_LAST_AUTO_SYNC_TIME = "ac_pref_key_last_auto_sync_time";
    public static final String   PREF_LAST_SYNC_TIME = "ac_pref_key_last_sync_time";

    /**
     * Values of the contacts-type list; onPreferenceChange compares only against
     * SYNC_EPIM_CONTACTS and treats any other value as the second list entry.
     */
    public static final String SYNC_EPIM_CONTACTS = "epim";
    public static final String SYNC_PHONE_CONTACTS = "phone";

    /**
     * Request codes used to tell the two permission requests apart in onRequestPermissionsResult.
     */
    public static final int PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL = 86;
    private static final int REQUEST_CODE_CONTACTS_PERMISSIONS = 85;

    /**
     * Assigned in setUpPreferences; onPreferenceChange compares them with equals, so they must be
     * set before any change event arrives.
     */
    private CheckBoxPreference wifiSyncEnabledPreference;
    private ListPreference scanTimeoutPreference;
    private CheckBoxPreference externalStorageCheckBox;
    private ListPreference contactsTypePreference;
    private ListPreference winVersionPreference;

    /**
     * Must run after the preference manager has been given PREF_FILE_NAME, so the inflated
     * preferences read and write that file.
     */
    private void setUpPreferences() {
        addPreferencesFromResource(R.xml.pc_sync_preferences);
        PreferenceScreen screen = (PreferenceScreen) findPreference("PreferenceScreen");

        // Категория Обмен лог файлами с сервисом поддержки
        Preference send_log = findPreference(getString(R.string.ac_pref_key_sendlog));
        // Shares the sync log file through an email chooser, or shows a toast when no log file
        // exists; returning true marks the click as handled.
        send_log.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                File filePath = EPIMApplication.getExternalStorageDirectory(getActivity());
                // On Android 10 and later the app-specific external files directory replaces the
                // directory from EPIMApplication.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    filePath = getActivity().getExternalFilesDir(null);
                }
                File logFile = new File(filePath, "winEpimSyncLog.txt");
                if (logFile.exists()) {
                    // A FileProvider content URI is attached rather than the raw File path,
                    // because other apps cannot open this app's files directly.
                    Uri logFileUri = FileProvider.getUriForFile(getActivity(), "com.priralor.android.essentialpim.provider", logFile);

                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("vnd.android.cursor.dir/email");
                    sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"sync-log@support.example"});
                    sendIntent.putExtra(Intent.EXTRA_STREAM, logFileUri);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Android EPIM sync log");
                    startActivity(Intent.createChooser(sendIntent, "Send email..."));
                } else {
                    Toast.makeText(getActivity(), R.string.prefs_send_winlog_miss, Toast.LENGTH_LONG).show();
                }
                return true;
            }
        });

        // Установка обработчика изменения выбора типа синхронизации контактов
        contactsTypePreference = (ListPreference)findPreference(getString(R.string.ac_pref_key_contacts_type));
        contactsTypePreference.setOnPreferenceChangeListener(this);
        contactsTypePreference.setSummary(contactsTypePreference.getEntry());
        // When contacts can be read and the current value is SYNC_EPIM_CONTACTS, the list is
        // removed from the screen if no account type in PHONE_LOCAL has a group or a raw contact.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED &&
                contactsTypePreference.getValue().equals(SYNC_EPIM_CONTACTS)) {
            boolean hasGroups = false;
            String mimetypes[] = ContactAccountImportTask.PHONE_LOCAL;
            // The first account type with at least one group ends the loop, and the finally block
            // still closes its cursor.
            for (String accountType : mimetypes) {
                Cursor phoneCursor = getActivity().getContentResolver().query(ContactsContract.Groups.CONTENT_URI, new String[]{ContactsContract.Groups._ID, ContactsContract.Groups.ACCOUNT_NAME, ContactsContract.Groups.ACCOUNT_TYPE},
                        ContactsContract.Groups.ACCOUNT_TYPE + "='" + accountType + "'", null, null);
                try {
                    if (phoneCursor != null
                            && phoneCursor.getCount() > 0
                            && phoneCursor.moveToFirst()) {
                        hasGroups = true;
                        break;
                    }
                } finally {
                    if (phoneCursor != null) {
                        phoneCursor.close();
                    }
                }
            }
            // Raw contacts are checked only when no groups were found, so an account with contacts
            // but no groups still keeps the list.
            if (!hasGroups) {
                boolean hasContacts = false;
                for (String accountType : mimetypes) {
                    Cursor phoneCursor = getActivity().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                            new String[]{ContactsContract.RawContacts._ID},
                            ContactsContract.RawContacts.ACCOUNT_TYPE + "='" + accountType + "'",
                            null,
                            null);
                    try {
                        if (phoneCursor != null
                                && phoneCursor.getCount() > 0) {
                            hasContacts = true;
                            break;
                        }
                    } finally {
                        if (phoneCursor != null) {
                            phoneCursor.close();
                        }
                    }
                }
                if (!hasContacts) {
                    screen.removePreference(contactsTypePreference);
                }
            }
        }

        // Установка обработчика изменения выбора типа версии EPIM Win
        winVersionPreference = (ListPreference)findPreference(getString(R.string.ac_pref_key_win_version));
        winVersionPreference.setOnPreferenceChangeListener(this);
        winVersionPreference.setSummary(winVersionPreference.getEntry());

        // Установка обработчика изменения Использовать WiFi сеть вне главного экрана синхронизации
        wifiSyncEnabledPreference = (CheckBoxPreference) findPreference(getString(R.string.ac_pref_key_wifi_enabled));
        wifiSyncEnabledPreference.setOnPreferenceChangeListener(this);

        // Категория Использовать SD карту для хранения файлов
        externalStorageCheckBox = (CheckBoxPreference) findPreference(getString(R.string.ac_pref_key_sd_enabled));
        externalStorageCheckBox.setOnPreferenceChangeListener(this);

        // Текущее значение таймаута сканирования
        scanTimeoutPreference = (ListPreference)findPreference(getString(R.string.ac_pref_key_scan_timeout));
        scanTimeoutPreference.setOnPreferenceChangeListener(this);
        // The summary is the selected entry followed by the localized seconds label in
        // parentheses.
        scanTimeoutPreference.setSummary(scanTimeoutPreference.getEntry() + " (" + getString(R.string.seconds) + ")");
        // The timeout list is editable only while WiFi sync is checked; the WiFi branch of
        // onPreferenceChange keeps this in step.
        scanTimeoutPreference.setEnabled(wifiSyncEnabledPreference.isChecked());
    }

    /**
     * Shows an indefinite snackbar on the activity's root view whose action opens this app's
     * system details screen, where storage permission can be granted by hand.
     */
    private void showStoragePermissionDeniedSnackbar() {
        //noinspection ConstantConditions
        Snackbar.make(getActivity().getWindow().getDecorView().getRootView(),
                R.string.storage_permission_denied_explanation, Snackbar.LENGTH_INDEFINITE).setAction(R.string.navigation_menu_settings,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Build intent that displays the App settings screen.
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                        startActivity(intent);
                    }
                }).show();
    }

    /**
     * Returns true when no menu set is stored in "epim_preference" or the set contains "5"; for
     * example a stored set of {"1","3"} gives false, and no stored set gives true.
     */
    public static boolean showIcon(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
        Set<String> subMenu = prefs.getStringSet(context.getString(R.string.ac_pref_key_main_menu), null);
        if (subMenu != null) {
            for (String menuItem : subMenu) {
                if (menuItem.equals("5")) return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Same settings shortcut as the storage snackbar, but attached to the fragment view and shown
     * for a long rather than indefinite time.
     */
    void showContactsPermissionDeniedSnackbar() {
        Snackbar.make(getView(), R.string.contacts_permission_denied_explanation, Snackbar.LENGTH_LONG)
                .setAction(R.string.navigation_menu_settings, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Build intent that displays the App settings screen.
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                        startActivity(intent);
                    }
                })
                .show();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setRetainInstance(true);
        // The file name has to be set before setUpPreferences inflates the XML, or the preferences
        // would bind to the default preferences file.
        getPreferenceManager().setSharedPreferencesName(PREF_FILE_NAME);
        setUpPreferences();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (contactsTypePreference.equals(preference)) {
            // обработчик изменения Синхронизировать с
            String newSelectedValue = (String) newValue;
            // The flag is true for any value other than SYNC_EPIM_CONTACTS and selects list index
            // 1; for example choosing "phone" sets the flag, index 1 is shown and stored, and the
            // permission checks below run.
            boolean epimContacts = !newSelectedValue.equals(SYNC_EPIM_CONTACTS);
            contactsTypePreference.setSummary(contactsTypePreference.getEntries()[epimContacts ? 1 : 0]);
            // setValueIndex stores the value at once, so the later branches that reject the change
            // must reset the list to index 0 themselves.
            contactsTypePreference.setValueIndex(epimContacts ? 1 : 0);
            if (epimContacts) {
                // If either contacts permission is missing, the change is rejected. When a
                // rationale is due the list falls back to index 0 and the settings snackbar is
                // shown. Otherwise both permissions are requested, and the answer goes back
                // through onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_CONTACTS) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_CONTACTS)) {
                        contactsTypePreference.setSummary(contactsTypePreference.getEntries()[0]);
                        contactsTypePreference.setValueIndex(0);
                        showContactsPermissionDeniedSnackbar();
                    } else {
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, REQUEST_CODE_CONTACTS_PERMISSIONS);
                    }
                    return false;
                } else {
                    // Permissions are held, so the same account scan as in setUpPreferences
                    // decides whether this choice can be used: groups first, then raw contacts,
                    // for each type in PHONE_LOCAL.
                    boolean hasGroups = false;
                    String mimetypes[] = ContactAccountImportTask.PHONE_LOCAL;
                    for (String accountType : mimetypes) {
                        Cursor phoneCursor = getActivity().getContentResolver().query(ContactsContract.Groups.CONTENT_URI, new String[]{ContactsContract.Groups._ID, ContactsContract.Groups.ACCOUNT_NAME, ContactsContract.Groups.ACCOUNT_TYPE},
                                ContactsContract.Groups.ACCOUNT_TYPE + "='" + accountType + "'", null, null);
                        try {
                            if (phoneCursor != null
                                    && phoneCursor.getCount() > 0
                                    && phoneCursor.moveToFirst()) {
                                hasGroups = true;
                                break;
                            }
                        } finally {
                            if (phoneCursor != null) {
                                phoneCursor.close();
                            }
                        }
                    }
                    if (!hasGroups) {
                        boolean hasContacts = false;
                        for (String accountType : mimetypes) {
                            Cursor phoneCursor = getActivity().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                                    new String[]{ContactsContract.RawContacts._ID},
                                    ContactsContract.RawContacts.ACCOUNT_TYPE + "='" + accountType + "'",
                                    null,
                                    null);
                            try {
                                if (phoneCursor != null
                                        && phoneCursor.getCount() > 0) {
                                    hasContacts = true;
                                    break;
                                }
                            } finally {
                                if (phoneCursor != null) {
                                    phoneCursor.close();
                                }
                            }
                        }
                        // With no usable local account the list is reset to index 0 and disabled
                        // for the rest of this screen, and the change is rejected.
                        if (!hasContacts) {
                            contactsTypePreference.setSummary(contactsTypePreference.getEntries()[0]);
                            contactsTypePreference.setValueIndex(0);
                            contactsTypePreference.setEnabled(false);
                            Toast.makeText(getActivity(), R.string.contacts_sync_settings_unavailable, Toast.LENGTH_SHORT).show();
                            return false;
                        }
                    }
                }
            }
            // The accepted value is written both under the list's own key and under
            // PREF_CONTACTS_TYPE; commit writes synchronously before the method returns.
            SharedPreferences.Editor editor = getActivity().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).edit();
            editor.putString(getString(R.string.ac_pref_key_contacts_type), newSelectedValue);
            editor.putString(PREF_CONTACTS_TYPE, newSelectedValue);
            editor.commit();
        } else if (winVersionPreference.equals(preference)) {
            // обработчик изменения версии Win EPIM
            String newSelectedValue = (String) newValue;
            // The summary and the stored value both come from the index of the new value in the
            // entry values.
            winVersionPreference.setSummary(winVersionPreference.getEntries()[winVersionPreference.findIndexOfValue(newSelectedValue)]);
            winVersionPreference.setValueIndex(winVersionPreference.findIndexOfValue(newSelectedValue));
        } else if (scanTimeoutPreference.equals(preference)) {
            // обработчик изменения таймаута сканирования
            String newSelectedValue = (String) newValue;
            scanTimeoutPreference.setSummary(scanTimeoutPreference.getEntries()[scanTimeoutPreference.findIndexOfValue(newSelectedValue)] + " (" + getString(R.string.seconds) + ")");
            scanTimeoutPreference.setValueIndex(scanTimeoutPreference.findIndexOfValue(newSelectedValue));
            // The service is stopped and started again after the new timeout index has been stored
            // by setValueIndex.
            WiFiSyncService.stop(getActivity());
            WiFiSyncService.start(getActivity());
        } else if (wifiSyncEnabledPreference.equals(preference)){
            // The change listener runs before the new value is stored, so isChecked() still
            // returns the old state and its negation is the state being switched to. A newly
            // enabled WiFi sync therefore enables the timeout list, stores the new state (which
            // WiFiSyncService.start reads) and starts the service.
            scanTimeoutPreference.setEnabled(!wifiSyncEnabledPreference.isChecked());
            // The stored flag is written before start is called, because the change listener runs
            // before the framework stores the new value.
            if (!wifiSyncEnabledPreference.isChecked()) {
                wifiSyncEnabledPreference.getSharedPreferences().edit().putBoolean(wifiSyncEnabledPreference.getKey(), true).commit();
                WiFiSyncService.start(getActivity());
            } else {
                WiFiSyncService.stop(getActivity());
            }
        } else if (externalStorageCheckBox.equals(preference)) {
            // обработчик изменения Использовать SD карту для хранения файлов
            if (!externalStorageCheckBox.isChecked()) {
                // check permission
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) ||
                                ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            // A rationale is due, so a snackbar explains the need and requests
                            // again when the user taps OK; otherwise the permissions are requested
                            // directly.
                            showExternalStorageExplanation(PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL);
                        } else {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL);
                        }
                    }
                }
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CODE_CONTACTS_PERMISSIONS) {
            // Both contacts permissions must be granted, so exactly two granted results are
            // required. The change handler is then replayed with the second entry value, which now
            // passes the permission check and runs the account scan and save. Any other outcome
            // replays the first entry value and shows the settings snackbar.
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted.
                onPreferenceChange(contactsTypePreference, contactsTypePreference.getEntryValues()[1]);
            } else {
                // Permission denied.
                onPreferenceChange(contactsTypePreference, contactsTypePreference.getEntryValues()[0]);
                showContactsPermissionDeniedSnackbar();
            }
        } else if (requestCode == PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL) {
            // SD card permission request
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted.
                externalStorageCheckBox.setOnPreferenceChangeListener(null);
                externalStorageCheckBox.setChecked(true);
                externalStorageCheckBox.setOnPreferenceChangeListener(this);
            } else {
                // Permission denied.
                externalStorageCheckBox.setOnPreferenceChangeListener(null);
                externalStorageCheckBox.setChecked(false);
                externalStorageCheckBox.setOnPreferenceChangeListener(this);

                showStoragePermissionDeniedSnackbar();
            }
        }
    }

    /**
     * Shows an indefinite rationale snackbar whose OK action requests both storage permissions
     * again with the given request code, so the answer returns to onRequestPermissionsResult under
     * that code.
     */
    public void showExternalStorageExplanation(final int requestCode) {
        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't mark the check box as "Don't ask again".
        //noinspection ConstantConditions
        Snackbar.make(getActivity().getWindow().getDecorView().getRootView(),
                R.string.storage_permission_denied_explanation, Snackbar.LENGTH_INDEFINITE).setAction(R.string.action_ok,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                    }
                }).show();
    }
}
