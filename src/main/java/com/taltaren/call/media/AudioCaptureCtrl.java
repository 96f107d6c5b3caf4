/*
 * Captures mono 16-bit microphone audio on a dedicated thread and passes fixed-size frames to the
 * native side through MediaCallManager. The constructor picks 48 kHz or 44.1 kHz by probing the
 * minimum buffer size. start creates an AudioRecord with its platform effects and launches run;
 * stop joins the thread before releasing the recorder. AES_StartTime is shared with AudioPlayCtrl,
 * which stamps it when playback gets loud, so captured audio is attenuated for 400 ms afterwards.
 */
package com.taltaren.call.media;

import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.util.Log;

import androidx.core.content.ContextCompat;

public class AudioCaptureCtrl implements MediaCtrl, Runnable
{
	private static final String TAG = "AudioCaptureCtrl";

	/** 播放端偵測到高音量的時間 (毫秒) */
	public static long AES_StartTime = 0;

	private MediaCallManager mMcm;
	private AudioRecord mRecord;
	private int mSize;
	/**
	 * Bits 0 and 1 index the source table in createAudioRecord; the bit with value 4 mutes
	 * outgoing audio.
	 */
	private int mMode;
	private boolean mb48Mode;
	private Thread mThread;
	/**
	 * Volatile so that run sees the stop request that stop sets from another thread.
	 */
	private volatile boolean mThreadStop;
	private AutomaticGainControl mAgc;
	private AcousticEchoCanceler mAec;
	private NoiseSuppressor mNs;

