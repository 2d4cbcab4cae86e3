/*
 * Opens and migrates the shared SQLite database and hands out repositories that work on it. A
 * static block registers each entity class with one annotation-driven Cupboard before any instance
 * exists. getInstance builds a single helper from the application context, and its constructor
 * opens the writable database once, so every repository getter wraps that same connection.
 * onCreate builds the tables, seeds a None category plus localized default categories and adds
 * unique indexes. onUpgrade lets Cupboard upgrade the tables and then runs data fixes gated by
 * version. The category methods treat row 1 as None and row 2 onward as the defaults.
 */
package com.priralor.android.essentialpim.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.core.content.ContextCompat;

import com.priralor.android.calendar.database.DBCalendarHelper;
import com.priralor.android.essentialpim.EPIMSQLiteOpenHelper;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.essentialpim.SQLiteRepository;
import com.priralor.android.essentialpim.database.repository.AttachmentRepository;
import com.priralor.android.essentialpim.database.repository.CategoryRepository;
import com.priralor.android.essentialpim.database.repository.TagRepository;
import com.priralor.android.essentialpim.models.Attachment;
import com.priralor.android.essentialpim.models.AttachmentRef;
import com.priralor.android.essentialpim.models.Category;
import com.priralor.android.essentialpim.models.ContactAttachmentSnapshot;
import com.priralor.android.essentialpim.models.DeletedCloudFile;
import com.priralor.android.essentialpim.models.EventAttachmentSnapshot;
import com.priralor.android.essentialpim.models.GoogleCalendar;
import com.priralor.android.essentialpim.models.NoteAttachmentSnapshot;
import com.priralor.android.essentialpim.models.PasswordAttachmentSnapshot;
import com.priralor.android.essentialpim.models.Tag;
import com.priralor.android.essentialpim.models.TagRef;
import com.priralor.android.essentialpim.models.TaskAttachmentSnapshot;
import com.priralor.android.todo.database.DBTasksHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import nl.qbusict.cupboard.Cupboard;
import nl.qbusict.cupboard.CupboardBuilder;

/**
 * Класс для работы с базой данных
 */
public class DBEpimHelper extends EPIMSQLiteOpenHelper {

    public static final String DATABASE_NAME = "epimdb";

    /**
     * Raising this number makes onUpgrade run. Besides Cupboard's table upgrade, there are only
     * steps guarded for versions 2, 3, 4 and 6.
     */
    public static final int DATABASE_VERSION = 11;

    private static DBEpimHelper instance;
    /**
     * Static and shared by every repository created here. It is set by the constructor, which
     * getInstance runs only on its first call.
     */
    private static SQLiteDatabase writableDb;
    /**
     * Configured in the static block before the constructor passes it to the superclass. Only
     * classes registered there get tables from createTables and upgradeTables.
     */
    public static Cupboard cupboard;
    private final Context appContext;

