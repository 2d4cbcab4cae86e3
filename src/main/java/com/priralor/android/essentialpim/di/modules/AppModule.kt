/*
 * Hilt module in the singleton component that builds three Room databases, each in its own file
 * named epimdb, notesdb or passdb. Because every provider is marked @Singleton, Hilt builds each
 * database once and hands that same instance to every place that injects it.
 */
package com.priralor.android.essentialpim.di.modules

import android.content.Context
import androidx.room.Room
import com.priralor.android.essentialpim.dataBaseRoom.data.EpimDB
import com.priralor.android.essentialpim.dataBaseRoom.data.NotesDB
import com.priralor.android.essentialpim.dataBaseRoom.data.PassDB
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
class AppModule {

    @Singleton
    @Provides
    fun roomEpimDB(@ApplicationContext context: Context): EpimDB {
        // The application context is used so the database holds no activity; no migrations are
        // added, so Room needs a migration path whenever the schema version changes.
        return Room.databaseBuilder(
            context,
            EpimDB::class.java,
            "epimdb"
        ).build()
    }

    @Singleton
    @Provides
    fun roomNotesDB(@ApplicationContext context: Context): NotesDB {
        return Room.databaseBuilder(
            context,
            NotesDB::class.java,
            "notesdb"
        ).build()
    }

    @Singleton
    @Provides
    fun roomPassDB(@ApplicationContext context: Context): PassDB {
        return Room.databaseBuilder(
            context,
            PassDB::class.java,
            "passdb"
        ).build()
    }
}
