// Stand-in for the native library media_comm (call media, not in the sources). libmedia_comm.so
// (stubs/native/media_comm.c) hands every native method of com.taltaren.call.media.MediaCallManager
// to the static methods here, with the handle that nativeInitialize returned. Each handle is a
// MediaSession that carries this side's audio and video frames to the other party through the
// relay; the other party's frames come back through AudioOutput.playFrame and VideoOutput.showImage,
// and the session's progress through MediaCallManager.onStateChange (INITIALIZED, then WORKING
// once both sides are in, or a TCP-bridge failure), as the native library reports them. No codec:
// audio goes as PCM, video frames as the camera side passes them (VP9 from the system codec); raw
// YV12 frames are shown as RGB565 when the receiving side has no system codec.
package stub.media;

import com.taltaren.call.MediaCallEngine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class MediaComm implements MediaSession.Listener {
    private static final int INIT_FLAGS_VIDEO_OUT_NO_CODEC = 0x80000;

    private static final Map<Long, MediaComm> sSessions = new ConcurrentHashMap<>();
    private static final AtomicLong sNextHandle = new AtomicLong(1);

    /** MediaCallManager.onStateChange(int) of the manager (in libmedia_comm.so). */
    static native void stateChange(Object manager, int state);

    /** AudioOutput.playFrame(short[]) (in libmedia_comm.so). */
    static native void playFrame(Object audioOut, short[] samples);

    /** VideoOutput.showImage(int, int, int, byte[]) (in libmedia_comm.so). */
    static native void showImage(Object videoOut, int qualityRotation, int a, int b, byte[] data);

    private final Object mManager;
    private final Object mAudioOut;
    private final Object mVideoOut;
    private final boolean mVideoOutCodec;
    private MediaSession mSession;
    private volatile boolean mAudio, mVideo, mClosed;

    private MediaComm(Object manager, int flags, Object audioOut, Object videoOut) {
        mManager = manager;
        mAudioOut = audioOut;
        mVideoOut = videoOut;
        mVideoOutCodec = (flags & INIT_FLAGS_VIDEO_OUT_NO_CODEC) == 0;
    }

    private static MediaComm get(long handle) {
        return handle == 0 ? null : sSessions.get(handle);
    }

    // ---- natives of MediaCallManager ----

    static long initialize(Object manager, int flags, byte[] srvId, Object audioOut, Object videoOut) {
        MediaComm m = new MediaComm(manager, flags, audioOut, videoOut);
        m.mSession = MediaSession.open(srvId, m);
        if (m.mSession == null) return 0;
        long handle = sNextHandle.getAndIncrement();
        sSessions.put(handle, m);
        return handle;
    }

    static void finalize(long handle) {
        MediaComm m = sSessions.remove(handle);
        if (m == null) return;
        m.mClosed = true;
        m.mSession.close();
    }

    static void addAudioSendStream(long handle, int payloadType) {
        MediaComm m = get(handle);
        if (m != null) m.mAudio = true;
    }

    static boolean addVideoSendStream(long handle, int payloadType) {
        MediaComm m = get(handle);
        if (m == null) return false;
        m.mVideo = true;
        return true;
    }

    static int getTransport(long handle) {
        MediaComm m = get(handle);
        return m == null ? -1 : m.mSession.transport();
    }

    static String getStatistics(long handle) {
        MediaComm m = get(handle);
        return m == null ? "" : m.mSession.statistics();
    }

    static void setDisplayOrientation(long handle, int orientation) {
        // Each frame carries the rotation the capture side gave it: nothing to turn here.
    }

    static void passAudioFrame(long handle, short[] samples) {
        MediaComm m = get(handle);
        if (m != null && m.mAudio && samples != null) m.mSession.sendAudio(samples);
    }

    static void passVideoFrame(long handle, byte[] data, int qualityRotation, int width, int height) {
        MediaComm m = get(handle);
        if (m != null && m.mVideo) m.mSession.sendVideo(data, qualityRotation, width, height);
    }

    // ---- the session's reports ----

    @Override
    public void onState(int state) {
        if (!mClosed) stateChange(mManager, state);
    }

    @Override
    public void onFailure() {
        if (!mClosed) {
            stateChange(mManager, -MediaCallEngine.ERROR_MEDIA_TCPBRIDGE_NET - 1);
        }
    }

    @Override
    public void onAudio(short[] samples) {
        if (!mClosed && mAudio) playFrame(mAudioOut, samples);
    }

    @Override
    public void onVideo(byte[] data, int qualityRotation, int width, int height) {
        if (mClosed || !mVideo) return;
        if (!mVideoOutCodec) {
            showImage(mVideoOut, qualityRotation, 0, data.length, data);
        } else if (width > 0 && height > 0 && data.length == width * height * 3 / 2) {
            showImage(mVideoOut, qualityRotation, width, height, rgb565(data, width, height));
        }
    }

    /** A YV12 picture (Y, then V and U at half size) as RGB565, two bytes a pixel, little-endian. */
    private static byte[] rgb565(byte[] yv12, int width, int height) {
        byte[] out = new byte[width * height * 2];
        int ySize = width * height;
        int cWidth = width / 2;
        int vOffset = ySize;
        int uOffset = ySize + ySize / 4;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = (y / 2) * cWidth + x / 2;
                int l = (yv12[y * width + x] & 0xff) - 16;
                int v = (yv12[vOffset + c] & 0xff) - 128;
                int u = (yv12[uOffset + c] & 0xff) - 128;
                int r = clamp((298 * l + 409 * v + 128) >> 8);
                int g = clamp((298 * l - 100 * u - 208 * v + 128) >> 8);
                int b = clamp((298 * l + 516 * u + 128) >> 8);
                int p = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
                out[2 * (y * width + x)] = (byte) p;
                out[2 * (y * width + x) + 1] = (byte) (p >> 8);
            }
        }
        return out;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : value > 255 ? 255 : value;
    }
}
