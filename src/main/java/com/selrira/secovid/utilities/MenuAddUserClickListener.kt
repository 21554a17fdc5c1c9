/*
 * Marks add-user mode twice, in the shared AppData.addUser flag and in the isAddUser intent extra,
 * then opens Activation on top of the current screen.
 */
package com.selrira.secovid.utilities

import android.content.Context
import android.content.Intent
import android.view.View

import com.selrira.secovid.Activation
import com.selrira.secovid.AppData.INSTANCE as AppData

internal class MenuAddUserClickListener(private val context: Context) : View.OnClickListener {
    override fun onClick(view: View) {
        AppData.addUser = true
        val i = Intent(context, Activation::class.java)
        i.putExtra("isAddUser", true)
        context.startActivity(i)
    }
}
