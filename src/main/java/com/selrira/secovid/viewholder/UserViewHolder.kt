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
     * Views are looked up once per holder, so binding skips repeated findViewById calls; a missing
     * id or a different view type throws here.
     */
    init {
        tvName = itemView.findViewById<View>(R.id.tv_name) as TextView
        tvSNR = itemView.findViewById<View>(R.id.tv_snr) as TextView
        rlUser = itemView.findViewById<View>(R.id.rl_user) as RelativeLayout
        ivDelete = itemView.findViewById<View>(R.id.iv_delete) as ImageView
        ivType = itemView.findViewById<View>(R.id.iv_type) as ImageView
    }
}
