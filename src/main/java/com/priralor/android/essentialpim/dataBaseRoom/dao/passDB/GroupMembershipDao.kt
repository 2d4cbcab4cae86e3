/*
 * Room access to GroupMembership rows, which pair id_group with id_password. It reads all rows of
 * a group or the one row for a group and password, and it inserts and deletes.
 */
package com.priralor.android.essentialpim.dataBaseRoom.dao.passDB

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.priralor.android.essentialpim.dataBaseRoom.data.passDB.GroupMembership

@Dao
interface GroupMembershipDao {
    @Query("SELECT * FROM GroupMembership WHERE id_group = :groupId")
    suspend fun getAllByGroupId(groupId: Long): List<GroupMembership>

    /**
     * Int form of the Long overload, running the same query.
     */
    @Query("SELECT * FROM GroupMembership WHERE id_group = :groupId")
    suspend fun getAllByGroupId(groupId: Int): List<GroupMembership>

    /**
     * Returns null when the password has no membership row in the group.
     */
    @Query("SELECT * FROM GroupMembership WHERE id_group = :groupId AND id_password = :passwordId")
    suspend fun getByParam(groupId: Int, passwordId: Int): GroupMembership?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(groupMembership: GroupMembership): Long

    @Delete
    suspend fun delete(groupMembership: GroupMembership)

    /**
     * Deletes the list in one transaction.
     */
    @Delete
    suspend fun delete(groupMemberships: List<GroupMembership>)
}
