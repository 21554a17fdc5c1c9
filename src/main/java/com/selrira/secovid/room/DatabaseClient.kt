/*
 * Keeps one process-wide Room database named UsersList behind a lazily created singleton. The
 * first getInstance call builds it from its Context, and later calls ignore their Context and
 * return that same instance.
 */
package com.selrira.secovid.room

import android.content.Context

import androidx.room.Room

class DatabaseClient(mCtx: Context) {

    //our app database object
    var appDatabase: AppDatabase? =
        Room.databaseBuilder(mCtx, AppDatabase::class.java, "UsersList").build()

    companion object {
        private var mInstance: DatabaseClient? = null
        fun getInstance(mCtx: Context): DatabaseClient {
            if (mInstance == null) {
                mInstance = DatabaseClient(mCtx)
            }
            return mInstance!!
        }
    }
}
