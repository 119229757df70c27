/*
 * Robolectric tests that launch the app through Harness, drive the bridge and the shadowed system
 * services, and check the page scripts recorded in Harness.js alongside the state the bridge
 * reports. They cover interruption by calls, voice recording and ringtone mode, which playback
 * usages count as other audio, the audio effect preset, the wake lock, when back belongs to the
 * page, and toasts with reload.
 */
package com.quaderia.tuneflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.PowerManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** Section D: audio interruption, effects, wake lock, back routing state, toasts and reload. */
@RunWith(RobolectricTestRunner.class)
public class AudioAndPageStateTest {
    /**
     * Exact scripts sent when an interruption starts and ends; the tests match them by equality
     * and count them.
     */
    private static final String INTERRUPTED = "if(window.onSystemAudioInterruption){window.onSystemAudioInterruption(true);}";
    private static final String RESUMED = "if(window.onSystemAudioInterruption){window.onSystemAudioInterruption(false);}";

    /**
     * Audio service of the Robolectric application, whose shadow the tests feed with recording and
     * playback setups.
     */
    private static AudioManager audio() {
        return (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    }

    // D1
    @Test public void aCallOrVoiceRecordingInterruptsThePage() {
        Harness app = Harness.launch();
        MediaNotificationService service = Robolectric.buildService(MediaNotificationService.class).create().get();
        ShadowAudioManager shadow = shadowOf(audio());
        // A call-type recording in another package must mark the page as interrupted.
        shadow.setActiveRecordingConfigurations(List.of(shadow.createActiveRecordingConfiguration(
                1, MediaRecorder.AudioSource.VOICE_COMMUNICATION, "com.example.call")), true);
        // The app reacts on the main looper, so the checks come only after its due tasks run.
        app.drain();
        assertTrue(app.js.contains(INTERRUPTED));
        assertTrue(app.bridge.isAudioInterrupted());
        // Swapping in a plain microphone recording must end the interruption.
        shadow.setActiveRecordingConfigurations(List.of(shadow.createActiveRecordingConfiguration(
                2, MediaRecorder.AudioSource.MIC, "com.example.memo")), true);
        app.drain();
        assertTrue(app.js.contains(RESUMED));
        assertFalse(app.bridge.isAudioInterrupted());

        // Ringtone mode alone interrupts again once the service is asked to refresh its state; the
        // count of 2 includes the call's earlier script.
        audio().setMode(AudioManager.MODE_RINGTONE);
        service.onStartCommand(new Intent(MediaNotificationService.ACTION_UPDATE_STATE), 0, 1);
        app.drain();
        assertEquals(2, app.js.stream().filter(INTERRUPTED::equals).count());
    }

    @Test public void otherAudioCountsOnlyForMediaLikeUsages() {
        Harness app = Harness.launch();
        // Alarm playback must not count as other audio, while game playback must.
        shadowOf(audio()).setActivePlaybackConfigurationsFor(List.of(
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build()));
        assertFalse(app.bridge.isOtherAudioActive());
        shadowOf(audio()).setActivePlaybackConfigurationsFor(List.of(
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build()));
        assertTrue(app.bridge.isOtherAudioActive());
    }

    // D2
    @Test public void audioEffectPresetIsReportedBack() {
        Harness app = Harness.launch();
        assertEquals("normal", app.bridge.getAudioEffect());
        // The preset name is stored and reported back verbatim.
        app.bridge.setAudioEffect("karaoke_key_up_2");
        assertEquals("karaoke_key_up_2", app.bridge.getAudioEffect());
        app.bridge.setAudioEffect("normal");
        assertEquals("normal", app.bridge.getAudioEffect());
    }

    // D3
    @Test public void wakeLockFollowsThePage() {
        Harness app = Harness.launch();
        app.bridge.setWakeLock(true);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // The lock must carry this tag and follow the page's on and off requests.
        assertEquals("TuneFlow:MusicPlaybackLock", shadowOf(lock).getTag());
        assertTrue(lock.isHeld());
        app.bridge.setWakeLock(false);
        assertFalse(lock.isHeld());
    }

    // D4
    @Test public void backIsHandledByThePageWhileAModalSearchOrSubTabIsOpen() {
        Harness app = Harness.launch();
        assertFalse(app.bridge.canHandleBack());
        // Modal state is counted: two opens and one close leave back with the page.
        app.bridge.notifyModalState(true);
        app.bridge.notifyModalState(true);
        app.bridge.notifyModalState(false);
        assertTrue(app.bridge.canHandleBack());
        app.bridge.notifyModalState(false);
        app.bridge.notifyModalState(false);
        assertFalse(app.bridge.canHandleBack());
        // After surplus closes, a single open suffices again, which shows the count stops at zero.
        app.bridge.notifyModalState(true);
        assertTrue("never counted below zero", app.bridge.canHandleBack());
        app.bridge.notifyModalState(false);

        // A non-null nav tab gives back to the page, and null takes it away.
        app.bridge.notifyNavTab("library");
        assertTrue(app.bridge.canHandleBack());
        app.bridge.notifyNavTab(null);
        assertFalse(app.bridge.canHandleBack());
    }

    // D5
    @Test public void toastsShowAndReloadLoadsThePageAgain() {
        Harness app = Harness.launch();
        app.bridge.showToast("안녕하세요");
        assertEquals("안녕하세요", ShadowToast.getTextOfLatestToast());
        // Reload must record a new loadDataWithBaseURL call; assertNotSame compares the records by
        // identity.
        Object before = shadowOf(app.webView).getLastLoadDataWithBaseURL();
        app.bridge.reloadApp();
        app.drain();
        assertNotSame(before, shadowOf(app.webView).getLastLoadDataWithBaseURL());
    }
}
