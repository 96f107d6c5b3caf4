/*
 * Reads the leading bits of a VP9 uncompressed frame header, most significant bit first, to tell
 * whether a frame is a key frame or profile 0 and to get a key frame's size. Bits.read returns -1
 * past the end of the data, which every check treats as a mismatch.
 */
package com.taltaren.call.media;

public final class Vp9FrameHeader {
	private Vp9FrameHeader() {
	}

	/**
	 * The profile's low bit comes first; only profile 3 has an extra reserved bit before
	 * show_existing_frame and the frame type.
	 */
	public static boolean isKeyFrame(byte[] frame) {
		if (frame == null || frame.length < 4) {
			return false;
		}
		Bits bits = new Bits(frame);
		if (bits.read(2) != 2) { // VP9 frame marker.
			return false;
		}
		int profile = bits.read(1) | bits.read(1) << 1;
		if (profile == 3 && bits.read(1) != 0) {
			return false;                     // reserved bit set.
		}
		if (bits.read(1) != 0) {                // show_existing_frame.
			return false;
		}
		if (bits.read(1) != 0) {                // delta frame.
			return false;
		}
		bits.read(1);                     // show_frame.
		bits.read(1);                     // error_resilient_mode.
		return bits.read(24) == 0x498342; // sync code.
	}

	public static boolean isProfile0Frame(byte[] frame) {
		if (frame == null || frame.length < 1) {
			return false;
		}
		Bits bits = new Bits(frame);
		return bits.read(2) == 2 && // VP9 frame marker.
			bits.read(1) == 0 && // profile_low_bit.
			bits.read(1) == 0;   // profile_high_bit.
	}

	/**
	 * Profile 0 has no reserved bit, so marker through error_resilient_mode take exactly 8 bits.
	 * Width and height are stored minus one, so a stored 1279 gives 1280.
	 */
	public static int[] keyFrameSize(byte[] frame) {
		if (!isProfile0Frame(frame) || !isKeyFrame(frame)) {
			return null;
		}
		Bits bits = new Bits(frame);
		// Skip marker/profile/show_existing/frame_type/show/error_resilient/sync.
		bits.read(8);
		bits.read(24);
		// color_space, then color_range.
		int colorSpace = bits.read(3);
		if (colorSpace < 0 || colorSpace == 7 || bits.read(1) < 0) {
			return null;
		}
		int width = bits.read(16);
		int height = bits.read(16);
		return width >= 0 && height >= 0 ? new int[]{width + 1, height + 1} : null;
	}

	private static final class Bits {
		private final byte[] data;
		private int position;

		Bits(byte[] data) {
			this.data = data;
		}

		/**
		 * Returns count bits as an unsigned value, so with data {0xC0}, read(2) gives 3; if fewer
		 * bits remain it returns -1 without advancing.
		 */
		int read(int count) {
			if (position + (long)count > data.length * 8L) {
				return -1;
			}
			int value = 0;
			while (count-- > 0) {
				value = (value << 1)
					| ((data[position >>> 3] >>> (7 - (position & 7))) & 1);
				position++;
			}
			return value;
		}
	}
}
