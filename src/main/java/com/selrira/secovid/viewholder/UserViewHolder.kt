/*
 * Looks up a list row's views by id once, when the holder is created, so a RecyclerView adapter
 * can refill the recycled row without searching its layout again.
 */
package com.selrira.secovid.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.selrira.secovid.R

class UserViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
    var tvName: TextView
    var tvSNR: TextView
    var rlUser: RelativeLayout
    var ivDelete:ImageView
    var ivType:ImageView
    
    /**
     * A missing id returns null and fails the non-null assignment here.
     */
    init {
        tvName = itemView.findViewById<TextView>(R.id.tv_name)
        tvSNR = itemView.findViewById<TextView>(R.id.tv_snr)
        rlUser = itemView.findViewById<RelativeLayout>(R.id.rl_user)
        ivDelete = itemView.findViewById<ImageView>(R.id.iv_delete)
        ivType = itemView.findViewById<ImageView>(R.id.iv_type)
    }
}
