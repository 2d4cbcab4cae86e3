/*
 * Opens and maintains the contacts SQLite database as a process-wide singleton, mapping model
 * classes to tables named after their simple class names through one shared Cupboard instance. On
 * first creation it builds the tables, unique global_id indexes, a full-name index and the default
 * field types read from resources; onUpgrade replays each schema step between the stored and
 * current versions in order. The lazy getters hand out repositories that all share the one
 * writable database the constructor opens, so getInstance must run before any of them. Free-text
 * search runs from searchContacts through queryContactsCursor, which adds extra alternatives from
 * the boolean-operator parsing in getSplitQuery and buildSplitQuerySelection;
 * searchDuplicatesContacts runs a fixed three-pass duplicate query.
 */
package com.priralor.android.contacts.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.priralor.android.calendar.database.DBCalendarHelper;
import com.priralor.android.contacts.database.repository.ContactRepository;
import com.priralor.android.contacts.database.repository.ContactRootRepository;
import com.priralor.android.contacts.database.repository.EPIMAccountRepository;
import com.priralor.android.contacts.database.repository.FieldTypeRepository;
import com.priralor.android.contacts.database.repository.GroupRepository;
import com.priralor.android.contacts.models.AdditionalAddressField;
import com.priralor.android.contacts.models.AdditionalField;
import com.priralor.android.contacts.models.Address;
import com.priralor.android.contacts.models.Contact;
import com.priralor.android.contacts.models.ContactContainer;
import com.priralor.android.contacts.models.ContactRef;
import com.priralor.android.contacts.models.Group;
import com.priralor.android.contacts.models.GroupMembership;
import com.priralor.android.contacts.models.InternetField;
import com.priralor.android.contacts.models.PhoneNumber;
import com.priralor.android.contacts.models.types.AdditionalType;
import com.priralor.android.contacts.models.types.AddressType;
import com.priralor.android.contacts.models.types.InternetType;
import com.priralor.android.contacts.models.types.PhoneType;
import com.priralor.android.contacts.models.types.Type;
import com.priralor.android.essentialpim.EPIMApplication;
import com.priralor.android.essentialpim.EPIMSQLiteOpenHelper;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.essentialpim.SQLiteRepository;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.database.repository.TagRepository;
import com.priralor.android.essentialpim.models.DeletedCloudFile;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import nl.qbusict.cupboard.Cupboard;
import nl.qbusict.cupboard.CupboardBuilder;

/**
 * All state, including the open database and the cached repositories, is static, so every caller
 * of getInstance works on the same connection and the same repository objects.
 */
public class DBContactsHelper extends EPIMSQLiteOpenHelper {
    /**
     * Raising this number makes the open helper call onUpgrade. Because every upgrade to version 5
     * or later also runs Cupboard's upgradeTables, a version bump with no matching step still
     * brings the tables in line with the registered model fields.
     */
    public static final int DATABASE_VERSION = 20;
    public static final String DATABASE_NAME = "contacts_db";

    /**
     * Legacy table names from before version 5. Only the pre-5 steps of onUpgrade use them, and
     * step 5 renames every one of these tables to the simple name of its model class.
     */
    public static final String CONTACTS_TABLE = "contacts_table";
    private static final String membershipTable = "membership_table";
    public static final String GROUPS_TABLE = "groups_table";
    private static final String phoneTable = "phone_table";
    private static final String internetFieldsTable = "internet_fields_table";
    private static final String addressesTable = "addresses_table";
    private static final String additionalTable = "additional_table";
    private static final String phoneFieldTypesTable = "phone_field_types_table";
    private static final String internetFieldTypesTable = "internet_field_types_table";
    private static final String addressesFieldTypesTable = "addresses_field_types_table";
    private static final String additionalFieldTypesTable = "additional_field_types_table";

    /**
     * Both are set once by the private constructor; database is the connection every repository
     * below is built on.
     */
    private static DBContactsHelper instance;
    private static SQLiteDatabase database;

    private final Context context;

    // repositories
    private static ContactRootRepository contactRootRepository;
    /**
     * Each cached repository is created on first use by its getter and then reused. The phone,
     * internet and address type repositories and the ContactRef repository are not cached; their
     * getters build a new object on every call.
     */
    private static EPIMAccountRepository epimAccountRepository;
    private static ContactRepository contactRepository;
    private static GroupRepository groupRepository;
    private static SQLiteBaseObjectRepository<InternetField> internetFieldRepository;
    private static SQLiteBaseObjectRepository<PhoneNumber> phoneNumberRepository;
    private static SQLiteBaseObjectRepository<AdditionalField> additionalFieldRepository;
    private static SQLiteBaseObjectRepository<AdditionalAddressField> additionalAddressFieldRepository;
    private static SQLiteBaseObjectRepository<Address> addressRepository;
    private static FieldTypeRepository<AdditionalType> additionalTypeRepository;

    /**
     * Built with annotation support, and every model that gets a table must be registered before
     * createTables or upgradeTables runs; the static block does this when the class loads, before
     * any instance exists.
     */
    private static Cupboard cupboard2 = new CupboardBuilder().useAnnotations().build();

    static {
        cupboard2.register(AdditionalField.class);
        cupboard2.register(Address.class);
        cupboard2.register(Contact.class);
        cupboard2.register(Group.class);
        cupboard2.register(InternetField.class);
        cupboard2.register(PhoneNumber.class);
        cupboard2.register(AdditionalType.class);
        cupboard2.register(AddressType.class);
        cupboard2.register(InternetType.class);
        cupboard2.register(PhoneType.class);
        cupboard2.register(GroupMembership.class);
        cupboard2.register(ContactRef.class);
        cupboard2.register(AdditionalAddressField.class);
        // DeletedCloudFile is registered here as well, so the contacts database gets its own table
        // for it.
        cupboard2.register(DeletedCloudFile.class);
    }

