/*
 * Room access to the settings table: addSettings overwrites a conflicting row, deleteAll empties
 * the table, and getSettings returns an empty array when no name matches.
 */
package com.sytario.taxidriver.database.interfaces

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.sytario.taxidriver.database.models.Settings

@Dao
interface SettingsDAO {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun addSettings(settings: Settings)

    @Query("DELETE FROM settings")
    fun deleteAll()

    @Query("SELECT * FROM settings where name=:key")
    fun getSettings(key: String): Array<Settings>
}
