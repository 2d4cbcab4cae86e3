/*
 * Defines the concrete SQLite database for twelve tables and hands out five DAO objects that all
 * share it. createOpenHelper wraps a schema delegate in a RoomOpenHelper, which calls the delegate
 * to create the tables, drop them for a destructive migration, check the live schema, and set up
 * each connection when it opens. onOpen stores the connection in the base class and prepares the
 * invalidation tracker, whose table list comes from createInvalidationTracker. The DAO accessors
 * create each DAO lazily under a lock on this object. The same twelve table names appear in
 * createAllTables, dropAllTables, onValidateSchema, createInvalidationTracker and clearAllTables,
 * so a table added or renamed in one place has to be changed in all five.
 */
package com.priralor.android.essentialpim.dataBaseRoom.data;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.priralor.android.essentialpim.dataBaseRoom.dao.epimDB.AttachmentDao;
import com.priralor.android.essentialpim.dataBaseRoom.dao.epimDB.AttachmentDao_Impl;
import com.priralor.android.essentialpim.dataBaseRoom.dao.epimDB.AttachmentRefDao;
import com.priralor.android.essentialpim.dataBaseRoom.dao.epimDB.AttachmentRefDao_Impl;
import com.priralor.android.essentialpim.dataBaseRoom.dao.epimDB.DeletedCloudFileDao;
import com.priralor.android.essentialpim.dataBaseRoom.dao.epimDB.DeletedCloudFileDao_Impl;
import com.priralor.android.essentialpim.dataBaseRoom.dao.epimDB.TagDao;
import com.priralor.android.essentialpim.dataBaseRoom.dao.epimDB.TagDao_Impl;
import com.priralor.android.essentialpim.dataBaseRoom.dao.epimDB.TagRefDao;
import com.priralor.android.essentialpim.dataBaseRoom.dao.epimDB.TagRefDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Fills in the Room database hooks: mDatabase and mCallbacks belong to the base class, and this
 * class supplies the open helper, the invalidation tracker, the table clearing, the converter and
 * migration lists, and the DAO accessors.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class EpimDB_Impl extends EpimDB {
  // Each cached DAO field starts null and is set at most once, by its accessor under the lock on
  // this object; volatile lets the unlocked null check in the accessor see a fully built instance
  // that another thread published.
  private volatile TagDao cachedTagDao;

  private volatile TagRefDao cachedTagRefDao;

  private volatile AttachmentDao cachedAttachmentDao;

  private volatile AttachmentRefDao cachedAttachmentRefDao;

  private volatile DeletedCloudFileDao cachedDeletedCloudFileDao;

  // Called by the base database with the builder's configuration. It wraps the schema delegate in
  // a RoomOpenHelper callback and asks the configured factory for the SQLite helper; opening the
  // file and running the create, migrate and open steps is left to that helper and its callback.
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 11 passed to the Delegate is the schema version: RoomOpenHelper compares it with the
    // version stored in the file to choose between creating, migrating or dropping and recreating.
    // The two strings after the delegate are the identity hash and the legacy hash, which it
    // checks against room_master_table when the database opens.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(11) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // Every CREATE uses IF NOT EXISTS, so a table that is already there is left alone instead
        // of raising an error. AUTOINCREMENT on _id makes SQLite record the largest id ever used
        // in sqlite_sequence, so the ids of deleted rows are not given out again.
        db.execSQL("CREATE TABLE IF NOT EXISTS `Attachment` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `cloud_filename` TEXT, `driveId` TEXT, `cloud_etag` TEXT, `fileName` TEXT, `filePath` TEXT, `lastChanged` INTEGER, `cloud_exist` INTEGER, `cloud_uid` TEXT, `global_id` INTEGER)");
        // Two rows with the same non-null global_id are rejected. SQLite treats NULLs as distinct
        // in a unique index, so any number of Attachment rows may leave global_id null.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `Attachment_global_id_constraint` ON `Attachment` (`global_id`)");
        // AttachmentRef has no index and no foreign key, so the schema does not check that
        // attachmentGlobalId, attachmentId or objectGlobalId match rows in any other table.
        db.execSQL("CREATE TABLE IF NOT EXISTS `AttachmentRef` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `attachmentGlobalId` INTEGER, `attachmentId` INTEGER, `objectGlobalId` INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `Category` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `color` INTEGER, `deleted` INTEGER, `free_busy` INTEGER, `google_id` TEXT, `position` INTEGER, `last_changed` INTEGER, `owner` INTEGER, `read_only` INTEGER, `ringtone` TEXT, `show_task` INTEGER, `show_task_todo` INTEGER, `text` TEXT, `global_id` INTEGER)");
        // Has the same ten columns as Attachment but no unique global_id index, so duplicate
        // global_id values are accepted here. The same holds for the other four
        // ...AttachmentSnapshot tables.
        db.execSQL("CREATE TABLE IF NOT EXISTS `ContactAttachmentSnapshot` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `cloud_filename` TEXT, `driveId` TEXT, `cloud_etag` TEXT, `fileName` TEXT, `filePath` TEXT, `lastChanged` INTEGER, `cloud_exist` INTEGER, `cloud_uid` TEXT, `global_id` INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `DeletedCloudFile` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `cloud_etag` TEXT, `cloud_filename` TEXT, `cloud_object_type` INTEGER, `cloud_uid` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `EventAttachmentSnapshot` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `cloud_filename` TEXT, `driveId` TEXT, `cloud_etag` TEXT, `fileName` TEXT, `filePath` TEXT, `lastChanged` INTEGER, `cloud_exist` INTEGER, `cloud_uid` TEXT, `global_id` INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `GoogleCalendar` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `google_id` TEXT, `ignore` INTEGER, `primaryCalendar` INTEGER, `text` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `NoteAttachmentSnapshot` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `cloud_filename` TEXT, `driveId` TEXT, `cloud_etag` TEXT, `fileName` TEXT, `filePath` TEXT, `lastChanged` INTEGER, `cloud_exist` INTEGER, `cloud_uid` TEXT, `global_id` INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `PasswordAttachmentSnapshot` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `cloud_filename` TEXT, `driveId` TEXT, `cloud_etag` TEXT, `fileName` TEXT, `filePath` TEXT, `lastChanged` INTEGER, `cloud_exist` INTEGER, `cloud_uid` TEXT, `global_id` INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `Tag` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `lastChanged` INTEGER, `value` TEXT, `global_id` INTEGER)");
        // Tag has two unique indexes. A second row with an existing non-null value, or with an
        // existing non-null global_id, breaks a constraint, and the insert fails unless the
        // statement's own conflict clause handles it.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `Tag_value_constraint` ON `Tag` (`value`)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `Tag_global_id_constraint` ON `Tag` (`global_id`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `TagRef` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `moduleId` INTEGER, `objectGlobalId` INTEGER, `objectId` INTEGER, `tagGlobalId` INTEGER, `tagId` INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `TaskAttachmentSnapshot` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `cloud_filename` TEXT, `driveId` TEXT, `cloud_etag` TEXT, `fileName` TEXT, `filePath` TEXT, `lastChanged` INTEGER, `cloud_exist` INTEGER, `cloud_uid` TEXT, `global_id` INTEGER)");
        // room_master_table is Room's own bookkeeping table. It is created here with the entity
        // tables but appears in none of the drop, clear, validation or tracker lists.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row under id 42 and overwrites any earlier hash. The
        // value written must equal the identity string passed to RoomOpenHelper below, or a later
        // open fails the identity check.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6cc588cfc82dc0f63ab652889a57a522')");
      }

      // RoomOpenHelper uses this for a destructive migration: it drops the twelve entity tables,
      // tells the callbacks, and then calls createAllTables to rebuild them empty, so all rows are
      // lost.
      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `Attachment`");
        db.execSQL("DROP TABLE IF EXISTS `AttachmentRef`");
        db.execSQL("DROP TABLE IF EXISTS `Category`");
        db.execSQL("DROP TABLE IF EXISTS `ContactAttachmentSnapshot`");
        db.execSQL("DROP TABLE IF EXISTS `DeletedCloudFile`");
        db.execSQL("DROP TABLE IF EXISTS `EventAttachmentSnapshot`");
        db.execSQL("DROP TABLE IF EXISTS `GoogleCalendar`");
        db.execSQL("DROP TABLE IF EXISTS `NoteAttachmentSnapshot`");
        db.execSQL("DROP TABLE IF EXISTS `PasswordAttachmentSnapshot`");
        db.execSQL("DROP TABLE IF EXISTS `Tag`");
        db.execSQL("DROP TABLE IF EXISTS `TagRef`");
        db.execSQL("DROP TABLE IF EXISTS `TaskAttachmentSnapshot`");
        // mCallbacks holds the callbacks added on the builder and may be null when none were
        // added. Each callback hears of the destructive migration only after every table is
        // dropped, so it sees an empty schema.
        if (mCallbacks != null) {
          // The size is read once and the callbacks run in the order they were registered; the
          // same loop shape is used in onCreate and onOpen.
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      // RoomOpenHelper calls this after createAllTables when the file is first created, so builder
      // callbacks can fill the new, empty tables with starting data.
      @Override
      protected void onCreate(SupportSQLiteDatabase db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      // Runs each time a connection opens, after RoomOpenHelper's identity check and after any
      // create or migration has finished.
      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // Records the connection in the base class before the tracker setup and the user callbacks
        // run.
        mDatabase = db;
        // Prepares the invalidation tracker on this connection for the tables named in
        // createInvalidationTracker, before any user onOpen callback runs.
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      // Runs before any Migration steps and removes Room's FTS content-sync triggers, so a
      // migration that rewrites tables is not blocked by them.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      // RoomOpenHelper calls this after the migrations have run and the schema has passed
      // validation; it is empty, so no work happens after a migration.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
      }

      // Checks the live schema of the twelve tables, one at a time in a fixed order, against what
      // the entities expect. It returns at the first mismatch, so the tables after it are not
      // checked, and it returns a valid result only when all twelve match. RoomOpenHelper calls
      // it, for example after running migrations, and turns a failed result into an exception that
      // carries the message.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        // The map size hint equals the column count. Each Column takes name, declared type,
        // notNull, primary-key position, default value and origin. Position 1 marks _id as the
        // only key column, 0 means the column is not part of the key, and false and null mean
        // nullable with no default, as in the CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsAttachment = new HashMap<String, TableInfo.Column>(10);
        _columnsAttachment.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachment.put("cloud_filename", new TableInfo.Column("cloud_filename", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachment.put("driveId", new TableInfo.Column("driveId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachment.put("cloud_etag", new TableInfo.Column("cloud_etag", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachment.put("fileName", new TableInfo.Column("fileName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachment.put("filePath", new TableInfo.Column("filePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachment.put("lastChanged", new TableInfo.Column("lastChanged", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachment.put("cloud_exist", new TableInfo.Column("cloud_exist", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachment.put("cloud_uid", new TableInfo.Column("cloud_uid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachment.put("global_id", new TableInfo.Column("global_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // No foreign keys are expected, and foreign keys take part in the comparison, so the live
        // table must have none either.
        final HashSet<TableInfo.ForeignKey> _foreignKeysAttachment = new HashSet<TableInfo.ForeignKey>(0);
        // The one unique index must match by name, uniqueness, column list and ASC order. Renaming
        // it in createAllTables without changing it here would fail validation.
        final HashSet<TableInfo.Index> _indicesAttachment = new HashSet<TableInfo.Index>(1);
        _indicesAttachment.add(new TableInfo.Index("Attachment_global_id_constraint", true, Arrays.asList("global_id"), Arrays.asList("ASC")));
        final TableInfo _infoAttachment = new TableInfo("Attachment", _columnsAttachment, _foreignKeysAttachment, _indicesAttachment);
        final TableInfo _existingAttachment = TableInfo.read(db, "Attachment");
        // On a mismatch the message names the table and its entity class and prints both
        // descriptions, so a failed open shows which column or index differs.
        if (!_infoAttachment.equals(_existingAttachment)) {
          return new RoomOpenHelper.ValidationResult(false, "Attachment(com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.Attachment).\n"
                  + " Expected:\n" + _infoAttachment + "\n"
                  + " Found:\n" + _existingAttachment);
        }
        // The expected index set for AttachmentRef is empty, so the live table must have no
        // created indexes either.
        final HashMap<String, TableInfo.Column> _columnsAttachmentRef = new HashMap<String, TableInfo.Column>(4);
        _columnsAttachmentRef.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachmentRef.put("attachmentGlobalId", new TableInfo.Column("attachmentGlobalId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachmentRef.put("attachmentId", new TableInfo.Column("attachmentId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachmentRef.put("objectGlobalId", new TableInfo.Column("objectGlobalId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAttachmentRef = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAttachmentRef = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAttachmentRef = new TableInfo("AttachmentRef", _columnsAttachmentRef, _foreignKeysAttachmentRef, _indicesAttachmentRef);
        final TableInfo _existingAttachmentRef = TableInfo.read(db, "AttachmentRef");
        if (!_infoAttachmentRef.equals(_existingAttachmentRef)) {
          return new RoomOpenHelper.ValidationResult(false, "AttachmentRef(com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.AttachmentRef).\n"
                  + " Expected:\n" + _infoAttachmentRef + "\n"
                  + " Found:\n" + _existingAttachmentRef);
        }
        // Category has fourteen nullable columns. Its timestamp column is last_changed, while the
        // attachment tables and Tag use lastChanged. Names are compared exactly, so the spelling
        // in the CREATE statement and here must agree.
        final HashMap<String, TableInfo.Column> _columnsCategory = new HashMap<String, TableInfo.Column>(14);
        _columnsCategory.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCategory.put("color", new TableInfo.Column("color", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCategory.put("deleted", new TableInfo.Column("deleted", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCategory.put("free_busy", new TableInfo.Column("free_busy", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCategory.put("google_id", new TableInfo.Column("google_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCategory.put("position", new TableInfo.Column("position", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCategory.put("last_changed", new TableInfo.Column("last_changed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCategory.put("owner", new TableInfo.Column("owner", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCategory.put("read_only", new TableInfo.Column("read_only", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCategory.put("ringtone", new TableInfo.Column("ringtone", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCategory.put("show_task", new TableInfo.Column("show_task", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCategory.put("show_task_todo", new TableInfo.Column("show_task_todo", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCategory.put("text", new TableInfo.Column("text", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCategory.put("global_id", new TableInfo.Column("global_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCategory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCategory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCategory = new TableInfo("Category", _columnsCategory, _foreignKeysCategory, _indicesCategory);
        final TableInfo _existingCategory = TableInfo.read(db, "Category");
        if (!_infoCategory.equals(_existingCategory)) {
          return new RoomOpenHelper.ValidationResult(false, "Category(com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.Category).\n"
                  + " Expected:\n" + _infoCategory + "\n"
                  + " Found:\n" + _existingCategory);
        }
        // Repeats Attachment's ten columns but expects an empty index set, which matches its
        // CREATE statement with no global_id index.
        final HashMap<String, TableInfo.Column> _columnsContactAttachmentSnapshot = new HashMap<String, TableInfo.Column>(10);
        _columnsContactAttachmentSnapshot.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactAttachmentSnapshot.put("cloud_filename", new TableInfo.Column("cloud_filename", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactAttachmentSnapshot.put("driveId", new TableInfo.Column("driveId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactAttachmentSnapshot.put("cloud_etag", new TableInfo.Column("cloud_etag", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactAttachmentSnapshot.put("fileName", new TableInfo.Column("fileName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactAttachmentSnapshot.put("filePath", new TableInfo.Column("filePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactAttachmentSnapshot.put("lastChanged", new TableInfo.Column("lastChanged", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactAttachmentSnapshot.put("cloud_exist", new TableInfo.Column("cloud_exist", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactAttachmentSnapshot.put("cloud_uid", new TableInfo.Column("cloud_uid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactAttachmentSnapshot.put("global_id", new TableInfo.Column("global_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysContactAttachmentSnapshot = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesContactAttachmentSnapshot = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoContactAttachmentSnapshot = new TableInfo("ContactAttachmentSnapshot", _columnsContactAttachmentSnapshot, _foreignKeysContactAttachmentSnapshot, _indicesContactAttachmentSnapshot);
        final TableInfo _existingContactAttachmentSnapshot = TableInfo.read(db, "ContactAttachmentSnapshot");
        if (!_infoContactAttachmentSnapshot.equals(_existingContactAttachmentSnapshot)) {
          return new RoomOpenHelper.ValidationResult(false, "ContactAttachmentSnapshot(com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.ContactAttachmentSnapshot).\n"
                  + " Expected:\n" + _infoContactAttachmentSnapshot + "\n"
                  + " Found:\n" + _existingContactAttachmentSnapshot);
        }
        // Columns are looked up by name in a map, so DeletedCloudFile listing cloud_etag before
        // cloud_filename, unlike Attachment, makes no difference to the check.
        final HashMap<String, TableInfo.Column> _columnsDeletedCloudFile = new HashMap<String, TableInfo.Column>(5);
        _columnsDeletedCloudFile.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeletedCloudFile.put("cloud_etag", new TableInfo.Column("cloud_etag", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeletedCloudFile.put("cloud_filename", new TableInfo.Column("cloud_filename", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeletedCloudFile.put("cloud_object_type", new TableInfo.Column("cloud_object_type", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeletedCloudFile.put("cloud_uid", new TableInfo.Column("cloud_uid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDeletedCloudFile = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDeletedCloudFile = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDeletedCloudFile = new TableInfo("DeletedCloudFile", _columnsDeletedCloudFile, _foreignKeysDeletedCloudFile, _indicesDeletedCloudFile);
        final TableInfo _existingDeletedCloudFile = TableInfo.read(db, "DeletedCloudFile");
        if (!_infoDeletedCloudFile.equals(_existingDeletedCloudFile)) {
          return new RoomOpenHelper.ValidationResult(false, "DeletedCloudFile(com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.DeletedCloudFile).\n"
                  + " Expected:\n" + _infoDeletedCloudFile + "\n"
                  + " Found:\n" + _existingDeletedCloudFile);
        }
        final HashMap<String, TableInfo.Column> _columnsEventAttachmentSnapshot = new HashMap<String, TableInfo.Column>(10);
        _columnsEventAttachmentSnapshot.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventAttachmentSnapshot.put("cloud_filename", new TableInfo.Column("cloud_filename", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventAttachmentSnapshot.put("driveId", new TableInfo.Column("driveId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventAttachmentSnapshot.put("cloud_etag", new TableInfo.Column("cloud_etag", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventAttachmentSnapshot.put("fileName", new TableInfo.Column("fileName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventAttachmentSnapshot.put("filePath", new TableInfo.Column("filePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventAttachmentSnapshot.put("lastChanged", new TableInfo.Column("lastChanged", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventAttachmentSnapshot.put("cloud_exist", new TableInfo.Column("cloud_exist", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventAttachmentSnapshot.put("cloud_uid", new TableInfo.Column("cloud_uid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventAttachmentSnapshot.put("global_id", new TableInfo.Column("global_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEventAttachmentSnapshot = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEventAttachmentSnapshot = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEventAttachmentSnapshot = new TableInfo("EventAttachmentSnapshot", _columnsEventAttachmentSnapshot, _foreignKeysEventAttachmentSnapshot, _indicesEventAttachmentSnapshot);
        final TableInfo _existingEventAttachmentSnapshot = TableInfo.read(db, "EventAttachmentSnapshot");
        if (!_infoEventAttachmentSnapshot.equals(_existingEventAttachmentSnapshot)) {
          return new RoomOpenHelper.ValidationResult(false, "EventAttachmentSnapshot(com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.EventAttachmentSnapshot).\n"
                  + " Expected:\n" + _infoEventAttachmentSnapshot + "\n"
                  + " Found:\n" + _existingEventAttachmentSnapshot);
        }
        // One column of this table is named ignore, which is also an SQLite keyword. The backtick
        // quoting in its CREATE statement is what lets it be used as a name; here it is only a map
        // key.
        final HashMap<String, TableInfo.Column> _columnsGoogleCalendar = new HashMap<String, TableInfo.Column>(5);
        _columnsGoogleCalendar.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoogleCalendar.put("google_id", new TableInfo.Column("google_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoogleCalendar.put("ignore", new TableInfo.Column("ignore", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoogleCalendar.put("primaryCalendar", new TableInfo.Column("primaryCalendar", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGoogleCalendar.put("text", new TableInfo.Column("text", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGoogleCalendar = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGoogleCalendar = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGoogleCalendar = new TableInfo("GoogleCalendar", _columnsGoogleCalendar, _foreignKeysGoogleCalendar, _indicesGoogleCalendar);
        final TableInfo _existingGoogleCalendar = TableInfo.read(db, "GoogleCalendar");
        if (!_infoGoogleCalendar.equals(_existingGoogleCalendar)) {
          return new RoomOpenHelper.ValidationResult(false, "GoogleCalendar(com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.GoogleCalendar).\n"
                  + " Expected:\n" + _infoGoogleCalendar + "\n"
                  + " Found:\n" + _existingGoogleCalendar);
        }
        final HashMap<String, TableInfo.Column> _columnsNoteAttachmentSnapshot = new HashMap<String, TableInfo.Column>(10);
        _columnsNoteAttachmentSnapshot.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNoteAttachmentSnapshot.put("cloud_filename", new TableInfo.Column("cloud_filename", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNoteAttachmentSnapshot.put("driveId", new TableInfo.Column("driveId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNoteAttachmentSnapshot.put("cloud_etag", new TableInfo.Column("cloud_etag", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNoteAttachmentSnapshot.put("fileName", new TableInfo.Column("fileName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNoteAttachmentSnapshot.put("filePath", new TableInfo.Column("filePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNoteAttachmentSnapshot.put("lastChanged", new TableInfo.Column("lastChanged", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNoteAttachmentSnapshot.put("cloud_exist", new TableInfo.Column("cloud_exist", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNoteAttachmentSnapshot.put("cloud_uid", new TableInfo.Column("cloud_uid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNoteAttachmentSnapshot.put("global_id", new TableInfo.Column("global_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysNoteAttachmentSnapshot = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesNoteAttachmentSnapshot = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoNoteAttachmentSnapshot = new TableInfo("NoteAttachmentSnapshot", _columnsNoteAttachmentSnapshot, _foreignKeysNoteAttachmentSnapshot, _indicesNoteAttachmentSnapshot);
        final TableInfo _existingNoteAttachmentSnapshot = TableInfo.read(db, "NoteAttachmentSnapshot");
        if (!_infoNoteAttachmentSnapshot.equals(_existingNoteAttachmentSnapshot)) {
          return new RoomOpenHelper.ValidationResult(false, "NoteAttachmentSnapshot(com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.NoteAttachmentSnapshot).\n"
                  + " Expected:\n" + _infoNoteAttachmentSnapshot + "\n"
                  + " Found:\n" + _existingNoteAttachmentSnapshot);
        }
        final HashMap<String, TableInfo.Column> _columnsPasswordAttachmentSnapshot = new HashMap<String, TableInfo.Column>(10);
        _columnsPasswordAttachmentSnapshot.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPasswordAttachmentSnapshot.put("cloud_filename", new TableInfo.Column("cloud_filename", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPasswordAttachmentSnapshot.put("driveId", new TableInfo.Column("driveId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPasswordAttachmentSnapshot.put("cloud_etag", new TableInfo.Column("cloud_etag", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPasswordAttachmentSnapshot.put("fileName", new TableInfo.Column("fileName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPasswordAttachmentSnapshot.put("filePath", new TableInfo.Column("filePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPasswordAttachmentSnapshot.put("lastChanged", new TableInfo.Column("lastChanged", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPasswordAttachmentSnapshot.put("cloud_exist", new TableInfo.Column("cloud_exist", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPasswordAttachmentSnapshot.put("cloud_uid", new TableInfo.Column("cloud_uid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPasswordAttachmentSnapshot.put("global_id", new TableInfo.Column("global_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPasswordAttachmentSnapshot = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPasswordAttachmentSnapshot = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPasswordAttachmentSnapshot = new TableInfo("PasswordAttachmentSnapshot", _columnsPasswordAttachmentSnapshot, _foreignKeysPasswordAttachmentSnapshot, _indicesPasswordAttachmentSnapshot);
        final TableInfo _existingPasswordAttachmentSnapshot = TableInfo.read(db, "PasswordAttachmentSnapshot");
        if (!_infoPasswordAttachmentSnapshot.equals(_existingPasswordAttachmentSnapshot)) {
          return new RoomOpenHelper.ValidationResult(false, "PasswordAttachmentSnapshot(com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.PasswordAttachmentSnapshot).\n"
                  + " Expected:\n" + _infoPasswordAttachmentSnapshot + "\n"
                  + " Found:\n" + _existingPasswordAttachmentSnapshot);
        }
        // Tag expects both unique indexes. The index collection is a set, so the order they are
        // added in does not matter, only that both exist with these names, columns and ordering.
        final HashMap<String, TableInfo.Column> _columnsTag = new HashMap<String, TableInfo.Column>(4);
        _columnsTag.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTag.put("lastChanged", new TableInfo.Column("lastChanged", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTag.put("value", new TableInfo.Column("value", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTag.put("global_id", new TableInfo.Column("global_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTag = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTag = new HashSet<TableInfo.Index>(2);
        _indicesTag.add(new TableInfo.Index("Tag_value_constraint", true, Arrays.asList("value"), Arrays.asList("ASC")));
        _indicesTag.add(new TableInfo.Index("Tag_global_id_constraint", true, Arrays.asList("global_id"), Arrays.asList("ASC")));
        final TableInfo _infoTag = new TableInfo("Tag", _columnsTag, _foreignKeysTag, _indicesTag);
        final TableInfo _existingTag = TableInfo.read(db, "Tag");
        if (!_infoTag.equals(_existingTag)) {
          return new RoomOpenHelper.ValidationResult(false, "Tag(com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.Tag).\n"
                  + " Expected:\n" + _infoTag + "\n"
                  + " Found:\n" + _existingTag);
        }
        // TagRef has six nullable INTEGER columns and no index or foreign key, so the schema does
        // not check that tagId, tagGlobalId, objectId or objectGlobalId match rows in another
        // table.
        final HashMap<String, TableInfo.Column> _columnsTagRef = new HashMap<String, TableInfo.Column>(6);
        _columnsTagRef.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTagRef.put("moduleId", new TableInfo.Column("moduleId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTagRef.put("objectGlobalId", new TableInfo.Column("objectGlobalId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTagRef.put("objectId", new TableInfo.Column("objectId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTagRef.put("tagGlobalId", new TableInfo.Column("tagGlobalId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTagRef.put("tagId", new TableInfo.Column("tagId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTagRef = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTagRef = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTagRef = new TableInfo("TagRef", _columnsTagRef, _foreignKeysTagRef, _indicesTagRef);
        final TableInfo _existingTagRef = TableInfo.read(db, "TagRef");
        if (!_infoTagRef.equals(_existingTagRef)) {
          return new RoomOpenHelper.ValidationResult(false, "TagRef(com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.TagRef).\n"
                  + " Expected:\n" + _infoTagRef + "\n"
                  + " Found:\n" + _existingTagRef);
        }
        // This is the last table checked; getting past this block means all twelve descriptions
        // matched.
        final HashMap<String, TableInfo.Column> _columnsTaskAttachmentSnapshot = new HashMap<String, TableInfo.Column>(10);
        _columnsTaskAttachmentSnapshot.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskAttachmentSnapshot.put("cloud_filename", new TableInfo.Column("cloud_filename", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskAttachmentSnapshot.put("driveId", new TableInfo.Column("driveId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskAttachmentSnapshot.put("cloud_etag", new TableInfo.Column("cloud_etag", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskAttachmentSnapshot.put("fileName", new TableInfo.Column("fileName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskAttachmentSnapshot.put("filePath", new TableInfo.Column("filePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskAttachmentSnapshot.put("lastChanged", new TableInfo.Column("lastChanged", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskAttachmentSnapshot.put("cloud_exist", new TableInfo.Column("cloud_exist", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskAttachmentSnapshot.put("cloud_uid", new TableInfo.Column("cloud_uid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskAttachmentSnapshot.put("global_id", new TableInfo.Column("global_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTaskAttachmentSnapshot = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTaskAttachmentSnapshot = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTaskAttachmentSnapshot = new TableInfo("TaskAttachmentSnapshot", _columnsTaskAttachmentSnapshot, _foreignKeysTaskAttachmentSnapshot, _indicesTaskAttachmentSnapshot);
        final TableInfo _existingTaskAttachmentSnapshot = TableInfo.read(db, "TaskAttachmentSnapshot");
        if (!_infoTaskAttachmentSnapshot.equals(_existingTaskAttachmentSnapshot)) {
          return new RoomOpenHelper.ValidationResult(false, "TaskAttachmentSnapshot(com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.TaskAttachmentSnapshot).\n"
                  + " Expected:\n" + _infoTaskAttachmentSnapshot + "\n"
                  + " Found:\n" + _existingTaskAttachmentSnapshot);
        }
        // Reached only when no table returned early; a valid result needs no message, so null is
        // passed.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "6cc588cfc82dc0f63ab652889a57a522", "bf8eba35ea8795977ccd4daeca0fc60f");
    // Builds the helper configuration from the builder's context and database name, with the
    // RoomOpenHelper above as the callback, so create, upgrade, downgrade and open events reach
    // the delegate.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    // The factory comes from the builder, so the SQLite driver can be swapped. The base class
    // keeps the returned helper, and clearAllTables reaches the database through it with
    // getOpenHelper().
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Gives the tracker the tables whose changes it should report to observers. The list has to name
  // every entity table in createAllTables, or writes to a missing table would not notify anyone.
  // There are no FTS shadow tables or views, so both maps are empty.
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Attachment","AttachmentRef","Category","ContactAttachmentSnapshot","DeletedCloudFile","EventAttachmentSnapshot","GoogleCalendar","NoteAttachmentSnapshot","PasswordAttachmentSnapshot","Tag","TagRef","TaskAttachmentSnapshot");
  }

  // Deletes every row from the twelve tables but keeps the tables, indexes and room_master_table.
  // AUTOINCREMENT counters in sqlite_sequence are not reset, so new ids continue above the old
  // maximum.
  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All twelve deletes share one transaction. If any statement throws,
      // setTransactionSuccessful is skipped and endTransaction rolls back every delete, leaving
      // the data as it was.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Attachment`");
      _db.execSQL("DELETE FROM `AttachmentRef`");
      _db.execSQL("DELETE FROM `Category`");
      _db.execSQL("DELETE FROM `ContactAttachmentSnapshot`");
      _db.execSQL("DELETE FROM `DeletedCloudFile`");
      _db.execSQL("DELETE FROM `EventAttachmentSnapshot`");
      _db.execSQL("DELETE FROM `GoogleCalendar`");
      _db.execSQL("DELETE FROM `NoteAttachmentSnapshot`");
      _db.execSQL("DELETE FROM `PasswordAttachmentSnapshot`");
      _db.execSQL("DELETE FROM `Tag`");
      _db.execSQL("DELETE FROM `TagRef`");
      _db.execSQL("DELETE FROM `TaskAttachmentSnapshot`");
      super.setTransactionSuccessful();
    } finally {
      // The finally block runs on success and on failure. endTransaction commits or rolls back
      // first, so the checkpoint and VACUUM below never run inside the transaction this method
      // opened.
      super.endTransaction();
      // A full WAL checkpoint copies the write-ahead log back into the main file. The returned
      // cursor is closed at once because only the side effect is needed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while an outer transaction is
      // still open on this connection, for example when this method is called inside another one.
      // Otherwise it rebuilds the file so the pages freed by the deletes are released.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Maps each DAO interface to the converter classes its implementation reports needing, so the
  // base class can check them against the converters given to the builder. There are five entries,
  // one for each DAO accessor below.
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(TagDao.class, TagDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(TagRefDao.class, TagRefDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AttachmentDao.class, AttachmentDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AttachmentRefDao.class, AttachmentRefDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(DeletedCloudFileDao.class, DeletedCloudFileDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // Returns an empty set, so no auto-migration spec has to be supplied to the builder.
  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // The list is empty, so moving from one version to another relies only on migrations added on
  // the builder, or, if the builder allows it, on destructive recreation through dropAllTables.
  @Override
  public List<Migration> getAutoMigrations(
      @NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    return Arrays.asList();
  }

  // Double-checked lazy creation. The first unlocked read avoids locking once the DAO exists, and
  // the null check is repeated inside the lock, so two threads that both see null still create
  // only one instance. Every later call returns that same object, built with this database.
  @Override
  public TagDao tagDao() {
    if (cachedTagDao != null) {
      return cachedTagDao;
    } else {
      // Locks on the database object, the same lock used by all five accessors, so creating one
      // DAO briefly holds up creating another.
      synchronized(this) {
        if(cachedTagDao == null) {
          cachedTagDao = new TagDao_Impl(this);
        }
        return cachedTagDao;
      }
    }
  }

  // Follows the same single-instance pattern as tagDao. The TagRef DAO is built once and then
  // shared by every caller.
  @Override
  public TagRefDao tagRefDao() {
    if (cachedTagRefDao != null) {
      return cachedTagRefDao;
    } else {
      synchronized(this) {
        if(cachedTagRefDao == null) {
          cachedTagRefDao = new TagRefDao_Impl(this);
        }
        return cachedTagRefDao;
      }
    }
  }

  // Same lazy pattern for the attachment DAO. The DAO gets this database, so its queries use the
  // same open helper and transactions as the other DAOs.
  @Override
  public AttachmentDao attachmentDao() {
    if (cachedAttachmentDao != null) {
      return cachedAttachmentDao;
    } else {
      synchronized(this) {
        if(cachedAttachmentDao == null) {
          cachedAttachmentDao = new AttachmentDao_Impl(this);
        }
        return cachedAttachmentDao;
      }
    }
  }

  // Same lazy pattern for the attachment-reference DAO; the first call that finds the field null,
  // inside the lock, is the one that builds it.
  @Override
  public AttachmentRefDao attachmentRefDao() {
    if (cachedAttachmentRefDao != null) {
      return cachedAttachmentRefDao;
    } else {
      synchronized(this) {
        if(cachedAttachmentRefDao == null) {
          cachedAttachmentRefDao = new AttachmentRefDao_Impl(this);
        }
        return cachedAttachmentRefDao;
      }
    }
  }

  // The last of the five accessors. This DAO is also built with this database, so it shares the
  // open helper, transactions and invalidation tracker with the others.
  @Override
  public DeletedCloudFileDao deletedCloudFileDao() {
    if (cachedDeletedCloudFileDao != null) {
      return cachedDeletedCloudFileDao;
    } else {
      synchronized(this) {
        if(cachedDeletedCloudFileDao == null) {
          cachedDeletedCloudFileDao = new DeletedCloudFileDao_Impl(this);
        }
        return cachedDeletedCloudFileDao;
      }
    }
  }
}
