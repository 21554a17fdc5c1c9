// Stand-in for the code-scanner library (com.budiyev.android:code-scanner), which no registry
// here serves: only the members the app calls, written for this project.
package com.budiyev.android.codescanner;

/** SINGLE stops decoding after the first hit until startPreview runs again. */
public enum ScanMode {
    SINGLE,
    CONTINUOUS,
    PREVIEW
}
