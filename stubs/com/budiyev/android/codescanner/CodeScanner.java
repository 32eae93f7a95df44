// Stands in for budiyev's code-scanner library (com.budiyev.android.codescanner), which drives the camera
// and is not served by any package registry. A plain stand-in with the calls the app makes: no camera is
// opened, and a scan reaches the app only through the DecodeCallback it registered.
package com.budiyev.android.codescanner;

import android.content.Context;

import com.google.zxing.BarcodeFormat;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CodeScanner {

    public static final int CAMERA_BACK = -1;

    public static final List<BarcodeFormat> ALL_FORMATS = Collections.unmodifiableList(Arrays.asList(BarcodeFormat.values()));

    private final Context context;

    private final CodeScannerView scannerView;

    private int camera = CAMERA_BACK;

    private List<BarcodeFormat> formats = ALL_FORMATS;

    private AutoFocusMode autoFocusMode = AutoFocusMode.SAFE;

    private ScanMode scanMode = ScanMode.SINGLE;

    private DecodeCallback decodeCallback;

    private boolean previewActive;

    public CodeScanner(Context context, CodeScannerView scannerView) {
        this.context = context;
        this.scannerView = scannerView;
    }

    public void setCamera(int camera) {
        this.camera = camera;
    }

    public void setFormats(List<BarcodeFormat> formats) {
        this.formats = formats;
    }

    public void setAutoFocusMode(AutoFocusMode autoFocusMode) {
        this.autoFocusMode = autoFocusMode;
    }

    public void setScanMode(ScanMode scanMode) {
        this.scanMode = scanMode;
    }

    public void setDecodeCallback(DecodeCallback decodeCallback) {
        this.decodeCallback = decodeCallback;
    }

    /**
     * The callback a decoded code is handed to; a scan reaches the app only through it.
     */
    public DecodeCallback getDecodeCallback() {
        return this.decodeCallback;
    }

    public void startPreview() {
        this.previewActive = true;
    }

    public void releaseResources() {
        this.previewActive = false;
    }
}
