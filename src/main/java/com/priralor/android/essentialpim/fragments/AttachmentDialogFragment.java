/*
 * Bottom-anchored action sheet for one stored attachment, offering delete, save, share and open.
 * The attachment id travels in the arguments set by newInstance and is loaded from the repository
 * in onCreateView. Save, share and open each turn the attachment's file path into a content URI
 * through a FileProvider authority. Save copies that content into a "Download" folder under
 * storageDir on a background AsyncTask while a progress dialog is shown. Delete goes through
 * DeleteClickListener and DeleteConfirmListener, which reach into the attachment and listener
 * fields directly. A directory observer starts in onCreate and stops in onDestroyView.
 */
package com.priralor.android.essentialpim.fragments;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.FileObserver;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.priralor.android.essentialpim.EPIMApplication;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.database.repository.AttachmentRepository;
import com.priralor.android.essentialpim.managers.FileManager;
import com.priralor.android.essentialpim.managers.ThemeManager;
import com.priralor.android.essentialpim.models.Attachment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class AttachmentDialogFragment extends DialogFragment {

    public interface AttachmentDialogListener {
        void onAttachmentDelete();
    }

    private static final String ATTACHMENT_ID_KEY = "attachment_id";

    /**
     * Null until onCreateView loads it, and null when the repository returns no row for the id;
     * the button handlers and DeleteConfirmListener read it after that point.
     */
    @Nullable
    Attachment attachment;

    /**
     * Chosen in onAttach: on Android 10 (Q) and above the app-specific external files directory,
     * below that the directory EPIMApplication returns; DownloadTask writes under it.
     */
    private File storageDir;

    /**
     * Kept from the attach context so the background copy can open the content URI without going
     * back to the fragment.
     */
    private ContentResolver contentResolver;

    /**
     * Package-visible so DeleteConfirmListener can call it; onAttach casts the host to this type,
     * so a host that does not implement it throws ClassCastException on attach.
     */
    AttachmentDialogListener listener;

    /**
     * Set in onPreExecute and cleared in onPostExecute or onCancelled; dismissed with the view,
     * which a save that is still running outlives.
     */
    private ProgressDialog progressDialog;

    /**
     * Watches for files created in the ".Attachment" folder under FileManager's path; its onEvent
     * is empty.
     */
    private DirectoryFileObserver fileObserver;

    /**
     * The id is kept in the arguments bundle, so it is still there when the fragment is recreated.
     */
    public static AttachmentDialogFragment newInstance(Long attachmentId) {
        AttachmentDialogFragment fragment = new AttachmentDialogFragment();
        Bundle args = new Bundle();
        args.putLong(ATTACHMENT_ID_KEY, attachmentId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.listener = (AttachmentDialogListener)context;
        this.contentResolver = context.getContentResolver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            storageDir = context.getExternalFilesDir(null);
        } else {
            storageDir = EPIMApplication.getExternalStorageDirectory(context);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the title and applies the current theme from ThemeManager; setStyle has to run
        // before the dialog is created.
        setStyle(DialogFragment.STYLE_NO_TITLE, ThemeManager.getThemeRes());
        File saveDir = new File(FileManager.getAbsolutePath(getContext(), false), ".Attachment");
        fileObserver = new DirectoryFileObserver(saveDir.getAbsolutePath());
        fileObserver.startWatching();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.view_attachment_dialog_choose_action, container);

        // Pins the window to the bottom edge at full width and content height, with the
        // DialogAnimation style, so the dialog sits like a bottom sheet.
        WindowManager.LayoutParams wlp = getDialog().getWindow().getAttributes();
        wlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setAttributes(wlp);
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        getDialog().setCanceledOnTouchOutside(true);

        // getLong gives 0 when the key is absent, and the repository is then queried with id 0.
        Long attachmentId = getArguments().getLong(ATTACHMENT_ID_KEY);

        AttachmentRepository<Attachment> attachmentRepository = DBEpimHelper.getInstance(getContext()).getAttachmentRepository();
        attachment = attachmentRepository.get(attachmentId.longValue());

        // Delete opens a confirmation first; the actual removal happens in DeleteConfirmListener.
        rootView.findViewById(R.id.attachment_delete).setOnClickListener(new DeleteClickListener(this, attachmentRepository));

        rootView.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File file = new File(attachment.getFilePath());
                // Share and open use the same authority string; it has to match a FileProvider the
                // app declares, or getUriForFile throws.
                Uri contentUri = FileProvider.getUriForFile(getActivity(), "com.priralor.android.essentialpim.provider", file);
                // Copying runs off the main thread, and DownloadTask reads the URI through
                // contentResolver.
                new DownloadTask().execute(contentUri);
            }
        });

        rootView.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                File file = new File(attachment.getFilePath());
                Uri uri = FileProvider.getUriForFile(getActivity(), "com.priralor.android.essentialpim.provider", file);

                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                // The type is fixed to text/plain whatever the file holds.
                shareIntent.setType("text/plain");
                startActivity(Intent.createChooser(shareIntent, null));
            }
        });

        rootView.findViewById(R.id.open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File file = new File(attachment.getFilePath());
                Uri contentUri = FileProvider.getUriForFile(getActivity(), "com.priralor.android.essentialpim.provider", file);

                // The MIME type comes from the provider so a matching viewer is offered; getType
                // returns null when the type is unknown.
                String type = getActivity().getContentResolver().getType(contentUri);

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(contentUri, type);

                // Read and write grants on the content URI let the receiving app open a file it
                // has no path access to.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // When no app handles the type, a toast replaces the crash from
                // ActivityNotFoundException.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getContext(), "No handler for this type of file.", Toast.LENGTH_LONG).show();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (fileObserver != null) fileObserver.stopWatching();
        if (progressDialog != null) progressDialog.dismiss();
    }

    @Override
    public void onDetach() {
        // Cleared before the superclass call so the host activity is not called after detach.
        this.listener = null;
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Takes the content URI as its one parameter and yields true only when the copy finished
     * without an IOException.
     */
    private class DownloadTask extends AsyncTask<Uri, Void, Boolean> {
        // The results are told through the application, as the dialog may be gone by then.
        private final Context appContext = getContext().getApplicationContext();

        @Override
        protected Boolean doInBackground(Uri... uris) {
            try {
                // If the folder cannot be made, creating the output stream throws and the task
                // returns false.
                File downloadDir = new File(storageDir, "Download");
                if (!downloadDir.exists()) {
                    downloadDir.mkdirs();
                }

                // The resolver's stream is cast to FileInputStream to reach its channel, and
                // transferTo copies the whole source size; the target keeps the attachment's
                // filename, and FileOutputStream truncates any existing file of that name.
                FileChannel src = ((FileInputStream) contentResolver.openInputStream(uris[0])).getChannel();
                FileChannel dst = new FileOutputStream(new File(downloadDir, attachment.getFilename())).getChannel();

                try {
                    src.transferTo(0, src.size(), dst);
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // The channels are closed whether or not the copy threw; an IOException from
                    // close replaces the true result and is caught by the outer handler, giving
                    // false.
                    if (src != null) src.close();
                    if (dst != null) dst.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onCancelled(Boolean result) {
            super.onCancelled(result);
            // Runs in place of onPostExecute when the task is cancelled and reports failure.
            progressDialog.dismiss();
            progressDialog = null;
            Toast.makeText(appContext, appContext.getString(R.string.message_attachment_saving_failed), Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // The dialog is cleared before the result toast; the success message is filled with
            // the "Download" folder name.
            progressDialog.dismiss();
            progressDialog = null;

            if (result) {
                String message = appContext.getString(R.string.message_attachment_saving_success, "Download");
                Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(appContext, appContext.getString(R.string.message_attachment_saving_failed), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Built from the fragment's context, so the task has to start while the fragment is
            // attached.
            progressDialog = new ProgressDialog(getContext());

            progressDialog.setMessage(getContext().getString(R.string.message_saving_attachment));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

    /**
     * Registered only for CREATE events in the given directory.
     */
    public static class DirectoryFileObserver extends FileObserver {
        String path;

        public DirectoryFileObserver(String path) {
            super(path, FileObserver.CREATE);
            this.path = path;
        }

        @Override
        public void onEvent(int event, @Nullable String path) {
        }
    }
}
