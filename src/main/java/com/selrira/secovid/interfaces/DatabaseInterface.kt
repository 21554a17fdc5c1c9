/*
 * Callbacks that a DatabaseOperations task invokes by operation type. Each plain hook runs on the
 * background thread, while the Before and After hooks run on the main thread around it. Delete and
 * delete-all have no Before hook.
 */
package com.selrira.secovid.interfaces

interface DatabaseInterface {

    fun onCallGetAllFunction()
    fun onCallBeforeGetAllFunction()
    fun onCallAfterGetAllFunction()

    fun onCallInsertFunction()
    fun onCallBeforeInsertFunction()
    fun onCallAfterInsertFunction()

    fun onCallGetUserFunction()
    fun onCallBeforeGetUserFunction()
    fun onCallAfterGetUserFunction()
    fun onCallGetProgressUserFunction()

    fun onCallUpdateFunction()
    fun onCallBeforeUpdateFunction()
    fun onCallProgressUpdateFunction()
    fun onCallAfterUpdateFunction()

    fun onCallDeleteFunction()
    fun onCallBeforeDeleteFunction()
    fun onCallAfterDeleteFunction()

    fun onCallDeleteAllFunction()
    fun onCallAfterDeleteAllFunction()
}
