package com.selrira.secovid.utilities

import android.view.View

/**
 * This click listener closes the factory reset dialog
 */
internal object FactoryResetCancelListener : View.OnClickListener {
    override fun onClick(v: View?) {
        // dismiss() does not fire the cancel listener, so whichDialog stays unchanged.
        if (Utility.alertDialog != null) {
            Utility.alertDialog?.dismiss()
        }
    }
}
