/*
 * Imports files chosen in a system file picker as attachments of one object. Each chosen URI's
 * bytes are copied into a ".Attachment" folder under a random UUID name, then an Attachment row
 * and an AttachmentRef row are stored. The AttachmentRef links that attachment to the object's
 * global id. The expected sequence is startFileChooserActivity, then the host activity forwards
 * its result to the static onActivityResult, which checks sizes and runs the task on the thread
 * pool. The task instance, progress dialog, listener and owner id are static, so onAttach and
 * onDetach can rebind the dialog and listener to an activity that was recreated while the copy
 * runs.
 */
package com.priralor.android.essentialpim;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.database.repository.AttachmentRepository;
import com.priralor.android.essentialpim.managers.FileManager;
import com.priralor.android.essentialpim.models.Attachment;
import com.priralor.android.essentialpim.models.AttachmentRef;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.UUID;

public class ImportAttachmentAsyncTask extends AsyncTask<Uri, Void, ArrayList<Attachment>> {


    /**
     * Created once per task by the constructor and used from doInBackground on the background
     * thread.
     */
    private AttachmentRepository<Attachment> attachmentRepository;
    private SQLiteBaseObjectRepository<AttachmentRef> attachmentRefRepository;
    private ContentResolver contentResolver;
    private File attachmentDir;
    /**
     * Static so it survives activity recreation; onAttach swaps in a dialog bound to the new
     * context.
     */
    private static ProgressDialog progressDialog;
    /**
     * Set by onActivityResult just before execution and read in doInBackground as the owning
     * object of every AttachmentRef created in that run.
     */
    private static Long objectGlobalId;

    /**
     * Bound to the main looper so error callbacks raised inside doInBackground reach the listener
     * on the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Start comes from onPreExecute and stop from onPostExecute or onCancelled; error can fire
     * once per failed URI before stop arrives.
     */
    public interface ProcessListener {
        void onStartImportAttachment();
        void onStopImportAttachment(ArrayList<Attachment> attachmentList);
        void onErrorImportAttachment(Exception e);
    }

    /**
     * Cleared by onDetach; callbacks that check it for null are then skipped.
     */
    private static ProcessListener processListener;

    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult.
     */
    public final static int IMPORT_FILE_CODE = 500;

    private static ImportAttachmentAsyncTask instance;

    /**
     * An AsyncTask can execute only once, so a finished instance is replaced; a pending or running
     * one is returned as is.
     */
    public static ImportAttachmentAsyncTask getInstance(Context context){
        if(instance == null || instance.getStatus() == Status.FINISHED){
            instance = new ImportAttachmentAsyncTask(context);
        }
        return instance;
    }

