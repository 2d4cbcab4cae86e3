/*
 * Removes files from the attachment folder that no stored attachment points to, working in the
 * background. start wraps a plain intent and enqueues it under JOB_ID. JobIntentService then calls
 * onHandleWork off the main thread, which lists the folder once and queries the attachment
 * repository for each regular file.
 */
package com.priralor.android.essentialpim.services;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.priralor.android.essentialpim.SQLiteRepository;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.managers.FileManager;
import com.priralor.android.essentialpim.models.Attachment;
import com.priralor.android.essentialpim.specifications.AttachmentByFilePath;

import java.io.File;

/**
 * A {@link JobIntentService} that deletes files in the attachment folder
 * which no stored attachment refers to.
 */
public class ClearFileIntentService extends JobIntentService {

    /**
     * JobIntentService needs the same job id for all work enqueued for this class.
     */
    static final int JOB_ID = 5000;

    static void enqueue(Context context, Intent work) {
        enqueueWork(context, ClearFileIntentService.class, JOB_ID, work);
    }

    public ClearFileIntentService() {
    }

    public static void start(Context from) {
        Intent intent = new Intent(from, ClearFileIntentService.class);
        enqueue(from, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        if (intent != null) {
            File folder = FileManager.getAttachmentPath(getApplicationContext());
            if (folder.exists()) {
                SQLiteRepository<Attachment> attachmentRepository = DBEpimHelper.getInstance(getApplicationContext()).getAttachmentRepository();
                File[] files = folder.listFiles();
                Attachment attachment;
                for (File file : files) {
                    if (file.isFile()) {
                        // A file is kept only when a stored attachment has exactly its absolute
                        // path. Subdirectories are never examined or removed.
                        attachment = attachmentRepository.getFirst(new AttachmentByFilePath(file.getAbsolutePath()));
                        if (attachment == null) {
                            file.delete();
                        }
                    }
                }
            }
        }
    }
}
