/*
 * Hosts the settings screen and holds static helpers for wiping module data and for packing and
 * unpacking archives. onPurgeClick reads which modules to wipe and opens a confirmation dialog
 * whose listeners end in purgeData. purgeData clears each chosen module's database, its tag
 * references and its preference file, keeps that module's two cloud entries, and broadcasts a
 * change intent. zipFiles and unzipFiles share the "EpimAttach/" and "EpimImg/" entry prefixes, so
 * an archive written by one is split back into attachment, image and other files by the other.
 */
package com.priralor.android.essentialpim.activities;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.priralor.android.calendar.database.DBCalendarHelper;
import com.priralor.android.contacts.database.DBContactsHelper;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.database.repository.TagRepository;
import com.priralor.android.essentialpim.fragments.EpimPreferenceFragment;
import com.priralor.android.essentialpim.managers.ThemeManager;
import com.priralor.android.essentialpim.managers.WidgetsManager;
import com.priralor.android.notes.database.DBNotesHelper;
import com.priralor.android.passwords.database.DBPassHelper;
import com.priralor.android.passwords.managers.MasterPasswordManager;
import com.priralor.android.todo.database.DBTasksHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class EpimPreferenceActivity extends EpimActivity
{
    public static final int EPIM_PREF_REQUEST = 112;
    public static final String TAG = "EpimPreferenceActivity";

    /**
     * A new instance is made on every onCreate, but it is attached only on a fresh start.
     * onProClick therefore looks the live fragment up by tag and does not use this field.
     */
    private EpimPreferenceFragment preferenceFragment;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate so the base activity and the inflated layout pick up the
        // chosen theme.
        setTheme(ThemeManager.getThemeRes());
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_rp_pref);

        preferenceFragment = new EpimPreferenceFragment();

        // On recreation the fragment manager restores the tagged fragment itself, and replacing it
        // again here would discard that restored copy.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, preferenceFragment, "EpimPreferenceFragment").commit();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow behaves exactly like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onProClick(View view)
    {
        // The tag must match the one used in onCreate. The result is not null-checked.
        EpimPreferenceFragment fragment = (EpimPreferenceFragment) getSupportFragmentManager().findFragmentByTag("EpimPreferenceFragment");
        fragment.onProClick(view);
    }

    public void onPurgeClick()
    {
        SharedPreferences sp = getSharedPreferences("epim_preference", MODE_PRIVATE);
        // Every flag defaults to true, so when no choice has been stored all five modules are
        // selected.
        boolean purgePasswords = sp.getBoolean(getString(R.string.epim_pref_key_purge_passwords_type), true);
        boolean purgeCalendar = sp.getBoolean(getString(R.string.epim_pref_key_purge_calendar_type), true);
        boolean purgeTodo = sp.getBoolean(getString(R.string.epim_pref_key_purge_todo_type), true);
        boolean purgeNotes = sp.getBoolean(getString(R.string.epim_pref_key_purge_notes_type), true);
        boolean purgeContacts = sp.getBoolean(getString(R.string.epim_pref_key_purge_contacts_type), true);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Nothing is wiped here. "No" just closes the dialog, while "Yes" hands the five flags to
        // PurgeConfirmListener.
        builder.setMessage(R.string.purge_message)
                .setPositiveButton(R.string.yes, new PurgeConfirmListener(this, purgePasswords, purgeCalendar, purgeTodo, purgeNotes, purgeContacts))
                .setNegativeButton(R.string.no, null).show();
    }

    /**
     * The passwords flag is the fifth argument here but the first in PurgeConfirmListener's
     * constructor. When every module flag is false it returns at once and shows no toast.
     */
    public static void purgeData(final Context context, final boolean purgeCalendar, final boolean purgeTodo, final boolean purgeNotes, final boolean purgeContacts, final boolean purgePass, boolean showToast)
    {
        if(!purgePass && !purgeCalendar && !purgeTodo && !purgeNotes && !purgeContacts)
            return;

        // One tag repository serves all modules, and each block below removes only its own
        // module's tag references.
        TagRepository tagRepository = DBEpimHelper.getInstance(context).getTagRepository();
        SharedPreferences sp;

        // Entries, groups and their deleted-record lists are all cleared. The "RealPass"
        // preferences are then reset while the two cloud entries are kept.
        if(purgePass)
        {
            DBPassHelper passDB = DBPassHelper.getInstance(context);
            passDB.getPasswordRepository().deleteAll();
            passDB.getGroupRepository().deleteAll();
            passDB.getPasswordRepository().clearDeletedPassword();
            passDB.getGroupRepository().clearDeletedGroup();
            tagRepository.deleteAllPasswordsRef();

            sp = context.getSharedPreferences("RealPass", MODE_PRIVATE);
            String epimEmail = sp.getString("rp_pref_key_epim_cloud_name", "");
            String epimPassword = sp.getString("rp_pref_key_epim_cloud_password", "");

            // The cloud values are read before clear() and put back in the same editor.
            // SharedPreferences applies clear() before the puts, so only those two keys survive.
            SharedPreferences.Editor editor = context.getSharedPreferences("RealPass", MODE_PRIVATE).edit();
            editor.clear();
            editor.putString("rp_pref_key_epim_cloud_name", epimEmail);
            editor.putString("rp_pref_key_epim_cloud_password", epimPassword);
            editor.apply();

            MasterPasswordManager.reset();

            // The broadcast lets open password screens reload now-empty data.
            context.sendBroadcast(new Intent("pass_content_changed"));
        }

        if(purgeCalendar)
        {
            DBCalendarHelper calendarDB = DBCalendarHelper.getInstance(context);
            calendarDB.purge();
            tagRepository.deleteAllCalendarRef();

            sp = context.getSharedPreferences("calendar_preference", MODE_PRIVATE);
            String epimEmail = sp.getString("cl_pref_key_epim_cloud_name", "");
            String epimPassword = sp.getString("cl_pref_key_epim_cloud_password", "");

            SharedPreferences.Editor editor = context.getSharedPreferences("calendar_preference", MODE_PRIVATE).edit();
            editor.clear();
            editor.putString("cl_pref_key_epim_cloud_name", epimEmail);
            editor.putString("cl_pref_key_epim_cloud_password", epimPassword);
            editor.apply();

            context.sendBroadcast(new Intent("calendar_content_changed"));

            // The application context is passed so the widget update does not hold this activity.
            WidgetsManager.updateCalendarWidgets(context.getApplicationContext());
        }

        if(purgeTodo)
        {
            DBTasksHelper todoDB = DBTasksHelper.getInstance(context);
            todoDB.purge();
            // The task database is re-seeded with its default data right after the purge.
            todoDB.setDefaultData();
            tagRepository.deleteAllToDoRef();

            sp = context.getSharedPreferences("todo_preference", MODE_PRIVATE);
            String epimEmail = sp.getString("td_pref_key_epim_cloud_name", "");
            String epimPassword = sp.getString("td_pref_key_epim_cloud_password", "");

            SharedPreferences.Editor editor = context.getSharedPreferences("todo_preference", MODE_PRIVATE).edit();
            editor.clear();
            editor.putString("td_pref_key_epim_cloud_name", epimEmail);
            editor.putString("td_pref_key_epim_cloud_password", epimPassword);
            editor.apply();

            // Calendar events are recomputed through the task helper after the purge. Both the
            // task and the calendar broadcasts and widget updates are then sent.
            DBTasksHelper.getInstance(context.getApplicationContext()).updateAllCalendarEvents();

            context.sendBroadcast(new Intent("todotree_content_changed"));

            WidgetsManager.updateToDoWidgets(context.getApplicationContext());

            context.sendBroadcast(new Intent("calendar_content_changed"));
            WidgetsManager.updateCalendarWidgets(context.getApplicationContext());
        }

        if(purgeNotes)
        {
            DBNotesHelper notesDB = DBNotesHelper.getInstance(context);
            notesDB.getNoteRepository().deleteAll();
            notesDB.getSheetRepository().deleteAll();
            notesDB.getTrashRepository().deleteAll();
            notesDB.getTreeRepository().deleteAll();
            notesDB.getAttachmentRepository().deleteAll();
            // All five notes repositories are emptied before the defaults are written back.
            notesDB.setDefaultData();
            tagRepository.deleteAllNotesRef();

            sp = context.getSharedPreferences("note_preference", MODE_PRIVATE);
            String epimEmail = sp.getString("nt_pref_key_epim_cloud_name", "");
            String epimPassword = sp.getString("nt_pref_key_epim_cloud_password", "");

            SharedPreferences.Editor editor = context.getSharedPreferences("note_preference", MODE_PRIVATE).edit();
            editor.clear();
            editor.putString("nt_pref_key_epim_cloud_name", epimEmail);
            editor.putString("nt_pref_key_epim_cloud_password", epimPassword);
            editor.apply();

            // A second file, "notes_preference", is cleared completely with no keys kept.
            editor = context.getSharedPreferences("notes_preference", MODE_PRIVATE).edit();
            editor.clear();
            editor.apply();

            context.sendBroadcast(new Intent("notes_content_changed"));
        }

        if(purgeContacts) {
            DBContactsHelper contactsDB = DBContactsHelper.getInstance(context);

            // The four field-type tables are cleared and immediately re-seeded by setDefaultData,
            // before any contact data is removed.
            contactsDB.getPhoneTypeRepository().deleteAll();
            contactsDB.getInternetTypeRepository().deleteAll();
            contactsDB.getAdditionalTypeRepository().deleteAll();
            contactsDB.getAddressTypeRepository().deleteAll();
            contactsDB.setDefaultData();

            contactsDB.getEPIMAccountRepository().getPhoneNumberRepository().deleteAll();
            contactsDB.getEPIMAccountRepository().getInternetFieldsRepository().deleteAll();
            contactsDB.getEPIMAccountRepository().getAddressRepository().deleteAll();
            contactsDB.getEPIMAccountRepository().getAdditionalFieldRepository().deleteAll();
            contactsDB.purgeContactRef();

            // Group membership is removed before the groups and contacts it links, then the
            // contact tag references go last.
            contactsDB.purgeGroupMembership();
            contactsDB.getGroupRepository().deleteAll();
            contactsDB.getContactRepository().deleteAll();
            tagRepository.deleteAllContactsRef();

            // The device account is removed only when the repository currently holds one.
            if(contactsDB.getEPIMAccountRepository().getAccount() != null) {
                EpimPreferenceActivity.removeEpimAccount(contactsDB, context);
            }

            sp = context.getSharedPreferences("contacts_preference", MODE_PRIVATE);
            String epimEmail = sp.getString("cl_pref_key_epim_cloud_name", "");
            String epimPassword = sp.getString("cl_pref_key_epim_cloud_password", "");

            SharedPreferences.Editor editor = context.getSharedPreferences("contacts_preference", MODE_PRIVATE).edit();
            editor.clear();
            editor.putString("cl_pref_key_epim_cloud_name", epimEmail);
            editor.putString("cl_pref_key_epim_cloud_password", epimPassword);
            editor.apply();
        }

        if(showToast)
        {
            Toast toast = Toast.makeText(context, R.string.purge_confirm, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Does something only when both READ_CONTACTS and WRITE_CONTACTS are granted, and then acts on
     * the first account of the app's account type only. It returns true in every case, and
     * purgeData ignores the result.
     */
    private static boolean removeEpimAccount(DBContactsHelper db, Context context)
    {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            AccountManager manager = AccountManager.get(context);
            Account[] accounts = manager.getAccountsByType(context.getString(R.string.account_type_epim));

            if(accounts.length > 0)
            {
                db.getEPIMAccountRepository().setAccount(accounts[0]);
                db.getEPIMAccountRepository().deleteAccount(manager);
            }
        }

        return true;
    }



    public static void copyFile(File sourceFile, File destFile) throws IOException
    {
        // FileOutputStream truncates an existing destFile. Both channels are closed by
        // try-with-resources, even when the transfer throws.
        try(FileChannel source = new FileInputStream(sourceFile).getChannel();
            FileChannel destination = new FileOutputStream(destFile).getChannel()) {
            source.transferTo(0, source.size(), destination);
        }
    }

    /**
     * Extracts every file entry of the archive at inputUri into one of three directories and
     * returns the files written. Entries that resolve outside their target directory are skipped
     * silently.
     */
    public static List<File> unzipFiles(Uri inputUri, File outputDir, File imageDir, File attachmentsDir, ContentResolver contentResolver)
    {
        List<File> importedFiles = new ArrayList<>();
        try(InputStream fin = contentResolver.openInputStream(inputUri); ZipInputStream zin = new ZipInputStream(fin))
        {
            ZipEntry entry;

            // The image and attachment directories are created up front, but outputDir is expected
            // to exist already.
            if(!imageDir.exists())
                imageDir.mkdirs();

            if(!attachmentsDir.exists())
                attachmentsDir.mkdirs();

            while((entry = zin.getNextEntry()) != null)
            {
                // Directory entries carry no data; this covers the "EpimAttach/" and "EpimImg/"
                // entries that zipFiles writes.
                if(entry.isDirectory())
                    continue;

                File importedFile;
                File baseDir;
                // Routing example: "EpimAttach/a.pdf" becomes attachmentsDir/a.pdf,
                // "EpimImg/b.png" becomes imageDir/b.png, "photo.JPG" is matched
                // case-insensitively to imageDir/photo.JPG, and "data.xml" becomes
                // outputDir/data.xml.
                if(entry.getName().startsWith("EpimAttach/"))
                {
                    baseDir = attachmentsDir;
                    importedFile = new File(attachmentsDir, entry.getName().replaceFirst("EpimAttach/", ""));
                }
                else if(entry.getName().toLowerCase().endsWith(".jpg") || entry.getName().toLowerCase().endsWith(".jpeg")
                        || entry.getName().startsWith("EpimImg/"))
                {
                    baseDir = imageDir;
                    importedFile = new File(imageDir, entry.getName().replaceFirst("EpimImg/", ""));
                }
                else
                {
                    baseDir = outputDir;
                    importedFile = new File(outputDir, entry.getName());
                }

                // The check compares canonical paths, so a name such as "../x" that leaves baseDir
                // is dropped and never written.
                if(!isInsideDir(baseDir, importedFile))
                    continue;

                try(FileOutputStream fout = new FileOutputStream(importedFile); BufferedOutputStream bout = new BufferedOutputStream(fout, 1024))
                {
                    byte[] buffer = new byte[1024];
                    int size;

                    // read returns -1 at the end of the current entry, not at the end of the
                    // archive, so each file gets exactly its own bytes.
                    while((size = zin.read(buffer, 0, buffer.length)) != -1)
                    {
                        bout.write(buffer, 0, size);
                    }

                    bout.flush();
                }

                importedFiles.add(importedFile);
            }
        }
        catch (IOException e)
        {
            // Any IOException ends the whole import. The returned list then holds only the files
            // written before the failure.
            e.printStackTrace();
        }

        return importedFiles;
    }

    /**
     * Both paths are resolved to canonical form, so ".." segments and symbolic links are followed
     * before the prefix test. isInsideDir throws if resolution fails.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException
    {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The trailing separator keeps sibling names from matching. With dir "/d/img", the file
        // "/d/imgs/x" does not start with "/d/img/" and gives false.
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.startsWith(prefix);
    }

    /**
     * Writes the plain files at the root, then the attachments under "EpimAttach/", then the
     * images under "EpimImg/". These are the prefixes unzipFiles routes by. attachFiles may be
     * null; imgFiles may not. On a failure the partial archive is deleted, so the caller finds no
     * zipFile.
     */
    public static void zipFiles(List<File> zipFiles, List<File> imgFiles, List<File> attachFiles, File zipFile)
    {
        byte[] buffer = new byte[1024];
        try(FileOutputStream fos = new FileOutputStream(zipFile); ZipOutputStream zos = new ZipOutputStream(fos))
        {
            for(File file : zipFiles)
            {
                try(FileInputStream in = new FileInputStream(file))
                {

                zos.putNextEntry(new ZipEntry(file.getName()));

                int len;
                while((len = in.read(buffer)) > 0)
                {
                    zos.write(buffer, 0, len);
                }

                zos.closeEntry();

                }

                // Each source file is deleted after its stream has closed and its entry is
                // written, so the inputs are consumed by archiving.
                file.delete();
            }

            if(attachFiles != null && attachFiles.size() > 0)
            {
                // An empty directory entry is written before the attachment files it groups.
                zos.putNextEntry(new ZipEntry("EpimAttach/"));
                for(File file : attachFiles)
                {
                    try(FileInputStream in = new FileInputStream(file))
                    {

                    zos.putNextEntry(new ZipEntry("EpimAttach/" + file.getName()));

                    int len;
                    while((len = in.read(buffer)) > 0)
                    {
                        zos.write(buffer, 0, len);
                    }

                    zos.closeEntry();

                    }

                    file.delete();
                }
            }

            if(imgFiles.size() > 0)
            {
                // An empty directory entry is written before the image files.
                zos.putNextEntry(new ZipEntry("EpimImg/"));
                for(File file : imgFiles)
                {
                    try(FileInputStream in = new FileInputStream(file))
                    {

                    zos.putNextEntry(new ZipEntry("EpimImg/" + file.getName()));

                    int len;
                    while((len = in.read(buffer)) > 0)
                    {
                        zos.write(buffer, 0, len);
                    }

                    zos.closeEntry();

                    }

                    file.delete();
                }
            }

            zos.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            zipFile.delete();
        }
    }

    /**
     * Hashes the string's bytes in the platform default charset with MD5 and returns the digest as
     * lowercase hex. It returns "" if MD5 is unavailable.
     */
    public static String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
