/*
 * Drives the contacts screens through Robolectric as a user would, and checks the results with SQL
 * on the contacts database, in the started intents and in PhoneContactsProvider. setUp must run
 * first: it clears the provider's static lists, registers the provider under the contacts
 * authority and makes AsyncTasks run inline, so loaders finish before a test reads the screen.
 * Most contacts are made with createContact, which fills and saves the editor and returns the new
 * row's id. contactsController opens the list through the home screen button, and contactList lays
 * the list out so its rows can be clicked. Actions are followed by idling the main looper, and
 * delayed work is waited out with looper time.
 */
package com.priralor.android.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.ContactsContract;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.priralor.android.contacts.activities.AdditionalFieldsManageActivity;
import com.priralor.android.contacts.activities.ContactEditActivity;
import com.priralor.android.contacts.activities.ContactPreviewActivity;
import com.priralor.android.contacts.activities.ContactsMainActivity;
import com.priralor.android.contacts.activities.ContactsPreferenceActivity;
import com.priralor.android.contacts.activities.GroupPreviewActivity;
import com.priralor.android.contacts.database.DBContactsHelper;
import com.priralor.android.contacts.models.types.PhoneType;
import com.priralor.android.essentialpim.AppSingletons;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.activities.EpimMainActivity;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.notes.NotesJobsTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The contacts jobs the way a user goes: contacts are made in the editor, then listed, previewed,
 * selected, grouped, typed and mirrored, and each test checks what the job leaves in contacts_db,
 * in the started intents or in the phone's contacts provider.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {
    private Application app;

    /**
     * The phone's contacts provider: keeps what the app writes so a test can read it back.
     */
    public static class PhoneContactsProvider extends android.content.ContentProvider {
        /**
         * Static, so every provider instance and the tests share one list of inserted raw
         * contacts; it outlives a test, which is why setUp clears it.
         */
        static final java.util.List<android.content.ContentValues> rawContacts = new java.util.ArrayList<>();
        /**
         * Rows inserted under a /data path, kept the same way as the raw contacts.
         */
        static final java.util.List<android.content.ContentValues> data = new java.util.ArrayList<>();
        /**
         * Ids handed out by insert count up from 1 for each provider instance, one per insert
         * whatever the path.
         */
        private long nextId = 1;

        @Override public boolean onCreate() { return true; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            // Each insert is stored as a copy, so later changes the caller makes to its
            // ContentValues don't alter what a test reads back; a path that matches neither prefix
            // is only given an id.
            if (uri.getPath().startsWith("/raw_contacts")) rawContacts.add(new android.content.ContentValues(values));
            if (uri.getPath().startsWith("/data")) data.add(new android.content.ContentValues(values));
            // The returned uri is the request uri with the next id appended, e.g. the first insert
            // into a raw_contacts uri gets that uri with /1 added.
            return android.content.ContentUris.withAppendedId(uri, nextId++);
        }
        @Override public Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            // Queries always find nothing: an empty cursor with the requested columns, or with no
            // columns when the projection is null.
            return new android.database.MatrixCursor(projection == null ? new String[0] : projection);
        }
        /**
         * Deletes and updates change nothing and report zero rows.
         */
        @Override public int delete(android.net.Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
        @Override public String getType(android.net.Uri uri) { return null; }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppSingletons.forget();
        // The lists are static and survive from one test to the next, so they are emptied before
        // each test.
        PhoneContactsProvider.rawContacts.clear();
        PhoneContactsProvider.data.clear();
        // Registering under ContactsContract.AUTHORITY sends the app's calls to the phone's
        // contacts provider to PhoneContactsProvider.
        Robolectric.setupContentProvider(PhoneContactsProvider.class, ContactsContract.AUTHORITY);
        // The list, group and export loaders are AsyncTasks; they run in line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    // ---- helpers ----

    private ContactEditActivity openEditor(int operation, long contactId) {
        // Operation 0 is what createContact passes for a new contact, and 1 is what the edit tests
        // pass with an existing id; the group id is always 0 here.
        Intent intent = new Intent(app, ContactEditActivity.class);
        intent.putExtra(ContactEditActivity.OPERATION, operation);
        intent.putExtra(ContactEditActivity.CONTACT_ID, contactId);
        intent.putExtra(ContactEditActivity.GROUP_ID, 0L);
        // setup() takes the editor through create, start and resume, so its fields exist when this
        // returns.
        return Robolectric.buildActivity(ContactEditActivity.class, intent).setup().get();
    }

    /**
     * Sets the text of the EditText with that id directly, with no key events.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Adds a contact through the editor, with a phone number when one is given. */
    private long createContact(String first, String last, String company, String phone) {
        // A new contact: operation 0 with no contact id.
        ContactEditActivity editor = openEditor(0, 0);
        type(editor, R.id.first_name_field, first);
        type(editor, R.id.last_name_field, last);
        type(editor, R.id.company_name_field, company);
        if (phone != null) {
            ViewGroup phones = editor.findViewById(R.id.phone_container);
            // The editor may start with no phone row; the add button creates one, so getChildAt(0)
            // has a number field to fill.
            if (phones.getChildCount() == 0) {
                editor.findViewById(R.id.add_phone_button).performClick();
            }
            ((EditText) phones.getChildAt(0).findViewById(R.id.phone_number_edit)).setText(phone);
        }
        // Done saves the contact; the editor must then finish with RESULT_OK, or the helper fails
        // the test.
        shadowOf(editor).clickMenuItem(R.id.done);
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The id is looked up by first and last name, so names should differ among undeleted
        // contacts; -1 means no such contact was saved.
        return contactId(first, last);
    }

    private long contactId(String first, String last) {
        // Only undeleted rows count, and with several matches the first row the query returns is
        // taken.
        try (Cursor c = db("SELECT _id FROM Contact WHERE first_name=? AND last_name=? AND deleted=0", first, last)) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    /**
     * The caller owns the cursor and must close it, as contactId does with try-with-resources.
     */
    private Cursor db(String sql, String... args) {
        return DBContactsHelper.getInstance(app).getReadableDatabase().rawQuery(sql, args);
    }

    private long count(String sql, String... args) {
        // longForQuery reads the first column of the first row, so sql can select any single
        // number, not only a COUNT.
        return DatabaseUtils.longForQuery(DBContactsHelper.getInstance(app).getReadableDatabase(), sql, args);
    }

    /** The home screen's contacts button, as the user presses it. */
    private ContactsMainActivity openContacts() {
        return contactsController().get();
    }

    private org.robolectric.android.controller.ActivityController<ContactsMainActivity> contactsController() {
        // The contacts screen is reached through the home screen's button; the started intent must
        // target ContactsMainActivity and is then used to build it.
        EpimMainActivity home = Robolectric.buildActivity(EpimMainActivity.class).setup().get();
        home.findViewById(R.id.button_contacts).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(ContactsMainActivity.class.getName(), started.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<ContactsMainActivity> controller =
                Robolectric.buildActivity(ContactsMainActivity.class, started).setup();
        // Idling the main looper runs the work the screen posted while starting, such as the list
        // load, before a test reads it.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private static RecyclerView contactList(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.list_view);
        // Robolectric lays out nothing on its own; without this measure and layout the
        // RecyclerView has bound no view holders and findViewHolderForAdapterPosition returns
        // null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private static String rowName(RecyclerView list, int position) {
        // The holder is null for a position outside the laid-out area, and the helper then fails
        // with a NullPointerException.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return ((android.widget.TextView) holder.itemView.findViewById(R.id.row_name_text)).getText().toString();
    }

    /** Clicks an item of the contextual action bar that a long click opened. */
    private static boolean clickActionModeItem(View view, int itemId) {
        // A depth-first walk of the view tree: a bar button whose menu item has the id is clicked
        // and its performClick result returned; a false result lets the search go on with later
        // siblings, and false overall means no such button was clicked.
        if (view instanceof androidx.appcompat.view.menu.ActionMenuItemView
                && ((androidx.appcompat.view.menu.ActionMenuItemView) view).getItemData().getItemId() == itemId) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickActionModeItem(((ViewGroup) view).getChildAt(i), itemId)) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---- one test per job ----

    @Test
    public void mainScreenListsEditorContactsInTwoTabsAndSortsByLastName() {
        createContact("Zoe", "Adams", "Beta", null);
        createContact("Adam", "Young", "Alpha", null);

        ContactsMainActivity main = openContacts();
        // The pager holds two tabs; the group test switches to the second one.
        assertEquals(2, ((androidx.viewpager.widget.ViewPager) main.findViewById(R.id.contacts_pager)).getAdapter().getCount());
        RecyclerView list = contactList(main);
        assertEquals(2, list.getAdapter().getItemCount());
        // Before any sort is chosen, Adam Young is the first of the two rows.
        assertEquals("Adam Young", rowName(list, 0));

        // 123123 is the id of the sort menu item, which opens a list dialog.
        shadowOf(main).clickMenuItem(123123);
        ShadowLooper.idleMainLooper();
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picking item 1 and confirming stores 1 under cn_pref_key_sort_by in contacts_preference.
        shadowOf(sort.getListView()).performItemClick(1);
        sort.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(1, app.getSharedPreferences("contacts_preference", 0).getInt("cn_pref_key_sort_by", 0));
        list = contactList(main);
        // After a new layout, sorting by last name puts Zoe Adams ahead of Adam Young.
        assertTrue(rowName(list, 0).contains("Adams"));
    }

    @Test
    public void editorAddsAContactWithItsPhoneAndEditKeepsTheRowUpToDate() {
        long id = createContact("Ann", "Lee", "Acme", "555-0100");
        // The phone typed in the editor is saved as a PhoneNumber row tied to the contact through
        // id_contact.
        assertEquals(1, count("SELECT COUNT(*) FROM PhoneNumber WHERE id_contact=? AND phone='555-0100'", String.valueOf(id)));

        // Operation 1 with an existing id loads the contact, so the name field shows what was
        // saved.
        ContactEditActivity editor = openEditor(1, id);
        assertEquals("Ann", ((EditText) editor.findViewById(R.id.first_name_field)).getText().toString());
        type(editor, R.id.company_name_field, "Globex");
        shadowOf(editor).clickMenuItem(R.id.done);
        assertEquals(1, count("SELECT COUNT(*) FROM Contact WHERE _id=? AND company='Globex'", String.valueOf(id)));

        editor = openEditor(1, id);
        type(editor, R.id.company_name_field, "Initech");
        // Cancel must finish with RESULT_CANCELED and leave the stored company as Globex, dropping
        // the typed Initech.
        shadowOf(editor).clickMenuItem(R.id.cancel);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertEquals(1, count("SELECT COUNT(*) FROM Contact WHERE _id=? AND company='Globex'", String.valueOf(id)));
    }

    @Test
    public void previewShowsTheContactAndCallsAndMessagesItsNumber() {
        long id = createContact("Bob", "Stone", "", "555-0199");
        ContactsMainActivity main = openContacts();
        RecyclerView list = contactList(main);
        // A tap on a row starts the preview, with the row's contact id under contact_id.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent preview = shadowOf(main).getNextStartedActivity();
        assertEquals(id, preview.getLongExtra("contact_id", -1));

        // CALL_PHONE is granted before the preview is built; with it, a tap on the number starts
        // ACTION_CALL.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        ContactPreviewActivity activity = Robolectric.buildActivity(ContactPreviewActivity.class, preview).setup().get();
        ShadowLooper.idleMainLooper();
        ViewGroup phones = activity.findViewById(R.id.contact_layout_phone);
        View row = phones.getChildAt(0);
        // A tap on the first phone row's detail view is what starts the call.
        row.findViewById(R.id.detail_info_view).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The number is dialled with its separators stripped.
        assertEquals("tel:5550199", call.getDataString());

        // The message button in the same row starts an intent with an sms uri.
        row.findViewById(R.id.iv_contact_send_message).performClick();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertTrue(sms.getDataString().startsWith("sms"));
    }

    @Test
    public void selectedContactsAreDeletedWhenTheUndoBarCloses() {
        createContact("Cid", "One", "", null);
        createContact("Dee", "Two", "", null);
        ContactsMainActivity main = openContacts();
        RecyclerView list = contactList(main);
        // A long click on the first row starts selection mode and its contextual action bar.
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        // While a selection exists a click adds the row to it.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The delete button is looked for in the whole window's views, where the action mode bar
        // is.
        assertTrue(clickActionModeItem(main.getWindow().getDecorView(), R.id.contact_menu_delete));
        ShadowLooper.idleMainLooper();
        // The rows leave the list at once; storage keeps them while the undo bar shows.
        assertEquals(0, contactList(main).getAdapter().getItemCount());
        assertEquals(2, count("SELECT COUNT(*) FROM Contact WHERE deleted=0"));

        // Six seconds of main-looper time pass, enough, as the assert shows, for the undo bar to
        // close and the deletion to reach storage.
        ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(0, count("SELECT COUNT(*) FROM Contact WHERE deleted=0"));
    }

    @Test
    public void groupsTabAddsAGroupAndOpensItsContacts() {
        ContactsMainActivity main = openContacts();
        ((androidx.viewpager.widget.ViewPager) main.findViewById(R.id.contacts_pager)).setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        // On the groups tab the floating button opens the dialog for a new group's name.
        main.findViewById(R.id.contacts_fab).performClick();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.group_name_edit)).setText("Friends");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Group is backquoted because GROUP is an SQL keyword and can't be used as a bare table
        // name.
        assertEquals(1, count("SELECT COUNT(*) FROM `Group` WHERE name='Friends' AND deleted=0"));

        android.widget.ListView tree = main.findViewById(R.id.lvMain);
        // populateItems makes the ListView create its item views, so the click at position 0 lands
        // on the new group.
        shadowOf(tree).populateItems();
        shadowOf(tree).performItemClick(0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(GroupPreviewActivity.class.getName(), open.getComponent().getClassName());
        // The group is opened with its name under group_name, and GroupPreviewActivity shows that
        // name as its title.
        assertEquals("Friends", open.getStringExtra("group_name"));
        GroupPreviewActivity group = Robolectric.buildActivity(GroupPreviewActivity.class, open).setup().get();
        assertEquals("Friends", group.getTitle().toString());
    }

    @Test
    public void fieldTypesScreenDeletesAUserPhoneType() {
        // A user phone type is put straight into storage; the screen must list it and delete it.
        PhoneType custom = new PhoneType(null, null, "Boat");
        DBContactsHelper.getInstance(app).getPhoneTypeRepository().put(custom);
        Intent intent = new Intent(app, AdditionalFieldsManageActivity.class);
        intent.putExtra("module_param", 0);
        intent.putExtra("category_param", 0);
        AdditionalFieldsManageActivity activity = Robolectric.buildActivity(AdditionalFieldsManageActivity.class, intent).setup().get();
        // The type list is the first child the fragment placed in the container.
        RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(R.id.contacts_fragment_container)).getChildAt(0);
        // 4000 pixels tall, so the last row, where the new type is expected, gets a view holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        int last = list.getAdapter().getItemCount() - 1;
        // A long click on the last row asks for confirmation, and the positive button deletes.
        list.findViewHolderForAdapterPosition(last).itemView.performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, count("SELECT COUNT(*) FROM PhoneType WHERE type_name='Boat'"));
        // The screen reports RESULT_OK after the deletion.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void settingsMirrorContactsIntoThePhoneProviderAndTurnItOff() {
        // Mirroring needs contacts and account access, granted before the settings screen is
        // built.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.GET_ACCOUNTS);
        ContactsPreferenceActivity settings = Robolectric.buildActivity(ContactsPreferenceActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentByTag("ContactsPreferenceFragment");
        CheckBoxPreference mirror = fragment.findPreference(settings.getString(R.string.pref_key_sync_contacts));
        // Checking the box turns mirroring on, which must add exactly one account of the app's
        // account type.
        mirror.performClick();
        ShadowLooper.idleMainLooper();
        String type = settings.getString(R.string.account_type);
        assertEquals(1, AccountManager.get(app).getAccountsByType(type).length);

        // A contact saved after that must reach PhoneContactsProvider as a raw contact under the
        // app's account type.
        createContact("Eve", "Mirror", "", "555-0142");
        boolean mirrored = false;
        for (android.content.ContentValues row : PhoneContactsProvider.rawContacts) {
            // |= keeps the flag true once any stored row has the account type.
            mirrored |= type.equals(row.getAsString(ContactsContract.RawContacts.ACCOUNT_TYPE));
        }
        assertTrue(mirrored);
        // The app's row keeps the raw contact id it got back from the provider, so it is above 0.
        assertEquals(1, count("SELECT COUNT(*) FROM Contact WHERE first_name='Eve' AND raw_contact_id > 0"));

        // A second click turns mirroring off, which must remove the account.
        mirror.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, AccountManager.get(app).getAccountsByType(type).length);
    }

    @Test
    public void anAttachmentOpensSavesSharesAndGoesFromThePreview() throws Exception {
        AppSingletons.forget();
        long id = createContact("Fay", "Hill", "", null);
        ContactEditActivity editor = openEditor(1, id);
        // The add button and NotesJobsTest.choosePlan attach a file in the editor before it saves.
        editor.findViewById(R.id.add_attachment_button).performClick();
        NotesJobsTest.choosePlan(editor);
        shadowOf(editor).clickMenuItem(R.id.done);

        ContactsMainActivity main = openContacts();
        contactList(main).findViewHolderForAdapterPosition(0).itemView.performClick();
        ContactPreviewActivity preview = Robolectric.buildActivity(ContactPreviewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        TextView attachments = preview.findViewById(R.id.details_fields_textview);
        ((Spanned) attachments.getText()).getSpans(0, attachments.length(), ClickableSpan.class)[0].onClick(attachments);
        ShadowLooper.idleMainLooper();
        android.app.Dialog sheet = ShadowDialog.getLatestDialog();
        // NotesJobsTest.openShareAndSavePlan checks the sheet's open, share and save buttons with
        // this preview.
        NotesJobsTest.openShareAndSavePlan(preview, sheet.findViewById(R.id.open), sheet.findViewById(R.id.share), sheet.findViewById(R.id.save));

        // deleted from the sheet: the preview shows the contact without it and tells its caller
        sheet.findViewById(R.id.attachment_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, DBEpimHelper.getInstance(app).getAttachmentRepository().get().size());
        // With no attachment left the fields section is hidden, and the preview finishes its
        // result as RESULT_OK.
        assertEquals(View.GONE, preview.findViewById(R.id.contact_layout_fields).getVisibility());
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
    }

    @Test
    public void editorStartedWithoutExtrasAddsANewContact() {
        // No OPERATION, CONTACT_ID or GROUP_ID extras are given; the editor must still add a
        // contact when done is pressed.
        Intent intent = new Intent(app, ContactEditActivity.class);
        ContactEditActivity editor = Robolectric.buildActivity(ContactEditActivity.class, intent).setup().get();
        type(editor, R.id.first_name_field, "Gus");
        type(editor, R.id.last_name_field, "Ray");
        shadowOf(editor).clickMenuItem(R.id.done);
        assertTrue(contactId("Gus", "Ray") > 0);
    }

    @Test
    public void sortDialogStaysUpWhenTheScreenRotates() {
        org.robolectric.android.controller.ActivityController<ContactsMainActivity> controller = contactsController();
        shadowOf(controller.get()).clickMenuItem(123123);
        ShadowLooper.idleMainLooper();

        // recreate() destroys and rebuilds the activity as a rotation would; the latest dialog
        // after it must be showing again.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(sort.isShowing());
        // Confirming the restored dialog must not throw.
        sort.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void purgingMoreThan500ContactsRemovesTheAttachmentRefsOfEveryContact() {
        java.util.List<com.priralor.android.contacts.models.Contact> contacts = new java.util.ArrayList<>();
        java.util.List<com.priralor.android.essentialpim.models.AttachmentRef> refs = new java.util.ArrayList<>();
        // 501 contacts, each with one attachment ref pointing at its global id, so the purge has
        // more than 500 contacts to clear.
        for (int i = 0; i < 501; i++) {
            com.priralor.android.contacts.models.Contact contact = new com.priralor.android.contacts.models.Contact(null, null);
            contacts.add(contact);
            refs.add(new com.priralor.android.essentialpim.models.AttachmentRef(null, 1, 1, contact.getGlobalId()));
        }
        DBContactsHelper.getInstance(app).getContactRepository().put(contacts);
        DBEpimHelper.getInstance(app).getAttachmentRefRepository().put(refs);

        // Only the fifth flag is set; the asserts show it clears every contact and all 501
        // attachment refs.
        com.priralor.android.essentialpim.activities.EpimPreferenceActivity.purgeData(app, false, false, false, true, false, false);
        assertEquals(0, count("SELECT COUNT(*) FROM Contact"));
        assertEquals(0, DBEpimHelper.getInstance(app).getAttachmentRefRepository().get().size());
    }

    @Test
    public void aBackupRestoresAnAdditionalTypeUnderItsPhoneType() throws Exception {
        // The only additional type added here, whose section is SECTION_PHONE.
        DBContactsHelper.getInstance(app).getAdditionalTypeRepository().put(new com.priralor.android.contacts.models.types.AdditionalType(
                null, null, "Ext", 0, 1L, com.priralor.android.contacts.models.types.AdditionalType.SECTION_PHONE));
        java.io.File file = new java.io.File(app.getCacheDir(), "contacts.json");
        com.priralor.android.contacts.backup.ImportExportContacts backup = new com.priralor.android.contacts.backup.ImportExportContacts(app);
        // The backup is written to contacts.json in the cache directory and read back from it;
        // importFromJson must return 0.
        backup.exportToJson(file, null);
        assertEquals(0, backup.importFromJson(file, null, app.getCacheDir(), app.getCacheDir()));
        // count reads the first column, here parent_section, so this checks the restored type's
        // section rather than a number of rows.
        assertEquals(com.priralor.android.contacts.models.types.AdditionalType.SECTION_PHONE,
                count("SELECT parent_section FROM AdditionalType WHERE type_name='Ext'"));
    }

    @Test
    public void smsNumberDialogStaysUpWhenTheScreenRotates() {
        org.robolectric.android.controller.ActivityController<ContactsMainActivity> controller = contactsController();
        // The SMS dialog for one number is shown on the contacts screen directly, not through a
        // menu.
        new com.priralor.android.contacts.dialogs.SendSmsDialogFragment(java.util.Collections.singletonList(
                new com.priralor.android.contacts.models.PhoneNumber(1L, 1L, 1L, "555-0123")), "Bob", new androidx.collection.LongSparseArray<>())
                .show(controller.get().getSupportFragmentManager(), "sms");
        ShadowLooper.idleMainLooper();

        controller.recreate();
        ShadowLooper.idleMainLooper();
        AlertDialog sms = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(sms.isShowing());
        // After the rebuild, picking the only number starts an sms uri with the number as stored,
        // separators kept: sms:555-0123.
        shadowOf(sms.getListView()).performItemClick(0);
        assertEquals("sms:555-0123", shadowOf(app).getNextStartedActivity().getDataString());
    }

    /**
     * Runs with the w600dp screen qualifier.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w600dp")
    public void selectAllPutsContactsBeyondTheLoadedPageIntoTheNewGroup() {
        java.util.List<com.priralor.android.contacts.models.Contact> contacts = new java.util.ArrayList<>();
        // 201 contacts, which by the test's name is more than the list loads at first.
        for (int i = 0; i < 201; i++) {
            contacts.add(new com.priralor.android.contacts.models.Contact(null, null));
        }
        DBContactsHelper.getInstance(app).getContactRepository().put(contacts);
        ContactsMainActivity main = openContacts();
        RecyclerView list = contactList(main);
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        ((com.priralor.android.contacts.adapters.ContactListAdapter2) list.getAdapter()).selectAll();
        assertTrue(clickActionModeItem(main.getWindow().getDecorView(), R.id.contact_menu_group));
        ShadowLooper.idleMainLooper();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Each of the 201 contacts gets a membership row.
        assertEquals(201, count("SELECT COUNT(*) FROM GroupMembership"));
    }

    @Test
    public void selectAllAndDeleteInAGroupLeavesContactsOutsideIt() {
        long member = createContact("Hal", "In", "", null);
        createContact("Ida", "Out", "", null);
        com.priralor.android.contacts.models.Group team = new com.priralor.android.contacts.models.Group(null, null);
        team.setName("Team");
        long groupId = DBContactsHelper.getInstance(app).getGroupRepository().put(team);
        // Only Hal becomes a member of Team; Ida stays outside it.
        DBContactsHelper.getInstance(app).getContactRepository().addMembership(groupId, java.util.Collections.singletonList(member));
        Intent open = new Intent(app, GroupPreviewActivity.class).putExtra("group_id", groupId).putExtra("group_name", "Team");
        GroupPreviewActivity group = Robolectric.buildActivity(GroupPreviewActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView list = contactList(group);
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        ((com.priralor.android.contacts.adapters.ContactListAdapter2) list.getAdapter()).selectAll();
        assertTrue(clickActionModeItem(group.getWindow().getDecorView(), R.id.contact_menu_delete));
        // After six seconds of looper time the deletion has reached storage, leaving Ida as the
        // only undeleted contact.
        ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(1, count("SELECT COUNT(*) FROM Contact WHERE deleted=0"));
    }
}
