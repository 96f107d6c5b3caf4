/*
 * Shows a grid of gallery images and returns the one the user taps to the caller. A tap either
 * returns the image path directly or, when the "post_process_activity" extra names an activity
 * class, starts that activity with the path and passes its successful result back unchanged.
 * Images are loaded by ImageSource.validate(true) only once the read permission for the platform
 * level is held, either at start or after the permission dialog grants it.
 */
package com.taltaren.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.taltaren.R;

public class SelectFromGallery extends AppCompatActivity
{
    private static final String TAG = "SelectFromGallery";

    /**
     * Fully qualified class name of an activity to run on the chosen file; null or empty means the
     * path is returned directly.
     */
    private String mPostProcessActivity = null;
    ImageSource mImageSource;
    GalleryView mGview;
    /**
     * Request code for the post-processing activity, matched in onActivityResult.
     */
    public static int AR_CROP_PHOTO = 54934;
    private static final int RES_PERMISSIONS_REQUEST = 132;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_from_gallery);

        Intent i = this.getIntent();
        mPostProcessActivity = null;
        if( i != null )
        {
            mPostProcessActivity = i.getStringExtra("post_process_activity");
        }

        mGview = (GalleryView)findViewById(R.id.gallery_view);
        mImageSource = new ImageSource(SelectFromGallery.this, 0, 0);
        GalleryAdapter adapter = new GalleryAdapter(SelectFromGallery.this, mImageSource, 5);
        adapter.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Each gallery item carries a Bundle tag holding the image "path"; taps on items
                // without a tag are ignored.
                Bundle slideData = (Bundle)view.getTag();
                if( slideData == null )
                    return;

                if( mPostProcessActivity == null || mPostProcessActivity.length() <= 0 )
                {   // no processing, use strait way
                    Intent resultData = new Intent();
                    // A direct result carries status 0 and the path under "file".
                    resultData.putExtra("status", 0);
                    resultData.putExtra("file", slideData.getString("path"));
                    setResult(Activity.RESULT_OK, resultData);
                    SelectFromGallery.this.finish();
                    return;
                }

                // Start post process activity
                try
                {
                    // The class is resolved by name at tap time; if it cannot be found or started,
                    // the activity closes without setting a result, so the caller receives
                    // RESULT_CANCELED.
                    Intent resultData = new Intent(getApplicationContext(), Class.forName(mPostProcessActivity));
                    String sPath = slideData.getString("path");
                    Log.e(TAG, "File for post processing: " + sPath);
                    resultData.putExtra("path", sPath);
                    startActivityForResult(resultData, AR_CROP_PHOTO);
                }
                catch (Exception e)
                {
                    Log.e(TAG, "Failed execute post processing", e);
                    SelectFromGallery.this.finish();
                }
            }
        });
        mGview.setAdapter(adapter);

        ImageView backImgView = (ImageView) findViewById(R.id.backIV);
        backImgView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SelectFromGallery.this.finish();
            }
        });

		/* SDK 33+ */
        String permission;
        // API 33 and above read images with READ_MEDIA_IMAGES; older versions use
        // READ_EXTERNAL_STORAGE.
        if( Build.VERSION.SDK_INT >= 33 /*Build.VERSION_CODES.TIRAMISU*/ )
            permission = Manifest.permission.READ_MEDIA_IMAGES;
        else
            permission = Manifest.permission.READ_EXTERNAL_STORAGE;

        // Without permission the grid stays empty until onRequestPermissionsResult reports a
        // grant.
        if( ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED )
        {
            // We don't have permission, please request it
            ActivityCompat.requestPermissions(this, new String[] { permission }, RES_PERMISSIONS_REQUEST );
        }
        else
            mImageSource.validate(true);

    }

    @Override public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults)
    {
        // Images load only when the first requested permission is granted for this request code; a
        // denial leaves the grid empty.
        if( requestCode == RES_PERMISSIONS_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED )
        {
            mImageSource.validate(true);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Detaching the adapter on destroy drops the view's reference to it.
        if( mGview != null )
            mGview.setAdapter(null);
        mGview = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == AR_CROP_PHOTO)
        {
            // Only a successful post-processing result is forwarded and ends the picker; any other
            // result leaves the grid open for another choice.
            if (resultCode == Activity.RESULT_OK)
            {
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }
    }
}
