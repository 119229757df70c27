/*
 * Checks MediaNotificationService, its static playback fields and the widget mix cards from both
 * directions: page calls through the bridge, and commands from notification actions, widget
 * requests and the MediaSession callback. Commands bound for the page are seen as recorded
 * __nativeDispatch script calls. Tests that inspect them first mark the engine ready via
 * pageReady. Persisted state lives in the "tuneflow_playback_prefs" SharedPreferences, which the
 * tests read and clear directly. Robolectric's main looper clock is advanced to reach the retry
 * and rollback timers.
 */
package com.quaderia.tuneflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.session.MediaSession;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

/** Section B: the playback service and its state. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {
    /**
     * Application context shared by every helper and assertion here.
     */
    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences prefs() {
        // The same preferences file the service persists to, so reading it checks what survives a
        // restart.
        return context().getSharedPreferences("tuneflow_playback_prefs", Context.MODE_PRIVATE);
    }

    /** Starts the service the way the app's own start request asks for. */
    private static ServiceController<MediaNotificationService> startService() {
        // Takes the start intent the app itself enqueued, then creates the service and delivers it
        // with flags 0 and startId 1.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(MediaNotificationService.class, started).create().startCommand(0, 1);
    }

    private static List<String> dispatched(Harness app) {
        // Keeps only the engine dispatch calls, in the order the page received them.
        return app.js.stream().filter(s -> s.contains("__nativeDispatch")).collect(Collectors.toList());
    }

    private static void pageReady(Harness app) {
        // drain runs the posted work, so anything queued before readiness is sent before the test
        // continues.
        app.bridge.notifyEngineReady();
        app.drain();
    }

    // B1 + B4
    @Test public void pageStateBecomesTheForegroundMediaNotification() {
        Harness app = Harness.launch();
        // By the later assertions, the arguments after the thumbnail are liked, shuffle, progress
        // percent, profile name and track id.
        app.bridge.updateMediaSession("밤편지", "아이유", true, false, "https://i.ytimg.com/vi/iuNight0001/hqdefault.jpg",
                true, false, 42, "노리", "iuNight0001");
        ServiceController<MediaNotificationService> controller = startService();
        MediaNotificationService service = controller.get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("밤편지", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("아이유", n.extras.getString(Notification.EXTRA_TEXT));
        // Three actions; the middle one reads pause while playing, and the media session token is
        // attached.
        assertEquals(3, n.actions.length);
        assertEquals("일시정지", n.actions[1].title);
        assertNotNull(n.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        WifiManager wifi = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
        // One Wi-Fi lock is held while playing; the next update with playing false releases it.
        assertEquals(1, shadowOf(wifi).getActiveLockCount());

        // B4: every value lands where updatePlaybackState's order puts it.
        assertTrue(MediaNotificationService.isLiked);
        assertFalse(MediaNotificationService.isShuffle);
        assertEquals(42, MediaNotificationService.progressPercent);
        assertEquals("노리", MediaNotificationService.currentProfileName);
        assertEquals("iuNight0001", MediaNotificationService.lastTrackId);
        assertEquals("밤편지", prefs().getString("pref_last_title", ""));
        assertTrue(prefs().getBoolean("pref_playing", false));

        app.bridge.updateMediaSession("밤편지", "아이유", false, false, "", true, false, 42, "노리", "iuNight0001");
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
        // That update enqueued another start; delivering it with startId 2 redraws the middle
        // action as play.
        controller.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
        assertEquals("재생", shadowOf(service).getLastForegroundNotification().actions[1].title);
    }

    @Test public void idleNotificationShowsTheLastTrackAndItsActionsReachTheEngine() throws Exception {
        Harness app = Harness.launch();
        MediaNotificationService.saveLastPlayedTrack(context(), "guest", "게스트",
                "{\"track_id\":\"iuLilac0001\",\"title\":\"라일락\",\"artist\":\"아이유\",\"position\":12.5}");
        // The current title is set to something else so the assertion proves the saved last track
        // is what the idle notification shows.
        MediaNotificationService.currentTitle = "NORI";
        MediaNotificationService service = Robolectric.buildService(MediaNotificationService.class).create().get();
        assertEquals("라일락", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

        pageReady(app);
        Notification n = shadowOf(service).getLastForegroundNotification();
        // Action 2 is next and action 0 is previous; their saved intents go straight to
        // onStartCommand.
        Intent next = shadowOf(n.actions[2].actionIntent).getSavedIntent();
        service.onStartCommand(next, 0, 2);
        service.onStartCommand(shadowOf(n.actions[0].actionIntent).getSavedIntent(), 0, 3);
        mediaSessionCallback(service).onPause();
        mediaSessionCallback(service).onSkipToNext();
        app.drain();
        List<String> sent = dispatched(app);
        // Dispatch order is NEXT, PREV, PAUSE, NEXT; the first carries last_track_id from the
        // saved state.
        assertTrue(sent.get(0).contains("(\"NEXT\","));
        assertTrue(sent.get(0).contains("\"last_track_id\":\"iuLilac0001\""));
        assertTrue(sent.get(1).contains("(\"PREV\","));
        assertTrue(sent.get(2).contains("(\"PAUSE\","));
        assertTrue(sent.get(3).contains("(\"NEXT\","));
    }

    /** The callback the service gave its MediaSession, as the system would call it. */
    private static MediaSession.Callback mediaSessionCallback(MediaNotificationService service) throws Exception {
        // Three private fields are followed: the service's mediaSession, the session's message
        // handler, and the handler's Callback; this depends on the framework's field names.
        java.lang.reflect.Field session = MediaNotificationService.class.getDeclaredField("mediaSession");
        session.setAccessible(true);
        java.lang.reflect.Field handler = MediaSession.class.getDeclaredField("mCallback");
        handler.setAccessible(true);
        Object messageHandler = handler.get(session.get(service));
        java.lang.reflect.Field callback = messageHandler.getClass().getDeclaredField("mCallback");
        callback.setAccessible(true);
        return (MediaSession.Callback) callback.get(messageHandler);
    }

    // B2
    @Test public void widgetCommandsBecomeEngineCommandsWithOptimisticState() {
        Harness app = Harness.launch();
        pageReady(app);
        // The first toggle is optimistic: buffering, not playing, and one PLAY; a second tap while
        // starting sends nothing.
        MediaNotificationService.sendCommand(context(), TuneFlowWidgetBase.ACTION_PLAY_PAUSE, null);
        assertTrue(MediaNotificationService.isBuffering);
        assertFalse(MediaNotificationService.isPlaying);
        MediaNotificationService.sendCommand(context(), TuneFlowWidgetBase.ACTION_PLAY_PAUSE, null);
        assertEquals("a repeated tap while starting is ignored", 1, dispatched(app).size());
        assertTrue(dispatched(app).get(0).contains("(\"PLAY\","));

        // After 2.5 s of looper time the same toggle sends PAUSE and clears buffering.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        MediaNotificationService.sendCommand(context(), TuneFlowWidgetBase.ACTION_PLAY_PAUSE, null);
        assertTrue(dispatched(app).get(1).contains("(\"PAUSE\","));
        assertFalse(MediaNotificationService.isBuffering);

        MediaNotificationService.sendCommand(context(), TuneFlowWidgetBase.ACTION_LIKE, null);
        MediaNotificationService.sendCommand(context(), TuneFlowWidgetBase.ACTION_SHUFFLE, null);
        // Like and shuffle flip locally as well as being dispatched.
        assertTrue(MediaNotificationService.isLiked);
        assertTrue(MediaNotificationService.isShuffle);
        Bundle mix = new Bundle();
        mix.putInt("mix_index", 3);
        MediaNotificationService.sendCommand(context(), TuneFlowWidgetBase.ACTION_PLAY_MIX, mix);
        MediaNotificationService.sendCommand(context(), "com.quaderia.tuneflow.WIDGET_UNKNOWN", null);
        List<String> sent = dispatched(app);
        // Five dispatches: PLAY, PAUSE, like, shuffle and PLAY_MIX with the bundle as JSON; the
        // unknown action adds none.
        assertEquals(5, sent.size());
        assertTrue(sent.get(4).contains("(\"PLAY_MIX\",{\"mix_index\":3})"));
    }

    // B3
    @Test public void playIsRetriedOnceAfterFifteenSilentSecondsThenRolledBack() {
        Harness app = Harness.launch();
        pageReady(app);
        int loads = app.js.size();
        MediaNotificationService.sendCommand(context(), MediaNotificationService.ACTION_PLAY, null);
        // At 14,999 ms still buffering; one more millisecond reaches 15 s and reloads the page.
        ShadowLooper.idleMainLooper(14_999, TimeUnit.MILLISECONDS);
        assertTrue(MediaNotificationService.isBuffering);
        String firstPage = shadowOf(app.webView).getLastLoadDataWithBaseURL().data;
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertTrue("page reloaded", shadowOf(app.webView).getLastLoadDataWithBaseURL().data != firstPage);
        // The reloaded page must report ready again before the retried PLAY goes out, making two
        // in all.
        pageReady(app);
        assertEquals(2, dispatched(app).stream().filter(s -> s.contains("(\"PLAY\",")).count());
        // Another 15 s without confirmation rolls back both buffering and playing.
        ShadowLooper.idleMainLooper(15_000, TimeUnit.MILLISECONDS);
        assertFalse(MediaNotificationService.isBuffering);
        assertFalse(MediaNotificationService.isPlaying);
    }

    @Test public void aConfirmationFromThePageCancelsTheRetry() {
        Harness app = Harness.launch();
        pageReady(app);
        MediaNotificationService.sendCommand(context(), MediaNotificationService.ACTION_PLAY, null);
        // The page reporting playing confirms the start, so 30 s later no retry or rollback has
        // happened.
        app.bridge.updateMediaSession("라일락", "아이유", true, false, "", false, false, 0, "노리", "iuLilac0001");
        ShadowLooper.idleMainLooper(30_000, TimeUnit.MILLISECONDS);
        assertTrue(MediaNotificationService.isPlaying);
        assertEquals(1, dispatched(app).size());
    }

    // B5
    @Test public void lastPlayedTrackIsKeptPerProfile() throws Exception {
        Harness app = Harness.launch();
        app.bridge.saveLastPlayedTrack("p1", "민지", "{\"track_id\":\"iuLilac0001\",\"title\":\"라일락\",\"artist\":\"아이유\","
                + "\"cover\":\"c\",\"position\":61.5,\"duration\":214}");
        // The returned state holds track_id, position and a nested track object; saving also sets
        // lastProfileName.
        JSONObject state = new JSONObject(app.bridge.getLastPlayedTrackState("p1"));
        assertEquals("iuLilac0001", state.getString("track_id"));
        assertEquals(61.5, state.getDouble("position"), 0.01);
        assertEquals("라일락", state.getJSONObject("track").getString("title"));
        assertEquals("민지", MediaNotificationService.lastProfileName);

        JSONObject other = new JSONObject(app.bridge.getLastPlayedTrackState("p2"));
        // A profile with no entry gets the most recent track of any profile.
        assertEquals("falls back to the last track of any profile", "iuLilac0001", other.getString("track_id"));
        prefs().edit().clear().commit();
        // With the preferences cleared, nothing is returned.
        assertEquals("", app.bridge.getLastPlayedTrackState("p2"));
        app.bridge.saveLastPlayedTrack("p1", "민지", "{\"track_id\":\"x\"}");
        // An entry holding only a track_id also yields an empty string.
        assertEquals("", app.bridge.getLastPlayedTrackState("p1"));
    }

    // B6
    @Test public void mixDataReplacesTheMixCards() {
        Harness app = Harness.launch();
        app.bridge.updateWidgetMixData("민지", "[{\"id\":\"m1\",\"title\":\"아침 믹스\",\"desc\":\"상쾌하게\"},{\"title\":\"밤 믹스\"},"
                + "{\"title\":\"3\"},{\"title\":\"4\"},{\"title\":\"5\"}]");
        // Five items give four cards; desc becomes subtitle, and an item without id gets mix_ plus
        // its index, "mix_1" for the second.
        assertEquals(4, TuneFlowWidgetBase.mixCards.size());
        assertEquals("상쾌하게", TuneFlowWidgetBase.mixCards.get(0).subtitle);
        assertEquals("mix_1", TuneFlowWidgetBase.mixCards.get(1).id);
        assertEquals("민지", TuneFlowWidgetBase.currentProfileName);
        assertTrue(prefs().getString("pref_mix_json", "").contains("아침 믹스"));
        // Input that is not JSON leaves the existing cards unchanged.
        app.bridge.updateWidgetMix("not json");
        assertEquals("아침 믹스", TuneFlowWidgetBase.mixCards.get(0).title);
        app.bridge.updateWidgetMix("[{\"title\":\"새 믹스\"}]");
        // A valid list replaces all cards, and updateWidgetMix keeps the profile name set earlier.
        assertEquals(1, TuneFlowWidgetBase.mixCards.size());
        assertEquals("민지", MediaNotificationService.currentProfileName);
    }

    // B7
    @Test public void aNewProcessReloadsSavedStateAndClearsAStalePlayingFlag() {
        // Resetting AppState acts as a fresh process with only the saved preferences left.
        AppState.reset();
        prefs().edit().putString("pref_title", "밤편지").putBoolean("pref_playing", true)
                .putString("pref_mix_json", "[{\"title\":\"저장된 믹스\"}]").commit();
        // Loading restores title and mix cards and clears playing both in memory and in the
        // preferences.
        MediaNotificationService.ensureStateLoaded(context());
        assertEquals("밤편지", MediaNotificationService.currentTitle);
        assertFalse(MediaNotificationService.isPlaying);
        assertFalse(prefs().getBoolean("pref_playing", true));
        assertEquals("저장된 믹스", TuneFlowWidgetBase.mixCards.get(0).title);
    }

    // B8
    @Test public void removingTheTaskKeepsPlayingAndStopEndsTheService() {
        Harness app = Harness.launch();
        ServiceController<MediaNotificationService> controller = Robolectric.buildService(MediaNotificationService.class).create();
        MediaNotificationService.isPlaying = true;
        // Removing the task while playing schedules an alarm and holds a wake lock.
        controller.get().onTaskRemoved(new Intent());
        AlarmManager alarms = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        // stop enqueues a start command; delivering it makes the service stop itself.
        MediaNotificationService.stop(context());
        controller.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
