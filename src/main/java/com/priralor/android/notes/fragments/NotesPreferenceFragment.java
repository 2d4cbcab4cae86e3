/*
 * Runs the notes settings screen, stored in the "note_preference" shared preferences file, with a
 * switch that links a Google account for Drive access and two list preferences. Turning the switch
 * on enters chooseAccount. It may first ask to remove a logged-in cloud account, request the
 * GET_ACCOUNTS permission or open the account picker. Those answers return through the result
 * callbacks and lead to tryUpdateAccountData, which starts AuthAsyncTask with processListener. The
 * listener shows a progress dialog, saves the account on success and clears the switch, summary
 * and credential on failure. onResume reattaches the listener to a running task and onPause
 * detaches it.
 */
package com.priralor.android.notes.fragments;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import com.priralor.android.essentialpim.EPIMApplication;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.managers.ThemeManager;
import com.priralor.android.notes.sync.AuthAsyncTask;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.material.snackbar.Snackbar;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import java.util.Collections;
import java.util.Set;

/**
 * Shows preferences
 */
public class NotesPreferenceFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {
	/**
	 * Used both by the preference manager and by direct getSharedPreferences calls, so the switch,
	 * the lists and the saved account all live in one file.
	 */
	public static final String PREF_FILE_NAME = "note_preference";

	public static final String GOOGLE_SYNC_FLAG = "nt_pref_key_google_sync_flag";
	public static final String UPDATE_GOOGLE_STRUCTURE = "nt_pref_key_update_google_structure";

	public static final String LAST_SYNC_ACCOUNT = "nt_pref_key_last_sync_account";
	/**
	 * Holds the linked account name; written by processListener on success and removed when the
	 * switch is turned off.
	 */
	public static final String GOOGLE_ACCOUNT = "nt_pref_key_account";
	/**
	 * Removed on every change of the account switch, whether it is turned on or off.
	 */
	public static final String LAST_SYNC_DATE = "nt_pref_key_last_sync_date";
	public static final String ROOT_FOLDER_ID = "nt_pref_key_root_folder_id";
	public static final String START_PAGE_TOKEN = "nt_pref_key_start_page_token";
	public static final String LAST_SYNC_DATE_NOTE_ATTACH = "nt_pref_key_last_sync_date_attach";
	public static final String LAST_SYNC_DATE_NOTE_SHEET = "nt_pref_key_last_sync_date_sheet";

	public static final String LAST_SYNC_DATE_NOTE_CLOUD_FILES = "nt_pref_key_last_sync_date_cloud_files";

	public static final String EPIM_CLOUD_NAME = "nt_pref_key_epim_cloud_name";
	public static final String EPIM_CLOUD_PASSWORD = "nt_pref_key_epim_cloud_password";

	/**
	 * Matched in onRequestPermissionsResult to recognise the GET_ACCOUNTS request.
	 */
	private static final int REQUEST_GET_ACCOUNTS_PERMISSION = 83;

	/**
	 * Drive-scoped OAuth2 credential created in onCreatePreferences; its selected account name is
	 * reset to null whenever linking fails or the switch is turned off.
	 */
	private GoogleAccountCredential credential;

	/**
	 * Request codes told apart in onActivityResult; REQUEST_GOOGLE_PLAY_SERVICES is also passed to
	 * the Play services error dialog so its result comes back here.
	 */
	static final int REQUEST_ACCOUNT_PICKER = 1000;
	static final int REQUEST_GOOGLE_PLAY_SERVICES = 0;
	static final int REQUEST_USER_RECOVERABLE_AUTH = 1;

	/**
	 * May be null: every handler dismisses it and then sets it to null, and onStart creates a new
	 * one when needed.
	 */
	private ProgressDialog progressDialog;
	private SwitchPreferenceCompat accountPreference;
	private ListPreference listPreference;
	private ListPreference secondListPreference;

