/*
 * Unit tests that pin down the app's rules one at a time: the activation code's checksum and how
 * it is dashed as it is typed, when the Activate button is enabled, how OTP sequences behave
 * across token files and PIN changes, the encrypted preference store, foreground and background
 * reporting, how permission results are routed, and how a scanned text is split into its fields.
 * Each test builds its own objects or screens with inherited helpers such as launch and open.
 * Several tests use the fixed codes CODE and CODE2 from StartAndActivationTest's companion.
 */
package com.selrira.secovid

import android.content.Intent
import android.content.pm.PackageManager
import android.widget.Button
import android.widget.EditText
import com.selrira.secovid.StartAndActivationTest.Companion.CODE
import com.selrira.secovid.permission.AfterPermissionGranted
import com.selrira.secovid.permission.EasyPermissions
import com.selrira.secovid.utilities.Foreground
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** The rules the jobs rest on. */
class RulesTest : AppTest() {

    @Test
    fun theActivationCodeChecksum() {
        val token = SecOVIDsoftToken()
        // Two codes with valid check digits pass. The third keeps the first sixteen digits of the
        // first code but ends in 0000, and it fails with the wrong-code error, so changing only
        // the last four digits is enough to fail.
        assertTrue(token.verifyActivationCode("12345678901234564008"))
        assertTrue(token.verifyActivationCode("98765432109876540088"))
        assertFalse(token.verifyActivationCode("12345678901234560000"))
        assertEquals(SecOVIDconstants.ERROR_CODE_WRONG_CODE, token.errorCode)
        // A ten-digit code fails with the short-code error, not the wrong-code one, so a code of
        // the wrong length is reported apart from a bad checksum.
        assertFalse(token.verifyActivationCode("1234567890"))
        assertEquals(SecOVIDconstants.ERROR_CODE_SHORT_CODE, token.errorCode)
    }

    @Test
    fun theActivationCodeIsDashedAsItIsTypedAndDeleted() {
        val field = launch().findViewById<EditText>(R.id.input_activation_number)
        // Digits are appended one at a time, as typing does, and the field reformats after each
        // one: a dash follows every fifth digit, so seven digits show as 12345-67.
        for (digit in "1234567") field.append(digit.toString())
        assertEquals("12345-67", field.text.toString())
        // Deleting the last two characters, 7 and then 6, leaves 12345 with no trailing dash, so a
        // dash left at the end goes too.
        repeat(2) { field.text.delete(field.selectionEnd - 1, field.selectionEnd) }
        assertEquals("12345", field.text.toString())
        for (digit in "678901234564008") field.append(digit.toString())
        assertEquals(CODE, field.text.toString())

        // deleting a dash deletes the digit in front of it
        field.setSelection(6)
        // Removing the dash at index 5 of CODE also removes the 5 in front of it. The 19 digits
        // that remain regroup, so 12345-67890-12345-64008 becomes 12346-78901-23456-4008.
        field.text.delete(5, 6)
        assertEquals("12346-78901-23456-4008", field.text.toString())
        field.setText(CODE)
        field.setSelection(18)
        // The same happens at the third dash, index 17: the 5 at index 16 goes too, giving
        // 12345-67890-12346-4008.
        field.text.delete(17, 18)
        assertEquals("12345-67890-12346-4008", field.text.toString())
    }

    /** A digit too many, typed or pasted, is dropped on both screens that take a code. */
    @Test
    fun anOverLongActivationCodeIsCutToTwentyDigits() {
        for (screen in listOf(launch(), open(Intent(app, Reactivation::class.java)))) {
            val field = screen.findViewById<EditText>(R.id.input_activation_number)
            // Twenty-one digits are typed and the twenty-first is dropped, so the field holds
            // CODE, the dashed twenty-digit form.
            for (digit in "123456789012345640081") field.append(digit.toString())
            assertEquals(CODE, field.text.toString())
            // A pasted twenty-one-digit text, bare or already dashed, is cut the same way: it is
            // regrouped and the trailing 1 is dropped.
            for (paste in listOf("987654321098765400881", "98765-43210-98765-40088-1")) {
                field.setText(paste)
                assertEquals("98765-43210-98765-40088", field.text.toString())
            }
        }
    }

