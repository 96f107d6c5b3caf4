/*
 * Connects a call's local audio and video devices to the native media_comm library and lets an
 * external CompanionMedia take their place. The constructor builds four MediaCtrl devices indexed
 * by the MEDIA_DEVICE constants. Initialize creates the native handle, whose callbacks arrive
 * through AudioOutput and VideoOutput. Streams are then added with AddAudioSendStream and
 * AddVideoSendStream, and Finalize tears everything down. In companion mode, set only before
 * Initialize, the devices stay stopped: decoded frames go to the companion, and its frames are
 * injected into the native side.
 */
package com.taltaren.call.media;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.OrientationEventListener;

public class MediaCallManager {

    private final class AudioOutput {
        /**
         * Receives decoded audio from the native side. Without a companion it plays on the
         * audio-out device. With one, it hands a copy of the frame to the companion, stamped in
         * microseconds of elapsed realtime.
         */
        protected void playFrame(short[] data) {
            if (!mCallbacksEnabled) return;
            if (!mCompanionOwned) {
                ((AudioPlayCtrl) mMediaCtrl[MEDIA_DEVICE_AUDIO_OUT]).playFrame(data);
                return;
            }
            // Reads the volatile field once so that a concurrent clearCompanionMedia cannot null
            // it between the check and the call.
            CompanionMedia media = mCompanionMedia;
            if (media == null) return;
            if (data == null || data.length <= 0 || data.length > 48000) return;
            media.onAudio(data.clone(), SystemClock.elapsedRealtimeNanos() / 1000L);
        }
    }

    private final class VideoOutput {
        /**
         * Receives decoded video from the native side. Bits 0-2 of quality_rotation give the
         * quality level and bits 4-5 the rotation in quarter turns; any other set bit rejects the
         * frame. For example, 0x23 means quality 3 rotated 180 degrees. A key frame must also
         * declare exactly the resolution of that quality level.
         */
        protected void showImage(int quality_rotation, int unused1, int length, byte[] data) {
            if (!mCallbacksEnabled) return;
            if (!mCompanionOwned) {
                ((VideoPlayCtrl) mMediaCtrl[MEDIA_DEVICE_VIDEO_OUT]).showImage(quality_rotation, unused1, length, data);
                return;
            }
            CompanionMedia media = mCompanionMedia;
            if (media == null) return;
            VideoQuality quality = VideoQuality.getQuality(quality_rotation & 0x7);
            if (quality == null || (quality_rotation & ~0x37) != 0 || unused1 != 0) return;
            if (data == null || length != data.length || data.length == 0 || data.length > 2097152) return;
            if (!Vp9FrameHeader.isProfile0Frame(data)) return;
            boolean isCodecUpdate = Vp9FrameHeader.isKeyFrame(data);
            if (isCodecUpdate) {
                int output[] = Vp9FrameHeader.keyFrameSize(data);
                if (output == null || output[0] != quality.mXRes || output[1] != quality.mYRes) return;
            }
            media.onVideo(data.clone(), quality.mXRes, quality.mYRes, (((quality_rotation >> 4) & 0x3) * 90), isCodecUpdate, SystemClock.elapsedRealtimeNanos() / 1000L);
        }
    }

    public static int UNINITIALIZED = 0;
    public static int INITIALIZING = 1;
    public static int INITIALIZED = 2;
    public static int WORKING = 3;
    public static int FINALIZING = 100;
    public static int PAYLOAD_TYPE_ULAW = 0;
    public static int PAYLOAD_TYPE_OPUS = 1;
    public static int PAYLOAD_TYPE_VP8 = 32;
    public static int PAYLOAD_TYPE_VP9 = 33;

    public static final int MEDIA_DEVICE_AUDIO_IN = 0;
    public static final int MEDIA_DEVICE_AUDIO_OUT = 1;
    public static final int MEDIA_DEVICE_VIDEO_IN = 2;
    public static final int MEDIA_DEVICE_VIDEO_OUT = 3;

    public Context mCtx;
    private MediaCtrl[] mMediaCtrl;
    /**
     * Per-device mode words indexed by MEDIA_DEVICE_*, captured from the real devices in
     * setCompanionMedia and served by MediaCtrl while a companion owns the call.
     */
    private final int[] mCompanionModes = new int[4];
    private final AudioOutput mAudioOutput = new AudioOutput();
    private final VideoOutput mVideoOutput = new VideoOutput();
    protected int mOrientation = 0;
    protected long nativeHandle = 0;
    protected boolean mbSysVideoCodec = false;
    protected boolean mbVideoAdded = false;
    /**
     * Payload type registered with the native video stream; -1 means none has been registered for
     * the current handle.
     */
    private int mNativeVideoPayload = -1;