	/**
	 * Receives AuthAsyncTask callbacks, but only while attached between onResume and onPause.
	 */
	private AuthAsyncTask.ProcessListener processListener = new AuthAsyncTask.ProcessListener() {
		@Override
		public void onCancelled(Exception lastError) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			// Once the fragment is detached there is no activity to show dialogs or start intents,
			// so only the progress dialog is cleaned up.
			if (getActivity() == null) {
				return;
			}
			accountPreference.setChecked(false);
			accountPreference.setSummary(null);
			credential.setSelectedAccountName(null);
			// Play services errors show a fix-up dialog, recoverable auth errors launch their
			// consent intent, and any other error is shown as a toast.
			if (lastError != null) {
				if (lastError instanceof GooglePlayServicesAvailabilityIOException) {
					showPlayServicesErrorDialog(((GooglePlayServicesAvailabilityIOException)lastError).getConnectionStatusCode());
				} else if (lastError instanceof UserRecoverableAuthIOException) {
					// The consent screen's result arrives as REQUEST_USER_RECOVERABLE_AUTH, and
					// RESULT_OK retries tryUpdateAccountData with the same credential.
					startActivityForResult(((UserRecoverableAuthIOException)lastError).getIntent(), REQUEST_USER_RECOVERABLE_AUTH);
				} else if (lastError instanceof UserRecoverableAuthException) {
					startActivityForResult(((UserRecoverableAuthException)lastError).getIntent(), REQUEST_USER_RECOVERABLE_AUTH);
				} else {
					String message = "AuthAsyncTask. The following error occurred:\n" + lastError.getMessage();
					Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
				}
			}
		}

