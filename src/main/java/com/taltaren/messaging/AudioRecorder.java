/*
 * Drives a press-and-drag voice-note widget: pressing the record button starts a MediaRecorder
 * writing AMR-NB to an app-private file and begins a drag gesture, and where the drag ends decides
 * whether recording stops, continues hands-free on the lock area, or is discarded on the delete
 * button. When recording stops, the file is read into mRecordByte and deleted, and the play panel
 * then plays that clip through the shared MediaPlayerController until sendRecordData hands the
 * bytes to the subclass. mState moves from WAITING to RECORDING, then to PAUSE or PLAYING once a
 * clip exists, and Reset returns it to WAITING. Render must run first, because every handler and
 * Reset use the views it looks up.
 */
package com.taltaren.messaging;

import android.content.ClipData;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.taltaren.R;
import com.taltaren.ui.MediaPlayerController;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records, plays back and sends a short audio clip.
 */
public abstract class AudioRecorder
	implements MediaRecorder.OnErrorListener
{
	private final static String TAG = "AudioRecorder";

	/**
	 * A new recorder is created for each recording in the ACTION_DOWN handler and released and
	 * nulled by stopRecording or by a failed start.
	 */
	private MediaRecorder mRecorder = null;
	/**
	 * After stopRecording, STATE_PAUSE also means a clip is held and ready to play or send, not
	 * only a paused playback.
	 */
	private final int STATE_WAITING = 0;
	private final int STATE_RECORDING = 1;
	private final int STATE_PLAYING = 2;
	private final int STATE_PAUSE = 3;

	private int mState = STATE_WAITING;
	/**
	 * Uptime base for the elapsed-time counter, set only after the recorder has actually started.
	 */
	private long mStartRecordTime = 0;

	private View mView;
	private SeekBar mSeekBar;
	private TextView mCounterTV;
	private TextView mCounter1TV;
	private TextView mCounter2TV;
	private ImageView mDeleteIV;
	private ImageView mSendTV;
	private ImageView mRecordIV;
	private ImageView mPlayIV;
	private View mPlayPanel;
	private View mLockArrow;
	private TextView mStartRecTV;
	private View mRecCountPanel;
	private View mRecLockPanel;
	private View mRecordExpandV;
	private ImageView mRecLockArea;
	private MediaPlayerController mMpc;

	/**
	 * Set by a drop on the lock area and read when the drag ends, so recording goes on without the
	 * finger held down; Reset clears it.
	 */
	private boolean mbRecTouchless = false;

	private Handler mHandler = new Handler();
	/**
	 * Re-posts itself every 200 ms while recording and stops by itself once mState leaves
	 * STATE_RECORDING; stopRecording also removes any pending post.
	 */
	private Runnable recordTimeUpdater = new Runnable() {
		@Override
		public void run() {
			if (mState != STATE_RECORDING) {
				return;
			}

			mRecordDuration = SystemClock.uptimeMillis() - mStartRecordTime;
			setRecordDuration();

			mHandler.postDelayed(this, 200);
		}
	};

	public AudioRecorder() {}

	/**
	 * Looks up every view, sets their idle visibility, and wires the listeners; the gesture
	 * handlers below share state only through the fields above.
	 */
	public void Render(View view, MediaPlayerController mpc) {

		mView = view;
		mMpc = mpc;

		mRecCountPanel = view.findViewById(R.id.recCounterPanel);
		mRecCountPanel.setVisibility(View.GONE);

		mPlayPanel = view.findViewById(R.id.playPanel);
		mPlayPanel.setVisibility(View.GONE);

		mCounterTV = (TextView)view.findViewById(R.id.sndCounterTV);

		mCounter1TV = (TextView)view.findViewById(R.id.audio_time1);
		mCounter2TV = (TextView)view.findViewById(R.id.audio_time2);

		mRecordIV = (ImageView) view.findViewById(R.id.record_button);
		mRecordIV.setVisibility(View.VISIBLE);

		mDeleteIV = (ImageView) view.findViewById(R.id.delete_button);
		mDeleteIV.setVisibility(View.GONE);

		mSendTV = (ImageView) view.findViewById(R.id.sndSendTV);
		mSendTV.setVisibility(View.GONE);

		mRecordExpandV = view.findViewById(R.id.record_expand);
		mStartRecTV = (TextView)view.findViewById(R.id.startRecTV);

		mPlayIV = (ImageView) view.findViewById(R.id.play_button);

		mSeekBar = (SeekBar) view.findViewById(R.id.seek_audio);

		mRecLockPanel = view.findViewById(R.id.lockFL);
		mRecLockPanel.setVisibility(View.INVISIBLE);

		mRecLockArea = (ImageView) view.findViewById(R.id.lock_area);
		mLockArrow = view.findViewById(R.id.lock_arrow);

		((ImageView)mLockArrow).setImageResource(isDarkTheme()
				? R.drawable.ic_recording_arrow_dark : R.drawable.ic_recording_arrow);

		mPlayIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Nothing has been recorded yet, so there is no clip to play.
				if (mState == STATE_WAITING) {
					return;
				}
				mState = STATE_PLAYING;

				mRecCountPanel.setVisibility(View.GONE);

				// The controller is shared with other views, so pausing is allowed only when it is
				// currently playing this view's clip; otherwise playback of mRecordByte starts.
				if (mMpc.isPlaying() && mMpc.getLastView() == mView) {

					mPlayIV.setImageResource(R.drawable.buttons_play);
					mMpc.Pause();
					mState = STATE_PAUSE;

				} else {

					mPlayIV.setImageResource(R.drawable.buttons_pause);
					mMpc.Play(mRecordByte, mView, new MediaPlayerController.OnStateChange() {

						@Override
						public void setPlayState(View view) {

							// Playback-finished callback; if Reset already ran, the button icon is
							// left as Reset set it.
							if (mState != STATE_WAITING) {
								mPlayIV.setImageResource(R.drawable.buttons_play);
							}
						}

						@Override
						public void setSeekPosition(View view, int curPos, int duration) {

							int max = mSeekBar.getMax();
							// Guards against dividing by a zero duration; e.g. max 100, curPos
							// 3000 and duration 12000 give progress 25.
							if (max > 10 && duration > 10) {
								mSeekBar.setProgress(max * curPos / duration);
							}

							// Left counter shows elapsed, right shows remaining, clamped at zero;
							// e.g. duration 65000 and curPos 5000 show 00:05 and 01:00.
							int v = duration - curPos;
							int t1 = curPos / 1000;
							mCounter1TV.setText(String.format("%02d:%02d", t1 / 60, t1 % 60));
							int t2 = (v < 0 ? 0 : v) / 1000;
							mCounter2TV.setText(String.format("%02d:%02d", t2 / 60, t2 % 60));
						}
					});
				}
			}
		});

		// In hands-free mode this area shows a stop icon, and tapping it ends the recording.
		mRecLockArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				stopRecording();
			}
		});
		mRecLockArea.setOnDragListener(new View.OnDragListener() {
			@Override
			public boolean onDrag(View v, DragEvent event) {

				final int action = event.getAction();
				if (action == DragEvent.ACTION_DRAG_EXITED) {
					mRecLockArea.setBackgroundResource(isDarkTheme()
						? R.drawable.bkg_record_btns_d
						: R.drawable.bkg_record_btns_l);
					mRecLockArea.setScaleX(1.0f);
					mRecLockArea.setScaleY(1.0f);
				} else if (action == DragEvent.ACTION_DRAG_ENTERED) {
					// Clear pending animation
					mRecLockArea.clearAnimation();
					mRecLockArea.setScaleX(1.0f);
					mRecLockArea.setScaleY(1.0f);
					mRecLockArea.setAlpha(0.0f);

					mRecLockArea.setBackgroundResource(isDarkTheme()
						? R.drawable.bkg_circle_record_lock_d
						: R.drawable.bkg_circle_record_lock);

					// Entering the target fades it in at double size as a highlight; leaving or
					// ending the drag restores scale 1.
					mRecLockArea.animate().alpha(1.0f).scaleX(2.0f).scaleY(2.0f).setDuration(200);

				} else if (action == DragEvent.ACTION_DRAG_ENDED) {
					// The framework delivers ACTION_DROP before ACTION_DRAG_ENDED, so
					// mbRecTouchless already reflects a drop on this area here.
					mLockArrow.setVisibility(View.GONE);
					mRecLockArea.setBackgroundResource(isDarkTheme()
						? R.drawable.bkg_record_btns_d
						: R.drawable.bkg_record_btns_l);
					mRecLockArea.setScaleX(1.0f);
					mRecLockArea.setScaleY(1.0f);
					mRecLockArea.setAlpha(1.0f);


					// Not dropped on the lock, so the drag ending means the finger lifted;
					// recording stops shortly after, and stopRecording ignores the call if the
					// delete drop already ended it.
					if (mbRecTouchless == false) {
						mRecordIV.postDelayed(new Runnable() {
							@Override
							public void run() {
								stopRecording();
							}
						}, 100);
					} else {

						// Hands-free: the record button is hidden and send becomes available while
						// the recorder keeps running.
						mRecLockArea.setImageResource(R.drawable.ic_stop);
						mRecordIV.setVisibility(View.GONE);
						mSendTV.setVisibility(View.VISIBLE);
						mStartRecTV.setText(R.string.tvRecTapStopSendCom);
					}


				} else if (action == DragEvent.ACTION_DROP) {

					mbRecTouchless = true;

				}

				return true;
			}
		});

		mRecordIV.setOnTouchListener(new View.OnTouchListener () {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {

				int action = motionEvent.getAction();
				if (action == MotionEvent.ACTION_DOWN) {

					// Presses are ignored unless idle, so a held clip is not overwritten by a new
					// recording.
					if (mState != STATE_WAITING) {
						return true;
					}

					mRecordIV.setKeepScreenOn(true);
					mRecordIV.setImageResource(R.drawable.ic_recording);

					mRecordExpandV.setVisibility(View.VISIBLE);
					Animation animation = AnimationUtils.loadAnimation(
						mRecordExpandV.getContext().getApplicationContext(), R.anim.zoom_in_out);
					mRecordExpandV.startAnimation(animation);

					mStartRecTV.setText(R.string.tvRecSlideCom);

					mRecCountPanel.setVisibility(View.VISIBLE);
					mPlayPanel.setVisibility(View.GONE);
					mCounterTV.setText("00:00");
					mRecCountPanel.setAlpha(0.0f);

					mRecCountPanel.animate().alpha(1.0f).setDuration(300);

					mRecLockPanel.setVisibility(View.VISIBLE);
					mRecLockArea.setScaleX(1.0f);
					mRecLockArea.setScaleY(1.0f);
					mLockArrow.setVisibility(View.VISIBLE);
					mRecLockArea.setAlpha(0.0f);

					mRecLockArea.animate().alpha(1.0f).setDuration(300);

					mDeleteIV.setVisibility(View.VISIBLE);

					mDeleteIV.setImageResource(isDarkTheme()
							? R.drawable.ic_delete_on_dark : R.drawable.ic_delete);

					mDeleteIV.setScaleX(1.0f);
					mDeleteIV.setScaleY(1.0f);
					mDeleteIV.setAlpha(0.0f);
					mDeleteIV.animate().alpha(1.0f).setDuration(300);

					// The state is set before starting so that error and info callbacks reach
					// stopRecording; on a failed start the recorder is released and Reset restores
					// the idle UI.
					mState = STATE_RECORDING;

					try {
						createAudioRecorder();
						mRecorder.prepare();
						mRecorder.start();
					} catch (Exception e) {
						Log.e(TAG, "Failed to start record", e);
						if (mRecorder != null) {
							mRecorder.release();
							mRecorder = null;
						}
						Reset();
						return true;
					}
					mStartRecordTime = SystemClock.uptimeMillis();
					mHandler.postDelayed(recordTimeUpdater, 0);

					// Starting a drag routes the finger's movement to the lock area and delete
					// button as drag events; the clip data is empty because only the drop target
					// matters.
					view.startDrag(ClipData.newPlainText("", ""),
							new View.DragShadowBuilder(view), null, 0);
				}
				else if(action == MotionEvent.ACTION_UP ) {
					Log.e(TAG, "action up");

					// stopRecording does nothing unless still recording, so this is harmless after
					// a drag has already ended it.
					mRecordIV.setKeepScreenOn(false);
					stopRecording();


				}

				return true;
			}
		});

		mDeleteIV.setOnDragListener(new View.OnDragListener() {
			@Override
			public boolean onDrag(View v, DragEvent event) {

				final int action = event.getAction();
				if (action == DragEvent.ACTION_DRAG_EXITED) {
					mDeleteIV.setImageResource(isDarkTheme()
							? R.drawable.ic_delete_on_dark : R.drawable.ic_delete);

					mDeleteIV.setBackgroundResource(isDarkTheme()
							? R.drawable.bkg_record_btns_d : R.drawable.bkg_record_btns_l);

					mDeleteIV.setScaleY(1.0f);
					mDeleteIV.setScaleX(1.0f);

				} else if (action == DragEvent.ACTION_DRAG_ENTERED) {

					// Clear pending animation
					mDeleteIV.clearAnimation();
					mDeleteIV.setScaleX(1.0f);
					mDeleteIV.setScaleY(1.0f);
					mDeleteIV.setAlpha(0.0f);

					mDeleteIV.setBackgroundResource(isDarkTheme()
							? R.drawable.bkg_circle_record_del_d : R.drawable.bkg_circle_record_del);
					mDeleteIV.setImageResource(isDarkTheme()
							? R.drawable.ic_delete_red_on_dark : R.drawable.ic_delete_red);

					mDeleteIV.animate().alpha(1.0f).scaleX(2.0f).scaleY(2.0f).setDuration(200);

				} else if (action == DragEvent.ACTION_DRAG_ENDED) {

					mLockArrow.setVisibility(View.GONE);
					mDeleteIV.setImageResource(isDarkTheme()
							? R.drawable.ic_delete_on_dark : R.drawable.ic_delete);
					mDeleteIV.setBackgroundResource(isDarkTheme()
							? R.drawable.bkg_record_btns_d : R.drawable.bkg_record_btns_l);
					mDeleteIV.setScaleX(1.0f);
					mDeleteIV.setScaleY(1.0f);

				} else if (action == DragEvent.ACTION_DROP) {

					mDeleteIV.setScaleX(1.0f);
					mDeleteIV.setScaleY(1.0f);

					// Stops first so the recorder is released and the file read and deleted, then
					// Reset discards the bytes.
					mRecordIV.postDelayed(new Runnable() {
						@Override
						public void run() {
							stopRecording();
							Reset();
						}
					}, 100);

				}

				return true;
			}
		});

		mDeleteIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopRecording();
				Reset();
			}
		});

		mSendTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// A hands-free recording is still running, so it is stopped to produce the bytes
				// before sending.
				if (mState == STATE_RECORDING) {
					stopRecording();
				}

				if (mRecordByte != null && mRecordByte.length > 0) {
					// Only a send the subclass reports as successful clears the clip; on failure
					// the clip stays for another try.
					if (sendRecordData(mRecordByte)) {
						Reset();
					}
				}
			}
		});
	}

	/**
	 * Reset the audio recorder
	 */
	public void Reset()
	{
		// Release resources
		try {
			// All steps share one try block, so an exception skips the remaining steps, including
			// the state change, and is only logged.
			mMpc.StopAndRelease();
			mMpc.setCurrentPosition(0);

			mRecCountPanel.setVisibility(View.GONE);
			mPlayPanel.setVisibility(View.GONE);
			mCounterTV.setText("");

			mSendTV.setVisibility(View.GONE);
			mDeleteIV.setVisibility(View.GONE);

			mRecordIV.setImageResource(isDarkTheme()
				? R.drawable.ic_recording_inactive_dark : R.drawable.ic_recording_inactive);
			mRecordIV.setVisibility(View.VISIBLE);

			mRecordIV.setBackgroundResource(isDarkTheme()
				? R.drawable.bkg_record_btn_d : R.drawable.bkg_record_btn_l);
			mRecordIV.setKeepScreenOn(false);

			mStartRecTV.setText(R.string.tvRecAudioCom);

			mRecordExpandV.clearAnimation();
			mRecordExpandV.setVisibility(View.INVISIBLE);

			mRecLockPanel.setVisibility(View.INVISIBLE);
			mRecLockArea.setBackgroundResource(isDarkTheme()
				? R.drawable.bkg_record_btns_d : R.drawable.bkg_record_btns_l);
			mRecLockArea.setImageResource(R.drawable.ic_recording_lock);
			mLockArrow.setVisibility(View.GONE);

			mState = STATE_WAITING;

			mRecordByte = null;
			mRecordDuration = 0;
			mbRecTouchless = false;
			Log.i(TAG, "Audio recorder reset");

		} catch(Exception e) {
			Log.e(TAG, "Exception during reset", e);
		}
	}

	private void setRecordDuration()
	{
		// Example: 125000 ms gives 125 seconds, shown as "02:05".
		long seconds = mRecordDuration / 1000;
		mCounterTV.setText(String.format("%02d:%02d", seconds/60, seconds%60));
	}

	private void stopRecording()
	{
		// Many paths call this (button release, drag end, delete, send, recorder error and size
		// limit), and this guard makes later calls no-ops.
		if (mState != STATE_RECORDING) {
			Log.i(TAG, "Recorder is not recording");
			return;
		}

		mRecordExpandV.clearAnimation();

		mRecLockPanel.setVisibility(View.INVISIBLE);

		mHandler.removeCallbacks(recordTimeUpdater);
		mRecordDuration = SystemClock.uptimeMillis() - mStartRecordTime;

		try {
			// MediaRecorder.stop throws when no valid audio was captured, for example on a very
			// short press; the recorder is still reset and released afterwards.
			mRecorder.stop();
		} catch(Exception e) {
			Log.e(TAG, "failed to stop recorder", e);
		}
		mRecorder.reset();
		mRecorder.release();
		mRecorder = null;
		try {
			// readFile deletes the file itself; on failure the file is removed here instead and
			// mRecordByte keeps its previous value.
			readFromFile();
		} catch(Exception e) {
			Log.e(TAG, "Failed to read audio file", e);
			cleanupAudioFile();
		}

		mRecCountPanel.setVisibility(View.GONE);
		mState = STATE_WAITING;
		mRecordIV.setImageResource(R.drawable.ic_mic);
		mRecordExpandV.setVisibility(View.INVISIBLE);

		long seconds = mRecordDuration / 1000;
		mCounter2TV.setText(String.format("%02d:%02d", seconds/60, seconds%60));
		mCounter1TV.setText("00:00");


		// Only a non-empty clip switches to the play/delete/send layout; otherwise the widget
		// stays in STATE_WAITING with the panels hidden.
		if (mRecordByte != null && mRecordByte.length > 0) {

			mState = STATE_PAUSE;
			mMpc.setCurrentPosition(0);
			mPlayPanel.setVisibility(View.VISIBLE);

			mDeleteIV.setVisibility(View.VISIBLE);

			mSendTV.setVisibility(View.VISIBLE);
			mStartRecTV.setText(R.string.tvRecTapSendCom);
		}
	}

	/**
	 * Holds the last recorded clip from stopRecording until Reset nulls it; mRecordDuration is in
	 * milliseconds.
	 */
	private byte[] mRecordByte = null;
	private long mRecordDuration = 0;

	public byte[] getRecordByte() { return mRecordByte; }

	private void readFromFile() throws Exception {

		// Same path the recorder writes to in createAudioRecorder.
		File file = new File(mView.getContext().getFilesDir(), "/audio.amr");
		mRecordByte = readFile(file);
	}

	/**
	 * Attempt to cleanup the audio file if there was an error
	 */
	private void cleanupAudioFile() {
		try {
			File file = new File(mView.getContext().getFilesDir(), "/audio.amr");
			if (file.exists()) {
				file.delete();
				Log.i(TAG, "Cleaned up audio file: " + file.getAbsolutePath());
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to cleanup audio file", e);
		}
	}

	/**
	 * Reads the whole file into memory and deletes it in the finally block, even when reading
	 * fails. A length that does not fit in an int is rejected, e.g. 3000000000 casts to a negative
	 * int and so differs from the long.
	 */
	public byte[] readFile(File file) throws java.io.IOException {

		// Open file
		RandomAccessFile f = new RandomAccessFile(file, "r");
		try {
			// Get and check length
			long longlength = f.length();
			int length = (int) longlength;
			if (length != longlength) {
				throw new IOException("File size >= 2 GB");
			}
			// Read file and return data
			byte[] data = new byte[length];
			f.readFully(data);
			return data;
		} finally {
			f.close();
			file.delete();
		}
	}

	/**
	 * MediaRecorder requires this order: audio source before output format, and format before
	 * encoder and output file; prepare and start are called by the touch handler. Records mono at
	 * 8 kHz as AMR-NB into the app's files directory.
	 */
	void createAudioRecorder() {

		mRecorder = new MediaRecorder();

		mRecorder.setOnErrorListener(this);
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

		mRecorder.setAudioSamplingRate(8000);

		mRecorder.setAudioChannels(1);

		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

		mRecorder.setAudioEncodingBitRate(512);
		mRecorder.setOutputFile(mView.getContext().getFilesDir() + "/audio.amr");

		mRecorder.setMaxFileSize(220000);
		// Reaching the 220000-byte limit ends the recording through the same path as releasing the
		// button, so the clip up to that point is kept.
		mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {

			@Override
			public void onInfo(MediaRecorder mr, int what, int extra) {
				if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
					Log.w(TAG, "Max file size reached, stopping recording");
					stopRecording();
				}
			}
		});
	}

	@Override
	public void onError(MediaRecorder mr, int what, int extra) {

		Log.e(TAG, "*********** ON ERROR");
		stopRecording();
	}

	/**
	 * Return true once the clip has been handed off; a true result makes the send button reset the
	 * widget.
	 */
	public abstract boolean sendRecordData(byte [] bytes);
	/**
	 * Chooses the dark or light drawables used throughout the widget.
	 */
	public abstract boolean isDarkTheme();

}
