/*
 * Media factory for the rich-text editor that keeps every media type in one note-image directory.
 * The constructor resolves that path through FileManager, creates the directory when it is absent,
 * and records the default display's size in pixels. getAbsolutePath then returns that same path
 * whatever media type is asked for.
 */
package com.priralor.android.notes;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import com.priralor.android.essentialpim.managers.FileManager;
import com.onegravity.rteditor.api.RTMediaFactoryImpl;
import com.onegravity.rteditor.api.media.RTMediaType;

import java.io.File;

public class NoteMediaFactoryImpl extends RTMediaFactoryImpl {
    private String notePath;
    private int screenWidth;
    private int screenHeight;


    public NoteMediaFactoryImpl(Context context, boolean keepStoredMedia) {
        super(context, keepStoredMedia);
        notePath = FileManager.getNoteSheetImagePath(context);
        File file = new File(notePath);
        // mkdirs also creates any missing parent directories.
        if (!file.exists()) {
            file.mkdirs();
        }
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        screenWidth = size.x;
        screenHeight = size.y;
    }

    /**
     * The type argument is ignored, so every media type resolves to the same directory.
     */
    @Override
    protected String getAbsolutePath(RTMediaType type) {
        return notePath;
    }
}
