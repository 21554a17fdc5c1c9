/*
 * Lists the users stored in the local Room database and lets the user open one to log in or delete
 * them, either one at a time by swiping left or several at once in a multi-select mode chosen by
 * the "isDelete" extra. onCreate finds the views, registers the activity in AppData.activityList
 * and starts DatabaseOperations("getAll", this). The activity is its own DatabaseInterface: the
 * plain onCall*Function callbacks query the DAO and the onCallAfter*Function callbacks update
 * userList and the adapter. Deletion depends on shared fields: position or positionList must be
 * set before deleteUser starts the "delete" operation, and deleteRows carries the DAO result from
 * the delete step to the after-delete step.
 */
package com.selrira.secovid

import com.selrira.secovid.AppData.INSTANCE as AppData
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selrira.secovid.adapter.UserAdapter
import com.selrira.secovid.dialog.MessageDialog
import com.selrira.secovid.interface_.UserClickListener
import com.selrira.secovid.interfaces.DatabaseInterface
import com.selrira.secovid.room.DatabaseClient
import com.selrira.secovid.room.DatabaseOperations
import com.selrira.secovid.room.UserEntity
import com.selrira.secovid.utilities.Foreground
import com.selrira.secovid.utilities.Utility

class UserListActivity : Activity(), UserClickListener, DatabaseInterface {

    var rvUsersList: RecyclerView? = null
    /**
     * Backing list handed to userAdapter as the same instance, so every add or remove here must be
     * followed by a notify call on the adapter.
     */
    var userList: ArrayList<UserEntity>? = ArrayList()
    var userAdapter: UserAdapter? = null
    private var listenerBinding: Foreground.Binding? = null
    /**
     * Set from the "isDelete" extra; it puts the adapter in checkbox mode, turns off swiping in
     * getSwipeDirs and chooses the id-based path in both delete callbacks.
     */
    var isDelete = false
    var ivDelete: ImageView? = null
    var ivMenu: ImageView? = null
    /**
     * Holds user ids, not adapter indexes; onDeleteClick toggles ids in and out, and both delete
     * callbacks match entities by id.
     */
    var positionList: ArrayList<Int>? = ArrayList()
    var tvCancel: TextView? = null
    /**
     * Rows removed by the last DAO delete call; in multi-select mode each loop pass overwrites it,
     * and onCallAfterDeleteFunction changes the list only when it is above zero.
     */
    var deleteRows = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.e("login", "UserListActivity onCreate")
        setContentView(R.layout.activity_user_list)
        initializeView()
        // A closed session clears login state and stored preferences before the warning dialog is
        // shown; the extra is removed so this Intent object does not trigger the warning again.
        if (intent.getBooleanExtra("SESSION_CLOSED", false)) {
            AppData.loggedIn = false
            AppData.clearPreferences(applicationContext)
            intent.removeExtra("SESSION_CLOSED")
            MessageDialog.showMessageDialog(this,
                    getString(R.string.warning_session_closed),
                    getString(R.string.btn_ok),
                    DialogInterface.OnClickListener { _, _ -> })
        }

        // The activity is pushed onto the shared stack only when it is not already the last entry,
        // so two registrations in a row do not add duplicates.
        if (AppData.activityList.size > 0) {
            if (AppData.activityList[AppData.activityList.size - 1] != this)
                AppData.activityList.add(this)
        } else AppData.activityList.add(this)
        ivMenu!!.setOnClickListener { SecOVIDApplication.whichDialog = 6
            if (AppData.loggedIn)
               Utility.showMenu(this@UserListActivity, true, this@UserListActivity)
            else Utility.showMenu(this@UserListActivity, false, this@UserListActivity)
        }

        if (intent != null) {
            val extras = intent.extras
            if (extras != null && extras.containsKey("isDelete"))
                isDelete = extras.getBoolean("isDelete")
        }

        if (isDelete)
            tvCancel?.visibility = View.VISIBLE

        // The adapter starts with the empty list; rows appear only after onCallAfterGetAllFunction
        // fills it and calls notifyDataSetChanged.
        rvUsersList?.layoutManager = LinearLayoutManager(applicationContext)
        userAdapter = UserAdapter(applicationContext, userList!!, this, isDelete)
        rvUsersList?.adapter = userAdapter

        DatabaseOperations("getAll", this).execute()

