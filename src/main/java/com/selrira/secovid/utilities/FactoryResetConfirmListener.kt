package com.selrira.secovid.utilities

import android.view.View

import com.selrira.secovid.AppData.INSTANCE as AppData
import com.selrira.secovid.room.DatabaseOperations

/**
 * This click listener starts a factory reset, hence it deletes the complete database
 */
internal object FactoryResetConfirmListener : View.OnClickListener {
    override fun onClick(v: View?) {
        if (Utility.alertDialog != null) {
            Utility.alertDialog?.dismiss()
        }
        // Both flags are cleared before deleteAll starts; onlyCall is false here, unlike the pin
        // query.
        AppData.addUser = false
        Utility.onlyCall = false
        DatabaseOperations("deleteAll", Utility.mDatabaseObject).execute()
    }
}
