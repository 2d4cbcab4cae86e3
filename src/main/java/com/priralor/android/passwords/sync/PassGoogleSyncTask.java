/*
 * Runs one background password sync between the local password database and a single encrypted
 * backup file in a Google Drive folder, and reports an integer result code to a listener. The
 * static tryUpdateData starts at most one task at a time. A request made while a task is running
 * is kept in the static pending fields, and onPostExecute replays it. doInBackground first probes
 * reachability, then resets the stored sync time if the account changed. It calls syncWithDrive
 * and saves the new sync time and account in shared preferences. syncWithDrive either merges an
 * older CSV backup, imports a newer JSON backup, or uploads the local data. The static CSV helpers
 * split quoted fields and guess column roles from header names.
 */
package com.priralor.android.passwords.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.collection.LongSparseArray;

import com.priralor.android.contacts.database.repository.FieldTypeRepository;
import com.priralor.android.essentialpim.EPIMGlobalObject;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.crypto.SimpleCrypto;
import com.priralor.android.essentialpim.sync.GoogleApiHost;
import com.priralor.android.passwords.backup.ImportExportPasswords;
import com.priralor.android.passwords.database.DBPassHelper;
import com.priralor.android.passwords.database.repository.GroupRepository;
import com.priralor.android.passwords.database.repository.PasswordRootRepository;
import com.priralor.android.passwords.managers.MasterPasswordManager;
import com.priralor.android.passwords.models.AdditionalField;
import com.priralor.android.passwords.models.AdditionalFieldType;
import com.priralor.android.passwords.models.Group;
import com.priralor.android.passwords.models.Password;
import com.priralor.android.passwords.models.PasswordContainer;
import com.priralor.android.passwords.specifications.GroupByLastChange;
import com.priralor.android.passwords.specifications.PasswordByLastChange;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The Integer result is always one of the RESULT_ constants below, and onPostExecute hands it to
 * the shared listener.
 */
public class PassGoogleSyncTask extends AsyncTask<Void, Void, Integer> {
    private static final String TAG = "PassGoogleSyncTask";

    /**
     * These codes reach ProcessListener.onStop. RESULT_WRONG_PASSWORD is returned only for the
     * "Invalid header" IOException or an IllegalArgumentException with the message "Wrong
     * password"; every other failure is RESULT_ERROR.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR = 1;
    public static final int RESULT_WRONG_PASSWORD = 2;

    /**
     * Name of the folder that getRootFolder searches for directly under the Drive root, and
     * creates there if it is missing.
     */
    private static final String FOLDER_NAME = "EssentialPIM";
    private static final String PASSWORD_KEY = "password";

    /**
     * The most recently started task. It is shared across calls so tryUpdateData can check its
     * status before starting another.
     */
    private static PassGoogleSyncTask task = null;
    /**
     * Shared by all instances, and every constructor overwrites it. A running task therefore
     * reports onStop to whichever listener was set last, not to the one it was created with.
     */
    private static ProcessListener listener = null;

    /**
     * A single slot for a request that arrived while a task was RUNNING. Later requests overwrite
     * earlier ones, so only the newest is replayed by onPostExecute.
     */
    private static boolean hasPendingUpdate = false;
    private static Context pendingContext = null;
    private static ProcessListener pendingListener = null;
    private static GoogleAccountCredential pendingCredential = null;
    private static String pendingPassword = null;

    private Context context;
    private GoogleAccountCredential credential;
    private Drive drive;
    private String password;
    private SharedPreferences preferences;
    private DBPassHelper dbHelper;
    private PasswordRootRepository passwordRootRepository;
    private FieldTypeRepository<AdditionalFieldType> additionalTypeRepository;
    private GroupRepository groupRepository;
    private MasterPasswordManager masterPasswordManager;
    private ImportExportPasswords importExportPasswords;
    /**
     * Cache file used both as the download target and as the export source. doInBackground's
     * finally block deletes it after every run.
     */
    private java.io.File localBackupFile;

    /**
     * Every branch ends with listener equal to processListener. Passing null therefore clears it,
     * and onStart and onStop are then skipped.
     */
    public static void setListener(ProcessListener processListener) {
        if (listener != null) {
            if (listener != processListener) {
                listener = processListener;
            }
        } else {
            listener = processListener;
        }
    }

    /**
     * onStart is called from onPreExecute before the background work begins. onStop receives the
     * RESULT_ code from onPostExecute.
     */
    public interface ProcessListener {
        public void onStart();
        public void onStop(Integer result);
    }

