/*
 * Opens UserListActivity with isDelete set to true. It adds no task flags, so the current screen
 * stays beneath it.
 */
package com.selrira.secovid.utilities

import android.content.Context
import android.content.Intent
import android.view.View

import com.selrira.secovid.UserListActivity

internal class MenuDeleteUserClickListener(private val context: Context) : View.OnClickListener {
    override fun onClick(view: View) {
        val i = Intent(context, UserListActivity::class.java)
        i.putExtra("isDelete", true)
        context.startActivity(i)
    }
}
