/*
 * Runs the device camera for a video call and hands its frames to native code through the
 * manager's nativePassVideoFrame. There are two capture paths. The legacy Camera path passes raw
 * YV12 preview frames from a preview callback. The Camera2 path sends each capture to the
 * TextureView preview and to a VP9 MediaCodec input surface, and a drain thread forwards the
 * encoded output. Both openCamera and startPreview pick the path with the same test:
 * mMcm.mbSysVideoCodec is set and a CameraManager was obtained. A packed mode integer holds the
 * quality level, video-off and camera-facing bits. control, setTextureView and the TextureView
 * callbacks change that state and rebuild the camera through restartCamera, while start and stop
 * decide whether frames reach native code.
 */
package com.taltaren.call.media;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import androidx.core.content.ContextCompat;

import com.taltaren.call.RatioTextureView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Class for controlling video-capturing
 * */
public class VideoCaptureCtrl implements MediaCtrl, TextureView.SurfaceTextureListener {
    private final String TAG = "VideoCaptureCtrl";
    /**
     * Used both to create the encoder and to build its MediaFormat, so a device without an encoder
     * for this type makes createEncoderByType throw and startPreview return false.
     */
    private static final String MIME_TYPE = "video/x-vnd.on2.vp9"; // VP9 video

    /**
     * Packed settings: bits 0-3 are the quality level given to VideoQuality.getQuality, 0x10 means
     * video off and 0x20 means back camera; for example 0x23 is back camera, video on, quality 3.
     */
    private int mMode;
    private MediaCallManager mMcm;
    
    // TextureView object which is used for the camera's preview
    private TextureView mTextureView;
    /**
     * Chosen preview size. It also sets the encoder size, the callback buffer size and the frame
     * size given to native code; 0 means none was chosen, so the Camera2 path keeps the texture's
     * default size and the encoder uses the quality's nominal size.
     */
    private int mPreviewXRes, mPreviewYRes;
    /**
     * Set by start and cleared by stop; while false, legacy frames go straight back to the pool
     * and encoded packets are released unsent.
     */
    private boolean mVideoPassEnabled;
    
    /**
     * Legacy camera; openCamera creates it on a dedicated looper thread so that its preview
     * callbacks have a looper to run on.
     */
    protected Camera mCamera;
    /**
     * Looper of the legacy camera thread; quitting it ends that thread's loop, which releaseCamera
     * and the failure paths of openCamera do.
     */
    private Looper mCameraLooper;    
    /**
     * VideoQuality orientation constant mapped from the sensor orientation, 0 for any other value;
     * it is combined with the device orientation into bits 4-5 of each frame's flags.
     */
    private int mCameraOrientation;

    // Camera2 API
    protected CameraManager mManager;
    /**
     * Set in onOpened and cleared by onDisconnected, onError and releaseCamera; openCamera treats
     * a non-null value as already open.
     */
    protected CameraDevice  mCameraDevice;
    protected CameraCaptureSession mPreviewSession;
    /**
     * Record-template request targeting both the preview surface and the encoder input surface;
     * onConfigured builds the repeating request from it.
     */
    private CaptureRequest.Builder mPreviewBuilder;
    /**
     * Background thread whose handler receives the capture session callbacks; setTextureView
     * starts and stops it together with the view.
     */
    private HandlerThread mCamBkgThread;
    private Handler mCamBkgHandler;

    /**
     * One permit: openCamera takes it before requesting a Camera2 open, and a state callback gives
     * it back once the open ends.
     */
    private Semaphore       mCameraOpenCloseLock = new Semaphore(1);
    
