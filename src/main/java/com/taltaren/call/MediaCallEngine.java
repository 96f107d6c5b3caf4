/*
 * Runs the device-side audio of a call around a MediaCallManager that the constructor creates and
 * that decodes the manager's state callbacks into the onMediaStateChange and onMediaError hooks.
 * Callers start and stop the media engine, set per-call defaults and send control values through
 * MediaCtrl; several of those paths then re-apply the speaker route and the proximity wake lock.
 * Audio focus, audio mode and routing are claimed only while no telecom connection is active and
 * no companion media is set; when either holds, telecom or the companion side owns the audio. The
 * user's mute and telecom's mute are kept as two flags and merged into one microphone mute bit, so
 * clearing either alone never unmutes while the other is still set. Ringtone, vibration and tone
 * players are held in fields until StopTones ends them, and Release tears everything down.
 */
package com.taltaren.call;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telecom.CallAudioState;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.taltaren.R;
import com.taltaren.call.media.MediaCallManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Implements the focus listener so the same object can be passed both to the legacy
 * requestAudioFocus call and to the focus request built on API 26 and later.
 */
public abstract class MediaCallEngine implements AudioManager.OnAudioFocusChangeListener {
    /**
     * GetCallingState reports one of these in its low byte, and AdjustProximity compares that byte
     * against STATE_WAITING.
     */
    public static final int STATE_IDLE              = 0;
    public static final int STATE_RINGING           = 1;
    public static final int STATE_CALLING           = 2;
    public static final int STATE_WAITING           = 3;
    public static final int STATE_CONV              = 4;
    /**
     * Codes passed to onMediaError, either decoded from a negative manager state or raised here
     * directly, as with ERROR_NO_VIDEO_SUPPORT.
     */
    public static final int ERROR_BAD_COMMUNICATION = 1;
    public static final int ERROR_BAD_PROTOCOL      = 2;
    public static final int ERROR_REMOTE_HANGUP     = 3;
    public static final int ERROR_NO_VIDEO_SUPPORT  = 4;
    public static final int ERROR_NOT_FOUND         = 5;
    public static final int ERROR_NOT_ANSWERED      = 6;
    public static final int ERROR_UNKNOWN_CRYPTO    = 7;
    public static final int ERROR_NO_PRIV_KEY       = 8;
    public static final int ERROR_BAD_PRIV_KEY      = 9;  //invalid private key
    public static final int ERROR_DECRYPTION_FAILURE= 10;
    public static final int ERROR_MISSING_SIGNATURE = 11; // missing signature
    public static final int ERROR_BAD_SIGNATURE     = 12; // invalid signature
    public static final int ERROR_PUBKEY_MISSING    = 13;
    public static final int ERROR_PUBKEY_NOT_CONFIRMED = 14;
    public static final int ERROR_BAD_PUBKEY        = 15;
    public static final int ERROR_SESSION_KEY_MISMATCH = 16;
    public static final int ERROR_BAD_MEDIA         = 17;
    /**
     * Media failures count down from the base: manager failure code f becomes 511 - f, so these
     * codes stay below 512 and apart from the abonent codes at 256 and up.
     */
    public static final int ERROR_MEDIA_BASE        = 512;
    public static final int ERROR_OK                = 0;
    public static final int ERROR_ABONENT_HAS_NO_VIDEO      = 255;
    public static final int ERROR_ABONENT_STATE     = 256;
    /**
     * Shares the value 256 with ERROR_ABONENT_STATE, so a receiver cannot tell the two apart.
     */
    public static final int ERROR_ABONENT_BUSY      = ERROR_ABONENT_STATE;
    public static final int ERROR_ABONENT_MISSING   = 257;
    public static final int ERROR_ABONENT_OFFLINE   = 258;
    public static final int ERROR_ABONENT_PUBKEY    = 259;
    public static final int ERROR_ABONENT_EOS       = 260;
    public static final int ERROR_MEDIA_FAILURE     = ERROR_MEDIA_BASE - 1 - MediaCallManager.FAILURE_MEDIA_BROKEN;
    public static final int ERROR_MEDIA_CRYPTO      = ERROR_MEDIA_BASE - 1 - MediaCallManager.FAILURE_CRYPTO;
    public static final int ERROR_MEDIA_TCPBRIDGE_NET     = ERROR_MEDIA_BASE - 1 - MediaCallManager.FAILURE_TCPBRIDGE_NET;
    public static final int ERROR_MEDIA_TCPBRIDGE_PROTO   = ERROR_MEDIA_BASE - 1 - MediaCallManager.FAILURE_TCPBRIDGE_PROTO;
    public static final int ERROR_MEDIA_TCPBRIDGE_NOLINK  = ERROR_MEDIA_BASE - 1 - MediaCallManager.FAILURE_TCPBRIDGE_NOMAP;
    private static final String TAG = "MediaCallEngine";
    private static boolean mbDEBUG = false;
    /**
     * Starts true and is cleared only by the probe in the constructor; when false, calls default
     * to the loudspeaker and the legacy route path forces speakerphone on.
     */
    private boolean mHaveEarpiece = true;
    /**
     * Ringtone, vibrator and looping tone player are each held only while active; StopTones stops
     * them and sets them back to null.
     */
    Ringtone mRingPlayer = null;
    Vibrator mVibrator = null;
    MediaPlayer mTonePlayer = null;
    private Context mCtx;
    private MediaCallManager mMediaManager;
    /**
     * Mute requested by the user through MediaCtrl; the microphone bit is set while either this or
     * the telecom flag is true.
     */
    private boolean mUserMicrophoneMuted;
    private boolean mTelecomMicrophoneMuted;
    private AudioManager mAudioManager;
    /**
     * True only while this class holds focus that it requested itself; it keeps focus from being
     * requested or abandoned twice.
     */
    private boolean mOwnAudioFocus;
    /**
     * Null when the device lacks proximity screen-off locks; it is not reference counted, so one
     * release undoes any number of acquires.
     */
    private PowerManager.WakeLock mProximityWL;
    /**
     * Built only on API 26 and later; older versions request and abandon focus through the
     * listener instead.
     */
    private AudioFocusRequest mAudioFocusRequest;

