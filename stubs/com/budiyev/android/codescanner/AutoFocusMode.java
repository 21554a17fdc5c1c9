// Stand-in for the code-scanner library (com.budiyev.android:code-scanner), which no registry
// here serves: only the members the app calls, written for this project.
package com.budiyev.android.codescanner;

/** SAFE focuses once per preview start, CONTINUOUS keeps the camera focusing by itself. */
public enum AutoFocusMode {
    SAFE,
    CONTINUOUS
}
