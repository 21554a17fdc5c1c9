// Stand-in for the code-scanner library (com.budiyev.android:code-scanner), which no registry
// here serves: only the members the app calls, written for this project.
package com.budiyev.android.codescanner;

public interface ErrorCallback {
    void onError(Throwable error);
}
