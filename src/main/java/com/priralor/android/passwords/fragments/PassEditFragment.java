/*
 * Edits one password entry shown by PassEditActivity, from loading to saving. onAttach loads the
 * entry (decrypting it when it already exists), its tags, groups, additional field types and
 * attachments, and keeps a clone for change detection. onActivityCreated then runs initViews to
 * build the views and updateFragment to fill them. savePass reads the views back, encrypts the
 * entry and stores it with its tag references only when it differs from the clone. The
 * additional-field rows are held in four parallel lists whose indexes must stay aligned with
 * passwordContainer's field list, and attachments keep the same kind of index alignment with their
 * rows.
 */
package com.priralor.android.passwords.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.collection.LongSparseArray;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.priralor.android.contacts.activities.AdditionalFieldsManageActivity;
import com.priralor.android.contacts.database.repository.FieldTypeRepository;
import com.priralor.android.contacts.models.types.Type;
import com.priralor.android.epim_lib.dialogs.RenameDialog;
import com.priralor.android.essentialpim.ImportAttachmentAsyncTask;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.essentialpim.SQLiteRepository;
import com.priralor.android.essentialpim.TagTokenizer;
import com.priralor.android.essentialpim.activities.TagActivity;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.database.repository.AttachmentRepository;
import com.priralor.android.essentialpim.database.repository.TagRepository;
import com.priralor.android.essentialpim.dialogs.TagDialogFragmentMultiChoice2;
import com.priralor.android.essentialpim.models.Attachment;
import com.priralor.android.essentialpim.models.AttachmentRef;
import com.priralor.android.essentialpim.models.DeletedCloudFile;
import com.priralor.android.essentialpim.models.Tag;
import com.priralor.android.essentialpim.models.TagRef;
import com.priralor.android.essentialpim.specifications.AttachmentRefByObjectGlobalId;
import com.priralor.android.essentialpim.specifications.TagByValue;
import com.priralor.android.essentialpim.utils.TagInputfilter;
import com.priralor.android.essentialpim.utils.TagTextWatcher;
import com.priralor.android.passwords.activities.LockableActivity;
import com.priralor.android.passwords.activities.PassEditActivity;
import com.priralor.android.passwords.adapters.SelectTypeAdapter;
import com.priralor.android.passwords.database.DBPassHelper;
import com.priralor.android.passwords.database.repository.GroupRepository;
import com.priralor.android.passwords.database.repository.PasswordRootRepository;
import com.priralor.android.passwords.managers.MasterPasswordManager;
import com.priralor.android.passwords.models.AdditionalField;
import com.priralor.android.passwords.models.AdditionalFieldType;
import com.priralor.android.passwords.models.Group;
import com.priralor.android.passwords.models.PasswordContainer;
import com.priralor.android.passwords.widget.MultiSelectionSpinnerGroup;
import com.google.android.material.snackbar.Snackbar;
import com.onegravity.rteditor.RTEditText;
import com.onegravity.rteditor.api.format.RTFormat;
import com.onegravity.rteditor.toolbar.HorizontalRTToolbar;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

/**
 * Besides being a Fragment, it receives attachment import callbacks and tag dialog results, and it
 * serves as the text watcher, editor action listener and key listener of the rich notes editor.
 */
