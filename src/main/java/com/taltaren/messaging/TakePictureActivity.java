/*
 * A landscape, full-screen camera screen that shows a live preview, focuses and takes one still
 * picture, then shows that picture and returns it to the caller as JPEG bytes in the "image"
 * extra. Creating the surface opens and configures the camera. The capture button or the hardware
 * keys start autoFocus, onAutoFocus calls takePicture, and onPictureTaken closes the camera,
 * stores a scaled and rotated bitmap and swaps the button icons. The flags mCameraOpened,
 * mAutoFocusInProgress and mNoPictureAfterFocus decide whether the camera is opened, focused or
 * fired. An orientation listener keeps the last device rotation, which is used both for the icon
 * angle and for the rotation of the stored picture.
 */
package com.taltaren.messaging;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.taltaren.R;
import com.taltaren.ui.BitmapHelper;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * The activity registers itself as the surface, autofocus and JPEG callback, so every camera event
 * comes back to these methods.
 */
public class TakePictureActivity extends Activity
        implements SurfaceHolder.Callback, Camera.AutoFocusCallback, Camera.PictureCallback {
    private static final String TAG = "TakePictureActivity";
    /**
     * Cap on the longer side of the stored picture, so 4000x3000 is stored as 1280x960.
     */
    private static final int MAX_IMAGE_DIMENSION = 1280;

    private SurfaceView mCamPreviewFull = null;
    private RelativeLayout mCamPanelFull;
    /**
     * Becomes true only at the end of a successful openCamera; closeCamera does nothing while it
     * is false, and openCamera refuses to run while it is true.
     */
    private boolean mCameraOpened = false;
    /**
     * Non-null once a picture has been taken; while set, openCamera returns early and the buttons
     * mean "send" and "retake".
     */
    private Bitmap mPicture = null;
    /**
     * Selects the facing that findCameraID searches for, and also whether the stored picture's
     * rotation is mirrored.
     */
    private boolean mbFrontCamera = false;

    private Camera mCamera = null;
    private int mCameraID = 0;
    
    /**
     * Always one of 0, 90, 180 or 270, holding the last band the listener recognised.
     */
    private int mOrientation = 0;

    /**
     * Makes the preview resize in surfaceCreated run once per activity instance, even when the
     * surface is created again.
     */
    private boolean mCorrected = false;
    private boolean mAutoFocusInProgress = false;
    /**
     * True while the focus key is held, so a focus run only focuses and does not take a picture.
     */
    private boolean mNoPictureAfterFocus = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // Registers a listener which constantly checks the orientation of the device
        mOrientationListener = new OrientationListener(this) {
            @Override
            public void onOrientationChanged(int nPosition) {
                // Readings in the 30-degree gaps between bands leave newOrientation at -1, which
                // keeps the previous value. For example, 45 keeps whatever was set before, and 100
                // gives 180.
                int newOrientation = -1;
                // We keep the last known orientation. So if the user first orient
                // his device in landscape mode, and then flip his device to face down
                // or up, we can determine the picture orientation from the previous one.
                if (nPosition >= 330 || (nPosition >= 0 && nPosition < 30)) {
                    newOrientation = 90;
                }
                else if (nPosition >= 60 && nPosition < 120) {
                    newOrientation = 180;
                }
                else if (nPosition >= 150 && nPosition < 210) {
                    newOrientation = 270;
                }
                else if (nPosition >= 240 && nPosition < 300) {
                    newOrientation = 0;
                }

                // If we can determine the value of the orientation, and if it is
                // different from before, then we update the picture orientation
                if (newOrientation >= 0 && newOrientation != mOrientation) {
                    mOrientation = newOrientation;
                    // Rotates the buttons to the new orientation
                    updateViews();
                }
            }

        };

        // Status and navigation bars become translucent, and the window is full screen over them.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_take_picture);


        mCamPreviewFull = (SurfaceView) findViewById(R.id.cam_surface_full);
        SurfaceHolder holder0 = mCamPreviewFull.getHolder();
        // Registers this activity for the surface callbacks; the camera is first opened from
        // surfaceCreated.
        holder0.addCallback(this);
        holder0.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        mCamPanelFull = (RelativeLayout) findViewById(R.id.ctrlFullScreenPanel);

        ((View) findViewById(R.id.closeIV)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((View) findViewById(R.id.flipCamFS)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current camera must be released before another one, or the same one again,
                // can be opened.
                closeCamera();

                if (mPicture == null) {
                    // Flips the camera if no picture has been yet taken
                    mbFrontCamera = !mbFrontCamera;
                    openCamera();
                } else {
                    // Invalidates the taken picture and goes back to a camera view-finder
                    mPicture = null;
                    // Restores the capture button icons
                    updateViews();
                    // openCamera returns early while mPicture is set, so the picture must be
                    // cleared before this call.
                    openCamera();
                }
            }
        });

        ((View) findViewById(R.id.photoFullScreenButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPicture != null) {
                    // Send back the picture and close this screen
                    Intent result = new Intent();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The bitmap is compressed at quality 90 and handed back as a byte array, not
                    // as a file.
                    mPicture.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                    result.putExtra("image", baos.toByteArray());
                    setResult(Activity.RESULT_OK, result);
                    finish();
                } else if (mCamera != null && ! mAutoFocusInProgress) {
                    // The panel stays disabled until a focus failure or a taken picture enables it
                    // again.
                    mCamPanelFull.setEnabled(false);
                    mAutoFocusInProgress = true;
                    // Focus the camera before taking the picture.
                    mCamera.autoFocus(TakePictureActivity.this);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener runs only between onResume and onPause. onResume does not reopen the
        // camera: only surfaceCreated and the flip button call openCamera.
        mOrientationListener.enable();
        updateViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        mOrientationListener.disable();
        closeCamera();
    }

    private void updateViews() {
        // Counter-rotates the icons against the device, so mOrientation 90 gives 270, and 0 stays
        // 0.
        int angle = (360 - mOrientation) % 360;
        ImageView iv = (ImageView) findViewById(R.id.photoFullScreenButton);
        // Each icon is chosen by whether a picture exists, so this must run after every change to
        // mPicture.
        int id = (mPicture == null ? R.drawable.button_take : R.drawable.button_ok);
        Bitmap b = BitmapFactory.decodeResource (getResources(), id);
        Matrix m = new Matrix();
        m.setRotate(angle, b.getWidth() / 2f, b.getHeight() / 2f);
        // The icon is redrawn as a rotated, filtered copy around its centre; the source drawable
        // is decoded again on each call.
        iv.setImageBitmap(Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true));

        iv = (ImageView) findViewById(R.id.flipCamFS);
        id = (mPicture == null ? R.drawable.ic_cam_flip : R.drawable.ic_again_on_dark);
        b = BitmapFactory.decodeResource (getResources(), id);
        m = new Matrix();
        m.setRotate(angle, b.getWidth() / 2f, b.getHeight() / 2f);
        iv.setImageBitmap(Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true));
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        openCamera();
        // mCamera is null when openCamera failed or returned early, and then the preview keeps its
        // layout size.
        if (mCamera == null || mCorrected)
            // We adapted the surface dimensions already ones during a session
            return;

        mCorrected = true;
        Size sz = mCamera.getParameters().getPreviewSize();
        ViewGroup.LayoutParams lp = mCamPreviewFull.getLayoutParams();
        View parent = (View) mCamPreviewFull.getParent();
        // Fits the preview's aspect ratio inside the parent. With a 1920x1080 parent and a
        // 1280x720 preview, 1920*720/1280 = 1080 fits, so the result is 1920x1080; otherwise the
        // height is filled and the width is reduced. Multiplying before dividing keeps the integer
        // result exact enough.
        if (parent.getWidth() * sz.height / sz.width <= parent.getHeight()) {
            lp.width = parent.getWidth();
            lp.height = parent.getWidth() * sz.height / sz.width;
        } else {
            lp.width = parent.getHeight() * sz.width / sz.height;
            lp.height = parent.getHeight();
        }
        mCamPreviewFull.setLayoutParams(lp);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        closeCamera();
    }


    /// CAMERA /////////////////////////////////////////////////////////////////////////////////////

    private int findCameraID() {
        // Returns the index of the first camera with the wanted facing, or -1 when none matches.
        int cameraType = mbFrontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == cameraType) {
                return i;
            }
        }
        return -1;
    }

    void openCamera() {
        // Skips opening before the view exists, while a taken picture is shown, or when a camera
        // is already held.
        if (mCamPreviewFull == null || mPicture != null || mCameraOpened)
            return;

        try {
            mCameraID = findCameraID();
            // With no match, Camera.open() without an index falls back to the first back-facing
            // camera.
            if (mCameraID < 0)
                mCamera = Camera.open();
            else
                mCamera = Camera.open(mCameraID);

            SurfaceHolder holder = mCamPreviewFull.getHolder();
            mCamera.setPreviewDisplay(holder);

            Camera.Parameters p = mCamera.getParameters();

            // Each setFocusMode call replaces the one before, so the last supported mode in the
            // order auto, continuous picture, continuous video wins. A null list leaves the focus
            // mode at its default.
            List<String> list = p.getSupportedFocusModes();
            if (list != null) {
                if (list.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    // Automatic focus is only kept if continuous focus is not supported
                    p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    Log.i(TAG, "Set auto fouces");
                } else {
                    Log.i(TAG, "Camera has no autofocus");
                }

                if (list.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    Log.i(TAG, "Set continues picture focus");
                    p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                } else {
                    if (list.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                        Log.i(TAG, "Set continues video focus");
                        p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    } else {
                        Log.i(TAG, "Camera has no continues focus");
                    }
                }
            }

            list = p.getSupportedFlashModes();
            if (list != null && list.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                Log.i(TAG, "Set auto flash");
                p.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
            } else {
                Log.i(TAG, "Camera has no autoflash");
            }

            // highestSz starts at the current picture size and is replaced only by a size strictly
            // larger in both width and height.
            Size psz = p.getPictureSize();
            Size highestSz = psz;
            Size highestSz43 = null;

            List<Camera.Size> sizes = p.getSupportedPictureSizes();
            if (sizes != null && sizes.size() > 0) {
                for (Camera.Size size : sizes) {
                    float r = (float) size.width / (float) size.height;
                    // The ratio window accepts about 16:9: 1920/1080 is about 1.777 and passes,
                    // while 4:3 (1.333) does not.
                    if (r > 1.76F && r < 1.79F && (highestSz43 == null || size.width > highestSz43.width && size.height > highestSz43.height)) {
                        highestSz43 = size;
                    }

                    if (size.width > highestSz.width && size.height > highestSz.height) {
                        highestSz = size;
                    }
                }
            }
            // If 16/9 not present then get highest
            if (highestSz43 != null)
                highestSz = highestSz43;

            // Sets the highest resolution
            p.setPictureSize(highestSz.width, highestSz.height);
            Size actualPictSize = p.getPictureSize();
            Log.w(TAG, "Using camera resolution " + actualPictSize.width + "x" + actualPictSize.height);

            // The preview size is matched to this ratio, so the preview frames the same area as
            // the picture.
            float exactHwRatio = (float) actualPictSize.width / (float) actualPictSize.height;

            sizes = p.getSupportedPreviewSizes();
            if (sizes != null && sizes.size() > 0) {
                Size sz = null;
                for (Size cur : sizes) {
                    float curRatio = (float) cur.width / (float) cur.height;
                    // Only preview sizes within 0.1 of the picture ratio are kept. Among those the
                    // largest area wins, and on equal area the earlier size stays.
                    if (Math.abs(exactHwRatio - curRatio) > 0.1) {
                        continue;
                    }
                    if (sz != null && cur.width * cur.height <= sz.width * sz.height) {
                        continue;
                    }
                    sz = cur;
                }
                // If no preview size matches the picture ratio, take the last supported one
                if (sz == null) {
                    sz = sizes.get(sizes.size() - 1);
                }
                p.setPreviewSize(sz.width, sz.height);
            }

            // None of the changes above take effect until this call; a rejected parameter throws
            // and is handled by the catch below.
            mCamera.setParameters(p);
            // Zero rotation matches the forced landscape orientation.
            mCamera.setDisplayOrientation(0);
            mCamera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "Failed to open camera", e);
            // On any failure the camera is released and mCameraOpened stays false, so a later
            // openCamera can try again.
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
            return;
        }

        mCameraOpened = true;
    }

    void closeCamera() {
        if (!mCameraOpened)
            return;
        // mCamera is non-null here, because mCameraOpened is set only after a successful open.
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
        mCameraOpened = false;
        mCameraID = 0;
        // A focus run still pending is dropped, so the capture button works again after reopening.
        mAutoFocusInProgress = false;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if (success) {
            // When the focus key is held, a successful focus only locks focus and the camera stays
            // in preview.
            if (!mNoPictureAfterFocus) {
                try {
                    // Only the fourth callback, the JPEG one, is given, so onPictureTaken receives
                    // JPEG bytes. The panel stays disabled until then.
                    mCamera.takePicture(null, null, null, this);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to take picture", e);
                }
            }
        } else {
            // A failed focus does not retry or take a picture; it only enables the controls again.
            mCamera.cancelAutoFocus();
            mCamPanelFull.setEnabled(true);
        }
        mAutoFocusInProgress = false;
    }

    @Override
    public void onPictureTaken(byte[] data, final Camera camera) {
        // Since the picture has been taken, we can close the camera.
        closeCamera();

        // Only the bounds are read first, so the target size can be computed without decoding the
        // full image.
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, opt);
        int pictureWidth = opt.outWidth;
        int pictureHeight = opt.outHeight;
        // Scales so the longer side is at most MAX_IMAGE_DIMENSION, keeping the ratio. For
        // example, 4000x2250 gives 1280x720 through integer division; square images take the else
        // branch.
        if (opt.outWidth > opt.outHeight) {
            if (opt.outWidth < MAX_IMAGE_DIMENSION) {
                pictureWidth = opt.outWidth;
                pictureHeight = opt.outHeight;
            } else {
                pictureWidth = MAX_IMAGE_DIMENSION;
                pictureHeight = (opt.outHeight * MAX_IMAGE_DIMENSION) / opt.outWidth;
            }
        } else {
            if (opt.outHeight < MAX_IMAGE_DIMENSION) {
                pictureWidth = opt.outWidth;
                pictureHeight = opt.outHeight;
            } else {
                pictureWidth = (opt.outWidth * MAX_IMAGE_DIMENSION) / opt.outHeight;
                pictureHeight = MAX_IMAGE_DIMENSION;
            }
        }

        // For the front camera the rotation is mirrored, so mOrientation 90 is passed as 270; the
        // back camera uses mOrientation unchanged.
        mPicture = BitmapHelper.decodeAndTransform(data, 0, data.length, (mbFrontCamera ? (360 - mOrientation) % 360 : mOrientation), pictureWidth, pictureHeight, 0, false);

        updateViews();

        mAutoFocusInProgress = false;
        mCamPanelFull.setEnabled(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A focus key press starts focus-only autofocus; key repeats are consumed so that holding
        // the key does not restart focus.
        if (keyCode == KeyEvent.KEYCODE_FOCUS) {
            if (event.getRepeatCount() != 0)
                return true;
            if (mCamera == null)
                return true;
            // Set before the in-progress check, so a focus run already in progress will also end
            // without taking a picture.
            mNoPictureAfterFocus = true;
            if (mAutoFocusInProgress)
                return true;
            mCamPanelFull.setEnabled(false);
            mAutoFocusInProgress = true;
            mCamera.autoFocus(this);
            return true;

        } else if (keyCode == KeyEvent.KEYCODE_CAMERA) {
            // The camera key takes a picture. If focus is running it clears the focus-only flag,
            // so that run ends with a picture; if focus is locked by a held focus key, it fires at
            // once.
            if (event.getRepeatCount() != 0)
                return true;
            if (mCamera == null)
                return true;
            if (mAutoFocusInProgress) {
                mNoPictureAfterFocus = false;
                return true;
            }
            mCamPanelFull.setEnabled(false);
            if (mNoPictureAfterFocus) {
                // The panel is enabled again in onPictureTaken.
                mCamera.takePicture(null, null, null, this);
                return true;
            }
            mAutoFocusInProgress = true;
            mCamera.autoFocus(this);
            return true;
        }
        // Passes the event to the system's default event handler.
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_FOCUS) {
            // The focus is cancelled only if the focus-only flag is still set, that is, if the
            // camera key did not turn the run into a capture. The flag is cleared either way.
            if (mCamera != null && mNoPictureAfterFocus) {
                mCamera.cancelAutoFocus();
                mAutoFocusInProgress = false;
                mCamPanelFull.setEnabled(true);
            }
            mNoPictureAfterFocus = false;
            return true;
        } else {
            // Passes the event to the system's default event handler.
            return super.onKeyUp(keyCode, event);
        }
    }

    // Orientation /////////////////////////////////////////////////////////////
    
    OrientationListener mOrientationListener;

}
