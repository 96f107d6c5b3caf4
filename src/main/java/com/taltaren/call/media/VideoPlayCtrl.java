/*
 * Renders incoming call video onto a SurfaceView in one of two ways, chosen by
 * mMcm.mbSysVideoCodec: VP9 frames go to a MediaCodec decoder that outputs straight to the
 * surface, and RGB565 pixel buffers are drawn onto the surface canvas. mDecoderLock guards the
 * decoder and its state, and it is taken by setSurfaceView, showImage, start, stop and the
 * surface-destroyed callback. After start, encoded frames are dropped until a key frame arrives.
 * The decoder is then configured for that frame's descriptor and rebuilt whenever the descriptor
 * changes or decoding fails. stop marks the controller released and frees the decoder.
 */
package com.taltaren.call.media;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.taltaren.call.RatioSurfaceView;

import java.nio.ByteBuffer;

public class VideoPlayCtrl implements MediaCtrl {
	private static final String TAG = "VideoPlayCtrl";
	private MediaCallManager mMcm;
	/**
	 * Codec type used both for creating the default decoder and for configuring it; it is also
	 * matched case-insensitively against each codec's supported types when scanning the codec
	 * list.
	 */
	private static final String MIME_TYPE = "video/x-vnd.on2.vp9";
	/**
	 * Indexed by bits 4-5 of the frame descriptor, so descriptor 0x23 selects 180 degrees.
	 */
	private static final int[] mRotationAngles = new int[]{0, 90, 180, 270};
	/**
	 * Failures counted since the last rendered output frame; reaching this count makes later
	 * decoder creations ask for a software decoder.
	 */
	private static final int MAX_DECODER_ERRORS = 5;
	/**
	 * Frames above this size are dropped in showImage, and the same value is given to the decoder
	 * as its maximum input size, so an accepted frame should fit one input buffer.
	 */
	private static final int MAX_ENCODED_FRAME_BYTES = 2097152;

	/**
	 * Opaque value set and read through control command 0; nothing else in this class reads it.
	 */
	private int mMode = 0;
	private SurfaceView mSurfaceView = null;
	private SurfaceHolder mSurfaceHolder = null;
	private SurfaceHolder.Callback mSurfaceHolderCB = null;

	public VideoPlayCtrl(MediaCallManager mcm) {
		mMcm = mcm;
		mMode = 0;
		mSurfaceView = null;
	}
	@Override
	public int getMode() {
		return mMode;
	}
	/**
	 * Command 0 sets the mode only when mode is not negative and returns the current mode, so -1
	 * is a pure read. Command 1 installs the SurfaceView passed in data, and any other command
	 * does nothing and returns 0.
	 */
	@Override
	public int control(MediaCallManager mcm, int cmd, int mode, Object data) {
		int ret = 0;
		if (cmd == 0) {
			if (mode >= 0) {
				mMode = mode;
			}
			ret = mMode;
		} else if (cmd == 1) { // data is SurfaceView
			setSurfaceView((SurfaceView)data);
		}
		return ret;
	}
	@Override
	public boolean is48kHz() {
		return false;
	}

