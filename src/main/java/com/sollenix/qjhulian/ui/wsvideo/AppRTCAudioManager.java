/*
 * start must run before stop, because stop puts back the mode and speaker state that start saved;
 * without start it would restore the fields' defaults. Focus changes are only logged, and the
 * device is chosen once, at start, from the wired-headset state.
 */
package com.sollenix.qjhulian.ui.wsvideo;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import java.util.EnumSet;
import java.util.Set;

/**
 * 通话期间的音频设置（AppRTC 风格）：start() 保存原状态、申请音频焦点、切到通话模式，
 * 有耳机时用耳机，否则用扬声器，并报告所选设备；stop() 恢复原状态。
 */
public class AppRTCAudioManager {
    private static final String TAG = "AppRTCAudioManager";

    public enum AudioDevice { SPEAKER_PHONE, WIRED_HEADSET }

    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final AudioManager audioManager;
    /**
     * The same listener object goes to both request and abandon, which is how the system matches
     * the release to the request.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusChangeListener =
            focusChange -> Log.d(TAG, "onAudioFocusChange: " + focusChange);
    private int savedAudioMode;
    private boolean savedIsSpeakerPhoneOn;

    public static AppRTCAudioManager create(Context context) {
        return new AppRTCAudioManager(context);
    }

    private AppRTCAudioManager(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void start(AudioManagerEvents audioManagerEvents) {
        // A second start without stop saves the already changed state, so stop would then restore
        // communication mode.
        savedAudioMode = audioManager.getMode();
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        audioManager.requestAudioFocus(audioFocusChangeListener,
                AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        boolean headset = audioManager.isWiredHeadsetOn();
        audioManager.setSpeakerphoneOn(!headset);
        // With a headset the choice is WIRED_HEADSET and both devices are listed as available;
        // without one only SPEAKER_PHONE is listed.
        audioManagerEvents.onAudioDeviceChanged(headset ? AudioDevice.WIRED_HEADSET : AudioDevice.SPEAKER_PHONE,
                headset ? EnumSet.allOf(AudioDevice.class) : EnumSet.of(AudioDevice.SPEAKER_PHONE));
    }

    public void stop() {
        audioManager.setSpeakerphoneOn(savedIsSpeakerPhoneOn);
        audioManager.setMode(savedAudioMode);
        audioManager.abandonAudioFocus(audioFocusChangeListener);
    }
}
