/*
 * Holds shared preference keys, intent extra names, a device type label, the Lollipop API level,
 * the token file name and an inactivity timeout value used across the app.
 */
package com.selrira.secovid;

import android.os.Build;

public final class SecOVIDConst
{
    /**
     * AppData.setPreference and setPreferenceAES store a hex SHA-256 digest of any value written
     * under this key instead of the value itself.
     */
    public static final String PREFERENCE_PIN = "PIN";
    public static final String PREFERENCE_PIN_AES = "PIN_AES";

    public static final String PREFERENCE_LOGIN = "isLoggedIn";

    public static final String PREFERENCE_ACTIVATION_CODE = "ACTIVATIONCODE";
    public static final String PREFERENCE_SERIAL_NUMBER = "SERIALNUMBER";
    public static final String PREFERENCE_SERIAL_NUMBER_AES = "SERIALNUMBER_AES";
    public static final String PREFERENCE_TOUCH_SWITCH = "TOUCH_SWITCH";

    public static final String EXTRA_LOGOUT = "logout";
    public static final String EXTRA_ACTIVATION_CODE = "activationcode";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_USER = "user_detail";
    public static final String EXTRA_BIOMETRY = "biometry";
    public static final String DEVICE_SMARTPHONE = "SMARTPHONE";

    public static final int LOLLIPOP_API_VERSION = Build.VERSION_CODES.LOLLIPOP;

    public static String TOKEN_FILE_NAME = "andsdat.dat";

    public static final int INACTIVITY_TIMEOUT = 300000;
}
