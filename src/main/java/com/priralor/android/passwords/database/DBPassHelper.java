/*
 * Opens and migrates the local password database as one shared helper, and builds text searches
 * over its password rows. A static Cupboard instance is given the entity classes before any
 * instance exists. The constructor then opens the writable database, which runs onCreate or
 * onUpgrade, and keeps it in a static field that the repository getters and query methods reuse.
 * Searches combine a match on the whole query with a clause built from getSplitQuery, which breaks
 * quoted phrases and AND, OR and NOT operators into alternating terms and operators. Group
 * positions are renumbered depth-first during the version 7 migration and on demand after a sort
 * change.
 */
package com.priralor.android.passwords.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.priralor.android.contacts.database.repository.FieldTypeRepository;
import com.priralor.android.essentialpim.EPIMSQLiteOpenHelper;
import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.essentialpim.SQLiteRepository;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.database.repository.TagRepository;
import com.priralor.android.essentialpim.models.TagRef;
import com.priralor.android.passwords.database.repository.GroupRepository;
import com.priralor.android.passwords.database.repository.PasswordRepository;
import com.priralor.android.passwords.database.repository.PasswordRootRepository;
import com.priralor.android.passwords.fragments.PassPreferenceFragment;
import com.priralor.android.passwords.managers.MasterPasswordManager;
import com.priralor.android.passwords.models.AdditionalField;
import com.priralor.android.passwords.models.AdditionalFieldType;
import com.priralor.android.passwords.models.DeletedGroup;
import com.priralor.android.passwords.models.DeletedPassword;
import com.priralor.android.passwords.models.Group;
import com.priralor.android.passwords.models.GroupMembership;
import com.priralor.android.passwords.models.Password;

import java.util.ArrayList;
import java.util.List;

import nl.qbusict.cupboard.Cupboard;
import nl.qbusict.cupboard.CupboardBuilder;

/**
 * Класс создания/обновления таблиц
 */
public class DBPassHelper extends EPIMSQLiteOpenHelper {
    private static final String TAG = "PassDbAdapter";
    private static final String DB_NAME = "passdb";    // Имя базы данных
    /**
     * Raising this runs onUpgrade, whose steps are keyed to the versions 2, 5 and 7 that
     * introduced them.
     */
    private static final int DB_VERSION = 7;            // Версия базы данных
    /**
     * Legacy table name, used only when upgrading from below version 2 to rename that table to the
     * entity's table.
     */
    private static final String PASSWORDS_TABLE = "Passwords";
    /**
     * Shared by table creation, upgrades, every repository and cursor mapping, so it must know
     * each entity class before first use.
     */
    private static Cupboard cupboard4 = new CupboardBuilder().useAnnotations().build();
    private final Context context;                        // Контекст, в котором используется база

    /**
     * Single shared helper, created on the first getInstance call.
     */
    private static DBPassHelper instance;
    /**
     * Set only once getWritableDatabase returns in the constructor; onCreate and onUpgrade run
     * before that, so they must use the db they are handed.
     */
    private static SQLiteDatabase database;

    static {
        // Runs when the class is loaded, so registration is complete before createTables or
        // upgradeTables can run.
        cupboard4.register(Group.class);
        cupboard4.register(DeletedGroup.class);
        cupboard4.register(Password.class);
        cupboard4.register(DeletedPassword.class);
        cupboard4.register(AdditionalFieldType.class);
        cupboard4.register(AdditionalField.class);
        cupboard4.register(GroupMembership.class);
    }

