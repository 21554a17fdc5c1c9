package com.selrira.secovid.utilities

import android.content.DialogInterface

import com.selrira.secovid.SecOVIDApplication

internal object MenuOnCancelListener : DialogInterface.OnCancelListener {
    /**
     * Cancelling the main menu records 0 in whichDialog.
     */
    override fun onCancel(dialog: DialogInterface) {
        SecOVIDApplication.whichDialog = 0
    }
}
