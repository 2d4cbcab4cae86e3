/*
 * Two-way sync between the local notes database (trees, notes, sheets, sheet images and note
 * attachments) and a folder hierarchy in Google Drive under one root folder. Trees map to folders
 * directly under the root, notes to nested folders, sheets to Google Docs and attachments to any
 * other files, with local ids kept in each file's appProperties. tryUpdateData runs at most one
 * task at a time and queues one rerun while a task runs. doInBackground calls syncNotes, which
 * does a full initial load or an incremental load of Drive changes, then pushes local rows whose
 * lastChanged falls in (lastSyncTime, currentSyncTime]. Sheet bodies pass through
 * formatSheetContent on download and through convertToHtml on upload, and sheet images are
 * uploaded to Firebase Storage for the duration of each Drive write.
 */
package com.priralor.android.notes.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteConstraintException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.essentialpim.SQLiteRepository;
import com.priralor.android.essentialpim.SpecificationUtil;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.database.repository.AttachmentRepository;
import com.priralor.android.essentialpim.managers.FileManager;
import com.priralor.android.essentialpim.models.Attachment;
import com.priralor.android.essentialpim.models.AttachmentRef;
import com.priralor.android.essentialpim.specifications.AttachmentRefByObjectGlobalId;
import com.priralor.android.essentialpim.sync.GoogleApiHost;
import com.priralor.android.notes.database.DBNotesHelper;
import com.priralor.android.notes.database.repository.NoteRepository;
import com.priralor.android.notes.database.repository.SheetRepository;
import com.priralor.android.notes.database.repository.TrashRepository;
import com.priralor.android.notes.database.repository.TreeRepository;
import com.priralor.android.notes.models.Media;
import com.priralor.android.notes.models.Note;
import com.priralor.android.notes.models.Sheet;
import com.priralor.android.notes.models.Trash;
import com.priralor.android.notes.models.Tree;
import com.priralor.android.notes.specifications.AttachmentByGoogleId;
import com.priralor.android.notes.specifications.MediaBySheetId;
import com.priralor.android.notes.specifications.NoteByGoogleId;
import com.priralor.android.notes.specifications.NoteByTreeId;
import com.priralor.android.notes.specifications.SheetByGoogleId;
import com.priralor.android.notes.specifications.SheetByLastChanged;
import com.priralor.android.notes.specifications.SheetByNoteId;
import com.priralor.android.notes.specifications.TrashByGoogleId;
import com.priralor.android.notes.specifications.TrashByTime;
import com.priralor.android.notes.specifications.TreeByGoogleId;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.Change;
import com.google.api.services.drive.model.ChangeList;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.StartPageToken;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.onegravity.rteditor.converter.ConverterHtmlToText;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Instance fields hold one run's state, while the static fields below are shared by every task so
 * that tryUpdateData, onPostExecute and the listener calls can coordinate across instances.
 */