    /** Activation's button: name, checksum, PIN length and match, serial format; an empty serial is allowed. */
    @Test
    fun theActivateButtonFollowsTheConsistencyRules() {
        val activation = launch()
        val button = activation.findViewById<Button>(R.id.btn_activation)
        // Each call fills all five fields again, so every row below differs from the first,
        // passing row in one field only.
        fun fill(name: String, code: String, pin: String, again: String, serial: String): Boolean {
            activation.type(R.id.input_username, name)
            activation.type(R.id.input_activation_number, code)
            activation.type(R.id.input_serial_number, serial)
            activation.type(R.id.input_new_pin, pin)
            activation.type(R.id.input_new_pin_reenter, again)
            return button.isEnabled
        }
        assertTrue(fill("Alice", CODE, "123456", "123456", ""))
        assertTrue(fill("Alice", CODE, "123456", "123456", "ST12345678"))
        // The serial may be empty or ST followed by eight digits; ST followed by four digits keeps
        // the button disabled.
        assertFalse(fill("Alice", CODE, "123456", "123456", "ST1234"))
        // Each remaining row breaks one rule: a bad checksum, an empty name, a five-digit PIN, and
        // a confirmation that differs from the PIN.
        assertFalse(fill("Alice", "12345-67890-12345-60000", "123456", "123456", ""))
        assertFalse(fill("", CODE, "123456", "123456", ""))
        assertFalse(fill("Alice", CODE, "12345", "12345", ""))
        assertFalse(fill("Alice", CODE, "123456", "123457", ""))
    }

    @Test
    fun theTokenKeepsItsSequenceAcrossObjectsAndPinChangesAndCountsWrongPins() {
        // Two token files activated with the same code and PIN start at the same point, so their
        // first OTPs match.
        val first = SecOVIDsoftToken("a.dat", app)
        first.doActivation(CODE.replace("-", ""), "123456")
        val second = SecOVIDsoftToken("b.dat", app)
        second.doActivation(CODE.replace("-", ""), "123456")
        val otp1 = first.getNextOTP("123456")
        assertEquals(otp1, second.getNextOTP("123456"))

        // The PIN change is made through a fresh object on a.dat and persists in that file,
        // because the next OTP there is read with the new PIN. b.dat, still on the old PIN, then
        // gives the same next OTP, so a PIN change does not move the sequence.
        assertTrue(SecOVIDsoftToken("a.dat", app).changePIN("123456", "99887766"))
        val otp2 = SecOVIDsoftToken("a.dat", app).getNextOTP("99887766")
        assertNotEquals(otp1, otp2)
        assertEquals(otp2, second.getNextOTP("123456"))

        // Reopening a.dat with the old PIN gives an empty OTP and the wrong-PIN error. The counter
        // then reads 4, and changePIN with another wrong PIN is refused.
        val reopened = SecOVIDsoftToken("a.dat", app)
        assertEquals("", reopened.getNextOTP("123456"))
        assertEquals(SecOVIDconstants.ERROR_CODE_WRONG_PIN, reopened.errorCode)
        assertEquals(4, reopened.getWrongPINcounter().toInt())
        assertFalse(reopened.changePIN("000000", "111111"))
    }

    @Test
    fun whatAppDataStoresEncryptedComesBack() {
        // The encrypted form differs from the plain text, and decrypting it after a round trip
        // through the preferences gives CODE back.
        val stored = AppData.INSTANCE.encryptAESString(CODE)
        assertNotEquals(CODE, stored)
        AppData.INSTANCE.setPreference(app, "ACTIVATIONCODE", stored)
        assertEquals(CODE, AppData.INSTANCE.decryptAESString(AppData.INSTANCE.getPreference(app, "ACTIVATIONCODE", "")))
        assertTrue(AppData.INSTANCE.containsKey(app, "ACTIVATIONCODE"))
        assertFalse(AppData.INSTANCE.containsKey(app, "SERIALNUMBER_AES"))
        // Decrypting an empty string, or text that was never encrypted, gives an empty string
        // instead of throwing.
        assertEquals("", AppData.INSTANCE.decryptAESString(""))
        assertEquals("", AppData.INSTANCE.decryptAESString("not encrypted here"))

        // isPinOk is checked here against a PIN stored in plain text under PREFERENCE_PIN.
        AppData.INSTANCE.setPreference(app, SecOVIDConst.PREFERENCE_PIN, "123456")
        assertTrue(AppData.INSTANCE.isPinOk(app, "123456"))
        assertFalse(AppData.INSTANCE.isPinOk(app, "654321"))
    }

