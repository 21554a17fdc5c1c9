/*
 * Robolectric tests of logging in, the one-time password screen and changing the PIN, run against
 * real token files and the Room database through AppTest's helpers. Each test adds users with
 * addUser, which activates a token file for the code and PIN. It then launches or opens screens,
 * types into fields and reads back dialogs, toasts, the clipboard and the stored rows. A second
 * token activated separately with the same code and PIN serves as a reference: its passwords,
 * taken in step, must match those the app shows.
 */
package com.selrira.secovid

import android.app.Activity
import android.app.KeyguardManager
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import com.selrira.secovid.StartAndActivationTest.Companion.CODE
import com.selrira.secovid.StartAndActivationTest.Companion.CODE2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Timer
import java.util.TimerTask

/** Jobs 4, 5 and 6: logging in, one-time passwords, changing the PIN. */
class LoginAndPasswordTest : AppTest() {

    private fun MainActivity.otp() = findViewById<TextView>(R.id.tv_otp1).text.toString()

    @Test
    fun aWrongPinIsRefusedAndTheRightOneLogsIn() {
        addUser("Alice", CODE, "123456")
        val login = launch()
        // A wrong PIN brings up the wrong-PIN alert, and pressing its button also empties the PIN
        // field.
        login.type(R.id.pin, "999999")
        login.click(R.id.btn_login)
        assertEquals(app.getString(R.string.error_wrong_pin), dialogText())
        dialogButton()
        assertEquals("", login.findViewById<TextView>(R.id.pin).text.toString())

        login.type(R.id.pin, "123456")
        login.click(R.id.btn_login)
        assertTrue(next(login) is MainActivity)
        assertTrue(AppData.INSTANCE.loggedIn)
    }

    /** Change PIN opens over the login screen and changes the PIN; Info and Reactivation lead back to a fresh one. */
    @Test
    fun theLoginScreensMenuOpensInfoReactivationAndChangePin() {
        addUser("Alice", CODE, "123456")
        var login = launch()
        shadowOf(login).clickMenuItem(R.id.menu_change_pin)
        // Opened with open rather than next, because the login screen stays unfinished under the
        // change screen and must not be retired.
        val change = open(shadowOf(login).nextStartedActivity)
        assertTrue(change is ChangePin && !login.isFinishing)
        change.type(R.id.input_current_pin, "123456")
        change.type(R.id.input_new_pin, "654321")
        change.type(R.id.input_new_pin_reenter, "654321")
        change.click(R.id.btn_change_pin)
        assertEquals(app.getString(R.string.change_pin_successfully), dialogText())
        dialogButton()
        // After a successful change the app goes on to the main screen, and the stored row carries
        // the new PIN.
        assertTrue(next(change) is MainActivity)
        assertEquals("654321", users().single().pin)

        // The login screen is still alive, so its menu works again; Info finishes it, and back
        // from Info starts a fresh login screen.
        shadowOf(login).clickMenuItem(R.id.menu_info)
        val info = next(login)
        assertTrue(info is Info && login.isFinishing)
        info.onBackPressed()
        login = next(info)

        shadowOf(login).clickMenuItem(R.id.menu_reactivation)
        val reactivation = next(login)
        reactivation.type(R.id.input_username, "Bob")
        // A second activation code, so reactivation adds a second user next to the first rather
        // than replacing it.
        reactivation.type(R.id.input_activation_number, CODE2)
        reactivation.type(R.id.input_serial_number, "ST87654321")
        reactivation.type(R.id.input_new_pin, "222222")
        reactivation.type(R.id.input_new_pin_reenter, "222222")
        reactivation.click(R.id.btn_reactivate)
        dialogButton()
        assertTrue(next(reactivation) is LoginActivity)
        assertEquals(listOf("Alice", "Bob"), users().map { it.name })
    }

