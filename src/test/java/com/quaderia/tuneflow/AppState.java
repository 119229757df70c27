/*
 * Records, when the class is first initialised, the non-final static fields of four app classes,
 * and reset() writes those values back before each test. reset also clears the recorded page
 * scripts, waits for pending widget cover downloads, empties the cover cache and refills the
 * widget mix cards with four fixed entries.
 */
package com.quaderia.tuneflow;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * The app keeps process-wide singletons and statics that Robolectric does not reset between
 * tests; this puts them back to their first values before each test.
 */
final class AppState {
    /**
     * Only these classes' statics are recorded and restored.
     */
    private static final Class<?>[] CLASSES = {
        PlaybackEngine.class, MainActivity.class, MediaNotificationService.class, TuneFlowWidgetBase.class
    };
    private static final Map<Field, Object> INITIAL = new HashMap<>();

    static {
        for (Class<?> c : CLASSES) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                // Final statics are skipped: reflection cannot set them and their reference never
                // changes.
                if (!Modifier.isStatic(m) || Modifier.isFinal(m)) continue;
                f.setAccessible(true);
                // Stores the reference the field held at that moment, so objects mutated in place
                // are not rolled back by this.
                try { INITIAL.put(f, f.get(null)); } catch (IllegalAccessException e) { throw new AssertionError(e); }
            }
        }
    }

    private AppState() {}

    static void reset() {
        // Cleared first, so a test sees only scripts evaluated after its own launch.
        RecordingWebView.scripts.clear();
        for (Map.Entry<Field, Object> e : INITIAL.entrySet()) {
            try { e.getKey().set(null, e.getValue()); } catch (IllegalAccessException ex) { throw new AssertionError(ex); }
        }
        try {
            // Cover downloads a previous test started must not land in this one.
            Field images = TuneFlowWidgetBase.class.getDeclaredField("imageExecutor");
            images.setAccessible(true);
            java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) images.get(null);
            long end = System.currentTimeMillis() + 15_000;
            while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end) Thread.sleep(10);
            Field covers = TuneFlowWidgetBase.class.getDeclaredField("bitmapCache");
            covers.setAccessible(true);
            ((android.util.LruCache<?, ?>) covers.get(null)).evictAll();
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
        // Rebuilt in place to the four default cards the tests expect.
        TuneFlowWidgetBase.mixCards.clear();
        TuneFlowWidgetBase.mixCards.add(new TuneFlowWidgetBase.MixCard("mix_daily", "데일리 믹스", "취향 맞춤 명곡 30", "https://i.ytimg.com/vi/nD1p_H3qo_A/hqdefault.jpg"));
        TuneFlowWidgetBase.mixCards.add(new TuneFlowWidgetBase.MixCard("mix_liked", "좋아요 스테이션", "즐겨찾기 명곡", "https://i.ytimg.com/vi/6744glqD6lk/hqdefault.jpg"));
        TuneFlowWidgetBase.mixCards.add(new TuneFlowWidgetBase.MixCard("mix_artist", "아티스트 믹스", "최애 아티스트 라디오", "https://i.ytimg.com/vi/2I75ion7CAc/hqdefault.jpg"));
        TuneFlowWidgetBase.mixCards.add(new TuneFlowWidgetBase.MixCard("mix_replay", "다시 듣는 명곡", "최근 자주 들은 음악", "https://i.ytimg.com/vi/PhBi_fZkj98/hqdefault.jpg"));
    }
}
