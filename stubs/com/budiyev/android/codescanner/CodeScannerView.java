// Stands in for budiyev's code-scanner library (com.budiyev.android.codescanner), which drives the camera
// and is not served by any package registry. A plain stand-in with the calls the app makes: no camera is
// opened, and a scan reaches the app only through the DecodeCallback it registered.
package com.budiyev.android.codescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The area where the camera preview would be shown.
 */
public class CodeScannerView extends FrameLayout {

    public CodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