	public AudioCaptureCtrl(MediaCallManager mcm)
	{
		mRecord = null;
		mSize = -1;
		mMcm = mcm;
		mThread = null;
		mThreadStop = false;
		mMode = 0;
		mb48Mode = true;

		// 嘗試使用 48kHz
		mSize = AudioRecord.getMinBufferSize(48000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// A negative result is an error code. mSize stays negative when both rates fail, and start
		// then refuses to run.
		if (mSize < 0)
		{
			// 失敗改用 44100
			mSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			mb48Mode = false;
			if (mSize < 0)
			{
				Log.e(TAG, "Failed to initialize audio capture hardware");
				return;
			}
		}

		Log.w(TAG, "Audio capture sample rate: " + (mb48Mode ? "48000" : "44100") + 
				"  min buf size: " + mSize);
	}

	public int getMode()
	{
		return mMode;
	}

	public boolean is48kHz()
	{
		return mb48Mode;
	}

	/**
	 * Command 0 sets the mode when param is non-negative and returns it, so a negative param only
	 * queries. Command 1 toggles the value-4 bit and returns 4 when muted or 0 when not; other
	 * commands return 0. New source bits take effect at the next createAudioRecord.
	 */
	public int control(MediaCallManager mcm, int command, int param, Object obj)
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

	public synchronized boolean start()
	{
		// A restart first tears down any previous thread and recorder, so only one capture loop
		// uses mRecord.
		if (mThread != null || mRecord != null)
		{
			stop();
		}
		mThreadStop = false;

		if (mSize < 0)
		{
			Log.e(TAG, "Failed to initialize audio capture hardware");
			return false;
		}

		// Clears any attenuation window left over from earlier playback.
		AES_StartTime = 0;

		if (!createAudioRecord())
		{
			return false;
		}

		mThread = new Thread(this);
		try
		{
			mThread.start();
		}
		catch (Exception e)
		{
			Log.e(TAG, "Failed to start thread");
			return false;
		}
		return true;
	}

	public synchronized void stop()
	{
		if (mThread != null)
		{
			mThreadStop = true;
			try
			{
				mThread.join();
			}
			catch (Exception e0)
			{
			}
			mThread = null;
		}
		mThreadStop = false;

		if (mRecord == null)
		{
			return;
		}

		try
		{
			mRecord.stop();
		}
		catch (Exception e1)
		{
		}
		mRecord.release();
		mRecord = null;
		releaseEffects();
	}

	private void releaseEffects()
	{
		if (mAgc != null)
		{
			mAgc.release();
			mAgc = null;
		}
		if (mAec != null)
		{
			mAec.release();
			mAec = null;
		}
		if (mNs != null)
		{
			mNs.release();
			mNs = null;
		}
	}

	private boolean createAudioRecord()
	{
		if (ContextCompat.checkSelfPermission(mMcm.mCtx,
				android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
		{
			Log.w(TAG, "Microphone permission unavailable");
			return false;
		}

		// Indexed by mMode & 3; index 3 repeats VOICE_COMMUNICATION so every two-bit value maps to
		// a source.
		int role[] = {
			MediaRecorder.AudioSource.VOICE_COMMUNICATION,
			MediaRecorder.AudioSource.DEFAULT,
			MediaRecorder.AudioSource.MIC,
			MediaRecorder.AudioSource.VOICE_COMMUNICATION
		};

		try
		{
			int rs = mMode & 3;	// Role 有 bit0, bit1 表示

			Log.i(TAG, "Capture source: " + rs);
			mRecord = new AudioRecord(role[rs], mb48Mode ? 48000 : 44100,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, mSize);
			if (mRecord.getState() != AudioRecord.STATE_INITIALIZED)
			{
				mRecord.release();
				mRecord = null;
				Log.e(TAG, "Failed to create audio capture engine");
				return false;
			}

			// Effects attach only for sources other than MIC (index 2). AGC is switched off, while
			// echo cancellation and noise suppression are switched on; each is skipped with a log
			// if the device lacks it. They are kept in fields so releaseEffects can free them
			// together with the recorder.
			if (rs != 2) // 不是 MIC
			{
				final int sessionId = mRecord.getAudioSessionId();
				AutomaticGainControl agc;
				AcousticEchoCanceler aec;
				NoiseSuppressor ns;

				// AGC
				if (AutomaticGainControl.isAvailable())
				{
					mAgc = agc = AutomaticGainControl.create(sessionId);
					if (agc != null)
					{
						Log.i(TAG, "AGC old state: " + agc.getEnabled());
						agc.setEnabled(false);
						Log.i(TAG, "AGC new state: " + agc.getEnabled());
					}
					else
					{
						Log.e(TAG, "Failed to create AGC");
					}
				}
				else
				{
					Log.w(TAG, "AGC is not available on this device");
				}

				// AEC
				if (AcousticEchoCanceler.isAvailable())
				{
					mAec = aec = AcousticEchoCanceler.create(sessionId);
					if (aec != null)
					{
						Log.i(TAG, "AEC old state: " + aec.getEnabled());
						aec.setEnabled(true);
						Log.i(TAG, "AEC new state: " + aec.getEnabled());
					}
					else
					{
						Log.e(TAG, "Failed to create AEC");
					}
				}
				else
				{
					Log.w(TAG, "AEC is not available on this device");
				}

				// Noise Suppressor
				if (NoiseSuppressor.isAvailable())
				{
					mNs = ns = NoiseSuppressor.create(sessionId);
					if (ns != null)
					{
						Log.i(TAG, "NS old state: " + ns.getEnabled());
						ns.setEnabled(true);
						Log.i(TAG, "NS new state: " + ns.getEnabled());
					}
					else
					{
						Log.e(TAG, "Failed to create NS");
					}
				}
				else
				{
					Log.w(TAG, "NS is not available on this device");
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "createAudioRecord failed", e);
			if (mRecord != null)
			{
				mRecord.release();
			}
			mRecord = null;
			releaseEffects();
			return false;
		}

		return true;
	}

	public void run()
	{
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

		// Both sizes hold 20 ms of mono audio: 960 samples at 48 kHz and 882 at 44.1 kHz.
		short buf16[] = new short[mb48Mode ? 960 : 882];

		mRecord.startRecording();
		Log.i(TAG, "Started recording");

		int retry = 3;

		while (!mThreadStop)
		{
			int tc = buf16.length;
			while (tc > 0)
			{
				// A read can return fewer samples than requested, so the loop fills the rest of
				// buf16 at offset length - tc until the frame is full or a read returns zero or an
				// error.
				int rr = mRecord.read(buf16, buf16.length - tc, tc);
				if (rr <= 0)
				{
					Log.e(TAG, "Failed to capture data with error: " + rr);
					break;
				}
				tc -= rr;
			}
			
			// After a short read, the recorder and its effects are released and recreated, with a
			// 100 ms pause before each attempt. The budget of three attempts spans consecutive
			// failures and is refilled only once a full frame is delivered.
			if (tc > 0)
			{
				if (retry <= 0)
				{
					Log.e(TAG, "Failed to recover capturer");
					break;
				}

				Log.i(TAG, "Try " + retry + " times to recover capturer");
				
				// 關閉失敗 AudioRecord
				if (mRecord != null)
				{
					try
					{
						mRecord.stop();
					}
					catch (Exception e)
					{
						Log.e(TAG, "Failed to stop", e);
					}
					
					mRecord.release();
					mRecord = null;
					releaseEffects();
				}
				
				// 穿插一些錯誤處理 delay
				while (retry > 0)
				{
					retry--;
					try
					{
						Thread.sleep(100);
					}
					catch (Exception e)
					{
					}
					
					if (createAudioRecord())
					{
						break;
					}
				}
				
				if (mRecord == null)
				{
					Log.e(TAG, "Failed to create capturer after failure");
					break;
				}
				
				Log.i(TAG, "Recovered after read failure");
				mRecord.startRecording();
				continue;
			}
			
			// Muted frames are still passed on, filled with zeros, rather than skipped.
			if ((mMode & 4) > 0)	// 靜音時，不傳送聲音資料給對方
			{
				for (int n = 0; n < buf16.length; ++n)
				{
					buf16[n] = 0;
				}
			}
			else if ((System.currentTimeMillis() - AES_StartTime) < 400)
			{
				for (int n = 0; n < buf16.length; ++n)
				{
					// The shift divides by 4, rounding toward negative infinity: 1001 becomes 250
					// and -1001 becomes -251.
					buf16[n] >>= 2;	// 播放端高音量後 400ms 內，輸入音量縮小為 1/4
				}
			}

			mMcm.nativePassAudioFrame(mMcm.nativeHandle, buf16);

			// 成功取得一幀後重置重試次數
			retry = 3;
		}

		// The loop can also end after a failed recovery, which leaves mRecord null. Release is
		// left to stop, which joins this thread first.
		if (mRecord != null)
		{
			Log.d(TAG, "Stopping recording");
			mRecord.stop();
		}
	}
}
