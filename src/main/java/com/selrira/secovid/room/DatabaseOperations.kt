/*
 * Runs one database operation, chosen by the type string, through the AsyncTask lifecycle, handing
 * the real work to a DatabaseInterface. onPreExecute fires the matching Before hook on the main
 * thread, doInBackground runs the operation hook on a worker thread, and onPostExecute fires the
 * After hook back on the main thread. UI updates therefore belong in the Before and After hooks.
 * Types are compared exactly against "getAll", "insert", "getUser", "update", "delete" and
 * "deleteAll", and any other string runs no hook at all.
 */
package com.selrira.secovid.room

import android.os.AsyncTask

import com.selrira.secovid.interfaces.DatabaseInterface

class DatabaseOperations(val type: String, val databaseInterface: DatabaseInterface) :
    AsyncTask<Void, Void, Void>() {

    override fun onPreExecute() {
        super.onPreExecute()

        // Only four types have a Before hook, so delete and deleteAll start with no main-thread
        // callback.
        if (type.equals("getAll"))
            databaseInterface.onCallBeforeGetAllFunction()

        if (type.equals("insert"))
            databaseInterface.onCallBeforeInsertFunction()

        if (type.equals("getUser"))
            databaseInterface.onCallBeforeGetUserFunction()

        if (type.equals("update"))
            databaseInterface.onCallBeforeUpdateFunction()
    }

    override fun onProgressUpdate(vararg values: Void?) {
        super.onProgressUpdate(*values)

        if (type.equals("getUser"))
            databaseInterface.onCallBeforeGetUserFunction()

        if (type.equals("update"))
            databaseInterface.onCallBeforeUpdateFunction()
    }

    override fun doInBackground(vararg params: Void?): Void? {

        if (type.equals("getAll"))
            databaseInterface.onCallGetAllFunction()

        if (type.equals("insert"))
            databaseInterface.onCallInsertFunction()

        if (type.equals("getUser"))
            databaseInterface.onCallGetUserFunction()

        if (type.equals("update"))
            databaseInterface.onCallUpdateFunction()

        if (type.equals("delete"))
            databaseInterface.onCallDeleteFunction()

        if (type.equals("deleteAll"))
            databaseInterface.onCallDeleteAllFunction()

        // No result is carried, so the interface must keep whatever the operation produced for its
        // After hook to read.
        return null
    }

    override fun onPostExecute(result: Void?) {
        super.onPostExecute(result)

        if (type.equals("getAll"))
            databaseInterface.onCallAfterGetAllFunction()

        if (type.equals("insert"))
            databaseInterface.onCallAfterInsertFunction()

        if (type.equals("getUser"))
            databaseInterface.onCallAfterGetUserFunction()

        if (type.equals("update"))
            databaseInterface.onCallAfterUpdateFunction()

        if (type.equals("delete"))
            databaseInterface.onCallAfterDeleteFunction()

        if (type.equals("deleteAll"))
            databaseInterface.onCallAfterDeleteAllFunction()

    }

}