    public static int FAILURE_MEDIA_BROKEN = -1;
    public static int FAILURE_CRYPTO = -2;
    public static int FAILURE_TCPBRIDGE_NET = -3;
    public static int FAILURE_TCPBRIDGE_PROTO = -4;
    public static int FAILURE_TCPBRIDGE_NOMAP = -5;

    private OrientationEventListener mOrientationListener;
    public static AudioAttributes mAudioAttributes;
    private boolean mAudioAdded;
    /**
     * Gates both output callbacks; set just before nativeInitialize and cleared on failure, abort
     * and Finalize.
     */
    private volatile boolean mCallbacksEnabled;
    private volatile CompanionMedia mCompanionMedia;
    /**
     * The companion that owns the call, kept even after clearCompanionMedia nulls mCompanionMedia,
     * so restoreCompanionMedia can check who may be replaced.
     */
    private CompanionMedia mCompanionReservation;
    private volatile boolean mCompanionOwned;
    public static final int INIT_FLAGS_CTYPT_AES_256_CM = 1;
    private static final int INIT_FLAGS_48KHZ_AUDIO_IN = 0x10000;
    private static final int INIT_FLAGS_48KHZ_AUDIO_OUT = 0x20000;
    private static final int INIT_FLAGS_VIDEO_IN_NO_CODEC = 0x40000;
    private static final int INIT_FLAGS_VIDEO_OUT_NO_CODEC = 0x80000;
    private static final int INIT_FLAGS_TCP_ONLY = 0x100000;

    public interface CompanionMedia {
        void onAudio(short[] samples, long usecTimestamp);
        void onVideo(byte[] vp9Data, int pixelWidth, int pixelHeight, int rotationDegCW, boolean isKeyFrame, long usecTimestamp);
    }

    public static boolean isMediaCommAvailable() {
        return sMediaCommLoaded;
    }

    private static boolean sMediaCommLoaded;

