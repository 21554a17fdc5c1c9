/*
 * Callbacks for a tapped user row and for its delete icon, identified by adapter position.
 */
package com.selrira.secovid.interface_

import android.widget.ImageView

interface UserClickListener {
    fun onClick(position: Int)
    fun onDeleteClick(position: Int, ivCheck: ImageView)
}
