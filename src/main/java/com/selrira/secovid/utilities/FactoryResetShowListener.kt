package com.selrira.secovid.utilities

import android.content.DialogInterface
import android.view.Gravity
import android.view.ViewGroup

/**
 * Helper show listener, used in the Utility class within the factory reset dialog
 */
internal object FactoryResetShowListener : DialogInterface.OnShowListener {
    override fun onShow(d: DialogInterface?) {
        // Sizes Utility.alertDialog, not d, so it must reference the dialog being shown: full
        // width, content height.
        Utility.alertDialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        Utility.alertDialog!!.window!!.setGravity(Gravity.CENTER)
    }
}
