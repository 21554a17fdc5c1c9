package com.selrira.secovid.utilities

import android.view.View
import android.widget.EditText

import com.selrira.secovid.interfaces.DatabaseInterface
import com.selrira.secovid.room.DatabaseOperations

/**
 * This click listener starts a query for the current user data using the entered pin, if a database interface is given
 */
internal class EnterPinOkListener(
        private val databaseInterface: DatabaseInterface?,
        private val etPin: EditText
) : View.OnClickListener {

    override fun onClick(v: View?) {
        if (Utility.alertDialog != null) {
            Utility.alertDialog?.dismiss()
        }
        // Without a database interface the click only closes the dialog.
        if (databaseInterface != null) {
            // The flag and the entered pin are stored on Utility before the getUser query is
            // started.
            Utility.onlyCall = true
            Utility.pin = etPin.text.toString()
            DatabaseOperations("getUser", Utility.mDatabaseObject).execute()
        }
    }
}