    @Test
    fun aFingerprintUserIsOfferedThePrompt() {
        // The device must report fingerprint hardware and a secured lock screen before the login
        // screen offers the prompt to a user whose useBiometric is "1".
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsKeyguardSecure(true)
        addUser("Alice", CODE, "123456", biometric = "1")

        val login = launch() as LoginActivity

        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.rl_bio).visibility)
        // BiometricPrompt shows itself through a fragment added under this tag, so finding it
        // shows the prompt was started.
        assertNotNull(login.supportFragmentManager.findFragmentByTag("androidx.biometric.BiometricFragment"))
    }

    @Test
    fun eachPressShowsTheTokensNextPasswordAndALongPressCopiesIt() {
        val reference = SecOVIDsoftToken("reference.dat", app)
        // Activated with the same code and PIN as the user's token, so both give the same
        // passwords in the same order.
        reference.doActivation(CODE.replace("-", ""), "123456")

        val main = loggedIn()
        // The main screen shows a first password on entry, so it must equal the reference's first
        // password; the button is disabled after that display.
        assertEquals(reference.getNextOTP("123456"), main.otp())
        assertTrue(!main.findViewById<View>(R.id.btn_generate_otp).isEnabled)
        main.click(R.id.btn_generate_otp)
        assertEquals(reference.getNextOTP("123456"), main.otp())

        // A long press on the password area copies the password: the clipboard's first item must
        // equal the shown password, and a toast confirms it.
        main.findViewById<View>(R.id.ll_pin).performLongClick()
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        assertEquals(main.otp(), clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(app.getString(R.string.main_clipboard), ShadowToast.getTextOfLatestToast())

        // Recreating the screen, as a rotation does, must still leave an eight-digit password on
        // show.
        val turned = controllers[main]!!.recreate().get() as MainActivity
        settle()
        assertTrue(turned.otp().matches(Regex("\\d{8}")))
    }

    /** Without a user to show, the login screen stays and the password button does not stay off. */
    @Test
    fun withoutAUserTheLoginAndPasswordScreensStayUsable() {
        // Opened directly with no user in the database: the login screen must not finish, and the
        // main screen opened with GENERATE_OTP must leave its button enabled.
        val login = open(Intent(app, LoginActivity::class.java))
        assertFalse(login.isFinishing)
        val main = open(Intent(app, MainActivity::class.java).putExtra("GENERATE_OTP", true))
        assertTrue(main.findViewById<View>(R.id.btn_generate_otp).isEnabled)
    }

    @Test
    fun fiveIdleMinutesCloseTheSession() {
        val main = loggedIn()
        // Calls the private timeout handler directly instead of waiting five minutes for the idle
        // timer.
        MainActivity::class.java.getDeclaredMethod("timerInactivity").apply { isAccessible = true }.invoke(main)
        settle()

        // The timeout finishes the main screen, opens the login screen and shows the
        // session-closed alert there.
        assertTrue(main.isFinishing)
        assertTrue(next(main) is LoginActivity)
        assertEquals(app.getString(R.string.warning_session_closed), dialogText())
    }

    /** Whether [screen]'s inactivity timer will still log out: a cancelled timer takes no task. */
    private fun idleLogoutPending(screen: Activity): Boolean {
        // Read by reflection because the field is private; null means no timer was made.
        val timer = screen.javaClass.getDeclaredField("inactivityTimer").apply { isAccessible = true }.get(screen) as Timer?
        return try {
            // Timer.schedule throws IllegalStateException once the timer is cancelled, so a
            // successful schedule shows the timer is live; the empty task lies an hour ahead and
            // never runs during the test.
            timer?.schedule(object : TimerTask() { override fun run() {} }, 3_600_000) != null
        } catch (e: IllegalStateException) {
            false
        }
    }

    /** The licence screen counts idle time again when it comes back; the main screen left by back does not. */
    @Test
    fun theIdleLogoutFollowsTheScreenOnShow() {
        val main = loggedIn()
        shadowOf(main).clickMenuItem(R.id.menu_info)
        val info = next(main)
        info.click(R.id.license)
        val license = next(info)
        // Pausing and resuming the licence screen mimics it showing again, which must restart its
        // idle count.
        controllers[license]!!.pause().resume()
        assertTrue(idleLogoutPending(license))

        // Back on the main screen, followed by a pause, must cancel its timer so it no longer logs
        // out.
        main.onBackPressed()
        controllers[main]!!.pause()
        assertFalse(idleLogoutPending(main))
    }

    @Test
    fun changingThePinRekeysTheTokenAndKeepsItsPasswords() {
        val reference = SecOVIDsoftToken("reference.dat", app)
        reference.doActivation(CODE.replace("-", ""), "123456")
        // Takes the reference's first password, the one shown on login, so its next call lines up
        // with the main screen shown after the change.
        reference.getNextOTP("123456")
        val main = loggedIn()
        shadowOf(main).clickMenuItem(R.id.menu_change_pin)
        val change = next(main)
        assertTrue(change is ChangePin)

        // Fills the three PIN fields, submits, and returns the alert's message after dismissing
        // it.
        fun changeTo(current: String, new: String): String {
            change.type(R.id.input_current_pin, current)
            change.type(R.id.input_new_pin, new)
            change.type(R.id.input_new_pin_reenter, new)
            change.click(R.id.btn_change_pin)
            return dialogText().also { dialogButton() }
        }
        // The cases run in this order: same PIN, wrong current PIN, then a valid change; only the
        // last one leaves the change screen.
        assertEquals(app.getString(R.string.error_same_pin), changeTo("123456", "123456"))
        assertEquals(app.getString(R.string.error_wrong_pin), changeTo("000000", "24681357"))
        assertEquals(app.getString(R.string.change_pin_successfully), changeTo("123456", "24681357"))

        val again = next(change) as MainActivity
        // The PIN went from 123456 to 24681357, yet the token's next password still matches the
        // reference keyed with the old PIN, so the token was re-keyed without losing its place in
        // the sequence.
        assertEquals(reference.getNextOTP("123456"), again.otp())
        assertEquals("24681357", users().single().pin)
    }
}
