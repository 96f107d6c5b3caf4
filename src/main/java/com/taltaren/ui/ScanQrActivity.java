/*
 * Scans one QR code and returns its text to the caller as the "data" extra with RESULT_OK. Camera
 * permission is requested on create when it is missing. A grant starts the camera, and a denial
 * finishes the activity. The camera runs only between resume and pause while permission is held.
 * mbScanning records whether it is started, so the resume, pause and permission paths do not start
 * or stop it twice.
 */
package com.taltaren.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScanQrActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {
    /**
     * Matched in onRequestPermissionsResult to pick out this activity's camera request.
     */
    private static final int CAMERA_PERMISSIONS_REQUEST = 132;

    private ZXingScannerView mScannerView;
    boolean mbHasPermitions = false;
    boolean mbScanning = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mbScanning = false;
        mScannerView = new ZXingScannerView(this);   // Programmatically initialize the scanner view
        setContentView(mScannerView);                // Set the scanner view as the content view

        mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.

        List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
        formats.add(BarcodeFormat.QR_CODE);
        // Limits decoding to QR codes only.
        mScannerView.setFormats(formats);

        mbHasPermitions = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED;

        if(!mbHasPermitions)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                CAMERA_PERMISSIONS_REQUEST);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped when the permission callback has already started the camera.
        if(mbHasPermitions && !mbScanning){
            mScannerView.startCamera();
            mbScanning = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mbScanning){
            mScannerView.stopCamera();           // Stop camera on pause
            mbScanning = false;
        }
    }

    @Override
    public void handleResult(Result rawResult) {
        String data = rawResult.getText();
        // A result with no text restarts the preview so that scanning goes on.
        if(data == null) {
            mScannerView.resumeCameraPreview(this);
            return;
        }

        Intent dataIntent = new Intent();
        dataIntent.putExtra("data", data);
        // The result is set before finish so the caller receives the scanned text.
        setResult(Activity.RESULT_OK, dataIntent);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CAMERA_PERMISSIONS_REQUEST:
                // A request made while another is pending is cancelled with empty arrays; the
                // pending one's answer follows.
                if (grantResults.length == 0)
                    return;
                // A denial finishes without setting a result, so the caller gets RESULT_CANCELED
                // and no data.
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    finish();
                    return;
                }
                // A grant arriving after onResume starts the camera here, because onResume has
                // already passed its check.
                mbHasPermitions = true;
                mScannerView.startCamera();
                mbScanning = true;
        }
    }
}
