/*
 * Robolectric tests of reactivating a user from the main screen, of the user list shown when
 * several users are stored, and of deleting users by swipe or through the main menu's delete mode.
 * A row is read as the texts of one attached RecyclerView child. Swipes are driven through the
 * ItemTouchHelper's callback, taken by reflection. After each reactivation, the stored user's
 * login is compared with a reference token activated with the same code and PIN, so both must give
 * the same next OTP.
 */
package com.selrira.secovid

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.selrira.secovid.StartAndActivationTest.Companion.CODE
import com.selrira.secovid.StartAndActivationTest.Companion.CODE2
import com.selrira.secovid.adapter.DeleteUserAdapter
import com.selrira.secovid.room.UserEntity
import com.selrira.secovid.viewholder.UserViewHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 7, 8 and 9: reactivation, the user list and deleting users. */
class UsersTest : AppTest() {

    private fun rows(screen: android.app.Activity): List<List<String>> {
        val list = screen.findViewById<RecyclerView>(R.id.rv_users)
        // Only attached child views are read, so a row off screen would be missed. Each row
        // becomes the list of its texts.
        return (0 until list.childCount).map { texts(list.getChildAt(it)) }
    }

    private fun swipe(list: UserListActivity, position: Int) {
        val rv = list.findViewById<RecyclerView>(R.id.rv_users)
        // The list's first item decoration is taken to be its ItemTouchHelper. Its private
        // mCallback is read by reflection, and onSwiped is called directly, as a left swipe would.
        val helper = rv.getItemDecorationAt(0) as ItemTouchHelper
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }
            .get(helper) as ItemTouchHelper.Callback
        // The !! makes the test fail if that position has no bound view holder.
        callback.onSwiped(rv.findViewHolderForAdapterPosition(position)!!, ItemTouchHelper.LEFT)
        settle()
    }

    /** A new serial adds one row; a stored serial updates its row (name, code, PIN, token file). */
    @Test
    fun aReactivatedUserLogsInAndGetsPasswords() {
        // Paul is stored with serial ST12121212, and the second reactivation below reuses that
        // serial. Three users are counted after each reactivation: Paul, the user loggedIn brings,
        // and Bob.
        val paul = addUser("Paul", "98765-43210-98765-40088", "313131", "ST12121212")
        var main = loggedIn()
        fun reactivate(name: String, code: String, serial: String, pin: String): UserEntity {
            shadowOf(main).clickMenuItem(R.id.menu_reactivation)
            val reactivation = next(main)
            reactivation.type(R.id.input_username, name)
            reactivation.type(R.id.input_activation_number, code)
            reactivation.type(R.id.input_serial_number, serial)
            reactivation.type(R.id.input_new_pin, pin)
            reactivation.type(R.id.input_new_pin_reenter, pin)
            assertTrue(reactivation.findViewById<Button>(R.id.btn_reactivate).isEnabled)
            reactivation.click(R.id.btn_reactivate)
            assertEquals(app.getString(R.string.reactivation_successfully), dialogText())
            dialogButton()
            main = next(reactivation) as MainActivity
            assertEquals(3, users().size)
            val user = users().single { it.tokenSerialNumber == serial }
            // The token file is named after the serial, for example SECOVID_ST87654321.dat for
            // Bob.
            assertEquals(listOf(name, code, pin, "SECOVID_$serial.dat"), listOf(user.name, user.activationCode, user.pin, user.fileName))

            // A reference token activated with the same code and PIN gives the OTP that the
            // reactivated user's login should show next.
            val reference = SecOVIDsoftToken("reference.dat", app)
            reference.doActivation(code.replace("-", ""), pin)
            val login = open(Intent(app, LoginActivity::class.java).putExtra("user_detail", com.selrira.secovid.utilities.Utility.setUserDetails(user)))
            login.type(R.id.pin, pin)
            login.click(R.id.btn_login)
            assertEquals(reference.getNextOTP(pin), next(login).findViewById<TextView>(R.id.tv_otp1).text.toString())
            return user
        }
        reactivate("Bob", CODE2, "ST87654321", "222222")
        // Reactivating with Paul's serial keeps Paul's row id and replaces his name, code and PIN.
        // The new PIN has seven digits.
        assertEquals(paul.id, reactivate("Paula", "27182-81828-45904-51700", "ST12121212", "6060606").id)
    }

    @Test
    fun theListShowsTheUsersOpensTheirLoginAndDeletesBySwipe() {
        addUser("Alice", CODE, "123456")
        addUser("", "98765-43210-98765-40088", "111111")
        addUser("", CODE2, "654321", serial = "ST12345678", biometric = "1")
        val list = launch() as UserListActivity
        // A user with an empty name is listed as SecOVID, and a serial adds a second text to the
        // row.
        assertEquals(listOf(listOf("Alice"), listOf("SecOVID"), listOf("SecOVID", "ST12345678")), rows(list))

        // Clicking a row starts LoginActivity, with that user's details in a string extra.
        list.findViewById<RecyclerView>(R.id.rv_users).getChildAt(0).findViewById<View>(R.id.rl_user).performClick()
        val login = shadowOf(list).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertTrue(login.getStringExtra("user_detail")!!.contains("Alice"))

        // Swiping row 1 asks for confirmation; confirming removes that user, and the remaining
        // rows close up.
        swipe(list, 1)
        assertEquals(app.getString(R.string.delete_user_msg), dialogText())
        dialogButton()
        assertEquals(listOf(listOf("Alice"), listOf("SecOVID", "ST12345678")), rows(list))
        swipe(list, 1)
        dialogButton()
        assertEquals(listOf("Alice"), users().map { it.name })
        // Deleting the last user leads to Activation.
        swipe(list, 0)
        dialogButton()
        assertTrue(users().isEmpty())
        assertTrue(next(list) is Activation)
    }

    @Test
    fun deleteModeDeletesTheTickedOtherUsers() {
        addUser("Bob", CODE2, "654321")
        addUser("Carol", "98765-43210-98765-40088", "111111")
        val main = loggedIn()
        // The back button opens the main menu dialog, which offers deleting users while other
        // users are stored.
        main.click(R.id.iv_back)
        val menu = com.selrira.secovid.utilities.Utility.mainMenuDialog!!
        assertEquals(View.VISIBLE, menu.findViewById<View>(R.id.ll_delete_username).visibility)
        menu.findViewById<View>(R.id.ll_delete_username).performClick()
        val list = next(main)
        assertEquals(listOf(listOf("Bob"), listOf("Carol")), rows(list))

        // Ticking Carol's row shows the delete icon. Tapping the icon and confirming deletes only
        // Carol, which leaves Bob and the logged-in Alice.
        list.findViewById<RecyclerView>(R.id.rv_users).getChildAt(1).findViewById<View>(R.id.iv_delete).performClick()
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.iv_delete).visibility)
        list.click(R.id.iv_delete)
        dialogButton()

        assertEquals(listOf("Bob", "Alice"), users().map { it.name })
    }

    @Test
    fun deleteUserActivityListsTheOtherUsers() {
        addUser("Bob", CODE2, "654321")
        loggedIn()
        val screen = open(Intent(app, DeleteUserActivity::class.java))
        // The logged-in user is left out, so only Bob is listed.
        assertEquals(listOf(listOf("Bob")), rows(screen))

        // a row reused for a user with a serial number shows it, whatever the row showed before
        val rv = screen.findViewById<RecyclerView>(R.id.rv_users)
        val adapter = rv.adapter as DeleteUserAdapter
        // Two extra entries are bound into the same holder, first one without a serial and then
        // one with a serial, so the check covers a recycled row.
        adapter.userList.addAll(listOf(UserEntity(), UserEntity().apply { tokenSerialNumber = "ST12345678" }))
        val row = rv.findViewHolderForAdapterPosition(0) as UserViewHolder
        adapter.onBindViewHolder(row, 1)
        adapter.onBindViewHolder(row, 2)
        assertEquals(listOf("SecOVID", "ST12345678"), texts(row.itemView))
    }
}
