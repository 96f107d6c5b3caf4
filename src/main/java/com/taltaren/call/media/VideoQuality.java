/*
 * Holds a fixed table of six video presets, each a level with a resolution, frame rate and
 * bitrate; getQuality maps a level from 0 to 5 to its preset.
 */
package com.taltaren.call.media;

class VideoQuality {
	private static final String TAG = "VideoQuality";

	public static int VIDEO_QUALITY_LOW = 0;
	public static int VIDEO_QUALITY_NORMAL = 1;
	public static int VIDEO_QUALITY_HIGH = 2;
	public static int VIDEO_QUALITY_HD = 3;
	public static int VIDEO_QUALITY_FHD = 4;
	public static int VIDEO_QUALITY_QHD = 5;
	public static int VIDEO_ORIENTATION_0 = 0;
	public static int VIDEO_ORIENTATION_90 = 1;
	public static int VIDEO_ORIENTATION_180 = 2;
	public static int VIDEO_ORIENTATION_270 = 3;
	public int mLevel;
	public int mXRes;
	public int mYRes;
	public int mFRate; // fps
	public int mBitrate; // bps
	private VideoQuality() {
		mLevel = 0;
		mXRes = 0;
		mYRes = 0;
		mFRate = 0;
		mBitrate = 0;
	}
	private VideoQuality(int level, int x, int y, int frameRate, int bitrate) {
		mLevel = level;
		mXRes = x;
		mYRes = y;
		mFRate = frameRate;
		mBitrate = bitrate;
	}
	/**
	 * The index equals the level, so getQuality(3) returns the 1280x720, 24 fps preset. The same
	 * instances come back on every call, so changing their public fields changes them for all
	 * callers.
	 */
	private static final VideoQuality mDefaults[] = {
		new VideoQuality(VIDEO_QUALITY_LOW, 480, 272, 10, 61440),
		new VideoQuality(VIDEO_QUALITY_NORMAL, 640, 360, 24, 256000),
		new VideoQuality(VIDEO_QUALITY_HIGH, 960, 544, 24, 512000),
		new VideoQuality(VIDEO_QUALITY_HD, 1280, 720, 24, 921600),
		new VideoQuality(VIDEO_QUALITY_FHD, 1920, 1080, 24, 1536000),
		new VideoQuality(VIDEO_QUALITY_QHD, 2560, 1440, 30, 2560000),
	};

	/**
	 * Returns null for any level outside 0 to 5, including negatives.
	 */
	public static VideoQuality getQuality(int mode)
	{
		if (mode >= 0 && mode < mDefaults.length) {
			return mDefaults[mode];
		}
		return null;
	}
};