    /**
     * Private so callers go through getInstance; opening the writable database here creates or
     * upgrades the schema at once.
     */
    private DBPassHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION, cupboard4);
        this.context = context;
        database = getWritableDatabase();
    }

    /**
     * Makes global_id unique in the password, group and additional field type tables; it is called
     * only from onCreate and from the upgrade from below version 2.
     */
    private void createGlobalIdIndexes(SQLiteDatabase db) {
        db.execSQL("create unique index " + Password.class.getSimpleName() + "_global_id_constraint on " +
            quoteTable(Password.class.getSimpleName()) + "(global_id);");
        db.execSQL("create unique index " + Group.class.getSimpleName() + "_global_id_constraint on " +
            quoteTable(Group.class.getSimpleName()) + "(global_id);");
        db.execSQL("create unique index " + AdditionalFieldType.class.getSimpleName() + "_global_id_constraint on " +
                quoteTable(AdditionalFieldType.class.getSimpleName()) + "(global_id);");
    }


    /**
     * Turns an operator query into an extra clause that starts with OR, so it can follow the
     * whole-query match, and appends one bound argument per placeholder it writes, in the same
     * order. It returns an empty string when getSplitQuery yields no terms. For [cat, OR, dog]
     * with only title searched, the clause is roughly OR ((LOWER(title) LIKE ?) OR (LOWER(title)
     * LIKE ?)) with arguments %cat% and %dog%.
     */
    private String buildSearchSelection(String selection,
                                               ArrayList<String> selectionArgs,
                                               boolean byTitle,
                                               boolean byUser,
                                               boolean byNotes,
                                               boolean byUrl,
                                               boolean byAdditional,
                                               boolean byTag) {
        ArrayList<String> splitArray = new ArrayList<>();
        TagRepository tagRepository = DBEpimHelper.getInstance(context).getTagRepository();
        splitArray = getSplitQuery(selection, splitArray);
        String encrypted = "";
        if (splitArray.isEmpty())
        {
            return "";
        }
        String splitSelection = " OR (";
        for (int i = 0; i < splitArray.size(); i++)
        {
            // A leading NOT marker from getSplitQuery is written before the term's group, and the
            // index moves on to the term itself.
            if (splitArray.get(i) == " NOT ")
            {
                splitSelection = splitSelection + splitArray.get(i);
                i++;
            }
            try {
                // Each term is encrypted on its own because username, notes and url are matched by
                // prefix against the encrypted form of the text.
                encrypted = MasterPasswordManager.getInstance(context).encryptString(splitArray.get(i));
            } catch (Exception e) {
                e.printStackTrace();
            }
            splitSelection = splitSelection + "(";
            if (byTitle) {
                splitSelection = splitSelection + " LOWER(title) LIKE ? ";
                selectionArgs.add("%" + splitArray.get(i).toLowerCase() + "%");
            }
            if (byUser) {
                // An OR is written only if an earlier field condition already stands in this
                // group; the same check repeats for each later field.
                if(byTitle) {
                    splitSelection += " OR ";
                }
                splitSelection = splitSelection + "username LIKE ? ";
                selectionArgs.add(encrypted + "%");
            }
            if (byNotes) {
                if (byTitle || byUser) {
                    splitSelection += " OR ";
                }
                splitSelection = splitSelection + "notes LIKE ? ";
                selectionArgs.add(encrypted + "%");
            }
            if (byUrl) {
                if(byTitle || byUser || byNotes) {
                    splitSelection += " OR ";
                }
                splitSelection = splitSelection + "url LIKE ? ";
                selectionArgs.add(encrypted + "%");
            }
            if (byTag) {
                // Tag matches are resolved to password ids first and inlined into the SQL, so this
                // branch adds no bound argument.
                List<Long> passwordsIds = tagRepository.getTagReferenceIdList(TagRef.PASSWORDS, splitArray.get(i));
                if (byTitle || byUser || byNotes || byUrl) {
                    splitSelection += " OR ";
                }
                splitSelection = splitSelection + "_id IN (" + SQLiteRepository.getCommaSeparatedIdList(passwordsIds) + ") ";
            }
            if (byAdditional) {
                if (byTitle || byUser || byNotes || byUrl || byTag) {
                    splitSelection += " OR ";
                }
                splitSelection = splitSelection + "_id IN (SELECT id_password FROM " + quoteTable(AdditionalField.class.getSimpleName()) + " WHERE LOWER(value) LIKE ?) ";
                selectionArgs.add("%" + splitArray.get(i).toLowerCase() + "%");
            }
            splitSelection += " ) ";
            // The list alternates term and operator; this step moves onto the operator, which is
            // copied between groups, and the loop's own increment lands on the next term.
            i++;
            if (i < splitArray.size())
            {
                splitSelection = splitSelection + splitArray.get(i);
            }
        }
        // Closes the bracket opened by the initial OR.
        splitSelection += ")";
        return splitSelection;
    }

    /**
     * Uses the application context so the single instance does not hold a shorter-lived context;
     * the first call also opens the database.
     */
    public static DBPassHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DBPassHelper(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Each getter builds a new repository around the shared database and Cupboard; none of them
     * are cached here.
     */
    public SQLiteBaseObjectRepository<AdditionalField> getAdditionalFieldRepository() {
        return new SQLiteBaseObjectRepository<>(context, AdditionalField.class, database, cupboard4);
    }

    public FieldTypeRepository<AdditionalFieldType> getAdditionalTypeRepository() {
        return new FieldTypeRepository<>(context, AdditionalFieldType.class, AdditionalField.class, database, cupboard4);
    }

    public GroupRepository getGroupRepository() {
        return new GroupRepository(context, database, cupboard4);
    }

    public PasswordRepository getPasswordRepository() {
        return new PasswordRepository(context, database, cupboard4);
    }

    public PasswordRootRepository getPasswordRootRepository() {
        // The root repository gets fresh password and additional field repositories over the same
        // database.
        return new PasswordRootRepository(context, database, cupboard4, getPasswordRepository(), getAdditionalFieldRepository());
    }

    /**
     * Clears and refills the given list with terms and operator markers in alternating order, and
     * returns that same list. Operators count only in upper case and between spaces; a query with
     * no quote and no NOT, OR or AND text yields an empty list, which callers read as no operator
     * search. Example: big cat OR dog gives [big cat, OR, dog], and a NOT b gives [a, AND NOT, b].
     */
    public ArrayList<String> getSplitQuery(String unparsedString, ArrayList<String> splitArray) {
        String copy;
        String buffer;
        splitArray.clear();
        if (!unparsedString.contains("\"")
            && !unparsedString.contains("NOT")
            && !unparsedString.contains("OR")
            && !unparsedString.contains("AND"))
        {
            return splitArray;
        }
        // Collapses runs of two or more space characters into one, so operators can be found by
        // their single surrounding spaces.
        copy = unparsedString.replaceAll("\\p{javaSpaceChar}{2,}", " ");
        // A leading space lets a starting NOT be found as " NOT " in the loop below, where it
        // becomes a bare NOT marker; NOT cat gives [NOT, cat].
        if (copy.startsWith("NOT ")) {
            copy = " " + copy;
        }
        // When the first quote is at the end of the text, a lone quote gives no terms and
        // otherwise the last character is cut off.
        if (copy.indexOf("\"") == copy.trim().length() - 1)
        {
            if (copy.trim().length() == 1)
            {
                return splitArray;
            }
            else
            {
                copy = copy.substring(0, copy.length() - 1);
            }
        }
        // A query that is one quoted phrase, or only opens a quote, becomes a single term with its
        // quotes removed.
        if (copy.trim().startsWith("\"")
            && (copy.trim().indexOf('\"', 1) == -1 || copy.trim().indexOf('\"', 1) == copy.trim().length() - 1))
        {
            splitArray.add(copy.replaceAll("\"", "").trim());
            return splitArray;
        }
        // A trailing operator with nothing after it is dropped; the longer forms still match
        // because none of the endings tested before them is a suffix of them.
        if (copy.endsWith(" AND "))
        {
            copy = copy.substring(0, copy.lastIndexOf(" AND "));
        }
        else
        if (copy.endsWith(" OR "))
        {
            copy = copy.substring(0, copy.lastIndexOf(" OR "));
        }
        else
        if (copy.endsWith(" AND NOT "))
        {
            copy = copy.substring(0, copy.lastIndexOf(" AND NOT "));
        }
        else
        if (copy.endsWith(" OR NOT "))
        {
            copy = copy.substring(0, copy.lastIndexOf(" OR NOT "));
        }
        else
        if (copy.endsWith(" NOT "))
        {
            copy = copy.substring(0, copy.lastIndexOf(" NOT "));
        }

        // If trimming left no operator or quote, the whole text is one term.
        if (!(copy.contains("\"") || copy.contains(" OR ") || copy.contains(" AND ") || copy.contains(" NOT ")))
        {
            splitArray.add(copy.trim());
            return splitArray;
        }
        // buffer collects the words of the term being built until an operator or the end of the
        // text closes it.
        buffer = "";

        while(copy.contains(" ") || copy.contains("\"")) {
            int indexSpace = copy.indexOf(" ");
            int indexQuote = copy.indexOf("\"");

            // A quote before the next space starts a phrase: its text up to the closing quote
            // joins the buffer with quotes stripped, so spaces inside it are never read as
            // operators. For "big cat" OR dog, the buffer becomes big cat and the rest becomes "
            // OR dog".
            if (indexQuote != -1 && (indexQuote < indexSpace || indexSpace == -1)) {
                // Same rule as the single-phrase check above: the rest is one phrase or an
                // unclosed quote, so all of it joins the buffer.
                if (copy.trim().startsWith("\"") && (copy.trim().indexOf('\"', 1) == -1 || copy.trim().indexOf('\"', 1) == copy.trim().length() - 1)) {
                    buffer = buffer + copy.replaceAll("\"", "");
                    copy = "";
                } else {
                    buffer = buffer + copy.substring(0, copy.indexOf('\"', 1));
                    copy = copy.substring(copy.indexOf('\"', 1) + 1);
                    buffer = buffer.replaceAll("\"", "");
                }
                continue;
            }
            // Longer operators are tested first so AND NOT and OR NOT are not cut short to AND or
            // OR; the length given is the operator's character count, used again to skip past it.
            if (copy.regionMatches(false, indexSpace, " AND NOT ", 0, 9))
            {
                String takeString = buffer + copy.substring(0, indexSpace);
                copy = copy.substring(indexSpace + 9);
                splitArray.add(takeString);
                splitArray.add(" AND NOT ");
            }
            else
            if (copy.regionMatches(false, indexSpace, " OR NOT ", 0, 8))
            {
                String takeString = buffer + copy.substring(0, indexSpace);
                copy = copy.substring(indexSpace + 8);
                splitArray.add(takeString);
                splitArray.add(" OR NOT ");
            }
            else
            if (copy.regionMatches(false, indexSpace, " OR ", 0, 4))
            {
                String takeString = buffer + copy.substring(0, indexSpace);
                copy = copy.substring(indexSpace + 4);
                splitArray.add(takeString);
                splitArray.add(" OR ");
            }
            else
            if (copy.regionMatches(false, indexSpace, " AND ", 0, 5))
            {
                String takeString = buffer + copy.substring(0, indexSpace);
                copy = copy.substring(indexSpace + 5);
                splitArray.add(takeString);
                splitArray.add(" AND ");
            }
            else
            if (copy.regionMatches(false, indexSpace, " NOT ", 0, 5))
            {

                // NOT after a term means AND NOT; NOT with no term before it, as at the start,
                // stays a bare NOT marker.
                if (!(buffer + copy.substring(0, indexSpace)).isEmpty())
                {
                    String takeString = buffer + copy.substring(0, indexSpace);
                    copy = copy.substring(indexSpace + 5);
                    splitArray.add(takeString);
                    splitArray.add(" AND NOT ");
                }
                else
                {
                    copy = copy.substring(indexSpace + 5);
                    splitArray.add(" NOT ");
                }
            }
            else
            {
                // A space that does not start an operator stays inside the term, so several words
                // form one term.
                buffer += copy.substring(0, indexSpace + 1);
                copy = copy.substring(indexSpace + 1);
                continue;
            }
            // The term just closed has been added, so the next term starts empty.
            buffer = "";

        }
        // Whatever follows the last operator, joined to any buffered words, is the final term.
        buffer = buffer + copy.trim();
        splitArray.add(buffer);
        return splitArray;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creates every registered table first, because the unique global_id indexes need those
        // tables.
        cupboard4.withDatabase(db).createTables();
        createGlobalIdIndexes(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The old table is renamed before upgradeTables so Cupboard updates the existing rows
        // instead of creating an empty table beside them.
        if (newVersion >= 2 && oldVersion < 2) {
            // Rename old Passwords table
            db.execSQL("ALTER TABLE " + PASSWORDS_TABLE + " RENAME TO " + quoteTable(Password.class.getSimpleName()));
        }

        // Runs on every upgrade to version 2 or later, so columns added to registered entities
        // reach existing tables.
        if (newVersion >= 2) {
            cupboard4.withDatabase(db).upgradeTables();
        }

        // Runs after upgradeTables because global_id must exist before it is filled and indexed;
        // copying _id gives each existing row a distinct global_id for the unique index.
        if (newVersion >= 2 && oldVersion < 2) {
            // Fill Passwords (old) table with global id
            db.execSQL("UPDATE " + quoteTable(Password.class.getSimpleName()) + " SET global_id=_id");

            // Create unique global id indexes for Passwords, Groups and AdditionalFieldTypes tables
            createGlobalIdIndexes(db);
        }

        if (newVersion >= 5 && oldVersion < 5) {
            // Reset hidden flag for additional field types.
            db.execSQL("UPDATE " + quoteTable(AdditionalFieldType.class.getSimpleName()) + " SET hidden=0");
        }

        // Same renumbering as updateGroupIndex ordered by position, but on the db handed in, since
        // the shared field is not yet set while the constructor is still opening the database.
        if (newVersion >= 7 && oldVersion < 7) {
            String table = quoteTable(Group.class.getSimpleName());
            Cursor cursor = db.query(table, new String[]{"_id", "id_parent", "position"}, "", new String[]{},
                    null, null, "position ASC");
            try {
                if (cursor.moveToFirst()) {
                    // Only id, parent and position are read; the other Group fields are
                    // placeholders and are never written back.
                    List<Group> myGroups = new ArrayList<>(cursor.getCount());
                    int id_index = cursor.getColumnIndex("_id");
                    int parent_index = cursor.getColumnIndex("id_parent");
                    int pos_index = cursor.getColumnIndex("position");
                    do {
                        myGroups.add(new Group(cursor.getLong(id_index), null, "", 0L, cursor.getLong(parent_index),
                                false, cursor.getInt(pos_index)));
                    } while (cursor.moveToNext());
                    int current = 0;
                    for (Group group : myGroups) {
                        // Roots, with a parent id of zero or less, start each subtree; a group
                        // whose positive parent id is not in the list is never reached and keeps
                        // the position it was read with.
                        if (group.getParentID() <= 0) {
                            current = assignPositions(myGroups, group, current);
                        }
                    }
                    // All position updates are committed together, so an error leaves the earlier
                    // positions in place.
                    db.beginTransaction();
                    try {
                        for (Group group : myGroups) {
                            ContentValues values = new ContentValues(1);
                            values.put("position", group.getPosition());
                            db.update(quoteTable(Group.class.getSimpleName()), values, "_id=" + group.getId(), null);
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }
    }

    // Numbers the group and its subgroups depth-first, returns the next free position
    private int assignPositions(List<Group> myGroups, Group group, int pos) {
        // pos++ gives this group the current value and hands the next one to its children.
        group.setPosition(pos++);
        // Children are visited in list order, which is the query's sort order, so siblings keep
        // that order. Example: roots A and B with C under A, listed A, B, C, become A=0, C=1, B=2.
        for (Group g : myGroups) {
            if (g.getParentID() == group.getId()) {
                pos = assignPositions(myGroups, g, pos);
            }
        }
        return pos;
    }


    /**
     * A null selection returns all passwords sorted by title, ignoring case. Otherwise title and
     * additional field values match as lower-case substrings, while username, notes and url match
     * by prefix against the encrypted selection. The clause for the whole selection comes first
     * and the operator clause from buildSearchSelection follows, with arguments appended in the
     * same order as their placeholders.
     */
    public Cursor queryPasswords(String selection,
                                                  boolean byTitle,
                                                  boolean byUser,
                                                  boolean byNotes,
                                                  boolean byUrl,
                                                  boolean byAdditional,
                                                  boolean byTag) {
        if (selection == null) {
            return database.query(Password.class.getSimpleName(), null, null, null, null, null, "UPPER(title) ASC");
        }
        ArrayList<String> selectionArgs = new ArrayList<>();
        String encoded = "";
        String sqlQuery = "SELECT * FROM " + Password.class.getSimpleName() + " WHERE ";

        try {
            encoded = MasterPasswordManager.getInstance(context).encryptString(selection);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (byTitle) {
            sqlQuery = sqlQuery + " LOWER(title) LIKE ? ";
            selectionArgs.add("%" + selection.toLowerCase() + "%");
        }
        if (byUser) {
            if (byTitle) {
                sqlQuery += " OR ";
            }
            sqlQuery = sqlQuery + "username LIKE ? ";
            selectionArgs.add(encoded + "%");
        }
        if (byNotes) {
            if (byTitle || byUser) {
                sqlQuery += " OR ";
            }
            sqlQuery = sqlQuery + "notes LIKE ? ";
            selectionArgs.add(encoded + "%");
        }
        if (byUrl) {
            if(byTitle || byUser || byNotes) {
                sqlQuery += " OR ";
            }
            sqlQuery = sqlQuery + "url LIKE ? ";
            selectionArgs.add(encoded + "%");
        }
        if (byTag) {
            TagRepository tagRepository = DBEpimHelper.getInstance(context).getTagRepository();
            List<Long> passwordsIds = tagRepository.getTagReferenceIdList(TagRef.PASSWORDS, selection);
            if (byTitle || byUser || byNotes || byUrl) {
                sqlQuery += " OR ";
            }
            sqlQuery = sqlQuery + "_id IN (" + SQLiteRepository.getCommaSeparatedIdList(passwordsIds) + ") ";
        }
        if (byAdditional) {
            if (byTitle || byUser || byNotes || byUrl || byTag) {
                sqlQuery += " OR ";
            }
            sqlQuery = sqlQuery + "_id IN (SELECT id_password FROM " + quoteTable(AdditionalField.class.getSimpleName()) + " WHERE LOWER(value) LIKE ?) ";
            selectionArgs.add("%" + selection.toLowerCase() + "%");
        }
        sqlQuery += buildSearchSelection(selection, selectionArgs, byTitle, byUser, byNotes, byUrl, byAdditional, byTag);
        // With no field chosen the WHERE clause would be empty, so it is replaced by WHERE 0,
        // which returns no rows; no arguments were added in that case.
        if (!(byTitle || byUser || byNotes || byUrl || byTag || byAdditional)) {
            sqlQuery = "SELECT * FROM " + Password.class.getSimpleName() + " WHERE 0";
        }

        String[] array = new String[selectionArgs.size()];
        final String[] arrayArgs = selectionArgs.toArray(array);
        return database.rawQuery(sqlQuery, arrayArgs);
    }

    /**
     * Runs queryPasswords and maps each row to a Password, closing the cursor even if the mapping
     * throws.
     */
    public List<Password> searchPasswords(String selection,
                                          boolean byTitle,
                                          boolean byUser,
                                          boolean byNotes,
                                          boolean byUrl,
                                          boolean byAdditional,
                                          boolean byTag) {
        final Cursor cursor = queryPasswords(selection, byTitle, byUser, byNotes, byUrl, byAdditional, byTag);
        try {
            return cupboard4.withCursor(cursor).list(Password.class);
        } finally {
            cursor.close();
        }
    }

    /**
     * Maps the sort preference to an ORDER BY clause; any other value leaves positions unchanged.
     */
    public void updateGroupIndex(int sortType) {
        if (sortType == PassPreferenceFragment.SORT_BY_TITLE) {
            updateGroupIndex("LOWER(name)");
        } else if (sortType == PassPreferenceFragment.SORT_BY_LAST_CHANGE) {
            updateGroupIndex("updated DESC");
        }
    }

    /**
     * Reads groups in the given order, renumbers them depth-first from the roots so each group
     * comes right before its subgroups, and writes all positions back in one transaction. orderBy
     * is placed into the query as SQL text, and an empty table changes nothing.
     */
    public void updateGroupIndex(String orderBy) {
        SQLiteDatabase db = database;
        String table = quoteTable(Group.class.getSimpleName());
        Cursor cursor = db.query(table, new String[]{"_id", "id_parent", "position"}, "", new String[]{},
                null, null, orderBy);
        try {
            if (cursor.moveToFirst()) {
                List<Group> myGroups = new ArrayList<>(cursor.getCount());
                int id_index = cursor.getColumnIndex("_id");
                int parent_index = cursor.getColumnIndex("id_parent");
                int pos_index = cursor.getColumnIndex("position");
                do {
                    myGroups.add(new Group(cursor.getLong(id_index), null, "", 0L, cursor.getLong(parent_index),
                            false, cursor.getInt(pos_index)));
                } while (cursor.moveToNext());
                int current = 0;
                for (Group group : myGroups) {
                    if (group.getParentID() <= 0) {
                        current = assignPositions(myGroups, group, current);
                    }
                }
                database.beginTransaction();
                try {
                    for (Group group : myGroups) {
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

}