public class NotesGoogleSyncTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "NotesGoogleSyncTask";
    /**
     * Preferences flag set to true whenever doInBackground does not finish; the next run reads it
     * into lastSyncFailed, which makes syncNotes push local changes once more before pulling Drive
     * changes.
     */
    public static final String LAST_SYNC_ERROR = "nt_last_sync_error";
    private static final String SYNC_TOKEN_KEY = "notesSyncToken";
    /**
     * appProperties key holding a local row's global id as a decimal string; Drive files without a
     * matching stored Drive id are matched to local trees, notes, sheets and attachments by
     * comparing this value.
     */
    private static final String GLOBAL_ID_KEY = "epimGlobalId";
    /**
     * appProperties keys for tree order, the note expanded flag (written as 1 or 0), note position
     * and sheet order; on download a missing or non-numeric value keeps the local value or a
     * default.
     */
    private static final String TREE_INDEX_KEY = "notesTreeIndex";
    private static final String NOTE_EXPANDED_KEY = "notesNoteExpanded";
    private static final String NOTE_POSITION_KEY = "notesNotePosition";
    private static final String SHEET_INDEX_KEY = "notesSheetIndex";
    /**
     * Labels returned by getFileType; loadChanges picks its add, update or delete branch by
     * comparing against them, and NONE_TYPE means the change is skipped.
     */
    private static final String TREE_TYPE = "notesTreeType";
    private static final String NOTE_TYPE = "notesNoteType";
    private static final String LIST_TYPE = "notesListType";
    private static final String NONE_TYPE = "notesNoneType";
    private static final String ATTACHMENT_TYPE = "notesAttachmentType";
    /**
     * Compared with bytesToHex of the full bytes of each downloaded sheet image in addSheet and
     * updateSheet; an equal value marks the image as a checklist box, which becomes an UNCHECKED
     * or CHECKED anchor instead of a stored Media row.
     */
    private static final String UNCHECKED_IMAGE_MD5 = "9085A0A9E119E22EAB8736F0CB65D1E9";
    private static final String CHECKED_IMAGE_MD5 = "95E49DF96591821F2B4A5DA482FFB9C7";

    private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
    private static final String DOCUMENT_MIME_TYPE = "application/vnd.google-apps.document";
    /**
     * The root folder is looked up by this name in the Drive root; a folder with the backup name
     * is left out by listChildFolders and given NONE_TYPE by getFileType.
     */
    private static final String ROOT_FOLDER_TITLE = "EssentialPIM";
    private static final String BACKUP_FOLDER_TITLE = "EssentialPIM Backup";

    /**
     * Changes page token saved after each sync; when it is absent syncNotes does a full
     * loadInitialState instead of loadChanges.
     */
    private static final String NT_PREF_KEY_START_PAGE_TOKEN = "nt_pref_key_start_page_token";
    /**
     * Set once updateNoteStructure has run, so that migration of note folders happens only on the
     * first sync that sees this flag missing.
     */
    private static final String NT_PREF_KEY_UPDATE_GOOGLE_STRUCTURE = "nt_pref_key_update_google_structure";
    /**
     * Drive id of the root folder, tried first by getRootFolder before it searches by name.
     */
    private static final String NT_PREF_KEY_ROOT_FOLDER_ID = "nt_pref_key_root_folder_id";
    /**
     * Account name and time in milliseconds of the last successful sync; a missing time or a
     * different account makes doInBackground drop all stored Drive ids and start over.
     */
    private static final String NT_PREF_KEY_LAST_SYNC_ACCOUNT = "nt_pref_key_last_sync_account";
    private static final String NT_PREF_KEY_LAST_SYNC_DATE = "nt_pref_key_last_sync_date";

    private Context context;
    private DBNotesHelper notesDb;
    private NoteRepository noteRepository;
    private SheetRepository sheetRepository;
    private TreeRepository treeRepository;
    private TrashRepository trashRepository;
    private SQLiteRepository<Media> mediaRepository;
    private AttachmentRepository<Attachment> attachmentRepository;
    private SQLiteBaseObjectRepository<AttachmentRef> attachmentRefRepository;
    private SharedPreferences prefs;

    private Drive drive;
    private GoogleAccountCredential credential;
    /**
     * Cached by getRootFolder for the life of this task, so the lookup costs Drive requests at
     * most once per run.
     */
    private File rootFolder;
    private Handler handler;
    private boolean lastSyncFailed;
    /**
     * Lower and upper bounds of the send window: only rows with lastChanged greater than
     * lastSyncTime and not greater than currentSyncTime are pushed to Drive.
     */
    private long lastSyncTime;
    private long currentSyncTime;

    /**
     * Written by tryUpdateData on the caller's thread and read on the worker thread in
     * doInBackground, hence volatile; when true, onPostExecute starts another run with the pending
     * arguments.
     */
    private static volatile boolean restartPending = false;
    private static GoogleAccountCredential pendingCredential;
    private static Context pendingContext;
    private static ProcessListener pendingListener;
    /**
     * A single listener shared by all tasks; the constructor and setListener overwrite it, so the
     * last one set receives every callback.
     */
    private static ProcessListener listener;
    /**
     * The task last started by tryUpdateData; it is consulted to decide whether to start a new run
     * or queue a restart.
     */
    private static NotesGoogleSyncTask runningTask;

    /**
     * onStart is called from onPreExecute and onStop from onPostExecute, both on the main thread;
     * onError only receives UserRecoverableAuthIOException, posted to the main looper from
     * doInBackground.
     */
    public interface ProcessListener {
        void onStart();
        void onStop(Boolean state);
        void onError(Exception e);
    }

    /**
     * Builds the Drive client from the given credential, opens the private preferences file that
     * holds all sync state, and takes the note, sheet, tree, trash and media repositories from the
     * notes database and the attachment repositories from the shared database.
     */
    public NotesGoogleSyncTask(Context context, ProcessListener listener, GoogleAccountCredential credential) {
        super();

        this.context = context;
        NotesGoogleSyncTask.listener = listener;
        this.credential = credential;

        // Initialize Drive API client
        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        // The root URL comes from GoogleApiHost.rootUrl applied to the Drive default, so every
        // request of this task goes to that host.
        drive = new Drive.Builder(transport, jsonFactory, this.credential)
                .setRootUrl(GoogleApiHost.rootUrl(Drive.DEFAULT_ROOT_URL)).setApplicationName(context.getString(R.string.app_name))
                .build();

        prefs = this.context.getSharedPreferences("note_preference", Context.MODE_PRIVATE);
        String[] indicatorsId = context.getResources().getStringArray(R.array.note_list_checklist_indicators_id);
        String checklistIndicatorId = prefs.getString(context.getString(R.string.nt_pref_key_checklist_indicator), indicatorsId[1]);

        notesDb = DBNotesHelper.getInstance(this.context);
        noteRepository = notesDb.getNoteRepository();
        sheetRepository = notesDb.getSheetRepository();
        treeRepository = notesDb.getTreeRepository();
        trashRepository = notesDb.getTrashRepository();
        mediaRepository = notesDb.getAttachmentRepository();

        DBEpimHelper dbEpimHelper = DBEpimHelper.getInstance(this.context);
        attachmentRepository = dbEpimHelper.getAttachmentRepository();
        attachmentRefRepository = dbEpimHelper.getAttachmentRefRepository();

        // Bound to the main looper so that doInBackground can deliver auth errors to the listener
        // on the UI thread.
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Turns the locally stored sheet markup into HTML for a Drive upload, reversing
     * formatSheetContent: newlines are dropped, checklist lists are unwrapped, top-level font runs
     * are wrapped in paragraphs, font becomes span, paragraph and list tags are reordered, and
     * each line break becomes an empty paragraph.
     */
    private String convertToHtml(String content) {
        String strLog = "undo ".concat(content);

        String strContent = content;
        // formatSheetContent inserts a newline after each line break inside a font run, so
        // removing newlines here restores the markup it started from.
        strContent = strContent.replace("\n", "");
        // Later patterns only look for the short form of the line break tag, so the spaced form is
        // normalised first.
        strContent = strContent.replace("<br />", "<br/>");

        // count the checklist blocks; each pass below unwraps one of them
        Pattern pattern = Pattern.compile("(<ul style='list-style-type:none;list-style-image:checked'>|<ul style='list-style-type:none;list-style-image:unchecked'>)");
        Matcher matcher = pattern.matcher(strContent);

        // The number of checklist openings sets how many passes the loop below makes; each pass
        // rewrites at most one checklist block and then rescans the rewritten string, because
        // every rewrite shifts the offsets.
        int countTag = 0;
        while (matcher.find()) {
            countTag++;
        }

        int countTagNew = 1;
        while (true) {
            if (countTagNew <= countTag) {

                StringBuilder output = new StringBuilder();

                // Stack of open list tags as (kind, start offset) pairs; a closing tag always pops
                // the most recent entry, which pairs it with its matching opening tag.
                LinkedList<Pair> indexList = new LinkedList<Pair>();

                StringBuilder spanOpen = new StringBuilder();

                int start = 0;
                int end = 0;
                int currPosition = 0;

                // Set when a checklist block has been rewritten in this pass; it stops the scan so
                // the next pass works on fresh offsets.
                boolean curParsBegan = false;

                // patternSub is non-greedy, so inside a checklist it captures each nested list up
                // to the first closing tag it meets.
                pattern = Pattern.compile("(<ul.*?>|</ul>)");
                matcher = pattern.matcher(strContent);
                Pattern patternSub = Pattern.compile("(<ul.*?</ul>)");

                while (matcher.find()) {
                    curParsBegan = false;

                    if (matcher.group(1).startsWith("<ul style='list-style-type:none;list-style-image:checked'>")) {
                        indexList.add(new Pair("check", matcher.start()));

                    } else if (matcher.group(1).startsWith("<ul style='list-style-type:none;list-style-image:unchecked'>")) {
                        indexList.add(new Pair("uncheck", matcher.start()));

                    } else if (matcher.group(1).startsWith("<ul style='list-style-type:none;'>")) {
                        indexList.add(new Pair("indentation", matcher.start()));
                    } else if (matcher.group(1).startsWith("<ul>")) {
                        indexList.add(new Pair("ul", matcher.start()));

                    } else {
                        // A closing tag with nothing on the stack has no opening tag to pair with
                        // and is left as it is.
                        if (!indexList.isEmpty()) {
                            switch ((String) indexList.getLast().getFirst()) {

                                case "check":

                                    end = matcher.end();
                                    start = (int) indexList.getLast().getSecond();

                                    String log = "from: " + start + " to: " + end;

                                    // The block runs from the opening checklist tag to just before
                                    // its closing tag; removing the opening tag leaves only the
                                    // items, so the list wrapper disappears from the output.
                                    String spanText = strContent.substring(start, end - "</ul>".length());

                                    spanText = spanText.replaceFirst("<ul style='list-style-type:none;list-style-image:checked'>", "");

                                    curParsBegan = true;

                                    List<String> testSplit = new ArrayList<>();
                                    Matcher matcherSplit = patternSub.matcher(spanText);

                                    // Splits the block into nested lists and the text between them
                                    // so that item tags are removed only from the plain text
                                    // pieces; for example "<li>a</li><ul><li>b</li></ul>" becomes
                                    // "a" followed by the untouched nested list.
                                    int startSplit = 0;
                                    while (matcherSplit.find()) // find the next match
                                    {
                                        if (startSplit < matcherSplit.start()) {
                                            testSplit.add(spanText.substring(startSplit, matcherSplit.start()));
                                        }
                                        testSplit.add(spanText.substring(matcherSplit.start(), matcherSplit.end()));
                                        startSplit = matcherSplit.end();

                                    }

                                    if (startSplit < spanText.length()) {
                                        testSplit.add(spanText.substring(startSplit, spanText.length()));
                                    }


                                    String[] testList = testSplit.toArray(new String[testSplit.size()]);

                                    StringBuilder spanAll = new StringBuilder();

                                    for (String strTest : testList) {

                                        if (!strTest.matches("(<ul.*?</ul>)")) {
                                            strTest = strTest.replaceAll("</?li>", "");
                                        }

                                        spanAll.append(strTest);
                                    }

                                    spanText = spanAll.toString();
                                    // Copies the text from the last written position up to the
                                    // block start, then the unwrapped items; moving currPosition
                                    // past the closing tag drops that tag from the result.
                                    output.append(spanOpen.append(strContent.substring(currPosition, start)).append(spanText));
                                    spanOpen = new StringBuilder();

                                    indexList.removeLast();

                                    currPosition = end;
                                    break;

                                // Same unwrapping as the checked branch, for lists marked with the
                                // unchecked image style.
                                case "uncheck":

                                    end = matcher.end();
                                    start = (int) indexList.getLast().getSecond();

                                    String logCheck = "from: " + start + " to: " + end;

                                    String spanTextCheck = strContent.substring(start, end - "</ul>".length());

                                    spanTextCheck = spanTextCheck.replaceFirst("<ul style='list-style-type:none;list-style-image:unchecked'>", "");

                                    curParsBegan = true;

                                    List<String> testSplitCh = new ArrayList<>();
                                    Matcher matcherSplitCheck = patternSub.matcher(spanTextCheck);

                                    int startSplitCheck = 0;
                                    while (matcherSplitCheck.find()) // find the next match
                                    {
                                        if (startSplitCheck < matcherSplitCheck.start()) {
                                            testSplitCh.add(spanTextCheck.substring(startSplitCheck, matcherSplitCheck.start()));
                                        }
                                        testSplitCh.add(spanTextCheck.substring(matcherSplitCheck.start(), matcherSplitCheck.end()));
                                        startSplitCheck = matcherSplitCheck.end();

                                    }

                                    if (startSplitCheck < spanTextCheck.length()) {
                                        testSplitCh.add(spanTextCheck.substring(startSplitCheck, spanTextCheck.length()));
                                    }


                                    String[] testListCh = testSplitCh.toArray(new String[testSplitCh.size()]);

                                    StringBuilder spanAllCh = new StringBuilder();

                                    for (String strTest : testListCh) {

                                        if (!strTest.matches("(<ul.*?</ul>)")) {
                                            strTest = strTest.replaceAll("</?li>", "");
                                        }

                                        spanAllCh.append(strTest);
                                    }

                                    spanTextCheck = spanAllCh.toString();
                                    output.append(spanOpen.append(strContent.substring(currPosition, start)).append(spanTextCheck));
                                    spanOpen = new StringBuilder();

                                    indexList.removeLast();

                                    currPosition = end;
                                    break;

                                // Plain and indented lists only pop their stack entry; their
                                // markup is not touched and is copied later with the rest of the
                                // text.
                                default:
                                    indexList.removeLast();
                                    break;
                            }
                        }
                    }

                    // one checklist block per pass
                    if (curParsBegan) {
                        break;
                    }
                }

                if (spanOpen.length() > 0) {

                    output.append(spanOpen.toString());
                }

                // Whatever follows the last rewritten block, or the whole string if nothing was
                // rewritten, is appended unchanged.
                if (currPosition < strContent.length()) {
                    output.append(strContent.substring(currPosition));
                }

                strContent = output.toString();
                ++countTagNew;
                continue;
            }

            break;
        }

        strLog = "\u263b\u263b\u263b ".concat(strContent);

        pattern = Pattern.compile("(<font.*?>)");
        matcher = pattern.matcher(strContent);

        countTag = 0;
        while (matcher.find()) {
            countTag++;
        }

        strLog = "\u2663\u2663\u2663 ".concat(String.valueOf(countTag));

        pattern = Pattern.compile("(<font.*?>|</font>)");
        matcher = pattern.matcher(strContent);

        StringBuilder output = new StringBuilder();

        // Stack of font opening offsets; only when a closing tag brings the stack back to one
        // entry is an outermost font run complete.
        LinkedList<Integer> indexList = new LinkedList<Integer>();

        StringBuilder spanOpen = new StringBuilder();

        int currPosition = 0;

        matcher = pattern.matcher(strContent);
        while (matcher.find()) {

            if (matcher.group(1).startsWith("<font")) {
                indexList.add(matcher.start());

            } else {
                if (!indexList.isEmpty()) {
                    int endCurr = matcher.end();
                    int startCurr = indexList.getLast();

                    String logMessage = "from: " + startCurr + " to: " + endCurr;

                    String spanText = strContent.substring(startCurr, endCurr);

                    // only outermost font blocks are wrapped into paragraphs
                    if (indexList.size() == 1) {
                        spanOpen.append(strContent.substring(currPosition, startCurr));
                        spanOpen.append(spanText);

                        // An outermost run is wrapped in a paragraph when it holds a line break or
                        // reaches the end of the content, and the text before it since the last
                        // run goes inside the same paragraph; for example "<font a>x<br/></font>y"
                        // becomes "<p><font a>x<br/></font></p>y".
                        if (spanText.contains("<br/>") && indexList.size() == 1) {
                            spanOpen.insert(0, "<p>").append("</p>");
                            output.append(spanOpen.toString());
                            spanOpen = new StringBuilder();
                        } else if (endCurr == strContent.length()) {
                            spanOpen.insert(0, "<p>").append("</p>");
                            output.append(spanOpen.toString());
                            spanOpen = new StringBuilder();
                        }

                        // Runs that get no paragraph are still copied, so no text between
                        // currPosition and the end of the run is lost.
                        output.append(spanOpen.toString());
                        spanOpen = new StringBuilder();

                        currPosition = endCurr;
                    }

                    indexList.removeLast();
                }
            }
        }

        if (spanOpen.length() > 0) {

            output.append(spanOpen.toString());
        }

        if (currPosition < strContent.length()) {
            output.append(strContent.substring(currPosition));
        }

        strContent = output.toString();

        for (int i = 1; i <= countTag; ++i) {

        }

        StringBuilder sb = new StringBuilder();
        // Renaming happens after the paragraph pass because that pass searches for font tags.
        strContent = strContent.replace("<font", "<span");
        strContent = strContent.replace("</font>", "</span>");

        strLog = "\u263a\u263a\u263a ".concat(strContent);

        // Removes the paragraph wrapper that lands directly inside a list item, for example
        // "<li><p><span s>t</span></p>" becomes "<li><span s>t</span>".
        Pattern patternA = Pattern.compile("(<li><p><span.*?>.*?</span></p>)");
        Matcher matcherA = patternA.matcher(strContent);

        int f = 0;
        while (matcherA.find()) {
            String str = matcherA.group(1).replace("<p>", "");
            str = str.replace("</p>", "");

            sb.append(strContent.substring(f, matcherA.start()));
            sb.append(str);

            f = matcherA.end();
        }

        if (f < strContent.length()) {
            sb.append(strContent.substring(f));
        }

        strContent = sb.toString();

        sb = new StringBuilder();
        strLog = "\u263a\u263b\u263a ".concat(strContent);

        // drop <br/> right before closing </span> tags
        patternA = Pattern.compile("<br/>((?:</strike>|</s>|</u>|</i>|</b>|</sup>|</sub>)*?</span>)");
        // Example: "x<br/></b></span>" becomes "x</b></span>", keeping the run of closing inline
        // tags and dropping only the line break.
        matcherA = patternA.matcher(strContent);

        f = 0;

        while (matcherA.find()) {
            String str = matcherA.group(1);

            String strTag = "str = m.group(1) ".concat(str);

            sb.append(strContent.substring(f, matcherA.start()));
            sb.append(str);

            f = matcherA.end();
        }

        if (f < strContent.length()) {
            sb.append(strContent.substring(f));
        }

        strContent = sb.toString();

        // Paragraph tags opened by the wrapping pass just before a list or at the end of an item
        // are moved inside the first item or after the closing list tag, so that paragraphs sit
        // inside items rather than around list tags.
        strContent = strContent.replace("<p><ul><li>", "<ul><li><p>");
        strContent = strContent.replace("<p><ol><li>", "<ol><li><p>");

        strContent = strContent.replace("<p></li><li>", "</li><li><p>");
        strContent = strContent.replace("<p></li></ul>", "</li></ul><p>");

        strContent = strContent.replace("<p></li></ol>", "</li></ol><p>");

        // replace <br/> with empty paragraphs
        strContent = strContent.replace("<br/>", "<p><span></span></p>");
        strContent = strContent.replace("\u200b", "");

        strLog = "after ".concat(strContent);

        return strContent;
    }

    /**
     * Pushes local changes to Drive: trees changed in the send window get their folder created or
     * updated, then each tree's note forest is sent through sendNoteChanges, and finally Drive
     * files recorded in the trash table up to currentSyncTime are deleted. Returns true when
     * anything was sent or deleted.
     */
    private boolean sendChanges() throws IOException, ExecutionException, InterruptedException {
        String message = "Send changes start (" + System.currentTimeMillis() + ")";

        File rootFolder = getRootFolder();
        List<Note> allNotes = noteRepository.get();
        boolean hasChanges = false;

        FileList driveFiles = null;

        for (Tree tree : treeRepository.get()) {
            String strTrLog = tree.getTitle() + ": " + tree.getLastChanged();
            strTrLog = "mLastSyncTime: ".concat(String.valueOf(lastSyncTime));
            strTrLog = "mCurrentSyncTime: ".concat(String.valueOf(currentSyncTime));

            if (tree.getLastChanged() > lastSyncTime && tree.getLastChanged() <= currentSyncTime) {
                // The listing of tree folders under the root is fetched once, and only when at
                // least one tree is in the send window.
                if (driveFiles == null) {
                    driveFiles = drive.files().list()
                            .setFields("files(appProperties,id,name,modifiedTime,mimeType,parents)")
                            .setSpaces("drive")
                            .setQ("\'" + rootFolder.getId() + "\' in parents and mimeType = \'" + FOLDER_MIME_TYPE + "\' and trashed = false ")
                            .execute();
                }

                File treeFolderGoogle = null;
                if (driveFiles != null) {
                    for (File file : driveFiles.getFiles()) {
                        // A stored Drive id match is checked first; otherwise the folder's global
                        // id property is compared, and Long.valueOf throws NumberFormatException
                        // for a missing or non-numeric property, so such folders are skipped.
                        if (!TextUtils.isEmpty(tree.getDriveId()) && file.getId().equals(tree.getDriveId())) {
                            treeFolderGoogle = file;
                            break;
                        }

                        if (file.getAppProperties() != null) {
                            try {
                                Long id = Long.valueOf(file.getAppProperties().get(GLOBAL_ID_KEY));
                                if (id.equals(tree.getGlobalId())) {
                                    treeFolderGoogle = file;
                                    break;
                                }
                            } catch (NumberFormatException e) {

                            }
                        }
                    }
                }

                // createTreeFolder stores the new Drive id in the tree row, so the notes of this
                // tree below are sent into that folder.
                if (treeFolderGoogle == null) {
                    createTreeFolder(tree, rootFolder.getId());

                } else {
                    if (!TextUtils.isEmpty(tree.getDriveId())) {
                        updateTreeFolder(tree.getDriveId(), tree);
                    } else {
                        // The tree had no Drive id but a folder carries its global id, so the tree
                        // adopts that folder instead of creating a second one.
                        tree.setDriveId(treeFolderGoogle.getId());
                        updateTreeFolder(tree.getDriveId(), tree);
                        try {
                            treeRepository.updateGoogleId(tree.getId(), tree.getDriveId());
                        } catch (SQLiteConstraintException e) {
                            Tree tr = treeRepository.getFirst(new TreeByGoogleId(tree.getDriveId()));
                            if (tr != null) {
                                treeRepository.updateGoogleId(tr.getId(), null);
                                treeRepository.updateGoogleId(tree.getId(), tree.getDriveId());
                            }
                        }
                    }
                }

                hasChanges = true;
            }

            // Top-level notes of this tree (parentId zero or below) are collected with their
            // subtrees attached; this runs for every tree, changed or not, because notes carry
            // their own timestamps.
            List<Note> folderNotes = new ArrayList<>();
            for (Note note : allNotes) {
                if (note.getParentId() <= 0 && note.getTreeId() == tree.getId()) {
                    folderNotes.add(note);
                    attachChildNotes(allNotes, note);
                }
            }

            if (sendNoteChanges(folderNotes, tree.getDriveId())) {
                hasChanges = true;
            }
        }

        // Each trash entry is deleted on Drive; a Drive error response for one file is logged and
        // the loop goes on, so the entry is still counted and then removed from the trash table
        // below.
        List<Trash> deletedFiles = trashRepository.get(new TrashByTime(currentSyncTime));
        for (Trash trash : deletedFiles) {
            try {
                drive.files().delete(trash.getDriveId()).execute();
            } catch (GoogleJsonResponseException e) {
                String strLog = "File '" + e.getStatusCode();
                e.printStackTrace();
            }

            String strLog = "File '" + trash.getDriveId() + "' deleted";
            hasChanges = true;
        }

        trashRepository.delete(new TrashByTime(currentSyncTime));

        message = "Send changes end (" + System.currentTimeMillis() + ")";
        return hasChanges;
    }

    /**
     * Holder used by convertToHtml for (kind, offset) stack entries; it is used with raw types
     * there, so reads need casts.
     */
    private static class Pair<U, V> {
        private U first;
        private V second;

        public Pair(U first, V second) {
            this.first = first;
            this.second = second;
        }

        public U getFirst() {
            return first;
        }

        public void setFirst(U first) {
            this.first = first;
        }

        public V getSecond() {
            return second;
        }

        public void setSecond(V second) {
            this.second = second;
        }
    }

    /**
     * Runs one sync in a fixed order: the one-time note structure migration, then either a full
     * initial load or an incremental change load, then saving the next changes token, then pushing
     * local changes.
     */
    private void syncNotes() throws IOException, ExecutionException, InterruptedException {
        String message = "Synchronization notes start (" + System.currentTimeMillis() + ")";

        String syncToken = null;
        String savedStartPageToken = prefs.getString(NT_PREF_KEY_START_PAGE_TOKEN, null);
        String strLog = "savedStartPageToken: " + savedStartPageToken;

        boolean updatedGoogleStructure = prefs.getBoolean(NT_PREF_KEY_UPDATE_GOOGLE_STRUCTURE, false);
        if (!updatedGoogleStructure) {
            updateNoteStructure();
            prefs.edit().putBoolean(NT_PREF_KEY_UPDATE_GOOGLE_STRUCTURE, true).apply();
        }

        if (savedStartPageToken == null) {
            // Get the starting page token for the first incremental sync
            StartPageToken response = drive.changes().getStartPageToken().execute();
            syncToken = response.getStartPageToken();

            loadInitialState();

        } else {
            // Local edits left unsent by a failed run are pushed before Drive changes are pulled,
            // using the same send window.
            if (lastSyncFailed) {
                sendChanges();
            }
            syncToken = loadChanges(savedStartPageToken);
        }

        strLog = "savedStartPageToken: " + syncToken;
        // The token is saved before sendChanges, so the files this push writes show up in the next
        // change list, where the timestamp checks in loadChanges decide whether they are applied.
        prefs.edit().putString(NT_PREF_KEY_START_PAGE_TOKEN, syncToken).apply();

        sendChanges();

        strLog = "savedStartPageToken: " + syncToken;
        message = "Synchronization notes end (" + System.currentTimeMillis() + ")";
    }

    /**
     * Replaces a local attachment with the current Drive content: the old row is deleted, the id
     * is cleared so put stores it as a new row, the file is downloaded to a new local path, and a
     * reference to the note's global id is stored.
     */
    private void downloadAttachment(File file, Attachment attachment, Note note) throws IOException {
        attachmentRepository.delete(attachment);

        attachment.setId(null);
        attachment.setFilename(file.getName());
        attachment.setDriveId(file.getId());

        String fileName = file.getName();
        // The extension is the text after the last dot; "scan.pdf" gives "pdf" and a name without
        // a dot gives null.
        String extension = null;
        if (fileName.contains("."))
            extension = fileName.substring(fileName.lastIndexOf(".") + 1);

        java.io.File attachFile = FileManager.getNewAttachmentFile(context, extension);
        try (FileOutputStream outputStream = new FileOutputStream(attachFile)) {
            drive.files().get(file.getId()).executeMediaAndDownloadTo(outputStream);
        }
        attachment.setFilePath(attachFile.getAbsolutePath());

        attachmentRepository.put(attachment);
        attachmentRefRepository.put(new AttachmentRef(null, attachment.getId(), attachment.getGlobalId(), note.getGlobalId()));
    }

    /**
     * Applies a changed Drive note folder to the local note: expanded and position come from
     * appProperties, the parent comes from the folder's first Drive parent, and the title from the
     * folder name.
     */
    private void updateNote(File noteFolder, Note note) {
        String message = "Update note (" + System.currentTimeMillis() + ")";

        boolean expanded = note.isExpanded();
        int position = note.getPosition();

        if (noteFolder.getAppProperties() != null) {
            try {
                // If expanded parses but position does not, the new expanded value is kept and
                // position stays local, since the assignments happen one after the other inside
                // the try.
                expanded = Integer.parseInt(noteFolder.getAppProperties().get(NOTE_EXPANDED_KEY)) == 1;
                position = Integer.parseInt(noteFolder.getAppProperties().get(NOTE_POSITION_KEY));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        Tree tree = treeRepository.getFirst(new TreeByGoogleId(noteFolder.getParents().get(0)));
        Note parent = noteRepository.getFirst(new NoteByGoogleId(noteFolder.getParents().get(0)));

        // A first parent that is a tree folder moves the note to the top level of that tree.
        if (tree != null && note.getTreeId() != tree.getId()) {
            note.setTreeId(tree.getId());
            note.setParentId(0L);
        }

        // A first parent that is a known note folder makes the note its child in that note's tree;
        // any other parent leaves the note at the top level.
        if (parent != null) {
            note.setParentId(parent.getId());
            note.setTreeId(parent.getTreeId());
        } else {
            note.setParentId(0L);
        }

        note.setTitle(noteFolder.getName());
        note.setExpanded(expanded);
        note.setPosition(position);

        noteRepository.update(note);
        message = "Note '" + note.getTitle() + "' updated (" + System.currentTimeMillis() + ")";
    }

    /**
     * Pushes a note's metadata to its existing Drive folder, moving the folder when its first
     * parent differs from parentId, and re-uploads the note's attachments whose lastChanged is in
     * the send window.
     */
    private void updateNoteFolder(File noteGoogle, Note note, String parentId) throws IOException {
        Map<String, String> properties = new HashMap<>();
        properties.put(NOTE_EXPANDED_KEY, String.valueOf(note.isExpanded() ? 1 : 0));
        properties.put(NOTE_POSITION_KEY, String.valueOf(note.getPosition()));
        properties.put(GLOBAL_ID_KEY, String.valueOf(note.getGlobalId()));

        File fileMetadata = new File();
        fileMetadata.setName(note.getTitle());
        fileMetadata.setModifiedTime(new DateTime(note.getLastChanged()));
        fileMetadata.setAppProperties(properties);

        // Only the first Drive parent is compared and removed, so a folder is moved by swapping
        // that one parent for parentId.
        if (!noteGoogle.getParents().get(0).equals(parentId)) {
            drive.files().update(noteGoogle.getId(), fileMetadata)
                    .setRemoveParents(noteGoogle.getParents().get(0))
                    .setAddParents(parentId)
                    .execute();
        } else {
            drive.files().update(noteGoogle.getId(), fileMetadata).execute();
        }

        List<AttachmentRef> attachmentRefList = attachmentRefRepository.get(new AttachmentRefByObjectGlobalId(note.getGlobalId()));
        if (attachmentRefList.size() > 0) {
            List<Long> attachmentIds = new ArrayList<>();
            for (AttachmentRef attachmentRef : attachmentRefList) {
                attachmentIds.add(attachmentRef.getAttachmentId());
            }

            List<Attachment> attachmentList = attachmentRepository.get(attachmentIds);
            for (Attachment attachment : attachmentList) {
                if (attachment.getLastChanged() > lastSyncTime && attachment.getLastChanged() <= currentSyncTime) {
                    Map<String, String> attachmentProperties = new HashMap<>();
                    attachmentProperties.put(GLOBAL_ID_KEY, String.valueOf(attachment.getGlobalId()));

                    // A changed attachment is replaced rather than updated: the old Drive file is
                    // deleted and a new one is created under the note folder, and its new id is
                    // stored locally.
                    if (!TextUtils.isEmpty(attachment.getDriveId())) {
                        drive.files().delete(attachment.getDriveId()).execute();
                    }

                    File attachmentData = new File();
                    attachmentData.setName(attachment.getFilename());
                    attachmentData.setParents(Collections.singletonList(noteGoogle.getId()));
                    attachmentData.setAppProperties(attachmentProperties);

                    java.io.File attachmentFile = new java.io.File(attachment.getFilePath());
                    String mimeType = context.getContentResolver().getType(Uri.fromFile(attachmentFile));
                    FileContent fileContent = new FileContent(mimeType, attachmentFile);
                    File file = drive.files().create(attachmentData, fileContent)
                            .setFields("id,modifiedTime")
                            .execute();
                    attachment.setDriveId(file.getId());
                    attachmentRepository.updateGoogleId(attachment.getId(), attachment.getDriveId());
                }
            }
        }

        String noteLog = "Note folder '" + note.getTitle() + "' updated";
    }

    /**
     * Pushes a sheet's content and metadata to its existing Google Doc: local images are uploaded
     * to Firebase Storage so the HTML can point at download URLs, checklist anchors get checkbox
     * images, the text goes through convertToHtml, and the uploaded images are deleted afterwards.
     */
    private void updateNoteSheet(File sheetGoogle, Sheet sheet, String parentId) throws IOException, ExecutionException, InterruptedException {
        Map<String, String> properties = new HashMap<>();
        properties.put(SHEET_INDEX_KEY, String.valueOf(sheet.getIndex()));
        properties.put(GLOBAL_ID_KEY, String.valueOf(sheet.getGlobalId()));

        File fileMetadata = new File();
        fileMetadata.setName(sheet.getTitle());
        fileMetadata.setModifiedTime(new DateTime(sheet.getLastChanged()));
        fileMetadata.setAppProperties(properties);

        String updateString = sheet.getCodedText();

        List<Media> imageList = mediaRepository.get(new MediaBySheetId(sheet.getId()));
        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReferenceFromUrl("gs://notes-bucket.example");

        List<StorageReference> attachmentRefList = new ArrayList<>(imageList.size());

        for (Media media : imageList) {
            if (!media.getFilePath().isEmpty()) {
                java.io.File attachmentFile = new java.io.File(media.getFilePath());
                if (attachmentFile.exists()) {
                    Uri url = Uri.fromFile(attachmentFile);

                    // Create a reference
                    StorageReference imageRef = storageRef.child("images/" + url.getLastPathSegment());
                    attachmentRefList.add(imageRef);

                    UploadTask uploadTask = imageRef.putFile(url);

                    // Tasks.await blocks until the upload finishes; it must run off the main
                    // thread, which doInBackground provides.
                    Tasks.await(uploadTask);

                    UploadTask.TaskSnapshot result = uploadTask.getResult();
                    Uri downloadUri = Tasks.await(result.getMetadata().getReference().getDownloadUrl());

                    // Swaps the placeholder written by addSheet or updateSheet, for example
                    // "id:42" becomes the download URL of media with global id 42.
                    updateString = updateString.replace("id:" + media.getGlobalId(), downloadUri.toString());
                } else {
                    String.format("Media file '%s' not found", media.getFilePath());
                }
            }
        }

        StringBuilder fixedCheckMarkUrls = new StringBuilder();
        String startString = updateString;
        // Inserts a checkbox image between each checklist anchor and its closing tag; UNCHECKED is
        // tested first because that word also ends in CHECKED, so "<a href=\"UNCHECKED\"></a>"
        // gets the empty box image.
        Pattern patternCheckImgA = Pattern.compile("(<a href=\".*?CHECKED\">)</a>");
        Matcher matcherCheckImgA = patternCheckImgA.matcher(startString);
        int currLengthA = 0;
        while (matcherCheckImgA.find()) {
            fixedCheckMarkUrls.append(startString.substring(currLengthA, matcherCheckImgA.start(1)));
            fixedCheckMarkUrls.append(matcherCheckImgA.group(1));
            if (matcherCheckImgA.group(1).contains("UNCHECKED")) {
                fixedCheckMarkUrls.append("<img width=12 height=12 hspace=1 vspace=1 title=\"UNCHECKED\" src=\"https://firebasestorage.googleapis.com/v0/b/notes-bucket.example/o/systemimg%2Fic_check_box_outline_blank_black_24dp_1x.png?alt=media&token=DOWNLOAD_TOKEN_PLACEHOLDER\">");
            } else {
                fixedCheckMarkUrls.append("<img width=12 height=12 hspace=1 vspace=1 title=\"CHECKED\" src=\"https://firebasestorage.googleapis.com/v0/b/notes-bucket.example/o/systemimg%2Fic_check_box_black_24dp_1x.png?alt=media&token=DOWNLOAD_TOKEN_PLACEHOLDER\">");
            }
            currLengthA = matcherCheckImgA.end(1);
        }
        if (currLengthA < startString.length()) {
            fixedCheckMarkUrls.append(startString.substring(currLengthA));
        }
        startString = fixedCheckMarkUrls.toString();

        String unCodedText = convertToHtml(startString);

        try {
            ByteArrayContent content = ByteArrayContent.fromString("text/html", unCodedText);
            drive.files().update(sheetGoogle.getId(), fileMetadata, content).execute();
            String message = "Note sheet '" + sheet.getTitle() + "' updated";
        } finally {
            if (attachmentRefList.size() > 0) {
                // Delete the uploaded images
                for (StorageReference reference : attachmentRefList) {
                    try {
                        Task<Void> deleteTask = reference.delete();
                        Tasks.await(deleteTask);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * One-time migration run by syncNotes: any note folder directly under a tree folder that has a
     * notesNoteParent property is moved under the folder id stored there.
     */
    private void updateNoteStructure() throws IOException {
        String logMessage = "Update note structure start (" + System.currentTimeMillis() + ")";

        File rootFolder = getRootFolder();
        FileList treeList = listChildFolders(rootFolder.getId(), FOLDER_MIME_TYPE);
        if (treeList != null && treeList.getFiles() != null && treeList.getFiles().size() > 0) {
            for (File folder : treeList.getFiles()) {
                FileList noteList = listChildFolders(folder.getId(), FOLDER_MIME_TYPE);
                for (File noteFolder : noteList.getFiles()) {
                    if (noteFolder.getAppProperties() != null) {
                        String parentId = noteFolder.getAppProperties().get("notesNoteParent");
                        if (!TextUtils.isEmpty(parentId)) {
                            File fileMetadata = new File();
                            fileMetadata.setName(noteFolder.getName());

                            // Only the name is sent with the move, so other metadata of the folder
                            // stays as it is.
                            drive.files().update(noteFolder.getId(), fileMetadata)
                                    .setRemoveParents(folder.getId())
                                    .setAddParents(parentId)
                                    .execute();
                        }
                    }
                }
            }
        }

        logMessage = "Update note structure end (" + System.currentTimeMillis() + ")";
    }

    /**
     * Applies a changed Google Doc to a local sheet: index and title from Drive, the owning note
     * from the doc's first parent, and the content from getSheetHtml, with images turned into new
     * Media rows that replace the sheet's old ones.
     */
    private void updateSheet(File sheetGoogle, Sheet sheet) throws IOException {
        String message = "Update note sheet (" + System.currentTimeMillis() + ")";

        int index = sheet.getIndex();
        if (sheetGoogle.getAppProperties() != null) {
            try {
                index = Integer.parseInt(sheetGoogle.getAppProperties().get(SHEET_INDEX_KEY));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        Note note = noteRepository.getFirst(new NoteByGoogleId(sheetGoogle.getParents().get(0)));

        if (note != null && sheet.getNoteId() != note.getId()) {
            sheet.setNoteId(note.getId());
        }

        sheet.setTitle(sheetGoogle.getName());
        String coded = getSheetHtml(sheetGoogle.getId());
        // Plain text is taken from the formatted markup before image tags are rewritten below.
        sheet.setPlainText(ConverterHtmlToText.convert(coded));
        Pattern pattern = Pattern.compile("<img.*?src=\"(\\S+)\".*?>");
        Matcher matcher = pattern.matcher(coded);
        while (matcher.find()) {
            String imageName = matcher.group(1);
            String fileImg = matcher.group(0);

            ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
            // The image is downloaded to a local file and also into bufferStream, whose hex form
            // decides whether it is a checklist box.
            java.io.File mediaFile = FileManager.downloadNoteSheetImage(context, imageName, bufferStream);
            boolean fileIsList = false;
            String strLog = "md5: ".concat(bytesToHex(bufferStream.toByteArray()));
            if (bytesToHex(bufferStream.toByteArray()).equals(UNCHECKED_IMAGE_MD5)) {
                fileIsList = true;
                coded = coded.replace(fileImg, "<a href=\"UNCHECKED\"></a>");

            } else if (bytesToHex(bufferStream.toByteArray()).equals(CHECKED_IMAGE_MD5)) {
                fileIsList = true;
                coded = coded.replace(fileImg, "<a href=\"CHECKED\"></a>");

            }

            if (!fileIsList) {
                Media media = new Media(null, null, mediaFile.getName(), mediaFile.getAbsolutePath(), 0L, 0L, 100, 0);
                // The src is rewritten to "id:" plus the new Media's global id, the same token
                // that updateNoteSheet and createNoteSheet later replace with an upload URL.
                coded = coded.replace(imageName, "id:" + media.getGlobalId());
                sheet.addMedia(media);
            }
        }

        sheet.setCodedText(coded);
        sheet.setIndex(index);

        // Old media rows are deleted before the new list is stored, so the sheet ends up with
        // exactly the images found in this download.
        List<Media> mediaList = mediaRepository.get(new MediaBySheetId(sheet.getId()));
        for (Media media : mediaList) {
            mediaRepository.delete(media);
        }

        sheetRepository.update(sheet);

        for (Media media : sheet.getMediaList()) {
            media.setSheetId(sheet.getId());
        }

        mediaRepository.put(sheet.getMediaList());

        message = "Sheet '" + sheet.getTitle() + "' updated (" + System.currentTimeMillis() + ")";
    }

    /**
     * Applies a changed Drive tree folder to the local tree; when the index from appProperties
     * differs, the update is written with true and currentSyncTime moves forward to now.
     */
    private void updateTree(File treeGoogle, Tree tree) {
        String message = "Update note tree (" + System.currentTimeMillis() + ")";

        int index = tree.getIndex();
        if (treeGoogle.getAppProperties() != null) {
            try {
                index = Integer.parseInt(treeGoogle.getAppProperties().get(TREE_INDEX_KEY));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        tree.setTitle(treeGoogle.getName());
        if (tree.getIndex() != index) {
            tree.setIndex(index);
            treeRepository.update(tree, true);
            // Moving the upper bound of the send window to now means rows stamped up to this
            // moment are within reach of sendChanges in this run.
            currentSyncTime = System.currentTimeMillis();
        } else {
            treeRepository.update(tree, false);
        }

        message = "Note tree '" + tree.getTitle() + "' updated (" + System.currentTimeMillis() + ")";
    }

    /**
     * Writes the tree title, lastChanged as modified time, the index and the global id onto the
     * tree's Drive folder.
     */
    private void updateTreeFolder(String treeGoogleId, Tree tree) throws IOException {
        Map<String, String> properties = new HashMap<>();
        properties.put(TREE_INDEX_KEY, String.valueOf(tree.getIndex()));
        properties.put(GLOBAL_ID_KEY, String.valueOf(tree.getGlobalId()));

        File fileMetadata = new File();
        fileMetadata.setName(tree.getTitle());
        fileMetadata.setModifiedTime(new DateTime(tree.getLastChanged()));
        fileMetadata.setAppProperties(properties);

        drive.files().update(treeGoogleId, fileMetadata).execute();

        String treeLog = "Tree folder '" + tree.getTitle() + "' updated";
    }

    /**
     * Adds a local attachment for a Drive file: downloads it to a new local file named with the
     * Drive name's extension, stores the row, and links it to the note's global id.
     */
    private Attachment addAttachment(File file, Note note) throws IOException {
        Attachment attachment = new Attachment();
        attachment.setFilename(file.getName());
        attachment.setDriveId(file.getId());

        String fileName = file.getName();
        String extension = null;
        if (fileName.contains("."))
            extension = fileName.substring(fileName.lastIndexOf(".") + 1);

        java.io.File attachFile = FileManager.getNewAttachmentFile(context, extension);
        try (FileOutputStream outputStream = new FileOutputStream(attachFile)) {
            drive.files().get(file.getId()).executeMediaAndDownloadTo(outputStream);
        }
        attachment.setFilePath(attachFile.getAbsolutePath());

        attachmentRepository.put(attachment);
        attachmentRefRepository.put(new AttachmentRef(null, attachment.getId(), attachment.getGlobalId(), note.getGlobalId()));

        return attachment;
    }

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Hex-encodes bytes two uppercase digits per byte; "& 0xFF" removes sign extension so byte -1
     * becomes 255 and encodes as "FF". For example {0x0A, 0xFF} gives "0AFF" and an empty array
     * gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_DIGITS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Creates a local note for a Drive folder, with expanded true and position 0 unless
     * appProperties carry valid values.
     */
    private Note addNote(File noteFolder, long treeId, long parentId) {
        String message = "Add note (" + System.currentTimeMillis() + ")";

        Note note = new Note(null, null);
        note.setTreeId(treeId);
        note.setDriveId(noteFolder.getId());
        note.setTitle(noteFolder.getName());

        boolean expanded = true;
        int position = 0;

        if (noteFolder.getAppProperties() != null) {
            try {
                expanded = Integer.parseInt(noteFolder.getAppProperties().get(NOTE_EXPANDED_KEY)) == 1;
                position = Integer.parseInt(noteFolder.getAppProperties().get(NOTE_POSITION_KEY));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        note.setExpanded(expanded);
        note.setPosition(position);
        note.setParentId(parentId);

        try {
            noteRepository.put(note);
        } catch (SQLiteConstraintException e) {
            Note document = noteRepository.getFirst(new NoteByGoogleId(note.getDriveId()));
            if (document != null) {
                noteRepository.updateGoogleId(document.getId(), null);
                noteRepository.put(note);
            }
        }

        message = "Note '" + note.getTitle() + "' added (" + System.currentTimeMillis() + ")";
        return note;
    }

    /**
     * Creates a Drive folder for a note under parentId, stores its id on the note, then uploads
     * every attachment linked to the note, whatever its lastChanged, and stores each Drive id.
     */
    private File createNoteFolder(Note note, String parentId) throws IOException {
        Map<String, String> properties = new HashMap<>();
        properties.put(NOTE_EXPANDED_KEY, String.valueOf(note.isExpanded() ? 1 : 0));
        properties.put(NOTE_POSITION_KEY, String.valueOf(note.getPosition()));
        properties.put(GLOBAL_ID_KEY, String.valueOf(note.getGlobalId()));

        File fileMetadata = new File();
        fileMetadata.setName(note.getTitle());
        fileMetadata.setParents(Collections.singletonList(parentId));
        fileMetadata.setMimeType(FOLDER_MIME_TYPE);
        fileMetadata.setAppProperties(properties);

        File file = drive.files().create(fileMetadata)
                .setFields("id,modifiedTime")
                .execute();
        note.setDriveId(file.getId());
        noteRepository.updateGoogleId(note.getId(), note.getDriveId());

        List<AttachmentRef> attachmentRefList = attachmentRefRepository.get(new AttachmentRefByObjectGlobalId(note.getGlobalId()));
        if (attachmentRefList.size() > 0) {
            List<Long> attachmentIds = new ArrayList<>();
            for (AttachmentRef attachmentRef : attachmentRefList) {
                attachmentIds.add(attachmentRef.getAttachmentId());
            }

            List<Attachment> attachmentList = attachmentRepository.get(attachmentIds);
            for (Attachment attachment : attachmentList) {

                Map<String, String> attachmentProperties = new HashMap<>();
                attachmentProperties.put(GLOBAL_ID_KEY, String.valueOf(attachment.getGlobalId()));

                File attachmentData = new File();
                attachmentData.setName(attachment.getFilename());
                attachmentData.setParents(Collections.singletonList(file.getId()));
                attachmentData.setAppProperties(attachmentProperties);

                java.io.File attachmentFile = new java.io.File(attachment.getFilePath());
                String mimeType = context.getContentResolver().getType(Uri.fromFile(attachmentFile));
                FileContent fileContent = new FileContent(mimeType, attachmentFile);
                File afile = drive.files().create(attachmentData, fileContent)
                        .setFields("id,modifiedTime")
                        .execute();
                attachment.setDriveId(afile.getId());
                attachmentRepository.updateGoogleId(attachment.getId(), attachment.getDriveId());
            }
        }

        String noteLog = "Note folder '" + note.getTitle() + "' created";
        return file;
    }

    /**
     * Creates a Google Doc for a sheet under parentId with the same image upload and checklist
     * image steps as updateNoteSheet; the HTML body is sent with the Google Docs MIME type in the
     * metadata, so Drive converts it into a document.
     */
    private File createNoteSheet(Sheet sheet, String parentId) throws IOException, ExecutionException, InterruptedException {
        Map<String, String> properties = new HashMap<>();
        properties.put(SHEET_INDEX_KEY, String.valueOf(sheet.getIndex()));
        properties.put(GLOBAL_ID_KEY, String.valueOf(sheet.getGlobalId()));

        File fileMetadata = new File();
        fileMetadata.setName(sheet.getTitle());
        fileMetadata.setParents(Collections.singletonList(parentId));
        fileMetadata.setAppProperties(properties);
        fileMetadata.setMimeType(DOCUMENT_MIME_TYPE);

        String updateString = sheet.getCodedText();

        List<Media> imageList = mediaRepository.get(new MediaBySheetId(sheet.getId()));
        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReferenceFromUrl("gs://notes-bucket.example");

        List<StorageReference> attachmentRefList = new ArrayList<>(imageList.size());

        for (Media media : imageList) {
            if (!media.getFilePath().isEmpty()) {
                java.io.File attachmentFile = new java.io.File(media.getFilePath());
                if (attachmentFile.exists()) {
                    Uri url = Uri.fromFile(attachmentFile);

                    // Create a reference
                    StorageReference imageRef = storageRef.child("images/" + url.getLastPathSegment());
                    attachmentRefList.add(imageRef);

                    UploadTask uploadTask = imageRef.putFile(url);

                    Tasks.await(uploadTask);

                    UploadTask.TaskSnapshot result = uploadTask.getResult();
                    Uri downloadUri = Tasks.await(result.getMetadata().getReference().getDownloadUrl());

                    updateString = updateString.replace("id:" + media.getGlobalId(), downloadUri.toString());
                } else {
                    String.format("Media file '%s' not found", media.getFilePath());
                }
            }
        }

        StringBuilder fixedCheckMarkUrls = new StringBuilder();
        String startString = updateString;
        Pattern patternCheckImgA = Pattern.compile("(<a href=\".*?CHECKED\">)</a>");
        Matcher matcherCheckImgA = patternCheckImgA.matcher(startString);
        int currLengthA = 0;
        while (matcherCheckImgA.find()) {
            fixedCheckMarkUrls.append(startString.substring(currLengthA, matcherCheckImgA.start(1)));
            fixedCheckMarkUrls.append(matcherCheckImgA.group(1));
            if (matcherCheckImgA.group(1).contains("UNCHECKED")) {
                fixedCheckMarkUrls.append("<img width=12 height=12 hspace=1 vspace=1 title=\"UNCHECKED\" src=\"https://firebasestorage.googleapis.com/v0/b/notes-bucket.example/o/systemimg%2Fic_check_box_outline_blank_black_24dp_1x.png?alt=media&token=DOWNLOAD_TOKEN_PLACEHOLDER\">");
            } else {
                fixedCheckMarkUrls.append("<img width=12 height=12 hspace=1 vspace=1 title=\"CHECKED\" src=\"https://firebasestorage.googleapis.com/v0/b/notes-bucket.example/o/systemimg%2Fic_check_box_black_24dp_1x.png?alt=media&token=DOWNLOAD_TOKEN_PLACEHOLDER\">");
            }
            currLengthA = matcherCheckImgA.end(1);
        }
        if (currLengthA < startString.length()) {
            fixedCheckMarkUrls.append(startString.substring(currLengthA));
        }
        startString = fixedCheckMarkUrls.toString();

        String unCodedText = convertToHtml(startString);

        File file = null;

        try {
            ByteArrayContent content = ByteArrayContent.fromString("text/html", unCodedText);
            file = drive.files().create(fileMetadata, content)
                    .setFields("id,modifiedTime,version")
                    .execute();
            sheet.setDriveId(file.getId());
            // The new Drive id is stored before the finally block runs, so the sheet is linked
            // even when deleting the temporary images fails.
            sheetRepository.updateGoogleId(sheet.getId(), sheet.getDriveId());
            String strLog = "Md5Checksum: " + file.getVersion();
            String strMessage = "Note sheet '" + sheet.getTitle() + "' created";
        } finally {
            for (StorageReference reference : attachmentRefList) {
                Task<Void> deleteTask = reference.delete();
                Tasks.await(deleteTask);
            }
        }

        return file;
    }

    /**
     * Recursively pushes a note forest into the Drive folder parentId: notes in the send window
     * are matched to a child folder by Drive id or global id and created or updated, then their
     * children and their changed sheets are sent.
     */
    private boolean sendNoteChanges(List<Note> noteList, String parentId) throws IOException, ExecutionException, InterruptedException {
        boolean hasChanges = false;
        FileList driveFiles = null;
        for (Note note : noteList) {
            if (note.getLastChanged() > lastSyncTime && note.getLastChanged() <= currentSyncTime) {
                // The folder listing is fetched once per call and only when some note at this
                // level is in the send window.
                if (driveFiles == null) {
                    driveFiles = drive.files().list()
                            .setFields("files(appProperties,id,name,modifiedTime,mimeType,parents)")
                            .setSpaces("drive")
                            .setQ("\'" + parentId + "\' in parents and mimeType = \'" + FOLDER_MIME_TYPE + "\' and trashed = false ")
                            .execute();
                }

                File noteFolderGoogle = null;
                for (File file : driveFiles.getFiles()) {
                    if (!TextUtils.isEmpty(note.getDriveId()) && file.getId().equals(note.getDriveId())) {
                        noteFolderGoogle = file;
                        break;
                    }

                    if (file.getAppProperties() == null) {
                        continue;
                    }

                    try {
                        Long id = Long.valueOf(file.getAppProperties().get(GLOBAL_ID_KEY));
                        if (id.equals(note.getGlobalId())) {
                            noteFolderGoogle = file;
                            break;
                        }
                    } catch (NumberFormatException e) {

                    }
                }

                if (noteFolderGoogle == null) {
                    createNoteFolder(note, parentId);
                } else {
                    updateNoteFolder(noteFolderGoogle, note, parentId);
                }

                hasChanges = true;
            }

            // Children are visited for every note, changed or not, and use this note's Drive id,
            // which createNoteFolder has just set for a new note.
            if (sendNoteChanges(note.getChildren(), note.getDriveId())) {
                hasChanges = true;
            }

            // The repository filter narrows sheets by lastSyncTime and the loop also checks the
            // upper bound, so sheets edited after currentSyncTime wait for the next run.
            List<Sheet> sheetList = sheetRepository.get(SpecificationUtil.and(new SheetByNoteId(note.getId()), new SheetByLastChanged(lastSyncTime)));
            if (sheetList.size() > 0) {
                FileList sheetFiles = null;
                for (Sheet sheet : sheetList) {
                    if (sheet.getLastChanged() > lastSyncTime && sheet.getLastChanged() <= currentSyncTime) {
                        // Doc listing of the note folder is fetched once per note, on the first
                        // sheet in the window.
                        if (sheetFiles == null) {
                            sheetFiles = drive.files().list()
                                    .setFields("files(appProperties,id,name,modifiedTime,mimeType,parents)")
                                    .setSpaces("drive")
                                    .setQ("\'" + note.getDriveId() + "\' in parents and mimeType = \'" + DOCUMENT_MIME_TYPE + "\' and trashed = false ")
                                    .execute();
                        }

                        File sheetGoogle = null;
                        for (File file : sheetFiles.getFiles()) {
                            if (!TextUtils.isEmpty(sheet.getDriveId()) && file.getId().equals(sheet.getDriveId())) {
                                sheetGoogle = file;
                                break;
                            }

                            if (file.getAppProperties() != null) {
                                try {
                                    Long id = Long.valueOf(file.getAppProperties().get(GLOBAL_ID_KEY));
                                    if (id.equals(sheet.getGlobalId())) {
                                        sheetGoogle = file;
                                        break;
                                    }
                                } catch (NumberFormatException e) {

                                }
                            }
                        }

                        if (sheetGoogle == null) {
                            createNoteSheet(sheet, note.getDriveId());
                        } else {
                            updateNoteSheet(sheetGoogle, sheet, note.getDriveId());
                        }

                        hasChanges = true;
                    }
                }
            }
        }
        return hasChanges;
    }

    /**
     * Creates the root folder with no parent set, which Drive places in the user's My Drive root;
     * only the id is requested back.
     */
    private File createRootFolder() throws IOException {
        File fileMetadata = new File();
        fileMetadata.setName(ROOT_FOLDER_TITLE);
        fileMetadata.setMimeType(FOLDER_MIME_TYPE);

        File file = drive.files().create(fileMetadata)
                .setFields("id")
                .execute();
        return file;
    }

    /**
     * Returns null until tryUpdateData has created a task, and the status of the last created task
     * otherwise.
     */
    public static AsyncTask.Status getAsyncStatus() {
        if (runningTask != null) {
            return runningTask.getStatus();
        }

        return null;
    }

    /**
     * Creates a local sheet for a Google Doc under noteId, with index 9999 when the property is
     * missing or not a number, and turns its images into Media rows the same way updateSheet does.
     */
    private Sheet addSheet(File sheetGoogle, long noteId) throws IOException {
        String strLog = "Add note sheet (" + System.currentTimeMillis() + ")";

        Sheet sheet = new Sheet(null, null);

        int sheetIndex = 9999;
        if (sheetGoogle.getAppProperties() != null) {
            try {
                sheetIndex = Integer.parseInt(sheetGoogle.getAppProperties().get(SHEET_INDEX_KEY));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        sheet.setNoteId(noteId);

        sheet.setDriveId(sheetGoogle.getId());

        sheet.setTitle(sheetGoogle.getName());
        strLog = "Title: " + sheetGoogle.getName();
        sheet.setIndex(sheetIndex);

        String codedText = getSheetHtml(sheetGoogle.getId());

        sheet.setPlainText(ConverterHtmlToText.convert(codedText));

        strLog = "content ".concat(codedText);

        Pattern pattern = Pattern.compile("<img.*?src=\"(\\S+)\".*?>");
        Matcher matcher = pattern.matcher(codedText);
        while (matcher.find()) {
            String filePath = matcher.group(1);
            strLog = "filePath: ".concat(filePath);
            String fileImg = matcher.group(0);
            strLog = "fileImg: ".concat(fileImg);

            ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
            java.io.File attachFile = FileManager.downloadNoteSheetImage(context, filePath, bufferStream);
            boolean fileIsList = false;
            String log = "md5: ".concat(bytesToHex(bufferStream.toByteArray()));
            if (bytesToHex(bufferStream.toByteArray()).equals(UNCHECKED_IMAGE_MD5)) {
                fileIsList = true;
                codedText = codedText.replace(fileImg, "<a href=\"UNCHECKED\"></a>");

            } else if (bytesToHex(bufferStream.toByteArray()).equals(CHECKED_IMAGE_MD5)) {
                fileIsList = true;
                codedText = codedText.replace(fileImg, "<a href=\"CHECKED\"></a>");

            }

            if (!fileIsList) {
                Media media = new Media(null, null, attachFile.getName(), attachFile.getAbsolutePath(), 0L, 0L, 100, 0);
                codedText = codedText.replace(filePath, "id:" + media.getGlobalId());
                sheet.addMedia(media);
            }
        }

        sheet.setCodedText(codedText);

        // The sheet is inserted first because the media rows need its id as their sheetId.
        sheetRepository.put(sheet);

        for (Media media : sheet.getMediaList()) {
            media.setSheetId(sheet.getId());
        }

        mediaRepository.put(sheet.getMediaList());

        strLog = "Sheet '" + sheet.getTitle() + "' added (" + System.currentTimeMillis() + ")";

        return sheet;
    }

    /**
     * Creates a local tree for a Drive tree folder, with index 9999 when the property is missing
     * or not a number, and moves currentSyncTime to now after the insert.
     */
    private Tree addTree(File treeGoogle) {
        String strMessage = "Add note tree (" + System.currentTimeMillis() + ")";

        int treeIndex = 9999;
        if (treeGoogle.getAppProperties() != null) {
            try {
                treeIndex = Integer.parseInt(treeGoogle.getAppProperties().get(TREE_INDEX_KEY));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        Tree tree = new Tree(null, null, treeGoogle.getName(), treeIndex, treeGoogle.getId());

        treeRepository.put(tree);

        currentSyncTime = System.currentTimeMillis();

        strMessage = "Note tree '" + tree.getTitle() + "' added (" + System.currentTimeMillis() + ")";

        return tree;
    }

    /**
     * Checks reachability by opening a TCP connection to the probe address with a 1500 ms timeout;
     * any IOException, timeouts included, returns false.
     */
    public static boolean isGoogleApiAvailable() {
        Socket socket = new Socket();
        InetSocketAddress socketAddress = GoogleApiHost.probeAddress();
        int connectTimeoutMs = 1500;
        try {
            socket.connect(socketAddress, connectTimeoutMs);
            socket.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Creates a Drive folder for a tree under parentId with its index and global id as
     * appProperties, and stores the new id on the tree row.
     */
    private File createTreeFolder(Tree tree, String parentId) throws IOException {
        Map<String, String> properties = new HashMap<>();
        properties.put(TREE_INDEX_KEY, String.valueOf(tree.getIndex()));
        properties.put(GLOBAL_ID_KEY, String.valueOf(tree.getGlobalId()));

        File fileMetadata = new File();
        fileMetadata.setName(tree.getTitle());
        fileMetadata.setParents(Collections.singletonList(parentId));
        fileMetadata.setMimeType(FOLDER_MIME_TYPE);
        fileMetadata.setAppProperties(properties);

        File file = drive.files().create(fileMetadata)
                .setFields("id,modifiedTime")
                .execute();

        tree.setDriveId(file.getId());
        treeRepository.updateGoogleId(tree.getId(), tree.getDriveId());

        String treeLog = "Tree folder '" + tree.getTitle() + "' created";
        return file;
    }

    /**
     * Turns Drive's exported HTML into the local sheet markup: checkbox images become anchors,
     * paragraphs become line breaks, list tags lose attributes, only the body is kept, spans
     * become font tags and default style fragments are removed. For example a body holding "<p
     * class=\"c1\"><span>Hi</span></p>" ends as "<font style=\"font-size:11pt\">Hi</font>".
     */
    private String formatSheetContent(String content) {
        String strMessage = "Format sheet content start (" + System.currentTimeMillis() + ")";

        StringBuilder fixedCheckMarkUrls = new StringBuilder();

        String startString = content;

        // Images whose title ends in CHECKED are replaced by empty anchors, and an UNCHECKED title
        // gives the unchecked anchor.
        Pattern patternCheckImg = Pattern.compile("(<img .*?title=\".*?CHECKED\">)");
        Matcher matcherCheckImg = patternCheckImg.matcher(startString);
        int currLength = 0;

        while (matcherCheckImg.find()) {
            fixedCheckMarkUrls.append(startString.substring(currLength, matcherCheckImg.start(1)));
            if (matcherCheckImg.group(1).contains("UNCHECKED")) {
                fixedCheckMarkUrls.append("<a href=\"UNCHECKED\"></a>");
            } else {
                fixedCheckMarkUrls.append("<a href=\"CHECKED\"></a>");
            }

            currLength = matcherCheckImg.end(1);
        }

        if (currLength < startString.length()) {
            fixedCheckMarkUrls.append(startString.substring(currLength));
        }

        startString = fixedCheckMarkUrls.toString();

        String strSheetContent = startString;
        // Each pass removes one paragraph opening tag up to its next closing angle bracket,
        // keeping the contents; closing paragraph tags then become line breaks.
        while (strSheetContent.contains("<p")) {
            String strFrom = "<p";
            String strTo = ">";
            int firstTag = strSheetContent.indexOf(strFrom);
            int secondTag = strSheetContent.indexOf(strTo, firstTag) + strTo.length();
            strSheetContent = strSheetContent.substring(0, firstTag) + strSheetContent.substring(secondTag);
        }

        strSheetContent = strSheetContent.replace("</p>", "<br/>");

        if (strSheetContent.contains("<head>") && strSheetContent.contains("</head>")) {
            String strTo = "<head>";
            int firstTag = strSheetContent.indexOf(strTo);

            strTo = "</head>";
            int secondTag = strSheetContent.indexOf(strTo) + strTo.length();
            strSheetContent = strSheetContent.substring(0, firstTag) + strSheetContent.substring(secondTag);
        }

        // Opening list and item tags lose all their attributes, so "<ul class=\"x\">" becomes
        // "<ul>".
        while (strSheetContent.contains("<ul ")) {
            String strFrom = "<ul ";
            String strTo = ">";
            int firstTag = strSheetContent.indexOf(strFrom);
            int secondTag = strSheetContent.indexOf(strTo, firstTag) + strTo.length();
            strSheetContent = strSheetContent.substring(0, firstTag) + "<ul>" + strSheetContent.substring(secondTag);
        }

        while (strSheetContent.contains("<ol ")) {
            String strFrom = "<ol ";
            String strTo = ">";
            int firstTag = strSheetContent.indexOf(strFrom);
            int secondTag = strSheetContent.indexOf(strTo, firstTag) + strTo.length();
            strSheetContent = strSheetContent.substring(0, firstTag) + "<ol>" + strSheetContent.substring(secondTag);
        }

        while (strSheetContent.contains("<li ")) {
            String strFrom = "<li ";
            String strTo = ">";
            int firstTag = strSheetContent.indexOf(strFrom);
            int secondTag = strSheetContent.indexOf(strTo, firstTag) + strTo.length();
            strSheetContent = strSheetContent.substring(0, firstTag) + "<li>" + strSheetContent.substring(secondTag);
        }

        String strTo = ">";
        // Keeps only the text between the end of the opening body tag and the closing body tag.
        int firstTag = strSheetContent.indexOf("<body");
        firstTag = strSheetContent.indexOf(strTo, firstTag) + strTo.length();

        String strFrom = "</body>";
        int secondTag = strSheetContent.indexOf(strFrom);

        strSheetContent = strSheetContent.substring(firstTag, secondTag);

        strSheetContent = strSheetContent.replace("color:#000000", "");
        // Bare spans get an explicit 11pt size before all spans are renamed to font tags.
        strSheetContent = strSheetContent.replace("<span>", "<span style=\"font-size:11pt\">");
        strSheetContent = strSheetContent.replace("<span", "<font");
        strSheetContent = strSheetContent.replace("</span>", "</font>");
        // Empty list items get a zero-width space, which convertToHtml removes again on upload.
        strSheetContent = strSheetContent.replace("<li></li>", "<li>\u200b</li>");
        strSheetContent = strSheetContent.replace("<a href=\"UNCHECKED\"></a><br/>", "<a href=\"UNCHECKED\"></a>");
        strSheetContent = strSheetContent.replace("<a href=\"CHECKED\"></a><br/>", "<a href=\"CHECKED\"></a>");
        // A trailing line break left by the final paragraph is removed.
        if (strSheetContent.endsWith("<br/>")) {
            strSheetContent = strSheetContent.substring(0, strSheetContent.length() - "<br/>".length());
        }
        strSheetContent = strSheetContent.replace(";font-style:normal", "");
        strSheetContent = strSheetContent.replace(";vertical-align:baseline", "");
        strSheetContent = strSheetContent.replace(";text-decoration:none", "");
        strSheetContent = strSheetContent.replace(";font-family:&quot;Arial&quot", "");
        strSheetContent = strSheetContent.replace(";font-weight:400", "");
        // After fragments are removed, leftover semicolons at the start or end of a style value
        // are trimmed; for example style="color:#000000;font-weight:700" becomes
        // style=";font-weight:700" and then style="font-weight:700".
        strSheetContent = strSheetContent.replace(";\"", "\"");
        strSheetContent = strSheetContent.replace("style=\";", "style=\"");
        // Moves a line break that follows a font run inside it, with a newline that convertToHtml
        // strips again.
        strSheetContent = strSheetContent.replace("</font><br/>", "<br/>\n</font>");

        strMessage = "Format sheet content end (" + System.currentTimeMillis() + ")";

        String codedText = strSheetContent;
        return codedText;
    }

    /**
     * Lists non-trashed children of a note folder that are neither folders nor Google Docs, which
     * are treated as attachments.
     */
    private FileList listAttachmentFiles(String parentId) throws IOException {
        return drive.files().list()
                .setFields("files(appProperties,id,name,modifiedTime,mimeType,parents)")
                .setSpaces("drive")
                .setQ("\'" + parentId + "\' in parents and mimeType != \'" + DOCUMENT_MIME_TYPE + "\' and mimeType != \'" + FOLDER_MIME_TYPE + "\' and trashed = false ")
                .execute();
    }

    /**
     * Lists non-trashed children of parentId with the given MIME type, leaving out the backup
     * folder by name; it is used both for folders and for Google Docs.
     */
    private FileList listChildFolders(String parentId, String mimeType) throws IOException {
        return drive.files().list()
                .setFields("files(appProperties,id,name,modifiedTime,mimeType,parents)")
                .setSpaces("drive")
                .setQ("\'" + parentId + "\' in parents and mimeType = \'" + mimeType + "\' and name != \'" + BACKUP_FOLDER_TITLE + "\' and trashed = false ")
                .execute();
    }

    /**
     * Builds one query that ORs the parents, for example ["a","b"] gives "('a' in parents or 'b'
     * in parents)"; the list must not be empty, and trashed files are not filtered out.
     */
    private FileList listChildrenOfParents(List<String> parents) throws IOException {
        String query = "('" + parents.get(0) + "' in parents";
        for (int i = 1; i < parents.size(); i++) {
            query += " or '" + parents.get(i) + "' in parents";
        }
        query += ")";
        return drive.files().list()
                .setFields("files(id,mimeType)")
                .setSpaces("drive")
                .setQ(query)
                .execute();
    }

    /**
     * Returns ids of all children of parentId with the given MIME type, trashed or not.
     */
    private List<String> listChildIds(String parentId, String mimeType) throws IOException {
        FileList files = drive.files().list()
                .setFields("files(id,mimeType)")
                .setSpaces("drive")
                .setQ("\'" + parentId + "\' in parents and mimeType = \'" + mimeType + "\'")
                .execute();
        List<String> ids = new ArrayList<>(files.size());
        for (File file : files.getFiles()) {
            ids.add(file.getId());
        }
        return ids;
    }

    /**
     * Classifies a changed Drive file: ids not collected under the root and the backup folder give
     * NONE_TYPE, Google Docs are sheets, folders whose parent is the root are trees, other folders
     * are notes, and any other file is an attachment.
     */
    private String getFileType(File file, Set<String> googleObjectIds) throws IOException {
        if (!googleObjectIds.contains(file.getId())) {
            return NONE_TYPE;
        }
        String log = file.getName() + " mime type: " + file.getMimeType();

        String type = null;

        if (file.getMimeType().equals(DOCUMENT_MIME_TYPE)) {
            type = LIST_TYPE;
        } else if (file.getMimeType().equals(FOLDER_MIME_TYPE)) {
            if (file.getName().equals(BACKUP_FOLDER_TITLE)) {
                return NONE_TYPE;
            }

            File rootFolder = getRootFolder();
            if (rootFolder != null && file.getParents() != null) {
                for (String parent : file.getParents()) {
                    if (parent.equals(rootFolder.getId())) {
                        type = TREE_TYPE;
                        break;
                    }
                }

                if (type == null) {
                    type = NOTE_TYPE;
                }
            }
        } else {
            type = ATTACHMENT_TYPE;
        }

        return type;
    }

    /**
     * Exports a Google Doc as HTML, decodes the bytes as UTF-8 and returns the result of
     * formatSheetContent.
     */
    private String getSheetHtml(String sheetId) throws IOException {
        String strMessage = "Get html sheet content start (" + System.currentTimeMillis() + ")";

        ByteArrayOutputStream gutputStream = new ByteArrayOutputStream();
        drive.files().export(sheetId, "text/html")
                .executeMediaAndDownloadTo(gutputStream);

        strMessage = "Get html sheet content end (" + System.currentTimeMillis() + ")";
        String fixedContent = new String(gutputStream.toByteArray(), "UTF-8");

        return formatSheetContent(fixedContent);
    }

    /**
     * Collects the ids of every file and folder below the root folder, used by getFileType to
     * ignore changes elsewhere in Drive.
     */
    private Set<String> loadGoogleIds() throws IOException {
        String message = "Load google id start (" + System.currentTimeMillis() + ")";

        File rootFolder = getRootFolder();
        if (rootFolder == null) {
            return null;
        }

        Set<String> ids = new HashSet<>();
        List<String> parents = new ArrayList<>();
        parents.add(rootFolder.getId());
        collectDriveIds(ids, parents);

        message = "Load google id end (" + System.currentTimeMillis() + ")";

        return ids;
    }

    /**
     * Walks the tree one level per call: the list of parents is cleared and refilled with this
     * level's folder ids, and the recursion ends when a level contains no folders.
     */
    private void collectDriveIds(Set<String> ids, List<String> parents) throws IOException {
        FileList fileList = listChildrenOfParents(parents);
        parents.clear();
        for (File file : fileList.getFiles()) {
            if (file.getMimeType().equals(FOLDER_MIME_TYPE)) {
                parents.add(file.getId());
            }

            ids.add(file.getId());
        }
        if (parents.size() > 0) {
            collectDriveIds(ids, parents);
        }
    }

    /**
     * Replaces the shared listener that the running and future tasks report to.
     */
    public static void setListener(ProcessListener newListener) {
        if (listener == null || listener != newListener) {
            listener = newListener;
        }
    }

    /**
     * Returns the root folder: the cached field first, then the saved id, then the oldest-modified
     * folder with the root title in the Drive root, and finally a newly created folder; any id
     * found by search or creation is saved.
     */
    private File getRootFolder() throws IOException {
        String message = "Get root folder start (" + System.currentTimeMillis() + ")";

        if (rootFolder != null) {
            return rootFolder;
        }

        String rootFolderId = prefs.getString(NT_PREF_KEY_ROOT_FOLDER_ID, "");
        if (!TextUtils.isEmpty(rootFolderId)) {
            // A failed lookup of the saved id is ignored and falls through to the search by name.
            try {
                rootFolder = drive.files().get(rootFolderId).execute();
            } catch (IOException e) {

            }
        }

        if (rootFolder == null) {
            File root = drive.files().get("root").execute();
            FileList result = drive.files().list()
                    .setSpaces("drive")
                    .setOrderBy("modifiedTime")
                    .setQ("name = '" + ROOT_FOLDER_TITLE + "' and '" + root.getId() + "' in parents and mimeType = '" + FOLDER_MIME_TYPE + "' and trashed = false")
                    .execute();

            if (result.getFiles().size() > 0) {

            }

            for (File file : result.getFiles()) {
                rootFolder = file;
                break;
            }

            if (rootFolder == null) {
                rootFolder = createRootFolder();
            }

            prefs.edit().putString(NT_PREF_KEY_ROOT_FOLDER_ID, rootFolder.getId()).apply();
        }
        message = "Get root folder end (" + System.currentTimeMillis() + ")";

        return rootFolder;
    }

    /**
     * Starts a sync if the device has a connected network: a new task on the thread pool when none
     * exists or the last one finished, or a queued restart with these arguments when one is
     * running; a task in any other state makes the call do nothing.
     */
    public static void tryUpdateData(Context context, ProcessListener listener, GoogleAccountCredential credential) {
        if (isNetworkAvailable(context)) {
            if (runningTask == null || runningTask.getStatus() == AsyncTask.Status.FINISHED) {
                runningTask = new NotesGoogleSyncTask(context.getApplicationContext(), listener, credential);
                runningTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            } else if (runningTask.getStatus() == AsyncTask.Status.RUNNING) {
                // Only the latest arguments are kept, so several calls during one run lead to a
                // single rerun.
                pendingContext = context.getApplicationContext();
                pendingListener = listener;
                pendingCredential = credential;
                restartPending = true;
            }
        }
    }

    /**
     * True only when there is an active network and it reports being connected.
     */
    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Runs on the main thread via the handler, so the listener sees auth errors on the UI thread.
     */
    private static void notifyAuthError(UserRecoverableAuthIOException e) {
        if (listener != null) {
            listener.onError(e);
        }
    }

    /**
     * Pages through Drive changes from startPageToken and applies those under the root to the
     * local database, then returns the new start page token from the last page, or the given token
     * if none arrived.
     */
    private String loadChanges(String startPageToken) throws IOException {
        String message = "Load changes start (" + System.currentTimeMillis() + ")";

        Set<String> googleIds = loadGoogleIds();
        String strToken = startPageToken;
        // The loop ends when a page has no next page token, which happens on the last page, the
        // one that carries the new start page token.
        while (startPageToken != null) {
            ChangeList response = drive.changes().list(startPageToken)
                    .setFields("changes,kind,newStartPageToken,nextPageToken")
                    .setSpaces("drive")
                    .setRestrictToMyDrive(true)
                    .execute();

            String countLog = "Change count: " + response.getChanges().size();

            for (Change change : response.getChanges()) {
                File file = change.getFile();

                // Changes without a file resource are skipped.
                if (file == null) {
                    continue;
                }

                String strLog = "Change found for file: " + file.getName();

                String strLogInner = "Md5Checksum: " + file.getVersion();

                String fileType = getFileType(file, googleIds);

                if (fileType.equals(NONE_TYPE)) {
                    continue;
                }

                // Trashed files remove their local rows; for a sheet its media rows are deleted
                // first.
                if (file.getTrashed()) {
                    if (TREE_TYPE.equals(fileType)) {
                        Tree tree = treeRepository.getFirst(new TreeByGoogleId(file.getId()));
                        if (tree != null) {
                            treeRepository.delete(tree, true, false);
                        }
                    } else if (NOTE_TYPE.equals(fileType)) {
                        Note note = noteRepository.getFirst(new NoteByGoogleId(file.getId()));
                        if (note != null) {
                            noteRepository.delete(note, false, false);
                        }
                    } else if (LIST_TYPE.equals(fileType)) {
                        Sheet sheet = sheetRepository.getFirst(new SheetByGoogleId(file.getId()));
                        if (sheet != null) {

                            List<Media> imageList = mediaRepository.get(new MediaBySheetId(sheet.getId()));
                            for (Media media : imageList) {
                                mediaRepository.delete(media);
                            }

                            sheetRepository.delete(sheet, true, false);
                        }
                    } else if (ATTACHMENT_TYPE.equals(fileType)) {
                        attachmentRepository.delete(new AttachmentByGoogleId(file.getId()));
                    }

                } else if (TREE_TYPE.equals(fileType)) {
                    Tree tree = treeRepository.getFirst(new TreeByGoogleId(file.getId()));
                    if (tree != null) {
                        // A change is applied only if it is newer than both the local lastChanged
                        // and the last sync; for example a change at 1000 against a local edit at
                        // 1200 leaves the local tree, which sendChanges then pushes.
                        if (change.getTime().getValue() > tree.getLastChanged() && change.getTime().getValue() > lastSyncTime) {
                            updateTree(file, tree);
                        }
                    } else {
                        // An unknown tree is added unless its id is in the trash table, meaning it
                        // was deleted locally and is waiting to be deleted on Drive.
                        Trash trash = trashRepository.getFirst(new TrashByGoogleId(file.getId()));
                        if (trash == null) {
                            addTree(file);
                        }
                    }
                } else if (NOTE_TYPE.equals(fileType)) {
                    Note note = noteRepository.getFirst(new NoteByGoogleId(file.getId()));
                    if (note != null) {
                        if (change.getTime().getValue() > note.getLastChanged() && change.getTime().getValue() > lastSyncTime) {
                            updateNote(file, note);
                        } else {
                            // An older change is still applied when the note folder now sits under
                            // a different tree.
                            Tree tree = treeRepository.getFirst(new TreeByGoogleId(file.getParents().get(0)));
                            if (tree != null && tree.getId() != note.getTreeId()) {
                                updateNote(file, note);
                            }
                        }
                    } else {
                        Trash trash = trashRepository.getFirst(new TrashByGoogleId(file.getId()));
                        if (trash == null) {
                            // A new note folder whose first parent is a tree becomes a top-level
                            // note; one under a known note becomes that note's child; with neither
                            // it is skipped.
                            Tree tree = treeRepository.getFirst(new TreeByGoogleId(file.getParents().get(0)));
                            if (tree != null) {
                                addNote(file, tree.getId(), 0L);
                            } else {
                                Note parent = noteRepository.getFirst(new NoteByGoogleId(file.getParents().get(0)));
                                if (parent != null) {
                                    addNote(file, parent.getTreeId(), parent.getId());
                                }
                            }
                        }
                    }
                } else if (LIST_TYPE.equals(fileType)) {
                    Sheet sheet = sheetRepository.getFirst(new SheetByGoogleId(file.getId()));
                    if (sheet != null) {
                        if (change.getTime().getValue() > sheet.getLastChanged() && change.getTime().getValue() > lastSyncTime) {
                            updateSheet(file, sheet);
                        } else {
                            // An older change to a sheet is still applied when its doc now sits in
                            // a different note folder.
                            Note note = noteRepository.getFirst(new NoteByGoogleId(file.getParents().get(0)));
                            if (note != null && note.getId() != sheet.getNoteId()) {
                                updateSheet(file, sheet);
                            }
                        }
                    } else {
                        Trash trash = trashRepository.getFirst(new TrashByGoogleId(file.getId()));
                        if (trash == null) {
                            Note note = noteRepository.getFirst(new NoteByGoogleId(file.getParents().get(0)));
                            if (note != null) {
                                addSheet(file, note.getId());
                            }
                        }
                    }
                } else if (ATTACHMENT_TYPE.equals(fileType)) {
                    // The owning note is the file's first parent; an attachment is downloaded
                    // again when the change is newer, or when it is not yet linked to that note.
                    Attachment attachment = attachmentRepository.getFirst(new AttachmentByGoogleId(file.getId()));
                    Note note = noteRepository.getFirst(new NoteByGoogleId(file.getParents().get(0)));
                    if (attachment != null) {
                        if (note != null && change.getTime().getValue() > attachment.getLastChanged() && change.getTime().getValue() > lastSyncTime) {
                            downloadAttachment(file, attachment, note);
                        } else {
                            if (note != null && !isAttachedToNote(attachment, note)) {
                                downloadAttachment(file, attachment, note);
                            }
                        }
                    } else {
                        Trash trash = trashRepository.getFirst(new TrashByGoogleId(file.getId()));
                        if (trash == null && note != null) {
                            addAttachment(file, note);
                        }
                    }
                }
            }
            startPageToken = response.getNextPageToken();

            if (response.getNewStartPageToken() != null) {
                strToken = response.getNewStartPageToken();
            }
        }

        message = "Load changes end (" + System.currentTimeMillis() + ")";
        return strToken;
    }

    /**
     * First sync: each tree folder under the root is linked to a local tree with the same title
     * and no Drive id, or added as a new tree, then its note folders are loaded recursively
     * through loadNoteFolder.
     */
    private void loadInitialState() throws IOException {
        String message = "Load initial state star (" + System.currentTimeMillis() + ")";

        File rootFolder = getRootFolder();

        FileList treeList = listChildFolders(rootFolder.getId(), FOLDER_MIME_TYPE);
        if (treeList != null && treeList.getFiles() != null && treeList.getFiles().size() > 0) {
            List<Tree> treeFolders = treeRepository.get();

            for (File treeFolder : treeList.getFiles()) {
                boolean treeWasTested = false;
                Tree treeFinded = null;
                for (Tree tree : treeFolders) {
                    // Only trees without a Drive id can match, so two folders with the same name
                    // link to two different local trees.
                    if (tree.getTitle().equals(treeFolder.getName()) && TextUtils.isEmpty(tree.getDriveId())) {
                        tree.setDriveId(treeFolder.getId());
                        treeRepository.updateGoogleId(tree.getId(), tree.getDriveId());
                        treeWasTested = true;
                        treeFinded = tree;
                        break;
                    }
                }

                if (!treeWasTested) {
                    treeFinded = addTree(treeFolder);
                    // New trees join the list so later folders are compared against them too.
                    treeFolders.add(treeFinded);
                }

                List<Note> noteList = noteRepository.get(new NoteByTreeId(treeFinded.getId()));

                FileList noteFolders = listChildFolders(treeFolder.getId(), FOLDER_MIME_TYPE);
                for (File folder : noteFolders.getFiles()) {
                    loadNoteFolder(noteList, folder, treeFinded.getId(), 0L);
                }
            }
        }
        message = "Load initial state end (" + System.currentTimeMillis() + ")";
    }

    /**
     * Links or creates the local note for one Drive note folder, then recurses into its child
     * folders with that note as parent. A local note matches only with the same title, no Drive
     * id, the same number of sheets as docs, and every sheet unlinked and named like one of the
     * docs.
     */
    private void loadNoteFolder(List<Note> noteList, File noteFolder, long treeId, long parentId) throws IOException {
        FileList docFiles = listChildFolders(noteFolder.getId(), DOCUMENT_MIME_TYPE);
        FileList attachFiles = listAttachmentFiles(noteFolder.getId());

        Note note = null;
        for (Note n : noteList) {
            // At the top level parentId is 0, so the parent filter is skipped and any unlinked
            // note of the tree with the same title can match.
            if (parentId > 0 && n.getParentId() != parentId) {
                continue;
            }

            if (!n.getTitle().equals(noteFolder.getName()) || !TextUtils.isEmpty(n.getDriveId())) {
                continue;
            }

            List<Sheet> sheetList = sheetRepository.get(new SheetByNoteId(n.getId()));
            // Example: a local note with sheets "A" and "B" matches a folder holding docs "A" and
            // "B", while a folder holding three docs does not and gets a new note.
            if (sheetList.size() == docFiles.getFiles().size()) {
                boolean finded = false;
                for (Sheet sheet : sheetList) {
                    boolean sheetFound = false;
                    if (TextUtils.isEmpty(sheet.getDriveId())) {
                        for (File docFile : docFiles.getFiles()) {
                            if (sheet.getTitle().equals(docFile.getName())) {
                                sheetFound = true;
                                break;
                            }
                        }
                    }

                    finded = sheetFound;
                    if (!finded) {
                        break;
                    }
                }

                if (finded) {
                    n.setDriveId(noteFolder.getId());
                    noteRepository.updateGoogleId(n.getId(), n.getDriveId());

                    for (Sheet sheet : sheetList) {
                        if (TextUtils.isEmpty(sheet.getDriveId())) {
                            for (File docFile : docFiles.getFiles()) {
                                if (sheet.getTitle().equals(docFile.getName())) {
                                    if (TextUtils.isEmpty(sheet.getDriveId()) || docFile.getId().equals(sheet.getDriveId())) {
                                        try {
                                            sheet.setDriveId(docFile.getId());
                                            sheetRepository.updateGoogleId(sheet.getId(), sheet.getDriveId());
                                        } catch (SQLiteConstraintException e) {
                                            sheet.setDriveId(null);
                                            continue;
                                        }

                                        break;
                                    }
                                }
                            }
                        }
                    }

                    note = n;
                    break;
                }
            }
        }

        if (note != null) {
            List<AttachmentRef> attachmentRefList = attachmentRefRepository.get(new AttachmentRefByObjectGlobalId(note.getGlobalId()));
            // Attachments are linked only when the note has some and their count equals the number
            // of Drive files; unlinked ones are linked by file name, and Drive files left over are
            // downloaded as new attachments.
            if (attachmentRefList.size() > 0 && attachmentRefList.size() == attachFiles.getFiles().size()) {
                List<Long> attachIds = new ArrayList<>();
                for (AttachmentRef attachmentRef : attachmentRefList) {
                    attachIds.add(attachmentRef.getAttachmentId());
                }

                List<Attachment> attachmentList = attachmentRepository.get(attachIds);

                for (File googleFile : attachFiles.getFiles()) {
                    boolean attached = false;

                    for (Attachment attachment : attachmentList) {
                        if (TextUtils.isEmpty(attachment.getDriveId()) && attachment.getFilename().equals(googleFile.getName())) {
                            attachment.setDriveId(googleFile.getId());
                            attachmentRepository.updateGoogleId(attachment.getId(), googleFile.getId());
                            attached = true;
                        } else if(googleFile.getId().equals(attachment.getDriveId())) {
                            attached = true;
                        }

                        if (attached)
                            break;
                    }

                    if (!attached) {
                        addAttachment(googleFile, note);
                    }
                }
            }
        }

        // With no matching note, the note, every doc and every attachment in the folder are
        // created from Drive.
        if (note == null) {
            note = addNote(noteFolder, treeId, parentId);

            for (File docFile : docFiles.getFiles()) {
                addSheet(docFile, note.getId());
            }

            for (File file : attachFiles.getFiles()) {
                addAttachment(file, note);
            }
        }

        // Child folders are loaded with this note's id as parent, so the parent filter applies
        // below the top level.
        parentId = note.getId();

        FileList noteFolders = listChildFolders(noteFolder.getId(), FOLDER_MIME_TYPE);
        for (File folder : noteFolders.getFiles()) {
            loadNoteFolder(noteList, folder, treeId, parentId);
        }
    }

    /**
     * True when the note's references include this attachment's id.
     */
    private boolean isAttachedToNote(Attachment attachment, Note note) {
        for (AttachmentRef ref : attachmentRefRepository.get(new AttachmentRefByObjectGlobalId(note.getGlobalId()))) {
            if (attachment.getId().equals(ref.getAttachmentId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the note a fresh children list holding every note whose parentId equals its id, and
     * fills each child's list the same way recursively.
     */
    private void attachChildNotes(List<Note> allNotes, Note note) {
        List<Note> children = new ArrayList<>();
        for (Note childNote : allNotes) {
            if (childNote.getParentId() == note.getId()) {
                children.add(childNote);
                attachChildNotes(allNotes, childNote);
            }
        }

        note.setChildren(children);
    }

    /**
     * Runs the sync on the worker thread; returns true only when syncNotes finishes, and false
     * when the API host is unreachable or an exception occurs.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        if (NotesGoogleSyncTask.isGoogleApiAvailable()) {

            try {
                String lastAccount = prefs.getString(NT_PREF_KEY_LAST_SYNC_ACCOUNT, null);
                lastSyncTime = prefs.getLong(NT_PREF_KEY_LAST_SYNC_DATE, 0);
                // && binds tighter than ||, so a reset happens when there is no last sync date, or
                // when a stored account differs from the current one.
                if (lastSyncTime == 0 || lastAccount != null && !lastAccount.equals(credential.getSelectedAccountName())) {
                    // The reset clears the stored date, token and error flag, removes Drive ids
                    // from trees, notes and sheets, and empties the trash table, so the next step
                    // is a full initial load that matches data again by title.
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.remove(NT_PREF_KEY_LAST_SYNC_DATE);
                    lastSyncTime = 0;
                    edit.remove(NT_PREF_KEY_START_PAGE_TOKEN);
                    edit.remove(LAST_SYNC_ERROR);
                    edit.apply();

                    treeRepository.clearGoogleId();
                    noteRepository.clearGoogleId();
                    sheetRepository.clearGoogleId();

                    trashRepository.deleteAll();
                }

                lastSyncFailed = prefs.getBoolean(LAST_SYNC_ERROR, false);
                // Taken before any work, this is the upper bound of the send window for the whole
                // run.
                currentSyncTime = System.currentTimeMillis();
                syncNotes();

                SharedPreferences.Editor editor = prefs.edit();
                // With a restart queued, the stored date is the start of this run, so edits made
                // while it ran fall into the next run's window; otherwise the end time is stored.
                if (!restartPending) {
                    editor.putLong(NT_PREF_KEY_LAST_SYNC_DATE, System.currentTimeMillis());
                } else {
                    editor.putLong(NT_PREF_KEY_LAST_SYNC_DATE, currentSyncTime);
                }
                editor.remove(LAST_SYNC_ERROR);
                editor.putString(NT_PREF_KEY_LAST_SYNC_ACCOUNT, credential.getSelectedAccountName());

                editor.apply();

                return Boolean.TRUE;
            } catch (final UserRecoverableAuthIOException e) {
                handler.post(() -> notifyAuthError(e));
            } catch (IOException e) {
            } catch (Exception e) {
                e.printStackTrace();
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(LAST_SYNC_ERROR, true);
            editor.apply();
        }

        return Boolean.FALSE;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        if (listener != null) {
            listener.onStop(aBoolean);
        }

        if (restartPending) {
            runningTask = null;
            tryUpdateData(pendingContext, pendingListener, pendingCredential);

            // The pending values are cleared after tryUpdateData has read them.
            pendingContext = null;
            pendingListener = null;
            pendingCredential = null;
            restartPending = false;
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null) {
            listener.onStart();
        }
    }
}
