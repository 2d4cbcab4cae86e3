package com.priralor.android.contacts.activities;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.LongSparseArray;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.priralor.android.contacts.adapters.ContactListAdapter2;
import com.priralor.android.contacts.adapters.SelectTypeAdapter;
import com.priralor.android.contacts.database.DBContactsHelper;
import com.priralor.android.contacts.database.repository.ContactRepository;
import com.priralor.android.contacts.database.repository.EPIMAccountRepository;
import com.priralor.android.contacts.database.repository.FieldTypeRepository;
import com.priralor.android.contacts.database.repository.GroupRepository;
import com.priralor.android.contacts.dialogs.RenameTypeDialog;
import com.priralor.android.contacts.managers.PictureFileManager;
import com.priralor.android.contacts.models.AdditionalAddressField;
import com.priralor.android.contacts.models.AdditionalField;
import com.priralor.android.contacts.models.Address;
import com.priralor.android.contacts.models.Contact;
import com.priralor.android.contacts.models.ContactContainer;
import com.priralor.android.contacts.models.Group;
import com.priralor.android.contacts.models.InternetField;
import com.priralor.android.contacts.models.PhoneNumber;
import com.priralor.android.contacts.models.types.AdditionalType;
import com.priralor.android.contacts.models.types.AddressType;
import com.priralor.android.contacts.models.types.InternetType;
import com.priralor.android.contacts.models.types.PhoneType;
import com.priralor.android.contacts.models.types.Type;
import com.priralor.android.contacts.specifications.AdditionalTypeByParentId;
import com.priralor.android.contacts.specifications.GroupDeleted;
import com.priralor.android.contacts.widget.MultiSelectionSpinnerGroup;
import com.priralor.android.epim_lib.dialogs.RenameDialog;
import com.priralor.android.essentialpim.EPIMBaseObject;
import com.priralor.android.essentialpim.ImportAttachmentAsyncTask;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.essentialpim.SQLiteRepository;
import com.priralor.android.essentialpim.TagTokenizer;
import com.priralor.android.essentialpim.activities.EpimActivity;
import com.priralor.android.essentialpim.activities.TagActivity;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.database.repository.AttachmentRepository;
import com.priralor.android.essentialpim.database.repository.TagRepository;
import com.priralor.android.essentialpim.dialogs.TagDialogFragmentMultiChoice2;
import com.priralor.android.essentialpim.managers.ThemeManager;
import com.priralor.android.essentialpim.models.Attachment;
import com.priralor.android.essentialpim.models.AttachmentRef;
import com.priralor.android.essentialpim.models.DeletedCloudFile;
import com.priralor.android.essentialpim.models.Tag;
import com.priralor.android.essentialpim.models.TagRef;
import com.priralor.android.essentialpim.specifications.AttachmentRefByObjectGlobalId;
import com.priralor.android.essentialpim.specifications.TagByValue;
import com.priralor.android.essentialpim.utils.LetterTileProvider;
import com.priralor.android.essentialpim.utils.TagInputfilter;
import com.priralor.android.essentialpim.utils.TagTextWatcher;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.snackbar.Snackbar;
import com.onegravity.rteditor.RTEditText;
import com.onegravity.rteditor.RTManager;
import com.onegravity.rteditor.api.RTApi;
import com.onegravity.rteditor.api.RTMediaFactoryImpl;
import com.onegravity.rteditor.api.RTProxyImpl;
import com.onegravity.rteditor.api.format.RTFormat;
import com.onegravity.rteditor.toolbar.HorizontalRTToolbar;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Contact edit activity.
 * Add/edit contact data.
 */
public class ContactEditActivity extends EpimActivity implements ImportAttachmentAsyncTask.ProcessListener, TagDialogFragmentMultiChoice2.TagDialogMultiChoice2FragmentListener, TextWatcher, TextView.OnEditorActionListener, View.OnKeyListener {

    /**
     * Intent extra keys read in onCreate: OPERATION picks ADD_CONTACT or EDIT_CONTACT, and add
     * mode is used when it is absent; CONTACT_ID names the contact to load when editing; GROUP_ID
     * preselects a group for a new contact when it is greater than zero.
     */
    public static final String OPERATION = "operation";
    public static final String CONTACT_ID = "contact_id";
    public static final String GROUP_ID = "group_id";
    public static final int ADD_CONTACT = 0;
    public static final int EDIT_CONTACT = 1;
    /**
     * Request codes given to ActivityCompat.requestPermissions and matched again in
     * onRequestPermissionsResult: 1001 for the contacts permissions needed to save while account
     * sync is on, 1002 for storage access before the attachment file chooser opens.
     */
    public static final int PERMISSIONS_REQUEST_READ_WRITE_CONTACTS = 1001;
    public static final int PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_2 = 1002;

    /**
     * Indices into each inner list of addressFieldEdits. addAddressRow adds the street, city,
     * state, postal and country edits in exactly this order, so that order and these values must
     * stay in step.
     */
    public static final int ADDRESS_STREET_INDEX = 0;
    public static final int ADDRESS_CITY_INDEX = 1;
    public static final int ADDRESS_STATE_INDEX = 2;
    public static final int ADDRESS_POSTAL_INDEX = 3;
    public static final int ADDRESS_COUNTRY_INDEX = 4;
    public static final int ADDRESS_ADDITIONAL_INDEX = 5;

    /**
     * Request code for the type-management screen opened from the last entry of any type spinner;
     * a RESULT_OK reply makes onActivityResult reload every type list and prune rows whose type is
     * gone.
     */
    public static final int REQUEST_CONTACT_EDIT = 11;
    /**
     * Storage format of date-valued additional fields. A yearless date is stored as --MM-dd and
     * turned into 0001-MM-dd before parsing; Locale.US keeps the pattern independent of the device
     * locale.
     */
    public static DateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * Locale date format for dates that keep their year, set in onCreate. It is static, so the
     * static nested DatePickerFragment can use it in onDateSet without an activity instance.
     */
    private static DateFormat dateDisplayFormat;
    /**
     * Request code for the storage permissions asked for before picking a contact picture on
     * versions below Android 10.
     */
    private static final int REQUEST_PICTURE_PERMISSIONS = 87;

    /**
     * ADD_CONTACT or EDIT_CONTACT from the launching intent; it decides whether saveContact
     * inserts or updates, how the picture file is named, and whether the placeholder photo gets a
     * letter-tile colour.
     */
    private int operation;

    /**
     * Set by edit handlers and by Done. finish turns it into RESULT_OK or RESULT_CANCELED,
     * onBackPressed saves when it is true, and onDestroy passes it to the rich-text manager.
     */
    private boolean contactChanged;
    /**
     * True when onCreate repaired type ids of the stored contact and is about to call recreate().
     * The views are then never built, so onRetainCustomNonConfigurationInstance skips reading them
     * and hands the flag on as wasProgramRecreate.
     */
    private boolean needsRecreate;

    /**
     * The group whose system id is "Contacts". It is taken out of groups, so the spinner never
     * lists it, and onGroupSelectionChanged carries it over when it was the contact's first group.
     */
    private Group systemGroup;
    private View headerView;
    private ImageView photoView;
    private ImageButton extraNameToggleButton;
    private LinearLayout phoneContainer;
    private LinearLayout internetContainer;
    private LinearLayout addressContainer;
    private RTEditText notesEdit;
    private InputFilter tagInputFilter;
    private MultiAutoCompleteTextView tagsEdit;
    private ImageButton addTagButton;

    private EditText firstNameEdit;
    private EditText lastNameEdit;
    private EditText middleNameEdit;
    private EditText nicknameEdit;
    private EditText companyEdit;
    private Button addPhoneButton;
    private Button addInternetButton;
    private Button addAddressButton;

    private LinearLayout additionalFieldsContainer;
    private Button addAdditionalButton;

    /**
     * The contact being edited; every row list and edit handler works on this object and
     * readFieldsIntoContact writes the views back into it. originalContact is a clone taken after
     * loading, compared on back to detect edits that did not set contactChanged.
     */
    private ContactContainer contactContainer;
    private ContactContainer originalContact;
    private LayoutInflater layoutInflater;
    /**
     * Drawable ids for the chevrons on the extra-name toggle and the address expand buttons, set
     * in onCreate to the up and down chevrons.
     */
    private int showIconRes;
    private int hideIconRes;
    /**
     * Localised names from resource arrays, indexed by type id minus one, used as hints for
     * built-in internet and additional types.
     */
    private String[] internetTypeNames;
    private String[] additionalTypeNames;

    /**
     * Set by onTextChanged for the notes editor and consumed by afterTextChanged, which scrolls
     * one line when the inserted text is a line break, a zero-width space or a list dash.
     */
    boolean newlinePending = false;

    /**
     * keyboardScrollPending is raised by notes text and focus changes and cleared by the next
     * qualifying scroll event; ignoreScrollEvents is held true around scrollBy calls made by this
     * activity so onScrollChanged does not act on them.
     */
    boolean keyboardScrollPending = false;
    boolean ignoreScrollEvents;

    private MultiSelectionSpinnerGroup groupSpinner;

    private DBContactsHelper contactsDbHelper;
    private GroupRepository groupRepository;
    private ContactRepository contactRepository;
    private FieldTypeRepository<AdditionalType> additionalTypeRepository;
    private FieldTypeRepository<AddressType> addressTypeRepository;
    private FieldTypeRepository<InternetType> internetTypeRepository;
    private FieldTypeRepository<PhoneType> phoneTypeRepository;
    private TagRepository tagRepository;
    private EPIMAccountRepository accountRepository;
    private AttachmentRepository<Attachment> attachmentRepository;
    private SQLiteRepository<DeletedCloudFile> deletedCloudFileRepository;
    private SQLiteBaseObjectRepository<AttachmentRef> attachmentRefRepository;

    /**
     * Types offered in each section's spinners. In edit mode onCreate also adds types that the
     * contact uses but this list left out; each list has a LongSparseArray by id below built from
     * it.
     */
    private List<PhoneType> phoneTypes;
    private List<InternetType> internetTypes;
    private List<AddressType> addressTypes;
    private List<AdditionalType> additionalTypes;
    private List<Group> groups;

    /**
     * Maps from type id to type. LongSparseArray keeps its keys sorted, so indexOfKey gives the
     * rank of an id in ascending id order, which the get*Position methods and the prune methods
     * use as a spinner position.
     */
    private LongSparseArray<PhoneType> phoneTypesById;
    private LongSparseArray<InternetType> internetTypesById;
    private LongSparseArray<AddressType> addressTypesById;
    private LongSparseArray<AdditionalType> additionalTypesById;

    /**
     * Parallel per-row view lists of the phone section: index i in each list, entry i of
     * contactContainer.getPhoneNumbers() and child i of phoneContainer belong to the same row.
     * Every insertion and removal must touch all of them at once or later index lookups pick the
     * wrong row.
     */
    private ArrayList<LinearLayout> phoneRowLayouts;
    private ArrayList<Spinner> phoneTypeSpinners;
    private ArrayList<EditText> phoneEdits;
    private ArrayList<ImageButton> phoneRemoveButtons;

    /**
     * Parallel lists for the additional-field section, kept in step with
     * contactContainer.getAdditionalFields(). mAdditionalTextArray holds the tappable text used
     * instead of the value edit for date-typed fields, and its tag holds the chosen Calendar.
     */
    private ArrayList<LinearLayout> additionalRowLayouts;
    private ArrayList<Spinner> additionalTypeSpinners;
    private ArrayList<EditText> additionalValueEdits;
    private ArrayList<ImageButton> additionalRemoveButtons;
    public ArrayList<TextView> mAdditionalTextArray;

    /**
     * Parallel lists for the internet section, indexed like contactContainer.getInternetFields()
     * and the children of internetContainer.
     */
    private ArrayList<LinearLayout> internetRowLayouts;
    private ArrayList<Spinner> internetTypeSpinners;
    private ArrayList<EditText> internetEdits;
    private ArrayList<ImageButton> internetRemoveButtons;

    /**
     * Start and length of the last change to the notes text, recorded in onTextChanged so
     * afterTextChanged can read exactly the inserted characters.
     */
    private int changeStart;
    private int changeCount;
    /**
     * Parallel lists for the address section. Each addressFieldEdits entry holds the five edits in
     * ADDRESS_*_INDEX order, addressExtraLayouts holds each row's frame of sub-fields for its
     * address type, and addressToggleButtons holds each row's remove button.
     */
    private ArrayList<LinearLayout> addressRowLayouts;
    private ArrayList<Spinner> addressTypeSpinners;
    private ArrayList<ArrayList<EditText>> addressFieldEdits;
    private ArrayList<LinearLayout> addressExtraLayouts;
    private ArrayList<ImageButton> addressToggleButtons;
    private ArrayList<ImageButton> addressExpandButtons;
    private PictureFileManager pictureFileManager;
    /**
     * Read once in onCreate. When true, saving first needs the read and write contacts
     * permissions, and the first device account of the configured type is handed to the account
     * repository.
     */
    private boolean accountSyncEnabled;

    /**
     * Tags shown in the tag editor. readFieldsIntoContact rebuilds it from the editor text,
     * reusing existing Tag objects whose value matches so their ids are kept.
     */
    private List<Tag> selectedTags;
    /**
     * Attachments listed for the contact, parallel to attachmentLayouts, attachmentRemoveButtons
     * and the children of attachmentsContainer; the remove listener relies on that shared index.
     */
    private List<Attachment> attachments;
    private ArrayList<LinearLayout> attachmentLayouts;
    private ArrayList<ImageButton> attachmentRemoveButtons;

    private LinearLayout attachmentsContainer;
    private Button addAttachmentButton;

    private ViewGroup richToolbarContainer;
    private RTManager richTextManager;
    private HorizontalRTToolbar richToolbar;

    private TagTextWatcher tagTextWatcher;
    /**
     * Tag chip padding and height in pixels, converted from 3 dp and 28 dp in onCreate; at a
     * density of 2.0 that is 6 and 56 pixels.
     */
    private int tagSpanPaddingPx;
    private int tagSpanHeightPx;

    /**
     * Localised weekday and month names. months is indexed by Calendar.MONTH, which starts at 0,
     * and daysOfWeek by Calendar.DAY_OF_WEEK minus one; DatePickerFragment reads both through the
     * getters at the end of the class.
     */
    public String[] daysOfWeek;
    public String[] months;

    /**
     * Looks up the views, wires their listeners and builds one row per existing entry in each
     * section. It must run after contactContainer, the type lists, the id maps and richTextManager
     * are set, and before populateFields fills in the values.
     */
    private void initViews() {

        headerView = findViewById(R.id.header_layout);

        // One focus listener shared by the first-name field and the tag editor; it asks for the
        // soft keyboard while either has focus and for it to hide when focus leaves.
        View.OnFocusChangeListener focusChangeListener = (view, hasFocus) -> onNameFocusChanged(view, hasFocus);

        photoView = findViewById(R.id.contact_photo);
        photoView.setOnClickListener((view) -> onPickPictureClicked(ContactEditActivity.this, view));
        findViewById(R.id.remove_picture_button).setOnClickListener(view -> onRemovePictureClicked(view));

        firstNameEdit = findViewById(R.id.first_name_field);
        firstNameEdit.setOnFocusChangeListener(focusChangeListener);

        lastNameEdit = findViewById(R.id.last_name_field);

        middleNameEdit = findViewById(R.id.middle_name_field);

        nicknameEdit = findViewById(R.id.nick_name_field);

        companyEdit = findViewById(R.id.company_name_field);

        // The middle name, nickname and company block starts hidden. populateFields opens it
        // through the toggle when any of them has text, which only works because of this hidden
        // start.
        findViewById(R.id.extra_name_container).setVisibility(View.GONE);
        extraNameToggleButton = findViewById(R.id.extra_name_field_toggle_button);
        extraNameToggleButton.setOnClickListener((view) -> onToggleExtraNameFields(view));

        phoneContainer = findViewById(R.id.phone_container);
        // Rows are built with type id 0, which gives plain adapters; populateFields later sets
        // each adapter's selected type and filter.
        int rowCount = contactContainer.getPhoneNumbers().size();
        phoneRowLayouts = new ArrayList<>(rowCount);
        phoneTypeSpinners = new ArrayList<>(rowCount);
        phoneEdits = new ArrayList<>(rowCount);
        phoneRemoveButtons = new ArrayList<>(rowCount);
        for (int position = 0; position < rowCount; position++) {
            addPhoneRow(position, 0);
        }
        // With a single row its remove button is hidden so the section never becomes empty. get(0)
        // needs at least one row, which onCreate provides by seeding every empty list with an
        // entry.
        if (rowCount < 2) {
            phoneRemoveButtons.get(0).setVisibility(View.INVISIBLE);
        }
        addPhoneButton = findViewById(R.id.add_phone_button);
        addPhoneButton.setOnClickListener((view) -> onAddPhoneClicked(ContactEditActivity.this, view));

        internetContainer = findViewById(R.id.internet_container);
        rowCount = contactContainer.getInternetFields().size();
        internetRowLayouts = new ArrayList<>(rowCount);
        internetTypeSpinners = new ArrayList<>(rowCount);
        internetEdits = new ArrayList<>(rowCount);
        internetRemoveButtons = new ArrayList<>(rowCount);
        for (int position = 0; position < rowCount; position++) {
            addInternetRow(position, 0);
        }
        if (rowCount < 2) {
            internetRemoveButtons.get(0).setVisibility(View.INVISIBLE);
        }
        addInternetButton = findViewById(R.id.add_internet_button);
        // Adds an internet row. If every known type is already used, a dialog asks for a new type
        // name; otherwise the first type in internetTypes order that no row uses is given to the
        // new entry.
        addInternetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new row's index equals the current entry count, since rows and entries stay
                // parallel.
                final int newEntryPosition = contactContainer.getInternetFields().size();
                TreeSet<Long> existingTypeIDs = collectInternetTypeIds();
                // The TreeSet holds each used type id once, so equality with the type count means
                // no unused type is left; two rows sharing a type count once.
                if (existingTypeIDs.size() == internetTypes.size()) {
                    final RenameDialog dialog = new RenameDialog(ContactEditActivity.this, (dialog1, newTypeName) -> addInternetType(newEntryPosition, dialog1, newTypeName));
                    dialog.setTitle(R.string.add_new_type);
                    dialog.show();
                } else { // find a type that no existing entry uses
                    Type notPresentType = null;
                    for (int index = 0; notPresentType == null && index < internetTypes.size(); index++) {
                        if (!existingTypeIDs.contains(internetTypes.get(index).getId())) {
                            notPresentType = internetTypes.get(index);
                        }
                    }
                    // The entry goes into the model before the filters are refreshed and the row
                    // is built, so the filter key and the new adapter's used-type set both already
                    // contain the new type.
                    contactContainer.getInternetFields().add(new InternetField(null, 0, notPresentType.getId(), ""));
                    refreshInternetFilters(false, null);
                    addInternetRow(newEntryPosition, notPresentType.getId());
                    internetTypeSpinners.get(newEntryPosition).setSelection(0);
                    // A second row now exists, so the first row's remove button becomes usable
                    // again.
                    if (newEntryPosition > 0) {
                        internetRemoveButtons.get(0).setVisibility(View.VISIBLE);
                    }
                    internetEdits.get(newEntryPosition).requestFocus();
                }
            }

