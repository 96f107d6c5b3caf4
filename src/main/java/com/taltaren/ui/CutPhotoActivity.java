/*
 * Lets the user pick a circular crop of a photo and returns it to the caller as JPEG bytes. The
 * picture comes from the "path" extra, else from the "image_data" bytes, else from a new capture:
 * takePhoto checks camera permission, dispatchTakePictureIntent starts TakePictureActivity, and
 * onActivityResult writes the returned bytes to the photo file and loads it. The "status" extra is
 * 0 with the "image" bytes and RESULT_OK on confirm, -1 when cropping fails and -2 when closed.
 */
package com.taltaren.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.taltaren.R;
import com.taltaren.messaging.TakePictureActivity;
import com.taltaren.utils.CT;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CutPhotoActivity extends AppCompatActivity {

    private static final String TAG = "CutPhotoActivity";
    /**
     * Set from the "path" extra, or by dispatchTakePictureIntent to the photo file's absolute
     * path; onActivityResult loads the captured picture from it.
     */
    String mCurrentPhotoPath;
    static final int REQUEST_TAKE_PHOTO = 1;
    private CutPhotoImageView mImage;
    private static final int CAMERA_PERMISSIONS_REQUEST = 132;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cut_photo);

        ImageButton closeButton = findViewById(R.id.close_btn);
        View confirmButton = findViewById(R.id.confirm_button);

        mImage = findViewById(R.id.image);

        // Init with existing photo or take new one
        mCurrentPhotoPath = getIntent().getStringExtra("path");
        if (mCurrentPhotoPath != null) {
            // A file that fails to load ends the activity without setting a result, which the
            // caller receives as RESULT_CANCELED with no data.
            if (!mImage.setImageFile(mCurrentPhotoPath)) {
                finish();
                return;
            }
        } else {
            byte[] imageData = getIntent().getByteArrayExtra("image_data");
            if (imageData != null)
                mImage.setImageFile(imageData, 0, imageData.length);
            else
                takePhoto();
        }

        getIntent().getStringExtra("path");
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getCroppedImage returns null when the crop region cannot be decoded, which leads
                // to status -1.
                byte[] croppedImage = mImage.getCroppedImage();
                Intent resultIntent = new Intent();
                if (croppedImage != null) {
                    resultIntent.putExtra("status", 0);
                    resultIntent.putExtra("image", croppedImage);
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                } else {
                    resultIntent.putExtra("status", -1);
                    setResult(Activity.RESULT_CANCELED, resultIntent);
                }
                finish();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent resultIntent = new Intent();
                // Status -2 lets the caller tell a user cancel from the crop failure's -1.
                resultIntent.putExtra("status", -2);
                setResult(Activity.RESULT_CANCELED, resultIntent);
                finish();
            }
        });


    }

    /**
     * Without the camera permission it only asks for it; onRequestPermissionsResult then starts
     * the capture or finishes.
     */
    private void takePhoto() {
        // Ask for permission to use camera in runtime
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    CAMERA_PERMISSIONS_REQUEST);
            return;
        }

        dispatchTakePictureIntent();
    }

    private boolean dispatchTakePictureIntent() {
        File photoFile = CT.getPhotoFile();
        mCurrentPhotoPath = photoFile.getAbsolutePath();
        Log.e(TAG, "dispatchTakePictureIntent > photo: " + mCurrentPhotoPath);
        // Any old photo is deleted and an empty, owner-writable file is created, so a stale
        // capture is not reloaded; if creation fails it returns false without starting the
        // capture.
        if (photoFile.exists())
            photoFile.delete();
        try {
            photoFile.createNewFile();
            photoFile.setWritable(true, true);
        } catch (Exception e) {
            Log.e(TAG, "Failed to create file and give access");
            return false;
        }
        Intent takePictureIntent = new Intent(this, TakePictureActivity.class);
        // These flags bring an existing TakePictureActivity instance in this task to the top,
        // clearing activities above it, instead of starting another one.
        takePictureIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CAMERA_PERMISSIONS_REQUEST:
                // An empty grant array, as when the request is interrupted, counts as a denial and
                // finishes the activity.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    dispatchTakePictureIntent();
                } else
                    finish();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_TAKE_PHOTO:
                // A canceled capture, or missing or empty "image" bytes, finishes the activity.
                if (resultCode != Activity.RESULT_OK)
                    finish();
                else {
                    byte[] imageBytes = data.getByteArrayExtra("image");
                    if (imageBytes != null && imageBytes.length > 0) {
                        try {
                            // The bytes go to the file from CT.getPhotoFile() and are read back
                            // through mCurrentPhotoPath, which dispatchTakePictureIntent set to
                            // that same file; a write error is only logged, leaving the load to
                            // decide whether to finish.
                            OutputStream outStream = new FileOutputStream(CT.getPhotoFile());
                            outStream.write(imageBytes);
                            outStream.flush();
                            outStream.close();

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (!mImage.setImageFile(mCurrentPhotoPath)) {
                            finish();
                        }
                    } else {
                        finish();
                    }
                }
                break;

            default:
                // Results for any other request code also end the activity.
                finish();
        }

    }
}
