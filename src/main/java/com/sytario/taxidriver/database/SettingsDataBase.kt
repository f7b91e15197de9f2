package com.sytario.taxidriver.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.sytario.taxidriver.database.interfaces.SettingsDAO
import com.sytario.taxidriver.database.models.Settings

/**
 * Changing the Settings entity requires raising version and adding a migration, or Room fails when
 * it opens the existing file.
 */
@Database(entities = [Settings::class], version = 1, exportSchema = false)
abstract class SettingsDataBase : RoomDatabase() {

	abstract fun settingsDAO(): SettingsDAO

	companion object {
		// Singleton prevents multiple instances of database opening at the
		// same time.
		@Volatile
		private var INSTANCE: SettingsDataBase? = null

		fun getDatabase(context: Context): SettingsDataBase {
			// if the INSTANCE is not null, then return it,
			// if it is, then create the database
			return INSTANCE ?: synchronized(this) {
				// The application context keeps the singleton from holding an Activity. The file
				// name must stay the same or previously stored settings are not found.
				val instance = Room.databaseBuilder(
					context.applicationContext,
					SettingsDataBase::class.java,
					"word_database"
				)
					.build()
				INSTANCE = instance
				// return instance
				instance
			}
		}
	}

}
