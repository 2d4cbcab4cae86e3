/*
 * List preference that finds backup archives and lets the user choose one to restore, either from
 * local storage or from a path list kept in preferences. getFileList collects the candidates and
 * sorts them by name in descending order. The constructor and notifyDataSetChanged turn that list
 * into entries (file names) and values (absolute paths) and set the summary from the first entry.
 * show and showGoogleDrive pick the source before refreshing. RestorePreferenceDialog records the
 * button pressed through setmWhichButtonClicked and calls onDialogClosedUserAction, which forwards
 * that choice to BackupPreferenceActivity.
 */
package com.priralor.android.essentialpim.dialogs;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.priralor.android.essentialpim.EPIMApplication;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.activities.BackupPreferenceActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RestorePreference extends CustomListPreference
{
	/**
	 * Sorts names in descending order, ignoring case, so "epimbackup_2.zip" comes before
	 * "EPIMBackup_1.zip" and entries[0] is the name that sorts last.
	 */
	public static Comparator<File> fileNameComp = new Comparator<File>()
	{
		public int compare(File object1, File object2)
		{
			return object2.getName().compareToIgnoreCase(object1.getName());
		}
	};

	private int whichButton;
	private boolean googleDrive;
	private final File externalDir;

	public RestorePreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		setNegativeButtonText(R.string.cancel);
		setPositiveButtonText(R.string.search);
		setDialogTitle(R.string.dialog_find_backup_title);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			// On Android Q and later the app-specific external directory is scanned; earlier
			// versions use the directory given by EPIMApplication.
			externalDir = context.getExternalFilesDir(null);
		} else {
			externalDir = EPIMApplication.getExternalStorageDirectory(context);
		}
		googleDrive = false;
		List<File> fileNames = getFileList(true);
		String[] entries = new String[fileNames.size()];
		String[] values = new String[fileNames.size()];
		for (int i = 0; i < fileNames.size(); i++)
		{
			entries[i] = fileNames.get(i).getName();
			values[i] = fileNames.get(i).getAbsolutePath();
		}
		setEntries(entries);
		setEntryValues(values);
		// When nothing is found and storage access is available (Q and later, or both storage
		// permissions granted), the dialog says no backup exists; otherwise only the summary
		// changes, to report missing access.
		if (fileNames.size() == 0)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED))
			{
				setSummary(R.string.summary_restore_non_backup);
				setDialogMessage(R.string.dialog_message_restore_not_found);
			} else
			{
				setSummary(R.string.summary_restore_non_access);
			}
		} else
		{
			setSummary(String.format(getContext().getString(R.string.summary_restore), entries[0]));
		}
	}

	public static boolean isSupportedFile(File f)
	{
		String name = f.getName();
		// "EPIMBackup" is matched case-sensitively, and "epimbackup_" is matched after
		// lowercasing. The extension is matched case-sensitively, so "EPIMBACKUP_a.zip" passes and
		// "EPIMBackup_a.ZIP" fails.
		return (name.startsWith("EPIMBackup") || name.toLowerCase().startsWith("epimbackup_")) && (name.endsWith(".zip") || name.endsWith(".zip.encr"));
	}

	public static boolean isSupportedFile(String name)
	{
		return (name.startsWith("EPIMBackup") || name.toLowerCase().startsWith("epimbackup_")) && (name.endsWith(".zip") || name.endsWith(".zip.encr"));
	}

	/**
	 * Builds externalDir/Android/data/<package>/files and creates it on every call, so listFiles
	 * on the result can succeed even on a first run.
	 */
	public File getAppFilesExtDir()
	{
		File backupDir = externalDir;
		final String packageName = getContext().getPackageName();
		final String DATA_DIR = "/Android/data/" + packageName;
		File appDir = new File(backupDir.getPath() + DATA_DIR, "files");
		appDir.mkdirs();
		return appDir;
	}

	/**
	 * With onlyFileSystem, four directories are scanned for supported files: externalDir, its
	 * EPIMBackup subfolder, the custom location saved under "ep_backup_location", and the app
	 * files directory. Otherwise the paths stored under "epim_pref_key_backup_file_list" are used
	 * without any checks. Either way the result is sorted with fileNameComp.
	 */
	protected List<File> getFileList(boolean onlyFileSystem)
	{
		List<File> list = new ArrayList<>();
		File[] f;
		final Context context = getContext();
		SharedPreferences prefs = context.getSharedPreferences("epim_preference", Context.MODE_PRIVATE);

		if (onlyFileSystem)
		{
			f = externalDir.listFiles();
			// listFiles returns null for a missing or unreadable directory, so each scan is
			// skipped in that case.
			if (f != null)
			{
				for (File fc : f)
				{
					File file = new File(fc.toURI());
					if (file.isDirectory()) //ignore the directory
					{
						continue;
					}

					if (!isSupportedFile(fc))
					{
						continue;
					}

					list.add(file);
				}
			}

			File backupDir = new File(externalDir, "EPIMBackup");
			f = backupDir.listFiles();
			if (f != null)
			{
				for (File fc : f)
				{
					File file = new File(fc.toURI());
					if (file.isDirectory()) //ignore the directory
					{
						continue;
					}

					if (!isSupportedFile(fc))
					{
						continue;
					}

					list.add(file);
				}
			}

			// custom backup dir
			String customBackupPath = prefs.getString("ep_backup_location", "");
			if (!TextUtils.isEmpty(customBackupPath))
			{
				File customBackupDir = new File(customBackupPath);
				// The custom directory is skipped when it equals one of the other scanned
				// directories, so no file is listed twice. File.equals compares paths, not the
				// resolved location on disk.
				if (!customBackupDir.equals(externalDir) && !customBackupDir.equals(backupDir) && !customBackupDir.equals(getAppFilesExtDir()))
				{
					f = customBackupDir.listFiles();
					if (f != null)
					{
						for (File fc : f)
						{
							File file = new File(fc.toURI());
							if (file.isDirectory()) //ignore the directory
							{
								continue;
							}

							if (!isSupportedFile(fc))
							{
								continue;
							}

							list.add(file);
						}
					}
				}
			}

			f = getAppFilesExtDir().listFiles();
			if (f != null)
			{
				for (File fc : f)
				{
					File file = new File(fc.toURI());
					if (file.isDirectory()) //ignore the directory
					{
						continue;
					}

					if (!isSupportedFile(fc))
					{
						continue;
					}

					list.add(file);
				}
			}
		} else
		{
			Set<String> files = prefs.getStringSet("epim_pref_key_backup_file_list", new HashSet<String>());
			for (String path : files)
			{
				list.add(new File(path));
			}
		}

		Collections.sort(list, fileNameComp);
		return list;
	}

	public boolean ismGoogleDrive()
	{
		return googleDrive;
	}

	public void notifyDataSetChanged()
	{
		// googleDrive selects the stored path list instead of the file system scan.
		List<File> fileNames = getFileList(!googleDrive);
		String[] entries = new String[fileNames.size()];
		String[] values = new String[fileNames.size()];
		for (int i = 0; i < fileNames.size(); i++)
		{
			entries[i] = fileNames.get(i).getName();
			values[i] = fileNames.get(i).getAbsolutePath();
		}
		// The old message is cleared first so a previous "not found" text does not stay once files
		// appear.
		setDialogMessage(null);
		setEntries(entries);
		setEntryValues(values);
		// Unlike the constructor, no permission check happens here, so an empty list always
		// reports that no backup was found.
		if (fileNames.size() == 0)
		{
			setSummary(R.string.summary_restore_non_backup);
			setDialogMessage(R.string.dialog_message_restore_not_found);
		} else
		{
			setSummary(String.format(getContext().getString(R.string.summary_restore), entries[0]));
		}

		// notifyChanged makes the preference screen redraw the new summary.
		notifyChanged();
	}

	protected void onDialogClosed()
	{
	}

	/**
	 * whichButton holds a DialogInterface constant (-1 positive, -3 neutral); its initial 0
	 * matches neither branch, so nothing is called. Positive restores from the current source and
	 * neutral asks for a Google Drive restore. The Drive mode is reset afterwards so the next
	 * opening starts local.
	 */
	protected void onDialogClosedUserAction()
	{
		if (whichButton == DialogInterface.BUTTON_POSITIVE)
		{
			((BackupPreferenceActivity) getContext()).onRestoreClick(googleDrive);
		} else if (whichButton == DialogInterface.BUTTON_NEUTRAL)
		{
			((BackupPreferenceActivity) getContext()).onGoogleDriveRestoreClick();
		}
		googleDrive = false;
	}

	public void setmWhichButtonClicked(int which)
	{
		whichButton = which;
	}

	public void show()
	{
		googleDrive = false;
		notifyDataSetChanged();
	}

	public void showGoogleDrive()
	{
		googleDrive = true;
		notifyDataSetChanged();
	}
}
