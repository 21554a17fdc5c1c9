// Stand-in for the code-scanner library (com.budiyev.android:code-scanner), which no registry
// here serves: only the members the app calls, written for this project.
package com.budiyev.android.codescanner;

import com.google.zxing.Result;

public interface DecodeCallback {
    void onDecoded(Result result);
}
