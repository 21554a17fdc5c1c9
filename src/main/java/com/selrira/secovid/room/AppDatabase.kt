package com.selrira.secovid.room

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * The app's Room database of activated users; Room generates its implementation.
 */
@Database(entities = [UserEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun userDao(): UserDAO
}
