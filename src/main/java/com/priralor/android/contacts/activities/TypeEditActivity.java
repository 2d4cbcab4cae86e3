/*
 * Edits the name of one contact field type, and for address types also a list of child additional
 * types that can be added, renamed or removed. onCreate gets the repositories from the database
 * helper. It then takes the type and its lists from retained state after a configuration change,
 * or loads them by the class name and id in the intent, and builds one row per additional type.
 * Four view lists (layouts, edits, labels, remove buttons) stay index-aligned with additionalTypes
 * and with the container's children, so every add or remove must touch all of them at the same
 * position. saveTypeNames copies the edited text into the models before state is retained and
 * before save writes anything.
 */
package com.priralor.android.contacts.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.priralor.android.contacts.database.DBContactsHelper;
import com.priralor.android.contacts.database.repository.FieldTypeRepository;
import com.priralor.android.contacts.models.types.AdditionalType;
import com.priralor.android.contacts.models.types.AddressType;
import com.priralor.android.contacts.models.types.InternetType;
import com.priralor.android.contacts.models.types.PhoneType;
import com.priralor.android.contacts.models.types.Type;
import com.priralor.android.contacts.specifications.AdditionalTypeByParentId;
import com.priralor.android.essentialpim.activities.EpimActivity;
import com.priralor.android.essentialpim.managers.LanguageManager;
import com.priralor.android.essentialpim.managers.ThemeManager;
import com.priralor.android.essentialpim.R;

import java.util.ArrayList;
import java.util.List;

public class TypeEditActivity extends EpimActivity {
    public static final String TYPE_ID = "type_id";
    public static final String TYPE_CLASS = "type_class";

    /**
     * Label views of the additional rows, kept at the same indices as additionalTypes.
     */
    public ArrayList<TextView> mAdditionalTextArray;

    private FieldTypeRepository<AdditionalType> additionalTypeRepository;
    private FieldTypeRepository<AddressType> addressTypeRepository;
    private FieldTypeRepository<InternetType> internetTypeRepository;
    private FieldTypeRepository<PhoneType> phoneTypeRepository;

    private Type type;
    private EditText nameEdit;
    private Button addButton;
    private LinearLayout additionalContainer;
    private List<AdditionalType> additionalTypes;
    /**
     * Types removed from the screen; save deletes them from the database only if they were stored
     * before.
     */
    private List<AdditionalType> removedAdditionalTypes;

    private ArrayList<EditText> additionalEdits;
    private ArrayList<LinearLayout> additionalLayouts;
    private ArrayList<ImageButton> removeButtons;

    /**
     * Finds the row by the clicked button's index in removeButtons and drops that index from the
     * model list, the container and every view list, so all stay aligned. The container must hold
     * only these rows, in the same order.
     */
    private final View.OnClickListener removeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = removeButtons.indexOf(v);

            removedAdditionalTypes.add(additionalTypes.get(position));
            additionalTypes.remove(position);

