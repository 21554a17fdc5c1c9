/*
 * Shows the stored users other than the one whose activation code is saved in preferences, in a
 * RecyclerView backed by userList. onCreate registers the activity in AppData.activityList, wires
 * the menu button and starts a DatabaseOperations "getAll" run. The rows reach userList through
 * onCallGetAllFunction and onCallAfterGetAllFunction, which also set AppData.moreThan1UserExists.
 * A Foreground listener is bound in initializeView and unbound in onDestroy; it clears the saved
 * activation code when the app goes to the background and sends a logged-in user back to
 * SplashScreen on return.
 */
package com.selrira.secovid

import com.selrira.secovid.AppData.INSTANCE as AppData
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.selrira.secovid.adapter.DeleteUserAdapter
import com.selrira.secovid.interfaces.DatabaseInterface
import com.selrira.secovid.room.DatabaseClient
import com.selrira.secovid.room.DatabaseOperations
import com.selrira.secovid.room.UserDAO
import com.selrira.secovid.room.UserEntity
import com.selrira.secovid.utilities.Foreground
import com.selrira.secovid.utilities.Utility

/**
 * This class show the list of the other users and let the user select and delete them
 */
class DeleteUserActivity : AppCompatActivity(), DatabaseInterface {
    var ivMenu: ImageView? = null
    var userAdapter: DeleteUserAdapter? = null
    private var listenerBinding: Foreground.Binding? = null
    private val paint = Paint()
    var rvUsersList: RecyclerView? = null
    var position: Int = 0
    var userList: ArrayList<UserEntity>? = ArrayList()
    var ivDelete: ImageView? = null
    var tvCancel: TextView? = null
    var deleteRows: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delete_user)
        initializeView()
        // Adds this activity only when it is not already the last entry, so repeated calls do not
        // stack duplicates at the end; onDestroy removes it again.
        if (AppData.activityList.size > 0) {
            if (AppData.activityList[AppData.activityList.size - 1] !== this) {
                AppData.activityList.add(this)
            }
        } else {
            AppData.activityList.add(this)
        }

        // Setting menu click listener
        ivMenu!!.setOnClickListener {
            // The dialog id is set before showMenu, and the second argument tells showMenu whether
            // a user is logged in.
            SecOVIDApplication.whichDialog = 6
            if (AppData.loggedIn) {
                Utility.showMenu(this, true, this@DeleteUserActivity)
            } else {
                Utility.showMenu(this, false, this@DeleteUserActivity)
            }
        }

        rvUsersList?.layoutManager = LinearLayoutManager(applicationContext)
        // userAdapter is assigned before the getAll run, so the notifyDataSetChanged call in
        // onCallAfterGetAllFunction can reach it; the adapter is handed the same list object that
        // the callbacks fill.
        userAdapter = DeleteUserAdapter(applicationContext, userList!!)
        //Setting the adapter to recyclerview
        rvUsersList?.adapter = userAdapter
        DatabaseOperations("getAll", this).execute()
    }

    override fun onDestroy() {
        super.onDestroy()
        AppData.activityList.remove(this)
        listenerBinding?.unbind()
    }

    /**
     * This method used to intialize view element
     */
    fun initializeView() {
        rvUsersList = findViewById(R.id.rv_users)
        ivDelete = findViewById(R.id.iv_delete)
        tvCancel = findViewById(R.id.tv_cancel)
        // myListener is a property initialised when the activity is constructed, so it is ready
        // here even though it is declared further down.
        listenerBinding = Foreground.get().addListener(myListener)
        ivMenu = findViewById(R.id.iv_back)
    }

    /**
     * val[myListener] used to listen background and foreground calls
     */
    val myListener: Foreground.Listener = object : Foreground.Listener {
        override fun onBecameForeground() {
            Log.e("myListener", "onBecameForeground")
            // Only a logged-in user is sent back: the flag is cleared first, and SplashScreen is
            // started with CLEAR_TOP, replacing this activity's own intent property.
            if (AppData.loggedIn) {
                AppData.loggedIn = false
                intent = Intent(this@DeleteUserActivity, SplashScreen::class.java)
                intent!!.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
            }
        }

        override fun onBecameBackground() {
            AppData.removePreference(applicationContext, "ACTIVATIONCODE")
            Log.e("myListener", "onBecameBackground")
        }
    }

    /**
     * This method used to fetch all user from database with the help of DatabaseOperations
     */
    override fun onCallGetAllFunction() {
        // Appends every stored row to the existing list without clearing it first; a null userList
        // skips the query, and a null database makes userDao!! throw. Here the flag is true for
        // one or more rows.
        userList?.let {
            val appDatabase =
                DatabaseClient.getInstance(applicationContext).appDatabase
            val userDao: UserDAO? = appDatabase?.userDao()
            it.addAll(userDao!!.getAll())
        }
        if ((userList?.size ?: 0) > 0) {
            AppData.moreThan1UserExists = true
        } else {
            AppData.moreThan1UserExists = false
        }
    }

    /**
     * This method used to call after GetAll function call recieved with the help of DatabaseOperations and update the users list
     */
    override fun onCallAfterGetAllFunction() {
        // The flag is recomputed from the full list before the current user is removed, so it
        // needs at least two rows. With three users, one matching the saved code, it becomes true
        // and the list shrinks to two.
        userList?.let { list ->
            if (list.size > 1) {
                AppData.moreThan1UserExists = true
            } else {
                AppData.moreThan1UserExists = false
            }
            // Removal goes through the iterator so the list can change while it is walked; every
            // row with the matching code is dropped, and the saved code is re-read and decrypted
            // for each row.
            val iterator = list.iterator()
            while (iterator.hasNext()) {
                val userEntity = iterator.next()
                if (userEntity.getActivationCode().equals(
                        AppData.decryptAESString(
                            AppData.getPreference(
                                applicationContext, "ACTIVATIONCODE", ""
                            )
                        )
                    )
                ) {
                    iterator.remove()
                }
            }
            userAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * This screen starts only the getAll operation, so the remaining DatabaseInterface callbacks
     * are left empty.
     */
    override fun onCallBeforeGetAllFunction() {
    }

    override fun onCallDeleteAllFunction() {
    }

    override fun onCallInsertFunction() {

    }

    override fun onCallUpdateFunction() {

    }


    override fun onCallDeleteFunction() {
    }

    override fun onCallGetUserFunction() {
    }

    override fun onCallGetProgressUserFunction() {
    }

    override fun onCallBeforeInsertFunction() {
    }

    override fun onCallAfterInsertFunction() {
    }


    override fun onCallBeforeDeleteFunction() {
    }

    override fun onCallAfterDeleteFunction() {
    }


    override fun onCallAfterDeleteAllFunction() {
    }


    override fun onCallBeforeGetUserFunction() {
    }

    override fun onCallAfterGetUserFunction() {
    }

    override fun onCallBeforeUpdateFunction() {

    }

    override fun onCallAfterUpdateFunction() {

    }

    override fun onCallProgressUpdateFunction() {
    }
}
