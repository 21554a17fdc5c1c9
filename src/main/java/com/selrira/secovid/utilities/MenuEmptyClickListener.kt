/*
 * Swallows the click: onClick has an empty body.
 */
package com.selrira.secovid.utilities

import android.view.View

internal object MenuEmptyClickListener : View.OnClickListener {
    override fun onClick(view: View) {}
}
