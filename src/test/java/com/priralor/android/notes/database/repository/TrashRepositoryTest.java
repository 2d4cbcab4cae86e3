/*
 * Checks that TrashRepository writes a Trash row with put and reads it back, both through the full
 * list and through the id that put returns, over a SQLite database set up by Cupboard just for
 * this test.
 */
package com.priralor.android.notes.database.repository;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.priralor.android.notes.models.Trash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import nl.qbusict.cupboard.Cupboard;
import nl.qbusict.cupboard.CupboardBuilder;

@RunWith(RobolectricTestRunner.class)
public class TrashRepositoryTest {

    @Test
    public void putStoresATrashRowThatGetReadsBack() {
        Context context = RuntimeEnvironment.getApplication();
        Cupboard cupboard = new CupboardBuilder().build();
        cupboard.register(Trash.class);
        // A null path makes SQLiteDatabase.create open an in-memory database, so the table starts
        // empty and exactly one row is expected.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        cupboard.withDatabase(db).createTables();
        TrashRepository repository = new TrashRepository(context, db, cupboard);

        long id = repository.put(new Trash(null, "drive-1", 42L));

        List<Trash> rows = repository.get();
        assertEquals(1, rows.size());
        assertEquals("drive-1", rows.get(0).getDriveId());
        assertEquals(42L, repository.get(id).getDeleteTime());
    }
}
