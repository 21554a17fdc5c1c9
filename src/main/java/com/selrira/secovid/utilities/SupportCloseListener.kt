package com.selrira.secovid.utilities

import android.view.View

/**
 * This click listener closes the support dialog
 */
internal object SupportCloseListener : View.OnClickListener {
    override fun onClick(v: View?) {
        // dismiss() does not fire the cancel listener, so whichDialog stays unchanged.
        if (Utility.alertDialog != null) {
            Utility.alertDialog?.dismiss()
        }
    }
}
