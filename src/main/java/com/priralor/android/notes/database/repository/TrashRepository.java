/*
 * Gives Trash rows the inherited repository operations unchanged; the sheet and tree repositories
 * insert Trash rows holding the Drive ids of deleted items.
 */
package com.priralor.android.notes.database.repository;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.notes.models.Trash;

import nl.qbusict.cupboard.Cupboard;

public class TrashRepository extends SQLiteBaseObjectRepository<Trash> {
    public TrashRepository(Context context, SQLiteDatabase database, Cupboard cupboard)  {
        super(context, Trash.class, database, cupboard);
    }
}
