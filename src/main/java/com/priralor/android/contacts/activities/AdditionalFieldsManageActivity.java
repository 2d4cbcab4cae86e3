package com.priralor.android.contacts.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.priralor.android.contacts.adapters.AdditionalFieldListAdapter;
import com.priralor.android.contacts.database.DBContactsHelper;
import com.priralor.android.contacts.database.repository.FieldTypeRepository;
import com.priralor.android.contacts.models.types.AdditionalType;
import com.priralor.android.contacts.models.types.AddressType;
import com.priralor.android.contacts.models.types.InternetType;
import com.priralor.android.contacts.models.types.PhoneType;
import com.priralor.android.contacts.models.types.Type;
import com.priralor.android.epim_lib.dialogs.RenameDialog;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.activities.EpimActivity;
import com.priralor.android.essentialpim.managers.ThemeManager;
import com.priralor.android.passwords.database.DBPassHelper;
import com.priralor.android.passwords.models.AdditionalFieldType;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists field types for editing. "module_param" 0 shows the contact types (phone, internet,
 * address, additional; "category_param" 0 to 3 limits it to one kind) and opens TypeEditActivity
 * for a type; 2 shows the password field types, renamed in place. A long click deletes a type the
 * user added, together with the fields that use it. RESULT_OK means that types changed.
 */
public class AdditionalFieldsManageActivity extends EpimActivity {
    public static final String MODULE_PARAM = "module_param";
    public static final String CATEGORY_PARAM = "category_param";
    public static final int MODULE_CONTACTS = 0;
    public static final int MODULE_PASSWORDS = 2;
    private static final int REQUEST_TYPE_EDIT = 1;

    private int module;
    private int category;
    private AdditionalFieldListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(ThemeManager.getNoActionBarThemeRes());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_fragment_host);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.cn_title_field_types);

        module = getIntent().getIntExtra(MODULE_PARAM, MODULE_CONTACTS);
        category = getIntent().getIntExtra(CATEGORY_PARAM, -1);

        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new AdditionalFieldListAdapter();
        adapter.setOnItemClickListener(view -> editType((Type) view.getTag()));
        adapter.setOnItemLongClickListener(view -> {
            confirmDelete((Type) view.getTag());
            return true;
        });
        list.setAdapter(adapter);
        ((FrameLayout) findViewById(R.id.contacts_fragment_container)).addView(list,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        loadTypes();
    }

    private void loadTypes() {
        List<List<? extends Type>> sections = new ArrayList<>();
        List<Integer> headers = new ArrayList<>();
        if (module == MODULE_PASSWORDS) {
            sections.add(DBPassHelper.getInstance(this).getAdditionalTypeRepository().get(false));
        } else {
            DBContactsHelper helper = DBContactsHelper.getInstance(this);
            List<List<? extends Type>> all = new ArrayList<>();
            all.add(helper.getPhoneTypeRepository().get(false));
            all.add(helper.getInternetTypeRepository().get(false));
            all.add(helper.getAddressTypeRepository().get(false));
            all.add(helper.getAdditionalTypeRepository().get(false));
            int[] titles = {R.string.cn_field_types_phone, R.string.cn_field_types_internet,
                    R.string.cn_field_types_address, R.string.cn_field_types_additional};
            if (category >= 0 && category < all.size()) {
                sections.add(all.get(category));
            } else {
                for (int i = 0; i < all.size(); i++) {
                    sections.add(all.get(i));
                    headers.add(titles[i]);
                }
            }
        }
        adapter.setData(sections, headers);
    }

    private void editType(final Type type) {
        if (type == null) {
            return;
        }
        if (type instanceof AdditionalFieldType) {
            RenameDialog dialog = new RenameDialog(this, (renameDialog, text) -> {
                String name = text.trim();
                if (TextUtils.isEmpty(name)) {
                    Toast.makeText(this, R.string.error_empty_type, Toast.LENGTH_SHORT).show();
                    return;
                }
                type.setTypeName(name);
                DBPassHelper.getInstance(this).getAdditionalTypeRepository().update((AdditionalFieldType) type);
                renameDialog.dismiss();
                changed();
            });
            dialog.setTitle(R.string.edit);
            dialog.setText(type.getTypeName());
            dialog.show();
        } else {
            Intent intent = new Intent(this, TypeEditActivity.class);
            intent.putExtra(TypeEditActivity.TYPE_CLASS, type.getClass().getSimpleName());
            intent.putExtra(TypeEditActivity.TYPE_ID, type.getId());
            startActivityForResult(intent, REQUEST_TYPE_EDIT);
        }
    }

    /**
     * Only types past the built-in ones (standard and hidden) can be deleted.
     */
    private void confirmDelete(final Type type) {
        if (type == null || type.getId() <= type.getCountStandardType() + type.getCountHiddenTypes()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(type.getTypeName())
                .setPositiveButton(R.string.cn_menu_delete, (dialog, which) -> {
                    deleteType(type);
                    changed();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @SuppressWarnings("unchecked")
    private void deleteType(Type type) {
        if (type instanceof AdditionalFieldType) {
            DBPassHelper passHelper = DBPassHelper.getInstance(this);
            passHelper.getAdditionalTypeRepository().delete((AdditionalFieldType) type,
                    passHelper.getAdditionalFieldRepository(), passHelper.getPasswordRepository(), null);
            return;
        }
        DBContactsHelper helper = DBContactsHelper.getInstance(this);
        if (type instanceof PhoneType) {
            helper.getPhoneTypeRepository().delete((PhoneType) type, helper.getContactRootRepository().getPhoneNumberRepository(), helper.getContactRepository(), null);
        } else if (type instanceof InternetType) {
            helper.getInternetTypeRepository().delete((InternetType) type, helper.getContactRootRepository().getInternetFieldsRepository(), helper.getContactRepository(), null);
        } else if (type instanceof AddressType) {
            // An address type's own additional types go with it.
            helper.getAddressTypeRepository().delete((AddressType) type, helper.getAddressRepository(), helper.getContactRepository(),
                    helper.getAdditionalTypeRepository());
        } else if (type instanceof AdditionalType) {
            FieldTypeRepository<AdditionalType> repository = helper.getAdditionalTypeRepository();
            repository.delete((AdditionalType) type, helper.getAdditionalFieldRepository(), helper.getContactRepository(), repository);
        }
    }

    private void changed() {
        setResult(RESULT_OK);
        loadTypes();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_TYPE_EDIT && resultCode == RESULT_OK) {
            changed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
