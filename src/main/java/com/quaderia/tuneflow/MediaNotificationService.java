/*
 * Runs a foreground media service that mirrors playback state, held in static fields, into a
 * notification, a MediaSession for lock-screen and media-button control, the widget fields and
 * SharedPreferences. Taps from widgets, notification buttons and media keys all go through
 * sendCommand. It sets an optimistic playing or buffering state, redraws every surface, then
 * dispatches a command string to PlaybackEngine. The engine answers through updatePlaybackState,
 * which cancels the timer set by armPlayConfirmation. If no answer arrives within 15 seconds, the
 * page is reloaded once and after that the state is rolled back.
 */
package com.quaderia.tuneflow;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All playback state is static, so the static API works even when no instance exists. Only the
 * wake locks, the session and the notification need a live service.
 */
public class MediaNotificationService extends Service {
    private static final String TAG = "PlaybackService";
    /**
     * Every startForeground call reuses this ID, so each updateNotification replaces the one
     * notification instead of adding another.
     */
    public static final int NOTIF_ID = 1001;
    /**
     * Must match the channel made in createNotificationChannel, because on Android 8+ a
     * notification posted to a channel that does not exist is not shown.
     */
    public static final String CHANNEL_ID = "tuneflow_playback_channel";
    /**
     * One file holds both the current state from saveStateToPrefs and the last-track backup from
     * saveLastPlayedTrack. It includes per-profile keys that end in the profile id.
     */
    private static final String PREFS_NAME = "tuneflow_playback_prefs";

    /**
     * ACTION_PLAY and ACTION_PAUSE are routed through sendCommand. ACTION_STOP ends the service,
     * and ACTION_UPDATE_STATE marks intents that carry a full set of state extras.
     */
    public static final String ACTION_PLAY = "com.quaderia.tuneflow.ACTION_PLAY";
    public static final String ACTION_PAUSE = "com.quaderia.tuneflow.ACTION_PAUSE";
    public static final String ACTION_STOP = "com.quaderia.tuneflow.ACTION_STOP";
    public static final String ACTION_SAVE_LAST_TRACK = "com.quaderia.tuneflow.ACTION_SAVE_LAST_TRACK";
    public static final String ACTION_UPDATE_STATE = "com.quaderia.tuneflow.ACTION_UPDATE_STATE";
    public static final String ACTION_UPDATE_MIX = "com.quaderia.tuneflow.ACTION_UPDATE_MIX";

    /**
     * Set in onCreate and again in every onStartCommand. onDestroy clears it only if it still
     * points at that object, and static callers null-check it because the service may not be
     * running.
     */
    private static MediaNotificationService sInstance;

    // 실시간 재생/음악 상태
    public static String currentTitle = "NORI";
    /**
     * These fields are static so that sendCommand and updatePlaybackState can change them from any
     * context. syncToWidgetBase copies them to the widget side and saveStateToPrefs persists them.
     * The initial title and artist are placeholders that the backup logic refuses to copy into the
     * last-track fields.
     */
    public static String currentArtist = "노리를 위한 음악 플레이어 🧸";
    public static String currentCover = "";
    public static String currentTrackId = "";
    /**
     * Buffering can be true while playing is false: a PLAY from sendCommand sets exactly that pair
     * until the engine reports back.
     */
    public static boolean isPlaying = false;
    public static boolean isBuffering = false;
    public static boolean isLiked = false;
    public static boolean isShuffle = false;
    /**
     * Taken as given from callers and forwarded to the widgets; nothing in this class checks its
     * range.
     */
    public static int progressPercent = 0;
    public static String currentProfileName = "노리";
    public static String currentProfileId = "nori";
    /**
     * Raw JSON array text. updateMixData and loadStateFromPrefs turn its first four entries at
     * most into TuneFlowWidgetBase.mixCards.
     */
    public static String currentMixJson = "";

    // 가장 최근 재생된 곡(마지막 노래) 백업 정보
    public static String lastTitle = "";
    /**
     * The backup is filled only while a real title is playing, or by saveLastPlayedTrack.
     * updateNotification shows it when nothing plays and the current title is empty or a
     * placeholder, and enrichWithLastTrack hands it to the engine when a command names no track.
     */
    public static String lastArtist = "";
    public static String lastCover = "";
    public static String lastTrackId = "";
    public static String lastProfileId = "";
    public static String lastProfileName = "";
    /**
     * Wall-clock milliseconds from System.currentTimeMillis or the track JSON, unlike the
     * elapsedRealtime stamps used for command timing.
     */
    public static long lastPlayedAt = 0L;
    /**
     * Only positive values overwrite it, so a report of 0 keeps the previous resume point.
     * enrichWithLastTrack forwards it whenever it is above zero.
     */
    public static float lastPositionSeconds = 0f;
    public static float lastDurationSeconds = 0f;

    /**
     * Returns null before onCreate and after onDestroy; every caller here checks for that.
     */
    public static MediaNotificationService getInstance() {
        return sInstance;
    }

    /**
     * Created once in initMediaSession and left null if creation threw. updateNotification then
     * skips both the session state and the MediaStyle.
     */
    private MediaSession mediaSession;
    /**
     * Both locks are set to non-reference-counted, so one release frees each lock however many
     * times acquire ran.
     */
    private PowerManager.WakeLock serviceWakeLock;
    private WifiManager.WifiLock serviceWifiLock;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        Log.i(TAG, "MediaNotificationService created");
        // The channel must exist before updateNotification posts to it. State must be loaded
        // before the notification is built, so that it shows the restored track and not the
        // placeholder.
        createNotificationChannel();
        
