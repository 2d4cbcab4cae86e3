/*
 * Stand-in for the rich-text editor library (com.onegravity.rteditor), outside code that no
 * registry serves in the form this project calls: a small working replacement, written for this
 * project.
 */
package com.onegravity.rteditor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.onegravity.rteditor.api.RTApi;
import com.onegravity.rteditor.api.media.RTImage;
import com.onegravity.rteditor.effects.Effects;
import com.onegravity.rteditor.spans.ImageSpan;
import com.onegravity.rteditor.spans.LinkSpan;
import com.onegravity.rteditor.spans.MediaSpan;
import com.onegravity.rteditor.spans.SearchHighlightSpan;
import com.onegravity.rteditor.toolbar.HorizontalRTToolbar;
import com.onegravity.rteditor.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Connects rich-text editors with their toolbars: effects, undo/redo, pictures from the gallery
 * or the camera, search highlighting, and the clean-up of picture files on leaving.
 */
public class RTManager {

    private static final String STATE_ADDED_MEDIA = "com.onegravity.rteditor.RTManager.addedMedia";
    private static final String STATE_CAMERA_FILE = "com.onegravity.rteditor.RTManager.cameraFile";
    private static final int MAX_UNDO = 50;
    private static final int SEARCH_COLOR = Color.YELLOW;
    private static final int SEARCH_CURRENT_COLOR = 0xFFFF9800;
    private static final int DEFAULT_IMAGE_WIDTH = 70;

    private final RTApi mApi;
    private final Map<RTEditText, UndoWatcher> mEditors = new IdentityHashMap<>();
    private final List<HorizontalRTToolbar> mToolbars = new ArrayList<>();
    /** Pictures put into texts while this manager lives. */
    private final Set<RTImage> mAddedMedia = new HashSet<>();
    /** Pictures in texts of editors that were unregistered. */
    private final Set<RTImage> mKeptMedia = new HashSet<>();
    private RTEditText mActiveEditor;
    private String mCameraFile;

    public RTManager(RTApi api, Bundle savedInstanceState) {
        mApi = api;
        if (savedInstanceState != null) {
            ArrayList<String> added = savedInstanceState.getStringArrayList(STATE_ADDED_MEDIA);
            if (added != null) {
                for (String path : added) {
                    mAddedMedia.add(new RTImage(path));
                }
            }
            mCameraFile = savedInstanceState.getString(STATE_CAMERA_FILE);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        ArrayList<String> added = new ArrayList<>();
        for (RTImage image : mAddedMedia) {
            added.add(image.getFilePath());
        }
        outState.putStringArrayList(STATE_ADDED_MEDIA, added);
        outState.putString(STATE_CAMERA_FILE, mCameraFile);
    }

    public void registerEditor(RTEditText editor, boolean useRTFormatting) {
        if (mEditors.containsKey(editor)) {
            return;
        }
        editor.register(this, mApi.getMediaFactory());
        editor.mUseRTFormatting = useRTFormatting;
        UndoWatcher watcher = new UndoWatcher(editor);
        editor.addTextChangedListener(watcher);
        mEditors.put(editor, watcher);
        if (mActiveEditor == null || editor.hasFocus()) {
            mActiveEditor = editor;
        }
    }

    public void unregisterEditor(RTEditText editor) {
        UndoWatcher watcher = mEditors.remove(editor);
        if (watcher != null) {
            editor.removeTextChangedListener(watcher);
            mKeptMedia.addAll(mediaOf(editor));
        }
        editor.unregister();
        if (mActiveEditor == editor) {
            mActiveEditor = mEditors.isEmpty() ? null : mEditors.keySet().iterator().next();
        }
    }

    /**
     * The toolbarContainer argument is ignored in this stub, so no toolbar is shown or hidden as
     * editors gain or lose focus; in the library, the container is handed to the toolbar so that
     * its visibility can follow the editor focus.
     */
    public void registerToolbar(ViewGroup toolbarContainer, HorizontalRTToolbar toolbar) {
        toolbar.setToolbarListener(this);
        mToolbars.add(toolbar);
    }

    void setActiveEditor(RTEditText editor) {
        if (mEditors.containsKey(editor)) {
            mActiveEditor = editor;
        }
    }

    public RTEditText getActiveEditor() {
        return mActiveEditor;
    }

    // ----- undo / redo -----

    public void clearUndoRedoStacks(RTEditText editor) {
        UndoWatcher watcher = mEditors.get(editor);
        if (watcher != null) {
            watcher.mUndo.clear();
            watcher.mRedo.clear();
        }
    }

    public void onUndo() {
        UndoWatcher watcher = mActiveEditor == null ? null : mEditors.get(mActiveEditor);
        if (watcher != null && !watcher.mUndo.isEmpty()) {
            watcher.mRedo.push(watcher.snapshot());
            watcher.restore(watcher.mUndo.pop());
        }
    }

    public void onRedo() {
        UndoWatcher watcher = mActiveEditor == null ? null : mEditors.get(mActiveEditor);
        if (watcher != null && !watcher.mRedo.isEmpty()) {
            watcher.mUndo.push(watcher.snapshot());
            watcher.restore(watcher.mRedo.pop());
        }
    }

    // ----- search -----

    /**
     * Highlights the matches of query in the editor and fills lines with the line of each match
     * (lines is cleared first); the match at index currentLine gets the current-match colour.
     * Returns whether anything matched.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public boolean onSearch(String query, List lines, RTEditText editor, int currentLine) {
        lines.clear();
        if (editor == null) {
            return false;
        }
        return Effects.SEARCH_HIGHLIGHT.applyToSelection(editor, SEARCH_COLOR, SEARCH_CURRENT_COLOR,
                query == null ? "" : query, (List<Integer>) lines, currentLine);
    }

    public void clearSearch() {
        for (RTEditText editor : mEditors.keySet()) {
            Editable text = editor.getText();
            for (SearchHighlightSpan span : text.getSpans(0, text.length(), SearchHighlightSpan.class)) {
                text.removeSpan(span);
            }
        }
    }

    /**
     * Takes the links that were made from web addresses off all texts.
     */
    public void clearUrlSpan() {
        for (RTEditText editor : mEditors.keySet()) {
            LinkSpan.removeAutomaticLinks(editor.getText());
        }
    }

    // ----- pictures -----

    public void onPickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        mApi.getProxy().startActivityForResult(intent, Constants.MediaAction.PICK_PICTURE.requestCode(), this::onActivityResult);
    }

