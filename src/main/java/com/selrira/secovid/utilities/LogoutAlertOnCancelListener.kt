package com.selrira.secovid.utilities

import android.content.DialogInterface

import com.selrira.secovid.SecOVIDApplication

internal object LogoutAlertOnCancelListener : DialogInterface.OnCancelListener {
    /**
     * On cancel (Back or an outside tap), records 0 in whichDialog.
     */
    override fun onCancel(di: DialogInterface) {
        SecOVIDApplication.whichDialog = 0
    }
}
