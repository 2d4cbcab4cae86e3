/*
 * Opens the notes SQLite database as one shared helper, creates and migrates its schema, and runs
 * text and tag searches over notes. A static Cupboard, registered with the five model classes,
 * creates and upgrades tables and maps rows to objects. getInstance builds the helper once, and
 * its constructor opens the writable database into a static field that the repository getters and
 * query methods share. onCreate builds the tables, the unique global_id and drive_id indexes and a
 * default tree. onUpgrade applies version steps in ascending order, and searchNotes merges title,
 * tag and sheet matches, keyed by note id.
 */
package com.priralor.android.notes.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.priralor.android.essentialpim.EPIMSQLiteOpenHelper;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.essentialpim.SQLiteRepository;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.models.TagRef;
import com.priralor.android.notes.database.repository.NoteRepository;
import com.priralor.android.notes.database.repository.SheetRepository;
import com.priralor.android.notes.database.repository.TrashRepository;
import com.priralor.android.notes.database.repository.TreeRepository;
import com.priralor.android.notes.models.Media;
import com.priralor.android.notes.models.Note;
import com.priralor.android.notes.models.Sheet;
import com.priralor.android.notes.models.Trash;
import com.priralor.android.notes.models.Tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.qbusict.cupboard.Cupboard;
import nl.qbusict.cupboard.CupboardBuilder;

public class DBNotesHelper extends EPIMSQLiteOpenHelper {
    private static final String TAG = DBNotesHelper.class.getSimpleName();

    private static final String DB_NAME = "notesdb";
    /**
     * Steps in onUpgrade are gated up to version 18, so going from 18 to this value runs only the
     * upgradeTables call.
     */
    private static final int DB_VERSION = 19;

    /**
     * These plural names are the pre-version-6 table names; only the upgrade steps below version 6
     * use them, and step 6 renames the tables to the model class names.
     */
    private static final String TREES_TABLE = "Trees";
    private static final String NOTES_TABLE = "Notes";
    private static final String SHEETS_TABLE = "Sheets";
    private static final String TRASHES_TABLE = "Trashes";

    //limit of ids in the "IN (...)" clause used in searchNotes()
    private static final int MAX_ID_COUNT = 999;

    /**
     * Shared by onCreate, onUpgrade and every repository; classes must be registered before
     * createTables or upgradeTables so that their tables are included.
     */
    private static Cupboard cupboard3 = new CupboardBuilder().
            useAnnotations().
            build();

    static {
        cupboard3.register(Note.class);
        cupboard3.register(Sheet.class);
        cupboard3.register(Trash.class);
        cupboard3.register(Tree.class);
        cupboard3.register(Media.class);
    }

    /**
     * Assigned only by getInstance; the static database field below is likewise null until that
     * first call returns.
     */
    private static DBNotesHelper instance = null;

    private final Context context;
    private static SQLiteDatabase database;

