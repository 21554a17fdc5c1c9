/*
 * Calls Utility.openEnterPinDialog with the shared iv_touch_switch view and the given database
 * interface. Both must be non-null when clicked, since each !! throws on null.
 */
package com.selrira.secovid.utilities

import android.content.Context
import android.view.View

import com.selrira.secovid.interfaces.DatabaseInterface

internal class MenuTouchSwitchClickListener(private val context: Context,
                                            private val databaseInterface: DatabaseInterface?) : View.OnClickListener {
    override fun onClick(view: View) {
        Utility.openEnterPinDialog(context, Utility.iv_touch_switch!!, databaseInterface!!)
    }
}