    public MediaCallEngine(Context ctx) {
        this.mCtx = ctx;
        this.mAudioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);

        PowerManager powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // The proximity lock is optional: every user checks the field for null before touching it.
        if (powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            mProximityWL = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "taltaren:proximity");
            mProximityWL.setReferenceCounted(false);
        } else {
            mProximityWL = null;
        }

        // The earpiece probe runs only on devices with no phone radio and reads hidden
        // AudioManager members by reflection; any failure there is swallowed and leaves the
        // earpiece assumed present.
        mHaveEarpiece = true;
        try {
            TelephonyManager tm= (TelephonyManager) mCtx.getSystemService(Context.TELEPHONY_SERVICE);
            if(tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                Method getDevicesForStream = AudioManager.class.getMethod("getDevicesForStream", int.class);
                Field DEVICE_OUT_EARPIECE = AudioManager.class.getField("DEVICE_OUT_EARPIECE");
                int iEarpiece = DEVICE_OUT_EARPIECE.getInt(null);
                int earpieceFlags = (Integer) getDevicesForStream.invoke(mAudioManager, AudioManager.STREAM_VOICE_CALL);
                // All bits of the earpiece flag must be present in the device mask returned for
                // the voice call stream.
                mHaveEarpiece = (earpieceFlags & iEarpiece) == iEarpiece;
            }
        } catch(Throwable t) {    }
        Log.i(TAG, "Have earpiece: " + mHaveEarpiece);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Transient exclusive focus with no delayed grant; changes are reported to
            // onAudioFocusChange.
            mAudioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                    .setAudioAttributes(MediaCallManager.mAudioAttributes)
                    .setAcceptsDelayedFocusGain(false)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(this)
                    .build();
        }

        // The manager reports errors as negative modes encoded as -(code + 1), so -1 decodes to 0
        // and -18 to ERROR_BAD_MEDIA (17); exceptions from either hook are logged here and never
        // reach the manager.
        mMediaManager = new MediaCallManager(mCtx) {
            @Override
            protected void onStateChange(int iMode) {
                try {
                    if (iMode < 0) {
                        iMode = -iMode - 1;
                        Log.e(TAG, "onStateChange > Error code: " + iMode);
                        MediaCallEngine.this.onMediaError(iMode);
                    } else {
                        MediaCallEngine.this.onMediaStateChange(iMode);
                    }
                }
                catch(Exception ex) {
                    Log.e(TAG, "MediaCallManager > onStateChange", ex);
                }
            }
        };
    }

    public boolean haveEarpiece() {
        return mHaveEarpiece;
    }

    /**
     * Order matters: tones stop first, then StopMediaEngine plays the end tone unless companion
     * media is set and finalizes the manager. The lock is released waiting for the proximity
     * sensor to clear, so the screen stays off until the phone moves away from the face.
     */
    public void Release() {
        StopTones();
        StopMediaEngine();
        mMediaManager.Finalize();

        PowerManager.WakeLock proximityWL = mProximityWL;
        if (proximityWL != null && proximityWL.isHeld()) {
            proximityWL.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
        }
    }

    public String getCallMediaStat() {
        return mMediaManager.getStatistics();
    }

    //*===================================================================================
    public void AdjustProximity() {
        // With companion media, audio is not at the ear, so the lock is dropped whatever the call
        // state.
        if (mMediaManager.hasCompanionMedia()) {
            ProximityOff();
            return;
        }

        PowerManager.WakeLock proximityWL = mProximityWL;
        if(proximityWL == null) return;

        // control type 1 is the sound out route, bit 4 means loudspeaker
        boolean bSpeaker = (MediaCtrl(1, 0, -1, null) & 4) > 0;

        int iCallState = GetCallingState();
        // The low byte must be past STATE_WAITING and bit 0x100 clear: 0x004 counts as really
        // calling, while 0x104 and 0x003 do not.
        boolean bReallyCalling = (iCallState & 0xff) > STATE_WAITING && (iCallState & 0x100) == 0;
        // The screen is blanked by proximity only for an active call on the earpiece; the
        // loudspeaker or any earlier state releases the lock.
        if(bReallyCalling && !bSpeaker) {
            if(!proximityWL.isHeld()) {
                proximityWL.acquire();
            }
        } else {
            if(proximityWL.isHeld()) {
                proximityWL.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
            }
        }
    }

    public void ProximityOff() {
        PowerManager.WakeLock proximityWL = mProximityWL;
        if (proximityWL == null || !proximityWL.isHeld()) {
            return;
        }
        proximityWL.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
    }

    /**
     * Applies the route bit in order of precedence: an active telecom connection on API 26 and
     * later receives 1 for speaker and 0 for earpiece; otherwise API 31 and later selects a
     * communication device; older versions use speakerphone with SCO off; without an earpiece,
     * speakerphone is always forced on.
     */
    private void AdjustSoundOutRoute() {
        if (mMediaManager.hasCompanionMedia()) {
            return;
        }

        boolean bSpeaker = (mMediaManager.MediaCtrl(1, 0, -1, null) & 4) > 0;

        TaltarenConnection connection = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            connection = TaltarenConnectionService.getActiveConnection();
        }

        if (connection != null) {
            connection.requestAudioRoute(bSpeaker ? 1 : 0);
            // Returns before the log line, so only non-telecom routing is logged.
            return;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                setCommunicationDeviceCompat(bSpeaker);
            } else if (mHaveEarpiece) {
                mAudioManager.setBluetoothScoOn(false);
                mAudioManager.setSpeakerphoneOn(bSpeaker);
            } else {
                mAudioManager.setSpeakerphoneOn(true);
            }
        }
        Log.d(TAG, "AdjustSoundOutRoute: loud=" + bSpeaker);
    }

    /**
     * Chooses the first output device whose type matches the wanted built-in speaker or earpiece
     * and falls back when none is found.
     */
    private void setCommunicationDeviceCompat(boolean speaker) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int targetType = speaker ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                    : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
            AudioDeviceInfo[] devices = mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            AudioDeviceInfo target = null;
            for (AudioDeviceInfo device : devices) {
                if (device.getType() == targetType) {
                    target = device;
                    break;
                }
            }
            if (target != null) {
                boolean ok = mAudioManager.setCommunicationDevice(target);
                Log.d(TAG, "setCommunicationDevice(" + (speaker ? "SPEAKER" : "EARPIECE") + "): " + ok);
            } else if (!speaker && mHaveEarpiece) {
                mAudioManager.setSpeakerphoneOn(false);
                Log.w(TAG, "Earpiece device not found, using legacy setSpeakerphoneOn(false)");
            } else {
                // Reached when the earpiece is wanted on a device judged to have none, or when no
                // speaker device was listed; the first built-in speaker found, if any, is chosen.
                for (AudioDeviceInfo device : devices) {
                    if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                        mAudioManager.setCommunicationDevice(device);
                        Log.d(TAG, "Fallback to speaker");
                        break;
                    }
                }
            }
        }
    }

    private void clearCommunicationDevice() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mAudioManager.clearCommunicationDevice();
            Log.d(TAG, "clearCommunicationDevice");
        }
    }

    /**
     * Focus changes are only logged; losing focus does not stop tones or change the route.
     */
    @Override
    public void onAudioFocusChange(int i) {
        Log.i(TAG, "********************* Audio focus changed: " + i);
    }

    /**
     * Returns true without requesting anything when companion media is set or when focus is
     * already held. With an active telecom connection, focus held here is given up because telecom
     * manages it. After a grant, the mode is set to communication before routing, so the route is
     * applied in that mode.
     */
    public boolean RequestAudioFocus() {
        if (mMediaManager.hasCompanionMedia()) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (TaltarenConnectionService.getActiveConnection() != null) {
                useTelecomAudioFocus();
                return true;
            }
        }
        if (mOwnAudioFocus) return true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mAudioManager.requestAudioFocus(mAudioFocusRequest) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.w(TAG, "Failed get request audio focus");
                return false;
            }
        } else if (mAudioManager.requestAudioFocus(this, AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.w(TAG, "Failed get request audio focus");
            return false;
        }
        mOwnAudioFocus = true;

        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        AdjustSoundOutRoute();

        Log.i(TAG, "Got audio focus");
        return true;
    }

    /**
     * Only abandons focus; unlike AbandonAudioFocus, it leaves the audio mode, the route and any
     * tones as they are.
     */
    public void useTelecomAudioFocus() {
        if (!mOwnAudioFocus) return;
        mOwnAudioFocus = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mAudioManager.abandonAudioFocusRequest(mAudioFocusRequest);
        } else {
            mAudioManager.abandonAudioFocus(this);
        }
    }

    /**
     * Records telecom's mute and route in the manager without asking telecom for a route again,
     * since it writes the manager directly instead of going through AdjustSoundOutRoute.
     * CallAudioState needs API 23, so older versions and a null state do nothing.
     */
    public synchronized void applyTelecomAudioState(CallAudioState audioState) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || audioState == null) {
            return;
        }

        mTelecomMicrophoneMuted = audioState.isMuted();

        // control type 0 is the microphone, bit 4 means muted
        int micMode = mMediaManager.MediaCtrl(0, 0, -1, null);
        // Telecom unmuting does not override the user's mute: with the user muted, the bit stays
        // set.
        if (mUserMicrophoneMuted || mTelecomMicrophoneMuted) {
            micMode |= 4;
        } else {
            micMode &= ~4;
        }
        mMediaManager.MediaCtrl(0, 0, micMode, null);

        int outRoute = mMediaManager.MediaCtrl(1, 0, -1, null);
        // Any route other than speaker, such as earpiece, Bluetooth or wired headset, clears the
        // loudspeaker bit.
        if (audioState.getRoute() == CallAudioState.ROUTE_SPEAKER) {
            outRoute |= 4;
        } else {
            outRoute &= ~4;
        }
        mMediaManager.MediaCtrl(1, 0, outRoute, null);
        // The route bit may have changed, so the proximity lock is re-evaluated.
        AdjustProximity();
    }

    /**
     * Tones are stopped even when focus is not held. Each later restore step is guarded on its
     * own, so a failure in one does not skip the rest.
     */
    public void AbandonAudioFocus() {
        try {
            StopTones();
        } catch (RuntimeException e) {
            Log.e(TAG, "Cannot stop tones while releasing focus", e);
        }

        if (!mOwnAudioFocus) {
            return;
        }

        mOwnAudioFocus = false;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mAudioManager.abandonAudioFocusRequest(mAudioFocusRequest);
            } else {
                mAudioManager.abandonAudioFocus(this);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "Cannot abandon audio focus", e);
        }

        try {
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
        } catch (RuntimeException e) {
            Log.e(TAG, "Cannot restore audio mode", e);
        }

        // API 31 and later undoes setCommunicationDevice, while older versions turn speakerphone
        // off.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                clearCommunicationDevice();
            } else {
                mAudioManager.setSpeakerphoneOn(false);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "Cannot restore audio route", e);
        }

        Log.d(TAG, "Released audio focus");
    }

    //*===================================================================================
    public synchronized void setMediaDefaults(boolean bVideoStream, int iTransProto, int iVideoCaps) {
        mUserMicrophoneMuted = false;
        mTelecomMicrophoneMuted = false;

        int sndMode = bVideoStream ? 3 : iTransProto;
        mMediaManager.MediaCtrl(0, 0, sndMode, null);

        bVideoStream = bVideoStream || !mHaveEarpiece;
        Log.d(TAG, "Default sound loud: " + bVideoStream);
        sndMode = bVideoStream ? 4 : 0;
        mMediaManager.MediaCtrl(1, 0, sndMode, null);
        mMediaManager.MediaCtrl(2, 0, iVideoCaps, null);
        mMediaManager.MediaCtrl(3, 0, 0, null);
    }

    //*===================================================================================
    public void StartRingtone(boolean bVibro) {
        StopTones();

        int ringerMode = mAudioManager.getRingerMode();
        if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
            Log.d(TAG, "StartRingtone > Silent mode, skipping ringtone and vibration");
            return;
        }
        if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            try {
                Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                if(defaultUri == null) {
                    Log.e(TAG, "Default ringtone not found");
                } else {
                    mRingPlayer = RingtoneManager.getRingtone(mCtx, defaultUri);
                    mRingPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
                        mRingPlayer.play();
                    Log.d(TAG, "StartRingtone > Playing ringtone");
                }
            } catch(Exception ex) {
                Log.e(TAG, "StartRingtone > Failed to play ringtone", ex);
                // A failed ringtone leaves no player behind, so StopTones has nothing to stop.
                mRingPlayer = null;
            }
        }
        if(bVibro && (ringerMode == AudioManager.RINGER_MODE_VIBRATE || ringerMode == AudioManager.RINGER_MODE_NORMAL)) {
            mVibrator = (Vibrator) mCtx.getSystemService(Context.VIBRATOR_SERVICE);
            if(mVibrator != null && mVibrator.hasVibrator()) {
                      /*
                        args:
                        1. zero, vibro always starts
                        2. period of vibration, in milliseconds
                        3. period without vibration, in milliseconds
                    */
                mVibrator.vibrate(new long[] {0, 1000, 500}, 0);
                Log.d(TAG, "StartRingtone > Vibrating");
            } else {
                mVibrator = null;
            }
        }
    }

    /**
     * The wait tone loops and the media change tone plays once, both in the shared tone player;
     * the busy and end tones are one-shot players that StopTones cannot reach.
     */
    public void StartWaitCallTone(boolean bTaltarenTone) {
        int iResId = bTaltarenTone ? R.raw.bq_calling : R.raw.cl_calling;
        StartToneImpl(iResId, true);
    }

    public void StartMediaChangeTone(boolean bTaltarenTone) {
        int iResId = bTaltarenTone ? R.raw.bq_media_change : R.raw.cl_media_change;
        StartToneImpl(iResId, false);
    }

    public void StartBusyCallTone(boolean bTaltarenTone) {
        int iResId = bTaltarenTone ? R.raw.bq_call_busy : R.raw.cl_call_busy;
        StartToneAsyncImpl(iResId);
    }

    private void StartCallEndTone(boolean bTaltarenTone) {
        int iResId = bTaltarenTone ? R.raw.bq_call_end : R.raw.cl_call_end;
        StartToneAsyncImpl(iResId);
    }

    //*===================================================================================
    // one-shot tone, the player releases itself on completion
    private void StartToneAsyncImpl(int iResId) {
        // The player is local and never stored, so it lives until its completion callback releases
        // it, or is released at once if loading or the synchronous prepare fails.
        MediaPlayer tonePlayer = new MediaPlayer();
        tonePlayer.setLooping(false);
        tonePlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);

        tonePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.release();
            }
        });

        try {
            AssetFileDescriptor afd = mCtx.getResources().openRawResourceFd(iResId);
            try {
                tonePlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }
            tonePlayer.prepare();
            tonePlayer.start();
        } catch(Exception ignore) {
            tonePlayer.release();
        }
    }

    //*===================================================================================
    private void StartToneImpl(int iResId, boolean bLooped) {
        StopTones();

        mTonePlayer = new MediaPlayer();
        mTonePlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.start();
            }
        });
        mTonePlayer.setLooping(bLooped);
        mTonePlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        try {
            AssetFileDescriptor afd = mCtx.getResources().openRawResourceFd(iResId);
            try {
                mTonePlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }
            mTonePlayer.prepareAsync();
        } catch(Exception ignore) {
            mTonePlayer.release();
        }

        int iCurrentSnd = mMediaManager.MediaCtrl(1, 0, -1, null);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || TaltarenConnectionService.getActiveConnection() == null) {
            mAudioManager.setSpeakerphoneOn((iCurrentSnd & 4) > 0);
        }
    }

    //*===================================================================================
    public void StopTones() {
        if(mVibrator != null) {
            mVibrator.cancel();
            mVibrator = null;
        }
        try {
            if(mRingPlayer != null) {
                mRingPlayer.stop();
                mRingPlayer = null;
            }
        }
        finally {
            mRingPlayer = null;
        }

        if(mTonePlayer != null) {
            try {
                if(mTonePlayer.isPlaying()) {
                    mTonePlayer.stop();
                }
            } catch(Exception ex) {
                    Log.e(TAG, "Stopping tone player: " + ex.getMessage());
            }
            finally {
                mTonePlayer.release();
                mTonePlayer = null;
            }
        }
    }

    //*===================================================================================
    public void AddAudioSendStream() {
        Log.w(TAG, "Adding audio send stream");
        // Voice is always sent as Opus.
        mMediaManager.AddAudioSendStream(MediaCallManager.PAYLOAD_TYPE_OPUS);
    }

    //*===================================================================================
    public void AddVideoSendStream(int iCapsToNotify) {
        // Does nothing if a video stream already exists.
        if(mMediaManager.isVideoStreamAdded()) {
            return;
        }
        Log.w(TAG, "Adding video send stream with handshake level: " + iCapsToNotify);
        // keep the current handshake value except its low three bits
        iCapsToNotify = iCapsToNotify | (mMediaManager.MediaCtrl(2, 0, -1, null) & (~0x07));
        mMediaManager.MediaCtrl(2, 0, iCapsToNotify, null);
        if(!mMediaManager.AddVideoSendStream(MediaCallManager.PAYLOAD_TYPE_VP9)) {
            Log.w(TAG, "onStateChange > failed to add video stream, notify other side to cancel call");
            // The failure goes straight to the error hook, the same path used for decoded manager
            // errors.
            onMediaError(ERROR_NO_VIDEO_SUPPORT);
        }
    }

    //*===================================================================================
    protected void onMediaStateChange(int iMode) { }
    protected void onMediaError(int iErrorCode) { }

    /**
     * A negative transport means none is known and gives null; values outside 0 to 3 give "?/?".
     */
    public synchronized String getMediaProto() {
        if(mMediaManager == null) return null;

        int iTransMode = mMediaManager.getTransport();
        if(iTransMode < 0) return null;

        switch(iTransMode) {
            case 0:    return "TCP/SERVER";
            case 1:    return "UDP/DIRECT";
            case 2:    return "UDP/NAT";
            case 3:    return "UDP/SERVER";
            default:   break;
        }
        return "?/?";
    }

    /**
     * Only when the manager accepts the companion media does the phone give up its own audio: the
     * proximity lock is dropped and focus, mode and route are restored. A refusal leaves
     * everything unchanged.
     */
    public synchronized boolean setCompanionMedia(MediaCallManager.CompanionMedia mediaType) {
        if (!mMediaManager.setCompanionMedia(mediaType)) {
            return false;
        }
        ProximityOff();
        AbandonAudioFocus();
        return true;
    }

    public boolean hasCompanionMedia() {
        return mMediaManager.hasCompanionMedia();
    }

    public synchronized void clearCompanionMedia(MediaCallManager.CompanionMedia mediaType) {
        mMediaManager.clearCompanionMedia(mediaType);
    }

    /**
     * Delegates to the manager; RequestAudioFocus, routing and proximity are not re-run here.
     */
    public synchronized boolean restoreCompanionMedia(MediaCallManager.CompanionMedia removedMedia,
                                                      MediaCallManager.CompanionMedia fallbackMedia) {
        return mMediaManager.restoreCompanionMedia(removedMedia, fallbackMedia);
    }

    public synchronized boolean abortPreparedCompanionMedia(MediaCallManager.CompanionMedia mediaType) {
        return mMediaManager.abortPreparedCompanionMedia(mediaType);
    }

    public boolean injectCompanionAudio(MediaCallManager.CompanionMedia mediaType, short[] pcm) {
        return mMediaManager.injectCompanionAudio(mediaType, pcm);
    }

    public boolean injectCompanionVideo(MediaCallManager.CompanionMedia mediaType, byte[] avcc,
                                        int keyframe, int width, int height) {
        return mMediaManager.injectCompanionVideo(mediaType, avcc, keyframe, width, height);
    }

    //*===================================================================================
    public synchronized boolean StartMediaEngine(byte []sessionKey, boolean bEncrypt, boolean bVideoStream) {
        StopTones();
        try {
            if(mMediaManager.Initialize(sessionKey, bEncrypt, bVideoStream)) {
                Log.w(TAG, "Media subsystem started");
                return true;
            }
            Log.e(TAG, "StartMediaEngine > Failed to start initialization of media manager");
        } catch (Exception ex) {
            Log.e(TAG, "Failed to create media manager", ex);
        }
        return false;
    }

    //*===================================================================================
    public synchronized void StopMediaEngine() {
        Log.i(TAG, "StopMediaEngine > signalled to stop media engine");
        if(!mMediaManager.hasCompanionMedia()) {
            StartCallEndTone(false);
        }
        mMediaManager.Finalize();
        Log.i(TAG, "StopMediaEngine > signalled to stop media engine");
    }

    //*===================================================================================
    // type 0 with index 1 toggles the user's microphone mute,
    // type 1 with index 1 also re-applies the sound route and proximity
    public synchronized int MediaCtrl(int iType, int iIndex, int iValue, Object obj) {
        if(iType == 0 && iIndex == 1) {
            mUserMicrophoneMuted = !mUserMicrophoneMuted;
            int mode = mMediaManager.MediaCtrl(iType, 0, -1, null);
            if (mUserMicrophoneMuted || mTelecomMicrophoneMuted) {
                mode |= 4;
            } else {
                mode &= ~4;
            }
            mMediaManager.MediaCtrl(iType, 0, mode, null);
            return mode & 4;
        }

        iValue = mMediaManager.MediaCtrl(iType, iIndex, iValue, obj);
        if(iType == 1 && iIndex == 1) {
            Log.e(TAG, "-------------- HERE 1");
            AdjustSoundOutRoute();
            AdjustProximity();
        }
         return iValue;
    }

    /**
     * The low byte holds a STATE_ value; bit 0x100 set means the call is not treated as active for
     * proximity.
     */
    protected abstract int GetCallingState();
    protected abstract int GetMicrophoneType();
 }
