/*
 * Opens the three Room databases from AppModule, writes a row through each, and reads it back with
 * the DAO queries. It also checks that lookups with no match return null or an empty list. Last,
 * it closes the databases and reads the version stored in each file with plain SQLite. The
 * expected versions are 11 for epimdb, 19 for notesdb and 7 for passdb.
 */
package com.priralor.android.essentialpim.dataBaseRoom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.priralor.android.essentialpim.dataBaseRoom.data.EpimDB;
import com.priralor.android.essentialpim.dataBaseRoom.data.NotesDB;
import com.priralor.android.essentialpim.dataBaseRoom.data.PassDB;
import com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.Tag;
import com.priralor.android.essentialpim.dataBaseRoom.data.notesDB.Note;
import com.priralor.android.essentialpim.dataBaseRoom.data.passDB.GroupMembership;
import com.priralor.android.essentialpim.di.modules.AppModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;

/**
 * The databases that AppModule provides to the main activities: each opens its file, at the
 * version the legacy helpers use, and the cloud sync's DAO calls keep their rows.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomDatabasesTest {

    /**
     * Blocks on a suspending DAO call with runBlocking and returns its value. The Continuation
     * from the lambda is passed as the DAO's last argument.
     */
    private static <T> T await(Function2<CoroutineScope, Continuation<? super T>, Object> block) throws InterruptedException {
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, block);
    }

    /**
     * Opens the named file read-only from the app's database directory and returns the version
     * number stored in it. The finally block closes the handle even when getVersion throws.
     */
    private static int fileVersion(Context context, String name) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath(name).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return db.getVersion();
        } finally {
            db.close();
        }
    }

    @Test
    public void databasesOpenTheirFilesAndTheSyncQueriesFindTheirRows() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppModule module = new AppModule();
        EpimDB epimDB = module.roomEpimDB(context);
        NotesDB notesDB = module.roomNotesDB(context);
        PassDB passDB = module.roomPassDB(context);

        await((scope, c) -> epimDB.tagDao().insert(new Tag(null, 5L, "work", 77L), c));
        // Finds the row just inserted; its global id of 77 comes from the fourth constructor
        // argument.
        Tag tag = await((scope, c) -> epimDB.tagDao().getByTagName("work", c));
        assertEquals(Long.valueOf(77L), tag.getGlobalId());
        // No row has global id 78, so this lookup yields null instead of throwing.
        assertNull(await((scope, c) -> epimDB.tagDao().getByGlobalId(78L, c)));

        long treeId = 3L;
        Note note = new Note();
        note.setTitle("shopping");
        // The same treeId of 3 is the key that getByTreeId searches with below.
        note.setTreeId(treeId);
        note.setGlobalId(500L);
        await((scope, c) -> notesDB.noteDao().insert(note, c));
        List<Note> notes = await((scope, c) -> notesDB.noteDao().getByTreeId(treeId, c));
        // Only one note was written with tree id 3, so the list holds just that note.
        assertEquals(1, notes.size());
        assertEquals("shopping", notes.get(0).getTitle());

        await((scope, c) -> passDB.groupMembershipDao().insert(new GroupMembership(null, 4L, 9L), c));
        // The membership written with 4 and 9 is found by the same pair of values.
        assertNotNull(await((scope, c) -> passDB.groupMembershipDao().getByParam(4, 9, c)));
        // No membership was written with 5 in any field, so the list must be empty.
        List<GroupMembership> otherGroup = await((scope, c) -> passDB.groupMembershipDao().getAllByGroupId(5L, c));
        assertTrue(otherGroup.isEmpty());

        // The Room handles are closed before fileVersion opens the same files.
        epimDB.close();
        notesDB.close();
        passDB.close();
        assertEquals(11, fileVersion(context, "epimdb"));
        assertEquals(19, fileVersion(context, "notesdb"));
        assertEquals(7, fileVersion(context, "passdb"));
    }
}
