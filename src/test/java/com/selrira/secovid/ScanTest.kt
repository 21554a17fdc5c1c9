/*
 * Robolectric tests of the QR path to an activation code. Tapping scan on the first screen asks
 * for the camera with request code 102, a grant starts SimpleScannerActivity for a result, and the
 * scanner's result fills the code and serial fields. A registered back camera and a hand-built
 * preview frame let CodeScanner decode a real QR image. Two more tests cover leaving the scanner
 * without a code and refusing the permission.
 */
package com.selrira.secovid

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.hardware.Camera
import android.widget.EditText
import com.budiyev.android.codescanner.CodeScanner
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Job 3: the QR code of the activation letter, through the camera permission and the scanner. */
class ScanTest : AppTest() {

    @Before
    fun backCamera() {
        // Without camera info Robolectric reports no cameras, and CodeScanner's search for a
        // back-facing camera would throw. Each test therefore starts with camera 0 registered as
        // facing back.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
    }

    private fun tapScan(screen: Activity) {
        screen.click(R.id.iv_scan_fingerprint)
        // Lets 200 ms pass on the main looper so that delayed work posted by the tap runs before
        // settling.
        main().idleFor(Duration.ofMillis(200))
        settle()
    }

    /** Hands the camera one preview frame (its luminance plane) that shows a QR code of [text]. */
    private fun showQr(scanner: SimpleScannerActivity, text: String) {
        // Reads the activity's private codeScanner field, and the camera field inside it, by
        // reflection.
        val codeScanner = SimpleScannerActivity::class.java.getDeclaredField("codeScanner")
            .apply { isAccessible = true }.get(scanner)
        val camera = CodeScanner::class.java.getDeclaredField("camera").apply { isAccessible = true }
            .get(codeScanner) as Camera
        val size = 240
        // The decoder takes width and height from the camera's preview size, so the size is set to
        // match the 240 by 240 frame.
        camera.parameters.setPreviewSize(size, size)
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        // Each pixel is one byte, stored row by row: index it is column it % size of row it /
        // size, so index 241 is column 1 of row 1. A dark module becomes 0 and every other pixel
        // 255.
        val frame = ByteArray(size * size) { if (matrix[it % size, it / size]) 0 else 255.toByte() }
        // Delivers the frame to the preview callback that startPreview registered, so decoding
        // runs before this call returns.
        shadowOf(camera).invokePreviewCallback(frame)
        settle()
    }

    @Test
    fun aScannedLetterFillsInTheActivationCodeAndSerial() {
        val activation = launch()
        tapScan(activation)
        // The tap first asks for the camera permission with request code 102; it does not open the
        // scanner yet.
        assertEquals(102, shadowOf(activation).lastRequestedPermission.requestCode)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        activation.onRequestPermissionsResult(102, arrayOf(Manifest.permission.CAMERA),
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        val request = shadowOf(activation).nextStartedActivityForResult
        val scanner = open(request.intent) as SimpleScannerActivity

        // A QR code holding a single space decodes but is no activation letter, so the wrong-QR
        // dialog appears. Its button is pressed before the next frame is shown.
        showQr(scanner, " ")
        assertEquals(app.getString(R.string.wrong_qr_code), dialogText())
        dialogButton()
        showQr(scanner, "11112222333344444444,ST12345678,Demo")

        // A valid letter finishes the scanner, and its result is handed to the first screen with
        // receiveResult.
        assertTrue(scanner.isFinishing)
        shadowOf(activation).receiveResult(request.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        settle()
        // The twenty digits come back dashed as CODE2, and the serial field gets ST12345678.
        assertEquals(StartAndActivationTest.CODE2, activation.findViewById<EditText>(R.id.input_activation_number).text.toString())
        assertEquals("ST12345678", activation.findViewById<EditText>(R.id.input_serial_number).text.toString())
    }

    @Test
    fun leavingTheScannerWithoutACodeSaysSo() {
        // The permission is granted before launch, so the menu item opens the scanner without
        // asking first.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val activation = launch()
        shadowOf(activation).clickMenuItem(R.id.menu_camera)
        main().idleFor(Duration.ofMillis(200))
        val request = shadowOf(activation).nextStartedActivityForResult
        val scanner = open(request.intent) as SimpleScannerActivity
        // Leaving with the back button returns no code, and the first screen then shows the
        // scan-error toast.
        scanner.click(R.id.iv_back)

        shadowOf(activation).receiveResult(request.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        settle()
        assertEquals(app.getString(R.string.error_scan), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aDenialEndsQuietly() {
        val activation = launch()
        tapScan(activation)
        val ask = shadowOf(activation).nextStartedActivityForResult
        // In Robolectric the permission request shows up as an activity started for a result, with
        // this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", ask.intent.action)
        activation.onRequestPermissionsResult(102, arrayOf(Manifest.permission.CAMERA),
            intArrayOf(PackageManager.PERMISSION_DENIED))
        settle()

        // Drains every remaining started activity and checks that none is a second permission
        // request or the scanner. No dialog may be shown, and the first screen must stay open.
        val started = generateSequence { shadowOf(activation).nextStartedActivityForResult?.intent }.toList()
        assertTrue(started.none { it.action == ask.intent.action || it.component?.className == SimpleScannerActivity::class.java.name })
        assertNull(ShadowDialog.getLatestDialog())
        assertFalse(activation.isFinishing)
    }
}