	/**
	 * The old decoder is released because it renders into the old surface, and mFrameDescr becomes
	 * -1 so the next key frame configures a fresh decoder on the new one. With null there is no
	 * holder, and showImage then ignores every frame.
	 */
	public void setSurfaceView(SurfaceView surfaceView) {
		synchronized (mDecoderLock) {
			if (mSurfaceHolder != null && mSurfaceHolderCB != null) {
				mSurfaceHolder.removeCallback(mSurfaceHolderCB);
			}
			releaseDecoderLocked();
			mSurfaceView = surfaceView;
			mSurfaceHolder = (surfaceView == null) ? null : surfaceView.getHolder();
			mSurfaceHolderCB = null;
			if (mSurfaceHolder == null) { // no surface view
				return;
			}
			mSurfaceHolderCB = new SurfaceHolder.Callback() {
				public void surfaceCreated(SurfaceHolder holder) {
					Log.i(TAG, "Video output surface created");
				}
				public void surfaceChanged(SurfaceHolder holder,
						int format, int width, int height) {
				}
				public void surfaceDestroyed(SurfaceHolder holder) {
					synchronized(mDecoderLock) {
						// Comparing with the current holder ignores callbacks from a holder that
						// has since been replaced; releasing here stops the decoder from writing
						// to a destroyed surface.
						if (holder == mSurfaceHolder) {
							releaseDecoderLocked();
						}
					}
					Log.i(TAG, "Video output surface destroyed");
				}
			};
			mSurfaceHolder.addCallback(mSurfaceHolderCB);
		}
	}
	/**
	 * Bit 0x10 marks 90 or 270 degree rotation, so the size is swapped: 1280x720 with descriptor
	 * 0x13 becomes 720x1280. The view is resized on its own thread through post, and the posted
	 * task rechecks under the lock that playback was not stopped and the view not replaced in the
	 * meantime.
	 */
	private void updateVideoSizeLocked(int width, int height, int frameDescr) {
		if ((frameDescr & 0x10) != 0) {
			int temp = width;
			width = height;
			height = temp;
		}
		if (mSurfaceView instanceof RatioSurfaceView) {
			final RatioSurfaceView view = (RatioSurfaceView)mSurfaceView;
			final int viewWidth = width;
			final int viewHeight = height;
			view.post(() -> {
				synchronized (mDecoderLock) {
					if (!mbReleased && mSurfaceView == view) {
						view.setVideoSize(viewWidth, viewHeight);
					}
				}
			});
		}
	}
	/**
	 * Pulls up to 64 decoder results per call; only the first dequeue waits up to timeoutUs, the
	 * rest return at once. Output buffers are released with render true, so they go straight to
	 * the surface, and each rendered frame resets the error count. A format change recomputes the
	 * size from inclusive crop edges, so crop-left 0 and crop-right 1279 give width 1280.
	 * Buffers-changed is skipped, and any other negative result, such as try-again-later, ends the
	 * loop.
	 */
	private void drainOutputLocked(long timeoutUs) {
		for (int i = 0; i < 64; i++) {
			int outputId = mDecoder.dequeueOutputBuffer(mOutputInfo, i == 0 ? timeoutUs : 0);
			if (outputId >= 0) {
				mDecoder.releaseOutputBuffer(outputId, true);
				mOutputFrames++;
				mDecoderErrorCount = 0;
			} else if (outputId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				MediaFormat outputFormat = mDecoder.getOutputFormat();
				int outputWidth = outputFormat.getInteger(MediaFormat.KEY_WIDTH);
				int outputHeight = outputFormat.getInteger(MediaFormat.KEY_HEIGHT);
				if (outputFormat.containsKey("crop-left")
						&& outputFormat.containsKey("crop-right")) {
					outputWidth = outputFormat.getInteger("crop-right") -
						outputFormat.getInteger("crop-left") + 1;
				}
				if (outputFormat.containsKey("crop-top")
						&& outputFormat.containsKey("crop-bottom")) {
					outputHeight = outputFormat.getInteger("crop-bottom") -
						outputFormat.getInteger("crop-top") + 1;
				}
				updateVideoSizeLocked(outputWidth, outputHeight, mFrameDescr);
				Log.i(TAG, "VP9 output format " + outputWidth + "x" + outputHeight);
			} else if (outputId != MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				return;
			}
		}
	}
	/**
	 * The field is cleared before release, so a throwing release still leaves no stale decoder.
	 * Resetting mFrameDescr and mbSkipBeforeIFrame forces the next frame to be a key frame and to
	 * reconfigure. Callers must hold mDecoderLock.
	 */
	private void releaseDecoderLocked() {
		final MediaCodec decoder = mDecoder;
		mDecoder = null;
		mFrameDescr = -1;
		mbSkipBeforeIFrame = true;
		if (decoder != null) {
			try {
				decoder.release();
			} catch (RuntimeException e) {
				Log.w(TAG, "VP9 decoder release failed", e);
			}
		}
	}
	/**
	 * Logs codec diagnostics together with the frame counters and surface validity, then drops the
	 * decoder so the next key frame rebuilds it.
	 */
	private void reportDecodeFailureLocked(RuntimeException e) {
		final String codecInfo = (e instanceof MediaCodec.CodecException)
				? ((MediaCodec.CodecException)e).getDiagnosticInfo()
				: e.getClass().getSimpleName();
		Log.e(TAG, "VP9 decode failure: " + codecInfo
				+ " inputs=" + mInputFrames + " outputs=" + mOutputFrames
				+ " surface=" + (mSurfaceHolder != null
						&& mSurfaceHolder.getSurface().isValid()), e);
		mDecoderErrorCount++;
		releaseDecoderLocked();
		// From here on, the createDecoder call in showEncodedImageLocked passes true and asks for
		// software.
		if (mDecoderErrorCount >= MAX_DECODER_ERRORS) {
			mUsingSoftwareDecoder = true;
		}
	}
	/**
	 * A delta frame cannot be decoded without the frames before it, so non-key frames are dropped
	 * whenever the descriptor changed or the decoder was just reset. Any RuntimeException below,
	 * including the capacity check, goes to reportDecodeFailureLocked.
	 */
	private void showEncodedImageLocked(int frameDescr, VideoQuality vq, byte[] imageData) {
		boolean isKeyFrame = Vp9FrameHeader.isKeyFrame(imageData);
		if (mFrameDescr != frameDescr || mbSkipBeforeIFrame) {
			if (!isKeyFrame)
			{
				mDroppedFrames++;
				return;
			}
		}
		// either a key frame, or the decoder is set up for this descriptor and not waiting for one
		try {
			// A new descriptor means a different resolution or rotation, which needs a newly
			// configured decoder; width and height come from the quality preset, not from the
			// bitstream.
			if (mFrameDescr != frameDescr) {
				releaseDecoderLocked();
				mDecoder = createDecoder(mUsingSoftwareDecoder);
				if (mDecoder == null) {
					mDroppedFrames++;
					return;
				}
				MediaFormat format =
					MediaFormat.createVideoFormat(MIME_TYPE, vq.mXRes, vq.mYRes);
				format.setInteger(MediaFormat.KEY_ROTATION,
						mRotationAngles[frameDescr >>> 4 & 3]);
				format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, MAX_ENCODED_FRAME_BYTES);
				mDecoder.configure(format, mSurfaceHolder.getSurface(), null, 0);
				mDecoder.start();
				mFrameDescr = frameDescr;
				updateVideoSizeLocked(vq.mXRes, vq.mYRes, frameDescr);
			}
			// Draining first frees output buffers so the decoder can hand out an input buffer.
			drainOutputLocked(0);
			int inputId = mDecoder.dequeueInputBuffer(10_000);
			// No free input buffer within 10 ms means this frame is lost and later deltas would
			// refer to it, so decoding waits for the next key frame.
			if (inputId < 0) {
				mDroppedFrames++;
				mbSkipBeforeIFrame = true;
				return;
			}
			ByteBuffer inputBuffer = mDecoder.getInputBuffer(inputId);
			if (inputBuffer == null || inputBuffer.capacity() < imageData.length) {
				throw new IllegalStateException("VP9 input exceeds decoder capacity");
			}
			inputBuffer.clear();
			inputBuffer.put(imageData);
			// Presentation times must strictly increase: if the last was 1000 µs and the clock
			// still reads 1000 µs, max gives 1001.
			long ptsUs = Math.max(mLastPtsUs + 1L,
					SystemClock.elapsedRealtimeNanos() / 1_000L);
			mDecoder.queueInputBuffer(inputId, 0, imageData.length, ptsUs, 0);
			mLastPtsUs = ptsUs;
			mInputFrames++;
			mbSkipBeforeIFrame = false;
			// Waits up to 10 ms for output from the frame just queued.
			drainOutputLocked(10_000);
			long nowMs = SystemClock.elapsedRealtime();
			// Counters are logged at most every five seconds; because start sets mLastStatsMs to
			// 0, the first decoded frame logs.
			if (nowMs - mLastStatsMs >= 5_000) {
				Log.i(TAG, "VP9 frames input=" + mInputFrames
					+ " output=" + mOutputFrames
					+ " dropped=" + mDroppedFrames
					+ " descriptor=" + mFrameDescr);
				mLastStatsMs = nowMs;
			}
		} catch (RuntimeException e) {
			reportDecodeFailureLocked(e);
		}
	}
	/**
	 * -1 means no configured decoder; otherwise it holds the descriptor, with its quality and
	 * rotation bits, that the decoder was configured for.
	 */
	private int mFrameDescr = -1;
	private boolean mbSkipBeforeIFrame = true;
	/**
	 * Set by stop and cleared by start; while set, showImage and pending view-size posts do
	 * nothing.
	 */
	private volatile boolean mbReleased = false;
	private MediaCodec mDecoder;
	private final Object mDecoderLock = new Object();
	private final MediaCodec.BufferInfo mOutputInfo =
			new MediaCodec.BufferInfo();
	private long mLastPtsUs;
	private long mInputFrames;
	private long mOutputFrames;
	private long mDroppedFrames;
	private long mLastStatsMs;
	/**
	 * Set by createDecoder to match the decoder it returns and by repeated failures; start resets
	 * it to false.
	 */
	private boolean mUsingSoftwareDecoder = false;
	private int mDecoderErrorCount = 0;
	/**
	 * Descriptor layout: bits 0-2 are the quality index and bits 4-5 the rotation index. A frame
	 * is dropped if any other bit is set or if index 6 or 7 has no preset. For example, 0x13 means
	 * 1280x720 rotated 90 degrees. Frames go down the encoded VP9 path or the raw RGB565 path.
	 */
	protected void showImage(int videoQuality, int width, int height, byte[] rgbImage) {
		synchronized (mDecoderLock) {
			if (mbReleased || mSurfaceHolder == null
					|| !mSurfaceHolder.getSurface().isValid()) {
				return;
			}
			VideoQuality vq = VideoQuality.getQuality(videoQuality & 0x7);
			if (vq == null || (videoQuality & ~0x37) != 0 ||
				rgbImage == null || rgbImage.length == 0) {
				return;
			}
			if (mMcm.mbSysVideoCodec) {
				if (rgbImage.length > MAX_ENCODED_FRAME_BYTES) {
					mDroppedFrames++;
					return;
				}
				showEncodedImageLocked(videoQuality, vq, rgbImage);
			} else {
				drawRgbImageLocked(videoQuality, width, height, rgbImage, vq);
			}
		}
	}

	/**
	 * RGB_565 uses two bytes per pixel, so a 640x360 frame must be exactly 460800 bytes, and
	 * anything else is ignored; the long product keeps the check from overflowing.
	 */
	private void drawRgbImageLocked(
			int videoQuality, int width, int height, byte[] rgbImage, VideoQuality vq) {
		if (width <= 0 || height <= 0 || (long) width * height * 2L != rgbImage.length) {
			return;
		}
		if (mSurfaceView == null) {
			return;
		}
		// The preset size, swapped when bit 0x10 is set, is the picture area inside the buffer,
		// and when it is smaller the source rect takes a centered crop. A 640x368 buffer with a
		// 640x360 preset uses rows 4 to 364.
		int decodedWidth = width;
		int decodedHeight = height;
		if (vq != null) {
			if ((videoQuality & 0x10) > 0) {
				decodedWidth = vq.mYRes;
				decodedHeight = vq.mXRes;
			} else {
				decodedWidth = vq.mXRes;
				decodedHeight = vq.mYRes;
			}
		}
		Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		bm.copyPixelsFromBuffer(ByteBuffer.wrap(rgbImage));
		// intput image part (may be a part of output surface)
		Rect rectSrc = new Rect(0, 0, width, height);
		if (decodedWidth < width) {
			rectSrc.left = (width - decodedWidth) / 2;
			rectSrc.right = rectSrc.left + decodedWidth;
		}
		if (decodedHeight < height) {
			rectSrc.top = (height - decodedHeight) / 2;
			rectSrc.bottom = rectSrc.top + decodedHeight;
		}
		int surfaceWidth = mSurfaceView.getWidth();
		int surfaceHeight = mSurfaceView.getHeight();
		Canvas canvas = null;
		try {
			canvas = mSurfaceHolder.lockCanvas();
			if (canvas == null) {
				return;
			}
			// Letterboxes by comparing surfaceWidth*decodedHeight with surfaceHeight*decodedWidth.
			// For a 1080x1920 surface and a 1280x720 picture, 777600 <= 2457600, so the picture
			// takes the full width and a height of 607, from row 656 to 1263.
			Rect rect = new Rect(0, 0, surfaceWidth, surfaceHeight);
			int vh1 = surfaceWidth * decodedHeight;
			int vw2 = surfaceHeight * decodedWidth;
			if (vh1 <= vw2) {
				rect.bottom = vh1 / decodedWidth;
				rect.top = (surfaceHeight - rect.bottom) / 2;
				rect.bottom += rect.top;
			} else {
				rect.right = vw2 / decodedHeight;
				rect.left = (surfaceWidth - rect.right) / 2;
				rect.right += rect.left;
			}
			// When bars are present the whole canvas is cleared first, so earlier pixels don't
			// stay outside the picture.
			if (rect.top > 0 || rect.left > 0) {
				// clear surface area
				Paint paint = new Paint();
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
				canvas.drawPaint(paint);
			}

			canvas.drawBitmap(bm, rectSrc, rect, null);
		} finally {
			// The canvas is posted only if it was locked, and the bitmap is recycled even if
			// posting throws.
			try {
				if (canvas != null) {
					mSurfaceHolder.unlockCanvasAndPost(canvas);
				}
			} finally {
				bm.recycle();
			}
		}
	}
	/**
	 * Resets counters and failure state for a new session. In RGB mode no decoder is needed and
	 * start returns true; in codec mode it reports whether a decoder could be created.
	 */
	@Override
	public boolean start() {
		synchronized (mDecoderLock) {
			releaseDecoderLocked();
			mbReleased = false;
			mDecoderErrorCount = 0;
			mUsingSoftwareDecoder = false;
			mInputFrames = 0;
			mOutputFrames = 0;
			mDroppedFrames = 0;
			mLastStatsMs = 0;
			mLastPtsUs = 0;
			if (!mMcm.mbSysVideoCodec) {
				return true;
			}
			mDecoder = createDecoder(false);
			return mDecoder != null;
		}
	}
	/**
	 * From API 29 the platform flag is used; before that, platform software codec name prefixes
	 * and names containing .sw. or .software. count as software.
	 */
	private static boolean isHardwareAccelerated(MediaCodecInfo info) {
		if (Build.VERSION.SDK_INT >= 29) {
			return info.isHardwareAccelerated();
		}
		String name = info.getName().toLowerCase(java.util.Locale.ROOT);
		return !name.startsWith("omx.google.")
			&& !name.startsWith("c2.android.")
			&& !name.contains(".sw.")
			&& !name.contains(".software.");
	}
	/**
	 * Tries three ways in order. First, unless software is requested, it takes the default VP9
	 * decoder, whether hardware or not. Next it takes the first listed VP9 decoder that looks like
	 * software by name or flag. Last, only when software was not requested, it tries the default
	 * decoder again. It returns null if all fail and sets mUsingSoftwareDecoder to match what it
	 * returns.
	 */
	private MediaCodec createDecoder(boolean software) {
		mUsingSoftwareDecoder = software;
		if (!software) {
			try {
				MediaCodec decoder =
					MediaCodec.createDecoderByType(MIME_TYPE);
				if (isHardwareAccelerated(decoder.getCodecInfo())) {
					Log.i(TAG, "Using hardware VP9 decoder: "
						+ decoder.getCodecInfo().getName());
					return decoder;
				}
				mUsingSoftwareDecoder = true;
				Log.i(TAG, "Using software VP9 decoder: "
						+ decoder.getCodecInfo().getName());
				return decoder;
			} catch (Exception e) {
				Log.w(TAG, "Hardware decoder creation failed: " + e.getMessage());
			}
		}
		// Reached only when software was requested or creating the default decoder threw.
		try {
			MediaCodecInfo[] codecInfos = new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos();
			for (MediaCodecInfo info : codecInfos) {
				if (info.isEncoder()) {
					continue;
				}
				String[] types = info.getSupportedTypes();
				for (String type : types) {
					if (type.equalsIgnoreCase(MIME_TYPE)) {
						String name = info.getName().toLowerCase(java.util.Locale.ROOT);
						if (name.contains("android") || name.contains("google")
							|| name.contains("sw") || !isHardwareAccelerated(info)) {
							MediaCodec decoder = MediaCodec.createByCodecName(info.getName());
							mUsingSoftwareDecoder = true;
							Log.i(TAG, "Using software VP9 decoder (explicit): " + info.getName());
							return decoder;
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Software decoder search failed: " + e.getMessage());
		}
		if (software) {
			return null;
		}
		try {
			MediaCodec decoder = MediaCodec.createDecoderByType(MIME_TYPE);
			mUsingSoftwareDecoder = !isHardwareAccelerated(decoder.getCodecInfo());
			Log.i(TAG, "Using fallback VP9 decoder: " + decoder.getCodecInfo().getName()
					+ " (hw=" + isHardwareAccelerated(decoder.getCodecInfo()) + ")");
			return decoder;
		} catch (Exception e) {
			Log.e(TAG, "All decoder creation attempts failed");
			return null;
		}
	}
	/**
	 * Setting mbReleased under the lock before releasing turns later showImage calls and pending
	 * size posts into no-ops until start.
	 */
	@Override
	public void stop() {
		synchronized (mDecoderLock) {
			mbReleased = true;
			releaseDecoderLocked();
		}
	}
}