        // Logged-in users get a back icon and no swipe handler; swipe-to-delete is attached only
        // when logged out.
        if (AppData.loggedIn) {
            ivMenu!!.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.back))
            ivMenu!!.setOnClickListener {  Utility.showMenu(this@UserListActivity, true, this@UserListActivity) }
        } else {
            initSwipe()
            ivMenu!!.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.menu))
            ivMenu!!.setOnClickListener {  SecOVIDApplication.whichDialog = 6
                Utility.showMenu(this@UserListActivity, false, this@UserListActivity)
            }
        }

        ivDelete?.setOnClickListener { deleteUser() }
    }

    /**
     * Asks for confirmation before deleting. The Delete button starts the "delete" operation,
     * whose target is picked in onCallDeleteFunction from isDelete. Cancel rebinds the row at
     * position so a row that was swiped out is drawn back in place. The dialog cannot be
     * cancelled, so one of the two buttons must be pressed. Any exception while the dialog is
     * built or shown is ignored.
     */
    fun deleteUser() {
        try {
            val builder = AlertDialog.Builder(this)
            builder.setMessage(getString(R.string.delete_user_msg))
            builder.setNegativeButton(getString(R.string.cancel)) { dialog, which ->
                userAdapter?.notifyItemChanged(position)
                dialog.dismiss()
            }
            builder.setPositiveButton(getString(R.string.delete)) { dialog, which -> DatabaseOperations("delete", this).execute() }
            val dialog = builder.create()
            dialog.setCancelable(false)
            dialog.show()
        } catch (ignored: Exception) {
        }

    }


    fun initializeView() {
        rvUsersList = findViewById<RecyclerView>(R.id.rv_users)
        ivDelete = findViewById<ImageView>(R.id.iv_delete)
        tvCancel = findViewById<TextView>(R.id.tv_cancel)
        // myListener is a property set at construction, so it is already non-null here; the
        // binding is kept so onDestroy can unbind it.
        listenerBinding = Foreground.get().addListener(myListener)
        ivMenu = findViewById<ImageView>(R.id.iv_back)
    }

    /**
     * Logs out when the app returns to the foreground, and removes the stored activation code when
     * it goes to the background.
     */
    val myListener: Foreground.Listener = object : Foreground.Listener {
        override fun onBecameForeground() {
            // Code to be executed when app comes to foreground
            Log.e("login", "UserListActivity onBecameForeground()")
            if (AppData.loggedIn) {
                AppData.loggedIn = false
                // This assigns the activity's own intent through setIntent rather than a local
                // variable, then restarts at SplashScreen with FLAG_ACTIVITY_CLEAR_TOP.
                intent = Intent(this@UserListActivity, SplashScreen::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
            }
        }

        override fun onBecameBackground() {
            // The key removed here is the same one onCallAfterGetAllFunction decrypts to filter
            // the list.
            AppData.removePreference(applicationContext, "ACTIVATIONCODE")
            Log.e("login", "UserListActivity onBecameBackground()")
            // Code to be executed when app goes to background
        }
    }

    /**
     * Taps open a user only when nobody is logged in; the user at this adapter index is turned
     * into an extra by Utility.setUserDetails and passed to LoginActivity.
     */
    override fun onClick(position: Int) {
        if (!AppData.loggedIn) {
            val intent = Intent(this, LoginActivity::class.java)
            intent.putExtra("user_detail", Utility.setUserDetails(userList!![position]))
            startActivity(intent)
        }
    }

    /**
     * Toggles the check icon and the matching id together, so the icon state and positionList stay
     * in step. Example: selecting two rows makes the size 2 and shows the delete icon; clearing
     * both brings it to 0 and shows Cancel again.
     */
    override fun onDeleteClick(position: Int, ivCheck: ImageView) {
        if (ivCheck.isSelected) {
            ivCheck.isSelected = false
            positionList?.remove(userList!![position].id)
        } else {
            ivCheck.isSelected = true
            positionList?.add(userList!![position].id)
        }

        if (positionList!!.size > 0) {
            ivDelete?.visibility = View.VISIBLE
            tvCancel?.visibility = View.GONE
        } else {
            ivDelete?.visibility = View.GONE
            tvCancel?.visibility = View.VISIBLE
        }
    }

    /**
     * Removes the activity from the shared stack and unbinds the Foreground listener so it no
     * longer calls into this destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        AppData.activityList.remove(this)
        listenerBinding?.unbind()
    }

    override fun onPause() {
        super.onPause()
        try {
            // The shared menu dialog is closed on pause only when the activity is not finishing;
            // errors during dismissal are ignored.
            if (!isFinishing) {
                if(Utility.mainMenuDialog != null){
                    if (Utility.mainMenuDialog!!.isShowing) {
                        Utility.mainMenuDialog?.dismiss()
                    }
                }

            }
        } catch (ignored: Exception) {
        }

    }

    private val paint = Paint()
    /**
     * Adapter index of the row last touched by a swipe; written in getSwipeDirs and onSwiped, and
     * read by deleteUser's Cancel button and the single-row delete path.
     */
    var position = 0

    /**
     * Builds a callback with no drag directions and left swipe only, then attaches it to the list.
     */
    private fun initSwipe() {
        val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                TODO()
            }

            // Records the touched row, then returns 0 in multi-select mode so no row can be swiped
            // there.
            override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                position = viewHolder.adapterPosition
                return if (isDelete) {
                    0
                } else super.getSwipeDirs(recyclerView, viewHolder)
            }

            // A left swipe only opens the confirmation dialog; the row stays swiped out until
            // Cancel rebinds it or the delete removes it.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, i: Int) {
                position = viewHolder.adapterPosition
                if (i == ItemTouchHelper.LEFT) {
                    deleteUser()
                }
            }

            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                                     dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {

                val itemView = viewHolder.itemView
                // The holder is being removed or is not bound, so nothing is drawn.
                if (viewHolder.adapterPosition == RecyclerView.NO_POSITION) {
                    return
                }

                if (!initiated) {
                    init()
                }

                // dX is negative on a left swipe, so the black background spans from the moved
                // edge to the right edge. Example: right = 1080 and dX = -300 give bounds 780 to
                // 1080.
                background!!.setBounds(itemView.right + dX.toInt(), itemView.top, itemView.right, itemView.bottom)
                background!!.draw(c)

                val paint = Paint()
                paint.color = Color.WHITE
                paint.textSize = 40f
                paint.textAlign = Paint.Align.CENTER
                val swipeText = itemView.context.resources.getString(R.string.delete_user)
                // The label is centred 200 px left of the row's right edge, with its baseline at
                // height / 1.8 below the top of the row.
                c.drawText(swipeText, itemView.right.toFloat() - 200, itemView.top + itemView.height / 1.8f, paint)

                // The superclass call draws the translated item view over the background.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            }


            // Makes init run only on the first draw, so the drawables and dimension are loaded
            // once per callback.
            var initiated: Boolean = false

            private fun init() {

                background = ColorDrawable(android.graphics.Color.BLACK)
                xMark = ContextCompat.getDrawable(this@UserListActivity, R.drawable.delete)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    xMark!!.setColorFilter(this@UserListActivity.getColor(R.color.blue), PorterDuff.Mode.SRC_ATOP)
                } else
                    xMark!!.setColorFilter(ContextCompat.getColor(this@UserListActivity.applicationContext, R.color.blue), PorterDuff.Mode.SRC_ATOP)

                xMarkMargin = resources.getDimension(R.dimen._16sdp).toInt()
                initiated = true
            }

            var background: Drawable? = null
            var xMark: Drawable? = null
            var xMarkMargin: Int = 0

        }

        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(rvUsersList)


    }

    /**
     * Only logs; in this activity only the getAll and delete operations are started.
     */
    override fun onCallInsertFunction() {
        Log.e("login", "UserListActivity onCallInsertFunction")
    }

    override fun onCallAfterInsertFunction() {
        Log.e("login", "UserListActivity onCallAfterInsertFunction")
    }

    /**
     * Multi-select mode deletes each entity whose id is in positionList and skips ids with no
     * match; otherwise it deletes the entity at the swiped position.
     */
    override fun onCallDeleteFunction() {
        Log.e("login", "UserListActivity onCallDeleteFunction")

        if (isDelete) {
            for (pos in positionList!!) {
                // Find the user whose id was selected
                val entity = userList!!.firstOrNull { it.id == pos }
                if (entity != null) {
                    deleteRows = DatabaseClient.getInstance(applicationContext).appDatabase?.userDao()!!.delete(entity)
                }
            }
        } else deleteRows = DatabaseClient.getInstance(applicationContext).appDatabase?.userDao()!!.delete(userList!![position])

    }

    /**
     * Mirrors the database delete in memory, then updates the shared user-count flag and leaves
     * the screen when the list is empty.
     */
    override fun onCallAfterDeleteFunction() {
        Log.e("login", "UserListActivity onCallAfterDeleteFunction")
        if (deleteRows > 0) {

            if (isDelete) {
                for ((index1, id) in positionList!!.withIndex()) {
                    // Breaking right after removeAt ends the inner loop before its iterator
                    // advances again, so each selected id removes at most one entry.
                    for ((index2, entity) in userList!!.withIndex()) {
                        if (id == entity.id) {
                            userList?.removeAt(index2)
                            break
                        }
                    }
                }
            } else userList?.removeAt(position)

            userAdapter?.notifyDataSetChanged()
            val count = userList!!.size
            // One remaining user clears the flag; an empty list also clears it and then shows the
            // menu when logged in, or starts Activation in a new task with the old task cleared.
            if (count == 1) {
                AppData.moreThan1UserExists = false
            }
            if (userList!!.size == 0)
            {
                AppData.moreThan1UserExists = false
              if (AppData.loggedIn) {
                Utility.showMenu(this, true, this)
               } else {
                val intent = Intent(applicationContext, Activation::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
            }
            }
        }

    }

    override fun onCallUpdateFunction() {
        Log.e("login", "UserListActivity onCallUpdateFunction")
    }

    override fun onCallAfterUpdateFunction() {
        Log.e("login", "UserListActivity onCallAfterUpdateFunction")
    }

    /**
     * Appends every stored user to the shared list and sets the flag when at least one user
     * exists.
     */
    override fun onCallGetAllFunction() {
        Log.e("login", "UserListActivity onCallGetAllFunction")
        if (userList != null) {
            userList!!.addAll(DatabaseClient.getInstance(applicationContext).appDatabase?.userDao()!!.getAll())
        }
        if (userList != null && userList!!.size > 0) AppData.moreThan1UserExists = true
        else AppData.moreThan1UserExists = false
    }

    override fun onCallAfterGetAllFunction() {
        Log.e("login", "UserListActivity onCallAfterGetAllFunction")
        // The stored activation code is decrypted once so it can be compared with each user's
        // plain activationCode.
        val activationCode = AppData.decryptAESString(AppData.getPreference(applicationContext, "ACTIVATIONCODE", ""))

        if (userList != null) {
            // The flag is recomputed here with a stricter test: one user gives false, two or more
            // give true.
            if (userList!!.size > 1) AppData.moreThan1UserExists = true
            else AppData.moreThan1UserExists = false
            // In delete mode the entry whose activation code matches the stored one is removed
            // from the list shown, so it cannot be selected for deletion; Iterator.remove lets
            // this happen while looping.
            if (isDelete) {
                val iterator = userList!!.iterator()
                while(iterator.hasNext()) {
                    val detail = iterator.next()
                    if (detail.activationCode == activationCode) {
                        iterator.remove()
                    }
                }
            }
            userAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * This and the remaining callbacks only log, since this screen starts no get-user, update,
     * insert or delete-all operation.
     */
    override fun onCallGetUserFunction() {
        Log.e("login", "UserListActivity onCallGetUserFunction")
    }

    override fun onCallAfterGetUserFunction() {
        Log.e("login", "UserListActivity onCallAfterGetUserFunction")
    }

    override fun onCallProgressUpdateFunction() {
        Log.e("login", "UserListActivity onCallProgressUpdateFunction")
    }

    override fun onCallGetProgressUserFunction() {
        Log.e("login", "UserListActivity onCallGetProgressUserFunction")
    }


    override fun onCallBeforeInsertFunction() {
        Log.e("login", "UserListActivity onCallBeforeInsertFunction")
    }

    override fun onCallBeforeDeleteFunction() {
        Log.e("login", "UserListActivity onCallBeforeDeleteFunction")
    }

    override fun onCallBeforeUpdateFunction() {
        Log.e("login", "UserListActivity onCallBeforeUpdateFunction")
    }

    override fun onCallBeforeGetAllFunction() {
        Log.e("login", "UserListActivity onCallBeforeGetAllFunction")
    }

    override fun onCallBeforeGetUserFunction() {
        Log.e("login", "UserListActivity onCallBeforeGetUserFunction")
    }

    override fun onCallDeleteAllFunction() {
        Log.e("login", "UserListActivity onCallDeleteAllFunction")
    }

    override fun onCallAfterDeleteAllFunction() {
        Log.e("login", "UserListActivity onCallAfterDeleteAllFunction")
    }
}
