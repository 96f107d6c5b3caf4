/*
 * Plays an in-memory sound clip for one view at a time and reports progress to an optional
 * callback. Play either starts a fresh MediaPlayer from the byte array or, for the same view
 * mid-clip, toggles pause and resume; mPosition and mDuration carry the playback point across
 * pauses and player rebuilds. While playing, a 200 ms Handler loop pushes the position to the
 * callback. A proximity wake lock and sensor listener are held only during playback, and a near or
 * far change rebuilds the player on the voice-call or music stream, resuming at the saved
 * position.
 */
package com.taltaren.ui;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaDataSource;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class MediaPlayerController implements SensorEventListener {
    private static String TAG = "MediaPlayerController";

    private Context mCtx;
    private int mStreamType = -1;
    private View mView = null;
    private OnStateChange mStateChangeCB = null;
    private Handler mHandler = new Handler();
    // Variables to position sound seek in correct point
    private int mDuration = 0; // sound duration (msec)
    private int mPosition = 0; // sound position (msec)
    private byte[] mSoundData = null; // sound data
    // Variables for stream modulation by proximity sensor
    PowerManager.WakeLock mProximityWL = null;
    SensorManager mSensorManager = null;
    Sensor mProximitySensor = null;
    private float mProximityMaxValue;

    /**
     * Callback with empty default methods for subclasses to override; setPauseState is called when
     * playback starts or resumes, setPlayState when it pauses, stops or completes, and
     * getSeekPosition supplies the starting millisecond for a fresh Play (default 0).
     */
    public static class OnStateChange {
        public void setPlayState(View v) {
        }

        public void setPauseState(View v) {
        }

        public void setSeekPosition(View v, int pos, int dur) {
        }

        public int getSeekPosition(View v, int dur) {
            return 0;
        }
    }

    /**
     * Runs every 200 ms while the player is playing, storing the position and passing it to the
     * callback; it stops rescheduling once playback is no longer active, and any exception also
     * ends the loop silently.
     */
    private Runnable mSeekUpdater = new Runnable () {
        @Override
        public void run ()
        {
            if (mView == null || mMediaPlayer == null)
                return;

            try {
                if (mMediaPlayer.isPlaying ()) {
                    mPosition = mMediaPlayer.getCurrentPosition ();

                    if (mStateChangeCB != null)
                        mStateChangeCB.setSeekPosition (mView, mPosition, mDuration);

                    mHandler.postDelayed (this, 200);
                }
            }
            catch (Exception e) {
                // consume exception;
            }
        }
    };

    /**
     * On natural end the view is reset and mPosition set to 0, so the next Play fails its resume
     * test and rebuilds the player from the start; the sensor and wake lock are dropped as well.
     */
    private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            setViewToNormalState();
            mPosition = 0;
            disableStreamSwitcher();
        }
    };

    /**
     * Starts as far, so the first near reading triggers a switch and a far reading does nothing.
     */
    private boolean mbProximityFar = true;

    private MediaPlayer mMediaPlayer = null;

    public MediaPlayerController (Context ctx) {
        mCtx = ctx;

        PowerManager pm = (PowerManager) mCtx.getSystemService(Context.POWER_SERVICE);
        // Proximity switching is set up only if the device supports the screen-off proximity wake
        // lock; the sensor may still be null, and both enable and disable guard it. The lock is
        // not reference counted, so one release undoes any number of acquires.
        if (pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            mProximityWL = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "com.taltaren.snd_player.proximity");
            mProximityWL.setReferenceCounted(false);
            mSensorManager = (SensorManager) mCtx.getSystemService(Context.SENSOR_SERVICE);
            mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        }
    }

    /**
     * Tears everything down: the updater is cancelled first so it cannot touch a released player,
     * stop errors (e.g. in an idle state) are ignored so reset and release still run, and the view
     * and callback are kept for setViewToNormalState.
     */
    public void StopAndRelease () {
        mHandler.removeCallbacks(mSeekUpdater);

        disableStreamSwitcher();

        try {
            if (mMediaPlayer != null) {
                try {
                    mMediaPlayer.stop();
                }
                catch (Exception e) {
                }
                mMediaPlayer.reset ();
                mMediaPlayer.release();
            }
        }
        catch (Exception e) {
        }

        mMediaPlayer = null;
        setViewToNormalState();

        mPosition = 0;
    }

    /**
     * Returns false when there is no player or the query throws instead of propagating the error.
     */
    public boolean isPlaying () {
        boolean bRet = false;

        try {
            if (mMediaPlayer != null) {
                bRet = mMediaPlayer.isPlaying();
            }
        }
        catch (Exception e) {
        }

        return bRet;
    }

    /**
     * Called only from onSensorChanged. MediaPlayer cannot change stream type once set up, so the
     * player is released and rebuilt from mSoundData on the chosen stream; the prepared listener
     * restarts playback at the saved mPosition and restarts the updater. The position is read only
     * if playing, so a paused switch keeps the position stored by Pause.
     */
    private void setStreamType (boolean bFar) {
        if (mMediaPlayer != null) {
            try {
                mHandler.removeCallbacks(mSeekUpdater);
                if (mMediaPlayer.isPlaying ()) mPosition = mMediaPlayer.getCurrentPosition ();

                mMediaPlayer.release();

                // Hardware volume keys are pointed at the same stream as the player so they adjust
                // what is heard.
                if (mCtx instanceof Activity)
                    ((Activity) mCtx).setVolumeControlStream (bFar ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL);

                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setOnCompletionListener (mCompletionListener);
                mMediaPlayer.setAudioStreamType (bFar ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL);
                mMediaPlayer.setLooping (false);
                setByteArray();

                mMediaPlayer.setOnPreparedListener (new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mMediaPlayer.start();
                        mMediaPlayer.seekTo(mPosition);

                        mHandler.postDelayed (mSeekUpdater, 200);
                    }
                });
                mMediaPlayer.prepare ();
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * The position is captured after pausing so a later resume in Play seeks back to it.
     */
    public void Pause ()
    {
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.pause ();
                mPosition = mMediaPlayer.getCurrentPosition ();
            }
        } catch (Exception e) {
        }
        disableStreamSwitcher ();
    }

    /**
     * Falls back to the stored mPosition when there is no player or it throws.
     */
    public int getCurrentPosition () {
        try {
            if (mMediaPlayer != null) {
                int nPosition = mMediaPlayer.getCurrentPosition();
                Log.w(TAG, "getCurrentPosition: " + nPosition);
                return nPosition;
            }
        } catch (Exception e) {
            Log.e(TAG, "getCurrentPosition", e);
        }
        return mPosition;
    }

    public int getDuration(){
        return mDuration;
    }

    /**
     * Loads mSoundData into the current player: from API 23 through ByteArrayMediaDataSource,
     * earlier through a temporary cache file whose descriptor is handed over before the file is
     * deleted. The caller must have created mMediaPlayer and set mSoundData.
     */
    private void setByteArray(){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mMediaPlayer.setDataSource(new ByteArrayMediaDataSource(mSoundData));
        }else {
            try {

                // create temp file that will hold byte array
                File tempMp3 = File.createTempFile("cache", "mp3", mCtx.getCacheDir());
                tempMp3.deleteOnExit();
                FileOutputStream fos = new FileOutputStream(tempMp3);
                fos.write(mSoundData);
                fos.close();

                // resetting mediaplayer instance
                mMediaPlayer.reset();

                FileInputStream fis = new FileInputStream(tempMp3);
                try {
                    mMediaPlayer.setDataSource(fis.getFD());
                } finally {
                    fis.close();
                    tempMp3.delete();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Resume path only when the same non-null view is passed, a player exists and 0 < mPosition <
     * mDuration; e.g. position 3000 of 10000 toggles pause or resume, while position 0 after
     * completion starts again from getSeekPosition. Empty or null data just stops playback.
     */
    public void Play (byte[] soundData, View v, OnStateChange callback) // null soundData is valid
    {
        try {
            if (v == null || mView != v || mMediaPlayer == null || mPosition <= 0 || mPosition >= mDuration) {
                StopAndRelease();

                mSoundData = null;
                mDuration = 0;

                if (soundData == null || soundData.length <= 0) return;

                mSoundData = soundData;

                mView = v;
                mStateChangeCB = callback;

                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setOnCompletionListener (mCompletionListener);
                setByteArray();

                try {
                    mMediaPlayer.prepare();

                    mPosition = 0;
                    // Duration comes from the player, falling back to parsing the bytes as AMR;
                    // with neither the clip is refused.
                    mDuration = mMediaPlayer.getDuration();
                    if (mDuration <= 0) mDuration = MediaPlayerController.getDurationAMR(mSoundData);

                    if (mDuration <= 0) {
                        Log.e(TAG, "Unable to get media duration");
                        StopAndRelease();
                        return;
                    }

                    if (mStateChangeCB != null) mPosition = mStateChangeCB.getSeekPosition(v, getDuration());

                    mMediaPlayer.seekTo(mPosition);

                    mMediaPlayer.start();
                } catch (Exception e) {
                    Log.e(TAG, "Failed to prepare and start player", e);
                    StopAndRelease();
                    return;
                }

                if (mStateChangeCB != null) mStateChangeCB.setPauseState(v);

                mHandler.postDelayed (mSeekUpdater, 200);

                enableStreamSwitcher ();
            } else {
                if (isPlaying()) {
                    Pause();

                    if (mStateChangeCB != null) mStateChangeCB.setPlayState(v);

                    disableStreamSwitcher();
                } else {
                    // Resumes and seeks to the saved position, which may have been moved by
                    // setCurrentPosition while paused.
                    mMediaPlayer.start();
                    mMediaPlayer.seekTo(mPosition);
                    if (mStateChangeCB != null) mStateChangeCB.setPauseState(v);

                    mHandler.postDelayed (mSeekUpdater, 200);

                    enableStreamSwitcher ();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace ();
        }
    }

    /**
     * Reports the stopped state for mView with position 0 so the seek display returns to the
     * start.
     */
    private void setViewToNormalState() {
        if (mStateChangeCB != null) {
            mStateChangeCB.setPlayState(mView);
            mStateChangeCB.setSeekPosition(mView, 0, getDuration());
        }
    }

    /**
     * Only stores the position; it takes effect on the next resume in Play.
     */
    public void setCurrentPosition (int pos) {
        mPosition = pos;
    }

    /**
     * Converts a fraction to milliseconds, e.g. 0.25 of 8000 gives 2000. It is skipped when the
     * player reports under 100 ms (including unknown durations), and it seeks immediately only
     * while playing; otherwise the value waits for resume. A ratio of 0 gives position 0, which
     * makes the next Play restart rather than resume.
     */
    public void setCurrentPosition (double ratio) {
        //Only set currentPositon to mediaPlayer if set currentPostion after playing
        if (mMediaPlayer != null) {
            int nDuration = mMediaPlayer.getDuration();

            if (nDuration >= 100) {
                mPosition = (int) (ratio * nDuration);
                if (mMediaPlayer.isPlaying()) mMediaPlayer.seekTo(mPosition);
            }
        }
    }

    public View getLastView(){
        return mView;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.values == null ||
                sensorEvent.values.length == 0) return;

        // Far means a reading above 5.0 or exactly the sensor's maximum range, for sensors that
        // report only near or max; e.g. max 5.0 with reading 5.0 is far, reading 0 is near.
        // Repeated readings in the same state return early so the player is rebuilt only on a
        // change.
        if (sensorEvent.values[0] > 5.0f ||
                sensorEvent.values[0] == mProximityMaxValue) {
            if (mbProximityFar) return;
            mbProximityFar = true;
        }
        else {
            if (!mbProximityFar) return;
            mbProximityFar = false;
        }

        setStreamType(mbProximityFar);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Registered only during playback; the maximum range is refreshed here because onSensorChanged
     * compares against it.
     */
    private void enableStreamSwitcher ()
    {
        if (mProximityWL != null && !mProximityWL.isHeld()) mProximityWL.acquire();

        if (mProximitySensor != null) {
            mProximityMaxValue = mProximitySensor.getMaximumRange();
            mSensorManager.registerListener(this, mProximitySensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    private void disableStreamSwitcher ()
    {
        // The wait-for-no-proximity flag keeps the screen off until the object moves away, instead
        // of lighting it while held to the ear.
        if (mProximityWL != null && mProximityWL.isHeld()) mProximityWL.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);

        if (mProximitySensor != null) {
            mSensorManager.unregisterListener(this);
        }
    }


    /**
     * Given a byte array of an amr audio file, get the file's duration. Return
     * the value in MS, or -1 if can't get it.
     */
    public static int getDurationAMR(byte[] data) {
        // Requires at least 8 bytes beginning with six fixed header bytes, else returns -1; null
        // data throws.
        final int MAGIC_SIZE = 6;
        if (data.length < 8 || data[0] != (byte) 35 || data[1] != (byte) 33
                || data[2] != (byte) 65 || data[3] != (byte) 77 || data[4] != (byte) 82
                || data[5] != (byte) 10)
            return -1;

        // each frame is 20 ms; frame sizes include the header byte
        int offset = MAGIC_SIZE;
        int duration = 0;
        int mode;
        // Indexed by the 4-bit frame mode taken from bits 3 to 6 of each frame's first byte; modes
        // 9 to 15 advance one byte. E.g. header plus two mode-7 frames: offset 6 to 38 to 70,
        // duration 40 ms. A trailing partial frame still counts 20 ms.
        final int[] FRAME_SIZES = new int[] {13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1};
        while (offset < data.length) {
            mode = (data[offset] >> 3) & 0x0F;
            offset += FRAME_SIZES[mode];
            duration += 20;
        }
        return duration;
    }

    /**
     * Gets the duration of the given audio data, in seconds. Supports AMR file format.
     */
    public static int getDuration(Context context, byte[] data) {
        // Returns whole seconds, truncated (1500 ms AMR gives 1). If the AMR check returned -1 and
        // the retriever then fails, the result is -1; it is 0 only if the AMR parse itself throws.
        int duration = 0;
        try {

            duration = MediaPlayerController.getDurationAMR(data);
            if (duration >= 0)
                return duration / 1000;

            MediaMetadataRetriever mp3tag = new MediaMetadataRetriever();
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mp3tag.setDataSource(new ByteArrayMediaDataSource (data));
                }else {
                    try {
                        // create temp file that will hold byte array
                        File tempMp3 = File.createTempFile("cache", "amr", context.getCacheDir());
                        tempMp3.deleteOnExit();
                        FileOutputStream fos = new FileOutputStream(tempMp3);
                        fos.write(data);
                        fos.close();

                        FileInputStream fis = new FileInputStream(tempMp3);
                        try {
                            mp3tag.setDataSource(fis.getFD());
                        } finally {
                            fis.close();
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                // Parsing throws when the retriever has no duration, landing in the catch below.
                return (int) (Long.parseLong(mp3tag.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000);
            } finally {
                mp3tag.release();
            }
        } catch (Exception e) {
            Log.e(TAG, "getDuration", e);
        }
        return duration;
    }


    /**
     * Serves the wrapped array to the media framework without copying it to disk; close has
     * nothing to free because the array stays owned by the caller.
     */
    public static class ByteArrayMediaDataSource extends MediaDataSource {
        final byte[] data;

        public ByteArrayMediaDataSource(byte[] data) {
            this.data = data;
        }

        @Override
        public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
            if (position >= data.length) {
                return -1;
            }
            // The read is clamped to the bytes left, e.g. length 100, position 90, size 20 copies
            // 10; a position past the end returns -1.
            if (position + size >= data.length) {
                size = data.length - (int) position;
            }
            System.arraycopy(data, (int) position, buffer, offset, size);
            return size;
        }

        @Override
        public long getSize() throws IOException {
            // The full array length, so the reported size never changes.
            return data.length;
        }

        @Override
        public void close() throws IOException {
        }
    }
}
