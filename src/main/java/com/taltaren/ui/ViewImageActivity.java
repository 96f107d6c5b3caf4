/*
 * Shows an image passed as bytes in the intent in a full-screen zoomable view, finishes at once
 * when no bytes arrive, and frees the view's image on destroy.
 */
package com.taltaren.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.taltaren.R;
import com.taltaren.utils.CT;

/**
 * Shows the picture passed as the byte[] extra "image_data" full-screen, with zoom and pan.
 */
public class ViewImageActivity extends AppCompatActivity {

    private static final String TAG = "ViewImageActivity";

    private ScaleImageView mImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is set before setContentView so the layout inflates with it.
        if(CT.getCurrentTheme(this)>0){
            setTheme(R.style.AppThemeDark);
        }

        Intent intent = getIntent();
        byte[] image = (intent==null)?null:intent.getByteArrayExtra("image_data");
        // A missing or empty extra closes the activity before any layout is inflated.
        if(image==null || image.length<=0){
            Log.e(TAG, "No image to show");
            finish();
            return;
        }

        setContentView(R.layout.activity_view_image);
        mImageView = (ScaleImageView)findViewById(R.id.imageSIV);
        mImageView.setImageFile(image, 0, image.length);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mImageView is still null when onCreate finished early, so the check avoids recycling a
        // view that was never created.
        if(mImageView!=null){
            mImageView.recycle();
        }
    }
}
