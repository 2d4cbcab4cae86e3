/*
 * Alert dialog that edits a group name and a rich-text note, then hands both to an
 * OnRenameListener when OK is pressed. The constructor inflates the layout, registers the note
 * editor and a reduced formatting toolbar with an RTManager, and sets up the buttons. onStart then
 * puts this dialog's onClick on the OK button, so OK no longer closes the dialog by itself and the
 * listener, which receives the dialog, decides when to close it. setText loads existing values,
 * and onClick sends the note as single-line HTML.
 */
package com.priralor.android.contacts.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.onegravity.rteditor.RTEditText;
import com.onegravity.rteditor.RTManager;
import com.onegravity.rteditor.api.RTApi;
import com.onegravity.rteditor.api.RTMediaFactoryImpl;
import com.onegravity.rteditor.api.RTProxyImpl;
import com.onegravity.rteditor.api.format.RTFormat;
import com.onegravity.rteditor.toolbar.HorizontalRTToolbar;
import com.priralor.android.essentialpim.R;

public class RenameGroupDialog extends AlertDialog implements View.OnClickListener {
    private final EditText nameField;
    private final RTEditText noteEditor;
    private final HorizontalRTToolbar toolbar;
    private final ViewGroup toolbarContainer;
    private final OnRenameListener listener;
    /**
     * Holds the registered editor and toolbar and their undo/redo stacks.
     */
    private final RTManager richTextManager;

    public RenameGroupDialog(Context context, OnRenameListener onRename) {
        super(context);
        listener = onRename;


        // Inflated without a parent; the view is attached later through setView.
        View contentFrame = LayoutInflater.from(context).inflate(R.layout.rename_group_dialog, null);
        nameField = contentFrame.findViewById(R.id.group_name_edit);
        noteEditor = contentFrame.findViewById(R.id.rich_notes_editor);

        // create RTManager
        RTApi rtApi = new RTApi(context, new RTProxyImpl(getOwnerActivity()), new RTMediaFactoryImpl(context, true));
        // Starts from an empty Bundle, so no earlier editor state is restored.
        richTextManager = new RTManager(rtApi, new Bundle());


        richTextManager.registerEditor(noteEditor, true);

        toolbarContainer = contentFrame.findViewById(R.id.rich_text_toolbar_container);

        // hide the toolbar actions not used for group notes
        View v = toolbarContainer.findViewById(R.id.toolbar_redo);
        v.setVisibility(View.GONE);
        v = toolbarContainer.findViewById(R.id.toolbar_extra_1);
        v.setVisibility(View.GONE);
        v = toolbarContainer.findViewById(R.id.toolbar_fontcolor);
        v.setVisibility(View.GONE);
        v = toolbarContainer.findViewById(R.id.toolbar_italic);
        v.setVisibility(View.GONE);
        v = toolbarContainer.findViewById(R.id.toolbar_align_left);
        v.setVisibility(View.GONE);
        v = toolbarContainer.findViewById(R.id.toolbar_bgcolor);
        v.setVisibility(View.GONE);
        v = toolbarContainer.findViewById(R.id.toolbar_align_right);
        v.setVisibility(View.GONE);
        v = toolbarContainer.findViewById(R.id.toolbar_extra_2);
        v.setVisibility(View.GONE);
        v = toolbarContainer.findViewById(R.id.toolbar_extra_3);
        v.setVisibility(View.GONE);
        v = toolbarContainer.findViewById(R.id.toolbar_superscript);
        v.setVisibility(View.GONE);
        v = toolbarContainer.findViewById(R.id.toolbar_strikethrough);
        v.setVisibility(View.GONE);
        v = toolbarContainer.findViewById(R.id.toolbar_bold);
        v.setVisibility(View.GONE);
        v = toolbarContainer.findViewById(R.id.toolbar_font);
        v.setVisibility(View.GONE);
        v = toolbarContainer.findViewById(R.id.toolbar_fontsize);
        v.setVisibility(View.GONE);
        v = toolbarContainer.findViewById(R.id.toolbar_underline);
        v.setVisibility(View.GONE);
        v = toolbarContainer.findViewById(R.id.toolbar_image_capture);
        v.setVisibility(View.GONE);
        v = toolbarContainer.findViewById(R.id.toolbar_image);
        v.setVisibility(View.GONE);
        v = toolbarContainer.findViewById(R.id.toolbar_align_center);
        v.setVisibility(View.GONE);

        // The toolbar is looked up in the whole content frame, not only inside the container.
        toolbar = contentFrame.findViewById(R.id.rich_text_toolbar);

        // Registered after the unwanted actions are hidden; only the visible buttons can be
        // pressed.
        richTextManager.registerToolbar(toolbarContainer, toolbar);


        // Selecting all on focus lets typing replace the old name at once.
        nameField.setSelectAllOnFocus(true);
        nameField.setSingleLine();
        nameField.setInputType(android.text.InputType.TYPE_CLASS_TEXT |
                android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        TypedValue typedvalueattr = new TypedValue();
        int[] attribute = new int[] {2130968983};
        TypedArray array = context.obtainStyledAttributes(typedvalueattr.data, attribute);
        // Pixel padding read from the theme attribute, or -1 if the theme does not set it; the
        // array is recycled right after the read.
        int padding = array.getDimensionPixelSize(0, -1);
        array.recycle();

        // The same padding is used on all four sides of the content.
        setView(contentFrame, padding, padding, padding, padding);

        // No handler is given here; onStart installs the real OK handler once the button exists.
        setButton(AlertDialog.BUTTON_POSITIVE, context.getText(R.string.alert_button_ok),
                (DialogInterface.OnClickListener) null);
        // Cancel hides the keyboard, then the dialog closes as usual.
        setButton(AlertDialog.BUTTON_NEGATIVE, context.getText(R.string.alert_button_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hideKeybord();
                    }
                });
    }

    public void hideKeybord() {
        InputMethodManager inputManager = (InputMethodManager)
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The note editor's window token is used, and it is the same window as the name field.
        inputManager.hideSoftInputFromWindow(noteEditor.getWindowToken(), 0);
    }

    @Override
    public void onClick(View view) {
        if ((listener != null)) {
            // If the editor is missing, the note is sent as an empty string.
            String text="";
            if(noteEditor!=null)
                text = noteEditor.getText(RTFormat.HTML, false).replace("\r", "").replace("\n", "");
            // Removes one leftover run of nested empty font tags of the form </font><font
            // ...\"><font ...\"></font> from the HTML. The name is sent untrimmed.
            text = text.replaceAll("</font><font .*?\"><font .*?\"></font>", "");

            listener.onTextSet(this, nameField.getText().toString(), text);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // getButton only returns the button after the dialog has created its views, which is why
        // the handler is set here rather than in the constructor.
        getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(this);
        showKeybord();
    }

    public void setText(String text, String note) {
        // The name is trimmed before it is shown.
        nameField.setText(text.trim());
        if (!TextUtils.isEmpty(note)) {
            // Carriage returns are dropped and line feeds become <br/>, so plain-text line breaks
            // survive in the HTML editor. An empty note leaves the editor unchanged.
            noteEditor.setRichTextEditing(true, note.trim().replace("\r", "").replace("\n", "<br/>"));
            // Clearing the stacks stops undo from erasing the loaded note.
            richTextManager.clearUndoRedoStacks(noteEditor);
        }
    }

    public void showKeybord() {
        // Asks for the soft keyboard to show and the window to resize around it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    public interface OnRenameListener {
        void onTextSet(RenameGroupDialog dialog, String text, String note);
    }

}
