/*
 * Robolectric tests of where a launch leads and of activating a token. With no stored user, launch
 * gives Activation; with one user, LoginActivity; with two, UserListActivity. The tests also check
 * that an older single token file and its encrypted preferences are moved into the user table,
 * that a filled form stores the user and shows an eight-digit OTP on MainActivity, and that a code
 * already stored is only reported. CODE and CODE2 are shared with the other test classes.
 */
package com.selrira.secovid

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** Jobs 1 and 2: where the app's start leads, and activating a token. */
class StartAndActivationTest : AppTest() {

    @Test
    fun startRoutesByTheStoredUsers() {
        assertTrue(launch() is Activation)

        addUser("Alice", CODE, "123456")
        val login = launch()
        assertTrue(login is LoginActivity)
        assertEquals("Alice", login.findViewById<TextView>(R.id.tv_name1).text.toString())

        addUser("Bob", CODE2, "654321")
        assertTrue(launch() is UserListActivity)
    }

    @Test
    fun startMovesAnOlderSingleTokenIntoTheUserTable() {
        // Sets up what an older install kept: a token activated in the file TOKEN_FILE_NAME, plus
        // the code, PIN and serial, each encrypted under its own preference key.
        SecOVIDsoftToken(SecOVIDConst.TOKEN_FILE_NAME, app).doActivation(CODE.replace("-", ""), "123456")
        AppData.INSTANCE.setPreference(app, "ACTIVATIONCODE", AppData.INSTANCE.encryptAESString(CODE))
        AppData.INSTANCE.setPreference(app, "PIN_AES", AppData.INSTANCE.encryptAESString("123456"))
        AppData.INSTANCE.setPreference(app, "SERIALNUMBER_AES", AppData.INSTANCE.encryptAESString("ST12345678"))

        val login = launch()

        assertTrue(login is LoginActivity)
        val user = users().single()
        assertEquals(listOf(CODE, "123456", "ST12345678", SecOVIDConst.TOKEN_FILE_NAME),
            listOf(user.activationCode, user.pin, user.tokenSerialNumber, user.fileName))
        login.type(R.id.pin, "123456")
        login.click(R.id.btn_login)
        // Logging in with the moved PIN reaches a screen with an eight-character OTP, so the moved
        // token still opens.
        assertEquals(8, next(login).findViewById<TextView>(R.id.tv_otp1).text.length)
    }

    @Test
    fun activationStoresTheUserAndShowsTheFirstPassword() {
        val activation = launch()
        val activate = activation.findViewById<Button>(R.id.btn_activation)
        activation.type(R.id.input_username, "Alice")
        // The code is typed without dashes and the field adds them. The button stays disabled
        // until the PIN is confirmed.
        activation.type(R.id.input_activation_number, CODE.replace("-", ""))
        activation.type(R.id.input_new_pin, "123456")
        assertFalse(activate.isEnabled)
        activation.type(R.id.input_new_pin_reenter, "123456")
        assertEquals(CODE, activation.findViewById<EditText>(R.id.input_activation_number).text.toString())
        assertTrue(activate.isEnabled)

        activation.click(R.id.btn_activation)

        val main = next(activation)
        assertTrue(main is MainActivity)
        assertTrue(main.findViewById<TextView>(R.id.tv_otp1).text.matches(Regex("\\d{8}")))
        val user = users().single()
        // useBiometric is stored as the string 0, and the token file is named after the bare code
        // with .dat added.
        assertEquals(listOf("Alice", CODE, "123456", "0", CODE.replace("-", "") + ".dat"),
            listOf(user.name, user.activationCode, user.pin, user.useBiometric, user.fileName))
        assertEquals(CODE, AppData.INSTANCE.decryptAESString(AppData.INSTANCE.getPreference(app, "ACTIVATIONCODE", "")))
        // No log message may contain the bare twenty-digit code.
        assertTrue(ShadowLog.getLogs().none { CODE.replace("-", "") in it.msg.orEmpty() })
    }

    @Test
    fun activatingAnExistingCodeOnlyTellsSo() {
        addUser("Alice", CODE, "123456")
        // The add-user path is entered with both the AppData flag and the isAddUser extra set.
        AppData.INSTANCE.addUser = true
        val activation = open(android.content.Intent(app, Activation::class.java).putExtra("isAddUser", true))
        activation.type(R.id.input_username, "Again")
        activation.type(R.id.input_activation_number, CODE)
        activation.type(R.id.input_new_pin, "111111")
        activation.type(R.id.input_new_pin_reenter, "111111")
        activation.click(R.id.btn_activation)

        // The existing code is not activated again: a toast appears, the login screen comes next,
        // and there is still only one user.
        assertEquals(app.getString(R.string.user_exist), ShadowToast.getTextOfLatestToast())
        assertTrue(next(activation) is LoginActivity)
        assertEquals(1, users().size)
    }

    companion object {
        /**
         * Dashed twenty-digit codes. CODE2 is the dashed form of the code that ScanTest scans.
         */
        const val CODE = "12345-67890-12345-64008"
        const val CODE2 = "11112-22233-33444-44444"
    }
}