    /**
     * Called only from getInstance, which passes the application context. getWritableDatabase runs
     * onCreate or onUpgrade before returning, so the static database field is still unset while
     * those callbacks run, and they must use the database passed to them.
     */
    private DBContactsHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION, cupboard2);
        this.context = context;
        database = getWritableDatabase();
    }

    /**
     * Adds a unique index on global_id for contacts, groups and the four field-type tables, so
     * inserting or updating a row to an existing global_id in those tables fails. onCreate calls
     * it on a fresh schema, and the version 5 upgrade calls it only after global_id has been
     * filled from the unique _id.
     */
    private void createUniqueGlobalIdIndexes(SQLiteDatabase db){
        db.execSQL("create unique index " + Contact.class.getSimpleName() + "_global_id_constraint on " + quoteTable(Contact.class.getSimpleName()) + "(global_id);");
        db.execSQL("create unique index " + Group.class.getSimpleName() + "_global_id_constraint on " + quoteTable(Group.class.getSimpleName()) + "(global_id);");
        db.execSQL("create unique index " + AdditionalType.class.getSimpleName() + "_global_id_constraint on " + quoteTable(AdditionalType.class.getSimpleName()) + "(global_id);");
        db.execSQL("create unique index " + AddressType.class.getSimpleName() + "_global_id_constraint on " + quoteTable(AddressType.class.getSimpleName()) + "(global_id);");
        db.execSQL("create unique index " + InternetType.class.getSimpleName() + "_global_id_constraint on " + quoteTable(InternetType.class.getSimpleName()) + "(global_id);");
        db.execSQL("create unique index " + PhoneType.class.getSimpleName() + "_global_id_constraint on " + quoteTable(PhoneType.class.getSimpleName()) + "(global_id);");
    }

    /**
     * Writes a diagnostic text file that records five SQL statements against the Contact table,
     * each with the number of rows it returns. The folder is the backup location stored in
     * preferences; without one it is an EPIMBackup folder under app-specific external storage on
     * Android Q and later, or under the external storage directory on older releases. The file
     * name carries a timestamp, so each run writes a new file.
     */
    private void exportSqlLog() throws IOException {
        SharedPreferences settings = context.getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
        File extDir;
        String backupLoc = settings.getString("ep_backup_location", "");
        if (TextUtils.isEmpty(backupLoc)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                extDir = new File(context.getExternalFilesDir(null), "EPIMBackup");
            } else {
                extDir = new File(EPIMApplication.getExternalStorageDirectory(context), "EPIMBackup");
            }
        } else {
            extDir = new File(backupLoc);
        }
        // mkdir creates only the last path level and its result is not checked; if the folder
        // still does not exist, the FileWriter below throws IOException to the caller.
        if (!extDir.exists()) {
            extDir.mkdir();
        }
        File file = new File(extDir, "sql_log_" + DateFormat.format("yyyyMMddhhmmss", new java.util.Date()).toString() + ".txt");
        FileWriter fileWriter = new FileWriter(file);
        PrintWriter printWriter = new PrintWriter(fileWriter);

        String selectSql;
        Cursor c;

        String contactTableName = Contact.class.getSimpleName();

        //#1 select all everything
        StringBuilder sb1 = new StringBuilder();
        // Counts every row, including contacts marked deleted.
        sb1.append("SELECT * FROM " + contactTableName);
        selectSql = sb1.toString();
        printWriter.println("SQL 1");
        printWriter.println(selectSql);
        c = getWritableDatabase().rawQuery(selectSql, new String[]{});
        printWriter.println("result: " + c.getCount());
        c.close();

        printWriter.println("SQL 2");
        //#2 select all everything ...but limited
        printWriter.println(sb1);
        // Each block copies the query into a second builder and adds " LIMIT 500" when it is
        // non-empty, falling back to a WHERE 0 query that returns nothing otherwise. With 1,200
        // contacts, SQL 1 reports 1200 and SQL 2 reports 500, since the limit caps the counted
        // rows.
        StringBuilder sb1a = new StringBuilder();
        if(!TextUtils.isEmpty(sb1.toString())){
            sb1a.append(sb1);
        }
        printWriter.println(sb1a);
        if(TextUtils.isEmpty(sb1a)){
            sb1a.delete(0,sb1a.capacity());
            sb1a.append("SELECT * FROM " + contactTableName + " WHERE 0");
        } else {
            sb1a.append(" LIMIT 500");
        }
        printWriter.println(sb1a);
        c = getWritableDatabase().rawQuery(sb1a.toString(), new String[]{});
        printWriter.println("result: " + c.getCount());
        c.close();

        printWriter.println("SQL 3");
        //#3 select names of contacts not deleted
        StringBuilder sb2 = new StringBuilder();
        // Counts only contacts whose deleted flag is 0, up to 500.
        sb2.append("SELECT ").append("first_name").append(", ").append("last_name").append(", ").append("middle_name");
        sb2.append(" FROM " + contactTableName + " WHERE ").append("deleted").append(" = 0");
        printWriter.println(sb2);
        StringBuilder sb2a = new StringBuilder();
        if(!TextUtils.isEmpty(sb2.toString())){
            sb2a.append(sb2);
        }
        printWriter.println(sb2a);
        if(TextUtils.isEmpty(sb2a)){
            sb2a.delete(0,sb2a.capacity());
            sb2a.append("SELECT * FROM " + contactTableName + " WHERE 0");
        } else {
            sb2a.append(" LIMIT 500");
        }
        printWriter.println(sb2a);
        c = getWritableDatabase().rawQuery(sb2a.toString(), new String[]{});
        printWriter.println("result: " + c.getCount());
        c.close();

        printWriter.println("SQL 4");
        //#4 select names of contacts with valid first names
        StringBuilder sb3 = new StringBuilder();
        sb3.append("SELECT ").append("first_name").append(", ").append("last_name").append(", ").append("middle_name");
        // TRIM plus LENGTH > 0 excludes NULL, empty and all-space first names; deleted contacts
        // are counted too.
        sb3.append(" FROM " + contactTableName + " WHERE LENGTH(TRIM(").append("first_name").append(")) > 0");
        printWriter.println(sb3);
        StringBuilder sb3a = new StringBuilder();
        if(!TextUtils.isEmpty(sb3.toString())){
            sb3a.append(sb3);
        }
        printWriter.println(sb3a);
        if(TextUtils.isEmpty(sb3a)){
            sb3a.delete(0,sb3a.capacity());
            sb3a.append("SELECT * FROM " + contactTableName + " WHERE 0");
        } else {
            sb3a.append(" LIMIT 500");
        }
        printWriter.println(sb3a);
        c = getWritableDatabase().rawQuery(sb3a.toString(), new String[]{});
        printWriter.println("result: " + c.getCount());
        c.close();

        printWriter.println("SQL 5");
        //#5 select duplicates
        StringBuilder sb4 = new StringBuilder();
        sb4.append("SELECT ").append("first_name").append(", ").append("last_name").append(", ").append("middle_name");
        // Groups active contacts that have at least one non-empty name part by their three name
        // columns and keeps groups with two or more members. The count is therefore the number of
        // duplicate name groups: three contacts all named "Ann Lee" give one row, not three.
        sb4.append(" FROM " + contactTableName + " WHERE ").append("deleted").append(" = 0 AND (").append("first_name").append(" NOT LIKE \"\" OR ")
            .append("last_name").append(" NOT LIKE \"\" OR ").append("middle_name").append(" NOT LIKE \"\") GROUP BY ").append("first_name").append(", ")
            .append("last_name").append(", ").append("middle_name").append(" HAVING COUNT(*)>1");
        printWriter.println(sb4);
        StringBuilder sb4a = new StringBuilder();
        if(!TextUtils.isEmpty(sb4.toString())){
            sb4a.append(sb4);
        }
        printWriter.println(sb4a);
        if(TextUtils.isEmpty(sb4a)){
            sb4a.delete(0,sb4a.capacity());
            sb4a.append("SELECT * FROM " + contactTableName + " WHERE 0");
        } else {
            sb4a.append(" LIMIT 500");
        }
        printWriter.println(sb4a);
        c = getWritableDatabase().rawQuery(sb4a.toString(), new String[]{});
        printWriter.println("result: " + c.getCount());
        c.close();

        // The PrintWriter writes straight through to the FileWriter, so flushing and closing the
        // FileWriter writes out everything that was printed.
        fileWriter.flush();
        fileWriter.close();
    }

    /**
     * A composite index on first, last and middle name, the columns the duplicate queries group
     * and join on. onCreate creates it, and the version 15 upgrade adds it to older databases.
     */
    private void createFullNameIndex(SQLiteDatabase db){
        db.execSQL("create index " + Contact.class.getSimpleName() + "_full_name_index on " + quoteTable(Contact.class.getSimpleName()) + "(first_name,last_name,middle_name);");
    }

    /**
     * Turns the operator tokens from getSplitQuery into " OR (...)" that queryContactsCursor
     * appends after its whole-query conditions. Tokens alternate term and operator, with an
     * optional leading " NOT ". Each term becomes a parenthesised OR over the enabled fields, and
     * one "%term%" bind value is added to args for every placeholder, in placeholder order.
     * Example with only the name field enabled: "cat OR dog" gives " OR ((name LIKE ? )  OR (name
     * LIKE ? ) )" and adds %cat% and %dog% to args. A plain query yields no tokens, and the method
     * returns "".
     */
    private String buildSplitQuerySelection (String query, ArrayList<String> args, boolean searchContactName,
                                             boolean searchContactCompany, boolean searchContactNotes, boolean searchPhone,
                                             boolean searchInternet, boolean searchAddress, boolean searchAdditionalBasicFields,
                                             boolean searchAdditionalFields, boolean searchTag) {
        String s = "", Select = " OR (";

        ArrayList<String> arrString = new ArrayList<>();
        // Used only for the tag filter. Matching contact ids are written into the SQL as an IN
        // list instead of being bound, so the tag clause adds nothing to args.
        TagRepository tagRep = DBEpimHelper.getInstance(context).getTagRepository();

        arrString = getSplitQuery(query, arrString);
        if (arrString.isEmpty()){
            return s;
        }

        for(int i=0; i<arrString.size(); i++) {
            // getSplitQuery puts " NOT " first only for a query that begins with NOT. The token is
            // written before the term's group, and i moves on to the term that follows it.
            if (arrString.get(i).equals(" NOT ")){
                Select = Select + arrString.get(i);
                i++;
            }
            Select = Select + "(";
            // Each field adds " OR " only when an earlier enabled field has already written a
            // condition. The field order here must match the order in which values are added to
            // args, or bind values land on the wrong placeholders.
            if (searchContactName) {
                Select = Select + "a.first_name|| ' ' || a.last_name|| ' ' || a.middle_name LIKE ?";
                args.add("%" + arrString.get(i) + "%");
            }
            if (searchContactCompany) {
                if (searchContactName) {
                    Select = Select + " OR ";
                }
                Select = Select + "a.company LIKE ?";
                args.add("%" + arrString.get(i) + "%");
            }
            if (searchContactNotes) {
                if (searchContactName || searchContactCompany) {
                    Select = Select + " OR ";
                }
                Select = Select + "a.notes LIKE ?";
                args.add("%" + arrString.get(i) + "%");
            }
            if (searchTag) {
                List<Long> res = tagRep.getTagReferenceIdList(3, (arrString.get(i)));
                if (searchContactName || searchContactCompany || searchContactNotes) {
                    Select = Select + " OR ";
                }
                Select = Select + "a._id IN (" + SQLiteRepository.getCommaSeparatedIdList(res) + ") ";
            }
            if (searchPhone) {
                if (searchContactName || searchContactCompany || searchContactNotes || searchTag) {
                    Select = Select + " OR ";
                }
                // IFNULL makes a contact with no joined phone row compare against an empty string,
                // so the test gives false rather than NULL. This matters when the group sits after
                // NOT, where a NULL result would drop the row.
                Select = Select + " IFNULL (b.phone, \"\") LIKE ?";
                args.add("%" + arrString.get(i) + "%");
            }
            if (searchInternet) {
                if (searchContactName || searchContactCompany || searchContactNotes || searchTag || searchPhone) {
                    Select = Select + " OR ";
                }
                Select = Select + " IFNULL (c.value, \"\") LIKE ?";
                args.add("%" + arrString.get(i) + "%");
            }
            if (searchAddress) {
                if (searchContactName || searchContactCompany || searchContactNotes || searchTag || searchPhone || searchInternet) {
                    Select = Select + " OR ";
                }
                Select = Select + " IFNULL (d.address|| ' ' ||d.city|| ' ' ||d.postal|| ' ' ||d.state|| ' ' ||d.country, \"\") LIKE ?";
                args.add("%" + arrString.get(i) + "%");
            }
            if (searchAdditionalBasicFields) {
                if (searchContactName || searchContactCompany || searchContactNotes || searchTag || searchPhone || searchInternet || searchAddress) {
                    Select = Select + " OR ";
                }
                // id_type at most 5 + 2 = 7 selects one set of additional fields, and above 7
                // selects the rest. AND binds tighter than OR, so each LIKE stays paired with its
                // own id_type test inside the OR chain.
                Select = Select + " IFNULL (f.value, \"\") LIKE ? and f.id_type <= (5 + 2)";
                args.add("%" + arrString.get(i) + "%");
            }
            if (searchAdditionalFields) {
                if (searchContactName || searchContactCompany || searchContactNotes || searchTag || searchPhone || searchInternet || searchAddress || searchAdditionalBasicFields) {
                    Select = Select + " OR ";
                }
                Select = Select + " IFNULL (e.value, \"\") LIKE ? and e.id_type > (5 + 2)";
                args.add("%" + arrString.get(i) + "%");
            }

            Select = Select + " ) ";

            // This second increment steps onto the operator token so it can be written between
            // this term's group and the next one; the loop's own increment then moves to the next
            // term.
            i++;
            if (i<arrString.size()) {
                Select = Select + arrString.get(i);
            }
        }
        // The closing parenthesis balances the "(" opened in " OR (" at the start of Select.
        s = s + Select + ")";
        return s;
    }

    /**
     * Returns active contacts that look duplicated, as the UNION of three passes. The first pass
     * groups contacts with any non-blank name part by first, last and middle name. The second
     * groups contacts whose name parts are all blank by a non-blank nick name. The third groups
     * contacts whose names and nick name are all blank by company. Each pass keeps groups with
     * more than one member and joins back to the Contact table to return the full rows. For
     * example, two active contacts named "Ann Lee" with the same middle name both come back from
     * the first pass.
     */
    private Cursor queryDuplicateContactsCursor() throws SQLException {
        String contactTableName = Contact.class.getSimpleName();

        StringBuilder sb1 = new StringBuilder();
        sb1.append("SELECT d.* FROM (SELECT ");
        sb1.append("first_name").append(" a, ");
        sb1.append("last_name").append(" b, ");
        sb1.append("middle_name").append(" e ");
        sb1.append("FROM ").append(contactTableName);
        sb1.append(" WHERE ").append("deleted").append(" = 0")
            .append(" AND (LENGTH(TRIM(IFNULL(a, \"\"))) > 0 OR LENGTH(TRIM(IFNULL(b, \"\"))) > 0 OR LENGTH(TRIM(IFNULL(e, \"\"))) > 0)")
            .append(" GROUP BY a, b, e HAVING COUNT(*)>1) c");
        // The GROUP BY subquery gives only the shared key values; joining on those values brings
        // back every contact row that has them, and the outer deleted filter keeps active ones.
        sb1.append(" JOIN ").append(contactTableName).append(" d").append(" ON d.").append("first_name").append(" = c.a AND d.").append("last_name")
                .append(" = c.b AND d.").append("middle_name").append(" = c.e");
        sb1.append(" WHERE ").append("deleted").append(" = 0");
        sb1.append(" UNION ");
        sb1.append("SELECT d.* FROM (SELECT ");
        sb1.append("first_name").append(" a , ");
        sb1.append("last_name").append(" b, ");
        sb1.append("middle_name").append(" e, ");
        sb1.append("nick_name").append(" f ");
        sb1.append("FROM ").append(contactTableName);
        sb1.append(" WHERE ").append("deleted").append(" = 0")
                .append(" AND ")
                .append("(LENGTH(TRIM(IFNULL(a, \"\"))) = 0 AND LENGTH(TRIM(IFNULL(b, \"\"))) = 0 AND LENGTH(TRIM(IFNULL(e, \"\"))) = 0 AND LENGTH(TRIM(IFNULL(f, \"\"))) > 0)")
            .append(" GROUP BY f HAVING COUNT(*)>1) c");
        sb1.append(" JOIN ").append(contactTableName).append(" d").append(" ON d.").append("first_name").append(" = c.a AND d.").append("last_name")
                .append(" = c.b AND d.").append("middle_name").append(" = c.e AND d.").append("nick_name").append(" = c.f");
        sb1.append(" WHERE ").append("deleted").append(" = 0");
        sb1.append(" UNION ");
        sb1.append("SELECT d.* FROM (SELECT ");
        sb1.append("first_name").append(" a , ");
        sb1.append("last_name").append(" b, ");
        sb1.append("middle_name").append(" e, ");
        sb1.append("nick_name").append(" f, ");
        sb1.append("company").append(" g ");
        sb1.append("FROM ").append(contactTableName);
        sb1.append(" WHERE ").append("deleted").append(" = 0")
                .append(" AND ")
                .append("(LENGTH(TRIM(IFNULL(a, \"\"))) = 0 AND LENGTH(TRIM(IFNULL(b, \"\"))) = 0 AND LENGTH(TRIM(IFNULL(e, \"\"))) = 0 AND LENGTH(TRIM(IFNULL(f, \"\"))) = 0)")
                .append(" GROUP BY g HAVING COUNT(*)>1) c");
        sb1.append(" JOIN ").append(contactTableName).append(" d").append(" ON d.").append("first_name").append(" = c.a AND d.").append("last_name")
            .append(" = c.b AND d.").append("middle_name").append(" = c.e AND d.").append("nick_name").append(" = c.f AND d.").append("company").append(" = c.g");
        sb1.append(" WHERE ").append("deleted").append(" = 0");
        // ORDER BY applies to the whole UNION, so members of a duplicate set end up next to each
        // other; UNION also removes rows returned by more than one pass.
        sb1.append(" ORDER BY d.").append("first_name").append(", d.").append("middle_name").append(", d.").append("last_name")
            .append(", d.").append("nick_name").append(", d.").append("company");
        String selectSql;

        StringBuilder sb1a = new StringBuilder();
        if(!TextUtils.isEmpty(sb1.toString())){
            sb1a.append(sb1);
        }
        if(TextUtils.isEmpty(sb1a)){
            sb1a.delete(0,sb1a.capacity());
            sb1a.append("SELECT * FROM " + contactTableName + " WHERE 0");
        } else {
            // The query is never empty here, so LIMIT 500 is always appended, after the ORDER BY,
            // capping the result at 500 contacts.
            sb1a.append(" LIMIT 500");
        }
        selectSql = sb1a.toString();
        return getWritableDatabase().rawQuery(selectSql, new String[]{});
    }

    /**
     * Builds and runs the search query. LEFT JOINs are added only for the child tables of enabled
     * searches: b phone, c internet, d address, and the additional-field table twice, as f and e,
     * so each alias can carry its own id_type test. DISTINCT a.* collapses the extra rows a
     * contact gets from several joined rows. The WHERE clause keeps active contacts whose raw
     * query matches any enabled field, then ORs in the split-query alternatives. Results are
     * capped at 500, and with no field enabled a WHERE 0 query returns an empty cursor.
     */
    private Cursor queryContactsCursor(String query, boolean searchContactName, boolean searchContactCompany,
                                       boolean searchContactNotes, boolean searchPhone, boolean searchInternet,
                                       boolean searchAddress, boolean searchAdditionalBasicFields,
                                       boolean searchAdditionalFields, boolean searchTag) throws SQLException {
        String contactTableName = Contact.class.getSimpleName();
        String phoneTableName = PhoneNumber.class.getSimpleName();
        String internetTableName = InternetField.class.getSimpleName();
        String addressTableName = Address.class.getSimpleName();
        String additionalFieldTableName = AdditionalField.class.getSimpleName();

        String s = "", Select = "", selectSql;
        boolean WhereConditionIsDone  =  true;
        ArrayList<String> arr = new ArrayList<>();

        // With name, company, notes or tag as the only enabled options, no join is needed, and the
        // plain SELECT at the end of this chain is used.
        if (searchContactName || searchContactCompany || searchContactNotes || searchTag || searchPhone || searchInternet || searchAddress || searchAdditionalBasicFields || searchAdditionalFields) {
            if (searchPhone) {
                s = "SELECT DISTINCT a.* FROM " + contactTableName + " a LEFT JOIN " + phoneTableName +
                        " b ON a._id = b.id_contact";
            }
            if (searchInternet) {
                if (!TextUtils.isEmpty(s)) {
                    s = s + " LEFT JOIN " + internetTableName + " c ON a._id = c.id_contact";
                } else {
                    s = "SELECT DISTINCT a.* FROM " + contactTableName + " a LEFT JOIN " + internetTableName +
                            " c ON a._id = c.id_contact";
                }
            }
            if (searchAddress) {
                if (!TextUtils.isEmpty(s)) {
                    s = s + " LEFT JOIN " + addressTableName + " d ON a._id = d.id_contact";
                } else {
                    s = "SELECT DISTINCT a.* FROM " + contactTableName + " a LEFT JOIN " + addressTableName +
                            " d ON a._id = d.id_contact";
                }
            }
            if (searchAdditionalBasicFields) {
                if (!TextUtils.isEmpty(s)) {
                    s = s + " LEFT JOIN " + additionalFieldTableName + " f ON a._id = f.id_contact";
                } else {
                    s = "SELECT DISTINCT a.* FROM " + contactTableName + " a LEFT JOIN " + additionalFieldTableName +
                            " f ON a._id = f.id_contact";
                }
            }
            if (searchAdditionalFields) {
                if (!TextUtils.isEmpty(s)) {
                    s = s + " LEFT JOIN " + additionalFieldTableName + " e ON a._id = e.id_contact";
                } else {
                    s = "SELECT DISTINCT a.* FROM " + contactTableName + " a LEFT JOIN " + additionalFieldTableName +
                            " e ON a._id = e.id_contact";
                }
            }
            if (TextUtils.isEmpty(s)) {
                s = "SELECT DISTINCT * FROM " + contactTableName + " a ";
            }

            // Opens the parenthesis that is closed once the split-query part has been appended, so
            // the deleted filter applies to every alternative.
            s = s + " WHERE a.deleted = 0 AND (";

            // The raw query, including any quotes or operator words, is tested here as one
            // substring per field; getSplitQuery's tokens are only ORed in as extra alternatives.
            // Example with name and phone enabled and query "anna": the chain is name LIKE ? OR
            // b.phone LIKE ?, and arr holds %anna% twice.
            if (searchContactName) {
                Select = Select + "a.first_name|| ' ' || a.last_name|| ' ' || a.middle_name LIKE ?";
                arr.add("%" + query + "%");
            }
            if (searchContactCompany) {
                if (searchContactName) {
                    Select = Select + " OR ";
                }
                Select = Select + "a.company LIKE ?";
                arr.add("%" + query + "%");
            }
            if (searchContactNotes) {
                if (searchContactName || searchContactCompany) {
                    Select = Select + " OR ";
                }
                Select = Select + "a.notes LIKE ?";
                arr.add("%" + query + "%");
            }
            if (searchTag) {
                TagRepository tagRep = DBEpimHelper.getInstance(context).getTagRepository();
                List<Long> res = tagRep.getTagReferenceIdList(3, (query));
                if (searchContactName || searchContactCompany || searchContactNotes) {
                    Select = Select + " OR ";
                }
                Select = Select + "a._id IN (" + SQLiteRepository.getCommaSeparatedIdList(res) + ") ";
            }
            if (searchPhone) {
                if (searchContactName || searchContactCompany || searchContactNotes || searchTag) {
                    Select = Select + " OR ";
                }
                Select = Select + " b.phone LIKE ?";
                arr.add("%" + query + "%");
            }
            if (searchInternet) {
                if (searchContactName || searchContactCompany || searchContactNotes || searchTag || searchPhone) {
                    Select = Select + " OR ";
                }
                Select = Select + " c.value LIKE ?";
                arr.add("%" + query + "%");
            }
            if (searchAddress) {
                if (searchContactName || searchContactCompany || searchContactNotes || searchTag || searchPhone || searchInternet) {
                    Select = Select + " OR ";
                }
                Select = Select + " d.address|| ' ' ||d.city|| ' ' ||d.postal|| ' ' ||d.state|| ' ' ||d.country LIKE ?";
                arr.add("%" + query + "%");
            }
            if (searchAdditionalBasicFields) {
                if (searchContactName || searchContactCompany || searchContactNotes || searchTag || searchPhone || searchInternet || searchAddress) {
                    Select = Select + " OR ";
                }
                Select = Select + " f.value LIKE ? and f.id_type <= (5 + 2)";
                arr.add("%" + query + "%");
            }
            if (searchAdditionalFields) {
                if (searchContactName || searchContactCompany || searchContactNotes || searchTag || searchPhone || searchInternet || searchAddress || searchAdditionalBasicFields) {
                    Select = Select + " OR ";
                }
                Select = Select + " e.value LIKE ? and e.id_type > (5 + 2)";
                arr.add("%" + query + "%");
            }
        }

        // Select is non-empty whenever any flag is set, since every enabled option writes a
        // condition.
        if (!TextUtils.isEmpty(Select)) {
            s = s + Select;
        }
        else {
            WhereConditionIsDone = false;
        }

        if (!TextUtils.isEmpty(s)) {
            // arr is passed on so the split-query bind values follow the whole-query ones,
            // matching the order of their placeholders in the final SQL.
            s = s + buildSplitQuerySelection(query, arr, searchContactName, searchContactCompany, searchContactNotes, searchPhone, searchInternet, searchAddress, searchAdditionalBasicFields, searchAdditionalFields, searchTag);
            s = s + ")";
        }

        if (TextUtils.isEmpty(s)) {
            WhereConditionIsDone = false;
        }

        if (WhereConditionIsDone) {
            selectSql = s + " LIMIT 500";
        } else {
            selectSql = "SELECT * FROM " + contactTableName + " WHERE 0";
        }
        // rawQuery takes an array, and its length must equal the number of ? placeholders in
        // selectSql.
        String[] selectionArgsIds = new String[arr.size()];
        for (int i = 0; i < arr.size(); i++) {
            selectionArgsIds[i] = arr.get(i);
        }
        return getWritableDatabase().rawQuery(selectSql, selectionArgsIds);
    }

    //    =============   getters for repositories    =======
    private SQLiteBaseObjectRepository<InternetField> getInternetFieldRepository() {
        // Created on first use over the shared database, then reused.
        if (internetFieldRepository == null) {
            internetFieldRepository = new SQLiteBaseObjectRepository<>(context, InternetField.class, database, cupboard2);
        }
        return internetFieldRepository;
    }

    /**
     * Synchronized so two threads cannot both create the helper. The first call opens the
     * database, which may run onCreate or onUpgrade, and keeps the application context rather than
     * the caller's context.
     */
    public static synchronized DBContactsHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DBContactsHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Splits a search string into terms and operator tokens (" AND ", " OR ", " AND NOT ", " OR
     * NOT ", and " NOT " only before the first term), with quoted phrases kept whole. The list is
     * cleared and left empty when the query has no double quote and none of NOT, OR, AND in
     * capitals. Operator matching is case-sensitive, so a lowercase "or" stays part of a term.
     * Examples: "cat OR dog" gives [cat, OR, dog]; "cat dog NOT fish" gives ["cat dog", AND NOT,
     * fish]; "NOT cat" gives [NOT, cat]; "\"red car\"" gives ["red car"].
     */
    private ArrayList<String> getSplitQuery(String query, ArrayList<String> arr) {
        arr.clear();
        if (!query.contains("\"") && !query.contains("NOT") && !query.contains("OR") && !query.contains("AND")) return arr;
        // Runs of two or more spaces are collapsed to one, so the operator patterns, which expect
        // single spaces, can match.
        query = query.replaceAll("\\p{javaSpaceChar}{2,}", " ");
        // A leading space lets a query that starts with NOT match the " NOT " pattern in the loop
        // below.
        if (query.startsWith("NOT ")) query = " " + query;
        // A lone quote at the end of the query is dropped, and a query made only of one quote
        // yields no tokens.
        if (query.indexOf("\"") == query.trim().length() - 1) {
            if (query.trim().length()== 1) {
                return arr;
            } else {
                query = query.substring(0, query.length() - 1);
            }
        }
        // Takes this branch unless the whole query is a single quoted phrase. In that case the
        // else branch returns one token with the quotes removed.
        if (!query.trim().startsWith("\"") || (query.trim().indexOf('\"', 1) != -1 && query.trim().indexOf('\"', 1) != query.trim().length() - 1)) {
            // Drops one dangling operator at the end, so "cat AND " is parsed as "cat".
            if (query.endsWith(" AND ")) {
                query = query.substring(0, query.lastIndexOf(" AND "));
            }
            else if (query.endsWith(" OR ")) {
                query = query.substring(0, query.lastIndexOf(" OR "));
            }
            else if (query.endsWith(" AND NOT ")) {
                query = query.substring(0, query.lastIndexOf(" AND NOT "));
            }
            else if (query.endsWith(" OR NOT ")) {
                query = query.substring(0, query.lastIndexOf(" OR NOT "));
            }
            else if (query.endsWith(" NOT ")) {
                query = query.substring(0, query.lastIndexOf(" NOT "));
            }
            String str = "";
            // Without a quote or a spaced operator, the loop is skipped and the whole query
            // becomes a single token below; "ORANGE juice", for example, passes the first check
            // but gives just ["ORANGE juice"].
            if (!(!query.contains("\"") && !query.contains(" OR ") && !query.contains(" AND ") && !query.contains(" NOT "))) {
                while (query.contains(" ") || query.contains("\"")) {
                    // When a quote comes before the next space, the quoted text is taken as one
                    // piece: all the rest if it is the final phrase, otherwise up to the closing
                    // quote, with parsing resuming after it.
                    if (query.indexOf("\"") != -1 && (query.indexOf("\"") < query.indexOf(" ") || query.indexOf(" ") == -1)) {
                        if (query.trim().startsWith("\"") && (query.trim().indexOf('\"', 1) == -1 || query.trim().indexOf('\"', 1) == query.trim().length() - 1)) {
                            str = str + query.replaceAll("\"", "");
                            query = "";
                        } else {
                            str = str + query.substring(0, query.indexOf('\"', 1));
                            str = str.replaceAll("\"", "");
                            query = query.substring(query.indexOf('\"', 1) + 1);
                        }
                    } else if (query.regionMatches(false, query.indexOf(" "), " AND NOT ", 0, " AND NOT ".length())) {
                        str = str + query.substring(0, query.indexOf(" "));
                        query = query.substring(query.indexOf(" ") + " AND NOT ".length());
                        arr.add(str);
                        arr.add(" AND NOT ");
                        str = "";
                    } else if (query.regionMatches(false, query.indexOf(" "), " OR NOT ", 0, " OR NOT ".length())) {
                        str = str + query.substring(0, query.indexOf(" "));
                        query = query.substring(query.indexOf(" ") + " OR NOT ".length());
                        arr.add(str);
                        arr.add(" OR NOT ");
                        str = "";
                    } else if (query.regionMatches(false, query.indexOf(" "), " OR ", 0, " OR ".length())) {
                        str = str + query.substring(0, query.indexOf(" "));
                        query = query.substring(query.indexOf(" ") + " OR ".length());
                        arr.add(str);
                        arr.add(" OR ");
                        str = "";
                    } else if (query.regionMatches(false, query.indexOf(" "), " AND ", 0, " AND ".length())) {
                        str = str + query.substring(0, query.indexOf(" "));
                        query = query.substring(query.indexOf(" ") + " AND ".length());
                        arr.add(str);
                        arr.add(" AND ");
                        str = "";
                    } else if (query.regionMatches(false, query.indexOf(" "), " NOT ", 0, " NOT ".length())) {
                        // A bare NOT after a word is stored as " AND NOT ". At the very start,
                        // where no word has been collected, it is stored as " NOT ", which
                        // buildSplitQuerySelection writes in front of the first term.
                        if (!(str + query.substring(0, query.indexOf(" "))).isEmpty()) {
                            str = str + query.substring(0, query.indexOf(" "));
                            query = query.substring(query.indexOf(" ") + " NOT ".length());
                            arr.add(str);
                            arr.add(" AND NOT ");
                        } else {
                            query = query.substring(query.indexOf(" ") + " NOT ".length());
                            arr.add(" NOT ");
                        }
                        str = "";
                    } else {
                        // A word not followed by an operator is kept in str with its trailing
                        // space, so plain multi-word terms stay together as one token.
                        str = str + query.substring(0, query.indexOf(" ") + 1);
                        query = query.substring(query.indexOf(" ") + 1);
                    }
                }
            }
            // Whatever is left after the last operator becomes the final term, so the list always
            // ends with a term when this branch runs.
            arr.add(str + query.trim());
            return arr;
        } else {
            arr.add(query.replaceAll("\"", "").trim());
            return arr;
        }
    }

    //    =============   getters for repositories    =======
    private SQLiteBaseObjectRepository<PhoneNumber> getPhoneNumberRepository() {
        // Created on first use over the shared database, then reused.
        if (phoneNumberRepository == null) {
            phoneNumberRepository = new SQLiteBaseObjectRepository<>(context, PhoneNumber.class, database, cupboard2);
        }
        return phoneNumberRepository;
    }

    /**
     * Numbers a group and then its descendants in depth-first pre-order, visiting children in list
     * order, and returns the next free position. With roots A and B in that order and C a child of
     * A, positions are A=0, C=1, B=2.
     */
    private int assignGroupPositions(List<Group> groups, Group group, int position) {
        group.setPosition(position++);

        for (Group childGroup : groups) {
            if (childGroup.getParentID() == group.getId()) {
                position = assignGroupPositions(groups, childGroup, position);
            }
        }
        return position;
    }

    /**
     * Seeds the four field-type tables from paired resource arrays of names and global ids. Each
     * type gets _id = index + 1, the global id at the same index, and its hidden flag. The
     * global-id array must be at least as long as the name array, or indexing throws. Other
     * methods read defaults back by _id i + 1, which relies on this layout.
     */
    private void insertDefaultTypes(SQLiteDatabase database) {
        ArrayList<Type> types = new ArrayList<>();
//        PHONE
        String[] typeNames = context.getResources().getStringArray(R.array.phone_types);
        int[] typeGlobalIds = context.getResources().getIntArray(R.array.phone_types_globalids);
        for (int i = 0; i < typeNames.length; i++) {
            Type t;
            // Phone indices 5, 10, 11 and 13 start hidden, which is _id 6, 11, 12 and 14, the same
            // set the version 19 upgrade and recoveryDefaultData hide.
            if ((i!=5) && (i!=10) && (i!=11) && (i!=13)) t = new PhoneType((long) (i + 1), (long) (typeGlobalIds[i]), typeNames[i], false);
            else t = new PhoneType((long) (i + 1), (long) (typeGlobalIds[i]), typeNames[i], true);
            t.updateLastChangedSetEarliest();
            types.add(t);
        }
//        Internet
        typeNames = context.getResources().getStringArray(R.array.internet_types);
        typeGlobalIds = context.getResources().getIntArray(R.array.internet_types_globalids);
        for (int i = 0; i < typeNames.length; i++) {
            Type t;
            // Internet indices 4, 8, 10, 11, 12 and 13 start hidden, which is _id 5, 9, 11, 12, 13
            // and 14, as in the version 19 upgrade.
            if ((i!=4) && (i!=8) && (i!=10) && (i!=11) && (i!=12) && (i!=13)) t = new InternetType((long) (i + 1), (long) (typeGlobalIds[i]), typeNames[i], false);
            else t = new InternetType((long) (i + 1), (long) (typeGlobalIds[i]), typeNames[i], true);
            t.updateLastChangedSetEarliest();
            types.add(t);
        }
//        Address
        typeNames = context.getResources().getStringArray(R.array.address_types);
        typeGlobalIds = context.getResources().getIntArray(R.array.address_types_globalids);
        for (int i = 0; i < typeNames.length; i++) {
            Type t = new AddressType((long) (i + 1), (long) (typeGlobalIds[i]), typeNames[i], false);
            t.updateLastChangedSetEarliest();
            types.add(t);
        }
//        Additional
        typeNames = context.getResources().getStringArray(R.array.additional_types);
        typeGlobalIds = context.getResources().getIntArray(R.array.additional_types_globalids);
        for (int i = 0; i < typeNames.length; i++) {
            Type t;
            // The first two additional types hold dates and the rest hold text; indices 3 and 4
            // are hidden. recoveryDefaultData restores the same settings.
            if (i==0 || i==1) {
                t = new AdditionalType((long) (i + 1), (long) (typeGlobalIds[i]), (typeNames[i]), false, AdditionalType.DATE_CONTENT, 0L, AdditionalType.SECTION_NONE);
            }
            else {
                t = new AdditionalType((long) (i + 1), (long) (typeGlobalIds[i]), (typeNames[i]), false, AdditionalType.TEXT_CONTENT, 0L, AdditionalType.SECTION_NONE);
            }
            if (i==3 || i==4) t.setHidden(true);
            t.updateLastChangedSetEarliest();
            types.add(t);
        }
        // Writes all the types through the database passed in. During onCreate the static database
        // field has not been assigned yet.
        cupboard2.withDatabase(database).put(types);
    }

    /**
     * Finds an active contact with the same first, middle and last name and company as the
     * container, and returns its _id, or 0 if there is none. If the container has phone numbers or
     * internet values that match stored rows, the match is limited to the contacts that own those
     * rows. If the values match nothing, contactIds stays empty and the check falls back to names
     * and company alone.
     */
    public long duplicateContact(ContactContainer container) {
        List<Long> contactIds = new ArrayList<>();

        if (container.getPhoneNumbers().size() > 0) {
            String phones = "";
            for (int i = 0; i < container.getPhoneNumbers().size(); i++) {
                String phoneNumber = container.getPhoneNumbers().get(i).getPhoneNumber();
                if (!TextUtils.isEmpty(phoneNumber)) {
                    // Values are inlined as SQL string literals with single quotes doubled, so
                    // "O'Neil" becomes 'O''Neil'; the trailing comma is cut before the IN list is
                    // built.
                    phones += "'" + phoneNumber.replace("'", "''") + "',";
                }
            }
            if (phones.length() > 0) {
                phones = phones.substring(0, phones.length() - 1);
                String rawSQL = "SELECT id_contact  FROM " + quoteTable(PhoneNumber.class.getSimpleName()) + " WHERE phone IN ("+phones+")";
                Cursor cursor = database.rawQuery(rawSQL, null);
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            contactIds.add(cursor.getLong(0));
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        if (container.getInternetFields().size() > 0) {
            String emails = "";
            for (int i = 0; i < container.getInternetFields().size(); i++) {
                String value = container.getInternetFields().get(i).getValue();
                if (!TextUtils.isEmpty(value)) {
                    emails += "'" + value.replace("'", "''") + "',";
                }
            }
            if (emails.length() > 0) {
                emails = emails.substring(0, emails.length() - 1);
                String rawSQL = "SELECT id_contact  FROM " + quoteTable(InternetField.class.getSimpleName()) + " WHERE value IN ("+emails+")";
                Cursor cursor = database.rawQuery(rawSQL, null);
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            // Contacts found by phone and by internet value go into one list, so
                            // matching either kind of value is enough to qualify a contact.
                            contactIds.add(cursor.getLong(0));
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        String rawSQL = "SELECT _id  FROM " + quoteTable(Contact.class.getSimpleName()) + " WHERE " +
                "first_name=?"
                + "   AND " + "middle_name=?"
                + "   AND " + "last_name=?"
                + "   AND " + "company=?"
                + "   AND " + "deleted=0"
                ;
        if (contactIds.size() > 0) {
            rawSQL += " AND _id IN (" + SQLiteRepository.getCommaSeparatedIdList(contactIds) + ")";
        }
        rawSQL += " LIMIT 1";
        // Bound with =, so an empty name matches only an empty stored value. rawQuery's binding
        // rejects null strings, so these getters need to return non-null values.
        String[] args = new String[] {
                container.contact.getFirstName(),
                container.contact.getMiddleName(),
                container.contact.getLastName(),
                container.contact.getCompany()
        };
        Cursor cursor = database.rawQuery(rawSQL, args);
        try {
            if (!cursor.moveToFirst()) {
                return 0;
            }
            return cursor.getLong(cursor.getColumnIndex("_id"));
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns true when an active group already has exactly this name, compared with SQLite's
     * default case-sensitive equality.
     */
    public boolean duplicateGroup(Group group) {
        String rawSQL = "SELECT COUNT(*)   FROM " + quoteTable(Group.class.getSimpleName()) +
                " WHERE " + "name=?"
                + "   AND " + "deleted=0";
        rawSQL += " LIMIT 1";

        String[] args = new String[] {
                group.getName(),
        };
        Cursor cursor = database.rawQuery(rawSQL, args);
        try {
            // COUNT(*) always yields one row, so the count value itself is checked
            return cursor.moveToFirst() && cursor.getLong(0) > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Deletes every field type whose global id is 100 or less but no longer appears in the
     * matching resource global-id array; global ids above 100 are never removed here. If the phone
     * array lacked global id 7, for example, a phone type with global id 7 would be deleted, while
     * one with global id 150 would be kept. Each delete is given the field, contact and
     * additional-type repositories.
     */
    public void fixDefaultFieldTypes() {
        ContactRootRepository contactRootRepository = DBContactsHelper.getInstance(context).getEPIMAccountRepository();

        FieldTypeRepository<AdditionalType> additionalTypeRepository = DBContactsHelper.getInstance(context).getAdditionalTypeRepository();

        {
            List<Integer> phoneTypes = Arrays.stream(context.getResources().getIntArray(R.array.phone_types_globalids)).boxed().collect(Collectors.toList());
            FieldTypeRepository<PhoneType> repo = getPhoneTypeRepository();
            for (PhoneType type : repo.get()) {
                long globalId = type.getGlobalId(true);
                // The cast to int is needed because the list holds Integer, and contains with a
                // boxed Long would never match.
                if (globalId <= 100 && !phoneTypes.contains((int) globalId)) {
                    repo.delete(type, contactRootRepository.getPhoneNumberRepository(), contactRootRepository.getContactRepository(), additionalTypeRepository);
                }
            }
        }

        {
            List<Integer> internetTypes = Arrays.stream(context.getResources().getIntArray(R.array.internet_types_globalids)).boxed().collect(Collectors.toList());
            FieldTypeRepository<InternetType> repo = getInternetTypeRepository();
            for (InternetType type : repo.get()) {
                long globalId = type.getGlobalId(true);
                if (globalId <= 100 && !internetTypes.contains((int) globalId)) {
                    repo.delete(type, contactRootRepository.getInternetFieldsRepository(), contactRootRepository.getContactRepository(), additionalTypeRepository);
                }
            }
        }

        {
            List<Integer> addressTypes = Arrays.stream(context.getResources().getIntArray(R.array.address_types_globalids)).boxed().collect(Collectors.toList());
            FieldTypeRepository<AddressType> repo = getAddressTypeRepository();
            for (AddressType type : repo.get()) {
                long globalId = type.getGlobalId(true);
                if (globalId <= 100 && !addressTypes.contains((int) globalId)) {
                    repo.delete(type, contactRootRepository.getAddressRepository(), contactRootRepository.getContactRepository(), additionalTypeRepository);
                }
            }
        }

        {
            List<Integer> additionalTypes = Arrays.stream(context.getResources().getIntArray(R.array.additional_types_globalids)).boxed().collect(Collectors.toList());
            for (AdditionalType type : additionalTypeRepository.get()) {
                long globalId = type.getGlobalId(true);
                if (globalId <= 100 && !additionalTypes.contains((int) globalId)) {
                    additionalTypeRepository.delete(type, contactRootRepository.getAdditionalFieldRepository(), contactRootRepository.getContactRepository(), additionalTypeRepository);
                }
            }
        }
    }

    /**
     * Created on first use over the shared database, then reused; getContactRootRepository and
     * getEPIMAccountRepository pass this same instance on.
     */
    public SQLiteBaseObjectRepository<AdditionalAddressField> getAdditionalAddressFieldRepository() {
        if (additionalAddressFieldRepository == null) {
            additionalAddressFieldRepository = new SQLiteBaseObjectRepository<>(context, AdditionalAddressField.class, database, cupboard2);
        }
        return additionalAddressFieldRepository;
    }

    public SQLiteBaseObjectRepository<AdditionalField> getAdditionalFieldRepository() {
        if (additionalFieldRepository == null) {
            additionalFieldRepository = new SQLiteBaseObjectRepository<>(context, AdditionalField.class, database, cupboard2);
        }
        return additionalFieldRepository;
    }

    public FieldTypeRepository<AdditionalType> getAdditionalTypeRepository() {
        if (additionalTypeRepository == null) {
            additionalTypeRepository = new FieldTypeRepository<>(context, AdditionalType.class, AdditionalField.class, database, cupboard2);
        }
        return additionalTypeRepository;
    }

    public SQLiteBaseObjectRepository<Address> getAddressRepository() {
        if (addressRepository == null) {
            addressRepository = new SQLiteBaseObjectRepository<>(context, Address.class, database, cupboard2);
        }
        return addressRepository;
    }

    /**
     * A new repository is built on every call. Each call site gets its own object, all over the
     * same database.
     */
    public FieldTypeRepository<AddressType> getAddressTypeRepository() {
        return new FieldTypeRepository<>(context, AddressType.class, Address.class, database, cupboard2);
    }

    public SQLiteRepository<ContactRef> getContactRefRepository() {
        return new SQLiteBaseObjectRepository<>(context, ContactRef.class, database, cupboard2);
    }

    public ContactRepository getContactRepository() {
        if (contactRepository == null) {
            contactRepository = new ContactRepository(context, database, cupboard2, DBCalendarHelper.getInstance(context));
        }
        return contactRepository;
    }

    /**
     * Builds the root repository from the cached child repositories, calling each getter so the
     * children exist first and are the same instances other callers get.
     */
    public ContactRootRepository getContactRootRepository() {
        if (contactRootRepository == null) {
            contactRootRepository = new ContactRootRepository(context, database, cupboard2, getContactRepository(), getPhoneNumberRepository(), getInternetFieldRepository(),
                    getAddressRepository(), getAdditionalFieldRepository(), getAdditionalAddressFieldRepository(), DBCalendarHelper.getInstance(context),
                    getAdditionalTypeRepository());
        }
        return contactRootRepository;
    }

    /**
     * Cached separately from contactRootRepository and, unlike it, also given the phone-type and
     * address-type repositories, which are built fresh on this first call.
     */
    public EPIMAccountRepository getEPIMAccountRepository() {
        if (epimAccountRepository == null) {
            epimAccountRepository = new EPIMAccountRepository(context, database, cupboard2, getContactRepository(), getPhoneNumberRepository(), getInternetFieldRepository(),
                    getAddressRepository(), getAdditionalFieldRepository(), getPhoneTypeRepository(), getAddressTypeRepository(), getAdditionalAddressFieldRepository(),
                    DBCalendarHelper.getInstance(context), getAdditionalTypeRepository());
        }
        return epimAccountRepository;
    }

    public GroupRepository getGroupRepository() {
        if (groupRepository == null) {
            groupRepository = new GroupRepository(context, database, cupboard2);
        }
        return groupRepository;
    }

    public FieldTypeRepository<InternetType> getInternetTypeRepository() {
        return new FieldTypeRepository<>(context, InternetType.class, InternetField.class, database, cupboard2);
    }

    public FieldTypeRepository<PhoneType> getPhoneTypeRepository() {
        return new FieldTypeRepository<>(context, PhoneType.class, PhoneNumber.class, database, cupboard2);
    }

    /**
     * Runs caller-built SQL and collects the first column of every row as a long. The first column
     * must hold numeric ids, and an empty result gives an empty list.
     */
    public List<Long> getTaskIdList(String query) {
        Cursor cursor = getWritableDatabase().rawQuery(query, new String[]{});
        List<Long> result = new ArrayList<Long>();

        try {
            if (cursor.moveToFirst()) {
                do {
                    result.add(cursor.getLong(0));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return result;
    }

    /**
     * Same as the overload above, but with bind values for the query's placeholders.
     */
    public List<Long> getTaskIdList(String query, String[] args) {
        Cursor cursor = getWritableDatabase().rawQuery(query, args);
        List<Long> result = new ArrayList<>();

        try {
            if (cursor.moveToFirst()) {
                do {
                    result.add(cursor.getLong(0));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return result;
    }

    /**
     * Loads one field type by _id from the table named by model, which must be one of the four
     * type class simple names; any other model name, or a missing row, returns null. The optional
     * columns exist only in some type tables. getColumnIndex returns -1 for a missing column,
     * reading it throws, and the catch falls back to 0 or null. A stored NULL read with getLong
     * gives 0, so parent_id is null only when the column is absent.
     */
    public Type getType(String model, Long id) {
        Cursor cursor = null;

        if (model.equals(PhoneType.class.getSimpleName()))
            cursor = database.query(PhoneType.class.getSimpleName(), null, "_id=" + id, null, null, null, null);
        else if (model.equals(InternetType.class.getSimpleName()))
            cursor = database.query(InternetType.class.getSimpleName(), null, "_id=" + id, null, null, null, null);
        else if (model.equals(AddressType.class.getSimpleName()))
            cursor = database.query(AddressType.class.getSimpleName(), null, "_id=" + id, null, null, null, null);
        else if (model.equals(AdditionalType.class.getSimpleName()))
            cursor = database.query(AdditionalType.class.getSimpleName(), null, "_id=" + id, null, null, null, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    Long globalId = cursor.getLong(cursor.getColumnIndex("global_id"));
                    String type_name = cursor.getString(cursor.getColumnIndex("type_name"));
                    boolean hidden = (cursor.getInt(cursor.getColumnIndex("hidden")) != 0);
                    int content_type;
                    try {
                        content_type = cursor.getInt(cursor.getColumnIndex("content_type"));
                    } catch (Exception ex) {
                        content_type = 0;
                    }
                    Long parent_id;
                    try {
                        parent_id = cursor.getLong(cursor.getColumnIndex("parent_id"));
                    } catch (Exception ex) {
                        parent_id = null;
                    }
                    int parent_section;
                    try {
                        parent_section = cursor.getInt(cursor.getColumnIndex("parent_section"));
                    } catch (Exception ex) {
                        parent_section = 0;
                    }
                    return getType(model, id, globalId, type_name, hidden, content_type, parent_id, parent_section);
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Builds the type object for model from values already read. content_type, parent_id and
     * parent_section are used only for AdditionalType, and an unknown model gives null.
     */
    public Type getType(String model, Long id, Long globalId, String type_name, boolean hidden, int content_type, Long parent_id, int parent_section) {
        Type t = null;

        if (model.equals(PhoneType.class.getSimpleName()))
            t = new PhoneType(id, globalId, type_name, hidden);
        else if (model.equals(InternetType.class.getSimpleName()))
            t = new InternetType(id, globalId, type_name, hidden);
        else if (model.equals(AddressType.class.getSimpleName()))
            t = new AddressType(id, globalId, type_name, hidden);
        else if (model.equals(AdditionalType.class.getSimpleName()))
            t = new AdditionalType(id, globalId, type_name, hidden, content_type, parent_id, parent_section);
        return t;
    }

    /**
     * Order matters: the indexes need the tables, and the default types go in last so the unique
     * global_id index already checks them.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        cupboard2.withDatabase(sqLiteDatabase).createTables();
        createUniqueGlobalIdIndexes(sqLiteDatabase);
        createFullNameIndex(sqLiteDatabase);
        insertDefaultTypes(sqLiteDatabase);
    }

    /**
     * Each step runs when oldVersion < N <= newVersion, so an upgrade from version 1 replays every
     * step in ascending order. Steps before 5 use the legacy table names, step 5 renames the
     * tables to class names, and later steps use the class names.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        if (newVersion >= 2 && oldVersion < 2) {
            sqLiteDatabase.execSQL("ALTER TABLE " + phoneTable + " ADD COLUMN default_for_call INTEGER NOT NULL DEFAULT 0;");
            sqLiteDatabase.execSQL("ALTER TABLE " + phoneTable + " ADD COLUMN default_for_sms INTEGER NOT NULL DEFAULT 0;");
        }
        if (newVersion >= 3 && oldVersion < 3) {
            sqLiteDatabase.execSQL("ALTER TABLE " + CONTACTS_TABLE + " ADD COLUMN picture_uri TEXT;");
        }
        if (newVersion >= 4 && oldVersion < 4) {
            sqLiteDatabase.execSQL("ALTER TABLE " + CONTACTS_TABLE + " ADD COLUMN google_id TEXT DEFAULT NULL;");
            sqLiteDatabase.execSQL("ALTER TABLE " + GROUPS_TABLE + " ADD COLUMN google_id TEXT DEFAULT NULL;");

            sqLiteDatabase.execSQL("ALTER TABLE " + CONTACTS_TABLE + " ADD COLUMN deleted INTEGER NOT NULL DEFAULT 0;");
            sqLiteDatabase.execSQL("ALTER TABLE " + GROUPS_TABLE + " ADD COLUMN deleted INTEGER NOT NULL DEFAULT 0;");

            // Additional fields with id_type 1 or 2 are rewritten from the device's short date
            // format to yyyy-MM-dd. Values that do not parse are left as they are, and the error
            // is only printed.
            Cursor cursor = sqLiteDatabase.query(additionalTable, null, "id_type = ? OR id_type = ?",
                    new String[]{String.valueOf(1), String.valueOf(2)}, null, null, null);
            if (cursor.moveToFirst()) {
                int idColumnIndex = cursor.getColumnIndex("_id");
                int valueColumnIndex = cursor.getColumnIndex("value");
                java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
                SimpleDateFormat outDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                String value;
                ContentValues values;
                do {
                    value = cursor.getString(valueColumnIndex);
                    if (!TextUtils.isEmpty(value)) {
                        try {
                            value = outDateFormat.format(dateFormat.parse(value));
                            values = new ContentValues();
                            values.put("value", value);
                            sqLiteDatabase.update(additionalTable, values, "_id = ?", new String[]{String.valueOf(cursor.getInt(idColumnIndex))});
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        if (newVersion >= 5 && oldVersion < 5) {
            sqLiteDatabase.execSQL("ALTER TABLE " + additionalTable + " RENAME TO " + quoteTable(AdditionalField.class.getSimpleName()));
            sqLiteDatabase.execSQL("ALTER TABLE " + addressesTable + " RENAME TO " + quoteTable(Address.class.getSimpleName()));
            sqLiteDatabase.execSQL("ALTER TABLE " + CONTACTS_TABLE + " RENAME TO " + quoteTable(Contact.class.getSimpleName()));
            sqLiteDatabase.execSQL("ALTER TABLE " + GROUPS_TABLE + " RENAME TO " + quoteTable(Group.class.getSimpleName()));
            sqLiteDatabase.execSQL("ALTER TABLE " + internetFieldsTable + " RENAME TO " + quoteTable(InternetField.class.getSimpleName()));
            sqLiteDatabase.execSQL("ALTER TABLE " + phoneTable + " RENAME TO " + quoteTable(PhoneNumber.class.getSimpleName()));
            sqLiteDatabase.execSQL("ALTER TABLE " + additionalFieldTypesTable + " RENAME TO " + quoteTable(AdditionalType.class.getSimpleName()));
            sqLiteDatabase.execSQL("ALTER TABLE " + addressesFieldTypesTable + " RENAME TO " + quoteTable(AddressType.class.getSimpleName()));
            sqLiteDatabase.execSQL("ALTER TABLE " + internetFieldTypesTable + " RENAME TO " + quoteTable(InternetType.class.getSimpleName()));
            sqLiteDatabase.execSQL("ALTER TABLE " + phoneFieldTypesTable + " RENAME TO " + quoteTable(PhoneType.class.getSimpleName()));
            sqLiteDatabase.execSQL("ALTER TABLE " + membershipTable + " RENAME TO " + quoteTable(GroupMembership.class.getSimpleName()));
        }
        // upgradeTables has to run after the step 5 renames, so it works on the renamed tables,
        // and before the global_id updates below, because it adds the model columns, global_id
        // included, that those updates write.
        if (newVersion >= 5) {
            cupboard2.withDatabase(sqLiteDatabase).upgradeTables();
        }
        if (newVersion >= 5 && oldVersion < 5) {
            // Copying the already-unique _id into global_id lets the unique global_id indexes be
            // created without conflicts.
            sqLiteDatabase.execSQL("UPDATE " + quoteTable(Contact.class.getSimpleName()) + " SET global_id=_id");
            sqLiteDatabase.execSQL("UPDATE " + quoteTable(Group.class.getSimpleName()) + " SET global_id=_id");
            sqLiteDatabase.execSQL("UPDATE " + quoteTable(AdditionalType.class.getSimpleName()) + " SET global_id=_id");
            sqLiteDatabase.execSQL("UPDATE " + quoteTable(AddressType.class.getSimpleName()) + " SET global_id=_id");
            sqLiteDatabase.execSQL("UPDATE " + quoteTable(InternetType.class.getSimpleName()) + " SET global_id=_id");
            sqLiteDatabase.execSQL("UPDATE " + quoteTable(PhoneType.class.getSimpleName()) + " SET global_id=_id");

            createUniqueGlobalIdIndexes(sqLiteDatabase);
        }
        if (newVersion >= 7 && oldVersion < 7) {
            // Removes field rows whose id_type no longer matches any row in the corresponding type
            // table.
            sqLiteDatabase.delete(AdditionalField.class.getSimpleName(),
                    "id_type NOT IN (SELECT _id FROM " + AdditionalType.class.getSimpleName() + ")", null);
            sqLiteDatabase.delete(Address.class.getSimpleName(),
                    "id_type NOT IN (SELECT _id FROM " + AddressType.class.getSimpleName() + ")", null);
            sqLiteDatabase.delete(InternetField.class.getSimpleName(),
                    "id_type NOT IN (SELECT _id FROM " + InternetType.class.getSimpleName() + ")", null);
            sqLiteDatabase.delete(PhoneNumber.class.getSimpleName(),
                    "id_type NOT IN (SELECT _id FROM " + PhoneType.class.getSimpleName() + ")", null);
        }
        if (newVersion >= 8 && oldVersion < 8) {
            sqLiteDatabase.execSQL("UPDATE " + Contact.class.getSimpleName() + " SET picture=null");
        }
        // Clears every hidden flag first, then hides only the listed global ids.
        if (newVersion >= 12 && oldVersion < 12) {
            sqLiteDatabase.execSQL("UPDATE " + quoteTable(AdditionalType.class.getSimpleName()) + " SET hidden=0");
            sqLiteDatabase.execSQL("UPDATE " + quoteTable(AddressType.class.getSimpleName()) + " SET hidden=0");
            sqLiteDatabase.execSQL("UPDATE " + quoteTable(InternetType.class.getSimpleName()) + " SET hidden=0");
            sqLiteDatabase.execSQL("UPDATE " + quoteTable(PhoneType.class.getSimpleName()) + " SET hidden=0");

            sqLiteDatabase.execSQL("UPDATE " + quoteTable(InternetType.class.getSimpleName()) + " SET hidden=1" +
                    " WHERE global_id IN(5,9)");
            sqLiteDatabase.execSQL("UPDATE " + quoteTable(AdditionalType.class.getSimpleName()) + " SET hidden=1" +
                    " WHERE global_id IN(4,5)");
        }
        if (newVersion >= 13 && oldVersion < 13) {
            // Copies one phone number and one internet value with id_type 1, 3, 5 or 6 into
            // columns on the contact row. The correlated subquery takes the first row SQLite
            // returns when a contact has several, and sets NULL when there are none.
            sqLiteDatabase.execSQL("UPDATE " + quoteTable(Contact.class.getSimpleName()) + " SET phone" +
                    "= (SELECT phone FROM " + quoteTable(PhoneNumber.class.getSimpleName()) +
                    " WHERE " + quoteTable(Contact.class.getSimpleName()) + "._id" +
                    "=" + quoteTable(PhoneNumber.class.getSimpleName()) + ".id_contact)");

            sqLiteDatabase.execSQL("UPDATE " + quoteTable(Contact.class.getSimpleName()) + " SET email" +
                    "= (SELECT value FROM " + quoteTable(InternetField.class.getSimpleName()) +
                    " WHERE " + quoteTable(Contact.class.getSimpleName()) + "._id=" + quoteTable(InternetField.class.getSimpleName()) + ".id_contact" +
                    " AND + id_type IN (1,3,5,6))");
        }
        if (newVersion >= 14 && oldVersion < 14) {
            sqLiteDatabase.execSQL("UPDATE " + quoteTable(Group.class.getSimpleName()) + " SET system=0");
            // Renames the four groups named "System Group: ..." to their short names and marks
            // them as system groups, with system_id set to the same short name.
            sqLiteDatabase.execSQL("UPDATE " + quoteTable(Group.class.getSimpleName()) + " SET system=1, system_id=" + quoteTable("Contacts") + ", name=" + quoteTable("Contacts") + " WHERE name=" + quoteTable("System Group: My Contacts"));
            sqLiteDatabase.execSQL("UPDATE " + quoteTable(Group.class.getSimpleName()) + " SET system=1, system_id=" + quoteTable("Friends") + ", name=" + quoteTable("Friends") + " WHERE name=" + quoteTable("System Group: Friends"));
            sqLiteDatabase.execSQL("UPDATE " + quoteTable(Group.class.getSimpleName()) + " SET system=1, system_id=" + quoteTable("Family") + ", name=" + quoteTable("Family") + " WHERE name=" + quoteTable("System Group: Family"));
            sqLiteDatabase.execSQL("UPDATE " + quoteTable(Group.class.getSimpleName()) + " SET system=1, system_id=" + quoteTable("Coworkers") + ", name=" + quoteTable("Coworkers") + " WHERE name=" + quoteTable("System Group: Coworkers"));
        }
        if (newVersion >= 15 && oldVersion < 15) {
            createFullNameIndex(sqLiteDatabase);
        }
        if (newVersion >= 17 && oldVersion < 17) {
            // Additional types with _id 1 and 2, which insertDefaultTypes creates as date types,
            // get content_type 1; then group positions are renumbered as updateGroupIndex does,
            // ordered by the existing positions.
            sqLiteDatabase.execSQL("UPDATE " + quoteTable(AdditionalType.class.getSimpleName()) + " SET content_type" +
                    "=" + String.valueOf(1) + " WHERE _id IN (" + String.valueOf(1) + "," + String.valueOf(2) + ")");
            Cursor cursor = sqLiteDatabase.query(quoteTable(Group.class.getSimpleName()), new String[]{"_id", "id_parent", "position"},
                    "", new String[]{}, null, null, "position ASC");

            //update groups position
            try {
                if (cursor.moveToFirst()) {
                    List<Group> groups = new ArrayList<>(cursor.getCount());
                    int GroupIdIdx = cursor.getColumnIndex("_id");
                    int GroupParentPosIdx = cursor.getColumnIndex("id_parent");
                    int goupPositionIdx = cursor.getColumnIndex("position");
                    do {
                        // Only _id, id_parent and position are read. These Group objects are used
                        // only to compute new positions and are never saved whole.
                        groups.add(new Group(cursor.getLong(GroupIdIdx), null, cursor.getLong(GroupParentPosIdx),
                                "", "", true, "", 0l, false, false, "", cursor.getInt(goupPositionIdx), "", "", "", false));
                    } while (cursor.moveToNext());

                    int position = 0;

                    for (Group group : groups) {
                        if (group.getParentID() <= 0) {
                            position = assignGroupPositions(groups, group, position);
                        }
                    }
                    // All position updates run in one transaction, so they commit together, and an
                    // exception before setTransactionSuccessful rolls all of them back.
                    sqLiteDatabase.beginTransaction();
                    try {
                        for (Group group : groups) {
                            ContentValues values = new ContentValues(1);
                            values.put("position", group.getPosition());

                            sqLiteDatabase.update(quoteTable(Group.class.getSimpleName()), values, "_id=" + group.getId(), null);
                        }

                        sqLiteDatabase.setTransactionSuccessful();
                    } finally {
                        sqLiteDatabase.endTransaction();
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (newVersion >= 18 && oldVersion < 18) {
            // Internet types that already hold global ids 18 to 20 get new global ids first,
            // because the unique global_id index would reject the three new defaults below
            // otherwise.
            String whereClause = "global_id in (18, 19, 20)";
            Cursor cursor = sqLiteDatabase.query(InternetType.class.getSimpleName(), null, whereClause, null, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    do {
                        InternetType it = cupboard2.withCursor(cursor).get(InternetType.class);
                        it.generateNewGlobalId();
                        cupboard2.withDatabase(sqLiteDatabase).put(it);
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            String[] internetTypes = context.getResources().getStringArray(R.array.internet_types);
            ArrayList<Type> types = new ArrayList<>();
            // New hidden internet types take resource indices 17 to 19, keeping global id = index
            // + 1; a null _id lets the database assign the row id.
            types.add(new InternetType(null, 18L, internetTypes[17], true));
            types.add(new InternetType(null, 19L, internetTypes[18], true));
            types.add(new InternetType(null, 20L, internetTypes[19], true));

            types.get(0).updateLastChangedSetEarliest();
            types.get(1).updateLastChangedSetEarliest();
            types.get(2).updateLastChangedSetEarliest();
            cupboard2.withDatabase(sqLiteDatabase).put(types);
        }
        if (newVersion >= 19 && oldVersion < 19) {
            // The hidden _id sets are the default indices insertDefaultTypes creates hidden, plus
            // one.
            sqLiteDatabase.execSQL("UPDATE " + quoteTable(AdditionalType.class.getSimpleName()) + "   SET parent_id=0");
            String whereClause = "_id IN (6,11,12,14)";
            sqLiteDatabase.execSQL("UPDATE " + quoteTable(PhoneType.class.getSimpleName()) + "   SET hidden=1" +
                    " WHERE " + whereClause);
            whereClause = "_id IN (5,9,11,12,13,14)";
            sqLiteDatabase.execSQL("UPDATE " + quoteTable(InternetType.class.getSimpleName()) + "   SET hidden=1" +
                    " WHERE " + whereClause);
        }
    }

    /**
     * Deletes every ContactRef row; there is no filter.
     */
    public void purgeContactRef() {
        database.delete(ContactRef.class.getSimpleName(), null, null);
    }

    /**
     * Deletes every GroupMembership row; there is no filter.
     */
    public void purgeGroupMembership() {
        database.delete(GroupMembership.class.getSimpleName(), null, null);
    }

    /**
     * Resets the default field types, _id 1 to the length of each resource array, to the names,
     * hidden flags and, for additional types, content type and parent settings that
     * insertDefaultTypes uses. Rows are fetched by _id = index + 1, so each default row must still
     * exist. Types beyond the resource arrays are not touched.
     */
    public void recoveryDefaultData() {
        SQLiteRepository repository = getPhoneTypeRepository();
        String[] typeNames = context.getResources().getStringArray(R.array.phone_types);
        for (int i = 0; i < typeNames.length; i++) {
            Type t = (Type) repository.get((long) (i + 1));
            t.setTypeName(typeNames[i]);
            if ((i != 5) && (i != 10) && (i != 11) && (i != 13)){
                t.setHidden(false);
            } else t.setHidden(true);
            t.updateLastChangedSetEarliest();
            repository.update(t);
        }
        repository = getInternetTypeRepository();
        typeNames = context.getResources().getStringArray(R.array.internet_types);
        for (int i = 0; i < typeNames.length; i++) {
            Type t = (Type) repository.get((long) (i + 1));
            t.setTypeName(typeNames[i]);
            if ((i!=4) && (i!=8) && (i!=10) && (i!=11) && (i!=12) && (i!=13))
                t.setHidden(false);
            else t.setHidden(true);
            t.updateLastChangedSetEarliest();
            repository.update(t);
        }
        repository = getAddressTypeRepository();
        typeNames = context.getResources().getStringArray(R.array.address_types);
        for (int i = 0; i < typeNames.length; i++) {
            Type t = (Type) repository.get((long) (i + 1));
            t.setTypeName(typeNames[i]);
            t.updateLastChangedSetEarliest();
            repository.update(t);
        }
        repository = getAdditionalTypeRepository();
        typeNames = context.getResources().getStringArray(R.array.additional_types);
        for (int i = 0; i < typeNames.length; i++) {
            Type t = (Type) repository.get((long) (i + 1));
            t.setTypeName(typeNames[i]);
            ((AdditionalType)t).setParentId(0L);
            ((AdditionalType)t).setParentSection(AdditionalType.SECTION_NONE);
            if (i == 0 || i == 1) ((AdditionalType) t).setContentType(AdditionalType.DATE_CONTENT);
            else ((AdditionalType) t).setContentType(AdditionalType.TEXT_CONTENT);
            if (i == 3 || i == 4) t.setHidden(true);
            else t.setHidden(false);
            t.updateLastChangedSetEarliest();
            repository.update((AdditionalType)t);
        }
    }

    /**
     * Returns an empty list without querying when no search option is enabled; otherwise Cupboard
     * maps each row of the search cursor to a Contact, up to 500 of them.
     */
    public ArrayList<Contact> searchContacts(String mQuery, boolean searchContactName, boolean searchContactCompany, boolean searchContactNotes,
                                                boolean searchPhone, boolean searchInternet, boolean searchAddress, boolean searchAdditionalBasicFields,
                                                boolean searchAdditionalFields, boolean searchTag) {
        ArrayList<Contact> items = new ArrayList<>(0);
        if (searchContactName || searchContactCompany || searchContactNotes ||  searchPhone || searchInternet || searchAddress || searchAdditionalBasicFields || searchAdditionalFields || searchTag ) {
            Cursor c = queryContactsCursor(mQuery, searchContactName, searchContactCompany, searchContactNotes, searchPhone, searchInternet, searchAddress,
                    searchAdditionalBasicFields, searchAdditionalFields, searchTag);
            try {
                items = (ArrayList) (cupboard2.withCursor(c).list(Contact.class));
            } finally {
                if(!c.isClosed()) c.close();
            }
        }
        return items;
    }

    /**
     * Exceptions while mapping rows are swallowed and give an empty list, but an exception from
     * building or running the query itself reaches the caller.
     */
    public ArrayList<Contact> searchDuplicatesContacts() {
        ArrayList<Contact> items = new ArrayList<>(0);

        Cursor c = queryDuplicateContactsCursor();
        try {
            items = (ArrayList) (cupboard2.withCursor(c).list(Contact.class));
        } catch (Exception ignore) {

        } finally {
            if(!c.isClosed()) c.close();
        }
        return items;
    }

    /**
     * Inserts the default types through the shared database, using the same ids and global ids as
     * onCreate.
     */
    public void setDefaultData() {
        insertDefaultTypes(database);
    }

    /**
     * Renumbers every group's position in depth-first pre-order. orderBy sets the order of roots
     * and of siblings; groups with a parent id of 0 or less are roots. With orderBy "name" and
     * roots Beta and Alpha, Alpha's subtree is numbered before Beta's.
     */
    public void updateGroupIndex(String orderBy) {
        Cursor cursor = database.query(quoteTable(Group.class.getSimpleName()), new String[]{"_id", "id_parent", "position"},
                "", new String[]{}, null, null, orderBy);

        //update groups position
        try {
            if (cursor.moveToFirst()) {
                List<Group> groups = new ArrayList<>(cursor.getCount());
                int GroupIdIdx = cursor.getColumnIndex("_id");
                int GroupParentPosIdx = cursor.getColumnIndex("id_parent");
                int goupPositionIdx = cursor.getColumnIndex("position");
                do {
                    groups.add(new Group(cursor.getLong(GroupIdIdx), null, cursor.getLong(GroupParentPosIdx),
                            "", "", true, "", 0l, false, false, "", cursor.getInt(goupPositionIdx), "","", "", false));
                } while (cursor.moveToNext());

                int position = 0;

                for (Group group : groups) {
                    if (group.getParentID() <= 0) {
                        position = assignGroupPositions(groups, group, position);
                    }
                }
                database.beginTransaction();
                try {
                    for (Group group : groups) {
                        ContentValues values = new ContentValues(1);
                        values.put("position", group.getPosition());

                        database.update(quoteTable(Group.class.getSimpleName()), values, "_id=" + group.getId(), null);
                    }

                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Renames only the default types, _id 1 to each array's length, using the resources of the
     * context passed in rather than the helper's own, so a context with another language
     * configuration can be used. Hidden flags and other settings are left as they are.
     */
    public void updateLanguageDefaultData(Context context) {
//        PHONE
        SQLiteRepository<PhoneType> repo = getPhoneTypeRepository();
        String[] typeNames = context.getResources().getStringArray(R.array.phone_types);
        for (int i = 0; i < typeNames.length; i++) {
            PhoneType t = repo.get((long) (i + 1));
            t.setTypeName(typeNames[i]);
            t.updateLastChangedSetEarliest();
            repo.update(t);
        }
//        Internet
        SQLiteRepository<InternetType> itemRepository = getInternetTypeRepository();
        typeNames = context.getResources().getStringArray(R.array.internet_types);
        for (int i = 0; i < typeNames.length; i++) {
            InternetType t = itemRepository.get((long) (i + 1));
            t.setTypeName(typeNames[i]);
            t.updateLastChangedSetEarliest();
            itemRepository.update(t);
        }
//        Address
        FieldTypeRepository<AddressType> addressTypeRepository = getAddressTypeRepository();
        typeNames = context.getResources().getStringArray(R.array.address_types);
        for (int i = 0; i < typeNames.length; i++) {
            AddressType t = addressTypeRepository.get((long) (i + 1));
            t.setTypeName(typeNames[i]);
            t.updateLastChangedSetEarliest();
            addressTypeRepository.update(t);
        }
//        Additional
        SQLiteRepository<AdditionalType> tableOfItems = getAdditionalTypeRepository();
        typeNames = context.getResources().getStringArray(R.array.additional_types);
        for (int i = 0; i < typeNames.length; i++) {
            AdditionalType t = tableOfItems.get((long) (i + 1));
            t.setTypeName(typeNames[i]);
            t.updateLastChangedSetEarliest();
            tableOfItems.update(t);
        }
    }
}