public class PassEditFragment extends Fragment
        implements ImportAttachmentAsyncTask.ProcessListener,
        TagDialogFragmentMultiChoice2.TagDialogMultiChoice2FragmentListener, TextWatcher, TextView.OnEditorActionListener, View.OnKeyListener {

    /**
     * The entry being edited, in decrypted form, which savePass replaces with the encrypted copy
     * before storing it.
     */
    private PasswordContainer passwordContainer;
    /**
     * Clone taken at the end of loading in onAttach, after any preselected group is added, so that
     * savePass can skip storage when equals reports no change.
     */
    private PasswordContainer originalContainer;
    /**
     * True when the activity intent has no "operation" extra or its value is 0.
     */
    private boolean isNew;
    private List<Group> groups;
    private List<AdditionalFieldType> additionalFieldTypes;
    /**
     * Map of the same types keyed by id, whose indexOfKey order serves as a spinner position in
     * updateFragment and getTypeIdsPosition.
     */
    private LongSparseArray<AdditionalFieldType> additionalFieldTypeMap;
    private FieldTypeRepository<AdditionalFieldType> additionalFieldTypeRepository;

    // encryption stuff
    private MasterPasswordManager masterPasswordManager;

    private TagRepository tagRepository;
    private List<Tag> tags;
    private InputFilter tagInputFilter;
    private TextWatcher tagTextWatcher;
    /**
     * Padding and size in pixels for the tag chips drawn by TagTextWatcher.setTagSpan, computed in
     * onAttach from 3dp and 28dp.
     */
    private int tagSpanPaddingPx;
    private int tagSpanSizePx;

    private AttachmentRepository<Attachment> attachmentRepository;
    /**
     * Parallel by index with attachmentLayouts and attachmentDeleteButtons, which both delete and
     * import rely on.
     */
    private List<Attachment> attachments;
    private SQLiteRepository<DeletedCloudFile> deletedCloudFileRepository;
    private SQLiteBaseObjectRepository<AttachmentRef> attachmentRefRepository;
    private List<LinearLayout> attachmentLayouts;
    private List<ImageButton> attachmentDeleteButtons;

    private View defaultFocusView; //view to focus when focus is not set
    /**
     * Start and length of the latest notes change, stored by onTextChanged so that
     * afterTextChanged can cut out the inserted text.
     */
    private int changeStart;
    private int changeCount;
    /**
     * Set by notes focus changes and edits, and cleared by onScrollChanged once notes is focused
     * or by updateFragment after loading.
     */
    boolean needsScrollCheck = false;
    /**
     * Raised on every notes change and lowered by afterTextChanged, so each change is inspected
     * once.
     */
    boolean isNewLineInput = false;
    /**
     * Raised around the scrolls this fragment makes itself, so that onScrollChanged ignores them.
     */
    boolean isProgrammaticScroll;
    /**
     * Stored title, which may contain HTML, because savePass keeps it when the visible text is
     * unchanged.
     */
    private String originalTitle;

    private EditText titleEdit;
    private EditText usernameEdit;
    private EditText passwordEdit;
    private EditText urlEdit;
    private RTEditText notesEdit;
    private View backFocusView;
    private LinearLayout extraLayout;
    private Button generatorButton;
    private MultiSelectionSpinnerGroup groupSpinner;
    private LinearLayout additionalFieldsLayout;
    /**
     * Parallel lists with one entry per additional field row, indexed the same as
     * passwordContainer.getAdditionalFields().
     */
    private ArrayList<LinearLayout> additionalFieldLayouts;
    private ArrayList<Spinner> typeSpinners;
    private ArrayList<EditText> valueEdits;
    private ArrayList<ImageButton> removeFieldButtons;
    private Button addAdditionalFieldButton;
    private MultiAutoCompleteTextView tagsEdit;
    private ImageButton tagsPickButton;
    private Button attachButton;
    private LinearLayout attachmentsLayout;
    private View contentView;
    /**
     * Raised before the file chooser is launched and lowered in onAttach and onActivityResult.
     */
    public boolean doNotLock;

    private NestedScrollView scrollView;

    private DBPassHelper passHelper;
    private PasswordRootRepository passwordRootRepository;
    private GroupRepository groupRepository;

    /**
     * Finds the row by the clicked button's index and removes that same index from the model and
     * from every parallel list, then refilters the remaining spinners so the freed type becomes
     * selectable again.
     */
    private final View.OnClickListener removeFieldListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int i = removeFieldButtons.indexOf(v);
            passwordContainer.getAdditionalFields().remove(i);
            additionalFieldsLayout.removeViewAt(i);
            additionalFieldLayouts.remove(i);
            typeSpinners.remove(i);
            valueEdits.remove(i);
            removeFieldButtons.remove(i);

            filterTypeSpinners(false);
        }
    };

    /**
     * Removes the attachment at the clicked row's index, records it as a deleted cloud file using
     * its filename, eTag and global id, and then bumps the entry's modification date.
     */
    private final View.OnClickListener deleteAttachmentListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int i = attachmentDeleteButtons.indexOf(v);
            attachmentRepository.delete(attachments.get(i));
            // The attachment is read here before attachments.remove, because the remove shifts
            // every later index.
            deletedCloudFileRepository.put(new DeletedCloudFile(null, attachments.get(i).getFilename(), attachments.get(i).getETag(), String.valueOf(attachments.get(i).getGlobalId()), DeletedCloudFile.CLOUD_OBJECT_TYPE_PASSWORD));
            attachments.remove(i);
            attachmentsLayout.removeViewAt(i);
            attachmentLayouts.remove(i);
            attachmentDeleteButtons.remove(i);

            // update password modification date
            ContentValues cv = new ContentValues(2);
            passwordContainer.password.updateLastChanged();
            // The update carries only the row id and the new timestamp.
            cv.put("_id", passwordContainer.password.getId());
            cv.put("updated", passwordContainer.password.getLastChanged());
            passwordRootRepository.getPasswordRepository().update(cv);
        }
    };

    /**
     * Shared by the title, username and tags fields so that focusing any of them switches the
     * keyboard mode.
     */
    private View.OnFocusChangeListener focusListener = this::onFieldFocusChanged;

    public PassEditFragment() {
    }

    /**
     * Supplies tag suggestions for tagsEdit from tagRepository.findTag, reading the "value" column
     * for both display and insertion.
     */
    private class TagCursorAdapter extends CursorAdapter {

        public TagCursorAdapter(Context context, Cursor cursor, boolean autoRequery) {
            super(context, cursor, autoRequery);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(R.layout.pass_tag_suggestion_row, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            String tag = cursor.getString(cursor.getColumnIndex("value"));

            final TextView textView = view.findViewById(android.R.id.text1);
            textView.setText(tag);
        }

        @Override
        public CharSequence convertToString(Cursor cursor) {
            // AutoCompleteTextView inserts the string returned here when a suggestion is picked,
            // so the plain tag value replaces the typed token.
            return cursor.getString(cursor.getColumnIndex("value"));
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            // A null constraint yields a null cursor and so no suggestions.
            if (constraint != null) {
                String text = constraint.toString();
                return tagRepository.findTag(text);
            }

            return  null;
        }
    }

    /**
     * Builds one additional-field row and appends it to every parallel list, so i must equal the
     * current list size because the new entries are read back with get(i). A positive typeId gives
     * an adapter that knows the used ids and preselects that type, while 0, used on initial load,
     * leaves selection to updateFragment.
     */
    private void addAdditionalFieldView(int i, long typeId) {
        LinearLayout extraField = (LinearLayout) LayoutInflater.from(getContext())
                .inflate(R.layout.pass_additional_field_row, additionalFieldsLayout, false);
        additionalFieldLayouts.add(extraField);
        typeSpinners.add(extraField.findViewById(R.id.pass_field_type_spinner));

        SelectTypeAdapter typeAdapter;
        if (typeId > 0) {
            typeAdapter = new SelectTypeAdapter(getContext(), additionalFieldTypes, getUsedTypeIds(), typeId);
        } else {
            typeAdapter = new SelectTypeAdapter(getContext(), additionalFieldTypes);
        }

        typeSpinners.get(i).setAdapter(typeAdapter);


        // The last two adapter positions are actions rather than types: the last opens type
        // management and the one before it adds a new type. With a count of 5, positions 0 to 2
        // are types, 3 adds and 4 manages.
        typeSpinners.get(i).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> adapterView, View view, final int position, final long id) {
                boolean isSameType;
                Spinner spinner = (Spinner) adapterView;
                SelectTypeAdapter typeAdapter = (SelectTypeAdapter)spinner.getAdapter();
                int fieldNumber = typeSpinners.indexOf(spinner);
                if (position == typeAdapter.getCount() - 1) {
                    // manage types
                    Intent intent = new Intent(getContext(), AdditionalFieldsManageActivity.class);
                    intent.putExtra("module_param", AdditionalFieldsManageActivity.MODULE_PASSWORDS);
                    // Request code 11 is matched in onActivityResult, which reloads the types.
                    startActivityForResult(intent, 11);
                    // Reselecting the row's current type keeps the action entry from staying
                    // selected.
                    spinner.setSelection(getTypeIdsPosition(typeAdapter.getSelectedID()));
                } else if (position == typeAdapter.getCount() - 2) {
                    // add type
                    spinner.setSelection(getTypeIdsPosition(typeAdapter.getSelectedID()));
                    final RenameDialog renameDialog = new RenameDialog(getContext(), new RenameDialog.OnRenameListener() {
                        public void onTextSet(RenameDialog dialog, String newName) {
                            AdditionalFieldType type;
                            // An empty name only shows a toast and leaves the dialog open.
                            if (newName.length() == 0) {
                                Toast.makeText(getContext(), R.string.pass_field_type_name_empty, Toast.LENGTH_SHORT).show();
                            } else {
                                type = new AdditionalFieldType(null, null, newName);
                                // The id read from the type right after put keys the map and
                                // becomes the field's type.
                                additionalFieldTypeRepository.put(type);
                                additionalFieldTypes.add(type);
                                additionalFieldTypeMap.put(type.getId(), type);
                                passwordContainer.getAdditionalFields().get(fieldNumber).setType(type.getId());
                                typeAdapter.setSelectedID(type.getId());
                                // Drops rows whose selected type is no longer in the type list and
                                // hands the current list to the remaining adapters.
                                removeUnusedTypes();
                                String filter = getTypeIdsString();
                                // After refiltering, selects the entry just before the two
                                // trailing action entries; with a count of 6 that is position 3.
                                typeAdapter.getFilter().filter(filter, new Filter.FilterListener() {
                                    @Override
                                    public void onFilterComplete(int count) {
                                        spinner.setSelection(spinner.getCount() - 3);
                                    }
                                });

                                // Every other row is refiltered with the same used-ids string so
                                // it reflects the new assignment. The loop index shadows the outer
                                // i.
                                for (int i = 0; i < typeSpinners.size(); i++) {
                                    if (i != fieldNumber) {
                                        SelectTypeAdapter otherAdapter = (SelectTypeAdapter)typeSpinners.get(i).getAdapter();
                                        otherAdapter.getFilter().filter(filter);
                                    }
                                }

                                valueEdits.get(fieldNumber).requestFocus();
                                dialog.hideKeybord();
                                dialog.dismiss();
                            }
                        }
                    });
                    renameDialog.setTitle(R.string.pass_new_field_type_title);
                    renameDialog.show();
                } else {
                    // A real type was chosen, so the value edit is shown with its hint.
                    valueEdits.get(fieldNumber).setVisibility(View.VISIBLE);
                    valueEdits.get(fieldNumber).setHint(getFieldHint(id));
                    // Reselecting the row's current type, which programmatic setSelection calls
                    // also trigger, leaves the model and the filters untouched.
                    isSameType = typeAdapter.getSelectedID() == id;
                    if (!isSameType) {
                        // requireNonNull throws at once if the adapter has no item at this
                        // position.
                        Type addtnalType = Objects.requireNonNull(typeAdapter.getItem(position));
                        passwordContainer.getAdditionalFields().get(fieldNumber).setType(addtnalType.getId());
                        typeAdapter.setSelectedID(id);
                        filterTypeSpinners(false);
                        valueEdits.get(fieldNumber).requestFocus();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The value edit and the remove button join their lists at the same index as the spinner
        // added above.
        valueEdits.add(extraField.findViewById(R.id.pass_field_value_edit));
        removeFieldButtons.add(extraField.findViewById(R.id.pass_field_remove_button));
        removeFieldButtons.get(i).setOnClickListener(removeFieldListener);

        additionalFieldsLayout.addView(extraField);
    }

    /**
     * Appends a row for the attachment at the end, so its index matches the attachment's position
     * in attachments. The filename view is tagged with the attachment id.
     */
    private void addAttachmentView(Attachment attachment) {
        LinearLayout attachField = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.pass_attachment_row, attachmentsLayout, false);
        attachmentLayouts.add(attachField);

        TextView filenameText = attachField.findViewById(R.id.row_name_text);
        filenameText.setText(attachment.getFilename());
        filenameText.setTag(attachment.getId());
        attachmentsLayout.addView(attachField);

        ImageButton deleteAttachButton = attachField.findViewById(R.id.pass_attachment_delete_button);
        attachmentDeleteButtons.add(deleteAttachButton);
        deleteAttachButton.setOnClickListener(deleteAttachmentListener);
    }

    /**
     * Always resizes the window for the keyboard, and asks for the keyboard to be shown or hidden
     * according to isVisible.
     */
    private void setKeyboardAdjust(boolean isVisible){
        if(isVisible) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }else{
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * Called from onStart. An empty title gets focus and an implicit keyboard request, while a
     * filled one sends focus to the placeholder view so that no input field starts focused.
     */
    private void focusInitialField() {
        if (titleEdit.getText().length() == 0) {
            titleEdit.requestFocus();
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(titleEdit, InputMethodManager.SHOW_IMPLICIT);
        } else {
            defaultFocusView.requestFocus();
        }
    }

    /**
     * Filters every row's adapter with the comma-joined ids of all used types, clearing each
     * adapter's filter first when clear is true, as after the types are reloaded.
     */
    private void filterTypeSpinners(boolean clear) {
        String usedTypeIds = getTypeIdsString();

        for (int i = 0; i < typeSpinners.size(); i++) {
            if (clear) {
                ((SelectTypeAdapter) typeSpinners.get(i).getAdapter()).clearFilter();
            }
            ((SelectTypeAdapter)typeSpinners.get(i).getAdapter()).getFilter().filter(usedTypeIds);
        }
    }

    /**
     * Every type currently gets the same hint, whatever the id.
     */
    private CharSequence getFieldHint(long id) {
        return getString(R.string.pass_field_value_hint);
    }

    /**
     * Gives the spinner position of type thisId by taking its index in the id-sorted map and
     * subtracting how many rows have a selected type with a lower index. With keys 2, 5, 8 and 9,
     * thisId 8 (index 2) and other rows on 2 and 9, one lower index is counted, giving position 1.
     * Rows whose selected item id is not positive are skipped.
     */
    private int getTypeIdsPosition(long thisId) {
        int ordTypeIds = additionalFieldTypeMap.indexOfKey(thisId);
        int position = 0;
        int addtnlFieldsSize = passwordContainer.getAdditionalFields().size();
        for (int i = 0; i < addtnlFieldsSize; i++) {
            if (typeSpinners.get(i).getSelectedItemId() > 0 && additionalFieldTypeMap.indexOfKey(typeSpinners.get(i).getSelectedItemId()) < ordTypeIds) {
                position++;
            }
        }

        return ordTypeIds - position;
    }

    /**
     * Joins each field's type id with a trailing comma, so ids 3 and 7 give "3,7,". An empty field
     * list gives an empty string, and duplicate ids are kept.
     */
    private String getTypeIdsString() {
        String usedTypeIds = "";
        int addtnlFieldsSize = passwordContainer.getAdditionalFields().size();
        for (int i = 0; i < addtnlFieldsSize; i++) {
            usedTypeIds += passwordContainer.getAdditionalFields().get(i).getTypeId() + ",";
        }
        return usedTypeIds;
    }

    /**
     * The set drops duplicate ids, and its size is compared with the number of types to tell
     * whether every type is in use.
     */
    private TreeSet<Long> getUsedTypeIds() {
        TreeSet<Long> usedTypeIds = new TreeSet<>();
        int addtnlFieldsSize = passwordContainer.getAdditionalFields().size();
        for (int i = 0; i < addtnlFieldsSize; i++) {
            usedTypeIds.add(passwordContainer.getAdditionalFields().get(i).getTypeId());
        }
        return usedTypeIds;
    }

    /**
     * Requires the view from onCreateView and the data loaded in onAttach, and must run before
     * updateFragment, which fills the views and parallel lists created here.
     */
    private void initViews() {
        View rootView = getView();

        defaultFocusView = rootView.findViewById(R.id.pass_default_focus);
        titleEdit = rootView.findViewById(R.id.pass_title_edit);
        usernameEdit = rootView.findViewById(R.id.pass_username_edit);
        usernameEdit.setOnFocusChangeListener(focusListener);
        passwordEdit = rootView.findViewById(R.id.pass_password_edit);
        urlEdit = rootView.findViewById(R.id.pass_url_edit);
        // keyboard fix
        backFocusView = rootView.findViewById(R.id.pass_back_focus);
        notesEdit = rootView.findViewById(R.id.rich_notes_editor);
        if (notesEdit != null) {
            notesEdit.setOnEditorActionListener(this);
            notesEdit.setOnKeyListener(this);
        }

        scrollView = rootView.findViewById(R.id.pass_scroll_view);
        // The fragment's onScrollChanged receives every scroll of the form.
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener)
                (view, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                    PassEditFragment.this.onScrollChanged(view, scrollX, scrollY, oldScrollX, oldScrollY);
                });

        notesEdit.addTextChangedListener(this);
        notesEdit.setOnFocusChangeListener((view, hasFocus) -> PassEditFragment.this.onNotesFocusChanged(view, hasFocus));

        // Registering the editor with the activity's rich text manager links it to the toolbar
        // registered below.
        if (((PassEditActivity) getActivity()).rtManager != null) {
            ((PassEditActivity) getActivity()).rtManager.registerEditor(notesEdit, true);
        }

        // Hides these formatting controls in the toolbar container before the toolbar is
        // registered.
        ViewGroup buttonLayout = rootView.findViewById(R.id.rich_text_toolbar_container);
        buttonLayout.findViewById(R.id.toolbar_redo).setVisibility(View.GONE);
        buttonLayout.findViewById(R.id.toolbar_extra_1).setVisibility(View.GONE);
        buttonLayout.findViewById(R.id.toolbar_fontcolor).setVisibility(View.GONE);
        buttonLayout.findViewById(R.id.toolbar_italic).setVisibility(View.GONE);
        buttonLayout.findViewById(R.id.toolbar_align_left).setVisibility(View.GONE);
        buttonLayout.findViewById(R.id.toolbar_bgcolor).setVisibility(View.GONE);
        buttonLayout.findViewById(R.id.toolbar_align_right).setVisibility(View.GONE);
        buttonLayout.findViewById(R.id.toolbar_extra_2).setVisibility(View.GONE);
        buttonLayout.findViewById(R.id.toolbar_extra_3).setVisibility(View.GONE);
        buttonLayout.findViewById(R.id.toolbar_superscript).setVisibility(View.GONE);
        buttonLayout.findViewById(R.id.toolbar_strikethrough).setVisibility(View.GONE);
        buttonLayout.findViewById(R.id.toolbar_bold).setVisibility(View.GONE);
        buttonLayout.findViewById(R.id.toolbar_font).setVisibility(View.GONE);
        buttonLayout.findViewById(R.id.toolbar_fontsize).setVisibility(View.GONE);
        buttonLayout.findViewById(R.id.toolbar_underline).setVisibility(View.GONE);
        buttonLayout.findViewById(R.id.toolbar_image_capture).setVisibility(View.GONE);
        buttonLayout.findViewById(R.id.toolbar_image).setVisibility(View.GONE);
        buttonLayout.findViewById(R.id.toolbar_align_center).setVisibility(View.GONE);

        HorizontalRTToolbar toolbar = rootView.findViewById(R.id.rich_text_toolbar);
        if (toolbar != null) {
            ((PassEditActivity) getActivity()).rtManager.registerToolbar(buttonLayout, toolbar);
        }

        generatorButton = rootView.findViewById(R.id.pass_generator_button);
        groupSpinner = rootView.findViewById(R.id.pass_group_spinner);

        groupSpinner.setAddNewGroupDialogListener((dialog, which) -> PassEditFragment.this.onAddGroupDialogClick(dialog, which));

        groupSpinner.setAddNewGroupListener(view -> PassEditFragment.this.onAddGroupClick(view));

        groupSpinner.setSelectedListener(groupsIndices -> PassEditFragment.this.onGroupsSelected(groupsIndices));

        generatorButton.setOnClickListener(view -> PassEditFragment.this.onGeneratorClick(view));

        titleEdit.setOnFocusChangeListener(focusListener);

        // A new entry starts with a password built from the generator preferences, which
        // updateFragment then puts into passwordEdit.
        if (isNew && passwordContainer != null) {
            boolean upper = PassPreferenceFragment.getUpperAlphabetic(getContext());
            boolean lower = PassPreferenceFragment.getLowerAlphabetic(getContext());
            boolean numbers = PassPreferenceFragment.getNumerical(getContext());
            boolean symbols = PassPreferenceFragment.getSpecial(getContext());
            int passLength = PassPreferenceFragment.getPasswordLength(getContext());
            String generatedPassword = PassGeneratorFragment.generatePassword(upper, lower, numbers, symbols, passLength);
            passwordContainer.password.setPassword(generatedPassword);
        }

        // additional fields
        additionalFieldsLayout = rootView.findViewById(R.id.pass_additional_fields_layout);
        // One row per stored field is created with typeId 0, and updateFragment later selects each
        // row's type.
        int size = passwordContainer.getAdditionalFields().size();

        additionalFieldLayouts = new ArrayList<>(size);
        typeSpinners = new ArrayList<>(size);
        valueEdits = new ArrayList<>(size);
        removeFieldButtons = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            addAdditionalFieldView(i, 0);
        }

        addAdditionalFieldButton = rootView.findViewById(R.id.pass_add_field_button);
        // When every type is already used (the set of used ids is as large as the type list), the
        // user is asked to name a new type first. Otherwise the new row takes the first type in
        // list order that no row uses.
        addAdditionalFieldButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The size is captured before the new field is added, so it is the index of the
                // new row.
                final int addtnlFieldsSize = passwordContainer.getAdditionalFields().size();
                TreeSet<Long> usedTypeIds = getUsedTypeIds();
                if (usedTypeIds.size() == additionalFieldTypes.size()) {
                    final RenameDialog renameDialog = new RenameDialog(getContext(), new RenameDialog.OnRenameListener() {
                        public void onTextSet(RenameDialog dialog, String newName) {
                            AdditionalFieldType type;
                            if (newName.length() == 0) {
                                Toast.makeText(getContext(), R.string.pass_field_type_name_empty, Toast.LENGTH_SHORT).show();
                            } else {
                                type = new AdditionalFieldType(null, null, newName);
                                additionalFieldTypeRepository.put(type);
                                additionalFieldTypes.add(type);
                                additionalFieldTypeMap.put(type.getId(), type);
                                // The field enters the model before its view, so the model and the
                                // parallel lists have the same size again once
                                // addAdditionalFieldView returns.
                                passwordContainer.getAdditionalFields().add(new AdditionalField(null, null, 0, type.getId(), ""));
                                removeUnusedTypes();
                                filterTypeSpinners(false);
                                addAdditionalFieldView(addtnlFieldsSize, type.getId());
                                typeSpinners.get(addtnlFieldsSize).setSelection(0);
                                valueEdits.get(addtnlFieldsSize).requestFocus();
                                dialog.hideKeybord();
                                dialog.dismiss();
                            }
                        }
                    });
                    renameDialog.setTitle(R.string.pass_new_field_type_title);
                    renameDialog.show();
                } else {
                    Type additionalFieldType = null;
                    for (int i = 0; additionalFieldType == null && i < additionalFieldTypes.size(); i++) {
                        if (!usedTypeIds.contains(additionalFieldTypes.get(i).getId())) {
                            additionalFieldType = additionalFieldTypes.get(i);
                        }
                    }

                    passwordContainer.getAdditionalFields().add(new AdditionalField(null, null, 0, additionalFieldType.getId(), ""));
                    filterTypeSpinners(false);
                    addAdditionalFieldView(addtnlFieldsSize, additionalFieldType.getId());
                    typeSpinners.get(addtnlFieldsSize).setSelection(0);
                    valueEdits.get(addtnlFieldsSize).requestFocus();
                }
            }
        });

        // Suggestions come from TagCursorAdapter, tokens are split by TagTokenizer, and the tag
        // watcher and input filter act on the text as it is typed.
        tagsEdit = rootView.findViewById(R.id.pass_tags_edit);
        tagsEdit.setOnFocusChangeListener(focusListener);

        tagsEdit.setAdapter(new TagCursorAdapter(getContext(), null, true));
        tagsEdit.setTokenizer(new TagTokenizer());
        tagsEdit.addTextChangedListener(tagTextWatcher);
        tagsEdit.setFilters(new InputFilter[]{tagInputFilter});
        tagsEdit.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        // Enter only hides the keyboard and is consumed, so no newline enters the
                        // tags.
                        case KeyEvent.KEYCODE_ENTER:
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
                            return true;
                    }
                }
                return false;
            }
        });


        tagsPickButton = rootView.findViewById(R.id.pass_tags_pick_button);
        tagsPickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TagDialogFragmentMultiChoice2 tagDialogFragment = new TagDialogFragmentMultiChoice2();
                tagDialogFragment.setTagDialogMultiChoice2FragmentListener(PassEditFragment.this);

                // Spaces and commas both separate tags, and each value reuses the tag object of
                // the same value from tags or else becomes a new unsaved Tag. "work, home" becomes
                // "work,,home", splits into "work", an empty string and "home", and the empty one
                // is skipped.
                String tagValues = tagsEdit.getText().toString();
                List<Tag> tagList = new ArrayList<>();
                if (!TextUtils.isEmpty(tagValues)) {
                    tagValues = tagValues.replace(" ", ",");
                    String[] values = tagValues.split(",");
                    for (String value : values) {
                        value = value.replace(",", "").trim();
                        if (!TextUtils.isEmpty(value)) {
                            Tag tempTag = new Tag(null, null, value, 0);
                            boolean existed = false;
                            for (Tag tag : tags) {
                                if (tag.getValue().equals(tempTag.getValue())) {
                                    tagList.add(tag);
                                    existed = true;
                                    break;
                                }
                            }
                            if (!existed) {
                                tagList.add(tempTag);
                            }
                        }
                    }
                }
                // The parsed list replaces tags and becomes the dialog's preselection, and the
                // dialog's result comes back through onTagSelected.
                tags = tagList;

                tagDialogFragment.setSelectedTagList(tags);
                tagDialogFragment.show(getChildFragmentManager(), "TagDialogFragment");
            }
        });

        // The picker is only shown when the tag repository holds at least one tag.
        tagsPickButton.setVisibility(tagRepository.getItemCount() > 0 ? View.VISIBLE : View.GONE);

        attachButton = rootView.findViewById(R.id.pass_attach_button);
        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before Android Q both storage permissions must be granted. When either is
                // missing, a rationale snackbar or a direct request follows, and
                // onRequestPermissionsResult handles the answer.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                        (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {

                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showExternalStorageExplanation(PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL);
                    } else {
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL);
                    }
                } else {
                    // Raised before the chooser starts, and lowered again in onActivityResult.
                    doNotLock = true;
                    ImportAttachmentAsyncTask.startFileChooserActivity(PassEditFragment.this.getActivity());
                }
            }
        });

        attachmentsLayout = rootView.findViewById(R.id.pass_attachments_layout);
        attachmentLayouts = new ArrayList<>();
        attachmentDeleteButtons = new ArrayList<>();

        for (Attachment attachment: attachments) {
            addAttachmentView(attachment);
        }

        // Runs last because it moves the blocks that were set up above.
        applyFieldOrder();
    }

    /**
     * When the view scrolled down while notes has focus, it scrolls an extra 48dp once; the check
     * is cleared only while notes is focused. At density 2.0 this is 96px, and the 0.5 rounds.
     */
    private void onScrollChanged(NestedScrollView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        if (needsScrollCheck && !isProgrammaticScroll) {
            if (notesEdit.isFocused()) {
                if (scrollY > oldScrollY) {
                    int scrollAmount = (int) (48 * getResources().getDisplayMetrics().density + 0.5f);
                    // Without the flag, this scrollBy would re-enter the same check.
                    isProgrammaticScroll = true;
                    scrollView.scrollBy(0, scrollAmount);
                    isProgrammaticScroll = false;
                }

                needsScrollCheck = false;
            }
        }
    }

    /**
     * Adds bottom padding of 36dp while notes has focus and scrolls by the same amount, then
     * removes the padding when focus leaves. At density 3.0 this is 36 * 3 + 0.5 = 108.5, which
     * truncates to 108px.
     */
    private void onNotesFocusChanged(View view, boolean hasFocus) {
        setKeyboardAdjust(hasFocus);
        needsScrollCheck = true;

        if (hasFocus) {
            int scrollPadding = (int) (36 * getResources().getDisplayMetrics().density + 0.5f);
            scrollView.setPadding(0, 0, 0, scrollPadding);

            isProgrammaticScroll = true;
            scrollView.scrollBy(0, scrollPadding);
            isProgrammaticScroll = false;
        } else {
            scrollView.setPadding(0, 0, 0, 0);
        }
    }

    private void onAddGroupDialogClick(DialogInterface dialog, int which) {
        addGroup();
    }

    private void onAddGroupClick(View view) {
        addGroup();
    }

    /**
     * Maps the spinner's indices through groups, which is in the same order as the spinner items,
     * to group ids, and replaces the entry's group list.
     */
    private void onGroupsSelected(List<Integer> groupsIndices) {
        ArrayList<Long> groupsID = new ArrayList<>(groupsIndices.size());
        for (int i = 0; i < groupsIndices.size(); i++) {
            groupsID.add(groups.get(groupsIndices.get(i)).getId());
        }
        passwordContainer.groupsID = groupsID;
    }

    /**
     * Shows the generator in its container and adds it to the back stack so that Back removes it.
     * An IllegalStateException from the transaction is swallowed, and the click then does nothing.
     */
    private void onGeneratorClick(View view) {
        try {
            FragmentManager fragmentManager = getParentFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.pass_generator_container, PassGeneratorFragment.newInstance());
            fragmentTransaction.addToBackStack("");
            fragmentTransaction.commit();
        } catch (IllegalStateException ignored) {
        }
    }

    /**
     * The default name is numbered one past the current group count, so with 4 groups it shows 5.
     * Only a positive id from put adds the group and selects it for this entry, but the spinner is
     * rebuilt either way.
     */
    private void addGroup() {
        RenameDialog renameDialog = new RenameDialog(getContext(), new RenameDialog.OnRenameListener() {
            @Override
            public void onTextSet(RenameDialog dialog, String newName) {
                if (newName.length() == 0) {
                    Toast.makeText(getContext(), R.string.pass_group_name_empty, Toast.LENGTH_SHORT).show();
                } else {
                    Group group = new Group(null, null, newName, 0, 0, true, 0);
                    long groupId = groupRepository.put(group);
                    if (groupId > 0) {
                        groups.add(group);
                        passwordContainer.groupsID.add(groupId);
                    }
                    updateGroupSpinner();
                    dialog.hideKeybord();
                    dialog.dismiss();
                }
            }
        });

        renameDialog.setTitle(R.string.pass_new_group_title);
        renameDialog.setText(getString(R.string.pass_new_group_default_name, groups.size() + 1));
        renameDialog.show();
    }

    private void onFieldFocusChanged(View view, boolean hasFocus) {
            setKeyboardAdjust(hasFocus);
    }

    /**
     * FLAG_SECURE keeps the window out of screenshots and non-secure displays. Everything the
     * views need is loaded here, before onActivityCreated builds them.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        doNotLock = false;

        passHelper = DBPassHelper.getInstance(context);
        passwordRootRepository = passHelper.getPasswordRootRepository();
        additionalFieldTypeRepository = passHelper.getAdditionalTypeRepository();
        groupRepository = passHelper.getGroupRepository();

        tagRepository = DBEpimHelper.getInstance(context).getTagRepository();
        tagTextWatcher = new TagTextWatcher(getContext());
        tagInputFilter = new TagInputfilter();
        tagSpanPaddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                3, getResources().getDisplayMetrics());
        tagSpanSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                28, getResources().getDisplayMetrics());

        Bundle arguments = getActivity().getIntent().getExtras();
        // A missing "operation" extra counts as 0 and so as a new entry.
        isNew = arguments.getInt("operation", 0) == 0;
        try {
            masterPasswordManager = MasterPasswordManager.getInstance(context);

            if (!isNew) {
                passwordContainer = passwordRootRepository.get(arguments.getLong("password_id"));
                try {
                    // An IllegalArgumentException while decrypting hides the action bar and swaps
                    // in the lock fragment, and loading then continues with the undecrypted entry
                    // and with tags left unset.
                    passwordContainer.password = masterPasswordManager.decryptPasswordEntry(passwordContainer.password);

                    tags = tagRepository.getTagByRefObjectId(passwordContainer.password.getId(), TagRef.PASSWORDS);
                } catch (IllegalArgumentException e) {
                    ActionBar actionBar = ((LockableActivity)getActivity()).getSupportActionBar();
                    if (actionBar != null) {
                        actionBar.hide();
                    }
                    ((LockableActivity)getActivity()).replaceToLockFragment();
                }
            } else {
                passwordContainer = new PasswordContainer(null, null, null);
                tags = new ArrayList<>();
            }
        } catch (Exception e) {
            // Any other failure while loading becomes an unchecked RuntimeException.
            throw new RuntimeException(e);
        }

        // Only a positive group_id is preselected, and this applies to new and existing entries
        // alike.
        if (arguments.containsKey("group_id")) {
            long groupId = arguments.getLong("group_id");
            if (groupId > 0) {
                passwordContainer.groupsID.add(groupId);
            }
        }
        groups = groupRepository.get("name");

        // Because the clone already holds the preselected group, that group alone never counts as
        // a change.
        originalContainer = passwordContainer.clone();

        additionalFieldTypes = additionalFieldTypeRepository.get(false);
        additionalFieldTypeMap = additionalFieldTypeRepository.getSparseArray(additionalFieldTypes);

        // Loading attachments of this password
        final DBEpimHelper dbEpimHelper = DBEpimHelper.getInstance(context);
        attachmentRepository = dbEpimHelper.getAttachmentRepository();
        deletedCloudFileRepository = dbEpimHelper.getDeletedCloudFileRepository();
        attachmentRefRepository = dbEpimHelper.getAttachmentRefRepository();
        // Attachments are found through references keyed by the entry's global id, and having none
        // gives an empty list rather than a query.
        List<AttachmentRef> attachmentRefs = attachmentRefRepository.get(
                new AttachmentRefByObjectGlobalId(passwordContainer.password.getGlobalId()));

        if (attachmentRefs.size() > 0) {
            ArrayList<Long> attachIds = new ArrayList<>();
            for (AttachmentRef attachmentRef: attachmentRefs) {
                attachIds.add(attachmentRef.getAttachmentId());
            }
            attachments = attachmentRepository.get(attachIds);
        } else {
            attachments = new ArrayList<>();
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.pass_edit_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.pass_edit_fragment, container, false);

        // This view is hidden in onPause and shown again in onResume.
        contentView = rootView.findViewById(com.priralor.android.essentialpim.R.id.content);

        return rootView;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Returning true marks IME Done as handled, so the notes editor performs no default action
        // for it.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            return true;
        }
        return false;
    }

    @Override
    public void onErrorImportAttachment(Exception e) {
        Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // Back inside notes moves focus to backFocusView and is consumed for both key down and key
        // up.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backFocusView.requestFocus();
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save reports RESULT_OK and closes the activity after savePass, whether or not anything
        // was stored, and Cancel closes without saving.
        if (item.getItemId() == R.id.pass_edit_menu_save) {
            savePass();
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
            return true;
        } else if (item.getItemId() == R.id.pass_edit_menu_cancel) {
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() { // hide content while paused
        if (contentView != null) {
            contentView.setVisibility(View.INVISIBLE);
        }

        // Detaches this fragment from the import task, and onResume attaches it again.
        ImportAttachmentAsyncTask.getInstance(getContext()).onDetach();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean showSnackbar = false;
        switch (requestCode) {
            // Only the first result, the read permission, is checked. An empty result, as after a
            // cancelled dialog, also leads to the snackbar that opens the app settings.
            case PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    doNotLock = true;
                    ImportAttachmentAsyncTask.startFileChooserActivity(getActivity());
                } else {
                    showSnackbar = true;
                }
                break;
        }
        if (showSnackbar) {
            showPermissionDeniedSnackbar();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the activity holds a generated password, it is shown as plain text, which also
        // undoes the masking that updateFragment may apply.
        if (getActivity() instanceof PassEditActivity) {
            String password = ((PassEditActivity)getActivity()).generatedPassword;
            if (password != null) {
                passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                passwordEdit.setText(password);
            }
        }

        if (!isHidden() && contentView != null) {
            contentView.setVisibility(View.VISIBLE);
        }

        ImportAttachmentAsyncTask.getInstance(getContext()).onAttach(getContext(),this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps this fragment instance across configuration changes.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        if (isNew) {
            getActivity().setTitle(R.string.pass_new_entry_title);
        } else {
            getActivity().setTitle(R.string.pass_edit_entry_title);
        }

        // initViews must come first, because updateFragment writes into the views and row lists it
        // creates.
        initViews();
        updateFragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        doNotLock = false;

        // Code 11 comes back from type management: reload the types, drop rows whose type is gone,
        // then clear the filters and refilter.
        if (requestCode == 11) {
            if (resultCode == Activity.RESULT_OK) {
                additionalFieldTypes = additionalFieldTypeRepository.get(false);
                additionalFieldTypeMap = additionalFieldTypeRepository.getSparseArray(additionalFieldTypes);
                removeUnusedTypes();
                filterTypeSpinners(true);
            }
        } else if (requestCode == TagActivity.TAG_ACTIVITY) {
            if (resultCode == Activity.RESULT_OK) {
                for (Tag tag : TagActivity.sDeletedTagList) {
                    // Iterating backwards keeps remove(i) from skipping the element that would
                    // shift into place.
                    for (int i = tags.size() - 1; i >= 0; i--) {
                        if (tag.getId().equals(tags.get(i).getId())) {
                            tags.remove(i);
                        }
                    }
                }

                for (Tag tag : TagActivity.sRenamedTagList) {
                    for (int i = tags.size() - 1; i >= 0; i--) {
                        if (tag.getId().equals(tags.get(i).getId())) {
                            tags.get(i).setValue(tag.getValue());
                        }
                    }
                }
            }

            if (tags.size() > 0) {
                Editable editable = tagsEdit.getEditableText();
                editable.clear();
                // Each tag is followed by a space, and the chip covers only the tag text. "work"
                // and "home" give spans 0 to 4 and 5 to 9, and position ends at 10.
                int position = 0;
                for (Tag tag : tags) {
                    editable.append(tag.getValue()).append(" ");
                    TagTextWatcher.setTagSpan(getContext(), editable, position, position + tag.getValue().length(), tagSpanPaddingPx, tagSpanSizePx);
                    position = position + tag.getValue().length() + 1;
                }
            } else {
                tagsEdit.setText("");
            }
            return;
        }
        // Any other request code goes to the attachment import with the entry's global id.
        ImportAttachmentAsyncTask.onActivityResult(requestCode, resultCode, resultData, getContext(), passwordContainer.password.getGlobalId(), this);
    }

    @Override
    public void onStart() {
        super.onStart();
        focusInitialField();
    }

    @Override
    public void onStartImportAttachment() {

    }

    /**
     * Imported attachments are appended both to the list and as rows, so their indexes stay
     * aligned for deletion.
     */
    @Override
    public void onStopImportAttachment(ArrayList<Attachment> attachmentList) {
        for (Attachment attachment: attachmentList) {
            attachments.add(attachment);
            addAttachmentView(attachment);
        }
    }

    @Override
    public void onTagSelected(List<Tag> tagList) {
        // The existing list object is cleared and refilled instead of being replaced.
        tags.clear();
        tags.addAll(tagList);
        if (tags.size() > 0) {
            Editable editable = tagsEdit.getEditableText();
            editable.clear();
            int position = 0;
            for (Tag tag : tags) {
                editable.append(tag.getValue()).append(" ");
                TagTextWatcher.setTagSpan(getContext(), editable, position, position + tag.getValue().length(), tagSpanPaddingPx, tagSpanSizePx);
                position = position + tag.getValue().length() + 1;
            }
        } else {
            tagsEdit.setText("");
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Records where the latest notes change happened and how long the new text is, for
        // afterTextChanged.
        changeStart = start;
        changeCount = count;
        isNewLineInput = true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        needsScrollCheck = true;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Cuts out the text just inserted, using the range recorded in onTextChanged. Typing Enter
        // at offset 10 gives start 10 and count 1, so the inserted text is "\n".
        SpannableStringBuilder stringAfterChange = new SpannableStringBuilder(s);

        CharSequence inserted = stringAfterChange.subSequence(changeStart, changeStart + changeCount);

        if (isNewLineInput) {
            isNewLineInput = false;

            // Only an insertion that is exactly a newline, the single character U+200B or "- "
            // scrolls down by one line height. Pasting "ab\n" has a count of 3 and does not
            // scroll.
            if (inserted.toString().equals("\n") || inserted.toString().equals("\u200B") || inserted.toString().equals("- ")) {
                isProgrammaticScroll = true;
                scrollView.scrollBy(0, notesEdit.getLineHeight());
                isProgrammaticScroll = false;
            }
        }
    }

    /**
     * Walks the rows backwards so that removals do not shift rows not yet visited. A row stays,
     * and its adapter gets the current type list, only if its selected id matches a type in
     * additionalFieldTypes. Otherwise the row is removed from the model and from every parallel
     * list.
     */
    private void removeUnusedTypes() {
        for (int i = typeSpinners.size() - 1; i >= 0; i--) {
            boolean used = false;

            for (AdditionalFieldType type : additionalFieldTypes) {
                if (((SelectTypeAdapter) typeSpinners.get(i).getAdapter()).getSelectedID() == type.getId()) {
                    used = true;
                    break;
                }
            }

            if (used) {
                ((SelectTypeAdapter) typeSpinners.get(i).getAdapter()).setTypes(additionalFieldTypes);
            } else {
                passwordContainer.getAdditionalFields().remove(i);
                additionalFieldsLayout.removeViewAt(i);
                additionalFieldLayouts.remove(i);
                typeSpinners.remove(i);
                valueEdits.remove(i);
                removeFieldButtons.remove(i);
            }
        }
    }

    /**
     * Reorders and shows or hides the form blocks from the "RealPass" preferences, whose default
     * positions run 0 to 7. The blocks are collected by position, removed, then re-added in
     * position order starting at the index the username block had.
     */
    private void applyFieldOrder() {
        SharedPreferences rpPreferences = getActivity().getSharedPreferences("RealPass", Context.MODE_PRIVATE);

        ViewGroup innerLayout = getView().findViewById(R.id.pass_fields_layout);
        SparseArray<View> viewSparseArray = new SparseArray<>();

        boolean fieldVisibility = rpPreferences.getBoolean("rp_pref_field_visibility_username", true);
        int fieldPosition = rpPreferences.getInt("rp_pref_field_position_username", 0);
        View view = getView().findViewById(R.id.pass_username_block);
        // Read before any removal, so it is the slot the reordered blocks start from.
        int inflatePosition = innerLayout.indexOfChild(view);
        // If two blocks share a position, the later append replaces the earlier one in the array,
        // and only the later block is re-added.
        viewSparseArray.append(fieldPosition, view);
        view.setVisibility(fieldVisibility ? View.VISIBLE : View.GONE);
        innerLayout.removeView(view);

        fieldVisibility = rpPreferences.getBoolean("rp_pref_field_visibility_password", true);
        fieldPosition = rpPreferences.getInt("rp_pref_field_position_password", 1);
        view = getView().findViewById(R.id.pass_password_block);
        viewSparseArray.append(fieldPosition, view);
        view.setVisibility(fieldVisibility ? View.VISIBLE : View.GONE);
        innerLayout.removeView(view);

        fieldVisibility = rpPreferences.getBoolean("rp_pref_field_visibility_url", true);
        fieldPosition = rpPreferences.getInt("rp_pref_field_position_url", 2);
        view = getView().findViewById(R.id.pass_url_block);
        viewSparseArray.append(fieldPosition, view);
        view.setVisibility(fieldVisibility ? View.VISIBLE : View.GONE);
        innerLayout.removeView(view);

        fieldVisibility = rpPreferences.getBoolean("rp_pref_field_visibility_additional_fields", true);
        fieldPosition = rpPreferences.getInt("rp_pref_field_position_additional_fields", 3);
        // the additional fields layout is inserted right before the add button
        int additionalFieldsPosition = fieldPosition;
        view = getView().findViewById(R.id.pass_add_field_button);
        // This layout is not stored in the array, and it is inserted separately just before the
        // add button.
        View additionalFieldsView = getView().findViewById(R.id.pass_additional_fields_layout);
        viewSparseArray.append(fieldPosition, view);
        additionalFieldsView.setVisibility(fieldVisibility ? View.VISIBLE : View.GONE);
        view.setVisibility(fieldVisibility ? View.VISIBLE : View.GONE);
        innerLayout.removeView(view);
        innerLayout.removeView(additionalFieldsView);

        fieldVisibility = rpPreferences.getBoolean("rp_pref_field_visibility_notes", true);
        fieldPosition = rpPreferences.getInt("rp_pref_field_position_notes", 4);
        view = getView().findViewById(R.id.notes_block);
        viewSparseArray.append(fieldPosition, view);
        view.setVisibility(fieldVisibility ? View.VISIBLE : View.GONE);
        innerLayout.removeView(view);

        fieldVisibility = rpPreferences.getBoolean("rp_pref_field_visibility_groups", true);
        fieldPosition = rpPreferences.getInt("rp_pref_field_position_groups", 5);
        view = getView().findViewById(R.id.groups_block);
        viewSparseArray.append(fieldPosition, view);
        view.setVisibility(fieldVisibility ? View.VISIBLE : View.GONE);
        innerLayout.removeView(view);

        fieldVisibility = rpPreferences.getBoolean("rp_pref_field_visibility_tags", true);
        fieldPosition = rpPreferences.getInt("rp_pref_field_position_tags", 6);
        view = getView().findViewById(R.id.tags_block);
        viewSparseArray.append(fieldPosition, view);
        view.setVisibility(fieldVisibility ? View.VISIBLE : View.GONE);
        innerLayout.removeView(view);

        fieldVisibility = rpPreferences.getBoolean("rp_pref_field_visibility_attachments", true);
        fieldPosition = rpPreferences.getInt("rp_pref_field_position_attachments", 7);
        view = getView().findViewById(R.id.attachments_block);
        viewSparseArray.append(fieldPosition, view);
        view.setVisibility(fieldVisibility ? View.VISIBLE : View.GONE);
        innerLayout.removeView(view);

        // Blocks after the additional-fields position shift by one because additionalFieldsView
        // occupies an extra slot. With the defaults and base p: username p, password p+1, url
        // p+2, fields layout p+3, add button p+4, notes p+5.
        for (int i = 0; i < viewSparseArray.size(); i++) {
            // A position with no block gives a null view, and adding it throws an
            // IllegalArgumentException, which is ignored, so that slot stays empty.
            try {
                if (i < additionalFieldsPosition) {
                    innerLayout.addView(viewSparseArray.get(i), inflatePosition + i);
                } else if (i == additionalFieldsPosition) {
                    innerLayout.addView(additionalFieldsView, inflatePosition + i);
                    innerLayout.addView(viewSparseArray.get(i), inflatePosition + i + 1);
                } else {
                    innerLayout.addView(viewSparseArray.get(i), inflatePosition + i + 1);
                }
            } catch (IllegalArgumentException e) {
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Item names follow the order of groups, and each selected id is turned into its index there.
     * An id not found leaves index 0. With groups A (id 4) and B (id 9) and selected ids [9], the
     * items are A and B and the selection is [1].
     */
    private void updateGroupSpinner() {
        String[] groupsToUse = new String[groups.size()];

        int[] indicesToUse = new int[passwordContainer.groupsID.size()];
        for (int i = 0; i < groups.size(); i++) {
            groupsToUse[i] = groups.get(i).getName();
        }
        for (int i = 0; i < passwordContainer.groupsID.size(); i++) {
            for (int j = 0; j < groups.size(); j++) {
                if (groups.get(j).getId().equals(passwordContainer.groupsID.get(i))) {
                    indicesToUse[i] = j;
                    break;
                }
            }
        }

        groupSpinner.setItems(groupsToUse);
        groupSpinner.setSelection(indicesToUse);
    }

    private void updateFragment() {
        if (passwordContainer != null) {
            originalTitle = passwordContainer.password.getTitle();
            // The title may contain HTML, and only its plain text is shown for editing.
            titleEdit.setText(Html.fromHtml(originalTitle).toString());
            usernameEdit.setText(passwordContainer.password.getUsername());
            // Masking applies only to existing entries when the preference asks for it, so a newly
            // generated password stays readable.
            if (PassPreferenceFragment.hidePassword(getContext()) && !isNew) {
                passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            passwordEdit.setText(passwordContainer.password.getPassword());
            urlEdit.setText(passwordContainer.password.getUrl());
            // Stored notes use line breaks, so carriage returns are dropped and newlines become
            // <br/> for the rich editor. savePass reverses this.
            String notesValue = passwordContainer.password.getNotes().trim().replace("\r", "").replace("\n", "<br/>");
            notesEdit.setRichTextEditing(true, notesValue);
            ((PassEditActivity)getActivity()).rtManager.clearUndoRedoStacks(notesEdit);

            // Setting the notes text above went through the text watcher, so the scroll check is
            // reset here.
            needsScrollCheck = false;
            if (tags != null && tags.size() > 0) {
                // Tags are appended without clearing first, with one chip span per tag, in the
                // same layout as onTagSelected.
                Editable editable = tagsEdit.getEditableText();
                int position = 0;
                for (Tag tag : tags) {
                    editable.append(tag.getValue()).append(" ");
                    TagTextWatcher.setTagSpan(getContext(), editable, position, position + tag.getValue().length(), tagSpanPaddingPx, tagSpanSizePx);
                    position = position + tag.getValue().length() + 1;
                }
            } else {
                tagsEdit.setText("");
            }

            int lim = passwordContainer.getAdditionalFields().size();
            for (int i = 0; i < lim; i++) {
                long effectiveId = passwordContainer.getAdditionalFields().get(i).getTypeId();
                ((SelectTypeAdapter) typeSpinners.get(i).getAdapter()).setSelectedID(effectiveId);
                // The spinner position is the type's index in the full id-sorted map.
                int position = additionalFieldTypeMap.indexOfKey(effectiveId);
                typeSpinners.get(i).setSelection(position);
                valueEdits.get(i).setText(passwordContainer.getAdditionalFields().get(i).getValue());
                valueEdits.get(i).setHint(getFieldHint(effectiveId));
            }

            // Rebuilt last, once the group ids loaded in onAttach are final.
            updateGroupSpinner();
        }
    }

    /**
     * Request code for the storage permissions, checked in onRequestPermissionsResult.
     */
    public static final int PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL = 1001;

    /**
     * An indefinite snackbar whose action opens this app's system settings page, where storage
     * access can be granted.
     */
    private void showPermissionDeniedSnackbar() {
        Snackbar.make(getActivity().getWindow().getDecorView().getRootView(), R.string.storage_permission_needed, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.snackbar_action_settings, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
                        intent.setData(uri);
                        PassEditFragment.this.startActivity(intent);
                    }
                })
                .show();
    }

    /**
     * The snackbar stays until its OK action asks for both storage permissions again with the
     * given code.
     */
    public void showExternalStorageExplanation(final int requestCode) {
        Snackbar.make(getActivity().getWindow().getDecorView().getRootView(), R.string.storage_permission_needed, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.alert_button_ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                requestCode);
                    }
                })
                .show();
    }

    public void savePass() {
        String title;
        // If the visible title still equals the plain text of the stored title, the stored HTML
        // version is kept.
        if (Html.fromHtml(originalTitle).toString().equals(titleEdit.getText().toString())) {
            title = originalTitle;
        } else {
            title = titleEdit.getText().toString();
        }
        String username = usernameEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        String url = urlEdit.getText().toString();
        String notesText = "";
        if (notesEdit != null) {
            // Notes HTML loses its carriage returns and newlines, then each <br/> becomes "\r\n",
            // which reverses the conversion in updateFragment.
            notesText = notesEdit.getText(RTFormat.HTML, false).trim().replace("\r", "").replace("\n", "").replaceAll("<br/>", "\r\n");
        }
        String toStrip = "</font><font .*?\"><font .*?\"></font>";
        // Every match of this font-tag pattern is removed from the notes.
        notesText = notesText.replaceAll(toStrip, "");

        // When title, username, password, URL and notes are all blank after trimming, nothing is
        // stored, a toast is shown and the activity finishes.
        if (title.trim().length() + username.trim().length() + password.trim().length() + url.trim().length() + notesText.trim().length() == 0) {
            Toast.makeText(getActivity(), R.string.pass_empty_entry_discarded, Toast.LENGTH_SHORT).show();
            getActivity().finish();
            return;
        }

        String tagValue = tagsEdit.getText().toString();
        List<Tag> tagList = new ArrayList<>();
        // Parses the tag text the same way as the tag picker, reusing tag objects from tags when
        // their value matches exactly.
        if (!TextUtils.isEmpty(tagValue)) {
            tagValue = tagValue.replace(" ", ",");
            String[] values = tagValue.split(",");
            for (String value : values) {
                value = value.replace(",", "").trim();
                if (!TextUtils.isEmpty(value)) {
                    Tag tempTag = new Tag(null, null, value, 0);
                    boolean existed = false;
                    for (Tag tag : tags) {
                        if (tag.getValue().equals(tempTag.getValue())) {
                            tagList.add(tag);
                            existed = true;
                            break;
                        }
                    }
                    if (!existed) {
                        tagList.add(tempTag);
                    }
                }
            }
        }
        tags = tagList;

        // A blank title falls back to the username, then to the URL, and finally to a leading
        // space followed by the untitled string.
        if (title.trim().length() == 0) {
            if (username.trim().length() != 0) {
                title = username;
            } else if (url.trim().length() != 0) {
                title = url;
            } else {
                title = " " + getString(R.string.pass_untitled);
            }
        }

        passwordContainer.password.setTitle(title);
        passwordContainer.password.setUsername(username);
        passwordContainer.password.setPassword(password);
        passwordContainer.password.setUrl(url);
        passwordContainer.password.setNotes(notesText);

        int lim = passwordContainer.getAdditionalFields().size();
        for (int i = 0; i < lim; i++) {
            // Each field's type is read from its spinner's selected item, which must be a Type.
            passwordContainer.getAdditionalFields().get(i).setType(((Type) typeSpinners.get(i).getSelectedItem()).getId());
            passwordContainer.getAdditionalFields().get(i).setValue(valueEdits.get(i).getText().toString());
        }

        // Storage, encryption and tag references happen only in this branch, so nothing is written
        // when equals reports no change against the clone.
        if (!passwordContainer.equals(originalContainer)) { //save if changed
            try {
                // The master password state is updated before the entry is encrypted and stored.
                masterPasswordManager.updatePassword();
                passwordContainer.password = masterPasswordManager.encryptPasswordEntry(passwordContainer.password);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }

            passwordRootRepository.put(passwordContainer);

            //Attach Tags
            List<TagRef> tagRefList = new ArrayList<>();
            for (Tag tag : tags) {
                // Tags are matched by value against the repository: a known tag reuses its id and
                // global id, while a new one is stored first so that its ids can be referenced.
                Tag existedTag = tagRepository.getFirst(new TagByValue(tag.getValue()));
                if (existedTag == null) {
                    tagRepository.put(tag);
                    tagRefList.add(new TagRef(null, tag.getId(),
                            tag.getGlobalId(), passwordContainer.password.getId(), passwordContainer.password.getGlobalId(), TagRef.PASSWORDS));
                } else {
                    tagRefList.add(new TagRef(null, existedTag.getId(),
                            existedTag.getGlobalId(), passwordContainer.password.getId(), passwordContainer.password.getGlobalId(), TagRef.PASSWORDS));
                }
            }

            // Hands the complete reference list for this entry to the repository in a single call.
            tagRepository.updateObjectRef(passwordContainer.password, TagRef.PASSWORDS, tagRefList);

            getActivity().setResult(Activity.RESULT_OK);
            Toast.makeText(getActivity(), R.string.pass_entry_saved, Toast.LENGTH_SHORT).show();
        }
    }
}