    /**
     * Ignores any result that is not this request code with RESULT_OK; nothing is imported in that
     * case.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data, Context context, Long globalId, ProcessListener processListener){
        if (requestCode == IMPORT_FILE_CODE && resultCode == Activity.RESULT_OK) {

            ArrayList<Uri> uris = new ArrayList<>();
            Uri uri = null;
            if (data != null) {
                // A single pick arrives in getData, a multiple pick in ClipData, and only one of
                // the two is read.
                if (data.getData() != null) {
                    uri = data.getData();
                    uris.add(uri);
                } else if (data.getClipData() != null) {
                    ClipData mClipData = data.getClipData();
                    for (int i = 0; i < mClipData.getItemCount(); i++) {
                        ClipData.Item item = mClipData.getItemAt(i);
                        uris.add(item.getUri());
                    }
                }
            }
            for (Uri data1Uri : uris) {
                if (data1Uri.getScheme().equals("file")) {
                    File file = new File(data1Uri.getPath());
                    // The limit is 10 * 1024 * 1024 = 10485760 bytes; one oversized file aborts
                    // the whole batch with a toast before anything is copied.
                    if (file.length() > 10 * 1024 * 1024) {
                        Toast.makeText(context, R.string.file_mast_be, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                else {
                    // For non-file URIs the size comes from the provider's OpenableColumns.SIZE; a
                    // null or empty cursor leaves that URI unchecked, so it passes.
                    Cursor cursor = context.getContentResolver().query(data1Uri, null, null, null, null, null);
                    try {
                        if (cursor != null && cursor.moveToFirst()) {
                            Long size = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
                            if (size > 10 * 1024 * 1024) {
                                Toast.makeText(context, R.string.file_mast_be, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    } finally {
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                }

            }

            // A second batch picked while one is copying is dropped with a toast rather than
            // queued.
            if (instance != null && instance.getStatus() == Status.RUNNING) {
                Toast.makeText(context, R.string.process_import_message, Toast.LENGTH_SHORT).show();
                return;
            }
            // Static state is set before execution so onPreExecute and doInBackground see this
            // batch's owner and listener.
            objectGlobalId = globalId;
            ImportAttachmentAsyncTask.processListener = processListener;
            instance = ImportAttachmentAsyncTask.getInstance(context);
            // Shown by onPreExecute; it gets its message only when onAttach recreates it.
            progressDialog = new ProgressDialog(context);
            // The thread-pool executor lets this run alongside other AsyncTasks instead of waiting
            // on the serial executor.
            instance.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uris.toArray(new Uri[uris.size()]));
        }
    }

    public ImportAttachmentAsyncTask(Context context) {
        super();

        DBEpimHelper dbHelper = DBEpimHelper.getInstance(context);

        attachmentRepository = dbHelper.getAttachmentRepository();
        attachmentRefRepository = dbHelper.getAttachmentRefRepository();

        contentResolver = context.getContentResolver();

        // The target folder is made up front; the mkdirs result is not checked, so a failure
        // surfaces later as a copy error.
        attachmentDir = new File(FileManager.getAbsolutePath(context, false), ".Attachment");
        if (!attachmentDir.exists()) {
            attachmentDir.mkdirs();
        }
    }

    /**
     * Opens a picker for any openable local file with multiple selection allowed; the pick returns
     * to the activity's onActivityResult under IMPORT_FILE_CODE, and with no picker app a toast is
     * shown instead.
     */
    public static void startFileChooserActivity(Activity activity){
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true) ;
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            activity.startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), IMPORT_FILE_CODE);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(activity, "Please install a File Manager.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected ArrayList<Attachment> doInBackground(Uri... params) {
        // Holds only the attachments whose copy fully succeeded; failed URIs contribute nothing.
        ArrayList<Attachment> result = new ArrayList<>(params.length);

        for (Uri uri : params) {
            try {
                if (uri.getScheme().equals("file")) {
                    File file = new File(uri.getPath());
                    if (file.exists()) {
                        String nameMime = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString());
                        // The stored name is a UUID plus the original extension, so "notes.txt"
                        // becomes "<uuid>.txt"; with no extension found, the name ends in a bare
                        // dot.
                        String resultName = UUID.randomUUID().toString() + "." + nameMime;

                        File fileCopy = new File(attachmentDir, resultName);
                        FileChannel in = null, out = null;

                        try {
                            in = ((FileInputStream) contentResolver.openInputStream(uri)).getChannel();
                            out = new FileOutputStream(fileCopy).getChannel();
                            long size = in.size();
                            // A single transferTo call; if it moves fewer bytes than the source
                            // size, the URI fails with "Not enough space".
                            long transfered = in.transferTo(0, size, out);
                            if (transfered >= size) {
                                // The display name keeps the source file's name while the stored
                                // path points at the UUID-named copy.
                                Attachment attachment = new Attachment(null, null, file.getName(), fileCopy.getAbsolutePath(), 0L, "");
                                result.add(attachment);
                                attachmentRepository.put(attachment);
                                // Built after the attachment is put, reading its id and global id,
                                // so the two repository calls must stay in this order.
                                attachmentRefRepository.put(new AttachmentRef(null, attachment.getId(), attachment.getGlobalId(), objectGlobalId));
                            } else {
                                throw new RuntimeException("Not enough space");
                            }
                        } finally {
                            if (in != null) {
                                in.close();
                            }
                            if (out != null) {
                                out.close();
                            }
                        }
                    }
                }
                else {
                    Cursor cursor;
                    if ((cursor = contentResolver.query(uri, null, null, null, null, null)) != null) {
                        try {
                            if (cursor.moveToFirst()) {
                                // For provider URIs the display name comes from
                                // OpenableColumns.DISPLAY_NAME of the first row; an empty cursor
                                // skips the URI silently.
                                String fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                                String nameMime;
                                // A content URI gets its extension from the provider's MIME type,
                                // for example "image/png" gives "png"; other schemes fall back to
                                // the path's extension.
                                if (uri.getScheme().equals("content")) {
                                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                                    nameMime = mime.getExtensionFromMimeType(contentResolver.getType(uri));
                                } else {
                                    nameMime = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString());
                                }

                                String resultName = UUID.randomUUID().toString() + "." + nameMime;

                                File file = new File(attachmentDir, resultName);
                                FileChannel in = null, out = null;

                                try {
                                    in = ((FileInputStream) contentResolver.openInputStream(uri)).getChannel();
                                    out = new FileOutputStream(file).getChannel();
                                    long size = in.size();
                                    long transfered = in.transferTo(0, size, out);
                                    if (transfered >= size) {
                                        Attachment attachment = new Attachment(null, null, fileName, file.getAbsolutePath(), 0L, "");
                                        result.add(attachment);
                                        attachmentRepository.put(attachment);
                                        attachmentRefRepository.put(new AttachmentRef(null, attachment.getId(), attachment.getGlobalId(), objectGlobalId));
                                    } else {
                                        throw new RuntimeException("Not enough space");
                                    }
                                } finally {
                                    if (in != null) {
                                        in.close();
                                    }
                                    if (out != null) {
                                        out.close();
                                    }
                                }
                            }
                        } finally {
                            if (cursor != null && !cursor.isClosed()) {
                                cursor.close();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                final Exception finalE = e;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked when the post runs, since the listener may have been detached
                        // after the error was queued.
                        if (processListener != null) {
                            processListener.onErrorImportAttachment(finalE);
                        }
                    }
                });
            }
        }

        return result;
    }

    /**
     * Dismisses the dialog tied to the old context, builds one for the new context and shows it
     * only while the task is running, then rebinds the listener.
     */
    public void onAttach(Context context, ProcessListener processListener){
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        progressDialog = null;
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.process_import_message));
        progressDialog.setCanceledOnTouchOutside(false);
        if (getStatus() == Status.RUNNING) {
            progressDialog.show();
        }
        ImportAttachmentAsyncTask.processListener = processListener;
    }

    /**
     * Drops the dialog and listener so nothing is delivered to a destroyed activity; a result that
     * arrives before the next onAttach is not delivered to any listener.
     */
    public void onDetach(){
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        progressDialog = null;
        processListener = null;
    }

    /**
     * Runs on the UI thread before doInBackground and requires processListener to be set, as
     * onActivityResult does just before execution.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (progressDialog != null) {
            progressDialog.show();
        }
        processListener.onStartImportAttachment();
    }

    /**
     * Delivers the attachments that were fully copied and stored, which may be an empty list if
     * every URI failed.
     */
    @Override
    protected void onPostExecute(ArrayList<Attachment> attachmentList) {
        super.onPostExecute(attachmentList);

        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        progressDialog = null;
        if(processListener != null) {
            processListener.onStopImportAttachment(attachmentList);
        }
    }

    /**
     * Reports an empty list through the stop callback and requires processListener to be set.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();

        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        progressDialog = null;
        processListener.onStopImportAttachment(new ArrayList<Attachment>());
    }
}
