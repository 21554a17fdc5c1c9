/*
 * When the dialog appears, stretches the shared Utility.alertDialog window to full width and
 * content height and centres it, ignoring the passed dialog.
 */
package com.selrira.secovid.utilities

import android.content.DialogInterface
import android.view.Gravity
import android.view.WindowManager

internal object LegalAlertOnShowListener : DialogInterface.OnShowListener {
    override fun onShow(di: DialogInterface) {
        Utility.alertDialog?.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        Utility.alertDialog?.window!!.setGravity(Gravity.CENTER)
    }
}