            // Called by the new-type dialog. An empty name shows a toast and returns before
            // dismissing, so the dialog stays open for another try; otherwise the type is stored,
            // added to internetTypes and internetTypesById, and an entry and row using it are
            // appended.
            private void addInternetType(int newTagPosition, final RenameDialog dialog1, String newTypeName) {
                if (newTypeName.length() == 0) {
                    Toast.makeText(getApplicationContext(), R.string.empty_type_field, Toast.LENGTH_SHORT).show();
                    return;
                }
                InternetType newType = new InternetType(null, null, newTypeName);
                internetTypeRepository.put(newType);
                internetTypes.add(newType);
                internetTypesById.put(newType.getId(), newType);
                contactContainer.getInternetFields().add(new InternetField(null, 0, newType.getId(), ""));
                // Pruning gives every remaining row's adapter the extended type list and drops
                // rows whose type is no longer in internetTypes, before the new row is built.
                pruneInternetRows();
                refreshInternetFilters(false, null);
                addInternetRow(newTagPosition, newType.getId());
                internetTypeSpinners.get(newTagPosition).setSelection(0);
                if (newTagPosition > 0) {
                    internetRemoveButtons.get(0).setVisibility(View.VISIBLE);
                }
                internetEdits.get(newTagPosition).requestFocus();
                dialog1.hideKeybord();
                dialog1.dismiss();
            }
        });

        addressContainer = findViewById(R.id.address_container);
        rowCount = contactContainer.getAddresses().size();
        addressRowLayouts = new ArrayList<>(rowCount);
        addressTypeSpinners = new ArrayList<>(rowCount);
        addressFieldEdits = new ArrayList<>(rowCount);
        addressExtraLayouts = new ArrayList<>(rowCount);
        addressToggleButtons = new ArrayList<>(rowCount);
        addressExpandButtons = new ArrayList<>(rowCount);
        for (int position = 0; position < rowCount; position++) {
            addAddressRow(position, 0);
        }
        // A lone address row also keeps its remove button hidden.
        if (rowCount < 2) {
            addressToggleButtons.get(0).setVisibility(View.INVISIBLE);
        }
        addAddressButton = findViewById(R.id.add_address_button);
        addAddressButton.setOnClickListener((view) -> onAddAddressClicked(ContactEditActivity.this, view));

        additionalFieldsContainer = findViewById(R.id.additional_fields_container);
        rowCount = contactContainer.getAdditionalFields().size();
        additionalRowLayouts = new ArrayList<>(rowCount);
        additionalTypeSpinners = new ArrayList<>(rowCount);
        additionalValueEdits = new ArrayList<>(rowCount);
        mAdditionalTextArray = new ArrayList<>(rowCount);
        additionalRemoveButtons = new ArrayList<>(rowCount);
        for (int position = 0; position < rowCount; position++) {
            addAdditionalRow(position, 0);
        }
        if (rowCount < 2) {
            additionalRemoveButtons.get(0).setVisibility(View.INVISIBLE);
        }
        addAdditionalButton = findViewById(R.id.add_additional_button);
        addAdditionalButton.setOnClickListener((view) -> onAddAdditionalClicked(ContactEditActivity.this, view));

        // The group spinner reports selections as positions into groups; both add-group hooks open
        // the same new-group dialog.
        groupSpinner = findViewById(R.id.group_spinner);
        groupSpinner.setAddNewGroupDialogListener((dialog, which) -> onAddGroupDialogAccepted(dialog, which));
        groupSpinner.setAddNewGroupListener((v) -> onAddGroupClicked(v));
        groupSpinner.setSelectedListener((list) -> onGroupSelectionChanged(list));

        notesEdit = findViewById(R.id.notes_view);
        if (notesEdit != null) {
            notesEdit.setOnEditorActionListener(this);
            notesEdit.setOnKeyListener(this);
        }
        // Notes focus and text changes scroll this view by fixed amounts; see onNotesFocusChanged,
        // onScrollChanged and afterTextChanged.
        scrollView = findViewById(R.id.contact_edit_view);

        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (view, scrollX, scrollY, oldScrollX, oldScrollY) -> onScrollChanged(view, scrollX, scrollY, oldScrollX, oldScrollY));

        // The activity itself is the notes TextWatcher; its callbacks fill changeStart and
        // changeCount and set the scroll flags.
        notesEdit.addTextChangedListener(this);

        notesEdit.setOnFocusChangeListener((view, hasFocus) -> onNotesFocusChanged(view, hasFocus));

        // Registering the notes editor ties it to richTextManager's formatting and undo handling;
        // populateFields clears the undo stacks after loading text.
        if (richTextManager != null) {
            richTextManager.registerEditor(notesEdit, true);
        }

        // Hides most buttons of the rich-text toolbar; only controls not listed here remain
        // visible.
        richToolbarContainer = findViewById(R.id.contact_edit_rich_text_toolbar_container);
        richToolbarContainer.findViewById(R.id.toolbar_redo).setVisibility(View.GONE);
        richToolbarContainer.findViewById(R.id.toolbar_extra_1).setVisibility(View.GONE);
        richToolbarContainer.findViewById(R.id.toolbar_fontcolor).setVisibility(View.GONE);
        richToolbarContainer.findViewById(R.id.toolbar_italic).setVisibility(View.GONE);
        richToolbarContainer.findViewById(R.id.toolbar_align_left).setVisibility(View.GONE);
        richToolbarContainer.findViewById(R.id.toolbar_bgcolor).setVisibility(View.GONE);
        richToolbarContainer.findViewById(R.id.toolbar_align_right).setVisibility(View.GONE);
        richToolbarContainer.findViewById(R.id.toolbar_extra_2).setVisibility(View.GONE);
        richToolbarContainer.findViewById(R.id.toolbar_extra_3).setVisibility(View.GONE);
        richToolbarContainer.findViewById(R.id.toolbar_superscript).setVisibility(View.GONE);
        richToolbarContainer.findViewById(R.id.toolbar_strikethrough).setVisibility(View.GONE);
        richToolbarContainer.findViewById(R.id.toolbar_bold).setVisibility(View.GONE);
        richToolbarContainer.findViewById(R.id.toolbar_font).setVisibility(View.GONE);
        richToolbarContainer.findViewById(R.id.toolbar_fontsize).setVisibility(View.GONE);
        richToolbarContainer.findViewById(R.id.toolbar_underline).setVisibility(View.GONE);
        richToolbarContainer.findViewById(R.id.toolbar_image_capture).setVisibility(View.GONE);
        richToolbarContainer.findViewById(R.id.toolbar_image).setVisibility(View.GONE);
        richToolbarContainer.findViewById(R.id.toolbar_align_center).setVisibility(View.GONE);

        richToolbar = findViewById(R.id.contact_edit_horizontal_rich_text_toolbar);
        richTextManager.registerToolbar(richToolbarContainer, richToolbar);

        tagsEdit = findViewById(R.id.tags_edit);
        addTagButton = findViewById(R.id.add_tag_button);
        tagsEdit.setOnFocusChangeListener(focusChangeListener);
        // Autocomplete suggests stored tags through TagSearchAdapter2, which queries tagRepository
        // for the typed text, and TagTokenizer splits the editor text into tokens.
        tagsEdit.setAdapter(new TagSearchAdapter2(ContactEditActivity.this, null, true));
        tagsEdit.setTokenizer(new TagTokenizer());
        tagsEdit.addTextChangedListener(tagTextWatcher);
        // tagInputFilter and tagTextWatcher are single instances created in onCreate; the filter
        // acts on input before it reaches the text, the watcher reacts after it changes.
        tagsEdit.setFilters(new InputFilter[]{tagInputFilter});
        tagsEdit.setOnKeyListener((view, keyCode, keyEvent) -> onTagEditorKey(view, keyCode, keyEvent));
        addTagButton.setOnClickListener((view) -> showTagDialog(view));
        // The tag picker button is only shown when at least one tag is stored.
        addTagButton.setVisibility(tagRepository.getItemCount() > 0 ? View.VISIBLE : View.GONE);

        addAttachmentButton = findViewById(R.id.add_attachment_button);
        addAttachmentButton.setOnClickListener((v) -> onAttachFileClicked(v));

        attachmentsContainer = findViewById(R.id.attachment_container);
        attachmentLayouts = new ArrayList<>();
        attachmentRemoveButtons = new ArrayList<>();

        // attachments comes from onCreate: loaded through references for an existing contact,
        // empty for a new one, or taken from the retained state after a configuration change.
        for (Attachment attachment : attachments) {
            addAttachmentRow(attachment);
        }

        // Section order and visibility come from preferences and can only be applied once every
        // container and add button has been set up above.
        applyFieldVisibility();
    }

    /**
     * Asks for the keyboard while the field has focus and for it to hide when focus leaves.
     */
    private void onNameFocusChanged(View view, boolean hasFocus) {
        updateSoftInputMode(hasFocus);
    }

    private void onAddGroupDialogAccepted(DialogInterface dialog, int which) {
        showNewGroupDialog();
    }

    private void onAddGroupClicked(View v) {
        showNewGroupDialog();
    }

    /**
     * Converts spinner positions to group ids: positions [0, 2] give the ids of groups.get(0) and
     * groups.get(2). The system group is absent from groups, so it is carried over separately
     * below.
     */
    private void onGroupSelectionChanged(List list) {
        ArrayList<Long> newGroupsID = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            int position = (Integer) list.get(i);
            newGroupsID.add(groups.get(position).getId());
        }
        // Example: previous ids [5, 9] with system group id 5 and new positions [1] give
        // [groups.get(1).getId(), 5]; had 5 been second in the old list, it would be dropped.
        if (systemGroup != null) {
            if (contactContainer.getGroupsID() != null && contactContainer.getGroupsID().size() > 0) {
                // only the first group ID is checked for the system group
                Iterator<Long> iterator = contactContainer.getGroupsID().iterator();
                if (iterator.hasNext()) {
                    Long id = iterator.next();
                    if (id.equals(systemGroup.getId())) {
                        newGroupsID.add(id);
                    }
                }
            }
        }
        // Replacing the list and setting contactChanged makes back navigation save the new
        // grouping.
        contactContainer.setGroupsID(newGroupsID);
        contactChanged = true;
    }

    private NestedScrollView scrollView;

    /**
     * After a notes text or focus change, the first downward scroll while notes has focus is
     * extended by 48 dp, which is 96 px at a density of 2.0 (48 × 2 + 0.5, truncated). The pending
     * flag is cleared by the first such event whether or not it moved down.
     */
    private void onScrollChanged(NestedScrollView v, int x, int y, int oldX, int oldY) {
        if (keyboardScrollPending && !ignoreScrollEvents && notesEdit.isFocused()) {
            if (y > oldY) {
                final int bottomPadding = (int) (48 * getResources().getDisplayMetrics().density + 0.5f);
                // ignoreScrollEvents is true during this scrollBy, so a scroll event raised by it
                // is not handled here again.
                ignoreScrollEvents = true;
                scrollView.scrollBy(0, bottomPadding);
                ignoreScrollEvents = false;
            }
            keyboardScrollPending = false;
        }
    }

    /**
     * Focus gained adds 36 dp of bottom padding, 108 px at a density of 3.0 (36 × 3 + 0.5 = 108.5,
     * truncated), and scrolls by the same amount; focus lost removes the padding. Either way
     * keyboardScrollPending is set, so the next qualifying scroll can add more.
     */
    private void onNotesFocusChanged(View v, boolean hasFocus) {
        updateSoftInputMode(hasFocus);
        keyboardScrollPending = true;
        if (hasFocus) {
            final int bottomPadding = (int) (36 * getResources().getDisplayMetrics().density + 0.5f);
            scrollView.setPadding(0, 0, 0, bottomPadding);
            ignoreScrollEvents = true;
            scrollView.scrollBy(0, bottomPadding);
            ignoreScrollEvents = false;
        } else {
            scrollView.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * On Enter key-down the keyboard is hidden and the event consumed, so Enter never reaches the
     * tag text; other keys and the key-up event pass through.
     */
    private boolean onTagEditorKey(View view, int keyCode, KeyEvent event) {
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

            return true;
        }
        return false;
    }

    /**
     * readFieldsIntoContact runs first so selectedTags matches the tags typed into the editor
     * before the dialog shows them as preselected; the user's choice comes back through
     * onTagSelected.
     */
    private void showTagDialog(View view) {
        TagDialogFragmentMultiChoice2 tagDialogMultiChoice2 = new TagDialogFragmentMultiChoice2();
        tagDialogMultiChoice2.setTagDialogMultiChoice2FragmentListener(ContactEditActivity.this);
        readFieldsIntoContact();
        if (selectedTags != null) {
            tagDialogMultiChoice2.setSelectedTagList(selectedTags);
        }
        tagDialogMultiChoice2.show(getSupportFragmentManager(), "TagDialogFragment");
    }

    /**
     * Below Android 10 both storage permissions must be held before the file chooser opens;
     * otherwise a rationale snackbar or the system request is shown, and a grant resumes in
     * onRequestPermissionsResult under PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_2. From Android 10
     * on the chooser opens at once.
     */
    private void onAttachFileClicked(View v) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(ContactEditActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(ContactEditActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Check if we should show an explanation
                if (ActivityCompat.shouldShowRequestPermissionRationale(ContactEditActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        || ActivityCompat.shouldShowRequestPermissionRationale(ContactEditActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showExternalStorageExplanation(PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_2);
                } else {
                    ActivityCompat.requestPermissions(ContactEditActivity.this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_2);
                }
            } else {
                ImportAttachmentAsyncTask.startFileChooserActivity(this);
            }
        } else {
            ImportAttachmentAsyncTask.startFileChooserActivity(this);
        }
    }

    /**
     * Same permission flow as for attachments but under REQUEST_PICTURE_PERMISSIONS; when a
     * rationale is due, the denied snackbar with a settings link is shown instead of a new
     * request.
     */
    private void onPickPictureClicked(AppCompatActivity activity, View view) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Check if we should show an explanation
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                        || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showPictureDeniedSnackbar();
                } else {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_PICTURE_PERMISSIONS);
                }
            } else {
                pictureFileManager.performSelectPicture();
            }
        } else {
            pictureFileManager.performSelectPicture();
        }
    }

    /**
     * Clears the picture URI on the model and shows the placeholder; when editing, the placeholder
     * background takes the letter-tile colour for the first character of the list name under the
     * current sort preference, or '?' when that name is empty. Nothing is stored until the contact
     * is saved.
     */
    private void onRemovePictureClicked(View view) {
        contactContainer.contact.setFullSizePictureUri((String) null);
        contactChanged = true;
        photoView.setImageDrawable(ContextCompat.getDrawable(ContactEditActivity.this, R.drawable.user_photo));
        if (operation == EDIT_CONTACT) {
            LetterTileProvider tileProvider = new LetterTileProvider(ContactEditActivity.this);
            SharedPreferences preferences = getSharedPreferences("contacts_preference", MODE_PRIVATE);
            int sortBy = preferences.getInt("cn_pref_key_sort_by", 0);
            String name = ContactListAdapter2.getMainText(contactContainer.contact, sortBy);
            char firstChar;
            firstChar = TextUtils.isEmpty(name) ? '?' : name.charAt(0);
            photoView.setBackgroundColor(tileProvider.pickColor(String.valueOf(firstChar)));
        }
        findViewById(R.id.remove_picture_button).setVisibility(View.INVISIBLE);
    }

    /**
     * The icon is chosen from the state before the toggle: hideIconRes when the block was visible
     * and is now hidden, showIconRes when it is being opened.
     */
    private void onToggleExtraNameFields(View view) {
        View extraContainer = findViewById(R.id.extra_name_container);
        boolean isVisible = extraContainer.getVisibility() == View.VISIBLE;
        extraNameToggleButton.setImageResource(isVisible ? hideIconRes : showIconRes);
        extraContainer.setVisibility(isVisible ? View.GONE : View.VISIBLE);
    }

    /**
     * Inflates one phone row and appends its views to the parallel lists. position must equal the
     * current row count, because the spinner and remove button are fetched by that index right
     * after being added. A positive typeId builds an adapter that knows the used type ids and the
     * row's type; 0 builds a plain one for populateFields to configure.
     */
    private void addPhoneRow(final int position, long typeId) {
        final LinearLayout newRow = (LinearLayout) layoutInflater.inflate(R.layout.add_phone_entry, null);
        phoneRowLayouts.add(newRow);
        phoneTypeSpinners.add((Spinner) newRow.findViewById(R.id.phone_type_spinner));
        SelectTypeAdapter adapter = (typeId > 0) ? new SelectTypeAdapter(this, phoneTypes, collectPhoneTypeIds(), typeId) : new SelectTypeAdapter(this, phoneTypes);
        phoneTypeSpinners.get(position).setAdapter(adapter);

        Activity activity = this;
        // The spinner's last two entries are actions rather than types: the last opens the type
        // manager and the one before it asks for a new type name. Every other position is a real
        // type.
        phoneTypeSpinners.get(position).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                final Spinner spinner = (Spinner) adapterView;
                final SelectTypeAdapter adapter = (SelectTypeAdapter) spinner.getAdapter();
                // The row index is looked up on each event rather than taken from position,
                // because removing earlier rows shifts later ones.
                final int fieldPosition = phoneTypeSpinners.indexOf(spinner);
                if (pos == adapter.getCount() - 1) {
                    Intent intent = new Intent(ContactEditActivity.this, AdditionalFieldsManageActivity.class);
                    // category_param 0 marks the phone section; the internet, address and
                    // additional-field rows pass 1, 2 and 3.
                    intent.putExtra("module_param", 0);
                    intent.putExtra("category_param", 0);
                    startActivityForResult(intent, REQUEST_CONTACT_EDIT);
                    // An action entry must not stay selected, so the spinner goes back to the
                    // row's current type; getPhonePosition turns that id into a position in the
                    // filtered list.
                    spinner.setSelection(getPhonePosition(adapter.getSelectedID()));
                } else if (pos == adapter.getCount() - 2) {
                    spinner.setSelection(getPhonePosition(adapter.getSelectedID()));
                    final RenameDialog dialog = new RenameDialog(activity, new RenameDialog.OnRenameListener() {
                        @Override
                        public void onTextSet(RenameDialog dialog, String text) {
                            // Leading and trailing blanks are dropped; a blank name shows a toast
                            // and leaves the dialog open.
                            text = text.trim();
                            if (text.length() == 0) {
                                Toast.makeText(getApplicationContext(), R.string.empty_type_field, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            PhoneType newType = new PhoneType(null, null, text);
                            phoneTypeRepository.put(newType);
                            phoneTypes.add(newType);
                            phoneTypesById.put(newType.getId(), newType);
                            // The row switches to the new type in the model and in its adapter
                            // before pruning and filtering, so the key built next already contains
                            // it.
                            contactContainer.getPhoneNumbers().get(fieldPosition).setType(newType.getId());
                            adapter.setSelectedID(newType.getId());
                            prunePhoneRows();
                            String filter = buildPhoneTypeKey();
                            // The callback runs once the asynchronous filter has published its
                            // result. count − 3 is the last type slot before the two action
                            // entries, where the type appended last to phoneTypes is expected; for
                            // example 3 types plus 2 actions give count 5, and after adding one,
                            // count 6 selects position 3.
                            adapter.getFilter().filter(filter, new Filter.FilterListener() {
                                @Override
                                public void onFilterComplete(int i) {
                                    spinner.setSelection(spinner.getCount() - 3);
                                }
                            });
                            // The other rows are refiltered with the same key but without a
                            // callback, so their selections are left alone.
                            for (int index = 0; index < phoneTypeSpinners.size(); index++) {
                                if (index != fieldPosition) {
                                    SelectTypeAdapter adapter1 = (SelectTypeAdapter) phoneTypeSpinners.get(index).getAdapter();
                                    adapter1.getFilter().filter(filter);
                                }
                            }
                            phoneEdits.get(fieldPosition).requestFocus();
                            dialog.hideKeybord();
                            dialog.dismiss();
                        }
                    });
                    dialog.setTitle(R.string.add_new_type);
                    dialog.show();
                } else {
                    // getSelectedID is the type the row held before this event; comparing it with
                    // the picked item id skips re-selections of the same type.
                    boolean typeChanged = (adapter.getSelectedID() != id);
                    ImageView icon = newRow.findViewById(R.id.icon);
                    // Only the first phone row shows the section icon.
                    if (fieldPosition > 0) {
                        icon.setVisibility(View.INVISIBLE);
                    } else {
                        icon.setVisibility(View.VISIBLE);
                    }
                    // On a real change the model takes the type, the adapter remembers it, and
                    // every phone spinner is refiltered with the new key before focus moves to the
                    // number.
                    if (typeChanged) {
                        contactContainer.getPhoneNumbers().get(fieldPosition).setType(adapter.getItem(pos).getId());
                        adapter.setSelectedID(id);
                        refreshPhoneFilters(false);
                        phoneEdits.get(fieldPosition).requestFocus();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // The edit and remove button are appended in step with the spinner, keeping index i of
        // every list on the same row.
        phoneEdits.add((EditText) newRow.findViewById(R.id.phone_number_edit));
        phoneRemoveButtons.add((ImageButton) newRow.findViewById(R.id.phone_remove_button));
        phoneRemoveButtons.get(position).setOnClickListener(phoneRemoveListener);
        phoneContainer.addView(newRow);
    }

    /**
     * Adds a phone entry. If every type is used, meaning the distinct id count equals
     * phoneTypes.size(), a dialog asks for a new type and addPhoneType finishes the work;
     * otherwise the first type in phoneTypes order that no row uses is taken. Example: types with
     * ids 1, 2, 3 and rows using 1 and 3 give id 2.
     */
    private void onAddPhoneClicked(Activity activity, View v) {
        final int newEntryPosition = contactContainer.getPhoneNumbers().size();
        TreeSet<Long> existingTypeIDs = collectPhoneTypeIds();
        if (existingTypeIDs.size() == phoneTypes.size()) {
            final RenameDialog dialog = new RenameDialog(activity, (dialog1, newTypeName) -> addPhoneType(newEntryPosition, dialog1, newTypeName));
            dialog.setTitle(R.string.add_new_type);
            dialog.show();
        } else { // find a type that no existing entry uses
            Type notPresentType = null;
            for (int index = 0; notPresentType == null && index < phoneTypes.size(); index++) {
                if (!existingTypeIDs.contains(phoneTypes.get(index).getId())) {
                    notPresentType = phoneTypes.get(index);
                }
            }
            // Model first, then filters, then the row: existing spinners are filtered with the new
            // entry's type and the new adapter sees it as used.
            contactContainer.getPhoneNumbers().add(new PhoneNumber(null, 0, notPresentType.getId(), ""));
            refreshPhoneFilters(false);
            addPhoneRow(newEntryPosition, notPresentType.getId());
            phoneTypeSpinners.get(newEntryPosition).setSelection(0);
            if (newEntryPosition > 0) {
                phoneRemoveButtons.get(0).setVisibility(View.VISIBLE);
            }
            phoneEdits.get(newEntryPosition).requestFocus();
        }
    }

    /**
     * Distinct type ids used by phone entries; duplicates collapse in the TreeSet, so two rows
     * with the same type count once when compared with phoneTypes.size().
     */
    private TreeSet<Long> collectPhoneTypeIds() {
        TreeSet<Long> tagsPresent = new TreeSet<>();
        int phoneTypesArraySize = contactContainer.getPhoneNumbers().size();
        for (int i = 0; i < phoneTypesArraySize; i++) {
            tagsPresent.add(contactContainer.getPhoneNumbers().get(i).getTypeId());
        }
        return tagsPresent;
    }

    /**
     * Filter key for the phone adapters: each entry's type id followed by a comma, in row order
     * and with duplicates kept. Rows with types 2, 5, 2 give "2,5,2,", and no rows give an empty
     * string.
     */
    private String buildPhoneTypeKey() {
        String key = "";
        int typesArraySize = contactContainer.getPhoneNumbers().size();
        for (int i = 0; i < typesArraySize; i++) {
            key += contactContainer.getPhoneNumbers().get(i).getTypeId() + ",";
        }
        return key;
    }

    /**
     * Dialog callback of onAddPhoneClicked. An empty name shows a toast and keeps the dialog open;
     * otherwise the type is stored, added to phoneTypes and phoneTypesById, and a new entry and
     * row using it are appended with focus on the number.
     */
    private void addPhoneType(int newEntryPosition, RenameDialog dialog, String newTypeName) {
        if (newTypeName.length() == 0) {
            Toast.makeText(getApplicationContext(), R.string.empty_type_field, Toast.LENGTH_SHORT).show();
            return;
        }
        PhoneType newType = new PhoneType(null, null, newTypeName);
        phoneTypeRepository.put(newType);
        phoneTypes.add(newType);
        phoneTypesById.put(newType.getId(), newType);
        contactContainer.getPhoneNumbers().add(new PhoneNumber(null, 0, newType.getId(), ""));
        // Pruning gives every remaining phone adapter the extended list and drops rows whose type
        // has left phoneTypes, before the new row is added.
        prunePhoneRows();
        refreshPhoneFilters(false);
        addPhoneRow(newEntryPosition, newType.getId());
        phoneTypeSpinners.get(newEntryPosition).setSelection(0);
        if (newEntryPosition > 0) {
            phoneRemoveButtons.get(0).setVisibility(View.VISIBLE);
        }
        phoneEdits.get(newEntryPosition).requestFocus();
        dialog.hideKeybord();
        dialog.dismiss();
    }

    /**
     * Internet counterpart of addPhoneRow with the same action entries and parallel-list rules;
     * the row also shows a type-dependent hint and an icon for the type's icon group.
     */
    private void addInternetRow(final int position, long typeId) {
        final LinearLayout internetRow = (LinearLayout) layoutInflater.inflate(R.layout.add_internet_entry, null);
        internetRowLayouts.add(internetRow);
        internetTypeSpinners.add((Spinner) internetRow.findViewById(R.id.internet_type_spinner));
        SelectTypeAdapter adapter = (typeId > 0) ? new SelectTypeAdapter(this, internetTypes, collectInternetTypeIds(), typeId) : new SelectTypeAdapter(this, internetTypes);
        internetTypeSpinners.get(position).setAdapter(adapter);
        Activity activity = this;
        internetTypeSpinners.get(position).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                final Spinner spinner = (Spinner) adapterView;
                final SelectTypeAdapter adapter = (SelectTypeAdapter) spinner.getAdapter();
                final int fieldPosition = internetTypeSpinners.indexOf(spinner);
                if (pos == adapter.getCount() - 1) {
                    Intent intent = new Intent(ContactEditActivity.this, AdditionalFieldsManageActivity.class);
                    intent.putExtra("module_param", 0);
                    intent.putExtra("category_param", 1);
                    startActivityForResult(intent, REQUEST_CONTACT_EDIT);
                    spinner.setSelection(getInternetPosition(adapter.getSelectedID()));
                } else if (pos == adapter.getCount() - 2) {
                    spinner.setSelection(getInternetPosition(adapter.getSelectedID()));
                    final RenameDialog dialog = new RenameDialog(activity, new RenameDialog.OnRenameListener() {
                        @Override
                        public void onTextSet(RenameDialog dialog, String text) {
                            // An empty name shows a toast and keeps the dialog open.
                            if (text.length() == 0) {
                                Toast.makeText(getApplicationContext(), R.string.empty_type_field, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            InternetType newType = new InternetType(null, null, text);
                            internetTypeRepository.put(newType);
                            internetTypes.add(newType);
                            internetTypesById.put(newType.getId(), newType);
                            contactContainer.getInternetFields().get(fieldPosition).setType(newType.getId());
                            adapter.setSelectedID(newType.getId());
                            pruneInternetRows();
                            String filter = getInternetTypeIdsKey();
                            adapter.getFilter().filter(filter, new Filter.FilterListener() {
                                @Override
                                public void onFilterComplete(int i) {
                                    spinner.setSelection(spinner.getCount() - 3);
                                }
                            });
                            for (int index = 0; index < internetTypeSpinners.size(); index++) {
                                if (index != fieldPosition) {
                                    SelectTypeAdapter adapter1 = (SelectTypeAdapter) internetTypeSpinners.get(index).getAdapter();
                                    adapter1.getFilter().filter(filter);
                                }
                            }
                            internetEdits.get(fieldPosition).requestFocus();
                            dialog.hideKeybord();
                            dialog.dismiss();
                        }
                    });
                    dialog.setTitle(R.string.add_new_type);
                    dialog.show();
                } else {
                    // The hint follows the picked type. The icon is hidden when the previous row's
                    // type maps to the same icon: rows with type ids 1 then 3 both map to the
                    // email icon, so the second is hidden, and an id with no icon mapping hides it
                    // too.
                    boolean typeChanged = (adapter.getSelectedID() != id);
                    internetEdits.get(fieldPosition).setHint(getInternetTypeHint(id));
                    ImageView icon = internetRow.findViewById(R.id.icon);
                    int iconRes = getInternetIconRes(id);
                    if (fieldPosition > 0) {
                        if (iconRes == getInternetIconRes(contactContainer.getInternetFields().get(fieldPosition - 1).getTypeId())) {
                            iconRes = 0;
                        }
                    }
                    if (iconRes > 0) {
                        icon.setImageResource(iconRes);
                        icon.setVisibility(View.VISIBLE);
                    } else {
                        icon.setVisibility(View.INVISIBLE);
                    }
                    // Only a real type change updates the model and refilters every internet
                    // spinner, then focuses the value edit.
                    if (typeChanged) {
                        contactContainer.getInternetFields().get(fieldPosition).setType(adapter.getItem(pos).getId());
                        adapter.setSelectedID(id);
                        refreshInternetFilters(false, null);
                        internetEdits.get(fieldPosition).requestFocus();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        internetEdits.add((EditText) internetRow.findViewById(R.id.internet_value_edit));
        internetRemoveButtons.add((ImageButton) internetRow.findViewById(R.id.internet_remove_button));
        internetRemoveButtons.get(position).setOnClickListener(internetRemoveListener);
        internetContainer.addView(internetRow);
    }

    /**
     * Address counterpart of onAddPhoneClicked with the new-type dialog written inline; new
     * addresses start with five empty parts and focus goes to the street edit.
     */
    private void onAddAddressClicked(Activity activity, View v) {
        final int newEntryPosition = contactContainer.getAddresses().size();
        TreeSet<Long> existingTypeIDs = collectAddressTypeIds();
        if (existingTypeIDs.size() == addressTypes.size()) {
            final RenameDialog dialog = new RenameDialog(activity, new RenameDialog.OnRenameListener() {
                @Override
                public void onTextSet(RenameDialog dialog, String text) {
                    // An empty name shows a toast and keeps the dialog open.
                    if (text.length() == 0) {
                        Toast.makeText(getApplicationContext(), R.string.empty_type_field, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    AddressType newType = new AddressType(null, null, text);
                    addressTypeRepository.put(newType);
                    addressTypes.add(newType);
                    addressTypesById.put(newType.getId(), newType);
                    contactContainer.getAddresses().add(new Address(null, 0, newType.getId(), "", "", "", "", ""));
                    pruneAddressRows();
                    refreshAddressFilters(false);
                    addAddressRow(newEntryPosition, newType.getId());
                    addressTypeSpinners.get(newEntryPosition).setSelection(0);
                    if (newEntryPosition > 0) {
                        addressToggleButtons.get(0).setVisibility(View.VISIBLE);
                    }
                    addressFieldEdits.get(newEntryPosition).get(ADDRESS_STREET_INDEX).requestFocus();
                    dialog.hideKeybord();
                    dialog.dismiss();
                }
            });
            dialog.setTitle(R.string.add_new_type);
            dialog.show();
        } else { // find a type that no existing entry uses
            Type notPresentType = null;
            for (int index = 0; notPresentType == null && index < addressTypes.size(); index++) {
                if (!existingTypeIDs.contains(addressTypes.get(index).getId())) {
                    notPresentType = addressTypes.get(index);
                }
            }
            contactContainer.getAddresses().add(new Address(null, 0, notPresentType.getId(), "", "", "", "", ""));
            refreshAddressFilters(false);
            addAddressRow(newEntryPosition, notPresentType.getId());
            addressTypeSpinners.get(newEntryPosition).setSelection(0);
            if (newEntryPosition > 0) {
                addressToggleButtons.get(0).setVisibility(View.VISIBLE);
            }
            addressFieldEdits.get(newEntryPosition).get(ADDRESS_STREET_INDEX).requestFocus();
        }
    }

    /**
     * Distinct address type ids in use, compared with addressTypes.size() to decide whether any
     * unused type remains.
     */
    private TreeSet<Long> collectAddressTypeIds() {
        TreeSet<Long> tagsPresent = new TreeSet<>();
        int typesArraySize = contactContainer.getAddresses().size();
        for (int i = 0; i < typesArraySize; i++) {
            tagsPresent.add(contactContainer.getAddresses().get(i).getTypeId());
        }
        return tagsPresent;
    }

    /**
     * Distinct internet type ids in use, compared with internetTypes.size() to decide whether any
     * unused type remains.
     */
    private TreeSet<Long> collectInternetTypeIds() {
        TreeSet<Long> tagsPresent = new TreeSet<>();
        int typesArraySize = contactContainer.getInternetFields().size();
        for (int i = 0; i < typesArraySize; i++) {
            tagsPresent.add(contactContainer.getInternetFields().get(i).getTypeId());
        }
        return tagsPresent;
    }

    /**
     * Refilters every additional-field spinner with the current type-id key. With reset each
     * filter is cleared first, which onActivityResult uses after reloading the type lists.
     */
    private void refreshAdditionalFilters(boolean reset) {
        String filter = getAdditionalTypeIdsKey();
        for (int index = 0; index < additionalTypeSpinners.size(); index++) {
            if (reset) {
                SelectTypeAdapter adapter = (SelectTypeAdapter) additionalTypeSpinners.get(index).getAdapter();
                adapter.clearFilter();
            }
            SelectTypeAdapter adapter = (SelectTypeAdapter) additionalTypeSpinners.get(index).getAdapter();
            adapter.getFilter().filter(filter);
        }
    }

    /**
     * Builds one additional-field row. Date-typed fields show a tappable text from
     * mAdditionalTextArray that opens DatePickerFragment, text-typed fields show the value edit,
     * and the listener swaps between the two when the type changes.
     */
    private void addAdditionalRow(final int newEntryPosition, long typeId) {
        final LinearLayout additionalRow = (LinearLayout) layoutInflater.inflate(R.layout.add_additional_entry, null);
        additionalRowLayouts.add(additionalRow);
        additionalTypeSpinners.add((Spinner) additionalRow.findViewById(R.id.additional_type_spinner));
        SelectTypeAdapter adapter = (typeId > 0) ? new SelectTypeAdapter(this, additionalTypes, collectAdditionalTypeIds(), typeId) : new SelectTypeAdapter(this,
                additionalTypes);
        additionalTypeSpinners.get(newEntryPosition).setAdapter(adapter);
        Activity context = this;
        additionalTypeSpinners.get(newEntryPosition).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(final AdapterView<?> adapterView, View view, final int pos, long id) {
                final Spinner spinner = (Spinner) adapterView;
                final SelectTypeAdapter adapter = (SelectTypeAdapter) spinner.getAdapter();
                final int fieldPosition = additionalTypeSpinners.indexOf(spinner);
                // As in the phone rows, the last entry opens the type manager and the one before
                // it asks for a new type; this dialog also asks whether the type holds dates.
                if (pos == adapter.getCount() - 1) {
                    Intent intent = new Intent(ContactEditActivity.this, AdditionalFieldsManageActivity.class);
                    intent.putExtra("module_param", 0);
                    intent.putExtra("category_param", 3);
                    startActivityForResult(intent, REQUEST_CONTACT_EDIT);
                    spinner.setSelection(getAdditionalPosition(adapter.getSelectedID()));
                } else if (pos == adapter.getCount() - 2) {
                    spinner.setSelection(getAdditionalPosition(adapter.getSelectedID()));
                    final RenameTypeDialog dialog = new RenameTypeDialog(context, new RenameTypeDialog.OnRenameListener() {
                        @Override
                        public void onTextSet(RenameTypeDialog dialog, String text, boolean date) {
                            text = text.trim();
                            if (text.length() == 0) {
                                Toast.makeText(getApplicationContext(), R.string.empty_type_field, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // The new type gets DATE_CONTENT or TEXT_CONTENT from the dialog's
                            // choice; the remaining constructor arguments are fixed at 0L and
                            // SECTION_NONE.
                            AdditionalType newType = new AdditionalType(null, null, text, date ? AdditionalType.DATE_CONTENT : AdditionalType.TEXT_CONTENT, 0L, AdditionalType.SECTION_NONE);
                            additionalTypeRepository.put(newType);
                            additionalTypes.add(newType);
                            additionalTypesById.put(newType.getId(), newType);
                            contactContainer.getAdditionalFields().get(fieldPosition).setType(newType.getId());
                            adapter.setSelectedID(newType.getId());
                            pruneAdditionalRows();
                            String filter = getAdditionalTypeIdsKey();
                            adapter.getFilter().filter(filter, new Filter.FilterListener() {
                                @Override
                                public void onFilterComplete(int i) {
                                    spinner.setSelection(spinner.getCount() - 3);
                                }
                            });
                            for (int index = 0; index < additionalTypeSpinners.size(); index++) {
                                if (index != fieldPosition) {
                                    SelectTypeAdapter adapter1 = (SelectTypeAdapter) additionalTypeSpinners.get(index).getAdapter();
                                    adapter1.getFilter().filter(filter);
                                }
                            }
                            additionalValueEdits.get(fieldPosition).requestFocus();
                            dialog.hideKeybord();
                            dialog.dismiss();
                        }
                    });
                    dialog.setTitle(R.string.add_new_type);
                    dialog.show();
                } else {
                    // For a date type the value edit is hidden and emptied and the date text takes
                    // its place; for a text type the date text is hidden and emptied. Switching
                    // between kinds therefore drops the value of the view that gets hidden.
                    AdditionalType type = additionalTypesById.get(id);
                    if (type.getContentType() == AdditionalType.DATE_CONTENT) {
                        mAdditionalTextArray.get(fieldPosition).setVisibility(View.VISIBLE);
                        additionalValueEdits.get(fieldPosition).setVisibility(View.GONE);
                        additionalValueEdits.get(fieldPosition).setText("");
                        mAdditionalTextArray.get(fieldPosition).setHint(getAdditionalTypeHint(id));
                        mAdditionalTextArray.get(fieldPosition).setFocusable(true);
                        // Each tap removes a leftover "datePicker" fragment in its own transaction
                        // before showing a new picker for this row, so at most one picker is open.
                        mAdditionalTextArray.get(fieldPosition).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                                Fragment prev = getSupportFragmentManager().findFragmentByTag("datePicker");
                                if (prev != null) {
                                    ft.remove(prev);
                                }
                                ft.addToBackStack(null);
                                ft.commit();

                                DatePickerFragment newFragment = new DatePickerFragment();
                                Bundle bundle = new Bundle();
                                // The picker writes its result back to mAdditionalTextArray at
                                // this index through getAdditionalTextArray, so the index must
                                // still name the same row when it returns.
                                bundle.putInt(DatePickerFragment.POSITION, fieldPosition);
                                bundle.putBoolean(DatePickerFragment.ENABLE_CHECK_YEAR, true);
                                newFragment.setArguments(bundle);
                                newFragment.show(getSupportFragmentManager(), "datePicker");

                                notesEdit.requestFocusFromTouch();
                                mAdditionalTextArray.get(fieldPosition).requestFocus();
                            }
                        });
                        ImageView icon = additionalRow.findViewById(R.id.icon);
                        icon.setVisibility(View.VISIBLE);
                        // The icon of a date row is hidden when the previous row's type id is 2 or
                        // lower.
                        if (fieldPosition > 0) {
                            if (contactContainer.getAdditionalFields().get(fieldPosition - 1).getTypeId() <= 2) {
                                icon.setVisibility(View.INVISIBLE);
                            }
                        }
                    } else {
                        mAdditionalTextArray.get(fieldPosition).setVisibility(View.GONE);
                        mAdditionalTextArray.get(fieldPosition).setText("");
                        additionalValueEdits.get(fieldPosition).setVisibility(View.VISIBLE);
                        additionalValueEdits.get(fieldPosition).setHint(getAdditionalTypeHint(id));
                        ImageView icon = additionalRow.findViewById(R.id.icon);
                        icon.setVisibility(View.INVISIBLE);
                    }
                    // Visibility is applied even for an unchanged type; the model, adapter and
                    // filters update only on a real change, after which focus goes to the date
                    // text or the value edit.
                    boolean typeChanged = (adapter.getSelectedID() != id);
                    if (typeChanged) {
                        contactContainer.getAdditionalFields().get(fieldPosition).setType(adapter.getItem(pos).getId());
                        adapter.setSelectedID(id);
                        refreshAdditionalFilters(false);
                        if (type.getContentType() == AdditionalType.DATE_CONTENT) {
                            mAdditionalTextArray.get(fieldPosition).requestFocus();
                        } else {
                            additionalValueEdits.get(fieldPosition).requestFocus();
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Both the value edit and the date text are registered for every row, whatever its type,
        // so index i of each list stays aligned.
        additionalValueEdits.add((EditText) additionalRow.findViewById(R.id.additional_value_edit));
        mAdditionalTextArray.add((TextView) additionalRow.findViewById(R.id.checked_text));
        additionalRemoveButtons.add((ImageButton) additionalRow.findViewById(R.id.additional_remove_button));
        additionalRemoveButtons.get(newEntryPosition).setOnClickListener(additionalRemoveListener);
        additionalFieldsContainer.addView(additionalRow);
    }

    /**
     * Additional-field counterpart of onAddPhoneClicked; focus goes to the date text or the value
     * edit depending on the chosen type's content kind.
     */
    private void onAddAdditionalClicked(Activity activity, View v) {
        final int newEntryPosition = contactContainer.getAdditionalFields().size();
        TreeSet<Long> existingTypeIDs = collectAdditionalTypeIds();
        if (existingTypeIDs.size() == additionalTypes.size()) {
            final RenameTypeDialog dialog = new RenameTypeDialog(activity, (dialog1, newTypeName, date) -> addAdditionalType(newEntryPosition, dialog1, newTypeName, date));
            dialog.setTitle(R.string.add_new_type);
            dialog.show();
        } else { // find a type that no existing entry uses
            Type notPresentType = null;
            for (int index = 0; notPresentType == null && index < additionalTypes.size(); index++) {
                if (!existingTypeIDs.contains(additionalTypes.get(index).getId())) {
                    notPresentType = additionalTypes.get(index);
                }
            }
            contactContainer.getAdditionalFields().add(new AdditionalField(null, 0, notPresentType.getId(), ""));
            refreshAdditionalFilters(false);
            addAdditionalRow(newEntryPosition, notPresentType.getId());
            additionalTypeSpinners.get(newEntryPosition).setSelection(0);
            if (newEntryPosition > 0) {
                additionalRemoveButtons.get(0).setVisibility(View.VISIBLE);
            }
            // The type is looked up again by id to learn whether it holds dates.
            AdditionalType type = additionalTypesById.get(notPresentType.getId());
            if (type.getContentType() == AdditionalType.DATE_CONTENT) {
                mAdditionalTextArray.get(newEntryPosition).requestFocus();
            } else {
                additionalValueEdits.get(newEntryPosition).requestFocus();
            }
        }
    }

    private TreeSet<Long> collectAdditionalTypeIds() {
        TreeSet<Long> tagsPresent = new TreeSet<>();
        int typesArraySize = contactContainer.getAdditionalFields().size();
        for (int i = 0; i < typesArraySize; i++) {
            tagsPresent.add(contactContainer.getAdditionalFields().get(i).getTypeId());
        }
        return tagsPresent;
    }

    /**
     * Dialog callback of onAddAdditionalClicked; dateType picks DATE_CONTENT or TEXT_CONTENT. An
     * empty name shows a toast and keeps the dialog open, and focus goes to the value edit
     * whichever kind was chosen.
     */
    private void addAdditionalType(int newEntryPosition, RenameTypeDialog dialog, String newTypeName, boolean dateType) {
        if (newTypeName.length() == 0) {
            Toast.makeText(getApplicationContext(), R.string.empty_type_field, Toast.LENGTH_SHORT).show();
            return;
        }
        AdditionalType newType = new AdditionalType(null, null, newTypeName, dateType ? AdditionalType.DATE_CONTENT : AdditionalType.TEXT_CONTENT, 0L, AdditionalType.SECTION_NONE);
        additionalTypeRepository.put(newType);
        additionalTypes.add(newType);
        additionalTypesById.put(newType.getId(), newType);
        contactContainer.getAdditionalFields().add(new AdditionalField(null, 0, newType.getId(), ""));
        pruneAdditionalRows();
        refreshAdditionalFilters(false);
        addAdditionalRow(newEntryPosition, newType.getId());
        additionalTypeSpinners.get(newEntryPosition).setSelection(0);
        if (newEntryPosition > 0) {
            additionalRemoveButtons.get(0).setVisibility(View.VISIBLE);
        }
        additionalValueEdits.get(newEntryPosition).requestFocus();
        dialog.hideKeybord();
        dialog.dismiss();
    }

    /**
     * Builds one address row: five edits in ADDRESS_*_INDEX order, with state, postal code,
     * country and the sub-field frame hidden until the expand button is used. For a positive
     * typeId the frame gets one edit per additional type whose parent is that address type.
     */
    private void addAddressRow(final int newEntryPosition, final long typeId) {
        final LinearLayout addressRow = (LinearLayout) layoutInflater.inflate(R.layout.add_address_entry, null);
        addressRowLayouts.add(addressRow);
        addressTypeSpinners.add((Spinner) addressRow.findViewById(R.id.address_type_spinner));
        // This frame is the same view later added to addressExtraLayouts; the listener captures it
        // to rebuild the sub-fields.
        final LinearLayout additionalAddressFrame = addressRow.findViewById(R.id.additional_address_fields_frame);
        SelectTypeAdapter adapter = (typeId > 0) ? new SelectTypeAdapter(this, addressTypes, collectAddressTypeIds(), typeId) : new SelectTypeAdapter(this,
                addressTypes);
        addressTypeSpinners.get(newEntryPosition).setAdapter(adapter);
        Activity context = this;
        addressTypeSpinners.get(newEntryPosition).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> adapterView, View view, final int pos, long id) {
                final Spinner spinner = (Spinner) adapterView;
                final SelectTypeAdapter adapter = (SelectTypeAdapter) spinner.getAdapter();
                final int fieldPosition = addressTypeSpinners.indexOf(spinner);
                if (pos == adapter.getCount() - 1) {
                    Intent intent = new Intent(ContactEditActivity.this, AdditionalFieldsManageActivity.class);
                    intent.putExtra("module_param", 0);
                    intent.putExtra("category_param", 2);
                    startActivityForResult(intent, REQUEST_CONTACT_EDIT);
                    spinner.setSelection(getAddressPosition(adapter.getSelectedID()));
                } else if (pos == adapter.getCount() - 2) {
                    spinner.setSelection(getAddressPosition(adapter.getSelectedID()));
                    final RenameDialog dialog = new RenameDialog(context, new RenameDialog.OnRenameListener() {
                        @Override
                        public void onTextSet(RenameDialog dialog, String text) {
                            text = text.trim();
                            if (text.length() == 0) {
                                Toast.makeText(getApplicationContext(), R.string.empty_type_field, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            AddressType newType = new AddressType(null, null, text);
                            addressTypeRepository.put(newType);
                            addressTypes.add(newType);
                            addressTypesById.put(newType.getId(), newType);
                            contactContainer.getAddresses().get(fieldPosition).setType(newType.getId());
                            adapter.setSelectedID(newType.getId());
                            pruneAddressRows();
                            String filter = getAddressTypeIdsKey();
                            adapter.getFilter().filter(filter, new Filter.FilterListener() {
                                @Override
                                public void onFilterComplete(int i) {
                                    spinner.setSelection(spinner.getCount() - 3);
                                }
                            });
                            for (int index = 0; index < addressTypeSpinners.size(); index++) {
                                if (index != fieldPosition) {
                                    SelectTypeAdapter adapter1 = (SelectTypeAdapter) addressTypeSpinners.get(index).getAdapter();
                                    adapter1.getFilter().filter(filter);
                                }
                            }
                            addressFieldEdits.get(fieldPosition).get(ADDRESS_STREET_INDEX).requestFocus();
                            // The previous type's sub-field edits are removed; nothing is added
                            // for the freshly created type.
                            additionalAddressFrame.removeAllViews();
                            dialog.hideKeybord();
                            dialog.dismiss();
                        }
                    });
                    dialog.setTitle(R.string.add_new_type);
                    dialog.show();
                } else {
                    // On a real change the sub-field frame is rebuilt for the new type, which
                    // discards values typed into the old sub-fields, and focus moves to the first
                    // empty address part.
                    boolean typeChanged = (adapter.getSelectedID() != id);
                    ImageView icon = addressRow.findViewById(R.id.icon);
                    if (fieldPosition > 0) {
                        icon.setVisibility(View.INVISIBLE);
                    } else {
                        icon.setVisibility(View.VISIBLE);
                    }
                    if (typeChanged) {
                        contactContainer.getAddresses().get(fieldPosition).setType(adapter.getItem(pos).getId());
                        adapter.setSelectedID(id);
                        refreshAddressFilters(false);
                        additionalAddressFrame.removeAllViews();
                        // Each child type becomes a stripped-down additional row with spinner,
                        // icon and buttons hidden, the type name as hint and the Type object as
                        // the edit's tag; readFieldsIntoContact and pruneAddressRows read that tag
                        // back for the id.
                        AdditionalTypeByParentId selector = new AdditionalTypeByParentId(id);
                        for (Type type : additionalTypeRepository.get(selector)) {
                            LinearLayout additionalInternetRow = (LinearLayout) getLayoutInflater().inflate(R.layout.add_additional_entry, null);
                            additionalInternetRow.findViewById(R.id.additional_type_spinner).setVisibility(View.GONE);
                            additionalInternetRow.findViewById(R.id.icon).setVisibility(View.GONE);
                            additionalInternetRow.findViewById(R.id.additional_remove_button).setVisibility(View.GONE);
                            additionalInternetRow.findViewById(R.id.additional_entry_extra_button).setVisibility(View.GONE);
                            ((EditText) additionalInternetRow.findViewById(R.id.additional_value_edit)).setHint(type.getTypeName());
                            additionalInternetRow.findViewById(R.id.additional_value_edit).setTag(type);
                            additionalAddressFrame.addView(additionalInternetRow);
                        }
                        // Setting i to the list size ends the loop after focusing the first empty
                        // part, checked in street, city, state, postal, country order.
                        for (int i = 0; i < addressFieldEdits.get(fieldPosition).size(); i++) {
                            if (addressFieldEdits.get(fieldPosition).get(i).getText().length() == 0) {
                                addressFieldEdits.get(fieldPosition).get(i).requestFocus();
                                i = addressFieldEdits.get(fieldPosition).size();
                            }

                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // The inner list holds the five edits; the order of the adds below defines what the
        // ADDRESS_*_INDEX constants point at.
        addressFieldEdits.add(new ArrayList(5));
        addressFieldEdits.get(newEntryPosition).add((EditText) addressRow.findViewById(R.id.address_edit));
        addressFieldEdits.get(newEntryPosition).add((EditText) addressRow.findViewById(R.id.city_edit));
        addressFieldEdits.get(newEntryPosition).add((EditText) addressRow.findViewById(R.id.state_edit));
        addressFieldEdits.get(newEntryPosition).add((EditText) addressRow.findViewById(R.id.postal_code_edit));
        addressFieldEdits.get(newEntryPosition).add((EditText) addressRow.findViewById(R.id.country_edit));
        addressExtraLayouts.add((LinearLayout) addressRow.findViewById(R.id.additional_address_fields_frame));
        ((FrameLayout) addressFieldEdits.get(newEntryPosition).get(ADDRESS_STATE_INDEX).getParent()).setVisibility(View.GONE);
        ((FrameLayout) addressFieldEdits.get(newEntryPosition).get(ADDRESS_POSTAL_INDEX).getParent()).setVisibility(View.GONE);
        ((FrameLayout) addressFieldEdits.get(newEntryPosition).get(ADDRESS_COUNTRY_INDEX).getParent()).setVisibility(View.GONE);
        // The expand listener reads the state part's container to decide the direction, so the
        // three extra parts and the sub-field frame must start hidden together.
        addressExtraLayouts.get(newEntryPosition).setVisibility(View.GONE);
        addressToggleButtons.add((ImageButton) addressRow.findViewById(R.id.address_remove_button));
        addressToggleButtons.get(newEntryPosition).setOnClickListener(addressRemoveListener);
        addressExpandButtons.add((ImageButton) addressRow.findViewById(R.id.address_expand_button));
        addressExpandButtons.get(newEntryPosition).setOnClickListener(addressExpandListener);
        addressContainer.addView(addressRow);
        // Rows built by initViews pass 0 and get their sub-fields from populateFields instead.
        if (typeId > 0) {
            AdditionalTypeByParentId selector = new AdditionalTypeByParentId(typeId);
            for (Type type : additionalTypeRepository.get(selector)) {
                LinearLayout additionalInternetRow = (LinearLayout) getLayoutInflater().inflate(R.layout.add_additional_entry, null);
                additionalInternetRow.findViewById(R.id.additional_type_spinner).setVisibility(View.GONE);
                additionalInternetRow.findViewById(R.id.icon).setVisibility(View.GONE);
                additionalInternetRow.findViewById(R.id.additional_remove_button).setVisibility(View.GONE);
                additionalInternetRow.findViewById(R.id.additional_entry_extra_button).setVisibility(View.GONE);
                ((EditText) additionalInternetRow.findViewById(R.id.additional_value_edit)).setHint(type.getTypeName());
                additionalInternetRow.findViewById(R.id.additional_value_edit).setTag(type);
                additionalAddressFrame.addView(additionalInternetRow);
            }
        }
    }

    /**
     * Called after the type list changes. Rows are walked from last to first so a removal leaves
     * the unvisited lower indexes valid; a row whose selected type is still in additionalTypes
     * gets the new list, any other row is removed from the model, the container and every parallel
     * list.
     */
    private void pruneAdditionalRows() {
        for (int fieldPosition = additionalTypeSpinners.size() - 1; fieldPosition >= 0; fieldPosition--) {
            boolean foundSelf = false;
            for (Type type : additionalTypes) {
                SelectTypeAdapter adapter = (SelectTypeAdapter) additionalTypeSpinners.get(fieldPosition).getAdapter();
                if (adapter.getSelectedID() == type.getId()) {
                    foundSelf = true;
                    break;
                }
            }
            if (foundSelf) {
                SelectTypeAdapter adapter = (SelectTypeAdapter) additionalTypeSpinners.get(fieldPosition).getAdapter();
                adapter.setTypes(additionalTypes);
            } else {
                contactContainer.getAdditionalFields().remove(fieldPosition);
                additionalFieldsContainer.removeViewAt(fieldPosition);
                additionalRowLayouts.remove(fieldPosition);
                additionalTypeSpinners.remove(fieldPosition);
                additionalValueEdits.remove(fieldPosition);
                mAdditionalTextArray.remove(fieldPosition);

                additionalRemoveButtons.remove(fieldPosition);
                // The section can only empty when the removed row was the only one, so
                // fieldPosition is 0 inside this block. A replacement entry with the first type is
                // added and its row built, as onCreate does for an empty list.
                if (contactContainer.getAdditionalFields().size() == 0) {
                    contactContainer.addAdditionalField(new AdditionalField(null, 0, additionalTypes.get(0).getId(), ""));
                    addAdditionalRow(0, 0);
                    long typeId = contactContainer.getAdditionalFields().get(0).getTypeId();
                    SelectTypeAdapter adapter = (SelectTypeAdapter) additionalTypeSpinners.get(0).getAdapter();
                    adapter.setSelectedID(typeId);
                    // indexOfKey gives the id's rank in additionalTypesById, used here as the
                    // spinner position.
                    int selectPosition = additionalTypesById.indexOfKey(typeId);
                    additionalTypeSpinners.get(0).setSelection(selectPosition);

                    // A yearless stored date --MM-dd becomes 0001-MM-dd and parses with year 1,
                    // then shows as day number and month name; a dated value goes through
                    // dateDisplayFormat.
                    if (additionalTypesById.get(contactContainer.getAdditionalFields().get(0).getTypeId()).getContentType() == AdditionalType.DATE_CONTENT) {
                        String txt = contactContainer.getAdditionalFields().get(0).getValue();
                        if (!TextUtils.isEmpty(txt)) {
                            boolean dateHasYear = !txt.contains("--");
                            Calendar cal = new GregorianCalendar();
                            if (!dateHasYear) {
                                txt = txt.replace("--", "0001-");
                            }
                            try {
                                cal.setTime(dbFormat.parse(txt));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            mAdditionalTextArray.get(0).setTag(cal);
                            if (dateHasYear) {
                                mAdditionalTextArray.get(0).setText(dateDisplayFormat.format(cal.getTime()));
                            } else {
                                mAdditionalTextArray.get(0).setText(cal.get(Calendar.DAY_OF_MONTH) + " " + months[cal.get(Calendar.MONTH)]);
                            }
                        }
                    } else {
                        additionalValueEdits.get(fieldPosition).setText(contactContainer.getAdditionalFields().get(fieldPosition).getValue());
                    }

                    // Here the date icon is hidden when the type id is above 2.
                    ImageView icon = this.additionalFieldsContainer.getChildAt(0).findViewById(R.id.icon);
                    icon.setVisibility(View.VISIBLE);
                    if (typeId > 2) {
                        icon.setVisibility(View.INVISIBLE);
                    }
                    additionalValueEdits.get(fieldPosition).setHint(getAdditionalTypeHint(typeId));
                }
                // Checked after each removal, so a lone remaining row has its remove button
                // hidden.
                if (contactContainer.getAdditionalFields().size() < 2) {
                    additionalRemoveButtons.get(0).setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Asks for a group name prefilled with the default string for groups.size() + 1. A stored
     * group, one whose returned id is above 0, is read back, appended to groups and selected for
     * the contact; the spinner is rebuilt in either case.
     */
    private void showNewGroupDialog() {
        RenameDialog dialog = new RenameDialog(this, new RenameDialog.OnRenameListener() {
            @Override
            public void onTextSet(RenameDialog dialog, String text) {
                // Empty names are refused with a toast and the dialog stays open.
                if (text.length() == 0) {
                    Toast.makeText(ContactEditActivity.this, R.string.contact_group_name_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                Group group = new Group(null, null);
                group.setName(text);
                long groupId = groupRepository.put(group);
                if (groupId > 0) {
                    Group newGroup = groupRepository.get(groupId);
                    groups.add(newGroup);
                    contactContainer.addGroupID(groupId);
                    contactChanged = true;
                }
                updateGroupSelection();
                dialog.hideKeybord();
                dialog.dismiss();
            }
        });
        dialog.setTitle(R.string.contact_new_group_title);
        dialog.setText(getString(R.string.contact_new_group_default_name, groups.size() + 1));
        dialog.show();
    }

    /**
     * Address counterpart of pruneAdditionalRows, walking from the last row to the first. A kept
     * row also rebuilds its sub-field frame for its current type, since the child types can differ
     * after a reload, and restores the values by sub-type id.
     */
    private void pruneAddressRows() {
        for (int fieldPosition = addressTypeSpinners.size() - 1; fieldPosition >= 0; fieldPosition--) {
            long selectedId = ((SelectTypeAdapter) addressTypeSpinners.get(fieldPosition).getAdapter()).getSelectedID();
            boolean foundSelf = false;
            for (AddressType type : addressTypes) {
                if (selectedId == type.getId()) {
                    foundSelf = true;
                    break;
                }
            }
            if (foundSelf) {
                // keep the values of the additional address fields while the rows are rebuilt
                List<AdditionalAddressField> additionalFields = new ArrayList<>();
                for (int extraFieldIndex = 0; extraFieldIndex < addressExtraLayouts.get(fieldPosition).getChildCount(); extraFieldIndex++) {
                    EditText additionalEdit = addressExtraLayouts.get(fieldPosition).getChildAt(extraFieldIndex).findViewById(R.id.additional_value_edit);
                    String additionalValue = additionalEdit.getText().toString();
                    Type additionalType = (Type) additionalEdit.getTag();
                    additionalFields.add(new AdditionalAddressField(null, 0, additionalType.getId(), additionalValue, (long) 0));
                }
                ((SelectTypeAdapter) addressTypeSpinners.get(fieldPosition).getAdapter()).setTypes(addressTypes);
                LinearLayout additionalAddressFrame = addressRowLayouts.get(fieldPosition).findViewById(R.id.additional_address_fields_frame);
                additionalAddressFrame.removeAllViews();
                AdditionalTypeByParentId selector = new AdditionalTypeByParentId(selectedId);
                for (Type type : additionalTypeRepository.get(selector)) {
                    LinearLayout additionalInternetRow = (LinearLayout) getLayoutInflater().inflate(R.layout.add_additional_entry, null);
                    additionalInternetRow.findViewById(R.id.additional_type_spinner).setVisibility(View.GONE);
                    additionalInternetRow.findViewById(R.id.icon).setVisibility(View.GONE);
                    additionalInternetRow.findViewById(R.id.additional_remove_button).setVisibility(View.GONE);
                    additionalInternetRow.findViewById(R.id.additional_entry_extra_button).setVisibility(View.GONE);
                    ((EditText) additionalInternetRow.findViewById(R.id.additional_value_edit)).setHint(type.getTypeName());
                    additionalInternetRow.findViewById(R.id.additional_value_edit).setTag(type);
                    additionalAddressFrame.addView(additionalInternetRow);
                }
                // Values are matched back by sub-type id: a sub-type that was not there before
                // stays empty and values of vanished sub-types are dropped. Example: saved {7:
                // "x"} with new frame types 7 and 8 leaves 7 filled with "x" and 8 empty.
                for (int extraFieldIndex = 0; extraFieldIndex < addressExtraLayouts.get(fieldPosition).getChildCount(); extraFieldIndex++) {
                    EditText additionalEdit = addressExtraLayouts.get(fieldPosition).getChildAt(extraFieldIndex).findViewById(R.id.additional_value_edit);
                    additionalEdit.setText("");
                    Type additionalType = (Type) additionalEdit.getTag();
                    for (AdditionalAddressField additionalField : additionalFields) {
                        if (additionalField.getTypeId() == additionalType.getId()) {
                            additionalEdit.setText(additionalField.getValue());
                            break;
                        }
                    }
                }
            } else {
                // The row is removed from the model, the container and all six parallel lists
                // together.
                contactContainer.getAddresses().remove(fieldPosition);
                addressContainer.removeViewAt(fieldPosition);
                addressRowLayouts.remove(fieldPosition);
                addressTypeSpinners.remove(fieldPosition);
                addressFieldEdits.remove(fieldPosition);
                addressExtraLayouts.remove(fieldPosition);
                addressExpandButtons.remove(fieldPosition);
                addressToggleButtons.remove(fieldPosition);
                // Sole row removed: a blank address with the first type replaces it, its parts are
                // filled from the model, and the extra parts are expanded when state, postal code
                // or country hold text.
                if (contactContainer.getAddresses().size() == 0) {
                    contactContainer.addAddress(new Address(null, 0, addressTypes.get(0).getId(), "", "", "", "", ""));
                    addAddressRow(0, 0);
                    long typeId = contactContainer.getAddresses().get(0).getTypeId();
                    SelectTypeAdapter adapter = (SelectTypeAdapter) addressTypeSpinners.get(0).getAdapter();
                    adapter.setSelectedID(typeId);
                    addressTypeSpinners.get(0).setSelection(addressTypesById.indexOfKey(typeId));
                    addressFieldEdits.get(0).get(ADDRESS_STREET_INDEX).setText(contactContainer.getAddresses().get(0).getAddress());
                    addressFieldEdits.get(0).get(ADDRESS_CITY_INDEX).setText(contactContainer.getAddresses().get(0).getCity());
                    addressFieldEdits.get(0).get(ADDRESS_STATE_INDEX).setText(contactContainer.getAddresses().get(0).getState());
                    addressFieldEdits.get(0).get(ADDRESS_POSTAL_INDEX).setText(contactContainer.getAddresses().get(0).getPostal());
                    addressFieldEdits.get(0).get(ADDRESS_COUNTRY_INDEX).setText(contactContainer.getAddresses().get(0).getCountry());
                    if (contactContainer.getAddresses().get(0).getState().length() > 0
                            || contactContainer.getAddresses().get(0).getPostal().length() > 0
                            || contactContainer.getAddresses().get(0).getCountry().length() > 0) {
                        addressExpandButtons.get(0).performClick();
                    }
                }
                if (contactContainer.getAddresses().size() < 2) {
                    addressToggleButtons.get(0).setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Refilters every address spinner with the current type-id key; reset clears each filter
     * first.
     */
    private void refreshAddressFilters(boolean reset) {
        String filter = getAddressTypeIdsKey();
        for (int index = 0; index < addressTypeSpinners.size(); index++) {
            if (reset) {
                SelectTypeAdapter adapter = (SelectTypeAdapter) addressTypeSpinners.get(index).getAdapter();
                adapter.clearFilter();
            }
            SelectTypeAdapter adapter = (SelectTypeAdapter) addressTypeSpinners.get(index).getAdapter();
            adapter.getFilter().filter(filter);
        }
    }

    /**
     * Adds one attachment line whose index in attachmentLayouts and attachmentRemoveButtons
     * matches attachments, which the remove listener depends on; the filename view is tagged with
     * the attachment id.
     */
    private void addAttachmentRow(Attachment attachment) {
        // Inflating against the container without attaching gives the row the container's layout
        // parameters; addView attaches it below.
        LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.attachment_item, attachmentsContainer, false);
        attachmentLayouts.add(layout);

        TextView attachmentTextView = layout.findViewById(R.id.filenameTextView);
        attachmentTextView.setText(attachment.getFilename());
        attachmentTextView.setTag(attachment.getId());
        attachmentsContainer.addView(layout);
        ImageButton attachmentRemoveButton = layout.findViewById(R.id.attachment_remove_button);
        attachmentRemoveButtons.add(attachmentRemoveButton);
        attachmentRemoveButton.setOnClickListener(attachmentRemoveListener);
    }

    /**
     * Reorders the sections inside contact_fields_layout from preferences. Each section has a
     * visibility flag and a position, defaulting to 0–7 in the order phone, internet, address,
     * additional fields, attachments, notes, groups, tags; every section is removed and then
     * re-added from the phone container's original index on.
     */
    private void applyFieldVisibility() {
        SharedPreferences preferences = getSharedPreferences("contacts_preference", MODE_PRIVATE);
        LinearLayout fieldsLayout = findViewById(R.id.contact_fields_layout);
        SparseArray<View> orderedViews = new SparseArray<>();

        boolean phoneVisible = preferences.getBoolean("cn_pref_field_visibility_phone_number", true);
        int phonePosition = preferences.getInt("cn_pref_field_position_phone_number", 0);
        View phoneView = findViewById(R.id.phone_container);
        View phoneButton = findViewById(R.id.add_phone_button);
        // Captured before any removal, so the block is rebuilt where the phone container stood.
        int firstIndex = fieldsLayout.indexOfChild(phoneView);
        // For the four list sections the add button is stored by position and the container is
        // inserted separately, right before it.
        orderedViews.append(phonePosition, phoneButton);
        phoneView.setVisibility(phoneVisible ? View.VISIBLE : View.GONE);
        phoneButton.setVisibility(phoneVisible ? View.VISIBLE : View.GONE);
        fieldsLayout.removeView(phoneView);
        fieldsLayout.removeView(phoneButton);

        boolean internetVisible = preferences.getBoolean("cn_pref_field_visibility_internet", true);
        int internetPosition = preferences.getInt("cn_pref_field_position_internet", 1);
        View internetView = findViewById(R.id.internet_container);
        View internetButton = findViewById(R.id.add_internet_button);
        orderedViews.append(internetPosition, internetButton);
        internetView.setVisibility(internetVisible ? View.VISIBLE : View.GONE);
        internetButton.setVisibility(internetVisible ? View.VISIBLE : View.GONE);
        fieldsLayout.removeView(internetView);
        fieldsLayout.removeView(internetButton);

        boolean locationVisible = preferences.getBoolean("cn_pref_field_visibility_location", true);
        int locationPosition = preferences.getInt("cn_pref_field_position_location", 2);
        View addressView = findViewById(R.id.address_container);
        View addressButton = findViewById(R.id.add_address_button);
        orderedViews.append(locationPosition, addressButton);
        addressView.setVisibility(locationVisible ? View.VISIBLE : View.GONE);
        addressButton.setVisibility(locationVisible ? View.VISIBLE : View.GONE);
        fieldsLayout.removeView(addressView);
        fieldsLayout.removeView(addressButton);

        boolean additionalVisible = preferences.getBoolean("cn_pref_field_visibility_additional_fields", true);
        int additionalPosition = preferences.getInt("cn_pref_field_position_additional_fields", 3);
        View additionalView = findViewById(R.id.additional_fields_container);
        View additionalButton = findViewById(R.id.add_additional_button);
        orderedViews.append(additionalPosition, additionalButton);
        additionalView.setVisibility(additionalVisible ? View.VISIBLE : View.GONE);
        additionalButton.setVisibility(additionalVisible ? View.VISIBLE : View.GONE);
        fieldsLayout.removeView(additionalView);
        fieldsLayout.removeView(additionalButton);

        boolean attachmentsVisible = preferences.getBoolean("cn_pref_field_visibility_attachments", true);
        int attachmentsPosition = preferences.getInt("cn_pref_field_position_attachments", 4);
        View attachmentsView = findViewById(R.id.attachments_block);
        orderedViews.append(attachmentsPosition, attachmentsView);
        attachmentsView.setVisibility(attachmentsVisible ? View.VISIBLE : View.GONE);
        fieldsLayout.removeView(attachmentsView);

        boolean notesVisible = preferences.getBoolean("cn_pref_field_visibility_notes", true);
        int notesPosition = preferences.getInt("cn_pref_field_position_notes", 5);
        View notesView = findViewById(R.id.notes_block);
        orderedViews.append(notesPosition, notesView);
        notesView.setVisibility(notesVisible ? View.VISIBLE : View.GONE);
        fieldsLayout.removeView(notesView);

        boolean groupsVisible = preferences.getBoolean("cn_pref_field_visibility_groups", true);
        int groupsPosition = preferences.getInt("cn_pref_field_position_groups", 6);
        View groupsView = findViewById(R.id.groups_block);
        orderedViews.append(groupsPosition, groupsView);
        groupsView.setVisibility(groupsVisible ? View.VISIBLE : View.GONE);
        fieldsLayout.removeView(groupsView);

        boolean tagsVisible = preferences.getBoolean("cn_pref_field_visibility_tags", true);
        int tagsPosition = preferences.getInt("cn_pref_field_position_tags", 7);
        View tagsView = findViewById(R.id.tags_block);
        orderedViews.append(tagsPosition, tagsView);
        tagsView.setVisibility(tagsVisible ? View.VISIBLE : View.GONE);
        fieldsLayout.removeView(tagsView);

        // each field container goes right before its add button
        int insertedContainers = 0;
        // index runs over position keys 0 to size − 1, and each container insert shifts later
        // slots by one, counted in insertedContainers. With default positions and start F: phone
        // container F and button F + 1, internet F + 2 and F + 3, address F + 4 and F + 5,
        // additional F + 6 and F + 7, then attachments F + 8 through tags F + 11.
        for (int index = 0; index < orderedViews.size(); index++) {
            if (index == phonePosition || index == internetPosition || index == locationPosition || index == additionalPosition) {
                if (index == phonePosition) {
                    fieldsLayout.addView(phoneView, firstIndex + index + insertedContainers);
                } else if (index == internetPosition) {
                    fieldsLayout.addView(internetView, firstIndex + index + insertedContainers);
                } else if (index == locationPosition) {
                    fieldsLayout.addView(addressView, firstIndex + index + insertedContainers);
                } else {
                    fieldsLayout.addView(additionalView, firstIndex + index + insertedContainers);
                }
                insertedContainers++;
            }
            // If two sections share a position, SparseArray keeps only the later view under that
            // key, so the earlier one is not re-added; a key missing from 0 to size − 1 makes get
            // return null, and adding null throws IllegalArgumentException, caught so the
            // remaining views are still placed.
            try {
                fieldsLayout.addView(orderedViews.get(index), firstIndex + index + insertedContainers);
            } catch (IllegalArgumentException e) {
                if (getSharedPreferences("epim_preference", MODE_PRIVATE).getBoolean(getString(R.string.pref_key_logs), true)) {
                    String preferencesDump = "preferences " + preferences.getAll().toString();
                    String viewsDump = "viewSparseArray " + orderedViews.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes an attachment at once rather than at save time: deletes its record, stores a
     * DeletedCloudFile from its filename, path and global id, drops it from every attachment list
     * by the button's index, and writes a new last_changed for the contact row. Cancel does not
     * bring it back.
     */
    private final View.OnClickListener attachmentRemoveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int index = attachmentRemoveButtons.indexOf(v);

            attachmentRepository.delete(ContactEditActivity.this.attachments.get(index));

            deletedCloudFileRepository.put(new DeletedCloudFile(null, ContactEditActivity.this.attachments.get(index).getFilename(), ContactEditActivity.this.attachments.get(index).getFilePath(), String.valueOf(ContactEditActivity.this.attachments.get(index).getGlobalId()), 3));

            ContactEditActivity.this.attachments.remove(index);
            attachmentsContainer.removeViewAt(index);
            attachmentLayouts.remove(index);
            attachmentRemoveButtons.remove(index);

            // Only _id and last_changed go through contactRepository.update here, so other unsaved
            // edits are not written by this path.
            ContentValues cv = new ContentValues(2);

            contactContainer.contact.updateLastChanged();

            cv.put("_id", contactContainer.contact.getId());
            cv.put("last_changed", contactContainer.contact.getLastChanged());

            contactRepository.update(cv);

            contactChanged = true;
        }
    };

    /**
     * Toggles the clicked row's state, postal code and country parts and its sub-field frame
     * together; the state part's container decides the direction and the chevron follows the state
     * before the toggle.
     */
    private final View.OnClickListener addressExpandListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int fieldPosition = addressExpandButtons.indexOf(v);
            boolean hideExtraFields = ((FrameLayout) addressFieldEdits.get(fieldPosition).get(ADDRESS_STATE_INDEX).getParent()).getVisibility() == View.VISIBLE;
            ImageButton expandButton = addressExpandButtons.get(fieldPosition);
            expandButton.setImageResource(hideExtraFields ? hideIconRes : showIconRes);
            ((FrameLayout) addressFieldEdits.get(fieldPosition).get(ADDRESS_STATE_INDEX).getParent()).setVisibility(hideExtraFields ? View.GONE : View.VISIBLE);
            ((FrameLayout) addressFieldEdits.get(fieldPosition).get(ADDRESS_POSTAL_INDEX).getParent()).setVisibility(hideExtraFields ? View.GONE : View.VISIBLE);
            ((FrameLayout) addressFieldEdits.get(fieldPosition).get(ADDRESS_COUNTRY_INDEX).getParent()).setVisibility(hideExtraFields ? View.GONE : View.VISIBLE);
            addressExtraLayouts.get(fieldPosition).setVisibility(hideExtraFields ? View.GONE : View.VISIBLE);
        }
    };

    /**
     * Removes the clicked additional row from the model, the container and every parallel list,
     * then refilters so the other spinners no longer count its type as used.
     */
    private final View.OnClickListener additionalRemoveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int fieldPosition = additionalRemoveButtons.indexOf(v);
            contactContainer.getAdditionalFields().remove(fieldPosition);
            additionalFieldsContainer.removeViewAt(fieldPosition);
            additionalRowLayouts.remove(fieldPosition);
            additionalTypeSpinners.remove(fieldPosition);
            additionalValueEdits.remove(fieldPosition);
            mAdditionalTextArray.remove(fieldPosition);
            additionalRemoveButtons.remove(fieldPosition);
            refreshAdditionalFilters(false);
            // The remove button only shows while two or more rows exist, so the last row cannot be
            // removed.
            if (contactContainer.getAdditionalFields().size() < 2) {
                additionalRemoveButtons.get(0).setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Removes the clicked address row, with its sub-field frame, from the model, the container and
     * all six parallel lists, then refilters the remaining spinners without its type.
     */
    private final View.OnClickListener addressRemoveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int fieldPosition = addressToggleButtons.indexOf(v);
            contactContainer.getAddresses().remove(fieldPosition);
            addressContainer.removeViewAt(fieldPosition);
            addressRowLayouts.remove(fieldPosition);
            addressTypeSpinners.remove(fieldPosition);
            addressFieldEdits.remove(fieldPosition);
            addressExtraLayouts.remove(fieldPosition);
            addressExpandButtons.remove(fieldPosition);
            addressToggleButtons.remove(fieldPosition);
            refreshAddressFilters(false);
            if (contactContainer.getAddresses().size() < 2) {
                addressToggleButtons.get(0).setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Removes the clicked internet row from the model, the container and every parallel list, then
     * refilters the remaining spinners without its type.
     */
    private final View.OnClickListener internetRemoveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ImageButton removeButton = (ImageButton) v;
            int fieldPosition = internetRemoveButtons.indexOf(removeButton);
            contactContainer.getInternetFields().remove(fieldPosition);
            internetContainer.removeViewAt(fieldPosition);
            internetRowLayouts.remove(fieldPosition);
            internetTypeSpinners.remove(fieldPosition);
            internetEdits.remove(fieldPosition);
            internetRemoveButtons.remove(fieldPosition);
            refreshInternetFilters(false, null);
            // internetContainer's child count equals the entry count because rows and entries are
            // added and removed together.
            if (internetContainer.getChildCount() < 2) {
                internetRemoveButtons.get(0).setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Removes the clicked phone row from the model, the container and every parallel list, then
     * refilters the remaining spinners without its type.
     */
    private final View.OnClickListener phoneRemoveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int fieldPosition = phoneRemoveButtons.indexOf(v);
            contactContainer.getPhoneNumbers().remove(fieldPosition);
            phoneContainer.removeViewAt(fieldPosition);
            phoneRowLayouts.remove(fieldPosition);
            phoneTypeSpinners.remove(fieldPosition);
            phoneEdits.remove(fieldPosition);
            phoneRemoveButtons.remove(fieldPosition);
            refreshPhoneFilters(false);
            if (contactContainer.getPhoneNumbers().size() < 2) {
                phoneRemoveButtons.get(0).setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Both modes keep the window resizing for the keyboard; gaining focus asks for the keyboard to
     * show, losing it asks for it to hide.
     */
    private void updateSoftInputMode(boolean hasFocus) {
        if (hasFocus) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * Rebuilds the group spinner: names in groups order, and for each selected id the index of the
     * matching group, or −1 when none matches, as for the system group. Example: group ids [3, 8,
     * 12] and selected [12, 3] give [2, 0].
     */
    private void updateGroupSelection() {
        String[] groupNames = new String[groups.size()];
        int[] selectedGroups = new int[contactContainer.getGroupsID().size()];

        for (int groupIndex = 0; groupIndex < groups.size(); groupIndex++) {
            groupNames[groupIndex] = groups.get(groupIndex).getName();
        }
        for (int selectedGroup = 0; selectedGroup < contactContainer.getGroupsID().size(); selectedGroup++) {
            selectedGroups[selectedGroup] = -1;
            for (int groupIndex = 0; groupIndex < groups.size(); groupIndex++) {
                if (groups.get(groupIndex).getId().equals(contactContainer.getGroupsID().get(selectedGroup))) {
                    selectedGroups[selectedGroup] = groupIndex;
                    break;
                }
            }
        }
        groupSpinner.setItems(groupNames);
        groupSpinner.setSelection(selectedGroups);
    }

    /**
     * Focuses the first-name field when it is empty; otherwise focus moves to the header view so
     * no edit field holds it.
     */
    private void focusFirstEmptyField() {
        if (firstNameEdit.getText().length() == 0) {
            firstNameEdit.requestFocus();
        } else {
            headerView.requestFocus();
        }
    }

    /**
     * Phone counterpart of pruneAdditionalRows, walking from the last row to the first; a kept row
     * gets the new type list, any other row is removed everywhere, and a sole removed row is
     * replaced by a blank number with the first type.
     */
    private void prunePhoneRows() {
        for (int fieldPosition = phoneTypeSpinners.size() - 1; fieldPosition >= 0; fieldPosition--) {
            boolean foundSelf = false;
            for (Type type : phoneTypes) {
                SelectTypeAdapter adapter = (SelectTypeAdapter) phoneTypeSpinners.get(fieldPosition).getAdapter();
                if (adapter.getSelectedID() == type.getId()) {
                    foundSelf = true;
                    break;
                }
            }
            if (foundSelf) {
                SelectTypeAdapter adapter = (SelectTypeAdapter) phoneTypeSpinners.get(fieldPosition).getAdapter();
                adapter.setTypes(phoneTypes);
            } else {
                contactContainer.getPhoneNumbers().remove(fieldPosition);
                phoneContainer.removeViewAt(fieldPosition);
                phoneRowLayouts.remove(fieldPosition);
                phoneTypeSpinners.remove(fieldPosition);
                phoneEdits.remove(fieldPosition);
                phoneRemoveButtons.remove(fieldPosition);
                // The list can only empty when the sole row was removed, so the replacement row is
                // index 0.
                if (contactContainer.getPhoneNumbers().size() == 0) {
                    contactContainer.addPhoneNumber(new PhoneNumber(null, 0, phoneTypes.get(0).getId(), ""));
                    addPhoneRow(0, 0);
                    long typeId = contactContainer.getPhoneNumbers().get(0).getTypeId();
                    SelectTypeAdapter adapter = (SelectTypeAdapter) phoneTypeSpinners.get(0).getAdapter();
                    adapter.setSelectedID(typeId);
                    int selectPosition = phoneTypesById.indexOfKey(typeId);
                    phoneTypeSpinners.get(0).setSelection(selectPosition);
                    phoneEdits.get(0).setText(contactContainer.getPhoneNumbers().get(0).getPhoneNumber());
                }
                if (contactContainer.getPhoneNumbers().size() < 2) {
                    phoneRemoveButtons.get(0).setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Internet counterpart of prunePhoneRows; a replacement row for an emptied section also gets
     * its hint and icon set from its type.
     */
    private void pruneInternetRows() {
        for (int fieldPosition = internetTypeSpinners.size() - 1; fieldPosition >= 0; fieldPosition--) {
            boolean foundSelf = false;
            for (Type type : internetTypes) {
                SelectTypeAdapter adapter = (SelectTypeAdapter) internetTypeSpinners.get(fieldPosition).getAdapter();
                if (adapter.getSelectedID() == type.getId()) {
                    foundSelf = true;
                    break;
                }
            }
            if (foundSelf) {
                SelectTypeAdapter adapter = (SelectTypeAdapter) internetTypeSpinners.get(fieldPosition).getAdapter();
                adapter.setTypes(internetTypes);
            } else {
                contactContainer.getInternetFields().remove(fieldPosition);
                internetContainer.removeViewAt(fieldPosition);
                internetRowLayouts.remove(fieldPosition);
                internetTypeSpinners.remove(fieldPosition);
                internetEdits.remove(fieldPosition);
                internetRemoveButtons.remove(fieldPosition);
                if (contactContainer.getInternetFields().size() == 0) {
                    contactContainer.addInternetField(new InternetField(null, 0, internetTypes.get(0).getId(), ""));
                    addInternetRow(0, 0);
                    long typeId = contactContainer.getInternetFields().get(0).getTypeId();
                    SelectTypeAdapter adapter = (SelectTypeAdapter) internetTypeSpinners.get(0).getAdapter();
                    adapter.setSelectedID(typeId);
                    int selectPosition = internetTypesById.indexOfKey(typeId);
                    internetTypeSpinners.get(0).setSelection(selectPosition);
                    internetEdits.get(0).setText(contactContainer.getInternetFields().get(0).getValue());
                    internetEdits.get(0).setHint(getInternetTypeHint(typeId));
                    ImageView icon = this.internetContainer.getChildAt(0).findViewById(R.id.icon);
                    int iconRes = getInternetIconRes(typeId);
                    if (iconRes > 0) {
                        icon.setImageResource(iconRes);
                        icon.setVisibility(View.VISIBLE);
                    } else {
                        icon.setVisibility(View.INVISIBLE);
                    }
                }
                if (contactContainer.getInternetFields().size() < 2) {
                    internetRemoveButtons.get(0).setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Refilters every phone spinner with buildPhoneTypeKey(); reset clears each adapter's filter
     * first.
     */
    private void refreshPhoneFilters(boolean reset) {
        String filter = buildPhoneTypeKey();
        for (int index = 0; index < phoneTypeSpinners.size(); index++) {
            if (reset) {
                SelectTypeAdapter adapter = (SelectTypeAdapter) phoneTypeSpinners.get(index).getAdapter();
                adapter.clearFilter();
            }
            SelectTypeAdapter adapter = (SelectTypeAdapter) phoneTypeSpinners.get(index).getAdapter();
            adapter.getFilter().filter(filter);
        }
    }

    /**
     * Like refreshPhoneFilters with an optional listener passed to every adapter's filter call;
     * every call in this class passes null.
     */
    private void refreshInternetFilters(boolean reset, Filter.FilterListener listener) {
        String filter = getInternetTypeIdsKey();
        for (int index = 0; index < internetTypeSpinners.size(); index++) {
            if (reset) {
                SelectTypeAdapter adapter = (SelectTypeAdapter) internetTypeSpinners.get(index).getAdapter();
                adapter.clearFilter();
            }
            SelectTypeAdapter adapter = (SelectTypeAdapter) internetTypeSpinners.get(index).getAdapter();
            adapter.getFilter().filter(filter, listener);
        }
    }

    /**
     * Ids up to the count of standard plus hidden types index additionalTypeNames at id − 1; a
     * higher id gives additionalTypeNames[0] for a date type and the "other" string for any other.
     * Example: if that count were 10, id 4 would give entry 3.
     */
    private CharSequence getAdditionalTypeHint(long id) {
        AdditionalType fieldType = new AdditionalType();
        if (id <= fieldType.getCountStandardType() + fieldType.getCountHiddenTypes()) {
            return additionalTypeNames[(int) id - 1];
        }
        AdditionalType type = additionalTypesById.get(id);
        if (type.getContentType() == AdditionalType.DATE_CONTENT) {
            return additionalTypeNames[0];
        }
        return getString(R.string.other);
    }

    /**
     * Same rule without the date case: built-in ids index internetTypeNames at id − 1 and any
     * higher id gives the "other" string.
     */
    private CharSequence getInternetTypeHint(long id) {
        InternetType fieldType = new InternetType();
        if (id <= fieldType.getCountStandardType() + fieldType.getCountHiddenTypes()) {
            return internetTypeNames[(int) id - 1];
        }
        return getString(R.string.other);
    }

    /**
     * Maps type ids to one of three icons through id − 1: ids 1, 3, 5 and 6 get the email icon, 2,
     * 4, 7, 8 and 9 the web icon, 10 to 14 the messenger icon, and any other id 0, which callers
     * treat as no icon.
     */
    private int getInternetIconRes(long id) {
        int result;
        switch ((int) id - 1) {
            case 0:
            case 2:
            case 4:
            case 5:
                result = R.drawable.internet_email_icon;
                break;
            case 1:
            case 3:
            case 6:
            case 7:
            case 8:
                result = R.drawable.internet_web_icon;
                break;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                result = R.drawable.internet_messenger_icon;
                break;
            default:
                result = 0;
                break;
        }
        return result;
    }

    /**
     * Joins first, middle and last name with single spaces, leaving out a space next to an empty
     * part. Example: first "F", middle "", last "L" give "F L". The company replaces the result
     * only when the last name is non-null and all three names are empty.
     */
    private String buildDisplayName(Contact contact) {
        StringBuilder displayName = new StringBuilder();
        if (contact.getFirstName() != null) {
            displayName.append(contact.getFirstName());
            if (displayName.length() > 0 && !TextUtils.isEmpty(contact.getMiddleName())) {
                displayName.append(" ");
            }
        }
        if (contact.getMiddleName() != null) {
            displayName.append(contact.getMiddleName());
            if (displayName.length() > 0 && !TextUtils.isEmpty(contact.getLastName())) {
                displayName.append(" ");
            }
        }
        if (contact.getLastName() != null) {
            displayName.append(contact.getLastName());
            if (displayName.length() == 0 && contact.getCompany() != null) {
                displayName = new StringBuilder(contact.getCompany());
            }
        }
        return displayName.toString();
    }

    /**
     * Spinner position of a type id in a filtered additional-type list: its rank in
     * additionalTypesById minus the number of rows whose selected type ranks lower. Example: ranks
     * 0–4, target rank 3, and two rows on ranks 0 and 1 give position 1; the row holding the
     * target ranks equal, so it is not counted, and rows with no selection are skipped by the > 0
     * test.
     */
    private int getAdditionalPosition(long typeId) {
        int selectPosition = additionalTypesById.indexOfKey(typeId);
        int correction = 0;
        int childCount = contactContainer.getAdditionalFields().size();
        for (int childIndex = 0; childIndex < childCount; childIndex++) {
            if ((additionalTypeSpinners.get(childIndex).getSelectedItemId() > 0) && (additionalTypesById.indexOfKey(additionalTypeSpinners.get(childIndex).getSelectedItemId()) < selectPosition)) {
                correction++;
            }
        }
        selectPosition -= correction;
        return selectPosition;
    }

    /**
     * Same computation over address types and address spinners.
     */
    private int getAddressPosition(long typeId) {
        int selectPosition = addressTypesById.indexOfKey(typeId);
        int correction = 0;
        int childCount = contactContainer.getAddresses().size();
        for (int childIndex = 0; childIndex < childCount; childIndex++) {
            if ((addressTypeSpinners.get(childIndex).getSelectedItemId() > 0) && (addressTypesById.indexOfKey(addressTypeSpinners.get(childIndex).getSelectedItemId()) < selectPosition)) {
                correction++;
            }
        }
        selectPosition -= correction;
        return selectPosition;
    }

    /**
     * Same computation over internet types and internet spinners.
     */
    private int getInternetPosition(long typeId) {
        int selectPosition = internetTypesById.indexOfKey(typeId);
        int correction = 0;
        int childCount = contactContainer.getInternetFields().size();
        for (int childIndex = 0; childIndex < childCount; childIndex++) {
            if ((internetTypeSpinners.get(childIndex).getSelectedItemId() > 0) && (internetTypesById.indexOfKey(internetTypeSpinners.get(childIndex).getSelectedItemId()) < selectPosition)) {
                correction++;
            }
        }
        selectPosition -= correction;
        return selectPosition;
    }

    /**
     * Same computation over phone types and phone spinners.
     */
    private int getPhonePosition(long typeId) {
        int selectPosition = phoneTypesById.indexOfKey(typeId);
        int correction = 0;
        int childCount = contactContainer.getPhoneNumbers().size();
        for (int childIndex = 0; childIndex < childCount; childIndex++) {
            if ((phoneTypeSpinners.get(childIndex).getSelectedItemId() > 0) && (phoneTypesById.indexOfKey(phoneTypeSpinners.get(childIndex).getSelectedItemId()) < selectPosition)) {
                correction++;
            }
        }
        selectPosition -= correction;
        return selectPosition;
    }

    /**
     * Comma-terminated list of the additional fields' type ids in row order, used as the filter
     * key for their spinners; rows with types 4 and 9 give "4,9,".
     */
    private String getAdditionalTypeIdsKey() {
        String key = "";
        int typesArraySize = contactContainer.getAdditionalFields().size();
        for (int i = 0; i < typesArraySize; i++) {
            key += contactContainer.getAdditionalFields().get(i).getTypeId() + ",";
        }
        return key;
    }

    /**
     * Comma-terminated address type-id key in row order, the filter key for the address spinners.
     */
    private String getAddressTypeIdsKey() {
        String key = "";
        int typesArraySize = contactContainer.getAddresses().size();
        for (int i = 0; i < typesArraySize; i++) {
            key += contactContainer.getAddresses().get(i).getTypeId() + ",";
        }
        return key;
    }

    /**
     * Comma-terminated internet type-id key in row order, the filter key for the internet
     * spinners.
     */
    private String getInternetTypeIdsKey() {
        String key = "";
        int typesArraySize = contactContainer.getInternetFields().size();
        for (int i = 0; i < typesArraySize; i++) {
            key += contactContainer.getInternetFields().get(i).getTypeId() + ",";
        }
        return key;
    }

    /**
     * Sets up repositories and preferences, then either takes the retained state from a
     * configuration change or loads or seeds the contact. If stored type ids had to be repaired it
     * calls recreate() and builds no views; otherwise it builds the views and, without saved
     * state, fills them at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the layout inflated below uses it.
        setTheme(ThemeManager.getNoActionBarThemeRes());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_edit_layout);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Bundle intentBundle = getIntent().getExtras();
        if (intentBundle != null) {
            // A missing extra or a missing bundle means add mode.
            operation = intentBundle.getInt(OPERATION, ADD_CONTACT);
        } else {
            operation = ADD_CONTACT;
        }
        setTitle(operation == EDIT_CONTACT ? R.string.edit : R.string.add_contact);
        hideIconRes = R.drawable.ic_chevron_up;
        showIconRes = R.drawable.ic_chevron_down;
        internetTypeNames = getResources().getStringArray(R.array.internet_entry_types_array);
        additionalTypeNames = getResources().getStringArray(R.array.additional_field_types_array);
        layoutInflater = getLayoutInflater();
        contactsDbHelper = DBContactsHelper.getInstance(this);
        groupRepository = contactsDbHelper.getGroupRepository();
        contactRepository = contactsDbHelper.getContactRepository();
        additionalTypeRepository = contactsDbHelper.getAdditionalTypeRepository();
        addressTypeRepository = contactsDbHelper.getAddressTypeRepository();
        internetTypeRepository = contactsDbHelper.getInternetTypeRepository();
        phoneTypeRepository = contactsDbHelper.getPhoneTypeRepository();
        tagRepository = DBEpimHelper.getInstance(this).getTagRepository();
        tagTextWatcher = new TagTextWatcher(ContactEditActivity.this);
        tagInputFilter = new TagInputfilter();
        tagSpanPaddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        tagSpanHeightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, getResources().getDisplayMetrics());

        accountSyncEnabled = getSharedPreferences("contacts_preference", MODE_PRIVATE).getBoolean(getString(R.string.pref_key_sync_contacts), false);

        accountRepository = contactsDbHelper.getEPIMAccountRepository();
        // The first account of the configured type, if any, goes to accountRepository; a
        // SecurityException is only logged and saving continues without it.
        if (accountSyncEnabled) {
            try {
                AccountManager am = AccountManager.get(this);
                Account[] accountArray = am.getAccountsByType(getString(R.string.account_type));
                if (accountArray.length > 0) {
                    accountRepository.setAccount(accountArray[0]);
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }

        DBEpimHelper dbEpimHelper = DBEpimHelper.getInstance(this);
        attachmentRepository = dbEpimHelper.getAttachmentRepository();
        deletedCloudFileRepository = dbEpimHelper.getDeletedCloudFileRepository();
        attachmentRefRepository = dbEpimHelper.getAttachmentRefRepository();
        dateDisplayFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());

        daysOfWeek = getResources().getStringArray(R.array.weeks_of_day);
        months = getResources().getStringArray(R.array.months);

        // getLastCustomNonConfigurationInstance returns the RetainedState built by
        // onRetainCustomNonConfigurationInstance in the instance before a configuration change, or
        // null on a fresh start.
        RetainedState retainedState = (RetainedState) getLastCustomNonConfigurationInstance();
        // A fresh load runs when nothing was retained or when the previous instance recreated
        // itself after repairing types; only a plain configuration change reuses the retained
        // objects.
        boolean needsPopulate = retainedState != null ? retainedState.wasProgramRecreate : true;

        // The retained objects are used as they were, with no database reads; the old instance had
        // already read its views into contactContainer.
        if (!needsPopulate) {
            needsRecreate = false;
            contactContainer = retainedState.contact;
            originalContact = retainedState.copy;
            contactChanged = retainedState.changed;
            phoneTypes = retainedState.phoneTypes;
            internetTypes = retainedState.internetTypes;
            addressTypes = retainedState.addressTypes;
            additionalTypes = retainedState.additionalTypes;
            groups = retainedState.groupList;
            systemGroup = retainedState.systemGroup;
            phoneTypesById = retainedState.phoneTypesSparse;
            internetTypesById = retainedState.internetTypesSparse;
            addressTypesById = retainedState.addressTypesSparse;
            additionalTypesById = retainedState.additionalTypesSparse;
            selectedTags = retainedState.tagList;
            attachments = retainedState.attachmentList;
        } else {
            needsRecreate = false;
            // These lists start the spinner choices; in edit mode the loops below add any type the
            // contact uses that they lack, looked up in the full lists from get().
            phoneTypes = phoneTypeRepository.get(false);
            internetTypes = internetTypeRepository.get(false);
            addressTypes = addressTypeRepository.get(false);
            additionalTypes = additionalTypeRepository.get(false);
            if (operation == EDIT_CONTACT) {
                if (contactContainer == null) {
                    // Loads the full contact container for the intent's CONTACT_ID.
                    contactContainer = accountRepository.get(intentBundle.getLong(CONTACT_ID));
                }

                List<PhoneType> typeList = phoneTypeRepository.get();
                LongSparseArray<PhoneType> typesById = phoneTypeRepository.getSparseArray(typeList);
                // A type used by an entry but missing from phoneTypes is appended; if the id is
                // not in the full list either, the appended element is null.
                if (contactContainer.getPhoneNumbers().size() != 0) {
                    for (PhoneNumber phoneNumber : contactContainer.getPhoneNumbers()) {
                        long typeId = phoneNumber.getTypeId();
                        PhoneType selectSubtype = typesById.get(typeId);
                        if (!phoneTypes.contains(selectSubtype)) {
                            PhoneType newType = typesById.get(typeId);
                            phoneTypes.add(newType);
                        }
                    }
                }

                List<InternetType> listTypes = internetTypeRepository.get();
                LongSparseArray<InternetType> internetSparseArray = internetTypeRepository.getSparseArray(listTypes);
                if (contactContainer.getInternetFields().size() != 0) {
                    for (InternetField internetField : contactContainer.getInternetFields()) {
                        long longTypeId = internetField.getTypeId();
                        if (!internetTypes.contains(internetSparseArray.get(longTypeId))) {
                            InternetType newInternetType = internetSparseArray.get(longTypeId);
                            internetTypes.add(newInternetType);
                        }
                    }
                }

                List<AddressType> addressTypeList = addressTypeRepository.get();
                LongSparseArray<AddressType> addressSparseArray = addressTypeRepository.getSparseArray(addressTypeList);
                if (contactContainer.getAddresses().size() != 0) {
                    for (Address address : contactContainer.getAddresses()) {
                        long longTypeId = address.getTypeId();
                        if (!addressTypes.contains(addressSparseArray.get(longTypeId))) {
                            AddressType addressType = addressSparseArray.get(longTypeId);
                            addressTypes.add(addressType);
                        }
                    }
                }

                List<AdditionalType> additionalTypeList = additionalTypeRepository.get();
                LongSparseArray<AdditionalType> additionalSparseArray = additionalTypeRepository.getSparseArray(additionalTypeList);
                if (contactContainer.getAdditionalFields().size() != 0) {
                    for (AdditionalField additionalField : contactContainer.getAdditionalFields()) {
                        long longTypeId = additionalField.getTypeId();
                        if (!additionalTypes.contains(additionalSparseArray.get(longTypeId))) {
                            AdditionalType additionalType = additionalSparseArray.get(longTypeId);
                            additionalTypes.add(additionalType);
                        }
                    }
                }
            }

            groups = groupRepository.get("name", new GroupDeleted(false));

            // The system group is taken out of groups; breaking right after the remove matters,
            // since continuing a for-each over an ArrayList after removing from it can throw
            // ConcurrentModificationException.
            for (Group group : groups) {
                if (group.getSystemId() != null) {
                    if (group.getSystemId().equals("Contacts")) {
                        systemGroup = group;
                        groups.remove(group);
                        break;
                    }
                }
            }

            // If building the id map throws NullPointerException, each phone number whose type id
            // is absent from the full list is re-pointed to the type named like the resource entry
            // at index id − 1, the contact is written back, and needsRecreate makes onCreate call
            // recreate().
            try {
                phoneTypesById = phoneTypeRepository.getSparseArray(phoneTypes);
            } catch (NullPointerException ex) {
                for (PhoneNumber phoneNumber : contactContainer.getPhoneNumbers()) {
                    List<PhoneType> phoneTypeList = phoneTypeRepository.get();
                    LongSparseArray<PhoneType> typeSparseArray = phoneTypeRepository.getSparseArray(phoneTypeList);

                    long typeId = phoneNumber.getTypeId();
                    PhoneType phoneType = typeSparseArray.get(typeId);
                    if (phoneType == null) {
                        String[] phoneArrayNames = getResources().getStringArray(R.array.phone_entry_types_array);
                        String phoneName = null;
                        // Example: type id 2 looks up the second name of phone_entry_types_array;
                        // an id beyond the array leaves the name null, no type matches, and the
                        // number keeps its id.
                        if (typeId <= phoneArrayNames.length) {
                            phoneName = phoneArrayNames[(int) typeId - 1];
                        }
                        for (int i = 0; i < typeSparseArray.size(); i++) {
                            PhoneType currentPhoneType = typeSparseArray.get(typeSparseArray.keyAt(i));
                            if (currentPhoneType.getTypeName().equals(phoneName)) {
                                phoneNumber.setType(currentPhoneType.getId());
                            }
                        }
                        // The contact is written back for each such number, even when no name
                        // matched.
                        accountRepository.update(contactContainer);
                    }
                }
                // The views are never built in this instance; recreate() starts a new one, which
                // reloads from the database because wasProgramRecreate is retained as true.
                needsRecreate = true;
            }

            // Same repair for internet fields, matching names from the internet_types array.
            try {
                internetTypesById = internetTypeRepository.getSparseArray(internetTypes);
            } catch (NullPointerException ex) {
                for (InternetField internetField : contactContainer.getInternetFields()) {
                    List<InternetType> internetTypeList = internetTypeRepository.get();
                    LongSparseArray<InternetType> typeSparseArray = internetTypeRepository.getSparseArray(internetTypeList);

                    long typeId = internetField.getTypeId();
                    InternetType internetType = typeSparseArray.get(typeId);
                    if (internetType == null) {
                        String[] internetArrayNames = getResources().getStringArray(R.array.internet_types);
                        String internetName = null;
                        if (typeId <= internetArrayNames.length) {
                            internetName = internetArrayNames[(int) typeId - 1];
                        }
                        for (int i = 0; i < typeSparseArray.size(); i++) {
                            InternetType currentInternetType = typeSparseArray.get(typeSparseArray.keyAt(i));
                            if (currentInternetType.getTypeName().equals(internetName)) {
                                internetField.setType(currentInternetType.getId());
                            }
                        }
                        accountRepository.update(contactContainer);
                    }
                }
                needsRecreate = true;
            }

            // Same repair for addresses, matching names from address_types_array.
            try {
                addressTypesById = addressTypeRepository.getSparseArray(addressTypes);
            } catch (NullPointerException ex) {
                for (Address address : contactContainer.getAddresses()) {
                    List<AddressType> addressTypeList = addressTypeRepository.get();
                    LongSparseArray<AddressType> typeSparseArray = addressTypeRepository.getSparseArray(addressTypeList);

                    long typeId = address.getTypeId();
                    AddressType addressType = typeSparseArray.get(typeId);
                    if (addressType == null) {
                        String[] addressArrayNames = getResources().getStringArray(R.array.address_types_array);
                        String addressName = null;
                        if (typeId <= addressArrayNames.length) {
                            addressName = addressArrayNames[(int) typeId - 1];
                        }
                        for (int i = 0; i < typeSparseArray.size(); i++) {
                            AddressType currentAddressType = typeSparseArray.get(typeSparseArray.keyAt(i));
                            if (currentAddressType.getTypeName().equals(addressName)) {
                                address.setType(currentAddressType.getId());
                            }
                        }
                        accountRepository.update(contactContainer);
                    }
                }
                needsRecreate = true;
            }

            // Same repair for additional fields, matching names from the additional_types array.
            try {
                additionalTypesById = additionalTypeRepository.getSparseArray(additionalTypes);
            } catch (NullPointerException ex) {
                for (AdditionalField additionalField : contactContainer.getAdditionalFields()) {
                    List<AdditionalType> additionalTypeList = additionalTypeRepository.get();
                    LongSparseArray<AdditionalType> typeSparseArray = additionalTypeRepository.getSparseArray(additionalTypeList);

                    long typeId = additionalField.getTypeId();
                    AdditionalType additionalType = typeSparseArray.get(typeId);
                    if (additionalType == null) {
                        String[] additionalArrayNames = getResources().getStringArray(R.array.additional_types);
                        String additionalName = null;
                        if (typeId <= additionalArrayNames.length) {
                            additionalName = additionalArrayNames[(int) typeId - 1];
                        }
                        for (int i = 0; i < typeSparseArray.size(); i++) {
                            AdditionalType currentAdditionalType = typeSparseArray.get(typeSparseArray.keyAt(i));
                            if (currentAdditionalType.getTypeName().equals(additionalName)) {
                                additionalField.setType(currentAdditionalType.getId());
                            }
                        }
                        accountRepository.update(contactContainer);
                    }
                }
                needsRecreate = true;
            }

            // initViews needs at least one entry per section, so an empty list gets a blank entry
            // using the first type of its list.
            if (operation == EDIT_CONTACT) {
                if (contactContainer.getPhoneNumbers().size() == 0) {
                    contactContainer.addPhoneNumber(new PhoneNumber(null, 0, phoneTypes.get(0).getId(), ""));
                }
                if (contactContainer.getInternetFields().size() == 0) {
                    contactContainer.addInternetField(new InternetField(null, 0, internetTypes.get(0).getId(), ""));
                }
                if (contactContainer.getAddresses().size() == 0) {
                    contactContainer.addAddress(new Address(null, 0, addressTypes.get(0).getId(), "", "", "", "", ""));
                }
                if (contactContainer.getAdditionalFields().size() == 0) {
                    contactContainer.addAdditionalField(new AdditionalField(null, 0, additionalTypes.get(0).getId(), ""));
                }
                // Attachments are found through references keyed by the contact's global id; no
                // references gives an empty list.
                List<AttachmentRef> attachmentRefs = attachmentRefRepository.get(new AttachmentRefByObjectGlobalId(contactContainer.getGlobalId()));
                if (attachmentRefs.size() > 0) {
                    ArrayList<Long> attachmentIds = new ArrayList<>();
                    for (AttachmentRef attachmentRef : attachmentRefs) {
                        attachmentIds.add(attachmentRef.getAttachmentId());
                    }
                    attachments = attachmentRepository.get(attachmentIds);
                } else {
                    attachments = new ArrayList<>();
                }
                selectedTags = tagRepository.getTagByRefObjectId(contactContainer.getId(), 3);
            } else {
                // A new contact starts with one blank entry per section, each using the first type
                // of its list.
                contactContainer = new ContactContainer();
                contactContainer.addPhoneNumber(new PhoneNumber(null, 0, phoneTypes.get(0).getId(), ""));
                contactContainer.addInternetField(new InternetField(null, 0, internetTypes.get(0).getId(), ""));
                contactContainer.addAddress(new Address(null, 0, addressTypes.get(0).getId(), "", "", "", "", ""));
                contactContainer.addAdditionalField(new AdditionalField(null, 0, additionalTypes.get(0).getId(), ""));
                long groupId = intentBundle != null ? intentBundle.getLong(GROUP_ID, 0) : 0;
                if (groupId > 0) {
                    contactContainer.addGroupID(groupId);
                }
                selectedTags = new ArrayList<>();
                attachments = new ArrayList<>();
            }
            // The clone is the baseline onBackPressed compares against, so edits made without
            // setting contactChanged still trigger a save.
            originalContact = (ContactContainer) contactContainer.clone();
            contactChanged = false;
        }
        // recreate() runs before any view is built, so this instance only hands its state to the
        // next one.
        if (needsRecreate) {
            recreate();
        } else {
            if (operation == EDIT_CONTACT) {
                // When editing, the picture file is named after the contact's global id; a new
                // contact has no row id yet, and saveContact renames the file to contact_photo_
                // plus that id after the insert.
                pictureFileManager = new PictureFileManager(this, "contact_photo_" + contactContainer.contact.getGlobalId());
            } else {
                pictureFileManager = new PictureFileManager(this, null);
            }
            pictureFileManager.setOnTakePictureListener((bitmap, uri) -> onPictureTaken(bitmap, uri));
            // RTManager restores its own state from savedInstanceState and must exist before
            // initViews registers the notes editor and toolbar with it.
            RTApi rtApi = new RTApi(ContactEditActivity.this, new RTProxyImpl(ContactEditActivity.this), new RTMediaFactoryImpl(ContactEditActivity.this, true));
            richTextManager = new RTManager(rtApi, savedInstanceState);

            initViews();

            // With saved state the views are filled later by onRestoreInstanceState instead.
            if (savedInstanceState == null) {
                populateFields();
                focusFirstEmptyField();
            }
        }
    }

    /**
     * Glide skips both the memory and disk caches, so the picture is read from the uri each time
     * and a new file at a reused uri is not replaced by a cached image.
     */
    private void onPictureTaken(Bitmap bitmap, Uri uri) {
        Glide.with(ContactEditActivity.this)
                .load(uri)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .centerCrop()
                .into(photoView);
        contactContainer.contact.setFullSizePictureUri(uri);
        contactChanged = true;
        findViewById(R.id.remove_picture_button).setVisibility(View.VISIBLE);
    }

    /**
     * Runs after onStart when there is saved state and fills the views that onCreate built but
     * left empty.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        populateFields();
    }

    /**
     * Copies contactContainer into the views built by initViews; the model lists and the parallel
     * view lists must have the same lengths and order.
     */
    private void populateFields() {
        File pictureFile = null;
        // The photo is shown only if the stored path names an existing file; otherwise the
        // placeholder stays and, when editing, gets the letter-tile colour.
        if (!TextUtils.isEmpty(contactContainer.contact.getFullSizePicturePath())) {
            pictureFile = new File(contactContainer.contact.getFullSizePicturePath());
        }
        buildDisplayName(contactContainer.contact);
        if (pictureFile != null && pictureFile.exists()) {
            Glide.with(ContactEditActivity.this)
                    .load(contactContainer.contact.getFullSizePicturePath())
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(photoView);
            findViewById(R.id.remove_picture_button).setVisibility(View.VISIBLE);
        } else {
            if (operation == EDIT_CONTACT) {
                LetterTileProvider tileProvider = new LetterTileProvider(ContactEditActivity.this);
                SharedPreferences preferences = getSharedPreferences("contacts_preference", MODE_PRIVATE);
                int sortBy = preferences.getInt("cn_pref_key_sort_by", 0);
                String title = ContactListAdapter2.getMainText(contactContainer.contact, sortBy);
                char firstChar;
                firstChar = TextUtils.isEmpty(title) ? '?' : title.charAt(0);
                photoView.setBackgroundColor(tileProvider.pickColor(String.valueOf(firstChar)));
            }
            findViewById(R.id.remove_picture_button).setVisibility(View.INVISIBLE);
        }
        firstNameEdit.setText(contactContainer.contact.getFirstName());
        lastNameEdit.setText(contactContainer.contact.getLastName());
        middleNameEdit.setText(contactContainer.contact.getMiddleName());
        nicknameEdit.setText(contactContainer.contact.getNickName());
        companyEdit.setText(contactContainer.contact.getCompany());
        // length() is called on the middle name and company, so both must be non-null here.
        // performClick opens the extra-name block, which initViews left hidden.
        if (contactContainer.contact.getMiddleName().length() > 0 || contactContainer.contact.getCompany().length() > 0
                || !TextUtils.isEmpty(contactContainer.contact.getNickName())) {
            extraNameToggleButton.performClick();
        }
        int phoneCount = contactContainer.getPhoneNumbers().size();
        for (int i = 0; i < phoneCount; i++) {
            long typeId = contactContainer.getPhoneNumbers().get(i).getTypeId();
            SelectTypeAdapter adapter = (SelectTypeAdapter) phoneTypeSpinners.get(i).getAdapter();
            adapter.setSelectedID(typeId);
            phoneEdits.get(i).setText(contactContainer.getPhoneNumbers().get(i).getPhoneNumber());
            Spinner spinner = phoneTypeSpinners.get(i);
            // Filter.filter works asynchronously; the listener selects the position of the chosen
            // type only after the filtered list is published.
            adapter.getFilter().filter(buildPhoneTypeKey(), new Filter.FilterListener() {
                @Override
                public void onFilterComplete(int i) {
                    spinner.setSelection(adapter.getItemPosition(adapter.getSelectedID()));
                }
            });
        }
        int internetCount = contactContainer.getInternetFields().size();
        for (int i = 0; i < internetCount; i++) {
            long typeId = contactContainer.getInternetFields().get(i).getTypeId();
            SelectTypeAdapter adapter = (SelectTypeAdapter) internetTypeSpinners.get(i).getAdapter();
            adapter.setSelectedID(typeId);
            internetEdits.get(i).setText(contactContainer.getInternetFields().get(i).getValue());
            internetEdits.get(i).setHint(getInternetTypeHint(typeId));
            ImageView icon = this.internetContainer.getChildAt(i).findViewById(R.id.icon);
            int iconRes = getInternetIconRes(typeId);
            // An icon equal to the previous row's icon is hidden, so a run of email or web rows
            // shows the icon once.
            if (i > 0) {
                if (iconRes == getInternetIconRes(contactContainer.getInternetFields().get(i - 1).getTypeId())) {
                    iconRes = 0;
                }
            }
            if (iconRes > 0) {
                icon.setImageResource(iconRes);
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.INVISIBLE);
            }
            Spinner spinner = internetTypeSpinners.get(i);
            adapter.getFilter().filter(getInternetTypeIdsKey(), new Filter.FilterListener() {
                @Override
                public void onFilterComplete(int i) {
                    spinner.setSelection(adapter.getItemPosition(adapter.getSelectedID()));
                }
            });
        }
        int addressCount = contactContainer.getAddresses().size();
        for (int i = 0; i < addressCount; i++) {
            long typeId = contactContainer.getAddresses().get(i).getTypeId();
            SelectTypeAdapter adapter = (SelectTypeAdapter) this.addressTypeSpinners.get(i).getAdapter();
            adapter.setSelectedID(typeId);

            addressFieldEdits.get(i).get(ADDRESS_STREET_INDEX).setText(contactContainer.getAddresses().get(i).getAddress());
            addressFieldEdits.get(i).get(ADDRESS_CITY_INDEX).setText(contactContainer.getAddresses().get(i).getCity());
            addressFieldEdits.get(i).get(ADDRESS_STATE_INDEX).setText(contactContainer.getAddresses().get(i).getState());
            addressFieldEdits.get(i).get(ADDRESS_POSTAL_INDEX).setText(contactContainer.getAddresses().get(i).getPostal());
            addressFieldEdits.get(i).get(ADDRESS_COUNTRY_INDEX).setText(contactContainer.getAddresses().get(i).getCountry());

            // The sub-field frame is rebuilt for the row's type and filled by sub-type id; any
            // non-empty sub-field value counts toward expanding the row.
            addressExtraLayouts.get(i).removeAllViews();
            AdditionalTypeByParentId selector = new AdditionalTypeByParentId(typeId);
            for (Type type : additionalTypeRepository.get(selector)) {
                LinearLayout additionalInternetRow = (LinearLayout) getLayoutInflater().inflate(R.layout.add_additional_entry, null);
                additionalInternetRow.findViewById(R.id.additional_type_spinner).setVisibility(View.GONE);
                additionalInternetRow.findViewById(R.id.icon).setVisibility(View.GONE);
                additionalInternetRow.findViewById(R.id.additional_remove_button).setVisibility(View.GONE);
                additionalInternetRow.findViewById(R.id.additional_entry_extra_button).setVisibility(View.GONE);
                ((EditText) additionalInternetRow.findViewById(R.id.additional_value_edit)).setHint(type.getTypeName());
                additionalInternetRow.findViewById(R.id.additional_value_edit).setTag(type);
                addressExtraLayouts.get(i).addView(additionalInternetRow);
            }
            boolean addressAdditionalFieldExist = false;
            for (int extraFieldIndex = 0; extraFieldIndex < (addressExtraLayouts.get(i).getChildCount()); extraFieldIndex++) {
                EditText additionalEdit = addressExtraLayouts.get(i).getChildAt(extraFieldIndex).findViewById(R.id.additional_value_edit);
                additionalEdit.setText("");
                Type additionalType = (Type) additionalEdit.getTag();
                List<AdditionalAddressField> additionalAddressFields = contactContainer.getAddresses().get(i).getAdditionalAddressFieldList();
                for (AdditionalField additionalAddressField : additionalAddressFields) {
                    if (additionalAddressField.getTypeId() == additionalType.getId()) {
                        additionalEdit.setText(additionalAddressField.getValue());
                        if (!TextUtils.isEmpty(additionalAddressField.getValue())) {
                            addressAdditionalFieldExist = true;
                        }
                        break;
                    }
                }
            }

            // Expanded when state, postal code, country or any sub-field has text; the click only
            // works because addAddressRow collapsed the row.
            if (contactContainer.getAddresses().get(i).getState().length() > 0
                    || contactContainer.getAddresses().get(i).getPostal().length() > 0
                    || contactContainer.getAddresses().get(i).getCountry().length() > 0
                    || addressAdditionalFieldExist) {
                addressExpandButtons.get(i).performClick();
            }
            Spinner spinner = addressTypeSpinners.get(i);
            adapter.getFilter().filter(getAddressTypeIdsKey(), new Filter.FilterListener() {
                @Override
                public void onFilterComplete(int i) {
                    spinner.setSelection(adapter.getItemPosition(adapter.getSelectedID()));
                }
            });
        }
        int additionalCount = contactContainer.getAdditionalFields().size();
        for (int i = 0; i < additionalCount; i++) {
            long typeId = contactContainer.getAdditionalFields().get(i).getTypeId();
            SelectTypeAdapter adapter = (SelectTypeAdapter) this.additionalTypeSpinners.get(i).getAdapter();
            adapter.setSelectedID(typeId);

            // Yearless stored dates --MM-dd become 0001-MM-dd for parsing and then show as day
            // number and month name; dated values go through dateDisplayFormat. The parsed
            // Calendar becomes the text's tag, where readFieldsIntoContact and DatePickerFragment
            // read it.
            if (additionalTypesById.get(typeId).getContentType() == AdditionalType.DATE_CONTENT) {
                String txt = contactContainer.getAdditionalFields().get(i).getValue();
                if (!TextUtils.isEmpty(txt)) {
                    boolean dateHasYear = !txt.contains("--");
                    Calendar cal = new GregorianCalendar();
                    if (!dateHasYear) {
                        txt = txt.replace("--", "0001-");
                    }
                    try {
                        cal.setTime(dbFormat.parse(txt));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    mAdditionalTextArray.get(i).setTag(cal);
                    if (dateHasYear) {
                        mAdditionalTextArray.get(i).setText(dateDisplayFormat.format(cal.getTime()));
                    } else {
                        mAdditionalTextArray.get(i).setText(cal.get(Calendar.DAY_OF_MONTH) + " " + months[cal.get(Calendar.MONTH)]);
                    }
                }
                ImageView icon = this.additionalFieldsContainer.getChildAt(i).findViewById(R.id.icon);
                icon.setVisibility(View.VISIBLE);
                // Here the icon is hidden when the previous row's type id is above 2.
                if (i > 0) {
                    if (contactContainer.getAdditionalFields().get(i - 1).getTypeId() > 2) {
                        icon.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                additionalValueEdits.get(i).setText(contactContainer.getAdditionalFields().get(i).getValue());
            }
            Spinner spinner = additionalTypeSpinners.get(i);
            adapter.getFilter().filter(getAdditionalTypeIdsKey(), new Filter.FilterListener() {
                @Override
                public void onFilterComplete(int i) {
                    spinner.setSelection(adapter.getItemPosition(adapter.getSelectedID()));
                }
            });
        }
        updateGroupSelection();
        // Stored notes are HTML; carriage returns are dropped and newlines become <br/> before the
        // text is loaded into the rich-text editor.
        notesEdit.setRichTextEditing(true, contactContainer.contact.getNotes().trim().replace("\r", "").replace("\n", "<br/>"));
        // Clearing the undo and redo stacks keeps the loaded text from being undone.
        richTextManager.clearUndoRedoStacks(notesEdit);
        // Loading text can fire this activity's beforeTextChanged, which sets
        // keyboardScrollPending; clearing it keeps the load from extending the next scroll.
        keyboardScrollPending = false;
        // Each tag is written followed by a space and covered by a chip span over its own
        // characters. Example: "work" then "home" give spans 0–4 and 5–9 in "work home ".
        if (selectedTags.size() > 0) {
            Editable editable = tagsEdit.getEditableText();
            int startIndex = 0;
            CharSequence tag;
            for (int i = 0; i < selectedTags.size(); i++) {
                tag = selectedTags.get(i).getValue();
                editable.append(tag).append(" ");
                TagTextWatcher.setTagSpan(this, editable, startIndex, startIndex + tag.length(), tagSpanPaddingPx, tagSpanHeightPx);
                startIndex = startIndex + tag.length() + 1;
            }
        } else {
            tagsEdit.setText("");
        }
    }

    /**
     * Copies the views into contactContainer: text is trimmed, types come from the spinners'
     * selected items, address sub-fields and date values are rebuilt, and selectedTags is rebuilt
     * from the tag editor text. Called before saving, before retaining state and before the tag
     * dialog.
     */
    private void readFieldsIntoContact() {
        contactContainer.contact.setFirstName(firstNameEdit.getText().toString().trim());
        contactContainer.contact.setLastName(lastNameEdit.getText().toString().trim());
        contactContainer.contact.setMiddleName(middleNameEdit.getText().toString().trim());
        contactContainer.contact.setNickName(nicknameEdit.getText().toString().trim());
        contactContainer.contact.setCompany(companyEdit.getText().toString().trim());
        int phoneCount = contactContainer.getPhoneNumbers().size();
        for (int i = 0; i < phoneCount; i++) {
            // The spinner's selected item decides the stored type and is cast to Type, so an
            // action entry must never remain selected.
            contactContainer.getPhoneNumbers().get(i).setType(((Type) phoneTypeSpinners.get(i).getSelectedItem()).getId());
            contactContainer.getPhoneNumbers().get(i).setPhoneNumber(phoneEdits.get(i).getText().toString().trim());
        }
        int internetCount = contactContainer.getInternetFields().size();
        for (int i = 0; i < internetCount; i++) {
            contactContainer.getInternetFields().get(i).setType(((Type) internetTypeSpinners.get(i).getSelectedItem()).getId());
            contactContainer.getInternetFields().get(i).setValue(internetEdits.get(i).getText().toString().trim());
        }
        int addressCount = contactContainer.getAddresses().size();
        for (int i = 0; i < addressCount; i++) {
            contactContainer.getAddresses().get(i).setType(((Type) addressTypeSpinners.get(i).getSelectedItem()).getId());
            contactContainer.getAddresses().get(i).setAddress(addressFieldEdits.get(i).get(ADDRESS_STREET_INDEX).getText().toString().trim());
            contactContainer.getAddresses().get(i).setCity(addressFieldEdits.get(i).get(ADDRESS_CITY_INDEX).getText().toString().trim());
            contactContainer.getAddresses().get(i).setState(addressFieldEdits.get(i).get(ADDRESS_STATE_INDEX).getText().toString().trim());
            contactContainer.getAddresses().get(i).setPostal(addressFieldEdits.get(i).get(ADDRESS_POSTAL_INDEX).getText().toString().trim());
            contactContainer.getAddresses().get(i).setCountry(addressFieldEdits.get(i).get(ADDRESS_COUNTRY_INDEX).getText().toString().trim());
            // The sub-field list is replaced on each call, one AdditionalAddressField per
            // sub-field edit, empty values included; the Type tag set when the edit was built
            // supplies the type id.
            List<AdditionalAddressField> additionalFields = new ArrayList<>();
            for (int extraFieldIndex = 0; extraFieldIndex < (addressExtraLayouts.get(i).getChildCount()); extraFieldIndex++) {
                EditText additionalEdit = addressExtraLayouts.get(i).getChildAt(extraFieldIndex).findViewById(R.id.additional_value_edit);
                String additionalValue = additionalEdit.getText().toString().trim();
                EPIMBaseObject additionalType = (EPIMBaseObject) additionalEdit.getTag();
                AdditionalAddressField additionalField = new AdditionalAddressField(null, 0, additionalType.getId(), additionalValue, (long) 0);
                additionalFields.add(additionalField);
            }
            contactContainer.getAddresses().get(i).setAdditionalAddressFieldList(additionalFields);
        }

        int additionalCount = contactContainer.getAdditionalFields().size();
        for (int i = 0; i < additionalCount; i++) {
            contactContainer.getAdditionalFields().get(i).setType(((Type) additionalTypeSpinners.get(i).getSelectedItem()).getId());
            if (additionalTypesById.get(contactContainer.getAdditionalFields().get(i).getTypeId()).getContentType() == AdditionalType.DATE_CONTENT) {
                // A Calendar whose year reads 1 is stored yearless: "0001-MM-dd".substring(4) is
                // "-MM-dd", and the added dash gives "--MM-dd". A row without a Calendar tag
                // stores an empty string.
                Calendar cal = (Calendar) mAdditionalTextArray.get(i).getTag();
                if (cal != null) {
                    String txt = dbFormat.format(cal.getTime());
                    if (cal.get(Calendar.YEAR) == 1) {
                        txt = "-" + txt.substring(4);
                    }
                    contactContainer.getAdditionalFields().get(i).setValue(txt);
                } else {
                    contactContainer.getAdditionalFields().get(i).setValue("");
                }
            } else {
                contactContainer.getAdditionalFields().get(i).setValue(additionalValueEdits.get(i).getText().toString().trim());
            }
        }
        String notes = "";
        if (notesEdit != null) {
            // Rich text is read as HTML with line breaks removed; the regex then deletes one
            // specific run of font tags that encloses an empty font element.
            notes = notesEdit.getText(RTFormat.HTML, false).replace("\r", "").replace("\n", "");
            notes = notes.replaceAll("</font><font .*?\"><font .*?\"></font>", "");
        }
        contactContainer.contact.setNotes(notes);
        String tagsString = tagsEdit.getText().toString();
        List<Tag> selectedTags = new ArrayList<>();
        // Spaces and commas both separate tags and empty pieces are skipped. A value matching an
        // existing selected tag reuses that Tag object and its id; any other value becomes a new
        // Tag without id. A word typed twice is added twice.
        if (!TextUtils.isEmpty(tagsString)) {
            tagsString = tagsString.replace(" ", ",");
            String[] tags = tagsString.split(",");
            for (String tag : tags) {
                tag = tag.replace(",", "").trim();
                if (!TextUtils.isEmpty(tag)) {
                    Tag tagToEdit = new Tag(null, null, tag, 0L);
                    boolean found = false;
                    for (Tag selectedTag : this.selectedTags) {
                        if (selectedTag.getValue().equals(tagToEdit.getValue())) {
                            selectedTags.add(selectedTag);
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        selectedTags.add(tagToEdit);
                    }
                }
            }
        }
        // The field is replaced by the new list, which the local variable of the same name
        // shadowed until here.
        this.selectedTags = selectedTags;
        contactContainer.setTagList(selectedTags);
    }

    /**
     * Reattaches this activity as listener of the shared import task, so an import still running
     * reports to the current instance; onPause detaches it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ImportAttachmentAsyncTask.getInstance(ContactEditActivity.this).onAttach(ContactEditActivity.this, this);
    }

    /**
     * Before a configuration change the views are read into the model, unless they were never
     * built because a recreate is pending; needsRecreate travels on as wasProgramRecreate.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        if (!needsRecreate) {
            readFieldsIntoContact();
        }
        return new RetainedState(contactContainer, originalContact, phoneTypes, internetTypes, addressTypes, additionalTypes, groups, systemGroup, phoneTypesById, internetTypesById, addressTypesById, additionalTypesById, contactChanged, attachments, selectedTags, needsRecreate);
    }

    /**
     * Holder for everything onCreate needs to skip database loading after a configuration change;
     * each field mirrors the activity field of the same role.
     */
    private class RetainedState {
        ContactContainer contact;
        ContactContainer copy;
        List<PhoneType> phoneTypes;
        List<InternetType> internetTypes;
        List<AddressType> addressTypes;
        List<AdditionalType> additionalTypes;
        List<Group> groupList;
        Group systemGroup;
        LongSparseArray<PhoneType> phoneTypesSparse;
        LongSparseArray<InternetType> internetTypesSparse;
        LongSparseArray<AddressType> addressTypesSparse;
        LongSparseArray<AdditionalType> additionalTypesSparse;
        boolean changed;
        List<Tag> tagList;
        List<Attachment> attachmentList;
        /**
         * True when the previous instance called recreate() after repairing types, which makes the
         * next onCreate load afresh.
         */
        boolean wasProgramRecreate;

        public RetainedState(ContactContainer contact, ContactContainer copy, List<PhoneType> phoneTypes, List<InternetType> internetTypes, List<AddressType> addressTypes, List<AdditionalType> additionalTypes, List<Group> groupList, Group systemGroup,
                             LongSparseArray<PhoneType> phoneTypesSparse, LongSparseArray<InternetType> internetTypesSparse, LongSparseArray<AddressType> addressTypesSparse, LongSparseArray<AdditionalType> additionalTypesSparse, boolean changed,
                             List<Attachment> attachmentList, List<Tag> tagList, boolean wasProgramRecreate) {
            this.contact = contact;
            this.copy = copy;
            this.phoneTypes = phoneTypes;
            this.internetTypes = internetTypes;
            this.addressTypes = addressTypes;
            this.additionalTypes = additionalTypes;
            this.groupList = groupList;
            this.systemGroup = systemGroup;
            this.phoneTypesSparse = phoneTypesSparse;
            this.internetTypesSparse = internetTypesSparse;
            this.addressTypesSparse = addressTypesSparse;
            this.additionalTypesSparse = additionalTypesSparse;
            this.changed = changed;
            this.tagList = tagList;
            this.attachmentList = attachmentList;
            this.wasProgramRecreate = wasProgramRecreate;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.contact_edit_menu, menu);
        return true;
    }

    /**
     * Home behaves like back. Done forces contactChanged so the result is RESULT_OK, then reads
     * and saves; Cancel clears the flag and finishes without saving, so finish reports
     * RESULT_CANCELED.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (item.getItemId() == R.id.done) {
            contactChanged = true;
            readFieldsIntoContact();
            saveContact();
            return true;
        }
        if (item.getItemId() == R.id.cancel) {
            contactChanged = false;
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves when a handler set contactChanged or when the read-back contact no longer equals the
     * snapshot from loading; otherwise leaves, with a toast when a new contact is abandoned.
     */
    @Override
    public void onBackPressed() {
        readFieldsIntoContact();
        if (contactChanged) {
            saveContact();
        } else if (!contactContainer.equals(originalContact)) {
            contactChanged = true;
            saveContact();
        } else {
            if (operation == ADD_CONTACT) {
                Toast.makeText(this, R.string.contact_cancelled, Toast.LENGTH_SHORT).show();
            }
            super.onBackPressed();
        }
    }

    /**
     * With account sync on, saving waits for both contacts permissions, and
     * onRequestPermissionsResult calls this method again after a grant. Otherwise the contact is
     * updated or inserted, its tags are linked, a toast confirms, and the activity finishes.
     */
    private void saveContact() {
        if (accountSyncEnabled && (ContextCompat.checkSelfPermission(ContactEditActivity.this, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(ContactEditActivity.this, Manifest.permission.WRITE_CONTACTS)
                != PackageManager.PERMISSION_GRANTED)) {
            // Check if we should show an explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(ContactEditActivity.this, Manifest.permission.READ_CONTACTS)
                    || ActivityCompat.shouldShowRequestPermissionRationale(ContactEditActivity.this, Manifest.permission.WRITE_CONTACTS)) {
                showContactsPermissionRationale();
            } else {
                ActivityCompat.requestPermissions(ContactEditActivity.this,
                        new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, PERMISSIONS_REQUEST_READ_WRITE_CONTACTS);
            }
        } else {
            if (operation == EDIT_CONTACT) {
                accountRepository.update(contactContainer);
            } else {
                // After the insert the contact has its row id, so a picture saved under the
                // temporary name is renamed to contact_photo_ plus that id and the new uri is
                // written to the row.
                accountRepository.put(contactContainer);
                if (contactContainer.contact.getFullSizePicturePath() != null) {
                    Uri newFileUri = PictureFileManager.renamePictureFile(this, contactContainer.contact.getFullSizePicturePath(), "contact_photo_" + contactContainer.contact
                            .getId());
                    contactRepository.updatePhotoUri(contactContainer.contact.getId(), newFileUri);
                }
            }

            List<TagRef> tagRefs = new ArrayList<>();
            // Each tag is matched by value: an existing tag is reused, a new one is stored first
            // so its ids exist. The collected references are then handed to updateObjectRef for
            // the contact.
            for (Tag tag : contactContainer.getTagList()) {
                Tag anotherTag = tagRepository.getFirst(new TagByValue(tag.getValue()));
                if (anotherTag == null) {
                    tagRepository.put(tag);
                    tagRefs.add(new TagRef(null, tag.getId(), tag.getGlobalId(), contactContainer.getId(), contactContainer.getGlobalId(), 3));
                } else {
                    tagRefs.add(new TagRef(null, anotherTag.getId(), anotherTag.getGlobalId(), contactContainer.getId(), contactContainer.getGlobalId(), 3));
                }
            }
            tagRepository.updateObjectRef(contactContainer.contact, 3, tagRefs);

            Toast.makeText(this, R.string.contact_saved, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Rationale snackbar that stays until its OK action, which repeats the contacts permission
     * request.
     */
    private void showContactsPermissionRationale() {
        final View coordinatorView = findViewById(R.id.activity_root);
        Snackbar.make(coordinatorView, R.string.contacts_permission_rationale, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.alert_button_ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityCompat.requestPermissions(ContactEditActivity.this,
                                new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, PERMISSIONS_REQUEST_READ_WRITE_CONTACTS);
                    }
                }).show();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Handles four kinds of return: the type manager, the file chooser (passed to the import task
     * with the contact's global id), the tag screen, and anything else, which pictureFileManager
     * gets first and super otherwise.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_CONTACT_EDIT) {
            if (resultCode == Activity.RESULT_OK) {
                phoneTypes = phoneTypeRepository.get(false);
                internetTypes = internetTypeRepository.get(false);
                addressTypes = addressTypeRepository.get(false);
                additionalTypes = additionalTypeRepository.get(false);

                // Groups are reloaded and the system group is taken out again, breaking right
                // after the remove.
                groups = groupRepository.get("name", new GroupDeleted(false));

                for (Group group : groups) {
                    if (group.getSystemId() != null) {
                        if (group.getSystemId().equals("Contacts")) {
                            systemGroup = group;
                            groups.remove(group);
                            break;
                        }
                    }
                }
                phoneTypesById = phoneTypeRepository.getSparseArray(phoneTypes);
                internetTypesById = internetTypeRepository.getSparseArray(internetTypes);
                addressTypesById = addressTypeRepository.getSparseArray(addressTypes);
                additionalTypesById = additionalTypeRepository.getSparseArray(additionalTypes);
                // Pruning runs before the filters are reset, so refiltering only sees rows whose
                // type still exists.
                prunePhoneRows();
                pruneInternetRows();
                pruneAddressRows();
                pruneAdditionalRows();
                refreshPhoneFilters(true);
                refreshInternetFilters(true, null);
                refreshAddressFilters(true);
                refreshAdditionalFilters(true);
            }
        } else if (requestCode == ImportAttachmentAsyncTask.IMPORT_FILE_CODE && resultCode == RESULT_OK) {
            ImportAttachmentAsyncTask.onActivityResult(requestCode, resultCode, intent, ContactEditActivity.this, contactContainer.getGlobalId(), ContactEditActivity.this);
        } else if (requestCode == TagActivity.TAG_ACTIVITY) {
            if (resultCode == RESULT_OK) {
                // Deletions and renames made on the tag screen are applied to selectedTags by id;
                // walking backwards keeps the remaining indexes valid while removing.
                for (Tag deletedTag : TagActivity.sDeletedTagList) {
                    for (int i = selectedTags.size() - 1; i >= 0; i--) {
                        if (deletedTag.getId().equals(selectedTags.get(i).getId())) {
                            selectedTags.remove(i);
                        }
                    }
                }
                for (Tag renamedTag : TagActivity.sRenamedTagList) {
                    for (int i = selectedTags.size() - 1; i >= 0; i--) {
                        if (renamedTag.getId().equals(selectedTags.get(i).getId())) {
                            selectedTags.get(i).setValue(renamedTag.getValue());
                        }
                    }
                }
            }
            // The tag text is rebuilt and contactChanged set even when the tag screen returned
            // without RESULT_OK.
            contactChanged = true;
            if (selectedTags.size() > 0) {
                Editable editable = tagsEdit.getEditableText();
                editable.clear();
                int startIndex = 0;
                CharSequence tag;
                for (int i = 0; i < selectedTags.size(); i++) {
                    tag = selectedTags.get(i).getValue();
                    editable.append(tag).append(" ");
                    TagTextWatcher.setTagSpan(this, editable, startIndex, startIndex + tag.length(), tagSpanPaddingPx, tagSpanHeightPx);
                    startIndex = startIndex + tag.length() + 1;
                }
            } else {
                tagsEdit.setText("");
            }
        } else {
            if (!pictureFileManager.handleActivityResult(requestCode, resultCode, intent)) {
                super.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    /**
     * Detaches from the import task while paused; onResume attaches again.
     */
    @Override
    protected void onPause() {
        ImportAttachmentAsyncTask.getInstance(ContactEditActivity.this).onDetach();
        super.onPause();
    }

    /**
     * Only the first grant result is checked, that of the first permission in each request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PICTURE_PERMISSIONS) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pictureFileManager.performSelectPicture();
            } else {
                showPictureDeniedSnackbar();
            }
        } else if (requestCode == PERMISSIONS_REQUEST_READ_WRITE_CONTACTS) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveContact();
            } else {
                showContactsPermissionDenied();
            }
        } else if (requestCode == PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ImportAttachmentAsyncTask.startFileChooserActivity(ContactEditActivity.this);
            } else {
                showPermissionDeniedSnackbar();
            }
        }
    }

    /**
     * Long snackbar whose action opens the app's system settings page, where the permissions can
     * be granted.
     */
    void showPictureDeniedSnackbar() {
        final View coordinatorView = findViewById(R.id.activity_root);
        Snackbar.make(coordinatorView, getApplication().getString(R.string.picture_denied), Snackbar.LENGTH_LONG)
                .setAction(R.string.snackbar_action_settings, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Build intent that displays the App settings screen.
                        Intent intent = new Intent();
                        intent.setAction(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package",
                                getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                })
                .show();
    }

    /**
     * Shown until dismissed after the contacts request was refused; its action opens the app's
     * settings page like the picture snackbar.
     */
    private void showContactsPermissionDenied() {
        final View coordinatorView = findViewById(R.id.activity_root);
        Snackbar.make(coordinatorView, R.string.contacts_permission_rationale, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.snackbar_action_settings, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Build intent that displays the App settings screen.
                        Intent intent = new Intent();
                        intent.setAction(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package",
                                getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                })
                .show();
    }

    /**
     * Shown when storage access for attachments is refused; its action opens the app's settings
     * page.
     */
    private void showPermissionDeniedSnackbar() {
        View root = getWindow().getDecorView().getRootView();
        Snackbar.make(root, R.string.picture_permissions_rationale, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.snackbar_action_settings, view -> openAppSettings(view)).show();
    }

    @Override
    public void onStartImportAttachment() {
    }

    /**
     * The import error's message is shown as a long toast.
     */
    @Override
    public void onErrorImportAttachment(Exception e) {
        Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * Each imported attachment is added to the list and shown as a row; contactChanged is set only
     * when at least one arrived.
     */
    @Override
    public void onStopImportAttachment(ArrayList<Attachment> attachmentsList) {
        for (Attachment attachment : attachmentsList) {
            attachments.add(attachment);
            addAttachmentRow(attachment);
            contactChanged = true;
        }
    }

    /**
     * Replaces the selection in place, so any other holder of the same list sees the change, and
     * redraws the chips the same way populateFields does.
     */
    @Override
    public void onTagSelected(List<Tag> tags) {
        selectedTags.clear();
        selectedTags.addAll(tags);
        contactChanged = true;
        if (selectedTags.size() > 0) {
            Editable editable = tagsEdit.getEditableText();
            editable.clear();
            int startIndex = 0;
            CharSequence tag;
            for (int i = 0; i < selectedTags.size(); i++) {
                tag = selectedTags.get(i).getValue();
                editable.append(tag).append(" ");
                TagTextWatcher.setTagSpan(this, editable, startIndex, startIndex + tag.length(), tagSpanPaddingPx, tagSpanHeightPx);
                startIndex = startIndex + tag.length() + 1;
            }
        } else {
            tagsEdit.setText("");
        }
    }

    /**
     * When finishing, the rich-text manager is told whether the contact changed; otherwise, as for
     * a configuration change, it keeps its media.
     */
    @Override
    protected void onDestroy() {
        if (richTextManager != null && isFinishing()) {
            richTextManager.onDestroy(contactChanged);
        } else if (richTextManager != null) {
            richTextManager.onDestroyKeepMedia();
        }
        super.onDestroy();
    }

    /**
     * Lets RTManager save its state, which the RTManager constructor in onCreate reads back from
     * savedInstanceState.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (richTextManager != null) {
            richTextManager.onSaveInstanceState(outState);
        }
    }

    /**
     * Rationale snackbar whose OK action asks for both storage permissions under the given request
     * code.
     */
    @Override
    public void showExternalStorageExplanation(final int requestCode) {
        View root = getWindow().getDecorView().getRootView();
        Snackbar.make(root, R.string.picture_permissions_rationale, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.alert_button_ok, view -> requestStoragePermissions(requestCode, view)).show();
    }

    private void requestStoragePermissions(final int requestCode, View view) {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }

    private void openAppSettings(View view) {
        // Build intent that displays the App settings screen.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Reads the characters just inserted into notes using the range from onTextChanged. When a
     * change is pending and the insert is a line break, a zero-width space or "- ", the view
     * scrolls down one line height; Enter at offset 10 records start 10 and count 1, so the range
     * 10–11 holds the newline.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(editable);
        CharSequence changedString = spannableStringBuilder.subSequence(changeStart, changeStart + changeCount);
        if (newlinePending) {
            newlinePending = false;
            if (changedString.toString().equals("\n") || changedString.toString().equals("\u200B") || changedString.toString().equals("- ")) {
                ignoreScrollEvents = true;
                scrollView.scrollBy(0, notesEdit.getLineHeight());
                ignoreScrollEvents = false;
            }
        }
    }

    /**
     * Any notes edit arms keyboardScrollPending, so the next downward scroll while notes has focus
     * is extended in onScrollChanged.
     */
    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        keyboardScrollPending = true;
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        changeStart = start;
        changeCount = count;
        newlinePending = true;
    }

    /**
     * Consumes the Done action in notes, so the editor's default Done handling does not run.
     */
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        return actionId == EditorInfo.IME_ACTION_DONE;
    }

    /**
     * Back in notes moves focus to the tag action container and consumes the key, so it does not
     * leave the screen while notes has focus.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            View nextFocus = findViewById(R.id.tags_action_container);
            nextFocus.requestFocus();
            return true;
        }
        return false;
    }

    /**
     * Every exit reports RESULT_OK to the caller when contactChanged is true and RESULT_CANCELED
     * otherwise.
     */
    @Override
    public void finish() {
        setResult((contactChanged ? RESULT_OK : RESULT_CANCELED));
        super.finish();
    }

    /**
     * Cursor adapter for tag autocomplete: rows come from tagRepository.findTag in
     * runQueryOnBackgroundThread, and each row's "value" column is both shown and inserted on
     * selection.
     */
    private class TagSearchAdapter2 extends CursorAdapter {

        public TagSearchAdapter2(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            String tagName = cursor.getString(cursor.getColumnIndex("value"));
            ((TextView) view.findViewById(android.R.id.text1)).setText(tagName);
        }

        @Override
        public CharSequence convertToString(Cursor cursor) {
            return cursor.getString(cursor.getColumnIndex("value"));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(R.layout.tag_selection_item, viewGroup, false);
        }

        /**
         * A null constraint returns a null cursor, which leaves no suggestions.
         */
        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            Cursor cursor = null;
            if (constraint != null) {
                String filter = constraint.toString();
                cursor = tagRepository.findTag(filter);
            }
            return cursor;
        }
    }

    /**
     * Date picker dialog for one date-typed additional field, told the row index through its
     * arguments. It reads the row's Calendar from the activity's date text, lets the user drop the
     * year through a checkbox, and writes the result back as both tag and display text.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        protected static final String POSITION = "position";
        protected static final String ENABLE_CHECK_YEAR = "enable_check_year";
        private int position;
        private boolean enableCheckYear = false;
        private boolean useYear = true;
        private Calendar selectedDate = new GregorianCalendar();

        /**
         * Title text: month name and day, with the weekday in front and the year after when the
         * year is used; DAY_OF_WEEK runs from 1 to 7, hence the − 1.
         */
        private String formatDate(Calendar cal) {
            String formattedDate = ((ContactEditActivity) getActivity()).getMonths()[cal.get(Calendar.MONTH)] + " " + cal.get(Calendar.DAY_OF_MONTH);
            if (useYear) {
                formattedDate = ((ContactEditActivity) getActivity()).getDaysOfWeek()[cal.get(Calendar.DAY_OF_WEEK) - 1] + ", " + formattedDate + ", " + cal.get(Calendar.YEAR);
            }
            return formattedDate;
        }

        private DatePickerDialog.OnDateSetListener getDateSetListener() {
            return hasDateListener() ? null : this;
        }

        private boolean hasDateListener() {
            return true;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        /**
         * A stored Calendar with year 1 means a yearless date, so the year is switched off; with
         * no stored date the picker starts from today with the year on.
         */
        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // position must still name the same row as when the picker was opened.
            selectedDate = (Calendar) ((ContactEditActivity) getActivity()).getAdditionalTextArray().get(position).getTag();
            if (selectedDate == null) {
                selectedDate = new GregorianCalendar();
            } else {
                useYear = selectedDate.get(Calendar.YEAR) != 1;
            }

            LayoutInflater layoutInflater = getActivity().getLayoutInflater();
            View view = layoutInflater.inflate(R.layout.date_picker_layout, null);
            final CheckBox checkBox = view.findViewById(R.id.year_check);
            checkBox.setVisibility(enableCheckYear ? View.VISIBLE : View.GONE);
            final DatePicker picker = view.findViewById(R.id.date_picker);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(formatDate(selectedDate))
                    .setView(view)
                    .setPositiveButton(getActivity().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // commit a year typed into the picker before reading its value
                            int yearPickerId = Resources.getSystem().getIdentifier("year", "id", "android");
                            int yearChildId = Resources.getSystem().getIdentifier("numberpicker_input", "id", "android");
                            View v = picker.findViewById(yearPickerId).findViewById(yearChildId);
                            v.getOnFocusChangeListener().onFocusChange(v, false);

                            onDateSet(picker, picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
                        }
                    })
                    .setNegativeButton(getActivity().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // User cancelled the dialog
                        }
                    });

            final Dialog dialog = builder.create();

            // A yearless date shows the current year in the picker; each change updates
            // selectedDate and the title.
            picker.init(useYear ? selectedDate.get(Calendar.YEAR) : Calendar.getInstance().get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    selectedDate.set(Calendar.YEAR, year);
                    selectedDate.set(Calendar.MONTH, monthOfYear);
                    selectedDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    dialog.setTitle(formatDate(selectedDate));
                }
            });

            // Turning the year on for a yearless date sets it to the current year; the framework's
            // year view inside the picker is hidden or shown when its id resolves.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    useYear = isChecked;
                    if (useYear && selectedDate.get(Calendar.YEAR) == 1) {
                        selectedDate.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
                    }

                    int dalId = Resources.getSystem().getIdentifier("year", "id", "android");
                    if (dalId != 0) {
                        View yearView = picker.findViewById(dalId);
                        if (yearView != null) {
                            yearView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                        }
                    }
                    dialog.setTitle(formatDate(selectedDate));
                }
            });
            // Sets the checkbox to the year state; the listener above runs only when this actually
            // changes the value.
            checkBox.setChecked(useYear);
            return dialog;
        }

        /**
         * Writes a new Calendar to the row's date text. For a yearless date year 0 is set, which a
         * lenient GregorianCalendar reads as year 1 before the common era, so get(YEAR) returns 1
         * and readFieldsIntoContact stores --MM-dd. The text is dateDisplayFormat with a year, or
         * day number and month name without.
         */
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            Calendar selectedDate = new GregorianCalendar();
            if (useYear) {
                selectedDate.set(Calendar.YEAR, year);
            } else {
                selectedDate.set(Calendar.YEAR, 0);
            }
            selectedDate.set(Calendar.MONTH, month);
            selectedDate.set(Calendar.DAY_OF_MONTH, day);

            ((ContactEditActivity) getActivity()).getAdditionalTextArray().get(position).setTag(selectedDate);
            if (useYear) {
                ((ContactEditActivity) getActivity()).getAdditionalTextArray().get(position).setText(dateDisplayFormat.format(selectedDate.getTime()));
            } else {
                ((ContactEditActivity) getActivity()).getAdditionalTextArray().get(position).setText(selectedDate.get(Calendar.DAY_OF_MONTH) + " " + ((ContactEditActivity) getActivity()).getMonths()[selectedDate.get(Calendar.MONTH)]);
            }
        }

        /**
         * Reads the row index and checkbox flag as soon as arguments are set; a bundle without
         * them gives 0 and false.
         */
        @Override
        public void setArguments(Bundle bundle) {
            super.setArguments(bundle);
            position = bundle.getInt(POSITION);
            enableCheckYear = bundle.getBoolean(ENABLE_CHECK_YEAR);
        }
    }

    /**
     * Accessors for DatePickerFragment, which reaches this activity through getActivity().
     */
    public ArrayList<TextView> getAdditionalTextArray() {
        return mAdditionalTextArray;
    }

    public String[] getDaysOfWeek() {
        return daysOfWeek;
    }

    public String[] getMonths() {
        return months;
    }

}
