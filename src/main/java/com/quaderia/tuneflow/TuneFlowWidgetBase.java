/*
 * Keeps one process-wide copy of the now-playing state, the mix card list and the cover art that
 * every widget provider draws from. processUpdateIntent first calls ensureStateHydrated, which has
 * MediaNotificationService load saved state once. It then copies the keys present in an update
 * intent into the static fields and calls updateAllWidgets to redraw every mini, player and mix
 * widget. Cover bitmaps use a two-level cache: an in-memory LruCache keyed by URL, backed by PNG
 * files in app-private storage. fetchMissingBitmapsAsync downloads whatever neither level holds on
 * a background pool and then posts a widget and notification refresh to the main thread. Control
 * button actions are passed straight to MediaNotificationService.
 */
package com.quaderia.tuneflow;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class TuneFlowWidgetBase {

    protected static final String TAG = "TuneFlowWidget";

    // Static State shared among all widget providers
    public static String currentTitle = "TuneFlow";
    public static String currentArtist = "내 취향을 듣다, 나만의 음악 공간";
    public static boolean isPlaying = false;
    public static boolean isLiked = false;
    public static boolean isShuffle = false;
    /**
     * Stored exactly as received from the update intent; nothing here clamps it to 0–100.
     */
    public static int progressPercent = 0;
    public static String currentProfileName = "게스트";
    /**
     * An empty string means no cover: the cache lookups and the prefetch skip empty URLs.
     */
    public static String currentCover = "";
    public static String currentProfileId = "guest";
    public static float lastPositionSeconds = 0f;
    public static String lastTrackId = "";
    public static String lastTitle = "";
    public static String lastArtist = "";
    /**
     * Read by fetchMissingBitmapsAsync, so the previous track's cover is fetched along with the
     * current one.
     */
    public static String lastCover = "";
    public static String lastProfileName = "";
    public static String currentTrackId = "";

    /**
     * Holds the application context rather than the caller's, so this static reference does not
     * keep a short-lived component alive. It stays null until the first setAppContext call; until
     * then the context-less lookups and downloads skip the disk cache.
     */
    private static Context appContext;
    /**
     * Set to true only after a load succeeds, so a failed load is tried again on the next call.
     */
    private static boolean stateHydrated = false;

    /**
     * Action strings that identify widget button intents; handleControlAction forwards them
     * unchanged as service commands.
     */
    public static final String ACTION_PREV = "com.quaderia.tuneflow.WIDGET_PREV";
    public static final String ACTION_PLAY_PAUSE = "com.quaderia.tuneflow.WIDGET_PLAY_PAUSE";
    public static final String ACTION_NEXT = "com.quaderia.tuneflow.WIDGET_NEXT";
    public static final String ACTION_LIKE = "com.quaderia.tuneflow.WIDGET_LIKE";
    public static final String ACTION_SHUFFLE = "com.quaderia.tuneflow.WIDGET_SHUFFLE";
    public static final String ACTION_WIDGET_UPDATE = "com.quaderia.tuneflow.WIDGET_UPDATE";
    public static final String ACTION_PLAY_TRACK = "com.quaderia.tuneflow.WIDGET_PLAY_TRACK";
    public static final String ACTION_PLAY_MIX = "com.quaderia.tuneflow.WIDGET_PLAY_MIX";

    /**
     * A null context is ignored, so the previously stored context stays in place.
     */
    public static void setAppContext(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    /**
     * Synchronized so two first callers cannot both trigger the load. The context is recorded even
     * when state is already hydrated. Throwable is caught so a failing load only logs, leaves the
     * flag false and is retried on the next call.
     */
    public static synchronized void ensureStateHydrated(Context context) {
        if (context == null) return;
        setAppContext(context);
        if (stateHydrated) return;
        try {
            MediaNotificationService.ensureStateLoaded(context.getApplicationContext());
            stateHydrated = true;
        } catch (Throwable t) {
            Log.w(TAG, "Unable to hydrate widget state", t);
        }
    }

    // Mix Card model
    public static class MixCard {
        public String id;
        public String title;
        public String subtitle;
        public String cover;

        public MixCard(String id, String title, String subtitle, String cover) {
            this.id = id;
            this.title = title;
            this.subtitle = subtitle;
            this.cover = cover;
        }
    }

    /**
     * A copy-on-write list, so the executor thread can iterate it while processUpdateIntent
     * replaces its contents on another thread without a ConcurrentModificationException.
     */
    public static final List<MixCard> mixCards = new CopyOnWriteArrayList<>();

    static {
        // Default cards shown until a mix_json update replaces them; that replacement is also
        // capped at four cards.
        mixCards.add(new MixCard("mix_daily", "데일리 믹스", "취향 맞춤 명곡 30", "https://i.ytimg.com/vi/nD1p_H3qo_A/hqdefault.jpg"));
        mixCards.add(new MixCard("mix_liked", "좋아요 스테이션", "즐겨찾기 명곡", "https://i.ytimg.com/vi/6744glqD6lk/hqdefault.jpg"));
        mixCards.add(new MixCard("mix_artist", "아티스트 믹스", "최애 아티스트 라디오", "https://i.ytimg.com/vi/2I75ion7CAc/hqdefault.jpg"));
        mixCards.add(new MixCard("mix_replay", "다시 듣는 명곡", "최근 자주 들은 음악", "https://i.ytimg.com/vi/PhBi_fZkj98/hqdefault.jpg"));
    }

    /**
     * Uses LruCache's default sizeOf, so the limit is 50 bitmaps whatever their pixel size.
     */
    private static final LruCache<String, Bitmap> bitmapCache = new LruCache<>(50);
    /**
     * Two worker threads; each fetch request runs its whole URL list sequentially inside one task.
     */
    private static final ExecutorService imageExecutor = Executors.newFixedThreadPool(2);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Uses the stored application context; if none is set yet, only the memory cache is checked.
     */
    public static Bitmap getCachedBitmap(String url) {
        return getCachedBitmap(appContext, url);
    }

    /**
     * Checks memory first, then the disk file, and puts a decoded disk hit into memory so the next
     * lookup skips the file. It never touches the network; it returns null on an empty URL, a miss
     * or a decode failure.
     */
    public static Bitmap getCachedBitmap(Context context, String url) {
        if (url == null || url.isEmpty()) return null;
        Bitmap hit = bitmapCache.get(url);
        if (hit != null) return hit;
        if (context == null) return null;
        try {
            File f = coverFile(context, url);
            if (f != null && f.isFile() && f.length() > 0) {
                Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath());
                if (b != null) {
                    bitmapCache.put(url, b);
                    return b;
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "disk cover read failed: " + t.getMessage());
        }
        return null;
    }

    /**
     * Names the file with the hex MD5 digest of the URL's UTF-8 bytes, giving 32 characters plus
     * ".png" for any URL and the same name for the same URL. mkdirs returns false when the
     * directory already exists, so isDirectory tells that case apart from a real failure. Any
     * error returns null, and callers then behave as if no disk cache existed.
     */
    private static File coverFile(Context context, String url) {
        try {
            File dir = new File(context.getApplicationContext().getFilesDir(), "widget_covers");
            if (!dir.mkdirs() && !dir.isDirectory()) return null;
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            byte[] h = md.digest(url.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : h) sb.append(String.format("%02x", b));
            return new File(dir, sb.toString() + ".png");
        } catch (Throwable t) {
            return null;
        }
    }

    private static void saveCoverToDisk(Context context, String url, Bitmap bmp) {
        if (context == null || bmp == null) return;
        try {
            File f = coverFile(context, url);
            if (f == null) return;
            // Writes to a temporary file whose name includes the thread id, so the two pool
            // threads never share one when saving the same URL. The rename then means a reader
            // never decodes a half-written PNG.
            File tmp = new File(f.getAbsolutePath() + "." + Thread.currentThread().getId() + ".tmp");
            java.io.FileOutputStream out = new java.io.FileOutputStream(tmp);
            try {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            // Some filesystems refuse to rename onto an existing file, so the old copy is deleted
            // and the rename retried.
            if (!tmp.renameTo(f)) {
                f.delete();
                tmp.renameTo(f);
            }
            // Trimmed after every write, which keeps the directory at about 80 files.
            trimCoverDir(f.getParentFile(), 80);
        } catch (Throwable t) {
            Log.w(TAG, "disk cover write failed: " + t.getMessage());
        }
    }

    /**
     * Sorts by last-modified time with the oldest first and deletes the surplus; for example, 83
     * files with a limit of 80 deletes the 3 oldest. Any temporary files present also count toward
     * the limit.
     */
    private static void trimCoverDir(File dir, int maxFiles) {
        try {
            File[] files = dir == null ? null : dir.listFiles();
            if (files == null || files.length <= maxFiles) return;
            java.util.Arrays.sort(files, (a, b) -> {
                long ta = a.lastModified();
                long tb = b.lastModified();
                // Compares the longs directly instead of subtracting them, which avoids overflow
                // when the difference is cast to int.
                return ta < tb ? -1 : (ta == tb ? 0 : 1);
            });
            for (int i = 0; i < files.length - maxFiles; i++) files[i].delete();
        } catch (Throwable ignored) {}
    }

    /**
     * Only fills the memory cache; nothing is written to disk.
     */
    public static void putCachedBitmap(String url, Bitmap bmp) {
        if (url != null && bmp != null) {
            bitmapCache.put(url, bmp);
        }
    }

    /**
     * Draws an opaque rounded rectangle as a mask, then draws the source with SRC_IN, so only
     * pixels inside the rounded shape keep the source's colour and the corners stay transparent.
     * The grey fill matters only for its alpha. The radius is in bitmap pixels. On any error the
     * original square bitmap is returned.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float radius) {
        if (bitmap == null) return null;
        try {
            Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            Paint paint = new Paint();
            Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            RectF rectF = new RectF(rect);

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(0xFF424242);
            canvas.drawRoundRect(rectF, radius, radius, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);
            return output;
        } catch (Throwable t) {
            return bitmap;
        }
    }

    /**
     * Blocking network call, so it must run off the main thread; here it is called from the image
     * pool. The cache is keyed by URL only, so a cached image is returned whatever radius and size
     * are requested.
     */
    public static Bitmap downloadAndRoundBitmap(String urlStr, float radius, int size) {
        if (urlStr == null || urlStr.trim().isEmpty()) return null;
        Bitmap cached = getCachedBitmap(appContext, urlStr);
        if (cached != null) return cached;

        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlStr);
            connection = (HttpURLConnection) url.openConnection();
            // The timeouts cap how long one URL can hold a pool thread: 4 seconds to connect and 5
            // seconds per read.
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(5000);
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                if (bitmap != null) {
                    // A size of 0 or less keeps the original dimensions. Otherwise the image is
                    // scaled to a size×size square, so a 480×360 image at 160 becomes 160×160 and
                    // its aspect ratio is lost.
                    if (size > 0) {
                        bitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
                    }
                    bitmap = getRoundedCornerBitmap(bitmap, radius);
                    if (bitmap != null) {
                        putCachedBitmap(urlStr, bitmap);
                        // The rounded, scaled result is what gets saved, so a later disk hit is
                        // ready to display without more work.
                        saveCoverToDisk(appContext, urlStr, bitmap);
                    }
                    // If the stream cannot be decoded, control falls through to the final null
                    // return.
                    return bitmap;
                }
            } finally {
                if (input != null) {
                    input.close();
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "Failed to load bitmap: " + urlStr + ", " + t.getMessage());
        } finally {
            if (connection != null) connection.disconnect();
        }
        return null;
    }

    /**
     * Builds the URL list on the calling thread, so any disk decodes done by getCachedBitmap
     * happen there. If the same URL appears twice, for example when the current and last covers
     * match, the second pass finds it in the cache from the first download and returns at once.
     */
    public static void fetchMissingBitmapsAsync(Context context) {
        setAppContext(context);
        final List<String> urlsToFetch = new ArrayList<>();
        if (currentCover != null && !currentCover.isEmpty() && getCachedBitmap(context, currentCover) == null) {
            urlsToFetch.add(currentCover);
        }
        if (lastCover != null && !lastCover.isEmpty() && getCachedBitmap(context, lastCover) == null) {
            urlsToFetch.add(lastCover);
        }
        for (MixCard mc : mixCards) {
            if (mc.cover != null && !mc.cover.isEmpty() && getCachedBitmap(context, mc.cover) == null) {
                urlsToFetch.add(mc.cover);
            }
        }

        if (urlsToFetch.isEmpty()) return;

        imageExecutor.execute(() -> {
            boolean anyDownloaded = false;
            for (String url : urlsToFetch) {
                // Chooses the style by whether the URL is a mix card cover: 12-pixel radius at 96
                // pixels for mixes, otherwise 16 at 160. The list is checked again at download
                // time, so a mix update in between can change the result.
                boolean isMix = false;
                for (MixCard mc : mixCards) {
                    if (url.equals(mc.cover)) {
                        isMix = true;
                        break;
                    }
                }
                float radius = isMix ? 12.0f : 16.0f;
                int size = isMix ? 96 : 160;
                Bitmap bitmap = downloadAndRoundBitmap(url, radius, size);
                if (bitmap != null) {
                    anyDownloaded = true;
                }
            }
            // Refreshes only if at least one download succeeded, so a batch where every URL fails
            // causes no redraw. The refresh is posted to the main thread with the caller's
            // context.
            if (anyDownloaded) {
                mainHandler.post(() -> {
                    updateAllWidgets(context);
                    MediaNotificationService instance = MediaNotificationService.getInstance();
                    if (instance != null) {
                        instance.updateNotification();
                    }
                });
            }
        });
    }

    /**
     * Queries each of the three provider classes for its widget ids and redraws each one. An
     * exception in any group is logged and skips the groups after it.
     */
    public static void updateAllWidgets(Context context) {
        try {
            setAppContext(context);
            android.appwidget.AppWidgetManager manager = android.appwidget.AppWidgetManager.getInstance(context);

            // 1. Update MINI Widgets
            int[] miniIds = manager.getAppWidgetIds(new android.content.ComponentName(context, TuneFlowMiniWidgetProvider.class));
            if (miniIds != null && miniIds.length > 0) {
                for (int id : miniIds) {
                    TuneFlowMiniWidgetProvider.updateWidget(context, manager, id);
                }
            }

            // 2. Update PLAYER Widgets
            int[] playerIds = manager.getAppWidgetIds(new android.content.ComponentName(context, TuneFlowPlayerWidgetProvider.class));
            if (playerIds != null && playerIds.length > 0) {
                for (int id : playerIds) {
                    TuneFlowPlayerWidgetProvider.updateWidget(context, manager, id);
                }
            }

            // 3. Update MIX Widgets
            int[] mixIds = manager.getAppWidgetIds(new android.content.ComponentName(context, TuneFlowMixWidgetProvider.class));
            if (mixIds != null && mixIds.length > 0) {
                for (int id : mixIds) {
                    TuneFlowMixWidgetProvider.updateWidget(context, manager, id);
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "updateAllWidgets error", t);
        }
    }

    /**
     * Passes the intent's extras along so that data such as track or mix identifiers reaches the
     * service; a null intent sends null extras.
     */
    public static void handleControlAction(Context context, String action, Intent intent) {
        Log.i(TAG, "[WIDGET_ROUTE] Delegating control action to MediaNotificationService: " + action);
        // 모든 위젯 제어 액션을 미디어 노티피케이션 서비스 명령으로 위임
        MediaNotificationService.sendCommand(context, action, intent != null ? intent.getExtras() : null);
    }

    /**
     * Only keys present in the intent overwrite fields; absent keys keep their values. Hydration
     * runs first, so the intent's values are applied after the service loads its state.
     */
    public static void processUpdateIntent(Context context, Intent intent) {
        if (intent == null) return;
        ensureStateHydrated(context);

        boolean changed = false;

        if (intent.hasExtra("title")) {
            currentTitle = intent.getStringExtra("title");
            changed = true;
        }
        if (intent.hasExtra("artist")) {
            currentArtist = intent.getStringExtra("artist");
            changed = true;
        }
        if (intent.hasExtra("isPlaying")) {
            isPlaying = intent.getBooleanExtra("isPlaying", false);
            changed = true;
        }
        if (intent.hasExtra("isLiked")) {
            isLiked = intent.getBooleanExtra("isLiked", false);
            changed = true;
        }
        if (intent.hasExtra("isShuffle")) {
            isShuffle = intent.getBooleanExtra("isShuffle", false);
            changed = true;
        }
        if (intent.hasExtra("progressPercent")) {
            progressPercent = intent.getIntExtra("progressPercent", 0);
            changed = true;
        }
        if (intent.hasExtra("profile_name")) {
            currentProfileName = intent.getStringExtra("profile_name");
            changed = true;
        }
        if (intent.hasExtra("cover")) {
            currentCover = intent.getStringExtra("cover");
            changed = true;
        }

        // Reads at most four entries, with per-field defaults. For example, an empty object at
        // index 1 gives id "mix_1" and a title numbered 2, and the subtitle falls back to "desc"
        // before the fixed text. A parse error discards the partial list, leaving the current
        // cards in place.
        if (intent.hasExtra("mix_json")) {
            try {
                String jsonStr = intent.getStringExtra("mix_json");
                JSONArray arr = new JSONArray(jsonStr);
                List<MixCard> newList = new ArrayList<>();
                for (int i = 0; i < arr.length() && i < 4; i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    String id = obj.optString("id", "mix_" + i);
                    String title = obj.optString("title", "추천 믹스 " + (i + 1));
                    String subtitle = obj.optString("subtitle", obj.optString("desc", "명곡 모음"));
                    String cover = obj.optString("cover", "");
                    newList.add(new MixCard(id, title, subtitle, cover));
                }
                // Cards are replaced only by a non-empty result, so an empty array keeps the
                // existing cards.
                if (!newList.isEmpty()) {
                    mixCards.clear();
                    mixCards.addAll(newList);
                    changed = true;
                }
            } catch (Exception e) {
                Log.e(TAG, "Error parsing mix_json in base", e);
            }
        }

        // Widgets are redrawn only when at least one recognised key was present.
        if (changed) {
            updateAllWidgets(context);
        }
    }
}