        TuneFlowWidgetBase.setAppContext(this);
        ensureStateLoaded(this);
        initMediaSession();
        // Must exist before any onStartCommand, which calls refresh on it without a null check.
        audioInterruptionMonitor = new AudioInterruptionMonitor(this);
        audioInterruptionMonitor.start();
        // Entering the foreground right away meets the Android 8+ rule that a service started with
        // startForegroundService must call startForeground soon.
        updateNotification();
    }

    private void createNotificationChannel() {
        // Channels exist only from Android 8. On older versions updateNotification uses the
        // Notification.Builder constructor that takes no channel. Low importance keeps the ongoing
        // notification silent on each track change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "NORI 음악 재생",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("NORI 백그라운드 미디어 컨트롤 및 재생 정보");
            channel.setShowBadge(false);
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) {
                // Creating a channel that already exists only updates its name and description, so
                // running this on every onCreate does not duplicate it.
                nm.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Creates a partial CPU wake lock and a Wi-Fi lock on first use, then acquires each only if it
     * is not already held. It is called whenever the state becomes playing or buffering, so it may
     * run many times per track. Any exception is logged and swallowed, so a notification update
     * still goes ahead.
     */
    private void acquireWakeLocks() {
        try {
            if (serviceWakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    serviceWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NORI:PlaybackServiceWakeLock");
                    serviceWakeLock.setReferenceCounted(false);
                }
            }
            if (serviceWakeLock != null && !serviceWakeLock.isHeld()) {
                // The timeout is 24 × 60 × 60 × 1000 = 86,400,000 ms. If release never runs, the
                // system drops the CPU lock after that; the Wi-Fi lock is acquired with no
                // timeout.
                serviceWakeLock.acquire(24 * 60 * 60 * 1000L); // 24시간 방어
                Log.i(TAG, "Service WakeLock acquired");
            }

            if (serviceWifiLock == null) {
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wm != null) {
                    // The low-latency Wi-Fi mode exists only from Android 10; older versions use
                    // the high-performance mode.
                    int wifiMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
                    serviceWifiLock = wm.createWifiLock(wifiMode, "TuneFlow:PlaybackServiceWifiLock");
                    serviceWifiLock.setReferenceCounted(false);
                }
            }
            if (serviceWifiLock != null && !serviceWifiLock.isHeld()) {
                serviceWifiLock.acquire();
                Log.i(TAG, "Service WifiLock acquired");
            }
        } catch (Exception e) {
            Log.e(TAG, "acquireWakeLocks error", e);
        }
    }

    /**
     * Releases only locks that are held, so calling it while paused or before any acquire does
     * nothing. The lock objects are kept for the next acquire.
     */
    private void releaseWakeLocks() {
        try {
            if (serviceWakeLock != null && serviceWakeLock.isHeld()) {
                serviceWakeLock.release();
                Log.i(TAG, "Service WakeLock released");
            }
            if (serviceWifiLock != null && serviceWifiLock.isHeld()) {
                serviceWifiLock.release();
                Log.i(TAG, "Service WifiLock released");
            }
        } catch (Exception e) {
            Log.e(TAG, "releaseWakeLocks error", e);
        }
    }

    /**
     * The null check means a second call changes nothing. Each transport callback maps to the same
     * action string a widget or notification button sends. Media keys therefore share the
     * optimistic state, the duplicate-tap guard and the confirmation timeout in sendCommand.
     */
    private void initMediaSession() {
        try {
            if (mediaSession == null) {
                mediaSession = new MediaSession(this, "TuneFlowPlaybackSession");
                // These flags are deprecated on Android 8+, where they are always on. Older
                // versions need them for media buttons and transport controls to reach the
                // callback.
                mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
                mediaSession.setCallback(new MediaSession.Callback() {
                    @Override
                    public void onPlay() {
                        Log.i(TAG, "[MediaSession.Callback] onPlay");
                        sendCommand(MediaNotificationService.this, ACTION_PLAY, null);
                    }

                    @Override
                    public void onPause() {
                        Log.i(TAG, "[MediaSession.Callback] onPause");
                        sendCommand(MediaNotificationService.this, ACTION_PAUSE, null);
                    }

                    @Override
                    public void onSkipToNext() {
                        Log.i(TAG, "[MediaSession.Callback] onSkipToNext");
                        sendCommand(MediaNotificationService.this, "com.quaderia.tuneflow.WIDGET_NEXT", null);
                    }

                    @Override
                    public void onSkipToPrevious() {
                        Log.i(TAG, "[MediaSession.Callback] onSkipToPrevious");
                        sendCommand(MediaNotificationService.this, "com.quaderia.tuneflow.WIDGET_PREV", null);
                    }
                });
                // An inactive session receives no media buttons and gives no lock-screen controls.
                mediaSession.setActive(true);
            }
        } catch (Exception e) {
            Log.e(TAG, "initMediaSession error", e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sInstance = this;
        // The system delivers a null intent when it recreates this sticky service after the
        // process was killed. onCreate has already reloaded the state, so only the notification is
        // redrawn.
        if (intent == null) {
            updateNotification();
            return START_STICKY;
        }

        String action = intent.getAction();
        Log.i(TAG, "onStartCommand action: " + action);

        // stopForeground(true) also removes the notification. START_NOT_STICKY keeps the system
        // from recreating the service after this stop.
        if (ACTION_STOP.equals(action)) {
            Log.i(TAG, "Stopping foreground service");
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        // 버튼 아이콘 클릭 커맨드인 경우 sendCommand로 전달
        if ("com.quaderia.tuneflow.WIDGET_PLAY_PAUSE".equals(action) ||
            ACTION_PLAY.equals(action) ||
            ACTION_PAUSE.equals(action) ||
            "com.quaderia.tuneflow.WIDGET_NEXT".equals(action) ||
            "com.quaderia.tuneflow.WIDGET_PREV".equals(action) ||
            "com.quaderia.tuneflow.WIDGET_LIKE".equals(action) ||
            "com.quaderia.tuneflow.WIDGET_SHUFFLE".equals(action)) {
            // Button actions go to sendCommand, which updates state and the notification itself,
            // so the state-extras path below is skipped for them.
            sendCommand(this, action, intent.getExtras());
            return START_STICKY;
        }

        // 음악 재생 상태 업데이트인 경우
        if (intent.hasExtra("title")) {
            // Each field changes only when its extra is present, so an intent with some of the
            // extras updates only those fields. A string extra that is present but null does
            // replace the current value with null.
            currentTitle = intent.getStringExtra("title");
        }
        if (intent.hasExtra("artist")) {
            currentArtist = intent.getStringExtra("artist");
        }
        if (intent.hasExtra("isPlaying")) {
            isPlaying = intent.getBooleanExtra("isPlaying", isPlaying);
        }
        if (intent.hasExtra("isBuffering")) {
            isBuffering = intent.getBooleanExtra("isBuffering", isBuffering);
        }
        if (intent.hasExtra("cover")) {
            currentCover = intent.getStringExtra("cover");
        }
        if (intent.hasExtra("track_id")) {
            currentTrackId = intent.getStringExtra("track_id");
        }
        if (intent.hasExtra("isLiked")) {
            isLiked = intent.getBooleanExtra("isLiked", isLiked);
        }
        if (intent.hasExtra("isShuffle")) {
            isShuffle = intent.getBooleanExtra("isShuffle", isShuffle);
        }
        if (intent.hasExtra("progressPercent")) {
            progressPercent = intent.getIntExtra("progressPercent", progressPercent);
        }
        if (intent.hasExtra("profile_name")) {
            currentProfileName = intent.getStringExtra("profile_name");
        }
        if (intent.hasExtra("profile_id")) {
            currentProfileId = intent.getStringExtra("profile_id");
        }

        // 재생 중이고 유효한 곡 제목이 있으면 마지막 재생 백업 캐시 업데이트
        if (isPlaying && currentTitle != null && !currentTitle.isEmpty() && !currentTitle.equals("TuneFlow") && !currentTitle.equals("NORI")) {
            // Backs up the track only while playing with a real title; an empty or placeholder
            // title leaves the earlier backup in place. The track id is copied only when
            // non-empty, so an update without an id keeps the older id.
            lastTitle = currentTitle;
            lastArtist = currentArtist;
            lastCover = currentCover;
            if (currentTrackId != null && !currentTrackId.isEmpty()) {
                lastTrackId = currentTrackId;
            }
            lastProfileName = currentProfileName;
            lastProfileId = currentProfileId;
            lastPlayedAt = System.currentTimeMillis();
        }

        // Widget fields are synced before saving and before the widgets redraw, so the widgets
        // read the new values. The monitor refresh runs last, once the state is final.
        syncToWidgetBase();
        saveStateToPrefs(this);
        updateNotification();
        TuneFlowWidgetBase.updateAllWidgets(this);
        audioInterruptionMonitor.refresh();

        return START_STICKY;
    }

    /**
     * Rebuilds the whole notification and the session from static state and re-enters the
     * foreground each time, so it can follow any change. Wake locks track the state here: held
     * while playing or buffering, released otherwise. Exceptions are logged, not thrown, so a
     * failure leaves the previous notification on screen.
     */
    public void updateNotification() {
        try {
            if (isPlaying || isBuffering) {
                acquireWakeLocks();
            } else {
                releaseWakeLocks();
            }

            String title = currentTitle;
            String artist = currentArtist;
            String cover = currentCover;

            // 재생 중이 아니고 제목이 비어있거나 기본값인 경우 마지막 재생 곡 정보를 노티피케이션에 표시
            if (!isPlaying && (title == null || title.isEmpty() || title.equals("TuneFlow") || title.equals("NORI"))) {
                // Example: paused, currentTitle is a placeholder, and lastTitle is set. The
                // notification then shows the last track's title, artist and cover. While playing,
                // the current values are shown even if they are placeholders, and with an empty
                // backup the placeholder stays.
                if (lastTitle != null && !lastTitle.isEmpty()) {
                    title = lastTitle;
                    artist = lastArtist;
                    cover = lastCover;
                }
            }

            // MediaSession 상태 업데이트 (잠금화면 컨트롤)
            if (mediaSession != null) {
                // Playing wins over buffering, and with neither the session reports paused, never
                // stopped. The position is unknown because this class tracks only a percentage.
                int state = isPlaying ? PlaybackState.STATE_PLAYING : (isBuffering ? PlaybackState.STATE_BUFFERING : PlaybackState.STATE_PAUSED);
                PlaybackState playbackState = new PlaybackState.Builder()
                        .setActions(
                                PlaybackState.ACTION_PLAY |
                                PlaybackState.ACTION_PAUSE |
                                PlaybackState.ACTION_PLAY_PAUSE |
                                PlaybackState.ACTION_SKIP_TO_NEXT |
                                PlaybackState.ACTION_SKIP_TO_PREVIOUS |
                                PlaybackState.ACTION_STOP)
                        .setState(state, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f)
                        .build();
                mediaSession.setPlaybackState(playbackState);

                MediaMetadata.Builder metaBuilder = new MediaMetadata.Builder()
                        .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                        .putString(MediaMetadata.METADATA_KEY_ARTIST, artist);
                // Album art comes only from the widget bitmap cache. An uncached cover gives
                // metadata without art until a later call finds the bitmap cached.
                Bitmap cachedBmp = TuneFlowWidgetBase.getCachedBitmap(cover);
                if (cachedBmp != null) {
                    metaBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, cachedBmp);
                }
                mediaSession.setMetadata(metaBuilder.build());
            }

            // 노티피케이션 빌드
            Intent appIntent = new Intent(this, MainActivity.class);
            // SINGLE_TOP with CLEAR_TOP brings an existing activity to the front instead of
            // stacking a new one.
            appIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 100, appIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Intent prevIntent = new Intent(this, MediaNotificationService.class);
            prevIntent.setAction("com.quaderia.tuneflow.WIDGET_PREV");
            // Notification buttons target this service with widget action strings, so a tap comes
            // back through onStartCommand into sendCommand. Distinct request codes 100 to 103 keep
            // the four PendingIntents apart, and FLAG_IMMUTABLE is required on Android 12+.
            PendingIntent prevPi = PendingIntent.getService(this, 101, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Intent playIntent = new Intent(this, MediaNotificationService.class);
            playIntent.setAction("com.quaderia.tuneflow.WIDGET_PLAY_PAUSE");
            PendingIntent playPi = PendingIntent.getService(this, 102, playIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Intent nextIntent = new Intent(this, MediaNotificationService.class);
            nextIntent.setAction("com.quaderia.tuneflow.WIDGET_NEXT");
            PendingIntent nextPi = PendingIntent.getService(this, 103, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Notification.Builder nb;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                nb = new Notification.Builder(this, CHANNEL_ID);
            } else {
                nb = new Notification.Builder(this);
            }

            nb.setContentTitle(title)
                    .setContentText(artist)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentIntent(contentIntent)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setOngoing(true);

            Bitmap bmp = TuneFlowWidgetBase.getCachedBitmap(cover);
            if (bmp != null) {
                nb.setLargeIcon(bmp);
            }

            nb.addAction(new Notification.Action.Builder(R.drawable.ic_widget_prev, "이전 곡", prevPi).build());

            // Buffering counts as playing, so the button shows pause while the engine starts. A
            // tap then becomes PAUSE in sendCommand, unless it falls inside the duplicate-tap
            // window.
            boolean currentlyPlaying = isPlaying || isBuffering;
            int playIconRes = currentlyPlaying ? R.drawable.ic_widget_pause : R.drawable.ic_widget_play;
            String playLabel = currentlyPlaying ? "일시정지" : "재생";
            nb.addAction(new Notification.Action.Builder(playIconRes, playLabel, playPi).build());

            nb.addAction(new Notification.Action.Builder(R.drawable.ic_widget_next, "다음 곡", nextPi).build());

            if (mediaSession != null) {
                Notification.MediaStyle mediaStyle = new Notification.MediaStyle();
                mediaStyle.setMediaSession(mediaSession.getSessionToken());
                // The indices follow the addAction order above: 0 previous, 1 play/pause, 2 next.
                mediaStyle.setShowActionsInCompactView(0, 1, 2);
                nb.setStyle(mediaStyle);
            }

            Notification notification = nb.build();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 the media-playback type must be given here to match a service
                // that plays media.
                startForeground(NOTIF_ID, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIF_ID, notification);
            }
        } catch (Exception e) {
            Log.e(TAG, "updateNotification error", e);
        }
    }

    /**
     * 외부에서 재생 상태를 즉시 갱신할 때 호출 가능한 정적 API
     */
    public static void updatePlaybackState(Context context, String title, String artist, boolean isPlaying, String cover, boolean isLiked, boolean isShuffle, int progressPercent, String profile) {
        // The full overload ignores an empty track id, so the stored id is kept.
        updatePlaybackState(context, title, artist, isPlaying, cover, isLiked, isShuffle, progressPercent, profile, "");
    }

    public static void updatePlaybackState(Context context, String title, String artist, boolean isPlaying, String cover, boolean isLiked, boolean isShuffle, int progressPercent, String profile, String trackId) {
        // Passes false for buffering, so any call through this overload ends a buffering state.
        updatePlaybackState(context, title, artist, isPlaying, false, cover, isLiked, isShuffle, progressPercent, profile, trackId);
    }

    /**
     * The engine reports its real state here. A null or empty title, artist, track id or profile
     * is ignored. A null cover keeps the old one, but an empty cover replaces it. Playing,
     * buffering, liked, shuffle and progress are always overwritten. After updating the static
     * fields it persists them, sends the full state to the service, and redraws the widgets.
     */
    public static void updatePlaybackState(Context context, String title, String artist, boolean isPlaying, boolean isBuffering, String cover, boolean isLiked, boolean isShuffle, int progressPercent, String profile, String trackId) {
        if (title != null && !title.isEmpty()) {
            MediaNotificationService.currentTitle = title;
        }
        if (artist != null && !artist.isEmpty()) {
            MediaNotificationService.currentArtist = artist;
        }
        MediaNotificationService.isPlaying = isPlaying;
        MediaNotificationService.isBuffering = isBuffering;
        // armPlayConfirmation compares against this time. Any report after the last command counts
        // as an answer and stops the rollback, even a report that says paused.
        lastJsStateUpdateAt = SystemClock.elapsedRealtime();
        // A playing report makes the single reload retry available again for the next stall and
        // cancels the pending timeout.
        if (isPlaying) {
            engineRecoveryAttempted = false;
            cancelPlayConfirmation();
        }
        if (cover != null) {
            MediaNotificationService.currentCover = cover;
        }
        if (trackId != null && !trackId.isEmpty()) {
            MediaNotificationService.currentTrackId = trackId;
        }
        MediaNotificationService.isLiked = isLiked;
        MediaNotificationService.isShuffle = isShuffle;
        MediaNotificationService.progressPercent = progressPercent;
        if (profile != null && !profile.isEmpty()) {
            MediaNotificationService.currentProfileName = profile;
        }

        // 만약 유효한 곡 데이터가 들어오면 마지막 재생 백업 캐시 업데이트
        if (MediaNotificationService.isPlaying && MediaNotificationService.currentTitle != null && !MediaNotificationService.currentTitle.isEmpty() && !MediaNotificationService.currentTitle.equals("TuneFlow") && !MediaNotificationService.currentTitle.equals("NORI")) {
            lastTitle = MediaNotificationService.currentTitle;
            lastArtist = MediaNotificationService.currentArtist;
            lastCover = MediaNotificationService.currentCover;
            if (MediaNotificationService.currentTrackId != null && !MediaNotificationService.currentTrackId.isEmpty()) {
                lastTrackId = MediaNotificationService.currentTrackId;
            }
            lastProfileName = MediaNotificationService.currentProfileName;
            lastPlayedAt = System.currentTimeMillis();
        }

        // Locks are handled directly while an instance exists. Otherwise updateNotification takes
        // them once the intent below has started the service.
        if ((MediaNotificationService.isPlaying || isBuffering) && sInstance != null) {
            sInstance.acquireWakeLocks();
        } else if (!MediaNotificationService.isPlaying && !isBuffering && sInstance != null) {
            sInstance.releaseWakeLocks();
        }

        // 위젯 상태 동기화
        syncToWidgetBase();
        saveStateToPrefs(context);

        // 서비스로 노티피케이션 업데이트 전송
        Intent serviceIntent = new Intent(context, MediaNotificationService.class);
        // The intent carries the whole state, not only the changed fields, so onStartCommand
        // rewrites every field with the values just set. That path also redraws the notification
        // and refreshes the interruption monitor.
        serviceIntent.setAction(ACTION_UPDATE_STATE);
        serviceIntent.putExtra("title", MediaNotificationService.currentTitle);
        serviceIntent.putExtra("artist", MediaNotificationService.currentArtist);
        serviceIntent.putExtra("isPlaying", MediaNotificationService.isPlaying);
        serviceIntent.putExtra("isBuffering", isBuffering);
        serviceIntent.putExtra("cover", MediaNotificationService.currentCover);
        serviceIntent.putExtra("track_id", MediaNotificationService.currentTrackId);
        serviceIntent.putExtra("isLiked", MediaNotificationService.isLiked);
        serviceIntent.putExtra("isShuffle", MediaNotificationService.isShuffle);
        serviceIntent.putExtra("progressPercent", MediaNotificationService.progressPercent);
        serviceIntent.putExtra("profile_name", MediaNotificationService.currentProfileName);
        serviceIntent.putExtra("profile_id", currentProfileId);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Starting a service can throw, for example when a background start is not
                // allowed. The static state and the widgets are updated either way.
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        } catch (Exception e) {
            Log.e(TAG, "startService updatePlaybackState error", e);
        }

        TuneFlowWidgetBase.updateAllWidgets(context);
        TuneFlowWidgetBase.fetchMissingBitmapsAsync(context);
    }

    /**
     * Parses one track JSON object and makes it the last-track backup for the given profile. It
     * persists both the raw JSON under a per-profile key and the separate fields. A missing
     * profile id or name falls back to a guest id and a default name, and the current profile id
     * switches to it. JSON that fails to parse is logged and leaves all state unchanged.
     */
    public static void saveLastPlayedTrack(Context context, String profileId, String profileName, String trackJsonStr) {
        if (trackJsonStr == null || trackJsonStr.isEmpty()) return;
        try {
            JSONObject trk = new JSONObject(trackJsonStr);
            // The id comes from track_id, then id, then empty. Example: {"id":"42","title":"A"}
            // gives trackId 42. An object with no title returns right after parsing and changes
            // nothing.
            String trackId = trk.optString("track_id", trk.optString("id", ""));
            String title = trk.optString("title", "");
            String artist = trk.optString("artist", "");
            String cover = trk.optString("cover", "");
            // played_at defaults to the current time when absent.
            long playedAt = trk.optLong("played_at", System.currentTimeMillis());
            if (title.isEmpty()) return;

            lastTitle = title;
            lastArtist = artist;
            lastCover = cover;
            lastTrackId = trackId;
            lastProfileId = (profileId != null && !profileId.isEmpty()) ? profileId : "guest";
            lastProfileName = (profileName != null && !profileName.isEmpty()) ? profileName : "게스트";
            currentProfileId = lastProfileId;
            lastPlayedAt = playedAt;
            float pos = (float) trk.optDouble("position", 0);
            // Only positive position and duration replace the stored ones, so 0 or a missing key
            // keeps the earlier resume point.
            if (pos > 0) lastPositionSeconds = pos;
            float dur = (float) trk.optDouble("duration", 0);
            if (dur > 0) lastDurationSeconds = dur;

            // 재생 중이 아니거나 현재 제목이 기본값이면 마지막 곡을 현재 곡으로 표시
            if (!isPlaying || currentTitle == null || currentTitle.isEmpty() || currentTitle.equals("TuneFlow") || currentTitle.equals("NORI")) {
                // The current track is replaced only when nothing plays or its title is empty or a
                // placeholder, so a real track that is playing is never overwritten.
                currentTitle = title;
                currentArtist = artist;
                currentCover = cover;
                currentTrackId = trackId;
            }

            syncToWidgetBase();
            // Per-profile position and duration keys let loadStateFromPrefs restore a resume point
            // for each profile. The raw JSON is kept so that its fields can be read again on load.
            context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
                    .putString("last_track_profile_" + lastProfileId, trackJsonStr)
                    .putString("pref_last_title", lastTitle)
                    .putString("pref_last_artist", lastArtist)
                    .putString("pref_last_cover", lastCover)
                    .putString("pref_last_track_id", lastTrackId)
                    .putString("pref_last_profile_id", lastProfileId)
                    .putString("pref_last_profile_name", lastProfileName)
                    .putLong("pref_last_played_at", lastPlayedAt)
                    .putFloat("pref_last_position", lastPositionSeconds)
                    .putFloat("pref_last_duration", lastDurationSeconds)
                    .putFloat("pref_last_position_" + lastProfileId, lastPositionSeconds)
                    .putFloat("pref_last_duration_" + lastProfileId, lastDurationSeconds)
                    .apply();

            Log.i(TAG, "[LAST_TRACK_SAVED] " + title + " - " + artist + " for " + lastProfileName);
            TuneFlowWidgetBase.updateAllWidgets(context);
            TuneFlowWidgetBase.fetchMissingBitmapsAsync(context);
        } catch (Exception e) {
            Log.e(TAG, "saveLastPlayedTrack parse error", e);
        }
    }

    /**
     * A null or empty argument leaves the matching state alone. At most four cards are parsed: a
     * six-entry array gives cards for indices 0 to 3. An entry at index 2 with no id or title gets
     * id mix_2 and a default title ending in 3. The widget list is replaced only when at least one
     * card was parsed. On a parse error the old cards stay, but the new JSON text is still stored
     * and saved.
     */
    public static void updateMixData(Context context, String profileName, String mixJson) {
        if (profileName != null && !profileName.isEmpty()) {
            currentProfileName = profileName;
            TuneFlowWidgetBase.currentProfileName = profileName;
        }

        if (mixJson != null && !mixJson.isEmpty()) {
            currentMixJson = mixJson;
            // TuneFlowWidgetBase.MixCard 로 파싱
            try {
                JSONArray arr = new JSONArray(mixJson);
                List<TuneFlowWidgetBase.MixCard> list = new ArrayList<>();
                for (int i = 0; i < arr.length() && i < 4; i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    String id = obj.optString("id", "mix_" + i);
                    String title = obj.optString("title", "추천 믹스 " + (i + 1));
                    // subtitle wins over desc, and a default text is used when both are missing.
                    String desc = obj.optString("subtitle", obj.optString("desc", "명곡 모음"));
                    String cover = obj.optString("cover", "");
                    list.add(new TuneFlowWidgetBase.MixCard(id, title, desc, cover));
                }
                if (!list.isEmpty()) {
                    TuneFlowWidgetBase.mixCards.clear();
                    TuneFlowWidgetBase.mixCards.addAll(list);
                }
            } catch (Exception e) {
                Log.e(TAG, "updateMixData parse error", e);
            }
        }

        saveStateToPrefs(context);
        TuneFlowWidgetBase.updateAllWidgets(context);
        TuneFlowWidgetBase.fetchMissingBitmapsAsync(context);
    }

    // 위젯/알림/미디어 버튼 커맨드를 재생 엔진으로 전달
    public static void sendCommand(Context context, String action, Bundle extras) {
        // Maps an action to an engine command string, updates state optimistically, redraws the
        // widgets and the notification, starts the service when playback begins, then dispatches
        // to PlaybackEngine. Unknown actions are logged and change nothing.
        Context appContext = context.getApplicationContext();
        // Persisted state is loaded first because a widget tap may be the first code to run in a
        // new process.
        ensureStateLoaded(appContext);

        Log.i(TAG, "[PLAYBACK_SERVICE_COMMAND] Action: " + action);

        String cmd;
        long now = SystemClock.elapsedRealtime();
        if ("com.quaderia.tuneflow.WIDGET_PLAY_PAUSE".equals(action)) {
            if (isPlaying || isBuffering) {
                // After a PLAY, the state is buffering but not playing. Example: a second tap
                // 1,000 ms later is under the 2,500 ms window and is ignored, while a tap at 3,000
                // ms becomes PAUSE. Once the engine reports playing, a tap pauses at once.
                if (isBuffering && !isPlaying && (now - lastPlayCommandAt) < DUPLICATE_PLAY_TAP_WINDOW_MS) {
                    Log.i(TAG, "Ignoring repeated play tap while the engine is still starting");
                    return;
                }
                cmd = "PAUSE";
            } else {
                cmd = "PLAY";
            }
        } else if (ACTION_PLAY.equals(action)) {
            cmd = "PLAY";
        } else if (ACTION_PAUSE.equals(action)) {
            cmd = "PAUSE";
        } else if ("com.quaderia.tuneflow.WIDGET_NEXT".equals(action)) {
            cmd = "NEXT";
        } else if ("com.quaderia.tuneflow.WIDGET_PREV".equals(action)) {
            cmd = "PREV";
        } else if ("com.quaderia.tuneflow.WIDGET_LIKE".equals(action)) {
            cmd = "LIKE";
        } else if ("com.quaderia.tuneflow.WIDGET_SHUFFLE".equals(action)) {
            cmd = "SHUFFLE";
        } else if ("com.quaderia.tuneflow.WIDGET_PLAY_MIX".equals(action)) {
            cmd = "PLAY_MIX";
        } else if ("com.quaderia.tuneflow.WIDGET_PLAY_TRACK".equals(action)) {
            cmd = "PLAY_TRACK";
        } else {
            Log.w(TAG, "Unknown command: " + action);
            return;
        }

        // The extras are copied before enrichment, so the caller's Bundle is left unchanged.
        Bundle enriched = enrichWithLastTrack(extras);

        // 엔진 응답 전 상태를 낙관적으로 갱신
        boolean needServiceStart = false;
        switch (cmd) {
            case "PLAY":
                // PLAY clears playing, so the UI shows buffering until updatePlaybackState
                // confirms. The confirmation timer bounds that wait.
                isPlaying = false;
                isBuffering = true;
                lastPlayCommandAt = now;
                armPlayConfirmation(appContext);
                needServiceStart = true;
                break;
            case "PLAY_MIX":
            case "PLAY_TRACK":
            case "NEXT":
            case "PREV":
                // Track changes add buffering but keep isPlaying as it is. If isPlaying is still
                // true when the timer fires, the check returns without acting.
                isBuffering = true;
                lastPlayCommandAt = now;
                armPlayConfirmation(appContext);
                needServiceStart = true;
                break;
            case "PAUSE":
                isPlaying = false;
                isBuffering = false;
                cancelPlayConfirmation();
                break;
            case "LIKE":
                // LIKE and SHUFFLE flip local flags with no engine answer awaited and no timeout;
                // a later state report overwrites them.
                isLiked = !isLiked;
                break;
            case "SHUFFLE":
                isShuffle = !isShuffle;
                break;
        }

        // Locks are only acquired here. For PAUSE the updateNotification call below releases them.
        if (isPlaying || isBuffering) {
            MediaNotificationService service = MediaNotificationService.getInstance();
            if (service != null) {
                service.acquireWakeLocks();
            }
        }

        syncToWidgetBase();
        saveStateToPrefs(appContext);

        // 위젯과 노티피케이션 갱신
        TuneFlowWidgetBase.updateAllWidgets(appContext);
        MediaNotificationService inst = getInstance();
        if (inst != null) inst.updateNotification();

        // The service is started only for commands that begin playback, so it can enter the
        // foreground. Other commands reach it only if it is already running.
        if (needServiceStart) {
            startServiceSafely(appContext);
        }
        try {
            // Any Throwable from getting the engine or dispatching to it, errors included, rolls
            // the optimistic state back through markEngineLost.
            PlaybackEngine.get(appContext).dispatch(cmd, enriched);
        } catch (Throwable t) {
            Log.e(TAG, "dispatch to engine failed", t);
            markEngineLost(appContext);
        }
    }

    /**
     * Bound to the main looper, so the confirmation check runs on the main thread.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    /**
     * At most one check is pending, because armPlayConfirmation cancels the previous one before
     * posting.
     */
    private static Runnable playConfirmRunnable;
    /**
     * Set once per process by ensureStateLoaded. Being static, it goes back to false only when the
     * process is recreated.
     */
    private static boolean stateLoaded = false;
    private AudioInterruptionMonitor audioInterruptionMonitor;
    private static final long PLAY_CONFIRM_TIMEOUT_MS = 15000L;
    /**
     * A play/pause tap within this many milliseconds of the last playback command, while still
     * buffering, is dropped.
     */
    private static final long DUPLICATE_PLAY_TAP_WINDOW_MS = 2500L;
    private static long lastPlayCommandAt = 0L;
    /**
     * The elapsedRealtime of the latest updatePlaybackState call, on the same clock as
     * lastPlayCommandAt.
     */
    private static long lastJsStateUpdateAt = 0L;
    /**
     * Limits the reload-and-retry to one per stall. A playing report resets it, while the retry
     * itself and resumeAfterEngineRestart set it.
     */
    private static boolean engineRecoveryAttempted = false;

    /**
     * Adds the backup track only when the caller gave no track_id and a last id exists, so an
     * explicit track choice wins. Example: null extras, lastTrackId set and lastPositionSeconds
     * 83.5 give the four last_track_* keys plus last_position 83.5. With lastTrackId empty, only
     * the position is added.
     */
    private static Bundle enrichWithLastTrack(Bundle extras) {
        Bundle bundle = extras != null ? new Bundle(extras) : new Bundle();
        if (!bundle.containsKey("track_id") && lastTrackId != null && !lastTrackId.isEmpty()) {
            bundle.putString("last_track_id", lastTrackId);
            bundle.putString("last_track_title", lastTitle);
            bundle.putString("last_track_artist", lastArtist);
            bundle.putString("last_track_cover", lastCover);
        }
        if (!bundle.containsKey("last_position") && lastPositionSeconds > 0f) {
            bundle.putFloat("last_position", lastPositionSeconds);
        }
        return bundle;
    }

    /**
     * Builds the same full-state intent as updatePlaybackState from the current static fields. A
     * failed start is logged, and the state and widgets stay updated even if no foreground service
     * runs.
     */
    private static void startServiceSafely(Context appContext) {
        Intent serviceIntent = new Intent(appContext, MediaNotificationService.class);
        serviceIntent.setAction(ACTION_UPDATE_STATE);
        serviceIntent.putExtra("title", currentTitle);
        serviceIntent.putExtra("artist", currentArtist);
        serviceIntent.putExtra("isPlaying", isPlaying);
        serviceIntent.putExtra("isBuffering", isBuffering);
        serviceIntent.putExtra("cover", currentCover);
        serviceIntent.putExtra("track_id", currentTrackId);
        serviceIntent.putExtra("isLiked", isLiked);
        serviceIntent.putExtra("isShuffle", isShuffle);
        serviceIntent.putExtra("progressPercent", progressPercent);
        serviceIntent.putExtra("profile_name", currentProfileName);
        serviceIntent.putExtra("profile_id", currentProfileId);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                appContext.startForegroundService(serviceIntent);
            } else {
                appContext.startService(serviceIntent);
            }
        } catch (Exception e) {
            Log.e(TAG, "startServiceSafely error", e);
        }
    }

    /**
     * synchronized plus the flag make the load run once, even when a widget tap and onCreate race.
     */
    public static synchronized void ensureStateLoaded(Context context) {
        if (stateLoaded) return;
        Context appCtx = context.getApplicationContext();
        TuneFlowWidgetBase.setAppContext(appCtx);
        loadStateFromPrefs(appCtx);
        // 새 프로세스에서 재생중 상태가 잔존하면 리셋 - 거짓 재생아이콘 회피.
        if (PlaybackEngine.peek() == null && (isPlaying || isBuffering)) {
            // A persisted playing flag would otherwise show a pause icon after the process died
            // mid-playback. A null from peek() is treated as no running engine, and the reset is
            // saved so the widgets read it too.
            Log.i(TAG, "Process restarted without an engine; clearing stale playing state");
            isPlaying = false;
            isBuffering = false;
            syncToWidgetBase();
            saveStateToPrefs(appCtx);
        }
        stateLoaded = true;
    }

    // 15초 내 JS state 응답이 없으면 페이지 reload 1회, 그래도 안되면 buffering 롤백
    private static void armPlayConfirmation(Context appContext) {
        // Posts one check 15,000 ms out. Trace: command at t=10,000 and last state report at
        // t=9,000. At t=25,000 the check finds nothing playing and 9,000 < 10,000, so no answer
        // came. On the first stall with an engine, it reloads the page, restarts the timer and
        // sends PLAY again. A second stall, or no engine at all, calls markEngineLost.
        cancelPlayConfirmation();
        // Captured now so that the check compares against this command's time, even after the
        // retry moves lastPlayCommandAt.
        final long commandAt = lastPlayCommandAt;
        playConfirmRunnable = () -> {
            // Cleared first so that a later cancel does not try to remove a callback that already
            // ran, and so that the nested arm below can store its own runnable.
            playConfirmRunnable = null;
            if (isPlaying) return;
            if (lastJsStateUpdateAt >= commandAt) return;

            PlaybackEngine engine = PlaybackEngine.peek();
            if (!engineRecoveryAttempted && engine != null) {
                engineRecoveryAttempted = true;
                Log.w(TAG, "Engine did not confirm playback in time; reloading page and retrying once");
                engine.reloadPage();
                // The new command time is set before rearming because the nested arm captures it.
                // The rearm comes before the dispatch so the timer exists if the engine answers at
                // once.
                lastPlayCommandAt = SystemClock.elapsedRealtime();
                armPlayConfirmation(appContext);
                engine.dispatch("PLAY", enrichWithLastTrack(null));
                return;
            }
            Log.w(TAG, "Engine unresponsive; rolling back optimistic playing state");
            markEngineLost(appContext);
        };
        sHandler.postDelayed(playConfirmRunnable, PLAY_CONFIRM_TIMEOUT_MS);
    }

    /**
     * Does nothing when no check is pending.
     */
    private static void cancelPlayConfirmation() {
        if (playConfirmRunnable != null) {
            sHandler.removeCallbacks(playConfirmRunnable);
            playConfirmRunnable = null;
        }
    }

    /**
     * Drops playing and buffering, cancels any pending check, and pushes the stopped state to
     * prefs, widgets and notification. The notification update also releases the wake locks. Track
     * and backup fields are kept, so the UI still shows what was last playing.
     */
    public static void markEngineLost(Context appContext) {
        Context ctx = appContext.getApplicationContext();
        cancelPlayConfirmation();
        isPlaying = false;
        isBuffering = false;
        syncToWidgetBase();
        saveStateToPrefs(ctx);
        TuneFlowWidgetBase.updateAllWidgets(ctx);
        MediaNotificationService inst = getInstance();
        if (inst != null) inst.updateNotification();
    }

    /**
     * Marks recovery as already tried, so if this PLAY also gets no answer within 15,000 ms the
     * timer rolls back at once instead of reloading again. The service is started before the
     * dispatch, and PLAY carries the backup track details from enrichWithLastTrack.
     */
    public static void resumeAfterEngineRestart(Context appContext) {
        Context ctx = appContext.getApplicationContext();
        isPlaying = false;
        isBuffering = true;
        lastPlayCommandAt = SystemClock.elapsedRealtime();
        engineRecoveryAttempted = true;
        armPlayConfirmation(ctx);
        syncToWidgetBase();
        saveStateToPrefs(ctx);
        TuneFlowWidgetBase.updateAllWidgets(ctx);
        MediaNotificationService inst = getInstance();
        if (inst != null) inst.updateNotification();
        startServiceSafely(ctx);
        PlaybackEngine.get(ctx).dispatch("PLAY", enrichWithLastTrack(null));
    }

    /**
     * onStartCommand handles ACTION_STOP. Any failure to deliver the intent is swallowed.
     */
    public static void stop(Context context) {
        Intent stopIntent = new Intent(context, MediaNotificationService.class);
        stopIntent.setAction(ACTION_STOP);
        try {
            context.startService(stopIntent);
        } catch (Exception ignored) {}
    }

    /**
     * A one-way copy into TuneFlowWidgetBase. Run it after each static change and before
     * updateAllWidgets, or the widgets draw old values. Widgets get a single playing flag that is
     * also true while buffering.
     */
    private static void syncToWidgetBase() {
        TuneFlowWidgetBase.currentTitle = currentTitle;
        TuneFlowWidgetBase.currentArtist = currentArtist;
        TuneFlowWidgetBase.currentCover = currentCover;
        TuneFlowWidgetBase.currentTrackId = currentTrackId;
        TuneFlowWidgetBase.isPlaying = isPlaying || isBuffering;
        TuneFlowWidgetBase.isLiked = isLiked;
        TuneFlowWidgetBase.isShuffle = isShuffle;
        TuneFlowWidgetBase.progressPercent = progressPercent;
        TuneFlowWidgetBase.currentProfileName = currentProfileName;
        TuneFlowWidgetBase.currentProfileId = currentProfileId;
        TuneFlowWidgetBase.lastTitle = lastTitle;
        TuneFlowWidgetBase.lastArtist = lastArtist;
        TuneFlowWidgetBase.lastCover = lastCover;
        TuneFlowWidgetBase.lastTrackId = lastTrackId;
        TuneFlowWidgetBase.lastProfileName = lastProfileName;
        TuneFlowWidgetBase.lastPositionSeconds = lastPositionSeconds;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background.
     * Buffering, the last profile id, the played-at time and the positions are not written here.
     * saveLastPlayedTrack writes the last four.
     */
    private static void saveStateToPrefs(Context context) {
        try {
            context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
                    .putString("pref_title", currentTitle)
                    .putString("pref_artist", currentArtist)
                    .putString("pref_cover", currentCover)
                    .putString("pref_track_id", currentTrackId)
                    .putBoolean("pref_playing", isPlaying)
                    .putBoolean("pref_liked", isLiked)
                    .putBoolean("pref_shuffle", isShuffle)
                    .putInt("pref_progress", progressPercent)
                    .putString("pref_profile", currentProfileName)
                    .putString("pref_profile_id", currentProfileId)
                    .putString("pref_mix_json", currentMixJson)
                    .putString("pref_last_title", lastTitle)
                    .putString("pref_last_artist", lastArtist)
                    .putString("pref_last_cover", lastCover)
                    .putString("pref_last_track_id", lastTrackId)
                    .putString("pref_last_profile_name", lastProfileName)
                    .apply();
        } catch (Exception e) {
            Log.e(TAG, "saveStateToPrefs error", e);
        }
    }

    /**
     * Each key falls back to the value already in memory, so on a fresh install the hard-coded
     * defaults remain.
     */
    public static void loadStateFromPrefs(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            currentTitle = prefs.getString("pref_title", currentTitle);
            currentArtist = prefs.getString("pref_artist", currentArtist);
            currentCover = prefs.getString("pref_cover", currentCover);
            currentTrackId = prefs.getString("pref_track_id", currentTrackId);
            isPlaying = prefs.getBoolean("pref_playing", isPlaying);
            isLiked = prefs.getBoolean("pref_liked", isLiked);
            isShuffle = prefs.getBoolean("pref_shuffle", isShuffle);
            progressPercent = prefs.getInt("pref_progress", progressPercent);
            currentProfileName = prefs.getString("pref_profile", currentProfileName);
            currentProfileId = prefs.getString("pref_profile_id", currentProfileId);
            currentMixJson = prefs.getString("pref_mix_json", currentMixJson);
            lastTitle = prefs.getString("pref_last_title", lastTitle);
            lastArtist = prefs.getString("pref_last_artist", lastArtist);
            lastCover = prefs.getString("pref_last_cover", lastCover);
            lastTrackId = prefs.getString("pref_last_track_id", lastTrackId);
            lastProfileName = prefs.getString("pref_last_profile_name", lastProfileName);
            // The resume point is looked up in the per-profile key, then the global key, then 0.
            // Example: profile id p2 with only pref_last_position 40 stored gives 40.
            lastPositionSeconds = prefs.getFloat("pref_last_position_" + currentProfileId, prefs.getFloat("pref_last_position", 0f));
            lastDurationSeconds = prefs.getFloat("pref_last_duration_" + currentProfileId, prefs.getFloat("pref_last_duration", 0f));

            // 프로필별 마지막 재생 정보 복구
            String profileTrackKey = "last_track_profile_" + currentProfileId;
            // A stored per-profile track JSON overrides the global last-track fields for the
            // current profile. An entry that fails to parse is ignored and the global values stay.
            if (prefs.contains(profileTrackKey)) {
                try {
                    JSONObject json = new JSONObject(prefs.getString(profileTrackKey, ""));
                    lastTitle = json.optString("title", lastTitle);
                    lastArtist = json.optString("artist", lastArtist);
                    lastCover = json.optString("cover", lastCover);
                    lastTrackId = json.optString("track_id", lastTrackId);
                    float pos = (float) json.optDouble("position", 0);
                    if (pos > 0) lastPositionSeconds = pos;
                    float dur = (float) json.optDouble("duration", 0);
                    if (dur > 0) lastDurationSeconds = dur;
                } catch (Exception ignored) {}
            }

            // Synced before mix parsing, so a mix JSON that throws below still leaves the widget
            // fields restored.
            syncToWidgetBase();

            // 저장된 믹스 JSON으로 mixCards 복원
            if (!currentMixJson.isEmpty()) {
                // Same four-card parsing rules as updateMixData.
                JSONArray arr = new JSONArray(currentMixJson);
                List<TuneFlowWidgetBase.MixCard> list = new ArrayList<>();
                for (int i = 0; i < arr.length() && i < 4; i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    list.add(new TuneFlowWidgetBase.MixCard(
                            obj.optString("id", "mix_" + i),
                            obj.optString("title", "추천 믹스 " + (i + 1)),
                            obj.optString("subtitle", obj.optString("desc", "명곡 모음")),
                            obj.optString("cover", "")
                    ));
                }
                if (!list.isEmpty()) {
                    TuneFlowWidgetBase.mixCards.clear();
                    TuneFlowWidgetBase.mixCards.addAll(list);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "loadStateFromPrefs error", e);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.i(TAG, "onTaskRemoved: task card closed in recents, persistent WebView & notification remain fully active");
        
        // 배경 재생 중일 때 시스템에 의한 즉각적인 강제 종료(Killer) 방어
        if (isPlaying) {
            // Swiping the task away does not stop this service. While playing it keeps its locks,
            // and the notification is redrawn in either case.
            acquireWakeLocks();
        }
        updateNotification();

        // 강제 종료 시 서비스 재시작용 알람 예약
        try {
            // Schedules a one-shot restart 500 ms later for the case where the process is killed
            // after the task goes. The intent has no action and no extras, so onStartCommand only
            // re-syncs, saves and redraws. ELAPSED_REALTIME does not wake a sleeping device, so
            // the restart may wait until it wakes.
            Intent restartIntent = new Intent(getApplicationContext(), MediaNotificationService.class);
            restartIntent.setPackage(getPackageName());
            // From Android 8 a service started in the background must be a foreground one.
            PendingIntent servicePendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? PendingIntent.getForegroundService(getApplicationContext(), 1, restartIntent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE)
                    : PendingIntent.getService(getApplicationContext(), 1, restartIntent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmService = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (alarmService != null) {
                alarmService.set(
                        AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + 500,
                        servicePendingIntent
                );
            }
        } catch (Exception e) {
            Log.e(TAG, "onTaskRemoved restart service error", e);
        }
    }

    @Override
    public void onDestroy() {
        // Teardown order: stop the monitor, deactivate and release the session, and clear
        // sInstance only if it still refers to this object so a newer instance is not lost. The
        // locks are released last.
        if (audioInterruptionMonitor != null) {
            audioInterruptionMonitor.stop();
        }
        if (mediaSession != null) {
            try {
                mediaSession.setActive(false);
                mediaSession.release();
            } catch (Exception ignored) {}
        }
        if (sInstance == this) {
            sInstance = null;
        }
        releaseWakeLocks();
        super.onDestroy();
        Log.i(TAG, "MediaNotificationService destroyed");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; all access goes through start intents and the static methods.
        return null;
    }
}
