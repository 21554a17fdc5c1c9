/*
 * Forwards the click to Utility.showAlert_ContactSupportDesk with the context given at
 * construction.
 */
package com.selrira.secovid.utilities

import android.content.Context
import android.view.View

internal class MenuContactSupportClickListener(private val context: Context) : View.OnClickListener {
    override fun onClick(view: View) {
        Utility.showAlert_ContactSupportDesk(context)
    }
}
