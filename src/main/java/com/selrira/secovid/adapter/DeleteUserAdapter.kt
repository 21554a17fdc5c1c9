/*
 * Renders each stored UserEntity as a user_item row in a RecyclerView, with the delete icon always
 * shown and no click handling attached. Each bind first resets the serial line and the name's
 * vertical centring. It then fills in the name and serial, using the app name when the name is
 * empty, and picks a fingerprint or PIN icon from the useBiometric flag. The list is only read by
 * index here, so whoever edits it must notify this adapter.
 */
package com.selrira.secovid.adapter

import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.selrira.secovid.R
import com.selrira.secovid.room.UserEntity
import com.selrira.secovid.viewholder.UserViewHolder

class DeleteUserAdapter(
    val context: Context,
    val userList: ArrayList<UserEntity>
) :
    RecyclerView.Adapter<UserViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.user_item, parent, false)
        return UserViewHolder(view)
    }

    override fun getItemCount(): Int {
        return userList.size
    }

    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {

        // The delete icon is shown on every row, but unlike UserAdapter no listener is attached to
        // it here.
        holder.ivDelete.visibility = View.VISIBLE
        // A recycled holder may still carry the hidden serial line and centring of a nameless row.
        holder.tvSNR.visibility = View.VISIBLE
        holder.tvName.layoutParams = (holder.tvName.layoutParams as RelativeLayout.LayoutParams).apply {
            removeRule(RelativeLayout.CENTER_VERTICAL)
        }
        // An empty or null name falls back to the app name, because TextUtils.isEmpty treats both
        // alike.
        if (TextUtils.isEmpty(userList.get(position).name)) {
            holder.tvName.text = context.getString(R.string.app_name)

            // With no serial either, the name is centred and the serial line removed, so a row
            // with both fields empty shows only the app name, mid-row.
            if (TextUtils.isEmpty(userList.get(position).tokenSerialNumber)) {
                var params = holder.tvName.layoutParams as RelativeLayout.LayoutParams
                params.addRule(RelativeLayout.CENTER_VERTICAL)
                holder.tvName.layoutParams = params
                holder.tvSNR.visibility = View.GONE
            } else {
                holder.tvSNR.text = userList.get(position).tokenSerialNumber
            }
        } else {
            holder.tvName.text = userList.get(position).name
            holder.tvSNR.text = userList.get(position).tokenSerialNumber
        }


        // Only the exact string "1" selects the fingerprint icon; null, "0" or any other value
        // shows the PIN icon.
        if (userList.get(position).useBiometric.equals("1")) {
            // Both branches load the same drawable, but Context.getDrawable exists only from API
            // 21, so older devices go through ContextCompat.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Glide.with(context)
                    .load(context.getDrawable(R.drawable.finger_print))
                    .into(holder.ivType)
            } else {
                Glide.with(context)
                    .load(ContextCompat.getDrawable(context, R.drawable.finger_print))
                    .into(holder.ivType)
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Glide.with(context)
                    .load(context.getDrawable(R.drawable.pin))
                    .into(holder.ivType)
            } else {
                Glide.with(context)
                    .load(ContextCompat.getDrawable(context, R.drawable.pin))
                    .into(holder.ivType)
            }
        }
    }
}