    static {
        // The attributes stay null below API 26.
        if (Build.VERSION.SDK_INT >= 26) {
            AudioAttributes.Builder builder = new AudioAttributes.Builder();
            builder.setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION);
            builder.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH);
            builder.setFlags(AudioAttributes.FLAG_LOW_LATENCY);
            mAudioAttributes = builder.build();
        }
        sMediaCommLoaded = false;
        try {
            // Failure to load is recorded rather than thrown, so callers can check
            // isMediaCommAvailable before any native method is used.
            System.loadLibrary("media_comm");
            sMediaCommLoaded = true;
        } catch (UnsatisfiedLinkError ex) {
            Log.w("MediaCallManager", "libmedia_comm.so not available, media calls disabled");
            sMediaCommLoaded = false;
        }
    }

    public MediaCallManager(Context ctx) {
        mCtx = ctx;
        InitOrientation();
        mMediaCtrl = new MediaCtrl[]{new AudioCaptureCtrl(this), new AudioPlayCtrl(), new VideoCaptureCtrl(this), new VideoPlayCtrl(this)};
    }

    public synchronized boolean setCompanionMedia(CompanionMedia media) {
        // Succeeds only before Initialize and only once per call. Each device's surface is
        // detached, its mode is snapshotted into mCompanionModes and it is stopped. Orientation
        // tracking is also turned off.
        if (media == null || nativeHandle != 0 || mCompanionOwned) return false;

        mMediaCtrl[MEDIA_DEVICE_VIDEO_IN].control(this, MediaCtrl.VIDEO_IN_CTRL_FN_SET_SURFACE, 0, null);
        mMediaCtrl[MEDIA_DEVICE_VIDEO_OUT].control(this, MediaCtrl.VIDEO_OUT_CTRL_FN_SET_SURFACE, 0, null);
        for (int i = 0; i < mMediaCtrl.length; ++i) {
            mCompanionModes[i] = mMediaCtrl[i].getMode();
            mMediaCtrl[i].stop();
        }

        mCompanionMedia = media;
        mCompanionReservation = media;
        mCompanionOwned = true;
        mOrientationListener.disable();
        mOrientation = 0;
        return true;
    }

    public synchronized void clearCompanionMedia(CompanionMedia media) {
        // Identity comparison, so a stale companion cannot clear its successor. The reservation
        // stays, and the call remains companion-owned.
        if (mCompanionMedia == media) {
            mCompanionMedia = null;
        }
    }

    public synchronized boolean restoreCompanionMedia(CompanionMedia abort, CompanionMedia replace) {
        if (abort == null || replace == null || abort == replace) return false;
        // Replacement is allowed only after the reserved companion has been cleared by
        // clearCompanionMedia.
        if (!mCompanionOwned || mCompanionReservation != abort || mCompanionMedia != null) return false;

        mCompanionReservation = replace;
        mCompanionMedia = replace;
        return true;
    }

    public synchronized boolean abortPreparedCompanionMedia(CompanionMedia abort) {
        // Undoes setCompanionMedia, but only before Initialize and only for the reserving
        // companion.
        if (nativeHandle != 0 || !mCompanionOwned || mCompanionReservation != abort) return false;

        mCompanionMedia = null;
        mCompanionReservation = null;
        mCompanionOwned = false;
        mCallbacksEnabled = false;
        mAudioAdded = false;
        mbVideoAdded = false;
        return true;
    }

    public boolean hasCompanionMedia() {
        return mCompanionOwned;
    }

    public synchronized boolean injectCompanionAudio(CompanionMedia from, short[] data) {
        if (!mCompanionOwned || mCompanionMedia != from || nativeHandle == 0 || !mAudioAdded) return false;
        // Frames must hold exactly 960 samples. While mic mute is set, a frame is accepted but not
        // passed on.
        if (data == null || data.length != 960) return false;
        if ((mCompanionModes[MEDIA_DEVICE_AUDIO_IN] & MediaCtrl.AUDIO_MODE_MASK_MIC_MUTE) != 0) return true;
        nativePassAudioFrame(nativeHandle, data);
        return true;
    }

    public synchronized boolean injectCompanionVideo(CompanionMedia from, byte[] data, int w, int h, int rotationDegCW) {
        // The quality level comes from the frame size. It must not exceed the low three bits of
        // the video-in mode. While video is off, a frame is reported as accepted but dropped.
        int quality = companionVideoQuality(w, h);
        if (!mCompanionOwned || mCompanionMedia != from || nativeHandle == 0 || !mbVideoAdded) return false;
        if (data == null || data.length == 0 || data.length > 2097152) return false;
        if (quality < 0 || rotationDegCW < 0 || rotationDegCW > 270 || rotationDegCW % 90 != 0) return false;
        if (quality > (mCompanionModes[MEDIA_DEVICE_VIDEO_IN] & 0x7)) return false;
        if ((mCompanionModes[MEDIA_DEVICE_VIDEO_IN] & MediaCtrl.VIDEO_MODE_MASK_VIDEO_OFF) != 0) return true;
        if (!Vp9FrameHeader.isProfile0Frame(data)) return false;
        if (Vp9FrameHeader.isKeyFrame(data)) {
            int output[] = Vp9FrameHeader.keyFrameSize(data);
            if (output == null || output[0] != w || output[1] != h) return false;
        }
        // Packs quality and rotation the same way VideoOutput unpacks them; for example, quality 2
        // at 270 degrees gives 2 | (3 << 4) = 0x32.
        nativePassVideoFrame(nativeHandle, data, quality | ((rotationDegCW / 90) << 4), w, h);
        return true;
    }

    public static int companionVideoQuality(int w, int h) {
        // Returns the first level from 0 to 5 whose resolution equals w by h exactly, or -1 if
        // none does.
        for (int lev = 0; lev <= 5; ++lev) {
            VideoQuality q = VideoQuality.getQuality(lev);
            if (q.mXRes == w && q.mYRes == h) return lev;
        }
        return -1;
    }

    public static boolean isVideoSupported(Context cx) {
        PackageManager pm = cx.getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) return true;
        return false;
    }

    private void InitOrientation() {
        mOrientationListener = new OrientationEventListener(mCtx, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Angles are snapped to quarter turns within plus or minus 30 degrees; for
                // example, 100 becomes 90. Angles in the gaps, such as 45, and unknown orientation
                // keep the previous value.
                if (orientation < 0 || orientation > 360) {
                    return;
                }
                if (orientation >= 330 || orientation < 30) {
                    orientation = VideoQuality.VIDEO_ORIENTATION_0;
                }
                else if (orientation >= 60 && orientation < 120) {
                    orientation = VideoQuality.VIDEO_ORIENTATION_90;
                }
                else if (orientation >= 150 && orientation < 210) {
                    orientation = VideoQuality.VIDEO_ORIENTATION_180;
                }
                else if (orientation >= 240 && orientation < 300) {
                    orientation = VideoQuality.VIDEO_ORIENTATION_270;
                } else {
                    orientation = -1;
                }

                if (orientation < 0 || orientation == mOrientation) {
                    return;
                }
                mOrientation = orientation;
                // The native handle is only touched under the manager lock, and not at all while a
                // companion owns the call.
                synchronized (MediaCallManager.this) {
                    if (nativeHandle != 0 && !mCompanionOwned) {
                        nativeSetDisplayOrientation(nativeHandle, mOrientation);
                    }
                }
            }
        };
        if (mOrientationListener.canDetectOrientation()){
            mOrientationListener.enable();
        } else {
            mOrientationListener.disable();
            mOrientation = 0;
        }
    }

    public synchronized int MediaCtrl(int dev, int fn, int arg, Object opaque) {
        // Calls for an unknown device return 0 instead of throwing.
        if (mMediaCtrl == null || dev < 0 || dev > 3) {
            return 0;
        }

        // A companion owns the call, so the stopped devices are never touched. A mode set with a
        // negative arg is a pure read. The two toggles flip their bit and return the new bit, and
        // every other function returns 0.
        if (mCompanionOwned) { // Atomic
            if (fn == MediaCtrl.MEDIA_CTRL_FN_GET_SET_MODE) {
                if (arg >= 0) mCompanionModes[dev] = arg;
                return mCompanionModes[dev];
            }
            if (dev == MEDIA_DEVICE_AUDIO_IN && fn == MediaCtrl.AUDIO_IN_CTRL_FN_REVERSE_MIC_MUTE) {
                mCompanionModes[dev] ^= MediaCtrl.AUDIO_MODE_MASK_MIC_MUTE;
                return mCompanionModes[dev] & MediaCtrl.AUDIO_MODE_MASK_MIC_MUTE;
            }
            if (dev == MEDIA_DEVICE_VIDEO_IN && fn == MediaCtrl.VIDEO_IN_CTRL_FN_VIDEO_OFF) {
                mCompanionModes[dev] ^= MediaCtrl.VIDEO_MODE_MASK_VIDEO_OFF;
                return mCompanionModes[dev] & MediaCtrl.VIDEO_MODE_MASK_VIDEO_OFF;
            }
            return 0;
        }
        return mMediaCtrl[dev].control(this, fn, arg, opaque);
    }

    public boolean isVideoStreamAdded() {
        return mbVideoAdded;
    }

    protected void onStateChange(int newState) {
    }

    public synchronized String getStatistics() {
        if (nativeHandle == 0) return "";
        return nativeGetStatistics(nativeHandle);
    }


    public synchronized boolean Initialize(byte[] key, boolean dontCareWasUseHwCodec, boolean bUseTcpBridge) {
        // Also refuses when a companion is reserved but has been cleared and not restored.
        if (nativeHandle != 0 || (mCompanionOwned && mCompanionMedia == null)) {
            return false;
        }

        mbSysVideoCodec = dontCareWasUseHwCodec || mCompanionOwned;
        // With a companion, both video codecs are disabled and both audio directions use 48 kHz.
        // For example, companion plus TCP bridge gives 0x1 | 0x40000 | 0x80000 | 0x100000 |
        // 0x10000 | 0x20000.
        int initFlags = (mbSysVideoCodec ? INIT_FLAGS_VIDEO_IN_NO_CODEC | INIT_FLAGS_VIDEO_OUT_NO_CODEC | INIT_FLAGS_CTYPT_AES_256_CM : INIT_FLAGS_CTYPT_AES_256_CM);
        initFlags |= (bUseTcpBridge ? INIT_FLAGS_TCP_ONLY : 0);
        initFlags |= ((mCompanionOwned || mMediaCtrl[0].is48kHz()) ? INIT_FLAGS_48KHZ_AUDIO_IN : 0);
        initFlags |= ((mCompanionOwned || mMediaCtrl[1].is48kHz()) ? INIT_FLAGS_48KHZ_AUDIO_OUT : 0);

        if (!mCompanionOwned && mOrientationListener.canDetectOrientation()) {
            mOrientationListener.enable();
        }
        // Enabled before the native call so that callbacks arriving as soon as the handle exists
        // are not dropped.
        mCallbacksEnabled = true;
        nativeHandle = nativeInitialize(initFlags, key, mAudioOutput, mVideoOutput);
        if (nativeHandle == 0) mCallbacksEnabled = false;
        mbVideoAdded = false;
        mAudioAdded = false;
        mNativeVideoPayload = -1;
        return (nativeHandle != 0);
    }

    public synchronized void Finalize() {
        mCallbacksEnabled = false;
        mCompanionMedia = null;
        mCompanionReservation = null;

        // With no native handle, this only releases companion ownership and stream flags, so a
        // reservation made before Initialize is still dropped.
        if (nativeHandle == 0) {
            mCompanionOwned = false;
            mAudioAdded = false;
            return;
        }

        // Capture devices are stopped before the native side is finalized, playback devices after.
        Log.w("MCM", "Stopping capture streams");
        mMediaCtrl[MEDIA_DEVICE_VIDEO_IN].stop();
        mMediaCtrl[MEDIA_DEVICE_AUDIO_IN].stop();

        Log.w("MCM", "Finalizing");
        nativeFinalize(nativeHandle);
        Log.w("MCM", "Finalized");
        nativeHandle = 0;

        mMediaCtrl[MEDIA_DEVICE_AUDIO_OUT].stop();
        mMediaCtrl[MEDIA_DEVICE_VIDEO_OUT].stop();
        mbVideoAdded = false;
        mAudioAdded = false;
        mCompanionOwned = false;
        mNativeVideoPayload = -1;
    }

    public synchronized void AddAudioSendStream(int payType) {
        // The native stream is added before the local devices start. In companion mode the devices
        // stay stopped and the companion feeds audio instead.
        if (nativeHandle == 0) return;
        nativeAddAudioSendStream(nativeHandle, payType);
        mAudioAdded = true;
        if (mCompanionOwned) return;
        mMediaCtrl[MEDIA_DEVICE_AUDIO_IN].start();
        mMediaCtrl[MEDIA_DEVICE_AUDIO_OUT].start();
    }

    public synchronized boolean AddVideoSendStream(int payType) {
        if (nativeHandle == 0) return false;
        if (mbVideoAdded) return true;
        // The native video stream is registered only once per handle. A later call with a
        // different payload type fails. After a device start failure, a retry with the same type
        // skips straight to starting the devices.
        if (mNativeVideoPayload < 0) {
            if (!nativeAddVideoSendStream(nativeHandle, payType)) return false;
            mNativeVideoPayload = payType;
        } else if (mNativeVideoPayload != payType) {
            return false;
        }
        if (mCompanionOwned) {
            mbVideoAdded = true;
            return true;
        }
        try {
            if (mMediaCtrl[MEDIA_DEVICE_VIDEO_OUT].start() && mMediaCtrl[MEDIA_DEVICE_VIDEO_IN].start()) {
                mbVideoAdded = true;
                return true;
            }
        } catch (RuntimeException ex) {
            Log.e("MCM", "Failed to start video devices", ex);
        }
        // Both video devices are stopped if either failed to start or threw, so none is left
        // running half-started.
        mMediaCtrl[MEDIA_DEVICE_VIDEO_IN].stop();
        mMediaCtrl[MEDIA_DEVICE_VIDEO_OUT].stop();
        return false;
    }

    public synchronized int getTransport() {
        if (nativeHandle == 0) return -1;
        return nativeGetTrasport(nativeHandle);
    }

    protected native boolean nativeAddVideoSendStream(long handle, int payType);

    protected native void nativeAddAudioSendStream(long handle, int payType);

    protected native int nativeGetTrasport(long handle);

    public native long nativeInitialize(int initFlag, byte[] aesKey, Object audioOut, Object videoOut);

    protected native void nativeFinalize(long handle);

    protected native String nativeGetStatistics(long handle);

    protected native void nativeSetDisplayOrientation(long handle, int orientation);

    protected native void nativePassAudioFrame(long handle, short[] data);

    protected native void nativePassVideoFrame(long handle, byte[] data, int qualityRotation, int w, int h);
}