    /**
     * context is assigned before getWritableDatabase, because that call may run onCreate, which
     * needs the context for the default tree title.
     */
    private DBNotesHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION, cupboard3);
        this.context = context;
        database = getWritableDatabase();
    }

    /**
     * Called only from onCreate; Trash is indexed here but not Media, the reverse of the global_id
     * set below.
     */
    private void createDriveIdIndexes(SQLiteDatabase db) {
        db.execSQL("create unique index "+Note.class.getSimpleName()+"_drive_id_constraint on "+quoteTable(Note.class.getSimpleName())+"(" + "drive_id"+");");
        db.execSQL("create unique index "+Sheet.class.getSimpleName()+"_drive_id_constraint on "+quoteTable(Sheet.class.getSimpleName())+"(" + "drive_id"+");");
        db.execSQL("create unique index "+Tree.class.getSimpleName()+"_drive_id_constraint on "+quoteTable(Tree.class.getSimpleName())+"(" + "drive_id"+");");
        db.execSQL("create unique index "+Trash.class.getSimpleName()+"_drive_id_constraint on "+quoteTable(Trash.class.getSimpleName())+"(" + "drive_id"+");");
    }

    /**
     * Used by onCreate and by the version 6 upgrade step, which runs it only after every row has
     * been given a distinct global_id.
     */
    private void createGlobalIdIndexes(SQLiteDatabase db) {
        db.execSQL("create unique index "+Note.class.getSimpleName()+"_global_id_constraint on "+quoteTable(Note.class.getSimpleName())+"(" + "global_id"+");");
        db.execSQL("create unique index "+Sheet.class.getSimpleName()+"_global_id_constraint on "+quoteTable(Sheet.class.getSimpleName())+"(" + "global_id"+");");
        db.execSQL("create unique index "+Tree.class.getSimpleName()+"_global_id_constraint on "+quoteTable(Tree.class.getSimpleName())+"(" + "global_id"+");");
        db.execSQL("create unique index "+Media.class.getSimpleName()+"_global_id_constraint on "+quoteTable(Media.class.getSimpleName())+"(" + "global_id"+");");
    }

    /**
     * extract and prepare condition string from search query
     * Runs of spaces are replaced with one space.
     * If the query ends with quote, it is removed.
     * If query consists of the only quoted statement it is matched as a whole without the quotes.
     * Otherwise split to words and operators (AND, OR, NOT) and build where statement.
     * Except that, every statement in quotes is stored as one string and not split to words.
     * Returns an empty string if the query has no quotes or operators.
     */
    private String buildSearchClause(String query, String nameColumns, ArrayList<String> selectionArgs) {
        // The test is case-sensitive and matches substrings, so a word such as ORANGE also enters
        // this branch, while lowercase "and" is treated as plain text; the returned clause starts
        // with " OR (" so callers append it to a LIKE condition they already built.
        if (query.contains("\"") || query.contains("NOT") || query.contains("OR") || query.contains("AND")) {
            String expression, statement, statementFinal = "";
            // Collapsing runs of spaces lets the operator checks below assume exactly one space on
            // each side, as in " AND ".
            expression = query.replaceAll("\\p{javaSpaceChar}{2,}", " ");
            // A leading "NOT " gets a space in front so the " NOT " match below, which expects a
            // space before the operator, also finds it at the start.
            expression = expression.startsWith("NOT ") ? " "+expression : expression;
            // When the query has no leading space, this means its only quote is the last
            // character; for example cat" becomes cat, and a lone quote yields an empty clause.
            if(expression.indexOf("\"") == expression.trim().length()-1) {
                if(expression.trim().length() == 1)
                    return "";
                else
                    expression = expression.substring(0, expression.length()-1);
            }
            // The whole query is one quoted phrase, with or without a closing quote: "red car"
            // adds the argument %red car% under " OR ( title LIKE ?)".
            if (expression.trim().startsWith("\"") && (expression.trim().indexOf('\"', 1) == -1 || expression.trim().indexOf('\"', 1) == expression.trim().length()-1)) {
                statement = expression.replaceAll("\"", "");
                statementFinal = " OR ( " + nameColumns + " LIKE ?)";
                selectionArgs.add("%" + statement.trim() + "%");
            } else {
                // A trailing operator with nothing after it is dropped, so "cat AND " is searched
                // as "cat"; the longer " AND NOT " and " OR NOT " end in "NOT " rather than " AND
                // " or " OR ", so the order of checks does not clash.
                if (expression.endsWith(" AND ")) {
                    expression = expression.substring(0, expression.lastIndexOf(" AND "));
                } else if (expression.endsWith(" OR ")) {
                    expression = expression.substring(0, expression.lastIndexOf(" OR "));
                } else if (expression.endsWith(" AND NOT ")) {
                    expression = expression.substring(0, expression.lastIndexOf(" AND NOT "));
                } else if (expression.endsWith(" OR NOT ")) {
                    expression = expression.substring(0, expression.lastIndexOf(" OR NOT "));
                } else if (expression.endsWith(" NOT ")) {
                    expression = expression.substring(0, expression.lastIndexOf(" NOT "));
                }
                statementFinal = statementFinal + " OR ( ";
                statement = "";
                if (!(!expression.contains("\"") && !expression.contains(" OR ") && !expression.contains(" AND ") && !expression.contains(" NOT "))) {
                    // Each pass consumes text up to the next space or quoted phrase; statement
                    // gathers the current term across plain spaces until an operator ends it and
                    // adds it as one argument.
                    while (expression.contains(" ") || expression.contains("\"")) {
                        int spaceIndex = expression.indexOf(" ");
                        int quoteIndex = expression.indexOf("\"");
                        // Taken when the next space comes before any quote, or when there is no
                        // quote left.
                        if (quoteIndex == -1 || (quoteIndex >= spaceIndex && spaceIndex != -1)) {
                            // Longer operators are tested first so " AND NOT " is not read as "
                            // AND " followed by a word NOT; the match is case-sensitive.
                            if (expression.regionMatches(false, spaceIndex, " AND NOT ", 0, 9)) {
                                statement = statement + expression.substring(0, spaceIndex);
                                expression = expression.substring(spaceIndex + 9);
                                statementFinal = statementFinal + nameColumns + " LIKE ? AND NOT ";
                                selectionArgs.add("%" + statement + "%");
                                statement = "";
                            } else if (expression.regionMatches(false, spaceIndex, " OR NOT ", 0, 8)) {
                                statement = statement + expression.substring(0, spaceIndex);
                                expression = expression.substring(spaceIndex + 8);
                                statementFinal = statementFinal + nameColumns + " LIKE ? OR NOT ";
                                selectionArgs.add("%" + statement + "%");
                                statement = "";
                            } else if (expression.regionMatches(false, spaceIndex, " OR ", 0, 4)) {
                                statement = statement + expression.substring(0, spaceIndex);
                                expression = expression.substring(spaceIndex + 4);
                                statementFinal = statementFinal + nameColumns + " LIKE ? OR ";
                                selectionArgs.add("%" + statement + "%");
                                statement = "";
                            } else if (expression.regionMatches(false, spaceIndex, " AND ", 0, 5)) {
                                statement = statement + expression.substring(0, spaceIndex);
                                expression = expression.substring(spaceIndex + 5);
                                statementFinal = statementFinal + nameColumns + " LIKE ? AND ";
                                selectionArgs.add("%" + statement + "%");
                                statement = "";
                            } else if (expression.regionMatches(false, spaceIndex, " NOT ", 0, 5)) {
                                if (statement + expression.substring(0, spaceIndex) != "") {
                                    statement = statement + expression.substring(0, spaceIndex);
                                    expression = expression.substring(spaceIndex + 5);
                                    statementFinal = statementFinal + nameColumns + " LIKE ? AND NOT ";
                                    selectionArgs.add("%" + statement + "%");
                                    statement = "";
                                } else {
                                    expression = expression.substring(spaceIndex + 5);
                                    statementFinal = statementFinal + " NOT ";
                                    statement = "";
                                }
                            } else {
                                // A plain space stays inside the term: "red car OR bike" gives "
                                // OR ( title LIKE ? OR title LIKE ?)" with arguments %red car% and
                                // %bike%.
                                statement = statement + expression.substring(0, spaceIndex + 1);
                                expression = expression.substring(spaceIndex + 1);
                            }
                        } else {
                            // The quote comes first; if the rest is a single phrase running to the
                            // end, it completes the term and empties the expression.
                            if (expression.trim().startsWith("\"") && (expression.trim().indexOf('\"', 1) == -1 || expression.trim().indexOf('\"', 1) == expression.trim().length()-1)) {
                                statement = statement + expression.replaceAll("\"", "");
                                expression = "";
                            } else {
                                // Otherwise the text up to the closing quote joins the term
                                // without its quotes: "a b" OR c yields arguments %a b% and %c%.
                                statement = statement + expression.substring(0, expression.indexOf('\"', 1));
                                statement = statement.replaceAll("\"", "");
                                expression = expression.substring(expression.indexOf('\"', 1) + 1);
                            }
                        }
                    }
                }
                // The last term is the gathered statement plus whatever text is left, and it
                // closes the group opened above.
                statementFinal = statementFinal + nameColumns + " LIKE ?)";
                selectionArgs.add("%" + statement + expression.trim() + "%");
            }
            return statementFinal;
        } else {
            return "";
        }
    }

    /**
     * Assigns positions to the note and its descendants using pre-order tree traverse
     * and returns the next free position
     */
    private int assignPositions(List<Note> allNotes, Note note, int position) {
        // Pre-order numbering with children visited in list order: for A with children B and C,
        // and D a child of B, the positions are A=0, B=1, D=2, C=3 and the method returns 4.
        note.setPosition(position);
        position++;

        // Each call scans the whole list to find children, so each level of the tree costs a full
        // pass.
        for (Note note1 : allNotes) {
            if (note1.getParentId() == note.getId()) {
                position = assignPositions(allNotes, note1, position);
            }
        }

        return position;
    }

    /**
     * Writes through the db passed to onCreate, because the static database field is assigned only
     * after getWritableDatabase returns in the constructor.
     */
    private void insertDefaultTree(SQLiteDatabase db) {
        Tree tree = new Tree(null, null, context.getString(R.string.default_tree_title, 1), 0, null);
        tree.updateLastChanged();
        cupboard3.withDatabase(db).put(tree);
    }

    /**
     * synchronized so concurrent first calls build only one helper; keeping the application
     * context stops the singleton from holding on to a short-lived component's context.
     */
    public static synchronized DBNotesHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DBNotesHelper(context.getApplicationContext());
        }
        return instance;
    }


    /**
     * Reads a sheet's codedtext in slices of PAGE_SIZE characters via substr so no single cursor
     * row has to hold the whole text; if no row matches, length stays -1 and an empty string is
     * returned.
     */
    public String findCodedText(Long id) {
        final int PAGE_SIZE = 1000000;
        Cursor cursor = database.query(true, Sheet.class.getSimpleName(), new String[]{"length(" + "codedtext"+")"}, "_id" + " LIKE ?",
                new String[]{id.toString()}, null, null, null, null);
        int length = -1;
        if(cursor.moveToFirst()) {
            length = cursor.getInt(0);
        }
        cursor.close();
        StringBuilder codedText = new StringBuilder();
        // With a length of 2,500,000 the loop reads from characters 1, 1,000,001 and 2,000,001 and
        // ends with start at 3,000,000.
        if(length > 0) {
            int start = 0;
            do {
                cursor = database.query(true, Sheet.class.getSimpleName(),
                        new String[]{"substr(" + "codedtext" + ", " + (start + 1) + ", " + PAGE_SIZE + ")"}, "_id" + " LIKE ?",
                        new String[]{id.toString()}, null, null, null, null);
                start += PAGE_SIZE;
                if(cursor.moveToFirst()) {
                    codedText.append(cursor.getString(0));
                }
                cursor.close();
            } while (length > start);
            if(start > length) {
                cursor = database.query(true, Sheet.class.getSimpleName(),
                        new String[]{"substr(" + "codedtext" + ", " + (start + 1) + ")"}, "_id" + " LIKE ?",
                        new String[]{id.toString()}, null, null, null, null);
                if(cursor.moveToFirst()) {
                    codedText.append(cursor.getString(0));
                }
                cursor.close();
            }
        }
        return codedText.toString();
    }
    /**
     * Each getter below builds a new repository over the shared static database and Cupboard; none
     * are cached.
     */
    public SQLiteBaseObjectRepository<Media> getAttachmentRepository () {
        return new SQLiteBaseObjectRepository<Media>(context, Media.class, database, cupboard3);
    }

    public NoteRepository getNoteRepository() {
        return new NoteRepository(context, database, cupboard3);
    }

    public SheetRepository getSheetRepository() {
        return new SheetRepository(context, database, cupboard3);
    }

    public TrashRepository getTrashRepository() {
        return new TrashRepository(context, database, cupboard3);
    }

    public TreeRepository getTreeRepository() {
        return new TreeRepository(context, database, cupboard3);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Order matters: tables must exist before their indexes, and the default tree is inserted
        // last.
        cupboard3.withDatabase(db).createTables();
        createGlobalIdIndexes(db);
        createDriveIdIndexes(db);
        insertDefaultTree(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step checks both versions, so one upgrade across several versions runs every step
        // in between, in ascending order.
        if (oldVersion < 2 && newVersion > 1) {
            db.execSQL("ALTER TABLE "+NOTES_TABLE+" ADD COLUMN current_sheet INTEGER NOT NULL DEFAULT 0;");
        }
        if (oldVersion < 3 && newVersion >= 3) {
            //add field position
            db.execSQL("ALTER TABLE "+NOTES_TABLE+" ADD COLUMN position INTEGER NOT NULL DEFAULT 0;");
        }
        // These indexes use the old plural names; Trashes, created in step 5, gets its uniqueness
        // from the inline UNIQUE on drive_id instead.
        if (oldVersion < 4 && newVersion >= 4) {
            db.execSQL("ALTER TABLE "+TREES_TABLE+" ADD COLUMN drive_id TEXT;");
            db.execSQL("create unique index "+TREES_TABLE+"_drive_id_constraint on "+TREES_TABLE+"(" + "drive_id"+");");

            db.execSQL("ALTER TABLE "+NOTES_TABLE+" ADD COLUMN drive_id TEXT;");
            db.execSQL("create unique index "+NOTES_TABLE+"_drive_id_constraint on "+NOTES_TABLE+"(" + "drive_id"+");");

            db.execSQL("ALTER TABLE "+SHEETS_TABLE+" ADD COLUMN drive_id TEXT;");
            db.execSQL("create unique index "+SHEETS_TABLE+"_drive_id_constraint on "+SHEETS_TABLE+"(" + "drive_id"+");");
        }
        if (oldVersion < 5 && newVersion >= 5) {
            db.execSQL("CREATE TABLE "+TRASHES_TABLE+" (_id INTEGER PRIMARY KEY AUTOINCREMENT, deleted INTEGER NOT NULL, drive_id TEXT UNIQUE);");
        }
        // After the rename, tables carry the model class names that Cupboard uses for them in
        // upgradeTables and later steps.
        if(newVersion >= 6 && oldVersion < 6) {
            db.execSQL("ALTER TABLE "+TREES_TABLE+" RENAME TO "+quoteTable(Tree.class.getSimpleName()));
            db.execSQL("ALTER TABLE "+NOTES_TABLE+" RENAME TO "+quoteTable(Note.class.getSimpleName()));
            db.execSQL("ALTER TABLE "+SHEETS_TABLE+" RENAME TO "+quoteTable(Sheet.class.getSimpleName()));
            db.execSQL("ALTER TABLE "+TRASHES_TABLE+" RENAME TO "+quoteTable(Trash.class.getSimpleName()));
        }
        // upgradeTables runs on every upgrade that reaches version 6 or later, not only from below
        // 6. It adds the columns that later steps write, such as rotate, widget_expanded, draft
        // and creation. It must come after the renames above and before those steps.
        if(newVersion >= 6) {
            cupboard3.withDatabase(db).upgradeTables();
        }
        if(newVersion >= 6 && oldVersion < 6) {
            // Each existing row's global_id is seeded from its local _id. This gives every row a
            // distinct value before the unique index below is created.
            db.execSQL("UPDATE " + quoteTable(Tree.class.getSimpleName()) + " SET global_id=_id");
            db.execSQL("UPDATE " + quoteTable(Note.class.getSimpleName()) + " SET global_id=_id");
            db.execSQL("UPDATE " + quoteTable(Sheet.class.getSimpleName()) + " SET global_id=_id");
            createGlobalIdIndexes(db);
            // Rows marked deleted are removed only after global_id has been seeded and indexed.
            db.delete(Tree.class.getSimpleName(), "deleted>0", null);
            db.delete(Note.class.getSimpleName(), "deleted>0", null);
            db.delete(Sheet.class.getSimpleName(), "deleted>0", null);
        }
        if(newVersion >= 9 && oldVersion < 9) {
            // Fills only rows that still have no global_id, leaving values already set.
            db.execSQL("UPDATE " + quoteTable(Tree.class.getSimpleName()) + " SET global_id=_id WHERE global_id IS NULL");
            db.execSQL("UPDATE " + quoteTable(Note.class.getSimpleName()) + " SET global_id=_id WHERE global_id IS NULL");
            db.execSQL("UPDATE " + quoteTable(Sheet.class.getSimpleName()) + " SET global_id=_id WHERE global_id IS NULL");
        }
        // Overwrites every sheet's codedtext with its plaintext wrapped in a fixed 11pt font tag,
        // and writes back the font size preference, defaulting to the second entry of the size
        // values.
        if(newVersion >= 10 && oldVersion < 10) {
            SharedPreferences prefs = context.getSharedPreferences("note_preference", Context.MODE_PRIVATE);
            String[] fontSizeValues = context.getResources().getStringArray(R.array.note_text_size_values);
            String[] fontSizeEntries = context.getResources().getStringArray(R.array.note_text_size_entries);
            String fontSize = prefs.getString(context.getString(R.string.note_prefs_size), fontSizeValues[1]);
            db.execSQL("UPDATE " + quoteTable(Sheet.class.getSimpleName())
                    + " SET codedtext='<font style=\"font-size:11pt\">' ||plaintext|| '</font>'");
            prefs.edit().putString(context.getString(R.string.note_prefs_size), fontSize).apply();
        }
        if(newVersion >= 11 && oldVersion < 11) {
            SharedPreferences prefs = context.getSharedPreferences("note_preference", Context.MODE_PRIVATE);
            String[] fontSizeValues = context.getResources().getStringArray(R.array.note_text_size_values);
            // The second entry of the size values must parse as an integer, because it is the
            // fallback when the stored size does not parse.
            String fontSizeString = prefs.getString(context.getString(R.string.note_prefs_size), fontSizeValues[1]);
            int fontSize = Integer.parseInt(fontSizeValues[1]);
            try {
                fontSize = Integer.parseInt(fontSizeString);
            } catch (NumberFormatException nfe) {
            }
            // Rebuilds codedtext again at the stored size; each newline in plaintext is followed
            // by a <br/> tag, for example size 14 gives a 14pt font tag.
            db.execSQL("UPDATE " + quoteTable(Sheet.class.getSimpleName())
                    + " SET codedtext='<font style=\"font-size:" + fontSize + "pt\">"
                    + "' || replace(plaintext,'\n','\n<br/>')|| '</font>'");
        }
        if(newVersion >= 12 && oldVersion < 12) {
            //store the font size as a number of pt, 11 if it is not a number
            SharedPreferences prefs = context.getSharedPreferences("note_preference", Context.MODE_PRIVATE);
            String[] fontSizeValues = context.getResources().getStringArray(R.array.note_text_size_values);
            String fontSizeString = prefs.getString(context.getString(R.string.note_prefs_size), fontSizeValues[1]);
            // Unlike step 11, the fallback here is the literal 11 rather than the size value array
            // entry.
            int fontSize = 11;
            try {
                fontSize = Integer.parseInt(fontSizeString);
            } catch (NumberFormatException nfe) {
            }
            prefs.edit().putString(context.getString(R.string.note_prefs_size), String.valueOf(fontSize)).apply();
        }
        if(newVersion >= 13 && oldVersion < 13) {
            //reset rotate & scale of all media
            db.execSQL("UPDATE " + quoteTable(Media.class.getSimpleName())
                    + " SET rotate=0, scale=100");
        }
        if(newVersion >= 14 && oldVersion < 14) {
            //reassign note positions in every tree using pre-order tree traverse
            Cursor treeCursor = db.query(Tree.class.getSimpleName(),
                        new String[]{"_id"}, "", new String[0], null, null,
                    "indexfield" + " ASC");
            try {
                if(treeCursor.moveToFirst()) {
                    do {
                        long treeId = treeCursor.getLong(0);
                        Cursor cursor = db.query(Note.class.getSimpleName(),
                                new String[]{ "_id", "tree_id", "parent_id", "position"},
                                "tree_id" + "=" + String.valueOf(treeId), new String[0], null, null,
                                "position" + " ASC");
                        try {
                            if (cursor.moveToFirst()) {
                                List<Note> notes = new ArrayList<>(cursor.getCount());
                                int idCol = cursor.getColumnIndex("_id");
                                int treeIdCol = cursor.getColumnIndex("tree_id");
                                int parentIdCol = cursor.getColumnIndex("parent_id");
                                int positionCol = cursor.getColumnIndex("position");
                                do {
                                    // Only id, parent, tree and position come from the row; the
                                    // other constructor arguments are fixed values, and only
                                    // position is written back.
                                    notes.add( new Note(cursor.getLong(idCol), null,
                                            cursor.getLong(parentIdCol), cursor.getLong(treeIdCol),
                                            "", true, 0L,
                                            cursor.getInt(positionCol), "", true, false));
                                } while (cursor.moveToNext());

                                //assigns position to notes using pre-order tree traverse
                                int position = 0;
                                for(Note note : notes) {
                                    // Notes with a parent id of zero or less are the roots; each
                                    // root's subtree is numbered after the previous root's,
                                    // continuing the same counter.
                                    if(note.getParentId() <= 0) {
                                        position = assignPositions(notes, note, position);
                                    }
                                }
                                // One transaction per tree commits all of its position updates
                                // together; if an update throws, endTransaction runs without
                                // setTransactionSuccessful and the changes are rolled back.
                                db.beginTransaction();
                                try {
                                    for (Note note : notes) {
                                        ContentValues values = new ContentValues(1);
                                        values.put("position", note.getPosition());
                                        db.update(Note.class.getSimpleName(), values, "_id" + "=" + note.getId(), null);
                                    }
                                    db.setTransactionSuccessful();
                                } finally {
                                    db.endTransaction();
                                }
                            }
                        } finally {
                            cursor.close();
                        }
                    } while (treeCursor.moveToNext());
                }
            } finally {
                treeCursor.close();
            }
        }
        if (newVersion >= 16 && oldVersion < 16) {
            // The widget_expanded, draft and creation columns written in these last steps exist
            // because upgradeTables ran earlier in this method.
            db.execSQL("UPDATE " + quoteTable(Note.class.getSimpleName())
                    + " SET widget_expanded=1");
        }
        if(newVersion >= 17 && oldVersion < 17) {
            db.execSQL("UPDATE " + quoteTable(Note.class.getSimpleName())
                    + " SET draft=0");
        }
        if(newVersion >= 18 && oldVersion < 18) {
            // Notes without a creation time take their updated value; rows that already have one
            // keep it.
            db.execSQL("UPDATE " + quoteTable(Note.class.getSimpleName())
                    + " SET creation=updated WHERE creation IS NULL");
        }
    }

    /**
     * Runs a title and tag query, then a sheet query, and merges both into a map keyed by note id,
     * so a note found by both queries appears once; the result order follows the HashMap, not any
     * sort.
     */
    public List<Note> searchNotes(String query) {
        Map<Long, Note> notes = new HashMap<Long, Note>();

        ArrayList<String> selectionArgs = new ArrayList<String>();
        // The whole raw query is always the first argument, matching the first "title LIKE ?";
        // buildSearchClause appends its arguments after it, in placeholder order.
        selectionArgs.add("%" + query + "%");
        String where = "title" + " LIKE ?" + buildSearchClause(query, "title", selectionArgs);
        String[] selectionArgsArray = selectionArgs.toArray(new String[0]);
        List<Long> idTagList = DBEpimHelper.getInstance(context).getTagRepository().getTagReferenceIdList(TagRef.NOTES, query);
        // Notes tagged with a tag matching the query are added through an id list; with no tag
        // match, the where clause stays title-only.
        if(idTagList.size() > 0) {
            where = where+ " OR " + "_id" + " IN ("+SQLiteRepository.getCommaSeparatedIdList(idTagList)+") ";
        }
        Cursor cursor = database.query(true, Note.class.getSimpleName(), null,
                where, selectionArgsArray, null, null, null, null);
        try {
            List<Note> foundNotes = cupboard3.withCursor(cursor).list(Note.class);
            for (Note note : foundNotes) {
                notes.put(note.getId(), note);
            }
        } finally {
            if(!cursor.isClosed()) {
                cursor.close();
            }
        }

        //find notes where sheet matches the query
        selectionArgs.clear();
        selectionArgs.add("%" + query + "%");
        String titleClause = buildSearchClause(query, "title", selectionArgs);
        selectionArgs.add("%" + query + "%");
        String plainTextClause = buildSearchClause(query, "plaintext", selectionArgs);
        selectionArgsArray = selectionArgs.toArray(new String[0]);
        // The query is distinct on note_id, so a note with several matching sheets contributes its
        // id once.
        cursor = database.query(true, Sheet.class.getSimpleName(), new String[]{"note_id"},
                "title" + " LIKE ?" + titleClause + " OR " + "plaintext" + " LIKE ?" + plainTextClause,
                selectionArgsArray, null, null, null, null);

        //collect ids as one string
        String in = "";
        int idIndex = cursor.getColumnIndex("note_id");
        int count = cursor.getCount();
        int i = 0;
        if(cursor.moveToFirst()) {
            do {
                long noteId = cursor.getLong(idIndex);
                // The last id, or the one reached at MAX_ID_COUNT, is added without a comma and
                // ends the loop: three ids a, b, c give "a, b, c".
                if (i < count - 1 && i < MAX_ID_COUNT) {
                    in += noteId + ", ";
                } else {
                    in += noteId;
                    break;
                }
                i++;
            } while (cursor.moveToNext());
        }
        //find notes with using in clause
        cursor.close();
        // With no matching sheets, in stays empty and the IN () list, which SQLite accepts,
        // matches no rows.
        cursor = database.query(true, Note.class.getSimpleName(), null,
                "_id" + " IN (" + in + ")", null, null, null, null, null);
        try {
            List<Note> foundNotes = cupboard3.withCursor(cursor).list(Note.class);
            for(Note note : foundNotes) {
                notes.put(note.getId(), note);
            }
        } finally {
            if(!cursor.isClosed()) {
                cursor.close();
            }
        }
        return new ArrayList<>(notes.values());
    }

    /**
     * Returns an empty list without querying notes when no tag matches the query.
     */
    public List<Note> searchNotesByTag(String query) {
        List<Long> idTagList = DBEpimHelper.getInstance(context).getTagRepository().getTagReferenceIdList(TagRef.NOTES, query);
        List<Note> notes = new ArrayList<>();
        if(idTagList.size() > 0) {
            String where = "_id" + " IN (" + SQLiteRepository.getCommaSeparatedIdList(idTagList) + ") ";
            Cursor cursor = DBNotesHelper.database.query(true, Note.class.getSimpleName(), null,
                    where, null, null, null, null, null);
            try {
                notes = DBNotesHelper.cupboard3.withCursor(cursor).list(Note.class);
            } finally {
                if(!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return notes;
    }

    /**
     * Does the same as insertDefaultTree but writes through the shared database, so it is meant
     * for use after the helper is open.
     */
    public void setDefaultData() {
        Tree tree = new Tree(null, null, context.getString(R.string.default_tree_title, 1), 0, null);
        tree.updateLastChanged();
        cupboard3.withDatabase(database).put(tree);
    }

    /**
     * Renames trees and sheets whose titles still follow the old locale's default title format so
     * they follow the new one, keeping each title's number.
     */
    public void updateLanguageDefaultData(Context oldContext, Context newContext) {
        TreeRepository repository = getTreeRepository();

        List<Tree> trees = repository.get();
        // The prefix is the text before the first '%' in the old format string; the string must
        // contain a '%', or substring fails.
        String title = oldContext.getString(R.string.default_tree_title).substring(0, oldContext.getString(R.string.default_tree_title).indexOf('%'));

        Pattern p = Pattern.compile("\\d+");
        Matcher matcher;
        for(Tree tree : trees) {
            // Pattern.matches requires the whole title to match, so only the prefix followed by
            // digits qualifies; for a format like "Tree %d", "Tree 3" becomes the new format
            // filled with 3.
            if(Pattern.matches(title + "\\d+?", tree.getTitle())) {
                matcher = p.matcher(tree.getTitle());
                matcher.find();
                tree.setTitle(newContext.getString(R.string.default_tree_title,
                        Integer.parseInt(tree.getTitle().substring(matcher.start(), matcher.end()))));
                tree.updateLastChanged();
                // Each renamed tree also gets a new last-changed stamp before the repository
                // update.
                repository.update(tree);
            }
        }

        SheetRepository sheetRepository = getSheetRepository();

        List<Sheet> sheets = sheetRepository.get();
        // Sheets go through the same prefix-and-number check, using the default sheet title format
        // instead.
        title = oldContext.getString(R.string.default_sheet_title).substring(0, oldContext.getString(R.string.default_sheet_title).indexOf('%'));

        p = Pattern.compile("\\d+");
        for(Sheet sheet : sheets) {
            if(Pattern.matches(title + "\\d+?", sheet.getTitle())) {
                matcher = p.matcher(sheet.getTitle());
                matcher.find();
                sheet.setTitle(newContext.getString(R.string.default_sheet_title,
                        Integer.parseInt(sheet.getTitle().substring(matcher.start(), matcher.end()))));
                sheet.updateLastChanged();
                sheetRepository.update(sheet);
            }
        }
    }
}
