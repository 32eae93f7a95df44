// Stands in for budiyev's code-scanner library (com.budiyev.android.codescanner), which drives the camera
// and is not served by any package registry. A plain stand-in with the calls the app makes: no camera is
// opened, and a scan reaches the app only through the DecodeCallback it registered.
package com.budiyev.android.codescanner;

public enum AutoFocusMode {
    SAFE
}
