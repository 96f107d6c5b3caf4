/*
 * Declares the control protocol shared by the four media devices: function codes for the fn
 * argument, bit masks for the mode word, and the start/stop/getMode lifecycle that
 * MediaCallManager drives.
 */
package com.taltaren.call.media;

public interface MediaCtrl {
    static final int MEDIA_CTRL_FN_GET_SET_MODE = 0;

    static final int AUDIO_IN_CTRL_FN_GET_SET_MODE = MEDIA_CTRL_FN_GET_SET_MODE;
    static final int AUDIO_IN_CTRL_FN_REVERSE_MIC_MUTE = 1;
    /**
     * The low two bits select the device and bit 4 is a flag. Its meaning depends on direction:
     * mic mute for capture, loud speaker for playback.
     */
    static final int AUDIO_MODE_MASK_CAPTURE_DEVICE = 3;
    static final int AUDIO_MODE_MASK_MIC_MUTE = 4;

    static final int AUDIO_OUT_CTRL_FN_GET_SET_MODE = MEDIA_CTRL_FN_GET_SET_MODE;
    static final int AUDIO_OUT_CTRL_FN_REVERSE_SPEAKER = 1;
    static final int AUDIO_MODE_MASK_PLAY_DEVICE = AUDIO_MODE_MASK_CAPTURE_DEVICE;
    static final int AUDIO_MODE_MASK_SPEAKER_LOUD = AUDIO_MODE_MASK_MIC_MUTE;

    static final int VIDEO_IN_CTRL_FN_GET_SET_MODE = MEDIA_CTRL_FN_GET_SET_MODE;
    static final int VIDEO_IN_CTRL_FN_VIDEO_OFF = 1;
    static final int VIDEO_IN_CTRL_FN_SET_SURFACE = 2;
    static final int VIDEO_IN_CTRL_FN_FLIP_CAMERA = 3;
    /**
     * The quality mask spans four bits, while MediaCallManager compares only the low three bits
     * against a companion's quality level.
     */
    static final int VIDEO_MODE_MASK_QUALITY = 0xF;
    static final int VIDEO_MODE_MASK_VIDEO_OFF = 0x10;
    static final int VIDEO_MODE_MASK_CAMERA = 0x20;

    static final int VIDEO_OUT_CTRL_FN_GET_SET_MODE = MEDIA_CTRL_FN_GET_SET_MODE;
    static final int VIDEO_OUT_CTRL_FN_SET_SURFACE = 1;

    // Parameters have the meaning of MediaCallManager.MediaCtrl(dev, fn, arg, opaque).
    int control(MediaCallManager mcm, int fn, int arg, Object opaque);

    boolean is48kHz();
    boolean start();
    int getMode();
    void stop();
}
