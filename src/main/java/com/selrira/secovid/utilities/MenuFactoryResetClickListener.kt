/*
 * Forwards the click to Utility.openFactoryResetDialog, passing no context or view.
 */
package com.selrira.secovid.utilities

import android.view.View

internal object MenuFactoryResetClickListener : View.OnClickListener {
    override fun onClick(view: View) {
        Utility.openFactoryResetDialog()
    }
}