    /**
     * Builds the Drive client around the given credential, with its root URL taken from
     * GoogleApiHost. It also fetches the repositories from the DBPassHelper singleton. Checked
     * exceptions from the master password manager or the import/export helper are rethrown
     * unchecked, so a failure here surfaces in the caller of tryUpdateData rather than as a result
     * code.
     */
    public PassGoogleSyncTask(Context context, ProcessListener processListener, GoogleAccountCredential credential, String password) {
        this.context = context;
        // Assigns the static field, not an instance one. Creating a task therefore also redirects
        // the callbacks of a task that is already running.
        listener = processListener;
        this.credential = credential;
        this.password = password;
        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        drive = new Drive.Builder(transport, jsonFactory, this.credential)
                .setRootUrl(GoogleApiHost.rootUrl(Drive.DEFAULT_ROOT_URL)).setApplicationName(context.getString(R.string.app_name)).build();
        preferences = this.context.getSharedPreferences("RealPass", Context.MODE_PRIVATE);

        dbHelper = DBPassHelper.getInstance(this.context);
        passwordRootRepository = dbHelper.getPasswordRootRepository();
        additionalTypeRepository = dbHelper.getAdditionalTypeRepository();
        groupRepository = dbHelper.getGroupRepository();
        try {
            masterPasswordManager = MasterPasswordManager.getInstance(context);
            importExportPasswords = new ImportExportPasswords(context);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Uses the same file name as the JSON backup on Drive, and lives in the app cache
        // directory.
        localBackupFile = new java.io.File(this.context.getCacheDir(), "EPIM_Passwords.json.encr");
    }

    /**
     * Does nothing when there is no connected network. It starts a new task when none exists or
     * the last one has FINISHED, and queues the request when one is RUNNING. For any other status
     * the request is dropped.
     */
    public static void tryUpdateData(Context context, ProcessListener processListener, GoogleAccountCredential credential, String password) {
        if (isNetworkConnected(context)) {
            if (task == null || task.getStatus() == Status.FINISHED) {
                task = new PassGoogleSyncTask(context, processListener, credential, password);
                // Uses the thread pool executor so this task does not wait behind other AsyncTasks
                // on the default serial executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
            } else if (task.getStatus() == Status.RUNNING) {
                pendingContext = context;
                pendingListener = processListener;
                pendingCredential = credential;
                pendingPassword = password;
                hasPendingUpdate = true;
            }
        }
    }

    /**
     * Returns null until the first task has been created, so callers must handle null as "never
     * started".
     */
    public static Status getAsyncStatus() {
        if (task != null) {
            return task.getStatus();
        }
        return null;
    }

    /**
     * Returns false when there is no active network, and also when the active one is not
     * connected.
     */
    private static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null) {
            listener.onStart();
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {
        if (isGoogleApiAvailable()) {
            try {
                // If the last sync used a different account, the stored sync time is removed. The
                // time then reads as 0, so syncWithDrive treats any existing remote file as newer
                // and imports it instead of overwriting it.
                String sharedAcc = preferences.getString("rp_pref_key_last_sync_account", null);
                if (sharedAcc != null && !sharedAcc.equals(credential.getSelectedAccountName())) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.remove("rp_pref_key_last_sync_date");
                    editor.apply();
                }

                // Defaults to 0 when this device has never synced, which selects the first-sync
                // paths in syncWithDrive and mergeRemoteFile.
                long lastSyncTime = preferences.getLong("rp_pref_key_last_sync_date", 0);
                long newLastSyncTime = syncWithDrive(lastSyncTime);

                SharedPreferences.Editor editor = preferences.edit();
                // The stored time is the later of the local clock and the uploaded file's modified
                // time plus one. If the clock is behind the last sync, it is bumped forward.
                // Example: lastSyncTime=1000 and now=900 give syncTime=1001; with
                // newLastSyncTime=1500 the value 1501 is stored. On the import path
                // newLastSyncTime is 0, so syncTime is stored.
                long syncTime = System.currentTimeMillis();
                if (syncTime < lastSyncTime) {
                    syncTime = lastSyncTime + 1;
                }
                // Keeping the stored time past the upload's modifiedTime means the next run does
                // not see the file as newer than the last sync, so it does not download the data
                // it just uploaded.
                if (syncTime >= newLastSyncTime) {
                    editor.putLong("rp_pref_key_last_sync_date", syncTime);
                } else {
                    editor.putLong("rp_pref_key_last_sync_date", newLastSyncTime + 1);
                }
                // Saved so the next run can detect an account switch.
                editor.putString("rp_pref_key_last_sync_account", credential.getSelectedAccountName());
                editor.apply();

                return RESULT_OK;

            } catch (GooglePlayServicesAvailabilityIOException e) {
                e.printStackTrace();
                return RESULT_ERROR;
            } catch (UserRecoverableAuthIOException e) {
                e.printStackTrace();
                return RESULT_ERROR;
            } catch (IOException e) {
                e.printStackTrace();
                // loadPasswordContainers throws this exact message when the decrypted CSV header
                // matches none of the accepted layouts, which is how a wrong sync password shows
                // up for CSV files.
                if (e.getMessage() != null && e.getMessage().equals("Invalid header")) {
                    return RESULT_WRONG_PASSWORD;
                } else {
                    return RESULT_ERROR;
                }
            } catch (IllegalArgumentException e) {
                // The message must match exactly. Any other message, including null, is reported
                // as a generic error.
                if (e.getMessage() != null && e.getMessage().equals("Wrong password")) {
                    return RESULT_WRONG_PASSWORD;
                } else {
                    return RESULT_ERROR;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return RESULT_ERROR;
            } finally {
                // Runs for every outcome, so the downloaded or exported backup does not stay in
                // the cache directory.
                if (localBackupFile.exists()) {
                    localBackupFile.delete();
                }
            }
        } else {
            return RESULT_ERROR;
        }
    }

    /**
     * Opens a plain TCP connection to the probe address with a 1500 ms timeout. Any IOException,
     * such as a timeout, a failed lookup or a refused connection, gives false. This is blocking
     * network I/O, so on Android it must not run on the main thread.
     */
    public static boolean isGoogleApiAvailable() {
        try {
            Socket socket = new Socket();
            socket.connect(GoogleApiHost.probeAddress(), 1500);
            socket.close();
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Cached per task instance. A new task resolves the folder again, but usually through the id
     * stored in preferences.
     */
    private File cachedRootFolder;
    /**
     * Resolves the folder in order: the in-memory cache, then the id saved in preferences, then a
     * search under the Drive root, and finally creating the folder. Whatever is found is cached,
     * and its id is saved.
     */
    private File getRootFolder() throws IOException {
        String log = "Get root folder start (" + System.currentTimeMillis() + ")";

        if (cachedRootFolder != null) {
            return cachedRootFolder;
        }

        String rootId = preferences.getString("nt_pref_key_root_folder_id", "");
        if (!TextUtils.isEmpty(rootId)) {
            try {
                // If this lookup fails, for example because the saved id no longer exists, the
                // IOException is swallowed and the cache stays null. Control then falls through to
                // the search below.
                cachedRootFolder = drive.files().get(rootId).execute();
            } catch (IOException e) {
                // nothing
            }
        }

        if (cachedRootFolder == null) {
            // "root" is the Drive alias for the user's root folder. Its real id is needed to build
            // the parents clause of the query.
            File root = drive.files().get("root").execute();
            // Results are ordered by modifiedTime ascending. When several matching folders exist,
            // the loop below takes the least recently modified one.
            FileList result = drive.files().list().setSpaces("drive")
                    .setOrderBy("modifiedTime")
                    .setQ("name = '" + FOLDER_NAME + "' "
                            + "and '" + root.getId() + "' in parents "
                            + "and mimeType = 'application/vnd.google-apps.folder' "
                            + "and trashed = false")
                    .execute();
            if (result.getFiles().size() > 0) {
            }
            for (File f : result.getFiles()) {
                cachedRootFolder = f;
                break;
            }
            // Create root folder if not exists
            if (cachedRootFolder == null) {
                cachedRootFolder = createRootFolder();
            }
            // commit writes synchronously, so the id is saved before the folder is returned.
            preferences.edit().putString("nt_pref_key_root_folder_id", cachedRootFolder.getId()).commit();
        }
        log = "Get root folder end (" + System.currentTimeMillis() + ")";
        return cachedRootFolder;
    }

    /**
     * No parent is set, so Drive places the folder in the root. Only the id field is requested, so
     * the returned File carries just the id.
     */
    private File createRootFolder() throws IOException {
        File folder = new File();
        folder.setName(FOLDER_NAME);
        folder.setMimeType("application/vnd.google-apps.folder");
        folder = drive.files().create(folder).setFields("id").execute();
        return folder;
    }

    /**
     * Looks only at direct children and returns the first element whose node name equals name. It
     * returns null when none matches.
     */
    private static Element findChildElement(Element parent, String name) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && name.equals(child.getNodeName())) {
                return (Element) child;
            }
        }
        return null;
    }

