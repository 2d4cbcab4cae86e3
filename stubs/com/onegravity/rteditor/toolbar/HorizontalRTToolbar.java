/*
 * Stand-in for the rich-text editor library (com.onegravity.rteditor), outside code that no
 * registry serves in the form this project calls: a small working replacement, written for this
 * project.
 */
package com.onegravity.rteditor.toolbar;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.onegravity.rteditor.RTEditText;
import com.onegravity.rteditor.RTManager;
import com.onegravity.rteditor.effects.CharacterEffect;
import com.onegravity.rteditor.effects.Effects;
import com.onegravity.rteditor.effects.ImageEffect;

/**
 * A row of editor buttons. Its child views act by their id's resource name (or the toolbar_*
 * name of the same button): rte_bold, rte_italic, rte_underline, rte_strikethrough, rte_undo,
 * rte_redo, rte_gallery_item, rte_camera_item, rte_image_larger, rte_image_smaller,
 * rte_image_rotate_left, rte_image_rotate_right.
 */
public class HorizontalRTToolbar extends LinearLayout implements View.OnClickListener {

    private static final int IMAGE_SIZE_STEP = 10;

    private RTManager mManager;

    public HorizontalRTToolbar(Context context) {
        super(context);
    }

    public HorizontalRTToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalRTToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setToolbarListener(RTManager manager) {
        mManager = manager;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        listenToButtons(this);
    }

    private void listenToButtons(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getId() != View.NO_ID && actionOf(child) != null) {
                child.setOnClickListener(this);
            }
            if (child instanceof ViewGroup) {
                listenToButtons((ViewGroup) child);
            }
        }
    }

    private String actionOf(View view) {
        try {
            String name = getResources().getResourceEntryName(view.getId());
            if (name.startsWith("rte_")) {
                return name;
            }
            // the toolbar_* names of the contacts' and passwords' note toolbars
            switch (name) {
                case "toolbar_bold": return "rte_bold";
                case "toolbar_italic": return "rte_italic";
                case "toolbar_underline": return "rte_underline";
                case "toolbar_strikethrough": return "rte_strikethrough";
                case "toolbar_undo": return "rte_undo";
                case "toolbar_redo": return "rte_redo";
                case "toolbar_image": return "rte_gallery_item";
                case "toolbar_image_capture": return "rte_camera_item";
                default: return null;
            }
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    @Override
    public void onClick(View view) {
        String action = actionOf(view);
        if (mManager == null || action == null) {
            return;
        }
        switch (action) {
            case "rte_gallery_item":
                mManager.onPickImage();
                return;
            case "rte_camera_item":
                mManager.onCaptureImage();
                return;
            case "rte_undo":
                mManager.onUndo();
                return;
            case "rte_redo":
                mManager.onRedo();
                return;
            default:
                break;
        }
        RTEditText editor = mManager.getActiveEditor();
        if (editor == null) {
            return;
        }
        // Only bold, italic, underline, strikethrough and image resizing or rotation reach the
        // editor here. Any other rte_* button, such as font, size, color, alignment or list
        // buttons, gets a click listener but does nothing in this stub, unlike the library's
        // toolbar, which applies those effects.
        switch (action) {
            case "rte_bold":
                toggle(editor, Effects.BOLD);
                break;
            case "rte_italic":
                toggle(editor, Effects.ITALIC);
                break;
            case "rte_underline":
                toggle(editor, Effects.UNDERLINE);
                break;
            case "rte_strikethrough":
                toggle(editor, Effects.STRIKETHROUGH);
                break;
            case "rte_image_larger":
                editor.applyEffect(Effects.IMAGE, IMAGE_SIZE_STEP);
                break;
            case "rte_image_smaller":
                editor.applyEffect(Effects.IMAGE, -IMAGE_SIZE_STEP);
                break;
            case "rte_image_rotate_left":
                editor.applyEffect(Effects.IMAGE, ImageEffect.ROTATE_LEFT);
                break;
            case "rte_image_rotate_right":
                editor.applyEffect(Effects.IMAGE, ImageEffect.ROTATE_RIGHT);
                break;
            default:
                break;
        }
    }

    private static void toggle(RTEditText editor, CharacterEffect effect) {
        editor.applyEffect(effect, !effect.existsInSelection(editor));
    }
}
