/*
 * Stretches the shared Utility.alertDialog window to full screen width when the information dialog
 * is shown, keeping its height fitted to its content and centring it.
 */
package com.selrira.secovid.utilities

import android.content.DialogInterface
import android.view.Gravity
import android.view.ViewGroup

/**
 * Helper class to be used by the information dialog
 */
internal object InformationShowListener : DialogInterface.OnShowListener {
    override fun onShow(d: DialogInterface?) {
        Utility.alertDialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        Utility.alertDialog!!.window!!.setGravity(Gravity.CENTER)
    }
}
