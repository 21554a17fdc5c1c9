/*
 * Scans a barcode with the back camera and hands an activation code, serial number and user name
 * back to the calling activity as result extras. The decode callback clears the three fields and
 * fills them with getActivationCodeSerialNumber. It then sets RESULT_OK and finishes. Empty text
 * or an exception shows a dialog whose button restarts the preview. The camera preview starts in
 * onResume and is released in onPause. A Foreground listener is registered in onCreate and unbound
 * in onDestroy; it reopens SplashScreen whenever the app comes back to the foreground.
 */
package com.selrira.secovid

import com.selrira.secovid.AppData.INSTANCE as AppData
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import com.budiyev.android.codescanner.AutoFocusMode
import com.budiyev.android.codescanner.CodeScanner
import com.budiyev.android.codescanner.CodeScannerView
import com.budiyev.android.codescanner.ScanMode
import com.selrira.secovid.dialog.MessageDialog
import com.selrira.secovid.utilities.Foreground
import com.selrira.secovid.utilities.Utility

class SimpleScannerActivity : Activity() {

    private lateinit var codeScanner: CodeScanner
    var ivBack: ImageView? = null
    var activation: String? = null
    var serialnumber: String? = null
    var username: String? = null

    private var listenerBinding: Foreground.Binding? = null

    /**
     * Both branches start SplashScreen with CLEAR_TOP; the logged-in branch also clears
     * AppData.loggedIn first, so coming back from the background never resumes a scan in progress.
     */
    val myListener: Foreground.Listener = object : Foreground.Listener {
        override fun onBecameForeground() {
            Log.e("myListener", "onBecameForeground")
            if (AppData.loggedIn) {
                AppData.loggedIn = false
                intent = Intent(this@SimpleScannerActivity, SplashScreen::class.java)
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
            } else {
                intent = Intent(this@SimpleScannerActivity, SplashScreen::class.java)
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
            }
        }

        override fun onBecameBackground() {
            Log.e("myListener", "onBecameBackground")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_scanner)

        // The binding is kept so that onDestroy can unbind this listener; otherwise it would keep
        // firing for a destroyed activity.
        listenerBinding = Foreground.get().addListener(myListener)

        ivBack =  findViewById<ImageView>(R.id.iv_back)
        ivBack?.setOnClickListener(View.OnClickListener {
            finish() })

        val scannerView = findViewById<CodeScannerView>(R.id.scanner_view)


        codeScanner = CodeScanner(this, scannerView);
        codeScanner.setCamera(CodeScanner.CAMERA_BACK)
        codeScanner.setFormats(CodeScanner.ALL_FORMATS)
        codeScanner.setAutoFocusMode(AutoFocusMode.SAFE)
        // In SINGLE mode decoding stops after one result, so the preview has to be restarted by
        // hand; the dialog button and a tap on the scanner view do that.
        codeScanner.setScanMode(ScanMode.SINGLE)
        codeScanner.setAutoFocusEnabled(true)
        codeScanner.setFlashEnabled(false)

        codeScanner.setDecodeCallback { it ->
            activation = ""
            serialnumber = ""
            username = ""
            if (it.text != null && !TextUtils.isEmpty(it.text.trim())) {
                try {
                    // Fields are separated by commas if present, otherwise by line breaks
                    if (Regex(",").containsMatchIn(it.text)) {
                        getActivationCodeSerialNumber(it.text, Regex(","))
                    } else {
                        getActivationCodeSerialNumber(it.text, Regex("\n"))
                    }

                    val returnIntent = Intent()
                    // The caller reads these extras with the companion keys; each value is
                    // trimmed, and a null stays null.
                    returnIntent.putExtra(KEY_ACTIVATION_CODE, activation?.trim())
                    returnIntent.putExtra(KEY_SERIAL_NUMBER, serialnumber?.trim())
                    returnIntent.putExtra(KEY_USERNAME, username?.trim())
                    setResult(RESULT_OK, returnIntent)
                    finish()
                } catch (e: Exception) {
                    // The callback is not assumed to run on the UI thread, so the dialog is posted
                    // through runOnUiThread.
                    runOnUiThread {
                        MessageDialog.showMessageDialog(this,
                            getString(R.string.wrong_qr_code), getString(R.string.btn_ok),
                            DialogInterface.OnClickListener { dialog, which ->
                                codeScanner.startPreview()
                            })
                    }
                }
            } else {
                runOnUiThread {
                    MessageDialog.showMessageDialog(this,
                        getString(R.string.wrong_qr_code), getString(R.string.btn_ok),
                        DialogInterface.OnClickListener { dialog, which ->
                            codeScanner.startPreview()
                        })
                }
            }
        }

        codeScanner.setErrorCallback{ it ->
            runOnUiThread {
                Toast.makeText(this, "Camera initialization error: ${it.message}", Toast.LENGTH_LONG).show()
            }
        }

        scannerView.setOnClickListener() {
            codeScanner.startPreview()
        }
    }

    override fun onResume() {
        super.onResume()
        codeScanner.startPreview()
        if (Utility.isAppInBackground(applicationContext)) {
            AppData.activityList.remove(this);
        }
    }

    override fun onPause() {
        super.onPause()
        // Releasing the camera here pairs with startPreview in onResume.
        codeScanner.releaseResources()
    }

    // Picks serial number, activation code and user name out of the scanned fields
    fun getActivationCodeSerialNumber(rawResult: String, regex: Regex) {
        // Limit 0 keeps every field, and trailing empty fields are dropped. For example,
        // "ST12345,12345678901,John," gives serial "ST12345" (contains ST, 7 chars), activation
        // "12345678901" (11 digits only) and user name "John" (letters only). A later matching
        // field overwrites an earlier one.
        val parts = regex.split(rawResult, 0).dropLastWhile { it.isEmpty() }.toTypedArray()
        val statusWords = arrayOf(
            "OK",
            "SUCCESS",
            "ERROR"
        )

        for (sr in parts) {
            if (sr.contains("ST") && sr.length <= 10) {
                serialnumber = sr
            }

            if (TextUtils.isDigitsOnly(sr) && sr.length > 10 && sr.length <= 20) {
                activation = sr
            }
            // A letters-only field that contains OK, SUCCESS or ERROR as a case-sensitive
            // substring is never taken as the user name.
            if (statusWords.none { st -> sr.contains(st) } && sr.matches(("[a-zA-Z]+").toRegex())) {
                username = sr
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        listenerBinding?.unbind()
    }
    companion object {
        /**
         * These are the extra keys shared with the activity that reads the scan result.
         */
        var KEY_ACTIVATION_CODE = "key_activation_code"
        var KEY_SERIAL_NUMBER = "key_serial_number"
        var KEY_USERNAME = "key_username"
    }

}