            additionalContainer.removeViewAt(position);
            additionalLayouts.remove(position);
            additionalEdits.remove(position);
            mAdditionalTextArray.remove(position);
            removeButtons.remove(position);
        }
    };

    /**
     * Inflates one row, hides its clear, icon and type widgets, and appends its views to each
     * parallel list. position must equal the number of rows before the call, because the new
     * button is read back at that index; e.g. with 2 rows the new one is at 2.
     */
    private void addAdditionalField(int position) {
        LinearLayout linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.additional_field_edit_layout, null);
        additionalLayouts.add(linearLayout);

        linearLayout.findViewById(R.id.clear_field_button).setVisibility(View.GONE);

        linearLayout.findViewById(R.id.icon).setVisibility(View.GONE);

        linearLayout.findViewById(R.id.type).setVisibility(View.GONE);

        additionalEdits.add((EditText) linearLayout.findViewById(R.id.value));
        mAdditionalTextArray.add((TextView) linearLayout.findViewById(R.id.label));

        removeButtons.add(((ImageButton) linearLayout.findViewById(R.id.remove_button)));
        removeButtons.get(position).setOnClickListener(removeClickListener);

        additionalContainer.addView(linearLayout);
    }

    /**
     * Writes trimmed text into the models by index. For non-address types additionalTypes is
     * empty, so only the main name is set.
     */
    private void saveTypeNames() {
        type.setTypeName(nameEdit.getText().toString().trim());

        for (int i = 0; i < additionalTypes.size(); i++) {
            additionalTypes.get(i).setTypeName(additionalEdits.get(i).getText().toString().trim());
        }
    }

    /**
     * Loads the child types whose parent is the given type.
     */
    private List<AdditionalType> loadAdditionalTypes(Type type) {
        return additionalTypeRepository.get(new AdditionalTypeByParentId(type.getId()));
    }

    /**
     * Chooses the repository by comparing the class's simple name; a name matching none of the
     * four returns null.
     */
    private Type loadType(String typeClass, Long id) {
        Type result = null;

        if (typeClass.equals(PhoneType.class.getSimpleName())) {
            result = phoneTypeRepository.get(id);
        } else if (typeClass.equals(InternetType.class.getSimpleName())) {
            result = internetTypeRepository.get(id);
        } else if (typeClass.equals(AddressType.class.getSimpleName())) {
            result = addressTypeRepository.get(id);
        } else if (typeClass.equals(AdditionalType.class.getSimpleName())) {
            result = additionalTypeRepository.get(id);
        }
        return result;
    }

    private void initViews() {
        nameEdit = findViewById(R.id.edit_label);
        additionalContainer = findViewById(R.id.additional_fields_container);

        // Lists are sized for the rows loaded so far; the add button can grow them later.
        int additionalCount = additionalTypes.size();
        additionalLayouts = new ArrayList<>(additionalCount);
        additionalEdits = new ArrayList<>(additionalCount);
        mAdditionalTextArray = new ArrayList<>(additionalCount);
        removeButtons = new ArrayList<>(additionalCount);

        addButton = findViewById(R.id.add_more);

        //additional types can be added only for Address
        if (type instanceof AddressType) {
            for (int i = 0; i < additionalCount; i++) {
                addAdditionalField(i);
            }

            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The new row's index is the old size; e.g. with 3 rows it is 3. The model
                    // passes this type's id, the same key loadAdditionalTypes queries by.
                    final int added_index = additionalTypes.size();
                    AdditionalType additionalType =
                            new AdditionalType(null, null, "", AdditionalType.TEXT_CONTENT, type.getId(), AdditionalType.SECTION_ADDRESS);
                    additionalTypes.add(additionalType);
                    addAdditionalField(added_index);
                    // Moves focus to the new row's edit field.
                    additionalEdits.get(added_index).requestFocus();
                }
            });
        } else {
            // Non-address types have no child rows, so the add button and divider are hidden.
            addButton.setVisibility(View.GONE);
            findViewById(R.id.main_layout_divider).setVisibility(View.GONE);
        }
    }

    /**
     * Returns false and shows a toast when the trimmed name is empty, so the save menu item keeps
     * the screen open. Otherwise it copies the edits into the models, updates the type through its
     * own repository and reports RESULT_OK.
     */
    private boolean save() {
        // This checks the trimmed text, which is what gets stored.
        if (!TextUtils.isEmpty(nameEdit.getText().toString().trim())) {
            saveTypeNames();

            if (type instanceof PhoneType) {
                phoneTypeRepository.update((PhoneType) type);
            } else if (type instanceof InternetType) {
                internetTypeRepository.update((InternetType) type);
            } else if (type instanceof AddressType) {
                addressTypeRepository.update((AddressType) type);
                DBContactsHelper dbHelper = DBContactsHelper.getInstance(this);
                for (AdditionalType additionalType : removedAdditionalTypes) {
                    // A row added and removed before saving has no id and was never stored, so
                    // nothing is deleted for it.
                    if (additionalType.getId() != null) {
                        additionalTypeRepository
                                .delete(additionalType,
                                        dbHelper.getAdditionalFieldRepository(),
                                        dbHelper.getContactRepository(),
                                        null);
                    }
                }
                for (AdditionalType additionalType : additionalTypes) {
                    // Rows left empty are not written, so a new empty row is dropped and an
                    // existing one cleared to empty keeps its stored name.
                    if (!TextUtils.isEmpty(additionalType.getTypeName())) {
                        additionalTypeRepository.put(additionalType);
                    }
                }
            } else if (type instanceof AdditionalType) {
                additionalTypeRepository.update((AdditionalType) type);
            }
            setResult(RESULT_OK);
            return true;
        } else {
            Toast.makeText(this, R.string.error_empty_type, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Fills the edit fields from the model names, in the same order as the rows.
     */
    private void restoreFieldValues() {
        nameEdit.setText(type.getTypeName());

        if (type instanceof AddressType) {
            for (int i = 0, size = additionalTypes.size(); i < size; i++) {
                additionalEdits.get(i).setText(additionalTypes.get(i).getTypeName());
            }
        }
    }

    /////////////// Overridden Activity Methods ///////////////

    @Override
    protected void onCreate(Bundle savedState) {
        // Language and theme are applied before super.onCreate and setContentView, so the inflated
        // views use them.
        LanguageManager.updateLanguage(this.getApplicationContext(), null);
        setTheme(ThemeManager.getThemeRes());
        super.onCreate(savedState);

        setContentView(R.layout.add_custom_type_layout);

        final ActionBar actions = getSupportActionBar();
        actions.setDisplayHomeAsUpEnabled(true);

        DBContactsHelper dbHelper = DBContactsHelper.getInstance(this);
        additionalTypeRepository = dbHelper.getAdditionalTypeRepository();
        addressTypeRepository = dbHelper.getAddressTypeRepository();
        internetTypeRepository = dbHelper.getInternetTypeRepository();
        phoneTypeRepository = dbHelper.getPhoneTypeRepository();

        // Retained state keeps unsaved edits and pending removals across a configuration change
        // without reloading from the database.
        RetainedState rs = (RetainedState) getLastCustomNonConfigurationInstance();
        if (rs != null) {
            type = rs.type;
            additionalTypes = rs.additionalTypes;
            removedAdditionalTypes = rs.removedAdditionalTypes;
        } else {
            // A missing id extra reads as 0.
            type = loadType(getIntent().getStringExtra(TYPE_CLASS), getIntent().getLongExtra(TYPE_ID, 0));
            additionalTypes = type instanceof AddressType ? loadAdditionalTypes(type) : new ArrayList<AdditionalType>();
            removedAdditionalTypes = new ArrayList<>();
        }

        setTitle(type.getTypeName());

        initViews();

        // On recreation with a saved bundle, onRestoreInstanceState fills the fields instead,
        // after the framework has restored the views.
        if (savedState == null) {
            restoreFieldValues();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.item_view_v2, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up navigation leaves like Back, without saving.
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.menu_save) {
            // The screen closes only when the save succeeds.
            if (save()) {
                finish();
            }
            return true;
        } else if (item.getItemId() == R.id.menu_cancel) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        // Runs after the framework restores view state, so model names replace whatever was put
        // back into the edits.
        restoreFieldValues();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Captures the current text into the models before the views are destroyed, so the
        // retained objects carry unsaved edits.
        saveTypeNames();
        return new RetainedState(type, additionalTypes, removedAdditionalTypes);
    }


    /////////////// Inner Class RetainedState ///////////////

    private class RetainedState {
        /**
         * Holds the same model objects and lists, not copies, and hands them to the next instance.
         */
        public Type type;
        public List<AdditionalType> additionalTypes;
        public List<AdditionalType> removedAdditionalTypes;

        public RetainedState(Type type, List<AdditionalType> additionalTypes, List<AdditionalType> removedAdditionalTypes) {
            this.type = type;
            this.additionalTypes = additionalTypes;
            this.removedAdditionalTypes = removedAdditionalTypes;
        }
    }
}
