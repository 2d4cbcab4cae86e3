/*
 * Lists candidate import files (.csv, .xml, .htm, .html, .encr) found in several fixed
 * external-storage folders and imports the chosen one into the password database. A tap asks for
 * confirmation first, while the long-press menu either imports at once or deletes the file and
 * rebuilds the list. importFile picks a background task by file suffix: CsvImportTask handles
 * plain CSV and, after the master password is checked, encrypted .encr files; XmlImportTask
 * handles a flat pwlist or a KeePass XML tree; HtmlImportTask scans an HTML table export. Each
 * task shows a progress dialog, parses off the UI thread and returns either an imported count or a
 * negative error code. showResult turns that code into a toast and marks the activity result OK on
 * success, and static helpers split quoted lines, read XML child text and guess which header names
 * which field.
 */
package com.priralor.android.passwords.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.priralor.android.contacts.database.repository.FieldTypeRepository;
import com.priralor.android.epim_lib.dialogs.DeleteDialog;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.crypto.SimpleCrypto;
import com.priralor.android.essentialpim.dialogs.InputPasswordDialog;
import com.priralor.android.passwords.database.DBPassHelper;
import com.priralor.android.passwords.database.repository.GroupRepository;
import com.priralor.android.passwords.database.repository.PasswordRepository;
import com.priralor.android.passwords.database.repository.PasswordRootRepository;
import com.priralor.android.passwords.managers.MasterPasswordManager;
import com.priralor.android.passwords.models.AdditionalField;
import com.priralor.android.passwords.models.AdditionalFieldType;
import com.priralor.android.passwords.models.Password;
import com.priralor.android.passwords.models.PasswordContainer;
import com.priralor.android.passwords.models.PasswordsFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ImportFragment extends ListFragment {
    /**
     * Negative so it can never be confused with an imported count, which is zero or more;
     * CsvImportTask returns it when the encrypted header cannot be decrypted or is not one of the
     * expected header lines.
     */
    public static final int RESULT_ERROR_PASS = -1;
    /**
     * Returned by every task when an exception escapes parsing or storing; each showResult
     * switches on this and RESULT_ERROR_PASS, and treats any other value as a record count.
     */
    public static final int RESULT_ERROR_IMRORT = -2;

    /**
     * Sorts directories ahead of files, and within each kind by path ignoring case, so "/a/B.csv"
     * comes before "/a/c.xml"; a null element sorts after a non-null one.
     */
    private static Comparator<PasswordsFile> fileComparator = new Comparator<PasswordsFile>() {
        @Override
        public int compare(PasswordsFile lhs, PasswordsFile rhs) {
            int result = 0;
            // The null checks come first so the later branches can call isDirectory and getPath
            // without failing.
            if (rhs == null) {
                result = -1;
            } else if (lhs == null) {
                result = 1;
            } else if (lhs.isDirectory()) {
                if (!rhs.isDirectory()) {
                    result = -1;
                } else {
                    result = lhs.getPath().compareToIgnoreCase(rhs.getPath());
                }
            } else if (rhs.isDirectory()) {
                result = 1;
            } else {
                result = lhs.getPath().compareToIgnoreCase(rhs.getPath());
            }
            return result;
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps this fragment instance across configuration changes instead of recreating it.
        setRetainInstance(true);
        // The list is built only here, once the activity exists, because building it needs
        // getActivity for the package name and the adapter.
        populateFileList();
        // Enables the long-press context menu on the rows; its items are handled in
        // onContextItemSelected.
        registerForContextMenu(getListView());
    }

    /**
     * Scans up to six folders in a fixed order: the app's external files folder, the external
     * storage root, its external_sd subfolder, /mnt/sdcard-ext, /storage/sdcard0 and
     * /storage/sdcard1. A child is listed only if it is not a directory, has an importable suffix
     * and its bare name has not been seen yet, so the first folder wins. For example, export.csv
     * in both the app folder and the storage root is listed once, with the app-folder path.
     */
    final void populateFileList() {
        ArrayList<PasswordsFile> files = new ArrayList<PasswordsFile>();
        ArrayList<String> names = new ArrayList<String>();

        //get files from the app's external files storage directory
        File appDir = getAppFilesExtDir();
        // File.listFiles returns null when the path is not a readable directory, which is why each
        // loop below is guarded by a null check.
        File[] children = appDir.listFiles();
        if (children != null) {
            for (File child : children) {
                PasswordsFile f = new PasswordsFile(child.toURI());
                // Duplicates are judged by file name alone, not by full path, using a linear
                // search of the names seen so far.
                if (!f.isDirectory() && isImportableFile(child) && !names.contains(f.getName())) {
                    files.add(f);
                    names.add(f.getName());
                }
            }
        }

        //get files from root of external storage
        children = Environment.getExternalStorageDirectory().listFiles();
        // Same filter and the same shared names list as above, so a name already taken from the
        // app folder is skipped here.
        if (children != null) {
            for (File child : children) {
                PasswordsFile f = new PasswordsFile(child.toURI());
                if (!f.isDirectory() && isImportableFile(child) && !names.contains(f.getName())) {
                    files.add(f);
                    names.add(f.getName());
                }
            }
        }

        //get files from the external_sd folder of external storage
        File externalSDDir = new File(Environment.getExternalStorageDirectory(), "external_sd");
        // The optional folders are scanned only when they exist as directories; on devices without
        // them these blocks add nothing.
        if (externalSDDir.exists() && externalSDDir.isDirectory()) {
            children = externalSDDir.listFiles();
            if (children != null) {
                for (File child : children) {
                    PasswordsFile f = new PasswordsFile(child.toURI());
                    if (!f.isDirectory() && isImportableFile(child) && !names.contains(f.getName())) {
                        files.add(f);
                        names.add(f.getName());
                    }
                }
            }
        }

        //get files from root of /mnt/sdcard-ext storage
        externalSDDir = new File("/mnt", "sdcard-ext");
        // Same filter as above, applied to a fixed /mnt path that exists only on some devices.
        if (externalSDDir.exists() && externalSDDir.isDirectory()) {
            children = externalSDDir.listFiles();
            if (children != null) {
                for (File child : children) {
                    PasswordsFile f = new PasswordsFile(child.toURI());
                    if (!f.isDirectory() && isImportableFile(child) && !names.contains(f.getName())) {
                        files.add(f);
                        names.add(f.getName());
                    }
                }
            }
        }

        //get files from root of /storage/sdcard0 storage
        externalSDDir = new File("/storage", "sdcard0");
        // Same filter as above for /storage/sdcard0; files whose names already came from an
        // earlier folder are skipped.
        if (externalSDDir.exists() && externalSDDir.isDirectory()) {
            children = externalSDDir.listFiles();
            if (children != null) {
                for (File child : children) {
                    PasswordsFile f = new PasswordsFile(child.toURI());
                    if (!f.isDirectory() && isImportableFile(child) && !names.contains(f.getName())) {
                        files.add(f);
                        names.add(f.getName());
                    }
                }
            }
        }

        //get files from root of /storage/sdcard1 storage
        externalSDDir = new File("/storage", "sdcard1");
        // Same filter as above for /storage/sdcard1, the last folder scanned.
        if (externalSDDir.exists() && externalSDDir.isDirectory()) {
            children = externalSDDir.listFiles();
            if (children != null) {
                for (File child : children) {
                    PasswordsFile f = new PasswordsFile(child.toURI());
                    if (!f.isDirectory() && isImportableFile(child) && !names.contains(f.getName())) {
                        files.add(f);
                        names.add(f.getName());
                    }
                }
            }
        }

        // Sorts after collecting so the order does not depend on which folder a file came from.
        Collections.sort(files, fileComparator);

        // ArrayAdapter fills the title view of each rp_import_row with the item's toString, and
        // the handlers read the path back through getItem(position).
        setListAdapter(new ArrayAdapter<PasswordsFile>(getActivity(), R.layout.rp_import_row,
                android.support.design.R.id.title,
                files.toArray(new PasswordsFile[files.size()])));
    }

    /**
     * Builds <external storage>/Android/data/<package>/files by hand and creates it if missing. If
     * mkdirs cannot create it, listFiles on it returns null and populateFileList simply skips that
     * folder.
     */
    public File getAppFilesExtDir() {
        File sdcard = Environment.getExternalStorageDirectory();
        String appName = getActivity().getPackageName();
        File appDir = new File(sdcard.getPath() + "/Android/data/" + appName, "files");
        appDir.mkdirs();
        return appDir;
    }

    /**
     * The suffix test is case-sensitive, so "data.CSV" is not listed; importFile dispatches on the
     * same suffixes.
     */
    private static boolean isImportableFile(File file) {
        String name = file.getName();
        if (name.endsWith(".csv") || name.endsWith(".xml") || name.endsWith(".htm") || name.endsWith(".html")
                || name.endsWith(".encr")) {
            return true;
        }
        return false;
    }

    /**
     * Inflates the delete/import menu shown when a row is long-pressed.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater menuInflater = getActivity().getMenuInflater();
        menuInflater.inflate(R.menu.rp_import_context_menu, menu);
    }

    /**
     * Reads the long-pressed row position from AdapterContextMenuInfo and resolves it to a path
     * before acting. Import from this menu skips the confirmation dialog used for a tap, and
     * delete asks through DeleteDialog first.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        final AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        ArrayAdapter<PasswordsFile> listAdapter = (ArrayAdapter<PasswordsFile>) getListAdapter();
        // filePath is final so the delete listener below can still use it after this method has
        // returned.
        final String filePath = listAdapter.getItem(cmi.position).getPath();
        if (item.getItemId() == R.id.menu_delete_file) {
            DeleteDialog deleteDialog = new DeleteDialog(getActivity(), new DeleteDialog.OnDeleteListener() {
                @Override
                public void onDeleteClick() {
                    // Runs only after the user confirms; refreshing afterwards removes the row of
                    // the deleted file from the list.
                    File exportFile = new File(filePath);
                    exportFile.delete();
                    populateFileList();
                }
            });
            deleteDialog.setMessage(String.format(getString(R.string.rp_sure_to_delete_file), filePath));
            deleteDialog.show();
            result = true;
        } else if (item.getItemId() == R.id.menu_import_data) {
            importFile(filePath);
            result = true;
        } else {
            // Items this fragment does not own are passed to the superclass, whose return value
            // becomes the result.
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * A plain tap never imports directly; it always goes through the yes/no confirmation.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ArrayAdapter<PasswordsFile> listAdapter = (ArrayAdapter<PasswordsFile>) l.getAdapter();
        String filePath = listAdapter.getItem(position).getPath();
        showImportConfirmation(filePath);
    }

    /**
     * Shows the path in the message; Yes dismisses the dialog and starts the import, and No, with
     * a null listener, just closes it.
     */
    private void showImportConfirmation(final String filePath) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        // set dialog message
        alertDialogBuilder.setMessage(String.format(getString(R.string.rp_sure_to_import), filePath));
        alertDialogBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                importFile(filePath);
            }
        });
        alertDialogBuilder.setNegativeButton(getString(R.string.no), null);

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    /**
     * Dispatches on the path suffix, testing .encr first. For .encr it asks for a password; if
     * checkMasterPassword accepts it, that password is stored as the master password and then read
     * back as the key for CsvImportTask, and otherwise a retry toast is shown and nothing is
     * imported. Plain CSV gets an empty key, which makes the task skip all decryption.
     */
    private void importFile(final String filePath) {
        if (filePath.endsWith(".encr")) {
            InputPasswordDialog inputPasswordDialog = new InputPasswordDialog(getActivity(), null);
            inputPasswordDialog.setOnSetPasswordListener(new InputPasswordDialog.OnSetPasswordListener() {
                @Override
                public void OnSetPassword(String newPassword) {
                    MasterPasswordManager passwordManager = MasterPasswordManager.getInstance(getActivity());
                    if (passwordManager.checkMasterPassword(newPassword)) {
                        passwordManager.setMasterPassword(newPassword);

                        new CsvImportTask(getActivity(), filePath,
                                passwordManager.getMasterPassword()).execute();
                    } else {
                        Toast toast = Toast.makeText(getActivity(), R.string.try_again_message, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            });
            inputPasswordDialog.show();
        } else if (filePath.endsWith(".csv")) {
            new CsvImportTask(getActivity(), filePath, "").execute();
        } else if (filePath.endsWith(".xml")) {
            new XmlImportTask(getActivity(), filePath).execute();
        } else if (filePath.endsWith(".htm") || filePath.endsWith(".html")) {
            new HtmlImportTask(getActivity(), filePath).execute();
        } else {
            // Any other suffix just shows a short toast and starts no task.
            Toast toast = Toast.makeText(getActivity(), R.string.rp_unknown_format, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Finds the first direct child named childName; without one it returns defaultText, otherwise
     * the child's text from getElementText. For example, <pwentry><title> Mail </title></pwentry>
     * with childName "title" gives "Mail".
     */
    private static String getChildTextOrDefault(Element parent, String childName, String defaultText, String emptyDefault) {
        String childText = defaultText;
        Element elem = findChildElement(parent, childName);
        if (elem != null) {
            String txt = (String) getElementText(elem);
            if (txt != null) {
                childText = txt;
            } else {
                childText = emptyDefault;
            }
        }
        return childText;
    }

    // Returns the first child element if there is one, otherwise the trimmed text content
    private static Object getElementText(Element parent) {
        NodeList children = parent.getChildNodes();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            switch (node.getNodeType()) {
                case Node.ELEMENT_NODE:
                    return node;
                case Node.TEXT_NODE:
                case Node.CDATA_SECTION_NODE:
                    sb.append(node.getNodeValue());
                    break;
                case Node.ENTITY_REFERENCE_NODE:
                    break;
                default:
                    break;
            }
        }
        return sb.toString().trim();
    }

    private static Element findChildElement(Element parent, String name) {
        Element elem = null;
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            // The instanceof check skips text and comment nodes; the name match is exact and
            // case-sensitive, only direct children are searched and the first match wins, else
            // null is returned.
            if (child instanceof Element && name.equals(child.getNodeName())) {
                elem = (Element) child;
                break;
            }
        }
        return elem;
    }

    // Splits a line by the delimiter, rejoining parts that were split inside quotes, and unquotes each value
    public static String[] getValuesFromString(String in, String delimiter)
    {
        // String.split takes a regular expression; the ";", "," and "#" delimiters used here have
        // no special meaning in one. A limit of -1 keeps trailing empty fields, so "a,b," gives
        // three parts and columns keep their positions.
        ArrayList<String> out = new ArrayList<>(Arrays.asList(in.split(delimiter, -1)));

        // Walks from the last part back to index 1 and appends each part with an odd quote count
        // to its predecessor, putting the delimiter back. Example: x,"a,b",y splits into x | "a |
        // b" | y; at i=2, b" has one quote and is merged into "a,b", and at i=1 that part has two
        // quotes and stays. A field holding two delimiters merges twice, because each merged part
        // keeps the odd count.
        for (int i = out.size() - 1; i > 0; --i)
        {
            String tmp = out.get(i);
            // Counts quote characters: splitting b" on the quote with limit -1 yields ["b", ""],
            // so the count is 2 - 1 = 1.
            int count = tmp.split("\"", -1).length - 1;
            if (count % 2 != 0)
            {
                out.set(i - 1, out.get(i - 1) + delimiter + tmp);
                out.remove(i);
            }
        }

        // Unquoting runs only after all merges, so the quotes that marked the joined parts are
        // still present while the parity is checked.
        for (int i = out.size() - 1; i >= 0; --i)
        {
            out.set(i, unquoteField(out.get(i)));
        }

        String[] result = new String[out.size()];
        return out.toArray(result);
    }

    /**
     * Strips one pair of surrounding quotes, then collapses each doubled quote to a single one, so
     * "say ""hi""" becomes say "hi". A null or empty field is returned unchanged.
     */
    private static String unquoteField(String field)
    {
        String result = field;
        if (result != null && result.length() != 0)
        {
            if (result.charAt(0) == '"' && result.charAt(result.length() - 1) == '"')
                result = result.substring(1, result.length() - 1);
            // The collapse also runs on unquoted fields, so a bare x""y becomes x"y.
            result = result.replace("\"\"", "\"");
        }
        return result;
    }

    /**
     * Close errors are swallowed so a finally block cannot replace the task's own result with an
     * exception.
     */
    private static void closeQuietly(FileInputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Returns the position of the first element equal to key, or -1 when there is none; elements
     * must not be null because equals is called on them.
     */
    public static int indexOf(String[] arr, String key)
    {
        int i = 0;

        for ( ; i < arr.length; ++i)
        {
            if (arr[i].equals(key))
            {
                break;
            }
        }

        // After the loop, i equals arr.length only when no element matched.
        return (i >= arr.length) ? -1 : i;
    }

    /**
     * True if name is "title" in any case, or exactly equal, case-sensitively, to one of the
     * comparisons; the loop stops at the first hit.
     */
    public static boolean probablyTitle(String name, String[] comparisons) {
        boolean res = false;
        if (name.compareToIgnoreCase("title") == 0) {
            res = true;
        }
        for (String comparison : comparisons) {
            if (res) break;
            res = (name.compareTo(comparison) == 0);
        }
        return res;
    }

    /**
     * Much looser than the other matchers: single-letter names n, e, l or u, or any name
     * containing user, name, log, mail or uid in lower case. So "Email", "Login" and "filename"
     * all count as username columns.
     */
    public static boolean probablyUsername(String name, String[] comparisons) {
        boolean res = false;
        res |= name.compareToIgnoreCase("username") == 0;
        res |= name.compareToIgnoreCase("n") == 0;
        res |= name.compareToIgnoreCase("e") == 0;
        res |= name.compareToIgnoreCase("l") == 0;
        res |= name.compareToIgnoreCase("u") == 0;
        // These substring tests make the order in importCsv matter, since a header like
        // "user_password" is taken as the username column while that column is still free.
        res |= name.toLowerCase().contains("user");
        res |= name.toLowerCase().contains("name");
        res |= name.toLowerCase().contains("log");
        res |= name.toLowerCase().contains("mail");
        res |= name.toLowerCase().contains("uid");
        for (String comparison : comparisons) {
            if (res) break;
            res |= (name.compareTo(comparison) == 0);
        }
        return res;
    }

    /**
     * True for "password" or "p" in any case, any name containing pass, pwd or psw, or an exact
     * match with a comparison; "Passphrase" therefore counts.
     */
    public static boolean probablyPassword(String name, String[] comparisons) {
        boolean res = false;
        res |= name.compareToIgnoreCase("password") == 0;
        res |= name.compareToIgnoreCase("p") == 0;
        res |= name.toLowerCase().contains("pass");
        res |= name.toLowerCase().contains("pwd");
        res |= name.toLowerCase().contains("psw");
        // The breaks mean the comparisons are consulted only when none of the built-in tests
        // matched.
        for (String comparison : comparisons) {
            if (res) break;
            res = (name.compareTo(comparison) == 0);
        }
        return res;
    }

    /**
     * Only "url" in any case, or an exact, case-sensitive match with one of the comparisons.
     */
    public static boolean probablyURL(String name, String[] comparisons) {
        boolean res = false;
        if (name.compareToIgnoreCase("url") == 0) {
            res = true;
        }
        for (String comparison : comparisons) {
            if (res) break;
            res = (name.compareTo(comparison) == 0);
        }
        return res;
    }

    /**
     * Only "notes" in any case, or an exact match with one of the comparisons.
     */
    public static boolean probablyNotes(String name, String[] comparisons) {
        boolean res = false;
        if (name.compareToIgnoreCase("notes") == 0) {
            res = true;
        }
        for (String comparison : comparisons) {
            if (res) break;
            res = (name.compareTo(comparison) == 0);
        }
        return res;
    }

    /**
     * Only "groups" in any case, or an exact match with one of the comparisons; the column holds
     * '#'-joined group names.
     */
    public static boolean probablyGroups(String name, String[] comparisons) {
        boolean res = false;
        if (name.compareToIgnoreCase("groups") == 0) {
            res = true;
        }
        for (String comparison : comparisons) {
            if (res) break;
            res = (name.compareTo(comparison) == 0);
        }
        return res;
    }

    /**
     * Only "adtTypes" in any case, or an exact match with one of the comparisons; importCsv passes
     * "adtTypes" itself as the only comparison.
     */
    public static boolean probablyAdtTypes(String name, String[] comparisons) {
        boolean res = false;
        if (name.compareToIgnoreCase("adtTypes") == 0) {
            res = true;
        }
        for (String comparison : comparisons) {
            if (res) break;
            res = (name.compareTo(comparison) == 0);
        }
        return res;
    }

    /**
     * Only "adtValues" in any case, or an exact match with one of the comparisons; this column is
     * read together with the adtTypes column.
     */
    public static boolean probablyAdtValues(String name, String[] comparisons) {
        boolean res = false;
        if (name.compareToIgnoreCase("adtValues") == 0) {
            res = true;
        }
        for (String comparison : comparisons) {
            if (res) break;
            res = (name.compareTo(comparison) == 0);
        }
        return res;
    }

    /**
     * A non-static inner class, because it calls the fragment's getResources, getString and
     * getActivity. An empty cryptoPassword means plain CSV, and a non-empty one means both the
     * header and every mapped cell are decrypted with it.
     */
    class CsvImportTask extends AsyncTask<Void, Void, Integer> {
        private ProgressDialog progressDialog;
        private String filePath;
        private String cryptoPassword;
        private Context context;
        private DBPassHelper dbHelper;
        PasswordRootRepository passwordRootRepository;
        GroupRepository groupRepository;
        private MasterPasswordManager passwordManager;
        private FieldTypeRepository<AdditionalFieldType> additionalTypeRepository;

        /**
         * Runs on the caller's thread and looks up all repositories here, so doInBackground only
         * uses them.
         */
        public CsvImportTask(Context context, String filePath, String cryptoPassword) {
            this.filePath = filePath;
            this.cryptoPassword = cryptoPassword;
            this.context = context;
            dbHelper = DBPassHelper.getInstance(context);
            passwordRootRepository = dbHelper.getPasswordRootRepository();
            groupRepository = dbHelper.getGroupRepository();
            passwordManager = MasterPasswordManager.getInstance(context);
            additionalTypeRepository = dbHelper.getAdditionalTypeRepository();
        }

        /**
         * Shown on the UI thread before doInBackground starts, and dismissed and cleared in
         * showResult.
         */
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.rp_exporting));
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return importCsv(params);
        }

        /**
         * Reads the header line, picks the delimiter, maps header names to column indexes and then
         * parses each record into a Password with its group ids and additional fields. Entries are
         * collected in a list and written with one put after the whole file has been parsed, so a
         * parse error after some records stores none of them through that call. It returns the
         * number of entries in that list.
         */
        protected Integer importCsv(Void... params) {
            int importedCount = 0;
            FileInputStream fis = null;
            try {
                File importFile = new File(filePath);
                fis = new FileInputStream(importFile);
                // The platform default charset is used, which on Android is UTF-8.
                InputStreamReader isr = new InputStreamReader(fis, Charset.defaultCharset());
                BufferedReader buff = new BufferedReader(isr);

                // The first line must be the header; an empty file makes it null, and the split of
                // null then fails into the generic import error.
                String line = buff.readLine();
                // For encrypted files any failure to decrypt the header, or a header that is not
                // exactly one of the three accepted forms, is reported as a wrong password rather
                // than an import error.
                if (cryptoPassword != null && cryptoPassword.length() > 0) {
                    try {
                        line = SimpleCrypto.decrypt(cryptoPassword, line);
                        // The three accepted headers differ only in whether groups, adtTypes and
                        // adtValues are present, and all use commas.
                        if (!line.equals("title,username,password,url,notes,groups,adtTypes,adtValues")
                            && !line.equals("title,username,password,url,notes,groups")
                            && !line.equals("title,username,password,url,notes")) {
                            throw new IOException("Invalid header");
                        }
                    } catch (Exception e) {
                        // The finally block below still runs on this early return, so the stream
                        // is closed.
                        return RESULT_ERROR_PASS;
                    }
                }

                String delimiter;
                // Counts fields both ways with the quote-aware splitter; semicolon wins only with
                // strictly more fields. For example, "title;username;password" gives 3 against 1
                // and selects ";", while a tie selects ",". A decrypted header always contains
                // commas, so encrypted files always use commas.
                int semi = getValuesFromString(line, ";").length;
                int comma = getValuesFromString(line, ",").length;
                if (semi > comma) {
                    delimiter = ";";
                } else {
                    delimiter = ",";
                }

                // Each header can claim at most one field and each field at most one column. The
                // tests run in a fixed priority: title, username, password, url, notes, groups,
                // adtTypes, adtValues. A header that matches nothing, or only fields already
                // taken, is ignored.
                String[] headers = getValuesFromString(line, delimiter);
                int titleIndex = -1;
                int usernameIndex = -1;
                int passwordIndex = -1;
                int urlIndex = -1;
                int notesIndex = -1;
                int groupsIndex = -1;
                int adtTypesIndex = -1;
                int adtValuesIndex = -1;
                // indexOf gives the first position of an equal header, so two columns with the
                // same name resolve to the first one.
                for (String header : headers) {
                    if (titleIndex == -1 && probablyTitle(header, getResources().getStringArray(R.array.title_versions))) {
                        titleIndex = indexOf(headers, header);
                    } else {
                        if (usernameIndex == -1 && probablyUsername(header, getResources().getStringArray(R.array.username_versions))) {
                            usernameIndex = indexOf(headers, header);
                        } else {
                            if (passwordIndex == -1 && probablyPassword(header, getResources().getStringArray(R.array.password_versions))) {
                                passwordIndex = indexOf(headers, header);
                            } else {
                                if (urlIndex == -1 && probablyURL(header, getResources().getStringArray(R.array.url_versions))) {
                                    urlIndex = indexOf(headers, header);
                                } else {
                                    if (notesIndex == -1 && probablyNotes(header, getResources().getStringArray(R.array.notes_versions))) {
                                        notesIndex = indexOf(headers, header);
                                    } else {
                                        if (groupsIndex == -1 && probablyGroups(header, getResources().getStringArray(R.array.groups_versions))) {
                                            groupsIndex = indexOf(headers, header);
                                        } else {
                                            if (adtTypesIndex == -1 && probablyAdtTypes(header, new String[] {"adtTypes"})) {
                                                adtTypesIndex = indexOf(headers, header);
                                            } else {
                                                if (adtValuesIndex == -1 && probablyAdtValues(header, new String[] {"adtValues"})) {
                                                    adtValuesIndex = indexOf(headers, header);
                                                } else {
                                                    continue;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // The first data record starts on the line after the header.
                line = buff.readLine();
                ArrayList<PasswordContainer> list = new ArrayList<>();
                // Blank lines are skipped. A line with an odd quote count is inside an open quoted
                // field, so the next line is appended with "\n" and the joined text is tested
                // again; the continue skips the readLine at the bottom. For example, Site,"a and
                // b",x join into Site,"a\nb",x with two quotes. If the file ends mid-record, that
                // partial record is dropped.
                while (line != null) {
                    if (line.trim().length() != 0) {
                        // an odd number of quotes means the record continues on the next line
                        int count = line.split("\"", -1).length - 1;
                        if (count % 2 != 0) {
                            String nextLine = buff.readLine();
                            if (nextLine == null) {
                                break;
                            }
                            line += "\n" + nextLine;
                            continue;
                        }
                        Password entry;
                        // A short row simply leaves the later fields unset; a cell in a column
                        // that maps to no field is ignored.
                        String[] records = getValuesFromString(line, delimiter);
                        entry = new Password(null, null);
                        // Groups default to an empty list, while types stay null until the
                        // adtTypes column is reached in this row.
                        ArrayList<Long> groups = new ArrayList<>(0);
                        ArrayList<Long> types = null;
                        ArrayList<AdditionalField> fields = new ArrayList<>();
                        // In the encrypted case each mapped cell is decrypted on its own with the
                        // same key. A failure here, unlike in the header, reaches the outer catch
                        // and is reported as an import error.
                        if (cryptoPassword != null && cryptoPassword.length() > 0) {
                            for (int i = 0; i < records.length; i++) {
                                if (titleIndex == i) {
                                    entry.setTitle(SimpleCrypto.decrypt(cryptoPassword, records[i]));
                                } else {
                                    if (usernameIndex == i) {
                                        entry.setUsername(SimpleCrypto.decrypt(cryptoPassword, records[i]));
                                    } else {
                                        if (passwordIndex == i) {
                                            entry.setPassword(SimpleCrypto.decrypt(cryptoPassword, records[i]));
                                        } else {
                                            if (urlIndex == i) {
                                                entry.setUrl(SimpleCrypto.decrypt(cryptoPassword, records[i]));
                                            } else {
                                                if (notesIndex == i) {
                                                    entry.setNotes(SimpleCrypto.decrypt(cryptoPassword, records[i]));
                                                } else {
                                                    if (groupsIndex == i) {
                                                        String recordsStr = SimpleCrypto.decrypt(cryptoPassword, records[i]);
                                                        // Group names share one cell, joined by '#'.
                                                        // importGroup returns an id for each name, and only
                                                        // positive ids are linked, so a cell "Work#Bank"
                                                        // links at most two groups.
                                                        String[] names = getValuesFromString(recordsStr, "#");
                                                        groups = new ArrayList<>(names.length);
                                                        for (String name : names) {
                                                            long res = groupRepository.importGroup(name);
                                                            if (res > 0) {
                                                                groups.add(res);
                                                            }
                                                        }
                                                    } else {
                                                        if (adtTypesIndex == i) {
                                                            String recordsStr = SimpleCrypto.decrypt(cryptoPassword, records[i]);
                                                            String[] names = getValuesFromString(recordsStr, "#");
                                                            // Type ids are kept in cell order so the adtValues
                                                            // cell can be paired with them by position. The
                                                            // pairing relies on the adtTypes column coming
                                                            // before adtValues in the row, as it does in the
                                                            // accepted headers.
                                                            types = new ArrayList<>(names.length);
                                                            for (String name : names) {
                                                                long res = additionalTypeRepository.importType(name);
                                                                if (res > 0) {
                                                                    types.add(res);
                                                                }
                                                            }
                                                        } else {
                                                            if (adtValuesIndex == i) {
                                                                String recordsStr = SimpleCrypto.decrypt(cryptoPassword, records[i]);
                                                                // Empty decrypted values are skipped in the
                                                                // encrypted branch, so an entry without additional
                                                                // fields adds none.
                                                                if (!TextUtils.isEmpty(recordsStr)) {
                                                                    String[] values = getValuesFromString(recordsStr, "#");
                                                                    int j = 0;
                                                                    // The j-th value is paired with the j-th type id.
                                                                    // For example, types "Phone#PIN" with values
                                                                    // "123#9999" give the fields (Phone, 123) and (PIN,
                                                                    // 9999).
                                                                    for (String value: values) {
                                                                        AdditionalField field = new AdditionalField(
                                                                                null, null, -1L, types.get(j++), value);
                                                                        fields.add(field);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // Same column mapping as the encrypted branch, but the raw cell text
                            // is used as is.
                            for (int i = 0; i < records.length; i++) {
                                if (titleIndex == i) {
                                    entry.setTitle(records[i]);
                                } else {
                                    if (usernameIndex == i) {
                                        entry.setUsername(records[i]);
                                    } else {
                                        if (passwordIndex == i) {
                                            entry.setPassword(records[i]);
                                        } else {
                                            if (urlIndex == i) {
                                                entry.setUrl(records[i]);
                                            } else {
                                                if (notesIndex == i) {
                                                    entry.setNotes(records[i]);
                                                } else {
                                                    if (groupsIndex == i) {
                                                        // Same '#' split and group lookup as in the
                                                        // encrypted branch; only positive ids are linked.
                                                        String[] names = getValuesFromString(records[i], "#");
                                                        groups = new ArrayList<>(names.length);
                                                        for (String name : names) {
                                                            long res = groupRepository.importGroup(name);
                                                            if (res > 0) {
                                                                groups.add(res);
                                                            }
                                                        }
                                                    } else {
                                                        if (adtTypesIndex == i) {
                                                            String[] names = getValuesFromString(records[i], "#");
                                                            types = new ArrayList<>(names.length);
                                                            for (String name : names) {
                                                                long res = additionalTypeRepository.importType(name);
                                                                if (res > 0) {
                                                                    types.add(res);
                                                                }
                                                            }
                                                        } else {
                                                            if (adtValuesIndex == i) {
                                                                // Here an empty cell still splits into one empty
                                                                // value, because getValuesFromString("", "#")
                                                                // returns [""].
                                                                String[] values = getValuesFromString(records[i], "#");
                                                                int j = 0;
                                                                for (String value: values) {
                                                                    AdditionalField field = new AdditionalField(
                                                                            null, null, -1L, types.get(j++), value);
                                                                    fields.add(field);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Only entries with a non-blank title are passed to encryptPasswordEntry,
                        // queued and counted; the rest of that row is dropped.
                        if (entry.getTitle().trim().length() != 0) {
                            passwordManager.encryptPasswordEntry(entry);
                            list.add(new PasswordContainer(entry, groups, fields));
                            importedCount++;
                        }
                    }
                    line = buff.readLine();
                }
                // One put for all parsed entries, together with their group ids and fields, after
                // the whole file has been read.
                passwordRootRepository.put(list);
            } catch (Exception e) {
                // Any exception while reading, decrypting, parsing or storing maps to the generic
                // import error.
                return RESULT_ERROR_IMRORT;
            } finally {
                // Runs on every path, including the early wrong-password return.
                closeQuietly(fis);
            }
            return importedCount;
        }

        /**
         * Runs on the UI thread, where dialogs and toasts may be touched.
         */
        @Override
        protected void onPostExecute(Integer numRecords) {
            showResult(numRecords);
        }

        /**
         * Dismisses the progress dialog first, then shows the outcome in a toast near the top of
         * the screen. Every non-negative count, zero included, goes to the default branch, which
         * also sets RESULT_OK on the hosting activity.
         */
        protected void showResult(Integer numRecords) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // The Integer is unboxed for the switch; the two error constants are the only negative
            // values the tasks return.
            switch (numRecords) {
                case RESULT_ERROR_IMRORT:
                    Toast toast = Toast.makeText(context, R.string.rp_importing_error, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
                    toast.show();
                    break;
                case RESULT_ERROR_PASS:
                    toast = Toast.makeText(context, R.string.rp_wrong_password, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
                    toast.show();
                    break;
                default:
                    toast = Toast.makeText(context, String.format(getString(R.string.rp_records_imported), numRecords), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
                    toast.show();
                    getActivity().setResult(Activity.RESULT_OK);
            }
        }
    }

    /**
     * importedCount is a field, not a local, because the recursive importKeePassGroup adds to it
     * from every group level.
     */
    private class XmlImportTask extends AsyncTask<Void, Void, Integer> {
        private ProgressDialog progressDialog;
        private String filePath;
        private Context context;
        private DBPassHelper dbHelper;
        PasswordRepository passwordRepository;
        GroupRepository groupRepository;
        private MasterPasswordManager passwordManager;

        /**
         * Reset in the constructor; each task instance runs once.
         */
        private int importedCount;

        public XmlImportTask(Context context, String filePath) {
            this.filePath = filePath;
            this.context = context;
            dbHelper = DBPassHelper.getInstance(context);
            passwordRepository = dbHelper.getPasswordRepository();
            groupRepository = dbHelper.getGroupRepository();
            passwordManager = MasterPasswordManager.getInstance(context);
            importedCount = 0;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.rp_exporting));
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return importXml(params);
        }

        /**
         * Supports two root elements: pwlist, a flat list of pwentry elements, and KeePassFile, a
         * tree of groups. Any other root imports nothing and reports 0 without an error.
         */
        protected Integer importXml(Void... params) {
            Element root;
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // With expansion off, entity references stay as separate nodes, and getElementText
            // skips them.
            dbf.setExpandEntityReferences(false);

            try {
                File importFile = new File(filePath);
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(importFile);

                root = doc.getDocumentElement();
                // Missing child elements become "" and the trailing argument is 0. Unlike CSV,
                // entries with a blank title are kept and counted, and the list is stored with one
                // put.
                if (root.getNodeName().equals("pwlist")) {
                    // flat list of pwentry elements
                    ArrayList<Password> list = new ArrayList<Password>();
                    // Only direct children of the root are checked; whitespace text nodes fail the
                    // name test and are passed over.
                    Node curNode = root.getFirstChild();
                    while (curNode != null) {
                        if (curNode.getNodeName().equals("pwentry")) {
                            Password entry = new Password(
                                    null,
                                    null,
                                    getChildTextOrDefault((Element) curNode, "title", "", ""),
                                    getChildTextOrDefault((Element) curNode, "username", "", ""),
                                    getChildTextOrDefault((Element) curNode, "password", "", ""),
                                    getChildTextOrDefault((Element) curNode, "url", "", ""),
                                    getChildTextOrDefault((Element) curNode, "notes", "", ""), 0);
                            passwordManager.encryptPasswordEntry(entry);
                            list.add(entry);
                            importedCount++;
                        }
                        curNode = curNode.getNextSibling();
                    }
                    // Stored only after every pwentry has been read, so a parse failure before
                    // this point stores nothing.
                    passwordRepository.put(list);
                } else if (root.getNodeName().equals("KeePassFile")) {
                    // KeePass XML: nested groups under Root
                    Element curElem = findChildElement(root, "Root");
                    // Only the first Group under Root is imported, together with everything nested
                    // inside it. When Root or Group is missing, curElem is null and
                    // importKeePassGroup stops in its own catch, so the task reports 0.
                    curElem = curElem != null ? findChildElement(curElem, "Group") : null;

                    importKeePassGroup(curElem);
                }
            } catch (Exception e) {
                return RESULT_ERROR_IMRORT;
            }
            // Holds the total counted across all KeePass group levels, or the pwlist count.
            return importedCount;
        }

        @Override
        protected void onPostExecute(Integer numRecords) {
            showResult(numRecords);
        }

        /**
         * Same reporting as CsvImportTask.showResult; on success the toast shows importedCount.
         */
        protected void showResult(Integer numRecords) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            switch (numRecords) {
                case RESULT_ERROR_IMRORT:
                    Toast toast = Toast.makeText(context, R.string.rp_importing_error, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
                    toast.show();
                    break;
                case RESULT_ERROR_PASS:
                    toast = Toast.makeText(context, R.string.rp_wrong_password, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
                    toast.show();
                    break;
                default:
                    toast = Toast.makeText(context, String.format(getString(R.string.rp_records_imported), numRecords), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
                    toast.show();
                    getActivity().setResult(Activity.RESULT_OK);
            }
        }

        /**
         * Walks one group's children in order, recursing into each nested Group right away. Each
         * level stores its own entries with one put after its loop, so nested groups are written
         * before their parent's entries. A failure inside a nested group ends only that call; one
         * in this loop stops the remaining siblings at this level.
         */
        private void importKeePassGroup(Element curElem) {
            try {
                Node curNode = curElem.getFirstChild();
                ArrayList<Password> list = new ArrayList<Password>();
                while (curNode != null) {
                    if (curNode.getNodeName().equals("Group")) {
                        importKeePassGroup((Element) curNode);
                    } else {
                        if (curNode.getNodeName().equals("Entry")) {
                            // Each String child of an Entry holds a Key/Value pair; keys are
                            // compared exactly, unknown keys are ignored, and a repeated key keeps
                            // its last value. Title starts as null so entries without a Title key
                            // can be told apart and skipped, while the other fields default to "".
                            String title = null;
                            String username = "";
                            String password = "";
                            String url = "";
                            String notes = "";

                            Node entryNode = curNode.getFirstChild();
                            while (entryNode != null) {
                                if (entryNode.getNodeName().equals("String")) {
                                    String key = getChildTextOrDefault((Element) entryNode, "Key", "", "");
                                    String value = getChildTextOrDefault((Element) entryNode, "Value", "", "");

                                    if (key.equals("Title")) {
                                        title = value;
                                    } else if (key.equals("UserName")) {
                                        username = value;
                                    } else if (key.equals("Password")) {
                                        password = value;
                                    } else if (key.equals("URL")) {
                                        url = value;
                                    } else if (key.equals("Notes")) {
                                        notes = value;
                                    }
                                }
                                entryNode = entryNode.getNextSibling();
                            }

                            // An entry with a Title key is kept even when the value is empty; only
                            // a missing Title key skips it.
                            if (title != null) {
                                Password entry = new Password(null, null, title, username, password, url, notes, 0);
                                passwordManager.encryptPasswordEntry(entry);
                                list.add(entry);
                                importedCount++;
                            }
                        }
                    }

                    curNode = curNode.getNextSibling();
                }
                passwordRepository.put(list);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads the HTML export as lines of text rather than as a document tree, and stores each entry
     * as soon as the next caption begins.
     */
    private class HtmlImportTask extends AsyncTask<Void, Void, Integer> {
        private ProgressDialog progressDialog;
        private String filePath;
        private Context context;
        private DBPassHelper dbHelper;
        PasswordRepository passwordRepository;
        GroupRepository groupRepository;
        private MasterPasswordManager passwordManager;

        public HtmlImportTask(Context context, String filePath) {
            this.filePath = filePath;
            this.context = context;
            dbHelper = DBPassHelper.getInstance(context);
            passwordRepository = dbHelper.getPasswordRepository();
            groupRepository = dbHelper.getGroupRepository();
            passwordManager = MasterPasswordManager.getInstance(context);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.rp_exporting));
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return importHtml(params);
        }

        /**
         * Strips <WBR> from each line and splits it at '<', so each piece is one tag name with its
         * attributes plus the text after it, up to the next '<'. A caption piece closes the
         * previous entry, storing it with its own put, and starts a new one. A subcaption piece
         * sets the notes, a field piece remembers a label, and a wordbreakfield piece assigns its
         * text by that label. Entries stored before an exception stay in the database even though
         * the result is then an import error.
         */
        protected Integer importHtml(Void... params) {
            int importedCount = 0;
            FileInputStream fis = null;
            try {
                File importFile = new File(filePath);

                fis = new FileInputStream(importFile);
                // The file is always decoded as UTF-16LE, whatever the platform charset is.
                InputStreamReader isr = new InputStreamReader(fis, "UTF-16LE");
                BufferedReader buff = new BufferedReader(isr);

                String line = buff.readLine();
                String title = null, username = "", password = "", notes = "";
                String field = null;
                while (line != null) {
                    // For example, "<TD class=field>Login<TD class=wordbreakfield>bob" yields the
                    // pieces "", "TD class=field>Login" and "TD class=wordbreakfield>bob".
                    String[] elements = line.replace("<WBR>", "").split("<", -1);
                    for (String element : elements) {
                        // The checks match on the class text inside each piece, so pieces such as
                        // closing tags never match any branch.
                        if (element.contains("TD class=caption")) {
                            // title is null only before the first caption, so the first caption
                            // has no previous entry to store.
                            if (title != null) {
                                Password entry = new Password(null, null, title, username, password, "", notes, 0);
                                passwordManager.encryptPasswordEntry(entry);
                                passwordRepository.put(entry);
                                importedCount++;
                            }
                            username = "";
                            password = "";
                            notes = "";
                            // The text after the first '>' of the piece; text that runs onto the
                            // next line is not added to it.
                            title = element.substring(element.indexOf(">") + 1);

                        } else {
                            if (element.contains("TD class=subcaption")) {
                                notes = element.substring(element.indexOf(">") + 1);
                            } else {
                                // The label is kept until the next value piece and decides whether
                                // that value is the username or the password.
                                if (element.contains("TD class=field")) {
                                    field = element.substring(element.indexOf(">") + 1);
                                } else {
                                    if (element.contains("TD class=wordbreakfield")) {
                                        String value = element.substring(element.indexOf(">") + 1);
                                        // Username is tested first, and each of username and
                                        // password takes only its first value. In the example
                                        // above, the label "Login" contains "log", so "bob"
                                        // becomes the username; a label such as "UserPass" fills
                                        // the username if it is still empty, otherwise the
                                        // password.
                                        if (probablyUsername(field, getResources().getStringArray(R.array.username_versions)) && username.length() == 0) {
                                            username = value;
                                        } else {
                                            if (probablyPassword(field, getResources().getStringArray(R.array.password_versions)) && password.length() == 0) {
                                                password = value;
                                            }
                                        }
                                        // Clearing the label means each label applies to exactly
                                        // one value.
                                        field = null;
                                    }
                                }
                            }
                        }
                    }
                    line = buff.readLine();
                }
                // The last entry has no following caption to trigger its save, so it is stored
                // here after the loop.
                if (title != null) {
                    Password entry = new Password(null, null, title, username, password, "", notes, 0);
                    passwordManager.encryptPasswordEntry(entry);
                    passwordRepository.put(entry);
                    importedCount++;
                }
            } catch (Exception e) {
                return RESULT_ERROR_IMRORT;
            } finally {
                // Closes the stream whether the import succeeded or failed.
                closeQuietly(fis);
            }
            return importedCount;
        }

        @Override
        protected void onPostExecute(Integer numRecords) {
            showResult(numRecords);
        }

        /**
         * Same reporting as the other tasks; here a positive count means that many entries were
         * each stored with their own put.
         */
        protected void showResult(Integer numRecords) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            switch (numRecords) {
                case RESULT_ERROR_IMRORT:
                    Toast toast = Toast.makeText(context, R.string.rp_importing_error, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
                    toast.show();
                    break;
                case RESULT_ERROR_PASS:
                    toast = Toast.makeText(context, R.string.rp_wrong_password, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
                    toast.show();
                    break;
                default:
                    toast = Toast.makeText(context, String.format(getString(R.string.rp_records_imported), numRecords), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
                    toast.show();
                    getActivity().setResult(Activity.RESULT_OK);
            }
        }
    }
}
