/*
 * Plays mono 16-bit audio frames through a streaming AudioTrack at 48 kHz, or at 44.1 kHz if the
 * 48 kHz buffer-size probe fails. start builds and starts the track, playFrame writes frames to
 * it, and stop releases it. These three are synchronized on the instance, so a frame is never
 * written while the track is being torn down. When the value-4 mode bit is set, playFrame stamps
 * AudioCaptureCtrl.AES_StartTime on loud frames, and capture is then attenuated for 400 ms.
 */
package com.taltaren.call.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

public class AudioPlayCtrl implements MediaCtrl
{
	private static final String TAG = "AudioPlayCtrl";
	/**
	 * A sample above 4096 or below -4096, one eighth of the 16-bit full scale of 32768, counts as
	 * loud.
	 */
	private static final int AES_LEVEL_TO_SUPPRESS = 4096;

	private AudioTrack mTrack;
	private int mSize;
	private int mMode;
	private boolean mb48Mode;

	public AudioPlayCtrl()
	{
		mTrack = null;
		mSize = -1;
		mMode = 0;
		mb48Mode = true;

		mSize = AudioTrack.getMinBufferSize(48000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if (mSize < 0)
		{
			mSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			mb48Mode = false;
			if (mSize < 0)
			{
				Log.e(TAG, "Failed to get audio hardware buffer size");
				return;
			}
			
			Log.i(TAG, "HW 44100 Buffer  Size: " + mSize);
		}
		else
		{
			Log.i(TAG, "HW 48000 Buffer  Size: " + mSize);
		}
	}

	public int getMode()
	{
		return mMode;
	}

	public boolean is48kHz()
	{
		return mb48Mode;
	}

	synchronized public int control(MediaCallManager mcm, int command, int param, Object obj)
	{
		// 模式設定
		if (command == 0)
		{
			if (param >= 0)
			{
				mMode = param;
			}
			return mMode;
		}
		// 抑制設定
		else if (command == 1)
		{
			mMode = mMode ^ 4;
			return (mMode & 4);
		}
		return 0;
	}

	synchronized protected void playFrame(short[] buf16)
	{
		try
		{
			// Frames that arrive before start or after stop are dropped silently.
			if (mTrack == null)
			{
				return;
			}
			
			if ((mMode & 4) > 0)	// 抑制模式時，偵測播放音量
			{
				for (int n = 0; n < buf16.length; ++n)
				{
					// 波峰過高時記錄時間，讓錄音端暫時衰減輸入
					if (((int) buf16[n] > AES_LEVEL_TO_SUPPRESS) ||
						((int) buf16[n] < -AES_LEVEL_TO_SUPPRESS))
					{
						// Only the first loud sample matters, so the scan stops as soon as the
						// time is recorded.
						AudioCaptureCtrl.AES_StartTime = System.currentTimeMillis();
						break;
					}
				}
			}
			
			// In MODE_STREAM this write blocks until the frame is queued, and the instance lock is
			// held meanwhile.
			mTrack.write(buf16, 0, buf16.length);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Failed to write data", e);
		}
	}

	synchronized public boolean start()
	{
		if (mSize < 0)
		{
			Log.e(TAG, "Failed to initialize audio hardware");
			return false;
		}

		Log.w(TAG, "Audio play sample rate " + (mb48Mode ? "48000" : "44100"));

		// Android O and later use the AudioAttributes constructor with session id 0; earlier
		// versions use the stream-type constructor with STREAM_VOICE_CALL.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			AudioFormat format = new AudioFormat.Builder().
								setChannelMask(AudioFormat.CHANNEL_OUT_MONO).
								setEncoding(AudioFormat.ENCODING_PCM_16BIT).
								setSampleRate(mb48Mode ? 48000 : 44100).
								build();

			mTrack = new AudioTrack(MediaCallManager.mAudioAttributes, format, mSize, AudioTrack.MODE_STREAM, 0);
		}
		else
		{
			mTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, mb48Mode ? 48000 : 44100,
					AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, mSize, AudioTrack.MODE_STREAM);
		}

		// A track that fails to initialize is released at once, leaving mTrack null so playFrame
		// drops frames.
		if (mTrack.getState() != AudioTrack.STATE_INITIALIZED)
		{
			Log.e(TAG, "Failed to create play track");
			mTrack.release();
			mTrack = null;
			return false;
		}

		mTrack.play();
		return true;
	}

	synchronized public void stop()
	{
		if (mTrack == null)
		{
			return;
		}

		try
		{
			mTrack.stop();
		}
		catch (Exception e)
		{
		}

		mTrack.release();
		mTrack = null;

		Log.w(TAG, "Audio player stopped");
	}
}
