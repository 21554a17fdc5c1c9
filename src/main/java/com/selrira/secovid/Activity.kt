package com.selrira.secovid

import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the app's screens: an AppCompat (and so a Fragment) activity, as BiometricPrompt and the
 * androidx dialogs need.
 */
open class Activity : AppCompatActivity()
