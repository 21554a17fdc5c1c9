/*
 * Dismisses the shared Utility.alertDialog when one is set; otherwise does nothing.
 */
package com.selrira.secovid.utilities

import android.view.View

internal object LogoutAlertDismissListener : View.OnClickListener {
    override fun onClick(view: View) {
        if (Utility.alertDialog != null) {
            Utility.alertDialog?.dismiss()
        }
    }
}
