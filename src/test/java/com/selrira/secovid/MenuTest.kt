/*
 * Robolectric tests of the side menu dialog that the back icon opens and that
 * Utility.mainMenuDialog holds, and of the dialogs its entries open. Logged out, on the login
 * screen, it shows information, support and factory reset. Logged in, on the main screen, it shows
 * change PIN, fingerprint and logout instead. Each tap runs settle so that dialogs, database
 * writes and started screens are in place before the checks.
 */
package com.selrira.secovid

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.selrira.secovid.utilities.Utility
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 10: the side menu and its dialogs, logged out (login screen) and logged in (main screen). */
class MenuTest : AppTest() {

    /**
     * Tapping the back icon builds the menu dialog and keeps it in Utility.mainMenuDialog, which
     * freshProcess clears between tests.
     */
    private fun menu(screen: android.app.Activity): Dialog {
        screen.click(R.id.iv_back)
        return Utility.mainMenuDialog!!
    }

    private fun Dialog.tap(id: Int) {
        findViewById<View>(id).performClick()
        settle()
    }

    /**
     * Gives one true or false per id, in the order passed, so one list comparison checks the whole
     * menu.
     */
    private fun visible(menu: Dialog, vararg ids: Int) = ids.map { menu.findViewById<View>(it).visibility == View.VISIBLE }

    @Test
    fun loggedOutTheMenuOffersInformationSupportLegalAndFactoryReset() {
        addUser("Alice", StartAndActivationTest.CODE, "123456")
        val login = launch()
        val menu = menu(login)
        assertEquals(listOf(true, true, true, false, false, false),
            visible(menu, R.id.ll_information, R.id.ll_contact_support_desk, R.id.ll_factory_reset,
                R.id.ll_change_pin, R.id.ll_touch_id, R.id.ll_logout))

        menu.tap(R.id.ll_information)
        assertEquals("4.2.1", dialog().findViewById<TextView>(R.id.tv_app_version).text.toString())
        dialog().tap(R.id.tv_link)
        // The link in the information dialog starts a view intent for a web address, which
        // Robolectric records on the login screen.
        assertEquals("https://www.company.example", shadowOf(login).nextStartedActivity.dataString)

        menu(login).tap(R.id.ll_contact_support_desk)
        dialog().tap(R.id.tv_email)
        assertEquals(app.getString(R.string.no_email_app), ShadowToast.getTextOfLatestToast())
        dialog().tap(R.id.btn_ok)
        assertFalse(dialog().isShowing)

        menu(login).tap(R.id.ll_legal)
        dialog().tap(R.id.tv_tou)
        assertEquals("https://www.company.example/privacy-policy", shadowOf(login).nextStartedActivity.dataString)

        // A token file that belongs to no user in the database, so the check below shows that
        // reset removes every .dat file, not only those of users.
        SecOVIDsoftToken("other.dat", app).doActivation("12345678901234567890", "123456")
        menu(login).tap(R.id.ll_factory_reset)
        Utility.onConfigurationChanged(login, login.resources.configuration, false)
        settle()
        dialog().tap(R.id.tv_reset)
        assertTrue(users().isEmpty())
        assertTrue(app.filesDir.list()!!.none { it.contains(".dat") })
        // With no user left after the reset, the app goes on to the activation screen.
        assertTrue(next(login) is Activation)
    }

    @Test
    fun theTouchIdSwitchNeedsTheRightPin() {
        val main = loggedIn()
        val menu = menu(main)
        val switch = menu.findViewById<ImageView>(R.id.iv_touch_switch)
        assertFalse(switch.isSelected)

        // The first attempt uses a wrong PIN: the wrong-PIN alert appears and the stored flag
        // stays "0".
        switch.performClick()
        settle()
        dialog().findViewById<EditText>(R.id.et_pin).setText("000000")
        dialog().tap(R.id.tv_ok)
        assertEquals(app.getString(R.string.error_wrong_pin), dialogText())
        assertEquals("0", users().single().useBiometric)

        switch.performClick()
        settle()
        dialog().findViewById<EditText>(R.id.et_pin).setText("123456")
        dialog().tap(R.id.tv_ok)
        // The right PIN turns fingerprint login on both in the stored row and on the switch.
        assertEquals("1", users().single().useBiometric)
        assertTrue(switch.isSelected)
    }

    @Test
    fun loggedInTheMenuChangesThePinAddsAUserAndLogsOut() {
        val main = loggedIn()
        var menu = menu(main)
        assertEquals(listOf(true, true, true, false, false),
            visible(menu, R.id.ll_change_pin, R.id.ll_touch_id, R.id.ll_logout, R.id.ll_factory_reset, R.id.ll_delete_username))

        menu.tap(R.id.ll_change_pin)
        // A menu entry closes the menu before it starts its screen.
        assertFalse(menu.isShowing)
        assertTrue(next(main) is ChangePin)

        menu(main).tap(R.id.ll_add_username)
        val activation = next(main)
        assertTrue(activation is Activation)
        // Opened from the menu to add a user, the activation screen shows its back icon; it is
        // finished by hand afterwards.
        assertEquals(View.VISIBLE, activation.findViewById<View>(R.id.iv_back).visibility)
        activation.finish()

        menu = menu(main)
        // The back icon inside the menu closes it.
        menu.tap(R.id.iv_back)
        assertFalse(menu.isShowing)

        menu(main).tap(R.id.ll_logout)
        assertFalse(AppData.INSTANCE.loggedIn)
        assertTrue(next(main) is LoginActivity)
    }

    @Test
    fun theLogoutAlertAsksBeforeItLogsOut() {
        val main = loggedIn()
        // Called directly on the main screen; the first alert is answered No, which only closes
        // it.
        Utility.showAlert_Logout(main)
        settle()
        dialog().tap(R.id.btn_no)
        assertFalse(dialog().isShowing)

        Utility.showAlert_Logout(main)
        settle()
        dialog().tap(R.id.btn_yes)
        val login = shadowOf(main).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // Yes starts the login screen with FLAG_ACTIVITY_CLEAR_TASK, so the screens behind it are
        // dropped.
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }
}