		@Override
		public void onStart() {
			// A new dialog is built here because onPause and the other callbacks null the field
			// after dismissing it.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setMessage(getString(R.string.notes_loading_message));
				progressDialog.setCanceledOnTouchOutside(false);
			}
			progressDialog.show();
		}

		@Override
		public void onStop(Boolean result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			// On success the chosen name is persisted under GOOGLE_ACCOUNT and shown as the switch
			// summary; on failure the state returns to unlinked.
			if (result) {
				SharedPreferences preferences = getActivity().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString(GOOGLE_ACCOUNT, credential.getSelectedAccountName());
				editor.apply();
				accountPreference.setSummary(credential.getSelectedAccountName());
			} else {
				accountPreference.setChecked(false);
				accountPreference.setSummary(null);
				credential.setSelectedAccountName(null);
			}
		}
	};

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// Retaining the instance keeps credential and the preference fields across activity
		// recreation, so a running AuthAsyncTask can still report to this same object.
		setRetainInstance(true);
		// Must run before the XML is inflated so the preferences read and write PREF_FILE_NAME
		// instead of the default file.
		getPreferenceManager().setSharedPreferencesName(PREF_FILE_NAME);
		credential = GoogleAccountCredential.usingOAuth2(getActivity(), Collections.singleton("https://www.googleapis.com/auth/drive"));

		SharedPreferences prefs = getActivity().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		// Restores the last saved account so updateAccountPreference can show the switch as on
		// with that name.
		credential.setSelectedAccountName(prefs.getString(GOOGLE_ACCOUNT, null));

		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getString(R.string.notes_loading_message));
		progressDialog.setCanceledOnTouchOutside(false);

		// Runs after credential is set, because updateAccountPreference reads the selected account
		// name.
		initPreferences();
	}

	@Override
	public void onResume() {
		super.onResume();

		Intent intent = getActivity().getIntent();
		// An intent extra can ask the screen to start account selection as soon as it resumes.
		final String action = intent.getStringExtra("action");
		if ("perform_select_sync_account".equals(action)) {
			PreferenceScreen preferenceScreen = findPreference("PreferenceScreen");
			try {
				SwitchPreferenceCompat switchPreference = preferenceScreen.findPreference(accountPreference.getKey());
				// setChecked does not fire the change listener, so onPreferenceChange is called
				// explicitly to start chooseAccount.
				switchPreference.setChecked(true);
				switchPreference.getOnPreferenceChangeListener().onPreferenceChange(switchPreference, true);
			} catch (NullPointerException e) {
				//ignore
			}
			// Clearing the action stops the selection from starting again on the next resume.
			getActivity().getIntent().putExtra("action","");
		}

		// A task started before a pause or recreation gets this listener back and its progress
		// dialog is shown again.
		if (AuthAsyncTask.getAsyncStatus() != null) {
			if (AuthAsyncTask.getAsyncStatus() == AsyncTask.Status.RUNNING) {
				processListener.onStart();
				AuthAsyncTask.setProcessListener(processListener);
			}
		}
	}

	@Override
	public void onPause() {
		// Detaching the listener keeps the task from calling into a paused fragment; the dismissed
		// dialog is rebuilt by onStart on resume.
		AuthAsyncTask.setProcessListener(null);
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onPause();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String summary;
		if (accountPreference.equals(preference)) {
			SharedPreferences preferences = getActivity().getSharedPreferences(NotesPreferenceFragment.PREF_FILE_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			// Turning the switch on does not save anything yet; the account is stored only when
			// processListener.onStop gets a true result.
			if ((Boolean) newValue) { // true
				chooseAccount();
			} else {
				editor.remove(GOOGLE_ACCOUNT);
				credential.setSelectedAccountName(null);
				accountPreference.setSummary(null);
			}
			editor.remove(LAST_SYNC_DATE);
			editor.apply();
		} else if (listPreference.equals(preference)) {
			summary = (String) newValue;
			// The summary holds an entry label, so the change is skipped only when the new value
			// equals the shown label.
			if ((summary).contentEquals(listPreference.getSummary())) {
				return true;
			}
			// The summary becomes the label at the value's index; for example, a value at index 1
			// shows getEntries()[1].
			listPreference.setSummary(listPreference.getEntries()[listPreference.findIndexOfValue(summary)]);
			listPreference.setValueIndex(listPreference.findIndexOfValue(summary));
		} else if(secondListPreference.equals(preference)) {
			summary = (String) newValue;
			if ((summary).contentEquals(secondListPreference.getSummary())) {
				return true;
			}
			secondListPreference.setSummary(secondListPreference.getEntries()[secondListPreference.findIndexOfValue(summary)]);
			secondListPreference.setValueIndex(secondListPreference.findIndexOfValue(summary));

			// notify notes
			Intent intent = new Intent("notes_content_changed");
			intent.setPackage(getActivity().getPackageName());
			intent.putExtra("contents_changed", false);

			getActivity().sendBroadcast(intent);
		} else {
			// Any other preference from the XML starts a sync through an app-local broadcast.
			Intent intent = new Intent("notes_start_sync");
			intent.setPackage(getActivity().getPackageName());
			getActivity().sendBroadcast(intent);
		}
		return true;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// After the Play services dialog, success retries the account check, otherwise the
			// availability check runs again and may show the dialog again.
			case REQUEST_GOOGLE_PLAY_SERVICES:
				if (resultCode == Activity.RESULT_OK) {
					tryUpdateAccountData();
				} else {
					checkPlayServices();
				}
				break;
			case REQUEST_ACCOUNT_PICKER:
				// The picker returns the account name and type; the name is needed before
				// chooseAccount is run again.
				if (resultCode == Activity.RESULT_OK && data != null &&
						data.getExtras() != null) {
					String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
					String accType = data.getExtras().getString(AccountManager.KEY_ACCOUNT_TYPE);
					Account account = new Account(accountName, accType);
					credential.setSelectedAccount(account);
					if (accountName != null) {
						// Running chooseAccount again, now with a selected name, goes through the
						// cloud and permission checks and then to tryUpdateAccountData rather than
						// the picker.
						chooseAccount();
					}
				} else {
					// A cancelled or empty picker result turns the switch back off.
					accountPreference.setChecked(false);
				}
				break;
			case REQUEST_USER_RECOVERABLE_AUTH:
				if (resultCode == Activity.RESULT_OK) {
					tryUpdateAccountData();
				} else if (accountPreference != null) {
					accountPreference.setChecked(false);
				}
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_GET_ACCOUNTS_PERMISSION:
				// Permission granted restarts the account choice; denial turns the switch off and
				// offers a shortcut to the app settings.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					chooseAccount();
				} else {
					accountPreference.setChecked(false);
					showSettingsSnackbar();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * The action opens this app's system details page, where the accounts permission can be
	 * granted by hand.
	 */
	void showSettingsSnackbar() {
		Snackbar snackbar = Snackbar.make(getView(), R.string.permission_accounts_access_denied, Snackbar.LENGTH_LONG);
		snackbar.setAction(R.string.open_settings, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						intent.setData(android.net.Uri.fromParts("package", getActivity().getPackageName(), null));
						startActivity(intent);
					}
				}
		);
		snackbar.show();
	}

	private void chooseAccount() {
		// A logged-in cloud account must be removed before Google sync is chosen. Cancel turns the
		// switch off, and Delete removes the cloud login and goes on to the account choice.
		if (EPIMApplication.isLoggedCloud(getContext())) {
			AlertDialog dialog = new AlertDialog.Builder(getContext())
					.setMessage(R.string.clouds_new_user_choose_google)
					.setNegativeButton(R.string.action_cancel, (dialog1, which) -> onChooseAccountCancelled(dialog1, which))
					.setPositiveButton(R.string.delete, (dialog1, which) -> onRemoveCloudAccountConfirmed(dialog1, which))
					.show();
		} else {
			// GET_ACCOUNTS is checked before the picker or the token request is used.
			if (ContextCompat.checkSelfPermission(getActivity(),
					Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
				if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
						Manifest.permission.GET_ACCOUNTS)) {
					// When the rationale flag is set, the settings snackbar is shown instead of
					// asking again.
					showSettingsSnackbar();
					// Reset the switch once the current preference change has been handled.
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							accountPreference.setChecked(false);
						}
					});
				} else {
					ActivityCompat.requestPermissions(getActivity(),
							new String[] { Manifest.permission.GET_ACCOUNTS },
							REQUEST_GET_ACCOUNTS_PERMISSION);
				}
			} else {
				// An account already chosen is checked directly, without showing the picker.
				if (credential.getSelectedAccountName() != null) {
					tryUpdateAccountData();
				} else {
					Intent intent = credential.newChooseAccountIntent();

					// The picker's theme extras follow ThemeManager.isDarkTheme.
					if (ThemeManager.isDarkTheme()) {
						intent.putExtra("overrideTheme", 0);
					} else {
						intent.putExtra("overrideTheme", 1);
					}
					intent.putExtra("overrideCustomTheme", 0);

					try {
						startActivityForResult(intent, REQUEST_ACCOUNT_PICKER);
					} catch (ActivityNotFoundException e) {
						Snackbar.make(getActivity().getWindow().getDecorView().getRootView(),
								R.string.not_installed_account_picker, Snackbar.LENGTH_INDEFINITE)
								.setAction(R.string.ok, new View.OnClickListener() {
									@Override
									public void onClick(View view) {
									}
								}).show();
					}
				}
			}
		}
	}

	/**
	 * True only when a non-empty account name is saved; a missing key or an empty string gives
	 * false.
	 */
	public static boolean googleAccountExist(Context context){
		SharedPreferences preferences = context.getSharedPreferences(NotesPreferenceFragment.PREF_FILE_NAME, Context.MODE_PRIVATE);
		String account = preferences.getString(NotesPreferenceFragment.GOOGLE_ACCOUNT, null);
		return (account != null && account.length() > 0);
	}

	private void initPreferences() {
		// Must come before the findPreference calls below, which expect these keys in
		// R.xml.notes_prefs.
		addPreferencesFromResource(R.xml.notes_prefs);
		updateAccountPreference();
		accountPreference.setOnPreferenceChangeListener(this);
		listPreference = findPreference(getString(R.string.nt_pref_key_format_option));
		listPreference.setOnPreferenceChangeListener(this);
		// Both lists show the label of their stored value as the summary from the start.
		listPreference.setSummary(listPreference.getEntry());

		secondListPreference = findPreference(getString(R.string.nt_pref_key_whats_new_view_mode));

		secondListPreference.setOnPreferenceChangeListener(this);
		secondListPreference.setSummary(secondListPreference.getEntry());
	}

	/**
	 * The switch is on exactly when the credential has a non-empty account name, and that name is
	 * shown as its summary.
	 */
	private void updateAccountPreference() {
		accountPreference = findPreference(getString(R.string.nt_pref_key_account));
		accountPreference.setSummary(credential.getSelectedAccountName());
		accountPreference.setChecked(!TextUtils.isEmpty(credential.getSelectedAccountName()));
	}

	/**
	 * Returns whether the network is available
	 * @return network is available
	 */
	private boolean isNetworkAvailable() {
        // A null active network means no connection, so false is returned.
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
	}

	/**
	 * Returns true only on SUCCESS; a user-recoverable status also shows the fix-up dialog, and
	 * any other status just returns false.
	 */
	private boolean checkPlayServices() {
		int connectionStatusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
		if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
			showPlayServicesErrorDialog(connectionStatusCode);
			return false;
		} else if (connectionStatusCode != ConnectionResult.SUCCESS) {
			return false;
		}
		return true;
	}

	void showPlayServicesErrorDialog(final int errorCode) {
		// Posted to the UI thread so callers on any thread can show the dialog.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode,
						getActivity(), REQUEST_GOOGLE_PLAY_SERVICES);
				dialog.show();
			}
		});
	}

	private void onChooseAccountCancelled(DialogInterface dialog, int which) {
		accountPreference.setChecked(false);
	}

	/**
	 * After the cloud login is removed, the account choice starts over from the top.
	 */
	private void onRemoveCloudAccountConfirmed(DialogInterface dialog, int which) {
		EPIMApplication.removeCloudAccount(getContext());
		chooseAccount();
	}

	/**
	 * Offline, the task is not started and the switch is turned off; otherwise the result arrives
	 * later through processListener.
	 */
	private boolean tryUpdateAccountData() {
		if (!isNetworkAvailable()) {
			Toast.makeText(getActivity(), R.string.notes_network_fail, Toast.LENGTH_SHORT).show();
			if (accountPreference != null) {
				accountPreference.setChecked(false);
			}
			return false;
		}
		AuthAsyncTask.tryUpdateData(credential, processListener);
		return true;
	}

	/**
	 * Reads the "epim_preference" file, not PREF_FILE_NAME. When no set is stored it returns true;
	 * otherwise it returns true only if the set holds "2", so {"1"} gives false and {"1","2"}
	 * gives true.
	 */
	public static boolean showIcon(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("epim_preference",
				Context.MODE_PRIVATE);
		Set<String> values = sharedPreferences.getStringSet(context.getString(R.string.settings_pref_sync_icon_key), null);
		if (values != null) {
			boolean showIcon = false;
			for (String value : values) {
				if (value.equals("2")) {
					showIcon = true;
					break;
				}
			}
			return showIcon;
		} else {
			return true;
		}
	}

	/**
	 * Tapping OK requests read and write external storage with request code 1004, which
	 * onRequestPermissionsResult handles in its default case.
	 */
	private void showStoragePermissionSnackbar() {
		Snackbar.make(getView(), R.string.sd_access_denied, Snackbar.LENGTH_LONG)
				.setAction(R.string.ok, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ActivityCompat.requestPermissions(getActivity(),
								new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
								1004);
					}
				}).show();
	}
}
