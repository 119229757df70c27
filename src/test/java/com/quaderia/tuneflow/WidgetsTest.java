/*
 * Checks the home-screen widgets through Robolectric's ShadowAppWidgetManager. Playback state is
 * pushed through MediaNotificationService or the JavaScript bridge, a widget is created with a
 * provider class and layout, and its rendered views are read back by id. The helpers read a
 * TextView's text, the resource an ImageView's drawable came from, and the broadcast a click
 * sends. Because state is kept outside any one widget, a widget created after an update shows it
 * at once, and the later getViewFor calls show how later updates redraw it.
 */
package com.quaderia.tuneflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Section C: the three widgets, their broadcasts, cover art and the boot receiver. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static ShadowAppWidgetManager widgets() {
        // createWidget, getViewFor and the other widget queries below come from this shadow of the
        // app's AppWidgetManager.
        return shadowOf(AppWidgetManager.getInstance(context()));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int image(View root, int id) {
        // Gives the resource id the drawable was created from, so icons are compared with
        // R.drawable and R.mipmap ids instead of pixels.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Clicks a view of a placed widget and returns the intent its PendingIntent sends. */
    private static Intent click(View root, int id) {
        // performClick fires the PendingIntent the widget set on that view, which sends a
        // broadcast.
        root.findViewById(id).performClick();
        java.util.List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The click's broadcast is the newest in the application's list, hence the last element;
        // if nothing was ever broadcast, get(-1) throws.
        return sent.get(sent.size() - 1);
    }

    // C1
    @Test public void miniWidgetShowsTheTrackStateAndSendsControls() {
        Harness.launch();
        // Playing and liked, with an empty cover URL: the asserts below expect the pause icon, a
        // filled heart and the launcher icon in place of album art.
        MediaNotificationService.updatePlaybackState(context(), "밤편지", "아이유", true, "", true, false, 10, "노리", "iuNight0001");
        int id = widgets().createWidget(TuneFlowMiniWidgetProvider.class, R.layout.widget_mini_4x1);
        View root = widgets().getViewFor(id);
        assertEquals("밤편지", text(root, R.id.widget_mini_title));
        assertEquals(R.drawable.ic_widget_pause_circle, image(root, R.id.widget_mini_btn_play_pause));
        assertEquals(R.drawable.ic_widget_heart_filled, image(root, R.id.widget_mini_btn_like));
        assertEquals(R.mipmap.ic_launcher, image(root, R.id.widget_mini_album_art));
        Intent next = click(root, R.id.widget_mini_btn_next);
        // The next button's broadcast carries ACTION_NEXT and targets the mini provider itself.
        assertEquals(TuneFlowWidgetBase.ACTION_NEXT, next.getAction());
        assertEquals(TuneFlowMiniWidgetProvider.class.getName(), next.getComponent().getClassName());
    }

    // C2
    @Test public void playerWidgetShowsProgressAndShuffleAndTakesOneRowWhenLow() {
        Harness.launch();
        // Paused, shuffle on, and a progress value of 140; the bar reads 100 below, so values
        // above 100 are capped.
        MediaNotificationService.updatePlaybackState(context(), "라일락", "아이유", false, "", false, true, 140, "노리", "iuLilac0001");
        int id = widgets().createWidget(TuneFlowPlayerWidgetProvider.class, R.layout.widget_player_4x2);
        View root = widgets().getViewFor(id);
        assertEquals("라일락", text(root, R.id.widget_player_title));
        assertEquals(100, ((ProgressBar) root.findViewById(R.id.widget_player_progress)).getProgress());
        assertEquals(R.drawable.ic_widget_shuffle_active, image(root, R.id.widget_player_btn_shuffle));
        assertEquals(R.drawable.ic_widget_play_circle, image(root, R.id.widget_player_btn_play_pause));
        assertEquals(TuneFlowWidgetBase.ACTION_SHUFFLE, click(root, R.id.widget_player_btn_shuffle).getAction());

        AppWidgetManager manager = AppWidgetManager.getInstance(context());
        // Before any height option is set, layoutFor gives the 4x2 layout.
        assertEquals(R.layout.widget_player_4x2, TuneFlowPlayerWidgetProvider.layoutFor(manager, id));
        Bundle low = new Bundle();
        low.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 129);
        // layoutFor reads the max height option: 129 gives the one-row layout, 130 switches back
        // to 4x2, so 130 is the smallest height for two rows.
        manager.updateAppWidgetOptions(id, low);
        assertEquals(R.layout.widget_player_1row, TuneFlowPlayerWidgetProvider.layoutFor(manager, id));
        low.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 130);
        manager.updateAppWidgetOptions(id, low);
        assertEquals(R.layout.widget_player_4x2, TuneFlowPlayerWidgetProvider.layoutFor(manager, id));
    }

    // C3
    @Test public void mixWidgetOffersToPlayOnAFreshInstallThenShowsTheLastTrackAndMixes() {
        Harness.launch();
        // Nothing has played or been saved yet, so the mix widget shows the app name, the
        // tap-to-play tag, the user name in brackets and the default first mix title.
        int id = widgets().createWidget(TuneFlowMixWidgetProvider.class, R.layout.widget_mix_4x2);
        View root = widgets().getViewFor(id);
        assertEquals("TuneFlow", text(root, R.id.widget_mix_title));
        assertEquals("터치하여 음악 재생", text(root, R.id.widget_mix_status_tag));
        assertEquals("[노리]", text(root, R.id.widget_mix_user_badge));
        assertEquals("데일리 믹스", text(root, R.id.widget_mix_title_1));

        // Saving the last played track redraws the widget by itself: the next getViewFor shows its
        // title and the last-played tag, and the play button carries its track_id.
        MediaNotificationService.saveLastPlayedTrack(context(), "guest", "게스트",
                "{\"track_id\":\"iuLilac0001\",\"title\":\"라일락\",\"artist\":\"아이유\"}");
        root = widgets().getViewFor(id);
        assertEquals("라일락", text(root, R.id.widget_mix_title));
        assertEquals("마지막으로 들은 곡", text(root, R.id.widget_mix_status_tag));
        Intent play = click(root, R.id.widget_mix_btn_play_pause);
        assertEquals("iuLilac0001", play.getStringExtra("track_id"));

        // A playing state outranks the saved last track in the status tag.
        MediaNotificationService.updatePlaybackState(context(), "밤편지", "아이유", true, "", false, false, 0, "노리", "iuNight0001");
        assertEquals("지금 재생 중", text(widgets().getViewFor(id), R.id.widget_mix_status_tag));
        Intent card = click(widgets().getViewFor(id), R.id.widget_mix_card_3);
        assertEquals(TuneFlowWidgetBase.ACTION_PLAY_MIX, card.getAction());
        // Cards are counted from 0, so card_3 sends mix_index 2; the default -9 makes a missing
        // extra fail the assertion.
        assertEquals(2, card.getIntExtra("mix_index", -9));
    }

    // C4
    @Test public void widgetBroadcastsUpdateStateOrBecomeCommands() {
        Harness app = Harness.launch();
        app.bridge.notifyEngineReady();
        int id = widgets().createWidget(TuneFlowMiniWidgetProvider.class, R.layout.widget_mini_4x1);
        // One ACTION_WIDGET_UPDATE intent carries both track fields and a mix list as JSON text.
        Intent update = new Intent(TuneFlowWidgetBase.ACTION_WIDGET_UPDATE).putExtra("title", "Coin").putExtra("isLiked", true)
                .putExtra("mix_json", "[{\"id\":\"a\",\"title\":\"새벽 믹스\",\"cover\":\"\"}]");
        new TuneFlowMiniWidgetProvider().onReceive(context(), update);
        assertEquals("Coin", text(widgets().getViewFor(id), R.id.widget_mini_title));
        // After the update, mixCards holds exactly the one card from mix_json.
        assertEquals("새벽 믹스", TuneFlowWidgetBase.mixCards.get(0).title);
        assertEquals(1, TuneFlowWidgetBase.mixCards.size());

        // ACTION_LIKE sent to the player provider ends with the shared like flag set.
        new TuneFlowPlayerWidgetProvider().onReceive(context(), new Intent(TuneFlowWidgetBase.ACTION_LIKE));
        assertTrue(MediaNotificationService.isLiked);
        // A play-track request marks buffering at once and reaches the page as a PLAY_TRACK script
        // carrying the track id.
        new TuneFlowMixWidgetProvider().onReceive(context(), new Intent(TuneFlowWidgetBase.ACTION_PLAY_TRACK).putExtra("track_id", "iuCoin00001"));
        assertTrue(MediaNotificationService.isBuffering);
        app.await(js -> js.stream().anyMatch(s -> s.contains("\"PLAY_TRACK\"") && s.contains("iuCoin00001")));
    }

    // C5
    @Test public void missingCoversAreDownloadedRoundedCachedAndShown() throws Exception {
        Harness app = Harness.launch();
        int id = widgets().createWidget(TuneFlowMiniWidgetProvider.class, R.layout.widget_mini_4x1);
        String cover = "https://i.ytimg.com/vi/iuNight0001/hqdefault.jpg";
        app.bridge.updateMediaSession("밤편지", "아이유", true, false, cover, false, false, 0, "노리", "iuNight0001");
        Harness.waitFor(() -> ((BitmapDrawable) ((ImageView) widgets().getViewFor(id).findViewById(R.id.widget_mini_album_art))
                .getDrawable()).getBitmap().getWidth() == 160);
        File dir = new File(context().getFilesDir(), "widget_covers");
        StringBuilder md5 = new StringBuilder();
        // The cache file name is the lowercase hex MD5 of the cover URL's UTF-8 bytes, followed by
        // .png.
        for (byte b : java.security.MessageDigest.getInstance("MD5").digest(cover.getBytes("UTF-8"))) md5.append(String.format("%02x", b));
        Harness.waitFor(() -> new File(dir, md5 + ".png").length() > 0);
        assertEquals(160, TuneFlowWidgetBase.getCachedBitmap(cover).getWidth());
        // Shifting the ARGB pixel right by 24 leaves only its alpha; 0 at the corner means the
        // rounding cut that pixel away.
        assertEquals("rounded corners are clear", 0, TuneFlowWidgetBase.getCachedBitmap(cover).getPixel(0, 0) >>> 24);
    }

    @Test public void theCoverFolderKeepsTheEightyNewestFiles() throws Exception {
        Harness app = Harness.launch();
        File dir = new File(context().getFilesDir(), "widget_covers");
        dir.mkdirs();
        // 85 empty files with rising modification times, so old0 is the oldest and old84 the
        // newest.
        for (int i = 0; i < 85; i++) {
            File f = new File(dir, "old" + i + ".png");
            f.createNewFile();
            f.setLastModified(1_000_000L + i);
        }
        TuneFlowWidgetBase.mixCards.clear();
        app.bridge.updateMediaSession("밤편지", "아이유", true, false, "https://i.ytimg.com/vi/iuNight0001/hqdefault.jpg", false, false, 0, "노리", "iuNight0001");
        // After the new cover is written, 86 files shrink to 80: the new one plus the 79 newest
        // old ones, so old0 to old5 are deleted and old84 stays.
        Harness.waitFor(() -> dir.listFiles().length == 80);
        assertFalse(new File(dir, "old5").exists() || new File(dir, "old5.png").exists());
        assertTrue(new File(dir, "old84.png").exists());
    }

    // C6
    @Test public void bootReloadsSavedStateAndRefreshesEveryWidget() {
        Harness.launch();
        int id = widgets().createWidget(TuneFlowMiniWidgetProvider.class, R.layout.widget_mini_4x1);
        // commit writes synchronously, so the receiver below reads the new title and artist.
        context().getSharedPreferences("tuneflow_playback_prefs", Context.MODE_PRIVATE).edit()
                .putString("pref_title", "보릿고개").putString("pref_artist", "진성").commit();
        // ACTION_TIME_CHANGED does not reload the saved state: the widget keeps its old title.
        new TuneFlowUpdateReceiver().onReceive(context(), new Intent(Intent.ACTION_TIME_CHANGED));
        assertFalse("보릿고개".equals(text(widgets().getViewFor(id), R.id.widget_mini_title)));
        // ACTION_BOOT_COMPLETED reloads the saved prefs and redraws the widget, so the title and
        // artist now show.
        new TuneFlowUpdateReceiver().onReceive(context(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("보릿고개", text(widgets().getViewFor(id), R.id.widget_mini_title));
        assertEquals("진성", text(widgets().getViewFor(id), R.id.widget_mini_artist));
    }
}