    private DBEpimHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION, cupboard);
        appContext = context;
        // Opening the database here can run onCreate or onUpgrade right away, so appContext must
        // already be set for insertDefaultCategories to read resources.
        writableDb = getWritableDatabase();
    }

    static {
        // With useAnnotations, Cupboard takes column details from annotations on the registered
        // entity classes.
        cupboard = new CupboardBuilder().useAnnotations().build();
        cupboard.register(Attachment.class);
        cupboard.register(ContactAttachmentSnapshot.class);
        cupboard.register(PasswordAttachmentSnapshot.class);
        cupboard.register(NoteAttachmentSnapshot.class);
        cupboard.register(EventAttachmentSnapshot.class);
        cupboard.register(TaskAttachmentSnapshot.class);
        cupboard.register(AttachmentRef.class);
        cupboard.register(Category.class);
        cupboard.register(Tag.class);
        cupboard.register(TagRef.class);
        cupboard.register(GoogleCalendar.class);
        cupboard.register(DeletedCloudFile.class);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        cupboard.withDatabase(db).createTables();
        // Seeds the freshly created, empty category table, so the row ids follow the order of the
        // list.
        insertDefaultCategories(db);
        createUniqueIndexes(db);
    }

    /**
     * Afterwards, inserting an Attachment or Tag with an existing global_id, or a Tag with an
     * existing value, fails with a constraint error. Creating an index also fails if the column
     * already holds duplicates.
     */
    private void createUniqueIndexes(SQLiteDatabase db) {
        db.execSQL("create unique index " + Attachment.class.getSimpleName() + "_global_id_constraint on "
                + quoteTable(Attachment.class.getSimpleName()) + "(global_id);");
        db.execSQL("create unique index " + Tag.class.getSimpleName() + "_global_id_constraint on "
                + quoteTable(Tag.class.getSimpleName()) + "(global_id);");
        db.execSQL("create unique index " + Tag.class.getSimpleName() + "_value_constraint on "
                + quoteTable(Tag.class.getSimpleName()) + "(value);");
    }

    private void insertDefaultCategories(SQLiteDatabase db) {
        // Names come from the current locale. Name i takes color i, so the array of names must not
        // be longer than the eleven colors.
        String[] defaultCategories = appContext.getResources().getStringArray(R.array.Contacts_Default_Categories);
        int[] defaultCategoryColors = new int[]{R.color.category_color_1, R.color.category_color_2, R.color.category_color_3,
                R.color.category_color_4, R.color.category_color_5, R.color.category_color_6, R.color.category_color_7,
                R.color.category_color_8, R.color.category_color_9, R.color.category_color_10, R.color.category_color_11};
        List<Category> categories = new ArrayList<>();

        //None
        Category none = new Category(null, 0L, 0, appContext.getResources().getString(R.string.none),
                null, false, false, true, true,
                0L, 1, null, false, true);
        // None is added first, so in the empty table it gets row id 1 and the first default gets
        // row id 2. recoveryDefaultData, updateLanguageDefaultCategories and CategoryRepository's
        // id check all depend on this.
        categories.add(none);

        for (int i = 0; i < defaultCategories.length; i++) {
            Category category = new Category(null, (long) (i + 1), ContextCompat.getColor(appContext, defaultCategoryColors[i]),
                    defaultCategories[i], null, false, false, true, true,
                    0L, i + 2, null, false, true);
            categories.add(category);
        }

        cupboard.withDatabase(db).put(categories);
    }

    private void updateCategoryPositions(SQLiteDatabase db) {
        // Copies each row id into position, so categories are ordered by creation. This runs only
        // when upgrading from version 1.
        db.execSQL("UPDATE " + quoteTable(Category.class.getSimpleName()) + " SET position=_id");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs first so that the later SQL steps find any columns the entity classes added.
        cupboard.withDatabase(db).upgradeTables();

        if (newVersion >= 2 && oldVersion < 2) {
            updateCategoryPositions(db);
        }

        if (newVersion >= 3 && oldVersion < 3) {
            List<Category> categories = cupboard.withDatabase(db).query(Category.class).list();
            // Sorts by index from highest to lowest, then renumbers the list. Rows before the one
            // with global id 1 take their list slot i, that row takes 1, and rows after it take i
            // + 1. For example, sorted order X, N, Y, with N holding global id 1, becomes X=0,
            // N=1, Y=3.
            Collections.sort(categories, new Comparator<Category>() {
                @Override
                public int compare(Category c1, Category c2) {
                    return Integer.compare(c2.getIndex(), c1.getIndex());
                }
            });

            boolean afterNone = false;
            for (int i = 0; i < categories.size(); i++) {
                Category category = categories.get(i);
                if (category.getGlobalId() == 1L) {
                    category.setIndex(1);
                    afterNone = true;
                } else if (afterNone){
                    category.setIndex(i+1);
                } else {
                    category.setIndex(i);
                }
            }
            cupboard.withDatabase(db).put(categories);
        }

        if (newVersion >= 4 && oldVersion < 4) {
            // Sets the color to zero for the category whose global id is 1.
            String update = "UPDATE " + Category.class.getSimpleName() + " SET color = 0 WHERE global_id = 1;";
            db.execSQL(update);
        }

        if (newVersion >= 6 && oldVersion < 6) {
            // Databases created before version 6 get the unique indexes here; newer ones already
            // got them in onCreate.
            createUniqueIndexes(db);
        }
    }

    public void recoveryDefaultData() {
        SQLiteRepository<Category> categoryRepository = getCategoryRepository();
        // Row 1 is the None category seeded first at creation. Its position is reset to 1 and its
        // change time is refreshed.
        Category none = categoryRepository.get(1L);
        none.setIndex(1);
        none.updateLastChanged();
        categoryRepository.update(none);
    }

    public static synchronized DBEpimHelper getInstance(Context context) {
        if (instance == null) {
            // Stores the application context, not the caller's context, because the singleton
            // lives for the whole process.
            instance = new DBEpimHelper(context.getApplicationContext());
        }
        return instance;
    }

    public Long resolveCategoryGlobalId(Long globalId) {
        // Returns the row id of the first category with that global id, or null when none matches.
        // A null globalId builds global_id=null, which SQL never matches, so that call also
        // returns null.
        Cursor cursor = writableDb.query(
                Category.class.getSimpleName(),
                new String[] {"_id"},
                "global_id=" + globalId,
                null,
                null,
                null,
                null);

        try {
            if (cursor.moveToFirst()) {
                int idIndex = cursor.getColumnIndex("_id");
                return cursor.getLong(idIndex);
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * oldContext and newContext must resolve the same array of default names in two languages,
     * with the slots lined up.
     */
    public void updateLanguageDefaultCategories(Context oldContext, Context newContext) {
        final SQLiteRepository<Category> categoryRepository = getCategoryRepository();
        List<Category> categories = categoryRepository.get();
        String[] oldDefaultCategories = oldContext.getResources().getStringArray(R.array.Contacts_Default_Categories);
        String[] newDefaultCategories = newContext.getResources().getStringArray(R.array.Contacts_Default_Categories);

        //None
        Category none = categoryRepository.get(1L);
        none.setIndex(1);
        none.setText(newContext.getResources().getString(R.string.none));
        none.updateLastChanged();
        categoryRepository.update(none);

        for (Category category : categories) {
            // Row id 2 maps to slot 0, row 3 to slot 1, and so on; None at row 1 gives -1 and is
            // skipped. A category is renamed only if its text still equals the old-locale default,
            // so names the user changed stay as they are.
            int index = category.getId().intValue() - 2;//Start from 2 category
            if (index >= 0 && index < oldDefaultCategories.length) {
                if (category.getText().equals(oldDefaultCategories[index])) {
                    category.setText(newDefaultCategories[index]);
                    category.updateLastChanged();
                    categoryRepository.update(category);
                }
            }
        }
    }

    public TagRepository getTagRepository() {
        // Each getter builds a new repository over the shared writable database and Cupboard;
        // nothing is cached.
        return new TagRepository(appContext, writableDb, cupboard);
    }

    public SQLiteBaseObjectRepository<GoogleCalendar> getGoogleCalendarRepository() {
        return new SQLiteBaseObjectRepository<>(appContext, GoogleCalendar.class, writableDb, cupboard);
    }

    public AttachmentRepository<Attachment> getAttachmentRepository() {
        return new AttachmentRepository<>(appContext, Attachment.class, writableDb, cupboard);
    }

    public SQLiteBaseObjectRepository<AttachmentRef> getAttachmentRefRepository() {
        return new SQLiteBaseObjectRepository<>(appContext, AttachmentRef.class, writableDb, cupboard);
    }

    public SQLiteRepository<DeletedCloudFile> getDeletedCloudFileRepository() {
        return new SQLiteRepository<>(appContext, DeletedCloudFile.class, writableDb, cupboard);
    }

    public CategoryRepository getCategoryRepository() {
        // Also passes the calendar and task databases, which CategoryRepository updates when it
        // moves events and tasks off a deleted category.
        return new CategoryRepository(appContext, writableDb, cupboard,
                DBCalendarHelper.getInstance(appContext).getWritableDatabase(),
                DBTasksHelper.getInstance(appContext).getWritableDatabase());
    }

    public SQLiteBaseObjectRepository<Category> getCategoryRepositoryForUpdate() {
        // Supplies no calendar or task database, unlike getCategoryRepository, and is returned as
        // the base repository type.
        return new CategoryRepository(appContext, writableDb, cupboard,
               null,  null);
    }
}