    public void onCaptureImage() {
        Context context = mApi.getContext();
        File file = mApi.getMediaFactory().createImageFile("image/jpeg");
        mCameraFile = file.getAbsolutePath();
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mApi.getProxy().startActivityForResult(intent, Constants.MediaAction.CAPTURE_PICTURE.requestCode(), this::onActivityResult);
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        Constants.MediaAction action = Constants.MediaAction.fromRequestCode(requestCode);
        if (action == Constants.MediaAction.CAPTURE_PICTURE && mCameraFile != null) {
            File file = new File(mCameraFile);
            mCameraFile = null;
            if (resultCode == Activity.RESULT_OK && file.length() > 0) {
                insertImage(new RTImage(file.getAbsolutePath()));
            } else {
                file.delete();
            }
        } else if (action == Constants.MediaAction.PICK_PICTURE && resultCode == Activity.RESULT_OK
                && data != null && data.getData() != null) {
            Uri uri = data.getData();
            Context context = mApi.getContext();
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                if (in != null) {
                    insertImage(mApi.getMediaFactory().createImage(in, displayName(context, uri),
                            context.getContentResolver().getType(uri)));
                }
            } catch (IOException | SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    private static String displayName(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (RuntimeException ignored) {
        }
        return uri.getLastPathSegment();
    }

    /**
     * Puts the picture into the active editor at the cursor.
     */
    public void insertImage(RTImage image) {
        RTEditText editor = mActiveEditor;
        if (editor == null || !editor.usesRTFormatting()) {
            return;
        }
        Editable text = editor.getText();
        int start = Math.max(0, editor.getSelectionStart());
        int end = Math.max(start, editor.getSelectionEnd());
        mAddedMedia.add(image);
        text.replace(start, end, "\uFFFC");
        text.setSpan(new ImageSpan(image, false, DEFAULT_IMAGE_WIDTH, 0), start, start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        editor.setSelection(start + 1);
    }

    // ----- leaving -----

    /**
     * isSaved: the texts were stored. Pictures put in during this session are deleted when
     * nothing was stored or when they are no longer in any text; pictures the texts held at the
     * start are deleted when they were taken out and stored media need not be kept.
     */
    public void onDestroy(boolean isSaved) {
        Set<RTImage> present = new HashSet<>(mKeptMedia);
        Set<RTImage> original = new HashSet<>();
        Set<RTImage> removed = new HashSet<>();
        for (RTEditText editor : mEditors.keySet()) {
            present.addAll(mediaOf(editor));
            original.addAll(editor.mOriginalMedia);
            removed.addAll(editor.mRemovedMedia);
        }
        for (RTImage image : mAddedMedia) {
            if (!isSaved || !present.contains(image)) {
                image.remove();
            }
        }
        if (isSaved && !mApi.getMediaFactory().keepStoredMedia()) {
            for (RTImage image : original) {
                if (removed.contains(image) && !present.contains(image)) {
                    image.remove();
                }
            }
        }
        onDestroyKeepMedia();
    }

    /**
     * Lets go of editors and toolbars and deletes no file.
     */
    public void onDestroyKeepMedia() {
        for (RTEditText editor : new ArrayList<>(mEditors.keySet())) {
            unregisterEditor(editor);
        }
        for (HorizontalRTToolbar toolbar : mToolbars) {
            toolbar.setToolbarListener(null);
        }
        mToolbars.clear();
        mAddedMedia.clear();
        mKeptMedia.clear();
    }

    private static Set<RTImage> mediaOf(TextView editor) {
        Set<RTImage> media = new HashSet<>();
        CharSequence text = editor.getText();
        if (text instanceof Spanned) {
            for (MediaSpan span : ((Spanned) text).getSpans(0, text.length(), MediaSpan.class)) {
                media.add(span.getMedia());
            }
        }
        return media;
    }

    /**
     * Records the text before each change of one editor, for undo.
     */
    private static class UndoWatcher implements TextWatcher {
        final RTEditText mEditor;
        final Deque<Object[]> mUndo = new ArrayDeque<>();
        final Deque<Object[]> mRedo = new ArrayDeque<>();
        boolean mRestoring;

        UndoWatcher(RTEditText editor) {
            mEditor = editor;
        }

        Object[] snapshot() {
            return new Object[] {new SpannableStringBuilder(mEditor.getText()), mEditor.getSelectionStart()};
        }

        void restore(Object[] state) {
            mRestoring = true;
            try {
                CharSequence text = (CharSequence) state[0];
                mEditor.setText(text, TextView.BufferType.EDITABLE);
                mEditor.addSpanWatcher();
                mEditor.setSelection(Math.max(0, Math.min((Integer) state[1], text.length())));
            } finally {
                mRestoring = false;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (!mRestoring) {
                mUndo.push(snapshot());
                while (mUndo.size() > MAX_UNDO) {
                    mUndo.removeLast();
                }
                mRedo.clear();
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