    /**
     * Returns missing when no child element of that name exists. Otherwise it casts the child's
     * content to String, so the child must hold only text; an element inside it would make the
     * cast fail.
     */
    private static String getChildText(Element parent, String name, String missing, String empty) {
        Element element = findChildElement(parent, name);
        if (element == null) {
            return missing;
        }
        String text = (String) getElementContent(element);
        return text != null ? text : empty;
    }

    // Returns the first child element, or else the trimmed text of the element
    private static Object getElementContent(Element element) {
        // Text and CDATA pieces are joined in document order, and other node types such as
        // comments are skipped. An element child wins even after text was collected: for
        // <a>x<b/></a> the node b is returned.
        NodeList childNodes = element.getChildNodes();
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node node = childNodes.item(i);
            short nodeType = node.getNodeType();
            if (nodeType == Node.ELEMENT_NODE) {
                return node;
            }
            if (nodeType == Node.TEXT_NODE || nodeType == Node.CDATA_SECTION_NODE) {
                buffer.append(node.getNodeValue());
            }
        }
        return buffer.toString().trim();
    }

    /**
     * Downloads the CSV backup into memory and checks the header. It then maps header names to
     * column roles and parses each row into a PasswordContainer. Groups and additional field types
     * named in a row are imported into the database as a side effect, and each kept entry is
     * encrypted by the master password manager.
     */
    private ArrayList<PasswordContainer> loadPasswordContainers(File file, String password) throws IOException {
        // Slots in the pos array below, each holding the CSV column index found for that role.
        final int indexTitle = 0;
        final int indexUsername = 1;
        final int indexPassword = 2;
        final int indexUrl = 3;
        final int indexNotes = 4;
        final int indexGroups = 5;
        final int indexAdtTypes = 6;
        final int indexAdtValues = 7;

        ByteArrayOutputStream writer = new ByteArrayOutputStream();
        drive.files().get(file.getId()).executeMediaAndDownloadTo(writer);
        // ByteArrayOutputStream.toString decodes the bytes with the platform default charset.
        String content = writer.toString();
        BufferedReader reader = new BufferedReader(new StringReader(content));

        // read csv header to detect separator and columns positions
        String header = reader.readLine();
        String tempHeader;

        // With a non-empty password the whole header line is one ciphertext, while data rows hold
        // one ciphertext per cell. Only the three exact layouts below are accepted after
        // decryption.
        if ((password != null) && (password.length() > 0)) {
            header = SimpleCrypto.decrypt(password, header);
            if (!header.equals("title,username,password,url,notes,groups,adtTypes,adtValues")
                    && !header.equals("title,username,password,url,notes,groups")
                    && !header.equals("title,username,password,url,notes")) {
                // doInBackground turns this exact message into RESULT_WRONG_PASSWORD.
                throw new IOException("Invalid header");
            }
        }

        // Semicolon is kept only if it yields more fields than comma. Example:
        // "title,username,password" gives 1 field with ";" and 3 with ",", so comma is used. A
        // header with neither separator ties at 1 and 1, so it also uses comma.
        String separator = ";";
        String[] headerValues = getValuesFromString(header, separator);
        if (headerValues.length <= getValuesFromString(header, ",").length) {
            separator = ",";
            headerValues = getValuesFromString(header, separator);
        }

        ArrayList<PasswordContainer> passwords = new ArrayList<PasswordContainer>();
        // A value of -1 means the role has no column, and cells of unmapped columns are ignored.
        int[] pos = new int[]{-1, -1, -1, -1, -1, -1, -1, -1};

        // Localized header names from resources are accepted as exact, case-sensitive alternatives
        // to the English names.
        Resources res = context.getResources();
        String[] titles = res.getStringArray(R.array.titles);
        String[] logins = res.getStringArray(R.array.logins);
        String[] passwords_login = res.getStringArray(R.array.passwords);
        String[] urls = res.getStringArray(R.array.urls);
        String[] notes = res.getStringArray(R.array.notes);
        String[] groups = res.getStringArray(R.array.groups);
        // These two roles accept only their literal names, because the lookup arrays hold the same
        // single word.
        String[] adtTypes = new String[] {"adtTypes"};
        String[] adtValues = new String[] {"adtValues"};

        // Each header value takes the first still-unfilled role whose test matches, tried in the
        // fixed order title, username, password, url, notes, groups, adtTypes, adtValues. The
        // first header value that matches nothing stops the scan, so columns after it stay
        // unmapped. Example: the eight-column layout maps pos to 0..7.
        for (String value : headerValues) {
            if ((pos[indexTitle] == -1) && (probablyTitle(value, titles))) {
                tempHeader = value;
                // indexOf returns the first equal header, so with duplicate header names the role
                // points at the earlier column.
                pos[indexTitle] = indexOf(headerValues, tempHeader);
            } else if ((pos[indexUsername] == -1) && (probablyUsername(value, logins))) {
                tempHeader = value;
                pos[indexUsername] = indexOf(headerValues, tempHeader);
            } else if ((pos[indexPassword] == -1) && (probablyPassword(value, passwords_login))) {
                tempHeader = value;
                pos[indexPassword] = indexOf(headerValues, tempHeader);
            } else if ((pos[indexUrl] == -1) && (probablyURL(value, urls))) {
                tempHeader = value;
                pos[indexUrl] = indexOf(headerValues, tempHeader);
            } else if ((pos[indexNotes] == -1) && (probablyNotes(value, notes))) {
                tempHeader = value;
                pos[indexNotes] = indexOf(headerValues, tempHeader);
            } else if ((pos[indexGroups] == -1) && (probablyGroups(value, groups))) {
                tempHeader = value;
                pos[indexGroups] = indexOf(headerValues, tempHeader);
            } else if ((pos[indexAdtTypes] == -1) && (probablyAdtTypes(value, adtTypes))) {
                tempHeader = value;
                pos[indexAdtTypes] = indexOf(headerValues, tempHeader);
            } else if ((pos[indexAdtValues] == -1) && (probablyAdtValues(value, adtValues))) {
                tempHeader = value;
                pos[indexAdtValues] = indexOf(headerValues, tempHeader);
            } else {
                break;
            }
        }

        String line = reader.readLine();
        while (line != null) {
            // Blank or whitespace-only lines are skipped before any parsing.
            if (line.trim().length() == 0) {
                line = reader.readLine();
                continue;
            }
            // An odd number of quote characters means a quoted field continues on the next
            // physical line. That line is appended with "\n" and the count is checked again.
            // Example: `x,"one` has 1 quote; after joining `two",y` it has 2, so the row is
            // parsed. At end of file an unbalanced line is parsed as it is.
            int countOfQuotes = line.split("\"", -1).length-1;
            if (countOfQuotes % 2 != 0) {
                String nextLine = reader.readLine();
                if (nextLine != null) {
                    line = line + "\n" + nextLine;
                    continue;
                }
            }

            String[] values = getValuesFromString(line, separator);

            String title = null;
            String username = null;
            String pass = null;
            String url = null;
            String notesString = null;
            String groupsString = null;
            String[] groupsIdsString = null;
            ArrayList<Long> groupsID = null;
            String adtTypesString = null;
            String[] adtTypesIdsString = null;
            ArrayList<Long> adtTypesIds = null;

            String adtValuesString = null;
            String[] adtValuesArray = null;
            // Always non-null, and empty when the row has no additional values. groupsID stays
            // null when there is no groups column.
            ArrayList<AdditionalField> adtValue = new ArrayList<AdditionalField>();

            long importedGroupId;

            // Each mapped cell is decrypted on its own with the sync password, and then handled
            // exactly like the plain branch below.
            if ((password != null) && (password.length() > 0)) {
                for (int i = 0; i < values.length; i++) {
                    if (pos[indexTitle] == i) {
                        title = SimpleCrypto.decrypt(password, values[i]);
                    } else if (pos[indexUsername] == i){
                        username = SimpleCrypto.decrypt(password, values[i]);
                    } else if (pos[indexPassword] == i){
                        pass = SimpleCrypto.decrypt(password, values[i]);
                    } else if (pos[indexUrl] == i){
                        url = SimpleCrypto.decrypt(password, values[i]);
                    } else if (pos[indexNotes] == i){
                        notesString = SimpleCrypto.decrypt(password, values[i]);
                    } else if (pos[indexGroups] == i){
                        groupsString = SimpleCrypto.decrypt(password, values[i]);
                        // The groups cell lists '#'-separated entries. Each is passed to
                        // importGroup, and only positive returned ids are kept.
                        groupsIdsString = getValuesFromString(groupsString, "#");
                        groupsID = new ArrayList<Long>(groupsIdsString.length);
                        for (String aGroupsIdsString : groupsIdsString) {
                            if ((importedGroupId = groupRepository.importGroup(aGroupsIdsString)) > 0) {
                                groupsID.add(importedGroupId);
                            }
                        }
                    } else if (pos[indexAdtTypes] == i){
                        adtTypesString = SimpleCrypto.decrypt(password, values[i]);
                        // Type ids are kept by position, and the values column pairs with them in
                        // that same order.
                        adtTypesIdsString = getValuesFromString(adtTypesString, "#");
                        adtTypesIds = new ArrayList<>(adtTypesIdsString.length);
                        for (String anAdtTypesIdsString : adtTypesIdsString) {
                            if ((importedGroupId = additionalTypeRepository.importType(anAdtTypesIdsString)) > 0) {
                                adtTypesIds.add(importedGroupId);
                            }
                        }
                    } else if (pos[indexAdtValues] == i){
                        adtValuesString = SimpleCrypto.decrypt(password, values[i]);
                        // The k-th '#'-separated value is paired with the k-th imported type id.
                        // This requires the adtTypes column to come earlier in the row and to have
                        // produced at least as many ids as there are values. Otherwise adtTypesIds
                        // is null or too short and an exception is thrown.
                        if (!TextUtils.isEmpty(adtValuesString)) {
                            adtValuesArray = getValuesFromString(adtValuesString, "#");
                            int k = 0;
                            for (String adtValuesItem : adtValuesArray) {
                                adtValue.add(new AdditionalField(null, null, -1, adtTypesIds.get(k), adtValuesItem));
                                ++k;
                            }
                        }
                    }
                }
            } else {
                // Same column handling as the encrypted branch, with the cells used as read.
                for (int i = 0; i < values.length; i++) {
                    if (pos[indexTitle] == i) {
                        title = values[i];
                    } else if (pos[indexUsername] == i){
                        username = values[i];
                    } else if (pos[indexPassword] == i){
                        pass = values[i];
                    } else if (pos[indexUrl] == i){
                        url = values[i];
                    } else if (pos[indexNotes] == i){
                        notesString = values[i];
                    } else if (pos[indexGroups] == i){
                        groupsString = values[i];
                        groupsIdsString = getValuesFromString(groupsString, "#");
                        groupsID = new ArrayList<Long>(groupsIdsString.length);
                        for (String groupsItem : groupsIdsString) {
                            if ((importedGroupId = groupRepository.importGroup(groupsItem)) > 0) {
                                groupsID.add(importedGroupId);
                            }
                        }
                    } else if (pos[indexAdtTypes] == i){
                        adtTypesString = values[i];
                        adtTypesIdsString = getValuesFromString(adtTypesString, "#");
                        adtTypesIds = new ArrayList<>(adtTypesIdsString.length);
                        for (String adtTypesIdsItem : adtTypesIdsString) {
                            if ((importedGroupId = additionalTypeRepository.importType(adtTypesIdsItem)) > 0) {
                                adtTypesIds.add(importedGroupId);
                            }
                        }
                    } else if (pos[indexAdtValues] == i){
                        adtValuesString = values[i];
                        if (!TextUtils.isEmpty(adtValuesString)) {
                            adtValuesArray = getValuesFromString(adtValuesString, "#");
                            int k = 0;
                            for (String adtValuesItem : adtValuesArray) {
                                adtValue.add(new AdditionalField(null, null, -1, adtTypesIds.get(k), adtValuesItem));
                                ++k;
                            }
                        }
                    }
                }
            }

            // The entry starts with null ids and a last-changed value of 0. Ids are assigned only
            // when a repository stores it.
            PasswordContainer passwordContainer = new PasswordContainer(
                    new Password(null, null, title, username, pass, url, notesString, 0), groupsID, adtValue);

            // Rows whose title trims to empty are dropped. Kept entries are encrypted by the
            // master password manager before they are compared with, or stored into, local data.
            if (!passwordContainer.password.getTitle().trim().isEmpty()) {
                masterPasswordManager.encryptPasswordEntry(passwordContainer.password);
                passwords.add(passwordContainer);
            }

            line = reader.readLine();
        }
        return passwords;
    }

    /**
     * Matches on title and username, where null equals only null. An entry with both fields null
     * never matches. Examples: ("Bank","bob") with ("Bank","bob") is true; ("Bank",null) with
     * ("Bank",null) is true; (null,null) with (null,null) is false. Other fields are not compared.
     */
    private boolean isSamePassword(Password p1, Password p2) {
        if ((p1.getTitle() == null) && (p2.getTitle() != null)) {
            return false;
        } else if ((p1.getTitle() != null) && (!p1.getTitle().equals(p2.getTitle()))) {
            return false;
        } else if ((p1.getUsername() == null) && (p2.getUsername() != null)) {
            return false;
        } else if ((p1.getUsername() != null) && (!p1.getUsername().equals(p2.getUsername()))) {
            return false;
        } else if ((p1.getTitle() == null) && p1.getUsername() == null) {
            return false;
        }
        return true;
    }

    /**
     * Looks for the JSON backup in the root folder. If it is absent, any CSV backup is merged into
     * the database and deleted from Drive, and a new JSON file is created. A JSON file modified
     * after lastSyncTime is downloaded and imported; an older one is overwritten with an export.
     * Returns the uploaded file's modified time, or 0 when nothing was uploaded.
     */
    private long syncWithDrive(long lastSyncTime) throws IOException {
        File rootFolder = getRootFolder();
        FileList drivePasswords = drive.files().list()
                .setFields("files(id,name,modifiedTime,mimeType)")
                .setSpaces("drive")
                .setQ("'" + rootFolder.getId() + "' in parents"
                        + " and mimeType != 'application/vnd.google-apps.folder'"
                        + " and name = 'EPIM_Passwords.json.encr' and trashed = false ")
                .execute();

        // Snapshots taken before any change. The export paths upload these lists, and
        // mergeRemoteFile appends entries it inserts to bankAccounts, so they are included in the
        // export.
        List<PasswordContainer> bankAccounts = passwordRootRepository.get();
        List<Group> groups = groupRepository.get();
        List<AdditionalFieldType> additionalFieldTypes = additionalTypeRepository.getUserType();

        boolean remoteFileFinded = false;

        if (drivePasswords.getFiles().size() == 0) {
            drivePasswords = drive.files().list()
                    .setFields("files(id,name,modifiedTime,mimeType)")
                    .setSpaces("drive")
                    .setQ("'" + rootFolder.getId() + "' in parents"
                            + " and mimeType = 'text/csv'"
                            + " and name = 'EPIM_Passwords.csv.encr' and trashed = false ")
                    .execute();
            if (drivePasswords.getFiles().size() > 0) {
                mergeRemoteFile(bankAccounts, drivePasswords, lastSyncTime);
                // Deleting the CSV file after the merge keeps later runs from merging it again,
                // and the run then continues in first mode to create the JSON file.
                drive.files().delete(drivePasswords.getFiles().get(0).getId()).execute();
                remoteFileFinded = true;
            }
        }

        long newSyncTime = 0L;

        if ( 0 != drivePasswords.getFiles().size() && !remoteFileFinded) {
            File driveFile = drivePasswords.getFiles().get(0);
            // Drive's modified time in milliseconds is compared with the stored sync time. With
            // lastSyncTime 0, any existing file counts as newer, so a fresh device or account
            // imports before it ever uploads.
            if (driveFile.getModifiedTime().getValue() > lastSyncTime) {
                FileOutputStream stream = null;
                // The stream is closed in the finally block even when the download throws.
                stream = new FileOutputStream(localBackupFile);
                try {
                    drive.files().get(driveFile.getId()).executeMediaAndDownloadTo(stream);
                } finally {
                    stream.close();
                }

                // Decrypts and parses the downloaded backup with the sync password, and the result
                // feeds every step below.
                ImportExportPasswords.PasswordData passwordData = importExportPasswords.getFromJson(localBackupFile, password);

                // Delete non-existing in - cloud passwords from the device
                List<Password> localPasswordsChanged = passwordRootRepository.getPasswordRepository().get(
                        new PasswordByLastChange(lastSyncTime));
                // Only local passwords selected by PasswordByLastChange(lastSyncTime) are checked.
                // Each one is matched against the remote list by global id, which takes a full
                // scan for every local entry.
                for (Password localPassword : localPasswordsChanged) {
                    boolean matchFound = false;
                    for (PasswordContainer passwordContainer : passwordData.passwords) {
                        if (localPassword.getGlobalId() == passwordContainer.password.getGlobalId()) {
                            matchFound = true;
                            break;
                        }
                    }
                    if (!matchFound) {
                        passwordRootRepository.delete(localPassword.getId());
                    }
                }

                // Delete non-existing in - cloud groups from the device
                List<Group> localGroupsChanged = groupRepository.get(
                        new GroupByLastChange(lastSyncTime));
                // Groups are handled the same way as passwords above, with the remote groups typed
                // as EPIM global objects.
                for (Group localGroup : localGroupsChanged) {
                    boolean matchFound = false;
                    for (EPIMGlobalObject group : passwordData.groups) {
                        if (localGroup.getGlobalId() == group.getGlobalId()) {
                            matchFound = true;
                            break;
                        }
                    }
                    if (!matchFound) {
                        groupRepository.delete(localGroup.getId());
                    }
                }

                // Delete groups & passwords deleted on the device
                List<Long> deletedPasswords = passwordRootRepository.getPasswordRepository().getDeletedGlobalId();
                List<Long> deletedGroups = groupRepository.getDeletedGlobalId();

                // Removes from the downloaded list any password the device recorded as deleted, so
                // it is not recreated below. Only the first match for each global id is removed.
                for (Long globalPasswordId : deletedPasswords) {
                    for (int i = passwordData.passwords.size() -1; i >= 0; i--) {
                        if (passwordData.passwords.get(i).password.getGlobalId() == globalPasswordId) {
                            passwordData.passwords.remove(i);
                            break;
                        }
                    }
                }

                // Same filtering for groups recorded as deleted on the device.
                for (Long globalGroupId : deletedGroups) {
                    for (int i = passwordData.groups.size() -1; i >= 0; i--) {
                        if (passwordData.groups.get(i).getGlobalId() == globalGroupId) {
                            passwordData.groups.remove(i);
                            break;
                        }
                    }
                }

                // The deletion records are cleared right after the remote data has been filtered,
                // before the import below runs.
                passwordRootRepository.getPasswordRepository().clearDeletedPassword();
                groupRepository.clearDeletedGroup();

                // Update the incoming data
                LongSparseArray<Long> adtTypeIds = new LongSparseArray<>();
                importExportPasswords.importAdditionalType(passwordData.additionalTypes, adtTypeIds);
                LongSparseArray<Long> groupIds = new LongSparseArray<>();

                if (passwordData.groups != null) {
                    for (Group group : passwordData.groups) {
                        // Holds the id the group had in the file, because resolveGlobalId may
                        // replace it. If resolution throws, the id is cleared and the group is
                        // inserted as new.
                        Long oldGroupId = group.getId();
                        try {
                            group.resolveGlobalId(dbHelper);
                        }
                        catch (Exception e) {
                            group.setId(null);
                        }
                        if (group.getId() != null) {
                            // The remote copy wins only when its lastChanged is strictly newer. On
                            // equal times the local copy is kept.
                            if (groupRepository.get(group.getId()).getLastChanged() < group.getLastChanged()) {
                                groupRepository.update(group);
                            }
                        }
                        else {
                            groupRepository.put(group);
                        }
                        // Records the file id to local id mapping, used below for parent links and
                        // for each password's groups.
                        groupIds.put(oldGroupId, group.getId());
                    }
                    // Parent ids are remapped in a second pass because a parent can come after its
                    // child in the list, so all local ids must exist first. An unmapped parent
                    // becomes 0. Every group with a parent is updated again here.
                    for (Group group : passwordData.groups) {
                        if (group.getParentID() > 0) {
                            group.setParentID(groupIds.get(group.getParentID(), 0L));
                            groupRepository.update(group);
                        }
                    }
                }

                if (passwordData.passwords != null && passwordData.passwords.size() > 0) {
                    // The unlock call depends on the file version: version 2 uses decryptPassword,
                    // later versions use decryptPasswordSC, and older versions skip it. A
                    // GeneralSecurityException becomes a RuntimeException, which doInBackground
                    // reports as RESULT_ERROR.
                    if (passwordData.version == 2) {
                        try {
                            masterPasswordManager.decryptPassword(passwordData.hash);
                        } catch (GeneralSecurityException e) {
                            throw new RuntimeException(e.getMessage());
                        }
                    } else if (passwordData.version > 2) {
                        try {
                            masterPasswordManager.decryptPasswordSC(passwordData.hash);
                        } catch (GeneralSecurityException e) {
                            throw new RuntimeException(e.getMessage());
                        }
                    }

                    for (PasswordContainer passwordContainer : passwordData.passwords) {
                        if (passwordContainer.getAdditionalFields() != null) {
                            for (AdditionalField adtValue : passwordContainer.getAdditionalFields()) {
                                // A type id missing from adtTypeIds yields null, which is passed
                                // to setType as it is.
                                adtValue.setType(adtTypeIds.get(adtValue.getTypeId()));
                            }
                        }
                        if (passwordContainer.getGroupsID() != null) {
                            ArrayList<Long> newIds = new ArrayList<>(passwordContainer.getGroupsID().size());
                            for (Long id : passwordContainer.getGroupsID()) {
                                // Group ids that were not imported above are dropped from the
                                // password's group list rather than kept with their file values.
                                if (groupIds.get(id) != null) {
                                    newIds.add(groupIds.get(id));
                                }
                            }
                            passwordContainer.setGroupsID(newIds);
                        }

                        try {
                            passwordContainer.password.resolveGlobalId(dbHelper);
                        } catch (Exception e) {
                            passwordContainer.password.setId(null);
                        }

                        // Encrypted with the master password manager before the timestamp
                        // comparison and the store, matching how entries from CSV are handled.
                        masterPasswordManager.encryptPasswordEntry(passwordContainer.password);

                        if (passwordContainer.password.getId() != null) {
                            // Same last-writer-wins rule as for groups: the local row is replaced
                            // only when the remote lastChanged is strictly newer.
                            if (passwordRootRepository.getPasswordRepository().get(passwordContainer.password.getId()).getLastChanged() <
                                    passwordContainer.password.getLastChanged()) {
                                passwordRootRepository.update(passwordContainer);
                            }
                        } else {
                            passwordRootRepository.put(passwordContainer);
                        }
                    }
                }

            } else { // Sync in second mode
                // Backup to json
                importExportPasswords.exportToJson(localBackupFile, password, bankAccounts, groups, additionalFieldTypes, false);

                // Empty metadata leaves the Drive file's name, type and parent as they are, and
                // only the content is replaced.
                File fileMetadata = new File();
                com.google.api.client.http.FileContent mediaContent = new com.google.api.client.http.FileContent(null, localBackupFile);
                File file = drive.files().update(driveFile.getId(), fileMetadata, mediaContent)
                        .setFields("id,modifiedTime").execute();
                // Available because modifiedTime was requested in the fields. doInBackground uses
                // it to place the stored sync time after this upload.
                newSyncTime = file.getModifiedTime().getValue();
                String log = "New drive file modified time in ms: " + String.valueOf(newSyncTime);
            }
        } else { // Sync in first mode
            // Backup to json
            importExportPasswords.exportToJson(localBackupFile, password, bankAccounts, groups, additionalFieldTypes, false);

            // Creates the file in the root folder with the name that the lookup at the start of
            // syncWithDrive searches for.
            File fileMetadata = new File();
            fileMetadata.setName("EPIM_Passwords.json.encr");
            fileMetadata.setMimeType("application/json");
            fileMetadata.setParents(Collections.singletonList(rootFolder.getId()));
            com.google.api.client.http.FileContent mediaContent = new com.google.api.client.http.FileContent(null, localBackupFile);

            File file = drive.files().create(fileMetadata, mediaContent)
                    .setFields("id,modifiedTime").execute();
            newSyncTime = file.getModifiedTime().getValue();
        }

        return newSyncTime;
    }

    @Override
    protected void onPostExecute(Integer rv) {
        super.onPostExecute(rv);
        if (listener != null) {
            listener.onStop(rv);
        }
        if (hasPendingUpdate) {
            task = null;
            tryUpdateData(pendingContext, pendingListener, pendingCredential, pendingPassword);
            pendingContext = null;
            pendingListener = null;
            pendingCredential = null;
            hasPendingUpdate = false;
            pendingPassword = null;
        }
    }

    /**
     * Acts only when the CSV file changed after the last sync. Each remote entry is matched to a
     * local one with isSamePassword. Matches are overwritten with the remote password, notes, URL,
     * groups and additional fields, but only when lastSyncTime is above 0; on a first sync the
     * local copy is left as it is.
     */
    private void mergeRemoteFile(List<PasswordContainer> bankAccounts,
                                 FileList drivePasswords, long lastSyncTime) throws IOException {

        File driveFile = drivePasswords.getFiles().get(0);

        Boolean isFoundLocal = false;

        if (driveFile.getModifiedTime().getValue() > lastSyncTime) {
            ArrayList<PasswordContainer> remotePasswordContainers = loadPasswordContainers(driveFile, password);

            for (PasswordContainer remotePasswordContainer : remotePasswordContainers) {

                isFoundLocal = false;

                for (PasswordContainer localPasswordContainer : bankAccounts) {
                    if (isSamePassword(remotePasswordContainer.password, localPasswordContainer.password)) {
                        isFoundLocal = true;
                        if (lastSyncTime > 0) { // sync in non first mode
                            String log = "Update local password: " + localPasswordContainer.password.getTitle();
                            localPasswordContainer.password.setPassword(remotePasswordContainer.password.getPassword());
                            localPasswordContainer.password.setNotes(remotePasswordContainer.password.getNotes());
                            localPasswordContainer.password.setUrl(remotePasswordContainer.password.getUrl());
                            localPasswordContainer.setGroupsID(remotePasswordContainer.groupsID);
                            localPasswordContainer.setAdditionalFields(remotePasswordContainer.getAdditionalFields());

                            passwordRootRepository.put(localPasswordContainer);
                        }
                        break;
                    }
                }
                // sync in first mode
                if (!isFoundLocal) {
                    String log = "Add local password: " + remotePasswordContainer.password.getTitle();
                    // Unmatched remote entries are stored and also appended to bankAccounts. A
                    // later duplicate in the same file then matches this entry, and the JSON
                    // export that follows includes it.
                    passwordRootRepository.put(remotePasswordContainer);
                    bankAccounts.add(remotePasswordContainer);
                }
            }
        }
    }

    /**
     * Splits with limit -1 so trailing empty fields are kept. Scanning from the right, a piece
     * with an odd quote count is joined back to its left neighbour, which rebuilds quoted fields
     * that contained the separator. Example: a,"b,c",d splits into a | "b | c" | d; c" is joined
     * to give "b,c", and unquoting yields a | b,c | d. The separator is read as a regular
     * expression.
     */
    public static String[] getValuesFromString (String s, String separator) {
        List<String> values = new ArrayList<String>(Arrays.asList(s.split(separator, -1)));
        String temp;
        for (int i = values.size()-1; i > 0; i--) {
            temp = values.get(i);
            int countOfQuotes = temp.split("\"", -1).length-1;
            if (countOfQuotes % 2 != 0) {
                values.set(i-1, values.get(i-1) + separator + temp);
                values.remove(i);
            }
        }

        for (int i = values.size()-1; i >= 0; i--) {
            values.set(i, unquote(values.get(i)));
        }

        return values.toArray(new String[values.size()]);
    }

    /**
     * Removes one pair of surrounding quotes and then turns every doubled quote into a single one.
     * Example: "say ""hi""" becomes say "hi". Null and empty input are returned unchanged.
     */
    private static String unquote(String s) {
        if ((s == null) || (s.length() == 0)) {
            return s;
        }
        if ((s.charAt(0) == '\"') && (s.charAt(s.length() - 1) == '\"')) {
            s = s.substring(1, s.length() - 1);
        }
        s = s.replace("\"\"", "\"");
        return s;
    }

    /**
     * Compares exactly, including case. Returns the first matching index, or -1 when no element
     * equals value.
     */
    public static int indexOf(String[] values, String value) {
        int i = 0;
        while ((i < values.length) && (!values[i].equals(value))) {
            i++;
        }
        return i >= values.length ? -1 : i;
    }

    /**
     * Accepts "title" in any case, or an exact case-sensitive match with one of the localized
     * titles.
     */
    public static boolean probablyTitle(String value, String[] titles) {
        boolean result = false;

        result = ((value.compareToIgnoreCase("title") == 0));
        for (String title : titles) {
            if (!result) {
                result = (value.compareTo(title) == 0);
            }
        }
        return result;
    }

    public static boolean probablyUsername(String value, String[] logins) {
        boolean result = false;

        // Substring tests make this the broadest match. "Email", "Login" and "User ID" all
        // qualify, and so does any header containing "name". Because the mapping loop tests title
        // first and username second, such headers become the username column while that slot is
        // free.
        result = ((value.compareToIgnoreCase("username") == 0)
                || (value.compareToIgnoreCase("n") == 0)
                || (value.compareToIgnoreCase("e") == 0)
                || (value.compareToIgnoreCase("l") == 0)
                || (value.compareToIgnoreCase("u") == 0)
                || (value.toLowerCase().contains("user")) //user
                || (value.toLowerCase().contains("name"))
                || (value.toLowerCase().contains("log")) // login, logon,
                || (value.toLowerCase().contains("mail")) // e-mail
                || (value.toLowerCase().contains("uid"))); //uid
        for (String login : logins) {
            if (result) {
                break;
            } else if ((result) || (value.compareTo(login) == 0)) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    public static boolean probablyPassword(String value, String[] password_logins) {
        boolean result = false;

        // Substring tests accept headers such as "Passphrase" or "pwd". The mapping loop tests
        // this after username, so a header matching both takes the username slot if that is still
        // free.
        result = ((value.compareToIgnoreCase("password") == 0)
                || (value.compareToIgnoreCase("p") == 0)
                || (value.toLowerCase().contains("pass")) // pass, password, keypass
                || (value.toLowerCase().contains("pwd")) // pwd
                || (value.toLowerCase().contains("psw"))); // psw
        for (String password_login : password_logins) {
            if (result) {
                break;
            } else if ((result) || (value.compareTo(password_login) == 0)) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Accepts "url" in any case, or an exact case-sensitive localized name.
     */
    public static boolean probablyURL(String value, String[] urls) {
        boolean result = false;
        result = ((value.compareToIgnoreCase("url") == 0)); // url
        for (String url : urls) {
            if (result) {
                break;
            } else if ((result) || (value.compareTo(url) == 0)) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Accepts "notes" in any case, or an exact case-sensitive localized name.
     */
    public static boolean probablyNotes(String value, String[] notes) {
        boolean result = false;
        result  = (value.compareToIgnoreCase("notes") == 0); //"notes"
        for (String note : notes) {
            if (result) {
                break;
            } else if ((result) || (value.compareTo(note) == 0)) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Accepts "groups" in any case, or an exact case-sensitive localized name.
     */
    public static boolean probablyGroups(String value, String[] groups) {
        boolean result = false;

        result = value.compareToIgnoreCase("groups") == 0; // "groups"
        for (String group : groups) {
            if (result) {
                break;
            } else if ((result) || (value.compareTo(group) == 0)) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * The localized array holds only the same literal, so in practice this is a case-insensitive
     * check for "adtTypes".
     */
    public static boolean probablyAdtTypes(String value, String[] adtTypes) {
        boolean result = false;

        result = value.compareToIgnoreCase("adtTypes") == 0; // "adtTypes"
        for (String adtType : adtTypes) {
            if (result) {
                break;
            } else if ((result) || (value.compareTo(adtType) == 0)) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * The localized array holds only the same literal, so in practice this is a case-insensitive
     * check for "adtValues".
     */
    public static boolean probablyAdtValues(String value, String[] adtValues) {
        boolean result = false;

        result = value.compareToIgnoreCase("adtValues") == 0; // "adtValues"
        for (String adtValue : adtValues) {
            if (result) {
                break;
            } else if ((result) || (value.compareTo(adtValue) == 0)) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    public static String prepareText(String value) {
        // Builds a CSV field that unquote reverses: it wraps the value in quotes and doubles any
        // inner quotes. Example: a"b becomes "a""b". Null and empty both become an empty, unquoted
        // field.
        value = value == null || value.equals("")?"":"\"" + value.replace("\"", "\"\"") + "\"";
        return value;
    }
}
