/*
 * Decides whether the device is in a call or a voice-capture session, and tells the playback page
 * through a JavaScript hook. The static check looks first at the audio mode (in call, in
 * communication, ringtone), then at active recordings whose client source is a voice-call or
 * voice-communication source. start registers a recording callback and, on Android 12 (S) and
 * later, a mode listener, then runs refresh once; stop cancels the poll and unregisters both.
 * refresh reports to the page and re-posts itself every 500 ms while interrupted, playing or
 * buffering.
 */
package com.quaderia.tuneflow;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import java.util.List;

/**
 * Detects system-level microphone/telephony capture. It never reads or records
 * audio; every API below only reports that another source is active.
 */
final class AudioInterruptionMonitor {
    private final AudioManager audioManager;
    /**
     * Main-looper handler: recording callbacks, mode changes and the poll are all delivered on the
     * main thread through it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance, so removeCallbacks in refresh and stop can cancel the pending poll.
     */
    private final Runnable poll = this::refresh;
    /**
     * Last state sent to the page; it starts false, so nothing is reported until an interruption
     * is first seen.
     */
    private boolean interrupted;
    private AudioManager.OnModeChangedListener modeListener;
    private final AudioManager.AudioRecordingCallback recordingCallback =
            new AudioManager.AudioRecordingCallback() {
                @Override
                public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configs) {
                    refresh();
                }
            };

    AudioInterruptionMonitor(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    static boolean isInterrupted(Context context) {
        return isInterrupted((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
    }

    private static boolean isInterrupted(AudioManager manager) {
        // A missing audio service counts as no interruption.
        if (manager == null) return false;
        int mode = manager.getMode();
        if (mode == AudioManager.MODE_IN_CALL
                || mode == AudioManager.MODE_IN_COMMUNICATION
                || mode == AudioManager.MODE_RINGTONE) {
            return true;
        }
        // Any failure while querying recordings is swallowed and treated as no interruption.
        try {
            List<AudioRecordingConfiguration> configs = manager.getActiveRecordingConfigurations();
            for (AudioRecordingConfiguration config : configs) {
                // Only the four voice sources count; an ordinary microphone recording leaves the
                // result false.
                int source = config.getClientAudioSource();
                if (source == MediaRecorder.AudioSource.VOICE_COMMUNICATION
                        || source == MediaRecorder.AudioSource.VOICE_CALL
                        || source == MediaRecorder.AudioSource.VOICE_UPLINK
                        || source == MediaRecorder.AudioSource.VOICE_DOWNLINK) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    void start() {
        if (audioManager == null) return;
        audioManager.registerAudioRecordingCallback(recordingCallback, handler);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            modeListener = mode -> refresh();
            // handler::post serves as the Executor, so mode changes also run refresh on the main
            // thread.
            audioManager.addOnModeChangedListener(handler::post, modeListener);
        }
        // Pushes the current state and starts polling without waiting for the first callback.
        refresh();
    }

    void refresh() {
        // Clearing the queued poll first keeps at most one poll pending, whether refresh came from
        // the poll, a callback or a direct call.
        handler.removeCallbacks(poll);
        boolean active = isInterrupted(audioManager);
        // Reports on any change, and also on every refresh while active during playback; e.g.
        // active true, interrupted true and buffering true sends true again on each 500 ms poll.
        if (active != interrupted
                || (active && (MediaNotificationService.isPlaying || MediaNotificationService.isBuffering))) {
            interrupted = active;
            WebView webView = PlaybackEngine.peekWebView();
            if (webView != null) {
                webView.evaluateJavascript(
                        "if(window.onSystemAudioInterruption){window.onSystemAudioInterruption("
                                + active + ");}", null);
            }
            Log.i("PlaybackService", "[AUDIO_INTERRUPTION] active=" + active);
        }
        // Keep polling while interrupted or playing, in case no callback arrives.
        if (active || MediaNotificationService.isPlaying || MediaNotificationService.isBuffering) {
            handler.postDelayed(poll, 500L);
        }
    }

    /**
     * The poll is cancelled before the null check because refresh can still post it when
     * audioManager is null.
     */
    void stop() {
        handler.removeCallbacks(poll);
        if (audioManager == null) return;
        audioManager.unregisterAudioRecordingCallback(recordingCallback);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && modeListener != null) {
            audioManager.removeOnModeChangedListener(modeListener);
        }
    }
}