    @Test
    fun foregroundReportsEachChangeOnceToBoundListeners() {
        val heard = mutableListOf<String>()
        // The binding returned by addListener is kept so that the listener can be removed at the
        // end.
        val binding = Foreground.get().addListener(object : Foreground.Listener {
            override fun onBecameForeground() { heard += "front" }
            override fun onBecameBackground() { heard += "back" }
        })
        val a = Robolectric.buildActivity(Info::class.java).setup()
        val b = Robolectric.buildActivity(Info::class.java).setup()
        // Stopping a while b is still started reports nothing. The app counts as in the background
        // only once b stops too, and resuming a brings it back to the front, with each change
        // reported once.
        a.pause().stop()
        assertEquals(emptyList<String>(), heard)
        b.pause().stop()
        a.restart().resume()
        a.pause().stop()
        assertEquals(listOf("back", "front", "back"), heard)
        // After unbind, restarting a adds nothing, and the list keeps its three entries.
        binding.unbind()
        a.restart()
        assertEquals(3, heard.size)
    }

    /**
     * Records each callback in order. allGranted carries request code 7, the code the first two
     * calls below use.
     */
    class Receiver : EasyPermissions.PermissionCallbacks {
        val calls = mutableListOf<String>()
        override fun onPermissionsGranted(requestCode: Int, perms: List<String>) { calls += "granted $perms" }
        override fun onPermissionsDenied(requestCode: Int, perms: List<String>) { calls += "denied $perms" }
        @AfterPermissionGranted(7)
        fun allGranted() { calls += "after" }
    }

    @Test
    fun permissionResultsAreSortedAndOnlyAFullGrantRunsTheAnnotatedMethod() {
        val granted = PackageManager.PERMISSION_GRANTED
        val denied = PackageManager.PERMISSION_DENIED
        val partly = Receiver()
        // With one grant and one denial, each callback gets only its own permissions, and the
        // annotated method does not run.
        EasyPermissions.onRequestPermissionsResult(7, arrayOf("a", "b"), intArrayOf(granted, denied), partly)
        assertEquals(listOf("granted [a]", "denied [b]"), partly.calls)

        val fully = Receiver()
        // When every permission is granted under code 7, the annotated method runs after
        // onPermissionsGranted.
        EasyPermissions.onRequestPermissionsResult(7, arrayOf("a", "b"), intArrayOf(granted, granted), fully)
        assertEquals(listOf("granted [a, b]", "after"), fully.calls)

        val other = Receiver()
        // A full grant under code 8 does not run the method annotated with code 7.
        EasyPermissions.onRequestPermissionsResult(8, arrayOf("a"), intArrayOf(granted), other)
        assertEquals(listOf("granted [a]"), other.calls)
    }

    @Test
    fun theScannerSplitsTheFieldsOfTheCode() {
        val scanner = Robolectric.buildActivity(SimpleScannerActivity::class.java, Intent()).create().get()
        // With newline as the separator, field 2 becomes the activation code, field 1 the serial
        // and field 3 the name; the leading OK is field 0.
        scanner.getActivationCodeSerialNumber("OK\nST12345678\n11112222333344444444\nDemo\n", Regex("\n"))
        assertEquals(listOf("11112222333344444444", "ST12345678", "Demo"),
            listOf(scanner.activation, scanner.serialnumber, scanner.username))
        scanner.activation = ""
        // This comma-separated text sets neither field: the activation code stays empty and the
        // name keeps Demo from the call above.
        scanner.getActivationCodeSerialNumber("1234,SUCCESS,User1", Regex(","))
        assertEquals("", scanner.activation)
        assertEquals("Demo", scanner.username)
    }
}
