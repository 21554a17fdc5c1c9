package com.selrira.secovid.utilities

import android.content.DialogInterface

import com.selrira.secovid.SecOVIDApplication

/**
 * This listener reacts on the information dialog being cancelled
 */
internal object InformationCancelListener : DialogInterface.OnCancelListener {
    override fun onCancel(d: DialogInterface?) {
        // Cancelling by back key or outside touch resets whichDialog to 0.
        SecOVIDApplication.whichDialog = 0
    }
}
