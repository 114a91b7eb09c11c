/*
 * Shows a full-screen ZXing camera scanner and returns the first decoded text. From Android M it
 * asks for permissions before the camera starts. A decoded result is stored and the activity
 * finishes, and onDestroy passes it to a static handler and then clears that handler. A caller
 * must therefore set the handler before each launch, and a cancelled or denied scan delivers
 * nothing.
 */
package com.galnefen.ane;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class QRCodeScanner extends Activity implements ZXingScannerView.ResultHandler {

    public interface OnResultHandler {
        public void onScanComplete(String result);
    }

    /**
     * These equal Activity.RESULT_CANCELED and Activity.RESULT_OK.
     */
    public static final int RESULT_CANCELED = 0;
    public static final int RESULT_OK       = -1;
    public static final int REQUEST_ID      = 22;
    public static final String KEY_QR_CODE  = "QR_CODE";
    public static final int CAMERA_PERMISSION_REQUEST_CODE = 1;

    private ZXingScannerView mScannerView;
    private boolean hasCameraPermission = false;
    private String  scanResult          = null;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        scanResult = null;
        mScannerView = new ZXingScannerView(this);   // Programmatically initialize the scanner view
        setContentView(mScannerView);

        // Below Android M, permissions are granted at install, so the camera can start straight
        // away.
        hasCameraPermission = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                hasCameraPermission = false;
                // The camera is not started here. If the request is granted, onResume, which
                // follows onRequestPermissionsResult, starts it.
                requestPermissions(
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE},
                        CAMERA_PERMISSION_REQUEST_CODE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case CAMERA_PERMISSION_REQUEST_CODE:
                // Both camera and storage must be granted; the phone-state result is ignored. An
                // empty or short result array counts as a refusal.
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    hasCameraPermission = true;
                } else {
                    // Finishing without a result means onDestroy clears the handler without
                    // calling it.
                    finish();
                    return;
                }
            }
    }

    @Override
    public void onResume() {
        super.onResume();

        if(hasCameraPermission) {
            mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
            mScannerView.startCamera();         // Start camera on resume
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if(hasCameraPermission)
            mScannerView.stopCamera();           // Stop camera on pause
    }

    @Override
    public void handleResult(Result rawResult) {
        // Keep the result; it is delivered to the handler in onDestroy
        scanResult = rawResult.getText();

        finish();
    }

    /**
     * Static so a caller can set it before starting the activity; it holds one handler at a time.
     */
    private static OnResultHandler mOnResultHandler;
    public static void setOnResultHandler(OnResultHandler onResultHandler) {
        mOnResultHandler = onResultHandler;
    }
    public static void removeOnResultHandler() {
        mOnResultHandler = null;
    }

    @Override
    protected void onDestroy() {

        // Only a decoded result is delivered, and the handler is removed either way, so each
        // launch needs a new setOnResultHandler call.
        if (mOnResultHandler != null && scanResult != null) {

            mOnResultHandler.onScanComplete(scanResult);
        }

        removeOnResultHandler();

        super.onDestroy();
    }
}
