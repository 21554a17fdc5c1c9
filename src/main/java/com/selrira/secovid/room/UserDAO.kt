package com.selrira.secovid.room

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

/**
 * insert returns the new row id; update, delete and deleteAll return the number of rows affected.
 */
@Dao
interface UserDAO {

    //the select query
    @Query("SELECT * FROM User")
    fun getAll(): List<UserEntity>

    //the insert query
    @Insert
    fun insert(userEntity: UserEntity): Long

    //the update query
    @Update
    fun update(userEntity: UserEntity): Int

    //the delete query
    @Delete
    fun delete(userEntity: UserEntity): Int

    //the delete all query
    @Query("DELETE FROM User")
    fun deleteAll(): Int

    //the get selected user by activation code
    @Query("SELECT * FROM User WHERE activationCode = :activationCode")
    fun getUser(activationCode: String): UserEntity?
}