    private CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        // Starts the Camera2 preview before handing back the permit, so another openCamera waits
        // until session creation has been requested. Since openCamera passes a null handler, this
        // runs on the looper of the thread that requested the open.
        @Override
        public void onOpened(final CameraDevice mCameraDevice) {
            VideoCaptureCtrl.this.mCameraDevice = mCameraDevice;
            Log.i(TAG, "Camera2 device opened, starting preview");
            startPreview();
            mCameraOpenCloseLock.release();
        }
        // The parameter shadows the field, so the field is reached through VideoCaptureCtrl.this.
        @Override
        public void onDisconnected(final CameraDevice mCameraDevice) {
            // If the open had not completed, releasing here ends the open that openCamera began.
            if (VideoCaptureCtrl.this.mCameraDevice != mCameraDevice) {
                mCameraOpenCloseLock.release();
            }
            mCameraDevice.close();

            // Clearing the field lets releaseCamera skip the Camera2 teardown and lets a later
            // openCamera open the device again.
            VideoCaptureCtrl.this.mCameraDevice = null;

            Log.i(TAG, "Camera2 device closed");
        }
        // If onOpened already ran, the field equals this device and the permit was already
        // returned, so it is released only when the open never completed; releasing twice would
        // let two opens run at once.
        @Override
        public void onError(final CameraDevice mCameraDevice, final int error) {
            if (VideoCaptureCtrl.this.mCameraDevice != mCameraDevice) {
                mCameraOpenCloseLock.release();
            }
            mCameraDevice.close();

            VideoCaptureCtrl.this.mCameraDevice = null;

            Log.e(TAG, "Camera2 error: " + error);
        }
    };
    
    private int getQualityLevel() {
        // Low four bits of the mode, 0 to 15; for example mode 0x23 gives quality 3.
        return mMode & 0x0F;
    }
    
    public int getMode() {
        return mMode;
    }    

    // Synchronized to make control actions thread-safe (e.g. camera close)
    public synchronized int control(MediaCallManager mcm, int type, int p, Object pText) {
        // Type codes: 0 replaces the whole mode with p and restarts the camera (a negative p only
        // reads it); 1 toggles video-off; 2 installs the TextureView passed as pText; 3 toggles
        // front/back and restarts. Types 1 and 3 return the new bit, 0x10/0x20 or 0. The method
        // holds the same monitor as releaseCamera and the preview callback.
        if (type == 0) { 			// setting mode         
            if (p>=0) {
                // Replacing the mode also overwrites the video-off and facing bits, so a caller
                // that changes only quality must keep those bits in p.
                mMode = p;
                restartCamera();
            }            
            return mMode;
        } else if (type==1) {	// Video On/Off
            // Toggling video-off does not restart the camera; addVideoPassCallback acts only on a
            // legacy camera, dropping its frame callback when off and re-arming buffers when on.
            mMode ^= 0x10;
            if (mVideoPassEnabled) {
                addVideoPassCallback();
            }
            return mMode & 0x10;

        } else if (type == 3) {	// Front/Back camera
            mMode = mMode ^ 0x20;
            restartCamera();
            return mMode & 0x20;
        } else if (type==2) {	// Preview view
            setTextureView((TextureView) pText);
            return 1;
        } else {
        	return 0;
        }
    }
    
    public VideoCaptureCtrl(MediaCallManager owner) {
        // Initial mode 0 means front camera, video on, quality level 0.
        mMcm 			= owner;
        mMode 			= 0;
        mVideoPassEnabled = false;
        mEncoder        = null;
        mEncSurf        = null;

        // If no CameraManager is returned, mManager stays null and every branch falls back to the
        // legacy Camera path.
        mManager = (CameraManager)mMcm.mCtx.getSystemService(Context.CAMERA_SERVICE);
    }

    public boolean isBackCamera() {
        return (mMode & 0x20) > 0;
    }

    public boolean isVideoOFF() {
        return (mMode & 0x10) > 0;
    }

    // Return the Camera Index for selected camera.
    private int findCameraID() {
        // Returns the index of the first legacy camera facing the direction chosen by bit 0x20, or
        // -1 when none does; openCamera then falls back to Camera.open().
        final int TO_FIND_CAM_FACING = isBackCamera() ? android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK : android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
        for (int i=0; i<android.hardware.Camera.getNumberOfCameras(); i++) {
            android.hardware.Camera.CameraInfo ci = new android.hardware.Camera.CameraInfo();
            android.hardware.Camera.getCameraInfo(i, ci);
            if (ci.facing == TO_FIND_CAM_FACING)
                return i;
        }
        return -1;
    }

    // Return the camera ID for Camera2 api
    private String findCamera2ID() {
        // Returns the id of the first Camera2 camera whose LENS_FACING matches the chosen facing,
        // or null when none matches or the lookup throws.
        try {
            final int TO_FIND_CAM_FACING =
                isBackCamera() ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT;
            for (final String cameraId : mManager.getCameraIdList()) {
                CameraCharacteristics characteristics = mManager.getCameraCharacteristics(cameraId);

                // A camera reporting no LENS_FACING unboxes a null Integer and throws; the catch
                // below turns that into a null result.
                if (TO_FIND_CAM_FACING == characteristics.get(CameraCharacteristics.LENS_FACING)) {
                    return cameraId;
                }
            }

            Log.i(TAG, "Camera2 not found");
        } catch (Exception e) {
            Log.e(TAG, "Failed to find camera2", e);
        }

        return null;
    }

    private void startCamera2BackgroundThread() {
        // The handler is bound to this thread's looper, so capture session callbacks run off the
        // thread that built the session.
        mCamBkgThread = new HandlerThread("CameraBackground");
        mCamBkgThread.start();
        mCamBkgHandler = new Handler(mCamBkgThread.getLooper());
    }

    private void stopCamera2BackgroundThread() {
        if(null == mCamBkgThread)
            return;

        // quitSafely lets already queued messages run before the loop ends; join waits for that.
        // The fields are cleared only when the join is not interrupted.
        mCamBkgThread.quitSafely();
        try {
            mCamBkgThread.join();
            mCamBkgThread = null;
            mCamBkgHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void setTextureView(TextureView tv) {
        // Re-setting the same non-null view does nothing, so repeated calls do not reopen the
        // camera.
        if(mTextureView == tv && tv != null) {
            // The same texture view has already been set
            Log.d(TAG, "setTextureView: same TextureView, skipping");
            return;
        }
        if(mTextureView != null) {
            mTextureView.setSurfaceTextureListener(null);
        }
        // Can only be false when both the old and the new view are null, in which case there is
        // nothing to tear down.
        if (tv != mTextureView) {
            stopCamera2BackgroundThread();
            releaseCamera();
        }

        mTextureView = tv;
        if (mTextureView != null) {
            // A fresh background thread is started for each new view. The camera opens at once if
            // the surface exists; otherwise onSurfaceTextureAvailable opens it.
            startCamera2BackgroundThread();
            mTextureView.setSurfaceTextureListener(this);
            if(tv.isAvailable()) {
                // Surface already available, open camera
                Log.i(TAG, "setTextureView: TextureView already available, opening camera");
                restartCamera();
            }
        }
    }

    // SurfaceTextureListener - callbacks of TextureView below
    public void onSurfaceTextureAvailable(SurfaceTexture texture,
                                          int width, int height) {
        // The surface now exists, so the camera can be rebuilt with a preview target.
        Log.i(TAG, "Opening camera");

        restartCamera();
    }
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture,
                                            int width, int height) {}
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // Returning true tells the TextureView that the SurfaceTexture may be released, so the
        // camera is released first and the view forgotten; a later setTextureView is needed to
        // preview again.
        releaseCamera();
        mTextureView = null;
        return true;
    }
    
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {}
    
    
    // Camera's preview - to show what camera sees.
    private boolean startPreview() {
        // Legacy branch: opens the camera if needed, fixes a 90-degree display rotation and starts
        // the preview. Camera2 branch (called from onOpened): discards the old session and encoder
        // surface, builds a record request aimed at the preview texture and a freshly configured
        // VP9 encoder, starts the drain thread, then asks for a session. A true result there means
        // only that session creation was requested.
        try {
            Log.d(TAG, "Starting preview...");

            // Same path test as openCamera and restartCamera, so all three always take the same
            // branch.
            if (!mMcm.mbSysVideoCodec || mManager == null) {
                if (mCamera != null)
                    return true; // Already started

                // Open camera if needed
                if (!openCamera()) {
                    Log.e(TAG, "startPreview > failed to create camera object");
                    return false;  
                }

                if (mCamera == null) {
                    Log.e(TAG, "startPreview > failed to create camera object");
                    return false;
                }
                // The rotation is fixed at 90 degrees whatever mCameraOrientation holds.
                mCamera.setDisplayOrientation(90);
                // This call must be before the addCallbackBuffer
                mCamera.startPreview();
            } else {
                if(null == mCameraDevice) {
                    Log.e(TAG, "Camera device is not opened");
                    return false;
                }

                if(null != mPreviewSession) {
                    mPreviewSession.close();
                    mPreviewSession = null;
                }

                // The encoder surface left by an earlier attempt is released before a new one is
                // made.
                if(null != mEncSurf) {
                    mEncSurf.release();
                    mEncSurf = null;
                }
                // The record template asks for a steady frame rate for encoding, and
                // CONTROL_MODE_AUTO turns on automatic exposure, focus and white balance.
                mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                mPreviewBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);

                List<Surface> surfaceList = new ArrayList<>();

                // Set up preview surface
                SurfaceTexture texture = mTextureView.getSurfaceTexture();
                if(null == texture) {
                    Log.e(TAG, "No texture yet");
                    return false;
                }

                // Sizes come from choosePreviewOptimalSize during openCamera. With sensor
                // orientation 90 or 270 the view is told the swapped size, so 1280x720 becomes
                // setVideoSize(720, 1280).
                if(mPreviewXRes > 0 && mPreviewYRes > 0) {
                    texture.setDefaultBufferSize(mPreviewXRes, mPreviewYRes);
                    Log.i(TAG, "Set preview size: " + mPreviewXRes + " x " + mPreviewYRes + ", orientation=" + mCameraOrientation);
                    if (mTextureView instanceof RatioTextureView) {
                        boolean rotate = (mCameraOrientation == VideoQuality.VIDEO_ORIENTATION_90) || (mCameraOrientation == VideoQuality.VIDEO_ORIENTATION_270);
                        int xRes = rotate ? mPreviewYRes : mPreviewXRes;
                        int yRes = rotate ? mPreviewXRes : mPreviewYRes;
                        ((RatioTextureView) mTextureView).setVideoSize(xRes, yRes);
                    }
                }

                Surface previewSurface = new Surface(texture);
                surfaceList.add(previewSurface);
                mPreviewBuilder.addTarget(previewSurface);

                Log.i(TAG, "Creating encoder");
                try {
                    mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);

                    final VideoQuality vq = VideoQuality.getQuality(getQualityLevel());
                    if(null == vq) {
                        return false;
                    }

                    // The encoder size matches the preview buffers when a size was chosen;
                    // otherwise the quality's nominal size is used.
                    int xRes = mPreviewXRes > 0 ? mPreviewXRes : vq.mXRes;
                    int yRes = mPreviewYRes > 0 ? mPreviewYRes : vq.mYRes;
                    Log.i(TAG, "Setting encoder params: " + xRes + "x" + yRes + " @ " + vq.mFRate + " fps, " + vq.mBitrate + " bps");
                    MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, xRes, yRes);
                    // Surface input means frames arrive through the surface made by
                    // createInputSurface, which MediaCodec requires after configure and before
                    // start.
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                    format.setInteger(MediaFormat.KEY_BIT_RATE, vq.mBitrate);
                    format.setInteger(MediaFormat.KEY_FRAME_RATE, vq.mFRate);
                    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1); // every second
                    Log.i(TAG, "media format "+format);

                    Log.i(TAG, "Configuring codec");
                    mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    mEncSurf = mEncoder.createInputSurface();
                    mPreviewBuilder.addTarget(mEncSurf);
                    surfaceList.add(mEncSurf);

                    mEncoder.start();

                } catch (Exception exc) {
                    Log.e(TAG, "Failed to create media codec", exc);
                    return false;
                }

                // The drain thread starts before the session exists; it waits on
                // dequeueOutputBuffer until the camera feeds the encoder surface.
                startBufferProcessing();

                // Create a CameraCaptureSession for camera preview.
                mCameraDevice.createCaptureSession(surfaceList, new CameraCaptureSession.StateCallback() {
                    // The repeating request keeps sending frames to both the preview and encoder
                    // surfaces until the session is closed.
                    @Override
                    public void onConfigured(final CameraCaptureSession s) {
                        mPreviewSession = s;
                        try {
                            Log.i(TAG, "Preview session opened");
                            // Finally, we start displaying the camera preview.
                            mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), null, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onConfigureFailed(final CameraCaptureSession cameraCaptureSession) {
                        Log.e(TAG, "Failed to create capture session");
                    }
                }, mCamBkgHandler);
            }

            Log.d(TAG, "..preview done");

            return true;

        } catch (Exception e) {
            Log.e(TAG, "startPreview > failed to start preview", e);
        }

        return false; 
    }
    
    
    // Open and initialize camera object
    // NOTE: mCamera can be created only in mCameraLooper thread! 
    // (otherwise callback cannot be registered
    protected synchronized boolean openCamera() {
        // Camera2 branch: takes the open permit, finds the camera, records orientation, chooses
        // the preview size, checks the CAMERA permission and requests an asynchronous open whose
        // result arrives in mStateCallback. Legacy branch: opens the camera on its own looper
        // thread, waits for that attempt, applies parameters and attaches the preview texture.
        Log.i(TAG, "Opening camera...");

        // Camera2
        if(mMcm.mbSysVideoCodec && null != mManager) {

            if (null != mCameraDevice) {
                Log.i(TAG, "createCamera > camera is already created");
                return true;
            }

            try {
                // The permit is taken here and given back by one of the state callbacks, or here
                // when the open is not queued, so at most one Camera2 open is in flight. The
                // timeout keeps a stuck open from blocking this synchronized method forever.
                if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                    Log.e(TAG, "Faied to acquire camera lock");
                    return false;
                }

                // A null id makes getCameraCharacteristics throw; the catch below returns the
                // permit and reports false.
                String cameraId = findCamera2ID();

                CameraCharacteristics characteristics
                    = mManager.getCameraCharacteristics(cameraId);

                Integer so = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                mCameraOrientation = 0;
                if(null != so) {
                    if(so == 90) {
                        mCameraOrientation = VideoQuality.VIDEO_ORIENTATION_90;
                    } else if (so == 180) {
                        mCameraOrientation = VideoQuality.VIDEO_ORIENTATION_180;
                    } else if (so == 270) {
                        mCameraOrientation = VideoQuality.VIDEO_ORIENTATION_270;
                    }
                    Log.i(TAG, "Camera2 sensor orientation: " + so + " -> " + mCameraOrientation);
                }

                StreamConfigurationMap map = characteristics
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                // Fills mPreviewXRes/mPreviewYRes from the texture-capable output sizes; when no
                // size fits they are left at 0, which startPreview treats as unset.
                choosePreviewOptimalSize(map.getOutputSizes(SurfaceTexture.class));

                // Check permission
                if (ContextCompat.checkSelfPermission(mMcm.mCtx,
                                                Manifest.permission.CAMERA
                                                      ) != PackageManager.PERMISSION_GRANTED) {
                    // No open will be requested, so no callback would return the permit.
                    mCameraOpenCloseLock.release();
                    return false;
                }

                // With a null handler the callbacks run on the calling thread's looper; a thread
                // without a looper makes this throw, which the catch handles.
                mManager.openCamera(cameraId, mStateCallback, null);
                Log.i(TAG, "Open Camera2 requested");

            } catch (Exception e) {
                Log.e(TAG, "openCamera > failed to set params", e);
                // An InterruptedException can only come from tryAcquire, which did not take the
                // permit, so it must not be released.
                if (!(e instanceof InterruptedException)) {
                    mCameraOpenCloseLock.release();
                }
                if (null != mCameraDevice) {
                    mCameraDevice.close();
                }
                mCameraDevice = null;
                return false;
            }

        } else {

            if (mCamera != null) {
                Log.i(TAG, "createCamera > camera is already created");
                return true;
            }

            // Starts at zero permits; the camera thread releases it in its finally block, so the
            // wait below ends whether the open succeeded or failed.
            final Semaphore s = new Semaphore(0);

            try {
                // init camera in another thread
                // we need to create it in a thread with Looper (e.g. UI thread won't work)
                // otherwise callback function won't be called

                Thread cameraThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The legacy camera delivers callbacks on the looper of the thread that
                        // opened it, so this thread prepares one and later keeps it running.
                        Looper.prepare();
                        mCameraLooper = Looper.myLooper();

                        try {
                            int cameraId = findCameraID();

                            Log.i(TAG, "openCamera > found camera id: " + cameraId);
                            
                            // Index -1 means no camera faced the wanted direction, so the default
                            // camera is opened instead.
                            mCamera = (cameraId < 0) ? Camera.open() : Camera.open(cameraId);

                            Camera.CameraInfo cInfo = new Camera.CameraInfo();
                            // Without an index, cInfo keeps its default orientation 0, leaving
                            // mCameraOrientation at 0.
                            if (cameraId >= 0) {
                                Camera.getCameraInfo(cameraId, cInfo);
                            }
                            mCameraOrientation = 0;
                            if (cInfo.orientation == 90) {
                                mCameraOrientation = VideoQuality.VIDEO_ORIENTATION_90;
                            } else if (cInfo.orientation == 180) {
                                mCameraOrientation = VideoQuality.VIDEO_ORIENTATION_180;
                            } else if (cInfo.orientation == 270) {
                                mCameraOrientation = VideoQuality.VIDEO_ORIENTATION_270;
                            }
                        } catch (RuntimeException ex) {
                            Log.e(TAG, "createCamera > failed to open camera", ex);
                        } finally {
                            s.release();
                            // Blocks to serve preview callbacks until mCameraLooper.quit() is
                            // called.
                            Looper.loop();
                        }
                    }
                });

                cameraThread.start();
            } catch (Exception e) {
                Log.e(TAG, "createCamera > failed to open camera (" + e.getMessage() + ")");
                return false;
            }

            // waiting camera opened
            s.acquireUninterruptibly();

            // The looper is quit so the camera thread ends instead of looping with no camera.
            if (mCamera == null) {
                Log.e(TAG, "Failed to open camera");
                if (mCameraLooper != null)
                    mCameraLooper.quit();
                mCameraLooper = null;
                return false;
            }


            try {
                Camera.Parameters cameraParams = mCamera.getParameters();
                cameraParams.setRecordingHint(true);
                // The chosen size is applied only when found; otherwise the camera keeps its
                // current preview size.
                if (FindNearestResolution(cameraParams)) {
                    cameraParams.setPreviewSize(mPreviewXRes, mPreviewYRes);
                }

                // YV12 uses 12 bits per pixel, which is the width*height*3/2 buffer size that
                // addVideoPassCallback allocates.
                cameraParams.setPreviewFormat(ImageFormat.YV12);

                // some mobile phone camera does not support auto-focus
                List<String> allowedFocusModes = cameraParams.getSupportedFocusModes();
                // Focus preference order: continuous video, then continuous picture, then plain
                // auto, else the camera default.
                if(allowedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) ) {
                    cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    Log.i(TAG, "Set video auto focus");
                } else if(allowedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    Log.i(TAG, "Set video picture focus");
                } else if(allowedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    Log.i(TAG, "Set auto focus");
                } else {
                    Log.i(TAG, "No auto focus");
                }

                mCamera.setParameters(cameraParams);

                // Parameters are read back so the fields hold the size the camera actually uses;
                // callback buffers and native frame sizes depend on it.
                cameraParams = mCamera.getParameters();
                Camera.Size previewSize=cameraParams.getPreviewSize();
                mPreviewXRes = previewSize.width;
                mPreviewYRes = previewSize.height;
                Log.w(TAG, "openCamera > installed preview resolution "+ mPreviewXRes + "x" + mPreviewYRes + ", orientation=" + mCameraOrientation);

                int[] outRanges = new int[2];
                cameraParams.getPreviewFpsRange(outRanges);
                Log.i(TAG, "openCamera > installed FPS range " + outRanges[0] + "-" + outRanges[1]);

                // Setup video size
                if(mTextureView instanceof RatioTextureView) {
                    boolean rotate = (mCameraOrientation == VideoQuality.VIDEO_ORIENTATION_90) || (mCameraOrientation == VideoQuality.VIDEO_ORIENTATION_270);
                    int xRes = rotate ? mPreviewYRes : mPreviewXRes;
                    int yRes = rotate ? mPreviewXRes : mPreviewYRes;
                    ((RatioTextureView)mTextureView).setVideoSize(xRes, yRes);
                }

                // Without a surface texture yet, the camera starts with no preview target.
                SurfaceTexture st = mTextureView.getSurfaceTexture();
                if(null != st)
                    mCamera.setPreviewTexture(st);


            } catch (Exception e) {
                Log.e(TAG, "openCamera > failed to set params", e);
                mCamera.release();
                mCamera = null;
                mCameraLooper.quit();
                mCameraLooper = null;
                return false;
            }
        }

        Log.i(TAG, "openCamera > camera opened");
        return true;      
    }

    // Finds resolution closer to the given quality
    private boolean FindNearestResolution(Camera.Parameters cameraParams) {
        // First pass: among supported sizes at least as large as the quality size in both
        // dimensions, picks the one nearest by squared distance. For 640x480 with sizes 1280x720,
        // 800x600 and 320x240, 320x240 is skipped, 800x600 scores 40000 and 1280x720 scores
        // 467200, so 800x600 wins. The fields are written directly, and ties keep the earlier
        // size.
        VideoQuality vq = VideoQuality.getQuality(getQualityLevel());
        if (vq==null)
            return false;
        
        boolean found = false;
        List<Camera.Size> supportedSizes = cameraParams.getSupportedPreviewSizes();

        int minDist = Integer.MAX_VALUE;
        for (Camera.Size size : supportedSizes) {
            if( size.width < vq.mXRes ||
                size.height < vq.mYRes ) {
                continue;
            }

            int dist = (vq.mXRes - size.width) * (vq.mXRes - size.width)
                + (vq.mYRes - size.height) * (vq.mYRes - size.height);

            if(dist < minDist) {
                mPreviewXRes = size.width;
                mPreviewYRes = size.height;
                minDist = dist;
                found = true;
            }
        }

        // Fallback when nothing is large enough: picks the size whose pixel count is closest to
        // the quality's. For 640x480 (307200) with 320x240 and 352x288, the differences are 230400
        // and 205824, so 352x288 is chosen. An empty list returns false.
        if(!found) {
            // No appropriate size has been found
            Log.w(TAG, "FindNearestResolution > No resolution >= " 
                + vq.mXRes + "x" + vq.mYRes + ", using fallback");

            // Approximate by surface
            int v = vq.mXRes * vq.mYRes;
            minDist = Integer.MAX_VALUE; // Reset, it has been modified above

            for (Camera.Size size : supportedSizes) {
                int dist = Math.abs(size.width * size.height -v);

                if(dist < minDist) {
                    mPreviewXRes = size.width;
                    mPreviewYRes = size.height;
                    minDist = dist;
                    found = true;
                }
            }

            if(found) {
                Log.i(TAG, "FindNearestResolution > Fallback to " + mPreviewXRes + "x" + mPreviewYRes);
            }
        }

        return found; 
    }
    
    /**
     * Same two-pass choice as FindNearestResolution, over Camera2 output sizes. The fields are
     * zeroed first so that a null quality or an empty array leaves 0, the unset value. For quality
     * 1280x720 with 1920x1080 and 1280x720 offered, the exact match scores 0 and is chosen.
     */
    private boolean choosePreviewOptimalSize(Size[] choices) {
        mPreviewXRes = mPreviewYRes = 0;

        VideoQuality vq = VideoQuality.getQuality(getQualityLevel());
        if(null == vq) {
            return false;
        }

        boolean found = false;
        int minDist = Integer.MAX_VALUE;
        for (Size size : choices) {
            if( size.getWidth() < vq.mXRes
                || size.getHeight() < vq.mYRes ) {
                continue;
            }

            int dist = (vq.mXRes - size.getWidth()) * (vq.mXRes - size.getWidth())
                + (vq.mYRes - size.getHeight()) * (vq.mYRes - size.getHeight());

            if(dist < minDist) {
                mPreviewXRes = size.getWidth();
                mPreviewYRes = size.getHeight();
                minDist = dist;
                found = true;
            }
        }

        if(!found) {
            Log.w(TAG, "choosePreviewOptimalSize > No resolution >= "
                + vq.mXRes + "x" + vq.mYRes + ", using fallback");

            // Approximate by surface
            int v = vq.mXRes * vq.mYRes;
            minDist = Integer.MAX_VALUE; // Reset, it has been modified above

            for (Size size : choices) {
                int dist = Math.abs(size.getWidth() * size.getHeight() -v);

                if(dist < minDist) {
                    mPreviewXRes = size.getWidth();
                    mPreviewYRes = size.getHeight();
                    minDist = dist;
                    found = true;
                }
            }

            if(found) {
                Log.i(TAG, "choosePreviewOptimalSize > Fallback to " + mPreviewXRes + "x" + mPreviewYRes);
            }
        }

        return found;
    }
    
    
    // Recreates the camera object
    private int restartCamera() {
        // Always releases first. Returns 1 when there is no view (the surface callback will reopen
        // later) or on success, and 0 on failure. On Camera2 it only requests the open, since the
        // preview starts in onOpened; on legacy, startPreview opens and starts the camera.
        releaseCamera();

        if(null == mTextureView) {
            // We don't have surface to show preview on
            return 1;
        }

        if(mMcm.mbSysVideoCodec && null != mManager) {
            if(!openCamera()) {
                return 0;
            }
        } else {
            if(!startPreview()) {
                return 0;
            }

            // It is lost by releaseCamera() above
            if(mVideoPassEnabled) {
                addVideoPassCallback();
            }
        }

        return 1;
    }
    
    /**
     * The drain thread reads this without the monitor, copying it into a local each pass.
     */
    private MediaCodec mEncoder;
    private Surface mEncSurf;

    // Close camera and release objects
    // Synchronized to be thread-safe (e.g. restartCamera can be called independently from the call thread)
    protected synchronized void releaseCamera() {
        // Order matters: the drain thread is joined before the encoder is stopped, so it is not
        // left dequeuing from a released codec. Then the legacy camera is released and its looper
        // quit, and finally the Camera2 session is closed before its device. The background thread
        // and the open permit are left as they are.
        if (null!=mEncoder) {
            stopBufferProcessing();

            try {
                // stop throws on an encoder that was never started, for example when startPreview
                // returned after createEncoderByType; ignoring that still lets release run.
                mEncoder.stop();
            }catch (Exception exc) {

            }
            mEncoder.release();
            mEncoder = null;
        }
        if(null != mEncSurf) {
            mEncSurf.release();
            mEncSurf = null;
        }

    	if (mCamera!=null) {
            try {

                mCamera.stopPreview();
                mCamera.setPreviewCallbackWithBuffer(null);
                try {
                    mCamera.release();
                }catch (Exception exc) {
                    Log.e(TAG, "Failed to release camera", exc);
                }
                mCamera = null;

            } catch (Exception ex) {
            	Log.e(TAG, "Failed to release old camera", ex);
            }

            // Close thread
            mCameraLooper.quit();
    	}

        // Without an open Camera2 device there is no session to close either.
        if(null == mCameraDevice) {
            return;
        }

        if(null != mPreviewSession) {
            mPreviewSession.close();
            mPreviewSession = null;
        }

        try {
            mCameraDevice.close();
        } catch (Exception e) {
            Log.e(TAG, "Failed to close camera", e);
        }

        mCameraDevice = null;
    }
  
    /**
     * Applies to the legacy camera only. It first drops the current callback; when video is on, it
     * queues ten frame buffers and re-registers the callback. At 640x480 each buffer is 460800
     * bytes. The camera fills only buffers queued this way, so a buffer that is not returned means
     * fewer frames.
     */
    private void addVideoPassCallback() {
        if(null != mCamera) {
            // Remove previous
            mCamera.setPreviewCallbackWithBuffer(null);

            if (!isVideoOFF()) {
                for (int i = 0; i < 10; i++) {
                    mCamera.addCallbackBuffer(new byte[mPreviewXRes * mPreviewYRes * 3 / 2]);
                }

                mCamera.setPreviewCallbackWithBuffer(mCameraCB);
            }
        }
    }

    /**
     * Frame pacing state: a frame passes only when now exceeds lastFrameTime + occuracy +
     * halfInterval. occuracy then becomes lastFrameTime + occuracy + 2*halfInterval - now, floored
     * at 0. With halfInterval 50, last 1000 and occuracy 0, a frame at 1040 is skipped; one at
     * 1060 passes and sets occuracy to 40. With halfInterval 0, only a frame in the same
     * millisecond as the last passed one is skipped.
     */
    private long occuracy;
    private long lastFrameTime  = -1;
    private long halfInterval   = 0;

    private Camera.PreviewCallback mCameraCB = new Camera.PreviewCallback() {
        // Runs on the legacy camera thread and locks the controller, so it cannot interleave with
        // releaseCamera or control. Every path hands the buffer back to the camera.
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            synchronized (VideoCaptureCtrl.this) {
                if (mCamera == null) {
                    return;
                }

                if (!mVideoPassEnabled) {
                    mCamera.addCallbackBuffer(data); // return the buffer to the pool
                    return;
                }
                if (isVideoOFF()) {
                    mCamera.addCallbackBuffer(data); // return the buffer to the pool
                    return;
                }

                try {
                    if (lastFrameTime < 0) {
                        lastFrameTime = System.currentTimeMillis();
                        occuracy = 0;
                    } else {
                        long curT = System.currentTimeMillis();
                        if (curT > lastFrameTime + occuracy + halfInterval) {
                            occuracy = lastFrameTime + occuracy + halfInterval + halfInterval - curT;
                            if (occuracy < 0)
                                occuracy = 0;
                            lastFrameTime = curT;
                        } else {
                            // Skip frame; the buffer is returned to the pool below
                            return;
                        }
                    }

                    // Flags keep the quality level in bits 0-3 and the orientation in bits 4-5.
                    // Device orientation is subtracted for the front camera and added for the back
                    // camera, and & 3 wraps negatives: with o = 1 - 2 = -1, o & 3 is 3, so quality
                    // 2 gives 2 + 48 = 0x32.
                    int fl = ((getQualityLevel()) & 0x000F);
                    int o = mCameraOrientation;
                    if (!isBackCamera()) {
                        o -= mMcm.mOrientation;
                    } else {
                        o += mMcm.mOrientation;
                    }

                    fl += (o & 0x03) << 4;

                    // Passing frame to native code
                    mMcm.nativePassVideoFrame(mMcm.nativeHandle, data, fl, mPreviewXRes, mPreviewYRes);
                } finally {
                    // (!) call addCallbackBuffer() at the end and surround the
                    // function above by try/finally - otherwise the
                    // Camera might get stuck.
                    mCamera.addCallbackBuffer(data); // return the buffer to the pool
                }
            }
        }
     };

  private Thread mBufferProcessThread;
  /**
   * Volatile so the drain thread sees the stop request set by stopBufferProcessing on another
   * thread.
   */
  private volatile boolean mbStopBufferProcess = false;

  private void startBufferProcessing() {
      mBufferProcessThread = new Thread() {
          // Polls every 10 ms while there is no encoder. Otherwise it waits up to 100 ms (100000
          // microseconds) for output, so the stop flag is checked at least that often; negative
          // indices such as a timeout are ignored. Each packet is copied into a new info.size
          // array and sent with the same flag packing as the preview callback. An
          // IllegalStateException from a stopped codec ends the loop.
          @Override
          public void run() {
              while(!mbStopBufferProcess) {
                  MediaCodec encoder = mEncoder;
                  if(null == encoder) {
                      try {
                          Thread.sleep(10);
                      } catch (Exception e) { }
                      continue;
                  }
                  try {
                      MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

                      int outIndex = encoder.dequeueOutputBuffer(info, 100000L);
                      if (outIndex >= 0) {
                          if (!mVideoPassEnabled) {
                              // The buffer is still released when not passing frames, so the
                              // encoder does not run out of output buffers and stall.
                              encoder.releaseOutputBuffer(outIndex, false);
                              continue;
                          }

                          ByteBuffer encoderOutputBuffer = encoder.getOutputBuffer(outIndex);
                          int fl = ((getQualityLevel()) & 0x000F);
                          int o = mCameraOrientation;
                          if (!isBackCamera()) {
                              o -= mMcm.mOrientation;
                          } else {
                              o += mMcm.mOrientation;
                          }

                          fl += (o & 0x03) << 4;

                          byte[] data = new byte[info.size];
                          encoderOutputBuffer.get(data, 0, info.size);

                          mMcm.nativePassVideoFrame(mMcm.nativeHandle, data, fl, mPreviewXRes, mPreviewYRes);

                          encoder.releaseOutputBuffer(outIndex, false);
                      }
                  } catch (IllegalStateException e) {
                      Log.d(TAG, "Encoder released during buffer processing", e);
                      break;
                  } catch (Exception e) {
                      Log.e(TAG, "Error in buffer processing", e);
                  }
              }
          }
      };

      // A previous stopBufferProcessing left the flag true, so it is reset before the new thread
      // starts.
      mbStopBufferProcess = false;
      mBufferProcessThread.start();
  }

  private void stopBufferProcessing() {
      // The drain loop takes no lock on this controller, so releaseCamera can join it while
      // holding the monitor.
      if(null == mBufferProcessThread) {
          return;
      }
      try {
          mbStopBufferProcess = true;
          mBufferProcessThread.join();
      } catch (Exception e) { }
      mBufferProcessThread = null;
  }

  // Start video capture
  public synchronized boolean start() {
	  // With a legacy camera open the callback is armed at once; otherwise restartCamera arms it
	  // after the next open. The Camera2 drain thread starts forwarding as soon as it sees the
	  // flag.
	  mVideoPassEnabled = true;
	  
	  if (mCamera!=null) {
		  addVideoPassCallback(); 
	  }
	  
      return true;
  }

  /**
   * Removes the legacy frame callback and clears the flag; the Camera2 encoder keeps running, but
   * its drained packets are released unsent.
   */
  public synchronized void stop() {
  	if (mCamera!=null) {
      try {
        mCamera.setPreviewCallbackWithBuffer(null);
      }
      catch (Exception e) {
	    Log.e(TAG,"remove camera callback", e);
      }
    }
  	mVideoPassEnabled = false;
  }

  /**
  * Return whether the media supports 48kHz standard.
  * @return flag 48kHz 
  */
  public boolean is48kHz() { return false; }
}
